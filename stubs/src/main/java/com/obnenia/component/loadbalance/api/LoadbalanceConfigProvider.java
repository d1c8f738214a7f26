package com.obnenia.component.loadbalance.api;

/**
 * Stand-in for the platform's EAI path settings; the host supplies the bean
 * "loadbalanceConfigProvider".
 */
public interface LoadbalanceConfigProvider {
    String getEaiPath();

    String getEaiCallbackPath();
}
