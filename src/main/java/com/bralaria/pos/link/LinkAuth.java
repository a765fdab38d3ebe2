package com.bralaria.pos.link;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Credentials and request signing for the phone link.
 *
 * <h3>Signed requests</h3>
 * Besides {@code X-BK-Device} and {@code Authorization: Bearer <token>}, every
 * authenticated request carries:
 * <ul>
 *   <li>{@code X-BK-Timestamp} — the phone's clock in milliseconds since the epoch;
 *       it must lie within {@link #TIMESTAMP_WINDOW_MS} of the till's clock, either way.</li>
 *   <li>{@code X-BK-Nonce} — a value the phone never uses twice; one seen again while its
 *       timestamp could still be accepted is refused as a replay.</li>
 *   <li>{@code X-BK-Sign} — lowercase hex HMAC-SHA256, keyed with the UTF-8 bytes of the
 *       bearer token, over the canonical string
 *       <pre>METHOD \n PATH \n TIMESTAMP \n NONCE \n hex(SHA-256(body))</pre>
 *       (lines joined by a single {@code \n}, no spaces; PATH without the query string;
 *       a GET is signed over an empty body).</li>
 * </ul>
 */
public final class LinkAuth {

    /** How far a request's timestamp may be from the till's clock, in either direction. */
    public static final long TIMESTAMP_WINDOW_MS = 5 * 60 * 1000L;

    /** Letters and digits of a pairing code; 0/O and 1/I are left out so the code reads unambiguously. */
    private static final String CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final int CODE_LENGTH = 6;
    private static final int TOKEN_BYTES = 32;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final HexFormat HEX = HexFormat.of();
    private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");

    /** Outcome of {@link #verify}. Only OK lets a request through. */
    public enum Result { OK, EXPIRED, REPLAYED, BAD_SIGNATURE }

    /** Nonces seen, per token, mapped to the time after which they can be forgotten. */
    private final Map<String, Long> seenNonces = new ConcurrentHashMap<>();
    private volatile long lastSweep;

    /**
     * Checks one request's signature, timestamp and nonce. The signature is checked
     * first, so an unsigned request can neither learn about the window nor use up a
     * nonce; a nonce is recorded only once everything else has passed.
     */
    public Result verify(String token, String method, String path, long timestamp, String nonce,
                         byte[] body, String signature, long now) {
        // The expected signature is computed before the timestamp is looked at, so an unsigned
        // request learns nothing about the window.
        String expected = sign(token, method, path, timestamp, nonce, body);
        if (expected == null || signature == null
                || !constantTimeEquals(expected, signature.trim().toLowerCase())) {
            return Result.BAD_SIGNATURE;
        }
        // Allowed in both directions: with now = 1,000,000, timestamps from 700,000 to 1,300,000
        // pass.
        if (Math.abs(now - timestamp) > TIMESTAMP_WINDOW_MS) {
            return Result.EXPIRED;
        }
        sweep(now);
        // A replay of this request is refused until its timestamp drops out of the window.
        String key = hashToken(token) + ":" + nonce;
        // The entry may be forgotten once the timestamp plus the window has passed, because the
        // timestamp check then refuses the request anyway. putIfAbsent is atomic, so of two
        // concurrent copies only one gets OK.
        if (seenNonces.putIfAbsent(key, timestamp + TIMESTAMP_WINDOW_MS) != null) {
            return Result.REPLAYED;
        }
        return Result.OK;
    }

    /** The X-BK-Sign value for a request, or null when a part is missing. */
    private static String sign(String token, String method, String path, long timestamp, String nonce, byte[] body) {
        if (token == null || method == null || path == null || nonce == null) {
            return null;
        }
        String canonical = method + "\n" + path + "\n" + timestamp + "\n" + nonce + "\n"
                + HEX.formatHex(sha256(body == null ? new byte[0] : body));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(token.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HEX.formatHex(mac.doFinal(canonical.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // An empty token cannot key the MAC; such a request cannot be signed.
            return null;
        }
    }

    /** Drops forgotten nonces, at most once a second. */
    private void sweep(long now) {
        if (now - lastSweep < 1_000) {
            return;
        }
        lastSweep = now;
        for (Iterator<Long> it = seenNonces.values().iterator(); it.hasNext(); ) {
            // An entry is kept through the millisecond it expires and removed only after.
            if (it.next() < now) {
                it.remove();
            }
        }
    }

    // ---------------------------------------------------------------------
    //  Credentials
    // ---------------------------------------------------------------------

    /** Lowercase hex SHA-256 of the token — what the device list stores instead of the token. */
    public static String hashToken(String token) {
        return HEX.formatHex(sha256(token.getBytes(StandardCharsets.UTF_8)));
    }

    /** A fresh bearer token: 32 random bytes, Base64url without padding. */
    public static String newToken() {
        byte[] bytes = new byte[TOKEN_BYTES];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** A fresh six-character pairing code in upper case, shown on the till for the owner to type. */
    public static String newPairingCode() {
        StringBuilder code = new StringBuilder(CODE_LENGTH);
        for (int i = 0; i < CODE_LENGTH; i++) {
            // 32 symbols over 6 positions give 32^6 = 1,073,741,824 possible codes.
            code.append(CODE_ALPHABET.charAt(RANDOM.nextInt(CODE_ALPHABET.length())));
        }
        return code.toString();
    }

    /** Compares two strings in time that does not depend on where they differ. Null never matches. */
    public static boolean constantTimeEquals(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        // Strings of different lengths never match.
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * True for an IP literal on the local network: loopback, the private IPv4 ranges
     * (10/8, 172.16/12, 192.168/16), link-local, and IPv6 unique-local (fc00::/7).
     * Host names are never looked up; anything but an IP literal is false.
     */
    public static boolean isPrivateAddress(String address) {
        if (address == null || address.isBlank()) {
            return false;
        }
        String literal = address.trim();
        // Only literals are parsed, so getByName never goes to DNS.
        if (!literal.contains(":") && !IPV4.matcher(literal).matches()) {
            return false;
        }
        try {
            InetAddress ip = InetAddress.getByName(literal);
            if (ip.isLoopbackAddress() || ip.isSiteLocalAddress() || ip.isLinkLocalAddress()) {
                return true;
            }
            byte[] raw = ip.getAddress();
            // fc00::/7 means a first byte of 0xFC or 0xFD. IPv4 addresses are 4 bytes long, so
            // they never match here.
            return raw.length == 16 && (raw[0] & 0xFE) == 0xFC;
        } catch (UnknownHostException e) {
            return false;
        }
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}
