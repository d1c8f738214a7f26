/*
 * Routes EAI callback requests. A request applies when a callback path pattern is known, the
 * request path matches it, and a non-blank digi-callback-callback header is present. The pattern
 * is read at construction from the first discovered instance of the service named by
 * loadbalancer.client.name. A Nacos watch then keeps it current from the first instance in each
 * naming event. The cache key is the header value, and match compares ids of the form EAI|key.
 */
package com.drarenor.loadbalance.matcher;

import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.listener.NamingEvent;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.drarenor.loadbalance.watch.NacosServerListWatcher;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * @ClassName EAICallBackMatcher
 * @Description unsub eai callback 路由
 */
@Order(Ordered.LOWEST_PRECEDENCE - 1000)
public class EAICallBackMatcher implements DWMatcher {

    private static Log log = LogFactory.getLog(EAICallBackMatcher.class);

    private static final String EAIPATH_PATTERN_CALLBACK = "/eai/**/callback";

    AntPathMatcher antPathMatcher = new AntPathMatcher();

    /**
     * volatile because the watch callback may write it while requests read it. It stays null until
     * an instance reports eai.callbackPath.
     */
    private volatile String eaiCallbackPath = null;
    NacosServerListWatcher nacosServerListWatcher;
    Environment environment;
    DiscoveryClient discoveryClient;

    public EAICallBackMatcher(NacosServerListWatcher nacosServerListWatcher, Environment environment, DiscoveryClient discoveryClient) {
        this.nacosServerListWatcher = nacosServerListWatcher;
        this.environment = environment;
        this.discoveryClient = discoveryClient;
        String serviceName = environment.getProperty("loadbalancer.client.name");
        List<ServiceInstance> instances = discoveryClient.getInstances(serviceName);
        if (!CollectionUtils.isEmpty(instances)) {
            ServiceInstance serviceInstance = instances.get(0);
            // Becomes null if the instance has no eai.callbackPath entry, and then canApply always
            // returns false.
            this.eaiCallbackPath = serviceInstance.getMetadata().get("eai.callbackPath");
        }
        try {
            // If the watch cannot be registered, the path from discovery stays fixed and the error
            // is only logged.
            nacosServerListWatcher.watch(serviceName, event -> {
                if (event instanceof NamingEvent) {
                    List<Instance> nameInstances = ((NamingEvent) event).getInstances();
                    if (!CollectionUtils.isEmpty(nameInstances)) {
                        Instance instance = nameInstances.get(0);
                        // Each event takes the first instance's value, even null when that
                        // instance lacks the key. An empty instance list keeps the old value.
                        this.eaiCallbackPath = instance.getMetadata().get("eai.callbackPath");
                    }
                }
            });

        } catch (NacosException e) {
            log.error("EAICallBackMatcherV2 watch service fail serviceName:" + serviceName, e);
        }
    }

    private boolean pathMatche(String pattern, String path) {
        return antPathMatcher.match(pattern, path);
    }

    @Override
    public String prefix() {
        return "EAI";
    }

    @Override
    public boolean canApply(HttpUriRequest httpUriRequest) {

        // The emptiness check also keeps a null pattern out of pathMatche.
        if (!StringUtils.isEmpty(this.eaiCallbackPath)) {
            Header callbackHeader = httpUriRequest.getFirstHeader("digi-callback-callback");

            // hasText rejects a header whose value is empty or only whitespace.
            if (null != callbackHeader && StringUtils.hasText(callbackHeader.getValue()) && pathMatche(this.eaiCallbackPath, httpUriRequest.getURI().getPath())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getCacheKey(HttpUriRequest httpUriRequest) {
        // Call only after canApply returned true, since the header must exist. With duplicates, the
        // key comes from the first one, which canApply checked.
        Header callbackHeader = httpUriRequest.getFirstHeader("digi-callback-callback");
        return callbackHeader.getValue();
    }

    @Override
    public boolean match(String apiId, HttpUriRequest httpUriRequest) {
        // For example, header value cb1 gives EAI|cb1, which equals only an apiId written exactly
        // that way.
        String requestApiId = this.prefix() + "|" + this.getCacheKey(httpUriRequest);
        return requestApiId.equals(apiId);
    }
}
