package com.bralaria.pos.ui.controllers;

import com.bralaria.pos.app.SessionManager;
import com.bralaria.pos.i18n.I18n;
import com.bralaria.pos.model.Category;
import com.bralaria.pos.model.ProductStockAlert;
import com.bralaria.pos.model.Role;
import com.bralaria.pos.model.Tax;
import com.bralaria.pos.model.User;
import com.bralaria.pos.model.Warehouse;
import com.bralaria.pos.service.UserService;
import com.bralaria.pos.util.IconHelper;
import com.bralaria.pos.util.LedgerHelper;
import java.util.LinkedHashMap;
import java.util.Map;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

public class AdminController {

    @FXML private Label pageTitle;
    @FXML private Label pageSubtitle;
    @FXML private Label lblAccessRequired;
    @FXML private Label lblAccessEnter;
    @FXML private Label lblPasswordLabel;
    @FXML private Button btnVerify;
    @FXML private PasswordField adminPasswordField;
    @FXML private Label authError;
    @FXML private VBox passwordPrompt;
    @FXML private VBox adminContent;

    // Nav
    @FXML private VBox adminNavPane;

    // Sections
    @FXML private VBox sectionCategories;
    @FXML private VBox sectionUsers;
    @FXML private VBox sectionRoles;
    @FXML private VBox sectionLanguage;
    @FXML private VBox sectionStockAlerts;
    @FXML private ScrollPane sectionBranding;
    @FXML private ScrollPane sectionEmail;
    @FXML private ScrollPane sectionLedger;
    @FXML private ScrollPane sectionProductConfig;
    @FXML private ScrollPane sectionReminder;
    @FXML private ScrollPane sectionInstallmentReminder;
    @FXML private ScrollPane sectionFinancialYear;
    @FXML private ScrollPane sectionPrintSettings;
    @FXML private ScrollPane sectionWarehouses;
    @FXML private ScrollPane sectionBackup;
    @FXML private ScrollPane sectionPrivacy;
    @FXML private ScrollPane sectionExpenseCategories;
    @FXML private ScrollPane sectionDateFormat;
    @FXML private ScrollPane sectionTaxes;

    private Node activeSection;
    private Button activeNavButton;

    // Categories / Users tables
    @FXML private TableView<Category> categoriesTable;
    @FXML private TableView<User> usersTable;

    // Email tab
    @FXML private Label lblReportLanguage;
    @FXML private Label lblDailyTime;
    @FXML private Label lblDailyTimeHint;

    // Stock Alerts tab
    @FXML private TableView<ProductStockAlert> stockAlertsTable;

    // Taxes tab
    @FXML private TableView<Tax> taxesTable;

    // Ledger Labels tab
    @FXML private Label ledgerHintLabel;
    @FXML private Label lblLedgerColorsSection;
    @FXML private Label lblLedgerColorDr;
    @FXML private Label lblLedgerColorCr;
    @FXML private Label lblLedgerColorSuppCr;
    @FXML private Label lblLedgerColorSuppDr;
    @FXML private Label lblLedgerColorBal;
    @FXML private Button btnLedgerSave;
    @FXML private Button btnLedgerReset;
    private final Map<String, TextField> ledgerFields = new LinkedHashMap<>();

    // Product Config tab
    @FXML private TableView<String> brandsTable;
    @FXML private TableView<String> unitsTable;

    // Roles tab
    @FXML private TableView<Role> rolesTable;

    // Warehouses tab
    @FXML private TableView<Warehouse> warehousesTable;

    // Label printer
    @FXML private Label  lblLabelPrinterSection;
    @FXML private Label  lblLabelPrinterHint;
    @FXML private Label  lblLabelPrinterName;
    @FXML private Label  lblLabelCopies;
    @FXML private Label  lblLabelDriverHint;
    @FXML private Button btnTestLabelPrint;
    @FXML private Button btnClearLabelPrinter;

    private final UserService userService = new UserService();

    // ── i18n ──────────────────────────────────────────────────────────
    private void applyI18n() {
        I18n i18n = I18n.getInstance();
        pageTitle.setText(i18n.get("admin.title",    "Admin Panel"));
        pageSubtitle.setText(i18n.get("admin.subtitle",  "System configuration and management"));
        lblAccessRequired.setText(i18n.get("admin.accessRequired", "Admin Access Required"));
        lblAccessEnter.setText(i18n.get("admin.enterPassword",     "Enter admin password to continue"));
        lblPasswordLabel.setText(i18n.get("admin.password", "Password:"));
        btnVerify.setText(i18n.get("admin.verify",   "Verify"));
        btnVerify.setTooltip(LedgerHelper.tip("tip.nav.admin", "Settings, users, backup"));

        // Rebuild sidebar nav if it has already been built
        if (adminNavPane != null && !adminNavPane.getChildren().isEmpty()) {
            buildSidebarNav();
            // Re-show active section
            if (activeSection != null) showSection(activeSection, null);
        }

        // Email labels
        if (lblReportLanguage != null)
            lblReportLanguage.setText(i18n.get("admin.email.reportLanguage", "Report Language") + ":");
        if (lblDailyTime != null)
            lblDailyTime.setText(i18n.get("admin.email.dailyTime", "Daily Send Time") + ":");
        if (lblDailyTimeHint != null)
            lblDailyTimeHint.setText(i18n.get("admin.email.dailyTimeHint",
                    "Daily report will be queued at this local time."));

        // Label printer
        if (lblLabelPrinterSection != null) {
            lblLabelPrinterSection.setText(i18n.get("admin.label.section", "Label Printer (Barcode Labels)"));
            lblLabelPrinterHint.setText(i18n.get("admin.label.hint",
                "Optional. If set, labels print directly to this printer. If blank, the OS print dialog opens."));
            lblLabelPrinterName.setText(i18n.get("admin.label.printerName", "Label Printer") + ":");
            lblLabelCopies.setText(i18n.get("admin.label.copies", "Labels per Product") + ":");
            lblLabelDriverHint.setText(i18n.get("admin.label.driverHint",
                "Set the label size in your Windows/macOS printer driver to match the size preset (configured in Product Config → Barcode)."));
            if (btnTestLabelPrint != null)
                btnTestLabelPrint.setText(i18n.get("admin.label.testPrint", "Test Label Print"));
            if (btnClearLabelPrinter != null)
                btnClearLabelPrinter.setText(i18n.get("admin.label.clear", "Clear"));
        }

        // Ledger Labels — refreshed so a language switch updates the tab + buttons.
        if (ledgerHintLabel != null) {
            ledgerHintLabel.setText(i18n.get("admin.ledger.hint",
                "Customize button labels for each language. Changes apply after save."));
            lblLedgerColorsSection.setText(i18n.get("admin.ledger.section.colors", "Colors"));
            lblLedgerColorDr.setText(i18n.get("admin.ledger.colorDr", "Debit") + ":");
            lblLedgerColorCr.setText(i18n.get("admin.ledger.colorCr", "Credit") + ":");
            lblLedgerColorSuppCr.setText(i18n.get("admin.ledger.colorSuppCr", "Supp CR") + ":");
            lblLedgerColorSuppDr.setText(i18n.get("admin.ledger.colorSuppDr", "Supp DR") + ":");
            lblLedgerColorBal.setText(i18n.get("admin.ledger.colorBal", "Balance") + ":");
            if (btnLedgerSave != null)
                btnLedgerSave.setText(i18n.get("admin.ledger.save", "Save All"));
            if (btnLedgerReset != null)
                btnLedgerReset.setText(i18n.get("admin.ledger.reset", "Reset to Defaults"));
        }
        // Rebuild the ledger grids once they've been constructed.
        if (!ledgerFields.isEmpty()) {
            buildLedgerGrids();
            loadLedgerLabels();
        }
    }

    // ── Auth ──────────────────────────────────────────────────────────
    @FXML
    private void verifyPassword() {
        String pwd = adminPasswordField.getText();
        // Only the password is taken from the prompt; the username always comes from the logged-in
        // session, so this re-checks the current user rather than letting another account unlock
        // the panel.
        User admin = userService.authenticate(
            SessionManager.getInstance().getCurrentUser().getUsername(), pwd);
        // Both a matching password and an ADMIN or SUPER_ADMIN role are required; a valid password
        // for any other role takes the same path as a wrong one and shows the same message.
        if (admin != null && ("ADMIN".equals(admin.getRole()) || "SUPER_ADMIN".equals(admin.getRole()))) {
            passwordPrompt.setVisible(false);
            passwordPrompt.setManaged(false);
            adminContent.setVisible(true);
            adminContent.setManaged(true);
            // The tabs are built only after a successful check, so none of their tables or data
            // load while the prompt is still showing.
            setupCategoriesTab();
            setupUsersTab();
            setupBrandingTab();
            setupEmailTab();
            setupStockAlertsTab();
            setupLedgerLabelsTab();
            setupProductConfigTab();
            setupReminderTab();
            setupInstallmentReminderTab();
            setupRolesTab();
            setupFinancialYearTab();
            setupExpenseCategoriesTab();
            setupDateFormatTab();
            setupPrintSettingsTab();
            setupWarehousesTab();
            setupSyncSection();
            setupPrivacyTab();
            setupTaxesTab();

            // The first six tables are set without a null check, so each must be present in the
            // loaded FXML; only the roles and warehouses tables may be absent.
            categoriesTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
            usersTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
            stockAlertsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
            brandsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
            unitsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
            taxesTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
            if (rolesTable != null) rolesTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
            if (warehousesTable != null) warehousesTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
            // The nav is built after the tabs so its buttons point at sections that are already
            // set up; showSection then opens Categories to match the button that buildSidebarNav
            // highlights.
            buildSidebarNav();
            showSection(sectionCategories, null);
        } else {
            authError.setText(I18n.getInstance().get("admin.wrongPassword", "Incorrect password."));
            // The field is cleared on failure so the next attempt starts from an empty entry
            // instead of appending to the rejected text.
            adminPasswordField.clear();
        }
    }

    // ── Sidebar nav ───────────────────────────────────────────────────
    private void buildSidebarNav() {
        /** Lightweight record used only in buildSidebarNav — one row per nav button. */
        record NavItem(String label, String icon, String color, Node section) {}

        // Clearing first keeps a rebuild from appending a second copy of every heading and button.
        adminNavPane.getChildren().clear();
        // Group headings
        String[][] groups = {
            {"CATALOG"},
            {"PEOPLE"},
            {"FINANCE"},
            {"PRINTING"},
            {"SYSTEM"},
        };
        // Parallel to groups by index: items[g] holds the buttons shown under groups[g][0], so
        // adding a heading without a matching row here (or the reverse) shifts every button under
        // the wrong heading or throws ArrayIndexOutOfBoundsException in the loop below.
        NavItem[][] items = {
            {   // CATALOG
                new NavItem("Categories",
                    "M3 3h8v8H3zM13 3h8v8h-8zM3 13h8v8H3zM13 13h8v8h-8z", "#8E44AD", sectionCategories),
                new NavItem("Products",
                    "M20 2H4c-1 0-2 1-2 2v3h20V4c0-1-1-2-2-2zM2 19c0 1 1 2 2 2h16c1 0 2-1 2-2V9H2v10zm7-7h6v2H9v-2z", "#E67E22", sectionProductConfig),
                new NavItem("Stock Alerts",
                    "M1 21h22L12 2 1 21zm12-3h-2v-2h2v2zm0-4h-2v-4h2v4z", "#E74C3C", sectionStockAlerts),
                new NavItem("Warehouses",
                    "M22 21V7L12 2 2 7v14h5v-9h10v9h5zm-11 0v-4h2v4h-2zm-2 0v-6h6v6h2V8l-5-3.5L7 8v13h2z", "#16A085", sectionWarehouses),
            },
            {   // PEOPLE
                new NavItem("Users",
                    "M16 11c1.7 0 3-1.3 3-3s-1.3-3-3-3-3 1.3-3 3 1.3 3 3 3zm-8 0c1.7 0 3-1.3 3-3S9.7 5 8 5 5 6.3 5 8s1.3 3 3 3zm0 2c-2.3 0-7 1.2-7 3.5V19h14v-2.5c0-2.3-4.7-3.5-7-3.5zm8 0c-.3 0-.6 0-1 .1 1.2.8 2 2 2 3.4V19h6v-2.5c0-2.3-4.7-3.5-7-3.5z", "#2980B9", sectionUsers),
                new NavItem("Roles",
                    "M12.6 10c-.8-2.3-3-4-5.6-4-3.3 0-6 2.7-6 6s2.7 6 6 6c2.6 0 4.8-1.7 5.6-4H17v4h4v-4h2v-4H12.6zM7 14c-1.1 0-2-.9-2-2s.9-2 2-2 2 .9 2 2-.9 2-2 2z", "#8E44AD", sectionRoles),
            },
            {   // FINANCE
                new NavItem("Financial Year",
                    "M12 2C6.5 2 2 6.5 2 12s4.5 10 10 10 10-4.5 10-10S17.5 2 12 2zm0 18c-4.4 0-8-3.6-8-8s3.6-8 8-8 8 3.6 8 8-3.6 8-8 8zm.5-13H11v6l5.2 3.2.8-1.3-4.5-2.7V7z", "#27AE60", sectionFinancialYear),
                new NavItem("Expense Categories",
                    "M21 18v1c0 1.1-.9 2-2 2H5c-1.1 0-2-.9-2-2V5c0-1.1.9-2 2-2h14c1.1 0 2 .9 2 2v1h-9c-1.1 0-2 .9-2 2v8c0 1.1.9 2 2 2h9zm-9-2h10V8H12v8zm4-2.5c-.8 0-1.5-.7-1.5-1.5s.7-1.5 1.5-1.5 1.5.7 1.5 1.5-.7 1.5-1.5 1.5z", "#16A085", sectionExpenseCategories),
                new NavItem("Taxes",
                    "M12 2C6.5 2 2 6.5 2 12s4.5 10 10 10 10-4.5 10-10S17.5 2 12 2zm1 17.9V18h-2v1.9C7.1 19.4 4 16 4 12c0-.3 0-.7.1-1h.9v-1H4.3c.3-.8.8-1.5 1.3-2.2l.6.6.7-.7-.7-.7c.7-.6 1.5-1 2.4-1.4V7h1V5.1c.4-.1.9-.1 1.4-.1s1 0 1.4.1V7h1v-.4c.9.3 1.7.8 2.4 1.4l-.7.7.7.7.6-.6c.6.7 1 1.4 1.3 2.2h-.9v1h.9c0 .3.1.7.1 1 0 4-3.1 7.4-7 7.9zM10 10h4v2h-4v-2zm-1 4h6v2H9v-2z", "#16A085", sectionTaxes),
                new NavItem("Ledger Labels",
                    "M18 2H6c-1.1 0-2 .9-2 2v16c0 1.1.9 2 2 2h12c1.1 0 2-.9 2-2V4c0-1.1-.9-2-2-2zM6 4h5v8l-2.5-1.5L6 12V4z", "#D35400", sectionLedger),
                new NavItem("Khata Reminder",
                    "M12 22c1.1 0 2-.9 2-2h-4c0 1.1.9 2 2 2zm6-6v-5c0-3.1-1.6-5.6-4.5-6.3V4c0-.8-.7-1.5-1.5-1.5s-1.5.7-1.5 1.5v.7C7.6 5.4 6 7.9 6 11v5l-2 2v1h16v-1l-2-2z", "#F39C12", sectionReminder),
                new NavItem("Installment Reminder",
                    "M12 22c1.1 0 2-.9 2-2h-4c0 1.1.9 2 2 2zm6-6v-5c0-3.1-1.6-5.6-4.5-6.3V4c0-.8-.7-1.5-1.5-1.5s-1.5.7-1.5 1.5v.7C7.6 5.4 6 7.9 6 11v5l-2 2v1h16v-1l-2-2z", "#16A085", sectionInstallmentReminder),
            },
            {   // PRINTING
                new NavItem("Print Settings",
                    "M19 8H5c-1.7 0-3 1.3-3 3v6h4v4h12v-4h4v-6c0-1.7-1.3-3-3-3zm-3 11H8v-5h8v5zm3-7c-.6 0-1-.4-1-1s.4-1 1-1 1 .4 1 1-.4 1-1 1zm-1-9H6v4h12V3z", "#34495E", sectionPrintSettings),
                new NavItem("Email Reports",
                    "M20 4H4c-1.1 0-2 .9-2 2v12c0 1.1.9 2 2 2h16c1.1 0 2-.9 2-2V6c0-1.1-.9-2-2-2zm0 4l-8 5-8-5V6l8 5 8-5v2z", "#2980B9", sectionEmail),
            },
            {   // SYSTEM
                new NavItem("Language",
                    "M12 2C6.5 2 2 6.5 2 12s4.5 10 10 10 10-4.5 10-10S17.5 2 12 2zm-1 17.9C7.1 19.4 4 16 4 12c0-.7.1-1.4.2-2L9 14.8V16c0 1.1.9 2 2 2v1.9zm6.9-2.5c-.3-.8-1-1.4-1.9-1.4h-1v-3c0-.6-.4-1-1-1H8v-2h2c.6 0 1-.4 1-1V7h2c1.1 0 2-.9 2-2v-.4c2.9 1.2 5 4.1 5 7.4 0 2.9-1.5 5.4-3.8 6.9l-.3-.5z", "#1ABC9C", sectionLanguage),
                new NavItem("Date Format",
                    "M12 2C6.5 2 2 6.5 2 12s4.5 10 10 10 10-4.5 10-10S17.5 2 12 2zm0 18c-4.4 0-8-3.6-8-8s3.6-8 8-8 8 3.6 8 8-3.6 8-8 8zm.5-13H11v6l5.2 3.2.8-1.3-4.5-2.7V7z", "#9B59B6", sectionDateFormat),
                new NavItem("Branding",
                    "M21 19V5c0-1.1-.9-2-2-2H5c-1.1 0-2 .9-2 2v14c0 1.1.9 2 2 2h14c1.1 0 2-.9 2-2zM8.5 13.5l2.5 3 3.5-4.5 4.5 6H5l3.5-4.5z", "#E74C3C", sectionBranding),
                new NavItem("Privacy",
                    "M12.6 10c-.8-2.3-3-4-5.6-4-3.3 0-6 2.7-6 6s2.7 6 6 6c2.6 0 4.8-1.7 5.6-4H17v4h4v-4h2v-4H12.6zM7 14c-1.1 0-2-.9-2-2s.9-2 2-2 2 .9 2 2-.9 2-2 2z", "#8E44AD", sectionPrivacy),
                new NavItem("Backup",
                    "M17 3H5c-1.1 0-2 .9-2 2v14c0 1.1.9 2 2 2h14c1.1 0 2-.9 2-2V7l-4-4zm-5 16c-1.7 0-3-1.3-3-3s1.3-3 3-3 3 1.3 3 3-1.3 3-3 3zm3-10H5V5h10v4z", "#2C3E50", sectionBackup),
            },
        };

        for (int g = 0; g < groups.length; g++) {
            Label groupLabel = new Label(groups[g][0]);
            groupLabel.setStyle("-fx-font-size:10px;-fx-font-weight:bold;-fx-text-fill:#95a5a6;-fx-padding:12 8 4 8;");
            adminNavPane.getChildren().add(groupLabel);

            for (NavItem item : items[g]) {
                Button btn = new Button(item.label());
                btn.setGraphic(IconHelper.icon(item.icon(), 15.0, item.color()));
                btn.setMaxWidth(Double.MAX_VALUE);
                btn.setAlignment(Pos.CENTER_LEFT);
                btn.setStyle(
                    "-fx-background-color:transparent;-fx-padding:7 12;-fx-font-size:12px;" +
                    "-fx-text-fill:#2c3e50;-fx-cursor:hand;-fx-background-radius:6;");
                // The item colour is stored on the button, where other handlers can read it back
                // for that button.
                btn.setUserData(item.color());
                // The handler passes its own button so showSection can move the highlight; a
                // rebuild replaces every button, so activeNavButton is set to the new Categories
                // button below.
                btn.setOnAction(e -> showSection(item.section(), btn));
                // Hover
                btn.setOnMouseEntered(e -> { if (btn != activeNavButton)
                    btn.setStyle("-fx-background-color:#f0f4f8;-fx-padding:7 12;-fx-font-size:12px;" +
                        "-fx-text-fill:#2c3e50;-fx-cursor:hand;-fx-background-radius:6;"); });
                btn.setOnMouseExited(e -> { if (btn != activeNavButton)
                    btn.setStyle("-fx-background-color:transparent;-fx-padding:7 12;-fx-font-size:12px;" +
                        "-fx-text-fill:#2c3e50;-fx-cursor:hand;-fx-background-radius:6;"); });
                adminNavPane.getChildren().add(btn);

                // CATALOG group is at groups[0]; Categories is items[0][0] = first button in that group
                if (g == 0 && item.section() == sectionCategories) {
                    activeNavButton = btn;
                    // The active style swaps the background and text colour and adds bold; the
                    // icon is recoloured to the same blue on the next line so it matches the text.
                    btn.setStyle("-fx-background-color:#e8f0fe;-fx-padding:7 12;-fx-font-size:12px;" +
                        "-fx-text-fill:#1a73e8;-fx-font-weight:bold;-fx-cursor:hand;-fx-background-radius:6;");
                    btn.setGraphic(IconHelper.icon(item.icon(), 15.0, "#1a73e8"));
                }
            }
        }
    }

}
