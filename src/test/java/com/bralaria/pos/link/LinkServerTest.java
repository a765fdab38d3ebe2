/*
 * Runs a LinkServer on an ephemeral loopback port over the shared database, with one product
 * seeded under a unique barcode, and talks to it over HTTP as a phone would. Tests pair fresh
 * phones with codes from the DeviceRegistry. They then send requests carrying the device id,
 * bearer token, timestamp, nonce and an HMAC signature computed here. The tests cover pairing,
 * barcode lookup, replay and expiry checks, body tampering, the scan listener and the per-phone
 * rate limit. The server is shut down once after all tests.
 */
package com.bralaria.pos.link;

import com.bralaria.pos.dao.DatabaseManager;
import com.bralaria.pos.model.Product;
import com.bralaria.pos.service.ProductService;
import com.bralaria.pos.service.PurchaseOrderService;
import com.bralaria.pos.service.UserService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Plays the phone app against a real server on 127.0.0.1: pairing, signed
 * requests (signed here from the wire contract, independently of LinkAuth),
 * and the refusals of the auth gate.
 */
class LinkServerTest {

    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * nanoTime in the barcode keeps it unique, so lookups cannot match products left in the same
     * database.
     */
    private static final String BARCODE = "LINK-" + System.nanoTime();

    /**
     * Static because the server is started once for the class and shared by every test.
     */
    private static DeviceRegistry registry;
    private static LinkServer server;
    private static String base;

    /** A paired phone as the phone app keeps it. */
    private record Phone(String deviceId, String token) { }

    @BeforeAll
    static void startServer() {
        // Initializes the database before the product is saved.
        DatabaseManager.getInstance().initialize();
        Product product = new Product();
        product.setNameEn("Link test seed");
        product.setBarcode(BARCODE);
        product.setUnit("kg");
        product.setPurchasePrice(80);
        product.setSellingPrice(99.5);
        product.setStockQty(7);
        product.setActive(true);
        new ProductService().saveProduct(product);

        registry = new DeviceRegistry();
        server = new LinkServer(registry, new ProductService(), new PurchaseOrderService(), new UserService());
        // Port 0 lets the OS pick a free port. port() then gives the bound one, from which base is
        // built.
        assertTrue(server.startOn("127.0.0.1", 0));
        base = "http://127.0.0.1:" + server.port();
    }

    @AfterAll
    static void stopServer() {
        server.shutdown();
    }

    // ---------------------------------------------------------------------
    //  Pairing
    // ---------------------------------------------------------------------

    @Test
    void pairingWithTheShownCodeGivesATokenOnceAndAWrongCodeNothing() throws Exception {
        // beginPairing issues the code the till would show. The phone then posts it with a device
        // name.
        String code = registry.beginPairing("Counter phone").code();

        // A code the registry never issued must be refused with 403.
        HttpResponse<String> wrong = post("/v1/pair", "{\"code\":\"ZZZZZZ9\",\"device\":\"Counter phone\"}");
        assertEquals(403, wrong.statusCode());

        // The phone may type the code in lower case with spaces around it.
        HttpResponse<String> right = post("/v1/pair",
                "{\"code\":\" " + code.toLowerCase() + " \",\"device\":\"Counter phone\"}");
        assertEquals(200, right.statusCode(), right.body());
        JsonObject reply = JsonParser.parseString(right.body()).getAsJsonObject();
        String token = reply.get("token").getAsString();
        String deviceId = reply.get("deviceId").getAsString();
        // 32 characters is the test's floor for a token long enough to serve as a secret.
        assertTrue(token.length() >= 32, "token too short to be a secret: " + token);

        // Only the token's hash is kept.
        DeviceRegistry.Device device = registry.byId(deviceId).orElseThrow();
        assertNotEquals(token, device.tokenHash);
        assertFalse(device.tokenHash.contains(token));

        // One code, one phone.
        assertEquals(403, post("/v1/pair", "{\"code\":\"" + code + "\",\"device\":\"Other\"}").statusCode());
    }

    // ---------------------------------------------------------------------
    //  Signed requests
    // ---------------------------------------------------------------------

    @Test
    void signedRequestLooksUpAProductByBarcode() throws Exception {
        // Each test pairs its own phone, so rate counts from other tests do not carry over.
        Phone phone = pair();

        HttpResponse<String> found = signedGet(phone, "/v1/product?code=" + BARCODE,
                System.currentTimeMillis(), nonce(), null);
        assertEquals(200, found.statusCode(), found.body());
        JsonObject product = JsonParser.parseString(found.body()).getAsJsonObject();
        assertEquals("Link test seed", product.get("name").getAsString());
        // Price and stock come back as JSON numbers matching the seeded 99.5 and 7.
        assertEquals(99.5, product.get("price").getAsDouble());
        assertEquals(7.0, product.get("stock").getAsDouble());

        HttpResponse<String> missing = signedGet(phone, "/v1/product?code=NO-SUCH-" + BARCODE,
                System.currentTimeMillis(), nonce(), null);
        // An unknown barcode with a valid signature gives 404, not an auth error.
        assertEquals(404, missing.statusCode());
    }

    @Test
    void replayedNonceOldTimestampAndBadSignatureAreRefused() throws Exception {
        Phone phone = pair();
        String path = "/v1/product?code=" + BARCODE;

        long now = System.currentTimeMillis();
        String nonce = nonce();
        // The same timestamp and nonce sent twice: the first passes, and the second is a replay
        // refused with 409.
        assertEquals(200, signedGet(phone, path, now, nonce, null).statusCode());
        HttpResponse<String> replay = signedGet(phone, path, now, nonce, null);
        assertEquals(409, replay.statusCode());

        // A timestamp ten minutes old must fall outside the accepted window, and the refusal says
        // "expired".
        long tenMinutesAgo = System.currentTimeMillis() - 10 * 60 * 1000L;
        HttpResponse<String> old = signedGet(phone, path, tenMinutesAgo, nonce(), null);
        assertEquals(401, old.statusCode());
        assertTrue(old.body().contains("expired"), old.body());

        // Sixty-four zeros has the length of a hex SHA-256 HMAC but does not match, so it fails
        // the signature check.
        HttpResponse<String> forged = signedGet(phone, path, System.currentTimeMillis(), nonce(), "0".repeat(64));
        assertEquals(401, forged.statusCode());
        assertTrue(forged.body().contains("Signature"), forged.body());

        // Signed with a token the till never issued.
        Phone stranger = new Phone(phone.deviceId(), LinkAuth.newToken());
        // The device id is real and only the token is foreign.
        assertEquals(401, signedGet(stranger, path, System.currentTimeMillis(), nonce(), null).statusCode());

        // No authentication headers at all.
        HttpResponse<String> bare = HTTP.send(HttpRequest.newBuilder(URI.create(base + path)).GET().build(),
                HttpResponse.BodyHandlers.ofString());
        // A request with none of the auth headers is refused with 401.
        assertEquals(401, bare.statusCode());
    }

    @Test
    void scanSignedOverItsBodyReachesTheOpenScreenAndATamperedBodyDoesNot() throws Exception {
        Phone phone = pair();
        List<String> scanned = new CopyOnWriteArrayList<>();
        // With no listener set, a valid scan has no screen to go to and gets 409.
        server.setScanListener(null);

        String body = "{\"code\":\"" + BARCODE + "\"}";
        assertEquals(409, signedPost(phone, "/v1/scan", body, body).statusCode());

        // scanned::add collects the barcodes. A CopyOnWriteArrayList lets the server side call the
        // listener while the test thread reads the list.
        server.setScanListener(scanned::add);
        try {
            assertEquals(200, signedPost(phone, "/v1/scan", body, body).statusCode());
            assertEquals(List.of(BARCODE), scanned);

            // Signed over one body, sent with another.
            HttpResponse<String> tampered = signedPost(phone, "/v1/scan", body, "{\"code\":\"OTHER\"}");
            // The body hash no longer matches, so the request gets 401 and the listener is not
            // called. scanned still holds only the first barcode.
            assertEquals(401, tampered.statusCode());
            assertEquals(List.of(BARCODE), scanned);
        } finally {
            // Clearing the listener in finally keeps it from leaking into other tests on the
            // shared server.
            server.setScanListener(null);
        }
    }

    @Test
    void moreThanTheRateLimitInASecondIsRefusedPerPhone() throws Exception {
        // Two phones: one sends the burst, and the other shows the limit is counted per phone.
        Phone busy = pair();
        Phone other = pair();
        String path = "/v1/product?code=" + BARCODE;

        // Forged signatures skip the database, so the burst fits well inside one second.
        List<Integer> statuses = new ArrayList<>();
        // Thirty forged requests. The first must get 401 because the limit is not yet reached.
        // Some later one must get 429, but no earlier than index 20 (the 21st request), so the
        // allowance is at least 20 per second.
        for (int i = 0; i < 30; i++) {
            statuses.add(signedGet(busy, path, System.currentTimeMillis(), nonce(), "0".repeat(64)).statusCode());
        }
        assertEquals(401, statuses.get(0));
        assertTrue(statuses.contains(429), "no request was refused: " + statuses);
        assertTrue(statuses.indexOf(429) >= 20, "refused before the limit: " + statuses);

        // Another phone is counted on its own.
        assertEquals(200, signedGet(other, path, System.currentTimeMillis(), nonce(), null).statusCode());

        // The next second brings a new allowance.
        Thread.sleep(1_100);
        // After 1.1 s the busy phone's count has reset, and a valid request passes again.
        assertEquals(200, signedGet(busy, path, System.currentTimeMillis(), nonce(), null).statusCode());
    }

    // ---------------------------------------------------------------------
    //  The phone's side
    // ---------------------------------------------------------------------

    private static Phone pair() throws Exception {
        // Device ids come from the pairing millisecond; keep two pairings apart.
        Thread.sleep(2);
        // The code is sent exactly as issued.
        String code = registry.beginPairing("Test phone").code();
        HttpResponse<String> response = post("/v1/pair", "{\"code\":\"" + code + "\",\"device\":\"Test phone\"}");
        assertEquals(200, response.statusCode(), response.body());
        JsonObject reply = JsonParser.parseString(response.body()).getAsJsonObject();
        // Returns the device id and token from the pairing reply, the two values every signed
        // request needs.
        return new Phone(reply.get("deviceId").getAsString(), reply.get("token").getAsString());
    }

    /**
     * An unsigned POST, used only for pairing, which happens before the phone has a token.
     */
    private static HttpResponse<String> post(String path, String json) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(base + path))
                        .POST(HttpRequest.BodyPublishers.ofString(json)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** A GET signed per the contract; {@code signature} overrides the computed one when given. */
    private static HttpResponse<String> signedGet(Phone phone, String pathAndQuery, long timestamp,
                                                  String nonce, String signature) throws Exception {
        // Only the path is signed, so the query string holding the barcode stays out of the
        // canonical text.
        String path = URI.create(pathAndQuery).getPath();
        // A GET is signed over an empty body, whose SHA-256 still enters the canonical text.
        String sign = signature != null ? signature : sign(phone.token(), "GET", path, timestamp, nonce, "");
        return HTTP.send(authHeaders(HttpRequest.newBuilder(URI.create(base + pathAndQuery)), phone, timestamp, nonce, sign)
                .GET().build(), HttpResponse.BodyHandlers.ofString());
    }

    /** A POST signed over {@code signedBody} but carrying {@code sentBody}. */
    private static HttpResponse<String> signedPost(Phone phone, String path, String signedBody,
                                                   String sentBody) throws Exception {
        long timestamp = System.currentTimeMillis();
        String nonce = nonce();
        // The signature covers signedBody while sentBody goes on the wire. The two differ only in
        // the tampering test.
        String sign = sign(phone.token(), "POST", path, timestamp, nonce, signedBody);
        return HTTP.send(authHeaders(HttpRequest.newBuilder(URI.create(base + path)), phone, timestamp, nonce, sign)
                .POST(HttpRequest.BodyPublishers.ofString(sentBody)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpRequest.Builder authHeaders(HttpRequest.Builder builder, Phone phone, long timestamp,
                                                   String nonce, String sign) {
        // These headers are the wire contract with the server: the device id, the token as a
        // bearer credential, and the timestamp, nonce and signature that were signed.
        return builder.header("X-BK-Device", phone.deviceId())
                .header("Authorization", "Bearer " + phone.token())
                .header("X-BK-Timestamp", String.valueOf(timestamp))
                .header("X-BK-Nonce", nonce)
                .header("X-BK-Sign", sign);
    }

    /** HMAC-SHA256(token, METHOD\nPATH\nTIMESTAMP\nNONCE\nhex(SHA-256(body))), lowercase hex. */
    private static String sign(String token, String method, String path, long timestamp, String nonce,
                               String body) throws Exception {
        HexFormat hex = HexFormat.of();
        // The body hash is lowercase hex of SHA-256 over the UTF-8 bytes. An empty body still
        // yields a fixed hash.
        String bodyHash = hex.formatHex(MessageDigest.getInstance("SHA-256")
                .digest(body.getBytes(StandardCharsets.UTF_8)));
        // The fields are joined with newlines in a fixed order: method, path, timestamp, nonce,
        // body hash. Any other order gives a different MAC.
        String canonical = String.join("\n", method, path, String.valueOf(timestamp), nonce, bodyHash);
        Mac mac = Mac.getInstance("HmacSHA256");
        // The token's UTF-8 bytes are the HMAC key.
        mac.init(new SecretKeySpec(token.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return hex.formatHex(mac.doFinal(canonical.getBytes(StandardCharsets.UTF_8)));
    }

    private static String nonce() {
        // A random UUID gives each request a fresh nonce.
        return UUID.randomUUID().toString();
    }
}
