package com.bralaria.pos.sync.v2;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.sqlite.SQLiteConfig;

/**
 * Dedicated SQLite connections for Cloud Sync v2 — isolated from the application connection.
 */
public final class SyncConnections {

    public static final int BUSY_TIMEOUT_MS = 15_000;

    private SyncConnections() {}

    public static Properties v2Properties() {
        SQLiteConfig cfg = new SQLiteConfig();
        cfg.setBusyTimeout(BUSY_TIMEOUT_MS);
        // IMMEDIATE makes each transaction take the write lock at BEGIN, so two writers wait on
        // the 15 s busy timeout instead of failing partway through with a lock upgrade error.
        cfg.setTransactionMode(SQLiteConfig.TransactionMode.IMMEDIATE);
        return cfg.toProperties();
    }

    public static Connection openSyncConnection(Path dbPath) throws SQLException {
        try {
            // Loading the class explicitly registers the driver in case service loading did not; a
            // missing jar surfaces as an SQLException for callers.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            throw new SQLException("SQLite driver missing", e);
        }
        Connection c = DriverManager.getConnection(
                "jdbc:sqlite:" + dbPath.toAbsolutePath(), v2Properties());
        try (Statement st = c.createStatement()) {
            st.execute("PRAGMA foreign_keys=ON");
            st.execute("PRAGMA synchronous=NORMAL");
        }
        return c;
    }

    /** Forces the driver to re-read the live schema by querying sqlite_master.
     *  SQL errors are ignored. */
    public static void refreshSchema(Connection c) {
        try (Statement st = c.createStatement()) {
            st.executeQuery("SELECT COUNT(*) FROM sqlite_master").close();
        } catch (SQLException e) {
            // best-effort
        }
    }

    /**
     * Validates the connection is a dedicated sync connection (no capture triggers on it).
     * Throws if triggers exist — indicates a misconfiguration.
     */
    public static Connection requireSyncConnection(Connection c) {
        if (c == null) throw new IllegalArgumentException("sqlite connection required");
        // Capture triggers mark this as the application connection; writing sync changes through
        // it would capture them again as local edits.
        if (SyncTriggersV2.hasCaptureTriggers(c)) {
            throw new IllegalStateException(
                    "Cloud Sync v2 must run on the dedicated sync connection, not the app connection");
        }
        return c;
    }
}
