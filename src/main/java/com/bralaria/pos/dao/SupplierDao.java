package com.bralaria.pos.dao;

import com.bralaria.pos.app.SessionManager;
import com.bralaria.pos.exception.PersistenceException;
import com.bralaria.pos.model.Supplier;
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
 * Data access for the suppliers table (supplier master data). Ledger entries and balance
 * movements live in {@link SupplierLedgerDao}. Errors are logged and swallowed; only
 * deleteWithLedger, which runs several statements in one transaction, throws.
 */
public class SupplierDao {

    private static final Logger LOG = Logger.getLogger(SupplierDao.class.getName());

    /**
     * Each method closes its statements but never closes the connection returned here.
     */
    private Connection conn() { return DatabaseManager.getInstance().getConnection(); }

    /**
     * LEFT JOINs keep suppliers whose creator or updater is unknown; their names come back null.
     */
    private static final String SUPP_SELECT =
            "SELECT s.*, u1.full_name AS created_by_name, u2.full_name AS updated_by_name " +
            "FROM suppliers s " +
            "LEFT JOIN users u1 ON s.created_by=u1.id " +
            "LEFT JOIN users u2 ON s.updated_by=u2.id";

    /** Every supplier, closed accounts included, by name. */
    public List<Supplier> findAll() {
        return query(SUPP_SELECT + " ORDER BY s.name");
    }

    /**
     * Only suppliers with is_active exactly 1; closed accounts are left out.
     */
    public List<Supplier> findActive() {
        return query(SUPP_SELECT + " WHERE s.is_active=1 ORDER BY s.name");
    }

    /** Returns null both when no row has this id and when the query fails. */
    public Supplier findById(int id) {
        try (PreparedStatement ps = conn().prepareStatement(SUPP_SELECT + " WHERE s.id=?")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return map(rs);
            }
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to find supplier: " + id, e); }
        return null;
    }

    /**
     * Inserts a new supplier (id 0) or updates an existing one and returns the id. A new
     * supplier's id is written back into the object. ledger_balance is never written here; it only
     * moves through the ledger. Returns 0 when an insert fails.
     */
    public int save(Supplier s) {
        // Read once, so created_by and updated_by get the same user on insert. A value of 0
        // (nobody logged in) is stored as NULL.
        int userId = currentUserId();
        try {
            if (s.getId() == 0) {
                try (PreparedStatement ps = conn().prepareStatement(
                        "INSERT INTO suppliers(name,phone,email,address,contact_person,notes,is_active,created_by,updated_by) " +
                        "VALUES(?,?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
                    ps.setString(1, s.getName());
                    ps.setString(2, s.getPhone());
                    ps.setString(3, s.getEmail());
                    ps.setString(4, s.getAddress());
                    ps.setString(5, s.getContactPerson());
                    ps.setString(6, s.getNotes());
                    ps.setInt(7, s.isActive() ? 1 : 0);
                    setUser(ps, 8, userId);
                    setUser(ps, 9, userId);
                    ps.executeUpdate();
                    // When no key comes back, the id stays 0 and save returns 0.
                    try (ResultSet keys = ps.getGeneratedKeys()) {
                        if (keys.next()) s.setId(keys.getInt(1));
                    }
                }
            } else {
                // created_by is not touched on update. updated_at is taken from the database clock
                // in local time.
                try (PreparedStatement ps = conn().prepareStatement(
                        "UPDATE suppliers SET name=?,phone=?,email=?,address=?,contact_person=?,notes=?,is_active=?," +
                        "updated_by=?,updated_at=datetime('now','localtime') WHERE id=?")) {
                    ps.setString(1, s.getName());
                    ps.setString(2, s.getPhone());
                    ps.setString(3, s.getEmail());
                    ps.setString(4, s.getAddress());
                    ps.setString(5, s.getContactPerson());
                    ps.setString(6, s.getNotes());
                    ps.setInt(7, s.isActive() ? 1 : 0);
                    setUser(ps, 8, userId);
                    ps.setInt(9, s.getId());
                    ps.executeUpdate();
                }
            }
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to save supplier", e); }
        // After a failed update the existing id is still returned, so only a failed insert shows
        // up in the result.
        return s.getId();
    }

    /** Closes (false) or reopens (true) the supplier's account; nothing is deleted. */
    public void setActive(int id, boolean active) {
        try (PreparedStatement ps = conn().prepareStatement(
                "UPDATE suppliers SET is_active=?,updated_by=?,updated_at=datetime('now','localtime') WHERE id=?")) {
            ps.setInt(1, active ? 1 : 0);
            setUser(ps, 2, currentUserId());
            ps.setInt(3, id);
            ps.executeUpdate();
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to set supplier active=" + active + ": " + id, e); }
    }

    /**
     * Deletes a supplier that has no ledger entries. A supplier still referenced by
     * supplier_ledger or product_batches fails the foreign key; the failure is logged and the row
     * stays.
     */
    public void delete(int id) {
        try (PreparedStatement ps = conn().prepareStatement("DELETE FROM suppliers WHERE id=?")) {
            ps.setInt(1, id);
            ps.executeUpdate();
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to delete supplier: " + id, e); }
    }

    /**
     * Deletes a supplier together with its ledger history. Purchase orders, supplier returns and
     * product batches stay and are unlinked. Runs as one transaction.
     */
    public void deleteWithLedger(int id) {
        Connection c = conn();
        try {
            // Auto-commit is off, so the five statements below commit together or not at all.
            c.setAutoCommit(false);
            // Referencing rows are deleted or unlinked before the supplier row, so the final
            // delete does not fail on a foreign key.
            executeForId(c, "DELETE FROM supplier_ledger WHERE supplier_id=?", id);
            executeForId(c, "UPDATE purchase_orders SET supplier_id=NULL WHERE supplier_id=?", id);
            executeForId(c, "UPDATE supplier_returns SET supplier_id=NULL WHERE supplier_id=?", id);
            executeForId(c, "UPDATE product_batches SET supplier_id=NULL WHERE supplier_id=?", id);
            executeForId(c, "DELETE FROM suppliers WHERE id=?", id);
            c.commit();
        } catch (Exception e) {
            // Rollback errors are ignored so the original failure is the one logged and rethrown.
            try { c.rollback(); } catch (Exception ex) {}
            LOG.log(Level.SEVERE, "Failed to delete supplier with ledger: " + id, e);
            throw new PersistenceException("Failed to delete supplier " + id + " with ledger: " + e.getMessage(),
                    "Could not delete the supplier: " + e.getMessage(), e);
        } finally {
            // Restores auto-commit so later statements on this connection commit one by one again,
            // whether this method committed or rolled back.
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

    private List<Supplier> query(String sql) {
        List<Supplier> list = new ArrayList<>();
        try (Statement st = conn().createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) list.add(map(rs));
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to query suppliers", e); }
        return list;
    }

    /** The logged-in user's id, or 0 when nobody is logged in. */
    private static int currentUserId() {
        try {
            User u = SessionManager.getInstance().getCurrentUser();
            // Any failure reading the session is also treated as nobody logged in.
            if (u != null) return u.getId();
        } catch (Exception ignored) {}
        return 0;
    }

    /** A user id of 0 or less is written as NULL. */
    private static void setUser(PreparedStatement ps, int idx, int userId) throws SQLException {
        if (userId > 0) ps.setInt(idx, userId); else ps.setNull(idx, Types.INTEGER);
    }

    private Supplier map(ResultSet rs) throws SQLException {
        Supplier s = new Supplier(
                rs.getInt("id"), rs.getString("name"),
                rs.getString("phone"), rs.getString("email"),
                rs.getString("address"), rs.getString("contact_person"),
                rs.getInt("is_active") == 1);
        s.setNotes(rs.getString("notes"));
        // Read here only; it is never written by this class.
        s.setLedgerBalance(rs.getDouble("ledger_balance"));
        s.setCreatedAt(rs.getString("created_at"));
        s.setUpdatedAt(rs.getString("updated_at"));
        // JDBC getInt gives 0 for a NULL column, so an unknown creator reads as 0.
        s.setCreatedBy(rs.getInt("created_by"));
        s.setUpdatedBy(rs.getInt("updated_by"));
        s.setCreatedByName(rs.getString("created_by_name"));
        s.setUpdatedByName(rs.getString("updated_by_name"));
        return s;
    }
}
