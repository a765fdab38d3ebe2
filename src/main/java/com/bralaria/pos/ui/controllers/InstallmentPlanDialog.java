/*
 * Offers a modal form for spreading a saved sale's unpaid credit over fixed installments, after a
 * chain of guard checks that return without showing anything. The count spinner, frequency combo
 * and start-date picker all feed one shared refreshPreview runnable. It asks
 * InstallmentService.previewSchedule for the entries, fills the table and total label, and enables
 * Create only when that preview succeeds. On Create, the result converter calls createPlan with
 * the same control values and the current user's id. The persisted plan goes to onCreate, while
 * Skip, closing the dialog or a failed creation passes nothing. One InstallmentService instance
 * serves the active-plan check, every preview and the final creation.
 */
package com.bralaria.pos.ui.controllers;

import com.bralaria.pos.app.PermissionManager;
import com.bralaria.pos.app.SessionManager;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.i18n.I18n;
import com.bralaria.pos.model.InstallmentPlan;
import com.bralaria.pos.model.InstallmentScheduleEntry;
import com.bralaria.pos.model.Sale;
import com.bralaria.pos.service.InstallmentService;
import com.bralaria.pos.util.CurrencyUtil;
import com.bralaria.pos.util.DateFormatUtil;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

/**
 * Modal dialog that lets the cashier create an {@link InstallmentPlan}
 * shortly after a CREDIT-portion sale is saved.
 *
 * <p>The dialog auto-skips (returns immediately) when any of the
 * following hold:
 * <ul>
 *   <li>{@link AppConfig#isInstallmentsEnabled()} is false</li>
 *   <li>The current user lacks {@code feature.manage_installments}</li>
 *   <li>The sale is unsaved or the customer is walk-in (no {@code customerId})</li>
 *   <li>The credit portion is ≤ 0.005</li>
 *   <li>The sale already has an ACTIVE plan</li>
 * </ul>
 *
 * <p>Schedule entries are previewed live as the cashier
 * tweaks count / frequency / start date, calling
 * {@link InstallmentService#previewSchedule} on every change.
 */
public final class InstallmentPlanDialog {

    /**
     * Logs a skipped dialog at FINE, preview failures at WARNING and creation failures at SEVERE.
     */
    private static final Logger LOG = Logger.getLogger(InstallmentPlanDialog.class.getName());

    /**
     * Not instantiable, because show is the only entry point.
     */
    private InstallmentPlanDialog() {}

    /**
     * Show the create-plan dialog (modal). Passes the persisted plan
     * to {@code onCreate} on success; nothing is passed if the user
     * skipped / cancelled or creation failed.
     *
     * @param sale              saved sale (must have id, customerId, total)
     * @param creditPortion     remaining balance after down payment
     * @param downPayment       amount paid up-front in this sale
     * @param onCreate          callback fired with the persisted plan
     */
    public static void show(Sale sale, double creditPortion, double downPayment,
                             Consumer<InstallmentPlan> onCreate) {
        // ── Pre-checks ────────────────────────────────────────────
        if (sale == null) return;
        // Each guard from here on returns silently without calling onCreate. The caller gets no
        // signal that the dialog was skipped.
        if (!AppConfig.getInstance().isInstallmentsEnabled()) return;
        if (!PermissionManager.getInstance().hasPermission("feature.manage_installments")) return;
        if (sale.getId() <= 0) return;
        // A null or non-positive customer id, such as a walk-in sale, has no one to bill
        // installments to.
        if (sale.getCustomerId() == null || sale.getCustomerId() <= 0) return;
        // Credit of 0.005 or less counts as nothing left to schedule. For example, 0.004 returns
        // here, while 0.01 continues.
        if (creditPortion <= 0.005) return;

        InstallmentService service = new InstallmentService();
        // Prevents a second active plan for the same sale. This check runs before any UI is built.
        if (service.hasActivePlanForSale(sale.getId())) {
            LOG.fine("Skipping plan dialog — sale " + sale.getSaleNumber() + " already has an active plan");
            return;
        }

        // ── Build UI ──────────────────────────────────────────────
        I18n i18n = I18n.getInstance();
        Dialog<InstallmentPlan> dialog = new Dialog<>();
        dialog.setTitle(i18n.get("installments.dialog.title", "Create Installment Plan"));
        dialog.setHeaderText(i18n.get("installments.dialog.header",
                "Schedule the remaining credit balance over fixed installments"));
        dialog.setResizable(true);

        // Summary header section
        GridPane info = new GridPane();
        info.setHgap(16);
        info.setVgap(6);
        info.setStyle("-fx-background-color:#f8f9fa;-fx-padding:12;-fx-background-radius:6;");
        info.add(boldLabel(i18n.get("installments.dialog.sale", "Sale:")), 0, 0);
        // Falls back to the numeric id when the sale has no number, for example "#42".
        info.add(new Label(sale.getSaleNumber() != null ? sale.getSaleNumber() : "#" + sale.getId()), 1, 0);
        info.add(boldLabel(i18n.get("installments.dialog.customer", "Customer:")), 2, 0);
        info.add(new Label(sale.getCustomerName() != null ? sale.getCustomerName() : ""), 3, 0);
        info.add(boldLabel(i18n.get("installments.dialog.total", "Sale total:")), 0, 1);
        info.add(new Label(CurrencyUtil.format(sale.getGrandTotal())), 1, 1);
        info.add(boldLabel(i18n.get("installments.dialog.downPayment", "Down payment:")), 2, 1);
        info.add(new Label(CurrencyUtil.format(downPayment)), 3, 1);
        info.add(boldLabel(i18n.get("installments.dialog.creditPortion", "To schedule:")), 0, 2);
        Label creditLbl = new Label(CurrencyUtil.format(creditPortion));
        creditLbl.setStyle("-fx-font-weight:bold;-fx-text-fill:#e74c3c;-fx-font-size:14px;");
        info.add(creditLbl, 1, 2);

        // Form section
        GridPane form = new GridPane();
        form.setHgap(12);
        form.setVgap(10);
        form.setPadding(new Insets(4, 0, 0, 0));

        // Allows 1 to 240 installments, starting at 3. It is editable, so the cashier can type a
        // count instead of stepping to it.
        Spinner<Integer> countSpinner = new Spinner<>(1, 240, 3);
        countSpinner.setEditable(true);
        countSpinner.setPrefWidth(110);

        // The items are the raw frequency keys that are passed to the service. The converter below
        // changes only what the cashier sees.
        ComboBox<String> freqCombo = new ComboBox<>(FXCollections.observableArrayList(
                "WEEKLY", "BIWEEKLY",
                "MONTHLY", "QUARTERLY"));
        freqCombo.setConverter(new javafx.util.StringConverter<>() {
            @Override public String toString(String k) { return frequencyLabel(i18n, k); }
            @Override public String fromString(String s) { return s; }
        });
        // MONTHLY is preselected, so the first preview has a frequency.
        freqCombo.getSelectionModel().select("MONTHLY");
        freqCombo.setPrefWidth(180);

        // The first due date defaults to one month from today.
        DatePicker startPicker = new DatePicker(LocalDate.now().plusMonths(1));
        startPicker.setPrefWidth(180);
        DateFormatUtil.applyToDatePickers(startPicker);

        TextArea notesArea = new TextArea();
        notesArea.setPromptText(i18n.get("installments.dialog.notesPlaceholder", "Optional notes about this plan"));
        notesArea.setPrefRowCount(2);

        form.add(boldLabel(i18n.get("installments.dialog.numInstallments", "Number of installments:")), 0, 0);
        form.add(countSpinner, 1, 0);
        form.add(boldLabel(i18n.get("installments.dialog.frequency", "Frequency:")), 2, 0);
        form.add(freqCombo, 3, 0);
        form.add(boldLabel(i18n.get("installments.dialog.startDate", "First due date:")), 0, 1);
        form.add(startPicker, 1, 1);
        form.add(boldLabel(i18n.get("installments.dialog.notes", "Notes:")), 0, 2);
        // The notes field spans three columns, so it lines up under the count, frequency label and
        // frequency combo.
        form.add(notesArea, 1, 2, 3, 1);

        // Live preview
        TableView<InstallmentScheduleEntry> preview = new TableView<>();
        preview.setPrefHeight(220);
        preview.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        var cSeq = new TableColumn<InstallmentScheduleEntry, String>("#");
        // Each column builds a read-only string per row, so the table shows the entries and cannot
        // edit them.
        cSeq.setCellValueFactory(d -> new ReadOnlyStringWrapper(String.valueOf(d.getValue().getSeq())));
        cSeq.setPrefWidth(40);
        var cDate = new TableColumn<InstallmentScheduleEntry, String>(i18n.get("installments.schedule.dueDate", "Due Date"));
        cDate.setCellValueFactory(d -> new ReadOnlyStringWrapper(d.getValue().getDueDate()));
        var cAmt = new TableColumn<InstallmentScheduleEntry, String>(i18n.get("installments.schedule.expected", "Expected"));
        // Shows the entry's own display string rather than formatting getExpectedAmount here.
        cAmt.setCellValueFactory(d -> new ReadOnlyStringWrapper(d.getValue().getExpectedDisplay()));
        preview.getColumns().setAll(List.of(cSeq, cDate, cAmt));

        Label totalLbl = new Label();
        totalLbl.setStyle("-fx-font-size:11px;-fx-text-fill:#7f8c8d;-fx-padding:4 0 0 0;");
        Label errorLbl = new Label();
        errorLbl.setStyle("-fx-text-fill:#e74c3c;-fx-font-size:11px;");
        // Visible and managed are always switched together, so the hidden error label takes no
        // layout space.
        errorLbl.setVisible(false);
        errorLbl.setManaged(false);

        Label previewLbl = new Label(i18n.get("installments.dialog.preview", "Schedule preview"));
        previewLbl.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#2c3e50;-fx-padding:6 0 0 0;");
        VBox root = new VBox(12, info, form,
                previewLbl,
                preview, totalLbl, errorLbl);
        root.setPadding(new Insets(12));
        root.setPrefWidth(640);
        dialog.getDialogPane().setContent(root);

        ButtonType skipBtn = new ButtonType(i18n.get("installments.dialog.skip", "Skip"),
                ButtonBar.ButtonData.CANCEL_CLOSE);
        ButtonType createBtn = new ButtonType(i18n.get("installments.dialog.create", "Create Plan"),
                ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(skipBtn, createBtn);

        // Looked up once, so refreshPreview can enable or disable Create to match whether the
        // current inputs yield a valid schedule.
        Button createButton = (Button) dialog.getDialogPane().lookupButton(createBtn);

        // Wire live preview
        Runnable refreshPreview = () -> {
            errorLbl.setVisible(false);
            errorLbl.setManaged(false);
            Integer count = countSpinner.getValue();
            String freq = freqCombo.getValue();
            LocalDate start = startPicker.getValue();
            // A missing or zero count, no frequency or no date empties the preview and disables
            // Create without calling the service.
            if (count == null || count < 1 || freq == null || start == null) {
                preview.getItems().clear();
                totalLbl.setText("");
                createButton.setDisable(true);
                return;
            }
            try {
                List<InstallmentScheduleEntry> sched =
                        service.previewSchedule(creditPortion, count, freq, start.toString());
                preview.setItems(FXCollections.observableArrayList(sched));
                // The total is summed from the returned entries rather than copied from
                // creditPortion, so the label shows exactly what would be scheduled.
                double sum = sched.stream().mapToDouble(e -> e.getExpectedAmount()).sum();
                // The translated pattern must keep %s before %d. A mismatch throws inside this try
                // and ends up as an error message with Create disabled.
                String pattern = i18n.get("installments.dialog.previewTotal",
                        "Total scheduled: %s across %d installments");
                totalLbl.setText(String.format(pattern, CurrencyUtil.format(sum), sched.size()));
                createButton.setDisable(false);
            } catch (Exception ex) {
                // Any failure, whether from the service or from formatting, leaves an empty table
                // and a disabled Create button. The exception message is shown, or "Invalid input"
                // when it has none.
                LOG.log(Level.WARNING, "Schedule preview failed", ex);
                preview.getItems().clear();
                totalLbl.setText("");
                errorLbl.setText(ex.getMessage() != null ? ex.getMessage() : "Invalid input");
                errorLbl.setVisible(true);
                errorLbl.setManaged(true);
                createButton.setDisable(true);
            }
        };

        // Each of the three inputs reruns the full preview on any value change. There is no
        // debouncing, so each step of the spinner calls the service once.
        countSpinner.valueProperty().addListener((obs, o, n) -> refreshPreview.run());
        freqCombo.valueProperty().addListener((obs, o, n) -> refreshPreview.run());
        startPicker.valueProperty().addListener((obs, o, n) -> refreshPreview.run());
        // Queued on the FX thread instead of run directly, so the first preview is built once the
        // dialog's event loop is running.
        javafx.application.Platform.runLater(refreshPreview);

        // Result conversion
        dialog.setResultConverter(btn -> {
            // Compares against the createBtn instance itself, so Skip and closing the window both
            // yield null and no plan is created.
            if (btn != createBtn) return null;
            try {
                // Falls back to user id 0 when no one is logged in.
                int userId = SessionManager.getInstance().getCurrentUser() != null
                        ? SessionManager.getInstance().getCurrentUser().getId() : 0;
                // Reads the controls again at click time. Because Create is enabled only after a
                // successful preview, these are the values that preview last accepted.
                InstallmentPlan plan = service.createPlan(
                        sale.getId(),
                        sale.getCustomerId(),
                        creditPortion,
                        downPayment,
                        countSpinner.getValue(),
                        freqCombo.getValue(),
                        startPicker.getValue().toString(),
                        notesArea.getText(),
                        userId);
                return plan;
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "createPlan failed from dialog", e);
                // The error is reported in its own alert from inside the converter. Returning null
                // afterwards closes the dialog with no result.
                new javafx.scene.control.Alert(javafx.scene.control.Alert.AlertType.ERROR,
                        "Could not create plan: " + e.getMessage()).showAndWait();
                return null;
            }
        });

        // Blocks until the dialog closes. A null result from the converter comes back as an empty
        // Optional.
        Optional<InstallmentPlan> created = dialog.showAndWait();
        created.ifPresent(p -> {
            // onCreate may be null. In that case the plan is still created, but nobody is
            // notified.
            if (p != null && onCreate != null) onCreate.accept(p);
        });
    }

    /**
     * Shared styling for the caption labels in both the summary grid and the form.
     */
    private static Label boldLabel(String text) {
        Label l = new Label(text);
        l.setStyle("-fx-font-weight:bold;-fx-text-fill:#2c3e50;");
        return l;
    }

    /**
     * Maps each frequency key to its translated label. An unknown key is shown as it is, and null
     * is shown as an empty string.
     */
    private static String frequencyLabel(I18n i18n, String key) {
        if (key == null) return "";
        return switch (key) {
            case "WEEKLY"    -> i18n.get("installments.frequency.weekly", "Weekly");
            case "BIWEEKLY"  -> i18n.get("installments.frequency.biweekly", "Every 2 Weeks");
            case "MONTHLY"   -> i18n.get("installments.frequency.monthly", "Monthly");
            case "QUARTERLY" -> i18n.get("installments.frequency.quarterly", "Quarterly");
            default -> key;
        };
    }
}
