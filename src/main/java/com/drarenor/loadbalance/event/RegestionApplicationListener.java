/*
 * Merges this application's configured API subscriptions into its service metadata in the Nacos
 * registry once the instance registers. The pre-registration event must come first, because it
 * captures the Nacos discovery properties that the registered event then uses. The registered
 * event queries the remote service by name and group, adds one metadata entry per configured API
 * id, and writes the service back. After that, the register name is handed to the metadata
 * reactor. A failed query or update is only logged, and the reactor task is still added.
 */
package com.drarenor.loadbalance.event;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.cloud.nacos.registry.NacosRegistration;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.pojo.Service;
import com.alibaba.nacos.api.selector.NoneSelector;
import com.alibaba.nacos.client.naming.utils.UtilAndComs;
import com.obnenia.component.loadbalance.api.DWNamingClientProxy;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.loadbalance.discovery.DWDiscoveryProperties;
import com.drarenor.loadbalance.dto.SearchServiceResultDto;
import com.drarenor.loadbalance.scan.metadata.compress.DWAPiMetadata;
import com.drarenor.loadbalance.watch.ServiceMetadataReactor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.client.discovery.event.InstancePreRegisteredEvent;
import org.springframework.cloud.client.discovery.event.InstanceRegisteredEvent;
import org.springframework.cloud.client.serviceregistry.Registration;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;

/**
 * @ClassName RegestionApplicationListener
 * @Description 服务注册listener
 */
public class RegestionApplicationListener implements ApplicationListener {

    private static Log log = LogFactory.getLog(RegestionApplicationListener.class);

    DWDiscoveryProperties dwDiscoveryProperties;
    /**
     * Set only by an InstancePreRegisteredEvent and null until one arrives.
     */
    NacosDiscoveryProperties nacosDiscoveryProperties;
    /**
     * Injected into the field after construction, so it is not available inside the constructor.
     */
    @Autowired
    ServiceMetadataReactor serviceMetadataReactor;
    DWNamingClientProxy dwNamingClientProxy;


    public RegestionApplicationListener(DWDiscoveryProperties dwDiscoveryProperties, DWNamingClientProxy dwNamingClientProxy) {
        this.dwNamingClientProxy = dwNamingClientProxy;
        this.dwDiscoveryProperties = dwDiscoveryProperties;
    }

    @Override
    public void onApplicationEvent(ApplicationEvent event) {
        // Casts the registration to NacosRegistration, so any other Registration type fails here.
        if (event instanceof InstancePreRegisteredEvent) {
            Registration registration = ((InstancePreRegisteredEvent) event).getRegistration();
            this.nacosDiscoveryProperties = ((NacosRegistration) registration).getNacosDiscoveryProperties();
        }

        if (event instanceof InstanceRegisteredEvent) {
            try {
                // Reads the current remote service so its existing metadata is kept and the local
                // API ids are added on top.
                Service remoteService = dwNamingClientProxy.queryService(nacosDiscoveryProperties.getService(), nacosDiscoveryProperties.getGroup());
                updateMetadata(remoteService);

                // Writes the merged service back with a NoneSelector as its selector.
                dwNamingClientProxy.updateService(remoteService, new NoneSelector());
            } catch (NacosException e) {
                log.error("update nacosServiceException error:", e);
            }
            // Sits outside the try block, so the task is added whether or not the metadata update
            // succeeded.
            serviceMetadataReactor.addServiceMetadataTask(dwDiscoveryProperties.getRegisterName());
        }
    }

    /**
     * 将本地的eai服务订阅配置合并到远端service metadata
     *
     * @param remoteService
     */
    private void updateMetadata(Service remoteService) {
        Map<String, String> remoteServiceMetadata = remoteService.getMetadata();
        // putAll overwrites any remote entry with the same key. Each local value equals its key,
        // so that entry becomes id=id.
        remoteServiceMetadata.putAll(createServiceMetadata());
    }

    /**
     * 检查该服务是否已注册在nacos
     *
     * @param nacosDiscoveryProperties
     * @return
     */
    private boolean checkServiceExist(NacosDiscoveryProperties nacosDiscoveryProperties) {
        // Capacity 4 fits the four query parameters below.
        Map<String, String> params = new HashMap<String, String>(4);
        params.put("namespaceId", nacosDiscoveryProperties.getNamespace());
        params.put("groupName", nacosDiscoveryProperties.getGroup());
        params.put("expr", nacosDiscoveryProperties.getService());
        params.put("responsibleOnly", "true");
        String serviceSearch = null;
        try {
            serviceSearch = dwNamingClientProxy.reqApi(UtilAndComs.nacosUrlService + "/names", params, "GET");
        } catch (NacosException e) {
            // On failure serviceSearch stays null when it reaches the parse below.
            log.error("search service namespace:" + nacosDiscoveryProperties.getNamespace() + "group:" + nacosDiscoveryProperties.getGroup() + "service:" + nacosDiscoveryProperties.getService() + "error:", e);
        }

        SearchServiceResultDto searchServiceResultDto = DWGsonProvider.getGson().fromJson(serviceSearch, SearchServiceResultDto.class);
        Map<String, String[]> serviceMap = searchServiceResultDto.getServices();
        if (null == serviceMap) {
            return false;
        }

        // The response groups service names by namespace id, and only the proxy's own namespace is
        // checked.
        String[] nameSpaceServiceArray = serviceMap.get(dwNamingClientProxy.getNamespaceId());
        if (nameSpaceServiceArray != null) {
            List<String> collect = Arrays.stream(nameSpaceServiceArray).filter(groupServiceName -> {
                // Each entry is read as group@@service. For example, DEFAULT_GROUP@@order matches
                // group DEFAULT_GROUP and service order, while a name with no separator or with
                // two separators is skipped.
                String[] groupServiceStr = groupServiceName.split("@@");
                if (groupServiceStr.length == 2) {
                    return groupServiceStr[0].equals(nacosDiscoveryProperties.getGroup()) && groupServiceStr[1].equals(nacosDiscoveryProperties.getService());
                }
                return false;
            }).collect(Collectors.toList());
            //只允许搜索到一个结果
            if (collect.size() == 1) {
                // True only for exactly one match. Zero matches or duplicates return false.
                return true;
            }
        }
        return false;
    }

    /**
     * 本地新建一个Service对象
     *
     * @param nacosDiscoveryProperties
     * @return
     */
    private Service createLocalService(NacosDiscoveryProperties nacosDiscoveryProperties) {
        // Builds a service from the local group and service name, with metadata taken from the
        // configured API ids.
        Service service = new Service();
        service.setGroupName(nacosDiscoveryProperties.getGroup());
        service.setName(nacosDiscoveryProperties.getService());

        service.setMetadata(createServiceMetadata());
        return service;
    }

    /**
     * 创建service metadata，包含所有registry.yml 的eai服务订阅配置
     *
     * @return
     */
    private Map<String, String> createServiceMetadata() {
        // Each configured API id becomes both key and value. For example, ids A and B give {A=A,
        // B=B}, and an empty set gives an empty map, so nothing is merged.
        Iterator<DWAPiMetadata> apiMetadataIterator = dwDiscoveryProperties.getEaiSetV2().iterator();
        Map<String, String> metadata = new HashMap<>();
        while (apiMetadataIterator.hasNext()) {
            DWAPiMetadata apiMetadata = apiMetadataIterator.next();
            metadata.putIfAbsent(apiMetadata.getAPIid(), apiMetadata.getAPIid());
        }
        return metadata;
    }
}
