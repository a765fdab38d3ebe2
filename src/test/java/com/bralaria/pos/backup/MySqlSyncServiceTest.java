/*
 * Runs the MySQL backup against a live server described by TestMysql, and skips each test when
 * nothing answers there. Each test points the backup at a schema dropped beforehand and named with
 * a per-run suffix. It writes rows through the local DatabaseManager, calls syncAll or
 * restoreFromMysql, and then reads the outcome back from MySQL or from the local database. The
 * helper sales formats only this run's sales for comparison, and longValue fetches a single id.
 * Once all tests have run, backupOff switches the backup off.
 */
package com.bralaria.pos.backup;

import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.dao.DatabaseManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * MySQL backup against a real server: upload, a setting deleted and set again, restore into an
 * empty database, restore from an empty schema, bad credentials.
 */
class MySqlSyncServiceTest {

    /** Unique per run, so rows left in the test database by an earlier run never match. */
    private static final String RUN = Long.toString(System.currentTimeMillis(), 36).toUpperCase();

    @BeforeEach
    void database() {
        // Skips the test before it touches the database when MySQL is unreachable; the local
        // connection is set up only when none is open.
        TestMysql.assumeReachable();
        if (DatabaseManager.getInstance().getConnection() == null) {
            DatabaseManager.getInstance().initialize();
        }
    }

    @AfterAll
    static void backupOff() {
        TestMysql.switchBackupOff();
    }

    @Test
    void syncUploadsSalesAndCustomerAndRestoreBringsThemBackIntoAnEmptyDatabase() throws Exception {
        TestMysql.useFreshSchema("BK" + RUN);
        // A new schema gets a full upload, as after a foreign-shop import.
        DatabaseManager.getInstance().truncateTableIfExists("_sync_state");
        Connection db = DatabaseManager.getInstance().getConnection();
        String customer = "Asha Traders " + RUN;
        try (PreparedStatement ps = db.prepareStatement(
                "INSERT INTO customers(name, phone) VALUES (?, ?)")) {
            ps.setString(1, customer);
            ps.setString(2, "0300-1234567");
            ps.executeUpdate();
        }
        // Reads the generated id back, so both the uploaded and the restored sales can be checked
        // against it.
        long customerId = longValue(db, "SELECT id FROM customers WHERE name = ?", customer);
        // The suffixes -1 and -2 give the two sales a fixed order under ORDER BY sale_number; the
        // amount paid equals the grand total for each.
        for (String[] sale : new String[][] {{"-1", "150.5"}, {"-2", "99"}}) {
            try (PreparedStatement ps = db.prepareStatement(
                    "INSERT INTO sales(sale_number, customer_id, grand_total, amount_paid) VALUES (?, ?, ?, ?)")) {
                ps.setString(1, "S" + RUN + sale[0]);
                ps.setLong(2, customerId);
                ps.setDouble(3, Double.parseDouble(sale[1]));
                ps.setDouble(4, Double.parseDouble(sale[1]));
                ps.executeUpdate();
            }
        }

        // The overall result and the per-table errors are checked separately, and the error text
        // serves as each failure message.
        MySqlSyncService.SyncResult result = MySqlSyncService.getInstance().syncAll(null);
        assertTrue(result.success(), result.errorMessage());
        assertFalse(result.hasTableErrors(), result.errors().toString());

        String schema = AppConfig.getInstance().getMysqlSchemaName();
        try (Connection mysql = TestMysql.open()) {
            // Totals come back as doubles, so 99 shows as 99.0 in the joined string, and the
            // customer id in MySQL must equal the local one.
            assertEquals(List.of("S" + RUN + "-1|150.5|" + customerId, "S" + RUN + "-2|99.0|" + customerId),
                    sales(mysql, "`" + schema + "`.sales"));
            assertEquals(customerId, longValue(mysql,
                    "SELECT id FROM `" + schema + "`.customers WHERE name = ?", customer));
        }

        // After the reset the local sales list is empty, so everything the later checks find must
        // come from the restore.
        DatabaseManager.getInstance().resetDatabase();
        db = DatabaseManager.getInstance().getConnection();
        assertEquals(List.of(), sales(db, "sales"));

        MySqlSyncService.getInstance().restoreFromMysql(null);

        // The connection is fetched again after each reset and restore rather than reusing the
        // earlier one.
        db = DatabaseManager.getInstance().getConnection();
        assertEquals(List.of("S" + RUN + "-1|150.5|" + customerId, "S" + RUN + "-2|99.0|" + customerId),
                sales(db, "sales"));
        assertEquals(customerId, longValue(db, "SELECT id FROM customers WHERE name = ?", customer));
        // After a restore, the sync_paused setting is expected to hold the string false.
        assertEquals("false", DatabaseManager.getInstance().getSetting("sync_paused"));
    }

    @Test
    void aSettingDeletedAndSetAgainBeforeTheNextSyncStaysInTheBackup() throws Exception {
        TestMysql.useFreshSchema("BKRE" + RUN);
        DatabaseManager dbm = DatabaseManager.getInstance();
        // A per-run key keeps settings left over from earlier runs out of the check.
        String key = "receipt_footer_" + RUN;
        dbm.setSetting(key, "Thank you");
        // The first sync puts the key in the backup; after it is deleted and set again before the
        // next sync, the backup must hold the new value and keep the row.
        assertTrue(MySqlSyncService.getInstance().syncAll(null).success());
        dbm.deleteSetting(key);
        dbm.setSetting(key, "Come again");

        MySqlSyncService.SyncResult result = MySqlSyncService.getInstance().syncAll(null);
        assertFalse(result.hasTableErrors(), result.errors().toString());
        try (Connection mysql = TestMysql.open(); PreparedStatement ps = mysql.prepareStatement(
                "SELECT value FROM `" + AppConfig.getInstance().getMysqlSchemaName() + "`.settings WHERE `key` = ?")) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next(), "the setting is gone from the backup");
                assertEquals("Come again", rs.getString(1));
            }
        }
    }

    @Test
    void restoreFromASchemaThatHoldsNoBackupLeavesTheLocalDataAlone() throws Exception {
        // The schema was just dropped, so the server holds no backup for this shop.
        TestMysql.useFreshSchema("BKNONE" + RUN);
        String customer = "Local Only " + RUN;
        try (PreparedStatement ps = DatabaseManager.getInstance().getConnection().prepareStatement(
                "INSERT INTO customers(name) VALUES (?)")) {
            ps.setString(1, customer);
            ps.executeUpdate();
        }

        // The restore throws IllegalStateException, and the local customer row is still present
        // afterwards.
        assertThrows(IllegalStateException.class, () -> MySqlSyncService.getInstance().restoreFromMysql(null));
        assertTrue(longValue(DatabaseManager.getInstance().getConnection(),
                "SELECT id FROM customers WHERE name = ?", customer) > 0);
    }

    @Test
    void wrongCredentialsFailTheSyncWithTheServersRefusal() throws Exception {
        TestMysql.useFreshSchema("BKPW" + RUN);
        // Same host, user and schema, but with a wrong password, so the server refuses the login.
        AppConfig.getInstance().saveMysqlConfig(TestMysql.HOST, TestMysql.PORT,
                TestMysql.USER, "not-the-password", "BKPW" + RUN, true);
        try {
            MySqlSyncService.SyncResult result = MySqlSyncService.getInstance().syncAll(null);
            // The backup screen shows "Sync failed: " + this message.
            assertFalse(result.success());
            // The server's own access-denied text must reach errorMessage, naming the test user.
            assertTrue(result.errorMessage().contains("Access denied for user '" + TestMysql.USER + "'"),
                    result.errorMessage());
        } finally {
            // The finally block puts the correct password back, so later tests and the switch-off
            // in AfterAll don't run with the wrong one.
            AppConfig.getInstance().saveMysqlConfig(TestMysql.HOST, TestMysql.PORT,
                    TestMysql.USER, TestMysql.PASSWORD, "BKPW" + RUN, true);
        }
    }

    /** "sale_number|grand_total|customer_id" of this run's sales, in sale-number order. */
    private static List<String> sales(Connection c, String table) throws Exception {
        List<String> out = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT sale_number, grand_total, customer_id FROM " + table
                        + " WHERE sale_number LIKE ? ORDER BY sale_number")) {
            ps.setString(1, "S" + RUN + "-%");
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Each row becomes sale_number|grand_total|customer_id, with the total
                    // formatted as a Java double.
                    out.add(rs.getString(1) + "|" + rs.getDouble(2) + "|" + rs.getLong(3));
                }
            }
        }
        return out;
    }

    private static long longValue(Connection c, String sql, String param) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, param);
            try (ResultSet rs = ps.executeQuery()) {
                // A missing row fails the test with the parameter in the message; otherwise the
                // first column of the first row is returned.
                assertTrue(rs.next(), "no row for " + param);
                return rs.getLong(1);
            }
        }
    }
}
