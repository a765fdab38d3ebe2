/*
 * Exercises the khata screen with TestFX. Each test saves a fresh customer and loads Khata.fxml,
 * then waits for the background-loaded customer list to contain that customer and selects its row.
 * Amounts go in through the screen's own dialogs by way of enterAmount. The results are checked in
 * the ledger table, the balance labels, the list's balance column, and in CreditService and
 * CustomerService reads. Each test sets the installments flag itself. Tests that switch it on
 * reset it to "0" in a finally block, so a failure does not leave it on for the next test.
 */
package com.bralaria.pos.ui.customers;

import static com.bralaria.pos.ui.customers.ScreenDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import com.bralaria.pos.Screens;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.model.CreditTransaction;
import com.bralaria.pos.model.Customer;
import com.bralaria.pos.print.PrintEngine;
import com.bralaria.pos.service.CreditService;
import com.bralaria.pos.service.CustomerService;
import com.bralaria.pos.util.CurrencyUtil;
import com.bralaria.pos.service.InstallmentService;
import com.bralaria.pos.model.InstallmentPlan;
import com.bralaria.pos.util.WhatsAppReminderDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import com.bralaria.pos.ui.controllers.KhataController;
import com.bralaria.pos.util.AmountField;

import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

/** Khata screen: give credit, receive a payment, edit an entry; balances in ledger and list. */
@ExtendWith(ApplicationExtension.class)
class KhataScreenTest {

    /**
     * The controller is the one Screens.show returns; its private tables, columns and labels are
     * read by reflection.
     */
    private KhataController ctrl;
    private Customer customer;

    @Start
    void start(Stage stage) { }

    @BeforeEach
    void open() {
        // Every test runs signed in as admin.
        Screens.signInAdmin();
        customer = new Customer();
        customer.setName("Khata " + System.nanoTime());
        customer.setPhone("03001234567");
        customer.setActive(true);
        new CustomerService().save(customer);

        // Stages must be constructed on the FX application thread.
        Stage stage = Screens.onFx(Stage::new);
        ctrl = Screens.show(stage, "Khata.fxml");
        // The customer list fills in from a background load.
        waitFor(() -> listed() != null);
        // listed() was non-null a moment ago in the wait, so row is the customer's list item.
        Customer row = listed();
        // The row is selected here, before any test step, and no test selects it again.
        Screens.onFx(() -> { list().getSelectionModel().select(row); return null; });
    }

    /**
     * The list and ledger are read fresh through the private field on each call.
     */
    private TableView<Customer> list() { return field(ctrl, "customerListTable"); }
    private TableView<CreditTransaction> ledger() { return field(ctrl, "custLedgerTable"); }

    /**
     * Returns null until the list contains an item with the customer's id; open polls on that.
     */
    private Customer listed() {
        return Screens.onFx(() -> list().getItems().stream()
                .filter(c -> c.getId() == customer.getId()).findFirst().orElse(null));
    }

    /** Opens an amount dialog through a screen handler, enters the amount and saves. */
    private void enterAmount(FxRobot robot, String handler, String title, String amount) {
        launch(ctrl, handler);
        Window dlg = window(title);
        // The first AmountField in the dialog's scene graph is taken as the amount input.
        AmountField f = nodes(dlg, AmountField.class).get(0);
        // Text is set on the field's inner TextField on the FX thread, as typing would leave it.
        Screens.onFx(() -> { f.getTextField().setText(amount); return null; });
        click(robot, dlg, "Save");
        // Waiting until the dialog is gone means the save has run before the caller reads the
        // ledger.
        gone(title);
    }

    /**
     * Reads the value that the balance column produces for the customer's row, i.e. the text the
     * list shows.
     */
    private String listBalanceCell() {
        Customer row = listed();
        TableColumn<Customer, String> col = field(ctrl, "custColBalance");
        return Screens.onFx(() -> col.getCellObservableValue(row).getValue());
    }

    @Test
    void creditThenPaymentLeavesBalanceInLedgerAndList(FxRobot robot) {
        // The flag is off here; with it on, saving a payment also opens a Payment Receipt window,
        // as the next test expects, and enterAmount would leave that window open.
        AppConfig.getInstance().set("feature.installments.enabled", "0");
        // A baseline is taken because payments made this month by other tests also count toward
        // the total.
        double collectedBefore = new CreditService().getCollectedThisMonth();
        enterAmount(robot, "addToKhataCust", "Add to Khata", "500");
        enterAmount(robot, "receivePaymentCust", "Receive Payment", "200");

        // Today's payment counts in "Collected This Month".
        double collected = new CreditService().getCollectedThisMonth();
        assertEquals(collectedBefore + 200, collected, 0.001);
        assertEquals(CurrencyUtil.formatMoney(collected), ((Label) field(ctrl, "statMahineWala")).getText());

        // Ledger rows are in entry order: +500 credit, then −200 payment, which leaves a balance
        // of 500 − 200 = 300.
        List<CreditTransaction> rows = ledger().getItems();
        assertEquals(2, rows.size());
        assertEquals(500, rows.get(0).getAmount(), 0.001);
        assertEquals(-200, rows.get(1).getAmount(), 0.001);
        assertEquals(300, rows.get(1).getBalanceAfter(), 0.001);
        // A positive balance of 300 is displayed as "300 DR".
        assertEquals("300 DR", rows.get(1).getBalanceDisplay());
        assertEquals("Receivable: 300", ((Label) field(ctrl, "custBigBalance")).getText());

        // listed() reads the list item again, so this checks that the list shows the updated
        // balance.
        assertEquals(300, listed().getCreditBalance(), 0.001);
        assertEquals("↑ 300", listBalanceCell());
        assertEquals(300, new CustomerService().findById(customer.getId()).getCreditBalance(), 0.001);
    }

    @Test
    void paymentWithInstallmentsOnOffersItsReceipt(FxRobot robot) {
        // The try/finally puts the flag back to "0" even if an assertion fails.
        AppConfig.getInstance().set("feature.installments.enabled", "1");
        try {
            enterAmount(robot, "addToKhataCust", "Add to Khata", "800");
            enterAmount(robot, "receivePaymentCust", "Receive Payment", "350");
            Window receipt = window("Payment Receipt");
            // Index 1 is the payment, which follows the 800 credit.
            CreditTransaction pay = ledger().getItems().get(1);
            // The receipt HTML is built from the payment's id instead of being read from the
            // receipt window.
            String html = PrintEngine.buildPaymentReceiptHtmlForPreview(pay.getId());
            assertTrue(html.contains(customer.getName()));
            assertTrue(html.contains("350"), html);
            // 800 − 350 = 450 is the balance remaining after the payment.
            assertTrue(html.contains("450"), "remaining balance shown");
            // The receipt number is derived from the transaction id by InstallmentService.
            assertTrue(html.contains(InstallmentService.paymentReceiptNumber(pay.getId())), html);
            click(robot, receipt, "Done");
            gone("Payment Receipt");
        } finally {
            AppConfig.getInstance().set("feature.installments.enabled", "0");
        }
    }

    @Test
    void editingAnEntryRecalculatesTheBalance(FxRobot robot) {
        AppConfig.getInstance().set("feature.installments.enabled", "0");
        enterAmount(robot, "addToKhataCust", "Add to Khata", "500");
        enterAmount(robot, "receivePaymentCust", "Receive Payment", "200");

        CreditTransaction credit = ledger().getItems().get(0);
        // launch finds editCustEntry by its name and one-parameter arity, and passes the credit
        // row.
        launch(ctrl, "editCustEntry", credit);
        Window dlg = window("Edit Entry");
        AmountField f = nodes(dlg, AmountField.class).get(0);
        // The description field is picked by its prompt text, not by position among the dialog's
        // text fields.
        TextField desc = nodes(dlg, TextField.class).stream()
                .filter(t -> t.getPromptText() != null && t.getPromptText().startsWith("Description")).findFirst().orElseThrow();
        Screens.onFx(() -> { f.getTextField().setText("650"); desc.setText("corrected"); return null; });
        click(robot, dlg, "Update");
        gone("Edit Entry");

        List<CreditTransaction> rows = ledger().getItems();
        assertEquals(650, rows.get(0).getAmount(), 0.001);
        assertEquals("corrected", rows.get(0).getDescription());
        // With the credit raised to 650, the payment row's balance is 650 − 200 = 450.
        assertEquals(450, rows.get(1).getBalanceAfter(), 0.001);
        assertEquals(450, listed().getCreditBalance(), 0.001);
    }

    @Test
    void zeroAmountRecordsNothing(FxRobot robot) {
        AppConfig.getInstance().set("feature.installments.enabled", "0");
        // enterAmount waits for the dialog to close, so a save with "0" must still close it.
        enterAmount(robot, "addToKhataCust", "Add to Khata", "0");
        assertTrue(ledger().getItems().isEmpty());
        assertEquals(0, new CustomerService().findById(customer.getId()).getCreditBalance(), 0.001);
    }

    @Test
    void paymentOnKhataIsAppliedToTheCustomersActivePlan(FxRobot robot) throws Exception {
        AppConfig.getInstance().set("feature.installments.enabled", "1");
        try {
            // 900 over three instalments gives 300 each.
            int saleId = creditSale(customer, 900);
            InstallmentService plans = new InstallmentService();
            InstallmentPlan plan = Screens.onFx(() -> plans.createPlan(saleId, customer.getId(), 900, 0, 3,
                    "MONTHLY", java.time.LocalDate.now().plusDays(10).toString(), null, 1));

            launch(ctrl, "receivePaymentCust");
            Window dlg = window("Receive Payment");
            // The plan choice is the combo whose items include the plan's id.
            ComboBox<?> planCombo = nodes(dlg, ComboBox.class).stream()
                    .filter(c -> c.getItems().contains(plan.getId())).findFirst().orElseThrow();
            // Per the message, −1 is the Auto entry, which applies the payment to the oldest plan
            // first.
            assertEquals(-1, planCombo.getValue(), "Auto — oldest plan first");
            Label projection = nodes(dlg, Label.class).stream()
                    .filter(l -> l.getText() != null && l.getText().startsWith("After this payment")).findFirst().orElseThrow();
            assertTrue(projection.getText().contains(plan.getPlanNumber()));
            AmountField f = nodes(dlg, AmountField.class).get(0);
            // 400 covers the first instalment of 300 in full plus 100 of the second, hence PAID,
            // PARTIAL and 900 − 400 = 500 remaining.
            Screens.onFx(() -> { f.getTextField().setText("400"); return null; });
            click(robot, dlg, "Save");
            gone("Receive Payment");
            click(robot, window("Payment Receipt"), "Done");

            InstallmentPlan after = plans.findById(plan.getId());
            assertEquals(500, after.getRemainingAmount(), 0.001);
            assertEquals("PAID", after.getSchedule().get(0).getStatus());
            assertEquals("PARTIAL", after.getSchedule().get(1).getStatus());
            // The last ledger row is the payment just saved.
            CreditTransaction pay = ledger().getItems().get(ledger().getItems().size() - 1);
            assertTrue(plans.isCreditTxLinkedToPlan(pay.getId()));
        } finally {
            AppConfig.getInstance().set("feature.installments.enabled", "0");
        }
    }

    @Test
    void reminderComposesTheMessageForTheCustomersWhatsApp(FxRobot robot) {
        AppConfig.getInstance().set("feature.installments.enabled", "0");
        // 1250 should appear in the message as "Rs. 1,250", with a grouping comma.
        enterAmount(robot, "addToKhataCust", "Add to Khata", "1250");

        launch(ctrl, "sendReminder");
        Window dlg = window("Send Khata Reminder");
        TextArea area = nodes(dlg, TextArea.class).get(0);
        String message = Screens.onFx(area::getText);
        assertTrue(message.contains(customer.getName()), message);
        assertTrue(message.contains("Rs. 1,250"), message);
        assertTrue(texts(dlg).contains("03001234567"));
        // Worked example: "03001234567" becomes "923001234567", the leading 0 replaced by 92.
        assertEquals("923001234567", WhatsAppReminderDialog.normalizeWhatsAppPhone(customer.getPhone()));
        click(robot, dlg, "Close");
        gone("Send Khata Reminder");
    }
}
