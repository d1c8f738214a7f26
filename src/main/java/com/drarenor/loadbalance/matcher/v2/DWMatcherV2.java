/*
 * Contract for request-to-instance matchers: canApply decides whether the matcher handles a
 * request, getCacheKey gives a key for it, and match tests instance metadata against it under a
 * versioned or unversioned requirement.
 */
package com.drarenor.loadbalance.matcher.v2;

import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.util.CollectionUtils;

public interface DWMatcherV2  {

    boolean canApply(HttpUriRequest request);


    String getCacheKey(HttpUriRequest request);

    boolean match(Map<String, String> instanceMetadata, HttpUriRequest request, boolean vesionAble);

    default boolean match(ServiceInstance instance, HttpUriRequest request, boolean vesionAble){
        // A null instance or empty metadata never matches, so the map overload only receives
        // non-empty maps from here.
        if (null == instance ||
                CollectionUtils.isEmpty(instance.getMetadata())) {
            return false;
        }
        return match(instance.getMetadata(),request,vesionAble);
    }
}
