/*
 * Drives the installment-plans screen. It loads every plan through InstallmentService into
 * allPlans. The summary cards and the filtered plans table are both derived from that list, so
 * refresh must fill it before applyFilters has anything to narrow. Selecting a row calls
 * showDetail, which reloads the plan by id into selectedPlan; the receive-payment, reminder,
 * statement and cancel actions start from selectedPlan and reload it again before acting. A
 * received payment is recorded through CreditService, its returned id is allocated to the plan,
 * and the list is refreshed with the plan reselected. The feature flag and permissions control
 * both button visibility and each handler.
 */
package com.bralaria.pos.ui.controllers;

import com.bralaria.pos.app.PermissionManager;
import com.bralaria.pos.app.SessionManager;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.dao.InstallmentDao;
import com.bralaria.pos.dao.SaleDao;
import com.bralaria.pos.i18n.I18n;
import com.bralaria.pos.model.Customer;
import com.bralaria.pos.model.InstallmentPayment;
import com.bralaria.pos.model.InstallmentPlan;
import com.bralaria.pos.model.InstallmentScheduleEntry;
import com.bralaria.pos.model.Sale;
import com.bralaria.pos.service.CreditService;
import com.bralaria.pos.service.CustomerService;
import com.bralaria.pos.service.InstallmentService;
import com.bralaria.pos.util.AmountField;
import com.bralaria.pos.util.CurrencyUtil;
import com.bralaria.pos.util.DateTimePickerHelper;
import com.bralaria.pos.util.PaymentReceiptDialog;
import com.bralaria.pos.util.PdfTableExporter;
import com.bralaria.pos.util.WhatsAppReminderDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.util.StringConverter;

/**
 * Master list of installment plans: filter, inspect, create, receive
 * payments, send reminders, cancel and export.
 *
 * Payments are recorded through {@link CreditService} and then allocated
 * to the selected plan. The detail panel shows the schedule and payments
 * tabs in-place.
 */
public class InstallmentsController {

    /**
     * Used at FINE level to trace how many schedule entries a payment allocation touched, and at
     * SEVERE level for CSV export and plan-cancel failures.
     */
    private static final Logger LOG = Logger.getLogger(InstallmentsController.class.getName());

    // ─── Top ─────────────────────────────────────────────────────────────
    @FXML private Label   pageTitle;
    @FXML private Label   pageSubtitle;

    // ─── Feature-disabled banner (toggled by applyFeatureGate) ───────────
    @FXML private VBox  disabledBanner;
    @FXML private Label lblDisabledTitle;
    @FXML private Label lblDisabledMessage;

    // ─── Summary strip ───────────────────────────────────────────────────
    @FXML private HBox  summaryCards;
    /**
     * Each summary card has a title label set in applyI18n and a value label that updateSummary
     * fills; the sub labels are not written by the code here.
     */
    @FXML private Label lblActiveTitle, lblActiveSub;
    @FXML private Label valActivePlans;
    @FXML private Label lblOverdueTitle, lblOverdueSub;
    @FXML private Label valOverduePlans;
    @FXML private Label lblOutstandingTitle, lblOutstandingSub;
    @FXML private Label valTotalOutstanding;
    @FXML private Label lblOverdueAmtTitle, lblOverdueAmtSub;
    @FXML private Label valOverdueAmount;

    // ─── Filter bar ──────────────────────────────────────────────────────
    @FXML private HBox      filterBar;
    @FXML private SplitPane mainSplit;
    @FXML private Label           lblFilterStatus;
    @FXML private Label           lblFilterCustomer;
    @FXML private Label           lblResultCount;
    @FXML private ComboBox<String> statusFilter;
    @FXML private TextField       customerSearch;
    @FXML private Button          btnClearFilters;
    @FXML private Button          btnRefresh;
    @FXML private Button          btnNewPlan;
    @FXML private Button          btnExportCsv;
    @FXML private Button          btnExportPdf;

    // ─── Plans table ─────────────────────────────────────────────────────
    @FXML private TableView<InstallmentPlan>               plansTable;
    @FXML private TableColumn<InstallmentPlan, String> colPlanNumber;
    @FXML private TableColumn<InstallmentPlan, String> colCustomer;
    @FXML private TableColumn<InstallmentPlan, String> colTotal;
    @FXML private TableColumn<InstallmentPlan, String> colPaid;
    @FXML private TableColumn<InstallmentPlan, String> colRemaining;
    @FXML private TableColumn<InstallmentPlan, String> colNextDue;
    @FXML private TableColumn<InstallmentPlan, String> colStatus;
    @FXML private Label           lblEmptyTitle;
    @FXML private Label           lblEmptyMessage;

    // ─── Detail panel ────────────────────────────────────────────────────
    @FXML private Label      lblDetailTitle;
    @FXML private VBox       detailEmpty;
    @FXML private VBox       detailContent;
    @FXML private Label      detPlanNumber, detCustomer, detTotal, detDownPayment,
                             detFrequency, detStatus, detPaid, detRemaining,
                             detSaleNumber, detCreatedAt;
    @FXML private Button     btnCancelPlan;
    @FXML private Button     btnReceivePayment;
    @FXML private Button     btnPlanStatement;
    @FXML private Button     btnSendReminder;
    @FXML private Tab        tabSchedule;
    @FXML private Tab        tabPayments;
    @FXML private TableView<InstallmentScheduleEntry>               scheduleTable;
    @FXML private TableColumn<InstallmentScheduleEntry, String> colSeq;
    @FXML private TableColumn<InstallmentScheduleEntry, String> colDueDate;
    @FXML private TableColumn<InstallmentScheduleEntry, String> colExpected;
    @FXML private TableColumn<InstallmentScheduleEntry, String> colSchedPaid;
    @FXML private TableColumn<InstallmentScheduleEntry, String> colSchedRemain;
    @FXML private TableColumn<InstallmentScheduleEntry, String> colSchedStatus;
    @FXML private TableColumn<InstallmentScheduleEntry, String> colPaidDate;
    @FXML private TableView<InstallmentPayment>               paymentsTable;
    @FXML private TableColumn<InstallmentPayment, String> colPayDate;
    @FXML private TableColumn<InstallmentPayment, String> colPayInst;
    @FXML private TableColumn<InstallmentPayment, String> colPayAmount;
    @FXML private TableColumn<InstallmentPayment, String> colPayAllocBy;

    // ─── State ───────────────────────────────────────────────────────────
    private final InstallmentService  service         = new InstallmentService();
    private final CustomerService     customerService = new CustomerService();
    private final CreditService       creditService   = new CreditService();
    private final SaleDao             saleDao         = new SaleDao();
    private final I18n                      i18n            = I18n.getInstance();
    /**
     * Unfiltered snapshot from the last refresh. applyFilters copies a narrowed list into
     * plansTable and leaves this list untouched, and the result count shows the filtered size over
     * this size.
     */
    private final ObservableList<InstallmentPlan> allPlans = FXCollections.observableArrayList();

    /**
     * Plan shown in the detail panel, or null when the panel is empty. showDetail replaces the
     * clicked row with the copy reloaded by id, so the action handlers read a plan that carries
     * its schedule and payments.
     */
    private InstallmentPlan selectedPlan;

    // Pseudo-status keys for the filter combobox.
    private static final String F_ALL       = "ALL";
    /**
     * These keys are the combo box items themselves: statusLabel turns each into translated text
     * and matchesStatusFilter turns each into a test. ACTIVE, COMPLETED and CANCELLED compare
     * against the plan status directly, while OVERDUE, DUE_TODAY and DUE_SOON add an overdue or
     * due-date test on top of ACTIVE.
     */
    private static final String F_ACTIVE    = "ACTIVE";
    private static final String F_OVERDUE   = "OVERDUE";
    private static final String F_DUE_TODAY = "DUE_TODAY";
    private static final String F_DUE_SOON  = "DUE_SOON";   // due within 7 days
    private static final String F_COMPLETED = "COMPLETED";
    private static final String F_CANCELLED = "CANCELLED";

    // ─── Init ────────────────────────────────────────────────────────────

    @FXML
    public void initialize() {
        // Labels are set before the controls are configured. The listener reruns applyI18n on
        // every language change, so the texts and the filter items follow the current language
        // without reopening the page.
        applyI18n();
        i18n.addChangeListener(this::applyI18n);

        // The filter combo gets its items and converter here before any listener is attached, so
        // selecting index 0 during setup does not trigger a filter pass over an empty list.
        configureStatusFilter();
        configurePlansTable();
        configureScheduleTable();
        configurePaymentsTable();

        // showDetail is the only method that assigns selectedPlan, and every change of the table
        // selection, including a change to no selection, passes through it.
        plansTable.getSelectionModel().selectedItemProperty()
                .addListener((obs, oldV, newV) -> showDetail(newV));

        // Changing the status filter refilters at once. The customer search text has no listener
        // here, so a typed term takes effect the next time applyFilters runs.
        statusFilter.valueProperty().addListener((obs, oldV, newV) -> applyFilters());

        // New Plan requires the manage-installments permission.
        boolean canManage = PermissionManager.getInstance().hasPermission("feature.manage_installments");
        // setManaged mirrors setVisible, so a hidden button also gives up its space in the layout
        // instead of leaving a gap.
        if (btnNewPlan != null) { btnNewPlan.setVisible(canManage);  btnNewPlan.setManaged(canManage); }
        // CSV/PDF export requires the export-installments permission.
        boolean canExport = PermissionManager.getInstance().hasPermission("feature.export_installments");
        if (btnExportCsv != null) { btnExportCsv.setVisible(canExport); btnExportCsv.setManaged(canExport); }
        if (btnExportPdf != null) { btnExportPdf.setVisible(canExport); btnExportPdf.setManaged(canExport); }

        // Show or hide the page according to the feature flag.
        applyFeatureGate();

        // Data is loaded before the pending preset is applied, so the preset narrows a populated
        // list.
        refresh();

        // Pending deep-link filter requested elsewhere in the session
        String preset = SessionManager.getInstance().getPendingInstallmentFilter();
        // The preset is consumed once: it is selected, cleared from the session so the next visit
        // starts unfiltered, and then filtering runs with the new value.
        if (preset != null) {
            statusFilter.getSelectionModel().select(preset);
            SessionManager.getInstance().clearPendingInstallmentFilter();
            applyFilters();
        }
    }

    /** When installments are off, hide every interactive bit except the banner. */
    private void applyFeatureGate() {
        boolean enabled = AppConfig.getInstance().isInstallmentsEnabled();

        // The banner and the working areas are toggled in opposite directions, so exactly one of
        // the two states is on screen for a given flag value.
        disabledBanner.setVisible(!enabled);
        disabledBanner.setManaged(!enabled);

        summaryCards.setVisible(enabled);
        summaryCards.setManaged(enabled);

        filterBar.setVisible(enabled);
        filterBar.setManaged(enabled);

        mainSplit.setVisible(enabled);
        mainSplit.setManaged(enabled);
    }

    @FXML
    public void refresh() {
        // Feature off: re-apply the gate and clear all data.
        if (!AppConfig.getInstance().isInstallmentsEnabled()) {
            // With the flag off, the table, the summary and the detail panel are emptied as well,
            // so figures loaded while the feature was on do not stay visible.
            applyFeatureGate();
            allPlans.clear();
            plansTable.setItems(FXCollections.observableArrayList());
            // An empty list makes updateSummary show zero counts and zero currency amounts on all
            // four cards.
            updateSummary(List.of());
            showDetail(null);
            return;
        }

        // Refresh overdue flags before fetching so `overdue` reflects today.
        service.recomputeOverdueStatuses();

        // Both filter arguments are passed as null; all narrowing on this screen is done
        // afterwards in memory by applyFilters over allPlans.
        List<InstallmentPlan> plans = service.findAll(null, null);
        // Preload schedules so summary cards can compute overdue amounts directly.
        for (InstallmentPlan p : plans) {
            // One extra service lookup per plan copies its schedule onto the list entry, so with N
            // plans a refresh makes N + 1 fetches.
            p.setSchedule(service.findById(p.getId()).getSchedule());
        }
        // setAll keeps the same ObservableList instance, so the other methods' references to
        // allPlans stay valid across refreshes.
        allPlans.setAll(plans);

        // The summary is computed from the full list, not from the filtered table, so the cards do
        // not change when filters change.
        updateSummary(plans);
        applyFilters();
    }

    private void updateSummary(List<InstallmentPlan> plans) {
        // Only ACTIVE plans are counted; completed and cancelled plans add nothing to any card. A
        // plan counts as overdue when its overdue amount is above 0.005, which keeps
        // floating-point residue from flagging it. Example: two active plans with remaining 5,000
        // and 3,000 and overdue 0 and 1,200 give 2 active, 1 overdue, 8,000 outstanding and 1,200
        // overdue.
        int active = 0, overdue = 0;
        double outstanding = 0, overdueAmt = 0;
        for (InstallmentPlan p : plans) {
            if (!"ACTIVE".equals(p.getStatus())) continue;
            active++;
            outstanding += p.getRemainingAmount();
            double od = p.getOverdueAmount();
            if (od > 0.005) { overdue++; overdueAmt += od; }
        }
        valActivePlans.setText(String.valueOf(active));
        valOverduePlans.setText(String.valueOf(overdue));
        valTotalOutstanding.setText(CurrencyUtil.format(outstanding));
        valOverdueAmount.setText(CurrencyUtil.format(overdueAmt));
    }

    @FXML
    public void applyFilters() {
        // The value can be null before a status is chosen; matchesStatusFilter treats null like
        // ALL.
        String status = statusFilter.getValue();
        // The term is trimmed and lower-cased with Locale.ROOT, and the same locale is used on the
        // fields, so matching does not depend on the default locale. An empty term matches every
        // plan.
        String term = customerSearch.getText() == null ? "" : customerSearch.getText().trim().toLowerCase(Locale.ROOT);
        // A plan passes when it meets the status filter and the term occurs anywhere in the
        // customer name or the plan number. Null fields never match a non-empty term. Example:
        // term "0042" matches plan number "PL-0042" whatever the customer name is.
        List<InstallmentPlan> filtered = allPlans.stream()
                .filter(p -> matchesStatusFilter(p, status))
                .filter(p -> term.isEmpty()
                        || (p.getCustomerName() != null && p.getCustomerName().toLowerCase(Locale.ROOT).contains(term))
                        || (p.getPlanNumber() != null && p.getPlanNumber().toLowerCase(Locale.ROOT).contains(term)))
                .toList();
        // The table gets a new list built from the stream, so sorting or replacing table items
        // never touches allPlans.
        plansTable.setItems(FXCollections.observableArrayList(filtered));
        // Shows shown over total, for example "3 / 12" when three of twelve loaded plans pass the
        // filters.
        lblResultCount.setText(filtered.size() + " / " + allPlans.size());
        // When the plan in the detail panel drops out of the filtered rows, the panel is cleared
        // and selectedPlan becomes null, so the handlers that need a plan return early.
        if (selectedPlan != null && !filtered.contains(selectedPlan)) showDetail(null);
    }

    private boolean matchesStatusFilter(InstallmentPlan p, String filter) {
        if (filter == null || F_ALL.equals(filter)) return true;
        // Each pseudo-status except COMPLETED and CANCELLED also requires ACTIVE, so an overdue
        // flag on a closed plan does not place it under Overdue. Unknown keys fall to the default
        // branch and match every plan.
        return switch (filter) {
            case F_ACTIVE    -> "ACTIVE".equals(p.getStatus());
            case F_OVERDUE   -> "ACTIVE".equals(p.getStatus()) && p.isOverdue();
            // With 0 days the cutoff is today, and isDueWithin only checks that the due date is
            // not after the cutoff, so a plan whose next due date is already past is also listed
            // under Due Today.
            case F_DUE_TODAY -> "ACTIVE".equals(p.getStatus()) && isDueWithin(p, 0);
            case F_DUE_SOON  -> "ACTIVE".equals(p.getStatus()) && isDueWithin(p, 7);
            case F_COMPLETED -> "COMPLETED".equals(p.getStatus());
            case F_CANCELLED -> "CANCELLED".equals(p.getStatus());
            default          -> true;
        };
    }

    /**
     * True when the plan's <em>current</em> next-due installment lands on or
     * before {@code today + days} — i.e. the customer should be paying soon.
     */
    private boolean isDueWithin(InstallmentPlan p, int days) {
        InstallmentScheduleEntry next = p.getNextDue();
        // A missing next entry or due date means the plan is never counted as due.
        if (next == null || next.getDueDate() == null) return false;
        try {
            // LocalDate.parse expects ISO yyyy-MM-dd; any other text throws and is treated as not
            // due by the catch below.
            LocalDate due = LocalDate.parse(next.getDueDate());
            // Example: with today the 10th and days = 7, the cutoff is the 17th; a due date of the
            // 17th passes and the 18th does not.
            LocalDate cutoff = LocalDate.now().plusDays(days);
            return !due.isAfter(cutoff);
        } catch (Exception e) {
            return false;
        }
    }

    @FXML
    public void clearFilters() {
        // Index 0 is F_ALL, as set by configureStatusFilter. The search box is cleared after this
        // selection, so the explicit applyFilters call at the end is what applies both resets
        // together.
        statusFilter.getSelectionModel().select(0);
        customerSearch.clear();
        applyFilters();
    }

    // ─── Detail panel ────────────────────────────────────────────────────

    private void showDetail(InstallmentPlan plan) {
        // selectedPlan first takes the row passed in and is replaced below by the copy reloaded by
        // id; a null argument leaves it null.
        selectedPlan = plan;
        boolean has = (plan != null);
        detailEmpty.setVisible(!has);
        detailEmpty.setManaged(!has);
        detailContent.setVisible(has);
        detailContent.setManaged(has);
        if (!has) return;

        // The panel is filled from a fresh fetch rather than the list entry, so the schedule and
        // payment tabs show the current state after a payment or cancel.
        InstallmentPlan full = service.findById(plan.getId());
        // When the plan no longer exists, the empty view is shown but selectedPlan keeps the row
        // passed in; each action handler reloads by id and returns on a null result.
        if (full == null) {
            detailEmpty.setVisible(true); detailEmpty.setManaged(true);
            detailContent.setVisible(false); detailContent.setManaged(false);
            return;
        }
        this.selectedPlan = full;

        // Null text fields are shown as empty strings; money fields use the plan's own display
        // getters.
        detPlanNumber.setText(full.getPlanNumber() != null ? full.getPlanNumber() : "");
        detCustomer.setText(full.getCustomerName() != null ? full.getCustomerName() : "");
        detTotal.setText(full.getTotalDisplay());
        detDownPayment.setText(full.getDownPaymentDisplay());
        detFrequency.setText(frequencyLabel(full.getFrequency()));
        detStatus.setText(full.getStatusLabel());
        detPaid.setText(full.getPaidDisplay());
        detRemaining.setText(full.getRemainingDisplay());
        detSaleNumber.setText(full.getSaleNumber() != null ? full.getSaleNumber() : "");
        detCreatedAt.setText(full.getCreatedAt() != null ? full.getCreatedAt() : "");

        // The tables get new list copies, so later edits to the plan's lists do not reach the
        // tables until showDetail runs again.
        scheduleTable.setItems(FXCollections.observableArrayList(full.getSchedule()));
        paymentsTable.setItems(FXCollections.observableArrayList(full.getPayments()));

        // Cancel, Receive Payment and Send Reminder appear only for ACTIVE plans with the manage
        // permission. The statement button depends on the export permission alone, so completed
        // and cancelled plans can still be exported as a statement.
        boolean active    = "ACTIVE".equals(full.getStatus());
        boolean canManage = PermissionManager.getInstance().hasPermission("feature.manage_installments");
        // Mutating actions (cancel + receive) need the manage permission.
        boolean canCancel  = active && canManage;
        boolean canReceive = active && canManage;
        // PDF plan statement is an export action and needs the export permission.
        boolean canStatement = PermissionManager.getInstance()
                .hasPermission("feature.export_installments");
        // The null checks keep this working when a button field has not been injected.
        if (btnCancelPlan != null)     { btnCancelPlan.setVisible(canCancel);           btnCancelPlan.setManaged(canCancel); }
        if (btnReceivePayment != null) { btnReceivePayment.setVisible(canReceive);      btnReceivePayment.setManaged(canReceive); }
        if (btnPlanStatement != null)  { btnPlanStatement.setVisible(canStatement);     btnPlanStatement.setManaged(canStatement); }
        if (btnSendReminder != null)   {
            boolean canRemind = active && canManage;
            btnSendReminder.setVisible(canRemind);
            btnSendReminder.setManaged(canRemind);
        }
    }

    // ─── New plan flow ───────────────────────────────────────────────────

    @FXML
    public void openNewPlanFlow() {
        // The flag and permission checks are repeated here, so the flow does nothing even if the
        // handler is reached while the button is hidden.
        if (!AppConfig.getInstance().isInstallmentsEnabled()) return;
        if (!PermissionManager.getInstance().hasPermission("feature.manage_installments")) return;

        // Only active customers are offered in the picker; when there are none, an information
        // alert is shown instead of the picker.
        List<Customer> customers = customerService.findActive();
        if (customers.isEmpty()) {
            new Alert(Alert.AlertType.INFORMATION,
                    i18n.get("installments.newPlan.noCustomers", "No active customers yet. Add a customer first."))
                    .showAndWait();
            return;
        }

        // Step 1 — pick customer + eligible sale.
        Dialog<EligibleSelection> picker = new Dialog<>();
        picker.setTitle(i18n.get("installments.newPlan.title", "New Installment Plan"));
        picker.setHeaderText(i18n.get("installments.newPlan.header",
                "Pick a customer and a credit/partial sale to attach an installment plan to."));
        picker.setResizable(true);

        ComboBox<Customer> custCombo = new ComboBox<>(FXCollections.observableArrayList(customers));
        // Items display as "name (phone)", or just the name when the phone is null. fromString is
        // not used while the combo box stays non-editable, so it returns null.
        custCombo.setConverter(new StringConverter<>() {
            @Override public String toString(Customer c) {
                return c == null ? "" : c.getName() + (c.getPhone() != null ? " (" + c.getPhone() + ")" : "");
            }
            @Override public Customer fromString(String s) { return null; }
        });
        custCombo.setPrefWidth(280);

        // Lists the chosen customer's sales that the service reports as eligible; the Credit
        // column shows each sale's creditPortion(), the amount that will be spread over
        // installments.
        TableView<InstallmentDao.EligibleSale> salesTable = new TableView<>();
        salesTable.setPrefHeight(220);
        salesTable.setPlaceholder(new Label(i18n.get("installments.newPlan.noEligibleSales",
                "No eligible credit/partial sales for this customer.")));
        salesTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        TableColumn<InstallmentDao.EligibleSale, String> cNum =
                new TableColumn<>(i18n.get("installments.col.saleNumber", "Sale #"));
        cNum.setCellValueFactory(d -> new ReadOnlyStringWrapper(d.getValue().saleNumber));
        TableColumn<InstallmentDao.EligibleSale, String> cDate =
                new TableColumn<>(i18n.get("installments.newPlan.colDate", "Date"));
        cDate.setCellValueFactory(d -> new ReadOnlyStringWrapper(d.getValue().saleDate != null ? d.getValue().saleDate : ""));
        TableColumn<InstallmentDao.EligibleSale, String> cMethod =
                new TableColumn<>(i18n.get("installments.newPlan.colMethod", "Method"));
        cMethod.setCellValueFactory(d -> new ReadOnlyStringWrapper(d.getValue().paymentMethod));
        TableColumn<InstallmentDao.EligibleSale, String> cTotal =
                new TableColumn<>(i18n.get("installments.newPlan.colTotal", "Total"));
        cTotal.setCellValueFactory(d -> new ReadOnlyStringWrapper(CurrencyUtil.format(d.getValue().grandTotal)));
        TableColumn<InstallmentDao.EligibleSale, String> cCredit =
                new TableColumn<>(i18n.get("installments.newPlan.colCredit", "Credit"));
        cCredit.setCellValueFactory(d -> new ReadOnlyStringWrapper(CurrencyUtil.format(d.getValue().creditPortion())));
        salesTable.getColumns().setAll(List.of(cNum, cDate, cMethod, cTotal, cCredit));

        // Choosing a customer reloads the eligible sales from the service; clearing the combo
        // empties the table.
        custCombo.valueProperty().addListener((obs, oldC, newC) -> {
            if (newC == null) { salesTable.getItems().clear(); return; }
            salesTable.setItems(FXCollections.observableArrayList(
                    service.findEligibleSalesForPlan(newC.getId())));
        });

        GridPane root = new GridPane();
        root.setHgap(10); root.setVgap(8); root.setPadding(new Insets(12));
        root.add(new Label(i18n.get("installments.newPlan.pickCustomer", "Customer:")), 0, 0);
        root.add(custCombo, 1, 0);
        root.add(new Label(i18n.get("installments.newPlan.pickSale", "Eligible sales:")), 0, 1);
        root.add(salesTable, 0, 2, 2, 1);
        picker.getDialogPane().setContent(root);

        ButtonType continueBtn = new ButtonType(i18n.get("common.continue", "Continue"), ButtonBar.ButtonData.OK_DONE);
        picker.getDialogPane().getButtonTypes().setAll(continueBtn, ButtonType.CANCEL);
        Button cont = (Button) picker.getDialogPane().lookupButton(continueBtn);
        // Continue starts disabled and follows the sales-table selection, so it is enabled only
        // while a sale row is selected.
        cont.setDisable(true);
        salesTable.getSelectionModel().selectedItemProperty().addListener((obs, o, n) -> cont.setDisable(n == null));

        // Returns a pair only when Continue was pressed with both a customer and a sale chosen;
        // Cancel or closing the window yields null, which becomes an empty Optional and ends the
        // flow.
        picker.setResultConverter(btn -> {
            if (btn != continueBtn) return null;
            Customer c = custCombo.getValue();
            InstallmentDao.EligibleSale es = salesTable.getSelectionModel().getSelectedItem();
            return (c != null && es != null) ? new EligibleSelection(c, es) : null;
        });

        Optional<EligibleSelection> pickResult = picker.showAndWait();
        if (pickResult.isEmpty()) return;
        EligibleSelection sel = pickResult.get();

        // The picker row holds only summary fields, so the full Sale is loaded by id for the plan
        // dialog; a missing sale stops the flow with an error alert.
        Sale fullSale = saleDao.findById(sel.eligible.id);
        if (fullSale == null) {
            new Alert(Alert.AlertType.ERROR, "Sale not found.").showAndWait();
            return;
        }
        // Fill in the customer name when the sale has none.
        if (fullSale.getCustomerName() == null || fullSale.getCustomerName().isBlank()) {
            fullSale.setCustomerName(sel.customer.getName());
        }

        // Down payment is what was already paid on a PARTIAL sale
        // (total − creditPortion); CREDIT sales have none.
        double creditPortion  = sel.eligible.creditPortion();
        double downPayment    = "PARTIAL".equals(sel.eligible.paymentMethod)
                ? Math.max(0, sel.eligible.grandTotal - creditPortion)
                : 0.0;

        // The dialog receives the sale, the amount to spread and the down payment; its callback
        // refreshes the list only when it gets a non-null plan.
        InstallmentPlanDialog.show(fullSale, creditPortion, downPayment, plan -> {
            if (plan != null) refresh();
        });
    }

    /** Local pair used by the picker dialog above. */
    private record EligibleSelection(Customer customer,
                                     InstallmentDao.EligibleSale eligible) {}

    // ─── Receive payment ─────────────────────────────────────────────────

    /**
     * "Receive Payment" header button. Uses a sensible default amount
     * (overdue + next due) so the cashier can hit Save without typing.
     */
    @FXML
    public void openReceivePaymentDialog() {
        // Each guard returns silently; the plan must still be selected, the feature enabled, the
        // manage permission held and the plan ACTIVE.
        if (selectedPlan == null) return;
        if (!AppConfig.getInstance().isInstallmentsEnabled()) return;
        if (!PermissionManager.getInstance().hasPermission("feature.manage_installments")) return;
        if (!"ACTIVE".equals(selectedPlan.getStatus())) return;

        // Reloading gives a current schedule, so the default amount reflects payments recorded
        // since the panel was filled.
        InstallmentPlan plan = service.findById(selectedPlan.getId());
        if (plan == null) return;
        showReceivePaymentDialog(plan, defaultPrefillAmount(plan));
    }

    /**
     * Schedule-row "Pay this installment" — clamps the default amount to the
     * single remaining balance of the chosen row instead of the cascade default.
     * Right-click context menu + double-click both call in here.
     */
    private void payInstallmentRow(InstallmentScheduleEntry row) {
        // The same conditions as canPayRow are checked again at the moment of the call, so the
        // handler refuses if the state has changed since the menu or double-click was offered.
        if (row == null || selectedPlan == null) return;
        if (!AppConfig.getInstance().isInstallmentsEnabled()) return;
        if (!PermissionManager.getInstance().hasPermission("feature.manage_installments")) return;
        if (!"ACTIVE".equals(selectedPlan.getStatus())) return;
        if ("PAID".equals(row.getStatus())) return;
        InstallmentPlan plan = service.findById(selectedPlan.getId());
        if (plan == null) return;
        // The amount is only this row's open balance. Example: expected 2,500 with 1,000 paid
        // prefills 1,500; an overpaid row clamps to 0, which leaves the amount field empty.
        double prefill = Math.max(0, row.getExpectedAmount() - row.getPaidAmount());
        showReceivePaymentDialog(plan, prefill);
    }

    /** Default Receive Payment amount = overdue arrears + the next due installment. */
    private double defaultPrefillAmount(InstallmentPlan plan) {
        // Arrears come from the plan's own overdue amount; the loop below adds only the first
        // installment that is not yet late.
        double overdue = plan.getOverdueAmount();
        double nextPending = 0;
        LocalDate today = LocalDate.now();
        // Rows are scanned in list order, skipping PAID rows, rows with a missing or unparsable
        // date, and rows due before today, whose arrears are already counted in overdue. The first
        // row due today or later supplies nextPending. Example: overdue 2,000 and a next row
        // expecting 2,500 with 500 paid give 2,000 + 2,000 = 4,000.
        for (InstallmentScheduleEntry e : plan.getSchedule()) {
            if ("PAID".equals(e.getStatus())) continue;
            if (e.getDueDate() == null) continue;
            try {
                if (LocalDate.parse(e.getDueDate()).isBefore(today)) continue; // overdue handled above
            } catch (Exception ignore) { continue; }
            nextPending = Math.max(0, e.getExpectedAmount() - e.getPaidAmount());
            break;
        }
        // round2 keeps sums such as 1999.999999 from showing as an odd amount on the chip.
        return round2(overdue + nextPending);
    }

    /**
     * Two-card themed dialog:
     *   ┌── Plan Summary ──────────────────────┐
     *   │ Total · Paid · Remaining · Overdue    │
     *   └───────────────────────────────────────┘
     *   ┌── Transaction Details ────────────────┐
     *   │ Amount + quick chips ([Overdue+Next]  │
     *   │ [Next due] [Full remaining])          │
     *   │ Notes · Date/Time                     │
     *   │ Live projection                       │
     *   └───────────────────────────────────────┘
     * All colours are set inline.
     */
    private void showReceivePaymentDialog(InstallmentPlan plan, double prefill) {
        Dialog<ReceiveResult> dlg = new Dialog<>();
        dlg.setTitle(i18n.get("installments.receive.title", "Receive Installment Payment"));
        dlg.setHeaderText(null);
        dlg.setResizable(true);

        // The Save button is looked up below to attach validation; the result converter compares
        // the pressed button against this same instance.
        ButtonType saveBtn = new ButtonType(i18n.get("installments.receive.save", "Save & Print Receipt"),
                ButtonBar.ButtonData.OK_DONE);
        dlg.getDialogPane().getButtonTypes().setAll(saveBtn, ButtonType.CANCEL);

        // ── Palette ──────────────────────────────────────────────────────
        final String hdrStyle = "-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#1A202C;"
                + "-fx-border-color:transparent transparent #E2E8F0 transparent;-fx-border-width:0 0 1 0;"
                + "-fx-padding:0 0 4 0;";   // tight under-header rule

        // ── Section 1: Plan context summary ──────────────────────────────
        // Plan number + customer form the card header.
        Label cardHeader = new Label(plan.getPlanNumber() + "  ·  " + plan.getCustomerName());
        cardHeader.setStyle(hdrStyle);

        GridPane sumGrid = new GridPane();
        sumGrid.setHgap(14); sumGrid.setVgap(4);

        final String lblStyle = "-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:#4A5568;";
        final String valStyle = "-fx-font-size:13px;-fx-text-fill:#1A202C;";
        // Read once and used both for the displayed value and for choosing the warning or neutral
        // colour below.
        double overdueAmt = plan.getOverdueAmount();

        sumGrid.add(styled(i18n.get("installments.col.total", "Total") + ":", lblStyle), 0, 0);
        sumGrid.add(styled(CurrencyUtil.format(plan.getTotalAmount()), valStyle), 1, 0);
        sumGrid.add(styled(i18n.get("installments.col.paid", "Paid") + ":", lblStyle), 2, 0);
        sumGrid.add(styled(CurrencyUtil.format(plan.getPaidAmount()),
                "-fx-font-size:13px;-fx-text-fill:#16A34A;-fx-font-weight:bold;"), 3, 0);

        sumGrid.add(styled(i18n.get("installments.col.remaining", "Remaining") + ":", lblStyle), 0, 1);
        sumGrid.add(styled(CurrencyUtil.format(plan.getRemainingAmount()),
                "-fx-font-size:13px;-fx-text-fill:#1B4332;-fx-font-weight:bold;"), 1, 1);
        sumGrid.add(styled(i18n.get("installments.summary.overdueAmount", "Overdue") + ":", lblStyle), 2, 1);
        // Overdue gets the warning colour only when something is really
        // overdue; otherwise it is shown in neutral grey.
        Label overdueVal = styled(CurrencyUtil.format(overdueAmt),
                overdueAmt > 0.005 ? "-fx-font-size:13px;-fx-text-fill:#E74C3C;-fx-font-weight:bold;"
                                   : "-fx-font-size:13px;-fx-text-fill:#7f8c8d;");
        sumGrid.add(overdueVal, 3, 1);

        final String cardStyle = "-fx-background-color:white;-fx-background-radius:10;"
                + "-fx-border-color:#E8ECF0;-fx-border-radius:10;-fx-border-width:1;"
                + "-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";

        VBox summaryCard = new VBox(8, cardHeader, sumGrid);
        summaryCard.setStyle(cardStyle);

        // ── Section 2: Transaction details ───────────────────────────────
        AmountField amountField = new AmountField(prefill > 0
                ? String.format("%.0f", prefill) : "");
        // The prefill is formatted with %.0f, so the field starts with a rounded whole number:
        // 1,499.50 becomes 1500. A prefill of 0 or less leaves the field empty with the "0"
        // prompt.
        amountField.setPromptText("0");
        amountField.setPrefWidth(220);

        // Compute "next due remaining" so we can offer a meaningful quick chip.
        double nextDue = nextDueRemaining(plan);
        double fullRemaining = plan.getRemainingAmount();
        // This is the same computation as the header button's default, so the first chip matches
        // what openReceivePaymentDialog prefills; the schedule-row path prefills a single row
        // instead.
        double overdueNext = defaultPrefillAmount(plan);

        Button chipOverdueNext = chipBtn(i18n.get("installments.receive.chip.overdueNext", "Overdue + Next due")
                + "  (" + CurrencyUtil.format(overdueNext) + ")");
        Button chipNextDue     = chipBtn(i18n.get("installments.receive.chip.nextDue", "Next due")
                + "  (" + CurrencyUtil.format(nextDue) + ")");
        Button chipFull        = chipBtn(i18n.get("installments.receive.chip.fullRemaining", "Full remaining")
                + "  (" + CurrencyUtil.format(fullRemaining) + ")");

        // Chips set the exact amount through setValue, so unlike the initial prefill their values
        // are not rounded to whole numbers.
        chipOverdueNext.setOnAction(e -> amountField.setValue(overdueNext));
        chipNextDue.setOnAction(e -> amountField.setValue(nextDue));
        chipFull.setOnAction(e -> amountField.setValue(fullRemaining));

        HBox chipBar = new HBox(6, chipOverdueNext, chipNextDue, chipFull);
        chipBar.setAlignment(Pos.CENTER_LEFT);

        TextField notesField = new TextField();
        notesField.setPromptText(i18n.get("khata.dialog.notes.prompt",
                "Notes (cash, bank transfer, etc.)"));
        notesField.setPrefWidth(360);

        HBox dtPicker = DateTimePickerHelper.createDateTimePicker();
        // Whether the date and time can be changed is decided by the session's ledger-date
        // permission; otherwise the picker stays read-only.
        DateTimePickerHelper.setEditable(dtPicker,
                SessionManager.getInstance().canEditLedgerDate());

        GridPane form = new GridPane();
        form.setHgap(10); form.setVgap(10);
        form.add(styled(i18n.get("installments.receive.amount", "Amount") + ":", lblStyle), 0, 0);
        form.add(amountField, 1, 0);
        form.add(chipBar,     1, 1);
        form.add(styled(i18n.get("khata.dialog.notes", "Notes") + ":", lblStyle), 0, 2);
        form.add(notesField,  1, 2);
        form.add(styled(i18n.get("khata.dialog.datetime", "Date/Time") + ":", lblStyle), 0, 3);
        form.add(dtPicker,    1, 3);

        Label lblProjection = new Label();
        lblProjection.setWrapText(true);
        lblProjection.setMaxWidth(420);
        lblProjection.setStyle("-fx-font-size:12px;-fx-font-weight:bold;-fx-text-fill:#1B4332;");
        form.add(lblProjection, 1, 4);

        VBox formCard = new VBox(8,
                styled(i18n.get("installments.receive.txnHeader", "Transaction Details"), hdrStyle),
                form);
        formCard.setStyle(cardStyle);

        VBox content = new VBox(12, summaryCard, formCard);
        content.setPadding(new Insets(12));
        content.setStyle("-fx-background-color:#F0F4F8;");

        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background-color:#F0F4F8;-fx-border-color:transparent;");
        scroll.setPrefSize(560, 480);
        dlg.getDialogPane().setContent(scroll);
        // The owner is set only when the table is in a scene; without it the dialog opens unowned.
        if (plansTable.getScene() != null) dlg.initOwner(plansTable.getScene().getWindow());

        // ── Live projection updater ───────────────────────────────────────
        Runnable refreshProjection = () -> {
            double amt;
            // Any parse failure counts as 0, which hides the projection label instead of raising
            // an error while the user is typing.
            try { amt = amountField.getValue(); }
            catch (Exception ex) { amt = 0; }
            updateProjectionLabel(lblProjection, plan, amt);
        };
        // Every text edit reruns the projection. The first run is queued with Platform.runLater,
        // so the prefilled amount also gets a projection.
        amountField.getTextField().textProperty().addListener((o, ov, nv) -> refreshProjection.run());
        Platform.runLater(refreshProjection);

        // ── Validation: block Save while amount is ≤ 0 ────────────────────
        Button saveButton = (Button) dlg.getDialogPane().lookupButton(saveBtn);
        // The filter runs before the dialog handles the button, so consuming the event keeps the
        // dialog open with its input after the warning. Amounts of 0.005 or less count as zero.
        saveButton.addEventFilter(ActionEvent.ACTION, ev -> {
            double amt;
            try { amt = amountField.getValue(); }
            catch (Exception ex) { amt = 0; }
            if (amt <= 0.005) {
                ev.consume();
                new Alert(Alert.AlertType.WARNING,
                        i18n.get("installments.receive.invalidAmount",
                                "Enter an amount greater than zero.")).showAndWait();
            }
        });

        // The converter repeats the amount checks, so any path that reaches it with an invalid
        // amount yields null and nothing is recorded.
        dlg.setResultConverter(btn -> {
            if (btn != saveBtn) return null;
            double amt;
            try { amt = amountField.getValue(); }
            catch (Exception ex) { return null; }
            if (amt <= 0.005) return null;
            // The picker's date-time string is passed unchanged as the transaction time for the
            // credit payment.
            String iso = DateTimePickerHelper.getDateTime(dtPicker);
            return new ReceiveResult(amt, notesField.getText() == null ? "" : notesField.getText().trim(), iso);
        });

        Optional<ReceiveResult> result = dlg.showAndWait();
        if (result.isEmpty()) return;

        ReceiveResult r = result.get();
        // With no logged-in user the payment is recorded with user id 0.
        int userId = SessionManager.getInstance().getCurrentUser() != null
                ? SessionManager.getInstance().getCurrentUser().getId() : 0;
        // Fall back to the standard description when the notes are empty.
        final String DEFAULT_DESC = "CR - Payment Received";
        // Blank or whitespace-only notes fall back to the fixed description; otherwise the trimmed
        // notes become the description.
        String desc = r.notes.isBlank() ? DEFAULT_DESC : r.notes;
        // The payment is first recorded on the customer's credit account, which returns a
        // transaction id. Only a positive id is allocated to installment rows and gets a receipt;
        // otherwise allocation and the receipt are skipped, but the list is still refreshed.
        int ctxId = creditService.recordPaymentReturningId(plan.getCustomerId(), r.amount,
                desc, null, userId, r.datetime);

        // Allocate the recorded payment against the selected plan.
        if (ctxId > 0) {
            // The allocation receives the plan id, so the amount is applied to this plan's rows.
            int touched = service.allocatePayment(ctxId, plan.getCustomerId(), r.amount, plan.getId(), userId);
            LOG.fine("Installment receive: allocated to " + touched + " entr(ies)");
        }

        // refresh replaces every plan object in allPlans, so the old selection is found again by
        // id rather than by reference.
        refresh();
        // Re-select the same plan so the detail panel reflects new state.
        for (InstallmentPlan p : allPlans) {
            // Selecting the row fires the selection listener, which reloads the detail panel with
            // the post-payment schedule.
            if (p.getId() == plan.getId()) { plansTable.getSelectionModel().select(p); break; }
        }

        if (ctxId > 0) {
            // The receipt opens last, after the list and detail panel already show the new
            // balances.
            PaymentReceiptDialog.show(ctxId, plansTable.getScene() != null ? plansTable.getScene().getWindow() : null);
        }
    }

    // ─── Receive Payment dialog helpers ──────────────────────────────────

    /** Remaining amount on the plan's next-due schedule row, or 0 if none. */
    private double nextDueRemaining(InstallmentPlan plan) {
        // Relies on the plan's own notion of the next due entry; no entry gives 0.
        InstallmentScheduleEntry next = plan.getNextDue();
        if (next == null) return 0;
        // Clamped at 0, so an entry with expected 3,000 and 3,200 paid gives 0 rather than −200.
        return Math.max(0, next.getExpectedAmount() - next.getPaidAmount());
    }

    /**
     * Update the live-projection label to show:
     *   - how many schedule rows the entered amount would close,
     *   - whether a partial allocation lands on the next row,
     *   - and the resulting plan remaining balance.
     */
    private void updateProjectionLabel(Label lbl, InstallmentPlan plan, double amount) {
        // A zero or near-zero amount hides the label and removes it from the layout.
        if (amount <= 0.005) { lbl.setVisible(false); lbl.setManaged(false); return; }

        double remaining = amount;
        int closed = 0;
        InstallmentScheduleEntry partialOn = null;
        double partialApplied = 0;
        // Simulates the allocation in schedule order. Each unpaid row with an open balance above
        // 0.005 is closed whole when the amount covers it, otherwise what is left partly pays that
        // row and the next pass stops the loop. Only the first partly paid row is recorded.
        for (InstallmentScheduleEntry e : plan.getSchedule()) {
            if (remaining <= 0.005) break;
            if ("PAID".equals(e.getStatus())) continue;
            double gap = e.getExpectedAmount() - e.getPaidAmount();
            if (gap <= 0.005) continue;
            // The 0.005 tolerance lets an amount one rounding step short of a balance still count
            // as closing it.
            if (remaining + 0.005 >= gap) {
                remaining -= gap; closed++;
            } else {
                partialOn = e; partialApplied = remaining; remaining = 0;
            }
        }
        // Whatever is left after every open row is covered is the overpayment.
        double overpay = remaining;
        // Example: three rows open at 2,000 each and plan remaining 6,000. An amount of 5,000
        // closes two rows, puts 1,000 on the third and leaves 1,000 after. An amount of 7,000
        // closes all three with an overpayment of 1,000, and the plan remaining after is 0.
        double planRemainingAfter = Math.max(0, plan.getRemainingAmount() - amount + overpay);

        String text;
        if (overpay > 0.005) {
            // Amount exceeds the plan's total remaining — only what fits gets
            // attached to installments; the rest is reported as overpayment.
            double appliedToPlan = amount - overpay;
            text = String.format(i18n.get("installments.receive.proj.overpay",
                            "Closes the plan with %s. Overpayment of %s will be credited to %s's Jama."),
                    CurrencyUtil.format(appliedToPlan), CurrencyUtil.format(overpay), plan.getCustomerName());
            lbl.setStyle("-fx-font-size:12px;-fx-font-weight:bold;-fx-text-fill:#D97706;");
        } else if (partialOn == null && closed > 0 && planRemainingAfter <= 0.005) {
            text = String.format(i18n.get("installments.receive.proj.closesPlan",
                            "Closes %d installment(s) and completes the plan."), closed);
            lbl.setStyle("-fx-font-size:12px;-fx-font-weight:bold;-fx-text-fill:#16A34A;");
        } else if (partialOn != null && closed > 0) {
            text = String.format(i18n.get("installments.receive.proj.partialCascade",
                            "Closes %d installment(s) and partially pays #%d (%s of %s). Plan remaining after: %s."),
                    closed, partialOn.getSeq(),
                    CurrencyUtil.format(partialApplied),
                    CurrencyUtil.format(partialOn.getExpectedAmount() - partialOn.getPaidAmount() + partialApplied),
                    CurrencyUtil.format(planRemainingAfter));
            lbl.setStyle("-fx-font-size:12px;-fx-font-weight:bold;-fx-text-fill:#1B4332;");
        } else if (partialOn != null) {
            text = String.format(i18n.get("installments.receive.proj.partialOnly",
                            "Partially pays installment #%d (%s of %s). Plan remaining after: %s."),
                    partialOn.getSeq(), CurrencyUtil.format(partialApplied),
                    CurrencyUtil.format(partialOn.getExpectedAmount() - partialOn.getPaidAmount() + partialApplied),
                    CurrencyUtil.format(planRemainingAfter));
            lbl.setStyle("-fx-font-size:12px;-fx-font-weight:bold;-fx-text-fill:#1B4332;");
        } else {
            // Without an overpayment or partial row, a count of zero closed rows leaves nothing to
            // report, so the label is hidden.
            if (closed <= 0) { lbl.setVisible(false); lbl.setManaged(false); return; }
            text = String.format(i18n.get("installments.receive.proj.exactClose",
                            "Closes %d installment(s). Plan remaining after: %s."),
                    closed, CurrencyUtil.format(planRemainingAfter));
            lbl.setStyle("-fx-font-size:12px;-fx-font-weight:bold;-fx-text-fill:#16A34A;");
        }
        lbl.setText(text);
        lbl.setVisible(true);
        lbl.setManaged(true);
    }

    /** Pill-shaped quick-fill button used by the Amount card. */
    private static Button chipBtn(String text) {
        Button b = new Button(text);
        b.setStyle("-fx-background-color:#EAF4EF;-fx-text-fill:#1B4332;-fx-font-size:11px;"
                + "-fx-background-radius:14;-fx-padding:4 10;-fx-cursor:hand;"
                + "-fx-border-color:#B7DDC8;-fx-border-radius:14;-fx-border-width:1;");
        return b;
    }

    /** Bold/inline label factory used across both cards in the receive dialog. */
    private static Label styled(String text, String style) {
        Label l = new Label(text);
        l.setStyle(style);
        return l;
    }

    /** Result bundle from the Receive Payment dialog. */
    private record ReceiveResult(double amount, String notes, String datetime) {}

    // ─── Plan statement (PDF) ────────────────────────────────────────────

    @FXML
    public void exportPlanStatement() {
        // Needs only the export permission; the feature flag and ACTIVE status are not checked, so
        // statements also cover completed and cancelled plans.
        if (selectedPlan == null) return;
        if (!PermissionManager.getInstance().hasPermission("feature.export_installments")) return;

        // The statement is built from a fresh fetch, so the schedule and payments match the
        // database at export time.
        InstallmentPlan plan = service.findById(selectedPlan.getId());
        if (plan == null) return;

        FileChooser fc = new FileChooser();
        fc.setTitle(i18n.get("installments.statement.title", "Save Plan Statement"));
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF Files", "*.pdf"));
        // The suggested name joins the plan number with today's ISO date.
        fc.setInitialFileName("plan_" + plan.getPlanNumber() + "_" + LocalDate.now() + ".pdf");
        File file = fc.showSaveDialog(plansTable.getScene() != null ? plansTable.getScene().getWindow() : null);
        if (file == null) return;

        AppConfig cfg = AppConfig.getInstance();
        PdfTableExporter pdf = new PdfTableExporter()
                .shopHeader(cfg.getShopName(), cfg.getShopAddress(), cfg.getShopPhone())
                .title(i18n.get("installments.statement.heading", "Installment Plan Statement"))
                .subtitle(plan.getPlanNumber() + "   ·   "
                        + i18n.get("installments.statement.generated", "Generated: ") + LocalDate.now());

        // Each stat row takes two label and value pairs, so the four rows lay out eight figures in
        // two columns.
        pdf.addStatRow(
                i18n.get("installments.col.customer", "Customer"), nullSafe(plan.getCustomerName()),
                i18n.get("installments.col.saleNumber", "Sale #"), nullSafe(plan.getSaleNumber()));
        pdf.addStatRow(
                i18n.get("installments.col.total", "Total"), CurrencyUtil.format(plan.getTotalAmount()),
                i18n.get("installments.detail.downPayment", "Down Payment"), CurrencyUtil.format(plan.getDownPayment()));
        pdf.addStatRow(
                i18n.get("installments.col.paid", "Paid"), CurrencyUtil.format(plan.getPaidAmount()),
                i18n.get("installments.col.remaining", "Remaining"), CurrencyUtil.format(plan.getRemainingAmount()));
        // The status cell gets an overdue suffix with the overdue amount only when the plan is
        // flagged overdue.
        pdf.addStatRow(
                i18n.get("installments.detail.frequency", "Frequency"), frequencyLabel(plan.getFrequency()),
                i18n.get("installments.detail.status", "Status"),
                plan.getStatusLabel() + (plan.isOverdue() ? "  (" + i18n.get("installments.summary.overdueAmount", "Overdue")
                        + ": " + CurrencyUtil.format(plan.getOverdueAmount()) + ")" : ""));

        // Column headers here are fixed English text; the widths array must have one entry per
        // header.
        pdf.beginSection(i18n.get("installments.detail.schedule", "Schedule"),
                new String[]{"#", "Due Date", "Expected", "Paid", "Remaining", "Status", "Paid On"},
                new float[]{30, 80, 75, 75, 80, 70, 80});
        for (InstallmentScheduleEntry e : plan.getSchedule()) {
            pdf.addRow(
                    String.valueOf(e.getSeq()),
                    nullSafe(e.getDueDate()),
                    CurrencyUtil.format(e.getExpectedAmount()),
                    CurrencyUtil.format(e.getPaidAmount()),
                    CurrencyUtil.format(e.getRemainingAmount()),
                    nullSafe(e.getStatusLabel()),
                    nullSafe(e.getPaidDate()));
        }

        // The payments section is added only when the plan has at least one payment.
        if (!plan.getPayments().isEmpty()) {
            pdf.beginSection(i18n.get("installments.detail.payments", "Payments"),
                    new String[]{"Date", "Installment", "Amount", "Allocated By"},
                    new float[]{120, 90, 80, 130});
            for (InstallmentPayment p : plan.getPayments()) {
                pdf.addRow(
                        nullSafe(p.getAllocatedAt()),
                        "#" + p.getSeq() + (p.getDueDate() != null ? "  " + p.getDueDate() : ""),
                        CurrencyUtil.format(p.getAmount()),
                        nullSafe(p.getAllocatedByName()));
            }
        }

        // The file is written by exportAsync; the two callbacks report success with the file name
        // or failure with the message.
        pdf.exportAsync(file,
                () -> new Alert(Alert.AlertType.INFORMATION,
                        i18n.get("installments.export.done", "Exported to ") + file.getName()).showAndWait(),
                msg -> new Alert(Alert.AlertType.ERROR, "Export failed: " + msg).showAndWait());
    }

    // ─── WhatsApp reminder ───────────────────────────────────────────────

    /**
     * WhatsApp a reminder for the currently-selected plan.
     *
     * Two customer-message templates are read from config:
     *  - {@code installments.reminder.overdueTemplate}  — used when the plan
     *    has overdue arrears.
     *  - {@code installments.reminder.upcomingTemplate} — used for non-overdue
     *    plans.
     */
    @FXML
    public void openReminderDialog() {
        // The same guards as the payment button: a selected ACTIVE plan, the feature enabled and
        // the manage permission held.
        if (selectedPlan == null) return;
        if (!AppConfig.getInstance().isInstallmentsEnabled()) return;
        if (!PermissionManager.getInstance().hasPermission("feature.manage_installments")) return;
        if (!"ACTIVE".equals(selectedPlan.getStatus())) return;

        InstallmentPlan plan = service.findById(selectedPlan.getId());
        if (plan == null) return;

        // Look up the customer's phone for the reminder.
        Customer customer = customerService.findById(plan.getCustomerId());
        // A missing customer leaves the phone null; the header then omits the phone part, as it
        // does for a blank phone.
        String phone = customer != null ? customer.getPhone() : null;

        String header = plan.getCustomerName()
                + (phone != null && !phone.isBlank() ? "  ·  " + phone : "")
                + "  ·  " + plan.getPlanNumber();

        // The message is built before the dialog opens, with the same phone passed on for sending.
        WhatsAppReminderDialog.show(
                i18n.get("installments.reminder.title", "Send Installment Reminder"),
                header,
                buildReminderMessage(plan),
                phone,
                plansTable.getScene() != null ? plansTable.getScene().getWindow() : null);
    }

    /**
     * Compose the customer-facing WhatsApp body, picking the customer-msg
     * template by overdue status. Shop + customer fields fill in from config /
     * the plan.
     */
    private String buildReminderMessage(InstallmentPlan plan) {
        AppConfig cfg = AppConfig.getInstance();
        double overdue = plan.getOverdueAmount();
        InstallmentScheduleEntry next = plan.getNextDue();
        // The template is chosen by the overdue amount, using the same 0.005 threshold as the
        // summary cards.
        boolean isOverdue = overdue > 0.005;

        // Config keys override the built-in templates; the defaults use the placeholders replaced
        // below.
        String template = isOverdue
                ? cfg.get("installments.reminder.overdueTemplate",
                        "Assalam-o-Alaikum {customer_name},\n\n"
                        + "This is a friendly reminder that *Rs {overdue_amount}* is overdue on your "
                        + "installment plan *{plan_number}*.\n\n"
                        + "Next due date: *{next_due_date}*  (Installment #{next_seq}, Rs {next_due_amount})\n\n"
                        + "Plan total: Rs {total}  ·  Paid: Rs {paid}  ·  Remaining: *Rs {remaining}*\n\n"
                        + "Please clear it at your earliest convenience. Thank you!\n\n"
                        + "{shop_name}\n{shop_phone}")
                : cfg.get("installments.reminder.upcomingTemplate",
                        "Assalam-o-Alaikum {customer_name},\n\n"
                        + "This is a friendly reminder that your next installment on plan *{plan_number}* "
                        + "is due on *{next_due_date}*.\n\n"
                        + "Amount: *Rs {next_due_amount}*  (Installment #{next_seq} of {num_installments})\n\n"
                        + "Plan total: Rs {total}  ·  Paid: Rs {paid}  ·  Remaining: *Rs {remaining}*\n\n"
                        + "Please clear it at your earliest convenience. Thank you!\n\n"
                        + "{shop_name}\n{shop_phone}");

        // Without a next due entry the date and sequence become empty and the amount "0", so the
        // placeholders never stay in the text.
        String nextDate     = next != null && next.getDueDate() != null ? next.getDueDate() : "";
        String nextAmount   = next != null
                ? CurrencyUtil.format(next.getExpectedAmount() - next.getPaidAmount())
                : "0";
        String nextSeq      = next != null ? String.valueOf(next.getSeq()) : "";

        // String.replace substitutes every occurrence of each placeholder literally; any
        // placeholder not in this list stays as typed in the template.
        return template
                .replace("{customer_name}",     nullSafe(plan.getCustomerName()))
                .replace("{plan_number}",       nullSafe(plan.getPlanNumber()))
                .replace("{overdue_amount}",    CurrencyUtil.format(overdue))
                .replace("{next_due_date}",     nextDate)
                .replace("{next_due_amount}",   nextAmount)
                .replace("{next_seq}",          nextSeq)
                .replace("{num_installments}",  String.valueOf(plan.getNumInstallments()))
                .replace("{total}",             CurrencyUtil.format(plan.getTotalAmount()))
                .replace("{paid}",              CurrencyUtil.format(plan.getPaidAmount()))
                .replace("{remaining}",         CurrencyUtil.format(plan.getRemainingAmount()))
                .replace("{shop_name}",         nullSafe(cfg.getShopName()))
                .replace("{shop_phone}",        nullSafe(cfg.getShopPhone()));
    }

    // ─── Export ──────────────────────────────────────────────────────────

    @FXML
    public void exportCsv() {
        // The button is hidden without the permission; check again here.
        if (!PermissionManager.getInstance().hasPermission("feature.export_installments")) return;

        // Exports the rows currently in the table, that is after filters, not the whole allPlans
        // list.
        ObservableList<InstallmentPlan> rows = plansTable.getItems();
        if (rows.isEmpty()) {
            new Alert(Alert.AlertType.INFORMATION,
                    i18n.get("installments.export.empty", "Nothing to export.")).showAndWait();
            return;
        }
        FileChooser fc = new FileChooser();
        fc.setTitle(i18n.get("installments.export.csvTitle", "Save Installments as CSV"));
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV Files", "*.csv"));
        fc.setInitialFileName("installments_" + LocalDate.now() + ".csv");
        File file = fc.showSaveDialog(null);
        if (file == null) return;

        // The writer is UTF-8 and try-with-resources closes the stream even when a row write
        // throws.
        try (PrintWriter pw = new PrintWriter(
                new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
            pw.write('\uFEFF');   // UTF-8 BOM for spreadsheet apps
            pw.println("Plan #,Customer,Sale #,Total,Down Payment,Paid,Remaining,Next Due,Frequency,Status,Start Date");
            for (InstallmentPlan p : rows) {
                // Money columns use formatPlain and go out unquoted; text columns pass through
                // csv() for quoting.
                pw.printf("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s%n",
                        csv(p.getPlanNumber()),
                        csv(p.getCustomerName()),
                        csv(p.getSaleNumber()),
                        CurrencyUtil.formatPlain(p.getTotalAmount()),
                        CurrencyUtil.formatPlain(p.getDownPayment()),
                        CurrencyUtil.formatPlain(p.getPaidAmount()),
                        CurrencyUtil.formatPlain(p.getRemainingAmount()),
                        csv(p.getNextDueDate()),
                        csv(p.getFrequency()),
                        csv(p.getStatusLabel()),
                        csv(p.getStartDate()));
            }
        } catch (Exception e) {
            // Any failure is logged at SEVERE and shown in an alert; the method then returns
            // normally.
            LOG.log(Level.SEVERE, "CSV export failed", e);
            new Alert(Alert.AlertType.ERROR, "Export failed: " + e.getMessage()).showAndWait();
        }
    }

    @FXML
    public void exportPdf() {
        if (!PermissionManager.getInstance().hasPermission("feature.export_installments")) return;

        ObservableList<InstallmentPlan> rows = plansTable.getItems();
        if (rows.isEmpty()) {
            new Alert(Alert.AlertType.INFORMATION,
                    i18n.get("installments.export.empty", "Nothing to export.")).showAndWait();
            return;
        }
        FileChooser fc = new FileChooser();
        fc.setTitle(i18n.get("installments.export.pdfTitle", "Save Installments as PDF"));
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF Files", "*.pdf"));
        fc.setInitialFileName("installments_" + LocalDate.now() + ".pdf");
        File file = fc.showSaveDialog(null);
        if (file == null) return;

        AppConfig cfg = AppConfig.getInstance();
        PdfTableExporter pdf = new PdfTableExporter()
                .shopHeader(cfg.getShopName(), cfg.getShopAddress(), cfg.getShopPhone())
                .title(i18n.get("installments.title", "Installment Plans"))
                .subtitle(i18n.get("installments.export.subtitle", "Exported on ") + LocalDate.now());

        // The totals are summed over the exported, filtered rows, so they match the table rows
        // listed below.
        double totalAmount = rows.stream().mapToDouble(InstallmentPlan::getTotalAmount).sum();
        double paid        = rows.stream().mapToDouble(InstallmentPlan::getPaidAmount).sum();
        double remaining   = rows.stream().mapToDouble(InstallmentPlan::getRemainingAmount).sum();
        pdf.addStatRow(
                i18n.get("installments.export.statPlans", "Plans"), String.valueOf(rows.size()),
                i18n.get("installments.col.total", "Total"), CurrencyUtil.format(totalAmount));
        pdf.addStatRow(
                i18n.get("installments.col.paid", "Paid"), CurrencyUtil.format(paid),
                i18n.get("installments.col.remaining", "Remaining"), CurrencyUtil.format(remaining));

        pdf.beginSection(i18n.get("installments.title", "Installment Plans"),
                new String[]{"Plan #", "Customer", "Sale #", "Total", "Paid", "Remaining", "Next Due", "Status"},
                new float[]{75, 110, 70, 65, 65, 75, 65, 55});
        for (InstallmentPlan p : rows) {
            pdf.addRow(
                    nullSafe(p.getPlanNumber()),
                    nullSafe(p.getCustomerName()),
                    nullSafe(p.getSaleNumber()),
                    CurrencyUtil.format(p.getTotalAmount()),
                    CurrencyUtil.format(p.getPaidAmount()),
                    CurrencyUtil.format(p.getRemainingAmount()),
                    nullSafe(p.getNextDueDate()),
                    nullSafe(p.getStatusLabel()));
        }

        pdf.exportAsync(file,
                () -> new Alert(Alert.AlertType.INFORMATION,
                        i18n.get("installments.export.done", "Exported to ") + file.getName()).showAndWait(),
                msg -> new Alert(Alert.AlertType.ERROR, "Export failed: " + msg).showAndWait());
    }

    private static String csv(String v) {
        // Null becomes an empty field. A value containing a comma, a double quote or a newline is
        // wrapped in quotes with inner quotes doubled, so say "hi", becomes "say ""hi"","; other
        // values are written as they are.
        if (v == null) return "";
        if (v.indexOf(',') < 0 && v.indexOf('"') < 0 && v.indexOf('\n') < 0) return v;
        return "\"" + v.replace("\"", "\"\"") + "\"";
    }

    private static String nullSafe(String v) { return v == null ? "" : v; }

    /**
     * Example: 1234.567 × 100 = 123456.7, rounded to 123457, giving 1234.57.
     */
    private static double round2(double v) { return Math.round(v * 100.0) / 100.0; }

    // ─── Cancel ──────────────────────────────────────────────────────────

    @FXML
    public void cancelSelectedPlan() {
        // Only a selected ACTIVE plan with the manage permission can be cancelled; the feature
        // flag is not checked here.
        if (selectedPlan == null) return;
        if (!PermissionManager.getInstance().hasPermission("feature.manage_installments")) return;
        if (!"ACTIVE".equals(selectedPlan.getStatus())) return;

        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle(i18n.get("installments.confirmCancel.title", "Cancel Installment Plan"));
        confirm.setHeaderText(i18n.get("installments.confirmCancel.title", "Cancel Installment Plan"));
        confirm.setContentText(i18n.get("installments.confirmCancel.message",
                "Are you sure you want to cancel this plan? Customer credit balance is NOT affected."));
        Optional<ButtonType> answer = confirm.showAndWait();
        // Only an explicit OK continues; closing the confirmation or pressing Cancel aborts.
        if (answer.isEmpty() || answer.get() != ButtonType.OK) return;

        TextInputDialog reasonDlg = new TextInputDialog();
        reasonDlg.setTitle(i18n.get("installments.confirmCancel.title", "Cancel Installment Plan"));
        reasonDlg.setHeaderText(null);
        reasonDlg.setContentText(i18n.get("installments.confirmCancel.reasonPrompt", "Reason (optional):"));
        // Dismissing the reason dialog yields an empty reason and the plan is still cancelled,
        // because confirmation was already given.
        String reason = reasonDlg.showAndWait().orElse("");

        int userId = SessionManager.getInstance().getCurrentUser() != null
                ? SessionManager.getInstance().getCurrentUser().getId() : 0;
        try {
            // The list refreshes only when the service call succeeds; an exception is logged and
            // shown instead.
            service.cancelPlan(selectedPlan.getId(), reason, userId);
            refresh();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "cancelPlan failed", e);
            new Alert(Alert.AlertType.ERROR, "Cancel failed: " + e.getMessage()).showAndWait();
        }
    }

    // ─── Helpers ─────────────────────────────────────────────────────────

    private void configureStatusFilter() {
        // The order here sets the dropdown order, and index 0 must stay F_ALL because clearFilters
        // and this method select index 0.
        statusFilter.setItems(FXCollections.observableArrayList(
                F_ALL, F_ACTIVE, F_OVERDUE, F_DUE_TODAY, F_DUE_SOON, F_COMPLETED, F_CANCELLED));
        statusFilter.setConverter(new StringConverter<>() {
            // The converter shows translated labels while the combo value stays the stable key.
            @Override public String toString(String key) { return statusLabel(key); }
            @Override public String fromString(String s) { return s; }
        });
        statusFilter.getSelectionModel().select(0);
    }

    private String statusLabel(String key) {
        if (key == null) return "";
        return switch (key) {
            case F_ALL       -> i18n.get("installments.filter.status.all", "All");
            case F_ACTIVE    -> i18n.get("installments.filter.status.active", "Active");
            case F_OVERDUE   -> i18n.get("installments.filter.status.overdue", "Overdue");
            case F_DUE_TODAY -> i18n.get("installments.filter.status.dueToday", "Due Today");
            case F_DUE_SOON  -> i18n.get("installments.filter.status.dueSoon", "Due This Week");
            case F_COMPLETED -> i18n.get("installments.filter.status.completed", "Completed");
            case F_CANCELLED -> i18n.get("installments.filter.status.cancelled", "Cancelled");
            default          -> key;
        };
    }

    /**
     * Unknown frequency codes are shown raw instead of blank.
     */
    private String frequencyLabel(String freq) {
        if (freq == null) return "";
        return switch (freq) {
            case "WEEKLY"    -> i18n.get("installments.frequency.weekly",   "Weekly");
            case "BIWEEKLY"  -> i18n.get("installments.frequency.biweekly", "Every 2 Weeks");
            case "MONTHLY"   -> i18n.get("installments.frequency.monthly",  "Monthly");
            case "QUARTERLY" -> i18n.get("installments.frequency.quarterly","Quarterly");
            default          -> freq;
        };
    }

    // ─── Table configuration ─────────────────────────────────────────────

    private void configurePlansTable() {
        // roStr turns null getters into empty strings, so a cell never shows "null".
        colPlanNumber.setCellValueFactory(c -> roStr(c.getValue().getPlanNumber()));
        colCustomer  .setCellValueFactory(c -> roStr(c.getValue().getCustomerName()));
        colTotal     .setCellValueFactory(c -> roStr(c.getValue().getTotalDisplay()));
        colPaid      .setCellValueFactory(c -> roStr(c.getValue().getPaidDisplay()));
        colRemaining .setCellValueFactory(c -> roStr(c.getValue().getRemainingDisplay()));
        colNextDue   .setCellValueFactory(c -> roStr(c.getValue().getNextDueDate()));
        colStatus    .setCellValueFactory(c -> roStr(c.getValue().getStatusLabel()));

        // Rows are tinted inline by status: cancelled desaturated, completed
        // green, overdue red. Any row-* style classes are cleared first.
        plansTable.setRowFactory(tv -> new TableRow<>() {
            @Override protected void updateItem(InstallmentPlan p, boolean empty) {
                super.updateItem(p, empty);
                // Rows are reused for different plans, so these classes are cleared before each
                // update.
                getStyleClass().removeAll("row-overdue", "row-completed", "row-cancelled");
                // Empty rows reset their style, or a reused row would keep the previous plan's
                // tint.
                if (empty || p == null) { setStyle(""); return; }
                // Cancelled and completed are tested before the overdue flag, so a closed plan is
                // never tinted as overdue.
                if ("CANCELLED".equals(p.getStatus())) setStyle("-fx-background-color:#fafafa;-fx-text-fill:#888;");
                else if ("COMPLETED".equals(p.getStatus())) setStyle("-fx-background-color:#e8f5e9;");
                else if (p.isOverdue()) setStyle("-fx-background-color:#fdecea;");
                else setStyle("");
            }
        });
    }

    private void configureScheduleTable() {
        colSeq        .setCellValueFactory(c -> roStr(String.valueOf(c.getValue().getSeq())));
        colDueDate    .setCellValueFactory(c -> roStr(c.getValue().getDueDate()));
        colExpected   .setCellValueFactory(c -> roStr(c.getValue().getExpectedDisplay()));
        colSchedPaid  .setCellValueFactory(c -> roStr(c.getValue().getPaidDisplay()));
        colSchedRemain.setCellValueFactory(c -> roStr(c.getValue().getRemainingDisplay()));
        colSchedStatus.setCellValueFactory(c -> roStr(c.getValue().getStatusLabel()));
        colPaidDate   .setCellValueFactory(c -> roStr(c.getValue().getPaidDate()));
        scheduleTable.setRowFactory(tv -> {
            TableRow<InstallmentScheduleEntry> row = new TableRow<>() {
                @Override protected void updateItem(InstallmentScheduleEntry e, boolean empty) {
                    super.updateItem(e, empty);
                    if (empty || e == null) { setStyle(""); return; }
                    // PAID wins over overdue, and an entry counts as overdue by its flag or by an
                    // OVERDUE status; PARTIAL is tinted only when it is not overdue.
                    if ("PAID".equals(e.getStatus())) setStyle("-fx-background-color:#e8f5e9;");
                    else if (e.isOverdue() || "OVERDUE".equals(e.getStatus())) setStyle("-fx-background-color:#fdecea;");
                    else if ("PARTIAL".equals(e.getStatus())) setStyle("-fx-background-color:#fff8e1;");
                    else setStyle("");
                }
            };

            // Right-click / double-click → pre-fill the Receive Payment dialog
            // with "this row's remaining", so cashiers don't need to type.
            row.setOnContextMenuRequested(ev -> {
                // A click on an empty row has no item and shows no menu.
                InstallmentScheduleEntry e = row.getItem();
                if (e == null) return;
                if (!canPayRow(e)) return;
                // A new menu is built for each request, so its action uses the entry under the
                // pointer at that moment.
                ContextMenu menu = new ContextMenu();
                MenuItem pay = new MenuItem(i18n.get("installments.schedule.payRow",
                        "Pay this installment"));
                pay.setOnAction(a -> payInstallmentRow(e));
                menu.getItems().add(pay);
                menu.show(row, ev.getScreenX(), ev.getScreenY());
            });
            row.setOnMouseClicked(ev -> {
                // Only a primary-button double-click opens the payment dialog.
                if (ev.getButton() == MouseButton.PRIMARY && ev.getClickCount() == 2) {
                    InstallmentScheduleEntry e = row.getItem();
                    if (canPayRow(e)) payInstallmentRow(e);
                }
            });

            return row;
        });
    }

    /** Row-level guard: feature on, permission OK, plan ACTIVE, row not already PAID. */
    private boolean canPayRow(InstallmentScheduleEntry e) {
        // Cheap state checks come first; the config and permission lookups run only for rows that
        // could be paid.
        if (e == null) return false;
        if (selectedPlan == null) return false;
        if (!"ACTIVE".equals(selectedPlan.getStatus())) return false;
        if ("PAID".equals(e.getStatus())) return false;
        if (!AppConfig.getInstance().isInstallmentsEnabled()) return false;
        return PermissionManager.getInstance().hasPermission("feature.manage_installments");
    }

    private void configurePaymentsTable() {
        colPayDate    .setCellValueFactory(c -> roStr(c.getValue().getAllocatedAt()));
        // Shows "#seq · due date", or just "#seq" when the payment has no due date.
        colPayInst    .setCellValueFactory(c -> roStr("#" + c.getValue().getSeq()
                + (c.getValue().getDueDate() != null ? " · " + c.getValue().getDueDate() : "")));
        colPayAmount  .setCellValueFactory(c -> roStr(c.getValue().getAmountDisplay()));
        colPayAllocBy .setCellValueFactory(c -> roStr(c.getValue().getAllocatedByName()));
    }

    private static ReadOnlyStringWrapper roStr(String v) {
        return new ReadOnlyStringWrapper(v != null ? v : "");
    }

    private void applyI18n() {
        // Every field is null-checked because this runs first in initialize and again on each
        // language change, and any control may be absent from the layout.
        if (pageTitle    != null) pageTitle.setText(i18n.get("installments.title", "Installment Plans"));
        if (pageSubtitle != null) pageSubtitle.setText(i18n.get("installments.subtitle",
                "Track installment schedules for credit/partial sales"));

        if (lblDisabledTitle   != null) lblDisabledTitle.setText(i18n.get("installments.disabled.title",
                "Installments feature is disabled"));
        if (lblDisabledMessage != null) lblDisabledMessage.setText(i18n.get("installments.disabled.message",
                "Enable it in Admin → Settings to start tracking installment plans."));

        // The translated card titles are upper-cased with the default locale.
        if (lblActiveTitle          != null) lblActiveTitle.setText(i18n.get("installments.summary.activePlans",   "ACTIVE PLANS").toUpperCase());
        if (lblOverdueTitle         != null) lblOverdueTitle.setText(i18n.get("installments.summary.overduePlans",  "OVERDUE").toUpperCase());
        if (lblOutstandingTitle     != null) lblOutstandingTitle.setText(i18n.get("installments.summary.totalOutstanding", "TOTAL OUTSTANDING").toUpperCase());
        if (lblOverdueAmtTitle      != null) lblOverdueAmtTitle.setText(i18n.get("installments.summary.overdueAmount", "OVERDUE AMOUNT").toUpperCase());

        if (lblFilterStatus   != null) lblFilterStatus.setText(i18n.get("installments.filter.status", "Status:"));
        if (lblFilterCustomer != null) lblFilterCustomer.setText(i18n.get("installments.filter.customer", "Customer:"));
        if (btnClearFilters   != null) btnClearFilters.setText(i18n.get("common.clear", "Clear"));
        if (btnRefresh        != null) btnRefresh.setTooltip(new Tooltip(i18n.get("installments.action.refresh", "Refresh")));
        if (btnNewPlan        != null) btnNewPlan.setText(i18n.get("installments.action.newPlan", "+ New Plan"));

        if (colPlanNumber != null) colPlanNumber.setText(i18n.get("installments.col.planNumber", "Plan #"));
        if (colCustomer   != null) colCustomer.setText(i18n.get("installments.col.customer",  "Customer"));
        if (colTotal      != null) colTotal.setText(i18n.get("installments.col.total",      "Total"));
        if (colPaid       != null) colPaid.setText(i18n.get("installments.col.paid",       "Paid"));
        if (colRemaining  != null) colRemaining.setText(i18n.get("installments.col.remaining","Remaining"));
        if (colNextDue    != null) colNextDue.setText(i18n.get("installments.col.nextDue",   "Next Due"));
        if (colStatus     != null) colStatus.setText(i18n.get("installments.col.status",     "Status"));

        if (colSeq         != null) colSeq.setText(i18n.get("installments.schedule.seq", "#"));
        if (colDueDate     != null) colDueDate.setText(i18n.get("installments.schedule.dueDate", "Due Date"));
        if (colExpected    != null) colExpected.setText(i18n.get("installments.schedule.expected",  "Expected"));
        if (colSchedPaid   != null) colSchedPaid.setText(i18n.get("installments.schedule.paid",     "Paid"));
        if (colSchedRemain != null) colSchedRemain.setText(i18n.get("installments.schedule.remaining","Remaining"));
        if (colSchedStatus != null) colSchedStatus.setText(i18n.get("installments.schedule.status",  "Status"));
        if (colPaidDate    != null) colPaidDate.setText(i18n.get("installments.schedule.paidDate","Paid On"));

        if (colPayDate    != null) colPayDate.setText(i18n.get("installments.payments.date",        "Date"));
        if (colPayInst    != null) colPayInst.setText(i18n.get("installments.payments.installment", "Installment"));
        if (colPayAmount  != null) colPayAmount.setText(i18n.get("installments.payments.amount",      "Amount"));
        if (colPayAllocBy != null) colPayAllocBy.setText(i18n.get("installments.payments.allocatedBy","Allocated By"));

        if (tabSchedule != null) tabSchedule.setText(i18n.get("installments.detail.schedule", "Schedule"));
        if (tabPayments != null) tabPayments.setText(i18n.get("installments.detail.payments", "Payments"));

        if (lblDetailTitle    != null) lblDetailTitle.setText(i18n.get("installments.detail.title", "Plan Details"));
        if (btnCancelPlan     != null) btnCancelPlan.setText(i18n.get("installments.action.cancelPlan", "Cancel Plan"));
        if (btnReceivePayment != null) btnReceivePayment.setText(i18n.get("installments.action.receivePayment", "Receive Payment"));
        if (btnSendReminder   != null) btnSendReminder.setText(i18n.get("installments.action.sendReminder", "Send Reminder"));
        if (btnPlanStatement  != null) btnPlanStatement.setText(i18n.get("installments.action.printStatement", "Plan Statement (PDF)"));

        if (lblEmptyTitle   != null) lblEmptyTitle.setText(i18n.get("installments.empty.title", "No installment plans yet"));
        if (lblEmptyMessage != null) lblEmptyMessage.setText(i18n.get("installments.empty.message",
                "Installment plans are created from a credit/partial POS sale."));

        // The items are replaced so the converter renders each key in the new language, and the
        // previous key is selected again; on the first run no value is set yet, so F_ALL is
        // chosen.
        if (statusFilter != null) {
            String sel = statusFilter.getValue();
            statusFilter.setItems(FXCollections.observableArrayList(
                    F_ALL, F_ACTIVE, F_OVERDUE, F_DUE_TODAY, F_DUE_SOON, F_COMPLETED, F_CANCELLED));
            statusFilter.getSelectionModel().select(sel != null ? sel : F_ALL);
        }
    }
}
