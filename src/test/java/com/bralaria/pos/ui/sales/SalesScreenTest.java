/*
 * Tests the point-of-sale screen loaded from Sales.fxml against a real database. Each test creates
 * its own products and customers under unique names, opens the screen, drives controller handlers
 * and the dialogs they raise, and then checks stored sales, sale items, taxes, credit, returns and
 * stock levels by SQL and through the services. Admin sign-in happens once per class. A fixed set
 * of AppConfig keys is read before each test and written back after it, with negative-stock
 * selling, taxes and advance sales switched off as every test's starting state. Tests that need
 * multi-unit, installments or barcode scanning switch those on themselves and rely on the restore.
 */
package com.bralaria.pos.ui.sales;

import com.bralaria.pos.Screens;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.dao.ProductUnitDao;
import com.bralaria.pos.model.Customer;
import com.bralaria.pos.model.Product;
import com.bralaria.pos.model.ProductUnit;
import com.bralaria.pos.model.Sale;
import com.bralaria.pos.model.SaleItem;
import com.bralaria.pos.model.Tax;
import com.bralaria.pos.service.CustomerService;
import com.bralaria.pos.service.TaxService;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

import java.util.List;
import java.util.Objects;

import static org.junit.jupiter.api.Assertions.*;

/** The POS screen (Sales.fxml) driven through SalesController, its dialogs and the database. */
@ExtendWith(ApplicationExtension.class)
class SalesScreenTest {

    private Stage stage;

    @BeforeAll
    static void signIn() {
        // Sign-in runs once for the whole class, since every test below works as the admin.
        Screens.signInAdmin();
    }

    @Start
    void start(Stage stage) {
        this.stage = stage;
    }

    /** Settings the tests switch; put back as they were after each test. */
    private static final java.util.Map<String, String> DEFAULTS = java.util.Map.of(
            "feature.negative_stock_sale.enabled", "0", "taxes.enabled", "false",
            "pos.advance.sale.enabled", "false", "feature.installments.enabled", "0",
            "feature.multi_unit.enabled", "0", "feature.barcode.enabled", "false");
    /**
     * Holds each switched key's value from before the test; the DEFAULTS entry is the fallback
     * when a key was never set, so tidy() then writes that default back.
     */
    private final java.util.Map<String, String> saved = new java.util.HashMap<>();

    @BeforeEach
    void remember() {
        DEFAULTS.forEach((k, def) -> saved.put(k, AppConfig.getInstance().get(k, def)));
        // These three are forced off for every test. The other three keys are only restored,
        // because each test that needs one switches it on itself.
        AppConfig.getInstance().set("feature.negative_stock_sale.enabled", "0");
        AppConfig.getInstance().set("taxes.enabled", "false");
        AppConfig.getInstance().set("pos.advance.sale.enabled", "false");
    }

    @AfterEach
    void tidy() {
        // Leftover windows are closed before the settings are written back.
        Fx.closeOthers(stage);
        saved.forEach((k, v) -> AppConfig.getInstance().set(k, v));
    }

    // ── Screen driving ───────────────────────────────────────────────────

    /** Opens Sales.fxml and waits until its background load has filled the pickers. */
    private Object open(Product mustList) {
        // The controller comes back untyped; the tests reach its fields and handlers by name.
        Object ctrl = Screens.show(stage, "Sales.fxml");
        ComboBox<Product> pc = Fx.field(ctrl, "productCombo");
        // The picker is filled by a background load, so the wait targets a product saved just
        // before opening, which an older list would lack.
        Fx.waitUntil("product list", () -> Screens.onFx(() ->
                pc.getItems().stream().anyMatch(p -> p.getId() == mustList.getId())));
        return ctrl;
    }

    private void addLine(Object ctrl, Product product, String qty) {
        ComboBox<Product> pc = Fx.field(ctrl, "productCombo");
        Screens.onFx(() -> {
            // The product is picked from the combo's own items by id.
            pc.setValue(pc.getItems().stream().filter(p -> p.getId() == product.getId()).findFirst().orElseThrow());
            ((TextField) Fx.field(ctrl, "qtyField")).setText(qty);
            return null;
        });
        // addToCart reads the product and quantity just set.
        Fx.call(ctrl, "addToCart");
    }

    private List<SaleItem> cart(Object ctrl) {
        TableView<SaleItem> t = Fx.field(ctrl, "cartTable");
        // Copied so later changes to the cart do not alter the list the caller holds.
        return Screens.onFx(() -> List.copyOf(t.getItems()));
    }

    /** Types a discount into the cart's Disc cell of {@code row}, as the cashier does. */
    private void lineDiscount(Object ctrl, int row, String text) {
        cell(ctrl, "cartColDisc", row, text);
    }

    /** Types {@code text} into the cart cell of {@code column} at {@code row} (null: as shown) and presses Enter. */
    private void cell(Object ctrl, String column, int row, String text) {
        TableView<SaleItem> t = Fx.field(ctrl, "cartTable");
        TableColumn<?, ?> col = Fx.field(ctrl, column);
        // Found and typed into in one FX step, so no layout pass in between hands the cell to
        // another row (or none) before the cashier's Enter applies it.
        Fx.waitUntil("cart cell", () -> Screens.onFx(() -> {
            for (Node n : t.lookupAll(".table-cell")) {
                // Only a cell of the given column and row that is showing a TextField editor
                // qualifies. Returning false keeps the wait polling until such a cell exists.
                if (n instanceof TableCell<?, ?> c && c.getTableColumn() == col && c.getIndex() == row
                        && c.getGraphic() instanceof TextField f) {
                    // With null the editor's current text is committed unchanged.
                    if (text != null) f.setText(text);
                    f.fireEvent(new ActionEvent());
                    return true;
                }
            }
            return false;
        }));
    }

    private String label(Object ctrl, String name) {
        return Screens.onFx(() -> ((Label) Fx.field(ctrl, name)).getText());
    }

    /** Completes the sale, checks the receipt preview and closes it; returns the sale id. */
    private int complete(Object ctrl) {
        // Completing a sale opens a receipt window titled "Sale Completed — " followed by the sale
        // number.
        Fx.call(ctrl, "completeSale");
        Stage receipt = Fx.window("Sale Completed — ");
        String saleNumber = Screens.onFx(() -> receipt.getTitle().substring("Sale Completed — ".length()));
        Screens.onFx(() -> {
            // The receipt preview is rendered in a WebView.
            assertFalse(receipt.getScene().getRoot().lookupAll(".web-view").isEmpty(), "receipt preview");
            // Done also clears the cart for the next sale.
            Fx.button(receipt.getScene().getRoot(), "Done").fire();
            return null;
        });
        // MAX(id) picks the newest sale if a sale number were ever repeated.
        return ((Number) Fx.rows("SELECT MAX(id) FROM sales WHERE sale_number=?", saleNumber).get(0)[0]).intValue();
    }

    private Sale historyRow(Object ctrl, int saleId) {
        TabPane tabs = Fx.field(ctrl, "salesTabs");
        Tab history = Fx.field(ctrl, "tabSaleHistory");
        // Selecting the history tab lets its table load; the row is polled for until the new sale
        // is listed.
        Screens.onFx(() -> { tabs.getSelectionModel().select(history); return null; });
        TableView<Sale> t = Fx.field(ctrl, "historyTable");
        Sale[] row = new Sale[1];
        Fx.waitUntil("history row", () -> Screens.onFx(() -> {
            row[0] = t.getItems().stream().filter(s -> s.getId() == saleId).findFirst().orElse(null);
            return row[0] != null;
        }));
        return row[0];
    }

    private String statusShown(Object ctrl, Sale row) {
        TableColumn<Sale, String> col = Fx.field(ctrl, "hColStatus");
        // Reads the status text through the column's cell value, the same string the history
        // shows, such as "Partial Return".
        return Screens.onFx(() -> col.getCellObservableValue(row).getValue());
    }

    /** Makes a walk-in cash sale of the lines given as product, qty pairs; returns the sale id. */
    private int cashSale(Object ctrl, Object... lines) {
        // The arguments alternate between Product and quantity text, for example (a, "2", b, "1");
        // an odd count runs past the end of the array.
        for (int i = 0; i < lines.length; i += 2) addLine(ctrl, (Product) lines[i], (String) lines[i + 1]);
        return complete(ctrl);
    }

    /**
     * Database columns come back as assorted Number types, so they are compared as doubles.
     */
    private static double num(Object v) { return ((Number) v).doubleValue(); }

    // ── Jobs ─────────────────────────────────────────────────────────────

    @Test
    void saleWithLineDiscountAndTaxIsStoredLowersStockAndShowsInHistory() {
        TaxService taxes = new TaxService();
        Tax gst = new Tax();
        gst.setName(Fx.unique("GST"));
        gst.setRateType("PERCENT");
        gst.setRateValue(10);
        gst.setActive(true);
        // A 10% tax is saved for this test only; its id is kept so finally can delete it and other
        // tests see no tax.
        int taxId = taxes.save(gst, 1);
        try {
            taxes.setEnabled(true);
            // Shirt costs 100 with 10 in stock and cap costs 50 with 5, so selling 2 and 1 leaves
            // 8 and 4.
            Product a = Fx.product(Fx.unique("Shirt"), 100, 10);
            Product b = Fx.product(Fx.unique("Cap"), 50, 5);
            // The screen is opened once the cap, created last, is listed.
            Object ctrl = open(b);

            addLine(ctrl, a, "2");
            addLine(ctrl, b, "1");
            // Row 0 is the shirt line; "10%" is taken as a percentage, stored as discount_pct 10.
            lineDiscount(ctrl, 0, "10%");
            // 2×100 −10% = 180, + 50 = 230; GST 10% = 23 → 253, paid in cash.
            assertEquals("230", label(ctrl, "valSubtotal"));
            assertEquals("253", label(ctrl, "valGrandTotal"));
            // For a cash sale the amount paid is prefilled with the grand total.
            assertEquals("253", Screens.onFx(() -> ((TextField) Fx.field(ctrl, "amountPaidField")).getText()));

            int saleId = complete(ctrl);
            Object[] s = Fx.rows("SELECT subtotal, tax_amount, grand_total, amount_paid, payment_method, status "
                    + "FROM sales WHERE id=?", saleId).get(0);
            // The stored subtotal, tax and total match the screen: 230, 23 and 253, fully paid in
            // cash.
            assertEquals(230, num(s[0]), 0.001);
            assertEquals(23, num(s[1]), 0.001);
            assertEquals(253, num(s[2]), 0.001);
            assertEquals(253, num(s[3]), 0.001);
            assertEquals("CASH", s[4]);
            assertEquals("COMPLETED", s[5]);

            List<Object[]> items = Fx.rows("SELECT product_id, qty, discount_pct, subtotal FROM sale_items "
                    + "WHERE sale_id=? ORDER BY id", saleId);
            assertEquals(2, items.size());
            assertEquals(a.getId(), num(items.get(0)[0]), 0);
            assertEquals(10, num(items.get(0)[2]), 0.001);
            // Line subtotals are stored after the discount: 180 for the shirt and 50 for the cap.
            assertEquals(180, num(items.get(0)[3]), 0.001);
            assertEquals(b.getId(), num(items.get(1)[0]), 0);
            assertEquals(50, num(items.get(1)[3]), 0.001);

            // One sale_taxes row holds the named tax and its amount of 23.
            List<Object[]> taxLines = Fx.rows("SELECT tax_name, amount FROM sale_taxes WHERE sale_id=?", saleId);
            assertEquals(1, taxLines.size());
            assertEquals(gst.getName(), taxLines.get(0)[0]);
            assertEquals(23, num(taxLines.get(0)[1]), 0.001);

            assertEquals(8, Fx.stock(a), 0.001);
            assertEquals(4, Fx.stock(b), 0.001);
            assertTrue(cart(ctrl).isEmpty(), "Done clears the cart");

            // The history row carries the same 253 grand total and shows COMPLETED.
            Sale row = historyRow(ctrl, saleId);
            assertEquals(253, row.getGrandTotal(), 0.001);
            assertEquals("COMPLETED", statusShown(ctrl, row));
        } finally {
            taxes.delete(taxId);
        }
    }

    @Test
    void creditSaleToCustomerAddsToTheirKhata() {
        Customer c = Fx.customer(Fx.unique("Asif"));
        Product p = Fx.product(Fx.unique("Rice"), 300, 20);
        Object ctrl = open(p);
        ComboBox<Customer> cc = Fx.field(ctrl, "customerCombo");
        ComboBox<String> pay = Fx.field(ctrl, "paymentCombo");
        Screens.onFx(() -> {
            // The null test skips the combo's walk-in entry, which has no customer.
            cc.setValue(cc.getItems().stream().filter(x -> x != null && x.getId() == c.getId()).findFirst().orElseThrow());
            // A customer sale offers exactly these three payment methods, in this order.
            assertEquals(List.of("CASH", "CREDIT", "PARTIAL"), pay.getItems());
            pay.setValue("CREDIT");
            return null;
        });
        addLine(ctrl, p, "2");
        // With nothing paid, the change label shows the amount owed: 2 × 300 = 600.
        assertEquals("600", label(ctrl, "valChange"), "credit shows the amount owed");

        int saleId = complete(ctrl);
        // The cleared cart's walk-in stays when the cashier tabs through the customer field.
        Screens.onFx(() -> { cc.requestFocus(); ((TextField) Fx.field(ctrl, "qtyField")).requestFocus(); return null; });
        // After Done the customer field is back to walk-in, shown as a null value.
        assertNull(Screens.onFx(cc::getValue));
        Object[] s = Fx.rows("SELECT customer_id, payment_method, amount_paid, grand_total FROM sales WHERE id=?", saleId).get(0);
        assertEquals(c.getId(), num(s[0]), 0);
        assertEquals("CREDIT", s[1]);
        // A credit sale stores nothing paid and adds the full 600 to the customer's balance
        // through one credit transaction tied to the sale.
        assertEquals(0, num(s[2]), 0.001);
        assertEquals(600, new CustomerService().findById(c.getId()).getCreditBalance(), 0.001);
        assertEquals(1, Fx.count("SELECT COUNT(*) FROM credit_transactions WHERE customer_id=? AND sale_id=? AND amount=600",
                c.getId(), saleId));

        // History quick filter on the customer: only this sale, and the stats bar follows it.
        historyRow(ctrl, saleId);
        TextField custFilter = Fx.field(ctrl, "customerFilter");
        // Filtering the history by the unique customer name leaves only this sale.
        Screens.onFx(() -> { custFilter.setText(c.getName()); return null; });
        Fx.call(ctrl, "searchHistory");
        TableView<Sale> t = Fx.field(ctrl, "historyTable");
        assertEquals(List.of(saleId), Screens.onFx(() -> t.getItems().stream().map(Sale::getId).toList()));
        // The stats labels are updated separately, so the test polls until they show 1 transaction
        // and 600 on credit.
        Fx.waitUntil("stats", () -> "1".equals(label(ctrl, "lblStatsTxn")) && "600".equals(label(ctrl, "lblStatsCredit")));
        assertEquals("600", label(ctrl, "lblStatsTotal"));
    }

    @Test
    void creditSaleCanBeSpreadOverAnInstallmentPlan() {
        // Installments are switched on for this test only and restored afterwards.
        AppConfig.getInstance().set("feature.installments.enabled", "1");
        Customer c = Fx.customer(Fx.unique("Nadia"));
        Product p = Fx.product(Fx.unique("Fridge"), 3000, 5);
        Object ctrl = open(p);
        ComboBox<Customer> cc = Fx.field(ctrl, "customerCombo");
        CheckBox plan = Fx.field(ctrl, "chkInstallmentPlan");
        Screens.onFx(() -> {
            cc.setValue(cc.getItems().stream().filter(x -> x != null && x.getId() == c.getId()).findFirst().orElseThrow());
            ((ComboBox<String>) Fx.field(ctrl, "paymentCombo")).setValue("CREDIT");
            // The plan checkbox is only offered once a customer and CREDIT are chosen.
            assertTrue(plan.isVisible(), "offered for a customer's credit sale");
            plan.setSelected(true);
            return null;
        });
        addLine(ctrl, p, "1");
        Fx.callLater(ctrl, "completeSale");
        DialogPane dlg = Fx.dialog("plan dialog", d -> "Create Installment Plan".equals(Fx.title(d)));
        // The plan dialog's second button stays disabled until its preview is ready.
        Fx.waitUntil("preview", () -> Screens.onFx(() -> !dlg.lookupButton(dlg.getButtonTypes().get(1)).isDisabled()));
        Fx.press(dlg, "Create Plan");
        Stage receipt = Fx.window("Sale Completed — ");
        String saleNumber = Screens.onFx(() -> receipt.getTitle().substring("Sale Completed — ".length()));
        // The plan is checked against the sale found through the receipt title.
        int saleId = ((Number) Fx.rows("SELECT MAX(id) FROM sales WHERE sale_number=?", saleNumber).get(0)[0]).intValue();
        List<Object[]> plans = Fx.rows("SELECT customer_id, total_amount, num_installments, status FROM installment_plans WHERE sale_id=?", saleId);
        assertEquals(1, plans.size());
        assertEquals(c.getId(), num(plans.get(0)[0]), 0);
        // One fridge at 3000 is the plan's total; the dialog's defaults, left unchanged, give 3
        // installments.
        assertEquals(3000, num(plans.get(0)[1]), 0.001);
        assertEquals(3, num(plans.get(0)[2]), 0);
        assertEquals("ACTIVE", plans.get(0)[3]);
    }

    @Test
    void returningOneItemRestoresItsStockAndMarksTheReturnedTotal() {
        // Kettle 100 with 10 in stock, mug 40 with 10; the sale of 2 and 1 leaves 8 and 9.
        Product a = Fx.product(Fx.unique("Kettle"), 100, 10);
        Product b = Fx.product(Fx.unique("Mug"), 40, 10);
        Object ctrl = open(b);
        int saleId = cashSale(ctrl, a, "2", b, "1");
        Sale row = historyRow(ctrl, saleId);

        Fx.callLater(ctrl, "returnSale", row);
        DialogPane dlg = Fx.dialog("return dialog", d -> Fx.title(d).startsWith("Return Sale — "));
        Screens.onFx(() -> {
            // Each returnable line has a spinner in a GridPane. The label in column 0 of the same
            // row names its product, so only the kettle's spinner is set to return 1.
            for (Node n : dlg.lookupAll(".spinner")) {
                Spinner<Double> sp = (Spinner<Double>) n;
                GridPane g = (GridPane) sp.getParent();
                Label name = (Label) g.getChildren().stream()
                        .filter(x -> Objects.equals(GridPane.getColumnIndex(x), 0)
                                && Objects.equals(GridPane.getRowIndex(x), GridPane.getRowIndex(sp)))
                        .findFirst().orElseThrow();
                if (name.getText().equals(a.getNameEn())) sp.getValueFactory().setValue(1.0);
            }
            // The reason combo is found by its prompt text.
            for (Node n : dlg.lookupAll(".combo-box")) {
                if (n instanceof ComboBox<?> cb && "Select or type reason...".equals(cb.getPromptText()))
                    ((ComboBox<String>) cb).setValue("Damaged/Defective");
            }
            return null;
        });
        Fx.press(dlg, ButtonType.OK);
        // The confirmation's text starts with the return number.
        DialogPane done = Fx.dialog("return info", d -> d.getContentText() != null && d.getContentText().startsWith("Return RT-"));
        Fx.press(done, ButtonType.OK);

        // Kettle 8 + 1 = 9, and the mug stays at 9 because none was returned.
        assertEquals(9, Fx.stock(a), 0.001);
        assertEquals(9, Fx.stock(b), 0.001);
        Object[] s = Fx.rows("SELECT total_returned, status FROM sales WHERE id=?", saleId).get(0);
        // total_returned is 1 × 100. The sale row stays COMPLETED while the history shows "Partial
        // Return".
        assertEquals(100, num(s[0]), 0.001);
        assertEquals("COMPLETED", s[1]);
        assertEquals(1, Fx.count("SELECT COUNT(*) FROM sale_returns WHERE original_sale_id=?", saleId));
        Fx.waitUntil("history refresh", () -> "Partial Return".equals(statusShown(ctrl, historyRow(ctrl, saleId))));
    }

    @Test
    void voidingRestoresAllStock() {
        // Lamp has 6 and bulb 12 in stock; selling 3 and 5 leaves 3 and 7.
        Product a = Fx.product(Fx.unique("Lamp"), 250, 6);
        Product b = Fx.product(Fx.unique("Bulb"), 30, 12);
        Object ctrl = open(b);
        int saleId = cashSale(ctrl, a, "3", b, "5");
        assertEquals(3, Fx.stock(a), 0.001);
        Sale row = historyRow(ctrl, saleId);

        Fx.callLater(ctrl, "voidSale", row);
        DialogPane dlg = Fx.dialog("void dialog", d -> Fx.title(d).startsWith("Void Sale — "));
        Screens.onFx(() -> {
            ((TextArea) dlg.lookup(".text-area")).setText("Wrong items billed");
            return null;
        });
        Fx.press(dlg, ButtonType.OK);
        DialogPane done = Fx.dialog("void info", d -> d.getContentText() != null && d.getContentText().endsWith(" voided."));
        Fx.press(done, ButtonType.OK);

        // Voiding puts back every unit sold: 3 + 3 = 6 and 7 + 5 = 12.
        assertEquals(6, Fx.stock(a), 0.001);
        assertEquals(12, Fx.stock(b), 0.001);
        assertEquals("VOIDED", Fx.rows("SELECT status FROM sales WHERE id=?", saleId).get(0)[0]);
    }

    @Test
    void addingMoreThanTheStockAsksTheUnderStockChoice() {
        Product p = Fx.product(Fx.unique("Fan"), 80, 2);
        Object ctrl = open(p);

        // Selling below stock switched off: refused outright.
        ComboBox<Product> pc = Fx.field(ctrl, "productCombo");
        Screens.onFx(() -> {
            pc.setValue(pc.getItems().stream().filter(x -> x.getId() == p.getId()).findFirst().orElseThrow());
            ((TextField) Fx.field(ctrl, "qtyField")).setText("5");
            return null;
        });
        // 5 exceeds the 2 in stock, and with below-stock selling off the add is refused with the
        // available count.
        Fx.callLater(ctrl, "addToCart");
        DialogPane refused = Fx.dialog("insufficient stock", d -> d.getContentText() != null && d.getContentText().startsWith("Insufficient stock. Available: 2"));
        Fx.press(refused, ButtonType.OK);
        assertTrue(cart(ctrl).isEmpty());

        // Switched on: the cashier is asked; Cancel adds nothing, Sell Below Stock adds a flagged line.
        AppConfig.getInstance().set("feature.negative_stock_sale.enabled", "1");
        Fx.callLater(ctrl, "addToCart");
        DialogPane ask = Fx.dialog("under-stock choice", d -> "Insufficient Stock".equals(Fx.title(d)));
        // The question shows the requested and available quantities with the unit.
        assertTrue(Fx.text(ask).contains("Requested 5 pcs, available 2 pcs"), Fx.text(ask));
        Fx.press(ask, "Cancel");
        // The cart is checked only after the dialog has closed.
        Fx.waitUntil("dialog closed", () -> Screens.onFx(() -> ask.getScene() == null || !ask.getScene().getWindow().isShowing()));
        assertTrue(cart(ctrl).isEmpty());

        Fx.callLater(ctrl, "addToCart");
        Fx.press(Fx.dialog("under-stock choice", d -> "Insufficient Stock".equals(Fx.title(d))),
                "Continue — Sell Below Stock");
        Fx.waitUntil("line added", () -> cart(ctrl).size() == 1);
        assertTrue(cart(ctrl).get(0).isSoldBelowStock());

        int saleId = complete(ctrl);
        // Selling 5 from 2 in stock leaves 2 − 5 = −3.
        assertEquals(-3, Fx.stock(p), 0.001);
        // The sale row is flagged as sold below stock.
        assertEquals(1, num(Fx.rows("SELECT sold_below_stock FROM sales WHERE id=?", saleId).get(0)[0]), 0);
    }

    @Test
    void aPriceWithPaisaIsChargedAsIs() {
        Product p = Fx.product(Fx.unique("Biscuit"), 12.5, 10);
        Object ctrl = open(p);
        addLine(ctrl, p, "2");
        // A price with paisa is kept exactly: 2 × 12.5 = 25.
        assertEquals(12.5, cart(ctrl).get(0).getUnitPrice(), 0.001);
        assertEquals(25, cart(ctrl).get(0).getSubtotal(), 0.001);

        // Leaving the price and a flat discount of 2.5 as shown keeps them.
        lineDiscount(ctrl, 0, "2.5");
        // Committing the price and discount cells unchanged must not turn the shown price into a
        // custom override.
        cell(ctrl, "cartColPrice", 0, null);
        cell(ctrl, "cartColDisc", 0, null);
        assertEquals(12.5, cart(ctrl).get(0).getUnitPrice(), 0.001);
        assertFalse(cart(ctrl).get(0).isCustomPriceOverride());
        assertEquals(2.5, cart(ctrl).get(0).getDiscountFlat(), 0.001);
    }

    @Test
    void theNextCartChecksTheStockLeftByTheLastSale() {
        Product p = Fx.product(Fx.unique("Iron"), 900, 3);
        Object ctrl = open(p);
        // Selling 2 of the 3 leaves 1, so asking for 2 again is refused as "Available: 1". The
        // cart checks stock after the last sale, not the level seen when the screen opened.
        cashSale(ctrl, p, "2");
        ComboBox<Product> pc = Fx.field(ctrl, "productCombo");
        Screens.onFx(() -> {
            pc.setValue(pc.getItems().stream().filter(x -> x.getId() == p.getId()).findFirst().orElseThrow());
            ((TextField) Fx.field(ctrl, "qtyField")).setText("2");
            return null;
        });
        Fx.callLater(ctrl, "addToCart");
        Fx.press(Fx.dialog("insufficient stock", d -> d.getContentText() != null
                && d.getContentText().startsWith("Insufficient stock. Available: 1")), ButtonType.OK);
        assertTrue(cart(ctrl).isEmpty());
        assertEquals(1, Fx.stock(p), 0.001);
    }

    @Test
    void packUnitLineIsPricedPerPackAndTakesBaseUnitsFromStock() {
        // Multi-unit selling is switched on for this test only.
        AppConfig.getInstance().set("feature.multi_unit.enabled", "1");
        Product p = Fx.product(Fx.unique("Soda"), 100, 30);
        ProductUnit box = new ProductUnit();
        box.setProductId(p.getId());
        box.setUnitName("Box");
        // A Box holds 12 base units and sells for 1100 a box.
        box.setConversionToBase(12);
        box.setSellingPrice(1100);
        box.setSortOrder(1);
        box.setActive(true);
        // The insert gives the box an id, which is used to pick it in the unit combo.
        new ProductUnitDao().insert(box);
        Object ctrl = open(p);

        ComboBox<Product> pc = Fx.field(ctrl, "productCombo");
        ComboBox<ProductUnit> units = Fx.field(ctrl, "unitCombo");
        TextField rate = Fx.field(ctrl, "unitSellPriceField");
        Screens.onFx(() -> {
            pc.setValue(pc.getItems().stream().filter(x -> x.getId() == p.getId()).findFirst().orElseThrow());
            assertTrue(units.isVisible());
            // The rate field shows the base price of 100 until Box is chosen, then 1100.
            assertEquals("100", rate.getText());
            units.setValue(units.getItems().stream().filter(u -> u.getId() == box.getId()).findFirst().orElseThrow());
            assertEquals("1100", rate.getText());
            ((TextField) Fx.field(ctrl, "qtyField")).setText("2");
            return null;
        });
        Fx.call(ctrl, "addToCart");
        // 2 boxes × 1100 = 2,200, shown with a grouping separator.
        assertEquals("2,200", label(ctrl, "valGrandTotal"));

        int saleId = complete(ctrl);
        // The line stores the pack unit, its conversion of 12, a quantity of 2 packs and the
        // per-pack price. Stock drops by base units: 30 − 2 × 12 = 6.
        Object[] line = Fx.rows("SELECT unit, unit_id, conversion_factor, qty, unit_price FROM sale_items WHERE sale_id=?", saleId).get(0);
        assertEquals("Box", line[0]);
        assertEquals(box.getId(), num(line[1]), 0);
        assertEquals(12, num(line[2]), 0.001);
        assertEquals(2, num(line[3]), 0.001);
        assertEquals(1100, num(line[4]), 0.001);
        assertEquals(6, Fx.stock(p), 0.001);
    }

    @Test
    void scannedBarcodeAddsOneOfTheProductEachTime() {
        // A fresh code for each run, so no other product shares the barcode.
        String code = "89" + System.nanoTime() % 100_000_000L;
        Product p = new Product();
        p.setNameEn(Fx.unique("Biscuit"));
        p.setUnit("pcs");
        p.setSellingPrice(35);
        p.setStockQty(40);
        p.setBarcode(code);
        p.setActive(true);
        new com.bralaria.pos.service.ProductService().saveProduct(p);
        Object ctrl = open(p);

        // The same code scanned twice merges into one line of quantity 2, so the total is 2 × 35 =
        // 70.
        Fx.call(ctrl, "handleScannedBarcode", code);
        Fx.call(ctrl, "handleScannedBarcode", code);
        List<SaleItem> lines = cart(ctrl);
        assertEquals(1, lines.size());
        assertEquals(p.getId(), lines.get(0).getProductId());
        assertEquals(2, lines.get(0).getQty(), 0.001);
        assertEquals("70", label(ctrl, "valGrandTotal"));

        // An unknown code raises a warning and leaves the cart as it was.
        Fx.callLater(ctrl, "handleScannedBarcode", "NO-SUCH-CODE");
        Fx.press(Fx.dialog("no match", d -> "No product matches barcode: NO-SUCH-CODE".equals(d.getContentText())),
                ButtonType.OK);
        assertEquals(1, cart(ctrl).size());
    }

    @Test
    void productCodeTypedByAScannerWithShiftBeforeCapitalsAddsTheProduct() {
        Product p = Fx.product(Fx.unique("Torch"), 250, 5);
        // The product code the save generated is read back from the database.
        String code = (String) Fx.rows("SELECT product_code FROM products WHERE id=?", p.getId()).get(0)[0];
        AppConfig.getInstance().set("feature.barcode.enabled", "true");
        Object ctrl = open(p);
        // A keyboard-style scanner: a Shift press before each capital letter, all at once, then Enter.
        Platform.runLater(() -> {
            for (char c : code.toCharArray()) {
                boolean cap = Character.isUpperCase(c);
                if (cap) key(KeyCode.SHIFT, "", true);
                key(c == '-' ? KeyCode.MINUS : KeyCode.getKeyCode(String.valueOf(c)), String.valueOf(c), cap);
            }
            key(KeyCode.ENTER, "\r", false);
        });
        Fx.waitUntil("scanned line", () -> cart(ctrl).size() == 1);
        assertEquals(p.getId(), cart(ctrl).get(0).getProductId());
    }

    @Test
    void aScanAfterTheSidebarReopenedThePosIsHandledOnce() throws Exception {
        AppConfig.getInstance().set("feature.barcode.enabled", "true");
        // The main layout is loaded so the sidebar can open the POS, leave it and open it again.
        com.bralaria.pos.ui.controllers.MainLayoutController main = Screens.show(stage, "MainLayout.fxml");
        try {
            Screens.onFx(() -> { main.navigateTo("Sales.fxml"); main.navigateTo("Dashboard.fxml"); main.navigateTo("Sales.fxml"); return null; });
            Platform.runLater(() -> {
                // Keys carry only their text, with an UNDEFINED key code.
                for (char c : "ABC-77777".toCharArray()) key(KeyCode.UNDEFINED, String.valueOf(c), false);
                key(KeyCode.ENTER, "\r", false);
            });
            java.util.function.Predicate<DialogPane> warning = d -> "No product matches barcode: ABC-77777".equals(d.getContentText());
            Fx.press(Fx.dialog("no match", warning), ButtonType.OK);
            // Gives a second scan handler time to raise a second warning before the windows are
            // checked.
            Thread.sleep(500);
            // Any other showing dialog with the same warning text means the scan was handled
            // twice.
            assertFalse(Screens.onFx(() -> javafx.stage.Window.getWindows().stream().anyMatch(w -> w.isShowing()
                    && w.getScene().getRoot() instanceof DialogPane d && warning.test(d))), "a second warning");
        } finally {
            // Stopped in finally even when the assertion fails.
            main.shutdownConnectivityChecker();
        }
    }

    private void key(KeyCode code, String text, boolean shift) {
        // A KEY_PRESSED event carries the character in its text and CHAR_UNDEFINED as its
        // character, with only the Shift modifier settable.
        Event.fireEvent(stage.getScene(), new KeyEvent(KeyEvent.KEY_PRESSED, KeyEvent.CHAR_UNDEFINED, text, code, shift, false, false, false));
    }

    @Test
    void leavingTheCustomerFieldKeepsTheCustomerAfterASearchAndWalkInOnceChosen() {
        Customer c = Fx.customer(Fx.unique("Zara"));
        Product p = Fx.product(Fx.unique("Pin"), 10, 5);
        Object ctrl = open(p);
        ComboBox<Customer> cc = Fx.field(ctrl, "customerCombo");
        TextField qty = Fx.field(ctrl, "qtyField");
        Screens.onFx(() -> {
            // A customer is chosen, then "Za" is typed into the editor as a search before focus
            // leaves the field.
            cc.setValue(cc.getItems().stream().filter(x -> x != null && x.getId() == c.getId()).findFirst().orElseThrow());
            cc.requestFocus();
            cc.getEditor().setText("Za");
            return null;
        });
        Screens.onFx(() -> { qty.requestFocus(); return null; });
        // Leaving after a partial search keeps the chosen customer.
        assertEquals(c.getId(), Screens.onFx(() -> cc.getValue().getId()));

        // The walk-in entry, first in the list, chosen in the field.
        Screens.onFx(() -> { cc.requestFocus(); cc.getSelectionModel().select(0); return null; });
        Screens.onFx(() -> { qty.requestFocus(); return null; });
        assertNull(Screens.onFx(cc::getValue));
    }

    @Test
    void emptyCartCannotBeCompleted() {
        Product p = Fx.product(Fx.unique("Pen"), 10, 5);
        Object ctrl = open(p);
        // The sales count is taken before and after, showing that the refused completion stored
        // nothing.
        int before = Fx.count("SELECT COUNT(*) FROM sales");
        Fx.callLater(ctrl, "completeSale");
        Fx.press(Fx.dialog("empty cart", d -> "Cart is empty.".equals(d.getContentText())), ButtonType.OK);
        assertEquals(before, Fx.count("SELECT COUNT(*) FROM sales"));
    }

    @Test
    void paymentRulesRefuseWalkInCreditAndAPartialThatIsNotPartial() {
        Customer c = Fx.customer(Fx.unique("Bilal"));
        // Soap costs 60, so 2 make a total of 120.
        Product p = Fx.product(Fx.unique("Soap"), 60, 50);
        Object ctrl = open(p);
        int before = Fx.count("SELECT COUNT(*) FROM sales");
        addLine(ctrl, p, "2");
        ComboBox<String> pay = Fx.field(ctrl, "paymentCombo");
        // CREDIT with no customer chosen is refused with a demand to pay by cash.
        Screens.onFx(() -> { pay.setValue("CREDIT"); return null; });
        Fx.callLater(ctrl, "completeSale");
        Fx.press(Fx.dialog("walk-in credit", d -> d.getContentText() != null && d.getContentText().contains("must pay by CASH")), ButtonType.OK);

        ComboBox<Customer> cc = Fx.field(ctrl, "customerCombo");
        TextField paid = Fx.field(ctrl, "amountPaidField");
        Screens.onFx(() -> {
            cc.setValue(cc.getItems().stream().filter(x -> x != null && x.getId() == c.getId()).findFirst().orElseThrow());
            pay.setValue("PARTIAL");
            paid.setText("120");   // the whole total is not a partial payment
            return null;
        });
        Fx.callLater(ctrl, "completeSale");
        // The partial-payment bounds are checked before any sale is stored.
        Fx.press(Fx.dialog("partial bounds", d -> d.getContentText() != null && d.getContentText().startsWith("For partial payment")), ButtonType.OK);
        assertEquals(before, Fx.count("SELECT COUNT(*) FROM sales"));

        // Paying 50 of 120 as PARTIAL stores 50 paid and leaves 120 − 50 = 70 on the customer's
        // balance.
        Screens.onFx(() -> { paid.setText("50"); return null; });
        int saleId = complete(ctrl);
        Object[] s = Fx.rows("SELECT payment_method, amount_paid FROM sales WHERE id=?", saleId).get(0);
        assertEquals("PARTIAL", s[0]);
        assertEquals(50, num(s[1]), 0.001);
        assertEquals(70, new CustomerService().findById(c.getId()).getCreditBalance(), 0.001);
    }

    @Test
    void exchangeSwapsStockAndRaisesTheSaleAndInvoiceOpens() {
        Product a = Fx.product(Fx.unique("Shoe"), 100, 10);
        Product b = Fx.product(Fx.unique("Boot"), 150, 10);
        Object ctrl = open(b);
        // Selling 2 shoes at 100 leaves 8 shoes and 10 boots.
        int saleId = cashSale(ctrl, a, "2");
        Sale row = historyRow(ctrl, saleId);

        Fx.callLater(ctrl, "exchangeSale", row);
        DialogPane dlg = Fx.dialog("exchange dialog", d -> Fx.title(d).startsWith("Exchange \u2014 "));
        Screens.onFx(() -> {
            ((Spinner<Double>) dlg.lookup(".spinner")).getValueFactory().setValue(1.0);
            for (Node n : dlg.lookupAll(".combo-box")) {
                // The boot is chosen as the replacement in the product search combo.
                if (n instanceof ComboBox<?> cb && "Search product...".equals(cb.getPromptText())) {
                    ComboBox<Product> pc = (ComboBox<Product>) cb;
                    pc.setValue(pc.getItems().stream().filter(x -> x.getId() == b.getId()).findFirst().orElseThrow());
                }
                if (n instanceof ComboBox<?> cb && "Select or type reason...".equals(cb.getPromptText()))
                    ((ComboBox<String>) cb).setValue("Product Exchange");
            }
            // CREDIT is tried first, to check that a walk-in cannot leave the difference owing.
            payBy(dlg, "CREDIT");
            // Add puts the chosen replacement into the exchange.
            Fx.button(dlg, "Add").fire();
            return null;
        });
        // A walk-in cannot leave the difference on credit.
        Platform.runLater(() -> ((Button) dlg.lookupButton(ButtonType.OK)).fire());
        Fx.press(Fx.dialog("walk-in credit", d -> d.getContentText() != null
                && d.getContentText().startsWith("Walk-in customer must pay full amount")), ButtonType.OK);
        Screens.onFx(() -> { payBy(dlg, "CASH"); return null; });
        // After switching to CASH, OK completes the exchange.
        Fx.press(dlg, ButtonType.OK);
        DialogPane done = Fx.dialog("exchange info", d -> d.getContentText() != null
                && d.getContentText().startsWith("Exchange EX-"));
        // The customer pays the difference: boot 150 − shoe 100 = 50.
        assertTrue(done.getContentText().endsWith("Customer pays: 50"), done.getContentText());
        Fx.press(done, ButtonType.OK);
        Stage invoice = Fx.window("Invoice — ");
        // The invoice window shows the invoice in a WebView.
        assertNotNull(Screens.onFx(() -> invoice.getScene().getRoot().lookup(".web-view")));

        // Shoe 8 + 1 = 9 and boot 10 − 1 = 9.
        assertEquals(9, Fx.stock(a), 0.001);
        assertEquals(9, Fx.stock(b), 0.001);
        Object[] s = Fx.rows("SELECT grand_total, total_exchanged, amount_paid FROM sales WHERE id=?", saleId).get(0);
        // The grand total rises from 200 to 250, with 50 recorded as exchanged and 250 paid.
        assertEquals(250, num(s[0]), 0.001);
        assertEquals(50, num(s[1]), 0.001);
        assertEquals(250, num(s[2]), 0.001);
        Fx.waitUntil("history refresh", () -> "Exchanged".equals(statusShown(ctrl, historyRow(ctrl, saleId))));

        // Of the 2 sold, the one exchanged can no longer be returned.
        Fx.callLater(ctrl, "returnSale", historyRow(ctrl, saleId));
        DialogPane ret = Fx.dialog("return dialog", d -> Fx.title(d).startsWith("Return Sale — "));
        // Of the 2 shoes sold, 1 was exchanged, so at most 1 can still be returned.
        assertEquals(1, Screens.onFx(() -> ((SpinnerValueFactory.DoubleSpinnerValueFactory)
                ((Spinner<Double>) ret.lookup(".spinner")).getValueFactory()).getMax()), 0.001);
        Fx.press(ret, ButtonType.CANCEL);
    }

    /** Chooses the exchange dialog's payment method. */
    private static void payBy(DialogPane dlg, String method) {
        // The payment combo is the one whose items are exactly CASH and CREDIT.
        for (Node n : dlg.lookupAll(".combo-box")) {
            if (n instanceof ComboBox<?> cb && List.of("CASH", "CREDIT").equals(cb.getItems()))
                ((ComboBox<String>) cb).setValue(method);
        }
    }

    @Test
    void advanceSaleIsRecordedPendingAndFulfilledFromHistory() {
        // Advance sales are switched on for this test only.
        AppConfig.getInstance().set("pos.advance.sale.enabled", "true");
        Product p = Fx.product(Fx.unique("Heater"), 2000, 1);
        Object ctrl = open(p);
        Screens.onFx(() -> { ((CheckBox) Fx.field(ctrl, "chkAdvanceSale")).setSelected(true); return null; });
        int saleId = cashSale(ctrl, p, "3");
        // An advance sale of 3 goes through with only 1 in stock, leaving 1 − 3 = −2, even though
        // below-stock selling is off.
        assertEquals(-2, Fx.stock(p), 0.001);
        // The line is stored as an advance with a PENDING fulfilment.
        Object[] line = Fx.rows("SELECT is_advance, fulfillment_status FROM sale_items WHERE sale_id=?", saleId).get(0);
        assertEquals(1, num(line[0]), 0);
        assertEquals("PENDING", line[1]);
        Sale row = historyRow(ctrl, saleId);
        assertEquals("Advance (Pending)", statusShown(ctrl, row));

        Fx.callLater(ctrl, "fulfillAdvanceSale", row);
        // Confirming the fulfil dialog with its defaults fulfils all 3 units.
        Fx.press(Fx.dialog("fulfil dialog", d -> Fx.title(d).startsWith("Fulfill Advance Items — ")), ButtonType.OK);
        Fx.press(Fx.dialog("fulfilled", d -> "Advance items fulfilled successfully.".equals(d.getContentText())), ButtonType.OK);

        line = Fx.rows("SELECT fulfilled_qty, fulfillment_status FROM sale_items WHERE sale_id=?", saleId).get(0);
        assertEquals(3, num(line[0]), 0.001);
        assertEquals("FULFILLED", line[1]);
        // Once fulfilled, the history status changes to "Fulfilled" after its refresh.
        Fx.waitUntil("history refresh", () -> "Fulfilled".equals(statusShown(ctrl, historyRow(ctrl, saleId))));
    }
}
