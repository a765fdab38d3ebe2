/*
 * Runs the inventory screen as two views swapped by visibility: a product list and a
 * stock-movement history for one product. The list is loaded by refresh on a background thread and
 * narrowed by search through the text, category, low-stock, warehouse and audit filters. Row
 * buttons and toolbar actions open DialogHelper dialogs that call refresh when done.
 * currentHistoryProduct is the shared state of the history view: showHistoryView sets it, and
 * loadHistory, the profit strip and several cell factories read it. Three profit strips turn
 * service arrays into coloured figures, and a barcode path picks codes, asks for copy counts and
 * sends built HTML to PrintEngine.
 */
package com.bralaria.pos.ui.controllers;

import com.bralaria.pos.app.SessionManager;
import com.bralaria.pos.dao.CustomerDao;
import com.bralaria.pos.dao.PurchaseOrderDao;
import com.bralaria.pos.dao.SupplierDao;
import com.bralaria.pos.i18n.I18n;
import com.bralaria.pos.model.Category;
import com.bralaria.pos.model.Product;
import com.bralaria.pos.model.StockMovementHistory;
import com.bralaria.pos.model.Warehouse;
import com.bralaria.pos.print.PrintEngine;
import com.bralaria.pos.service.ProductService;
import com.bralaria.pos.service.PurchaseOrderService;
import com.bralaria.pos.service.SaleService;
import com.bralaria.pos.service.WarehouseService;
import com.bralaria.pos.util.BarcodeGenerator;
import com.bralaria.pos.util.BarcodeLabelLayout;
import com.bralaria.pos.util.CurrencyUtil;
import com.bralaria.pos.util.DateFormatUtil;
import com.bralaria.pos.util.DateTimePickerHelper;
import com.bralaria.pos.util.DialogHelper;
import com.bralaria.pos.util.IconHelper;
import com.bralaria.pos.util.LedgerHelper;
import com.bralaria.pos.util.QtyUtil;
import com.bralaria.pos.util.ShortcutAware;
import com.bralaria.pos.util.UnitFormatter;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.StringConverter;

/**
 * Implementing ShortcutAware lets shortcut callers reach the new, edit, delete, search and refresh
 * handlers at the end of the class.
 */
public class InventoryController implements ShortcutAware {

    /**
     * listView and historyView are shown one at a time. Each switch sets both visible and managed,
     * so the hidden view also gives up its layout space.
     */
    @FXML private VBox   listView;
    @FXML private Label  pageTitle;
    @FXML private Label  pageSubtitle;
    @FXML private Label  totalLabel;

    @FXML private Button btnAddProduct;
    @FXML private Button btnAdjustStock;
    @FXML private Button btnTransferStock;
    @FXML private Button btnReturnToSupplier;
    @FXML private Button btnAcceptReturn;
    @FXML private Button btnRefresh;
    @FXML private Button btnPrintBarcodes;
    @FXML private Button btnBulkPrintBarcodes;

    @FXML private TextField                 searchField;
    @FXML private ComboBox<Category>        categoryFilter;
    @FXML private ComboBox<Warehouse>       warehouseFilter;
    /**
     * This strip is visible only while warehouseFilter has a real warehouse selected;
     * updateWarehouseStockLabel fills it and toggles it.
     */
    @FXML private HBox                      warehouseStatsStrip;
    @FXML private Label                     whStripName;
    @FXML private Label                     whStripItems;
    @FXML private Label                     whStripStock;
    @FXML private Label                     whStripValue;
    @FXML private CheckBox                  lowStockFilter;

    @FXML private TableView<Product>        productsTable;
    @FXML private TableColumn<Product, String> colCode;
    @FXML private TableColumn<Product, String> colVendorSku;
    @FXML private TableColumn<Product, String> colName;
    @FXML private TableColumn<Product, String> colCategory;
    @FXML private TableColumn<Product, String> colBrand;
    @FXML private TableColumn<Product, String> colUnit;
    @FXML private TableColumn<Product, Double> colStock;
    @FXML private TableColumn<Product, String> colStatus;
    /**
     * colActions has no cell value factory. Its cells ignore the item and build Edit, History and
     * Delete buttons for the row index they are showing.
     */
    @FXML private TableColumn<Product, String> colActions;

    // ── Profit period strip (top) ─────────────────────────────────────────
    @FXML private HBox                      invProfitStrip;
    @FXML private Label                     lblInvProfitTitle;
    @FXML private Label                     lblInvProfitFrom;
    @FXML private Label                     lblInvProfitTo;
    @FXML private ComboBox<String>          invProfitPeriod;
    @FXML private DatePicker                invProfitFromDate;
    @FXML private DatePicker                invProfitToDate;
    @FXML private Button                    btnInvProfitApply;

    /**
     * These labels are filled by applyInvProfit from the period-wide sales summary for the chosen
     * dates and warehouse.
     */
    @FXML private Label invPpProducts, invPpRevenue, invPpCogs, invPpProfit, invPpMargin;
    @FXML private Label invPpProfitLabel;
    @FXML private VBox  invPpProfitBox, invPpMarginBox;

    // ── Per-product profit mini strip (shown after clicking a row) ────────
    @FXML private HBox  productProfitBox;
    /**
     * Filled by updateProductProfitStats when a row is clicked. They share the date range of the
     * top period strip.
     */
    @FXML private Label profitQtySold, profitRevenue, profitCogs, profitAmount, profitMargin;
    @FXML private Label profitLabel;
    @FXML private VBox  profitBox, marginBox;

    // History view fields
    @FXML private VBox historyView;
    @FXML private Button btnBackToList;
    /**
     * These header and summary labels are rewritten on each showHistoryView and loadHistory for
     * currentHistoryProduct.
     */
    @FXML private Label historyProductName, historyProductCode, historyStockBadge;
    @FXML private Label historyTotalQtyIn, historyTotalInvAmt, historyTotalMrpAmt;
    @FXML private Label histQtySold, histRevenue, histCogs, histProfitAmount, histMargin;
    @FXML private Label histProfitLabel;
    @FXML private VBox  histProfitBox, histMarginBox;
    @FXML private TextField historyInvoiceFilter;
    @FXML private TextField historyBatchFilter;
    @FXML private DatePicker historyFromDate, historyToDate;
    /**
     * The display strings in these three combos are matched word for word in loadHistory's switch
     * statements and filter, so renaming one here also needs the matching case changed there.
     */
    @FXML private ComboBox<String> historyDateColCombo;
    @FXML private ComboBox<String> historyExpiryCombo;
    @FXML private ComboBox<String> historyMovTypeCombo;
    @FXML private ComboBox<Warehouse> historyWarehouseFilter;
    @FXML private Label histWhStockBadge;
    @FXML private TableView<StockMovementHistory> historyTable;

    // Pack-wise / base-unit stock summary shown on the history view for
    // multi-unit products.
    @FXML private HBox  histPackSummaryCard;
    @FXML private Label histPackBaseLabel;
    @FXML private Label histPackBreakdownLabel;

    @FXML private TableColumn<StockMovementHistory, String> colHistDate;
    @FXML private TableColumn<StockMovementHistory, String> colHistType;
    @FXML private TableColumn<StockMovementHistory, String> colHistInvoice;
    @FXML private TableColumn<StockMovementHistory, String> colHistPrice;
    @FXML private TableColumn<StockMovementHistory, String> colHistMrp;
    @FXML private TableColumn<StockMovementHistory, String> colHistExpiry;
    @FXML private TableColumn<StockMovementHistory, String> colHistRef;
    @FXML private TableColumn<StockMovementHistory, Double> colHistQty;
    @FXML private TableColumn<StockMovementHistory, String> colHistUnit;     // unit label per row
    @FXML private TableColumn<StockMovementHistory, String> colHistInvTotal;
    @FXML private TableColumn<StockMovementHistory, String> colHistSellPrice;
    @FXML private TableColumn<StockMovementHistory, String> colHistSellTotal;
    @FXML private TableColumn<StockMovementHistory, String> colHistMrpTotal;
    @FXML private TableColumn<StockMovementHistory, String> colHistMfg;
    @FXML private TableColumn<StockMovementHistory, String> colHistActions;
    @FXML private TableColumn<StockMovementHistory, String> colHistWarehouse;
    @FXML private TableColumn<StockMovementHistory, String> colHistBatch;

    /**
     * Each controller instance builds its own services and DAOs; nothing here is shared with other
     * screens through these fields.
     */
    private final ProductService      productService  = new ProductService();
    private final SaleService         saleService     = new SaleService();
    private final PurchaseOrderDao    poDao           = new PurchaseOrderDao();
    private final PurchaseOrderService poService      = new PurchaseOrderService();
    private final WarehouseService    warehouseService = new WarehouseService();
    private final SupplierDao         supplierDao      = new SupplierDao();
    private final CustomerDao         customerDao      = new CustomerDao();
    /**
     * Holds the last full active-product list that refresh loaded. It is written only in refresh's
     * success handler and shown as-is only when no filter is active.
     */
    private List<Product>             allProducts;
    /**
     * Product whose history is open, or null while the list view shows. loadHistory and
     * updateHistoryProfitStats return early when it is null, and the quantity and unit cells read
     * its unit name as a fallback.
     */
    private Product                   currentHistoryProduct;

    /**
     * The helpers are created near the end of initialize, after search may already have run from
     * setup code; search checks auditHelper for null for that reason.
     */
    private com.bralaria.pos.util.AuditColumnHelper<Product> auditHelper;
    private com.bralaria.pos.util.AuditColumnHelper<StockMovementHistory> histAuditHelper;

    @FXML
    public void initialize() {
        // The four pickers get the app's date format before any values are set on them below.
        DateFormatUtil.applyToDatePickers(invProfitFromDate, invProfitToDate,
                                          historyFromDate, historyToDate);
        // Texts are applied once now, and the listener repeats applyI18n on every language change,
        // which also rebuilds the tooltips.
        applyI18n();
        I18n.getInstance().addChangeListener(this::applyI18n);
        setupColumns();
        setupHistoryColumns();
        setupCategoryFilter();
        setupHistoryFilterListeners();
        setupHistoryCombos();
        // setupWarehouseFilters runs before setupInvProfitPeriod because applyInvProfit reads
        // warehouseFilter. With the list just filled and nothing selected, the first summary
        // covers all warehouses.
        setupWarehouseFilters();
        setupProductSelection();
        setupInvProfitPeriod();

        // Install audit column helpers on products table
        auditHelper = new com.bralaria.pos.util.AuditColumnHelper<>(
            Product::getCreatedAt, Product::getCreatedByName,
            Product::getUpdatedAt, Product::getUpdatedByName,
            this::search);
        // The reload callback is search, so changing an audit filter re-runs the full product
        // filter pipeline.
        auditHelper.install(productsTable);
        // Find the HBox containing searchField in the listView
        javafx.scene.layout.HBox prodFilterBar = findFilterBar(listView, searchField);
        if (prodFilterBar != null) auditHelper.addControls(prodFilterBar);

        // Install audit column helpers on history table
        histAuditHelper = new com.bralaria.pos.util.AuditColumnHelper<>(
            StockMovementHistory::getCreatedAt, StockMovementHistory::getCreatedByName,
            StockMovementHistory::getUpdatedAt, StockMovementHistory::getUpdatedByName,
            this::loadHistory);
        // On the history table, audit filter changes call loadHistory, which re-queries with all
        // current history filters.
        histAuditHelper.install(historyTable);
        javafx.scene.layout.HBox histFilterBar = findFilterBar(historyView, historyInvoiceFilter);
        if (histFilterBar != null) histAuditHelper.addControls(histFilterBar);

        // Allow columns to size freely — user can widen any column
        productsTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        historyTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);

        // Barcode feature flags.
        // Per-label printing is gated by feature.barcode.enabled.
        // Bulk roll printing is additionally gated by feature.barcode.bulk.enabled.
        // Turning either off hides the matching button.
        com.bralaria.pos.config.AppConfig cfg =
                com.bralaria.pos.config.AppConfig.getInstance();
        // The flag is on only for the exact lowercase string "true". A missing key falls back to
        // "false", and a value such as "TRUE" or "yes" also leaves the button hidden.
        boolean barcodeEnabled     = "true".equals(cfg.get("feature.barcode.enabled", "false"));
        // Bulk printing needs both flags. For example, bulk set to "true" while the base flag is
        // "false" still hides the bulk button.
        boolean bulkBarcodeEnabled = barcodeEnabled
                && "true".equals(cfg.get("feature.barcode.bulk.enabled", "false"));
        // The null guards let the controller work with a layout that has no barcode buttons.
        // Setting managed as well as visible removes the hidden button from the toolbar spacing.
        if (btnPrintBarcodes != null) {
            btnPrintBarcodes.setVisible(barcodeEnabled);
            btnPrintBarcodes.setManaged(barcodeEnabled);
        }
        if (btnBulkPrintBarcodes != null) {
            btnBulkPrintBarcodes.setVisible(bulkBarcodeEnabled);
            btnBulkPrintBarcodes.setManaged(bulkBarcodeEnabled);
        }

        // refresh loads products on a background thread, so the table may still be empty when the
        // pending low-stock search below runs; search fetches its own list, and a refresh
        // finishing later re-runs search while any filter is active.
        refresh();
        checkPendingLowStockFilter();
        // The history request is checked last, so a pending product opens its history over the
        // list. Both pending checks clear their session flag first, so each applies only once.
        checkPendingProductForHistory();
    }

    /** Build the "This Month" strip at the top of the inventory list. */
    private void setupInvProfitPeriod() {
        // Builds the top period strip and shows the current month's figures at once. The items are
        // translated labels, and applyInvProfitPreset finds the preset by comparing against the
        // same i18n lookups, so keys and defaults must match in both places.
        com.bralaria.pos.i18n.I18n i18n =
                com.bralaria.pos.i18n.I18n.getInstance();

        invProfitPeriod.getItems().setAll(
                i18n.get("report.today",  "Today"),
                i18n.get("report.week",   "This Week"),
                i18n.get("report.month",  "This Month"),
                i18n.get("report.year",   "This Year"),
                i18n.get("report.custom", "Custom Range"));
        // The initial value is set before the action handler is attached, so it does not trigger a
        // preset or summary run. The dates and the first applyInvProfit call are done by hand
        // below.
        invProfitPeriod.setValue(i18n.get("report.month", "This Month"));
        invProfitPeriod.setOnAction(e -> {
            applyInvProfitPreset();
            applyInvProfit();
        });

        // Pre-fill with current month range and show immediately
        invProfitFromDate.setValue(java.time.LocalDate.now().withDayOfMonth(1));
        invProfitToDate.setValue(java.time.LocalDate.now());
        applyInvProfit();
    }

    /**
     * Fills both pickers for the chosen preset, always ending on today. "Custom Range" matches no
     * branch, so it leaves the pickers as the user set them.
     */
    private void applyInvProfitPreset() {
        com.bralaria.pos.i18n.I18n i18n =
                com.bralaria.pos.i18n.I18n.getInstance();
        String val = invProfitPeriod.getValue();
        java.time.LocalDate t = java.time.LocalDate.now();
        // With no selection there is nothing to map. The today value read above is simply not
        // used.
        if (val == null) return;
        if (val.equals(i18n.get("report.today",  "Today")))           { invProfitFromDate.setValue(t);                      invProfitToDate.setValue(t); }
        else if (val.equals(i18n.get("report.week", "This Week")))    { invProfitFromDate.setValue(t.with(java.time.DayOfWeek.MONDAY)); invProfitToDate.setValue(t); }
        else if (val.equals(i18n.get("report.month","This Month")))   { invProfitFromDate.setValue(t.withDayOfMonth(1));    invProfitToDate.setValue(t); }
        else if (val.equals(i18n.get("report.year", "This Year")))    { invProfitFromDate.setValue(t.withDayOfYear(1));     invProfitToDate.setValue(t); }
    }

    @FXML
    private void applyInvProfit() {
        // Missing dates get wide defaults rather than null: an empty From means "2000-01-01" and
        // an empty To means today. The summary query therefore always gets a concrete range.
        String from = DateTimePickerHelper.getDate(invProfitFromDate) != null ? invProfitFromDate.getValue().toString() : "2000-01-01";
        String to   = DateTimePickerHelper.getDate(invProfitToDate)   != null ? invProfitToDate.getValue().toString()   : java.time.LocalDate.now().toString();
        // With no warehouse chosen, null is passed, which the summary treats as all warehouses.
        Integer whId = warehouseFilter != null && warehouseFilter.getValue() != null
                ? warehouseFilter.getValue().getId() : null;

        // The array is read as [products, revenue, cogs, profit]. This layout differs from
        // getProductProfitInfo, whose indices are used in the per-product strips.
        double[] s = saleService.getProductProfitSummary(from, to, whId);
        double products = s[0], revenue = s[1], cogs = s[2], profit = s[3];
        // Margin is computed here as profit over revenue. For example, revenue 2000 and profit 300
        // give 15.0%. Zero or negative revenue shows 0 instead of dividing.
        double margin = revenue > 0 ? (profit / revenue) * 100.0 : 0;

        // The product count arrives as a double, so it is printed with no decimals.
        invPpProducts.setText(String.format("%.0f", products));
        invPpRevenue .setText(CurrencyUtil.format(revenue));
        invPpCogs    .setText(CurrencyUtil.format(cogs));
        invPpProfit  .setText(CurrencyUtil.format(profit));
        invPpMargin  .setText(String.format("%.1f%%", margin));

        // Profit/loss colour coding
        if (profit >= 0) {
            String greenStyle = "-fx-background-color:#F0FFF4;-fx-border-color:#27AE60;"
                    + "-fx-border-radius:6;-fx-background-radius:6;-fx-border-width:1;-fx-padding:4 10;";
            invPpProfitBox.setStyle(greenStyle);
            invPpMarginBox.setStyle(greenStyle);
            invPpProfit.setStyle("-fx-font-size:13px;-fx-font-weight:bold;-fx-text-fill:#27AE60;");
            invPpMargin.setStyle("-fx-font-size:13px;-fx-font-weight:bold;-fx-text-fill:#27AE60;");
            invPpProfitLabel.setText("Net Profit");
        } else {
            String redStyle = "-fx-background-color:#FFF5F5;-fx-border-color:#E74C3C;"
                    + "-fx-border-radius:6;-fx-background-radius:6;-fx-border-width:1;-fx-padding:4 10;";
            invPpProfitBox.setStyle(redStyle);
            invPpMarginBox.setStyle(redStyle);
            invPpProfit.setStyle("-fx-font-size:13px;-fx-font-weight:bold;-fx-text-fill:#E74C3C;");
            invPpMargin.setStyle("-fx-font-size:13px;-fx-font-weight:bold;-fx-text-fill:#E74C3C;");
            invPpProfitLabel.setText("Net Loss");
        }
    }

    /**
     * Id of the product whose profit strip is open, with -1 meaning none. Together with the
     * strip's visibility, it decides whether a click shows or hides the strip.
     */
    private int lastToggledProductId = -1;

    private void setupProductSelection() {
        // The handler reads the table's current selection, not the clicked cell. A click anywhere
        // in the table therefore acts on whichever product is selected, and a click that clears
        // the selection hides the strip.
        productsTable.setOnMouseClicked(event -> {
            Product p = productsTable.getSelectionModel().getSelectedItem();
            if (p == null) {
                productProfitBox.setVisible(false);
                productProfitBox.setManaged(false);
                lastToggledProductId = -1;
                return;
            }
            
            // Toggle logic: if clicking same row and it's visible, hide. Else show/refresh.
            if (p.getId() == lastToggledProductId && productProfitBox.isVisible()) {
                productProfitBox.setVisible(false);
                productProfitBox.setManaged(false);
                lastToggledProductId = -1;
            } else {
                updateProductProfitStats(p);
                lastToggledProductId = p.getId();
            }
        });
    }

    /**
     * Loads one product's sales profit for the top strip's dates and warehouse. Unlike
     * applyInvProfit, empty pickers are passed as null, so the service decides the open range.
     */
    private void updateProductProfitStats(Product p) {
        String from = DateTimePickerHelper.getDate(invProfitFromDate) != null ? invProfitFromDate.getValue().toString() : null;
        String to   = DateTimePickerHelper.getDate(invProfitToDate)   != null ? invProfitToDate.getValue().toString()   : null;
        Integer whId = warehouseFilter != null && warehouseFilter.getValue() != null
                ? warehouseFilter.getValue().getId() : null;

        // [0]qty, [1]revenue, [3]cogs, [4]profit, [5]margin
        double[] info = productService.getProductProfitInfo(p.getId(), from, to, whId);
        double qtySold = info[0];
        double revenue = info[1];
        double cogs    = info[3];
        double profit  = info[4];
        double margin  = info[5];

        // The quantity is followed by the product's base unit name, or nothing when the product
        // has none.
        profitQtySold.setText(QtyUtil.format(qtySold) + " " + (p.getUnit() != null ? p.getUnit() : ""));
        profitRevenue.setText(CurrencyUtil.format(revenue));
        profitCogs   .setText(CurrencyUtil.format(cogs));
        profitAmount .setText(CurrencyUtil.format(profit));
        profitMargin .setText(String.format("%.1f%%", margin));

        // An exact zero quantity takes precedence over the profit sign and shows a grey "No Sales"
        // state. For example, 0 sold with a negative profit still shows grey, not red.
        if (qtySold == 0) {
            String noSaleStyle = "-fx-background-color:#F5F5F5;-fx-border-color:#CCC;"
                    + "-fx-border-radius:6;-fx-background-radius:6;-fx-border-width:1;-fx-padding:6 14;";
            profitBox.setStyle(noSaleStyle); marginBox.setStyle(noSaleStyle);
            profitAmount.setStyle("-fx-font-size:15px;-fx-font-weight:bold;-fx-text-fill:#888;");
            profitMargin.setStyle("-fx-font-size:15px;-fx-font-weight:bold;-fx-text-fill:#888;");
            profitLabel.setText("No Sales");
        } else if (profit >= 0) {
            String greenStyle = "-fx-background-color:#F0FFF4;-fx-border-color:#27AE60;"
                    + "-fx-border-radius:6;-fx-background-radius:6;-fx-border-width:1;-fx-padding:6 14;";
            profitBox.setStyle(greenStyle); marginBox.setStyle(greenStyle);
            profitAmount.setStyle("-fx-font-size:15px;-fx-font-weight:bold;-fx-text-fill:#27AE60;");
            profitMargin.setStyle("-fx-font-size:15px;-fx-font-weight:bold;-fx-text-fill:#27AE60;");
            profitLabel.setText("Profit");
        } else {
            String redStyle = "-fx-background-color:#FFF5F5;-fx-border-color:#E74C3C;"
                    + "-fx-border-radius:6;-fx-background-radius:6;-fx-border-width:1;-fx-padding:6 14;";
            profitBox.setStyle(redStyle); marginBox.setStyle(redStyle);
            profitAmount.setStyle("-fx-font-size:15px;-fx-font-weight:bold;-fx-text-fill:#E74C3C;");
            profitMargin.setStyle("-fx-font-size:15px;-fx-font-weight:bold;-fx-text-fill:#E74C3C;");
            profitLabel.setText("Loss");
        }

        productProfitBox.setVisible(true);
        productProfitBox.setManaged(true);
    }

    /**
     * Sets every translatable caption and rebuilds the tooltips. It runs at start-up and on each
     * language change.
     */
    private void applyI18n() {
        I18n i18n = I18n.getInstance();
        pageTitle   .setText(i18n.get("inventory.title", "Inventory"));
        pageSubtitle.setText(i18n.get("inventory.subtitle", "Manage your product catalogue and stock levels"));
        btnAddProduct    .setText(i18n.get("inventory.addProduct", "+ Add Product"));
        btnAdjustStock   .setText(i18n.get("inventory.adjustStock", "Adjust Stock"));
        btnTransferStock .setText(i18n.get("inventory.transferStock", "Transfer Stock"));
        searchField.setPromptText(i18n.get("inventory.searchHint", "Search by name, SKU, brand..."));

        colCode    .setText(i18n.get("inventory.col.code", "Code"));
        colVendorSku.setText(i18n.get("inventory.col.vendorSku", "Vendor SKU"));
        colName    .setText(i18n.get("inventory.col.name", "Product Name"));
        colCategory.setText(i18n.get("inventory.col.category", "Category"));
        colBrand   .setText(i18n.get("inventory.col.brand", "Brand"));
        colUnit    .setText(i18n.get("inventory.col.unit", "Unit"));
        colStock   .setText(i18n.get("inventory.col.stock", "Stock"));

        btnBackToList.setText("← " + i18n.get("inventory.back", "Back"));
        colHistDate    .setText(i18n.get("inventory.history.date", "Date"));
        colHistType    .setText(i18n.get("inventory.history.type", "Type"));
        colHistQty     .setText(i18n.get("inventory.history.qty", "Qty"));
        colHistInvoice .setText(i18n.get("inventory.history.invoice", "Invoice #"));
        colHistPrice   .setText(i18n.get("inventory.history.unitPrice", "Invoice/Buy Price"));
        colHistMrp     .setText(i18n.get("inventory.col.mrp", "MRP"));
        colHistExpiry  .setText(i18n.get("inventory.col.expiry", "Expiry"));
        colHistRef     .setText(i18n.get("inventory.history.reference", "Reference"));

        // Tooltips for buttons
        btnAddProduct    .setTooltip(LedgerHelper.tip("tip.inv.addProduct", "Add a new product to inventory"));
        btnAdjustStock   .setTooltip(LedgerHelper.tip("tip.inv.adjustStock", "Adjust stock quantities"));
        btnTransferStock .setTooltip(LedgerHelper.tip("tip.inv.transferStock", "Transfer stock between warehouses"));
        // The return buttons get their text here, while the profit captions set elsewhere in this
        // class are not translated.
        btnReturnToSupplier.setText(i18n.get("inventory.returnToSupplier", "Return to Supplier"));
        btnReturnToSupplier.setTooltip(LedgerHelper.tip("tip.inv.returnToSupplier", "Return selected product to supplier"));
        btnAcceptReturn  .setText(i18n.get("inventory.acceptReturn", "Accept Return"));
        btnAcceptReturn  .setTooltip(LedgerHelper.tip("tip.inv.acceptReturn", "Accept product return from customer"));
        btnBackToList    .setTooltip(LedgerHelper.tip("tip.back", "Go back"));
        // Profit strip stat tips
        Tooltip.install(profitQtySold.getParent(), LedgerHelper.tip("tip.inv.qtySold", "Total quantity sold from completed sales"));
        Tooltip.install(profitRevenue.getParent(), LedgerHelper.tip("tip.inv.revenue", "Total sale amount (selling price × qty)"));
        Tooltip.install(profitCogs.getParent(), LedgerHelper.tip("tip.inv.cogs", "Total Purchase — avg purchase price × qty sold"));
        Tooltip.install(profitAmount.getParent(), LedgerHelper.tip("tip.inv.profit", "Sale minus Purchase"));
        Tooltip.install(profitMargin.getParent(), LedgerHelper.tip("tip.inv.margin", "Profit as percentage of sale"));
        // History view stat card tips
        Tooltip.install(historyTotalQtyIn.getParent(), LedgerHelper.tip("tip.inv.totalStockIn", "Total quantity received from purchase orders"));
        Tooltip.install(historyTotalInvAmt.getParent(), LedgerHelper.tip("tip.inv.totalInvAmt", "Total invoice amount (purchase price × qty received)"));
        Tooltip.install(historyTotalMrpAmt.getParent(), LedgerHelper.tip("tip.inv.totalMrpAmt", "Total MRP amount (MRP × qty received)"));
        Tooltip.install(histQtySold.getParent(), LedgerHelper.tip("tip.inv.qtySold", "Total quantity sold from completed sales"));
        Tooltip.install(histRevenue.getParent(), LedgerHelper.tip("tip.inv.revenue", "Total sale amount (selling price × qty)"));
        Tooltip.install(histCogs.getParent(), LedgerHelper.tip("tip.inv.cogs", "Total Purchase — avg purchase price × qty sold"));
        Tooltip.install(histProfitAmount.getParent(), LedgerHelper.tip("tip.inv.profit", "Sale minus Purchase"));
        Tooltip.install(histMargin.getParent(), LedgerHelper.tip("tip.inv.margin", "Profit as percentage of sale"));
    }

    private void setupColumns() {
        // PropertyValueFactory finds values by getter name, so "stockQty" reads getStockQty().
        // Renaming a Product getter leaves the column blank without any compile error.
        colCode    .setCellValueFactory(new PropertyValueFactory<>("productCode"));
        colVendorSku.setCellValueFactory(new PropertyValueFactory<>("vendorSku"));
        // The vendor SKU setting is read once at setup, so changing it later has no effect until
        // the screen is rebuilt.
        boolean vendorSkuOn = com.bralaria.pos.config.AppConfig.getInstance().isVendorSkuEnabled();
        colVendorSku.setVisible(vendorSkuOn);
        colName    .setCellValueFactory(new PropertyValueFactory<>("nameEn"));
        colCategory.setCellValueFactory(new PropertyValueFactory<>("categoryName"));
        colBrand   .setCellValueFactory(new PropertyValueFactory<>("brand"));
        colUnit    .setCellValueFactory(new PropertyValueFactory<>("unit"));
        colStock   .setCellValueFactory(new PropertyValueFactory<>("stockQty"));
        // Stock cells show the base quantity. Low-stock products are shown in bold red, and
        // multi-unit products get a hover breakdown.
        colStock.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(Double qty, boolean empty) {
                super.updateItem(qty, empty);
                if (empty || qty == null) { setText(null); setStyle(""); setTooltip(null); return; }
                // The product is read through the cell index because the cell item is just the
                // quantity. The empty check above keeps the index valid.
                Product p = getTableView().getItems().get(getIndex());
                setText(QtyUtil.format(qty));
                // Hover tooltip showing the pack breakdown.
                // Only fires when multi-unit is ON and the product actually has extra units —
                // otherwise the cell shows just the base qty with no tooltip.
                boolean multiOn = com.bralaria.pos.config.AppConfig.getInstance().isMultiUnitEnabled();
                if (multiOn && p.hasMultipleUnits()) {
                    setTooltip(new Tooltip(UnitFormatter.formatStockWithBreakdown(p)));
                } else {
                    setTooltip(null);
                }
                setStyle(p.isLowStock() ? "-fx-text-fill: #e74c3c; -fx-font-weight: bold;" : "");
            }
        });
        // Status is derived from isActive() rather than read from a property, and it shows fixed
        // English words.
        colStatus  .setCellValueFactory(data -> new javafx.beans.property.SimpleStringProperty(
            data.getValue().isActive() ? "Active" : "Inactive"));

        // Each cell keeps its three buttons for its whole life. The handlers look up the product
        // by getIndex() at click time, so a reused cell always acts on the row it currently shows.
        colActions.setCellFactory(col -> new TableCell<>() {
            private final Button edit   = new Button("Edit");
            private final Button hist   = new Button("History");
            private final Button delete = new Button("Delete");
            {
                edit.setStyle("-fx-font-size:11px;");
                IconHelper.setButtonIcon(edit, "M3 17.3V21h3.8L17.8 9.9l-3.7-3.7L3 17.3zM20.7 7c.4-.4.4-1 0-1.4l-2.3-2.3c-.4-.4-1-.4-1.4 0l-1.8 1.8 3.7 3.7L20.7 7z");
                edit.setTooltip(LedgerHelper.tip("tip.inv.editProduct", "Edit product details and prices"));
                hist.setStyle("-fx-font-size:11px;");
                IconHelper.setButtonIcon(hist, "M19 3h-4.2C14.4 1.8 13.3 1 12 1s-2.4.8-2.8 2H5c-1.1 0-2 .9-2 2v14c0 1.1.9 2 2 2h14c1.1 0 2-.9 2-2V5c0-1.1-.9-2-2-2zm-7 0c.6 0 1 .4 1 1s-.4 1-1 1-1-.4-1-1 .4-1 1-1zm-2 14l-4-4 1.4-1.4L10 14.2l6.6-6.6L18 9l-8 8z");
                hist.setTooltip(LedgerHelper.tip("tip.inv.history", "View stock movement history"));
                delete.setStyle("-fx-font-size:11px;-fx-text-fill:#e74c3c;");
                delete.setTooltip(LedgerHelper.tip("tip.inv.deleteProduct", "Delete product from inventory"));

                edit.setOnAction(e -> {
                    Product p = getTableView().getItems().get(getIndex());
                    editProduct(p);
                });
                hist.setOnAction(e -> {
                    Product p = getTableView().getItems().get(getIndex());
                    showHistoryView(p);
                });
                delete.setOnAction(e -> {
                    Product p = getTableView().getItems().get(getIndex());
                    deleteProduct(p);
                });
            }
            @Override protected void updateItem(String s, boolean empty) {
                super.updateItem(s, empty);
                // A new HBox is built on each update, and it holds the same three button
                // instances.
                setGraphic(empty ? null : new HBox(4, edit, hist, delete));
            }
        });
    }

    /** Returns the direct HBox child of {@code parent} that contains {@code target}, or null. */
    private HBox findFilterBar(VBox parent, Node target) {
        // Only direct children of parent are examined, and the target is matched by identity.
        for (Node node : parent.getChildren()) {
            if (node instanceof HBox hbox && hbox.getChildren().stream().anyMatch(n -> n == target)) {
                return hbox;
            }
        }
        return null;
    }

    private void setupHistoryColumns() {
        // Replacing "T" turns ISO date-time strings into space-separated text before the shared
        // date-time cell factory formats them. Missing dates show a dash.
        colHistDate   .setCellValueFactory(cd -> new javafx.beans.property.SimpleStringProperty(
                cd.getValue().getOrderDate() != null
                        ? cd.getValue().getOrderDate().replace("T", " ") : "—"));
        colHistDate.setCellFactory(com.bralaria.pos.util.DateFormatUtil.dateTimeCellFactory());
        colHistType    .setCellValueFactory(new PropertyValueFactory<>("movementType"));
        colHistQty     .setCellValueFactory(new PropertyValueFactory<>("quantity"));
        // For rows recorded in a pack unit, the cell shows the pack quantity and the tooltip gives
        // the base quantity with the product's unit name.
        colHistQty.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(Double qty, boolean empty) {
                super.updateItem(qty, empty);
                if (empty || qty == null) { setText(null); setTooltip(null); return; }
                // The bounds check guards the index lookup during row reuse, when the index can
                // briefly point outside the item list.
                StockMovementHistory row = (getIndex() >= 0 && getIndex() < getTableView().getItems().size())
                                         ? getTableView().getItems().get(getIndex()) : null;
                // The 1e-4 margin treats factors very close to 1 as the base unit, so pack display
                // needs a factor clearly above 1, such as 12.
                boolean showPacks = row != null && row.getConversionFactor() > 1 + 1e-4
                                 && com.bralaria.pos.config.AppConfig.getInstance().isMultiUnitEnabled();
                if (showPacks) {
                    setText(QtyUtil.format(row.getPackQuantity()));
                    setTooltip(new Tooltip(QtyUtil.format(qty.doubleValue()) + " " + (currentHistoryProduct != null && currentHistoryProduct.getUnit() != null ? currentHistoryProduct.getUnit() : "base")));
                } else {
                    setText(QtyUtil.format(qty));
                    setTooltip(null);
                }
            }
        });
        if (colHistUnit != null) {
            // Rows without their own unit name fall back to the product's base unit, then to a
            // dash.
            colHistUnit.setCellValueFactory(cd -> {
                String n = cd.getValue().getUnitName();
                if (n == null || n.isBlank()) {
                    return new javafx.beans.property.SimpleStringProperty(
                        currentHistoryProduct != null && currentHistoryProduct.getUnit() != null
                            ? currentHistoryProduct.getUnit() : "—");
                }
                return new javafx.beans.property.SimpleStringProperty(n);
            });
        }
        colHistInvoice .setCellValueFactory(cd -> new javafx.beans.property.SimpleStringProperty(
                cd.getValue().getInvoiceNumber() != null ? cd.getValue().getInvoiceNumber() : "—"));
        colHistBatch   .setCellValueFactory(cd -> new javafx.beans.property.SimpleStringProperty(
                (cd.getValue().getBatchNumber() != null && !cd.getValue().getBatchNumber().isBlank())
                        ? cd.getValue().getBatchNumber() : "—"));
        // Purchase-side money columns (price, invoice total, MRP, MRP total) use formatMoney,
        // while the selling columns below use format.
        colHistPrice   .setCellValueFactory(cd -> new javafx.beans.property.SimpleStringProperty(
                cd.getValue().getUnitPrice() != null
                        ? CurrencyUtil.formatMoney(cd.getValue().getUnitPrice()) : "—"));
        colHistInvTotal .setCellValueFactory(cd -> new javafx.beans.property.SimpleStringProperty(
                cd.getValue().getInvoiceTotal() != null
                        ? CurrencyUtil.formatMoney(cd.getValue().getInvoiceTotal()) : "—"));
        colHistSellPrice.setCellValueFactory(cd -> new javafx.beans.property.SimpleStringProperty(
                cd.getValue().getSellUnitPrice() != null
                        ? CurrencyUtil.format(cd.getValue().getSellUnitPrice()) : "—"));
        colHistSellTotal.setCellValueFactory(cd -> new javafx.beans.property.SimpleStringProperty(
                cd.getValue().getSellTotal() != null
                        ? CurrencyUtil.format(cd.getValue().getSellTotal()) : "—"));
        colHistMrp     .setCellValueFactory(cd -> new javafx.beans.property.SimpleStringProperty(
                cd.getValue().getMrp() != null
                        ? CurrencyUtil.formatMoney(cd.getValue().getMrp()) : "—"));
        colHistMrpTotal.setCellValueFactory(cd -> new javafx.beans.property.SimpleStringProperty(
                cd.getValue().getMrpTotal() != null
                        ? CurrencyUtil.formatMoney(cd.getValue().getMrpTotal()) : "—"));
        colHistMfg     .setCellValueFactory(cd -> new javafx.beans.property.SimpleStringProperty(
                cd.getValue().getMfgDate() != null ? cd.getValue().getMfgDate() : "—"));
        colHistExpiry  .setCellValueFactory(cd -> new javafx.beans.property.SimpleStringProperty(
                cd.getValue().getExpiryDate() != null ? cd.getValue().getExpiryDate() : "—"));
        
        // Colored expiry cell
        colHistExpiry.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null || "—".equals(item)) {
                    setText(item);
                    setStyle("");
                    return;
                }
                setText(item);
                try {
                    java.time.LocalDate exp = java.time.LocalDate.parse(item);
                    java.time.LocalDate now = java.time.LocalDate.now();
                    if (exp.isBefore(now)) {
                        setStyle("-fx-text-fill: #e74c3c; -fx-font-weight: bold;");
                    } else if (exp.isBefore(now.plusMonths(3))) {
                        setStyle("-fx-text-fill: #f39c12; -fx-font-weight: bold;");
                    } else {
                        setStyle("");
                    }
                } catch (Exception e) {
                    setStyle("");
                }
            }
        });

        colHistRef.setCellValueFactory(cd -> new javafx.beans.property.SimpleStringProperty(
                cd.getValue().getReference() != null ? cd.getValue().getReference() : "—"));

        colHistWarehouse.setCellValueFactory(cd -> new javafx.beans.property.SimpleStringProperty(
                cd.getValue().getWarehouseName() != null ? cd.getValue().getWarehouseName() : "—"));

        // Color badge for IN / OUT / TRANSFER / other movement types
        colHistType.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) { setText(null); setGraphic(null); return; }
                Label badge = new Label(item);
                badge.getStyleClass().add("badge");
                switch (item) {
                    case "IN"  -> badge.setStyle("-fx-background-color: #D4EDDA; -fx-text-fill: #155724; -fx-padding: 2 8; -fx-background-radius: 10;");
                    case "OUT" -> badge.setStyle("-fx-background-color: #F8D7DA; -fx-text-fill: #721c24; -fx-padding: 2 8; -fx-background-radius: 10;");
                    case "TRANSFER_OUT", "TRANSFER_IN" -> badge.setStyle("-fx-background-color: #D6E4FF; -fx-text-fill: #1A3E72; -fx-padding: 2 8; -fx-background-radius: 10;");
                    default    -> badge.setStyle("-fx-background-color: #FFF3CD; -fx-text-fill: #856404; -fx-padding: 2 8; -fx-background-radius: 10;");
                }
                setGraphic(badge);
                setText(null);
            }
        });

        // Edit button for purchase rows
        colHistActions.setCellFactory(col -> new TableCell<>() {
            private final Button editBtn = new Button();
            {
                IconHelper.setButtonIcon(editBtn,
                        "M3 17.3V21h3.8L17.8 9.9l-3.7-3.7L3 17.3zM20.7 7c.4-.4.4-1 0-1.4l-2.3-2.3c-.4-.4-1-.4-1.4 0l-1.8 1.8 3.7 3.7L20.7 7z");
                editBtn.setStyle("-fx-font-size:11px; -fx-padding: 2 6;");
                editBtn.setTooltip(LedgerHelper.tip("tip.inv.editInvoice", "Edit invoice details"));
                editBtn.setOnAction(e -> {
                    StockMovementHistory h = getTableView().getItems().get(getIndex());
                    DialogHelper.showEditInvoiceDetailDialog(h, poDao, () -> loadHistory());
                });
            }
            @Override protected void updateItem(String s, boolean empty) {
                super.updateItem(s, empty);
                if (empty) { setGraphic(null); return; }
                StockMovementHistory h = getTableView().getItems().get(getIndex());
                // Only show edit button for PO-linked purchase records
                if (h.getPoiId() != null) {
                    setGraphic(editBtn);
                } else {
                    setGraphic(null);
                }
            }
        });
    }

    private void setupCategoryFilter() {
        // A leading null item stands for "All Categories", and search treats a null value as no
        // category filter. Categories are loaded once, here.
        categoryFilter.getItems().clear();
        categoryFilter.getItems().add(null);
        categoryFilter.getItems().addAll(productService.findActiveCategories());
        // The converter is used for display. fromString always returns null, so typed text is
        // never turned into a category.
        categoryFilter.setConverter(new StringConverter<>() {
            @Override public String toString(Category c) { return c == null ? "All Categories" : c.getNameEn(); }
            @Override public Category fromString(String s) { return null; }
        });
        categoryFilter.setOnAction(e -> search());
    }

    private void setupHistoryFilterListeners() {
        // Text fields reload on Enter, and the date pickers reload when their value changes. The
        // date-column and expiry combos have no handler, so they take effect on the next
        // filterHistory or any other reload.
        historyInvoiceFilter.setOnAction(e -> loadHistory());
        if (historyBatchFilter != null) historyBatchFilter.setOnAction(e -> loadHistory());
        historyFromDate.setOnAction(e -> loadHistory());
        historyToDate.setOnAction(e -> loadHistory());
    }

    private void setupHistoryCombos() {
        // These labels are mapped to query codes in loadHistory; an unknown label falls back to
        // the movement date.
        historyDateColCombo.setItems(FXCollections.observableArrayList(
            "Movement Date", "Order Date", "MFG Date", "Expiry Date", "Created Date"
        ));
        historyDateColCombo.setValue("Movement Date");

        historyExpiryCombo.setItems(FXCollections.observableArrayList(
            "All", "Expired", "Near Expiry", "Valid"
        ));
        historyExpiryCombo.setValue("All");

        historyMovTypeCombo.setItems(FXCollections.observableArrayList(
            "All", "IN", "OUT", "ADJUSTMENT", "RETURN", "SUPPLIER_RETURN", "TRANSFER"
        ));
        historyMovTypeCombo.setValue("All");
        // Movement type reloads as soon as it changes, unlike the date-column and expiry combos.
        historyMovTypeCombo.setOnAction(e -> loadHistory());
    }

    private void setupWarehouseFilters() {
        // Inventory page warehouse filter
        if (warehouseFilter != null) {
            warehouseFilter.getItems().clear();
            // A leading null stands for all warehouses, and search and the profit queries treat
            // null as "no warehouse filter".
            warehouseFilter.getItems().add(null); // "All Locations"
            warehouseFilter.getItems().addAll(warehouseService.findActive());
            // The button cell draws the selected value, and it also labels the null selection "All
            // Locations". The list cells draw an empty string for empty rows so reused cells don't
            // keep old text.
            warehouseFilter.setButtonCell(new ListCell<>() {
                @Override protected void updateItem(Warehouse item, boolean empty) {
                    super.updateItem(item, empty);
                    setText(item == null ? I18n.getInstance().get("warehouse.all", "All Locations") : item.getName());
                }
            });
            warehouseFilter.setCellFactory(lv -> new ListCell<>() {
                @Override protected void updateItem(Warehouse item, boolean empty) {
                    super.updateItem(item, empty);
                    setText(empty ? "" : (item == null ? I18n.getInstance().get("warehouse.all", "All Locations") : item.getName()));
                }
            });
            // The stats strip is updated before search so both reflect the same new selection.
            warehouseFilter.setOnAction(e -> { updateWarehouseStockLabel(); search(); });
        }

        // History view warehouse filter
        if (historyWarehouseFilter != null) {
            historyWarehouseFilter.getItems().clear();
            historyWarehouseFilter.getItems().add(null);
            historyWarehouseFilter.getItems().addAll(warehouseService.findActive());
            historyWarehouseFilter.setButtonCell(new ListCell<>() {
                @Override protected void updateItem(Warehouse item, boolean empty) {
                    super.updateItem(item, empty);
                    setText(item == null ? I18n.getInstance().get("warehouse.all", "All Locations") : item.getName());
                }
            });
            historyWarehouseFilter.setCellFactory(lv -> new ListCell<>() {
                @Override protected void updateItem(Warehouse item, boolean empty) {
                    super.updateItem(item, empty);
                    setText(empty ? "" : (item == null ? I18n.getInstance().get("warehouse.all", "All Locations") : item.getName()));
                }
            });
            // Changing the history warehouse updates the per-warehouse stock badge and then
            // re-queries the history list.
            historyWarehouseFilter.setOnAction(e -> { updateHistWarehouseStockLabel(); loadHistory(); });
        }
    }

    private void updateWarehouseStockLabel() {
        if (warehouseStatsStrip == null) return;
        Warehouse wh = warehouseFilter != null ? warehouseFilter.getValue() : null;
        if (wh == null) {
            warehouseStatsStrip.setVisible(false);
            warehouseStatsStrip.setManaged(false);
        } else {
            // The totals array is read as [item count, stock quantity, stock value] for the chosen
            // warehouse.
            double[] totals = warehouseService.getWarehouseTotals(wh.getId());
            whStripName .setText(wh.getName());
            whStripItems.setText(String.format("%.0f", totals[0]));
            whStripStock.setText(QtyUtil.format(totals[1]));
            whStripValue.setText(CurrencyUtil.format(totals[2]));
            warehouseStatsStrip.setVisible(true);
            warehouseStatsStrip.setManaged(true);
        }
    }

    private void updateHistWarehouseStockLabel() {
        if (histWhStockBadge == null) return;
        Warehouse wh = historyWarehouseFilter != null ? historyWarehouseFilter.getValue() : null;
        // The badge needs both a warehouse and an open product. Otherwise it is hidden and takes
        // no space.
        if (wh != null && currentHistoryProduct != null) {
            double qty = warehouseService.getWarehouseStockQty(currentHistoryProduct.getId(), wh.getId());
            String unit = currentHistoryProduct.getUnit() != null ? currentHistoryProduct.getUnit() : "";
            histWhStockBadge.setText(wh.getName() + ": " + QtyUtil.format(qty) + " " + unit);
            histWhStockBadge.setStyle("-fx-background-color: #D6E4FF; -fx-text-fill: #1A3E72; -fx-padding: 3 10; -fx-background-radius: 12;");
            histWhStockBadge.setVisible(true);
            histWhStockBadge.setManaged(true);
        } else {
            histWhStockBadge.setVisible(false);
            histWhStockBadge.setManaged(false);
        }
    }

    /**
     * Filters run in order: the service gives the base list, then category, low stock, warehouse
     * membership and the audit helper narrow it. For example, an empty term with a category and
     * low stock checked starts from all active products and keeps only low-stock ones in that
     * category. Unlike refresh, this runs synchronously on the UI thread.
     */
    @FXML
    private void search() {
        String term = searchField.getText().trim();
        Category cat = categoryFilter.getValue();
        boolean lowStockOnly = lowStockFilter.isSelected();

        List<Product> filtered;
        // A non-empty term goes to the service search; otherwise the base list is all active
        // products.
        if (!term.isEmpty()) {
            filtered = productService.searchProducts(term);
        } else {
            filtered = productService.findActiveProducts();
        }

        if (cat != null) {
            filtered = filtered.stream()
                .filter(p -> p.getCategoryId() == cat.getId())
                .toList();
        }
        
        if (lowStockOnly) {
            filtered = filtered.stream()
                .filter(p -> p.isLowStock())
                .toList();
        }

        // Warehouse filter — keep only products in the selected warehouse
        Warehouse whFilter = warehouseFilter != null ? warehouseFilter.getValue() : null;
        if (whFilter != null) {
            // The warehouse's product ids are loaded once as a set, so each product is checked
            // with a single lookup.
            java.util.Set<Integer> idsInWh = warehouseService.findProductIdsInWarehouse(whFilter.getId());
            filtered = filtered.stream().filter(p -> idsInWh.contains(p.getId())).toList();
        }

        // The null check covers calls that come in before initialize has created the helper.
        if (auditHelper != null) {
            filtered = filtered.stream().filter(auditHelper::matches).toList();
        }

        // The table shows this filtered list; refresh shows the full allProducts list only when no
        // search, category, warehouse or low-stock filter is active.
        productsTable.getItems().setAll(filtered);
        // The count shows the filtered size, not the size of allProducts.
        totalLabel.setText(filtered.size() + " " + I18n.getInstance().get("inventory.products", "products"));
    }

    private static final java.util.logging.Logger INV_LOG =
            java.util.logging.Logger.getLogger(InventoryController.class.getName());

    @FXML
    public void refresh() {
        // The product query runs on a new daemon thread named "inventory-loader", so it never
        // blocks the UI or keeps the JVM alive. The success and failure handlers run on the JavaFX
        // thread, so they may touch the table. Each call starts its own thread, and whichever
        // finishes last sets the table.
        javafx.concurrent.Task<List<Product>> task = new javafx.concurrent.Task<>() {
            @Override protected List<Product> call() {
                return productService.findActiveProducts();
            }
        };
        task.setOnSucceeded(ev -> {
            allProducts = task.getValue();
            // This check covers the text, category, low-stock and warehouse filters. If any is
            // set, search re-queries with them instead of showing the full list just loaded.
            if (!searchField.getText().trim().isEmpty() || categoryFilter.getValue() != null
                    || lowStockFilter.isSelected()
                    || (warehouseFilter != null && warehouseFilter.getValue() != null)) {
                search();
                return;
            }
            productsTable.getItems().setAll(allProducts);
            totalLabel.setText(allProducts.size() + " "
                + I18n.getInstance().get("inventory.products", "products"));
        });
        // On failure the error is only logged, and the table keeps whatever it showed before.
        task.setOnFailed(ev -> INV_LOG.log(java.util.logging.Level.WARNING,
                "Failed to load products", task.getException()));
        Thread t = new Thread(task, "inventory-loader");
        t.setDaemon(true);
        t.start();
    }

    /**
     * The dialog returns a new product with an entered initial stock. That product is saved with
     * zero stock, and the initial quantity is then posted as a manual stock-in, so the opening
     * stock appears as a movement carrying the entered prices, invoice, dates and batch. For
     * example, an initial 10 saves the product at 0 and records a stock-in of 10 noted "Initial
     * stock". refresh runs when the dialog finishes.
     */
    @FXML
    private void addProduct() {
        DialogHelper.showProductDialog(null, productService.findActiveCategories(),
                p -> {
                    // Capture initial stock + warehouse
                    double  initialStock = p.getStockQty();
                    // When the dialog gives no warehouse, warehouse id 1 is used for the opening
                    // stock.
                    int     warehouseId  = p.getInitialWarehouseId() != null ? p.getInitialWarehouseId() : 1;
                    // Save product with zero stock
                    if (initialStock > 0) p.setStockQty(0);
                    productService.saveProduct(p);
                    // Post the initial stock via PurchaseOrderDao.
                    if (initialStock > 0) {
                        int userId = com.bralaria.pos.app.SessionManager
                                .getInstance().getCurrentUser().getId();
                        // p.getId() is read after saveProduct, so the stock-in uses whatever id
                        // the save left on the product object.
                        poDao.recordManualStockIn(p.getId(), initialStock,
                                p.getPurchasePrice(), p.getMrp(), p.getWholesalePrice(),
                                p.getInvoiceNumber(), "Initial stock",
                                p.getMfgDate(), p.getExpiryDate(), userId, warehouseId,
                                p.getBatchNumber());
                    }
                },
                this::refresh);
    }

    @FXML
    private void adjustStock() {
        // The selection, which may be null, is passed straight to the dialog.
        Product selected = productsTable.getSelectionModel().getSelectedItem();
        DialogHelper.showStockAdjustDialog(selected, null, poDao, this::refresh);
    }

    @FXML
    private void transferStock() {
        Product selected = productsTable.getSelectionModel().getSelectedItem();
        DialogHelper.showStockTransferDialog(selected, this::refresh);
    }

    @FXML
    private void returnToSupplier() {
        Product selected = productsTable.getSelectionModel().getSelectedItem();
        // Return to supplier needs a selected product, so without one a warning is shown and
        // nothing else happens.
        if (selected == null) { new Alert(Alert.AlertType.WARNING, "Select a product first.").showAndWait(); return; }
        DialogHelper.showReturnToSupplierDialog(selected, supplierDao.findActive(), poService, this::refresh);
    }

    @FXML
    private void acceptCustomerReturn() {
        Product selected = productsTable.getSelectionModel().getSelectedItem();
        // Accepting a return also needs a selection, and it loads active customers for the dialog.
        if (selected == null) { new Alert(Alert.AlertType.WARNING, "Select a product first.").showAndWait(); return; }
        DialogHelper.showAcceptCustomerReturnDialog(
                selected, customerDao.findActive(), saleService, this::refresh);
    }

    /**
     * The same product dialog as addProduct, but saving writes straight through with no separate
     * stock posting.
     */
    private void editProduct(Product p) {
        DialogHelper.showProductDialog(p, productService.findActiveCategories(),
                updated -> productService.saveProduct(updated),
                this::refresh);
    }

    /**
     * Delete only deactivates: the product is saved with active set to false. The following
     * refresh loads active products only, so it drops out of the unfiltered list. Any answer other
     * than OK leaves the product unchanged.
     */
    private void deleteProduct(Product p) {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
            "Deactivate product: " + p.getNameEn() + "?");
        confirm.showAndWait().ifPresent(btn -> {
            if (btn == ButtonType.OK) {
                p.setActive(false);
                productService.saveProduct(p);
                refresh();
            }
        });
    }

    /**
     * currentHistoryProduct is set first because resetHistoryFilters, the warehouse badge and the
     * pack summary all read it. The stock badge uses the quantity already on the passed product,
     * with two decimals, and does not reload it.
     */
    private void showHistoryView(Product product) {
        currentHistoryProduct = product;
        
        // Hide list view, show history view
        listView.setVisible(false);
        listView.setManaged(false);
        historyView.setVisible(true);
        historyView.setManaged(true);
        
        // Update product info
        historyProductName.setText(product.getNameEn());
        historyProductCode.setText("Code: " + (product.getProductCode() != null ? product.getProductCode() : "—"));
        historyStockBadge.setText(I18n.getInstance().get("inventory.col.stock", "Stock") + ": " + String.format("%.2f", product.getStockQty()));
        
        // Style badge based on stock level
        if (product.isLowStock()) {
            historyStockBadge.setStyle("-fx-background-color: #F8D7DA; -fx-text-fill: #721c24; -fx-padding: 3 10; -fx-background-radius: 12;");
        } else {
            historyStockBadge.setStyle("-fx-background-color: #D4EDDA; -fx-text-fill: #155724; -fx-padding: 3 10; -fx-background-radius: 12;");
        }
        
        // Reset filters
        resetHistoryFilters();
        updateHistWarehouseStockLabel();
        updateHistPackSummary(product);
    }

    /** Show/hide the pack-wise summary card on the history view. */
    private void updateHistPackSummary(Product product) {
        // Always refresh the Unit column visibility based on multi-unit flag —
        // the column collapses out for single-unit products.
        boolean multiOn = com.bralaria.pos.config.AppConfig.getInstance().isMultiUnitEnabled();
        // The unit column shows only for multi-unit products while the feature is on, and it
        // collapses for everything else.
        if (colHistUnit != null) {
            boolean showUnit = multiOn && product != null && product.hasMultipleUnits();
            colHistUnit.setVisible(showUnit);
        }
        // The card is optional in the layout; without it, only the column visibility above is
        // handled.
        if (histPackSummaryCard == null) return;
        if (multiOn && product != null && product.hasMultipleUnits()) {
            histPackBaseLabel.setText(UnitFormatter.formatStock(product));
            StringBuilder packs = new StringBuilder();
            for (com.bralaria.pos.model.ProductUnit u : product.getUnits()) {
                // The base unit is skipped, and a zero or negative conversion is skipped so the
                // division below can't be by zero.
                if (u.isBase()) continue;
                if (u.getConversionToBase() <= 0) continue;
                // Each figure is the whole stock in that unit. For example, stock 120 with box
                // (12) and carton (48) shows "10 box  +  2.5 carton".
                double inPacks = product.getStockQty() / u.getConversionToBase();
                if (packs.length() > 0) packs.append("  +  ");
                packs.append(QtyUtil.format(inPacks)).append(" ").append(u.getUnitName());
            }
            histPackBreakdownLabel.setText(packs.length() == 0 ? "—" : packs.toString());
            histPackSummaryCard.setVisible(true);
            histPackSummaryCard.setManaged(true);
        } else {
            histPackSummaryCard.setVisible(false);
            histPackSummaryCard.setManaged(false);
        }
    }
    
    /**
     * Clearing currentHistoryProduct stops history reloads, and refresh reloads the list, so stock
     * changes made from the history view, such as invoice edits, show up.
     */
    @FXML
    private void showListView() {
        // Hide history view, show list view
        historyView.setVisible(false);
        historyView.setManaged(false);
        listView.setVisible(true);
        listView.setManaged(true);
        
        currentHistoryProduct = null;
        refresh();
    }
    
    private void loadHistory() {
        // Without an open product there is nothing to load, which also makes filter events
        // harmless while the list view shows.
        if (currentHistoryProduct == null) return;

        // Empty pickers become null, which leaves that end of the range open in the query.
        String fromDate  = DateTimePickerHelper.getDate(historyFromDate) != null ? historyFromDate.getValue().toString() : null;
        String toDate    = DateTimePickerHelper.getDate(historyToDate)   != null ? historyToDate.getValue().toString()   : null;
        String invoice   = historyInvoiceFilter.getText();
        // Blank invoice or batch text is sent as null, so whitespace alone does not filter
        // anything.
        if (invoice != null && invoice.isBlank()) invoice = null;
        String batch = historyBatchFilter != null ? historyBatchFilter.getText() : null;
        if (batch != null && batch.isBlank()) batch = null;

        String dateColumn;
        // Display labels map to column codes for the query, and anything unrecognised counts as
        // movement date.
        switch (historyDateColCombo.getValue() != null ? historyDateColCombo.getValue() : "Movement Date") {
            case "Order Date":   dateColumn = "ORDER"; break;
            case "MFG Date":     dateColumn = "MFG"; break;
            case "Expiry Date":  dateColumn = "EXPIRY"; break;
            case "Created Date": dateColumn = "CREATED"; break;
            default:             dateColumn = "MOVEMENT"; break;
        }

        String expiryFilter;
        // Expiry labels map to query codes, and an unknown or missing label means no expiry
        // filter.
        switch (historyExpiryCombo.getValue() != null ? historyExpiryCombo.getValue() : "All") {
            case "Expired":     expiryFilter = "EXPIRED"; break;
            case "Near Expiry": expiryFilter = "NEAR_EXPIRY"; break;
            case "Valid":       expiryFilter = "VALID"; break;
            default:            expiryFilter = "ALL"; break;
        }

        Integer histWhId = null;
        if (historyWarehouseFilter != null && historyWarehouseFilter.getValue() != null)
            histWhId = historyWarehouseFilter.getValue().getId();

        // Dates, invoice, expiry, date column, warehouse and batch are filtered by the service.
        // Movement type is filtered below, on the returned list.
        List<StockMovementHistory> history = productService.findStockHistory(
                currentHistoryProduct.getId(), fromDate, toDate, invoice,
                expiryFilter, dateColumn, histWhId, batch);
        String movTypeFilter = historyMovTypeCombo.getValue();
        if (movTypeFilter != null && !"All".equals(movTypeFilter)) {
            // SUPPLIER_RETURN, RETURN and TRANSFER are matched on the reference type. IN, OUT and
            // ADJUSTMENT are matched on the movement type.
            if ("SUPPLIER_RETURN".equals(movTypeFilter)) {
                history = history.stream().filter(h -> "SUPPLIER_RETURN".equals(h.getReferenceType())).toList();
            } else if ("RETURN".equals(movTypeFilter)) {
                history = history.stream().filter(h -> "RETURN".equals(h.getReferenceType())).toList();
            } else if ("TRANSFER".equals(movTypeFilter)) {
                history = history.stream().filter(h -> "TRANSFER".equals(h.getReferenceType())).toList();
            } else {
                history = history.stream().filter(h -> movTypeFilter.equals(h.getMovementType())).toList();
            }
        }

        // A new observable list replaces the table items, unlike the product table, which reuses
        // its list through setAll.
        historyTable.setItems(FXCollections.observableArrayList(history));

        // Totals count only purchase-order stock-ins from the filtered list, so the cards follow
        // the active filters. For example, two purchase rows of 5 and 3 with invoice totals 100
        // and 60 give 8 and 160. An IN row from an adjustment adds nothing, and null totals are
        // skipped.
        double totalQtyIn = 0, totalInvAmt = 0, totalMrpAmt = 0;
        for (StockMovementHistory h : history) {
            if ("IN".equals(h.getMovementType()) && "PURCHASE_ORDER".equals(h.getReferenceType())) {
                totalQtyIn += h.getQuantity();
                if (h.getInvoiceTotal() != null) totalInvAmt += h.getInvoiceTotal();
                if (h.getMrpTotal()    != null) totalMrpAmt += h.getMrpTotal();
            }
        }
        historyTotalQtyIn.setText(QtyUtil.format(totalQtyIn) + " " +
                (currentHistoryProduct.getUnit() != null ? currentHistoryProduct.getUnit() : ""));
        historyTotalInvAmt.setText(CurrencyUtil.formatMoney(totalInvAmt));
        historyTotalMrpAmt.setText(CurrencyUtil.formatMoney(totalMrpAmt));

        // Update profit strip in history view
        updateHistoryProfitStats();
    }

    /**
     * Same layout as updateProductProfitStats, but driven by the history view's own date pickers
     * and warehouse instead of the top strip.
     */
    private void updateHistoryProfitStats() {
        if (currentHistoryProduct == null) return;
        String from = DateTimePickerHelper.getDate(historyFromDate) != null ? historyFromDate.getValue().toString() : null;
        String to   = DateTimePickerHelper.getDate(historyToDate)   != null ? historyToDate.getValue().toString()   : null;
        Integer whId = historyWarehouseFilter != null && historyWarehouseFilter.getValue() != null
                ? historyWarehouseFilter.getValue().getId() : null;

        // [0]qty, [1]revenue, [3]cogs, [4]profit, [5]margin
        double[] info   = productService.getProductProfitInfo(currentHistoryProduct.getId(), from, to, whId);
        double qtySold  = info[0];
        double revenue  = info[1];
        double cogs     = info[3];
        double profit   = info[4];
        double margin   = info[5];
        String unit = currentHistoryProduct.getUnit() != null ? currentHistoryProduct.getUnit() : "";

        histQtySold     .setText(QtyUtil.format(qtySold) + " " + unit);
        histRevenue     .setText(CurrencyUtil.format(revenue));
        histCogs        .setText(CurrencyUtil.format(cogs));
        histProfitAmount.setText(CurrencyUtil.format(profit));
        histMargin      .setText(String.format("%.1f%%", margin));

        // Zero sold shows grey "No Sales" whatever the profit sign; otherwise zero or more is
        // green and negative is red.
        if (qtySold == 0) {
            String noSaleStyle = "-fx-background-color:#F5F5F5;-fx-border-color:#CCC;"
                    + "-fx-border-radius:6;-fx-background-radius:6;-fx-border-width:1;-fx-padding:8 14;";
            histProfitBox.setStyle(noSaleStyle); histMarginBox.setStyle(noSaleStyle);
            histProfitAmount.setStyle("-fx-font-size:16px;-fx-font-weight:bold;-fx-text-fill:#888;");
            histMargin      .setStyle("-fx-font-size:16px;-fx-font-weight:bold;-fx-text-fill:#888;");
            histProfitLabel .setText("No Sales");
        } else if (profit >= 0) {
            String greenStyle = "-fx-background-color:#F0FFF4;-fx-border-color:#27AE60;"
                    + "-fx-border-radius:6;-fx-background-radius:6;-fx-border-width:1;-fx-padding:8 14;";
            histProfitBox.setStyle(greenStyle); histMarginBox.setStyle(greenStyle);
            histProfitAmount.setStyle("-fx-font-size:16px;-fx-font-weight:bold;-fx-text-fill:#27AE60;");
            histMargin      .setStyle("-fx-font-size:16px;-fx-font-weight:bold;-fx-text-fill:#27AE60;");
            histProfitLabel .setText("Profit");
        } else {
            String redStyle = "-fx-background-color:#FFF5F5;-fx-border-color:#E74C3C;"
                    + "-fx-border-radius:6;-fx-background-radius:6;-fx-border-width:1;-fx-padding:8 14;";
            histProfitBox.setStyle(redStyle); histMarginBox.setStyle(redStyle);
            histProfitAmount.setStyle("-fx-font-size:16px;-fx-font-weight:bold;-fx-text-fill:#E74C3C;");
            histMargin      .setStyle("-fx-font-size:16px;-fx-font-weight:bold;-fx-text-fill:#E74C3C;");
            histProfitLabel .setText("Loss");
        }
    }
    
    @FXML
    private void filterHistory() {
        // FXML entry point for applying the history filters, including the combos that don't
        // reload on their own.
        loadHistory();
    }
    
    @FXML
    private void resetHistoryFilters() {
        // Clearing dates or changing the movement-type combo can fire their own reload handlers,
        // so several loads may run. The final loadHistory makes sure at least one runs even when
        // nothing changed.
        historyInvoiceFilter.clear();
        if (historyBatchFilter != null) historyBatchFilter.clear();
        historyFromDate.setValue(null);
        historyToDate.setValue(null);
        historyDateColCombo.setValue("Movement Date");
        historyExpiryCombo.setValue("All");
        historyMovTypeCombo.setValue("All");
        loadHistory();
    }

    /**
     * If a pending low-stock filter flag is set in the session, apply it now.
     */
    private void checkPendingLowStockFilter() {
        // The session flag is cleared before the filter is applied, so returning to this screen
        // later does not re-apply it. search is called directly rather than relying on the
        // checkbox to trigger it.
        if (SessionManager.getInstance().isPendingLowStockFilter()) {
            SessionManager.getInstance().clearPendingLowStockFilter();
            lowStockFilter.setSelected(true);
            search();
        }
    }

    /**
     * If stock history was requested for a specific product,
     * open that product's history view automatically.
     */
    private void checkPendingProductForHistory() {
        // Only a positive id counts as a request. If the product can't be found, the flag is still
        // cleared and the list view stays.
        int pendingId = SessionManager.getInstance().getPendingProductForHistory();
        if (pendingId > 0) {
            SessionManager.getInstance().clearPendingProductForHistory();
            Product p = productService.findProductById(pendingId);
            if (p != null) showHistoryView(p);
        }
    }

    // ── Barcode label printing ───────────────────────────────────────────────

    /**
     * Print barcode labels for the selected product. For a single code a prompt
     * asks how many copies; multi-unit products get a per-unit copies dialog.
     * The label size comes from feature.barcode.label.size.
     */
    @FXML
    private void printBarcodeLabels() {
        // Nothing is printed without a selected product; an information alert explains why.
        Product selected = productsTable.getSelectionModel().getSelectedItem();
        if (selected == null) {
            new Alert(Alert.AlertType.INFORMATION,
                    "Select a product to print barcode labels for.").showAndWait();
            return;
        }
        // Multi-unit products get one barcode per unit that has a printable code.
        // Single-unit products get a single code.
        List<UnitLabelTarget> targets = resolveLabelTargets(selected);
        if (targets.isEmpty()) {
            new Alert(Alert.AlertType.WARNING,
                    "This product has no barcode, SKU, or product code to print.").showAndWait();
            return;
        }

        com.bralaria.pos.config.AppConfig cfg =
                com.bralaria.pos.config.AppConfig.getInstance();
        // The configured default is clamped to 1–100, so "250" becomes 100 and "0" becomes 1. A
        // non-numeric value falls back to 1.
        int defaultCopies;
        try {
            defaultCopies = Math.max(1, Math.min(100,
                    Integer.parseInt(cfg.get("printer.label.copies", "1"))));
        } catch (Exception ex) { defaultCopies = 1; }

        java.util.LinkedHashMap<UnitLabelTarget, Integer> picked;
        // One printable code gets a plain number prompt. Cancelling it stops printing, and the
        // typed value is clamped the same way, with bad input becoming 1.
        if (targets.size() == 1) {
            // Single code — simple one-number prompt.
            javafx.scene.control.TextInputDialog d = new javafx.scene.control.TextInputDialog(
                    String.valueOf(defaultCopies));
            d.setTitle("Print Barcode Labels");
            d.setHeaderText("Labels for: " + selected.getNameEn());
            d.setContentText("Copies (1-100):");
            java.util.Optional<String> result = d.showAndWait();
            if (result.isEmpty()) return;
            int copies;
            try {
                copies = Math.max(1, Math.min(100, Integer.parseInt(result.get().trim())));
            } catch (Exception ex) { copies = 1; }
            picked = new java.util.LinkedHashMap<>();
            picked.put(targets.get(0), copies);
        } else {
            // Multi-unit — open the per-unit copies dialog.
            picked = openPerUnitCopiesDialog(selected, targets, defaultCopies);
            // A null or empty map means the dialog was cancelled or every unit was set to zero, so
            // nothing is printed.
            if (picked == null || picked.isEmpty()) return;
        }

        // The picked map keeps insertion order, so labels come out in the order of the targets.
        String html = buildBarcodeLabelHtml(selected, picked);
        Stage owner = (Stage) productsTable.getScene().getWindow();

        // If a label printer is configured, print silently to it.
        // Otherwise fall back to the preview dialog.
        String labelPrinter = cfg.get("printer.label.name", "");
        // A configured printer name sends labels straight to that printer without a preview; a
        // blank name opens the normal HTML print flow.
        if (labelPrinter != null && !labelPrinter.isBlank()) {
            PrintEngine.silentPrintBarcodeLabels(html, labelPrinter, owner);
        } else {
            PrintEngine.printHtml(html, owner);
        }
    }

    /**
     * Modal mini-dialog for multi-unit products. Builds a TableView with one row
     * per unit and a Spinner editor bound directly to each row's copies.
     *
     * @return ordered map of target → copies; empty if cancelled.
     */
    private java.util.LinkedHashMap<UnitLabelTarget, Integer> openPerUnitCopiesDialog(
            Product product, List<UnitLabelTarget> targets, int defaultCopies) {

        // Blocks with showAndWait on a modal window. result is filled only by the Print button, so
        // closing via Cancel or the window frame returns an empty map, which the caller treats as
        // cancelled.
        Stage owner = (Stage) productsTable.getScene().getWindow();
        Stage stage = new Stage();
        stage.initOwner(owner);
        stage.initModality(javafx.stage.Modality.APPLICATION_MODAL);
        stage.setTitle("Print Barcode Labels");

        Label header = new Label("Labels for: " + product.getNameEn());
        header.setStyle("-fx-font-weight:bold; -fx-font-size:13px;");

        // ── TableView — one row per unit ──
        javafx.scene.control.TableView<UnitRow> table = new javafx.scene.control.TableView<>();
        javafx.scene.control.TableColumn<UnitRow, String> colUnit =
                new javafx.scene.control.TableColumn<>("Unit");
        colUnit.setPrefWidth(160);
        colUnit.setCellValueFactory(d -> new javafx.beans.property.SimpleStringProperty(
                d.getValue().target.unitName() == null ? "(base unit)" : d.getValue().target.unitName()));

        javafx.scene.control.TableColumn<UnitRow, String> colCode =
                new javafx.scene.control.TableColumn<>("Code");
        colCode.setPrefWidth(150);
        colCode.setCellValueFactory(d -> new javafx.beans.property.SimpleStringProperty(
                d.getValue().target.code()));

        javafx.scene.control.TableColumn<UnitRow, UnitRow> colCopies =
                new javafx.scene.control.TableColumn<>("Copies");
        colCopies.setPrefWidth(110);
        colCopies.setCellValueFactory(d -> new javafx.beans.property.ReadOnlyObjectWrapper<>(d.getValue()));
        // Each spinner allows 0 to 100. A unit left at 0 is left out of the result.
        colCopies.setCellFactory(c -> new javafx.scene.control.TableCell<>() {
            private final javafx.scene.control.Spinner<Integer> spinner =
                    new javafx.scene.control.Spinner<>(0, 100, defaultCopies);
            private javafx.beans.value.ChangeListener<Integer> listener;
            private UnitRow bound;
            {
                spinner.setEditable(true);
                spinner.setPrefWidth(95);
            }
            @Override
            protected void updateItem(UnitRow row, boolean empty) {
                super.updateItem(row, empty);
                // Detach any previous listener/binding so recycled cells don't carry over.
                if (listener != null) {
                    spinner.valueProperty().removeListener(listener);
                    listener = null;
                }
                bound = null;
                if (empty || row == null) {
                    setGraphic(null);
                    return;
                }
                bound = row;
                // The cast holds because the int-range Spinner constructor creates an integer
                // value factory.
                javafx.scene.control.SpinnerValueFactory.IntegerSpinnerValueFactory vf =
                        (javafx.scene.control.SpinnerValueFactory.IntegerSpinnerValueFactory)
                                spinner.getValueFactory();
                // The row's stored count is loaded before the new listener is attached, so loading
                // it writes nothing back.
                vf.setValue(row.copies);
                // The bound check makes a listener write only to the row it was created for.
                listener = (obs, oldV, newV) -> { if (bound == row && newV != null) row.copies = newV; };
                spinner.valueProperty().addListener(listener);
                setGraphic(spinner);
            }
        });

        table.getColumns().setAll(java.util.List.of(colUnit, colCode, colCopies));
        java.util.ArrayList<UnitRow> rows = new java.util.ArrayList<>();
        for (UnitLabelTarget t : targets) rows.add(new UnitRow(t, defaultCopies));
        table.setItems(javafx.collections.FXCollections.observableArrayList(rows));
        // Height is 30 plus 34 per row, capped at 280. For example, 3 units give 132 and 8 units
        // hit the cap.
        table.setPrefHeight(Math.min(280, 30 + targets.size() * 34));

        Button cancel = new Button("Cancel");
        cancel.setOnAction(e -> stage.close());
        Button print  = new Button("Print");
        print.setStyle("-fx-background-color:#2980b9; -fx-text-fill:white; -fx-font-weight:bold;"
                     + " -fx-padding:6 18; -fx-background-radius:4;");
        java.util.LinkedHashMap<UnitLabelTarget, Integer> result = new java.util.LinkedHashMap<>();
        print.setOnAction(e -> {
            result.clear();
            // Rows are copied in table order, and zero-count rows are dropped. If all are zero,
            // the dialog stays open with a prompt.
            for (UnitRow r : rows) if (r.copies > 0) result.put(r.target, r.copies);
            if (result.isEmpty()) {
                new Alert(Alert.AlertType.INFORMATION,
                        "Set at least one unit to 1 or more copies.").showAndWait();
                return;
            }
            stage.close();
        });
        javafx.scene.layout.Region spacer = new javafx.scene.layout.Region();
        javafx.scene.layout.HBox.setHgrow(spacer, javafx.scene.layout.Priority.ALWAYS);
        javafx.scene.layout.HBox btnBar = new javafx.scene.layout.HBox(8, spacer, cancel, print);
        btnBar.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);

        javafx.scene.layout.VBox root = new javafx.scene.layout.VBox(10, header, table, btnBar);
        root.setPadding(new javafx.geometry.Insets(14));
        stage.setScene(new javafx.scene.Scene(root, 500, 360));
        stage.showAndWait();
        return result;
    }

    /** Mutable row backing the per-unit copies TableView. */
    private static final class UnitRow {
        /**
         * copies is written by the spinner listener and read by the Print handler. target does not
         * change.
         */
        final UnitLabelTarget target;
        int copies;
        UnitRow(UnitLabelTarget t, int defaultCopies) { this.target = t; this.copies = defaultCopies; }
    }

    /** Opens the Bulk Barcode Printing dialog. */
    @FXML
    private void openBulkBarcodeDialog() {
        // A copy of the table's current items is passed, so the bulk dialog starts from the
        // filtered list now shown and does not hold the live table list.
        Stage owner = (Stage) productsTable.getScene().getWindow();
        BulkBarcodeDialog.show(owner, new java.util.ArrayList<>(productsTable.getItems()));
    }

    /**
     * Returns the first non-blank value, trimmed, or null if there is none.
     */
    private static String firstNonBlank(String... values) {
        // For example, (null, "  ", " AB12 ") returns "AB12"; all null or blank returns null.
        for (String v : values) {
            if (v != null && !v.isBlank()) return v.trim();
        }
        return null;
    }

    // ─── Multi-unit barcode label support ────────────────────────────────────
    /** One printable label target: which unit it belongs to + the code on it. */
    public record UnitLabelTarget(int unitId, String unitName, String code) {}

    /**
     * Build the list of label targets for a product.
     * <p>Single-unit / no-unit-codes case → one target with the product-level code
     * (barcode, else SKU, else product code).
     * <p>Multi-unit case → one target per active unit, each using its own unit
     * barcode if set; the base unit falls back to the product-level code.
     * Units without a valid code are skipped.
     */
    public static List<UnitLabelTarget> resolveLabelTargets(Product p) {
        // A null product gives an empty list. The product-level code is tried in order: barcode,
        // SKU, product code. Each result is a UnitLabelTarget; the product-level label uses unit
        // id 0 and a null unit name.
        java.util.ArrayList<UnitLabelTarget> out = new java.util.ArrayList<>();
        if (p == null) return out;
        boolean multi = com.bralaria.pos.config.AppConfig.getInstance()
                .isMultiUnitEnabled();
        String productLevelCode = firstNonBlank(p.getBarcode(), p.getSku(), p.getProductCode());

        // Multi-unit path activates when the feature flag is on AND at least one
        // active non-base unit has its own barcode set.
        List<com.bralaria.pos.model.ProductUnit> units = p.getUnits();
        // Per-unit labels are used only when at least one active non-base unit has its own
        // barcode. Otherwise every product gets a single product-level label, even with several
        // units.
        boolean anyExtraUnitBarcode = false;
        if (multi && units != null) {
            for (com.bralaria.pos.model.ProductUnit u : units) {
                if (!u.isBase() && u.isActive()
                        && u.getBarcode() != null && !u.getBarcode().isBlank()) {
                    anyExtraUnitBarcode = true; break;
                }
            }
        }

        // For example, base "piece" with no barcode, "box" with barcode X, and product barcode P
        // give piece→P and box→X. If box were inactive, the scan above finds nothing and only P is
        // printed.
        if (multi && units != null && units.size() > 1 && anyExtraUnitBarcode) {
            for (var u : units) {
                if (!u.isActive()) continue;
                String code = (u.getBarcode() != null && !u.getBarcode().isBlank())
                        ? u.getBarcode().trim() : null;
                // Base unit may fall back to the product-level code; other units
                // need their own barcode and are skipped without one.
                if (code == null && u.isBase()) {
                    code = productLevelCode;
                }
                // Codes that BarcodeGenerator rejects are dropped, so the list can come back
                // shorter than the number of active units, or empty.
                if (code != null && com.bralaria.pos.util.BarcodeGenerator.isValid(code)) {
                    out.add(new UnitLabelTarget(u.getId(), u.getUnitName(), code));
                }
            }
            return out;
        }

        // Fallback / single-unit case — one label with the product-level chain.
        if (productLevelCode != null
                && com.bralaria.pos.util.BarcodeGenerator.isValid(productLevelCode)) {
            // The product-level label uses unit id 0 and a null unit name, so the copies dialog
            // shows "(base unit)" and no unit line is printed.
            out.add(new UnitLabelTarget(0, null, productLevelCode));
        }
        return out;
    }

    /**
     * Build a print-ready HTML page of barcode labels, printed the picked
     * number of times for each code. Each label contains:
     *   • Optional shop name at top
     *   • Product name
     *   • Scannable barcode image
     *   • Optional unit name
     *   • Barcode text below
     */
    private String buildBarcodeLabelHtml(Product p, java.util.LinkedHashMap<UnitLabelTarget, Integer> picked) {
        // Gathers the label size and shop-name settings, then builds one run of label divs per
        // picked code and wraps them in the preset's page layout.
        com.bralaria.pos.config.AppConfig cfg =
                com.bralaria.pos.config.AppConfig.getInstance();

        // Resolve the configured paper size.
        String presetId = cfg.get("feature.barcode.label.size", "A4_50x30");
        BarcodeLabelLayout.LabelPreset preset = BarcodeLabelLayout.findById(presetId);

        // The shop name printed on each barcode label. If a dedicated "Label
        // Name" was configured, use it; otherwise fall back to the shop's real
        // name. The "show shop name" switch controls whether any name is shown.
        boolean showShopName = "true".equals(cfg.get("feature.barcode.label.show.shopname", "true"));
        String labelShopName = cfg.get("feature.barcode.label.shopname", "");
        String shopName = (labelShopName != null && !labelShopName.isBlank())
                ? labelShopName.trim()
                : cfg.getShopName();

        StringBuilder divs = new StringBuilder();
        for (java.util.Map.Entry<UnitLabelTarget, Integer> e : picked.entrySet()) {
            divs.append(buildLabelDivs(p, e.getKey().code(), e.getValue(),
                    showShopName, shopName, e.getKey().unitName()));
        }
        return BarcodeLabelLayout.buildPage(preset, divs.toString());
    }

    /**
     * Emits {@code copies} identical barcode label divs for one product code,
     * using {@link BarcodeGenerator} for the barcode image.
     */
    static String buildLabelDivs(Product p, String code, int copies, boolean showShopName, String shopName) {
        // Convenience form without a unit line; it passes null as the unit name.
        return buildLabelDivs(p, code, copies, showShopName, shopName, null);
    }

    /** Variant that adds an optional unit-name line above the code so multi-unit
     *  labels visually identify which unit each scan represents. */
    static String buildLabelDivs(Product p, String code, int copies, boolean showShopName, String shopName,
                                  String unitName) {
        // Zero or negative copies yield an empty string. The barcode image is built once and
        // reused for every copy of this code.
        if (copies <= 0) return "";
        String dataUrl = BarcodeGenerator.toDataUrl(code, 2, 60, false);
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < copies; i++) {
            labels.append("<div class=\"label\">");
            // The shop line is added only when it is enabled and non-blank. Text parts are
            // escaped, while the data URL is inserted as-is.
            if (showShopName && shopName != null && !shopName.isBlank()) {
                labels.append("<div class=\"shop\">").append(escHtml(shopName)).append("</div>");
            }
            labels.append("<div class=\"name\">").append(escHtml(p.getNameEn())).append("</div>")
                  .append("<img src=\"").append(dataUrl).append("\" alt=\"barcode\"/>");
            if (unitName != null && !unitName.isBlank()) {
                labels.append("<div class=\"meta\">").append(escHtml(unitName)).append("</div>");
            }
            labels.append("<div class=\"meta\">").append(escHtml(code)).append("</div>")
                  .append("</div>");
        }
        return labels.toString();
    }

    /**
     * Ampersand is replaced first so the entities added by later replacements aren't escaped
     * again. For example, "A&B <x>" becomes "A&amp;B &lt;x&gt;"; null becomes an empty string.
     */
    private static String escHtml(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    // ── Keyboard shortcuts ───────────────────────────────────────────────────
    @Override public void onShortcutNew()     { addProduct(); }
    /**
     * Edit and delete shortcuts act on the selected product and do nothing when no row is
     * selected. The new shortcut opens the same add dialog as the toolbar button.
     */
    @Override public void onShortcutEdit() {
        Product p = productsTable.getSelectionModel().getSelectedItem();
        if (p != null) editProduct(p);
    }
    @Override public void onShortcutDelete() {
        Product p = productsTable.getSelectionModel().getSelectedItem();
        if (p != null) deleteProduct(p);
    }
    @Override public void onShortcutSearch()  { searchField.requestFocus(); }
    @Override public void onShortcutRefresh() { refresh(); }
}
