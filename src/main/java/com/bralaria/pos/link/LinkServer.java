/*
 * Serves a small JSON-over-HTTP API to paired phones on the local network: barcode lookup,
 * forwarding scans to whichever till screen has registered a listener, per-phone sign-in,
 * stock-take adjustments, and listing and receiving pending purchase orders. Every route is
 * wrapped by traced, which logs it, turns TillBusyException into 503 and other failures into 500,
 * and on every path releases the buffered body and closes the exchange. Routes other than ping and
 * pair first pass authenticated, which checks the caller's address, headers, paired token,
 * per-device rate window and signature before calling the handler with the matched device. Every
 * call into the product, purchase order and user services goes through onDbThread, so those calls
 * run one at a time on one daemon thread. Sign-ins live in sessions keyed by device id, and scan
 * delivery depends on scanListener and scanReady, which the UI sets.
 */
package com.bralaria.pos.link;

import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.model.Product;
import com.bralaria.pos.model.ProductUnit;
import com.bralaria.pos.model.PurchaseOrder;
import com.bralaria.pos.model.User;
import com.bralaria.pos.service.ProductService;
import com.bralaria.pos.service.PurchaseOrderService;
import com.bralaria.pos.service.UserService;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The till side of the BillKaro companion link — a small HTTP/JSON API on the
 * shop's own network, used by the phone app.
 *
 * <h3>Concurrency</h3>
 * Every request that touches the database runs on {@link #dbExecutor}'s single
 * worker; a request that cannot get an answer from that worker within the
 * configured timeout fails with 503 instead of hanging the phone.
 *
 * <h3>Wire contract</h3>
 * Every authenticated request carries {@code X-BK-Device}, a bearer token, a
 * timestamp, a nonce and a signature, checked by {@link LinkAuth}. Responses
 * are JSON.
 */
public final class LinkServer {

    private static final Logger LOG = Logger.getLogger(LinkServer.class.getName());
    /**
     * Shared by every handler thread; each call builds its own output, so no per-request state
     * lives in it.
     */
    private static final Gson GSON = new Gson();

    /** Largest request body accepted. */
    private static final int MAX_BODY_BYTES = 64 * 1024;

    /** Requests one paired phone may make in a second. */
    private static final int MAX_REQUESTS_PER_SECOND = 20;

    private final DeviceRegistry registry;
    /**
     * One instance serves every request, so whatever it keeps between verify calls applies across
     * all phones and all routes.
     */
    private final LinkAuth auth = new LinkAuth();
    private final ProductService productService;
    private final PurchaseOrderService purchaseOrderService;
    private final UserService userService;
    /**
     * Keyed by device id: handleLogin fills it, and the stock-take, receive and purchase-order
     * routes read the signed-in user and permissions from it.
     */
    private final LinkSessions sessions = new LinkSessions();

    /** Handed every accepted scan. Null when no scan-based screen is open. */
    private volatile Consumer<String> scanListener;

    /** Fixed-window counters, one per paired phone. */
    private final Map<String, RateWindow> rateLimits = new ConcurrentHashMap<>();

    /** One thread for every database call. */
    private final ExecutorService dbExecutor = Executors.newSingleThreadExecutor(runnable -> {
        // Daemon, so a database call still queued or running does not keep the JVM alive on exit.
        Thread t = new Thread(runnable, "link-db");
        t.setDaemon(true);
        return t;
    });

    /**
     * Null whenever stopped; written only inside the synchronized start, startOn and stop, while
     * isRunning and port read it without the lock.
     */
    private HttpServer server;

    /** Non-null once registered by the UI. */
    private volatile BooleanSupplier scanReady;

    /** How long a phone waits on the till's database before being told to retry. */
    private static final long DB_TIMEOUT_MS = 8_000;
    /**
     * Volatile because setDbTimeoutMillis may run on a thread other than the handler threads that
     * read it in onDbThread.
     */
    private volatile long dbTimeoutMillis = DB_TIMEOUT_MS;

    /**
     * Runs the work on the database thread and waits for it; a timeout becomes
     * {@link TillBusyException}, runtime failures are rethrown as they are.
     */
    private <T> T onDbThread(Callable<T> work) throws IOException {
        Future<T> future = dbExecutor.submit(work);
        try {
            // The wait includes time spent queued behind earlier work on the single thread, so
            // with the default 8000 ms a quick query stuck behind a slow one still fails once 8 s
            // have passed since submission.
            return future.get(dbTimeoutMillis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // Interrupts the work if it is running, or drops it if still queued, so the thread can
            // move on to later requests as far as the work responds to interruption.
            future.cancel(true);
            throw new TillBusyException();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so the
            // handler thread's owner can still see it.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while reading the shop database", e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // Runtime failures come back unchanged so a caller such as handleReceive can catch
            // them itself; anything not caught reaches traced as a 500.
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            // Checked failures are wrapped in IOException, keeping the cause's message when there
            // is a cause.
            throw new IOException(cause == null ? "Database call failed" : cause.getMessage(), cause);
        }
    }

    /** Thrown (HTTP 503) when the single database thread cannot be reached in time. */
    static final class TillBusyException extends java.io.IOException {
        /**
         * Being an IOException lets it pass through every handler's throws clause; traced catches
         * it ahead of the general IOException branch to answer 503.
         */
        TillBusyException() {
            super("The till is busy");
        }
    }

    @FunctionalInterface
    private interface AuthenticatedHandler {
        /**
         * Called only after authenticated has matched the token and accepted the signature, with
         * the device that token belongs to.
         */
        void handle(HttpExchange exchange, DeviceRegistry.Device device) throws IOException;
    }

    /** Bounded reader for request bodies, released when the exchange is closed. */
    private final RequestBodies bodies = new RequestBodies(MAX_BODY_BYTES);

    public LinkServer(DeviceRegistry registry, ProductService productService,
                      PurchaseOrderService purchaseOrderService, UserService userService) {
        this.registry = registry;
        this.productService = productService;
        this.purchaseOrderService = purchaseOrderService;
        this.userService = userService;
    }

    public LinkServer() {
        // Builds fresh services and an empty-constructed registry.
        this(new DeviceRegistry(), new ProductService(), new PurchaseOrderService(), new UserService());
    }

    public boolean isRunning() {
        return server != null;
    }

    /** The port actually bound (useful when started on port 0). */
    public int port() {
        // Returns -1 while stopped.
        return server == null ? -1 : server.getAddress().getPort();
    }

    /** Where accepted scans go. The UI registers this while a scan-based screen is visible. */
    public void setScanListener(Consumer<String> listener) {
        // Pass null when the screen goes away; handleScan then answers 409.
        this.scanListener = listener;
    }

    /**
     * Tells the server whether a scan-based screen is actually on screen.
     * Without this, a scan that arrives between screens would be accepted and
     * then vanish — the phone cannot tell a delivered scan from a dropped one.
     */
    public void setScanReady(BooleanSupplier ready) {
        this.scanReady = ready;
    }

    private boolean scanScreenReady() {
        BooleanSupplier ready = scanReady;
        if (ready == null) {
            // With no supplier registered, readiness is left to whether scanListener is set.
            return true;
        }
        try {
            return ready.getAsBoolean();
        } catch (RuntimeException e) {
            // A supplier that throws counts as not ready, so the phone gets a 409 rather than a
            // 500.
            return false;
        }
    }

    /** Package-visible; sets how long a request waits for the database thread. */
    void setDbTimeoutMillis(long millis) {
        // Not validated: zero or less makes future.get time out unless the work has already
        // finished, so nearly every database request would answer 503.
        this.dbTimeoutMillis = millis;
    }

    /** Starts the server according to configuration. Safe to call repeatedly. */
    public synchronized boolean start() {
        if (server != null) {
            // Already running, so it reports success without binding again.
            return true;
        }
        // Returns false without binding when configuration has the link switched off.
        if (!LinkConfig.isEnabled()) {
            LOG.fine("Phone link is switched off");
            return false;
        }
        // bindLan chooses all interfaces; otherwise only loopback is bound and a phone cannot
        // reach the till.
        return startOn(LinkConfig.bindLan() ? "0.0.0.0" : "127.0.0.1", LinkConfig.port());
    }

    /**
     * Starts on an explicit host and port. Port 0 asks for a free one — the
     * actual port is the value of {@link #port()}.
     */
    synchronized boolean startOn(String host, int port) {
        if (server != null) {
            return true;
        }
        try {
            // The second argument is the connection backlog handed to the socket.
            server = HttpServer.create(new InetSocketAddress(host, port), 32);
            // HttpServer matches contexts by path prefix; ping and pair need no authentication,
            // while every later route goes through authenticated.
            server.createContext("/v1/ping", traced(this::handlePing));
            server.createContext("/v1/pair", traced(this::handlePair));
            server.createContext("/v1/product", traced(exchange -> authenticated(exchange, this::handleProduct)));
            server.createContext("/v1/scan", traced(exchange -> authenticated(exchange, this::handleScan)));
            server.createContext("/v1/login", traced(exchange -> authenticated(exchange, this::handleLogin)));
            server.createContext("/v1/stocktake", traced(exchange -> authenticated(exchange, this::handleStockTake)));
            server.createContext("/v1/receive", traced(exchange -> authenticated(exchange, this::handleReceive)));
            server.createContext("/v1/purchase-orders", traced(exchange -> authenticated(exchange, this::handlePurchaseOrders)));
            // Requests are handled concurrently on a cached pool of daemon threads; only their
            // database work is serialised through onDbThread.
            server.setExecutor(Executors.newCachedThreadPool(daemonFactory()));
            server.start();
            LOG.info("Phone link listening on " + host + ":" + port);
            return true;
        } catch (IOException e) {
            // Cleared so isRunning reports false and a later start can try again.
            server = null;
            LOG.warning("Phone link could not start on port " + port + ": " + e.getMessage());
            return false;
        }
    }

    /** Stops the server. */
    public synchronized void stop() {
        if (server != null) {
            // A delay of zero stops without waiting for open exchanges to finish.
            server.stop(0);
            server = null;
            LOG.info("Phone link stopped");
        }
    }

    /** Stops the server and the database thread together. */
    public void shutdown() {
        stop();
        // Runs after stop so no new handler submits work; shutdownNow interrupts running work and
        // discards queued tasks.
        dbExecutor.shutdownNow();
    }

    /** Logs each request and turns failures into JSON error responses. */
    private HttpHandler traced(HttpHandler delegate) {
        return exchange -> {
            // Caller, path and method are captured before the delegate runs so the failure log
            // lines can still name them.
            String from = exchange.getRemoteAddress().getAddress().getHostAddress();
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            long started = System.currentTimeMillis();
            LOG.info("Link request " + method + " " + path + " from " + from);
            try {
                delegate.handle(exchange);
                LOG.info("Link request " + method + " " + path + " → "
                        + exchange.getResponseCode() + " in " + (System.currentTimeMillis() - started) + "ms");
            } catch (TillBusyException e) {
                LOG.warning("Link request " + method + " " + path
                        + " timed out waiting for the database");
                try {
                    // If the handler had already sent headers this call throws, and the exception
                    // is swallowed below.
                    respondError(exchange, 503, "The till is busy — try again in a moment");
                } catch (IOException ignored) {
                    // headers already gone — connection is dead either way
                }
            } catch (IOException | RuntimeException e) {
                LOG.log(Level.WARNING, "Link request " + method + " " + path + " failed", e);
                try {
                    respondError(exchange, 500, "The till could not complete this request");
                } catch (IOException ignored) {
                    // headers already gone — connection is dead either way
                }
            } finally {
                // Runs on every path, including early returns and failures, so a buffered body
                // never outlives its exchange.
                bodies.release(exchange);
                exchange.close();
            }
        };
    }

    // ---------------------------------------------------------------------
    //  Unauthenticated
    // ---------------------------------------------------------------------

    /** Lets the phone find a till and tell it apart from some other thing on the port. */
    private void handlePing(HttpExchange exchange) throws IOException {
        // Even this unauthenticated route answers only callers on a private address.
        if (rejectNonLocal(exchange)) {
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("app", "BillKaro");
        body.addProperty("shop", AppConfig.getInstance().getShopName());
        body.addProperty("api", 1);
        // Tells the phone whether a pairing code is currently waiting to be claimed.
        body.addProperty("pairing", registry.pendingPairing().isPresent());
        respond(exchange, 200, body);
    }

    private void handlePair(HttpExchange exchange) throws IOException {
        if (rejectNonLocal(exchange)) {
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            respondError(exchange, 405, "Use POST");
            return;
        }
        // A null result is treated as over MAX_BODY_BYTES.
        byte[] raw = readBody(exchange);
        if (raw == null) {
            respondError(exchange, 413, "Request too large");
            return;
        }
        // parse never throws; a malformed body becomes an empty object, so code and name arrive as
        // null and claimPairing decides.
        JsonObject request = parse(raw);
        String code = optString(request, "code");
        String name = optString(request, "device");
        Optional<String> token = registry.claimPairing(code, name);
        if (token.isEmpty()) {
            respondError(exchange, 403, "Pairing code is not valid");
            return;
        }
        // The device id comes from the last entry in registry.devices(), read as the device this
        // claim just added.
        DeviceRegistry.Device device = registry.devices().get(registry.devices().size() - 1);
        JsonObject body = new JsonObject();
        body.addProperty("deviceId", device.id);
        body.addProperty("token", token.get());
        body.addProperty("shop", AppConfig.getInstance().getShopName());
        respond(exchange, 200, body);
    }

    // ---------------------------------------------------------------------
    //  Authenticated
    // ---------------------------------------------------------------------

    private void handleProduct(HttpExchange exchange, DeviceRegistry.Device device) throws IOException {
        // The value is URL-decoded; a blank or missing code gets 400 before any database work.
        String code = queryParam(exchange, "code");
        if (code == null || code.isBlank()) {
            respondError(exchange, 400, "Missing code");
            return;
        }
        // Runs on the database thread, so this request may wait behind others and end as 503.
        Product product = onDbThread(() -> productService.findByBarcode(code));
        if (product == null) {
            respondError(exchange, 404, "No product matches " + code);
            return;
        }

        JsonObject body = new JsonObject();
        body.addProperty("id", product.getId());
        body.addProperty("name", product.getNameEn());
        body.addProperty("sku", product.getSku());
        body.addProperty("price", product.getSellingPrice());
        body.addProperty("stock", product.getStockQty());
        body.addProperty("unit", product.getUnit());
        body.addProperty("lowStock", product.isLowStock());

        // Packaging units, each with its own barcode and price.
        List<JsonObject> packs = new ArrayList<>();
        for (ProductUnit unit : product.getUnits()) {
            JsonObject pack = new JsonObject();
            pack.addProperty("name", unit.getUnitName());
            pack.addProperty("barcode", unit.getBarcode());
            pack.addProperty("price", unit.getSellingPrice());
            packs.add(pack);
        }
        body.add("packs", GSON.toJsonTree(packs));

        // Records activity for this device; handleScan passes true instead.
        registry.touch(device.id, false);
        respond(exchange, 200, body);
    }

    private void handleScan(HttpExchange exchange, DeviceRegistry.Device device) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            respondError(exchange, 405, "Use POST");
            return;
        }
        // A POST body has already been read once by authenticated for the signature check; this
        // read goes to the same RequestBodies, whose buffer is released only when traced closes
        // the exchange.
        byte[] raw = readBody(exchange);
        if (raw == null) {
            respondError(exchange, 413, "Request too large");
            return;
        }
        String code = optString(parse(raw), "code");
        if (code == null || code.isBlank()) {
            respondError(exchange, 400, "Missing code");
            return;
        }

        // The volatile field is read once so the null check and the accept call use the same
        // listener even if the UI swaps it meanwhile.
        Consumer<String> listener = scanListener;
        if (listener == null || !scanScreenReady()) {
            // 409, not success: the phone must know its scan went nowhere.
            respondError(exchange, 409, "No sale screen is open on the till");
            return;
        }
        // Runs on the HTTP handler thread, not the UI thread; a listener that throws surfaces as a
        // 500 through traced.
        listener.accept(code);
        registry.touch(device.id, true);
        JsonObject body = new JsonObject();
        body.addProperty("accepted", true);
        respond(exchange, 200, body);
    }

    private void handleLogin(HttpExchange exchange, DeviceRegistry.Device device) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            respondError(exchange, 405, "Use POST");
            return;
        }
        JsonObject request = parse(peekBody(exchange));
        String username = optString(request, "username");
        String password = optString(request, "password");
        // Only presence is checked; empty strings go on to authenticate.
        if (username == null || password == null) {
            respondError(exchange, 400, "Missing username or password");
            return;
        }

        User user = onDbThread(() -> userService.authenticate(username, password));
        if (user == null) {
            respondError(exchange, 401, "Wrong username or password");
            return;
        }
        // Binds the user to this device id, so later stock-take and receive requests from this
        // phone act as that user.
        sessions.signIn(device.id, user);
        JsonObject body = new JsonObject();
        body.addProperty("user", user.getUsername());
        body.addProperty("name", user.getFullName());
        body.addProperty("role", user.getRole());
        // Uses the same permission keys that the stock-take and receive routes check, letting the
        // phone hide actions the till would refuse.
        body.addProperty("canStockTake", sessions.allows(device.id, "screen.inventory"));
        body.addProperty("canReceive", sessions.allows(device.id, "screen.purchase_orders"));
        respond(exchange, 200, body);
    }

    /**
     * Applies a counted list as stock adjustments. The difference is worked out
     * here against the till's stock rather than taken from the phone.
     */
    private void handleStockTake(HttpExchange exchange, DeviceRegistry.Device device) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            respondError(exchange, 405, "Use POST");
            return;
        }
        // Requires a prior sign-in through handleLogin from the same device id.
        User user = sessions.user(device.id).orElse(null);
        if (user == null) {
            respondError(exchange, 401, "Sign in on the phone first");
            return;
        }
        if (!sessions.allows(device.id, "screen.inventory")) {
            respondError(exchange, 403, "This user may not adjust stock");
            return;
        }

        JsonObject request = parse(peekBody(exchange));
        // A lines value that is not an array makes Gson throw, which traced turns into a 500.
        JsonArray lines = request.getAsJsonArray("lines");
        if (lines == null || lines.isEmpty()) {
            respondError(exchange, 400, "No lines to apply");
            return;
        }
        String reference = optString(request, "reference");

        // Report row by row so one unknown barcode does not reject the whole list.
        List<JsonObject> results = new ArrayList<>();
        // results is filled on the database thread; the completed Future makes those writes
        // visible here. On a timeout the list is discarded and the caller gets 503.
        int applied = onDbThread(() -> applyStockTake(lines, reference, device, user, results));

        registry.touch(device.id, false);
        JsonObject body = new JsonObject();
        // Counts only lines that produced an adjustment; matched, unknown and invalid lines are
        // excluded.
        body.addProperty("applied", applied);
        body.add("lines", GSON.toJsonTree(results));
        respond(exchange, 200, body);
    }

    /** Applies the batch on the database thread. Called once per stock-take. */
    private int applyStockTake(JsonArray lines, String reference, DeviceRegistry.Device device,
                               User user, List<JsonObject> results) {
        int applied = 0;
        for (JsonElement element : lines) {
            JsonObject line = element.getAsJsonObject();
            String code = optString(line, "code");
            // A missing count becomes -1 and is reported as invalid; a count that is not numeric
            // throws and fails the whole request.
            double counted = line.has("counted") ? line.get("counted").getAsDouble() : -1;
            JsonObject result = new JsonObject();
            result.addProperty("code", code);

            // A line with no code skips the lookup and reports as unknown.
            Product product = code == null ? null : productService.findByBarcode(code);
            // Checked before the count, so a line with an unknown code and no count reports
            // unknown, not invalid.
            if (product == null) {
                result.addProperty("status", "unknown");
                results.add(result);
                continue;
            }
            if (counted < 0) {
                result.addProperty("status", "invalid");
                results.add(result);
                continue;
            }

            // Stock 12 with 9 counted gives -3, recorded as a stock-in of -3; 15 counted gives +3.
            double difference = counted - product.getStockQty();
            result.addProperty("product", product.getNameEn());
            result.addProperty("expected", product.getStockQty());
            result.addProperty("counted", counted);
            result.addProperty("difference", difference);
            // Exact comparison: only a count equal to the till's stock records nothing.
            if (difference == 0) {
                result.addProperty("status", "matched");
            } else {
                // Records the difference at the product's purchase price, attributed to the
                // signed-in user, with the device name in the note and "Stock take" as the
                // reference when none was sent.
                purchaseOrderService.recordManualStockIn(
                        product.getId(), difference, product.getPurchasePrice(),
                        null, null,
                        reference == null ? "Stock take" : reference,
                        "Stock take from phone (" + device.name + ")",
                        null, null, user.getId());
                result.addProperty("status", "adjusted");
                applied++;
            }
            results.add(result);
        }
        return applied;
    }

    private void handlePurchaseOrders(HttpExchange exchange, DeviceRegistry.Device device) throws IOException {
        // Checks the permission from sessions for this device; the request method is not checked
        // on this route.
        if (!sessions.allows(device.id, "screen.purchase_orders")) {
            respondError(exchange, 403, "This user may not open purchase orders");
            return;
        }
        List<JsonObject> open = new ArrayList<>();
        // findAll runs on the database thread; filtering and building the JSON happen back on the
        // handler thread.
        for (PurchaseOrder po : onDbThread(purchaseOrderService::findAll)) {
            // Only orders whose status is PENDING, in any letter case, are listed.
            if (!"PENDING".equalsIgnoreCase(po.getStatus())) {
                continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("id", po.getId());
            item.addProperty("number", po.getPoNumber());
            item.addProperty("supplier", po.getSupplierName());
            item.addProperty("date", po.getOrderDate());
            open.add(item);
        }
        JsonObject body = new JsonObject();
        body.add("orders", GSON.toJsonTree(open));
        respond(exchange, 200, body);
    }

    private void handleReceive(HttpExchange exchange, DeviceRegistry.Device device) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            respondError(exchange, 405, "Use POST");
            return;
        }
        User user = sessions.user(device.id).orElse(null);
        if (user == null) {
            respondError(exchange, 401, "Sign in on the phone first");
            return;
        }
        if (!sessions.allows(device.id, "screen.purchase_orders")) {
            respondError(exchange, 403, "This user may not receive purchase orders");
            return;
        }
        JsonObject request = parse(peekBody(exchange));
        if (!request.has("poId")) {
            respondError(exchange, 400, "Missing purchase order");
            return;
        }
        // A poId that is not a number throws outside the try below, so it reaches traced as a 500.
        int poId = request.get("poId").getAsInt();
        String invoice = optString(request, "invoice");

        try {
            // A runtime failure from receiveOrder comes back unchanged through onDbThread and is
            // answered here with 409; a timeout is an IOException and still reaches traced as 503.
            onDbThread(() -> {
                // A missing invoice is passed as an empty string.
                purchaseOrderService.receiveOrder(poId, invoice == null ? "" : invoice, user.getId());
                return null;
            });
        } catch (RuntimeException e) {
            // A refused receipt is reported as a conflict rather than 500.
            respondError(exchange, 409, e.getMessage() == null ? "Could not receive this order" : e.getMessage());
            return;
        }
        registry.touch(device.id, false);
        JsonObject body = new JsonObject();
        body.addProperty("received", poId);
        respond(exchange, 200, body);
    }

    // ---------------------------------------------------------------------
    //  Request plumbing
    // ---------------------------------------------------------------------

    private void authenticated(HttpExchange exchange, AuthenticatedHandler handler) throws IOException {
        // Only callers with a private network address are served.
        if (rejectNonLocal(exchange)) {
            return;
        }
        String deviceId = exchange.getRequestHeaders().getFirst("X-BK-Device");
        String token = bearerToken(exchange);
        String nonce = exchange.getRequestHeaders().getFirst("X-BK-Nonce");
        String signature = exchange.getRequestHeaders().getFirst("X-BK-Sign");
        String timestampHeader = exchange.getRequestHeaders().getFirst("X-BK-Timestamp");
        // All five headers are required; any one missing gives 401 before the registry is
        // consulted.
        if (deviceId == null || token == null || nonce == null || signature == null || timestampHeader == null) {
            respondError(exchange, 401, "Missing authentication headers");
            return;
        }
        long timestamp;
        try {
            timestamp = Long.parseLong(timestampHeader);
        } catch (NumberFormatException e) {
            respondError(exchange, 401, "Bad timestamp");
            return;
        }

        Optional<DeviceRegistry.Device> device = registry.byId(deviceId);
        // An unknown device and a wrong token get the same answer, so the response does not reveal
        // which check failed.
        if (device.isEmpty() || !registry.tokenMatches(device.get(), token)) {
            respondError(exchange, 401, "This phone is not paired with the till");
            return;
        }

        // Checked before the body is read.
        if (!withinRateLimit(deviceId)) {
            respondError(exchange, 429, "Too many requests");
            return;
        }

        // Non-POST requests are verified against an empty body.
        byte[] body = "POST".equals(exchange.getRequestMethod()) ? peekBody(exchange) : new byte[0];
        if (body == null) {
            respondError(exchange, 413, "Request too large");
            return;
        }
        // getPath excludes the query string, so what reaches verify is the method, path,
        // timestamp, nonce, body and signature.
        LinkAuth.Result result = auth.verify(token, exchange.getRequestMethod(),
                exchange.getRequestURI().getPath(), timestamp, nonce, body, signature,
                System.currentTimeMillis());
        switch (result) {
            case OK -> handler.handle(exchange, device.get());
            case EXPIRED -> respondError(exchange, 401, "Request expired — check the phone's clock");
            // A replayed request is answered 409, the same code handleScan uses when no screen is
            // open.
            case REPLAYED -> respondError(exchange, 409, "Duplicate request");
            case BAD_SIGNATURE -> respondError(exchange, 401, "Signature does not match");
            default -> {
            }
        }
    }

    private boolean rejectNonLocal(HttpExchange exchange) throws IOException {
        String remote = exchange.getRemoteAddress().getAddress().getHostAddress();
        // The test is made on the caller's textual IP address.
        if (LinkAuth.isPrivateAddress(remote)) {
            return false;
        }
        LOG.warning("Phone link refused a request from outside the local network: " + remote);
        respondError(exchange, 403, "Only devices on this shop's network may connect");
        return true;
    }

    private boolean withinRateLimit(String deviceId) {
        // computeIfAbsent creates a device's window once, then every later request reuses it.
        return rateLimits.computeIfAbsent(deviceId, id -> new RateWindow())
                .allow(System.currentTimeMillis());
    }

    /** Twenty requests a second, counted in whole-second windows — simple and enough. */
    private static final class RateWindow {
        private long windowStart;
        private final AtomicInteger count = new AtomicInteger();

        /**
         * Synchronized because resetting the window and counting must happen together; the
         * AtomicInteger alone would not cover the windowStart reset. With a window started at
         * 5000, calls up to 5999 are counted and the 21st is refused; a call at 6000 starts a new
         * window and counts as 1.
         */
        synchronized boolean allow(long now) {
            // windowStart begins at 0, so the first call, with a wall-clock time far above 1000,
            // always opens a window.
            if (now - windowStart >= 1_000) {
                windowStart = now;
                count.set(0);
            }
            return count.incrementAndGet() <= MAX_REQUESTS_PER_SECOND;
        }
    }

    private byte[] peekBody(HttpExchange exchange) throws IOException {
        // peekBody and readBody both call bodies.read and behave the same.
        return bodies.read(exchange);
    }

    private byte[] readBody(HttpExchange exchange) throws IOException {
        return bodies.read(exchange);
    }

    /**
     * Never throws: empty input, JSON that is not an object, or malformed text all become an empty
     * object, so handlers see missing fields instead of exceptions; "[1]" becomes {}.
     */
    private static JsonObject parse(byte[] raw) {
        try {
            JsonObject parsed = GSON.fromJson(new String(raw, StandardCharsets.UTF_8), JsonObject.class);
            return parsed == null ? new JsonObject() : parsed;
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String optString(JsonObject object, String key) {
        // Primitives only: a number 42 comes back as "42", while JSON null, objects and arrays
        // give null.
        return object.has(key) && object.get(key).isJsonPrimitive()
                ? object.get(key).getAsString() : null;
    }

    private static String queryParam(HttpExchange exchange, String name) {
        // Uses the raw query, so the key is compared still encoded and only the value is decoded.
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            // eq > 0 skips pairs with no '=' or an empty name, so a bare "code" gives null; the
            // first match wins, and "code=89%2001" gives "89 01".
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String bearerToken(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        // The prefix match is case-sensitive; a header of just "Bearer " yields an empty token,
        // not null.
        if (header != null && header.startsWith("Bearer ")) {
            return header.substring("Bearer ".length()).trim();
        }
        return null;
    }

    private static void respond(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] data = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        // The length is known up front, so the response is sent with a fixed length; headers must
        // go before the body is written.
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static void respondError(HttpExchange exchange, int status, String message) throws IOException {
        // Every error body has the single field "error" carrying the message.
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        respond(exchange, status, body);
    }

    private static ThreadFactory daemonFactory() {
        return runnable -> {
            // Daemon threads, all named link-server, so the request pool does not keep the JVM
            // alive.
            Thread t = new Thread(runnable, "link-server");
            t.setDaemon(true);
            return t;
        };
    }
}
