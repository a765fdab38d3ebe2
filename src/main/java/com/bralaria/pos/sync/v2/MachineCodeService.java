package com.bralaria.pos.sync.v2;

import com.bralaria.pos.dao.DatabaseManager;
import com.bralaria.pos.licensing.LicenseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Owns the local-side allocation and persistence of this install's machine code,
 * and — in Cloud Sync v2 — the shop-wide allocation owned by the cloud registry.
 *
 * Three operations are exposed:
 *
 * getOrAllocateLocalCode() — reads the local code; if no row in
 *       _machine_registry is marked as this machine's own, picks the next free
 *       letter in the local registry and persists it. Does NOT contact the cloud.
 *
 * trySetLocalCode(String code) — rejects invalid letters (digits/symbols/
 *       multi-char). Allows free choice among A-Z as long as no other machine
 *       has already claimed that letter in the local registry.
 *
 * reconcileWithCloud(Connection mysql, Connection sqlite, String currentCode) —
 *       cloud-wins on machine_code: if our hash already has a row in
 *       _machine_registry_cloud, the cloud's code is forced locally.
 *       If we're not yet registered, the cloud INSERT race-claims our current
 *       code; on PK conflict we walk A→Z until we find one the cloud accepts.
 */
public final class MachineCodeService {

    private static final Logger LOG = Logger.getLogger(MachineCodeService.class.getName());

    /** Default first machine code handed out to the first PC in a shop. */
    public static final String DEFAULT_FIRST_MACHINE_CODE = "A";

    private MachineCodeService() { /* utility */ }

    // ── Boot-time ────────────────────────────────────────────────────────

    /**
     * Returns the local machine code, allocating one when no registry row is
     * marked as this machine's own. Does NOT contact the cloud — that happens
     * via {@link #reconcileWithCloud}.
     */
    public static synchronized String getOrAllocateLocalCode() {
        Connection conn = DatabaseManager.getInstance().getConnection();
        // With no connection nothing is persisted, so every caller in this state gets "A" and a
        // later call with a live database may allocate a different letter.
        if (conn == null) return DEFAULT_FIRST_MACHINE_CODE; // bootstrap fallback — DB not yet ready

        String existing = SyncStateRepository.resolveLocalMachineCode(conn);
        // The first clause only matters when the second is false, and then it is false too, so
        // allocation runs exactly when no is_self=1 row exists; a stored code without a self row
        // is replaced by the next free letter.
        if (DEFAULT_FIRST_MACHINE_CODE.equals(existing) && !hasSelfRow(conn) || !hasSelfRow(conn)) {
            // Throws IllegalStateException when all 26 letters already appear in the local
            // registry.
            String picked = pickNextFreeCode(conn);
            bindLocalCode(conn, picked);
            LOG.info("Machine code allocated for this install: " + picked);
            return picked;
        }
        return existing;
    }

    // ── Settings UI ──────────────────────────────────────────────────────

    /**
     * Attempts to set this machine's code.
     *
     * Rejection rules:
     *   - Must be a single A-Z letter (no digits, no symbols).
     *   - Must not already be claimed by a DIFFERENT machine in this shop's
     *     registry. Sibling-machine claims live in _machine_registry (rows
     *     with is_self=0); attempting to take one is rejected outright to
     *     prevent two machines from collapsing onto the same band.
     */
    public static synchronized boolean trySetLocalCode(String requested) {
        if (!SyncStateRepository.isValidMachineCode(requested)) {
            LOG.warning("Rejected invalid machine code: " + requested);
            return false;
        }
        Connection conn = DatabaseManager.getInstance().getConnection();
        if (conn == null) return false;

        // A letter whose only row has is_self=1 is this machine's own and is accepted, so
        // re-setting the current code succeeds.
        if (isCodeClaimedByOther(conn, requested)) {
            LOG.warning("Rejected machine code " + requested
                    + ": already claimed by a sibling machine in this shop's registry");
            return false;
        }
        // Demotes any previous self row to is_self=0, so the old letter stays in the registry and
        // counts as taken by pickNextFreeCode afterwards.
        bindLocalCode(conn, requested);
        LOG.info("Machine code updated to: " + requested);
        return true;
    }

    // ── Cloud reconciliation ─────────────────────────────────────────────

    /**
     * Reconciles local with cloud.
     * Returns the authoritative machine_code that local should now use (may equal
     * input, may be a different cloud-assigned letter, or the input unchanged when
     * the cloud _machine_registry_cloud table doesn't exist yet or the machine ID
     * hash is unavailable).
     *
     * Cloud-wins on machine_code: the cloud row matching this machine's
     * machine_id_hash is the source of truth for its code. If local holds a
     * different code, we adopt the cloud's value.
     */
    public static synchronized String reconcileWithCloud(Connection mysql, Connection sqlite, String currentCode)
            throws SQLException {

        // A missing cloud table means no coordination is possible yet; the local code is kept
        // unchanged and nothing is written to either database.
        if (!cloudRegistryExists(mysql)) {
            return currentCode;
        }

        String hash = machineIdHash();
        if (hash == null || hash.isBlank()) {
            LOG.warning("Machine ID hash unavailable — skipping cloud machine-code coordination; using local code "
                    + currentCode);
            return currentCode;
        }

        // Lookup is by hash, not by code, so a machine that reinstalled its local database gets
        // its earlier letter back.
        String mine = cloudCodeForHash(mysql, hash);
        if (mine != null) {
            if (!mine.equals(currentCode)) {
                bindLocalCode(sqlite, mine);
                LOG.info("Adopted cloud-registered machine code '" + mine + "' for this install.");
            }
            // Only reached when a cloud row already exists; a failed timestamp update is logged
            // and ignored so it cannot block adoption.
            touchCloudLastSeen(mysql, mine, hash);
            return mine;
        }

        // The INSERT itself is the race guard: two machines claiming the same letter at once
        // cannot both succeed because of the key on machine_code.
        if (tryClaimCloudCode(mysql, currentCode, hash)) {
            // An existing self row already carries currentCode's binding, so it is rebound only
            // when none is present.
            if (!hasSelfRow(sqlite)) bindLocalCode(sqlite, currentCode);
            return currentCode;
        }

        for (char c = 'A'; c <= 'Z'; c++) {
            String cand = String.valueOf(c);
            // currentCode was just refused, so retrying it would only waste one INSERT.
            if (cand.equals(currentCode)) continue;
            if (tryClaimCloudCode(mysql, cand, hash)) {
                bindLocalCode(sqlite, cand);
                LOG.warning("Machine code '" + currentCode
                        + "' is already claimed by another machine in this shop — "
                        + "reassigned this machine to '" + cand + "'.");
                return cand;
            }
        }
        // Reached only when every letter, including currentCode, was refused by the cloud.
        throw new IllegalStateException(
                "All 26 machine codes are claimed in the cloud registry — Cloud Sync v2 limit reached");
    }

    /**
     * Returns true iff this machine's code is marked retired in the cloud
     * _machine_registry_cloud. Returns false when the registry doesn't exist
     * yet.
     */
    public static boolean isRetired(Connection mysql, String code) throws SQLException {
        if (!cloudRegistryExists(mysql)) return false;
        try (PreparedStatement ps = mysql.prepareStatement(
                "SELECT retired_at FROM _machine_registry_cloud WHERE machine_code = ?")) {
            ps.setString(1, code);
            try (ResultSet rs = ps.executeQuery()) {
                // A missing row counts as not retired, as does a row whose retired_at is NULL.
                return rs.next() && rs.getTimestamp(1) != null;
            }
        }
    }

    /**
     * Marks every row in the cloud registry other than {@code keepCode} as
     * retired. Returns the list of codes that were retired by this call (i.e.
     * were not already retired). Database errors are propagated to the caller.
     */
    public static List<String> retireOthers(Connection mysql, String keepCode) throws SQLException {
        List<String> retired = new ArrayList<>();
        if (!cloudRegistryExists(mysql)) return retired;

        // Codes are read before the UPDATE so the returned list holds only rows newly retired by
        // this call; both statements run on the caller's transaction setting, so a concurrent
        // retirement between them may be reported.
        try (PreparedStatement ps = mysql.prepareStatement(
                "SELECT machine_code FROM _machine_registry_cloud " +
                "WHERE machine_code <> ? AND retired_at IS NULL")) {
            ps.setString(1, keepCode);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) retired.add(rs.getString(1));
            }
        }
        try (PreparedStatement ps = mysql.prepareStatement(
                "UPDATE _machine_registry_cloud SET retired_at = CURRENT_TIMESTAMP(6) " +
                "WHERE machine_code <> ? AND retired_at IS NULL")) {
            ps.setString(1, keepCode);
            ps.executeUpdate();
        }
        return retired;
    }

    /** Returns the set of retired machine codes. */
    public static Set<String> retiredCodes(Connection mysql) throws SQLException {
        Set<String> codes = new HashSet<>();
        if (!cloudRegistryExists(mysql)) return codes;
        try (Statement st = mysql.createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT machine_code FROM _machine_registry_cloud WHERE retired_at IS NOT NULL")) {
            while (rs.next()) codes.add(rs.getString(1));
        }
        return codes;
    }

    /** Clears the retired flag (undo for erroneous retirement). */
    public static void reinstate(Connection mysql, String code) throws SQLException {
        // Unlike the other cloud methods this does not check that the registry table exists, so a
        // missing table surfaces as SQLException.
        try (PreparedStatement ps = mysql.prepareStatement(
                "UPDATE _machine_registry_cloud SET retired_at = NULL WHERE machine_code = ?")) {
            ps.setString(1, code);
            ps.executeUpdate();
        }
    }

    // ── Cloud-side helpers ───────────────────────────────────────────────

    private static boolean cloudRegistryExists(Connection mysql) throws SQLException {
        try (Statement st = mysql.createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT 1 FROM INFORMATION_SCHEMA.TABLES " +
                     " WHERE TABLE_SCHEMA = DATABASE() " +
                     "AND TABLE_NAME = '_machine_registry_cloud' LIMIT 1")) {
            return rs.next();
        }
    }

    private static String cloudCodeForHash(Connection mysql, String hash) throws SQLException {
        try (PreparedStatement ps = mysql.prepareStatement(
                "SELECT machine_code FROM _machine_registry_cloud " +
                "WHERE machine_id_hash = ? LIMIT 1")) {
            ps.setString(1, hash);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** INSERT must succeed for this to return true. PK conflict on code returns false. */
    private static boolean tryClaimCloudCode(Connection mysql, String code, String hash) throws SQLException {
        try (PreparedStatement ps = mysql.prepareStatement(
                "INSERT INTO _machine_registry_cloud(machine_code, machine_id_hash, last_seen) " +
                "VALUES(?, ?, CURRENT_TIMESTAMP(6))")) {
            ps.setString(1, code);
            ps.setString(2, hash);
            ps.executeUpdate();
            return true;
        } catch (SQLException e) {
            // SQLState class 23000 is an integrity-constraint violation, here a duplicate
            // machine_code (or hash); any other failure is rethrown.
            if ("23000".equals(e.getSQLState())) return false;
            throw e;
        }
    }

    private static void touchCloudLastSeen(Connection mysql, String code, String hash) {
        try (PreparedStatement ps = mysql.prepareStatement(
                "UPDATE _machine_registry_cloud SET last_seen = CURRENT_TIMESTAMP(6) "
                + "WHERE machine_code = ? AND machine_id_hash = ?")) {
            ps.setString(1, code);
            ps.setString(2, hash);
            ps.executeUpdate();
        } catch (SQLException e) {
            LOG.fine("touchCloudLastSeen failed (non-fatal): " + e.getMessage());
        }
    }

    private static String machineIdHash() {
        try {
            return LicenseManager.getInstance().getMachineIdHash();
        } catch (Exception e) {
            return null;
        }
    }

    // ── Local-side allocation helpers ────────────────────────────────────

    private static boolean hasSelfRow(Connection conn) {
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT COUNT(*) FROM _machine_registry WHERE is_self = 1")) {
            // Any query failure reads as "no self row", which makes getOrAllocateLocalCode
            // allocate a new code.
            return rs.next() && rs.getInt(1) > 0;
        } catch (SQLException ignored) { return false; }
    }

    private static String pickNextFreeCode(Connection conn) {
        Set<String> taken = new HashSet<>();
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT machine_code FROM _machine_registry")) {
            while (rs.next()) taken.add(rs.getString(1));
        } catch (SQLException ignored) { /* registry unreadable — treat as no codes taken */ }

        for (char c = 'A'; c <= 'Z'; c++) {
            String s = String.valueOf(c);
            if (!taken.contains(s)) return s;
        }
        throw new IllegalStateException(
                "All 26 machine codes are claimed for this shop — Cloud Sync v2 limit reached");
    }

    private static boolean isCodeClaimedByOther(Connection conn, String code) {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT is_self FROM _machine_registry WHERE machine_code = ?")) {
            ps.setString(1, code);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return false;
                int isSelf = rs.getInt(1);
                return isSelf == 0;
            }
        } catch (SQLException ignored) { return false; }
    }

    private static void bindLocalCode(Connection conn, String code) {
        // An unavailable hash stores an empty string rather than NULL.
        String fingerprint = "";
        try {
            fingerprint = LicenseManager.getInstance().getMachineIdHash();
        } catch (Exception ignored) { /* hash unavailable — keep empty fingerprint */ }

        try {
            try (Statement st = conn.createStatement()) {
                // Clearing first keeps at most one is_self=1 row; the upsert below then marks the
                // chosen letter as self, even when it already belonged to another machine's row.
                st.executeUpdate("UPDATE _machine_registry SET is_self = 0 WHERE is_self = 1");
            }

            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO _machine_registry(machine_code, machine_id_hash, is_self, last_seen) " +
                    "VALUES(?, ?, 1, datetime('now','localtime')) " +
                    "ON CONFLICT(machine_code) DO UPDATE SET " +
                    "  machine_id_hash = excluded.machine_id_hash, " +
                    "  is_self = 1, " +
                    "  last_seen = excluded.last_seen")) {
                ps.setString(1, code);
                ps.setString(2, fingerprint);
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            // Failures are only logged, so callers still return the new code even though it was
            // not persisted.
            LOG.warning("bindLocalCode failed: " + e.getMessage());
        }
    }
}
