package com.bralaria.pos.ai.admin;

import com.bralaria.pos.licensing.Base32Crockford;
import com.bralaria.pos.licensing.LicenseManager;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * Challenge/response local unlock for the Super Admin Portal.
 *
 * <p>Flow:
 * <ol>
 *   <li>{@link #newChallenge()} draws a random nonce and renders
 *   {@code v1 | machineIdHash(16B) | nonce(8B)} as a grouped code.</li>
 *   <li>A portal admin signs the challenge and returns an unlock code.</li>
 *   <li>{@link #verify(String)} checks the Ed25519 signature against the
 *   trusted keys, that the signed machine matches THIS install, and
 *   that its nonce matches the pending challenge — the nonce is single-use.</li>
 * </ol>
 *
 * Wire format: unlock code = {@code raw + ed25519 sig(64)}; raw =
 * {@code version(1) | machineIdHash(16) | nonce(8) | reserved(8) |
 * issuerAdminId(4 BE)}. Signed under domain tag
 * {@code "BILLKARO-SUPERADMIN-UNLOCK-V1\0"}.
 */
public final class SuperAdminUnlock {

    private static final Logger LOG = Logger.getLogger(SuperAdminUnlock.class.getName());

    static final byte VERSION = 0x01;
    static final int MACHINE_HASH_LEN = 16;
    static final int NONCE_LEN = 8;
    /**
     * version(1) + machine hash(16) + nonce(8) = 25 bytes.
     */
    static final int CHALLENGE_LEN = 1 + MACHINE_HASH_LEN + NONCE_LEN;        // 25
    /**
     * 25 challenge bytes + reserved(8) + issuer id(4) = 37; a full unlock code is 37 + 64 = 101
     * bytes.
     */
    static final int PAYLOAD_LEN = 1 + MACHINE_HASH_LEN + NONCE_LEN + 8 + 4;  // 37
    static final int SIG_LEN = 64;
    /**
     * The domain tag is fed to the verifier before the payload, so a signature counts only if it
     * was made over these exact bytes plus the payload.
     */
    static final byte[] DOMAIN =
            "BILLKARO-SUPERADMIN-UNLOCK-V1\0".getBytes(StandardCharsets.US_ASCII);

    /** A pending challenge goes stale after this long (15 minutes). */
    static final long CHALLENGE_TTL_NANOS = TimeUnit.MINUTES.toNanos(15);
    /** Wrong-code attempts before a 30-minute lockout. */
    static final int MAX_ATTEMPTS = 3;
    static final long LOCKOUT_NANOS = TimeUnit.MINUTES.toNanos(30);

    private static SuperAdminUnlock instance;

    /** Outcome of a {@link #verify} attempt. */
    public record Result(boolean ok, long issuerAdminId, String message) {
        static Result fail(String message) { return new Result(false, -1, message); }
    }

    private final Supplier<List<PublicKey>> trustedKeys;
    private final Supplier<byte[]> machineIdHash;
    private final LongSupplier nanoClock;
    private final java.security.SecureRandom random = new java.security.SecureRandom();

    private byte[] pendingNonce;      // null = no active challenge
    private long pendingIssuedAtNanos;
    private int failedAttempts;
    private long lockoutUntilNanos;
    private boolean lockedOut;

    SuperAdminUnlock(Supplier<List<PublicKey>> trustedKeys,
                     Supplier<byte[]> machineIdHash,
                     LongSupplier nanoClock) {
        this.trustedKeys = trustedKeys;
        this.machineIdHash = machineIdHash;
        this.nanoClock = nanoClock;
    }

    /**
     * Built lazily on first call; synchronized so concurrent callers share one instance and one
     * attempt counter.
     */
    public static synchronized SuperAdminUnlock getInstance() {
        if (instance == null) {
            LicenseManager lm = LicenseManager.getInstance();
            instance = new SuperAdminUnlock(lm::getTrustedPublicKeys,
                    lm::getMachineIdHashBytes, System::nanoTime);
        }
        return instance;
    }

    /**
     * Draw a fresh nonce and return the challenge code to display — grouped in
     * fives ("XXXXX-XXXXX-…"). Invalidates any previously displayed code.
     */
    public synchronized String newChallenge() {
        byte[] nonce = new byte[NONCE_LEN];
        random.nextBytes(nonce);
        // Replacing the nonce invalidates any earlier challenge, and the TTL restarts from now.
        pendingNonce = nonce;
        pendingIssuedAtNanos = nanoClock.getAsLong();
        byte[] body = ByteBuffer.allocate(CHALLENGE_LEN)
                .put(VERSION)
                .put(requireMachineHash())
                .put(nonce)
                .array();
        // 25 bytes encode to 40 Base32 characters, shown as eight dash-separated groups of five.
        return group(Base32Crockford.encode(body));
    }

    /**
     * Verify a code the rep entered. A matching, in-TTL, correctly-signed code
     * for this machine consumes the nonce (single-use) and returns ok.
     */
    public synchronized Result verify(String code) {
        // While locked, the code is not even decoded, and the failure counter does not grow.
        if (isLockedOut()) {
            return Result.fail("Too many failed attempts. Locked for 30 minutes.");
        }
        Result r = check(code);
        if (r.ok()) {
            // Clearing the nonce makes a successful code single-use; replaying it gives "No active
            // challenge".
            pendingNonce = null;
            failedAttempts = 0;
            LOG.info("Super Admin unlocked by portal admin #" + r.issuerAdminId());
        } else {
            LOG.warning("Super Admin unlock rejected: " + r.message());
            // Every kind of rejection counts, including a missing or expired challenge. On the
            // third, the pending challenge is also dropped, so a new one is needed after the
            // lockout.
            if (++failedAttempts >= MAX_ATTEMPTS) {
                lockedOut = true;
                lockoutUntilNanos = nanoClock.getAsLong() + LOCKOUT_NANOS;
                pendingNonce = null;
                LOG.warning("Super Admin unlock locked out after "
                        + failedAttempts + " failed attempts.");
            }
        }
        return r;
    }

    public synchronized boolean isLockedOut() {
        // The nanoTime values are compared by subtraction rather than a < b so the check stays
        // correct if the counter wraps.
        if (lockedOut && nanoClock.getAsLong() - lockoutUntilNanos >= 0) {
            lockedOut = false;
            // Once the lockout expires, the full three attempts are restored.
            failedAttempts = 0;
        }
        return lockedOut;
    }

    public synchronized int remainingAttempts() {
        return isLockedOut() ? 0 : Math.max(0, MAX_ATTEMPTS - failedAttempts);
    }

    private Result check(String code) {
        if (pendingNonce == null) {
            return Result.fail("No active challenge. Open the screen again.");
        }
        // An expired challenge is discarded here, so later attempts report "No active challenge"
        // rather than expiry.
        if (nanoClock.getAsLong() - pendingIssuedAtNanos > CHALLENGE_TTL_NANOS) {
            pendingNonce = null;
            return Result.fail("The challenge expired (15 minutes). Open the screen again for a new one.");
        }
        byte[] blob;
        try {
            blob = Base32Crockford.decode(normalize(code));
        } catch (RuntimeException e) {
            return Result.fail("The unlock code is not valid.");
        }
        // Anything but exactly 101 decoded bytes is rejected before signature work.
        if (blob.length != PAYLOAD_LEN + SIG_LEN) {
            return Result.fail("The unlock code is not valid.");
        }
        byte[] payload = Arrays.copyOfRange(blob, 0, PAYLOAD_LEN);
        byte[] sig = Arrays.copyOfRange(blob, PAYLOAD_LEN, blob.length);

        if (payload[0] != VERSION) {
            return Result.fail("The unlock code is not valid.");
        }
        // The signature is checked before the payload fields are read, so machine and nonce
        // messages appear only for correctly signed codes.
        if (!signatureValid(payload, sig)) {
            // Reveals nothing about which part was wrong.
            return Result.fail("The unlock code is not valid.");
        }
        // Reading starts past the version byte, at offset 1.
        ByteBuffer payloadBuffer = ByteBuffer.wrap(payload, 1, PAYLOAD_LEN - 1);
        byte[] mid = new byte[MACHINE_HASH_LEN];
        byte[] nonce = new byte[NONCE_LEN];
        payloadBuffer.get(mid).get(nonce);
        payloadBuffer.getLong(); // reserved, not checked
        // The 4-byte issuer is read as unsigned, so 0xFFFFFFFF yields 4294967295, not -1.
        long issuer = Integer.toUnsignedLong(payloadBuffer.getInt());

        // Constant-time comparisons for both the machine hash and the nonce.
        if (!MessageDigest.isEqual(mid, requireMachineHash())) {
            return Result.fail("This unlock code was issued for a different computer.");
        }
        if (!MessageDigest.isEqual(nonce, pendingNonce)) {
            return Result.fail("This unlock code does not match the challenge on screen.");
        }
        return new Result(true, issuer, "Unlocked");
    }

    /** Tries each trusted key in turn, under this class's domain tag. */
    private boolean signatureValid(byte[] payload, byte[] sig) {
        // A null key list means no code can ever verify.
        List<PublicKey> keys = trustedKeys.get();
        if (keys == null) return false;
        for (PublicKey key : keys) {
            try {
                Signature s = Signature.getInstance("Ed25519");
                s.initVerify(key);
                s.update(DOMAIN);
                s.update(payload);
                if (s.verify(sig)) return true;
            } catch (Exception e) {
                LOG.fine("Unlock signature check failed for one key: " + e.getMessage());
            }
        }
        return false;
    }

    private byte[] requireMachineHash() {
        byte[] h = machineIdHash.get();
        // A missing or wrong-length hash throws, from newChallenge as well as from check.
        if (h == null || h.length != MACHINE_HASH_LEN) {
            throw new IllegalStateException("machine id hash unavailable");
        }
        return h;
    }

    // --- Code formatting ---

    /** Strip dashes/spaces etc. so a rep can read or retype the code loosely. */
    private static String normalize(String s) {
        // Null becomes empty, and that then fails decoding or the length check.
        return s == null ? "" : s.replaceAll("[^0-9A-Za-z]", "");
    }

    /** Groups of five, dash separated ("XXXXX-XXXXX-…"). */
    private static String group(String s) {
        // The capacity allows one dash per five characters.
        StringBuilder sb = new StringBuilder(s.length() + s.length() / 5);
        for (int i = 0; i < s.length(); i += 5) {
            if (i > 0) sb.append('-');
            sb.append(s, i, Math.min(i + 5, s.length()));
        }
        return sb.toString();
    }
}
