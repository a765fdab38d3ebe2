package com.bralaria.pos.ui.controllers;

import com.bralaria.pos.app.SessionManager;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.dao.ProductUnitDao;
import com.bralaria.pos.dao.SaleTaxDao;
import com.bralaria.pos.dao.UserDao;
import com.bralaria.pos.i18n.I18n;
import com.bralaria.pos.model.Category;
import com.bralaria.pos.model.Customer;
import com.bralaria.pos.model.Product;
import com.bralaria.pos.model.ProductUnit;
import com.bralaria.pos.model.Sale;
import com.bralaria.pos.model.SaleItem;
import com.bralaria.pos.model.SaleTaxLine;
import com.bralaria.pos.model.User;
import com.bralaria.pos.service.CustomerService;
import com.bralaria.pos.service.ProductService;
import com.bralaria.pos.service.SaleService;
import com.bralaria.pos.service.TaxService;
import com.bralaria.pos.util.AmountField;
import com.bralaria.pos.util.DateFormatUtil;
import com.bralaria.pos.util.DateTimePickerHelper;
import com.bralaria.pos.util.IconHelper;
import com.bralaria.pos.util.InputValidator;
import com.bralaria.pos.util.LedgerHelper;
import com.bralaria.pos.util.ShortcutAware;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javafx.animation.PauseTransition;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Orientation;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class SalesController implements ShortcutAware {

    private static final Logger LOG = Logger.getLogger(SalesController.class.getName());

    @FXML private TabPane salesTabs;
    @FXML private Tab tabNewSale;
    @FXML private Tab tabSaleHistory;

    // Form controls — Create Sales tab
    @FXML private ComboBox<Customer> customerCombo;
    @FXML private ComboBox<Product> productCombo;
    @FXML private ComboBox<ProductUnit> unitCombo;
    @FXML private TextField qtyField;
    @FXML private TextField unitSellPriceField;
    @FXML private ComboBox<String> discountCombo;
    @FXML private TextField amountPaidField;
    @FXML private ComboBox<AmountField.Multiplier> amountMultiplierCombo;
    // Finance channel.
    @FXML private ComboBox<String> channelCombo;
    @FXML private TextArea channelDetailArea;
    @FXML private Label lblChannel;
    // Payment-method selector, distinct from the finance channelCombo.
    @FXML private ComboBox<String> paymentCombo;
    @FXML private Label lblSubtotal;
    @FXML private Label valSubtotal;
    @FXML private Label lblGrandTotal;
    @FXML private Label valGrandTotal;
    @FXML private VBox taxLinesBox;
    @FXML private Label lblChange;
    @FXML private Label valChange;
    @FXML private Label lblCustomer;
    @FXML private Label lblPayment;
    @FXML private Label lblOrderSummary;
    @FXML private Label lblFrom;
    @FXML private Label lblTo;
    @FXML private Label lblDiscount;
    @FXML private Label lblAmountPaid;
    @FXML private Label lblProductInfo;
    @FXML private Button btnAddToCart;
    @FXML private Button btnCompleteSale;
    @FXML private Button btnClearCart;
    @FXML private Button btnFilter;
    @FXML private CheckBox chkAdvanceSale;
    @FXML private CheckBox chkInstallmentPlan;
    @FXML private Button btnPrintSales;
    @FXML private Button btnExportPdf;
    @FXML private Button btnExportExcel;

    // Cart table
    @FXML private TableView<SaleItem> cartTable;
    @FXML private TableColumn<SaleItem, String> cartColProduct;
    @FXML private TableColumn<SaleItem, String> cartColUnit;
    @FXML private TableColumn<SaleItem, String> cartColRemove;
    @FXML private TableColumn<SaleItem, Double> cartColQty;
    @FXML private TableColumn<SaleItem, Double> cartColPrice;
    @FXML private TableColumn<SaleItem, Double> cartColDisc;
    @FXML private TableColumn<SaleItem, Double> cartColSubtotal;

    // Sale history table
    @FXML private TableView<Sale> historyTable;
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
    @FXML private TableColumn<Sale, String> hColActions;

    // History filters
    @FXML private DatePicker fromDate;
    @FXML private DatePicker toDate;
    @FXML private TextField historySearch;

    // History pagination
    @FXML private Button btnPrevPage;
    @FXML private Button btnNextPage;
    @FXML private Label lblPageInfo;
    @FXML private Label lblTotalRecords;

    @FXML private ComboBox<Product> productFilterCombo;

    /**
     * Used as the history page size. The page index is zero-based.
     */
    private static final int PAGE_SIZE = 100;
    private int currentPage = 0;
    private int totalRecords = 0;

    /** Active date-range filter for the history search. */
    private String historyFrom, historyTo;

    // Debounce for history search + inline filter fields
    private PauseTransition searchDebounce;

    // Inline column filter fields
    private TextField saleNumFilter;
    private TextField customerFilter;
    private ComboBox<String> paymentFilter;
    private ComboBox<String> statusFilter;
    /** Channel filter for sale history. */
    private ComboBox<String> channelFilter;
    // Chooses which date column the history date range applies to.
    private ComboBox<String> historyDateColCombo;
    private ComboBox<Category> categoryFilterCombo;
    private ComboBox<String> custTypeFilter;

    // Served-by filter for sale history.
    private ComboBox<User> servedByFilter;

    // Stats bar labels
    private Label lblStatsTxn, lblStatsTotal, lblStatsCash, lblStatsCredit, lblStatsPartialDue, lblStatsReturns, lblStatsNet, lblStatsBelowStock;
    // Stats bar header labels (for i18n)
    private Label lblStatsTxnHdr, lblStatsTotalHdr, lblStatsCashHdr, lblStatsCreditHdr, lblStatsPartialDueHdr, lblStatsReturnsHdr, lblStatsNetHdr, lblStatsBelowStockHdr;
    private HBox statsBar;

    // Sentinel "All Users" item (id = -1 stands for "no filter").
    private final User SENTINEL_ALL_USERS = makeAllUsersSentinel();
    /**
     * Because the method is static, the sentinel can be built in a field initializer. Id -1 marks
     * "no served-by filter" and must not collide with a real user id.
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
    private final ProductService productService = new ProductService();
    private final ProductUnitDao productUnitDao = new ProductUnitDao();
    private final SaleService saleService = new SaleService();
    private final TaxService taxService = new TaxService();
    private final SaleTaxDao saleTaxDao = new SaleTaxDao();

    /** Tax lines of the current sale. */
    private List<SaleTaxLine> currentTaxLines = java.util.Collections.emptyList();

    // Cached data
    private List<Product> allProducts;
    private List<Customer> allCustomers;

    @FXML
    public void initialize() {
        // i18n: apply translated labels immediately, then listen for runtime language changes
        applyI18n();
        // The listener is registered on the I18n singleton and holds this controller. applyI18n
        // must therefore tolerate being called again at any time, which is why stats labels
        // created later are null-checked.
        I18n.getInstance().addChangeListener(this::applyI18n);

        setupCustomerCombo();
        setupProductCombo();
        setupPaymentCombo();

        // Setup cart table
        setupCartTable();
        setupHistoryTable();

        // Numeric input restrictions for qty, price, amount received
        qtyField.setTextFormatter(InputValidator.numericFormatter());
        unitSellPriceField.setTextFormatter(InputValidator.numericFormatter());
        amountPaidField.setTextFormatter(InputValidator.numericFormatter());

        // The empty entry means no discount. Entries with "%" are percentages and the rest are
        // flat amounts; the editor listener recalculates totals as the user types a custom value.
        discountCombo.getItems().setAll("", "5%", "10%", "15%", "20%", "50", "100", "200", "500");
        discountCombo.getEditor().setOnKeyReleased(e -> recalcTotals());

        setupPosShortcuts();
        setupAdvanceSaleCheckbox();
        setupBarcodeScanner();

        // Column resize policies for cart and history tables
        cartTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        historyTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);

        // Enable product filter search within combo
        setupProductFilter();

        // History search with debounce
        searchDebounce = new PauseTransition(Duration.millis(300));
        searchDebounce.setOnFinished(e -> searchHistory());

        // Multi-column inline filters on history table headers
        addSearchFilters();

        // Restore a pending customer and cart items handed over by the session
        SessionManager sm = SessionManager.getInstance();
        // A pending customer is consumed once: it is cleared right after being applied, so
        // reopening the view does not reapply it.
        Customer pendingCustomer = sm.getPendingCustomer();
        if (pendingCustomer != null) {
            customerCombo.setValue(pendingCustomer);
            sm.clearPendingCustomer();
        }
        List<SaleItem> pendingItems = sm.getPendingCartItems();
        // Pending cart items are appended to whatever the cart holds and then cleared. Totals are
        // recalculated only when something was added.
        if (pendingItems != null && !pendingItems.isEmpty()) {
            cartItems.addAll(pendingItems);
            sm.clearPendingCartItems();
            recalcTotals();
        }
        sellDatePicker = DateTimePickerHelper.createCompactDateTimePicker();
        // This assumes the customer combo sits directly inside an HBox. The cast fails if the FXML
        // layout changes.
        HBox customerRow = (HBox) customerCombo.getParent();
        Separator sep = new Separator(Orientation.VERTICAL);
        sep.setStyle("-fx-pref-height:24;");
        Label sellDateLabel = new Label("");
        sellDateLabel.setStyle("-fx-font-size:13px;-fx-padding:0 2 0 0;");
        sellDateLabel.setTooltip(new Tooltip("Sale Date/Time — set for backdated sales"));
        customerRow.getChildren().addAll(sep, sellDateLabel, sellDatePicker);
        // Whether the sale date/time is editable depends on the session's permission. Otherwise
        // the picker only shows the current time.
        DateTimePickerHelper.setEditable(sellDatePicker, SessionManager.getInstance().canEditSaleDate());
        DateFormatUtil.applyToDatePickers(fromDate, toDate);
        // Set date pickers to today by default
        fromDate.setValue(LocalDate.now());
        toDate.setValue(LocalDate.now());

        // History range defaults to today, then load the initial data
        historyFrom = LocalDate.now().toString();
        historyTo = LocalDate.now().toString();
        // This runs after the history range is set, so the first load uses today's range.
        loadInitialDataAsync();

        // When switching to Sale History tab, always filter from today
        salesTabs.getSelectionModel().selectedItemProperty().addListener((obs, oldTab, newTab) -> {
            if (newTab == tabSaleHistory) {
                // Every switch to history resets the filter to today. Custom ranges are not kept
                // across tab switches.
                filterToday();
            } else if (newTab == tabNewSale) {
                // Returning to New Sale resets the sale time to now, so a backdated time does not
                // carry over to the next sale.
                DateTimePickerHelper.setNow(sellDatePicker);
            }
        });

        // Open the Sale History tab if the session asks for it
        if (SessionManager.getInstance().isPendingSaleHistoryTab()) {
            // The flag is cleared before the tab is selected. The selection triggers the listener
            // above, which applies the today filter.
            SessionManager.getInstance().clearPendingSaleHistoryTab();
            salesTabs.getSelectionModel().select(tabSaleHistory);
        }
    }

    /** Conditionally show/hide the "Advance Sale" checkbox based on feature config flag. */
    private void setupAdvanceSaleCheckbox() {
        // Only the exact string "true" turns the feature on. A missing key defaults to "false".
        boolean advanceEnabled = "true".equals(
            AppConfig.getInstance().get("pos.advance.sale.enabled", "false"));
        if (chkAdvanceSale != null) {
            chkAdvanceSale.setVisible(advanceEnabled);
            // Managed is cleared along with visibility so the hidden checkbox takes up no layout
            // space.
            chkAdvanceSale.setManaged(advanceEnabled);
        }
    }

    /** Detect USB barcode scanner input in the New Sale tab. Config-gated. */
    private void setupBarcodeScanner() {
        boolean enabled = "true".equals(
            AppConfig.getInstance().get("feature.barcode.enabled", "false"));
        if (!enabled) return;

        // Buffer of consecutive printable chars; a scanner is told apart from a typist
        // by a short average interval between keystrokes.
        final StringBuilder buf = new StringBuilder();
        // Single-element arrays let the lambda update these timestamps, because captured locals
        // must be effectively final.
        final long[] firstCharTime = {0};
        final long[] lastCharTime = {0};
        final long BURST_GAP_MS = 80;
        final long MAX_AVG_INTERVAL_MS = 30;
        final int MIN_BARCODE_LEN = 4;

        // The filter is added once for each new scene the tab pane joins. Whatever is attached to
        // an earlier scene is not removed here.
        salesTabs.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene == null) return;
            newScene.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
                // Keys pressed on any tab other than New Sale wipe the buffer, so a partial scan
                // cannot carry over after a tab switch.
                if (salesTabs.getSelectionModel().getSelectedItem() != tabNewSale) {
                    buf.setLength(0);
                    return;
                }
                long now = System.currentTimeMillis();
                if (e.getCode() == KeyCode.ENTER) {
                    if (buf.length() >= MIN_BARCODE_LEN) {
                        // Average gap between characters of the burst, measured from first to last
                        // keystroke. With 10 characters spread over 180 ms the average is 180 / 9
                        // = 20 ms, which is under 30 and so counts as a scan. Max(1, …) guards a
                        // one-character buffer, though MIN_BARCODE_LEN already rules that out.
                        long burst = lastCharTime[0] - firstCharTime[0];
                        long avg = burst / Math.max(1, buf.length() - 1);
                        if (avg < MAX_AVG_INTERVAL_MS) {
                            String code = buf.toString();
                            buf.setLength(0);
                            // Scrub the scanned chars from whatever text field caught focus.
                            javafx.event.EventTarget target = e.getTarget();
                            if (target instanceof javafx.scene.control.TextInputControl tic) {
                                String text = tic.getText();
                                if (text != null && text.endsWith(code)) {
                                    tic.setText(text.substring(0, text.length() - code.length()));
                                }
                            }
                            // Consuming the ENTER keeps the Enter-as-Tab chain and the qty/price
                            // Enter handlers from also firing on the scan's terminator.
                            e.consume();
                            handleScannedBarcode(code);
                            return;
                        }
                    }
                    // An ENTER that is too short or too slow is treated as ordinary typing. The
                    // buffer is dropped and the event passes through untouched.
                    buf.setLength(0);
                    return;
                }
                String text = e.getText();
                if (text != null && text.length() == 1) {
                    char c = text.charAt(0);
                    // Only printable ASCII (space to tilde) is buffered. Any other key, such as a
                    // modifier, arrow or non-ASCII text, falls through and clears the buffer
                    // below.
                    if (c >= 32 && c <= 126) {
                        // A gap over 80 ms since the last character starts a new burst. Slow human
                        // typing therefore keeps resetting firstCharTime and never builds a long
                        // buffer.
                        if (buf.length() == 0 || now - lastCharTime[0] > BURST_GAP_MS) {
                            buf.setLength(0);
                            firstCharTime[0] = now;
                        }
                        buf.append(c);
                        lastCharTime[0] = now;
                        return;
                    }
                }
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
            java.util.Optional<ProductUnit> hit = productUnitDao.findByBarcode(code);
            if (hit.isPresent()) {
                ProductUnit pu = hit.get();
                Product p = productService.findProductById(pu.getProductId());
                // If the unit's parent product is not found, the code falls through to the
                // parent-barcode lookup rather than alerting.
                if (p != null) {
                    productCombo.setValue(p);
                    // Prefer the product's own unit instance; fall back to the
                    // barcode-loaded row if the lookup misses.
                    ProductUnit chosen = p.findUnitById(pu.getId());
                    if (chosen == null) chosen = pu;
                    unitCombo.setValue(chosen);
                    // Quantity is forced to 1 for every scan, whatever was in the field before.
                    qtyField.setText("1");
                    addToCart();
                    return;
                }
            }
        }
        // Fallback: parent product barcode.
        Product p = productService.findByBarcode(code);
        if (p == null) {
            showAlert("No product matches barcode: " + code);
            return;
        }
        productCombo.setValue(p);
        qtyField.setText("1");
        addToCart();
    }

    /** Focused-field key shortcuts on the New Sale tab. */
    private void setupPosShortcuts() {
        // Enter on qty field or unit sell price → add to cart
        qtyField.setOnKeyPressed(e -> {
            // Enter adds the line and then returns focus to the product combo, ready for the next
            // item.
            if (e.getCode() == KeyCode.ENTER) { e.consume(); addToCart(); productCombo.requestFocus(); }
        });
        unitSellPriceField.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) { e.consume(); addToCart(); productCombo.requestFocus(); }
        });
        // ArrowDown on the 4 combos opens a closed dropdown.
        for (javafx.scene.control.ComboBox<?> combo
                : new javafx.scene.control.ComboBox[]{customerCombo, productCombo, paymentCombo, channelCombo}) {
            // DOWN is consumed only when the list is closed. Once it is open, arrow keys navigate
            // the items as usual.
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
        javafx.scene.Node[] chain = {
            customerCombo, productCombo, discountCombo, paymentCombo,
            channelCombo, amountPaidField, btnCompleteSale
        };
        // The last node in the chain (Complete Sale) gets no handler, so Enter there keeps its
        // normal button action.
        for (int i = 0; i < chain.length - 1; i++) {
            javafx.scene.Node current = chain[i];
            javafx.scene.Node next = chain[i + 1];
            // An event filter runs before the control's own handlers, so consuming here stops
            // Enter from also acting on the field.
            current.addEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, e -> {
                if (e.getCode() != javafx.scene.input.KeyCode.ENTER) return;
                if (e.isShiftDown() || e.isControlDown() || e.isAltDown() || e.isMetaDown()) return;
                // While a combo's popup is open, Enter is left to select the highlighted item
                // rather than moving focus.
                if (current instanceof javafx.scene.control.ComboBox<?> cb && cb.isShowing()) return;
                e.consume();
                next.requestFocus();
            });
        }
    }

    /** Apply translated strings to all UI labels and table headers. */
    private void applyI18n() {
        I18n i18n = I18n.getInstance();
        // Tabs
        tabNewSale.setText(i18n.get("sales.newSale", "New Sale"));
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
        // The prompt is rebuilt here so the walk-in label and "optional" also follow language
        // changes.
        customerCombo.setPromptText(walkinLabel() + " (" + i18n.get("sales.optional", "optional") + ")");
    }

}
