/*
 * Keeps the user's licence acceptance and three optional feature choices (cloud sync, email
 * reports, crash logs) as string entries in the shared AppConfig, and reads the licence text from
 * the classpath. The class holds no state of its own: every read and write goes through
 * AppConfig.getInstance(), and each change is followed by save(). Acceptance counts only when the
 * stored flag is "true" and the stored version equals TERMS_VERSION. Each feature gate also
 * requires that acceptance, so changing TERMS_VERSION or revoking the licence switches all three
 * features off without touching their stored choices.
 */
package com.bralaria.pos.consent;

import com.bralaria.pos.config.AppConfig;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.logging.Logger;

/**
 * Stores and exposes user consent state for:
 *   <ul>
 *     <li>End-User License Agreement (EULA) acceptance</li>
 *     <li>Optional cloud-sync to MySQL</li>
 *     <li>Optional email reports</li>
 *     <li>Optional crash logs</li>
 *   </ul>
 *
 * Consent is persisted via AppConfig. The license text
 * itself is loaded from /legal/LICENSE.txt on the classpath.
 */
public final class ConsentManager {

    private static final Logger LOG = Logger.getLogger(ConsentManager.class.getName());

    /** Bump this whenever LICENSE.txt materially changes to force re-acceptance. */
    public static final String TERMS_VERSION = "1.0";

    /**
     * The leading slash makes Class.getResourceAsStream resolve this from the classpath root
     * rather than relative to this class's package.
     */
    private static final String LICENSE_RESOURCE = "/legal/LICENSE.txt";

    // Config keys
    private static final String K_ACCEPTED       = "consent.terms.accepted";
    private static final String K_VERSION        = "consent.terms.version";
    private static final String K_TIMESTAMP      = "consent.terms.acceptedAt";
    private static final String K_SYNC_MYSQL     = "consent.sync.mysql";
    private static final String K_EMAIL          = "consent.email.reports";
    private static final String K_CRASH          = "consent.crash.logs";

    /**
     * Created lazily by getInstance; it carries no fields, so the single instance only gives
     * callers one shared access point.
     */
    private static ConsentManager instance;

    private ConsentManager() {}

    public static synchronized ConsentManager getInstance() {
        if (instance == null) instance = new ConsentManager();
        return instance;
    }

    // --------------------------------------------------------------
    //  EULA acceptance
    // --------------------------------------------------------------

    /** @return true iff user has accepted the CURRENT TERMS_VERSION. */
    public boolean isAccepted() {
        AppConfig cfg = AppConfig.getInstance();
        // The literal is on the left so a missing value gives false rather than a
        // NullPointerException; for example, flag "true" with stored version "0.9" still yields
        // false.
        return "true".equals(cfg.get(K_ACCEPTED))
            && TERMS_VERSION.equals(cfg.get(K_VERSION));
    }

    /** Records acceptance and the user's optional-feature choices. */
    public void recordAcceptance(boolean syncMysql, boolean emailReports, boolean crashLogs) {
        AppConfig cfg = AppConfig.getInstance();
        // All six keys are set before the single save() below, so the stored version and timestamp
        // always describe the same acceptance as the flags.
        cfg.set(K_ACCEPTED,    "true");
        cfg.set(K_VERSION,     TERMS_VERSION);
        // Instant.toString() writes ISO-8601 UTC text ending in "Z"; acceptedAt() returns that
        // text as stored.
        cfg.set(K_TIMESTAMP,   java.time.Instant.now().toString());
        // Booleans are stored as the text "true" or "false", which is what the gates below compare
        // against.
        cfg.set(K_SYNC_MYSQL,  String.valueOf(syncMysql));
        cfg.set(K_EMAIL,       String.valueOf(emailReports));
        cfg.set(K_CRASH,       String.valueOf(crashLogs));
        cfg.save();
        LOG.info("EULA accepted (v" + TERMS_VERSION + "). "
                + "sync=" + syncMysql + " email=" + emailReports + " crash=" + crashLogs);
    }

    // --------------------------------------------------------------
    //  Per-feature consent gates
    // --------------------------------------------------------------

    public boolean canSyncMysql() {
        // Requires current acceptance as well, so a stored "true" is ignored after
        // revokeEulaAcceptance() or a TERMS_VERSION change.
        return isAccepted() && "true".equals(AppConfig.getInstance().get(K_SYNC_MYSQL));
    }

    public boolean canSendEmailReports() {
        return isAccepted() && "true".equals(AppConfig.getInstance().get(K_EMAIL));
    }

    public boolean canSendCrashLogs() {
        return isAccepted() && "true".equals(AppConfig.getInstance().get(K_CRASH));
    }

    /**
     * The two-argument get returns "" when the key has never been written, i.e. before any
     * acceptance.
     */
    public String acceptedAt()      { return AppConfig.getInstance().get(K_TIMESTAMP, ""); }
    public String acceptedVersion() { return AppConfig.getInstance().get(K_VERSION,   ""); }

    // --------------------------------------------------------------
    //  Change-of-mind revocation
    // --------------------------------------------------------------

    public void setSyncMysqlConsent(boolean granted) {
        // Does not check acceptance; a grant stored here takes effect only once the gates also see
        // a current acceptance.
        AppConfig.getInstance().set(K_SYNC_MYSQL, String.valueOf(granted));
        AppConfig.getInstance().save();
        LOG.info("Cloud-sync consent " + (granted ? "GRANTED" : "REVOKED"));
    }

    public void setEmailReportsConsent(boolean granted) {
        AppConfig.getInstance().set(K_EMAIL, String.valueOf(granted));
        AppConfig.getInstance().save();
        LOG.info("Email-reports consent " + (granted ? "GRANTED" : "REVOKED"));
    }

    public void setCrashLogsConsent(boolean granted) {
        AppConfig.getInstance().set(K_CRASH, String.valueOf(granted));
        AppConfig.getInstance().save();
        LOG.info("Crash-logs consent " + (granted ? "GRANTED" : "REVOKED"));
    }

    /** Forcibly invalidates EULA acceptance so the user is prompted again. */
    public void revokeEulaAcceptance() {
        AppConfig cfg = AppConfig.getInstance();
        // Only the flag is cleared; version, timestamp and feature choices stay stored until the
        // next recordAcceptance overwrites them.
        cfg.set(K_ACCEPTED, "false");
        cfg.save();
        LOG.warning("EULA acceptance REVOKED — user will be re-prompted on next launch.");
    }

    // --------------------------------------------------------------
    //  License text loader
    // --------------------------------------------------------------

    /** @return full text of the classpath LICENSE.txt, or empty string on failure. */
    public String loadLicenseText() {
        // try-with-resources closes the stream on every path; a null stream means the resource is
        // not on the classpath.
        try (InputStream in = ConsentManager.class.getResourceAsStream(LICENSE_RESOURCE)) {
            if (in == null) {
                LOG.warning("LICENSE.txt resource not found at " + LICENSE_RESOURCE);
                return "";
            }
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) sb.append(line).append('\n');
            }
            return sb.toString();
        } catch (Exception e) {
            LOG.warning("Failed to read LICENSE.txt: " + e.getMessage());
            return "";
        }
    }
}
