/*
 * Reads and writes rows in the categories table, each holding names in three languages, a colour,
 * an active flag and a sort position. Both finders return lists ordered by sort_order and then
 * English name, and map each row through one shared mapper. save picks insert or update from the
 * model's id. Errors are logged at SEVERE and swallowed, so reads return what was collected and
 * writes return silently.
 */
package com.bralaria.pos.dao;

import com.bralaria.pos.model.Category;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CategoryDao {

    private static final Logger LOG = Logger.getLogger(CategoryDao.class.getName());

    /**
     * Obtains the shared connection on each call; only statements and result sets are closed here.
     */
    private Connection conn() { return DatabaseManager.getInstance().getConnection(); }

    public List<Category> findAll() {
        List<Category> list = new ArrayList<>();
        // name_en breaks ties when several categories share a sort_order.
        try (Statement st = conn().createStatement();
             ResultSet rs = st.executeQuery("SELECT * FROM categories ORDER BY sort_order, name_en")) {
            while (rs.next()) list.add(map(rs));
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to find all categories", e); }
        // Empty on error or when the table has no rows.
        return list;
    }

    /**
     * Same ordering as findAll, limited to rows with is_active equal to 1.
     */
    public List<Category> findActive() {
        List<Category> list = new ArrayList<>();
        try (Statement st = conn().createStatement();
             ResultSet rs = st.executeQuery("SELECT * FROM categories WHERE is_active=1 ORDER BY sort_order, name_en")) {
            while (rs.next()) list.add(map(rs));
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to find active categories", e); }
        return list;
    }

    public void save(Category c) {
        try {
            // Only id 0 inserts; any other id, including a negative one, runs an UPDATE that
            // matches no row if that id does not exist.
            if (c.getId() == 0) {
                // The generated key is not requested, so c keeps id 0 after the insert.
                try (PreparedStatement ps = conn().prepareStatement(
                        "INSERT INTO categories(name_en,name_sd,name_ur,color_hex,is_active,sort_order) VALUES(?,?,?,?,?,?)")) {
                    ps.setString(1, c.getNameEn());
                    ps.setString(2, c.getNameSd());
                    ps.setString(3, c.getNameUr());
                    ps.setString(4, c.getColorHex());
                    ps.setInt(5, c.isActive() ? 1 : 0);
                    ps.setInt(6, c.getSortOrder());
                    ps.executeUpdate();
                }
            } else {
                try (PreparedStatement ps = conn().prepareStatement(
                        "UPDATE categories SET name_en=?,name_sd=?,name_ur=?,color_hex=?,is_active=?,sort_order=? WHERE id=?")) {
                    ps.setString(1, c.getNameEn());
                    ps.setString(2, c.getNameSd());
                    ps.setString(3, c.getNameUr());
                    ps.setString(4, c.getColorHex());
                    ps.setInt(5, c.isActive() ? 1 : 0);
                    ps.setInt(6, c.getSortOrder());
                    ps.setInt(7, c.getId());
                    ps.executeUpdate();
                }
            }
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to save category", e); }
    }

    public void delete(int id) {
        try (PreparedStatement ps = conn().prepareStatement("DELETE FROM categories WHERE id=?")) {
            // Deleting an id that does not exist affects no rows and raises no error.
            ps.setInt(1, id); ps.executeUpdate();
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to delete category: " + id, e); }
    }

    private Category map(ResultSet rs) throws SQLException {
        // is_active is stored as an integer; only 1 becomes true.
        return new Category(rs.getInt("id"), rs.getString("name_en"), rs.getString("name_sd"),
                rs.getString("name_ur"), rs.getString("color_hex"),
                rs.getInt("is_active") == 1, rs.getInt("sort_order"));
    }
}
