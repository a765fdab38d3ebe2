/*
 * Drives the sale-orders screen end to end against the database: an order is created through the
 * dialog or saved through the service, handed to the POS screen with sellOrder, and sold there,
 * after which the sale rows, order status and stock are checked. sellOrder is expected to leave
 * the order's id in SessionManager as the pending sale order, and Sales.fxml, shown next on the
 * same stage, must pick up that cart and customer, so the handover depends on that call order. The
 * other tests cover a pack unit carried through to the sale, a cleared cart that must not close
 * the order, and the list's date filters, view, cancel and delete. Every screen is shown on the
 * stage kept from the start method, and the other windows are tidied after each test.
 */
package com.bralaria.pos.ui.sales;

import com.bralaria.pos.Screens;
import com.bralaria.pos.app.SessionManager;
import com.bralaria.pos.dao.ProductUnitDao;
import com.bralaria.pos.model.Customer;
import com.bralaria.pos.model.Product;
import com.bralaria.pos.model.ProductUnit;
import com.bralaria.pos.model.SaleItem;
import com.bralaria.pos.model.SaleOrder;
import com.bralaria.pos.model.SaleOrderItem;
import com.bralaria.pos.service.SaleOrderService;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

import java.time.LocalDate;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The Sale Orders screen (SaleOrders.fxml) and its hand-over to the POS screen. */
@ExtendWith(ApplicationExtension.class)
class SaleOrdersScreenTest {

    /**
     * Stage handed in by the TestFX start method; each screen under test is shown on it, and the
     * after-each step keeps it while tidying the rest.
     */
    private Stage stage;

    @BeforeAll
    static void signIn() {
        // Runs once before any test, so every screen opens with the admin already signed in.
        Screens.signInAdmin();
    }

    @Start
    void start(Stage stage) {
        this.stage = stage;
    }

    @AfterEach
    void tidy() {
        Fx.closeOthers(stage);
    }

    /**
     * Query columns come back as boxed numbers whose exact type is not fixed (an id may be Integer
     * or Long), so each is widened to double before assertEquals compares it with a delta.
     */
    private static double num(Object v) { return ((Number) v).doubleValue(); }

    /**
     * Snapshot of the orders table: the items are copied inside Screens.onFx, so later stream
     * checks work on a fixed list even if the screen reloads the table afterwards.
     */
    private List<SaleOrder> shown(Object ctrl) {
        TableView<SaleOrder> t = Fx.field(ctrl, "soTable");
        return Screens.onFx(() -> List.copyOf(t.getItems()));
    }

    /**
     * Returns the first non-null entry that matches, skipping any null placeholder in the combo's
     * list; with no match, orElseThrow fails the test with NoSuchElementException instead of
     * leaving the combo unset.
     */
    private static <T> T pick(ComboBox<T> cb, java.util.function.Predicate<T> match) {
        return cb.getItems().stream().filter(x -> x != null && match.test(x)).findFirst().orElseThrow();
    }

    @Test
    @SuppressWarnings("unchecked")
    void orderWithTwoItemsIsCreatedAndSellsAsTheSameItems() {
        Customer c = Fx.customer(Fx.unique("Zara"));
        Product a = Fx.product(Fx.unique("Blanket"), 900, 10);
        Product b = Fx.product(Fx.unique("Pillow"), 350, 10);
        Object ctrl = Screens.show(stage, "SaleOrders.fxml");

        // Create SO through the dialog: customer, two products with quantities.
        Fx.callLater(ctrl, "createSO");
        DialogPane dlg = Fx.dialog("create dialog", d -> "Create Sale Order".equals(Fx.title(d)));
        Screens.onFx(() -> {
            ComboBox<Customer> cust = null;
            ComboBox<Product> prod = null;
            TextField qty = null;
            for (Node n : dlg.lookupAll(".combo-box")) {
                // Controls are told apart by prompt text; if a prompt changes, the variable stays
                // null and the setValue or setText calls below throw NullPointerException.
                if (n instanceof ComboBox<?> cb && "Select Customer".equals(cb.getPromptText())) cust = (ComboBox<Customer>) cb;
                if (n instanceof ComboBox<?> cb && "Add Product".equals(cb.getPromptText())) prod = (ComboBox<Product>) cb;
            }
            for (Node n : dlg.lookupAll(".text-field")) {
                if (n instanceof TextField tf && "Qty".equals(tf.getPromptText())) qty = tf;
            }
            // Customer and products are matched by id, because their names carry generated
            // suffixes and the combo holds its own objects, not the ones created above.
            cust.setValue(pick(cust, x -> x.getId() == c.getId()));
            prod.setValue(pick(prod, x -> x.getId() == a.getId()));
            qty.setText("2");
            // Each "+" adds the product and quantity chosen at that moment, so the second product
            // and quantity are set before the second press; the order ends with 2 of a and 3 of b.
            Fx.button(dlg, "+").fire();
            prod.setValue(pick(prod, x -> x.getId() == b.getId()));
            qty.setText("3");
            Fx.button(dlg, "+").fire();
            return null;
        });
        Fx.press(dlg, ButtonType.OK);
        DialogPane saved = Fx.dialog("saved info", d -> d.getContentText() != null
                && d.getContentText().startsWith("Sale order saved successfully"));
        // The order number is the message from "SO-" to its end; without "SO-", indexOf returns -1
        // and substring throws.
        String soNumber = Screens.onFx(() -> saved.getContentText().substring(saved.getContentText().indexOf("SO-")));
        Fx.press(saved, ButtonType.OK);

        SaleOrder row = shown(ctrl).stream().filter(s -> soNumber.equals(s.getSoNumber())).findFirst().orElseThrow();
        assertEquals("PENDING", row.getStatus());
        // Total is 900 × 2 + 350 × 3 = 1800 + 1050 = 2850.
        assertEquals(900 * 2 + 350 * 3, row.getTotalAmount(), 0.001);
        // The stored order items give the product, quantity and price that each sale line is
        // compared with further down.
        List<SaleOrderItem> ordered = new SaleOrderService().findItems(row.getId());
        assertEquals(2, ordered.size());

        // Sell: the order's cart and customer are handed to the POS screen (opened here as the
        // main layout would).
        SessionManager.getInstance().setMainLayoutController(null);
        // The pending id checked next is what ties the POS screen opened after it to this order.
        Fx.call(ctrl, "sellOrder", row);
        assertEquals(row.getId(), SessionManager.getInstance().getPendingSaleOrderId());
        Object pos = Screens.show(stage, "Sales.fxml");
        ComboBox<Product> pc = Fx.field(pos, "productCombo");
        // The cart and customer are checked only once the product list is non-empty; checking
        // earlier could see a POS screen that has not finished loading.
        Fx.waitUntil("POS loaded", () -> Screens.onFx(() -> !pc.getItems().isEmpty()));
        TableView<SaleItem> cart = Fx.field(pos, "cartTable");
        ComboBox<Customer> cc = Fx.field(pos, "customerCombo");
        Screens.onFx(() -> {
            // Two cart lines and the order's customer show the order was carried over, not entered
            // again.
            assertEquals(2, cart.getItems().size());
            assertEquals(c.getId(), cc.getValue().getId());
            return null;
        });

        Fx.call(pos, "completeSale");
        Stage receipt = Fx.window("Sale Completed — ");
        // The sale number is the receipt window's title with the fixed "Sale Completed — " prefix
        // cut off.
        String saleNumber = Screens.onFx(() -> receipt.getTitle().substring("Sale Completed — ".length()));
        Screens.onFx(() -> { Fx.button(receipt.getScene().getRoot(), "Done").fire(); return null; });
        // MAX(id) picks the newest sale with that number, so a single row comes back even if the
        // number repeats.
        int saleId = ((Number) Fx.rows("SELECT MAX(id) FROM sales WHERE sale_number=?", saleNumber).get(0)[0]).intValue();

        List<Object[]> sold = Fx.rows("SELECT product_id, qty, unit_price FROM sale_items WHERE sale_id=? ORDER BY id", saleId);
        assertEquals(2, sold.size());
        // Both lists are in insertion order (sale_items by id), so sale line i is compared with
        // order line i: product, quantity and unit price must match.
        for (int i = 0; i < 2; i++) {
            assertEquals(ordered.get(i).getProductId(), num(sold.get(i)[0]), 0);
            assertEquals(ordered.get(i).getQtyOrdered(), num(sold.get(i)[1]), 0.001);
            assertEquals(ordered.get(i).getUnitPrice(), num(sold.get(i)[2]), 0.001);
        }
        assertEquals(c.getId(), num(Fx.rows("SELECT customer_id FROM sales WHERE id=?", saleId).get(0)[0]), 0);
        SaleOrder after = new SaleOrderService().findById(row.getId());
        // Completing the sale closes the order: status SOLD, its sale id set to the new sale, and
        // the pending id back to 0 so a later sale does not pick it up.
        assertEquals("SOLD", after.getStatus());
        assertEquals(saleId, after.getSaleId());
        assertEquals(0, SessionManager.getInstance().getPendingSaleOrderId());
        // Both products started with 10 in stock: 10 − 2 = 8 and 10 − 3 = 7.
        assertEquals(8, Fx.stock(a), 0.001);
        assertEquals(7, Fx.stock(b), 0.001);
    }

    /**
     * An order line in a 12-piece Box unit is saved directly through the service and sold without
     * the create dialog, to check that the unit, unit id and conversion factor reach sale_items.
     */
    @Test
    void orderTakenInAPackUnitSellsInThatUnit() {
        Customer c = Fx.customer(Fx.unique("Omar"));
        Product p = Fx.product(Fx.unique("Juice"), 100, 30);
        // The Box unit is stored first so its id can be put on the order line below.
        ProductUnit box = new ProductUnit();
        box.setProductId(p.getId());
        box.setUnitName("Box");
        box.setConversionToBase(12);
        box.setSellingPrice(1100);
        box.setActive(true);
        new ProductUnitDao().insert(box);

        // Order line for 2 boxes at 1100 each; the price is per box, not 12 × 100 = 1200.
        SaleOrderItem it = new SaleOrderItem();
        it.setProductId(p.getId());
        it.setProductName(p.getNameEn());
        it.setUnit("Box");
        it.setUnitId(box.getId());
        it.setConversionFactor(12);
        it.setQtyOrdered(2);
        it.setUnitPrice(1100);
        SaleOrder so = new SaleOrder();
        so.setCustomerId(c.getId());
        so.setCustomerName(c.getName());
        so.setOrderDate(LocalDate.now() + " 11:00:00");
        // 2 boxes × 1100 = 2200.
        so.setTotalAmount(2200);
        so.setCreatedBy(1);
        so.setItems(List.of(it));
        new SaleOrderService().save(so);

        Object ctrl = Screens.show(stage, "SaleOrders.fxml");
        SessionManager.getInstance().setMainLayoutController(null);
        Fx.call(ctrl, "sellOrder", new SaleOrderService().findById(so.getId()));
        Object pos = Screens.show(stage, "Sales.fxml");
        ComboBox<Product> pc = Fx.field(pos, "productCombo");
        Fx.waitUntil("POS loaded", () -> Screens.onFx(() -> !pc.getItems().isEmpty()));
        Fx.call(pos, "completeSale");
        Stage receipt = Fx.window("Sale Completed — ");
        String saleNumber = Screens.onFx(() -> receipt.getTitle().substring("Sale Completed — ".length()));
        int saleId = ((Number) Fx.rows("SELECT MAX(id) FROM sales WHERE sale_number=?", saleNumber).get(0)[0]).intValue();

        // Only one line was ordered, so the first sale_items row is the Box line.
        Object[] line = Fx.rows("SELECT unit, unit_id, conversion_factor, qty, subtotal FROM sale_items WHERE sale_id=?", saleId).get(0);
        assertEquals("Box", line[0]);
        assertEquals(box.getId(), num(line[1]), 0);
        assertEquals(12, num(line[2]), 0.001);
        assertEquals(2, num(line[3]), 0.001);
        // The subtotal stays at 2 × 1100 = 2200 from the box price, while stock falls in base
        // pieces.
        assertEquals(2200, num(line[4]), 0.001);
        // 2 boxes × 12 = 24 pieces taken from 30 leaves 6.
        assertEquals(30 - 24, Fx.stock(p), 0.001, "two boxes of twelve leave stock");
    }

    /**
     * Saves a one-line order for a single unit at the product's selling price, with subtotal and
     * total equal to that price, for tests that need a pending order without the dialog; the saved
     * object is returned so callers can use its id.
     */
    private SaleOrder order(Customer c, Product p, String orderDate) {
        SaleOrderItem it = new SaleOrderItem();
        it.setProductId(p.getId());
        it.setProductName(p.getNameEn());
        it.setUnit(p.getUnit());
        it.setQtyOrdered(1);
        it.setUnitPrice(p.getSellingPrice());
        it.setSubtotal(p.getSellingPrice());
        SaleOrder so = new SaleOrder();
        so.setCustomerId(c.getId());
        so.setCustomerName(c.getName());
        so.setOrderDate(orderDate);
        so.setTotalAmount(p.getSellingPrice());
        so.setCreatedBy(1);
        so.setItems(List.of(it));
        new SaleOrderService().save(so);
        return so;
    }

    /**
     * A pending order loaded into the POS cart and then cleared must not be closed by the
     * unrelated sale that follows.
     */
    @Test
    void orderWhoseCartIsClearedIsNotMarkedSoldByTheNextSale() {
        Customer c = Fx.customer(Fx.unique("Sana"));
        Product ordered = Fx.product(Fx.unique("Kettle"), 1500, 5);
        Product other = Fx.product(Fx.unique("Cup"), 80, 10);
        SaleOrder so = order(c, ordered, LocalDate.now() + " 12:00:00");
        Object ctrl = Screens.show(stage, "SaleOrders.fxml");
        SessionManager.getInstance().setMainLayoutController(null);
        Fx.call(ctrl, "sellOrder", new SaleOrderService().findById(so.getId()));
        Object pos = Screens.show(stage, "Sales.fxml");
        ComboBox<Product> pc = Fx.field(pos, "productCombo");
        // Waits for the Cup itself rather than any product, since it is picked from the combo
        // next.
        Fx.waitUntil("POS loaded", () -> Screens.onFx(() -> pc.getItems().stream().anyMatch(p -> p.getId() == other.getId())));

        // Clear Cart, then a walk-in sale of other goods.
        Fx.call(pos, "clearCart");
        // After Clear Cart, the only line added is one Cup.
        Screens.onFx(() -> {
            pc.setValue(pick(pc, p -> p.getId() == other.getId()));
            ((TextField) Fx.field(pos, "qtyField")).setText("1");
            return null;
        });
        Fx.call(pos, "addToCart");
        Fx.call(pos, "completeSale");
        Fx.window("Sale Completed — ");
        SaleOrder after = new SaleOrderService().findById(so.getId());
        // The walk-in sale leaves the order untouched: still PENDING and with no sale id.
        assertEquals("PENDING", after.getStatus());
        assertNull(after.getSaleId());
    }

    @Test
    void dateFiltersViewCancelAndDelete() {
        Customer c = Fx.customer(Fx.unique("Hina"));
        Product p = Fx.product(Fx.unique("Vase"), 120, 4);
        String now = LocalDate.now() + " 10:00:00";
        SaleOrder keep = order(c, p, now);
        SaleOrder gone = order(c, p, now);
        // Dated on day 1 two months back, so it never falls on today and must be hidden by the
        // today filter.
        SaleOrder old = order(c, p, LocalDate.now().minusMonths(2).withDayOfMonth(1) + " 09:00:00");
        Object ctrl = Screens.show(stage, "SaleOrders.fxml");

        // keep and gone are both dated today, so both must appear and old must not.
        Fx.call(ctrl, "filterToday");
        List<Integer> today = shown(ctrl).stream().map(SaleOrder::getId).toList();
        assertTrue(today.containsAll(List.of(keep.getId(), gone.getId())));
        assertFalse(today.contains(old.getId()));
        Fx.call(ctrl, "filterAll");
        assertTrue(shown(ctrl).stream().anyMatch(s -> s.getId() == old.getId()));

        // The view dialog is found by its title ending in the order number, then closed.
        Fx.callLater(ctrl, "viewOrder", keep);
        Fx.press(Fx.dialog("view", d -> Fx.title(d).endsWith(keep.getSoNumber())), ButtonType.CLOSE);

        // Cancelling asks for confirmation and then reports success; the order is kept and stored
        // as CANCELLED, not removed.
        Fx.callLater(ctrl, "cancelOrder", keep);
        Fx.press(Fx.dialog("confirm cancel", d -> "Cancel this sale order?".equals(d.getContentText())), ButtonType.YES);
        Fx.press(Fx.dialog("cancelled", d -> "Sale order cancelled".equals(d.getContentText())), ButtonType.OK);
        assertEquals("CANCELLED", new SaleOrderService().findById(keep.getId()).getStatus());

        // Deleting removes the order and its sale_order_items rows and drops it from the table,
        // while the cancelled order stays listed with its new status.
        Fx.callLater(ctrl, "deleteOrder", gone);
        Fx.press(Fx.dialog("confirm delete", d -> d.getContentText() != null
                && d.getContentText().startsWith("Delete this sale order?")), ButtonType.YES);
        Fx.press(Fx.dialog("deleted", d -> "Sale order deleted".equals(d.getContentText())), ButtonType.OK);
        assertNull(new SaleOrderService().findById(gone.getId()));
        assertEquals(0, Fx.count("SELECT COUNT(*) FROM sale_order_items WHERE sale_order_id=?", gone.getId()));
        assertTrue(shown(ctrl).stream().noneMatch(s -> s.getId() == gone.getId()));
        assertTrue(shown(ctrl).stream().anyMatch(s -> s.getId() == keep.getId() && "CANCELLED".equals(s.getStatus())));
    }
}
