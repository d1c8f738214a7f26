/*
 * Tests what a started TestApplication does with the naming server once it has registered
 * order-app. Registration writes each EAI id into the service metadata, mapped to itself, and
 * queues a polling key in ServiceMetadataReactor. The tests run a poll task by hand and check that
 * it puts missing ids back, leaves existing values alone and drops cache entries tied to the
 * service. A poll of a service the server lacks stops polling it. The ESPServerNameCacheUtil
 * caches are static and shared by every test in the class.
 */
package com.drarenor.loadbalance.watch;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.nacos.api.naming.pojo.Service;
import com.alibaba.nacos.api.selector.NoneSelector;
import com.drarenor.loadbalance.esp.ESPServerNameCacheUtil;
import com.drarenor.loadbalance.task.service.ServiceMetadataTaskKey;
import com.obnenia.component.loadbalance.api.DWNamingClientProxy;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.test.util.ReflectionTestUtils;

import fixture.NamingServerTests;
import fixture.TestApplication;

/**
 * The poll test rewrites the metadata that registration wrote, so registration is checked first.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RegistrationAndPollingTest extends NamingServerTests {

    static DWNamingClientProxy proxy;
    static ServiceMetadataReactor reactor;

    @BeforeAll
    static void start() throws Exception {
        context = TestApplication.start(TestApplication.class, namingServer);
        proxy = context.getBean(DWNamingClientProxy.class);
        reactor = context.getBean(ServiceMetadataReactor.class);
    }

    private static ServiceMetadataTaskKey key(String serviceName) {
        // The key must equal, field by field, the one the reactor builds for the service to be
        // found in the polling map.
        return new ServiceMetadataTaskKey("public", "DEFAULT_GROUP", "DEFAULT", serviceName, true);
    }

    @SuppressWarnings("unchecked")
    private static Map<ServiceMetadataTaskKey, ServiceMetadataTaskKey> pollingMap() {
        return (Map<ServiceMetadataTaskKey, ServiceMetadataTaskKey>) ReflectionTestUtils.getField(reactor,
                "serviceMetadataPollingMap");
    }

    private static void poll(String serviceName) {
        // A new task runs right away on the test thread, so there is no scheduler delay to wait
        // for.
        reactor.new ServiceMetadaExecuTask(key(serviceName)).run();
    }

    @Test
    @Order(1)
    void registrationMergesEaiIdsAndQueuesAPoll() throws Exception {
        // Only EAI ids are written; the controller path /order/list is not.
        assertThat(proxy.queryService("order-app", "DEFAULT_GROUP").getMetadata())
                .containsEntry("order.create", "order.create").containsEntry("order.created", "order.created")
                .containsEntry("versioned.run", "versioned.run").doesNotContainKey("/order/list");
        assertThat(pollingMap()).containsKey(key("order-app"));
    }

    @Test
    @Order(2)
    void pollPutsBackOwnEaiIdsAndRefreshesTheCaches() throws Exception {
        Service service = proxy.queryService("order-app", "DEFAULT_GROUP");
        // The metadata is cut down to one entry with a different value, so the poll has to restore
        // the other ids.
        service.setMetadata(new HashMap<>(Collections.singletonMap("order.create", "kept")));
        proxy.updateService(service, new NoneSelector());
        // Only the entry for the service's own id and the entry for another service should survive
        // the poll; order.gone, tied to order-app but not one of its ids, is dropped.
        ESPServerNameCacheUtil.eaiIdCache.put("order.gone", Arrays.asList("order-app"));
        ESPServerNameCacheUtil.eaiIdCache.put("order.create", Arrays.asList("order-app"));
        ESPServerNameCacheUtil.eaiIdCache.put("other.gone", Arrays.asList("other-app"));
        // Every unregistered entry except the one keyed by other-app should be dropped, including
        // the one with an empty service name before @@.
        ESPServerNameCacheUtil.unregistedCache.put("order-app@@order.created", "order.created");
        ESPServerNameCacheUtil.unregistedCache.put("@@order.created", "order.created");
        ESPServerNameCacheUtil.unregistedCache.put("other-app@@order.created", "order.created");

        poll("order-app");

        // order.create still maps to kept, so the poll adds missing ids but does not overwrite
        // existing ones.
        assertThat(proxy.queryService("order-app", "DEFAULT_GROUP").getMetadata()).containsEntry("order.create", "kept")
                .containsEntry("order.created", "order.created").containsEntry("versioned.run", "versioned.run");
        assertThat(ESPServerNameCacheUtil.eaiIdCache.asMap()).containsOnlyKeys("order.create", "other.gone");
        assertThat(ESPServerNameCacheUtil.unregistedCache.asMap()).containsOnlyKeys("other-app@@order.created");
    }

    @Test
    void pollOfAMissingServiceStopsAndEvictsIt() {
        // gone-app is queued by name although the server does not have it.
        reactor.addServiceMetadataTask("gone-app");
        ESPServerNameCacheUtil.eaiIdCache.put("gone.id", Arrays.asList("gone-app"));

        poll("gone-app");

        assertThat(pollingMap()).doesNotContainKey(key("gone-app"));
        assertThat(ESPServerNameCacheUtil.eaiIdCache.getIfPresent("gone.id")).isNull();
    }

    @Test
    void checksThatAServiceExists() {
        assertThat(reactor.checkServiceExist("order-app")).isTrue();
        assertThat(reactor.checkServiceExist("gone-app")).isFalse();
    }
}
