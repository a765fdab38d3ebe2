/*
 * Reads and writes rows of the taxes table as Tax objects, using the connection that
 * DatabaseManager's singleton returns at each call. The three finders share one select that
 * left-joins users twice, so each Tax also carries the usernames of its creator and last editor,
 * and map turns each row into a Tax. save inserts or updates depending on whether the id is still
 * 0, and it records the given user id as the author. Every public method catches and logs its own
 * exceptions, so callers get an empty or partial list, null, or an unchanged id instead of an
 * error.
 */
package com.bralaria.pos.dao;

import com.bralaria.pos.model.Tax;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TaxDao {
    private static final Logger LOG = Logger.getLogger(TaxDao.class.getName());

    /**
     * A connection is fetched on every call rather than held in a field; the statements close
     * through try-with-resources, but the connection itself is not closed here.
     */
    private Connection conn() {
        return DatabaseManager.getInstance().getConnection();
    }

    /**
     * Rows are ordered by display_order, and id breaks ties so rows sharing an order come out in a
     * stable sequence. If reading fails partway, the rows mapped so far are still returned.
     */
    public List<Tax> findAll() {
        List<Tax> list = new ArrayList<>();
        try (Statement st = conn().createStatement();
             ResultSet rs = st.executeQuery("SELECT t.*, " +
                     "cu.username AS created_by_name, uu.username AS updated_by_name " +
                     "FROM taxes t " +
                     "LEFT JOIN users cu ON t.created_by = cu.id " +
                     "LEFT JOIN users uu ON t.updated_by = uu.id " +
                     "ORDER BY t.display_order, t.id")) {
            while (rs.next()) list.add(map(rs));
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to find all taxes", e);
        }
        return list;
    }

    /**
     * Uses the same query as findAll, narrowed to is_active = 1, so a stored 0 or NULL is left
     * out.
     */
    public List<Tax> findActiveOrdered() {
        List<Tax> list = new ArrayList<>();
        try (Statement st = conn().createStatement();
             ResultSet rs = st.executeQuery("SELECT t.*, " +
                     "cu.username AS created_by_name, uu.username AS updated_by_name " +
                     "FROM taxes t " +
                     "LEFT JOIN users cu ON t.created_by = cu.id " +
                     "LEFT JOIN users uu ON t.updated_by = uu.id " +
                     "WHERE t.is_active = 1 ORDER BY t.display_order, t.id")) {
            while (rs.next()) list.add(map(rs));
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to find active taxes", e);
        }
        return list;
    }

    /**
     * Returns null both when no row has this id and when the query fails, so callers cannot tell
     * the two apart.
     */
    public Tax findById(int id) {
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT t.*, " +
                "cu.username AS created_by_name, uu.username AS updated_by_name " +
                "FROM taxes t " +
                "LEFT JOIN users cu ON t.created_by = cu.id " +
                "LEFT JOIN users uu ON t.updated_by = uu.id " +
                "WHERE t.id = ?")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return map(rs);
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to find tax: " + id, e);
        }
        return null;
    }

    /** Saves a new tax or updates an existing one. Returns the tax's id. */
    public int save(Tax t, int currentUserId) {
        try {
            // An id of 0 marks a Tax not yet stored; any other id is treated as an existing row,
            // and an update on an unknown id changes nothing.
            if (t.getId() == 0) {
                // The next order is looked up before the insert even when the caller supplied its
                // own order. For example, with orders 1, 2 and 5 in the table it yields 6.
                int nextOrder = nextDisplayOrder();
                try (PreparedStatement ps = conn().prepareStatement(
                        "INSERT INTO taxes(name, rate_type, rate_value, display_order, is_active, " +
                        "                  created_by, updated_by) " +
                        "VALUES(?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
                    ps.setString(1, t.getName());
                    ps.setString(2, t.getRateType());
                    ps.setDouble(3, t.getRateValue());
                    // A non-positive display order counts as unset and takes the next free slot; a
                    // positive one is stored as given, even if another tax already holds it.
                    ps.setInt(4, t.getDisplayOrder() > 0 ? t.getDisplayOrder() : nextOrder);
                    ps.setInt(5, t.isActive() ? 1 : 0);
                    ps.setInt(6, currentUserId);
                    ps.setInt(7, currentUserId);
                    ps.executeUpdate();
                    try (ResultSet keys = ps.getGeneratedKeys()) {
                        // Writes the generated key back into the caller's object, so the return
                        // value and t agree; if the insert fails, the id stays 0 and 0 is
                        // returned.
                        if (keys.next()) t.setId(keys.getInt(1));
                    }
                }
            } else {
                // updated_at is set by SQLite's datetime('now','localtime'), so it is local time;
                // created_by and created_at are left untouched.
                try (PreparedStatement ps = conn().prepareStatement(
                        "UPDATE taxes SET name=?, rate_type=?, rate_value=?, display_order=?, " +
                        "                 is_active=?, updated_by=?, " +
                        "                 updated_at=datetime('now','localtime') WHERE id=?")) {
                    ps.setString(1, t.getName());
                    ps.setString(2, t.getRateType());
                    ps.setDouble(3, t.getRateValue());
                    // Unlike the insert, the order is written as given, so a display order of 0 is
                    // stored as 0 here.
                    ps.setInt(4, t.getDisplayOrder());
                    ps.setInt(5, t.isActive() ? 1 : 0);
                    ps.setInt(6, currentUserId);
                    ps.setInt(7, t.getId());
                    ps.executeUpdate();
                }
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to save tax", e);
        }
        // After a failed update this is still the original id, so a non-zero result does not prove
        // that the write succeeded.
        return t.getId();
    }

    public void delete(int id) {
        try (PreparedStatement ps = conn().prepareStatement("DELETE FROM taxes WHERE id=?")) {
            ps.setInt(1, id);
            ps.executeUpdate();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to delete tax: " + id, e);
        }
    }

    /** Swap display_order between two taxes. */
    public void swapOrder(int idA, int idB) {
        // Each CASE branch reads the other tax's order through a subquery, and the WHERE clause
        // limits the update to the two ids. The parameters pair up: 1 and 2 give idA the order of
        // idB, 3 and 4 give idB the order of idA, and 5 and 6 fill the IN list.
        try (PreparedStatement ps = conn().prepareStatement(
                "UPDATE taxes SET display_order = " +
                "CASE id WHEN ? THEN (SELECT display_order FROM taxes WHERE id=?) " +
                "         WHEN ? THEN (SELECT display_order FROM taxes WHERE id=?) END " +
                "WHERE id IN (?, ?)")) {
            ps.setInt(1, idA); ps.setInt(2, idB);
            ps.setInt(3, idB); ps.setInt(4, idA);
            ps.setInt(5, idA); ps.setInt(6, idB);
            ps.executeUpdate();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to swap tax order", e);
        }
    }

    private int nextDisplayOrder() {
        // COALESCE makes an empty table give 0 + 1 = 1, and a failed lookup also falls back to 1.
        try (Statement st = conn().createStatement();
             ResultSet rs = st.executeQuery("SELECT COALESCE(MAX(display_order), 0) + 1 FROM taxes")) {
            if (rs.next()) return rs.getInt(1);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "next display_order lookup failed", e);
        }
        return 1;
    }

    private Tax map(ResultSet rs) throws SQLException {
        Tax t = new Tax();
        t.setId(rs.getInt("id"));
        t.setName(rs.getString("name"));
        t.setRateType(rs.getString("rate_type"));
        t.setRateValue(rs.getDouble("rate_value"));
        t.setDisplayOrder(rs.getInt("display_order"));
        // Only 1 counts as active; getInt reads NULL as 0, so a NULL maps to inactive.
        t.setActive(rs.getInt("is_active") == 1);
        t.setCreatedBy(rs.getInt("created_by"));
        t.setUpdatedBy(rs.getInt("updated_by"));
        t.setCreatedAt(rs.getString("created_at"));
        t.setUpdatedAt(rs.getString("updated_at"));
        // These aliases come from the left joins and are null when the user id matches no users
        // row, so map only works on result sets from those joined selects.
        t.setCreatedByName(rs.getString("created_by_name"));
        t.setUpdatedByName(rs.getString("updated_by_name"));
        return t;
    }
}
