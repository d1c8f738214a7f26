/*
 * Callback invoked with a Nacos naming event through its single run method.
 */
package com.drarenor.loadbalance.discovery;

import com.alibaba.nacos.api.naming.listener.Event;

public interface DWDiscoveryEventCallback {
  public void run(Event event);
}
