/*
 * Runs Cloud Sync v2 end to end between simulated terminals, each a SQLite file in a temporary
 * directory, through a fresh MySQL schema. The setup skips everything when MySQL is unreachable,
 * runs the shop backup once, enables v2 and opens machines A and B, which every test shares
 * through static fields. A cycle has to go through Machine.cycle, because the coordinator is a
 * singleton and only there are DatabaseManager and the licence machine id pointed at that machine
 * first. The tests count exact rows applied, so each one leaves A and B with no backlog for the
 * next. The teardown turns backup and v2 off and reinitialises DatabaseManager.
 */
package com.bralaria.pos.sync.v2;

import com.bralaria.pos.backup.MySqlSyncService;
import com.bralaria.pos.backup.TestMysql;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.dao.DatabaseManager;
import com.bralaria.pos.licensing.LicenseFormatV3;
import com.bralaria.pos.licensing.LicenseManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Cloud Sync v2 between two machines, each its own SQLite database, through a real MySQL: a
 * cycle is a run of the program's coordinator on that machine's connections and machine id.
 */
class CloudPullServiceTest {

    /**
     * Static, so the files of A, B and the extra machines R and C all live in one directory for
     * the whole class.
     */
    @TempDir
    static Path dir;

    /**
     * Both stay null when MySQL is unreachable, which is why the teardown checks them before
     * closing.
     */
    private static Machine a;
    private static Machine b;

    /** One terminal: app connection with the capture triggers, its id-band wrapper, sync connection. */
    private record Machine(String code, Connection app, Connection banded, Connection sync) {

        static Machine open(Path dir, String code) throws Exception {
            Path file = dir.resolve("machine-" + code + ".db");
            // The app connection is opened with the properties SyncConnections gives for v2, and
            // the sync connection later opens the same file separately.
            Connection app = DriverManager.getConnection("jdbc:sqlite:" + file,
                    SyncConnections.v2Properties());
            try (Statement st = app.createStatement();
                 InputStream in = CloudPullServiceTest.class.getResourceAsStream("/sql/init.sql")) {
                st.execute("PRAGMA journal_mode=WAL");
                st.execute("PRAGMA foreign_keys=ON");
                // Whole-line comments are dropped before splitting on ";", so a semicolon inside a
                // comment cannot cut a statement in two.
                String sql = new String(in.readAllBytes(), StandardCharsets.UTF_8).lines()
                        .filter(l -> !l.trim().startsWith("--")).collect(Collectors.joining("\n"));
                for (String stmt : sql.split(";")) {
                    if (stmt.isBlank()) continue;
                    try {
                        st.execute(stmt);
                    } catch (SQLException alreadyThere) {
                        // the ALTERs for older databases, as in DatabaseManager
                    }
                }
            }
            // The is_self row records this database's own machine code; the id hash is just
            // "test-" plus the code.
            try (PreparedStatement ps = app.prepareStatement(
                    "INSERT INTO _machine_registry(machine_code, machine_id_hash, is_self) VALUES (?, ?, 1)")) {
                ps.setString(1, code);
                ps.setString(2, "test-" + code);
                ps.executeUpdate();
            }
            // Runs after the self row is in place, with the same code.
            V2SyncBootstrap.ensure(app, code);
            // Inserts through the banded wrapper take their ids from this machine's band, which is
            // why addProduct and addUnit use it while run and value use the plain app connection.
            return new Machine(code, app, IdBandAllocator.wrap(app),
                    SyncConnections.openSyncConnection(file));
        }

        /** One coordinator cycle: pull, then push. Returns the pull's result. */
        CloudPullService.PullResult cycle() throws Exception {
            // Both steps must come before syncOnce: they point the licence singleton and
            // DatabaseManager at this machine, otherwise the cycle would run on whichever machine
            // was set last.
            machineId();
            DatabaseManager.initForTesting(app, sync);
            CloudPullService.PullResult pull = SyncCoordinatorV2.getInstance().syncOnce();
            assertTrue(pull.success(), code + ": " + pull.errorMessage());
            return pull;
        }

        /** Plays this machine's licence machine id (the cloud registry keys on it). */
        String machineId() throws Exception {
            // The private machineIdHash on the LicenseManager singleton is overwritten by
            // reflection; it is derived from the JDBC URL, so each database file gets its own id
            // even when two machines share a code.
            Field f = LicenseManager.class.getDeclaredField("machineIdHash");
            f.setAccessible(true);
            f.set(LicenseManager.getInstance(), LicenseFormatV3.machineIdHash(app.getMetaData().getURL()));
            return LicenseManager.getInstance().getMachineIdHash();
        }

        long addProduct(String name, double price) throws SQLException {
            try (PreparedStatement ps = banded.prepareStatement(
                    "INSERT INTO products(name_en, selling_price) VALUES (?, ?)")) {
                ps.setString(1, name);
                ps.setDouble(2, price);
                ps.executeUpdate();
            }
            // The new id is read back by name, so names must be unique within a machine.
            return number("SELECT id FROM products WHERE name_en = '" + name + "'");
        }

        long addUnit(long productId, String unitName) throws SQLException {
            try (PreparedStatement ps = banded.prepareStatement(
                    "INSERT INTO product_units(product_id, unit_name) VALUES (?, ?)")) {
                ps.setLong(1, productId);
                ps.setString(2, unitName);
                ps.executeUpdate();
            }
            return number("SELECT id FROM product_units WHERE product_id = " + productId
                    + " AND unit_name = '" + unitName + "'");
        }

        /** The single value of a query, or null when it returns no row. */
        Object value(String sql) throws SQLException {
            try (Statement st = app.createStatement(); ResultSet rs = st.executeQuery(sql)) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }

        long number(String sql) throws SQLException {
            // A query that returns no row makes value give null and this line fail, so use it only
            // where a row is expected.
            return ((Number) value(sql)).longValue();
        }

        /**
         * Goes through the app connection, so its capture triggers queue the change for the next
         * push, as the edit that comes back from B relies on.
         */
        void run(String sql) throws SQLException {
            try (Statement st = app.createStatement()) {
                st.executeUpdate(sql);
            }
        }

        /**
         * The sync connection is closed first, then the app connection.
         */
        void close() throws SQLException {
            sync.close();
            app.close();
        }
    }

    @BeforeAll
    static void twoMachinesSharingOneCloud() throws Exception {
        // Returning here leaves a and b null; the per-test assumption then skips every test.
        if (!TestMysql.reachable()) return;
        TestMysql.useFreshSchema("V2TEST");
        // The shop's MySQL backup creates the cloud tables, as the v1 sync does in the app.
        if (DatabaseManager.getInstance().getConnection() == null) {
            DatabaseManager.getInstance().initialize();
        }
        DatabaseManager.getInstance().truncateTableIfExists("_sync_state");
        // Must succeed before any machine opens, since the cloud tables come from this backup.
        MySqlSyncService.SyncResult backup = MySqlSyncService.getInstance().syncAll(null);
        assertTrue(backup.success(), backup.errorMessage());
        AppConfig.getInstance().setCloudSyncV2Enabled(true);

        a = Machine.open(dir, "A");
        b = Machine.open(dir, "B");
        // First cycles: each pushes its seeded rows and takes the other's.
        a.cycle();
        b.cycle();
        a.cycle();
    }

    @BeforeEach
    void cloudReachable() {
        TestMysql.assumeReachable();
    }

    @AfterAll
    static void close() throws SQLException {
        TestMysql.switchBackupOff();
        AppConfig.getInstance().setCloudSyncV2Enabled(false);
        if (a != null) a.close();
        if (b != null) b.close();
        // Reinitialised so later test classes no longer use the last machine's connections set by
        // initForTesting.
        DatabaseManager.getInstance().initialize();
    }

    @Test
    void productAddedOnOneMachineAppearsOnTheOtherAndAnEditComesBack() throws Exception {
        long id = a.addProduct("Urea 50kg (v2 test)", 4200.0);

        a.cycle();
        CloudPullService.PullResult pulled = b.cycle();

        // Exactly one row, the new product, which holds only because earlier tests left B nothing
        // else to pull.
        assertEquals(1, pulled.rowsApplied());
        assertEquals("Urea 50kg (v2 test)", b.value("SELECT name_en FROM products WHERE id = " + id));
        assertEquals(4200.0, ((Number) b.value("SELECT selling_price FROM products WHERE id = " + id)).doubleValue());
        // Records the originating machine, so after B's edit comes back A sees "B".
        assertEquals("A", b.value("SELECT last_modified_by_machine FROM products WHERE id = " + id));
        // Pulled rows are not queued for push again.
        assertEquals(0L, b.number("SELECT COUNT(*) FROM _sync_outbox"));

        b.run("UPDATE products SET selling_price = 4350 WHERE id = " + id);
        b.cycle();
        a.cycle();
        assertEquals(4350.0, ((Number) a.value("SELECT selling_price FROM products WHERE id = " + id)).doubleValue());
        assertEquals("B", a.value("SELECT last_modified_by_machine FROM products WHERE id = " + id));
    }

    @Test
    void twoNewTillsOfTheShopTakeTheirOwnCodesAndGetEachOthersProducts(@TempDir Path one, @TempDir Path two)
            throws Exception {
        // Both tills are opened with code "A" in separate directories; their machine ids differ
        // because their URLs differ, and the test expects them to end up with different self
        // codes.
        Machine till1 = Machine.open(one, "A");
        Machine till2 = Machine.open(two, "A");
        try {
            till1.cycle();
            till2.cycle();
            long rice = till1.addProduct("Basmati 5kg", 1800.0);
            long salt = till2.addProduct("Rock salt 1kg", 90.0);
            // Three cycles so that each till pulls the other's product after both have pushed.
            till1.cycle();
            till2.cycle();
            till1.cycle();

            String self = "SELECT machine_code FROM _machine_registry WHERE is_self = 1";
            assertNotEquals(till1.value(self), till2.value(self));
            assertEquals("Rock salt 1kg", till1.value("SELECT name_en FROM products WHERE id = " + salt));
            assertEquals("Basmati 5kg", till2.value("SELECT name_en FROM products WHERE id = " + rice));
        } finally {
            till1.close();
            till2.close();
            // The shop's other machines take the tills' rows, so later tests pull only their own.
            a.cycle();
            b.cycle();
        }
    }

    @Test
    void deleteTravelsAsTombstone() throws Exception {
        long id = a.addProduct("DAP 50kg", 9800.0);
        a.cycle();
        b.cycle();
        assertEquals(id, b.number("SELECT id FROM products WHERE id = " + id));

        a.run("DELETE FROM products WHERE id = " + id);
        a.cycle();
        CloudPullService.PullResult pulled = b.cycle();

        // One tombstone for the product deleted on A.
        assertEquals(1, pulled.tombstonesApplied());
        assertNull(b.value("SELECT id FROM products WHERE id = " + id));
        // A later cycle re-reads the cursor's tombstone but has nothing left to delete.
        assertEquals(0, b.cycle().tombstonesApplied());
    }

    @Test
    void rowWhoseParentHasNotArrivedIsParkedAndAppliedOnTheNextCycle() throws Exception {
        // The sprayer reaches B first, so the later "pack" unit has its parent there.
        long sprayer = a.addProduct("Hand Sprayer", 2500.0);
        a.cycle();
        b.cycle();

        long drill = a.addProduct("Seed Drill", 150000.0);
        long set = a.addUnit(drill, "set");
        // The drill has not gone up yet: only its unit reaches the cloud this cycle.
        a.run("DELETE FROM _sync_outbox WHERE table_name = 'products' AND row_pk = '" + drill + "'");
        a.cycle();
        b.cycle();
        // The unit cannot be applied without its product, so it goes to _sync_retry instead.
        assertNull(b.value("SELECT id FROM product_units WHERE id = " + set));
        assertEquals(1L, b.number("SELECT COUNT(*) FROM _sync_retry WHERE table_name = 'product_units'"
                + " AND row_pk = '" + set + "'"));

        // A later unit moves the pull cursor past the parked one; it stays parked.
        long pack = a.addUnit(sprayer, "pack");
        a.cycle();
        b.cycle();
        assertEquals("pack", b.value("SELECT unit_name FROM product_units WHERE id = " + pack));
        // Still one entry: "pack" was applied, "set" stays parked.
        assertEquals(1L, b.number("SELECT COUNT(*) FROM _sync_retry"));

        // Editing the drill queues it for push at last.
        a.run("UPDATE products SET selling_price = 149000 WHERE id = " + drill);
        a.cycle();
        CloudPullService.PullResult pulled = b.cycle();

        // Two rows: the drill itself and the parked "set" unit, now that its parent is there; the
        // retry table empties.
        assertEquals(2, pulled.rowsApplied());
        assertEquals("set", b.value("SELECT unit_name FROM product_units WHERE id = " + set));
        assertEquals(drill, b.number("SELECT product_id FROM product_units WHERE id = " + set));
        assertEquals(0L, b.number("SELECT COUNT(*) FROM _sync_retry"));
    }

    @Test
    void reconcileSetsStockFromTheLedgerAndQueuesAnOverdraftWithTheStockThatWasStored() throws Exception {
        // A till of its own, so nothing of this reaches the other tests' cycles.
        Machine r = Machine.open(dir, "R");
        try {
            long oil = r.addProduct("Recon Oil", 10);
            // Stored stock is 5 while the ledger starts from 0.
            r.run("UPDATE products SET opening_stock = 0, stock_qty = 5 WHERE id = " + oil);
            r.run("INSERT INTO stock_movements(product_id, movement_type, quantity) VALUES (" + oil + ", 'OUT', 3)");

            // Called directly on the sync connection, without a coordinator cycle.
            assertTrue(new StockReconciliationService(r.sync()).reconcileAll().success());
            // Ledger stock is 0 opening minus 3 out, so −3; the stored 5 goes to actual_qty and
            // the delta is −3 − 5 = −8.
            assertEquals(-3.0, r.value("SELECT stock_qty FROM products WHERE id = " + oil));
            assertEquals(5.0, r.value("SELECT actual_qty FROM _stock_reconciliation_queue WHERE product_id = " + oil));
            assertEquals(-8.0, r.value("SELECT delta FROM _stock_reconciliation_queue WHERE product_id = " + oil));
        } finally {
            r.close();
        }
    }

    @Test
    void retiredMachineRefusesToPull() throws Exception {
        // Never cycled, so C has pulled nothing from the cloud.
        Machine c = Machine.open(dir, "C");
        try (Connection mysql = TestMysql.open();
             PreparedStatement ps = mysql.prepareStatement("INSERT INTO `"
                     + AppConfig.getInstance().getMysqlSchemaName() + "`._machine_registry_cloud"
                     + "(machine_code, machine_id_hash, retired_at) VALUES (?, ?, CURRENT_TIMESTAMP(6))")) {
            ps.setString(1, "C");
            // machineId also sets the singleton's id, so the retired row carries the id C's pull
            // will present.
            ps.setString(2, c.machineId());
            ps.executeUpdate();
        }
        try {
            // pullAll is called directly, without the coordinator.
            CloudPullService.PullResult pulled = new CloudPullService(c.sync(), "C").pullAll();

            assertFalse(pulled.success());
            assertTrue(pulled.errorMessage().contains("retired"), pulled.errorMessage());
            // The refusal comes before any of A's rows are applied.
            assertNull(c.value("SELECT id FROM products WHERE last_modified_by_machine = 'A'"));
        } finally {
            c.close();
        }
    }
}
