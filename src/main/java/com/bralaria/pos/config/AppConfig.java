package com.bralaria.pos.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Application configuration manager.
 * Reads/writes config.properties from the user's AppData folder.
 */
public class AppConfig {

    private static final Logger LOG = Logger.getLogger(AppConfig.class.getName());
    private static AppConfig instance;

    // AES-GCM authenticated encryption.
    // Stored format: "ENC2:" + Base64(IV[12] + AES-GCM(plaintext) + TAG[16])
    // Legacy format "ENC:" (AES-128-ECB) is still accepted on read for backward compatibility.
    private static final String ENC_PREFIX  = "ENC:";
    private static final String ENC2_PREFIX = "ENC2:";
    private static final int    GCM_IV_LENGTH = 12;   // 96-bit IV
    private static final int    GCM_TAG_BITS  = 128;  // 128-bit authentication tag

    // App-level secret for config field encryption.
    // Taken from the BILLKARO_CONFIG_SECRET environment variable when set,
    // otherwise the built-in default is used.
    private static final String APP_SECRET = System.getenv()
            .getOrDefault("BILLKARO_CONFIG_SECRET", "CONFIG_SECRET_PLACEHOLDER");

    // ── Default AI Portal connection ──
    // Token is stored already encrypted (ENC2: format).
    private static final String DEFAULT_AI_PORTAL_URL       = "https://portal.example";
    private static final String DEFAULT_AI_PORTAL_TOKEN_ENC = "ENC2:CoMq9ecYbFc4SyvnpFj7QlgQXOMugZuUd/H3AujeXbVUroVKwnmLagBlpL/YTAWo3b1EUMmpS2zPihBG";

    private final Properties props = new Properties();
    private final Path configPath;

    private AppConfig() {
        configPath = getAppDataPath().resolve("config.properties");
        load();
    }

    public static synchronized AppConfig getInstance() {
        if (instance == null) instance = new AppConfig();
        return instance;
    }

    /** App data folder: %APPDATA%\BillKaro on Windows */
    public Path getAppDataPath() {
        return resolveAppDataPath();
    }

    static Path resolveAppDataPath() {
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("win")) {
            return resolveWindowsAppData();
        } else if (os.contains("mac")) {
            return Paths.get(System.getProperty("user.home"), "Library", "Application Support", "BillKaro");
        } else {
            return Paths.get(System.getProperty("user.home"), ".billkaro");
        }
    }

    private static Path resolveWindowsAppData() {
        // Primary: APPDATA → C:\Users\<user>\AppData\Roaming
        String appData = System.getenv("APPDATA");
        if (appData != null && !appData.isBlank()) {
            return Paths.get(appData, "BillKaro");
        }

        // Fallback 1: derive Roaming from LOCALAPPDATA
        //   LOCALAPPDATA = …\AppData\Local  →  Roaming is sibling
        String localAppData = System.getenv("LOCALAPPDATA");
        if (localAppData != null && !localAppData.isBlank()) {
            // getParent() is null when LOCALAPPDATA is a root path such as "C:\", and this line
            // would then throw a NullPointerException.
            Path roaming = Paths.get(localAppData).getParent().resolve("Roaming");
            if (Files.isDirectory(roaming)) {
                System.err.println("[BillKaro] APPDATA not set — using LOCALAPPDATA fallback: " + roaming);
                return roaming.resolve("BillKaro");
            }
        }

        // Fallback 2: build from USERPROFILE
        String userProfile = System.getenv("USERPROFILE");
        if (userProfile != null && !userProfile.isBlank()) {
            Path roaming = Paths.get(userProfile, "AppData", "Roaming");
            System.err.println("[BillKaro] APPDATA not set — using USERPROFILE fallback: " + roaming);
            return roaming.resolve("BillKaro");
        }

        // Last resort: user.home → derive AppData\Roaming
        String userHome = System.getProperty("user.home");
        System.err.println("[BillKaro] APPDATA/USERPROFILE not set — using user.home fallback: " + userHome);
        return Paths.get(userHome, "AppData", "Roaming", "BillKaro");
    }

    private void load() {
        try {
            // Ensure APPDATA folder exists
            Files.createDirectories(getAppDataPath());

            // Settings from an existing file are kept. Only the backup password upgrade and the
            // blank AI portal keys are filled in, and the file is rewritten only when something
            // changed.
            if (Files.exists(configPath)) {
                try (InputStream in = Files.newInputStream(configPath)) {
                    props.load(in);
                }
                ensureBackupPassword();
                // applyAiPortalDefaults only reports changes, so the save happens here.
                // ensureBackupPassword saves on its own.
                if (applyAiPortalDefaults()) save();
                LOG.info("Config loaded from: " + configPath);
            } else {
                // On first run every default is written and then saved, so the file exists on the
                // next start.
                setDefaults();
                save();
            }
        } catch (IOException e) {
            // If reading or creating the folder fails, the app runs on in-memory defaults and
            // nothing is saved here. A later save() may still fail the same way.
            LOG.warning("Config load error: " + e.getMessage());
            setDefaults();
        }
    }

    // Upgrade any installs that still hold the old backup password
    private void ensureBackupPassword() {
        // An unreadable value also comes back as "" and gets replaced, so a secret change resets
        // the backup password.
        String current = getDecrypted("backup.secret.password", "");
        if (current.isEmpty() || current.equals("OLD_BACKUP_PASSWORD_PLACEHOLDER")) {
            setEncrypted("backup.secret.password", "BACKUP_PASSWORD_PLACEHOLDER");
            save();
        }
    }

    private void setDefaults() {
        // App identity
        props.setProperty("app.name", "BillKaro");
        props.setProperty("app.language", "en");

        // Theme
        props.setProperty("app.primary.color", "#1B4332");
        props.setProperty("app.accent.color", "#27AE60");
        props.setProperty("app.table.selection.color", "#1B4332");

        // Shop
        props.setProperty("shop.name", "My Agri Shop");
        props.setProperty("shop.address", "123 Main Street, Karachi");
        props.setProperty("shop.phone", "+92-300-0000000");
        props.setProperty("shop.email", "info@store.example");

        // Date format
        props.setProperty("app.date.format", "dd MMM yyyy");
        props.setProperty("app.datetime.format", "dd MMM yyyy HH:mm:ss");
        // POS
        props.setProperty("pos.autoDiscount.enabled", "false");

        // Ledger color scheme
        props.setProperty("ledger.color.dr", "#E74C3C");
        props.setProperty("ledger.color.cr", "#27AE60");
        props.setProperty("ledger.color.supp.cr", "#E67E22");
        props.setProperty("ledger.color.supp.dr", "#27AE60");
        props.setProperty("ledger.color.bal", "#2980B9");

        // Database backup
        setEncrypted("backup.secret.password", "BACKUP_PASSWORD_PLACEHOLDER");
        props.setProperty("backup.mysql.enabled",     "false");

        // Prefilled MySQL config.
        // host/port/username = LOCAL fallback (backup.mysql.*)
        // Portal keys (portal_backup_mysql_*) are left unset here, so the
        // resolver falls back to the local keys.
        props.setProperty("backup.mysql.host",        "");
        props.setProperty("backup.mysql.port",        "3306");
        props.setProperty("backup.mysql.username",    "");
        props.setProperty("backup.mysql.shop.code",   "SHOP0001");

        // AI Portal — only set if not already saved (never overwrite a user-customised value).
        applyAiPortalDefaults();
    }

    /**
     * Populates ai.portal.url and ai.portal.token with the built-in defaults
     * only when the keys are blank — preserving any value the user has set.
     * Returns {@code true} if anything was written (caller decides whether to save).
     */
    private boolean applyAiPortalDefaults() {
        boolean changed = false;
        // A URL made only of whitespace counts as unset and is overwritten.
        if (!DEFAULT_AI_PORTAL_URL.isEmpty() && get("ai.portal.url", "").trim().isEmpty()) {
            set("ai.portal.url", DEFAULT_AI_PORTAL_URL);
            changed = true;
        }
        // The token is checked after decryption. A stored token that fails to decrypt counts as
        // empty and is replaced with the built-in encrypted one.
        if (!DEFAULT_AI_PORTAL_TOKEN_ENC.isEmpty() && getDecrypted("ai.portal.token", "").isEmpty()) {
            set("ai.portal.token", DEFAULT_AI_PORTAL_TOKEN_ENC);   // already ENC2: formatted
            changed = true;
        }
        return changed;
    }

    public void save() {
        // This writes straight over the file. An I/O error partway can leave it truncated, and the
        // error is only logged, never thrown.
        try (OutputStream out = Files.newOutputStream(configPath)) {
            props.store(out, "BillKaro Configuration");
        } catch (IOException e) {
            LOG.warning("Config save error: " + e.getMessage());
        }
    }

    /** Reload config from disk (call after restore to get new shop settings) */
    public void reload() {
        load();
    }

    // ---- Generic get/set ----
    public String get(String key)                        { return props.getProperty(key, ""); }
    public String get(String key, String def)            { return props.getProperty(key, def); }
    public void   set(String key, String value)          { props.setProperty(key, value); }

    // ---- AES-GCM secret encryption ----

    /** Stores {@code value} in encrypted form under key {@code key}. */
    public void setEncrypted(String key, String value) {
        // A null or empty value clears the key. That reads back as "", so getDecrypted returns the
        // caller's default.
        if (value == null || value.isEmpty()) { set(key, ""); return; }
        String encrypted = encryptedValue(value);
        // A null result means encryption failed, and the secret is then stored in plain text.
        // getDecrypted still reads it through its unprefixed path.
        if (encrypted != null) {
            set(key, encrypted);
        } else {
            // fallback: store plain-text with log warning
            LOG.warning("Encrypt failed for key " + key + ", storing plain-text");
            set(key, value);
        }
    }

    /**
     * Returns the encrypted storage string (ENC2: + Base64(IV + ciphertext + tag))
     * for the given plaintext, or {@code null} on crypto error.
     * Uses AES-GCM with a 128-bit key derived from APP_SECRET via SHA-256.
     */
    public static String encryptedValue(String value) {
        // Each call draws a fresh random 12-byte IV, so encrypting the same value twice gives
        // different strings. GCM must never reuse an IV under one key, and all values here share
        // one key.
        try {
            byte[] iv = new byte[GCM_IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, deriveKey(),
                    new GCMParameterSpec(GCM_TAG_BITS, iv));
            // The output of doFinal is the ciphertext with the 16-byte tag on the end. For an
            // N-byte plaintext the stored blob is 12 + N + 16 bytes before Base64; a 5-byte value
            // makes 33 bytes, which becomes 44 Base64 characters.
            byte[] ciphertext = c.doFinal(value.getBytes());
            byte[] combined   = new byte[iv.length + ciphertext.length];
            System.arraycopy(iv,         0, combined, 0,         iv.length);
            System.arraycopy(ciphertext, 0, combined, iv.length, ciphertext.length);
            return ENC2_PREFIX + Base64.getEncoder().encodeToString(combined);
        } catch (Exception e) {
            LOG.warning("AES-GCM encrypt failed: " + e.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * Returns plaintext for a key. Supports both "ENC2:" (AES-GCM, current) and
     * "ENC:" (AES-128-ECB, legacy) formats so existing installations keep working.
     */
    public String getDecrypted(String key, String def) {
        String raw = get(key, "");
        if (raw.isEmpty()) return def;

        // ENC2 must be tested before ENC. "ENC2:" does not start with "ENC:", but keeping the
        // newer format first stops a later prefix change from sending GCM data down the legacy
        // path.
        if (raw.startsWith(ENC2_PREFIX)) {
            try {
                byte[] combined   = Base64.getDecoder().decode(raw.substring(ENC2_PREFIX.length()));
                // The first 12 bytes are the IV and the rest is ciphertext plus tag. If the blob
                // is shorter than 12 bytes, copyOf pads it with zeros, the tag check fails and def
                // is returned.
                byte[] iv         = Arrays.copyOf(combined, GCM_IV_LENGTH);
                byte[] ciphertext = Arrays.copyOfRange(combined, GCM_IV_LENGTH, combined.length);
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                c.init(Cipher.DECRYPT_MODE, deriveKey(),
                        new GCMParameterSpec(GCM_TAG_BITS, iv));
                // A wrong key, a changed secret or an edited value fails the tag check, throws,
                // and falls through to the default. A failure is never returned as garbage.
                return new String(c.doFinal(ciphertext));
            } catch (Exception e) {
                LOG.warning("GCM decrypt failed for key " + key + ", returning default");
                return def;
            }
        }

        if (raw.startsWith(ENC_PREFIX)) {
            // Legacy AES-128-ECB — decrypt for backward compat; new saves will use GCM
            try {
                byte[] decoded = Base64.getDecoder().decode(raw.substring(ENC_PREFIX.length()));
                // "AES" with no mode uses the provider default transformation. That matches how
                // legacy ENC values were written, so it must not be changed to another mode.
                Cipher c = Cipher.getInstance("AES");
                c.init(Cipher.DECRYPT_MODE, deriveKey());
                return new String(c.doFinal(decoded));
            } catch (Exception e) {
                LOG.warning("Legacy decrypt failed for key " + key + ", returning default");
                return def;
            }
        }

        // A value with no prefix is returned as it is. This also covers the case where
        // setEncrypted fell back to plain text.
        return raw; // unencrypted legacy value (plain-text)
    }

    /** Derives a 128-bit AES key from APP_SECRET using SHA-256 (first 16 bytes). */
    private static SecretKeySpec deriveKey() throws Exception {
        // The key comes only from APP_SECRET. Changing BILLKARO_CONFIG_SECRET makes every stored
        // ENC and ENC2 value, including the built-in default token, unreadable, and they read back
        // as their defaults.
        MessageDigest sha  = MessageDigest.getInstance("SHA-256");
        // Only the first 16 bytes of the 32-byte SHA-256 digest are kept, which gives AES-128.
        // getBytes uses the platform charset, so non-ASCII secrets can derive different keys on
        // different hosts.
        byte[]        keyBytes = java.util.Arrays.copyOf(sha.digest(APP_SECRET.getBytes()), 16);
        return new SecretKeySpec(keyBytes, "AES");
    }

    // ---- Convenience getters ----
    public String getAppName()             { return get("app.name", "BillKaro"); }
    public String getLanguage()            { return get("app.language", "en"); }
    public String getPrimaryColor()        { return get("app.primary.color", "#1B4332"); }
    public String getAccentColor()         { return get("app.accent.color", "#27AE60"); }
    public String getTableSelectionColor() { return get("app.table.selection.color", "#1B4332"); }
    public String getShopName()            { return get("shop.name", "My Agri Shop"); }
    public String getShopAddress()         { return get("shop.address", ""); }
    public String getShopPhone()           { return get("shop.phone", ""); }
    public String getShopEmail()           { return get("shop.email", ""); }
    /**
     * Throws NumberFormatException if tax.rate holds text that is not a number.
     */
    public double getTaxRate()             { return Double.parseDouble(get("tax.rate", "0")); }

    // ---- Ledger labels and colors (per language, configurable) ----

    /**
     * Returns the translated label for a ledger column or balance key.
     * Looks up {@code ledger.<key>.<lang>} (e.g. en, ur).
     * Falls back to {@code fallback} when the key is missing or blank.
     */
    public String ledgerLabel(String key, String fallback) {
        String lang = getLanguage();
        String val  = get("ledger." + key + "." + lang, "");
        return val.isBlank() ? fallback : val;
    }

    /**
     * Returns the translated balance *term* for a key.
     * Looks up {@code ledger.term.<key>.<lang>}.
     * Falls back to {@code fallback} when not configured.
     */
    public String ledgerTerm(String key, String fallback) {
        String lang = getLanguage();
        String val  = get("ledger.term." + key + "." + lang, "");
        return val.isBlank() ? fallback : val;
    }

    /**
     * Returns the hex color for a ledger key.
     * Looks up {@code ledger.color.<key>}.
     * Falls back to {@code defaultHex} when not configured.
     */
    public String ledgerColor(String key, String defaultHex) {
        return get("ledger.color." + key, defaultHex);
    }

    public void setLanguage(String lang)   { set("app.language", lang); save(); }

    /** Returns true if the installment feature is enabled. */
    public boolean isInstallmentsEnabled() {
        // Only the exact string "1" enables this. "true" or "yes" count as off. The vendor SKU
        // flag below uses "true" instead.
        return "1".equals(get("feature.installments.enabled", "0"));
    }

    public void setInstallmentsEnabled(boolean enabled) {
        set("feature.installments.enabled", enabled ? "1" : "0");
        save();
    }

    /** Returns true if multi-unit is enabled. Default: off. */
    public boolean isMultiUnitEnabled() {
        return "1".equals(get("feature.multi_unit.enabled", "0"));
    }

    public void setMultiUnitEnabled(boolean enabled) {
        set("feature.multi_unit.enabled", enabled ? "1" : "0");
        save();
    }

    /** Returns true if selling items with 0 or negative live stock is allowed. Default: off. */
    public boolean isNegativeStockSaleEnabled() {
        return "1".equals(get("feature.negative_stock_sale.enabled", "0"));
    }

    public void setNegativeStockSaleEnabled(boolean enabled) {
        set("feature.negative_stock_sale.enabled", enabled ? "1" : "0");
        save();
    }

    /** Returns true if stock count is shown in the POS sale screen. Default: on. */
    public boolean isPosShowStockEnabled() {
        return "1".equals(get("feature.pos.show_stock.enabled", "1"));
    }

    public void setPosShowStockEnabled(boolean enabled) {
        set("feature.pos.show_stock.enabled", enabled ? "1" : "0");
        save();
    }

    /** Returns true if expiry date is shown in the POS sale screen. Default: on. */
    public boolean isPosShowExpiryEnabled() {
        return "1".equals(get("feature.pos.show_expiry.enabled", "1"));
    }

    public void setPosShowExpiryEnabled(boolean enabled) {
        set("feature.pos.show_expiry.enabled", enabled ? "1" : "0");
        save();
    }

    /** Returns true if vendor-specific SKU fields are enabled. Default: off. */
    public boolean isVendorSkuEnabled() {
        return "true".equals(get("feature.product.vendor_sku.enabled", "false"));
    }

    public void setVendorSkuEnabled(boolean enabled) {
        set("feature.product.vendor_sku.enabled", enabled ? "true" : "false");
        save();
    }

    /** Returns true if cloud sync v2 is enabled. Default: off. */
    public boolean isCloudSyncV2Enabled() {
        return "1".equals(get("feature.cloud_sync_v2.enabled", "0"));
    }

    /** Saved straight away, so the stored flag already matches when the sync mode changes. */
    public void setCloudSyncV2Enabled(boolean enabled) {
        set("feature.cloud_sync_v2.enabled", enabled ? "1" : "0");
        save();
    }

    // ---- Backup password verification ----
    public boolean verifyBackupPassword(String plainText) {
        if (plainText == null) return false;
        return plainText.equals(getDecrypted("backup.secret.password", ""));
    }

    // ---- MySQL sync ----
    public boolean isMysqlBackupEnabled() {
        // Active portal MySQL settings count as enabled regardless of the local flag.
        if (isPortalMysqlActive()) return true;
        return Boolean.parseBoolean(get("backup.mysql.enabled", "false"));
    }
    public String getMysqlHost()        { return effectiveMysqlHost(); }
    public int    getMysqlPort()        { return effectiveMysqlPort(); }
    public String getMysqlUsername()    { return effectiveMysqlUsername(); }
    public String getMysqlPassword()    { return effectiveMysqlPassword(); }
    public String getMysqlShopCode()    { return get("backup.mysql.shop.code", "SHOP0001"); }
    /**
     * The schema name follows the shop code, so changing the code points to a different schema.
     */
    public String getMysqlSchemaName()  { return "billkaro_" + getMysqlShopCode(); }

    // Local credentials (backup.mysql.*), ignoring any portal-pushed values.
    public String getLocalMysqlHost()     { return get("backup.mysql.host", ""); }
    public int    getLocalMysqlPort() {
        try { return Integer.parseInt(get("backup.mysql.port", "3306")); }
        catch (Exception e) { return 3306; }
    }
    public String getLocalMysqlUsername() { return get("backup.mysql.username", ""); }
    public String getLocalMysqlPassword() { return getDecrypted("backup.mysql.password", ""); }

    /** True when portal-pushed MySQL settings are marked active. */
    public boolean isPortalMysqlActive() {
        return "1".equals(get("portal_backup_mysql_active", "0"));
    }

    /** True when MySQL was configured locally (local credentials take priority). */
    public boolean isLocalMysqlOverride() {
        return "true".equals(get("backup.mysql.local_override", "false"));
    }

    public void clearLocalMysqlOverride() {
        set("backup.mysql.local_override", "false");
        save();
    }

    /** Portal-provided creds are in use unless locally overridden. */
    private boolean preferLocal() {
        // Portal values apply only when the portal is active and there is no local override. Every
        // saveMysqlConfig call sets the override, so after a local save the portal values are
        // ignored until clearLocalMysqlOverride runs.
        return isLocalMysqlOverride() || !isPortalMysqlActive();
    }

    private String effectiveMysqlHost() {
        if (!preferLocal()) {
            String v = get("portal_backup_mysql_host", "").trim();
            if (!v.isEmpty()) return v;
        }
        return get("backup.mysql.host", "");
    }
    private int effectiveMysqlPort() {
        if (!preferLocal()) {
            String v = get("portal_backup_mysql_port", "").trim();
            if (!v.isEmpty()) {
                // A portal port that is not a number is ignored and the local port is used. If
                // that also fails to parse, 3306 is used.
                try { return Integer.parseInt(v); } catch (Exception ignore) {}
            }
        }
        try { return Integer.parseInt(get("backup.mysql.port", "3306")); }
        catch (Exception e) { return 3306; }
    }
    private String effectiveMysqlUsername() {
        if (!preferLocal()) {
            String v = get("portal_backup_mysql_username", "").trim();
            if (!v.isEmpty()) return v;
        }
        return get("backup.mysql.username", "");
    }
    private String effectiveMysqlPassword() {
        if (!preferLocal()) {
            // The portal password is read decrypted. An empty or undecryptable value falls back to
            // the local password.
            String v = getDecrypted("portal_backup_mysql_password", "");
            if (!v.isEmpty()) return v;
        }
        return getDecrypted("backup.mysql.password", "");
    }

    public boolean isMysqlShopCodeVerified() {
        return Boolean.parseBoolean(get("backup.mysql.shop.code.verified", "false"));
    }

    /** Stores the verified shop code; saveMysqlConfig then leaves it unchanged. */
    public void setMysqlShopCodeVerified(String shopCode) {
        // A null or blank code is ignored. Codes are stored trimmed and in upper case, the same as
        // in saveMysqlConfig.
        if (shopCode == null || shopCode.isBlank()) return;
        set("backup.mysql.shop.code", shopCode.trim().toUpperCase());
        set("backup.mysql.shop.code.verified", "true");
        save();
    }

    /** Save all settings except shop code if verified (locked). */
    public void saveMysqlConfig(String host, int port, String user, String pass,
                                String shopCode, boolean enabled) {
        set("backup.mysql.host",     host.trim());
        set("backup.mysql.port",     String.valueOf(port));
        set("backup.mysql.username", user.trim());
        // An empty pass keeps the stored password, so the password cannot be cleared through this
        // method. A null host, user, pass or shopCode throws.
        if (!pass.isEmpty()) setEncrypted("backup.mysql.password", pass);
        // Only update shop code if not yet verified
        if (!isMysqlShopCodeVerified()) {
            set("backup.mysql.shop.code", shopCode.trim().toUpperCase());
        }
        set("backup.mysql.enabled",        String.valueOf(enabled));
        set("backup.mysql.local_override", "true");  // mark as locally configured
        save();
    }

    // -------------------------------------------------------------------------
    // AI Portal connection — stored in the same config.properties.
    // Token is encrypted at rest using the same AES-GCM (ENC2:) as MySQL passwords.
    // -------------------------------------------------------------------------

    /** Portal base URL, e.g. "https://admin.example.com". */
    public String getAiPortalUrl() {
        return get("ai.portal.url", "");
    }

    /** Save portal URL (plain text — not a secret). */
    public void saveAiPortalUrl(String url) {
        set("ai.portal.url", url.trim());
        save();
    }

    /** Portal registration token — decrypted on read. */
    public String getAiPortalToken() {
        return getDecrypted("ai.portal.token", "");
    }

    /**
     * Save portal token encrypted at rest (AES-GCM).
     * The caller passes plain text; setEncrypted() wraps it with ENC2: automatically.
     */
    public void saveAiPortalToken(String token) {
        // A null token throws here. An empty token, after trimming, clears the key, and the next
        // load puts the default token back.
        setEncrypted("ai.portal.token", token.trim());
        save();
    }
}
