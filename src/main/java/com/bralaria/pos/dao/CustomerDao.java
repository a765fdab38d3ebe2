package com.bralaria.pos.dao;

import com.bralaria.pos.app.SessionManager;
import com.bralaria.pos.exception.PersistenceException;
import com.bralaria.pos.model.Customer;
import com.bralaria.pos.model.User;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Data access for the customers table (customer master data). Ledger entries and balance
 * movements live in {@link CreditDao}. Errors are logged and
 * swallowed; only deleteWithLedger, which runs several statements in one transaction, throws.
 */
public class CustomerDao {

    private static final Logger LOG = Logger.getLogger(CustomerDao.class.getName());

    /**
     * The connection is shared: methods close their statements but never the connection.
     */
    private Connection conn() { return DatabaseManager.getInstance().getConnection(); }

    /**
     * LEFT JOINs keep customers whose creator or updater is unknown; their names come back null.
     */
    private static final String CUST_SELECT =
            "SELECT c.*, u1.full_name AS created_by_name, u2.full_name AS updated_by_name " +
            "FROM customers c " +
            "LEFT JOIN users u1 ON c.created_by=u1.id " +
            "LEFT JOIN users u2 ON c.updated_by=u2.id";

    /** Every customer, closed khata accounts included, by name. */
    public List<Customer> findAll() {
        return query(CUST_SELECT + " ORDER BY c.name");
    }

    public List<Customer> findActive() {
        return query(CUST_SELECT + " WHERE c.is_active=1 ORDER BY c.name");
    }

    /** Active customers whose name, phone or address contains the term. */
    public List<Customer> search(String term) {
        List<Customer> list = new ArrayList<>();
        // A null term matches every active customer.
        String like = "%" + (term != null ? term.trim() : "") + "%";
        try (PreparedStatement ps = conn().prepareStatement(
                CUST_SELECT + " WHERE c.is_active=1 AND (c.name LIKE ? OR c.phone LIKE ? OR c.address LIKE ?) " +
                "ORDER BY c.name")) {
            ps.setString(1, like);
            ps.setString(2, like);
            ps.setString(3, like);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) list.add(map(rs));
            }
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to search customers", e); }
        return list;
    }

    /** Returns null both when no row has this id and when the query fails. */
    public Customer findById(int id) {
        try (PreparedStatement ps = conn().prepareStatement(CUST_SELECT + " WHERE c.id=?")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return map(rs);
            }
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to find customer: " + id, e); }
        return null;
    }

    /**
     * The active customer account linked to a supplier (linked_supplier_id), used to book a
     * supplier's purchases on their customer khata. Null when none is linked.
     */
    public Customer findByLinkedSupplierId(int supplierId) {
        try (PreparedStatement ps = conn().prepareStatement(
                CUST_SELECT + " WHERE c.linked_supplier_id=? AND c.is_active=1 ORDER BY c.id LIMIT 1")) {
            ps.setInt(1, supplierId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return map(rs);
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to find customer linked to supplier: " + supplierId, e);
        }
        return null;
    }

    /**
     * Inserts a new customer (id 0) or updates an existing one and returns the id. A new
     * customer's id is written back into the object. credit_balance is never written here; it only
     * moves through the ledger. Returns 0 when an insert fails.
     */
    public int save(Customer c) {
        // With no logged-in user the audit columns are written as NULL.
        int userId = currentUserId();
        try {
            // An id of 0 marks a new customer.
            if (c.getId() == 0) {
                try (PreparedStatement ps = conn().prepareStatement(
                        "INSERT INTO customers(name,phone,address,credit_limit,notes,is_active,created_by,updated_by) " +
                        "VALUES(?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
                    ps.setString(1, c.getName());
                    ps.setString(2, c.getPhone());
                    ps.setString(3, c.getAddress());
                    ps.setDouble(4, c.getCreditLimit());
                    ps.setString(5, c.getNotes());
                    ps.setInt(6, c.isActive() ? 1 : 0);
                    setUser(ps, 7, userId);
                    setUser(ps, 8, userId);
                    ps.executeUpdate();
                    try (ResultSet keys = ps.getGeneratedKeys()) {
                        // If no key comes back, the id stays 0 and 0 is returned.
                        if (keys.next()) c.setId(keys.getInt(1));
                    }
                }
            } else {
                try (PreparedStatement ps = conn().prepareStatement(
                        "UPDATE customers SET name=?,phone=?,address=?,credit_limit=?,notes=?,is_active=?," +
                        "updated_by=?,updated_at=datetime('now','localtime') WHERE id=?")) {
                    ps.setString(1, c.getName());
                    ps.setString(2, c.getPhone());
                    ps.setString(3, c.getAddress());
                    ps.setDouble(4, c.getCreditLimit());
                    ps.setString(5, c.getNotes());
                    ps.setInt(6, c.isActive() ? 1 : 0);
                    setUser(ps, 7, userId);
                    ps.setInt(8, c.getId());
                    ps.executeUpdate();
                }
            }
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to save customer", e); }
        // A failed update still returns the existing id.
        return c.getId();
    }

    /** Adds delta to the stored credit balance (positive: the customer owes more). */
    public void updateCreditBalance(int customerId, double delta) {
        try (PreparedStatement ps = conn().prepareStatement(
                "UPDATE customers SET credit_balance=credit_balance+? WHERE id=?")) {
            ps.setDouble(1, delta);
            ps.setInt(2, customerId);
            ps.executeUpdate();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to update credit balance for customer: " + customerId, e);
        }
    }

    /** Closes (false) or reopens (true) the customer's khata; nothing is deleted. */
    public void setActive(int id, boolean active) {
        try (PreparedStatement ps = conn().prepareStatement(
                "UPDATE customers SET is_active=?,updated_by=?,updated_at=datetime('now','localtime') WHERE id=?")) {
            ps.setInt(1, active ? 1 : 0);
            setUser(ps, 2, currentUserId());
            ps.setInt(3, id);
            ps.executeUpdate();
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to set customer active=" + active + ": " + id, e); }
    }

    /**
     * Deletes a customer that has no ledger entries. A customer still referenced by
     * credit_transactions fails the foreign key; the failure is logged and the row stays.
     */
    public void delete(int id) {
        try (PreparedStatement ps = conn().prepareStatement("DELETE FROM customers WHERE id=?")) {
            ps.setInt(1, id);
            ps.executeUpdate();
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to delete customer: " + id, e); }
    }

    /**
     * Deletes a customer together with their khata: installment plans and credit transactions are
     * removed, while sales, purchase orders, sale orders and returns stay and are unlinked (sales
     * keep the stored customer_name). Runs as one transaction.
     */
    public void deleteWithLedger(int id) {
        Connection c = conn();
        try {
            // Auto-commit is off so that either all seven statements take effect or none do.
            c.setAutoCommit(false);
            // Children before parents: installment payments and schedule rows go with their plans
            // (ON DELETE CASCADE), so the plans are removed before the credit transactions.
            executeForId(c, "DELETE FROM installment_plans WHERE customer_id=?", id);
            executeForId(c, "DELETE FROM credit_transactions WHERE customer_id=?", id);
            // The unlinks must come before the customer row is deleted, or those references would
            // block it.
            executeForId(c, "UPDATE sales SET customer_id=NULL WHERE customer_id=?", id);
            executeForId(c, "UPDATE purchase_orders SET customer_id=NULL WHERE customer_id=?", id);
            executeForId(c, "UPDATE sale_orders SET customer_id=NULL WHERE customer_id=?", id);
            executeForId(c, "UPDATE sale_returns SET customer_id=NULL WHERE customer_id=?", id);
            executeForId(c, "DELETE FROM customers WHERE id=?", id);
            c.commit();
        } catch (Exception e) {
            // Rollback errors are ignored so the original failure is the one logged and rethrown.
            try { c.rollback(); } catch (Exception ex) {}
            LOG.log(Level.SEVERE, "Failed to delete customer with ledger: " + id, e);
            throw new PersistenceException("Failed to delete customer " + id + " with ledger: " + e.getMessage(),
                    "Could not delete the customer: " + e.getMessage(), e);
        } finally {
            // Auto-commit is restored even after a failure, because the connection is shared with
            // every other DAO call.
            try { c.setAutoCommit(true); } catch (Exception ex) {}
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static void executeForId(Connection c, String sql, int id) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setInt(1, id);
            ps.executeUpdate();
        }
    }

    private List<Customer> query(String sql) {
        List<Customer> list = new ArrayList<>();
        try (Statement st = conn().createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) list.add(map(rs));
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to query customers", e); }
        return list;
    }

    /** The logged-in user's id, or 0 when nobody is logged in. */
    private static int currentUserId() {
        try {
            User u = SessionManager.getInstance().getCurrentUser();
            if (u != null) return u.getId();
        } catch (Exception ignored) {}
        return 0;
    }

    /** A user id of 0 or less is written as NULL. */
    private static void setUser(PreparedStatement ps, int idx, int userId) throws SQLException {
        if (userId > 0) ps.setInt(idx, userId); else ps.setNull(idx, Types.INTEGER);
    }

    private Customer map(ResultSet rs) throws SQLException {
        Customer c = new Customer();
        c.setId(rs.getInt("id"));
        c.setName(rs.getString("name"));
        c.setPhone(rs.getString("phone"));
        c.setAddress(rs.getString("address"));
        c.setCreditLimit(rs.getDouble("credit_limit"));
        c.setCreditBalance(rs.getDouble("credit_balance"));
        c.setNotes(rs.getString("notes"));
        c.setActive(rs.getInt("is_active") == 1);
        c.setCreatedAt(rs.getString("created_at"));
        c.setUpdatedAt(rs.getString("updated_at"));
        // getInt returns 0 for NULL, so an unknown creator reads back as 0, matching how setUser
        // writes 0 as NULL.
        c.setCreatedBy(rs.getInt("created_by"));
        c.setUpdatedBy(rs.getInt("updated_by"));
        c.setCreatedByName(rs.getString("created_by_name"));
        c.setUpdatedByName(rs.getString("updated_by_name"));
        return c;
    }
}
