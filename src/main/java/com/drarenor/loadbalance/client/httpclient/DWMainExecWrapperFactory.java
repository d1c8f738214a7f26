package com.drarenor.loadbalance.client.httpclient;

/**
 * Gives the main execution wrapper; handed in by the library's caller.
 */
public interface DWMainExecWrapperFactory {
    DWMainExecWrapper getWrapper(boolean loadbalance);
}
