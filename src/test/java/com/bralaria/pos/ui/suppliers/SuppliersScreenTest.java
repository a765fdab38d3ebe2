package com.bralaria.pos.ui.suppliers;

import com.bralaria.pos.Screens;
import com.bralaria.pos.model.Supplier;
import com.bralaria.pos.model.SupplierTransaction;
import com.bralaria.pos.service.SupplierLedgerService;
import com.bralaria.pos.service.SupplierService;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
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

/** Suppliers screen: adding and editing a supplier, and paying one from its Khata. */
@ExtendWith(ApplicationExtension.class)
class SuppliersScreenTest {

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

    private static Supplier row(Object ctrl, int id) {
        TableView<Supplier> table = Ui.field(ctrl, "activeTable");
        return Screens.onFx(() -> table.getItems().stream().filter(s -> s.getId() == id).findFirst().orElse(null));
    }

    @Test
    void supplierAddedThroughTheDialogShowsInTheActiveTab(FxRobot robot) {
        Object ctrl = Screens.show(stage, "Suppliers.fxml");
        String name = Data.unique("Mehran Traders");

        var failure = Ui.start(ctrl, "addSupplier");
        DialogPane d = Ui.dialog("Add Supplier");
        TextField nameField = Ui.find(d, ".text-field");
        Screens.onFx(() -> { nameField.setText(name); return null; });
        Ui.press(robot, d, "Add Supplier");

        TableView<Supplier> active = Ui.field(ctrl, "activeTable");
        Ui.waitUntil(() -> Screens.onFx(() -> active.getItems().stream().anyMatch(s -> s.getName().equals(name))));
        Ui.rethrow(failure);
        assertTrue(new SupplierService().findActive().stream().anyMatch(s -> s.getName().equals(name)));
    }

    @Test
    void editingNameAndPhoneFromTheListKeepsTheSupplierNotes(FxRobot robot) {
        Supplier s = Data.supplier("Notes Kept", "Pays on Fridays");
        Object ctrl = Screens.show(stage, "Suppliers.fxml");
        String renamed = Data.unique("Renamed Traders");

        var failure = Ui.start(ctrl, "editSupplierNamePhone", row(ctrl, s.getId()));
        DialogPane d = Ui.dialog("Edit Supplier");
        TextField nameField = Ui.find(d, ".text-field");
        Screens.onFx(() -> { nameField.setText(renamed); return null; });
        Ui.press(robot, d, "OK");

        Ui.waitUntil(() -> renamed.equals(new SupplierService().findById(s.getId()).getName()));
        Ui.rethrow(failure);
        assertEquals("Pays on Fridays", new SupplierService().findById(s.getId()).getNotes());
    }

    @Test
    void paymentFromTheKhataLowersWhatIsOwedToTheSupplier(FxRobot robot) {
        Supplier s = Data.supplier("Paid Supplier", null);
        new SupplierLedgerService().recordPurchase(s.getId(), 1000, "Goods", null, Data.adminId());
        Object ctrl = Screens.show(stage, "Suppliers.fxml");
        Ui.call(ctrl, "showLedgerView", row(ctrl, s.getId()));
        assertEquals("1,000", Screens.onFx(() -> ((Label) Ui.field(ctrl, "suppBigBalance")).getText()));
        double paidBefore = paidThisMonth(ctrl);

        var failure = Ui.start(ctrl, "makePaymentSupp");
        DialogPane d = Ui.dialog("Payment to Supplier");
        TextField amount = Ui.find(d, ".amount-field-text");
        Screens.onFx(() -> { amount.setText("400"); return null; });
        Ui.press(robot, d, "Save");

        Ui.waitUntil(() -> Math.abs(new SupplierService().findById(s.getId()).getLedgerBalance() - 600) < 0.001);
        Ui.rethrow(failure);
        Ui.waitUntil(() -> "600".equals(Screens.onFx(() -> ((Label) Ui.field(ctrl, "suppBigBalance")).getText())));
        List<SupplierTransaction> ledger = new SupplierLedgerService().findBySupplier(s.getId());
        assertTrue(ledger.stream().anyMatch(t -> "PAYMENT".equals(t.getType()) && t.getAmount() == -400));
        // made today, so it counts in the month's payments
        Ui.call(ctrl, "showListView");
        assertEquals(400, paidThisMonth(ctrl) - paidBefore, 0.001);
    }

    private static double paidThisMonth(Object ctrl) {
        return Double.parseDouble(Screens.onFx(() -> ((Label) Ui.field(ctrl, "statPaidMonth")).getText()).replace(",", ""));
    }
}
