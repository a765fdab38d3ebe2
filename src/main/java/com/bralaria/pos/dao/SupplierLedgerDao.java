/*
 * Keeps a running payable balance for each supplier: reads and aggregates supplier and
 * supplier_ledger rows, and writes purchase, payment and adjustment entries. Purchases add
 * positive amounts, payments are stored as negative amounts, and adjustments are stored with the
 * sign the caller gives. Each ledger row's balance_after and the supplier's ledger_balance follow
 * the sum of those amounts. A write without an explicit date adjusts the supplier balance by the
 * one amount. A dated write, an edit or a delete calls recalculateSupplierBalances, which replays
 * every row of that supplier in date order. Every method logs a failure and returns 0, false or an
 * empty list.
 */
package com.bralaria.pos.dao;

import com.bralaria.pos.app.SessionManager;
import com.bralaria.pos.model.Supplier;
import com.bralaria.pos.model.SupplierTransaction;
import com.bralaria.pos.model.User;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SupplierLedgerDao {

    private static final Logger LOG = Logger.getLogger(SupplierLedgerDao.class.getName());

    /**
     * A connection is fetched on every call; statements and result sets are closed by
     * try-with-resources, but the connection itself is never closed here.
     */
    private Connection conn() { return DatabaseManager.getInstance().getConnection(); }

    /**
     * LEFT JOINs keep suppliers whose created_by or updated_by is null or matches no user, with
     * the name columns then null; callers append their own WHERE and ORDER BY.
     */
    private static final String SUPP_SELECT =
            "SELECT s.*, u1.full_name AS created_by_name, u2.full_name AS updated_by_name " +
            "FROM suppliers s " +
            "LEFT JOIN users u1 ON s.created_by=u1.id " +
            "LEFT JOIN users u2 ON s.updated_by=u2.id";

    /**
     * The inner JOIN on suppliers drops any ledger row whose supplier_id matches no supplier,
     * while the user joins are LEFT so missing user names come back as null.
     */
    private static final String SL_SELECT =
            "SELECT sl.*, s.name AS supp_name, " +
            "u1.full_name AS created_by_name, u2.full_name AS updated_by_name " +
            "FROM supplier_ledger sl " +
            "JOIN suppliers s ON sl.supplier_id=s.id " +
            "LEFT JOIN users u1 ON sl.created_by=u1.id " +
            "LEFT JOIN users u2 ON sl.updated_by=u2.id";

    /** Active suppliers — sabse zyada balance pehle */
    public List<Supplier> findAllActive() {
        // On any error the failure is logged and the list built so far is returned, so an empty
        // list can mean either no rows or a failed query.
        List<Supplier> list = new ArrayList<>();
        try (Statement st = conn().createStatement();
             ResultSet rs  = st.executeQuery(SUPP_SELECT +
                     " WHERE s.is_active=1 ORDER BY s.ledger_balance DESC, s.name")) {
            while (rs.next()) list.add(mapSupplier(rs));
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to find all active suppliers", e); }
        return list;
    }

    /** Sab suppliers — inactive (closed) accounts bhi */
    public List<Supplier> findAllIncludingClosed() {
        List<Supplier> list = new ArrayList<>();
        try (Statement st = conn().createStatement();
             ResultSet rs  = st.executeQuery(SUPP_SELECT +
                     " ORDER BY s.ledger_balance DESC, s.name")) {
            while (rs.next()) list.add(mapSupplier(rs));
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to find all suppliers including closed", e); }
        return list;
    }

    /**
     * Only positive balances of active suppliers count: with balances 300, -50 and 0 the result is
     * 300.
     */
    public double getTotalPayable() {
        try (Statement st = conn().createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT COALESCE(SUM(ledger_balance),0) FROM suppliers WHERE is_active=1 AND ledger_balance > 0")) {
            if (rs.next()) return rs.getDouble(1);
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to get total payable", e); }
        return 0;
    }

    /** Total jama = sum of negative balances */
    public double getTotalSupplierJama() {
        // ABS turns the negative balances into a positive total: with balances 300, -50 and -20
        // the result is 70.
        try (Statement st = conn().createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT COALESCE(SUM(ABS(ledger_balance)),0) FROM suppliers WHERE is_active=1 AND ledger_balance < 0")) {
            if (rs.next()) return rs.getDouble(1);
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to get total supplier jama", e); }
        return 0;
    }

    /**
     * Counts active suppliers whose balance is non-zero either way: with balances 300, -50 and 0
     * the result is 2.
     */
    public int getSupplierCountWithBalance() {
        try (Statement st = conn().createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT COUNT(*) FROM suppliers WHERE is_active=1 AND ledger_balance != 0")) {
            if (rs.next()) return rs.getInt(1);
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to get supplier count with balance", e); }
        return 0;
    }

    public double getPaidThisMonth() {
        // LocalDate.toString gives ten-character yyyy-MM-dd strings, so endOfDay in
        // getPaidInPeriod stretches today's date to its last second.
        String from = LocalDate.now().withDayOfMonth(1).toString();
        String to   = LocalDate.now().toString();
        return getPaidInPeriod(from, to);
    }

    /**
     * Ledger dates carry a time of day, which sorts after the bare date, so a plain date as the
     * end of a period is taken as its last second; otherwise the last day would be left out.
     */
    private static String endOfDay(String to) {
        // Only a bare ten-character date is extended; null and longer strings such as a full
        // timestamp pass through unchanged.
        return to != null && to.length() == 10 ? to + " 23:59:59" : to;
    }

    /** Payments in date range */
    public double getPaidInPeriod(String from, String to) {
        // Payments are stored as negative amounts, so ABS makes the sum a positive figure; BETWEEN
        // compares the date text, which is why the end bound goes through endOfDay.
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT COALESCE(SUM(ABS(amount)),0) FROM supplier_ledger " +
                "WHERE type='PAYMENT' AND transaction_date BETWEEN ? AND ?")) {
            ps.setString(1, from); ps.setString(2, endOfDay(to));
            try (ResultSet rs = ps.executeQuery()) { if (rs.next()) return rs.getDouble(1); }
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to get paid in period: " + from + " to " + to, e); }
        return 0;
    }

    /** Maal purchased in date range */
    public double getPurchasesInPeriod(String from, String to) {
        // Purchase amounts are stored positive, so they are summed as they are, with the same
        // endOfDay treatment of the end bound.
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT COALESCE(SUM(amount),0) FROM supplier_ledger " +
                "WHERE type='PURCHASE' AND transaction_date BETWEEN ? AND ?")) {
            ps.setString(1, from); ps.setString(2, endOfDay(to));
            try (ResultSet rs = ps.executeQuery()) { if (rs.next()) return rs.getDouble(1); }
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to get purchases in period: " + from + " to " + to, e); }
        return 0;
    }

    /** Specific supplier ka maal liya in date range */
    public double getMaalForSupplierInPeriod(int supplierId, String from, String to) {
        // Same purchase sum as getPurchasesInPeriod, narrowed to one supplier.
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT COALESCE(SUM(amount),0) FROM supplier_ledger " +
                "WHERE supplier_id=? AND type='PURCHASE' AND transaction_date BETWEEN ? AND ?")) {
            ps.setInt(1, supplierId); ps.setString(2, from); ps.setString(3, endOfDay(to));
            try (ResultSet rs = ps.executeQuery()) { if (rs.next()) return rs.getDouble(1); }
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to get maal for supplier " + supplierId + " in period: " + from + " to " + to, e); }
        return 0;
    }

    /** Specific supplier ka payment in date range */
    public double getPaidForSupplierInPeriod(int supplierId, String from, String to) {
        // Same payment sum as getPaidInPeriod, narrowed to one supplier, with ABS undoing the
        // negative sign of payments.
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT COALESCE(SUM(ABS(amount)),0) FROM supplier_ledger " +
                "WHERE supplier_id=? AND type='PAYMENT' AND transaction_date BETWEEN ? AND ?")) {
            ps.setInt(1, supplierId); ps.setString(2, from); ps.setString(3, endOfDay(to));
            try (ResultSet rs = ps.executeQuery()) { if (rs.next()) return rs.getDouble(1); }
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to get paid for supplier " + supplierId + " in period: " + from + " to " + to, e); }
        return 0;
    }

    /**
     * Supplier ka opening balance = start date se pehle ka net transaction total.
     * Positive = payable, Negative = jama (overpaid).
     */
    public double getOpeningBalance(int supplierId, String beforeDate) {
        // All row types are summed with their signs, which equals the running balance just before
        // beforeDate; date() drops the time, so rows dated on beforeDate itself are left out and
        // the date should be a bare yyyy-MM-dd.
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT COALESCE(SUM(amount), 0) FROM supplier_ledger " +
                "WHERE supplier_id=? AND date(transaction_date) < ?")) {
            ps.setInt(1, supplierId); ps.setString(2, beforeDate);
            try (ResultSet rs = ps.executeQuery()) { if (rs.next()) return rs.getDouble(1); }
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to get opening balance for supplier: " + supplierId, e); }
        return 0;
    }

    public List<SupplierTransaction> findBySupplier(int supplierId) {
        List<SupplierTransaction> list = new ArrayList<>();
        // Newest entries come first, ordered by id rather than by transaction date.
        try (PreparedStatement ps = conn().prepareStatement(
                SL_SELECT + " WHERE sl.supplier_id=? ORDER BY sl.id DESC")) {
            ps.setInt(1, supplierId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) list.add(map(rs));
            }
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to find transactions for supplier: " + supplierId, e); }
        return list;
    }

    public List<SupplierTransaction> findBySupplier(int supplierId, String from, String to) {
        return findBySupplier(supplierId, from, to, "TRANSACTION");
    }

    public List<SupplierTransaction> findBySupplier(int supplierId, String from, String to, String dateColumn) {
        // Only two fixed column names can be spliced into the SQL: "CREATED" picks created_at, and
        // any other value including null picks transaction_date.
        String col = "CREATED".equals(dateColumn) ? "sl.created_at" : "sl.transaction_date";
        List<SupplierTransaction> list = new ArrayList<>();
        // date() compares only the day part, so an end date needs no endOfDay here; the ascending
        // date-then-id order is the same order recalculateSupplierBalances uses, so balance_after
        // reads as a running total down the list.
        try (PreparedStatement ps = conn().prepareStatement(
                SL_SELECT + " WHERE sl.supplier_id=? AND date(" + col + ") BETWEEN ? AND ? " +
                "ORDER BY sl.transaction_date ASC, sl.id ASC")) {
            ps.setInt(1, supplierId); ps.setString(2, from); ps.setString(3, to);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) list.add(map(rs));
            }
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to find transactions for supplier " + supplierId + " in period: " + from + " to " + to, e); }
        return list;
    }

    public void recordPurchaseFromPO(int supplierId, int poId, double amount, String poNumber, int userId) {
        // Delegates with no invoice number and no date, which takes the undated path that adds the
        // amount to the stored balance.
        recordPurchaseFromPO(supplierId, poId, amount, poNumber, null, null, userId);
    }

    public void recordPurchaseFromPO(int supplierId, int poId, double amount, String poNumber, String invoiceNumber, int userId) {
        recordPurchaseFromPO(supplierId, poId, amount, poNumber, invoiceNumber, null, userId);
    }

    public void recordPurchaseFromPO(int supplierId, int poId, double amount, String poNumber,
                                     String invoiceNumber, String transactionDate, int userId) {
        // The new balance comes from the supplier's stored balance before the insert; for a
        // backdated entry this value is later overwritten by the recalculation.
        double newBalance = getCurrentBalance(supplierId) + amount;
        // A blank date is treated like null, so the row is inserted without a transaction_date
        // value.
        String txDate = (transactionDate != null && !transactionDate.isBlank()) ? transactionDate : null;
        // The dated variant has nine placeholders and the undated one eight; idx keeps the later
        // bindings in step with whichever was chosen.
        String sql = txDate != null
                ? "INSERT INTO supplier_ledger(supplier_id,type,amount,balance_after,description,purchase_order_id,invoice_number,transaction_date,created_by) VALUES(?,?,?,?,?,?,?,?,?)"
                : "INSERT INTO supplier_ledger(supplier_id,type,amount,balance_after,description,purchase_order_id,invoice_number,created_by) VALUES(?,?,?,?,?,?,?,?)";
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            int idx = 1;
            ps.setInt(idx++, supplierId);
            ps.setString(idx++, "PURCHASE");
            ps.setDouble(idx++, amount);
            ps.setDouble(idx++, newBalance);
            ps.setString(idx++, "Maal Liya — " + poNumber);
            ps.setInt(idx++, poId);
            ps.setString(idx++, invoiceNumber);
            // The date is bound only for the dated SQL, just before created_by, matching the
            // column order of that statement.
            if (txDate != null) ps.setString(idx++, txDate);
            ps.setInt(idx, userId);
            ps.executeUpdate();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to record purchase from PO for supplier: " + supplierId, e);
            // Returning here leaves the supplier balance untouched when the insert fails.
            return;
        }
        // A dated entry may land before existing rows, so every running balance is rebuilt; an
        // undated one is added on top of the current balance.
        if (txDate != null) recalculateSupplierBalances(supplierId);
        else updateBalance(supplierId, amount);
    }

    public void recordPurchase(int supplierId, double amount, String description, String notes, int userId) {
        recordPurchase(supplierId, amount, description, notes, userId, null);
    }

    public void recordPurchase(int supplierId, double amount, String description,
                               String notes, int userId, String transactionDate) {
        // Unlike recordPurchaseFromPO, a blank but non-null date is passed through as a date here.
        double newBalance = getCurrentBalance(supplierId) + amount;
        String sql = transactionDate != null
                ? "INSERT INTO supplier_ledger(supplier_id,type,amount,balance_after,description,notes,created_by,transaction_date) VALUES(?,?,?,?,?,?,?,?)"
                : "INSERT INTO supplier_ledger(supplier_id,type,amount,balance_after,description,notes,created_by) VALUES(?,?,?,?,?,?,?)";
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            ps.setInt(1, supplierId); ps.setString(2, "PURCHASE");
            ps.setDouble(3, amount); ps.setDouble(4, newBalance);
            // A null description falls back to the fixed "Maal Liya" text.
            ps.setString(5, description != null ? description : "Maal Liya");
            ps.setString(6, notes); ps.setInt(7, userId);
            if (transactionDate != null) ps.setString(8, transactionDate);
            ps.executeUpdate();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to record purchase for supplier: " + supplierId, e);
            return;
        }
        // As with PO purchases, a dated entry triggers a full rebuild and an undated one adds the
        // amount to the stored balance.
        if (transactionDate != null) recalculateSupplierBalances(supplierId);
        else updateBalance(supplierId, amount);
    }

    public void recordPayment(int supplierId, double amount, String notes, int userId) {
        recordPayment(supplierId, amount, notes, userId, null);
    }

    public void recordPayment(int supplierId, double amount, String notes, int userId, String transactionDate) {
        // A payment lowers what is owed: a balance of 500 and a payment of 200 gives 300.
        double newBalance = getCurrentBalance(supplierId) - amount;
        String sql = transactionDate != null
                ? "INSERT INTO supplier_ledger(supplier_id,type,amount,balance_after,description,notes,created_by,transaction_date) VALUES(?,?,?,?,?,?,?,?)"
                : "INSERT INTO supplier_ledger(supplier_id,type,amount,balance_after,description,notes,created_by) VALUES(?,?,?,?,?,?,?)";
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            ps.setInt(1, supplierId); ps.setString(2, "PAYMENT");
            // The amount is stored negated so that summing amounts in the aggregates and the
            // recalculation subtracts payments.
            ps.setDouble(3, -amount); ps.setDouble(4, newBalance);
            ps.setString(5, "Payment Kiya"); ps.setString(6, notes); ps.setInt(7, userId);
            if (transactionDate != null) ps.setString(8, transactionDate);
            ps.executeUpdate();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to record payment for supplier: " + supplierId, e);
            return;
        }
        // Without a date the precomputed new balance is written outright rather than added as a
        // delta.
        if (transactionDate != null) recalculateSupplierBalances(supplierId);
        else setBalance(supplierId, newBalance);
    }

    public void recordAdjustment(int supplierId, double amount, String reason, int userId) {
        // The amount is applied with its sign: a positive adjustment raises the payable balance
        // and a negative one lowers it.
        double newBalance = getCurrentBalance(supplierId) + amount;
        try (PreparedStatement ps = conn().prepareStatement(
                "INSERT INTO supplier_ledger(supplier_id,type,amount,balance_after,description,created_by) VALUES(?,?,?,?,?,?)")) {
            ps.setInt(1, supplierId); ps.setString(2, "ADJUSTMENT");
            ps.setDouble(3, amount); ps.setDouble(4, newBalance);
            ps.setString(5, reason); ps.setInt(6, userId);
            ps.executeUpdate();
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to record adjustment for supplier: " + supplierId, e); }
        setBalance(supplierId, newBalance);
    }

    public boolean deleteSupplierTransaction(int txnId, int supplierId) {
        try (PreparedStatement ps = conn().prepareStatement(
                "DELETE FROM supplier_ledger WHERE id=? AND purchase_order_id IS NULL")) {
            ps.setInt(1, txnId);
            // Zero rows deleted means the id does not exist or the row belongs to a purchase
            // order, and the balances are left as they are.
            if (ps.executeUpdate() == 0) return false;
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to delete supplier transaction: " + txnId, e); return false; }
        // Removing a row shifts every later running balance, so the supplier's whole ledger is
        // replayed.
        recalculateSupplierBalances(supplierId);
        return true;
    }

    public boolean updateSupplierTransaction(int txnId, double signedAmount, String type,
                                             String description, int supplierId) {
        // Delegates with a null date, which leaves transaction_date unchanged.
        return updateSupplierTransaction(txnId, signedAmount, type, description, supplierId, null);
    }

    public boolean updateSupplierTransaction(int txnId, double signedAmount, String type,
                                             String description, int supplierId, String transactionDate) {
        // The editing user comes from the session; with no user or any error there, updated_by is
        // written as SQL NULL.
        int userId = 0;
        try { User u = SessionManager.getInstance().getCurrentUser(); if (u != null) userId = u.getId(); } catch (Exception ignored) {}
        // signedAmount is stored as given, so a payment must be passed negative for the sums and
        // the recalculation to treat it as one.
        String sql = transactionDate != null
                ? "UPDATE supplier_ledger SET amount=?, type=?, description=?, transaction_date=?, updated_at=datetime('now','localtime'), updated_by=? WHERE id=? AND purchase_order_id IS NULL"
                : "UPDATE supplier_ledger SET amount=?, type=?, description=?, updated_at=datetime('now','localtime'), updated_by=? WHERE id=? AND purchase_order_id IS NULL";
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            // idx keeps the bindings aligned whether or not the optional transaction_date
            // placeholder is present.
            int idx = 1;
            ps.setDouble(idx++, signedAmount); ps.setString(idx++, type); ps.setString(idx++, description);
            if (transactionDate != null) ps.setString(idx++, transactionDate);
            if (userId > 0) ps.setInt(idx++, userId); else ps.setNull(idx++, Types.INTEGER);
            ps.setInt(idx, txnId);
            // As with delete, zero rows updated covers both an unknown id and a purchase-order
            // row, and returns false without recalculating.
            if (ps.executeUpdate() == 0) return false;
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to update supplier transaction: " + txnId, e); return false; }
        // A changed amount or date changes every later running balance, so the ledger is replayed.
        recalculateSupplierBalances(supplierId);
        return true;
    }

    /**
     * Replays the supplier's ledger from zero: with rows of 500 and -200 and a backdated 100
     * sorting between them, the balance_after values become 500, 600 and 400, and the supplier
     * balance becomes 400.
     */
    public void recalculateSupplierBalances(int supplierId) {
        try {
            List<Integer> ids      = new ArrayList<>();
            List<Double>  amounts  = new ArrayList<>();
            try (PreparedStatement sel = conn().prepareStatement(
                    "SELECT id, amount FROM supplier_ledger WHERE supplier_id=? ORDER BY transaction_date ASC, id ASC")) {
                sel.setInt(1, supplierId);
                try (ResultSet rs = sel.executeQuery()) {
                    while (rs.next()) { ids.add(rs.getInt("id")); amounts.add(rs.getDouble("amount")); }
                }
            }
            // Starts at zero, so a supplier with no rows ends with a balance of 0.
            double running = 0;
            try (PreparedStatement upd = conn().prepareStatement(
                    "UPDATE supplier_ledger SET balance_after=? WHERE id=?")) {
                for (int i = 0; i < ids.size(); i++) {
                    running += amounts.get(i);
                    upd.setDouble(1, running); upd.setInt(2, ids.get(i));
                    upd.addBatch();
                }
                // All balance_after updates go out in one batch after the read has finished.
                upd.executeBatch();
            }
            // The supplier balance is set to the final running total, so it agrees with the last
            // row's balance_after.
            setBalance(supplierId, running);
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to recalculate supplier balances for supplier: " + supplierId, e); }
    }

    /**
     * Returns 0 for an unknown supplier or a failed query, so a new entry then starts its balance
     * from zero.
     */
    private double getCurrentBalance(int supplierId) {
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT ledger_balance FROM suppliers WHERE id=?")) {
            ps.setInt(1, supplierId);
            try (ResultSet rs = ps.executeQuery()) { if (rs.next()) return rs.getDouble(1); }
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to get current balance for supplier: " + supplierId, e); }
        return 0;
    }

    /**
     * The delta is added inside SQL, so the new balance is based on the stored value at update
     * time.
     */
    private void updateBalance(int supplierId, double delta) {
        try (PreparedStatement ps = conn().prepareStatement(
                "UPDATE suppliers SET ledger_balance=ledger_balance+? WHERE id=?")) {
            ps.setDouble(1, delta); ps.setInt(2, supplierId);
            ps.executeUpdate();
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to update balance for supplier: " + supplierId, e); }
    }

    /**
     * Overwrites the balance outright; used after a payment, an adjustment and a full
     * recalculation.
     */
    private void setBalance(int supplierId, double balance) {
        try (PreparedStatement ps = conn().prepareStatement(
                "UPDATE suppliers SET ledger_balance=? WHERE id=?")) {
            ps.setDouble(1, balance); ps.setInt(2, supplierId);
            ps.executeUpdate();
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to set balance for supplier: " + supplierId, e); }
    }

    private SupplierTransaction map(ResultSet rs) throws SQLException {
        SupplierTransaction t = new SupplierTransaction();
        t.setId(rs.getInt("id"));
        t.setSupplierId(rs.getInt("supplier_id"));
        t.setSupplierName(rs.getString("supp_name"));
        t.setType(rs.getString("type"));
        t.setAmount(rs.getDouble("amount"));
        t.setBalanceAfter(rs.getDouble("balance_after"));
        t.setDescription(rs.getString("description"));
        // getInt returns 0 for SQL NULL, so wasNull decides whether the row is linked to a
        // purchase order.
        int poId = rs.getInt("purchase_order_id");
        if (!rs.wasNull()) t.setPurchaseOrderId(poId);
        t.setTransactionDate(rs.getString("transaction_date"));
        t.setNotes(rs.getString("notes"));
        t.setCreatedBy(rs.getInt("created_by"));
        t.setCreatedAt(rs.getString("created_at"));
        // Each of these columns is read inside its own try, so a missing column leaves that field
        // unset instead of failing the whole row.
        try { t.setUpdatedAt(rs.getString("updated_at")); } catch (Exception ignored) {}
        try { t.setUpdatedBy(rs.getInt("updated_by")); } catch (Exception ignored) {}
        try { t.setCreatedByName(rs.getString("created_by_name")); } catch (Exception ignored) {}
        try { t.setUpdatedByName(rs.getString("updated_by_name")); } catch (Exception ignored) {}
        try { t.setInvoiceNumber(rs.getString("invoice_number")); } catch (Exception ignored) {}
        try { t.setBatchNumber(rs.getString("batch_number")); } catch (Exception ignored) {}
        return t;
    }

    private Supplier mapSupplier(ResultSet rs) throws SQLException {
        Supplier s = new Supplier(
                rs.getInt("id"), rs.getString("name"),
                rs.getString("phone"), rs.getString("email"),
                rs.getString("address"), rs.getString("contact_person"),
                rs.getInt("is_active") == 1);
        // As in map, optional columns are read one by one so that a missing column only leaves
        // that field unset.
        try { s.setLedgerBalance(rs.getDouble("ledger_balance")); } catch (Exception ignored) {}
        // Notes are read too: the Suppliers screen saves these objects back through
        // SupplierDao.save, which writes notes, so leaving them out would blank them on every edit.
        try { s.setNotes(rs.getString("notes")); } catch (Exception ignored) {}
        try { s.setCreatedAt(rs.getString("created_at")); } catch (Exception ignored) {}
        try { s.setUpdatedAt(rs.getString("updated_at")); } catch (Exception ignored) {}
        try { s.setCreatedBy(rs.getInt("created_by")); } catch (Exception ignored) {}
        try { s.setUpdatedBy(rs.getInt("updated_by")); } catch (Exception ignored) {}
        try { s.setCreatedByName(rs.getString("created_by_name")); } catch (Exception ignored) {}
        try { s.setUpdatedByName(rs.getString("updated_by_name")); } catch (Exception ignored) {}
        return s;
    }
}
