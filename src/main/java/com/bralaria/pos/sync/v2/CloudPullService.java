package com.bralaria.pos.sync.v2;

import com.bralaria.pos.backup.MySqlSyncService;
import com.bralaria.pos.config.AppConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * CloudPullService (v2) — incremental, cursor driven pull of the other
 * terminals' changes.
 *
 * <p>Each cycle reads, per synced table, the cloud rows whose
 * {@code cloud_modified_at} is at or after the table's
 * {@code _sync_state.last_pulled_at} cursor and that another machine authored,
 * then applies them locally:
 * <ul>
 *   <li>tombstones from {@code _cloud_tombstones} first (children before parents),</li>
 *   <li>then rows, tables in {@link SyncTableOrder} parents-first order — a row is
 *       inserted, or updated when its {@code updated_at} is newer than the local copy,</li>
 *   <li>then the retry queue {@code _sync_retry}: changes parked by an earlier cycle
 *       because they could not be applied yet (a parent not arrived, a constraint).</li>
 * </ul>
 *
 * <p>Writes go through the dedicated sync connection, which carries no capture
 * triggers, so pulled rows are never queued for push again. When a pulled row
 * overwrites a local edit that is still waiting in the outbox, or a pulled
 * tombstone removes one, the conflict is logged via {@link ConflictLogger}.
 */
public final class CloudPullService {

    private static final Logger LOG = Logger.getLogger(CloudPullService.class.getName());

    /**
     * Each page of rows or tombstones is applied, and its cursor saved, in one local transaction,
     * so a page commits or rolls back as a whole.
     */
    private static final int BATCH_SIZE = 500;
    /**
     * Rows past the cap are not lost. The cursor saved with the last page makes the next cycle
     * continue from there.
     */
    private static final int MAX_BATCHES_PER_TABLE = 40; // 20k rows per table per cycle

    /** Operation names stored in {@code _sync_retry.op}. */
    private static final String OP_UPSERT = "upsert";
    /**
     * A retried entry with this op is replayed as a delete; every other op is replayed as an
     * upsert from its payload.
     */
    private static final String OP_DELETE = "delete";

    /** MySQL DATE_FORMAT pattern of the pull cursors, e.g. 2024-01-02 03:04:05.123456. */
    private static final String TS_FORMAT = "%Y-%m-%d %H:%i:%s.%f";

    /** Whole numbers come back as Long, so large ids keep every digit. */
    private static final Gson GSON = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .serializeNulls()
            .create();

    private final Connection sqlite;
    private final AppConfig  cfg;
    /**
     * Not final: pullAll replaces it with the code the cloud registry returns, and later pulls use
     * that one.
     */
    private String           machineCode;

    private final Map<String, List<String>> localColumnCache = new HashMap<>();

    private int rowsApplied;
    private int tombstonesApplied;

    public CloudPullService(Connection sqlite, String machineCode) {
        // Same checks as the push: the connection must be the dedicated sync connection, so rows
        // written here do not fire the capture triggers.
        this.sqlite      = SyncConnections.requireSyncConnection(sqlite);
        this.cfg         = AppConfig.getInstance();
        // An invalid code falls back to "A" until the first cycle reconciles it with the cloud.
        this.machineCode = SyncStateRepository.isValidMachineCode(machineCode)
                        ? machineCode : "A";
    }

    /** Outcome of one pull cycle. */
    public record PullResult(
            boolean success, int rowsApplied, int tombstonesApplied, String errorMessage) {
        public static PullResult success(int rows, int tombstones) {
            return new PullResult(true, rows, tombstones, null);
        }
        public static PullResult failure(String msg) {
            return new PullResult(false, 0, 0, msg);
        }
    }

    /** This machine's code, as the cloud registry settled it during {@link #pullAll()}. */
    public String machineCode() { return machineCode; }

    /** What happened to one pulled change. */
    private enum Outcome { APPLIED, SKIPPED, PARKED }

    // ── Public entry point ────────────────────────────────────────────────

    /**
     * Pull every other machine's changes since the stored cursors and apply
     * them locally: tombstones, then rows parents-first, then the parked retries.
     */
    public PullResult pullAll() {
        long start = System.currentTimeMillis();
        // The counters cover one cycle only. They are reset here and reported in the PullResult.
        rowsApplied = 0;
        tombstonesApplied = 0;
        // Local columns are read again each cycle, so columns added between cycles are seen.
        localColumnCache.clear();

        try (Connection mysql = MySqlSyncService.getInstance().openMysql(cfg)) {
            String schemaName = cfg.getMysqlSchemaName();
            try (Statement st = mysql.createStatement()) {
                // cloudColumns filters INFORMATION_SCHEMA on DATABASE(), so this USE must run
                // before any column lookup.
                st.execute("USE `" + schemaName + "`");
            }
            // Idempotent; adds cloud_modified_at / last_modified_by_machine and the tombstone
            // table the first time, and is a single version read afterwards.
            CloudSchemaMigratorV2.migrate(mysql);
            // The shop's cloud registry gives each machine its own code; this pull and the rest of
            // the cycle use the code it returns.
            machineCode = MachineCodeService.reconcileWithCloud(mysql, sqlite, machineCode);

            // A machine retired by "leave multi-machine" elsewhere must not sync again.
            if (MachineCodeService.isRetired(mysql, machineCode)) {
                // Returns before any cursor or local row is touched.
                return PullResult.failure("This machine (" + machineCode
                        + ") was retired from multi-machine sync and no longer syncs.");
            }

            SyncTableOrder order = SyncTableOrder.forConnection(sqlite);

            // Any exception from here on ends the cycle. Pages already committed keep their
            // cursors, and the failing page is read again next cycle.
            pullTombstones(mysql, order);
            for (String table : order.parentsFirst) {
                pullTable(mysql, table);
            }
            // Retries run last, so a change parked for a missing parent can succeed once this
            // cycle has brought that parent in.
            retryParked(order);

            long elapsed = System.currentTimeMillis() - start;
            LOG.fine("Pull cycle complete: " + rowsApplied + " row(s), "
                   + tombstonesApplied + " tombstone(s), " + elapsed + "ms");
            return PullResult.success(rowsApplied, tombstonesApplied);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Pull cycle failed: " + e.getMessage(), e);
            return PullResult.failure(e.getMessage());
        }
    }

    // ── Rows ──────────────────────────────────────────────────────────────

    /**
     * Pull one table's changed rows in keyset pages of (cloud_modified_at, pk).
     * The cursor is written in the same local transaction as each page.
     */
    private void pullTable(Connection mysql, String table) throws SQLException {
        Set<String> cloudCols = cloudColumns(mysql, table);
        // Skips the table and leaves its cursor alone. The table is pulled once the cloud table
        // and both sync columns exist.
        if (cloudCols.isEmpty()) return;                        // not in cloud yet
        if (!cloudCols.contains("cloud_modified_at")
         || !cloudCols.contains("last_modified_by_machine")) return;

        String pk = SyncTriggersV2.pkColumnFor(table);
        List<String> shared = new ArrayList<>();
        for (String c : localColumns(table)) {
            // Cloud names are lower-cased, so the match ignores case. shared keeps the local
            // spelling and order, and that order is also the column order of the SELECT.
            if (cloudCols.contains(c.toLowerCase(Locale.ROOT))) shared.add(c);
        }
        // Rows are located by pk and compared by updated_at, so a table lacking either column
        // locally or in the cloud is not pulled.
        if (!shared.contains(pk) || !shared.contains("updated_at")) return;

        StringBuilder cols = new StringBuilder();
        for (String c : shared) cols.append('`').append(c).append("`,");
        // The timestamp is formatted by the server, so the cursor text and the value it is
        // compared with later are both in the session's time zone with all six decimals.
        String base = "SELECT " + cols + "DATE_FORMAT(cloud_modified_at, '" + TS_FORMAT + "')"
                    + " FROM `" + table + "` WHERE "
                    + "(last_modified_by_machine IS NULL OR last_modified_by_machine <> ?)";
        // Ordering on (cloud_modified_at, pk) gives each row one position, so the keyset pages
        // below neither skip nor repeat rows within a cycle.
        String order = " ORDER BY cloud_modified_at, `" + pk + "` LIMIT " + BATCH_SIZE;

        // The stored cursor is re-read inclusively: rows sharing the cursor's timestamp are seen
        // again, and applying an unchanged row is a no-op.
        String cursor = SyncStateRepository.readLastPulledAt(sqlite, table);
        String lastMod = null;
        Object lastPk  = null;

        // Only the first page is inclusive on the stored cursor. Later pages start strictly after
        // the last (timestamp, pk) seen.
        for (int round = 0; round < MAX_BATCHES_PER_TABLE; round++) {
            String sql;
            if (lastMod != null) {
                sql = base + " AND (cloud_modified_at > ? OR (cloud_modified_at = ? AND `"
                    + pk + "` > ?))" + order;
            } else if (cursor != null) {
                sql = base + " AND cloud_modified_at >= ?" + order;
            } else {
                sql = base + order;
            }

            List<Map<String, Object>> rows = new ArrayList<>();
            List<String> mods = new ArrayList<>();
            try (PreparedStatement ps = mysql.prepareStatement(sql)) {
                // Parameter 1 is always this machine's code. Its own rows are left out, while rows
                // with no author are pulled.
                ps.setString(1, machineCode);
                if (lastMod != null) {
                    ps.setString(2, lastMod);
                    ps.setString(3, lastMod);
                    ps.setObject(4, lastPk);
                } else if (cursor != null) {
                    ps.setString(2, cursor);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        for (int i = 0; i < shared.size(); i++) {
                            row.put(shared.get(i), toLocalValue(rs.getObject(i + 1)));
                        }
                        rows.add(row);
                        // The formatted timestamp is the column after the shared ones.
                        mods.add(rs.getString(shared.size() + 1));
                    }
                }
            }
            // An empty page ends this table without moving the cursor.
            if (rows.isEmpty()) break;

            // applyRow parks rows whose write fails instead of throwing. A page rolls back only on
            // errors outside that, such as the local lookup or the parking itself.
            inTransaction(() -> {
                for (Map<String, Object> row : rows) {
                    applyRow(table, pk, shared, row);
                }
                // Rows arrive in ascending order, so the last row's timestamp is the furthest the
                // page reached.
                SyncStateRepository.writeLastPulledAt(sqlite, table, mods.get(mods.size() - 1));
            });

            lastMod = mods.get(mods.size() - 1);
            lastPk  = rows.get(rows.size() - 1).get(pk);
            // A short page means nothing is left. After MAX_BATCHES_PER_TABLE full pages the loop
            // stops anyway.
            if (rows.size() < BATCH_SIZE) break;
        }
    }

    /**
     * Apply one cloud row locally. Inserted when missing (unless a local delete
     * of it is still waiting to be pushed), updated when the cloud's
     * {@code updated_at} is newer, parked when the write fails.
     */
    private Outcome applyRow(String table, String pk, List<String> cols,
                             Map<String, Object> row) throws SQLException {
        Object pkVal = row.get(pk);
        // Text form of the key, used for the outbox, pending-delete and retry lookups.
        String rowPk = String.valueOf(pkVal);
        String cloudUa = CloudPushService.toIso(row.get("updated_at"));

        String localUa = null;
        String localMachine = null;
        boolean exists = false;
        try (PreparedStatement ps = sqlite.prepareStatement(
                "SELECT updated_at, last_modified_by_machine FROM " + table
              + " WHERE \"" + pk + "\" = ?")) {
            // Bound as the pulled value, so the key keeps its type when compared with the local
            // key.
            ps.setObject(1, pkVal);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    exists = true;
                    localUa = rs.getString(1);
                    localMachine = rs.getString(2);
                }
            }
        }

        Outcome outcome;
        try {
            if (exists) {
                // Local copy as new or newer: keep it; the push sends it if it is pending.
                if (CloudPushService.compareIso(cloudUa, localUa) <= 0) {
                    outcome = Outcome.SKIPPED;
                } else {
                    // A conflict is logged only when the cloud copy is newer and the row still
                    // waits in the outbox. The cloud copy then overwrites it.
                    if (isInOutbox(table, rowPk)) {
                        // A local edit not yet pushed is overwritten by a newer cloud copy.
                        ConflictLogger.log(sqlite, table, rowPk, null,
                                "{updated_at=" + localUa + ", machine=" + localMachine + "}",
                                String.valueOf(row), machineCode,
                                String.valueOf(row.get("last_modified_by_machine")),
                                ConflictLogger.Resolution.CLOUD_WINS);
                    }
                    updateRow(table, pk, cols, row);
                    outcome = Outcome.APPLIED;
                }
            } else if (hasPendingLocalDelete(table, rowPk)) {
                // Deleted here and the tombstone is still to be pushed: the delete wins.
                outcome = Outcome.SKIPPED;
            } else {
                insertRow(table, cols, row);
                outcome = Outcome.APPLIED;
            }
        } catch (SQLException e) {
            // There is one retry entry per table and key. Parking again replaces the older payload
            // and counts one more attempt.
            park(table, rowPk, OP_UPSERT, GSON.toJson(row), e.getMessage());
            return Outcome.PARKED;
        }
        // Whatever was parked for this row earlier is older than what was just handled.
        clearParked(table, rowPk);
        // Only APPLIED rows are counted; skipped and parked ones are not.
        if (outcome == Outcome.APPLIED) rowsApplied++;
        return outcome;
    }

    private void insertRow(String table, List<String> cols, Map<String, Object> row)
            throws SQLException {
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < cols.size(); i++) {
            if (i > 0) { names.append(','); marks.append(','); }
            // Column names are double-quoted for SQLite, and values are bound in the same order as
            // cols.
            names.append('"').append(cols.get(i)).append('"');
            marks.append('?');
        }
        try (PreparedStatement ps = sqlite.prepareStatement(
                "INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")")) {
            for (int i = 0; i < cols.size(); i++) ps.setObject(i + 1, row.get(cols.get(i)));
            ps.executeUpdate();
        }
    }

    private void updateRow(String table, String pk, List<String> cols, Map<String, Object> row)
            throws SQLException {
        StringBuilder set = new StringBuilder();
        List<String> setCols = new ArrayList<>();
        for (String c : cols) {
            // The key goes only into the WHERE clause.
            if (c.equals(pk)) continue;
            if (!setCols.isEmpty()) set.append(',');
            set.append('"').append(c).append("\"=?");
            setCols.add(c);
        }
        // A row whose only shared column is the key has nothing to set.
        if (setCols.isEmpty()) return;
        try (PreparedStatement ps = sqlite.prepareStatement(
                "UPDATE " + table + " SET " + set + " WHERE \"" + pk + "\" = ?")) {
            int idx = 1;
            for (String c : setCols) ps.setObject(idx++, row.get(c));
            ps.setObject(idx, row.get(pk));
            ps.executeUpdate();
        }
    }

    // ── Tombstones ────────────────────────────────────────────────────────

    private record CloudTomb(long id, String table, String rowId, String deletedBy) {}

    /**
     * Pull the other machines' tombstones since the tombstone cursor and delete
     * the rows locally, children before parents.
     */
    private void pullTombstones(Connection mysql, SyncTableOrder order) throws SQLException {
        // With no tombstone table in the cloud yet, there is nothing to delete and the cursor is
        // left untouched.
        if (cloudColumns(mysql, "_cloud_tombstones").isEmpty()) return;

        String base = "SELECT id, table_name, row_id, deleted_by_machine,"
                    + " DATE_FORMAT(deleted_at, '" + TS_FORMAT + "')"
                    + " FROM _cloud_tombstones"
                    + " WHERE (deleted_by_machine IS NULL OR deleted_by_machine <> ?)";
        // Same keyset scheme as for rows, with the id breaking ties on deleted_at.
        String orderBy = " ORDER BY deleted_at, id LIMIT " + BATCH_SIZE;
        String cursor = SyncStateRepository.readLastPulledAt(
                sqlite, SyncStateRepository.TOMBSTONE_PSEUDO_TABLE);
        String lastAt = null;
        // Read only once lastAt is set, so the 0 never reaches the query.
        long   lastId = 0;

        for (int round = 0; round < MAX_BATCHES_PER_TABLE; round++) {
            String sql;
            if (lastAt != null) {
                sql = base + " AND (deleted_at > ? OR (deleted_at = ? AND id > ?))" + orderBy;
            } else if (cursor != null) {
                sql = base + " AND deleted_at >= ?" + orderBy;
            } else {
                sql = base + orderBy;
            }
            List<CloudTomb> tombs = new ArrayList<>();
            List<String> times = new ArrayList<>();
            try (PreparedStatement ps = mysql.prepareStatement(sql)) {
                ps.setString(1, machineCode);
                if (lastAt != null) {
                    ps.setString(2, lastAt);
                    ps.setString(3, lastAt);
                    ps.setLong(4, lastId);
                } else if (cursor != null) {
                    ps.setString(2, cursor);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        tombs.add(new CloudTomb(rs.getLong(1), rs.getString(2),
                                                rs.getString(3), rs.getString(4)));
                        times.add(rs.getString(5));
                    }
                }
            }
            if (tombs.isEmpty()) break;

            // Children first, so a parent's delete is not refused by rows still pointing at it.
            List<CloudTomb> sorted = new ArrayList<>(tombs);
            // Tables outside the sync order get index -1 and sort last. They are skipped below,
            // yet the cursor still moves past them, so those tombstones are not read again.
            sorted.sort(Comparator.comparingInt(
                    (CloudTomb t) -> order.parentsFirst.indexOf(t.table())).reversed());
            inTransaction(() -> {
                for (CloudTomb t : sorted) {
                    if (!order.parentsFirst.contains(t.table())) continue;
                    applyTombstone(t.table(), t.rowId(), t.deletedBy());
                }
                // times follows the query order, not the sorted order, so this is the latest
                // deleted_at of the page.
                SyncStateRepository.writeLastPulledAt(sqlite,
                        SyncStateRepository.TOMBSTONE_PSEUDO_TABLE, times.get(times.size() - 1));
            });

            lastAt = times.get(times.size() - 1);
            lastId = tombs.get(tombs.size() - 1).id();
            if (tombs.size() < BATCH_SIZE) break;
        }
    }

    /** Delete one row locally for a pulled tombstone; parked if the delete is refused. */
    private Outcome applyTombstone(String table, String rowId, String deletedBy)
            throws SQLException {
        String pk = SyncTriggersV2.pkColumnFor(table);
        // Read up front. A conflict is logged only if the delete then removes a row.
        boolean pending = isInOutbox(table, rowId);
        int deleted;
        try (PreparedStatement ps = sqlite.prepareStatement(
                "DELETE FROM " + table + " WHERE \"" + pk + "\" = ?")) {
            // SQLite applies the key column's affinity to the comparison, so this text key still
            // matches an integer key.
            ps.setString(1, rowId);
            deleted = ps.executeUpdate();
        } catch (SQLException e) {
            park(table, rowId, OP_DELETE, null, e.getMessage());
            return Outcome.PARKED;
        }
        // Cleared even when the row was already gone, since a missing row leaves nothing to retry.
        clearParked(table, rowId);
        // Nothing was deleted, so there is no conflict and no count.
        if (deleted == 0) return Outcome.SKIPPED;

        if (pending) {
            // A local edit of the row was waiting to be pushed; the delete wins.
            ConflictLogger.log(sqlite, table, rowId, null, "(pending local edit)",
                    "(deleted)", machineCode, deletedBy, ConflictLogger.Resolution.DELETE_WINS);
            // The pending edit is dropped from the outbox so the push does not send an edit of a
            // row that is gone.
            try (PreparedStatement ps = sqlite.prepareStatement(
                    "DELETE FROM _sync_outbox WHERE table_name = ? AND row_pk = ?")) {
                ps.setString(1, table);
                ps.setString(2, rowId);
                ps.executeUpdate();
            }
        }
        tombstonesApplied++;
        return Outcome.APPLIED;
    }

    // ── Retry queue (`_sync_retry`) ───────────────────────────────────────

    /**
     * Try every parked change again: upserts parents-first, then deletes
     * children-first. Applied ones leave the queue; the rest stay with one more
     * attempt counted.
     */
    private void retryParked(SyncTableOrder order) throws SQLException {
        /**
         * A pulled change held back for later: target table, row key,
         * operation and the raw JSON payload.
         */
        record Parked(String table, String rowPk, String op, String json) {}

        List<Parked> parked = new ArrayList<>();
        try (PreparedStatement ps = sqlite.prepareStatement(
                "SELECT table_name, row_pk, op, payload FROM _sync_retry ORDER BY id");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                parked.add(new Parked(rs.getString(1), rs.getString(2),
                                      rs.getString(3), rs.getString(4)));
            }
        }
        if (parked.isEmpty()) return;

        List<Parked> upserts = new ArrayList<>();
        List<Parked> deletes = new ArrayList<>();
        for (Parked p : parked) {
            // Entries for tables outside the sync order stay queued untouched: they are not
            // retried, cleared or counted.
            if (!order.parentsFirst.contains(p.table())) continue;
            (OP_DELETE.equals(p.op()) ? deletes : upserts).add(p);
        }
        // Upserts run parents-first so a child retried in the same pass finds its parent. Deletes
        // run children-first for the reverse reason.
        upserts.sort(Comparator.comparingInt((Parked p) -> order.parentsFirst.indexOf(p.table())));
        deletes.sort(Comparator.comparingInt(
                (Parked p) -> order.parentsFirst.indexOf(p.table())).reversed());

        // All retries share one transaction. Failed ones are parked again by applyRow or
        // applyTombstone, while any other error rolls back the whole pass.
        inTransaction(() -> {
            for (Parked p : upserts) {
                // Whole numbers come back as Long, others as Double.
                Map<String, Object> row = p.json() == null ? null
                        : GSON.fromJson(p.json(), new TypeToken<LinkedHashMap<String, Object>>() {}.getType());
                // An upsert with no payload cannot be replayed and is dropped.
                if (row == null) {
                    clearParked(p.table(), p.rowPk());
                    continue;
                }
                String pk = SyncTriggersV2.pkColumnFor(p.table());
                List<String> cols = new ArrayList<>();
                // Only payload keys that are still local columns are written. Columns dropped
                // locally since the change was parked are ignored.
                for (String c : localColumns(p.table())) if (row.containsKey(c)) cols.add(c);
                // Without the key the row cannot be located, so the entry is dropped instead of
                // retried.
                if (!cols.contains(pk)) {
                    clearParked(p.table(), p.rowPk());
                    continue;
                }
                applyRow(p.table(), pk, cols, row);
            }
            for (Parked p : deletes) {
                // No author is kept for a parked delete, so any conflict is logged with a null
                // machine.
                applyTombstone(p.table(), p.rowPk(), null);
            }
        });
    }

    /**
     * attempts starts at 1 and rises by one each time the same table and key is parked again. op,
     * payload and error are replaced by the latest.
     */
    private void park(String table, String rowPk, String op, String json, String error)
            throws SQLException {
        try (PreparedStatement ps = sqlite.prepareStatement(
                "INSERT INTO _sync_retry(table_name, row_pk, op, payload, attempts, last_error, updated_at)"
              + " VALUES (?, ?, ?, ?, 1, ?, datetime('now','localtime'))"
              + " ON CONFLICT(table_name, row_pk) DO UPDATE SET op = excluded.op,"
              + " payload = excluded.payload, attempts = _sync_retry.attempts + 1,"
              + " last_error = excluded.last_error, updated_at = excluded.updated_at")) {
            ps.setString(1, table);
            ps.setString(2, rowPk);
            ps.setString(3, op);
            ps.setString(4, json);
            ps.setString(5, error);
            ps.executeUpdate();
        }
        LOG.fine("Parked " + op + " " + table + "[" + rowPk + "]: " + error);
    }

    private void clearParked(String table, String rowPk) throws SQLException {
        try (PreparedStatement ps = sqlite.prepareStatement(
                "DELETE FROM _sync_retry WHERE table_name = ? AND row_pk = ?")) {
            ps.setString(1, table);
            ps.setString(2, rowPk);
            ps.executeUpdate();
        }
    }

    // ── Local state lookups ───────────────────────────────────────────────

    private boolean isInOutbox(String table, String rowPk) throws SQLException {
        try (PreparedStatement ps = sqlite.prepareStatement(
                "SELECT 1 FROM _sync_outbox WHERE table_name = ? AND row_pk = ? LIMIT 1")) {
            ps.setString(1, table);
            ps.setString(2, rowPk);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    private boolean hasPendingLocalDelete(String table, String rowPk) throws SQLException {
        try (PreparedStatement ps = sqlite.prepareStatement(
                "SELECT 1 FROM _deleted_rows WHERE table_name = ? AND row_id = ?"
              + " AND synced_at IS NULL LIMIT 1")) {
            ps.setString(1, table);
            ps.setString(2, rowPk);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    /** A unit of local work that may throw. */
    private interface SqlWork { void run() throws SQLException; }

    /** Run the work in one local transaction; rolled back if it throws. */
    private void inTransaction(SqlWork work) throws SQLException {
        // The previous auto-commit mode is restored even after a rollback.
        boolean wasAuto = sqlite.getAutoCommit();
        sqlite.setAutoCommit(false);
        try {
            work.run();
            sqlite.commit();
        } catch (SQLException | RuntimeException e) {
            // Undoes the page's rows together with its cursor write, so the page is pulled again
            // next cycle.
            sqlite.rollback();
            throw e;
        } finally {
            sqlite.setAutoCommit(wasAuto);
        }
    }

    /** Lower-cased cloud column names of a table; empty when the table is missing. */
    private static Set<String> cloudColumns(Connection mysql, String table) throws SQLException {
        Set<String> cols = new HashSet<>();
        try (PreparedStatement ps = mysql.prepareStatement(
                "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS"
              + " WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ?")) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) cols.add(rs.getString(1).toLowerCase(Locale.ROOT));
            }
        }
        return cols;
    }

    private List<String> localColumns(String table) {
        List<String> cached = localColumnCache.get(table);
        if (cached != null) return cached;
        List<String> cols = new ArrayList<>();
        SyncConnections.refreshSchema(sqlite);
        try (Statement st = sqlite.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (rs.next()) cols.add(rs.getString("name"));
        } catch (SQLException ignored) {}
        localColumnCache.put(table, cols);
        return cols;
    }

    /** MySQL value → the form SQLite stores (flags as 0/1, decimals as REAL, times as text). */
    private static Object toLocalValue(Object v) {
        if (v == null) return null;
        if (v instanceof Boolean b) return b ? 1 : 0;
        // A double holds about 15 to 17 significant digits, so longer decimals are rounded.
        if (v instanceof BigDecimal d) return d.doubleValue();
        // Values beyond the long range keep only their low 64 bits.
        if (v instanceof BigInteger i) return i.longValue();
        if (v instanceof Timestamp) return CloudPushService.toIso(v);
        // "yyyy-MM-ddTHH:mm:ss" becomes "yyyy-MM-dd HH:mm:ss". LocalDateTime.toString leaves out
        // zero seconds, giving "yyyy-MM-dd HH:mm".
        if (v instanceof LocalDateTime t) return t.toString().replace('T', ' ');
        if (v instanceof java.util.Date || v instanceof java.time.temporal.Temporal) {
            // Other date and time types keep their own toString, e.g. a LocalDate prints as
            // yyyy-MM-dd.
            return v.toString();
        }
        return v;
    }
}
