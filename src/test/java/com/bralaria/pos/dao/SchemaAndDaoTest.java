/*
 * Runs the services and DAOs against a freshly initialized database. TestDb.init() builds the
 * database once for the class. Each test then writes records through a service or DAO and reads
 * them back by id, search or filter. The tests share the database and never clean it, so each
 * count is scoped by a unique category or by the ids just created, not by table totals. Two tests
 * also check that a record missing its required name or title is rejected.
 */
package com.bralaria.pos.dao;

import com.bralaria.pos.TestDb;
import com.bralaria.pos.exception.ValidationException;
import com.bralaria.pos.model.Customer;
import com.bralaria.pos.model.Expense;
import com.bralaria.pos.model.Product;
import com.bralaria.pos.model.ProductStockAlert;
import com.bralaria.pos.model.ProductUnit;
import com.bralaria.pos.model.Role;
import com.bralaria.pos.model.Supplier;
import com.bralaria.pos.model.User;
import com.bralaria.pos.service.CustomerService;
import com.bralaria.pos.service.ExpenseService;
import com.bralaria.pos.service.ProductService;
import com.bralaria.pos.service.SupplierService;
import com.bralaria.pos.service.UserService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The schema from /sql/init.sql and the DAOs behind the services, on a fresh database. */
class SchemaAndDaoTest {

    /**
     * The tests below assume the database has already been initialized by this call.
     */
    @BeforeAll
    static void db() { TestDb.init(); }

    @Test
    void freshDatabaseValidatesAndTheSeededAdminLogsIn() {
        // The init log must hold no schema-validation failure and no line starting with an SQL
        // warning. On failure the whole log becomes the assertion message, so the offending
        // statement shows up.
        assertTrue(TestDb.INIT_LOG.stream().noneMatch(m -> m.contains("SCHEMA VALIDATION FAILED")
                || m.startsWith("SQL warn")), String.join("\n", TestDb.INIT_LOG));
        UserService users = new UserService();
        // The seeded administrator must log in with its default credentials and carry the ADMIN
        // role, compared after toUpperCase. A wrong password yields null rather than an exception.
        User admin = users.authenticate("admin", "admin123");
        assertNotNull(admin);
        assertEquals("ADMIN", admin.getRole().toUpperCase());
        assertNull(users.authenticate("admin", "wrong"));
    }

    @Test
    void customersAndSuppliersAreStoredAndFoundAndNeedAName() {
        CustomerService customers = new CustomerService();
        Customer c = new Customer();
        c.setName("Ramesh Kumar");
        c.setPhone("03001234567");
        c.setActive(true);
        // save returns the generated id, which must be positive. findById and search are checked
        // against that id, so other customers in the shared database do not affect the result.
        int id = customers.save(c);
        assertTrue(id > 0);
        assertEquals("03001234567", customers.findById(id).getPhone());
        assertTrue(customers.search("Ramesh").stream().anyMatch(x -> x.getId() == id));
        Customer blank = new Customer();
        // A name of only spaces counts as blank and must be rejected with ValidationException, not
        // stored.
        blank.setName("  ");
        assertThrows(ValidationException.class, () -> customers.save(blank));

        SupplierService suppliers = new SupplierService();
        Supplier s = new Supplier();
        s.setName("Agro Traders");
        s.setActive(true);
        int sid = suppliers.save(s);
        assertEquals("Agro Traders", suppliers.findById(sid).getName());
        assertTrue(suppliers.findActive().stream().anyMatch(x -> x.getId() == sid));
        Supplier noName = new Supplier();
        // A supplier whose name was never set must be rejected as well.
        assertThrows(ValidationException.class, () -> suppliers.save(noName));
    }

    @Test
    void expensesAreFilteredByCategoryAndSummedAndNeedATitle() {
        ExpenseService expenses = new ExpenseService();
        String today = LocalDate.now().toString();
        // Two paid expenses of 1200 and 300 under a test-only category, both dated today. The date
        // and category filter below should match exactly these two.
        for (double amount : new double[] {1200, 300}) {
            Expense e = new Expense();
            e.setTitle("Shop rent");
            e.setCategory("Rent-Test");
            e.setAmount(amount);
            e.setStatus("PAID");
            e.setExpenseDate(today);
            expenses.save(e, 1);
        }
        // The category filter keeps the count at exactly 2 even if other tests stored expenses for
        // today.
        assertEquals(2, expenses.findAll(today, today, "Rent-Test", "ALL").size());
        assertTrue(expenses.findDistinctCategories().contains("Rent-Test"));
        // The check is >= rather than == because the paid total covers every category for today,
        // and other tests may add paid expenses. 1200 + 300 = 1500 is the floor.
        assertTrue(expenses.sumByStatus(today, today, "PAID") >= 1500);
        Expense untitled = new Expense();
        untitled.setAmount(10);
        // An expense with an amount but no title must be rejected.
        assertThrows(ValidationException.class, () -> expenses.save(untitled, 1));
    }

    @Test
    void aNewRoleGrantsItsPermissionsToItsUser() {
        UserService users = new UserService();
        Role role = new Role();
        role.setName("CASHIER_T");
        role.setActive(true);
        // The role is read back by name to get the id assigned on save.
        users.saveRole(role);
        Role saved = users.findRoleByName("CASHIER_T");
        assertNotNull(saved);
        // One permission is granted and one denied, so the reload below shows that both values
        // come back.
        users.savePermissions(saved.getId(), Map.of("screen.sales", true, "screen.reports", false));

        User u = new User();
        u.setUsername("cashier1");
        u.setFullName("Cashier One");
        // The plain text goes into passwordHash. Logging in with the same plain text below is the
        // check that saving and authenticate agree on the stored form.
        u.setPasswordHash("pass1234");
        u.setRole("CASHIER_T");
        u.setRoleId(saved.getId());
        u.setActive(true);
        users.saveUser(u);

        User in = users.authenticate("cashier1", "pass1234");
        assertNotNull(in);
        assertEquals(saved.getId(), in.getRoleId());
        Map<String, Boolean> perms = users.loadPermissions(saved.getId());
        assertEquals(Boolean.TRUE, perms.get("screen.sales"));
        // assertNotEquals(TRUE) accepts either a stored false or an absent key, so the test does
        // not depend on whether denied permissions are kept.
        assertNotEquals(Boolean.TRUE, perms.get("screen.reports"));
        // Another account's password must not open this account.
        assertNull(users.authenticate("cashier1", "admin123"));
    }

    @Test
    void productPacksAndStockAlertsAreStoredPerProduct() {
        Product p = new Product();
        p.setNameEn("Urea 50kg");
        p.setActive(true);
        p.setUnit("bag");
        p.setSellingPrice(4500);
        p.setPurchasePrice(4200);
        // Stock is 3, under a reorder level of 5, and an alert with threshold 10 is added later.
        // The alert read back must still report the product's stock of 3.
        p.setStockQty(3);
        p.setReorderLevel(5);
        int pid = new ProductService().saveProduct(p);
        assertTrue(pid > 0);

        ProductUnitDao units = new ProductUnitDao();
        // Creates the base unit (bag at 4500) before the pack is added, so the product ends with
        // exactly two units.
        units.ensureBaseUnit(pid, "bag", 4500, null);
        ProductUnit pack = new ProductUnit();
        pack.setProductId(pid);
        pack.setUnitName("Pallet");
        // A pallet is 40 bags and carries its own price of 175000, separate from 40 × 4500 =
        // 180000.
        pack.setConversionToBase(40);
        pack.setSellingPrice(175000);
        pack.setBarcode("PAL-" + pid);
        pack.setActive(true);
        units.insert(pack);
        assertTrue(pack.getId() > 0);
        assertEquals(2, units.findByProductId(pid).size());
        // The list must put the base unit first, ahead of the pallet.
        assertTrue(units.findByProductId(pid).get(0).isBase(), "base unit first");
        // The barcode embeds the product id, so it is unique to this product when looked up.
        assertEquals(40, units.findByBarcode("PAL-" + pid).orElseThrow().getConversionToBase());

        StockAlertDao alerts = new StockAlertDao();
        ProductStockAlert a = new ProductStockAlert();
        a.setProductId(pid);
        a.setThreshold(10);
        a.setActive(true);
        alerts.save(a);
        ProductStockAlert stored = alerts.findAll().stream()
                .filter(x -> x.getProductId() == pid).findFirst().orElseThrow();
        // findAll must fill in the product's name and current stock, not only the alert's own
        // fields.
        assertEquals("Urea 50kg", stored.getProductName());
        assertEquals(3, stored.getCurrentStock());
    }
}
