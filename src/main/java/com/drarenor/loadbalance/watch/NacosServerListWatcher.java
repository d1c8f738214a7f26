/*
 * Subscribes a caller's callback to instance-change notifications for one named service through
 * the Nacos naming service, using the Nacos settings and group from the injected discovery
 * properties. The watch call registers a listener that passes on only NamingEvent instances, and
 * it logs and rethrows any subscription failure.
 */
package com.drarenor.loadbalance.watch;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.cloud.nacos.NacosServiceManager;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.listener.NamingEvent;
import com.drarenor.loadbalance.discovery.DWDiscoveryEventCallback;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NacosServerListWatcher {

    private static Log log = LogFactory.getLog(NacosServerListWatcher.class);

    NacosServiceManager nacosServiceManager;

    private NacosDiscoveryProperties nacosDiscoveryProperties;

    public NacosServerListWatcher(NacosServiceManager nacosServiceManager,
                                  NacosDiscoveryProperties nacosDiscoveryProperties) {
        this.nacosServiceManager = nacosServiceManager;
        this.nacosDiscoveryProperties = nacosDiscoveryProperties;
    }

    public void watch(String serviceName,
                      DWDiscoveryEventCallback eventCallback)
            throws NacosException {
        try {
            log.info("watch app:" + serviceName + ",nacosDiscoveryProperties:" + nacosDiscoveryProperties);
            // The naming service is built from the properties' Nacos settings, and the group also
            // comes from the properties, so only that group's instances of serviceName are
            // watched.
            this.nacosServiceManager.getNamingService(nacosDiscoveryProperties.getNacosProperties()).subscribe(serviceName,
                    this.nacosDiscoveryProperties.getGroup(),
                    event -> {
                        // Other event types are dropped, so the callback only ever receives a
                        // NamingEvent.
                        if (event instanceof NamingEvent) {
                            eventCallback.run(event);
                        }
                    }

            );
        } catch (Exception e) {
            log.error("fail to subscribe serviceInstances serviceName:" + serviceName, e);
            // The rethrow still fits the declared NacosException, because that is the only checked
            // exception the try body can raise.
            throw e;
        }
    }

}
