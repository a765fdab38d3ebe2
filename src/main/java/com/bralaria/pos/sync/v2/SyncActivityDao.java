/*
 * Reads and updates the sync bookkeeping tables on the application connection supplied by
 * DatabaseManager. These are the conflict log, the pending-push tables, the stock reconciliation
 * queue and the machine registry. Each public method fetches that connection itself. A null
 * connection gives an empty list, a zero count or a no-op write. Exceptions are caught and turned
 * into the same defaults, so callers cannot tell a failed read from an empty one. The two resolve
 * methods flip rows out of the unresolved views that the matching list and count queries read.
 */
package com.bralaria.pos.sync.v2;

import com.bralaria.pos.dao.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Query layer for the sync observability tables. Every query fails silently
 * (logged, returning empty lists / zero counts) if the underlying table is
 * missing or the connection is unavailable.
 */
public final class SyncActivityDao {
    private static final Logger LOG = Logger.getLogger(SyncActivityDao.class.getName());

    /**
     * Not instantiable; every member is static and shares the application connection.
     */
    private SyncActivityDao() {}

    /* ─── Conflicts ──────────────────────────────────────────────────────── */

    /** One row of _conflict_log. {@link #isResolved()} is {@code true} once
     *  the conflict was marked resolved (see {@link #markConflictResolved}). */
    public record ConflictEntry(
            int id, String tableName, String rowPk, String fieldName,
            String localValue, String cloudValue,
            String localMachine, String cloudMachine, String resolution,
            String detectedAt, String resolvedBy, String resolvedAt) {

        public boolean isResolved() {
            // A blank string is treated as unresolved, just like SQL NULL.
            return resolvedAt != null && !resolvedAt.isBlank();
        }
    }

    /**
     * Returns rows newest-first by id. The limit is clamped to 1..500 and concatenated into the
     * SQL as an int rather than bound, so 0 or -5 becomes 1 and 1000 becomes 500.
     */
    public static List<ConflictEntry> listRecentConflicts(int limit) {
        Connection c = DatabaseManager.getInstance().getConnection();
        // Without a connection the caller gets an immutable empty list, whereas the normal path
        // returns a mutable ArrayList.
        if (c == null) return List.of();
        List<ConflictEntry> out = new ArrayList<>();
        String sql =
                "SELECT id, table_name, row_pk, field_name, local_value, cloud_value, "
                + " local_machine, cloud_machine, resolution, detected_at, "
                + "resolved_by, resolved_at "
                + "FROM _conflict_log ORDER BY id DESC LIMIT "
                + Math.max(1, Math.min(limit, 500));
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                out.add(new ConflictEntry(
                        rs.getInt("id"),
                        rs.getString("table_name"), rs.getString("row_pk"),
                        rs.getString("field_name"),
                        rs.getString("local_value"), rs.getString("cloud_value"),
                        rs.getString("local_machine"), rs.getString("cloud_machine"),
                        rs.getString("resolution"), rs.getString("detected_at"),
                        rs.getString("resolved_by"), rs.getString("resolved_at")));
            }
        } catch (Exception e) {
            // Rows read before the exception stay in the returned list, so a mid-scan failure
            // yields a partial result rather than an empty one.
            LOG.warning("listRecentConflicts failed: " + e.getMessage());
        }
        return out;
    }

    /* ─── Pending push queue ─────────────────────────────────────────────── */

    public record Pending(int rows, int deletes, int parked) {
        /**
         * This is also what the failure paths of pending() produce, so none() is true when the
         * counts could not be read.
         */
        public boolean none() { return rows == 0 && deletes == 0 && parked == 0; }
        public int total()    { return rows + deletes + parked; }
    }

    /**
     * Pending row counts (outbox rows, unsynced deletes, parked retries),
     * counted on the application connection.
     */
    public static Pending pending() {
        Connection c = DatabaseManager.getInstance().getConnection();
        if (c == null) return new Pending(0, 0, 0);
        return pending(c);
    }

    /**
     * Makes one round trip with three scalar subqueries. Every outbox and retry row counts, but a
     * delete counts only while synced_at is NULL. The caller keeps ownership of the connection;
     * only the statement and result set are closed here.
     */
    public static Pending pending(Connection c) {
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT (SELECT COUNT(*) FROM _sync_outbox), "
                     + "(SELECT COUNT(*) FROM _deleted_rows WHERE synced_at IS NULL), "
                     + "(SELECT COUNT(*) FROM _sync_retry)")) {
            // An aggregate-only SELECT normally yields exactly one row; the zero fallback covers a
            // driver returning none.
            return rs.next()
                    ? new Pending(rs.getInt(1), rs.getInt(2), rs.getInt(3))
                    : new Pending(0, 0, 0);
        } catch (Exception e) {
            LOG.warning("pending count failed: " + e.getMessage());
            return new Pending(0, 0, 0);
        }
    }

    /* ─── Counts ─────────────────────────────────────────────────────────── */

    public static int countUnresolvedConflicts() {
        Connection c = DatabaseManager.getInstance().getConnection();
        if (c == null) return 0;
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT COUNT(*) FROM _conflict_log WHERE resolved_at IS NULL")) {
            // Unresolved means resolved_at IS NULL here. markConflictResolved always sets it to a
            // timestamp, so resolved rows leave this count.
            return rs.next() ? rs.getInt(1) : 0;
        } catch (Exception e) {
            LOG.warning("countUnresolvedConflicts failed: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Marks a conflict as resolved. Idempotent — calling on an already-resolved
     * row just updates the resolved_by/resolved_at fields.
     */
    public static void markConflictResolved(int conflictId, String resolvedBy) {
        Connection c = DatabaseManager.getInstance().getConnection();
        if (c == null) return;
        // The timestamp comes from SQLite's local clock, not the JVM's. An unknown id updates zero
        // rows without any error. A null resolvedBy is stored as NULL.
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE _conflict_log SET "
                + "resolved_by = ?, resolved_at = datetime('now','localtime') "
                + "WHERE id = ?")) {
            ps.setString(1, resolvedBy);
            ps.setInt(2, conflictId);
            ps.executeUpdate();
        } catch (Exception e) {
            LOG.warning("markConflictResolved failed: " + e.getMessage());
        }
    }

    /* ─── Stock overdrafts (_stock_reconciliation_queue) ─── */

    /** An unresolved row of _stock_reconciliation_queue, joined to its product's
     *  name and code (null if the product no longer exists). */
    public record OverdraftEntry(
            int id, int productId, String productName, String productCode,
            double expectedQty, double actualQty, double delta, String detectedAt) {}

    /**
     * The LEFT JOIN keeps queue rows whose product has been deleted. Their name and code columns
     * then come back null.
     */
    public static List<OverdraftEntry> listUnresolvedOverdrafts() {
        Connection c = DatabaseManager.getInstance().getConnection();
        if (c == null) return List.of();
        List<OverdraftEntry> out = new ArrayList<>();
        String sql =
                "SELECT q.id, q.product_id, p.name_en, p.product_code, "
                + "q.expected_qty, q.actual_qty, "
                + " q.delta, q.detected_at "
                + "FROM _stock_reconciliation_queue q "
                + "LEFT JOIN products p ON p.id = q.product_id "
                + "WHERE q.resolved = 0 ORDER BY q.id DESC";
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                // getDouble maps SQL NULL to 0.0, so a missing quantity or delta is
                // indistinguishable from a real zero.
                out.add(new OverdraftEntry(
                        rs.getInt("id"),
                        rs.getInt("product_id"),
                        rs.getString("name_en"),
                        rs.getString("product_code"),
                        rs.getDouble("expected_qty"),
                        rs.getDouble("actual_qty"),
                        rs.getDouble("delta"),
                        rs.getString("detected_at")));
            }
        } catch (Exception e) {
            LOG.warning("listUnresolvedOverdrafts failed: " + e.getMessage());
        }
        return out;
    }

    /** Count of unresolved overdrafts. */
    public static int countUnresolvedOverdrafts() {
        Connection c = DatabaseManager.getInstance().getConnection();
        if (c == null) return 0;
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT COUNT(*) FROM _stock_reconciliation_queue WHERE resolved = 0")) {
            // Uses the same resolved = 0 filter as listUnresolvedOverdrafts, so the count matches
            // that list's size when both run against unchanged data.
            return rs.next() ? rs.getInt(1) : 0;
        } catch (Exception e) {
            // The exception is swallowed without a log entry and reported as zero overdrafts.
            return 0;
        }
    }

    /** Marks an overdrafted product as acknowledged, with free-text notes. */
    public static void markOverdraftResolved(int overdraftId, String resolvedBy, String notes) {
        Connection c = DatabaseManager.getInstance().getConnection();
        if (c == null) return;
        // Setting resolved = 1 removes the row from both listUnresolvedOverdrafts and
        // countUnresolvedOverdrafts. The row itself is kept, along with who resolved it, when and
        // the notes.
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE _stock_reconciliation_queue SET "
                + "resolved = 1, resolved_at = datetime('now','localtime'), "
                + "resolved_by = ?, resolution_notes = ? WHERE id = ?")) {
            ps.setString(1, resolvedBy);
            ps.setString(2, notes);
            ps.setInt(3, overdraftId);
            ps.executeUpdate();
        } catch (Exception e) {
            LOG.warning("markOverdraftResolved failed: " + e.getMessage());
        }
    }

    /* ─── Machine registry ───────────────────────────────────────────────── */

    public record MachineEntry(
            String machineCode, String machineIdHash,
            String firstSeen, String lastSeen, boolean isSelf) {}

    /**
     * Returns every registered machine ordered by code ascending, with no limit.
     */
    public static List<MachineEntry> listMachineRegistry() {
        Connection c = DatabaseManager.getInstance().getConnection();
        if (c == null) return List.of();
        List<MachineEntry> out = new ArrayList<>();
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT machine_code, machine_id_hash, first_seen, last_seen, is_self "
                     + "FROM _machine_registry ORDER BY machine_code ASC")) {
            while (rs.next()) {
                out.add(new MachineEntry(
                        rs.getString("machine_code"), rs.getString("machine_id_hash"),
                        rs.getString("first_seen"), rs.getString("last_seen"),
                        rs.getInt("is_self") == 1));
            }
        } catch (Exception e) {
            LOG.warning("listMachineRegistry failed: " + e.getMessage());
        }
        return out;
    }
}
