/*
 * Pulls this shop's AI settings from a portal over HTTP, flattens them into key/value rows of
 * ai_product_config, and posts usage costs back to the same portal. doSync reads the portal URL
 * and shop code from AppConfig and GETs the JSON. It hands the body to parseAndStore, which pulls
 * out the provider, subscription and context blocks with defaults and upserts each key. It then
 * tells ClaudeService to drop its cached language config. syncAsync and incrementUsageAsync both
 * queue work on one daemon scheduler thread, so a usage post waits behind any sync already queued.
 * The service is a lazily created singleton shared by every caller.
 */
package com.bralaria.pos.ai;

import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.dao.DatabaseManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Fetches AI configuration from the portal on startup and every 60 minutes.
 * Stores the result in the local ai_product_config table and invalidates the
 * ClaudeService language config so new values are read. Scheduled network I/O
 * runs on a daemon thread.
 *
 * Portal endpoint: GET {ai.portal.url}/admin/ai/api/pos-config/{shopCode}
 * Authentication: X-POS-Token header (the portal token from AppConfig).
 *   If blank, the request is sent without a token.
 */
public class AiConfigSyncService {

    private static final Logger LOG = Logger.getLogger(AiConfigSyncService.class.getName());

    /**
     * AppConfig key holding the portal base URL; both doSync and incrementUsageAsync read it fresh
     * on each run, so a changed URL applies without a restart.
     */
    public static final String PORTAL_URL_KEY = "ai.portal.url";

    /**
     * Used as both the initial delay and the period, so the first scheduled run comes 60 minutes
     * after the immediate one that syncAsync submits.
     */
    private static final long REFRESH_INTERVAL_MIN = 60;

    private static AiConfigSyncService instance;

    /**
     * One client is shared by all requests; this 10 second limit covers connecting only, while
     * each request sets its own response timeout (15 s for sync, 8 s for usage).
     */
    private final HttpClient http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .build();

    /**
     * A single thread runs tasks one at a time in submission order; being a daemon it does not
     * keep the JVM alive, so queued work is dropped at exit.
     */
    private final ScheduledExecutorService scheduler =
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ai-config-sync");
            t.setDaemon(true);
            return t;
        });

    private AiConfigSyncService() { }

    /**
     * The class lock makes the lazy creation yield one instance even when several threads call
     * this at once.
     */
    public static synchronized AiConfigSyncService getInstance() {
        if (instance == null) instance = new AiConfigSyncService();
        return instance;
    }

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Kicks off an immediate sync and schedules hourly refreshes.
     * Each call adds another hourly schedule.
     */
    public void syncAsync() {
        // The boolean result of this first run is discarded; failures show only in the log.
        scheduler.submit(this::doSync);
        // Runs never overlap on the single thread; a slow run just delays the next. doSync catches
        // Exception itself, which keeps one failed sync from cancelling later scheduled runs.
        scheduler.scheduleAtFixedRate(this::doSync,
            REFRESH_INTERVAL_MIN, REFRESH_INTERVAL_MIN, TimeUnit.MINUTES);
        LOG.info("AI config sync scheduled (immediate + every " + REFRESH_INTERVAL_MIN + " min)");
    }

    /**
     * Forces a single synchronous config sync on the caller's thread.
     * Blocks on network I/O.
     * @return true if sync succeeded, false if skipped or failed
     */
    public boolean doSync() {
        // The empty default turns a missing key into the skip below, and trim makes a
        // whitespace-only value count as unset.
        String portalUrl = AppConfig.getInstance()
            .get(PORTAL_URL_KEY, "").trim();
        String shopCode  = AppConfig.getInstance().getMysqlShopCode();

        if (portalUrl.isEmpty()) {
            LOG.fine("AI portal URL not configured — skipping sync");
            return false;
        }
        if (shopCode.isEmpty()) {
            LOG.fine("Shop code not configured — skipping AI config sync");
            return false;
        }

        // Strips one trailing slash before appending the path, so "base/" becomes "base" and the
        // path is not doubled. "base//" keeps one slash.
        String url = portalUrl.replaceAll("/$", "")
            + "/admin/ai/api/pos-config/" + shopCode;

        LOG.info("Syncing AI config from portal: " + url);
        try {
            // The token is read on every sync, so a token changed in AppConfig is used on the next
            // run.
            String posToken = AppConfig.getInstance().getAiPortalToken();
            HttpRequest.Builder rb = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Accept", "application/json")
                .timeout(Duration.ofSeconds(15));

            if (!posToken.isEmpty()) {
                rb.header("X-POS-Token", posToken);
            }

            HttpRequest request = rb.GET().build();

            HttpResponse<String> response = http.send(request,
                HttpResponse.BodyHandlers.ofString());

            // Any status but 200 (204 or a redirect included) stores nothing, leaving the previous
            // database values in place.
            if (response.statusCode() != 200) {
                LOG.warning("AI config sync failed — HTTP " + response.statusCode());
                return false;
            }

            // Invalidation below runs only when parsing and every upsert finish without throwing.
            // Otherwise control jumps to the catch.
            parseAndStore(response.body());
            LOG.info("AI config synced successfully from portal");

            // Invalidate ClaudeService config cache so it reads new DB values
            ClaudeService.getInstance().invalidateLanguageConfig();
            return true;

        } catch (Exception e) {
            // Broad catch: network, timeout, JSON and SQL failures all end as a logged warning and
            // false.
            LOG.warning("AI config sync error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Fire-and-forget: reports a usage cost to the portal.
     * Runs on the background scheduler thread; failures are only logged.
     */
    public void incrementUsageAsync(int cost) {
        scheduler.submit(() -> {
            String portalUrl = AppConfig.getInstance().get(PORTAL_URL_KEY, "").trim();
            String shopCode  = AppConfig.getInstance().getMysqlShopCode();
            // Usage reports are dropped without any log when the URL or shop code is unset.
            if (portalUrl.isEmpty() || shopCode.isEmpty()) return;

            String url = portalUrl.replaceAll("/$", "")
                + "/admin/ai/subscriptions/" + shopCode + "/increment-usage";
            try {
                String posToken = AppConfig.getInstance().getAiPortalToken();
                // Cost is an int, so concatenation always yields valid JSON; cost 3 gives
                // {"cost":3}.
                String body = "{\"cost\":" + cost + "}";
                HttpRequest.Builder rb = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Content-Type", "application/json")
                    .timeout(Duration.ofSeconds(8));
                if (!posToken.isEmpty()) rb.header("X-POS-Token", posToken);
                HttpRequest request = rb.POST(HttpRequest.BodyPublishers.ofString(body)).build();
                // The response body is discarded and its status is not checked, so a non-2xx reply
                // passes without a log line.
                http.send(request, HttpResponse.BodyHandlers.discarding());
            } catch (Exception e) {
                LOG.fine("Usage increment to portal failed (non-critical): " + e.getMessage());
            }
        });
    }

    // ── Parse and persist ────────────────────────────────────────────────────

    void parseAndStore(String json) throws Exception {
        // A malformed body, or a top-level value that is not an object, throws here and reaches
        // doSync's catch.
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();

        // Provider block (first provider in the list)
        String apiKey = "", modelUrl = "", authHeader = "x-api-key";
        String versionHeader = "", versionValue = "";
        // Returns null when "providers" is absent. Only the first entry is used. With none, empty
        // key and URL and the x-api-key header are written, overwriting stored provider values.
        JsonArray providers = root.getAsJsonArray("providers");
        if (providers != null && !providers.isEmpty()) {
            JsonObject p = providers.get(0).getAsJsonObject();
            // A field that is present but JSON null falls back to the default, just like a missing
            // one.
            apiKey        = str(p, "api_key");
            modelUrl      = str(p, "api_base_url");
            authHeader    = str(p, "auth_header", "x-api-key");
            versionHeader = str(p, "version_header");
            versionValue  = str(p, "version_value");
        }

        // Subscription block — may be absent or null
        String modelId        = "";
        // These defaults (tier NONE, inactive, quota 100, 1024 tokens) are stored whenever the
        // subscription block is absent or null. A shop without one is thus marked inactive.
        String aiTier         = "NONE";
        String isActive       = "0";
        String monthlyQuota   = "100";
        String queriesUsed    = "0";
        String expiresAt      = "";
        String maxTokens      = "1024";
        JsonObject sub = root.has("subscription") && !root.get("subscription").isJsonNull()
            ? root.getAsJsonObject("subscription") : null;
        if (sub != null) {
            modelId      = str(sub, "model_id");
            aiTier       = str(sub, "ai_tier", "NONE");
            // Read through getAsInt, so either 1 or "1" in the JSON becomes the string "1".
            isActive     = sub.has("is_active") ? String.valueOf(sub.get("is_active").getAsInt()) : "0";
            // str keeps the JSON text as-is, so a numeric quota of 500 is stored as "500".
            monthlyQuota = str(sub, "monthly_quota", "100");
            queriesUsed  = str(sub, "queries_used", "0");
            expiresAt    = str(sub, "expires_at");
            maxTokens    = str(sub, "max_tokens", "1024");
        }

        // Context block — may be absent or null; voice settings are only stored when present
        String langMode     = "AUTO";
        String personality  = "FRIENDLY";
        String emojiEnabled = "1";
        String imageAnalysis= "0";
        String customContext= "";
        // The voice values start as null, not defaults: null means "not sent", and the writes at
        // the end then leave any existing voice rows untouched.
        String voiceInput   = null;
        String voiceModelUrl = null;
        String voiceModelSha = null;
        String voiceModelSize = null;
        String voiceMaxSeconds = null;
        String voiceShaRequired = null;
        JsonObject ctx = root.has("context") && !root.get("context").isJsonNull()
            ? root.getAsJsonObject("context") : null;
        if (ctx != null) {
            langMode      = str(ctx, "language_mode", "AUTO");
            personality   = str(ctx, "personality_level", "FRIENDLY");
            emojiEnabled  = ctx.has("emoji_enabled") ? String.valueOf(ctx.get("emoji_enabled").getAsInt()) : "1";
            imageAnalysis = ctx.has("image_analysis") ? String.valueOf(ctx.get("image_analysis").getAsInt()) : "0";
            customContext = str(ctx, "custom_context");
            if (ctx.has("voice_input") && !ctx.get("voice_input").isJsonNull()) {
                voiceInput = String.valueOf(ctx.get("voice_input").getAsInt());
            }
            if (ctx.has("voice_model_url") && !ctx.get("voice_model_url").isJsonNull()) {
                voiceModelUrl = ctx.get("voice_model_url").getAsString();
            }
            if (ctx.has("voice_model_sha256") && !ctx.get("voice_model_sha256").isJsonNull()) {
                voiceModelSha = ctx.get("voice_model_sha256").getAsString();
            }
            if (ctx.has("voice_model_size") && !ctx.get("voice_model_size").isJsonNull()) {
                // Read as a long, so sizes beyond int range are kept intact.
                voiceModelSize = String.valueOf(ctx.get("voice_model_size").getAsLong());
            }
            if (ctx.has("voice_max_seconds") && !ctx.get("voice_max_seconds").isJsonNull()) {
                voiceMaxSeconds = String.valueOf(ctx.get("voice_max_seconds").getAsInt());
            }
            if (ctx.has("voice_model_sha_required") && !ctx.get("voice_model_sha_required").isJsonNull()) {
                voiceShaRequired = String.valueOf(ctx.get("voice_model_sha_required").getAsInt());
            }
        }

        Connection conn = DatabaseManager.getInstance().getConnection();
        // A missing connection throws before any row is written, so doSync returns false with
        // nothing changed.
        if (conn == null) throw new IllegalStateException("Database not available");

        // Each key is a separate upsert, so keys not named here keep whatever value they already
        // had.
        upsertConfig(conn, "portal_api_key",        apiKey);
        upsertConfig(conn, "portal_model_url",      modelUrl);
        upsertConfig(conn, "portal_auth_header",    authHeader);
        upsertConfig(conn, "portal_version_header", versionHeader);
        upsertConfig(conn, "portal_version_value",  versionValue);
        upsertConfig(conn, "portal_model_id",       modelId);
        upsertConfig(conn, "portal_max_tokens",     maxTokens);
        upsertConfig(conn, "portal_ai_tier",        aiTier);
        upsertConfig(conn, "portal_is_active",      isActive);
        upsertConfig(conn, "portal_monthly_quota",  monthlyQuota);
        upsertConfig(conn, "portal_queries_used",   queriesUsed);
        upsertConfig(conn, "portal_expires_at",     expiresAt);
        // Sync time in epoch seconds, written on every successful parse, even when the portal sent
        // only defaults.
        upsertConfig(conn, "portal_sync_at",        String.valueOf(Instant.now().getEpochSecond()));
        upsertConfig(conn, "default_language_mode", langMode);
        upsertConfig(conn, "ai_personality_level",  personality);
        upsertConfig(conn, "emoji_enabled",         emojiEnabled);
        upsertConfig(conn, "image_analysis_enabled",imageAnalysis);
        upsertConfig(conn, "custom_context",        customContext);
        // Each voice key is written only when the portal sent a non-null value for it.
        if (voiceInput != null) upsertConfig(conn, "voice_input_enabled", voiceInput);
        if (voiceModelUrl != null) upsertConfig(conn, "voice_model_url", voiceModelUrl);
        if (voiceModelSha != null) upsertConfig(conn, "voice_model_sha256", voiceModelSha);
        if (voiceModelSize != null) upsertConfig(conn, "voice_model_size", voiceModelSize);
        if (voiceMaxSeconds != null) upsertConfig(conn, "voice_max_seconds", voiceMaxSeconds);
        if (voiceShaRequired != null) upsertConfig(conn, "voice_model_sha_required", voiceShaRequired);
    }

    /**
     * Needs a unique constraint on config_key for ON CONFLICT to fire. "excluded" is the proposed
     * row, so an existing key has only its value replaced. A null value is stored as an empty
     * string.
     */
    private void upsertConfig(Connection conn, String key, String value) throws Exception {
        try (PreparedStatement ps = conn.prepareStatement(
            "INSERT INTO ai_product_config(config_key,config_value) VALUES(?,?) " +
            "ON CONFLICT(config_key) DO UPDATE SET config_value=excluded.config_value")) {
            ps.setString(1, key);
            ps.setString(2, value != null ? value : "");
            ps.executeUpdate();
        }
    }

    /**
     * The empty-string default matches the "" the caller's locals start with.
     */
    private String str(JsonObject obj, String key) { return str(obj, key, ""); }
    private String str(JsonObject obj, String key, String def) {
        // getAsString turns a number into its text, while an object value throws and ends the sync
        // through doSync's catch.
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : def;
    }
}
