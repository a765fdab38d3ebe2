package com.bralaria.pos.sync.v2;

import com.bralaria.pos.backup.MySqlSyncService;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * v2 SQLite CDC triggers for multi-machine cloud sync.
 *
 * <p>Three TEMP triggers per synced table, each stamped with this machine's
 * code:</p>
 * <ul>
 *   <li>AFTER INSERT → stamp {@code updated_at} + machine code; fill
 *       {@code opening_stock} (products) / {@code opening_qty} (warehouse_stock);
 *       queue the row in {@code _sync_outbox}; set the dirty flag.</li>
 *   <li>AFTER UPDATE → stamp; remove the outbox row under the old key when the
 *       PK itself changed; queue the row; set the dirty flag.</li>
 *   <li>AFTER DELETE → record a tombstone in {@code _deleted_rows}; drop any
 *       outbox row; set the dirty flag.</li>
 * </ul>
 *
 * <p>Idempotent: existing v1 and v2 triggers of the same names are dropped
 * before the v2 triggers are recreated.</p>
 */
public final class SyncTriggersV2 {

    private static final Logger LOG = Logger.getLogger(SyncTriggersV2.class.getName());

    /** Tables whose PK is NOT a plain {@code id}: {@code settings} keys on
     *  {@code key} and {@code schema_migrations} on {@code version}. Every
     *  other synced table keys on {@code id}. */
    private static final Map<String, String> NON_ID_PKS = Map.of(
            "settings",          "key",
            "schema_migrations", "version");

    /** Local wall-clock with milliseconds, written to {@code updated_at}. */
    private static final String NOW_MS = "strftime('%Y-%m-%d %H:%M:%f','now','localtime')";

    private SyncTriggersV2() { }

    /** The PK column a synced table is keyed on — {@code id} unless the table
     *  overrides it. */
    static String pkColumnFor(String table) {
        // Unlisted tables default to id; a new table keyed otherwise must be added to NON_ID_PKS
        // or its triggers match on a missing column.
        return NON_ID_PKS.getOrDefault(table, "id");
    }

    /**
     * Install the v2 capture triggers for every synced table, stamped with
     * this machine's code.
     *
     * @param conn         the open SQLite connection.
     * @param machineCode  1 uppercase letter — the code this machine stamps.
     */
    public static void install(Connection conn, String machineCode) {
        if (conn == null) return;
        // The code is spliced into every trigger body, so anything that is not
        // a single A–Z letter is replaced rather than interpolated.
        String code = sanitizeMachineCode(machineCode);
        int installed = 0, skipped = 0;
        for (String table : MySqlSyncService.getSyncTables()) {
            // Per-table isolation: one failing table must not abort the whole
            // install; the failure is logged loudly.
            try {
                // Tables without both sync columns get no triggers, yet still count towards
                // expectedCaptureTriggerCount, so the counts will differ.
                if (!hasColumn(conn, table, "updated_at")
                        || !hasColumn(conn, table, "last_modified_by_machine")) {
                    skipped++; // table lacks the sync columns
                    continue;
                }
                String pk = pkColumnFor(table);
                // Drop any v1 trigger and any earlier v2 trigger for this table,
                // then lay down the three v2 triggers.
                dropV1Triggers(conn, table);
                dropV2Triggers(conn, table);
                installInsertTrigger(conn, table, pk, code);
                installUpdateTrigger(conn, table, pk, code);
                installDeleteTrigger(conn, table, pk, code);
                installed++;
            } catch (Exception e) {
                LOG.severe("v2 trigger install FAILED for " + table + ": " + e.getMessage()
                        + " — changes to this table will not sync; the coordinator refuses to run.");
            }
        }
        LOG.info("v2 CDC triggers installed: " + installed + " tables (skipped " + skipped
                + "), machine_code=" + code);
    }

    /** Number of v2 capture triggers that SHOULD exist — three per synced table. */
    public static int expectedCaptureTriggerCount() {
        // Three per table: inserted, updated, deleted. Eight synced tables give 24.
        return MySqlSyncService.getSyncTables().size() * 3;
    }

    /** Count of {@code trg_v2_*} triggers currently in the temp schema of this connection. */
    public static int captureTriggerCount(Connection conn) {
        // Only the temp schema is counted; TEMP triggers vanish when the connection closes, so a
        // new connection reads 0 until reinstalled.
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT COUNT(*) FROM sqlite_temp_master WHERE type = 'trigger'"
                             + " AND name LIKE 'trg\\_v2\\_%' ESCAPE '\\'")) {
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException e) {
            return 0;
        }
    }

    /**
     * Revert to the v1 CDC triggers: drop every {@code trg_v2_*} trigger on
     * this connection (temp + main) then reinstall v1's triggers. Per-table
     * failures while dropping are ignored.
     */
    public static void revertToV1(Connection conn) {
        if (conn == null) return;
        for (String table : MySqlSyncService.getSyncTables()) {
            try { dropV2Triggers(conn, table); } catch (Exception ignored) { }
        }
        MySqlSyncService.installSyncTriggers(conn);
        LOG.info("Reverted to v1 CDC triggers.");
    }

    /**
     * Drop every capture trigger — the v1 {@code trg_*} AND the v2
     * {@code trg_v2_*} across both schemas — for every synced table.
     */
    static void dropAllCaptureTriggers(Connection conn) throws SQLException {
        for (String table : MySqlSyncService.getSyncTables()) {
            dropV1Triggers(conn, table);
            dropV2Triggers(conn, table);
        }
    }

    /**
     * The machine code the capture triggers on this connection stamp, read
     * from the {@code customers} INSERT trigger's definition; {@code null}
     * when that trigger is not installed or carries no code.
     */
    public static String installedCode(Connection conn) {
        // Only the customers INSERT trigger is inspected; if that table was skipped, this returns
        // null even when other tables are stamped.
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT sql FROM sqlite_temp_master WHERE type = 'trigger'"
                             + " AND name = 'trg_v2_customers_inserted'")) {
            if (!rs.next()) return null;
            Matcher m = Pattern
                    .compile("last_modified_by_machine = '([A-Z])'")
                    .matcher(rs.getString(1));
            return m.find() ? m.group(1) : null;
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * True iff any {@code trg_v2_*} trigger exists in the temp schema of this
     * connection.
     */
    public static boolean hasCaptureTriggers(Connection conn) {
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT 1 FROM sqlite_temp_master WHERE type = 'trigger'"
                             + " AND name LIKE 'trg\\_v2\\_%' ESCAPE '\\' LIMIT 1")) {
            return rs.next();
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * The outbox "replace" clause, parameterised on the {@code row_pk}
     * expression: delete any existing outbox row for the key, then insert it
     * again.
     */
    private static String outboxUpsert(String table, String pkExpr) {
        // Delete then insert keeps at most one outbox row per table and key, so repeated edits of
        // one row queue it once.
        return "  DELETE FROM _sync_outbox WHERE table_name = '" + table
                + "' AND row_pk = CAST(" + pkExpr + " AS TEXT);"
                + "   INSERT INTO _sync_outbox(table_name, row_pk) VALUES('"
                + table + "', CAST(" + pkExpr + " AS TEXT)); ";
    }

    private static void installInsertTrigger(Connection conn, String table,
                                             String pk, String code) throws SQLException {
        // Opening quantity filled in on insert; missing values become 0.
        String opening = switch (table) {
            // Opening stock keeps an explicit value, else the starting stock_qty, else 0; a
            // product inserted with stock_qty 12 and no opening_stock gets 12.
            case "products" -> ", opening_stock = COALESCE(NEW.opening_stock, NEW.stock_qty, 0) ";
            case "warehouse_stock" -> ", opening_qty = COALESCE(NEW.opening_qty, 0) ";
            default -> " ";
        };
        String outbox = outboxUpsert(table, "NEW.\"" + pk + "\"");

        String create = "CREATE TEMP TRIGGER trg_v2_" + table + "_inserted"
                + " AFTER INSERT ON main." + table
                + " FOR EACH ROW BEGIN "
                + "  UPDATE " + table + " SET"
                + "     updated_at = " + NOW_MS + ","
                + "     last_modified_by_machine = '" + code + "'"
                + opening
                + "  WHERE \"" + pk + "\" = NEW.\"" + pk + "\"; "
                + outbox
                + "  UPDATE _sync_dirty SET dirty = 1 WHERE id = 1;"
                + " END";
        try (Statement st = conn.createStatement()) {
            st.execute(create);
        }
    }

    private static void installUpdateTrigger(Connection conn, String table,
                                             String pk, String code) throws SQLException {
        String create = "CREATE TEMP TRIGGER trg_v2_" + table + "_updated"
                + " AFTER UPDATE ON main." + table
                + " FOR EACH ROW BEGIN "
                + "  UPDATE " + table + " SET"
                + "     updated_at = " + NOW_MS + ","
                + "     last_modified_by_machine = '" + code + "'"
                + "   WHERE \"" + pk + "\" = NEW.\"" + pk + "\";"
                // Drop the outbox row under the old key when the PK itself changed.
                + "   DELETE FROM _sync_outbox WHERE table_name = '" + table + "'"
                + "     AND row_pk = CAST(OLD.\"" + pk + "\" AS TEXT)"
                + " AND OLD.\"" + pk + "\" IS NOT NEW.\"" + pk + "\"; "
                + outboxUpsert(table, "NEW.\"" + pk + "\"")
                + "  UPDATE _sync_dirty SET dirty = 1 WHERE id = 1;"
                + " END";
        try (Statement st = conn.createStatement()) {
            st.execute(create);
        }
    }

    private static void installDeleteTrigger(Connection conn, String table,
                                             String pk, String code) throws SQLException {
        String create = "CREATE TEMP TRIGGER trg_v2_" + table + "_deleted"
                + " AFTER DELETE ON main." + table
                + " FOR EACH ROW BEGIN "
                + "  INSERT INTO _deleted_rows(table_name, row_id, pk_column, deleted_by_machine)"
                + "     VALUES('" + table + "', OLD.\"" + pk + "\", '" + pk + "', '" + code + "');"
                // The tombstone carries this delete, so the outbox row is moot.
                + "   DELETE FROM _sync_outbox WHERE table_name = '" + table + "'"
                + "     AND row_pk = CAST(OLD.\"" + pk + "\" AS TEXT);"
                + "   UPDATE _sync_dirty SET dirty = 1 WHERE id = 1;"
                + " END";
        try (Statement st = conn.createStatement()) {
            st.execute(create);
        }
    }

    private static void dropV1Triggers(Connection conn, String table) throws SQLException {
        try (Statement st = conn.createStatement()) {
            // v1 names have no v2 prefix and are only dropped from main.
            st.execute("DROP TRIGGER IF EXISTS main.trg_" + table + "_inserted");
            st.execute("DROP TRIGGER IF EXISTS main.trg_" + table + "_updated");
            st.execute("DROP TRIGGER IF EXISTS main.trg_" + table + "_deleted");
        }
    }

    private static void dropV2Triggers(Connection conn, String table) throws SQLException {
        try (Statement st = conn.createStatement()) {
            for (String suffix : new String[] { "_inserted", "_updated", "_deleted" }) {
                // v2 triggers are dropped from both schemas in case any were created in main.
                st.execute("DROP TRIGGER IF EXISTS temp.trg_v2_" + table + suffix);
                st.execute("DROP TRIGGER IF EXISTS main.trg_v2_" + table + suffix);
            }
        }
    }

    private static boolean hasColumn(Connection conn, String table, String column) {
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (rs.next()) {
                if (column.equalsIgnoreCase(rs.getString("name"))) return true;
            }
            return false;
        } catch (Exception e) {
            // Any failure reads as column absent, which makes install skip the table rather than
            // fail.
            return false;
        }
    }

    private static String sanitizeMachineCode(String code) {
        // Must match isValidMachineCode; the accepted code is embedded verbatim in trigger SQL, so
        // only A to Z passes.
        if (code != null && code.length() == 1
                && code.charAt(0) >= 'A' && code.charAt(0) <= 'Z') {
            return code;
        }
        // Fall back to 'A', which satisfies the one-uppercase-letter invariant.
        LOG.warning("Invalid machine code passed to SyncTriggersV2.install — defaulting to 'A' (input='"
                + code + "')");
        return "A";
    }
}
