package com.drarenor.loadbalance.esp;

/**
 * Executor pool settings held by ESPLoadBalanceUtil.
 */
public class ESPExecutorPoolProperties {
}
