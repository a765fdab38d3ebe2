package com.bralaria.pos.ui.controllers;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.i18n.I18n;
import com.bralaria.pos.service.LookupService;
import com.bralaria.pos.util.DateFormatUtil;
import com.bralaria.pos.util.FinancialYearHelper;
import com.bralaria.pos.util.IconHelper;
import java.util.List;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;

public class AdminController {

    @FXML private PasswordField adminPasswordField;
    @FXML private TextField     adminPasswordVisible;
    @FXML private Button        adminToggleBtn;
    private boolean adminPwVisible = false;

    @FXML private StackPane adminContentStack;

    @FXML private Label      expCatStatus;
    @FXML private ListView<String> expenseCategoriesList;
    @FXML private TextField  newExpCatField;

    private Node   activeSection;
    private Button activeNavButton;

    private void showSection(Node section, Button navBtn) {
        // Every child is hidden and removed from layout so only one section takes space in the
        // StackPane.
        for (Node n : adminContentStack.getChildren()) { n.setVisible(false); n.setManaged(false); }
        section.setVisible(true); section.setManaged(true);
        activeSection = section;
        // reset old nav button
        if (navBtn != null) {
            if (activeNavButton != null) {
                activeNavButton.setStyle("-fx-background-color:transparent;-fx-padding:7 12;-fx-font-size:12px;-fx-text-fill:#2c3e50;-fx-cursor:hand;-fx-background-radius:6;");
                // A button may store its icon colour in userData. Without it the default grey is
                // restored.
                String origColor = activeNavButton.getUserData() instanceof String s ? s : "#5a6c7d";
                if (activeNavButton.getGraphic() instanceof SVGPath svg) svg.setFill(Color.web(origColor));
            }
            activeNavButton = navBtn;
            navBtn.setStyle("-fx-background-color:#e8f0fe;-fx-padding:7 12;-fx-font-size:12px;-fx-text-fill:#1a73e8;-fx-font-weight:bold;-fx-cursor:hand;-fx-background-radius:6;");
            if (navBtn.getGraphic() instanceof SVGPath svg) svg.setFill(Color.web("#1a73e8"));
        }
    }

    @FXML private void toggleAdminPassword() {
        // Each branch swaps which field is visible and managed, so only one field occupies layout
        // space. Focus moves to the field now shown.
        adminPwVisible = !adminPwVisible;
        if (adminPwVisible) { adminPasswordVisible.setVisible(true); adminPasswordVisible.setManaged(true);
            adminPasswordField.setVisible(false); adminPasswordField.setManaged(false);
            adminToggleBtn.setGraphic(IconHelper.icon("M12 4.5C7 4.5 2.7 7.6 1 12c1.7 4.4 6 7.5 11 7.5s9.3-3.1 11-7.5c-1.7-4.4-6-7.5-11-7.5zM12 17c-2.8 0-5-2.2-5-5s2.2-5 5-5 5 2.2 5 5-2.2 5-5 5zm0-8c-1.7 0-3 1.3-3 3s1.3 3 3 3 3-1.3 3-3-1.3-3-3-3z",
                14.0, "#3498db"));
            adminPasswordVisible.requestFocus();
        } else { adminPasswordField.setVisible(true); adminPasswordField.setManaged(true);
            adminPasswordVisible.setVisible(false); adminPasswordVisible.setManaged(false);
            adminToggleBtn.setGraphic(IconHelper.icon("M12 7c2.8 0 5 2.2 5 5 0 .6-.1 1.3-.4 1.8l2.9 2.9c1.5-1.3 2.7-3 3.4-4.7-1.7-4.4-6-7.5-11-7.5-1.4 0-2.7.3-4 .7l2.2 2.2c.5-.3 1.2-.4 1.9-.4zM2 4.3l2.3 2.3.4.4C3.2 8.3 2 10 1 12c1.7 4.4 6 7.5 11 7.5 1.6 0 3-.3 4.4-.8l.4.4 2.9 2.9 1.3-1.3L3.3 3 2 4.3zm5.5 5.5l1.6 1.6c0 .2-.1.4-.1.6 0 1.7 1.3 3 3 3 .2 0 .4 0 .6-.1l1.6 1.6c-.7.3-1.4.5-2.2.5-2.8 0-5-2.2-5-5 0-.8.2-1.5.5-2.2zm4.3-.8l3.1 3.1V12c0-1.7-1.3-3-3-3h-.1z",
                14.0, "#95a5a6"));
            adminPasswordField.requestFocus();
        }
    }
    @FXML private CheckBox       fyEnabledToggle;
    @FXML private ComboBox<String> fyStartMonthCombo;
    @FXML private Spinner<Integer> fyStartDaySpinner;
    @FXML private VBox           fyConfigBox;
    @FXML private VBox           fyInfoCard;
    @FXML private Label          fyCurrentLabel;
    @FXML private Label          fyDateRangeLabel;
    @FXML private Label          fyPreviousLabel;
    @FXML private Label          fySaveStatus;

    private void setupFinancialYearTab() {
        // The early return covers a layout that does not inject the financial-year controls.
        if (fyEnabledToggle == null) return;
        AppConfig.getInstance();
        String[] months = new String[12];
        // Builds title-case names from the enum, e.g. JULY becomes "July". Index i holds month
        // i+1, which the 1-based month math elsewhere relies on.
        for (int i = 0; i < 12; i++) months[i] = java.time.Month.of(i + 1).name().charAt(0)
            + java.time.Month.of(i + 1).name().substring(1).toLowerCase();
        fyStartMonthCombo.getItems().setAll(months);
        fyStartDaySpinner.setValueFactory(
            new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 28, 1));

        boolean enabled = FinancialYearHelper.isEnabled();
        int startMonth  = FinancialYearHelper.getStartMonth();
        int startDay    = FinancialYearHelper.getStartDay();

        fyEnabledToggle.setSelected(enabled);
        // The saved month is used as an index without a bounds check, so it must be 1–12. A value
        // outside that range throws ArrayIndexOutOfBoundsException.
        fyStartMonthCombo.setValue(months[startMonth - 1]);
        fyStartDaySpinner.getValueFactory().setValue(startDay);
        fyConfigBox.setDisable(!enabled);
        fyInfoCard.setVisible(enabled);
        fyInfoCard.setManaged(enabled);

        // Respond to toggle
        fyEnabledToggle.selectedProperty().addListener((obs, o, n) -> {
            fyConfigBox.setDisable(!n);
            fyInfoCard.setVisible(n); fyInfoCard.setManaged(n);
            if (n) updateFyInfoLabels();
        });
        // Respond to month/day changes
        fyStartMonthCombo.setOnAction(e -> updateFyInfoLabels());
        fyStartDaySpinner.valueProperty().addListener((obs, o, n) -> updateFyInfoLabels());

        // The labels are filled once at startup. After that the listeners keep them in step.
        if (enabled) updateFyInfoLabels();
    }

    private void updateFyInfoLabels() {
        if (fyCurrentLabel == null) return;
        // If nothing is selected, getSelectedIndex() is -1 and monthIdx becomes 0, which is not a
        // valid month. Selecting "July" (index 6) gives 7.
        int monthIdx = fyStartMonthCombo.getSelectionModel().getSelectedIndex() + 1; // 1-based
        int day      = fyStartDaySpinner.getValue();

        // Temporarily apply the new values to compute labels
        AppConfig cfg = AppConfig.getInstance();
        String oldMonth = cfg.get("fy.start.month", "7");
        String oldDay   = cfg.get("fy.start.day",   "1");
        String oldEnabled = cfg.get("fy.enabled",   "false");
        // FinancialYearHelper reads its settings from AppConfig, so the draft values are written
        // in just long enough to compute the labels and then put back. No save() runs here, so
        // nothing is persisted until saveFinancialYear. The restore is not in a finally block, so
        // if a helper call throws, the draft values stay in the shared config.
        cfg.set("fy.start.month", String.valueOf(monthIdx));
        cfg.set("fy.start.day",   String.valueOf(day));
        // Enabled is forced to "true" so the helpers compute dates from the draft month and day
        // even when the saved setting is off.
        cfg.set("fy.enabled",     "true");

        fyCurrentLabel.setText("Current: " + FinancialYearHelper.currentFyLabel());
        fyDateRangeLabel.setText(FinancialYearHelper.currentFyStart()
                + "  →  " + FinancialYearHelper.currentFyEnd());
        fyPreviousLabel.setText("Previous: " + FinancialYearHelper.previousFyLabel()
                + "  (" + FinancialYearHelper.previousFyStart()
                + " → " + FinancialYearHelper.previousFyEnd() + ")");

        // Restore original values (save will commit later)
        cfg.set("fy.start.month", oldMonth);
        cfg.set("fy.start.day",   oldDay);
        cfg.set("fy.enabled",     oldEnabled);
    }

    @FXML private void saveFinancialYear() {
        AppConfig cfg = AppConfig.getInstance();
        boolean enabled  = fyEnabledToggle.isSelected();
        // A combo with no selection gives 0 here, and that 0 is saved as the start month.
        int monthIdx     = fyStartMonthCombo.getSelectionModel().getSelectedIndex() + 1;
        int day          = fyStartDaySpinner.getValue();

        cfg.set("fy.enabled",     String.valueOf(enabled));
        cfg.set("fy.start.month", String.valueOf(monthIdx));
        cfg.set("fy.start.day",   String.valueOf(day));
        cfg.save();

        // The info labels are refreshed only when enabled, because the card is hidden otherwise.
        if (enabled) updateFyInfoLabels();
        fySaveStatus.setText("Financial year settings saved.");
        fySaveStatus.setStyle("-fx-text-fill:#27ae60;-fx-font-size:12px;");
    }

    // ── Expense Categories ────────────────────────────────────────────────
    private void setupExpenseCategoriesTab() {
        if (expenseCategoriesList == null) return;
        loadExpenseCategoriesList();
        expenseCategoriesList.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
    }

    private void loadExpenseCategoriesList() {
        if (expenseCategoriesList == null) return;
        List<String> values =
            LookupService.getInstance().getValues("lookup.expense_categories");
        expenseCategoriesList.getItems().setAll(values);
        // Reloading clears the status, so callers set their success message after reloading.
        clearExpCatStatus();
    }

    private void clearExpCatStatus() { if (expCatStatus != null) expCatStatus.setText(""); }

    private void setExpCatStatus(String text, boolean isError) {
        if (expCatStatus == null) return;
        expCatStatus.setText(text);
        expCatStatus.setStyle("-fx-font-size:12px;-fx-text-fill:" +
            (isError ? "#e74c3c" : "#27ae60") + ";");
    }

    /** Normalize to trimmed ALL CAPS. */
    private String normalizeCategoryName(String raw) {
        // Null becomes empty, so callers see it as an empty name and reject it.
        if (raw == null) return "";
        return raw.trim().toUpperCase();
    }

    private boolean categoryExists(String name) {
        // The comparison is on normalized names, so "food " and "FOOD" count as duplicates.
        String n = normalizeCategoryName(name);
        return expenseCategoriesList.getItems().stream()
            .anyMatch(c -> normalizeCategoryName(c).equals(n));
    }

    @FXML private void onAddExpenseCategory() {
        String name = normalizeCategoryName(newExpCatField.getText());
        if (name.isEmpty()) {
            setExpCatStatus(I18n.getInstance().get("admin.expenseCategories.empty",
                "Please enter a category name."), true);
            return;
        }
        // The 40-character limit is checked after trimming and upper-casing.
        if (name.length() > 40) {
            setExpCatStatus(I18n.getInstance().get("admin.expenseCategories.tooLong",
                "Category name is too long (max 40 characters)."), true);
            return;
        }
        if (categoryExists(name)) {
            setExpCatStatus(I18n.getInstance().get("admin.expenseCategories.duplicate",
                "That category already exists."), true);
            return;
        }
        LookupService.getInstance().addValue("lookup.expense_categories", name);
        newExpCatField.clear();
        loadExpenseCategoriesList();
        setExpCatStatus(I18n.getInstance().get("admin.expenseCategories.saved",
            "Category added."), false);
    }

    @FXML private void onRenameExpenseCategory() {
        String selected = expenseCategoriesList.getSelectionModel().getSelectedItem();
        if (selected == null) {
            setExpCatStatus(I18n.getInstance().get("admin.expenseCategories.selectFirst",
                "Select a category to rename."), true);
            return;
        }
        TextInputDialog dlg = new TextInputDialog(selected);
        dlg.setTitle(I18n.getInstance().get("admin.expenseCategories.rename.title",
            "Rename Category"));
        dlg.setHeaderText(null);
        dlg.setContentText(I18n.getInstance().get("admin.expenseCategories.rename.prompt",
            "New name:"));
        dlg.showAndWait().ifPresent(input -> {
            String name = normalizeCategoryName(input);
            if (name.isEmpty()) {
                setExpCatStatus(I18n.getInstance().get("admin.expenseCategories.empty",
                    "Please enter a category name."), true);
                return;
            }
            if (name.length() > 40) {
                setExpCatStatus(I18n.getInstance().get("admin.expenseCategories.tooLong",
                    "Category name is too long (max 40 characters)."), true);
                return;
            }
            // Renaming to the same normalized name does nothing. This check must come before
            // categoryExists, which would otherwise report the category as a duplicate of itself.
            if (name.equals(selected)) return;
            if (categoryExists(name)) {
                setExpCatStatus(I18n.getInstance().get("admin.expenseCategories.duplicate",
                    "That category already exists."), true);
                return;
            }
            LookupService.getInstance().updateValue(
                "lookup.expense_categories", selected, name);
            loadExpenseCategoriesList();
            setExpCatStatus(I18n.getInstance().get("admin.expenseCategories.saved",
                "Category renamed."), false);
        });
    }

    @FXML private void onDeleteExpenseCategory() {
        String selected = expenseCategoriesList.getSelectionModel().getSelectedItem();
        if (selected == null) {
            setExpCatStatus(I18n.getInstance().get("admin.expenseCategories.selectFirst",
                "Select a category to delete."), true);
            return;
        }
        // At least one category must always remain.
        if (expenseCategoriesList.getItems().size() <= 1) {
            setExpCatStatus(I18n.getInstance().get("admin.expenseCategories.lastOne",
                "Cannot delete the last remaining category."), true);
            return;
        }
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
            I18n.getInstance().get("admin.expenseCategories.delete.confirm",
                "Delete this category? Existing expenses keep their value but it won't appear in new entries."),
            ButtonType.OK, ButtonType.CANCEL);
        confirm.setHeaderText(selected);
        // Closing the dialog or pressing Cancel leaves the list unchanged. Only OK deletes.
        confirm.showAndWait().ifPresent(bt -> {
            if (bt == ButtonType.OK) {
                LookupService.getInstance().removeValue(
                    "lookup.expense_categories", selected);
                loadExpenseCategoriesList();
                setExpCatStatus(I18n.getInstance().get("admin.expenseCategories.deleted",
                    "Category deleted."), false);
            }
        });
    }

    @FXML private void onResetExpenseCategories() {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
            I18n.getInstance().get("admin.expenseCategories.reset.confirm",
                "Reset expense categories to the built-in defaults?"),
            ButtonType.OK, ButtonType.CANCEL);
        confirm.showAndWait().ifPresent(bt -> {
            if (bt == ButtonType.OK) {
                LookupService.getInstance().resetToDefaults("lookup.expense_categories");
                loadExpenseCategoriesList();
                setExpCatStatus(I18n.getInstance().get("admin.expenseCategories.reset.done",
                    "Defaults restored."), false);
            }
        });
    }
    // ── Date Format ───────────────────────────────────────────────────────
    @FXML private Label dfDatePreview;
    @FXML private Label dfDateTimePreview;
    @FXML private Label dfSaveStatus;
    @FXML private ComboBox<String> dateFormatCombo;
    @FXML private ComboBox<String> dateTimeFormatCombo;

    /** Curated presets shown in the dropdowns; the editor still accepts any pattern
     *  (e.g., "yyyy-MM-dd" for ISO). */
    private static final java.util.List<String> DATE_FORMAT_PRESETS = java.util.List.of(
        "dd MMM yyyy",          // 23 Apr 2026
        "dd/MM/yyyy",           // 23/04/2026
        "MM/dd/yyyy",           // 04/23/2026
        "yyyy-MM-dd",           // 2026-04-23 (ISO)
        "dd-MM-yyyy",           // 23-04-2026
        "dd.MM.yyyy",           // 23.04.2026
        "d MMM yyyy",           // 3 Apr 2026
        "EEE, dd MMM yyyy"      // Thu, 23 Apr 2026
    );
    private static final java.util.List<String> DATETIME_FORMAT_PRESETS = java.util.List.of(
        "dd MMM yyyy HH:mm:ss",        // 23 Apr 2026 20:13:42 (default)
        "dd/MM/yyyy HH:mm",            // 23/04/2026 20:13
        "MM/dd/yyyy hh:mm a",          // 04/23/2026 08:13 PM
        "yyyy-MM-dd HH:mm:ss",         // 2026-04-23 20:13:42 (ISO)
        "dd-MM-yyyy HH:mm",            // 23-04-2026 20:13
        "dd MMM yyyy hh:mm a"          // 23 Apr 2026 08:13 PM
    );

    private void setupDateFormatTab() {
        if (dateFormatCombo == null) return;
        // Populate the editable combos. Admin can pick a preset or type any pattern.
        dateFormatCombo.getItems().setAll(DATE_FORMAT_PRESETS);
        dateTimeFormatCombo.getItems().setAll(DATETIME_FORMAT_PRESETS);

        // Initialize with current saved values
        AppConfig cfg = AppConfig.getInstance();
        String curDate = cfg.get("app.date.format", "dd MMM yyyy");
        String curDT   = cfg.get("app.datetime.format", "dd MMM yyyy HH:mm:ss");
        dateFormatCombo.setValue(curDate);
        dateTimeFormatCombo.setValue(curDT);

        // Recompute the preview whenever the combo value or its editable text changes.
        dateFormatCombo.getEditor().textProperty().addListener((obs, o, n) -> refreshDateFormatPreview());
        // Both editor text and value are watched, so typing and choosing a preset both update the
        // preview.
        dateTimeFormatCombo.getEditor().textProperty().addListener((obs, o, n) -> refreshDateFormatPreview());
        dateFormatCombo.valueProperty().addListener((obs, o, n) -> refreshDateFormatPreview());
        dateTimeFormatCombo.valueProperty().addListener((obs, o, n) -> refreshDateFormatPreview());

        refreshDateFormatPreview();
    }

    /** Build a sample date-now and datetime-now string using the current combo text (editable). */
    private void refreshDateFormatPreview() {
        java.time.LocalDateTime now = java.time.LocalDateTime.now();
        String datePattern   = textOf(dateFormatCombo);
        String dateTimePattern = textOf(dateTimeFormatCombo);
        dfDatePreview.setText(I18n.getInstance().get("admin.dateFormat.preview.date", "Date") + ": "
                + safeFormat(datePattern,   now.toLocalDate(),  "dd MMM yyyy"));
        dfDateTimePreview.setText(I18n.getInstance().get("admin.dateFormat.preview.dateTime", "Date & time") + ": "
                + safeFormat(dateTimePattern, now,              "dd MMM yyyy HH:mm:ss"));
    }

    /** For an editable ComboBox, the user might type a pattern without committing it
     *  to the value property yet — try editor text first, fall back to the dropdown value. */
    private String textOf(ComboBox<String> combo) {
        // Text typed in the editor wins over the committed value, so the preview and save use what
        // the admin is typing.
        String typed = combo.getEditor() != null ? combo.getEditor().getText() : null;
        if (typed != null && !typed.isBlank()) return typed.trim();
        String v = combo.getValue();
        // With no text and no value the result is "", which isValidPattern rejects.
        return v == null ? "" : v.trim();
    }

    /** Try to format; on bad pattern return a graceful fallback string instead of throwing. */
    private String safeFormat(String pattern, java.time.temporal.TemporalAccessor when, String fallback) {
        // ofPattern throws IllegalArgumentException for bad patterns, and format can throw when a
        // field is unsupported, e.g. a time pattern applied to a LocalDate. Both cases fall back
        // to the default pattern.
        try {
            return java.time.format.DateTimeFormatter.ofPattern(pattern).format(when);
        } catch (Exception ex) {
            return I18n.getInstance().get("admin.dateFormat.invalid", "Invalid pattern — using") + " "
                    + java.time.format.DateTimeFormatter.ofPattern(fallback).format(when);
        }
    }

    @FXML private void saveDateFormat() {
        String dPattern  = textOf(dateFormatCombo);
        String dtPattern = textOf(dateTimeFormatCombo);
        // Only pattern syntax is checked here. A date pattern containing time fields still passes.
        if (!isValidPattern(dPattern) || !isValidPattern(dtPattern)) {
            dfSaveStatus.setText(I18n.getInstance().get("admin.dateFormat.invalid",
                "Invalid pattern. Please use a valid Java date/time pattern."));
            dfSaveStatus.setStyle("-fx-text-fill:#e74c3c;-fx-font-size:12px;");
            return;
        }
        AppConfig cfg = AppConfig.getInstance();
        cfg.set("app.date.format",     dPattern);
        cfg.set("app.datetime.format", dtPattern);
        cfg.save();
        // Reloading makes DateFormatUtil pick up the new patterns. Screens already open keep their
        // text until reopened.
        DateFormatUtil.getInstance().reload();
        dfSaveStatus.setText(I18n.getInstance().get("admin.dateFormat.saved",
            "Date format saved. Reopen screens to see updated displays."));
        dfSaveStatus.setStyle("-fx-text-fill:#27ae60;-fx-font-size:12px;");
        refreshDateFormatPreview();
    }

    @FXML private void resetDateFormat() {
        // Setting the values alone does not persist them. Calling saveDateFormat writes the
        // defaults to config.
        dateFormatCombo.setValue("dd MMM yyyy");
        dateTimeFormatCombo.setValue("dd MMM yyyy HH:mm:ss");
        saveDateFormat();
    }

    private boolean isValidPattern(String pattern) {
        if (pattern == null || pattern.isBlank()) return false;
        try { java.time.format.DateTimeFormatter.ofPattern(pattern); return true; }
        catch (Exception e) { return false; }
    }

}
