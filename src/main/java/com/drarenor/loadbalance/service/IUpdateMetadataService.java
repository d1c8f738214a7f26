/*
 * Defines how API tag maps are written into instance metadata and how service metadata is updated
 * when needed, each with a variant that takes an explicit version string.
 */
package com.drarenor.loadbalance.service;

import com.alibaba.nacos.api.exception.NacosException;

import java.util.Map;

/**
 * @Description: 用于更新对应的实例 元信息
 */
public interface IUpdateMetadataService {
    /**
     * 更新对应的实例 元信息
     */
    void updateInstanceMetadata(Map<String, int[]> tags);

    void updateServiceMetadataIfNeed() throws NacosException;

    /**
     * 更新对应的实例 元信息
     */
    void updateInstanceMetadata(String version,Map<String, int[]> tags);

    void updateServiceMetadataIfNeed(String version) throws NacosException;

}
