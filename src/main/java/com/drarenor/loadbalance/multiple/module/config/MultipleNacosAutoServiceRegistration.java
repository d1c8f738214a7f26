/*
 * Delays Nacos registration until the application context has been refreshed, and registers with a
 * port taken from the environment. The listener method reads the port, sets it on the inherited
 * registration and then starts it.
 */
package com.drarenor.loadbalance.multiple.module.config;

import com.alibaba.cloud.nacos.registry.NacosAutoServiceRegistration;
import com.alibaba.cloud.nacos.registry.NacosRegistration;
import com.drarenor.loadbalance.multiple.util.MutipleConstant;

import org.springframework.cloud.client.serviceregistry.AutoServiceRegistrationProperties;
import org.springframework.cloud.client.serviceregistry.Registration;
import org.springframework.cloud.client.serviceregistry.ServiceRegistry;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;

/**
 * Multiple nacos auto serice registration .
 *
 */
public class MultipleNacosAutoServiceRegistration extends NacosAutoServiceRegistration {

    public MultipleNacosAutoServiceRegistration(ServiceRegistry<Registration> serviceRegistry,
                                                AutoServiceRegistrationProperties autoServiceRegistrationProperties,
                                                NacosRegistration registration) {
        super(serviceRegistry, autoServiceRegistrationProperties, registration);
    }

    /**
     * listen context refreshed event, bind the configured discovery port and start registration.
     * @param event context refreshed event.
     */
   @EventListener(ContextRefreshedEvent.class)
    public void bind(ContextRefreshedEvent event) {
       // Reads spring.cloud.nacos.discovery.port as an Integer; Spring returns null when the
       // property is not set.
       Integer port = event.getApplicationContext().getEnvironment().getProperty(MutipleConstant.GROUP_APP_PORT_NAME, Integer.class);
        setPort(port);
        // Runs after setPort so the registration that start begins carries the configured port.
        start();
    }
}
