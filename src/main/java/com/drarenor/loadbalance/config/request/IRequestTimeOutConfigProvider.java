package com.drarenor.loadbalance.config.request;

/**
 * 获取请求的config
 */
public interface IRequestTimeOutConfigProvider<T> {
    /**
     * 获取默认配置
     * @return config
     */
    T getRequestConfig();

    /**
     * 获取最终config
     * @param config 原请求配置
     * @return config 最终请求配置
     */
    T getRequestConfig(T config);
}
