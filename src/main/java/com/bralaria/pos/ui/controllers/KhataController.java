/*
 * Drives a two-tab ledger screen: customers are handled through CreditService and suppliers
 * through SupplierLedgerService, and each tab pairs a searchable party list with a date-ranged
 * transaction table. Selecting a row in a list calls loadCustomerLedger or loadSupplierLedger,
 * which query transactions for the stored from/to strings, may put a synthetic opening-balance row
 * first, and enable that tab's action buttons. Payment, debit, purchase, edit and delete actions
 * collect input through a dialog and call the service. They then widen the date range to cover the
 * new entry, reload the party list, reselect the same party by id, and recompute the header
 * totals. initialize must run first: it sets the date fields, builds the columns and list
 * bindings, and starts a background load that fills both lists and the header cards. Print, PDF
 * and Excel output are all built from the rows the ledger table holds at that moment, so they
 * follow the range and column filter on screen.
 */
package com.bralaria.pos.ui.controllers;

import com.bralaria.pos.app.SessionManager;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.i18n.I18n;
import com.bralaria.pos.model.CreditTransaction;
import com.bralaria.pos.model.Customer;
import com.bralaria.pos.model.Supplier;
import com.bralaria.pos.model.SupplierTransaction;
import com.bralaria.pos.service.CreditService;
import com.bralaria.pos.service.CustomerService;
import com.bralaria.pos.service.SaleService;
import com.bralaria.pos.service.SupplierLedgerService;
import com.bralaria.pos.util.AmountField;
import com.bralaria.pos.util.CurrencyUtil;
import com.bralaria.pos.util.DateFormatUtil;
import com.bralaria.pos.util.DateTimePickerHelper;
import com.bralaria.pos.util.FinancialYearHelper;
import com.bralaria.pos.util.IconHelper;
import com.bralaria.pos.util.LedgerHelper;
import com.bralaria.pos.util.PaymentReceiptDialog;
import com.bralaria.pos.util.ShortcutAware;

import java.io.FileOutputStream;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Customer and supplier Khata (ledger) screen controller.
 */
public class KhataController implements ShortcutAware {

    /**
     * Written to only on two paths: the Excel export catch blocks log a warning, and the
     * plan-aware payment path logs how many installments a payment touched.
     */
    private static final Logger LOG = Logger.getLogger(KhataController.class.getName());

    // ── Header stats ───────────────────────────────────────────────
    @FXML private Label statCustomerBaki;
    /**
     * Despite its name, this label gets a fixed subtitle string in loadStats and the async loader,
     * not a customer count.
     */
    @FXML private Label statCustomerCount;
    @FXML private Label statCompanyDena;
    @FXML private Label statSupplierCount;
    @FXML private Label statMahineWala;
    @FXML private Label statNetPosition;
    @FXML private Label statCustomerBakiTitle;
    @FXML private Label statCompanyDenaTitle;
    @FXML private Label statMahineWalaTitle;
    @FXML private Label statMahineWalaSub;
    @FXML private Label statNetPositionTitle;
    @FXML private Label statNetPositionSub;
    @FXML private Label custInfoBalanceLabel;
    @FXML private Label suppInfoBalanceLabel;

    // ── Customer tab ───────────────────────────────────────────────
    @FXML private TextField                    customerSearch;
    /**
     * Its items are always filteredCustomers, set once in setupCustomerTab; later changes go
     * through allCustomers and the filter predicate, never through setItems.
     */
    @FXML private TableView<Customer>          customerListTable;
    @FXML private TableColumn<Customer,String> custColName;
    @FXML private TableColumn<Customer,String> custColBalance;
    @FXML private Label                        custInfoName;
    @FXML private Label                        custInfoPhone;
    @FXML private Label                        custBigBalance;
    @FXML private Label                        custRangeLabel;

    // ── Products Profit ────────────────────────────────────────
    @FXML private Label custProductsProfitLabel;
    @FXML private Label custProductsProfit;

    // ── Ledger table for selected customer ─────────────────────────
    @FXML private DatePicker custFromDate;
    @FXML private DatePicker custToDate;
    /**
     * Holds the rows shown for the selected customer, with an optional synthetic OPENING_BAL row
     * first; the print, PDF and Excel builders read their rows straight from here.
     */
    @FXML private TableView<CreditTransaction>         custLedgerTable;
    @FXML private TableColumn<CreditTransaction,String> custColDate;
    @FXML private TableColumn<CreditTransaction,String> custColType;
    @FXML private TableColumn<CreditTransaction,String> custColInvoice;
    @FXML private TableColumn<CreditTransaction,String> custColBatch;
    @FXML private TableColumn<CreditTransaction,String> custColDesc;
    @FXML private TableColumn<CreditTransaction,String> custColDebit;    // DR
    @FXML private TableColumn<CreditTransaction,String> custColCredit;   // CR
    @FXML private TableColumn<CreditTransaction,String> custColBal;      // Baki/Jama
    @FXML private TableColumn<CreditTransaction,String> custColCreatedAudit;
    @FXML private TableColumn<CreditTransaction,String> custColUpdatedAudit;
    /**
     * When the user has the audit permission, the visibility of both audit columns is bound to
     * this box; without it, the box is hidden and removed from layout.
     */
    @FXML private CheckBox                              custAuditToggle;

    @FXML private Button btnReceivePayment;
    @FXML private Button btnAddToKhata;
    @FXML private Button btnPrintCust;
    @FXML private Button btnExportPdfCust;
    @FXML private Button btnExportExcelCust;
    /**
     * Its text and colour are set only by refreshToggleBtn, from the selected customer's active
     * flag, so they change each time a customer is loaded.
     */
    @FXML private Button btnToggleKhata;
    @FXML private Button btnReminder;

    // ── Supplier tab ───────────────────────────────────────────────
    @FXML private TextField                      supplierSearch;
    @FXML private TableView<Supplier>            supplierListTable;
    @FXML private TableColumn<Supplier,String>   suppColName;
    @FXML private TableColumn<Supplier,String>   suppColBalance;
    @FXML private Label  suppInfoName;
    @FXML private Label  suppInfoPhone;
    @FXML private Label  suppBigBalance;
    @FXML private Label  suppRangeLabel;
    @FXML private DatePicker suppFromDate;
    @FXML private DatePicker suppToDate;

    @FXML private TableView<SupplierTransaction>           suppLedgerTable;
    @FXML private TableColumn<SupplierTransaction,String>  suppColDate;
    @FXML private TableColumn<SupplierTransaction,String>  suppColType;
    @FXML private TableColumn<SupplierTransaction,String>  suppColInvoice;
    @FXML private TableColumn<SupplierTransaction,String>  suppColBatch;
    @FXML private TableColumn<SupplierTransaction,String>  suppColDesc;
    @FXML private TableColumn<SupplierTransaction,String>  suppColMaal;
    @FXML private TableColumn<SupplierTransaction,String>  suppColPayment;
    @FXML private TableColumn<SupplierTransaction,String>  suppColBal;
    @FXML private TableColumn<SupplierTransaction,String>  suppColCreatedAudit;
    @FXML private TableColumn<SupplierTransaction,String>  suppColUpdatedAudit;
    @FXML private CheckBox                                 suppAuditToggle;

    @FXML private Button btnMakePayment;
    @FXML private Button btnRecordPurchase;
    @FXML private Button btnPrintSupp;
    @FXML private Button btnExportPdfSupp;
    @FXML private Button btnExportExcelSupp;

    // ── Services ───────────────────────────────────────────────────
    private final CreditService           creditService         = new CreditService();
    /**
     * Used only to flip a customer's active flag in toggleKhata; all balance and transaction reads
     * go through creditService.
     */
    private final CustomerService         customerService       = new CustomerService();
    private final SupplierLedgerService   supplierLedgerService = new SupplierLedgerService();
    /**
     * Serves two reads: the per-customer product profit shown below the ledger, and the sale
     * record opened by a row's View button.
     */
    private final SaleService             saleService           = new SaleService();
    /**
     * Used only by viewSuppEntry to load the purchase order linked to a supplier ledger row.
     */
    private final com.bralaria.pos.service.PurchaseOrderService poService
            = new com.bralaria.pos.service.PurchaseOrderService();
    /**
     * Counts and lists a customer's active plans for the payment dialog, allocates payments to
     * plans, and backs the guard that blocks editing or deleting plan-linked entries.
     */
    private final com.bralaria.pos.service.InstallmentService installmentService
            = new com.bralaria.pos.service.InstallmentService();

    // i18n instance — use i18n.get("key", "fallback") in applyI18n()
    private final I18n i18n = I18n.getInstance();

    // ── State ──────────────────────────────────────────────────────
    private ObservableList<Customer>  allCustomers;
    /**
     * Wraps allCustomers and is what the list table shows; filterCustomers swaps its predicate,
     * and it starts with a pass-all predicate so every customer appears before any search.
     */
    private FilteredList<Customer>    filteredCustomers;
    /**
     * Null until the first list selection; every customer action starts with a null check on it,
     * and loadCustomerLedger replaces it with the fresh object after each refresh.
     */
    private Customer  selectedCustomer;

    private ObservableList<Supplier>  allSuppliers;
    /**
     * Supplier counterpart of filteredCustomers, with its predicate replaced by filterSuppliers.
     */
    private FilteredList<Supplier>    filteredSuppliers;
    /**
     * Null until a supplier row is selected; the supplier action handlers return early while it is
     * null.
     */
    private Supplier  selectedSupplier;

    /**
     * Range bounds kept as ISO strings from LocalDate.toString, which the loaders pass to the
     * services; they change only in initialize, the filter handlers and the expand helpers, so a
     * picker edit has no effect until filterCustLedger copies it over.
     */
    private String custFrom;
    private String custTo;
    private String suppFrom;
    private String suppTo;

    // Date column filter toggles (added dynamically)
    private javafx.scene.control.ComboBox<String> custDateColCombo;
    /**
     * Created in code rather than FXML; its value "Created Date" makes loadSupplierLedger query by
     * creation time, and any other value queries by transaction date.
     */
    private javafx.scene.control.ComboBox<String> suppDateColCombo;

    // ── Default WhatsApp reminder template ──
    private static final String DEFAULT_REMINDER =
            "Assalam o Alaikum {customer_name},\n" +
            "\n" +
            "This is a friendly reminder from {shop_name}.\n" +
            "\n" +
            "Your outstanding balance is Rs. {amount}.\n" +
            "\n" +
            "Please arrange payment at your earliest convenience.\n" +
            "\n" +
            "Thank you.\n" +
            "{shop_name}\n" +
            "{shop_phone}";

    // ── Init ───────────────────────────────────────────────────────
    @FXML
    public void initialize() {
        // Date formatting is applied to all four pickers before their values are set below.
        DateFormatUtil.applyToDatePickers(custFromDate, custToDate, suppFromDate, suppToDate);
        LocalDate today = LocalDate.now();
        // With the financial-year feature on, both tabs open on the current financial year;
        // otherwise they open on the current month, so mid-month the range runs from day 1 to
        // today.
        LocalDate rangeStart = FinancialYearHelper.isEnabled()
                ? FinancialYearHelper.currentFyStart() : today.withDayOfMonth(1);
        // Picker and string field are set together because the ledger loaders read only the
        // strings; setting the picker alone would leave the query range unset.
        custFromDate.setValue(rangeStart); custToDate.setValue(today);
        custFrom = rangeStart.toString(); custTo = today.toString();
        suppFromDate.setValue(rangeStart); suppToDate.setValue(today);
        suppFrom = rangeStart.toString(); suppTo = today.toString();

        // Add date column combos dynamically
        addDateColumnCombos();

        // Must run before loadKhataDataAsync, because it creates allCustomers and allSuppliers;
        // the background task's success handler calls setAll on them.
        setupCustomerTab();
        setupSupplierTab();

        // Every action button stays disabled until a party is selected, since each handler needs
        // selectedCustomer or selectedSupplier.
        disableCustButtons();
        disableSuppButtons();

        // The lists and header cards fill in later on the JavaFX thread, once the background task
        // succeeds; until then both lists are empty.
        loadKhataDataAsync();

        // ── Column resize policies: lists constrained, ledgers unconstrained ──
        customerListTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // Ledger tables keep their own column widths and scroll sideways, while the two list
        // tables stretch their columns to the table width.
        custLedgerTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        supplierListTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        suppLedgerTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);

        // Runs after the tab setup because it sets the audit column headers and calls
        // refreshToggleBtn, which returns early while no customer is selected.
        applyI18n();
        // Registers the same method as a language-change callback, so every label, tooltip and
        // button text here is rebuilt on each change.
        i18n.addChangeListener(this::applyI18n);
    }

    // ── Add Transaction/Created date column combos ──────────────────
    private void addDateColumnCombos() {
        // Offers two ways to filter by date; loadCustomerLedger maps "Created Date" to the service
        // argument "CREATED" and anything else to "TRANSACTION".
        custDateColCombo = new javafx.scene.control.ComboBox<>();
        custDateColCombo.getItems().setAll("Transaction Date", "Created Date");
        custDateColCombo.setValue("Transaction Date");
        custDateColCombo.setPrefWidth(135);
        custDateColCombo.setStyle("-fx-font-size:11px;");
        // Switching the date column re-queries only when a customer is selected; with none
        // selected, the choice is simply read on the next load.
        custDateColCombo.setOnAction(e -> {
            if (selectedCustomer != null) loadCustomerLedger(selectedCustomer);
        });
        // Insert into custFromDate's HBox (before custFromDate)
        var custParent = custFromDate.getParent();
        // The combo and the financial-year button are inserted only when the from-date picker sits
        // directly in an HBox; otherwise the combo is created and works but is never shown.
        if (custParent instanceof javafx.scene.layout.HBox custRow) {
            int idx = custRow.getChildren().indexOf(custFromDate);
            // indexOf returns -1 when the picker is not a direct child, and the guard skips
            // insertion in that case.
            if (idx >= 0) custRow.getChildren().add(idx, custDateColCombo);
            // Insert FY button if FY enabled
            if (FinancialYearHelper.isEnabled()) {
                // The button shows the current financial-year label and runs custThisFy. It is
                // inserted two places before the end of the row, counted after the combo was
                // added: a row that held five children now has six, so the button goes in at index
                // 4.
                javafx.scene.control.Button custFyBtn = new javafx.scene.control.Button(
                        FinancialYearHelper.currentFyLabel());
                custFyBtn.setStyle("-fx-background-color:#1565C0;-fx-text-fill:white;-fx-font-size:10px;-fx-padding:4 8;-fx-background-radius:4;-fx-cursor:hand;");
                custFyBtn.setOnAction(e -> custThisFy());
                // Insert before the last 2 children
                custRow.getChildren().add(custRow.getChildren().size() - 2, custFyBtn);
            }
        }

        // Same setup as the customer combo, but it reloads the supplier ledger and feeds
        // loadSupplierLedger's date-column choice.
        suppDateColCombo = new javafx.scene.control.ComboBox<>();
        suppDateColCombo.getItems().setAll("Transaction Date", "Created Date");
        suppDateColCombo.setValue("Transaction Date");
        suppDateColCombo.setPrefWidth(135);
        suppDateColCombo.setStyle("-fx-font-size:11px;");
        suppDateColCombo.setOnAction(e -> {
            if (selectedSupplier != null) loadSupplierLedger(selectedSupplier);
        });
        var suppParent = suppFromDate.getParent();
        // Same HBox check as the customer row; a different parent layout leaves the supplier combo
        // and button out of the scene.
        if (suppParent instanceof javafx.scene.layout.HBox suppRow) {
            int idx = suppRow.getChildren().indexOf(suppFromDate);
            if (idx >= 0) suppRow.getChildren().add(idx, suppDateColCombo);
            if (FinancialYearHelper.isEnabled()) {
                javafx.scene.control.Button suppFyBtn = new javafx.scene.control.Button(
                        FinancialYearHelper.currentFyLabel());
                suppFyBtn.setStyle("-fx-background-color:#1565C0;-fx-text-fill:white;-fx-font-size:10px;-fx-padding:4 8;-fx-background-radius:4;-fx-cursor:hand;");
                suppFyBtn.setOnAction(e -> suppThisFy());
                // Same size-minus-two placement as the customer row, so the button lands before
                // that row's last two children.
                suppRow.getChildren().add(suppRow.getChildren().size() - 2, suppFyBtn);
            }
        }
    }

    private void applyI18n() {
        // Button texts for the four ledger actions come from cfg.ledgerLabel, given the translated
        // string as its fallback.
        AppConfig cfg = AppConfig.getInstance();
        // ── Customer tab ──────────────────────────────────────────
        btnReceivePayment.setText(cfg.ledgerLabel("cust.cr", i18n.get("khata.cust.receivePayment", "Receive Payment")));
        btnAddToKhata.setText(cfg.ledgerLabel("cust.dr", i18n.get("khata.cust.addToKhata", "Add to Khata")));
        btnReminder.setText(i18n.get("khata.reminder.btn", "Reminder"));
        // Icons are set by passing an SVG path string to IconHelper; the same path strings are
        // reused across buttons and labels.
        IconHelper.setButtonIcon(btnReminder,
                "M6.6 10.8c1.4 2.8 3.8 5.1 6.6 6.6l2.2-2.2c.3-.3.7-.4 1-.2 1.1.4 2.3.6 3.6.6.6 0 1 .4 1 1V20c0 .6-.4 1-1 1C10.6 21 3 13.4 3 4c0-.6.4-1 1-1h3.5c.6 0 1 .4 1 1 0 1.3.2 2.5.6 3.6.1.3 0 .7-.2 1l-2.3 2.2z");
        btnPrintCust.setText(i18n.get("khata.cust.printStatement", "Print"));
        IconHelper.setButtonIcon(btnPrintCust,
                "M19 8H5c-1.7 0-3 1.3-3 3v6h4v4h12v-4h4v-6c0-1.7-1.3-3-3-3zm-3 11H8v-5h8v5zm3-7c-.6 0-1-.4-1-1s.4-1 1-1 1 .4 1 1-.4 1-1 1zm-1-9H6v4h12V3z");
        btnExportPdfCust.setText("PDF");
        IconHelper.setButtonIcon(btnExportPdfCust,
                "M14 2H6c-1.1 0-2 .9-2 2v16c0 1.1.9 2 2 2h12c1.1 0 2-.9 2-2V8l-6-6zm-1 2l5 5h-5V4zM6 20V4h6v7h6v9H6z");
        btnExportExcelCust.setText("Excel");
        IconHelper.setButtonIcon(btnExportExcelCust,
                "M19 3H5c-1.1 0-2 .9-2 2v14c0 1.1.9 2 2 2h14c1.1 0 2-.9 2-2V5c0-1.1-.9-2-2-2zm-2.8 13.4L14 13.7l-2.2 2.7H9.7l3.1-3.9L9.8 8.6h2.1l2 2.7 2.2-2.7h2.1l-3.2 3.9 3.2 3.9h-2z");
        refreshToggleBtn(); // sets correct text + style based on active state
        // ── Supplier tab ──────────────────────────────────────────
        btnMakePayment.setText(cfg.ledgerLabel("supp.dr",
                i18n.get("khata.supp.makePayment",    "Make Payment")));
        // Recording a purchase uses the "supp.cr" key, since the supplier ledger treats goods
        // received as credit.
        btnRecordPurchase.setText(cfg.ledgerLabel("supp.cr",
                i18n.get("khata.supp.recordPurchase", "Record Purchase")));
        btnPrintSupp.setText(i18n.get("khata.supp.printVoucher", "Print"));
        IconHelper.setButtonIcon(btnPrintSupp,
                "M19 8H5c-1.7 0-3 1.3-3 3v6h4v4h12v-4h4v-6c0-1.7-1.3-3-3-3zm-3 11H8v-5h8v5zm3-7c-.6 0-1-.4-1-1s.4-1 1-1 1 .4 1 1-.4 1-1 1zm-1-9H6v4h12V3z");
        btnExportPdfSupp.setText("PDF");
        IconHelper.setButtonIcon(btnExportPdfSupp,
                "M14 2H6c-1.1 0-2 .9-2 2v16c0 1.1.9 2 2 2h12c1.1 0 2-.9 2-2V8l-6-6zm-1 2l5 5h-5V4zM6 20V4h6v7h6v9H6z");
        btnExportExcelSupp.setText("Excel");
        IconHelper.setButtonIcon(btnExportExcelSupp,
                "M19 3H5c-1.1 0-2 .9-2 2v14c0 1.1.9 2 2 2h14c1.1 0 2-.9 2-2V5c0-1.1-.9-2-2-2zm-2.8 13.4L14 13.7l-2.2 2.7H9.7l3.1-3.9L9.8 8.6h2.1l2 2.7 2.2-2.7h2.1l-3.2 3.9 3.2 3.9h-2z");
        customerSearch.setPromptText(i18n.get("khata.cust.search", "Search customer..."));
        supplierSearch.setPromptText(i18n.get("khata.supp.search", "Search supplier..."));
        // ── Header stat labels ──
        statCustomerBakiTitle .setText(i18n.get("khata.stat.customerBaki",    "Receivable"));
        // The stat titles are rewritten here on each language change, while the amounts under them
        // come from loadStats or the async loader.
        statCompanyDenaTitle  .setText(i18n.get("khata.stat.companyDena",     "Payable"));
        statMahineWalaTitle   .setText(i18n.get("khata.stat.mahineWala",      "Collected This Month"));
        statMahineWalaSub     .setText(i18n.get("khata.stat.mahineWala.sub",  "Payments received this month"));
        statNetPositionTitle  .setText(i18n.get("khata.stat.netPosition",     "Net Position"));
        statNetPositionSub    .setText(i18n.get("khata.stat.netPosition.sub", "Receivable minus Payable"));
        custInfoBalanceLabel  .setText(i18n.get("khata.balance.label",    "Balance"));
        suppInfoBalanceLabel  .setText(i18n.get("khata.balance.label",    "Balance"));
        custProductsProfitLabel.setText(i18n.get("khata.productsProfit", "Products Profit"));
        btnReceivePayment .setTooltip(LedgerHelper.tip("tip.khata.cust.receive",
                "Record payment from customer"));
        btnAddToKhata     .setTooltip(LedgerHelper.tip("tip.khata.cust.add",
                "Record debit to customer khata"));
        btnReminder       .setTooltip(LedgerHelper.tip("tip.khata.reminder",
                "Copy payment reminder to clipboard"));
        btnPrintCust      .setTooltip(LedgerHelper.tip("tip.khata.print",
                "Print ledger statement"));
        btnExportPdfCust  .setTooltip(LedgerHelper.tip("tip.khata.pdf",
                "Export ledger as PDF"));
        btnExportExcelCust.setTooltip(LedgerHelper.tip("tip.khata.excel",
                "Export ledger as Excel"));
        btnToggleKhata    .setTooltip(LedgerHelper.tip("tip.khata.toggle",
                "Enable or disable this khata"));
        btnMakePayment    .setTooltip(LedgerHelper.tip("tip.khata.supp.pay",
                "Record payment to supplier"));
        btnRecordPurchase .setTooltip(LedgerHelper.tip("tip.khata.supp.purchase",
                "Record goods from supplier"));
        btnPrintSupp      .setTooltip(LedgerHelper.tip("tip.khata.print",
                "Print ledger statement"));
        btnExportPdfSupp  .setTooltip(LedgerHelper.tip("tip.khata.pdf",
                "Export ledger as PDF"));
        btnExportExcelSupp.setTooltip(LedgerHelper.tip("tip.khata.excel",
                "Export ledger as Excel"));
        // ── Stat card tooltips — explain each header card ──────
        Tooltip.install(statCustomerBaki.getParent(),
                LedgerHelper.tip("tip.khata.custBaki",
                        "Total outstanding — money customers owe us"));
        // Each tooltip is installed on the stat label's parent node, so hovering anywhere on the
        // card shows it.
        Tooltip.install(statCompanyDena.getParent(),
                LedgerHelper.tip("tip.khata.compDena",
                        "Total payable — money we owe to suppliers"));
        Tooltip.install(statMahineWala.getParent(),
                LedgerHelper.tip("tip.khata.mahineWala",
                        "Customer payments collected this month"));
        Tooltip.install(statNetPosition.getParent(),
                LedgerHelper.tip("tip.khata.netPosition",
                        "Net position — customer baki minus supplier dena"));
        // ── Audit columns i18n ────────────────────────────────────────
        String auditToggle  = i18n.get("ledger.audit.toggle",      "Show audit info");
        // The audit strings are read once and shared by both tabs' toggle and column headers.
        String auditCreated = i18n.get("ledger.audit.col.created", "Created");
        String auditUpdated = i18n.get("ledger.audit.col.updated", "Updated");
        // Audit texts are applied only when the toggle exists; the column references inside are
        // used without their own null check, so they are expected to come with the toggle.
        if (custAuditToggle != null) {
            custAuditToggle.setText(auditToggle);
            custColCreatedAudit.setText(auditCreated);
            custColUpdatedAudit.setText(auditUpdated);
        }
        if (suppAuditToggle != null) {
            suppAuditToggle.setText(auditToggle);
            suppColCreatedAudit.setText(auditCreated);
            suppColUpdatedAudit.setText(auditUpdated);
        }
    }

    // ── Load stats ─────────────────────────────────────────────────
    private void loadStats() {
        // Runs on the JavaFX thread after each write, repeating the background loader's service
        // calls and formula synchronously so the header cards reflect the change at once.
        double custBaki    = creditService.getTotalOutstanding();
        double custJama    = creditService.getTotalJama();
        double compDena    = supplierLedgerService.getTotalPayable();
        double suppAdvance = supplierLedgerService.getTotalSupplierJama();
        creditService.getCustomerCountWithBalance();
        supplierLedgerService.getSupplierCountWithBalance();
        double mahine      = creditService.getCollectedThisMonth();

        // net = customer baki(CR) + supplier advance(CR) - customer jama(DR) - company dena(DR)
        double totalReceivable = custBaki + suppAdvance;   // CR — bahar se aana hai
        double totalPayable    = custJama + compDena;       // DR — andar se dena hai
        double net             = totalReceivable - totalPayable;

        // Worked example: custBaki 5,000, suppAdvance 1,000, custJama 500, compDena 3,000 give
        // receivable 6,000, payable 3,500 and net 2,500.
        statCustomerBaki .setText(fmt(totalReceivable));
        statCustomerCount.setText(i18n.get("khata.stat.customerBaki.sub", "Amount to receive from customers"));
        statCompanyDena  .setText(fmt(totalPayable));
        statSupplierCount.setText(i18n.get("khata.stat.companyDena.sub",  "Amount to pay to suppliers"));
        statMahineWala   .setText(fmt(mahine));
        // Only the magnitude is printed; the sign is shown by colour below. A net of -2,000 prints
        // 2,000 in the debit colour, and zero or above uses the credit colour.
        statNetPosition  .setText(fmt(Math.abs(net)));

        AppConfig cfg = AppConfig.getInstance();
        // The colour comes from configured ledger colours with fixed hex fallbacks, and the font
        // size and weight are reset each time because setStyle replaces the whole inline style.
        statNetPosition.setStyle("-fx-font-size:18px;-fx-font-weight:bold;-fx-text-fill:" +
                (net >= 0 ? cfg.ledgerColor("cr", "#27AE60") : cfg.ledgerColor("dr", "#E74C3C")) + ";");
    }

    // ══════════════════════════════════════════════════════════════
    // CUSTOMER TAB
    // ══════════════════════════════════════════════════════════════

    private void setupCustomerTab() {
        // The debit, credit and balance colours are read once here and captured by the cell
        // factories below, so a config change shows only after the tab is rebuilt.
        AppConfig cfg = AppConfig.getInstance();
        String drColor  = cfg.ledgerColor("dr",  "#E74C3C");
        String crColor  = cfg.ledgerColor("cr",  "#27AE60");
        String balColor = cfg.ledgerColor("bal", "#2980B9");

        custColName.setCellValueFactory(d ->
                new SimpleStringProperty(d.getValue().getName()));

        // Balances within 0.005 of zero count as settled. A balance of 1,234.5 shows "↑ 1,235",
        // -800 shows "↓ 800", and -0.003 shows "0".
        custColBalance.setCellValueFactory(d -> {
            double bal = d.getValue().getCreditBalance();
            if (bal > 0.005) return new SimpleStringProperty("↑ " + String.format("%,.0f", bal));
            if (bal < -0.005) return new SimpleStringProperty("↓ " + String.format("%,.0f", Math.abs(bal)));
            return new SimpleStringProperty("0");
        });
        // The cell colours from the row's Customer rather than its text, because the text is
        // already formatted and unsigned; empty or rowless cells clear their style so reused cells
        // do not keep an old colour.
        custColBalance.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // An empty cell must reset both text and style; JavaFX reuses cell objects while
                // scrolling.
                if (empty || item == null) { setText(null); setStyle(""); return; }
                setText(item);
                Customer c = getTableRow().getItem();
                if (c == null) { setStyle(""); return; }
                // Positive balance (customer owes) uses the debit colour, negative uses the
                // balance colour, and settled uses the credit colour.
                double bal = c.getCreditBalance();
                if (bal > 0.005)
                    setStyle("-fx-text-fill:" + drColor + ";-fx-font-weight:bold;");  // ↑ baki = red (lena hai)
                else if (bal < -0.005)
                    setStyle("-fx-text-fill:" + balColor + ";-fx-font-weight:bold;"); // ↓ jama = blue (de diya)
                else
                    setStyle("-fx-text-fill:" + crColor + ";");
            }
        });

        // Raw date value; display formatting handled by dateCellFactory
        custColDate.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().getTransactionDate()));
        custColDate.setCellFactory(DateFormatUtil.dateCellFactory());

        custColType.setCellValueFactory(d ->
                new SimpleStringProperty(d.getValue().getTypeLabel()));
        // A null invoice or batch number becomes an empty string so the column shows blank instead
        // of "null".
        custColInvoice.setCellValueFactory(d ->
                new SimpleStringProperty(d.getValue().getInvoiceNumber() != null ? d.getValue().getInvoiceNumber() : ""));
        custColBatch.setCellValueFactory(d ->
                new SimpleStringProperty(d.getValue().getBatchNumber() != null ? d.getValue().getBatchNumber() : ""));
        custColDesc.setCellValueFactory(d ->
                new SimpleStringProperty(d.getValue().getDescription()));
        // The debit, credit and balance texts come ready-formatted from the transaction model;
        // this class does not work out which side an amount falls on for the screen table.
        custColDebit.setCellValueFactory(d ->
                new SimpleStringProperty(d.getValue().getDebitDisplay()));
        custColCredit.setCellValueFactory(d ->
                new SimpleStringProperty(d.getValue().getCreditDisplay()));
        custColBal.setCellValueFactory(d ->
                new SimpleStringProperty(d.getValue().getBalanceDisplay()));

        // The type cell is coloured by label prefix: "Opening" is blue, "DR" red, "CR" green,
        // anything else muted. All four classes are removed first, because the cell may previously
        // have shown a row of another type.
        custColType.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Without this removal a reused cell could carry two colour classes at once, and
                // the stylesheet would decide which one wins.
                getStyleClass().removeAll("cell-blue-bold","cell-red-bold","cell-green-bold","cell-muted");
                if (empty || item == null) { setText(null); return; }
                setText(item);
                // Color by type label prefix
                if (item.startsWith("Opening")) getStyleClass().add("cell-blue-bold");
                else if (item.startsWith("DR")) getStyleClass().add("cell-red-bold");
                else if (item.startsWith("CR")) getStyleClass().add("cell-green-bold");
                else getStyleClass().add("cell-muted");
            }
        });
        // DR = customer debit (udhar) = red, CR = payment in (diya) = green
        custColDebit  .setCellFactory(col -> colorCell("cell-red-bold"));
        // colorCell adds its class only when the text is non-empty, so a row's blank side stays
        // unstyled.
        custColCredit .setCellFactory(col -> colorCell("cell-green-bold"));
        // Stylesheet-based: remove-then-add to prevent conflicting classes
        custColBal.setCellFactory(col -> new TableCell<>() {
            // The colour comes from the row's balanceAfter rather than the display text: above
            // 0.005 is red (owed to us), below -0.005 is blue, and in between is green.
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                getStyleClass().removeAll("cell-red-bold","cell-blue-bold","cell-green-bold");
                if (empty || item == null) { setText(null); return; }
                setText(item);
                CreditTransaction t = getTableRow().getItem();
                // A cell without a row item keeps its text but gets no colour class.
                if (t == null) return;
                double b = t.getBalanceAfter();
                if (b > 0.005)       getStyleClass().add("cell-red-bold");
                else if (b < -0.005) getStyleClass().add("cell-blue-bold");
                else                 getStyleClass().add("cell-green-bold");
            }
        });

        // ── Audit columns (auto-hide if no feature.view_ledger_audit) ──
        setupCustAuditColumns();

        // Actions column
        TableColumn<CreditTransaction, String> custActionsCol = new TableColumn<>("Actions");
        // The fixed 180-pixel minimum keeps four buttons visible; sorting is turned off because
        // every cell holds the same placeholder value.
        custActionsCol.setPrefWidth(180); custActionsCol.setMinWidth(180); custActionsCol.setSortable(false);
        // A constant value; the action cell ignores it and reads the row's transaction by index.
        custActionsCol.setCellValueFactory(d -> new SimpleStringProperty("actions"));
        // Each cell builds its buttons once and reuses them. The handlers read getIndex at click
        // time, so they act on whichever row the cell shows now, and the bounds check skips clicks
        // on cells past the last item.
        custActionsCol.setCellFactory(col -> new TableCell<>() {
            private final Button btnView    = new Button("View");
            private final Button btnReceipt = new Button("Receipt");
            private final Button btnEdit    = new Button("Edit");
            private final Button btnDelete  = new Button("Delete");
            private final HBox   box        = new HBox(3, btnView, btnReceipt, btnEdit, btnDelete);
            {
                btnView   .setStyle("-fx-font-size:11px;-fx-padding:3 8;-fx-background-color:#1B4332;-fx-text-fill:white;-fx-background-radius:4;-fx-cursor:hand;");
                btnReceipt.setStyle("-fx-font-size:11px;-fx-padding:3 8;-fx-background-color:#27AE60;-fx-text-fill:white;-fx-background-radius:4;-fx-cursor:hand;");
                btnEdit   .setStyle("-fx-font-size:11px;-fx-padding:3 8;-fx-background-color:#3498db;-fx-text-fill:white;-fx-background-radius:4;-fx-cursor:hand;");
                btnDelete .setStyle("-fx-font-size:11px;-fx-padding:3 8;-fx-background-color:#e74c3c;-fx-text-fill:white;-fx-background-radius:4;-fx-cursor:hand;");
                box.setAlignment(Pos.CENTER);
                // Each handler repeats the same index guard, because a reused cell can sit at an
                // index beyond the current item list.
                btnView  .setOnAction(e -> { int idx=getIndex(); if(idx>=0&&idx<getTableView().getItems().size()) viewCustEntry(getTableView().getItems().get(idx)); });
                btnReceipt.setOnAction(e -> { int idx=getIndex(); if(idx>=0&&idx<getTableView().getItems().size()) showPaymentReceiptDialog(getTableView().getItems().get(idx).getId()); });
                btnEdit  .setOnAction(e -> { int idx=getIndex(); if(idx>=0&&idx<getTableView().getItems().size()) editCustEntry(getTableView().getItems().get(idx)); });
                btnDelete.setOnAction(e -> { int idx=getIndex(); if(idx>=0&&idx<getTableView().getItems().size()) deleteCustEntry(getTableView().getItems().get(idx)); });
            }
            @Override protected void updateItem(String v, boolean empty) {
                super.updateItem(v, empty);
                // Empty rows, and cells whose index falls outside the items, show no buttons at
                // all.
                if (empty || getIndex() < 0 || getIndex() >= getTableView().getItems().size()) { setGraphic(null); return; }
                CreditTransaction tx = getTableView().getItems().get(getIndex());
                // The synthetic opening-balance row gets no buttons; it is built in memory and has
                // no stored entry to view, edit or delete.
                boolean isOb = tx != null && "OPENING_BAL".equals(tx.getType());
                if (isOb) { setGraphic(null); return; }
                // A row is linked when it carries a sale id. Linked rows show View and have Edit
                // and Delete greyed out; unlinked rows hide View, and setManaged(false) frees its
                // space.
                boolean linked = tx != null && tx.getSaleId() != null;
                btnView.setVisible(linked);
                btnView.setManaged(linked);
                // Receipt button — only PAYMENT rows, only when installments enabled
                boolean isPayment = tx != null && "PAYMENT".equals(tx.getType());
                // Receipt shows only for PAYMENT rows, and only while installments are enabled in
                // config, so it is re-checked each time the cell updates.
                boolean showReceipt = isPayment
                        && com.bralaria.pos.config.AppConfig.getInstance().isInstallmentsEnabled();
                btnReceipt.setVisible(showReceipt);
                btnReceipt.setManaged(showReceipt);
                if (showReceipt) {
                    btnReceipt.setTooltip(LedgerHelper.tip("tip.receipt",
                            "View / print payment receipt"));
                }
                // Disabling is backed by checks in editCustEntry and deleteCustEntry, which refuse
                // sale-linked entries even if reached another way.
                btnEdit  .setDisable(linked);
                btnDelete.setDisable(linked);
                btnEdit  .setOpacity(linked ? 0.4 : 1.0);
                btnDelete.setOpacity(linked ? 0.4 : 1.0);
                // Tooltips are reset on every update because the same cell can move between linked
                // and unlinked rows, and the Edit and Delete wording depends on that.
                btnView  .setTooltip(LedgerHelper.tip("tip.view",   "View linked transaction details"));
                btnEdit  .setTooltip(LedgerHelper.tip(linked ? "tip.edit.disabled.sale"
                        : "tip.edit",   linked ? "Cannot edit — linked to a sale" : "Edit this entry"));
                btnDelete.setTooltip(LedgerHelper.tip(linked ? "tip.delete.disabled.sale"
                        : "tip.delete", linked ? "Cannot delete — linked to a sale" : "Delete this entry"));
                setGraphic(box);
            }
        });
        // Added after the FXML-defined columns, so Actions is always the last column.
        custLedgerTable.getColumns().add(custActionsCol);

        // The backing list starts empty; loadKhataDataAsync and refreshCustomer fill it, and the
        // filtered wrapper passes everything until a search runs.
        allCustomers      = FXCollections.observableArrayList();
        filteredCustomers = new FilteredList<>(allCustomers, p -> true);
        customerListTable.setItems(filteredCustomers);
        // Null selections, such as when setAll clears the selection, are ignored, so the ledger of
        // the previous customer stays on screen until a new row is picked.
        customerListTable.getSelectionModel().selectedItemProperty().addListener((obs, o, n) -> {
            if (n != null) loadCustomerLedger(n);
        });
    }

    /**
     * Setup audit columns for cust ledger table.
     * Binds column visibility to toggle + user permission (feature.view_ledger_audit).
     */
    private void setupCustAuditColumns() {
        // Without the audit permission the toggle is hidden and taken out of layout, and the audit
        // columns get neither cell factories nor a visibility binding.
        boolean allowed = com.bralaria.pos.app.SessionManager.getInstance()
                .hasPermission("feature.view_ledger_audit");
        if (!allowed) {
            custAuditToggle.setVisible(false);
            custAuditToggle.setManaged(false);
            return;
        }
        String style = "-fx-text-fill:#888;-fx-font-size:10px;";
        // Shows who created the entry and when, formatted by LedgerHelper.
        custColCreatedAudit.setCellValueFactory(d -> new SimpleStringProperty(
                LedgerHelper.formatAuditCell(d.getValue().getCreatedByName(), d.getValue().getCreatedAt())));
        custColCreatedAudit.setCellFactory(col -> auditCell(style));
        custColUpdatedAudit.setCellValueFactory(d -> {
            var t = d.getValue();
            // An entry counts as updated only when updatedAt is present and differs from
            // createdAt; otherwise the cell shows an em dash.
            boolean updated = t.getUpdatedAt() != null && !t.getUpdatedAt().equals(t.getCreatedAt());
            return new SimpleStringProperty(updated
                    ? LedgerHelper.formatAuditCell(t.getUpdatedByName(), t.getUpdatedAt())
                    : "—");
        });
        custColUpdatedAudit.setCellFactory(col -> auditCell(style));
        // Binding ties the columns to the checkbox, so ticking it shows both audit columns and
        // unticking hides them; while bound, their visibility cannot be set directly.
        custColCreatedAudit.visibleProperty().bind(custAuditToggle.selectedProperty());
        custColUpdatedAudit.visibleProperty().bind(custAuditToggle.selectedProperty());
    }

    /**
     * Shared cell for both ledgers' audit columns; it applies one inline style to filled cells and
     * clears style and text on empty ones.
     */
    private <T> TableCell<T, String> auditCell(String style) {
        return new TableCell<>() {
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) { setText(null); setStyle(""); }
                else { setText(item); setStyle(style); }
            }
        };
    }

    @FXML
    private void filterCustomers() {
        // The query is lowercased and trimmed once. Names match case-insensitively by substring
        // and phones by plain substring, so "an" matches a name containing "An" and "0300" matches
        // any phone containing those digits; an empty query shows every customer.
        String q = customerSearch.getText().toLowerCase().trim();
        filteredCustomers.setPredicate(c ->
                q.isEmpty() || c.getName().toLowerCase().contains(q) ||
                (c.getPhone() != null && c.getPhone().contains(q)));
    }

    private void loadCustomerLedger(Customer c) {
        // Set first, because refreshToggleBtn and later button handlers read selectedCustomer
        // rather than the argument.
        selectedCustomer = c;
        custInfoName.setText(c.getName());
        custInfoPhone.setText(c.getPhone() != null ? c.getPhone() : "");
        IconHelper.setLabelIcon(custInfoPhone, "M6.6 10.8c1.4 2.8 3.8 5.1 6.6 6.6l2.2-2.2c.3-.3.7-.4 1-.2 1.1.4 2.3.6 3.6.6.6 0 1 .4 1 1V20c0 .6-.4 1-1 1C10.6 21 3 13.4 3 4c0-.6.4-1 1-1h3.5c.6 0 1 .4 1 1 0 1.3.2 2.5.6 3.6.1.3 0 .7-.2 1l-2.3 2.2z");
        // The balance comes from the Customer object in the list, so it is as fresh as the last
        // findAllActive call, not recalculated from the rows shown.
        updateCustBalance(c.getCreditBalance());
        refreshToggleBtn(); // update toggle button for this customer's active state
        // Maps the combo to the service's date-column argument; a missing combo or any value but
        // "Created Date" falls back to transaction date.
        String custDateCol = (custDateColCombo != null && "Created Date".equals(custDateColCombo.getValue()))
                ? "CREATED" : "TRANSACTION";
        // The range bounds are the stored strings, not the picker values, so picker edits matter
        // only after filterCustLedger has copied them.
        List<CreditTransaction> txns = creditService.findByCustomer(
                c.getId(), custFrom, custTo, custDateCol);
        // Prepend opening balance row if FY is active and there's a prior balance
        List<CreditTransaction> display = new java.util.ArrayList<>(txns.size() + 1);
        // An opening row is added only with financial years on and when the range start is not the
        // all-time sentinel "2000-01-01", which custAllTime sets; an all-time view has nothing
        // before it to carry forward.
        if (FinancialYearHelper.isEnabled() && !custFrom.equals("2000-01-01")) {
            // The service works out the balance carried into custFrom; a prior balance of 3,000
            // produces a first row showing 3,000 as the running balance.
            double ob = creditService.getOpeningBalance(c.getId(), custFrom);
            // Carried-in balances within 0.005 of zero add no row.
            if (Math.abs(ob) > 0.005) {
                // The synthetic row has amount 0, so the DR and CR totals in print and Excel,
                // which count only amounts above or below zero, leave it out; it shows only
                // through its balanceAfter.
                CreditTransaction obRow = new CreditTransaction();
                obRow.setTransactionDate(custFrom);
                obRow.setType("OPENING_BAL");
                obRow.setDescription("Opening Balance");
                obRow.setAmount(0);
                obRow.setBalanceAfter(ob);
                display.add(obRow);
            }
        }
        // Real transactions follow the opening row in the order the service returned them.
        display.addAll(txns);
        custLedgerTable.setItems(FXCollections.observableArrayList(display));
        // The count is of real transactions only, so an added opening row is not counted; the
        // printed statement counts all table rows and can be one higher.
        custRangeLabel.setText(custFrom + " → " + custTo + "  (" + txns.size() + " entries)");
        // Buttons become usable once a customer's ledger has loaded.
        enableCustButtons();

        // ── Products profit for this customer in the selected range ──
        double profit = saleService.getProductNetProfitByCustomer(c.getId(), custFrom, custTo);
        custProductsProfit.setText(fmt(profit));
        custProductsProfit.setStyle(profit >= 0
                ? "-fx-font-size:16px;-fx-font-weight:bold;-fx-text-fill:#27AE60;"
                : "-fx-font-size:16px;-fx-font-weight:bold;-fx-text-fill:#E74C3C;");
    }

    @FXML private void filterCustLedger() {
        // If either picker yields no date, the stored range stays unchanged and nothing reloads.
        if (DateTimePickerHelper.getDate(custFromDate) == null || DateTimePickerHelper.getDate(custToDate) == null) return;
        // From here the stored strings match the pickers, and reloading uses them.
        custFrom = custFromDate.getValue().toString();
        custTo   = custToDate.getValue().toString();
        if (selectedCustomer != null) loadCustomerLedger(selectedCustomer);
    }

    /**
     * Sets the pickers to the month so far, then reuses the filter path to store the strings and
     * reload.
     */
    @FXML private void custThisMonth() {
        LocalDate today = LocalDate.now();
        custFromDate.setValue(today.withDayOfMonth(1));
        custToDate.setValue(today);
        filterCustLedger();
    }

    /**
     * The 2000-01-01 start is also the sentinel that makes loadCustomerLedger skip the
     * opening-balance row.
     */
    @FXML private void custAllTime() {
        custFromDate.setValue(LocalDate.of(2000, 1, 1));
        custToDate.setValue(LocalDate.now());
        filterCustLedger();
    }

    /**
     * Wired only to the button created in addDateColumnCombos, which exists only when financial
     * years are enabled.
     */
    private void custThisFy() {
        custFromDate.setValue(FinancialYearHelper.currentFyStart());
        custToDate.setValue(LocalDate.now());
        filterCustLedger();
    }

    /** Expand FY date range to include a transaction date. Prevents new entries from vanishing. */
    private void expandCustDateRange(String datetime) {
        // Expects a datetime whose first ten characters are an ISO date. The range only ever
        // widens: with a range over days 1–15 and an entry on day 20, only the to-picker moves to
        // day 20, and an entry inside the range changes nothing.
        if (datetime == null || datetime.isBlank()) return;
        LocalDate txnDate = java.time.LocalDate.parse(datetime.substring(0, 10));
        boolean changed = false;
        if (txnDate.isBefore(custFromDate.getValue())) { custFromDate.setValue(txnDate); changed = true; }
        if (txnDate.isAfter(custToDate.getValue()))    { custToDate.setValue(txnDate);   changed = true; }
        // Only the strings are updated here; callers reload afterwards through refreshCustomer,
        // which is why expansion must come before the refresh.
        if (changed) { custFrom = custFromDate.getValue().toString(); custTo = custToDate.getValue().toString(); }
    }

    private void updateCustBalance(double bal) {
        AppConfig cfg = AppConfig.getInstance();
        String drColor  = cfg.ledgerColor("dr",  "#E74C3C");
        String crColor  = cfg.ledgerColor("cr",  "#27AE60");
        String balColor = cfg.ledgerColor("bal", "#2980B9");
        // Worked example: 2,500 shows "Receivable: 2,500" in the debit colour, -400 shows
        // "Payable: 400" in the balance colour, and 0.002 shows "0" in the credit colour.
        if (bal > 0.005) {
            custBigBalance.setText(i18n.get("khata.balance.receivable", "Receivable") + ": " + fmt(bal));
            // Customer owes us = debit/red — customer must pay
            custBigBalance.setStyle("-fx-font-size:22px;-fx-font-weight:bold;-fx-text-fill:" + drColor + ";");
        } else if (bal < -0.005) {
            custBigBalance.setText(i18n.get("khata.balance.payable", "Payable") + ": " + fmt(Math.abs(bal)));
            // We owe customer = blue/balColor — we must pay back
            custBigBalance.setStyle("-fx-font-size:22px;-fx-font-weight:bold;-fx-text-fill:" + balColor + ";");
        } else {
            custBigBalance.setText("0");
            // Clear = credit/green
            custBigBalance.setStyle("-fx-font-size:22px;-fx-font-weight:bold;-fx-text-fill:" + crColor + ";");
        }
    }

    private void refreshToggleBtn() {
        // Also called from applyI18n, often before any customer is selected, hence the guard; the
        // button null check covers a layout without it.
        if (selectedCustomer == null || btnToggleKhata == null) return;
        if (selectedCustomer.isActive()) {
            btnToggleKhata.setText(i18n.get("khata.cust.disableKhata", "Disable Khata"));
            btnToggleKhata.setStyle("-fx-text-fill:#E74C3C;");
        } else {
            btnToggleKhata.setText(i18n.get("khata.cust.enableKhata", "Enable Khata"));
            btnToggleKhata.setStyle("-fx-text-fill:#27AE60;");
        }
    }

    @FXML private void receivePaymentCust() {
        // The suggested amount is the full balance when the customer owes, rounded to whole units,
        // so 1,500.4 pre-fills as "1500"; a settled or negative balance leaves the field blank.
        if (selectedCustomer == null) return;
        double bal = selectedCustomer.getCreditBalance();

        // Plan-aware branch: if installments are enabled AND this customer
        // has at least one active plan, show the dialog that lets the
        // user pick which plan this payment counts toward. Otherwise, use
        // the simple dialog.
        boolean planAware = com.bralaria.pos.config.AppConfig.getInstance().isInstallmentsEnabled()
                && installmentService.countActivePlansForCustomer(selectedCustomer.getId()) > 0;

        // Shops without installments, and customers with no active plan, take the simple dialog.
        if (!planAware) {
            // ── Simple path ────────────────────────────────────────
            showAmountDialog(i18n.get("khata.dialog.receivePayment", "Receive Payment"),
                    selectedCustomer.getName(),
                    bal > 0 ? String.format("%.0f", bal) : "",
                    "Notes (cash, bank transfer, etc.)")
                .ifPresent(r -> {
                    // Zero or negative amounts are dropped silently; the simple dialog does not
                    // check the sign itself.
                    if (r.amount <= 0) return;
                    // Blank notes fall back to a fixed description so the ledger row is never
                    // empty.
                    String desc = r.notes.isEmpty() ? "CR - Payment Received" : r.notes;

                    // - if installments enabled, capture the new credit_tx id
                    //   and offer to print a receipt afterward.
                    // - if disabled, use the void variant so no receipt prompt
                    //   ever appears for non-installment shops.
                    if (com.bralaria.pos.config.AppConfig.getInstance().isInstallmentsEnabled()) {
                        // This variant returns the new credit transaction id for the receipt; an
                        // id of zero or below means no receipt is offered.
                        int ctxId = creditService.recordPaymentReturningId(
                                selectedCustomer.getId(), r.amount, desc, null, userId(), r.datetime);
                        // Widening comes before the refresh, so a back-dated or future payment is
                        // inside the range when the ledger reloads.
                        expandCustDateRange(r.datetime);
                        refreshCustomer(selectedCustomer.getId());
                        loadStats();
                        if (ctxId > 0) showPaymentReceiptDialog(ctxId);
                    } else {
                        // The void variant records the same payment but returns nothing, so no
                        // receipt prompt can follow.
                        creditService.recordPayment(
                                selectedCustomer.getId(), r.amount, desc, null, userId(), r.datetime);
                        expandCustDateRange(r.datetime);
                        refreshCustomer(selectedCustomer.getId());
                        loadStats();
                    }
                });
            return;
        }

        // ── Plan-aware path ───────────────────────────────────────
        showReceivePaymentWithPlanDialog(selectedCustomer, bal).ifPresent(r -> {
            // The plan-aware dialog also returns amounts without a sign check, so the same silent
            // drop applies here.
            if (r.amount <= 0) return;
            String desc = r.notes.isEmpty() ? "CR - Payment Received" : r.notes;
            // Plan-aware shops always record through the id-returning variant, because allocation
            // and the receipt both need the new id.
            int ctxId = creditService.recordPaymentReturningId(
                    selectedCustomer.getId(), r.amount, desc, null, userId(), r.datetime);
            // Allocation needs a positive id and a choice other than skip; a null planId passed on
            // means automatic allocation, and the service's return value is only logged.
            if (ctxId > 0 && r.applyToPlan) {
                int touched = installmentService.allocatePayment(
                        ctxId, selectedCustomer.getId(), r.amount, r.planId, userId());
                LOG.fine("Allocated payment to " + touched + " installment(s)");
            }
            expandCustDateRange(r.datetime);
            refreshCustomer(selectedCustomer.getId());
            loadStats();
            // The receipt is offered whether or not the payment went to a plan, as long as a
            // transaction id came back.
            if (ctxId > 0) showPaymentReceiptDialog(ctxId);
        });
    }

    private void showPaymentReceiptDialog(int creditTransactionId) {
        // The receipt dialog is owned by the window that shows the customer list; before the table
        // is in a scene, the owner is null.
        javafx.stage.Stage owner = customerListTable != null
                && customerListTable.getScene() != null
                ? (javafx.stage.Stage) customerListTable.getScene().getWindow()
                : null;
        PaymentReceiptDialog.show(creditTransactionId, owner);
    }

    /** Result of the plan-aware Receive Payment dialog. */
    private record ReceivePaymentInput(
            double amount,
            String notes,
            String datetime,
            /** True if the user wants to push the payment to a plan. */
            boolean applyToPlan,
            /** If applyToPlan is true and a specific plan is picked, the plan id.
             *  null means "auto". */
            Integer planId) {}

    /**
     * Builds and blocks on a dialog that adds a plan picker and a live projection to the amount,
     * notes and date fields. It returns an empty Optional on cancel or unreadable input, and
     * otherwise a ReceivePaymentInput whose applyToPlan and planId come from the picked entry.
     */
    private java.util.Optional<ReceivePaymentInput> showReceivePaymentWithPlanDialog(
            com.bralaria.pos.model.Customer customer, double balance) {

        // The projection treats the first plan in this list as the "auto" target.
        var activePlans = installmentService.findActiveByCustomer(customer.getId());
        Dialog<ReceivePaymentInput> dlg = new Dialog<>();
        dlg.setTitle(i18n.get("khata.dialog.receivePayment", "Receive Payment"));
        dlg.setHeaderText(null);
        // Only the Save button type yields a result; Cancel and closing the window make the
        // converter return null.
        ButtonType okBtn = new ButtonType(i18n.get("common.save", "Save"), ButtonBar.ButtonData.OK_DONE);
        dlg.getDialogPane().getButtonTypes().addAll(okBtn, ButtonType.CANCEL);

        // Pre-fills the full positive balance rounded to whole units, like the simple dialog.
        AmountField amountField = new AmountField(balance > 0 ? String.format("%.0f", balance) : "");
        amountField.setPromptText("0");
        amountField.setPrefWidth(220);
        TextField notesField = new TextField();
        notesField.setPromptText("Notes (cash, bank transfer, etc.)");
        notesField.setPrefWidth(220);
        var dtPicker = DateTimePickerHelper.createDateTimePicker();
        // Whether the date can be changed depends on the session's ledger-date permission.
        DateTimePickerHelper.setEditable(dtPicker, SessionManager.getInstance().canEditLedgerDate());

        // Plan picker — "Auto" option + each active plan + "skip".
        final int AUTO_OLDEST = -1;
        // Two negative sentinels share the combo with real plan ids, so a single Integer value
        // encodes auto, skip or a specific plan.
        final int SKIP_PLAN = -2;
        // Items run auto first, then each active plan by id, then skip, which fixes the order the
        // user sees.
        ComboBox<Integer> planCombo = new ComboBox<>();
        planCombo.getItems().add(AUTO_OLDEST);
        for (var p : activePlans) planCombo.getItems().add(p.getId());
        planCombo.getItems().add(SKIP_PLAN);
        // The converter turns the Integer items into display text.
        planCombo.setConverter(new javafx.util.StringConverter<>() {
            @Override public String toString(Integer id) {
                if (id == null) return "";
                // The Integer id is unboxed for these comparisons, so the sentinels compare by
                // value.
                if (id == AUTO_OLDEST) return i18n.get("installments.applyTo.auto",
                        "Auto — oldest plan first");
                if (id == SKIP_PLAN)   return i18n.get("installments.applyTo.skip",
                        "Don't apply to a plan");
                // A linear search over the active plans turns a combo id back into its plan for
                // the label.
                var p = activePlans.stream().filter(x -> x.getId() == id)
                        .findFirst().orElse(null);
                // Falls back to "#" plus the id if the plan is not in the list.
                if (p == null) return "#" + id;
                // Example label: a plan numbered P-7 with 12,000 left shows as its number, a
                // separator, then "Remaining: " and the amount formatted by CurrencyUtil.
                return p.getPlanNumber() + "  ·  "
                        + i18n.get("installments.col.remaining", "Remaining") + ": "
                        + com.bralaria.pos.util.CurrencyUtil.format(p.getRemainingAmount());
            }
            // Returns null because the combo is not editable, so text is never parsed back into an
            // id.
            @Override public Integer fromString(String s) { return null; }
        });
        // Boxed so the item -1 is selected, not the index -1 (which would select nothing).
        planCombo.getSelectionModel().select(Integer.valueOf(AUTO_OLDEST));
        // The wider combo leaves room for the plan number and remaining amount.
        planCombo.setPrefWidth(360);

        Label kaPartyLabel = new Label(customer.getName());
        kaPartyLabel.setStyle("-fx-font-weight:bold;-fx-font-size:14px;-fx-text-fill:#1A202C;");
        String kaLblStyle = "-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:#4A5568;";
        GridPane grid = new GridPane();
        grid.setHgap(10); grid.setVgap(10);
        Label al1 = new Label("Amount:");     al1.setStyle(kaLblStyle);
        Label al2 = new Label("Notes:");      al2.setStyle(kaLblStyle);
        Label al3 = new Label("Date/Time:");  al3.setStyle(kaLblStyle);
        Label al4 = new Label(i18n.get("installments.applyTo", "Apply to plan:")); al4.setStyle(kaLblStyle);
        grid.add(al1, 0, 0); grid.add(amountField, 1, 0);
        grid.add(al2, 0, 1); grid.add(notesField,  1, 1);
        grid.add(al3, 0, 2); grid.add(dtPicker,    1, 2);
        grid.add(al4, 0, 3); grid.add(planCombo,   1, 3);

        // ── Live projection label (row 4) ────────────────────────
        // Shows "After this payment: X remaining on plan" or "will fully pay plan"
        javafx.scene.control.Label lblProjection = new javafx.scene.control.Label();
        // Starts in the normal colour; refreshProjection swaps the colour for overpay and
        // exact-payoff cases.
        lblProjection.setStyle("-fx-font-size:12px;-fx-font-weight:bold;-fx-text-fill:#1B4332;");
        lblProjection.setWrapText(true);
        lblProjection.setMaxWidth(360);
        // Spans no extra columns; it sits under the inputs in the second grid column.
        grid.add(lblProjection, 1, 4);

        // Recomputed on every amount keystroke and plan change. With skip, no pick, or no active
        // plans, the label is hidden and takes no space.
        Runnable refreshProjection = () -> {
            Integer pick = planCombo.getValue();
            if (pick == null || pick == SKIP_PLAN || activePlans.isEmpty()) {
                lblProjection.setVisible(false);
                lblProjection.setManaged(false);
                return;
            }
            // Resolve which plan we're targeting
            com.bralaria.pos.model.InstallmentPlan target;
            // Auto targets the first plan in the list; any other id is looked up and hides the
            // label if not found.
            if (pick == AUTO_OLDEST) target = activePlans.get(0);
            else target = activePlans.stream().filter(p -> p.getId() == pick)
                            .findFirst().orElse(null);
            if (target == null) {
                lblProjection.setVisible(false);
                lblProjection.setManaged(false);
                return;
            }
            double remaining;
            // Unreadable amount text counts as zero, so the label then shows the plan's full
            // remaining amount instead of an error.
            try { remaining = amountField.getValue(); } catch (Exception ex) { remaining = 0; }
            double planRemaining = target.getRemainingAmount();
            // Worked example on a plan with 10,000 remaining: paying 4,000 leaves 6,000, paying
            // 12,000 gives -2,000, and paying 10,000 gives 0.
            double afterPayment  = planRemaining - remaining;
            String text;
            // Below -0.005 is an overpayment; the 12,000 case shows 2,000 going to Jama in amber.
            if (afterPayment < -0.005) {
                double overpay = -afterPayment;
                text = String.format(i18n.get("installments.dialog.projection.overpay",
                        "%s will fully pay %s. Overpayment of %s goes to Jama."),
                        com.bralaria.pos.util.CurrencyUtil.format(planRemaining),
                        target.getPlanNumber(),
                        com.bralaria.pos.util.CurrencyUtil.format(overpay));
                lblProjection.setStyle("-fx-font-size:12px;-fx-font-weight:bold;-fx-text-fill:#D97706;");
            } else if (afterPayment < 0.005) {
                text = String.format(i18n.get("installments.dialog.projection.exact",
                        "After this payment, %s will be fully paid."),
                        target.getPlanNumber());
                lblProjection.setStyle("-fx-font-size:12px;-fx-font-weight:bold;-fx-text-fill:#16A34A;");
            } else {
                // Any larger remainder shows the amount still left on the plan.
                text = String.format(i18n.get("installments.dialog.projection.remaining",
                        "After this payment: %s remaining on %s"),
                        com.bralaria.pos.util.CurrencyUtil.format(afterPayment),
                        target.getPlanNumber());
                lblProjection.setStyle("-fx-font-size:12px;-fx-font-weight:bold;-fx-text-fill:#1B4332;");
            }
            lblProjection.setText(text);
            lblProjection.setVisible(true);
            lblProjection.setManaged(true);
        };
        // Listeners run on the amount field's text and the combo value, so the label follows edits
        // as they happen.
        amountField.getTextField().textProperty().addListener((obs, o, n) -> refreshProjection.run());
        planCombo.valueProperty().addListener((obs, o, n) -> refreshProjection.run());
        // The first projection is deferred to the next pulse, so it reflects the pre-filled amount
        // and the auto choice once the dialog exists.
        javafx.application.Platform.runLater(refreshProjection);

        // ── Section styling ──
        Label kaHeader = new Label("Transaction Details");
        // Header styling draws only a bottom border, separating the title from the grid.
        kaHeader.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#1A202C;"
                + "-fx-border-color:transparent transparent #E2E8F0 transparent;-fx-border-width:0 0 1 0;-fx-padding:0 0 4 0;");
        kaHeader.setMaxWidth(Double.MAX_VALUE);
        // Same card styling as the simple amount dialog, so the two payment dialogs look alike.
        String kaSecStyle = "-fx-background-color:white;-fx-background-radius:10;"
                + "-fx-border-color:#E8ECF0;-fx-border-radius:10;-fx-border-width:1;"
                + "-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";
        VBox kaSection = new VBox(8, kaHeader, grid);
        kaSection.setStyle(kaSecStyle);
        VBox kaContent = new VBox(12, kaPartyLabel, kaSection);
        kaContent.setPadding(new Insets(12));
        kaContent.setStyle("-fx-background-color:#F0F4F8;");
        ScrollPane kaScroll = new ScrollPane(kaContent);
        kaScroll.setFitToWidth(true);
        kaScroll.setStyle("-fx-background-color:#F0F4F8;-fx-border-color:transparent;");
        dlg.getDialogPane().setContent(kaScroll);
        dlg.getDialogPane().setStyle("-fx-background-color:#F0F4F8;");

        // The Save button is looked up only to restyle it; its action stays the dialog's default.
        javafx.scene.control.Button saveBtn = (javafx.scene.control.Button) dlg.getDialogPane().lookupButton(okBtn);
        saveBtn.setStyle("-fx-background-color:linear-gradient(to bottom,#2ECC71,#27AE60);-fx-text-fill:white;-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");
        // Focus is requested now, and select-all is deferred until after layout so the pre-filled
        // amount can be typed over at once.
        amountField.getTextField().requestFocus();
        javafx.application.Platform.runLater(() -> amountField.getTextField().selectAll());

        // Builds the result when Save is pressed; any exception while reading fields shows an
        // error and returns null.
        dlg.setResultConverter(btn -> {
            if (btn != okBtn) return null;
            try {
                double amt = amountField.getValue();
                String dt  = DateTimePickerHelper.getDateTime(dtPicker);
                Integer pick = planCombo.getValue();
                // A cleared pick is treated as auto, so applyToPlan defaults to true.
                if (pick == null) pick = AUTO_OLDEST;
                // Skip records the payment without touching plans: applyToPlan is false and planId
                // null.
                if (pick == SKIP_PLAN) {
                    return new ReceivePaymentInput(amt, notesField.getText().trim(), dt, false, null);
                }
                // Auto keeps applyToPlan true with a null planId, leaving the choice of plan to
                // the service.
                if (pick == AUTO_OLDEST) {
                    return new ReceivePaymentInput(amt, notesField.getText().trim(), dt, true, null);
                }
                // Any other value is a real plan id and is passed through as the target.
                return new ReceivePaymentInput(amt, notesField.getText().trim(), dt, true, pick);
            } catch (Exception e) {
                // The error shows while the dialog closes; a null result makes showAndWait return
                // an empty Optional, so nothing is recorded.
                showError("Invalid amount. Please enter a number.");
                return null;
            }
        });
        return dlg.showAndWait();
    }

    /**
     * A debit amount starts blank, unlike a payment, which pre-fills the balance.
     */
    @FXML private void addToKhataCust() {
        if (selectedCustomer == null) return;
        showAmountDialog(i18n.get("khata.dialog.addToKhata", "Add to Khata"), selectedCustomer.getName(), "",
                "Description (goods given, service, etc.)")
            .ifPresent(r -> {
                // Zero or negative amounts are ignored, as in the payment path.
                if (r.amount <= 0) return;
                // Blank notes default to a fixed debit description; the null argument is passed in
                // the same position as the payment calls.
                creditService.recordManualDebit(
                        selectedCustomer.getId(), r.amount,
                        r.notes.isEmpty() ? "DR - Goods / Credit Given" : r.notes,
                        null, userId(), r.datetime);
                expandCustDateRange(r.datetime);  // ensure new DR movement falls inside visible date range
                refreshCustomer(selectedCustomer.getId());
                loadStats();
            });
    }

    @FXML private void toggleKhata() {
        if (selectedCustomer == null) return;
        // Closing or reopening a khata needs its own permission, checked before any confirmation.
        if (!com.bralaria.pos.app.SessionManager.getInstance()
                .hasPermission("feature.close_customer_khata")) {
            new Alert(Alert.AlertType.WARNING,
                    "You do not have permission to close or reopen a customer's Khata.")
                    .showAndWait();
            return;
        }
        // The state is captured before the confirmation, and the new state written is its inverse.
        boolean nowActive = selectedCustomer.isActive();
        String  action    = nowActive ? "Disable Khata" : "Enable Khata";
        new Alert(Alert.AlertType.CONFIRMATION,
                action + " for " + selectedCustomer.getName() + "?",
                ButtonType.YES, ButtonType.NO)
            .showAndWait().filter(b -> b == ButtonType.YES)
            .ifPresent(b -> {
                // After the flag changes, refreshCustomer reloads the list and the toggle button
                // text follows the new state.
                customerService.setActive(selectedCustomer.getId(), !nowActive);
                refreshCustomer(selectedCustomer.getId());
            });
    }

    @FXML private void printCustLedger() {
        if (selectedCustomer == null) return;
        // Prints the rows currently in the ledger table, so the printout follows the chosen range
        // and date column.
        String html = buildCustLedgerHtml();
        LedgerHelper.printA4Html(html);
    }

    @FXML private void downloadCustPdf() {
        if (selectedCustomer == null) return;
        // Export needs the export permission; printing does not check it.
        if (!com.bralaria.pos.app.SessionManager.getInstance()
                .hasPermission("feature.export_khata")) {
            new javafx.scene.control.Alert(
                    javafx.scene.control.Alert.AlertType.WARNING,
                    "You do not have permission to export data.").showAndWait();
            return;
        }
        // Characters outside letters, digits and underscore become underscores, so "A&B Store"
        // becomes "A_B_Store" in the suggested file name, followed by the range start.
        String name = selectedCustomer.getName().replaceAll("[^a-zA-Z0-9_]", "_");
        javafx.stage.FileChooser fc = new javafx.stage.FileChooser();
        fc.setTitle("Save Ledger as PDF");
        fc.getExtensionFilters().add(
                new javafx.stage.FileChooser.ExtensionFilter("PDF Files", "*.pdf"));
        fc.setInitialFileName("Khata_" + name + "_" + custFrom + ".pdf");
        // With a null owner the chooser is not tied to the main window.
        java.io.File file = fc.showSaveDialog(null);
        // Cancelling the chooser returns null and ends the export.
        if (file == null) return;
        // The PDF reuses the same HTML as printing.
        LedgerHelper.exportHtmlAsPdf(buildCustLedgerHtml(), file);
    }

    @FXML private void downloadCustExcel() {
        if (selectedCustomer == null) return;
        // Same permission gate and file-name cleanup as the PDF export.
        if (!com.bralaria.pos.app.SessionManager.getInstance()
                .hasPermission("feature.export_khata")) {
            new javafx.scene.control.Alert(
                    javafx.scene.control.Alert.AlertType.WARNING,
                    "You do not have permission to export data.").showAndWait();
            return;
        }
        String name = selectedCustomer.getName().replaceAll("[^a-zA-Z0-9_]", "_");
        javafx.stage.FileChooser fc = new javafx.stage.FileChooser();
        fc.setTitle("Save Ledger as Excel");
        fc.getExtensionFilters().add(
                new javafx.stage.FileChooser.ExtensionFilter("Excel Files", "*.xlsx"));
        fc.setInitialFileName("Khata_" + name + "_" + custFrom + ".xlsx");
        java.io.File file = fc.showSaveDialog(null);
        if (file == null) return;
        // The workbook is built from the table's current rows inside exportCustExcel, which
        // reports success or failure itself.
        exportCustExcel(file);
    }

    private void refreshCustomer(int id) {
        // Reloads every customer from the service, replacing the list objects, so balances come
        // from storage again.
        allCustomers.setAll(creditService.findAllActive());
        // Finds the customer by id rather than by reference, since the list now holds new objects.
        // If none matches, nothing is reselected and the old ledger stays on screen.
        for (Customer c : allCustomers)
            if (c.getId() == id) {
                // Selecting fires the list listener, and the direct load below reloads the ledger
                // even if the current search filter hides this row.
                customerListTable.getSelectionModel().select(c);
                loadCustomerLedger(c);
                return;
            }
    }

    @FXML private void sendReminder() {
        if (selectedCustomer == null) return;
        double balance = selectedCustomer.getCreditBalance();
        // Zero or negative balances get an info message instead of a reminder.
        if (balance <= 0) {
            new Alert(Alert.AlertType.INFORMATION,
                    i18n.get("khata.reminder.noBalance",
                            "This customer has no outstanding balance")).showAndWait();
            return;
        }
        AppConfig cfg = AppConfig.getInstance();
        // The template comes from config, with the built-in text as default.
        String template = cfg.get("khata.reminder.template", DEFAULT_REMINDER);
        // Each placeholder is replaced literally, and nz turns null values into empty strings.
        // With a balance of 2,500, "{amount}" becomes the CurrencyUtil form of 2,500.
        String message = template
                .replace("{customer_name}", nz(selectedCustomer.getName()))
                .replace("{amount}", com.bralaria.pos.util.CurrencyUtil.format(balance))
                .replace("{shop_name}", nz(cfg.getShopName()))
                .replace("{shop_phone}", nz(cfg.getShopPhone()));
        String phone = selectedCustomer.getPhone();
        // The header joins name, phone (only if non-blank) and balance with dot separators.
        String header = selectedCustomer.getName()
                + (phone != null && !phone.isBlank() ? "  ·  " + phone : "")
                + "  ·  " + i18n.get("khata.col.balance", "Balance") + ": "
                + com.bralaria.pos.util.CurrencyUtil.format(balance);
        // Owner is the list table's window, or null before the table is in a scene.
        javafx.stage.Window owner = customerListTable != null
                && customerListTable.getScene() != null
                ? customerListTable.getScene().getWindow() : null;
        // The phone is passed as stored and may be null or blank.
        com.bralaria.pos.util.WhatsAppReminderDialog.show(
                i18n.get("khata.reminder.title", "Send Khata Reminder"),
                header, message, phone, owner);
    }

    /**
     * Lets the template replacements above take null config or customer values.
     */
    private static String nz(String v) { return v == null ? "" : v; }

    /**
     * Covers all seven customer actions, including the reminder and khata toggle that the supplier
     * side lacks.
     */
    private void disableCustButtons() {
        btnReceivePayment .setDisable(true);
        btnAddToKhata     .setDisable(true);
        btnReminder       .setDisable(true);
        btnPrintCust      .setDisable(true);
        btnExportPdfCust  .setDisable(true);
        btnExportExcelCust.setDisable(true);
        btnToggleKhata    .setDisable(true);
    }

    /**
     * Called from each ledger load, so buttons stay enabled once any customer has been shown.
     */
    private void enableCustButtons() {
        btnReceivePayment .setDisable(false);
        btnAddToKhata     .setDisable(false);
        btnReminder       .setDisable(false);
        btnPrintCust      .setDisable(false);
        btnExportPdfCust  .setDisable(false);
        btnExportExcelCust.setDisable(false);
        btnToggleKhata    .setDisable(false);
    }

    // ══════════════════════════════════════════════════════════════
    // SUPPLIER TAB
    // ══════════════════════════════════════════════════════════════

    private void setupSupplierTab() {
        // Supplier colours use separate keys: positive balances (we owe) use the supp.cr colour
        // and settled ones use supp.dr.
        AppConfig cfg = AppConfig.getInstance();
        String suppCrColor  = cfg.ledgerColor("supp.cr", "#E67E22");
        String suppDrColor  = cfg.ledgerColor("supp.dr", "#27AE60");
        String balColor     = cfg.ledgerColor("bal",      "#2980B9");

        suppColName.setCellValueFactory(d ->
                new SimpleStringProperty(d.getValue().getName()));

        // Unlike the customer list's whole-number pattern, supplier balances use fmt, so the two
        // lists can show different precision.
        suppColBalance.setCellValueFactory(d -> {
            double bal = d.getValue().getLedgerBalance();
            if (bal > 0.005) return new SimpleStringProperty("↑ " + fmt(bal));
            if (bal < -0.005) return new SimpleStringProperty("↓ " + fmt(Math.abs(bal)));
            return new SimpleStringProperty("0");
        });
        // The colour is chosen from the row's Supplier: above 0.005 is the payable colour, below
        // -0.005 is blue, and settled is the supp.dr colour.
        suppColBalance.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) { setText(null); setStyle(""); return; }
                setText(item);
                Supplier s = getTableRow().getItem();
                if (s == null) { setStyle(""); return; }
                double bal = s.getLedgerBalance();
                if (bal > 0.005)
                    setStyle("-fx-text-fill:" + suppCrColor + ";-fx-font-weight:bold;"); // ↑ dena = orange (pay)
                else if (bal < -0.005)
                    setStyle("-fx-text-fill:" + balColor  + ";-fx-font-weight:bold;");   // ↓ advance = blue (receive)
                else
                    setStyle("-fx-text-fill:" + suppDrColor + ";");                      // cleared = green / settled
            }
        });

        // Raw date value; display formatting handled by dateCellFactory
        suppColDate.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().getTransactionDate()));
        suppColDate.setCellFactory(DateFormatUtil.dateCellFactory());

        // The supplier cells read the same kind of ready-made display strings from
        // SupplierTransaction, under goods and payment names.
        suppColType.setCellValueFactory(d ->
                new SimpleStringProperty(d.getValue().getTypeLabel()));
        suppColInvoice.setCellValueFactory(d ->
                new SimpleStringProperty(d.getValue().getInvoiceNumber() != null ? d.getValue().getInvoiceNumber() : ""));
        suppColBatch.setCellValueFactory(d ->
                new SimpleStringProperty(d.getValue().getBatchNumber() != null ? d.getValue().getBatchNumber() : ""));
        suppColDesc.setCellValueFactory(d ->
                new SimpleStringProperty(d.getValue().getDescription()));
        suppColMaal.setCellValueFactory(d ->
                new SimpleStringProperty(d.getValue().getMaalDisplay()));
        suppColPayment.setCellValueFactory(d ->
                new SimpleStringProperty(d.getValue().getPaymentDisplay()));
        suppColBal.setCellValueFactory(d ->
                new SimpleStringProperty(d.getValue().getBalanceDisplay()));

        // On this side "CR" rows are orange and "DR" rows green, the reverse of the customer tab's
        // DR red and CR green.
        suppColType.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                getStyleClass().removeAll("cell-blue-bold","cell-orange-bold","cell-green-bold","cell-muted");
                if (empty || item == null) { setText(null); return; }
                setText(item);
                // Color by type label prefix
                if (item.startsWith("Opening")) getStyleClass().add("cell-blue-bold");
                else if (item.startsWith("CR")) getStyleClass().add("cell-orange-bold");
                else if (item.startsWith("DR")) getStyleClass().add("cell-green-bold");
                else getStyleClass().add("cell-muted");
            }
        });
        // CR (maal liya / udhar liya) = orange, DR (payment diya) = green
        suppColMaal   .setCellFactory(col -> colorCell("cell-orange-bold"));
        // Payment cells get green only when they hold text, as with the customer columns.
        suppColPayment.setCellFactory(col -> colorCell("cell-green-bold"));
        // A positive running balance here means the shop owes the supplier, so it is orange rather
        // than red.
        suppColBal.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                getStyleClass().removeAll("cell-orange-bold","cell-blue-bold","cell-green-bold");
                if (empty || item == null) { setText(null); return; }
                setText(item);
                SupplierTransaction t = getTableRow().getItem();
                if (t == null) return;
                double b = t.getBalanceAfter();
                if (b > 0.005)      getStyleClass().add("cell-orange-bold");
                else if (b < -0.005) getStyleClass().add("cell-blue-bold");
                else                 getStyleClass().add("cell-green-bold");
            }
        });

        // ── Audit columns (auto-hide if no feature.view_ledger_audit) ──
        setupSuppAuditColumns();

        // Actions column
        TableColumn<SupplierTransaction, String> suppActionsCol = new TableColumn<>("Actions");
        // The same fixed width is kept though this cell has one button fewer.
        suppActionsCol.setPrefWidth(180); suppActionsCol.setMinWidth(180); suppActionsCol.setSortable(false);
        suppActionsCol.setCellValueFactory(d -> new SimpleStringProperty("actions"));
        // Three buttons without Receipt; the same click-time index guard applies.
        suppActionsCol.setCellFactory(col -> new TableCell<>() {
            private final Button btnView   = new Button("View");
            private final Button btnEdit   = new Button("Edit");
            private final Button btnDelete = new Button("Delete");
            private final HBox   box       = new HBox(3, btnView, btnEdit, btnDelete);
            {
                btnView  .setStyle("-fx-font-size:11px;-fx-padding:3 8;-fx-background-color:#1B4332;-fx-text-fill:white;-fx-background-radius:4;-fx-cursor:hand;");
                btnEdit  .setStyle("-fx-font-size:11px;-fx-padding:3 8;-fx-background-color:#3498db;-fx-text-fill:white;-fx-background-radius:4;-fx-cursor:hand;");
                btnDelete.setStyle("-fx-font-size:11px;-fx-padding:3 8;-fx-background-color:#e74c3c;-fx-text-fill:white;-fx-background-radius:4;-fx-cursor:hand;");
                box.setAlignment(Pos.CENTER);
                btnView  .setOnAction(e -> { int idx=getIndex(); if(idx>=0&&idx<getTableView().getItems().size()) viewSuppEntry(getTableView().getItems().get(idx)); });
                btnEdit  .setOnAction(e -> { int idx=getIndex(); if(idx>=0&&idx<getTableView().getItems().size()) editSuppEntry(getTableView().getItems().get(idx)); });
                btnDelete.setOnAction(e -> { int idx=getIndex(); if(idx>=0&&idx<getTableView().getItems().size()) deleteSuppEntry(getTableView().getItems().get(idx)); });
            }
            @Override protected void updateItem(String v, boolean empty) {
                super.updateItem(v, empty);
                if (empty || getIndex() < 0 || getIndex() >= getTableView().getItems().size()) { setGraphic(null); return; }
                SupplierTransaction tx = getTableView().getItems().get(getIndex());
                boolean isOb = tx != null && "OPENING_BAL".equals(tx.getType());
                // The opening-balance row shows no buttons here either.
                if (isOb) { setGraphic(null); return; }
                // Links here are to a purchase order instead of a sale; linked rows can be viewed
                // but not edited or deleted.
                boolean linked = tx != null && tx.getPurchaseOrderId() != null;
                btnView  .setVisible(linked); btnView  .setManaged(linked);
                btnEdit  .setDisable(linked); btnDelete.setDisable(linked);
                btnEdit  .setOpacity(linked ? 0.4 : 1.0); btnDelete.setOpacity(linked ? 0.4 : 1.0);
                btnView  .setTooltip(LedgerHelper.tip("tip.view",   "View linked transaction details"));
                btnEdit  .setTooltip(LedgerHelper.tip(linked ? "tip.edit.disabled.po"
                        : "tip.edit",   linked ? "Cannot edit — linked to a purchase order" : "Edit this entry"));
                btnDelete.setTooltip(LedgerHelper.tip(linked ? "tip.delete.disabled.po"
                        : "tip.delete", linked ? "Cannot delete — linked to a purchase order" : "Delete this entry"));
                setGraphic(box);
            }
        });
        // Appended after the FXML columns, as on the customer tab.
        suppLedgerTable.getColumns().add(suppActionsCol);

        // Filled later by the background loader and refreshSupplier.
        allSuppliers      = FXCollections.observableArrayList();
        filteredSuppliers = new FilteredList<>(allSuppliers, p -> true);
        supplierListTable.setItems(filteredSuppliers);
        // Null selections from a list reset are ignored, as on the customer tab.
        supplierListTable.getSelectionModel().selectedItemProperty().addListener((obs, o, n) -> {
            if (n != null) loadSupplierLedger(n);
        });
    }

    /**
     * Setup audit columns for supplier ledger table.
     * Binds column visibility to toggle + user permission (feature.view_ledger_audit).
     */
    private void setupSuppAuditColumns() {
        // Same permission rule as the customer audit columns; without it the toggle is hidden and
        // the columns stay unconfigured.
        boolean allowed = com.bralaria.pos.app.SessionManager.getInstance()
                .hasPermission("feature.view_ledger_audit");
        if (!allowed) {
            suppAuditToggle.setVisible(false);
            suppAuditToggle.setManaged(false);
            return;
        }
        String style = "-fx-text-fill:#888;-fx-font-size:10px;";
        suppColCreatedAudit.setCellValueFactory(d -> new SimpleStringProperty(
                LedgerHelper.formatAuditCell(d.getValue().getCreatedByName(), d.getValue().getCreatedAt())));
        suppColCreatedAudit.setCellFactory(col -> auditCell(style));
        suppColUpdatedAudit.setCellValueFactory(d -> {
            var t = d.getValue();
            // The "updated" column shows a value only when the update time differs from the
            // creation time.
            boolean updated = t.getUpdatedAt() != null && !t.getUpdatedAt().equals(t.getCreatedAt());
            return new SimpleStringProperty(updated
                    ? LedgerHelper.formatAuditCell(t.getUpdatedByName(), t.getUpdatedAt())
                    : "—");
        });
        suppColUpdatedAudit.setCellFactory(col -> auditCell(style));
        suppColCreatedAudit.visibleProperty().bind(suppAuditToggle.selectedProperty());
        suppColUpdatedAudit.visibleProperty().bind(suppAuditToggle.selectedProperty());
    }

    /** Loads the customer/supplier lists and header stats on a background thread. */
    private void loadKhataDataAsync() {
        // call() runs off the JavaFX thread and only talks to the services; it touches no
        // controls.
        javafx.concurrent.Task<Object[]> task = new javafx.concurrent.Task<>() {
            @Override
            protected Object[] call() {
                List<Customer> custs = creditService.findAllActive();
                List<Supplier> supps = supplierLedgerService.findAllActive();
                double custBaki    = creditService.getTotalOutstanding();
                double custJama    = creditService.getTotalJama();
                double compDena    = supplierLedgerService.getTotalPayable();
                double suppAdvance = supplierLedgerService.getTotalSupplierJama();
                double mahine      = creditService.getCollectedThisMonth();
                // Results go into an untyped array whose positions (0 customers, 1 suppliers, 2–6
                // totals) must match the unpacking in the success handler.
                return new Object[]{ custs, supps, custBaki, custJama, compDena, suppAdvance, mahine };
            }
        };
        // JavaFX runs this handler on its application thread, where the lists and labels may be
        // changed; only success updates the screen.
        task.setOnSucceeded(ev -> {
            Object[] r = task.getValue();
            // The casts rely on the positions set in call(); the warning is suppressed because the
            // array has no element type.
            @SuppressWarnings("unchecked") List<Customer> custs = (List<Customer>) r[0];
            @SuppressWarnings("unchecked") List<Supplier> supps = (List<Supplier>) r[1];
            // Filling the backing lists updates both list tables through their filtered wrappers.
            allCustomers.setAll(custs);
            allSuppliers.setAll(supps);

            // Each cast unboxes a Double; the array holds autoboxed values.
            double custBaki    = (double) r[2];
            double custJama    = (double) r[3];
            double compDena    = (double) r[4];
            double suppAdvance = (double) r[5];
            double mahine      = (double) r[6];
            // Same formula as loadStats. Example: custBaki 8,000, suppAdvance 0, custJama 1,000
            // and compDena 9,000 give net -2,000, shown as 2,000 in the debit colour.
            double totalReceivable = custBaki + suppAdvance;
            double totalPayable    = custJama + compDena;
            double net             = totalReceivable - totalPayable;

            statCustomerBaki .setText(fmt(totalReceivable));
            statCustomerCount.setText(i18n.get("khata.stat.customerBaki.sub", "Amount to receive from customers"));
            statCompanyDena  .setText(fmt(totalPayable));
            statSupplierCount.setText(i18n.get("khata.stat.companyDena.sub",  "Amount to pay to suppliers"));
            statMahineWala   .setText(fmt(mahine));
            statNetPosition  .setText(fmt(Math.abs(net)));

            AppConfig cfg = AppConfig.getInstance();
            statNetPosition.setStyle("-fx-font-size:18px;-fx-font-weight:bold;-fx-text-fill:" +
                    (net >= 0 ? cfg.ledgerColor("cr", "#27AE60") : cfg.ledgerColor("dr", "#E74C3C")) + ";");
        });
        // A named daemon thread, so a load still running does not keep the JVM alive on exit.
        Thread t = new Thread(task, "khata-loader");
        t.setDaemon(true);
        t.start();
    }

    @FXML private void filterSuppliers() {
        // Same matching as filterCustomers: names case-insensitive, phones by raw substring, blank
        // shows all.
        String q = supplierSearch.getText().toLowerCase().trim();
        filteredSuppliers.setPredicate(s ->
                q.isEmpty() || s.getName().toLowerCase().contains(q) ||
                (s.getPhone() != null && s.getPhone().contains(q)));
    }

    /**
     * Mirrors loadCustomerLedger without the khata toggle and the product-profit figure.
     */
    private void loadSupplierLedger(Supplier s) {
        selectedSupplier = s;
        suppInfoName.setText(s.getName());
        // A blank phone shows as empty text, as does a null one.
        suppInfoPhone.setText(s.getPhone() != null && !s.getPhone().isEmpty() ? s.getPhone() : "");
        IconHelper.setLabelIcon(suppInfoPhone, "M6.6 10.8c1.4 2.8 3.8 5.1 6.6 6.6l2.2-2.2c.3-.3.7-.4 1-.2 1.1.4 2.3.6 3.6.6.6 0 1 .4 1 1V20c0 .6-.4 1-1 1C10.6 21 3 13.4 3 4c0-.6.4-1 1-1h3.5c.6 0 1 .4 1 1 0 1.3.2 2.5.6 3.6.1.3 0 .7-.2 1l-2.3 2.2z");
        updateSuppBalance(s.getLedgerBalance());
        // Same date-column mapping as the customer ledger, read from the supplier combo.
        String suppDateCol = (suppDateColCombo != null && "Created Date".equals(suppDateColCombo.getValue()))
                ? "CREATED" : "TRANSACTION";
        List<SupplierTransaction> txns = supplierLedgerService.findBySupplier(s.getId(), suppFrom, suppTo, suppDateCol);
        // Prepend opening balance row if FY is active and there's a prior balance
        List<SupplierTransaction> display = new java.util.ArrayList<>(txns.size() + 1);
        // The opening row follows the same rule: financial years on, and a range not starting at
        // the all-time sentinel.
        if (FinancialYearHelper.isEnabled() && !suppFrom.equals("2000-01-01")) {
            double ob = supplierLedgerService.getOpeningBalance(s.getId(), suppFrom);
            if (Math.abs(ob) > 0.005) {
                SupplierTransaction obRow = new SupplierTransaction();
                obRow.setTransactionDate(suppFrom);
                obRow.setType("OPENING_BAL");
                obRow.setDescription("Opening Balance");
                obRow.setAmount(0);
                obRow.setBalanceAfter(ob);
                display.add(obRow);
            }
        }
        display.addAll(txns);
        suppLedgerTable.setItems(FXCollections.observableArrayList(display));
        // The count excludes any opening row.
        suppRangeLabel.setText(suppFrom + " → " + suppTo + "  (" + txns.size() + " entries)");
        enableSuppButtons();
    }

    @FXML private void filterSuppLedger() {
        // A missing picker date leaves the supplier range and ledger unchanged.
        if (DateTimePickerHelper.getDate(suppFromDate) == null || DateTimePickerHelper.getDate(suppToDate) == null) return;
        suppFrom = suppFromDate.getValue().toString();
        suppTo   = suppToDate.getValue().toString();
        if (selectedSupplier != null) loadSupplierLedger(selectedSupplier);
    }

    /**
     * Resets the range to the month so far and reloads through the filter path.
     */
    @FXML private void suppThisMonth() {
        LocalDate today = LocalDate.now();
        suppFromDate.setValue(today.withDayOfMonth(1));
        suppToDate.setValue(today);
        filterSuppLedger();
    }

    /**
     * Uses the same 2000-01-01 sentinel that suppresses the supplier opening row.
     */
    @FXML private void suppAllTime() {
        suppFromDate.setValue(LocalDate.of(2000, 1, 1));
        suppToDate.setValue(LocalDate.now());
        filterSuppLedger();
    }

    /**
     * Reachable only from the financial-year button built in addDateColumnCombos.
     */
    private void suppThisFy() {
        suppFromDate.setValue(FinancialYearHelper.currentFyStart());
        suppToDate.setValue(LocalDate.now());
        filterSuppLedger();
    }

    /** Expand FY date range to include a transaction date. Prevents new entries from vanishing. */
    private void expandSuppDateRange(String datetime) {
        // Same widen-only rule as the customer helper, applied to the supplier pickers and
        // strings.
        if (datetime == null || datetime.isBlank()) return;
        LocalDate txnDate = java.time.LocalDate.parse(datetime.substring(0, 10));
        boolean changed = false;
        if (txnDate.isBefore(suppFromDate.getValue())) { suppFromDate.setValue(txnDate); changed = true; }
        if (txnDate.isAfter(suppToDate.getValue()))    { suppToDate.setValue(txnDate);   changed = true; }
        if (changed) { suppFrom = suppFromDate.getValue().toString(); suppTo = suppToDate.getValue().toString(); }
    }

    private void updateSuppBalance(double bal) {
        AppConfig cfg = AppConfig.getInstance();
        String suppCrColor = cfg.ledgerColor("supp.cr", "#E67E22");
        String suppDrColor = cfg.ledgerColor("supp.dr", "#27AE60");
        String balColor    = cfg.ledgerColor("bal",     "#2980B9");

        // A positive supplier balance is money the shop owes, so 4,000 reads "Payable: 4,000";
        // -600 reads "Receivable: 600", an advance held by the supplier.
        if (bal > 0.005) {
            suppBigBalance.setText(i18n.get("khata.balance.payable", "Payable") + ": " + fmt(bal));
            suppBigBalance.setStyle("-fx-font-size:22px;-fx-font-weight:bold;-fx-text-fill:" + suppCrColor + ";");
        } else if (bal < -0.005) {
            suppBigBalance.setText(i18n.get("khata.balance.receivable", "Receivable") + ": " + fmt(Math.abs(bal)));
            suppBigBalance.setStyle("-fx-font-size:22px;-fx-font-weight:bold;-fx-text-fill:" + balColor + ";");
        } else {
            suppBigBalance.setText("0");
            suppBigBalance.setStyle("-fx-font-size:22px;-fx-font-weight:bold;-fx-text-fill:" + suppDrColor + ";");
        }
    }

    @FXML private void makePaymentSupp() {
        if (selectedSupplier == null) return;
        double bal = selectedSupplier.getLedgerBalance();
        // Pre-fills the payable balance through CurrencyUtil.formatInput, not the whole-number
        // pattern used on the customer side.
        showAmountDialog(i18n.get("khata.dialog.makePayment", "Make Payment"),
                selectedSupplier.getName(),
                bal > 0 ? CurrencyUtil.formatInput(bal) : "",
                "Notes (cash, bank ref, cheque #, etc.)")
            .ifPresent(r -> {
                // Zero and negative amounts are dropped without a message.
                if (r.amount <= 0) return;
                String desc = r.notes.isEmpty() ? "DR - Payment Made" : r.notes;
                // This payment call takes no reference argument, unlike the customer and purchase
                // calls.
                supplierLedgerService.recordPayment(
                        selectedSupplier.getId(), r.amount, desc, userId(), r.datetime);
                expandSuppDateRange(r.datetime); // ensure new DR movement falls inside visible date range
                refreshSupplier(selectedSupplier.getId());
                loadStats();
            });
    }

    @FXML private void recordPurchaseSupp() {
        if (selectedSupplier == null) return;
        // A purchase starts with a blank amount.
        showAmountDialog(i18n.get("khata.dialog.recordPurchase", "Record Purchase"),
                selectedSupplier.getName(), "",
                "Description (invoice #, product, etc.)")
            .ifPresent(r -> {
                if (r.amount <= 0) return;
                // Blank notes default to a fixed goods-received description.
                supplierLedgerService.recordPurchase(
                        selectedSupplier.getId(), r.amount,
                        r.notes.isEmpty() ? "CR - Goods Received" : r.notes,
                        null, userId(), r.datetime);
                expandSuppDateRange(r.datetime); // ensure new CR movement falls inside visible date range
                refreshSupplier(selectedSupplier.getId());
                loadStats();
            });
    }

    @FXML private void printSuppLedger() {
        if (selectedSupplier == null) return;
        // Prints the supplier rows currently in the table.
        LedgerHelper.printA4Html(buildSuppLedgerHtml());
    }

    @FXML private void downloadSuppPdf() {
        if (selectedSupplier == null) return;
        // Export is gated by the same permission on both tabs.
        if (!com.bralaria.pos.app.SessionManager.getInstance()
                .hasPermission("feature.export_khata")) {
            new javafx.scene.control.Alert(
                    javafx.scene.control.Alert.AlertType.WARNING,
                    "You do not have permission to export data.").showAndWait();
            return;
        }
        String name = selectedSupplier.getName().replaceAll("[^a-zA-Z0-9_]", "_");
        javafx.stage.FileChooser fc = new javafx.stage.FileChooser();
        fc.setTitle("Save Ledger as PDF");
        fc.getExtensionFilters().add(
                new javafx.stage.FileChooser.ExtensionFilter("PDF Files", "*.pdf"));
        fc.setInitialFileName("Khata_" + name + "_" + suppFrom + ".pdf");
        java.io.File file = fc.showSaveDialog(null);
        if (file == null) return;
        LedgerHelper.exportHtmlAsPdf(buildSuppLedgerHtml(), file);
    }

    @FXML private void downloadSuppExcel() {
        if (selectedSupplier == null) return;
        if (!com.bralaria.pos.app.SessionManager.getInstance()
                .hasPermission("feature.export_khata")) {
            new javafx.scene.control.Alert(
                    javafx.scene.control.Alert.AlertType.WARNING,
                    "You do not have permission to export data.").showAndWait();
            return;
        }
        // The supplier Excel export follows the same cleanup, chooser and cancel rule as the PDF
        // export.
        String name = selectedSupplier.getName().replaceAll("[^a-zA-Z0-9_]", "_");
        javafx.stage.FileChooser fc = new javafx.stage.FileChooser();
        fc.setTitle("Save Ledger as Excel");
        fc.getExtensionFilters().add(
                new javafx.stage.FileChooser.ExtensionFilter("Excel Files", "*.xlsx"));
        fc.setInitialFileName("Khata_" + name + "_" + suppFrom + ".xlsx");
        java.io.File file = fc.showSaveDialog(null);
        if (file == null) return;
        exportSuppExcel(file);
    }

    private void refreshSupplier(int id) {
        // Reloads suppliers, then reselects and reloads the one with this id; if it is missing,
        // the old ledger stays.
        allSuppliers.setAll(supplierLedgerService.findAllActive());
        for (Supplier s : allSuppliers)
            if (s.getId() == id) {
                supplierListTable.getSelectionModel().select(s);
                loadSupplierLedger(s);
                return;
            }
    }

    /**
     * The supplier side has five action buttons; there is no reminder or khata toggle here.
     */
    private void disableSuppButtons() {
        btnMakePayment    .setDisable(true);
        btnRecordPurchase .setDisable(true);
        btnPrintSupp      .setDisable(true);
        btnExportPdfSupp  .setDisable(true);
        btnExportExcelSupp.setDisable(true);
    }

    private void enableSuppButtons() {
        btnMakePayment    .setDisable(false);
        btnRecordPurchase .setDisable(false);
        btnPrintSupp      .setDisable(false);
        btnExportPdfSupp  .setDisable(false);
        btnExportExcelSupp.setDisable(false);
    }

    // ══════════════════════════════════════════════════════════════
    // HTML BUILDERS
    // ══════════════════════════════════════════════════════════════

    private String buildCustLedgerHtml() {
        // Every value is read at call time, so the output matches the selected customer and the
        // rows now on screen.
        AppConfig cfg = AppConfig.getInstance();
        String drHtmlColor  = cfg.ledgerColor("dr",  "#E74C3C");
        String crHtmlColor  = cfg.ledgerColor("cr",  "#27AE60");
        String balHtmlColor = cfg.ledgerColor("bal", "#2980B9");
        String partyName  = selectedCustomer.getName();
        String partyPhone = selectedCustomer.getPhone() != null ? selectedCustomer.getPhone() : "";
        // The closing balance is the customer's current balance from the list object, not the last
        // row's running balance, so it can differ when the range ends before today.
        double balance    = selectedCustomer.getCreditBalance();

        // Account ledger stores DR (+) and CR (-) directly, so Debit/Credit totals
        // come straight from each transaction's amount.
        List<CreditTransaction> rows = custLedgerTable.getItems();
        // Positive amounts add to debit and negative ones to credit. Rows of +2,000, -500, +300
        // and an opening row of 0 give DR 2,300 and CR 500.
        double totalDr = rows.stream().mapToDouble(t ->
                t.getAmount() > 0 ? t.getAmount() : 0).sum();
        double totalCr = rows.stream().mapToDouble(t ->
                t.getAmount() < 0 ? -t.getAmount() : 0).sum();
        StringBuilder rowsHtml = new StringBuilder();
        for (CreditTransaction t : rows) {
            // The side without an amount is greyed, and its cell shows an em dash below.
            String drStyle  = t.getAmount() > 0 ? "color:" + drHtmlColor + ";font-weight:bold;" : "color:#bbb;";   // DR = red
            String crStyle  = t.getAmount() < 0 ? "color:" + crHtmlColor + ";font-weight:bold;" : "color:#bbb;";   // CR = green
            // Running-balance colour uses the same thresholds as the screen: above 0.005 debit
            // colour, below -0.005 balance colour, otherwise credit colour.
            String balStyle = t.getBalanceAfter() > 0.005
                    ? "color:" + drHtmlColor + ";"
                    : t.getBalanceAfter() < -0.005
                    ? "color:" + balHtmlColor + ";"
                    : "color:" + crHtmlColor + ";";
            // Text from the data goes through esc. The type cell takes the debit colour only for
            // positive amounts, so an opening row with amount 0 gets the credit colour.
            rowsHtml.append("<tr>")
                .append("<td>").append(esc(t.getTransactionDate())).append("</td>")
                .append("<td style='").append(t.getAmount() > 0 ? "color:" + drHtmlColor + ";" : "color:" + crHtmlColor + ";").append("font-weight:bold;'>").append(esc(t.getTypeLabel())).append("</td>")
                .append("<td>").append(esc(t.getDescription())).append("</td>")
                .append("<td style='").append(drStyle).append("text-align:right;'>").append(t.getDebitDisplay().isEmpty() ? "—" : esc(t.getDebitDisplay())).append("</td>")
                .append("<td style='").append(crStyle).append("text-align:right;'>").append(t.getCreditDisplay().isEmpty() ? "—" : esc(t.getCreditDisplay())).append("</td>")
                .append("<td style='").append(balStyle).append("text-align:right;font-weight:bold;'>").append(esc(t.getBalanceDisplay())).append("</td>")
                .append("</tr>\n");
        }
        String receivableLabel = i18n.get("khata.balance.receivable", "Receivable");
        String payableLabel    = i18n.get("khata.balance.payable",    "Payable");
        // Builds the closing-balance HTML, which the template inserts without further escaping;
        // the label text is escaped here.
        String balanceText = balance > 0.005
                ? "<span style='color:" + drHtmlColor + ";'>" + esc(receivableLabel) + ": " + fmt(balance) + "</span>"
                : balance < -0.005
                ? "<span style='color:" + balHtmlColor + ";'>" + esc(payableLabel) + ": " + fmt(Math.abs(balance)) + "</span>"
                : "<span style='color:" + crHtmlColor + ";'>Clear</span>";

        // The entry count passed is rows.size(), which includes any opening row.
        return ledgerHtmlTemplate(cfg, "Customer Khata — Ledger Statement", partyName, partyPhone,
                custFrom, custTo,
                rows.size(),
                "<tr><th>Date</th><th>Type</th><th>Description</th>"
                + "<th style='text-align:right;'>Debit (DR)</th><th style='text-align:right;'>Credit (CR)</th>"
                + "<th style='text-align:right;'>Balance</th></tr>",
                rowsHtml.toString(), totalDr, totalCr, balanceText);
    }

    /**
     * Same structure as the customer builder, with supplier colours and the column order goods
     * (CR) before payment (DR).
     */
    private String buildSuppLedgerHtml() {
        AppConfig cfg = AppConfig.getInstance();
        String suppCrColor = cfg.ledgerColor("supp.cr", "#E67E22");
        String suppDrColor = cfg.ledgerColor("supp.dr", "#27AE60");
        String balHtmlColor = cfg.ledgerColor("bal", "#2980B9");
        String partyName  = selectedSupplier.getName();
        String partyPhone = selectedSupplier.getPhone() != null ? selectedSupplier.getPhone() : "";
        double balance    = selectedSupplier.getLedgerBalance();

        // Supplier ledger: CR (+) = goods received, DR (-) = payments made.
        // Totals straight from each transaction's amount.
        List<SupplierTransaction> rows = suppLedgerTable.getItems();
        // On this side positive amounts are credit (goods received) and negative are debit
        // (payments). Rows of +5,000 and -2,000 give CR 5,000 and DR 2,000.
        double totalCr = rows.stream().mapToDouble(t ->
                t.getAmount() > 0 ? t.getAmount() : 0).sum();
        double totalDr = rows.stream().mapToDouble(t ->
                t.getAmount() < 0 ? -t.getAmount() : 0).sum();
        StringBuilder rowsHtml = new StringBuilder();
        for (SupplierTransaction t : rows) {
            // Credit cells use the supplier credit colour only when the amount is positive;
            // otherwise they are grey.
            String crStyle  = t.getAmount() > 0 ? "color:" + suppCrColor + ";font-weight:bold;" : "color:#bbb;";
            String drStyle  = t.getAmount() < 0 ? "color:" + suppDrColor + ";font-weight:bold;" : "color:#bbb;";
            String balStyle = t.getBalanceAfter() > 0.005
                    ? "color:" + suppCrColor + ";"
                    : t.getBalanceAfter() < -0.005
                    ? "color:" + balHtmlColor + ";"
                    : "color:" + suppDrColor + ";";
            // The type cell is coloured by sign: positive takes the payable colour, everything
            // else the supplier debit colour.
            rowsHtml.append("<tr>")
                .append("<td>").append(esc(t.getTransactionDate())).append("</td>")
                .append("<td style='").append(t.getAmount() > 0 ? "color:" + suppCrColor + ";" : "color:" + suppDrColor + ";").append("font-weight:bold;'>").append(esc(t.getTypeLabel())).append("</td>")
                .append("<td>").append(esc(t.getDescription())).append("</td>")
                .append("<td style='").append(crStyle).append("text-align:right;'>").append(t.getMaalDisplay().isEmpty() ? "—" : esc(t.getMaalDisplay())).append("</td>")
                .append("<td style='").append(drStyle).append("text-align:right;'>").append(t.getPaymentDisplay().isEmpty() ? "—" : esc(t.getPaymentDisplay())).append("</td>")
                .append("<td style='").append(balStyle).append("text-align:right;font-weight:bold;'>").append(esc(t.getBalanceDisplay())).append("</td>")
                .append("</tr>\n");
        }
        String suppPayableLabel    = i18n.get("khata.balance.payable",    "Payable");
        String suppReceivableLabel = i18n.get("khata.balance.receivable", "Receivable");
        // A positive balance is labelled payable and a negative one receivable, the reverse of the
        // customer statement.
        String balanceText = balance > 0.005
                ? "<span style='color:" + suppCrColor + ";'>" + esc(suppPayableLabel) + ": " + fmt(balance) + "</span>"
                : balance < -0.005
                ? "<span style='color:" + balHtmlColor + ";'>" + esc(suppReceivableLabel) + ": " + fmt(Math.abs(balance)) + "</span>"
                : "<span style='color:" + suppDrColor + ";'>Clear</span>";

        // Totals are passed debit first and credit second, matching the template's summary order
        // rather than this table's column order.
        return ledgerHtmlTemplate(cfg, "Supplier Khata — Ledger Statement", partyName, partyPhone,
                suppFrom, suppTo,
                rows.size(),
                "<tr><th>Date</th><th>Type</th><th>Description</th>"
                + "<th style='text-align:right;'>Credit (CR)</th><th style='text-align:right;'>Debit (DR)</th>"
                + "<th style='text-align:right;'>Balance</th></tr>",
                rowsHtml.toString(), totalDr, totalCr, balanceText);
    }

    /**
     * Shared HTML template for both customer & supplier ledger.
     * Black & white classic accounting format.
     */
    private String ledgerHtmlTemplate(AppConfig cfg, String reportTitle,
            String partyName, String partyPhone,
            String from, String to, int entryCount,
            String headerRow, String bodyRows,
            double totalDr, double totalCr, String balanceText) {
        // Summary is simply Total Debit / Total Credit / Closing Balance.
        String today = com.bralaria.pos.util.DateFormatUtil.getInstance()
                .formatDate(LocalDate.now());
        // A text block filled positionally by formatted with 18 values in order; literal percent
        // signs are written as %% (100%%). Inserted values are not scanned again, so a % inside a
        // shop name does not disturb formatting. The header row, body rows and balance HTML go in
        // raw, while shop and party text is escaped here.
        return """
<!DOCTYPE html>
<html><head><meta charset="UTF-8"/>
<style>
  @page { size: A4; margin: 15mm 12mm; }
  * { box-sizing: border-box; margin: 0; padding: 0; }
  body { font-family: Arial, Helvetica, sans-serif; font-size: 11px; color: #000; }
  .header { border-bottom: 3px solid #000; padding-bottom: 10px; margin-bottom: 12px; display:flex; align-items:flex-start; justify-content:space-between; }
  .shop-name { font-size: 20px; font-weight: bold; color: #000; }
  .shop-info { font-size: 10px; color: #333; margin-top: 3px; }
  .report-title { font-size: 13px; font-weight: bold; color: #fff; background: #000; padding: 4px 10px; border-radius: 4px; margin-bottom: 10px; }
  .meta-table { width: 100%%; border-collapse: collapse; margin-bottom: 10px; }
  .meta-table td { padding: 3px 6px; font-size: 11px; color: #000; }
  .meta-table .label { font-weight: bold; color: #000; width: 120px; }
  table.ledger { width: 100%%; border-collapse: collapse; font-size: 10.5px; border: 2px solid #000; }
  table.ledger th { background: #000; color: #fff; padding: 6px 7px; text-align: left; font-size: 11px; border: 1px solid #000; }
  table.ledger td { padding: 5px 7px; border: 1px solid #999; vertical-align: middle; color: #000; }
  table.ledger tr:nth-child(even) td { background: #e8e8e8; }
  table.ledger tr:nth-child(odd) td { background: #fff; }
  .summary { margin-top: 14px; border-top: 2px solid #000; padding-top: 10px; display: flex; justify-content: flex-end; }
  .summary-box { min-width: 260px; }
  .summary-row { display: flex; justify-content: space-between; padding: 3px 0; font-size: 11px; font-weight: bold; }
  .summary-row.total { font-weight: bold; font-size: 13px; border-top: 2px solid #000; padding-top: 6px; margin-top: 4px; }
  .footer { margin-top: 20px; border-top: 2px solid #000; padding-top: 8px; text-align: center; }
  .footer-brand { font-size: 11px; font-weight: bold; color: #000; letter-spacing: 0.3px; }
  .footer-info { font-size: 9px; color: #333; margin-top: 2px; }
</style></head>
<body>
  <div class="header">
    <div>
      <div class="shop-name">%s</div>
      <div class="shop-info">%s</div>
      <div class="shop-info">%s | %s</div>
    </div>
    <div style="text-align:right;">
      <div class="report-title">%s</div>
      <div style="font-size:10px;color:#333;">Printed: %s</div>
    </div>
  </div>
  <table class="meta-table">
    <tr><td class="label">Party:</td><td><strong>%s</strong></td>
        <td class="label">Phone:</td><td>%s</td></tr>
    <tr><td class="label">Period:</td><td><strong>%s</strong> to <strong>%s</strong></td>
        <td class="label">Entries:</td><td>%s transactions</td></tr>
  </table>
  <table class="ledger">
    <thead>%s</thead>
    <tbody>%s</tbody>
  </table>
  <div class="summary">
    <div class="summary-box">
      <div class="summary-row"><span><strong>DR:</strong> Total Debit:</span><span>%s</span></div>
      <div class="summary-row"><span><strong>CR:</strong> Total Credit:</span><span>%s</span></div>
      <div class="summary-row total"><span>Closing Balance:</span><span>%s</span></div>
    </div>
  </div>
  <div class="footer">
    <div class="footer-brand">ShopBooks By Example Software</div>
    <div class="footer-info">WA: +00 000 0000000 &nbsp;•&nbsp; %s &nbsp;•&nbsp; %s</div>
  </div>
</body></html>
""".formatted(
            esc(cfg.getShopName()), esc(cfg.getShopAddress()),
            esc(cfg.getShopPhone()), esc(cfg.getShopEmail()),
            reportTitle, today,
            esc(partyName), esc(partyPhone),
            from, to, String.valueOf(entryCount),
            headerRow, bodyRows,
            fmt(totalDr), fmt(totalCr), balanceText,
            esc(cfg.getShopName()), esc(cfg.getShopPhone()));
    }

    // ══════════════════════════════════════════════════════════════
    // APACHE POI EXCEL EXPORTS
    // ══════════════════════════════════════════════════════════════

    private void exportCustExcel(java.io.File file) {
        // Reads the table's rows once; the workbook follows the on-screen range, including any
        // opening row.
        AppConfig cfg = AppConfig.getInstance();
        List<CreditTransaction> rows = custLedgerTable.getItems();
        // Try-with-resources closes the workbook on every path, including when writing fails.
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            // Six columns, A to F, laid out to match the headers written below.
            Sheet sheet = wb.createSheet("Customer Khata");
            // Column widths (in units of 1/256 char)
            sheet.setColumnWidth(0, 3500);  // Date
            sheet.setColumnWidth(1, 4000);  // Type
            sheet.setColumnWidth(2, 8000);  // Description
            sheet.setColumnWidth(3, 4000);  // Debit
            sheet.setColumnWidth(4, 4000);  // Credit
            sheet.setColumnWidth(5, 4500);  // Balance

            // Styles
            CellStyle titleStyle = wb.createCellStyle();
            // Title style is bold 14 point and used only on the shop-name cell.
            Font titleFont = wb.createFont();
            titleFont.setBold(true); titleFont.setFontHeightInPoints((short) 14);
            titleStyle.setFont(titleFont);

            // Header cells get a solid dark-green fill, white bold text and a thin bottom border.
            CellStyle headerStyle = wb.createCellStyle();
            headerStyle.setFillForegroundColor(IndexedColors.DARK_GREEN.getIndex());
            headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            Font hFont = wb.createFont();
            hFont.setBold(true); hFont.setColor(IndexedColors.WHITE.getIndex());
            headerStyle.setFont(hFont);
            headerStyle.setBorderBottom(BorderStyle.THIN);

            CellStyle boldStyle = wb.createCellStyle();
            Font boldFont = wb.createFont(); boldFont.setBold(true); boldStyle.setFont(boldFont);

            // Red and green bold styles are shared across every cell that needs them rather than
            // created per cell.
            CellStyle redStyle = wb.createCellStyle();
            Font redFont = wb.createFont(); redFont.setBold(true);
            redFont.setColor(IndexedColors.RED.getIndex()); redStyle.setFont(redFont);

            CellStyle greenStyle = wb.createCellStyle();
            Font greenFont = wb.createFont(); greenFont.setBold(true);
            greenFont.setColor(IndexedColors.GREEN.getIndex()); greenStyle.setFont(greenFont);

            CellStyle altRowStyle = wb.createCellStyle();
            altRowStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
            altRowStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

            // r is post-incremented on each createRow, so r - 1 is the row just made. The title
            // lands on row 0, r becomes 1, and that row is merged across columns 0–5.
            int r = 0;
            // Title row
            Row row = sheet.createRow(r++);
            Cell c = row.createCell(0); c.setCellValue(cfg.getShopName());
            c.setCellStyle(titleStyle);
            sheet.addMergedRegion(new CellRangeAddress(r - 1, r - 1, 0, 5));

            // Subtitle
            row = sheet.createRow(r++);
            // The subtitle joins address and phone, and its row is merged the same way.
            c = row.createCell(0);
            c.setCellValue(cfg.getShopAddress() + "  |  " + cfg.getShopPhone());
            sheet.addMergedRegion(new CellRangeAddress(r - 1, r - 1, 0, 5));

            // Blank
            sheet.createRow(r++);

            // Party info
            row = sheet.createRow(r++);
            // Party rows put labels in columns 0 and 3 and values in columns 1 and 4.
            c = row.createCell(0); c.setCellValue("Customer:"); c.setCellStyle(boldStyle);
            c = row.createCell(1); c.setCellValue(selectedCustomer.getName());
            c = row.createCell(3); c.setCellValue("Phone:"); c.setCellStyle(boldStyle);
            c = row.createCell(4); c.setCellValue(selectedCustomer.getPhone() != null ? selectedCustomer.getPhone() : "");

            row = sheet.createRow(r++);
            c = row.createCell(0); c.setCellValue("Period:"); c.setCellStyle(boldStyle);
            c = row.createCell(1); c.setCellValue(custFrom + " to " + custTo);
            c = row.createCell(3); c.setCellValue("Printed:"); c.setCellStyle(boldStyle);
            // The printed date is written as an ISO string, not an Excel date.
            c = row.createCell(4); c.setCellValue(LocalDate.now().toString());

            sheet.createRow(r++); // blank

            // Header row
            row = sheet.createRow(r++);
            // Header labels follow the column widths set above: date, type, description, debit,
            // credit, balance.
            String[] headers = {"Date", "Type", "Description", "Debit (DR)", "Credit (CR)", "Balance"};
            for (int i = 0; i < headers.length; i++) {
                c = row.createCell(i); c.setCellValue(headers[i]); c.setCellStyle(headerStyle);
            }

            // Data rows — Account ledger (DR=+debit, CR=-credit)
            double totalDr = 0, totalCr = 0;
            // Amounts are written as numbers so Excel can total them, while the balance column
            // holds the model's display string as text.
            for (CreditTransaction t : rows) {
                row = sheet.createRow(r++);
                row.createCell(0).setCellValue(t.getTransactionDate());
                Cell typeCell = row.createCell(1); typeCell.setCellValue(t.getTypeLabel());
                // Type cells are red for positive amounts and green for zero or negative ones, so
                // an opening row shows green.
                typeCell.setCellStyle(t.getAmount() > 0 ? redStyle : greenStyle);  // DR = red, CR = green
                row.createCell(2).setCellValue(t.getDescription());
                // Each side gets a number only when the amount falls on it; the other side gets an
                // empty string. An entry of -700 writes 700 under credit and adds 700 to totalCr.
                if (t.getAmount() > 0) {
                    Cell dc = row.createCell(3); dc.setCellValue(t.getAmount()); dc.setCellStyle(redStyle);
                    totalDr += t.getAmount();
                } else { row.createCell(3).setCellValue(""); }
                if (t.getAmount() < 0) {
                    Cell cc = row.createCell(4); cc.setCellValue(-t.getAmount()); cc.setCellStyle(greenStyle);
                    totalCr += (-t.getAmount());
                } else { row.createCell(4).setCellValue(""); }
                // Stored as text, so the balance column does not add up in Excel.
                row.createCell(5).setCellValue(t.getBalanceDisplay());
            }

            sheet.createRow(r++); // blank

            // Closing lines
            row = sheet.createRow(r++);
            // Each total sits under its own column: debit in column 3, credit in column 4.
            c = row.createCell(2); c.setCellValue("Total Debit (DR):"); c.setCellStyle(boldStyle);
            c = row.createCell(3); c.setCellValue(totalDr); c.setCellStyle(redStyle);

            row = sheet.createRow(r++);
            c = row.createCell(2); c.setCellValue("Total Credit (CR):"); c.setCellStyle(boldStyle);
            c = row.createCell(4); c.setCellValue(totalCr); c.setCellStyle(greenStyle);

            row = sheet.createRow(r++);
            // Closing balance is the signed current balance written as a number, red when positive
            // and green otherwise, so -400 appears as -400 in green.
            double bal = selectedCustomer.getCreditBalance();
            c = row.createCell(2); c.setCellValue("Closing Balance:"); c.setCellStyle(boldStyle);
            c = row.createCell(5); c.setCellValue(selectedCustomer.getCreditBalance());
            c.setCellStyle(bal > 0 ? redStyle : greenStyle);

            sheet.createRow(r++); // blank

            // Footer
            CellStyle fStyle = wb.createCellStyle();
            // Footer is italic grey text merged across all six columns.
            Font fFont = wb.createFont(); fFont.setItalic(true);
            fFont.setColor(IndexedColors.GREY_50_PERCENT.getIndex());
            fStyle.setFont(fFont);
            Row fRow = sheet.createRow(r++);
            Cell fCell = fRow.createCell(0);
            fCell.setCellValue("ShopBooks By Example Software  |  WA: +00 000 0000000");
            fCell.setCellStyle(fStyle);
            sheet.addMergedRegion(new CellRangeAddress(r - 1, r - 1, 0, 5));

            // The inner try closes the file stream after writing; the outer one then closes the
            // workbook.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                wb.write(fos);
            }
            // A success message runs only when writing finished without an exception.
            showInfo("Excel saved: " + file.getName());

        } catch (Exception e) {
            // Any failure is logged and shown with the exception message; no partial-file cleanup
            // is done.
            LOG.warning("Excel export error: " + e.getMessage());
            showError("Excel export failed: " + e.getMessage());
        }
    }

    private void exportSuppExcel(java.io.File file) {
        // Same workbook layout as the customer export, with a teal header and no Printed line.
        AppConfig cfg = AppConfig.getInstance();
        List<SupplierTransaction> rows = suppLedgerTable.getItems();
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            Sheet sheet = wb.createSheet("Supplier Khata");
            sheet.setColumnWidth(0, 3500);
            sheet.setColumnWidth(1, 4000);
            sheet.setColumnWidth(2, 8000);
            sheet.setColumnWidth(3, 4000);
            sheet.setColumnWidth(4, 4000);
            sheet.setColumnWidth(5, 4500);

            CellStyle titleStyle = wb.createCellStyle();
            Font titleFont = wb.createFont();
            titleFont.setBold(true); titleFont.setFontHeightInPoints((short) 14);
            titleStyle.setFont(titleFont);

            CellStyle headerStyle = wb.createCellStyle();
            // Unlike the customer export, this header style has no bottom border.
            headerStyle.setFillForegroundColor(IndexedColors.DARK_TEAL.getIndex());
            headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            Font hFont = wb.createFont();
            hFont.setBold(true); hFont.setColor(IndexedColors.WHITE.getIndex());
            headerStyle.setFont(hFont);

            CellStyle boldStyle = wb.createCellStyle();
            Font boldFont = wb.createFont(); boldFont.setBold(true); boldStyle.setFont(boldFont);

            CellStyle redStyle = wb.createCellStyle();
            Font redFont = wb.createFont(); redFont.setBold(true);
            redFont.setColor(IndexedColors.RED.getIndex()); redStyle.setFont(redFont);

            CellStyle greenStyle = wb.createCellStyle();
            Font greenFont = wb.createFont(); greenFont.setBold(true);
            greenFont.setColor(IndexedColors.GREEN.getIndex()); greenStyle.setFont(greenFont);

            // The same post-increment row counter and merged title rows as the customer export.
            int r = 0;
            Row row = sheet.createRow(r++);
            Cell c = row.createCell(0); c.setCellValue(cfg.getShopName());
            c.setCellStyle(titleStyle);
            sheet.addMergedRegion(new CellRangeAddress(r - 1, r - 1, 0, 5));

            row = sheet.createRow(r++);
            c = row.createCell(0);
            c.setCellValue(cfg.getShopAddress() + "  |  " + cfg.getShopPhone());
            sheet.addMergedRegion(new CellRangeAddress(r - 1, r - 1, 0, 5));

            sheet.createRow(r++);

            row = sheet.createRow(r++);
            // The party label reads "Supplier:" and the period row has no printed-date pair.
            c = row.createCell(0); c.setCellValue("Supplier:"); c.setCellStyle(boldStyle);
            c = row.createCell(1); c.setCellValue(selectedSupplier.getName());
            c = row.createCell(3); c.setCellValue("Phone:"); c.setCellStyle(boldStyle);
            c = row.createCell(4); c.setCellValue(selectedSupplier.getPhone() != null ? selectedSupplier.getPhone() : "");

            row = sheet.createRow(r++);
            c = row.createCell(0); c.setCellValue("Period:"); c.setCellStyle(boldStyle);
            c = row.createCell(1); c.setCellValue(suppFrom + " to " + suppTo);

            sheet.createRow(r++);

            row = sheet.createRow(r++);
            // Credit comes before debit here, matching the supplier ledger table's
            // goods-then-payment order.
            String[] headers = {"Date", "Type", "Description", "Credit (CR)", "Debit (DR)", "Balance"};
            for (int i = 0; i < headers.length; i++) {
                c = row.createCell(i); c.setCellValue(headers[i]); c.setCellStyle(headerStyle);
            }

            // Supplier ledger: CR (+) = Maal liya (purchase), DR (-) = Payment diya
            double totalCr = 0, totalDr = 0;
            for (SupplierTransaction t : rows) {
                row = sheet.createRow(r++);
                row.createCell(0).setCellValue(t.getTransactionDate());
                Cell typeCell = row.createCell(1); typeCell.setCellValue(t.getTypeLabel());
                typeCell.setCellStyle(t.getAmount() > 0 ? redStyle : greenStyle);  // CR = red (owe), DR = green (paid)
                row.createCell(2).setCellValue(t.getDescription());
                // Positive amounts are goods received, written in red under credit and added to
                // totalCr; a +3,000 purchase adds 3,000 there.
                if (t.getAmount() > 0) {
                    Cell mc = row.createCell(3); mc.setCellValue(t.getAmount()); mc.setCellStyle(redStyle);
                    totalCr += t.getAmount();
                } else { row.createCell(3).setCellValue(""); }
                // Negative amounts are payments, written as positive values in green under debit.
                if (t.getAmount() < 0) {
                    Cell pc = row.createCell(4); pc.setCellValue(-t.getAmount()); pc.setCellStyle(greenStyle);
                    totalDr += (-t.getAmount());
                } else { row.createCell(4).setCellValue(""); }
                // Balance stays a display string here too.
                row.createCell(5).setCellValue(t.getBalanceDisplay());
            }

            sheet.createRow(r++);

            row = sheet.createRow(r++);
            // The credit total is written first, matching the column order.
            c = row.createCell(2); c.setCellValue("Total Credit (CR):"); c.setCellStyle(boldStyle);
            c = row.createCell(3); c.setCellValue(totalCr); c.setCellStyle(redStyle);

            row = sheet.createRow(r++);
            c = row.createCell(2); c.setCellValue("Total Debit (DR):"); c.setCellStyle(boldStyle);
            c = row.createCell(4); c.setCellValue(totalDr); c.setCellStyle(greenStyle);

            row = sheet.createRow(r++);
            // A positive closing balance is what the shop owes the supplier and is shown in red.
            double bal = selectedSupplier.getLedgerBalance();
            c = row.createCell(2); c.setCellValue("Closing Balance:"); c.setCellStyle(boldStyle);
            c = row.createCell(5); c.setCellValue(bal);
            c.setCellStyle(bal > 0 ? redStyle : greenStyle);

            sheet.createRow(r++);
            CellStyle fStyle = wb.createCellStyle();
            Font fFont = wb.createFont(); fFont.setItalic(true);
            fFont.setColor(IndexedColors.GREY_50_PERCENT.getIndex());
            fStyle.setFont(fFont);
            Row fRow = sheet.createRow(r++);
            Cell fCell = fRow.createCell(0);
            fCell.setCellValue("ShopBooks By Example Software  |  WA: +00 000 0000000");
            fCell.setCellStyle(fStyle);
            sheet.addMergedRegion(new CellRangeAddress(r - 1, r - 1, 0, 5));

            // Writes through a closed-on-exit stream; errors go to the shared catch below.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                wb.write(fos);
            }
            showInfo("Excel saved: " + file.getName());

        } catch (Exception e) {
            LOG.warning("Excel export error: " + e.getMessage());
            showError("Excel export failed: " + e.getMessage());
        }
    }

    // ── View linked transaction entry ──────────────────────────────
    private void viewCustEntry(CreditTransaction tx) {
        // The View button shows only for sale-linked rows; this check still guards a row without a
        // sale id.
        if (tx.getSaleId() == null) { showError("No sale linked to this entry."); return; }
        // A missing sale record gives an error instead of an empty dialog.
        com.bralaria.pos.model.Sale sale = saleService.findById(tx.getSaleId());
        if (sale == null) { showError("Sale record not found."); return; }

        // An application-modal stage blocks the other windows, but show() returns at once rather
        // than waiting.
        javafx.stage.Stage dialog = new javafx.stage.Stage();
        dialog.initModality(javafx.stage.Modality.APPLICATION_MODAL);
        dialog.setTitle("Sale — " + sale.getSaleNumber());
        dialog.setResizable(true);
        dialog.setWidth(460);
        dialog.setHeight(640);
        dialog.setMaxWidth(520);
        dialog.setMaxHeight(780);

        javafx.scene.web.WebView wv = new javafx.scene.web.WebView();
        wv.setPrefSize(420, 500);
        // The receipt HTML comes from PrintEngine's preview builder for the loaded sale.
        wv.getEngine().loadContent(
                com.bralaria.pos.print.PrintEngine.buildReceiptHtmlForPreview(sale));

        javafx.scene.control.Button btnClose = new javafx.scene.control.Button("Close");
        btnClose.setStyle("-fx-background-color:#ecf0f1;-fx-text-fill:#2c3e50;-fx-font-size:13px;-fx-padding:10 18;-fx-background-radius:6;-fx-cursor:hand;");
        btnClose.setOnAction(e -> dialog.close());

        javafx.scene.layout.HBox bar = new javafx.scene.layout.HBox(10, btnClose);
        bar.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
        bar.setPadding(new javafx.geometry.Insets(14, 18, 14, 18));
        bar.setStyle("-fx-background-color:#f8f9fa;-fx-border-color:#dee2e6;-fx-border-width:1 0 0 0;");

        javafx.scene.layout.VBox root = new javafx.scene.layout.VBox(wv, bar);
        javafx.scene.layout.VBox.setVgrow(wv, javafx.scene.layout.Priority.ALWAYS);
        // Loading null when the dialog hides clears the WebView's page.
        dialog.setOnHidden(e -> wv.getEngine().load(null));
        dialog.setScene(new javafx.scene.Scene(root));
        dialog.show();
    }

    private void viewSuppEntry(SupplierTransaction tx) {
        // Mirrors viewCustEntry for purchase orders, rendering buildPoHtml instead of a receipt.
        if (tx.getPurchaseOrderId() == null) { showError("No purchase order linked to this entry."); return; }
        com.bralaria.pos.model.PurchaseOrder po = poService.findById(tx.getPurchaseOrderId());
        if (po == null) { showError("Purchase order not found."); return; }

        javafx.stage.Stage dialog = new javafx.stage.Stage();
        dialog.initModality(javafx.stage.Modality.APPLICATION_MODAL);
        dialog.setTitle("PO — " + po.getPoNumber());
        dialog.setResizable(true);
        dialog.setWidth(580);
        dialog.setHeight(620);
        dialog.setMaxWidth(680);
        dialog.setMaxHeight(800);

        javafx.scene.web.WebView wv = new javafx.scene.web.WebView();
        wv.setPrefSize(540, 500);
        // The page is built in this class from the loaded order.
        wv.getEngine().loadContent(buildPoHtml(po));

        javafx.scene.control.Button btnClose = new javafx.scene.control.Button("Close");
        btnClose.setStyle("-fx-background-color:#ecf0f1;-fx-text-fill:#2c3e50;-fx-font-size:13px;-fx-padding:10 18;-fx-background-radius:6;-fx-cursor:hand;");
        btnClose.setOnAction(e -> dialog.close());

        javafx.scene.layout.HBox bar = new javafx.scene.layout.HBox(10, btnClose);
        bar.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
        bar.setPadding(new javafx.geometry.Insets(14, 18, 14, 18));
        bar.setStyle("-fx-background-color:#f8f9fa;-fx-border-color:#dee2e6;-fx-border-width:1 0 0 0;");

        javafx.scene.layout.VBox root = new javafx.scene.layout.VBox(wv, bar);
        javafx.scene.layout.VBox.setVgrow(wv, javafx.scene.layout.Priority.ALWAYS);
        dialog.setOnHidden(e -> wv.getEngine().load(null));
        dialog.setScene(new javafx.scene.Scene(root));
        dialog.show();
    }

    private String buildPoHtml(com.bralaria.pos.model.PurchaseOrder po) {
        AppConfig cfg = AppConfig.getInstance();
        // A missing primary colour falls back to a fixed green; the same colour is used four times
        // in the CSS and once for the order number.
        String primary = cfg.getPrimaryColor() != null ? cfg.getPrimaryColor() : "#1B4332";
        StringBuilder rows = new StringBuilder();
        double total = 0;
        for (com.bralaria.pos.model.PurchaseOrderItem item : po.getItems()) {
            // Subtotals use quantity ordered, not received: 10 ordered at 25 each gives 250 even
            // if only 6 arrived.
            double sub = item.getQtyOrdered() * item.getUnitPrice();
            total += sub;
            // Blank or missing batch and expiry values show an em dash; real values are escaped.
            String batch  = (item.getBatchNumber()  != null && !item.getBatchNumber().isBlank())
                    ? esc(item.getBatchNumber())  : "—";
            String expiry = (item.getExpiryDate()   != null && !item.getExpiryDate().isBlank())
                    ? esc(item.getExpiryDate()) : "—";
            rows.append("<tr>")
                    .append("<td>").append(esc(item.getProductName())).append("</td>")
                    .append("<td class='num'>").append(String.format("%.2f", item.getQtyOrdered())).append("</td>")
                    .append("<td class='num'>").append(String.format("%.2f", item.getQtyReceived())).append("</td>")
                    .append("<td class='num'>").append(CurrencyUtil.formatMoney(item.getUnitPrice())).append("</td>")
                    .append("<td class='num'>").append(CurrencyUtil.formatMoney(sub)).append("</td>")
                    .append("<td>").append(batch).append("</td>")
                    .append("<td>").append(expiry).append("</td>")
                    .append("</tr>\n");
        }
        // Three known statuses get fixed badge colours; any other status is shown escaped in a red
        // badge.
        String statusBadge = switch (po.getStatus()) {
            case "RECEIVED" -> "<span style='background:#d4edda;color:#155724;padding:2px 8px;border-radius:10px;font-size:10px;font-weight:bold;'>RECEIVED</span>";
            case "PENDING"  -> "<span style='background:#fff3cd;color:#856404;padding:2px 8px;border-radius:10px;font-size:10px;font-weight:bold;'>PENDING</span>";
            case "PARTIAL"  -> "<span style='background:#cce5ff;color:#004085;padding:2px 8px;border-radius:10px;font-size:10px;font-weight:bold;'>PARTIAL</span>";
            default         -> "<span style='background:#f8d7da;color:#721c24;padding:2px 8px;border-radius:10px;font-size:10px;font-weight:bold;'>" + esc(po.getStatus()) + "</span>";
        };
        // The invoice line appears only when the order has a non-blank invoice number.
        String invoiceLine = (po.getInvoiceNumber() != null && !po.getInvoiceNumber().isBlank())
                ? "<div>Invoice #: <strong>" + esc(po.getInvoiceNumber()) + "</strong></div>" : "";
        // Seventeen positional values fill this template; the status badge is used twice, in the
        // title block and beside "Status:", and the received-date line is left out when blank.
        return """
<!DOCTYPE html><html><head><meta charset="UTF-8"/>
<style>
  body { font-family: Arial, sans-serif; font-size: 12px; color: #333; padding: 18px; }
  .header { border-bottom: 3px solid %s; padding-bottom: 10px; margin-bottom: 14px;
            display: flex; justify-content: space-between; align-items: flex-start; }
  .shop-name { font-size: 18px; font-weight: bold; color: %s; }
  .shop-info { font-size: 10px; color: #666; margin-top: 2px; }
  .meta { display: flex; justify-content: space-between; margin-bottom: 12px;
          background: #f8f9fa; border-radius: 6px; padding: 10px 14px; font-size: 11px; }
  .meta-row { margin-bottom: 3px; }
  .meta-row strong { color: #2C3E50; }
  table { width: 100%%; border-collapse: collapse; font-size: 11px; margin-bottom: 12px; }
  thead th { background: %s; color: white; padding: 7px 8px; text-align: left; font-size: 11px; }
  tbody td { padding: 5px 8px; border-bottom: 1px solid #eee; vertical-align: middle; }
  tbody tr:nth-child(even) td { background: #f8f9fa; }
  .num { text-align: right; font-family: monospace; }
  .total-box { text-align: right; font-size: 14px; font-weight: bold;
               border-top: 2px solid #ddd; padding-top: 8px; margin-top: 4px;
               color: %s; }
  .footer { margin-top: 14px; border-top: 1px solid #eee; padding-top: 6px;
            text-align: center; font-size: 9px; color: #999; }
</style></head><body>
<div class="header">
  <div>
    <div class="shop-name">%s</div>
    <div class="shop-info">%s &nbsp;|&nbsp; %s</div>
  </div>
  <div style="text-align:right;">
    <div style="font-size:13px;font-weight:bold;color:%s;">%s</div>
    <div style="margin-top:4px;">%s</div>
  </div>
</div>
<div class="meta">
  <div>
    <div class="meta-row">Supplier: <strong>%s</strong></div>
    <div class="meta-row">Order Date: <strong>%s</strong></div>
    %s
  </div>
  <div style="text-align:right;">
    <div class="meta-row">Status: %s</div>
    %s
  </div>
</div>
<table>
  <thead><tr>
    <th>Product</th><th class="num">Ordered</th><th class="num">Received</th>
    <th class="num">Unit Price</th><th class="num">Subtotal</th>
    <th>Batch</th><th>Expiry</th>
  </tr></thead>
  <tbody>%s</tbody>
</table>
<div class="total-box">Total: %s</div>
<div class="footer">ShopBooks By Example Software &nbsp;•&nbsp; WA: +00 000 0000000</div>
</body></html>
""".formatted(
                primary, primary, primary, primary,
                esc(cfg.getShopName()), esc(cfg.getShopAddress()), esc(cfg.getShopPhone()),
                primary, esc(po.getPoNumber()), statusBadge,
                esc(po.getSupplierName()), esc(po.getOrderDate()),
                invoiceLine,
                statusBadge,
                po.getReceivedDate() != null && !po.getReceivedDate().isBlank()
                    ? "<div class='meta-row'>Received: <strong>" + esc(po.getReceivedDate()) + "</strong></div>"
                    : "",
                rows.toString(),
                CurrencyUtil.formatMoney(total));
    }

    // ── Installment-plan guard ─────────────────────────────────────
    // If the khata entry is an installment payment that has been applied
    // to a plan, block Edit/Delete and send the user to the Installments
    // screen to cancel the plan first.
    private boolean isLinkedToInstallmentPlan(CreditTransaction tx) {
        // More than a check: when the entry is linked to a plan it shows the error dialog itself
        // before returning true, so callers just return.
        if (!com.bralaria.pos.config.AppConfig.getInstance().isInstallmentsEnabled()) return false;
        // With installments off, or the entry not allocated, editing and deleting go ahead.
        if (!installmentService.isCreditTxLinkedToPlan(tx.getId())) return false;

        java.util.List<String> plans = installmentService.findLinkedPlanNumbers(tx.getId());
        // Plan numbers such as P-1 and P-2 become " (P-1, P-2)" in the message; an empty list adds
        // nothing.
        String planList = plans.isEmpty() ? "" : " (" + String.join(", ", plans) + ")";
        showError(i18n.get("installments.tx.linked",
                "This payment is allocated to an installment plan") + planList + ". "
                + i18n.get("installments.tx.cancelFirst",
                "Cancel the plan from the Installments screen first if you need to change this entry."));
        return true;
    }

    // ── Edit ledger entry ──────────────────────────────────────────
    private void editCustEntry(CreditTransaction tx) {
        // Editing needs its own permission, checked before any other guard.
        if (!SessionManager.getInstance().hasPermission("feature.edit_khata_entry")) {
            new Alert(Alert.AlertType.WARNING,
                    "You do not have permission to edit khata entries.").showAndWait();
            return;
        }
        // Sale-linked entries are refused here as well as by the disabled button.
        if (tx.getSaleId() != null) { showError("Cannot edit — this entry is linked to a sale."); return; }
        // Plan-allocated payments are refused next; the helper has already shown the reason.
        if (isLinkedToInstallmentPlan(tx)) return;
        // Option one is customer debit and option two payment received, so the dialog returns
        // positive amounts for debit and negative for payment.
        showEditDialog(selectedCustomer.getName(), tx.getTransactionDate(), tx.getAmount(),
                tx.getDescription(), "DR — Debit (Customer Owes)", "CR — Credit (Payment Received)")
            .ifPresent(r -> {
                // The sign picks the stored type: a debit of 500 saves as +500 "SALE" and a credit
                // of 500 as -500 "PAYMENT". Blank notes keep the old description.
                boolean ok = creditService.updateCreditTransaction(
                        tx.getId(), r.amount,
                        r.amount >= 0 ? "SALE" : "PAYMENT",
                        r.notes.isEmpty() ? tx.getDescription() : r.notes,
                        selectedCustomer.getId(), r.datetime);
                // On success the range widens to the edited date before refreshing, so a moved
                // entry stays visible.
                if (ok) {
                    expandCustDateRange(r.datetime);
                    refreshCustomer(selectedCustomer.getId());
                    loadStats();
                } else showError("Update failed — entry may be sale-linked.");
            });
    }

    /**
     * Same flow as editCustEntry for suppliers; this path has no installment-plan check.
     */
    private void editSuppEntry(SupplierTransaction tx) {
        if (!SessionManager.getInstance().hasPermission("feature.edit_khata_entry")) {
            new Alert(Alert.AlertType.WARNING,
                    "You do not have permission to edit khata entries.").showAndWait();
            return;
        }
        // Entries tied to a purchase order cannot be edited.
        if (tx.getPurchaseOrderId() != null) { showError("Cannot edit — this entry is linked to a PO."); return; }
        showEditDialog(selectedSupplier.getName(), tx.getTransactionDate(), tx.getAmount(),
                tx.getDescription(), "CR — Credit (Goods Received)", "DR — Debit (Payment Made)")
            .ifPresent(r -> {
                // Positive means goods received and is saved as "PURCHASE"; negative is saved as
                // "PAYMENT".
                boolean ok = supplierLedgerService.updateSupplierTransaction(
                        tx.getId(), r.amount,
                        r.amount >= 0 ? "PURCHASE" : "PAYMENT",
                        r.notes.isEmpty() ? tx.getDescription() : r.notes,
                        selectedSupplier.getId(), r.datetime);
                if (ok) {
                    expandSuppDateRange(r.datetime);
                    refreshSupplier(selectedSupplier.getId());
                    loadStats();
                } else showError("Update failed — entry may be PO-linked.");
            });
    }

    // ── Delete ledger entry ────────────────────────────────────────
    private void deleteCustEntry(CreditTransaction tx) {
        // Deleting needs its own permission, separate from editing.
        if (!SessionManager.getInstance().hasPermission("feature.delete_khata_entry")) {
            new Alert(Alert.AlertType.WARNING,
                    "You do not have permission to delete khata entries.").showAndWait();
            return;
        }
        if (tx.getSaleId() != null) { showError("Cannot delete — this entry is linked to a sale."); return; }
        if (isLinkedToInstallmentPlan(tx)) return;
        // The confirmation shows the raw signed amount, so a payment appears with a minus sign.
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "Delete this entry?\n\n" + tx.getDescription() + "\nAmount: " + tx.getAmount() +
                "\nDate: " + tx.getTransactionDate() + "\n\nThis will recalculate the customer balance.",
                ButtonType.YES, ButtonType.NO);
        confirm.setTitle("Delete Ledger Entry");
        confirm.setHeaderText("Confirm Deletion");
        confirm.showAndWait().ifPresent(btn -> {
            if (btn == ButtonType.YES) {
                // The service takes the customer id as well, and the message says the balance is
                // recalculated; a false result shows an error instead.
                boolean ok = creditService.deleteCreditTransaction(tx.getId(), selectedCustomer.getId());
                if (ok) { refreshCustomer(selectedCustomer.getId()); loadStats(); }
                else showError("Delete failed — entry may be sale-linked.");
            }
        });
    }

    /**
     * Same flow as deleteCustEntry with the purchase-order guard and no plan check.
     */
    private void deleteSuppEntry(SupplierTransaction tx) {
        if (!SessionManager.getInstance().hasPermission("feature.delete_khata_entry")) {
            new Alert(Alert.AlertType.WARNING,
                    "You do not have permission to delete khata entries.").showAndWait();
            return;
        }
        if (tx.getPurchaseOrderId() != null) { showError("Cannot delete — this entry is linked to a PO."); return; }
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "Delete this entry?\n\n" + tx.getDescription() + "\nAmount: " + tx.getAmount() +
                "\nDate: " + tx.getTransactionDate() + "\n\nThis will recalculate the supplier balance.",
                ButtonType.YES, ButtonType.NO);
        confirm.setTitle("Delete Ledger Entry");
        confirm.setHeaderText("Confirm Deletion");
        confirm.showAndWait().ifPresent(btn -> {
            if (btn == ButtonType.YES) {
                // On success the supplier list and header stats reload.
                boolean ok = supplierLedgerService.deleteSupplierTransaction(tx.getId(), selectedSupplier.getId());
                if (ok) { refreshSupplier(selectedSupplier.getId()); loadStats(); }
                else showError("Delete failed — entry may be PO-linked.");
            }
        });
    }

    // ── Edit Dialog (shared for Customer/Supplier) ─────────────────
    private Optional<TxnInput> showEditDialog(String partyName, String date,
            double currentSignedAmount, String currentDesc,
            String option1, String option2) {
        // These styles match the card look of the other two dialogs.
        final String kedSecStyle = "-fx-background-color:white;-fx-background-radius:10;-fx-border-color:#E8ECF0;-fx-border-radius:10;-fx-border-width:1;-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";
        final String kedLblStyle = "-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:#4A5568;";
        Dialog<TxnInput> dlg = new Dialog<>();
        dlg.setTitle("Edit Entry");
        dlg.setHeaderText(null);
        ButtonType saveBtn = new ButtonType("Update", ButtonBar.ButtonData.OK_DONE);
        dlg.getDialogPane().getButtonTypes().addAll(saveBtn, ButtonType.CANCEL);

        // The field shows the unsigned amount rounded to whole units, so -750.4 pre-fills as
        // "750"; the sign moves to the direction combo.
        AmountField  amtField = new AmountField(String.format("%.0f", Math.abs(currentSignedAmount)));
        amtField.setPromptText("0");
        amtField.setPrefWidth(210);
        ComboBox<String> dirBox   = new ComboBox<>();
        dirBox.getItems().addAll(option1, option2);
        // Zero and positive amounts start on option one, negative ones on option two.
        dirBox.setValue(currentSignedAmount >= 0 ? option1 : option2);
        dirBox.setPrefWidth(210);
        // The current description is pre-filled, and a null one becomes empty text.
        TextField descField = new TextField(currentDesc != null ? currentDesc : "");
        descField.setPromptText("Description / Reason for edit");
        descField.setPrefWidth(210);
        var dtPicker = DateTimePickerHelper.createDateTimePicker();
        // A non-blank stored date pre-fills the picker; otherwise it keeps its own default.
        if (date != null && !date.isBlank()) DateTimePickerHelper.setDateTime(dtPicker, date);
        DateTimePickerHelper.setEditable(dtPicker, SessionManager.getInstance().canEditLedgerDate());

        Label partyLabel = new Label(partyName);
        partyLabel.setStyle("-fx-font-weight:bold;-fx-font-size:14px;-fx-text-fill:#1A202C;");
        GridPane grid = new GridPane();
        grid.setHgap(12); grid.setVgap(10);
        Label el1 = new Label("Amount:");   el1.setStyle(kedLblStyle);
        Label el2 = new Label("Direction:");el2.setStyle(kedLblStyle);
        Label el3 = new Label("Description:"); el3.setStyle(kedLblStyle);
        Label el4 = new Label("Date/Time:");   el4.setStyle(kedLblStyle);
        grid.add(el1, 0, 0); grid.add(amtField, 1, 0);
        grid.add(el2, 0, 1); grid.add(dirBox,   1, 1);
        grid.add(el3, 0, 2); grid.add(descField,1, 2);
        grid.add(el4, 0, 3); grid.add(dtPicker, 1, 3);

        // Colours the combo border red for option one and green for option two as the user
        // switches.
        dirBox.valueProperty().addListener((obs, o, n) -> {
            if (n != null && n.equals(option1))
                dirBox.setStyle("-fx-border-color:#E74C3C;-fx-border-radius:4;");
            else dirBox.setStyle("-fx-border-color:#27AE60;-fx-border-radius:4;");
        });
        dirBox.setValue(dirBox.getValue());

        Label kedHeader = new Label("Edit Entry Details");
        kedHeader.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#1A202C;"
                + "-fx-border-color:transparent transparent #E2E8F0 transparent;-fx-border-width:0 0 1 0;-fx-padding:0 0 4 0;");
        kedHeader.setMaxWidth(Double.MAX_VALUE);
        VBox kedSection = new VBox(8, kedHeader, grid);
        kedSection.setStyle(kedSecStyle);
        VBox kedContent = new VBox(12, partyLabel, kedSection);
        kedContent.setPadding(new Insets(12));
        kedContent.setStyle("-fx-background-color:#F0F4F8;");
        ScrollPane kedScroll = new ScrollPane(kedContent);
        kedScroll.setFitToWidth(true);
        kedScroll.setStyle("-fx-background-color:#F0F4F8;-fx-border-color:transparent;");
        dlg.getDialogPane().setContent(kedScroll);
        dlg.getDialogPane().setStyle("-fx-background-color:#F0F4F8;");

        javafx.scene.control.Button kedUpdateBtn = (javafx.scene.control.Button) dlg.getDialogPane().lookupButton(saveBtn);
        kedUpdateBtn.setStyle("-fx-background-color:linear-gradient(to bottom,#2ECC71,#27AE60);-fx-text-fill:white;-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");
        // Focus and select-all are applied at once here rather than after layout, unlike the
        // amount dialogs.
        amtField.getTextField().requestFocus();
        amtField.getTextField().selectAll();

        // Validation is stricter than in the amount dialog: zero and negative amounts show an
        // error and cancel the edit.
        dlg.setResultConverter(btn -> {
            if (btn != saveBtn) return null;
            try {
                double amt = amtField.getValue();
                if (amt <= 0) { showError("Amount must be greater than 0."); return null; }
                boolean isOption1 = dirBox.getValue().equals(option1);
                // The direction choice sets the sign, so callers store the signed value as given.
                double signed = isOption1 ? amt : -amt;
                String dt = DateTimePickerHelper.getDateTime(dtPicker);
                // The description is trimmed, and the callers keep the old one when it is blank.
                return new TxnInput(signed, descField.getText().trim(), dt);
            } catch (Exception e) { showError("Invalid amount. Please enter a number."); return null; }
        });
        return dlg.showAndWait();
    }

    // ── Transaction input helper ───────────────────────────────────
    private record TxnInput(double amount, String notes, String datetime) {
        /**
         * The two-argument form sets datetime to null, which the expand helpers skip.
         */
        TxnInput(double amount, String notes) { this(amount, notes, null); }
    }

    // ── Amount + Notes dialog ──────────────────────────────────────
    private Optional<TxnInput> showAmountDialog(String title, String partyName,
            String defaultAmt, String notesPrompt) {
        // Compact grid with party label + section box
        final String kaSecStyle = "-fx-background-color:white;-fx-background-radius:10;-fx-border-color:#E8ECF0;-fx-border-radius:10;-fx-border-width:1;-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";
        // Label style shared by the three field labels in this dialog.
        final String kaLblStyle = "-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:#4A5568;";

        // A result comes only from the Save button type.
        Dialog<TxnInput> dlg = new Dialog<>();
        dlg.setTitle(title);
        dlg.setHeaderText(null);
        ButtonType okBtn = new ButtonType("Save", ButtonBar.ButtonData.OK_DONE);
        dlg.getDialogPane().getButtonTypes().addAll(okBtn, ButtonType.CANCEL);

        // The field starts with the caller's default text, blank for debits and purchases.
        AmountField  amountField = new AmountField(defaultAmt);
        amountField.setPromptText("0");
        amountField.setPrefWidth(220);

        TextField notesField = new TextField();
        notesField.setPromptText(notesPrompt);
        notesField.setPrefWidth(220);

        var dtPicker = DateTimePickerHelper.createDateTimePicker();
        // The date picker is editable only with the session's ledger-date permission; otherwise it
        // keeps the picker's default.
        DateTimePickerHelper.setEditable(dtPicker, SessionManager.getInstance().canEditLedgerDate());

        Label kaPartyLabel = new Label(partyName);
        kaPartyLabel.setStyle("-fx-font-weight:bold;-fx-font-size:14px;-fx-text-fill:#1A202C;");

        GridPane grid = new GridPane();
        grid.setHgap(10); grid.setVgap(10);
        Label al1 = new Label("Amount:");    al1.setStyle(kaLblStyle);
        Label al2 = new Label("Notes:");     al2.setStyle(kaLblStyle);
        Label al3 = new Label("Date/Time:"); al3.setStyle(kaLblStyle);
        grid.add(al1, 0, 0); grid.add(amountField, 1, 0);
        grid.add(al2, 0, 1); grid.add(notesField,  1, 1);
        grid.add(al3, 0, 2); grid.add(dtPicker,    1, 2);

        Label kaHeader = new Label("Transaction Details");
        kaHeader.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#1A202C;"
                + "-fx-border-color:transparent transparent #E2E8F0 transparent;-fx-border-width:0 0 1 0;-fx-padding:0 0 4 0;");
        kaHeader.setMaxWidth(Double.MAX_VALUE);
        VBox kaSection = new VBox(8, kaHeader, grid);
        kaSection.setStyle(kaSecStyle);

        VBox kaContent = new VBox(12, kaPartyLabel, kaSection);
        kaContent.setPadding(new Insets(12));
        kaContent.setStyle("-fx-background-color:#F0F4F8;");
        ScrollPane kaScroll = new ScrollPane(kaContent);
        kaScroll.setFitToWidth(true);
        kaScroll.setStyle("-fx-background-color:#F0F4F8;-fx-border-color:transparent;");
        dlg.getDialogPane().setContent(kaScroll);
        dlg.getDialogPane().setStyle("-fx-background-color:#F0F4F8;");

        javafx.scene.control.Button kaSaveBtn = (javafx.scene.control.Button) dlg.getDialogPane().lookupButton(okBtn);
        kaSaveBtn.setStyle("-fx-background-color:linear-gradient(to bottom,#2ECC71,#27AE60);-fx-text-fill:white;-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");
        // Auto-focus amount
        amountField.getTextField().requestFocus();
        // Select-all is deferred until the dialog is laid out, so the pre-filled amount can be
        // typed over.
        javafx.application.Platform.runLater(() -> amountField.getTextField().selectAll());

        // No sign check here; every caller drops amounts of zero or below, and unreadable input
        // shows an error and returns an empty result.
        dlg.setResultConverter(btn -> {
            if (btn != okBtn) return null;
            try {
                double amt = amountField.getValue();
                String dt = DateTimePickerHelper.getDateTime(dtPicker);
                return new TxnInput(amt, notesField.getText().trim(), dt);
            } catch (Exception e) { showError("Invalid amount. Please enter a number."); return null; }
        });
        return dlg.showAndWait();
    }

    /**
     * Every money figure in the labels, HTML and supplier list goes through
     * CurrencyUtil.formatMoney.
     */
    private String fmt(double amount) { return CurrencyUtil.formatMoney(amount); }
    /**
     * Returns 0 when no user is logged in, and that value is passed to the services as the acting
     * user.
     */
    private int userId() {
        com.bralaria.pos.model.User u =
                com.bralaria.pos.app.SessionManager.getInstance().getCurrentUser();
        return u != null ? u.getId() : 0;
    }
    /**
     * Ampersand is replaced first so the entities added after it are not escaped twice: "A&B <x>"
     * becomes "A&amp;B &lt;x&gt;", and null becomes empty text.
     */
    private static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
    /**
     * Both alerts block until closed, so code after a showError call runs only once it is
     * dismissed.
     */
    private void showError(String msg) { new Alert(Alert.AlertType.ERROR, msg, ButtonType.OK).showAndWait(); }
    private void showInfo(String msg)  { new Alert(Alert.AlertType.INFORMATION, msg, ButtonType.OK).showAndWait(); }

    // Uses stylesheet classes
    private <T> TableCell<T, String> colorCell(String cssClass) {
        // Removes its class first and adds it back only for non-empty text, so a reused cell
        // showing a blank side loses the colour.
        return new TableCell<>() {
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                getStyleClass().remove(cssClass);
                if (!empty && item != null && !item.isEmpty()) {
                    setText(item); getStyleClass().add(cssClass);
                } else setText(null);
            }
        };
    }

    // ── ShortcutAware ──────────────────────────────────────────────
    @Override public void onShortcutSearch()   { customerSearch.requestFocus(); }
    /**
     * Print and reminder shortcuts always act on the customer tab; each handler returns early when
     * no customer is selected.
     */
    @Override public void onShortcutPrint()    { printCustLedger(); }
    @Override public void onShortcutReminder() { sendReminder(); }
    /**
     * Refresh reloads only the customer side, and only when a customer is selected.
     */
    @Override public void onShortcutRefresh()  {
        if (selectedCustomer != null) refreshCustomer(selectedCustomer.getId());
    }
}
