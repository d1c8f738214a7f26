package com.drarenor.loadbalance.matcher;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * @ClassName DWMatcher
 * @Description 问题匹配
 */
public interface DWMatcher {

    /**
     * Separates prefix() from the cache key. The EAI matchers build ids like "EAI|name", and
     * match() compares against these.
     */
    String PREFIX_SEPARATOR = "|";

    /**
     * 作用域
     *
     * @return 作用域
     */
    default String prefix() {
        return "";
    }

    /**
     * 是否可以进行问题匹配
     *
     * @param uriRequest 请求报文
     * @return 是否可以进行问题匹配
     */
    boolean canApply(HttpUriRequest uriRequest);

    /**
     * 获取key值
     *
     * @param uriRequest 待进行匹配的请求协议
     * @return 参数的key值
     */
    String getCacheKey(HttpUriRequest uriRequest);

    /**
     * 请求协议是否指向指定的地址
     *
     * @param apiId      目标key值
     * @param uriRequest 待进行匹配的请求协议
     * @return 是否指向指定的地址
     */
    boolean match(String apiId, HttpUriRequest uriRequest);
}
