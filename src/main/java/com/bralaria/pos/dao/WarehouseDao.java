/*
 * Keeps warehouse records, each product's quantity per warehouse in warehouse_stock, and records
 * of stock moved between warehouses. Every statement runs on whatever connection DatabaseManager's
 * singleton returns at the time of the call. transferStock ties the parts together: it numbers the
 * transfer with generateTransferNumber, writes a stock_transfers row and a pair of stock_movements
 * rows pointing at it, then calls adjustWarehouseStock twice, all under one manual commit. The
 * totals and summaries value stock at products.purchase_price and count only positive quantities.
 */
package com.bralaria.pos.dao;

import com.bralaria.pos.exception.PersistenceException;
import com.bralaria.pos.model.Warehouse;
import com.bralaria.pos.model.WarehouseStock;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Data access for warehouses, per-warehouse stock and stock transfers. Read methods log errors and
 * return empty results; only adjustWarehouseStock and transferStock throw, so the transaction they
 * run in rolls back.
 */
public class WarehouseDao {
    private static final Logger LOG = Logger.getLogger(WarehouseDao.class.getName());

    /**
     * No connection is cached here; the helpers that transferStock calls share its transaction
     * only if this returns the same connection each time.
     */
    private Connection conn() { return DatabaseManager.getInstance().getConnection(); }

    // ── Warehouse CRUD ────────────────────────────────────────

    public List<Warehouse> findAll() {
        // Sorted by sort_order, then by name for warehouses with the same order.
        List<Warehouse> list = new ArrayList<>();
        try (Statement st = conn().createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT * FROM warehouses ORDER BY sort_order, name")) {
            while (rs.next()) list.add(map(rs));
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to find all warehouses", e); }
        return list;
    }

    /**
     * Returns only is_active = 1 rows; inactive warehouses still exist, and findAll and findById
     * still return them.
     */
    public List<Warehouse> findActive() {
        List<Warehouse> list = new ArrayList<>();
        try (Statement st = conn().createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT * FROM warehouses WHERE is_active=1 ORDER BY sort_order, name")) {
            while (rs.next()) list.add(map(rs));
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to find active warehouses", e); }
        return list;
    }

    /**
     * A null result means either that no warehouse has this id or that the query failed.
     */
    public Warehouse findById(int id) {
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT * FROM warehouses WHERE id=?")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return map(rs);
            }
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to find warehouse id=" + id, e); }
        return null;
    }

    public void save(Warehouse w) {
        try {
            // An id of 0 means a new warehouse; no generated key is read back, so w keeps id 0
            // after the insert.
            if (w.getId() == 0) {
                try (PreparedStatement ps = conn().prepareStatement(
                        "INSERT INTO warehouses(name,is_active,sort_order) VALUES(?,?,?)")) {
                    ps.setString(1, w.getName());
                    ps.setInt(2, w.isActive() ? 1 : 0);
                    ps.setInt(3, w.getSortOrder());
                    ps.executeUpdate();
                }
            } else {
                try (PreparedStatement ps = conn().prepareStatement(
                        "UPDATE warehouses SET name=?,is_active=?,sort_order=? WHERE id=?")) {
                    ps.setString(1, w.getName());
                    ps.setInt(2, w.isActive() ? 1 : 0);
                    ps.setInt(3, w.getSortOrder());
                    ps.setInt(4, w.getId());
                    ps.executeUpdate();
                }
            }
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to save warehouse", e); }
    }

    public void delete(int id) {
        // Checked twice, here to skip the database call and again in the WHERE clause, so the row
        // with id 1 is kept either way.
        if (id == 1) return; // never delete default warehouse
        try (PreparedStatement ps = conn().prepareStatement(
                "DELETE FROM warehouses WHERE id=? AND id!=1")) {
            ps.setInt(1, id); ps.executeUpdate();
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to delete warehouse: " + id, e); }
    }

    // ── Stock ─────────────────────────────────────────────────

    public void adjustWarehouseStock(int productId, int warehouseId, double delta) {
        // This is an upsert: with no row yet for this product and warehouse, delta itself becomes
        // the quantity, so a negative delta creates a negative balance; otherwise delta is added,
        // and quantity 10 with delta -3 becomes 7. The ON CONFLICT target needs a unique
        // constraint on (product_id, warehouse_id).
        try (PreparedStatement ps = conn().prepareStatement(
                "INSERT INTO warehouse_stock(product_id, warehouse_id, quantity) VALUES(?,?,?) " +
                "ON CONFLICT(product_id, warehouse_id) DO UPDATE SET quantity = quantity + ?")) {
            ps.setInt(1, productId);
            ps.setInt(2, warehouseId);
            ps.setDouble(3, delta);
            // The update branch has its own placeholder, so delta is bound a second time.
            ps.setDouble(4, delta);
            ps.executeUpdate();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to adjust warehouse stock", e);
            // Rethrown, with the cause kept, so that a caller inside a transaction, such as
            // transferStock, reaches its rollback.
            throw new PersistenceException("Failed to adjust warehouse stock: " + e.getMessage(),
                    "Warehouse stock update failed: " + e.getMessage(), e);
        }
    }

    public List<WarehouseStock> findStockByProduct(int productId) {
        List<WarehouseStock> list = new ArrayList<>();
        // The inner join drops stock rows whose warehouse no longer exists; zero and negative
        // quantities are included, unlike in the summary methods.
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT ws.*, w.name AS warehouse_name FROM warehouse_stock ws " +
                "JOIN warehouses w ON ws.warehouse_id = w.id " +
                "WHERE ws.product_id=? ORDER BY w.sort_order, w.name")) {
            ps.setInt(1, productId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    WarehouseStock ws = new WarehouseStock();
                    ws.setId(rs.getInt("id"));
                    ws.setProductId(rs.getInt("product_id"));
                    ws.setWarehouseId(rs.getInt("warehouse_id"));
                    ws.setWarehouseName(rs.getString("warehouse_name"));
                    ws.setQuantity(rs.getDouble("quantity"));
                    list.add(ws);
                }
            }
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to find stock by product", e); }
        return list;
    }

    /** Returns [warehouseName, productCount, totalQty, totalValue] */
    public List<Object[]> getStockSummary() {
        List<Object[]> list = new ArrayList<>();
        // The quantity > 0 filter sits in the LEFT JOIN's ON clause rather than in WHERE, so an
        // active warehouse with no positive stock still yields a row: COUNT over the null
        // product_id is 0, and both COALESCE sums give 0. For example, rows of 4 at 2.5 and 1 at
        // 10 give count 2, quantity 5 and value 20.
        try (Statement st = conn().createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT w.name, COUNT(ws.product_id), COALESCE(SUM(ws.quantity),0), " +
                     "COALESCE(SUM(ws.quantity * p.purchase_price),0) " +
                     "FROM warehouses w " +
                     "LEFT JOIN warehouse_stock ws ON ws.warehouse_id = w.id AND ws.quantity > 0 " +
                     "LEFT JOIN products p ON p.id = ws.product_id " +
                     "WHERE w.is_active = 1 " +
                     "GROUP BY w.id ORDER BY w.sort_order, w.name")) {
            while (rs.next())
                list.add(new Object[]{ rs.getString(1), rs.getInt(2), rs.getDouble(3), rs.getDouble(4) });
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to get warehouse stock summary", e); }
        return list;
    }

    /**
     * Only products with a positive quantity are included, and the set drops duplicates.
     */
    public Set<Integer> findProductIdsInWarehouse(int warehouseId) {
        Set<Integer> ids = new HashSet<>();
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT product_id FROM warehouse_stock WHERE warehouse_id=? AND quantity > 0")) {
            ps.setInt(1, warehouseId);
            try (ResultSet rs = ps.executeQuery()) { while (rs.next()) ids.add(rs.getInt("product_id")); }
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to find products in warehouse", e); }
        return ids;
    }

    /** Returns [productCount, totalQty, totalValue] for a single warehouse */
    public double[] getWarehouseTotals(int warehouseId) {
        // An aggregate without GROUP BY returns one row, so a warehouse with no positive stock
        // gets {0, 0, 0} from the query itself; the count is returned as a double to fit the
        // array. Unlike getStockSummary, the inner join to products drops stock rows that have no
        // product.
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT COUNT(ws.product_id), COALESCE(SUM(ws.quantity),0), " +
                "COALESCE(SUM(ws.quantity * p.purchase_price),0) " +
                "FROM warehouse_stock ws JOIN products p ON p.id = ws.product_id " +
                "WHERE ws.warehouse_id=? AND ws.quantity > 0")) {
            ps.setInt(1, warehouseId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return new double[]{ rs.getInt(1), rs.getDouble(2), rs.getDouble(3) };
            }
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to get warehouse totals", e); }
        return new double[]{0, 0, 0};
    }

    /**
     * When no row exists, the fallback below returns 0; COALESCE only helps when the row exists
     * with a NULL quantity.
     */
    public double getWarehouseStockQty(int productId, int warehouseId) {
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT COALESCE(quantity, 0) FROM warehouse_stock WHERE product_id=? AND warehouse_id=?")) {
            ps.setInt(1, productId); ps.setInt(2, warehouseId);
            try (ResultSet rs = ps.executeQuery()) { if (rs.next()) return rs.getDouble(1); }
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to get warehouse stock qty", e); }
        return 0;
    }

    // ── Transfers ─────────────────────────────────────────────

    public String generateTransferNumber() {
        // Uses the JVM's local date, so the sequence restarts each day.
        String date = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        String prefix = "TRF-" + date + "-";
        // Strips the prefix by its length and casts the rest to an integer: if TRF-yyyyMMdd-0007
        // is the day's highest, MAX is 7 and the next number is 0008. With no match MAX is NULL,
        // which getInt reads as 0, giving 0001. On any error, the number falls back to the epoch
        // milliseconds, in a different format.
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT MAX(CAST(SUBSTR(transfer_number, LENGTH(?)+1) AS INTEGER)) " +
                "FROM stock_transfers WHERE transfer_number LIKE ? || '%'")) {
            ps.setString(1, prefix); ps.setString(2, prefix);
            try (ResultSet rs = ps.executeQuery()) {
                int n = rs.next() ? rs.getInt(1) + 1 : 1;
                return String.format("%s%04d", prefix, n);
            }
        } catch (Exception e) { return "TRF-" + System.currentTimeMillis(); }
    }

    public void transferStock(int productId, int fromWarehouseId, int toWarehouseId,
                              double qty, String reason, int userId) {
        // Held in a local so that the commit, the rollback and the auto-commit reset in finally
        // all act on the same connection.
        Connection c = conn();
        try {
            // With auto-commit off, the header, both movement rows and both stock changes commit
            // or roll back together.
            c.setAutoCommit(false);
            String trfNum = generateTransferNumber();
            int transferId;
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO stock_transfers(transfer_number, product_id, from_warehouse_id, " +
                    "to_warehouse_id, quantity, reason, performed_by) VALUES(?,?,?,?,?,?,?)",
                    Statement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, trfNum); ps.setInt(2, productId);
                ps.setInt(3, fromWarehouseId); ps.setInt(4, toWarehouseId);
                ps.setDouble(5, qty); ps.setString(6, reason); ps.setInt(7, userId);
                ps.executeUpdate();
                // -1 stands for a missing generated key, and the movement rows below then store -1
                // as their reference.
                try (ResultSet keys = ps.getGeneratedKeys()) { transferId = keys.next() ? keys.getInt(1) : -1; }
            }
            // Log TRANSFER_OUT from source
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO stock_movements(product_id, movement_type, quantity, reference_id, " +
                    "reference_type, reason, performed_by, warehouse_id) VALUES(?,?,?,?,?,?,?,?)")) {
                // Both movement rows store qty as given; the direction is carried by movement_type
                // and warehouse_id.
                ps.setInt(1, productId); ps.setString(2, "TRANSFER_OUT"); ps.setDouble(3, qty);
                ps.setInt(4, transferId); ps.setString(5, "TRANSFER"); ps.setString(6, reason);
                ps.setInt(7, userId); ps.setInt(8, fromWarehouseId); ps.executeUpdate();
            }
            // Log TRANSFER_IN to destination
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO stock_movements(product_id, movement_type, quantity, reference_id, " +
                    "reference_type, reason, performed_by, warehouse_id) VALUES(?,?,?,?,?,?,?,?)")) {
                ps.setInt(1, productId); ps.setString(2, "TRANSFER_IN"); ps.setDouble(3, qty);
                ps.setInt(4, transferId); ps.setString(5, "TRANSFER"); ps.setString(6, reason);
                ps.setInt(7, userId); ps.setInt(8, toWarehouseId); ps.executeUpdate();
            }
            // Adjust warehouse_stock only (global stock unchanged)
            adjustWarehouseStock(productId, fromWarehouseId, -qty);
            // Each adjustment throws on failure, which jumps to the rollback below; the source is
            // debited before the destination is credited.
            adjustWarehouseStock(productId, toWarehouseId, qty);
            c.commit();
        } catch (Exception e) {
            // Rollback errors are swallowed so that the original failure is the one logged and
            // rethrown.
            try { c.rollback(); } catch (Exception ex) {}
            LOG.log(Level.SEVERE, "Failed to transfer stock", e);
            throw new PersistenceException(
                    "Failed to transfer stock.", "Stock transfer failed: " + e.getMessage());
        } finally {
            // Restored whether or not the transfer succeeded, so later statements on this
            // connection autocommit again.
            try { c.setAutoCommit(true); } catch (Exception ex) {}
        }
    }

    private Warehouse map(ResultSet rs) throws SQLException {
        // Columns are read by name, so any query passed in must select id, name, is_active,
        // sort_order and created_at; is_active counts as true only when it is 1.
        Warehouse w = new Warehouse(rs.getInt("id"), rs.getString("name"),
                rs.getInt("is_active") == 1, rs.getInt("sort_order"));
        w.setCreatedAt(rs.getString("created_at"));
        return w;
    }
}
