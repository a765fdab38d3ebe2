package com.bralaria.pos.link;

import com.bralaria.pos.config.AppConfig;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;

/**
 * Paired phones, persisted in AppConfig — no new file, no new setup.
 *
 * <p>Access is per-device and revocable: forgetting a phone removes it with its
 * token hash and the next request from it dies at the auth gate. Only a hash of
 * each token is stored, never the token itself, so a copied config file cannot
 * be turned into a login.
 */
public final class DeviceRegistry {

    /**
     * Logging carries device names and ids only, never a token, its hash or a pairing code.
     */
    private static final Logger LOG = Logger.getLogger(DeviceRegistry.class.getName());
    private static final Gson GSON = new Gson();
    private static final Type LIST_TYPE =
            new TypeToken<ArrayList<Device>>() { }.getType();

    /** A pairing code is good for five minutes. */
    public static final long PAIRING_WINDOW_MS = 5 * 60 * 1000L;

    /** One paired phone. */
    public static final class Device {
        /**
         * Millisecond hex, e.g. 1000 ms gives "dev-3e8"; two offers in the same millisecond would
         * share an id.
         */
        public String id;          // "dev-" + pairing time in hex
        public String name;        // human label
        public String tokenHash;   // hash of the bearer token
        public String pairedAt;    // ISO-8601
        public String lastSeenAt;  // ISO-8601, updated on use
        public long scanCount;     // scans accepted from this device, lifetime

        /**
         * No-arg constructor lets Gson rebuild instances from the stored JSON list.
         */
        public Device() { }
        Device(String id, String name, String tokenHash) {
            this.id = id;
            this.name = name;
            this.tokenHash = tokenHash;
            this.pairedAt = Instant.now().toString();
        }
    }

    /** A pairing offer waiting for the phone to present its code. */
    public record PendingPairing(String code, String token, String deviceId, long expiresAt) { }

    private final AppConfig config;
    /**
     * A new beginPairing replaces any earlier offer, so only the latest code can be claimed.
     */
    private PendingPairing pending;   // at most one offer at a time

    public DeviceRegistry(AppConfig config) {
        this.config = config;
    }

    public DeviceRegistry() {
        this(AppConfig.getInstance());
    }

    // ---- Device list ----

    /** Snapshot of all paired devices. Never null. */
    public synchronized List<Device> devices() {
        // The whole list lives as one JSON string under a single config key and is re-read on
        // every call, so callers get a fresh copy they may mutate.
        String raw = config.get(LinkConfig.KEY_DEVICES, "");
        if (raw == null || raw.isBlank()) return new ArrayList<>();
        try {
            List<Device> parsed = GSON.fromJson(raw, LIST_TYPE);
            return parsed == null ? new ArrayList<>() : parsed;
        } catch (JsonSyntaxException e) {
            // An unreadable list reads as empty; the next save then overwrites it, dropping every
            // earlier pairing.
            LOG.warning("Paired-device list was unreadable and has been ignored: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * Writes the full list back; callers must read, modify and save under this lock so concurrent
     * updates are not lost.
     */
    private synchronized void save(List<Device> devices) {
        config.set(LinkConfig.KEY_DEVICES, GSON.toJson(devices));
        config.save();
    }

    // ---- Pairing ----

    /**
     * Opens a pairing offer and returns it. The code and token are minted here,
     * server-side — the phone never gets to choose either, so a guessed or
     * replayed request cannot pick its own credentials.
     */
    public synchronized PendingPairing beginPairing(String deviceName) {
        // The token is kept only in memory inside the offer; just its hash is persisted, in
        // claimPairing.
        String token = LinkAuth.newToken();
        String code = LinkAuth.newPairingCode();
        String id = "dev-" + Long.toHexString(System.currentTimeMillis());
        // Expiry is absolute wall-clock time, checked lazily by pendingPairing.
        pending = new PendingPairing(code, token, id, System.currentTimeMillis() + PAIRING_WINDOW_MS);
        LOG.info("Pairing offer opened for '" + deviceName + "'");
        return pending;
    }

    /** Withdraws an offer without using it. */
    public synchronized void cancelPairing() {
        pending = null;
    }

    /** The current offer, or empty if none / expired. */
    public synchronized Optional<PendingPairing> pendingPairing() {
        // Strictly later than expiresAt, so the exact expiry millisecond still counts as valid.
        if (pending != null && System.currentTimeMillis() > pending.expiresAt()) {
            pending = null;
        }
        return Optional.ofNullable(pending);
    }

    /**
     * Redeems a pairing code. On a match, the offer is consumed (one code, one
     * phone) and the bearer token is returned for the phone to store. On any
     * mismatch the offer survives for another attempt.
     */
    public synchronized Optional<String> claimPairing(String code, String deviceName) {
        // Goes through pendingPairing so an expired offer is cleared here rather than claimed.
        PendingPairing offer = pendingPairing().orElse(null);
        if (offer == null) return Optional.empty();
        // Input is trimmed and upper-cased before comparison, so " ab12 " matches a stored "AB12";
        // null compares as an empty string and fails.
        if (!LinkAuth.constantTimeEquals(offer.code(), code == null ? "" : code.trim().toUpperCase())) {
            return Optional.empty();
        }
        List<Device> devices = devices();
        devices.add(new Device(offer.deviceId(),
                deviceName == null || deviceName.isBlank() ? "Phone" : deviceName.trim(),
                LinkAuth.hashToken(offer.token())));
        // Persisted before the offer is cleared, so a failed save leaves the offer open.
        save(devices);
        pending = null;
        LOG.info("Phone paired: " + deviceName);
        return Optional.of(offer.token());
    }

    // ---- Verification + management ----

    /** The paired device with {@code deviceId}, or empty if the id is unknown. */
    public synchronized Optional<Device> byId(String deviceId) {
        // Returns a copy parsed from config; edits to the result are not saved.
        return devices().stream().filter(d -> d.id.equals(deviceId)).findFirst();
    }

    /** True if {@code token} authenticates {@code device}. */
    public synchronized boolean tokenMatches(Device device, String token) {
        // Compares hashes, so the stored value never needs the raw token.
        return device != null && token != null
                && LinkAuth.constantTimeEquals(device.tokenHash, LinkAuth.hashToken(token));
    }

    /** Notes that a device was just heard from, and optionally counts a scan. */
    public synchronized void touch(String deviceId, boolean countScan) {
        List<Device> devices = devices();
        for (Device d : devices) {
            // Unknown ids are ignored and nothing is written.
            if (d.id.equals(deviceId)) {
                d.lastSeenAt = Instant.now().toString();
                if (countScan) d.scanCount++;
                // Each touch rewrites the whole config, so every accepted request costs a save.
                save(devices);
                return;
            }
        }
    }

    /** Un-pairs a device. Its token stops working on the very next request. */
    public synchronized boolean revoke(String deviceId) {
        List<Device> devices = devices();
        // Removes all entries with the id, should duplicates exist.
        boolean removed = devices.removeIf(d -> d.id.equals(deviceId));
        if (removed) {
            save(devices);
            LOG.info("Phone access revoked: " + deviceId);
        }
        return removed;
    }
}
