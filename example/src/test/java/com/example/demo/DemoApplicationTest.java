/*
 * Starts the demo against an in-process naming server, then reads the registered service back
 * through the server's HTTP API and checks that its metadata maps each EAI and callback id of
 * IOrderService to itself.
 */
package com.example.demo;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

import stubs.naming.NamingServer;

class DemoApplicationTest {

    @Test
    void startsRegistersAndPublishesItsEaiIds() throws Exception {
        // Built with port 0; every address below reads getPort rather than a fixed number.
        NamingServer namingServer = new NamingServer(0);
        // server.port=0 gives the app a free port, and the discovery address points it at the
        // stub.
        try (ConfigurableApplicationContext context = SpringApplication.run(DemoApplication.class, "--server.port=0",
                "--spring.cloud.nacos.discovery.server-addr=127.0.0.1:" + namingServer.getPort())) {
            String service = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:"
                    + namingServer.getPort() + "/nacos/v1/ns/service?serviceName=demo-app&groupName=DEFAULT_GROUP"))
                    .build(), HttpResponse.BodyHandlers.ofString()).body();
            assertThat(service).contains("\"demo.order.create\":\"demo.order.create\"")
                    .contains("\"demo.order.created\":\"demo.order.created\"");
        } finally {
            // Runs after try-with-resources has closed the context, and also when startup or the
            // assertion fails.
            namingServer.stop();
        }
    }
}
