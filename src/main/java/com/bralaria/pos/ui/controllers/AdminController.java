package com.bralaria.pos.ui.controllers;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.dao.StockAlertDao;
import com.bralaria.pos.i18n.I18n;
import com.bralaria.pos.model.Category;
import com.bralaria.pos.model.ProductStockAlert;
import com.bralaria.pos.model.Role;
import com.bralaria.pos.model.Tax;
import com.bralaria.pos.model.User;
import com.bralaria.pos.model.Warehouse;
import com.bralaria.pos.service.ProductService;
import com.bralaria.pos.service.TaxService;
import com.bralaria.pos.service.UserService;
import com.bralaria.pos.service.WarehouseService;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;

public class AdminController {

    private static final Logger LOG = Logger.getLogger(AdminController.class.getName());

    // ══════════════════════════════════════════════════════════════════════════
    // Auth gate
    // ══════════════════════════════════════════════════════════════════════════

    @FXML private Label pageTitle, pageSubtitle;
    @FXML private Label lblAccessRequired, lblAccessEnter, lblPasswordLabel;
    @FXML private Button btnVerify;

    @FXML private PasswordField adminPasswordField;
    @FXML private TextField     adminPasswordVisible;
    @FXML private Button        adminToggleBtn;
    @FXML private Label         authError;
    /**
     * Tracks which of the two password fields is showing; it starts as false, so the masked field
     * is shown first.
     */
    private boolean adminPwVisible = false;

    @FXML private StackPane authPane;
    @FXML private VBox passwordPrompt;
    @FXML private VBox adminContent;
    @FXML private VBox adminNavPane;
    @FXML private StackPane adminContentStack;

    // ── Section refs (from FXML) ──────────────────────────────────────────────
    @FXML private VBox       sectionCategories, sectionUsers, sectionRoles, sectionLanguage, sectionStockAlerts;
    /**
     * These sections are ScrollPanes while the ones above are VBoxes, so code that shows or hides
     * sections has to handle them as generic Nodes.
     */
    @FXML private ScrollPane  sectionBranding, sectionEmail, sectionLedger,
                              sectionProductConfig, sectionReminder,
                              sectionInstallmentReminder,
                              sectionFinancialYear, sectionPrintSettings,
                              sectionWarehouses, sectionBackup,
                              sectionPrivacy, sectionExpenseCategories,
                              sectionDateFormat, sectionTaxes;

    // ── Expense categories section ───────────────────────────────────────────
    @FXML private Label    expCatTitle, expCatHint, expCatStatus;
    @FXML private ListView<String> expenseCategoriesList;
    @FXML private TextField newExpCatField;
    @FXML private Button   btnAddExpCat, btnRenameExpCat, btnDeleteExpCat, btnResetExpCat;

    // ── Date Format & Time section ───────────────────────────────────────────
    @FXML private Label    dfTitle, dfHint, dfDateLabel, dfDateTimeLabel,
            dfPreviewHeader, dfDatePreview, dfDateTimePreview, dfSaveStatus;
    @FXML private ComboBox<String> dateFormatCombo;
    @FXML private ComboBox<String> dateTimeFormatCombo;
    @FXML private Button   btnSaveDateFormat, btnResetDateFormat;

    // ── Data Privacy & Security section ──────────────────────────────────────
    @FXML private Label      lblPrivacyTitle, lblPrivacyIntro;
    @FXML private Label      lblPrivacyStatusHeader, lblPrivacyStatusKey,
            lblPrivacyVersionKey, lblPrivacyAcceptedKey;
    @FXML private Label      privacyStatusValue, privacyVersionValue, privacyAcceptedValue;
    @FXML private Label      lblPrivacyConsentsHeader, lblPrivacyConsentsHint,
            lblConsentSyncDetail, lblConsentEmailDetail, lblConsentCrashDetail;
    @FXML private CheckBox   consentSyncMysql, consentEmailReports, consentCrashLogs;
    @FXML private Button     btnViewEula, btnSavePrivacy, btnRevokeEula;
    @FXML private Label      privacySaveStatus;
    @FXML private Label      lblPrivacyDangerHeader, lblPrivacyDangerDetail;

    /**
     * The section and nav button currently highlighted, kept so the previous one can be hidden or
     * un-highlighted when another is chosen. Both are null until the first section is opened.
     */
    private Node   activeSection;
    private Button activeNavButton;

    // ── Categories tab ────────────────────────────────────────────────────────
    @FXML private TableView<Category>             categoriesTable;
    @FXML private TableColumn<Category, Integer>  catColId;
    @FXML private TableColumn<Category, String>   catColEn;
    @FXML private TableColumn<Category, String>   catColSd;
    @FXML private TableColumn<Category, String>   catColUr;
    @FXML private TableColumn<Category, String>   catColColor;
    @FXML private TableColumn<Category, String>   catColActions;
    @FXML private TableColumn<Category, Boolean>  catColActive;

    // ── Users tab ─────────────────────────────────────────────────────────────
    @FXML private TableView<User>             usersTable;
    @FXML private TableColumn<User, Integer>  userColId;
    @FXML private TableColumn<User, String>   userColName;
    @FXML private TableColumn<User, String>   userColFull;
    @FXML private TableColumn<User, String>   userColEmail;
    @FXML private TableColumn<User, String>   userColRole;
    @FXML private TableColumn<User, String>   userColActions;

    // ── Language switch ───────────────────────────────────────────────────────
    @FXML private ComboBox<String> languageCombo;

    // ══════════════════════════════════════════════════════════════════════════
    // Shop Branding
    // ══════════════════════════════════════════════════════════════════════════

    @FXML private TextField   brandShopName;
    @FXML private TextField   brandShopAddress;
    @FXML private TextField   brandShopPhone;
    @FXML private TextField   brandShopEmail;
    @FXML private ColorPicker brandPrimaryColor;
    @FXML private ColorPicker brandAccentColor;
    @FXML private ColorPicker brandTableSelectionColor;
    @FXML private Label       brandingSaved;
    @FXML private ImageView   brandLogoPreview;
    @FXML private Label       brandLogoHint;
    @FXML private Button      btnRemoveLogo;

    /**
     * Placeholders in braces such as {customer_name}, {shop_name}, {amount} and {shop_phone} are
     * literal tokens replaced at send time; renaming one here without changing the substitution
     * leaves the raw token in the message.
     */
    private static final String DEFAULT_REMINDER = "Assalam o Alaikum {customer_name},\n\nThis is a friendly reminder from {shop_name}.\n\nYour outstanding balance is Rs. {amount}.\n\nPlease arrange payment at your earliest convenience.\n\nThank you.\n{shop_name}\n{shop_phone}";
    /**
     * Package-private so other classes in this package can fall back to the same default. The text
     * between asterisks marks spans meant to show as bold in messaging apps that read that markup.
     */
    static final String DEFAULT_INSTALLMENT_REMINDER_OVERDUE = "Assalam-o-Alaikum {customer_name},\n\nThis is a friendly reminder that *Rs {overdue_amount}* is overdue on your installment plan *{plan_number}*.\n\nNext due date: *{next_due_date}*  (Installment #{next_seq}, Rs {next_due_amount})\n\nPlan total: Rs {total}  \u00b7  Paid: Rs {paid}  \u00b7  Remaining: *Rs {remaining}*\n\nPlease clear it at your earliest convenience. Thank you!\n\n{shop_name}\n{shop_phone}";
    /**
     * Uses {num_installments} in addition to the overdue template's tokens, so the code that fills
     * it in must supply that value too.
     */
    static final String DEFAULT_INSTALLMENT_REMINDER_UPCOMING = "Assalam-o-Alaikum {customer_name},\n\nThis is a friendly reminder that your next installment on plan *{plan_number}* is due on *{next_due_date}*.\n\nAmount: *Rs {next_due_amount}*  (Installment #{next_seq} of {num_installments})\n\nPlan total: Rs {total}  \u00b7  Paid: Rs {paid}  \u00b7  Remaining: *Rs {remaining}*\n\nPlease clear it at your earliest convenience. Thank you!\n\n{shop_name}\n{shop_phone}";
    /**
     * Defaults that the branding reset restores. Primary and table-selection colours share the
     * same value, so a reset makes selected rows match the primary colour.
     */
    private static final String DEFAULT_PRIMARY   = "#1B4332";
    private static final String DEFAULT_ACCENT    = "#27AE60";
    private static final String DEFAULT_SELECTION = "#1B4332";

    // ══════════════════════════════════════════════════════════════════════════
    // Email Reports
    // ══════════════════════════════════════════════════════════════════════════

    @FXML private CheckBox  emailEnabled;
    @FXML private CheckBox  dailyEnabled;
    @FXML private CheckBox  monthlyEnabled;
    @FXML private TextField emailRecipient;
    @FXML private TextField emailCc;
    @FXML private Label     emailSaveStatus;
    @FXML private ComboBox<String> emailReportLang;
    @FXML private Label     lblReportLanguage;
    @FXML private ComboBox<String> cboDailyHour;
    @FXML private ComboBox<String> cboDailyMinute;
    @FXML private ComboBox<String> cboDailyMeridiem;
    @FXML private Label     lblDailyTime;
    @FXML private Label     lblDailyTimeHint;

    // ══════════════════════════════════════════════════════════════════════════
    // Stock Alerts
    // ══════════════════════════════════════════════════════════════════════════

    @FXML private TextField                         stockAlertTo, stockAlertCc;
    @FXML private Label                             stockAlertEmailStatus;
    @FXML private TableView<ProductStockAlert>      stockAlertsTable;
    @FXML private TableColumn<ProductStockAlert,String>  saColProduct;
    @FXML private TableColumn<ProductStockAlert,String>  saColUnit;
    @FXML private TableColumn<ProductStockAlert,String>  saColEmail;
    @FXML private TableColumn<ProductStockAlert,String>  saColLastSent;
    @FXML private TableColumn<ProductStockAlert,String>  saColActions;
    @FXML private TableColumn<ProductStockAlert,Double>  saColStock;
    @FXML private TableColumn<ProductStockAlert,Double>  saColThreshold;
    @FXML private TableColumn<ProductStockAlert,Boolean> saColActive;
    @FXML private Label                             alertStatus;

    @FXML private CheckBox  taxMasterToggle;

    @FXML private Label taxesTitle;

    @FXML private Label taxesHint;

    @FXML private Label taxesSaved;

    @FXML private Label taxMasterTitle;

    @FXML private Label taxMasterHint;

    @FXML private Label taxesListTitle;

    @FXML private Label taxesEmptyPlaceholder;

    @FXML private Button btnAddTax;

    @FXML private TableView<Tax>           taxesTable;
    @FXML private TableColumn<Tax,Integer> taxColOrder;
    @FXML private TableColumn<Tax,String>  taxColName;
    @FXML private TableColumn<Tax,String>  taxColType;
    @FXML private TableColumn<Tax,String>  taxColRate;
    @FXML private TableColumn<Tax,String>  taxColActions;
    @FXML private TableColumn<Tax,Boolean> taxColActive;

    /**
     * Services are created per controller instance rather than shared, so each admin screen load
     * gets its own instances.
     */
    private final TaxService taxService = new TaxService();

    // ══════════════════════════════════════════════════════════════════════════
    // Ledger PDF Settings
    // ══════════════════════════════════════════════════════════════════════════

    @FXML private VBox  ledgerFieldsContainer;
    @FXML private ColorPicker ledgerColorDr;
    @FXML private ColorPicker ledgerColorCr;
    @FXML private ColorPicker ledgerColorSuppCr;
    @FXML private ColorPicker ledgerColorSuppDr;
    @FXML private ColorPicker ledgerColorBal;
    @FXML private Label ledgerSaved;

    @FXML private Label ledgerHintLabel;

    @FXML private Label ledgerTitle;

    @FXML private Label lblLedgerColorsSection;

    @FXML private Label lblLedgerColorDr;

    @FXML private Label lblLedgerColorCr;

    @FXML private Label lblLedgerColorSuppCr;

    @FXML private Label lblLedgerColorSuppDr;

    @FXML private Label lblLedgerColorBal;

    @FXML private Button btnLedgerSave;

    @FXML private Button btnLedgerReset;

    /**
     * LinkedHashMap keeps insertion order so ledger fields are laid out and saved in the order
     * they were added.
     */
    private final Map<String, TextField> ledgerFields = new LinkedHashMap<>();

    // ══════════════════════════════════════════════════════════════════════════
    // Product Config: Brands & Units
    // ══════════════════════════════════════════════════════════════════════════

    @FXML private TableView<String>             brandsTable;
    @FXML private TableView<String>             unitsTable;
    @FXML private TableColumn<String, String>   brandColNum, brandColName, brandColActions;
    @FXML private TableColumn<String, String>   unitColNum,  unitColName,  unitColActions;
    @FXML private Label productConfigSaved;

    @FXML private Label productConfigHint;

    @FXML private CheckBox advanceSaleToggle;
    @FXML private CheckBox negativeStockToggle;
    @FXML private Label    negativeStockTitle;
    @FXML private Label    negativeStockDesc;

    @FXML private CheckBox posShowStockToggle;
    @FXML private CheckBox posShowExpiryToggle;
    @FXML private Label    posShowStockTitle;
    @FXML private Label    posShowStockDesc;
    @FXML private Label    posShowExpiryTitle;
    @FXML private Label    posShowExpiryDesc;
    @FXML private CheckBox autoDiscountToggle;
    @FXML private CheckBox installmentsToggle;
    @FXML private Label    installmentsToggleHint;
    @FXML private CheckBox multiUnitToggle;
    @FXML private Label    multiUnitToggleHint;
    @FXML private CheckBox vendorSkuToggle;
    @FXML private Label    vendorSkuToggleHint;
    @FXML private CheckBox skuAutofillToggle;
    @FXML private CheckBox barcodeToggle;
    // Label sticker-size picker.
    @FXML private ComboBox<com.bralaria.pos.util.BarcodeLabelLayout.LabelPreset>
            barcodeLabelSizeCombo;
    // Shop name printed on each label.
    @FXML private TextField barcodeLabelShopName;
    // Toggle for printing the shop name, and the row that holds it.
    @FXML private CheckBox barcodeLabelShowShopName;
    /**
     * Row hidden or shown together with the show-shop-name checkbox so the name field only appears
     * when it will be printed.
     */
    @FXML private HBox     barcodeLabelShopNameRow;
    @FXML private CheckBox barcodeBulkToggle;
    @FXML private TextArea reminderTemplate;
    @FXML private TextArea instRemOverdueTemplate;
    @FXML private TextArea instRemUpcomingTemplate;
    @FXML private Label    instReminderSaveStatus;
    @FXML private Label    reminderSaveStatus;
    @FXML private Label    backupStatus;
    @FXML private Label    appDataPathLabel;
    @FXML private Label    logPathLabel;
    @FXML private VBox     syncSection;
    @FXML private Spinner<Integer> syncIntervalSpinner;
    @FXML private Label    lastSyncLabel;
    @FXML private Label    syncStatus;

    // ══════════════════════════════════════════════════════════════════════════
    // Roles & Permissions Tab
    // ══════════════════════════════════════════════════════════════════════════

    @FXML private TableView<Role>           rolesTable;
    @FXML private TableColumn<Role, String> roleColName;
    @FXML private TableColumn<Role, String> roleColDesc;
    @FXML private TableColumn<Role, String> roleColActions;

    @FXML private Label rolesTitle;

    @FXML private Label rolesHint;

    @FXML private Label permTitle;

    @FXML private Label permSaveStatus;
    @FXML private Button btnAddRole;

    @FXML private Button btnSavePerms;

    @FXML private VBox permGrid;

    @FXML private VBox permContainer;

    @FXML private HBox permButtonBar;

    @FXML private ScrollPane permScrollPane;

    /**
     * Null until a role is picked in the table; permission edits apply to this role.
     */
    private Role selectedRole;
    /**
     * Insertion order matches the order permissions are added to the grid. Keyed by permission
     * name so the checked state can be read back when saving the selected role.
     */
    private final Map<String, CheckBox> permCheckBoxes = new LinkedHashMap<>();

    @FXML private TableView<Warehouse>          warehousesTable;
    @FXML private TableColumn<Warehouse, Integer> whColId;
    @FXML private TableColumn<Warehouse, String>  whColName;
    @FXML private TableColumn<Warehouse, String>  whColActions;
    @FXML private TableColumn<Warehouse, Boolean> whColActive;
    @FXML private Button  btnAddWarehouse;
    @FXML private Label   warehouseSaveStatus;

    // ── Print settings ───────────────────────────────────────────────────────
    @FXML private ComboBox<String> printerCombo;
    @FXML private ComboBox<String> paperWidthCombo;
    @FXML private CheckBox         autoPrintAfterSale;
    @FXML private Spinner<Integer> printCopiesSpinner;
    @FXML private Label            printSaveStatus;
    @FXML private TextField walkinLabelField;
    @FXML private TextArea receiptFooterArea;

    // Receipt layout calibration.
    @FXML private TitledPane                    calibrationPane;
    @FXML private ComboBox<String>              calibrationPresetCombo;
    @FXML private Spinner<Double>               calibrationWidthSpinner;
    @FXML private ComboBox<String>              calibrationAlignCombo;
    @FXML private Spinner<Double>               calibrationLeftPadSpinner;
    @FXML private Spinner<Double>               calibrationRightPadSpinner;
    @FXML private WebView                       calibrationPreviewView;
    @FXML private Label                         calibrationStatus;

    // ── Barcode label printing ───────────────────────────────────────────────
    @FXML private VBox         labelPrinterCard;
    @FXML private ComboBox<String>      labelPrinterCombo;
    @FXML private Spinner<Integer>      labelCopiesSpinner;
    @FXML private Label                 labelPrinterSaveStatus;

    @FXML private Label lblLabelPrinterSection;

    @FXML private Label lblLabelPrinterHint;

    @FXML private Label lblLabelPrinterName;

    @FXML private Label lblLabelCopies;

    @FXML private Label lblLabelDriverHint;
    @FXML private Button btnSaveLabelPrinter;

    @FXML private Button btnTestLabelPrint;

    @FXML private Button btnClearLabelPrinter;

    @FXML private CheckBox fyEnabledToggle;
    @FXML private ComboBox<String> fyStartMonthCombo;
    @FXML private Spinner<Integer> fyStartDaySpinner;
    @FXML private VBox fyConfigBox;
    @FXML private VBox fyInfoCard;
    @FXML private Label fyCurrentLabel;
    @FXML private Label fyDateRangeLabel;
    @FXML private Label fyPreviousLabel;
    @FXML private Label fySaveStatus;

    // ── Services ──────────────────────────────────────────────────────────────

    private final UserService       userService      = new UserService();
    private final ProductService    productService   = new ProductService();
    private final StockAlertDao     alertDao         = new StockAlertDao();
    private final WarehouseService warehouseService  = new WarehouseService();

    // ══════════════════════════════════════════════════════════════════════════
    // LIFECYCLE
    // ══════════════════════════════════════════════════════════════════════════

    @FXML
    public void initialize() {
        // Labels are filled before the listener is registered so the first render already uses the
        // current language rather than the FXML defaults.
        applyI18n();
        // Re-run applyI18n whenever the language changes so every label set there follows the new
        // locale without reopening the screen. The listener holds a reference to this controller
        // for as long as I18n keeps it.
        I18n.getInstance().addChangeListener(this::applyI18n);
        setupLanguageCombo();
        setupDataPathLabels();
        // The toggle button shows only an SVG icon, 14 px in a grey tint, with no text; its
        // meaning comes from the icon alone.
        adminToggleBtn.setGraphic(
                com.bralaria.pos.util.IconHelper.icon(
                        "M12 7c2.8 0 5 2.2 5 5 0 .6-.1 1.3-.4 1.8l2.9 2.9c1.5-1.3 2.7-3 3.4-4.7-1.7-4.4-6-7.5-11-7.5-1.4 0-2.7.3-4 .7l2.2 2.2c.5-.3 1.2-.4 1.9-.4zM2 4.3l2.3 2.3.4.4C3.2 8.3 2 10 1 12c1.7 4.4 6 7.5 11 7.5 1.6 0 3-.3 4.4-.8l.4.4 2.9 2.9 1.3-1.3L3.3 3 2 4.3zm5.5 5.5l1.6 1.6c0 .2-.1.4-.1.6 0 1.7 1.3 3 3 3 .2 0 .4 0 .6-.1l1.6 1.6c-.7.3-1.4.5-2.2.5-2.8 0-5-2.2-5-5 0-.8.2-1.5.5-2.2zm4.3-.8l3.1 3.1V12c0-1.7-1.3-3-3-3h-.1z",
                        14, "#95a5a6"));
        // Bound both ways so the masked field and the plain-text field always hold the same text;
        // toggling visibility then only swaps which one is shown, and whichever field the user
        // typed in is the value to read when verifying.
        adminPasswordVisible.textProperty()
                .bindBidirectional(adminPasswordField.textProperty());
    }

    /**
     * Shows where the app keeps its data and logs. The logs path is always the "logs" folder
     * inside the data path; for example a data path of C:\PosData shows "Logs: C:\PosData\logs".
     */
    private void setupDataPathLabels() {
        // Only appDataPathLabel is checked for null, so the FXML must define logPathLabel whenever
        // it defines appDataPathLabel, or the second setText throws.
        if (appDataPathLabel != null) {
            java.nio.file.Path appData = AppConfig.getInstance().getAppDataPath();
            appDataPathLabel.setText("Data: " + appData);
            logPathLabel.setText("Logs: " + appData.resolve("logs"));
        }
    }

}
