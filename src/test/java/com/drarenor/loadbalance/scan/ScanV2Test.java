/*
 * Tests the version-2 scan over the fixture classes by comparing the id|tag string that each API
 * gets. All five V2 candidates share one MockEnvironment, whose dwappVersion and dwallVersionAble
 * properties decide which tags change.
 */
package com.drarenor.loadbalance.scan;

import static org.assertj.core.api.Assertions.assertThat;

import com.drarenor.loadbalance.scan.candidate.v2.AbstractApiCandidateV2;
import com.drarenor.loadbalance.scan.candidate.v2.ControllerApiCandidateV2;
import com.drarenor.loadbalance.scan.candidate.v2.DWApiCandidate;
import com.drarenor.loadbalance.scan.candidate.v2.DWEAIApiCandidateV2;
import com.drarenor.loadbalance.scan.candidate.v2.DWEAICallbackApiCandidateV2;
import com.drarenor.loadbalance.scan.candidate.v2.DWRestfulApiCandidateV2;
import com.drarenor.loadbalance.scan.candidate.v2.DWStandardApiCandidateV2;
import com.drarenor.loadbalance.scan.metadata.compress.DWAPiMetadata;
import com.drarenor.loadbalance.scan.v2.DWCommonScannerV2;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.mock.env.MockEnvironment;

/**
 * The version flags are static and only ever switch on, so the unversioned scan runs first.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ScanV2Test {

    private static Set<String> scan(MockEnvironment environment) throws Exception {
        List<DWApiCandidate> candidates = Arrays.asList(new ControllerApiCandidateV2(), new DWEAIApiCandidateV2(),
                new DWEAICallbackApiCandidateV2(), new DWRestfulApiCandidateV2(), new DWStandardApiCandidateV2());
        // setEnvironment belongs to AbstractApiCandidateV2, not to DWApiCandidate, hence the cast;
        // the environment is set before the scan runs.
        candidates.forEach(candidate -> ((AbstractApiCandidateV2<?>) candidate).setEnvironment(environment));
        // Only the instance API strings are kept, in a set, so the asserts ignore order and
        // duplicates.
        return new DWCommonScannerV2(candidates).scan(FixtureResources.classes()).stream()
                .map(DWAPiMetadata::getInstanceApi).collect(Collectors.toSet());
    }

    @Test
    @Order(1)
    void tagsEachKindOfApi() throws Exception {
        // The restful ids here have no /restful/service or /restful/standard prefix, unlike the V1
        // ids in ScanV1Test.
        assertThat(scan(new MockEnvironment())).contains(
                "/order/list|48", "/order/save|144", "/stock/count|48",
                "order.create|132", "versioned.run|132", "order.created|136",
                "/fixture/IOrderService/createOrder|8161", "/fixture/order/list|162");
    }

    @Test
    @Order(2)
    void setsTheVersionBitOnlyForAVersionedApp() throws Exception {
        // The version default leaves the tags as they are with no version set.
        assertThat(scan(new MockEnvironment().withProperty("dwappVersion", "default")))
                .contains("versioned.run|132", "/stock/count|48");

        // With version 1.0, only versioned.run and /stock/count get new tags; order.create and
        // /order/list keep theirs.
        assertThat(scan(new MockEnvironment().withProperty("dwappVersion", "1.0")))
                .contains("versioned.run|8324", "/stock/count|8240", "order.create|132", "/order/list|48");

        // dwallVersionAble TRUE extends the changed tags to the other APIs too.
        assertThat(scan(new MockEnvironment().withProperty("dwappVersion", "1.0").withProperty("dwallVersionAble", "TRUE")))
                .contains("order.create|8324", "/order/list|8240", "order.created|8328");
    }
}
