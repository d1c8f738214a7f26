/*
 * Routes front-end EAI requests. A request applies when a RESTful EAI path pattern is known, the
 * request carries a non-blank digi-service header, and its path matches either the RESTful or the
 * callback pattern. Both patterns start from the loadbalanceConfigProvider bean. They are then
 * replaced by the metadata of the first discovered instance of the service named by
 * loadbalancer.client.name, and refreshed from each Nacos naming event. The cache key is the name
 * field of the JSON header, and match compares EAI|name.
 */
package com.drarenor.loadbalance.matcher;

import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.listener.NamingEvent;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.obnenia.component.loadbalance.api.LoadbalanceConfigProvider;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.loadbalance.watch.NacosServerListWatcher;
import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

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
 * @ClassName EAIMatcher
 * @Description 前端请求EAI
 */
@Order(Ordered.LOWEST_PRECEDENCE - 2000)
public class EAIMatcher implements DWMatcher {

    private static Log log = LogFactory.getLog(EAIMatcher.class);

    private Gson gson = new Gson();

    /**
     * volatile because the watch callback may replace it while requests read it.
     */
    private volatile String eaiPath;

    private volatile String eaiCallbackPath;

    AntPathMatcher antPathMatcher = new AntPathMatcher();

    private boolean pathMatche(String pattern, String path) {
        // A path that the instance did not register is null and matches nothing.
        return pattern != null && antPathMatcher.match(pattern, path);
    }

    @Override
    public String prefix() {
        return "EAI";
    }

    NacosServerListWatcher nacosServerListWatcher;
    Environment environment;
    DiscoveryClient discoveryClient;

    public EAIMatcher(NacosServerListWatcher nacosServerListWatcher, Environment environment, DiscoveryClient discoveryClient) {
        this.nacosServerListWatcher = nacosServerListWatcher;
        this.environment = environment;
        this.discoveryClient = discoveryClient;
        // Looked up by bean name from the Spring context, so that bean must exist when this
        // matcher is built.
        LoadbalanceConfigProvider configProvider = (LoadbalanceConfigProvider) SpringContextUtils.getBean("loadbalanceConfigProvider");
        this.eaiPath = configProvider.getEaiPath();
        this.eaiCallbackPath = configProvider.getEaiCallbackPath();

        String serviceName = environment.getProperty("loadbalancer.client.name");
        List<ServiceInstance> instances = discoveryClient.getInstances(serviceName);
        if (!CollectionUtils.isEmpty(instances)) {
            ServiceInstance serviceInstance = instances.get(0);
            // Once an instance is found, its metadata replaces the configured defaults even where
            // a key is missing, which leaves that pattern null.
            this.eaiPath = serviceInstance.getMetadata().get("eai.restfulPath");
            this.eaiCallbackPath = serviceInstance.getMetadata().get("eai.callbackPath");
        }
        try {
            nacosServerListWatcher.watch(serviceName, event -> {
                if (event instanceof NamingEvent) {
                    List<Instance> nameInstances = ((NamingEvent) event).getInstances();
                    if (!CollectionUtils.isEmpty(nameInstances)) {
                        Instance instance = nameInstances.get(0);
                        this.eaiPath = instance.getMetadata().get("eai.restfulPath");
                        this.eaiCallbackPath = instance.getMetadata().get("eai.callbackPath");
                    }
                }
            });

        } catch (NacosException e) {
            log.error("EAIMatcher watch service fail serviceName:" + serviceName, e);
        }
    }


    @Override
    public boolean canApply(HttpUriRequest httpUriRequest) {

        // Only the RESTful path gates the check. With eaiPath empty, a request on the callback
        // path never applies.
        if (!StringUtils.isEmpty(this.eaiPath)) {
            Header digiServiceHeader = httpUriRequest.getFirstHeader("digi-service");
            if (null != digiServiceHeader && StringUtils.hasText(digiServiceHeader.getValue()) && (pathMatche(this.eaiPath, httpUriRequest.getURI().getPath()) || pathMatche(this.eaiCallbackPath, httpUriRequest.getURI().getPath()))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getCacheKey(HttpUriRequest httpUriRequest) {
        Header digiServiceHeader = httpUriRequest.getFirstHeader("digi-service");

        // Parses the header as a JSON object. For example, {"name":"svc.a"} gives the key svc.a.
        // Call this only after canApply, because the header must exist and must hold valid JSON.
        Map<String, String> map = gson.fromJson(digiServiceHeader.getValue(), Map.class);
        return map.get("name");
    }

    @Override
    public boolean match(String apiId, HttpUriRequest httpUriRequest) {
        // A header without a name field gives a null key, which concatenates to EAI|null.
        String requestApiId = this.prefix() + "|" + this.getCacheKey(httpUriRequest);
        return requestApiId.equals(apiId);
    }
}
