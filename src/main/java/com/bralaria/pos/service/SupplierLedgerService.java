/*
 * Routes supplier ledger work to SupplierLedgerDao. This covers balance and period totals,
 * per-supplier transaction listings, and writes that record purchases, payments and adjustments or
 * that edit, delete and rebalance transactions. Every method forwards its arguments unchanged and
 * returns whatever the DAO returns, with no checks of its own. Overloads differ only by extra
 * arguments (an invoice number, a transaction date or a date column), which select the matching
 * DAO overload.
 */
package com.bralaria.pos.service;

import com.bralaria.pos.dao.SupplierDao;
import com.bralaria.pos.dao.SupplierLedgerDao;
import com.bralaria.pos.model.Supplier;
import com.bralaria.pos.model.SupplierTransaction;

import java.util.List;
import java.util.logging.Logger;

public class SupplierLedgerService {

    private static final Logger LOG = Logger.getLogger(SupplierLedgerService.class.getName());

    private final SupplierLedgerDao supplierLedgerDao;
    private final SupplierDao supplierDao;

    /**
     * Creates fresh DAO instances for this service alone.
     */
    public SupplierLedgerService() {
        this(new SupplierLedgerDao(), new SupplierDao());
    }

    /**
     * Both DAOs are stored as given, with no null checks.
     */
    public SupplierLedgerService(SupplierLedgerDao supplierLedgerDao, SupplierDao supplierDao) {
        this.supplierLedgerDao = supplierLedgerDao;
        this.supplierDao = supplierDao;
    }

    // ─── Supplier queries ───

    public List<Supplier> findAllActive() { return supplierLedgerDao.findAllActive(); }
    /** Ledger variant: also includes closed suppliers. */
    public List<Supplier> findAllIncludingClosed() { return supplierLedgerDao.findAllIncludingClosed(); }
    /**
     * Company-wide totals take no supplier id. The per-supplier period figures further down take a
     * supplierId plus a from/to range.
     */
    public double getTotalPayable() { return supplierLedgerDao.getTotalPayable(); }
    public double getTotalSupplierJama() { return supplierLedgerDao.getTotalSupplierJama(); }
    public int getSupplierCountWithBalance() { return supplierLedgerDao.getSupplierCountWithBalance(); }
    public double getPaidThisMonth() { return supplierLedgerDao.getPaidThisMonth(); }
    public double getPaidInPeriod(String from, String to) { return supplierLedgerDao.getPaidInPeriod(from, to); }
    public double getPurchasesInPeriod(String from, String to) { return supplierLedgerDao.getPurchasesInPeriod(from, to); }
    public double getMaalForSupplierInPeriod(int supplierId, String from, String to) { return supplierLedgerDao.getMaalForSupplierInPeriod(supplierId, from, to); }
    public double getPaidForSupplierInPeriod(int supplierId, String from, String to) { return supplierLedgerDao.getPaidForSupplierInPeriod(supplierId, from, to); }
    /**
     * beforeDate is forwarded as given, and the DAO decides how the balance before that date is
     * formed.
     */
    public double getOpeningBalance(int supplierId, String beforeDate) { return supplierLedgerDao.getOpeningBalance(supplierId, beforeDate); }

    // ─── Ledger queries ───

    public List<SupplierTransaction> findBySupplier(int supplierId) { return supplierLedgerDao.findBySupplier(supplierId); }
    /**
     * The from/to overload narrows the ledger to a range. The next overload also names which date
     * column the range applies to.
     */
    public List<SupplierTransaction> findBySupplier(int supplierId, String from, String to) { return supplierLedgerDao.findBySupplier(supplierId, from, to); }
    public List<SupplierTransaction> findBySupplier(int supplierId, String from, String to, String dateColumn) { return supplierLedgerDao.findBySupplier(supplierId, from, to, dateColumn); }

    // ─── Write operations ───

    public void recordPurchaseFromPO(int supplierId, int poId, double amount,
            String poNumber, int userId) {
        // Links the purchase to a purchase order by id and number. The overload below adds an
        // invoice number, placed before userId.
        supplierLedgerDao.recordPurchaseFromPO(supplierId, poId, amount, poNumber, userId);
    }

    public void recordPurchaseFromPO(int supplierId, int poId, double amount,
            String poNumber, String invoiceNumber, int userId) {
        supplierLedgerDao.recordPurchaseFromPO(supplierId, poId, amount, poNumber, invoiceNumber, userId);
    }

    /**
     * Without a transactionDate, the date is left to the DAO. The overload below lets the caller
     * set it.
     */
    public void recordPurchase(int supplierId, double amount, String description, String notes, int userId) {
        supplierLedgerDao.recordPurchase(supplierId, amount, description, notes, userId);
    }

    public void recordPurchase(int supplierId, double amount, String description, String notes,
            int userId, String transactionDate) {
        supplierLedgerDao.recordPurchase(supplierId, amount, description, notes, userId, transactionDate);
    }

    /**
     * As with purchases, this overload leaves the date to the DAO, and the next one takes an
     * explicit transactionDate.
     */
    public void recordPayment(int supplierId, double amount, String notes, int userId) {
        supplierLedgerDao.recordPayment(supplierId, amount, notes, userId);
    }

    public void recordPayment(int supplierId, double amount, String notes, int userId, String transactionDate) {
        supplierLedgerDao.recordPayment(supplierId, amount, notes, userId, transactionDate);
    }

    /**
     * Adjustments have no transactionDate overload, and the amount is passed as given, with no
     * sign check here.
     */
    public void recordAdjustment(int supplierId, double amount, String reason, int userId) {
        supplierLedgerDao.recordAdjustment(supplierId, amount, reason, userId);
    }

    /**
     * supplierId is passed to the DAO along with txnId, and the boolean result is the DAO's own.
     */
    public boolean deleteSupplierTransaction(int txnId, int supplierId) {
        return supplierLedgerDao.deleteSupplierTransaction(txnId, supplierId);
    }

    /**
     * signedAmount keeps the sign the caller gives it, and type is not checked here. The boolean
     * comes from the DAO.
     */
    public boolean updateSupplierTransaction(int txnId, double signedAmount, String type,
            String description, int supplierId) {
        return supplierLedgerDao.updateSupplierTransaction(txnId, signedAmount, type, description, supplierId);
    }

    public boolean updateSupplierTransaction(int txnId, double signedAmount, String type,
            String description, int supplierId, String transactionDate) {
        return supplierLedgerDao.updateSupplierTransaction(txnId, signedAmount, type, description, supplierId, transactionDate);
    }

    /**
     * Rebalancing one supplier is a separate call, and none of the write methods in this class
     * invoke it.
     */
    public void recalculateSupplierBalances(int supplierId) {
        supplierLedgerDao.recalculateSupplierBalances(supplierId);
    }
}
