/*
 * Brings a MySQL database up to cloud schema version SCHEMA_VERSION and returns the names of the
 * artefacts it handled. migrate makes sure the version table exists and reads the stored version.
 * Only when that version is below the target does it create the registry and tombstone tables,
 * then add two audit columns and an index to each sync table from MySqlSyncService that exists. It
 * records the version only at the very end. Every step either uses IF NOT EXISTS or first checks
 * INFORMATION_SCHEMA, so a run that failed partway can be repeated and will skip what is already
 * in place.
 */
package com.bralaria.pos.sync.v2;

import com.bralaria.pos.backup.MySqlSyncService;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Cloud-side schema migrator. Adds the v2 audit columns
 * ({@code cloud_modified_at}, {@code last_modified_by_machine}), their indexes,
 * the {@code _machine_registry_cloud} table and the {@code _cloud_tombstones} table.
 *
 * <p>Versioning is by a {@code _v2_schema_version} table.
 *
 * <p>Idempotent: running {@link #migrate} twice is a no-op on the second call
 * (each step is guarded by an existence check). All errors fail loud.
 */
public final class CloudSchemaMigratorV2 {

    private static final Logger LOG = Logger.getLogger(CloudSchemaMigratorV2.class.getName());

    /** Current target schema version. */
    public static final int SCHEMA_VERSION = 1;

    private CloudSchemaMigratorV2() {}

    /**
     * Apply all pending v2 cloud-side migrations.
     *
     * @param mysql open MySQL connection (null yields an empty list)
     * @return list of artefacts added in this run (empty on no-op)
     * @throws RuntimeException on any SQL error
     */
    public static List<String> migrate(Connection mysql) {
        List<String> applied = new ArrayList<>();
        // A null connection gives the same empty list as a no-op run, and the database is never
        // touched.
        if (mysql == null) return applied;

        try {
            // The version table must exist before it is read, or the SELECT in readSchemaVersion
            // would fail on a fresh database.
            ensureVersionTable(mysql);
            int currentVersion = readSchemaVersion(mysql);

            // With SCHEMA_VERSION 1, a fresh database reads 0 and migrates, while a database
            // already stamped with 1 returns at once.
            if (currentVersion >= SCHEMA_VERSION) {
                LOG.fine("Cloud schema already at v" + currentVersion + " — no migration needed.");
                return applied;
            }

            // Step 1: machine registry
            ensureMachineRegistryTable(mysql);
            // These two names are added whenever migration runs, whether or not the tables were
            // newly created, because the ensure methods return nothing.
            applied.add("_machine_registry_cloud");

            // Step 1b: tombstone log for deleted rows
            ensureCloudTombstonesTable(mysql);
            applied.add("_cloud_tombstones");

            // Step 2: per-table audit columns + per-table indexes
            for (String table : MySqlSyncService.getSyncTables()) {
                // A sync table that does not exist on this database is skipped and is not reported
                // in the returned list.
                if (!tableExists(mysql, table)) continue;
                if (addCloudModifiedAt(mysql, table)) applied.add(table + ".cloud_modified_at");
                if (addLastModifiedByMachine(mysql, table)) applied.add(table + ".last_modified_by_machine");
                // The index is created after the columns because it is built on cloud_modified_at.
                if (ensureCloudModifiedIndex(mysql, table)) applied.add("idx_" + table + "_cloud_modified_at");
            }

            // The version is written last, so a failure in any earlier step leaves the stored
            // version below target and the next run retries every step.
            writeSchemaVersion(mysql, SCHEMA_VERSION);
            LOG.info("Cloud schema migrated to v" + SCHEMA_VERSION + " — " + applied.size() + " step(s) applied.");
            return applied;
        } catch (SQLException e) {
            LOG.log(Level.SEVERE, "Cloud schema migration failed: " + e.getMessage(), e);
            // The SQLException is kept as the cause, so callers see the underlying MySQL error.
            throw new RuntimeException("Cloud schema migration failed", e);
        }
    }

    // ─────────────────────────────────────────────────────────────── //
    //  HELPERS
    // ─────────────────────────────────────────────────────────────── //

    private static void ensureVersionTable(Connection mysql) throws SQLException {
        try (Statement st = mysql.createStatement()) {
            st.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS _v2_schema_version ("
                            + " id INT NOT NULL PRIMARY KEY,"
                            + " version INT NOT NULL,"
                            + " applied_at TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6)"
                            + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
        }
    }

    /**
     * Reads the single row with id 1 and returns 0 when that row is absent, which marks the
     * database as never migrated.
     */
    private static int readSchemaVersion(Connection mysql) throws SQLException {
        try (Statement st = mysql.createStatement();
             ResultSet rs = st.executeQuery("SELECT version FROM _v2_schema_version WHERE id = 1")) {
            if (rs.next()) return rs.getInt(1);
        }
        return 0;
    }

    private static void writeSchemaVersion(Connection mysql, int version) throws SQLException {
        try (Statement st = mysql.createStatement()) {
            // This is an upsert on the primary key id, so the table keeps one row with id 1 and
            // applied_at is refreshed on every write.
            st.executeUpdate(
                    "INSERT INTO _v2_schema_version(id, version) VALUES (1, " + version + ") "
                            + "ON DUPLICATE KEY UPDATE version = " + version + ", applied_at = CURRENT_TIMESTAMP(6)");
        }
    }

    /** Idempotent ADD COLUMN cloud_modified_at. */
    private static boolean addCloudModifiedAt(Connection mysql, String table) throws SQLException {
        // Returns false without altering the table when the column exists, which keeps it out of
        // the applied list.
        if (columnExists(mysql, table, "cloud_modified_at")) return false;
        try (Statement st = mysql.createStatement()) {
            // NOT NULL with a default lets the ALTER succeed on tables that already hold rows,
            // since existing rows are filled with the current time. ON UPDATE restamps a row
            // whenever an UPDATE changes it.
            st.executeUpdate(
                    "ALTER TABLE `" + table + "` "
                            + " ADD COLUMN cloud_modified_at TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) "
                            + " ON UPDATE CURRENT_TIMESTAMP(6)");
            return true;
        }
    }

    private static boolean addLastModifiedByMachine(Connection mysql, String table) throws SQLException {
        // The column is nullable and has no default, so existing rows are left with NULL.
        if (columnExists(mysql, table, "last_modified_by_machine")) return false;
        try (Statement st = mysql.createStatement()) {
            st.executeUpdate(
                    "ALTER TABLE `" + table + "` "
                            + " ADD COLUMN last_modified_by_machine VARCHAR(8) NULL");
            return true;
        }
    }

    private static boolean ensureCloudModifiedIndex(Connection mysql, String table) throws SQLException {
        // For example, the table sales gives idx_sales_cloud_modified_at, the same name migrate
        // reports.
        String idx = "idx_" + table + "_cloud_modified_at";
        if (indexExists(mysql, table, idx)) return false;
        try (Statement st = mysql.createStatement()) {
            st.executeUpdate("CREATE INDEX `" + idx + "` ON `" + table + "` (cloud_modified_at)");
            return true;
        }
    }

    private static void ensureMachineRegistryTable(Connection mysql) throws SQLException {
        try (Statement st = mysql.createStatement()) {
            st.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS _machine_registry_cloud ("
                            + " machine_code VARCHAR(8) NOT NULL PRIMARY KEY,"
                            + " machine_id_hash VARCHAR(64) NOT NULL,"
                            + " first_seen TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),"
                            + " last_seen  TIMESTAMP(6) NULL,"
                            + " retired_at TIMESTAMP(6) NULL"
                            + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
        }
        // CREATE TABLE IF NOT EXISTS never changes an existing table, so a registry created
        // without retired_at gets that column added here.
        if (!columnExists(mysql, "_machine_registry_cloud", "retired_at")) {
            try (Statement st = mysql.createStatement()) {
                st.executeUpdate("ALTER TABLE _machine_registry_cloud ADD COLUMN retired_at TIMESTAMP(6) NULL");
            }
        }
    }

    private static void ensureCloudTombstonesTable(Connection mysql) throws SQLException {
        // The unique key allows at most one tombstone per table and row id. The secondary index
        // serves lookups of one table's deletions by time.
        try (Statement st = mysql.createStatement()) {
            st.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS _cloud_tombstones ("
                            + " id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                            + " table_name VARCHAR(64) NOT NULL,"
                            + " row_id VARCHAR(128) NOT NULL,"
                            + " deleted_at TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),"
                            + " deleted_by_machine VARCHAR(8) NULL,"
                            + " INDEX idx_cloud_tomb_table (table_name, deleted_at),"
                            + " UNIQUE KEY uniq_cloud_tomb_row (table_name, row_id)"
                            + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
        }
    }

    /**
     * DATABASE() limits the check to the schema the connection is currently using.
     */
    private static boolean tableExists(Connection mysql, String table) throws SQLException {
        try (Statement st = mysql.createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT 1 FROM INFORMATION_SCHEMA.TABLES "
                             + " WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = '" + table + "' LIMIT 1")) {
            return rs.next();
        }
    }

    /**
     * Used both for the sync tables and for the registry table, always within the current schema.
     */
    private static boolean columnExists(Connection mysql, String table, String column) throws SQLException {
        try (Statement st = mysql.createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS "
                             + " WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = '" + table + "'"
                             + " AND COLUMN_NAME = '" + column + "' LIMIT 1")) {
            return rs.next();
        }
    }

    /**
     * STATISTICS holds one row per indexed column, so LIMIT 1 makes any match of the index name
     * count once.
     */
    private static boolean indexExists(Connection mysql, String table, String index) throws SQLException {
        try (Statement st = mysql.createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT 1 FROM INFORMATION_SCHEMA.STATISTICS "
                             + " WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = '" + table + "'"
                             + " AND INDEX_NAME = '" + index + "' LIMIT 1")) {
            return rs.next();
        }
    }
}
