package com.drarenor.loadbalance.namespace;

import org.springframework.cloud.client.loadbalancer.ServiceInstanceChooser;

/**
 * Load balancer factory.
 *
 */
public interface DWLoadBalancerFactory {
    /**
     * get ServiceInstance Chooser.
     * @param serviceId name of the service
     * @return the chooser for the service
     */
    ServiceInstanceChooser getInstance(String serviceId);
}
