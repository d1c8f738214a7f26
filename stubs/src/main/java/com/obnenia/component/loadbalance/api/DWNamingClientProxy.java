package com.obnenia.component.loadbalance.api;

import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.client.naming.net.NamingProxy;

import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the platform's HTTP client of the naming server. NamingProxy does the requests;
 * this keeps the status code that the server answered (404 for an unknown service), which
 * NamingProxy wraps into a server error.
 */
public class DWNamingClientProxy extends NamingProxy {

    public DWNamingClientProxy(String namespaceId, String endpoint, String serverList, Properties properties) {
        super(namespaceId, endpoint, serverList, properties);
    }

    @Override
    public String callServer(String api, Map<String, String> params, Map<String, String> body, String curServer,
            String method) throws NacosException {
        try {
            return super.callServer(api, params, body, curServer, method);
        } catch (NacosException e) {
            if (e.getCause() instanceof NacosException) {
                throw (NacosException) e.getCause();
            }
            throw e;
        }
    }
}
