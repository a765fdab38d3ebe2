package com.bralaria.pos.ui.controllers;

import com.bralaria.pos.service.ReportService;
import com.bralaria.pos.util.CurrencyUtil;
import com.bralaria.pos.util.DateFormatUtil;
import com.bralaria.pos.util.DateTimePickerHelper;
import com.bralaria.pos.util.QtyUtil;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.logging.Logger;

import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * Reports page: what ReportService computes for the chosen period — sales by day and by month,
 * top products and customers, payment methods and channels, taxes, product profit, expenses by
 * category, and what customers owe the shop and the shop owes its suppliers.
 */
public class ReportsController {

    private static final Logger LOG = Logger.getLogger(ReportsController.class.getName());

    /** Rows shown in the top products, top customers and product profit tables. */
    private static final int TOP_LIMIT = 10;

    @FXML private DatePicker fromDate, toDate;
    @FXML private Label lblTotalSales, lblProfit, lblProfitDetail, lblExpenses;
    @FXML private Label lblReceivable, lblReceivableDetail, lblPayable, lblPayableDetail;
    @FXML private TableView<Object[]> dailyTable, monthlyTable, productsTable, customersTable;
    @FXML private TableView<Object[]> methodsTable, channelsTable, taxTable, expenseTable, profitTable;

    private final ReportService reportService = new ReportService();

    @FXML
    public void initialize() {
        DateFormatUtil.applyToDatePickers(fromDate, toDate);
        // The page opens on the current month, from the first up to today.
        LocalDate today = LocalDate.now();
        fromDate.setValue(today.withDayOfMonth(1));
        toDate.setValue(today);
        loadReport();
    }

    /** Reloads every figure for the period in the pickers; nothing changes while one is empty. */
    @FXML
    private void loadReport() {
        // Both pickers need a date. With either one empty, the page keeps the figures already
        // shown.
        if (DateTimePickerHelper.getDate(fromDate) == null || DateTimePickerHelper.getDate(toDate) == null)
            return;
        // LocalDate.toString gives ISO yyyy-MM-dd, which the service receives and the month filter
        // below slices.
        String from = fromDate.getValue().toString();
        String to = toDate.getValue().toString();
        LOG.fine(() -> "Loading reports for " + from + " to " + to);

        List<Object[]> daily = reportService.getDailySales(from, to);
        // Column 1 of each daily row is the day's amount, and the total is their sum over the
        // period.
        lblTotalSales.setText(money(sum(daily, 1)));
        fill(dailyTable, daily, "tm", "Date", "Sales");

        // getMonthlySales counts whole months back from today, so it is asked for every month
        // since the period's first one and the months after the period are dropped.
        long monthsBack = ChronoUnit.MONTHS.between(YearMonth.from(fromDate.getValue()), YearMonth.now()) + 1;
        // yyyy-MM-dd cut to yyyy-MM. The text has a fixed width, so compareTo orders months
        // correctly.
        String firstMonth = from.substring(0, 7), lastMonth = to.substring(0, 7);
        List<Object[]> monthly = reportService.getMonthlySales((int) Math.max(monthsBack, 1)).stream()
                .filter(r -> r[0].toString().compareTo(firstMonth) >= 0 && r[0].toString().compareTo(lastMonth) <= 0)
                .toList();
        fill(monthlyTable, monthly, "tm", "Month", "Sales");

        fill(productsTable, reportService.getTopProducts(from, to, TOP_LIMIT), "tmq", "Product", "Revenue", "Qty");
        fill(customersTable, reportService.getTopCustomers(from, to, TOP_LIMIT), "tm", "Customer", "Total");
        fill(methodsTable, reportService.getPaymentMethodBreakdown(from, to), "tm", "Method", "Total");
        fill(channelsTable, reportService.getPaymentChannelBreakdown(from, to), "tm", "Channel", "Total");
        fill(taxTable, reportService.getTaxBreakdown(from, to), "tnm", "Tax", "Sales", "Amount");

        // {products, revenue, cost, profit}, net of sale returns
        double[] pl = reportService.getProductProfitSummary(from, to);
        // Indexes follow the order in the comment above: 1 revenue, 2 cost, 3 profit.
        lblProfit.setText(money(pl[3]));
        lblProfitDetail.setText("Revenue " + money(pl[1]) + "  ·  Cost " + money(pl[2]));
        fill(profitTable, reportService.getProductWiseProfit(from, to, TOP_LIMIT), "tqmmm",
                "Product", "Qty", "Revenue", "Cost", "Profit");

        List<Object[]> expenses = reportService.getExpenseCategoryBreakdown(from, to);
        lblExpenses.setText(money(sum(expenses, 1)));
        fill(expenseTable, expenses, "tm", "Category", "Amount");

        // The outstanding totals are as of now; the detail lines cover the period.
        lblReceivable.setText(money(reportService.getTotalOutstanding()));
        lblReceivableDetail.setText("Udhaar given " + money(reportService.getUdhaarInPeriod(from, to))
                + "  ·  Collected " + money(reportService.getCollectedInPeriod(from, to)));
        lblPayable.setText(money(reportService.getTotalPayable()));
        lblPayableDetail.setText("Purchases " + money(reportService.getPurchasesInPeriod(from, to))
                + "  ·  Paid " + money(reportService.getPaidToSuppliersInPeriod(from, to)));
    }

    /**
     * Shows report rows in a table, making its columns on the first call. kinds holds one letter
     * per column: t text, m money, q quantity, n count. The rows keep the order the service gives.
     */
    private static void fill(TableView<Object[]> table, List<Object[]> rows, String kinds, String... headers) {
        // Columns are built once. Later calls reuse the first headers and kinds and only swap the
        // rows, and kinds needs at least one letter per header.
        if (table.getColumns().isEmpty()) {
            for (int i = 0; i < headers.length; i++) {
                int col = i;
                char kind = kinds.charAt(i);
                TableColumn<Object[], String> c = new TableColumn<>(headers[i]);
                // col and kind are copied per column so each cell factory reads its own index.
                c.setCellValueFactory(d -> new SimpleStringProperty(cell(d.getValue()[col], kind)));
                c.setSortable(false);
                // Numbers are right-aligned; only text columns keep the default alignment.
                if (kind != 't') c.setStyle("-fx-alignment:CENTER-RIGHT;");
                table.getColumns().add(c);
            }
            table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        }
        table.getItems().setAll(rows);
    }

    private static String cell(Object v, char kind) {
        // A null value shows as an empty cell, whatever the kind.
        if (v == null) return "";
        return switch (kind) {
            // m and q cells must hold a Number; n and t cells fall through to toString.
            case 'm' -> money(((Number) v).doubleValue());
            case 'q' -> QtyUtil.format(((Number) v).doubleValue());
            default -> v.toString();
        };
    }

    private static double sum(List<Object[]> rows, int col) {
        // Every row needs a non-null Number in col. An empty list sums to 0.
        return rows.stream().mapToDouble(r -> ((Number) r[col]).doubleValue()).sum();
    }

    private static String money(double v) { return CurrencyUtil.formatMoney(v); }
}
