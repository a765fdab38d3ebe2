/*
 * Runs a JavaFX customer screen that switches between two views held by one controller: a list
 * view with active and inactive tabs, and a per-customer ledger (khata) view. Visibility toggles
 * decide which view shows. Customer rows come from CreditService.findAllIncludingClosed and are
 * cached in allActive and allInactive. Search text and the audit helper then filter those caches
 * before they fill the tables. Opening a customer stores it in selectedCustomer and loads its
 * credit transactions for the range held in custFrom and custTo; each ledger action writes through
 * a service and then reloads through refreshCustomer, and most also call loadStats. The rows
 * currently in the ledger table are what printing, PDF export and Excel export read.
 */
package com.bralaria.pos.ui.controllers;

import com.bralaria.pos.app.SessionManager;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.i18n.I18n;
import com.bralaria.pos.model.CreditTransaction;
import com.bralaria.pos.model.Customer;
import com.bralaria.pos.model.Sale;
import com.bralaria.pos.print.PrintEngine;
import com.bralaria.pos.service.CreditService;
import com.bralaria.pos.service.CustomerService;
import com.bralaria.pos.service.ProductService;
import com.bralaria.pos.service.PurchaseOrderService;
import com.bralaria.pos.service.SaleService;
import com.bralaria.pos.util.DateFormatUtil;
import com.bralaria.pos.util.DateTimePickerHelper;
import com.bralaria.pos.util.DialogHelper;
import com.bralaria.pos.util.FinancialYearHelper;
import com.bralaria.pos.util.IconHelper;
import com.bralaria.pos.util.LedgerHelper;
import com.bralaria.pos.util.ShortcutAware;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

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

public class CustomersController implements ShortcutAware {

    /**
     * Used only to log a failed Excel export; every other failure path in this class shows a
     * dialog or prints a stack trace instead.
     */
    private static final Logger LOG = Logger.getLogger(CustomersController.class.getName());

    // ── List view nodes ───────────────────────────────────────────────────────
    @FXML private VBox  listView;
    /**
     * listView and ledgerView are swapped by showLedgerView and showListView, which set visible
     * and managed together so the hidden view also gives up its layout space.
     */
    @FXML private VBox  ledgerView;

    @FXML private Label   pageTitle;
    @FXML private Label   pageSubtitle;
    /**
     * The three stat value labels are filled only by loadStats, so they go stale until something
     * calls it again after a change.
     */
    @FXML private Label   statTotalBaki;
    @FXML private Label   statCustomerCount;
    @FXML private Label   statReceivedMonth;
    /**
     * These two are caption labels that applyI18n re-texts; the numbers beside them come from
     * loadStats.
     */
    @FXML private Label   statCountLabel;
    @FXML private Label   statReceivedLabel;
    @FXML private Button  btnAddCustomer;

    // Tab pane for active/inactive
    @FXML private TabPane  customerTabs;
    /**
     * The tab titles carry the unfiltered count of each cached list, rebuilt in both refreshList
     * and applyI18n.
     */
    @FXML private Tab      activeTab;
    @FXML private Tab      inactiveTab;

    // Active tab
    @FXML private TextField activeSearchField;
    /**
     * Unlike the tab title, this label counts rows left after the search text and the audit filter
     * are applied.
     */
    @FXML private Label      activeCountLabel;
    @FXML private TableView<Customer>           activeTable;
    @FXML private TableColumn<Customer, String> colActiveName;
    @FXML private TableColumn<Customer, String> colActivePhone;
    /**
     * The balance columns show formatted text; the colour in the active table is taken from the
     * row's numeric balance, not parsed back from this text.
     */
    @FXML private TableColumn<Customer, String> colActiveBalance;

    // Inactive tab
    @FXML private TextField inactiveSearchField;
    @FXML private Label      inactiveCountLabel;
    @FXML private TableView<Customer>           inactiveTable;
    @FXML private TableColumn<Customer, String> colInactiveName;
    @FXML private TableColumn<Customer, String> colInactivePhone;
    @FXML private TableColumn<Customer, String> colInactiveBalance;

    // ── Ledger view nodes ─────────────────────────────────────────────────────
    @FXML private Label      custInfoName;
    @FXML private Label      custInfoPhone;
    @FXML private Label      custBigBalance;
    @FXML private Label      custRangeLabel;
    /**
     * The pickers mirror custFrom and custTo, but queries read those strings, so any code that
     * changes a picker must also update the strings before reloading the ledger.
     */
    @FXML private DatePicker custFromDate;
    @FXML private DatePicker custToDate;
    /**
     * Holds two display strings; getCustDateColumn turns them into the mode passed to
     * CreditService.findByCustomer.
     */
    @FXML private ComboBox<String> custDateColFilter;
    @FXML private TableView<CreditTransaction>            custLedgerTable;
    @FXML private TableColumn<CreditTransaction, String>  custColDate;
    @FXML private TableColumn<CreditTransaction, String>  custColType;
    @FXML private TableColumn<CreditTransaction, String>  custColInvoice;
    @FXML private TableColumn<CreditTransaction, String>  custColDesc;
    @FXML private TableColumn<CreditTransaction, String>  custColDebit;
    @FXML private TableColumn<CreditTransaction, String>  custColCredit;
    @FXML private TableColumn<CreditTransaction, String>  custColBal;
    /**
     * The two audit columns get cell factories and a visibility binding only when the user has the
     * ledger-audit permission.
     */
    @FXML private TableColumn<CreditTransaction, String>  custColCreatedAudit;
    @FXML private TableColumn<CreditTransaction, String>  custColUpdatedAudit;
    @FXML private CheckBox   custAuditToggle;
    @FXML private Button     btnReceivePayment;
    @FXML private Button     btnAddToKhata;
    @FXML private Button     btnNewSale;
    @FXML private Button     btnBuyFromCustomer;
    @FXML private Button     btnPrintCust;
    @FXML private Button     btnExportPdfCust;
    @FXML private Button     btnExportExcelCust;
    @FXML private Button     btnEditCustomer;
    /**
     * Despite its name this button closes or reopens the khata; loadCustomerLedger changes its
     * text and style to match the customer's current state.
     */
    @FXML private Button     btnDeleteCustomer;
    @FXML private Button     btnBack;
    /**
     * The DR and CR totals cover only transactions in the selected range and leave out the
     * synthetic opening-balance row.
     */
    @FXML private Label      summaryTotalDr;
    @FXML private Label      summaryTotalCr;
    @FXML private Label      summaryLastPayment;

    // ── State ─────────────────────────────────────────────────────────────────
    private final CustomerService        customerService        = new CustomerService();
    private final CreditService          creditService          = new CreditService();
    private final SaleService            saleService            = new SaleService();
    private final ProductService         productService         = new ProductService();
    private final PurchaseOrderService   purchaseOrderService   = new PurchaseOrderService();
    private final I18n                   i18n                   = I18n.getInstance();
    /**
     * Null while the list view is showing; handlers that need a customer return early on null,
     * which also makes the ledger shortcuts do nothing from the list.
     */
    private Customer   selectedCustomer;
    /**
     * ISO yyyy-MM-dd strings produced by LocalDate.toString. The year-2000 start value doubles as
     * an all-time marker: loadCustomerLedger skips the opening-balance row when custFrom equals
     * it.
     */
    private String     custFrom, custTo;
    /**
     * Unfiltered caches, replaced wholesale by refreshList; searchActive and searchInactive always
     * filter from these, never from the table contents.
     */
    private List<Customer> allActive   = new ArrayList<>();
    private List<Customer> allInactive = new ArrayList<>();
    /**
     * Created after the first refreshList in initialize, so that first pass skips audit filtering
     * through the null check in the search methods.
     */
    private com.bralaria.pos.util.AuditColumnHelper<Customer> auditHelper;

    // ── Init ──────────────────────────────────────────────────────────────────
    @FXML
    public void initialize() {
        // Gives both ledger pickers the application's date format before any values are set.
        DateFormatUtil.applyToDatePickers(custFromDate, custToDate);

        LocalDate today     = LocalDate.now();
        // With the financial-year feature on, the default range starts at the current year's
        // start; otherwise it starts on the first of this month, so on the 17th the range is the
        // 1st through the 17th.
        LocalDate rangeStart = FinancialYearHelper.isEnabled() ?
                FinancialYearHelper.currentFyStart() : today.withDayOfMonth(1);
        custFromDate.setValue(rangeStart);
        custToDate.setValue(today);
        custFrom = rangeStart.toString();
        custTo   = today.toString();

        // These exact strings must match the "Created Date" check in getCustDateColumn; any other
        // value, including the default, selects transaction dates.
        custDateColFilter.getItems().addAll("Transaction Date", "Created Date");
        custDateColFilter.setValue("Transaction Date");

        // Columns and cell factories are set before any data loads so the first rows render with
        // the final styling and action buttons.
        setupActiveColumns();
        setupInactiveColumns();
        setupLedgerColumns();
        loadStats();
        refreshList();

        // Audit filter helper for both customer tables
        auditHelper = new com.bralaria.pos.util.AuditColumnHelper<>(
            Customer::getCreatedAt, Customer::getCreatedByName,
            Customer::getUpdatedAt, Customer::getUpdatedByName,
            this::refreshList);
        // One helper serves both tables, and both search methods consult its matches predicate, so
        // one audit filter setting applies to both tabs; refreshList is its callback.
        auditHelper.install(activeTable);
        auditHelper.install(inactiveTable);
        // Add the audit filter controls to the active tab's filter bar row
        // The filter bar is the HBox containing activeSearchField
        javafx.scene.Parent ap = activeSearchField.getParent();
        // The audit controls are added only if the search field sits directly in an HBox;
        // otherwise the filter still applies but has no on-screen controls here.
        if (ap instanceof javafx.scene.layout.HBox fb) {
            auditHelper.addControls(fb);
        }

        // Active & inactive customer tables fit screen
        activeTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // The customer tables spread their columns over the visible width, with the fixed
        // 300-pixel action column taking its share first.
        inactiveTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        // Customer ledger table allows free column resize
        custLedgerTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);

        // Each table gets its own context menu, and each menu acts on that table's own selection.
        setupDeleteContextMenu(activeTable);
        setupDeleteContextMenu(inactiveTable);

        // Labels are applied once now and again on every language change, because the listener
        // re-runs the same method.
        applyI18n();
        i18n.addChangeListener(this::applyI18n);

        // ───────── Auto open ledger for pending customer ─────────
        checkPendingCustomerForLedger();
    }

    /**
     * Right-click "Delete Customer" — requires the delete_customer permission.
     * Users without the permission get a warning.
     * Blocked with error if the customer has ledger entries or sales.
     */
    private void setupDeleteContextMenu(TableView<Customer> table) {
        // Builds a hard delete, which is separate from the reversible Close Khata action in the
        // ledger view.
        ContextMenu ctx = new ContextMenu();
        MenuItem deleteItem = new MenuItem("Delete Customer");
        deleteItem.setOnAction(e -> {
            Customer c = table.getSelectionModel().getSelectedItem();
            // With nothing selected the menu item does nothing and shows no message.
            if (c == null) return;

            // Permission check
            if (!com.bralaria.pos.app.SessionManager.getInstance()
                    .hasPermission("feature.delete_customer")) {
                // The permission is checked before any database work, so users without it never
                // trigger the integrity queries.
                new Alert(Alert.AlertType.WARNING,
                    "You do not have permission to delete customers.").showAndWait();
                return;
            }

            // Integrity check — block if customer has ledger/sales history
            boolean hasLedger = !creditService.findByCustomer(c.getId()).isEmpty();
            // If the sales count query throws, the exception is printed and hasSales stays false,
            // so the block then rests on ledger entries alone.
            boolean hasSales  = false;
            try {
                java.sql.Connection conn = com.bralaria.pos.dao.DatabaseManager
                    .getInstance().getConnection();
                // Counts sales rows for this customer id; try-with-resources closes the statement
                // when the block ends.
                try (java.sql.PreparedStatement ps = conn.prepareStatement(
                    "SELECT COUNT(*) FROM sales WHERE customer_id=?")) {
                    ps.setInt(1, c.getId());
                    java.sql.ResultSet rs = ps.executeQuery();
                    // An empty result set or a zero count both leave hasSales false.
                    hasSales = rs.next() && rs.getInt(1) > 0;
                }
            } catch (Exception ex) { ex.printStackTrace(); }

            // The message joins whichever causes apply; with both it reads "Cannot delete —
            // customer has ledger entries and sales. Close Khata instead."
            if (hasLedger || hasSales) {
                new Alert(Alert.AlertType.ERROR,
                    "Cannot delete — customer has " +
                    (hasLedger ? "ledger entries" : "") +
                    (hasLedger && hasSales ? " and " : "") +
                    (hasSales  ? "sales" : "") +
                    ". Close Khata instead.").showAndWait();
                return;
            }

            // Only the YES button deletes; NO or closing the dialog leaves the customer untouched.
            // After a delete the lists and stats are reloaded.
            new Alert(Alert.AlertType.CONFIRMATION,
                "Permanently delete customer \"" + c.getName() + "\"? This cannot be undone.",
                ButtonType.YES, ButtonType.NO)
                .showAndWait()
                .filter(b -> b == ButtonType.YES)
                .ifPresent(b -> { customerService.delete(c.getId()); refreshList(); loadStats(); });
        });

        // The menu is attached to the whole table, so it also opens on empty rows, where the
        // null-selection check stops it.
        ctx.getItems().add(deleteItem);
        table.setContextMenu(ctx);
    }

    /**
     * Opens the ledger at once when another screen has left a customer id in the session. The id
     * is cleared before searching, so it is used once even if no customer matches.
     */
    private void checkPendingCustomerForLedger() {
        SessionManager sm = SessionManager.getInstance();
        int pendingId = sm.getPendingCustomerForLedger();
        // Zero or a negative id means no pending request.
        if (pendingId > 0) {
            sm.clearPendingCustomerForLedger();

            // Searches closed customers too, so a pending request can open an inactive customer's
            // ledger.
            List<Customer> all = creditService.findAllIncludingClosed();
            for (Customer c : all) {
                if (c.getId() == pendingId) {

                    // Both the pickers and the strings are set, because loadCustomerLedger reads
                    // the strings. The year-2000 start marks all time, so no opening-balance row
                    // is added.
                    custFromDate.setValue(java.time.LocalDate.of(2000, 1, 1));
                    custToDate.setValue(java.time.LocalDate.now());
                    custFrom = "2000-01-01";
                    custTo   = java.time.LocalDate.now().toString();

                    showLedgerView(c);
                    break;
                }
            }
        }
    }

    /**
     * Re-texts every static label, tooltip and button from I18n or AppConfig, with the given
     * English as fallback; the customer title line is rebuilt only while a ledger is open.
     */
    private void applyI18n() {
        pageTitle.setText(i18n.get("customers.title", "Customers"));
        pageSubtitle.setText(i18n.get("customers.subtitle", "Manage customer accounts and credit balances"));
        btnAddCustomer.setText(i18n.get("customers.add", "+ Add Customer"));
        activeSearchField.setPromptText(i18n.get("customers.search", "Search by name or phone..."));
        inactiveSearchField.setPromptText(i18n.get("customers.search", "Search by name or phone..."));
        String balLabel = i18n.get("customers.col.balance", "Balance");
        colActiveName.setText(i18n.get("customers.col.name", "Name"));
        colActivePhone.setText(i18n.get("customers.col.phone", "Phone"));
        colActiveBalance.setText(balLabel);
        colInactiveName.setText(i18n.get("customers.col.name", "Name"));
        colInactivePhone.setText(i18n.get("customers.col.phone", "Phone"));
        colInactiveBalance.setText(balLabel);
        statCountLabel.setText(i18n.get("customers.stat.count", "Customers"));
        statReceivedLabel.setText(i18n.get("customers.stat.received", "Received This Month"));
        AppConfig cfg = AppConfig.getInstance();
        // The DR and CR button texts go through AppConfig.ledgerLabel, which receives the
        // translated text as its fallback.
        btnAddToKhata.setText(cfg.ledgerLabel("cust.dr", i18n.get("customers.ledger.addToKhata", "DR - Add to Khata")));
        btnReceivePayment.setText(cfg.ledgerLabel("cust.cr", i18n.get("customers.ledger.receivePayment", "CR - Receive Payment")));
        btnAddCustomer.setTooltip(LedgerHelper.tip("tip.cust.add", "Add a new customer account"));
        btnAddToKhata.setTooltip(LedgerHelper.tip("tip.cust.addToKhata", "Record debit — customer owes us"));
        btnReceivePayment.setTooltip(LedgerHelper.tip("tip.cust.receivePayment", "Record payment received from customer"));
        btnNewSale.setTooltip(LedgerHelper.tip("tip.cust.newSale", "Create a new sale for this customer"));
        btnBuyFromCustomer.setTooltip(LedgerHelper.tip("tip.cust.buy", "Record purchase from this customer"));
        btnEditCustomer.setTooltip(LedgerHelper.tip("tip.cust.edit", "Edit customer name, phone, credit limit"));
        btnDeleteCustomer.setTooltip(LedgerHelper.tip("tip.cust.closeKhata", "Close or deactivate this customer account"));
        // Each export button's icon is given as SVG path data to IconHelper.
        IconHelper.setButtonIcon(btnPrintCust,
            "M19 8H5c-1.7 0-3 1.3-3 3v6h4v4h12v-4h4v-6c0-1.7-1.3-3-3-3zm-3 11H8v-5h8v5zm3-7c-.6 0-1-.4-1-1s.4-1 1-1 1 .4 1 1-.4 1-1 1zm-1-9H6v4h12V3z");
        IconHelper.setButtonIcon(btnExportPdfCust,
            "M14 2H6c-1.1 0-2 .9-2 2v16c0 1.1.9 2 2 2h12c1.1 0 2-.9 2-2V8l-6-6zm-1 2l5 5h-5V4zM6 20V4h6v7h6v9H6z");
        IconHelper.setButtonIcon(btnExportExcelCust,
            "M19 3H5c-1.1 0-2 .9-2 2v14c0 1.1.9 2 2 2h14c1.1 0 2-.9 2-2V5c0-1.1-.9-2-2-2zm-2.8 13.4L14 13.7l-2.2 2.7H9.7l3.1-3.9L9.8 8.6h2.1l2 2.7 2.2-2.7h2.1l-3.2 3.9 3.2 3.9h-2z");
        btnPrintCust.setTooltip(LedgerHelper.tip("tip.cust.print", "Print ledger statement"));
        btnExportPdfCust.setTooltip(LedgerHelper.tip("tip.cust.pdf", "Export ledger as PDF"));
        btnExportExcelCust.setTooltip(LedgerHelper.tip("tip.cust.excel", "Export ledger as Excel"));
        btnBack.setTooltip(LedgerHelper.tip("tip.back", "Go back"));
        // Tab counts come from the cached list sizes, so a language change does not reload
        // customers.
        activeTab.setText(i18n.get("customers.tab.active", "Active") + " (" + allActive.size() + ")");
        inactiveTab.setText(i18n.get("customers.tab.inactive", "Inactive") + " (" + allInactive.size() + ")");
        // Without an open customer the title label keeps whatever text it had.
        if (selectedCustomer != null) {
            String khataLabel = i18n.get("customers.khata", "Khata");
            custInfoName.setText(selectedCustomer.getName() + " - " + khataLabel);
        }
        // Guarded in case the toggle is not present in the loaded FXML.
        if (custAuditToggle != null) {
            custAuditToggle.setText(i18n.get("ledger.audit.toggle", "Show audit info"));
            custColCreatedAudit.setText(i18n.get("ledger.audit.col.created", "Created"));
            custColUpdatedAudit.setText(i18n.get("ledger.audit.col.updated", "Updated"));
        }
    }

    /**
     * Pulls the total outstanding, the count of customers with a balance and this month's
     * collections from CreditService and formats the two amounts with LedgerHelper.fmt.
     */
    private void loadStats() {
        double totalBaki   = creditService.getTotalOutstanding();
        int    custCount   = creditService.getCustomerCountWithBalance();
        double receivedMo  = creditService.getCollectedThisMonth();
        statTotalBaki.setText(LedgerHelper.fmt(totalBaki));
        statCustomerCount.setText(String.valueOf(custCount));
        statReceivedMonth.setText(LedgerHelper.fmt(receivedMo));
    }

    // ── Active customer table ─────────────────────────────────────────────────
    private void setupActiveColumns() {
        // Name text is passed through as is; phone turns null into an empty string so the cell
        // shows blank.
        colActiveName.setCellValueFactory(d ->
            new SimpleStringProperty(d.getValue().getName()));
        colActivePhone.setCellValueFactory(d ->
            new SimpleStringProperty(d.getValue().getPhone() != null ? d.getValue().getPhone() : ""));
        // Values within 0.005 of zero count as zero, which absorbs floating-point residue. For
        // example, 1234.6 shows "1,235", -250.4 shows "(-250)" and 0.004 shows "0".
        colActiveBalance.setCellValueFactory(d -> {
            double bal = d.getValue().getCreditBalance();
            if (bal > 0.005) return new SimpleStringProperty(String.format("%,.0f", bal));
            if (bal < -0.005) return new SimpleStringProperty("(-" + String.format("%,.0f", Math.abs(bal)) + ")");
            return new SimpleStringProperty("0");
        });
        // Colours come from AppConfig when each cell is created: the DR colour for a positive
        // balance (customer owes), the balance colour for an advance, and the CR colour for zero.
        colActiveBalance.setCellFactory(col -> {
            AppConfig cfg = AppConfig.getInstance();
            String drC = cfg.ledgerColor("dr", "#E74C3C");
            String crC = cfg.ledgerColor("cr", "#27AE60");
            String balC = cfg.ledgerColor("bal", "#2980B9");
            return new TableCell<Customer, String>() {
                @Override protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty || item == null) { setText(null); setStyle(""); return; }
                    setText(item);
                    // The colour check reads the row's Customer rather than the formatted text; a
                    // cell with no row item is left unstyled.
                    Customer c = getTableRow().getItem();
                    if (c == null) { setStyle(""); return; }
                    double bal = c.getCreditBalance();
                    if (bal > 0.005)     setStyle("-fx-text-fill:" + drC + ";-fx-font-weight:bold;");
                    else if (bal < -0.005) setStyle("-fx-text-fill:" + balC + ";-fx-font-weight:bold;");
                    else                  setStyle("-fx-text-fill:" + crC + ";");
                }
            };
        });
        // The action column is added after the FXML columns, so it is always rightmost.
        addActionColumn(activeTable);
    }

    // ── Inactive customer table ───────────────────────────────────────────────
    private void setupInactiveColumns() {
        // Inactive rows show every column in red through redCell, and the balance text uses the
        // same rules as the active table.
        colInactiveName.setCellValueFactory(d ->
            new SimpleStringProperty(d.getValue().getName()));
        colInactiveName.setCellFactory(col -> redCell());
        colInactivePhone.setCellValueFactory(d ->
            new SimpleStringProperty(d.getValue().getPhone() != null ? d.getValue().getPhone() : ""));
        colInactivePhone.setCellFactory(col -> redCell());
        colInactiveBalance.setCellValueFactory(d -> {
            double bal = d.getValue().getCreditBalance();
            if (bal > 0.005)  return new SimpleStringProperty(String.format("%,.0f", bal));
            if (bal < -0.005) return new SimpleStringProperty("(-" + String.format("%,.0f", Math.abs(bal)) + ")");
            return new SimpleStringProperty("0");
        });
        colInactiveBalance.setCellFactory(col -> redCell());
        addActionColumn(inactiveTable);
    }

    /**
     * Without the ledger-audit permission the toggle is hidden and takes no space, and the audit
     * columns are left without cell factories or a visibility binding.
     */
    private void addLedgerAuditColumns() {
        boolean allowed = com.bralaria.pos.app.SessionManager.getInstance()
            .hasPermission("feature.view_ledger_audit");
        // If not permitted hide the toggle entirely
        if (!allowed) {
            custAuditToggle.setVisible(false);
            custAuditToggle.setManaged(false);
            return;
        }
        // One muted grey style is shared by both audit columns.
        String style = "-fx-text-fill:#888;-fx-font-size:10px;";
        custColCreatedAudit.setCellValueFactory(d ->
            new SimpleStringProperty(com.bralaria.pos.util.LedgerHelper
                .formatAuditCell(d.getValue().getCreatedByName(), d.getValue().getCreatedAt())));
        custColCreatedAudit.setCellFactory(col -> ledgerAuditCell(style));
        custColUpdatedAudit.setCellValueFactory(d -> {
            CreditTransaction t = d.getValue();
            // An entry counts as updated only when updatedAt is set and differs from createdAt;
            // otherwise the column shows an em dash.
            boolean updated = t.getUpdatedAt() != null && !t.getUpdatedAt().equals(t.getCreatedAt());
            return new SimpleStringProperty(updated
                ? com.bralaria.pos.util.LedgerHelper
                    .formatAuditCell(t.getUpdatedByName(), t.getUpdatedAt()) : "—");
        });
        custColUpdatedAudit.setCellFactory(col -> ledgerAuditCell(style));
        // The toggle's selected state drives both audit columns' visibility directly, so no
        // handler is needed.
        custColCreatedAudit.visibleProperty().bind(custAuditToggle.selectedProperty());
        custColUpdatedAudit.visibleProperty().bind(custAuditToggle.selectedProperty());
    }

    /**
     * Applies the fixed style to filled cells and clears text and style on empty ones, so recycled
     * cells do not keep old content.
     */
    private TableCell<CreditTransaction, String> ledgerAuditCell(String style) {
        return new TableCell<>() {
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) { setText(null); setStyle(""); return; }
                setText(item); setStyle(style);
            }
        };
    }

    /**
     * Generic over the column's value type and shows item.toString(); a null item renders as an
     * empty, unstyled cell.
     */
    private <T> TableCell<Customer, T> redCell() {
        return new TableCell<>() {
            @Override protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) { setText(null); setStyle(""); return; }
                setText(item.toString());
                setStyle("-fx-text-fill:#E74C3C;");
            }
        };
    }

    /**
     * Adds a fixed 300-pixel column of Edit, Khata, Sell and Buy buttons. The buttons are made
     * once per cell and reused as cells are recycled, so each handler looks up its customer from
     * getIndex when clicked.
     */
    private void addActionColumn(TableView<Customer> table) {
        TableColumn<Customer, Void> actionCol = new TableColumn<>(i18n.get("customers.action", "Action"));
        // Fixed width that cannot be resized, so the constrained policy gives the remaining width
        // to the other columns.
        actionCol.setPrefWidth(300); actionCol.setMinWidth(300);
        actionCol.setSortable(false); actionCol.setResizable(false);
        actionCol.setCellFactory(col -> new TableCell<>() {
            private final Button editBtn  = new Button("Edit");
            private final Button khataBtn = new Button("Khata");
            private final Button sellBtn  = new Button("Sell");
            private final Button buyBtn   = new Button("Buy");
            private final HBox box        = new HBox(6, editBtn, khataBtn, sellBtn, buyBtn);
            {
                IconHelper.setButtonIconWhite(editBtn,
                    "M3 17.3V21h3.8L17.8 9.9l-3.7-3.7L3 17.3zM20.7 7c.4-.4.4-1 0-1.4l-2.3-2.3c-.4-.4-1-.4-1.4 0l-1.8 1.8 3.7 3.7L20.7 7z");
                IconHelper.setButtonIconWhite(khataBtn,
                    "M18 2H6c-1.1 0-2 .9-2 2v16c0 1.1.9 2 2 2h12c1.1 0 2-.9 2-2V4c0-1.1-.9-2-2-2zM6 4h5v8l-2.5-1.5L6 12V4z");
                IconHelper.setButtonIconWhite(sellBtn,
                    "M7 18c-1.1 0-2 .9-2 2s.9 2 2 2 2-.9 2-2-.9-2-2-2zm10 0c-1.1 0-2 .9-2 2s.9 2 2 2 2-.9 2-2-.9-2-2-2zM7.2 14.8L5.5 4H2V2h4.8l1.4 3H21l-3.6 7.6H8.5l-.3.6-.1.2L7.2 14.8z");
                IconHelper.setButtonIconWhite(buyBtn,
                    "M20 2H4c-1 0-2 1-2 2v3h20V4c0-1-1-2-2-2zM2 19c0 1 1 2 2 2h16c1 0 2-1 2-2V9H2v10zm7-7h6v2H9v-2z");
                editBtn.setStyle("-fx-background-color:#3498DB;-fx-text-fill:white;-fx-font-size:11px;-fx-padding:3 8;-fx-background-radius:4;-fx-cursor:hand;");
                khataBtn.setStyle("-fx-background-color:#1B4332;-fx-text-fill:white;-fx-font-size:11px;-fx-padding:3 8;-fx-background-radius:4;-fx-cursor:hand;");
                sellBtn.setStyle("-fx-background-color:#27AE60;-fx-text-fill:white;-fx-font-size:11px;-fx-padding:3 8;-fx-background-radius:4;-fx-cursor:hand;");
                buyBtn.setStyle("-fx-background-color:#2980B9;-fx-text-fill:white;-fx-font-size:11px;-fx-padding:3 8;-fx-background-radius:4;-fx-cursor:hand;");
                editBtn.setTooltip(new Tooltip("Edit Name & Phone"));
                khataBtn.setTooltip(new Tooltip("View Khata / Ledger"));
                sellBtn.setTooltip(new Tooltip("New Sale for this Customer"));
                buyBtn.setTooltip(new Tooltip("Buy / Purchase from this Customer"));
                box.setAlignment(Pos.CENTER);
                // The row is read at click time, not captured when the cell was built, because the
                // same cell can show different customers as the table scrolls.
                editBtn.setOnAction(e -> { Customer c = getTableView().getItems().get(getIndex()); if (c != null) editCustomerNamePhone(c); });
                khataBtn.setOnAction(e -> { Customer c = getTableView().getItems().get(getIndex()); if (c != null) showLedgerView(c); });
                // Sell leaves the customer in the session as pending and asks the main layout to
                // show sales. If the main controller is not a MainLayoutController, no navigation
                // happens and the pending customer stays set.
                sellBtn.setOnAction(e -> {
                    Customer c = getTableView().getItems().get(getIndex());
                    if (c != null) {
                        SessionManager sm = SessionManager.getInstance();
                        sm.setPendingCustomer(c);
                        Object ctrl = sm.getMainLayoutController();
                        if (ctrl instanceof MainLayoutController mlc) mlc.showSales();
                    }
                });
                // Buy saves a purchase order from the dialog and, when the save returns a positive
                // id, receives it at once; a non-positive id counts as a failed save.
                buyBtn.setOnAction(e -> {
                    Customer c = getTableView().getItems().get(getIndex());
                    if (c == null) return;
                    DialogHelper.showCustomerPurchaseDialog(c,
                        productService.findActiveProducts(), new com.bralaria.pos.dao.ProductDao(), po -> {
                            po.setCreatedBy(LedgerHelper.userId());
                            int poId = purchaseOrderService.save(po);
                            if (poId > 0) {
                                purchaseOrderService.receiveOrder(poId, null, LedgerHelper.userId());
                                refreshList(); loadStats();
                                LedgerHelper.showInfo("Purchase from " + c.getName() + " recorded.\nInventory updated and ledger entry created.");
                            } else {
                                LedgerHelper.showError("Failed to save purchase order.");
                            }
                        });
                });
            }
            // Khata stays enabled for inactive customers so closed accounts can still be opened.
            // Edit, Sell and Buy are disabled only for an existing customer with isActive false.
            @Override protected void updateItem(Void v, boolean empty) {
                super.updateItem(v, empty);
                if (empty) { setGraphic(null); return; }
                // Each update re-derives the enabled state from the current row, because the
                // button states persist while the cell is reused.
                Customer c = getTableView().getItems().get(getIndex());
                boolean inactive = c != null && !c.isActive();
                // Disable edit/sell/buy for inactive customers
                editBtn.setDisable(inactive);
                sellBtn.setDisable(inactive);
                buyBtn.setDisable(inactive);
                setGraphic(box);
            }
        });
        table.getColumns().add(actionCol);
    }

    // ── Ledger columns ────────────────────────────────────────────────────────
    private void setupLedgerColumns() {
        // Colours are read once at setup, so AppConfig colour changes reach the ledger columns
        // only when a new controller is built.
        AppConfig cfg = AppConfig.getInstance();
        String drColor  = cfg.ledgerColor("dr",  "#E74C3C");
        String crColor  = cfg.ledgerColor("cr",  "#27AE60");
        String balColor = cfg.ledgerColor("bal", "#2980B9");

        // Dates go through DateFormatUtil's cell factory, which handles display formatting; the
        // raw string stays the cell value.
        custColDate.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().getTransactionDate()));
        custColDate.setCellFactory(DateFormatUtil.dateCellFactory());
        custColType.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().getTypeLabel()));
        custColInvoice.setCellValueFactory(d -> {
            return new SimpleStringProperty(d.getValue().getInvoiceNumber() != null ? d.getValue().getInvoiceNumber() : "");
        });
        custColDesc.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().getDescription()));
        custColDebit.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().getDebitDisplay()));
        custColCredit.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().getCreditDisplay()));
        custColBal.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().getBalanceDisplay()));

        custColType.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) { setText(null); setStyle(""); return; }
                setText(item);
                // Colour is chosen by the type label's prefix: labels starting with "DR" or "CR"
                // get those colours, and any other label shows in grey.
                if (item.startsWith("DR"))      setStyle("-fx-text-fill:" + drColor + ";-fx-font-weight:bold;");
                else if (item.startsWith("CR")) setStyle("-fx-text-fill:" + crColor + ";-fx-font-weight:bold;");
                else                            setStyle("-fx-text-fill:#888;");
            }
        });
        custColDebit.setCellFactory(col -> LedgerHelper.colorCell(drColor));
        custColCredit.setCellFactory(col -> LedgerHelper.colorCell(crColor));
        // Like the customer balance column, the colour comes from the numeric balanceAfter on the
        // row, with 0.005 as the zero band.
        custColBal.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) { setText(null); setStyle(""); return; }
                setText(item);
                CreditTransaction t = getTableRow().getItem();
                if (t == null) { setStyle(""); return; }
                double b = t.getBalanceAfter();
                if (b > 0.005)       setStyle("-fx-text-fill:" + drColor  + ";-fx-font-weight:bold;");
                else if (b < -0.005) setStyle("-fx-text-fill:" + balColor + ";-fx-font-weight:bold;");
                else                 setStyle("-fx-text-fill:" + crColor + ";-fx-font-weight:bold;");
            }
        });

        // The audit columns are set up before the actions column is appended, so actions stays
        // last.
        addLedgerAuditColumns();

        // Actions column
        TableColumn<CreditTransaction, String> actionsCol = new TableColumn<>("Actions");
        actionsCol.setPrefWidth(180); actionsCol.setMinWidth(180); actionsCol.setSortable(false);
        // A non-null placeholder value gives each filled row a cell item; the real row is fetched
        // by index in updateItem.
        actionsCol.setCellValueFactory(d -> new SimpleStringProperty("actions"));
        actionsCol.setCellFactory(col -> new TableCell<>() {
            private final Button btnView   = new Button("View");
            private final Button btnEdit   = new Button("Edit");
            private final Button btnDelete = new Button("Delete");
            private final HBox box         = new HBox(3, btnView, btnEdit, btnDelete);
            {
                btnView.setStyle("-fx-font-size:11px;-fx-padding:3 8;-fx-background-color:#1B4332;-fx-text-fill:white;-fx-background-radius:4;-fx-cursor:hand;");
                btnEdit.setStyle("-fx-font-size:11px;-fx-padding:3 8;-fx-background-color:#3498db;-fx-text-fill:white;-fx-background-radius:4;-fx-cursor:hand;");
                btnDelete.setStyle("-fx-font-size:11px;-fx-padding:3 8;-fx-background-color:#e74c3c;-fx-text-fill:white;-fx-background-radius:4;-fx-cursor:hand;");
                box.setAlignment(Pos.CENTER);
                // The index bounds check guards against clicks on a cell whose index no longer
                // points into the table's items.
                btnView.setOnAction(e -> { int idx = getIndex(); if (idx >= 0 && idx < getTableView().getItems().size()) viewCustEntry(getTableView().getItems().get(idx)); });
                btnEdit.setOnAction(e -> { int idx = getIndex(); if (idx >= 0 && idx < getTableView().getItems().size()) editCustEntry(getTableView().getItems().get(idx)); });
                btnDelete.setOnAction(e -> { int idx = getIndex(); if (idx >= 0 && idx < getTableView().getItems().size()) deleteCustEntry(getTableView().getItems().get(idx)); });
            }
            @Override protected void updateItem(String v, boolean empty) {
                super.updateItem(v, empty);
                // Rows outside the item list get no buttons.
                if (empty || getIndex() < 0 || getIndex() >= getTableView().getItems().size()) { setGraphic(null); return; }
                CreditTransaction tx = getTableView().getItems().get(getIndex());
                // The synthetic opening-balance row built in loadCustomerLedger has no stored id
                // to act on, so it shows no buttons.
                boolean isOb = tx != null && "OPENING_BAL".equals(tx.getType());
                if (isOb) { setGraphic(null); return; }
                // A sale-linked entry shows View and has Edit and Delete disabled and dimmed to
                // 0.4 opacity; an unlinked entry hides View so it takes no space.
                boolean linked = tx != null && tx.getSaleId() != null;
                btnView.setVisible(linked); btnView.setManaged(linked);
                btnEdit.setDisable(linked); btnDelete.setDisable(linked);
                btnEdit.setOpacity(linked ? 0.4 : 1.0); btnDelete.setOpacity(linked ? 0.4 : 1.0);
                // Tooltips are reset on every update because the same cell can switch between
                // linked and unlinked rows.
                btnView.setTooltip(LedgerHelper.tip("tip.view", "View linked transaction details"));
                btnEdit.setTooltip(LedgerHelper.tip(linked ? "tip.edit.disabled.sale" : "tip.edit", linked ? "Cannot edit — linked to a sale" : "Edit this entry"));
                btnDelete.setTooltip(LedgerHelper.tip(linked ? "tip.delete.disabled.sale" : "tip.delete", linked ? "Cannot delete — linked to a sale" : "Delete this entry"));
                setGraphic(box);
            }
        });
        custLedgerTable.getColumns().add(actionsCol);
    }

    // ── Show list / ledger views ──────────────────────────────────────────────
    private void showLedgerView(Customer c) {
        // Stores the customer, swaps the views, loads the ledger for the current custFrom and
        // custTo, and highlights the khata entry in the main navigation.
        selectedCustomer = c;
        listView.setVisible(false); listView.setManaged(false);
        ledgerView.setVisible(true); ledgerView.setManaged(true);
        loadCustomerLedger(c);
        Object ctrl = SessionManager.getInstance().getMainLayoutController();
        if (ctrl instanceof MainLayoutController mlc) mlc.highlightNav("Khata.fxml");
    }

    /**
     * Clears the selection, swaps back to the list, and reloads both lists and stats so changes
     * made in the ledger view show up.
     */
    @FXML private void showListView() {
        selectedCustomer = null;
        ledgerView.setVisible(false); ledgerView.setManaged(false);
        listView.setVisible(true); listView.setManaged(true);
        refreshList();
        loadStats();
        Object ctrl = SessionManager.getInstance().getMainLayoutController();
        if (ctrl instanceof MainLayoutController mlc) mlc.highlightNav("Customers.fxml");
    }

    // ── Search ────────────────────────────────────────────────────────────────
    @FXML private void searchActive() {
        // The term is trimmed and lowercased. Names are lowercased before matching but phones are
        // not, which makes no difference for digits: "  AL " becomes "al" and matches a name
        // containing "Al".
        String term = activeSearchField.getText().trim().toLowerCase();
        List<Customer> filtered = term.isEmpty() ? allActive :
            allActive.stream().filter(c -> c.getName().toLowerCase().contains(term)
                || (c.getPhone() != null && c.getPhone().contains(term))).toList();
        // The audit filter runs after the text filter, and only once the helper exists.
        if (auditHelper != null) filtered = filtered.stream().filter(auditHelper::matches).toList();
        activeTable.getItems().setAll(filtered);
        // The count label is built from English text and is not run through I18n.
        activeCountLabel.setText(filtered.size() + " customers");
    }

    @FXML private void searchInactive() {
        String term = inactiveSearchField.getText().trim().toLowerCase();
        List<Customer> filtered = term.isEmpty() ? allInactive :
            allInactive.stream().filter(c -> c.getName().toLowerCase().contains(term)
                || (c.getPhone() != null && c.getPhone().contains(term))).toList();
        if (auditHelper != null) filtered = filtered.stream().filter(auditHelper::matches).toList();
        inactiveTable.getItems().setAll(filtered);
        inactiveCountLabel.setText(filtered.size() + " customers");
    }

    // ── Add customer ──────────────────────────────────────────────────────────
    @FXML private void addCustomer() {
        // Passing null opens the dialog for a new customer; the callback saves it and reloads
        // lists and stats.
        DialogHelper.showCustomerDialog(null, c -> {
            customerService.save(c);
            refreshList();
            loadStats();
        });
    }

    // ── Refresh lists ─────────────────────────────────────────────────────────
    private void refreshList() {
        // Loads every customer, closed ones included, then splits by isActive into fresh mutable
        // lists.
        List<Customer> all = creditService.findAllIncludingClosed();
        allActive   = new ArrayList<>(all.stream().filter(Customer::isActive).toList());
        allInactive = new ArrayList<>(all.stream().filter(c -> !c.isActive()).toList());
        // Tab titles are rebuilt here so counts follow additions, closures and deletions; the
        // current search text is then re-applied to both tables.
        activeTab.setText(i18n.get("customers.tab.active", "Active") + " (" + allActive.size() + ")");
        inactiveTab.setText(i18n.get("customers.tab.inactive", "Inactive") + " (" + allInactive.size() + ")");
        // Apply current search filters
        searchActive();
        searchInactive();
    }

    // ── Edit customer (name+phone only) ───────────────────────────────────────
    private void editCustomerNamePhone(Customer c) {
        // Builds a styled modal dialog that edits only name and phone; the balance and other
        // fields are not touched.
        String ecSecStyle  = "-fx-background-color:white;-fx-background-radius:10;-fx-border-color:#E8ECF0;"
            + "-fx-border-radius:10;-fx-border-width:1;-fx-padding:14 16;"
            + "-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";
        String ecLblStyle  = "-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:#4A5568;";

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Edit Customer");
        dialog.setHeaderText(null);

        TextField nameField = new TextField(c.getName()); nameField.setPromptText("Name"); nameField.setPrefWidth(250);
        TextField phoneField = new TextField(c.getPhone() != null ? c.getPhone() : "");
        phoneField.setPromptText("Phone"); phoneField.setPrefWidth(250);

        GridPane grid = new GridPane(); grid.setHgap(10); grid.setVgap(10);
        Label ec1 = new Label("Name:");  ec1.setStyle(ecLblStyle); grid.add(ec1,  0, 0); grid.add(nameField,  1, 0);
        Label ec2 = new Label("Phone:"); ec2.setStyle(ecLblStyle); grid.add(ec2, 0, 1); grid.add(phoneField, 1, 1);

        Label ecHeader = new Label("Edit: " + c.getName());
        ecHeader.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#1A202C;-fx-border-color:transparent transparent #E2E8F0 transparent;-fx-border-width:0 0 1 0;-fx-padding:0 0 4 0;");
        ecHeader.setMaxWidth(Double.MAX_VALUE);
        VBox ecSection = new VBox(8, ecHeader, grid);
        ecSection.setStyle(ecSecStyle);
        VBox ecContent = new VBox(12, ecSection); ecContent.setPadding(new Insets(12));
        ecContent.setStyle("-fx-background-color:#F0F4F8;");

        dialog.getDialogPane().setContent(ecContent);
        dialog.getDialogPane().setStyle("-fx-background-color:#F0F4F8;");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK))
            .setStyle("-fx-background-color:linear-gradient(to bottom,#2ECC71,#27AE60);-fx-text-fill:white;-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");

        // Only OK with a non-empty trimmed name saves. A blank name shows an error and leaves the
        // Customer object unchanged, because nothing is set before the check. Stats are not
        // reloaded, since name and phone do not affect them.
        dialog.showAndWait().ifPresent(btn -> {
            if (btn == ButtonType.OK) {
                String name = nameField.getText().trim();
                if (name.isEmpty()) { LedgerHelper.showError("Name is required."); return; }
                c.setName(name);
                c.setPhone(phoneField.getText().trim());
                customerService.save(c);
                refreshList();
            }
        });
    }

    // ── Customer Ledger view ──────────────────────────────────────────────────
    private void loadCustomerLedger(Customer c) {
        // Fills the whole ledger view for one customer. It shows the header and balance, enables
        // or disables actions by active state, loads range transactions, prepends an optional
        // opening-balance row, and computes the DR and CR totals.
        selectedCustomer = c;
        String khataLabel = i18n.get("customers.khata", "Khata");
        custInfoName.setText(c.getName() + " - " + khataLabel);
        custInfoPhone.setText(c.getPhone() != null ? c.getPhone() : "");
        updateCustBalance(c.getCreditBalance());

        // Disable actions for inactive customers
        boolean inactive = !c.isActive();
        // Inactive customers can be viewed and reopened, but new entries, sales, purchases and
        // edits are blocked.
        btnEditCustomer.setDisable(inactive);
        btnAddToKhata.setDisable(inactive);
        btnReceivePayment.setDisable(inactive);
        btnBuyFromCustomer.setDisable(inactive);
        btnNewSale.setDisable(inactive);

        // Update Close/Reopen Khata button text
        btnDeleteCustomer.setText(c.isActive() ? "Close Khata" : "Reopen Khata");
        // The close/reopen button switches text and style to match the customer's active state on
        // each load.
        btnDeleteCustomer.setStyle(c.isActive()
            ? "-fx-background-color:#ecf0f1;-fx-text-fill:#E74C3C;-fx-font-size:11px;-fx-padding:6 12;-fx-background-radius:4;"
            : "-fx-background-color:#27AE60;-fx-text-fill:white;-fx-font-size:11px;-fx-padding:6 12;-fx-background-radius:4;");

        // The date column mode decides whether the range filters on transaction date or created
        // date.
        List<CreditTransaction> txns = creditService.findByCustomer(c.getId(), custFrom, custTo, getCustDateColumn());
        // Capacity leaves room for the optional opening-balance row.
        List<CreditTransaction> display = new ArrayList<>(txns.size() + 1);
        // An opening row is added only with the financial-year feature on, a range that does not
        // start at the all-time marker, and a balance outside ±0.005. A balance of 1500 gives a
        // row with amount 0 and balanceAfter 1500.
        if (FinancialYearHelper.isEnabled() && !custFrom.equals("2000-01-01")) {
            double ob = creditService.getOpeningBalance(c.getId(), custFrom);
            if (Math.abs(ob) > 0.005) {
                CreditTransaction obRow = new CreditTransaction();
                obRow.setTransactionDate(custFrom); obRow.setType("OPENING_BAL");
                obRow.setDescription("Opening Balance"); obRow.setAmount(0); obRow.setBalanceAfter(ob);
                display.add(obRow);
            }
        }
        display.addAll(txns);
        custLedgerTable.setItems(FXCollections.observableArrayList(display));
        // The entry count uses txns, so it excludes the opening-balance row.
        custRangeLabel.setText(custFrom + " \u2192 " + custTo + "  (" + txns.size() + " entries)");

        // Positive amounts add to debit and negative ones to credit as their absolute value:
        // amounts 500, -200 and 300 give DR 800 and CR 200.
        double totalDr = txns.stream().mapToDouble(t -> t.getAmount() > 0 ? t.getAmount() : 0).sum();
        double totalCr = txns.stream().mapToDouble(t -> t.getAmount() < 0 ? -t.getAmount() : 0).sum();
        summaryTotalDr.setText(LedgerHelper.fmt(totalDr));
        summaryTotalCr.setText(LedgerHelper.fmt(totalCr));
        // A null last-payment date is shown as an em dash.
        String lastPay = creditService.getLastPaymentDate(c.getId());
        summaryLastPayment.setText(lastPay != null ? lastPay : "\u2014");
    }

    /**
     * Does nothing unless both pickers hold a date, then copies both into the query strings and
     * reloads the open ledger.
     */
    @FXML private void filterCustLedger() {
        if (DateTimePickerHelper.getDate(custFromDate) == null || DateTimePickerHelper.getDate(custToDate) == null) return;
        // The picker values are copied into the strings here because loadCustomerLedger reads only
        // custFrom and custTo.
        custFrom = custFromDate.getValue().toString(); custTo = custToDate.getValue().toString();
        if (selectedCustomer != null) loadCustomerLedger(selectedCustomer);
    }

    /**
     * Sets the range from the first of the month to today and applies it through filterCustLedger.
     */
    @FXML private void custThisMonth() {
        java.time.LocalDate today = java.time.LocalDate.now();
        custFromDate.setValue(today.withDayOfMonth(1)); custToDate.setValue(today); filterCustLedger();
    }

    /**
     * Uses the same year-2000 start that loadCustomerLedger treats as all time, so no
     * opening-balance row appears.
     */
    @FXML private void custAllTime() {

        custFromDate.setValue(java.time.LocalDate.of(2000,1,1));
        custToDate.setValue(java.time.LocalDate.now());
        filterCustLedger();
    }

    /**
     * Any selection other than "Created Date", including null, maps to "TRANSACTION".
     */
    private String getCustDateColumn() {
        return "Created Date".equals(custDateColFilter.getValue()) ? "CREATED" : "TRANSACTION";
    }

    /** Expand from/to date range to cover a newly entered transaction date */
    private void expandCustDateRange(String datetime) {
        // A null or blank datetime leaves the range unchanged.
        if (datetime == null || datetime.isBlank()) return;
        // Only the first ten characters are parsed, so a value that starts with yyyy-MM-dd and
        // then has a time still yields its date.
        java.time.LocalDate txnDate = java.time.LocalDate.parse(datetime.substring(0, 10));
        boolean changed = false;
        // The range is only widened, never narrowed; the strings are resynced only on a change,
        // and the caller then reloads the ledger.
        if (txnDate.isBefore(custFromDate.getValue())) { custFromDate.setValue(txnDate); changed = true; }
        if (txnDate.isAfter(custToDate.getValue()))    { custToDate.setValue(txnDate);   changed = true; }
        if (changed) { custFrom = custFromDate.getValue().toString(); custTo = custToDate.getValue().toString(); }
    }

    /**
     * Uses the same three-way split as the table balances: positive in the DR colour, an advance
     * shown in parentheses in the balance colour, and zero in the CR colour.
     */
    private void updateCustBalance(double bal) {
        AppConfig cfg = AppConfig.getInstance();
        String drColor  = cfg.ledgerColor("dr",  "#E74C3C");
        String crColor  = cfg.ledgerColor("cr",  "#27AE60");
        String balColor = cfg.ledgerColor("bal", "#2980B9");
        if (bal > 0.005) {
            custBigBalance.setText(LedgerHelper.fmt(bal));
            custBigBalance.setStyle("-fx-font-size:22px;-fx-font-weight:bold;-fx-text-fill:" + drColor + ";");
        } else if (bal < -0.005) {
            custBigBalance.setText("(-" + LedgerHelper.fmt(Math.abs(bal)) + ")");
            custBigBalance.setStyle("-fx-font-size:22px;-fx-font-weight:bold;-fx-text-fill:" + balColor + ";");
        } else {
            custBigBalance.setText("0");
            custBigBalance.setStyle("-fx-font-size:22px;-fx-font-weight:bold;-fx-text-fill:" + crColor + ";");
        }
    }

    // ── Ledger actions ────────────────────────────────────────────────────────
    @FXML private void receivePaymentCust() {
        // The dialog is prefilled with the outstanding amount rounded to a whole number, so
        // 1234.56 shows "1235". An advance or zero balance leaves the field empty.
        if (selectedCustomer == null) return;
        double bal = selectedCustomer.getCreditBalance();
        LedgerHelper.showAmountDialog("Credit (CR) \u2014 Payment Received", selectedCustomer.getName(),
            bal > 0 ? String.format("%.0f", bal) : "", "Notes (cash, bank transfer, etc.)")
            .ifPresent(r -> {
                // Zero or negative amounts are ignored without a message. Empty notes fall back to
                // a standard CR description.
                if (r.amount() <= 0) return;
                String desc = r.notes().isEmpty() ? "CR - Payment Received" : r.notes();
                // The date range is widened before refreshCustomer reloads the ledger, so the new
                // entry falls inside the range and appears straight away.
                creditService.recordPayment(selectedCustomer.getId(), r.amount(), desc, null, LedgerHelper.userId(), r.datetime());
                expandCustDateRange(r.datetime());
                refreshCustomer(selectedCustomer.getId());
                loadStats();
            });
    }

    /**
     * Records a manual debit with the same order of steps as a payment: save, widen the range,
     * reload the customer, then reload the stats.
     */
    @FXML private void addToKhataCust() {
        if (selectedCustomer == null) return;
        LedgerHelper.showAmountDialog("Debit (DR) \u2014 Add to Khata", selectedCustomer.getName(),
            "", "Description (goods given, service, etc.)").ifPresent(r -> {
                if (r.amount() <= 0) return;
                creditService.recordManualDebit(selectedCustomer.getId(), r.amount(),
                    r.notes().isEmpty() ? "DR - Goods / Credit Given" : r.notes(), null, LedgerHelper.userId(), r.datetime());
                expandCustDateRange(r.datetime());
                refreshCustomer(selectedCustomer.getId());
                loadStats();
            });
    }

    /**
     * Same purchase flow as the list's Buy button, but it reloads the open ledger instead of the
     * lists.
     */
    @FXML private void buyFromCustomer() {
        if (selectedCustomer == null) return;
        DialogHelper.showCustomerPurchaseDialog(selectedCustomer,
            productService.findActiveProducts(), new com.bralaria.pos.dao.ProductDao(), po -> {
                po.setCreatedBy(LedgerHelper.userId());
                int poId = purchaseOrderService.save(po);
                if (poId > 0) {
                    purchaseOrderService.receiveOrder(poId, null, LedgerHelper.userId());
                    refreshCustomer(selectedCustomer.getId());
                    loadStats();
                    LedgerHelper.showInfo("Purchase from " + selectedCustomer.getName() + " recorded.\nInventory updated and ledger entry created.");
                } else {
                    LedgerHelper.showError("Failed to save purchase order.");
                }
            });
    }

    /**
     * Leaves the open customer in the session as pending and asks the main layout to switch to
     * sales.
     */
    @FXML private void newSaleForCustomer() {
        if (selectedCustomer == null) return;
        SessionManager sm = SessionManager.getInstance();
        sm.setPendingCustomer(selectedCustomer);
        Object ctrl = sm.getMainLayoutController();
        if (ctrl instanceof MainLayoutController mlc) mlc.showSales();
    }

    /**
     * Opens the full customer dialog for the selected customer; after saving, the customer is
     * reloaded by id so the header and balance show stored values.
     */
    @FXML private void editSelectedCustomer() {
        if (selectedCustomer == null) return;
        DialogHelper.showCustomerDialog(selectedCustomer, updated -> {
            customerService.save(updated);
            refreshCustomer(updated.getId());
        });
    }

    /**
     * Close/Reopen customer khata.
     * Uses CustomerService.setActive() — soft delete only, fully reversible.
     */
    @FXML private void deleteSelectedCustomer() {
        if (selectedCustomer == null) return;
        // The close or reopen permission is checked before any balance check or dialog.
        if (!SessionManager.getInstance().hasPermission("feature.close_customer_khata")) {
            LedgerHelper.showError("You do not have permission to close or reopen a customer's Khata.");
            return;
        }
        boolean isActive = selectedCustomer.isActive();
        if (isActive) {
            double bal = selectedCustomer.getCreditBalance();
            // A khata can close only when its balance is within ±0.005 of zero; a positive balance
            // is reported as owed and a negative one as an advance.
            if (Math.abs(bal) > 0.005) {
                // Has outstanding balance — cannot close
                String balMsg = bal > 0 ? "Baki (owes): " + LedgerHelper.fmt(bal)
                                        : "Advance: " + LedgerHelper.fmt(Math.abs(bal));
                // The error names the balance and the step needed, and the customer stays open.
                LedgerHelper.showError("Cannot close Khata — outstanding balance exists.\n\n"
                    + balMsg + "\n\nClear the balance first, then close.");
                return;
            }
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "Close Khata for: " + selectedCustomer.getName() + "?\n\n"
                + "Customer will be hidden from active list. Ledger history is preserved and can be reopened.");
            confirm.setHeaderText("Close Khata");
            confirm.showAndWait().ifPresent(btn -> {
                // An Alert built without explicit buttons has OK and Cancel, so only OK acts here.
                if (btn == ButtonType.OK) {
                    customerService.setActive(selectedCustomer.getId(), false);
                    // After closing, the view returns to the list, because the customer now
                    // belongs in the inactive tab.
                    showListView();
                }
            });
        } else {
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "Reopen Khata for: " + selectedCustomer.getName() + "?");
            confirm.setHeaderText("Reopen Khata");
            confirm.showAndWait().ifPresent(btn -> {
                if (btn == ButtonType.OK) {
                    customerService.setActive(selectedCustomer.getId(), true);
                    // Reopening stays in the ledger and reloads the customer so the buttons switch
                    // back to their active state.
                    refreshCustomer(selectedCustomer.getId());
                }
            });
        }
    }

    // ── Export ────────────────────────────────────────────────────────────────
    @FXML private void printCustLedger()   { if (selectedCustomer == null) return; LedgerHelper.printA4Html(buildCustLedgerHtml()); }

    /**
     * Requires the export permission, asks for a target file, and renders the same HTML that
     * printing uses into a PDF.
     */
    @FXML private void downloadCustPdf() {
        if (selectedCustomer == null) return;
        if (!SessionManager.getInstance().hasPermission("feature.export_customers")) { new Alert(Alert.AlertType.WARNING, "You do not have permission to export data.").showAndWait(); return; }
        // Each character outside letters, digits and underscore becomes an underscore, so "A.B
        // Store" becomes "A_B_Store".
        String name = selectedCustomer.getName().replaceAll("[^a-zA-Z0-9_]", "_");
        FileChooser fc = new FileChooser(); fc.setTitle("Save Ledger as PDF");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF Files", "*.pdf"));
        fc.setInitialFileName("Khata_" + name + "_" + custFrom + ".pdf");
        // Passing a null owner leaves the file dialog without a parent window; cancelling returns
        // null and nothing is written.
        File file = fc.showSaveDialog(null);
        if (file == null) return;
        LedgerHelper.exportHtmlAsPdf(buildCustLedgerHtml(), file);
    }

    /**
     * Same permission and file-choice steps as the PDF export, then writes an .xlsx workbook
     * through exportCustExcel.
     */
    @FXML private void downloadCustExcel() {
        if (selectedCustomer == null) return;
        if (!SessionManager.getInstance().hasPermission("feature.export_customers")) { new Alert(Alert.AlertType.WARNING, "You do not have permission to export data.").showAndWait(); return; }
        String name = selectedCustomer.getName().replaceAll("[^a-zA-Z0-9_]", "_");
        FileChooser fc = new FileChooser(); fc.setTitle("Save Ledger as Excel");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Excel Files", "*.xlsx"));
        fc.setInitialFileName("Khata_" + name + "_" + custFrom + ".xlsx");
        File file = fc.showSaveDialog(null);
        if (file == null) return;
        exportCustExcel(file);
    }

    /**
     * Builds the statement from the rows currently in the ledger table, including any
     * opening-balance row. That row has amount 0, so it adds nothing to the totals, and its Type
     * cell takes the CR colour because its amount is not positive.
     */
    private String buildCustLedgerHtml() {
        AppConfig cfg = AppConfig.getInstance();
        String partyName  = selectedCustomer.getName();
        String partyPhone = selectedCustomer.getPhone() != null ? selectedCustomer.getPhone() : "";
        double balance    = selectedCustomer.getCreditBalance();
        List<CreditTransaction> rows = custLedgerTable.getItems();
        // The totals use the same sign rule as the on-screen summary.
        double totalDr = rows.stream().mapToDouble(t -> t.getAmount() > 0 ? t.getAmount() : 0).sum();
        double totalCr = rows.stream().mapToDouble(t -> t.getAmount() < 0 ? -t.getAmount() : 0).sum();

        String drHtmlColor  = cfg.ledgerColor("dr",  "#E74C3C");
        String crHtmlColor  = cfg.ledgerColor("cr",  "#27AE60");
        String balHtmlColor = cfg.ledgerColor("bal", "#2980B9");

        StringBuilder rowsHtml = new StringBuilder();
        for (CreditTransaction t : rows) {
            String drStyle  = t.getAmount() > 0  ? "color:" + drHtmlColor + ";font-weight:bold;" : "color:#bbb;";
            String crStyle  = t.getAmount() < 0  ? "color:" + crHtmlColor + ";font-weight:bold;" : "color:#bbb;";
            String balStyle = t.getBalanceAfter() > 0.005 ? "color:" + drHtmlColor + ";"
                : t.getBalanceAfter() < -0.005 ? "color:" + balHtmlColor + ";"
                : "color:" + crHtmlColor + ";";
            // Every text value goes through LedgerHelper.esc before it is placed in the HTML;
            // empty debit or credit text is shown as an em dash.
            rowsHtml.append("<tr>")
                .append("<td>").append(LedgerHelper.esc(t.getTransactionDate())).append("</td>")
                .append("<td style='").append(t.getAmount() > 0 ? "color:" + drHtmlColor + ";" : "color:" + crHtmlColor + ";").append("font-weight:bold;'>")
                .append(LedgerHelper.esc(t.getTypeLabel())).append("</td>")
                .append("<td>").append(LedgerHelper.esc(t.getDescription())).append("</td>")
                .append("<td style='").append(drStyle).append("text-align:right;'>")
                .append(t.getDebitDisplay().isEmpty() ? "\u2014" : LedgerHelper.esc(t.getDebitDisplay())).append("</td>")
                .append("<td style='").append(crStyle).append("text-align:right;'>")
                .append(t.getCreditDisplay().isEmpty() ? "\u2014" : LedgerHelper.esc(t.getCreditDisplay())).append("</td>")
                .append("<td style='").append(balStyle).append("text-align:right;font-weight:bold;'>")
                .append(LedgerHelper.esc(t.getBalanceDisplay())).append("</td>")
                .append("</tr>\n");
        }

        // The closing balance comes from the customer record, not the last row, so it can differ
        // from the range's last balanceAfter.
        String balanceText;
        if (balance > 0.005)       balanceText = "<span style='color:" + drHtmlColor  + ";'>" + LedgerHelper.fmt(balance) + "</span>";
        else if (balance < -0.005) balanceText = "<span style='color:" + balHtmlColor + ";'>(-" + LedgerHelper.fmt(Math.abs(balance)) + ")</span>";
        else                       balanceText = "<span style='color:" + crHtmlColor  + ";'>0</span>";

        // LedgerHelper's template receives the header row, the body rows, both totals and the
        // styled balance text.
        return LedgerHelper.ledgerHtmlTemplate(cfg, "Customer Khata \u2014 Ledger Statement",
            partyName, partyPhone, custFrom, custTo, rows.size(),
            "<tr><th>Date</th><th>Type</th><th>Description</th>"
            + "<th style='text-align:right;'>Debit (DR)</th>"
            + "<th style='text-align:right;'>Credit (CR)</th>"
            + "<th style='text-align:right;'>Balance</th></tr>",
            rowsHtml.toString(), totalDr, totalCr, balanceText);
    }

    /**
     * Writes a one-sheet workbook: a shop heading, customer and period lines, a header row, one
     * row per ledger-table row, totals, closing balance and a footer. Any failure is logged and
     * shown instead of thrown.
     */
    private void exportCustExcel(File file) {
        AppConfig cfg = AppConfig.getInstance();
        List<CreditTransaction> rows = custLedgerTable.getItems();
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            Sheet sheet = wb.createSheet("Customer Khata");
            // POI column widths are in 1/256ths of a character, so 3500 is about 13.7 characters
            // wide.
            sheet.setColumnWidth(0, 3500); sheet.setColumnWidth(1, 4000); sheet.setColumnWidth(2, 8000);
            sheet.setColumnWidth(3, 4000); sheet.setColumnWidth(4, 4000); sheet.setColumnWidth(5, 4500);

            CellStyle titleStyle = wb.createCellStyle();
            Font titleFont = wb.createFont(); titleFont.setBold(true); titleFont.setFontHeightInPoints((short) 14); titleStyle.setFont(titleFont);
            CellStyle headerStyle = wb.createCellStyle();
            headerStyle.setFillForegroundColor(IndexedColors.DARK_GREEN.getIndex()); headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            Font hFont = wb.createFont(); hFont.setBold(true); hFont.setColor(IndexedColors.WHITE.getIndex());
            headerStyle.setFont(hFont); headerStyle.setBorderBottom(BorderStyle.THIN);
            CellStyle boldStyle = wb.createCellStyle();
            Font boldFont = wb.createFont(); boldFont.setBold(true); boldStyle.setFont(boldFont);
            CellStyle redStyle  = wb.createCellStyle(); Font rF = wb.createFont(); rF.setBold(true); rF.setColor(IndexedColors.RED.getIndex());   redStyle.setFont(rF);
            CellStyle greenStyle = wb.createCellStyle(); Font gF = wb.createFont(); gF.setBold(true); gF.setColor(IndexedColors.GREEN.getIndex()); greenStyle.setFont(gF);

            // r is post-incremented as each row is created, so r-1 refers to the row just made
            // when merging.
            int r = 0; Row row; Cell c;
            row = sheet.createRow(r++); c = row.createCell(0); c.setCellValue(cfg.getShopName()); c.setCellStyle(titleStyle);
            // The shop name and address lines span all six table columns.
            sheet.addMergedRegion(new CellRangeAddress(r-1, r-1, 0, 5));
            row = sheet.createRow(r++); c = row.createCell(0); c.setCellValue(cfg.getShopAddress() + "  |  " + cfg.getShopPhone());
            sheet.addMergedRegion(new CellRangeAddress(r-1, r-1, 0, 5));
            sheet.createRow(r++); // blank

            row = sheet.createRow(r++); c = row.createCell(0); c.setCellValue("Customer:"); c.setCellStyle(boldStyle);
            c = row.createCell(1); c.setCellValue(selectedCustomer.getName());
            c = row.createCell(3); c.setCellValue("Phone:"); c.setCellStyle(boldStyle);
            c = row.createCell(4); c.setCellValue(selectedCustomer.getPhone() != null ? selectedCustomer.getPhone() : "");
            row = sheet.createRow(r++); c = row.createCell(0); c.setCellValue("Period:"); c.setCellStyle(boldStyle);
            c = row.createCell(1); c.setCellValue(custFrom + " to " + custTo);
            c = row.createCell(3); c.setCellValue("Printed:"); c.setCellStyle(boldStyle);
            c = row.createCell(4); c.setCellValue(java.time.LocalDate.now().toString());
            sheet.createRow(r++); // blank

            row = sheet.createRow(r++);
            String[] headers = {"Date", "Type", "Description", "Debit (DR)", "Credit (CR)", "Balance"};
            for (int i = 0; i < headers.length; i++) { c = row.createCell(i); c.setCellValue(headers[i]); c.setCellStyle(headerStyle); }

            // Totals are recomputed here with the same sign rule rather than taken from the
            // on-screen labels.
            double totalDr = 0, totalCr = 0;
            for (CreditTransaction t : rows) {
                row = sheet.createRow(r++);
                row.createCell(0).setCellValue(t.getTransactionDate());
                Cell typeCell = row.createCell(1); typeCell.setCellValue(t.getTypeLabel());
                typeCell.setCellStyle(t.getAmount() > 0 ? redStyle : greenStyle);
                row.createCell(2).setCellValue(t.getDescription());
                // Debit and credit are written as numeric cells so a spreadsheet can sum them; the
                // empty side gets an empty string.
                if (t.getAmount() > 0) { Cell dc = row.createCell(3); dc.setCellValue(t.getAmount()); dc.setCellStyle(redStyle); totalDr += t.getAmount(); }
                else row.createCell(3).setCellValue("");
                if (t.getAmount() < 0) { Cell cc = row.createCell(4); cc.setCellValue(-t.getAmount()); cc.setCellStyle(greenStyle); totalCr += -t.getAmount(); }
                else row.createCell(4).setCellValue("");
                // Balance is written as display text, not as a number.
                row.createCell(5).setCellValue(t.getBalanceDisplay());
            }

            sheet.createRow(r++); // blank
            row = sheet.createRow(r++); c = row.createCell(2); c.setCellValue("Total Debit (DR):"); c.setCellStyle(boldStyle);
            c = row.createCell(3); c.setCellValue(totalDr); c.setCellStyle(redStyle);
            row = sheet.createRow(r++); c = row.createCell(2); c.setCellValue("Total Credit (CR):"); c.setCellStyle(boldStyle);
            c = row.createCell(4); c.setCellValue(totalCr); c.setCellStyle(greenStyle);
            row = sheet.createRow(r++); double bal = selectedCustomer.getCreditBalance();
            c = row.createCell(2); c.setCellValue("Closing Balance:"); c.setCellStyle(boldStyle);
            // The closing balance is styled red when positive and green otherwise, advances
            // included.
            c = row.createCell(5); c.setCellValue(bal); c.setCellStyle(bal > 0 ? redStyle : greenStyle);

            // Footer
            sheet.createRow(r++); // blank
            CellStyle fStyle = wb.createCellStyle();
            Font fFont = wb.createFont(); fFont.setItalic(true); fFont.setColor(IndexedColors.GREY_50_PERCENT.getIndex()); fStyle.setFont(fFont);
            // A grey italic footer row spans the six columns.
            Row fRow = sheet.createRow(r++);
            Cell fCell = fRow.createCell(0);
            fCell.setCellValue("SamplePOS By Example Software  |  WA: +00 000 0000000");
            fCell.setCellStyle(fStyle);
            sheet.addMergedRegion(new CellRangeAddress(r-1, r-1, 0, 5));

            // The file is written and closed inside the workbook's try block, so the success
            // message appears only after a full write.
            try (FileOutputStream fos = new FileOutputStream(file)) { wb.write(fos); }
            LedgerHelper.showInfo("Excel saved: " + file.getName());
        } catch (Exception e) {
            LOG.warning("Excel export error: " + e.getMessage());
            LedgerHelper.showError("Excel export failed: " + e.getMessage());
        }
    }

    // ── Entry: View / Edit / Delete ───────────────────────────────────────────
    private void viewCustEntry(CreditTransaction tx) {
        // Only sale-linked entries can be viewed; the sale is looked up by id and a missing record
        // is reported instead of opened.
        if (tx.getSaleId() == null) { LedgerHelper.showError("No sale linked to this entry."); return; }
        Sale sale = saleService.findById(tx.getSaleId());
        if (sale == null) { LedgerHelper.showError("Sale record not found."); return; }
        Stage dialog = new Stage(); dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setTitle("Sale \u2014 " + sale.getSaleNumber());
        dialog.setResizable(true); dialog.setWidth(460); dialog.setHeight(640);
        dialog.setMaxWidth(520); dialog.setMaxHeight(780);
        WebView wv = new WebView(); wv.setPrefSize(420, 500);
        // The sale's receipt preview HTML from PrintEngine is shown in a WebView inside a modal
        // stage.
        wv.getEngine().loadContent(PrintEngine.buildReceiptHtmlForPreview(sale));
        Button btnClose = new Button("Close");
        btnClose.setStyle("-fx-background-color:#ecf0f1;-fx-text-fill:#2c3e50;-fx-font-size:13px;-fx-padding:10 18;-fx-background-radius:6;-fx-cursor:hand;");
        btnClose.setOnAction(e -> dialog.close());
        HBox bar = new HBox(10, btnClose); bar.setAlignment(Pos.CENTER_RIGHT); bar.setPadding(new Insets(14, 18, 14, 18));
        bar.setStyle("-fx-background-color:#f8f9fa;-fx-border-color:#dee2e6;-fx-border-width:1 0 0 0;");
        VBox root = new VBox(wv, bar); VBox.setVgrow(wv, Priority.ALWAYS);
        // Free WebView memory when dialog is closed
        dialog.setOnHidden(ev -> wv.getEngine().load(null));
        // show() returns at once, but APPLICATION_MODAL still blocks input to the other windows
        // until this one closes.
        dialog.setScene(new Scene(root)); dialog.show();
    }

    /**
     * Checks the permission first, then rejects sale-linked entries before opening the edit
     * dialog.
     */
    private void editCustEntry(CreditTransaction tx) {
        if (!SessionManager.getInstance().hasPermission("feature.edit_khata_entry")) {
            new Alert(Alert.AlertType.WARNING, "You do not have permission to edit khata entries.").showAndWait();
            return;
        }
        if (tx.getSaleId() != null) { LedgerHelper.showError("Cannot edit \u2014 this entry is linked to a sale."); return; }
        LedgerHelper.showEditDialog(selectedCustomer.getName(), tx.getTransactionDate(),
            tx.getAmount(), tx.getDescription(), "DR \u2014 Debit (Customer Owes)", "CR \u2014 Credit (Payment Received)")
            .ifPresent(r -> {
                // The sign of the new amount picks the stored type: zero or more becomes "SALE"
                // and a negative amount becomes "PAYMENT", so -300 is saved as a payment. Empty
                // notes keep the old description.
                boolean ok = creditService.updateCreditTransaction(tx.getId(), r.amount(),
                    r.amount() >= 0 ? "SALE" : "PAYMENT",
                    r.notes().isEmpty() ? tx.getDescription() : r.notes(), selectedCustomer.getId());
                if (ok) { refreshCustomer(selectedCustomer.getId()); loadStats(); }
                else LedgerHelper.showError("Update failed \u2014 entry may be sale-linked.");
            });
    }

    /**
     * Checks the permission, rejects sale-linked entries, and then requires an open customer,
     * because the service needs the customer id to recalculate the balance.
     */
    private void deleteCustEntry(CreditTransaction tx) {
        if (!SessionManager.getInstance().hasPermission("feature.delete_khata_entry")) {
            new Alert(Alert.AlertType.WARNING, "You do not have permission to delete khata entries.").showAndWait();
            return;
        }
        if (tx.getSaleId() != null) { LedgerHelper.showError("Cannot delete \u2014 this entry is linked to a sale."); return; }
        if (selectedCustomer == null) return;
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
            "Delete this entry?\n\n" + tx.getDescription() + "\nAmount: " + tx.getAmount() + "\nDate: " + tx.getTransactionDate() + "\n\nThis will recalculate the customer balance.",
            ButtonType.YES, ButtonType.NO);
        confirm.setTitle("Delete Ledger Entry"); confirm.setHeaderText("Confirm Deletion");
        confirm.showAndWait().ifPresent(btn -> {
            if (btn == ButtonType.YES) {
                // Only YES deletes; on success the customer and stats reload, and on failure an
                // error is shown.
                boolean ok = creditService.deleteCreditTransaction(tx.getId(), selectedCustomer.getId());
                if (ok) { refreshCustomer(selectedCustomer.getId()); loadStats(); }
                else LedgerHelper.showError("Delete failed \u2014 entry may be sale-linked.");
            }
        });
    }

    /**
     * Reloads every customer and selects the one with this id, so the header and balance come from
     * fresh data; if the id is not found, nothing changes.
     */
    private void refreshCustomer(int id) {
        List<Customer> all = creditService.findAllIncludingClosed();
        for (Customer c : all) if (c.getId() == id) { selectedCustomer = c; loadCustomerLedger(c); return; }
    }

    // ── Keyboard shortcuts ────────────────────────────────────────────────────
    @Override public void onShortcutNew()    { addCustomer(); }
    /**
     * The edit shortcut reads the active table's selection even while the ledger view is showing.
     */
    @Override public void onShortcutEdit()   { Customer c = activeTable.getSelectionModel().getSelectedItem(); if (c != null) editCustomerNamePhone(c); }
    /**
     * The delete shortcut maps to close or reopen; in the list view selectedCustomer is null, so
     * it does nothing.
     */
    @Override public void onShortcutDelete() { deleteSelectedCustomer(); }
    @Override public void onShortcutSearch() { activeSearchField.requestFocus(); }
    /**
     * Printing needs an open ledger; from the list view it returns without printing.
     */
    @Override public void onShortcutPrint()  { printCustLedger(); }
}
