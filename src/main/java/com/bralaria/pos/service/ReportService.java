/*
 * Collects the figures behind the dashboard and report screens by calling five DAOs. These cover
 * sales totals and breakdowns, product profit, low-stock and near-expiry counts, expenses,
 * customer credit and supplier balances. Each method is a single pass-through with no caching, so
 * every call reads fresh from its DAO. Tables come back as lists of Object[] rows and summaries as
 * double[] arrays, whose column or slot order is set by the DAO that builds them.
 */
package com.bralaria.pos.service;

import com.bralaria.pos.dao.CreditDao;
import com.bralaria.pos.dao.ExpenseDao;
import com.bralaria.pos.dao.ProductDao;
import com.bralaria.pos.dao.SaleDao;
import com.bralaria.pos.dao.SupplierLedgerDao;

import java.util.List;
import java.util.logging.Logger;

/**
 * Aggregate reporting service. Wraps the read-only DAOs that back the
 * dashboard and the reports screen. None of these methods mutate state;
 * exceptions are propagated to the caller.
 */
public class ReportService {

    private static final Logger LOG = Logger.getLogger(ReportService.class.getName());

    private final SaleDao saleDao;
    private final ProductDao productDao;
    private final ExpenseDao expenseDao;
    private final CreditDao creditDao;
    private final SupplierLedgerDao supplierLedgerDao;

    /**
     * Builds five fresh DAOs, including its own ProductDao instance apart from any held by
     * ProductService.
     */
    public ReportService() {
        this(new SaleDao(), new ProductDao(), new ExpenseDao(),
             new CreditDao(), new SupplierLedgerDao());
    }

    public ReportService(SaleDao saleDao,
                         ProductDao productDao,
                         ExpenseDao expenseDao,
                         CreditDao creditDao,
                         SupplierLedgerDao supplierLedgerDao) {
        this.saleDao = saleDao;
        this.productDao = productDao;
        this.expenseDao = expenseDao;
        this.creditDao = creditDao;
        this.supplierLedgerDao = supplierLedgerDao;
    }

    // ── Sales aggregates ───────────────────────────────────────────────────

    public double getTodayRevenue() { return saleDao.getTodayRevenue(); }

    public double getMonthRevenue() { return saleDao.getMonthRevenue(); }

    public int getTodayTransactionCount() { return saleDao.getTodayTransactionCount(); }

    /**
     * Date bounds are Strings passed through untouched; their format and the handling of the range
     * ends are decided by SaleDao.
     */
    public List<Object[]> getDailySales(String from, String to) {
        return saleDao.getDailySales(from, to);
    }

    /**
     * limit is passed to SaleDao along with the range; getTopCustomers and getProductWiseProfit
     * take the same third argument.
     */
    public List<Object[]> getTopProducts(String from, String to, int limit) {
        return saleDao.getTopProducts(from, to, limit);
    }

    public List<Object[]> getTopCustomers(String from, String to, int limit) {
        return saleDao.getTopCustomers(from, to, limit);
    }

    public List<Object[]> getPaymentMethodBreakdown(String from, String to) {
        return saleDao.getPaymentMethodBreakdown(from, to);
    }

    /**
     * Takes a count of months rather than a date range.
     */
    public List<Object[]> getMonthlySales(int months) {
        return saleDao.getMonthlySales(months);
    }

    public List<Object[]> getPaymentChannelBreakdown(String from, String to) {
        return saleDao.getPaymentChannelBreakdown(from, to);
    }

    public List<Object[]> getTaxBreakdown(String from, String to) {
        return saleDao.getTaxBreakdown(from, to);
    }

    // ── Profit / product P&L ───────────────────────────────────────────────

    public List<Object[]> getProductWiseProfit(String from, String to, int limit) {
        return saleDao.getProductWiseProfit(from, to, limit);
    }

    /** Day-by-day product profit summed across all products. */
    public List<Object[]> getDailyProductProfit(String from, String to) {
        return saleDao.getDailyProductProfit(from, to);
    }

    /** Product-only P&amp;L summary for {@code [from, to]}. */
    public double[] getProductProfitSummary(String from, String to) {
        return saleDao.getProductProfitSummary(from, to);
    }

    /** Single-number product-only P&amp;L for {@code [from, to]}. */
    public double getProductNetProfit(String from, String to) {
        return saleDao.getProductNetProfit(from, to);
    }

    // ── Stock / expiry counters ────────────────────────────────────────────

    public int countLowStock() { return productDao.countLowStock(); }

    /**
     * These are the same ProductDao calls that ProductService makes for countLowStock and
     * countNearExpiry.
     */
    public int countNearExpiry() { return productDao.countNearExpiry(); }

    // ── Expenses ───────────────────────────────────────────────────────────

    public double sumExpensesByStatus(String from, String to, String status) {
        // status is a free String handed to ExpenseDao; no set of allowed values is enforced here.
        return expenseDao.sumByStatus(from, to, status);
    }

    public List<Object[]> getExpenseCategoryBreakdown(String from, String to) {
        return expenseDao.getCategoryBreakdown(from, to);
    }

    // ── Customer credit (amount customers owe us) ──────────────────────────

    public double getTotalOutstanding() { return creditDao.getTotalOutstanding(); }

    /** Total jama collected from customers. */
    public double getTotalJama() { return creditDao.getTotalJama(); }

    public double getCollectedThisMonth() { return creditDao.getCollectedThisMonth(); }

    public double getCollectedInPeriod(String from, String to) {
        return creditDao.getCollectedInPeriod(from, to);
    }

    /** Goods given on udhaar to customers in the period. */
    public double getUdhaarInPeriod(String from, String to) {
        return creditDao.getUdhaarInPeriod(from, to);
    }

    // ── Supplier ledger (amount we owe suppliers) ──────────────────────────

    public double getTotalPayable() { return supplierLedgerDao.getTotalPayable(); }

    /** Total jama paid to suppliers. */
    public double getTotalSupplierJama() { return supplierLedgerDao.getTotalSupplierJama(); }

    /**
     * Maps to SupplierLedgerDao.getPaidThisMonth; the service name adds "ToSuppliers" to keep it
     * apart from customer collections.
     */
    public double getPaidToSuppliersThisMonth() {
        return supplierLedgerDao.getPaidThisMonth();
    }

    public double getPaidToSuppliersInPeriod(String from, String to) {
        return supplierLedgerDao.getPaidInPeriod(from, to);
    }

    /** Goods purchased from suppliers in the period. */
    public double getPurchasesInPeriod(String from, String to) {
        return supplierLedgerDao.getPurchasesInPeriod(from, to);
    }
}
