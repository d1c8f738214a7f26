/*
 * Unit checks, run without a Spring context, of rules kept by static helpers and
 * DWDiscoveryProperties. They cover how the register name and the route-key and token lists are
 * derived, and which V2 APIs count as EAI. They also check that the request-method tags fill the
 * all-methods mask, which metadata keys are versioned paths, and when a failed call is retried.
 */
package com.drarenor.loadbalance;

import static org.assertj.core.api.Assertions.assertThat;

import com.drarenor.app.service.restful.DWRequestMethod;
import com.drarenor.loadbalance.discovery.DWDiscoveryProperties;
import com.drarenor.loadbalance.esp.ESPLoadBalanceUtil;
import com.drarenor.loadbalance.exception.io.DWAPIServiceNotFoundIOException;
import com.drarenor.loadbalance.scan.metadata.compress.DWCommonApiMetadata;
import com.drarenor.loadbalance.util.APITagUtils;
import com.drarenor.loadbalance.util.DWInstanceUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RulesTest {

    @Test
    void discoveryPropertiesNameSplitAndPickEaiApis() throws Exception {
        DWDiscoveryProperties properties = new DWDiscoveryProperties();
        properties.setSpringApplicationName("spring-name");
        // A blank app id counts as absent, so the Spring application name becomes the register
        // name; once an app id is set, it wins.
        properties.setAppid(" ");
        assertThat(properties.getRegisterName()).isEqualTo("spring-name");
        properties.setAppid("app-id");
        assertThat(properties.getRegisterName()).isEqualTo("app-id");

        // Names are split on commas in the order given and keep their case. afterPropertiesSet
        // builds both lists, so they are read after it, and a blank token value leaves that list
        // empty.
        properties.setRouteKeyNames("routerKey,Routerkey");
        properties.setTokenNames(" ");
        properties.afterPropertiesSet();
        assertThat(properties.getRouteKeyNamesList()).containsExactly("routerKey", "Routerkey");
        assertThat(properties.getTokenNamesList()).isEmpty();

        properties.setApiSetV2(new HashSet<>());
        // The tag arrays decide which entries initEaiApiSet keeps: the EAI and callback ids stay,
        // the /standard path does not.
        properties.getApiSetV2().add(new DWCommonApiMetadata("eai", new int[]{132}));
        properties.getApiSetV2().add(new DWCommonApiMetadata("callback", new int[]{136}));
        properties.getApiSetV2().add(new DWCommonApiMetadata("/standard", new int[]{162}));
        properties.initEaiApiSet();
        assertThat(properties.getEaiSetV2()).extracting(DWCommonApiMetadata.class::cast)
                .extracting(DWCommonApiMetadata::getAPIid).containsExactlyInAnyOrder("eai", "callback");
    }

    @Test
    void tagBitsOfRequestMethods() {
        int all = 0;
        for (DWRequestMethod method : DWRequestMethod.values()) {
            // OR-ing every method's tag must give exactly ALL_REQUEST_METHOD, so together the tags
            // cover the mask and none sets a bit outside it.
            all |= APITagUtils.getRequestTag(APITagUtils.switchMethod(method));
        }
        assertThat(all).isEqualTo(APITagUtils.ALL_REQUEST_METHOD);
    }

    @Test
    void instanceMetadataRules() {
        Map<String, String> metadata = new HashMap<>();
        // Only keys of the form dw-version-info.<number>.path count, and multi-digit indexes such
        // as 12 are allowed. A non-numeric index and other prefixes are dropped.
        metadata.put("dw-version-info.0.path", "/a/**");
        metadata.put("dw-version-info.12.path", "/b/**");
        metadata.put("dw-version-info.x.path", "/c/**");
        metadata.put("api-info.0.api-id", "/d");
        assertThat(DWInstanceUtils.filterVersionedPath(metadata)).containsExactlyInAnyOrder("/a/**", "/b/**");

        assertThat(DWInstanceUtils.getPreRegion("a")).isEqualTo("b");
        assertThat(DWInstanceUtils.getPreRegion("c")).isNull();
    }

    @Test
    void retriesOnlyWhenTheServiceIsNotFound() {
        // Only the service-not-found IOException subtype triggers a retry; a plain IOException and
        // null both give false.
        assertThat(ESPLoadBalanceUtil.retryServiceNoFound(new DWAPIServiceNotFoundIOException("x"))).isTrue();
        assertThat(ESPLoadBalanceUtil.retryServiceNoFound(new IOException("x"))).isFalse();
        assertThat(ESPLoadBalanceUtil.retryServiceNoFound(null)).isFalse();
    }

}
