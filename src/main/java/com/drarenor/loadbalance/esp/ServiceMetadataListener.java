/*
 * Handles a ServiceNotExistEvent by removing from the ESP server-name cache every entry whose list
 * of service names contains the missing service.
 */
package com.drarenor.loadbalance.esp;

import com.drarenor.loadbalance.event.ServiceNotExistEvent;

import java.util.List;
import java.util.concurrent.ConcurrentMap;

import org.springframework.context.ApplicationListener;
import org.springframework.util.CollectionUtils;

/**
 * @ClassName ServiceMetadataListener
 * @Description 服务不存在监听事件,从esp-server 缓存中剔除服务
 */
public class ServiceMetadataListener implements ApplicationListener<ServiceNotExistEvent> {

    @Override
    public void onApplicationEvent(ServiceNotExistEvent event) {
        String serviceName = event.getServiceName();
        ConcurrentMap<String, List<String>> eaiSnapshotMap = ESPServerNameCacheUtil.eaiIdCache.asMap();
        eaiSnapshotMap.forEach((k, list) -> {
            if (!CollectionUtils.isEmpty(list) && list.contains(serviceName)) {
                // Removing through the map view while forEach walks it relies on the cache's
                // concurrent map. Entries with a null or empty list are kept.
                eaiSnapshotMap.remove(k);
            }
        });
    }
}
