package com.bralaria.pos.sync.v2;

import com.bralaria.pos.backup.MySqlSyncService;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Setup executed when the v2 engine becomes active:
 * <ul>
 *   <li>add the CDC columns ({@code updated_at}, {@code last_modified_by_machine}) to every
 *       synced table and backfill {@code updated_at};</li>
 *   <li>install the capture triggers and activate the id band;</li>
 *   <li>on the {@code <other> -> v2} transition: stamp un-attributed rows, record opening stock,
 *       seed the outbox with the existing rows for a full first push, reset the pull cursor, and
 *       store {@code mode=v2} in the same transaction as the seed.</li>
 * </ul>
 *
 * <p>Package-private logic methods take the connection explicitly.
 */
public final class V2SyncBootstrap {

    private static final Logger LOG = Logger.getLogger(V2SyncBootstrap.class.getName());

    static final String MODE_KEY = "mode";
    /** Set to {@code "1"} when the database enters v2. */
    static final String REJOIN_KEY = "rejoin_allowed";

    private V2SyncBootstrap() {}

    /** Prepares a v2 database. {@code machineCode} may be null when nothing is configured yet. */
    public static void ensure(Connection sqlite, String machineCode) {
        if (sqlite == null) {
            return;
        }
        // Column prep runs on every call and is idempotent.
        int columnsAdded = 0;
        int backfilled = 0;
        for (String table : MySqlSyncService.getSyncTables()) {
            try {
                if (ensureColumn(sqlite, table, "updated_at")) {
                    columnsAdded++;
                }
                if (ensureColumn(sqlite, table, "last_modified_by_machine")) {
                    columnsAdded++;
                }
                backfilled += backfillUpdatedAt(sqlite, table);
            } catch (SQLException e) {
                LOG.log(Level.WARNING,
                        "v2 bootstrap: column prep failed for " + table + ": " + e.getMessage());
            }
        }
        if (columnsAdded > 0 || backfilled > 0) {
            LOG.info("v2 bootstrap: added " + columnsAdded + " missing CDC column(s), "
                    + "backfilled " + backfilled + " updated_at value(s).");
        }

        // Any mode other than "v2", including a missing _sync_meta table or a missing mode row,
        // counts as entering, so the full-table transition work repeats on every call until
        // seedOutboxOnEntry commits mode=v2.
        boolean entering = !"v2".equals(readModeOrNull(sqlite));
        if (entering) {
            // Full-table work runs only on the transition into v2: stamp attribution first,
            // then record opening stock, then install triggers and seed.
            stampUnattributedRows(sqlite, machineCode);
            // Opening stock is recorded after stamping so that its own updated_at writes also
            // happen while the capture triggers are still dropped.
            establishOpeningStock(sqlite);
        }
        SyncTriggersV2.install(sqlite, machineCode);

        // Activate this database's id band; re-applied on every call.
        long base = MachineIdRangeService.bandBase(machineCode);
        try (java.sql.Statement st = sqlite.createStatement()) {
            st.executeUpdate("UPDATE _id_band"
                    + " SET enabled = 1, base = " + base + " WHERE id = 1");
        } catch (SQLException e) {
            LOG.log(Level.WARNING,
                    "v2 bootstrap: failed to activate id band: " + e.getMessage());
        }
        // Called on every ensure(), after the band row has been enabled above.
        IdBandAllocator.installHighWaterTriggers(sqlite);

        if (entering) {
            // Seeding runs last so the outbox is filled only once the triggers and the id band are
            // in place; it is also the step that writes mode=v2.
            seedOutboxOnEntry(sqlite);
        }
    }

    /**
     * Stamps {@code last_modified_by_machine} on existing rows that are still un-attributed,
     * using {@code machineCode} if valid, otherwise {@code "A"}. Runs in one transaction.
     */
    static void stampUnattributedRows(Connection sqlite, String machineCode) {
        String code = com.bralaria.pos.sync.v2.SyncStateRepository.isValidMachineCode(machineCode)
                ? machineCode : "A";
        try {
            // Capture triggers are dropped before the sweep; ensure() re-installs them afterwards.
            SyncTriggersV2.dropAllCaptureTriggers(sqlite);
            boolean wasAuto = sqlite.getAutoCommit();
            sqlite.setAutoCommit(false);
            int stamped = 0;
            try (java.sql.Statement st = sqlite.createStatement()) {
                for (String table : MySqlSyncService.getSyncTables()) {
                    if (!hasColumn(sqlite, table, "last_modified_by_machine")) {
                        continue;
                    }
                    // Only NULL values are overwritten, so rows already attributed to another
                    // machine keep their code and a rerun changes nothing.
                    stamped += st.executeUpdate("UPDATE " + table + " SET "
                            + "last_modified_by_machine" + " = '" + code + "' WHERE "
                            + "last_modified_by_machine" + " IS NULL");
                }
                sqlite.commit();
            } catch (SQLException e) {
                // On failure no table is stamped; the outer catch only logs, so ensure() goes on
                // to re-install the triggers.
                sqlite.rollback();
                throw e;
            } finally {
                // Restores the caller's auto-commit setting on both the success and the failure
                // path.
                sqlite.setAutoCommit(wasAuto);
            }
            if (stamped > 0) {
                LOG.info("v2 bootstrap: attributed " + stamped
                        + " history row(s) to machine " + code + ".");
            }
        } catch (SQLException e) {
            LOG.log(Level.WARNING,
                    "v2 bootstrap: stamping history rows failed: " + e.getMessage());
        }
    }

    /**
     * Records the opening stock as {@code current stock - SUM(signed history movements)} for
     * products and warehouse stock rows. The IS NULL guards make this one-time per row.
     */
    static void establishOpeningStock(Connection sqlite) {
        try (java.sql.Statement st = sqlite.createStatement()) {
            // Opening stock = current stock minus net history. For example, stock_qty 50 with
            // signed movements summing to +30 gives opening_stock 20; a product with no movements
            // gets its full stock.
            int n = st.executeUpdate(
                    "UPDATE products SET opening_stock = COALESCE(stock_qty, 0)"
                    + " - COALESCE((SELECT m.signed_sum FROM ("
                    + StockReconciliationService.signedSumByProductSelect()
                    + ") m WHERE m.product_id = products.id), 0),"
                    + " updated_at = strftime('%Y-%m-%d %H:%M:%f','now','localtime')"
                    + " WHERE opening_stock IS NULL");
            if (n > 0) {
                LOG.info("v2 bootstrap: opening stock recorded for " + n + " product(s).");
            }
            // Per-warehouse version of the same rule: the movement sum is matched on both
            // product_id and warehouse_id.
            int w = st.executeUpdate(
                    "UPDATE warehouse_stock SET opening_qty = COALESCE(quantity, 0)"
                    + " - COALESCE((SELECT m.signed_sum FROM ("
                    + StockReconciliationService.signedSumByWarehouseSelect()
                    + ") m WHERE m.product_id = warehouse_stock.product_id"
                    + " AND m.warehouse_id = warehouse_stock.warehouse_id), 0),"
                    + " updated_at = strftime('%Y-%m-%d %H:%M:%f','now','localtime')"
                    + " WHERE opening_qty IS NULL");
            if (w > 0) {
                LOG.info("v2 bootstrap: opening quantity recorded for "
                        + w + " warehouse stock row(s).");
            }
        } catch (SQLException e) {
            LOG.log(Level.WARNING,
                    "v2 bootstrap: opening stock not recorded: " + e.getMessage());
        }
    }

    private static String readModeOrNull(Connection sqlite) {
        try {
            // Any SQLException, not only a missing table, is read as "no mode" and therefore as
            // entering v2.
            return readMode(sqlite);
        } catch (SQLException e) {
            // _sync_meta not created yet.
            return null;
        }
    }

    /**
     * Queues every existing row as a first-push outbox job and stamps {@code mode=v2} — all in
     * ONE SQLite transaction. If anything fails, the mode stays non-v2 and the next call retries
     * the whole transition.
     */
    static void seedOutboxOnEntry(Connection sqlite) {
        try {
            boolean wasAuto = sqlite.getAutoCommit();
            sqlite.setAutoCommit(false);
            int queued = 0;
            try (java.sql.Statement st = sqlite.createStatement()) {
                for (String table : MySqlSyncService.getSyncTables()) {
                    // The key is cast to TEXT so that integer and text keys are stored alike in
                    // row_pk.
                    String pk = SyncTriggersV2.pkColumnFor(table);
                    if (!hasColumn(sqlite, table, pk)) {
                        continue; // no primary-key column in this table
                    }
                    // INSERT OR IGNORE skips jobs that are already queued, so a retried transition
                    // does not queue the same row twice.
                    queued += st.executeUpdate(
                            "INSERT OR IGNORE INTO _sync_outbox"
                                    + "(table_name, row_pk, origin) SELECT '" + table
                                    + "', CAST(\"" + pk + "\" AS TEXT), 'seed' FROM " + table
                                    + " ORDER BY \"" + pk + "\"");
                }
                // The mode is written inside the seed transaction, so it commits together with the
                // queued rows or not at all.
                st.executeUpdate("INSERT INTO _sync_meta(key, value) VALUES('mode', 'v2') "
                        + "ON CONFLICT(key) DO UPDATE SET value = excluded.value");
                // Reset the pull cursor.
                st.executeUpdate("UPDATE _sync_state SET last_pulled_at = NULL");
                st.executeUpdate("INSERT INTO _sync_meta(key, value) VALUES('"
                        + REJOIN_KEY + "', '1') ON CONFLICT(key) DO UPDATE SET value = excluded.value");
                // Arm the dirty flag so the seeded rows are pushed on the next sync.
                st.executeUpdate("UPDATE _sync_dirty"
                        + " SET dirty = 1 WHERE id = 1");
                sqlite.commit();
            } catch (SQLException e) {
                // Rollback also discards the mode row, which keeps ensure() treating the next call
                // as a transition.
                sqlite.rollback();
                throw e;
            } finally {
                sqlite.setAutoCommit(wasAuto);
            }
            LOG.info("v2 bootstrap: entering v2 — queued " + queued
                    + " existing row(s) for the first push.");
        } catch (SQLException e) {
            LOG.log(Level.WARNING, "v2 bootstrap: outbox seed failed: " + e.getMessage());
            // Mode stays non-v2; retried on the next call.
        }
    }

    static String readMode(Connection sqlite) throws SQLException {
        try (java.sql.Statement st = sqlite.createStatement();
             java.sql.ResultSet rs = st.executeQuery(
                     "SELECT value FROM _sync_meta WHERE key = 'mode'")) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /**
     * Deactivates v2: capture triggers are reverted to v1 (the CDC columns stay), the pending
     * outbox is cleared, and {@code mode=v1} is set. The id band is left enabled.
     */
    public static void deactivate(Connection sqlite) {
        if (sqlite == null) {
            return;
        }
        // The triggers are reverted first so the outbox cannot refill between the delete and the
        // mode change. The delete and the mode write that follow are not in one transaction.
        SyncTriggersV2.revertToV1(sqlite);
        try (java.sql.Statement st = sqlite.createStatement()) {
            st.executeUpdate("DELETE FROM _sync_outbox");
            st.executeUpdate("INSERT INTO _sync_meta(key, value) VALUES('mode', 'v1') "
                    + "ON CONFLICT(key) DO UPDATE SET value = excluded.value");
        } catch (SQLException e) {
            LOG.log(Level.WARNING, "v2 deactivate: " + e.getMessage());
        }
    }

    /**
     * SQLite has no "ADD COLUMN IF NOT EXISTS", so a duplicate-column error is swallowed while
     * any other error is rethrown.
     *
     * @return {@code true} if the column was added by this call, {@code false} if it was already
     *         present.
     */
    private static boolean ensureColumn(Connection sqlite, String table, String col) throws SQLException {
        if (hasColumn(sqlite, table, col)) {
            return false;
        }
        try (java.sql.Statement st = sqlite.createStatement()) {
            // The column is added as TEXT with no default, so existing rows get NULL until
            // backfillUpdatedAt fills them.
            st.execute("ALTER TABLE " + table + " ADD COLUMN " + col + " TEXT");
            LOG.info("v2 bootstrap: added " + table + "." + col);
            return true;
        } catch (SQLException e) {
            // The message may be null, so it is checked before it is matched.
            if (e.getMessage() != null && e.getMessage().toLowerCase().contains("duplicate column")) {
                return false;
            }
            throw e;
        }
    }

    /**
     * Seeds a null {@code updated_at} from the row's own created_at (else now).
     */
    private static int backfillUpdatedAt(Connection sqlite, String table) throws SQLException {
        if (!hasColumn(sqlite, table, "updated_at")) {
            return 0; // column prep for this table failed; skip
        }
        // created_at is used only when the table has it; otherwise the timestamp is the current
        // local time.
        String valueExpr = hasColumn(sqlite, table, "created_at")
                ? "COALESCE(created_at, datetime('now','localtime'))"
                : "datetime('now','localtime')";
        try (java.sql.Statement st = sqlite.createStatement()) {
            return st.executeUpdate("UPDATE " + table
                    + " SET " + "updated_at" + " = " + valueExpr
                    + " WHERE " + "updated_at" + " IS NULL");
        }
    }

    private static boolean hasColumn(Connection sqlite, String table, String col) throws SQLException {
        try (java.sql.Statement st = sqlite.createStatement();
             java.sql.ResultSet rs = st.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (rs.next()) {
                if (col.equalsIgnoreCase(rs.getString("name"))) {
                    return true;
                }
            }
            return false;
        }
    }
}
