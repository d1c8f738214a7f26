package com.obnenia.component.loadbalance.api;

/**
 * Stand-in for the platform's app resolution in multi-app mode; the host supplies the bean
 * "loadbalanceSourceAppAwareProvider".
 */
public interface LoadbalanceSourceAppAwareProvider {
    String getSourceAppId(String group);

    String getCurrentAppId();
}
