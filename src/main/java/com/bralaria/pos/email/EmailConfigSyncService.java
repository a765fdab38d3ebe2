/*
 * Pulls this shop's SMTP settings from a portal endpoint and writes them into AppConfig under
 * portal_email_* keys. syncAsync queues one immediate doSync on a single daemon thread, then
 * repeats it every 60 minutes; doSync can also be called directly and reports success as a
 * boolean. doSync builds the URL from the portal address and shop code, sends a GET, and passes a
 * 200 body to parseAndStore. parseAndStore either records the config as inactive or stores host,
 * port, flags and password, then saves once. Failures are logged and returned as false rather than
 * thrown.
 */
package com.bralaria.pos.email;

import com.bralaria.pos.config.AppConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Fetches SMTP settings for this shop from the portal and stores them in AppConfig.
 * When the portal reports the config as inactive, the local SMTP settings are used.
 */
public class EmailConfigSyncService {

    private static final Logger LOG = Logger.getLogger(EmailConfigSyncService.class.getName());
    private static final long   REFRESH_INTERVAL_MIN = 60;

    /**
     * Created lazily by getInstance; the synchronized getter keeps concurrent first callers from
     * building two instances with two schedulers.
     */
    private static EmailConfigSyncService instance;

    private final HttpClient http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .build();

    /**
     * A daemon thread keeps queued syncs from holding the JVM open at exit, and one thread means
     * the immediate and periodic runs never overlap.
     */
    private final ScheduledExecutorService scheduler =
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "email-config-sync");
            t.setDaemon(true);
            return t;
        });

    private EmailConfigSyncService() {}

    public static synchronized EmailConfigSyncService getInstance() {
        if (instance == null) instance = new EmailConfigSyncService();
        return instance;
    }

    /** Run sync immediately on background thread, then schedule periodic refresh. */
    public void syncAsync() {
        scheduler.submit(this::doSync);
        // The first periodic run comes 60 minutes after the call, because the submit above already
        // covers the immediate run.
        scheduler.scheduleAtFixedRate(
            this::doSync, REFRESH_INTERVAL_MIN, REFRESH_INTERVAL_MIN, TimeUnit.MINUTES);
        LOG.info("Email config sync scheduled (immediate + every " + REFRESH_INTERVAL_MIN + " min)");
    }

    public void shutdown() {
        // A shut-down executor cannot be restarted, so a later syncAsync throws
        // RejectedExecutionException.
        scheduler.shutdownNow();
        try { scheduler.awaitTermination(2, TimeUnit.SECONDS); }
        catch (InterruptedException ignored) {}
    }

    public boolean doSync() {
        AppConfig    cfg      = AppConfig.getInstance();
        String       portalUrl = cfg.getAiPortalUrl().trim();
        String       shopCode  = cfg.getMysqlShopCode();

        if (portalUrl.isEmpty())  { LOG.fine("Portal URL not configured — skipping email config sync");   return false; }
        if (shopCode == null || shopCode.isEmpty()) { LOG.fine("Shop code not configured — skipping email config sync"); return false; }

        String url = portalUrl.replaceAll("/$", "") + "/admin/email/api/pos-config/" + shopCode;
        LOG.info("Syncing email SMTP config from portal: " + url);

        try {
            String posToken = cfg.getAiPortalToken();
            HttpRequest.Builder rb = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Accept", "application/json")
                .timeout(Duration.ofSeconds(15));
            // The token header is sent only when a token is configured.
            if (!posToken.isEmpty()) rb.header("X-POS-Token", posToken);

            HttpResponse<String> response = http.send(
                rb.GET().build(),
                HttpResponse.BodyHandlers.ofString()
            );

            // Any status but 200, other 2xx codes included, counts as failure and leaves the
            // stored settings untouched.
            if (response.statusCode() != 200) {
                LOG.warning("Email config sync failed — HTTP " + response.statusCode());
                return false;
            }

            parseAndStore(response.body());
            LOG.info("Email SMTP config synced successfully from portal");
            return true;

        } catch (Exception e) {
            // This also catches JSON errors thrown by parseAndStore, so a malformed body returns
            // false instead of reaching the scheduler.
            LOG.warning("Email config sync error: " + e.getMessage());
            return false;
        }
    }

    private void parseAndStore(String json) {
        AppConfig   cfg  = AppConfig.getInstance();
        JsonObject  root = JsonParser.parseString(json).getAsJsonObject();

        // A missing, null or false "active" field all mean inactive.
        boolean active = root.has("active") && !root.get("active").isJsonNull()
            && root.get("active").getAsBoolean();

        // Only the flag and timestamp change here; portal host, port and password from an earlier
        // active sync stay stored.
        if (!active) {
            cfg.set("portal_email_active",   "0");
            cfg.set("portal_email_sync_at",  String.valueOf(Instant.now().getEpochSecond()));
            cfg.save();
            LOG.info("Portal returned inactive email config — POS will use local SMTP settings.");
            return;
        }

        cfg.set("portal_email_smtp_host",        str(root, "smtp_host"));
        // Port falls back to "587" when absent or null; a numeric 465 is stored as the text "465".
        cfg.set("portal_email_smtp_port",        str(root, "smtp_port", "587"));
        cfg.set("portal_email_smtp_username",    str(root, "smtp_username"));
        // STARTTLS defaults to "1" and cleanup_managed to "0"; both are read as integers, so a
        // JSON boolean here throws and the sync fails.
        cfg.set("portal_email_use_starttls",     root.has("use_starttls") && !root.get("use_starttls").isJsonNull()
                                                    ? String.valueOf(root.get("use_starttls").getAsInt()) : "1");
        cfg.set("portal_email_cleanup_managed",  root.has("cleanup_managed") && !root.get("cleanup_managed").isJsonNull()
                                                    ? String.valueOf(root.get("cleanup_managed").getAsInt()) : "0");

        // Password is stored through AppConfig.setEncrypted()
        String pass = str(root, "smtp_password");
        // A missing or empty password keeps whatever password was stored before.
        if (!pass.isEmpty()) cfg.setEncrypted("portal_email_smtp_password", pass);

        cfg.set("portal_email_active",   "1");
        cfg.set("portal_email_sync_at",  String.valueOf(Instant.now().getEpochSecond()));
        cfg.save();
    }

    private String str(JsonObject obj, String key) { return str(obj, key, ""); }

    /**
     * Absent keys and JSON null both yield def.
     */
    private String str(JsonObject obj, String key, String def) {
        return (obj.has(key) && !obj.get(key).isJsonNull()) ? obj.get(key).getAsString() : def;
    }
}
