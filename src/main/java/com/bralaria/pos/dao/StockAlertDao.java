package com.bralaria.pos.dao;

import com.bralaria.pos.model.ProductStockAlert;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Data access for product_stock_alerts: one low-stock alert rule per product. Product name, unit
 * and current stock are read from products with each alert. Errors are logged and swallowed.
 */
public class StockAlertDao {

    private static final Logger LOG = Logger.getLogger(StockAlertDao.class.getName());

    /**
     * Each method closes the statements it opens on this connection but never closes the
     * connection itself.
     */
    private Connection conn() { return DatabaseManager.getInstance().getConnection(); }

    /**
     * Inner join: a rule whose product row is missing is left out of every result.
     */
    private static final String ALERT_SELECT =
            "SELECT a.*, p.name_en AS product_name, p.unit AS product_unit, p.stock_qty AS current_stock " +
            "FROM product_stock_alerts a JOIN products p ON p.id = a.product_id";

    /** Every alert rule with its product's current stock, by product name. */
    public List<ProductStockAlert> findAll() {
        List<ProductStockAlert> list = new ArrayList<>();
        try (Statement st = conn().createStatement();
             ResultSet rs = st.executeQuery(ALERT_SELECT + " ORDER BY p.name_en")) {
            while (rs.next()) list.add(map(rs));
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to find stock alerts", e); }
        // On a failed query the rows read so far are returned, so an empty list can mean either no
        // rules or an error.
        return list;
    }

    /**
     * Inserts a new rule (id 0; the new id is written back) or updates an existing one. A product
     * has at most one rule, so adding a rule for a product that already has one updates that rule.
     * A blank alert email is stored as NULL (the global recipient is used).
     */
    public void save(ProductStockAlert a) {
        String email = a.getAlertEmail() == null || a.getAlertEmail().isBlank() ? null : a.getAlertEmail().trim();
        try {
            if (a.getId() == 0) {
                // The upsert depends on a unique constraint on product_id. On conflict it keeps
                // the existing id and last_notified_at.
                try (PreparedStatement ps = conn().prepareStatement(
                        "INSERT INTO product_stock_alerts(product_id,threshold,alert_email,is_active) VALUES(?,?,?,?) " +
                        "ON CONFLICT(product_id) DO UPDATE SET threshold=excluded.threshold, " +
                        "alert_email=excluded.alert_email, is_active=excluded.is_active, " +
                        "updated_at=datetime('now','localtime')")) {
                    ps.setInt(1, a.getProductId());
                    ps.setDouble(2, a.getThreshold());
                    ps.setString(3, email);
                    ps.setInt(4, a.isActive() ? 1 : 0);
                    ps.executeUpdate();
                }
                // Read the id back by product, which also covers the case where an existing rule
                // was updated instead of a row being inserted.
                try (PreparedStatement ps = conn().prepareStatement(
                        "SELECT id FROM product_stock_alerts WHERE product_id=?")) {
                    ps.setInt(1, a.getProductId());
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) a.setId(rs.getInt(1));
                    }
                }
            } else {
                // product_id is not part of this update, so an existing rule cannot be moved to
                // another product. An id with no row updates nothing and reports nothing.
                try (PreparedStatement ps = conn().prepareStatement(
                        "UPDATE product_stock_alerts SET threshold=?, alert_email=?, is_active=?, " +
                        "updated_at=datetime('now','localtime') WHERE id=?")) {
                    ps.setDouble(1, a.getThreshold());
                    ps.setString(2, email);
                    ps.setInt(3, a.isActive() ? 1 : 0);
                    ps.setInt(4, a.getId());
                    ps.executeUpdate();
                }
            }
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to save stock alert for product: " + a.getProductId(), e); }
    }

    public void delete(int id) {
        try (PreparedStatement ps = conn().prepareStatement("DELETE FROM product_stock_alerts WHERE id=?")) {
            ps.setInt(1, id);
            ps.executeUpdate();
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to delete stock alert: " + id, e); }
    }

    private ProductStockAlert map(ResultSet rs) throws SQLException {
        ProductStockAlert a = new ProductStockAlert();
        a.setId(rs.getInt("id"));
        a.setProductId(rs.getInt("product_id"));
        a.setProductName(rs.getString("product_name"));
        a.setProductUnit(rs.getString("product_unit"));
        a.setThreshold(rs.getDouble("threshold"));
        // Stock as it stood when the query ran.
        a.setCurrentStock(rs.getDouble("current_stock"));
        a.setAlertEmail(rs.getString("alert_email"));
        // Any stored value other than 1 reads as inactive.
        a.setActive(rs.getInt("is_active") == 1);
        // Only read here; save never writes it.
        a.setLastNotifiedAt(rs.getString("last_notified_at"));
        return a;
    }
}
