/*
 * Scans the API metadata of each app once the embedded web server is up, and exposes it through
 * the environment. Target resources are grouped by the app id that MutipleAppUtil resolves from
 * each resource prefix. Each group is scanned by both scanners into a GroupedMetadata, which is
 * added as its own property source, and then that app's context is started through the multiple
 * load balancer factory. After all apps are handled, an InstanceRegisteredEvent is published.
 */
package com.drarenor.loadbalance.multiple.module.listener;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.drarenor.loadbalance.multiple.metadata.GroupedMetadata;
import com.drarenor.loadbalance.multiple.namespace.DWMultipleLoadBalancerClientFactory;
import com.drarenor.loadbalance.multiple.util.MutipleAppUtil;
import com.drarenor.loadbalance.scan.DWCommonScanner;
import com.drarenor.loadbalance.scan.candidate.DWResourceHelper;
import com.drarenor.loadbalance.scan.candidate.DWTargetResource;
import com.drarenor.loadbalance.scan.v2.DWCommonScannerV2;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.web.context.WebServerInitializedEvent;
import org.springframework.cloud.client.discovery.event.InstanceRegisteredEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.context.ApplicationListener;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;

public class MultipleAppInitializedListener implements ApplicationListener<WebServerInitializedEvent>
, ApplicationEventPublisherAware {

     private static Log log = LogFactory.getLog(MultipleAppInitializedListener.class);

     DWMultipleLoadBalancerClientFactory dwMultipleLoadBalancerClientFactory;
     DWResourceHelper dwResourceHelper;
     Environment environment;
     DWCommonScanner dwCommonScanner;
     DWCommonScannerV2 dwCommonScannerV2;
     /**
      * Injected through setApplicationEventPublisher, which Spring calls while creating the bean,
      * so it is set before any event reaches onApplicationEvent.
      */
     ApplicationEventPublisher applicationEventPublisher;

    public static final String MULTIPLE_APP_METADATA_NAMESPACE = "multiple.app.metadata.namespace";
    public static final String MULTIPLE_APP_METADATA_NAME = "multiple.app.metadata.app.";

    public MultipleAppInitializedListener(DWMultipleLoadBalancerClientFactory dwMultipleLoadBalancerClientFactory,
                                              DWResourceHelper dwResourceHelper, Environment environment,
                                          DWCommonScanner dwCommonScanner, DWCommonScannerV2 dwCommonScannerV2) {
        this.dwMultipleLoadBalancerClientFactory = dwMultipleLoadBalancerClientFactory;
        this.dwResourceHelper = dwResourceHelper;
        this.environment = environment;
        this.dwCommonScanner = dwCommonScanner;
        this.dwCommonScannerV2 = dwCommonScannerV2;
    }


    @Override
    public void onApplicationEvent(WebServerInitializedEvent event) {
        List<DWTargetResource> dwTargetResource = dwResourceHelper.getDWTargetResource(environment);
        // get apps.
        Map<String, List<DWTargetResource>> groupedResources = dwTargetResource.stream().collect(Collectors.groupingBy(r -> MutipleAppUtil.getAppName(r.getPrefix())));
        // groupingBy builds a map with no set iteration order, so apps are processed in no
        // particular order; a resource whose prefix resolves to a null app id makes groupingBy
        // throw NullPointerException before any app is handled.
        for(Map.Entry<String, List<DWTargetResource>> entry : groupedResources.entrySet()) {
            GroupedMetadata groupedMetadata = new GroupedMetadata();
            // A failing scan is logged. The metadata is still added with only the fields set
            // before the failure, so group may stay null.
            try {
                // Both scanners read the same resource list of this app.
                groupedMetadata.setApiSet(this.dwCommonScanner.scan(entry.getValue()));
                groupedMetadata.setApiSetV2(this.dwCommonScannerV2.scan(entry.getValue())); // scan api metadata.
                groupedMetadata.setGroup(entry.getKey());
            } catch (Exception e) {
                log.error("scan api metadata fail app:" + entry.getKey(), e);
            }

            // Each app gets its own source, named for example
            // multiple.app.metadata.namespace.orders for app orders; addLast gives it the lowest
            // precedence, so an existing property with the same key wins. If the environment is
            // not configurable, no metadata is published.
            if(environment instanceof ConfigurableEnvironment) {
                ((ConfigurableEnvironment)environment).getPropertySources().addLast(new MapPropertySource(MULTIPLE_APP_METADATA_NAMESPACE + "." + entry.getKey(), Collections.singletonMap(MULTIPLE_APP_METADATA_NAME + "." + entry.getKey(), groupedMetadata)));
            }

            // Starts the app's own context.
            this.dwMultipleLoadBalancerClientFactory.getInstance(entry.getKey(), NacosDiscoveryProperties.class);
        }

        // Published once after all apps are processed, with this listener as source and a null
        // configuration.
        this.applicationEventPublisher.publishEvent(new InstanceRegisteredEvent( this, null));

    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }
}
