/*
 * Tests the chooser and matchers that the client factory hands out per service name, against a
 * live naming server. start registers stock-app twice: port 9001 with the shared metadata map of
 * EAI path patterns, numbered dwapi entries and api-info ids, and port 9002 with none. The V2
 * matchers are called directly, while the V1 EAI matcher is driven through
 * DWMatcherDelegate.instancePathMatchV1. The fields are static and the context lives for the whole
 * class, so services registered by a test, such as rest-app and move-app, stay registered for the
 * tests after it.
 */
package com.drarenor.loadbalance.namespace;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.nacos.api.naming.pojo.Instance;
import com.drarenor.loadbalance.matcher.EAICallBackMatcher;
import com.drarenor.loadbalance.matcher.EAIMatcher;
import com.drarenor.loadbalance.matcher.delegate.DWMatcherDelegate;
import com.drarenor.loadbalance.matcher.v2.EAICallBackMatcherV2;
import com.drarenor.loadbalance.matcher.v2.EAIMatcherV2;
import com.obnenia.component.loadbalance.api.DWNamingClientProxy;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fixture.NamingServerTests;
import fixture.TestApplication;

class ClientFactoryTest extends NamingServerTests {

    static DWNamingClientProxy proxy;
    static DWLoadBalancerClientFactory factory;
    /**
     * The same map is registered for port 9001 and passed straight to match, so the matchers see
     * exactly what the server holds.
     */
    static Map<String, String> metadata = new HashMap<>();

    @BeforeAll
    static void start() throws Exception {
        context = TestApplication.start(TestApplication.class, namingServer);
        proxy = context.getBean(DWNamingClientProxy.class);
        factory = context.getBean(DWLoadBalancerClientFactory.class);

        metadata.put("eai.restfulPath", "/eai/**");
        metadata.put("eai.callbackPath", "/eai/**/callback");
        // Each dwapi value is an API id with a tag after the bar. The tests expect stock.cb,
        // tagged 136, to match only the callback matcher, and the no-tag entry does not stop the
        // entries after it from matching.
        metadata.put("dwapi.0", "stock.cb|136");
        metadata.put("dwapi.1", "no-tag");
        metadata.put("dwapi.2", "stock.versioned|8324");
        metadata.put("dwapi.3", "stock.reserve|132");
        // There is no dwapi.4; the tests expect stock.after.gap to find no match, though it has
        // the same tag as stock.reserve, which does match.
        metadata.put("dwapi.5", "stock.after.gap|132");
        metadata.put("api-info.0.api-id", "EAI|stock.reserve");
        // stock.both is listed in api-info and in dw-version-info, and through instancePathMatchV1
        // it matches only with versioning on; stock.reserve, in api-info alone, matches only with
        // versioning off.
        metadata.put("api-info.1.api-id", "EAI|stock.both");
        metadata.put("dw-version-info.0.path", "EAI|stock.both");
        register("stock-app", 9001, metadata);
        // The second instance has no metadata and only gives the chooser two ports to pick from.
        register("stock-app", 9002, new HashMap<>());
    }

    static void register(String serviceName, int port, Map<String, String> metadata) throws Exception {
        Instance instance = new Instance();
        instance.setIp("127.0.0.1");
        instance.setPort(port);
        instance.setClusterName("DEFAULT");
        instance.setMetadata(metadata);
        proxy.registerService("DEFAULT_GROUP@@" + serviceName, "DEFAULT_GROUP", instance);
    }

    /**
     * The API name goes into both the digi-service JSON and the callback header, so one request
     * serves both the EAI matcher and the callback matcher.
     */
    static HttpUriRequest eai(String path, String name) {
        HttpPost request = new HttpPost("http://stock-app" + path);
        request.addHeader("digi-service", "{\"name\":\"" + name + "\"}");
        request.addHeader("digi-callback-callback", name);
        return request;
    }

    @Test
    void chooserReturnsARegisteredInstance() {
        assertThat(factory.getInstance("stock-app").choose("stock-app").getPort()).isIn(9001, 9002);
        assertThat(factory.getInstance("ghost-app").choose("ghost-app")).isNull();
    }

    @Test
    void v2MatchersReadTagsAndVersionBit() throws Exception {
        EAIMatcherV2 eaiMatcher = factory.getInstance("stock-app", EAIMatcherV2.class);
        EAICallBackMatcherV2 callBackMatcher = factory.getInstance("stock-app", EAICallBackMatcherV2.class);

        assertThat(eaiMatcher.canApply(eai("/eai/run", "stock.reserve"))).isTrue();
        assertThat(eaiMatcher.canApply(eai("/other/run", "stock.reserve"))).isFalse();
        assertThat(eaiMatcher.match(metadata, eai("/eai/run", "stock.reserve"), false)).isTrue();
        // The stock.reserve entry, tagged 132, matches only when the version flag is false;
        // stock.versioned, tagged 8324, matches only when it is true.
        assertThat(eaiMatcher.match(metadata, eai("/eai/run", "stock.reserve"), true)).isFalse();
        assertThat(eaiMatcher.match(metadata, eai("/eai/run", "stock.versioned"), true)).isTrue();
        assertThat(eaiMatcher.match(metadata, eai("/eai/run", "stock.versioned"), false)).isFalse();
        assertThat(eaiMatcher.match(metadata, eai("/eai/run", "stock.cb"), false)).isFalse();
        assertThat(eaiMatcher.match(metadata, eai("/eai/run", "stock.after.gap"), false)).isFalse();

        assertThat(callBackMatcher.canApply(eai("/eai/run/callback", "stock.cb"))).isTrue();
        assertThat(callBackMatcher.canApply(eai("/eai/run", "stock.cb"))).isFalse();
        assertThat(callBackMatcher.match(metadata, eai("/eai/run/callback", "stock.cb"), false)).isTrue();
        assertThat(callBackMatcher.match(metadata, eai("/eai/run/callback", "stock.reserve"), false)).isFalse();
    }

    @Test
    void v1MatchersGoThroughTheDelegate() throws Exception {
        EAIMatcher eaiMatcher = factory.getInstance("stock-app", EAIMatcher.class);
        // Its own methods are stubs; the anonymous type exists only to reach instancePathMatchV1.
        DWMatcherDelegate delegate = new DWMatcherDelegate() {
            @Override
            public boolean canApply(HttpUriRequest request) {
                return false;
            }

            @Override
            public String getCacheKey(HttpUriRequest request) {
                return null;
            }

            @Override
            public boolean match(Map<String, String> instanceMetadata, HttpUriRequest request, boolean vesionAble) {
                return false;
            }
        };

        assertThat(eaiMatcher.canApply(eai("/eai/run/callback", "stock.reserve"))).isTrue();
        assertThat(delegate.instancePathMatchV1(metadata, eai("/eai/run", "stock.reserve"), eaiMatcher, false)).isTrue();
        assertThat(delegate.instancePathMatchV1(metadata, eai("/eai/run", "stock.reserve"), eaiMatcher, true)).isFalse();
        assertThat(delegate.instancePathMatchV1(metadata, eai("/eai/run", "stock.both"), eaiMatcher, true)).isTrue();
        assertThat(delegate.instancePathMatchV1(metadata, eai("/eai/run", "stock.both"), eaiMatcher, false)).isFalse();
        // The V1 callback matcher takes a single id string in the EAI|id form instead of the
        // instance metadata.
        assertThat(factory.getInstance("stock-app", EAICallBackMatcher.class).match("EAI|stock.cb",
                eai("/eai/run/callback", "stock.cb"))).isTrue();

        // An instance with a restful path and no callback path.
        register("rest-app", 9004, Collections.singletonMap("eai.restfulPath", "/eai/**"));
        assertThat(factory.getInstance("rest-app", EAIMatcher.class).canApply(eai("/other/run", "stock.reserve"))).isFalse();
    }

    @Test
    void matcherPathsFollowTheFirstInstance() throws Exception {
        // A separate service is used so that changing its paths leaves stock-app's patterns alone
        // for the other tests.
        register("move-app", 9003, metadata);
        EAIMatcherV2 eaiMatcher = factory.getInstance("move-app", EAIMatcherV2.class);
        assertThat(eaiMatcher.canApply(eai("/eai/run", "stock.reserve"))).isTrue();
        Map<String, String> moved = new HashMap<>(metadata);
        moved.put("eai.restfulPath", "/eai2/**");

        register("move-app", 9003, moved);
        // The matcher sees the new metadata only after a delay, so the check is retried every 200
        // ms for up to 15 seconds before the asserts.
        long deadline = System.currentTimeMillis() + 15000;
        while (!eaiMatcher.canApply(eai("/eai2/run", "stock.reserve")) && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }

        assertThat(eaiMatcher.canApply(eai("/eai2/run", "stock.reserve"))).isTrue();
        // The old pattern no longer applies, so the new paths replace the old ones rather than
        // being added to them.
        assertThat(eaiMatcher.canApply(eai("/eai/run", "stock.reserve"))).isFalse();
    }
}
