/*
 * Spring application event carrying a service name; the source goes to ApplicationEvent unchanged.
 */
package com.drarenor.loadbalance.event;

import org.springframework.context.ApplicationEvent;

/**
 * 服务不存在事件
 */
public class ServiceNotExistEvent extends ApplicationEvent {

    private final String serviceName;

    public ServiceNotExistEvent(Object source, String serviceName) {
        super(source);
        // Stored without a null check.
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }
}
