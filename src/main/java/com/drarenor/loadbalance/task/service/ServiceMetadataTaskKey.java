/*
 * Key for one service-metadata polling task, made of a namespace, group, cluster, service name and
 * boolean flag. Two keys for the same service that differ only in the flag count as different
 * tasks.
 */
package com.drarenor.loadbalance.task.service;

import java.util.Objects;

/**
 * Identifies one polled service; equal when all its fields are.
 */
public class ServiceMetadataTaskKey {

    private final String namespace;

    private final String group;

    private final String clusterName;

    private final String serviceName;

    private final boolean flag;

    public ServiceMetadataTaskKey(String namespace, String group, String clusterName, String serviceName, boolean flag) {
        this.namespace = namespace;
        this.group = group;
        this.clusterName = clusterName;
        this.serviceName = serviceName;
        this.flag = flag;
    }

    public String getServiceName() {
        return serviceName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals a base key.
        if (o == null || getClass() != o.getClass())
            return false;
        ServiceMetadataTaskKey that = (ServiceMetadataTaskKey) o;
        // Objects.equals lets any of the four strings be null, and two nulls match.
        return flag == that.flag && Objects.equals(namespace, that.namespace) && Objects.equals(group, that.group)
                && Objects.equals(clusterName, that.clusterName) && Objects.equals(serviceName, that.serviceName);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal keys always give equal
        // hashes.
        return Objects.hash(namespace, group, clusterName, serviceName, flag);
    }
}
