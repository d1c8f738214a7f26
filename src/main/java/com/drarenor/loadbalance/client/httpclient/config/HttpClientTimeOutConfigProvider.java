/*
 * Turns the load-balancer timeout settings into Apache HttpClient request configs, either as
 * defaults or as upper limits on a caller's own timeouts.
 */
package com.drarenor.loadbalance.client.httpclient.config;

import com.drarenor.loadbalance.config.request.IRequestTimeOutConfigProvider;
import com.drarenor.loadbalance.config.request.LoadbalanceRequestConfig;

import org.apache.http.client.config.RequestConfig;

/***
 * hc的请求配置
 */
public class HttpClientTimeOutConfigProvider implements IRequestTimeOutConfigProvider<RequestConfig> {

    /**
     * Source of both the default timeouts and their caps; its getters are read on every call, not
     * copied at construction.
     */
    private final LoadbalanceRequestConfig loadbalanceRequestConfig;

    public HttpClientTimeOutConfigProvider(LoadbalanceRequestConfig loadbalanceRequestConfig) {
        this.loadbalanceRequestConfig = loadbalanceRequestConfig;
    }

    @Override
    public RequestConfig getRequestConfig() {
        // A new RequestConfig is built on each call.
        return RequestConfig.custom()
                .setConnectionRequestTimeout(loadbalanceRequestConfig.getConnectionRequestTimeout())
                .setConnectTimeout(loadbalanceRequestConfig.getConnectTimeout())
                .setSocketTimeout(loadbalanceRequestConfig.getSocketTimeout())
                .build();
    }

    @Override
    public RequestConfig getRequestConfig(RequestConfig config) {
        // No caller config means the configured timeouts are used; they are also the limits.
        if (null == config) {
            return this.getRequestConfig();
        }
        // Each timeout keeps the caller's value only if it is between 0 and the configured value,
        // else the configured one is used; e.g. with a configured socket timeout of 5000, callers
        // asking 2000, 8000 or -1 get 2000, 5000 and 5000. Other settings of the caller's config
        // are not carried over.
        return RequestConfig.custom()
                .setConnectionRequestTimeout(config.getConnectionRequestTimeout() >= 0
                        && config.getConnectionRequestTimeout() <= loadbalanceRequestConfig.getConnectionRequestTimeout() ? config.getConnectionRequestTimeout() : loadbalanceRequestConfig.getConnectionRequestTimeout())
                .setSocketTimeout(config.getSocketTimeout() >= 0
                        && config.getSocketTimeout() <= loadbalanceRequestConfig.getSocketTimeout() ? config.getSocketTimeout() : loadbalanceRequestConfig.getSocketTimeout())
                .setConnectTimeout(config.getConnectTimeout() >= 0
                        && config.getConnectTimeout() <= loadbalanceRequestConfig.getConnectTimeout() ? config.getConnectTimeout() : loadbalanceRequestConfig.getConnectTimeout()).build();
    }

}
