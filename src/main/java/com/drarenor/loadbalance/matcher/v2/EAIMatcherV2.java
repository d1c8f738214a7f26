/*
 * Routes EAI service requests, named by a digi-service header holding JSON, to instances whose
 * metadata lists the requested service name. The path pattern comes from eai.restfulPath on the
 * first discovered instance of the configured service and is refreshed by a Nacos naming watch
 * into a volatile field. canApply gates on that pattern and the header. getCacheKey and match both
 * parse the header's name field, so they need canApply to have passed. match walks numbered dwapi
 * entries of the form id|tag, keeping those with the EAI bit whose version flag equals the
 * requirement.
 */
package com.drarenor.loadbalance.matcher.v2;

import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.listener.NamingEvent;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.drarenor.loadbalance.matcher.EAIMatcher;
import com.drarenor.loadbalance.util.APITagUtils;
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
 * 2000 below the lowest precedence places this matcher ahead of EAICallBackMatcherV2, which uses
 * 1000, wherever the order is honoured.
 */
@Order(Ordered.LOWEST_PRECEDENCE - 2000)
public class EAIMatcherV2 extends DWAbstractMatcherV2{

    private Gson gson = new Gson();

    AntPathMatcher antPathMatcher = new AntPathMatcher();

    private static Log log = LogFactory.getLog(EAIMatcher.class);

    /**
     * Null until an instance supplies eai.restfulPath; a refresh whose first instance lacks the
     * key resets it to null and disables canApply.
     */
    private volatile String eaiPath = null;

    private volatile String eaiCallbackPath = null;

    NacosServerListWatcher nacosServerListWatcher;

    Environment environment;

    DiscoveryClient discoveryClient;

    public EAIMatcherV2(NacosServerListWatcher nacosServerListWatcher,
                        Environment environment,
                        DiscoveryClient discoveryClient) {
        this.nacosServerListWatcher = nacosServerListWatcher;
        this.environment = environment;
        this.discoveryClient = discoveryClient;

        //第一次尝试
        String serviceName = environment.getProperty("loadbalancer.client.name");
        // Only the first instance's metadata is read at construction.
        List<ServiceInstance> instances = discoveryClient.getInstances(serviceName);
        if (!CollectionUtils.isEmpty(instances)) {
            ServiceInstance serviceInstance = instances.get(0);
            this.eaiPath = serviceInstance.getMetadata().get("eai.restfulPath");
            this.eaiCallbackPath = serviceInstance.getMetadata().get("eai.callbackPath");
        }

        //监听事件
        try {
            // An empty instance list in an event keeps the previous values; a failed watch leaves
            // the values from the first lookup.
            nacosServerListWatcher.watch(serviceName, (e) -> {
                if (e instanceof NamingEvent) {
                    NamingEvent namingEvent = (NamingEvent) e;
                    List<Instance> nameInstances = namingEvent.getInstances();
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
    public boolean canApply(HttpUriRequest request) {
        if (StringUtils.isEmpty(this.eaiPath)) {
            return false;
        }
        Header firstHeader = request.getFirstHeader("digi-service");
        if (null == firstHeader || !StringUtils.hasText(firstHeader.getValue())) {
            return false;
        }
        // The Ant-style pattern is matched against the URI path only, so query strings play no
        // part.
        if (antPathMatcher.match(this.eaiPath, request.getURI().getPath())) {
            return true;
        }
        return false;

    }

    @Override
    public String getCacheKey(HttpUriRequest request) {
        return this.getEaiIdInRequest(request);
    }

    @Override
    public boolean match(Map<String, String> instanceMetadata, HttpUriRequest request, boolean vesionAble) {
        // 取出目标的eai service id
        String targetEaiId = getEaiIdInRequest(request);

        int index = 0;
        while (true) {
            // The scan stops at the first missing dwapi index and returns false, so an instance
            // without dwapi.0 never matches.
            String key = String.format("dwapi.%d", index);
            if (!instanceMetadata.containsKey(key)) {
                return false;
            }
            String api = instanceMetadata.get(key);

            // An entry without exactly one pipe is skipped, and a tag that is not an integer
            // throws NumberFormatException.
            String[] apiSplits = api.split("\\|");
            if (apiSplits.length != 2) {
                index++;
                continue;
            }
            int tag = Integer.parseInt(apiSplits[1]);
            // 这是个普通的api
            if (0 == (tag & APITagUtils.EAI_VALUE)) {
                index++;
                continue;
            }
            //tag的版本号支持与要求不一致
            if (isVersionAble(new int[]{tag}) ^ vesionAble) {
                index++;
                continue;
            }
            // 返回是否匹配
            if (apiSplits[0].equals(targetEaiId)) {
                return true;
            }
            index++;
        }

    }

    public String getEaiIdInRequest(HttpUriRequest request) {
        // 请求头的值是JSON,取出其中的 name
        Header firstHeader = request.getFirstHeader("digi-service");

        // The header must hold a JSON object: {"name":"order.create"} yields order.create, and
        // malformed JSON makes Gson throw.
        Map<String, String> map = gson.fromJson(firstHeader.getValue(), Map.class);
        return map.get("name");
    }
}
