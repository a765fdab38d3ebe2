/*
 * Exercises the installments screen end to end with TestFX. Each test signs in as admin, switches
 * the installments feature on, saves a fresh customer and loads Installments.fxml into a new
 * stage, keeping its controller for later calls and field reads. Plans come from a credit sale
 * that ScreenDriver.creditSale inserts straight into the database. They are made either through
 * the screen's picker and Create Plan dialog, or directly with InstallmentService.createPlan.
 * Results are checked twice: in the plan the service reads back, and in the controller's private
 * table, labels and filter. Handlers that open blocking dialogs are started with launch and return
 * at once; the dialogs are then found by window title and driven by button text.
 */
package com.bralaria.pos.ui.customers;

import static com.bralaria.pos.ui.customers.ScreenDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import com.bralaria.pos.Screens;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.dao.InstallmentDao;
import com.bralaria.pos.model.Customer;
import com.bralaria.pos.model.InstallmentPlan;
import com.bralaria.pos.model.InstallmentScheduleEntry;
import com.bralaria.pos.service.InstallmentService;
import com.bralaria.pos.service.CustomerService;
import com.bralaria.pos.ui.controllers.InstallmentsController;

import java.lang.reflect.Method;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

/** Installments screen: plan from a sale, its schedule, receiving an instalment, overdue sweep. */
@ExtendWith(ApplicationExtension.class)
class InstallmentsScreenTest {

    /**
     * One service instance is used for every read-back in a test; in the overdue test it also
     * creates the plan on the FX thread.
     */
    private final InstallmentService service = new InstallmentService();
    private InstallmentsController ctrl;
    private Customer customer;

    /**
     * The stage TestFX passes in is left unused, because open builds its own stage for each test.
     */
    @Start
    void start(Stage stage) { }

    @BeforeEach
    void open() {
        Screens.signInAdmin();
        // The flag is set before the screen is loaded below, on every test.
        AppConfig.getInstance().set("feature.installments.enabled", "1");
        customer = new Customer();
        // The nanoTime suffix keeps this name apart from customers that earlier tests left in the
        // same database.
        customer.setName("Inst " + System.nanoTime());
        customer.setPhone("03009876543");
        customer.setActive(true);
        // Later steps match the combo items, the plans and the khata against customer.getId() of
        // this same object after it is saved.
        new CustomerService().save(customer);
        // JavaFX stages must be constructed on the FX application thread, hence the onFx wrapper.
        Stage stage = Screens.onFx(Stage::new);
        ctrl = Screens.show(stage, "Installments.fxml");
    }

    /** New Plan → pick customer and sale → plan dialog with 3 instalments → Create Plan. */
    @SuppressWarnings("unchecked")
    private List<InstallmentScheduleEntry> createPlanThroughScreen(FxRobot robot, int saleId) {
        // launch returns without waiting, because the handler blocks while the picker is open;
        // window then polls for up to 15 s until the picker shows.
        launch(ctrl, "openNewPlanFlow");
        Window picker = window("New Installment Plan");
        // The first ComboBox and the first TableView in scene-graph order are taken as the
        // customer picker and the eligible-sales table.
        ComboBox<Customer> custCombo = nodes(picker, ComboBox.class).get(0);
        TableView<InstallmentDao.EligibleSale> sales = nodes(picker, TableView.class).get(0);
        // If no combo item has the customer's id, the value stays unset and the wait for the sale
        // below fails after 15 s.
        Screens.onFx(() -> {
            custCombo.getItems().stream().filter(c -> c.getId() == customer.getId())
                    .findFirst().ifPresent(custCombo::setValue);
            return null;
        });
        // The sales table is polled until the inserted sale appears, after the customer is chosen.
        waitFor(() -> Screens.onFx(() -> sales.getItems().stream().anyMatch(s -> s.id == saleId)));
        Screens.onFx(() -> {
            sales.getItems().stream().filter(s -> s.id == saleId).findFirst()
                    .ifPresent(s -> sales.getSelectionModel().select(s));
            return null;
        });
        click(robot, picker, "Continue");

        Window dlg = window("Create Installment Plan");
        TableView<InstallmentScheduleEntry> preview = nodes(dlg, TableView.class).get(0);
        // Three preview rows are awaited before anything is read, so the dialog has finished
        // computing the schedule.
        waitFor(() -> Screens.onFx(() -> preview.getItems().size() == 3));
        // The rows are copied on the FX thread before Create Plan, so the returned list is
        // independent of the table once the dialog closes.
        List<InstallmentScheduleEntry> computed = Screens.onFx(() -> List.copyOf(preview.getItems()));
        click(robot, dlg, "Create Plan");
        // Waiting until the dialog is gone lets callers query the saved plan straight after this
        // returns.
        gone("Create Installment Plan");
        return computed;
    }

    /**
     * Fails unless exactly one plan exists for the sale, then reloads it by id; the tests read
     * schedule and payments from this reloaded plan.
     */
    private InstallmentPlan planFor(int saleId) {
        List<InstallmentPlan> plans = service.findBySale(saleId);
        assertEquals(1, plans.size());
        return service.findById(plans.get(0).getId());
    }

    @Test
    void planOfThreeFromSaleHasTheScheduleTheDialogComputed(FxRobot robot) throws Exception {
        // 1000 is a total that does not divide evenly by three, so it tests the remainder.
        int saleId = creditSale(customer, 1000);
        List<InstallmentScheduleEntry> computed = createPlanThroughScreen(robot, saleId);

        InstallmentPlan plan = planFor(saleId);
        assertEquals("ACTIVE", plan.getStatus());
        assertEquals(customer.getId(), plan.getCustomerId());
        assertEquals(1000, plan.getTotalAmount(), 0.001);
        assertEquals(3, plan.getNumInstallments());
        List<InstallmentScheduleEntry> stored = plan.getSchedule();
        // 1000 / 3 = 333.333…; two entries of 333.33 make 666.66, which leaves 333.34 for the
        // last, as asserted below.
        assertEquals(3, stored.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(computed.get(i).getSeq(), stored.get(i).getSeq());
            assertEquals(computed.get(i).getDueDate(), stored.get(i).getDueDate());
            assertEquals(computed.get(i).getExpectedAmount(), stored.get(i).getExpectedAmount(), 0.001);
            assertEquals("PENDING", stored.get(i).getStatus());
        }
        // Equal split with the paisa remainder on the last instalment; monthly from a month ahead.
        assertEquals(List.of(333.33, 333.33, 333.34),
                stored.stream().map(InstallmentScheduleEntry::getExpectedAmount).toList());
        // Due dates are compared as strings, so the stored form must equal LocalDate.toString,
        // i.e. ISO yyyy-MM-dd.
        LocalDate first = LocalDate.now().plusMonths(1);
        assertEquals(List.of(first.toString(), first.plusMonths(1).toString(), first.plusMonths(2).toString()),
                stored.stream().map(InstallmentScheduleEntry::getDueDate).toList());

        // The screen lists the new plan; the sale is no longer offered for another plan.
        TableView<InstallmentPlan> plans = field(ctrl, "plansTable");
        // List.contains compares the reloaded plan with the table rows through
        // InstallmentPlan.equals.
        assertTrue(Screens.onFx(() -> plans.getItems().contains(plan)));
        assertTrue(service.findEligibleSalesForPlan(customer.getId()).stream().noneMatch(s -> s.id == saleId));
    }

    @Test
    void receivedInstalmentLowersTheRemainingAmount(FxRobot robot) throws Exception {
        // 900 in three instalments gives 300 each, the amount the payment dialog is expected to
        // prefill.
        int saleId = creditSale(customer, 900);
        createPlanThroughScreen(robot, saleId);
        InstallmentPlan plan = planFor(saleId);

        TableView<InstallmentPlan> plans = field(ctrl, "plansTable");
        // The remaining-amount label is read after the plan is selected; before any payment it
        // shows the full 900.
        Screens.onFx(() -> { plans.getSelectionModel().select(plan); return null; });
        Label remaining = field(ctrl, "detRemaining");
        assertEquals("900", remaining.getText());

        // Receive Payment is prefilled with the next instalment (300).
        launch(ctrl, "openReceivePaymentDialog");
        Window dlg = window("Receive Installment Payment");
        // The prefilled amount is saved unchanged, so the payment is exactly one instalment.
        click(robot, dlg, "Save & Print Receipt");
        gone("Receive Installment Payment");
        Window receipt = window("Payment Receipt");
        click(robot, receipt, "Done");

        // 900 − 300 = 600, shown on the label and stored as the remaining amount.
        assertEquals("600", Screens.onFx(remaining::getText));
        InstallmentPlan after = service.findById(plan.getId());
        assertEquals(600, after.getRemainingAmount(), 0.001);
        assertEquals("PAID", after.getSchedule().get(0).getStatus());
        assertEquals("PENDING", after.getSchedule().get(1).getStatus());
        assertEquals(1, after.getPayments().size());
        // The payment also went into the customer's khata.
        assertEquals(-300, new CustomerService().findById(customer.getId()).getCreditBalance(), 0.001);
    }

    @Test
    void schedulerPassMarksAnInstalmentPastItsDateOverdue() throws Exception {
        // 600 in three instalments gives 200 each.
        int saleId = creditSale(customer, 600);
        // The start is one month and three days back. The expectations below follow from monthly
        // due dates running from it: about a month and three days ago, three days ago, and just
        // under a month ahead. That is why two entries are expected OVERDUE and one PENDING.
        String start = LocalDate.now().minusMonths(1).minusDays(3).toString();
        InstallmentPlan plan = Screens.onFx(() -> service.createPlan(
                saleId, customer.getId(), 600, 0, 3, "MONTHLY", start, null, 1));
        assertEquals("PENDING", plan.getSchedule().get(0).getStatus());

        // The sweeper MainApp.start starts runs its first pass 30 s after starting.
        Method stop = InstallmentService.class.getDeclaredMethod("stopOverdueSchedulerForTesting");
        stop.setAccessible(true);
        // Any running sweeper is stopped first, so the fresh start below has its first pass 30 s
        // away.
        stop.invoke(null);
        InstallmentService.startOverdueScheduler();
        try {
            // The 45 s limit leaves 15 s of margin over the 30 s delay before the first pass.
            WaitForAsyncUtils.waitFor(45, TimeUnit.SECONDS, () ->
                    "OVERDUE".equals(service.findById(plan.getId()).getSchedule().get(0).getStatus()));
        } finally {
            // The finally block stops the sweeper even when the wait times out, so it does not
            // keep running after this test.
            stop.invoke(null);
        }
        List<InstallmentScheduleEntry> s = service.findById(plan.getId()).getSchedule();
        assertEquals("OVERDUE", s.get(0).getStatus(), "due " + s.get(0).getDueDate());
        assertEquals("OVERDUE", s.get(1).getStatus(), "due " + s.get(1).getDueDate());
        assertEquals("PENDING", s.get(2).getStatus(), "due " + s.get(2).getDueDate());

        // The screen shows the plan under the Overdue filter with its overdue amount.
        call(ctrl, "refresh");
        Screens.onFx(() -> { ((ComboBox<String>) field(ctrl, "statusFilter")).setValue("OVERDUE"); return null; });
        TableView<InstallmentPlan> plans = field(ctrl, "plansTable");
        assertTrue(Screens.onFx(() -> plans.getItems().contains(plan)));
        // allMatch checks that the Overdue filter also keeps every non-overdue plan out of the
        // table.
        assertTrue(Screens.onFx(() -> plans.getItems().stream().allMatch(InstallmentPlan::isOverdue)));
    }
}
