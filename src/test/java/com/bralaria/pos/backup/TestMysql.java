package com.bralaria.pos.backup;

import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.consent.ConsentManager;
import org.junit.jupiter.api.Assumptions;

import java.sql.Connection;
import java.sql.Statement;

/**
 * The MySQL server of the sync tests: system properties billkaro.test.mysql.host / port / user /
 * password, by default the MariaDB that src/test/resources/mariadb-setup.sh starts. Tests that
 * need it are skipped when nothing answers there.
 */
public final class TestMysql {

    /**
     * Each value comes from a billkaro.test.mysql.* system property, falling back to the default
     * shown.
     */
    public static final String HOST     = setting("host", "127.0.0.1");
    /**
     * A non-numeric port property fails class initialization with NumberFormatException.
     */
    public static final int    PORT     = Integer.parseInt(setting("port", "3306"));
    public static final String USER     = setting("user", "billkaro_test");
    public static final String PASSWORD = setting("password", "billkaro_test_pw");

    private TestMysql() {}

    private static String setting(String name, String fallback) {
        return System.getProperty("billkaro.test.mysql." + name, fallback);
    }

    /**
     * Doubles as the skip message shown by assumeReachable.
     */
    private static String unreachable;   // why the server cannot be used; null once it answered
    private static boolean probed;

    /** True when the test user can log in over TLS; probed once per JVM. */
    public static synchronized boolean reachable() {
        // Probed only once: if the first attempt fails, every later test in this JVM is skipped
        // without a retry. Being synchronized, concurrent callers share one probe.
        if (!probed) {
            probed = true;
            try (Connection ignored = open()) {
                unreachable = null;
            } catch (Exception e) {
                // The message names the host and port and carries the connection error.
                unreachable = "No MySQL at " + HOST + ":" + PORT + " — " + e.getMessage();
            }
        }
        return unreachable == null;
    }

    /** Skips the calling test when no MySQL answers at the configured host. */
    public static void assumeReachable() {
        Assumptions.assumeTrue(reachable(), () -> unreachable);
    }

    public static Connection open() throws Exception {
        return MySqlSyncService.getInstance().openMysql(HOST, PORT, USER, PASSWORD);
    }

    /**
     * Points the app's MySQL backup at the test server under shop code {@code shopCode}, with
     * consent given, and drops that shop's schema so the test starts from an empty cloud.
     */
    public static void useFreshSchema(String shopCode) throws Exception {
        AppConfig cfg = AppConfig.getInstance();
        // Saved before the drop, because the schema name dropped below is read back from this
        // saved config.
        cfg.saveMysqlConfig(HOST, PORT, USER, PASSWORD, shopCode, true);
        ConsentManager.getInstance().recordAcceptance(true, false, false);
        try (Connection c = open(); Statement st = c.createStatement()) {
            // Backtick-quoted because the name is an identifier, built from the shop code.
            st.execute("DROP DATABASE IF EXISTS `" + cfg.getMysqlSchemaName() + "`");
        }
    }

    /** Leaves the app's MySQL backup switched off again for the tests that follow. */
    public static void switchBackupOff() {
        // Saved as well as set, so that the switch-off also holds for config read back from
        // storage.
        AppConfig.getInstance().set("backup.mysql.enabled", "false");
        AppConfig.getInstance().save();
    }
}
