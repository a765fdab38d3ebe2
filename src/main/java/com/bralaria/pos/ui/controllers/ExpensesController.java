/*
 * Drives an expenses screen that loads expense records for a date range, category and status,
 * narrows them in memory by a search term and audit filters, and shows them in a table with
 * summary totals. initialize fills the filter boxes, sets the current month as the range, builds
 * the table and calls refresh. refresh queries ExpenseService into currentList, then applySearch
 * pushes the visible subset to the table and refreshCards queries per-status sums. Row actions and
 * the add dialog save through the service and then call refresh again. Print, PDF and Excel output
 * all read the table's current items, so they reflect both the filters and the search text.
 */
package com.bralaria.pos.ui.controllers;

import com.bralaria.pos.app.SessionManager;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.i18n.I18n;
import com.bralaria.pos.model.Expense;
import com.bralaria.pos.service.ExpenseService;
import com.bralaria.pos.service.LookupService;
import com.bralaria.pos.util.AuditColumnHelper;
import com.bralaria.pos.util.CurrencyUtil;
import com.bralaria.pos.util.DateFormatUtil;
import com.bralaria.pos.util.DateTimePickerHelper;
import com.bralaria.pos.util.DialogHelper;
import com.bralaria.pos.util.IconHelper;
import com.bralaria.pos.util.LedgerHelper;
import com.bralaria.pos.util.PdfTableExporter;
import com.bralaria.pos.util.ShortcutAware;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.print.PrinterJob;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Implements ShortcutAware so the new, search and print shortcuts map to addExpense, focusing the
 * search box, and printExpenses.
 */
public class ExpensesController implements ShortcutAware {

    private static final Logger LOG = Logger.getLogger(ExpensesController.class.getName());

    @FXML private Label pageTitle;
    @FXML private Label pageSubtitle;
    @FXML private Button btnAddExpense;
    @FXML private Button btnPrint;
    @FXML private Button btnExportPdf;
    @FXML private Button btnExportExcel;
    @FXML private Label lblCardTotal;
    @FXML private Label lblCardPaid;
    @FXML private Label lblCardPending;
    @FXML private Label lblCardCancelled;
    @FXML private Label cardTotal;
    @FXML private Label cardPaid;
    @FXML private Label cardPending;
    @FXML private Label cardCancelled;
    @FXML private Label statusLabel;
    @FXML private Label lblFrom;
    @FXML private Label lblTo;
    @FXML private Label lblCategory;
    @FXML private Label lblStatus;
    @FXML private Button btnFilter;
    @FXML private Button btnReset;
    @FXML private DatePicker fromDate;
    @FXML private DatePicker toDate;
    @FXML private ComboBox<String> categoryFilter;
    @FXML private ComboBox<String> statusFilter;
    @FXML private TextField searchField;
    @FXML private TableView<Expense> expensesTable;
    @FXML private TableColumn<Expense, Integer> colId;
    @FXML private TableColumn<Expense, String> colDate, colTitle, colCategory, colStatus, colPayment, colNotes, colActions;
    @FXML private TableColumn<Expense, Double> colAmount;

    /**
     * Choices for the status filter; "ALL" is the value that both initialize and resetFilter
     * select, and it is passed to findAll as chosen.
     */
    private static final String[] STATUSES = {"ALL", "PENDING", "PAID", "CANCELLED"};

    /**
     * One service instance per controller, used for every query, save, status change and delete on
     * this screen.
     */
    private final ExpenseService expenseService = new ExpenseService();
    /**
     * Last result of findAll for the chosen filters; applySearch filters this list without going
     * back to the service, so typing a search term costs no query.
     */
    private List<Expense> currentList;
    /**
     * Created in setupTable; applySearch checks it for null because it also runs as the helper's
     * change callback.
     */
    private AuditColumnHelper<Expense> auditHelper;

    @FXML
    public void initialize() {
        // Labels are set now and again on every language change through the listener, so each
        // visible text is kept in applyI18n only.
        applyI18n();
        I18n.getInstance().addChangeListener(this::applyI18n);

        // Category filter - merge lookup + DB
        Set<String> catSet = new LinkedHashSet<>();
        catSet.addAll(LookupService.getInstance().getValues("lookup.expense_categories"));
        catSet.addAll(expenseService.findDistinctCategories());
        List<String> cats = new ArrayList<>();
        cats.add("ALL");
        cats.addAll(catSet);
        categoryFilter.getItems().setAll(cats);
        categoryFilter.setValue("ALL");
        statusFilter.getItems().setAll(STATUSES);
        statusFilter.setValue("ALL");

        // The shared date format is applied to both pickers before their values are set.
        DateFormatUtil.applyToDatePickers(fromDate, toDate);

        // The default range is the whole current month, from day 1 through the last day as
        // YearMonth works it out, e.g. day 28 or 29 for February.
        YearMonth now = YearMonth.now();
        fromDate.setValue(now.atDay(1));
        toDate.setValue(now.atEndOfMonth());

        // setupTable must run before refresh, because refresh ends in applySearch, which relies on
        // the table's cell factories and the audit helper being in place.
        setupTable();
        refresh();
    }

    /**
     * The second argument of each i18n.get is the text used when the key has no translation.
     */
    private void applyI18n() {
        I18n i18n = I18n.getInstance();
        pageTitle.setText(i18n.get("expenses.title", "Expenses"));
        pageSubtitle.setText(i18n.get("expenses.subtitle", "Track and manage shop expenses"));
        btnAddExpense.setText(i18n.get("expenses.addBtn", "+ Add Expense"));
        lblCardTotal.setText(i18n.get("expenses.card.total", "THIS MONTH - TOTAL"));
        lblCardPaid.setText(i18n.get("expenses.card.paid", "PAID"));
        lblCardPending.setText(i18n.get("expenses.card.pending", "PENDING"));
        lblCardCancelled.setText(i18n.get("expenses.card.cancelled", "CANCELLED"));
        lblFrom.setText(i18n.get("expenses.from", "From:"));
        lblTo.setText(i18n.get("expenses.to", "To:"));
        lblCategory.setText(i18n.get("expenses.category", "Category:"));
        lblStatus.setText(i18n.get("expenses.status", "Status:"));
        btnFilter.setText(i18n.get("expenses.filter", "Filter"));
        btnReset.setText(i18n.get("expenses.reset", "Reset"));
        searchField.setPromptText(i18n.get("expenses.searchHint", "Search title..."));

        colId.setText(i18n.get("expenses.col.id", "#"));
        colDate.setText(i18n.get("expenses.col.date", "Date"));
        colTitle.setText(i18n.get("expenses.col.title", "Title"));
        colCategory.setText(i18n.get("expenses.col.category", "Category"));
        colAmount.setText(i18n.get("expenses.col.amount", "Amount"));
        colStatus.setText(i18n.get("expenses.col.status", "Status"));
        colPayment.setText(i18n.get("expenses.col.payment", "Payment"));
        colNotes.setText(i18n.get("expenses.col.notes", "Notes"));
        colActions.setText(i18n.get("expenses.col.actions", "Actions"));

        expensesTable.setPlaceholder(new Label(i18n.get("expenses.noData",
                "No expenses found. Click '+ Add Expense' to get started.")));

        btnAddExpense.setTooltip(LedgerHelper.tip("tip.exp.add", "Add a new expense record"));
        // Each button icon is given to IconHelper as an SVG path string.
        IconHelper.setButtonIcon(btnPrint, "M19 8H5c-1.7 0-3 1.3-3 3v6h4v4h12v-4h4v-6c0-1.7-1.3-3-3-3zm-3 11H8v-5h8v5zm3-7c-.6 0-1-.4-1-1s.4-1 1-1 1 .4 1 1-.4 1-1 1zm-1-9H6v4h12V3z");
        IconHelper.setButtonIcon(btnExportPdf, "M14 2H6c-1.1 0-2 .9-2 2v16c0 1.1.9 2 2 2h12c1.1 0 2-.9 2-2V8l-6-6zm-1 2l5 5h-5V4zM6 20V4h6v7h6v9H6z");
        IconHelper.setButtonIcon(btnExportExcel, "M19 3H5c-1.1 0-2 .9-2 2v14c0 1.1.9 2 2 2h14c1.1 0 2-.9 2-2V5c0-1.1-.9-2-2-2zm-2.8 13.4L14 13.7l-2.2 2.7H9.7l3.1-3.9L9.8 8.6h2.1l2 2.7 2.2-2.7h2.1l-3.2 3.9 3.2 3.9h-2z");
        btnPrint.setTooltip(LedgerHelper.tip("tip.exp.print", "Print expense report"));
        btnExportPdf.setTooltip(LedgerHelper.tip("tip.exp.pdf", "Export as PDF"));
        btnExportExcel.setTooltip(LedgerHelper.tip("tip.exp.excel", "Export as Excel"));
        btnFilter.setTooltip(LedgerHelper.tip("tip.filter", "Apply filter"));
        btnReset.setTooltip(LedgerHelper.tip("tip.reset", "Clear all filters"));
        // Tooltips go on each card value's parent so that hovering anywhere on the card shows
        // them.
        Tooltip.install(cardTotal.getParent(), LedgerHelper.tip("tip.exp.cardTotal", "Total expenses for the selected period"));
        Tooltip.install(cardPaid.getParent(), LedgerHelper.tip("tip.exp.cardPaid", "Amount already paid out"));
        Tooltip.install(cardPending.getParent(), LedgerHelper.tip("tip.exp.cardPending", "Expenses awaiting payment"));
        Tooltip.install(cardCancelled.getParent(), LedgerHelper.tip("tip.exp.cardCancelled", "Cancelled expense records"));
    }

    /**
     * Needs a logged-in user; the id is passed on saves and status changes as the acting user.
     */
    private int userId() { return SessionManager.getInstance().getCurrentUser().getId(); }

    /**
     * Columns are bound to Expense properties by name through PropertyValueFactory, so these
     * strings must match the Expense getter names.
     */
    private void setupTable() {
        colId.setCellValueFactory(new PropertyValueFactory<>("id"));
        colDate.setCellValueFactory(new PropertyValueFactory<>("expenseDate"));
        colDate.setCellFactory(DateFormatUtil.dateCellFactory());
        colTitle.setCellValueFactory(new PropertyValueFactory<>("title"));
        colCategory.setCellValueFactory(new PropertyValueFactory<>("category"));
        colPayment.setCellValueFactory(new PropertyValueFactory<>("paymentMethod"));
        colNotes.setCellValueFactory(new PropertyValueFactory<>("notes"));

        colAmount.setCellValueFactory(new PropertyValueFactory<>("amount"));
        // Amounts are shown through CurrencyUtil while the cell value stays a Double, so sorting
        // on the column compares numbers.
        colAmount.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(Double v, boolean empty) {
                super.updateItem(v, empty);
                // Empty rows and null amounts show no text.
                setText(empty || v == null ? null : CurrencyUtil.format(v));
            }
        });

        colStatus.setCellValueFactory(new PropertyValueFactory<>("status"));
        // Table cells are reused across rows, so each update first strips the three status classes
        // a previous row may have added, then adds the class for this row's status; any other
        // status gets cell-muted.
        colStatus.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(String v, boolean empty) {
                super.updateItem(v, empty);
                getStyleClass().removeAll("cell-green-bold", "cell-orange-bold", "cell-red");
                if (empty || v == null) { setText(null); return; }
                setText(v);
                getStyleClass().add(switch (v) {
                    case "PAID"      -> "cell-green-bold";
                    case "PENDING"   -> "cell-orange-bold";
                    case "CANCELLED" -> "cell-red";
                    default          -> "cell-muted";
                });
            }
        });

        // The column has no value factory, so the item passed in is unused; each cell instead
        // reads its Expense from the table items by its own index.
        colActions.setCellFactory(col -> new TableCell<>() {
            // The buttons are built once per cell and reused on every update, and their handlers
            // look up the row at click time, so they act on whatever row the cell shows then.
            private final Button btnEdit = new Button("Edit");
            private final Button btnPaid = new Button("Paid");
            private final Button btnDelete = new Button("Delete");
            {
                btnEdit.setStyle("-fx-font-size:11px;");
                btnEdit.setTooltip(LedgerHelper.tip("tip.exp.edit", "Edit expense details"));
                btnPaid.setStyle("-fx-font-size:11px;-fx-text-fill:#27ae60;");
                btnPaid.setTooltip(LedgerHelper.tip("tip.exp.paid", "Mark expense as paid"));
                btnDelete.setStyle("-fx-font-size:11px;-fx-text-fill:#e74c3c;");
                btnDelete.setTooltip(LedgerHelper.tip("tip.exp.delete", "Delete expense record"));
                btnEdit.setOnAction(e -> {
                    Expense exp = getTableView().getItems().get(getIndex());
                    // The dialog calls back with the edited expense; saving and then refresh
                    // reloads the list and the cards from the service.
                    DialogHelper.showExpenseDialog(exp, updated -> {
                        expenseService.save(updated, userId()); refresh();
                    });
                });
                btnPaid.setOnAction(e -> {
                    Expense exp = getTableView().getItems().get(getIndex());
                    // Marks the row PAID directly, with no confirmation, then reloads.
                    expenseService.updateStatus(exp.getId(), "PAID", userId()); refresh();
                });
                btnDelete.setOnAction(e -> {
                    Expense exp = getTableView().getItems().get(getIndex());
                    Alert a = new Alert(Alert.AlertType.CONFIRMATION,
                            "Delete expense: " + exp.getTitle() + "?", ButtonType.OK, ButtonType.CANCEL);
                    // Deletes only when the user presses OK; Cancel or closing the dialog leaves
                    // the record.
                    a.showAndWait().filter(b -> b == ButtonType.OK).ifPresent(b -> {
                        expenseService.delete(exp.getId()); refresh();
                    });
                });
            }
            @Override protected void updateItem(String s, boolean empty) {
                super.updateItem(s, empty);
                if (empty) { setGraphic(null); return; }
                Expense exp = getTableView().getItems().get(getIndex());
                // The order is Edit then Delete; for a row that is neither PAID nor CANCELLED,
                // Paid is inserted at index 1, giving Edit, Paid, Delete for a PENDING row.
                HBox box = new HBox(4, btnEdit, btnDelete);
                if (!"PAID".equals(exp.getStatus()) && !"CANCELLED".equals(exp.getStatus()))
                    box.getChildren().add(1, btnPaid);
                setGraphic(box);
            }
        });

        // The audit helper reads created and updated times and names from each expense and calls
        // applySearch when its own controls change, so audit filtering stacks with the search
        // term.
        auditHelper = new AuditColumnHelper<>(
                Expense::getCreatedAt, Expense::getCreatedByName,
                Expense::getUpdatedAt, Expense::getUpdatedByName, this::applySearch);
        auditHelper.install(expensesTable);
        // The audit controls are added only when the search field sits directly in an HBox, which
        // is taken as the filter bar.
        if (searchField.getParent() instanceof HBox filterBar) auditHelper.addControls(filterBar);
        expensesTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
    }

    /**
     * An unset start date falls back to 2000-01-01 and an unset end date to today, so a cleared
     * picker widens the range instead of blocking the query.
     */
    private void refresh() {
        String from = DateTimePickerHelper.getDate(fromDate) != null ? fromDate.getValue().toString() : "2000-01-01";
        String to = DateTimePickerHelper.getDate(toDate) != null ? toDate.getValue().toString() : LocalDate.now().toString();
        String cat = categoryFilter.getValue();
        String stat = statusFilter.getValue();

        // Category and status go to findAll as chosen, including "ALL".
        currentList = expenseService.findAll(from, to, cat, stat);
        applySearch();
        // The cards are computed from the date range only, so the category, status and search
        // filters do not change them, unlike the table and the printed or exported totals.
        refreshCards(from, to);
    }

    private void applySearch() {
        // The term is trimmed and lowercased; an empty term shows currentList as it is.
        String term = searchField != null ? searchField.getText().trim().toLowerCase() : "";
        // Matches case-insensitively on title or notes; null notes are skipped, while the title is
        // read directly.
        List<Expense> filtered = term.isEmpty() ? currentList :
                currentList.stream()
                        .filter(e -> e.getTitle().toLowerCase().contains(term)
                                || (e.getNotes() != null && e.getNotes().toLowerCase().contains(term)))
                        .toList();
        if (auditHelper != null) filtered = filtered.stream().filter(auditHelper::matches).toList();
        // setAll replaces the table contents, and the status line counts the rows left after both
        // search and audit filtering.
        expensesTable.getItems().setAll(filtered);
        statusLabel.setText("Showing " + filtered.size() + " expense(s)");
    }

    private void refreshCards(String from, String to) {
        // A null status asks the service for the sum over all statuses, which fills the total
        // card.
        double total = expenseService.sumByStatus(from, to, null);
        double paid = expenseService.sumByStatus(from, to, "PAID");
        double pending = expenseService.sumByStatus(from, to, "PENDING");
        double cancelled = expenseService.sumByStatus(from, to, "CANCELLED");

        cardTotal.setText(CurrencyUtil.format(total));
        cardPaid.setText(CurrencyUtil.format(paid));
        cardPending.setText(CurrencyUtil.format(pending));
        cardCancelled.setText(CurrencyUtil.format(cancelled));
    }

    /**
     * A null expense opens the dialog for a new record; the callback saves it as the current user
     * and reloads.
     */
    @FXML private void addExpense() {
        DialogHelper.showExpenseDialog(null, e -> {
            expenseService.save(e, userId()); refresh();
        });
    }

    @FXML private void applyFilter() { refresh(); }

    /**
     * Restores the same defaults as initialize, clears the search text, and reloads.
     */
    @FXML private void resetFilter() {
        YearMonth now = YearMonth.now();
        fromDate.setValue(now.atDay(1));
        toDate.setValue(now.atEndOfMonth());
        categoryFilter.setValue("ALL");
        statusFilter.setValue("ALL");
        searchField.clear();
        refresh();
    }

    /**
     * Reapplies only the in-memory search, with no new query.
     */
    @FXML private void searchExpenses() { applySearch(); }

    // ---- Print ----
    private String buildExpensesHtml() {
        // Builds a standalone HTML report of the rows currently in the table, for printing through
        // a WebView.
        AppConfig cfg = AppConfig.getInstance();
        // Unset dates print as empty text in the period line, not as the fallbacks refresh uses.
        String from = DateTimePickerHelper.getDate(fromDate) != null ? fromDate.getValue().toString() : "";
        String to = DateTimePickerHelper.getDate(toDate) != null ? toDate.getValue().toString() : "";

        // Calculate summaries from table items
        var items = expensesTable.getItems();
        // The summaries come from the visible rows, so they follow the category, status, search
        // and audit filters. The total includes cancelled rows, and only PAID and PENDING get
        // their own card.
        double total = items.stream().mapToDouble(Expense::getAmount).sum();
        double paid = items.stream().filter(e -> "PAID".equals(e.getStatus())).mapToDouble(Expense::getAmount).sum();
        double pending = items.stream().filter(e -> "PENDING".equals(e.getStatus())).mapToDouble(Expense::getAmount).sum();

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
        // Status styles
        sb.append(".status-paid{background:#000;color:#fff;font-weight:bold;padding:2px 6px;border-radius:3px;display:inline-block;}");
        sb.append(".status-pending{background:#fff;color:#000;font-weight:bold;border:2px solid #000;padding:2px 6px;border-radius:3px;display:inline-block;}");
        sb.append(".status-cancelled{border:2px dashed #000;text-decoration:line-through;padding:2px 6px;border-radius:3px;display:inline-block;color:#000;}");
        sb.append(".totals-row td{background:#000;color:#fff;font-weight:bold;border:1px solid #000;}");
        sb.append(".footer{text-align:center;border-top:2px solid #000;margin-top:12px;padding-top:8px;font-size:9px;color:#333;}");
        sb.append("</style></head><body>");

        // Header
        sb.append("<div class='header'>");
        // The shop name, address, phone and the row text all pass through esc before entering the
        // markup.
        sb.append("<div class='shop-name'>").append(esc(cfg.getShopName())).append("</div>");
        sb.append("<div style='font-size:10px;color:#333;'>").append(esc(cfg.getShopAddress())).append(" | ").append(esc(cfg.getShopPhone())).append("</div>");
        sb.append("<div class='report-title'>Expense Report</div>");
        sb.append("<div class='period'>Period: ").append(from).append(" to ").append(to).append("</div>");
        sb.append("</div>");

        // Summary Cards
        sb.append("<div class='summary'>");
        sb.append("<div class='sum-card'><div class='sum-val'>").append(CurrencyUtil.format(total)).append("</div><div class='sum-lbl'>TOTAL</div></div>");
        sb.append("<div class='sum-card'><div class='sum-val'>").append(CurrencyUtil.format(paid)).append("</div><div class='sum-lbl'>PAID</div></div>");
        sb.append("<div class='sum-card'><div class='sum-val'>").append(CurrencyUtil.format(pending)).append("</div><div class='sum-lbl'>PENDING</div></div>");
        sb.append("</div>");

        // Table
        sb.append("<table><thead><tr>");
        sb.append("<th>#</th><th>Date</th><th>Title</th><th>Category</th><th>Amount</th><th>Status</th><th>Payment</th><th>Notes</th>");
        sb.append("</tr></thead><tbody>");

        // Row numbers start at 1 and follow the table order, not the expense id.
        int idx = 1;
        for (Expense e : items) {
            // Known statuses get a styled badge; any other value is escaped and shown as plain
            // text.
            String statusHtml = switch (e.getStatus()) {
                case "PAID" -> "<span class='status-paid'>PAID</span>";
                case "PENDING" -> "<span class='status-pending'>PENDING</span>";
                case "CANCELLED" -> "<span class='status-cancelled'>CANCELLED</span>";
                default -> esc(e.getStatus());
            };
            sb.append("<tr>")
                    .append("<td>").append(idx++).append("</td>")
                    .append("<td>").append(esc(e.getExpenseDate())).append("</td>")
                    .append("<td>").append(esc(e.getTitle())).append("</td>")
                    .append("<td>").append(esc(e.getCategory())).append("</td>")
                    .append("<td class='amt'>").append(CurrencyUtil.format(e.getAmount())).append("</td>")
                    .append("<td>").append(statusHtml).append("</td>")
                    .append("<td>").append(esc(e.getPaymentMethod())).append("</td>")
                    .append("<td>").append(esc(e.getNotes() != null ? e.getNotes() : "")).append("</td>")
                    .append("</tr>");
        }

        // Totals
        sb.append("</tbody><tfoot><tr class='totals-row'>");
        // The first four columns span the TOTAL label so the sum sits under Amount; the last three
        // are spanned empty.
        sb.append("<td colspan='4' style='text-align:right;'>TOTAL</td>");
        sb.append("<td class='amt'>").append(CurrencyUtil.format(total)).append("</td>");
        sb.append("<td colspan='3'></td>");
        sb.append("</tr></tfoot></table>");

        // Footer
        sb.append("<div class='footer'>BillKaro By Example Software &bull; WA: +00 000 0000000 &bull; Generated: ").append(LocalDate.now()).append("</div>");
        sb.append("</body></html>");
        return sb.toString();
    }

    /**
     * Only shows a message when the table is empty, so an empty report is never printed.
     */
    @FXML private void printExpenses() {
        if (expensesTable.getItems().isEmpty()) {
            showInfo("No expenses to print. Apply a filter first."); return; }
        String html = buildExpensesHtml();
        // The page is loaded into a fresh WebView, and printing waits until the load worker
        // reports success so that a fully loaded page is printed.
        Platform.runLater(() -> {
            WebView wv = new WebView();
            WebEngine we = wv.getEngine();
            we.loadContent(html);
            // A one-element array lets the listener lambda record that it has already acted; later
            // state changes, including those caused by load(null), are then ignored.
            boolean[] done = {false};
            we.getLoadWorker().stateProperty().addListener((obs, old, val) -> {
                if (done[0]) return;
                if (val == Worker.State.FAILED) {
                    done[0] = true;
                    we.load(null);
                    LOG.warning("WebView load failed for print");
                } else if (val == Worker.State.SUCCEEDED) {
                    done[0] = true;
                    // createPrinterJob can return null, and the user may cancel the print dialog;
                    // either way nothing is printed.
                    PrinterJob job = PrinterJob.createPrinterJob();
                    // The table's window becomes the owner of the print dialog.
                    Stage owner = (Stage) expensesTable.getScene().getWindow();
                    if (job != null && job.showPrintDialog(owner)) {
                        we.print(job);
                        job.endJob();
                    }
                    // Loading null empties the engine after printing or cancelling.
                    we.load(null); // release resources
                }
            });
        });
    }

    // ---- Export ----
    @FXML private void exportPdf() {
        // Export needs the export-expenses permission; without it a warning shows and nothing is
        // written.
        if (!SessionManager.getInstance().hasPermission("feature.export_expenses")) {
            new Alert(Alert.AlertType.WARNING, "You do not have permission to export data.").showAndWait();
            return;
        }
        if (expensesTable.getItems().isEmpty()) {
            showInfo("No expenses to export. Apply a filter first."); return; }
        // Unset dates become "all", so a fully open range suggests the file name
        // Expenses_all_to_all.pdf.
        String from = DateTimePickerHelper.getDate(fromDate) != null ? fromDate.getValue().toString() : "all";
        String to = DateTimePickerHelper.getDate(toDate) != null ? toDate.getValue().toString() : "all";

        FileChooser fc = new FileChooser();
        fc.setTitle("Save Expenses Report as PDF");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF Files", "*.pdf"));
        fc.setInitialFileName("Expenses_" + from + "_to_" + to + ".pdf");
        Stage owner = (Stage) expensesTable.getScene().getWindow();
        File file = fc.showSaveDialog(owner);
        // A null file means the user cancelled the save dialog.
        if (file == null) return;

        var items = expensesTable.getItems();
        // Totals are taken from the visible rows, matching the printed report rather than the
        // cards.
        double totalAll = items.stream().mapToDouble(Expense::getAmount).sum();
        double totalPaid = items.stream().filter(e -> "PAID".equals(e.getStatus())).mapToDouble(Expense::getAmount).sum();
        double totalPending = items.stream().filter(e -> "PENDING".equals(e.getStatus())).mapToDouble(Expense::getAmount).sum();

        AppConfig cfg = AppConfig.getInstance();
        // Address and phone are read with empty defaults, so a missing setting leaves that header
        // text blank instead of failing.
        PdfTableExporter pdf = new PdfTableExporter()
                .shopHeader(cfg.getShopName(), cfg.get("shop.address",""), cfg.get("shop.phone",""))
                .title("Expenses Report")
                .subtitle("Period: " + from + " to " + to + " | " + items.size() + " records");

        pdf.addStatRow("Total Expenses", CurrencyUtil.format(totalAll),
                "Paid", CurrencyUtil.format(totalPaid));
        pdf.addStatRow("Pending", CurrencyUtil.format(totalPending),
                "Records", String.valueOf(items.size()));

        // Seven headers and seven widths; each addRow below must pass its values in this same
        // order, which differs from the table's column order.
        pdf.beginSection("Expenses",
                new String[]{"Title", "Category", "Amount", "Status", "Payment", "Date", "Notes"},
                new float[]{100, 70, 60, 55, 55, 62, 123});

        for (Expense e : items) {
            pdf.addRow(e.getTitle(), e.getCategory(), CurrencyUtil.format(e.getAmount()),
                    e.getStatus(), e.getPaymentMethod(),
                    e.getExpenseDate() != null ? e.getExpenseDate() : "",
                    e.getNotes() != null ? e.getNotes() : "");
        }

        // Writing happens through exportAsync; the success message or the error text is shown from
        // its callbacks.
        pdf.exportAsync(file,
                () -> showInfo("PDF saved: " + file.getName() + " (" + items.size() + " records)"),
                err -> showError("PDF export failed: " + err));
    }

    @FXML private void exportExcel() {
        if (!SessionManager.getInstance().hasPermission("feature.export_expenses")) {
            new Alert(Alert.AlertType.WARNING, "You do not have permission to export data.").showAndWait();
            return;
        }
        if (expensesTable.getItems().isEmpty()) {
            showInfo("No expenses to export. Apply a filter first."); return; }
        String from = DateTimePickerHelper.getDate(fromDate) != null ? fromDate.getValue().toString() : "all";
        String to = DateTimePickerHelper.getDate(toDate) != null ? toDate.getValue().toString() : "all";

        FileChooser fc = new FileChooser();
        fc.setTitle("Save Expenses as Excel");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Excel Files", "*.xlsx"));
        fc.setInitialFileName("Expenses_" + from + "_to_" + to + ".xlsx");
        Stage owner = (Stage) expensesTable.getScene().getWindow();
        File file = fc.showSaveDialog(owner);
        if (file == null) return;

        // try-with-resources closes the workbook whether writing succeeds or fails.
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            XSSFSheet sheet = wb.createSheet("Expenses");

            XSSFCellStyle headerStyle = wb.createCellStyle();
            XSSFFont headerFont = wb.createFont();
            headerFont.setBold(true);
            headerFont.setColor(IndexedColors.WHITE.getIndex());
            headerStyle.setFont(headerFont);
            headerStyle.setFillForegroundColor(IndexedColors.DARK_GREEN.getIndex());
            headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

            // Header row 0 uses the on-screen column order, with # as a 1-based row counter.
            String[] headers = {"#", "Date", "Title", "Category", "Amount", "Status", "Payment", "Notes"};
            XSSFRow headerRow = sheet.createRow(0);
            for (int i = 0; i < headers.length; i++) {
                XSSFCell cell = headerRow.createCell(i);
                cell.setCellValue(headers[i]);
                cell.setCellStyle(headerStyle);
            }

            List<Expense> items = expensesTable.getItems();
            for (int i = 0; i < items.size(); i++) {
                Expense e = items.get(i);
                // Data rows start at index 1 under the header; with 3 expenses they fill rows 1 to
                // 3.
                XSSFRow row = sheet.createRow(i + 1);
                row.createCell(0).setCellValue(i + 1);
                row.createCell(1).setCellValue(e.getExpenseDate());
                row.createCell(2).setCellValue(e.getTitle());
                row.createCell(3).setCellValue(e.getCategory());
                // The amount is written as a number, not as formatted text, so spreadsheet
                // formulas can sum it.
                row.createCell(4).setCellValue(e.getAmount());
                row.createCell(5).setCellValue(e.getStatus());
                row.createCell(6).setCellValue(e.getPaymentMethod());
                row.createCell(7).setCellValue(e.getNotes() != null ? e.getNotes() : "");
            }

            // Totals row
            XSSFRow sumRow = sheet.createRow(items.size() + 2);
            sumRow.createCell(3).setCellValue("TOTAL:");
            // The sum covers every table row, cancelled ones included.
            sumRow.createCell(4).setCellValue(items.stream().mapToDouble(Expense::getAmount).sum());

            // Sizing runs after all rows exist so that widths fit the longest value in each
            // column.
            for (int i = 0; i < headers.length; i++) sheet.autoSizeColumn(i);

            try (FileOutputStream fos = new FileOutputStream(file)) {
                wb.write(fos);
            }
            LOG.info("Expenses Excel exported: " + file.getName());
            showInfo("Excel saved: " + file.getName());
        } catch (Exception e) {
            LOG.warning("Excel export error: " + e.getMessage());
            showError("Excel export failed: " + e.getMessage());
        }
    }

    /**
     * showAndWait blocks until the user closes the dialog.
     */
    private void showInfo(String msg) {
        new Alert(Alert.AlertType.INFORMATION, msg, ButtonType.OK).showAndWait();
    }

    private void showError(String msg) {
        new Alert(Alert.AlertType.ERROR, msg, ButtonType.OK).showAndWait();
    }

    /**
     * Null becomes an empty string. The ampersand is replaced first so the entities added next are
     * not escaped again: "A<B" becomes "A&lt;B", whereas replacing & last would turn it into
     * "A&amp;lt;B".
     */
    private static String esc(String s) {
        if (s == null) return "";
        return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");
    }

    @Override public void onShortcutNew() { addExpense(); }
    /**
     * The search shortcut only moves the focus; filtering happens through searchExpenses.
     */
    @Override public void onShortcutSearch() { searchField.requestFocus(); }
    @Override public void onShortcutPrint() { printExpenses(); }
}
