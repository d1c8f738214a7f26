/*
 * Keeps local API-to-service caches in step with service metadata held in the naming registry by
 * polling each registered service on a pool of daemon threads. addServiceMetadataTask registers a
 * service once, keyed by namespace, group, cluster and name, and its task first runs after 60
 * seconds. Each task then reschedules itself until the registry reports the service as not found,
 * at which point it drops its key and publishes a ServiceNotExistEvent. For this application's own
 * service, a poll also writes missing API ids back into the remote metadata. checkServiceExist is
 * a separate one-off search, and destroy shuts the pool down.
 */
package com.drarenor.loadbalance.watch;

import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.pojo.Service;
import com.alibaba.nacos.api.selector.NoneSelector;
import com.alibaba.nacos.client.naming.utils.UtilAndComs;
import com.obnenia.component.loadbalance.api.DWNamingClientProxy;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.loadbalance.discovery.DWDiscoveryProperties;
import com.drarenor.loadbalance.dto.SearchServiceResultDto;
import com.drarenor.loadbalance.esp.ESPServerNameCacheUtil;
import com.drarenor.loadbalance.event.ServiceNotExistEvent;
import com.drarenor.loadbalance.scan.metadata.compress.DWAPiMetadata;
import com.drarenor.loadbalance.task.service.ServiceMetadataTaskKey;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class ServiceMetadataReactor implements ApplicationEventPublisherAware, DisposableBean {

    private Log log = LogFactory.getLog(ServiceMetadataReactor.class);
    /**
     * Default polling thread count.Polling each app automatically updates the metadata every 3 minutes
     */
    public static final int DEFAULT_SERVICE_POLLING_THREAD_COUNT = Runtime.getRuntime().availableProcessors() > 1 ? Runtime.getRuntime()
            .availableProcessors() : 1;


    private final ScheduledExecutorService executor;

    ApplicationEventPublisher applicationEventPublisher;

    DWNamingClientProxy httpClientProxy;

    DWDiscoveryProperties dwDiscoveryProperties;

    /**
     * Holds each service that is currently being polled, with the key stored as its own value so
     * the map works as a concurrent set. An entry is removed only when its task finds the service
     * missing, and after that a later addServiceMetadataTask can start polling it again.
     */
    private ConcurrentHashMap<ServiceMetadataTaskKey, ServiceMetadataTaskKey> serviceMetadataPollingMap = new ConcurrentHashMap<>();

    public ServiceMetadataReactor(DWDiscoveryProperties dwDiscoveryProperties,
                                  DWNamingClientProxy httpClientProxy) {
        this.dwDiscoveryProperties = dwDiscoveryProperties;
        this.httpClientProxy = httpClientProxy;
        // The daemon flag keeps pollers from holding the JVM open at exit, and every thread gets
        // the same name.
        this.executor = new ScheduledThreadPoolExecutor(DEFAULT_SERVICE_POLLING_THREAD_COUNT, r -> {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            thread.setName("com.drarenor.loadbalance.client.service.checker");
            return thread;
        });
    }

    /**
     * Add task to polling list; a service already in the polling list is not added again.
     */
    public void addServiceMetadataTask(String appId) {
        ServiceMetadataTaskKey serviceMetadataTaskKey = new ServiceMetadataTaskKey(dwDiscoveryProperties.getNamespace(),
                dwDiscoveryProperties.getGroup(),
                dwDiscoveryProperties.getClusterName(),
                appId,
                true);
        // computeIfAbsent runs the scheduling lambda at most once per key, so concurrent calls for
        // the same appId start a single task.
        serviceMetadataPollingMap.computeIfAbsent(serviceMetadataTaskKey, k -> {
            executor.schedule(
                    new ServiceMetadaExecuTask(k),
                    TimeUnit.SECONDS.toMillis(60),
                    TimeUnit.MILLISECONDS
            );
            return k;
        });


    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    /**
     * Runs one polling cycle for one service and then reschedules this same instance, so the
     * object lives for as long as polling continues.
     */
    class ServiceMetadaExecuTask implements Runnable {

        ServiceMetadataTaskKey serviceMetadataTaskKey;

        private String name;

        public ServiceMetadaExecuTask(ServiceMetadataTaskKey serviceMetadataTaskKey) {
            if (Objects.isNull(serviceMetadataTaskKey)) {
                throw new IllegalArgumentException("serviceMetadataTaskKey must not be null");
            }
            this.serviceMetadataTaskKey = serviceMetadataTaskKey;
            this.name = serviceMetadataTaskKey.getServiceName();
        }

        @Override
        public void run() {
            // Becomes true only on a NOT_FOUND error, so any other failure still leads to the next
            // poll.
            boolean needStop = false;
            try {
                Service remoteService = httpClientProxy.queryService(name,
                        dwDiscoveryProperties.getGroup());
                Map<String, String> remoteServiceMetadata = remoteService.getMetadata();

                // Only the application's own registered service has its remote metadata repaired;
                // the metadata of other services is only read.
                if (name.equals(dwDiscoveryProperties.getRegisterName())) {
                    //如果自己的服务注册的metadataInfo中 eai没有注册,重新注册
                    Set<DWAPiMetadata> eaiSetV2 = dwDiscoveryProperties.getEaiSetV2();
                    boolean metadataChanged = false;
                    // Example: the local set holds ids A and B, and the remote metadata holds only
                    // A. The loop stops at B with metadataChanged set to true, and the update
                    // below sends the metadata back with B added.
                    for (DWAPiMetadata eaiApi : eaiSetV2) {
                        if (!remoteServiceMetadata.containsKey(eaiApi.getAPIid())) {
                            metadataChanged = true;
                            break;
                        }
                    }
                    if (metadataChanged) {
                        // putIfAbsent leaves values already present in the remote metadata alone
                        // and stores each missing id with itself as the value.
                        eaiSetV2.stream()
                                .forEach(eaiMetadata -> remoteServiceMetadata.putIfAbsent(eaiMetadata.getAPIid(),
                                        eaiMetadata.getAPIid()));
                        remoteService.setMetadata(remoteServiceMetadata);
                        httpClientProxy.updateService(remoteService, new NoneSelector());

                    }
                }

                // 更新本地缓存
                ConcurrentMap<String, List<String>> eaiSnapshotMap = ESPServerNameCacheUtil.eaiIdCache.asMap();
                // Removes any cached API id whose service list includes this service but which the
                // fresh metadata no longer contains. The whole entry is removed, even when other
                // services are listed for that id too.
                eaiSnapshotMap.forEach((k, list) -> {
                    if (!CollectionUtils.isEmpty(list)
                            && list.contains(name)) {
                        if (!remoteServiceMetadata.containsKey(k)) {
                            eaiSnapshotMap.remove(k);
                        }
                    }
                });

                // For each metadata key the service now has, this clears any cached "not
                // registered" marker for that key. It clears both the marker built with this
                // service name and the one built with an empty name, so later lookups are no
                // longer short-circuited by them.
                BiConsumer<String, String> func = (k, v) -> {
                    // 更新服务
                    String unCachekey = ESPServerNameCacheUtil.getUnCachekey(name, k);
                    if (null != ESPServerNameCacheUtil.unregistedCache.getIfPresent(unCachekey)) {
                        ESPServerNameCacheUtil.unregistedCache.invalidate(unCachekey);
                    }
                    // 更新指定任意租户
                    String unCachekeyWithEmptyName = ESPServerNameCacheUtil.getUnCachekey("", k);
                    if (null != ESPServerNameCacheUtil.unregistedCache.getIfPresent(unCachekeyWithEmptyName)) {
                        ESPServerNameCacheUtil.unregistedCache.invalidate(unCachekeyWithEmptyName);
                    }
                };

                remoteServiceMetadata.forEach(func);
            } catch (Exception e) {
                log.error("dap pull service metadata fail , does not affect business ",
                        e);
                //service not exist remove from map
                if (e instanceof NacosException && ((NacosException) e).getErrCode() == NacosException.NOT_FOUND) {
                    needStop = true;
                    log.info("serice :" + this.name + " not exist stop pull");
                    serviceMetadataPollingMap.remove(serviceMetadataTaskKey);
                    // Relies on setApplicationEventPublisher having been called before the first
                    // NOT_FOUND.
                    applicationEventPublisher.publishEvent(new ServiceNotExistEvent(this,
                            this.name));
                }
            } finally {
                // The next run is scheduled 3 minutes after this one finishes, so the interval is
                // counted from the end of a poll, not from its start.
                if (!needStop) {
                    executor.schedule(
                            this,
                            TimeUnit.MINUTES.toMillis(3),
                            TimeUnit.MILLISECONDS
                    );
                }
            }
        }

    }


    /**
     * 向nacos发送一个查询请求,判断服务是否存在
     */
    public boolean checkServiceExist(String serviceName) {
        // Builds a service-name search limited to the configured namespace and group, with
        // serviceName as the expression.
        Map<String, String> params = new HashMap<String, String>(4);
        params.put("namespaceId", dwDiscoveryProperties.getNamespace());
        params.put("groupName", dwDiscoveryProperties.getGroup());
        params.put("expr", serviceName);
        params.put("responsibleOnly", "true");

        String serviceSearch = null;
        try {
            serviceSearch = httpClientProxy.reqApi(UtilAndComs.nacosUrlService + "/names", params,
                    "GET");
        } catch (NacosException e) {
            log.error("search service namespace:" + dwDiscoveryProperties.getNamespace() + "group:" + dwDiscoveryProperties.getGroup() +
                    "service:" + serviceName + "error:", e);
        }
        // An empty response, including the null left by a failed request, counts as "exists", so a
        // failed search never reports the service as missing.
        if (!StringUtils.hasText(serviceSearch)) {
            return true;
        }

        SearchServiceResultDto searchServiceResultDto =
                DWGsonProvider.getGson().fromJson(serviceSearch, SearchServiceResultDto.class);
        Map<String, String[]> serviceMap = searchServiceResultDto.getServices();
        if (null == serviceMap) {
            // A response with no services map is treated as no match.
            return false;
        }

        // Results are grouped by namespace id, and only the proxy's own namespace is examined.
        String[] nameSpaceServiceArray = serviceMap.get(httpClientProxy.getNamespaceId());
        if (null != nameSpaceServiceArray) {
            // group@@serviceName
            List<String> collect = Arrays.stream(nameSpaceServiceArray)
                    .filter(groupServiceName -> {
                        // Entries have the form group@@serviceName. For example, "G@@orders"
                        // matches only when the configured group is G and serviceName is orders;
                        // an entry that does not split into exactly two parts is skipped.
                        String[] groupServiceStr = groupServiceName.split("@@");
                        if (groupServiceStr.length == 2) {
                            return groupServiceStr[0].equals(dwDiscoveryProperties.getGroup()) &&
                                    groupServiceStr[1].equals(serviceName);
                        }
                        return false;
                    }).collect(Collectors.toList());
            // Exactly one match is required; no match or a duplicate match gives false.
            if (collect.size() == 1) {
                return true;
            }
        }

        return false;
    }


    @Override
    public void destroy() throws Exception {
        // shutdown returns without waiting for a poll that is in progress.
        executor.shutdown();
    }
}
