/*
 * Runs the point-of-sale screen: one tab builds a cart and saves it as a sale, the other pages
 * through past sales with filters, a totals bar, exports, and return, exchange, void and fulfil
 * dialogs. Every cart edit goes through recalcTotals, which reprices lines, applies line and sale
 * discounts and taxes and writes the totals labels; applyPaymentMode, calcChange and completeSale
 * then read the grand total back from that label's text. History pages and stats load on daemon
 * threads from the page index and the date-range strings, while any quick-search filter switches
 * to fetching every match and filtering in memory.
 */
package com.bralaria.pos.ui.controllers;

import com.bralaria.pos.app.SessionManager;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.dao.ProductUnitDao;
import com.bralaria.pos.dao.SaleStats;
import com.bralaria.pos.dao.UserDao;
import com.bralaria.pos.i18n.I18n;
import com.bralaria.pos.model.Category;
import com.bralaria.pos.model.Customer;
import com.bralaria.pos.model.InstallmentPlan;
import com.bralaria.pos.model.Product;
import com.bralaria.pos.model.ProductUnit;
import com.bralaria.pos.model.Sale;
import com.bralaria.pos.model.SaleExchange;
import com.bralaria.pos.model.SaleExchangeItem;
import com.bralaria.pos.model.SaleItem;
import com.bralaria.pos.model.SaleReturn;
import com.bralaria.pos.model.SaleReturnItem;
import com.bralaria.pos.model.SaleTaxLine;
import com.bralaria.pos.model.User;
import com.bralaria.pos.print.PrintEngine;
import com.bralaria.pos.service.CustomerService;
import com.bralaria.pos.service.InstallmentService;
import com.bralaria.pos.service.LookupService;
import com.bralaria.pos.service.ProductService;
import com.bralaria.pos.service.SaleOrderService;
import com.bralaria.pos.service.SaleService;
import com.bralaria.pos.service.TaxService;
import com.bralaria.pos.util.AmountField;
import com.bralaria.pos.util.CurrencyUtil;
import com.bralaria.pos.util.DateFormatUtil;
import com.bralaria.pos.util.DateTimePickerHelper;
import com.bralaria.pos.util.IconHelper;
import com.bralaria.pos.util.InputValidator;
import com.bralaria.pos.util.LedgerHelper;
import com.bralaria.pos.util.PdfTableExporter;
import com.bralaria.pos.util.QtyUtil;
import com.bralaria.pos.util.ShortcutAware;
import java.io.File;
import java.io.FileOutputStream;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;
import javafx.util.StringConverter;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Controller for the POS Sales screen.
 *
 * <p>
 * Payment modes are Cash, Credit or Partial, with an amount-paid multiplier.
 *
 * <p>
 * Access control is enforced via {@link SessionManager#hasPermission(String)}.
 *
 * <h3>Checkout flow</h3>
 * <ol>
 *   <li>Cart items accumulate line items; the user enters an optional sale-level discount
 *       (percent or flat), selects a payment method and amount paid.</li>
 *   <li>On "Complete Sale": a {@link Sale} model is assembled and {@link SaleService#saveSale}
 *       saves it.</li>
 *   <li>A receipt modal renders an HTML preview in a {@link WebView}.</li>
 * </ol>
 *
 * <p>
 * Also covers Sales History, Returns, Exchanges, Void Sale.
 */
public class SalesController implements ShortcutAware {

    private static final Logger LOG = Logger.getLogger(SalesController.class.getName());

    /**
     * The tab pane and its two tabs are compared by identity in the selection listener, the
     * barcode key filter and the focus shortcuts to tell which tab is active.
     */
    @FXML private TabPane salesTabs;
    @FXML private Tab tabNewSale;
    @FXML private Tab tabSaleHistory;

    // Form controls — Create Sales tab
    @FXML private ComboBox<Customer> customerCombo;
    /**
     * Editable product picker; its value listener fills the unit combo, the unit price field and
     * the stock banner, and addToCart reads it as the product to add.
     */
    @FXML private ComboBox<Product> productCombo;
    /**
     * Visible only for a multi-unit product when multi-unit selling is enabled; when hidden,
     * addToCart falls back to the product's base unit.
     */
    @FXML private ComboBox<ProductUnit> unitCombo;
    /**
     * addToCart turns blank or unparsable text here into a quantity of 1, so an empty field adds
     * one unit.
     */
    @FXML private TextField qtyField;
    /**
     * Prefilled from the chosen unit's selling price; a value that differs from that price by more
     * than half a cent is treated as a cashier override.
     */
    @FXML private TextField unitSellPriceField;
    /**
     * Editable sale-level discount; text ending in "%" is a percentage and anything else a flat
     * amount, as parsed by parseDiscountInput.
     */
    @FXML private ComboBox<String> discountCombo;
    /**
     * Enabled only in PARTIAL mode; in CASH mode applyPaymentMode fills it with the grand total
     * rounded to whole units, and in CREDIT mode with 0.
     */
    @FXML private TextField amountPaidField;
    /**
     * Factor applied to the typed amount paid; enabled together with the amount field and reset to
     * X1 after each use.
     */
    @FXML private ComboBox<AmountField.Multiplier> amountMultiplierCombo;
    // Finance channel.
    @FXML private ComboBox<String> channelCombo;
    /**
     * Free-text detail for a non-cash channel; shown only when the channel is not "Cash", and
     * stored on the sale only when it is not blank.
     */
    @FXML private TextArea channelDetailArea;
    @FXML private Label lblChannel;
    // Payment-method selector, distinct from the finance channelCombo.
    @FXML private ComboBox<String> paymentCombo;
    /**
     * Totals labels; valGrandTotal's text is parsed back into a number by applyPaymentMode,
     * calcChange and completeSale, so its format must stay readable by parseDisplayAmount.
     */
    @FXML private Label lblSubtotal;
    @FXML private Label valSubtotal;
    @FXML private Label lblGrandTotal;
    @FXML private Label valGrandTotal;
    /**
     * Rebuilt by renderTaxLines on every recalculation, one row per tax line, and hidden when
     * there are none.
     */
    @FXML private VBox taxLinesBox;
    /**
     * Switches between a "Change:" caption with the overpayment and a "Credit:" caption with the
     * amount still owed, as decided in calcChange.
     */
    @FXML private Label lblChange;
    @FXML private Label valChange;
    @FXML private Label lblCustomer;
    @FXML private Label lblPayment;
    @FXML private Label lblOrderSummary;
    @FXML private Label lblFrom;
    @FXML private Label lblTo;
    @FXML private Label lblDiscount;
    @FXML private Label lblAmountPaid;
    /**
     * Banner above the product picker showing stock and expiry warnings for the selected product;
     * hidden when there is nothing to show.
     */
    @FXML private Label lblProductInfo;
    @FXML private Button btnAddToCart;
    @FXML private Button btnCompleteSale;
    @FXML private Button btnClearCart;
    @FXML private Button btnFilter;
    /**
     * Shown only when the advance-sale feature flag is "true"; when ticked, a shortfall in stock
     * records the line as an advance item instead of asking.
     */
    @FXML private CheckBox chkAdvanceSale;
    /**
     * Visibility is reconciled in applyInstallmentCheckboxVisibility; completeSale opens the
     * installment dialog only when it is still ticked after a successful save.
     */
    @FXML private CheckBox chkInstallmentPlan;
    @FXML private Button btnPrintSales;
    @FXML private Button btnExportPdf;
    @FXML private Button btnExportExcel;

    // Cart table
    @FXML private TableView<SaleItem> cartTable;
    /**
     * Cart columns; quantity, price and discount cells hold their own text fields that write
     * straight back to the row's SaleItem.
     */
    @FXML private TableColumn<SaleItem, String> cartColProduct;
    @FXML private TableColumn<SaleItem, String> cartColUnit;
    /**
     * Has no value factory; its cells only show a remove button.
     */
    @FXML private TableColumn<SaleItem, String> cartColRemove;
    @FXML private TableColumn<SaleItem, Double> cartColQty;
    @FXML private TableColumn<SaleItem, Double> cartColPrice;
    @FXML private TableColumn<SaleItem, Double> cartColDisc;
    @FXML private TableColumn<SaleItem, Double> cartColSubtotal;

    // Sale history table
    @FXML private TableView<Sale> historyTable;
    /**
     * History columns, filled from the Sale rows of the current page or of the in-memory search
     * result.
     */
    @FXML private TableColumn<Sale, String> hColNum;
    @FXML private TableColumn<Sale, String> hColDate;
    @FXML private TableColumn<Sale, String> hColCustomer;
    @FXML private TableColumn<Sale, String> hColQty;
    @FXML private TableColumn<Sale, String> hColUnit;
    @FXML private TableColumn<Sale, String> hColPrice;
    @FXML private TableColumn<Sale, String> hColTotal;
    @FXML private TableColumn<Sale, String> hColPaid;
    @FXML private TableColumn<Sale, String> hColMethod;
    @FXML private TableColumn<Sale, String> hColChannel;
    @FXML private TableColumn<Sale, String> hColStatus;
    /**
     * Has no value factory; each cell builds its action buttons from the row's sale status and
     * totals.
     */
    @FXML private TableColumn<Sale, String> hColActions;

    // History filters
    @FXML private DatePicker fromDate;
    /**
     * The date pickers are display only for paging; loadPage reads the historyFrom and historyTo
     * strings, which the filter actions copy from these pickers.
     */
    @FXML private DatePicker toDate;
    /**
     * Placeholder in the history header row; addSearchFilters puts the filter bar in its place and
     * hides it.
     */
    @FXML private TextField historySearch;

    // History pagination
    @FXML private Button btnPrevPage;
    /**
     * Paging buttons; updatePageControls disables them at either end, and applyHistorySearch
     * disables both for an in-memory search result.
     */
    @FXML private Button btnNextPage;
    @FXML private Label lblPageInfo;
    /**
     * Shows either the server-side record count or the size of the in-memory search result.
     */
    @FXML private Label lblTotalRecords;

    /**
     * Product filter for history; a selected product's id is passed to the server queries, and
     * clearing its text reloads the first page without it.
     */
    @FXML private ComboBox<Product> productFilterCombo;

    /**
     * Rows per history page, so the query offset is currentPage × 100.
     */
    private static final int PAGE_SIZE = 100;
    /**
     * Zero-based page index; every filter change resets it to 0 before reloading.
     */
    private int currentPage = 0;
    /**
     * Total rows matching the server-side filters, from countFiltered; it decides whether a next
     * page exists.
     */
    private int totalRecords = 0;

    /** Active date-range filter for the history search. */
    private String historyFrom, historyTo;

    // Debounce for history search + inline filter fields
    private PauseTransition searchDebounce;

    /** The barcode scanner's key filter on the scene this screen is in (see setupBarcodeScanner). */
    private javafx.event.EventHandler<KeyEvent> scanFilter;

    // Inline column filter fields
    private TextField saleNumFilter;
    /**
     * Free-text filter on customer name; matched in memory by applyHistorySearch.
     */
    private TextField customerFilter;
    /**
     * Payment method filter; choosing CASH also reveals the channel filter.
     */
    private ComboBox<String> paymentFilter;
    /**
     * Status filter; its labels are mapped to sale status and return or advance flags in
     * applyHistorySearch.
     */
    private ComboBox<String> statusFilter;
    /** Channel filter for sale history. */
    private ComboBox<String> channelFilter;
    // Chooses which date column the history date range applies to.
    private ComboBox<String> historyDateColCombo;
    /**
     * The first item is an "All Categories" placeholder with id 0, which getSelectedCategoryId
     * passes on as no category filter.
     */
    private ComboBox<Category> categoryFilterCombo;
    /**
     * Chooses registered customers, walk-ins or all, mapped to query codes by getSelectedCustType.
     */
    private ComboBox<String> custTypeFilter;

    // Served-by filter for sale history.
    private ComboBox<User> servedByFilter;

    // Stats bar labels
    private Label lblStatsTxn, lblStatsTotal, lblStatsCash, lblStatsCredit, lblStatsPartialDue, lblStatsReturns, lblStatsNet, lblStatsBelowStock;
    // Stats bar header labels (for i18n)
    private Label lblStatsTxnHdr, lblStatsTotalHdr, lblStatsCashHdr, lblStatsCreditHdr, lblStatsPartialDueHdr, lblStatsReturnsHdr, lblStatsNetHdr, lblStatsBelowStockHdr;
    /**
     * Null until injectStatsBar runs; that method returns early once it is set, so the bar is
     * added only once.
     */
    private HBox statsBar;

    // Sentinel "All Users" item (id = -1 stands for "no filter").
    private final User SENTINEL_ALL_USERS = makeAllUsersSentinel();
    /**
     * Builds the placeholder once per controller; the converter and getSelectedServedBy compare
     * against this exact object by reference, so the same instance must be the one put in the
     * filter list.
     */
    private static User makeAllUsersSentinel() {
        User u = new User();
        u.setId(-1);
        u.setFullName("All Users");
        u.setUsername("__all__");
        return u;
    }
    /** Full history list from the latest load. */
    private List<Sale> allHistorySales = new ArrayList<>();
    /** User lookups for the served-by filter. */
    private final UserDao userDao = new UserDao();

    // Date-time picker for the sale date
    private HBox sellDatePicker;

    // Cart data
    private final ObservableList<SaleItem> cartItems = FXCollections.observableArrayList();

    // Services
    private final CustomerService customerService = new CustomerService();
    /**
     * Product lookups for the picker, barcode fallback, expiry breakdown and the reload after each
     * saved sale.
     */
    private final ProductService productService = new ProductService();
    /**
     * Looks up pack-unit barcodes when multi-unit selling is enabled.
     */
    private final ProductUnitDao productUnitDao = new ProductUnitDao();
    /**
     * All sale persistence and history queries: save, count, page, fetch-all, aggregate stats,
     * return, exchange, void and fulfil.
     */
    private final SaleService saleService = new SaleService();
    /**
     * Turns the post-discount amount into tax lines; used by both recalcTotals and completeSale so
     * the stored tax matches what was shown.
     */
    private final TaxService taxService = new TaxService();

    /** Tax lines of the current sale. */
    private List<SaleTaxLine> currentTaxLines = java.util.Collections.emptyList();

    // Cached data
    private List<Product> allProducts;
    /**
     * Customer list shared by the picker's converter, its live filter and its focus-loss rebuild;
     * replaced by loadInitialDataAsync and addQuickCustomer.
     */
    private List<Customer> allCustomers;

    /**
     * Wiring order matters: combos and tables are set up before the pending session data is
     * applied, and addSearchFilters builds the stats bar before loadInitialDataAsync finishes and
     * calls refreshStats.
     */
    @FXML
    public void initialize() {
        // i18n: apply translated labels immediately, then listen for runtime language changes
        applyI18n();
        // Each language change re-runs applyI18n; the stats headers it touches do not exist yet on
        // this first call, which is why it null-checks them.
        I18n.getInstance().addChangeListener(this::applyI18n);

        // The pickers start from empty lists because allCustomers and allProducts are still null;
        // the background initial load fills them later.
        setupCustomerCombo();
        setupProductCombo();
        setupPaymentCombo();

        // Setup cart table
        setupCartTable();
        setupHistoryTable();

        // Numeric input restrictions for qty, price, amount received
        qtyField.setTextFormatter(InputValidator.numericFormatter());
        // Restricts the three amount fields to numeric input, so later parsing fails only on edge
        // cases such as a lone separator.
        unitSellPriceField.setTextFormatter(InputValidator.numericFormatter());
        amountPaidField.setTextFormatter(InputValidator.numericFormatter());

        // The blank entry means no discount; "5%" to "20%" are percentages and "50" to "500" are
        // flat amounts, following parseDiscountInput.
        discountCombo.getItems().setAll("", "5%", "10%", "15%", "20%", "50", "100", "200", "500");
        // Typing in the editor does not commit the combo value, so totals are recomputed on each
        // key release from the editor text.
        discountCombo.getEditor().setOnKeyReleased(e -> recalcTotals());

        setupPosShortcuts();
        setupAdvanceSaleCheckbox();
        setupBarcodeScanner();

        // Column resize policies for cart and history tables
        cartTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // The cart columns share the table width, while history columns keep their own widths and
        // the table scrolls sideways.
        historyTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);

        // Enable product filter search within combo
        setupProductFilter();

        // History search with debounce
        searchDebounce = new PauseTransition(Duration.millis(300));
        // Each keystroke in the sale-number or customer filter restarts this timer, so
        // searchHistory runs once, 300 ms after the last key.
        searchDebounce.setOnFinished(e -> searchHistory());

        // Multi-column inline filters on history table headers
        addSearchFilters();

        // Restore a pending customer and cart items handed over by the session
        SessionManager sm = SessionManager.getInstance();
        // A customer handed over by another screen is applied once and then cleared from the
        // session so it is not applied again.
        Customer pendingCustomer = sm.getPendingCustomer();
        if (pendingCustomer != null) {
            customerCombo.setValue(pendingCustomer);
            sm.clearPendingCustomer();
        }
        // Cart lines handed over by another screen are added and cleared from the session, then
        // totals are recomputed so the labels match them.
        List<SaleItem> pendingItems = sm.getPendingCartItems();
        if (pendingItems != null && !pendingItems.isEmpty()) {
            cartItems.addAll(pendingItems);
            sm.clearPendingCartItems();
            recalcTotals();
        }
        // The sale date picker is built in code and appended to the customer row; the cast relies
        // on the customer combo sitting directly inside an HBox.
        sellDatePicker = DateTimePickerHelper.createCompactDateTimePicker();
        HBox customerRow = (HBox) customerCombo.getParent();
        Separator sep = new Separator(Orientation.VERTICAL);
        sep.setStyle("-fx-pref-height:24;");
        Label sellDateLabel = new Label("");
        sellDateLabel.setStyle("-fx-font-size:13px;-fx-padding:0 2 0 0;");
        sellDateLabel.setTooltip(new Tooltip("Sale Date/Time — set for backdated sales"));
        customerRow.getChildren().addAll(sep, sellDateLabel, sellDatePicker);
        // The date is editable only when the session allows it; otherwise the sale is stamped with
        // the time set by setNow.
        DateTimePickerHelper.setEditable(sellDatePicker, SessionManager.getInstance().canEditSaleDate());
        DateFormatUtil.applyToDatePickers(fromDate, toDate);
        // Set date pickers to today by default
        fromDate.setValue(LocalDate.now());
        toDate.setValue(LocalDate.now());

        // History range defaults to today, then load the initial data
        historyFrom = LocalDate.now().toString();
        // Dates are held as ISO text such as "2024-05-31" because the service queries take
        // strings.
        historyTo = LocalDate.now().toString();
        // Customers, products and the first history page load on a background thread; the pickers
        // stay empty until it succeeds.
        loadInitialDataAsync();

        // When switching to Sale History tab, always filter from today
        salesTabs.getSelectionModel().selectedItemProperty().addListener((obs, oldTab, newTab) -> {
            // Opening the history tab resets the range to today and reloads; returning to the sale
            // tab resets the sale time to now.
            if (newTab == tabSaleHistory) {
                filterToday();
            } else if (newTab == tabNewSale) {
                DateTimePickerHelper.setNow(sellDatePicker);
            }
        });

        // Open the Sale History tab if the session asks for it
        if (SessionManager.getInstance().isPendingSaleHistoryTab()) {
            // The flag is cleared before selecting, and the selection change itself fires the tab
            // listener, which loads today's history.
            SessionManager.getInstance().clearPendingSaleHistoryTab();
            salesTabs.getSelectionModel().select(tabSaleHistory);
        }
    }

    /** Conditionally show/hide the "Advance Sale" checkbox based on feature config flag. */
    private void setupAdvanceSaleCheckbox() {
        // Only the exact text "true" enables the feature; any other value or a missing key hides
        // the checkbox.
        boolean advanceEnabled = "true".equals(
            AppConfig.getInstance().get("pos.advance.sale.enabled", "false"));
        // The checkbox is optional in the layout, so a missing one is skipped.
        if (chkAdvanceSale != null) {
            chkAdvanceSale.setVisible(advanceEnabled);
            chkAdvanceSale.setManaged(advanceEnabled);
        }
    }

    /** Detect USB barcode scanner input in the New Sale tab. Config-gated. */
    private void setupBarcodeScanner() {
        // The scanner filter is installed only when the barcode feature flag is exactly "true".
        boolean enabled = "true".equals(
            AppConfig.getInstance().get("feature.barcode.enabled", "false"));
        if (!enabled) return;

        // Buffer of consecutive printable chars; a scanner is told apart from a typist
        // by a short average interval between keystrokes.
        final StringBuilder buf = new StringBuilder();
        // Timestamps live in one-element arrays so the key-filter lambda can update them.
        final long[] firstCharTime = {0};
        final long[] lastCharTime = {0};
        // A pause over 80 ms since the last character starts a fresh buffer; on Enter, at least 4
        // characters averaging under 30 ms apart count as a scan. Example: 8 characters spread
        // over 140 ms average 140 / 7 = 20 ms and are taken as a barcode, while 4 keys typed over
        // 300 ms average 100 ms and are not.
        final long BURST_GAP_MS = 80;
        final long MAX_AVG_INTERVAL_MS = 30;
        final int MIN_BARCODE_LEN = 4;

        // The filter is added to each scene the tab pane joins and taken off the scene it leaves,
        // so a POS screen navigated away from no longer handles scans.
        salesTabs.sceneProperty().addListener((obs, oldScene, newScene) -> {
            // scanFilter holds the filter installed on the previous scene, so it can be removed
            // from there before a new one is added.
            if (oldScene != null) oldScene.removeEventFilter(KeyEvent.KEY_PRESSED, scanFilter);
            // When the tab pane leaves all scenes no filter is installed.
            if (newScene == null) return;
            newScene.addEventFilter(KeyEvent.KEY_PRESSED, scanFilter = e -> {
                // On the history tab keystrokes are never buffered, so a scan there is not treated
                // as a product.
                if (salesTabs.getSelectionModel().getSelectedItem() != tabNewSale) {
                    buf.setLength(0);
                    return;
                }
                // One clock reading serves both the burst-gap check and the timestamps below.
                long now = System.currentTimeMillis();
                // Enter closes a possible scan; the buffered text is judged by length and typing
                // speed.
                if (e.getCode() == KeyCode.ENTER) {
                    if (buf.length() >= MIN_BARCODE_LEN) {
                        long burst = lastCharTime[0] - firstCharTime[0];
                        // Intervals are one fewer than characters; the max guards the divisor.
                        long avg = burst / Math.max(1, buf.length() - 1);
                        if (avg < MAX_AVG_INTERVAL_MS) {
                            String code = buf.toString();
                            // The buffer is emptied before handling so the next scan starts clean.
                            buf.setLength(0);
                            // Scrub the scanned chars from whatever text field caught focus.
                            javafx.event.EventTarget target = e.getTarget();
                            if (target instanceof javafx.scene.control.TextInputControl tic) {
                                String text = tic.getText();
                                if (text != null && text.endsWith(code)) {
                                    tic.setText(text.substring(0, text.length() - code.length()));
                                }
                            }
                            // Consuming Enter in the filter stops it reaching the focused control,
                            // so for example the quantity field does not add a second line.
                            e.consume();
                            handleScannedBarcode(code);
                            return;
                        }
                    }
                    // An Enter that did not qualify as a scan clears the buffer and is passed on
                    // as a normal key.
                    buf.setLength(0);
                    return;
                }
                // A modifier press (a scanner's Shift before a capital letter) keeps the buffer.
                if (e.getCode().isModifierKey()) return;
                // The key's character text is used; keys with no single character fall through to
                // clearing the buffer.
                String text = e.getText();
                if (text != null && text.length() == 1) {
                    char c = text.charAt(0);
                    // Only printable ASCII (space to tilde) is buffered. Any other key, such as an
                    // arrow or non-ASCII text, falls through and clears the buffer below.
                    if (c >= 32 && c <= 126) {
                        // An empty buffer or a gap over 80 ms means a new burst, so its start time
                        // is reset before appending.
                        if (buf.length() == 0 || now - lastCharTime[0] > BURST_GAP_MS) {
                            buf.setLength(0);
                            firstCharTime[0] = now;
                        }
                        buf.append(c);
                        lastCharTime[0] = now;
                        return;
                    }
                }
                // Any key that is neither Enter, a modifier nor printable ASCII ends a possible
                // scan.
                buf.setLength(0);
            });
        });
    }

    /**
     * Scanned barcode → priority order: ProductUnit → parent → auto-add to cart.
     * If multi-unit is enabled, check product_units first, falling back to parent barcode.
     * Qty defaults to "1". Alert on miss.
     */
    private void handleScannedBarcode(String code) {
        // Check product unit barcodes when multi-unit is enabled.
        if (AppConfig.getInstance().isMultiUnitEnabled()) {
            // Pack barcodes are searched first so scanning a box adds the box unit instead of a
            // single base unit.
            java.util.Optional<ProductUnit> hit = productUnitDao.findByBarcode(code);
            if (hit.isPresent()) {
                ProductUnit pu = hit.get();
                // The unit row only carries a product id, so the full product is loaded to drive
                // the picker.
                Product p = productService.findProductById(pu.getProductId());
                if (p != null) {
                    // Setting the product fires the product listener, which fills the unit list,
                    // selects the base unit and writes its price; the unit set next then replaces
                    // both through the unit listener.
                    productCombo.setValue(p);
                    // Prefer the product's own unit instance; fall back to the
                    // barcode-loaded row if the lookup misses.
                    ProductUnit chosen = p.findUnitById(pu.getId());
                    if (chosen == null) chosen = pu;
                    unitCombo.setValue(chosen);
                    // Each scan adds one unit; repeated scans of the same item merge into one line
                    // in addToCart.
                    qtyField.setText("1");
                    // addToCart reads the combos and fields just filled, so stock checks and price
                    // confirmation apply to scans too.
                    addToCart();
                    return;
                }
            }
        }
        // Fallback: parent product barcode.
        Product p = productService.findByBarcode(code);
        // Reached when multi-unit is off, no unit barcode matched, or the matched unit's product
        // could not be loaded.
        if (p == null) {
            showAlert("No product matches barcode: " + code);
            return;
        }
        // As with units, setting the product fills the price field through its listener before
        // addToCart reads it.
        productCombo.setValue(p);
        qtyField.setText("1");
        addToCart();
    }

    /** Focused-field key shortcuts on the New Sale tab. */
    private void setupPosShortcuts() {
        // Enter on qty field or unit sell price → add to cart
        qtyField.setOnKeyPressed(e -> {
            // Enter adds the line and sends focus back to the product picker, ready for the next
            // item.
            if (e.getCode() == KeyCode.ENTER) { e.consume(); addToCart(); productCombo.requestFocus(); }
        });
        // Same behaviour from the price field, so a typed rate can be confirmed with Enter.
        unitSellPriceField.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) { e.consume(); addToCart(); productCombo.requestFocus(); }
        });
        // ArrowDown on the 4 combos opens a closed dropdown.
        for (javafx.scene.control.ComboBox<?> combo
                : new javafx.scene.control.ComboBox[]{customerCombo, productCombo, paymentCombo, channelCombo}) {
            // Registered as an event filter so it runs before the combo's own key handling; it
            // only opens a closed list and leaves arrow navigation in an open list alone.
            combo.addEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, e -> {
                if (e.getCode() == javafx.scene.input.KeyCode.DOWN && !combo.isShowing()) {
                    e.consume();
                    combo.show();
                }
            });
        }

        // Enter focuses the next widget in the POS flow; open dropdowns keep Enter.
        wirePosEnterAsTab();
    }

    /**
     * Enter on a POS header field focuses the next one, top to bottom —
     * Customer → Product → Discount → Payment → Channel → Receiving → Complete
     * Sale. Date/Time is not part of the chain. Enter with a modifier key, or
     * on a combo whose list is showing, is left alone.
     */
    private void wirePosEnterAsTab() {
        // Focus order for Enter; the last entry has no successor, which is why the loop below
        // stops one short of the end.
        javafx.scene.Node[] chain = {
            customerCombo, productCombo, discountCombo, paymentCombo,
            channelCombo, amountPaidField, btnCompleteSale
        };
        // Each field gets a filter that moves focus to the next entry in the chain.
        for (int i = 0; i < chain.length - 1; i++) {
            javafx.scene.Node current = chain[i];
            javafx.scene.Node next = chain[i + 1];
            // The captured current and next nodes are fixed per filter, so each field always jumps
            // to the same neighbour.
            current.addEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, e -> {
                if (e.getCode() != javafx.scene.input.KeyCode.ENTER) return;
                // Enter with any modifier is left for other shortcuts.
                if (e.isShiftDown() || e.isControlDown() || e.isAltDown() || e.isMetaDown()) return;
                // With a combo's list open, Enter is left to commit the highlighted item.
                if (current instanceof javafx.scene.control.ComboBox<?> cb && cb.isShowing()) return;
                // Consuming stops Enter from also firing the field's own action, such as adding to
                // cart from the price field.
                e.consume();
                next.requestFocus();
            });
        }
    }

    /** Apply translated strings to all UI labels and table headers. */
    private void applyI18n() {
        // Also registered as the language-change listener, so every label set here is refreshed at
        // runtime.
        I18n i18n = I18n.getInstance();
        // Tabs
        tabNewSale.setText(i18n.get("sales.newSale", "New Sale"));
        // Each key has an English fallback that is used when no translation exists.
        tabSaleHistory.setText(i18n.get("sales.history", "Sale History"));
        IconHelper.setTabIcon(tabNewSale, "M7 18c-1.1 0-2 .9-2 2s.9 2 2 2 2-.9 2-2-.9-2-2-2zm10 0c-1.1 0-2 .9-2 2s.9 2 2 2 2-.9 2-2-.9-2-2-2zM7.2 14.8L5.5 4H2V2h4.8l1.4 3H21l-3.6 7.6H8.5l-.3.6-.1.2L7.2 14.8z");
        IconHelper.setTabIcon(tabSaleHistory, "M19 3h-4.2C14.4 1.8 13.3 1 12 1s-2.4.8-2.8 2H5c-1.1 0-2 .9-2 2v14c0 1.1.9 2 2 2h14c1.1 0 2-.9 2-2V5c0-1.1-.9-2-2-2zm-7 0c.6 0 1 .4 1 1s-.4 1-1 1-1-.4-1-1 .4-1 1-1zm-2 14l-4-4 1.4-1.4L10 14.2l6.6-6.6L18 9l-8 8z");
        // Form labels
        lblCustomer.setText(i18n.get("sales.customer", "Customer:"));
        // Cart table column headers
        cartColProduct.setText(i18n.get("sales.col.product", "Product"));
        cartColUnit.setText(i18n.get("sales.col.unit", "Unit"));
        cartColQty.setText(i18n.get("sales.col.qty", "Qty"));
        cartColPrice.setText(i18n.get("sales.col.price", "Unit Sale Price"));
        cartColDisc.setText(i18n.get("sales.col.disc", "Disc"));
        // Optional label in the layout, so it is null-checked.
        if (lblDiscount != null) lblDiscount.setText(i18n.get("sales.label.discount", "Discount"));
        cartColSubtotal.setText(i18n.get("sales.col.subtotal", "Subtotal"));
        // Buttons
        btnCompleteSale.setText(i18n.get("sales.complete", "Complete Sale"));
        IconHelper.setButtonIconColored(btnCompleteSale, "M9 16.2L4.8 12l-1.4 1.4L9 19 21 7l-1.4-1.4L9 16.2z", "#27ae60");
        btnClearCart.setText(i18n.get("sales.clearCart", "Clear Cart"));
        if (chkAdvanceSale != null) chkAdvanceSale.setText(i18n.get("sales.advanceSale", "Advance Sale"));
        if (chkInstallmentPlan != null) chkInstallmentPlan.setText(i18n.get("sales.installmentPlan", "Create installment plan"));
        btnPrintSales.setText(i18n.get("sales.print", "Print"));
        IconHelper.setButtonIcon(btnPrintSales, "M19 8H5c-1.7 0-3 1.3-3 3v6h4v4h12v-4h4v-6c0-1.7-1.3-3-3-3zm-3 11H8v-5h8v5zm3-7c-.6 0-1-.4-1-1s.4-1 1-1 1 .4 1 1-.4 1-1 1zm-1-9H6v4h12V3z");
        btnExportPdf.setText(i18n.get("sales.pdf", "PDF"));
        IconHelper.setButtonIcon(btnExportPdf, "M14 2H6c-1.1 0-2 .9-2 2v16c0 1.1.9 2 2 2h12c1.1 0 2-.9 2-2V8l-6-6zm-1 2l5 5h-5V4zM6 20V4h6v7h6v9H6z");
        btnExportExcel.setText(i18n.get("sales.excel", "Excel"));
        IconHelper.setButtonIcon(btnExportExcel, "M19 3H5c-1.1 0-2 .9-2 2v14c0 1.1.9 2 2 2h14c1.1 0 2-.9 2-2V5c0-1.1-.9-2-2-2zm-2.8 13.4L14 13.7l-2.2 2.7H9.7l3.1-3.9L9.8 8.6h2.1l2 2.7 2.2-2.7h2.1l-3.2 3.9 3.2 3.9h-2z");
        // Stats bar headers
        if (lblStatsTxnHdr != null) lblStatsTxnHdr.setText(i18n.get("sales.stats.txn", "Transactions:"));
        // These headers are created by injectStatsBar, which runs after the first call, so each is
        // null-checked.
        if (lblStatsTotalHdr != null) lblStatsTotalHdr.setText(i18n.get("sales.stats.total", "Total:"));
        if (lblStatsCashHdr != null) lblStatsCashHdr.setText(i18n.get("sales.stats.cash", "Cash:"));
        if (lblStatsCreditHdr != null) lblStatsCreditHdr.setText(i18n.get("sales.stats.credit", "Credit:"));
        if (lblStatsPartialDueHdr != null) lblStatsPartialDueHdr.setText(i18n.get("sales.stats.partialDue", "Partial Due:"));
        if (lblStatsReturnsHdr != null) lblStatsReturnsHdr.setText(i18n.get("sales.stats.returns", "Returns:"));
        if (lblStatsNetHdr != null) lblStatsNetHdr.setText(i18n.get("sales.stats.net", "Net:"));
        if (lblStatsBelowStockHdr != null) lblStatsBelowStockHdr.setText(i18n.get("sales.stats.belowStock", "Below Stock:"));
        // Tooltips
        btnCompleteSale.setTooltip(LedgerHelper.tip("tip.sales.complete", "Finalize and save this sale"));
        btnClearCart.setTooltip(LedgerHelper.tip("tip.sales.clearCart", "Clear cart and start over"));
        btnPrintSales.setTooltip(LedgerHelper.tip("tip.sales.print", "Print sale history report"));
        btnExportPdf.setTooltip(LedgerHelper.tip("tip.sales.pdf", "Export sale history as PDF"));
        btnExportExcel.setTooltip(LedgerHelper.tip("tip.sales.excel", "Export sale history as Excel"));
        // The prompt shows the configured walk-in label, since an empty selection means a walk-in
        // sale.
        customerCombo.setPromptText(walkinLabel() + " (" + i18n.get("sales.optional", "optional") + ")");
    }

    // ── Data setup ────────────────────────────────────────────────────────
    private void setupCustomerCombo() {
        // The list is still null on first setup, so the converter and filter start from an empty
        // list.
        if (allCustomers == null) allCustomers = new ArrayList<>();
        customerCombo.setEditable(true);
        // Customers show as name plus phone in brackets, with the phone left out when blank.
        customerCombo.setConverter(new StringConverter<>() {
            @Override
            public String toString(Customer c) {
                // A null customer renders as empty text, which is how the walk-in entry appears.
                return c == null ? "" :
                        c.getName() + (c.getPhone() != null && !c.getPhone().isEmpty() ? " (" + c.getPhone() + ")" : "");
            }

            @Override
            public Customer fromString(String s) {
                // Text is matched either to the full display form or to the bare name, ignoring
                // case; unmatched text gives null, which behaves as walk-in.
                if (s == null || s.isBlank()) return null;
                return allCustomers.stream()
                        .filter(c -> toString(c).equalsIgnoreCase(s) || c.getName().equalsIgnoreCase(s))
                        .findFirst().orElse(null);
            }
        });
        // The null first entry is the walk-in choice.
        customerCombo.getItems().add(null); // "Walk-in Customer" option
        // The loaded customers follow the walk-in entry.
        customerCombo.getItems().addAll(allCustomers);

        // Filter list while typing (mirrors setupProductCombo)
        Customer[] lastConfirmedCust = {null};
        // One-element arrays let the lambdas below share mutable state; the flag is true only
        // while the filter or the focus handler rebuilds items, so the text and value listeners
        // ignore the resulting edits.
        boolean[] restoringCust = {false};

        customerCombo.valueProperty().addListener((obs, ov, nv) -> {
            // Walk-in (null) is remembered too, as a cleared cart or a walk-in choice sets it; the
            // nulls of the list rebuilds under the restoring flag are not, so a typed search still
            // puts the customer back on focus loss.
            if (nv != null || !restoringCust[0]) lastConfirmedCust[0] = nv;
        });

        // Filters the list on each change to the editor text.
        customerCombo.getEditor().textProperty().addListener((obs, ov, nv) -> {
            // Item rebuilds made by the filter or the focus handler change the editor text too,
            // and are ignored here.
            if (restoringCust[0]) return;
            // When the text equals the selected customer's display form, a selection has just been
            // committed and no filtering is needed.
            Customer selected = customerCombo.getValue();
            if (selected != null && customerCombo.getConverter().toString(selected).equals(nv))
                return;
            // The name is matched case-insensitively, the phone against the raw typed text.
            String lower = nv == null ? "" : nv.toLowerCase();
            // An empty search restores every customer, but without the null walk-in entry until
            // focus leaves and the list is rebuilt.
            List<Customer> filtered = lower.isEmpty() ? allCustomers :
                    allCustomers.stream()
                            .filter(c -> c.getName().toLowerCase().contains(lower)
                                    || (c.getPhone() != null && c.getPhone().contains(nv)))
                            .toList();
            // The rebuild is deferred to a later pulse and skipped once focus has moved away,
            // because the focus-loss handler has already restored the full list.
            Platform.runLater(() -> {
                if (restoringCust[0] || !customerCombo.isFocused()) return;
                // The flag guards the value and text listeners from the null value and text
                // changes that replacing the items causes.
                restoringCust[0] = true;
                customerCombo.getItems().setAll(filtered);
                restoringCust[0] = false;
                // The popup opens only for a non-empty search with at least one match.
                if (!filtered.isEmpty() && !lower.isEmpty()) customerCombo.show();
            });
        });

        // Restore confirmed customer on focus loss
        customerCombo.focusedProperty().addListener((obs, wasF, isF) -> {
            // On leaving the field with a confirmed customer, the full list with the walk-in entry
            // is rebuilt and that customer and its text are put back, undoing any half-typed
            // search.
            if (!isF && lastConfirmedCust[0] != null) {
                restoringCust[0] = true;
                customerCombo.getItems().clear();
                customerCombo.getItems().add(null);
                customerCombo.getItems().addAll(allCustomers);
                customerCombo.setValue(lastConfirmedCust[0]);
                customerCombo.getEditor().setText(customerCombo.getConverter().toString(lastConfirmedCust[0]));
                restoringCust[0] = false;
            } else if (!isF) {
                // With no confirmed customer, only the full list with the walk-in entry is
                // restored.
                restoringCust[0] = true;
                customerCombo.getItems().clear();
                customerCombo.getItems().add(null);
                customerCombo.getItems().addAll(allCustomers);
                restoringCust[0] = false;
            }
        });

        // Walk-in (null) allows CASH only — a selected customer also allows CREDIT and PARTIAL
        customerCombo.valueProperty().addListener((obs, oldVal, newVal) -> {
            // Walk-in sales are limited to CASH, so the other methods are removed along with any
            // selection of them.
            if (newVal == null) {
                paymentCombo.getItems().setAll("CASH");
                paymentCombo.setValue("CASH");
            } else {
                // The current method is kept when switching between registered customers,
                // defaulting to CASH when none was set.
                String current = paymentCombo.getValue();
                // Setting the items may clear the selection, which is why the previous value is
                // restored right after.
                paymentCombo.getItems().setAll("CASH", "CREDIT", "PARTIAL");
                paymentCombo.setValue(current != null ? current : "CASH");
            }
            // Customer changes can make the installment option valid or invalid.
            applyInstallmentCheckboxVisibility();
        });
    }

    private void setupProductCombo() {
        // The list is still null on first setup, so the converter and filter start from an empty
        // list.
        if (allProducts == null) allProducts = new ArrayList<>();
        // Products show as English name plus unit in brackets; typed text resolves only when it
        // equals that form, ignoring case.
        productCombo.setConverter(new StringConverter<>() {
            @Override
            public String toString(Product p) {
                return p == null ? "" : p.getNameEn() + " [" + p.getUnit() + "]";
            }

            @Override
            public Product fromString(String s) {
                if (s == null || s.isBlank()) return null;
                return allProducts.stream()
                        .filter(p -> toString(p).equalsIgnoreCase(s))
                        .findFirst().orElse(null);
            }
        });
        // Filled again from the loaded products once loadInitialDataAsync succeeds.
        productCombo.getItems().setAll(allProducts);

        // ── Dynamic search filter ─────────────────────────────────────────
        // Mirrors the customerCombo filter so both work consistently.
        Product[] lastConfirmedProd = {null};
        boolean[] restoringProd = {false};

        // Only non-null values are remembered, so clearing the editor does not forget the last
        // chosen product.
        productCombo.valueProperty().addListener((obs, ov, nv) -> {
            if (nv != null) lastConfirmedProd[0] = nv;
        });

        // Filters products on each change to the editor text.
        productCombo.getEditor().textProperty().addListener((obs, ov, nv) -> {
            if (restoringProd[0]) return;
            // When the text equals the selected product's display form, a selection has just been
            // committed and is left alone.
            Product selected = productCombo.getValue();
            if (selected != null && productCombo.getConverter().toString(selected).equals(nv))
                return; // user picked — don't overwrite
            String lower = nv == null ? "" : nv.toLowerCase();
            // Matches the search inside the English name, SKU or product code, ignoring case.
            List<Product> filtered = lower.isEmpty() ? allProducts :
                    allProducts.stream()
                            // null-safe only on sku/productCode
                            .filter(p -> p.getNameEn().toLowerCase().contains(lower)
                                    || (p.getSku() != null && p.getSku().toLowerCase().contains(lower))
                                    || (p.getProductCode() != null && p.getProductCode().toLowerCase().contains(lower)))
                            .toList();
            // Deferred to a later pulse and skipped once focus has moved on, since focus loss
            // restores the full list.
            Platform.runLater(() -> {
                if (restoringProd[0] || !productCombo.isFocused()) return;
                productCombo.getItems().setAll(filtered);
                if (!filtered.isEmpty() && !lower.isEmpty()) productCombo.show();
            });
        });

        // On leaving the field, the full list returns and the last confirmed product with its text
        // is put back, undoing a half-typed search.
        productCombo.focusedProperty().addListener((obs, wasF, isF) -> {
            if (!isF && lastConfirmedProd[0] != null) {
                restoringProd[0] = true;
                productCombo.getItems().setAll(allProducts);
                productCombo.setValue(lastConfirmedProd[0]);
                productCombo.getEditor().setText(productCombo.getConverter().toString(lastConfirmedProd[0]));
                restoringProd[0] = false;
            } else if (!isF) {
                // With nothing confirmed yet, only the full list is restored.
                restoringProd[0] = true;
                productCombo.getItems().setAll(allProducts);
                restoringProd[0] = false;
            }
        });

        // ── Auto-populate unit price + unit combo + stock label on product select ──
        productCombo.valueProperty().addListener((obs, old, p) -> {
            // Order matters: populateUnitCombo selects the base unit first, so the price read just
            // below comes from that unit.
            updateProductInfo(p);
            populateUnitCombo(p);
            if (p != null) {
                ProductUnit chosen = unitCombo.getValue();
                // Uses the selected unit's price when the unit combo is active, otherwise the
                // product's own selling price.
                double price = chosen != null ? chosen.getSellingPrice() : p.getSellingPrice();
                // Prices keep their decimals, for example 149.6 shows as "149.60".
                unitSellPriceField.setText(CurrencyUtil.formatInput(price));
            } else {
                // Clearing the product also clears the price so a stale rate is not reused by
                // addToCart.
                unitSellPriceField.clear();
            }
        });

        // unit combo listener — update price whenever unit changes
        unitCombo.valueProperty().addListener((obs, old, u) -> {
            // Changing the unit rewrites the price field with that unit's selling price.
            Product p = productCombo.getValue();
            // Ignored while no product is selected, such as when populateUnitCombo clears the
            // list.
            if (p == null) return;
            // A null unit leaves the last price in place.
            if (u != null) {
                unitSellPriceField.setText(CurrencyUtil.formatInput(u.getSellingPrice()));
            }
        });

        // Unit combo converter — display unit name
        unitCombo.setConverter(new StringConverter<>() {
            @Override
            public String toString(ProductUnit u) { return u == null ? "" : u.getUnitName(); }
            @Override
            public ProductUnit fromString(String s) { return null; }
        });

    }

    /**
     * Populates the unit combo when a product is selected.
     * Shown only when multi-unit is enabled in AppConfig and the selected product
     * has multiple units; otherwise cleared and hidden.
     */
    private void populateUnitCombo(Product p) {
        // Multi-unit selling is a global switch; when off, every product sells in its base unit.
        boolean enabled = AppConfig.getInstance().isMultiUnitEnabled();
        // Nothing selected, feature off, or a product with one unit: the combo is emptied and
        // hidden so addToCart falls back to the base unit.
        if (p == null || !enabled || !p.hasMultipleUnits()) {
            // nothing selected, feature off or single unit → hide and clear
            unitCombo.getItems().clear();
            unitCombo.setValue(null);
            unitCombo.setVisible(false);
            unitCombo.setManaged(false);
            return;
        }
        // All the product's units are offered, with the base unit preselected.
        unitCombo.getItems().setAll(p.getUnits());
        unitCombo.setValue(p.getBaseUnit());
        unitCombo.setVisible(true);
        unitCombo.setManaged(true);
    }

    /**
     * Shows a live summary above the product picker: on-hand stock and an
     * expiry banner.
     *
     * <ul>
     *   <li>Red EXPIRED banner if any on-hand qty is already past expiry.</li>
     *   <li>Amber banner for near-expiry qty — sell these first.</li>
     *   <li>Green banner otherwise.</li>
     * </ul>
     *
     * <p>Hidden when no product is selected, or when there is nothing to show.</p>
     */
    private void updateProductInfo(Product p) {
        // No product hides the banner.
        if (p == null) {
            lblProductInfo.setVisible(false);
            lblProductInfo.setManaged(false);
            return;
        }
        // Stock and expiry parts are controlled by two separate config switches.
        AppConfig cfg = AppConfig.getInstance();
        boolean showStock = cfg.isPosShowStockEnabled();
        boolean showExpiry = cfg.isPosShowExpiryEnabled();
        // With both parts switched off there is nothing to show.
        if (!showStock && !showExpiry) {
            lblProductInfo.setVisible(false);
            lblProductInfo.setManaged(false);
            return;
        }

        // The stock part reads like "Stock: 12 pcs", in the product's base unit.
        StringBuilder sb = new StringBuilder();
        if (showStock) {
            sb.append("Stock: ")
              .append(QtyUtil.format(p.getStockQty()))
              .append(" ").append(p.getUnit());
        }

        // Green is the default and is kept when there is no expiry warning.
        String bgColor = "#F0FFF4";
        String borderColor = "#27AE60";
        String textColor = "#155724";

        if (showExpiry) {
            // [0] = expired qty, [1] = near-expiry qty
            double[] expiryInfo = productService.getExpiryStockBreakdown(p.getId());
            double expiredQty = expiryInfo[0];
            double nearExpiryQty = expiryInfo[1];

            // Expired stock takes precedence: if any quantity is expired the red banner is shown
            // and the near-expiry amount is not mentioned. Example: expired 0 and near-expiry 3
            // give the amber banner.
            if (expiredQty > 0) {
                if (sb.length() > 0) sb.append("   |   ");
                sb.append("EXPIRED: ~").append(QtyUtil.format(expiredQty))
                  .append(" ").append(p.getUnit());
                if (p.getExpiryDate() != null) sb.append(" (exp: ").append(p.getExpiryDate()).append(")");
                bgColor = "#FFF5F5"; borderColor = "#E74C3C"; textColor = "#C0392B";  // red
            } else if (nearExpiryQty > 0) {
                if (sb.length() > 0) sb.append("   |   ");
                sb.append("Near Expiry: ~").append(QtyUtil.format(nearExpiryQty))
                  .append(" ").append(p.getUnit());
                if (p.getExpiryDate() != null) sb.append(" (exp: ").append(p.getExpiryDate()).append(")");
                sb.append(" — sell first!");
                bgColor = "#FFF8F0"; borderColor = "#E67E22"; textColor = "#D35400";  // amber
            }
            // else: nothing expired/near-expiry — keep green default
        }

        // Happens when stock is switched off and nothing is expired or near expiry.
        if (sb.length() == 0) {
            lblProductInfo.setVisible(false);
            lblProductInfo.setManaged(false);
            return;
        }
        // The style is rebuilt each time so the colours match the chosen warning level.
        lblProductInfo.setText(sb.toString());
        lblProductInfo.setStyle("-fx-font-size:12px;-fx-padding:5 12;-fx-background-radius:6;"
                + "-fx-background-color:" + bgColor + ";"
                + "-fx-border-color:" + borderColor + ";"
                + "-fx-border-radius:6;-fx-border-width:1;"
                + "-fx-text-fill:" + textColor + ";-fx-font-weight:bold;");
        lblProductInfo.setVisible(true);
        lblProductInfo.setManaged(true);
    }

    // ── Payment ──────────────────────────────────────────────────────────
    private void setupPaymentCombo() {
        // Default: CASH only — CREDIT/PARTIAL added dynamically when customer is selected.
        // (setupCustomerCombo() sets the customer listener that manages the payment options.)
        paymentCombo.getItems().setAll("CASH");
        // The walk-in default; the customer listener adds CREDIT and PARTIAL when a registered
        // customer is chosen.
        paymentCombo.setValue("CASH");
        // Each method change re-derives the amount paid, the channel row and the change label.
        paymentCombo.setOnAction(e -> applyPaymentMode());

        // Payment channel, from the lookup values.
        channelCombo.getItems().setAll(
                LookupService.getInstance().getValues("lookup.payment_channels"));
        // "Cash" is the channel value that applyChannelMode treats as needing no detail text.
        channelCombo.setValue("Cash");
        // Choosing a channel shows or hides the detail box.
        channelCombo.setOnAction(e -> applyChannelMode());

        // Amount-paid multiplier.
        amountMultiplierCombo.getItems().setAll(AmountField.Multiplier.values());
        // X1 means no multiplication.
        amountMultiplierCombo.setValue(AmountField.Multiplier.X1);
        // Picking a factor multiplies the typed amount at once.
        amountMultiplierCombo.setOnAction(e -> applyAmountMultiplier());

        // CASH mode: amount paid locked until PARTIAL is chosen
        amountPaidField.setDisable(true);
        // The multiplier is locked together with the amount field outside PARTIAL mode.
        amountMultiplierCombo.setDisable(true);
        // Overwritten by applyPaymentMode with the grand total once totals are computed.
        amountPaidField.setText("0");
    }

    private void applyPaymentMode() {
        // Each branch below depends on the current method.
        String method = paymentCombo.getValue();
        // The grand total is read back from the label text that recalcTotals wrote.
        double grandTotal = parseDisplayAmount(valGrandTotal.getText());

        // Only PARTIAL lets the cashier type the amount received.
        if ("PARTIAL".equals(method)) {
            amountPaidField.setDisable(false);
            amountMultiplierCombo.setDisable(false);
            // Focus moves to the amount so the cashier can type it at once.
            amountPaidField.requestFocus();
        } else {
            // For CASH and CREDIT the amount is set by the code.
            amountPaidField.setDisable(true);
            amountMultiplierCombo.setDisable(true);
            amountMultiplierCombo.setValue(AmountField.Multiplier.X1);
            // CASH takes the grand total rounded to whole units, so 1,249.60 fills in "1250";
            // CREDIT records nothing received.
            amountPaidField.setText("CASH".equals(method)
                    ? String.format("%.0f", grandTotal) : "0");
        }

        // The channel row and its detail box are hidden for a CREDIT sale.
        boolean showChannel = !"CREDIT".equals(method);
        // The channel caption is hidden and unmanaged together with the combo so the row collapses
        // for CREDIT.
        lblChannel.setVisible(showChannel);
        lblChannel.setManaged(showChannel);
        channelCombo.setVisible(showChannel);
        channelCombo.setManaged(showChannel);
        // Hidden channel: the value goes back to "Cash" and the detail text is dropped, so
        // switching back starts clean.
        if (!showChannel) {
            channelCombo.setValue("Cash"); // reset so it doesn't linger if the user switches back to CASH/PARTIAL
            channelDetailArea.clear();
            channelDetailArea.setVisible(false);
            channelDetailArea.setManaged(false);
        } else {
            // Re-shows the detail box only if a non-cash channel is still selected.
            applyChannelMode(); // re-show detailArea only if a bank channel is still selected
        }

        // Installment checkbox is only meaningful for a PARTIAL/CREDIT sale with
        // a registered customer. Re-evaluate on payment-mode change too.
        applyInstallmentCheckboxVisibility();

        // Runs last, after the amount field has been set for the chosen method.
        calcChange();
    }

    /**
     * The single reconciliation point for the installment-plan checkbox.
     * Visible only when installments are enabled in AppConfig and the user holds
     * feature.manage_installments; also requires a PARTIAL/CREDIT payment
     * mode and a registered customer.
     * Called from both {@link #setupCustomerCombo} and {@link #applyPaymentMode} so
     * the two conditions can never fall out of sync.
     */
    private void applyInstallmentCheckboxVisibility() {
        // Nothing to reconcile if the layout has no installment checkbox.
        if (chkInstallmentPlan == null) return; // FXML not loaded yet
        // The method and customer are read fresh each call.
        String method = paymentCombo.getValue();
        Customer cust = customerCombo.getValue();
        // All four conditions must hold: installments enabled, a PARTIAL or CREDIT sale, a
        // registered customer with a positive id, and the manage-installments permission.
        boolean show = AppConfig.getInstance().isInstallmentsEnabled()
                && ("PARTIAL".equals(method) || "CREDIT".equals(method))
                && cust != null && cust.getId() > 0
                && SessionManager.getInstance().hasPermission("feature.manage_installments");
        // A hidden checkbox is also unticked, so completeSale cannot act on a stale tick.
        if (!show) {
            chkInstallmentPlan.setSelected(false);
        }
        chkInstallmentPlan.setVisible(show);
        chkInstallmentPlan.setManaged(show);
    }

    private void applyChannelMode() {
        // Any channel other than the exact value "Cash" needs a detail line.
        String channel = channelCombo.getValue();
        // A null channel counts as cash.
        boolean showDetail = channel != null && !"Cash".equals(channel);
        channelDetailArea.setVisible(showDetail);
        channelDetailArea.setManaged(showDetail);
    }

    private void setupCartTable() {
        // The table shows the shared cart list directly, so adds and removes appear at once; edits
        // to a line's fields need a refresh.
        cartTable.setItems(cartItems);

        // Product — show name; flag advance items with a badge
        cartColProduct.setCellValueFactory(new PropertyValueFactory<>("productName"));
        // The name cell looks up the row's SaleItem to mark advance lines with an "[ADV]" suffix
        // in orange.
        cartColProduct.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(String v, boolean empty) {
                super.updateItem(v, empty);
                if (!empty && v != null) {
                    // Reaches the row's item by index, since the cell value carries only the name.
                    SaleItem item = getTableView().getItems().get(getIndex());
                    if (item.isAdvance()) {
                        setText(v + " [ADV]");
                        setStyle("-fx-text-fill:#e67e22;-fx-font-weight:bold;");
                    } else {
                        setText(v);
                        setStyle("");
                    }
                } else { setText(null); setStyle(""); }
            }
        });

        // Unit
        cartColUnit.setCellValueFactory(new PropertyValueFactory<>("unit"));

        // Qty — inline cell-editable TextField (numeric-only)
        cartColQty.setCellValueFactory(new PropertyValueFactory<>("qty"));
        // Each render builds a fresh text field showing the quantity with two decimals.
        cartColQty.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(Double v, boolean empty) {
                super.updateItem(v, empty);
                // Empty rows show nothing.
                if (empty || v == null) { setGraphic(null); setText(null); return; }

                // Two decimals, so 2 appears as "2.00".
                TextField tf = new TextField(String.format("%.2f", v));
                tf.setTextFormatter(InputValidator.numericFormatter());
                tf.setPrefWidth(70);
                tf.setStyle("-fx-font-size:12px;");

                // Commit logic shared by Enter and focus loss.
                Runnable apply = () -> {
                    int idx = getIndex();
                    // The index is rechecked because the row may have been removed or reused by
                    // the time the field commits.
                    if (idx < 0 || idx >= getTableView().getItems().size()) return;
                    try {
                        double newQty = Double.parseDouble(tf.getText().trim());
                        // Zero or negative entries revert to the previous quantity.
                        if (newQty <= 0) { tf.setText(String.format("%.2f", v)); return; }
                        SaleItem item = getTableView().getItems().get(idx);
                        // Differences under half a hundredth are treated as unchanged, so leaving
                        // "2.00" untouched does not recompute totals.
                        if (Math.abs(newQty - item.getQty()) < 0.005) return;  // no change
                        item.setQty(newQty);
                        // Recomputing totals reprices every line and refreshes the totals labels.
                        recalcTotals();
                        // Refresh redraws the cells with the new quantity and subtotal.
                        cartTable.refresh();
                    } catch (NumberFormatException ex) {
                        // Unparsable text reverts to the previous quantity.
                        tf.setText(String.format("%.2f", v));
                    }
                };
                // Enter commits.
                tf.setOnAction(e -> apply.run());
                // Losing focus commits too.
                tf.focusedProperty().addListener((obs, was, is) -> { if (!is) apply.run(); });
                setGraphic(tf); setText(null);
            }
        });

        // Unit price — inline editable (numeric formatter)
        cartColPrice.setCellValueFactory(new PropertyValueFactory<>("unitPrice"));
        // Each render builds a fresh text field showing the line's display rate.
        cartColPrice.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(Double v, boolean empty) {
                super.updateItem(v, empty);
                // Empty rows show nothing.
                if (empty || v == null) { setGraphic(null); setText(null); return; }
                int idx = getIndex();
                // A stale index renders nothing rather than reading past the list.
                if (idx < 0 || idx >= getTableView().getItems().size()) {
                    setGraphic(null); setText(null); return;
                }
                SaleItem item = getTableView().getItems().get(idx);
                // The rate shown and compared comes from the item's display rate, not its raw unit
                // price.
                double displayRate = item.getDisplayRate();

                // Shown with its decimals, so a rate like 12.50 displays as "12.50" and applying
                // the text unchanged is caught by the tolerance check below.
                TextField tf = new TextField(CurrencyUtil.formatInput(displayRate));
                tf.setTextFormatter(InputValidator.numericFormatter());
                tf.setPrefWidth(90);
                tf.setStyle("-fx-font-size:12px;");

                // Commit logic shared by Enter and focus loss.
                Runnable apply = () -> {
                    int i = getIndex();
                    // The index is rechecked at commit time, as the row may have changed.
                    if (i < 0 || i >= getTableView().getItems().size()) return;
                    try {
                        double newPrice = Double.parseDouble(tf.getText().trim());
                        // Negative rates revert; zero is accepted.
                        if (newPrice < 0) { tf.setText(CurrencyUtil.formatInput(displayRate)); return; }
                        SaleItem si = getTableView().getItems().get(i);
                        // Unchanged within half a hundredth, so no override is recorded.
                        if (Math.abs(newPrice - si.getDisplayRate()) < 0.005) return;  // no change
                        // Marking the line as a custom price makes applyAutoDiscountIfApplicable
                        // keep this rate instead of restoring the catalog price on the next
                        // recalculation.
                        si.setUnitPrice(newPrice);
                        // A hand-set rate carries no list price.
                        si.setMrpAtSale(null);
                        si.setCustomPriceOverride(true);
                        // Totals are recomputed with the new rate.
                        recalcTotals();
                        cartTable.refresh();
                    } catch (NumberFormatException ex) {
                        // Unparsable text reverts to the previous rate.
                        tf.setText(CurrencyUtil.formatInput(displayRate));
                    }
                };
                tf.setOnAction(e -> apply.run());
                tf.focusedProperty().addListener((obs, was, is) -> { if (!is) apply.run(); });
                setGraphic(tf); setText(null);
            }
        });

        // Discount — combined %/flat string in one TextField
        cartColDisc.setCellValueFactory(new PropertyValueFactory<>("discountPct"));
        // One text field per row holds either a percent like "10%" or a flat amount like "25".
        cartColDisc.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(Double v, boolean empty) {
                super.updateItem(v, empty);
                // Only truly empty rows are blank; lines with no discount still get an editable
                // field.
                if (empty) { setGraphic(null); setText(null); return; }
                int idx = getIndex();
                // A stale index renders nothing rather than reading past the list.
                if (idx < 0 || idx >= getTableView().getItems().size()) {
                    setGraphic(null); setText(null); return;
                }
                SaleItem item = getTableView().getItems().get(idx);
                // Shows the flat amount when set, otherwise the percent, otherwise blank.
                String display = formatLineDiscount(item);
                TextField tf = new TextField(display);
                tf.setPrefWidth(60);
                tf.setStyle("-fx-font-size:12px;");

                // Commit logic shared by Enter and focus loss.
                Runnable apply = () -> {
                    int i = getIndex();
                    // The index is rechecked at commit time, as the row may have changed.
                    if (i < 0 || i >= getTableView().getItems().size()) return;
                    SaleItem si = getTableView().getItems().get(i);
                    // "10%" gives 10 percent and no flat part, "25" gives a flat 25, and blank or
                    // invalid text gives zero for both, which clears the discount.
                    double[] pf = parseDiscountInput(tf.getText());
                    // Skip when the discount is unchanged
                    if (Math.abs(pf[0] - si.getDiscountPct()) < 0.005
                            && Math.abs(pf[1] - si.getDiscountFlat()) < 0.005) return;
                    // Writing both parts replaces any previous discount kind, so switching from
                    // percent to flat leaves no leftover percent.
                    si.setDiscountPct(pf[0]);
                    si.setDiscountFlat(pf[1]);
                    // The new discount is folded into the line subtotal by recalcTotals.
                    recalcTotals();
                    cartTable.refresh();
                };
                tf.setOnAction(e -> apply.run());
                tf.focusedProperty().addListener((obs, was, is) -> { if (!is) apply.run(); });
                setGraphic(tf); setText(null);
            }
        });

        // Subtotal — warning icon + tooltip when the line is sold below cost
        cartColSubtotal.setCellValueFactory(new PropertyValueFactory<>("subtotal"));
        // The warning icon and tooltip are created once per cell and reused across renders.
        cartColSubtotal.setCellFactory(col -> new TableCell<>() {
            // Sized at 14 pixels to sit beside the amount.
            private final Region warnIcon =
                    IconHelper.colored("M1 21h22L12 2 1 21zm12-3h-2v-2h2v2zm0-4h-2v-4h2v4z", 14, "#e67e22");
            private final Tooltip lossTip = new Tooltip();
            {
                // A short delay so the tooltip appears quickly on hover.
                lossTip.setShowDelay(Duration.millis(250));
                lossTip.setStyle("-fx-font-size:12px;");
                // The icon sits to the right of the amount.
                setGraphicTextGap(6);
                setContentDisplay(ContentDisplay.RIGHT);
            }
            @Override protected void updateItem(Double v, boolean empty) {
                super.updateItem(v, empty);
                // Empty rows clear text, icon, style and tooltip so a reused cell shows nothing
                // stale.
                if (empty || v == null) { setText(null); setGraphic(null); setStyle(""); setTooltip(null); return; }
                // The line subtotal after line discounts.
                setText(CurrencyUtil.format(v));
                SaleItem item = getTableView().getItems().get(getIndex());
                // Flags a line only when a purchase price is known and the unit price is below it;
                // line discounts are not part of this test. Example: cost 80 and price 70 on 3
                // units give 10 loss per unit and 30 in total.
                if (item.getPurchasePrice() > 0 && item.getUnitPrice() < item.getPurchasePrice()) {
                    // Cost and price for the tooltip text.
                    double cost = item.getPurchasePrice();
                    double price = item.getUnitPrice();
                    double lossPerUnit = cost - price;
                    double totalLoss = lossPerUnit * item.getQty();
                    I18n i18n = I18n.getInstance();
                    // Placeholders are replaced literally, so translations must keep the {0} and
                    // {1} markers.
                    lossTip.setText(
                        i18n.get("pos.cart.belowCost.title", "Selling below cost") + "\n"
                        + i18n.get("pos.cart.belowCost.line1", "Cost: {0}  ·  Price: {1}")
                              .replace("{0}", CurrencyUtil.format(cost))
                              .replace("{1}", CurrencyUtil.format(price)) + "\n"
                        + i18n.get("pos.cart.belowCost.line2", "Loss/unit: {0}  ·  Total loss: {1}")
                              .replace("{0}", CurrencyUtil.format(lossPerUnit))
                              .replace("{1}", CurrencyUtil.format(totalLoss)));
                    // Red bold text marks the loss.
                    setStyle("-fx-text-fill:#E74C3C;-fx-font-weight:bold;");
                    setGraphic(warnIcon);
                    setTooltip(lossTip);
                } else {
                    // Lines at or above cost clear any earlier warning from a reused cell.
                    setStyle(""); setGraphic(null); setTooltip(null);
                }
            }
        });

        // Remove button
        cartColRemove.setCellFactory(col -> new TableCell<>() {
            // One button per cell, reused across rows.
            private final Button btn = new Button();
            {
                IconHelper.setButtonIconColored(btn,
                    "M19 6.4L17.6 5 12 10.6 6.4 5 5 6.4 10.6 12 5 17.6 6.4 19 12 13.4 17.6 19 19 17.6 13.4 12z",
                    "#e74c3c");
                btn.setStyle("-fx-background-color:transparent;-fx-cursor:hand;");
                btn.setTooltip(LedgerHelper.tip("tip.sales.remove", "Remove item from cart"));
                // Removes the item on the row this cell shows at click time, then recomputes
                // totals.
                btn.setOnAction(e -> {
                    cartItems.remove(getTableView().getItems().get(getIndex()));
                    recalcTotals();
                });
            }
            @Override protected void updateItem(String s,boolean empty){
                // Empty rows show no button.
                super.updateItem(s,empty); setGraphic(empty?null:btn);
            }
        });
    }

    // ── Add to cart ───────────────────────────────────────────────────────────

    @FXML
    private void addToCart() {
        // The product comes from the picker, which a scan or a typed search fills.
        Product p = productCombo.getValue();
        // Nothing is added without a product.
        if (p == null) { showAlert("Select a product first."); return; }

        double qty;
        // Blank or unparsable text becomes a quantity of 1.
        try { qty = Double.parseDouble(qtyField.getText().trim()); }
        catch (Exception e) { qty = 1; }
        // Zero or negative quantities are refused.
        if (qty <= 0) { showAlert("Quantity must be > 0."); return; }

        // Determine selected unit
        boolean multiEnabled = AppConfig.getInstance().isMultiUnitEnabled();
        // The unit combo is used only for a multi-unit product with the feature on and a unit
        // selected; every other case sells in the base unit.
        ProductUnit chosenUnit = (multiEnabled && p.hasMultipleUnits() && unitCombo.getValue() != null)
                ? unitCombo.getValue()
                : p.getBaseUnit();

        // Converts the chosen unit to base units, so a box of 12 has a factor of 12.
        double conversion   = chosenUnit.getConversionToBase();
        String unitName     = chosenUnit.getUnitName();
        // The configured price of the chosen unit, used as the reference for price overrides.
        double basePrice    = chosenUnit.getSellingPrice();

        // ── Stock validation: Under Stock Sale vs. Advance Sale ───────────────
        //   Under Stock Sale (negative stock sale enabled) → stock goes negative
        //   Advance Sale     (pos.advance.sale.enabled)    → item recorded as advance
        // If neither applies, block the sale on insufficient stock.
        double qty_in_base  = qty * conversion;
        // Stock is held in base units, so 2 boxes of 12 are checked as 24 against stock on hand.
        boolean isAdvance   = false;
        boolean isBelowStock = false;
        // The advance feature needs the exact text "true".
        boolean advanceEnabled  = "true".equals(AppConfig.getInstance()
                .get("pos.advance.sale.enabled", "false"));
        // Whether stock may go negative.
        boolean negativeEnabled = AppConfig.getInstance().isNegativeStockSaleEnabled();
        // A missing checkbox counts as unticked.
        boolean posAdvanceChecked = chkAdvanceSale != null && chkAdvanceSale.isSelected();
        // Advance is recorded without asking only when the feature is on and either the checkbox
        // or the product's own setting asks for it.
        boolean explicitAdvanceIntent = advanceEnabled && (posAdvanceChecked || p.isAllowAdvanceSale());

        // The stock check runs only when this addition alone exceeds stock; the merge loop below
        // checks the combined cart quantity.
        if (qty_in_base > p.getStockQty()) {
            // An explicit advance intent skips the question.
            if (explicitAdvanceIntent) {
                // Advance requested via checkbox or product setting — record as advance.
                isAdvance = true;
            } else if (!negativeEnabled) {
                // Without negative stock or advance intent the addition is refused.
                showAlert(formatInsufficientStock(p, conversion, unitName));
                return;
            } else {
                // Otherwise ask the operator per sale.
                UnderStockChoice choice = askUnderStockChoice(p, qty, unitName, conversion, advanceEnabled);
                if (choice == UnderStockChoice.CANCEL) return;
                if (choice == UnderStockChoice.ADVANCE) isAdvance = true;
                else                                    isBelowStock = true;
            }
        }

        // Read editable unit-sell-price field
        double customPrice = 0;
        // A null field counts as empty.
        String priceText = unitSellPriceField.getText() == null ? "" : unitSellPriceField.getText().trim();
        if (!priceText.isEmpty()) {
            // Unparsable text counts as no custom price.
            try { customPrice = Double.parseDouble(priceText); }
            catch (Exception e) { customPrice = 0; }
        }
        // A price counts as overridden only when positive and more than half a cent from the unit
        // price. Example: unit price 150 with "150.00" typed is not an override; "140" is.
        boolean priceOverridden = customPrice > 0 && Math.abs(customPrice - basePrice) > 0.005;

        // ── Below-selling-price confirmation ─────────────────────────────────
        // If the operator typed a rate lower than the configured selling price,
        // require an explicit acknowledgement before adding to the cart.
        if (priceOverridden && customPrice < basePrice - 0.005) {
            // A typed rate more than half a cent below the unit price needs the cashier's
            // confirmation, and declining aborts the addition.
            if (!confirmBelowSellingPrice(p, customPrice, basePrice, unitName)) return;
        }

        // Merge into existing cart line — match by product + unit
        for (SaleItem item : cartItems) {
            // A line matches on product id and unit id, with a unit id of 0 or less stored as
            // null, the same way new lines are built below.
            if (item.getProductId() == p.getId() && Objects.equals(item.getUnitId(),
                    chosenUnit.getId() > 0 ? chosenUnit.getId() : null)) {
                // The merged quantity, in the chosen unit.
                double newPackQty = item.getQty() + qty;
                // The merged quantity in base units for the stock check.
                double newBaseQty = newPackQty * conversion;
                // Rechecks stock against the combined quantity unless this addition or the
                // existing line is already marked advance or below stock. Example: stock 10, 6 in
                // the cart and 5 more gives 11, which is checked.
                if (!isAdvance && !isBelowStock && !item.isAdvance() && !item.isSoldBelowStock()
                        && newBaseQty > p.getStockQty()) {
                    // Advance intent marks the whole merged line as advance.
                    if (explicitAdvanceIntent) {
                        item.setAdvance(true);
                    } else if (!negativeEnabled) {
                        // The refusal also shows how much of the product is already in the cart.
                        showAlert(formatInsufficientStock(p, conversion, unitName)
                                + " (already in cart: " + fmtQty(item.getQty()) + " " + unitName + ")");
                        return;
                    } else {
                        // The question is asked about the combined quantity.
                        UnderStockChoice choice = askUnderStockChoice(p, newPackQty, unitName, conversion, advanceEnabled);
                        if (choice == UnderStockChoice.CANCEL) return;
                        if (choice == UnderStockChoice.ADVANCE) item.setAdvance(true);
                        else                                    item.setSoldBelowStock(true);
                    }
                }
                // The existing line takes the new total quantity.
                item.setQty(newPackQty);
                // A mark chosen earlier for this addition applies to the merged line.
                if (isAdvance) item.setAdvance(true);
                if (isBelowStock) item.setSoldBelowStock(true);
                // An override replaces the line's price for every unit on it, not just the added
                // ones.
                if (priceOverridden) {
                    item.setUnitPrice(customPrice);
                    item.setCustomPriceOverride(true);
                }
                // The refresh shows the new quantity, then totals are recomputed and the entry
                // fields emptied.
                cartTable.refresh();
                recalcTotals();
                resetProductEntry();
                return;
            }
        }

        // A new line starts from the product and quantity.
        SaleItem item = new SaleItem(p, qty);
        item.setUnit(unitName);
        // Starts at the chosen unit's configured price.
        item.setUnitPrice(basePrice);
        // Only a saved unit with a positive id is stored, which the merge match above relies on.
        if (chosenUnit.getId() > 0) item.setUnitId(chosenUnit.getId());
        // Needed later for stock movements in base units.
        item.setConversionFactor(conversion);
        // recalc runs on the configured price; the override set after it is picked up when
        // recalcTotals recomputes the subtotal.
        item.recalc();
        // The typed rate replaces the configured one and marks the line so auto-pricing leaves it
        // alone.
        if (priceOverridden) {
            item.setUnitPrice(customPrice);
            item.setCustomPriceOverride(true);
        }
        // Stock-shortfall marks chosen above.
        if (isAdvance)    item.setAdvance(true);
        if (isBelowStock) item.setSoldBelowStock(true);
        // Adding to the observable list shows the row at once.
        cartItems.add(item);
        // Totals and amount paid follow the new line.
        recalcTotals();
        resetProductEntry();
    }

    /** Builds a user-facing message showing stock in both pack and base units. */
    private String formatInsufficientStock(Product p, double conversion, String unitName) {
        // Stock is always shown in base units first.
        String base = "Insufficient stock. Available: " + fmtQty(p.getStockQty()) + " " + p.getUnit();
        // For pack units the pack count is added. Example: 30 base units at 12 per box reads "(=
        // 2.5 box)".
        if (conversion > 1.0001) {
            double inPacks = p.getStockQty() / conversion;
            base += " (= " + fmtQty(inPacks) + " " + unitName + ")";
        }
        return base;
    }

    /** The three branches taken when the user requests more than is on hand. */
    private enum UnderStockChoice { CANCEL, BELOW_STOCK, ADVANCE }

    // ── Under-stock confirmation dialog ─────────────────────────────────────────
    private UnderStockChoice askUnderStockChoice(Product p, double packQty, String unitName,
                                                double conversion, boolean advanceAvailable) {
        // Texts come from translations with English fallbacks.
        I18n i18n = I18n.getInstance();
        Alert a = new Alert(Alert.AlertType.CONFIRMATION);
        a.setTitle(i18n.get("sales.understock.title", "Insufficient Stock"));
        // Placeholders are replaced literally with requested and available quantities and units.
        String header = p.getNameEn() + "  ·  " + i18n.get("sales.understock.header",
                "Requested {0} {1}, available {2} {3}")
                .replace("{0}", fmtQty(packQty))
                .replace("{1}", unitName)
                .replace("{2}", fmtQty(p.getStockQty()))
                .replace("{3}", p.getUnit());
        a.setHeaderText(header);
        a.setContentText(i18n.get("sales.understock.body",
                "Stock will go below zero if you continue. Choose how to record this sale:"));

        // Continuing below stock leaves the line's stock to go negative.
        ButtonType belowBtn = new ButtonType(
                i18n.get("sales.understock.below", "Continue — Sell Below Stock"));
        ButtonType advanceBtn = new ButtonType(
                i18n.get("sales.understock.advance", "Continue as Advance Sale"));
        ButtonType cancelBtn = new ButtonType(
                i18n.get("common.cancel", "Cancel"),
                ButtonBar.ButtonData.CANCEL_CLOSE);
        // The advance button is offered only when the advance feature is enabled.
        if (advanceAvailable) a.getButtonTypes().setAll(belowBtn, advanceBtn, cancelBtn);
        else                  a.getButtonTypes().setAll(belowBtn, cancelBtn);

        Optional<ButtonType> r = a.showAndWait();
        // Closing the dialog without a button gives an empty result, which counts as cancel.
        if (r.isEmpty() || r.get() == cancelBtn) return UnderStockChoice.CANCEL;
        if (r.get() == advanceBtn) return UnderStockChoice.ADVANCE;
        // Any other button is the below-stock choice.
        return UnderStockChoice.BELOW_STOCK;
    }

    /** Returns true when the user confirms adding the item at a rate below the configured selling price. */
    private boolean confirmBelowSellingPrice(Product p, double customPrice, double basePrice, String unitName) {
        // Texts come from translations with English fallbacks.
        I18n i18n = I18n.getInstance();
        // The loss per unit. Example: configured 150 and typed 120 give 30.
        double diff = basePrice - customPrice;
        Alert a = new Alert(Alert.AlertType.CONFIRMATION);
        a.setTitle(i18n.get("sales.belowPrice.title", "Selling Below Price"));
        // Placeholders are replaced literally with the typed rate, configured rate, unit and loss.
        a.setHeaderText(p.getNameEn() + "  ·  " + i18n.get("sales.belowPrice.header",
                "Entered rate {0} is below selling price {1} per {2} (loss of {3} per unit).")
                .replace("{0}", CurrencyUtil.format(customPrice))
                .replace("{1}", CurrencyUtil.format(basePrice))
                .replace("{2}", unitName)
                .replace("{3}", CurrencyUtil.format(diff)));
        a.setContentText(i18n.get("sales.belowPrice.body",
                "Continue with this rate, or cancel to fix it?"));

        ButtonType continueBtn = new ButtonType(
                i18n.get("sales.belowPrice.continue", "Continue"),
                ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelBtn = new ButtonType(
                i18n.get("common.cancel", "Cancel"),
                ButtonBar.ButtonData.CANCEL_CLOSE);
        a.getButtonTypes().setAll(continueBtn, cancelBtn);
        // Continue is the default button; Cancel is not.
        Button cBtn = (Button) a.getDialogPane().lookupButton(continueBtn);
        // Continue is made the default button so Enter accepts the rate.
        if (cBtn != null) cBtn.setDefaultButton(true);
        Button xBtn = (Button) a.getDialogPane().lookupButton(cancelBtn);
        // Cancel is explicitly not default.
        if (xBtn != null) xBtn.setDefaultButton(false);

        Optional<ButtonType> r = a.showAndWait();
        // Only an explicit Continue returns true; closing the dialog counts as cancel.
        return r.isPresent() && r.get() == continueBtn;
    }

    /**
     * Empties the entry fields after a line is added.
     */
    private void resetProductEntry() {
        qtyField.clear();
        unitSellPriceField.clear();
        // Clearing the product also fires the product listener, which hides the banner and unit
        // combo and clears the price.
        productCombo.setValue(null);
        productCombo.getEditor().clear();
        // The full product list returns after any search.
        productCombo.getItems().setAll(allProducts);
        unitCombo.getItems().clear();
        unitCombo.setValue(null);
        unitCombo.setVisible(false); unitCombo.setManaged(false);
    }

    // ── Totals ────────────────────────────────────────────────────────────────

    @FXML
    private void recalcTotals() {
        // Auto-discount is enabled only by the exact text "true".
        boolean autoEnabled = "true".equals(AppConfig.getInstance()
            .get("pos.autoDiscount.enabled", "false"));
        // Every line is repriced and its subtotal rebuilt, so edits from any cell or merge take
        // effect.
        for (SaleItem item : cartItems) {
            // Resets the line price from the catalog unless the cashier overrode it, and sets or
            // clears the list price.
            applyAutoDiscountIfApplicable(item, autoEnabled);
            // Recompute subtotal so manual edits take effect
            double base = item.getQty() * item.getUnitPrice();
            // Line discount is percent of the gross plus the flat amount. Example: 3 × 100 with
            // 10% and 5 flat gives 300 − 35 = 265.
            double disc = base * item.getDiscountPct() / 100 + item.getDiscountFlat();
            // Rounded to two decimals.
            item.setSubtotal(Math.round((base - disc) * 100.0) / 100.0);
        }
        // The cart subtotal is the sum of line subtotals.
        double subtotal  = cartItems.stream().mapToDouble(SaleItem::getSubtotal).sum();
        // Sale-level discount parsed from the editable combo (percent and flat parts)
        double[] sd = parseDiscountInput(discountCombo.getEditor().getText());
        // The sale discount combines its percent and flat parts. Example: subtotal 1000 with "10%"
        // gives 100, with "50" gives 50.
        double saleDiscAmount = subtotal * sd[0] / 100.0 + sd[1];
        // Clamped at zero, so a flat 1500 on a 1000 subtotal leaves 0 rather than a negative
        // amount.
        double afterDisc = Math.max(0.0, subtotal - saleDiscAmount);
        // Tax is computed on the post-discount amount.
        currentTaxLines = taxService.computeTaxes(afterDisc);
        // Kept in a field and rendered as one row per tax.
        renderTaxLines(currentTaxLines);
        // Tax total across all tax lines.
        double taxAmount = TaxService.sumAmounts(currentTaxLines);
        // Grand total is the discounted subtotal plus tax.
        double grandTotal = afterDisc + taxAmount;

        // Written as formatted text; other methods read the grand total back by parsing this
        // label.
        valSubtotal.setText(CurrencyUtil.format(subtotal));
        valGrandTotal.setText(CurrencyUtil.format(grandTotal));

        // Re-derives the amount paid for CASH, the channel row, the installment box and the change
        // label from the new total.
        applyPaymentMode();
        // Redraws the cells with the repriced lines.
        cartTable.refresh();
    }

    // ── Tax breakdown display ────────────────────────────────────────────────

    /** Rebuilds the tax-breakdown panel from the supplied lines. Hides it when empty. */
    private void renderTaxLines(List<SaleTaxLine> lines) {
        // Rows from the previous calculation are removed first.
        taxLinesBox.getChildren().clear();
        // No tax lines hides the box entirely.
        if (lines == null || lines.isEmpty()) {
            taxLinesBox.setVisible(false);
            taxLinesBox.setManaged(false);
            return;
        }
        taxLinesBox.setVisible(true);
        taxLinesBox.setManaged(true);
        // Each tax gets a name label, a stretching spacer and its amount.
        for (SaleTaxLine ln : lines) {
            HBox row = new HBox(12);
            row.setAlignment(Pos.CENTER_LEFT);
            Label name = new Label(taxRowLabel(ln));
            name.getStyleClass().add("pos-total-label");
            Region spacer = new Region();
            HBox.setHgrow(spacer, Priority.ALWAYS);
            Label amt = new Label(CurrencyUtil.format(ln.getAmount()));
            amt.getStyleClass().add("pos-total-value");
            row.getChildren().addAll(name, spacer, amt);
            taxLinesBox.getChildren().add(row);
        }
    }

    /**
     * Builds the caption for one tax row.
     */
    private static String taxRowLabel(SaleTaxLine ln) {
        // A missing name shows as "Tax".
        String name = ln.getTaxName() == null ? "Tax" : ln.getTaxName();
        // Fixed-amount taxes show only their name.
        if (!ln.isPercent()) return name;
        // Avoid doubling the % sign if the configured tax name already includes it
        // (e.g. "GST 17%"). Only append the rate hint when it isn't already present.
        if (name.contains("%")) return name;
        // Whole rates print without decimals, others with two. Example: 17 gives "Sales Tax
        // (17%)", 2.5 gives "Sales Tax (2.50%)".
        double v = ln.getRateValue();
        String fmt = (v == Math.floor(v))
                ? String.format("%.0f", v)
                : String.format("%.2f", v);
        return name + " (" + fmt + "%)";
    }

    /**
     * Parses user-entered sale discount input. Accepts a percentage overall value
     * with an optional trailing {@code %} sign. Anything without a {@code %} is
     * treated as a flat amount.
     *
     * @return a two-element array: {@code [discountPct, discountFlat]} where exactly
     *         one of them is positive (or both zero when input is empty/invalid).
     */
    private static double[] parseDiscountInput(String input) {
        // Null input means no discount.
        if (input == null) return new double[]{0, 0};
        String s = input.trim();
        if (s.isEmpty()) return new double[]{0, 0};
        // Only a trailing "%" marks a percentage.
        boolean isPct = s.endsWith("%");
        // The number is read without the sign.
        String num = isPct ? s.substring(0, s.length() - 1).trim() : s;
        try {
            double d = Double.parseDouble(num);
            // Zero or negative numbers mean no discount.
            if (d <= 0) return new double[]{0, 0};
            // Percentages are capped at 100, so "150%" becomes 100; flat amounts are not capped
            // here.
            return isPct ? new double[]{Math.min(d, 100), 0} : new double[]{0, d};
        } catch (NumberFormatException e) {
            // Unparsable text means no discount.
            return new double[]{0, 0};
        }
    }

    /**
     * Renders the per-line discount column. Flat amount wins; otherwise show percent.
     */
    private static String formatLineDiscount(SaleItem item) {
        // When both parts are set only the flat amount is shown.
        if (item.getDiscountFlat() > 0.005) {
            return CurrencyUtil.formatInput(item.getDiscountFlat());
        }
        // Parts under half a hundredth count as zero.
        if (item.getDiscountPct() > 0.005) {
            double d = item.getDiscountPct();
            // Whole percents print as "10%", others with one decimal as "12.5%".
            return d == Math.floor(d)
                    ? String.format("%.0f%%", d) : String.format("%.1f%%", d);
        }
        return "";
    }

    /**
     * Resolves the effective selling price + optional MRP for a cart row and applies
     * the auto-discount rule:
     *
     * <ul>
     *   <li>Cashier-typed override → {@code unitPrice} left as typed, MRP cleared (no auto-discount).</li>
     *   <li>Pack-selected (non-base) → use {@link ProductUnit#getSellingPrice()} verbatim,
     *       MRP cleared.</li>
     *   <li>Base unit + auto-discount ON + product MRP set + MRP &gt; selling price →
     *       unitPrice = sellingPrice, mrpAtSale = MRP.</li>
     *   <li>Otherwise → unitPrice = sellingPrice, mrpAtSale cleared.</li>
     * </ul>
     */
    private void applyAutoDiscountIfApplicable(SaleItem item, boolean autoEnabled) {
        // A cashier-typed price is kept as is; only the list price is dropped.
        if (item.isCustomPriceOverride()) {
            item.setMrpAtSale(null);
            return;
        }
        // The catalog product carried by the line.
        Product p = item.getProduct();
        // A line without a product object keeps its current price.
        if (p == null) return;

        // The line's unit is looked up on the product by its stored unit id.
        ProductUnit pack = item.getUnitId() != null ? p.findUnitById(item.getUnitId()) : null;
        double sp;
        Double mrp;
        // A non-base pack sells at its own price and carries no list price.
        if (pack != null && !pack.isBase()) {
            sp = pack.getSellingPrice();
            mrp = null;     // pack prices don't carry their own MRP
        } else {
            sp = p.getSellingPrice();
            mrp = p.getMrp();
        }
        // The catalog price replaces the line price on every recalculation, which is why cell
        // edits mark the line as overridden.
        item.setUnitPrice(sp);
        // The list price is recorded only when auto-discount is on and it exceeds the selling
        // price. Example: list 200 and selling 180 record 200.
        if (autoEnabled && mrp != null && mrp > sp) {
            item.setMrpAtSale(mrp);
        } else {
            item.setMrpAtSale(null);
        }
    }

    /**
     * Recalculates the change / credit balance label.
     *
     * <ul>
     *   <li>PARTIAL or CREDIT method and paid less than grand total → "Credit:" showing the outstanding amount.</li>
     *   <li>Otherwise → "Change:" showing overpayment, or 0.</li>
     * </ul>
     */
    @FXML
    private void calcChange() {
        // The grand total is read back from its label.
        double grandTotal = parseDisplayAmount(valGrandTotal.getText());
        // Blank or unparsable amount counts as 0.
        double paid = getAmountPaid();
        String method = paymentCombo.getValue();
        I18n i18n = I18n.getInstance();

        // Underpayment on PARTIAL or CREDIT shows the amount owed; the half-cent margin ignores
        // rounding noise. Example: total 1000 and paid 600 on PARTIAL show Credit 400; CREDIT with
        // 0 paid shows Credit 1000.
        if (paid + 0.005 < grandTotal && ("PARTIAL".equals(method) || "CREDIT".equals(method))) {
            // Underpayment on a credit-eligible method → show what's owed
            lblChange.setText(i18n.get("sales.creditLabel", "Credit:"));
            valChange.setText(CurrencyUtil.format(grandTotal - paid));
            valChange.setStyle("-fx-text-fill:#DC2626;");   // red — money owed
        } else {
            // Paid in full or overpaid → show change back
            lblChange.setText(i18n.get("sales.changeLabel", "Change:"));
            // Change is never negative, so an exact CASH payment shows 0.
            valChange.setText(CurrencyUtil.format(Math.max(0, paid - grandTotal)));
            valChange.setStyle("");   // reset to CSS default
        }
    }

    // ── Amount multiplier ────────────────────────────────────────────────────

    /**
     * Multiplies the raw value already in amountPaidField by the selected factor.
     * Leaves the field as is when the value is 0 or the multiplier is X1.
     * Resets the multiplier to X1 after applying and always refreshes the change calculation.
     */
    private void applyAmountMultiplier() {
        // The factor chosen in the combo.
        AmountField.Multiplier m = amountMultiplierCombo.getValue();
        // Null or X1 leaves the amount unchanged.
        if (m != null && m != AmountField.Multiplier.X1) {
            try {
                // Thousands separators are stripped before parsing.
                double raw = Double.parseDouble(amountPaidField.getText().trim().replace(",", ""));
                // A zero amount is left alone.
                if (raw != 0) {
                    // The product is rounded to whole units. Example: if the factor were 100, 5
                    // would become "500".
                    amountPaidField.setText(String.format("%.0f", raw * m.getFactor()));
                    // Reset to X1 so selecting again does not multiply twice.
                    amountMultiplierCombo.setValue(AmountField.Multiplier.X1);
                }
            } catch (Exception ignored) {
            }
        }
        // The change label follows whatever amount is now in the field.
        calcChange();
    }

    /**
     * Reads the amount received from the field.
     */
    private double getAmountPaid() {
        try {
            // Thousands separators are stripped before parsing.
            return Double.parseDouble(amountPaidField.getText().trim().replace(",", ""));
        } catch (Exception e) {
            // Blank or unparsable text counts as 0.
            return 0;
        }
    }

    /** Strips the currency prefix and comma separators from a display amount string like "PKR 1,000". */
    private static double parseDisplayAmount(String text) {
        // Reverses the display formatting.
        try {
            // Strips the "PKR " prefix and commas. Example: "PKR 1,250.50" gives 1250.5.
            return Double.parseDouble(text.replace("PKR ", "").replace(",", "").trim());
        } catch (Exception e) {
            // Any text that still fails to parse gives 0.
            return 0;
        }
    }

    // ── Complete Sale ────────────────────────────────────────────────────────

    /**
     * Assembles and persists a {@link Sale} from the current cart state, then:
     * <ol>
     *   <li>Calls {@link SaleService#saveSale} and stores the tax breakdown.</li>
     *   <li>Optionally auto-prints and offers an installment plan.</li>
     *   <li>Opens a receipt modal with a {@link WebView} showing the HTML preview.</li>
     * </ol>
     *
     * <h4>Payment rules</h4>
     * Without a real customer selected, only CASH is allowed. For PARTIAL the amount
     * paid must be greater than 0 and less than the grand total.
     */
    @FXML
    private void completeSale() {
        // An empty cart is refused.
        if (cartItems.isEmpty()) {
            showAlert("Cart is empty.");
            return;
        }

        // The grand total is taken from the label as last computed by recalcTotals.
        double grandTotal = parseDisplayAmount(valGrandTotal.getText());
        // The amount received as typed or filled in.
        double paid = getAmountPaid();
        // The chosen payment method.
        String method = paymentCombo.getValue();
        // Null means walk-in.
        Customer cust = customerCombo.getValue();

        // Walk-in customers cannot use credit
        if ((cust == null || cust.getId() <= 0) && !"CASH".equals(method)) {
            // A customer with an id of 0 or less is handled as walk-in too, so only CASH is
            // accepted without a registered customer.
            showAlert(walkinLabel() + " customers must pay by CASH. Select a customer to use CREDIT or PARTIAL.");
            return;
        }

        // PARTIAL must be strictly between nothing and the full total. Example: for a total of
        // 1000, 0 and 1000 are refused and 999 is accepted.
        if ("PARTIAL".equals(method) && (paid <= 0 || paid >= grandTotal)) {
            showAlert("For partial payment, enter an amount greater than 0 and less than the total.");
            return;
        }

        // Build sale
        Sale sale = new Sale();
        // A registered customer stores both the id and the name.
        if (cust != null && cust.getId() > 0) {
            // Real customer selected — use their FK and name
            sale.setCustomerId(cust.getId());
            sale.setCustomerName(cust.getName());
        } else {
            // Walk-in with a typed name — store the name but no FK
            String typed = customerCombo.getEditor().getText();
            // A walk-in's typed name is stored without a customer id.
            if (typed != null && !typed.isBlank()) {
                sale.setCustomerName(typed.trim());
            }
        }

        // Compute taxes from the discounted cart subtotal
        double subtotal = cartItems.stream().mapToDouble(SaleItem::getSubtotal).sum();
        // The cart subtotal uses the line subtotals from the last recalculation, and the discount
        // and tax steps repeat recalcTotals so the stored figures match the shown ones.
        double[] sd = parseDiscountInput(discountCombo.getEditor().getText());
        // For tax computation the discount must be expressed as a flat amount on the subtotal
        double saleDiscAmount = subtotal * sd[0] / 100.0 + sd[1];
        // Clamped at zero as in recalcTotals.
        double afterDisc = Math.max(0, subtotal - saleDiscAmount);
        // Taxes computed fresh for the stored sale.
        List<SaleTaxLine> taxLines = taxService.computeTaxes(afterDisc);
        // Total tax amount across all lines.
        double taxAmount = TaxService.sumAmounts(taxLines);
        // Sum of percentage rates only.
        double taxPct    = TaxService.sumPercentRates(taxLines);

        // Stored before the sale-level discount.
        sale.setSubtotal(subtotal);
        // Both discount parts are stored as entered.
        sale.setDiscountPct(sd[0]);
        sale.setDiscountFlat(sd[1]);
        sale.setTaxPct(taxPct);         // sum of all %-rate taxes
        sale.setTaxAmount(taxAmount);   // absolute amount from all tax lines
        // The grand total as shown to the cashier.
        sale.setGrandTotal(grandTotal);
        // The amount received.
        sale.setAmountPaid(paid);
        // Change given, never negative.
        sale.setChangeReturned(Math.max(0, paid - grandTotal));
        // The chosen method.
        sale.setPaymentMethod(method);
        // Channel is not recorded for credit-only sales (no money arrives at POS).
        if (!"CREDIT".equals(method)) {
            // The channel is stored for CASH and PARTIAL.
            sale.setPaymentChannel(channelCombo.getValue());
            String detail = channelDetailArea.getText();
            // Blank detail is stored as null.
            sale.setPaymentChannelDetail(detail != null && !detail.isBlank() ? detail.trim() : null);
        }

        // The sale is recorded against the logged-in user.
        User currentUser = SessionManager.getInstance().getCurrentUser();
        // The user's id as the served-by link.
        sale.setServedBy(currentUser.getId());
        // The username is stored as the served-by name.
        sale.setServedByName(currentUser.getUsername());

        // The date and time from the picker, which may be backdated when allowed.
        sale.setSellDate(DateTimePickerHelper.getDateTime(sellDatePicker));
        // A copy of the cart list, so clearing the cart later does not empty the sale's item list.
        sale.setItems(new ArrayList<>(cartItems));
        // The tax lines computed above.
        sale.setTaxLines(taxLines);

        // The service returns the new sale id.
        int saleId = saleService.saveSale(sale);
        // An id of zero or less means the save failed. In that case no order update, printing or
        // dialog happen, and the cart stays as it is.
        if (saleId > 0) {
            // Reload the products so the next cart's stock checks and stock label see the stock
            // this sale took; clearCart puts the fresh list into the picker.
            allProducts = productService.findActiveProducts();

            // If this sale came from a pre-order, flip the order to SOLD + link to this sale
            int soId = SessionManager.getInstance().getPendingSaleOrderId();
            // A positive pending order id means this cart came from a pre-order.
            if (soId > 0) {
                // The order is marked SOLD and linked to the new sale id.
                new SaleOrderService()
                    .updateStatus(soId, "SOLD", saleId);
                // Cleared so the next sale is not linked to the same order.
                SessionManager.getInstance().clearPendingSaleOrderId();
            }

            // Auto-print before showing dialog if enabled and a default printer is configured
            AppConfig cfg = AppConfig.getInstance();
            // Auto-print needs the exact text "true" and a non-blank default printer.
            if ("true".equals(cfg.get("printer.auto.after.sale", "false"))) {
                // The configured default printer.
                String printerName = cfg.get("printer.default.name", "");
                if (!printerName.isBlank()) {
                    int copies;
                    // Unparsable copy counts fall back to 1.
                    try { copies = Integer.parseInt(cfg.get("printer.copies", "1")); }
                    catch (Exception ex) { copies = 1; }
                    // At least one copy.
                    copies = Math.max(1, copies);
                    // Only "58" selects 58 mm paper; any other value prints at 80 mm.
                    double widthMM = "58".equals(cfg.get("printer.paper.width", "80")) ? 58 : 80;
                    // Prints without a dialog to the default printer.
                    PrintEngine.silentPrintReceipt(
                            sale, printerName, copies, widthMM);
                }
            }

            // Installment plan — only when sale has a customer and balance > 0
            if (chkInstallmentPlan != null && chkInstallmentPlan.isSelected()
                    && ("PARTIAL".equals(method) || "CREDIT".equals(method))
                    && sale.getCustomerId() != null && sale.getCustomerId() > 0
                    && sale.getBalance() > 0.005) {

                // The credit portion is the balance still owed after payment.
                double creditPortion = sale.getBalance();
                // A PARTIAL payment counts as the down payment; CREDIT has none.
                double downPayment   = "PARTIAL".equals(method) ? sale.getAmountPaid() : 0;

                // The callback only logs a created plan; a null plan means none was created.
                InstallmentPlanDialog.show(sale, creditPortion, downPayment, plan -> {
                    if (plan != null)
                        LOG.info(() -> "Installment plan " + plan.getPlanNumber()
                                + " created for sale " + sale.getSaleNumber());
                });
            }

            // Show receipt & options before clearing cart
            showReceiptDialog(sale);
        } else {
            // The cart is left intact so the cashier can retry.
            showAlert("Failed to save sale. Please try again.");
        }
    }

    /**
     * Shows a modal sale-completion dialog with a WebView receipt preview.
     */
    private void showReceiptDialog(Sale sale) {
        // A separate stage for the receipt.
        Stage dialog = new Stage();
        // Owned by the sales window so it stays on top of it.
        dialog.initOwner(btnCompleteSale.getScene().getWindow());
        // Modal, but opened with show, so completeSale returns while the dialog is still open.
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setTitle("Sale Completed — " + sale.getSaleNumber());
        dialog.setResizable(true);
        dialog.setWidth(460);
        dialog.setHeight(640);
        dialog.setMaxWidth(520);
        dialog.setMaxHeight(780);

        // The preview renders the receipt HTML.
        WebView webView = new WebView();
        webView.setPrefSize(420, 500);
        webView.setMaxWidth(480);
        // The preview starts in English.
        webView.getEngine().loadContent(PrintEngine.buildReceiptHtmlForPreview(sale));

        I18n i18n = I18n.getInstance();

        // Language toggle — English / Sindhi receipt preview
        final boolean[] sindhiMode = { false };
        // The flag is shared by the preview toggle and both print buttons, so printing matches the
        // language shown.
        CheckBox chkSindhi = new CheckBox("\u0633\u0646\u068c\u064a \u06fe \u0631\u0633\u064a\u062f \u0687\u0627\u067e\u064a\u0648");
        chkSindhi.setStyle("-fx-font-size:12px;-fx-text-fill:#8E44AD;-fx-font-weight:bold;");
        // Toggling swaps the preview HTML and records the chosen language.
        chkSindhi.selectedProperty().addListener((obs, oldVal, isSindhi) -> {
            sindhiMode[0] = isSindhi;
            webView.getEngine().loadContent(isSindhi
                    ? PrintEngine.buildSindhiReceiptHtmlForPreview(sale)
                    : PrintEngine.buildReceiptHtmlForPreview(sale));
        });

        // Print button
        Button btnPrint = new Button(i18n.get("sales.print", "Print"));
        IconHelper.setButtonIconWhite(btnPrint,
                "M19 8H5c-1.7 0-3 1.3-3 3v6h4v4h12v-4h4v-6c0-1.7-1.3-3-3-3zm-3 11H8v-5h8v5zm3-7c-.6 0-1-.4-1-1s.4-1 1-1 1 .4 1 1-.4 1-1 1zm-1-9H6v4h12V3z");
        btnPrint.setStyle("-fx-background-color:#1B4332;-fx-text-fill:white;-fx-font-size:13px;"
                + "-fx-padding:10 18;-fx-background-radius:6;-fx-cursor:hand;");
        // Prints through the dialog in the chosen language.
        btnPrint.setOnAction(e -> {
            if (sindhiMode[0]) PrintEngine.printSindhiReceipt(sale, dialog);
            else               PrintEngine.printReceipt(sale, dialog);
        });

        // Export & Share dropdown
        MenuButton btnDownload = buildDownloadMenu(webView, sale.getSaleNumber(), dialog);

        // Done button — closes dialog and clears cart
        Button btnDone = new Button("Done");
        IconHelper.setButtonIcon(btnDone, "M9 16.2L4.8 12l-1.4 1.4L9 19 21 7l-1.4-1.4L9 16.2z");
        btnDone.setStyle("-fx-background-color:#ecf0f1;-fx-text-fill:#2c3e50;-fx-font-size:13px;-fx-padding:10 18;-fx-background-radius:6;-fx-cursor:hand;");
        // Closing also fires the hidden handler below, which clears the cart as well.
        btnDone.setOnAction(e -> {
            dialog.close();
            clearCart();
        });

        // Thermal quick-print button — visible only when a default printer is set
        HBox buttons = new HBox(10);
        // The thermal button appears only when a default printer is configured.
        String savedPrinter = AppConfig.getInstance()
                .get("printer.default.name", "");
        // A blank name leaves the thermal button out.
        if (!savedPrinter.isBlank()) {
            Button btnThermal = new Button(i18n.get("sales.thermalPrint", "Thermal Print"));
            IconHelper.setButtonIconWhite(btnThermal,
                    "M19 8H5c-1.7 0-3 1.3-3 3v6h4v4h12v-4h4v-6c0-1.7-1.3-3-3-3zm-3 11H8v-5h8v5zm3-7c-.6 0-1-.4-1-1s.4-1 1-1 1 .4 1 1-.4 1-1 1zm-1-9H6v4h12V3z");
            btnThermal.setStyle("-fx-background-color:#27ae60;-fx-text-fill:white;-fx-font-size:13px;"
                    + "-fx-padding:10 18;-fx-background-radius:6;-fx-cursor:hand;");
            // Reads copies and paper width when clicked, so config changes apply without
            // reopening.
            btnThermal.setOnAction(e -> {
                AppConfig cfg = AppConfig.getInstance();
                int copies;
                // Unparsable copy counts fall back to 1.
                try { copies = Integer.parseInt(cfg.get("printer.copies", "1")); }
                catch (Exception ex) { copies = 1; }
                // At least one copy.
                copies = Math.max(1, copies);
                // Only "58" selects 58 mm paper; anything else prints at 80 mm.
                double widthMM = "58".equals(cfg.get("printer.paper.width", "80")) ? 58 : 80;
                if (sindhiMode[0])
                    PrintEngine.silentPrintSindhiReceipt(sale, savedPrinter, copies, widthMM);
                else
                    PrintEngine.silentPrintReceipt(sale, savedPrinter, copies, widthMM);
            });
            buttons.getChildren().add(btnThermal);
        }
        // Print and download follow the thermal button.
        buttons.getChildren().addAll(btnPrint, btnDownload);
        // Shortcut to the customer's khata — only relevant when a real customer was selected
        if (sale.getCustomerId() != null && sale.getCustomerId() > 0) {
            // Only a registered customer gets a link to their ledger.
            Button btnViewKhata = new Button("View Khata");
            IconHelper.setButtonIconWhite(btnViewKhata,
                    "M18 2H6c-1.1 0-2 .9-2 2v16c0 1.1.9 2 2 2h12c1.1 0 2-.9 2-2V4c0-1.1-.9-2-2-2zM6 4h5v8l-2.5-1.5L6 12V4z");
            btnViewKhata.setStyle("-fx-background-color:#2980B9;-fx-text-fill:white;"
                    + "-fx-font-size:13px;-fx-padding:10 18;-fx-background-radius:6;-fx-cursor:hand;");
            // Closes the dialog, clears the cart and then moves to the customers screen.
            btnViewKhata.setOnAction(e -> {
                dialog.close();
                clearCart();
                // Stash the customer for the customers screen to pick up, then
                // navigate there through the main layout controller.
                SessionManager sm = SessionManager.getInstance();
                // The customers screen reads this pending id to open the ledger.
                sm.setPendingCustomerForLedger(sale.getCustomerId());
                Object ctrl = sm.getMainLayoutController();
                // Navigation happens only when the stored main controller has the expected type.
                if (ctrl instanceof MainLayoutController mlc) mlc.showCustomers();
            });
            buttons.getChildren().add(btnViewKhata);
        }
        // Done is last on the right.
        buttons.getChildren().add(btnDone);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        buttons.setPadding(new Insets(14, 18, 14, 18));
        buttons.setStyle("-fx-background-color:#f8f9fa;-fx-border-color:#dee2e6;-fx-border-width:1 0 0 0;");

        // Sindhi toggle row (left-aligned above buttons)
        HBox sindhiRow = new HBox(chkSindhi);
        sindhiRow.setAlignment(Pos.CENTER_LEFT);
        sindhiRow.setPadding(new Insets(4, 18, 0, 18));

        // Preview, language toggle and buttons, top to bottom.
        VBox root = new VBox(webView, sindhiRow, buttons);
        // Free the WebView engine when the dialog closes
        dialog.setOnHidden(e -> { webView.getEngine().load(null); clearCart(); });
        // The stage gets its scene before being shown.
        dialog.setScene(new Scene(root));
        // Non-blocking.
        dialog.show();
    }

    // ── Clear Cart ───────────────────────────────────────────────────────────

    @FXML
    private void clearCart() {
        // Empties the shared cart.
        cartItems.clear();
        // Unlinks any pre-order so the next sale is not marked against it.
        SessionManager.getInstance().clearPendingSaleOrderId();
        // Back to walk-in; when a customer was selected, the customer listener limits payment to
        // CASH.
        customerCombo.setValue(null);
        productCombo.setValue(null);
        productCombo.getEditor().clear();
        // Uses the product list reloaded after the last save, so stock shown is current.
        productCombo.getItems().setAll(allProducts);
        lblProductInfo.setVisible(false);
        lblProductInfo.setManaged(false);
        qtyField.clear();
        unitSellPriceField.clear();
        // Emptied here and refilled by applyPaymentMode below.
        amountPaidField.clear();
        discountCombo.getEditor().clear();
        discountCombo.setValue(null);
        // Totals labels start at "0", which parseDisplayAmount reads as zero.
        valSubtotal.setText("0");
        currentTaxLines = Collections.emptyList();
        // No tax lines hides the tax box.
        renderTaxLines(currentTaxLines);
        valGrandTotal.setText("0");
        valChange.setText("0");
        // The next sale starts at the current time.
        DateTimePickerHelper.setNow(sellDatePicker);
        // Channel back to cash with no detail.
        channelCombo.setValue("Cash");
        channelDetailArea.clear();
        // Runs last so the amount field, channel row, installment box and change label match the
        // emptied cart; CASH with a total of 0 fills in "0".
        applyPaymentMode();
        // Checkbox ticks are reset for the next sale.
        if (chkAdvanceSale != null) chkAdvanceSale.setSelected(false);
        if (chkInstallmentPlan != null) chkInstallmentPlan.setSelected(false);
    }

    // ── Quick Customer ───────────────────────────────────────────────────────

    @FXML
    private void addQuickCustomer() {
        // Asks only for a name.
        TextInputDialog d = new TextInputDialog();
        d.setTitle("Add Quick Customer");
        d.setHeaderText("Enter customer name:");
        d.showAndWait().ifPresent(name -> {
            // A blank name creates nothing.
            if (!name.isBlank()) {
                Customer c = new Customer();
                c.setName(name.trim());
                // New customers start active.
                c.setActive(true);
                // Saved through the customer service.
                customerService.save(c);
                // The list is reloaded so the new customer is in it.
                allCustomers = customerService.findActive();
                // The list is replaced without the walk-in entry; the focus-loss handler puts it
                // back.
                customerCombo.getItems().setAll(allCustomers);
                // Auto-select the newly created customer so the receipt will show their name
                customerCombo.setValue(c);
            }
        });
    }

    private void setupProductFilter() {
        // Same display form as the sale picker: name plus unit in brackets.
        productFilterCombo.setConverter(new javafx.util.StringConverter<>() {
            @Override public String toString(com.bralaria.pos.model.Product p) {
                return p == null ? "" : p.getNameEn() + " [" + p.getUnit() + "]";
            }
            @Override public com.bralaria.pos.model.Product fromString(String s) {
                if (s == null || s.isBlank()) return null;
                return allProducts.stream().filter(p -> toString(p).equalsIgnoreCase(s))
                        .findFirst().orElse(null);
            }
        });
        // Filled again after the initial load only where the list is reassigned; here it takes the
        // list as it stands.
        productFilterCombo.getItems().setAll(allProducts);

        // Live search: filter products on each keystroke, reload when cleared
        final com.bralaria.pos.model.Product[] lastConfirmedFilter = {null};
        final boolean[] restoringFilter = {false};

        // Track confirmed value via valueProperty
        productFilterCombo.valueProperty().addListener((obs, oldVal, newVal) -> {
            // Only non-null values are remembered as the last confirmed product.
            if (newVal != null) {
                lastConfirmedFilter[0] = newVal;
            }
        });

        // Live search on keystroke
        productFilterCombo.getEditor().textProperty().addListener((obs, oldVal, newVal) -> {
            // Skips text changes caused by the focus-loss restore.
            if (restoringFilter[0]) return;
            com.bralaria.pos.model.Product sel = productFilterCombo.getValue();
            // Text equal to the selected product's display form means a selection was just
            // committed.
            if (sel != null && productFilterCombo.getConverter().toString(sel).equals(newVal)) return;

            String lower = newVal == null ? "" : newVal.toLowerCase();
            // An emptied search drops the product filter and reloads the first history page.
            if (lower.isEmpty()) {
                // Deferred so the full list returns after the current text change finishes.
                javafx.application.Platform.runLater(() -> {
                    if (restoringFilter[0]) return;
                    productFilterCombo.getItems().setAll(allProducts);
                });
                // The value and remembered product are cleared, so focus loss does not restore the
                // old filter.
                productFilterCombo.setValue(null);
                lastConfirmedFilter[0] = null;
                // Page 0 is reloaded without a product filter.
                currentPage = 0;
                loadPage();
                return;
            }

            // Matches name, SKU or product code, ignoring case.
            List<com.bralaria.pos.model.Product> filtered = allProducts.stream()
                    .filter(p -> p.getNameEn().toLowerCase().contains(lower)
                            || (p.getSku() != null && p.getSku().toLowerCase().contains(lower))
                            || (p.getProductCode() != null && p.getProductCode().toLowerCase().contains(lower)))
                    .toList();
            // Deferred and skipped once focus has moved away.
            javafx.application.Platform.runLater(() -> {
                if (restoringFilter[0] || !productFilterCombo.isFocused()) return;
                productFilterCombo.getItems().setAll(filtered);
                // Opens the list whenever any product matches.
                if (!filtered.isEmpty()) productFilterCombo.show();
            });
        });

        // On focus lost: restore items and keep the last confirmed selection in both combo value and editor text
        productFilterCombo.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            // On focus loss with a confirmed product, the full list returns and that product and
            // its text are put back.
            if (!isFocused && lastConfirmedFilter[0] != null) {
                restoringFilter[0] = true;
                productFilterCombo.getItems().setAll(allProducts);
                productFilterCombo.setValue(lastConfirmedFilter[0]);
                // Restore editor text
                productFilterCombo.getEditor().setText(
                    productFilterCombo.getConverter().toString(lastConfirmedFilter[0]));
                restoringFilter[0] = false;
            } else if (!isFocused) {
                // With nothing confirmed, only the full list is restored.
                restoringFilter[0] = true;
                productFilterCombo.getItems().setAll(allProducts);
                restoringFilter[0] = false;
            }
        });
    }

    // ── Sales History actions ───────────────────────────────────────────────────

    @FXML private void filterToday() {
        // Today's date for both ends.
        LocalDate today = LocalDate.now();
        fromDate.setValue(today); toDate.setValue(today);
        // The string fields must match the pickers because loadPage reads the strings, not the
        // pickers.
        historyFrom = today.toString(); historyTo = today.toString();
        // Back to the first page.
        currentPage = 0; loadPage();
    }

    @FXML private void filterThisWeek() {
        LocalDate today = LocalDate.now();
        // Weeks start on Monday; on a Sunday this gives the Monday six days earlier.
        LocalDate monday = today.with(DayOfWeek.MONDAY);
        fromDate.setValue(monday); toDate.setValue(today);
        historyFrom = monday.toString(); historyTo = today.toString();
        currentPage = 0; loadPage();
    }

    @FXML private void filterThisMonth() {
        LocalDate today = LocalDate.now();
        // From the first day of the current month to today.
        LocalDate first = today.withDayOfMonth(1);
        fromDate.setValue(first); toDate.setValue(today);
        historyFrom = first.toString(); historyTo = today.toString();
        currentPage = 0; loadPage();
    }

    private void setupHistoryTable() {
        // Column values come from the Sale rows.
        hColNum.setCellValueFactory(new PropertyValueFactory<>("saleNumber"));
        // The date shown is the sale's effective date, formatted by the date-time cell factory.
        hColDate.setCellValueFactory(d ->
            new SimpleStringProperty(d.getValue().getEffectiveDate()));
        hColDate.setCellFactory(DateFormatUtil.dateTimeCellFactory());

        // Sales without a customer name show the walk-in label.
        hColCustomer.setCellValueFactory(d -> {
            String n = d.getValue().getCustomerName();
            return new SimpleStringProperty(n != null ? n : walkinLabel());
        });
        hColQty.setCellValueFactory(d -> {
            // Whole quantities print without decimals, others with two. Example: 3 gives "3", 2.5
            // gives "2.50".
            double qty = d.getValue().getTotalQty();
            return new SimpleStringProperty(qty == (int)qty ? String.valueOf((int)qty) : String.format("%.2f", qty));
        });
        // Missing summaries show as blank.
        hColUnit.setCellValueFactory(d -> {
            String u = d.getValue().getUnitsSummary();
            return new SimpleStringProperty(u != null ? u : "");
        });
        hColPrice.setCellValueFactory(d -> {
            String p = d.getValue().getPriceSummary();
            return new SimpleStringProperty(p != null ? p : "");
        });
        // Amounts are formatted as currency.
        hColTotal.setCellValueFactory(d ->
            new SimpleStringProperty(CurrencyUtil.format(d.getValue().getGrandTotal())));
        hColPaid.setCellValueFactory(d ->
            new SimpleStringProperty(CurrencyUtil.format(d.getValue().getAmountPaid())));
        // The raw method text.
        hColMethod.setCellValueFactory(new PropertyValueFactory<>("paymentMethod"));
        // Channel: show payment channel, "Cash" when none is set
        hColChannel.setCellValueFactory(d -> {
            // No channel shows as "Cash".
            String ch = d.getValue().getPaymentChannel();
            return new SimpleStringProperty(ch != null ? ch : "Cash");
        });
        // Colours the channel cell and shows the channel detail as a tooltip.
        hColChannel.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(String v, boolean empty) {
                super.updateItem(v, empty);
                // Reused cells may carry an old colour class, so all are removed before one is
                // added.
                getStyleClass().removeAll("cell-blue","cell-green","cell-red","cell-purple-bold");
                if (empty || v == null) { setText(null); setTooltip(null); }
                else {
                    setText(v);
                    // Show the payment channel detail as tooltip on the channel cell
                    com.bralaria.pos.model.Sale sale = getTableRow() != null
                            ? getTableRow().getItem() : null;
                    // The detail comes from the row's sale, not the cell value.
                    String detail = sale != null ? sale.getPaymentChannelDetail() : null;
                    if (detail != null && !detail.isBlank()) {
                        setTooltip(new javafx.scene.control.Tooltip(detail));
                    } else {
                        setTooltip(null);
                    }
                    // Color the channel cell
                    getStyleClass().add(switch(v) {
                        // Each named channel has its own colour class; any other channel,
                        // including Cash, uses the green default.
                        case "Bank Transfer" -> "cell-blue";
                        case "EasyPaisa"     -> "cell-green";
                        case "JazzCash"      -> "cell-red";
                        case "Raast"         -> "cell-purple-bold";
                        default              -> "cell-green";
                    });
                }
            }
        });
        // Status — show "Partial Return" / "Returned" / "Exchanged" / "Voided" based on sale state
        hColStatus.setCellValueFactory(d -> {
            // Turns the stored status and return, exchange and advance totals into one display
            // label.
            com.bralaria.pos.model.Sale sale = d.getValue();
            String st = sale.getStatus();
            String display;
            // Checks run in order, so a completed sale with both returns and exchanges shows
            // "Partial Return".
            if ("VOIDED".equals(st)) {
                display = "Voided";
            } else if ("RETURNED".equals(st)) {
                display = "Returned";
            } else if ("COMPLETED".equals(st) && sale.getTotalReturned() > 0.005) {
                display = "Partial Return";
            } else if ("COMPLETED".equals(st) && sale.getTotalExchanged() > 0.005) {
                display = "Exchanged";
            } else if ("COMPLETED".equals(st) && sale.isHasAdvanceItems()) {
                // Advance sales show pending while any advance item remains unfulfilled.
                display = sale.getPendingAdvanceCount() > 0 ? "Advance (Pending)" : "Fulfilled";
            } else {
                // Any other status shows as stored.
                display = st;
            }
            return new SimpleStringProperty(display);
        });
        // The colour class follows the display label.
        hColStatus.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(String v, boolean empty) {
                super.updateItem(v, empty);
                // All status classes are removed first since cells are reused.
                getStyleClass().removeAll("cell-gray-italic", "cell-red-bold",
                    "cell-orange-bold", "cell-blue-bold", "cell-purple-bold",
                    "cell-green-bold", "cell-green");
                if (empty || v == null) { setText(null); }
                else {
                    setText(v);
                    getStyleClass().add(switch (v) {
                        case "Voided"             -> "cell-gray-italic";
                        case "Returned"           -> "cell-red-bold";
                        case "Partial Return"     -> "cell-orange-bold";
                        case "Exchanged"          -> "cell-blue-bold";
                        case "Advance (Pending)"  -> "cell-purple-bold";
                        case "Fulfilled"          -> "cell-green-bold";
                        default                   -> "cell-green";
                    });
                }
            }
        });

        // Each cell builds its action buttons once and shows a subset per row.
        hColActions.setCellFactory(col -> new TableCell<>() {
            private final Button invoiceBtn   = new Button("Invoice");
            private final Button returnBtn    = new Button("Return");
            private final Button exchangeBtn  = new Button("Exchange");
            private final Button voidBtn      = new Button("Void");
            private final Button fulfillBtn   = new Button("Fulfill");
            private final Button infoBtn      = new Button("Info");
            private final Button exInfoBtn    = new Button("Ex.Info");
            // Permissions are read once when the cell is created.
            private final boolean canReturn    = SessionManager.getInstance().hasPermission("feature.return_sale");
            private final boolean canExchange  = SessionManager.getInstance().hasPermission("feature.exchange_sale");
            private final boolean canVoid      = SessionManager.getInstance().hasPermission("feature.void_sale");
            private final boolean canFulfill   = SessionManager.getInstance().hasPermission("feature.fulfill_advance");

            {
                // Compact styling, with faded buttons when a permission is missing.
                String compact = "-fx-font-size:10px;-fx-padding:2 6;";
                String disabledStyle = "-fx-opacity:0.4;";
                invoiceBtn.setStyle(compact + "-fx-background-color:#1B4332;-fx-text-fill:white;-fx-background-radius:4;");
                invoiceBtn.setTooltip(LedgerHelper.tip("tip.sales.invoice", "View or print sale invoice"));
                returnBtn.setStyle(compact + "-fx-text-fill:#e74c3c;" + (canReturn ? "" : disabledStyle));
                returnBtn.setTooltip(LedgerHelper.tip("tip.sales.return",
                    canReturn ? "Return items from this sale" : "No permission to return sales"));
                // Without permission the button is shown but disabled, with a tooltip saying why.
                returnBtn.setDisable(!canReturn);
                exchangeBtn.setStyle(compact + "-fx-text-fill:#e67e22;-fx-font-weight:bold;" + (canExchange ? "" : disabledStyle));
                exchangeBtn.setTooltip(LedgerHelper.tip("tip.sales.exchange",
                    canExchange ? "Exchange products on this sale" : "No permission to exchange sales"));
                exchangeBtn.setDisable(!canExchange);
                voidBtn.setStyle(compact + "-fx-background-color:#c0392b;-fx-text-fill:white;-fx-font-weight:bold;-fx-background-radius:4;" + (canVoid ? "" : disabledStyle));
                voidBtn.setTooltip(LedgerHelper.tip("tip.sales.void",
                    canVoid ? "Cancel and reverse this sale" : "No permission to void sales"));
                voidBtn.setDisable(!canVoid);
                fulfillBtn.setStyle(compact + "-fx-background-color:#8e44ad;-fx-text-fill:white;-fx-background-radius:4;" + (canFulfill ? "" : disabledStyle));
                fulfillBtn.setTooltip(LedgerHelper.tip("tip.sales.fulfill",
                    canFulfill ? "Mark advance items as fulfilled" : "No permission to fulfill advance sales"));
                fulfillBtn.setDisable(!canFulfill);
                infoBtn.setStyle(compact + "-fx-text-fill:#2980b9;");
                infoBtn.setTooltip(LedgerHelper.tip("tip.sales.returnInfo", "View return details"));
                exInfoBtn.setStyle(compact + "-fx-text-fill:#e67e22;");
                exInfoBtn.setTooltip(LedgerHelper.tip("tip.sales.exchangeInfo", "View exchange details"));

                // Each handler reads the row's sale by index at click time, so reused cells act on
                // the row they show.
                invoiceBtn.setOnAction(e ->
                    viewInvoice(getTableView().getItems().get(getIndex())));
                returnBtn.setOnAction(e ->
                    returnSale(getTableView().getItems().get(getIndex())));
                exchangeBtn.setOnAction(e ->
                    exchangeSale(getTableView().getItems().get(getIndex())));
                voidBtn.setOnAction(e ->
                    voidSale(getTableView().getItems().get(getIndex())));
                fulfillBtn.setOnAction(e ->
                    fulfillAdvanceSale(getTableView().getItems().get(getIndex())));
                infoBtn.setOnAction(e ->
                    showReturnInfo(getTableView().getItems().get(getIndex())));
                exInfoBtn.setOnAction(e ->
                    showExchangeInfo(getTableView().getItems().get(getIndex())));
            }

            @Override protected void updateItem(String s, boolean empty) {
                super.updateItem(s, empty);
                // Empty rows show no buttons.
                if (empty) { setGraphic(null); return; }
                // The row's sale decides which buttons appear.
                Sale sale = getTableView().getItems().get(getIndex());
                // Always show Invoice
                HBox box = new HBox(4, invoiceBtn);
                // Return/Exchange/Void only for completed sales
                if ("COMPLETED".equals(sale.getStatus())) {
                    // Return, exchange and void appear only for completed sales.
                    box.getChildren().add(returnBtn);
                    box.getChildren().add(exchangeBtn);
                    box.getChildren().add(voidBtn);
                }
                // Fulfil appears for any sale with advance items.
                if (sale.isHasAdvanceItems()) {
                    box.getChildren().add(fulfillBtn);
                }
                // Return info appears when anything was returned.
                if (sale.getTotalReturned() > 0.005 || "RETURNED".equals(sale.getStatus())) {
                    box.getChildren().add(infoBtn);
                }
                // Exchange info appears when anything was exchanged.
                if (sale.getTotalExchanged() > 0.005) {
                    box.getChildren().add(exInfoBtn);
                }
                // A new box per render moves the same buttons into it.
                setGraphic(box);
            }
        });
    }

    private void addSearchFilters() {
        // The filter bar replaces the plain search field in its parent row.
        Parent parent = historySearch.getParent();
        // Only when that row is an HBox are the filters and stats bar built; otherwise the getters
        // fall back to their defaults.
        if (parent instanceof HBox row) {
            // Sale-number search, applied in memory.
            saleNumFilter = new TextField();
            saleNumFilter.setPromptText("Sale #...");
            saleNumFilter.setPrefWidth(110);
            saleNumFilter.setStyle("-fx-font-size:11px;");
            // Typing restarts the debounce timer, so the search runs once after typing pauses.
            saleNumFilter.setOnKeyReleased(e -> searchDebounce.playFromStart());

            customerFilter = new TextField();
            customerFilter.setPromptText("Customer...");
            customerFilter.setPrefWidth(130);
            customerFilter.setStyle("-fx-font-size:11px;");
            customerFilter.setOnKeyReleased(e -> searchDebounce.playFromStart());

            // Payment method filter, applied in memory.
            paymentFilter = new ComboBox<>();
            paymentFilter.getItems().setAll("All", "CASH", "CREDIT", "PARTIAL");
            paymentFilter.setValue("All");
            paymentFilter.setPrefWidth(95);
            paymentFilter.setStyle("-fx-font-size:11px;");
            // Choosing CASH reveals the channel filter; any other choice hides it and resets it to
            // All.
            paymentFilter.setOnAction(e -> {
                boolean isCash = "CASH".equals(paymentFilter.getValue());
                if (channelFilter != null) {
                    channelFilter.setVisible(isCash);
                    channelFilter.setManaged(isCash);
                    if (!isCash) channelFilter.setValue("All");
                }
                searchHistory();
            });

            // Channel filter, meaningful only when CASH is chosen.
            channelFilter = new ComboBox<>();
            // Build from lookup values
            java.util.List<String> chanItems = new java.util.ArrayList<>();
            chanItems.add("All");
            // Channel options come from the same lookup values as the sale form, after "All".
            chanItems.addAll(LookupService.getInstance().getValues("lookup.payment_channels"));
            channelFilter.getItems().setAll(chanItems);
            channelFilter.setValue("All");
            channelFilter.setPrefWidth(115);
            channelFilter.setStyle("-fx-font-size:11px;");
            // Hidden until CASH is chosen.
            channelFilter.setVisible(false);
            channelFilter.setManaged(false);
            channelFilter.setOnAction(e -> searchHistory());

            // Status labels are mapped to sale states in applyHistorySearch.
            statusFilter = new ComboBox<>();
            statusFilter.getItems().setAll("All", "COMPLETED", "Partial Return", "Returned", "Voided", "Advance Sale");
            // "Below Stock" is offered only when negative-stock sales are enabled.
            if (com.bralaria.pos.config.AppConfig.getInstance().isNegativeStockSaleEnabled()) {
                statusFilter.getItems().add("Below Stock");
            }
            statusFilter.setValue("All");
            statusFilter.setPrefWidth(105);
            statusFilter.setStyle("-fx-font-size:11px;");
            // Status changes run the in-memory search.
            statusFilter.setOnAction(e -> searchHistory());

            // Replace the plain search field with a proper filter bar
            historyDateColCombo = new ComboBox<>();
            // Chooses whether the date range applies to the sell date or the creation date.
            historyDateColCombo.getItems().setAll("Sell Date", "Created Date");
            historyDateColCombo.setValue("Sell Date");
            historyDateColCombo.setPrefWidth(110);
            historyDateColCombo.setStyle("-fx-font-size:11px;");
            // This and the category, customer-type and cashier filters are applied by the server,
            // so each change reloads page 0.
            historyDateColCombo.setOnAction(e -> { currentPage = 0; loadPage(); });

            categoryFilterCombo = new ComboBox<>();
            categoryFilterCombo.setPromptText("Category");
            categoryFilterCombo.setPrefWidth(120);
            categoryFilterCombo.setStyle("-fx-font-size:11px;");
            // The placeholder category with id 0 means no category filter.
            com.bralaria.pos.model.Category allCat = new com.bralaria.pos.model.Category();
            allCat.setId(0); allCat.setNameEn("All Categories");
            categoryFilterCombo.getItems().add(allCat);
            // Active categories follow the placeholder.
            categoryFilterCombo.getItems().addAll(new com.bralaria.pos.dao.CategoryDao().findActive());
            categoryFilterCombo.setValue(allCat);
            // Categories show their English name.
            categoryFilterCombo.setConverter(new javafx.util.StringConverter<>() {
                @Override public String toString(com.bralaria.pos.model.Category c) {
                    return c == null ? "" : c.getNameEn();
                }
                @Override public com.bralaria.pos.model.Category fromString(String s) { return null; }
            });
            // Category changes reload page 0.
            categoryFilterCombo.setOnAction(e -> { currentPage = 0; loadPage(); });

            // Registered customers, walk-ins or all.
            custTypeFilter = new ComboBox<>();
            custTypeFilter.getItems().setAll("All", "Customers", "Walk-in");
            custTypeFilter.setValue("All");
            custTypeFilter.setPrefWidth(105);
            custTypeFilter.setStyle("-fx-font-size:11px;");
            // Customer-type changes reload page 0.
            custTypeFilter.setOnAction(e -> { currentPage = 0; loadPage(); });

            // Cashier filter; hidden for users without the view-all permission.
            servedByFilter = new ComboBox<>();
            servedByFilter.setPrefWidth(135);
            servedByFilter.setStyle("-fx-font-size:11px;");
            // Shows full name, falling back to username.
            servedByFilter.setConverter(new javafx.util.StringConverter<>() {
                @Override public String toString(User u) {
                    if (u == null) return "";
                    // The placeholder is recognised by reference and shows a translated "All
                    // Users".
                    if (u == SENTINEL_ALL_USERS) return com.bralaria.pos.i18n.I18n.getInstance().get("sales.stats.allUsers", "All Users");
                    String full = u.getFullName();
                    return (full != null && !full.isBlank()) ? full : u.getUsername();
                }
                @Override public User fromString(String s) { return null; }
            });
            // Cashier changes reload page 0.
            servedByFilter.setOnAction(e -> { currentPage = 0; loadPage(); });
            // Fills or hides the cashier filter according to permission.
            populateServedByFilter();

            // Put all new filters in place of historySearch in the HBox
            int idx = row.getChildren().indexOf(historySearch);
            // The filters go where the search field was, in a fixed left-to-right order.
            if (idx >= 0) {
                row.getChildren().remove(idx);
                row.getChildren().add(idx,   historyDateColCombo);
                row.getChildren().add(idx+1, categoryFilterCombo);
                row.getChildren().add(idx+2, custTypeFilter);
                row.getChildren().add(idx+3, saleNumFilter);
                row.getChildren().add(idx+4, customerFilter);
                row.getChildren().add(idx+5, paymentFilter);
                row.getChildren().add(idx+6, channelFilter);
                row.getChildren().add(idx+7, statusFilter);
                row.getChildren().add(idx+8, servedByFilter);
            }
            // The old search field stays in the layout but hidden and unmanaged.
            historySearch.setVisible(false);
            historySearch.setManaged(false);

            // The stats bar is added once the filters exist.
            injectStatsBar();
        }
    }

    /** Populates the cashier filter if the user has view_all_transactions, otherwise hides it. */
    private void populateServedByFilter() {
        // Nothing to fill if the filter bar was not built.
        if (servedByFilter == null) return;
        SessionManager sm = SessionManager.getInstance();
        User me = sm.getCurrentUser();
        // Only users allowed to see all transactions get a choice of cashier.
        boolean canViewAllTx = sm.hasPermission("feature.view_all_transactions");
        // The list is rebuilt from scratch.
        servedByFilter.getItems().clear();
        if (canViewAllTx) {
            // The placeholder comes first.
            servedByFilter.getItems().add(SENTINEL_ALL_USERS);
            try {
                // All users follow it.
                List<User> all = userDao.findAll();
                servedByFilter.getItems().addAll(all);
                // Default to the logged-in user
                if (me != null) {
                    // The logged-in user is matched by id and preselected, falling back to the
                    // placeholder.
                    User self = all.stream()
                                   .filter(u -> u.getId() == me.getId())
                                   .findFirst().orElse(null);
                    servedByFilter.setValue(self != null ? self : SENTINEL_ALL_USERS);
                } else {
                    servedByFilter.setValue(SENTINEL_ALL_USERS);
                }
                // Shown and enabled.
                servedByFilter.setDisable(false);
                servedByFilter.setVisible(true);
                servedByFilter.setManaged(true);
            } catch (Exception ex) {
                // A failed user lookup leaves the list with only the placeholder selected.
                LOG.warning("Failed to load users for cashier filter: " + ex.getMessage());
                servedByFilter.setValue(SENTINEL_ALL_USERS);
            }
        } else {
            // Without permission the filter is hidden; effectiveServedBy pins queries to the
            // current user.
            servedByFilter.setVisible(false);
            servedByFilter.setManaged(false);
        }
    }

    /** 0 = no cashier filter, or the selected cashier id. */
    private int getSelectedServedBy() {
        // No filter or no selection means no cashier restriction.
        if (servedByFilter == null || servedByFilter.getValue() == null) return 0;
        User u = servedByFilter.getValue();
        // The placeholder or a non-positive id means no cashier restriction.
        if (u == SENTINEL_ALL_USERS || u.getId() <= 0) return 0;
        return u.getId();
    }

    /** Forces the history scope to the current user unless they hold
     *  {@code feature.view_all_transactions}. Without that permission the
     *  user is hard-pinned to their own transactions regardless of what
     *  (if anything) is selected in the cashier filter. */
    private int effectiveServedBy() {
        // Used by every history, stats and export query.
        SessionManager sm = SessionManager.getInstance();
        if (!sm.hasPermission("feature.view_all_transactions")) {
            User me = sm.getCurrentUser();
            // Without the permission the current user's id is used; with no user, 0.
            return me != null ? me.getId() : 0;
        }
        return getSelectedServedBy();
    }

    // ---- Stats bar ----

    /** Injects a compact stats-bar row directly above the history table. */
    private void injectStatsBar() {
        // Builds the bar only once.
        if (statsBar != null) return; // already injected
        I18n i18n = I18n.getInstance();
        String muted = "-fx-text-fill:#888;-fx-font-size:11px;";
        String val   = "-fx-text-fill:#1f2937;-fx-font-size:12px;-fx-font-weight:bold;";

        // Captions use the muted style and translated texts.
        lblStatsTxnHdr        = mk(i18n.get("sales.stats.txn",        "Transactions:"), muted);
        lblStatsTotalHdr      = mk(i18n.get("sales.stats.total",      "Total:"),        muted);
        lblStatsCashHdr       = mk(i18n.get("sales.stats.cash",       "Cash:"),         muted);
        lblStatsCreditHdr     = mk(i18n.get("sales.stats.credit",     "Credit:"),       muted);
        lblStatsPartialDueHdr = mk(i18n.get("sales.stats.partialDue", "Partial Due:"),  muted);
        lblStatsReturnsHdr    = mk(i18n.get("sales.stats.returns",    "Returns:"),      muted);
        lblStatsNetHdr        = mk(i18n.get("sales.stats.net",        "Net:"),          muted);
        lblStatsBelowStockHdr = mk(i18n.get("sales.stats.belowStock", "Below Stock:"),  muted);

        // Values start at "0" until the first stats load.
        lblStatsTxn         = mk("0", val);
        lblStatsTotal       = mk("0", val);
        // Each value shares the bold style with its own colour.
        lblStatsCash        = mk("0", val.replace("#1f2937", "#16a34a"));
        lblStatsCredit      = mk("0", val.replace("#1f2937", "#dc2626"));
        lblStatsPartialDue  = mk("0", val.replace("#1f2937", "#d97706"));
        lblStatsReturns     = mk("0", val.replace("#1f2937", "#6b7280"));
        lblStatsNet         = mk("0", val.replace("#1f2937", "#0369a1"));
        lblStatsBelowStock  = mk("0", val.replace("#1f2937", "#c0392b"));

        // Each stat is a caption and a value side by side.
        javafx.scene.layout.HBox row1 = new javafx.scene.layout.HBox(4, lblStatsTxnHdr, lblStatsTxn);
        javafx.scene.layout.HBox row2 = new javafx.scene.layout.HBox(4, lblStatsTotalHdr, lblStatsTotal);
        javafx.scene.layout.HBox row3 = new javafx.scene.layout.HBox(4, lblStatsCashHdr, lblStatsCash);
        javafx.scene.layout.HBox row4 = new javafx.scene.layout.HBox(4, lblStatsCreditHdr, lblStatsCredit);
        javafx.scene.layout.HBox row5 = new javafx.scene.layout.HBox(4, lblStatsPartialDueHdr, lblStatsPartialDue);
        javafx.scene.layout.HBox row6 = new javafx.scene.layout.HBox(4, lblStatsReturnsHdr, lblStatsReturns);
        javafx.scene.layout.HBox row7 = new javafx.scene.layout.HBox(4, lblStatsNetHdr, lblStatsNet);
        javafx.scene.layout.HBox row8 = new javafx.scene.layout.HBox(4, lblStatsBelowStockHdr, lblStatsBelowStock);
        // All eight are aligned centre-left.
        for (javafx.scene.layout.HBox r : new javafx.scene.layout.HBox[]{row1,row2,row3,row4,row5,row6,row7,row8})
            r.setAlignment(javafx.geometry.Pos.CENTER_LEFT);

        // The below-stock count is shown only when negative-stock sales are enabled.
        boolean showBelowStock = com.bralaria.pos.config.AppConfig.getInstance().isNegativeStockSaleEnabled();
        row8.setVisible(showBelowStock);
        row8.setManaged(showBelowStock);

        javafx.scene.control.Separator s1 = new javafx.scene.control.Separator(javafx.geometry.Orientation.VERTICAL);
        javafx.scene.control.Separator s2 = new javafx.scene.control.Separator(javafx.geometry.Orientation.VERTICAL);
        javafx.scene.control.Separator s3 = new javafx.scene.control.Separator(javafx.geometry.Orientation.VERTICAL);
        javafx.scene.control.Separator s4 = new javafx.scene.control.Separator(javafx.geometry.Orientation.VERTICAL);
        javafx.scene.control.Separator s5 = new javafx.scene.control.Separator(javafx.geometry.Orientation.VERTICAL);
        javafx.scene.control.Separator s6 = new javafx.scene.control.Separator(javafx.geometry.Orientation.VERTICAL);
        javafx.scene.control.Separator s7 = new javafx.scene.control.Separator(javafx.geometry.Orientation.VERTICAL);
        for (javafx.scene.control.Separator sp : new javafx.scene.control.Separator[]{s1,s2,s3,s4,s5,s6,s7})
            sp.setStyle("-fx-pref-height:16;");
        // The separator before the below-stock stat follows its visibility.
        s7.setVisible(showBelowStock); s7.setManaged(showBelowStock);

        // Stats and separators alternate in one row.
        javafx.scene.layout.HBox inner = new javafx.scene.layout.HBox(10,
                row1,s1,row2,s2,row3,s3,row4,s4,row5,s5,row6,s6,row7,s7,row8);
        inner.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        inner.setPadding(new javafx.geometry.Insets(4, 8, 4, 8));
        inner.setStyle("-fx-background-color:#f8fafc;-fx-background-radius:6;-fx-border-color:#e2e8f0;-fx-border-radius:6;");

        // The row scrolls sideways on narrow windows instead of squeezing.
        javafx.scene.control.ScrollPane scroll = new javafx.scene.control.ScrollPane(inner);
        scroll.setFitToHeight(true);
        scroll.setHbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scroll.setVbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setPannable(true);
        scroll.setStyle("-fx-background-color:transparent;-fx-background:transparent;");

        // Wrapped so the scroll pane can grow to the full width.
        statsBar = new javafx.scene.layout.HBox(scroll);
        statsBar.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        javafx.scene.layout.HBox.setHgrow(scroll, javafx.scene.layout.Priority.ALWAYS);

        javafx.scene.Parent tableParent = historyTable.getParent();
        // Inserted only when the table sits directly in a VBox.
        if (tableParent instanceof javafx.scene.layout.VBox vbox) {
            int tIdx = vbox.getChildren().indexOf(historyTable);
            // Placed at the table's index, pushing the table down below it.
            if (tIdx >= 0) vbox.getChildren().add(tIdx, statsBar);
        }
    }

    /**
     * Small helper for a styled label.
     */
    private static javafx.scene.control.Label mk(String text, String style) {
        javafx.scene.control.Label l = new javafx.scene.control.Label(text);
        l.setStyle(style);
        return l;
    }

    // ---- Filter actions ----

    /** Applies the selected date range and resets the other history filters. */
    @FXML
    private void filterHistory() {
        // An unset start date becomes "2000-01-01" and an unset end date becomes today.
        historyFrom = DateTimePickerHelper.getDate(fromDate) != null ? fromDate.getValue().toString() : "2000-01-01";
        historyTo   = DateTimePickerHelper.getDate(toDate)   != null ? toDate.getValue().toString()   : LocalDate.now().toString();
        // Back to the first page.
        currentPage = 0;
        // Reset quick-search inputs
        if (saleNumFilter     != null) saleNumFilter.clear();
        // Quick-search inputs are reset so the reload is a plain paged query; the product and
        // cashier filters are kept.
        if (customerFilter    != null) customerFilter.clear();
        if (paymentFilter     != null) paymentFilter.setValue("All");
        // Channel filter back to All and hidden, as payment returns to All.
        if (channelFilter     != null) {
            channelFilter.setValue("All");
            channelFilter.setVisible(false);
            channelFilter.setManaged(false);
        }
        if (statusFilter      != null) statusFilter.setValue("All");
        // Category back to the placeholder at index 0.
        if (categoryFilterCombo != null && !categoryFilterCombo.getItems().isEmpty())
            categoryFilterCombo.setValue(categoryFilterCombo.getItems().get(0));
        if (custTypeFilter    != null) custTypeFilter.setValue("All");
        // Clear client-side search filter
        if (historySearch != null) historySearch.clear();
        // Loads the first page with the new range.
        loadPage();
    }

    /** Returns "CREATED" if "Created Date" is selected, otherwise "SELL". */
    private String getHistoryDateColumn() {
        // Any choice other than "Created Date", or no combo, means the sell date.
        return (historyDateColCombo != null && "Created Date".equals(historyDateColCombo.getValue()))
            ? "CREATED" : "SELL";
    }

    /** Returns the selected category ID or 0 when none is selected. */
    private int getSelectedCategoryId() {
        // No combo or no selection means no category filter.
        if (categoryFilterCombo == null || categoryFilterCombo.getValue() == null) return 0;
        return categoryFilterCombo.getValue().getId();
    }

    /** Returns the selected product ID or 0 when none is selected. */
    private int getSelectedProductId() {
        // No combo or no selection means no product filter.
        Product p = productFilterCombo != null ? productFilterCombo.getValue() : null;
        return p != null ? p.getId() : 0;
    }

    /** Returns "CUSTOMER", "NON_CUSTOMER", or "ALL" based on the customer type filter selection. */
    private String getSelectedCustType() {
        // No combo or no selection means all customers.
        if (custTypeFilter == null || custTypeFilter.getValue() == null) return "ALL";
        return switch (custTypeFilter.getValue()) {
            case "Customers" -> "CUSTOMER";
            case "Walk-in"   -> "NON_CUSTOMER";
            default          -> "ALL";
        };
    }

    private void loadPage() {
        // Filter values are read on the UI thread before the background task starts.
        final String dateCol   = getHistoryDateColumn();
        final int    catId     = getSelectedCategoryId();
        final int    prodId    = getSelectedProductId();
        final String custType  = getSelectedCustType();
        // Page 2 (currentPage 1) starts at offset 100.
        final int    pageOffset = currentPage * PAGE_SIZE;
        // The cashier restriction after permission checks.
        final int    servedBy   = effectiveServedBy();

        // Count and page are fetched together on a background thread.
        javafx.concurrent.Task<Object[]> task = new javafx.concurrent.Task<>() {
            @Override protected Object[] call() {
                // The date-range fields are read when the task runs.
                int total = saleService.countFiltered(historyFrom, historyTo, catId, prodId, custType, dateCol, servedBy);
                // The page starts at currentPage × 100 and holds at most 100 rows.
                List<Sale> p = saleService.findFiltered(historyFrom, historyTo, catId, prodId, custType, pageOffset, PAGE_SIZE, dateCol, servedBy);
                return new Object[]{total, p};
            }
        };
        // Results are applied back on the UI thread.
        task.setOnSucceeded(ev -> {
            Object[] res = task.getValue();
            // The count drives the paging buttons.
            totalRecords = (int) res[0];
            @SuppressWarnings("unchecked") List<Sale> page = (List<Sale>) res[1];
            // The table shows only this page.
            historyTable.getItems().setAll(page);
            // Refreshes the page label, record count and buttons.
            updatePageControls();
        });
        // A daemon thread does not keep the application alive on exit.
        Thread t = new Thread(task, "sales-page-loader");
        t.setDaemon(true);
        t.start();
        // refreshStats uses the same filter values; issue it in parallel
        refreshStats();
    }

    /** Recomputes the summary bar off the UI thread. */
    private void refreshStats() {
        // Skipped until the stats bar exists.
        if (lblStatsTxn == null) return; // not yet injected
        // Every filter, including the quick-search inputs, is captured on the UI thread so the
        // totals match what the table is filtered by.
        final String from     = historyFrom;
        final String to       = historyTo;
        final String dateCol  = getHistoryDateColumn();
        final int    catId    = getSelectedCategoryId();
        final int    prodId   = getSelectedProductId();
        final String custType = getSelectedCustType();
        final String payVal   = paymentFilter != null ? paymentFilter.getValue() : "All";
        final String chanVal  = channelFilter != null ? channelFilter.getValue() : "All";
        final String statVal  = statusFilter  != null ? statusFilter.getValue()  : "All";
        final String saleTerm = saleNumFilter != null ? saleNumFilter.getText()  : "";
        final String custTerm = customerFilter != null ? customerFilter.getText() : "";
        final int servedBy    = effectiveServedBy();

        javafx.concurrent.Task<SaleStats> task = new javafx.concurrent.Task<>() {
            @Override protected SaleStats call() {
                // The server aggregates over all matching sales, not just the shown page.
                return saleService.aggregateFiltered(from, to, catId, prodId, custType,
                        payVal, chanVal, statVal, saleTerm, custTerm, servedBy, dateCol);
            }
        };
        // Results are applied on the UI thread.
        task.setOnSucceeded(ev -> applyStats(task.getValue()));
        // A failed query shows zeros rather than stale figures.
        task.setOnFailed(ev -> applyStats(SaleStats.empty()));
        // A daemon thread does not keep the application alive on exit.
        Thread t = new Thread(task, "sales-stats-loader");
        t.setDaemon(true);
        t.start();
    }

    private void applyStats(SaleStats s) {
        // Null stats show as zeros.
        if (s == null) s = SaleStats.empty();
        // Number of matching sales.
        lblStatsTxn.setText(String.valueOf(s.count));
        lblStatsTotal.setText(CurrencyUtil.format(s.totalSales));
        // Cash includes the paid part of partial sales
        lblStatsCash.setText(CurrencyUtil.format(s.cashCollected + s.partialPaid));
        // Outstanding credit.
        lblStatsCredit.setText(CurrencyUtil.format(s.creditOutstanding));
        lblStatsPartialDue.setText(CurrencyUtil.format(s.partialDue));
        lblStatsReturns.setText(CurrencyUtil.format(s.totalReturned));
        lblStatsNet.setText(CurrencyUtil.format(s.netSales));
        // The below-stock label is null-checked.
        if (lblStatsBelowStock != null)
            lblStatsBelowStock.setText(String.valueOf(s.belowStockCount));
    }

    /** Initial load — fetches customers, products and the first history page
     *  on a single background task, then fans results into UI fields and
     *  refreshes the stats. */
    private void loadInitialDataAsync() {
        // The cashier restriction is read on the UI thread before the task starts.
        final int servedBy = effectiveServedBy();
        javafx.concurrent.Task<Object[]> task =
                new javafx.concurrent.Task<>() {
                    @Override protected Object[] call() {
                        // Customers, products and the first page are loaded in one background
                        // pass.
                        List<Customer> custs = customerService.findActive();
                        List<Product>  prods = productService.findActiveProducts();
                        String dateCol = getHistoryDateColumn();
                        // The first page uses only the date range, date column and cashier
                        // restriction.
                        int total = saleService.countFiltered(historyFrom, historyTo,
                                0, 0, "ALL", dateCol, servedBy);
                        List<Sale> page = saleService.findFiltered(historyFrom, historyTo,
                                0, 0, "ALL", 0, PAGE_SIZE, dateCol, servedBy);
                        return new Object[]{ custs, prods, total, page };
                    }
                };
        // Results are applied on the UI thread.
        task.setOnSucceeded(ev -> {
            Object[] r = task.getValue();
            List<Customer> custs = (List<Customer>) r[0];
            List<Product>  prods = (List<Product>) r[1];
            // Replaces the lists the pickers and converters read.
            allCustomers = custs;
            allProducts  = prods;
            // The customer picker gets the walk-in entry first, then the loaded customers.
            customerCombo.getItems().clear();
            customerCombo.getItems().add(null);
            customerCombo.getItems().addAll(allCustomers);
            // The product picker gets the loaded products.
            productCombo.getItems().setAll(allProducts);
            // The count drives the paging buttons.
            totalRecords = (int) r[2];
            @SuppressWarnings("unchecked") List<Sale> page = (List<Sale>) r[3];
            // The first history page.
            historyTable.getItems().setAll(page);
            updatePageControls();
            // Stats are loaded once the bar exists and the first page is shown.
            refreshStats();
        });
        Thread t = new Thread(task, "sales-init-loader");
        t.setDaemon(true);
        t.start();
    }

    private void updatePageControls() {
        // Pages are rounded up and there is always at least one. Example: 250 records give 3
        // pages; 0 records give 1.
        int totalPages = Math.max(1, (int) Math.ceil(totalRecords / (double) PAGE_SIZE));
        lblPageInfo.setText("Page " + (currentPage + 1) + " of " + totalPages);
        lblTotalRecords.setText(totalRecords + " records");
        // No previous page on the first page.
        btnPrevPage.setDisable(currentPage == 0);
        // No next page once this page reaches the end. Example: on the third page of 250 records,
        // 3 × 100 ≥ 250 disables Next.
        btnNextPage.setDisable((currentPage + 1) * PAGE_SIZE >= totalRecords);
    }

    /**
     * Steps back one page and reloads.
     */
    @FXML private void prevPage() { if (currentPage > 0) { currentPage--; loadPage(); } }
    /**
     * Steps forward only when more records exist.
     */
    @FXML private void nextPage()  { if ((currentPage + 1) * PAGE_SIZE < totalRecords) { currentPage++; loadPage(); } }

    @FXML
    private void searchHistory() {
        // Terms are trimmed and lower-cased for matching.
        String saleTerm = saleNumFilter  != null ? saleNumFilter.getText().trim().toLowerCase()  : "";
        String custTerm = customerFilter != null ? customerFilter.getText().trim().toLowerCase() : "";
        String payVal   = paymentFilter  != null ? paymentFilter.getValue()  : "All";
        String statVal  = statusFilter   != null ? statusFilter.getValue()   : "All";
        String chanVal  = channelFilter  != null ? channelFilter.getValue()  : "All";

        // Any sale or customer term, or any payment, status or channel choice other than All,
        // counts as a quick-search filter.
        boolean hasFilter = !saleTerm.isEmpty() || !custTerm.isEmpty()
                || (payVal  != null && !"All".equals(payVal))
                || (statVal != null && !"All".equals(statVal))
                || (chanVal != null && !"All".equals(chanVal));

        // No quick-search filter means a plain paged reload.
        if (!hasFilter) { loadPage(); return; }

        // When any quick-search filter is set, fetch all matching records and apply the search to them
        allHistorySales = saleService.findFilteredAll(historyFrom, historyTo,
                getSelectedCategoryId(), getSelectedProductId(), getSelectedCustType(),
                getHistoryDateColumn(), effectiveServedBy());
        // The fetched list is filtered in memory and shown without paging.
        applyHistorySearch();
    }

    @FXML
    private void clearHistorySearch() {
        // Every quick-search input and server-side filter except product and cashier goes back to
        // its default.
        if (saleNumFilter     != null) saleNumFilter.clear();
        if (customerFilter    != null) customerFilter.clear();
        if (paymentFilter     != null) paymentFilter.setValue("All");
        if (channelFilter     != null) { channelFilter.setValue("All"); channelFilter.setVisible(false); channelFilter.setManaged(false); }
        if (statusFilter      != null) statusFilter.setValue("All");
        if (categoryFilterCombo != null && !categoryFilterCombo.getItems().isEmpty())
            categoryFilterCombo.setValue(categoryFilterCombo.getItems().get(0));
        if (custTypeFilter    != null) custTypeFilter.setValue("All");
        // The hidden search field is cleared as well.
        historySearch.clear();
        // Reloads the current page with the reset filters.
        loadPage();
    }

    private void applyHistorySearch() {
        // Terms are trimmed and lower-cased for matching.
        String saleTerm = saleNumFilter != null ? saleNumFilter.getText().trim().toLowerCase() : "";
        String custTerm = customerFilter != null ? customerFilter.getText().trim().toLowerCase() : "";
        String payVal = paymentFilter != null ? paymentFilter.getValue() : "All";
        String statVal = statusFilter != null ? statusFilter.getValue() : "All";
        String chanVal = channelFilter != null ? channelFilter.getValue() : "All";

        // Starts from every matching sale fetched by searchHistory.
        List<Sale> filtered = allHistorySales;
        // Sale number must contain the term, ignoring case.
        if (!saleTerm.isEmpty()) filtered = filtered.stream()
                .filter(s -> s.getSaleNumber() != null && s.getSaleNumber().toLowerCase().contains(saleTerm))
                .toList();
        // Sales without a customer name are matched against "walk-in".
        if (!custTerm.isEmpty()) filtered = filtered.stream()
                .filter(s -> {
                    String name = s.getCustomerName() != null ? s.getCustomerName().toLowerCase() : "walk-in";
                    return name.contains(custTerm);
                })
                .toList();
        // Payment method must match, ignoring case.
        if (payVal != null && !"All".equals(payVal))
            filtered = filtered.stream()
                    .filter(s -> payVal.equalsIgnoreCase(s.getPaymentMethod()))
                    .toList();
        // Payment Channel filter — only meaningful when Cash is selected
        if (chanVal != null && !"All".equals(chanVal) && "CASH".equalsIgnoreCase(payVal)) {
            // Sales with no channel count as "Cash".
            filtered = filtered.stream()
                    .filter(s -> {
                        String ch = s.getPaymentChannel();
                        String effective = (ch == null || ch.isBlank()) ? "Cash" : ch;
                        return chanVal.equalsIgnoreCase(effective);
                    })
                    .toList();
        }
        // Each status label maps to a condition on the stored status and totals.
        if (statVal != null && !"All".equals(statVal))
            filtered = filtered.stream()
                    .filter(s -> {
                        String st = s.getStatus();
                        // "COMPLETED" means completed with nothing returned, while "Partial
                        // Return" means completed with returns.
                        return switch (statVal) {
                            case "Returned"       -> "RETURNED".equals(st);
                            case "Voided"         -> "VOIDED".equals(st);
                            case "Partial Return" -> "COMPLETED".equals(st) && s.getTotalReturned() > 0.005;
                            case "COMPLETED"      -> "COMPLETED".equals(st) && s.getTotalReturned() < 0.005;
                            case "Below Stock"    -> "COMPLETED".equals(st) && s.isSoldBelowStock();
                            case "Advance Sale"   -> "COMPLETED".equals(st) && s.isHasAdvanceItems();
                            default               -> true;
                        };
                    })
                    .toList();

        // The table shows the whole filtered list.
        historyTable.getItems().setAll(filtered);
        // The page label marks this as a search result.
        lblPageInfo.setText("Search results");
        lblTotalRecords.setText(filtered.size() + " records");
        // Paging is off for search results.
        btnPrevPage.setDisable(true);
        btnNextPage.setDisable(true);
        // Stats are refreshed with the same quick-search values.
        refreshStats();
    }

    @FXML private void printSaleHistory() {
        // Nothing is printed when the table is empty.
        if (historyTable.getItems().isEmpty()) { showInfo("No sales to print."); return; }
        // The report is built by fetching every sale matching the filters, not just the shown
        // page.
        String html = buildSalesHtml();
        // The print is run on a later pulse.
        Platform.runLater(() -> {
            WebView wv = new WebView();
            WebEngine we = wv.getEngine();
            we.loadContent(html);
            // The flag makes the load listener act only once.
            boolean[] done = {false};
            we.getLoadWorker().stateProperty().addListener((obs, old, val) -> {
                if (done[0]) return;
                // A failed load unloads the page and logs.
                if (val == Worker.State.FAILED) { done[0] = true; we.load(null); LOG.warning("WebView load failed for print"); return; }
                if (val == Worker.State.SUCCEEDED) {
                    done[0] = true;
                    // Printing starts once the page has loaded.
                    PrinterJob job = PrinterJob.createPrinterJob();
                    Stage owner = (Stage) historyTable.getScene().getWindow();
                    // The job runs only when a printer is available and the print dialog is
                    // confirmed.
                    if (job != null && job.showPrintDialog(owner)) { we.print(job); job.endJob(); }
                    // The page is unloaded after printing.
                    we.load(null);
                }
            });
        });
    }

    @FXML private void exportPdf() {
        // Exporting needs the export permission.
        if (!SessionManager.getInstance().hasPermission("feature.export_sales")) {
            new Alert(Alert.AlertType.WARNING,
                "You do not have permission to export data.").showAndWait();
            return;
        }
        // Nothing is exported when the table is empty.
        if (historyTable.getItems().isEmpty()) { showInfo("No sales to export."); return; }
        // An unset picker shows "all" in the file name and falls back to the stored range for the
        // query.
        String from = DateTimePickerHelper.getDate(fromDate) != null ? fromDate.getValue().toString() : "all";
        String to   = DateTimePickerHelper.getDate(toDate)   != null ? toDate.getValue().toString()   : "all";
        String dateCol   = getHistoryDateColumn();
        int    catId     = getSelectedCategoryId();
        int    prodId    = getSelectedProductId();
        String custType  = getSelectedCustType();

        // Fetch all matching records
        List<Sale> allFiltered = saleService.findFilteredAll
            (from.equals("all") ? historyFrom : from,
             to.equals("all")   ? historyTo   : to,
             catId, prodId, custType, dateCol, effectiveServedBy());

        // The user picks the target file.
        FileChooser fc = new FileChooser();
        fc.setTitle("Save Sales Report as PDF");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF Files", "*.pdf"));
        // The suggested name includes the range. Example: "Sales_2024-05-01_to_2024-05-31.pdf".
        fc.setInitialFileName("Sales_" + from + "_to_" + to + ".pdf");
        Stage owner = (Stage) historyTable.getScene().getWindow();
        File file = fc.showSaveDialog(owner);
        // Cancelling the chooser stops the export.
        if (file == null) return;

        AppConfig cfg = AppConfig.getInstance();
        // Totals across every exported sale.
        double total = allFiltered.stream().mapToDouble(Sale::getGrandTotal).sum();
        double paid  = allFiltered.stream().mapToDouble(Sale::getAmountPaid).sum();

        // Header from the shop settings.
        PdfTableExporter pdf = new PdfTableExporter()
            .shopHeader(cfg.getShopName(), cfg.get("shop.address", ""), cfg.get("shop.phone", ""))
            .title("Sales Report")
            .subtitle("Period: " + from + " to " + to + " | " + allFiltered.size() + " records");
        // Summary rows above the table.
        pdf.addStatRow("Total Sales", CurrencyUtil.format(total),
                       "Total Paid",  CurrencyUtil.format(paid));
        // The average is 0 when there are no sales.
        pdf.addStatRow("Records", String.valueOf(allFiltered.size()),
                       "Avg Sale", CurrencyUtil.format(allFiltered.isEmpty() ? 0 : total / allFiltered.size()));
        // Column titles with their widths.
        pdf.beginSection("Sales",
            new String[]{"Sale #","Date","Customer","Total","Paid","Payment","Channel","Status"},
            new float[]{75, 62, 110, 55, 55, 48, 60, 60});
        // One row per sale, with walk-in and Cash defaults for missing values.
        for (Sale s : allFiltered) {
            pdf.addRow(s.getSaleNumber(),
                       s.getEffectiveDate() != null ? s.getEffectiveDate() : "",
                       s.getCustomerName() != null ? s.getCustomerName() : walkinLabel(),
                       CurrencyUtil.format(s.getGrandTotal()),
                       CurrencyUtil.format(s.getAmountPaid()),
                       s.getPaymentMethod(),
                       s.getPaymentChannel() != null ? s.getPaymentChannel() : "Cash",
                       s.getStatus());
        }
        // Written in the background, with success and failure messages.
        pdf.exportAsync(file,
            () -> showInfo("PDF saved: " + file.getName() + " (" + allFiltered.size() + " records)"),
            err -> showAlert("PDF export failed: " + err));
    }

    @FXML private void exportExcel() {
        // Exporting needs the export permission.
        if (!SessionManager.getInstance().hasPermission("feature.export_sales")) {
            new Alert(Alert.AlertType.WARNING,
                "You do not have permission to export data.").showAndWait();
            return;
        }
        // Nothing is exported when the table is empty.
        if (historyTable.getItems().isEmpty()) { showInfo("No sales to export."); return; }
        String from = DateTimePickerHelper.getDate(fromDate) != null ? fromDate.getValue().toString() : "all";
        String to   = DateTimePickerHelper.getDate(toDate)   != null ? toDate.getValue().toString()   : "all";
        String dateCol   = getHistoryDateColumn();
        int    catId     = getSelectedCategoryId();
        int    prodId    = getSelectedProductId();
        String custType  = getSelectedCustType();

        // Fetch all matching records
        List<Sale> allFiltered = saleService.findFilteredAll
            (from.equals("all") ? historyFrom : from,
             to.equals("all")   ? historyTo   : to,
             catId, prodId, custType, dateCol, effectiveServedBy());

        FileChooser fc = new FileChooser();
        fc.setTitle("Save Sales as Excel");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Excel Files", "*.xlsx"));
        fc.setInitialFileName("Sales_" + from + "_to_" + to + ".xlsx");
        Stage owner = (Stage) historyTable.getScene().getWindow();
        File file = fc.showSaveDialog(owner);
        if (file == null) return;

        // The workbook is closed when the block ends.
        try (Workbook wb = new XSSFWorkbook()) {
            Sheet sheet = wb.createSheet("Sales");
            // Header style: bold white text on dark green.
            CellStyle hdrStyle = wb.createCellStyle();
            Font hdrFont = wb.createFont();
            hdrFont.setBold(true); hdrFont.setColor(IndexedColors.WHITE.getIndex());
            hdrStyle.setFont(hdrFont);
            hdrStyle.setFillForegroundColor(IndexedColors.DARK_GREEN.getIndex());
            hdrStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

            // Column titles.
            String[] headers = {"Sale #","Date","Customer","Qty","Unit","Total","Paid","Payment","Channel","Channel Detail","Status"};
            // Row 0 holds the headers.
            Row hdr = sheet.createRow(0);
            for (int i=0; i<headers.length; i++) {
                Cell c = hdr.createCell(i); c.setCellValue(headers[i]); c.setCellStyle(hdrStyle);
            }

            // Data starts at row 1, and the grand total is summed as rows are written.
            int row=1; double grandTotal=0;
            for (Sale s : allFiltered) {
                Row r = sheet.createRow(row++);
                r.createCell(0).setCellValue(s.getSaleNumber());
                // The sale date's text form.
                r.createCell(1).setCellValue(s.getSaleDate() != null ? s.getSaleDate().toString() : "");
                r.createCell(2).setCellValue(s.getCustomerName() != null ? s.getCustomerName() : walkinLabel());
                // Quantities and amounts are written as numbers.
                r.createCell(3).setCellValue(s.getTotalQty());
                r.createCell(4).setCellValue(s.getUnitsSummary() != null ? s.getUnitsSummary() : "");
                r.createCell(5).setCellValue(s.getGrandTotal());
                r.createCell(6).setCellValue(s.getAmountPaid());
                r.createCell(7).setCellValue(s.getPaymentMethod());
                r.createCell(8).setCellValue(s.getPaymentChannel() != null ? s.getPaymentChannel() : "Cash");
                r.createCell(9).setCellValue(s.getPaymentChannelDetail() != null ? s.getPaymentChannelDetail() : "");
                r.createCell(10).setCellValue(s.getStatus());
                grandTotal += s.getGrandTotal();
            }
            // Totals row
            Row sum = sheet.createRow(row);
            // The totals row puts "TOTAL" under Unit and the sum under Total.
            Cell lbl = sum.createCell(4); lbl.setCellValue("TOTAL"); lbl.setCellStyle(hdrStyle);
            Cell tot = sum.createCell(5); tot.setCellValue(grandTotal); tot.setCellStyle(hdrStyle);

            // Columns are sized after all rows are written.
            for (int i=0; i<headers.length; i++) sheet.autoSizeColumn(i);
            // The workbook is written to the chosen file.
            try (FileOutputStream fos = new FileOutputStream(file)) { wb.write(fos); }
            showInfo("Excel saved: " + file.getName());
        } catch (Exception e) {
            // Any failure is logged and shown to the user.
            LOG.warning("Excel export error: " + e.getMessage());
            showAlert("Export failed: " + e.getMessage());
        }
    }

    private String buildSalesHtml() {
        // Shop details for the header.
        AppConfig cfg = AppConfig.getInstance();
        // Unset pickers fall back to the stored range for the query and leave the period line out.
        String from = DateTimePickerHelper.getDate(fromDate) != null ? fromDate.getValue().toString() : "";
        String to   = DateTimePickerHelper.getDate(toDate)   != null ? toDate.getValue().toString()   : "";
        // Apply same filters as the displayed table
        String dateCol  = getHistoryDateColumn();
        // The same server-side filters as the table.
        int    catId    = getSelectedCategoryId();
        int    prodId   = getSelectedProductId();
        String custType = getSelectedCustType();
        // Every matching sale, not just the shown page.
        List<Sale> items = saleService.findFilteredAll
            (from.isEmpty() ? historyFrom : from,
             to.isEmpty()   ? historyTo   : to,
             catId, prodId, custType, dateCol, effectiveServedBy());
        // Totals and count for the summary cards and total row.
        double total = items.stream().mapToDouble(Sale::getGrandTotal).sum();
        double paid  = items.stream().mapToDouble(Sale::getAmountPaid).sum();
        long   count = items.size();

        StringBuilder sb = new StringBuilder();
        // Inline styles so the page prints on its own.
        sb.append("<!DOCTYPE html><html><head><meta charset='UTF-8'><style>");
        sb.append("body{font-family:Arial,Helvetica,sans-serif;font-size:12px;margin:12px;color:#000;}");
        sb.append(".header{text-align:center;border-bottom:3px solid #000;padding-bottom:10px;margin-bottom:12px;}");
        sb.append(".shop-name{font-size:20px;font-weight:bold;color:#000;letter-spacing:1px;}");
        sb.append(".shop-info{font-size:10px;color:#333;margin-top:2px;}");
        sb.append(".report-title{font-size:15px;font-weight:bold;color:#000;margin-top:6px;text-transform:uppercase;letter-spacing:2px;}");
        sb.append(".period{font-size:11px;color:#333;margin-top:2px;}");
        sb.append(".summary{display:flex;gap:10px;margin:12px 0;}");
        sb.append(".sum-card{flex:1;text-align:center;padding:10px 6px;border:2px solid #000;border-radius:4px;}");
        sb.append(".sum-val{font-size:18px;font-weight:bold;color:#000;}");
        sb.append(".sum-lbl{font-size:9px;font-weight:bold;color:#333;text-transform:uppercase;letter-spacing:1px;margin-top:2px;}");
        sb.append("table{width:100%;border-collapse:collapse;margin-top:10px;border:2px solid #000;}");
        sb.append("th{background:#000;color:#fff;padding:7px 5px;text-align:left;font-size:11px;font-weight:bold;border:1px solid #000;}");
        sb.append("td{padding:5px;border:1px solid #999;font-size:11px;color:#000;}");
        sb.append("tr:nth-child(even){background:#e8e8e8;}");
        sb.append("tr:nth-child(odd){background:#fff;}");
        sb.append(".td-right{text-align:right;font-weight:bold;}");
        sb.append(".badge{display:inline-block;padding:1px 6px;border-radius:3px;font-size:10px;font-weight:bold;}");
        sb.append(".badge-cash{background:#000;color:#fff;}");
        sb.append(".badge-credit{background:#fff;color:#000;border:2px solid #000;}");
        sb.append(".badge-partial{background:#888;color:#fff;}");
        sb.append(".badge-voided{background:#fff;color:#000;border:2px dashed #000;text-decoration:line-through;}");
        sb.append(".total-row{background:#000 !important;color:#fff;font-weight:bold;}");
        sb.append(".total-row td{border:1px solid #000;color:#fff;font-weight:bold;}");
        sb.append(".footer{text-align:center;border-top:2px solid #000;margin-top:14px;padding-top:8px;font-size:9px;color:#333;}");
        sb.append("</style></head><body>");

        // Header
        sb.append("<div class='header'>");
        // Shop text is escaped before going into the HTML.
        sb.append("<div class='shop-name'>").append(LedgerHelper.esc(cfg.getShopName())).append("</div>");
        sb.append("<div class='shop-info'>").append(LedgerHelper.esc(cfg.getShopAddress())).append(" &bull; ")
          .append(LedgerHelper.esc(cfg.getShopPhone())).append("</div>");
        sb.append("<div class='report-title'>Sales Report</div>");
        // The period line appears only when a picker is set.
        if (!from.isEmpty() || !to.isEmpty())
            sb.append("<div class='period'>Period: ").append(from).append(" to ").append(to).append("</div>");
        sb.append("</div>");

        // Summary cards
        sb.append("<div class='summary'>");
        // Three summary cards: count, total and collected.
        sb.append("<div class='sum-card'><div class='sum-val'>").append(count).append("</div><div class='sum-lbl'>Total Sales</div></div>");
        sb.append("<div class='sum-card'><div class='sum-val'>").append(CurrencyUtil.format(total)).append("</div><div class='sum-lbl'>Total Sale</div></div>");
        sb.append("<div class='sum-card'><div class='sum-val'>").append(CurrencyUtil.format(paid)).append("</div><div class='sum-lbl'>Collected</div></div>");
        sb.append("</div>");

        // Table
        sb.append("<table><thead><tr>");
        // Table headers.
        sb.append("<th>#</th><th>Sale #</th><th>Date</th><th>Customer</th>");
        sb.append("<th style='text-align:right'>Total</th><th style='text-align:right'>Paid</th>");
        sb.append("<th>Payment</th><th>Channel</th><th>Status</th>");
        sb.append("</tr></thead><tbody>");

        // Rows are numbered from 1.
        int idx = 1;
        for (Sale s : items) {
            String method = s.getPaymentMethod() != null ? s.getPaymentMethod() : "";
            String status = s.getStatus() != null ? s.getStatus() : "";
            // Voided and returned sales are shown struck through with the dashed badge.
            boolean voided = "VOIDED".equals(status) || "RETURNED".equals(status);
            // Other sales take a badge by payment method.
            String badgeClass = voided ? "badge-voided" : switch (method) {
                case "CASH"    -> "badge-cash";
                case "CREDIT"  -> "badge-credit";
                case "PARTIAL" -> "badge-partial";
                default        -> "badge";
            };
            sb.append("<tr>");
            sb.append("<td>").append(idx++).append("</td>");
            sb.append("<td><b>").append(LedgerHelper.esc(s.getSaleNumber())).append("</b></td>");
            // The sale date's text form.
            sb.append("<td>").append(s.getSaleDate() != null ? s.getSaleDate().toString() : "").append("</td>");
            sb.append("<td>").append(LedgerHelper.esc(s.getCustomerName() != null ? s.getCustomerName() : walkinLabel())).append("</td>");
            sb.append("<td class='td-right'>").append(CurrencyUtil.format(s.getGrandTotal())).append("</td>");
            sb.append("<td class='td-right'>").append(CurrencyUtil.format(s.getAmountPaid())).append("</td>");
            sb.append("<td><span class='badge ").append(badgeClass).append("'>")
              .append(LedgerHelper.esc(method)).append("</span></td>");
            sb.append("<td>").append(LedgerHelper.esc(s.getPaymentChannel() != null ? s.getPaymentChannel() : "Cash")).append("</td>");
            // Status is struck through for voided and returned sales.
            sb.append("<td>").append(voided ? "<s>" + LedgerHelper.esc(status) + "</s>" : LedgerHelper.esc(status)).append("</td>");
            sb.append("</tr>");
        }
        // Totals row
        sb.append("<tr class='total-row'>");
        // The total row spans the first four columns for its caption.
        sb.append("<td colspan='4' style='text-align:right;'>TOTAL (").append(count).append(" sales)</td>");
        sb.append("<td class='td-right'>").append(CurrencyUtil.format(total)).append("</td>");
        sb.append("<td class='td-right'>").append(CurrencyUtil.format(paid)).append("</td>");
        sb.append("<td colspan='3'></td>");
        sb.append("</tr>");
        sb.append("</tbody></table>");

        // The footer ends with today's date.
        sb.append("<div class='footer'>BillKaro By Example Soft &bull; WA: +00 000 0000000 &bull; Generated: ").append(LocalDate.now()).append("</div>");
        sb.append("</body></html>");
        return sb.toString();
    }

    private void viewInvoice(Sale s) {
        // The sale is reloaded by id so the receipt is built from the sale as stored.
        Sale full = saleService.findById(s.getId());
        if (full == null) { showAlert("Could not load sale details."); return; }

        // A separate stage for the invoice.
        Stage dialog = new Stage();
        // Owned by the sales window.
        dialog.initOwner(historyTable.getScene().getWindow());
        // Modal, but opened with show, so this method returns at once.
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setTitle("Invoice — " + full.getSaleNumber());
        dialog.setResizable(true);
        dialog.setWidth(460);
        dialog.setHeight(640);
        dialog.setMaxWidth(520);
        dialog.setMaxHeight(780);

        // Receipt preview in WebView
        WebView webView = new WebView();
        webView.setPrefSize(420, 500);
        // The receipt HTML is loaded into the preview.
        webView.getEngine().loadContent(PrintEngine.buildReceiptHtmlForPreview(full));

        // Buttons — Print + Download + Close
        Button btnPrint = new Button("Print");
        IconHelper.setButtonIconWhite(btnPrint,
            "M19 8H5c-1.7 0-3 1.3-3 3v6h4v4h12v-4h4v-6c0-1.7-1.3-3-3-3zm-3 11H8v-5h8v5zm3-7c-.6 0-1-.4-1-1s.4-1 1-1 1 .4 1 1-.4 1-1 1zm-1-9H6v4h12V3z");
        btnPrint.setStyle("-fx-background-color:#1B4332;-fx-text-fill:white;-fx-font-size:13px;-fx-padding:10 18;-fx-background-radius:6;-fx-cursor:hand;");
        // Prints the reloaded sale.
        btnPrint.setOnAction(e -> PrintEngine.printReceipt(full, dialog));

        // Download menu
        MenuButton btnDownload = buildDownloadMenu(webView, full.getSaleNumber(), dialog);

        Button btnClose = new Button("Close");
        IconHelper.setButtonIcon(btnClose,
            "M19 6.4L17.6 5 12 10.6 6.4 5 5 6.4 10.6 12 5 17.6 6.4 19 12 13.4 17.6 19 19 17.6 13.4 12z");
        btnClose.setStyle("-fx-background-color:#ecf0f1;-fx-text-fill:#2c3e50;-fx-font-size:13px;-fx-padding:10 18;-fx-background-radius:6;-fx-cursor:hand;");
        // Close only closes the dialog.
        btnClose.setOnAction(e -> dialog.close());

        // Print, download and close, right-aligned.
        HBox buttons = new HBox(10, btnPrint, btnDownload, btnClose);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        buttons.setPadding(new Insets(14, 18, 14, 18));
        buttons.setStyle("-fx-background-color:#f8f9fa;-fx-border-color:#dee2e6;-fx-border-width:1 0 0 0;");

        // Free WebView memory when dialog closes (all paths: Close button, X, alt-F4)
        dialog.setOnHidden(e -> webView.getEngine().load(null));

        VBox root = new VBox(webView, buttons);
        dialog.setScene(new Scene(root));
        // Non-blocking.
        dialog.show();
    }

    // ── Credit Note / Return ──────────────────────────────────────────────────

    private void returnSale(Sale s) {
        // Only completed sales can be returned.
        if (!"COMPLETED".equals(s.getStatus())) {
            showAlert("Only COMPLETED sales can be returned.");
            return;
        }

        // The sale is reloaded to get its items.
        Sale full = saleService.findById(s.getId());
        if (full == null) { showAlert("Could not load sale details."); return; }
        // A sale without items has nothing to return.
        List<SaleItem> items = full.getItems();
        if (items == null || items.isEmpty()) { showAlert("No items found in sale."); return; }

        // Get previously returned qty per sale item; exchanged quantities were taken back too, so
        // they count as returned, as in the exchange dialog.
        Map<Integer, Double> returnedMap = saleService.getReturnedQtyBySaleItem(full.getId());
        // Exchanged quantities are added to returned ones per sale item. Example: 5 sold, 2
        // returned and 1 exchanged count as 3, leaving 2 to return.
        saleService.getExchangedQtyBySaleItem(full.getId()).forEach((id, q) -> returnedMap.merge(id, q, Double::sum));

        // Check if ALL items are fully returned — nothing left to return
        boolean allReturned = true;
        // Stops at the first item with anything left.
        for (SaleItem si : items) {
            double prev = returnedMap.getOrDefault(si.getId(), 0.0);
            // A 0.001 margin absorbs rounding in fractional quantities.
            if (prev < si.getQty() - 0.001) { allReturned = false; break; }
        }
        // Nothing left to return.
        if (allReturned) { showAlert("All items have already been returned."); return; }

        // The configured walk-in label.
        String walkin = walkinLabel();
        String custDisplay = full.getCustomerName() != null ? full.getCustomerName() : walkin;
        // Walk-in sales use 0 as the customer id.
        int custId = full.getCustomerId() != null ? full.getCustomerId() : 0;

        // Card style shared by the dialog sections
        String secStyle = "-fx-background-color:white;-fx-background-radius:10;"
            + "-fx-border-color:#E8ECF0;-fx-border-radius:10;-fx-border-width:1;"
            + "-fx-padding:14 16;"
            + "-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";

        // The dialog returns a SaleReturn or null.
        Dialog<SaleReturn> dialog = new Dialog<>();
        dialog.setTitle("Return Sale — " + full.getSaleNumber());
        dialog.setHeaderText(null);
        // OK becomes "Process Return".
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // The OK button is restyled and later filtered for validation.
        Button okBtn = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        okBtn.setText("Process Return");
        okBtn.setStyle("-fx-background-color:linear-gradient(to bottom,#E74C3C,#C0392B);-fx-text-fill:white;-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");

        // Header — sale info card
        Label saleHeader = new Label("Sale: " + full.getSaleNumber() + "  |  Customer: " + custDisplay + "  |  Total: " + CurrencyUtil.format(full.getGrandTotal()));
        saleHeader.setStyle("-fx-font-size:13px;-fx-text-fill:#1A202C;-fx-font-weight:bold;");
        // Explains the ledger effect.
        Label ledgerHint = new Label(custId > 0
            ? "Customer ledger will be updated with refund amount."
            : "No ledger entry (" + walkin.toLowerCase() + " sale).");
        ledgerHint.setStyle("-fx-font-size:10px;-fx-text-fill:#7f8c8d;");

        // Type selector — Full or Partial
        ToggleGroup returnTypeGroup = new ToggleGroup();
        // Full and partial are alternatives in one toggle group.
        RadioButton fullReturn = new RadioButton("Full Return");
        fullReturn.setToggleGroup(returnTypeGroup);
        RadioButton partialReturn = new RadioButton("Partial Return");
        partialReturn.setToggleGroup(returnTypeGroup);
        // Starts on partial, with every quantity at zero.
        partialReturn.setSelected(true); // default to partial for return UI

        // The two choices side by side.
        HBox radioBox = new HBox(12, fullReturn, partialReturn);
        radioBox.setPadding(new Insets(4, 0, 8, 0));

        // Return items grid
        GridPane grid = new GridPane(); grid.setHgap(10); grid.setVgap(6);
        // Header row 0 with six columns.
        grid.setPadding(new Insets(4, 0, 4, 0));
        // The first six children are the header labels, styled bold below.
        grid.add(new Label("Product"), 0, 0); grid.add(new Label("Sold"), 1, 0);
        grid.add(new Label("Returned"), 2, 0); grid.add(new Label("Return Qty"), 3, 0);
        grid.add(new Label("Rate"), 4, 0); grid.add(new Label("Subtotal"), 5, 0);
        for (int c = 0; c <= 5; c++)
            ((Label) grid.getChildren().get(c)).setStyle("-fx-font-weight:bold;-fx-font-size:12px;");

        // Spinners, rate fields and subtotal labels are kept in lists with the same index as the
        // sale items.
        List<Spinner<Double>> spinners = new ArrayList<>();
        List<TextField> rateFields = new ArrayList<>();
        List<Label> subtotalLabels = new ArrayList<>();

        // One grid row per sale item, starting at row 1.
        for (int i = 0; i < items.size(); i++) {
            SaleItem item = items.get(i);
            double returned = returnedMap.getOrDefault(item.getId(), 0.0);
            // What is left to return. Example: 5 sold with 3 already taken back leaves 2.
            double maxReturn = item.getQty() - returned;

            Label nameLabel = new Label(item.getProductName());
            nameLabel.setMaxWidth(180);
            Label soldLabel = new Label(fmtQty(item.getQty()));
            Label returnedLabel = new Label(fmtQty(returned));
            // Earlier returns are highlighted.
            if (returned > 0) returnedLabel.setStyle("-fx-text-fill:#e67e22;-fx-font-weight:bold;");

            // maxReturn may be ≤ 0 when the item was already returned —
            // clamp max to 0 and disable the spinner.
            Spinner<Double> spinner = new Spinner<>(0.0, Math.max(0.0, maxReturn), 0.0, 1.0);
            // Spinners accept typed values.
            spinner.setEditable(true); spinner.setPrefWidth(80);
            // Items with nothing left are disabled.
            spinner.setDisable(maxReturn < 0.001); // can't return if nothing left

            // The rate keeps its decimals, so a unit price of 12.50 appears as "12.50"; unless the
            // user edits it, that rate is submitted, as returns are marked as manual rates.
            TextField rateField = new TextField(CurrencyUtil.formatInput(item.getUnitPrice()));
            // Rate fields accept numbers only.
            rateField.setPrefWidth(80); rateField.setStyle("-fx-font-size:11px;");
            rateField.setTextFormatter(InputValidator.numericFormatter());
            // Items with nothing left cannot have a rate edited.
            if (maxReturn < 0.001) rateField.setDisable(true);

            // Subtotal for this row, updated on each change.
            Label subLabel = new Label("0");
            subLabel.setStyle("-fx-font-size:11px;-fx-text-fill:#e74c3c;");
            subLabel.setPrefWidth(80);

            // Kept in step with the items list.
            spinners.add(spinner); rateFields.add(rateField); subtotalLabels.add(subLabel);

            // Each row's six cells.
            grid.add(nameLabel, 0, i+1); grid.add(soldLabel, 1, i+1);
            grid.add(returnedLabel, 2, i+1); grid.add(spinner, 3, i+1);
            grid.add(rateField, 4, i+1); grid.add(subLabel, 5, i+1);
        }

        // Reason + Notes + Refund summary
        ComboBox<String> reasonCombo = new ComboBox<>();
        // Common reasons; free text is allowed too.
        reasonCombo.getItems().addAll("Damaged/Defective", "Wrong Product", "Customer Changed Mind",
            "Expired", "Quality Issue", "Other");
        // Editable so any reason can be typed.
        reasonCombo.setEditable(true);
        reasonCombo.setPromptText("Select or type reason...");
        reasonCombo.setPrefWidth(300);

        TextField notesField = new TextField();
        notesField.setPromptText("Additional notes (optional)");

        // Refund label — large and prominent
        Label refundLabel = new Label("Refund: 0");
        refundLabel.setStyle("-fx-font-size:16px;-fx-font-weight:bold;-fx-text-fill:#e74c3c;");

        // Update subtotals on qty/rate change
        Runnable updateRefund = () -> {
            // Refund is the sum of quantity × rate. Example: 2 × 12.50 plus 1 × 40 gives 65.
            double total = 0;
            for (int j = 0; j < items.size(); j++) {
                double qty = spinners.get(j).getValue();
                double rate;
                // Unparsable rates count as 0.
                try { rate = Double.parseDouble(rateFields.get(j).getText().trim().replace(",", "")); }
                catch (Exception ex) { rate = 0; }
                double sub = qty * rate;
                subtotalLabels.get(j).setText(sub > 0 ? CurrencyUtil.format(sub) : "0");
                total += sub;
            }
            refundLabel.setText("Refund: " + CurrencyUtil.format(total));
        };
        // Any quantity or rate change refreshes the refund.
        for (int i = 0; i < items.size(); i++) {
            spinners.get(i).valueProperty().addListener((o, ov, nv) -> updateRefund.run());
            rateFields.get(i).textProperty().addListener((o, ov, nv) -> updateRefund.run());
        }

        // Full/Partial toggle behavior
        fullReturn.setOnAction(e -> {
            // Full return sets every spinner to what is left.
            for (int j = 0; j < items.size(); j++) {
                double returned = returnedMap.getOrDefault(items.get(j).getId(), 0.0);
                double max = items.get(j).getQty() - returned;
                // Never below zero.
                spinners.get(j).getValueFactory().setValue(Math.max(0, max));
            }
        });
        // Partial return resets every spinner to zero.
        partialReturn.setOnAction(e -> {
            // Reset all quantities to zero so user selects manually
            for (Spinner<Double> sp : spinners) sp.getValueFactory().setValue(0.0);
        });

        // Layout — structured cards
        VBox infoCard = new VBox(6, saleHeader, ledgerHint);
        // Sale info card.
        infoCard.setStyle(secStyle);

        Label itemsHeader = new Label("Return Items");
        itemsHeader.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#1A202C;"
            + "-fx-border-color:transparent transparent #E2E8F0 transparent;"
            + "-fx-border-width:0 0 1 0;-fx-padding:0 0 4 0;");
        itemsHeader.setMaxWidth(Double.MAX_VALUE);

        // Items card with the toggle and grid.
        VBox itemsCard = new VBox(8, itemsHeader, radioBox, grid);
        itemsCard.setStyle(secStyle);

        Label reasonHeader = new Label("Reason & Summary");
        reasonHeader.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#1A202C;"
            + "-fx-border-color:transparent transparent #E2E8F0 transparent;"
            + "-fx-border-width:0 0 1 0;-fx-padding:0 0 4 0;");
        reasonHeader.setMaxWidth(Double.MAX_VALUE);

        VBox reasonCard = new VBox(8, reasonHeader, reasonCombo, notesField, refundLabel);
        reasonCard.setStyle(secStyle);

        // All three cards stacked.
        VBox content = new VBox(12, infoCard, itemsCard, reasonCard);
        content.setPadding(new Insets(12));
        content.setStyle("-fx-background-color:#F0F4F8;");

        // Scrolls when many items are listed.
        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setPrefHeight(450);
        scroll.setStyle("-fx-background-color:#F0F4F8;-fx-border-color:transparent;");
        dialog.getDialogPane().setContent(scroll);
        dialog.getDialogPane().setPrefWidth(650);
        dialog.getDialogPane().setStyle("-fx-background-color:#F0F4F8;");

        // Validate before closing
        okBtn.addEventFilter(ActionEvent.ACTION, e -> {
            // The filter consumes OK to keep the dialog open when validation fails.
            boolean hasQty = spinners.stream().anyMatch(sp -> sp.getValue() > 0.001);
            if (!hasQty) { showAlert("Select at least one item to return."); e.consume(); return; }
            String reason = reasonCombo.getValue();
            // A reason is required.
            if (reason == null || reason.trim().isEmpty()) { showAlert("Please enter a reason."); e.consume(); return; }
            // Validate all return rates > 0
            for (int j = 0; j < items.size(); j++) {
                // Only rows with a return quantity need a positive rate.
                if (spinners.get(j).getValue() > 0.001) {
                    double rate;
                    try { rate = Double.parseDouble(rateFields.get(j).getText().trim().replace(",", "")); }
                    catch (Exception ex) { rate = 0; }
                    // Zero or negative rates are refused.
                    if (rate <= 0) {
                        showAlert("Rate for '" + items.get(j).getProductName() + "' must be greater than 0.");
                        e.consume(); return;
                    }
                }
            }
        });

        // Builds the return from the dialog values.
        dialog.setResultConverter(bt -> {
            // Anything but OK gives null.
            if (bt != ButtonType.OK) return null;
            SaleReturn ret = new SaleReturn();
            ret.setOriginalSaleId(full.getId());
            // Rates are marked as entered by hand.
            ret.setManualRates(true);
            String reason = reasonCombo.getValue();
            ret.setReason(reason != null ? reason.trim() : "");
            // Notes are trimmed.
            ret.setNotes(notesField.getText().trim());

            // One return item per row with a quantity.
            for (int j = 0; j < items.size(); j++) {
                double qty = spinners.get(j).getValue();
                // Rows with nothing returned are skipped.
                if (qty <= 0.001) continue;
                SaleItem item = items.get(j);
                double rate;
                // Falls back to the sold price if the rate cannot be parsed.
                try { rate = Double.parseDouble(rateFields.get(j).getText().trim().replace(",", "")); }
                catch (Exception ex) { rate = item.getUnitPrice(); }

                // Copies identifiers and prices from the sold item.
                SaleReturnItem ri = new SaleReturnItem();
                ri.setSaleItemId(item.getId());
                ri.setProductId(item.getProductId());
                ri.setProductName(item.getProductName());
                ri.setUnit(item.getUnit());
                ri.setQtyReturned(qty);
                ri.setUnitPrice(rate);
                // No discount on the return line.
                ri.setDiscountPct(0);
                ri.setPurchasePrice(item.getPurchasePrice());
                ri.setUnitId(item.getUnitId());
                // A missing conversion factor counts as 1.
                ri.setConversionFactor(item.getConversionFactor() > 0 ? item.getConversionFactor() : 1);
                ret.getItems().add(ri);
            }
            return ret;
        });

        // Processes the return when the dialog produced one.
        dialog.showAndWait().ifPresent(ret -> {
            // Saved against the current user.
            int result = saleService.processReturn(ret, full, SessionManager.getInstance().getCurrentUser().getId());
            // A positive result means success.
            if (result > 0) {
                showInfo("Return " + ret.getReturnNumber() + " processed. Refund: " + CurrencyUtil.format(ret.getTotalRefund()));
                // Reloads history with the filters reset.
                filterHistory();
            } else {
                showAlert("Failed to process return.");
            }
        });
    }

    private void voidSale(Sale s) {
        // Only completed sales can be voided.
        if (!"COMPLETED".equals(s.getStatus())) {
            showAlert("Only completed sales can be voided.");
            return;
        }
        // Voiding is blocked when returns or exchanges have happened on this sale.
        if (s.getTotalReturned() > 0.005) {
            // Sales with returns cannot be voided.
            showAlert("This sale has returns. Reverse the returns first — void is unavailable.");
            return;
        }
        // Sales with exchanges cannot be voided.
        if (s.getTotalExchanged() > 0.005) {
            showAlert("This sale has exchanges. Void is unavailable.");
            return;
        }

        // Load the full sale and its items before opening the dialog.
        Sale full = saleService.findById(s.getId());
        // The sale is reloaded first.
        if (full == null) {
            showAlert("Could not load sale details.");
            return;
        }
        // Items are loaded separately to count advance lines.
        List<com.bralaria.pos.model.SaleItem> items =
                saleService.findItems(full.getId());
        // A sale without items cannot be voided.
        if (items == null || items.isEmpty()) {
            showAlert("No items found in sale.");
            return;
        }
        // Advance items: void is allowed only when ALL advance items are still
        // PENDING (none picked up).
        if (full.isHasAdvanceItems()) {
            // Advance items still waiting.
            int pending = full.getPendingAdvanceCount();
            // How many lines are advance items.
            long advanceTotal = items.stream()
                    .filter(com.bralaria.pos.model.SaleItem::isAdvance)
                    .count();
            // Void is refused once any advance line has been fulfilled. Example: 3 advance lines
            // with 2 pending are refused.
            if (advanceTotal > 0 && pending < advanceTotal) {
                showAlert("Some advance items have already been fulfilled. "
                        + "Void is unavailable.");
                return;
            }
        }

        // Confirmation dialog: header, what gets reversed, what happens to the
        // customer ledger (if any), and a mandatory reason field.
        String walkin = walkinLabel();
        // Walk-in label when there is no customer name.
        String custDisplay = full.getCustomerName() != null
                ? full.getCustomerName() : walkin;
        // 0 for walk-in.
        int custId = full.getCustomerId() != null ? full.getCustomerId() : 0;

        // The dialog returns the reason text or null.
        javafx.scene.control.Dialog<String> dialog = new javafx.scene.control.Dialog<>();
        dialog.setTitle("Void Sale — " + full.getSaleNumber());
        dialog.setHeaderText(null);
        // OK and Cancel.
        dialog.getDialogPane().getButtonTypes().addAll(
                javafx.scene.control.ButtonType.OK,
                javafx.scene.control.ButtonType.CANCEL);
        // The OK button is restyled and enabled only by the reason.
        javafx.scene.control.Button okBtn =
                (javafx.scene.control.Button) dialog.getDialogPane()
                        .lookupButton(javafx.scene.control.ButtonType.OK);
        // OK becomes "Void Sale".
        okBtn.setText("Void Sale");
        okBtn.setStyle(
                "-fx-background-color:linear-gradient(to bottom,#E74C3C,#C0392B);"
                + "-fx-text-fill:white;-fx-font-weight:bold;-fx-font-size:13px;"
                + "-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");

        // Summary block — sale + customer at a glance.
        javafx.scene.control.Label header =
                new javafx.scene.control.Label(
                        "Sale: " + full.getSaleNumber() + "  |  Customer: " + custDisplay
                        + "  |  Total: " + com.bralaria.pos.util.CurrencyUtil
                                                .format(full.getGrandTotal()));
        header.setStyle("-fx-font-size:13px;-fx-text-fill:#1A202C;-fx-font-weight:bold;");

        // What gets reversed — written for a non-technical cashier reading at speed.
        int itemCount = items.size();
        // Cash kept is amount paid less change. Example: 1000 paid with 200 change is 800.
        double cashReceived = Math.max(0, full.getAmountPaid() - full.getChangeReturned());
        StringBuilder impact = new StringBuilder();
        // The first line reports how many items go back to stock.
        impact.append("• Restore ").append(itemCount)
              .append(itemCount == 1 ? " item" : " items").append(" to stock.\n");
        // Registered customers get ledger reversal lines.
        if (custId > 0) {
            impact.append("• Reverse ")
                  .append(com.bralaria.pos.util.CurrencyUtil.format(full.getGrandTotal()))
                  .append(" from ").append(custDisplay).append("'s Khata (CR entry).\n");
            // Refund due is listed only when cash was actually kept.
            if (cashReceived > 0.005) {
                impact.append("• Record ")
                      .append(com.bralaria.pos.util.CurrencyUtil.format(cashReceived))
                      .append(" refund-due to ").append(custDisplay)
                      .append(" (DR entry).\n");
            }
        } else {
            // Walk-ins have no ledger; any cash must be refunded by hand.
            impact.append("• No customer ledger to reverse (walk-in sale).\n");
            if (cashReceived > 0.005) {
                impact.append("• You will need to refund ")
                      .append(com.bralaria.pos.util.CurrencyUtil.format(cashReceived))
                      .append(" in cash manually.\n");
            }
        }
        // Voiding keeps the record.
        impact.append("• Sale status will change to VOIDED. The sale record is kept for audit.");
        // The impact list as one wrapped label.
        javafx.scene.control.Label impactLabel =
                new javafx.scene.control.Label(impact.toString());
        impactLabel.setStyle("-fx-font-size:12px;-fx-text-fill:#34495e;");
        impactLabel.setWrapText(true);

        // Reason — mandatory.
        javafx.scene.control.Label reasonHeader =
                new javafx.scene.control.Label(
                        "Reason for void (required, min 5 characters):");
        // States the minimum length.
        reasonHeader.setStyle(
                "-fx-font-size:12px;-fx-text-fill:#2c3e50;-fx-font-weight:bold;");
        // Reason text area.
        javafx.scene.control.TextArea reasonArea =
                new javafx.scene.control.TextArea();
        reasonArea.setPromptText(
                "e.g. Customer changed mind, wrong items billed, duplicate entry...");
        // Three rows high.
        reasonArea.setPrefRowCount(3);
        reasonArea.setWrapText(true);

        // Header, separator, impact list and reason, top to bottom.
        javafx.scene.layout.VBox content = new javafx.scene.layout.VBox(10,
                header, new javafx.scene.control.Separator(), impactLabel,
                reasonHeader, reasonArea);
        content.setPadding(new javafx.geometry.Insets(14, 16, 8, 16));
        content.setPrefWidth(520);
        dialog.getDialogPane().setContent(content);

        // OK disabled until a real reason is typed.
        okBtn.setDisable(true);
        // OK stays disabled until the trimmed reason has at least 5 characters.
        reasonArea.textProperty().addListener((obs, oldV, newV) ->
                okBtn.setDisable(newV == null || newV.trim().length() < 5));

        // OK returns the trimmed reason.
        dialog.setResultConverter(bt ->
                bt == javafx.scene.control.ButtonType.OK ? reasonArea.getText().trim() : null);

        // Runs the void after confirmation.
        dialog.showAndWait().ifPresent(reason -> {
            // The user id is read on the UI thread before the worker starts.
            int userId = SessionManager.getInstance().getCurrentUser().getId();
            // The void runs on a background thread, with results reported on the UI thread.
            Thread t = new Thread(() -> {
                try {
                    // Void first, then best-effort cascade to installment plans.
                    saleService.voidSale(full.getId(), reason, userId);
                    // Installment cancellation follows the void and logs its own failures.
                    cascadeVoidToInstallmentPlans(full, reason, userId);
                    // Success message and history reload on the UI thread.
                    Platform.runLater(() -> {
                        showInfo("Sale " + full.getSaleNumber() + " voided.");
                        filterHistory();
                    });
                } catch (com.bralaria.pos.exception.AppException ae) {
                    // Application errors carry a message for the user.
                    Platform.runLater(() -> showAlert(ae.getUserMessage()));
                } catch (Exception ex) {
                    // Any other failure shows a generic message.
                    Platform.runLater(() -> showAlert(
                            "Could not void sale. Please try again."));
                }
            }, "void-sale-" + full.getId());
            // A daemon thread does not keep the application alive on exit.
            t.setDaemon(true);
            t.start();
        });
    }

    /**
     * Cancels any ACTIVE installment plan tied to this sale. Failures are logged,
     * not thrown. No-op if installments are disabled.
     */
    private void cascadeVoidToInstallmentPlans(Sale sale, String voidReason, int userId) {
        // All failures are caught and logged below.
        try {
            // A missing sale or non-positive id does nothing.
            if (sale == null || sale.getId() <= 0) return;
            // Nothing to do when installments are disabled.
            if (!AppConfig.getInstance().isInstallmentsEnabled()) return;
            InstallmentService svc = new InstallmentService();
            // Plans linked to this sale.
            java.util.List<InstallmentPlan> plans = svc.findBySale(sale.getId());
            if (plans == null || plans.isEmpty()) return;
            // Only active plans are cancelled.
            for (InstallmentPlan plan : plans) {
                if ("ACTIVE".equals(plan.getStatus())) {
                    // The cancellation reason quotes the void reason.
                    svc.cancelPlanSystem(plan.getId(),
                            "Sale voided: " + (voidReason != null ? voidReason : ""),
                            userId);
                    LOG.info(() -> "Auto-cancelled installment plan " + plan.getPlanNumber()
                            + " after sale " + sale.getSaleNumber() + " was voided");
                }
            }
        } catch (Exception ex) {
            // Logged as a warning; the void itself stands.
            LOG.log(Level.WARNING,
                    "Could not cascade void to installment plans for sale " + sale.getId(), ex);
        }
    }

    private void showReturnInfo(Sale s) {
        // Every return recorded for the sale.
        List<SaleReturn> returns = saleService.findReturnsBySaleId(s.getId());
        // Nothing to show without returns.
        if (returns.isEmpty()) {
            showInfo("No returns found for this sale.");
            return;
        }
        // Builds a plain-text history, one block per return.
        StringBuilder sb = new StringBuilder();
        // Each block starts with number, date, refund and reason.
        for (SaleReturn r : returns) {
            sb.append("Return: ").append(r.getReturnNumber())
                    .append("  |  Date: ").append(r.getReturnDate())
                    .append("  |  Refund: ").append(CurrencyUtil.format(r.getTotalRefund()))
                    .append("  |  Reason: ").append(r.getReason() != null ? r.getReason() : "—")
                    .append("\n");
            // Then one line per returned item.
            for (SaleReturnItem item : r.getItems()) {
                sb.append("   • ").append(item.getProductName())
                        .append(" x ").append(fmtQty(item.getQtyReturned()))
                        .append(" ").append(item.getUnit() != null ? item.getUnit() : "")
                        .append(" = ").append(CurrencyUtil.format(item.getSubtotal()))
                        .append("\n");
            }
            sb.append("\n");
        }
        // The total from the history row's sale.
        sb.append("Total Returned: ").append(CurrencyUtil.format(s.getTotalReturned()));

        String riSecStyle = "-fx-background-color:white;-fx-background-radius:10;"
                + "-fx-border-color:#E8ECF0;-fx-border-radius:10;-fx-border-width:1;"
                + "-fx-padding:14 16;"
                + "-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";
        // Read-only dialog with a close button.
        Dialog<Void> riDialog = new Dialog<>();
        riDialog.setTitle("Return Details — " + s.getSaleNumber());
        riDialog.setHeaderText(null);
        // Close is the only button.
        riDialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

        Label riHeader = new Label("Returns for " + s.getSaleNumber());
        riHeader.setStyle("-fx-font-weight:bold;-fx-font-size:14px;-fx-text-fill:#1A202C;");
        riHeader.setMaxWidth(Double.MAX_VALUE);

        // The text is read-only and wraps.
        TextArea ta = new TextArea(sb.toString());
        ta.setEditable(false); ta.setWrapText(true); ta.setPrefHeight(300);

        Label riSecHeader = new Label("Return History");
        riSecHeader.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#1A202C;"
                + "-fx-border-color:transparent transparent #E2E8F0 transparent;"
                + "-fx-border-width:0 0 1 0;-fx-padding:0 0 4 0;");
        riSecHeader.setMaxWidth(Double.MAX_VALUE);

        VBox riSection = new VBox(8, riSecHeader, ta);
        riSection.setStyle(riSecStyle);

        VBox riContent = new VBox(12, riHeader, riSection);
        riContent.setPadding(new Insets(12));
        riContent.setStyle("-fx-background-color:#F0F4F8;");

        ScrollPane riScroll = new ScrollPane(riContent);
        riScroll.setFitToWidth(true);
        riScroll.setStyle("-fx-background-color:#F0F4F8;-fx-border-color:transparent;");
        riDialog.getDialogPane().setContent(riScroll);
        riDialog.getDialogPane().setPrefWidth(520);
        riDialog.getDialogPane().setStyle("-fx-background-color:#F0F4F8;");
        // Blocks until closed.
        riDialog.showAndWait();
    }

    // --- Exchange Dialog ---

    private void exchangeSale(Sale s) {
        // Only completed sales can be exchanged.
        if (!"COMPLETED".equals(s.getStatus())) {
            showAlert("Only COMPLETED sales can be exchanged."); return;
        }
        // The sale is reloaded to get its items.
        Sale full = saleService.findById(s.getId());
        if (full == null) { showAlert("Could not load sale details."); return; }
        // A sale without items has nothing to exchange.
        List<SaleItem> items = full.getItems();
        if (items == null || items.isEmpty()) { showAlert("No items found in sale."); return; }

        // Load already returned and exchanged quantities per sale item
        Map<Integer, Double> returnedMap = saleService.getReturnedQtyBySaleItem(full.getId());
        // Exchanged quantities are loaded separately and added to returned ones below.
        Map<Integer, Double> exchangedMap = saleService.getExchangedQtyBySaleItem(full.getId());

        // The configured walk-in label.
        final String walkin = walkinLabel();
        String custDisplay = full.getCustomerName() != null ? full.getCustomerName() : walkin;
        // 0 for walk-in, which also decides whether partial payment is allowed.
        int custId = full.getCustomerId() != null ? full.getCustomerId() : 0;

        // Shared card style used across all 4 sections
        final String exSecStyle = "-fx-background-color:white;-fx-background-radius:10;"
            + "-fx-border-color:#E8ECF0;-fx-border-radius:10;-fx-border-width:1;"
            + "-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";

        // The dialog returns a SaleExchange or null.
        Dialog<SaleExchange> dialog = new Dialog<>();
        dialog.setTitle("Exchange \u2014 " + full.getSaleNumber());
        dialog.setHeaderText(null);
        // OK and Cancel.
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // OK becomes "Process Exchange".
        Button okBtn = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        okBtn.setText("Process Exchange");
        okBtn.setStyle("-fx-background-color:linear-gradient(to bottom,#F39C12,#E67E22);"
            + "-fx-text-fill:white;-fx-font-weight:bold;-fx-font-size:13px;"
            + "-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");

        // Sale info header with ledger note
        Label saleHeader = new Label("Sale: " + full.getSaleNumber()
            + "  |  Customer: " + custDisplay + "  |  Total: " + CurrencyUtil.format(full.getGrandTotal()));
        saleHeader.setStyle("-fx-font-size:13px;-fx-text-fill:#1A202C;-fx-font-weight:bold;");
        // Explains the ledger effect.
        Label ledgerHint = new Label(custId > 0
            ? "Customer ledger will be updated with difference amount."
            : "No ledger entry (" + walkin.toLowerCase() + " sale).");
        ledgerHint.setStyle("-fx-font-size:10px;-fx-text-fill:#7f8c8d;");

        // Returned items grid
        Label returnHeader = new Label("Items to Return");
        returnHeader.setStyle("-fx-font-size:13px;-fx-font-weight:bold;-fx-text-fill:#e74c3c;");
        // Grid of items that can be taken back.
        GridPane returnGrid = new GridPane();
        returnGrid.setHgap(10); returnGrid.setVgap(6); returnGrid.setPadding(new Insets(4, 0, 4, 0));

        // Six header columns.
        String[] retHeaders = {"Product", "Sold", "Ret/Ex", "Return Qty", "Rate", "Subtotal"};
        // Headers go in row 0.
        for (int col = 0; col < retHeaders.length; col++) {
            Label h = new Label(retHeaders[col]); h.setStyle("-fx-font-weight:bold;-fx-font-size:11px;");
            returnGrid.add(h, col, 0);
        }

        // Controls are kept in lists with the same index as the sale items.
        List<Spinner<Double>> retSpinners = new ArrayList<>();
        List<TextField> retRateFields = new ArrayList<>();
        List<Label> retSubLabels = new ArrayList<>();

        // One row per sale item, from row 1.
        for (int i = 0; i < items.size(); i++) {
            SaleItem item = items.get(i);
            double returned = returnedMap.getOrDefault(item.getId(), 0.0);
            double exchanged = exchangedMap.getOrDefault(item.getId(), 0.0);
            // What is left to take back. Example: 5 sold, 1 returned and 2 exchanged leave 2.
            double maxReturn = item.getQty() - returned - exchanged;

            Label nameLabel = new Label(item.getProductName()); nameLabel.setMaxWidth(160);
            Label soldLabel = new Label(fmtQty(item.getQty()));
            // Shows returned plus exchanged together.
            Label retLabel = new Label(fmtQty(returned + exchanged));
            if (returned + exchanged > 0) retLabel.setStyle("-fx-text-fill:#e67e22;-fx-font-weight:bold;");

            // The spinner's maximum is what is left.
            Spinner<Double> spinner = new Spinner<>(0.0, Math.max(0, maxReturn), 0.0, 1.0);
            spinner.setEditable(true); spinner.setPrefWidth(70);
            // Items with nothing left are disabled.
            spinner.setDisable(maxReturn < 0.001);

            // Starts at the sold unit price.
            TextField rateField = new TextField(CurrencyUtil.formatInput(item.getUnitPrice()));
            rateField.setPrefWidth(75); rateField.setStyle("-fx-font-size:11px;");
            rateField.setTextFormatter(InputValidator.numericFormatter());
            // Items with nothing left cannot have a rate edited.
            if (maxReturn < 0.001) rateField.setDisable(true);

            // Row subtotal, updated on each change.
            Label subLabel = new Label("0"); subLabel.setStyle("-fx-font-size:11px;-fx-text-fill:#e74c3c;");
            subLabel.setPrefWidth(70);

            // Kept in step with the items list.
            retSpinners.add(spinner); retRateFields.add(rateField); retSubLabels.add(subLabel);

            // The row's six cells.
            returnGrid.add(nameLabel, 0, i + 1);
            returnGrid.add(soldLabel, 1, i + 1);
            returnGrid.add(retLabel, 2, i + 1);
            returnGrid.add(spinner, 3, i + 1);
            returnGrid.add(rateField, 4, i + 1);
            returnGrid.add(subLabel, 5, i + 1);
        }

        // New items list
        Label newHeader = new Label("New Items (Exchange With)");
        newHeader.setStyle("-fx-font-size:13px;-fx-font-weight:bold;-fx-text-fill:#27ae60;");

        // New items to give in exchange.
        ObservableList<SaleExchangeItem> newItemsList = FXCollections.observableArrayList();
        // Table bound to the new-items list.
        TableView<SaleExchangeItem> newItemsTable = new TableView<>(newItemsList);
        newItemsTable.setPrefHeight(150);
        // Columns share the full width.
        newItemsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        newItemsTable.setPlaceholder(new Label("Add new items for exchange"));
        newItemsTable.getSelectionModel().clearSelection();

        // Read-only columns built from each exchange item.
        TableColumn<SaleExchangeItem, String> niColName = new TableColumn<>("Product");
        niColName.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().getProductName()));
        TableColumn<SaleExchangeItem, String> niColQty = new TableColumn<>("Qty");
        // Quantity formatted as in the rest of the screen.
        niColQty.setCellValueFactory(d -> new SimpleStringProperty(fmtQty(d.getValue().getQty())));
        niColQty.setPrefWidth(50);
        TableColumn<SaleExchangeItem, String> niColUnit = new TableColumn<>("Unit");
        niColUnit.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().getUnit()));
        niColUnit.setPrefWidth(50);
        TableColumn<SaleExchangeItem, String> niColRate = new TableColumn<>("Rate");
        niColRate.setCellValueFactory(d -> new SimpleStringProperty(CurrencyUtil.format(d.getValue().getUnitPrice())));
        niColRate.setPrefWidth(70);
        TableColumn<SaleExchangeItem, String> niColSub = new TableColumn<>("Subtotal");
        niColSub.setCellValueFactory(d -> new SimpleStringProperty(CurrencyUtil.format(d.getValue().getSubtotal())));
        niColSub.setPrefWidth(70);
        // Column of remove buttons.
        TableColumn<SaleExchangeItem, String> niColRemove = new TableColumn<>("");
        niColRemove.setPrefWidth(50);
        // One remove button per cell.
        niColRemove.setCellFactory(c -> new TableCell<>() {
            private final Button removeBtn = new Button("X");
            { removeBtn.setStyle("-fx-font-size:10px;-fx-text-fill:#e74c3c;-fx-padding:2 6;"); }
            @Override protected void updateItem(String s, boolean empty) {
                super.updateItem(s, empty);
                if (empty) { setGraphic(null); return; }
                // The handler is rebound on each render so it removes the row the cell currently
                // shows.
                removeBtn.setOnAction(e -> {
                    newItemsTable.getSelectionModel().clearSelection();
                    newItemsList.remove(getIndex());
                });
                setGraphic(removeBtn);
            }
        });
        // All six columns in order.
        newItemsTable.getColumns().addAll(niColName, niColQty, niColUnit, niColRate, niColSub, niColRemove);

        // Add new item row with a searchable product combo
        ComboBox<Product> newProductCombo = new ComboBox<>();
        // Editable for typing a search.
        newProductCombo.setEditable(true);
        newProductCombo.setPromptText("Search product...");
        newProductCombo.setPrefWidth(180);
        newProductCombo.setStyle("-fx-font-size:11px;");
        // Uses the loaded product list, or fetches it if the initial load has not finished.
        List<Product> activeProducts = allProducts != null ? allProducts : productService.findActiveProducts();
        // The full list to start with.
        newProductCombo.getItems().setAll(activeProducts);
        newProductCombo.setConverter(new StringConverter<>() {
            // Products show with their stock in brackets; typed text resolves only on an exact
            // match of that form.
            @Override public String toString(Product p) { return p == null ? "" : p.getNameEn() + " (" + fmtQty(p.getStockQty()) + ")"; }
            @Override public Product fromString(String s) {
                return activeProducts.stream().filter(p -> toString(p).equals(s)).findFirst().orElse(null);
            }
        });
        // Remembers the last chosen product for focus loss.
        final Product[] lastSelectedProduct = {null};
        final boolean[] newRestoring = {false};
        // Only non-null values are remembered.
        newProductCombo.valueProperty().addListener((obs, o, n) -> {
            if (n != null) lastSelectedProduct[0] = n;
        });
        // Filters on each text change.
        newProductCombo.getEditor().textProperty().addListener((obs, oldVal, newVal) -> {
            if (newRestoring[0]) return;
            Product current = newProductCombo.getValue();
            // Text equal to the selected product's form means a selection was just committed.
            if (current != null && newProductCombo.getConverter().toString(current).equals(newVal)) return;
            // Deferred to a later pulse.
            Platform.runLater(() -> {
                if (newRestoring[0]) return;
                // The search is trimmed and lower-cased.
                String lower = newVal == null ? "" : newVal.trim().toLowerCase();
                List<Product> filtered = lower.isEmpty() ? activeProducts
                    : activeProducts.stream().filter(p ->
                        p.getNameEn().toLowerCase().contains(lower)
                        || (p.getProductCode() != null && p.getProductCode().toLowerCase().contains(lower))
                        || (p.getSku() != null && p.getSku().toLowerCase().contains(lower))).toList();
                // The flag stops the rebuild from retriggering the filter.
                newRestoring[0] = true;
                newProductCombo.getItems().setAll(filtered);
                newRestoring[0] = false;
                // The popup opens only while focused, with matches, for a non-empty search.
                if (!filtered.isEmpty() && !lower.isEmpty() && newProductCombo.isFocused() && !newProductCombo.isShowing())
                    newProductCombo.show();
            });
        });
        // On focus loss the last chosen product and its text are restored.
        newProductCombo.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            if (!isFocused && lastSelectedProduct[0] != null) {
                newRestoring[0] = true;
                newProductCombo.getItems().setAll(activeProducts);
                newProductCombo.setValue(lastSelectedProduct[0]);
                newProductCombo.getEditor().setText(newProductCombo.getConverter().toString(lastSelectedProduct[0]));
                newRestoring[0] = false;
            }
        });
        // Quantity defaults to 1.
        TextField newQtyField = new TextField("1"); newQtyField.setPrefWidth(50); newQtyField.setStyle("-fx-font-size:11px;");
        newQtyField.setTextFormatter(InputValidator.numericFormatter());
        // Rate starts empty until a product is chosen.
        TextField newRateField = new TextField(); newRateField.setPrefWidth(75); newRateField.setPromptText("Rate");
        newRateField.setStyle("-fx-font-size:11px;"); newRateField.setTextFormatter(InputValidator.numericFormatter());

        // Auto-fill rate when new product is selected
        newProductCombo.setOnAction(e -> {
            // Choosing a product fills its selling price as the rate.
            Product p = newProductCombo.getValue();
            if (p != null) newRateField.setText(CurrencyUtil.formatInput(p.getSellingPrice()));
        });

        // Adds the chosen product to the new-items list.
        Button addNewBtn = new Button("Add");
        addNewBtn.setStyle("-fx-font-size:11px;-fx-background-color:#27ae60;-fx-text-fill:white;-fx-background-radius:4;");
        // Product, quantity, rate and add button in one row.
        HBox addRow = new HBox(6, newProductCombo, newQtyField, newRateField, addNewBtn);
        addRow.setAlignment(Pos.CENTER_LEFT);

        // Totals + payment section styled card added to content below
        Label retTotalLabel = new Label("Returned: 0");
        // Return total caption.
        retTotalLabel.setStyle("-fx-font-size:13px;-fx-font-weight:bold;-fx-text-fill:#e74c3c;");
        Label newTotalLabel = new Label("New Items: 0");
        newTotalLabel.setStyle("-fx-font-size:13px;-fx-font-weight:bold;-fx-text-fill:#27ae60;");
        Label diffLabel = new Label("Difference: 0");
        diffLabel.setStyle("-fx-font-size:15px;-fx-font-weight:bold;");

        // Only CASH and CREDIT are offered for the difference.
        ComboBox<String> exPaymentCombo = new ComboBox<>();
        exPaymentCombo.getItems().addAll("CASH", "CREDIT");
        exPaymentCombo.setValue("CASH");
        exPaymentCombo.setPrefWidth(100);
        exPaymentCombo.setStyle("-fx-font-size:11px;");
        Label payLabel = new Label("Payment:");
        payLabel.setStyle("-fx-font-size:11px;");
        // Amount paid for the difference.
        TextField exAmountPaid = new TextField();
        exAmountPaid.setPromptText("Amount paid");
        exAmountPaid.setPrefWidth(100);
        exAmountPaid.setStyle("-fx-font-size:11px;");
        exAmountPaid.setTextFormatter(InputValidator.numericFormatter());
        // Payment row.
        HBox paymentRow = new HBox(8, payLabel, exPaymentCombo, exAmountPaid);
        paymentRow.setAlignment(Pos.CENTER_LEFT);
        // Shown only when the customer owes money.
        paymentRow.setVisible(false);
        paymentRow.setManaged(false);

        // Recalculate totals
        Runnable updateTotals = () -> {
            // Recomputes totals and the difference. Example: 2 returned at 100 is 200; new items
            // 250 give a difference of 50, so the customer pays 50 and the amount field is filled
            // with "50".
            double retTotal = 0;
            for (int i = 0; i < items.size(); i++) {
                double qty = retSpinners.get(i).getValue();
                double rate;
                try { rate = Double.parseDouble(retRateFields.get(i).getText().trim().replace(",", "")); }
                catch (Exception ex) { rate = 0; }
                double sub = qty * rate;
                retSubLabels.get(i).setText(sub > 0 ? CurrencyUtil.format(sub) : "0");
                retTotal += sub;
            }
            // New items total from their subtotals.
            double nTotal = newItemsList.stream().mapToDouble(SaleExchangeItem::getSubtotal).sum();
            // Positive means the customer pays, negative means the customer is owed.
            double diff = nTotal - retTotal;
            retTotalLabel.setText("Returned: " + CurrencyUtil.format(retTotal));
            newTotalLabel.setText("New Items: " + CurrencyUtil.format(nTotal));

            // Half a cent either way counts as even.
            if (diff > 0.005) {
                diffLabel.setText("Customer Pays: " + CurrencyUtil.format(diff));
                diffLabel.setStyle("-fx-font-size:15px;-fx-font-weight:bold;-fx-text-fill:#e74c3c;");
                paymentRow.setVisible(true); paymentRow.setManaged(true);
                // The amount paid is refilled with the rounded difference on each change.
                exAmountPaid.setText(String.format("%.0f", diff));
            } else if (diff < -0.005) {
                // Credit for the customer, shown as a positive amount.
                diffLabel.setText("Customer Credit: " + CurrencyUtil.format(Math.abs(diff)));
                diffLabel.setStyle("-fx-font-size:15px;-fx-font-weight:bold;-fx-text-fill:#2980b9;");
                paymentRow.setVisible(false); paymentRow.setManaged(false);
            } else {
                // Even exchange hides the payment row.
                diffLabel.setText("Even Exchange");
                diffLabel.setStyle("-fx-font-size:15px;-fx-font-weight:bold;-fx-text-fill:#27ae60;");
                paymentRow.setVisible(false); paymentRow.setManaged(false);
            }
        };

        // Quantity and rate changes refresh the totals.
        for (int i = 0; i < items.size(); i++) {
            retSpinners.get(i).valueProperty().addListener((obs, o, n) -> updateTotals.run());
            retRateFields.get(i).textProperty().addListener((obs, o, n) -> updateTotals.run());
        }
        // Adding or removing new items refreshes the totals.
        newItemsList.addListener((ListChangeListener<Object>) c -> updateTotals.run());

        // Add new item action
        addNewBtn.setOnAction(e -> {
            // A product must be chosen.
            Product p = newProductCombo.getValue();
            if (p == null) { showAlert("Select a product."); return; }
            double qty;
            // Commas are stripped before parsing.
            try { qty = Double.parseDouble(newQtyField.getText().trim().replace(",", "")); }
            catch (Exception ex) { showAlert("Invalid quantity."); return; }
            // Zero or negative quantities are refused.
            if (qty <= 0) { showAlert("Quantity must be > 0."); return; }

            // A new item that exceeds stock may only be sold below stock when
            // negative-stock sales are enabled and the user confirms it.
            boolean exchangeBelowStock = false;
            // Stock is compared directly with the typed quantity, as new items are added in the
            // product's base unit.
            if (qty > p.getStockQty()) {
                // Going below stock needs negative-stock sales enabled.
                boolean allowed = AppConfig.getInstance().isNegativeStockSaleEnabled();
                if (!allowed) {
                    showAlert("Insufficient stock. Available: " + fmtQty(p.getStockQty())); return;
                }
                // Asked with a factor of 1 and no advance option, so only below stock or cancel
                // can be chosen.
                UnderStockChoice choice = askUnderStockChoice(p, qty, p.getUnit(), 1, false);
                if (choice == UnderStockChoice.CANCEL) return;
                // Confirmed lines are marked below stock.
                exchangeBelowStock = true;
            }
            double rate;
            // Commas are stripped before parsing.
            try { rate = Double.parseDouble(newRateField.getText().trim().replace(",", "")); }
            catch (Exception ex) { showAlert("Invalid rate."); return; }
            // Zero or negative rates are refused.
            if (rate <= 0) { showAlert("Rate must be > 0."); return; }

            // A new exchange item in the product's base unit.
            SaleExchangeItem ni = new SaleExchangeItem();
            // Marked as a new item rather than a returned one.
            ni.setItemType("NEW");
            ni.setProductId(p.getId());
            ni.setProductName(p.getNameEn());
            ni.setUnit(p.getUnit());
            ni.setQty(qty);
            ni.setUnitPrice(rate);
            // Purchase price copied from the product.
            ni.setPurchasePrice(p.getPurchasePrice());
            // Subtotal is quantity × rate.
            ni.setSubtotal(qty * rate);
            if (exchangeBelowStock) ni.setSoldBelowStock(true);
            // Adding fires the list listener, which refreshes the totals.
            newItemsList.add(ni);

            // The entry row is reset for the next item.
            newProductCombo.setValue(null);
            newProductCombo.getEditor().clear();
            newProductCombo.getItems().setAll(activeProducts);
            newQtyField.setText("1");
            newRateField.clear();
        });

        // ===============================================================
        // DIALOG LAYOUT — 4 sections, card design
        // ===============================================================

        // Reason & notes
        ComboBox<String> reasonCombo = new ComboBox<>();
        // Common reasons; free text is allowed too.
        reasonCombo.getItems().addAll("Product Exchange", "Size/Variant Change",
            "Damaged/Defective", "Customer Preference", "Other");
        // Editable so any reason can be typed.
        reasonCombo.setEditable(true);
        reasonCombo.setPromptText("Select or type reason...");
        reasonCombo.setPrefWidth(300);
        TextField notesField = new TextField();
        notesField.setPromptText("Additional notes (optional)");

        // Build 4 sections as separate cards
        VBox exInfoCard = new VBox(6, saleHeader, ledgerHint); exInfoCard.setStyle(exSecStyle);

        // Return card header.
        Label retSecHeader = new Label("Items to Return");
        retSecHeader.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#E74C3C;"
            + "-fx-border-color:transparent transparent #E2E8F0 transparent;-fx-border-width:0 0 1 0;-fx-padding:0 0 4 0;");
        retSecHeader.setMaxWidth(Double.MAX_VALUE);
        // Return card with its grid.
        VBox returnCard = new VBox(8, retSecHeader, returnGrid);
        returnCard.setStyle(exSecStyle);

        Label newSecHeader = new Label("New Items (Exchange With)");
        newSecHeader.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#27AE60;"
            + "-fx-border-color:transparent transparent #E2E8F0 transparent;-fx-border-width:0 0 1 0;-fx-padding:0 0 4 0;");
        newSecHeader.setMaxWidth(Double.MAX_VALUE);
        // New-items card with the entry row and table.
        VBox newItemsCard = new VBox(8, newSecHeader, addRow, newItemsTable);
        newItemsCard.setStyle(exSecStyle);

        Label sumSecHeader = new Label("Summary & Payment");
        sumSecHeader.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#1A202C;"
            + "-fx-border-color:transparent transparent #E2E8F0 transparent;-fx-border-width:0 0 1 0;-fx-padding:0 0 4 0;");
        sumSecHeader.setMaxWidth(Double.MAX_VALUE);
        // Summary card with totals, payment, reason and notes.
        VBox summaryCard = new VBox(8, sumSecHeader, retTotalLabel, newTotalLabel, diffLabel,
            paymentRow, reasonCombo, notesField);
        summaryCard.setStyle(exSecStyle);

        // All four cards stacked.
        VBox content = new VBox(12, exInfoCard, returnCard, newItemsCard, summaryCard);
        content.setPadding(new Insets(12));
        content.setStyle("-fx-background-color:#F0F4F8;");

        // Scrolls when the content is tall.
        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setPrefHeight(550);
        scroll.setStyle("-fx-background-color:#F0F4F8;-fx-border-color:transparent;");
        dialog.getDialogPane().setContent(scroll);
        dialog.getDialogPane().setPrefWidth(700);
        dialog.getDialogPane().setStyle("-fx-background-color:#F0F4F8;");

        // Validation
        okBtn.addEventFilter(ActionEvent.ACTION, event -> {
            // The filter consumes OK to keep the dialog open when validation fails.
            boolean hasReturn = retSpinners.stream().anyMatch(sp -> sp.getValue() > 0.001);
            if (!hasReturn) { showAlert("Select at least one item to return."); event.consume(); return; }
            // At least one new item is required.
            if (newItemsList.isEmpty()) { showAlert("Add at least one new item for exchange."); event.consume(); return; }
            String reason = reasonCombo.getValue();
            // A reason is required.
            if (reason == null || reason.trim().isEmpty()) { showAlert("Please enter a reason."); event.consume(); return; }
            // Validate return rates
            for (int i = 0; i < items.size(); i++) {
                // Only rows with a return quantity need a positive rate.
                if (retSpinners.get(i).getValue() > 0.001) {
                    double rate;
                    try { rate = Double.parseDouble(retRateFields.get(i).getText().trim().replace(",", "")); }
                    catch (Exception ex) { rate = 0; }
                    if (rate <= 0) { showAlert("Rate for '" + items.get(i).getProductName() + "' must be > 0."); event.consume(); return; }
                }
            }
            // Walk-in: must pay full if customer pays
            {
                // The totals are recomputed here for the walk-in payment check.
                double retTotal = 0;
                for (int i = 0; i < items.size(); i++) {
                    double qty = retSpinners.get(i).getValue();
                    double rate;
                    try { rate = Double.parseDouble(retRateFields.get(i).getText().trim().replace(",", "")); }
                    catch (Exception ex) { rate = 0; }
                    retTotal += qty * rate;
                }
                // New items total.
                double nTotal = newItemsList.stream().mapToDouble(SaleExchangeItem::getSubtotal).sum();
                // Positive means the customer pays.
                double diff = nTotal - retTotal;
                // The payment check applies only when the customer owes money.
                if (diff > 0.005) {
                    double paid;
                    // CREDIT pays nothing now, as the result below records.
                    try { paid = "CREDIT".equals(exPaymentCombo.getValue()) ? 0
                            : Double.parseDouble(exAmountPaid.getText().trim().replace(",", "")); }
                    catch (Exception ex) { paid = 0; }
                    // Walk-ins must pay at least the difference, while registered customers may
                    // pay less. Example: a difference of 50 with a walk-in paying 30 is refused.
                    if (paid < diff - 0.005 && custId <= 0) {
                        showAlert("Walk-in customer must pay full amount: " + CurrencyUtil.format(diff));
                        event.consume();
                    }
                }
            }
        });

        // Builds the exchange from the dialog values.
        dialog.setResultConverter(bt -> {
            // Anything but OK gives null.
            if (bt != ButtonType.OK) return null;

            // Linked to the original sale.
            SaleExchange exchange = new SaleExchange();
            exchange.setOriginalSaleId(full.getId());
            String reason = reasonCombo.getValue();
            exchange.setReason(reason != null ? reason.trim() : "");
            exchange.setNotes(notesField.getText().trim());

            // Add returned items
            for (int i = 0; i < items.size(); i++) {
                // One returned item per row with a quantity.
                double qty = retSpinners.get(i).getValue();
                // Rows with nothing returned are skipped.
                if (qty > 0.001) {
                    SaleItem item = items.get(i);
                    double rate;
                    // Falls back to the sold price if the rate cannot be parsed.
                    try { rate = Double.parseDouble(retRateFields.get(i).getText().trim().replace(",", "")); }
                    catch (Exception ex) { rate = item.getUnitPrice(); }

                    // Returned items copy identifiers and prices from the sold item.
                    SaleExchangeItem ri = new SaleExchangeItem();
                    // Marked as returned rather than new.
                    ri.setItemType("RETURNED");
                    ri.setSaleItemId(item.getId());
                    ri.setProductId(item.getProductId());
                    ri.setProductName(item.getProductName());
                    ri.setUnit(item.getUnit());
                    ri.setQty(qty);
                    ri.setUnitPrice(rate);
                    ri.setPurchasePrice(item.getPurchasePrice());
                    // Subtotal is quantity × rate.
                    ri.setSubtotal(qty * rate);
                    exchange.getItems().add(ri);
                }
            }

            // Add new items
            exchange.getItems().addAll(newItemsList);

            // Payment
            double retTotal = exchange.getReturnedItems().stream().mapToDouble(SaleExchangeItem::getSubtotal).sum();
            // New items total.
            double nTotal = exchange.getNewItems().stream().mapToDouble(SaleExchangeItem::getSubtotal).sum();
            // Positive means the customer pays.
            double diff = nTotal - retTotal;
            // The chosen method is stored in every case.
            exchange.setPaymentMethod(exPaymentCombo.getValue());
            // An amount paid is stored only when the customer owes money, and CREDIT records 0.
            if (diff > 0.005) {
                double paid;
                try { paid = Double.parseDouble(exAmountPaid.getText().trim().replace(",", "")); }
                catch (Exception ex) { paid = 0; }
                exchange.setAmountPaid("CREDIT".equals(exPaymentCombo.getValue()) ? 0 : paid);
            }

            return exchange;
        });

        // Processes the exchange when the dialog produced one.
        dialog.showAndWait().ifPresent(exchange -> {
            // Saved against the current user.
            int result = saleService.processExchange(exchange, full,
                SessionManager.getInstance().getCurrentUser().getId());
            // A positive result means success.
            if (result > 0) {
                // Difference as recorded on the exchange.
                double diff = exchange.getDifference();
                // Describes who pays, with half a cent counting as even.
                String diffStr = diff > 0.005 ? "Customer pays: " + CurrencyUtil.format(diff)
                    : diff < -0.005 ? "Customer credit: " + CurrencyUtil.format(Math.abs(diff))
                    : "Even exchange";
                showInfo("Exchange " + exchange.getExchangeNumber() + " processed. " + diffStr);
                // The updated sale is reopened as an invoice.
                Sale updated = saleService.findById(full.getId());
                if (updated != null) viewInvoice(updated);
                // Reloads history with the filters reset.
                filterHistory();
            } else {
                showAlert("Failed to process exchange.");
            }
        });
    }

    /**
     * Configurable walk-in label with an English default.
     */
    private String walkinLabel() { return AppConfig.getInstance().get("pos.walkin.label", "Walk-in"); }

    // ── Fulfill Advance Items ────────────────────────────────────────
    private void fulfillAdvanceSale(Sale s) {
        // The sale is reloaded to get its items.
        Sale full = saleService.findById(s.getId());
        if (full == null) { showAlert("Could not load sale details."); return; }

        List<SaleItem> advanceItems = full.getItems().stream()
                .filter(SaleItem::isAdvance)
                .toList();

        // Nothing to fulfil without advance items.
        if (advanceItems.isEmpty()) { showInfo("No advance items found."); return; }

        String fulfillSecStyle = "-fx-background-color:white;-fx-background-radius:10;-fx-border-color:#E8ECF0;-fx-border-radius:10;-fx-border-width:1;-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";
        // OK fulfils the chosen quantities.
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Fulfill Advance Items — " + full.getSaleNumber());
        dialog.setHeaderText(null);
        // OK and Cancel.
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        Label fulfillDesc = new Label("Mark items as fulfilled when stock is available and customer collects.");
        fulfillDesc.setStyle("-fx-font-size:12px;-fx-text-fill:#4A5568;");
        fulfillDesc.setWrapText(true);

        // Header row then one row per advance item.
        GridPane grid = new GridPane();
        grid.setHgap(10); grid.setVgap(6);
        grid.setPadding(new Insets(4, 0, 4, 0));

        // Five header labels added first.
        grid.add(new Label("Product"), 0, 0);
        grid.add(new Label("Sold Qty"), 1, 0);
        grid.add(new Label("Fulfilled"), 2, 0);
        grid.add(new Label("Status"), 3, 0);
        grid.add(new Label("Fulfill Qty"), 4, 0);
        // Headers are styled by child index, which holds because they were added before any rows.
        for (int col = 0; col <= 4; col++) {
            Label h = (Label) grid.getChildren().get(col);
            h.setStyle("-fx-font-weight:bold;-fx-font-size:11px;-fx-text-fill:#4A5568;");
        }

        // One spinner per advance item.
        List<Spinner<Double>> spinners = new java.util.ArrayList<>();
        for (int i = 0; i < advanceItems.size(); i++) {
            SaleItem item = advanceItems.get(i);
            // What is left to hand over. Example: 5 sold with 2 fulfilled leaves 3, which the
            // spinner starts at.
            double remaining = item.getQty() - item.getFulfilledQty();
            Label nameLabel = new Label(item.getProductName());
            nameLabel.setMaxWidth(180);
            Label qtyLabel = new Label(fmtQty(item.getQty()));
            Label fulfilledLabel = new Label(fmtQty(item.getFulfilledQty()));
            Label statusLabel = new Label(item.getFulfillmentStatus());
            // Fulfilled items in green, others in purple.
            statusLabel.setStyle("FULFILLED".equals(item.getFulfillmentStatus())
                    ? "-fx-text-fill:#27ae60;-fx-font-weight:bold;"
                    : "-fx-text-fill:#8e44ad;-fx-font-weight:bold;");

            // Spinner from 0 to what is left, starting at what is left.
            Spinner<Double> spinner = new Spinner<>(0.0, Math.max(0, remaining), remaining, 1.0);
            spinner.setEditable(true);
            spinner.setPrefWidth(80);
            // Items with nothing left are disabled.
            spinner.setDisable(remaining < 0.001);
            spinners.add(spinner);

            grid.add(nameLabel, 0, i + 1);
            grid.add(qtyLabel, 1, i + 1);
            grid.add(fulfilledLabel, 2, i + 1);
            grid.add(statusLabel, 3, i + 1);
            grid.add(spinner, 4, i + 1);
        }

        Label fulfillHeader = new Label("Advance Items");
        fulfillHeader.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#1A202C;-fx-border-color:transparent transparent #E2E8F0 transparent;-fx-border-width:0 0 1 0;-fx-padding:0 0 4 0;");
        fulfillHeader.setMaxWidth(Double.MAX_VALUE);
        VBox fulfillCard = new VBox(8, fulfillHeader, grid);
        fulfillCard.setStyle(fulfillSecStyle);

        VBox fulfillContent = new VBox(12, fulfillDesc, fulfillCard);
        fulfillContent.setPadding(new Insets(12));
        fulfillContent.setStyle("-fx-background-color:#F0F4F8;");

        ScrollPane scroll = new ScrollPane(fulfillContent);
        scroll.setFitToWidth(true);
        scroll.setPrefHeight(300);
        scroll.setStyle("-fx-background-color:#F0F4F8;-fx-border-color:transparent;");

        dialog.getDialogPane().setContent(scroll);
        dialog.getDialogPane().setPrefWidth(550);
        dialog.getDialogPane().setStyle("-fx-background-color:#F0F4F8;");

        // OK becomes "Fulfill".
        Button fulfillOkBtn = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        fulfillOkBtn.setText("Fulfill");
        fulfillOkBtn.setStyle("-fx-background-color:linear-gradient(to bottom,#2ECC71,#27AE60);-fx-text-fill:white;-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");

        // Blocks until closed.
        Optional<ButtonType> result = dialog.showAndWait();
        // Only OK applies changes.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            // Tracks whether any item was updated.
            boolean anyUpdated = false;
            for (int i = 0; i < advanceItems.size(); i++) {
                double fulfillQty = spinners.get(i).getValue();
                // Rows left at zero are skipped.
                if (fulfillQty > 0.001) {
                    SaleItem item = advanceItems.get(i);
                    // The stored figure is cumulative. Example: 2 already fulfilled plus 3 now
                    // gives 5.
                    double newFulfilled = item.getFulfilledQty() + fulfillQty;
                    // Saves the new fulfilled total for the item.
                    saleService.fulfillAdvanceItem(item.getId(), newFulfilled);
                    anyUpdated = true;
                }
            }
            // History reloads only when something changed.
            if (anyUpdated) {
                showInfo("Advance items fulfilled successfully.");
                filterHistory();
            }
        }
    }

    // ── Exchange Info Popup ─────────────────────────────────────────
    private void showExchangeInfo(Sale s) {
        // Every exchange recorded for the sale.
        List<SaleExchange> exchanges = saleService.findExchangesBySaleId(s.getId());
        // Nothing to show without exchanges.
        if (exchanges.isEmpty()) {
            showInfo("No exchanges found for this sale.");
            return;
        }
        // Builds a plain-text history, one block per exchange.
        StringBuilder sb = new StringBuilder();
        // Each block starts with number and date.
        for (SaleExchange ex : exchanges) {
            sb.append("Exchange: ").append(ex.getExchangeNumber())
              .append("  |  Date: ").append(ex.getExchangeDate()).append("\n");
            sb.append("  Returned Items (").append(CurrencyUtil.format(ex.getReturnedTotal())).append("):\n");
            // Returned items prefixed with "-".
            for (SaleExchangeItem item : ex.getReturnedItems()) {
                sb.append("   - ").append(item.getProductName())
                  .append(" x ").append(fmtQty(item.getQty()))
                  .append(" @ ").append(CurrencyUtil.format(item.getUnitPrice()))
                  .append(" = ").append(CurrencyUtil.format(item.getSubtotal())).append("\n");
            }
            sb.append("  New Items (").append(CurrencyUtil.format(ex.getNewTotal())).append("):\n");
            // New items prefixed with "+".
            for (SaleExchangeItem item : ex.getNewItems()) {
                sb.append("   + ").append(item.getProductName())
                  .append(" x ").append(fmtQty(item.getQty()))
                  .append(" @ ").append(CurrencyUtil.format(item.getUnitPrice()))
                  .append(" = ").append(CurrencyUtil.format(item.getSubtotal())).append("\n");
            }
            // Positive means the customer paid, negative means credit, within half a cent of even.
            double diff = ex.getDifference();
            if (diff > 0.005)
                sb.append("  Difference: Customer paid ").append(CurrencyUtil.format(diff));
            else if (diff < -0.005)
                sb.append("  Difference: Customer credit ").append(CurrencyUtil.format(Math.abs(diff)));
            else
                sb.append("  Difference: Even exchange");
            // A blank line between exchanges.
            sb.append("\n\n");
        }
        String eiSecStyle = "-fx-background-color:white;-fx-background-radius:10;-fx-border-color:#E8ECF0;-fx-border-radius:10;-fx-border-width:1;-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";
        // Read-only dialog with a close button.
        Dialog<Void> eiDialog = new Dialog<>();
        eiDialog.setTitle("Exchange Details — " + s.getSaleNumber());
        eiDialog.setHeaderText(null);
        eiDialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

        Label eiHeader = new Label("Exchanges for " + s.getSaleNumber());
        eiHeader.setStyle("-fx-font-weight:bold;-fx-font-size:14px;-fx-text-fill:#1A202C;");
        eiHeader.setMaxWidth(Double.MAX_VALUE);

        // The text is read-only and wraps.
        TextArea ta = new TextArea(sb.toString());
        ta.setEditable(false);
        ta.setWrapText(true);
        ta.setPrefHeight(350);

        Label eiSecHeader = new Label("Exchange History");
        eiSecHeader.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#1A202C;-fx-border-color:transparent transparent #E2E8F0 transparent;-fx-border-width:0 0 1 0;-fx-padding:0 0 4 0;");
        eiSecHeader.setMaxWidth(Double.MAX_VALUE);
        VBox eiSection = new VBox(8, eiSecHeader, ta);
        eiSection.setStyle(eiSecStyle);

        VBox eiContent = new VBox(12, eiHeader, eiSection);
        eiContent.setPadding(new Insets(12));
        eiContent.setStyle("-fx-background-color:#F0F4F8;");

        ScrollPane eiScroll = new ScrollPane(eiContent);
        eiScroll.setFitToWidth(true);
        eiScroll.setStyle("-fx-background-color:#F0F4F8;-fx-border-color:transparent;");

        eiDialog.getDialogPane().setContent(eiScroll);
        eiDialog.getDialogPane().setPrefWidth(550);
        eiDialog.getDialogPane().setStyle("-fx-background-color:#F0F4F8;");
        // Blocks until closed.
        eiDialog.showAndWait();
    }

    // ── Helpers ────────────────────────────────────────────────────
    private String fmtQty(double qty) {
        // Quantity formatting shared across the screen.
        return QtyUtil.format(qty);
    }

    /**
     * Export menu shared by the receipt and invoice dialogs.
     */
    private MenuButton buildDownloadMenu(WebView webView, String saleNumber, Stage owner) {
        MenuItem pdfItem = new MenuItem("PDF");
        IconHelper.setMenuItemIcon(pdfItem,
                "M14 2H6c-1.1 0-2 .9-2 2v16c0 1.1.9 2 2 2h12c1.1 0 2-.9 2-2V8l-6-6zm-1 2l5 5h-5V4zM6 20V4h6v7h6v9H6z");
        MenuItem imgItem = new MenuItem("Image (PNG)");
        IconHelper.setMenuItemIcon(imgItem,
                "M21 19V5c0-1.1-.9-2-2-2H5c-1.1 0-2 .9-2 2v14c0 1.1.9 2 2 2h14c1.1 0 2-.9 2-2zM8.5 13.5l2.5 3 3.5-4.5 4.5 6H5l3.5-4.5z");
        // Both items export from the preview.
        pdfItem.setOnAction(e -> PrintEngine.exportAsPdf(webView, saleNumber, owner));
        imgItem.setOnAction(e -> PrintEngine.exportAsImage(webView, saleNumber, owner));
        // Download button holding both items.
        MenuButton btn = new MenuButton("Download", IconHelper.white("M19 9h-4V3H9v6H5l7 7 7-7zM5 18v2h14v-2H5z", 14), pdfItem, imgItem);
        btn.setStyle("-fx-background-color:#2980b9;-fx-text-fill:white;-fx-font-size:13px;-fx-padding:10 18;-fx-background-radius:6;-fx-cursor:hand;");
        return btn;
    }

    /**
     * Modal warning that blocks until dismissed.
     */
    private void showAlert(String msg) {
        new Alert(Alert.AlertType.WARNING, msg, ButtonType.OK).showAndWait();
    }
    /**
     * Modal information that blocks until dismissed.
     */
    private void showInfo(String msg) {
        new Alert(Alert.AlertType.INFORMATION, msg, ButtonType.OK).showAndWait();
    }

    // ── ShortcutAware ──────────────────────────────────────────────

    @Override public void onShortcutSearch() { productCombo.requestFocus(); productCombo.show(); }
    /**
     * Clears the cart without confirmation.
     */
    @Override public void onShortcutClearCart() { clearCart(); }
    /**
     * Acts only on the new-sale tab.
     */
    @Override public void onShortcutFocusCustomer() {
        if (salesTabs.getSelectionModel().getSelectedItem() == tabNewSale) {
            customerCombo.requestFocus(); customerCombo.show();
        }
    }
    /**
     * Acts only on the new-sale tab.
     */
    @Override public void onShortcutFocusProduct() {
        if (salesTabs.getSelectionModel().getSelectedItem() == tabNewSale) {
            productCombo.requestFocus(); productCombo.show();
        }
    }
    /**
     * Acts only on the new-sale tab.
     */
    @Override public void onShortcutFocusQty() {
        if (salesTabs.getSelectionModel().getSelectedItem() == tabNewSale) {
            // Selects the quantity so typing replaces it.
            qtyField.requestFocus(); qtyField.selectAll();
        }
    }
    /**
     * Uses the selected history row, whichever tab is showing.
     */
    @Override public void onShortcutPrint() {
        Sale sel = historyTable.getSelectionModel().getSelectedItem();
        if (sel != null) {
            Sale full = saleService.findById(sel.getId());
            // Reloads the sale and prints it with no owner window.
            if (full != null) PrintEngine.printReceipt(full, null);
        }
    }
}
