package com.bralaria.pos.sync.v2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

/**
 * Per-table {@code _sync_state.last_pulled_at} cursors for Cloud Sync v2,
 * plus resolution of this machine's code from {@code _machine_registry}.
 *
 * <p>One row per synced table keyed by {@code table_name}. Stateless static
 * helpers — no cache, no batching.
 *
 * <h3>Failure semantics</h3>
 *
 * <p>Every method catches {@link SQLException} internally rather than
 * letting it propagate: a failed read returns {@code null} (or the
 * fallback machine code), a failed write is logged and ignored.
 */
public final class SyncStateRepository {

    private static final Logger LOG = Logger.getLogger(SyncStateRepository.class.getName());

    private SyncStateRepository() { }

    /**
     * Pseudo-table name used as the {@code _sync_state.table_name} key for
     * the tombstone pull cursor, read and written through
     * {@link #readLastPulledAt(Connection, String)} and
     * {@link #writeLastPulledAt(Connection, String, String)} like any table
     * cursor.
     */
    public static final String TOMBSTONE_PSEUDO_TABLE = "__cloud_tombstones__";

    /**
     * Read the last-pulled cursor for a single table.
     *
     * @param sqlite open SQLite connection (must have {@code _sync_state})
     * @param tableName a name from {@link com.bralaria.pos.backup.MySqlSyncService#getSyncTables()}
     * @return the stored {@code last_pulled_at} value, or {@code null}
     *         if no row exists yet / the read failed
     */
    public static String readLastPulledAt(Connection sqlite, String tableName) {
        // No row for the table yields null, the same as a failed read, so callers cannot tell the
        // two apart.
        try (PreparedStatement ps = sqlite.prepareStatement(
                "SELECT last_pulled_at FROM _sync_state WHERE table_name = ?")) {
            ps.setString(1, tableName);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first row is read; table_name is the conflict key of the upsert below,
                // so at most one exists.
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            LOG.warning("readLastPulledAt failed for " + tableName + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Write the cursor for a single table, inserting the row if it does not
     * exist yet.
     *
     * @param pulledAt the new cursor value
     */
    public static void writeLastPulledAt(Connection sqlite, String tableName, String pulledAt) {
        // Upsert rather than a bare UPDATE, so the cursor is persisted even
        // when no _sync_state row exists yet for this table.
        try (PreparedStatement ps = sqlite.prepareStatement(
                "INSERT INTO _sync_state(table_name, last_pulled_at) VALUES (?, ?) "
                        + "ON CONFLICT(table_name) DO UPDATE SET last_pulled_at = excluded.last_pulled_at")) {
            ps.setString(1, tableName);
            ps.setString(2, pulledAt);
            ps.executeUpdate();
        } catch (SQLException e) {
            LOG.warning("writeLastPulledAt failed for " + tableName + ": " + e.getMessage());
        }
    }

    /**
     * Resolve this machine's 1-char code from {@code _machine_registry}'s
     * {@code is_self = 1} row. Falls back to {@code 'A'} when no self
     * row is present, when the stored value fails
     * {@link #isValidMachineCode}, or when the lookup fails (logged FINE).
     *
     * @return a 1-char string in {@code [A-Z]}
     */
    public static String resolveLocalMachineCode(Connection sqlite) {
        // LIMIT 1 picks an arbitrary row if several are marked is_self.
        try (Statement st = sqlite.createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT machine_code FROM _machine_registry WHERE is_self = 1 LIMIT 1")) {
            if (rs.next()) {
                String code = rs.getString(1);
                // A present but invalid code, for example lowercase or two letters, falls through
                // to 'A' without any log line.
                if (isValidMachineCode(code)) return code;
            }
        } catch (SQLException e) {
            LOG.fine("resolveLocalMachineCode lookup failed: " + e.getMessage() + " — using fallback 'A'");
        }
        return "A";
    }

    /** Validate a candidate machine_code: exactly one uppercase letter {@code A}–{@code Z}. */
    public static boolean isValidMachineCode(String code) {
        // Same rule as the trigger installer's sanitiser; both must agree or the stamped code and
        // the resolved code can differ.
        return code != null && code.length() == 1
                && code.charAt(0) >= 'A' && code.charAt(0) <= 'Z';
    }
}
