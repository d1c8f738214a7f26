package com.drarenor.loadbalance.client.httpclient;

/**
 * Wraps the HTTP client's main execution; handed in by the library's caller.
 */
public interface DWMainExecWrapper {
}
