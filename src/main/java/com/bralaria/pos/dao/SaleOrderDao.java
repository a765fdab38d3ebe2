/*
 * Stores sale orders and their line items in SQL tables and reads them back, using the
 * SQLite-style date functions seen in the queries. Saving and deleting run as manual transactions
 * on the connection from DatabaseManager: auto-commit is switched off, then restored in a finally
 * block. Reads turn header rows into SaleOrder objects through mapSo, and only findById also loads
 * the items, with a second query in findItems. Failures are logged or swallowed and returned as
 * -1, null, an empty list or 0 rather than thrown, so callers must check those values.
 */
package com.bralaria.pos.dao;

import com.bralaria.pos.model.SaleOrder;
import com.bralaria.pos.model.SaleOrderItem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SaleOrderDao {

    private static final Logger LOG = Logger.getLogger(SaleOrderDao.class.getName());
    /**
     * The LEFT JOINs keep an order even when its customer or user row is missing; the joined name
     * columns are then null, and mapSo falls back to stored values where it can.
     */
    private static final String SO_SELECT =
            "SELECT so.*, c.name AS cust_name, uc.full_name AS created_by_name, uu.full_name AS updated_by_name " +
            "FROM sale_orders so LEFT JOIN customers c ON so.customer_id=c.id " +
            "LEFT JOIN users uc ON so.created_by=uc.id LEFT JOIN users uu ON so.updated_by=uu.id";

    /**
     * Asks DatabaseManager for a connection on every call, so each method gets whatever connection
     * it currently hands out.
     */
    private Connection conn() {
        return DatabaseManager.getInstance().getConnection();
    }

    // ── Save new Sale Order with items ───────────────────────────────────
    public int save(SaleOrder so) {
        // Header and items must be written together, so auto-commit is turned off and a single
        // commit at the end covers every insert.
        Connection txConn = conn();
        try {
            txConn.setAutoCommit(false);

            // 1. Generate SO number
            String soNum = generateSoNumber();
            // The number is set on the caller's object before any insert runs, so it stays there
            // even when the save later fails and -1 is returned.
            so.setSoNumber(soNum);

            // 2. Insert SO header
            try (PreparedStatement ps = txConn.prepareStatement(
                    "INSERT INTO sale_orders(so_number,customer_id,customer_name,order_date,expected_date," +
                    "status,total_amount,notes,created_by) VALUES(?,?,?,?,?,?,?,?,?)",
                    Statement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, soNum);
                ps.setInt(2,    so.getCustomerId());
                ps.setString(3, so.getCustomerName());
                ps.setString(4, so.getOrderDate());
                ps.setString(5, so.getExpectedDate());
                // Every new order starts as PENDING whatever status the object holds; delete
                // relies on that status to decide what it may remove.
                ps.setString(6, "PENDING");
                ps.setDouble(7, so.getTotalAmount());
                ps.setString(8, so.getNotes());
                ps.setInt(9,    so.getCreatedBy());
                ps.executeUpdate();
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    // If the driver returns no key, the object keeps its previous id and the item
                    // rows below are linked to that value.
                    if (keys.next()) so.setId(keys.getInt(1));
                }
            }

            // 3. Insert SO items
            if (so.getItems() != null) {
                for (SaleOrderItem item : so.getItems()) {
                    try (PreparedStatement ps = txConn.prepareStatement(
                            "INSERT INTO sale_order_items(sale_order_id,product_id,product_name," +
                            "unit,qty_ordered,unit_price,subtotal,unit_id,conversion_factor) VALUES(?,?,?,?,?,?,?,?,?)")) {
                        ps.setInt(1,    so.getId());
                        ps.setInt(2,    item.getProductId());
                        ps.setString(3, item.getProductName());
                        ps.setString(4, item.getUnit());
                        ps.setDouble(5, item.getQtyOrdered());
                        ps.setDouble(6, item.getUnitPrice());
                        // The subtotal is recomputed here instead of read from the item, e.g. qty
                        // 3 at price 2.50 is stored as 7.50.
                        ps.setDouble(7, item.getQtyOrdered() * item.getUnitPrice());
                        if (item.getUnitId() != null) ps.setInt(8, item.getUnitId());
                        else ps.setNull(8, Types.INTEGER);
                        // A zero or negative conversion factor is stored as 1.0, the same rule
                        // findItems applies when reading.
                        ps.setDouble(9, item.getConversionFactor() > 0 ? item.getConversionFactor() : 1.0);
                        ps.executeUpdate();
                    }
                }
            }

            txConn.commit();
            return so.getId();

        } catch (Exception e) {
            // Undoes the header and any items already inserted; a failure to roll back is ignored
            // so the -1 result still reaches the caller.
            try { txConn.rollback(); } catch (Exception ignored) {}
            LOG.log(Level.SEVERE, "Failed to save sale order", e);
            return -1;
        } finally {
            // Restores auto-commit so later statements on this connection commit on their own
            // again.
            try { txConn.setAutoCommit(true); } catch (Exception ignored) {}
        }
    }

    // ── Find by ID with items ────────────────────────────────────────────
    public SaleOrder findById(int id) {
        try {
            // Returns null both when no row matches and when the query fails, so callers cannot
            // tell the two apart.
            try (PreparedStatement ps = conn().prepareStatement(
                    "SELECT so.*, c.name AS cust_name, uc.full_name AS created_by_name, uu.full_name AS updated_by_name " +
                    "FROM sale_orders so LEFT JOIN customers c ON so.customer_id=c.id " +
                    "LEFT JOIN users uc ON so.created_by=uc.id LEFT JOIN users uu ON so.updated_by=uu.id WHERE so.id=?")) {
                ps.setInt(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        SaleOrder so = mapSo(rs);
                        // Items come from a separate query; findItems logs its own errors, so an
                        // order can come back with an empty item list.
                        so.setItems(findItems(id));
                        return so;
                    }
                }
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to find sale order by id=" + id, e);
        }
        return null;
    }

    // ── Find by date range ───────────────────────────────────────────────
    public List<SaleOrder> findByDateRange(String from, String to) {
        List<SaleOrder> list = new ArrayList<>();
        // date() cuts any time part from order_date before the inclusive BETWEEN, so an order
        // placed late on the end day still matches. The bounds are compared as strings. Items are
        // not loaded, and the newest id comes first.
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT so.*, c.name AS cust_name, uc.full_name AS created_by_name, uu.full_name AS updated_by_name " +
                "FROM sale_orders so LEFT JOIN customers c ON so.customer_id=c.id " +
                "LEFT JOIN users uc ON so.created_by=uc.id LEFT JOIN users uu ON so.updated_by=uu.id " +
                "WHERE date(so.order_date) BETWEEN ? AND ? ORDER BY so.id DESC")) {
            ps.setString(1, from);
            ps.setString(2, to);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) list.add(mapSo(rs));
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to find sale orders by date range", e);
        }
        return list;
    }

    // ── Find all ─────────────────────────────────────────────────────────
    public List<SaleOrder> findAll() {
        List<SaleOrder> list = new ArrayList<>();
        // Returns header rows only, newest id first, with no items attached.
        try (Statement st = conn().createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT so.*, c.name AS cust_name, uc.full_name AS created_by_name, uu.full_name AS updated_by_name " +
                     "FROM sale_orders so LEFT JOIN customers c ON so.customer_id=c.id " +
                     "LEFT JOIN users uc ON so.created_by=uc.id LEFT JOIN users uu ON so.updated_by=uu.id " +
                     "ORDER BY so.id DESC")) {
            while (rs.next()) list.add(mapSo(rs));
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to find all sale orders", e);
        }
        return list;
    }

    // ── Find items ────────────────────────────────────────────────────────
    public List<SaleOrderItem> findItems(int soId) {
        List<SaleOrderItem> list = new ArrayList<>();
        // LEFT JOIN to products so the current name_en wins over the stored product_name
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT soi.*, p.name_en FROM sale_order_items soi " +
                "LEFT JOIN products p ON soi.product_id=p.id WHERE soi.sale_order_id=?")) {
            ps.setInt(1, soId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    SaleOrderItem item = new SaleOrderItem();
                    item.setId(rs.getInt("id"));
                    // Takes the order id from the parameter rather than the row, since every row
                    // matched it.
                    item.setSaleOrderId(soId);
                    item.setProductId(rs.getInt("product_id"));
                    String nameFromProduct = rs.getString("name_en");
                    item.setProductName(nameFromProduct != null ? nameFromProduct : rs.getString("product_name"));
                    item.setUnit(rs.getString("unit"));
                    item.setQtyOrdered(rs.getDouble("qty_ordered"));
                    item.setUnitPrice(rs.getDouble("unit_price"));
                    item.setSubtotal(rs.getDouble("subtotal"));
                    // A SQL NULL unit_id becomes a Java null through wasNull. Any exception here
                    // is ignored, which leaves the item's default value in place.
                    try { int uid = rs.getInt("unit_id");
                          item.setUnitId(rs.wasNull() ? null : uid); } catch (Exception ignored) {}
                    // Same normalisation as in save: 0 or a negative value reads back as 1.0.
                    try { double cf = rs.getDouble("conversion_factor");
                          item.setConversionFactor(cf > 0 ? cf : 1.0); } catch (Exception ignored) {}
                    list.add(item);
                }
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to find items for SO id=" + soId, e);
        }
        return list;
    }

    // ── Update status ─────────────────────────────────────────────────────
    public void updateStatus(int id, String status, Integer saleId) {
        // Both status and sale_id are overwritten on each call, so a null saleId clears a link set
        // earlier. updated_by is not touched here.
        try (PreparedStatement ps = conn().prepareStatement(
                "UPDATE sale_orders SET status=?, sale_id=?, updated_at=datetime('now','localtime') WHERE id=?")) {
            ps.setString(1, status);
            if (saleId != null) ps.setInt(2, saleId);
            else ps.setNull(2, Types.INTEGER);
            ps.setInt(3, id);
            ps.executeUpdate();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to update sale order status id=" + id, e);
        }
    }

    /**
     * Cancelling also clears any linked sale id, because null is passed for it.
     */
    public void cancel(int id) {
        updateStatus(id, "CANCELLED", null);
    }

    // ── Delete (only pending) ─────────────────────────────────────────────
    public void delete(int id) {
        // Items are deleted before the header because the subquery finds the order only while its
        // PENDING header row still exists. Done in the other order, the items would be left
        // behind.
        Connection txConn = conn();
        try {
            txConn.setAutoCommit(false);
            try (PreparedStatement ps = txConn.prepareStatement(
                    "DELETE FROM sale_order_items WHERE sale_order_id=" +
                    "(SELECT id FROM sale_orders WHERE id=? AND status='PENDING')")) {
                ps.setInt(1, id);
                ps.executeUpdate();
            }
            try (PreparedStatement ps = txConn.prepareStatement(
                    "DELETE FROM sale_orders WHERE id=? AND status='PENDING'")) {
                ps.setInt(1, id);
                ps.executeUpdate();
            }
            txConn.commit();
        } catch (Exception e) {
            try { txConn.rollback(); } catch (Exception ignored) {}
            LOG.log(Level.SEVERE, "Failed to delete sale order id=" + id, e);
        } finally {
            try { txConn.setAutoCommit(true); } catch (Exception ignored) {}
        }
    }

    // ── Count by status ───────────────────────────────────────────────────
    public int countByStatus(String status) {
        // An error returns 0 without logging, the same value as when no order has that status.
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT COUNT(*) FROM sale_orders WHERE status=?")) {
            ps.setString(1, status);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (Exception e) { return 0; }
    }

    // ── Helper ────────────────────────────────────────────────────────────
    private String generateSoNumber() {
        // The prefix uses today's local date, so the counter restarts at 0001 each day.
        String date = LocalDate.now()
            .format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        String prefix = "SO-" + date + "-";
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT MAX(CAST(SUBSTR(so_number, LENGTH(?)+1) AS INTEGER)) " +
                "FROM sale_orders WHERE so_number LIKE ? || '%'")) {
            ps.setString(1, prefix);
            ps.setString(2, prefix);
            try (ResultSet rs = ps.executeQuery()) {
                int n = rs.next() ? rs.getInt(1) + 1 : 1;
                // The counter is zero-padded to four digits, e.g. a highest suffix of 0007 gives n
                // = 8 and "0008". Past 9999 the width simply grows.
                return String.format("%s%04d", prefix, n);
            }
        } catch (Exception e) {
            // If the lookup fails, the number falls back to the current epoch milliseconds instead
            // of a dated counter.
            return "SO-" + System.currentTimeMillis();
        }
    }

    private SaleOrder mapSo(ResultSet rs) throws SQLException {
        SaleOrder so = new SaleOrder();
        so.setId(rs.getInt("id"));
        so.setSoNumber(rs.getString("so_number"));
        so.setCustomerId(rs.getInt("customer_id"));
        String custName = rs.getString("cust_name");
        // Prefers the customer's current name from the join and falls back to the name stored on
        // the order when the customer row is gone.
        so.setCustomerName(custName != null ? custName : rs.getString("customer_name"));
        so.setOrderDate(rs.getString("order_date"));
        so.setExpectedDate(rs.getString("expected_date"));
        so.setStatus(rs.getString("status"));
        so.setTotalAmount(rs.getDouble("total_amount"));
        so.setNotes(rs.getString("notes"));
        int sid = rs.getInt("sale_id");
        // wasNull keeps an unlinked sale as null instead of 0.
        so.setSaleId(rs.wasNull() ? null : sid);
        so.setCreatedBy(rs.getInt("created_by"));
        so.setCreatedAt(rs.getString("created_at"));
        so.setUpdatedAt(rs.getString("updated_at"));
        // A NULL updated_by reads as 0 here, because getInt is used without a wasNull check.
        so.setUpdatedBy(rs.getInt("updated_by"));
        so.setCreatedByName(rs.getString("created_by_name"));
        so.setUpdatedByName(rs.getString("updated_by_name"));
        return so;
    }
}
