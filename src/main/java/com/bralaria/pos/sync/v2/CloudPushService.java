/*
 * Pushes locally changed rows from a SQLite database to a MySQL schema, driven by `_sync_outbox`
 * entries of sequence, table, row key and origin. pushAll opens MySQL and repeatedly reads up to
 * 500 outbox entries in seq order. It groups them by table and hands each group to pushEntries,
 * which reads the local rows and the cloud copies' timestamps and authors, then sorts rows into
 * inserts, updates, skips and logged conflicts before deleting the handled entries. After the
 * outbox rounds, pending `_deleted_rows` deletions are written as cloud tombstones and applied.
 * Schema lookups and the retired-machine set are per-instance state, reset at the start of every
 * cycle.
 */
package com.bralaria.pos.sync.v2;

import com.bralaria.pos.backup.MySqlSyncService;
import com.bralaria.pos.config.AppConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * CloudPushService (v2) — incremental, outbox driven, cloud-wins push.
 *
 * Reads the `_sync_outbox` table and pushes only the rows listed there,
 * instead of scanning every row of every replicated table each cycle.
 *
 * When two terminals edit the same row, the local row overwrites the
 * cloud's only if it has a newer `updated_at`; otherwise, if the cloud's
 * copy was authored by another terminal, the row is skipped and the
 * conflict is logged via {@link ConflictLogger}.
 */
public final class CloudPushService {

    private static final Logger LOG = Logger.getLogger(CloudPushService.class.getName());

    /**
     * Maximum number of outbox entries read per round, which also bounds the IN lists that
     * readLocalRows and fetchCloudState build for one table group.
     */
    private static final int BATCH_SIZE = 500;
    /**
     * Caps the rounds in one pushAll call; entries beyond the cap stay queued for the next call.
     */
    private static final int MAX_BATCHES_PER_CYCLE = 40; // 20k rows per cycle

    /** Tables eligible for push, in sync order. */
    static final List<String> PUSH_ORDER = MySqlSyncService.getSyncTables();

    /**
     * Local SQLite connection: the source of outbox entries, row data and `_deleted_rows`, and the
     * target of outbox deletes, synced_at stamps and conflict records.
     */
    private final Connection sqlite;
    private final AppConfig  cfg;
    /**
     * Compared against the cloud's last_modified_by_machine to tell this terminal's edits from
     * others', and stamped on tombstones that carry no author.
     */
    private final String     machineCode;

    /**
     * Codes of retired machines, reloaded from MySQL at the start of each pushAll and empty before
     * the first cycle; a retired author does not block a seeded row from being written back.
     */
    private Set<String> retiredMachines = Set.of();

    /**
     * Per-cycle schema caches. An empty set in cloudColumnCache records a cloud table found
     * missing, so its existence check is not repeated within the cycle; pkCache holds only
     * resolved keys.
     */
    private final Map<String, Set<String>>      cloudColumnCache = new HashMap<>();
    private final Map<String, List<String>>     localColumnCache = new HashMap<>();
    private final Map<String, String>           pkCache          = new HashMap<>();

    /**
     * A machine code that fails validation is replaced by "A", so authorship comparisons and
     * tombstones always have a non-null code.
     */
    public CloudPushService(Connection sqlite, String machineCode) {
        this.sqlite      = SyncConnections.requireSyncConnection(sqlite);
        this.cfg         = AppConfig.getInstance();
        this.machineCode = SyncStateRepository.isValidMachineCode(machineCode)
                        ? machineCode : "A";
    }

    /** Outcome of one push cycle. */
    public record PushResult(
            boolean success, int rowsPushed, int tombstonesPushed,
            int conflicts, String errorMessage) {
        public static PushResult success(int rows, int tombstones, int conflicts) {
            return new PushResult(true, rows, tombstones, conflicts, null);
        }
        /**
         * A failure carries zero counts, so rows pushed earlier in the same cycle are not
         * reported.
         */
        public static PushResult failure(String msg) {
            return new PushResult(false, 0, 0, 0, msg);
        }
    }

    // ── Public entry point ────────────────────────────────────────────────

    /**
     * Drain the local `_sync_outbox` and push each affected row to MySQL
     * with cloud-wins protection, then push pending tombstones.
     */
    public PushResult pushAll() {
        long start = System.currentTimeMillis();
        // Dropping the caches lets tables or columns added since the last cycle be seen; within
        // this cycle each table's columns are looked up once.
        clearCaches();

        try (Connection mysql = MySqlSyncService.getInstance().openMysql(cfg)) {
            String schemaName = cfg.getMysqlSchemaName();
            try (Statement st = mysql.createStatement()) {
                // Selects the configured schema so that the unqualified table names below, and
                // DATABASE() in the INFORMATION_SCHEMA queries, refer to it.
                st.execute("USE `" + schemaName + "`");
            }
            // Loaded before any table is pushed because the seeded-row rule in pushEntries reads
            // this set.
            retiredMachines = MachineCodeService.retiredCodes(mysql);

            int totalPushed     = 0;
            int totalConflicts  = 0;
            // Entries of a blocked table are left in the outbox for a later cycle; excluding the
            // table from later reads keeps those same entries from filling every following batch.
            Set<String> blocked = new HashSet<>();   // tables that failed this cycle
            for (int round = 0; round < MAX_BATCHES_PER_CYCLE; round++) {
                // Each round sees only entries not yet handled, because pushEntries deletes the
                // entries it processes.
                List<OutboxEntry> entries = readOutbox(blocked);
                if (entries.isEmpty()) break;

                // Group by table so the per-table logic (column cache,
                // batch upserts) runs once per table per batch.
                Map<String, List<OutboxEntry>> byTable = new LinkedHashMap<>();
                // LinkedHashMap keeps table groups in the order their first entry appears by seq,
                // not in PUSH_ORDER.
                for (OutboxEntry e : entries) {
                    byTable.computeIfAbsent(e.table(), k -> new ArrayList<>()).add(e);
                }

                for (Map.Entry<String, List<OutboxEntry>> g : byTable.entrySet()) {
                    TablePushResult tr = pushEntries(mysql, g.getKey(), g.getValue());
                    if (tr == null) {
                        // Table couldn't be pushed this cycle (no cached
                        // cloud columns, missing pk, etc.). Block it for
                        // the rest of this cycle so we don't spin.
                        blocked.add(g.getKey());
                        continue;
                    }
                    totalPushed    += tr.pushed;
                    totalConflicts += tr.conflicts;
                }

                // A short batch means nothing else was eligible; a full batch may have more behind
                // it, so another round runs up to the cap.
                if (entries.size() < BATCH_SIZE) break;  // outbox drained
            }

            // Tombstones run after the outbox rounds and are skipped entirely when anything above
            // throws.
            int tombs = pushTombstones(mysql);

            long elapsed = System.currentTimeMillis() - start;
            LOG.fine("Push cycle complete: " + totalPushed + " row(s), "
                   + tombs + " tombstone(s), " + totalConflicts + " conflict(s), "
                   + elapsed + "ms");
            return PushResult.success(totalPushed, tombs, totalConflicts);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Push cycle failed: " + e.getMessage(), e);
            return PushResult.failure(e.getMessage());
        }
    }

    // ── Outbox read / delete ──────────────────────────────────────────────

    /** One outbox row, materialised. */
    record OutboxEntry(long seq, String table, String rowPk, String origin) {}

    /**
     * Adds one placeholder per blocked table so the names are bound, not concatenated; for
     * example, two blocked tables give `WHERE table_name NOT IN (?,?)`, and the loop below binds
     * the same set in its own iteration order.
     */
    private List<OutboxEntry> readOutbox(Set<String> blockedTables) throws SQLException {
        StringBuilder sql = new StringBuilder(
            "SELECT seq, table_name, row_pk, origin FROM _sync_outbox");
        if (!blockedTables.isEmpty()) {
            sql.append(" WHERE table_name NOT IN (");
            for (int i = 0; i < blockedTables.size(); i++) {
                sql.append(i == 0 ? "?" : ",?");
            }
            sql.append(')');
        }
        sql.append(" ORDER BY seq LIMIT ").append(BATCH_SIZE);

        List<OutboxEntry> out = new ArrayList<>();
        try (PreparedStatement ps = sqlite.prepareStatement(sql.toString())) {
            int i = 1;
            for (String t : blockedTables) ps.setString(i++, t);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(new OutboxEntry(rs.getLong(1), rs.getString(2),
                                             rs.getString(3), rs.getString(4)));
                }
            }
        }
        return out;
    }

    /**
     * Deletes by seq, so only the exact entries handled are removed; entries for the same row
     * queued after this batch was read stay for a later round.
     */
    private void clearOutbox(List<OutboxEntry> entries) throws SQLException {
        if (entries.isEmpty()) return;
        try (PreparedStatement ps = sqlite.prepareStatement(
                "DELETE FROM _sync_outbox WHERE seq = ?")) {
            for (OutboxEntry e : entries) {
                ps.setLong(1, e.seq());
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    // ── Per-table push (cloud-wins) ───────────────────────────────────────

    private record TablePushResult(int pushed, int conflicts) {
        static TablePushResult empty() { return new TablePushResult(0, 0); }
    }

    /**
     * Returns null when the table cannot be pushed now: a missing cloud table or sync columns, or
     * no usable key, updated_at or last_modified_by_machine among the shared columns. Its entries
     * are then left untouched. Otherwise every entry in the group is removed, including entries
     * whose local row no longer exists, since those yield no row to push.
     */
    private TablePushResult pushEntries(Connection mysql, String table,
                                        List<OutboxEntry> entries) throws SQLException {
        if (!PUSH_ORDER.contains(table)) {
            // The outbox should only contain tables we replicate, but be
            // defensive: drop any stragglers.
            LOG.warning("Outbox held entries for unsynced table '" + table
                    + "' — discarding.");
            clearOutbox(entries);
            return TablePushResult.empty();
        }

        Set<String> cloudCols = cachedCloudColumns(mysql, table);
        if (cloudCols == null) return null; // cloud table missing — retry later
        // Both bookkeeping columns must exist because fetchCloudState selects cloud_modified_at
        // and last_modified_by_machine unconditionally.
        if (!cloudCols.contains("cloud_modified_at")
         || !cloudCols.contains("last_modified_by_machine")) {
            return null;
        }

        List<String> localCols = cachedLocalColumns(table);
        // Cloud names were lowercased, so matching ignores case, but shared keeps the local
        // spelling; that spelling is then used as the SQLite and MySQL identifier and as the
        // row-map key.
        List<String> shared    = new ArrayList<>();
        for (String c : localCols) {
            if (cloudCols.contains(c.toLowerCase(Locale.ROOT))) shared.add(c);
        }
        // The key must be shared because it is both the local IN column and the cloud WHERE
        // column.
        String pk = cachedPk(table, localCols);
        if (pk == null || !shared.contains(pk)) return null;
        if (!shared.contains("updated_at"))                     return null;
        if (!shared.contains("last_modified_by_machine"))        return null;

        // Read the entry rows from SQLite (only columns the cloud has).
        List<Map<String, Object>> rows = readLocalRows(table, shared, pk, entries);

        // Fetch cloud metadata for cloud-wins.
        Map<String, CloudRowMeta> cloudState = fetchCloudState(mysql, table, pk, rows);

        // Origin == 'seed' means the trigger fired during a restore —
        // the local DB just materialised rows from the cloud, which must
        // not bubble back as copies of another machine's rows.
        Set<String> seeded = new HashSet<>();
        // A row counts as seeded if any of its entries in this batch has origin 'seed'.
        for (OutboxEntry e : entries) if ("seed".equals(e.origin())) seeded.add(e.rowPk());

        List<Map<String, Object>> toInsert   = new ArrayList<>();
        List<Map<String, Object>> toUpdate   = new ArrayList<>();
        int                       conflicts  = 0;

        for (Map<String, Object> row : rows) {
            // Keys are matched as strings: fetchCloudState stores MySQL's getString of the key, so
            // a numeric id 42 becomes "42" on both sides.
            String rowPk = String.valueOf(row.get(pk));
            CloudRowMeta meta = cloudState.get(rowPk);
            // With no cloud row under this key, the row is inserted whatever its timestamps or
            // origin.
            if (meta == null) { toInsert.add(row); continue; }

            String localUa  = toIso(row.get("updated_at"));
            // Cloud updated_at is preferred; cloud_modified_at stands in only when it is null.
            String cloudUa  = meta.cloudUpdatedAt != null ? meta.cloudUpdatedAt
                                                            : meta.cloudModifiedAt;
            // Timestamp text is compared lexically: local "… 10:00:05" against cloud "… 10:00:03"
            // gives cmp > 0. A null local value sorts below any cloud value.
            int    cmp      = compareIso(localUa, cloudUa);

            if (seeded.contains(rowPk)) {
                // Skip when another *live* machine authored cloud's
                // copy — that filters out local echoes of rows just
                // downloaded from cloud. If cloud's authoring machine
                // has been retired, the row is written through when
                // the local copy is newer.
                boolean othersCopy = meta.lastModifiedByMachine != null
                        && !machineCode.equals(meta.lastModifiedByMachine)
                        && !retiredMachines.contains(meta.lastModifiedByMachine);
                if (othersCopy) continue;
                // Seeded rows whose cloud author is this machine, unknown or retired are written
                // only when strictly newer, and they never produce a conflict record.
                if (localUa != null && (cloudUa == null || cmp > 0)) toUpdate.add(row);
                continue;
            }

            // The local row overwrites when it is newer, or when the cloud has no timestamp while
            // the local row does.
            if (localUa != null && (cloudUa == null || cmp > 0)) {
                toUpdate.add(row);
            } else if (cmp != 0 && !machineCode.equals(meta.lastModifiedByMachine)) {
                // Local row is not newer AND cloud's copy was authored by
                // another terminal → log it as a cloud-wins conflict.
                // Cloud retains the row.
                ConflictLogger.log(sqlite, table, rowPk,
                    /*fieldName*/ null,
                    summarize(row),
                    summarizeCloud(meta),
                    machineCode,
                    meta.lastModifiedByMachine,
                    ConflictLogger.Resolution.CLOUD_WINS);
                // A null cloud author also counts as another terminal, since
                // machineCode.equals(null) is false. A local row without updated_at facing a
                // timestamped cloud row gives cmp = -1 and is logged here too.
                conflicts++;
            }
            // Equal timestamps or cloud copy authored by this machine: no-op.
        }

        // Writes run before clearOutbox, so if either batch throws, the group's entries remain and
        // are retried in a later cycle.
        if (!toInsert.isEmpty()) insertBatch(mysql, table, shared, toInsert);
        if (!toUpdate.isEmpty()) updateBatch(mysql, table, shared, pk, toUpdate);
        clearOutbox(entries);

        // Counts rows sent to MySQL, not rows MySQL reported as changed.
        int pushed = toInsert.size() + toUpdate.size();
        if (pushed > 0 || conflicts > 0) {
            LOG.fine("Pushed " + pushed + " row(s), " + conflicts
                   + " conflict(s) for " + table);
        }
        return new TablePushResult(pushed, conflicts);
    }

    // ── Per-row data ──────────────────────────────────────────────────────

    /**
     * Read the columns we need for the shared subset, but ONLY for the
     * rows whose primary keys are in the outbox.
     */
    private List<Map<String, Object>> readLocalRows(String table, List<String> shared,
                                                      String pk, List<OutboxEntry> entries)
                                                      throws SQLException {
        // Column names are double-quoted for SQLite; the key values are bound as the string row_pk
        // text from the outbox.
        StringBuilder cols = new StringBuilder();
        for (int i = 0; i < shared.size(); i++) {
            if (i > 0) cols.append(',');
            cols.append('"').append(shared.get(i)).append('"');
        }
        StringBuilder in = new StringBuilder();
        // One placeholder per entry, and a group always has at least one entry, so the IN list is
        // never empty; duplicate keys still return the row once.
        for (int i = 0; i < entries.size(); i++) in.append(i == 0 ? "?" : ",?");

        String sql = "SELECT " + cols + " FROM " + table
                   + " WHERE \"" + pk + "\" IN (" + in + ")";
        try (PreparedStatement ps = sqlite.prepareStatement(sql)) {
            for (int i = 0; i < entries.size(); i++) {
                ps.setString(i + 1, entries.get(i).rowPk());
            }
            try (ResultSet rs = ps.executeQuery()) {
                // Row maps are keyed by column label, which equals the selected shared names, so
                // lookups by pk and "updated_at" work.
                return readResultSet(rs);
            }
        }
    }

    private record CloudRowMeta(String cloudUpdatedAt,
                                String cloudModifiedAt,
                                String lastModifiedByMachine) {}

    /**
     * Returns the cloud metadata keyed by the string form of each row's key; a row missing from
     * the map has no cloud copy.
     */
    private Map<String, CloudRowMeta> fetchCloudState(Connection mysql, String table,
                                                       String pk,
                                                       List<Map<String, Object>> batch)
                                                       throws SQLException {
        // An empty batch would produce `IN ()`, which MySQL rejects; it happens when none of the
        // outbox keys matched a local row.
        if (batch.isEmpty()) return Map.of();

        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < batch.size(); i++) {
            if (i > 0) placeholders.append(',');
            placeholders.append('?');
        }
        String sql = "SELECT `" + pk + "`, updated_at, cloud_modified_at, "
                   + "last_modified_by_machine FROM `" + table
                   + "` WHERE `" + pk + "` IN (" + placeholders + ")";

        Map<String, CloudRowMeta> result = new HashMap<>();
        try (PreparedStatement ps = mysql.prepareStatement(sql)) {
            for (int i = 0; i < batch.size(); i++) {
                // Binds the key object read from SQLite and leaves type conversion to the driver.
                ps.setObject(i + 1, batch.get(i).get(pk));
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String pkVal           = rs.getString(1);
                    String cloudUpdatedAt  = rs.getString(2);
                    String cloudModifiedAt = rs.getString(3);
                    String                  code = rs.getString(4);
                    result.put(pkVal,
                        new CloudRowMeta(cloudUpdatedAt, cloudModifiedAt, code));
                }
            }
        }
        return result;
    }

    // ── Batch inserts / updates ──────────────────────────────────────────

    private void insertBatch(Connection mysql, String table, List<String> cols,
                              List<Map<String, Object>> rows) throws SQLException {
        if (rows.isEmpty()) return;
        // Rows reach this method only when fetchCloudState found no cloud row with their key.
        StringBuilder sb = new StringBuilder("INSERT INTO `").append(table).append("` (");
        for (int i = 0; i < cols.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append('`').append(cols.get(i)).append('`');
        }
        sb.append(") VALUES (");
        for (int i = 0; i < cols.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append('?');
        }
        sb.append(")");
        try (PreparedStatement ps = mysql.prepareStatement(sb.toString())) {
            for (Map<String, Object> row : rows) {
                bindRow(ps, cols, row); ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /**
     * Every shared column except the key goes into SET and the key into WHERE. For example, shared
     * [id, name, updated_at, last_modified_by_machine] gives `SET
     * name=?,updated_at=?,last_modified_by_machine=? WHERE id=?`, with the key bound at index 4.
     * Cloud-only columns such as cloud_modified_at are not written.
     */
    private void updateBatch(Connection mysql, String table, List<String> cols,
                              String pk, List<Map<String, Object>> rows) throws SQLException {
        if (rows.isEmpty()) return;
        StringBuilder setClause = new StringBuilder();
        boolean first = true;
        for (String c : cols) {
            if (c.equals(pk)) continue;
            if (!first) setClause.append(',');
            setClause.append('`').append(c).append("`=?");
            first = false;
        }
        String sql = "UPDATE `" + table + "` SET " + setClause
                   + " WHERE `" + pk + "`=?";
        try (PreparedStatement ps = mysql.prepareStatement(sql)) {
            for (Map<String, Object> row : rows) {
                int idx = 1;
                for (String c : cols) {
                    if (c.equals(pk)) continue;
                    ps.setObject(idx++, normalize(row.get(c)));
                }
                // After the loop, idx is one past the last SET placeholder, which is the WHERE
                // position.
                ps.setObject(idx, row.get(pk));
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /**
     * Binds values in cols order, matching the column list and placeholders that insertBatch
     * builds from the same list.
     */
    private void bindRow(PreparedStatement ps, List<String> cols,
                         Map<String, Object> row) throws SQLException {
        for (int i = 0; i < cols.size(); i++) {
            ps.setObject(i + 1, normalize(row.get(cols.get(i))));
        }
    }

    private Object normalize(Object v) {
        if (v == null) return null;
        return v;
    }

    // ── Tombstones (`_deleted_rows`) ─────────────────────────────────────

    /**
     * Drain `_deleted_rows` rows that haven't been pushed yet: write the
     * tombstone to MySQL AND DELETE the target row, then mark the local
     * rows as synced.
     */
    private int pushTombstones(Connection mysql) throws SQLException {
        // Without the cloud tombstone table, nothing is read or marked, so local deletions stay
        // pending.
        if (!tableExists(mysql, "_cloud_tombstones")) return 0;

        List<Tomb> unsynced;
        // Reads only deletions never pushed, oldest id first, at most 500 per cycle.
        try (PreparedStatement ps = sqlite.prepareStatement(
                "SELECT id, table_name, row_id, pk_column, deleted_by_machine "
              + "FROM _deleted_rows WHERE synced_at IS NULL ORDER BY id ASC LIMIT 500");
             ResultSet rs = ps.executeQuery()) {
            unsynced = new ArrayList<>();
            while (rs.next()) {
                unsynced.add(new Tomb(rs.getInt("id"),
                        rs.getString("table_name"), rs.getString("row_id"),
                        rs.getString("pk_column"), rs.getString("deleted_by_machine")));
            }
        }
        if (unsynced.isEmpty()) return 0;

        // Tombstones are recorded before the target rows are deleted. When the insert hits an
        // existing unique key, it refreshes deleted_at and the author instead.
        try (PreparedStatement tombPs = mysql.prepareStatement(
                "INSERT INTO _cloud_tombstones(table_name, row_id, deleted_by_machine) "
              + "VALUES(?,?,?) "
              + "ON DUPLICATE KEY UPDATE deleted_at = CURRENT_TIMESTAMP(6), "
              + "deleted_by_machine = VALUES(deleted_by_machine)")) {
            for (Tomb t : unsynced) {
                tombPs.setString(1, t.tableName);
                tombPs.setString(2, t.rowId);
                // A deletion recorded without an author is attributed to this machine.
                tombPs.setString(3, t.deletedByMachine == null ? machineCode
                                                                : t.deletedByMachine);
                tombPs.addBatch();
            }
            tombPs.executeBatch();
        }

        // Each target delete needs its own statement because the table and key column differ per
        // tombstone; both names come from `_deleted_rows` and are backtick-quoted.
        for (Tomb t : unsynced) {
            String sql = "DELETE FROM `" + t.tableName + "` WHERE `" + t.pkColumn + "` = ?";
            try (PreparedStatement ps = mysql.prepareStatement(sql)) {
                ps.setString(1, t.rowId);
                ps.executeUpdate();
            } catch (SQLException e) {
                LOG.fine("Tombstone target DELETE skipped for "
                       + t.tableName + "[" + t.rowId + "]: " + e.getMessage());
            }
        }

        // Reached only after the tombstone insert batch succeeded; if that batch throws, nothing
        // is marked and every row is read again next cycle.
        try (PreparedStatement ps = sqlite.prepareStatement(
                "UPDATE _deleted_rows SET synced_at = datetime('now','localtime') WHERE id = ?")) {
            for (Tomb t : unsynced) { ps.setInt(1, t.id); ps.addBatch(); }
            ps.executeBatch();
        }
        return unsynced.size();
    }

    private record Tomb(int id, String tableName, String rowId,
                        String pkColumn, String deletedByMachine) {}

    /**
     * Looks the table up in the schema chosen by USE, through DATABASE().
     */
    private boolean tableExists(Connection mysql, String table) throws SQLException {
        try (Statement st = mysql.createStatement();
             ResultSet rs = st.executeQuery(
                 "SELECT 1 FROM INFORMATION_SCHEMA.TABLES "
               + " WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = '" + table + "' LIMIT 1")) {
            return rs.next();
        }
    }

    // ── Schema caches ────────────────────────────────────────────────────

    private Set<String> cachedCloudColumns(Connection mysql, String table) throws SQLException {
        Set<String> cached = cloudColumnCache.get(table);
        // An empty cached set means the table was found missing earlier in this cycle, so null is
        // returned without another query.
        if (cached != null) return cached.isEmpty() ? null : cached;
        if (!tableExists(mysql, table)) {
            cloudColumnCache.put(table, new LinkedHashSet<>());
            return null;
        }
        Set<String> cols = new LinkedHashSet<>();
        try (Statement st = mysql.createStatement();
             ResultSet rs = st.executeQuery(
                 "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS "
               + " WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = '" + table + "'")) {
            while (rs.next()) cols.add(rs.getString(1).toLowerCase(Locale.ROOT));
        }
        // Names were lowercased as they were read, so pushEntries compares them against lowercased
        // local names.
        cloudColumnCache.put(table, cols);
        return cols;
    }

    private List<String> cachedLocalColumns(String table) {
        List<String> cached = localColumnCache.get(table);
        if (cached != null) return cached;
        List<String> cols = new ArrayList<>();
        // Refresh before reading so columns added through another
        // connection are visible on this long-lived one.
        SyncConnections.refreshSchema(sqlite);
        try (Statement st = sqlite.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (rs.next()) cols.add(rs.getString("name"));
        } catch (SQLException ignored) {}
        localColumnCache.put(table, cols);
        return cols;
    }

    private String cachedPk(String table, List<String> localCols) {
        String cached = pkCache.get(table);
        if (cached != null) return cached;
        String pk = null;
        try (Statement st = sqlite.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (rs.next()) {
                if (rs.getInt("pk") > 0) { pk = rs.getString("name"); break; }
            }
        } catch (SQLException ignored) {}
        if (pk == null) {
            if (localCols.contains("id"))      pk = "id";
            else if (localCols.contains("key")) pk = "key";
            else if (localCols.contains("version")) pk = "version";
        }
        if (pk != null) pkCache.put(table, pk);
        return pk;
    }

    private void clearCaches() {
        cloudColumnCache.clear();
        localColumnCache.clear();
        pkCache.clear();
    }

    // ── ResultSet / type helpers ─────────────────────────────────────────

    private static List<Map<String, Object>> readResultSet(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        List<Map<String, Object>> out = new ArrayList<>();
        while (rs.next()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 1; i <= n; i++) {
                row.put(md.getColumnLabel(i), rs.getObject(i));
            }
            out.add(row);
        }
        return out;
    }

    /**
     * Timestamps are rendered as LocalDateTime text with the 'T' replaced by a space, giving the
     * same layout as the MySQL text read with getString; other values use toString.
     */
    static String toIso(Object v) {
        if (v == null) return null;
        if (v instanceof Timestamp ts) {
            return ts.toLocalDateTime().toString().replace('T', ' ');
        }
        return v.toString();
    }

    /** Lexical compare; nulls sort first. */
    static int compareIso(String a, String b) {
        if (a == null && b == null) return 0;
        if (a == null) return -1;
        if (b == null) return 1;
        return a.compareTo(b);
    }

    /**
     * Shows at most seven entries and then an ellipsis: n counts the entries seen, and the eighth
     * entry fails the n++ > 6 check.
     */
    private static String summarize(Map<String, Object> row) {
        StringBuilder sb = new StringBuilder("{");
        int n = 0;
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (n++ > 6) { sb.append("…"); break; }
            if (n > 1) sb.append(',');
            sb.append(e.getKey()).append('=').append(String.valueOf(e.getValue()));
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * The cloud side of a conflict record is built only from the metadata columns, since the full
     * cloud row is never fetched.
     */
    private static String summarizeCloud(CloudRowMeta meta) {
        return "{cloud_updated_at=" + meta.cloudUpdatedAt
             + ", cloud_modified_at=" + meta.cloudModifiedAt
             + ", machine=" + meta.lastModifiedByMachine + "}";
    }
}
