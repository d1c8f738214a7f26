/*
 * Routes EAI callback requests to instances whose metadata lists the callback id carried in the
 * digi-callback-callback header. The callback path pattern is read from the first discovered
 * instance of the configured service at construction, then refreshed by a Nacos naming watch into
 * a volatile field that canApply reads. canApply must pass before getCacheKey or match, because
 * both read the header value without a null check. match walks numbered dwapi entries of the form
 * id|tag and keeps only those whose tag has the callback bit and whose version flag agrees with
 * the requirement.
 */
package com.drarenor.loadbalance.matcher.v2;

import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.listener.NamingEvent;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.drarenor.loadbalance.util.APITagUtils;
import com.drarenor.loadbalance.watch.NacosServerListWatcher;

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
 * Sits 1000 below the lowest precedence, while EAIMatcherV2 uses 2000, so EAIMatcherV2 sorts ahead
 * of this one wherever the order is honoured.
 */
@Order(Ordered.LOWEST_PRECEDENCE - 1000)
public class EAICallBackMatcherV2 extends DWAbstractMatcherV2 {

    AntPathMatcher antPathMatcher = new AntPathMatcher();

    private static Log log = LogFactory.getLog(EAICallBackMatcherV2.class);

    /**
     * Stays null until an instance supplies eai.callbackPath; a refresh whose first instance lacks
     * the key sets it back to null, which makes canApply return false.
     */
    private volatile String eaiCallbackPath = null;

    NacosServerListWatcher nacosServerListWatcher;

    Environment environment;

    DiscoveryClient discoveryClient;

    public EAICallBackMatcherV2(NacosServerListWatcher nacosServerListWatcher,
                                Environment environment,
                                DiscoveryClient discoveryClient) {
        this.nacosServerListWatcher = nacosServerListWatcher;
        this.environment = environment;
        this.discoveryClient = discoveryClient;

        //第一次尝试
        String serviceName = environment.getProperty("loadbalancer.client.name");
        // Only the first instance's metadata is read, so values on other instances are ignored.
        List<ServiceInstance> instances = discoveryClient.getInstances(serviceName);
        if (!CollectionUtils.isEmpty(instances)) {
            ServiceInstance serviceInstance = instances.get(0);
            this.eaiCallbackPath = serviceInstance.getMetadata().get("eai.callbackPath");
        }

        //监听事件
        try {
            // The volatile field lets a path written by this listener be seen by threads calling
            // canApply.
            nacosServerListWatcher.watch(serviceName, (e) -> {
                if (e instanceof NamingEvent) {
                    NamingEvent namingEvent = (NamingEvent) e;
                    List<Instance> nameInstances = namingEvent.getInstances();
                    // An empty instance list leaves the previous path in place.
                    if (!CollectionUtils.isEmpty(nameInstances)) {
                        Instance instance = nameInstances.get(0);

                        this.eaiCallbackPath = instance.getMetadata().get("eai.callbackPath");
                    }
                }
            });
        } catch (NacosException e) {
            // A failed watch is only logged, and the path then keeps whatever the first lookup
            // found.
            log.error("EAICallBackMatcherV2 watch service fail serviceName:" + serviceName, e);
        }
    }

    @Override
    public boolean canApply(HttpUriRequest request) {
        if (StringUtils.isEmpty(this.eaiCallbackPath)) {
            return false;
        }
        Header callbackHeader = request.getFirstHeader("digi-callback-callback");
        if (null == callbackHeader || !StringUtils.hasText(callbackHeader.getValue())) {
            return false;
        }
        // callback 表示 这是个eai回调
        if (antPathMatcher.match(this.eaiCallbackPath, request.getURI().getPath())) {
            return true;
        }
        return false;
    }

    @Override
    public String getCacheKey(HttpUriRequest request) {
        // The same header that canApply checked.
        return this.getcallbackIdInRequest(request);
    }

    @Override
    public boolean match(Map<String, String> instanceMetadata, HttpUriRequest request, boolean vesionAble) {
        // 取出目标的eai callback id
        String targetEaicallbackId = this.getcallbackIdInRequest(request);

        int index = 0;
        while (true) {
            // Entries run dwapi.0, dwapi.1 and so on, and the scan stops at the first missing
            // index, returning false.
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
            //不是eai回调api
            if (0 == (tag & APITagUtils.EAI_CALLBACK_VALUE)) {
                index++;
                continue;
            }
            //tag的版本号支持与要求不一致
            if (isVersionAble(new int[]{tag}) ^ vesionAble) {
                index++;
                continue;
            }
            // 返回是否匹配
            if (targetEaicallbackId.equals(apiSplits[0])) {
                return true;
            }

            index++;
        }

    }

    public String getcallbackIdInRequest(HttpUriRequest request) {
        Header callbackHeader = request.getFirstHeader("digi-callback-callback");
        // Throws NullPointerException when the header is absent, so callers depend on canApply
        // having passed.
        return callbackHeader.getValue();
    }
}
