/*
 * Creates and caches one child Spring context per service id through NamedContextFactory, and
 * returns the ServiceInstanceChooser bean of the matching context. The namespace and property name
 * passed to the super constructor decide which property carries the client name inside each child
 * context.
 */
package com.drarenor.loadbalance.namespace;

import org.springframework.cloud.client.loadbalancer.ServiceInstanceChooser;
import org.springframework.cloud.loadbalancer.annotation.LoadBalancerClientSpecification;
import org.springframework.cloud.context.named.NamedContextFactory;
import org.springframework.core.env.Environment;

/**
 * {@link LoadBalancerClientSpecification} Factory.
 *
 */
public class DWLoadBalancerClientFactory extends NamedContextFactory<LoadBalancerClientSpecification>
        implements DWLoadBalancerFactory {

    /**
     * The namespace.
     */
    public static final String NAMESPACE = "loadbalancer";
    /**
     * The name propery.
     */
    public static final String PROPERTY_NAME = NAMESPACE + ".client.name";


    public DWLoadBalancerClientFactory() {
        this(getDefaultConfigureCalss(), NAMESPACE, PROPERTY_NAME);
    }

    public DWLoadBalancerClientFactory(Class configureCalss, String nameSpace, String propertyName) {
        super(configureCalss, nameSpace, propertyName);
    }

    /**
     * get name.
     * @param environment environment.
     * @return the configured client name
     */
    public String getName(Environment environment) {
        // Always reads the base property name, even when a subclass passed another one to the
        // constructor; DWMultipleLoadBalancerClientFactory overrides this.
        return environment.getProperty(PROPERTY_NAME);
    }

    @Override
    public ServiceInstanceChooser getInstance(String serviceId) {
        return this.getInstance(serviceId, ServiceInstanceChooser.class);
    }

    private static Class<?> getDefaultConfigureCalss() {
        try {
            return Class.forName("com.drarenor.loadbalance.client.config.DWClientLoadBlanceConfigure");
        } catch (ClassNotFoundException e) {
            // A missing configuration class is rethrown unchecked, so the no-argument constructor
            // fails.
            throw new RuntimeException(e);
        }
    }

}
