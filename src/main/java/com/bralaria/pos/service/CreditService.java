/*
 * Passes every customer-credit query and ledger write straight to a CreditDao and returns its
 * result unchanged, with no validation, logging or transaction handling of its own. The overloads
 * do not call each other. Each one calls the DAO overload with the same parameters, so any default
 * for an invoice number or transaction date left out by a shorter overload is chosen inside the
 * DAO, not here. The class has no mutable state beyond the two DAO references fixed at
 * construction.
 */
package com.bralaria.pos.service;

import com.bralaria.pos.dao.CreditDao;
import com.bralaria.pos.dao.CustomerDao;
import com.bralaria.pos.model.CreditTransaction;
import com.bralaria.pos.model.Customer;

import java.util.List;
import java.util.logging.Logger;

public class CreditService {

    private static final Logger LOG = Logger.getLogger(CreditService.class.getName());

    private final CreditDao    creditDao;
    private final CustomerDao  customerDao;

    /**
     * Builds a fresh CreditDao and CustomerDao for every service instance, so two services made
     * this way share no DAO objects.
     */
    public CreditService() {
        this(new CreditDao(), new CustomerDao());
    }

    /**
     * Lets a caller supply the DAO instances, such as shared ones or substitutes, so this class
     * creates no DAOs itself.
     */
    public CreditService(CreditDao creditDao, CustomerDao customerDao) {
        this.creditDao   = creditDao;
        this.customerDao = customerDao;
    }

    /**
     * Each of these one-line queries returns the DAO's list or number as is. Money values are
     * plain doubles, so any rounding is left to the caller.
     */
    public List<Customer> findCustomersWithBalance() { return creditDao.findCustomersWithBalance(); }
    public List<Customer> findAllActive()             { return creditDao.findAllActive(); }
    public List<Customer> findAllIncludingClosed()    { return creditDao.findAllIncludingClosed(); }
    public double         getTotalOutstanding()       { return creditDao.getTotalOutstanding(); }
    public double         getTotalJama()              { return creditDao.getTotalJama(); }
    public int            getCustomerCountWithBalance(){ return creditDao.getCustomerCountWithBalance(); }
    public double         getCollectedThisMonth()            { return creditDao.getCollectedThisMonth(); }
    /**
     * The from and to strings are forwarded untouched. Their expected format and whether the
     * bounds are inclusive are decided by the DAO.
     */
    public double         getCollectedInPeriod(String from, String to) { return creditDao.getCollectedInPeriod(from, to); }
    public double         getUdhaarInPeriod(String from, String to)    { return creditDao.getUdhaarInPeriod(from, to); }
    public double         getUdhaarForCustomerInPeriod(int customerId, String from, String to) { return creditDao.getUdhaarForCustomerInPeriod(customerId, from, to); }
    public double         getPaidForCustomerInPeriod(int customerId, String from, String to)   { return creditDao.getPaidForCustomerInPeriod(customerId, from, to); }
    /**
     * The days threshold goes straight to the DAO. A zero or negative value is not rejected here.
     */
    public int            getOverdueCount(int days)          { return creditDao.getOverdueCount(days); }
    public String         getLastPaymentDate(int customerId) { return creditDao.getLastPaymentDate(customerId); }

    public List<CreditTransaction> findByCustomer(int customerId) {
        return creditDao.findByCustomer(customerId);
    }

    /**
     * Same lookup as the single-argument form, narrowed by a from/to range that is forwarded
     * unchanged.
     */
    public List<CreditTransaction> findByCustomer(int customerId, String from, String to) {
        return creditDao.findByCustomer(customerId, from, to);
    }

    /**
     * Also forwards dateColumn as given, and the DAO uses it together with the range. No check on
     * its value happens in this class.
     */
    public List<CreditTransaction> findByCustomer(int customerId, String from, String to, String dateColumn) {
        return creditDao.findByCustomer(customerId, from, to, dateColumn);
    }

    public List<CreditTransaction> findPayments(String from, String to) { return creditDao.findPayments(from, to); }

    public void recordCreditSale(int customerId, int saleId, double amount, String description, int userId) {
        creditDao.recordCreditSale(customerId, saleId, amount, description, userId);
    }

    /**
     * Adds an invoice number to the credit-sale record. A null or blank invoice is passed on, not
     * rejected.
     */
    public void recordCreditSale(int customerId, int saleId, double amount, String description,
                                  String invoiceNumber, int userId) {
        creditDao.recordCreditSale(customerId, saleId, amount, description, invoiceNumber, userId);
    }

    /**
     * Adds an explicit transaction date. The shorter overloads leave the date choice to the DAO.
     */
    public void recordCreditSale(int customerId, int saleId, double amount, String description,
                                  String invoiceNumber, int userId, String transactionDate) {
        creditDao.recordCreditSale(customerId, saleId, amount, description, invoiceNumber, userId, transactionDate);
    }

    public void recordPayment(int customerId, double amount, String notes, int userId) {
        creditDao.recordPayment(customerId, amount, notes, userId);
    }

    /**
     * Same as the four-argument payment overload plus an invoice number, handed over unchanged.
     */
    public void recordPayment(int customerId, double amount, String notes, String invoiceNumber, int userId) {
        creditDao.recordPayment(customerId, amount, notes, invoiceNumber, userId);
    }

    public void recordPayment(int customerId, double amount, String notes, String invoiceNumber, int userId, String transactionDate) {
        creditDao.recordPayment(customerId, amount, notes, invoiceNumber, userId, transactionDate);
    }

    /**
     * Returns whatever int the DAO's recordPaymentReturningId yields, so callers can refer to the
     * new payment afterwards.
     */
    public int recordPaymentReturningId(int customerId, double amount, String notes,
                                         String invoiceNumber, int userId, String transactionDate) {
        return creditDao.recordPaymentReturningId(customerId, amount, notes, invoiceNumber, userId, transactionDate);
    }

    /** Manual Udhaar entry. */
    public void recordManualDebit(int customerId, double amount, String description, String notes, int userId) {
        creditDao.recordManualDebit(customerId, amount, description, notes, userId);
    }

    public void recordManualDebit(int customerId, double amount, String description, String notes, int userId, String transactionDate) {
        creditDao.recordManualDebit(customerId, amount, description, notes, userId, transactionDate);
    }

    /** Add a purchase from customer (Maal Jama). */
    public void recordPurchaseFromCustomer(int customerId, double amount, String description, int userId) {
        creditDao.recordPurchaseFromCustomer(customerId, amount, description, userId);
    }

    public void recordPurchaseFromCustomer(int customerId, double amount, String description, String invoiceNumber, int userId) {
        creditDao.recordPurchaseFromCustomer(customerId, amount, description, invoiceNumber, userId);
    }

    /** Record an adjustment. */
    public void recordAdjustment(int customerId, double amount, String reason, int userId) {
        creditDao.recordAdjustment(customerId, amount, reason, userId);
    }

    /** Get opening balance before a given date */
    public double getOpeningBalance(int customerId, String beforeDate) {
        return creditDao.getOpeningBalance(customerId, beforeDate);
    }

    /** Delete a credit transaction by ID. */
    public boolean deleteCreditTransaction(int txnId, int customerId) {
        return creditDao.deleteCreditTransaction(txnId, customerId);
    }

    /** Update a credit transaction. */
    public boolean updateCreditTransaction(int txnId, double signedAmount, String type, String description, int customerId) {
        return creditDao.updateCreditTransaction(txnId, signedAmount, type, description, customerId);
    }

    /** Update a credit transaction with a custom date. */
    public boolean updateCreditTransaction(int txnId, double signedAmount, String type, String description, int customerId, String transactionDate) {
        // Identical to the five-argument update except that the supplied transaction date is also
        // forwarded.
        return creditDao.updateCreditTransaction(txnId, signedAmount, type, description, customerId, transactionDate);
    }

    /** Recalculate a customer's balances. */
    public void recalculateCustomerBalances(int customerId) {
        creditDao.recalculateCustomerBalances(customerId);
    }
}
