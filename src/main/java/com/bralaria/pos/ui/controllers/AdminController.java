/*
 * Runs the admin screen: a password gate, a grouped sidebar, and a stack of settings sections
 * whose controls read and write AppConfig keys, database settings and lookup lists. initialize
 * only sets up language texts and the password controls. verifyPassword re-checks the signed-in
 * user's password, and when that user is ADMIN or SUPER_ADMIN it wires every section, builds the
 * sidebar and shows Categories. Slow work such as cloud sync, cloud restore, test email and stock
 * checks runs on daemon threads and posts results back with Platform.runLater. The financial-year
 * and receipt-calibration previews write unsaved values into the shared AppConfig and then restore
 * the earlier ones.
 */
package com.bralaria.pos.ui.controllers;
import com.bralaria.pos.app.MainApp;
import com.bralaria.pos.app.PermissionManager;
import com.bralaria.pos.app.SessionManager;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.consent.ConsentManager;
import com.bralaria.pos.dao.DatabaseManager;
import com.bralaria.pos.dao.StockAlertDao;
import com.bralaria.pos.email.EmailService;
import com.bralaria.pos.i18n.I18n;
import com.bralaria.pos.model.Category;
import com.bralaria.pos.model.Permission;
import com.bralaria.pos.model.Product;
import com.bralaria.pos.model.ProductStockAlert;
import com.bralaria.pos.model.Role;
import com.bralaria.pos.model.Sale;
import com.bralaria.pos.model.SaleItem;
import com.bralaria.pos.model.Tax;
import com.bralaria.pos.model.User;
import com.bralaria.pos.model.Warehouse;
import com.bralaria.pos.print.PrintEngine;
import com.bralaria.pos.service.LookupService;
import com.bralaria.pos.service.ProductService;
import com.bralaria.pos.service.TaxService;
import com.bralaria.pos.service.UserService;
import com.bralaria.pos.service.WarehouseService;
import com.bralaria.pos.theme.ThemeManager;
import com.bralaria.pos.util.BarcodeLabelLayout;
import com.bralaria.pos.util.DateFormatUtil;
import com.bralaria.pos.util.DialogHelper;
import com.bralaria.pos.util.FinancialYearHelper;
import com.bralaria.pos.util.IconHelper;
import com.bralaria.pos.util.LedgerHelper;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.StringConverter;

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
     * Records which of the two password controls is showing. It starts false to match the masked
     * field that the layout shows first. toggleAdminPassword flips it and swaps the visibility of
     * the two controls. Because initialize binds their text both ways, what was typed is kept
     * across each swap.
     */
    private boolean adminPwVisible = false;

    @FXML private StackPane authPane;
    /**
     * verifyPassword hides this prompt and shows adminContent only after a successful admin check.
     * It sets visible and managed together on each pane, so the hidden pane takes no layout space
     * and does not leave an empty gap above the admin content.
     */
    @FXML private VBox passwordPrompt;
    @FXML private VBox adminContent;
    @FXML private VBox adminNavPane;
    /**
     * Holds every section node as a direct child. showSection hides all children and then shows
     * one, so a section must sit directly in this stack to be switchable. Any other child placed
     * here would also be hidden on each switch.
     */
    @FXML private StackPane adminContentStack;

    // ── Section refs (from FXML) ──────────────────────────────────────────────
    @FXML private VBox       sectionCategories, sectionUsers, sectionRoles, sectionLanguage, sectionStockAlerts;
    /**
     * The longer settings sections are ScrollPanes and the shorter ones are VBoxes. showSection
     * and the sidebar treat both kinds as plain Nodes, so moving a section from one container type
     * to the other needs no change outside the field's declared type.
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
    /**
     * Mirrors the stored lookup.expense_categories values. The duplicate and last-item checks in
     * the handlers read this list, not the store. That is why each change reloads it through
     * loadExpenseCategoriesList before the next check can run.
     */
    @FXML private ListView<String> expenseCategoriesList;
    @FXML private TextField newExpCatField;
    @FXML private Button   btnAddExpCat, btnRenameExpCat, btnDeleteExpCat, btnResetExpCat;

    // ── Date Format & Time section ───────────────────────────────────────────
    @FXML private Label    dfTitle, dfHint, dfDateLabel, dfDateTimeLabel,
            dfPreviewHeader, dfDatePreview, dfDateTimePreview, dfSaveStatus;
    /**
     * These are editable combos, so what the user has typed can differ from the committed value
     * until the edit is committed. textOf reads the editor text first for that reason.
     * setupDateFormatTab listens to both the editor text and the value, so the preview follows
     * both.
     */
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
    /**
     * Shows the consent.sync.mysql, consent.email.reports and consent.crash.logs keys.
     * refreshPrivacyTab disables these boxes until the EULA has been accepted. savePrivacySettings
     * writes them through ConsentManager rather than directly into AppConfig.
     */
    @FXML private CheckBox   consentSyncMysql, consentEmailReports, consentCrashLogs;
    @FXML private Button     btnViewEula, btnSavePrivacy, btnRevokeEula;
    @FXML private Label      privacySaveStatus;
    @FXML private Label      lblPrivacyDangerHeader, lblPrivacyDangerDetail;

    /**
     * The section currently shown. applyI18n rebuilds the sidebar on a language change and then
     * calls showSection with this node, so the same section stays open after the switch.
     */
    private Node   activeSection;
    /**
     * The highlighted sidebar button. The hover handlers compare each button against it at event
     * time, so hovering never overwrites the highlight. showSection restores this button's normal
     * style and icon colour before it moves the highlight to a new button.
     */
    private Button activeNavButton;

    // ── Categories tab ────────────────────────────────────────────────────────
    @FXML private TableView<Category>             categoriesTable;
    /**
     * Although typed as Integer, this column shows the row's position counted from 1, not the
     * category id; see setupCategoriesTab.
     */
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
     * Keeps placeholder tokens in braces, such as {customer_name}, {shop_name}, {amount} and
     * {shop_phone}, as literal text. setupReminderTab uses the same wording as the fallback when
     * no khata.reminder.template is stored.
     */
    private static final String DEFAULT_REMINDER = "Assalam o Alaikum {customer_name},\n\nThis is a friendly reminder from {shop_name}.\n\nYour outstanding balance is Rs. {amount}.\n\nPlease arrange payment at your earliest convenience.\n\nThank you.\n{shop_name}\n{shop_phone}";
    /**
     * Package-private, so other classes in this package can read it. Spans such as *Rs
     * {overdue_amount}* are wrapped in asterisks within the text. The same wording is the fallback
     * for installments.reminder.overdueTemplate in setupInstallmentReminderTab.
     */
    static final String DEFAULT_INSTALLMENT_REMINDER_OVERDUE = "Assalam-o-Alaikum {customer_name},\n\nThis is a friendly reminder that *Rs {overdue_amount}* is overdue on your installment plan *{plan_number}*.\n\nNext due date: *{next_due_date}*  (Installment #{next_seq}, Rs {next_due_amount})\n\nPlan total: Rs {total}  \u00b7  Paid: Rs {paid}  \u00b7  Remaining: *Rs {remaining}*\n\nPlease clear it at your earliest convenience. Thank you!\n\n{shop_name}\n{shop_phone}";
    /**
     * The wording for upcoming installments. Besides the overdue tokens it also carries
     * {num_installments}. It matches the fallback for installments.reminder.upcomingTemplate in
     * setupInstallmentReminderTab and the text that resetInstallmentReminderTemplate writes.
     */
    static final String DEFAULT_INSTALLMENT_REMINDER_UPCOMING = "Assalam-o-Alaikum {customer_name},\n\nThis is a friendly reminder that your next installment on plan *{plan_number}* is due on *{next_due_date}*.\n\nAmount: *Rs {next_due_amount}*  (Installment #{next_seq} of {num_installments})\n\nPlan total: Rs {total}  \u00b7  Paid: Rs {paid}  \u00b7  Remaining: *Rs {remaining}*\n\nPlease clear it at your earliest convenience. Thank you!\n\n{shop_name}\n{shop_phone}";
    /**
     * Default branding colours. resetBrandingColors and the three single-colour reset handlers set
     * the pickers to these same hex values. hexToColor also falls back to the primary value when a
     * stored colour cannot be parsed.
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
    /**
     * Hour, minute and AM/PM pickers that together encode the daily send time in 12-hour form.
     * saveEmailSettings joins them into a 24-hour HH:MM string through toStored24h. setupEmailTab
     * splits the stored string back through fromStored24h.
     */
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
    /**
     * Lists every stock alert from StockAlertDao. refreshAlerts refills it and derives the status
     * text from each row's isTriggered flag, so the table contents and the alertStatus message
     * always come from the same load.
     */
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

    /**
     * Master switch for taxes. setupTaxesTab seeds it from taxService.isEnabled and writes every
     * change straight through taxService.setEnabled. It is disabled when the current user lacks
     * the feature.manage_taxes permission.
     */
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
     * Backs the Taxes section. The table, the master toggle, reordering, and add, edit and delete
     * all go through this one instance.
     */
    private final TaxService taxService = new TaxService();

    // ══════════════════════════════════════════════════════════════════════════
    // Ledger PDF Settings
    // ══════════════════════════════════════════════════════════════════════════

    @FXML private VBox  ledgerFieldsContainer;
    /**
     * The ledger colour pickers are saved to ledger.color.dr, .cr, .supp.cr, .supp.dr and .bal.
     * setupLedgerLabelsTab reads them back through AppConfig.ledgerColor with one fallback per
     * colour, and those fallbacks match the colours written by resetLedgerLabels.
     */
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
     * The map is keyed by the unprefixed label key, such as "cust.dr.en", and holds the matching
     * text field.
     */
    private final Map<String, TextField> ledgerFields = new LinkedHashMap<>();

    // ══════════════════════════════════════════════════════════════════════════
    // Product Config: Brands & Units
    // ══════════════════════════════════════════════════════════════════════════

    @FXML private TableView<String>             brandsTable;
    /**
     * Each row of these String tables is a bare name. The number column therefore finds its value
     * with indexOf, and edit and delete locate the row by string equality. The add handlers reject
     * case-insensitive duplicates, so each name maps to a single row.
     */
    @FXML private TableView<String>             unitsTable;
    @FXML private TableColumn<String, String>   brandColNum, brandColName, brandColActions;
    @FXML private TableColumn<String, String>   unitColNum,  unitColName,  unitColActions;
    @FXML private Label productConfigSaved;

    @FXML private Label productConfigHint;

    /**
     * Each product-config toggle is seeded first and only then given its listener in
     * setupProductConfigTab. The initial load therefore saves nothing, and every later click saves
     * at once without a separate save button.
     */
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
     * The row holding the label shop-name field. It is shown or hidden together with
     * barcodeLabelShowShopName, at setup and on each toggle, so the field appears only while shop
     * names are printed on labels.
     */
    @FXML private HBox     barcodeLabelShopNameRow;
    @FXML private CheckBox barcodeBulkToggle;
    /**
     * Holds the khata reminder template text. It is stored exactly as typed under
     * khata.reminder.template, with the brace placeholders left in place.
     */
    @FXML private TextArea reminderTemplate;
    @FXML private TextArea instRemOverdueTemplate;
    @FXML private TextArea instRemUpcomingTemplate;
    @FXML private Label    instReminderSaveStatus;
    @FXML private Label    reminderSaveStatus;
    @FXML private Label    backupStatus;
    @FXML private Label    appDataPathLabel;
    @FXML private Label    logPathLabel;
    /** Container for the sync controls. */
    @FXML private VBox     syncSection;
    /**
     * Holds the sync interval. setupSyncSection clamps the stored value to the 5–1440 range and
     * sets the step to 5. saveSyncInterval writes the spinner value to backup.sync.interval as
     * given.
     */
    @FXML private Spinner<Integer> syncIntervalSpinner;
    @FXML private Label    lastSyncLabel;
    @FXML private Label    syncStatus;

    // ══════════════════════════════════════════════════════════════════════════
    // Roles & Permissions Tab
    // ══════════════════════════════════════════════════════════════════════════

    @FXML private TableView<Role>           rolesTable;
    /**
     * Role table columns. Name and description come from bean properties. The actions column
     * builds its own Edit and Delete buttons and hides Delete for system roles.
     */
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
     * The role whose permissions are on screen. showPermissionGrid reloads it from the service by
     * id. It is null before any role is chosen and after a delete, and saveRolePermissions does
     * nothing while it is null.
     */
    private Role selectedRole;
    /**
     * Maps each permission key to its checkbox for the grid now on screen. It is cleared on each
     * render and filled by buildPermItem in display order, so saveRolePermissions writes exactly
     * the keys shown.
     */
    private final Map<String, CheckBox> permCheckBoxes = new LinkedHashMap<>();

    /**
     * Warehouse table. Row id 1 is treated as the built-in Shop warehouse: its Delete button is
     * disabled and deleteWarehouse refuses it.
     */
    @FXML private TableView<Warehouse>          warehousesTable;
    @FXML private TableColumn<Warehouse, Integer> whColId;
    @FXML private TableColumn<Warehouse, String>  whColName;
    @FXML private TableColumn<Warehouse, String>  whColActions;
    @FXML private TableColumn<Warehouse, Boolean> whColActive;
    @FXML private Button  btnAddWarehouse;
    @FXML private Label   warehouseSaveStatus;

    // ── Print settings ───────────────────────────────────────────────────────
    @FXML private ComboBox<String> printerCombo;
    /**
     * Offers two paper widths, shown as labels. savePrintSettings stores 58 when the chosen label
     * starts with 58 and 80 otherwise. setupPrintSettingsTab maps the stored value back to its
     * label.
     */
    @FXML private ComboBox<String> paperWidthCombo;
    @FXML private CheckBox         autoPrintAfterSale;
    @FXML private Spinner<Integer> printCopiesSpinner;
    @FXML private Label            printSaveStatus;
    @FXML private TextField walkinLabelField;
    @FXML private TextArea receiptFooterArea;

    // Receipt layout calibration.
    @FXML private TitledPane                    calibrationPane;
    /**
     * Named presets from CALIBRATION_PRESETS, plus Custom. Picking a named preset fills the width,
     * left padding and alignment. Changing any of those controls by hand switches the combo back
     * to Custom.
     */
    @FXML private ComboBox<String>              calibrationPresetCombo;
    @FXML private Spinner<Double>               calibrationWidthSpinner;
    @FXML private ComboBox<String>              calibrationAlignCombo;
    @FXML private Spinner<Double>               calibrationLeftPadSpinner;
    @FXML private Spinner<Double>               calibrationRightPadSpinner;
    /**
     * Shows the receipt HTML that PrintEngine builds for the sample sale, using the current
     * unsaved calibration values. Width and padding changes can be checked here before any paper
     * is used.
     */
    @FXML private WebView                       calibrationPreviewView;
    @FXML private Label                         calibrationStatus;

    // ── Barcode label printing ───────────────────────────────────────────────
    @FXML private VBox         labelPrinterCard;
    /**
     * Label-printer controls. setupLabelPrinterCard fills and shows them only when
     * feature.barcode.enabled is true, and the barcode toggle calls it again on every change.
     */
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

    /**
     * Financial-year controls. The start day is limited to 1–28. The config box is disabled and
     * the info card hidden while the toggle is off.
     */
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
    /**
     * Each service is created once per controller, so every table refresh and every save in this
     * screen goes through these same instances.
     */
    private final ProductService    productService   = new ProductService();
    private final StockAlertDao     alertDao         = new StockAlertDao();
    private final WarehouseService warehouseService  = new WarehouseService();

    // ══════════════════════════════════════════════════════════════════════════
    // LIFECYCLE
    // ══════════════════════════════════════════════════════════════════════════

    @FXML
    public void initialize() {
        // Runs once after injection and before any admin check. Registering applyI18n as a
        // language listener keeps the texts in step with later language switches. The two-way
        // binding lets the visible text field and the masked field share one value, so toggling
        // between them keeps what was typed.
        applyI18n();
        I18n.getInstance().addChangeListener(this::applyI18n);
        setupLanguageCombo();
        setupDataPathLabels();
        // Sets the same icon path and grey colour that toggleAdminPassword uses for the masked
        // state, so the button matches the masked field that is shown first.
        adminToggleBtn.setGraphic(
                com.bralaria.pos.util.IconHelper.icon(
                        "M12 7c2.8 0 5 2.2 5 5 0 .6-.1 1.3-.4 1.8l2.9 2.9c1.5-1.3 2.7-3 3.4-4.7-1.7-4.4-6-7.5-11-7.5-1.4 0-2.7.3-4 .7l2.2 2.2c.5-.3 1.2-.4 1.9-.4zM2 4.3l2.3 2.3.4.4C3.2 8.3 2 10 1 12c1.7 4.4 6 7.5 11 7.5 1.6 0 3-.3 4.4-.8l.4.4 2.9 2.9 1.3-1.3L3.3 3 2 4.3zm5.5 5.5l1.6 1.6c0 .2-.1.4-.1.6 0 1.7 1.3 3 3 3 .2 0 .4 0 .6-.1l1.6 1.6c-.7.3-1.4.5-2.2.5-2.8 0-5-2.2-5-5 0-.8.2-1.5.5-2.2zm4.3-.8l3.1 3.1V12c0-1.7-1.3-3-3-3h-.1z",
                        14, "#95a5a6"));
        adminPasswordVisible.textProperty()
                .bindBidirectional(adminPasswordField.textProperty());
    }

    /**
     * Only appDataPathLabel is null-checked, and logPathLabel is assumed present whenever it is.
     * The log path is the data path with logs appended: a data folder D shows "Logs: D/logs", the
     * same folder that openLogsFolder creates and opens.
     */
    private void setupDataPathLabels() {
        if (appDataPathLabel != null) {
            java.nio.file.Path appData = AppConfig.getInstance().getAppDataPath();
            appDataPathLabel.setText("Data: " + appData);
            logPathLabel.setText("Logs: " + appData.resolve("logs"));
        }
    }

    // ── i18n ──────────────────────────────────────────────────────────
    private void applyI18n() {
        // Runs from initialize and on each language change. Every lookup passes an English
        // fallback, which is shown when the key is missing from the loaded language. Parts that
        // may be absent from the layout are guarded by a null check on one of their labels.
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
            // An empty nav pane means verifyPassword has not run yet, so nothing is rebuilt before
            // login. After login the sidebar is rebuilt and the previous section is shown again.
            // Because showSection gets a null button, the highlight stays where buildSidebarNav
            // puts it, on Categories.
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
            // The ledger grids hold language-dependent headers and row labels, so once built they
            // are rebuilt here. Rebuilding creates new empty text fields, so loadLedgerLabels must
            // follow to refill them from config. Any text typed but not saved is replaced by the
            // stored values.
            buildLedgerGrids();
            loadLedgerLabels();
        }
    }

    // ── Auth ──────────────────────────────────────────────────────────
    @FXML
    private void verifyPassword() {
        // Checks the typed password against the user already signed in, using that user's
        // username, so no other account can be entered here. A null result from authenticate, or
        // any role other than ADMIN or SUPER_ADMIN, takes the error branch, which shows a message
        // and clears the field.
        String pwd = adminPasswordField.getText();
        User admin = userService.authenticate(
            SessionManager.getInstance().getCurrentUser().getUsername(), pwd);
        if (admin != null && ("ADMIN".equals(admin.getRole()) || "SUPER_ADMIN".equals(admin.getRole()))) {
            passwordPrompt.setVisible(false);
            passwordPrompt.setManaged(false);
            adminContent.setVisible(true);
            adminContent.setManaged(true);
            // Every section's setup, including its data loading, runs only after a successful
            // check. Users who never pass the check trigger none of these database reads or
            // listener registrations.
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

            // Constrained resizing makes the columns share the table width with no horizontal
            // scrollbar. The roles and warehouse tables are null-checked because their sections
            // may be absent from the layout.
            categoriesTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
            usersTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
            stockAlertsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
            brandsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
            unitsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
            taxesTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
            if (rolesTable != null) rolesTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
            if (warehousesTable != null) warehousesTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
            // The sidebar is built after the sections are set up. Categories is then shown with a
            // null button because buildSidebarNav has already highlighted the Categories button,
            // so passing it again would only repeat that styling.
            buildSidebarNav();
            showSection(sectionCategories, null);
        } else {
            // On a failed check the prompt stays visible and the field is cleared. Since the
            // visible text field is bound to the masked one, it is cleared as well.
            authError.setText(I18n.getInstance().get("admin.wrongPassword", "Incorrect password."));
            adminPasswordField.clear();
        }
    }

    // ── Sidebar nav ───────────────────────────────────────────────────
    private void buildSidebarNav() {
        /** Lightweight record used only in buildSidebarNav — one row per nav button. */
        record NavItem(String label, String icon, String color, Node section) {}

        // Clears the pane first, so this can run again on each language change without adding
        // duplicate buttons. Each group heading is followed by its buttons. Every button's action
        // calls showSection with its own section node.
        adminNavPane.getChildren().clear();
        // Group headings
        String[][] groups = {
            {"CATALOG"},
            {"PEOPLE"},
            {"FINANCE"},
            {"PRINTING"},
            {"SYSTEM"},
        };
        // Row g of items belongs to heading groups[g], so the two arrays need the same number of
        // rows in the same order. A missing row would make items[g] throw in the loop below, and
        // an extra row would never be shown.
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
                // Each button's icon is drawn in its item colour. The highlighted Categories
                // button below gets a blue icon instead, and showSection recolours icons as the
                // highlight moves.
                btn.setGraphic(IconHelper.icon(item.icon(), 15.0, item.color()));
                btn.setMaxWidth(Double.MAX_VALUE);
                btn.setAlignment(Pos.CENTER_LEFT);
                btn.setStyle(
                    "-fx-background-color:transparent;-fx-padding:7 12;-fx-font-size:12px;" +
                    "-fx-text-fill:#2c3e50;-fx-cursor:hand;-fx-background-radius:6;");
                // Stores the item's colour in userData so that showSection can restore this icon's
                // own colour when the button loses the highlight.
                btn.setUserData(item.color());
                btn.setOnAction(e -> showSection(item.section(), btn));
                // Hover
                btn.setOnMouseEntered(e -> { if (btn != activeNavButton)
                    btn.setStyle("-fx-background-color:#f0f4f8;-fx-padding:7 12;-fx-font-size:12px;" +
                        "-fx-text-fill:#2c3e50;-fx-cursor:hand;-fx-background-radius:6;"); });
                // Both hover handlers skip the button that is currently active, comparing against
                // activeNavButton when the event fires. Entering or leaving the highlighted button
                // therefore never replaces its highlight style with the plain or hover style.
                btn.setOnMouseExited(e -> { if (btn != activeNavButton)
                    btn.setStyle("-fx-background-color:transparent;-fx-padding:7 12;-fx-font-size:12px;" +
                        "-fx-text-fill:#2c3e50;-fx-cursor:hand;-fx-background-radius:6;"); });
                adminNavPane.getChildren().add(btn);

                // CATALOG group is at groups[0]; Categories is items[0][0] = first button in that group
                if (g == 0 && item.section() == sectionCategories) {
                    // Marks Categories as active on every rebuild, matching the section
                    // verifyPassword shows first. The icon is created again in the highlight blue
                    // rather than recoloured, so it does not depend on the graphic's type.
                    activeNavButton = btn;
                    btn.setStyle("-fx-background-color:#e8f0fe;-fx-padding:7 12;-fx-font-size:12px;" +
                        "-fx-text-fill:#1a73e8;-fx-font-weight:bold;-fx-cursor:hand;-fx-background-radius:6;");
                    btn.setGraphic(IconHelper.icon(item.icon(), 15.0, "#1a73e8"));
                }
            }
        }
    }

    /**
     * Hides every child of the content stack, then shows the given section and records it. A null
     * navBtn changes only the visible section. With a button, the previous active button returns
     * to the plain style with its icon colour restored from userData, and the new button gets the
     * highlight style and a blue icon.
     */
    private void showSection(Node section, Button navBtn) {
        for (Node n : adminContentStack.getChildren()) { n.setVisible(false); n.setManaged(false); }
        section.setVisible(true); section.setManaged(true);
        activeSection = section;
        // reset old nav button
        if (navBtn != null) {
            if (activeNavButton != null) {
                activeNavButton.setStyle("-fx-background-color:transparent;-fx-padding:7 12;-fx-font-size:12px;-fx-text-fill:#2c3e50;-fx-cursor:hand;-fx-background-radius:6;");
                // The grey fallback applies when userData is not a String. The icon is recoloured
                // only when the button's graphic is an SVGPath; any other graphic keeps its
                // current fill.
                String origColor = activeNavButton.getUserData() instanceof String s ? s : "#5a6c7d";
                if (activeNavButton.getGraphic() instanceof SVGPath svg) svg.setFill(Color.web(origColor));
            }
            activeNavButton = navBtn;
            navBtn.setStyle("-fx-background-color:#e8f0fe;-fx-padding:7 12;-fx-font-size:12px;-fx-text-fill:#1a73e8;-fx-font-weight:bold;-fx-cursor:hand;-fx-background-radius:6;");
            if (navBtn.getGraphic() instanceof SVGPath svg) svg.setFill(Color.web("#1a73e8"));
        }
    }

    /**
     * Swaps which of the two bound controls is shown, and changes the icon to match: blue for the
     * visible state, grey for the masked one. Focus moves to the control now showing so typing can
     * continue without a click.
     */
    @FXML private void toggleAdminPassword() {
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

    /**
     * Returns early when the section is absent. Month names come from java.time.Month with the
     * first letter kept and the rest lower-cased, so JANUARY becomes January and combo index i
     * stands for month i + 1. The start day is limited to 1–28, a range every month has.
     */
    private void setupFinancialYearTab() {
        if (fyEnabledToggle == null) return;
        AppConfig.getInstance();
        String[] months = new String[12];
        for (int i = 0; i < 12; i++) months[i] = java.time.Month.of(i + 1).name().charAt(0)
            + java.time.Month.of(i + 1).name().substring(1).toLowerCase();
        fyStartMonthCombo.getItems().setAll(months);
        fyStartDaySpinner.setValueFactory(
            new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 28, 1));

        boolean enabled = FinancialYearHelper.isEnabled();
        int startMonth  = FinancialYearHelper.getStartMonth();
        int startDay    = FinancialYearHelper.getStartDay();

        fyEnabledToggle.setSelected(enabled);
        // Uses the stored start month to index the 12-entry array directly, so
        // FinancialYearHelper.getStartMonth must return 1–12; for example, 7 selects months[6],
        // July.
        fyStartMonthCombo.setValue(months[startMonth - 1]);
        fyStartDaySpinner.getValueFactory().setValue(startDay);
        fyConfigBox.setDisable(!enabled);
        fyInfoCard.setVisible(enabled);
        fyInfoCard.setManaged(enabled);

        // Respond to toggle
        fyEnabledToggle.selectedProperty().addListener((obs, o, n) -> {
            // Switching the toggle enables or disables the config box, shows or hides the info
            // card, and refreshes the labels only when it is turned on, since the card is hidden
            // while it is off.
            fyConfigBox.setDisable(!n);
            fyInfoCard.setVisible(n); fyInfoCard.setManaged(n);
            if (n) updateFyInfoLabels();
        });
        // Respond to month/day changes
        fyStartMonthCombo.setOnAction(e -> updateFyInfoLabels());
        // Month and day edits refresh the preview labels even while the feature is off.
        // updateFyInfoLabels works from the unsaved control values and forces enabled to true for
        // its own calculation.
        fyStartDaySpinner.valueProperty().addListener((obs, o, n) -> updateFyInfoLabels());

        // Fills the info labels at setup only when the feature is on. When it is off they are
        // filled later, when the toggle is switched on.
        if (enabled) updateFyInfoLabels();
    }

    /**
     * The FinancialYearHelper calls below are made while fy.start.month, fy.start.day and
     * fy.enabled hold the on-screen values, so those values are written into config first and the
     * earlier values are put back afterwards. Nothing is saved here; only saveFinancialYear calls
     * cfg.save.
     */
    private void updateFyInfoLabels() {
        if (fyCurrentLabel == null) return;
        // A combo with no selection returns -1, which gives monthIdx 0. Selecting April (index 3)
        // gives 4.
        int monthIdx = fyStartMonthCombo.getSelectionModel().getSelectedIndex() + 1; // 1-based
        int day      = fyStartDaySpinner.getValue();

        // Temporarily apply the new values to compute labels
        AppConfig cfg = AppConfig.getInstance();
        // The defaults 7, 1 and false are used only when a key is absent. Because the restore step
        // writes these strings back, a key that was absent before the preview is present
        // afterwards with its default value.
        String oldMonth = cfg.get("fy.start.month", "7");
        String oldDay   = cfg.get("fy.start.day",   "1");
        String oldEnabled = cfg.get("fy.enabled",   "false");
        cfg.set("fy.start.month", String.valueOf(monthIdx));
        cfg.set("fy.start.day",   String.valueOf(day));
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

    /**
     * Writes all three keys from the controls and saves, so unlike the preview these become the
     * stored settings. The info labels are refreshed only when the feature is enabled, since the
     * card is hidden otherwise. A status message confirms the save.
     */
    @FXML private void saveFinancialYear() {
        AppConfig cfg = AppConfig.getInstance();
        boolean enabled  = fyEnabledToggle.isSelected();
        int monthIdx     = fyStartMonthCombo.getSelectionModel().getSelectedIndex() + 1;
        int day          = fyStartDaySpinner.getValue();

        cfg.set("fy.enabled",     String.valueOf(enabled));
        cfg.set("fy.start.month", String.valueOf(monthIdx));
        cfg.set("fy.start.day",   String.valueOf(day));
        cfg.save();

        if (enabled) updateFyInfoLabels();
        fySaveStatus.setText("Financial year settings saved.");
        fySaveStatus.setStyle("-fx-text-fill:#27ae60;-fx-font-size:12px;");
    }

    // ── Expense Categories ────────────────────────────────────────────────
    private void setupExpenseCategoriesTab() {
        // Returns early when the list is absent. The list allows a single selection because rename
        // and delete each act on one selected item.
        if (expenseCategoriesList == null) return;
        loadExpenseCategoriesList();
        expenseCategoriesList.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
    }

    /**
     * Replaces the list contents with the stored values and clears the status line. Callers that
     * want to report an outcome must set their message after calling this, as the add, rename,
     * delete and reset handlers do.
     */
    private void loadExpenseCategoriesList() {
        if (expenseCategoriesList == null) return;
        List<String> values =
            LookupService.getInstance().getValues("lookup.expense_categories");
        expenseCategoriesList.getItems().setAll(values);
        clearExpCatStatus();
    }

    /**
     * Clears the status line; does nothing when the label is absent.
     */
    private void clearExpCatStatus() { if (expCatStatus != null) expCatStatus.setText(""); }

    /**
     * Shows a status message in red for errors and green for success, keeping a 12px font size.
     */
    private void setExpCatStatus(String text, boolean isError) {
        if (expCatStatus == null) return;
        expCatStatus.setText(text);
        expCatStatus.setStyle("-fx-font-size:12px;-fx-text-fill:" +
            (isError ? "#e74c3c" : "#27ae60") + ";");
    }

    /** Normalize to trimmed ALL CAPS. */
    private String normalizeCategoryName(String raw) {
        // Turns null into an empty string, so callers treat it as a blank name. Other input is
        // trimmed and upper-cased; for example "  fuel " becomes "FUEL".
        if (raw == null) return "";
        return raw.trim().toUpperCase();
    }

    /**
     * Compares normalised forms, so "rent" matches a stored "Rent " whatever the case or the
     * spaces around it. It reads the on-screen list, which must already be loaded.
     */
    private boolean categoryExists(String name) {
        String n = normalizeCategoryName(name);
        return expenseCategoriesList.getItems().stream()
            .anyMatch(c -> normalizeCategoryName(c).equals(n));
    }

    /**
     * Checks the normalised name in this order: blank, then longer than 40 characters, then
     * duplicate. The first failure shows its message and stops. A name that passes is stored
     * already trimmed and upper-cased, the input is cleared, and the list is reloaded.
     */
    @FXML private void onAddExpenseCategory() {
        String name = normalizeCategoryName(newExpCatField.getText());
        if (name.isEmpty()) {
            setExpCatStatus(I18n.getInstance().get("admin.expenseCategories.empty",
                "Please enter a category name."), true);
            return;
        }
        // Counts characters after trimming, so a 41-character name is rejected while a
        // 40-character name with spaces around it is accepted.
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
        // Stores the value under the lookup.expense_categories key.
        LookupService.getInstance().addValue("lookup.expense_categories", name);
        newExpCatField.clear();
        loadExpenseCategoriesList();
        setExpCatStatus(I18n.getInstance().get("admin.expenseCategories.saved",
            "Category added."), false);
    }

    /**
     * The dialog opens with the current name. The new name goes through the same blank and length
     * checks as in add. Entering the identical stored string returns quietly before the duplicate
     * check, which would otherwise match the item itself.
     */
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
            // Compares the upper-cased input with the stored string, so a value stored in upper
            // case is not renamed when it is typed again in any case.
            if (name.equals(selected)) return;
            if (categoryExists(name)) {
                setExpCatStatus(I18n.getInstance().get("admin.expenseCategories.duplicate",
                    "That category already exists."), true);
                return;
            }
            // Renames in the store by passing both the old and the new value, then reloads the
            // list so the duplicate checks see the new name.
            LookupService.getInstance().updateValue(
                "lookup.expense_categories", selected, name);
            loadExpenseCategoriesList();
            setExpCatStatus(I18n.getInstance().get("admin.expenseCategories.saved",
                "Category renamed."), false);
        });
    }

    /**
     * Refuses when nothing is selected or when one item or fewer remain, so this screen never
     * empties the lookup. The confirm dialog's header shows the chosen name, and only OK removes
     * it.
     */
    @FXML private void onDeleteExpenseCategory() {
        String selected = expenseCategoriesList.getSelectionModel().getSelectedItem();
        if (selected == null) {
            setExpCatStatus(I18n.getInstance().get("admin.expenseCategories.selectFirst",
                "Select a category to delete."), true);
            return;
        }
        // With two items, one may be deleted; with a single item, the delete is refused.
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

    /**
     * After confirmation, restores the stored defaults and reloads the list, so any custom
     * categories disappear from it.
     */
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
    /**
     * Uses DateTimeFormatter letters: HH is the 24-hour hour, while hh with a gives a 12-hour hour
     * with AM/PM. The first entry equals the default read in setupDateFormatTab and the value
     * resetDateFormat sets.
     */
    private static final java.util.List<String> DATETIME_FORMAT_PRESETS = java.util.List.of(
        "dd MMM yyyy HH:mm:ss",        // 23 Apr 2026 20:13:42 (default)
        "dd/MM/yyyy HH:mm",            // 23/04/2026 20:13
        "MM/dd/yyyy hh:mm a",          // 04/23/2026 08:13 PM
        "yyyy-MM-dd HH:mm:ss",         // 2026-04-23 20:13:42 (ISO)
        "dd-MM-yyyy HH:mm",            // 23-04-2026 20:13
        "dd MMM yyyy hh:mm a"          // 23 Apr 2026 08:13 PM
    );

    /**
     * Loads the presets, then sets the saved patterns with the same defaults that resetDateFormat
     * uses. Listeners are attached to both the editor text and the value, since typing changes
     * only the editor until the edit is committed. The final call fills the preview at once.
     */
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
        dateTimeFormatCombo.getEditor().textProperty().addListener((obs, o, n) -> refreshDateFormatPreview());
        dateFormatCombo.valueProperty().addListener((obs, o, n) -> refreshDateFormatPreview());
        dateTimeFormatCombo.valueProperty().addListener((obs, o, n) -> refreshDateFormatPreview());

        refreshDateFormatPreview();
    }

    /** Build a sample date-now and datetime-now string using the current combo text (editable). */
    private void refreshDateFormatPreview() {
        // Formats the current moment with each pattern. The date pattern is applied to a
        // LocalDate, so a time letter in it, such as HH, throws inside safeFormat and the date
        // preview shows the invalid notice followed by the fallback format.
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
        // Editor text wins when it is not blank, trimmed. Otherwise the committed value is used,
        // and a null value yields an empty string, which isValidPattern rejects.
        String typed = combo.getEditor() != null ? combo.getEditor().getText() : null;
        if (typed != null && !typed.isBlank()) return typed.trim();
        String v = combo.getValue();
        return v == null ? "" : v.trim();
    }

    /** Try to format; on bad pattern return a graceful fallback string instead of throwing. */
    private String safeFormat(String pattern, java.time.temporal.TemporalAccessor when, String fallback) {
        // Catches both an illegal pattern, which ofPattern throws, and a field the temporal lacks,
        // which format throws. The fallback call sits inside the catch, so the fallback pattern
        // must suit the given value; both callers pass patterns that do.
        try {
            return java.time.format.DateTimeFormatter.ofPattern(pattern).format(when);
        } catch (Exception ex) {
            return I18n.getInstance().get("admin.dateFormat.invalid", "Invalid pattern — using") + " "
                    + java.time.format.DateTimeFormatter.ofPattern(fallback).format(when);
        }
    }

    /**
     * Rejects blank text or text that does not compile as a pattern, and then shows a red message
     * without changing config. After saving both keys, DateFormatUtil is reloaded so that later
     * formatting uses the new patterns, and the preview is redrawn.
     */
    @FXML private void saveDateFormat() {
        String dPattern  = textOf(dateFormatCombo);
        String dtPattern = textOf(dateTimeFormatCombo);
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
        // Reloads the shared formatter from the newly saved keys.
        DateFormatUtil.getInstance().reload();
        dfSaveStatus.setText(I18n.getInstance().get("admin.dateFormat.saved",
            "Date format saved. Reopen screens to see updated displays."));
        dfSaveStatus.setStyle("-fx-text-fill:#27ae60;-fx-font-size:12px;");
        refreshDateFormatPreview();
    }

    /**
     * Puts both combos back to their defaults and saves at once through saveDateFormat, so no
     * separate save is needed.
     */
    @FXML private void resetDateFormat() {
        dateFormatCombo.setValue("dd MMM yyyy");
        dateTimeFormatCombo.setValue("dd MMM yyyy HH:mm:ss");
        saveDateFormat();
    }

    /**
     * A pattern is valid when it is non-blank and DateTimeFormatter.ofPattern accepts it. Whether
     * it suits a date or a date-time is not checked here.
     */
    private boolean isValidPattern(String pattern) {
        if (pattern == null || pattern.isBlank()) return false;
        try { java.time.format.DateTimeFormatter.ofPattern(pattern); return true; }
        catch (Exception e) { return false; }
    }

    // ── Cloud backup sync ─────────────────────────────────────────────────────

    private void setupSyncSection() {
        // Returns early when the sync controls are absent. Reads the stored interval, falling back
        // to 60 when it fails to parse, then clamps it: 3 becomes 5, 2000 becomes 1440, and 60
        // stays 60.
        if (syncSection == null) return;

        AppConfig cfg = AppConfig.getInstance();

        // Sync interval spinner
        int interval;
        try { interval = Integer.parseInt(cfg.get("backup.sync.interval", "60")); }
        catch (Exception e) { interval = 60; }
        interval = Math.max(5, Math.min(1440, interval));
        syncIntervalSpinner.setValueFactory(
            new SpinnerValueFactory.IntegerSpinnerValueFactory(5, 1440, interval, 5));

        refreshLastSyncLabel();

        // Disable sync controls if MySQL is not configured
        boolean configured = cfg.isMysqlBackupEnabled() && !cfg.getMysqlHost().isEmpty();
        // Counts as configured only when MySQL backup is enabled and the host is not empty. When
        // not configured, lookupAll disables every node inside the sync section that carries the
        // btn-primary style class, and a warning is shown.
        if (!configured) {
            syncStatus.setText(I18n.getInstance().get("admin.sync.notConfigured",
                "MySQL backup not configured. Use the secret backup screen to set up."));
            syncStatus.setStyle("-fx-text-fill:#e67e22;-fx-font-size:11px;");
            syncSection.lookupAll(".btn-primary").forEach(n -> n.setDisable(true));
        } else if (com.bralaria.pos.backup.MySqlSyncService.getInstance().isSyncPaused()) {
            // Sync was paused after a local DB reset — offer recovery options
            if (syncSection instanceof javafx.scene.layout.VBox vbox) {
                // In the paused state, adds a button that opens the same Restore or Fresh Start
                // dialog that resetDatabase shows after a reset.
                Button btnRestore = new Button("Restore from Cloud");
                btnRestore.setStyle(
                    "-fx-background-color:#2980B9;-fx-text-fill:white;"
                  + "-fx-font-size:11px;-fx-background-radius:6;-fx-cursor:hand;"
                  + "-fx-padding:5 12;");
                btnRestore.setOnAction(e -> showPostResetCloudChoice());
                HBox btnRow = new HBox(10);
                btnRow.setAlignment(Pos.CENTER_LEFT);
                btnRow.getChildren().add(btnRestore);
                vbox.getChildren().add(btnRow);
            }
            // The paused message is set in red and bold, and the choice itself is made through the
            // button added above.
            syncStatus.setText("SYNC PAUSED — local database was reset. "
                + "Choose: Restore from Cloud or Start Fresh.");
            syncStatus.setStyle("-fx-text-fill:#E74C3C;-fx-font-weight:bold;-fx-font-size:12px;");
        }
    }

    /**
     * Shows the service's last-sync summary, or "Never" when it is null or blank. It updates a
     * label, so it must run on the FX thread; syncNow calls it from Platform.runLater.
     */
    private void refreshLastSyncLabel() {
        String summary = com.bralaria.pos.backup.MySqlSyncService
            .getInstance().getLastSyncSummary();
        lastSyncLabel.setText(summary != null && !summary.isBlank() ? summary : "Never");
    }

    /**
     * Stores the spinner value under backup.sync.interval and saves. The value already lies in the
     * spinner's 5–1440 range.
     */
    @FXML private void saveSyncInterval() {
        AppConfig cfg = AppConfig.getInstance();
        cfg.set("backup.sync.interval", String.valueOf(syncIntervalSpinner.getValue()));
        cfg.save();
        syncStatus.setText(I18n.getInstance().get("admin.sync.saved", "Sync interval saved."));
        syncStatus.setStyle("-fx-text-fill:#27ae60;-fx-font-size:12px;");
    }

    // ── Post-reset recovery choice ─────────────────────────────────────────────

    /**
     * Shows a dialog offering the user a choice after a local DB reset
     * while cloud backup exists:
     *   1. Restore from Cloud — pull cloud data back into local DB
     *   2. Fresh Start — keep local DB empty, resume cloud sync
     */
    private void showPostResetCloudChoice() {
        // The custom Restore and Fresh Start button types are compared by reference. Any other
        // answer, such as Cancel, keeps the sync paused. The Restore choice does its work on a
        // background thread, while Fresh Start asks for a second confirmation on the FX thread.
        Alert choice = new Alert(Alert.AlertType.CONFIRMATION);
        choice.setTitle("Cloud Sync — Action Required");
        choice.setHeaderText("Local database has been reset.\n"
            + "Cloud backup still has your data.");
        choice.setContentText(
            "Cloud sync is PAUSED to protect your cloud data.\n\n"
          + "Choose an action:\n\n"
          + "  RESTORE — Download data from cloud backup\n"
          + "  (Recommended: restores all your sales, inventory, customers)\n\n"
          + "  FRESH START — Keep local empty and resume sync\n"
          + "  (Warning: cloud data will be overwritten with empty database on next sync)\n\n"
          + "  CANCEL — Keep sync paused, decide later");

        ButtonType btnRestore = new ButtonType("Restore from Cloud");
        ButtonType btnFresh   = new ButtonType("Fresh Start");
        choice.getButtonTypes().setAll(btnRestore, btnFresh, ButtonType.CANCEL);

        choice.showAndWait().ifPresent(btn -> {
            if (btn == btnRestore) {
                // Restore from cloud
                backupStatus.setStyle("-fx-text-fill:#2980b9;");
                backupStatus.setText("Restoring from cloud backup...");
                // The restore runs on a named daemon thread so the dialog and screen stay
                // responsive. Sync resumes only after restoreFromMysql returns normally, so any
                // exception leaves it paused. Status changes go through Platform.runLater because
                // labels may only be changed on the FX thread.
                Thread t = new Thread(() -> {
                    try {
                        com.bralaria.pos.backup.MySqlSyncService.getInstance()
                            .restoreFromMysql(null);
                        com.bralaria.pos.backup.MySqlSyncService.getInstance().resumeSync();
                        Platform.runLater(() -> {
                            backupStatus.setStyle("-fx-text-fill:#27ae60;");
                            backupStatus.setText("Restored from cloud! Please restart the app.");
                        });
                    } catch (Exception ex) {
                        Platform.runLater(() -> {
                            backupStatus.setStyle("-fx-text-fill:#e74c3c;");
                            backupStatus.setText("Restore failed: " + ex.getMessage()
                                + ". Sync still paused.");
                        });
                    }
                }, "cloud-restore");
                // As a daemon thread, it does not keep the JVM running if the app exits
                // mid-restore.
                t.setDaemon(true);
                t.start();

            } else if (btn == btnFresh) {
                // Fresh start — just resume sync, cloud data will be replaced
                Alert confirm2 = new Alert(Alert.AlertType.WARNING,
                    "This will erase your cloud backup on next sync.\n\n"
                  + "Are you absolutely sure?",
                    ButtonType.YES, ButtonType.NO);
                confirm2.setTitle("Confirm Fresh Start");
                // Only YES resumes sync, and nothing is restored; any other answer keeps the sync
                // paused and shows an orange note.
                confirm2.showAndWait().ifPresent(b2 -> {
                    if (b2 == ButtonType.YES) {
                        com.bralaria.pos.backup.MySqlSyncService.getInstance().resumeSync();
                        backupStatus.setStyle("-fx-text-fill:#27ae60;");
                        backupStatus.setText("Fresh start confirmed. Cloud will sync on next cycle. Please restart.");
                    } else {
                        // User changed mind — stay paused
                        backupStatus.setStyle("-fx-text-fill:#e67e22;");
                        backupStatus.setText("Sync still paused. Go to Backup tab to choose action.");
                    }
                });
            } else {
                // Cancel — sync remains paused
                backupStatus.setStyle("-fx-text-fill:#e67e22;");
                backupStatus.setText("Sync paused. Go to Backup tab to restore from cloud or start fresh.");
            }
        });
    }

    /**
     * Deletes all cloud data (drops the MySQL schema).
     * Requires the user to type the shop code to confirm.
     * Does NOT touch local data.
     */
    @FXML private void deleteCloudData() {
        // Three gates: MySQL backup must be configured, the warning must be confirmed with its
        // relabelled OK button, and the typed shop code must match. Local data is not touched;
        // only the cloud side is deleted, on a background thread.
        if (!com.bralaria.pos.config.AppConfig.getInstance().isMysqlBackupEnabled()
                || com.bralaria.pos.config.AppConfig.getInstance().getMysqlHost().isEmpty()) {
            syncStatus.setText("MySQL backup is not configured.");
            syncStatus.setStyle("-fx-text-fill:#e74c3c;");
            return;
        }

        // The schema name is read before any dialog, so both the warning text and the success
        // message name the same schema.
        String schema = com.bralaria.pos.config.AppConfig.getInstance()
            .getMysqlSchemaName();

        Alert warn = new Alert(Alert.AlertType.WARNING);
        warn.setTitle("Delete Cloud Data");
        warn.setHeaderText("Permanently delete ALL cloud data?");
        warn.setContentText(
            "This will DROP the entire MySQL database:\n" + schema + "\n\n"
          + "All cloud-backed data will be permanently lost.\n"
          + "Local data is NOT affected.\n\n"
          + "This CANNOT be undone.");
        warn.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        ((Button) warn.getDialogPane().lookupButton(ButtonType.OK)).setText("Delete Cloud Data");

        // filter passes only OK, so Cancel or closing the warning ends the flow with no further
        // dialog.
        warn.showAndWait().filter(b -> b == ButtonType.OK).ifPresent(b -> {
            // Require shop code confirmation
            TextInputDialog td = new TextInputDialog();
            td.setTitle("Confirm Cloud Deletion");
            td.setHeaderText("Type the shop code to confirm: "
                + com.bralaria.pos.config.AppConfig.getInstance()
                    .get("backup.mysql.shop.code", "SHOP0001"));
            td.setContentText("Shop Code:");

            td.showAndWait().ifPresent(code -> {
                String expected = com.bralaria.pos.config.AppConfig.getInstance()
                    .get("backup.mysql.shop.code", "SHOP0001");
                // The input is trimmed and compared ignoring case, so typing the code in lower
                // case with spaces around it still matches. A mismatch stops with a red message.
                if (!expected.equalsIgnoreCase(code.trim())) {
                    syncStatus.setStyle("-fx-text-fill:#e74c3c;");
                    syncStatus.setText("Deletion cancelled — shop code did not match.");
                    return;
                }

                syncStatus.setStyle("-fx-text-fill:#2980b9;");
                syncStatus.setText("Deleting cloud data...");
                // deleteCloudData returns a SyncResult rather than throwing. Its success flag
                // chooses the green or red message, which is set on the FX thread.
                Thread t = new Thread(() -> {
                    com.bralaria.pos.backup.MySqlSyncService.SyncResult result =
                        com.bralaria.pos.backup.MySqlSyncService.getInstance()
                            .deleteCloudData(null);
                    Platform.runLater(() -> {
                        if (result.success()) {
                            syncStatus.setStyle("-fx-text-fill:#27ae60;");
                            syncStatus.setText("Cloud data deleted: " + schema);
                        } else {
                            syncStatus.setStyle("-fx-text-fill:#e74c3c;");
                            syncStatus.setText("Deletion failed: " + result.errorMessage());
                        }
                    });
                }, "cloud-delete");
                t.setDaemon(true);
                t.start();
            });
        });
    }

    /**
     * Refuses while a sync is already running. Without stored consent it asks first: Yes records
     * the consent and continues, while No stops before any network work. The sync runs on a daemon
     * thread, and the row count or error is reported on the FX thread.
     */
    @FXML private void syncNow() {
        com.bralaria.pos.backup.MySqlSyncService svc =
            com.bralaria.pos.backup.MySqlSyncService.getInstance();

        if (svc.isSyncing()) {
            syncStatus.setText(I18n.getInstance().get("admin.sync.inProgress",
                "Sync already in progress..."));
            syncStatus.setStyle("-fx-text-fill:#e67e22;-fx-font-size:12px;");
            return;
        }

        // Consent gate: cloud sync transmits business data to the configured
        // MySQL server, so explicit consent is required before syncing.
        if (!com.bralaria.pos.consent.ConsentManager.getInstance().canSyncMysql()) {
            // Consent is recorded only after the prompt returns Yes, so declining leaves it unset
            // and the prompt appears again on the next attempt.
            if (!promptForSyncConsent()) {
                syncStatus.setText(I18n.getInstance().get("admin.sync.consentDeclined",
                    "Sync cancelled — consent was declined."));
                syncStatus.setStyle("-fx-text-fill:#e67e22;-fx-font-size:12px;");
                return;
            }
            com.bralaria.pos.consent.ConsentManager.getInstance()
                .setSyncMysqlConsent(true);
        }

        syncStatus.setText(I18n.getInstance().get("admin.sync.starting", "Syncing..."));
        syncStatus.setStyle("-fx-text-fill:#2980b9;-fx-font-size:12px;");

        // syncAll returns a SyncResult. The last-sync label is refreshed whether the sync
        // succeeded or not, and success also shows recordsSynced in the message.
        Thread t = new Thread(() -> {
            com.bralaria.pos.backup.MySqlSyncService.SyncResult result =
                com.bralaria.pos.backup.MySqlSyncService.getInstance().syncAll(null);
            Platform.runLater(() -> {
                refreshLastSyncLabel();
                if (result.success()) {
                    syncStatus.setText(I18n.getInstance().get("admin.sync.done",
                        "Sync completed successfully.")
                        + " (" + result.recordsSynced() + " rows)");
                    syncStatus.setStyle("-fx-text-fill:#27ae60;-fx-font-size:12px;");
                } else {
                    syncStatus.setText(I18n.getInstance().get("admin.sync.failed",
                        "Sync failed.") + " " + result.errorMessage());
                    syncStatus.setStyle("-fx-text-fill:#e74c3c;-fx-font-size:12px;");
                }
            });
        }, "mysql-sync-admin");
        t.setDaemon(true);
        t.start();
    }

    // ── Privacy & Cloud Data ─────────────────────────────────────────────────

    private void setupPrivacyTab() {
        // Returns early when the consent checkboxes are not wired, since refreshPrivacyTab uses
        // them all directly.
        if (consentSyncMysql == null) return; // FXML field not wired
        refreshPrivacyTab();
    }

    /**
     * Shows the acceptance status, version and time from ConsentManager, with a dash when a value
     * is empty. Checkbox states come straight from the consent.* keys, and anything but the exact
     * string "true" counts as off. The checkboxes and the save button are disabled unless the EULA
     * has been accepted.
     */
    private void refreshPrivacyTab() {
        ConsentManager cm = ConsentManager.getInstance();
        I18n i18n = I18n.getInstance();

        boolean accepted = cm.isAccepted();
        if (accepted) {
            privacyStatusValue.setText(i18n.get("admin.privacy.statusAccepted", "Accepted"));
            privacyStatusValue.setStyle("-fx-font-weight:bold;-fx-text-fill:#27ae60;");
        } else {
            privacyStatusValue.setText(i18n.get("admin.privacy.statusNotAccepted", "Not accepted"));
            privacyStatusValue.setStyle("-fx-font-weight:bold;-fx-text-fill:#e74c3c;");
        }
        // When a version is recorded, it is shown followed by the fixed text "(current: 1.0)".
        privacyVersionValue.setText(cm.acceptedVersion().isEmpty() ? "—"
            : cm.acceptedVersion() + "  (current: 1.0)");
        privacyAcceptedValue.setText(cm.acceptedAt().isEmpty() ? "—" : cm.acceptedAt());

        // Optional-consent checkboxes: enabled only when EULA has been accepted.
        // (You can't grant a cloud-sync consent before agreeing to the EULA.)
        AppConfig cfg = AppConfig.getInstance();
        consentSyncMysql.setSelected("true".equals(cfg.get("consent.sync.mysql")));
        consentEmailReports.setSelected("true".equals(cfg.get("consent.email.reports")));
        consentCrashLogs.setSelected("true".equals(cfg.get("consent.crash.logs")));

        // One flag drives all four controls, so they are enabled and disabled together.
        boolean enabled = accepted;
        consentSyncMysql.setDisable(!enabled);
        consentEmailReports.setDisable(!enabled);
        consentCrashLogs.setDisable(!enabled);
        btnSavePrivacy.setDisable(!enabled);
        // Clears any earlier status. revokeEulaAcceptance sets its own message after calling this
        // method for that reason.
        privacySaveStatus.setText("");
    }

    /**
     * An empty license text is replaced by a short notice. The text is shown read-only, wrapped
     * and in a monospaced font, inside a resizable information dialog.
     */
    @FXML private void viewEula() {
        I18n i18n = I18n.getInstance();
        String text = ConsentManager.getInstance().loadLicenseText();
        if (text.isEmpty()) {
            text = "(EULA text resource is missing — please reinstall.)";
        }
        TextArea area = new TextArea(text);
        area.setEditable(false);
        area.setWrapText(true);
        area.setStyle("-fx-font-family:'Monospaced','Courier New';-fx-font-size:11px;");
        area.setPrefSize(680, 520);

        Alert dlg = new Alert(Alert.AlertType.INFORMATION);
        dlg.setTitle(i18n.get("admin.privacy.eulaDialogTitle", "End-User License Agreement"));
        dlg.setHeaderText(i18n.get("admin.privacy.eulaDialogHeader",
            "BillKaro Retail Shop Management System"));
        dlg.getDialogPane().setContent(area);
        dlg.getDialogPane().setPrefSize(720, 600);
        dlg.setResizable(true);
        dlg.showAndWait();
    }

    /**
     * Writes each checkbox state through ConsentManager. The save button stays disabled until the
     * EULA is accepted, so these writes come from an accepted state.
     */
    @FXML private void savePrivacySettings() {
        ConsentManager cm = ConsentManager.getInstance();
        cm.setSyncMysqlConsent(consentSyncMysql.isSelected());
        cm.setEmailReportsConsent(consentEmailReports.isSelected());
        cm.setCrashLogsConsent(consentCrashLogs.isSelected());
        privacySaveStatus.setText(I18n.getInstance().get("admin.privacy.saved",
            "Privacy settings saved."));
        privacySaveStatus.setStyle("-fx-text-fill:#27ae60;-fx-font-size:12px;");
    }

    /**
     * Only YES revokes. The tab is then refreshed, which disables the consent controls and clears
     * the status line, and the orange notice is set after that refresh so it stays visible.
     */
    @FXML private void revokeEulaAcceptance() {
        I18n i18n = I18n.getInstance();
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
            i18n.get("admin.privacy.revokeConfirm",
                "Revoke EULA acceptance? You will be re-prompted to accept the terms on the next launch. "
              + "Until then, all data-egress features will remain disabled."),
            ButtonType.YES, ButtonType.NO);
        confirm.setTitle(i18n.get("admin.privacy.revokeTitle", "Revoke EULA Acceptance"));
        confirm.setHeaderText(null);
        confirm.showAndWait().ifPresent(btn -> {
            if (btn == ButtonType.YES) {
                ConsentManager.getInstance().revokeEulaAcceptance();
                refreshPrivacyTab();
                privacySaveStatus.setText(i18n.get("admin.privacy.revoked",
                    "EULA acceptance revoked. You will be prompted on next launch."));
                privacySaveStatus.setStyle("-fx-text-fill:#e67e22;-fx-font-size:12px;");
            }
        });
    }

    /** Show the sync-consent confirm dialog. Returns true only if the user clicks Yes. */
    private boolean promptForSyncConsent() {
        // Blocks until the dialog closes. Any answer other than YES, including closing the dialog,
        // returns false.
        I18n i18n = I18n.getInstance();
        Alert a = new Alert(Alert.AlertType.CONFIRMATION,
            i18n.get("admin.consent.sync.message",
                "Enabling cloud sync will transmit your business data — including sales, customers, "
              + "suppliers, and ledger records — to the configured MySQL server. "
              + "By continuing, you consent to this data transmission. "
              + "You can revoke consent at any time in Admin → Privacy."),
            ButtonType.YES, ButtonType.NO);
        a.setTitle(i18n.get("admin.consent.title", "Consent Required"));
        a.setHeaderText(i18n.get("admin.consent.sync.header",
            "Do you consent to cloud data transmission?"));
        return a.showAndWait().filter(b -> b == ButtonType.YES).isPresent();
    }

    /** Show the email-consent confirm dialog. Returns true only if the user clicks Yes. */
    private boolean promptForEmailConsent() {
        // Works like promptForSyncConsent, but with the email wording and header.
        I18n i18n = I18n.getInstance();
        Alert a = new Alert(Alert.AlertType.CONFIRMATION,
            i18n.get("admin.consent.email.message",
                "Enabling email reports will allow BillKaro to send daily / monthly summaries "
              + "of your business activity to the configured recipient address. "
              + "By continuing, you consent to this email transmission. "
              + "You can revoke consent at any time in Admin → Privacy."),
            ButtonType.YES, ButtonType.NO);
        a.setTitle(i18n.get("admin.consent.title", "Consent Required"));
        a.setHeaderText(i18n.get("admin.consent.email.header",
            "Do you consent to email transmission?"));
        return a.showAndWait().filter(b -> b == ButtonType.YES).isPresent();
    }

    // ── Print Settings ────────────────────────────────────────────────────────

    private void setupPrintSettingsTab() {
        // Returns early when the print controls are not wired. The saved default printer name is
        // set even if that printer is no longer installed, since a ComboBox accepts a value that
        // is not among its items. The label-printer card and the calibration panel are set up
        // after this section.
        if (printerCombo == null) return; // FXML not wired

        AppConfig cfg = AppConfig.getInstance();

        // Load available printers
        refreshPrinters();

        // Restore saved printer
        String saved = cfg.get("printer.default.name", "");
        if (!saved.isEmpty()) printerCombo.setValue(saved);

        // Paper width options
        paperWidthCombo.getItems().addAll("80mm (Standard)", "58mm (Compact)");
        // The stored width is "58" or "80". Anything other than "58", including a missing key,
        // shows the 80mm label.
        String width = cfg.get("printer.paper.width", "80");
        paperWidthCombo.setValue("58".equals(width) ? "58mm (Compact)" : "80mm (Standard)");

        // Auto-print toggle
        autoPrintAfterSale.setSelected("true".equals(cfg.get("printer.auto.after.sale", "false")));

        // Copies spinner
        int copies;
        // Reads the stored copy count, falling back to 1 when it fails to parse, then clamps it to
        // 1–5: 0 becomes 1 and 9 becomes 5.
        try { copies = Integer.parseInt(cfg.get("printer.copies", "1")); }
        catch (Exception e) { copies = 1; }
        copies = Math.max(1, Math.min(5, copies));
        printCopiesSpinner.setValueFactory(
            new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 5, copies));

        // Walkin label
        if (walkinLabelField != null) walkinLabelField.setText(cfg.get("pos.walkin.label", "Walk-in"));

        // Receipt footer
        receiptFooterArea.setText(cfg.get("printer.receipt.footer", ""));

        // ── Label Printer card ─────────────────────────────────────────────────
        setupLabelPrinterCard();

        // ── Printer calibration panel ──────────────────────────────────────────
        setupCalibrationPanel();
    }

    // ── Printer Calibration ───────────────────────────────────────────────────

    private static final java.util.Map<String, double[]> CALIBRATION_PRESETS =
            new java.util.LinkedHashMap<>();
    /**
     * The only preset that also switches alignment to Left. The preset listener compares against
     * the same literal text, so the two strings must stay identical.
     */
    private static final String PRESET_ASYMMETRIC =
            "80mm Asymmetric (72mm, left-aligned)";
    /**
     * Set while code changes several calibration controls at once. While it is set, the
     * per-control listeners neither switch the preset to Custom nor rebuild the preview at each
     * step.
     */
    private boolean calibrationSuppressListeners = false;
    static {
        // Each value is {body width in mm, left padding in mm}. Custom holds -1 entries, which the
        // preset listener treats as "keep the current values". LinkedHashMap keeps this insertion
        // order in the combo.
        CALIBRATION_PRESETS.put("80mm Conservative (64mm, centered)", new double[]{64, 0});
        CALIBRATION_PRESETS.put("80mm Standard (72mm, centered)",      new double[]{72, 0});
        CALIBRATION_PRESETS.put("80mm Wide (76mm, centered)",          new double[]{76, 0});
        CALIBRATION_PRESETS.put(PRESET_ASYMMETRIC,                     new double[]{72, 0});
        CALIBRATION_PRESETS.put("58mm Conservative (46mm, centered)",  new double[]{46, 0});
        CALIBRATION_PRESETS.put("58mm Standard (50mm, centered)",      new double[]{50, 0});
        CALIBRATION_PRESETS.put("Custom",                              new double[]{-1, -1});
    }

    /**
     * Parallel arrays: index c is both the ledger config suffix (en, sd, ur) and the header of
     * grid column c + 1 in buildLedgerGrids.
     */
    private static final String[] LANGS       = {"en", "sd", "ur"};
    private static final String[] LANG_HEADERS = {"English", "سنڌي", "اردو"};

    // ── Print Calibration ──────────────────────────────────────────────
    private void setupCalibrationPanel() {
        // Returns early when the panel is absent. When no width is stored, it comes from
        // defaultBodyWidth: with 58mm paper the spinner starts at 46. Width is limited to 20–200
        // and each padding to 0–30, all in steps of 1.
        if (calibrationPresetCombo == null) return;

        AppConfig cfg = AppConfig.getInstance();

        double savedWidth = parseDoubleSafe(cfg.get("printer.body.width.mm",         ""), defaultBodyWidth());
        calibrationWidthSpinner.setValueFactory(
                new SpinnerValueFactory.DoubleSpinnerValueFactory(20, 200, savedWidth, 1));
        // Shows whole values without a decimal, so the width reads 64 rather than 64.0.
        calibrationWidthSpinner.getValueFactory().setConverter(intLikeDoubleConverter());

        double savedPad     = parseDoubleSafe(cfg.get("printer.body.padding.left.mm",  "0"), 0);
        calibrationLeftPadSpinner.setValueFactory(
                new SpinnerValueFactory.DoubleSpinnerValueFactory(0, 30, savedPad,     1));
        calibrationLeftPadSpinner.getValueFactory().setConverter(intLikeDoubleConverter());

        double savedRightPad = parseDoubleSafe(cfg.get("printer.body.padding.right.mm", "0"), 0);
        calibrationRightPadSpinner.setValueFactory(
                new SpinnerValueFactory.DoubleSpinnerValueFactory(0, 30, savedRightPad, 1));
        calibrationRightPadSpinner.getValueFactory().setConverter(intLikeDoubleConverter());

        calibrationAlignCombo.getItems().setAll("Center", "Left", "Right");
        // Trims and lower-cases the stored alignment, so " LEFT " shows as Left. An unknown or
        // empty value shows Center.
        String savedAlign = cfg.get("printer.body.align", "center").trim().toLowerCase();
        calibrationAlignCombo.setValue(switch (savedAlign) {
            case "left"  -> "Left";
            case "right" -> "Right";
            default      -> "Center";
        });

        calibrationPresetCombo.getItems().setAll(CALIBRATION_PRESETS.keySet());
        // Always starts at Custom; the stored values are not matched back to a preset.
        calibrationPresetCombo.setValue("Custom");

        // Ignores changes while suppression is set, and for null or Custom. For a named preset it
        // sets the width, left padding and alignment with suppression on, so the control listeners
        // do not switch the combo back to Custom, and then rebuilds the preview once. Right
        // padding is left unchanged.
        calibrationPresetCombo.valueProperty().addListener((obs, oldV, newV) -> {
            if (calibrationSuppressListeners || newV == null || "Custom".equals(newV)) return;
            double[] v = CALIBRATION_PRESETS.get(newV);
            if (v == null || v[0] < 0) return;
            calibrationSuppressListeners = true;
            try {
                calibrationWidthSpinner.getValueFactory() .setValue(v[0]);
                calibrationLeftPadSpinner.getValueFactory().setValue(v[1]);
                calibrationAlignCombo.setValue(newV.equals("80mm Asymmetric (72mm, left-aligned)") ? "Left" : "Center");
            } finally {
                calibrationSuppressListeners = false;
            }
            refreshCalibrationPreview();
        });

        // A manual change to any calibration control switches the preset to Custom, because the
        // values may no longer match it. That setValue reaches the preset listener, which returns
        // early for Custom, so there is no loop.
        Runnable refresh = () -> {
            if (calibrationSuppressListeners) return;
            calibrationPresetCombo.setValue("Custom");
            refreshCalibrationPreview();
        };
        calibrationWidthSpinner.valueProperty().addListener((obs, o, n) -> refresh.run());
        calibrationLeftPadSpinner.valueProperty().addListener((obs, o, n) -> refresh.run());
        calibrationRightPadSpinner.valueProperty().addListener((obs, o, n) -> refresh.run());
        calibrationAlignCombo.valueProperty().addListener((obs, o, n) -> refresh.run());

        refreshCalibrationPreview();
    }

    /**
     * Whole values are shown with no decimals (72.0 shows as "72"); other values get one decimal
     * (2.5 shows as "2.5"). Blank or unparseable text reads as 0.0.
     */
    private static javafx.util.StringConverter<Double> intLikeDoubleConverter() {
        return new javafx.util.StringConverter<>() {
            @Override public String toString(Double v) {
                if (v == null) return "";
                return (v == Math.floor(v)) ? String.format("%.0f", v) : String.format("%.1f", v);
            }
            @Override public Double fromString(String s) {
                if (s == null || s.isBlank()) return 0.0;
                try { return Double.parseDouble(s.trim()); }
                catch (NumberFormatException e) { return 0.0; }
            }
        };
    }

    /**
     * Returns the default for null, blank or unparseable text; for example, "abc" with a default
     * of 0 gives 0.
     */
    private static double parseDoubleSafe(String s, double def) {
        if (s == null || s.isBlank()) return def;
        try { return Double.parseDouble(s.trim()); }
        catch (Exception e) { return def; }
    }

    /**
     * 58mm paper gives a 46mm body and anything else gives 64mm, the widths of the two
     * Conservative presets.
     */
    private double defaultBodyWidth() {
        String pw = AppConfig.getInstance().get("printer.paper.width", "80");
        return "58".equals(pw) ? 46.0 : 64.0;
    }

    /**
     * Writes the unsaved control values into config, builds the preview HTML for the sample sale,
     * then restores the earlier strings in finally, even when building fails. A key that was
     * absent is read as "" and written back as "", so afterwards it holds an empty string.
     */
    private void refreshCalibrationPreview() {
        if (calibrationPreviewView == null) return;
        AppConfig cfg      = AppConfig.getInstance();
        String prevW       = cfg.get("printer.body.width.mm",          "");
        String prevA       = cfg.get("printer.body.align",             "");
        String prevLP      = cfg.get("printer.body.padding.left.mm",   "");
        String prevRP      = cfg.get("printer.body.padding.right.mm",  "");
        try {
            applyCalibrationToConfig(cfg);
            String html = PrintEngine.buildReceiptHtmlForPreview(buildCalibrationStressSale());
            calibrationPreviewView.getEngine().loadContent(html);
        } finally {
            cfg.set("printer.body.width.mm",          prevW);
            cfg.set("printer.body.align",             prevA);
            cfg.set("printer.body.padding.left.mm",   prevLP);
            cfg.set("printer.body.padding.right.mm",  prevRP);
        }
    }

    /**
     * Writes values without saving. A null width becomes an empty string and a null padding
     * becomes "0". Alignment is the lower-cased combo label, so Left becomes left, and no
     * selection gives center.
     */
    private void applyCalibrationToConfig(AppConfig cfg) {
        Double w     = calibrationWidthSpinner.getValue();
        Double lp    = calibrationLeftPadSpinner.getValue();
        Double rp    = calibrationRightPadSpinner.getValue();
        String alignLabel = calibrationAlignCombo.getValue();
        String align = alignLabel == null ? "center" : alignLabel.toLowerCase();

        cfg.set("printer.body.width.mm",          w  == null ? "" : String.valueOf(w));
        cfg.set("printer.body.align",             align);
        cfg.set("printer.body.padding.left.mm",   lp == null ? "0" : String.valueOf(lp));
        cfg.set("printer.body.padding.right.mm",  rp == null ? "0" : String.valueOf(rp));
    }

    /**
     * A sale with very large totals and a long item name, so the widest figures and text appear on
     * the receipt. This makes clipping at the right edge visible in both the preview and the test
     * print.
     */
    private Sale buildCalibrationStressSale() {
        Sale s = new Sale();
        s.setSaleNumber("CALIB-9999999");
        s.setSaleDate(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        s.setGrandTotal(9999999.00);
        s.setPaymentMethod("CASH");
        s.setAmountPaid(9999999.00);
        s.setChangeReturned(0.0);
        s.setStatus("COMPLETED");

        SaleItem item = new SaleItem();
        item.setProductName("Calibration Stress Test Item Name");
        item.setUnit("pkt");
        item.setQty(99.0);
        item.setUnitPrice(101010.00);
        item.setSubtotal(9999999.00);
        s.setItems(List.of(item));
        return s;
    }

    /**
     * Needs a receipt printer chosen first. It prints one copy of the sample sale with the unsaved
     * values, writing them into config around the print call and restoring them in finally. Paper
     * width 58 prints at 58mm; anything else prints at 80mm.
     */
    @FXML private void calibrationTestPrint() {
        String printerName = printerCombo.getValue();
        if (printerName == null || printerName.isBlank()) {
            calibrationStatus.setText(I18n.getInstance().get("admin.print.selectPrinter", "Please select a printer first."));
            calibrationStatus.setStyle("-fx-text-fill:#e74c3c;-fx-font-size:12px;");
            return;
        }

        AppConfig cfg = AppConfig.getInstance();
        String prevW  = cfg.get("printer.body.width.mm", "");
        String prevA  = cfg.get("printer.body.align", "");
        String prevLP = cfg.get("printer.body.padding.left.mm", "");
        String prevRP = cfg.get("printer.body.padding.right.mm", "");
        try {
            applyCalibrationToConfig(cfg);
            double widthMM = "58".equals(cfg.get("printer.paper.width", "80")) ? 58 : 80;
            PrintEngine.silentPrintReceipt(buildCalibrationStressSale(), printerName, 1, widthMM);
            calibrationStatus.setText(I18n.getInstance().get("admin.calibration.testSent", "Calibration test sent — check if values clip on the right edge."));
            calibrationStatus.setStyle("-fx-text-fill:#27ae60;-fx-font-size:12px;");
        } finally {
            cfg.set("printer.body.width.mm",         prevW);
            cfg.set("printer.body.align",            prevA);
            cfg.set("printer.body.padding.left.mm",  prevLP);
            cfg.set("printer.body.padding.right.mm", prevRP);
        }
    }

    /**
     * Writes the current control values and saves them, so every later receipt print reads these
     * printer.body.* keys.
     */
    @FXML private void calibrationSave() {
        AppConfig cfg = AppConfig.getInstance();
        applyCalibrationToConfig(cfg);
        cfg.save();
        calibrationStatus.setText(I18n.getInstance().get("admin.calibration.saved", "Calibration saved. All thermal prints will use these settings."));
        calibrationStatus.setStyle("-fx-text-fill:#27ae60;-fx-font-size:12px;");
    }

    /**
     * Sets the controls to their defaults with suppression on, so neither the preset switch nor a
     * preview rebuild fires part-way through. The preview is rebuilt once afterwards. Nothing is
     * saved until calibrationSave.
     */
    @FXML private void calibrationReset() {
        calibrationSuppressListeners = true;
        try {
            calibrationWidthSpinner  .getValueFactory().setValue(defaultBodyWidth());
            calibrationLeftPadSpinner .getValueFactory().setValue(0.0);
            calibrationRightPadSpinner.getValueFactory().setValue(0.0);
            calibrationAlignCombo.setValue("Center");
            calibrationPresetCombo.setValue("80mm Conservative (64mm, centered)");
        } finally {
            calibrationSuppressListeners = false;
        }
        refreshCalibrationPreview();
        calibrationStatus.setText(I18n.getInstance().get("admin.calibration.resetStatus", "Reset to defaults. Click Save & Apply to persist."));
        calibrationStatus.setStyle("-fx-text-fill:#7f8c8d;-fx-font-size:12px;");
    }

    // ── Label Printer (barcode labels) ─────────────────────────────────
    private void setupLabelPrinterCard() {
        // Runs at setup and again whenever the barcode toggle changes. When barcodes are off, it
        // hides the card and stops. Otherwise it refills the printer list from the system,
        // restores the saved name, and clamps the copy count to 1–10.
        if (labelPrinterCard == null) return;

        AppConfig cfg = AppConfig.getInstance();
        boolean barcodeEnabled = "true".equals(cfg.get("feature.barcode.enabled", "false"));
        labelPrinterCard.setVisible(barcodeEnabled);
        labelPrinterCard.setManaged(barcodeEnabled);

        if (!barcodeEnabled) return;

        // Clears the list before refilling it, so repeated calls from the barcode toggle do not
        // duplicate printer names.
        labelPrinterCombo.getItems().clear();
        for (javafx.print.Printer p : javafx.print.Printer.getAllPrinters()) {
            labelPrinterCombo.getItems().add(p.getName());
        }
        if (labelPrinterCombo.getItems().isEmpty()) {
            labelPrinterCombo.setPromptText("No printers found");
        }

        String saved = cfg.get("printer.label.name", "");
        if (!saved.isEmpty()) labelPrinterCombo.setValue(saved);

        int copies;
        try { copies = Integer.parseInt(cfg.get("printer.label.copies", "1")); }
        catch (Exception e) { copies = 1; }
        // The stored copy count is clamped: 0 becomes 1 and 25 becomes 10.
        copies = Math.max(1, Math.min(10, copies));
        labelCopiesSpinner.setValueFactory(
                new javafx.scene.control.SpinnerValueFactory.IntegerSpinnerValueFactory(1, 10, copies));
    }

    /**
     * A null selection is stored as an empty name, the same value that clearLabelPrinter writes
     * when no fixed label printer is set.
     */
    @FXML private void saveLabelPrinterSettings() {
        AppConfig cfg = AppConfig.getInstance();
        String name = labelPrinterCombo.getValue();
        cfg.set("printer.label.name",   name != null ? name : "");
        cfg.set("printer.label.copies", String.valueOf(labelCopiesSpinner.getValue()));
        cfg.save();
        labelPrinterSaveStatus.setText(I18n.getInstance().get("admin.print.saved", "Print settings saved."));
        labelPrinterSaveStatus.setStyle("-fx-text-fill:#27ae60;-fx-font-size:12px;");
    }

    /**
     * Clears the selection and saves the empty name at once, without waiting for the save button.
     */
    @FXML private void clearLabelPrinter() {
        labelPrinterCombo.setValue(null);
        AppConfig cfg = AppConfig.getInstance();
        cfg.set("printer.label.name", "");
        cfg.save();
        labelPrinterSaveStatus.setText(I18n.getInstance().get("admin.label.cleared", "Label printer cleared — OS print dialog will be used."));
        labelPrinterSaveStatus.setStyle("-fx-text-fill:#7f8c8d;-fx-font-size:12px;");
    }

    /**
     * Needs a label printer chosen first. Builds one test label from the optional shop name, a
     * fixed product name, a barcode image as a data URL, and the code text. The size preset wraps
     * it into a page, and the page is sent to the chosen printer.
     */
    @FXML private void testLabelPrint() {
        String printerName = labelPrinterCombo.getValue();
        if (printerName == null || printerName.isBlank()) {
            labelPrinterSaveStatus.setText(I18n.getInstance().get("admin.print.selectPrinter", "Please select a printer first."));
            labelPrinterSaveStatus.setStyle("-fx-text-fill:#e74c3c;-fx-font-size:12px;");
            return;
        }
        // Print a test barcode label
        String code     = "TEST-12345";
        String dataUrl  = com.bralaria.pos.util.BarcodeGenerator.toDataUrl(code, 2, 60, false);
        AppConfig cfg   = AppConfig.getInstance();
        boolean showShopName = "true".equals(cfg.get("feature.barcode.label.show.shopname", "true"));
        String  labelShopName = cfg.get("feature.barcode.label.shopname", "");
        // A label-specific shop name wins when it is set; otherwise the branding shop name is
        // used.
        String  shopName = (labelShopName != null && !labelShopName.isBlank())
                ? labelShopName.trim() : cfg.getShopName();
        StringBuilder inner = new StringBuilder();
        inner.append("<div class=\"label\">");
        if (showShopName && shopName != null && !shopName.isBlank()) {
            // The shop name is text entered by the user and is placed inside HTML, so it is
            // escaped. The fixed test code is inserted as it is.
            inner.append("<div class=\"shop\">").append(escHtmlBasic(shopName)).append("</div>");
        }
        inner.append("<div class=\"name\">Test Product</div>")
             .append("<img src=\"").append(dataUrl).append("\" alt=\"barcode\"/>")
             .append("<div class=\"meta\">").append(code).append("</div></div>");
        String presetId = cfg.get("feature.barcode.label.size", "A4_50x30");
        com.bralaria.pos.util.BarcodeLabelLayout.LabelPreset preset =
                com.bralaria.pos.util.BarcodeLabelLayout.findById(presetId);
        String html = com.bralaria.pos.util.BarcodeLabelLayout.buildPage(preset, inner.toString());
        // There is no owner window when the combo is not attached to a scene.
        Stage owner = labelPrinterCombo.getScene() != null
                ? (Stage) labelPrinterCombo.getScene().getWindow() : null;
        PrintEngine.silentPrintBarcodeLabels(html, printerName, owner);
        labelPrinterSaveStatus.setText(I18n.getInstance().get("admin.print.testSent", "Test print sent to {0}").replace("{0}", printerName));
        labelPrinterSaveStatus.setStyle("-fx-text-fill:#27ae60;-fx-font-size:12px;");
    }
    /**
     * Escapes &, <, > and double quotes. The & is replaced first so the entities added afterwards
     * are not escaped again; for example, A&B <x> becomes A&amp;B &lt;x&gt;.
     */
    private static String escHtmlBasic(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ── Print Settings Handlers ────────────────────────────────────────

    @FXML
    private void refreshPrinters() {
        // Clears and refills the list from the installed printers. When none are found it shows a
        // prompt instead. The selected value is not changed.
        if (printerCombo == null) return;
        printerCombo.getItems().clear();
        for (javafx.print.Printer p : javafx.print.Printer.getAllPrinters()) {
            printerCombo.getItems().add(p.getName());
        }
        if (printerCombo.getItems().isEmpty()) {
            printerCombo.setPromptText("No printers found");
        }
    }

    @FXML
    private void savePrintSettings() {
        // A missing printer is stored as an empty string. A paper label starting with 58 is stored
        // as "58" and any other label as "80". The footer is trimmed, and a blank walk-in label
        // falls back to "Walk-in".
        AppConfig cfg = AppConfig.getInstance();
        cfg.set("printer.default.name",    printerCombo.getValue() != null ? printerCombo.getValue() : "");
        cfg.set("printer.paper.width",     paperWidthCombo.getValue() != null && paperWidthCombo.getValue().startsWith("58") ? "58" : "80");
        cfg.set("printer.auto.after.sale", autoPrintAfterSale.isSelected() ? "true" : "false");
        cfg.set("printer.copies",          String.valueOf(printCopiesSpinner.getValue()));
        String footer = receiptFooterArea.getText();
        cfg.set("printer.receipt.footer",  footer != null ? footer.trim() : "");
        if (walkinLabelField != null) {
            String wl = walkinLabelField.getText();
            cfg.set("pos.walkin.label", (wl != null && !wl.isBlank()) ? wl.trim() : "Walk-in");
        }
        cfg.save();
        printSaveStatus.setText(I18n.getInstance().get("admin.print.saved", "Print settings saved."));
        printSaveStatus.setStyle("-fx-text-fill:#27ae60;-fx-font-size:12px;");
    }

    @FXML
    private void testPrint() {
        // Needs a receipt printer chosen first. The sample sale is consistent: 2 × 625 = 1250
        // total, 1500 paid and 250 change. Paper width 58 prints at 58mm and anything else at
        // 80mm.
        String printerName = printerCombo.getValue();
        if (printerName == null || printerName.isBlank()) {
            printSaveStatus.setText(I18n.getInstance().get("admin.print.selectPrinter", "Please select a printer first."));
            printSaveStatus.setStyle("-fx-text-fill:#e74c3c;-fx-font-size:12px;");
            return;
        }
        // Build a minimal test sale
        Sale testSale = new Sale();
        testSale.setSaleNumber("TEST-001");
        testSale.setSaleDate(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        testSale.setGrandTotal(1250.00);
        testSale.setPaymentMethod("CASH");
        testSale.setAmountPaid(1500.00);
        testSale.setChangeReturned(250.00);
        testSale.setStatus("COMPLETED");
        SaleItem item = new SaleItem();
        item.setProductName("Test Product");
        item.setUnit("Kg");
        item.setQty(2.0);
        item.setUnitPrice(625.00);
        item.setSubtotal(1250.00);
        testSale.setItems(java.util.List.of(item));

        double widthMM = "58".equals(AppConfig.getInstance().get("printer.paper.width", "80")) ? 58 : 80;
        PrintEngine.silentPrintReceipt(testSale, printerName, 1, widthMM);
        printSaveStatus.setText(I18n.getInstance().get("admin.print.testSent", "Test print sent to {0}").replace("{0}", printerName));
        printSaveStatus.setStyle("-fx-text-fill:#27ae60;-fx-font-size:12px;");
    }

    // ── Warehouses Tab ──────────────────────────────────────────

    private void setupWarehousesTab() {
        // The actions cell creates its two buttons once and reuses them. The handlers look up the
        // row at click time through getIndex, so they act on the row the cell currently shows.
        if (warehousesTable == null) return;
        whColId.setCellValueFactory(new PropertyValueFactory<>("id"));
        whColName.setCellValueFactory(new PropertyValueFactory<>("name"));
        whColActive.setCellValueFactory(new PropertyValueFactory<>("active"));
        whColActions.setCellFactory(col -> new TableCell<>() {
            private final Button edit = new Button("Edit");
            private final Button del  = new Button("Delete");
            {
                edit.setStyle("-fx-font-size:11px;");
                del.setStyle("-fx-font-size:11px;-fx-text-fill:#e74c3c;");
                edit.setOnAction(e -> editWarehouse(getTableView().getItems().get(getIndex())));
                del.setOnAction(e -> deleteWarehouse(getTableView().getItems().get(getIndex())));
            }
            @Override protected void updateItem(String s, boolean empty) {
                super.updateItem(s, empty);
                if (empty) { setGraphic(null); return; }
                // Row id 1 is the built-in Shop warehouse, so its Delete button is disabled;
                // deleteWarehouse also refuses it.
                Warehouse w = getTableView().getItems().get(getIndex());
                // Prevent deleting Shop (id=1)
                del.setDisable(w.getId() == 1);
                setGraphic(new HBox(4, edit, del));
            }
        });
        refreshWarehouses();
    }

    private void refreshWarehouses() {
        if (warehousesTable == null) return;
        // Replaces the table contents with every warehouse from the service.
        warehousesTable.getItems().setAll(warehouseService.findAll());
    }

    /**
     * Opening the dialog with null means "add a new warehouse".
     */
    @FXML private void addWarehouse() { showWarehouseDialog(null); }

    private void editWarehouse(Warehouse w) { showWarehouseDialog(w); }

    /**
     * One dialog serves both add and edit: a null argument means add. The result converter writes
     * the trimmed name and the active flag into the existing object or a new one. A blank name is
     * caught after the dialog closes, and then nothing is saved.
     */
    private void showWarehouseDialog(Warehouse existing) {
        I18n i18n = I18n.getInstance();

        String whDlgSecStyle = "-fx-background-color:white;-fx-background-radius:10;-fx-border-color:#E8ECF0;-fx-border-radius:10;-fx-border-width:1;-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";
        String whDlgLblStyle = "-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:#4A5568;";

        Dialog<Warehouse> dialog = new Dialog<>();
        dialog.setTitle(existing != null
                ? i18n.get("warehouse.edit","Edit Warehouse")
                : i18n.get("warehouse.add","Add Warehouse"));
        dialog.setHeaderText(null);

        GridPane grid = new GridPane();
        grid.setHgap(10); grid.setVgap(10);

        TextField nameField = new TextField(existing != null ? existing.getName() : "");
        nameField.setPromptText(i18n.get("warehouse.name","Name"));
        nameField.setPrefWidth(250);
        CheckBox activeCheck = new CheckBox(
                i18n.get("warehouse.active","Active"));
        // A new warehouse starts active; an existing one keeps its current state.
        activeCheck.setSelected(existing == null || existing.isActive());
        Label wl1 = new Label(i18n.get("warehouse.name","Name") + ":");
        wl1.setStyle(whDlgLblStyle);
        grid.add(wl1, 0, 0); grid.add(nameField, 1, 0);
        grid.add(activeCheck, 1, 1);

        Label whDlgHeader = new Label("Warehouse Details");
        whDlgHeader.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#1A202C;-fx-border-color:transparent transparent #E2E8F0 transparent;-fx-border-width:0 0 1 0;-fx-padding:0 0 4 0;");
        whDlgHeader.setMaxWidth(Double.MAX_VALUE);
        VBox whDlgSection = new VBox(8, whDlgHeader, grid);
        whDlgSection.setStyle(whDlgSecStyle);
        VBox whDlgContent = new VBox(12, whDlgSection);
        whDlgContent.setPadding(new Insets(12));
        whDlgContent.setStyle("-fx-background-color:#F0F4F8;");
        ScrollPane whDlgScroll = new ScrollPane(whDlgContent);
        whDlgScroll.setFitToWidth(true);
        whDlgScroll.setStyle("-fx-background-color:#F0F4F8;-fx-border-color:transparent;");
        dialog.getDialogPane().setContent(whDlgScroll);
        dialog.getDialogPane().setStyle("-fx-background-color:#F0F4F8;");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ((javafx.scene.control.Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).setStyle("-fx-background-color:linear-gradient(to bottom,#2ECC71,#27AE60);-fx-text-fill:white;-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");

        dialog.setResultConverter(btn -> {
            if (btn == ButtonType.OK) {
                Warehouse w = existing != null ? existing : new Warehouse();
                w.setName(nameField.getText().trim());
                w.setActive(activeCheck.isSelected());
                return w;
            }
            return null;
        });

        // Only a non-blank name reaches warehouseService.save. The table is then reloaded so it
        // shows the stored record.
        dialog.showAndWait().ifPresent(w -> {
            if (w.getName().isBlank()) {
                new Alert(Alert.AlertType.ERROR,
                        i18n.get("warehouse.name","Name") + " is required.",
                        ButtonType.OK).showAndWait();
                return;
            }
            warehouseService.save(w);
            refreshWarehouses();
            if (warehouseSaveStatus != null) {
                warehouseSaveStatus.setText(i18n.get("warehouse.saved","Warehouse saved."));
                warehouseSaveStatus.setStyle("-fx-text-fill:#27ae60;-fx-font-size:12px;");
            }
        });
    }

    /**
     * Refuses id 1 before asking. Otherwise only YES deletes, after which the table is reloaded.
     */
    private void deleteWarehouse(Warehouse w) {
        I18n i18n = I18n.getInstance();
        if (w.getId() == 1) {
            new Alert(Alert.AlertType.ERROR,
                    i18n.get("warehouse.delete.default",
                            "Cannot delete the default Shop warehouse."),
                    ButtonType.OK).showAndWait();
            return;
        }
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                i18n.get("warehouse.delete.confirm",
                        "Are you sure you want to delete this warehouse?"),
                ButtonType.YES, ButtonType.NO);
        confirm.showAndWait().ifPresent(btn -> {
            if (btn == ButtonType.YES) {
                warehouseService.delete(w.getId());
                refreshWarehouses();
            }
        });
    }

    // ── Categories Tab ────────────────────────────────────────

    private void setupCategoriesTab() {
        // The number column shows the row position counted from 1, not the category id, so the
        // third row always shows 3.
        catColId.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(Integer item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty ? null : String.valueOf(getIndex() + 1));
            }
        });
        catColEn.setCellValueFactory(new PropertyValueFactory<>("nameEn"));
        catColSd.setCellValueFactory(new PropertyValueFactory<>("nameSd"));
        catColUr.setCellValueFactory(new PropertyValueFactory<>("nameUr"));
        catColColor.setCellValueFactory(new PropertyValueFactory<>("colorHex"));
        catColActive.setCellValueFactory(new PropertyValueFactory<>("active"));
        // Each Edit and Delete button looks up its row at click time through getIndex, so a reused
        // cell acts on the row it currently shows.
        catColActions.setCellFactory(col -> new TableCell<>() {
            private final Button edit = new Button("Edit");
            private final Button del  = new Button("Delete");
            { edit.setStyle("-fx-font-size:11px;"); del.setStyle("-fx-font-size:11px;-fx-text-fill:#e74c3c;");
              edit.setOnAction(e -> editCategory(getTableView().getItems().get(getIndex())));
              del.setOnAction(e -> deleteCategory(getTableView().getItems().get(getIndex())));
            }
            @Override protected void updateItem(String s, boolean empty) {
                super.updateItem(s, empty);
                setGraphic(empty ? null : new HBox(4, edit, del));
            }
        });
        refreshCategories();
    }

    private void refreshCategories() {
        // Replaces the rows with every category from the service.
        categoriesTable.getItems().setAll(productService.findAllCategories());
    }

    @FXML private void addCategory() {
        // DialogHelper hands back the category to store. The category is saved and the table
        // reloaded, so the new row appears.
        DialogHelper.showCategoryDialog(null, c -> { productService.saveCategory(c); refreshCategories(); });
    }

    private void editCategory(Category c) {
        DialogHelper.showCategoryDialog(c, updated -> { productService.saveCategory(updated); refreshCategories(); });
    }

    /**
     * A CONFIRMATION alert comes with OK and Cancel, and only OK deletes the category.
     */
    private void deleteCategory(Category c) {
        Alert a = new Alert(Alert.AlertType.CONFIRMATION, "Delete category: " + c.getNameEn() + "?");
        a.showAndWait().ifPresent(btn -> { if (btn == ButtonType.OK) { productService.deleteCategory(c.getId()); refreshCategories(); } });
    }

    // ── Users Tab ─────────────────────────────────────────────

    private void setupUsersTab() {
        // The columns are bound to bean properties by name, so the User property names must match
        // these strings.
        userColId.setCellValueFactory(new PropertyValueFactory<>("id"));
        userColName.setCellValueFactory(new PropertyValueFactory<>("username"));
        userColFull.setCellValueFactory(new PropertyValueFactory<>("fullName"));
        userColEmail.setCellValueFactory(new PropertyValueFactory<>("email"));
        userColRole.setCellValueFactory(new PropertyValueFactory<>("role"));
        userColActions.setCellFactory(col -> new TableCell<>() {
            private final Button edit = new Button("Edit");
            private final Button del  = new Button("Delete");
            { edit.setStyle("-fx-font-size:11px;"); del.setStyle("-fx-font-size:11px;-fx-text-fill:#e74c3c;");
              edit.setOnAction(e -> editUser(getTableView().getItems().get(getIndex())));
              del.setOnAction(e -> deleteUser(getTableView().getItems().get(getIndex())));
            }
            @Override protected void updateItem(String s, boolean empty) {
                super.updateItem(s, empty);
                setGraphic(empty ? null : new HBox(4, edit, del));
            }
        });
        refreshUsers();
    }

    private void refreshUsers() {
        usersTable.getItems().setAll(userService.findAllUsers());
    }

    @FXML private void addUser() {
        // An AppException shows its user-facing message. Any other exception shows a generic save
        // failure with the exception message. The table is reloaded only after a successful save.
        DialogHelper.showUserDialog(null, u -> {
            try { userService.saveUser(u); refreshUsers(); }
            catch (com.bralaria.pos.exception.AppException ex) {
                new Alert(Alert.AlertType.ERROR, ex.getUserMessage()).showAndWait();
            } catch (Exception ex) {
                new Alert(Alert.AlertType.ERROR, "Failed to save user: " + ex.getMessage()).showAndWait();
            }
        });
    }

    private void editUser(User u) {
        DialogHelper.showUserDialog(u, updated -> {
            try { userService.saveUser(updated); refreshUsers(); }
            catch (com.bralaria.pos.exception.AppException ex) {
                new Alert(Alert.AlertType.ERROR, ex.getUserMessage()).showAndWait();
            } catch (Exception ex) {
                new Alert(Alert.AlertType.ERROR, "Failed to save user: " + ex.getMessage()).showAndWait();
            }
        });
    }

    /**
     * Compares ids with the session user, so the signed-in account cannot delete itself. Other
     * users need OK in the confirmation.
     */
    private void deleteUser(User u) {
        if (u.getId() == SessionManager.getInstance().getCurrentUser().getId()) {
            new Alert(Alert.AlertType.WARNING, "Cannot delete current user.").showAndWait(); return;
        }
        Alert a = new Alert(Alert.AlertType.CONFIRMATION, "Delete user: " + u.getUsername() + "?");
        a.showAndWait().ifPresent(btn -> { if (btn == ButtonType.OK) { userService.deleteUser(u.getId()); refreshUsers(); } });
    }

    // ── Settings Tab ──────────────────────────────────────────

    private void setupLanguageCombo() {
        // Maps the stored language code to its label; an unknown code shows English.
        languageCombo.getItems().setAll("English (en)", "Sindhi (sd)", "Urdu (ur)");
        String lang = AppConfig.getInstance().getLanguage();
        languageCombo.setValue(switch(lang) { case "sd" -> "Sindhi (sd)"; case "ur" -> "Urdu (ur)"; default -> "English (en)"; });
    }

    @FXML private void applyLanguage() {
        // Maps the label by substring: text containing "sd" gives sd, otherwise "ur" gives ur,
        // otherwise en. A null selection gives en. The code is stored and then loaded into I18n.
        String sel = languageCombo.getValue();
        String lang = sel != null && sel.contains("sd") ? "sd" : sel != null && sel.contains("ur") ? "ur" : "en";
        AppConfig.getInstance().setLanguage(lang);
        I18n.getInstance().load(lang);
    }

    private void setupBrandingTab() {
        // Fills the shop fields and colour pickers from config, then the logo preview and the
        // theme cards. Invalid stored colours fall back through hexToColor.
        AppConfig cfg = AppConfig.getInstance();
        brandShopName.setText(cfg.getShopName());
        brandShopAddress.setText(cfg.getShopAddress());
        brandShopPhone.setText(cfg.getShopPhone());
        brandShopEmail.setText(cfg.getShopEmail());
        brandPrimaryColor.setValue(hexToColor(cfg.getPrimaryColor()));
        brandAccentColor.setValue(hexToColor(cfg.getAccentColor()));
        brandTableSelectionColor.setValue(hexToColor(cfg.getTableSelectionColor()));
        loadBrandLogoPreview();
        setupCssThemePresets();
    }

    private void setupCssThemePresets() {
        // Builds one card per available theme, with up to four colour swatches. The active card is
        // outlined in its first preview colour. Clicking a card applies that theme and calls this
        // method again, so the row is redrawn with the new active card.
        ThemeManager tm = ThemeManager.getInstance();
        String activeId = tm.getActiveThemeId();

        HBox presetsRow = new HBox(10);
        presetsRow.setPadding(new Insets(4, 0, 4, 0));

        for (Map.Entry<String, String> entry : tm.getAvailableThemes().entrySet()) {
            String id = entry.getKey();
            String name = entry.getValue();
            String[] colors = tm.getThemePreviewColors(id);

            VBox card = new VBox(6);
            card.setPadding(new Insets(8, 12, 8, 12));
            card.setAlignment(Pos.CENTER);
            card.setCursor(Cursor.HAND);

            boolean isActive = id.equals(activeId);
            // Active cards use colors[0], so each theme needs at least one preview colour.
            card.setStyle("-fx-background-color:white;-fx-background-radius:8;-fx-border-radius:8;-fx-border-width:2;-fx-border-color:"
                    + (isActive ? colors[0] : "#E2E8F0")
                    + ";-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.06),6,0,0,2);");

            // Color swatches row
            HBox swatches = new HBox(3);
            swatches.setAlignment(Pos.CENTER);
            // Draws at most four swatches, even when a theme lists more colours.
            for (int i = 0; i < Math.min(colors.length, 4); i++) {
                Region swatch = new Region();
                swatch.setPrefSize(16, 16);
                swatch.setMinSize(16, 16);
                swatch.setMaxSize(16, 16);
                swatch.setStyle("-fx-background-color:" + colors[i] + ";-fx-background-radius:3;");
                swatches.getChildren().add(swatch);
            }

            Label nameLabel = new Label(name);
            nameLabel.setStyle("-fx-font-size:10px;-fx-font-weight:bold;-fx-text-fill:#4A5568;");

            if (isActive) {
                Label check = new Label("Active");
                check.setStyle("-fx-font-size:9px;-fx-text-fill:" + colors[0] + ";-fx-font-weight:bold;");
                card.getChildren().addAll(swatches, nameLabel, check);
            } else {
                card.getChildren().addAll(swatches, nameLabel);
            }

            card.setOnMouseClicked(e -> {
                tm.setTheme(id);
                setupCssThemePresets();
                brandingSaved.setText("Theme '" + name + "' applied!");
                brandingSaved.setStyle("-fx-text-fill:#27ae60;");
            });

            // Hover effect
            card.setOnMouseEntered(e -> card.setStyle(card.getStyle()
                    .replace("-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.06),6,0,0,2);",
                             "-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.15),10,0,0,4);")));
            // The hover effect swaps the shadow by exact string replacement in the style. The
            // shadow text in both handlers must match the text in the base style, or the swap does
            // nothing.
            card.setOnMouseExited(e -> card.setStyle(card.getStyle()
                    .replace("-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.15),10,0,0,4);",
                             "-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.06),6,0,0,2);")));

            presetsRow.getChildren().add(card);
        }

        // Find the brandingVBox and insert the presets section
        if (brandShopName.getParent() instanceof GridPane grid
                && grid.getParent() instanceof VBox brandingVBox) {
            // Remove existing presets section if present
            brandingVBox.getChildren().removeIf(n ->
                    "cssThemePresets".equals(n.getId()));

            // Insertion depends on the layout: the shop-name field's parent must be a GridPane
            // inside a VBox. Otherwise the cards are built but never shown. Any earlier presets
            // section is removed by its id first, so redraws do not stack.
            VBox presetsSection = new VBox(6);
            presetsSection.setId("cssThemePresets");
            Label presetsLabel = new Label("App Theme");
            presetsLabel.setStyle("-fx-font-size:13px;-fx-font-weight:bold;-fx-text-fill:#2c3e50;");
            ScrollPane sp = new ScrollPane(presetsRow);
            sp.setFitToHeight(true);
            sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
            sp.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            sp.setStyle("-fx-background-color:transparent;-fx-border-width:0;-fx-padding:0;");
            sp.setPrefHeight(90);
            presetsSection.getChildren().addAll(presetsLabel, sp);

            // Insert right before the grid, or at index 2 if the grid is not found
            int gridIdx = brandingVBox.getChildren().indexOf(grid);
            // The grid is the field's parent, so its index is normally found. The fallback at
            // index 2 needs at least two children in the VBox.
            if (gridIdx >= 0)
                brandingVBox.getChildren().add(gridIdx, presetsSection);
            else
                brandingVBox.getChildren().add(2, presetsSection);
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    // SHOP IDENTITY TAB — helpers
    // ═════════════════════════════════════════════════════════════════════════

    private void loadBrandLogoPreview() {
        // The logo always lives at assets/logo.png under the app data folder. If the file is
        // missing, or loading it throws, the preview is cleared, the format hint is shown and
        // Remove is disabled.
        java.nio.file.Path logoPath = com.bralaria.pos.config.AppConfig
                .getInstance().getAppDataPath().resolve("assets").resolve("logo.png");
        if (java.nio.file.Files.exists(logoPath)) {
            try {
                brandLogoPreview.setImage(new javafx.scene.image.Image(logoPath.toUri().toString()));
                brandLogoHint.setText("Logo loaded — " + logoPath.getFileName());
                btnRemoveLogo.setDisable(false);
            } catch (Exception e) {
                brandLogoPreview.setImage(null);
                brandLogoHint.setText("JPG, PNG, GIF, BMP — shown above shop name in sidebar");
                btnRemoveLogo.setDisable(true);
            }
        } else {
            brandLogoPreview.setImage(null);
            brandLogoHint.setText("JPG, PNG, GIF, BMP — shown above shop name in sidebar");
            btnRemoveLogo.setDisable(true);
        }
    }

    @FXML private void browseLogo() {
        // Rejects files over 5 × 1024 × 1024 = 5,242,880 bytes. The chosen file is copied
        // unchanged to logo.png, replacing any earlier logo, so a JPG keeps its JPG content under
        // that name. The sidebar logo is refreshed after the copy.
        javafx.stage.FileChooser fc = new javafx.stage.FileChooser();
        fc.setTitle("Select Shop Logo");
        fc.getExtensionFilters().add(
            new javafx.stage.FileChooser.ExtensionFilter("Image Files",
                "*.png", "*.jpg", "*.jpeg", "*.gif", "*.bmp", "*.webp"));
        java.io.File chosen = fc.showOpenDialog(brandLogoPreview.getScene().getWindow());
        if (chosen == null) return;
        if (chosen.length() > 5 * 1024 * 1024) {
            brandingSaved.setText("File too large (max 5 MB).");
            brandingSaved.setStyle("-fx-text-fill:#e74c3c;");
            return;
        }
        try {
            java.nio.file.Path assetsDir = com.bralaria.pos.config.AppConfig
                    .getInstance().getAppDataPath().resolve("assets");
            // Creates the assets folder if needed, since the copy fails when the target folder
            // does not exist.
            java.nio.file.Files.createDirectories(assetsDir);
            java.nio.file.Path dest = assetsDir.resolve("logo.png");
            java.nio.file.Files.copy(chosen.toPath(), dest,
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            brandLogoPreview.setImage(new javafx.scene.image.Image(dest.toUri().toString()));
            brandLogoHint.setText("Logo saved — " + chosen.getName());
            btnRemoveLogo.setDisable(false);
            brandingSaved.setText("Logo uploaded! Sidebar updated.");
            brandingSaved.setStyle("-fx-text-fill:#27ae60;");
            refreshSidebarLogo();
        } catch (Exception e) {
            brandingSaved.setText("Logo upload failed: " + e.getMessage());
            brandingSaved.setStyle("-fx-text-fill:#e74c3c;");
        }
    }

    /**
     * deleteIfExists raises no error when the file is already gone, so Remove also tidies up the
     * state after the file was deleted outside the app.
     */
    @FXML private void removeLogo() {
        java.nio.file.Path logoPath = com.bralaria.pos.config.AppConfig
                .getInstance().getAppDataPath().resolve("assets").resolve("logo.png");
        try {
            java.nio.file.Files.deleteIfExists(logoPath);
            brandLogoPreview.setImage(null);
            brandLogoHint.setText("JPG, PNG, GIF, BMP — shown above shop name in sidebar");
            btnRemoveLogo.setDisable(true);
            brandingSaved.setText("Logo removed.");
            brandingSaved.setStyle("-fx-text-fill:#27ae60;");
            refreshSidebarLogo();
        } catch (Exception e) {
            brandingSaved.setText("Could not remove logo: " + e.getMessage());
            brandingSaved.setStyle("-fx-text-fill:#e74c3c;");
        }
    }

    /**
     * The session keeps the main layout controller as an Object. It is refreshed only when it is a
     * MainLayoutController.
     */
    private void refreshSidebarLogo() {
        Object mlcObj = com.bralaria.pos.app.SessionManager.getInstance().getMainLayoutController();
        if (mlcObj instanceof MainLayoutController mlc) mlc.refreshLogo();
    }

    /**
     * Stores the trimmed shop details and each colour as #RRGGBB, then saves. Dynamic styles are
     * reloaded so that the new colours take effect, and the main layout recolours its sidebar.
     */
    @FXML private void saveBranding() {
        AppConfig cfg = AppConfig.getInstance();
        cfg.set("shop.name",                  brandShopName.getText().trim());
        cfg.set("shop.address",               brandShopAddress.getText().trim());
        cfg.set("shop.phone",                 brandShopPhone.getText().trim());
        cfg.set("shop.email",                 brandShopEmail.getText().trim());
        cfg.set("app.primary.color",          colorToHex(brandPrimaryColor.getValue()));
        cfg.set("app.accent.color",           colorToHex(brandAccentColor.getValue()));
        cfg.set("app.table.selection.color",  colorToHex(brandTableSelectionColor.getValue()));
        cfg.save();
        MainApp.reloadDynamicStyles();
        Object mlcObj = com.bralaria.pos.app.SessionManager.getInstance().getMainLayoutController();
        if (mlcObj instanceof MainLayoutController mlc) mlc.refreshSidebarColor();
        brandingSaved.setText("Theme applied!");
        brandingSaved.setStyle("-fx-text-fill:#27ae60;");
    }

    /**
     * Only the pickers change; nothing is stored until saveBranding runs.
     */
    @FXML private void resetBrandingColors() {
        brandPrimaryColor.setValue(hexToColor("#1B4332"));
        brandAccentColor.setValue(hexToColor("#27AE60"));
        brandTableSelectionColor.setValue(hexToColor("#1B4332"));
    }

    @FXML private void resetPrimaryColor() {
        brandPrimaryColor.setValue(hexToColor("#1B4332"));
    }

    @FXML private void resetAccentColor() {
        brandAccentColor.setValue(hexToColor("#27AE60"));
    }

    @FXML private void resetTableSelectionColor() {
        brandTableSelectionColor.setValue(hexToColor("#1B4332"));
    }

    // ── Email Reports ────────────────────────────────────────────────────────

    private void setupEmailTab() {
        // Most email keys live in AppConfig, but the CC and stock-alert addresses are database
        // settings, where null becomes an empty string. saveEmailSettings and saveStockAlertEmail
        // write back to those same two stores.
        AppConfig cfg = AppConfig.getInstance();
        DatabaseManager db = DatabaseManager.getInstance();

        emailEnabled.setSelected("true".equals(cfg.get("email_enabled")));
        emailRecipient.setText(cfg.get("email_recipient"));
        String cc = db.getSetting("email_cc");
        emailCc.setText(cc != null ? cc : "");
        dailyEnabled.setSelected("true".equals(cfg.get("email_daily_enabled")));
        monthlyEnabled.setSelected("true".equals(cfg.get("email_monthly_enabled")));

        // Stock alert email fields
        String saTo = db.getSetting("stock_alert_to");
        String saCc = db.getSetting("stock_alert_cc");
        stockAlertTo.setText(saTo != null ? saTo : "");
        stockAlertCc.setText(saCc != null ? saCc : "");

        // Report language picker
        emailReportLang.getItems().setAll("English", "سنڌي (Sindhi)", "اردو (Urdu)");
        // Maps the stored code to its label, and an unknown code shows English. saveEmailSettings
        // maps back by looking for "Sindhi" or "Urdu" in the label.
        String lang = cfg.get("email.report.language", "en");
        emailReportLang.setValue(switch (lang) {
            case "sd" -> "سنڌي (Sindhi)";
            case "ur" -> "اردو (Urdu)";
            default   -> "English";
        });

        // Hour (1–12), Minute (00/15/30/45), AM-PM — read back from stored 24h value
        cboDailyHour.getItems().setAll("1","2","3","4","5","6","7","8","9","10","11","12");
        cboDailyMinute.getItems().setAll("00","15","30","45");
        cboDailyMeridiem.getItems().setAll("AM","PM");

        // With the default "18:00" this gives {6, 0, 1}, so the pickers show 6, 00 and PM.
        int[] parts = fromStored24h(cfg.get("email_daily_time", "18:00"));
        cboDailyHour.setValue(String.valueOf(parts[0]));
        cboDailyMinute.setValue(String.format("%02d", parts[1]));
        cboDailyMeridiem.setValue(parts[2] == 1 ? "PM" : "AM");
    }

    /** Converts stored 24h "HH:MM" into {12h hour, 15-step minute, 0/1 meridiem}. */
    static int[] fromStored24h(String hhmm) {
        // Returns {hour 1–12, minute snapped to 0, 15, 30 or 45, 1 for PM and 0 for AM}. Any parse
        // error or out-of-range part gives 6:00 PM. For example, "00:08" becomes 12, 15, AM, since
        // 8/15 ≈ 0.53 rounds to 1.
        try {
            String[] p = hhmm.split(":");
            int h24 = Integer.parseInt(p[0].trim());
            int min = Integer.parseInt(p[1].trim());
            if (h24 < 0 || h24 > 23 || min < 0 || min > 59) throw new IllegalArgumentException();
            int meridiem = h24 >= 12 ? 1 : 0;          // 1 = PM
            int h12 = h24 % 12; if (h12 == 0) h12 = 12;
            // Minutes from 53 to 59 round up to 60, so they are held at 45; 52 rounds down to 45
            // as well.
            int snapped = Math.round(min / 15f) * 15;  // snap to nearest 15
            if (snapped >= 60) snapped = 45;
            return new int[]{h12, snapped, meridiem};
        } catch (Exception ignored) { return new int[]{6, 0, 1}; } // default 6:00 PM
    }

    /** Converts {12h hour, minute, "AM"/"PM"} → stored 24h "HH:MM". */
    static String toStored24h(int hour12, int minute, String meridiem) {
        // Clamps the hour to 1–12 and the minute to 0–59. Taking hour % 12 makes 12 AM become 00
        // and 12 PM become 12. For example, 12, 30, AM gives "00:30" and 6, 0, PM gives "18:00".
        int h12 = Math.max(1, Math.min(12, hour12));
        int min = Math.max(0, Math.min(59, minute));
        boolean pm = "PM".equalsIgnoreCase(meridiem);
        int h24 = (h12 % 12) + (pm ? 12 : 0);
        return String.format("%02d:%02d", h24, min);
    }

    /**
     * Asks for consent only when email is on with at least one schedule and consent is not already
     * held. Declining clears all three checkboxes and returns before anything is stored, so the
     * previously saved settings remain. Otherwise every field is written and saved.
     */
    @FXML private void saveEmailSettings() {
        boolean wantsEmail = emailEnabled.isSelected()
                          && (dailyEnabled.isSelected() || monthlyEnabled.isSelected());

        // Enabling email reports must be backed by an explicit consent
        if (wantsEmail && !com.bralaria.pos.consent.ConsentManager
                    .getInstance().canSendEmailReports()) {
            if (!promptForEmailConsent()) {
                // Admin declined — leave email reports disabled and reflect that in the UI
                emailEnabled.setSelected(false);
                dailyEnabled.setSelected(false);
                monthlyEnabled.setSelected(false);
                emailSaveStatus.setText(I18n.getInstance()
                        .get("admin.email.consentDeclined",
                             "Email reports remain disabled — consent was declined."));
                emailSaveStatus.setStyle("-fx-text-fill:#e67e22;");
                return;
            }
            com.bralaria.pos.consent.ConsentManager
                    .getInstance().setEmailReportsConsent(true);
        }

        AppConfig cfg = AppConfig.getInstance();
        cfg.set("email_enabled",         emailEnabled.isSelected() ? "true" : "false");
        cfg.set("email_recipient",       emailRecipient.getText().trim());
        cfg.set("email_daily_enabled",   dailyEnabled.isSelected() ? "true" : "false");
        cfg.set("email_monthly_enabled", monthlyEnabled.isSelected() ? "true" : "false");
        DatabaseManager db = DatabaseManager.getInstance();
        // The CC address is a database setting, not an AppConfig key, matching where setupEmailTab
        // reads it.
        db.setSetting("email_cc", emailCc.getText().trim());

        // Save report language
        String sel = emailReportLang.getValue();
        // Chooses the language code by substring in the label; no selection gives en.
        String langCode = sel != null && sel.contains("Sindhi") ? "sd"
                        : sel != null && sel.contains("Urdu")   ? "ur" : "en";
        cfg.set("email.report.language", langCode);

        // Build time string from own hour/minute/AM-PM pickers
        try {
            // A missing or unparseable picker value throws, and the catch then stores the default
            // 18:00.
            int hour12   = Integer.parseInt(cboDailyHour.getValue());
            int minute   = Integer.parseInt(cboDailyMinute.getValue());
            String merid = cboDailyMeridiem.getValue();
            cfg.set("email_daily_time", toStored24h(hour12, minute, merid));
        } catch (Exception ignored) {
            cfg.set("email_daily_time", "18:00");
        }
        cfg.save();
        emailSaveStatus.setText("Email settings saved.");
        emailSaveStatus.setStyle("-fx-text-fill:#27ae60;");
    }

    /**
     * Saves first, so the test reflects the form. It stops early when no SMTP host, username and
     * password are configured. Sending runs on a daemon thread, and the result is shown on the FX
     * thread.
     */
    @FXML private void sendTestEmail() {
        saveEmailSettings(); // save first

        // The effective SMTP account (portal-managed or local) must have a host, username and
        // password. Any other delivery problem surfaces as an exception on the worker thread.
        if (!EmailService.getInstance().isSmtpConfigured()) {
            emailSaveStatus.setText("SMTP not configured. Use Ctrl+Shift+Alt+E (Win) / Cmd+Shift+Option+E (Mac) to set up SMTP credentials.");
            emailSaveStatus.setStyle("-fx-text-fill:#e74c3c;");
            return;
        }

        emailSaveStatus.setText("Sending test email...");
        emailSaveStatus.setStyle("-fx-text-fill:#2980b9;");

        Thread emailThread = new Thread(() -> {
            try {
                EmailService.getInstance().sendTestDirect();
                Platform.runLater(() -> {
                    emailSaveStatus.setText("Test email sent successfully! Check your inbox (and Spam/Promotions tab).");
                    emailSaveStatus.setStyle("-fx-text-fill:#27ae60;");
                });
            } catch (Exception e) {
                // Maps common failures to readable text: a 535 code or "Authentication" gives an
                // app-password hint, connection failures point to host and port, and recipient
                // errors to the address. Any other message is shown as it is, and a null message
                // falls back to the exception class name.
                String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                if (msg.contains("535") || msg.contains("Authentication")) {
                    msg = "Authentication failed. For Gmail: use an App Password " +
                          "(myaccount.google.com → Security → App passwords).";
                } else if (msg.contains("Connection refused") || msg.contains("ConnectException")) {
                    msg = "Cannot connect to SMTP server. Check host/port and internet connection.";
                } else if (msg.contains("Recipient") || msg.contains("recipient")) {
                    msg = "Invalid recipient email address.";
                }
                String finalMsg = msg;
                Platform.runLater(() -> {
                    emailSaveStatus.setText(finalMsg);
                    emailSaveStatus.setStyle("-fx-text-fill:#e74c3c;");
                });
            }
        });
        emailThread.setDaemon(true);
        emailThread.start();
    }

    // ── Reminder Templates ───────────────────────────────────────────────────

    private void setupReminderTab() {
        // Returns early when the template area is absent. Without a stored template, the built-in
        // wording with its brace placeholders is shown.
        if (reminderTemplate == null) return;
        String template = AppConfig.getInstance().get("khata.reminder.template",
            "Assalam o Alaikum {customer_name},\n\n" +
            "This is a friendly reminder from {shop_name}.\n\n" +
            "Your outstanding balance is Rs. {amount}.\n\n" +
            "Please arrange payment at your earliest convenience.\n\n" +
            "Thank you.\n{shop_name}\n{shop_phone}");
        reminderTemplate.setText(template);
    }

    /**
     * Stores the text exactly as typed, without trimming. A save error is shown in red with its
     * message.
     */
    @FXML private void saveReminderTemplate() {
        AppConfig cfg = AppConfig.getInstance();
        cfg.set("khata.reminder.template", reminderTemplate.getText());
        try {
            cfg.save();
            reminderSaveStatus.setText("Template saved successfully!");
        } catch (Exception e) {
            reminderSaveStatus.setText("Save failed: " + e.getMessage());
            reminderSaveStatus.setStyle("-fx-text-fill: red;");
        }
    }

    /**
     * Writes the built-in wording and saves it through saveReminderTemplate, then replaces that
     * method's success text with the reset notice.
     */
    @FXML private void resetReminderTemplate() {
        reminderTemplate.setText(
            "Assalam o Alaikum {customer_name},\n\n" +
            "This is a friendly reminder from {shop_name}.\n\n" +
            "Your outstanding balance is Rs. {amount}.\n\n" +
            "Please arrange payment at your earliest convenience.\n\n" +
            "Thank you.\n{shop_name}\n{shop_phone}");
        saveReminderTemplate();
        reminderSaveStatus.setText("Template reset to default!");
    }

    // ── Installment Reminder Templates ───────────────────────────────────────

    private void setupInstallmentReminderTab() {
        // Returns early when the overdue area is absent. The upcoming area is assumed present
        // whenever the overdue one is.
        if (instRemOverdueTemplate == null) return;
        AppConfig cfg = AppConfig.getInstance();
        instRemOverdueTemplate.setText(cfg.get("installments.reminder.overdueTemplate",
            "Assalam-o-Alaikum {customer_name},\n\n" +
            "This is a friendly reminder that *Rs {overdue_amount}* is overdue on your installment plan *{plan_number}*.\n\n" +
            "Next due date: *{next_due_date}*  (Installment #{next_seq}, Rs {next_due_amount})\n\n" +
            "Plan total: Rs {total}  ·  Paid: Rs {paid}  ·  Remaining: *Rs {remaining}*\n\n" +
            "Please clear it at your earliest convenience. Thank you!\n\n" +
            "{shop_name}\n{shop_phone}"));
        instRemUpcomingTemplate.setText(cfg.get("installments.reminder.upcomingTemplate",
            "Assalam-o-Alaikum {customer_name},\n\n" +
            "This is a friendly reminder that your next installment on plan *{plan_number}* is due on *{next_due_date}*.\n\n" +
            "Amount: *Rs {next_due_amount}*  (Installment #{next_seq} of {num_installments})\n\n" +
            "Plan total: Rs {total}  ·  Paid: Rs {paid}  ·  Remaining: *Rs {remaining}*\n\n" +
            "Please clear it at your earliest convenience. Thank you!\n\n" +
            "{shop_name}\n{shop_phone}"));
    }

    /**
     * Stores both templates as typed and saves them. The status label is optional, so each message
     * is guarded.
     */
    @FXML private void saveInstallmentReminderTemplate() {
        if (instRemOverdueTemplate == null) return;
        AppConfig cfg = AppConfig.getInstance();
        cfg.set("installments.reminder.overdueTemplate",  instRemOverdueTemplate.getText());
        cfg.set("installments.reminder.upcomingTemplate", instRemUpcomingTemplate.getText());
        try {
            cfg.save();
            if (instReminderSaveStatus != null) {
                instReminderSaveStatus.setText("Templates saved successfully!");
                instReminderSaveStatus.setStyle("-fx-text-fill:#27ae60;-fx-font-size:12px;");
            }
        } catch (Exception e) {
            if (instReminderSaveStatus != null) {
                instReminderSaveStatus.setText("Save failed: " + e.getMessage());
                instReminderSaveStatus.setStyle("-fx-text-fill:red;-fx-font-size:12px;");
            }
        }
    }

    /**
     * Writes both built-in templates, saves them through saveInstallmentReminderTemplate, then
     * shows the reset notice instead of that method's success text.
     */
    @FXML private void resetInstallmentReminderTemplate() {
        if (instRemOverdueTemplate == null) return;
        instRemOverdueTemplate.setText(
            "Assalam-o-Alaikum {customer_name},\n\n" +
            "This is a friendly reminder that *Rs {overdue_amount}* is overdue on your installment plan *{plan_number}*.\n\n" +
            "Next due date: *{next_due_date}*  (Installment #{next_seq}, Rs {next_due_amount})\n\n" +
            "Plan total: Rs {total}  ·  Paid: Rs {paid}  ·  Remaining: *Rs {remaining}*\n\n" +
            "Please clear it at your earliest convenience. Thank you!\n\n" +
            "{shop_name}\n{shop_phone}");
        instRemUpcomingTemplate.setText(
            "Assalam-o-Alaikum {customer_name},\n\n" +
            "This is a friendly reminder that your next installment on plan *{plan_number}* is due on *{next_due_date}*.\n\n" +
            "Amount: *Rs {next_due_amount}*  (Installment #{next_seq} of {num_installments})\n\n" +
            "Plan total: Rs {total}  ·  Paid: Rs {paid}  ·  Remaining: *Rs {remaining}*\n\n" +
            "Please clear it at your earliest convenience. Thank you!\n\n" +
            "{shop_name}\n{shop_phone}");
        saveInstallmentReminderTemplate();
        if (instReminderSaveStatus != null) instReminderSaveStatus.setText("Templates reset to default!");
    }

    // ── Backup ───────────────────────────────────────────────────────────────

    @FXML private void exportBackup() {
        // The suggested file name is the shop name with every character outside A–Z, a–z and 0–9
        // replaced by an underscore; for example, "Ali & Sons" becomes "Ali___Sons". An empty shop
        // name falls back to a fixed base name.
        javafx.stage.FileChooser fc = new javafx.stage.FileChooser();
        fc.setTitle("Save Backup");
        fc.getExtensionFilters().add(
            new javafx.stage.FileChooser.ExtensionFilter("SQLite DB", "*.db"));
        String shopName = AppConfig.getInstance().getShopName()
            .replaceAll("[^a-zA-Z0-9]", "_");
        if (shopName.isBlank()) shopName = "billkaro";
        fc.setInitialFileName(shopName + "_backup");
        java.io.File dest = fc.showSaveDialog(null);
        if (dest != null) exportBackupTo(dest);
    }

    /**
     * The snapshot is written into the chosen file's folder and then moved onto the chosen name,
     * replacing any file already there. A failure in either step shows the exception message.
     */
    private void exportBackupTo(java.io.File dest) {
        try {
            // A snapshot of the live database (VACUUM INTO) holds every committed change, including
            // those still in the WAL file; it is then moved to the chosen name.
            java.nio.file.Path snap = DatabaseManager.getInstance()
                .snapshotTo(dest.toPath().toAbsolutePath().getParent(), "billkaro_export");
            java.nio.file.Files.move(snap, dest.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            backupStatus.setText("Backup saved to: " + dest.getName());
        } catch (Exception e) {
            backupStatus.setText("Backup failed: " + e.getMessage());
        }
    }

    /* ════════════════════════════════════════════════════════
       DATA RESET
    ════════════════════════════════════════════════════════ */
    @FXML private void resetDatabase() {
        // Step 1 — standard warning
        Alert warning = new Alert(Alert.AlertType.WARNING);
        // Two gates: a warning whose OK button is relabelled, then a prompt that must equal RESET
        // after trimming. The match is case-sensitive, so "reset" cancels. After the reset, the
        // category, user and stock-alert tables are cleared on screen, since they are not reloaded
        // here.
        warning.setTitle("Reset Database");
        warning.setHeaderText("You are about to erase ALL data");
        warning.setContentText(
            "This will permanently delete:\n\n" +
            "  • All sales and sale history\n" +
            "  • All inventory and products\n" +
            "  • All customers and suppliers\n" +
            "  • All purchase orders\n" +
            "  • All categories and users\n\n" +
            "The database will be reset to its initial state with only the " +
            "default admin account (admin / admin123).\n\n" +
            "License key, email settings, and remote backup credentials will be preserved.\n\n" +
            "This action CANNOT be undone.");
        warning.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        ((Button) warning.getDialogPane().lookupButton(ButtonType.OK))
               .setText("Continue to Confirm");

        warning.showAndWait().filter(b -> b == ButtonType.OK).ifPresent(b -> {
            // Step 2 — require typing RESET to confirm
            TextInputDialog confirm = new TextInputDialog();
            confirm.setTitle("Final Confirmation");
            confirm.setHeaderText("Type  RESET  to confirm");
            confirm.setContentText("Confirmation:");
            confirm.showAndWait().ifPresent(input -> {
                if (!"RESET".equals(input.trim())) {
                    backupStatus.setStyle("-fx-text-fill:#e74c3c;");
                    backupStatus.setText("Reset cancelled — confirmation text did not match.");
                    return;
                }
                try {
                    DatabaseManager.getInstance().resetDatabase();
                    // Clear the tables that are now empty
                    categoriesTable.getItems().clear();
                    usersTable.getItems().clear();
                    if (stockAlertsTable != null) {
                        stockAlertsTable.getItems().clear();
                    }
                    // Offer a cloud choice if remote MySQL backup is configured
                    if (AppConfig.getInstance().isMysqlBackupEnabled()
                            && !AppConfig.getInstance().getMysqlHost().isEmpty()) {
                        // When remote MySQL backup is configured, the cloud choice dialog appears
                        // instead of the plain success message, so the user decides whether to
                        // restore from the cloud or start fresh.
                        showPostResetCloudChoice();
                    } else {
                        backupStatus.setStyle("-fx-text-fill:#27ae60;");
                        backupStatus.setText("Database reset successfully. Please restart the app.");
                    }
                } catch (Exception e) {
                    backupStatus.setStyle("-fx-text-fill:#e74c3c;");
                    backupStatus.setText("Reset failed: " + e.getMessage());
                }
            });
        });
    }

    /**
     * A CONFIRMATION alert offers OK and Cancel. Only OK opens the file chooser, and cancelling
     * the chooser leaves the data untouched.
     */
    @FXML private void importBackup() {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
            "WARNING: This will REPLACE all current data with the backup. This cannot be undone.");
        confirm.showAndWait().ifPresent(btn -> {
            if (btn == ButtonType.OK) {
                FileChooser fc = new FileChooser();
                fc.setTitle("Select Backup File");
                fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("SQLite DB", "*.db"));
                File src = fc.showOpenDialog(null);
                if (src != null) importBackupFrom(src);
            }
        });
    }

    /**
     * Takes a snapshot of the current database into the backups folder, closes the connection,
     * copies the chosen file over the main database file, and reopens it. The connection is closed
     * before the copy so the file is not open while it is overwritten.
     */
    private void importBackupFrom(File src) {
        Path dest = AppConfig.getInstance().getAppDataPath().resolve("billkaro.db");
        Path before = null;
        try {
            // A snapshot of the current database is taken first, so a failed import can put it back.
            before = DatabaseManager.getInstance().snapshotTo(dest.resolveSibling("backups"), "pre_import");
            DatabaseManager.getInstance().close();
            Files.copy(src.toPath(), dest, StandardCopyOption.REPLACE_EXISTING);
            DatabaseManager.getInstance().initialize();
            backupStatus.setText("Import successful. Please restart for full effect.");
        } catch (Exception e) {
            // A failed import puts the snapshot back and reopens it, so the program keeps working
            // on the shop's data as it was.
            try {
                DatabaseManager.getInstance().close();
                // before stays null when the snapshot itself failed. The recovery then reopens
                // whatever file is present, and errors during recovery are ignored so the first
                // error is the one reported.
                if (before != null) Files.copy(before, dest, StandardCopyOption.REPLACE_EXISTING);
                DatabaseManager.getInstance().initialize();
            } catch (Exception ignored) {}
            backupStatus.setText("Import failed: " + e.getMessage());
        }
    }

    /**
     * Creates the logs folder first so there is always a folder to open. Any failure, including a
     * desktop that cannot open folders, is shown in the backup status.
     */
    @FXML private void openLogsFolder() {
        try {
            java.nio.file.Path logDir = AppConfig.getInstance()
                    .getAppDataPath().resolve("logs");
            java.nio.file.Files.createDirectories(logDir);
            java.awt.Desktop.getDesktop().open(logDir.toFile());
        } catch (Exception e) {
            backupStatus.setStyle("-fx-text-fill:#e74c3c;");
            backupStatus.setText("Could not open logs folder: " + e.getMessage());
        }
    }

    /* ════════════════════════════════════════════════════════
       Stock Alert Email (global recipients)
    ════════════════════════════════════════════════════════ */
    @FXML private void saveStockAlertEmail() {
        // Stores both addresses, trimmed, as database settings. The email column of the
        // stock-alert table falls back to stock_alert_to when an alert has no address of its own.
        var db = DatabaseManager.getInstance();
        db.setSetting("stock_alert_to", stockAlertTo.getText().trim());
        db.setSetting("stock_alert_cc", stockAlertCc.getText().trim());
        stockAlertEmailStatus.setText("Stock alert email saved.");
        stockAlertEmailStatus.setStyle("-fx-text-fill:#27ae60;");
    }

    /* ════════════════════════════════════════════════════════
       Stock Alerts Tab
    ════════════════════════════════════════════════════════ */
    private void setupStockAlertsTab() {
        // The columns are bound to ProductStockAlert properties by name. Stock and threshold use
        // custom cells for two-decimal formatting, and Active shows Yes or No in colour.
        saColProduct.setCellValueFactory(new PropertyValueFactory<>("productName"));
        saColUnit.setCellValueFactory(new PropertyValueFactory<>("productUnit"));

        saColStock.setCellValueFactory(new PropertyValueFactory<>("currentStock"));
        // The colour comes from the alert's own isTriggered flag, not from a comparison made here.
        // The row object is looked up by index only to read that flag.
        saColStock.setCellFactory(col -> new javafx.scene.control.TableCell<ProductStockAlert, Double>() {
            @Override protected void updateItem(Double v, boolean empty) {
                super.updateItem(v, empty);
                if (empty || v == null) { setText(null); setStyle(""); return; }
                ProductStockAlert a = getTableView().getItems().get(getIndex());
                setText(String.format("%.2f", v));
                setStyle(a.isTriggered()
                    ? "-fx-text-fill:#e74c3c;-fx-font-weight:bold;"
                    : "-fx-text-fill:#27ae60;");
            }
        });

        saColThreshold.setCellValueFactory(new PropertyValueFactory<>("threshold"));
        saColThreshold.setCellFactory(col -> new javafx.scene.control.TableCell<ProductStockAlert, Double>() {
            @Override protected void updateItem(Double v, boolean empty) {
                super.updateItem(v, empty);
                setText(empty || v == null ? null : String.format("%.2f", v));
            }
        });

        // Show per-alert email, falling back to global recipient
        saColEmail.setCellValueFactory(data -> {
            // Uses the alert's own address when it is not blank. Otherwise it shows "(global)"
            // followed by the stock_alert_to setting, or by email_recipient when that setting is
            // blank. Both settings are read each time a cell value is built.
            String e = data.getValue().getAlertEmail();
            String global = DatabaseManager.getInstance().getSetting("stock_alert_to");
            if (global == null || global.isBlank()) global = com.bralaria.pos.config.AppConfig.getInstance().get("email_recipient", "");
            return new javafx.beans.property.SimpleStringProperty(
                e != null && !e.isBlank() ? e : "(global) " + global);
        });
        saColActive.setCellValueFactory(new PropertyValueFactory<>("active"));
        saColActive.setCellFactory(col -> new javafx.scene.control.TableCell<ProductStockAlert, Boolean>() {
            @Override protected void updateItem(Boolean v, boolean empty) {
                super.updateItem(v, empty);
                if (empty || v == null) { setText(null); return; }
                setText(v ? "Yes" : "No");
                setStyle(v ? "-fx-text-fill:#27ae60;" : "-fx-text-fill:#e74c3c;");
            }
        });

        // Last notification time column
        saColLastSent.setCellValueFactory(data -> {
            // An alert that has never sent a notice shows "Never".
            String ts = data.getValue().getLastNotifiedAt();
            return new javafx.beans.property.SimpleStringProperty(ts != null ? ts : "Never");
        });

        saColActions.setCellFactory(col -> new javafx.scene.control.TableCell<ProductStockAlert, String>() {
            private final javafx.scene.control.Button edit = new javafx.scene.control.Button("Edit");
            private final javafx.scene.control.Button del  = new javafx.scene.control.Button("Delete");
            { edit.setStyle("-fx-font-size:11px;");
              del.setStyle("-fx-font-size:11px;-fx-text-fill:#e74c3c;");
              edit.setOnAction(e -> editStockAlert(getTableView().getItems().get(getIndex())));
              del.setOnAction(e  -> deleteStockAlert(getTableView().getItems().get(getIndex()))); }
            @Override protected void updateItem(String s, boolean empty) {
                super.updateItem(s, empty);
                setGraphic(empty ? null : new javafx.scene.layout.HBox(4, edit, del));
            }
        });

        refreshAlerts();
    }

    private void refreshAlerts() {
        // With any triggered alerts, the status shows their count in red. Otherwise it notes that
        // no alerts exist when the table is empty, or that all products are above threshold, in
        // green.
        stockAlertsTable.getItems().setAll(alertDao.findAll());
        long triggered = stockAlertsTable.getItems().stream()
                .filter(ProductStockAlert::isTriggered).count();
        alertStatus.setText(triggered > 0
            ? triggered + " product(s) currently below threshold."
            : stockAlertsTable.getItems().isEmpty() ? "No alerts configured yet." : "All products above threshold.");
        alertStatus.setStyle(triggered > 0 ? "-fx-text-fill:#e74c3c;" : "-fx-text-fill:#27ae60;");
    }

    @FXML private void addStockAlert() {
        // Only active products are offered in the dialog. The saved alert is written through the
        // DAO and the table reloaded.
        java.util.List<Product> products = productService.findActiveProducts();
        DialogHelper.showStockAlertDialog(null, products, alert -> {
            alertDao.save(alert);
            refreshAlerts();
        });
    }

    private void editStockAlert(ProductStockAlert a) {
        java.util.List<Product> products = productService.findActiveProducts();
        DialogHelper.showStockAlertDialog(a, products, updated -> {
            alertDao.save(updated);
            refreshAlerts();
        });
    }

    /**
     * checkStockAlertsForce returns -1 when SMTP is missing, a positive count of products emailed,
     * or 0. With 0, the count of triggered alerts decides between a send-failure warning and the
     * all-clear message. refreshAlerts runs first so that count comes from fresh rows.
     */
    @FXML private void checkStockAlertsNow() {
        alertStatus.setText("Checking stock alerts...");
        alertStatus.setStyle("-fx-text-fill:#2980b9;");
        Thread alertThread = new Thread(() -> {
            int sent = com.bralaria.pos.email.EmailService.getInstance()
                    .checkStockAlertsForce();
            javafx.application.Platform.runLater(() -> {
                refreshAlerts();
                if (sent == -1) {
                    alertStatus.setText("SMTP not configured. Use Ctrl+Shift+Alt+E (Win) / Cmd+Shift+Option+E (Mac) to set up email credentials.");
                    alertStatus.setStyle("-fx-text-fill:#e67e22;");
                } else if (sent > 0) {
                    alertStatus.setText("Alert email sent for " + sent + " product(s). Check inbox (and Spam folder).");
                    alertStatus.setStyle("-fx-text-fill:#27ae60;");
                } else {
                    long triggered = stockAlertsTable.getItems().stream()
                            .filter(ProductStockAlert::isTriggered).count();
                    if (triggered > 0) {
                        alertStatus.setText(triggered + " product(s) below threshold but email send failed. "
                                + "Check SMTP settings (Ctrl+Shift+Alt+E).");
                        alertStatus.setStyle("-fx-text-fill:#e67e22;");
                    } else {
                        alertStatus.setText("No alerts triggered — all products are above their threshold.");
                        alertStatus.setStyle("-fx-text-fill:#27ae60;");
                    }
                }
            });
        });
        alertThread.setDaemon(true);
        alertThread.start();
    }

    /**
     * A CONFIRMATION alert offers OK and Cancel, and only OK deletes the alert and reloads the
     * table.
     */
    private void deleteStockAlert(ProductStockAlert a) {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
            "Remove stock alert for: " + a.getProductName() + "?");
        confirm.showAndWait().ifPresent(btn -> {
            if (btn == ButtonType.OK) {
                alertDao.delete(a.getId());
                refreshAlerts();
            }
        });
    }

    /* ════════════════════════════════════════════════════════
       LEDGER LABEL SETTINGS
    ════════════════════════════════════════════════════════ */
    /** Defines every row in the ledger label grid. */
    private record LedgerRow(String configPrefix, String labelKey, String labelFallback) {}

    /**
     * Builds the label grids, fills them from config, then sets the five colour pickers. The
     * fallback for each colour matches what resetLedgerLabels writes.
     */
    private void setupLedgerLabelsTab() {
        buildLedgerGrids();
        loadLedgerLabels();
        // Load saved ledger text colours
        AppConfig cfg = AppConfig.getInstance();
        ledgerColorDr.setValue(hexToColor(cfg.ledgerColor("dr",      "#E74C3C")));
        ledgerColorCr.setValue(hexToColor(cfg.ledgerColor("cr",      "#27AE60")));
        ledgerColorSuppCr.setValue(hexToColor(cfg.ledgerColor("supp.cr", "#E67E22")));
        ledgerColorSuppDr.setValue(hexToColor(cfg.ledgerColor("supp.dr", "#27AE60")));
        ledgerColorBal.setValue(hexToColor(cfg.ledgerColor("bal",     "#2980B9")));
    }

    /** Build one GridPane per section: customer, supplier, short-term. */
    private void buildLedgerGrids() {
        // Clears the container and the field map, then builds a header and a grid for each
        // section. Each row gets three fields keyed prefix.lang, so cust.dr gives cust.dr.en,
        // cust.dr.sd and cust.dr.ur. The 7 rows yield 21 fields.
        ledgerFieldsContainer.getChildren().clear();
        ledgerFields.clear();
        I18n i18n = I18n.getInstance();

        // Section definitions: [sectionTitleKey, sectionTitleFallback, rows]
        Object[][] sections = {
            {"admin.ledger.section.customer", "Customer Khata",
             new LedgerRow[]{
                 new LedgerRow("cust.dr",  "admin.ledger.custDr",  "Debit (DR)"),
                 new LedgerRow("cust.cr",  "admin.ledger.custCr",  "Credit (CR)")}},
            {"admin.ledger.section.supplier", "Supplier Khata",
             new LedgerRow[]{
                 new LedgerRow("supp.cr",  "admin.ledger.suppCr",  "Credit (CR)"),
                 new LedgerRow("supp.dr",  "admin.ledger.suppDr",  "Debit (DR)")}},
            {"admin.ledger.section.terms", "Short Terms",
             new LedgerRow[]{
                 new LedgerRow("term.dr",  "admin.ledger.termDr",  "DR Term"),
                 new LedgerRow("term.cr",  "admin.ledger.termCr",  "CR Term"),
                 new LedgerRow("term.bal", "admin.ledger.termBal", "Balance")}},
        };

        // Each entry is {title key, fallback title, rows}, so the casts rely on that order.
        for (Object[] sec : sections) {
            String title = i18n.get((String) sec[0], (String) sec[1]);
            LedgerRow[] rows = (LedgerRow[]) sec[2];

            Label header = new Label(title);
            header.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#2c3e50;");
            header.setPadding(new Insets(6, 0, 0, 0));

            GridPane grid = new GridPane();
            grid.setHgap(10);
            grid.setVgap(8);

            // Column 0 — row label (minimum width, right-aligned)
            ColumnConstraints labelCol = new ColumnConstraints();
            // The label column is at least 100 wide and right-aligned. The three language columns
            // grow equally to fill the remaining width.
            labelCol.setMinWidth(100); labelCol.setHalignment(HPos.RIGHT);
            grid.getColumnConstraints().add(labelCol);
            // Columns 1-3 — one per language (equal-width, fill available space)
            for (int c = 0; c < 3; c++) {
                ColumnConstraints cc = new ColumnConstraints();
                cc.setHgrow(Priority.ALWAYS); cc.setPrefWidth(180);
                grid.getColumnConstraints().add(cc);
            }

            // Header row — language names above each column
            for (int c = 0; c < 3; c++) {
                Label lh = new Label(LANG_HEADERS[c]);
                lh.setStyle("-fx-font-weight:bold;-fx-font-size:12px;-fx-text-fill:#555;");
                GridPane.setColumnIndex(lh, c + 1); GridPane.setRowIndex(lh, 0);
                GridPane.setHalignment(lh, HPos.CENTER);
                grid.getChildren().add(lh);
            }

            // Data rows
            for (int r = 0; r < rows.length; r++) {
                LedgerRow row = rows[r];
                // Data rows start at grid row 1 because row 0 holds the language headers.
                int gridRow = r + 1;

                Label rowLabel = new Label(i18n.get(row.labelKey(), row.labelFallback()) + ":");
                rowLabel.getStyleClass().add("form-label");
                GridPane.setColumnIndex(rowLabel, 0); GridPane.setRowIndex(rowLabel, gridRow);
                grid.getChildren().add(rowLabel);

                for (int c = 0; c < 3; c++) {
                    TextField tf = new TextField();
                    tf.getStyleClass().add("form-field");
                    tf.setPrefWidth(160);
                    GridPane.setColumnIndex(tf, c + 1); GridPane.setRowIndex(tf, gridRow);
                    grid.getChildren().add(tf);
                    // Config key: prefix.lang
                    String configKey = row.configPrefix() + "." + LANGS[c];
                    // The map records every field under its key in creation order, which
                    // loadLedgerLabels and saveLedgerLabels walk through.
                    ledgerFields.put(configKey, tf);
                }
            }

            ledgerFieldsContainer.getChildren().addAll(header, grid);
        }
    }

    /**
     * Reads ledger.<key> for every field, and a missing key shows as empty. For example, the field
     * for cust.dr.en reads ledger.cust.dr.en.
     */
    private void loadLedgerLabels() {
        AppConfig cfg = AppConfig.getInstance();
        for (java.util.Map.Entry<String, TextField> e : ledgerFields.entrySet()) {
            String configKey = e.getKey();
            // Short-term keys stored as ledger.term.dr etc.; others as ledger.cust.dr etc.
            String propKey = configKey.startsWith("term.") ? "ledger." + configKey
                                                           : "ledger." + configKey;
            e.getValue().setText(cfg.get(propKey, ""));
        }
    }

    /**
     * Stores each field trimmed under ledger.<key> and each colour as #RRGGBB, then saves. Open
     * screens pick up the changes when they are loaded again.
     */
    @FXML private void saveLedgerLabels() {
        AppConfig cfg = AppConfig.getInstance();
        for (java.util.Map.Entry<String, TextField> e : ledgerFields.entrySet()) {
            cfg.set("ledger." + e.getKey(), e.getValue().getText().trim());
        }
        // Save ledger text colours
        cfg.set("ledger.color.dr",      colorToHex(ledgerColorDr.getValue()));
        cfg.set("ledger.color.cr",      colorToHex(ledgerColorCr.getValue()));
        cfg.set("ledger.color.supp.cr", colorToHex(ledgerColorSuppCr.getValue()));
        cfg.set("ledger.color.supp.dr", colorToHex(ledgerColorSuppDr.getValue()));
        cfg.set("ledger.color.bal",     colorToHex(ledgerColorBal.getValue()));
        cfg.save();
        ledgerSaved.setText("Ledger labels saved. Changes will apply on next screen load.");
        ledgerSaved.setStyle("-fx-text-fill:#27ae60;");
    }

    /**
     * English defaults come from I18n keys with fallbacks, while the other two languages use fixed
     * strings. Each default is stored, and it is shown when its field exists. The colours return
     * to the same hex values used as fallbacks in setupLedgerLabelsTab, and everything is saved at
     * once.
     */
    @FXML private void resetLedgerLabels() {
        var i18n = I18n.getInstance();
        Map<String, String> defaults = Map.ofEntries(
            Map.entry("cust.dr.en",  i18n.get("admin.ledger.default.custDr",  "Add to Khata")),
            Map.entry("cust.dr.sd",  "\u06aa\u0627\u0679\u064a \u0645\u06be \u0648\u062c\u0647\u0648"),
            Map.entry("cust.dr.ur",  "\u06a9\u06be\u0627\u062a\u06d2 \u0645\u06cc\u06ba \u0688\u0627\u0644\u06cc\u06ba"),
            Map.entry("cust.cr.en",  i18n.get("admin.ledger.default.custCr",  "Receive Payment")),
            Map.entry("cust.cr.sd",  "\u0627\u062f\u0627\u064a\u064a\u06af\u064a \u0648\u0635\u0648\u0644 \u06aa\u0631\u064a\u0648"),
            Map.entry("cust.cr.ur",  "\u0627\u062f\u0627\u0626\u06cc\u06af\u06cc \u0648\u0635\u0648\u0644 \u06a9\u0631\u06cc\u06ba"),
            Map.entry("supp.cr.en",  i18n.get("admin.ledger.default.suppCr",  "Record Purchase")),
            Map.entry("supp.cr.sd",  "\u062e\u0631\u064a\u062f\u0627\u0631\u064a \u062f\u0627\u062e\u0644 \u06aa\u0631\u064a\u0648"),
            Map.entry("supp.cr.ur",  "\u062e\u0631\u06cc\u062f\u0627\u0631\u06cc \u062f\u0631\u062c \u06a9\u0631\u06cc\u06ba"),
            Map.entry("supp.dr.en",  i18n.get("admin.ledger.default.suppDr",  "Make Payment")),
            Map.entry("supp.dr.sd",  "\u0627\u062f\u0627\u064a\u064a\u06af\u064a \u06aa\u0631\u064a\u0648"),
            Map.entry("supp.dr.ur",  "\u0627\u062f\u0627\u0626\u06cc\u06af\u06cc \u06a9\u0631\u06cc\u06ba"),
            Map.entry("term.dr.en",  i18n.get("admin.ledger.default.termDr",  "DR")),
            Map.entry("term.dr.sd",  "\u0688\u064a \u0622\u0631"),
            Map.entry("term.dr.ur",  "\u0688\u06cc \u0622\u0631"),
            Map.entry("term.cr.en",  i18n.get("admin.ledger.default.termCr",  "CR")),
            Map.entry("term.cr.sd",  "\u0633\u064a \u0622\u0631"),
            Map.entry("term.cr.ur",  "\u0633\u06cc \u0622\u0631"),
            Map.entry("term.bal.en", i18n.get("admin.ledger.default.termBal", "Balance")),
            Map.entry("term.bal.sd", "\u0628\u064a\u0644\u0646\u0633"),
            Map.entry("term.bal.ur", "\u0628\u06cc\u0644\u0646\u0633"));
        var cfg = AppConfig.getInstance();
        for (var e : defaults.entrySet()) {
            cfg.set("ledger." + e.getKey(), e.getValue());
            TextField tf = ledgerFields.get(e.getKey());
            if (tf != null) tf.setText(e.getValue());
        }
        cfg.set("ledger.color.dr",       "#E74C3C"); cfg.set("ledger.color.cr",      "#27AE60");
        cfg.set("ledger.color.supp.cr",  "#E67E22"); cfg.set("ledger.color.supp.dr", "#27AE60");
        cfg.set("ledger.color.bal",      "#2980B9");
        cfg.save();
        ledgerColorDr.setValue(hexToColor("#E74C3C"));       ledgerColorCr.setValue(hexToColor("#27AE60"));
        ledgerColorSuppCr.setValue(hexToColor("#E67E22"));   ledgerColorSuppDr.setValue(hexToColor("#27AE60"));
        ledgerColorBal.setValue(hexToColor("#2980B9"));
        ledgerSaved.setText("Ledger labels reset to defaults.");
        ledgerSaved.setStyle("-fx-text-fill:#27ae60;");
    }

    // ── Product Config ───────────────────────────────────────────────────────
    private void setupProductConfigTab() {
        // Every toggle is seeded before its listener is added, so loading saves nothing, and each
        // later change is stored at once. Toggles that use dedicated AppConfig setters (negative
        // stock, POS stock and expiry, installments, multi-unit, vendor SKU) do not call cfg.save
        // here.
        var cfg = AppConfig.getInstance();

        if (advanceSaleToggle != null) {
            advanceSaleToggle.setSelected("true".equals(cfg.get("pos.advance.sale.enabled", "false")));
            // The advance-sale setting is written as "true" or "false" and saved right away. The
            // message colour shows whether it was enabled.
            advanceSaleToggle.selectedProperty().addListener((obs, o, n) -> {
                cfg.set("pos.advance.sale.enabled", n ? "true" : "false");
                cfg.save();
                productConfigSaved.setText("Advance Sale " + (n ? "enabled" : "disabled") + ".");
                productConfigSaved.setStyle(n ? "-fx-text-fill:#8e44ad;" : "-fx-text-fill:#95a5a6;");
            });
        }
        if (negativeStockToggle != null) {
            negativeStockToggle.setSelected(cfg.isNegativeStockSaleEnabled());
            negativeStockToggle.selectedProperty().addListener((obs, o, n) -> {
                cfg.setNegativeStockSaleEnabled(n);
                productConfigSaved.setText("Negative Stock Sale " + (n ? "enabled" : "disabled") + ".");
                productConfigSaved.setStyle(n ? "-fx-text-fill:#c0392b;" : "-fx-text-fill:#95a5a6;");
            });
        }
        if (posShowStockToggle != null) {
            posShowStockToggle.setSelected(cfg.isPosShowStockEnabled());
            posShowStockToggle.selectedProperty().addListener((obs, o, n) -> {
                cfg.setPosShowStockEnabled(n);
                productConfigSaved.setText("POS stock display " + (n ? "enabled" : "hidden") + ".");
                productConfigSaved.setStyle("-fx-text-fill:#2980b9;");
            });
        }
        if (posShowExpiryToggle != null) {
            posShowExpiryToggle.setSelected(cfg.isPosShowExpiryEnabled());
            posShowExpiryToggle.selectedProperty().addListener((obs, o, n) -> {
                cfg.setPosShowExpiryEnabled(n);
                productConfigSaved.setText("POS expiry display " + (n ? "enabled" : "hidden") + ".");
                productConfigSaved.setStyle("-fx-text-fill:#2980b9;");
            });
        }
        if (autoDiscountToggle != null) {
            autoDiscountToggle.setSelected("true".equals(cfg.get("pos.autoDiscount.enabled", "false")));
            autoDiscountToggle.selectedProperty().addListener((obs, o, n) -> {
                cfg.set("pos.autoDiscount.enabled", n ? "true" : "false");
                cfg.save();
                productConfigSaved.setText("Auto Discount " + (n ? "enabled" : "disabled") + ".");
                productConfigSaved.setStyle(n ? "-fx-text-fill:#2980b9;" : "-fx-text-fill:#95a5a6;");
            });
        }
        if (skuAutofillToggle != null) {
            skuAutofillToggle.setSelected("true".equals(cfg.get("feature.product.sku.autofill", "true")));
            skuAutofillToggle.selectedProperty().addListener((obs, o, n) -> {
                cfg.set("feature.product.sku.autofill", n ? "true" : "false");
                cfg.save();
                productConfigSaved.setText("SKU autofill " + (n ? "enabled" : "disabled") + ".");
                productConfigSaved.setStyle("-fx-text-fill:#2980b9;");
            });
        }
        if (barcodeToggle != null) {
            barcodeToggle.setSelected("true".equals(cfg.get("feature.barcode.enabled", "false")));
            // Bulk printing can only be toggled while the barcode addon is on.
            if (barcodeBulkToggle != null) {
                // Bulk printing stays disabled while the barcode addon is off. Because disable is
                // bound, it cannot also be set directly elsewhere.
                barcodeBulkToggle.disableProperty().bind(
                    barcodeToggle.selectedProperty().not());
            }
            barcodeToggle.selectedProperty().addListener((obs, o, n) -> {
                cfg.set("feature.barcode.enabled", n ? "true" : "false");
                cfg.save();
                productConfigSaved.setText(
                    "Barcode addon " + (n ? "enabled — restart screens to see new fields" : "disabled") + ".");
                productConfigSaved.setStyle(n ? "-fx-text-fill:#2980b9;" : "-fx-text-fill:#95a5a6;");
                // Shows or hides the label-printer card straight away, so it follows the addon
                // state without reopening the screen.
                setupLabelPrinterCard();   // refresh the Label Printer card
            });
        }
        if (barcodeBulkToggle != null) {
            barcodeBulkToggle.setSelected("true".equals(cfg.get("feature.barcode.bulk.enabled", "false")));
            barcodeBulkToggle.selectedProperty().addListener((obs, o, n) -> {
                cfg.set("feature.barcode.bulk.enabled", n ? "true" : "false");
                cfg.save();
                productConfigSaved.setText(
                    "Bulk barcode printing " + (n ? "enabled — reopen Inventory to see the button" : "disabled") + ".");
                productConfigSaved.setStyle("-fx-text-fill:#2980b9;");
            });
        }
        if (installmentsToggle != null) {
            installmentsToggle.setSelected(cfg.isInstallmentsEnabled());
            installmentsToggle.selectedProperty().addListener((obs, o, n) -> {
                cfg.setInstallmentsEnabled(n);
                productConfigSaved.setText("Installment plans " + (n
                    ? "enabled — log out and back in (or restart) to see the Installments nav item."
                    : "disabled."));
                productConfigSaved.setStyle(n ? "-fx-text-fill:#2980b9;" : "-fx-text-fill:#95a5a6;");
            });
        }
        if (multiUnitToggle != null) {
            multiUnitToggle.setSelected(cfg.isMultiUnitEnabled());
            multiUnitToggle.selectedProperty().addListener((obs, o, n) -> {
                cfg.setMultiUnitEnabled(n);
                productConfigSaved.setText("Multi-unit sales "
                    + (n ? "enabled — open a product to configure packs." : "disabled."));
                productConfigSaved.setStyle(n ? "-fx-text-fill:#2980b9;" : "-fx-text-fill:#95a5a6;");
            });
        }
        if (vendorSkuToggle != null) {
            vendorSkuToggle.setSelected(cfg.isVendorSkuEnabled());
            vendorSkuToggle.selectedProperty().addListener((obs, o, n) -> {
                cfg.setVendorSkuEnabled(n);
                productConfigSaved.setText("Vendor SKU "
                    + (n ? "enabled — reopen Inventory to see the field and column." : "disabled."));
                productConfigSaved.setStyle(n ? "-fx-text-fill:#2980b9;" : "-fx-text-fill:#95a5a6;");
            });
        }
        if (barcodeLabelSizeCombo != null) {
            barcodeLabelSizeCombo.getItems().setAll(BarcodeLabelLayout.PRESETS);
            barcodeLabelSizeCombo.setConverter(new StringConverter<>() {
                public String toString(BarcodeLabelLayout.LabelPreset p) {
                    return p == null ? "" : p.displayName();
                }
                public BarcodeLabelLayout.LabelPreset fromString(String s) { return null; }
            });

            // Looks up the stored preset id, or the default id when none is stored, and shows that
            // preset.
            String currentId = cfg.get("feature.barcode.label.size", "A4_50x30");
            barcodeLabelSizeCombo.setValue(BarcodeLabelLayout.findById(currentId));

            barcodeLabelSizeCombo.valueProperty().addListener((obs, o, n) -> {
                // A null selection is ignored, so clearing the combo never stores an empty id.
                if (n == null) return;
                cfg.set("feature.barcode.label.size", n.id());
                cfg.save();
                productConfigSaved.setText("Label size set to " + n.displayName() + ".");
                productConfigSaved.setStyle("-fx-text-fill:#2980b9;");
            });
        }
        if (barcodeLabelShowShopName != null) {
            // Shop names print by default. The row holding the name field is shown or hidden
            // together with this checkbox.
            boolean show = "true".equals(cfg.get("feature.barcode.label.show.shopname", "true"));
            barcodeLabelShowShopName.setSelected(show);
            if (barcodeLabelShopNameRow != null) {
                barcodeLabelShopNameRow.setVisible(show);
                barcodeLabelShopNameRow.setManaged(show);
            }
            barcodeLabelShowShopName.selectedProperty().addListener((obs, o, n) -> {
                cfg.set("feature.barcode.label.show.shopname", n ? "true" : "false");
                cfg.save();
                if (barcodeLabelShopNameRow != null) {
                    barcodeLabelShopNameRow.setVisible(n);
                    barcodeLabelShopNameRow.setManaged(n);
                }
                productConfigSaved.setText(n ? "Shop name will be printed on labels." : "Shop name hidden on labels.");
                productConfigSaved.setStyle("-fx-text-fill:#2980b9;");
            });
        }
        if (barcodeLabelShopName != null) {
            barcodeLabelShopName.setText(cfg.get("feature.barcode.label.shopname", ""));
            // Saves only when focus leaves the field, not on every keystroke. An empty value means
            // labels use the branding shop name instead, as testLabelPrint does.
            barcodeLabelShopName.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
                if (isFocused) return;   // save only when focus is lost
                String val = barcodeLabelShopName.getText() == null ? "" : barcodeLabelShopName.getText().trim();
                cfg.set("feature.barcode.label.shopname", val);
                cfg.save();
                productConfigSaved.setText(val.isEmpty()
                    ? "Label shop name reset — branding name will be used."
                    : "Label shop name set to: " + val);
                productConfigSaved.setStyle("-fx-text-fill:#2980b9;");
            });
        }

        // Brands / Units management
        brandColNum.setCellValueFactory(d -> new SimpleStringProperty(
                String.valueOf(brandsTable.getItems().indexOf(d.getValue()) + 1)));
        // Each row's string is its own value. The number column uses indexOf + 1, which relies on
        // the names being unique, as the add handlers enforce.
        brandColName.setCellValueFactory(d -> new SimpleStringProperty(d.getValue()));
        // The action buttons look up their row at click time through getIndex, and edit or delete
        // it by string value.
        brandColActions.setCellFactory(col -> new TableCell<>() {
                private final Button edit = new Button("Edit");
                private final Button del  = new Button("Delete");
                { edit.setStyle("-fx-font-size:11px;-fx-padding:3 8;");
                  del.setStyle("-fx-font-size:11px;-fx-padding:3 8;-fx-text-fill:#e74c3c;");
                  edit.setOnAction(e -> editBrand(getTableView().getItems().get(getIndex())));
                  del.setOnAction(e -> deleteBrand(getTableView().getItems().get(getIndex()))); }
                @Override protected void updateItem(String s, boolean empty) {
                    super.updateItem(s, empty);
                    setGraphic(empty ? null : new HBox(4, edit, del));
                }
            });

        unitColNum.setCellValueFactory(d -> new SimpleStringProperty(
                String.valueOf(unitsTable.getItems().indexOf(d.getValue()) + 1)));
        unitColName.setCellValueFactory(d -> new SimpleStringProperty(d.getValue()));
        unitColActions.setCellFactory(col -> new TableCell<>() {
                private final Button edit = new Button("Edit");
                private final Button del  = new Button("Delete");
                { edit.setStyle("-fx-font-size:11px;-fx-padding:3 8;");
                  del.setStyle("-fx-font-size:11px;-fx-padding:3 8;-fx-text-fill:#e74c3c;");
                  edit.setOnAction(e -> editUnit(getTableView().getItems().get(getIndex())));
                  del.setOnAction(e -> deleteUnit(getTableView().getItems().get(getIndex()))); }
                @Override protected void updateItem(String s, boolean empty) {
                    super.updateItem(s, empty);
                    setGraphic(empty ? null : new HBox(4, edit, del));
                }
            });

        // Fills both tables after their columns are wired.
        loadBrandsAndUnits();
    }

    // ── Brands / Units table helpers ─────────────────────────────────────────
    private void loadBrandsAndUnits() {
        // Clears and refills both tables from the brand and unit lookups.
        var lookup = LookupService.getInstance();
        brandsTable.getItems().clear();
        brandsTable.getItems().addAll(lookup.getValues("lookup.product_brands"));
        unitsTable.getItems().clear();
        unitsTable.getItems().addAll(lookup.getValues("lookup.product_units"));
    }

    /**
     * Stores a copy of the current table rows as the whole brand list, replacing what was stored;
     * table order becomes the stored order.
     */
    private void saveBrandsConfig() {
        LookupService.getInstance().setValues("lookup.product_brands",
                new ArrayList<>(brandsTable.getItems()));
    }

    /**
     * Stores a copy of the current table rows as the whole unit list, replacing what was stored.
     */
    private void saveUnitsConfig() {
        LookupService.getInstance().setValues("lookup.product_units",
                new ArrayList<>(unitsTable.getItems()));
    }

    /**
     * The name is trimmed, and an empty name is ignored without a message. A case-insensitive
     * duplicate is rejected, so "nike" is refused when "Nike" exists. A new name is appended and
     * the whole list saved.
     */
    @FXML private void addBrand() {
        var d = new TextInputDialog();
        d.setTitle("Add Brand");
        d.setHeaderText("Enter brand or company name:");
        d.setContentText("Name:");
        d.showAndWait().ifPresent(name -> {
            String n = name.trim();
            if (n.isEmpty()) return;
            if (brandsTable.getItems().stream().anyMatch(b -> b.equalsIgnoreCase(n))) {
                productConfigSaved.setText("Brand already exists."); productConfigSaved.setStyle("-fx-text-fill:#e74c3c;"); return;
            }
            brandsTable.getItems().add(n);
            saveBrandsConfig();
            productConfigSaved.setText("Brand added: " + n);
            productConfigSaved.setStyle("-fx-text-fill:#27ae60;");
        });
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Products Tab — Brands & Units
    // ═══════════════════════════════════════════════════════════════════════
    // ── Brands ────────────────────────────────────────────────────────────
    private void editBrand(String old) {
        // Ignores an empty name or an unchanged one. The replacement goes in at the old value's
        // index, so the order is kept, and the whole list is then saved.
        TextInputDialog d = new TextInputDialog(old);
        d.setTitle("Edit Brand");
        d.setHeaderText("Update brand or company name:");
        d.setContentText("Name:");
        d.showAndWait().ifPresent(name -> {
            String n = name.trim();
            if (n.isEmpty() || n.equals(old)) return;
            int idx = brandsTable.getItems().indexOf(old);
            if (idx >= 0) {
                brandsTable.getItems().set(idx, n);
                saveBrandsConfig();
                productConfigSaved.setText("Brand updated.");
                productConfigSaved.setStyle("-fx-text-fill:#27ae60;");
            }
        });
    }

    /**
     * Removes the first row equal to the name, then saves the whole list.
     */
    private void deleteBrand(String brand) {
        Alert a = new Alert(Alert.AlertType.CONFIRMATION,
                "Remove brand: " + brand + "?");
        a.showAndWait().ifPresent(btn -> {
            if (btn == ButtonType.OK) {
                brandsTable.getItems().remove(brand);
                saveBrandsConfig();
                productConfigSaved.setText("Brand removed.");
                productConfigSaved.setStyle("-fx-text-fill:#27ae60;");
            }
        });
    }

    // ── Units ─────────────────────────────────────────────────────────────

    @FXML
    private void addUnit() {
        // Same rules as addBrand: trimmed, empty names ignored, and case-insensitive duplicates
        // rejected before the unit is appended and saved.
        TextInputDialog d = new TextInputDialog();
        d.setTitle("Add Unit");
        d.setHeaderText("Enter measurement unit:");
        d.setContentText("Unit:");
        d.showAndWait().ifPresent(name -> {
            String n = name.trim();
            if (n.isEmpty()) return;
            if (unitsTable.getItems().stream().anyMatch(u -> u.equalsIgnoreCase(n))) {
                productConfigSaved.setText("Unit already exists.");
                productConfigSaved.setStyle("-fx-text-fill:#e74c3c;");
                return;
            }
            unitsTable.getItems().add(n);
            saveUnitsConfig();
            productConfigSaved.setText("Unit added: " + n);
            productConfigSaved.setStyle("-fx-text-fill:#27ae60;");
        });
    }

    /**
     * Replaces the unit at the old value's index, keeping order. Empty or unchanged input is
     * ignored.
     */
    private void editUnit(String old) {
        TextInputDialog d = new TextInputDialog(old);
        d.setTitle("Edit Unit");
        d.setHeaderText("Update measurement unit:");
        d.setContentText("Unit:");
        d.showAndWait().ifPresent(name -> {
            String n = name.trim();
            if (n.isEmpty() || n.equals(old)) return;
            int idx = unitsTable.getItems().indexOf(old);
            if (idx >= 0) {
                unitsTable.getItems().set(idx, n);
                saveUnitsConfig();
                productConfigSaved.setText("Unit updated.");
                productConfigSaved.setStyle("-fx-text-fill:#27ae60;");
            }
        });
    }

    /**
     * Removes the first matching row and saves the list.
     */
    private void deleteUnit(String unit) {
        Alert a = new Alert(Alert.AlertType.CONFIRMATION,
                "Remove unit: " + unit + "?");
        a.showAndWait().ifPresent(btn -> {
            if (btn == ButtonType.OK) {
                unitsTable.getItems().remove(unit);
                saveUnitsConfig();
                productConfigSaved.setText("Unit removed.");
                productConfigSaved.setStyle("-fx-text-fill:#27ae60;");
            }
        });
    }

    @FXML
    private void resetUnitsToDefaults() {
        // Resets only the unit lookup to its defaults. Brands are reloaded too but stay as stored.
        Alert a = new Alert(Alert.AlertType.CONFIRMATION,
                "Reset units to default list? Custom units will be removed.");
        a.showAndWait().ifPresent(btn -> {
            if (btn == ButtonType.OK) {
                LookupService.getInstance().resetToDefaults("lookup.product_units");
                loadBrandsAndUnits();
                productConfigSaved.setText("Units reset to defaults.");
                productConfigSaved.setStyle("-fx-text-fill:#27ae60;");
            }
        });
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Security Tab — Role & Permission Editor
    // ═══════════════════════════════════════════════════════════════════════
    private Color hexToColor(String hex) {
        // A colour string that fails to parse gives the default primary colour #1B4332.
        try { return Color.web(hex); } catch (Exception e) { return Color.web("#1B4332"); }
    }
    private String colorToHex(Color color) {
        // Each channel is rounded to 0–255 and opacity is dropped; for example, a red of 0.5
        // becomes 128, written as 80.
        return String.format("#%02X%02X%02X",
                (int)Math.round(color.getRed()   * 255),
                (int)Math.round(color.getGreen() * 255),
                (int)Math.round(color.getBlue()  * 255));
    }

    private void setupRolesTab() {
        // Returns early when the roles table is absent. Selecting a row draws that role's
        // permission grid.
        if (rolesTable == null) return;
        roleColName.setCellValueFactory(new javafx.scene.control.cell.PropertyValueFactory<>("name"));
        roleColDesc.setCellValueFactory(new javafx.scene.control.cell.PropertyValueFactory<>("description"));

        roleColActions.setCellFactory(col -> new TableCell<>() {
            private final Button editBtn = new Button("Edit");
            private final Button delBtn  = new Button("Delete");
            // The box and both buttons are created once per cell and reused. Delete is hidden and
            // takes no space for system roles.
            private final HBox   box     = new HBox(4, editBtn, delBtn);
            {
                editBtn.setStyle("-fx-font-size:11px;-fx-padding:3 8;-fx-cursor:hand;");
                delBtn.setStyle("-fx-font-size:11px;-fx-padding:3 8;-fx-text-fill:#e74c3c;-fx-cursor:hand;");
                editBtn.setOnAction(e -> AdminController.this.editRole(
                        getTableView().getItems().get(getIndex())));
                delBtn.setOnAction(e -> AdminController.this.deleteRole(
                        getTableView().getItems().get(getIndex())));
            }
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Also returns an empty cell when the index lies past the end of the list, which
                // can happen while rows are being replaced.
                if (empty || getIndex() >= getTableView().getItems().size()) { setGraphic(null); return; }
                Role r = getTableView().getItems().get(getIndex());
                delBtn.setVisible(!r.isSystem());
                delBtn.setManaged(!r.isSystem());
                setGraphic(box);
            }
        });

        rolesTable.getSelectionModel().selectedItemProperty().addListener((obs, old, sel) -> {
            if (sel != null) showPermissionGrid(sel);
        });
        refreshRoles();
    }

    private void refreshRoles() {
        if (rolesTable == null) return;
        List<Role> roles = userService.findAllRoles();
        rolesTable.getItems().setAll(roles);
    }

    @FXML
    private void addRole() {
        // The role name is trimmed, upper-cased, and has spaces turned into underscores, so
        // "Senior cashier" becomes SENIOR_CASHIER. A blank name yields no role. After saveRole,
        // every key in Permission.ALL_KEYS is stored as false, so a new role starts with no
        // access.
        String arSecStyle = "-fx-background-color:white;-fx-background-radius:10;-fx-border-color:#E8ECF0;"
                + "-fx-border-radius:10;-fx-border-width:1;-fx-padding:14 16;"
                + "-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";
        String arLblStyle = "-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:#4A5568;";

        Dialog<Role> dialog = new Dialog<>();
        dialog.setTitle("Add Role");
        dialog.setHeaderText(null);

        GridPane grid = new GridPane();
        grid.setHgap(10); grid.setVgap(10);
        TextField nameField = new TextField(); nameField.setPromptText("e.g. Accountant, Cashier");
        TextField descField = new TextField(); descField.setPromptText("Optional description");
        Label ar1 = new Label("Role Name*:"); ar1.setStyle(arLblStyle);
        Label ar2 = new Label("Description:"); ar2.setStyle(arLblStyle);
        grid.add(ar1, 0, 0); grid.add(nameField, 1, 0);
        grid.add(ar2, 0, 1); grid.add(descField, 1, 1);

        Label arHeader = new Label("Role Details");
        arHeader.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#1A202C;"
                + "-fx-border-color:transparent transparent #E2E8F0 transparent;"
                + "-fx-border-width:0 0 1 0;-fx-padding:0 0 4 0;");
        arHeader.setMaxWidth(Double.MAX_VALUE);
        VBox arSection = new VBox(8, arHeader, grid);
        arSection.setStyle(arSecStyle);

        VBox arContent = new VBox(12, arSection);
        arContent.setPadding(new javafx.geometry.Insets(12));
        arContent.setStyle("-fx-background-color:#F0F4F8;");
        dialog.getDialogPane().setContent(arContent);
        dialog.getDialogPane().setStyle("-fx-background-color:#F0F4F8;");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).setStyle(
                "-fx-background-color:linear-gradient(to bottom,#2ECC71,#27AE60);-fx-text-fill:white;"
                + "-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");
        dialog.setResultConverter(btn -> {
            if (btn == ButtonType.OK && !nameField.getText().isBlank()) {
                Role r = new Role();
                r.setName(nameField.getText().trim().toUpperCase().replace(" ", "_"));
                r.setDescription(descField.getText().trim());
                r.setSystem(false);
                r.setActive(true);
                return r;
            }
            return null;
        });
        dialog.showAndWait().ifPresent(role -> {
            userService.saveRole(role);
            java.util.Map<String, Boolean> defaultPerms = new java.util.LinkedHashMap<>();
            for (String key : Permission.ALL_KEYS) defaultPerms.put(key, false);
            // Uses role.getId, so saveRole must have assigned the new id before this line.
            userService.savePermissions(role.getId(), defaultPerms);
            refreshRoles();
            // Selecting the new role opens its permission grid through the table's selection
            // listener.
            rolesTable.getSelectionModel().select(role);
        });
    }

    /**
     * System roles keep their name, since the field is disabled and the converter skips it. The
     * description can always change. A new name for other roles is normalised as in addRole, and
     * the table is reloaded after saving.
     */
    private void editRole(Role role) {
        String erSecStyle = "-fx-background-color:white;-fx-background-radius:10;-fx-border-color:#E8ECF0;"
                + "-fx-border-radius:10;-fx-border-width:1;-fx-padding:14 16;"
                + "-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";
        String erLblStyle = "-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:#4A5568;";

        Dialog<Role> dialog = new Dialog<>();
        dialog.setTitle("Edit Role: " + role.getName());
        dialog.setHeaderText(null);

        GridPane grid = new GridPane();
        grid.setHgap(10); grid.setVgap(10);
        TextField nameField = new TextField(role.getName()); nameField.setDisable(role.isSystem());
        TextField descField = new TextField(role.getDescription() != null ? role.getDescription() : "");
        Label er1 = new Label("Role Name:"); er1.setStyle(erLblStyle);
        Label er2 = new Label("Description:"); er2.setStyle(erLblStyle);
        grid.add(er1, 0, 0); grid.add(nameField, 1, 0);
        grid.add(er2, 0, 1); grid.add(descField, 1, 1);
        if (role.isSystem()) {
            Label sysNote = new Label("(Built-in role — name cannot be changed)");
            sysNote.setStyle("-fx-text-fill:#7f8c8d;-fx-font-size:11px;");
            grid.add(sysNote, 0, 2, 2, 1);
        }

        Label erHeader = new Label("Role Details");
        erHeader.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#1A202C;"
                + "-fx-border-color:transparent transparent #E2E8F0 transparent;"
                + "-fx-border-width:0 0 1 0;-fx-padding:0 0 4 0;");
        erHeader.setMaxWidth(Double.MAX_VALUE);
        VBox erSection = new VBox(8, erHeader, grid);
        erSection.setStyle(erSecStyle);

        VBox erContent = new VBox(12, erSection);
        erContent.setPadding(new javafx.geometry.Insets(12));
        erContent.setStyle("-fx-background-color:#F0F4F8;");
        dialog.getDialogPane().setContent(erContent);
        dialog.getDialogPane().setStyle("-fx-background-color:#F0F4F8;");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).setStyle(
                "-fx-background-color:linear-gradient(to bottom,#2ECC71,#27AE60);-fx-text-fill:white;"
                + "-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");
        dialog.setResultConverter(btn -> {
            if (btn != ButtonType.OK) return null;
            if (!role.isSystem()) role.setName(nameField.getText().trim().toUpperCase().replace(" ", "_"));
            role.setDescription(descField.getText().trim());
            return role;
        });
        dialog.showAndWait().ifPresent(r -> { userService.saveRole(r); refreshRoles(); });
    }

    private void deleteRole(Role role) {
        // Does nothing for system roles. After YES, the role is deleted, the grid and save bar are
        // cleared, and selectedRole becomes null so a later save cannot target the deleted role.
        if (role.isSystem()) return;
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "Delete role \"" + role.getName() + "\"?\nUsers with this role will need to be reassigned.",
                ButtonType.YES, ButtonType.NO);
        confirm.setTitle("Delete Role");
        confirm.showAndWait().ifPresent(btn -> {
            if (btn == ButtonType.YES) {
                userService.deleteRole(role.getId());
                refreshRoles();
                permGrid.getChildren().clear();
                permButtonBar.setVisible(false); permButtonBar.setManaged(false);
                permTitle.setText("Select a role to edit permissions");
                selectedRole = null;
            }
        });
    }

    private void showPermissionGrid(Role role) {
        // Reloads the role by id, so the grid shows the stored permissions rather than the table's
        // copy. It stops if the role is no longer found.
        selectedRole = userService.findRoleById(role.getId());
        if (selectedRole == null) return;
        permTitle.setText("Permissions: " + selectedRole.getName());
        permGrid.getChildren().clear();
        permCheckBoxes.clear();

        // Only the exact name ADMIN counts. Its boxes are all ticked and disabled, and the save
        // bar is hidden.
        boolean isAdmin = "ADMIN".equals(selectedRole.getName());

        if (isAdmin) {
            Label info = new Label("✅  Full access — all permissions always granted for ADMIN role");
            info.setStyle("-fx-text-fill:#27ae60;-fx-font-size:12px;-fx-font-weight:bold;-fx-padding:4 0 8 0;");
            permGrid.getChildren().add(info);
        }

        // ══ 1. Screen Access ════════════════════════════════════════════════
        permGrid.getChildren().add(buildPermCard(
                "📱  Screen Access",
                "Which screens can this role see and navigate to?",
                "#1a73e8", "#e8f0fe", "#c6dafc",
                Permission.SCREEN_KEYS, isAdmin, 2));

        // ══ 2. Sales / POS Operations ═══════════════════════════════════════
        permGrid.getChildren().add(buildPermCard(
                "🛒  Sales Actions",
                "Controls what this role can do on the Sales / POS screen.",
                "#d32f2f", "#fde8e8", "#f5b7b7",
                java.util.List.of(
                        "feature.void_sale",
                        "feature.return_sale",
                        "feature.exchange_sale",
                        "feature.fulfill_advance"
                ), isAdmin, 2));

        // ══ 3. Khata / Ledger Management ════════════════════════════════════
        permGrid.getChildren().add(buildPermCard(
                "📖  Khata / Ledger",
                "Controls editing, deleting, and closing khata entries.",
                "#7b1fa2", "#f3e5f5", "#ce93d8",
                java.util.List.of(
                        "feature.edit_khata_entry",
                        "feature.delete_khata_entry",
                        "feature.view_ledger_audit",
                        "feature.close_customer_khata",
                        "feature.close_supplier_khata"
                ), isAdmin, 2));

        // ══ 4. Data & Visibility ════════════════════════════════════════════
        permGrid.getChildren().add(buildPermCard(
                "🗂  Data & Visibility",
                "Controls data access, revenue visibility, and transaction scope.",
                "#e65100", "#fff3e0", "#ffcc80",
                java.util.List.of(
                        "feature.view_revenue",
                        "feature.view_all_transactions",
                        "feature.delete_customer",
                        "feature.delete_supplier"
                ), isAdmin, 2));

        // ══ 5. Backdate Permissions ═════════════════════════════════════════
        permGrid.getChildren().add(buildPermCard(
                "📅  Backdate Permissions",
                "Allow changing dates on sales, POs, and ledger entries. When OFF, dates default to today.",
                "#8a6d00", "#fffdf5", "#f0c040",
                Permission.DATE_KEYS, isAdmin, 1));

        // ══ 6. Configuration ════════════════════════════════════════════════
        permGrid.getChildren().add(buildPermCard(
                "⚙️  Configuration",
                "Admin-only configuration toggles that affect POS behavior.",
                "#455a64", "#eceff1", "#b0bec5",
                java.util.List.of(
                        "feature.manage_taxes"
                ), isAdmin, 1));

        // ══ 7. Export Permissions ════════════════════════════════════════════
        permGrid.getChildren().add(buildPermCard(
                "📤  Export Permissions",
                "Controls which screens allow PDF / Excel / CSV export.",
                "#00695c", "#e0f2f1", "#80cbc4",
                java.util.List.of(
                        "feature.export_sales",
                        "feature.export_purchase_orders",
                        "feature.export_customers",
                        "feature.export_suppliers",
                        "feature.export_khata",
                        "feature.export_credit",
                        "feature.export_reports",
                        "feature.export_expenses"
                ), isAdmin, 2));

        // Non-admin roles show the save bar, and any previous status is cleared.
        permButtonBar.setVisible(!isAdmin);
        permButtonBar.setManaged(!isAdmin);
        permSaveStatus.setText("");
    }

    /**
     * Builds a styled permission card with a colored header and optional 2-column layout.
     *
     * @param columns 1 = single column, 2 = two columns
     */
    private VBox buildPermCard(String title, String subtitle,
                                String titleColor, String bgColor, String borderColor,
                                java.util.List<String> keys, boolean isAdmin, int columns) {
        // With two or more columns, items fill left to right and wrap by row; for example, 5 keys
        // in 2 columns go to (0,0), (1,0), (0,1), (1,1) and (0,2). Each column takes 100/columns
        // percent of the width. Otherwise the items stack in one list.
        VBox card = new VBox(8);
        card.setStyle("-fx-background-color:" + bgColor + ";-fx-border-color:" + borderColor + ";" +
                      "-fx-border-width:1;-fx-border-radius:10;-fx-background-radius:10;-fx-padding:14 16;");

        Label header = new Label(title);
        header.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:" + titleColor + ";");
        Label desc = new Label(subtitle);
        desc.setStyle("-fx-text-fill:#666;-fx-font-size:11px;");
        desc.setWrapText(true);
        Separator sep = new Separator();
        sep.setStyle("-fx-padding:2 0;");
        card.getChildren().addAll(header, desc, sep);

        if (columns >= 2) {
            GridPane grid = new GridPane();
            grid.setHgap(16);
            grid.setVgap(6);
            int col = 0, row = 0;
            for (String key : keys) {
                VBox item = buildPermItem(key, isAdmin);
                grid.add(item, col, row);
                col++;
                if (col >= columns) { col = 0; row++; }
            }
            for (int i = 0; i < columns; i++) {
                ColumnConstraints cc = new ColumnConstraints();
                cc.setPercentWidth(100.0 / columns);
                cc.setHgrow(Priority.ALWAYS);
                grid.getColumnConstraints().add(cc);
            }
            card.getChildren().add(grid);
        } else {
            VBox list = new VBox(6);
            for (String key : keys) {
                list.getChildren().add(buildPermItem(key, isAdmin));
            }
            card.getChildren().add(list);
        }

        return card;
    }

    /** Builds a single permission checkbox + description. */
    private VBox buildPermItem(String key, boolean isAdmin) {
        // Registers the checkbox in permCheckBoxes, so it is saved. It reads selectedRole, which
        // must be set first. A tooltip is added only when a description exists, but the
        // description label is always added, even when empty.
        CheckBox cb = new CheckBox(Permission.label(key));
        cb.setStyle("-fx-font-size:12px;-fx-font-weight:bold;");
        cb.setSelected(isAdmin || selectedRole.hasPermission(key));
        if (isAdmin) cb.setDisable(true);
        permCheckBoxes.put(key, cb);

        String desc = Permission.description(key);
        if (!desc.isEmpty()) {
            cb.setTooltip(new Tooltip(desc));
        }

        Label descLabel = new Label(desc);
        descLabel.setStyle("-fx-text-fill:#888;-fx-font-size:10px;-fx-padding:0 0 2 20;");
        descLabel.setWrapText(true);

        return new VBox(1, cb, descLabel);
    }

    // ── Taxes tab ─────────────────────────────────────────────────────────────
    private void setupTaxesTab() {
        // Checks the permission once at setup for the add button and the master toggle. The row
        // buttons check it again each time they render, and the handlers check it once more before
        // acting.
        boolean canManage = PermissionManager.getInstance().hasPermission("feature.manage_taxes");
        btnAddTax.setDisable(!canManage);
        taxMasterToggle.setDisable(!canManage);

        taxMasterToggle.setSelected(taxService.isEnabled());
        // Each toggle change is written straight through taxService.setEnabled, without a separate
        // save.
        taxMasterToggle.selectedProperty().addListener((obs, oldVal, newVal) -> {
            taxService.setEnabled(newVal);
            taxesSaved.setText(newVal ? "Taxes enabled." : "Taxes disabled.");
            taxesSaved.setStyle("-fx-text-fill:#27ae60;");
        });

        taxColOrder.setCellValueFactory(new PropertyValueFactory<>("displayOrder"));
        taxColName.setCellValueFactory(new PropertyValueFactory<>("name"));
        // PERCENT shows as Percent; any other rate type shows as Flat.
        taxColType.setCellValueFactory(data -> new SimpleStringProperty(
            "PERCENT".equals(data.getValue().getRateType()) ? "Percent" : "Flat"));
        // Whole rates show without decimals and others with two, with a % sign added for percent
        // taxes; for example, 17 becomes "17%" and a flat 2.5 becomes "2.50".
        taxColRate.setCellValueFactory(data -> {
            Tax t = data.getValue();
            String fmt = t.getRateValue() == Math.floor(t.getRateValue())
                ? String.format("%.0f", t.getRateValue())
                : String.format("%.2f", t.getRateValue());
            return new SimpleStringProperty(
                t.isPercent() ? fmt + "%" : fmt);
        });
        taxColActive.setCellValueFactory(new PropertyValueFactory<>("active"));
        taxColActive.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(Boolean v, boolean empty) {
                super.updateItem(v, empty);
                if (empty || v == null) { setText(null); setStyle(""); return; }
                setText(v ? "Yes" : "No");
                setStyle(v ? "-fx-text-fill:#27ae60;-fx-font-weight:bold;"
                           : "-fx-text-fill:#95a5a6;");
            }
        });
        taxColActions.setCellFactory(col -> new TableCell<>() {
            private final Button up   = new Button("▲");
            private final Button down = new Button("▼");
            private final Button edit = new Button("Edit");
            private final Button del  = new Button("Delete");
            {
                up.setStyle("-fx-font-size:10px;");
                down.setStyle("-fx-font-size:10px;");
                edit.setStyle("-fx-font-size:11px;");
                del.setStyle("-fx-font-size:11px;-fx-text-fill:#e74c3c;");
                // Up and down pass the cell's current index, and moveTax swaps with the
                // neighbouring row.
                up.setOnAction(e -> moveTax(getIndex(), -1));
                down.setOnAction(e -> moveTax(getIndex(), 1));
                edit.setOnAction(e -> editTax(getTableView().getItems().get(getIndex())));
                del.setOnAction(e -> deleteTax(getTableView().getItems().get(getIndex())));
            }
            @Override protected void updateItem(String s, boolean empty) {
                super.updateItem(s, empty);
                if (empty) { setGraphic(null); return; }
                boolean canEdit = PermissionManager.getInstance().hasPermission("feature.manage_taxes");
                // Up is disabled on the first row and down on the last, so a move never goes past
                // either end.
                up.setDisable(!canEdit || getIndex() == 0);
                down.setDisable(!canEdit || getIndex() == getTableView().getItems().size() - 1);
                edit.setDisable(!canEdit);
                del.setDisable(!canEdit);
                setGraphic(new HBox(4, up, down, edit, del));
            }
        });
        refreshTaxes();
    }

    private void refreshTaxes() {
        // Replaces the rows with every tax from the service.
        taxesTable.getItems().setAll(taxService.findAll());
    }

    @FXML private void addTax() {
        if (!PermissionManager.getInstance().hasPermission("feature.manage_taxes")) return;
        showTaxDialog(null);
    }

    private void editTax(Tax t) {
        if (!PermissionManager.getInstance().hasPermission("feature.manage_taxes")) return;
        showTaxDialog(t);
    }

    private void deleteTax(Tax t) {
        if (!PermissionManager.getInstance().hasPermission("feature.manage_taxes")) return;
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
            "Delete tax \"" + t.getName() + "\"?\n\nHistorical receipts keep their snapshot of this tax.");
        confirm.setHeaderText("Delete Tax");
        confirm.showAndWait().ifPresent(btn -> {
            if (btn == ButtonType.OK) {
                taxService.delete(t.getId());
                refreshTaxes();
                taxesSaved.setText("Deleted.");
                taxesSaved.setStyle("-fx-text-fill:#27ae60;");
            }
        });
    }

    /**
     * Ignores targets outside the list. Otherwise it swaps the stored order of the two rows,
     * reloads, and selects the moved row at its new index. For example, index 2 with delta -1
     * swaps it with row 1.
     */
    private void moveTax(int index, int delta) {
        if (!PermissionManager.getInstance().hasPermission("feature.manage_taxes")) return;
        ObservableList<Tax> items = taxesTable.getItems();
        int target = index + delta;
        if (target < 0 || target >= items.size()) return;
        taxService.swapOrder(items.get(index).getId(), items.get(target).getId());
        refreshTaxes();
        taxesTable.getSelectionModel().select(target);
    }

    /**
     * One dialog serves add and edit. Rates show without decimals when whole and with two decimals
     * otherwise. Save stays disabled while the inputs are invalid, and the chosen tax is saved
     * with the current user's id.
     */
    private void showTaxDialog(Tax existing) {
        Dialog<Tax> dlg = new Dialog<>();
        dlg.setTitle(existing == null ? "Add Tax" : "Edit Tax");
        dlg.setHeaderText(existing == null
            ? "Define a new tax line. POS applies all active rows in order."
            : "Edit \"" + existing.getName() + "\". Existing receipts keep their snapshot.");
        ButtonType saveBtn = new ButtonType("Save", ButtonBar.ButtonData.OK_DONE);
        dlg.getDialogPane().getButtonTypes().addAll(saveBtn, ButtonType.CANCEL);

        TextField nameField = new TextField(existing == null ? "" : existing.getName());
        nameField.setPromptText("GST 17%");

        ToggleGroup typeGroup = new ToggleGroup();
        RadioButton rbPercent = new RadioButton("Percent (%)");
        RadioButton rbFlat    = new RadioButton("Flat amount");
        rbPercent.setToggleGroup(typeGroup);
        rbFlat.setToggleGroup(typeGroup);
        if (existing == null || existing.isPercent()) rbPercent.setSelected(true);
        else                                          rbFlat.setSelected(true);

        TextField rateField = new TextField(existing == null ? "" :
            existing.getRateValue() == Math.floor(existing.getRateValue())
                ? String.format("%.0f", existing.getRateValue())
                : String.format("%.2f", existing.getRateValue()));
        rateField.setPromptText("17");

        CheckBox activeBox = new CheckBox("Active");
        activeBox.setSelected(existing == null || existing.isActive());

        Label errorLabel = new Label();
        errorLabel.setStyle("-fx-text-fill:#e74c3c;-fx-font-size:11px;");

        GridPane grid = new GridPane();
        grid.setHgap(10); grid.setVgap(10); grid.setStyle("-fx-padding:14;");
        grid.add(new Label("Name:"), 0, 0); grid.add(nameField, 1, 0);
        grid.add(new Label("Type:"), 0, 1);
        HBox typeBox = new HBox(12, rbPercent, rbFlat);
        grid.add(typeBox, 1, 1);
        grid.add(new Label("Rate:"), 0, 2); grid.add(rateField, 1, 2);
        grid.add(new Label(""),      0, 3); grid.add(activeBox, 1, 3);
        grid.add(errorLabel,         0, 4, 2, 1);
        dlg.getDialogPane().setContent(grid);

        // Disable save until inputs are valid.
        Node saveNode = dlg.getDialogPane().lookupButton(saveBtn);
        // Runs on every name, rate or type change and once at start. It shows the first error and
        // disables Save until validateDialogInputs returns null.
        Runnable validate = () -> {
            String err = validateDialogInputs(nameField.getText(), rateField.getText(), rbPercent.isSelected());
            errorLabel.setText(err == null ? "" : err);
            saveNode.setDisable(err != null);
        };
        nameField.textProperty().addListener((o, a, b) -> validate.run());
        rateField.textProperty().addListener((o, a, b) -> validate.run());
        typeGroup.selectedToggleProperty().addListener((o, a, b) -> validate.run());
        validate.run();

        dlg.setResultConverter(btn -> {
            if (btn != saveBtn) return null;
            Tax t = existing != null ? existing : new Tax();
            t.setName(nameField.getText().trim());
            t.setRateType(rbPercent.isSelected() ? "PERCENT" : "FLAT");
            // A parse failure falls back to 0, although validation keeps Save disabled for text
            // that is not a number.
            try { t.setRateValue(Double.parseDouble(rateField.getText().trim())); }
            catch (NumberFormatException ex) { t.setRateValue(0); }
            t.setActive(activeBox.isSelected());
            return t;
        });

        dlg.showAndWait().ifPresent(t -> {
            try {
                // Errors thrown by save as IllegalArgumentException are shown in an error alert.
                // The table is reloaded only after a successful save.
                int currentUserId = SessionManager.getInstance().getCurrentUser().getId();
                taxService.save(t, currentUserId);
                refreshTaxes();
                taxesSaved.setText(existing == null ? "Tax added." : "Saved.");
                taxesSaved.setStyle("-fx-text-fill:#27ae60;");
            } catch (IllegalArgumentException ex) {
                new Alert(Alert.AlertType.ERROR, ex.getMessage()).showAndWait();
            }
        });
    }

    /**
     * Validates the tax dialog inputs.
     * Returns an error message string, or null if valid.
     */
    private static String validateDialogInputs(String name, String rateStr, boolean isPercent) {
        // Checks in order: a name is required, the rate must parse as a number, be greater than 0,
        // and stay at 100 or below for percent. For example, 150 is rejected as a percent but
        // accepted as a flat amount, and 0 is rejected either way.
        if (name == null || name.trim().isEmpty()) return "Name is required.";
        double v;
        try { v = Double.parseDouble(rateStr.trim()); }
        catch (NumberFormatException ex) { return "Rate must be a number."; }
        if (v <= 0) return "Rate must be greater than 0.";
        if (isPercent && v > 100) return "Percent cannot exceed 100.";
        return null;
    }

    // ── Role Permissions tab ──────────────────────────────────────────────────
    @FXML
    private void saveRolePermissions() {
        // Does nothing without a selected role. It saves the state of exactly the checkboxes on
        // screen, then clears the PermissionManager cache so later permission checks read the new
        // values.
        if (selectedRole == null) return;
        Map<String, Boolean> perms = new LinkedHashMap<>();
        for (Map.Entry<String, CheckBox> entry : permCheckBoxes.entrySet()) {
            perms.put(entry.getKey(), entry.getValue().isSelected());
        }
        userService.savePermissions(selectedRole.getId(), perms);
        PermissionManager.getInstance().clearCache();
        permSaveStatus.setText("Permissions saved.");
    }
}
