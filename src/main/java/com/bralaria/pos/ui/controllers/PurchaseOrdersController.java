/*
 * Drives the purchase-order page: it queries orders for the current date range through
 * PurchaseOrderService, narrows the result in memory by status, PO number, supplier, expected date
 * and audit filter, then fills the table and the summary labels. The fields currentFrom and
 * currentTo are the shared state: the preset date buttons and the custom pickers set them, and
 * load, the stats line, the HTML report and the export file names all read them. Row buttons open
 * dialogs to view, receive, cancel, return, print or export one order, and actions that change
 * data reload the list once they succeed. initialize must insert the search row before the audit
 * controls are attached, and it runs the first load through filterMonth after every filter control
 * exists.
 */
package com.bralaria.pos.ui.controllers;

import com.bralaria.pos.app.SessionManager;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.i18n.I18n;
import com.bralaria.pos.model.Category;
import com.bralaria.pos.model.Customer;
import com.bralaria.pos.model.PurchaseOrder;
import com.bralaria.pos.model.PurchaseOrderItem;
import com.bralaria.pos.model.SupplierReturn;
import com.bralaria.pos.service.CreditService;
import com.bralaria.pos.service.CustomerService;
import com.bralaria.pos.service.ProductService;
import com.bralaria.pos.service.PurchaseOrderService;
import com.bralaria.pos.service.SupplierService;
import com.bralaria.pos.util.AuditColumnHelper;
import com.bralaria.pos.util.CurrencyUtil;
import com.bralaria.pos.util.DateFormatUtil;
import com.bralaria.pos.util.DateTimePickerHelper;
import com.bralaria.pos.util.DialogHelper;
import com.bralaria.pos.util.IconHelper;
import com.bralaria.pos.util.LedgerHelper;
import com.bralaria.pos.util.QtyUtil;
import com.bralaria.pos.util.ShortcutAware;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.util.List;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Purchase Orders page: list, filter, create, receive, return, print and export purchase orders.
 */
public class PurchaseOrdersController implements ShortcutAware {

    /**
     * Written to only when the WebView load for printing fails and when the Excel export task
     * fails.
     */
    private static final Logger LOG = Logger.getLogger(PurchaseOrdersController.class.getName());

    @FXML private Label  pageTitle, pageSubtitle, totalLabel;
    @FXML private Label  statPeriodTotal, statPeriodCount;
    @FXML private Label  statReceived, statReceivedCount;
    @FXML private Label  statPending, statPendingAmount;
    @FXML private Label  statSuppliers;
    @FXML private Button btnCreatePO, btnToday, btnWeek, btnMonth, btnAll;
    @FXML private Button btnPrintPO, btnExportPdf, btnExportExcel;
    /**
     * Filled in setupStatusFilter with literal status strings; "All Status" is the one entry that
     * load treats as no status filter.
     */
    @FXML private javafx.scene.control.ComboBox<String> statusFilter;
    @FXML private DatePicker fromDate, toDate;
    @FXML private TableView<PurchaseOrder>            poTable;
    @FXML private TableColumn<PurchaseOrder, String>  colPoNum, colSupplier, colOrderDate;
    @FXML private TableColumn<PurchaseOrder, String>  colExpected, colInvoice, colTotal;
    @FXML private TableColumn<PurchaseOrder, String>  colStatus, colActions;

    /**
     * Each controller instance builds its own services and DAOs; productDao and poDao are not
     * queried here directly but are handed to the DialogHelper create and receive dialogs.
     */
    private final PurchaseOrderService  purchaseOrderService = new PurchaseOrderService();
    private final SupplierService       supplierService      = new SupplierService();
    private final ProductService        productService       = new ProductService();
    private final CustomerService       customerService      = new CustomerService();
    private final CreditService         creditService        = new CreditService();
    private final com.bralaria.pos.dao.ProductDao productDao = new com.bralaria.pos.dao.ProductDao();
    private final com.bralaria.pos.dao.PurchaseOrderDao poDao = new com.bralaria.pos.dao.PurchaseOrderDao();

    /**
     * Hold the active range as year-month-day strings from LocalDate.toString; they stay null
     * until a filter method first runs, which initialize does through filterMonth before anything
     * reads them.
     */
    private String currentFrom, currentTo;

    // ── Search filter fields (integrated into whole page) ─────────────────────
    private javafx.animation.PauseTransition searchDebounce;
    /**
     * The search controls are built in code rather than injected, so they remain null whenever
     * addSearchFilterRow returns early; load and onShortcutSearch check for null before touching
     * them. The searchDebounce declared just above collapses a burst of keystrokes into one load.
     */
    private TextField  poSearchField;
    private TextField  supplierSearchField;
    private DatePicker expectedFrom, expectedTo;
    /**
     * Chooses which stored date the main range applies to; load maps "Created Date" to CREATED and
     * every other value, including null, to ORDER.
     */
    private javafx.scene.control.ComboBox<String> poDateColCombo;

    /**
     * Supplies the audit columns and the audit predicate applied at the end of load; it is null
     * until initialize creates it, and load skips that filter while it is null.
     */
    private AuditColumnHelper<PurchaseOrder> auditHelper;

    /**
     * Inline styles for the preset range buttons: highlightBtn gives the chosen button
     * STYLE_ACTIVE and the day buttons STYLE_INACTIVE, and the all-time button falls back to
     * STYLE_ALL.
     */
    private static final String STYLE_ACTIVE   = "-fx-background-color:#1B4332;-fx-text-fill:white;-fx-font-size:10px;-fx-padding:4 10;-fx-background-radius:4;-fx-cursor:hand;";
    private static final String STYLE_INACTIVE = "-fx-background-color:#7f8c8d;-fx-text-fill:white;-fx-font-size:10px;-fx-padding:4 10;-fx-background-radius:4;-fx-cursor:hand;";
    private static final String STYLE_ALL      = "-fx-background-color:#95a5a6;-fx-text-fill:white;-fx-font-size:10px;-fx-padding:4 10;-fx-background-radius:4;-fx-cursor:hand;";

    /**
     * Order matters: the search row is inserted above the table before the audit controls look for
     * the node above the table, and filterMonth comes last because its load reads the status
     * filter, the search fields and auditHelper. A supplier parked in the session opens a create
     * dialog once, after setup.
     */
    @FXML
    public void initialize() {
        DateFormatUtil.applyToDatePickers(fromDate, toDate);
        applyI18n();
        // Registers applyI18n so a later language switch re-labels the title, subtitle, create
        // button and tooltips without rebuilding the page.
        I18n.getInstance().addChangeListener(this::applyI18n);
        setupColumns();
        setupStatusFilter();
        // A 300 ms quiet period: each key release restarts this timer, so typing three characters
        // quickly runs load once, 300 ms after the last key, instead of three times.
        searchDebounce = new javafx.animation.PauseTransition(javafx.util.Duration.millis(300));
        searchDebounce.setOnFinished(e -> load());
        addSearchFilterRow();
        // The helper reads created and updated timestamps and user names through these accessors
        // and is given load as its callback, so its controls can re-run the whole filter pipeline.
        auditHelper = new AuditColumnHelper<>(
                PurchaseOrder::getCreatedAt, PurchaseOrder::getCreatedByName,
                PurchaseOrder::getUpdatedAt, PurchaseOrder::getUpdatedByName, this::load);
        auditHelper.install(poTable);
        // Add audit filter controls to search row
        javafx.scene.Parent p = poTable.getParent();
        // addSearchFilterRow has already inserted its row at the table's old index, so the node
        // directly above the table is that search row and the audit controls join it; if the
        // parent is not a VBox or that node is not an HBox, the controls are simply not added.
        if (p instanceof javafx.scene.layout.VBox root) {
            int tableIdx = root.getChildren().indexOf(poTable);
            if (tableIdx > 0) {
                javafx.scene.Node above = root.getChildren().get(tableIdx - 1);
                if (above instanceof javafx.scene.layout.HBox searchRow) {
                    auditHelper.addControls(searchRow);
                }
            }
        }
        // Columns keep their own widths instead of being squeezed to the table width, so a
        // horizontal scrollbar appears when they are wider than the table.
        poTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        // Sets the default range from the first of the current month to today and performs the
        // first load.
        filterMonth();

        // Check if we should auto-open PO dialog for a pending supplier
        var pending = SessionManager.getInstance().getPendingSupplierForPO();
        if (pending != null) {
            SessionManager.getInstance().clearPendingSupplierForPO();
            javafx.application.Platform.runLater(() -> createPOWithSupplier(pending));
        }
    }

    /**
     * Each text is looked up by key with an English fallback; only these controls follow the
     * language, while labels and buttons built in code elsewhere in the class keep fixed English
     * text. The today and week tooltips share one key.
     */
    private void applyI18n() {
        I18n i = I18n.getInstance();
        pageTitle.setText(i.get("po.title", "Purchase Orders"));
        pageSubtitle.setText(i.get("po.subtitle", "Create and track purchase orders from suppliers"));
        btnCreatePO.setText(i.get("po.create", "+ Create PO"));
        // ── Translated tooltips / props ────────────────────
        btnCreatePO.setTooltip(LedgerHelper.tip("tip.po.create", "Create a new purchase order"));
        btnPrintPO.setTooltip(LedgerHelper.tip("tip.po.print", "Print purchase orders report"));
        btnExportPdf.setTooltip(LedgerHelper.tip("tip.po.exportPdf", "Export purchase orders as PDF"));
        btnExportExcel.setTooltip(LedgerHelper.tip("tip.po.exportExcel", "Export purchase orders as Excel"));
        btnToday.setTooltip(LedgerHelper.tip("tip.filter", "Apply filter"));
        btnWeek.setTooltip(LedgerHelper.tip("tip.filter", "Apply filter"));
        btnMonth.setTooltip(LedgerHelper.tip("tip.thisMonth", "Show current month only"));
        btnAll.setTooltip(LedgerHelper.tip("tip.allTime", "Show all transactions"));
    }

    private void setupStatusFilter() {
        // load compares these strings for exact equality with PurchaseOrder.getStatus, so they
        // must match the stored status values letter for letter.
        statusFilter.getItems().setAll("All Status", "PENDING", "RECEIVED", "PARTIAL", "CANCELLED");
        statusFilter.setValue("All Status");
        // A new selection re-runs load at once, without the debounce used for typing.
        statusFilter.setOnAction(e -> load());
    }

    // ── Date Range Filter ─────────────────────────────────────────────────────

    @FXML private void filterToday() {
        // Both ends are the same ISO date, so whether today's orders appear depends on
        // findByDateRange treating the range as inclusive.
        String today = LocalDate.now().toString();
        setRange(today, today);
        highlightBtn("today");
    }

    @FXML private void filterWeek() {
        LocalDate today = LocalDate.now();
        // with(MONDAY) moves within the ISO week, which starts on Monday, so on a Monday the range
        // is one day and on a Sunday it reaches back six days.
        setRange(today.with(java.time.DayOfWeek.MONDAY).toString(), today.toString());
        highlightBtn("week");
    }

    @FXML private void filterMonth() {
        LocalDate today = LocalDate.now();
        // From day 1 of the current month to today; on the first of the month this is a single
        // day.
        setRange(today.withDayOfMonth(1).toString(), today.toString());
        highlightBtn("month");
    }

    @FXML private void filterAll() {
        // A fixed early start date stands in for all time; orders dated before it fall outside the
        // range.
        setRange("2000-01-01", LocalDate.now().toString());
        highlightBtn("all");
    }

    /**
     * Returns without changing anything when DateTimePickerHelper reports no date in either
     * picker. Otherwise it copies both picker values into the range fields, marks none of the
     * preset buttons as chosen and reloads.
     */
    @FXML private void filterCustom() {
        if (DateTimePickerHelper.getDate(fromDate) == null || DateTimePickerHelper.getDate(toDate) == null) 
            return;
        currentFrom = fromDate.getValue().toString();
        currentTo   = toDate.getValue().toString();
        highlightBtn("custom");
        load();
    }

    /**
     * Stores the range first, then mirrors it into both pickers so they show what is being
     * filtered, then reloads; parse accepts the strings because every caller builds them with
     * LocalDate.toString.
     */
    private void setRange(String from, String to) {
        currentFrom = from; currentTo = to;
        fromDate.setValue(LocalDate.parse(from)); toDate.setValue(LocalDate.parse(to));
        load();
    }

    /**
     * Resets the two day buttons to inactive and the all-time button to STYLE_ALL, gives month the
     * active style for every value other than today, week and custom, then marks the named button
     * active. For custom, none of the preset buttons ends up active.
     */
    private void highlightBtn(String active) {
        btnToday.setStyle(STYLE_INACTIVE); btnWeek.setStyle(STYLE_INACTIVE);
        btnMonth.setStyle(!"today".equals(active) && !"week".equals(active) && !"custom".equals(active) 
            ? STYLE_ACTIVE : STYLE_INACTIVE);
        btnAll.setStyle(STYLE_ALL);
        if ("today".equals(active)) btnToday.setStyle(STYLE_ACTIVE);
        if ("week".equals(active))  btnWeek.setStyle(STYLE_ACTIVE);
        if ("month".equals(active)) btnMonth.setStyle(STYLE_ACTIVE);
        if ("all".equals(active))   btnAll.setStyle(STYLE_ACTIVE);
    }

    // ── Search & Filter Row ──────────────────────────────────────────────────

    private void addSearchFilterRow() {
        javafx.scene.Parent parent = poTable.getParent();
        if (!(parent instanceof javafx.scene.layout.VBox root)) return;
        int tableIdx = root.getChildren().indexOf(poTable);
        if (tableIdx < 0) return;

        // PO number search
        poSearchField = new TextField();
        poSearchField.setPromptText("PO #...");
        poSearchField.setPrefWidth(120);
        poSearchField.setStyle("-fx-font-size:11px;");
        // Each key release restarts the shared debounce rather than loading directly, so deletions
        // as well as typed characters trigger one delayed reload.
        poSearchField.setOnKeyReleased(e -> searchDebounce.playFromStart());

        // Supplier search
        supplierSearchField = new TextField();
        supplierSearchField.setPromptText("Supplier...");
        supplierSearchField.setPrefWidth(140);
        supplierSearchField.setStyle("-fx-font-size:11px;");
        supplierSearchField.setOnKeyReleased(e -> searchDebounce.playFromStart());

        // Expected date range
        expectedFrom = new DatePicker();
        expectedFrom.setPromptText("From");
        expectedFrom.setPrefWidth(118);
        expectedFrom.setStyle("-fx-font-size:11px;");
        // Choosing an expected date reloads at once; load applies each bound on its own, so either
        // one can be set alone.
        expectedFrom.setOnAction(e -> load());
        expectedTo = new DatePicker();
        expectedTo.setPromptText("To");
        expectedTo.setPrefWidth(118);
        expectedTo.setStyle("-fx-font-size:11px;");
        expectedTo.setOnAction(e -> load());
        DateFormatUtil.applyToDatePickers(expectedFrom, expectedTo);

        // IconHelper draws the button's icon from the path data passed here.
        Button clearBtn = new Button(); IconHelper.setButtonIconWhite(clearBtn,
                "M19 6.4L17.6 5 12 10.6 6.4 5 5 6.4 10.6 12 5 17.6 6.4 19 12 13.4 17.6 19 19 17.6 13.4 12z");
        clearBtn.setStyle("-fx-font-size:10px;-fx-padding:3 6;-fx-background-color:#e74c3c;-fx-text-fill:white;-fx-background-radius:3;-fx-cursor:hand;");
        clearBtn.setTooltip(new Tooltip("Clear search filters"));
        // Empties the two text searches and both expected-date pickers, then reloads once. The
        // main date range, status filter, date-column choice and audit controls keep their values.
        clearBtn.setOnAction(e -> {
            poSearchField.clear(); supplierSearchField.clear();
            expectedFrom.setValue(null); expectedTo.setValue(null);
            load();
        });

        // Date column toggle (Order Date vs Created Date)
        poDateColCombo = new javafx.scene.control.ComboBox<>();
        poDateColCombo.getItems().setAll("Order Date", "Created Date");
        poDateColCombo.setValue("Order Date");
        poDateColCombo.setPrefWidth(115);
        poDateColCombo.setStyle("-fx-font-size:11px;");
        poDateColCombo.setOnAction(e -> load());

        Label searchIcon = new Label();
        IconHelper.setLabelIcon(searchIcon,
                "M15.5 14h-.8l-.3-.3c1-1.1 1.6-2.6 1.6-4.2C16 5.9 13.1 3 9.5 3S3 5.9 3 9.5 5.9 16 9.5 16c1.6 0 3.1-.6 4.2-1.6l.3.3v.8l5 5L20.5 19l-5-5zm-6 0C7 14 5 12 5 9.5S7 5 9.5 5 14 7 14 9.5 12 14 9.5 14z");

        HBox searchRow = new HBox(6,
            poDateColCombo, searchIcon, poSearchField, supplierSearchField,
            new javafx.scene.control.Separator(javafx.geometry.Orientation.VERTICAL),
            new Label("Expected:"), expectedFrom, expectedTo, clearBtn);
        searchRow.setAlignment(Pos.CENTER_LEFT);
        searchRow.setStyle("-fx-padding:4 10;-fx-background-color:#f8f9fb;-fx-border-color:#e0e4ea;-fx-border-width:0 0 1 0;");
        // The search icon and the "Expected:" caption are the Label children here; each keeps its
        // own style and gets the small grey font appended.
        for (javafx.scene.Node lbl : searchRow.getChildren()) {
            if (lbl instanceof Label) {
                ((Label) lbl).setStyle(((Label) lbl).getStyle() + "-fx-font-size:11px;-fx-text-fill:#555;");
            }
        }

        // Inserting at tableIdx places the row immediately above the table, the position
        // initialize relies on when it attaches the audit controls.
        root.getChildren().add(tableIdx, searchRow);
    }

    /**
     * Runs on the FX thread: one service query for the range and date column, then each active
     * filter replaces the list with a narrower one, in the order status, PO number, supplier,
     * expected from, expected to and audit. The table and the summary labels receive the same
     * final list, so the stats always describe exactly the rows shown.
     */
    private void load() {
        // The null check covers the case where the search row was never built.
        String dateCol = (poDateColCombo != null && "Created Date".equals(poDateColCombo.getValue())) 
                ? "CREATED" : "ORDER";
        List<PurchaseOrder> all = purchaseOrderService.findByDateRange(currentFrom, currentTo, dateCol);

        // Status filter
        String status = statusFilter.getValue();
        if (status != null && !"All Status".equals(status)) {
            // Exact match, so choosing PARTIAL shows only orders whose status is exactly that
            // string.
            all = all.stream().filter(po -> status.equals(po.getStatus())).toList();
        }
        // PO number search
        if (poSearchField != null && !poSearchField.getText().isBlank()) {
            // Case-insensitive substring match after trimming: typing " 0042 " keeps every order
            // whose number contains "0042" anywhere, and orders without a number are dropped.
            String s = poSearchField.getText().trim().toLowerCase();
            all = all.stream().filter(po -> po.getPoNumber() != null 
                    && po.getPoNumber().toLowerCase().contains(s)).toList();
        }
        // Supplier search
        if (supplierSearchField != null && !supplierSearchField.getText().isBlank()) {
            // Same rule as the PO number search, applied to the supplier name carried on each
            // order.
            String s = supplierSearchField.getText().trim().toLowerCase();
            all = all.stream().filter(po -> po.getSupplierName() != null 
                    && po.getSupplierName().toLowerCase().contains(s)).toList();
        }
        // Expected date range
        if (expectedFrom != null && expectedFrom.getValue() != null) {
            String from = expectedFrom.getValue().toString();
            // The stored expected date is compared as a string, which orders correctly only when
            // it uses the zero-padded year-month-day form that LocalDate.toString produces. Once
            // either bound is set, orders with no expected date are dropped; both bounds are
            // inclusive.
            all = all.stream().filter(po -> po.getExpectedDate() != null 
                    && po.getExpectedDate().compareTo(from) >= 0).toList();
        }
        if (expectedTo != null && expectedTo.getValue() != null) {
            String to = expectedTo.getValue().toString();
            all = all.stream().filter(po -> po.getExpectedDate() != null 
                    && po.getExpectedDate().compareTo(to) <= 0).toList();
        }

        // Audit filter
        if (auditHelper != null) {
            // Applied last, to whatever survived the other filters.
            all = all.stream().filter(auditHelper::matches).toList();
        }

        poTable.getItems().setAll(all);
        updateStats(all);
    }

    /**
     * Public entry for the FXML refresh action and the refresh shortcut; reloads with the current
     * range and filters.
     */
    @FXML
    public void refresh() {
        load();
    }

    /**
     * Every figure comes from the filtered list. With orders of 100 RECEIVED, 50 PENDING and 25
     * CANCELLED, the period total is 175 over 3 orders, received is 100 over 1 order, and pending
     * shows a count of 1 and an amount of 50; CANCELLED and PARTIAL orders count only toward the
     * period total.
     */
    private void updateStats(List<PurchaseOrder> pos) {
        double totalAmt   = pos.stream().mapToDouble(PurchaseOrder::getTotalAmount).sum();
        long   rcvCount   = pos.stream().filter(p -> "RECEIVED".equals(p.getStatus())).count();
        double rcvAmt     = pos.stream().filter(p -> "RECEIVED".equals(p.getStatus()))
                               .mapToDouble(PurchaseOrder::getTotalAmount).sum();
        long   penCount   = pos.stream().filter(p -> "PENDING".equals(p.getStatus())).count();
        double penAmt     = pos.stream().filter(p -> "PENDING".equals(p.getStatus()))
                               .mapToDouble(PurchaseOrder::getTotalAmount).sum();
        // Counts distinct non-null supplier ids, so two orders from one supplier count once and
        // orders without a supplier are ignored.
        long   suppCnt    = pos.stream().map(PurchaseOrder::getSupplierId).filter(id -> id != null).distinct().count();

        statPeriodTotal.setText(fmt(totalAmt)); statPeriodCount.setText(pos.size() + " orders");
        statReceived.setText(fmt(rcvAmt));      statReceivedCount.setText(rcvCount + " orders");
        // The pending pair is the reverse of the received pair: the main pending label shows the
        // count and the secondary label shows the amount.
        statPending.setText(String.valueOf(penCount)); statPendingAmount.setText(fmt(penAmt));
        statSuppliers.setText(String.valueOf(suppCnt));
        // Shows the raw ISO range strings, not the formatted dates used in the table cells.
        totalLabel.setText(currentFrom + " \u2192 " + currentTo + "   (" + pos.size() + " orders)");
    }

    private void setupColumns() {
        // PropertyValueFactory finds values through getters named after these strings, so renaming
        // a getter on PurchaseOrder leaves the matching column blank.
        colPoNum.setCellValueFactory(new PropertyValueFactory<>("poNumber"));
        colSupplier.setCellValueFactory(new PropertyValueFactory<>("supplierName"));
        colOrderDate.setCellValueFactory(new PropertyValueFactory<>("orderDate"));
        colOrderDate.setCellFactory(DateFormatUtil.dateCellFactory());
        colExpected.setCellValueFactory(new PropertyValueFactory<>("expectedDate"));
        colExpected.setCellFactory(DateFormatUtil.dateCellFactory());
        // A null invoice number shows as a dash rather than an empty cell.
        colInvoice.setCellValueFactory(d -> new SimpleStringProperty(
            d.getValue().getInvoiceNumber() != null ? d.getValue().getInvoiceNumber() : "—"));
        colTotal.setCellValueFactory(d -> new SimpleStringProperty(
            CurrencyUtil.formatMoney(d.getValue().getTotalAmount())));

        colStatus.setCellValueFactory(new PropertyValueFactory<>("status"));
        // Cells are reused across rows, so the previous row's style classes are removed before new
        // ones are added. The cell fetches the row's order by index to read totalReturned, because
        // the cell value itself is only the status string.
        colStatus.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(String s, boolean empty) {
                super.updateItem(s, empty);
                getStyleClass().removeAll("cell-orange-bold","cell-green-bold","cell-red");
                if (empty || s == null) { setText(null); return; }
                PurchaseOrder po = getTableView().getItems().get(getIndex());
                // A received order that has had goods sent back shows its status followed by the
                // formatted returned amount, in orange rather than green.
                if ("RECEIVED".equals(s) && po.getTotalReturned() > 0) {
                    setText(s + " (Ret: " + com.bralaria.pos.util.CurrencyUtil.formatMoney(po.getTotalReturned()) + ")");
                    getStyleClass().add("cell-orange-bold");
                } else {
                    setText(s);
                    getStyleClass().add(switch (s) {
                        case "PENDING"   -> "cell-orange-bold";
                        case "RECEIVED"  -> "cell-green-bold";
                        case "CANCELLED" -> "cell-red";
                        default          -> "cell-muted";
                    });
                }
            }
        });

        // Each cell builds its six buttons once and keeps them while it is reused for different
        // rows, so every handler looks up the order by the cell's current index at click time
        // instead of capturing it.
        colActions.setCellFactory(col -> new TableCell<>() {
            private final Button view    = new Button("View");
            private final Button receive = new Button("Receive");
            private final Button cancel  = new Button("Cancel");
            private final Button returnBtn = new Button("Return");
            private final Button printBtn = new Button("Print");
            private final Button pdfBtn  = new Button("PDF");
            {
                view.setStyle("-fx-font-size:11px;");
                receive.setStyle("-fx-font-size:11px;-fx-text-fill:#27AE60;");
                cancel.setStyle("-fx-font-size:11px;-fx-text-fill:#E74C3C;");
                returnBtn.setStyle("-fx-font-size:11px;-fx-text-fill:#E67E22;");
                printBtn.setStyle("-fx-font-size:11px;-fx-text-fill:#2980B9;");
                pdfBtn.setStyle("-fx-font-size:11px;-fx-text-fill:#8E44AD;");
                view.setOnAction(e -> viewPO(getTableView().getItems().get(getIndex())));
                receive.setOnAction(e -> receivePO(getTableView().getItems().get(getIndex())));
                cancel.setOnAction(e -> cancelPO(getTableView().getItems().get(getIndex())));
                returnBtn.setOnAction(e -> returnToPO(getTableView().getItems().get(getIndex())));
                printBtn.setOnAction(e -> printPO(getTableView().getItems().get(getIndex())));
                pdfBtn.setOnAction(e -> exportPoPdf(getTableView().getItems().get(getIndex())));
            }
            // Receive and cancel appear only for PENDING orders, and return only for RECEIVED
            // orders the service does not report as fully returned; setManaged follows setVisible
            // so hidden buttons leave no gap. The return check calls the service on every cell
            // update, scrolling included, and a fresh HBox is built each time.
            @Override protected void updateItem(String s, boolean empty) {
                super.updateItem(s, empty);
                if (empty) { setGraphic(null); return; }
                PurchaseOrder po = getTableView().getItems().get(getIndex());
                boolean pending = "PENDING".equals(po.getStatus());
                boolean received = "RECEIVED".equals(po.getStatus());
                boolean canReturn = received && !purchaseOrderService.isFullyReturned(po.getId());
                receive.setVisible(pending); receive.setManaged(pending);
                cancel.setVisible(pending);  cancel.setManaged(pending);
                returnBtn.setVisible(canReturn); returnBtn.setManaged(canReturn);
                setGraphic(new HBox(4, view, receive, cancel, returnBtn, printBtn, pdfBtn));
            }
        });
    }

    /* ── Create PO ───────────────────────────────────────────────────────────── */

    @FXML
    private void createPO() {
        // Gives the dialog the active suppliers and products. On confirm, the callback stamps the
        // current session user as creator, saves the order and reloads the table; it expects a
        // user to be logged in.
        DialogHelper.showPurchaseOrderDialog(
                supplierService.findActive(), 
                productService.findActiveProducts(),
                productDao, po -> {
                    po.setCreatedBy(SessionManager.getInstance().getCurrentUser().getId());
                    purchaseOrderService.save(po);
                    load();
                });
    }

    /**
     * Same flow as createPO with the supplier already chosen; it is reached from the session
     * hand-off in initialize.
     */
    private void createPOWithSupplier(com.bralaria.pos.model.Supplier preSelected) {
        DialogHelper.showPurchaseOrderDialogWithSupplier(
                supplierService.findActive(), 
                productService.findActiveProducts(),
                productDao, preSelected, po -> {
                    po.setCreatedBy(SessionManager.getInstance().getCurrentUser().getId());
                    purchaseOrderService.save(po);
                    load();
                });
    }

    /* ── View PO — full order details ─────────────────────────────────────────── */

    private void viewPO(PurchaseOrder po) {
        // Load full items if summary was loaded
        PurchaseOrder full = purchaseOrderService.findById(po.getId());
        // The table row may be a summary without items, so the order is reloaded by id; if it no
        // longer exists the method returns without a message.
        if (full == null) return;

        String secStyle = "-fx-background-color:white;-fx-background-radius:10;-fx-border-color:#E8ECF0;-fx-border-radius:10;-fx-border-width:1;-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";
        String lblS = "-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:#4A5568;";
        String valS = "-fx-font-size:12px;-fx-text-fill:#1A202C;-fx-font-weight:bold;";

        // Header info grid
        javafx.scene.layout.GridPane info = new javafx.scene.layout.GridPane();
        info.setHgap(12); info.setVgap(6);
        // Four columns as two label-value pairs; the value columns are anonymous subclasses so
        // their grow priority can be set inline, letting them take the extra width.
        info.getColumnConstraints().addAll(
            new javafx.scene.layout.ColumnConstraints(100),
            new javafx.scene.layout.ColumnConstraints(180) {{ setHgrow(javafx.scene.layout.Priority.ALWAYS); }},
            new javafx.scene.layout.ColumnConstraints(90),
            new javafx.scene.layout.ColumnConstraints(160) {{ setHgrow(javafx.scene.layout.Priority.ALWAYS); }});
        info.add(labelStyled("PO Number", lblS), 0, 0);
        info.add(labelStyled(full.getPoNumber(), valS), 1, 0);
        info.add(labelStyled("Status", lblS), 2, 0);
        Label statusLbl = labelStyled(full.getStatus(), valS);
        // Colours the status value; this switch needs a non-null status, since switching on a null
        // string throws NullPointerException.
        String stColor = switch (full.getStatus()) { case "RECEIVED"->"#27AE60"; case "PENDING"->"#E67E22"; case "CANCELLED"->"#E74C3C"; default->"#2980B9"; };
        statusLbl.setStyle(valS + "-fx-text-fill:" + stColor + ";");
        info.add(statusLbl, 3, 0);

        info.add(labelStyled("Supplier", lblS), 0, 1);
        info.add(labelStyled(full.getSupplierName() != null ? full.getSupplierName() : "—", valS), 1, 1);
        info.add(labelStyled("Order Date", lblS), 2, 1);
        info.add(labelStyled(full.getOrderDate(), valS), 3, 1);

        // The invoice and notes cells are only added when they have non-blank text, so the grid's
        // third row can hold either, both or neither.
        if (full.getInvoiceNumber() != null && !full.getInvoiceNumber().isBlank()) {
            info.add(labelStyled("Invoice #", lblS), 0, 2);
            info.add(labelStyled(full.getInvoiceNumber(), valS), 1, 2);
        }
        if (full.getNotes() != null && !full.getNotes().isBlank()) {
            info.add(labelStyled("Notes", lblS), 2, 2);
            info.add(labelStyled(full.getNotes(), "-fx-font-size:11px;-fx-text-fill:#555;"), 3, 2);
        }

        Label sectionTitle1 = new Label("Order Details");
        sectionTitle1.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#1A202C;-fx-border-color:transparent transparent #E2E8F0 transparent;-fx-border-width:0 0 1 0;-fx-padding:0 0 4 0;");
        sectionTitle1.setMaxWidth(Double.MAX_VALUE);
        VBox infoSection = new VBox(8, sectionTitle1, info);
        infoSection.setStyle(secStyle);

        // Items table
        javafx.scene.control.TableView<PurchaseOrderItem> tbl = new javafx.scene.control.TableView<>();
        tbl.setPrefHeight(220);
        tbl.setColumnResizePolicy(javafx.scene.control.TableView.CONSTRAINED_RESIZE_POLICY);

        javafx.scene.control.TableColumn<PurchaseOrderItem, String> c1 = new javafx.scene.control.TableColumn<>("Product");
        c1.setCellValueFactory(new PropertyValueFactory<>("productName"));
        javafx.scene.control.TableColumn<PurchaseOrderItem, String> c2 = new javafx.scene.control.TableColumn<>("Qty Ordered");
        // Quantities are shown with two decimals here, while the return dialog formats them
        // through QtyUtil.
        c2.setCellValueFactory(d -> new SimpleStringProperty(String.format("%.2f", d.getValue().getQtyOrdered())));
        javafx.scene.control.TableColumn<PurchaseOrderItem, String> c3 = new javafx.scene.control.TableColumn<>("Qty Received");
        c3.setCellValueFactory(d -> new SimpleStringProperty(String.format("%.2f", d.getValue().getQtyReceived())));
        javafx.scene.control.TableColumn<PurchaseOrderItem, String> c4 = new javafx.scene.control.TableColumn<>("Unit Price");
        c4.setCellValueFactory(d -> new SimpleStringProperty(CurrencyUtil.formatMoney(d.getValue().getUnitPrice())));
        javafx.scene.control.TableColumn<PurchaseOrderItem, String> c5 = new javafx.scene.control.TableColumn<>("Subtotal");
        c5.setCellValueFactory(d -> new SimpleStringProperty(CurrencyUtil.formatMoney(d.getValue().getSubtotal())));
        tbl.getColumns().addAll(c1, c2, c3, c4, c5);

        if (full.getItems() != null) tbl.getItems().setAll(full.getItems());

        Label totalLbl = new Label("Total: " + CurrencyUtil.formatMoney(full.getTotalAmount()));
        totalLbl.setStyle("-fx-font-weight:bold;-fx-font-size:16px;-fx-text-fill:#27AE60;-fx-padding:4 0 0 0;");

        Label sectionTitle2 = new Label("Order Items");
        sectionTitle2.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#1A202C;-fx-border-color:transparent transparent #E2E8F0 transparent;-fx-border-width:0 0 1 0;-fx-padding:0 0 4 0;");
        sectionTitle2.setMaxWidth(Double.MAX_VALUE);
        VBox itemsSection = new VBox(8, sectionTitle2, tbl, totalLbl);
        itemsSection.setStyle(secStyle);

        VBox content = new VBox(12, infoSection, itemsSection);

        // ── Return History section ──────────────────────────────────────────
        List<SupplierReturn> returns = purchaseOrderService.findReturnsByPoId(full.getId());
        if (!returns.isEmpty()) {
            Label retHeader = new Label("Return History (" + returns.size() + ")");
            retHeader.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#1A202C;-fx-border-color:transparent transparent #E2E8F0 transparent;-fx-border-width:0 0 1 0;-fx-padding:0 0 4 0;");
            retHeader.setMaxWidth(Double.MAX_VALUE);
            VBox retBox = new VBox(6, retHeader);
            for (SupplierReturn sr : returns) {
                StringBuilder sb = new StringBuilder();
                sb.append(sr.getReturnNumber()).append("  •  ").append(sr.getReturnDate());
                // The gross, deduction and net breakdown appears only when a deduction percentage
                // was applied; otherwise just the net refund is shown.
                if (sr.getDeductionPct() > 0) {
                    sb.append("  •  Gross: ").append(CurrencyUtil.formatMoney(sr.getTotalValue()))
                      .append(String.format("  •  Deduction %.2f%%: −%s", sr.getDeductionPct(), CurrencyUtil.formatMoney(sr.getDeductionAmount())))
                      .append("  •  Net: ").append(CurrencyUtil.formatMoney(sr.getNetRefund()));
                } else {
                    sb.append("  •  Refund: ").append(CurrencyUtil.formatMoney(sr.getNetRefund()));
                }
                if (sr.getReason() != null) sb.append("  •  ").append(sr.getReason());
                if (sr.getProcessedByName() != null) sb.append(" (").append(sr.getProcessedByName()).append(")");
                Label retLine = new Label(sb.toString());
                retLine.setStyle("-fx-font-size:11px;-fx-text-fill:#4A5568;-fx-background-color:#F7FAFC;-fx-padding:4 8;-fx-background-radius:4;");
                retLine.setMaxWidth(Double.MAX_VALUE);
                retBox.getChildren().add(retLine);
                for (com.bralaria.pos.model.SupplierReturnItem ri : sr.getItems()) {
                    Label itemLine = new Label("   → " + ri.getProductName() + " × " + QtyUtil.format(ri.getQtyReturned()) + " @ " + CurrencyUtil.formatMoney(ri.getUnitPrice()));
                    itemLine.setStyle("-fx-font-size:10px;-fx-text-fill:#718096;-fx-padding:0 0 0 16;");
                    retBox.getChildren().add(itemLine);
                }
            }
            // Uses the order's own totalReturned rather than a sum of the lines above, and is
            // shown only when it is positive.
            if (full.getTotalReturned() > 0) {
                Label retTotal = new Label("Total Returned: " + CurrencyUtil.formatMoney(full.getTotalReturned()));
                retTotal.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#E67E22;-fx-padding:4 0 0 0;");
                retBox.getChildren().add(retTotal);
            }
            VBox retSection = new VBox(8, retBox);
            // Reuses the card style with its border colour replaced, so this card differs from the
            // others only in that colour.
            retSection.setStyle(secStyle.replace("#E8ECF0", "#FEF3C7"));
            content.getChildren().add(retSection);
        }

        content.setPadding(new Insets(12));
        content.setStyle("-fx-background-color:#F0F4F8;");
        javafx.scene.control.ScrollPane scroll = new javafx.scene.control.ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background-color:#F0F4F8;-fx-border-color:transparent;");

        // Read only: the dialog has a single close button, saves nothing, and showAndWait blocks
        // until it is closed.
        Dialog<Void> dlg = new Dialog<>();
        dlg.setTitle("Purchase Order — " + full.getPoNumber());
        dlg.getDialogPane().setContent(scroll);
        dlg.getDialogPane().setPrefWidth(740);
        dlg.getDialogPane().setPrefHeight(520);
        dlg.getDialogPane().setStyle("-fx-background-color:#F0F4F8;");
        dlg.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        dlg.showAndWait();
    }

    /**
     * Small factory the view and return dialogs use to create a label with its text and inline
     * style in one call.
     */
    private Label labelStyled(String text, String style) { Label l = new Label(text); l.setStyle(style); return l; }

    /* ── Receive PO ──────────────────────────────────────────────────────────── */

    private void receivePO(PurchaseOrder po) {
        // Loads the full order with its items, plus the active categories; both go to the receive
        // dialog together with the two DAOs.
        PurchaseOrder full = purchaseOrderService.findById(po.getId());
        if (full == null) return;

        List<Category> categories = productService.findActiveCategories();

        DialogHelper.showReceivePODialog(full, productDao, poDao,
            categories, () -> {
                    // ── Link to Customer Account as supplier CR ──
                    if (full.getSupplierId() != null && full.getSupplierId() > 0) {
                        // Runs when the dialog calls back. The order is read again because
                        // receiving can change its total; if that read returns null, the total
                        // captured before the dialog is used instead.
                        PurchaseOrder updated = purchaseOrderService.findById(full.getId());
                        double total = updated != null ? updated.getTotalAmount() : full.getTotalAmount();
                        // Only a customer account linked to this supplier gets a ledger entry;
                        // with no linked account, or a total of zero or less, nothing is recorded.
                        Customer linked = customerService.findByLinkedSupplierId(full.getSupplierId());
                        int userId = SessionManager.getInstance().getCurrentUser().getId();
                        // The whole order total is posted as a negative adjustment, so an order
                        // totalling 1,250.00 posts −1,250.00 with the PO number in the
                        // description. The table reloads whether or not an entry was written.
                        if (linked != null && total > 0) {
                            // Negative adjustment (CR) — we owe the supplier
                            creditService.recordAdjustment(linked.getId(), -total,
                                "Purchase (CR) via PO: " + full.getPoNumber(), userId);
                        }
                    }
                    load();
                });
    }

    /* ── Print PO ────────────────────────────────────────────────────────────── */

    private void printPO(PurchaseOrder po) {
        // Reloads by id so the printout includes the order's items; the owner is the window that
        // holds the table.
        PurchaseOrder full = purchaseOrderService.findById(po.getId());
        if (full == null) { showAlert("PO not found."); return; }
        Stage owner = (Stage) poTable.getScene().getWindow();
        com.bralaria.pos.print.PrintEngine.printPurchaseOrder(full, owner);
    }

    /**
     * Same lookup as printPO, but PrintEngine produces a PDF instead of sending the order to a
     * printer.
     */
    private void exportPoPdf(PurchaseOrder po) {
        PurchaseOrder full = purchaseOrderService.findById(po.getId());
        if (full == null) { showAlert("PO not found."); return; }
        Stage owner = (Stage) poTable.getScene().getWindow();
        com.bralaria.pos.print.PrintEngine.exportPurchaseOrderAsPdf(full, owner);
    }

    /**
     * Only the OK button cancels; dismissing the confirmation leaves the order unchanged. The
     * current user id goes to the service with the order id, and the list reloads afterwards.
     */
    private void cancelPO(PurchaseOrder po) {
        Alert c = new Alert(Alert.AlertType.CONFIRMATION, "Cancel PO " + po.getPoNumber() + "?");
        c.showAndWait().ifPresent(btn -> {
            if (btn == ButtonType.OK) {
                int userId = SessionManager.getInstance().getCurrentUser().getId();
                purchaseOrderService.cancel(po.getId(), userId);
                load();
            }
        });
    }

    /* ── Return to Supplier — process return for a received PO ────────────────── */

    private void returnToPO(PurchaseOrder po) {
        // Builds and runs the return dialog for one received order. Per-item quantities typed into
        // the table are collected in returnQtyMap, running totals show gross, deduction and net
        // refund, an event filter on the process button blocks invalid submissions, and the result
        // converter turns the map into a SupplierReturn for the service.
        PurchaseOrder full = purchaseOrderService.findById(po.getId());
        if (full == null) return;
        java.util.List<PurchaseOrderItem> items = full.getItems();
        // With no items there is nothing to select, so the user is told and no dialog opens.
        if (items == null || items.isEmpty()) { showAlert("No items to return."); return; }

        // Already returned quantities per PO item
        java.util.Map<Integer, Double> alreadyReturned = purchaseOrderService.getReturnedQtyByPoItem(full.getId());

        // PO header info card style (matches dialog design)
        String retSecStyle = "-fx-background-color:white;-fx-background-radius:10;-fx-border-color:#E8ECF0;-fx-border-radius:10;-fx-border-width:1;-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";
        String retLblS = "-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:#4A5568;";
        String retValS = "-fx-font-size:12px;-fx-text-fill:#1A202C;-fx-font-weight:bold;";

        // The title text comes from I18n with an English fallback, followed by the PO number.
        Dialog<Void> dlg = new Dialog<>();
        dlg.setTitle(I18n.getInstance().get("supplier.return.title", "Return to Supplier") + " — " + full.getPoNumber());

        // Header info (reuse styled labels like view dialog)
        javafx.scene.layout.GridPane info = new javafx.scene.layout.GridPane();
        info.setHgap(12); info.setVgap(6);
        info.getColumnConstraints().addAll(
            new javafx.scene.layout.ColumnConstraints(90),
            new javafx.scene.layout.ColumnConstraints(160) {{ setHgrow(javafx.scene.layout.Priority.ALWAYS); }},
            new javafx.scene.layout.ColumnConstraints(80),
            new javafx.scene.layout.ColumnConstraints(160) {{ setHgrow(javafx.scene.layout.Priority.ALWAYS); }});
        info.add(labelStyled("PO #", retLblS), 0, 0);
        info.add(labelStyled(full.getPoNumber(), retValS), 1, 0);
        info.add(labelStyled("Supplier", retLblS), 0, 1);
        info.add(labelStyled(full.getSupplierName() != null ? full.getSupplierName() : "—", retValS), 1, 1);
        info.add(labelStyled("Date", retLblS), 2, 0);
        info.add(labelStyled(full.getOrderDate(), retValS), 3, 0);
        if (full.getInvoiceNumber() != null && !full.getInvoiceNumber().isBlank()) {
            info.add(labelStyled("Invoice", retLblS), 2, 1);
            info.add(labelStyled(full.getInvoiceNumber(), retValS), 3, 1);
        }

        // Items table with return qty column
        javafx.scene.control.TableView<PurchaseOrderItem> tbl = new javafx.scene.control.TableView<>();
        tbl.setPrefHeight(200);
        tbl.setColumnResizePolicy(javafx.scene.control.TableView.CONSTRAINED_RESIZE_POLICY);

        javafx.scene.control.TableColumn<PurchaseOrderItem, String> cProd = new javafx.scene.control.TableColumn<>("Product");
        cProd.setCellValueFactory(new PropertyValueFactory<>("productName"));
        javafx.scene.control.TableColumn<PurchaseOrderItem, String> cRcvd = new javafx.scene.control.TableColumn<>("Received");
        cRcvd.setCellValueFactory(d -> new SimpleStringProperty(QtyUtil.format(d.getValue().getQtyReceived())));
        javafx.scene.control.TableColumn<PurchaseOrderItem, String> cReturned = new javafx.scene.control.TableColumn<>("Returned");
        cReturned.setCellValueFactory(d -> {
            // alreadyReturned maps a PO item id to the quantity sent back in earlier returns; an
            // item with no entry counts as zero.
            double ret = alreadyReturned.getOrDefault(d.getValue().getId(), 0.0);
            return new SimpleStringProperty(QtyUtil.format(ret));
        });
        javafx.scene.control.TableColumn<PurchaseOrderItem, String> cPrice = new javafx.scene.control.TableColumn<>("Price");
        cPrice.setCellValueFactory(d -> new SimpleStringProperty(com.bralaria.pos.util.CurrencyUtil.formatMoney(d.getValue().getUnitPrice())));

        // Editable return qty column
        java.util.Map<Integer, Double> returnQtyMap = new java.util.LinkedHashMap<>();
        // returnQtyMap, declared just above, holds only valid positive return quantities keyed by
        // PO item id; the quantity cells write it, and updateTotal, the button filter and the
        // result converter read it.
        TextField reasonField = new TextField();
        reasonField.setPromptText(I18n.getInstance().get("supplier.return.reason", "Reason for return"));
        TextField notesField = new TextField();
        notesField.setPromptText(I18n.getInstance().get("supplier.return.notes", "Additional notes"));
        // Supplier deduction % (applies to total gross)
        TextField deductionField = new TextField();
        deductionField.setPromptText("e.g. 2 (supplier restocking fee)");
        deductionField.setPrefWidth(110);
        // The numeric formatter restricts what can be typed; updateTotal still treats text it
        // cannot parse as zero.
        deductionField.setTextFormatter(com.bralaria.pos.util.InputValidator.numericFormatter());
        // Labels for gross / deduction / net totals
        Label grossLabel = new Label("Gross: 0");
        grossLabel.setStyle("-fx-font-size:11px;-fx-text-fill:#7f8c8d;");
        Label deductionDisplay = new Label("");
        deductionDisplay.setStyle("-fx-font-size:11px;-fx-text-fill:#E67E22;");
        Label totalLabel = new Label("Net Refund: 0");
        totalLabel.setStyle("-fx-font-weight:bold;-fx-font-size:14px;-fx-text-fill:#27AE60;");

        // Recomputes the three totals from returnQtyMap and the deduction field. Returning 3 units
        // at 12.50 and 2 at 4.00 gives a gross of 45.50; a deduction of 2 percent is 0.91, leaving
        // a net refund of 44.59.
        Runnable updateTotal = () -> {
            double gross = 0;
            for (PurchaseOrderItem item : items) {
                double qty = returnQtyMap.getOrDefault(item.getId(), 0.0);
                if (qty > 0) gross += qty * item.getUnitPrice();
            }
            // Rounds each stage to cents, so the deduction is taken from the rounded gross and the
            // net is the rounded difference.
            gross = Math.round(gross * 100.0) / 100.0;
            // Read deduction %
            double pct = 0;
            try {
                String t = deductionField.getText();
                if (t != null && !t.isBlank()) pct = Double.parseDouble(t.trim());
            } catch (NumberFormatException ignored) {}
            // Unparseable text counts as 0 percent and the value is clamped to 0 through 100, so
            // entering 150 shows the whole gross as deducted and a net of zero.
            if (pct < 0) pct = 0;
            if (pct > 100) pct = 100;
            double deduction = Math.round(gross * pct / 100.0 * 100.0) / 100.0;
            double net = Math.round((gross - deduction) * 100.0) / 100.0;
            grossLabel.setText("Gross: " + CurrencyUtil.formatMoney(gross));
            // The deduction line stays blank when no percentage is set or nothing is selected, so
            // an empty selection shows only a zero gross and a zero net refund.
            if (pct > 0 && gross > 0) {
                deductionDisplay.setText(String.format("Deduction (%.2f%%): −%s", pct, CurrencyUtil.formatMoney(deduction)));
            } else {
                deductionDisplay.setText("");
            }
            totalLabel.setText("Net Refund: " + CurrencyUtil.formatMoney(net));
        };

        // Listen to deduction field changes
        deductionField.textProperty().addListener((obs, o, n) -> updateTotal.run());

        javafx.scene.control.TableColumn<PurchaseOrderItem, Void> cReturn = new javafx.scene.control.TableColumn<>("Return Qty");
        // A column with no cell value: each cell owns one text field and ties it to the row's item
        // through the cell index.
        cReturn.setCellFactory(col -> new javafx.scene.control.TableCell<>() {
            private final TextField qtyField = new TextField();
            {
                qtyField.setPrefWidth(80);
                qtyField.setTextFormatter(com.bralaria.pos.util.InputValidator.numericFormatter());
                qtyField.setStyle("-fx-alignment:CENTER-RIGHT;-fx-font-size:12px;");
                // Validates every change against the item's returnable quantity, received minus
                // already returned, floored at zero. With 10 received and 4 returned, up to 6 is
                // accepted; typing 7 turns the border red and removes the item from the map so it
                // no longer counts. Blank text counts as zero and also removes the entry.
                qtyField.textProperty().addListener((obs, oldVal, newVal) -> {
                    // The listener can fire while the cell is not bound to a row, so indexes
                    // outside the item list are ignored.
                    if (getIndex() < 0 || getIndex() >= getTableView().getItems().size()) return;
                    PurchaseOrderItem item = getTableView().getItems().get(getIndex());
                    double returned = alreadyReturned.getOrDefault(item.getId(), 0.0);
                    double maxReturn = Math.max(0, item.getQtyReceived() - returned);
                    try {
                        double v = newVal.trim().isEmpty() ? 0 : Double.parseDouble(newVal.trim());
                        if (v < 0 || v > maxReturn) {
                            qtyField.setStyle("-fx-alignment:CENTER-RIGHT;-fx-font-size:12px;-fx-border-color:red;");
                            returnQtyMap.remove(item.getId());
                        } else {
                            qtyField.setStyle("-fx-alignment:CENTER-RIGHT;-fx-font-size:12px;");
                            if (v > 0) returnQtyMap.put(item.getId(), v);
                            else returnQtyMap.remove(item.getId());
                        }
                    } catch (NumberFormatException ex) {
                        qtyField.setStyle("-fx-alignment:CENTER-RIGHT;-fx-font-size:12px;-fx-border-color:red;");
                        returnQtyMap.remove(item.getId());
                    }
                    // Recalculate totals
                    updateTotal.run();
                });
            }
            @Override protected void updateItem(Void v, boolean empty) {
                super.updateItem(v, empty);
                if (empty || getIndex() < 0 || getIndex() >= getTableView().getItems().size()) {
                    setGraphic(null);
                    return;
                }
                // The text is rewritten only when the field is not focused, so a layout pass while
                // the user types does not overwrite the input. Invalid input is never stored in
                // the map, so such text turns blank the next time the unfocused cell refreshes.
                if (!qtyField.isFocused()) {
                    PurchaseOrderItem item = getTableView().getItems().get(getIndex());
                    Double cur = returnQtyMap.get(item.getId());
                    qtyField.setText(cur != null && cur > 0 ? QtyUtil.format(cur) : "");
                }
                setGraphic(qtyField);
            }
        });

        // The editable Return Qty column sits between the already returned and price columns.
        tbl.getColumns().addAll(cProd, cRcvd, cReturned, cReturn, cPrice);
        tbl.getItems().setAll(items);

        // ── Build styled card layout for dialog ──
        Label retInfoTitle = new Label("Purchase Order");
        retInfoTitle.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#1A202C;-fx-border-color:transparent transparent #E2E8F0 transparent;-fx-border-width:0 0 1 0;-fx-padding:0 0 4 0;");
        retInfoTitle.setMaxWidth(Double.MAX_VALUE);
        VBox infoCard = new VBox(8, retInfoTitle, info);
        infoCard.setStyle(retSecStyle);

        Label retItemsTitle = new Label("Select Items to Return");
        retItemsTitle.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#E74C3C;-fx-border-color:transparent transparent #E2E8F0 transparent;-fx-border-width:0 0 1 0;-fx-padding:0 0 4 0;");
        retItemsTitle.setMaxWidth(Double.MAX_VALUE);
        VBox totalsBox = new VBox(2, grossLabel, deductionDisplay, totalLabel);
        VBox itemsCard = new VBox(8, retItemsTitle, tbl, totalsBox);
        itemsCard.setStyle(retSecStyle);

        Label retReasonTitle = new Label("Return Details");
        retReasonTitle.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#1A202C;-fx-border-color:transparent transparent #E2E8F0 transparent;-fx-border-width:0 0 1 0;-fx-padding:0 0 4 0;");
        retReasonTitle.setMaxWidth(Double.MAX_VALUE);
        Label deductionLabel = new Label("Supplier Deduction %:");
        deductionLabel.setStyle(retLblS);
        HBox deductionRow = new HBox(8, deductionLabel, deductionField);
        deductionRow.setAlignment(Pos.CENTER_LEFT);
        VBox reasonCard = new VBox(8, retReasonTitle, reasonField, deductionRow, notesField);
        reasonCard.setStyle(retSecStyle);

        VBox content = new VBox(12, infoCard, itemsCard, reasonCard);
        content.setPadding(new Insets(12));
        content.setStyle("-fx-background-color:#F0F4F8;");
        ScrollPane retScroll = new ScrollPane(content);
        retScroll.setFitToWidth(true);
        retScroll.setStyle("-fx-background-color:#F0F4F8;-fx-border-color:transparent;");
        dlg.getDialogPane().setContent(retScroll);
        dlg.getDialogPane().setPrefWidth(750);
        dlg.getDialogPane().setPrefHeight(520);
        dlg.getDialogPane().setStyle("-fx-background-color:#F0F4F8;");

        // The result converter compares the clicked button type with this instance, so the same
        // object must be used in both places.
        ButtonType processBtn = new ButtonType(
            I18n.getInstance().get("supplier.return.process", "Process Return"),
            ButtonBar.ButtonData.OK_DONE);
        dlg.getDialogPane().getButtonTypes().addAll(processBtn, ButtonType.CANCEL);
        // procBtn and processBtnNode are the same node looked up twice; one receives the style and
        // the other the action filter.
        Button procBtn = (Button) dlg.getDialogPane().lookupButton(processBtn);
        procBtn.setStyle("-fx-background-color:linear-gradient(to bottom,#E74C3C,#C0392B);-fx-text-fill:white;-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");

        javafx.scene.control.Button processBtnNode = (javafx.scene.control.Button) dlg.getDialogPane().lookupButton(processBtn);
        // An ACTION event filter runs before the dialog handles the click, so consuming the event
        // keeps the dialog open and skips the result converter. Checks run in order: at least one
        // positive quantity, a non-empty reason, then for each item the returnable limit and the
        // current stock.
        processBtnNode.addEventFilter(javafx.event.ActionEvent.ACTION, (javafx.event.ActionEvent event) -> {
            if (returnQtyMap.values().stream().noneMatch(q -> q > 0)) {
                showAlert(I18n.getInstance().get("supplier.return.noItems", "Select at least one item to return"));
                event.consume(); return;
            }
            String reason = reasonField.getText().trim();
            if (reason.isEmpty()) {
                showAlert(I18n.getInstance().get("supplier.return.needReason", "Please enter a reason"));
                event.consume(); return;
            }
            // Validate: return qty must not exceed (received - already returned) and current stock
            for (PurchaseOrderItem item : items) {
                Double returnQty = returnQtyMap.get(item.getId());
                if (returnQty == null || returnQty <= 0) continue;
                double returned = alreadyReturned.getOrDefault(item.getId(), 0.0);
                double maxReturnable = Math.max(0, item.getQtyReceived() - returned);
                if (returnQty > maxReturnable) {
                    showAlert("Return qty (" + QtyUtil.format(returnQty) + ") for '" + item.getProductName()
                        + "' exceeds returnable qty (" + QtyUtil.format(maxReturnable) + ").\n"
                        + "Received: " + QtyUtil.format(item.getQtyReceived())
                        + ", Already Returned: " + QtyUtil.format(returned));
                    event.consume(); return;
                }
                // Also check current stock has enough
                com.bralaria.pos.model.Product prod = productService.findProductById(item.getProductId());
                // The stock check catches goods sold since receipt: with 10 received, none
                // returned and 3 left in stock, a return of 5 passes the first test but is
                // rejected here. A product the service cannot find counts as zero stock.
                double currentStock = prod != null ? prod.getStockQty() : 0;
                if (returnQty > currentStock) {
                    showAlert("Return qty (" + QtyUtil.format(returnQty) + ") for '" + item.getProductName()
                        + "' exceeds current stock (" + QtyUtil.format(currentStock) + ").\n"
                        + "You may have sold some of the received items.");
                    event.consume(); return;
                }
            }
        });

        // Reached only when the filter let the click through. It builds the return header from
        // reason, notes and deduction percentage, then one return line per positive map entry,
        // copying unit, price, unit id and conversion factor from the PO item.
        dlg.setResultConverter(btn -> {
            if (btn == processBtn) {
                String reason = reasonField.getText().trim();
                SupplierReturn ret = new SupplierReturn();
                ret.setOriginalPoId(full.getId());
                ret.setReason(reason);
                ret.setNotes(notesField.getText().trim());
                // Parse deduction percentage
                double dPct = 0;
                try {
                    String t = deductionField.getText();
                    // Parsed the same way as in updateTotal; text that fails to parse becomes 0.
                    if (t != null && !t.isBlank()) dPct = Double.parseDouble(t.trim());
                } catch (NumberFormatException ignored) {}
                ret.setDeductionPct(dPct);

                List<com.bralaria.pos.model.SupplierReturnItem> retItems = new java.util.ArrayList<>();
                for (PurchaseOrderItem item : items) {
                    Double qty = returnQtyMap.get(item.getId());
                    if (qty != null && qty > 0) {
                        com.bralaria.pos.model.Product prod = productService.findProductById(item.getProductId());
                        com.bralaria.pos.model.SupplierReturnItem ri = new com.bralaria.pos.model.SupplierReturnItem();
                        ri.setPoItemId(item.getId());
                        ri.setProductId(item.getProductId());
                        ri.setProductName(item.getProductName());
                        ri.setUnit(prod != null ? prod.getUnit() : null);
                        ri.setQtyReturned(qty);
                        ri.setUnitPrice(item.getUnitPrice());
                        ri.setUnitId(item.getUnitId());
                        // A conversion factor of zero or less on the PO item is stored as 1.0.
                        ri.setConversionFactor(item.getConversionFactor() > 0 ? item.getConversionFactor() : 1.0);
                        retItems.add(ri);
                    }
                }
                ret.setItems(retItems);

                int userId = SessionManager.getInstance().getCurrentUser().getId();
                // A positive result means success; the return number, net refund, gross value and
                // deduction amount shown next are read from ret after the call, and nothing in
                // this method sets them.
                int result = purchaseOrderService.processReturn(ret, full, userId);
                if (result > 0) {
                    String msg = I18n.getInstance().get("supplier.return.success", "Return processed successfully")
                        + "\n" + ret.getReturnNumber()
                        + "\nNet Refund: " + CurrencyUtil.formatMoney(ret.getNetRefund());
                    if (ret.getDeductionPct() > 0) {
                        msg += String.format("%n(Gross: %s, Deduction %.2f%%: −%s)",
                            CurrencyUtil.formatMoney(ret.getTotalValue()),
                            ret.getDeductionPct(),
                            CurrencyUtil.formatMoney(ret.getDeductionAmount()));
                    }
                    showAlert(Alert.AlertType.INFORMATION, msg);
                    load(); // Refresh the PO list
                } else {
                    showAlert(I18n.getInstance().get("supplier.return.failed", "Failed to process return"));
                }
            }
            // The dialog's result type is Void, so every button yields null; all the work happens
            // as side effects above.
            return null;
        });
        dlg.showAndWait();
    }

    /* ── Print All POs (across suppliers) ────────────────────────────────────── */

    @FXML private void printPurchaseOrders() {
        // Prints the rows currently shown in the table, after every filter. Items for all of them
        // come from one findItemsForPOs call, and peek writes them onto the same PurchaseOrder
        // objects the table holds; an order without items gets an empty list.
        List<PurchaseOrder> pos = poTable.getItems();
        if (pos.isEmpty()) { showAlert("No data to print."); return; }

        // Batch-load items for all visible POs
        List<Integer> ids = pos.stream().map(PurchaseOrder::getId).toList();
        java.util.Map<Integer, java.util.List<PurchaseOrderItem>> itemsMap =
                purchaseOrderService.findItemsForPOs(ids);
        List<PurchaseOrder> full = pos.stream()
                .peek(po -> po.setItems(itemsMap.getOrDefault(po.getId(), java.util.List.of())))
                .toList();

        String html = buildPoReportHtml(full);

        // The WebView exists only to lay out the report for printing and is never added to a
        // scene.
        Platform.runLater(() -> {
            javafx.scene.web.WebView wv = new javafx.scene.web.WebView();
            javafx.scene.web.WebEngine we = wv.getEngine();
            we.loadContent(html);
            // A one-element array, because the listener lambda can only capture effectively final
            // variables yet must remember it already ran. The load(null) calls below start another
            // load whose state changes reach this same listener, and the flag keeps them from
            // printing again.
            boolean[] done = {false};
            we.getLoadWorker().stateProperty().addListener((obs, old, val) -> {
                if (done[0]) return;
                if (val == javafx.concurrent.Worker.State.FAILED) {
                    done[0] = true;
                    we.load(null);
                    LOG.warning("WebView load failed for print");
                    return;
                }
                if (val != javafx.concurrent.Worker.State.SUCCEEDED) return;
                done[0] = true;
                // createPrinterJob returns null when no printer is available; then, or when the
                // user cancels the print dialog, nothing prints but the page is still released.
                javafx.print.PrinterJob job = javafx.print.PrinterJob.createPrinterJob();
                if (job != null && job.showPrintDialog(poTable.getScene().getWindow())) {
                    we.print(job);
                    job.endJob();
                }
                we.load(null); // release the loaded page
            });
        });
    }

    /* ── Export PDF ────────────────────────────────── */

    @FXML private void exportPdf() {
        // The export permission is checked first; without it a warning shows and no save dialog
        // opens.
        if (!SessionManager.getInstance().hasPermission("feature.export_purchase_orders")) {
            new Alert(Alert.AlertType.WARNING, "You do not have permission to export data.").showAndWait(); return;
        }
        List<PurchaseOrder> pos = poTable.getItems();
        if (pos.isEmpty()) { showAlert("No data to export."); return; }
        FileChooser fc = new FileChooser(); fc.setTitle("Save Purchase Orders Report as PDF");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF Files", "*.pdf"));
        // The suggested file name carries the start of the current range.
        fc.setInitialFileName("PurchaseOrders_" + currentFrom + ".pdf");
        File file = fc.showSaveDialog(null); if (file == null) return;

        // Same batch item load as printPurchaseOrders, run here on the FX thread before the HTML
        // is built.
        java.util.List<Integer> ids = pos.stream().map(PurchaseOrder::getId).toList();
        java.util.Map<Integer, java.util.List<PurchaseOrderItem>> itemsMap =
                purchaseOrderService.findItemsForPOs(ids);
        java.util.List<PurchaseOrder> full = pos.stream()
                .peek(po -> po.setItems(itemsMap.getOrDefault(po.getId(), java.util.List.of())))
                .toList();

        LedgerHelper.exportHtmlAsPdf(buildPoReportHtml(full), file);
    }

    /* ── Export Excel ──────────────────────────────── */

    @FXML private void exportExcel() {
        if (!SessionManager.getInstance().hasPermission("feature.export_purchase_orders")) {
            new Alert(Alert.AlertType.WARNING, "You do not have permission to export data.").showAndWait(); return;
        }
        // A copy of the visible rows, so the export thread works on a fixed list even if the table
        // reloads meanwhile.
        List<PurchaseOrder> pos = List.copyOf(poTable.getItems());
        if (pos.isEmpty()) { showAlert("No data to export."); return; }
        FileChooser fc = new FileChooser(); fc.setTitle("Save Purchase Orders Report as Excel");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Excel Files", "*.xlsx"));
        fc.setInitialFileName("PurchaseOrders_" + currentFrom + ".xlsx");
        File file = fc.showSaveDialog(null); if (file == null) return;

        java.util.List<Integer> ids = pos.stream().map(PurchaseOrder::getId).toList();
        java.util.Map<Integer, java.util.List<PurchaseOrderItem>> itemsMap =
                purchaseOrderService.findItemsForPOs(ids);
        java.util.List<PurchaseOrder> full = pos.stream()
                .peek(po -> po.setItems(itemsMap.getOrDefault(po.getId(), java.util.List.of())))
                .toList();

        // The range is copied into locals so the sheet header shows the range that was active when
        // the export started.
        String capturedFrom = currentFrom, capturedTo = currentTo;
        // The workbook is built and written on a daemon thread named excel-export; Task delivers
        // setOnSucceeded and setOnFailed on the FX thread.
        Task<Void> task = new Task<>() {
            @Override protected Void call() throws Exception {
                AppConfig cfg = AppConfig.getInstance();
                try (XSSFWorkbook wb = new XSSFWorkbook()) {
                    // ── Sheet 1: PO Summary ──────────────────────────────────────────
                    Sheet summary = wb.createSheet("PO Summary");
                    CellStyle hdrStyle = wb.createCellStyle();
                    Font hdrFont = wb.createFont(); hdrFont.setBold(true);
                    hdrStyle.setFont(hdrFont);
                    hdrStyle.setFillForegroundColor(IndexedColors.LIGHT_GREEN.getIndex());
                    hdrStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                    hdrStyle.setBorderBottom(BorderStyle.THIN);
                    // Header block
                    Row r0 = summary.createRow(0); Cell t0 = r0.createCell(0);
                    // Rows 0 to 2 hold the shop name in bold 14 point, the report range and the
                    // generation date; row 3 stays blank.
                    t0.setCellValue(cfg.getShopName());
                    CellStyle titleStyle = wb.createCellStyle();
                    Font titleFont = wb.createFont(); titleFont.setBold(true); titleFont.setFontHeightInPoints((short)14);
                    titleStyle.setFont(titleFont); t0.setCellStyle(titleStyle);
                    summary.createRow(1).createCell(0).setCellValue("Purchase Orders Report — " + capturedFrom + " to " + capturedTo);
                    summary.createRow(2).createCell(0).setCellValue("Generated: " + DateFormatUtil.getInstance().formatDate(LocalDate.now()));
                    summary.createRow(3); // blank
                    String[] sumHdr = {"PO #", "Supplier", "Order Date", "Expected Date", "Invoice #", "Status", "Total"};
                    // Column headers go in row 4 and orders start at row 5.
                    Row hdrRow = summary.createRow(4);
                    for (int i = 0; i < sumHdr.length; i++) { Cell c = hdrRow.createCell(i); c.setCellValue(sumHdr[i]); c.setCellStyle(hdrStyle); }
                    int row1 = 5; double grandTotal = 0;
                    for (PurchaseOrder po : full) {
                        Row r = summary.createRow(row1++);
                        r.createCell(0).setCellValue(po.getPoNumber());
                        r.createCell(1).setCellValue(po.getSupplierName() != null ? po.getSupplierName() : "");
                        r.createCell(2).setCellValue(po.getOrderDate() != null ? po.getOrderDate() : "");
                        r.createCell(3).setCellValue(po.getExpectedDate() != null ? po.getExpectedDate() : "");
                        r.createCell(4).setCellValue(po.getInvoiceNumber() != null ? po.getInvoiceNumber() : "");
                        r.createCell(5).setCellValue(po.getStatus());
                        // Totals are stored as numbers rather than formatted strings, so the sheet
                        // can sum and sort them.
                        r.createCell(6).setCellValue(po.getTotalAmount());
                        grandTotal += po.getTotalAmount();
                    }
                    // Total row
                    summary.createRow(row1++); // blank
                    // After the data comes one blank row and then the grand total row: with two
                    // orders, data fills rows 5 and 6, row 7 is blank and the total sits in row 8
                    // under the Total column.
                    Row totRow = summary.createRow(row1);
                    CellStyle totStyle = wb.createCellStyle();
                    Font totFont = wb.createFont(); totFont.setBold(true); totStyle.setFont(totFont);
                    Cell totLbl = totRow.createCell(5); totLbl.setCellValue("Grand Total:"); totLbl.setCellStyle(totStyle);
                    Cell totVal = totRow.createCell(6); totVal.setCellValue(grandTotal); totVal.setCellStyle(totStyle);
                    // Auto-sizing runs after all rows exist, so each of the seven columns fits its
                    // longest value.
                    for (int i = 0; i < 7; i++) summary.autoSizeColumn(i);

                    // ── Sheet 2: Items Detail ────────────────────────────────────────
                    Sheet itemsSheet = wb.createSheet("PO Items");
                    CellStyle itemHdr = wb.createCellStyle();
                    Font itemFont = wb.createFont(); itemFont.setBold(true); itemHdr.setFont(itemFont);
                    itemHdr.setFillForegroundColor(IndexedColors.LIGHT_BLUE.getIndex());
                    itemHdr.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                    itemHdr.setBorderBottom(BorderStyle.THIN);
                    String[] itemCols = {"PO #", "Supplier", "Order Date", "Status", "Product", "Qty Ordered", "Qty Received", "Unit Price", "Subtotal"};
                    Row iHdrRow = itemsSheet.createRow(0);
                    for (int i = 0; i < itemCols.length; i++) { Cell c = iHdrRow.createCell(i); c.setCellValue(itemCols[i]); c.setCellStyle(itemHdr); }
                    // The items sheet has its header in row 0 and one row per item from row 1,
                    // each repeating the order's number, supplier, date and status.
                    int iRow = 1;
                    for (PurchaseOrder po : full) {
                        // An order with no items still gets one row marked "(no items)", so every
                        // exported order appears on both sheets.
                        if (po.getItems() == null || po.getItems().isEmpty()) {
                            // PO with no items — still show its header row
                            Row r = itemsSheet.createRow(iRow++);
                            r.createCell(0).setCellValue(po.getPoNumber());
                            r.createCell(1).setCellValue(po.getSupplierName() != null ? po.getSupplierName() : "");
                            r.createCell(2).setCellValue(po.getOrderDate() != null ? po.getOrderDate() : "");
                            r.createCell(3).setCellValue(po.getStatus());
                            r.createCell(4).setCellValue("(no items)");
                        } else {
                            for (PurchaseOrderItem item : po.getItems()) {
                                Row r = itemsSheet.createRow(iRow++);
                                r.createCell(0).setCellValue(po.getPoNumber());
                                r.createCell(1).setCellValue(po.getSupplierName() != null ? po.getSupplierName() : "");
                                r.createCell(2).setCellValue(po.getOrderDate() != null ? po.getOrderDate() : "");
                                r.createCell(3).setCellValue(po.getStatus());
                                r.createCell(4).setCellValue(item.getProductName() != null ? item.getProductName() : "");
                                r.createCell(5).setCellValue(item.getQtyOrdered());
                                r.createCell(6).setCellValue(item.getQtyReceived());
                                r.createCell(7).setCellValue(item.getUnitPrice());
                                r.createCell(8).setCellValue(item.getSubtotal());
                            }
                        }
                    }
                    for (int i = 0; i < 9; i++) itemsSheet.autoSizeColumn(i);
                    // The file is written inside the workbook's try block, before the workbook is
                    // closed.
                    try (FileOutputStream fos = new FileOutputStream(file)) { wb.write(fos); }
                }
                return null;
            }
        };
        // A successful write reports only the file name.
        task.setOnSucceeded(e -> showAlert("Excel saved: " + file.getName()));
        task.setOnFailed(e -> {
            LOG.warning("Excel export error: " + task.getException().getMessage());
            showAlert("Excel export failed: " + task.getException().getMessage());
        });
        Thread t = new Thread(task, "excel-export"); t.setDaemon(true); t.start();
    }

    /* ── Report HTML builder ────────────────────────────────────────────────── */

    private String buildPoReportHtml(List<PurchaseOrder> pos) {
        // Builds one self-contained HTML page: a shop header, the range and generation date, four
        // summary boxes, one card per order with an optional items table, and a footer. Counts and
        // the total come from the list passed in, which is the table's visible rows.
        AppConfig cfg = AppConfig.getInstance();
        String today = DateFormatUtil.getInstance().formatDate(LocalDate.now());
        double totalAmt = pos.stream().mapToDouble(PurchaseOrder::getTotalAmount).sum();
        long rcvCount = pos.stream().filter(p -> "RECEIVED".equals(p.getStatus())).count();
        long penCount = pos.stream().filter(p -> "PENDING".equals(p.getStatus())).count();

        StringBuilder poSections = new StringBuilder();
        for (PurchaseOrder po : pos) {
            // A null status becomes an empty string so the switch cannot throw; statuses other
            // than the three styled ones are escaped and printed as plain text.
            String statusBadge = switch (po.getStatus() != null ? po.getStatus() : "") {
                case "RECEIVED"  -> "<span class='status-received'>RECEIVED</span>";
                case "PENDING"   -> "<span class='status-pending'>PENDING</span>";
                case "CANCELLED" -> "<span class='status-cancelled'>CANCELLED</span>";
                default          -> esc(po.getStatus());
            };
            // PO header
            poSections.append("""
                <div class='po-card'>
                  <div class='po-header'>
                    <span class='po-num'>%s</span>
                    <span class='po-sup'>%s</span>
                    <span class='po-date'>%s</span>
                    <span class='po-inv'>%s</span>
                    <span class='po-status'>%s</span>
                    <span class='po-total'>%s</span>
                  </div>
                """.formatted(
                    esc(po.getPoNumber()),
                    esc(po.getSupplierName() != null ? po.getSupplierName() : "—"),
                    esc(po.getOrderDate() != null ? po.getOrderDate() : ""),
                    esc(po.getInvoiceNumber() != null ? po.getInvoiceNumber() : "—"),
                    statusBadge,
                    CurrencyUtil.format(po.getTotalAmount())));

            // Items sub-table
            if (po.getItems() != null && !po.getItems().isEmpty()) {
                // The items table is emitted only when the order has items, so an order without
                // items prints as a header bar alone.
                poSections.append("<table class='items-table'>\n");
                poSections.append("  <tr>\n    <th>Product</th>\n    <th style='text-align:right;'>Qty Ordered</th>\n    <th style='text-align:right;'>Qty Received</th>\n    <th style='text-align:right;'>Unit Price</th>\n    <th style='text-align:right;'>Subtotal</th>\n  </tr>\n");
                for (PurchaseOrderItem item : po.getItems()) {
                    // Quantities are formatted by the %.2f specifiers, while prices and subtotals
                    // go through CurrencyUtil.format.
                    poSections.append("""
                        <tr>
                          <td>%s</td>
                          <td style='text-align:right;'>%.2f</td>
                          <td style='text-align:right;'>%.2f</td>
                          <td style='text-align:right;font-weight:bold;'>%s</td>
                          <td style='text-align:right;font-weight:bold;'>%s</td>
                        </tr>
                        """.formatted(
                            esc(item.getProductName() != null ? item.getProductName() : ""),
                            item.getQtyOrdered(), item.getQtyReceived(),
                            CurrencyUtil.format(item.getUnitPrice()),
                            CurrencyUtil.format(item.getSubtotal())));
                }
                poSections.append("</table>");
            }
            poSections.append("</div>");
        }

        // The template passes through formatted, so the literal percent in the CSS is written as
        // %% and each %s or %d slot is filled in order from the arguments below. The range strings
        // go in as they are; every other text value passes through esc.
        return """
            <!DOCTYPE html>
            <html><head><meta charset="UTF-8"/>
            <style>
              body { font-family: Arial, Helvetica, sans-serif; font-size: 12px; margin: 24px; color: #000; }
              .shop-header { text-align:center; border-bottom: 3px solid #000; padding-bottom:10px; margin-bottom:14px; }
              .shop-header h2 { margin:0; color:#000; font-size:18px; font-weight:bold; }
              .shop-header p  { margin:2px 0; color:#333; font-size:11px; }
              .report-title   { font-size:14px; font-weight:bold; color:#000; margin:10px 0 4px; }
              .stats-bar { display:flex; gap:12px; margin-bottom:14px; }
              .stat-box  { flex:1; padding:8px 12px; border-radius:6px; background:#fff; border:2px solid #000; border-left:4px solid #000; }
              .stat-box .v { font-size:16px; font-weight:bold; color:#000; }
              .stat-box .l { font-size:10px; color:#333; font-weight:bold; }
              .po-card   { border:2px solid #000; border-radius:6px; margin-bottom:12px; overflow:hidden; }
              .po-header { display:flex; align-items:center; gap:10px; padding:8px 12px;
                           background:#e8e8e8; border-bottom:2px solid #000; flex-wrap:wrap; }
              .po-num    { font-weight:bold; color:#000; min-width:130px; }
              .po-sup    { flex:1; font-weight:bold; color:#000; }
              .po-date   { color:#333; font-size:11px; min-width:90px; }
              .po-inv    { color:#333; font-size:11px; min-width:100px; }
              .po-status { font-weight:bold; min-width:80px; }
              .po-total  { font-weight:bold; margin-left:auto; color:#000; }
              .status-received { background:#000; color:#fff; font-weight:bold; padding:2px 6px; border-radius:3px; }
              .status-pending  { background:#fff; color:#000; font-weight:bold; border:2px solid #000; padding:2px 6px; border-radius:3px; }
              .status-cancelled { border:2px dashed #000; text-decoration:line-through; padding:2px 6px; border-radius:3px; color:#000; }
              .items-table { width:100%%; border-collapse:collapse; font-size:11px; }
              .items-table th { background:#000; color:#fff; padding:5px 8px; border:1px solid #000; }
              .items-table td { padding:4px 8px; border:1px solid #999; color:#000; }
              .items-table tr:nth-child(even) td { background:#e8e8e8; }
              .items-table tr:nth-child(odd) td { background:#fff; }
              .footer { margin-top:20px; border-top:2px solid #000; padding-top:6px;
                        text-align:center; font-size:10px; color:#333; }
            </style></head>
            <body>
              <div class='shop-header'>
                <h2>%s</h2>
                <p>%s | %s</p>
              </div>
              <div class='report-title'>Purchase Orders Report</div>
              <p style='color:#333;font-size:11px;margin:0 0 10px;'>
                Period: <b>%s</b> to <b>%s</b> &nbsp;|&nbsp; Generated: %s
              </p>
              <div class='stats-bar'>
                <div class='stat-box'><div class='l'>Total Orders</div><div class='v'>%d</div></div>
                <div class='stat-box'><div class='l'>Total Value</div><div class='v'>%s</div></div>
                <div class='stat-box'><div class='l'>Received</div><div class='v'>%d</div></div>
                <div class='stat-box'><div class='l'>Pending</div><div class='v'>%d</div></div>
              </div>
              %s
              <div class='footer'>%s | %s</div>
            </body></html>
            """.formatted(
                esc(cfg.getShopName()),
                esc(cfg.getShopAddress() != null ? cfg.getShopAddress() : ""),
                esc(cfg.getShopPhone() != null ? cfg.getShopPhone() : ""),
                currentFrom, currentTo, today,
                pos.size(), CurrencyUtil.format(totalAmt),
                rcvCount, penCount,
                poSections,
                esc(cfg.getShopName()),
                esc(cfg.getShopPhone() != null ? cfg.getShopPhone() : ""));
    }

    /**
     * Money formatting shared by the summary labels.
     */
    private String fmt(double v) { return CurrencyUtil.formatMoney(v); }
    /**
     * Replaces the ampersand first so the entities added by the later replacements are not escaped
     * again; quotes are left as they are, which fits its use only inside element text in the
     * report.
     */
    private String esc(String s) { return s == null ? "" : s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;"); }
    /**
     * Posts the alert through runLater, so it opens after the current event has been handled; in
     * the return dialog's filter the message therefore appears after the click has already been
     * consumed.
     */
    private void showAlert(String m) {
        Platform.runLater(() -> new Alert(Alert.AlertType.INFORMATION, m, ButtonType.OK).showAndWait());
    }
    /**
     * Same as the one-argument showAlert with a chosen alert type; used for the information
     * message after a processed return.
     */
    private void showAlert(Alert.AlertType t, String m) {
        Platform.runLater(() -> new Alert(t, m, ButtonType.OK).showAndWait());
    }

    // ═══ ShortcutAware ══════════════════════════════════════════════════════════
    @Override public void onShortcutNew()     { createPO(); }
    /**
     * The shortcut does nothing when the search row was never built.
     */
    @Override public void onShortcutSearch()  { if (poSearchField != null) poSearchField.requestFocus(); }
    @Override public void onShortcutRefresh() { refresh(); }
}
