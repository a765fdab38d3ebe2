/*
 * Reads and writes expense rows through the connection that DatabaseManager hands out, closing
 * only the statements and result sets it opens, never the connection itself. Reads build a
 * prepared statement, bind the period and filter strings in placeholder order, and either turn
 * rows into Expense objects through map or return aggregates straight from SQL. Writes pick insert
 * or update from the expense id, with setUser deciding whether a user is recorded. Apart from the
 * two delegating overloads, every public method catches its own exceptions and returns a default.
 */
package com.bralaria.pos.dao;

import com.bralaria.pos.model.Expense;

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

/**
 * Data access for the expenses table. Dates are {@code yyyy-MM-dd}; every period filter includes
 * both ends. Errors are logged and swallowed, so callers get empty lists or 0.
 */
public class ExpenseDao {

    private static final Logger LOG = Logger.getLogger(ExpenseDao.class.getName());

    /**
     * A fresh lookup on every call, so each method uses whatever connection the manager currently
     * holds.
     */
    private Connection conn() { return DatabaseManager.getInstance().getConnection(); }

    /**
     * LEFT JOIN keeps expenses whose created_by or updated_by is NULL, which setUser stores for
     * user ids of 0 or less; the two name columns then come back null. map reads these aliases, so
     * map only works on rows from this select.
     */
    private static final String EXP_SELECT =
            "SELECT e.*, u1.full_name AS created_by_name, u2.full_name AS updated_by_name " +
            "FROM expenses e " +
            "LEFT JOIN users u1 ON e.created_by=u1.id " +
            "LEFT JOIN users u2 ON e.updated_by=u2.id";

    /**
     * Expenses dated within the period, newest first. A null, blank or "ALL" category or status
     * does not filter; a null bound leaves that side of the period open.
     */
    public List<Expense> findAll(String from, String to, String category, String status) {
        List<Expense> list = new ArrayList<>();
        // The always-true condition lets every optional filter append " AND ..." without tracking
        // whether it is the first one.
        StringBuilder sql = new StringBuilder(EXP_SELECT).append(" WHERE 1=1");
        // Values are collected in the same order their placeholders are appended and bound 1-based
        // below; with only from and status set, the SQL has two placeholders and params holds
        // [from, status].
        List<String> params = new ArrayList<>();
        // SQLite's date() drops any time part, so a stored value with a time on the last day of
        // the period still matches the to bound.
        if (isSet(from))     { sql.append(" AND date(e.expense_date) >= ?"); params.add(from); }
        if (isSet(to))       { sql.append(" AND date(e.expense_date) <= ?"); params.add(to); }
        if (isSet(category)) { sql.append(" AND e.category = ?");            params.add(category); }
        if (isSet(status))   { sql.append(" AND e.status = ?");              params.add(status); }
        // The id tie-break gives a stable order for expenses on the same day, the latest insert
        // first.
        sql.append(" ORDER BY e.expense_date DESC, e.id DESC");
        try (PreparedStatement ps = conn().prepareStatement(sql.toString())) {
            for (int i = 0; i < params.size(); i++) ps.setString(i + 1, params.get(i));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) list.add(map(rs));
            }
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to find expenses", e); }
        return list;
    }

    /** Sum of amounts in the period with the given status; a null or "ALL" status sums every row. */
    public double sumByStatus(String from, String to, String status) {
        // Unlike findAll, both bounds are always bound, so a null from or to makes BETWEEN match
        // nothing and the COALESCE yields 0.
        StringBuilder sql = new StringBuilder(
                "SELECT COALESCE(SUM(amount),0) FROM expenses WHERE date(expense_date) BETWEEN ? AND ?");
        if (isSet(status)) sql.append(" AND status = ?");
        try (PreparedStatement ps = conn().prepareStatement(sql.toString())) {
            ps.setString(1, from);
            ps.setString(2, to);
            // Repeats the isSet test so the third value is bound only when its placeholder was
            // appended.
            if (isSet(status)) ps.setString(3, status);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getDouble(1);
            }
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to sum expenses by status: " + status, e); }
        // Reached when the query fails.
        return 0;
    }

    /**
     * Returns [category, total] per category for the period, largest first. Cancelled expenses
     * are left out; a missing category is reported as "Uncategorized".
     */
    public List<Object[]> getCategoryBreakdown(String from, String to) {
        List<Object[]> list = new ArrayList<>();
        // NULLIF turns an empty category into NULL, so NULL and empty categories fall into one
        // Uncategorized group; GROUP BY uses the cat alias.
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT COALESCE(NULLIF(category,''),'Uncategorized') AS cat, SUM(amount) AS total " +
                "FROM expenses WHERE status != 'CANCELLED' AND date(expense_date) BETWEEN ? AND ? " +
                "GROUP BY cat ORDER BY total DESC")) {
            ps.setString(1, from);
            ps.setString(2, to);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) list.add(new Object[]{ rs.getString("cat"), rs.getDouble("total") });
            }
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to get expense category breakdown", e); }
        return list;
    }

    /**
     * Inserts a new expense (id 0; the new id is written back) or updates an existing one,
     * recording userId as creator or last editor. A user id of 0 or less is stored as NULL. A
     * missing date becomes today and a missing status PENDING.
     */
    public void save(Expense e, int userId) {
        // Defaults are computed once, before the branch, so insert and update store the same
        // fallbacks; LocalDate.toString gives yyyy-MM-dd, matching the stored date format.
        String date = isBlank(e.getExpenseDate()) ? LocalDate.now().toString() : e.getExpenseDate();
        String status = isBlank(e.getStatus()) ? "PENDING" : e.getStatus();
        try {
            // An id of 0 marks an expense not yet stored; any other id is treated as an existing
            // row.
            if (e.getId() == 0) {
                try (PreparedStatement ps = conn().prepareStatement(
                        "INSERT INTO expenses(title,category,amount,status,payment_method,expense_date,notes,created_by,updated_by) " +
                        "VALUES(?,?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
                    ps.setString(1, e.getTitle());
                    ps.setString(2, e.getCategory());
                    ps.setDouble(3, e.getAmount());
                    ps.setString(4, status);
                    ps.setString(5, e.getPaymentMethod());
                    ps.setString(6, date);
                    ps.setString(7, e.getNotes());
                    // On insert the same user is recorded as both creator and last editor.
                    setUser(ps, 8, userId);
                    setUser(ps, 9, userId);
                    ps.executeUpdate();
                    // When no key comes back the id stays 0, so saving the same object again
                    // inserts a second row.
                    try (ResultSet keys = ps.getGeneratedKeys()) {
                        if (keys.next()) e.setId(keys.getInt(1));
                    }
                }
            } else {
                try (PreparedStatement ps = conn().prepareStatement(
                        "UPDATE expenses SET title=?,category=?,amount=?,status=?,payment_method=?,expense_date=?,notes=?," +
                        "updated_by=?,updated_at=datetime('now','localtime') WHERE id=?")) {
                    ps.setString(1, e.getTitle());
                    ps.setString(2, e.getCategory());
                    ps.setDouble(3, e.getAmount());
                    ps.setString(4, status);
                    ps.setString(5, e.getPaymentMethod());
                    ps.setString(6, date);
                    ps.setString(7, e.getNotes());
                    setUser(ps, 8, userId);
                    // An id with no matching row updates nothing and raises no error.
                    ps.setInt(9, e.getId());
                    ps.executeUpdate();
                }
            }
        } catch (Exception ex) { LOG.log(Level.SEVERE, "Failed to save expense", ex); }
    }

    /** Saves without recording a user. */
    public void save(Expense e) {
        // User id 0 makes setUser store NULL for the user columns.
        save(e, 0);
    }

    /**
     * Touches only status, updated_by and updated_at; the status string is stored as given.
     */
    public void updateStatus(int id, String status, int userId) {
        try (PreparedStatement ps = conn().prepareStatement(
                "UPDATE expenses SET status=?,updated_by=?,updated_at=datetime('now','localtime') WHERE id=?")) {
            ps.setString(1, status);
            setUser(ps, 2, userId);
            ps.setInt(3, id);
            ps.executeUpdate();
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to update expense status: " + id, e); }
    }

    /** Changes the status without recording a user. */
    public void updateStatus(int id, String status) {
        updateStatus(id, status, 0);
    }

    /**
     * Removes the row outright; an unknown id deletes nothing.
     */
    public void delete(int id) {
        try (PreparedStatement ps = conn().prepareStatement("DELETE FROM expenses WHERE id=?")) {
            ps.setInt(1, id);
            ps.executeUpdate();
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to delete expense: " + id, e); }
    }

    /** Non-blank categories used by any expense, alphabetically. */
    public List<String> findDistinctCategories() {
        List<String> list = new ArrayList<>();
        // A plain Statement is enough because the query takes no parameters.
        try (Statement st = conn().createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT DISTINCT category FROM expenses WHERE category IS NOT NULL AND category != '' ORDER BY category")) {
            while (rs.next()) list.add(rs.getString("category"));
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to find expense categories", e); }
        return list;
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /** A filter value counts as set unless it is null, blank or "ALL". */
    private static boolean isSet(String v) {
        // The comparison ignores case, so "all" and "All" also disable a filter.
        return v != null && !v.isBlank() && !"ALL".equalsIgnoreCase(v);
    }

    /**
     * Unlike isSet, "ALL" counts as a value here, so save stores a status of "ALL" unchanged.
     */
    private static boolean isBlank(String v) {
        return v == null || v.isBlank();
    }

    private static void setUser(PreparedStatement ps, int idx, int userId) throws SQLException {
        // A user id of 0 or -1 is stored as SQL NULL rather than as a number.
        if (userId > 0) ps.setInt(idx, userId); else ps.setNull(idx, Types.INTEGER);
    }

    /**
     * Columns are read by name.
     */
    private Expense map(ResultSet rs) throws SQLException {
        Expense e = new Expense();
        e.setId(rs.getInt("id"));
        e.setTitle(rs.getString("title"));
        e.setCategory(rs.getString("category"));
        e.setAmount(rs.getDouble("amount"));
        e.setStatus(rs.getString("status"));
        e.setPaymentMethod(rs.getString("payment_method"));
        e.setExpenseDate(rs.getString("expense_date"));
        e.setNotes(rs.getString("notes"));
        e.setCreatedAt(rs.getString("created_at"));
        e.setUpdatedAt(rs.getString("updated_at"));
        e.setCreatedByName(rs.getString("created_by_name"));
        e.setUpdatedByName(rs.getString("updated_by_name"));
        return e;
    }
}
