/*
 * JavaFX controller for a supplier screen that switches between a supplier list and one supplier's
 * ledger (Khata) in the same scene. The list side loads every supplier through
 * SupplierLedgerService and splits them into active and inactive caches, and each search filters
 * those caches in memory. The ledger side reloads one supplier's transactions for the ISO date
 * range held in suppFrom and suppTo, and can put a synthetic opening-balance row first.
 * selectedSupplier is the shared state: showLedgerView sets it, showListView clears it, and every
 * Khata action, print and export returns early while it is null. After each ledger write the
 * supplier is fetched again through refreshSupplier, so the balance shown comes from storage, and
 * loadStats refreshes the stat cards.
 */
package com.bralaria.pos.ui.controllers;

import com.bralaria.pos.app.SessionManager;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.dao.DatabaseManager;
import com.bralaria.pos.i18n.I18n;
import com.bralaria.pos.model.PurchaseOrder;
import com.bralaria.pos.model.PurchaseOrderItem;
import com.bralaria.pos.model.Supplier;
import com.bralaria.pos.model.SupplierTransaction;
import com.bralaria.pos.service.PurchaseOrderService;
import com.bralaria.pos.service.SupplierLedgerService;
import com.bralaria.pos.service.SupplierService;
import com.bralaria.pos.util.AuditColumnHelper;
import com.bralaria.pos.util.CurrencyUtil;
import com.bralaria.pos.util.DateFormatUtil;
import com.bralaria.pos.util.DateTimePickerHelper;
import com.bralaria.pos.util.DialogHelper;
import com.bralaria.pos.util.FinancialYearHelper;
import com.bralaria.pos.util.IconHelper;
import com.bralaria.pos.util.LedgerHelper;
import com.bralaria.pos.util.ShortcutAware;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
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
 * Supplier Ledger Controller.
 * <p>
 * List View (default): Stats bar, Add Supplier, tabbed table (Active/Inactive).
 * <p>
 * Khata View (via the Khata button): summary (Total CR, Total DR,
 * Last Payment),
 * action buttons (Make Payment, Record Purchase, Create PO, Edit, Close/Reopen),
 * date range filter,
 * ledger table with View/Edit/Delete.
 * Edit name+phone via the Edit button in the list.
 * View shows purchase order details.
 */
public class SuppliersController implements ShortcutAware {

    /**
     * The only logger use is in exportSuppExcel. The delete context menu prints its stack trace
     * instead.
     */
    private static final Logger LOG = Logger.getLogger(SuppliersController.class.getName());
    // ── List View ──
    @FXML
    private VBox listView;
    /**
     * listView and ledgerView are meant to be shown one at a time. showLedgerView and showListView
     * flip both visible and managed, so the hidden pane also gives up its layout space.
     */
    @FXML
    private VBox ledgerView;
    @FXML
    private Label pageTitle;
    @FXML
    private Label pageSubtitle;
    // Stat cards
    @FXML
    private Label statTotalDena;
    /**
     * The three stat value labels are filled by loadStats. statDenaLabel, statCountLabel and
     * statPaidLabel hold only their captions, which applyI18n sets.
     */
    @FXML
    private Label statSupplierCount;
    @FXML
    private Label statPaidMonth;
    @FXML
    private Label statDenaLabel;
    @FXML
    private Label statCountLabel;
    @FXML
    private Label statPaidLabel;
    @FXML
    private Button btnAdd;
    // Tabs
    @FXML
    private TabPane supplierTabs;
    /**
     * Both tab captions include the size of the unfiltered cache behind them. refreshList and
     * applyI18n rewrite them, so a search never changes these counts.
     */
    @FXML
    private Tab activeTab;
    @FXML
    private Tab inactiveTab;
    // Active tab
    @FXML
    private TextField activeSearchField;
    /**
     * Unlike the tab caption, this count is taken after the search term and the audit filter have
     * both been applied.
     */
    @FXML
    private Label activeCountLabel;
    @FXML
    private TableView<Supplier> activeTable;
    @FXML
    private TableColumn<Supplier, String> colActiveName;
    @FXML
    private TableColumn<Supplier, String> colActivePhone;
    @FXML
    private TableColumn<Supplier, String> colActiveBalance;
    // Inactive tab
    @FXML
    private TextField inactiveSearchField;
    @FXML
    private Label inactiveCountLabel;
    @FXML
    private TableView<Supplier> inactiveTable;
    @FXML
    private TableColumn<Supplier, String> colInactiveName;
    @FXML
    private TableColumn<Supplier, String> colInactivePhone;
    @FXML
    private TableColumn<Supplier, String> colInactiveBalance;
    // ── Khata View ──
    // Khata View controls
    @FXML
    private Label suppInfoName;
    @FXML
    private Label suppInfoPhone;
    @FXML
    private Label suppBigBalance;
    /**
     * Shows the current from/to strings and the number of stored transactions only. A synthetic
     * opening-balance row is not counted.
     */
    @FXML
    private Label suppRangeLabel;
    @FXML
    private DatePicker suppFromDate;
    @FXML
    private DatePicker suppToDate;
    /**
     * Its two item strings are fixed English text, and getSuppDateColumn compares against them
     * literally. Renaming an item without changing that comparison would always select the
     * transaction-date column.
     */
    @FXML
    private ComboBox<String> suppDateColFilter;
    @FXML
    private TableView<SupplierTransaction> suppLedgerTable;
    @FXML
    private TableColumn<SupplierTransaction, String> suppColDate;
    @FXML
    private TableColumn<SupplierTransaction, String> suppColType;
    @FXML
    private TableColumn<SupplierTransaction, String> suppColInvoice;
    @FXML
    private TableColumn<SupplierTransaction, String> suppColDesc;
    @FXML
    private TableColumn<SupplierTransaction, String> suppColMaal;
    @FXML
    private TableColumn<SupplierTransaction, String> suppColPayment;
    @FXML
    private TableColumn<SupplierTransaction, String> suppColBal;
    /**
     * These two audit columns get their cell factories and a visibility binding to suppAuditToggle
     * only when the user holds the ledger-audit permission.
     */
    @FXML
    private TableColumn<SupplierTransaction, String> suppColCreatedAudit;
    @FXML
    private TableColumn<SupplierTransaction, String> suppColUpdatedAudit;
    @FXML
    private CheckBox suppAuditToggle;
    // Action buttons
    @FXML
    private Button btnMakePayment;
    @FXML
    private Button btnRecordPurchase;
    @FXML
    private Button btnCreatePO;
    @FXML
    private Button btnPrintSupp;
    @FXML
    private Button btnExportPdfSupp;
    @FXML
    private Button btnExportExcelSupp;
    @FXML
    private Button btnEditSupplier;
    /**
     * This button closes or reopens the Khata rather than deleting the supplier.
     * loadSupplierLedger relabels and restyles it from the supplier's active flag.
     */
    @FXML
    private Button btnDeleteSupplier;
    // Summary bar
    @FXML
    private Label summaryTotalDr;
    /**
     * Summary totals are computed from the stored transactions in the current range, not from the
     * supplier's overall balance.
     */
    @FXML
    private Label summaryTotalCr;
    /**
     * Holds the created-at value, or else the transaction date, of the last PAYMENT row in list
     * order. It shows a dash when the range has no payment.
     */
    @FXML
    private Label summaryLastPayment;
    // Services
    private final SupplierService supplierService = new SupplierService();
    /**
     * Ledger reads, aggregates and CR/DR writes go through this service. Supplier record saves,
     * deletes and active-flag changes go through supplierService.
     */
    private final SupplierLedgerService supplierLedgerService = new SupplierLedgerService();
    private final PurchaseOrderService purchaseOrderService = new PurchaseOrderService();
    private final I18n i18n = I18n.getInstance();
    // State
    private Supplier selectedSupplier;
    /**
     * suppFrom and suppTo are the range bounds as ISO date strings, kept in step with the pickers.
     * loadSupplierLedger, the exports and the file names read these fields, not the pickers.
     */
    private String suppFrom;
    private String suppTo;
    /**
     * Unfiltered caches from the last refreshList. searchActive and searchInactive filter these
     * lists instead of querying again.
     */
    private List<Supplier> allActive = new ArrayList<>();
    private List<Supplier> allInactive = new ArrayList<>();
    /**
     * It is created in initialize only after the first refreshList, which is why both search
     * methods check it for null.
     */
    private AuditColumnHelper<Supplier> auditHelper;

    @FXML
    public void initialize() {
        // The display format is applied to both pickers before their values are set below.
        DateFormatUtil.applyToDatePickers(suppFromDate, suppToDate);
        LocalDate today = LocalDate.now();
        // With financial years enabled, the default range starts at the current financial-year
        // start. Otherwise it starts on the first day of the current month, and in both cases it
        // ends today.
        LocalDate rangeStart = FinancialYearHelper.isEnabled()
                ? FinancialYearHelper.currentFyStart()
                : today.withDayOfMonth(1);
        suppFromDate.setValue(rangeStart);
        suppToDate.setValue(today);
        // These strings must match the pickers before any ledger load, because loadSupplierLedger
        // passes the strings, not the picker values, to the query.
        suppFrom = rangeStart.toString();
        suppTo = today.toString();
        // Khata date-type dropdown
        suppDateColFilter.getItems().addAll("Transaction Date", "Created Date");
        suppDateColFilter.setValue("Transaction Date");
        // All column factories are installed before loadStats and refreshList put data into the
        // tables, so the first rows already render with them.
        setupActiveColumns();
        setupInactiveColumns();
        setupLedgerColumns();
        loadStats();
        // This first refresh runs while auditHelper is still null, so the initial search results
        // skip the audit filter.
        refreshList();
        // Audit toggle — supplier table
        auditHelper = new AuditColumnHelper<>(
                Supplier::getCreatedAt, Supplier::getCreatedByName,
                Supplier::getUpdatedAt, Supplier::getUpdatedByName,
                this::refreshList);
        auditHelper.install(activeTable);
        auditHelper.install(inactiveTable);
        // The audit controls are added only when the active search field's direct parent is an
        // HBox. With any other parent the controls are left out without an error.
        Parent ap = activeSearchField.getParent();
        if (ap instanceof HBox filterBar) {
            auditHelper.addControls(filterBar);
        }
        // Delete supplier right-click context menu
        setupDeleteContextMenu(activeTable);
        setupDeleteContextMenu(inactiveTable);
        // The supplier tables share their width across their columns, while the ledger table below
        // keeps fixed preferred widths and scrolls horizontally.
        activeTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        inactiveTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // Khata table: auto-resize off so columns keep their prefWidths and scroll
        suppLedgerTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        // Runs once now and again on every language change, so each call overwrites every caption
        // instead of adding to it.
        applyI18n();
        i18n.addChangeListener(this::applyI18n);
    }

    // ══════════════════════════ DELETE SUPPLIER ══════════════════════════

    /**
     * Attaches a right-click "Delete Supplier" context menu to the given table.
     * - No dependencies: confirm permanent delete.
     * - Has dependencies: warn and require YES to wipe ledger + unlink POs.
     */
    private void setupDeleteContextMenu(TableView<Supplier> table) {
        // Each table gets its own menu. The handler reads that table's selection when the item is
        // clicked, and returns if nothing is selected.
        ContextMenu ctx = new ContextMenu();
        MenuItem deleteItem = new MenuItem(i18n.get("supplier.delete", "Delete Supplier"));

        deleteItem.setOnAction(e -> {
            Supplier s = table.getSelectionModel().getSelectedItem();
            if (s == null)
                return;
            // The permission check happens before any database lookup, so a user without the right
            // triggers no queries.
            if (!SessionManager.getInstance().hasPermission("feature.delete_supplier")) {
                new Alert(Alert.AlertType.WARNING,
                        i18n.get("supplier.delete.noPermission",
                                "You do not have permission to delete suppliers."))
                        .showAndWait();
                return;
            }
            // The supplier counts as having ledger history when the unfiltered findBySupplier call
            // returns at least one row.
            boolean hasLedger = !supplierLedgerService.findBySupplier(s.getId()).isEmpty();
            boolean hasPOs = false;
            // The count query borrows the shared connection and closes only the statement. On any
            // exception the trace is printed and hasPOs keeps its false value.
            try {
                Connection conn = DatabaseManager.getInstance().getConnection();
                try (PreparedStatement ps = conn
                        .prepareStatement("SELECT COUNT(*) FROM purchase_orders WHERE supplier_id=?")) {
                    ps.setInt(1, s.getId());
                    ResultSet rs = ps.executeQuery();
                    hasPOs = rs.next() && rs.getInt(1) > 0;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // With no ledger rows and no purchase orders, a plain YES/NO confirmation leads to
            // supplierService.delete.
            if (!hasLedger && !hasPOs) {
                new Alert(Alert.AlertType.CONFIRMATION,
                        i18n.get("supplier.delete.confirm",
                                "Permanently delete supplier \"{0}\"? This cannot be undone.").replace("{0}",
                                s.getName()),
                        ButtonType.YES, ButtonType.NO)
                        .showAndWait()
                        .filter(b -> b == ButtonType.YES)
                        .ifPresent(b -> {
                            supplierService.delete(s.getId());
                            // Both refreshes follow the delete, so the tab counts and the stat
                            // cards drop the removed supplier.
                            refreshList();
                            loadStats();
                        });
            } else {
                // Builds the dependency phrase from the translated parts. With both kinds present
                // it gives "ledger entries & purchase orders"; with one kind, only that phrase.
                String deps = (hasLedger ? i18n.get("suppliers.ledger", "ledger entries") : "")
                        + (hasLedger && hasPOs ? " & " : "")
                        + (hasPOs ? i18n.get("suppliers.purchaseOrders", "purchase orders") : "");
                // The phrase replaces the literal {0} in the translated message, and only an
                // explicit YES leads to deleteWithLedger.
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                        i18n.get("supplier.delete.hasDeps",
                                "This supplier has linked {0}. Deleting will remove ledger history and unlink purchase orders. Continue?")
                                .replace("{0}", deps),
                        ButtonType.YES, ButtonType.NO);
                alert.setHeaderText(i18n.get("supplier.delete", "Delete Supplier"));
                alert.showAndWait()
                        .filter(b -> b == ButtonType.YES)
                        .ifPresent(b -> {
                            supplierService.deleteWithLedger(s.getId());
                            refreshList();
                            loadStats();
                        });
            }
        });

        ctx.getItems().add(deleteItem);
        table.setContextMenu(ctx);
    }

    // ══════════════════════════ I18N ══════════════════════════
    private void applyI18n() {
        // Each string has an inline English default, used when the I18n lookup has no entry for
        // the current language.
        pageTitle.setText(i18n.get("suppliers.title", "Suppliers"));
        pageSubtitle.setText(i18n.get("suppliers.subtitle", "Manage your suppliers and vendor contacts"));
        btnAdd.setText(i18n.get("suppliers.add", "+ Add Supplier"));
        activeSearchField.setPromptText(i18n.get("suppliers.search", "Search suppliers..."));
        inactiveSearchField.setPromptText(i18n.get("suppliers.search", "Search suppliers..."));
        String balLabel = i18n.get("suppliers.col.balance", "Balance");
        // The Name and Phone captions reuse the customers.* keys, so a translation there changes
        // both screens.
        colActiveName.setText(i18n.get("customers.col.name", "Name"));
        colActivePhone.setText(i18n.get("customers.col.phone", "Phone"));
        colActiveBalance.setText(balLabel);
        colInactiveName.setText(i18n.get("customers.col.name", "Name"));
        colInactivePhone.setText(i18n.get("customers.col.phone", "Phone"));
        colInactiveBalance.setText(balLabel);
        statDenaLabel.setText(i18n.get("suppliers.stat.dena", "Total Dena"));
        statCountLabel.setText(i18n.get("suppliers.stat.count", "Suppliers"));
        statPaidLabel.setText(i18n.get("suppliers.stat.paid", "Paid This Month"));
        // Ledger action buttons with configurable labels
        AppConfig cfg = AppConfig.getInstance();
        btnRecordPurchase.setText(cfg.ledgerLabel("supp.cr",
                i18n.get("suppliers.ledger.recordPurchase", "CR - Record Purchase")));
        btnMakePayment.setText(cfg.ledgerLabel("supp.dr",
                i18n.get("suppliers.ledger.makePayment", "DR - Make Payment")));
        // ── Hover tooltips ──
        btnAdd.setTooltip(LedgerHelper.tip("tip.supp.add", "Add a new supplier account"));
        btnRecordPurchase.setTooltip(LedgerHelper.tip("tip.supp.recordPurchase", "Record goods received from supplier"));
        btnMakePayment.setTooltip(LedgerHelper.tip("tip.supp.makePayment", "Record payment made to supplier"));
        btnCreatePO.setTooltip(LedgerHelper.tip("tip.supp.createPO", "Create new purchase order for this supplier"));
        btnEditSupplier.setTooltip(LedgerHelper.tip("tip.supp.edit", "Edit supplier name, phone, details"));
        btnDeleteSupplier
                .setTooltip(LedgerHelper.tip("tip.supp.closeKhata", "Close or deactivate this supplier account"));
        // Print/export button icons + tooltips
        IconHelper.setButtonIcon(btnPrintSupp,
                "M19 8H5c-1.7 0-3 1.3-3 3v6h4v4h12v-4h4v-6c0-1.7-1.3-3-3-3zm-3 11H8v-5h8v5zm3-7c-.6 0-1-.4-1-1s.4-1 1-1 1 .4 1 1-.4 1-1 1zm-1-9H6v4h12V3z");
        IconHelper.setButtonIcon(btnExportPdfSupp,
                "M14 2H6c-1.1 0-2 .9-2 2v16c0 1.1.9 2 2 2h12c1.1 0 2-.9 2-2V8l-6-6zm-1 2l5 5h-5V4zM6 20V4h6v7h6v9H6z");
        IconHelper.setButtonIcon(btnExportExcelSupp,
                "M19 3H5c-1.1 0-2 .9-2 2v14c0 1.1.9 2 2 2h14c1.1 0 2-.9 2-2V5c0-1.1-.9-2-2-2zm-2.8 13.4L14 13.7l-2.2 2.7H9.7l3.1-3.9L9.8 8.6h2.1l2 2.7 2.2-2.7h2.1l-3.2 3.9 3.2 3.9h-2z");
        btnPrintSupp.setTooltip(LedgerHelper.tip("tip.supp.print", "Print ledger statement"));
        btnExportPdfSupp.setTooltip(LedgerHelper.tip("tip.supp.pdf", "Export ledger as PDF"));
        btnExportExcelSupp.setTooltip(LedgerHelper.tip("tip.supp.excel", "Export ledger as Excel"));
        // Tab labels with counts
        activeTab.setText(i18n.get("suppliers.tab.active", "Active") + " (" + allActive.size() + ")");
        inactiveTab.setText(i18n.get("suppliers.tab.inactive", "Inactive") + " (" + allInactive.size() + ")");
        // Khata View suffix
        if (selectedSupplier != null) {
            String khataLabel = i18n.get("suppliers.khata", "Khata");
            suppInfoName.setText(selectedSupplier.getName() + " - " + khataLabel);
        }
        // Audit toggle
        if (suppAuditToggle != null) {
            suppAuditToggle.setText(i18n.get("ledger.audit.toggle", "Show audit info"));
            suppColCreatedAudit.setText(i18n.get("ledger.audit.col.created", "Created"));
            suppColUpdatedAudit.setText(i18n.get("ledger.audit.col.updated", "Updated"));
        }
    }

    // ══════════════════════════ LIST VIEW ══════════════════════════
    private void loadStats() {
        // Fetches three aggregates from the ledger service: the total payable, the number of
        // suppliers with a balance, and this month's payments. The two amounts are formatted with
        // LedgerHelper.fmt.
        double totalDena = supplierLedgerService.getTotalPayable();
        int suppCount = supplierLedgerService.getSupplierCountWithBalance();
        double paidMo = supplierLedgerService.getPaidThisMonth();
        statTotalDena.setText(LedgerHelper.fmt(totalDena));
        statSupplierCount.setText(String.valueOf(suppCount));
        statPaidMonth.setText(LedgerHelper.fmt(paidMo));
    }

    private void setupActiveColumns() {
        colActiveName.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().getName()));
        // A null phone shows as an empty string, so the cell never shows the text "null".
        colActivePhone.setCellValueFactory(
                d -> new SimpleStringProperty(d.getValue().getPhone() != null ? d.getValue().getPhone() : ""));
        // Negative balance = Jama (advance); positive = Dena
        colActiveBalance.setCellValueFactory(d -> {
            // Balances within ±0.005 count as zero and show "0". For example 0.004 shows 0, 250
            // shows the formatted 250, and -250 shows "(-" plus the formatted 250 plus ")".
            double bal = d.getValue().getLedgerBalance();
            if (bal > 0.005)
                return new SimpleStringProperty(CurrencyUtil.formatMoney(bal));
            else if (bal < -0.005)
                return new SimpleStringProperty("(-" + CurrencyUtil.formatMoney(Math.abs(bal)) + ")");
            else
                return new SimpleStringProperty("0");
        });
        // The three colors are read from AppConfig each time the table creates a cell, not on
        // every update, so a config change reaches only newly created cells.
        colActiveBalance.setCellFactory(col -> {
            AppConfig cfg = AppConfig.getInstance();
            String suppCrColor = cfg.ledgerColor("supp.cr", "#E67E22");
            String balColor = cfg.ledgerColor("bal", "#2980B9");
            String suppDrColor = cfg.ledgerColor("supp.dr", "#27AE60");
            return new TableCell<>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty || item == null) {
                        setText(null);
                        setStyle("");
                    } else {
                        setText(item);
                        // The style comes from the row's Supplier balance rather than from the
                        // formatted text. A cell whose row has no item gets no style.
                        Supplier s = getTableRow().getItem();
                        if (s == null) {
                            setStyle("");
                            return;
                        }

                        double bal = s.getLedgerBalance();
                        if (bal > 0.005)
                            setStyle("-fx-text-fill:" + suppCrColor + ";-fx-font-weight:bold;"); // supplier Dena:
                                                                                                // configured
                        else if (bal < -0.005)
                            setStyle("-fx-text-fill:" + balColor + ";-fx-font-weight:bold;"); // Jama/advance: configured
                        else
                            setStyle("-fx-text-fill:" + suppDrColor + ";"); // zero: DR color
                    }
                }
            };
        });
        // The action column is appended after the columns defined in FXML, so it is always the
        // last column.
        addActionColumn(activeTable);
    }

    private void setupInactiveColumns() {
        // All columns: red text
        colInactiveName.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().getName()));
        colInactiveName.setCellFactory(col -> redCell());
        colInactivePhone.setCellValueFactory(
                d -> new SimpleStringProperty(d.getValue().getPhone() != null ? d.getValue().getPhone() : ""));
        colInactivePhone.setCellFactory(col -> redCell());
        // The balance text follows the same ±0.005 rule as the active table, but redCell draws
        // every inactive column in one red, whatever its sign.
        colInactiveBalance.setCellValueFactory(d -> {
            double bal = d.getValue().getLedgerBalance();
            if (bal > 0.005)
                return new SimpleStringProperty(CurrencyUtil.formatMoney(bal));
            else if (bal < -0.005)
                return new SimpleStringProperty("(-" + CurrencyUtil.formatMoney(Math.abs(bal)) + ")");
            else
                return new SimpleStringProperty("0");
        });
        // Using redCell replaces the balance coloring used in the active table, so inactive rows
        // carry no Dena or Jama color.
        colInactiveBalance.setCellFactory(col -> redCell());
        addActionColumn(inactiveTable);
    }

    /**
     * Called once from setupLedgerColumns during initialize, so the permission is checked only
     * once per controller. Without it, the toggle is hidden and unmanaged, and the audit columns
     * keep no cell factories.
     */
    private void addLedgerAuditColumns() {
        // Only show if permission is granted
        boolean allowed = SessionManager.getInstance().hasPermission("feature.view_ledger_audit");
        if (!allowed) {
            suppAuditToggle.setVisible(false);
            suppAuditToggle.setManaged(false);
            return;
        }

        String style = "-fx-text-fill:#888;-fx-font-size:10px;";

        // The created column always shows who created the entry and when, formatted by
        // LedgerHelper.formatAuditCell.
        suppColCreatedAudit.setCellValueFactory(d -> new SimpleStringProperty(
                LedgerHelper.formatAuditCell(
                        d.getValue().getCreatedByName(), d.getValue().getCreatedAt())));
        suppColCreatedAudit.setCellFactory(col -> ledgerAuditCell(style));

        // The updated column shows a dash when updatedAt is null or equals createdAt. Equal
        // timestamps are treated as never updated.
        suppColUpdatedAudit.setCellValueFactory(d -> {
            SupplierTransaction t = d.getValue();
            boolean updated = t.getUpdatedAt() != null
                    && !t.getUpdatedAt().equals(t.getCreatedAt());
            return new SimpleStringProperty(updated
                    ? LedgerHelper.formatAuditCell(t.getUpdatedByName(), t.getUpdatedAt())
                    : "—");
        });
        suppColUpdatedAudit.setCellFactory(col -> ledgerAuditCell(style));

        // Bind audit columns to toggle
        suppColCreatedAudit.visibleProperty().bind(suppAuditToggle.selectedProperty());
        suppColUpdatedAudit.visibleProperty().bind(suppAuditToggle.selectedProperty());
    }

    /**
     * Every audit cell shares the single small grey style passed in, and empty rows are reset to
     * no text and no style.
     */
    private TableCell<SupplierTransaction, String> ledgerAuditCell(String style) {
        return new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setStyle("");
                } else {
                    setText(item);
                    setStyle(style);
                }
            }
        };
    }

    /**
     * A generic cell used for all three inactive columns: it shows the value's toString in red and
     * clears both text and style on empty rows.
     */
    private <T> TableCell<Supplier, T> redCell() {
        return new TableCell<>() {
            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setStyle("");
                } else {
                    setText(item.toString());
                    setStyle("-fx-text-fill:#E74C3C;");
                }
            }
        };
    }

    /**
     * Both supplier tables get this column. Its type is Void because it carries no value, only
     * buttons.
     */
    private void addActionColumn(TableView<Supplier> table) {
        TableColumn<Supplier, Void> actionCol = new TableColumn<>(i18n.get("suppliers.action", "Action"));
        actionCol.setPrefWidth(150);
        actionCol.setMinWidth(150);
        actionCol.setSortable(false);
        actionCol.setResizable(false);
        // Each cell builds its own Edit and Khata buttons once. Because cells are reused, the
        // click handlers look up the supplier by getIndex when clicked rather than capturing one.
        actionCol.setCellFactory(col -> new TableCell<>() {
            private final Button editBtn = new Button("Edit");
            private final Button khataBtn = new Button("Khata");
            private final HBox box = new HBox(6, editBtn, khataBtn);

            {
                // Pencil icon (white for Edit button)
                IconHelper.setButtonIconWhite(editBtn,
                        "M3 17.3V21h3.8L17.8 9.9l-3.7-3.7L3 17.3zM20.7 7c.4-.4.4-1 0-1.4l-2.3-2.3c-.4-.4-1-.4-1.4 0l-1.8 1.8 3.7 3.7L20.7 7z");
                // Book icon (white for Khata button)
                IconHelper.setButtonIconWhite(khataBtn,
                        "M18 2H6c-1.1 0-2 .9-2 2v16c0 1.1.9 2 2 2h12c1.1 0 2-.9 2-2V4c0-1.1-.9-2-2-2zM6 4h5v8l-2.5-1.5L6 12V4z");

                editBtn.setStyle(
                        "-fx-background-color:#3498DB;-fx-text-fill:white;-fx-font-size:11px;-fx-padding:3 8;-fx-background-radius:4;-fx-cursor:hand;");
                khataBtn.setStyle(
                        "-fx-background-color:#1B4332;-fx-text-fill:white;-fx-font-size:11px;-fx-padding:3 8;-fx-background-radius:4;-fx-cursor:hand;");
                editBtn.setTooltip(new Tooltip("Edit Name & Phone"));
                khataBtn.setTooltip(new Tooltip("View Khata / Ledger"));
                box.setAlignment(Pos.CENTER);

                // Edit opens the name-and-phone dialog, and Khata switches to the ledger view for
                // the clicked row's supplier.
                editBtn.setOnAction(e -> {
                    Supplier s = getTableView().getItems().get(getIndex());
                    if (s != null)
                        editSupplierNamePhone(s);
                });
                khataBtn.setOnAction(e -> {
                    Supplier s = getTableView().getItems().get(getIndex());
                    if (s != null)
                        showLedgerView(s);
                });
            }

            @Override
            protected void updateItem(Void v, boolean empty) {
                super.updateItem(v, empty);
                if (empty) {
                    setGraphic(null);
                } else {
                    // Disable Edit button for inactive suppliers
                    Supplier s = getTableView().getItems().get(getIndex());
                    // Edit is disabled only for inactive suppliers, so it stays enabled in the
                    // active table. Khata stays enabled everywhere, so a closed ledger can still
                    // be viewed.
                    editBtn.setDisable(s != null && !s.isActive());
                    setGraphic(box);
                }
            }
        });
        table.getColumns().add(actionCol);
    }

    // ══════════════════════════ KHATA VIEW ══════════════════════════
    private void setupLedgerColumns() {
        // The three colors are read once at setup and captured by every ledger cell factory below.
        AppConfig cfg = AppConfig.getInstance();
        String suppCrColor = cfg.ledgerColor("supp.cr", "#E67E22");
        String suppDrColor = cfg.ledgerColor("supp.dr", "#27AE60");
        String balColor = cfg.ledgerColor("bal", "#2980B9");
        suppColDate.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().getTransactionDate()));
        // Dates go through DateFormatUtil's cell factory, so the table shows the app's date format
        // instead of the raw stored string.
        suppColDate.setCellFactory(DateFormatUtil.dateCellFactory());
        suppColType.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().getTypeLabel()));
        suppColInvoice.setCellValueFactory(d -> new SimpleStringProperty(
                d.getValue().getInvoiceNumber() != null ? d.getValue().getInvoiceNumber() : ""));
        suppColDesc.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().getDescription()));
        suppColMaal.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().getMaalDisplay()));
        suppColPayment.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().getPaymentDisplay()));
        suppColBal.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().getBalanceDisplay()));
        suppColType.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setStyle("");
                } else {
                    setText(item);
                    // Coloring depends on the type label starting with "CR" or "DR". Any other
                    // label falls back to grey.
                    if (item.startsWith("CR"))
                        setStyle("-fx-text-fill:" + suppCrColor + ";-fx-font-weight:bold;"); // supplier CR: configured
                    else if (item.startsWith("DR"))
                        setStyle("-fx-text-fill:" + suppDrColor + ";-fx-font-weight:bold;"); // supplier DR: configured
                    else
                        setStyle("-fx-text-fill:#888;");
                }
            }
        });
        // The maal column uses the CR color and the payment column the DR color, as plain colored
        // cells from LedgerHelper.
        suppColMaal.setCellFactory(col -> LedgerHelper.colorCell(suppCrColor)); // CR: configured
        suppColPayment.setCellFactory(col -> LedgerHelper.colorCell(suppDrColor)); // DR: configured
        suppColBal.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setStyle("");
                } else {
                    setText(item);
                    // The balance color comes from the row's balanceAfter number, not from the
                    // displayed text. Values within ±0.005 count as zero and get the DR color.
                    SupplierTransaction t = getTableRow().getItem();
                    if (t == null) {
                        setStyle("");
                        return;
                    }

                    double b = t.getBalanceAfter();
                    if (b > 0.005)
                        setStyle("-fx-text-fill:" + suppCrColor + ";-fx-font-weight:bold;"); // Dena: supplier CR
                                                                                               // color
                    else if (b < -0.005)
                        setStyle("-fx-text-fill:" + balColor + ";-fx-font-weight:bold;"); // Jama/advance: balance
                                                                                            // color
                    else
                        setStyle("-fx-text-fill:" + suppDrColor + ";-fx-font-weight:bold;"); // Zero: DR color
                }
            }
        });
        // ── Audit columns ──
        addLedgerAuditColumns();
        // ── Actions column ──
        TableColumn<SupplierTransaction, String> actionsCol = new TableColumn<>("Actions");
        // The actions column has a fixed minimum width so all three buttons fit, and it cannot be
        // sorted.
        actionsCol.setPrefWidth(180);
        actionsCol.setMinWidth(180);
        actionsCol.setSortable(false);
        // A constant placeholder gives every row a cell value. The cell ignores it and reads the
        // row by index.
        actionsCol.setCellValueFactory(d -> new SimpleStringProperty("actions"));
        actionsCol.setCellFactory(col -> new TableCell<>() {
            private final Button btnView = new Button("View");
            private final Button btnEdit = new Button("Edit");
            private final Button btnDelete = new Button("Delete");
            private final HBox box = new HBox(3, btnView, btnEdit, btnDelete);

            {
                btnView.setStyle(
                        "-fx-font-size:11px;-fx-padding:3 8;-fx-background-color:#1B4332;-fx-text-fill:white;-fx-background-radius:4;-fx-cursor:hand;");
                btnEdit.setStyle(
                        "-fx-font-size:11px;-fx-padding:3 8;-fx-background-color:#3498db;-fx-text-fill:white;-fx-background-radius:4;-fx-cursor:hand;");
                btnDelete.setStyle(
                        "-fx-font-size:11px;-fx-padding:3 8;-fx-background-color:#e74c3c;-fx-text-fill:white;-fx-background-radius:4;-fx-cursor:hand;");
                box.setAlignment(Pos.CENTER);
                // The index is bounds-checked on each click because a reused cell can hold an
                // index outside the current item list.
                btnView.setOnAction(e -> {
                    int idx = getIndex();
                    if (idx >= 0 && idx < getTableView().getItems().size())
                        viewSuppEntry(getTableView().getItems().get(idx));
                });
                btnEdit.setOnAction(e -> {
                    int idx = getIndex();
                    if (idx >= 0 && idx < getTableView().getItems().size())
                        editSuppEntry(getTableView().getItems().get(idx));
                });
                btnDelete.setOnAction(e -> {
                    int idx = getIndex();
                    if (idx >= 0 && idx < getTableView().getItems().size())
                        deleteSuppEntry(getTableView().getItems().get(idx));
                });
            }

            @Override
            protected void updateItem(String v, boolean empty) {
                super.updateItem(v, empty);
                // Empty cells and cells with an out-of-range index drop their graphic, so no
                // buttons are left over from an earlier row.
                if (empty || getIndex() < 0 || getIndex() >= getTableView().getItems().size()) {
                    setGraphic(null);
                    return;
                }

                SupplierTransaction tx = getTableView().getItems().get(getIndex());
                // The opening-balance row is built in memory by loadSupplierLedger and never
                // saved, so it gets no buttons at all.
                boolean isOb = tx != null && "OPENING_BAL".equals(tx.getType());
                if (isOb) {
                    setGraphic(null);
                    return;
                }

                // A row linked to a purchase order shows View and dims Edit and Delete. An
                // unlinked row hides View, which is also unmanaged so it takes no space.
                boolean linked = tx != null && tx.getPurchaseOrderId() != null;
                // View only for PO-linked entries
                btnView.setVisible(linked);
                btnView.setManaged(linked);
                // Edit/Delete disabled for PO-linked entries
                btnEdit.setDisable(linked);
                btnDelete.setDisable(linked);
                btnEdit.setOpacity(linked ? 0.4 : 1.0);
                btnDelete.setOpacity(linked ? 0.4 : 1.0);
                // The tooltips are reset on every update because the same cell can move between
                // linked and unlinked rows as it is reused.
                btnView.setTooltip(LedgerHelper.tip("tip.view", "View linked transaction details"));
                btnEdit.setTooltip(LedgerHelper.tip(
                        linked ? "tip.edit.disabled.po" : "tip.edit",
                        linked ? "Cannot edit — linked to a purchase order" : "Edit this entry"));
                btnDelete.setTooltip(LedgerHelper.tip(
                        linked ? "tip.delete.disabled.po" : "tip.delete",
                        linked ? "Cannot delete — linked to a purchase order" : "Delete this entry"));
                setGraphic(box);
            }
        });
        // ── Add Actions column to table ──
        suppLedgerTable.getColumns().add(actionsCol);
    }

    private void showLedgerView(Supplier s) {
        // selectedSupplier is set before the panes swap, and loadSupplierLedger sets it again, so
        // every Khata action sees this supplier.
        selectedSupplier = s;
        listView.setVisible(false);
        listView.setManaged(false);
        ledgerView.setVisible(true);
        ledgerView.setManaged(true);
        loadSupplierLedger(s);
        // Highlight Khata in the sidebar
        Object ctrl = SessionManager.getInstance().getMainLayoutController();
        if (ctrl instanceof MainLayoutController mlc)
            mlc.highlightNav("Khata.fxml");
    }

    @FXML
    private void showListView() {
        // Clearing selectedSupplier makes every Khata action, print and export return early until
        // another ledger is opened.
        selectedSupplier = null;
        ledgerView.setVisible(false);
        ledgerView.setManaged(false);
        listView.setVisible(true);
        listView.setManaged(true);
        // Returning to the list reloads the suppliers and stats, so balance changes made in the
        // ledger show up in the list.
        refreshList();
        loadStats();
        Object ctrl = SessionManager.getInstance().getMainLayoutController();
        if (ctrl instanceof MainLayoutController mlc)
            mlc.highlightNav("Suppliers.fxml");
    }

    // ── Search + Add ──
    @FXML
    private void searchActive() {
        // The term is trimmed and lowercased. Names are lowercased before matching, but phones are
        // matched as stored, so a phone matches only when it contains the lowercased term exactly.
        String term = activeSearchField.getText().trim().toLowerCase();
        List<Supplier> filtered = term.isEmpty() ? allActive
                : allActive.stream().filter(s -> s.getName().toLowerCase().contains(term)
                        || (s.getPhone() != null && s.getPhone().contains(term))).toList();
        // The audit filter narrows the search result further. It is skipped only while auditHelper
        // is still null during initialize.
        if (auditHelper != null)
            filtered = filtered.stream().filter(auditHelper::matches).toList();
        activeTable.getItems().setAll(filtered);
        // setAll replaces the table items with the filtered list. The count label text stays in
        // English and is not translated.
        activeCountLabel.setText(filtered.size() + " suppliers");
    }

    @FXML
    private void searchInactive() {
        // Works like searchActive but on the inactive cache and table.
        String term = inactiveSearchField.getText().trim().toLowerCase();
        List<Supplier> filtered = term.isEmpty() ? allInactive
                : allInactive.stream().filter(s -> s.getName().toLowerCase().contains(term)
                        || (s.getPhone() != null && s.getPhone().contains(term))).toList();
        if (auditHelper != null)
            filtered = filtered.stream().filter(auditHelper::matches).toList();
        inactiveTable.getItems().setAll(filtered);
        inactiveCountLabel.setText(filtered.size() + " suppliers");
    }

    @FXML
    private void addSupplier() {
        // Passing null asks the shared dialog for a new supplier. The callback saves it and then
        // refreshes both the list and the stats.
        DialogHelper.showSupplierDialog(null, s -> {
            supplierService.save(s);
            refreshList();
            loadStats();
        });
    }

    private void refreshList() {
        // A single query returns active and closed suppliers, which are split by isActive into new
        // mutable lists.
        List<Supplier> all = supplierLedgerService.findAllIncludingClosed();
        allActive = new ArrayList<>(all.stream().filter(Supplier::isActive).toList());
        allInactive = new ArrayList<>(all.stream().filter(s -> !s.isActive()).toList());
        // The tab captions are set here as well as in applyI18n, so the counts follow each reload.
        activeTab.setText(i18n.get("suppliers.tab.active", "Active") + " (" + allActive.size() + ")");
        inactiveTab.setText(i18n.get("suppliers.tab.inactive", "Inactive") + " (" + allInactive.size() + ")");
        // Both searches run again so each table keeps its current search term and audit filter
        // after the reload.
        searchActive();
        searchInactive();
    }

    // ══════════════════════════ EDIT NAME & PHONE (NOT balance)
    // ══════════════════════════

    /**
     * Edit supplier name and phone only. Balance is never editable - use ledger
     * entries.
     */
    private void editSupplierNamePhone(Supplier s) {
        // These inline styles are shared by the dialog's section box and field labels.
        String esSecStyle = "-fx-background-color:white;-fx-background-radius:10;-fx-border-color:#E8ECF0;-fx-border-radius:10;-fx-border-width:1;-fx-padding:14 16;"
                + "-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";
        String esLblStyle = "-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:#4A5568;";

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Edit Supplier");
        dialog.setHeaderText(null);
        TextField nameField = new TextField(s.getName());
        nameField.setPromptText("Name");
        nameField.setPrefWidth(250);
        TextField phoneField = new TextField(s.getPhone() != null ? s.getPhone() : "");
        phoneField.setPromptText("Phone");
        phoneField.setPrefWidth(250);
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        Label es1 = new Label("Name:");
        es1.setStyle(esLblStyle);
        Label es2 = new Label("Phone:");
        es2.setStyle(esLblStyle);
        grid.add(es1, 0, 0);
        grid.add(nameField, 1, 0);
        grid.add(es2, 0, 1);
        grid.add(phoneField, 1, 1);
        Label esHeader = new Label("Edit: " + s.getName());
        esHeader.setStyle(
                "-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#1A202C;-fx-border-color:transparent transparent #E2E8F0 transparent;-fx-border-width:0 0 1 0;-fx-padding:0 0 4 0;");
        esHeader.setMaxWidth(Double.MAX_VALUE);
        VBox esSection = new VBox(8, esHeader, grid);
        esSection.setStyle(esSecStyle);
        VBox esContent = new VBox(12, esSection);
        esContent.setPadding(new Insets(12));
        esContent.setStyle("-fx-background-color:#F0F4F8;");
        dialog.getDialogPane().setContent(esContent);
        dialog.getDialogPane().setStyle("-fx-background-color:#F0F4F8;");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).setStyle(
                "-fx-background-color:linear-gradient(to bottom,#2ECC71,#27AE60);-fx-text-fill:white;-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");
        // Only OK saves. An empty trimmed name shows an error and drops the edit, and the Supplier
        // object is changed only after that check passes.
        dialog.showAndWait().ifPresent(btn -> {
            if (btn == ButtonType.OK) {
                String name = nameField.getText().trim();
                if (name.isEmpty()) {
                    LedgerHelper.showError("Name is required.");
                    return;
                }
                s.setName(name);
                // A blank phone is saved as an empty string after trimming.
                s.setPhone(phoneField.getText().trim());
                // The save is followed by refreshList only, so the stat cards are not reloaded
                // here.
                supplierService.save(s);
                refreshList();
            }
        });
    }

    // ══════════════════════════ SUPPLIER KHATA ══════════════════════════
    private void loadSupplierLedger(Supplier s) {
        selectedSupplier = s;
        String khataLabel = i18n.get("suppliers.khata", "Khata");
        suppInfoName.setText(s.getName() + " - " + khataLabel);
        // A null or empty phone clears the label.
        suppInfoPhone.setText(s.getPhone() != null && !s.getPhone().isEmpty() ? s.getPhone() : "");
        // The big balance comes from the Supplier record, so it is the overall balance whatever
        // date range is selected.
        updateSuppBalance(s.getLedgerBalance());
        // Disable action buttons for inactive suppliers
        boolean inactive = !s.isActive();
        btnEditSupplier.setDisable(inactive);
        btnRecordPurchase.setDisable(inactive);
        btnMakePayment.setDisable(inactive);
        btnCreatePO.setDisable(inactive);
        // Update close/reopen button text and style
        btnDeleteSupplier.setText(s.isActive() ? "Close Khata" : "Reopen Khata");
        btnDeleteSupplier.setStyle(s.isActive()
                ? "-fx-background-color:#ecf0f1;-fx-text-fill:#E74C3C;-fx-font-size:11px;-fx-padding:6 12;-fx-background-radius:4;"
                : "-fx-background-color:#27AE60;-fx-text-fill:white;-fx-font-size:11px;-fx-padding:6 12;-fx-background-radius:4;");
        // The query uses the current range strings and the date column chosen in the dropdown,
        // either the transaction date or the created date.
        List<SupplierTransaction> txns = supplierLedgerService.findBySupplier(s.getId(), suppFrom, suppTo,
                getSuppDateColumn());
        // With financial years enabled, prepend an Opening Balance row for the range start
        List<SupplierTransaction> display = new ArrayList<>(txns.size() + 1);
        // The opening balance is skipped when the range starts at the all-time start set by
        // suppAllTime. It is also skipped when its absolute value is 0.005 or less.
        if (FinancialYearHelper.isEnabled() && !suppFrom.equals("2000-01-01")) {
            double ob = supplierLedgerService.getOpeningBalance(s.getId(), suppFrom);
            if (Math.abs(ob) > 0.005) {
                SupplierTransaction obRow = new SupplierTransaction();
                obRow.setTransactionDate(suppFrom);
                obRow.setType("OPENING_BAL");
                obRow.setDescription("Opening Balance");
                // Amount 0 keeps this row out of the CR and DR totals here, in the printed
                // statement and in the Excel export. balanceAfter carries the carried-forward
                // value.
                obRow.setAmount(0);
                obRow.setBalanceAfter(ob);
                display.add(obRow);
            }
        }
        display.addAll(txns);
        suppLedgerTable.setItems(FXCollections.observableArrayList(display));
        // The count uses txns, not display, so the opening-balance row is left out of the entry
        // count.
        suppRangeLabel.setText(suppFrom + " → " + suppTo + "  (" + txns.size() + " entries)");
        // Summary card
        double totalCr = txns.stream().mapToDouble(t -> t.getAmount() > 0 ? t.getAmount() : 0).sum();
        double totalDr = txns.stream().mapToDouble(t -> t.getAmount() < 0 ? -t.getAmount() : 0).sum();
        summaryTotalCr.setText(LedgerHelper.fmt(totalCr));
        summaryTotalDr.setText(LedgerHelper.fmt(totalDr));
        // The loop keeps overwriting lastPay, so the value shown comes from the last PAYMENT row
        // in the order the service returns the rows.
        String lastPay = null;
        for (SupplierTransaction tx : txns) {
            if ("PAYMENT".equals(tx.getType()))
                lastPay = tx.getCreatedAt() != null ? tx.getCreatedAt() : tx.getTransactionDate();
        }
        summaryLastPayment.setText(lastPay != null ? lastPay : "—");
    }

    @FXML
    private void filterSuppLedger() {
        // Nothing happens unless both pickers hold a date, so a half-filled range never reaches
        // the query.
        if (DateTimePickerHelper.getDate(suppFromDate) == null
                || DateTimePickerHelper.getDate(suppToDate) == null)
            return;
        // Both strings are updated before the reload, because loadSupplierLedger reads these
        // fields.
        suppFrom = suppFromDate.getValue().toString();
        suppTo = suppToDate.getValue().toString();
        // In list view no supplier is selected, so only the stored range changes.
        if (selectedSupplier != null)
            loadSupplierLedger(selectedSupplier);
    }

    @FXML
    private void suppThisMonth() {
        // Sets the range from the first of the current month to today and applies it right away.
        LocalDate today = LocalDate.now();
        suppFromDate.setValue(today.withDayOfMonth(1));
        suppToDate.setValue(today);
        filterSuppLedger();
    }

    @FXML
    private void suppAllTime() {
        // The all-time start set here is the value loadSupplierLedger checks before it skips the
        // opening-balance row.
        suppFromDate.setValue(java.time.LocalDate.of(2000, 1, 1));
        suppToDate.setValue(LocalDate.now());
        filterSuppLedger();
    }

    private String getSuppDateColumn() {
        // Maps the dropdown text to the column key the service expects: "Created Date" gives
        // CREATED, and anything else gives TRANSACTION.
        return "Created Date".equals(suppDateColFilter.getValue()) ? "CREATED" : "TRANSACTION";
    }

    /** Auto-expand date range when backdating a supplier entry. */
    private void expandSuppDateRange(String datetime) {
        // Needs a datetime whose first ten characters form an ISO date. A shorter non-blank string
        // makes substring throw.
        if (datetime == null || datetime.isBlank())
            return;
        LocalDate txnDate = LocalDate.parse(datetime.substring(0, 10));
        boolean changed = false;
        // The range only widens, never narrows, so a backdated or future-dated entry falls inside
        // the reloaded range.
        if (txnDate.isBefore(suppFromDate.getValue())) {
            suppFromDate.setValue(txnDate);
            changed = true;
        }
        if (txnDate.isAfter(suppToDate.getValue())) {
            suppToDate.setValue(txnDate);
            changed = true;
        }
        // The range strings change only when a picker moved. Callers then reload through
        // refreshSupplier, which reads the new strings.
        if (changed) {
            suppFrom = suppFromDate.getValue().toString();
            suppTo = suppToDate.getValue().toString();
        }
    }

    private void updateSuppBalance(double bal) {
        // The colors are read on each call, so a config change takes effect the next time a ledger
        // loads.
        AppConfig cfg = AppConfig.getInstance();
        String suppCrColor = cfg.ledgerColor("supp.cr", "#E67E22");
        String balColor = cfg.ledgerColor("bal", "#2980B9");
        String suppDrColor = cfg.ledgerColor("supp.dr", "#27AE60");
        // Positive = shop owes supplier (Dena); negative = advance (Jama)
        if (bal > 0.005) {
            suppBigBalance.setText(LedgerHelper.fmt(bal));
            suppBigBalance.setStyle("-fx-font-size:22px;-fx-font-weight:bold;-fx-text-fill:" + suppCrColor + ";");
        } else if (bal < -0.005) {
            suppBigBalance.setText("(-" + LedgerHelper.fmt(Math.abs(bal)) + ")");
            suppBigBalance.setStyle("-fx-font-size:22px;-fx-font-weight:bold;-fx-text-fill:" + balColor + ";");
        } else {
            suppBigBalance.setText("0");
            suppBigBalance.setStyle("-fx-font-size:22px;-fx-font-weight:bold;-fx-text-fill:" + suppDrColor + ";");
        }
    }

    // ── Action Buttons ──
    @FXML
    private void makePaymentSupp() {
        // Like every Khata action, this returns at once when no supplier ledger is open.
        if (selectedSupplier == null)
            return;
        // The amount is prefilled only when the shop owes money. It is rounded to a whole number
        // with %.0f, which rounds half up, so 1234.5 becomes "1235".
        double bal = selectedSupplier.getLedgerBalance();
        LedgerHelper.showAmountDialog("Debit (DR) — Payment to Supplier",
                selectedSupplier.getName(), bal > 0 ? String.format("%.0f", bal) : "",
                "Notes (cash, bank ref, cheque #, etc.)")
                .ifPresent(r -> {
                    // A zero or negative amount is ignored without a message.
                    if (r.amount() <= 0)
                        return;
                    String desc = r.notes().isEmpty() ? "DR - Payment Made" : r.notes();
                    // Blank notes are replaced by a default description. The payment is stored
                    // with the current user id and the chosen datetime.
                    supplierLedgerService.recordPayment(selectedSupplier.getId(), r.amount(),
                            desc, LedgerHelper.userId(), r.datetime());
                    // The range is widened before the reload so that a backdated payment appears
                    // in the refreshed table.
                    expandSuppDateRange(r.datetime());
                    refreshSupplier(selectedSupplier.getId());
                    loadStats();
                });
    }

    @FXML
    private void recordPurchaseSupp() {
        // This returns early when no supplier ledger is open.
        if (selectedSupplier == null)
            return;
        // Unlike the payment dialog, the amount field starts empty.
        LedgerHelper.showAmountDialog("Credit (CR) — Goods Received",
                selectedSupplier.getName(), "",
                "Description (invoice #, product, etc.)")
                .ifPresent(r -> {
                    if (r.amount() <= 0)
                        return;
                    // Blank notes become the default CR description, and null is passed in the
                    // argument between the description and the user id.
                    supplierLedgerService.recordPurchase(selectedSupplier.getId(), r.amount(),
                            r.notes().isEmpty() ? "CR - Goods Received" : r.notes(),
                            null, LedgerHelper.userId(), r.datetime());
                    // As with payments, the range is widened before the reload, then the stats are
                    // refreshed.
                    expandSuppDateRange(r.datetime());
                    refreshSupplier(selectedSupplier.getId());
                    loadStats();
                });
    }

    /**
     * Create PO from Supplier Khata — navigates to Purchase Orders with supplier
     * pending in the session.
     */
    @FXML
    private void createPOForSupplier() {
        // This returns early when no supplier ledger is open.
        if (selectedSupplier == null)
            return;
        // Store supplier in SessionManager for the Purchase Orders view
        SessionManager sm = SessionManager.getInstance();
        // The supplier is stored in the session before navigating, so it is already there when
        // showPurchaseOrders runs.
        sm.setPendingSupplierForPO(selectedSupplier);
        // Navigate to Purchase Orders view via MainLayoutController
        Object mlc = sm.getMainLayoutController();
        // If the session holds no MainLayoutController, the pending supplier is stored but no
        // navigation happens.
        if (mlc instanceof MainLayoutController mainLayout) {
            mainLayout.showPurchaseOrders();
        }
    }

    @FXML
    private void editSelectedSupplier() {
        if (selectedSupplier == null)
            return;
        // Opens the full supplier dialog. After saving, refreshSupplier reloads the record, so the
        // ledger header shows the new details.
        DialogHelper.showSupplierDialog(selectedSupplier, updated -> {
            supplierService.save(updated);
            refreshSupplier(updated.getId());
        });
    }

    @FXML
    private void deleteSelectedSupplier() {
        if (selectedSupplier == null)
            return;
        // The permission check covers both closing and reopening.
        if (!SessionManager.getInstance().hasPermission("feature.close_supplier_khata")) {
            new Alert(Alert.AlertType.WARNING,
                    "You do not have permission to close or reopen a supplier's Khata.").showAndWait();
            return;
        }
        // Closing asks first. The alert uses the default CONFIRMATION buttons, which is why the
        // handler compares against ButtonType.OK.
        if (selectedSupplier.isActive()) {
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                    "Close Khata for: " + selectedSupplier.getName()
                            + "?\nSupplier will be moved to Inactive tab.");
            confirm.showAndWait().ifPresent(btn -> {
                if (btn == ButtonType.OK) {
                    supplierService.setActive(selectedSupplier.getId(), false);
                    // After closing, the view returns to the list, which clears selectedSupplier
                    // and reloads both tabs, so the supplier moves to Inactive.
                    showListView();
                }
            });
        } else {
            // Reopening happens without a confirmation and also returns to the list view.
            supplierService.setActive(selectedSupplier.getId(), true);
            showListView();
        }
    }

    // ── Print / Export ──
    @FXML
    private void printSuppLedger() {
        if (selectedSupplier == null)
            return;
        // The printed HTML is built from the rows currently in the ledger table, including any
        // opening-balance row.
        LedgerHelper.printA4Html(buildSuppLedgerHtml());
    }

    @FXML
    private void downloadSuppPdf() {
        if (selectedSupplier == null)
            return;
        // PDF export needs the export permission. The check comes before the file chooser opens.
        if (!SessionManager.getInstance().hasPermission("feature.export_suppliers")) {
            new Alert(Alert.AlertType.WARNING, "You do not have permission to export data.").showAndWait();
            return;
        }
        // Every character other than ASCII letters, digits and underscore becomes an underscore.
        // For example, "Rice & Co." gives "Rice___Co_".
        String name = selectedSupplier.getName().replaceAll("[^a-zA-Z0-9_]", "_");
        FileChooser fc = new FileChooser();
        fc.setTitle("Save Ledger as PDF");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF Files", "*.pdf"));
        // The suggested file name joins the Khata prefix, the cleaned supplier name and the range
        // start string.
        fc.setInitialFileName("Khata_" + name + "_" + suppFrom + ".pdf");
        File file = fc.showSaveDialog(null);
        // Cancelling the chooser returns null, and the export stops without a message.
        if (file == null)
            return;
        // The same HTML as the printed statement is handed to LedgerHelper, which writes the PDF.
        LedgerHelper.exportHtmlAsPdf(buildSuppLedgerHtml(), file);
    }

    @FXML
    private void downloadSuppExcel() {
        if (selectedSupplier == null)
            return;
        // Excel export uses the same export permission as PDF.
        if (!SessionManager.getInstance().hasPermission("feature.export_suppliers")) {
            new Alert(Alert.AlertType.WARNING, "You do not have permission to export data.").showAndWait();
            return;
        }
        String name = selectedSupplier.getName().replaceAll("[^a-zA-Z0-9_]", "_");
        FileChooser fc = new FileChooser();
        fc.setTitle("Save Ledger as Excel");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Excel Files", "*.xlsx"));
        // The file name follows the same pattern as the PDF, with an .xlsx extension.
        fc.setInitialFileName("Khata_" + name + "_" + suppFrom + ".xlsx");
        File file = fc.showSaveDialog(null);
        if (file == null)
            return;
        // exportSuppExcel builds and writes the workbook, and it reports both success and failure
        // itself.
        exportSuppExcel(file);
    }

    /**
     * Needs a non-null selectedSupplier. Both callers check it before calling.
     */
    private String buildSuppLedgerHtml() {
        AppConfig cfg = AppConfig.getInstance();
        String partyName = selectedSupplier.getName();
        String partyPhone = selectedSupplier.getPhone() != null ? selectedSupplier.getPhone() : "";
        double balance = selectedSupplier.getLedgerBalance();
        // The rows come straight from the ledger table, so the statement matches what is on
        // screen, opening-balance row included.
        List<SupplierTransaction> rows = suppLedgerTable.getItems();
        // The totals use the same sign rule as loadSupplierLedger. The zero-amount opening row
        // adds nothing to either total.
        double totalCr = rows.stream().mapToDouble(t -> t.getAmount() > 0 ? t.getAmount() : 0).sum();
        double totalDr = rows.stream().mapToDouble(t -> t.getAmount() < 0 ? -t.getAmount() : 0).sum();
        String suppCrColor = cfg.ledgerColor("supp.cr", "#E67E22");
        String suppDrColor = cfg.ledgerColor("supp.dr", "#27AE60");
        String balHtmlColor = cfg.ledgerColor("bal", "#2980B9");
        StringBuilder rowsHtml = new StringBuilder();
        for (SupplierTransaction t : rows) {
            // The CR and DR cells are bold and colored only on the side the amount falls on. The
            // other side is light grey.
            String crStyle = t.getAmount() > 0 ? "color:" + suppCrColor + ";font-weight:bold;" : "color:#bbb;";
            String drStyle = t.getAmount() < 0 ? "color:" + suppDrColor + ";font-weight:bold;" : "color:#bbb;";
            // The balance color follows balanceAfter with the same ±0.005 zero band as the
            // on-screen table.
            String balStyle = t.getBalanceAfter() > 0.005 ? "color:" + suppCrColor + ";"
                    : t.getBalanceAfter() < -0.005 ? "color:" + balHtmlColor + ";" : "color:" + suppDrColor + ";"; // zero:
                                                                                                                   // DR color
            rowsHtml.append("<tr>")
                    .append("<td>").append(LedgerHelper.esc(t.getCreatedAt() != null
                            ? t.getCreatedAt()
                            : t.getTransactionDate())).append("</td>")
                    // CR uses the configured supp.cr color, DR the configured supp.dr color
                    .append("<td style='")
                    .append(t.getAmount() > 0 ? "color:" + suppCrColor + ";" : "color:" + suppDrColor + ";")
                    .append("font-weight:bold;'>")
                    .append(LedgerHelper.esc(t.getTypeLabel())).append("</td>")
                    .append("<td>").append(LedgerHelper.esc(t.getDescription())).append("</td>")
                    .append("<td style='").append(crStyle).append("text-align:right;'>")
                    .append(t.getMaalDisplay().isEmpty() ? "—" : LedgerHelper.esc(t.getMaalDisplay()))
                    .append("</td>")
                    .append("<td style='").append(drStyle).append("text-align:right;'>")
                    .append(t.getPaymentDisplay().isEmpty() ? "—" : LedgerHelper.esc(t.getPaymentDisplay()))
                    .append("</td>")
                    .append("<td style='").append(balStyle).append("text-align:right;font-weight:bold;'>")
                    .append(LedgerHelper.esc(t.getBalanceDisplay())).append("</td>")
                    .append("</tr>\n");
        }
        // Positive balance = Dena, negative = Jama/Advance
        String balanceText = balance > 0.005
                ? "<span style='color:" + suppCrColor + ";'>Dena: " + LedgerHelper.fmt(balance) + "</span>"
                : balance < -0.005
                        ? "<span style='color:" + balHtmlColor + ";'>Jama (Advance): "
                                + LedgerHelper.fmt(Math.abs(balance)) + "</span>"
                        : "<span style='color:" + suppDrColor + ";'>0</span>";
        // The template gets the title, the party details, the range strings, the row count, the
        // header row and the escaped body rows. The debit total is passed before the credit total,
        // followed by the balance line.
        return LedgerHelper.ledgerHtmlTemplate(cfg,
                "Supplier Khata — Ledger Statement",
                partyName, partyPhone, suppFrom, suppTo, rows.size(),
                "<tr><th>Date</th><th>Type</th><th>Description</th>"
                        + "<th style='text-align:right;'>Credit (CR)</th>"
                        + "<th style='text-align:right;'>Debit (DR)</th>"
                        + "<th style='text-align:right;'>Balance</th></tr>",
                rowsHtml.toString(), totalDr,
                totalCr,
                balanceText);
    }

    private void exportSuppExcel(File file) {
        AppConfig cfg = AppConfig.getInstance();
        // Like the HTML statement, the export walks the rows currently in the ledger table.
        List<SupplierTransaction> rows = suppLedgerTable.getItems();
        // Try-with-resources closes the workbook even when a write fails. Any exception is caught
        // below and reported.
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            Sheet sheet = wb.createSheet("Supplier Khata");
            // POI column widths are in 1/256ths of a character, so 3500 is about 13.7 characters
            // and 8000 about 31.
            sheet.setColumnWidth(0, 3500);
            sheet.setColumnWidth(1, 4000);
            sheet.setColumnWidth(2, 8000);
            sheet.setColumnWidth(3, 4000);
            sheet.setColumnWidth(4, 4000);
            sheet.setColumnWidth(5, 4500);
            // Styles
            CellStyle titleStyle = wb.createCellStyle();
            // Every style and font is created once per workbook and shared by all cells, rather
            // than made per cell.
            Font titleFont = wb.createFont();
            titleFont.setBold(true);
            titleFont.setFontHeightInPoints((short) 14);
            titleStyle.setFont(titleFont);
            // The header style has a dark teal solid fill with bold white text.
            CellStyle headerStyle = wb.createCellStyle(); // generic header (DARK_TEAL)
            headerStyle.setFillForegroundColor(IndexedColors.DARK_TEAL.getIndex());
            headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            Font hFont = wb.createFont();
            hFont.setBold(true);
            hFont.setColor(IndexedColors.WHITE.getIndex());
            headerStyle.setFont(hFont);
            CellStyle boldStyle = wb.createCellStyle();
            Font boldFont = wb.createFont();
            boldFont.setBold(true);
            boldStyle.setFont(boldFont);
            // Red marks CR amounts and green marks DR amounts. The closing balance reuses one of
            // these two styles.
            CellStyle redStyle = wb.createCellStyle();
            Font redFont = wb.createFont();
            redFont.setBold(true);
            redFont.setColor(IndexedColors.RED.getIndex());
            redStyle.setFont(redFont);
            CellStyle greenStyle = wb.createCellStyle();
            Font greenFont = wb.createFont();
            greenFont.setBold(true);
            greenFont.setColor(IndexedColors.GREEN.getIndex());
            greenStyle.setFont(greenFont);
            // r is the next free row index. After each createRow(r++), r - 1 refers to the row
            // just created.
            int r = 0;
            // Shop header
            Row row = sheet.createRow(r++);
            Cell c = row.createCell(0);
            c.setCellValue(cfg.getShopName());
            c.setCellStyle(titleStyle);
            // The shop name and the address line are each merged across the six data columns A to
            // F.
            sheet.addMergedRegion(new CellRangeAddress(r - 1, r - 1, 0, 5));
            row = sheet.createRow(r++);
            c = row.createCell(0);
            c.setCellValue(cfg.getShopAddress() + "  |  " + cfg.getShopPhone());
            sheet.addMergedRegion(new CellRangeAddress(r - 1, r - 1, 0, 5));
            // The empty rows created here serve only as spacers between blocks.
            sheet.createRow(r++);
            // Supplier info
            row = sheet.createRow(r++);
            c = row.createCell(0);
            c.setCellValue("Supplier:");
            c.setCellStyle(boldStyle);
            c = row.createCell(1);
            c.setCellValue(selectedSupplier.getName());
            c = row.createCell(3);
            c.setCellValue("Phone:");
            c.setCellStyle(boldStyle);
            c = row.createCell(4);
            c.setCellValue(selectedSupplier.getPhone() != null ? selectedSupplier.getPhone() : "");
            row = sheet.createRow(r++);
            c = row.createCell(0);
            c.setCellValue("Period:");
            c.setCellStyle(boldStyle);
            c = row.createCell(1);
            c.setCellValue(suppFrom + " to " + suppTo);
            sheet.createRow(r++);
            // Header
            row = sheet.createRow(r++);
            // The header row is created at index 6, after the shop header, the supplier and period
            // rows, and two spacers. The data rows start at index 7.
            String[] headers = { "Date", "Type", "Description", "Credit (CR)", "Debit (DR)", "Balance" };
            for (int i = 0; i < headers.length; i++) {
                c = row.createCell(i);
                c.setCellValue(headers[i]);
                c.setCellStyle(headerStyle);
            }
            // Data rows + column totals
            double totalCr = 0, totalDr = 0;
            // Each transaction becomes one row. The totals are added up here rather than taken
            // from the summary labels.
            for (SupplierTransaction t : rows) {
                row = sheet.createRow(r++);
                // The date cell holds the created-at value when present, otherwise the transaction
                // date, as stored text.
                row.createCell(0).setCellValue(
                        t.getCreatedAt() != null ? t.getCreatedAt() : t.getTransactionDate());
                Cell typeCell = row.createCell(1);
                typeCell.setCellValue(t.getTypeLabel());
                // CR → redStyle, DR → greenStyle
                typeCell.setCellStyle(t.getAmount() > 0 ? redStyle : greenStyle);
                row.createCell(2).setCellValue(t.getDescription());
                // A CR amount is written as a number in column D and added to totalCr. Otherwise
                // the cell holds an empty string.
                if (t.getAmount() > 0) {
                    Cell mc = row.createCell(3);
                    mc.setCellValue(t.getAmount());
                    mc.setCellStyle(redStyle);
                    totalCr += t.getAmount();
                } else
                    row.createCell(3).setCellValue("");
                // A DR amount is written as a positive number in column E, so an amount of -400
                // gives 400. The same value is added to totalDr.
                if (t.getAmount() < 0) {
                    Cell pc = row.createCell(4);
                    pc.setCellValue(-t.getAmount());
                    pc.setCellStyle(greenStyle);
                    totalDr += -t.getAmount();
                } else
                    row.createCell(4).setCellValue("");
                // The balance column holds the display string, not a number.
                row.createCell(5).setCellValue(t.getBalanceDisplay());
            }
            // Grand total rows
            sheet.createRow(r++);
            // The total rows put each figure under its own column: CR under D and DR under E.
            row = sheet.createRow(r++);
            c = row.createCell(2);
            c.setCellValue("Total Credit (CR):");
            c.setCellStyle(boldStyle);
            c = row.createCell(3);
            c.setCellValue(totalCr);
            c.setCellStyle(redStyle);
            row = sheet.createRow(r++);
            c = row.createCell(2);
            c.setCellValue("Total Debit (DR):");
            c.setCellStyle(boldStyle);
            c = row.createCell(4);
            c.setCellValue(totalDr);
            c.setCellStyle(greenStyle);
            row = sheet.createRow(r++);
            // The closing balance is the supplier's overall balance from the record, written as a
            // number. It is red when positive and green otherwise.
            double bal = selectedSupplier.getLedgerBalance();
            c = row.createCell(2);
            c.setCellValue("Closing Balance:");
            c.setCellStyle(boldStyle);
            c = row.createCell(5);
            c.setCellValue(bal);
            c.setCellStyle(bal > 0 ? redStyle : greenStyle);
            // Attribution footer
            sheet.createRow(r++);
            // The footer is a fixed italic grey attribution line, merged across columns A to F.
            CellStyle fStyle = wb.createCellStyle();
            Font fFont = wb.createFont();
            fFont.setItalic(true);
            fFont.setColor(IndexedColors.GREY_50_PERCENT.getIndex());
            fStyle.setFont(fFont);
            Row fRow = sheet.createRow(r++);
            Cell fCell = fRow.createCell(0);
            fCell.setCellValue("ShopDesk By Example Soft  |  WA: +00 000 0000000");
            fCell.setCellStyle(fStyle);
            sheet.addMergedRegion(new CellRangeAddress(r - 1, r - 1, 0, 5));
            // The file is written only after the whole sheet is built, and the stream is closed
            // before the success message appears.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                wb.write(fos);
            }
            LedgerHelper.showInfo("Excel saved: " + file.getName());
        } catch (Exception e) {
            // A failure is logged as a warning and shown with the exception message.
            LOG.warning("Excel export error: " + e.getMessage());
            LedgerHelper.showError("Excel export failed: " + e.getMessage());
        }
    }

    // ══════════════════════════ VIEW / EDIT / DELETE ══════════════════════════
    /** View linked purchase order details in a modal. */
    private void viewSuppEntry(SupplierTransaction tx) {
        // Repeats the PO-link check from the actions cell, in case the method is reached for an
        // unlinked entry.
        if (tx.getPurchaseOrderId() == null) {
            LedgerHelper.showError("No purchase order linked to this entry.");
            return;
        }
        // If the linked PO can no longer be found, an error is shown and no window opens.
        PurchaseOrder po = purchaseOrderService.findById(tx.getPurchaseOrderId());
        if (po == null) {
            LedgerHelper.showError("Purchase order not found.");
            return;
        }
        // The window is application-modal but opened with show, so this method returns right away.
        Stage dialog = new Stage();
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setTitle("PO — " + po.getPoNumber());
        dialog.setResizable(true);
        dialog.setWidth(580);
        dialog.setHeight(620);
        dialog.setMaxWidth(680);
        dialog.setMaxHeight(800);
        WebView wv = new WebView();
        wv.setPrefSize(540, 500);
        // The content is loaded as an HTML string built by buildPoHtml, not from a URL.
        wv.getEngine().loadContent(buildPoHtml(po));
        Button btnClose = new Button("Close");
        btnClose.setStyle(
                "-fx-background-color:#ecf0f1;-fx-text-fill:#2c3e50;-fx-font-size:13px;-fx-padding:10 18;-fx-background-radius:6;-fx-cursor:hand;");
        btnClose.setOnAction(e -> dialog.close());
        HBox bar = new HBox(10, btnClose);
        bar.setAlignment(Pos.CENTER_RIGHT);
        bar.setPadding(new Insets(14, 18, 14, 18));
        bar.setStyle("-fx-background-color:#f8f9fa;-fx-border-color:#dee2e6;-fx-border-width:1 0 0 0;");
        VBox root = new VBox(wv, bar);
        VBox.setVgrow(wv, Priority.ALWAYS);
        // Loading null when the window hides clears the page from the WebView.
        dialog.setOnHidden(e -> wv.getEngine().load(null));
        dialog.setScene(new Scene(root));
        dialog.show();
    }

    /** Build HTML for a PurchaseOrder — used in the View modal WebView. */
    private String buildPoHtml(PurchaseOrder po) {
        // The primary color falls back to a default green when none is configured.
        AppConfig cfg = AppConfig.getInstance();
        String primary = cfg.getPrimaryColor() != null ? cfg.getPrimaryColor() : "#1B4332";
        StringBuilder rows = new StringBuilder();
        double total = 0;
        for (PurchaseOrderItem item : po.getItems()) {
            // The subtotal uses the ordered quantity, not the received one. For example, 12.5
            // ordered at 40 gives 500, and the grand total adds these subtotals.
            double sub = item.getQtyOrdered() * item.getUnitPrice();
            total += sub;
            // A blank or missing batch number or expiry date shows as a dash. Present values are
            // escaped.
            String batch = item.getBatchNumber() != null && !item.getBatchNumber().isBlank()
                    ? LedgerHelper.esc(item.getBatchNumber())
                    : "—";
            String expiry = item.getExpiryDate() != null && !item.getExpiryDate().isBlank()
                    ? LedgerHelper.esc(item.getExpiryDate())
                    : "—";
            rows.append("<tr>")
                    .append("<td>").append(LedgerHelper.esc(item.getProductName())).append("</td>")
                    .append("<td class='num'>").append(String.format("%.2f", item.getQtyOrdered())).append("</td>")
                    .append("<td class='num'>").append(String.format("%.2f", item.getQtyReceived())).append("</td>")
                    .append("<td class='num'>").append(CurrencyUtil.formatRaw(item.getUnitPrice())).append("</td>")
                    .append("<td class='num'>").append(CurrencyUtil.formatRaw(sub)).append("</td>")
                    .append("<td>").append(batch).append("</td>")
                    .append("<td>").append(expiry).append("</td>")
                    .append("</tr>\n");
        }
        // Three known statuses get fixed colored badges, and any other status gets a red badge
        // with its escaped text. A null status would throw NullPointerException, as any switch on
        // a null String does.
        String statusBadge = switch (po.getStatus()) {
            case "RECEIVED" ->
                "<span style='background:#d4edda;color:#155724;padding:2px 8px;border-radius:10px;font-size:10px;font-weight:bold;'>RECEIVED</span>";
            case "PENDING" ->
                "<span style='background:#fff3cd;color:#856404;padding:2px 8px;border-radius:10px;font-size:10px;font-weight:bold;'>PENDING</span>";
            case "PARTIAL" ->
                "<span style='background:#cce5ff;color:#004085;padding:2px 8px;border-radius:10px;font-size:10px;font-weight:bold;'>PARTIAL</span>";
            default ->
                "<span style='background:#f8d7da;color:#721c24;padding:2px 8px;border-radius:10px;font-size:10px;font-weight:bold;'>"
                        + LedgerHelper.esc(po.getStatus()) + "</span>";
        };
        // The invoice line appears only when an invoice number is present.
        String invoiceLine = po.getInvoiceNumber() != null && !po.getInvoiceNumber().isBlank()
                ? "<div>Invoice #: <strong>" + LedgerHelper.esc(po.getInvoiceNumber()) + "</strong></div>"
                : "";
        // The template uses 17 positional %s slots, filled in order by the arguments below, and %%
        // stands for a literal percent sign. The badge fills two slots, one in the header and one
        // in the meta block.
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
                <div class="footer">ShopDesk By Example Soft &nbsp;•&nbsp; WA: +00 000 0000000</div>
                </body></html>
                """.formatted(
                primary, primary, primary, primary,
                LedgerHelper.esc(cfg.getShopName()),
                LedgerHelper.esc(cfg.getShopAddress()),
                LedgerHelper.esc(cfg.getShopPhone()),
                primary, LedgerHelper.esc(po.getPoNumber()), statusBadge,
                LedgerHelper.esc(po.getSupplierName()),
                LedgerHelper.esc(po.getOrderDate()),
                invoiceLine,
                statusBadge,
                po.getReceivedDate() != null && !po.getReceivedDate().isBlank()
                        ? "<div class='meta-row'>Received: <strong>" + LedgerHelper.esc(po.getReceivedDate())
                                + "</strong></div>"
                        : "",
                rows.toString(),
                CurrencyUtil.formatRaw(total));
    }

    /** Edit non-PO CR/DR entry. Blocked for PO-linked entries. */
    private void editSuppEntry(SupplierTransaction tx) {
        // The permission check comes before the PO-link check.
        if (!SessionManager.getInstance().hasPermission("feature.edit_khata_entry")) {
            new Alert(Alert.AlertType.WARNING,
                    "You do not have permission to edit khata entries.").showAndWait();
            return;
        }
        // This repeats the disabled-button rule, so a PO-linked entry is refused here too.
        if (tx.getPurchaseOrderId() != null) {
            LedgerHelper.showError("Cannot edit — this entry is linked to a PO.");
            return;
        }
        // The edit dialog is prefilled with the entry's date, signed amount and description, and
        // labels the two directions as CR and DR.
        LedgerHelper.showEditDialog(selectedSupplier.getName(),
                tx.getTransactionDate(), tx.getAmount(), tx.getDescription(),
                "CR — Credit (Goods Received)", "DR — Debit (Payment Made)")
                .ifPresent(r -> {
                    // The sign of the edited amount sets the type: zero or positive gives PURCHASE
                    // and negative gives PAYMENT, so -500 becomes a payment. Blank notes keep the
                    // old description.
                    boolean ok = supplierLedgerService.updateSupplierTransaction(
                            tx.getId(), r.amount(),
                            r.amount() >= 0 ? "PURCHASE" : "PAYMENT",
                            r.notes().isEmpty() ? tx.getDescription() : r.notes(),
                            selectedSupplier.getId());
                    // A false result means the service refused or failed the update. Only a
                    // success reloads the ledger and the stats.
                    if (ok) {
                        refreshSupplier(selectedSupplier.getId());
                        loadStats();
                    } else
                        LedgerHelper.showError("Update failed — entry may be PO-linked.");
                });
    }

    /** Delete non-PO CR/DR entry. Blocked for PO-linked entries. */
    private void deleteSuppEntry(SupplierTransaction tx) {
        // The permission and PO-link checks run in the same order as in editSuppEntry.
        if (!SessionManager.getInstance().hasPermission("feature.delete_khata_entry")) {
            new Alert(Alert.AlertType.WARNING, "You do not have permission to delete khata entries.").showAndWait();
            return;
        }
        if (tx.getPurchaseOrderId() != null) {
            LedgerHelper.showError("Cannot delete — this entry is linked to a PO.");
            return;
        }
        // A ledger must be open, since the supplier id is needed for the delete and for the
        // reload.
        if (selectedSupplier == null) {
            return;
        }
        // The confirmation shows the raw signed amount, not the formatted CR or DR display.
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "Delete this entry?\n\n" + tx.getDescription() + "\nAmount: " +
                        tx.getAmount() + "\nDate: " + tx.getTransactionDate() +
                        "\n\nThis will recalculate the supplier balance.",
                ButtonType.YES, ButtonType.NO);
        confirm.setTitle("Delete Ledger Entry");
        confirm.setHeaderText("Confirm Deletion");
        confirm.showAndWait().ifPresent(btn -> {
            if (btn == ButtonType.YES) {
                // After a successful delete, the supplier is fetched again so the shown balance
                // comes from storage.
                boolean ok = supplierLedgerService.deleteSupplierTransaction(
                        tx.getId(), selectedSupplier.getId());
                if (ok) {
                    refreshSupplier(selectedSupplier.getId());
                    loadStats();
                } else {
                    LedgerHelper.showError("Delete failed — entry may be PO-linked.");
                }
            }
        });
    }

    /**
     * Fetches every supplier, including closed ones, and reloads the ledger for the matching id.
     * If no id matches, selectedSupplier and the table stay unchanged.
     */
    private void refreshSupplier(int id) {
        List<Supplier> all = supplierLedgerService.findAllIncludingClosed();
        for (Supplier s : all) {
            if (s.getId() == id) {
                selectedSupplier = s;
                loadSupplierLedger(s);
                return;
            }
        }
    }

    // ══════════════════════════ KEYBOARD SHORTCUTS ══════════════════════════
    @Override
    public void onShortcutNew() {
        // The new-record shortcut opens the add-supplier dialog in either view.
        addSupplier();
    }

    @Override
    public void onShortcutEdit() {
        // The edit shortcut acts only on the active table's selection, even while the Inactive tab
        // is showing.
        Supplier s = activeTable.getSelectionModel().getSelectedItem();
        if (s != null)
            editSupplierNamePhone(s);
    }

    @Override
    public void onShortcutDelete() {
        // Acts on the open Khata's supplier through the close/reopen path. In list view
        // selectedSupplier is null, so nothing happens.
        deleteSelectedSupplier();
    }

    @Override
    public void onShortcutSearch() {
        // The search shortcut always focuses the active tab's search field.
        activeSearchField.requestFocus();
    }

    @Override
    public void onShortcutPrint() {
        // The print shortcut prints only while a Khata is open, since printSuppLedger returns when
        // no supplier is selected.
        printSuppLedger();
    }
}
