/*
 * Builds the load-balance beans on top of the Nacos discovery beans, wires them into
 * ESPLoadBalanceUtil's static state and scans the application's APIs. It supplies property
 * holders, a naming proxy, a server-list watcher, a metadata reactor and a registration listener.
 * API candidates, each kept only when @ConditionalOnDWAPi allows its API kind, feed two scanners
 * that read the class files DWResourceHelper lists. A single-app or multiple-app client factory is
 * added according to properties. The SmartInitializingSingleton at the end is where the pieces
 * meet: it sets the caches and static collaborators, then stores both scan results in
 * DWDiscoveryProperties.
 */
package com.drarenor.loadbalance.config;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.cloud.nacos.NacosServiceAutoConfiguration;
import com.alibaba.cloud.nacos.NacosServiceManager;
import com.alibaba.cloud.nacos.discovery.NacosDiscoveryAutoConfiguration;
import com.alibaba.cloud.nacos.registry.NacosRegistration;
import com.alibaba.cloud.nacos.registry.NacosServiceRegistry;
import com.alibaba.cloud.nacos.registry.NacosServiceRegistryAutoConfiguration;
import com.alibaba.nacos.client.naming.utils.InitUtils;
import com.obnenia.component.loadbalance.api.DWNamingClientProxy;
import com.drarenor.loadbalance.condition.ConditionalOnDWAPi;
import com.drarenor.loadbalance.constant.DWLoadbalanceConstant;
import com.drarenor.loadbalance.discovery.DWDiscoveryProperties;
import com.drarenor.loadbalance.esp.ESPLoadBalanceUtil;
import com.drarenor.loadbalance.esp.ESPServerNameCacheUtil;
import com.drarenor.loadbalance.esp.ServiceMetadataListener;
import com.drarenor.loadbalance.event.RegestionApplicationListener;
import com.drarenor.loadbalance.multiple.annotation.ConditionalOnNotMultiple;
import com.drarenor.loadbalance.multiple.module.config.MultipleNacosAutoServiceRegistration;
import com.drarenor.loadbalance.multiple.module.listener.MultipleAppInitializedListener;
import com.drarenor.loadbalance.multiple.namespace.DWMultipleLoadBalancerClientFactory;
import com.drarenor.loadbalance.multiple.util.MutipleConstant;
import com.drarenor.loadbalance.namespace.DWLoadBalancerClientFactory;
import com.drarenor.loadbalance.properties.cache.DWCacheProperties;
import com.drarenor.loadbalance.properties.multiple.MultipleAPPProperties;
import com.drarenor.loadbalance.scan.DWCommonScanner;
import com.drarenor.loadbalance.scan.DWImportSelector;
import com.drarenor.loadbalance.scan.candidate.DWEAIApiCandidate;
import com.drarenor.loadbalance.scan.candidate.DWResourceHelper;
import com.drarenor.loadbalance.scan.candidate.DWRestfulApiCandidate;
import com.drarenor.loadbalance.scan.candidate.DWStandardApiCandidate;
import com.drarenor.loadbalance.scan.candidate.DWTargetResource;
import com.drarenor.loadbalance.scan.candidate.VersionApiCandidate;
import com.drarenor.loadbalance.scan.candidate.v2.DWApiCandidate;
import com.drarenor.loadbalance.scan.candidate.v2.DWEAIApiCandidateV2;
import com.drarenor.loadbalance.scan.candidate.v2.DWEAICallbackApiCandidateV2;
import com.drarenor.loadbalance.scan.candidate.v2.DWRestfulApiCandidateV2;
import com.drarenor.loadbalance.scan.candidate.v2.DWStandardApiCandidateV2;
import com.drarenor.loadbalance.scan.v2.DWCommonScannerV2;
import com.drarenor.loadbalance.service.TenantIdService;
import com.drarenor.loadbalance.watch.NacosServerListWatcher;
import com.drarenor.loadbalance.watch.ServiceMetadataReactor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.client.serviceregistry.AutoServiceRegistrationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.Environment;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.util.ClassUtils;

/**
 * Creates the load-balance classes and joins them to Spring Boot and to the naming server.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(name = DWLoadbalanceConstant.DWLOAD_BALANCE_CONFIGURE_ENABLE_FLAGE, havingValue = "true", matchIfMissing = true)
@AutoConfigureAfter({NacosServiceAutoConfiguration.class, NacosDiscoveryAutoConfiguration.class,
        NacosServiceRegistryAutoConfiguration.class})
public class DWLoadBalanceAutoConfiguration {

    // The reactor, the registration listener and the initializer all receive this one instance,
    // and the initializer later stores the scanned API sets in it.
    @Bean
    public DWDiscoveryProperties dwDiscoveryProperties() {
        return new DWDiscoveryProperties();
    }

    // The initializer below sizes the three ESPServerNameCacheUtil caches from these values.
    @Bean
    public DWCacheProperties dwCacheProperties() {
        return new DWCacheProperties();
    }

    // The initializer copies its isMultipleApp value into ESPLoadBalanceUtil.
    @Bean
    public MultipleAPPProperties multipleAPPProperties() {
        return new MultipleAPPProperties();
    }

    // Naming proxy on the same Nacos server as discovery.
    @Bean
    public DWNamingClientProxy dwNamingClientProxy(NacosDiscoveryProperties nacosDiscoveryProperties) {
        // The namespace is resolved by Nacos' InitUtils from the discovery properties, while the
        // endpoint, server address and properties are passed on as configured.
        return new DWNamingClientProxy(InitUtils.initNamespaceForNaming(nacosDiscoveryProperties.getNacosProperties()),
                nacosDiscoveryProperties.getEndpoint(), nacosDiscoveryProperties.getServerAddr(),
                nacosDiscoveryProperties.getNacosProperties());
    }

    // Injected into the matchers of DWClientLoadBlanceConfigure and handed to ESPLoadBalanceUtil
    // by the initializer.
    @Bean
    public NacosServerListWatcher nacosServerListWatcher(NacosServiceManager nacosServiceManager,
            NacosDiscoveryProperties nacosDiscoveryProperties) {
        return new NacosServerListWatcher(nacosServiceManager, nacosDiscoveryProperties);
    }

    // Gets the same DWDiscoveryProperties and naming proxy as the registration listener below, and
    // is handed to ESPLoadBalanceUtil by the initializer.
    @Bean
    public ServiceMetadataReactor serviceMetadataReactor(DWDiscoveryProperties dwDiscoveryProperties,
            DWNamingClientProxy dwNamingClientProxy) {
        return new ServiceMetadataReactor(dwDiscoveryProperties, dwNamingClientProxy);
    }

    @Bean
    public RegestionApplicationListener regestionApplicationListener(DWDiscoveryProperties dwDiscoveryProperties,
            DWNamingClientProxy dwNamingClientProxy) {
        return new RegestionApplicationListener(dwDiscoveryProperties, dwNamingClientProxy);
    }

    @Bean
    public ServiceMetadataListener serviceMetadataListener() {
        return new ServiceMetadataListener();
    }

    // Each candidate exists only when @ConditionalOnDWAPi accepts its API name. EAI has three
    // candidates (first form, V2 and V2 callback), while RESTful and standard have two each.
    // DWCommonScanner collects whichever of them are VersionApiCandidate beans, and
    // DWCommonScannerV2 whichever are DWApiCandidate beans.
    @Bean
    @ConditionalOnDWAPi(DWLoadbalanceConstant.EAI_API_NAME)
    public DWEAIApiCandidate dwEAIApiCandidate() {
        return new DWEAIApiCandidate();
    }

    @Bean
    @ConditionalOnDWAPi(DWLoadbalanceConstant.EAI_API_NAME)
    public DWEAIApiCandidateV2 dwEAIApiCandidateV2() {
        return new DWEAIApiCandidateV2();
    }

    @Bean
    @ConditionalOnDWAPi(DWLoadbalanceConstant.EAI_API_NAME)
    public DWEAICallbackApiCandidateV2 dwEAICallbackApiCandidateV2() {
        return new DWEAICallbackApiCandidateV2();
    }

    @Bean
    @ConditionalOnDWAPi(DWLoadbalanceConstant.RESTFUL_SERVICE_API_NAME)
    public DWRestfulApiCandidate dwRestfulApiCandidate() {
        return new DWRestfulApiCandidate();
    }

    @Bean
    @ConditionalOnDWAPi(DWLoadbalanceConstant.RESTFUL_SERVICE_API_NAME)
    public DWRestfulApiCandidateV2 dwRestfulApiCandidateV2() {
        return new DWRestfulApiCandidateV2();
    }

    @Bean
    @ConditionalOnDWAPi(DWLoadbalanceConstant.STANDERD_SERVICE_API_NAME)
    public DWStandardApiCandidate dwStandardApiCandidate() {
        return new DWStandardApiCandidate();
    }

    @Bean
    @ConditionalOnDWAPi(DWLoadbalanceConstant.STANDERD_SERVICE_API_NAME)
    public DWStandardApiCandidateV2 dwStandardApiCandidateV2() {
        return new DWStandardApiCandidateV2();
    }

    /**
     * Each package that DWPathScan wrote, with the class resources under it on the classpath.
     */
    @Bean
    @ConditionalOnMissingBean
    public DWResourceHelper dwResourceHelper() {
        // One resolver, created when the bean is made, serves every later call of the lambda.
        PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        // The scan paths are read as a List, and each element goes through toString. When the
        // property is absent, the default empty list yields no DWTargetResource, so both scanners
        // get an empty list.
        return environment -> ((List<?>) environment.getProperty(DWImportSelector.SCAN_PATHS_KEY, List.class,
                Collections.emptyList())).stream().map(Object::toString).map(basePackage -> {
                    // getResources throws the checked IOException, which a stream's map function
                    // cannot pass on; that is why it is wrapped below.
                    try {
                        return new DWTargetResource(basePackage, Arrays.asList(resolver.getResources(
                                "classpath*:" + ClassUtils.convertClassNameToResourcePath(basePackage) + "/**/*.class")));
                    } catch (IOException e) {
                        // Leaves getDWTargetResource unchecked. In the initializer it lands in the
                        // catch and fails startup as an IllegalStateException.
                        throw new UncheckedIOException(e);
                    }
                }).collect(Collectors.toList());
    }

    // orderedStream sorts the candidates by Spring's order rules and holds only the beans whose
    // conditions passed. With none, the scanner gets an empty list.
    @Bean
    public DWCommonScanner dwCommonScanner(Environment environment, ObjectProvider<VersionApiCandidate> apiCandidates,
            DWResourceHelper dwResourceHelper) {
        return new DWCommonScanner(environment, apiCandidates.orderedStream().collect(Collectors.toList()), dwResourceHelper);
    }

    // Same ordering over DWApiCandidate beans. This scanner is not given the resource helper, so
    // its resources arrive through the scan call.
    @Bean
    public DWCommonScannerV2 dwCommonScannerV2(ObjectProvider<DWApiCandidate> apiCandidates) {
        return new DWCommonScannerV2(apiCandidates.orderedStream().collect(Collectors.toList()));
    }

    // The single-app factory is guarded by @ConditionalOnNotMultiple, and the multiple-app one
    // below by the multiple-env property being true. Which factories exist follows from those two
    // conditions.
    @Bean
    @ConditionalOnNotMultiple
    public DWLoadBalancerClientFactory dwLoadBalancerClientFactory() {
        return new DWLoadBalancerClientFactory();
    }

    @Bean
    @ConditionalOnProperty(name = MutipleConstant.MUTIPLE_ENV_ENABLE, havingValue = "true")
    public DWMultipleLoadBalancerClientFactory dwMultipleLoadBalancerClientFactory() {
        return new DWMultipleLoadBalancerClientFactory();
    }

    /**
     * Primary, so that Spring Cloud's single auto-registration is this one.
     */
    @Bean
    @Primary
    @ConditionalOnProperty(name = MutipleConstant.MUTIPLE_ENV_ENABLE, havingValue = "true")
    public MultipleNacosAutoServiceRegistration multipleNacosAutoServiceRegistration(NacosServiceRegistry registry,
            AutoServiceRegistrationProperties autoServiceRegistrationProperties, NacosRegistration registration) {
        return new MultipleNacosAutoServiceRegistration(registry, autoServiceRegistrationProperties, registration);
    }

    // In multiple-app mode this listener gets the multiple factory, the resource helper, the
    // environment and both scanners, the same scanning pieces the initializer uses.
    @Bean
    @ConditionalOnProperty(name = MutipleConstant.MUTIPLE_ENV_ENABLE, havingValue = "true")
    public MultipleAppInitializedListener multipleAppInitializedListener(
            DWMultipleLoadBalancerClientFactory dwMultipleLoadBalancerClientFactory, DWResourceHelper dwResourceHelper,
            Environment environment, DWCommonScanner dwCommonScanner, DWCommonScannerV2 dwCommonScannerV2) {
        return new MultipleAppInitializedListener(dwMultipleLoadBalancerClientFactory, dwResourceHelper, environment,
                dwCommonScanner, dwCommonScannerV2);
    }

    /**
     * Once every bean is made and before the instance registers: sizes the caches, hands the
     * collaborators to ESPLoadBalanceUtil and scans the APIs into DWDiscoveryProperties.
     */
    @Bean
    public SmartInitializingSingleton dwLoadBalanceInitializer(Environment environment, DWCacheProperties cacheProperties,
            MultipleAPPProperties multipleAPPProperties, DiscoveryClient discoveryClient,
            NacosDiscoveryProperties nacosDiscoveryProperties, DWNamingClientProxy dwNamingClientProxy,
            NacosServerListWatcher nacosServerListWatcher, DWDiscoveryProperties dwDiscoveryProperties,
            ServiceMetadataReactor serviceMetadataReactor, ObjectProvider<TenantIdService> tenantIdService,
            ObjectProvider<DWMultipleLoadBalancerClientFactory> multipleLoadBalancerClientFactory,
            DWResourceHelper dwResourceHelper, DWCommonScanner dwCommonScanner, DWCommonScannerV2 dwCommonScannerV2) {
        // Called once from afterSingletonsInstantiated during the context refresh, so anything
        // thrown here fails the refresh.
        return () -> {
            // The registered, unregistered and anonymous caches are sized first, each from an
            // initial capacity, a maximum and a millis value in DWCacheProperties.
            ESPServerNameCacheUtil.initRegiestedCache(cacheProperties.getEai_registed_cache_inital(),
                    cacheProperties.getEai_registed_cache_max(), cacheProperties.getEai_registed_cache_millis());
            ESPServerNameCacheUtil.initUnRegiestedCache(cacheProperties.getEai_unregisted_cache_inital(),
                    cacheProperties.getEai_unregisted_cache_max(), cacheProperties.getEai_unregisted_cache_millis());
            ESPServerNameCacheUtil.initAnonymousCache(cacheProperties.getMdc_prod_name_cache_inital(),
                    cacheProperties.getMdc_prod_name_cache_max(), cacheProperties.getMdc_prod_name_cache_millis());
            // Whether the anonymous cache is used is a switch separate from its size.
            ESPLoadBalanceUtil.setCacheAnonymous(cacheProperties.isAnonymousCache());

            // The collaborators go into static fields of ESPLoadBalanceUtil, so static callers
            // reach them without the context.
            ESPLoadBalanceUtil.setDiscoveryClient(discoveryClient);
            ESPLoadBalanceUtil.setDiscoveryProperties(nacosDiscoveryProperties);
            ESPLoadBalanceUtil.setNamingClientProxy(dwNamingClientProxy);
            ESPLoadBalanceUtil.setNacosServerListWatcher(nacosServerListWatcher);
            ESPLoadBalanceUtil.setDwDiscoveryProperties(dwDiscoveryProperties);
            ESPLoadBalanceUtil.setServiceMetadataReactor(serviceMetadataReactor);
            ESPLoadBalanceUtil.setEnvironment(environment);
            // init() runs after the seven setters above and before the four below. Moving it
            // changes which of those values it finds set.
            ESPLoadBalanceUtil.init();
            // getIfAvailable gives null when the context has no TenantIdService bean, and that
            // null is stored as is.
            ESPLoadBalanceUtil.setTenantIdService(tenantIdService.getIfAvailable());
            // Load balancing stays off unless this property is true. This flag differs from the
            // class-level one, which decides whether these beans exist at all.
            ESPLoadBalanceUtil.setLoadBalanceEnable(
                    environment.getProperty(DWLoadbalanceConstant.DWLOAD_BALANCE_ENABLE, Boolean.class, false));
            // Null when the multiple-app factory bean was not created.
            ESPLoadBalanceUtil.setMultipleLoadBalancerClientFactory(multipleLoadBalancerClientFactory.getIfAvailable());
            ESPLoadBalanceUtil.setMultiple(multipleAPPProperties.isMultipleApp());

            try {
                // The resources are listed once and shared, so both scanners read the same class
                // files.
                List<DWTargetResource> targetResources = dwResourceHelper.getDWTargetResource(environment);
                dwDiscoveryProperties.setApiSet(dwCommonScanner.scan(targetResources));
                dwDiscoveryProperties.setApiSetV2(dwCommonScannerV2.scan(targetResources));
            } catch (Exception e) {
                // Any scan failure, checked or unchecked, becomes an IllegalStateException that
                // aborts the refresh.
                throw new IllegalStateException("scan api metadata fail", e);
            }
            // Kept after the try because it reads the V2 set stored just above; RulesTest shows it
            // picking the EAI and callback entries from that set.
            dwDiscoveryProperties.initEaiApiSet();
        };
    }
}
