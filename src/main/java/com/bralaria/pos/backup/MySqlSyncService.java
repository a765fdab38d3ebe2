package com.bralaria.pos.backup;

import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.consent.ConsentManager;
import com.bralaria.pos.dao.DatabaseManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Singleton that mirrors the local SQLite database into a MySQL schema, restores from it, and
 * replays local deletions. Sync work runs on one daemon thread, and the syncing flag allows only
 * one background run at a time.
 */
public class MySqlSyncService {

    private static final Logger LOG = Logger.getLogger(MySqlSyncService.class.getName());
    private static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * List order matters. Upserts walk it front to back and deletions walk it back to front, so a
     * child table must come after its parent. Adding a table here also puts CDC triggers on it,
     * upserts it, restores it and records it in the schema registry.
     */
    private static final List<String> SYNC_TABLES = List.of(
            "settings", "roles", "role_permissions", "users",
            "categories", "products", "product_units", "product_batches",
            "warehouses", "warehouse_stock", "stock_movements", "stock_transfers",
            "customers", "suppliers", "purchase_orders", "purchase_order_items",
            "taxes", "sales", "sale_items", "sale_taxes",
            "sale_returns", "sale_return_items",
            "supplier_returns", "supplier_return_items",
            "sale_exchanges", "sale_exchange_items",
            "sale_orders", "sale_order_items",
            "product_stock_alerts", "expenses",
            "credit_transactions", "supplier_ledger",
            "schema_migrations",
            "installment_plans", "installment_schedule", "installment_payments",
            "ai_subscriptions", "ai_query_log", "ai_product_config"
    );

    // Table → actual PK column name (for non-id PKs; all others use "id")
    private static final Map<String, String> NON_ID_PKS = Map.of(
            "settings",           "key",
            "schema_migrations",  "version"
    );

    /**
     * Gives the primary-key column used in trigger WHERE clauses and tombstone rows. Any table not
     * in NON_ID_PKS is assumed to key on "id".
     */
    private static String pkColumnFor(String table) {
        return NON_ID_PKS.getOrDefault(table, "id");
    }

    // CDC tombstone flush-batch size when replaying deletions to MySQL
    private static final int DELETE_BATCH = 200;

    // Keep synced tombstones for this many days before pruning
    private static final int TOMBSTONE_RETENTION_DAYS = 30;

    /** Read-only list of the tables that are synced. */
    public static List<String> getSyncTables() { return SYNC_TABLES; }

    // ── Singleton ─────────────────────────────────────────────────────────────
    private static MySqlSyncService instance;

    /**
     * The single worker thread makes syncs run one after another. It is a daemon thread so a sync
     * still in progress does not keep the JVM alive at exit.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "mysql-sync");
        t.setDaemon(true);
        return t;
    });
    /**
     * Set by compareAndSet in triggerBackgroundSync and cleared in its finally block. Calling
     * syncAll directly neither checks nor sets it.
     */
    private final AtomicBoolean syncing = new AtomicBoolean(false);
    /**
     * Stays null until the first sync that reaches the end of syncAll, so isRecentlySynced returns
     * false until then.
     */
    private final AtomicReference<LocalDateTime> lastSyncTime = new AtomicReference<>(null);

    // Cache of MySQL column names per table — avoids "Unknown column" on upsert and reduces roundtrips
    private final Map<String, Set<String>> mysqlColumnCache = new HashMap<>();
    // Tables whose PK is TEXT in MySQL — preloaded from INFORMATION_SCHEMA at the start of each sync
    private final Map<String, List<String>> mysqlTextPkCache = new HashMap<>();

    // ── Progress tracking (updated live during background sync) ───────────────
    private final AtomicReference<String> currentTableName     = new AtomicReference<>("");
    /**
     * These counters are read from other threads through getProgress while the sync thread writes
     * them, so each is atomic. A snapshot can still mix values from two different moments.
     */
    private final AtomicInteger           tablesCompleted      = new AtomicInteger(0);
    /**
     * Advanced only after each committed batch of 300 rows and after the remainder, so it trails
     * currentTableRowsDone by up to 299 rows.
     */
    private final AtomicInteger           totalRowsSynced      = new AtomicInteger(0);
    /**
     * Reset for every table and set on every fetched row before that row's batch is committed.
     */
    private final AtomicInteger           currentTableRowsDone = new AtomicInteger(0);

    /**
     * Immutable snapshot for UI polling. totalTables is always SYNC_TABLES.size(), counting
     * skipped and failed tables too.
     */
    public record SyncProgress(boolean running, String currentTable,
                               int tablesCompleted, int totalTables,
                               int rowsSynced, int currentTableRowsDone) {}

    /**
     * Each field is read separately, so running may be false while the counters still show the
     * last run.
     */
    public SyncProgress getProgress() {
        return new SyncProgress(syncing.get(), currentTableName.get(),
                tablesCompleted.get(), SYNC_TABLES.size(),
                totalRowsSynced.get(), currentTableRowsDone.get());
    }

    private MySqlSyncService() {}

    /**
     * Synchronized so that concurrent first calls cannot create two instances with two executors.
     */
    public static synchronized MySqlSyncService getInstance() {
        if (instance == null) instance = new MySqlSyncService();
        return instance;
    }

    // ── Public API ────────────────────────────────────────────────────────────

    public boolean isRecentlySynced(int minutes) {
        // Minutes are counted back from the local clock, so a clock change can move the result
        // either way.
        LocalDateTime last = lastSyncTime.get();
        return last != null && last.isAfter(LocalDateTime.now().minusMinutes(minutes));
    }

    public boolean isSyncing() { return syncing.get(); }

    public void triggerBackgroundSync(Consumer<SyncResult> onDone) {
        // The flag is claimed before the task is submitted, so a second caller returns at once and
        // never waits for the running sync.
        if (!syncing.compareAndSet(false, true)) {
            LOG.info("Sync already in progress — skipped.");
            return;
        }
        executor.submit(() -> {
            try {
                // Passing a null logger means progress goes only to java.util.logging.
                SyncResult result = syncAll(null);
                // onDone runs on the sync thread, not the caller's thread. If syncAll throws,
                // onDone is never called.
                if (onDone != null) onDone.accept(result);
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Background sync failed: " + e.getMessage(), e);
            } finally {
                // Released even when the task fails, so later triggers are not blocked for good.
                syncing.set(false);
            }
        });
    }

    public void triggerBackgroundSync() { triggerBackgroundSync(null); }

    public void shutdown() {
        // Interrupts any running sync. The flag is left alone here, so isSyncing stays true until
        // the task's finally block runs.
        executor.shutdownNow();
        // Waits at most 3 seconds and returns even if the sync has not stopped. Any interrupt is
        // swallowed.
        try { executor.awaitTermination(3, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
    }

    // ── CDC trigger install (idempotent) ─────────────────────────────────────

    /**
     * Installs / re-installs INSERT, UPDATE, DELETE capture triggers on every
     * SYNC_TABLE. Idempotent — DROP IF EXISTS + CREATE. Safe to call
     * repeatedly. Skips tables that lack an `updated_at` column.
     *
     * UPDATE trigger guards against auto-stamp recursion via the
     * `OLD.updated_at IS NEW.updated_at` clause — writes that leave
     * updated_at untouched match and get stamped; the stamp itself changes
     * updated_at, so it doesn't fire a second time.
     */
    public static void installSyncTriggers(Connection sqlite) {
        // Passing a null connection does nothing. Table and column names are pasted into the DDL,
        // so they must come from SYNC_TABLES only.
        if (sqlite == null) return;
        int installed = 0, skipped = 0;
        for (String table : SYNC_TABLES) {
            try {
                // A table without updated_at gets no triggers at all, so its deletions are never
                // logged to _deleted_rows either.
                if (!hasColumn(sqlite, table, "updated_at")) { skipped++; continue; }
                String pk = pkColumnFor(table);
                installInsertTrigger(sqlite, table, pk);
                installUpdateTrigger(sqlite, table, pk);
                installDeleteTrigger(sqlite, table, pk);
                // If one of the three triggers fails, that table may end up partly installed. The
                // loop logs the error and moves on to the next table.
                installed++;
            } catch (Exception e) {
                LOG.warning("Trigger install failed for " + table + ": " + e.getMessage());
            }
        }
        LOG.info("CDC triggers installed: " + installed + " tables (skipped " + skipped + ").");
    }

    /**
     * Stamps updated_at only when the insert left it NULL. An explicit value, such as a restored
     * timestamp, is kept.
     */
    private static void installInsertTrigger(Connection sqlite, String table, String pk) throws SQLException {
        String drop   = "DROP TRIGGER IF EXISTS trg_" + table + "_inserted";
        // The inner UPDATE changes updated_at from NULL to a time, so the update trigger's clause
        // does not match and no second stamp follows.
        String create = "CREATE TRIGGER trg_" + table + "_inserted AFTER INSERT ON " + table
                + " FOR EACH ROW WHEN NEW.updated_at IS NULL"
                + " BEGIN"
                + "   UPDATE " + table + " SET updated_at = datetime('now','localtime') WHERE " + pk + " = NEW." + pk + ";"
                + " END";
        try (Statement st = sqlite.createStatement()) {
            st.execute(drop);
            st.execute(create);
        }
    }

    /**
     * Local time is written as text. This must keep the same format as DT, because upsertTable
     * compares the two as strings.
     */
    private static void installUpdateTrigger(Connection sqlite, String table, String pk) throws SQLException {
        String drop   = "DROP TRIGGER IF EXISTS trg_" + table + "_updated";
        // "IS" is SQLite's null-safe equality. A write that sets updated_at to a new value
        // explicitly is left as written.
        String create = "CREATE TRIGGER trg_" + table + "_updated AFTER UPDATE ON " + table
                + " FOR EACH ROW WHEN OLD.updated_at IS NEW.updated_at OR NEW.updated_at IS NULL"
                + " BEGIN"
                + "   UPDATE " + table + " SET updated_at = datetime('now','localtime') WHERE " + pk + " = NEW." + pk + ";"
                + " END";
        try (Statement st = sqlite.createStatement()) {
            st.execute(drop);
            st.execute(create);
        }
    }

    /**
     * Logs one tombstone per deleted row. It assumes a _deleted_rows table with table_name, row_id
     * and pk_column, plus id, synced_at and deleted_at columns that are read and written elsewhere
     * in this class.
     */
    private static void installDeleteTrigger(Connection sqlite, String table, String pk) throws SQLException {
        String drop   = "DROP TRIGGER IF EXISTS trg_" + table + "_deleted";
        String create = "CREATE TRIGGER trg_" + table + "_deleted AFTER DELETE ON " + table
                + " FOR EACH ROW BEGIN"
                + "   INSERT INTO _deleted_rows(table_name, row_id, pk_column)"
                + "     VALUES('" + table + "', OLD." + pk + ", '" + pk + "');"
                + " END";
        try (Statement st = sqlite.createStatement()) {
            st.execute(drop);
            st.execute(create);
        }
    }

    /**
     * Matches names ignoring case. Any error, such as a missing table, is reported as "no column".
     */
    private static boolean hasColumn(Connection sqlite, String table, String column) {
        try (Statement st = sqlite.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (rs.next()) {
                if (column.equalsIgnoreCase(rs.getString("name"))) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    // ── Pause / resume ────────────────────────────────────────────────────────

    /** True when local DB was wiped and sync is paused until user decides. */
    public boolean isSyncPaused() {
        // Any failure to read the setting counts as not paused, which lets sync go ahead.
        try {
            String paused = com.bralaria.pos.dao.DatabaseManager
                    .getInstance().getSetting("sync_paused");
            // Only the exact lowercase string "true" pauses sync.
            return "true".equals(paused);
        } catch (Exception e) { return false; }
    }

    /** Clear the pause flag — call after user has opted "Confirm fresh start". */
    public void resumeSync() {
        // Each setting is written in its own call. If the second write fails, the flag is already
        // cleared and only the reason remains.
        try {
            com.bralaria.pos.dao.DatabaseManager
                    .getInstance().setSetting("sync_paused", "false");
            com.bralaria.pos.dao.DatabaseManager
                    .getInstance().setSetting("sync_paused_reason", "");
            LOG.info("Cloud sync resumed by user.");
        } catch (Exception e) { LOG.warning("Could not resume sync: " + e.getMessage()); }
    }

    // ── Shop-bind guard ───────────────────────────────────────────────────────

    /**
     * Returns a non-null error {@link SyncResult} when the active license key's
     * shop identity does not match the one this local database is bound to.
     * The caller should return this result immediately without doing any work.
     */
    private SyncResult checkShopBinding(java.util.function.Consumer<String> logger,
                                         String action) {
        // Only the MISMATCH state blocks sync. Every other bind state, including one not yet
        // determined, is allowed.
        com.bralaria.pos.licensing.LicenseManager lm =
                com.bralaria.pos.licensing.LicenseManager.getInstance();
        if (lm.getShopBindState() != com.bralaria.pos.licensing.LicenseManager.ShopBindResult.MISMATCH) {
            return null; // OK — not blocked
        }
        String msg = action + " blocked: " + lm.getShopMismatchMessage();
        log(logger, msg);
        LOG.warning(msg);
        return SyncResult.error(msg);
    }

    // ── Delete all cloud data ─────────────────────────────────────────────────

    /**
     * Permanently deletes the entire cloud schema (database) from MySQL.
     * All tables and metadata in that schema are dropped.
     * Returns a SyncResult indicating success or failure.
     */
    public SyncResult deleteCloudData(java.util.function.Consumer<String> logger) {
        AppConfig cfg = AppConfig.getInstance();
        // Consent is not checked here. Only the enabled flag and the host are.
        if (!cfg.isMysqlBackupEnabled() || cfg.getMysqlHost().isEmpty()) {
            return SyncResult.disabled();
        }
        SyncResult bindBlock = checkShopBinding(logger, "Cloud delete");
        if (bindBlock != null) return bindBlock;

        String schemaName = cfg.getMysqlSchemaName();
        log(logger, "Deleting cloud data: " + schemaName);

        try (Connection mysql = openMysql(cfg)) {
            try (Statement st = mysql.createStatement()) {
                // Drops the whole schema named in config, including _schema_registry, and it
                // cannot be undone. The name is only wrapped in backticks.
                st.execute("DROP DATABASE IF EXISTS `" + schemaName + "`");
            }
            log(logger, "Cloud database '" + schemaName + "' deleted.");
            LOG.info("Cloud database deleted: " + schemaName);
            // recordsSynced is 0 because no rows are counted for a drop.
            return new SyncResult(true, 0, List.of(), LocalDateTime.now(), null);
        } catch (Exception e) {
            LOG.severe("Failed to delete cloud data: " + e.getMessage());
            log(logger, "FAILED: " + e.getMessage());
            return SyncResult.error(e.getMessage());
        }
    }

    // ── Core sync ─────────────────────────────────────────────────────────────

    public SyncResult syncAll(java.util.function.Consumer<String> logger) {
        // The guards run in this order: consent, configuration, pause, shop binding. Only the
        // pause and binding checks produce an error result. The first two return disabled.
        AppConfig cfg = AppConfig.getInstance();
        // Master kill-switch: without the user's consent no row data
        // leaves the machine — even if MySQL was previously configured.
        if (!ConsentManager.getInstance().canSyncMysql()) {
            log(logger, "Sync skipped — user has not consented to cloud data transmission. Enable in Admin → Privacy.");
            return SyncResult.disabled();
        }
        if (!cfg.isMysqlBackupEnabled() || cfg.getMysqlHost().isEmpty()) {
            return SyncResult.disabled();
        }
        // Block sync while paused after a local database reset
        if (isSyncPaused()) {
            log(logger, "Sync PAUSED — local database was recently reset. Use Admin → Backup to restore from cloud or confirm fresh start.");
            return SyncResult.error("Sync paused after local reset. Restore from cloud or confirm fresh start first.");
        }
        SyncResult bindBlock = checkShopBinding(logger, "Sync");
        if (bindBlock != null) return bindBlock;

        String schemaName = cfg.getMysqlSchemaName();
        log(logger, "Starting sync → schema: " + schemaName);
        // Progress is reset here and not at the end, so the final counts stay readable after the
        // run finishes.
        currentTableName.set("");
        tablesCompleted.set(0);
        totalRowsSynced.set(0);

        try (Connection sqlite = openSqlite();
             Connection mysql  = openMysql(cfg)) {
            // The connection starts in autocommit mode. upsertTable turns it off only for its own
            // batches and turns it back on.
            mysql.setAutoCommit(true);

            createSchema(mysql, schemaName, logger);
            // Registry rows are written before any data, so the registry holds the DDL used by
            // restoreFromMysql even when a table's upsert fails.
            ensureSchemaRegistry(sqlite, mysql, schemaName);
            // This must run after createSchema and before the table loop. It clears and refills
            // both caches that createMysqlTable reads.
            preloadMysqlSchema(mysql, schemaName); // one bulk query instead of per-table roundtrips

            int totalRows = 0;
            List<String> errors = new ArrayList<>();

            // Delete propagation — replay CDC tombstones before upserts run.
            // Order: delete child rows before parents to avoid MySQL FK constraint errors.
            int deletedRows = 0;
            try {
                // Deletions run before the upserts, so a row recreated locally under the same key
                // is pushed again after its old tombstone is replayed.
                deletedRows = processDeletions(sqlite, mysql, schemaName, logger, errors);
            } catch (Exception e) {
                String msg = "deletions: " + e.getMessage();
                errors.add(msg);
                LOG.warning("Delete propagation failed — " + msg);
                log(logger, "  " + msg);
            }

            for (String table : SYNC_TABLES) {
                currentTableName.set(table);
                currentTableRowsDone.set(0);
                try {
                    // This is read only for the log text. upsertTable reads _sync_state again to
                    // build its cursor.
                    boolean firstSync = getLastSyncAt(sqlite, table) == null;
                    log(logger, "  Syncing table: " + table + (firstSync ? "" : " (incremental)"));
                    createMysqlTable(sqlite, mysql, schemaName, table);
                    String syncStart = LocalDateTime.now().format(DT);
                    int count = upsertTable(sqlite, mysql, schemaName, table);
                    totalRows += count;
                    tablesCompleted.incrementAndGet();
                    // Called only after a successful upsert. A failed table keeps its old cursor,
                    // so its rows are retried next run.
                    recordSyncState(sqlite, table, count, syncStart);
                    log(logger, "    " + count + " rows");
                } catch (Exception e) {
                    // Failed tables still count as completed so the progress bar reaches its
                    // total.
                    tablesCompleted.incrementAndGet();
                    String msg = table + ": " + e.getMessage();
                    errors.add(msg);
                    LOG.warning("Sync error — " + msg);
                    log(logger, "    " + msg);
                }
            }

            // Prune old synced tombstones. Best-effort — never fatal.
            try {
                // Pruning only touches tombstones already marked synced, so it cannot drop a
                // deletion that still needs replaying.
                int pruned = pruneSyncedTombstones(sqlite);
                if (pruned > 0) log(logger, "  Pruned " + pruned + " old tombstone(s)");
            } catch (Exception ignored) {}

            currentTableName.set("");
            lastSyncTime.set(LocalDateTime.now());
            log(logger, "Sync complete. Upserted: " + totalRows
                    + ", Deleted: " + deletedRows
                    + (errors.isEmpty() ? "" : " | Errors: " + errors.size()));
            // Still counts as success when some tables failed. Callers must check hasTableErrors.
            // The count adds upserted and deleted rows together.
            return new SyncResult(true, totalRows + deletedRows, errors, lastSyncTime.get(), null);

        } catch (Exception e) {
            LOG.severe("MySQL sync failed: " + e.getMessage());
            log(logger, "Sync FAILED: " + e.getMessage());
            return SyncResult.error(e.getMessage());
        }
    }

    // ── Restore ───────────────────────────────────────────────────────────────

    public void restoreFromMysql(java.util.function.Consumer<String> logger) throws Exception {
        AppConfig cfg = AppConfig.getInstance();
        // This checks host and username but not the enabled flag or consent. A restore works even
        // while backup is turned off.
        if (cfg.getMysqlHost().isEmpty() || cfg.getMysqlUsername().isEmpty()) {
            throw new IllegalStateException("MySQL host/username not configured. Save config first.");
        }
        // Shop-bind guard: block restore if the current license belongs to a different shop
        com.bralaria.pos.licensing.LicenseManager lm =
                com.bralaria.pos.licensing.LicenseManager.getInstance();
        if (lm.getShopBindState() == com.bralaria.pos.licensing.LicenseManager.ShopBindResult.MISMATCH) {
            String msg = "Online restore blocked: " + lm.getShopMismatchMessage();
            log(logger, msg);
            throw new IllegalStateException(msg);
        }
        String schemaName = cfg.getMysqlSchemaName();
        log(logger, "Starting online restore ← schema: " + schemaName);

        // The file is created and then deleted so that only a unique path is reserved. The SQLite
        // driver then creates a new database file at that path.
        Path tempDb = Files.createTempFile("billkaro_restore_", ".db");
        Files.deleteIfExists(tempDb);

        try (Connection mysql = openMysql(cfg)) {
            log(logger, "Connected to MySQL: " + cfg.getMysqlHost() + ":" + cfg.getMysqlPort());
            // If the registry is missing, the map is empty and no tables get created.
            // The restore then stops before the swap.
            Map<String, String> ddlMap = readSchemaRegistry(mysql, schemaName, logger);

            Class.forName("org.sqlite.JDBC");
            try (Connection sqlite = java.sql.DriverManager.getConnection(
                    "jdbc:sqlite:" + tempDb.toAbsolutePath())) {
                try (Statement setup = sqlite.createStatement()) {
                    // Safety settings are relaxed only for this throwaway file. foreign_keys=OFF
                    // lets tables load in list order without FK failures.
                    setup.execute("PRAGMA journal_mode=DELETE");
                    setup.execute("PRAGMA synchronous=OFF");
                    setup.execute("PRAGMA foreign_keys=OFF");
                }
                sqlite.setAutoCommit(false);

                log(logger, "Creating SQLite schema...");
                createRestoreTables(sqlite, ddlMap, logger);
                sqlite.commit();

                log(logger, "Restoring data...");
                int grandTotal = 0;
                List<String> tableErrors = new ArrayList<>();
                for (String table : SYNC_TABLES) {
                    try {
                        // Each table is committed on its own. On failure only that table is rolled
                        // back and the restore goes on, so the result may lack tables.
                        int count = copyMysqlToSqlite(mysql, schemaName, sqlite, table);
                        grandTotal += count;
                        log(logger, String.format("  %-28s %5d rows", table, count));
                        sqlite.commit();
                    } catch (Exception e) {
                        String msg = "skipping " + table + " — " + e.getMessage();
                        tableErrors.add(msg);
                        log(logger, "  WARN: " + msg);
                        try { sqlite.rollback(); } catch (Exception ignored) {}
                    }
                }
                sqlite.commit();
                sqlite.setAutoCommit(true);
                try (Statement cleanup = sqlite.createStatement()) {
                    // These settings apply only to this connection. The swapped-in file does not
                    // keep them.
                    cleanup.execute("PRAGMA foreign_keys=ON");
                    cleanup.execute("PRAGMA synchronous=FULL");
                }
                if (ddlMap.isEmpty() || tableErrors.size() == SYNC_TABLES.size()) {
                    throw new IllegalStateException("Online restore aborted: no usable data in schema "
                            + schemaName + ". Local database left unchanged.");
                }
                log(logger, "Total rows restored: " + grandTotal
                        + (tableErrors.isEmpty() ? "" : " | Warnings: " + tableErrors.size()));
            }
        }

        log(logger, "Swapping database...");
        // The live database is replaced even when some tables were skipped. If an exception
        // escapes before this line, the temp file is left behind.
        DatabaseManager.getInstance().loadFromFile(tempDb);
        Files.deleteIfExists(tempDb);
        log(logger, "Online restore complete! Please log in again.");
    }

    // ── Foreign-shop DB import ────────────────────────────────────────────────

    /** Setting keys that survive a foreign-shop DB import — the operator's email and alert config. */
    private static final List<String> PRESERVED_EMAIL_KEYS = List.of(
            "email_enabled", "email_smtp_host", "email_smtp_port",
            "email_username", "email_password", "email_recipient",
            "email_daily_enabled", "email_weekly_enabled", "email_monthly_enabled",
            "email_daily_time", "email_cc", "stock_alert_to", "stock_alert_cc"
    );

    /**
     * Imports a foreign shop's .db file. Snapshots the current DB, swaps in
     * the imported file, then rewrites the licence-identity settings to match
     * the ACTIVE licence so the imported data belongs to the current shopId.
     *
     * Preserves: email config (operator's SMTP/recipients). Resets:
     * bound_shop_id, license_key_enc, _sync_state, _deleted_rows, sync_paused.
     * On failure the pre-import backup is loaded again.
     *
     * @param sourceDb absolute path to a `.db` file produced by another install.
     */
    public void importForeignShopDb(Path sourceDb,
                                    java.util.function.Consumer<String> logger) throws Exception {
        // The current shop id must be read before the file swap, because it is written into the
        // imported database afterwards.
        com.bralaria.pos.licensing.LicenseManager lm =
                com.bralaria.pos.licensing.LicenseManager.getInstance();
        String currentShopId = lm.getShopId();
        if (currentShopId == null || currentShopId.isBlank()) {
            throw new IllegalStateException("No active license — cannot rebind imported DB. "
                    + "Activate a license first.");
        }
        // This check is not atomic with the swap, so a sync triggered just after it can still run
        // against the file being replaced.
        if (isSyncing()) {
            throw new IllegalStateException("Sync in progress — wait for it to finish, then retry the import.");
        }
        if (sourceDb == null || !Files.exists(sourceDb)) {
            throw new IllegalStateException("Source .db file not found: " + sourceDb);
        }

        log(logger, "Foreign-shop import starting from: " + sourceDb.getFileName());
        log(logger, "Will rebind imported data to current license shop: " + formatShopForUi(currentShopId));

        // 1. Snapshot preserved email settings BEFORE swapping the file in.
        Map<String, String> preserved = snapshotPreservedSettings();
        log(logger, "Preserved " + preserved.size() + " operator setting(s) for re-apply after import.");

        // 2. Backup the current DB file.
        Path currentDb = com.bralaria.pos.config.AppConfig
                .getInstance().getAppDataPath().resolve("billkaro.db");
        // The timestamp suffix has one-second resolution. Two imports in the same second overwrite
        // the same backup file.
        Path backupDb  = currentDb.resolveSibling("billkaro.db.before-foreign-import-"
                + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")));
        // If no current database exists, no backup is made, and a failed import cannot be rolled
        // back.
        if (Files.exists(currentDb)) {
            Files.copy(currentDb, backupDb,
                       java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            log(logger, "Current DB backed up → " + backupDb.getFileName());
        }

        // 3. Hot-swap in the imported file.
        try {
            // After this call every DatabaseManager call hits the imported file, so the rebind
            // below writes into it.
            com.bralaria.pos.dao.DatabaseManager.getInstance()
                    .loadFromFile(sourceDb);
            log(logger, "Foreign DB loaded. Rebinding identity to current license...");

            // 4. Rewrite identity, reset tombstones, re-apply preserved settings.
            rebindCurrentDbToActiveLicense(currentShopId, preserved, logger);

            log(logger, "Rebind complete. Imported data is now owned by current license.");
            log(logger, "Backup retained at: " + backupDb.getFileName()
                    + " (delete manually after verifying the import).");
        } catch (Exception ex) {
            // 5. Rollback — restore the snapshot we took in step 2.
            log(logger, "Import FAILED: " + ex.getMessage() + " — attempting rollback.");
            if (Files.exists(backupDb)) {
                try {
                    com.bralaria.pos.dao.DatabaseManager.getInstance()
                            .loadFromFile(backupDb);
                    log(logger, "Pre-import DB restored from " + backupDb.getFileName());
                } catch (Exception rollbackEx) {
                    LOG.severe("CRITICAL: backup restore failed after foreign-import error: "
                            + rollbackEx.getMessage());
                    throw new RuntimeException(
                            "Foreign-shop import failed AND backup restore also failed. "
                            + "Manual recovery required. Backup file: " + backupDb, rollbackEx);
                }
            }
            // The original error is rethrown after rollback. If there is no backup it is rethrown
            // without any rollback.
            throw ex;
        }
    }

    /** Read every key in {@link #PRESERVED_EMAIL_KEYS} from the current DB into a map. */
    Map<String, String> snapshotPreservedSettings() {
        com.bralaria.pos.dao.DatabaseManager dm =
                com.bralaria.pos.dao.DatabaseManager.getInstance();
        // LinkedHashMap keeps the PRESERVED_EMAIL_KEYS order, so settings are re-applied in that
        // same order.
        Map<String, String> out = new java.util.LinkedHashMap<>();
        for (String key : PRESERVED_EMAIL_KEYS) {
            String v = dm.getSetting(key);
            if (v != null && !v.isBlank()) out.put(key, v);
        }
        return out;
    }

    /**
     * Rewrite licence-identity settings on the newly-loaded foreign DB so it
     * belongs to {@code activeShopId}. Resets sync/tombstone state. Re-applies
     * preserved settings (operator's own state).
     */
    void rebindCurrentDbToActiveLicense(String activeShopId,
                                         Map<String, String> preservedEmail,
                                         java.util.function.Consumer<String> logger) {
        com.bralaria.pos.dao.DatabaseManager dm =
                com.bralaria.pos.dao.DatabaseManager.getInstance();

        // Identity rebind
        dm.setSetting("bound_shop_id", activeShopId);
        dm.deleteSetting("license_key_enc");

        // Sync state reset — the imported DB carries another shop's sync state and CDC log.
        dm.truncateTableIfExists("_sync_state");
        // Clearing _sync_state makes the next sync a full push of every table. Clearing
        // _deleted_rows keeps the foreign shop's deletions from being replayed into this shop's
        // schema.
        dm.truncateTableIfExists("_deleted_rows");
        dm.setSetting("sync_paused", "false");
        dm.setSetting("sync_paused_reason", "");

        // Re-apply preserved settings (operator's own, NOT licence-bound rows).
        for (Map.Entry<String, String> e : preservedEmail.entrySet()) {
            dm.setSetting(e.getKey(), e.getValue());
        }
        if (!preservedEmail.isEmpty()) {
            log(logger, "Re-applied " + preservedEmail.size() + " preserved setting(s).");
        }
    }

    /**
     * Only a string of exactly 16 characters is grouped, for example "0123456789abcdef" becomes
     * "0123-4567-89ab-cdef". A null becomes "?" and any other length is returned as is.
     */
    private static String formatShopForUi(String hex) {
        if (hex == null || hex.length() != 16) return hex == null ? "?" : hex;
        return hex.substring(0, 4) + "-" + hex.substring(4, 8) + "-"
             + hex.substring(8, 12) + "-" + hex.substring(12, 16);
    }

    // ── Internal helpers ──────────────────────────────────────────────────────

    private Map<String, String> readSchemaRegistry(java.sql.Connection mysql,
            String schemaName, java.util.function.Consumer<String> logger) {
        Map<String, String> map = new LinkedHashMap<>();
        // The schema name goes straight into backticks. A missing registry becomes a logged
        // warning and an empty map.
        String sql = "SELECT table_name, sqlite_ddl FROM `" + schemaName + "`.`_schema_registry`";
        try (java.sql.PreparedStatement ps = mysql.prepareStatement(sql);
             java.sql.ResultSet rs = ps.executeQuery()) {
            while (rs.next()) map.put(rs.getString("table_name"), rs.getString("sqlite_ddl"));
        } catch (Exception e) {
            log(logger, "WARN: _schema_registry not found — schema will be inferred. " + e.getMessage());
        }
        return map;
    }

    private void createRestoreTables(java.sql.Connection sqlite,
            Map<String, String> ddlMap, java.util.function.Consumer<String> logger) {
        for (Map.Entry<String, String> entry : ddlMap.entrySet()) {
            String ddl = entry.getValue();
            if (ddl == null || ddl.isBlank()) continue;
            // Inserts IF NOT EXISTS after every "CREATE TABLE" in the text. The match is
            // case-sensitive, so lowercase DDL is left unchanged.
            if (!ddl.contains("IF NOT EXISTS")) ddl = ddl.replace("CREATE TABLE", "CREATE TABLE IF NOT EXISTS");
            try (Statement st = sqlite.createStatement()) {
                st.execute(ddl);
            } catch (Exception e) {
                log(logger, "  WARN: DDL failed for " + entry.getKey() + " — " + e.getMessage());
            }
        }
        try (Statement st = sqlite.createStatement()) {
            // Created separately because _sync_state is not in SYNC_TABLES, so the registry never
            // holds its DDL. The sync code later writes last_max_id, which this DDL lacks.
            st.execute("CREATE TABLE IF NOT EXISTS _sync_state (" +
                       " table_name TEXT PRIMARY KEY, last_sync_at TEXT, records_synced INTEGER NOT NULL DEFAULT 0)");
        } catch (Exception ignored) {}
    }

    private int copyMysqlToSqlite(java.sql.Connection mysql, String schemaName,
            java.sql.Connection sqlite, String tableName) throws Exception {
        java.sql.DatabaseMetaData meta = mysql.getMetaData();
        // Returns 0 and not an error when the table is not in the MySQL schema, so missing cloud
        // tables restore as empty.
        try (ResultSet tbl = meta.getTables(schemaName, null, tableName, null)) {
            if (!tbl.next()) return 0;
        }
        List<String> cols = new ArrayList<>();
        try (ResultSet colRs = meta.getColumns(schemaName, null, tableName, null)) {
            while (colRs.next()) cols.add(colRs.getString("COLUMN_NAME"));
        }
        if (cols.isEmpty()) return 0;

        String colList = cols.stream().map(c -> "\"" + c + "\"").collect(Collectors.joining(","));
        String placeholders = cols.stream().map(c -> "?").collect(Collectors.joining(","));
        // INSERT OR REPLACE makes the copy idempotent by key. The insert still fails if SQLite has
        // no such table or column, and then the table is skipped.
        String insertSql = "INSERT OR REPLACE INTO " + tableName + " (" + colList + ") VALUES (" + placeholders + ")";
        String selectSql = "SELECT "
                + cols.stream().map(c -> "`" + c + "`").collect(Collectors.joining(","))
                + " FROM `" + schemaName + "`.`" + tableName + "`";

        int count = 0;
        try (Statement sel = mysql.createStatement();
             ResultSet  rows = sel.executeQuery(selectSql);
             PreparedStatement ins = sqlite.prepareStatement(insertSql)) {
            while (rows.next()) {
                // Columns are matched by position, so the SELECT must list cols in the same order
                // as the INSERT.
                for (int i = 0; i < cols.size(); i++) ins.setObject(i + 1, rows.getObject(i + 1));
                ins.addBatch();
                count++;
                // The batch is flushed every 200 rows to limit memory. The final executeBatch
                // sends the rest, for example 450 rows go out as 200, 200 and 50.
                if (count % 200 == 0) ins.executeBatch();
            }
            ins.executeBatch();
        }
        return count;
    }

    public Connection openMysql(AppConfig cfg) throws Exception {
        return openMysql(cfg.getMysqlHost(), cfg.getMysqlPort(),
                cfg.getMysqlUsername(), cfg.getMysqlPassword());
    }

    public Connection openMysql(String host, int port, String user, String pass) throws Exception {
        Class.forName("com.mysql.cj.jdbc.Driver");
        // TLS is required. allowPublicKeyRetrieval lets the driver fetch the server's RSA key for
        // password exchange. The URL names no schema, so every statement must qualify table names.
        String url = String.format(
                "jdbc:mysql://%s:%d/?sslMode=REQUIRED&allowPublicKeyRetrieval=true"
                        + "&serverTimezone=UTC&characterEncoding=UTF-8&connectTimeout=8000",
                host, port);
        return DriverManager.getConnection(url, user, pass);
    }

    private Connection openSqlite() throws Exception {
        Path dbPath = com.bralaria.pos.config.AppConfig
                .getInstance().getAppDataPath().resolve("billkaro.db");
        Class.forName("org.sqlite.JDBC");
        return DriverManager.getConnection("jdbc:sqlite:" + dbPath.toAbsolutePath());
    }

    /**
     * utf8mb4 and the collation are applied only when the schema is first created. An existing
     * schema keeps its charset.
     */
    private void createSchema(Connection mysql, String schemaName,
            Consumer<String> logger) throws Exception {
        log(logger, "Ensuring schema exists: " + schemaName);
        try (Statement st = mysql.createStatement()) {
            st.execute("CREATE DATABASE IF NOT EXISTS `" + schemaName + "`"
                    + " CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci");
        }
    }

    private void ensureSchemaRegistry(Connection sqlite, Connection mysql,
            String schemaName) {
        try (Statement st = mysql.createStatement()) {
            // Every failure is ignored, including failed registry writes. A restore then falls
            // back to an empty DDL map.
            st.execute("CREATE TABLE IF NOT EXISTS `" + schemaName + "`.`_schema_registry` ("
                    + " table_name VARCHAR(100) PRIMARY KEY,"
                    + " sqlite_ddl TEXT NOT NULL,"
                    + " synced_at  TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
        } catch (Exception ignored) {}

        for (String table : SYNC_TABLES) {
            try (PreparedStatement ps = sqlite.prepareStatement(
                    "SELECT sql FROM sqlite_master WHERE type='table' AND name=?")) {
                ps.setString(1, table);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        // This is the exact DDL text SQLite stored. restoreFromMysql runs it as
                        // is, apart from the IF NOT EXISTS rewrite.
                        String ddl = rs.getString("sql");
                        try (PreparedStatement ins = mysql.prepareStatement(
                                "INSERT INTO `" + schemaName + "`.`_schema_registry`"
                                        + " (table_name, sqlite_ddl) VALUES (?,?)"
                                        + " ON DUPLICATE KEY UPDATE"
                                        + " sqlite_ddl=VALUES(sqlite_ddl), synced_at=NOW()")) {
                            ins.setString(1, table);
                            ins.setString(2, ddl);
                            ins.executeUpdate();
                        }
                    }
                }
            } catch (Exception ignored) {}
        }
    }

    private void createMysqlTable(Connection sqlite, Connection mysql,
            String schemaName, String tableName) throws Exception {
        List<ColMeta> cols = getColumns(sqlite, tableName);
        if (cols.isEmpty()) return;

        List<String> defs = new ArrayList<>();
        List<String> pks  = new ArrayList<>();

        for (ColMeta c : cols) {
            String def = "`" + c.name + "` " + toMysqlType(c.name, c.type, c.isPk);
            // Primary-key columns are always NOT NULL. Boolean-like columns already carry their
            // own NOT NULL DEFAULT 0 from toMysqlType, so "NOT NULL" can appear twice in their
            // definition.
            if (c.isPk || c.notNull) def += " NOT NULL";
            defs.add(def);
            if (c.isPk) pks.add("`" + c.name + "`");
        }
        if (!pks.isEmpty()) defs.add("PRIMARY KEY (" + String.join(",", pks) + ")");

        String ddl = "CREATE TABLE IF NOT EXISTS `" + schemaName + "`.`" + tableName + "`"
                + " (" + String.join(", ", defs) + ")"
                + " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci";
        // This must be read before the CREATE, because preloadMysqlSchema only lists tables that
        // already existed at sync start.
        boolean newTable = !mysqlColumnCache.containsKey(tableName.toLowerCase());
        try (Statement st = mysql.createStatement()) {
            // IF NOT EXISTS leaves an existing table alone, so schema drift is handled only by the
            // steps below.
            st.execute(ddl);
        }
        // Seed the cache for this table after creation so the first addMissingColumns call is free
        if (newTable) {
            Set<String> seeded = new java.util.HashSet<>();
            for (ColMeta c : cols) seeded.add(c.name.toLowerCase());
            mysqlColumnCache.put(tableName.toLowerCase(), seeded);
        }
        // Convert TEXT primary keys found in MySQL to VARCHAR(255)
        fixTextPrimaryKeys(mysql, schemaName, tableName);
        // Add any columns that exist in SQLite but are missing in MySQL
        addMissingColumns(mysql, schemaName, tableName, cols);

        // Push SQLite indexes to MySQL (skip partial/WHERE-clause indexes)
        pushSqliteIndexes(sqlite, mysql, schemaName, tableName);
    }

    /** Uses the PK info cached by preloadMysqlSchema — no per-table roundtrip. */
    private void fixTextPrimaryKeys(Connection mysql, String schemaName, String tableName) {
        // An empty or absent entry means nothing to alter. The list is cleared below, so at most
        // one attempt is made per sync.
        List<String> textPks = mysqlTextPkCache.get(tableName.toLowerCase());
        if (textPks == null || textPks.isEmpty()) return;
        for (String colName : new ArrayList<>(textPks)) {
            // Rows whose key is longer than 255 characters can make this ALTER fail. Failures are
            // logged and the loop goes on.
            String alter = "ALTER TABLE `" + schemaName + "`.`" + tableName + "`"
                    + " MODIFY COLUMN `" + colName + "` VARCHAR(255) NOT NULL";
            try (Statement st = mysql.createStatement()) {
                st.execute(alter);
                LOG.info("Fixed TEXT PK column `" + colName + "` → VARCHAR(255) in " + schemaName + "." + tableName);
            } catch (Exception e) {
                LOG.warning("Could not fix TEXT PK " + colName + " in " + tableName + ": " + e.getMessage());
            }
        }
        // Clear so the same columns aren't altered again during this sync run
        textPks.clear();
    }

    /**
     * Compares the SQLite column list against the MySQL column cache (filled by
     * preloadMysqlSchema, seeded on table creation, or fetched from
     * INFORMATION_SCHEMA when absent) and only fires ALTER TABLE ADD COLUMN for
     * columns that are genuinely absent.
     */
    private void addMissingColumns(Connection mysql, String schemaName,
            String tableName, List<ColMeta> sqliteCols) {
        // Fetch the column list only when this table isn't cached yet
        Set<String> mysqlCols = mysqlColumnCache.computeIfAbsent(
                tableName.toLowerCase(), k -> fetchMysqlColumns(mysql, schemaName, tableName));

        for (ColMeta col : sqliteCols) {
            if (!mysqlCols.contains(col.name.toLowerCase())) {
                // Uses the same mapping as table creation. Boolean-like columns are added as NOT
                // NULL DEFAULT 0.
                String mysqlType = toMysqlType(col.name, col.type, col.isPk);
                String alterSql  = "ALTER TABLE `" + schemaName + "`.`" + tableName
                        + "` ADD COLUMN `" + col.name + "` " + mysqlType;
                try (Statement st = mysql.createStatement()) {
                    st.execute(alterSql);
                    mysqlCols.add(col.name.toLowerCase()); // keep cache in sync
                    LOG.info("Added missing column `" + col.name + "` to " + schemaName + "." + tableName);
                } catch (Exception e) {
                    LOG.warning("ALTER " + tableName + " ADD " + col.name + " failed: " + e.getMessage());
                }
            }
        }
    }

    /** One bulk query at the start of each sync: avoids per-table INFORMATION_SCHEMA roundtrips. */
    private void preloadMysqlSchema(Connection mysql, String schemaName) {
        // Clearing both caches at the start of each sync picks up schema changes made since the
        // last run.
        mysqlColumnCache.clear();
        mysqlTextPkCache.clear();
        // Both caches use lowercase table names as keys. Only the text-key cache keeps the
        // original column-name case, because it is reused in ALTER statements.
        String sql = "SELECT TABLE_NAME, COLUMN_NAME, DATA_TYPE, COLUMN_KEY"
                + " FROM INFORMATION_SCHEMA.COLUMNS"
                + " WHERE TABLE_SCHEMA = ?";
        try (PreparedStatement ps = mysql.prepareStatement(sql)) {
            ps.setString(1, schemaName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String t      = rs.getString("TABLE_NAME").toLowerCase();
                    String col    = rs.getString("COLUMN_NAME");
                    String type   = rs.getString("DATA_TYPE");
                    String key    = rs.getString("COLUMN_KEY");
                    mysqlColumnCache.computeIfAbsent(t, k -> new java.util.HashSet<>()).add(col.toLowerCase());
                    if ("PRI".equals(key) && type != null && type.equalsIgnoreCase("text")) {
                        mysqlTextPkCache.computeIfAbsent(t, k -> new ArrayList<>()).add(col);
                    }
                }
            }
        } catch (Exception e) {
            // On failure the caches stay empty. addMissingColumns then fetches columns per table,
            // and text keys are left unconverted this run.
            LOG.warning("preloadMysqlSchema failed (will fall back to per-table lookups): " + e.getMessage());
        }
    }

    /**
     * Errors give an empty set. addMissingColumns then tries to add every column, and each failing
     * ALTER is only logged.
     */
    private Set<String> fetchMysqlColumns(Connection mysql, String schemaName, String tableName) {
        Set<String> cols = new java.util.HashSet<>();
        String sql = "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS"
                + " WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?";
        try (PreparedStatement ps = mysql.prepareStatement(sql)) {
            ps.setString(1, schemaName);
            ps.setString(2, tableName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) cols.add(rs.getString("COLUMN_NAME").toLowerCase());
            }
        } catch (Exception ignored) {}
        return cols;
    }

    /**
     * Returns the number of rows sent, not rows changed. MySQL upserts are idempotent by key, so
     * resending rows is harmless.
     */
    private int upsertTable(Connection sqlite, Connection mysql,
            String schemaName, String tableName) throws Exception {
        List<ColMeta> cols = getColumns(sqlite, tableName);
        if (cols.isEmpty()) return 0;

        List<String> names     = cols.stream().map(c -> c.name).toList();
        List<String> pkNames   = cols.stream().filter(c -> c.isPk).map(c -> c.name).toList();
        List<String> nonPks    = cols.stream().filter(c -> !c.isPk).map(c -> c.name).toList();

        String colList      = names.stream().map(n -> "`" + n + "`").collect(Collectors.joining(","));
        String placeholders = names.stream().map(n -> "?").collect(Collectors.joining(","));
        String updates      = nonPks.stream()
                .map(n -> "`" + n + "`=VALUES(`" + n + "`)")
                .collect(Collectors.joining(","));

        // If a table has only key columns, the key is updated to itself. That turns a duplicate
        // into a no-op instead of an error.
        String sql = "INSERT INTO `" + schemaName + "`.`" + tableName + "`"
                + " (" + colList + ") VALUES (" + placeholders + ")"
                + (updates.isEmpty()
                        ? " ON DUPLICATE KEY UPDATE "
                                + pkNames.stream().map(n -> "`" + n + "`=VALUES(`" + n + "`)")
                                        .collect(Collectors.joining(","))
                        : " ON DUPLICATE KEY UPDATE " + updates);

        boolean hasUpdatedAt = names.stream().anyMatch(n -> n.equalsIgnoreCase("updated_at"));
        boolean hasCreatedAt = names.stream().anyMatch(n -> n.equalsIgnoreCase("created_at"));
        boolean hasId        = names.stream().anyMatch(n -> n.equalsIgnoreCase("id"));

        // Full read on first sync. After that, the cursor choice is updated_at, then created_at,
        // then id.
        String selectSql = "SELECT " + colList + " FROM " + tableName;
        String lastSync  = getLastSyncAt(sqlite, tableName);
        if (lastSync != null) {
            if (hasUpdatedAt) {
                // Compared as text, so it relies on DT and the trigger writing the same
                // "yyyy-MM-dd HH:mm:ss" format. The cursor is the time the last sync began, not the
                // newest row's time.
                selectSql += " WHERE updated_at >= '" + lastSync + "'";
            } else if (hasCreatedAt) {
                selectSql += " WHERE created_at >= '" + lastSync + "'";
            } else if (hasId) {
                // No timestamp column — use MAX(id) as high-water mark
                long lastMaxId = getLastMaxId(sqlite, tableName);
                // If the stored max id is 0 or missing, every row is pushed again. A changed row
                // with an old id is never pushed.
                if (lastMaxId > 0) selectSql += " WHERE id > " + lastMaxId;
            }
            // else: no reliable cursor — full re-push relies on ON DUPLICATE KEY UPDATE (safe)
        }

        int count = 0;
        final int BATCH = 300;

        // autocommit=false only for the bulk data phase — one COMMIT per 300 rows instead of per-row
        mysql.setAutoCommit(false);
        try (Statement sel  = sqlite.createStatement();
             ResultSet rows = sel.executeQuery(selectSql);
             PreparedStatement ps = mysql.prepareStatement(sql)) {
            while (rows.next()) {
                for (int i = 0; i < names.size(); i++) {
                    // Values are read by name, so the SELECT column order does not matter here.
                    // The placeholders still follow names order.
                    ps.setObject(i + 1, rows.getObject(names.get(i)));
                }
                ps.addBatch();
                count++;
                currentTableRowsDone.set(count);
                if (count % BATCH == 0) {
                    // Batches commit one at a time. If a later batch fails, earlier rows are
                    // already in MySQL and the cursor is not advanced, so they are sent again next
                    // run.
                    ps.executeBatch();
                    mysql.commit();
                    totalRowsSynced.addAndGet(BATCH);
                }
            }
            int remainder = count % BATCH;
            // Runs even when count is a multiple of 300, which sends an empty batch and an empty
            // commit.
            ps.executeBatch();
            mysql.commit();
            if (remainder > 0) totalRowsSynced.addAndGet(remainder);
        } finally {
            mysql.setAutoCommit(true);
        }
        return count;
    }

    /**
     * Null means never synced, and any error also reads as never synced, which leads to a full
     * push.
     */
    private String getLastSyncAt(Connection sqlite, String tableName) {
        try {
            try (PreparedStatement ps = sqlite.prepareStatement(
                    "SELECT last_sync_at FROM _sync_state WHERE table_name = ?")) {
                ps.setString(1, tableName);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) return rs.getString("last_sync_at");
                }
            }
            return null;
        } catch (Exception e) { return null; }
    }

    /**
     * Zero covers a missing row, a NULL value and a missing last_max_id column. All three lead to
     * a full push for id-cursor tables.
     */
    private long getLastMaxId(Connection sqlite, String tableName) {
        try {
            try (PreparedStatement ps = sqlite.prepareStatement(
                    "SELECT last_max_id FROM _sync_state WHERE table_name = ?")) {
                ps.setString(1, tableName);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) return rs.getLong("last_max_id");
                }
            }
            return 0L;
        } catch (Exception e) { return 0L; }
    }

    /**
     * The stored time is the one passed in. syncAll passes the time the push began, so rows
     * changed during the push stay above the cursor.
     */
    void recordSyncState(Connection sqlite, String tableName, int count, String syncAt) {
        long maxId = queryMaxId(sqlite, tableName);
        try (PreparedStatement ps = sqlite.prepareStatement(
                "INSERT OR REPLACE INTO _sync_state"
                        + " (table_name, last_sync_at, records_synced, last_max_id) VALUES (?,?,?,?)")) {
            ps.setString(1, tableName);
            // This format must stay the same as the triggers' datetime('now','localtime') output
            // so the string comparisons in upsertTable hold.
            ps.setString(2, syncAt);
            ps.setInt(3, count);
            ps.setLong(4, maxId);
            ps.executeUpdate();
        } catch (Exception e) {
            LOG.warning("Could not update _sync_state for " + tableName + ": " + e.getMessage());
        }
    }

    /**
     * Tables without an id column fail this query, and the error is recorded as 0.
     */
    private long queryMaxId(Connection sqlite, String tableName) {
        try {
            try (Statement st = sqlite.createStatement();
                 ResultSet rs = st.executeQuery("SELECT MAX(id) FROM " + tableName)) {
                if (rs.next()) return rs.getLong(1);
            }
            return 0L;
        } catch (Exception e) { return 0L; }
    }

    public String getLastSyncSummary() {
        try {
            try (var c = openSqlite()) { return querySyncSummary(c); }
        } catch (Exception e) { return "Never"; }
    }

    /**
     * Reports the oldest per-table sync time. One table that never synced does not show, because
     * MIN ignores nulls only when rows exist.
     */
    String querySyncSummary(Connection c) {
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT MIN(last_sync_at) as oldest, SUM(records_synced) as total FROM _sync_state")) {
            if (rs.next() && rs.getString("oldest") != null)
                return rs.getString("oldest") + " (" + rs.getInt("total") + " total rows)";
            return "Never";
        } catch (Exception e) { return "Never"; }
    }

    List<ColMeta> getColumns(Connection sqlite, String table) throws Exception {
        List<ColMeta> cols = new ArrayList<>();
        try (Statement st = sqlite.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (rs.next()) {
                cols.add(new ColMeta(
                        rs.getString("name"), rs.getString("type"),
                        rs.getInt("notnull") == 1, rs.getInt("pk") > 0));
            }
        }
        return cols;
    }

    /**
     * Maps by prefix. For example "INTEGER", "INT" and "INT8" become BIGINT, "REAL" and
     * "NUMERIC(10,2)" become DECIMAL(18,4), and a typeless key becomes VARCHAR(255), because MySQL
     * cannot index plain TEXT as a key.
     */
    String toMysqlType(String sqliteType, boolean isPk) {
        if (sqliteType == null || sqliteType.isBlank()) return isPk ? "VARCHAR(255)" : "TEXT";
        String t = sqliteType.toUpperCase().trim();
        // The key and non-key branches give the same result. A text key falls through to
        // VARCHAR(255) below.
        if (isPk && (t.equals("INTEGER") || t.startsWith("INT"))) return "BIGINT";
        if (t.equals("INTEGER") || t.startsWith("INT"))  return "BIGINT";
        // Every decimal-like type becomes DECIMAL(18,4), so values with more than 4 decimal places
        // are rounded.
        if (t.equals("REAL") || t.startsWith("DECIMAL") ||
            t.startsWith("NUMERIC") || t.startsWith("FLOAT") ||
            t.startsWith("DOUBLE")) return "DECIMAL(18,4)";
        if (t.equals("BLOB"))   return "LONGBLOB";
        if (isPk)               return "VARCHAR(255)";
        return "TEXT";
    }

    /**
     * Column-aware variant: columns that look like boolean flags
     * (is_*, has_*, *_active, *_enabled, "granted", "success") are mapped
     * to MySQL TINYINT(1) regardless of the SQLite-declared storage type.
     */
    String toMysqlType(String columnName, String sqliteType, boolean isPk) {
        // Key columns are never treated as flags, so an "is_" key keeps its storage type.
        if (columnName != null && !isPk) {
            String c = columnName.toLowerCase();
            if (c.startsWith("is_") || c.startsWith("has_")
                    || c.endsWith("_active") || c.endsWith("_enabled")
                    || c.equals("granted") || c.equals("success")) {
                // DEFAULT 0 lets ALTER ADD COLUMN work on tables that already have rows. Pushing a
                // NULL from SQLite into such a column can still fail.
                return "TINYINT(1) NOT NULL DEFAULT 0";
            }
        }
        return toMysqlType(sqliteType, isPk);
    }

    /**
     * Every message goes to java.util.logging, and to the caller's logger as well when one is
     * given.
     */
    private void log(java.util.function.Consumer<String> logger, String msg) {
        LOG.info(msg);
        if (logger != null) logger.accept(msg);
    }

    // ── Data classes ──────────────────────────────────────────────────────────

    record ColMeta(String name, String type, boolean notNull, boolean isPk) {}

    public record SyncResult(boolean success, int recordsSynced,
                              List<String> errors, LocalDateTime syncTime, String errorMessage) {

        /**
         * syncTime is null because no sync was attempted.
         */
        public static SyncResult disabled() {
            return new SyncResult(false, 0, List.of(), null,
                    "MySQL backup not configured or disabled.");
        }

        public static SyncResult error(String msg) {
            return new SyncResult(false, 0, List.of(), LocalDateTime.now(), msg);
        }

        /**
         * Assumes errors is not null. Every factory and constructor call in this class passes a
         * list.
         */
        public boolean hasTableErrors() { return !errors.isEmpty(); }
    }

    /**
     * Carries the row metadata needed to propagate a single CDC tombstone
     * into MySQL as a DELETE.
     */
    private record TombstoneRow(long tombstoneId, String tableName, String rowId, String pkColumn) {}

    /**
     * Replays unsynced CDC tombstones from {@code _deleted_rows} into MySQL.
     *
     * Tables are processed in reverse SYNC_TABLES order so that child rows
     * (which appear later in the list) are deleted before their parents,
     * satisfying MySQL foreign-key constraints.
     *
     * Rows are deleted in batches of {@link #DELETE_BATCH}. Each table runs
     * in its own statement — if one table fails, others continue.
     *
     * @return total number of rows deleted across all tables.
     */
    private int processDeletions(Connection sqlite, Connection mysql,
                                  String schemaName, Consumer<String> logger,
                                  List<String> errors) throws SQLException {
        // 1. Read all unsynced tombstones, grouped by table
        Map<String, List<TombstoneRow>> byTable = readUnsyncedTombstones(sqlite);
        // Reads at most 50000 tombstones per run. The rest are left for later syncs.
        if (byTable.isEmpty()) return 0;

        int total = byTable.values().stream().mapToInt(List::size).sum();
        log(logger, "Replaying " + total + " deletion(s)...");

        int deleted = 0;
        // 2. Walk SYNC_TABLES in reverse (children deleted before parents)
        for (int i = SYNC_TABLES.size() - 1; i >= 0; i--) {
            String table = SYNC_TABLES.get(i);
            List<TombstoneRow> rows = byTable.get(table);
            if (rows == null || rows.isEmpty()) continue;

            try {
                // A table that fails keeps the tombstones of its unsent batches, so they are
                // retried next run.
                deleted += deleteFromMysql(mysql, schemaName, table, rows, sqlite);
                log(logger, "    " + rows.size() + " deletion(s) → " + table);
            } catch (Exception e) {
                // A table not yet created in MySQL (error 1146, no such table) holds none of
                // these rows, so its tombstones are done.
                if (e instanceof SQLException se && se.getErrorCode() == 1146) {
                    markTombstonesSynced(sqlite, rows);
                    continue;
                }
                String msg = "delete " + table + ": " + e.getMessage();
                errors.add(msg);
                LOG.warning(msg);
                log(logger, "    WARN " + msg);
            }
        }

        // 3. Mark any tombstones for tables we don't sync as synced too
        //    (so they don't accumulate)
        for (var entry : byTable.entrySet()) {
            // Tombstones whose table name is not in SYNC_TABLES are marked synced without being
            // sent, so they become eligible for pruning.
            if (!SYNC_TABLES.contains(entry.getKey())) {
                LOG.warning("Discarding tombstones for unsynced table: " + entry.getKey());
                markTombstonesSynced(sqlite, entry.getValue());
            }
        }

        return deleted;
    }

    private Map<String, List<TombstoneRow>> readUnsyncedTombstones(Connection sqlite) {
        Map<String, List<TombstoneRow>> map = new LinkedHashMap<>();
        String sql = "SELECT id, table_name, row_id, pk_column FROM _deleted_rows"
                + " WHERE synced_at IS NULL ORDER BY id LIMIT 50000";
        try (Statement st = sqlite.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                String t = rs.getString("table_name");
                map.computeIfAbsent(t, k -> new ArrayList<>()).add(new TombstoneRow(
                        rs.getLong("id"), t, rs.getString("row_id"),
                        rs.getString("pk_column")));
            }
        } catch (Exception e) {
            LOG.warning("readUnsyncedTombstones failed: " + e.getMessage());
        }
        return map;
    }

    /**
     * Deletes rows in MySQL for a single table in batches.
     * Target rows that are already gone are not errors.
     *
     * Tombstones are marked synced in small batches AFTER each successful
     * DELETE so a mid-sync crash leaves only the un-flushed batch to re-push
     * (idempotent DELETEs are safe to re-run).
     */
    private int deleteFromMysql(Connection mysql, String schemaName, String tableName,
                                 List<TombstoneRow> rows, Connection sqlite) throws SQLException {
        if (rows.isEmpty()) return 0;
        // Assumes every tombstone of a table uses the same key column. The triggers always write
        // pkColumnFor(table).
        String pk = rows.get(0).pkColumn;
        int deleted = 0;

        // The list is split into IN lists of at most DELETE_BATCH values. For example 450 rows
        // give three statements of 200, 200 and 50.
        for (int start = 0; start < rows.size(); start += DELETE_BATCH) {
            int end = Math.min(start + DELETE_BATCH, rows.size());
            List<TombstoneRow> batch = rows.subList(start, end);

            String placeholders = batch.stream().map(r -> "?").collect(Collectors.joining(","));
            String sql = "DELETE FROM `" + schemaName + "`.`" + tableName + "`"
                    + " WHERE `" + pk + "` IN (" + placeholders + ")";

            try (PreparedStatement ps = mysql.prepareStatement(sql)) {
                for (int i = 0; i < batch.size(); i++) {
                    // row_id is bound with whatever type SQLite returned. getString gives text,
                    // and MySQL converts it when comparing to numeric keys.
                    ps.setObject(i + 1, batch.get(i).rowId);
                }
                int affected = ps.executeUpdate();
                // A row already gone adds 0, so the result can be lower than the number of
                // tombstones.
                deleted += affected;
            }
            // Mark this batch synced — safe to crash after this point
            markTombstonesSynced(sqlite, batch);
        }
        return deleted;
    }

    private void markTombstonesSynced(Connection sqlite, List<TombstoneRow> batch) {
        if (batch.isEmpty()) return;
        String placeholders = batch.stream().map(r -> "?").collect(Collectors.joining(","));
        String sql = "UPDATE _deleted_rows SET synced_at = datetime('now','localtime')"
                + " WHERE id IN (" + placeholders + ")";
        try (PreparedStatement ps = sqlite.prepareStatement(sql)) {
            for (int i = 0; i < batch.size(); i++) {
                ps.setLong(i + 1, batch.get(i).tombstoneId);
            }
            ps.executeUpdate();
        } catch (Exception e) {
            LOG.warning("markTombstonesSynced failed: " + e.getMessage());
        }
    }

    /** Deletes synced tombstones older than TOMBSTONE_RETENTION_DAYS. Returns count. */
    int pruneSyncedTombstones(Connection sqlite) {
        try (PreparedStatement ps = sqlite.prepareStatement(
                "DELETE FROM _deleted_rows WHERE synced_at IS NOT NULL"
                        + " AND deleted_at < datetime('now','localtime','-" + TOMBSTONE_RETENTION_DAYS + " days')")) {
            return ps.executeUpdate();
        } catch (Exception e) {
            LOG.fine("pruneSyncedTombstones failed: " + e.getMessage());
            return 0;
        }
    }

    // ── Index mirroring ───────────────────────────────────────────────────────

    /**
     * Reads indexes from SQLite's {@code sqlite_master} for {@code tableName} and
     * creates equivalent indexes in MySQL. Skips:
     *  - Auto-generated indexes ({@code sqlite_autoindex_*} — implicit UNIQUE constraints)
     *  - Partial indexes (with WHERE clauses — no MySQL equivalent)
     *  - Indexes with complex expressions MySQL can't parse
     * Failures are logged but never fatal.
     */
    private void pushSqliteIndexes(Connection sqlite, Connection mysql,
                                    String schemaName, String tableName) {
        // Indexes with NULL sql, which SQLite creates automatically for constraints, and
        // sqlite_autoindex_* indexes are left out.
        String sql = "SELECT name, sql FROM sqlite_master"
                + " WHERE type='index' AND tbl_name=? AND sql IS NOT NULL"
                + " AND name NOT LIKE 'sqlite_autoindex_%'";
        try (PreparedStatement ps = sqlite.prepareStatement(sql)) {
            ps.setString(1, tableName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String idxName = rs.getString("name");
                    String sqliteSql = rs.getString("sql");
                    String mysqlSql = translateIndexSql(sqliteSql, schemaName, idxName);
                    if (mysqlSql == null) continue; // skipped (partial / too complex)
                    try (Statement st = mysql.createStatement()) {
                        st.execute(mysqlSql);
                    } catch (java.sql.SQLException e) {
                        String em = e.getMessage();
                        // Errors about an existing index are expected on every sync after the
                        // first, because each sync issues CREATE INDEX again.
                        if (em != null && (em.contains("Duplicate") || em.contains("already exists"))) continue;
                        LOG.fine("Index push skip " + idxName + ": " + em);
                    }
                }
            }
        } catch (Exception e) {
            LOG.fine("pushSqliteIndexes skip " + tableName + ": " + e.getMessage());
        }
    }

    /**
     * Translates a SQLite CREATE INDEX DDL string into a MySQL-compatible one,
     * or returns null if it cannot be translated safely.
     *
     * <p>SQLite source:
     * {@code CREATE [UNIQUE] INDEX name ON table (cols)}
     * SQLite source may include:
     *   - partial indexes with WHERE clauses → SKIP (no MySQL equivalent)
     *   - COLLATE clauses in the column list → SKIP (MySQL index collation syntax differs)
     *   - Expression indexes (contains parentheses inside column list) → SKIP
     *
     * <p>MySQL target: {@code CREATE [UNIQUE] INDEX `idx` ON `schema`.`table` (col, ...)}
     *
     * @param sqliteSql  The raw {@code sql} column from {@code sqlite_master}.
     * @param schemaName Target MySQL schema.
     * @param idxName    Original index name from SQLite.
     * @return MySQL CREATE INDEX DDL, or {@code null} if the index should be skipped.
     */
    String translateIndexSql(String sqliteSql, String schemaName, String idxName) {
        if (sqliteSql == null) return null;
        String s = sqliteSql.trim();
        String upper = s.toUpperCase();

        // Skip partial indexes (no MySQL equivalent)
        if (upper.contains(" WHERE ")) return null;

        // Distinguish UNIQUE from plain INDEX
        boolean unique = upper.startsWith("CREATE UNIQUE INDEX");

        // Locate " ON " (case-insensitive): CREATE [UNIQUE] INDEX [name] ON <table> (<cols>)
        int onIdx = upper.indexOf(" ON ");
        if (onIdx < 0) return null;

        String afterOn = s.substring(onIdx + 4).trim();
        // afterOn = "table_name (col_list)" possibly quoted
        int openParen  = afterOn.indexOf('(');
        // lastIndexOf means inner runs from the first "(" to the last ")". Any nested parentheses
        // are then caught by the check below.
        int closeParen = afterOn.lastIndexOf(')');
        if (openParen < 0 || closeParen <= openParen) return null;

        // The table name is wrapped in backticks as is. A name already quoted in SQLite keeps its
        // quotes inside the backticks.
        String table   = afterOn.substring(0, openParen).trim();
        String inner   = afterOn.substring(openParen + 1, closeParen).trim();

        // Skip expression indexes — they have parentheses inside the column list
        if (inner.contains("(") || inner.contains(")")) return null;

        // Skip column lists with COLLATE clauses
        if (inner.toUpperCase().contains("COLLATE")) return null;

        // The column list is copied as written, including any ASC or DESC and SQLite quoting.
        // MySQL rejects anything it cannot parse, and the caller logs that at FINE.
        return "CREATE " + (unique ? "UNIQUE " : "") + "INDEX `" + idxName + "` ON "
                + "`" + schemaName + "`.`" + table + "` (" + inner + ")";
    }

}
