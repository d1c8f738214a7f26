/*
 * Load balancer factory that adds one level of indirection per app: a chooser request is routed to
 * the child context of the current app, and that context's own DWLoadBalancerClientFactory
 * supplies the chooser for the service. Its child contexts use the multiple namespace and property
 * name instead of the base ones.
 */
package com.drarenor.loadbalance.multiple.namespace;

import com.drarenor.loadbalance.multiple.util.MutipleAppUtil;
import com.drarenor.loadbalance.namespace.DWLoadBalancerClientFactory;

import org.springframework.cloud.client.loadbalancer.ServiceInstanceChooser;
import org.springframework.core.env.Environment;

/**
 * Multiple load balancer client factory .
 *
 */
public class DWMultipleLoadBalancerClientFactory extends DWLoadBalancerClientFactory {

    public static final String MULTIPLE_NAMESPACE = "loadbalancer.multiple.";
    public static final String MULTIPLE_PROPERTY_NAME = MULTIPLE_NAMESPACE + "." +"client.name";

    public DWMultipleLoadBalancerClientFactory() {
        // The default configuration class is resolved inside the super call, so a missing class
        // makes construction fail with a RuntimeException.
        super(getDefaultConfigureCalss(), MULTIPLE_NAMESPACE, MULTIPLE_PROPERTY_NAME);
    }

    public DWMultipleLoadBalancerClientFactory(Class configureCalss) {
        this(configureCalss, MULTIPLE_NAMESPACE, MULTIPLE_PROPERTY_NAME);
    }

    public DWMultipleLoadBalancerClientFactory(Class configureCalss, String nameSpace, String propertyName) {
        super(configureCalss, nameSpace, propertyName);
    }

    @Override
    public String getName(Environment environment) {
        return environment.getProperty(MULTIPLE_PROPERTY_NAME);
    }

    /**
     * get the service instance chooser of the current app .
     *
     * @param serviceId name of the service
     * @return the chooser from the current app's load balancer client factory
     */
    @Override
    public ServiceInstanceChooser getInstance(String serviceId) {
        // For current app orders and service user-svc, this fetches the
        // DWLoadBalancerClientFactory bean from the orders context, then the chooser from that
        // factory's user-svc context.
        DWLoadBalancerClientFactory loadBalancerClientFactory = this.getInstance(MutipleAppUtil.getCurrentApp(), DWLoadBalancerClientFactory.class);
        return loadBalancerClientFactory.getInstance(serviceId, ServiceInstanceChooser.class);
    }

    private static Class<?> getDefaultConfigureCalss() {
        try {
            return Class.forName("com.drarenor.loadbalance.client.config.DWClientLoadBlanceConfigure");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
