package com.bralaria.pos.dao;

import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.sync.v2.IdBandAllocator;
import com.bralaria.pos.sync.v2.SyncConnections;
import com.bralaria.pos.sync.v2.SyncStateRepository;
import com.bralaria.pos.sync.v2.V2SyncBootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class DatabaseManager {
    private static final Logger LOG = Logger.getLogger(DatabaseManager.class.getName());
    private static DatabaseManager instance;
    private Connection connection;
    private Connection wrappedConnection; // id-band-allocating wrapper of connection
    private Connection syncConnection;    // lazily opened sync worker connection
    private Path dbPath;

    private DatabaseManager() {}

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) instance = new DatabaseManager();
        return instance;
    }

    public void initialize() {
        try {
            dbPath = AppConfig.getInstance().getAppDataPath().resolve("billkaro.db");
            Class.forName("org.sqlite.JDBC");
            // With cloud sync v2 enabled the app connection is opened with the v2 properties.
            boolean v2 = AppConfig.getInstance().isCloudSyncV2Enabled();
            // The v2 properties are used only at open time, so switching the flag takes effect on
            // the next initialize().
            connection = v2
                ? DriverManager.getConnection("jdbc:sqlite:" + dbPath.toAbsolutePath(),
                                              SyncConnections.v2Properties())
                : DriverManager.getConnection("jdbc:sqlite:" + dbPath.toAbsolutePath());
            // The wrapper shares the one physical connection; closing either closes both, which is
            // why close() clears both fields together.
            wrappedConnection = IdBandAllocator.wrap(connection);

            try (Statement st = connection.createStatement()) {
                st.execute("PRAGMA journal_mode=WAL");   // Write-Ahead Log: fast concurrent reads
                st.execute("PRAGMA foreign_keys=ON");    // enforce cascade delete + referential integrity
                st.execute("PRAGMA cache_size=-8000");    // 8MB page cache (default 2MB)
                st.execute("PRAGMA temp_store=MEMORY");   // always run temp-tables in-RAM
                st.execute("PRAGMA mmap_size=67108864");  // 64MB memory-mapped I/O
                st.execute("PRAGMA synchronous=NORMAL");  // paired with WAL for speed vs fsync safety balance
            }

            // Base schema runs before the v2 bootstrap, which reads the settings and state tables
            // it creates.
            runBaseSchema();
            // v2 enabled: resolve the local machine code and ensure the sync bootstrap.
            // v2 disabled: deactivate any v2 artifacts left from an earlier run.
            if (v2) {
                String machineCode = SyncStateRepository.resolveLocalMachineCode(connection);
                V2SyncBootstrap.ensure(connection, machineCode);
            } else {
                V2SyncBootstrap.deactivate(connection);
            }
            // Validation only logs SEVERE lines and never throws, so startup carries on even with
            // missing columns.
            validateSchema();
            LOG.info("Database initialized at: " + dbPath);
        } catch (Exception e) {
            throw new RuntimeException("DB init failed: " + e.getMessage(), e);
        }
    }

    private void runBaseSchema() throws Exception {
        String sql = null;

        try (InputStream is = getClass().getResourceAsStream("/sql/init.sql")) {
            if (is != null) sql = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            else LOG.warning("init.sql not found in resources");
        }
        if (sql != null) {
            // Strip -- comment lines before splitting by ;
            String cleaned = stripSqlComments(sql);
            try (Statement st = connection.createStatement()) {
                // Splitting on every ';' assumes init.sql holds no semicolons inside string
                // literals or trigger bodies; such a statement would be cut into broken pieces.
                for (String stmt : cleaned.split(";")) {
                    stmt = stmt.trim();
                    if (stmt.isEmpty()) continue;
                    try { st.execute(stmt); }
                    catch (SQLException e) {
                        // Silence expected table/column creation errors on subsequent startups
                        String msg = e.getMessage();
                        // These four messages are what a rerun of init.sql produces on an existing
                        // database. Every other error is only logged and the loop moves on, so one
                        // bad statement never aborts startup.
                        if (msg.contains("already exists") ||
                            msg.contains("UNIQUE constraint") ||
                            msg.contains("duplicate column name") ||
                            msg.contains("no such column")) {
                            continue;
                        }
                        LOG.warning("SQL warn: " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Strips --comment lines from SQL before splitting by semicolons.
     */
    private String stripSqlComments(String sql) {
        StringBuilder sb = new StringBuilder();
        for (String line : sql.split("\n")) {
            // Skip lines that are purely comments
            if (line.trim().startsWith("--")) continue;
            sb.append(line).append("\n");
        }
        return sb.toString();
    }

    /**
     * Runtime validation: checks that critical columns exist after the schema is loaded.
     * Any missing column is logged at SEVERE level.
     */
    private void validateSchema() {
        // Table → list of columns that MUST exist
        Map<String, List<String>> required = new LinkedHashMap<>();
        required.put("products",           List.of("id", "product_code", "name_en", "stock_qty", "batch_number"));
        required.put("sales",              List.of("id", "sale_number", "grand_total", "sell_date", "total_returned", "payment_channel", "customer_name"));
        required.put("credit_transactions", List.of("id", "customer_id", "amount", "batch_number"));
        required.put("supplier_ledger",    List.of("id", "supplier_id", "amount", "batch_number"));
        required.put("purchase_orders",    List.of("id", "po_number", "total_returned"));
        required.put("supplier_returns",   List.of("id", "original_po_id", "return_number"));
        required.put("warehouses",         List.of("id", "name", "is_active"));
        required.put("warehouse_stock",    List.of("id", "product_id", "warehouse_id", "quantity"));

        boolean allValid = true;
        for (var entry : required.entrySet()) {
            Set<String> actual = getTableColumns(entry.getKey());
            for (String col : entry.getValue()) {
                if (!actual.contains(col)) {
                    LOG.severe("SCHEMA VALIDATION FAILED: " + entry.getKey() + "." + col + " missing!");
                    allValid = false;
                }
            }
        }
        if (allValid) LOG.info("Schema validation passed");
    }

    /**
     * Returns the set of column names for a given table using PRAGMA.
     */
    private Set<String> getTableColumns(String table) {
        Set<String> cols = new HashSet<>();
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (rs.next()) cols.add(rs.getString("name"));
        } catch (Exception e) {
            LOG.warning("Could not get columns for " + table + ": " + e.getMessage());
        }
        return cols;
    }

    public Connection getConnection() {
        // Hand out the id-band-allocating wrapper when present.
        return wrappedConnection != null ? wrappedConnection : connection;
    }

    /**
     * Snapshots read through the raw connection, not the id-band wrapper, because VACUUM INTO only
     * reads and allocates no ids.
     */
    public Path snapshotTo(Path dir, String prefix) throws SQLException, IOException {
        return snapshot(connection, dir, prefix);
    }

    /**
     * Point-in-time snapshot of the database via SQLite's {@code VACUUM INTO},
     * written to a timestamped file in {@code dir}.
     */
    static Path snapshot(Connection connection, Path dir, String prefix)
            throws SQLException, IOException {
        Files.createDirectories(dir);
        // Millisecond precision keeps two snapshots taken in the same second from overwriting each
        // other, e.g. pos_20240101_120000_123.db.
        String stamp = LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS"));
        Path dest = dir.resolve(prefix + "_" + stamp + ".db");
        try (Statement st = connection.createStatement()) {
            // VACUUM INTO takes no bind parameters; quotes in the path are escaped.
            String target = dest.toAbsolutePath().toString().replace("'", "''");
            st.execute("VACUUM INTO '" + target + "'");
        }
        return dest;
    }

    /**
     * The sync worker's dedicated connection. Lazily opened and cached.
     *
     * @throws SQLException if the database has not been initialized
     */
    public synchronized Connection getSyncConnection() throws SQLException {
        // A closed cached connection is reopened here, so callers may close it without breaking
        // later sync calls.
        if (syncConnection == null || syncConnection.isClosed()) {
            // dbPath is set only by initialize(); the test initializers leave it null, so a test
            // must pass a sync connection explicitly.
            if (dbPath == null) throw new SQLException("DB not initialized");
            syncConnection = SyncConnections.openSyncConnection(dbPath);
        }
        return syncConnection;
    }

    /** For unit tests only — wires in the given connection. */
    public static void initForTesting(Connection conn) {
        // Reuses an existing singleton, so tests share state with any earlier initialize() in the
        // same JVM.
        if (instance == null) instance = new DatabaseManager();
        instance.connection = conn;
        instance.wrappedConnection = IdBandAllocator.wrap(conn);
        instance.syncConnection = null;
    }

    /** For unit tests only — wires BOTH the app and the separate sync connection. */
    public static void initForTesting(Connection conn, Connection sync) {
        initForTesting(conn);
        instance.syncConnection = sync;
    }

    /**
     * Closes the sync and app connections.
     * Runs PRAGMA wal_checkpoint(TRUNCATE) to flush WAL file back to the main db.
     * Called by resetDatabase() and loadFromFile() before manipulating the raw files.
     */
    public void close() {
        // Close the sync worker's own connection first.
        synchronized (this) {
            if (syncConnection != null) {
                try { syncConnection.close(); } catch (Exception ignored) {}
                syncConnection = null;
            }
        }
        if (connection == null) return;
        try {
            if (!connection.isClosed()) {
                // Merge WAL changes back into the main .db file before closing
                try (Statement st = connection.createStatement()) {
                    // Failures are ignored so the connection still gets closed; a TRUNCATE
                    // checkpoint cannot finish while another connection is reading.
                    st.execute("PRAGMA wal_checkpoint(TRUNCATE)");
                } catch (Exception ignored) {}
                // Switch back to rollback journal mode before closing
                try (Statement st = connection.createStatement()) {
                    st.execute("PRAGMA journal_mode=DELETE");
                } catch (Exception ignored) {}
                connection.close();
            }
        } catch (Exception ignored) {}
        // Fields are cleared even if close failed, so getConnection returns null afterwards and a
        // later initialize() starts clean.
        connection = null;
        wrappedConnection = null;
    }

    /**
     * Full reset: closes the connection, deletes all DB files, then re-initializes
     * a fresh schema. The license key mirror and email settings are preserved.
     */
    public void resetDatabase() throws Exception {
        // ── Preserve license key mirror across full database reset ──────────
        String licenseKeyEnc = getSetting("license_key_enc");

        // ── Preserve email settings across full database reset ──────────────
        String[] emailKeys = {"email_enabled","email_smtp_host","email_smtp_port",
            "email_username","email_password","email_recipient",
            "email_daily_enabled","email_weekly_enabled","email_monthly_enabled",
            "email_daily_time","email_cc","stock_alert_to","stock_alert_cc"};
        Map<String,String> preserved = new HashMap<>();
        for (String k : emailKeys) {
            String v = getSetting(k);
            if (v != null && !v.isBlank()) preserved.put(k, v);
        }

        // close() checkpoints the WAL and switches to DELETE mode first, so the three file
        // deletions below remove every trace of the old data.
        close();
        Path dbPath = AppConfig.getInstance().getAppDataPath().resolve("billkaro.db");
        Files.deleteIfExists(dbPath);
        Files.deleteIfExists(dbPath.resolveSibling("billkaro.db-wal"));
        Files.deleteIfExists(dbPath.resolveSibling("billkaro.db-shm"));
        initialize();
        
        // ── Restore license key mirror ──────────────────────────────────────
        if (licenseKeyEnc != null && !licenseKeyEnc.isBlank()) {
            // Restored only when non-blank, so an empty mirror never writes an empty row into the
            // fresh database.
            setSetting("license_key_enc", licenseKeyEnc);
            LOG.info("License DB mirror restored after database reset.");
        }

        // ── Restore email settings after reset ──────────────────────────────
        preserved.forEach(this::setSetting);
        if (!preserved.isEmpty()) {
            LOG.info("Email settings preserved after database reset (" + preserved.size() + " keys).");
        }

        // Pause cloud sync after the local reset.
        setSetting("sync_paused", "true");
        setSetting("sync_paused_reason", "local_reset");
        LOG.info("Database reset completed. Cloud sync paused until user confirms action.");
    }

    /**
     * Replaces the current database with the contents of {@code sourceDb}.
     */
    public void loadFromFile(Path sourceDb) throws Exception {
        close();
        Path targetDb = AppConfig.getInstance().getAppDataPath().resolve("billkaro.db");
        // Delete stale WAL/SHM so SQLite doesn't try to replay them
        Files.deleteIfExists(targetDb.resolveSibling("billkaro.db-wal"));
        Files.deleteIfExists(targetDb.resolveSibling("billkaro.db-shm"));
        // The copy runs only after close() and the WAL/SHM deletions; a leftover WAL from the old
        // database would otherwise be replayed onto the copied file.
        Files.copy(sourceDb, targetDb, StandardCopyOption.REPLACE_EXISTING);
        // initialize() runs init.sql against the loaded file, so a backup from an older schema
        // gets any missing tables and columns added; the expected "already exists" errors are
        // skipped.
        initialize();
        
        // Restore sync ability
        setSetting("sync_paused", "false");
        setSetting("sync_paused_reason", "");
        LOG.info("Database loaded from backup: " + sourceDb);
    }

    public String getSetting(String key) {
        // Returns null both for an absent key and for any error, including a closed connection, so
        // callers cannot tell the two apart.
        try (PreparedStatement ps = connection.prepareStatement("SELECT value FROM settings WHERE key=?")) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getString("value") : null; }
        } catch (Exception e) { return null; }
    }

    public void setSetting(String key, String value) {
        // INSERT OR REPLACE relies on settings.key being unique, and turns each write into an
        // upsert.
        try (PreparedStatement ps = connection.prepareStatement("INSERT OR REPLACE INTO settings(key,value) VALUES(?,?)")) {
            ps.setString(1, key); ps.setString(2, value); ps.executeUpdate();
        } catch (Exception e) { LOG.warning("setSetting error: " + e.getMessage()); }
    }

    /**
     * Removes a setting row by key (no-op if it doesn't exist).
     */
    public void deleteSetting(String key) {
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM settings WHERE key=?")) {
            ps.setString(1, key); ps.executeUpdate();
        } catch (Exception e) { LOG.warning("deleteSetting error: " + e.getMessage()); }
    }

    public void truncateTableIfExists(String tableName) {
        try (Statement st = connection.createStatement()) {
            // Any error, including a missing table, is logged at FINE only, which is what makes
            // this a no-op when the table does not exist.
            st.executeUpdate("DELETE FROM " + tableName);
        } catch (Exception e) { LOG.fine("truncateTableIfExists(" + tableName + "): " + e.getMessage()); }
    }

    public int getNextSequence(String prefix, String tableName, String columnName) {
        try (PreparedStatement ps = connection.prepareStatement(
            "SELECT COALESCE(MAX(CAST(SUBSTR(" + columnName + ", ?) AS INTEGER)), 0) + 1 FROM "
                + tableName + " WHERE SUBSTR(" + columnName + ", 1, ?) = ?")) {
            ps.setInt(1, prefix.length() + 1);
            ps.setInt(2, prefix.length());
            ps.setString(3, prefix);
            try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getInt(1) : 1; }
        } catch (Exception e) {
            throw new IllegalStateException("Could not read next sequence for " + tableName + ": " + e.getMessage(), e);
        }
    }
}
