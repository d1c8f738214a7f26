/*
 * Checks whether a service instance's metadata advertises a path that a given DWMatcher accepts
 * for a request, by scanning numbered metadata keys. Versioned lookups consult only the versioned
 * entries. Unversioned lookups need a legacy entry to match while no versioned entry matches.
 */
package com.drarenor.loadbalance.matcher.delegate;

import com.drarenor.loadbalance.matcher.DWMatcher;
import com.drarenor.loadbalance.matcher.v2.DWMatcherV2;

import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;

public abstract class DWMatcherDelegate implements DWMatcherV2 {

    /**
     * 判断微服务实例是否可以支持对应的path v1
     * @param matcher  用于匹配 instance 支持的path
     */
    public boolean instancePathMatchV1(Map<String, String> instanceMetadata, HttpUriRequest request, DWMatcher matcher, boolean vesionAble) {
        // 如果是我要找带版本的服务的话，只去查找 dw-version-info 中的path
        if (vesionAble) {
            return innerMatch(instanceMetadata, request, matcher, "dw-version-info", "path");
        } else {
            // 老的字段匹配,且新的字段里面没有匹配
            boolean matchOldPath = innerMatch(instanceMetadata, request, matcher,"api-info", "api-id");

            // An instance whose versioned entries also match is rejected for an unversioned
            // lookup, even when a legacy entry matched.
            return matchOldPath && !innerMatch(instanceMetadata, request, matcher,"dw-version-info", "path");
        }
    }

    public  boolean innerMatch(Map<String, String> instanceMetadata, HttpUriRequest request, DWMatcher matcher, String prefix, String suffix){

        int index = 0;
        while (true) {
            // Keys run prefix.0.suffix, prefix.1.suffix and so on, and the scan stops at the first
            // missing index, so a gap hides every later entry and an empty map returns false at
            // once.
            String key = String.format(prefix+".%d."+suffix, index);
            if (!instanceMetadata.containsKey(key)) {
                return false;
            }
            String pathRegex = instanceMetadata.get(key);
            // 返回是否匹配
            if (matcher.match(pathRegex, request)) {
                return true;
            }
            index++;
        }
    }

}
