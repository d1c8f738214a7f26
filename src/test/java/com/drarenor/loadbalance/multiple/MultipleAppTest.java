/*
 * Tests the mode that dap.multiple-app-env switches on, against the naming server from
 * NamingServerTests. The first test starts MultiApplication and checks four things: each app's
 * scanned API metadata sits in its own property source; one multiple-app client factory stands in
 * for the ordinary one and knows both apps; ESPLoadBalanceUtil's static getters return the
 * context's own beans; and choosing or querying order-app reaches what this app registered. The
 * second test checks that registration happens when the context refreshes, even with no web
 * server.
 */
package com.drarenor.loadbalance.multiple;

import static org.assertj.core.api.Assertions.assertThat;

import com.drarenor.loadbalance.discovery.DWDiscoveryProperties;
import com.drarenor.loadbalance.esp.ESPLoadBalanceUtil;
import com.drarenor.loadbalance.multiple.metadata.GroupedMetadata;
import com.drarenor.loadbalance.multiple.namespace.DWMultipleLoadBalancerClientFactory;
import com.drarenor.loadbalance.namespace.DWLoadBalancerClientFactory;
import com.drarenor.loadbalance.scan.metadata.compress.DWAPiMetadata;
import com.obnenia.component.loadbalance.api.DWNamingClientProxy;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import fixture.NamingServerTests;
import fixture.TestApplication;
import fixture.multi.MultiApplication;

class MultipleAppTest extends NamingServerTests {

    @Test
    void scansPerAppAndAnswersThroughTheCurrentApp() throws Exception {
        try (ConfigurableApplicationContext context = TestApplication.start(MultiApplication.class, namingServer,
                "dap.multiple-app-env=true", "spring.cloud.nacos.discovery.port=9100")) {
            // Each app's metadata is a GroupedMetadata held in a property source named after the
            // app; the property name is read exactly as written here.
            GroupedMetadata appA = (GroupedMetadata) context.getEnvironment().getPropertySources()
                    .get("multiple.app.metadata.namespace.app-a").getProperty("multiple.app.metadata.app..app-a");
            assertThat(appA.getGroup()).isEqualTo("app-a");
            assertThat(appA.getApiSetV2()).extracting(DWAPiMetadata::getInstanceApi).contains("order.create|132");
            assertThat(context.getEnvironment().getPropertySources().contains("multiple.app.metadata.namespace.app-b"))
                    .isTrue();

            DWMultipleLoadBalancerClientFactory factory = context.getBean(DWMultipleLoadBalancerClientFactory.class);
            assertThat(factory.getContextNames()).contains("app-a", "app-b");
            // The map is keyed by bean name, so this proves that the multiple factory is the only
            // bean of the ordinary factory type.
            assertThat(context.getBeansOfType(DWLoadBalancerClientFactory.class)).containsOnlyKeys(
                    "dwMultipleLoadBalancerClientFactory");
            assertThat(ESPLoadBalanceUtil.isMultiple()).isTrue();
            assertThat(ESPLoadBalanceUtil.getDwDiscoveryProperties()).isSameAs(context.getBean(DWDiscoveryProperties.class));
            assertThat(ESPLoadBalanceUtil.getNamingClientProxy()).isSameAs(context.getBean(DWNamingClientProxy.class));

            // 9100 comes from the discovery port property above, so the chosen instance is the one
            // this app registered.
            assertThat(factory.getInstance("order-app").choose("order-app").getPort()).isEqualTo(9100);
            assertThat(context.getBean(DWNamingClientProxy.class).queryService("order-app", "DEFAULT_GROUP").getMetadata())
                    .containsKey("order.create");
        }
    }

    @Test
    void registersAtContextRefreshWithTheConfiguredPort() throws Exception {
        try (ConfigurableApplicationContext context = TestApplication.start(MultiApplication.class, namingServer,
                "dap.multiple-app-env=true", "spring.cloud.nacos.discovery.port=9200", "spring.main.web-application-type=none",
                "spring.application.name=refresh-app", "dwscan.candidate.exclude=CONTROLLER")) {
            // With no web server and controller candidates excluded, only the refresh can have
            // registered refresh-app; queryList gives raw JSON text, which is searched for the
            // port.
            assertThat(context.getBean(DWNamingClientProxy.class).queryList("DEFAULT_GROUP@@refresh-app", "", 0, false))
                    .contains("\"port\":9200");
        }
    }
}
