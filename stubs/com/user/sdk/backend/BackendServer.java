// Stand-in for the SDK's backend, which can't be reached here: a small working server (the JDK's
// HttpServer on 127.0.0.1) that does the real work of every request that the SDK makes. It keeps
// what it records in memory, so a stop and a start again on the same port keeps it.
package com.user.sdk.backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackendServer {
    /** The domain that the SDK demands in its base URL, served as the first path segment. */
    private static final String ROOT = "/user.com/";
    private final String apiKey;
    private final String integrationsApiKey;
    private final Gson gson = new Gson();
    private final Map<String, Map<String, Object>> customers = new ConcurrentHashMap<>();
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, Object>>> events = new ConcurrentHashMap<>();
    private final Map<String, String> contents = new ConcurrentHashMap<>();
    private final Map<String, Queue<String>> queuedContent = new ConcurrentHashMap<>();
    private final List<String> shownContent = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private int port;

    public BackendServer(String apiKey, String integrationsApiKey) {
        this.apiKey = apiKey;
        this.integrationsApiKey = integrationsApiKey;
    }

    /** Listens on a free port the first time, and on that same port after a stop. */
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(ROOT, this::handle);
        server.start();
        port = server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + port + ROOT;
    }

    public void putContent(String key, String content) {
        contents.put(key, content);
    }

    /** Queues a content for the user, as an automation does. */
    public void queueContent(String userKey, String contentKey) {
        queuedContent.computeIfAbsent(userKey, k -> new ConcurrentLinkedQueue<>()).add(contentKey);
    }

    public Map<String, Object> customer(String userKey) {
        return customers.get(userKey);
    }

    /** The user key that the device with this push registration belongs to, or null. */
    public String device(String registrationId) {
        return devices.get(registrationId);
    }

    /** Events and product events recorded under the user key, each with its "type". */
    public List<Map<String, Object>> events(String userKey) {
        return events.getOrDefault(userKey, Collections.emptyList());
    }

    public List<String> shownContent() {
        return shownContent;
    }

    @SuppressWarnings("unchecked")
    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(ROOT.length());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String userKey = exchange.getRequestHeaders().getFirst("X-User-Key");
        String key = path.startsWith("api/automations/") ? integrationsApiKey : apiKey;
        Map<String, Object> body = gson.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), Map.class);
        int status = 200;
        Object answer = null;
        if (!("Token " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
        } else if (path.equals("api/customers/register/")) {
            answer = register(body, userKey);
        } else if (path.equals("api/customers/unregister/")) {
            devices.remove((String) body.get("registration_id"), userKey);
        } else if (path.equals("api/events/") || path.equals("api/product-events/")) {
            if (userKey == null || !customers.containsKey(userKey)) {
                status = 403;
            } else {
                body.put("type", query.getOrDefault("type", "PRODUCT"));
                events.computeIfAbsent(userKey, k -> new CopyOnWriteArrayList<>()).add(body);
            }
        } else if (path.startsWith("api/preload-content/")) {
            String contentKey = path.split("/")[2];
            if (!contents.containsKey(contentKey)) {
                status = 404;
            } else if (path.endsWith("/shown/")) {
                shownContent.add(contentKey);
            } else {
                answer = Map.of("key", contentKey, "content", contents.get(contentKey));
            }
        } else if (path.equals("api/automations/queued-content/")) {
            Queue<String> queued = queuedContent.remove(query.get("user_key"));
            answer = queued == null ? Collections.emptyList() : new ArrayList<>(queued);
        } else {
            status = 404;
        }
        byte[] bytes = answer == null ? new byte[0] : gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A request that carries a user key keeps it; any other gets a new one. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> register(Map<String, Object> body, String headerKey) {
        String userKey = (String) body.get("user_key");
        if (userKey == null || userKey.isEmpty()) {
            userKey = headerKey == null || headerKey.isEmpty() ? UUID.randomUUID().toString() : headerKey;
        }
        customers.put(userKey, (Map<String, Object>) body.get("customer"));
        Map<String, Object> push = (Map<String, Object>) body.get("push");
        devices.put((String) push.get("registration_id"), userKey);
        return Map.of("user", Map.of("key", userKey));
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }
}
