/*
 * Checks how HttpClientTimeOutConfigProvider turns a caller's Apache RequestConfig into one
 * bounded by the configured connection-request, connect and socket timeouts.
 */
package com.drarenor.loadbalance.client;

import static org.assertj.core.api.Assertions.assertThat;

import com.drarenor.loadbalance.client.httpclient.config.HttpClientTimeOutConfigProvider;
import com.drarenor.loadbalance.config.request.LoadbalanceRequestConfig;

import org.apache.http.client.config.RequestConfig;
import org.junit.jupiter.api.Test;

class HttpClientTimeOutConfigProviderTest {

    /**
     * The first three arguments are the connection-request, connect and socket limits in that
     * order: 1000, 2000 and 5000.
     */
    private final HttpClientTimeOutConfigProvider provider = new HttpClientTimeOutConfigProvider(
            new LoadbalanceRequestConfig(1000, 2000, 5000, LoadbalanceRequestConfig.DEFAULT_MAX_REQUEST_SIZE, false, false));

    @Test
    void givesTheConfiguredTimeouts() {
        RequestConfig config = provider.getRequestConfig(null);

        assertThat(config.getConnectionRequestTimeout()).isEqualTo(1000);
        assertThat(config.getConnectTimeout()).isEqualTo(2000);
        assertThat(config.getSocketTimeout()).isEqualTo(5000);
    }

    @Test
    void clampsACallersTimeoutsToTheLimits() {
        // Worked case: 0 is kept since it is under the 1000 limit, -1 is replaced by the 2000
        // limit, and 8000 is cut to 5000.
        RequestConfig config = provider.getRequestConfig(RequestConfig.custom()
                .setConnectionRequestTimeout(0).setConnectTimeout(-1).setSocketTimeout(8000).build());

        assertThat(config.getConnectionRequestTimeout()).isZero();
        assertThat(config.getConnectTimeout()).isEqualTo(2000);
        assertThat(config.getSocketTimeout()).isEqualTo(5000);
    }
}
