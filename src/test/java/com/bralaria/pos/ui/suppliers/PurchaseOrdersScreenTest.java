/*
 * Tests purchase orders against the database. Receiving a pending order raises stock and the
 * supplier's payable and adds one PURCHASE ledger entry, and receiving boxes after an advance sale
 * sets that sale's cost per piece. Returning part of a received order lowers stock, payable and
 * the order's returned totals, while a return larger than the stock on hand is refused and changes
 * nothing. Each test builds its own supplier, products and order through Data, then drives the
 * screen's dialogs, calls PurchaseOrderService.receiveOrder directly, or both; balances and stock
 * are read back fresh from the services.
 */
package com.bralaria.pos.ui.suppliers;

import com.bralaria.pos.Screens;
import com.bralaria.pos.model.PurchaseOrder;
import com.bralaria.pos.model.PurchaseOrderItem;
import com.bralaria.pos.model.Sale;
import com.bralaria.pos.model.SaleItem;
import com.bralaria.pos.model.Supplier;
import com.bralaria.pos.model.SupplierTransaction;
import com.bralaria.pos.service.PurchaseOrderService;
import com.bralaria.pos.service.SaleService;
import com.bralaria.pos.service.SupplierLedgerService;
import com.bralaria.pos.service.SupplierService;
import javafx.scene.Node;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Purchase Orders screen: receiving an order, the cost it gives an advance sale, and returning
 * goods to the supplier.
 */
@ExtendWith(ApplicationExtension.class)
class PurchaseOrdersScreenTest {

    private Stage stage;

    @BeforeAll
    static void db() {
        Screens.startFx();
        Screens.signInAdmin();
    }

    @Start
    void start(Stage stage) {
        this.stage = stage;
    }

    /**
     * Finds the order's row in the table by id, or null when it is not listed, which is why the
     * wait below checks for null before reading the status.
     */
    private static PurchaseOrder row(Object ctrl, int poId) {
        TableView<PurchaseOrder> table = Ui.field(ctrl, "poTable");
        return Screens.onFx(() -> table.getItems().stream().filter(p -> p.getId() == poId).findFirst().orElse(null));
    }

    /**
     * Reads the supplier again so the balance reflects the latest ledger change, not the object
     * built in Data.
     */
    private static double balance(Supplier s) {
        return new SupplierService().findById(s.getId()).getLedgerBalance();
    }

    @Test
    void receivingAnOrderOfTwoItemsRaisesBothStocksAndTheSupplierPayable(FxRobot robot) {
        Supplier s = Data.supplier("Indus Wholesale", null);
        int rice = Data.product("PO Rice", 5, 150);
        int oil = Data.product("PO Oil", 0, 400);
        // Order of 10 rice at 120 and 4 oil at 300.
        PurchaseOrder po = Data.order(s, Data.item(rice, 10, 120), Data.item(oil, 4, 300));
        Object ctrl = Screens.show(stage, "PurchaseOrders.fxml");
        PurchaseOrder listed = row(ctrl, po.getId());
        assertEquals("PENDING", listed.getStatus());

        var failure = Ui.start(ctrl, "receivePO", listed);
        DialogPane d = Ui.dialog("Receive PO");
        Ui.press(robot, d, "Receive & Update Stock");

        Ui.waitUntil(() -> row(ctrl, po.getId()) != null && "RECEIVED".equals(row(ctrl, po.getId()).getStatus()));
        Ui.rethrow(failure);
        // Rice 5 + 10 = 15, oil 0 + 4 = 4, payable 10 × 120 + 4 × 300 = 1200 + 1200 = 2400.
        assertEquals(15, Data.stock(rice), 0.001);
        assertEquals(4, Data.stock(oil), 0.001);
        assertEquals(2400, balance(s), 0.001);
        List<SupplierTransaction> ledger = new SupplierLedgerService().findBySupplier(s.getId());
        // One ledger entry for the whole order, not one per item, typed PURCHASE and linked to the
        // order.
        assertEquals(1, ledger.size());
        assertEquals("PURCHASE", ledger.get(0).getType());
        assertEquals(po.getId(), ledger.get(0).getPurchaseOrderId());
    }

    @Test
    void boxesReceivedAfterAnAdvanceSaleCostThatSaleAtThePricePerPiece() {
        Supplier s = Data.supplier("Box Supplier", null);
        // Stock 0 and price 0, so the three pens below are sold in advance with nothing on hand.
        int pen = Data.product("PO Pen", 0, 0);
        SaleItem line = new SaleItem();
        line.setProductId(pen);
        line.setProductName("PO Pen");
        line.setUnit("pcs");
        line.setQty(3);
        line.setAdvance(true);
        Sale sale = new Sale();
        sale.setPaymentMethod("CASH");
        sale.setServedBy(Data.adminId());
        sale.setItems(List.of(line));
        int saleId = new SaleService().saveSale(sale);

        // 2 boxes at 120 each, 12 pieces per box.
        PurchaseOrderItem box = Data.item(pen, 2, 120);
        box.setConversionFactor(12);
        PurchaseOrder po = Data.order(s, box);
        new PurchaseOrderService().receiveOrder(po.getId(), null, Data.adminId());

        // Cost per piece is box price over pieces per box: 120 / 12 = 10, written onto the advance
        // sale's line.
        assertEquals(10, new SaleService().findItems(saleId).get(0).getPurchasePrice(), 0.001);
    }

    @Test
    void returningPartOfAReceivedOrderLowersStockAndPayable(FxRobot robot) {
        Supplier s = Data.supplier("Return Supplier", null);
        int ghee = Data.product("PO Ghee", 0, 80);
        // 10 at 50 gives a payable of 500 once received.
        PurchaseOrder po = Data.order(s, Data.item(ghee, 10, 50));
        new PurchaseOrderService().receiveOrder(po.getId(), null, Data.adminId());
        assertEquals(500, balance(s), 0.001);
        Object ctrl = Screens.show(stage, "PurchaseOrders.fxml");

        var failure = Ui.start(ctrl, "returnToPO", row(ctrl, po.getId()));
        DialogPane d = Ui.dialog("Return to Supplier");
        // The quantity box is the first text field inside the return table; the reason box is
        // picked from all the dialog's text fields by its prompt.
        Node table = Ui.find(d, ".table-view");
        TextField qty = Ui.find(table, ".text-field");
        TextField reason = Screens.onFx(() -> d.lookupAll(".text-field").stream()
                .map(n -> (TextField) n).filter(t -> "Reason for return".equals(t.getPromptText()))
                .findFirst().orElseThrow());
        Screens.onFx(() -> { qty.setText("4"); reason.setText("Leaking tins"); return null; });
        Ui.press(robot, d, "Process Return");
        Ui.press(robot, Ui.dialog("Return processed successfully"), "OK");
        Ui.rethrow(failure);

        // Returning 4 of 10: stock 10 − 4 = 6, payable 500 − 4 × 50 = 300, total returned 200, and
        // a returned quantity of 4 for the order's single item, so the map's first value is that
        // item's.
        assertEquals(6, Data.stock(ghee), 0.001);
        assertEquals(300, balance(s), 0.001);
        assertEquals(200, new PurchaseOrderService().findById(po.getId()).getTotalReturned(), 0.001);
        assertEquals(4, new PurchaseOrderService().getReturnedQtyByPoItem(po.getId()).values().iterator().next(), 0.001);
    }

    @Test
    void aReturnAboveWhatIsStillInStockIsRefused(FxRobot robot) {
        Supplier s = Data.supplier("Sold Out Supplier", null);
        int soap = Data.product("PO Soap", 0, 60);
        PurchaseOrder po = Data.order(s, Data.item(soap, 5, 40));
        new PurchaseOrderService().receiveOrder(po.getId(), null, Data.adminId());
        // 5 received and 3 taken out leaves 2 in stock.
        new com.bralaria.pos.dao.ProductDao().adjustStock(soap, -3); // three sold since
        Object ctrl = Screens.show(stage, "PurchaseOrders.fxml");

        var failure = Ui.start(ctrl, "returnToPO", row(ctrl, po.getId()));
        DialogPane d = Ui.dialog("Return to Supplier");
        TextField qty = Ui.find(Ui.find(d, ".table-view"), ".text-field");
        TextField reason = Screens.onFx(() -> d.lookupAll(".text-field").stream()
                .map(n -> (TextField) n).filter(t -> "Reason for return".equals(t.getPromptText()))
                .findFirst().orElseThrow());
        Screens.onFx(() -> { qty.setText("4"); reason.setText("Wrong size"); return null; });
        Ui.press(robot, d, "Process Return");
        // 4 exceeds the 2 on hand, so the error is shown and the return dialog stays open until
        // Cancel closes it.
        Ui.press(robot, Ui.dialog("exceeds current stock"), "OK");
        assertTrue(Ui.showing("Return to Supplier"));
        Ui.press(robot, d, "Cancel");
        Ui.waitUntil(() -> !Ui.showing("Return to Supplier"));
        Ui.rethrow(failure);

        // Nothing changed: stock still 2 and payable still 5 × 40 = 200.
        assertEquals(2, Data.stock(soap), 0.001);
        assertEquals(200, balance(s), 0.001);
    }
}
