/*
 * Tests the Inventory screen by loading Inventory.fxml into a new Stage for each test, calling the
 * controller's private handlers by reflection, and filling the dialogs those handlers open through
 * DialogDriver. Each test then checks two things: what the product table shows, and what the
 * services and DAOs read back from the database. Handlers that open a dialog and wait for it are
 * started with startAsync, so the test thread can find the dialog by title and drive it. Handlers
 * that return straight away run inside Screens.onFx. Every product, category and warehouse gets a
 * unique name, so rows left by other tests in the same database never match a lookup.
 */
package com.bralaria.pos.ui.inventory;

import static com.bralaria.pos.ui.inventory.DialogDriver.awaitAlertAndClose;
import static com.bralaria.pos.ui.inventory.DialogDriver.awaitDialog;
import static com.bralaria.pos.ui.inventory.DialogDriver.fieldOf;
import static com.bralaria.pos.ui.inventory.DialogDriver.findDialog;
import static com.bralaria.pos.ui.inventory.DialogDriver.press;
import static com.bralaria.pos.ui.inventory.DialogDriver.startAsync;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralaria.pos.Screens;
import com.bralaria.pos.dao.DatabaseManager;
import com.bralaria.pos.dao.ProductUnitDao;
import com.bralaria.pos.dao.PurchaseOrderDao;
import com.bralaria.pos.exception.PersistenceException;
import com.bralaria.pos.exception.ValidationException;
import com.bralaria.pos.model.Category;
import com.bralaria.pos.model.Product;
import com.bralaria.pos.model.ProductUnit;
import com.bralaria.pos.model.StockMovementHistory;
import com.bralaria.pos.model.User;
import com.bralaria.pos.model.Warehouse;
import com.bralaria.pos.service.ProductService;
import com.bralaria.pos.service.WarehouseService;
import com.bralaria.pos.ui.controllers.InventoryController;
import com.bralaria.pos.util.AmountField;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

/** The Inventory screen driven through its own handlers and the dialogs they open. */
@ExtendWith(ApplicationExtension.class)
class InventoryScreenTest {

    /**
     * Suffix counter for unique(), so two names built within the same nanoTime window still
     * differ.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    /**
     * Services and the DAO are used directly, both to seed data and to check what was stored apart
     * from what the screen shows.
     */
    private final ProductService productService = new ProductService();
    private final WarehouseService warehouseService = new WarehouseService();
    private final PurchaseOrderDao poDao = new PurchaseOrderDao();

    private Stage stage;
    private InventoryController screen;
    private User admin;

    @Start
    void start(Stage stage) { }

    @BeforeEach
    void open() {
        // The signed-in admin is the acting user for the stock-ins and transfers the tests seed
        // directly.
        admin = Screens.signInAdmin();
        stage = Screens.onFx(Stage::new);
        // Screens.show returns the loaded controller, which call() invokes handlers on.
        screen = Screens.show(stage, "Inventory.fxml");
    }

    @AfterEach
    void close() {
        // Screens.onFx takes a value-returning lambda, hence the return null.
        Screens.onFx(() -> { stage.close(); return null; });
    }

    // ── Adding a product ──────────────────────────────────────────────────

    @Test
    void addingAProductWithCategoryAndUnitShowsItInTheTableAndStoresIt() {
        // The category is saved before the dialog opens, so the dialog's Category combo already
        // lists it.
        String catName = unique("Cat");
        Category cat = new Category();
        cat.setNameEn(catName);
        cat.setActive(true);
        productService.saveCategory(cat);
        String name = unique("Rice");

        awaitLoaded();
        // addProduct waits on its dialog, so it runs off the test thread while awaitDialog finds
        // the pane by its title.
        startAsync(() -> call("addProduct"));
        DialogPane dlg = awaitDialog("Add Product");
        Screens.onFx(() -> {
            ((TextField) fieldOf(dlg, "Product Name (EN) *")).setText(name);
            // The category is picked from the combo's own items by its unique name, because other
            // tests add categories to the same list.
            ComboBox<Category> cats = fieldOf(dlg, "Category");
            cats.setValue(cats.getItems().stream()
                    .filter(c -> catName.equals(c.getNameEn())).findFirst().orElseThrow());
            ComboBox<String> unit = fieldOf(dlg, "Unit");
            // The Unit combo is editable; typing into its editor enters a unit that need not be
            // among the items.
            unit.getEditor().setText("kg");
            ((AmountField) fieldOf(dlg, "Buy Price *")).getTextField().setText("80");
            ((AmountField) fieldOf(dlg, "Sell Price")).getTextField().setText("95");
            ((TextField) fieldOf(dlg, "Stock Qty")).setText("12");
            // The inputs and the press happen in one FX step, so the dialog reads exactly the
            // values just set.
            press(dlg, "Add Product");
            return null;
        });

        // The table is reloaded after the save, so awaitRow polls for up to 15 seconds until the
        // new name appears.
        Product shown = awaitRow(name);
        assertEquals(catName, shown.getCategoryName());
        assertEquals("kg", shown.getUnit());
        assertEquals(12, shown.getStockQty(), 1e-9);

        Product stored = productService.findProductById(shown.getId());
        // The category id is looked up by its unique name, so it can be compared with the foreign
        // key that was stored.
        int catId = productService.findActiveCategories().stream()
                .filter(c -> catName.equals(c.getNameEn())).findFirst().orElseThrow().getId();
        assertEquals(catId, stored.getCategoryId());
        assertEquals("kg", stored.getUnit());
        assertEquals(95, stored.getSellingPrice(), 1e-9);
        // The opening quantity went in as a stock-in to the default warehouse.
        List<StockMovementHistory> moves = history(stored.getId());
        assertEquals(1, moves.size());
        assertEquals("IN", moves.get(0).getMovementType());
        assertEquals(12, moves.get(0).getQuantity(), 1e-9);
        // Warehouse id 1 is the default warehouse that the opening quantity of 12 was booked into.
        assertEquals(12, warehouseService.getWarehouseStockQty(stored.getId(), 1), 1e-9);
        // Its base unit carries the product's unit name.
        List<ProductUnit> units = new ProductUnitDao().findByProductId(stored.getId());
        assertEquals(1, units.size());
        assertTrue(units.get(0).isBase());
        assertEquals("kg", units.get(0).getUnitName());
    }

    /**
     * The dialog's message and the service's messages differ ("Product name is required." against
     * "Product name (English) is required."), so the dialog checks the name before it ever calls
     * the service.
     */
    @Test
    void aBlankNameOrANegativePriceIsRefusedWithTheValidatorsMessage() {
        // Through the dialog: a blank name keeps the dialog open with the error shown.
        startAsync(() -> call("addProduct"));
        DialogPane dlg = awaitDialog("Add Product");
        // Pressing Add Product raises a modal alert, so the press runs asynchronously while
        // awaitAlertAndClose catches the alert.
        startAsync(() -> press(dlg, "Add Product"));
        assertEquals("Product name is required.", awaitAlertAndClose("Product name is required."));
        assertTrue(Screens.onFx(() -> findDialog("Add Product").isPresent()), "dialog stays open");
        // Cancel closes the still-open dialog so it cannot block the service checks that follow.
        Screens.onFx(() -> { press(dlg, "Cancel"); return null; });

        // Through the service the screen saves with: the validator's own messages, nothing stored.
        String name = unique("Bad");
        ValidationException blank = assertThrows(ValidationException.class,
                () -> productService.saveProduct(product("  ", 10, 12)));
        assertEquals("Product name (English) is required.", blank.getUserMessage());
        ValidationException buy = assertThrows(ValidationException.class,
                () -> productService.saveProduct(product(name, -1, 12)));
        assertEquals("Purchase price cannot be negative.", buy.getUserMessage());
        ValidationException sell = assertThrows(ValidationException.class,
                () -> productService.saveProduct(product(name, 10, -0.5)));
        assertEquals("Selling price cannot be negative.", sell.getUserMessage());
        // Searching by the unique name finds nothing, showing that none of the three refused saves
        // stored a row.
        assertTrue(productService.searchProducts(name).isEmpty());
    }

    // ── Stock ─────────────────────────────────────────────────────────────

    @Test
    void addingStockRaisesTheQuantityAndWritesAStockMovement() {
        Product p = saved(unique("Sugar"));
        // adjustStock acts on the table's selected row, so the product must be listed and selected
        // first.
        refreshAndSelect(p);

        // Zero is refused and nothing is written.
        startAsync(() -> call("adjustStock"));
        DialogPane zero = awaitDialog("Adjust Stock: " + p.getNameEn());
        // The empty quantity field counts as zero and is refused with an alert.
        startAsync(() -> press(zero, "Save"));
        awaitAlertAndClose("Qty to Add must be greater than 0.");
        Screens.onFx(() -> { press(zero, "Cancel"); return null; });
        // No movement was written by the refused save.
        assertTrue(history(p.getId()).isEmpty());

        startAsync(() -> call("adjustStock"));
        DialogPane dlg = awaitDialog("Adjust Stock: " + p.getNameEn());
        Screens.onFx(() -> {
            ((TextField) fieldOf(dlg, "Qty to Add*:")).setText("7");
            ((AmountField) fieldOf(dlg, "Invoice/Buy Price*:")).getTextField().setText("40");
            ((TextField) fieldOf(dlg, "Invoice #:")).setText("INV-" + p.getId());
            press(dlg, "Save");
            return null;
        });

        // The product started with no stock, so adding 7 gives 0 + 7 = 7.
        assertEquals(7, productService.findProductById(p.getId()).getStockQty(), 1e-9);
        List<StockMovementHistory> moves = history(p.getId());
        assertEquals(1, moves.size());
        StockMovementHistory m = moves.get(0);
        assertEquals("IN", m.getMovementType());
        // A stock-in made from this dialog is recorded under the PURCHASE_ORDER reference type.
        assertEquals("PURCHASE_ORDER", m.getReferenceType());
        assertEquals(7, m.getQuantity(), 1e-9);
        assertEquals("INV-" + p.getId(), m.getInvoiceNumber());
        assertEquals(Integer.valueOf(1), m.getWarehouseId());
        assertEquals(7, warehouseService.getWarehouseStockQty(p.getId(), 1), 1e-9);
        // The table updates in the background, so the test polls until the row shows 7.
        waitUntil(() -> rowFor(p.getId()) != null && rowFor(p.getId()).getStockQty() == 7,
                "table shows the new stock");
    }

    @Test
    void transferringStockMovesItBetweenTwoWarehouses() throws SQLException {
        Product p = saved(unique("Flour"));
        // Seeds 10 units into warehouse 1 through the DAO, bypassing the screen.
        poDao.recordManualStockIn(p.getId(), 10, 5.0, null, null, null, "seed",
                null, null, admin.getId(), 1, null);
        String whName = unique("Back Store");
        warehouseService.save(new Warehouse(0, whName, true, 9));
        // The warehouse is read back by its unique name to learn the id the save gave it.
        Warehouse back = warehouseService.findActive().stream()
                .filter(w -> whName.equals(w.getName())).findFirst().orElseThrow();
        refreshAndSelect(p);

        // More than the source holds is refused.
        DialogPane tooMuch = openTransfer(p, back, "11");
        // Transferring 11 from a source holding 10 is refused, and the alert names the available
        // amount.
        startAsync(() -> press(tooMuch, "Transfer"));
        awaitAlertAndClose("Insufficient stock. Available: 10");
        Screens.onFx(() -> { press(tooMuch, "Cancel"); return null; });
        // The source quantity is unchanged by the refused transfer.
        assertEquals(10, warehouseService.getWarehouseStockQty(p.getId(), 1), 1e-9);

        DialogPane dlg = openTransfer(p, back, "4");
        Screens.onFx(() -> { press(dlg, "Transfer"); return null; });

        // 10 − 4 = 6 stay in warehouse 1, and 4 arrive at the back store.
        assertEquals(6, warehouseService.getWarehouseStockQty(p.getId(), 1), 1e-9);
        assertEquals(4, warehouseService.getWarehouseStockQty(p.getId(), back.getId()), 1e-9);
        // A transfer moves stock between locations; the product's total stays the same.
        assertEquals(10, productService.findProductById(p.getId()).getStockQty(), 1e-9);
        List<StockMovementHistory> moves = history(p.getId());
        // A transfer writes a pair of movements: TRANSFER_OUT at the source and TRANSFER_IN at the
        // destination, both for 4.
        assertTrue(moves.stream().anyMatch(m -> "TRANSFER_OUT".equals(m.getMovementType())
                && m.getQuantity() == 4 && Integer.valueOf(1).equals(m.getWarehouseId())));
        assertTrue(moves.stream().anyMatch(m -> "TRANSFER_IN".equals(m.getMovementType())
                && m.getQuantity() == 4 && Integer.valueOf(back.getId()).equals(m.getWarehouseId())));

        // A destination stock row that cannot be written undoes the whole transfer.
        try (Statement st = DatabaseManager.getInstance().getConnection().createStatement()) {
            // A SQLite temp trigger aborts any update of the back store's existing stock row.
            // transferStock must then throw PersistenceException and keep neither the source
            // decrement nor any movement rows.
            st.execute("CREATE TEMP TRIGGER back_store_locked BEFORE UPDATE ON warehouse_stock WHEN NEW.warehouse_id = "
                    + back.getId() + " BEGIN SELECT RAISE(ABORT, 'locked'); END");
            try {
                assertThrows(PersistenceException.class,
                        () -> warehouseService.transferStock(p.getId(), 1, back.getId(), 1, "shelf", admin.getId()));
            } finally {
                // Dropped in finally so later statements on the shared connection are not aborted.
                st.execute("DROP TRIGGER back_store_locked");
            }
        }
        assertEquals(6, warehouseService.getWarehouseStockQty(p.getId(), 1), 1e-9);
        // The history count is unchanged, so the failed transfer left no movement row.
        assertEquals(moves.size(), history(p.getId()).size());
    }

    // ── History ───────────────────────────────────────────────────────────

    @Test
    void theHistoryViewOfAProductListsItsMovements() {
        Product p = saved(unique("Lentils"));
        // Three movements are seeded: a stock-in of 9, then a transfer of 2 to the shelf, which
        // writes an OUT and an IN.
        poDao.recordManualStockIn(p.getId(), 9, 30.0, 36.0, null, "BILL-" + p.getId(), "seed",
                null, null, admin.getId(), 1, null);
        String whName = unique("Shelf");
        warehouseService.save(new Warehouse(0, whName, true, 9));
        int shelf = warehouseService.findActive().stream()
                .filter(w -> whName.equals(w.getName())).findFirst().orElseThrow().getId();
        warehouseService.transferStock(p.getId(), 1, shelf, 2, "display", admin.getId());

        // Search narrows the table to the product, whose row offers the History button.
        awaitLoaded();
        // The search handler narrows the table to the single product with this unique name.
        Screens.onFx(() -> {
            ((TextField) node("#searchField")).setText(p.getNameEn());
            call("search");
            return null;
        });
        TableView<Product> table = node("#productsTable");
        assertEquals(1, Screens.onFx(() -> table.getItems().size()));
        // Waits for FX events so the table builds its row cells, including the History button.
        WaitForAsyncUtils.waitForFxEvents();
        // pressInside fires the button labelled History found inside the table.
        Screens.onFx(() -> { DialogDriver.pressInside(table, "History"); return null; });

        assertTrue(Screens.onFx(() -> node("#historyView").isVisible()));
        assertFalse(Screens.onFx(() -> node("#listView").isVisible()));
        assertEquals(p.getNameEn(), Screens.onFx(() -> ((Label) node("#historyProductName")).getText()));
        TableView<StockMovementHistory> hist = node("#historyTable");
        // The history rows are sorted by type, because the order the table lists them in is not
        // being checked.
        List<String> types = Screens.onFx(() -> hist.getItems().stream()
                .map(StockMovementHistory::getMovementType).sorted().toList());
        assertEquals(List.of("IN", "TRANSFER_IN", "TRANSFER_OUT"), types);
        // Stock-in totals count purchase receipts only: 9 received at 30 and MRP 36.
        assertTrue(Screens.onFx(() -> ((Label) node("#historyTotalQtyIn")).getText()).startsWith("9"));
        assertEquals("No Sales", Screens.onFx(() -> ((Label) node("#histProfitLabel")).getText()));

        // The movement-type filter keeps the transfer pair only.
        Screens.onFx(() -> {
            ComboBox<String> type = node("#historyMovTypeCombo");
            // The TRANSFER filter matches both TRANSFER_IN and TRANSFER_OUT, leaving 2 of the 3
            // rows.
            type.setValue("TRANSFER");
            call("filterHistory");
            return null;
        });
        assertEquals(2, Screens.onFx(() -> hist.getItems().size()));

        Screens.onFx(() -> { call("showListView"); return null; });
        assertTrue(Screens.onFx(() -> node("#listView").isVisible()));
        assertFalse(Screens.onFx(() -> node("#historyView").isVisible()));
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private DialogPane openTransfer(Product p, Warehouse to, String qty) {
        // The transferStock handler waits on its dialog, so it is started asynchronously.
        startAsync(() -> call("transferStock"));
        DialogPane dlg = awaitDialog("Transfer Stock: " + p.getNameEn());
        Screens.onFx(() -> {
            ComboBox<Warehouse> toCombo = fieldOf(dlg, "To Warehouse:");
            // The destination is picked from the combo's own items by id; the caller's Warehouse
            // instance is not used as the value.
            toCombo.setValue(toCombo.getItems().stream()
                    .filter(w -> w.getId() == to.getId()).findFirst().orElseThrow());
            ((TextField) fieldOf(dlg, "Quantity:")).setText(qty);
            return null;
        });
        return dlg;
    }

    private static String unique(String base) {
        // nanoTime mod 100000 adds up to five digits and SEQ a per-JVM counter, giving names such
        // as "Rice 4821-3".
        return base + " " + System.nanoTime() % 100000 + "-" + SEQ.incrementAndGet();
    }

    /**
     * Builds an unsaved active product with unit pcs and reorder level 1; no stock quantity is
     * set.
     */
    private static Product product(String name, double buy, double sell) {
        Product p = new Product();
        p.setNameEn(name);
        p.setUnit("pcs");
        p.setPurchasePrice(buy);
        p.setSellingPrice(sell);
        p.setReorderLevel(1);
        p.setActive(true);
        return p;
    }

    private Product saved(String name) {
        Product p = product(name, 10, 12);
        // saveProduct returns a positive id on success and sets it on p, so the product can be
        // read back in its stored form.
        assertTrue(productService.saveProduct(p) > 0);
        return productService.findProductById(p.getId());
    }

    private List<StockMovementHistory> history(int productId) {
        // The nulls leave the optional filters of the history query open.
        return productService.findStockHistory(productId, null, null, null, "ALL", "MOVEMENT", null, null);
    }

    /** Waits until the screen's background product load has finished and been shown. */
    private static void awaitLoaded() {
        // The background load is detected by its thread name; waitForFxEvents then flushes the
        // results the loader posted to the FX thread.
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> "inventory-loader".equals(t.getName()) && t.isAlive()), "product load");
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** Runs the screen's refresh and selects the product's row once it is listed. */
    private void refreshAndSelect(Product p) {
        // Waits before the refresh so an earlier load cannot overwrite its results. Waits again
        // after the row appears so a late load does not replace the items and drop the selection.
        awaitLoaded();
        Screens.onFx(() -> { call("refresh"); return null; });
        waitUntil(() -> rowFor(p.getId()) != null, "product listed");
        awaitLoaded();
        // The row instance is taken from the table, because select(row) works on an item held in
        // the table's list.
        Product row = rowFor(p.getId());
        Screens.onFx(() -> {
            TableView<Product> table = node("#productsTable");
            table.getSelectionModel().select(row);
            return null;
        });
    }

    private Product awaitRow(String name) {
        // A one-element array lets the polling lambda hand its result back out.
        Product[] row = new Product[1];
        waitUntil(() -> {
            row[0] = Screens.onFx(() -> {
                TableView<Product> table = node("#productsTable");
                return table.getItems().stream().filter(x -> name.equals(x.getNameEn()))
                        .findFirst().orElse(null);
            });
            return row[0] != null;
        }, "row for " + name);
        return row[0];
    }

    private Product rowFor(int id) {
        return Screens.onFx(() -> {
            TableView<Product> table = node("#productsTable");
            return table.getItems().stream().filter(x -> x.getId() == id).findFirst().orElse(null);
        });
    }

    @SuppressWarnings("unchecked")
    private <T extends Node> T node(String selector) {
        Node n = stage.getScene().lookup(selector);
        // Fails with the selector as the message when nothing in the scene matches.
        assertNotNull(n, selector);
        // Unchecked cast to the caller's expected type; a wrong type fails later, where the result
        // is used.
        return (T) n;
    }

    /** Invokes a handler of the screen's controller (on the calling thread). */
    private Object call(String method) {
        try {
            // Only handlers with no parameters can be found this way; setAccessible opens private
            // ones.
            Method m = InventoryController.class.getDeclaredMethod(method);
            m.setAccessible(true);
            return m.invoke(screen);
        } catch (ReflectiveOperationException e) {
            // The invocation wrapper is unwrapped so the handler's own exception is what the test
            // reports.
            throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
        }
    }

    private static void waitUntil(java.util.concurrent.Callable<Boolean> cond, String what) {
        try {
            // Polls cond for up to 15 seconds. A timeout, or an exception thrown by cond, becomes
            // an AssertionError that names what was awaited.
            WaitForAsyncUtils.waitFor(15, TimeUnit.SECONDS, cond);
        } catch (Exception e) {
            throw new AssertionError("Timed out waiting: " + what, e);
        }
    }
}
