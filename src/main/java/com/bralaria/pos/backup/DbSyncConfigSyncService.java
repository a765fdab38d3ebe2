/*
 * Keeps the portal-managed MySQL backup credentials and the portal's license status cached in
 * AppConfig by polling the portal from one daemon scheduler thread. syncAsync starts a fixed-rate
 * doSync task, or reschedules it, using an interval read from config and clamped to 5–1440
 * minutes. refreshThenRun queues a one-off doSync followed by a caller's task on that same thread,
 * so it never overlaps another sync. doSync builds the per-shop URL, sends a GET with an optional
 * token header and passes a 200 body to parseAndStore, which applies the license status first and
 * then either marks the portal config inactive or stores host, port, username and encrypted
 * password. Any failure in doSync is logged and returned as false rather than thrown.
 */
package com.bralaria.pos.backup;

import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.licensing.LicenseManager;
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
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Periodically fetches the MySQL sync configuration and license status for
 * this shop from the portal and caches them in {@link AppConfig}.
 */
public class DbSyncConfigSyncService {

    private static final Logger LOG = Logger.getLogger(DbSyncConfigSyncService.class.getName());
    /**
     * Used when backup.sync.interval is missing or is not a whole number.
     */
    private static final long DEFAULT_REFRESH_INTERVAL_MIN = 60;
    private static final long MIN_INTERVAL_MIN = 5;
    /**
     * Upper bound is 1440 minutes, one day; resolveIntervalMin clamps into the range from
     * MIN_INTERVAL_MIN to this.
     */
    private static final long MAX_INTERVAL_MIN = 24 * 60;

    private static DbSyncConfigSyncService instance;

    private final HttpClient http;
    private final ScheduledExecutorService scheduler;
    /**
     * A null task means the schedule has not started; periodicIntervalMin holds the interval the
     * current task runs at, which syncAsync compares to detect a change.
     */
    private ScheduledFuture<?> periodicTask;
    private long periodicIntervalMin = 0;

    private DbSyncConfigSyncService() {
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();
        // A single thread makes scheduled syncs and refreshThenRun tasks run one after another,
        // and being a daemon it does not keep the JVM alive on exit.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "db-sync-config-sync");
            t.setDaemon(true);
            return t;
        });
    }

    public static synchronized DbSyncConfigSyncService getInstance() {
        if (instance == null) instance = new DbSyncConfigSyncService();
        return instance;
    }

    /**
     * Starts the periodic sync, or reschedules it when the configured
     * interval has changed. Runs one sync immediately on first start.
     */
    public synchronized void syncAsync() {
        long desiredInterval = resolveIntervalMin();

        // Calls with an unchanged interval do nothing, so callers can invoke this repeatedly
        // without stacking duplicate tasks.
        if (periodicTask != null && desiredInterval == periodicIntervalMin) {
            return;
        }

        boolean firstStart = (periodicTask == null);
        if (periodicTask != null) {
            // Passing false lets a sync that is already running finish instead of interrupting its
            // HTTP call.
            periodicTask.cancel(false);
            LOG.info("DB sync config interval changed: " + periodicIntervalMin
                    + " → " + desiredInterval + " min — rescheduling.");
        }

        // Only the first start gets an immediate run; after a reschedule the next sync waits one
        // full new interval, e.g. changing 60 to 30 puts the next sync 30 minutes after this call.
        if (firstStart) {
            scheduler.submit(this::doSync);
        }

        periodicTask = scheduler.scheduleAtFixedRate(
                this::doSync, desiredInterval, desiredInterval, TimeUnit.MINUTES);
        periodicIntervalMin = desiredInterval;
        LOG.info("DB sync config schedule " + (firstStart ? "started" : "rescheduled")
                + " (every " + desiredInterval + " min)");
    }

    private long resolveIntervalMin() {
        AppConfig cfg = AppConfig.getInstance();
        long val;
        try {
            // Examples: "2" becomes 5, "3000" becomes 1440, and "abc" fails to parse and becomes
            // 60.
            val = Long.parseLong(cfg.get("backup.sync.interval", String.valueOf(DEFAULT_REFRESH_INTERVAL_MIN)));
        } catch (Exception e) {
            val = DEFAULT_REFRESH_INTERVAL_MIN;
        }
        if (val < MIN_INTERVAL_MIN) val = MIN_INTERVAL_MIN;
        if (val > MAX_INTERVAL_MIN) val = MAX_INTERVAL_MIN;
        return val;
    }

    public void shutdown() {
        // shutdownNow interrupts a sync in progress; the wait is capped at two seconds and returns
        // either way.
        scheduler.shutdownNow();
        try {
            scheduler.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {}
    }

    /** Refreshes the portal config on the scheduler thread, then runs {@code onReady}. */
    public void refreshThenRun(Runnable onReady) {
        // With a null task nothing is queued, not even the refresh.
        if (onReady == null) return;
        scheduler.submit(() -> {
            try {
                // The result is ignored, so onReady runs whether or not the refresh succeeded.
                doSync();
            } catch (Exception e) {
                LOG.warning("Pre-sync portal refresh failed: " + e.getMessage());
            }
            try {
                onReady.run();
            } catch (Exception e) {
                LOG.warning("Post-refresh task failed: " + e.getMessage());
            }
        });
    }

    /**
     * Returns true only after a 200 response whose body was parsed and stored; a malformed body
     * throws inside parseAndStore, which the catch below turns into false.
     */
    public boolean doSync() {
        AppConfig cfg = AppConfig.getInstance();
        String portalUrl = cfg.getAiPortalUrl().trim();
        String shopCode  = cfg.getMysqlShopCode();

        if (portalUrl.isEmpty()) {
            LOG.fine("Portal URL not configured — skipping DB sync config sync");
            return false;
        }
        if (shopCode == null || shopCode.isEmpty()) {
            LOG.fine("Shop code not configured — skipping DB sync config sync");
            return false;
        }

        // Removes one trailing slash so a base URL given with or without it yields the same path.
        String url = portalUrl.replaceAll("/$", "")
                   + "/admin/db-sync/api/pos-config/" + shopCode;

        LOG.info("Syncing MySQL credentials from portal: " + url);
        try {
            String posToken = cfg.getAiPortalToken();
            HttpRequest.Builder rb = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Accept", "application/json")
                    .timeout(Duration.ofSeconds(15));
            // The token header is added only when a token is configured.
            if (!posToken.isEmpty()) rb.header("X-POS-Token", posToken);

            HttpResponse<String> response = http.send(
                    rb.GET().build(), HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() != 200) {
                LOG.warning("DB sync config sync failed — HTTP " + response.statusCode());
                return false;
            }

            parseAndStore(response.body());
            return true;

        } catch (Exception e) {
            LOG.warning("DB sync config sync error: " + e.getMessage());
            return false;
        }
    }

    private void parseAndStore(String json) {
        AppConfig cfg = AppConfig.getInstance();
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();

        // License status is handled before the active flag, so a revocation applies even when the
        // portal config is inactive.
        handleLicenseStatus(root);

        boolean active = root.has("active")
                && !root.get("active").isJsonNull()
                && root.get("active").getAsBoolean();

        // An active flag that is false, null or absent leaves the previously cached host, username
        // and password untouched; only the flag and timestamp change.
        if (!active) {
            cfg.set("portal_backup_mysql_active", "0");
            cfg.set("portal_backup_mysql_sync_at",
                    String.valueOf(Instant.now().getEpochSecond()));
            cfg.save();
            LOG.info("Portal returned inactive DB sync config — POS will use local MySQL settings.");
            return;
        }

        cfg.set("portal_backup_mysql_host",     str(root, "mysql_host"));
        // The default port applies only when the key is absent or null, not when it is an empty
        // string.
        cfg.set("portal_backup_mysql_port",     str(root, "mysql_port", "3306"));
        cfg.set("portal_backup_mysql_username", str(root, "mysql_username"));
        String pass = str(root, "mysql_password");
        // An empty or absent password keeps any previously stored encrypted password instead of
        // erasing it.
        if (!pass.isEmpty()) cfg.setEncrypted("portal_backup_mysql_password", pass);
        cfg.set("portal_backup_mysql_active",  "1");
        cfg.set("portal_backup_mysql_sync_at",
                String.valueOf(Instant.now().getEpochSecond()));

        cfg.save();
        LOG.info("Portal MySQL credentials cached — sync will use portal-managed config.");
    }

    private String str(JsonObject obj, String key) { return str(obj, key, ""); }

    private String str(JsonObject obj, String key, String def) {
        return (obj.has(key) && !obj.get(key).isJsonNull()) ? obj.get(key).getAsString() : def;
    }

    private void handleLicenseStatus(JsonObject root) {
        AppConfig cfg = AppConfig.getInstance();
        String prevCached = cfg.get("portal_license_status", "");

        if (root.has("license_status") && !root.get("license_status").isJsonNull()) {
            // Trimming and uppercasing make a value such as " revoked " match the REVOKED checks
            // below.
            String licenseStatus = root.get("license_status").getAsString().trim().toUpperCase();
            String reason = str(root, "revoke_reason");

            LOG.info("Portal license_status='" + licenseStatus + "' (was cached as '" + prevCached + "')");

            cfg.set("portal_license_status", licenseStatus);
            cfg.set("portal_license_checked_at",
                    String.valueOf(Instant.now().getEpochSecond()));
            // For REVOKED the reason is passed to LicenseManager below rather than stored here;
            // any other status clears the stored reason.
            if (!"REVOKED".equals(licenseStatus)) {
                cfg.set("portal_license_revoke_reason", "");
            }
            // Saving before invalidateLicense keeps the new status even if that call throws.
            cfg.save();

            if ("REVOKED".equals(licenseStatus)) {
                LOG.warning("Portal reports license REVOKED — invalidating local license.");
                LicenseManager.getInstance().invalidateLicense(reason);
            }
            return;
        }

        LOG.info("Portal pos-config response missing 'license_status' field (cached='"
                + prevCached + "').");

        // When the field is missing, only a cached REVOKED is changed, to UNKNOWN; any other
        // cached status is left as it was.
        if ("REVOKED".equalsIgnoreCase(prevCached)) {
            LOG.warning("Clearing stale local REVOKED cache — portal is no longer reporting it. "
                    + "If revocation is intended, the portal must send license_status='REVOKED' "
                    + "on the next poll to re-lock.");
            cfg.set("portal_license_status", "UNKNOWN");
            cfg.set("portal_license_revoke_reason", "");
            cfg.save();
        }
    }
}
