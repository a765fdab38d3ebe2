package com.bralaria.pos.licensing;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

/**
 * Defines the byte-level layout and format of a v3 license.
 *
 * <p>The shop sees an opaque {@code BLT3-...} string. Inside the string is
 * a fixed-layout binary record, signed with an Ed25519 private key.
 * The POS verifies the signature using trusted public keys — any byte
 * tampering breaks the signature.
 *
 * <p><b>What's encoded:</b>
 * <ul>
 *   <li>Shop ID hash  (8 bytes, first 8 bytes of SHA-256 of shop ID + salt)</li>
 *   <li>Machine ID hash (16 bytes, hashed from POS Machine ID + salt)</li>
 *   <li>Expiry date (4 bytes, days since 2024-01-01 epoch; 0xFFFFFFFF = permanent)</li>
 *   <li>Serial (8 bytes)</li>
 * </ul>
 *
 * <p>All four fields are INSIDE the signed payload, so they cannot be
 * tampered with after signing.
 *
 * <p><b>Total payload size:</b> 8 + 16 + 4 + 8 + 1 (version) = 37 bytes,
 * so the signed blob is 37 + 64 (Ed25519 sig) = 101 bytes →
 * Base32 ≈ 162 chars → with group separators ≈ 200 chars total string.
 */
public final class LicenseFormatV3 {

    /** Current format version. Bump this if the layout ever changes. */
    public static final byte VERSION = 3;

    /** String prefix on the customer-facing license key. */
    public static final String PREFIX = "BLT3-";

    /** Sentinel value for "licence never expires". */
    public static final int EXPIRY_PERMANENT = 0xFFFFFFFF;

    /** Salt for shop ID hash. Do not change. */
    public static final String SHOP_SALT = "BLT-ShopHash-Salt-2026";

    /** Salt for machine ID hash. */
    public static final String MACHINE_ID_SALT = "BLT-MachineID-Salt-2026-v3";

    /** Epoch for days-since conversion: 2024-01-01. */
    public static final LocalDate EPOCH = LocalDate.of(2024, 1, 1);

    /** Length of the signature in the final blob — Ed25519 always 64 bytes. */
    public static final int SIGNATURE_LEN = 64;

    /** Total byte size of the signed licence payload (before signature). */
    public static final int PAYLOAD_LEN = 1 + 8 + 16 + 4 + 8;           // 37 bytes

    /** Total byte size of the entire license blob (payload + signature). */
    public static final int TOTAL_LEN = PAYLOAD_LEN + SIGNATURE_LEN;    // 101 bytes

    private LicenseFormatV3() { }

    /**
     * Parsed contents of a v3 license (everything inside the signed payload).
     */
    public record Decoded(
        byte[] shopHash,
        byte[] machineIdHash,
        int    expiryDays,
        byte[] serial,
        boolean permanent,
        LocalDate expiryDate
    ) { }

    /** Tests whether a candidate string looks like a v3 license (cheap shape test). */
    public static boolean looksLikeV3(String raw) {
        // Only checks the prefix, case-insensitively; length and signature are checked by
        // decodeBlob and verifyAndDecode.
        if (raw == null) return false;
        String up = raw.trim().toUpperCase();
        return up.startsWith(PREFIX);
    }

    /**
     * Build the signable payload. Caller signs this byte array with the
     * Ed25519 private key; result is 64 bytes.
     */
    public static byte[] buildPayload(byte[] shopHash, byte[] machineIdHash,
                                      int expiryDays, byte[] serial) {
        if (shopHash == null || shopHash.length != 8)
            throw new IllegalArgumentException("shopHash must be 8 bytes");
        if (machineIdHash == null || machineIdHash.length != 16)
            throw new IllegalArgumentException("machineIdHash must be 16 bytes");
        if (serial == null || serial.length != 8)
            throw new IllegalArgumentException("serial must be 8 bytes");

        // Layout: version at 0, shop hash 1–8, machine hash 9–24, expiry 25–28 big-endian, serial
        // 29–36; verifyAndDecode reads in this order.
        ByteBuffer bb = ByteBuffer.allocate(PAYLOAD_LEN);
        bb.put(VERSION);
        bb.put(shopHash);
        bb.put(machineIdHash);
        // Pass EXPIRY_PERMANENT or a value from daysFromEpoch; e.g. 2025-01-01 is 366 because 2024
        // is a leap year.
        bb.putInt(expiryDays);
        bb.put(serial);
        return bb.array();
    }

    /**
     * Final customer-facing license string. Format:
     * {@code BLT3-XXXXX-XXXXX-XXXXX-...}
     *
     * @param payload    output of buildPayload()
     * @param signature  64-byte Ed25519 signature over the payload
     */
    public static String encode(byte[] payload, byte[] signature) {
        if (payload == null || payload.length != PAYLOAD_LEN)
            throw new IllegalArgumentException("payload must be " + PAYLOAD_LEN + " bytes");
        if (signature == null || signature.length != SIGNATURE_LEN)
            throw new IllegalArgumentException("signature must be " + SIGNATURE_LEN + " bytes");

        byte[] blob = new byte[TOTAL_LEN];
        System.arraycopy(payload,   0, blob, 0,             PAYLOAD_LEN);
        System.arraycopy(signature, 0, blob, PAYLOAD_LEN,   SIGNATURE_LEN);

        String code = Base32Crockford.encode(blob);
        // Groups of five characters joined with dashes; decodeBlob removes dashes and spaces
        // again.
        return PREFIX + groupWithDashes(code, 5);
    }

    /**
     * Decode the raw blob from a {@code BLT3-...} string — without signature
     * verification. The caller should run {@link #verifyAndDecode}
     * to get a fully-validated result.
     */
    public static byte[] decodeBlob(String raw) {
        if (raw == null) return null;
        String s = raw.trim().toUpperCase();
        if (!s.startsWith(PREFIX)) return null;
        // Uppercasing first lets a lower-case key decode the same as the original.
        s = s.substring(PREFIX.length())
             .replace("-", "")
             .replace(" ", "");
        try {
            byte[] blob = Base32Crockford.decode(s);
            // Any length other than 101 bytes is rejected as corrupt.
            return blob.length == TOTAL_LEN ? blob : null;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Verifies the Ed25519 signature against the trusted public keys and
     * returns the decoded payload, or {@code null} if the license is forged,
     * tampered, or corrupt.
     *
     * @param raw          the customer-facing license string
     * @param trustedKeys  one or more trusted public keys
     */
    public static Decoded verifyAndDecode(String raw, List<PublicKey> trustedKeys) {
        if (trustedKeys == null || trustedKeys.isEmpty()) return null;
        byte[] blob = decodeBlob(raw);
        if (blob == null) return null;
        // The version byte is checked before the signature, so other layouts are rejected without
        // any verification work.
        if (blob[0] != VERSION) return null;

        byte[] payload = Arrays.copyOfRange(blob, 0, PAYLOAD_LEN);
        byte[] sig     = Arrays.copyOfRange(blob, PAYLOAD_LEN, TOTAL_LEN);

        // Accept the license if any trusted key verifies the signature.
        boolean verified = false;
        // Trying each key lets licences signed by any listed key verify; the first match wins.
        for (PublicKey key : trustedKeys) {
            if (verifyEd25519(key, payload, sig)) {
                verified = true;
                break;
            }
        }
        if (!verified) return null;

        // Decode fields
        ByteBuffer bb = ByteBuffer.wrap(payload);
        bb.position(1);   // skip version
        byte[] shopHash = new byte[8];  bb.get(shopHash);
        byte[] machineH = new byte[16]; bb.get(machineH);
        int expiryDays  = bb.getInt();
        byte[] serial   = new byte[8];  bb.get(serial);

        boolean permanent = expiryDays == EXPIRY_PERMANENT;
        // Read as unsigned so values above Integer.MAX_VALUE still give a forward date.
        LocalDate expiry  = permanent ? null : EPOCH.plusDays(Integer.toUnsignedLong(expiryDays));
        return new Decoded(shopHash, machineH, expiryDays, serial, permanent, expiry);
    }

    /**
     * Compute the canonical shop-ID hash that's embedded in the license.
     * The shop ID is trimmed and uppercased before hashing.
     */
    public static byte[] shopHash(String shopId) {
        // Trim and uppercase make " shop1 " and "SHOP1" hash alike; null hashes like an empty ID.
        String canon = (shopId == null ? "" : shopId.trim().toUpperCase());
        // getBytes uses the platform charset, so non-ASCII IDs can hash differently on differently
        // configured machines.
        byte[] h = sha256((canon + SHOP_SALT).getBytes());
        return Arrays.copyOf(h, 8);
    }

    /** Compute the canonical machine-ID hash that's embedded in the license. */
    public static byte[] machineIdHash(String fingerprintString) {
        String fp = (fingerprintString == null ? "" : fingerprintString);
        // Unlike the shop hash the salt comes first and the fingerprint is not trimmed or
        // uppercased, so it must match byte for byte.
        byte[] h = sha256((MACHINE_ID_SALT + fp).getBytes());
        return Arrays.copyOf(h, 16);
    }

    /** Convert a {@link LocalDate} to days-since-EPOCH (used for expiry encoding). */
    public static int daysFromEpoch(LocalDate date) {
        long d = date.toEpochDay() - EPOCH.toEpochDay();
        // 0xFFFFFFFF is reserved for permanent, so the largest date is one day less; dates before
        // the epoch are rejected.
        if (d < 0 || d > 0xFFFFFFFEL)
            throw new IllegalArgumentException("date out of representable range");
        return (int) d;
    }

    /** Produce a short, group-formatted display string for a 16-byte machine ID hash. */
    public static String encodeMachineIdHash(byte[] hash) {
        if (hash == null || hash.length != 16)
            throw new IllegalArgumentException("must be 16 bytes");
        return groupWithDashes(Base32Crockford.encode(hash), 5);
    }

    /* ── Helpers ────────────────────────────────────────────────────── */

    private static boolean verifyEd25519(PublicKey key, byte[] payload, byte[] sig) {
        try {
            // Any failure, including a key of the wrong type, counts as not verified so the next
            // key is tried.
            Signature s = Signature.getInstance("Ed25519");
            s.initVerify(key);
            s.update(payload);
            return s.verify(sig);
        } catch (Exception ex) {
            return false;
        }
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private static String groupWithDashes(String s, int blockSize) {
        // Capacity is the length plus one dash per block; e.g. 12 characters with size 5 gives
        // "ABCDE-FGHIJ-KL".
        StringBuilder sb = new StringBuilder(s.length() + s.length() / blockSize);
        for (int i = 0; i < s.length(); i += blockSize) {
            if (i > 0) sb.append('-');
            sb.append(s, i, Math.min(i + blockSize, s.length()));
        }
        return sb.toString();
    }
}
