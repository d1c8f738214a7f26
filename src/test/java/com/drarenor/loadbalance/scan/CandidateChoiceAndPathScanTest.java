/*
 * Checks which API candidate beans get made under the dwscan.candidate include and exclude
 * settings. It also checks how @DWPathScan on several classes feeds one list of scan packages, and
 * that turning the auto-configuration's switch off leaves no discovery properties. The first test
 * starts three contexts in turn against the shared naming server, closing each before the next.
 */
package com.drarenor.loadbalance.scan;

import static org.assertj.core.api.Assertions.assertThat;

import com.drarenor.loadbalance.scan.candidate.ControllerApiCandidate;
import com.drarenor.loadbalance.scan.candidate.DWEAIApiCandidate;
import com.drarenor.loadbalance.scan.candidate.DWRestfulApiCandidate;
import com.drarenor.loadbalance.scan.candidate.DWStandardApiCandidate;
import com.drarenor.loadbalance.scan.candidate.v2.ControllerApiCandidateV2;
import com.drarenor.loadbalance.scan.candidate.v2.DWEAIApiCandidateV2;
import com.drarenor.loadbalance.scan.candidate.v2.DWEAICallbackApiCandidateV2;
import com.drarenor.loadbalance.config.DWLoadBalanceAutoConfiguration;
import com.drarenor.loadbalance.discovery.DWDiscoveryProperties;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.ConfigurableApplicationContext;

import fixture.NamingServerTests;
import fixture.TestApplication;

class CandidateChoiceAndPathScanTest extends NamingServerTests {

    @Test
    void includeAndExcludeDecideTheCandidates() {
        try (ConfigurableApplicationContext context = TestApplication.start(TestApplication.class, namingServer)) {
            assertThat(context.getBeansOfType(ControllerApiCandidate.class)).hasSize(1);
            assertThat(context.getBeansOfType(DWStandardApiCandidate.class)).hasSize(1);
            // With default settings there is one controller candidate and one standard candidate,
            // and the scan finds three EAI APIs in the fixtures.
            assertThat(context.getBean(DWDiscoveryProperties.class).getEaiSetV2()).hasSize(3);
        }
        try (ConfigurableApplicationContext context = TestApplication.start(TestApplication.class, namingServer,
                "dwscan.candidate.include=eai,CONTROLLER,DWRESTFULSERVICE", "dwscan.candidate.exclude=Eai")) {
            assertThat(context.getBeansOfType(DWEAIApiCandidate.class)).isEmpty();
            assertThat(context.getBeansOfType(DWEAIApiCandidateV2.class)).isEmpty();
            assertThat(context.getBeansOfType(DWEAICallbackApiCandidateV2.class)).isEmpty();
            assertThat(context.getBeansOfType(DWStandardApiCandidate.class)).isEmpty();
            assertThat(context.getBeansOfType(DWRestfulApiCandidate.class)).hasSize(1);
            assertThat(context.getBeansOfType(ControllerApiCandidateV2.class)).hasSize(1);
            // Without EAI candidates, no EAI API is found.
            assertThat(context.getBean(DWDiscoveryProperties.class).getEaiSetV2()).isEmpty();
        }
        try (ConfigurableApplicationContext context = TestApplication.start(TestApplication.class, namingServer,
                "dwscan.candidate.include=*", "dwscan.candidate.exclude=CONTROLLER")) {
            assertThat(context.getBeansOfType(ControllerApiCandidate.class)).isEmpty();
            assertThat(context.getBeansOfType(ControllerApiCandidateV2.class)).isEmpty();
            assertThat(context.getBeansOfType(DWEAIApiCandidate.class)).hasSize(1);
        }
    }

    @DWPathScan(basePackage = "fixture.api")
    static class FirstHost {
    }

    /**
     * With no basePackage, this annotation adds the package of the class it sits on,
     * com.drarenor.loadbalance.scan, as the assertion below expects.
     */
    @DWPathScan
    static class SecondHost {
    }

    @Test
    void pathScanMergesItsPackagesAndImportsTheControllerCandidates() {
        // A ServerProperties bean is supplied because the controller candidate is built from one.
        new ApplicationContextRunner().withBean(ServerProperties.class)
                .withUserConfiguration(FirstHost.class, SecondHost.class).run(context -> {
                    // The packages of both annotations end up together in one String[] property,
                    // and the controller candidates are imported once, not once per annotation.
                    assertThat(context.getEnvironment().getProperty(DWImportSelector.SCAN_PATHS_KEY, String[].class))
                            .containsExactlyInAnyOrder("fixture.api", "com.drarenor.loadbalance.scan");
                    assertThat(context).hasSingleBean(ControllerApiCandidate.class)
                            .hasSingleBean(ControllerApiCandidateV2.class);
                });
    }

    @Test
    void theStartSwitchesOff() {
        new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(DWLoadBalanceAutoConfiguration.class))
                .withPropertyValues("drarenor.load.balance.autoCongiguration.flage=false")
                .run(context -> assertThat(context).doesNotHaveBean(DWDiscoveryProperties.class));
    }
}
