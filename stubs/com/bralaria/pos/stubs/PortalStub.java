/*
 * Stand-in for the maker's portal as the till uses it: portal/PortalClient,
 * ai/AiConfigSyncService, email/EmailConfigSyncService, backup/DbSyncConfigSyncService and
 * service/BusinessTypeSyncService (base URL = AppConfig "ai.portal.url", shared token sent as
 * X-POS-Token). It serves the pos-config documents it was given for a shop code and counts the
 * AI increment-usage calls and their cost:
 *
 *   GET  /admin/ai/api/pos-config/{shop}                 AI config document
 *   GET  /admin/email/api/pos-config/{shop}              email (SMTP) config document
 *   GET  /admin/db-sync/api/pos-config/{shop}            DB sync config document
 *   GET  /admin/shop-config/api/pos-business-type/{shop} business type document
 *   POST /admin/ai/subscriptions/{shop}/increment-usage  body {"cost":N}; answers the running total
 *
 * A shop with no document of that kind gives 404, a wrong X-POS-Token (when the stand-in was
 * given one) 401. The versioned device API (/api/pos/v1/...) answers 404, which PortalClient
 * takes as a portal without it and so uses the endpoints above.
 *
 * Run:  java stubs/com/bralaria/pos/stubs/PortalStub.java PORT DIR [TOKEN]
 * where DIR holds files named KIND-SHOP.json, KIND being ai, email, db-sync or business-type
 * (for example ai-SHOP0001.json). Only the JDK is needed.
 */
package com.bralaria.pos.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PortalStub implements AutoCloseable {

    /** Document kinds and the path each is served under (the shop code follows). */
    private static final Map<String, String> KIND_PATHS = Map.of(
        "ai", "/admin/ai/api/pos-config/",
        "email", "/admin/email/api/pos-config/",
        "db-sync", "/admin/db-sync/api/pos-config/",
        "business-type", "/admin/shop-config/api/pos-business-type/");
    private static final Pattern USAGE = Pattern.compile("/admin/ai/subscriptions/([^/]+)/increment-usage");
    private static final Pattern COST = Pattern.compile("\"cost\"\\s*:\\s*(-?\\d+)");

    private final HttpServer server;
    private final String token;
    /** "kind/shop" → JSON document. */
    private final Map<String, String> documents = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> usageCalls = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> usageCost = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java PortalStub.java PORT DIR [TOKEN]");
            System.exit(2);
        }
        PortalStub stub = start(Integer.parseInt(args[0]), args.length > 2 ? args[2] : null);
        try (DirectoryStream<Path> files = Files.newDirectoryStream(Path.of(args[1]), "*.json")) {
            for (Path f : files) {
                String name = f.getFileName().toString().replaceFirst("\\.json$", "");
                for (String kind : KIND_PATHS.keySet()) {
                    if (name.startsWith(kind + "-")) {
                        stub.serve(kind, name.substring(kind.length() + 1), Files.readString(f));
                        System.out.println("serving " + kind + " for " + name.substring(kind.length() + 1));
                    }
                }
            }
        }
        System.out.println("Portal stand-in on " + stub.url() + "; Ctrl+C to stop");
    }

    /** Starts on 127.0.0.1; port 0 picks a free one. A null token accepts any request. */
    public static PortalStub start(int port, String token) throws IOException {
        return new PortalStub(port, token);
    }

    private PortalStub(int port, String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Base URL, for AppConfig "ai.portal.url". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Serves {@code json} as the {@code kind} document ("ai", "email", "db-sync" or
     * "business-type") of {@code shop}.
     */
    public PortalStub serve(String kind, String shop, String json) {
        if (!KIND_PATHS.containsKey(kind)) throw new IllegalArgumentException("unknown kind " + kind);
        documents.put(kind + "/" + shop, json);
        return this;
    }

    /** Increment-usage calls received for the shop. */
    public int usageCalls(String shop) {
        AtomicInteger n = usageCalls.get(shop);
        return n == null ? 0 : n.get();
    }

    /** Sum of the costs those calls reported. */
    public int usageCost(String shop) {
        AtomicInteger n = usageCost.get(shop);
        return n == null ? 0 : n.get();
    }

    @Override
    public void close() { server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/api/pos/v1/")) {
                send(ex, 404, "{\"error\":\"not_found\"}");
                return;
            }
            if (token != null && !token.equals(ex.getRequestHeaders().getFirst("X-POS-Token"))) {
                send(ex, 401, "{\"error\":\"invalid_token\"}");
                return;
            }
            Matcher usage = USAGE.matcher(path);
            if (usage.matches()) {
                if (!"POST".equals(ex.getRequestMethod())) {
                    send(ex, 405, "{\"error\":\"method_not_allowed\"}");
                    return;
                }
                Matcher cost = COST.matcher(body);
                if (!cost.find()) {
                    send(ex, 400, "{\"error\":\"cost_required\"}");
                    return;
                }
                String shop = usage.group(1);
                usageCalls.computeIfAbsent(shop, k -> new AtomicInteger()).incrementAndGet();
                int total = usageCost.computeIfAbsent(shop, k -> new AtomicInteger())
                    .addAndGet(Integer.parseInt(cost.group(1)));
                send(ex, 200, "{\"ok\":true,\"queries_used\":" + total + "}");
                return;
            }
            for (Map.Entry<String, String> kind : KIND_PATHS.entrySet()) {
                if (!path.startsWith(kind.getValue())) continue;
                if (!"GET".equals(ex.getRequestMethod())) {
                    send(ex, 405, "{\"error\":\"method_not_allowed\"}");
                    return;
                }
                String doc = documents.get(kind.getKey() + "/" + path.substring(kind.getValue().length()));
                if (doc == null) send(ex, 404, "{\"error\":\"shop_not_found\"}");
                else send(ex, 200, doc);
                return;
            }
            send(ex, 404, "{\"error\":\"not_found\"}");
        }
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
