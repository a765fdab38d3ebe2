/*
 * Keeps the customer credit ledger in the customers and credit_transactions tables: it lists
 * customers, totals what is owed and prepaid, queries ledger rows by customer or date, and writes
 * sales, payments, debits, purchases and adjustments. Amounts are signed so that a customer's
 * balance is the running sum of their ledger: SALE rows are stored positive and PAYMENT rows
 * negative. A write reads the stored credit_balance, inserts a row with balance_after, then either
 * updates the customer balance directly or, for backdated or edited rows, replays the whole ledger
 * through recalculateCustomerBalances. Failures are logged rather than thrown, so callers get an
 * empty list, zero, null, false or -1 instead.
 */
package com.bralaria.pos.dao;

import com.bralaria.pos.app.SessionManager;
import com.bralaria.pos.model.CreditTransaction;
import com.bralaria.pos.model.Customer;
import com.bralaria.pos.model.User;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Has no state beyond the logger; every statement goes through the connection returned by conn().
 */
public class CreditDao {

    private static final Logger LOG = Logger.getLogger(CreditDao.class.getName());

    /**
     * The connection is shared and is never closed here; only the statements and result sets
     * opened on it sit in try-with-resources blocks.
     */
    private Connection conn() {
        return DatabaseManager.getInstance().getConnection();
    }

    // ── Customer queries ──────────────────────────────────────────────────────
    public List<Customer> findCustomersWithBalance() {
        // Lists only customers who owe money (balance above zero), largest debt first. The LEFT
        // JOINs keep customers whose creator or editor user row is missing, with a null name for
        // that user.
        List<Customer> list = new ArrayList<>();
        try (Statement st = conn().createStatement();
             ResultSet rs = st.executeQuery(
                 "SELECT c.*, u1.full_name AS created_by_name, u2.full_name AS updated_by_name "
                 + "FROM customers c "
                 + "LEFT JOIN users u1 ON c.created_by=u1.id "
                 + "LEFT JOIN users u2 ON c.updated_by=u2.id "
                 + "WHERE c.is_active=1 AND c.credit_balance > 0 ORDER BY c.credit_balance DESC")) {
            while (rs.next()) list.add(mapCustomer(rs));
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to find customers with balance", e);
        }
        return list;
    }

    public List<Customer> findAllActive() {
        // Active customers in alphabetical order, whatever their balance; an empty list also comes
        // back when the query fails.
        List<Customer> list = new ArrayList<>();
        try (Statement st = conn().createStatement();
             ResultSet rs = st.executeQuery(
                 "SELECT c.*, u1.full_name AS created_by_name, u2.full_name AS updated_by_name "
                 + "FROM customers c "
                 + "LEFT JOIN users u1 ON c.created_by=u1.id "
                 + "LEFT JOIN users u2 ON c.updated_by=u2.id "
                 + "WHERE c.is_active=1 ORDER BY c.name")) {
            while (rs.next()) list.add(mapCustomer(rs));
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to find all active customers", e);
        }
        return list;
    }

    public List<Customer> findAllIncludingClosed() {
        // Ordering by is_active DESC puts active rows (1) before closed ones (0), each group
        // sorted by name.
        List<Customer> list = new ArrayList<>();
        try (Statement st = conn().createStatement();
             ResultSet rs = st.executeQuery(
                 "SELECT c.*, u1.full_name AS created_by_name, u2.full_name AS updated_by_name "
                 + "FROM customers c "
                 + "LEFT JOIN users u1 ON c.created_by=u1.id "
                 + "LEFT JOIN users u2 ON c.updated_by=u2.id "
                 + "ORDER BY c.is_active DESC, c.name")) {
            while (rs.next()) list.add(mapCustomer(rs));
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to find all customers including closed", e);
        }
        return list;
    }

    // ── Stats ─────────────────────────────────────────────────────────────────
    /** Udhaar: sum of only positive credit balances (what customers still owe) */
    public double getTotalOutstanding() {
        // SUM over no rows yields NULL, and COALESCE turns that into 0. With active balances 500,
        // -200 and 300 the result is 800.
        try (Statement st = conn().createStatement();
             ResultSet rs = st.executeQuery(
                 "SELECT COALESCE(SUM(credit_balance),0) FROM customers WHERE is_active=1 AND credit_balance > 0")) {
            if (rs.next()) return rs.getDouble(1);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to get total outstanding", e);
        }
        return 0;
    }

    /** Jama (advance/refund): absolute sum of negative credit balances (customers who over-paid) */
    public double getTotalJama() {
        // With the same balances 500, -200 and 300 this returns 200, since only the negative
        // balance counts and ABS makes it positive.
        try (Statement st = conn().createStatement();
             ResultSet rs = st.executeQuery(
                 "SELECT COALESCE(SUM(ABS(credit_balance)),0) FROM customers WHERE is_active=1 AND credit_balance < 0")) {
            if (rs.next()) return rs.getDouble(1);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to get total jama", e);
        }
        return 0;
    }

    public int getCustomerCountWithBalance() {
        // Counts customers who owe and customers in advance alike; with balances 500, -200, 300
        // and 0 the count is 3.
        try (Statement st = conn().createStatement();
             ResultSet rs = st.executeQuery(
                 "SELECT COUNT(*) FROM customers WHERE is_active=1 AND credit_balance != 0")) {
            if (rs.next()) return rs.getInt(1);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to get customer count with balance", e);
        }
        return 0;
    }

    public double getCollectedThisMonth() {
        // LocalDate.toString gives yyyy-MM-dd, so on the 17th of a month the range runs from the
        // 1st to the 17th, and endOfDay then stretches the 17th to its last second.
        String from = LocalDate.now().withDayOfMonth(1).toString();
        String to   = LocalDate.now().toString();
        return getCollectedInPeriod(from, to);
    }

    /**
     * transaction_date carries a time of day, which sorts after the bare date, so a plain date as
     * the end of a period is taken as its last second; otherwise the last day would be left out.
     */
    private static String endOfDay(String to) {
        // Only a 10-character yyyy-MM-dd value gets the suffix, turning "yyyy-MM-dd" into
        // "yyyy-MM-dd 23:59:59". A full timestamp or null passes through unchanged.
        return to != null && to.length() == 10 ? to + " 23:59:59" : to;
    }

    /** Sum of all PAYMENT transactions (money received from customers) in a date range. */
    public double getCollectedInPeriod(String from, String to) {
        // PAYMENT amounts are stored negative, so ABS makes the total positive. Purchases from a
        // customer are also stored as PAYMENT, so they count as money collected here too.
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT COALESCE(SUM(ABS(amount)),0) FROM credit_transactions WHERE type='PAYMENT' AND transaction_date BETWEEN ? AND ?")) {
            ps.setString(1, from);
            ps.setString(2, endOfDay(to));
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getDouble(1);
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to get collected amount in period", e);
        }
        return 0;
    }

    /** Sum of all udhaar (credit sales) in a date range. */
    public double getUdhaarInPeriod(String from, String to) {
        // SALE rows are stored positive, so no ABS is needed. Manual debits are stored as SALE and
        // are counted, while ADJUSTMENT rows are not.
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT COALESCE(SUM(amount),0) FROM credit_transactions WHERE type='SALE' AND transaction_date BETWEEN ? AND ?")) {
            ps.setString(1, from);
            ps.setString(2, endOfDay(to));
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getDouble(1);
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to get udhaar in period", e);
        }
        return 0;
    }

    /** Sum of udhaar (credit sales) for a specific customer in a date range. */
    public double getUdhaarForCustomerInPeriod(int customerId, String from, String to) {
        // Same sum as getUdhaarInPeriod, limited to one customer; the end date is stretched by
        // endOfDay in the same way.
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT COALESCE(SUM(amount),0) FROM credit_transactions WHERE customer_id=? AND type='SALE' AND transaction_date BETWEEN ? AND ?")) {
            ps.setInt(1, customerId);
            ps.setString(2, from);
            ps.setString(3, endOfDay(to));
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getDouble(1);
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to get udhaar for customer in period", e);
        }
        return 0;
    }

    /** Sum of payments (collections) for a specific customer in a date range. */
    public double getPaidForCustomerInPeriod(int customerId, String from, String to) {
        // Uses the same ABS on negative PAYMENT rows as getCollectedInPeriod, limited to one
        // customer.
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT COALESCE(SUM(ABS(amount)),0) FROM credit_transactions WHERE customer_id=? AND type='PAYMENT' AND transaction_date BETWEEN ? AND ?")) {
            ps.setInt(1, customerId);
            ps.setString(2, from);
            ps.setString(3, endOfDay(to));
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getDouble(1);
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to get paid amount for customer in period", e);
        }
        return 0;
    }

    /**
     * A customer counts as overdue when they owe money and no transaction of any type is dated
     * after the cutoff. A customer with no transactions at all also counts. The comparison is on
     * strings, so with days=30 a row dated "cutoff 10:00" sorts after the bare cutoff date and
     * still counts as recent activity.
     */
    public int getOverdueCount(int days) {
        String cutoff = LocalDate.now().minusDays(days).toString();
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT COUNT(DISTINCT c.id) FROM customers c " +
                "WHERE c.credit_balance > 0 AND c.is_active=1 " +
                "AND NOT EXISTS (" +
                "  SELECT 1 FROM credit_transactions ct " +
                "  WHERE ct.customer_id=c.id AND ct.transaction_date > ?)")) {
            ps.setString(1, cutoff);
            try (ResultSet rs = ps.executeQuery()) { if (rs.next()) return rs.getInt(1); }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to get overdue count", e);
        }
        return 0;
    }

    /** Returns the most recent payment date for a customer, or null if no payments. */
    public String getLastPaymentDate(int customerId) {
        // MAX over no matching rows still returns one row holding NULL, so getString yields null
        // in that case as well as on failure. Purchase entries stored as PAYMENT can also supply
        // this date.
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT MAX(transaction_date) FROM credit_transactions " +
                "WHERE customer_id=? AND type='PAYMENT'")) {
            ps.setInt(1, customerId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getString(1);
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to get last payment date for customer: " + customerId, e);
        }
        return null;
    }

    // ── Credit transactions ───────────────────────────────────────────────────
    private static final String CT_SELECT =
        "SELECT ct.*, c.name AS cust_name, "
        + "u1.full_name AS created_by_name, u2.full_name AS updated_by_name "
        + "FROM credit_transactions ct "
        + "JOIN customers c ON ct.customer_id=c.id "
        + "LEFT JOIN users u1 ON ct.created_by=u1.id "
        + "LEFT JOIN users u2 ON ct.updated_by=u2.id";

    /**
     * CT_SELECT inner-joins customers, so a transaction whose customer row is missing is not
     * found, and null is returned then as well as on error.
     */
    public CreditTransaction findById(int id) {
        try (PreparedStatement ps = conn().prepareStatement(
                CT_SELECT + " WHERE ct.id=?")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) { if (rs.next()) return map(rs); }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to find credit_transactions row: " + id, e);
        }
        return null;
    }

    /**
     * Newest first by id rather than by transaction_date, so a backdated entry appears in the
     * order it was inserted.
     */
    public List<CreditTransaction> findByCustomer(int customerId) {
        List<CreditTransaction> list = new ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement(
                CT_SELECT + " WHERE ct.customer_id=? ORDER BY ct.id DESC")) {
            ps.setInt(1, customerId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) list.add(map(rs));
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to find transactions for customer: " + customerId, e);
        }
        return list;
    }

    public List<CreditTransaction> findByCustomer(int customerId, String from, String to) {
        // Defaults to filtering on the transaction date, not the creation time.
        return findByCustomer(customerId, from, to, "TRANSACTION");
    }

    /** dateColumn: "TRANSACTION" filters by ct.transaction_date, "CREATED" filters by ct.created_at. */
    public List<CreditTransaction> findByCustomer(int customerId, String from, String to, String dateColumn) {
        // Only one of two fixed column names can reach the concatenated SQL; any other value, null
        // included, selects transaction_date. Wrapping the column in date() drops the time part,
        // so both bounds are plain inclusive dates and endOfDay is not needed. The ascending order
        // suits a statement with running balances.
        String col = "CREATED".equals(dateColumn) ? "ct.created_at" : "ct.transaction_date";
        List<CreditTransaction> list = new ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement(
                CT_SELECT + " WHERE ct.customer_id=? AND date(" + col + ") BETWEEN ? AND ? ORDER BY ct.transaction_date ASC, ct.id ASC")) {
            ps.setInt(1, customerId);
            ps.setString(2, from);
            ps.setString(3, to);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) list.add(map(rs));
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to find transactions for customer by date range", e);
        }
        return list;
    }

    /**
     * Includes purchase-from-customer entries, since they are stored as PAYMENT; the end date is
     * stretched by endOfDay.
     */
    public List<CreditTransaction> findPayments(String from, String to) {
        List<CreditTransaction> list = new ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement(
                CT_SELECT + " WHERE ct.type='PAYMENT' AND ct.transaction_date BETWEEN ? AND ? ORDER BY ct.id DESC")) {
            ps.setString(1, from);
            ps.setString(2, endOfDay(to));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) list.add(map(rs));
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to find payments", e);
        }
        return list;
    }

    // ── Write ─────────────────────────────────────────────────────────────────
    public void recordCreditSale(int customerId, int saleId, double amount,
                                 String description, int userId) {
        // Delegates with no invoice number and no explicit transaction date.
        recordCreditSale(customerId, saleId, amount, description, null, userId);
    }

    public void recordCreditSale(int customerId, int saleId, double amount,
                                 String description, String invoiceNumber, int userId) {
        // Delegates with no explicit transaction date, so the balance is updated incrementally
        // rather than replayed.
        recordCreditSale(customerId, saleId, amount, description, invoiceNumber, userId, null);
    }

    public void recordCreditSale(int customerId, int saleId, double amount,
                                 String description, String invoiceNumber, int userId,
                                 String transactionDate) {
        // balance_after is worked out from the stored balance before the insert: a balance of 1000
        // and a sale of 250 give 1250.
        double newBalance = getCurrentBalance(customerId) + amount;
        // Without a date, transaction_date is left out of the column list rather than bound, so
        // the column gets whatever the table supplies.
        String sql = transactionDate != null
            ? "INSERT INTO credit_transactions(customer_id,type,amount,balance_after,description,sale_id,invoice_number,created_by,transaction_date) VALUES(?,?,?,?,?,?,?,?,?)"
            : "INSERT INTO credit_transactions(customer_id,type,amount,balance_after,description,sale_id,invoice_number,created_by) VALUES(?,?,?,?,?,?,?,?)";
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            ps.setInt(1, customerId);
            ps.setString(2, "SALE");
            ps.setDouble(3, amount);
            ps.setDouble(4, newBalance);
            ps.setString(5, description);
            // A saleId of zero or below is stored as NULL. Rows with a NULL sale_id are the only
            // ones deleteCreditTransaction and updateCreditTransaction will touch.
            if (saleId > 0) ps.setInt(6, saleId); else ps.setNull(6, java.sql.Types.INTEGER);
            ps.setString(7, invoiceNumber);
            ps.setInt(8, userId);
            if (transactionDate != null) ps.setString(9, transactionDate);
            ps.executeUpdate();
            // A backdated row may land before existing rows, which changes their balance_after, so
            // the whole ledger is replayed. An entry dated now only needs the amount added.
            if (transactionDate != null) {
                recalculateCustomerBalances(customerId);
            } else {
                updateBalance(customerId, amount);
            }
            // The supplier lambda builds this message only when FINE logging is enabled.
            LOG.fine(() -> "[CreditDao] DR entry created: custId=" + customerId
                + " saleId=" + saleId + " amount=+" + amount + " newBalance=" + newBalance);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to record credit sale: custId=" + customerId + " saleId=" + saleId + " amount=" + amount, e);
        }
    }

    public void recordPayment(int customerId, double amount, String notes, int userId) {
        recordPayment(customerId, amount, notes, null, userId);
    }

    public void recordPayment(int customerId, double amount, String notes, String invoiceNumber, int userId) {
        recordPayment(customerId, amount, notes, invoiceNumber, userId, null);
    }

    public void recordPayment(int customerId, double amount, String notes,
                              String invoiceNumber, int userId, String transactionDate) {
        // The generated id is discarded; callers who need it use recordPaymentReturningId.
        recordPaymentReturningId(customerId, amount, notes, invoiceNumber, userId, transactionDate);
    }

    /** Like recordPayment but returns the auto-generated transaction id (or -1 on failure). */
    public int recordPaymentReturningId(int customerId, double amount, String notes,
                                        String invoiceNumber, int userId, String transactionDate) {
        // The caller passes a positive amount, which is stored negated. A balance of 1250 and a
        // payment of 500 store -500 with balance_after 750. Paying 1000 against 750 gives -250, an
        // advance (jama).
        double newBalance = getCurrentBalance(customerId) - amount;
        String sql = transactionDate != null
            ? "INSERT INTO credit_transactions(customer_id,type,amount,balance_after,description,notes,invoice_number,created_by,transaction_date) VALUES(?,?,?,?,?,?,?,?,?)"
            : "INSERT INTO credit_transactions(customer_id,type,amount,balance_after,description,notes,invoice_number,created_by) VALUES(?,?,?,?,?,?,?,?)";
        // Stays -1 when the insert fails or the driver returns no generated key.
        int newId = -1;
        try (PreparedStatement ps = conn().prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS)) {
            ps.setInt(1, customerId);
            ps.setString(2, "PAYMENT");
            ps.setDouble(3, -amount);
            ps.setDouble(4, newBalance);
            // The description falls back to "Payment received" when notes are null or blank, while
            // the notes column keeps the raw value, which may be null.
            ps.setString(5, (notes != null && !notes.isBlank()) ? notes : "Payment received");
            ps.setString(6, notes);
            ps.setString(7, invoiceNumber);
            ps.setInt(8, userId);
            if (transactionDate != null) ps.setString(9, transactionDate);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) newId = keys.getInt(1);
            }
            if (transactionDate != null) {
                recalculateCustomerBalances(customerId);
            } else {
                // Writes the absolute balance computed before the insert, rather than adding a
                // delta as recordCreditSale does.
                setBalance(customerId, newBalance);
            }
            // The lambda can only capture effectively final variables, and newId is reassigned
            // above, so a final copy is taken.
            final int finalNewId = newId;
            LOG.fine(() -> "[CreditDao] CR entry created: id=" + finalNewId + " custId=" + customerId
                + " amount=-" + amount + " newBalance=" + newBalance);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to record payment: custId=" + customerId + " amount=" + amount, e);
        }
        return newId;
    }

    public void recordManualDebit(int customerId, double amount, String description,
                                  String notes, int userId) {
        // Delegates with no transaction date, so the balance is adjusted by the amount rather than
        // recalculated.
        recordManualDebit(customerId, amount, description, notes, userId, null);
    }

    public void recordManualDebit(int customerId, double amount, String description,
                                  String notes, int userId, String transactionDate) {
        // A manual debit is stored as SALE with no sale_id, so it counts in udhaar totals and
        // remains editable and deletable.
        double newBalance = getCurrentBalance(customerId) + amount;
        String sql = transactionDate != null
            ? "INSERT INTO credit_transactions(customer_id,type,amount,balance_after,description,notes,created_by,transaction_date) VALUES(?,?,?,?,?,?,?,?)"
            : "INSERT INTO credit_transactions(customer_id,type,amount,balance_after,description,notes,created_by) VALUES(?,?,?,?,?,?,?)";
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            ps.setInt(1, customerId);
            ps.setString(2, "SALE");
            ps.setDouble(3, amount);
            ps.setDouble(4, newBalance);
            // The description defaults to "Udhaar Diya" when it is null or blank.
            ps.setString(5, (description != null && !description.isBlank()) ? description : "Udhaar Diya");
            ps.setString(6, notes);
            ps.setInt(7, userId);
            if (transactionDate != null) ps.setString(8, transactionDate);
            ps.executeUpdate();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to record manual debit for customer: " + customerId, e);
            // Returning here skips the balance update when the insert failed, so no balance change
            // is made without a row behind it.
            return;
        }
        if (transactionDate != null) {
            recalculateCustomerBalances(customerId);
        } else {
            updateBalance(customerId, amount);
        }
    }

    public void recordPurchaseFromCustomer(int customerId, double amount,
                                           String description, int userId) {
        // Delegates with no invoice number and no transaction date.
        recordPurchaseFromCustomer(customerId, amount, description, null, null, userId);
    }

    public void recordPurchaseFromCustomer(int customerId, double amount,
                                           String description, String invoiceNumber,
                                           int userId) {
        recordPurchaseFromCustomer(customerId, amount, description, invoiceNumber, null, userId);
    }

    /** Credit for goods purchased FROM customer (we owe them) — recorded as PAYMENT with negative amount. */
    public void recordPurchaseFromCustomer(int customerId, double amount,
                                           String description, String invoiceNumber,
                                           String transactionDate, int userId) {
        // A purchase lowers what the customer owes and can push the balance negative: a balance of
        // 300 and a purchase of 500 give -200.
        double newBalance = getCurrentBalance(customerId) - amount;
        // Unlike the other writers, a blank date string is treated the same as null, so it never
        // reaches the insert.
        String txDate = (transactionDate != null && !transactionDate.isBlank()) ? transactionDate : null;
        String sql = txDate != null
            ? "INSERT INTO credit_transactions(customer_id,type,amount,balance_after,description,invoice_number,transaction_date,created_by) VALUES(?,?,?,?,?,?,?,?)"
            : "INSERT INTO credit_transactions(customer_id,type,amount,balance_after,description,invoice_number,created_by) VALUES(?,?,?,?,?,?,?)";
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            // In this insert transaction_date sits before created_by, so a running index places
            // created_by at position 7 without a date or 8 with one.
            int idx = 1;
            ps.setInt(idx++, customerId);
            ps.setString(idx++, "PAYMENT");
            ps.setDouble(idx++, -amount);
            ps.setDouble(idx++, newBalance);
            ps.setString(idx++, description);
            ps.setString(idx++, invoiceNumber);
            if (txDate != null) ps.setString(idx++, txDate);
            ps.setInt(idx, userId);
            ps.executeUpdate();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to record purchase from customer: " + customerId, e);
            return;
        }
        if (txDate != null) {
            recalculateCustomerBalances(customerId);
        } else {
            setBalance(customerId, newBalance);
        }
    }

    public void recordAdjustment(int customerId, double amount,
                                  String reason, int userId) {
        // The amount is signed and added as given: a positive adjustment raises what is owed, a
        // negative one lowers it. There is no date parameter, so adjustments are always dated at
        // insert time.
        double newBalance = getCurrentBalance(customerId) + amount;
        try (PreparedStatement ps = conn().prepareStatement(
                "INSERT INTO credit_transactions(customer_id,type,amount,balance_after,description,created_by) VALUES(?,?,?,?,?,?)")) {
            ps.setInt(1, customerId);
            ps.setString(2, "ADJUSTMENT");
            ps.setDouble(3, amount);
            ps.setDouble(4, newBalance);
            ps.setString(5, reason);
            ps.setInt(6, userId);
            ps.executeUpdate();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to record adjustment for customer: " + customerId, e);
        }
        setBalance(customerId, newBalance);
    }

    /**
     * The sale_id IS NULL condition means rows tied to a sale cannot be deleted here. false covers
     * an unknown id, a sale-linked row and a failed delete. After a delete, the customer's ledger
     * is replayed to fix the later balance_after values.
     */
    public boolean deleteCreditTransaction(int txnId, int customerId) {
        try (PreparedStatement ps = conn().prepareStatement(
                "DELETE FROM credit_transactions WHERE id=? AND sale_id IS NULL")) {
            ps.setInt(1, txnId);
            if (ps.executeUpdate() == 0) return false;
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to delete credit transaction: " + txnId, e);
            return false;
        }
        recalculateCustomerBalances(customerId);
        return true;
    }

    public boolean updateCreditTransaction(int txnId, double signedAmount,
            String type, String description, int customerId) {
        // Delegates without changing the transaction date.
        return updateCreditTransaction(txnId, signedAmount, type, description, customerId, null);
    }

    /**
     * signedAmount is stored exactly as given, and the replay sums raw amounts, so a caller must
     * pass PAYMENT amounts negative and SALE amounts positive.
     */
    public boolean updateCreditTransaction(int txnId, double signedAmount,
            String type, String description, int customerId, String transactionDate) {
        // Falls back to 0 when no user is logged in or the session lookup throws; updated_by is
        // then stored as NULL.
        int userId = 0;
        try {
            User u = SessionManager.getInstance().getCurrentUser();
            if (u != null) userId = u.getId();
        } catch (Exception ignored) {}

        // updated_at is stamped in SQL with datetime('now','localtime'), in the same local-time
        // text format as the other date columns.
        String sql = transactionDate != null
            ? "UPDATE credit_transactions SET amount=?, type=?, description=?, transaction_date=?, updated_at=datetime('now','localtime'), updated_by=? WHERE id=? AND sale_id IS NULL"
            : "UPDATE credit_transactions SET amount=?, type=?, description=?, updated_at=datetime('now','localtime'), updated_by=? WHERE id=? AND sale_id IS NULL";
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            int idx = 1;
            ps.setDouble(idx++, signedAmount);
            ps.setString(idx++, type);
            ps.setString(idx++, description);
            if (transactionDate != null) ps.setString(idx++, transactionDate);
            // Positions depend on the date: with a date, updated_by is parameter 5 and id is 6;
            // without one, they are 4 and 5.
            if (userId > 0) ps.setInt(idx, userId); else ps.setNull(idx, java.sql.Types.INTEGER);
            idx++;
            ps.setInt(idx, txnId);
            if (ps.executeUpdate() == 0) return false;
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to update credit transaction: " + txnId, e);
            return false;
        }
        recalculateCustomerBalances(customerId);
        return true;
    }

    /**
     * All amounts are loaded first and the updates are sent afterwards, so the read cursor is
     * closed before any row is rewritten.
     */
    public void recalculateCustomerBalances(int customerId) {
        try {
            List<Integer> ids = new ArrayList<>();
            List<Double> amounts = new ArrayList<>();
            try (PreparedStatement sel = conn().prepareStatement(
                    "SELECT id, amount FROM credit_transactions WHERE customer_id=? ORDER BY transaction_date ASC, id ASC")) {
                sel.setInt(1, customerId);
                try (ResultSet rs = sel.executeQuery()) {
                    while (rs.next()) {
                        ids.add(rs.getInt("id"));
                        amounts.add(rs.getDouble("amount"));
                    }
                }
            }
            // The replay starts from zero, so the customer's balance becomes the sum of all ledger
            // amounts: +1000, -400 and +250 give balance_after values of 1000, 600 and 850, and a
            // balance of 850. With no rows the balance is set to 0.
            double running = 0;
            try (PreparedStatement upd = conn().prepareStatement(
                    "UPDATE credit_transactions SET balance_after=? WHERE id=?")) {
                for (int i = 0; i < ids.size(); i++) {
                    running += amounts.get(i);
                    upd.setDouble(1, running);
                    upd.setInt(2, ids.get(i));
                    upd.addBatch();
                }
                // All balance_after updates go to the database in one batch.
                upd.executeBatch();
            }
            setBalance(customerId, running);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to recalculate balances for customer: " + customerId, e);
        }
    }

    /**
     * Sums every amount dated strictly before beforeDate, with the time dropped by date(). Rows of
     * 1000 and -400 before the from-date give an opening balance of 600, which pairs with the
     * date-ranged findByCustomer for a statement.
     */
    public double getOpeningBalance(int customerId, String beforeDate) {
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT COALESCE(SUM(amount), 0) FROM credit_transactions " +
                "WHERE customer_id=? AND date(transaction_date) < ?")) {
            ps.setInt(1, customerId);
            ps.setString(2, beforeDate);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getDouble(1);
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to get opening balance for customer: " + customerId, e);
        }
        return 0;
    }

    // ── Helpers ───────────────────────────────────────────────────────────────
    private double getCurrentBalance(int customerId) {
        // Returns 0 for an unknown customer or on failure, so a new entry's balance_after is then
        // counted from zero.
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT credit_balance FROM customers WHERE id=?")) {
            ps.setInt(1, customerId);
            try (ResultSet rs = ps.executeQuery()) { if (rs.next()) return rs.getDouble(1); }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to get current balance for customer: " + customerId, e);
        }
        return 0;
    }

    private void updateBalance(int customerId, double delta) {
        // The delta is added inside SQL, on top of whatever balance is stored at that moment.
        try (PreparedStatement ps = conn().prepareStatement(
                "UPDATE customers SET credit_balance=credit_balance+? WHERE id=?")) {
            ps.setDouble(1, delta); ps.setInt(2, customerId); ps.executeUpdate();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to update balance for customer: " + customerId, e);
        }
    }

    private void setBalance(int customerId, double balance) {
        // Overwrites the stored balance with the given absolute value.
        try (PreparedStatement ps = conn().prepareStatement(
                "UPDATE customers SET credit_balance=? WHERE id=?")) {
            ps.setDouble(1, balance); ps.setInt(2, customerId); ps.executeUpdate();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to set balance for customer: " + customerId, e);
        }
    }

    /**
     * Expects a row produced by CT_SELECT, since cust_name exists only under that alias.
     */
    private CreditTransaction map(ResultSet rs) throws SQLException {
        CreditTransaction t = new CreditTransaction();
        t.setId(rs.getInt("id"));
        t.setCustomerId(rs.getInt("customer_id"));
        t.setCustomerName(rs.getString("cust_name"));
        t.setType(rs.getString("type"));
        t.setAmount(rs.getDouble("amount"));
        t.setBalanceAfter(rs.getDouble("balance_after"));
        t.setDescription(rs.getString("description"));
        int saleId = rs.getInt("sale_id");
        // getInt returns 0 for SQL NULL, so wasNull keeps saleId unset instead of recording sale
        // 0.
        if (!rs.wasNull()) t.setSaleId(saleId);
        t.setTransactionDate(rs.getString("transaction_date"));
        t.setNotes(rs.getString("notes"));
        t.setCreatedBy(rs.getInt("created_by"));
        t.setCreatedAt(rs.getString("created_at"));
        // Each optional column is read in its own try, so a column the query lacks leaves only
        // that field unset instead of failing the whole row.
        try { t.setUpdatedAt(rs.getString("updated_at")); } catch (Exception ignored) {}
        // A NULL updated_by comes back as 0 from getInt.
        try { t.setUpdatedBy(rs.getInt("updated_by")); } catch (Exception ignored) {}
        try { t.setCreatedByName(rs.getString("created_by_name")); } catch (Exception ignored) {}
        try { t.setUpdatedByName(rs.getString("updated_by_name")); } catch (Exception ignored) {}
        try { t.setInvoiceNumber(rs.getString("invoice_number")); } catch (Exception ignored) {}
        try { t.setBatchNumber(rs.getString("batch_number")); } catch (Exception ignored) {}
        return t;
    }

    private Customer mapCustomer(ResultSet rs) throws SQLException {
        Customer c = new Customer();
        c.setId(rs.getInt("id"));
        c.setName(rs.getString("name"));
        c.setPhone(rs.getString("phone"));
        c.setAddress(rs.getString("address"));
        c.setCreditLimit(rs.getDouble("credit_limit"));
        c.setCreditBalance(rs.getDouble("credit_balance"));
        c.setNotes(rs.getString("notes"));
        // Only the stored value 1 counts as active; any other value maps to false.
        c.setActive(rs.getInt("is_active") == 1);
        c.setCreatedAt(rs.getString("created_at"));
        // Audit columns are read one at a time in their own try blocks, so a missing column leaves
        // that field unset and the rest of the customer still maps.
        try { c.setUpdatedAt(rs.getString("updated_at")); } catch (Exception ignored) {}
        try { c.setCreatedBy(rs.getInt("created_by")); } catch (Exception ignored) {}
        try { c.setUpdatedBy(rs.getInt("updated_by")); } catch (Exception ignored) {}
        try { c.setCreatedByName(rs.getString("created_by_name")); } catch (Exception ignored) {}
        try { c.setUpdatedByName(rs.getString("updated_by_name")); } catch (Exception ignored) {}
        return c;
    }
}
