package stubs.naming;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for a Nacos naming server, which no registry serves: an in-memory HTTP server on
 * 127.0.0.1 answering the v1 open-API requests that nacos-client 1.4.2 sends to register,
 * deregister and beat an instance, list instances, query and update a service, page the service
 * names and search them. A service comes into being with its first instance; an unknown service
 * answers 404. Start it with "java stubs.naming.NamingServer [port]" (port 8848 by default, or the
 * system property naming.server.port).
 */
public class NamingServer {

    private static final String DEFAULT_GROUP = "DEFAULT_GROUP";
    private static final Gson GSON = new Gson();

    /** namespace, then "group@@service", then the service. */
    private final Map<String, Map<String, NamedService>> namespaces = new HashMap<>();
    private final HttpServer server;

    static class NamedService {
        String name;
        String groupName;
        float protectThreshold;
        Map<String, String> metadata = new HashMap<>();
        transient Map<String, Map<String, Object>> instances = new LinkedHashMap<>();
    }

    private static class Answer extends Exception {
        final int code;

        Answer(int code, String body) {
            super(body);
            this.code = code;
        }
    }

    public NamingServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/nacos/v1/ns/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("naming.server.port", 8848);
        NamingServer namingServer = new NamingServer(port);
        System.out.println("naming server stand-in listening on 127.0.0.1:" + namingServer.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String body;
        try {
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            try (InputStream in = exchange.getRequestBody()) {
                params.putAll(parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            }
            String api = exchange.getRequestURI().getPath().substring("/nacos/v1/ns".length());
            synchronized (namespaces) {
                body = answer(exchange.getRequestMethod() + " " + api, params);
            }
        } catch (Answer a) {
            code = a.code;
            body = a.getMessage();
        } catch (RuntimeException e) {
            code = 400;
            body = String.valueOf(e.getMessage());
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String request, Map<String, String> params) throws Answer {
        Map<String, NamedService> services = namespaces.computeIfAbsent(namespace(params), k -> new TreeMap<>());
        String groupName = params.getOrDefault("groupName", DEFAULT_GROUP);
        String serviceName = params.getOrDefault("serviceName", "");
        String key = serviceName.contains("@@") ? serviceName : groupName + "@@" + serviceName;
        NamedService service = services.get(key);
        String address = params.get("ip") + ":" + params.get("port");
        switch (request) {
            case "POST /instance":
                if (service == null) {
                    service = new NamedService();
                    service.groupName = key.substring(0, key.indexOf("@@"));
                    service.name = key.substring(key.indexOf("@@") + 2);
                    services.put(key, service);
                }
                Map<String, Object> instance = new LinkedHashMap<>();
                instance.put("instanceId", params.get("ip") + "#" + params.get("port") + "#"
                        + params.get("clusterName") + "#" + key);
                instance.put("ip", params.get("ip"));
                instance.put("port", Integer.parseInt(params.get("port")));
                instance.put("weight", Double.parseDouble(params.getOrDefault("weight", "1")));
                instance.put("healthy", Boolean.parseBoolean(params.getOrDefault("healthy", "true")));
                instance.put("enabled", Boolean.parseBoolean(params.getOrDefault("enable", "true")));
                instance.put("ephemeral", Boolean.parseBoolean(params.getOrDefault("ephemeral", "true")));
                instance.put("clusterName", params.get("clusterName"));
                instance.put("serviceName", key);
                instance.put("metadata", GSON.fromJson(params.getOrDefault("metadata", "{}"),
                        new TypeToken<Map<String, String>>() { }.getType()));
                // Instances stay until a DELETE, whether or not beats arrive; a real Nacos server
                // marks an ephemeral instance unhealthy and later removes it once its beats stop.
                service.instances.put(address, instance);
                return "ok";
            case "DELETE /instance":
                if (service != null) {
                    service.instances.remove(address);
                }
                return "ok";
            case "PUT /instance/beat":
                boolean known = service != null && service.instances.containsKey(address);
                return "{\"clientBeatInterval\":5000,\"lightBeatEnabled\":true,\"code\":" + (known ? 10200 : 20404) + "}";
            case "GET /instance/list":
                Map<String, Object> serviceInfo = new LinkedHashMap<>();
                serviceInfo.put("name", key);
                serviceInfo.put("groupName", key.substring(0, key.indexOf("@@")));
                serviceInfo.put("clusters", params.getOrDefault("clusters", ""));
                serviceInfo.put("cacheMillis", 1000);
                serviceInfo.put("lastRefTime", System.currentTimeMillis());
                // The clusters parameter is only echoed back, so every instance of the service is
                // listed, whereas a real Nacos server lists only the instances of the named
                // clusters.
                serviceInfo.put("hosts", service == null ? new ArrayList<>() : new ArrayList<>(service.instances.values()));
                return GSON.toJson(serviceInfo);
            case "GET /service":
                return GSON.toJson(found(service, key));
            case "PUT /service":
                found(service, key).metadata = GSON.fromJson(params.getOrDefault("metadata", "{}"),
                        new TypeToken<Map<String, String>>() { }.getType());
                service.protectThreshold = Float.parseFloat(params.getOrDefault("protectThreshold", "0"));
                return "ok";
            case "GET /service/list":
                List<String> names = new ArrayList<>();
                services.values().stream().filter(s -> s.groupName.equals(groupName)).forEach(s -> names.add(s.name));
                int pageSize = Integer.parseInt(params.getOrDefault("pageSize", "10"));
                int from = Math.min(names.size(), (Integer.parseInt(params.getOrDefault("pageNo", "1")) - 1) * pageSize);
                return "{\"count\":" + names.size() + ",\"doms\":"
                        + GSON.toJson(names.subList(from, Math.min(names.size(), from + pageSize))) + "}";
            case "GET /service/names":
                List<String> matched = new ArrayList<>();
                services.keySet().stream().filter(k -> k.substring(k.indexOf("@@") + 2).contains(params.getOrDefault("expr", "")))
                        .forEach(matched::add);
                return "{\"count\":" + matched.size() + ",\"services\":{" + GSON.toJson(namespace(params)) + ":"
                        + GSON.toJson(matched) + "}}";
            default:
                // Any other API, such as POST /service, answers 404 here, while a real Nacos
                // server creates a service on that request.
                throw new Answer(404, "no such api: " + request);
        }
    }

    private static NamedService found(NamedService service, String key) throws Answer {
        if (service == null) {
            throw new Answer(404, "service " + key + " is not found!");
        }
        return service;
    }

    private static String namespace(Map<String, String> params) {
        String namespaceId = params.get("namespaceId");
        return namespaceId == null || namespaceId.isEmpty() ? "public" : namespaceId;
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
