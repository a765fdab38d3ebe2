/*
 * Runs the customer credit screen. It fills four summary labels and three tables from
 * CreditService: customers who owe money, one customer's transaction ledger, and payments within a
 * date range. It also opens dialogs that record payments and adjustments and that edit or delete
 * manual ledger entries. initialize installs the cell factories, sets the default payment dates
 * and calls refresh, which reloads the cards, the outstanding list and the payment list together.
 * Only openLedgerFor sets selectedLedgerCustomer, and printing, text copying, editing and deleting
 * all read it. Each dialog that writes through the service calls refresh afterwards.
 */
package com.bralaria.pos.ui.controllers;

import com.bralaria.pos.app.SessionManager;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.i18n.I18n;
import com.bralaria.pos.model.CreditTransaction;
import com.bralaria.pos.model.Customer;
import com.bralaria.pos.service.CreditService;
import com.bralaria.pos.service.CustomerService;
import com.bralaria.pos.util.AmountField;
import com.bralaria.pos.util.CurrencyUtil;
import com.bralaria.pos.util.DateFormatUtil;
import com.bralaria.pos.util.DateTimePickerHelper;
import com.bralaria.pos.util.IconHelper;
import com.bralaria.pos.util.LedgerHelper;

import java.time.LocalDate;
import java.util.List;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * CreditController — Customer Credit Ledger.
 *
 * TAB 1 — Outstanding Balances:
 *   • Table of customers with positive credit balance
 *   • Search, Collect Payment button, View Ledger button per row
 *
 * TAB 2 — Ledger View:
 *   • Combo to select any customer
 *   • Running ledger: date, type, description, debit, credit, balance
 *   • Print Statement + WhatsApp text copy
 *
 * TAB 3 — Payment History:
 *   • All CREDIT transactions (payments received) with date range filter
 *   • Summary: total collected
 *
 * Dialogs:
 *   • Collect Payment — select customer, enter amount, notes
 *   • Credit Adjustment — write-off / correction with reason
 */
public class CreditController {

    /**
     * Used only to log a failed print page load and a failed PDF export.
     */
    private static final Logger LOG = Logger.getLogger(CreditController.class.getName());

    // ── Stat cards ────────────────────────────────────────────────
    @FXML private Label valTotalOutstanding;
    /**
     * These card labels and valTotalOutstanding are filled by updateCards. applyStatTooltips
     * installs tooltips on their parent nodes, so each label must sit inside a container.
     */
    @FXML private Label valCustomerCount;
    @FXML private Label valCollectedMonth;
    @FXML private Label valOverdue;

    /**
     * Header and caption labels. applyI18n null-checks each one, so the FXML may leave any of them
     * out without breaking the language switch.
     */
    @FXML private javafx.scene.control.Label creditPageTitle;
    @FXML private javafx.scene.control.Label creditPageSubtitle;
    @FXML private javafx.scene.control.Label creditStatOutstandingTitle;
    @FXML private javafx.scene.control.Label creditStatOutstandingSub;
    @FXML private javafx.scene.control.Label creditStatCustCountTitle;
    @FXML private javafx.scene.control.Label creditStatCustCountSub;

    // ── Outstanding tab ───────────────────────────────────────────
    @FXML private TextField             searchField;
    /**
     * Shows the number of rows left after the search filter, not the size of the full outstanding
     * list.
     */
    @FXML private Label                 lblOutstandingCount;
    /**
     * Every column holds String values, because amounts and dates are formatted to text in the
     * value factories. Clicking a header therefore sorts by text, not by number.
     */
    @FXML private TableView<Customer>   outstandingTable;
    @FXML private TableColumn<Customer,String> colName;
    @FXML private TableColumn<Customer,String> colPhone;
    @FXML private TableColumn<Customer,String> colBalance;
    @FXML private TableColumn<Customer,String> colLimit;
    @FXML private TableColumn<Customer,String> colLimitStatus;
    @FXML private TableColumn<Customer,String> colLastDate;
    /**
     * Has no value factory, so its cells carry no item. The cell factory draws buttons and finds
     * the row's customer by index.
     */
    @FXML private TableColumn<Customer,String> colActions;

    // ── Ledger tab ────────────────────────────────────────────────
    @FXML private ComboBox<Customer>          ledgerCustomerCombo;
    /**
     * Only openLedgerFor makes this bar visible and managed. Until a customer is opened, it keeps
     * whatever state the FXML gives it.
     */
    @FXML private HBox                        customerInfoBar;
    @FXML private Label                       ledgerName;
    @FXML private Label                       ledgerPhone;
    @FXML private Label                       ledgerBalance;
    @FXML private Label                       ledgerLimit;
    /**
     * Only openLedgerFor enables these buttons. Their handlers also return early while
     * selectedLedgerCustomer is null.
     */
    @FXML private Button                      btnPrintStatement;
    @FXML private Button                      btnWhatsapp;

    /**
     * Holds the opened customer's transactions in the order findByCustomer returns them. Statement
     * printing and text copying read these rows and do not query again.
     */
    @FXML private TableView<CreditTransaction>         ledgerTable;
    @FXML private TableColumn<CreditTransaction,String> lColDate;
    @FXML private TableColumn<CreditTransaction,String> lColType;
    @FXML private TableColumn<CreditTransaction,String> lColInvoice;
    @FXML private TableColumn<CreditTransaction,String> lColBatch;
    @FXML private TableColumn<CreditTransaction,String> lColDesc;
    @FXML private TableColumn<CreditTransaction,String> lColDebit;
    @FXML private TableColumn<CreditTransaction,String> lColCredit;
    @FXML private TableColumn<CreditTransaction,String> lColBalance;
    @FXML private TableColumn<CreditTransaction,String> lColNotes;
    @FXML private TableColumn<CreditTransaction,String> lColActions;

    // ── Payment History tab ───────────────────────────────────────
    @FXML private DatePicker          payFromDate;
    @FXML private DatePicker          payToDate;
    @FXML private Label               lblPayTotal;
    /**
     * These rows feed the print, PDF and Excel outputs, so each export shows the result of the
     * last filterPayments call, not a fresh query.
     */
    @FXML private TableView<CreditTransaction>          paymentsTable;
    @FXML private TableColumn<CreditTransaction,String> pColDate;
    @FXML private TableColumn<CreditTransaction,String> pColCustomer;
    @FXML private TableColumn<CreditTransaction,String> pColPhone;
    @FXML private TableColumn<CreditTransaction,String> pColAmount;
    @FXML private TableColumn<CreditTransaction,String> pColBalance;
    @FXML private TableColumn<CreditTransaction,String> pColNotes;

    // ── State ─────────────────────────────────────────────────────
    private final CreditService creditService = new CreditService();
    /**
     * Unfiltered result of the last loadOutstanding. applySearch filters this list in memory, so
     * typing a search term does not query again. It stays null until refresh first runs.
     */
    private List<Customer>      allOutstanding;
    /**
     * Only openLedgerFor sets this. printStatement, copyWhatsappText, editLedgerEntry and
     * deleteLedgerEntry do nothing while it is null.
     */
    private Customer            selectedLedgerCustomer;

    /** Singleton i18n — call applyI18n() after locale changes at runtime */
    private final I18n i18n = I18n.getInstance();

    /**
     * FXMLLoader calls this after it injects the fields. The cell factories must be installed and
     * the date pickers must hold values before refresh, because refresh fills all three tables and
     * runs filterPayments.
     */
    @FXML
    public void initialize() {
        setupOutstandingTable();
        setupLedgerTable();
        setupPaymentsTable();
        setupLedgerCombo();

        // With the unconstrained policy, each column keeps its own width and the table scrolls
        // sideways rather than squeezing the columns to fit.
        outstandingTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        ledgerTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        paymentsTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);

        // Date formatting on payment history date pickers
        com.bralaria.pos.util.DateFormatUtil.applyToDatePickers(payFromDate, payToDate);
        // Default payments date range: FY start (if FY enabled) or current month start -> today
        payFromDate.setValue(com.bralaria.pos.util.FinancialYearHelper.isEnabled()
            ? com.bralaria.pos.util.FinancialYearHelper.currentFyStart()
            : LocalDate.now().withDayOfMonth(1));
        // Example with the financial year disabled, on the 17th of a month: the default range runs
        // from the 1st to the 17th.
        payToDate.setValue(LocalDate.now());

        // Loads data first. applyI18n then runs the three table setups again, which only swaps in
        // new factories over rows that are already loaded.
        refresh();
        // The same method runs once now and again through the listener below, so startup and a
        // language switch follow one code path.
        applyI18n();
        // Reapply labels whenever the language is switched
        i18n.addChangeListener(this::applyI18n);

        // Tooltips on print/whatsapp buttons
        btnPrintStatement.setTooltip(LedgerHelper.tip("tip.credit.print", "Print customer statement"));
        // These two button tooltips are set only here. applyI18n does not set them again.
        btnWhatsapp.setTooltip(LedgerHelper.tip("tip.credit.whatsapp", "Copy balance text for WhatsApp"));
        applyStatTooltips();
    }

    /** Re-applies all translatable text/tooltips. Called on language switch. */
    private void applyI18n() {
        // Re-apply table cell factories
        setupOutstandingTable();
        setupLedgerTable();
        setupPaymentsTable();
        // Re-apply stat card tooltips
        applyStatTooltips();
        // Page labels
        if (creditPageTitle != null) creditPageTitle.setText(i18n.get("nav.credit", "Credit Management"));
        if (creditPageSubtitle != null) creditPageSubtitle.setText(i18n.get("customers.subtitle", "Customer credit ledger"));
        // Both stat titles are upper-cased after lookup, so a translation or a fallback stored in
        // any case is shown in capitals.
        if (creditStatOutstandingTitle != null) creditStatOutstandingTitle.setText(i18n.get("khata.balance.receivable", "TOTAL RECEIVABLE").toUpperCase());
        if (creditStatOutstandingSub != null) creditStatOutstandingSub.setText(i18n.get("khata.stat.customerBaki.sub", "Amount to receive"));
        if (creditStatCustCountTitle != null) creditStatCustCountTitle.setText(i18n.get("customers.stat.count", "CUSTOMERS WITH BALANCE").toUpperCase());
        if (creditStatCustCountSub != null) creditStatCustCountSub.setText(i18n.get("credit.stat.activeCreditAccounts", "Active credit accounts"));
    }

    /**
     * Installs each tooltip on the parent of the value label, so hovering anywhere on the card
     * shows it. A value label without a parent would make Tooltip.install fail.
     */
    private void applyStatTooltips() {
        Tooltip.install(valTotalOutstanding.getParent(),
            LedgerHelper.tip("tip.credit.outstanding", "Total credit outstanding across all customers"));
        Tooltip.install(valCustomerCount.getParent(),
            LedgerHelper.tip("tip.credit.custCount", "Number of customers with udhaar balance"));
        Tooltip.install(valCollectedMonth.getParent(),
            LedgerHelper.tip("tip.credit.collectedMonth", "Total payments collected from customers this month"));
        Tooltip.install(valOverdue.getParent(),
            LedgerHelper.tip("tip.credit.overdue", "Accounts with no payment activity in 30+ days"));
    }

    // ── Refresh ───────────────────────────────────────────────────
    @FXML
    public void refresh() {
        // The three loads do not depend on one another, and each reads fresh data from the
        // service. This is also the FXML refresh action and the step that follows every write made
        // from a dialog.
        updateCards();
        loadOutstanding();
        filterPayments();
    }

    private void updateCards() {
        valTotalOutstanding.setText(CurrencyUtil.format(creditService.getTotalOutstanding()));
        valCustomerCount.setText(String.valueOf(creditService.getCustomerCountWithBalance()));
        valCollectedMonth.setText(CurrencyUtil.format(creditService.getCollectedThisMonth()));
        // Passes 30 to getOverdueCount. The card's tooltip describes the result as accounts with
        // no payment activity in 30 or more days.
        valOverdue.setText(String.valueOf(creditService.getOverdueCount(30)));
    }

    // ═══════════════════════════════════════════════════════════════
    //  TAB 1 — OUTSTANDING BALANCES
    // ═══════════════════════════════════════════════════════════════

    private void loadOutstanding() {
        // Replaces the cached list and applies the current search term again, so a refresh keeps
        // the user's filter.
        allOutstanding = creditService.findCustomersWithBalance();
        applySearch();
    }

    private void applySearch() {
        // The term is trimmed and lower-cased. Names are matched without regard to case, and
        // phones by plain substring. Example: "  Ali " becomes "ali" and matches both "Aliya" and
        // "Khalid Ali". "555" matches any phone that contains 555.
        String term = searchField.getText().trim().toLowerCase();
        List<Customer> filtered = term.isEmpty()
            ? allOutstanding
            : allOutstanding.stream()
                .filter(c -> c.getName().toLowerCase().contains(term)
                          || (c.getPhone() != null && c.getPhone().contains(term)))
                .toList();
        // When the term is empty, the full cached list is passed in. setAll copies it into the
        // table's own list, so the cache is not tied to the table.
        outstandingTable.getItems().setAll(filtered);
        // The suffix is fixed English text, not an i18n key.
        lblOutstandingCount.setText(filtered.size() + " accounts");
    }

    /**
     * Search runs only when this handler fires, not on every keystroke, unless the FXML wires it
     * that way.
     */
    @FXML private void searchCustomers() { applySearch(); }
    /**
     * Clears the field first, so applySearch sees an empty term and shows the whole cached list.
     */
    @FXML private void clearSearch()     { searchField.clear(); applySearch(); }

    /**
     * Reads the ledger colours from AppConfig each time it runs, so applyI18n also picks up any
     * changed colour settings. The dr colour marks owed amounts and over-limit status, and the cr
     * colour marks in-limit status.
     */
    private void setupOutstandingTable() {
        AppConfig cfg = AppConfig.getInstance();
        final String drColor = cfg.ledgerColor("dr", "#E74C3C");
        final String crColor = cfg.ledgerColor("cr", "#27AE60");
        colName.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().getName()));
        colPhone.setCellValueFactory(d -> new SimpleStringProperty(
            d.getValue().getPhone() != null ? d.getValue().getPhone() : "—"));

        colBalance.setCellValueFactory(d -> new SimpleStringProperty(
            CurrencyUtil.format(d.getValue().getCreditBalance())));
        // The style is reset to empty on empty or null cells because cells are reused. Without the
        // reset, a recycled blank row would keep the bold debit colour.
        colBalance.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(String v, boolean empty) {
                super.updateItem(v, empty);
                setText(v);
                setStyle(!empty && v != null
                    ? "-fx-font-weight:bold;-fx-text-fill:" + drColor + ";" : "");
            }
        });

        // A limit of zero or less means no limit. Example: 0 shows "No limit", and 5000 shows the
        // formatted amount.
        colLimit.setCellValueFactory(d -> {
            double limit = d.getValue().getCreditLimit();
            return new SimpleStringProperty(limit > 0 ? CurrencyUtil.format(limit) : "No limit");
        });

        // Example: with a limit of 5000, a balance of 5200 gives "Over Limit". A balance of
        // exactly 5000 gives "OK", because the test is strictly greater than. A limit of zero or
        // less shows a dash.
        colLimitStatus.setCellValueFactory(d -> {
            Customer c = d.getValue();
            if (c.getCreditLimit() <= 0) return new SimpleStringProperty("—");
            boolean over = c.getCreditBalance() > c.getCreditLimit();
            return new SimpleStringProperty(over ? "Over Limit" : "OK");
        });
        // The colour is chosen by comparing the display text, so the literal here must match the
        // value factory's "Over Limit" exactly. Any other non-empty text, the dash included, gets
        // the cr colour.
        colLimitStatus.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(String v, boolean empty) {
                super.updateItem(v, empty);
                setText(v);
                if (!empty && v != null) {
                    setStyle("Over Limit".equals(v)
                        ? "-fx-text-fill:" + drColor + ";-fx-font-weight:bold;"
                        : "-fx-text-fill:" + crColor + ";");
                } else setStyle("");
            }
        });

        // The value factory runs whenever a cell needs its value, so scrolling and sorting repeat
        // this service call. The whole transaction list is fetched just to read its first entry.
        colLastDate.setCellValueFactory(d -> {
            // Date of the customer's first listed credit transaction, queried per row
            List<CreditTransaction> txns = creditService.findByCustomer(d.getValue().getId());
            String date = txns.isEmpty() ? "No activity" : txns.get(0).getTransactionDate();
            return new SimpleStringProperty(date);
        });

        // The two buttons are built once per cell and reused. Each handler reads the row index at
        // click time, so it acts on whichever customer the cell shows at that moment.
        colActions.setCellFactory(col -> new TableCell<>() {
            private final Button btnCollect = new Button("Collect");
            private final Button btnLedger  = new Button("Ledger");
            {
                IconHelper.setButtonIconWhite(btnCollect, "M12 2C6.5 2 2 6.5 2 12s4.5 10 10 10 10-4.5 10-10S17.5 2 12 2zm1 17.9V18h-2v1.9C7.1 19.4 4 16 4 12c0-.3 0-.7.1-1h.9v-1H4.3c.3-.8.8-1.5 1.3-2.2l.6.6.7-.7-.7-.7c.7-.6 1.5-1 2.4-1.4V7h1V5.1c.4-.1.9-.1 1.4-.1s1 0 1.4.1V7h1v-.4c.9.3 1.7.8 2.4 1.4l-.7.7.7.7.6-.6c.6.7 1 1.4 1.3 2.2h-.9v1h.9c0 .3.1.7.1 1 0 4-3.1 7.4-7 7.9zM10 10h4v2h-4v-2zm-1 4h6v2H9v-2z");
                IconHelper.setButtonIconWhite(btnLedger,  "M18 2H6c-1.1 0-2 .9-2 2v16c0 1.1.9 2 2 2h12c1.1 0 2-.9 2-2V4c0-1.1-.9-2-2-2zM6 4h5v8l-2.5-1.5L6 12V4z");
                btnCollect.setStyle("-fx-font-size:11px;-fx-background-color:#27ae60;-fx-text-fill:white;-fx-background-radius:4;-fx-cursor:hand;");
                btnLedger.setStyle( "-fx-font-size:11px;-fx-background-color:#2980b9;-fx-text-fill:white;-fx-background-radius:4;-fx-cursor:hand;");
                // Collect opens the payment dialog with this customer preselected. Ledger switches
                // tabs and loads this customer's transactions.
                btnCollect.setOnAction(e -> collectPaymentFor(getTableView().getItems().get(getIndex())));
                btnLedger.setOnAction( e -> openLedgerFor(getTableView().getItems().get(getIndex())));
            }
            @Override protected void updateItem(String s, boolean empty) {
                super.updateItem(s, empty);
                // A new HBox is built on every update. A node can have only one parent, so
                // wrapping the same two buttons again moves them out of the previous box.
                setGraphic(empty ? null : new HBox(6, btnCollect, btnLedger));
            }
        });
    }

    // ═══════════════════════════════════════════════════════════════
    //  TAB 2 — LEDGER VIEW
    // ═══════════════════════════════════════════════════════════════

    private void setupLedgerCombo() {
        // Only initialize fills this combo. refresh does not fill it again.
        List<Customer> all = creditService.findAllActive();
        ledgerCustomerCombo.getItems().setAll(all);
        // fromString returns null, so typed text can never resolve to a customer. Only toString is
        // used, and it shows "name — phone", or just the name when there is no phone.
        ledgerCustomerCombo.setConverter(new StringConverter<>() {
            @Override public String toString(Customer c) {
                if (c == null) return "";
                return c.getName()
                    + (c.getPhone() != null ? " — " + c.getPhone() : "");
            }
            @Override public Customer fromString(String s) { return null; }
        });
    }

    @FXML
    private void loadLedger() {
        // FXML handler for the combo. It does nothing until a customer is chosen.
        Customer c = ledgerCustomerCombo.getValue();
        if (c == null) return;
        openLedgerFor(c);
    }

    /**
     * Shared by the row Ledger button, loadLedger, and the reload after an edit or delete. It also
     * enables the print and copy buttons that depend on selectedLedgerCustomer.
     */
    private void openLedgerFor(Customer c) {
        // Switch to ledger tab
        TabPane tabs = (TabPane) outstandingTable.getScene().lookup(".tab-pane");
        tabs.getSelectionModel().select(1);

        // Keeps the combo in step when the ledger is opened from the outstanding table rather than
        // from the combo.
        ledgerCustomerCombo.setValue(c);
        selectedLedgerCustomer = c;

        ledgerName.setText(c.getName());
        ledgerPhone.setText(c.getPhone() != null ? c.getPhone() : "");
        IconHelper.setLabelIcon(ledgerPhone, "M6.6 10.8c1.4 2.8 3.8 5.1 6.6 6.6l2.2-2.2c.3-.3.7-.4 1-.2 1.1.4 2.3.6 3.6.6.6 0 1 .4 1 1V20c0 .6-.4 1-1 1C10.6 21 3 13.4 3 4c0-.6.4-1 1-1h3.5c.6 0 1 .4 1 1 0 1.3.2 2.5.6 3.6.1.3 0 .7-.2 1l-2.3 2.2z");
        // The "Baqi:" and "Limit:" prefixes and the "No credit limit" text are fixed strings. A
        // limit of zero or less counts as no limit, as it does in the outstanding table.
        ledgerBalance.setText("Baqi: " + CurrencyUtil.formatRaw(c.getCreditBalance()));
        ledgerLimit.setText(c.getCreditLimit() > 0
            ? "Limit: " + CurrencyUtil.formatRaw(c.getCreditLimit())
            : "No credit limit");

        // Setting managed as well as visible lets the bar take layout space only once a customer
        // is shown.
        customerInfoBar.setVisible(true);
        customerInfoBar.setManaged(true);
        btnPrintStatement.setDisable(false);
        btnWhatsapp.setDisable(false);

        // Queries the service rather than reusing any cached list, so the ledger shows writes made
        // since the outstanding list loaded.
        List<CreditTransaction> txns = creditService.findByCustomer(c.getId());
        ledgerTable.getItems().setAll(txns);
    }

    /**
     * Reads the dr and cr colours again on each call. applyI18n also calls it, which swaps in new
     * factories over the existing rows.
     */
    private void setupLedgerTable() {
        AppConfig cfg = AppConfig.getInstance();
        final String drColor = cfg.ledgerColor("dr", "#E74C3C");
        final String crColor = cfg.ledgerColor("cr", "#27AE60");
        lColDate.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().getTransactionDate()));
        // The raw transaction date string goes through the shared date cell factory, which formats
        // it for display.
        lColDate.setCellFactory(DateFormatUtil.dateCellFactory());
        lColType.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().getTypeLabel()));
        // The colour is chosen by substring of the type label: text containing "Payment" gets the
        // cr colour, text containing "Adjust" gets orange, and anything else gets the dr colour.
        // Payment is tested first, so a label containing both words counts as a payment.
        lColType.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(String v, boolean empty) {
                super.updateItem(v, empty);
                setText(v);
                if (!empty && v != null) {
                    setStyle(v.contains("Payment")
                        ? "-fx-text-fill:" + crColor + ";-fx-font-weight:bold;"
                        : v.contains("Adjust") ? "-fx-text-fill:#e67e22;"
                        : "-fx-text-fill:" + drColor + ";-fx-font-weight:bold;");
                } else setStyle("");
            }
        });
        lColInvoice.setCellValueFactory(d -> new SimpleStringProperty(
            d.getValue().getInvoiceNumber() != null ? d.getValue().getInvoiceNumber() : ""));
        lColBatch.setCellValueFactory(d -> new SimpleStringProperty(
            d.getValue().getBatchNumber() != null ? d.getValue().getBatchNumber() : ""));
        lColDesc.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().getDescription()));
        lColDebit.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().getDebitDisplay()));
        // An empty debit string means the row has no debit, so it gets no style. Bold colour and
        // right alignment apply only to filled cells.
        lColDebit.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(String v, boolean empty) {
                super.updateItem(v, empty); setText(v);
                setStyle(!empty && v != null && !v.isEmpty()
                    ? "-fx-text-fill:" + drColor + ";-fx-font-weight:bold;-fx-alignment:CENTER-RIGHT;" : "");
            }
        });
        lColCredit.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().getCreditDisplay()));
        // Mirrors the debit cell with the cr colour, so each row colours just one of the two
        // amount columns when only one display string is filled.
        lColCredit.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(String v, boolean empty) {
                super.updateItem(v, empty); setText(v);
                setStyle(!empty && v != null && !v.isEmpty()
                    ? "-fx-text-fill:" + crColor + ";-fx-font-weight:bold;-fx-alignment:CENTER-RIGHT;" : "");
            }
        });
        lColBalance.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().getBalanceDisplay()));
        lColNotes.setCellValueFactory(d -> new SimpleStringProperty(
            d.getValue().getNotes() != null ? d.getValue().getNotes() : ""));

        // A constant non-null value. The cell ignores it and reads the row's transaction by index.
        lColActions.setCellValueFactory(d -> new SimpleStringProperty("actions"));
        lColActions.setCellFactory(col -> new TableCell<>() {
            private final Button btnEdit   = new Button("Edit");
            private final Button btnDelete = new Button("Delete");
            // Unlike the outstanding table, one HBox per cell is built once and reused, so no new
            // container is created on each update.
            private final HBox   box       = new HBox(4, btnEdit, btnDelete);
            {
                btnEdit.setStyle("-fx-font-size:11px;-fx-padding:3 10;-fx-background-color:#3498db;-fx-text-fill:white;-fx-background-radius:4;-fx-cursor:hand;");
                btnDelete.setStyle("-fx-font-size:11px;-fx-padding:3 10;-fx-background-color:#e74c3c;-fx-text-fill:white;-fx-background-radius:4;-fx-cursor:hand;");
                box.setAlignment(javafx.geometry.Pos.CENTER);
                // The bounds check covers a click on a cell whose index has fallen outside the
                // list after the items were replaced.
                btnEdit.setOnAction(e -> {
                    int idx = getIndex();
                    if (idx >= 0 && idx < getTableView().getItems().size())
                        editLedgerEntry(getTableView().getItems().get(idx));
                });
                btnDelete.setOnAction(e -> {
                    int idx = getIndex();
                    if (idx >= 0 && idx < getTableView().getItems().size())
                        deleteLedgerEntry(getTableView().getItems().get(idx));
                });
            }
            @Override protected void updateItem(String v, boolean empty) {
                super.updateItem(v, empty);
                // Same bounds check before reading the row. Empty or out-of-range cells show no
                // buttons.
                if (!empty && getIndex() >= 0 && getIndex() < getTableView().getItems().size()) {
                    CreditTransaction tx = getTableView().getItems().get(getIndex());
                    // RULE: disable edit/delete for sale-linked entries
                    boolean linked = tx != null && tx.getSaleId() != null;
                    // Disabling is a display guard only. editLedgerEntry and deleteLedgerEntry
                    // check getSaleId again before acting.
                    btnEdit.setDisable(linked);
                    btnDelete.setDisable(linked);
                    btnEdit.setOpacity(linked ? 0.4 : 1.0);
                    btnDelete.setOpacity(linked ? 0.4 : 1.0);
                    // Tooltips are rebuilt on every update, because a reused cell can move between
                    // linked and unlinked rows.
                    btnEdit.setTooltip(LedgerHelper.tip(linked ? "tip.edit.disabled.sale" : "tip.edit",
                        linked ? "Cannot edit — linked to a sale" : "Edit this entry"));
                    btnDelete.setTooltip(LedgerHelper.tip(linked ? "tip.delete.disabled.sale" : "tip.delete",
                        linked ? "Cannot delete — linked to a sale" : "Delete this entry"));
                    setGraphic(box);
                } else {
                    setGraphic(null);
                }
            }
        });
    }

    // ── Print / WhatsApp ──────────────────────────────────────────
    @FXML
    private void printStatement() {
        if (selectedLedgerCustomer == null) return;
        // Copies the rows the table shows now, in their displayed order, including any order set
        // by clicking a column header.
        List<CreditTransaction> txns = ledgerTable.getItems().stream().toList();
        String html = buildStatementHtml(selectedLedgerCustomer, txns);
        // The WebView renders the HTML for preview and later prints through its own engine, so
        // printing reproduces exactly what is shown.
        javafx.scene.web.WebView wv = new javafx.scene.web.WebView();
        wv.setPrefSize(520, 600);
        wv.getEngine().loadContent(html);
        javafx.stage.Stage s = new javafx.stage.Stage();
        s.setTitle("Statement — " + selectedLedgerCustomer.getName());
        s.setWidth(560); s.setHeight(680); s.setMaxWidth(620);
        // APPLICATION_MODAL blocks the other windows while the preview is open. show() still
        // returns at once, so this method does not wait for the window to close.
        s.initModality(javafx.stage.Modality.APPLICATION_MODAL);
        Button btnPrint = new Button("Print");
        IconHelper.setButtonIconWhite(btnPrint, "M19 8H5c-1.7 0-3 1.3-3 3v6h4v4h12v-4h4v-6c0-1.7-1.3-3-3-3zm-3 11H8v-5h8v5zm3-7c-.6 0-1-.4-1-1s.4-1 1-1 1 .4 1 1-.4 1-1 1zm-1-9H6v4h12V3z");
        btnPrint.setStyle("-fx-background-color:#1B4332;-fx-text-fill:white;-fx-padding:8 18;-fx-background-radius:6;-fx-cursor:hand;");
        btnPrint.setOnAction(e -> {
            // createPrinterJob returns null when no printer is available. The page is printed, and
            // the job ended, only when the user confirms the print dialog.
            javafx.print.PrinterJob job = javafx.print.PrinterJob.createPrinterJob();
            if (job != null && job.showPrintDialog(s)) {
                wv.getEngine().print(job);
                job.endJob();
            }
        });
        Button btnClose = new Button("Close"); btnClose.setOnAction(e -> s.close());
        HBox bar = new HBox(10, btnPrint, btnClose);
        bar.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
        bar.setPadding(new javafx.geometry.Insets(10, 16, 10, 16));
        bar.setStyle("-fx-background-color:#f8f9fa;-fx-border-color:#dee2e6;-fx-border-width:1 0 0 0;");
        s.setScene(new javafx.scene.Scene(new javafx.scene.layout.VBox(wv, bar)));
        s.show();
    }

    @FXML
    private void copyWhatsappText() {
        // Builds plain text that uses asterisk pairs as bold markers. It reads the selected
        // customer's cached balance and the ledger rows now in the table.
        if (selectedLedgerCustomer == null) return;
        AppConfig cfg = AppConfig.getInstance();
        Customer c = selectedLedgerCustomer;
        StringBuilder sb = new StringBuilder();
        sb.append("*").append(cfg.getShopName()).append("*\n");
        sb.append("━━━━━━━━━━━━━━━━━━\n");
        sb.append("*Customer:* ").append(c.getName()).append("\n");
        // The phone line is left out entirely when the customer has no phone.
        if (c.getPhone() != null) sb.append("*Phone:* ").append(c.getPhone()).append("\n");
        sb.append("━━━━━━━━━━━━━━━━━━\n");
        sb.append("*Udhaar Baqi (Balance Due):*\n");
        sb.append("*").append(CurrencyUtil.formatRaw(c.getCreditBalance())).append("*\n");
        sb.append("━━━━━━━━━━━━━━━━━━\n");
        sb.append("Recent transactions:\n");
        // count is compared before it is incremented, so rows 0 to 4 are written and the sixth
        // pass breaks. These are the first five rows in the table's current order.
        int count = 0;
        for (CreditTransaction t : ledgerTable.getItems()) {
            if (count++ >= 5) break;
            sb.append(t.getTransactionDate())
              .append("  ").append(t.getTypeLabel())
              .append("  ").append(t.getBalanceDisplay()).append("\n");
        }
        sb.append("\nPlease clear your balance at your earliest convenience.\n");
        sb.append("Thank you! \n");
        // The shop phone is appended only when it is set and not blank, so the text can end right
        // after the thank-you line.
        if (cfg.getShopPhone() != null && !cfg.getShopPhone().isBlank())
            sb.append(cfg.getShopPhone());

        // Replaces the whole system clipboard content with this single string.
        javafx.scene.input.Clipboard clipboard = javafx.scene.input.Clipboard.getSystemClipboard();
        javafx.scene.input.ClipboardContent content = new javafx.scene.input.ClipboardContent();
        content.putString(sb.toString());
        clipboard.setContent(content);

        showInfo("WhatsApp text copied to clipboard!\nPaste it directly in WhatsApp.");
    }

    // ═══════════════════════════════════════════════════════════════
    //  TAB 3 — PAYMENT HISTORY
    // ═══════════════════════════════════════════════════════════════

    private void setupPaymentsTable() {
        // Only the cr colour is needed here, because this tab lists payments only.
        AppConfig cfg = AppConfig.getInstance();
        final String crColor = cfg.ledgerColor("cr", "#27AE60");
        pColDate.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().getTransactionDate()));
        pColDate.setCellFactory(DateFormatUtil.dateCellFactory());
        pColCustomer.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().getCustomerName()));
        pColPhone.setCellValueFactory(d -> new SimpleStringProperty(
            d.getValue().getNotes() != null ? "" : ""));
        // The amount is shown without its sign, however it is stored: -1500 and 1500 both display
        // as 1500.
        pColAmount.setCellValueFactory(d -> new SimpleStringProperty(
            CurrencyUtil.format(Math.abs(d.getValue().getAmount()))));
        pColAmount.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(String v, boolean empty) {
                super.updateItem(v, empty); setText(v);
                // Every filled cell gets the cr colour. Empty cells are reset, so a reused cell
                // loses the style.
                setStyle(empty ? "" : "-fx-text-fill:" + crColor + ";-fx-font-weight:bold;");
            }
        });
        pColBalance.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().getBalanceDisplay()));
        pColNotes.setCellValueFactory(d -> new SimpleStringProperty(
            d.getValue().getNotes() != null ? d.getValue().getNotes() : ""));
    }

    @FXML
    private void filterPayments() {
        // getDate serves only as a null test, and the string comes from the picker's value as ISO
        // yyyy-MM-dd. Empty pickers widen the range to run from 2000-01-01 to today.
        String from = DateTimePickerHelper.getDate(payFromDate) != null ? payFromDate.getValue().toString() : "2000-01-01";
        String to   = DateTimePickerHelper.getDate(payToDate)   != null ? payToDate.getValue().toString()   : LocalDate.now().toString();
        List<CreditTransaction> payments = creditService.findPayments(from, to);
        paymentsTable.getItems().setAll(payments);
        // Sums absolute amounts, matching the Amount column. Example: rows of -1000 and -500 give
        // a total of 1500.
        double total = payments.stream().mapToDouble(t -> Math.abs(t.getAmount())).sum();
        lblPayTotal.setText("Total collected: " + CurrencyUtil.formatRaw(total));
    }

    /**
     * Builds the HTML now from the table's rows, then defers the WebView work to runLater, so the
     * load listener is attached to a fresh engine.
     */
    @FXML private void printPayments() {
        if (paymentsTable.getItems().isEmpty()) { showAlert("No payments to print."); return; }
        String html = buildPaymentsHtml();
        Platform.runLater(() -> {
            javafx.scene.web.WebView wv = new javafx.scene.web.WebView();
            javafx.scene.web.WebEngine we = wv.getEngine();
            we.loadContent(html);
            // The one-element array lets the lambda change a flag. Once set, later state changes,
            // including those caused by load(null), are ignored, so the print dialog opens at most
            // once.
            boolean[] done = {false};
            we.getLoadWorker().stateProperty().addListener((obs, old, val) -> {
                if (done[0]) return;
                if (val == javafx.concurrent.Worker.State.FAILED) {
                    // Loading null clears the page after a failure. The done flag stops this from
                    // firing the listener's branches again.
                    done[0] = true; we.load(null);
                    LOG.warning("WebView load failed for print");
                } else if (val == javafx.concurrent.Worker.State.SUCCEEDED) {
                    done[0] = true;
                    javafx.print.PrinterJob job = javafx.print.PrinterJob.createPrinterJob();
                    // The print dialog is owned by the payments table's window. Cancelling it
                    // skips printing but still clears the page.
                    if (job != null && job.showPrintDialog(paymentsTable.getScene().getWindow())) {
                        we.print(job);
                        job.endJob();
                    }
                    we.load(null);
                }
            });
        });
    }

    @FXML private void exportPaymentsPdf() {
        // The permission check comes before any other step, so a user without
        // feature.export_credit never sees the file chooser.
        if (!SessionManager.getInstance().hasPermission("feature.export_credit")) {
            new javafx.scene.control.Alert(javafx.scene.control.Alert.AlertType.WARNING,
                "You do not have permission to export data.").showAndWait(); return; }
        if (paymentsTable.getItems().isEmpty()) { showAlert("No payments to export."); return; }

        javafx.stage.FileChooser fc = new javafx.stage.FileChooser();
        fc.setTitle("Save Payments as PDF");
        fc.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter("PDF Files", "*.pdf"));
        // Example initial name: "Payments_" followed by today's ISO date and ".pdf".
        fc.setInitialFileName("Payments_" + LocalDate.now() + ".pdf");
        java.io.File file = fc.showSaveDialog(paymentsTable.getScene().getWindow());
        // A null file means the user cancelled the chooser, so nothing is written.
        if (file == null) return;

        String html = buildPaymentsHtml();
        // runLater still runs on the FX thread, after the chooser has closed. Any exception from
        // opening the file or rendering becomes a warning alert and a log line, and ok decides
        // which alert is shown.
        Platform.runLater(() -> {
            String msg; boolean ok = false;
            try (java.io.OutputStream os = new java.io.FileOutputStream(file)) {
                com.bralaria.pos.print.PrintEngine.renderHtmlToPdf(html, os);
                msg = "PDF saved: " + file.getName(); ok = true;
            } catch (Exception e) {
                msg = "PDF export failed: " + e.getMessage();
                LOG.warning("Payments PDF export error: " + e.getMessage());
            }
            if (ok) showInfo(msg); else showAlert(msg);
        });
    }

    /**
     * Same permission and empty-table checks as the PDF export. The workbook is then written at
     * once, without runLater.
     */
    @FXML private void exportPaymentsExcel() {
        if (!SessionManager.getInstance().hasPermission("feature.export_credit")) {
            new javafx.scene.control.Alert(javafx.scene.control.Alert.AlertType.WARNING,
                "You do not have permission to export data.").showAndWait(); return; }
        if (paymentsTable.getItems().isEmpty()) { showAlert("No payments to export."); return; }

        javafx.stage.FileChooser fc = new javafx.stage.FileChooser();
        fc.setTitle("Save Payments as Excel");
        fc.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter("Excel Files", "*.xlsx"));
        fc.setInitialFileName("Payments_" + LocalDate.now() + ".xlsx");
        java.io.File file = fc.showSaveDialog(paymentsTable.getScene().getWindow());
        if (file == null) return;

        // try-with-resources closes the workbook. An exception at any step, writing the file
        // included, shows a single alert with its message.
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook wb = new org.apache.poi.xssf.usermodel.XSSFWorkbook()) {
            org.apache.poi.ss.usermodel.Sheet sh = wb.createSheet("Payments");
            org.apache.poi.ss.usermodel.CellStyle hdrStyle = wb.createCellStyle();
            org.apache.poi.ss.usermodel.Font hdrFont = wb.createFont();
            hdrFont.setBold(true);
            hdrFont.setColor(org.apache.poi.ss.usermodel.IndexedColors.WHITE.getIndex());
            hdrStyle.setFont(hdrFont);
            hdrStyle.setFillForegroundColor(org.apache.poi.ss.usermodel.IndexedColors.DARK_GREEN.getIndex());
            hdrStyle.setFillPattern(org.apache.poi.ss.usermodel.FillPatternType.SOLID_FOREGROUND);

            // Six header cells. Column 2 is left empty in every data row and later holds the TOTAL
            // label.
            String[] headers = {"Date","Customer","Phone","Amount Paid","Balance After","Notes"};
            org.apache.poi.ss.usermodel.Row hdr = sh.createRow(0);
            for (int i = 0; i < headers.length; i++) {
                org.apache.poi.ss.usermodel.Cell cell = hdr.createCell(i);
                cell.setCellValue(headers[i]); cell.setCellStyle(hdrStyle);
            }
            // Data starts at row 1, under the header. Example: two payments of 1000 and 500 fill
            // rows 1 and 2, and row 3 gets "TOTAL" in column 2 and 1500 in column 3.
            int rr = 1; double total = 0;
            for (CreditTransaction t : paymentsTable.getItems()) {
                org.apache.poi.ss.usermodel.Row r = sh.createRow(rr++);
                r.createCell(0).setCellValue(t.getTransactionDate() != null ? t.getTransactionDate().toString() : "");
                r.createCell(1).setCellValue(t.getCustomerName() != null ? t.getCustomerName() : "");
                r.createCell(2).setCellValue("");
                r.createCell(3).setCellValue(Math.abs(t.getAmount()));
                // Balance After is written as the stored value. Only Amount Paid is made absolute.
                r.createCell(4).setCellValue(t.getBalanceAfter());
                r.createCell(5).setCellValue(t.getNotes() != null ? t.getNotes() : "");
                total += Math.abs(t.getAmount());
            }
            org.apache.poi.ss.usermodel.Row sum = sh.createRow(rr);
            org.apache.poi.ss.usermodel.Cell lbl = sum.createCell(2); lbl.setCellValue("TOTAL"); lbl.setCellStyle(hdrStyle);
            org.apache.poi.ss.usermodel.Cell tot = sum.createCell(3); tot.setCellValue(total); tot.setCellStyle(hdrStyle);
            // Sizing runs after all rows exist, so the widths fit the data and the total row as
            // well as the headers.
            for (int i = 0; i < headers.length; i++) sh.autoSizeColumn(i);
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(file)) { wb.write(fos); }
            showInfo("Excel saved: " + file.getName());
        } catch (Exception e) { showAlert("Export failed: " + e.getMessage()); }
    }

    /**
     * An empty picker leaves its side of the printed period blank. filterPayments substitutes
     * default dates instead, so an empty picker prints a blank even though the query used a
     * default date.
     */
    private String buildPaymentsHtml() {
        AppConfig cfg = AppConfig.getInstance();
        String from = DateTimePickerHelper.getDate(payFromDate) != null ? payFromDate.getValue().toString() : "";
        String to   = DateTimePickerHelper.getDate(payToDate)   != null ? payToDate.getValue().toString()   : "";
        List<CreditTransaction> items = paymentsTable.getItems();
        double total = items.stream().mapToDouble(t -> Math.abs(t.getAmount())).sum();

        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html><html><head><meta charset='UTF-8'><style>");
        sb.append("body{font-family:Arial,sans-serif;font-size:12px;margin:10px;color:#000;}");
        sb.append(".header{text-align:center;border-bottom:3px solid #000;padding-bottom:10px;margin-bottom:10px;}");
        sb.append(".shop-name{font-size:18px;font-weight:bold;color:#000;}");
        sb.append(".report-title{font-size:14px;color:#000;font-weight:bold;margin-top:6px;}");
        sb.append(".period{font-size:11px;color:#333;}");
        sb.append(".summary{display:flex;gap:12px;margin:10px 0;}");
        sb.append(".sum-card{flex:1;text-align:center;padding:8px;border:2px solid #000;border-radius:6px;}");
        sb.append(".sum-val{font-size:16px;font-weight:bold;color:#000;}");
        sb.append(".sum-lbl{font-size:10px;color:#333;font-weight:bold;}");
        sb.append("table{width:100%;border-collapse:collapse;margin-top:8px;}");
        sb.append("th{background:#000;color:#fff;padding:6px 4px;text-align:left;font-size:11px;border:1px solid #000;}");
        sb.append("td{padding:5px 4px;border:1px solid #999;font-size:11px;color:#000;}");
        sb.append("tr:nth-child(even){background:#e8e8e8;} tr:nth-child(odd){background:#fff;}");
        sb.append(".amt{text-align:right;font-weight:bold;}");
        sb.append(".totals-row td{background:#000;color:#fff;font-weight:bold;border:1px solid #000;}");
        sb.append(".footer{text-align:center;border-top:2px solid #000;margin-top:12px;padding-top:8px;font-size:9px;color:#333;}");
        sb.append("</style></head><body>");
        sb.append("<div class='header'>");
        // Shop name, address, phone, customer name and notes go through esc. Dates and formatted
        // numbers are inserted as they are.
        sb.append("<div class='shop-name'>").append(LedgerHelper.esc(cfg.getShopName())).append("</div>");
        sb.append("<div style='font-size:10px;color:#333;'>").append(LedgerHelper.esc(cfg.getShopAddress()))
          .append(" | ").append(LedgerHelper.esc(cfg.getShopPhone())).append("</div>");
        sb.append("<div class='report-title'>Payment History Report</div>");
        sb.append("<div class='period'>Period: ").append(from).append(" to ").append(to).append("</div>");
        sb.append("</div>");

        sb.append("<div class='summary'>");
        // The count is the number of table rows, and the total sums their absolute amounts,
        // matching lblPayTotal.
        sb.append("<div class='sum-card'><div class='sum-val'>").append(items.size()).append("</div><div class='sum-lbl'>PAYMENTS</div></div>");
        sb.append("<div class='sum-card'><div class='sum-val'>").append(CurrencyUtil.format(total)).append("</div><div class='sum-lbl'>TOTAL COLLECTED</div></div>");
        sb.append("</div>");

        sb.append("<table><thead><tr><th>#</th><th>Date</th><th>Customer</th><th>Phone</th>");
        sb.append("<th>Amount</th><th>Baqi After</th><th>Notes</th></tr></thead><tbody>");
        int idx = 1;
        for (CreditTransaction t : items) {
            sb.append("<tr>")
              .append("<td>").append(idx++).append("</td>")
              .append("<td>").append(t.getTransactionDate() != null ? t.getTransactionDate().toString() : "").append("</td>")
              .append("<td>").append(LedgerHelper.esc(t.getCustomerName())).append("</td>")
              .append("<td>").append("").append("</td>")
              .append("<td class='amt'>").append(CurrencyUtil.format(Math.abs(t.getAmount()))).append("</td>")
              .append("<td class='amt'>").append(CurrencyUtil.format(t.getBalanceAfter())).append("</td>")
              .append("<td>").append(LedgerHelper.esc(t.getNotes() != null ? t.getNotes() : "")).append("</td>")
              .append("</tr>");
        }
        // Totals row
        sb.append("</tbody><tfoot><tr class='totals-row'>");
        // colspan 4 spans the #, Date, Customer and Phone columns, so TOTAL sits just left of the
        // Amount column. With colspan 2 below, the row fills all seven header columns.
        sb.append("<td colspan='4' style='text-align:right;'>TOTAL</td>");
        sb.append("<td class='amt'>").append(CurrencyUtil.format(total)).append("</td>");
        sb.append("<td colspan='2'></td>"); // Empty for balance_after and notes columns
        sb.append("</tr></tfoot></table>");

        // The footer text is fixed and ends with today's ISO date.
        sb.append("<div class='footer'>BillKaro By Acme Soft &bull; WA: +00 000 0000000 &bull; Generated: ")
          .append(LocalDate.now()).append("</div>");
        sb.append("</body></html>");
        return sb.toString();
    }

    // ═══════════════════════════════════════════════════════════════
    //  DIALOGS — Collect Payment / Adjustment
    // ═══════════════════════════════════════════════════════════════

    @FXML
    private void collectPayment() { showCollectDialog(null); }

    /**
     * Row-button entry point. The FXML button uses collectPayment, which passes null.
     */
    private void collectPaymentFor(Customer customer) { showCollectDialog(customer); }

    /**
     * preselected may be null. The dialog then opens with no customer and an empty balance line.
     */
    private void showCollectDialog(Customer preselected) {
        // Section card styles
        final String cpSecStyle = "-fx-background-color:white;-fx-background-radius:10;"
            + "-fx-border-color:#E8ECF0;-fx-border-radius:10;-fx-border-width:1;"
            + "-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";
        final String cpLblStyle = "-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:#4A5568;";

        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle("Collect Payment — Udhaar Wasool");
        dialog.setHeaderText(null);

        GridPane grid = new GridPane();
        grid.setHgap(12); grid.setVgap(10);

        ComboBox<Customer> custCombo = new ComboBox<>();
        // Loaded fresh from the service each time the dialog opens, so the listed balances are
        // current.
        custCombo.getItems().setAll(creditService.findCustomersWithBalance());
        custCombo.setConverter(new StringConverter<>() {
            @Override public String toString(Customer c) {
                return c == null ? ""
                    : c.getName() + " — Baqi: " + CurrencyUtil.formatRaw(c.getCreditBalance());
            }
            @Override public Customer fromString(String s) { return null; }
        });
        custCombo.setPrefWidth(320);
        // The preselected object comes from the outstanding table, so its balance is the one
        // loaded at the last refresh.
        if (preselected != null) custCombo.setValue(preselected);

        Label lblCurrentBalance = new Label("");
        lblCurrentBalance.setStyle("-fx-font-weight:bold;-fx-text-fill:"
            + AppConfig.getInstance().ledgerColor("dr", "#E74C3C") + ";-fx-font-size:13px;");
        custCombo.setOnAction(e -> {
            Customer c = custCombo.getValue();
            lblCurrentBalance.setText(c != null ? "Current baqi: " + CurrencyUtil.formatRaw(c.getCreditBalance()) : "");
        });
        // The value is set before setOnAction is attached, so the handler never fires for the
        // preselection. This line fills the balance label directly instead.
        if (preselected != null)
            lblCurrentBalance.setText("Current baqi: " + CurrencyUtil.formatRaw(preselected.getCreditBalance()));

        AmountField amountField = new AmountField();
        amountField.setPromptText("Amount received"); amountField.setPrefWidth(200);

        TextField notesField = new TextField(); notesField.setPromptText("Notes (optional)"); notesField.setPrefWidth(320);

        Label cl1 = new Label("Customer:"); cl1.setStyle(cpLblStyle);
        Label cl2 = new Label("Amount:");   cl2.setStyle(cpLblStyle);
        Label cl3 = new Label("Notes:");    cl3.setStyle(cpLblStyle);

        grid.add(cl1, 0, 0); grid.add(custCombo, 1, 0);
        grid.add(new Label(""), 0, 1); grid.add(lblCurrentBalance, 1, 1);
        grid.add(cl2, 0, 2); grid.add(amountField, 1, 2);
        grid.add(cl3, 0, 3); grid.add(notesField, 1, 3);

        // ── Section card ──
        Label cpHeader = new Label("Collect Payment");
        cpHeader.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#1A202C;"
            + "-fx-border-color:transparent transparent #E2E8F0 transparent;-fx-border-width:0 0 1 0;-fx-padding:0 0 4 0;");
        cpHeader.setMaxWidth(Double.MAX_VALUE);
        VBox cpSection = new VBox(8, cpHeader, grid);
        cpSection.setStyle(cpSecStyle);

        VBox cpContent = new VBox(12, cpSection);
        cpContent.setPadding(new javafx.geometry.Insets(12));
        cpContent.setStyle("-fx-background-color:#F0F4F8;");

        ScrollPane cpScroll = new ScrollPane(cpContent);
        cpScroll.setFitToWidth(true);
        cpScroll.setStyle("-fx-background-color:#F0F4F8;-fx-border-color:transparent;");
        dialog.getDialogPane().setContent(cpScroll);
        dialog.getDialogPane().setStyle("-fx-background-color:#F0F4F8;");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        DialogPane cpDbp = dialog.getDialogPane();
        Button cpSaveBtn = (Button) cpDbp.lookupButton(ButtonType.OK);
        cpSaveBtn.setStyle("-fx-background-color:linear-gradient(to bottom,#2ECC71,#27AE60);-fx-text-fill:white;-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");

        // Every path returns null. An invalid entry shows an alert, and the dialog still closes
        // without saving, so the user must open it again.
        dialog.setResultConverter(btn -> {
            if (btn != ButtonType.OK) return null;
            Customer c = custCombo.getValue();
            if (c == null) { showAlert("Please select a customer."); return null; }
            double amount = amountField.getValue();
            if (amount <= 0) { showAlert("Enter a valid amount greater than 0."); return null; }
            // Example: with a balance of 800 and 1000 entered, a confirmation appears. Yes lowers
            // the amount to 800, so the balance becomes 0. No, or closing the alert, cancels the
            // whole payment.
            if (amount > c.getCreditBalance()) {
                Alert a = new Alert(Alert.AlertType.CONFIRMATION,
                    "Amount (" + CurrencyUtil.formatRaw(amount) + ") exceeds baqi ("
                    + CurrencyUtil.formatRaw(c.getCreditBalance()) + "). Balance will be set to 0. Continue?",
                    ButtonType.YES, ButtonType.NO);
                if (a.showAndWait().orElse(ButtonType.NO) != ButtonType.YES) return null;
                amount = c.getCreditBalance(); // cap to balance
            }
            // Requires a logged-in user. The user id is passed to the service with the payment.
            int userId = SessionManager.getInstance().getCurrentUser().getId();
            String notes = notesField.getText().trim();
            // A blank note is replaced by the fixed text "CR - Payment Received".
            creditService.recordPayment(c.getId(), amount,
                notes.isEmpty() ? "CR - Payment Received" : notes, userId);
            showInfo("Payment of " + CurrencyUtil.formatRaw(amount) + " recorded for " + c.getName());
            // Runs after the info alert is closed, so the screen updates only once the user has
            // acknowledged the message.
            refresh();
            return null;
        });
        dialog.showAndWait();
    }

    @FXML
    private void recordAdjustment() {
        // Section card styles
        final String caSecStyle = "-fx-background-color:white;-fx-background-radius:10;"
            + "-fx-border-color:#E8ECF0;-fx-border-radius:10;-fx-border-width:1;"
            + "-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";
        final String caLblStyle = "-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:#4A5568;";

        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle("Credit Adjustment");
        dialog.setHeaderText(null);

        GridPane grid = new GridPane();
        grid.setHgap(12); grid.setVgap(10);

        ComboBox<Customer> custCombo = new ComboBox<>();
        // Lists all active customers, not only those with a balance, because an adjustment can add
        // to a zero balance.
        custCombo.getItems().setAll(creditService.findAllActive());
        custCombo.setConverter(new StringConverter<>() {
            @Override public String toString(Customer c) {
                return c == null ? "" : c.getName() + " — " + CurrencyUtil.formatRaw(c.getCreditBalance());
            }
            @Override public Customer fromString(String s) { return null; }
        });
        custCombo.setPrefWidth(300);

        // The chosen text is matched later by its "Reduce" prefix, so renaming these options means
        // updating that check too.
        ComboBox<String> typeCombo = new ComboBox<>();
        typeCombo.getItems().setAll(
            "Reduce balance (write-off / discount)",
            "Add to balance (correction)");
        typeCombo.setValue("Reduce balance (write-off / discount)");

        AmountField amountField = new AmountField(); amountField.setPromptText("Amount");
        TextField reasonField = new TextField(); reasonField.setPromptText("Reason for adjustment");
        reasonField.setPrefWidth(300);

        Label ca1 = new Label("Customer:"); ca1.setStyle(caLblStyle);
        Label ca2 = new Label("Type:");     ca2.setStyle(caLblStyle);
        Label ca3 = new Label("Amount:");   ca3.setStyle(caLblStyle);
        Label ca4 = new Label("Reason:");   ca4.setStyle(caLblStyle);

        grid.add(ca1, 0, 0); grid.add(custCombo, 1, 0);
        grid.add(ca2, 0, 1); grid.add(typeCombo, 1, 1);
        grid.add(ca3, 0, 2); grid.add(amountField, 1, 2);
        grid.add(ca4, 0, 3); grid.add(reasonField, 1, 3);

        // ── Section card ──
        Label caHeader = new Label("Credit Adjustment");
        caHeader.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#1A202C;"
            + "-fx-border-color:transparent transparent #E2E8F0 transparent;-fx-border-width:0 0 1 0;-fx-padding:0 0 4 0;");
        caHeader.setMaxWidth(Double.MAX_VALUE);
        VBox caSection = new VBox(8, caHeader, grid);
        caSection.setStyle(caSecStyle);

        VBox caContent = new VBox(12, caSection);
        caContent.setPadding(new javafx.geometry.Insets(12));
        caContent.setStyle("-fx-background-color:#F0F4F8;");

        ScrollPane caScroll = new ScrollPane(caContent);
        caScroll.setFitToWidth(true);
        caScroll.setStyle("-fx-background-color:#F0F4F8;-fx-border-color:transparent;");
        dialog.getDialogPane().setContent(caScroll);
        dialog.getDialogPane().setStyle("-fx-background-color:#F0F4F8;");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        DialogPane caDbp = dialog.getDialogPane();
        Button caSaveBtn = (Button) caDbp.lookupButton(ButtonType.OK);
        caSaveBtn.setStyle("-fx-background-color:linear-gradient(to bottom,#2ECC71,#27AE60);-fx-text-fill:white;-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");

        dialog.setResultConverter(btn -> {
            if (btn != ButtonType.OK) return null;
            Customer c = custCombo.getValue();
            // The reason must hold non-blank text. It is trimmed before saving.
            if (c == null || reasonField.getText().isBlank()) {
                showAlert("Customer and reason are required."); return null;
            }
            double amount = amountField.getValue();
            if (amount <= 0) { showAlert("Enter a valid amount."); return null; }
            // Sign rule: Reduce sends a negative amount and Add sends a positive one. Example:
            // Reduce 200 sends -200, and Add 200 sends 200.
            boolean reduce = typeCombo.getValue().startsWith("Reduce");
            if (reduce) amount = -amount;
            int userId = SessionManager.getInstance().getCurrentUser().getId();
            creditService.recordAdjustment(c.getId(), amount, reasonField.getText().trim(), userId);
            showInfo("Adjustment recorded.");
            refresh();
            return null;
        });
        dialog.showAndWait();
    }

    // ── Statement HTML ────────────────────────────────────────────
    private String buildStatementHtml(Customer c, List<CreditTransaction> txns) {
        AppConfig cfg = AppConfig.getInstance();
        final String drColor = cfg.ledgerColor("dr", "#E74C3C");
        final String crColor = cfg.ledgerColor("cr", "#27AE60");
        StringBuilder rows = new StringBuilder();
        for (CreditTransaction t : txns) {
            rows.append(String.format("<tr><td style='padding:6px;border-bottom:1px solid #eee;'>%s</td>"
                + "<td style='padding:6px;border-bottom:1px solid #eee;'>%s</td>"
                + "<td style='padding:6px;border-bottom:1px solid #eee;color:%s;text-align:right;'>%s</td>"
                + "<td style='padding:6px;border-bottom:1px solid #eee;color:%s;text-align:right;'>%s</td>"
                + "<td style='padding:6px;border-bottom:1px solid #eee;font-weight:bold;text-align:right;'>%s</td></tr>",
                t.getTransactionDate(), t.getTypeLabel(),
                drColor, t.getDebitDisplay(),
                crColor, t.getCreditDisplay(),
                t.getBalanceDisplay()));
        }
        // Nine %s slots are filled by the arguments in order, and %% gives the literal percent in
        // width:100%. Adding a placeholder needs a new argument at the matching position.
        return String.format("""
            <html><body style="font-family:Arial,sans-serif;color:#333;padding:20px;">
            <div style="background:#1B4332;color:white;padding:16px;border-radius:8px 8px 0 0;">
              <h2 style="margin:0;">%s</h2>
              <p style="margin:4px 0 0;opacity:.8;">Credit Statement / Udhaar Bayan</p>
            </div>
            <div style="background:#f9f9f9;padding:14px;border:1px solid #ddd;border-top:none;margin-bottom:16px;">
              <strong>Customer:</strong> %s &nbsp;&nbsp;
              %s
              <span style="float:right;font-size:18px;color:%s;font-weight:bold;">
                Baqi: %s
              </span>
            </div>
            <table style="width:100%%;border-collapse:collapse;">
              <tr style="background:#1B4332;color:white;">
                <th style="padding:8px;text-align:left;">Date</th>
                <th style="padding:8px;text-align:left;">Type</th>
                <th style="padding:8px;text-align:right;">Udhaar (Dr)</th>
                <th style="padding:8px;text-align:right;">Payment (Cr)</th>
                <th style="padding:8px;text-align:right;">Baqi</th>
              </tr>
              %s
            </table>
            <p style="margin-top:20px;color:#7f8c8d;font-size:11px;">
              Generated by %s | %s | %s
            </p>
            </body></html>
            """,
            cfg.getShopName(),
            LedgerHelper.esc(c.getName()),
            c.getPhone() != null ? "<strong>Phone:</strong> " + LedgerHelper.esc(c.getPhone()) : "",
            drColor, CurrencyUtil.formatRaw(c.getCreditBalance()),
            rows,
            cfg.getShopName(),
            cfg.getShopPhone() != null ? cfg.getShopPhone() : "",
            LocalDate.now()
        );
    }

    // ═══════════════════════════════════════════════════════════════
    //  KHATA LEDGER EDIT/DELETE — sale-linked entries are locked
    // ═══════════════════════════════════════════════════════════════

    /**
     * Edit a manual khata entry. RULE: disabled/blocked for sale-linked entries.
     * Opens an inline edit dialog with amount, debit/credit direction, and description.
     */
    private void editLedgerEntry(CreditTransaction tx) {
        // The permission check runs before the sale-link check, so a user without the permission
        // gets the permission message even for a sale-linked entry.
        if (!SessionManager.getInstance().hasPermission("feature.edit_khata_entry")) {
            new javafx.scene.control.Alert(javafx.scene.control.Alert.AlertType.WARNING,
                "You do not have permission to edit khata entries.").showAndWait(); return; }
        // RULE: block edit for sale-linked entries
        if (tx.getSaleId() != null) { showAlert("Cannot edit — this entry is linked to a sale."); return; }
        // The dialog header, the save call and the reload all use the opened customer, so nothing
        // happens without one.
        if (selectedLedgerCustomer == null) return;

        // Section card styles
        final String eleSecStyle = "-fx-background-color:white;-fx-background-radius:10;"
            + "-fx-border-color:#E8ECF0;-fx-border-radius:10;-fx-border-width:1;"
            + "-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";
        final String eleLblStyle = "-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:#4A5568;";

        javafx.scene.control.Dialog<javafx.scene.control.ButtonType> dialog = new javafx.scene.control.Dialog<>();
        dialog.setTitle("Edit Ledger Entry");
        dialog.setHeaderText(null);
        javafx.scene.layout.GridPane grid = new javafx.scene.layout.GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        AmountField amountField = new AmountField();
        // The amount field shows the absolute value, and the sign appears as the direction.
        // Example: a stored -300 shows 300 with the CR direction.
        amountField.setValue(Math.abs(tx.getAmount()));

        javafx.scene.control.ComboBox<String> dirCombo = new javafx.scene.control.ComboBox<>();
        dirCombo.getItems().setAll("DR — Debit (Customer Owes)", "CR — Credit (Payment Received)");
        // An amount of zero or more maps to DR, so a zero entry opens as a debit.
        dirCombo.setValue(tx.getAmount() >= 0 ? "DR — Debit (Customer Owes)" : "CR — Credit (Payment Received)");

        javafx.scene.control.TextField descField = new javafx.scene.control.TextField(
            tx.getDescription() != null ? tx.getDescription() : "");
        descField.setPrefWidth(300);

        Label el1 = new Label("Amount:");    el1.setStyle(eleLblStyle);
        Label el2 = new Label("Direction:"); el2.setStyle(eleLblStyle);
        Label el3 = new Label("Description:"); el3.setStyle(eleLblStyle);

        grid.add(el1, 0, 0); grid.add(amountField, 1, 0);
        grid.add(el2, 0, 1); grid.add(dirCombo, 1, 1);
        grid.add(el3, 0, 2); grid.add(descField, 1, 2);

        // Party header — bold party name
        Label eleParty = new Label(selectedLedgerCustomer.getName() + " — " + tx.getTransactionDate());
        eleParty.setStyle("-fx-font-weight:bold;-fx-font-size:14px;-fx-text-fill:#1A202C;");

        // ── Section card ──
        Label eleHeader = new Label("Edit Entry");
        eleHeader.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#1A202C;"
            + "-fx-border-color:transparent transparent #E2E8F0 transparent;-fx-border-width:0 0 1 0;-fx-padding:0 0 4 0;");
        eleHeader.setMaxWidth(Double.MAX_VALUE);
        VBox eleSection = new VBox(8, eleHeader, grid);
        eleSection.setStyle(eleSecStyle);

        VBox eleContent = new VBox(12, eleParty, eleSection);
        eleContent.setPadding(new javafx.geometry.Insets(12));
        eleContent.setStyle("-fx-background-color:#F0F4F8;");

        ScrollPane eleScroll = new ScrollPane(eleContent);
        eleScroll.setFitToWidth(true);
        eleScroll.setStyle("-fx-background-color:#F0F4F8;-fx-border-color:transparent;");
        dialog.getDialogPane().setContent(eleScroll);
        dialog.getDialogPane().setStyle("-fx-background-color:#F0F4F8;");
        dialog.getDialogPane().getButtonTypes().addAll(
            javafx.scene.control.ButtonType.OK, javafx.scene.control.ButtonType.CANCEL);
        // Apply custom styles to dialog buttons
        DialogPane eleDbp = dialog.getDialogPane();
        Button eleSaveBtn = (Button) eleDbp.lookupButton(javafx.scene.control.ButtonType.OK);
        eleSaveBtn.setText("Save");
        eleSaveBtn.setStyle("-fx-background-color:linear-gradient(to bottom,#2ECC71,#27AE60);-fx-text-fill:white;-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");

        dialog.showAndWait().ifPresent(btn -> {
            if (btn != javafx.scene.control.ButtonType.OK) return;
            double amount = amountField.getValue();
            if (amount <= 0) { showAlert("Enter a valid amount."); return; }
            boolean isDr = dirCombo.getValue().startsWith("DR");
            // DR keeps the amount positive and CR makes it negative, and the type is written as
            // SALE or PAYMENT to match.
            double signedAmount = isDr ? amount : -amount;
            String type = isDr ? "SALE" : "PAYMENT";
            String desc = descField.getText().trim();
            // A cleared description field keeps the entry's existing description rather than
            // saving an empty one.
            if (desc.isEmpty()) desc = tx.getDescription();

            boolean ok = creditService.updateCreditTransaction(
                tx.getId(), signedAmount, type, desc, selectedLedgerCustomer.getId());
            // The customer is reloaded from CustomerService so the header shows the balance after
            // the update. refresh then updates the cards and the other two tabs.
            if (ok) { openLedgerFor(reloadCustomer(selectedLedgerCustomer)); refresh(); }
            else showAlert("Update failed — entry may be sale-linked.");
        });
    }

    /**
     * Delete a manual khata entry. RULE: disabled/blocked for sale-linked entries.
     * Asks for confirmation showing the entry's description, amount and date before committing.
     */
    private void deleteLedgerEntry(CreditTransaction tx) {
        // Same order of checks as editing: permission first, then sale link, then an opened
        // customer.
        if (!SessionManager.getInstance().hasPermission("feature.delete_khata_entry")) {
            new javafx.scene.control.Alert(javafx.scene.control.Alert.AlertType.WARNING,
                "You do not have permission to delete khata entries.").showAndWait(); return; }
        // RULE: block delete for sale-linked entries
        if (tx.getSaleId() != null) { showAlert("Cannot delete — this entry is linked to a sale."); return; }
        if (selectedLedgerCustomer == null) return;

        // The confirmation shows the stored amount with its sign, as Java prints a double.
        // Example: -300.0.
        javafx.scene.control.Alert confirm = new javafx.scene.control.Alert(
            javafx.scene.control.Alert.AlertType.CONFIRMATION,
            "Delete this entry?\n\n"
            + tx.getDescription() + "\n"
            + "Amount: " + tx.getAmount() + "\n"
            + "Date: " + tx.getTransactionDate() + "\n\n"
            + "This will recalculate the customer balance.",
            javafx.scene.control.ButtonType.YES, javafx.scene.control.ButtonType.NO);
        confirm.setTitle("Delete Ledger Entry");
        confirm.setHeaderText("Confirm Deletion");
        confirm.showAndWait().ifPresent(btn -> {
            if (btn != javafx.scene.control.ButtonType.YES) return;
            boolean ok = creditService.deleteCreditTransaction(tx.getId(), selectedLedgerCustomer.getId());
            // Same reload-then-refresh sequence as a successful edit.
            if (ok) { openLedgerFor(reloadCustomer(selectedLedgerCustomer)); refresh(); }
            else showAlert("Delete failed — entry may be sale-linked.");
        });
    }

    /**
     * Falls back to the passed-in object when findById returns null, so openLedgerFor always
     * receives a customer.
     */
    private Customer reloadCustomer(Customer c) {
        Customer fresh = new CustomerService().findById(c.getId());
        return fresh != null ? fresh : c;
    }

    // ── CSV field escaping ────────────────────────────────────────
    private String csvEsc(String s) {
        // Null becomes an empty field. A value that holds a comma, a quote or a newline is wrapped
        // in quotes with inner quotes doubled. Example: a"b,c becomes "a""b,c".
        if (s == null) return "";
        if (s.contains(",") || s.contains("\"") || s.contains("\n"))
            return "\"" + s.replace("\"", "\"\"") + "\"";
        return s;
    }

    private void showAlert(String msg) {
        // Modal warning that blocks until the user closes it. Callers in result converters and
        // listeners depend on it pausing before they continue.
        new Alert(Alert.AlertType.WARNING, msg, ButtonType.OK).showAndWait();
    }

    private void showInfo(String msg) {
        // Modal information alert. Like showAlert, it blocks until closed, so a refresh that
        // follows it runs afterwards.
        new Alert(Alert.AlertType.INFORMATION, msg, ButtonType.OK).showAndWait();
    }
}
