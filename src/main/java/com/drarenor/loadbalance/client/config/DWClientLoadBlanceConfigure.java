/*
 * Defines the request matchers of a per-service child context, with an EAI matcher and an EAI
 * callback matcher in both a first and a V2 form. Each of the four is built from the same three
 * collaborators: the Nacos server-list watcher, the environment and the discovery client.
 * DWLoadBalanceAutoConfiguration defines the watcher bean. The per-service contexts are switched
 * on by DWLoadBalancerClientFactory.PROPERTY_NAME, and so are these beans.
 */
package com.drarenor.loadbalance.client.config;

import com.drarenor.loadbalance.matcher.EAICallBackMatcher;
import com.drarenor.loadbalance.matcher.EAIMatcher;
import com.drarenor.loadbalance.matcher.v2.EAICallBackMatcherV2;
import com.drarenor.loadbalance.matcher.v2.EAIMatcherV2;
import com.drarenor.loadbalance.namespace.DWLoadBalancerClientFactory;
import com.drarenor.loadbalance.watch.NacosServerListWatcher;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * Default configuration of the child contexts of the load-balancer client factories: in a
 * per-service context, its request matchers. The chooser of a service's instances is the
 * application's LoadBalancerClient, which a child context finds in its parent.
 */
@Configuration(proxyBeanMethods = false)
public class DWClientLoadBlanceConfigure {

    @Bean
    @ConditionalOnProperty(DWLoadBalancerClientFactory.PROPERTY_NAME)
    public EAIMatcherV2 eaiMatcherV2(NacosServerListWatcher nacosServerListWatcher, Environment environment,
            DiscoveryClient discoveryClient) {
        return new EAIMatcherV2(nacosServerListWatcher, environment, discoveryClient);
    }

    @Bean
    @ConditionalOnProperty(DWLoadBalancerClientFactory.PROPERTY_NAME)
    public EAICallBackMatcherV2 eaiCallBackMatcherV2(NacosServerListWatcher nacosServerListWatcher,
            Environment environment, DiscoveryClient discoveryClient) {
        return new EAICallBackMatcherV2(nacosServerListWatcher, environment, discoveryClient);
    }

    @Bean
    @ConditionalOnProperty(DWLoadBalancerClientFactory.PROPERTY_NAME)
    public EAICallBackMatcher eaiCallBackMatcher(NacosServerListWatcher nacosServerListWatcher, Environment environment,
            DiscoveryClient discoveryClient) {
        return new EAICallBackMatcher(nacosServerListWatcher, environment, discoveryClient);
    }

    /**
     * Unlike the other three, the first-form EAI matcher also needs a bean named
     * loadbalanceConfigProvider. Without that bean, only the callback and V2 matchers exist.
     */
    @Bean
    @ConditionalOnProperty(DWLoadBalancerClientFactory.PROPERTY_NAME)
    @ConditionalOnBean(name = "loadbalanceConfigProvider")
    public EAIMatcher eaiMatcher(NacosServerListWatcher nacosServerListWatcher, Environment environment,
            DiscoveryClient discoveryClient) {
        return new EAIMatcher(nacosServerListWatcher, environment, discoveryClient);
    }
}
