package com.bralaria.pos.licensing;

import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.dao.AiSubscriptionDao;
import com.bralaria.pos.dao.DatabaseManager;
import com.bralaria.pos.model.AiAccessResult;
import com.bralaria.pos.model.AiSubscription;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.PublicKey;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;

import javafx.scene.control.Alert;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

/**
 * Holds this installation's licence state. A {@code BLT3-…} key is accepted only when
 * {@link LicenseFormatV3#verifyAndDecode} verifies it against a trusted vendor public key, its
 * machine hash is this machine's and it has not run out. The key is kept encrypted in the
 * config file, with a mirror in the database setting {@code license_key_enc}.
 *
 * <p>This build carries no vendor public key, so it trusts no key and every activation is
 * refused.
 */
public final class LicenseManager {

    private static final Logger LOG = Logger.getLogger(LicenseManager.class.getName());

    /** Licence state, as the licence screens show it. */
    public enum LicenseStatus {
        NOT_ACTIVATED, VALID, EXPIRING_SOON, GRACE_PERIOD, EXPIRED,
        INVALID, SHOP_MISMATCH, SHOP_CODE_MISMATCH, REVOKED
    }

    /** Whether the shop code this install is bound to belongs to the licence. */
    public enum ShopBindResult { UNKNOWN, MATCH, MISMATCH }

    static final String CONFIG_KEY     = "license.key";
    static final String DB_MIRROR_KEY  = "license_key_enc";
    static final int    EXPIRY_WARNING_DAYS = 30;
    static final int    GRACE_DAYS          = 7;
    static final int    MAX_FAILED_ATTEMPTS = 5;
    static final long   LOCKOUT_MILLIS      = 15 * 60 * 1000L;

    private static LicenseManager instance;

    private LicenseFormatV3.Decoded license;
    private String        licenseKey;
    private LicenseStatus status = LicenseStatus.NOT_ACTIVATED;
    private String        revokeReason;
    private int           failedAttempts;
    private long          lockoutUntil;
    private byte[]        machineIdHash;

    /**
     * Loads immediately, so a new instance already reflects the stored key and any portal
     * revocation.
     */
    LicenseManager() {
        load();
    }

    public static synchronized LicenseManager getInstance() {
        if (instance == null) instance = new LicenseManager();
        return instance;
    }

    // ── Trust and identity ──────────────────────────────────────────────

    /** The vendor public keys that licences are verified against: none in this build. */
    public List<PublicKey> getTrustedPublicKeys() {
        return Collections.emptyList();
    }

    /** The 16-byte licence hash of this machine's fingerprint. */
    public synchronized byte[] getMachineIdHashBytes() {
        // Computed once and cached; a copy is returned so callers cannot alter the cached bytes.
        if (machineIdHash == null) machineIdHash = LicenseFormatV3.machineIdHash(machineFingerprint());
        return machineIdHash.clone();
    }

    /** This machine's ID as shown to the user when requesting a key (grouped Base32). */
    public String getMachineIdHash() {
        return LicenseFormatV3.encodeMachineIdHash(getMachineIdHashBytes());
    }

    /** Host name, OS, architecture and the first hardware address make up the fingerprint. */
    private static String machineFingerprint() {
        StringBuilder sb = new StringBuilder();
        // Field order and separators are part of the ID. Changing either changes every machine
        // hash, and keys issued for the old hash stop matching.
        sb.append(System.getProperty("os.name", "")).append('|')
          .append(System.getProperty("os.arch", "")).append('|');
        // A failed lookup leaves the field empty but keeps its separator, so later fields stay in
        // place.
        try { sb.append(InetAddress.getLocalHost().getHostName()); } catch (Exception ignored) { }
        sb.append('|');
        try {
            // Physical interfaces in index order, so VPN or virtual adapters do not change the ID.
            List<NetworkInterface> nics = Collections.list(NetworkInterface.getNetworkInterfaces());
            nics.sort(java.util.Comparator.comparingInt(NetworkInterface::getIndex));
            for (NetworkInterface ni : nics) {
                byte[] mac = ni.isLoopback() || ni.isVirtual() ? null : ni.getHardwareAddress();
                // Only the first usable hardware address counts. Later interfaces are ignored.
                if (mac != null && mac.length > 0) { sb.append(HexFormat.of().formatHex(mac)); break; }
            }
        } catch (Exception ignored) { }
        return sb.toString();
    }

    // ── Loading and activation ──────────────────────────────────────────

    private void load() {
        AppConfig cfg = AppConfig.getInstance();
        String key = cfg.getDecrypted(CONFIG_KEY, "");
        if (key.isBlank()) {
            // Fall back to the database mirror (kept across a database reset).
            String mirror = readMirror();
            if (mirror != null && !mirror.isBlank()) {
                // The mirror holds the stored encrypted form written by store(), so it is put back
                // raw and then decrypted.
                cfg.set(CONFIG_KEY, mirror);
                key = cfg.getDecrypted(CONFIG_KEY, "");
            }
        }
        if (!key.isBlank()) {
            // No shop code here, so only the install's verified shop code can reject the key on
            // load.
            LicenseStatus st = evaluate(key, null);
            // licenseKey is set only for a key that decoded and passed the checks. status still
            // records a refusal.
            if (license != null) licenseKey = key;
            status = st;
        }
        // A revocation recorded by the portal overrides whatever the stored key evaluates to.
        if ("REVOKED".equalsIgnoreCase(cfg.get("portal_license_status", ""))) {
            status = LicenseStatus.REVOKED;
        }
    }

    private static String readMirror() {
        try {
            return DatabaseManager.getInstance().getSetting(DB_MIRROR_KEY);
        } catch (Exception e) {
            return null;
        }
    }

    /** Activates a key without a shop code (licence info screen). */
    public boolean activateKey(String key) {
        return activateKey(key, null);
    }

    /**
     * Verifies {@code key} and, when a shop code is given, that the key was issued for it. On
     * success the key is stored and the status refreshed; on failure the status tells why, and
     * repeated failures lock activation out for a while.
     */
    public synchronized boolean activateKey(String key, String shopCode) {
        // Checked first, so attempts made during a lockout do not add to the failure count.
        if (getLockoutMessage() != null) return false;
        // A licence the portal revoked stays revoked for this run, whatever key is entered.
        if (status == LicenseStatus.REVOKED) return false;
        // evaluate() clears license, so the previous one is saved and restored when this attempt
        // fails.
        LicenseFormatV3.Decoded previous = license;
        // A null key is evaluated as an empty one.
        LicenseStatus st = evaluate(key == null ? "" : key.trim(), shopCode);
        if (st == LicenseStatus.VALID || st == LicenseStatus.EXPIRING_SOON
                || st == LicenseStatus.GRACE_PERIOD) {
            failedAttempts = 0;
            licenseKey = key.trim();
            status = st;
            store(licenseKey);
            LOG.info("License activated: " + st);
            return true;
        }
        license = previous;
        // status reports this attempt's refusal even though the previous licence is restored.
        // isLicensed() is therefore false until a later success.
        status = st;
        failedAttempts++;
        // After 5 straight failures, activation locks for 15 minutes. The count restarts from
        // zero, so another 5 failures are allowed after the lockout.
        if (failedAttempts >= MAX_FAILED_ATTEMPTS) {
            lockoutUntil = System.currentTimeMillis() + LOCKOUT_MILLIS;
            failedAttempts = 0;
        }
        LOG.warning("License activation refused: " + st);
        return false;
    }

    /** Decodes and checks a key; sets {@link #license} when it verifies. */
    private LicenseStatus evaluate(String key, String shopCode) {
        // Cleared first, so every refusal below leaves license null.
        license = null;
        LicenseFormatV3.Decoded d = LicenseFormatV3.verifyAndDecode(key, getTrustedPublicKeys());
        if (d == null) return LicenseStatus.INVALID;
        // A key issued for another machine reports INVALID, not a status of its own.
        if (!Arrays.equals(d.machineIdHash(), getMachineIdHashBytes())) return LicenseStatus.INVALID;
        // A blank shop code counts as none given.
        if (shopCode != null && !shopCode.isBlank()
                && !Arrays.equals(d.shopHash(), LicenseFormatV3.shopHash(shopCode))) {
            return LicenseStatus.SHOP_CODE_MISMATCH;
        }
        AppConfig cfg = AppConfig.getInstance();
        // Applies on every evaluation, including load, once the install's shop code is verified.
        if (cfg.isMysqlShopCodeVerified()
                && !Arrays.equals(d.shopHash(), LicenseFormatV3.shopHash(cfg.getMysqlShopCode()))) {
            return LicenseStatus.SHOP_MISMATCH;
        }
        license = d;
        return statusFromExpiry(d);
    }

    private static LicenseStatus statusFromExpiry(LicenseFormatV3.Decoded d) {
        if (d.permanent()) return LicenseStatus.VALID;
        // Days to expiry: +31 is VALID, +30 to 0 is EXPIRING_SOON, −1 to −7 is GRACE_PERIOD, and
        // −8 or less is EXPIRED.
        long days = ChronoUnit.DAYS.between(LocalDate.now(), d.expiryDate());
        if (days < -GRACE_DAYS) return LicenseStatus.EXPIRED;
        if (days < 0)           return LicenseStatus.GRACE_PERIOD;
        if (days <= EXPIRY_WARNING_DAYS) return LicenseStatus.EXPIRING_SOON;
        return LicenseStatus.VALID;
    }

    private static void store(String key) {
        AppConfig cfg = AppConfig.getInstance();
        cfg.setEncrypted(CONFIG_KEY, key);
        // The config file is saved before the mirror. A mirror failure is only logged and does not
        // undo the activation.
        cfg.save();
        try {
            // The mirror receives the stored encrypted value, not the plain key.
            DatabaseManager.getInstance().setSetting(DB_MIRROR_KEY, cfg.get(CONFIG_KEY));
        } catch (Exception e) {
            LOG.warning("License DB mirror not written: " + e.getMessage());
        }
    }

    /** Marks the licence revoked (the portal reported it); the app locks at the next check. */
    public synchronized void invalidateLicense(String reason) {
        // license is kept. isLicensed() turns false because it also requires a usable status.
        revokeReason = reason;
        status = LicenseStatus.REVOKED;
        LOG.warning("License invalidated" + (reason == null || reason.isBlank() ? "" : ": " + reason));
    }

    // ── State ───────────────────────────────────────────────────────────

    public synchronized LicenseStatus getStatus() { return status; }

    public synchronized boolean isLicensed() {
        // Both a decoded licence and a usable status are needed. A restored licence after a
        // refused attempt does not count.
        return license != null && (status == LicenseStatus.VALID
                || status == LicenseStatus.EXPIRING_SOON || status == LicenseStatus.GRACE_PERIOD);
    }

    public synchronized boolean isExpiringSoon() { return isLicensed() && status == LicenseStatus.EXPIRING_SOON; }

    public synchronized boolean isInGracePeriod() { return isLicensed() && status == LicenseStatus.GRACE_PERIOD; }

    public synchronized boolean isPermanent() { return license != null && license.permanent(); }

    public synchronized LocalDate getExpiryDate() { return license == null ? null : license.expiryDate(); }

    /** Days from today to the expiry date (negative once past); {@code Long.MAX_VALUE} if permanent or none. */
    public synchronized long daysUntilExpiry() {
        // Long.MAX_VALUE stands for "never expires", both when permanent and when there is no
        // licence.
        if (license == null || license.permanent()) return Long.MAX_VALUE;
        return ChronoUnit.DAYS.between(LocalDate.now(), license.expiryDate());
    }

    /** The licence's shop hash as 16 upper-case hex digits, or null without a licence. */
    public synchronized String getShopId() {
        return license == null ? null : HexFormat.of().withUpperCase().formatHex(license.shopHash());
    }

    /** True when {@code shopCode} is the shop the active licence was issued for. */
    public synchronized boolean verifyShopCode(String shopCode) {
        return license != null && shopCode != null && !shopCode.isBlank()
                && Arrays.equals(license.shopHash(), LicenseFormatV3.shopHash(shopCode));
    }

    /** Compares the verified shop code of this install with the licence's shop. */
    public synchronized ShopBindResult getShopBindState() {
        AppConfig cfg = AppConfig.getInstance();
        if (license == null || !cfg.isMysqlShopCodeVerified()) {
            // Without a licence or a verified code, only a load or activation that ended in
            // SHOP_MISMATCH reports MISMATCH.
            return status == LicenseStatus.SHOP_MISMATCH ? ShopBindResult.MISMATCH : ShopBindResult.UNKNOWN;
        }
        return verifyShopCode(cfg.getMysqlShopCode()) ? ShopBindResult.MATCH : ShopBindResult.MISMATCH;
    }

    /** The active key, for registering with the portal. */
    public synchronized Optional<String> licenseKeyForPortal() {
        return isLicensed() ? Optional.of(licenseKey) : Optional.empty();
    }

    /** Non-null while activation is locked out after repeated failures. */
    public synchronized String getLockoutMessage() {
        long left = lockoutUntil - System.currentTimeMillis();
        if (left <= 0) return null;
        // Rounds up to whole minutes: 61 seconds left shows 2, and 1 ms shows 1.
        long minutes = (left + 59_999) / 60_000;
        return "Too many failed activation attempts. Try again in " + minutes + " minute(s).";
    }

    public String getShopMismatchMessage() {
        return "This license belongs to a different shop than the one this installation is bound to ("
                + AppConfig.getInstance().getMysqlShopCode() + "). Contact your vendor.";
    }

    public String getShopCodeMismatchMessage() {
        return "The Shop Code does not match this license key. Check the code and try again.";
    }

    // ── AI gates ────────────────────────────────────────────────────────

    /** Licence first, then this shop's AI subscription: active, not expired, quota left. */
    public AiAccessResult checkAiAccess() {
        // Order matters: no subscription lookup happens without a licence.
        if (!isLicensed()) return AiAccessResult.NOT_LICENSED;
        AiSubscriptionDao dao = new AiSubscriptionDao();
        String shopId = getShopId();
        // Runs before the lookup, so the subscription read afterwards includes any reset it
        // applies.
        dao.resetMonthlyQuota(shopId);
        AiSubscription sub = dao.findByShopId(shopId);
        if (sub == null) return AiAccessResult.NO_SUBSCRIPTION;
        if (!sub.isActive() || sub.getAiTier() == AiSubscription.AiTier.NONE) return AiAccessResult.INACTIVE;
        if (sub.isExpired()) return AiAccessResult.EXPIRED;
        if (sub.isQuotaExceeded()) return AiAccessResult.QUOTA_EXCEEDED;
        return AiAccessResult.GRANTED;
    }

    /**
     * Only the exact value "1" enables the feature. Anything else, or a missing row, leaves it
     * off.
     */
    public boolean isImageAnalysisEnabled() { return "1".equals(aiConfig("image_analysis_enabled", "0")); }

    public boolean isVoiceInputEnabled() { return "1".equals(aiConfig("voice_input_enabled", "0")); }

    /** Queries one image analysis costs (super-admin setting, default 2). */
    public int getImageQueryCost() {
        try {
            // Values of zero or below become 1. A non-numeric value falls back to 2.
            return Math.max(1, Integer.parseInt(aiConfig("image_query_cost", "2").trim()));
        } catch (NumberFormatException e) {
            return 2;
        }
    }

    private static String aiConfig(String key, String def) {
        try (var ps = DatabaseManager.getInstance().getConnection().prepareStatement(
                "SELECT config_value FROM ai_product_config WHERE config_key=?")) {
            ps.setString(1, key);
            try (var rs = ps.executeQuery()) {
                // A null or blank value, a missing row, or any database error all give the
                // default.
                if (rs.next() && rs.getString(1) != null && !rs.getString(1).isBlank()) return rs.getString(1);
            }
        } catch (Exception e) {
            LOG.fine("ai config " + key + " unreadable: " + e.getMessage());
        }
        return def;
    }

    // ── Debug ───────────────────────────────────────────────────────────

    /** Ctrl+Shift+Alt+A: the licence state in a read-only dialog. */
    public void showDebugDialog(Stage owner) {
        String text;
        // The text is built under the lock, and the modal dialog is shown outside it, so waiting
        // on the dialog does not block other synchronized calls.
        synchronized (this) {
            text = "Status:           " + status
                 + "\nLicensed:         " + isLicensed()
                 + "\nMachine ID:       " + getMachineIdHash()
                 + "\nShop ID:          " + getShopId()
                 + "\nExpiry:           " + (isPermanent() ? "Permanent" : getExpiryDate())
                 + "\nShop bind:        " + getShopBindState()
                 + "\nTrusted keys:     " + getTrustedPublicKeys().size()
                 + "\nRevoke reason:    " + (revokeReason == null ? "-" : revokeReason)
                 + "\nLockout:          " + (getLockoutMessage() == null ? "-" : getLockoutMessage());
        }
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        if (owner != null) alert.initOwner(owner);
        alert.setTitle("License Debug");
        alert.setHeaderText("License diagnostics");
        TextArea area = new TextArea(text);
        area.setEditable(false);
        area.setStyle("-fx-font-family: monospace;");
        alert.getDialogPane().setContent(area);
        alert.showAndWait();
    }
}
