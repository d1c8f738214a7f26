package com.drarenor.loadbalance.service;

/**
 * @Description:用于更新Nacos 元信息的抽象基类
 */
public abstract class UpdateMetadataService implements IUpdateMetadataService {
}
