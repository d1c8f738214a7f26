/*
 * Runs the EAI-id lookup, its caches and the tenant lookup in a real context on the stub naming
 * server. A service whose metadata carries an EAI id is found by that id, and a miss is cached. A
 * change of the service's instances evicts the cached id, and blank anonymous names are not
 * stored. The tenant comes from the route-key headers before the user headers.
 */
package com.drarenor.loadbalance.esp;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.alibaba.nacos.api.naming.pojo.Instance;
import com.alibaba.nacos.api.naming.pojo.Service;
import com.alibaba.nacos.api.selector.NoneSelector;
import com.obnenia.component.loadbalance.api.DWNamingClientProxy;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fixture.NamingServerTests;
import fixture.TestApplication;

class EaiLookupAndTenantTest extends NamingServerTests {

    static DWNamingClientProxy proxy;

    @BeforeAll
    static void start() throws Exception {
        // Started once for the class, so every test shares the context and the static caches of
        // ESPServerNameCacheUtil, whatever order the tests run in.
        context = TestApplication.start(TestApplication.class, namingServer);
        proxy = context.getBean(DWNamingClientProxy.class);
        register("stock-app", 9001, "stock.reserve");
    }

    static void register(String serviceName, int port, String eaiId) throws Exception {
        Instance instance = new Instance();
        instance.setIp("127.0.0.1");
        instance.setPort(port);
        instance.setClusterName("DEFAULT");
        // A second call with another port adds an instance, which is how the first test changes
        // the instance list.
        proxy.registerService("DEFAULT_GROUP@@" + serviceName, "DEFAULT_GROUP", instance);
        Service service = proxy.queryService(serviceName, "DEFAULT_GROUP");
        // The metadata is replaced by one entry mapping the EAI id to itself, the shape the demo
        // app publishes.
        service.setMetadata(new HashMap<>(Collections.singletonMap(eaiId, eaiId)));
        proxy.updateService(service, new NoneSelector());
    }

    @Test
    void findsCachesAndWatchesTheServiceOfAnEaiId() throws Exception {
        // With no preferred name, the registered service is returned; an unknown id with a
        // preferred name returns that name.
        assertThat(ESPServerNameCacheUtil.serarchEaiAppNameWithOrder("stock.reserve", null)).isEqualTo("stock-app");
        assertThat(ESPServerNameCacheUtil.serarchEaiAppNameWithOrder("order.create", "order-app")).isEqualTo("order-app");
        assertThat(ESPServerNameCacheUtil.dapLoadRoute("stock.reserve")).isTrue();

        // The first naming event of the new watch may already have evicted the entry: look it up
        // again, then change the service's instances.
        Thread.sleep(2000);
        ESPServerNameCacheUtil.serarchEaiAppNameWithOrder("stock.reserve", null);
        assertThat(ESPServerNameCacheUtil.eaiIdCache.getIfPresent("stock.reserve")).containsExactly("stock-app");
        register("stock-app", 9002, "stock.reserve");
        // Polls every 200 ms for up to 15 s and stops as soon as the entry is gone.
        long deadline = System.currentTimeMillis() + 15000;
        while (ESPServerNameCacheUtil.eaiIdCache.getIfPresent("stock.reserve") != null
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertThat(ESPServerNameCacheUtil.eaiIdCache.getIfPresent("stock.reserve")).isNull();
    }

    @Test
    void cachesAMissAndRefusesABlankId() {
        assertThat(ESPServerNameCacheUtil.serarchEaiAppNameWithOrder("nobody.has", null)).isNull();
        // A miss with no preferred name is cached under "@@" followed by the id, with the id as
        // the value.
        assertThat(ESPServerNameCacheUtil.unregistedCache.getIfPresent("@@nobody.has")).isEqualTo("nobody.has");
        assertThat(ESPServerNameCacheUtil.serarchEaiAppNameWithOrder("stock.reserve", "order-app")).isEqualTo("stock-app");
        // Found elsewhere, so the preferred name is not left marked unregistered for it.
        assertThat(ESPServerNameCacheUtil.serarchEaiAppNameWithOrder("stock.reserve", "order-app")).isEqualTo("stock-app");

        // A blank id is refused with IllegalArgumentException.
        assertThatThrownBy(() -> ESPServerNameCacheUtil.serarchEaiAppNameWithOrder(" ", null))
                .isInstanceOf(IllegalArgumentException.class);
        assertThat(ESPServerNameCacheUtil.dapLoadRoute("nobody.has")).isFalse();
    }

    @Test
    void anonymousCacheKeepsOnlyNonBlankNames() {
        ESPServerNameCacheUtil.putAnonymousCatche("svc", "tenant", "prod-app");
        // A blank name is not stored, so the get below for that tenant returns null.
        ESPServerNameCacheUtil.putAnonymousCatche("svc", "other", " ");

        assertThat(ESPServerNameCacheUtil.getAnonymousCatche("svc", "tenant")).isEqualTo("prod-app");
        assertThat(ESPServerNameCacheUtil.getAnonymousCatche("svc", "other")).isNull();
    }

    @Test
    void tenantComesFromTheRouteKeyBeforeTheToken() throws Exception {
        Map<String, Object> headers = new HashMap<>();
        // The blank value under the first route-key name is skipped, and Routerkey supplies the
        // tenant.
        headers.put("routerKey", " ");
        headers.put("Routerkey", "tenant-1");
        headers.put("token", "user-1");
        assertThat(ESPLoadBalanceUtil.getESPRequestTenantId(headers)).isEqualTo("tenant-1");

        // With no usable route key, the tenant comes from a user header: the token first, and a
        // null token falls through to the auth-user header.
        headers.remove("Routerkey");
        headers.put("digi-middleware-auth-user", "user-2");
        assertThat(ESPLoadBalanceUtil.getESPRequestTenantId(headers)).isEqualTo("tenant-of-user-1");

        headers.put("token", null);
        assertThat(ESPLoadBalanceUtil.getESPRequestTenantId(headers)).isEqualTo("tenant-of-user-2");
    }
}
