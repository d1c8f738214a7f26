package com.drarenor.loadbalance.service;

/**
 * @Description: 用于获取TenantId
 */
public interface TenantIdService {
    /**
     * 根据用户名称获取租户Id
     * @param userId
     * @return
     * @throws Exception
     */
    String getTenantId(String userId) throws Exception;
}
