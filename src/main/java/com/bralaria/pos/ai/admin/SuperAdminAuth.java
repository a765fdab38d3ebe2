/*
 * Checks super admin credentials. The username and password are each compared as PBKDF2 hashes,
 * either against values in a per-OS properties file, with a TOTP code also required when that file
 * holds a secret, or against built-in bootstrap hashes when no file exists. Failures are counted
 * in static atomics shared by every caller. The third failure sets a lockout thirty minutes ahead,
 * during which authenticate refuses without checking anything, and only a successful login resets
 * the count.
 */
package com.bralaria.pos.ai.admin;

import com.eatthepath.otp.TimeBasedOneTimePasswordGenerator;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class SuperAdminAuth {

    private static final Logger LOG = Logger.getLogger(SuperAdminAuth.class.getName());
    private static final int PBKDF2_ITERATIONS = 100_000;
    private static final int MAX_ATTEMPTS = 3;
    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    private static final long LOCKOUT_MILLIS = 30 * 60 * 1000; // 30 min

    // Bootstrap hashes, used when no config file exists.
    // Computed using PBKDF2WithHmacSHA256, 256-bit, salt="KP_SALT_2024"
    private static final String BOOTSTRAP_USER_HASH   = hashPassword("bootstrap_admin", "KP_SALT_2024");
    /**
     * Both bootstrap hashes are computed once when the class loads, which costs two PBKDF2 runs of
     * 100,000 iterations each.
     */
    private static final String BOOTSTRAP_PASS_HASH   = hashPassword("CHANGE_ME_BOOTSTRAP_PASSWORD",  "KP_SALT_2024");

    /**
     * Only a successful login clears this count, so after a lockout ends a single further failure
     * pushes it past three and locks out again.
     */
    private static final AtomicInteger failedAttempts = new AtomicInteger(0);
    private static final AtomicLong lockoutUntil = new AtomicLong(0);

    private SuperAdminAuth() {}

    /**
     * Authenticate the super admin.
     *
     * @param username   plaintext username entered by user
     * @param password   plaintext password entered by user
     * @param totpCode   6-digit TOTP code (empty string if TOTP not set up yet)
     * @return true if credentials are valid
     */
    public static boolean authenticate(String username, String password, String totpCode) {
        // During a lockout this returns before any hashing, so even correct credentials fail and
        // the counter does not change.
        if (System.currentTimeMillis() < lockoutUntil.get()) {
            LOG.warning("Super admin login locked out until " +
                Instant.ofEpochMilli(lockoutUntil.get()));
            return false;
        }

        // Check custom credentials first (from config file)
        Properties cfg = loadConfig();
        boolean valid;
        if (cfg != null) {
            String storedUserHash = cfg.getProperty("admin.username.hash", "");
            String storedPassHash = cfg.getProperty("admin.password.hash", "");
            String totpSecret     = cfg.getProperty("admin.totp.secret", "");
            // verifyHash always applies the fixed salt, so the stored values must be hashPassword
            // output made with that same salt.
            valid = verifyHash(username, storedUserHash) && verifyHash(password, storedPassHash);
            // A TOTP code is demanded only when the file holds a non-blank secret; otherwise
            // totpCode is ignored.
            if (valid && !totpSecret.isBlank()) {
                valid = verifyTotp(totpSecret, totpCode);
            }
        } else {
            // Fallback to bootstrap credentials (first install)
            valid = verifyHash(username, BOOTSTRAP_USER_HASH) &&
                    verifyHash(password, BOOTSTRAP_PASS_HASH);
        }

        if (valid) {
            failedAttempts.set(0);
            return true;
        }

        // For example, failures one and two leave getRemainingAttempts at 2 and 1, and the third
        // sets lockoutUntil.
        int attempts = failedAttempts.incrementAndGet();
        if (attempts >= MAX_ATTEMPTS) {
            lockoutUntil.set(System.currentTimeMillis() + LOCKOUT_MILLIS);
            LOG.warning("Super admin locked out after " + attempts + " failed attempts.");
        }
        return false;
    }

    public static boolean isLockedOut() {
        return System.currentTimeMillis() < lockoutUntil.get();
    }

    /**
     * Reports 0 once three failures are counted, even after the lockout time has passed.
     */
    public static int getRemainingAttempts() {
        return Math.max(0, MAX_ATTEMPTS - failedAttempts.get());
    }

    // ---- Config management ----

    private static Properties loadConfig() {
        // Returns null only when there is no path or no file, which selects the bootstrap branch.
        // A read or parse error returns an empty Properties instead, so the stored hashes default
        // to empty strings and the bootstrap credentials are not used.
        try {
            Path cfgPath = getConfigPath();
            if (cfgPath == null || !Files.exists(cfgPath)) return null;
            Properties props = new Properties();
            try (BufferedReader reader = Files.newBufferedReader(cfgPath)) {
                props.load(reader);
            }
            return props;
        } catch (Exception e) {
            LOG.warning("Could not load admin config: " + e.getMessage());
            return new Properties();
        }
    }

    /**
     * Windows uses APPDATA, or the home folder when APPDATA is unset; macOS uses
     * Library/Application Support; any other OS uses a hidden folder in the home directory.
     */
    private static Path getConfigPath() {
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("win")) {
            String appData = System.getenv("APPDATA");
            if (appData == null) appData = System.getProperty("user.home");
            return Path.of(appData, "ByteLync", "bytelync_admin.cfg");
        }
        if (os.contains("mac")) {
            return Path.of(System.getProperty("user.home"),
                "Library", "Application Support", "ByteLync", "bytelync_admin.cfg");
        }
        return Path.of(System.getProperty("user.home"), ".bytelync", "bytelync_admin.cfg");
    }

    // ---- Cryptography ----

    static String hashPassword(String password, String salt) {
        try {
            // The salt is converted with the platform default charset, and the 256-bit result
            // encodes to 44 Base64 characters.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(), PBKDF2_ITERATIONS, 256);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            byte[] hash = factory.generateSecret(spec).getEncoded();
            return Base64.getEncoder().encodeToString(hash);
        } catch (Exception e) {
            // Any failure yields the empty string rather than an exception.
            return "";
        }
    }

    private static boolean verifyHash(String input, String storedHash) {
        String inputHash = hashPassword(input, "KP_SALT_2024");
        return inputHash.equals(storedHash);
    }

    private static boolean verifyTotp(String base64Secret, String code) {
        if (code == null || code.isBlank()) return false;
        try {
            byte[] secretBytes = Base64.getDecoder().decode(base64Secret);
            // The stored secret is Base64-decoded and used as an HmacSHA1 key with a 30-second
            // step.
            Key key = new SecretKeySpec(secretBytes, "HmacSHA1");
            TimeBasedOneTimePasswordGenerator totp =
                new TimeBasedOneTimePasswordGenerator(Duration.ofSeconds(30));
            Instant now = Instant.now();
            // A non-numeric code throws NumberFormatException, which the catch below turns into
            // false; a leading zero is harmless because "012345" parses to the same int the
            // generator returns.
            int inputCode = Integer.parseInt(code.trim());
            // Accept current window and one window before/after (±30s tolerance)
            for (int i = -1; i <= 1; i++) {
                // Tries now − 30 s, now, and now + 30 s, in that order.
                int generated = totp.generateOneTimePassword(key, now.plusSeconds(i * 30));
                if (generated == inputCode) return true;
            }
            return false;
        } catch (Exception e) {
            LOG.warning("TOTP verification error: " + e.getMessage());
            return false;
        }
    }
}
