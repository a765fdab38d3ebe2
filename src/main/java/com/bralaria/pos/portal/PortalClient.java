package com.bralaria.pos.portal;

import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.licensing.LicenseManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Optional;
import java.util.logging.Logger;

/**
 * Authenticated calls to the portal.
 *
 * The versioned /api/pos/v1 routes authenticate with a per-device bearer token.
 * The token is issued by the portal when this till registers with its licence
 * key, machine id and shop code.
 *
 * This client tries the versioned endpoint first, and on a 404 switches to the
 * legacy endpoint (with the shared X-POS-Token) for the rest of the session.
 *
 * Every portal call goes through {@link #getInstance()} so the device token is
 * cached for the life of the process.
 */
public final class PortalClient {

    /** The one instance. Sharing it shares the cached device token. */
    public static PortalClient getInstance() { return INSTANCE; }

    private static final Logger LOG = Logger.getLogger(PortalClient.class.getName());
    private static final String API = "/api/pos/v1";
    static final String TOKEN_KEY = "portal.device.token";
    /** Back-off after a transient failure (DNS, connection refused, timeout). */
    static final long RETRY_AFTER_NETWORK_MS = 10 * 60 * 1000L;
    /** Back-off after the portal refused to register this device. */
    static final long RETRY_AFTER_REFUSAL_MS = 60 * 60 * 1000L;
    /** Upper bound for the registration request's timeout. */
    private static final Duration MAX_REGISTER_WAIT = Duration.ofSeconds(15);

    /**
     * Built eagerly with the real settings; the package-private constructor exists so other code
     * can pass its own Env.
     */
    private static final PortalClient INSTANCE = new PortalClient(new AppEnv());

    /** Where the portal URL, the shared token and the per-machine slot come from. The real
     *  implementation is {@link AppEnv}; tests hand over an instance instead of the
     *  singletons. */
    interface Env {
        /** The portal URL, trailing slash included or not — {@link #send} trims it. */
        String baseUrl();
        /** The legacy shared API token, or empty. Used only on the legacy endpoints. */
        String sharedToken();
        /** The licence key presented when registering this device. */
        Optional<String> licenseKey();
        /** This machine's normalised id, or null when unavailable. */
        String machineId();
        /** This counter's login on the portal. */
        String shopCode();
        /** Slot for the token; see TOKEN_KEY. */
        String loadToken();
        /**
         * An empty value clears the slot; a non-empty value is expected to be "machineId:token".
         */
        void saveToken(String value);
    }

    /** The application's settings and licence.
     *
     *  The token slot is stored as "machineId:token", so a token written on another
     *  machine (for example a copied configuration) is ignored and registration runs. */
    static final class AppEnv implements Env {
        @Override
        public String baseUrl() { return AppConfig.getInstance().getAiPortalUrl(); }
        @Override
        public String sharedToken() { return AppConfig.getInstance().getAiPortalToken(); }
        @Override
        public Optional<String> licenseKey() {
            return LicenseManager.getInstance().licenseKeyForPortal();
        }
        @Override
        public String shopCode() { return AppConfig.getInstance().getMysqlShopCode(); }
        @Override
        public String machineId() {
            // The licence machine id, without dashes and in upper case.
            try {
                // Dashes are removed and letters upper-cased so the same id always yields the same
                // slot prefix.
                String hash = LicenseManager.getInstance().getMachineIdHash();
                return hash == null || hash.isBlank()
                        ? null : hash.replace("-", "").toUpperCase();
            } catch (Exception e) {
                return null; // machine id not available
            }
        }
        @Override
        public String loadToken() {
            // Returns "" when nothing is stored, which token() treats as no token because it lacks
            // the machine prefix.
            return AppConfig.getInstance().getDecrypted(TOKEN_KEY, "");
        }
        @Override
        public void saveToken(String value) {
            // The token is stored encrypted; an empty value clears the slot.
            AppConfig cfg = AppConfig.getInstance();
            if (value != null && !value.isEmpty()) cfg.setEncrypted(TOKEN_KEY, value);
            else cfg.set(TOKEN_KEY, "");
            cfg.save();
        }
    }

    private final Env e;
    PortalClient(Env e) { this.e = e; }

    /**
     * Redirects are not followed, so a bearer token is never resent to a host the portal redirects
     * to.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    /** Device token for this machine. Read through {@link #token()}, which checks the
     *  stored slot against this machine's id. */
    private volatile String token;
    /** While now < this, register() makes no network request. */
    private volatile long noRegisterUntil;
    /** Set once the portal answers the device API with a 404: the rest of the session
     *  uses the legacy endpoints. Per-process: the next app start tries again. */
    private volatile boolean portalHasNoApi;

    /**
     * @param apiPath    path under /api/pos/v1
     * @param legacyPath the original endpoint, used once the portal proves it does
     *                   not offer the API (or null when there is none to fall back on)
     */
    public HttpResponse<String> get(String apiPath, String legacyPath, Duration timeout)
            throws IOException, InterruptedException {
        return send("GET", apiPath, legacyPath, null, timeout);
    }

    /** POST to the portal as this till. The same body is sent on both paths. */
    public HttpResponse<String> post(String apiPath, String legacyPath, String json, Duration timeout)
            throws IOException, InterruptedException {
        return send("POST", apiPath, legacyPath, json, timeout);
    }

    /** The {@code error} code of a response body, or empty. */
    public static String errorCodeOf(HttpResponse<String> r) {
        return r == null ? "" : errorCode(r.body());
    }

    /** True when the portal answered 403 with {@code license_revoked}. */
    public static boolean isLicenceRevoked(HttpResponse<String> r) {
        return r != null && r.statusCode() == 403
                && "license_revoked".equals(errorCode(r.body()));
    }

    private HttpResponse<String> send(String method, String apiPath, String legacyPath,
                                      String json, Duration timeout) throws IOException, InterruptedException {
        String base = e.baseUrl();
        if (base == null || base.isBlank()) throw new IOException("Portal URL not configured");
        base = base.trim().replaceAll("/+$", "");

        // Never present the device token in clear text: it only goes to an HTTPS
        // host or to this machine.
        boolean secure = base.startsWith("https://")
                || base.startsWith("http://127.0.0.1") || base.startsWith("http://localhost");

        // On plain HTTP to a remote host the device API is skipped entirely and only the legacy
        // endpoint is used.
        if (!portalHasNoApi && secure) {
            String t = token();
            if (t == null) {
                // Registration can return null (back-off, no licence key, no machine id or shop
                // code), in which case t stays null below.
                HttpResponse<String> reg = register(base, timeout);
                // A revoked or expired licence refuses the request outright; any
                // other registration outcome falls through.
                if (reg != null && reg.statusCode() == 403
                        && isLicenceProblem(errorCode(reg.body()))) {
                    // Returning the 403 lets the caller see the revocation through
                    // isLicenceRevoked instead of a legacy response.
                    return reg;
                }
                // Read the field, not token(): register() sets it on success and leaves it null
                // otherwise.
                t = token;
            }
            // With no token, control falls through to the legacy endpoint without setting
            // portalHasNoApi.
            if (t != null) {
                HttpResponse<String> r = call(method, base + API + apiPath, json, timeout, t);
                // Only one re-registration and one retry per request, so a portal that keeps
                // answering 401 cannot cause a loop.
                if (r.statusCode() == 401) {
                    // The token is no longer accepted. Re-register once and give the
                    // request one retry.
                    clearToken();
                    HttpResponse<String> reg = register(base, timeout);
                    // When re-registration fails, the registration response is returned if there
                    // is one, otherwise the original 401.
                    if (token == null) return reg != null ? reg : r;
                    r = call(method, base + API + apiPath, json, timeout, token);
                }
                // A 404 from the retried call also switches the session to the legacy endpoints.
                if (r.statusCode() != 404) return r;
                LOG.info("Portal has no device API yet — using the older endpoints this session.");
                portalHasNoApi = true;
            }
        }

        // Routes with no legacy counterpart fail here once the API is unavailable or the host is
        // not secure.
        if (legacyPath == null) throw new IOException("Portal does not offer " + apiPath);
        HttpRequest.Builder rb = build(method, base + legacyPath, json, timeout);
        String shared = e.sharedToken();
        // The shared token is sent only to legacy paths and is omitted when blank.
        if (shared != null && !shared.isEmpty()) rb.header("X-POS-Token", shared);
        return http.send(rb.build(), HttpResponse.BodyHandlers.ofString());
    }

    private HttpResponse<String> call(String method, String url, String json,
                                      Duration t, String tok) throws IOException, InterruptedException {
        HttpRequest.Builder b = build(method, url, json, t);
        b.header("Authorization", "Bearer " + tok);
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpRequest.Builder build(String method, String url, String json, Duration timeout) {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url))
                .timeout(timeout)
                .header("Accept", "application/json");
        // A POST with a null body sends "{}", so the portal always receives a JSON object.
        if ("POST".equals(method)) {
            b.header("Content-Type", "application/json")
             .POST(HttpRequest.BodyPublishers.ofString(json == null ? "{}" : json));
        } else {
            b.GET();
        }
        return b;
    }

    private String token() {
        String t = token;
        if (t != null) return t;
        // Stored as "machineId:token"; a slot written on another machine is no token.
        String stored = e.loadToken(), machine = e.machineId();
        if (stored != null && machine != null && stored.startsWith(machine + ":")) {
            // For example, a slot "ABC123:xyz" on machine ABC123 caches "xyz"; the same slot on
            // another machine yields null.
            token = stored.substring(machine.length() + 1);
            return token;
        }
        return null;
    }

    private void clearToken() { token = null; e.saveToken(""); }

    /**
     * Synchronized so concurrent requests register only once; the check below lets waiting threads
     * reuse the token just obtained.
     */
    private synchronized HttpResponse<String> register(String base, Duration timeout) throws InterruptedException {
        if (token != null) return null; // another thread's registration beat this one
        // Back-off after a recent failure or refusal.
        if (System.currentTimeMillis() < noRegisterUntil) return null;
        Optional<String> key = e.licenseKey();
        if (key.isEmpty()) return null;
        String hash = e.machineId();
        // The counter is identified by its login on the portal.
        String shop = e.shopCode();
        // Registration needs a licence key, a machine id and a non-blank shop code; without them
        // no request is made.
        if (hash == null || shop == null || shop.isBlank()) return null;

        JsonObject b = new JsonObject();
        b.addProperty("license_key", key.get());
        b.addProperty("machine_id", hash);
        b.addProperty("shop_code", shop.trim());
        b.addProperty("device_name", deviceName());
        b.addProperty("app_version", "1.0.0");

        // The caller's timeout is used only up to 15 seconds, for example 30 s becomes 15 s and 5
        // s stays 5 s.
        Duration wait = timeout.compareTo(MAX_REGISTER_WAIT) < 0 ? timeout : MAX_REGISTER_WAIT;
        try {
            HttpResponse<String> r = http.send(
                    build("POST", base + API + "/devices/register", b.toString(), wait).build(),
                    HttpResponse.BodyHandlers.ofString());
            if (r.statusCode() == 200) {
                // A 200 without a string device_token throws here, and the RuntimeException catch
                // then applies the ten-minute back-off.
                String tok = JsonParser.parseString(r.body()).getAsJsonObject()
                        .get("device_token").getAsString();
                // Stored with the machine-id prefix that token() checks on the next start.
                e.saveToken(hash + ":" + tok);
                token = tok;
                LOG.info("This till is registered with the portal.");
                return r;
            }
            // A 404 means the portal has no device API; the legacy path is used without any
            // back-off.
            if (r.statusCode() == 404) portalHasNoApi = true;
            else {
                // The portal answered and refused this device: wait longer before
                // asking again.
                LOG.info("Portal registration refused (" + r.statusCode()
                        + " " + errorCode(r.body()) + ").");
                // Any answer other than 200 or 404, including a 401 or a 403, blocks registration
                // for an hour.
                noRegisterUntil = System.currentTimeMillis() + RETRY_AFTER_REFUSAL_MS;
            }
            return r;
        } catch (IOException | RuntimeException ex) {
            // DNS failure, refused connection, timeout: try again after a short back-off.
            LOG.fine("Portal registration not possible right now: " + ex.getMessage());
            noRegisterUntil = System.currentTimeMillis() + RETRY_AFTER_NETWORK_MS;
            return null;
        }
    }

    private static String deviceName() {
        try { return InetAddress.getLocalHost().getHostName(); }
        catch (Exception ex) { return System.getProperty("os.name", "Till"); }
    }

    /** The {@code error} field of a JSON body, or empty when there is none. */
    static String errorCode(String body) {
        try {
            JsonObject o = JsonParser.parseString(body).getAsJsonObject();
            // A missing field, a non-object body or unparseable text all give "", so callers can
            // compare codes without null checks.
            return o.has("error") ? o.get("error").getAsString() : "";
        } catch (Exception ignore) { return ""; }
    }

    /** Licence verdicts that refuse the request: revoked or expired. */
    private static boolean isLicenceProblem(String code) {
        return "license_revoked".equals(code) || "license_expired".equals(code);
    }
}
