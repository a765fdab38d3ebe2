/*
 * Keeps purchase orders and their item lines in the database and applies the stock, price and
 * ledger effects of receiving goods. A normal order is first stored as PENDING by save with zero
 * received quantities. It is later settled by receiveOrder, which converts packaging quantities to
 * base units, adds stock globally and per warehouse, updates cost prices and marks the order
 * RECEIVED. Manual stock-ins skip that workflow by writing an already RECEIVED order numbered with
 * a MAN- prefix, and most list and summary queries exclude those rows. Each writing method runs
 * its steps in one transaction on the connection from DatabaseManager, rolls back and logs on any
 * exception, and does not rethrow.
 */
package com.bralaria.pos.dao;

import com.bralaria.pos.model.PurchaseOrder;
import com.bralaria.pos.model.PurchaseOrderItem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Data access object for purchase_orders and purchase_order_items; it holds no state of its own
 * besides the logger, and it creates ProductDao, WarehouseDao and ledger DAOs on demand for side
 * effects.
 */
public class PurchaseOrderDao {

    private static final Logger LOG = Logger.getLogger(PurchaseOrderDao.class.getName());

    /**
     * Each call asks the DatabaseManager singleton for its connection; transactional methods call
     * this once and keep the reference so that setAutoCommit, commit and rollback all act on the
     * same object.
     */
    private Connection conn() { return DatabaseManager.getInstance().getConnection(); }

    // ============================================================
    // SAVE
    // ============================================================

    public int save(PurchaseOrder po) {
        // The connection is captured before the try block so the catch and finally blocks can roll
        // back and restore auto-commit on it.
        Connection txConn = conn();
        try {
            // Auto-commit is turned off so the header and every item line are committed together;
            // if any item insert fails, the header insert is rolled back too.
            txConn.setAutoCommit(false);

            // Generate PO number
            String poNum = generatePoNumber();
            // The generated number is written back onto the model so the caller sees it after a
            // successful save; on failure the model keeps this number even though no row exists.
            po.setPoNumber(poNum);

            try (PreparedStatement ps = txConn.prepareStatement(
                    "INSERT INTO purchase_orders(po_number,supplier_id,customer_id,order_date,expected_date,status,total_amount,notes,created_by) " +
                    "VALUES(?,?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
                // The status is always written as PENDING, whatever status the model holds, so a
                // new order must go through receiveOrder to take effect.
                ps.setString(1, poNum);
                // Supplier and customer are both optional and either may be null; mapPo later
                // falls back to the customer name when there is no supplier name.
                if (po.getSupplierId() != null) ps.setInt(2, po.getSupplierId()); else ps.setNull(2, Types.INTEGER);
                if (po.getCustomerId() != null) ps.setInt(3, po.getCustomerId()); else ps.setNull(3, Types.INTEGER);
                ps.setString(4, po.getOrderDate());
                ps.setString(5, po.getExpectedDate());
                ps.setString(6, "PENDING");
                ps.setDouble(7, po.getTotalAmount());
                ps.setString(8, po.getNotes());
                ps.setInt(9, po.getCreatedBy());
                ps.executeUpdate();
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    // Only the first generated key is read; the id set here is the po_id used by
                    // every item insert below.
                    if (keys.next()) po.setId(keys.getInt(1));
                }
            }

            // Insert items (no stock change yet)
            if (po.getItems() != null) {
                // Items are inserted one at a time with their own statement; qty_received is fixed
                // to 0 in the SQL, so saving never touches stock.
                for (PurchaseOrderItem item : po.getItems()) {
                    try (PreparedStatement ps = txConn.prepareStatement(
                            "INSERT INTO purchase_order_items(po_id,product_id,qty_ordered,qty_received,unit_price,discount_pct,batch_number,expiry_date,mrp,description,unit_id,conversion_factor) " +
                            "VALUES(?,?,?,0,?,?,?,?,?,?,?,?)")) {
                        ps.setInt(1, po.getId());
                        ps.setInt(2, item.getProductId());
                        ps.setDouble(3, item.getQtyOrdered());
                        ps.setDouble(4, item.getUnitPrice());
                        ps.setDouble(5, item.getDiscountPct());
                        ps.setString(6, item.getBatchNumber());
                        ps.setString(7, item.getExpiryDate());
                        if (item.getMrp() != null) ps.setDouble(8, item.getMrp()); else ps.setNull(8, Types.REAL);
                        ps.setString(9, item.getDescription());
                        if (item.getUnitId() != null) ps.setInt(10, item.getUnitId()); else ps.setNull(10, Types.INTEGER);
                        // A conversion factor of zero or below is stored as 1.0, meaning one
                        // ordered unit equals one base unit; for example a factor of 0 becomes
                        // 1.0, while 12 stays 12.
                        ps.setDouble(11, item.getConversionFactor() > 0 ? item.getConversionFactor() : 1.0);
                        ps.executeUpdate();
                    }
                }
            }

            txConn.commit();
            // Returns the database id of the new order; callers get -1 instead when any step threw
            // and the transaction was rolled back.
            return po.getId();
        } catch (Exception e) {
            // Rollback failures are swallowed so that the original exception is the one logged.
            try { txConn.rollback(); } catch (Exception ex) { /* ignore */ }
            LOG.log(Level.SEVERE, "Failed to save purchase order", e);
            return -1;
        } finally {
            // Auto-commit is restored on every path because the connection is shared and later
            // single-statement methods rely on it.
            try { txConn.setAutoCommit(true); } catch (Exception e) { /* ignore */ }
        }
    }

    // ============================================================
    // RECEIVE ORDER (full receipt)
    // ============================================================

    public void receiveOrder(int poId, String invoiceNumber, int userId) {
        // Full receipt: the stored lines are loaded and each is marked as received in full, so an
        // ordered quantity of 5 becomes a received quantity of 5 before delegating.
        List<PurchaseOrderItem> items = findItems(poId);
        for (PurchaseOrderItem item : items) {
            item.setQtyReceived(item.getQtyOrdered());
        }
        receiveOrder(poId, invoiceNumber, userId, items);
    }

    /**
     * Receives the given lines inside one transaction. Each line with a positive received quantity
     * adds stock, writes stock movements, updates cost prices and the line row. The order total is
     * then recomputed from received quantities, the order is marked RECEIVED, and a supplier or
     * customer ledger entry is written when the total is positive. Errors are logged and rolled
     * back, and the caller gets no signal of failure.
     */
    public void receiveOrder(int poId, String invoiceNumber, int userId, List<PurchaseOrderItem> receivedItems) {
        // As in save, the reference is kept outside the try so the rollback and auto-commit reset
        // use the same connection.
        Connection txConn = conn();
        try {
            txConn.setAutoCommit(false);

            // Get supplier/customer info for ledger
            Integer supplierId = null;
            Integer customerId = null;
            String poNumber = null, orderDate = null;
            try (PreparedStatement ps = txConn.prepareStatement(
                    "SELECT supplier_id, customer_id, po_number, order_date FROM purchase_orders WHERE id=?")) {
                ps.setInt(1, poId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        // getInt returns 0 for SQL NULL, so wasNull is checked to keep a missing
                        // supplier or customer as null rather than id 0.
                        int sid = rs.getInt("supplier_id"); if (!rs.wasNull()) supplierId = sid;
                        int cid = rs.getInt("customer_id"); if (!rs.wasNull()) customerId = cid;
                        poNumber = rs.getString("po_number");
                        orderDate = rs.getString("order_date");
                    }
                }
            }

            // Build a set of product IDs that are being received
            Set<Integer> receivedProductIds = new HashSet<>();
            // Lines are matched by product id rather than line id, so every line of the same
            // product on this order is treated as one.
            for (PurchaseOrderItem item : receivedItems) {
                receivedProductIds.add(item.getProductId());
            }

            // Mark items NOT in the received list as qty_received=0
            List<PurchaseOrderItem> allItems = findItems(poId);
            // Any stored line whose product is absent from the received list is reset to
            // qty_received 0, so a partial receipt drops quantities that an earlier
            // updateItemPrices call may have stored.
            for (PurchaseOrderItem item : allItems) {
                if (!receivedProductIds.contains(item.getProductId())) {
                    try (PreparedStatement ps = txConn.prepareStatement(
                            "UPDATE purchase_order_items SET qty_received=0 WHERE po_id=? AND product_id=?")) {
                        ps.setInt(1, poId);
                        ps.setInt(2, item.getProductId());
                        ps.executeUpdate();
                    }
                }
            }

            ProductDao pd = new ProductDao();
            WarehouseDao whDao = new WarehouseDao();
            // Running value of the order in packaging-unit prices; it replaces the stored
            // total_amount once all lines are processed.
            double receivedTotal = 0;

            for (PurchaseOrderItem item : receivedItems) {
                double qtyReceived = item.getQtyReceived();
                // Lines with zero or negative received quantity are skipped entirely: no stock, no
                // price change and no update to their qty_received row.
                if (qtyReceived <= 0) continue;

                // Apply conversion factor — multiply qty by conversionFactor
                // to get base units for stock. unit_price is per-packaging, so divide for per-base price.
                double conv = item.getConversionFactor() > 0 ? item.getConversionFactor() : 1.0;
                // Example: 2 boxes received with a conversion factor of 12 gives 24 base units for
                // stock, and a box price of 120 gives 10 per base unit below.
                double baseReceived = qtyReceived * conv;

                // Update global stock (in base units)
                pd.adjustStock(item.getProductId(), baseReceived);

                // Update per-warehouse stock (in base units); defaults to warehouse 1
                Map<Integer, Double> allocs = item.getWarehouseAllocations();
                // With no allocation map, the whole base quantity goes to warehouse 1; for example
                // 24 base units become a single entry of 24 for warehouse 1.
                if (allocs == null || allocs.isEmpty()) {
                    allocs = Map.of(1, baseReceived);
                }
                // One IN movement and one warehouse adjustment are written per warehouse entry,
                // while the global stock above was raised by the full base quantity regardless of
                // how the allocations add up.
                for (Map.Entry<Integer, Double> wh : allocs.entrySet()) {
                    int whId = wh.getKey();
                    double whQty = wh.getValue();
                    // Zero or negative warehouse shares are ignored, so they produce neither a
                    // movement row nor a warehouse adjustment.
                    if (whQty <= 0) continue;
                    // Record stock IN movement
                    try (PreparedStatement ps = txConn.prepareStatement(
                            "INSERT INTO stock_movements(product_id,movement_type,quantity,reference_id,reference_type,performed_by,warehouse_id) " +
                            "VALUES(?,?,?,?,?,?,?)")) {
                        ps.setInt(1, item.getProductId());
                        ps.setString(2, "IN");
                        ps.setDouble(3, whQty);
                        ps.setInt(4, poId);
                        ps.setString(5, "PURCHASE_ORDER");
                        ps.setInt(6, userId);
                        ps.setInt(7, whId);
                        ps.executeUpdate();
                    }
                    // Update per-warehouse stock
                    whDao.adjustWarehouseStock(item.getProductId(), whId, whQty);
                }

                // Update purchase_order_items qty_received, conversion_factor, unit_id
                try (PreparedStatement ps = txConn.prepareStatement(
                        "UPDATE purchase_order_items SET qty_received=?, conversion_factor=?, unit_id=? WHERE po_id=? AND product_id=?")) {
                    ps.setDouble(1, qtyReceived);
                    ps.setDouble(2, conv);
                    if (item.getUnitId() != null) ps.setInt(3, item.getUnitId()); else ps.setNull(3, Types.INTEGER);
                    ps.setInt(4, poId);
                    ps.setInt(5, item.getProductId());
                    ps.executeUpdate();
                }

                // Update purchase_price (weighted average cost per base unit) on products at receive time
                if (item.getUnitPrice() > 0) {
                    // Example: a box price of 120 with a factor of 12 gives 10 per base unit,
                    // which is the price averaged into products.purchase_price.
                    double perBasePrice = item.getUnitPrice() / conv;
                    // Weighted average cost: the statement treats stock_qty minus the received
                    // base quantity as the stock held before this receipt, so it expects stock_qty
                    // to already include this receipt and must stay after the stock adjustment
                    // above. Example: stock_qty 30 after receiving 10 units at 5.0, with an old
                    // price of 4.0, gives ((30 - 10) * 4.0 + 10 * 5.0) / 30 = 130 / 30, about
                    // 4.33. When stock_qty is 0 or below, the new per-base price is used as is.
                    try (PreparedStatement ps = txConn.prepareStatement(
                            "UPDATE products SET " +
                            "purchase_price = CASE WHEN stock_qty > 0 " +
                            "  THEN ((stock_qty - ?) * purchase_price + ? * ?) / stock_qty " +
                            "  ELSE ? END, " +
                            "mrp=COALESCE(?,mrp), " +
                            "wholesale_price=COALESCE(?,wholesale_price), " +
                            "updated_at=datetime('now','localtime') WHERE id=?")) {
                        ps.setDouble(1, baseReceived);  // stock qty before = stock_qty - baseReceived
                        ps.setDouble(2, baseReceived);  // received qty
                        ps.setDouble(3, perBasePrice);  // new price per base unit
                        ps.setDouble(4, perBasePrice);  // fallback
                        // A null MRP or wholesale price is bound as NULL so the COALESCE in the
                        // statement keeps the product's current value.
                        if (item.getMrp() != null) ps.setDouble(5, item.getMrp()); else ps.setNull(5, Types.REAL);
                        if (item.getWholesalePrice() != null) ps.setDouble(6, item.getWholesalePrice()); else ps.setNull(6, Types.REAL);
                        ps.setInt(7, item.getProductId());
                        ps.executeUpdate();
                    }
                }

                // Accumulate total — unit_price is the price per packaging unit
                receivedTotal += qtyReceived * item.getUnitPrice();

                // Update purchase_price on any existing advance sale items for this product.
                // This handles the case where a sale was made before any purchase recorded
                // (purchase price was 0), so we now know the real cost.
                if (item.getUnitPrice() > 0) {
                    // Advance sale lines whose purchase price is below 0.005 count as having no
                    // cost yet and are given the per-base price; lines that already carry a cost
                    // are left alone.
                    try (PreparedStatement ps = txConn.prepareStatement(
                            "UPDATE sale_items SET purchase_price = ? " +
                            "WHERE product_id = ? AND is_advance = 1 AND purchase_price < 0.005")) {
                        ps.setDouble(1, item.getUnitPrice() / conv);
                        ps.setInt(2, item.getProductId());
                        int updated = ps.executeUpdate();
                        if (updated > 0) {
                            LOG.info("Updated purchase_price on " + updated + " advance sale item(s) for product " + item.getProductId());
                        }
                    }
                }
            }

            // Write invoice number to products table if provided
            if (invoiceNumber != null && !invoiceNumber.isBlank()) {
                // The trimmed invoice number is copied onto every product that actually received
                // stock in this call.
                for (PurchaseOrderItem item : receivedItems) {
                    if (item.getQtyReceived() <= 0) continue;
                    try (PreparedStatement ps = txConn.prepareStatement(
                            "UPDATE products SET invoice_number=? WHERE id=?")) {
                        ps.setString(1, invoiceNumber.trim());
                        ps.setInt(2, item.getProductId());
                        ps.executeUpdate();
                    }
                }
            }

            // Round total to 2 decimal places
            receivedTotal = Math.round(receivedTotal * 100.0) / 100.0;

            // Mark PO as received
            try (PreparedStatement ps = txConn.prepareStatement(
                    "UPDATE purchase_orders SET status='RECEIVED', received_date=date('now','localtime'), " +
                    "total_amount=?, invoice_number=?, updated_at=datetime('now','localtime'), updated_by=? WHERE id=?")) {
                ps.setDouble(1, receivedTotal);
                // A blank or null invoice clears the order's invoice_number to NULL, while any
                // other value is stored trimmed.
                ps.setString(2, invoiceNumber != null && !invoiceNumber.isBlank() ? invoiceNumber.trim() : null);
                ps.setInt(3, userId);
                ps.setInt(4, poId);
                ps.executeUpdate();
            }

            // Record financial ledger entry
            if (supplierId != null && receivedTotal > 0) {
                SupplierLedgerDao sldao = new SupplierLedgerDao();
                sldao.recordPurchaseFromPO(supplierId, poId, receivedTotal, poNumber, invoiceNumber, orderDate, userId);
            }
            if (customerId != null && receivedTotal > 0) {
                CreditDao cd = new CreditDao();
                // The customer credit entry is labelled with a fixed prefix followed by the order
                // number.
                cd.recordPurchaseFromCustomer(customerId, receivedTotal, "Maal Kharida — " + poNumber, invoiceNumber, orderDate, userId);
            }

            // Commit happens only after the ledger calls return, so an exception from them rolls
            // back all the stock and price changes made above.
            txConn.commit();
        } catch (Exception e) {
            try { txConn.rollback(); } catch (Exception ex) { /* ignore */ }
            // The failure is only logged; callers cannot tell that nothing was received.
            LOG.log(Level.SEVERE, "Failed to receive purchase order id=" + poId, e);
        } finally {
            try { txConn.setAutoCommit(true); } catch (Exception e) { /* ignore */ }
        }
    }

    // ============================================================
    // FIND
    // ============================================================

    private static final String PO_SELECT =
            "SELECT po.*, s.name AS supp_name, c.name AS cust_name, " +
            "uc.full_name AS created_by_name, uu.full_name AS updated_by_name " +
            "FROM purchase_orders po " +
            "LEFT JOIN suppliers s ON po.supplier_id=s.id " +
            "LEFT JOIN customers c ON po.customer_id=c.id " +
            "LEFT JOIN users uc ON po.created_by=uc.id " +
            "LEFT JOIN users uu ON po.updated_by=uu.id";

    /**
     * Returns every workflow order, newest id first, excluding manual stock-in rows (MAN- prefix);
     * on error the list holds whatever rows were read before the failure.
     */
    public List<PurchaseOrder> findAll() {
        List<PurchaseOrder> list = new ArrayList<>();
        try (Statement st = conn().createStatement();
             ResultSet rs = st.executeQuery(PO_SELECT +
                     " WHERE po.po_number NOT LIKE 'MAN-%' ORDER BY po.id DESC")) {
            while (rs.next()) list.add(mapPo(rs));
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to find all purchase orders", e);
        }
        return list;
    }

    public List<PurchaseOrder> findByDateRange(String from, String to) {
        // Defaults to filtering on order_date.
        return findByDateRange(from, to, "ORDER");
    }

    /** dateColumn "CREATED" filters on created_at; anything else filters on order_date. */
    public List<PurchaseOrder> findByDateRange(String from, String to, String dateColumn) {
        // Only one of two fixed column names is ever put into the SQL text; the dates themselves
        // are bound as parameters.
        String col = "CREATED".equals(dateColumn) ? "po.created_at" : "po.order_date";
        List<PurchaseOrder> list = new ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement(
                PO_SELECT + " WHERE po.po_number NOT LIKE 'MAN-%' AND date(" + col + ") BETWEEN ? AND ? ORDER BY po.id DESC")) {
            ps.setString(1, from); ps.setString(2, to);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) list.add(mapPo(rs));
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to find purchase orders by date range", e);
        }
        return list;
    }

    public double getTotalReceivedThisMonth() {
        // The range runs from the first day of the current month through today, inclusive, using
        // the local date.
        String from = LocalDate.now().withDayOfMonth(1).toString();
        String to = LocalDate.now().toString();
        // Received orders are counted by their order_date, not their received_date, and manual
        // stock-ins are excluded; the sum is over total_amount as last written.
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT COALESCE(SUM(total_amount),0) FROM purchase_orders " +
                "WHERE status='RECEIVED' AND po_number NOT LIKE 'MAN-%' AND date(order_date) BETWEEN ? AND ?")) {
            ps.setString(1, from); ps.setString(2, to);
            try (ResultSet rs = ps.executeQuery()) {
                // COALESCE makes an empty month return 0 rather than NULL; any exception also
                // yields 0.0 without logging.
                return rs.next() ? rs.getDouble(1) : 0.0;
            }
        } catch (Exception e) { return 0.0; }
    }

    public int countPending() {
        try (Statement st = conn().createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT COUNT(*) FROM purchase_orders WHERE status='PENDING' AND po_number NOT LIKE 'MAN-%'")) {
            // Counts only workflow orders still PENDING; any error returns 0 silently.
            return rs.next() ? rs.getInt(1) : 0;
        } catch (Exception e) { return 0; }
    }

    /**
     * Returns null both when no row has this id and when the query fails; the items are loaded
     * with a separate query after the header is mapped.
     */
    public PurchaseOrder findById(int id) {
        try (PreparedStatement ps = conn().prepareStatement(PO_SELECT + " WHERE po.id=?")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    PurchaseOrder po = mapPo(rs);
                    po.setItems(findItems(id));
                    return po;
                }
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to find purchase order by id=" + id, e);
        }
        return null;
    }

    /**
     * Returns the lines of one order in database order, with the product's English name joined in;
     * an unknown product leaves the name null.
     */
    public List<PurchaseOrderItem> findItems(int poId) {
        List<PurchaseOrderItem> list = new ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT poi.*, p.name_en FROM purchase_order_items poi " +
                "LEFT JOIN products p ON poi.product_id=p.id WHERE poi.po_id=?")) {
            ps.setInt(1, poId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    PurchaseOrderItem item = new PurchaseOrderItem();
                    item.setId(rs.getInt("id"));
                    item.setPoId(poId);
                    item.setProductId(rs.getInt("product_id"));
                    item.setProductName(rs.getString("name_en"));
                    item.setQtyOrdered(rs.getDouble("qty_ordered"));
                    item.setQtyReceived(rs.getDouble("qty_received"));
                    item.setUnitPrice(rs.getDouble("unit_price"));
                    item.setBatchNumber(rs.getString("batch_number"));
                    item.setExpiryDate(rs.getString("expiry_date"));
                    // The optional columns are each read in their own try so a column missing from
                    // the result set leaves that field at the model's default instead of dropping
                    // the row.
                    try { double m = rs.getDouble("mrp"); item.setMrp(rs.wasNull() ? null : m); } catch (SQLException ignored) {}
                    try { double w = rs.getDouble("wholesale_price"); item.setWholesalePrice(rs.wasNull() ? null : w); } catch (SQLException ignored) {}
                    try { item.setMfgDate(rs.getString("mfg_date")); } catch (SQLException ignored) {}
                    try { item.setDiscountPct(rs.getDouble("discount_pct")); } catch (SQLException ignored) {}
                    try { item.setDescription(rs.getString("description")); } catch (SQLException ignored) {}
                    // Load unit_id and conversion_factor
                    try { int uid = rs.getInt("unit_id"); item.setUnitId(rs.wasNull() ? null : uid); } catch (SQLException ignored) {}
                    // A stored factor of zero, NULL or below zero is read as 1.0, matching the
                    // fallback used when saving and receiving.
                    try { double cf = rs.getDouble("conversion_factor"); item.setConversionFactor(cf > 0 ? cf : 1.0); } catch (SQLException ignored) {}
                    list.add(item);
                }
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to find items for PO id=" + poId, e);
        }
        return list;
    }

    // ============================================================
    // MANUAL STOCK IN - Create PO containing one item
    // ============================================================

    /**
     * Overload without warehouseId: uses warehouse 1 and no batch number.
     */
    public void recordManualStockIn(int productId, double qty, double unitPrice,
                                    Double mrp, Double wholesalePrice,
                                    String invoiceNumber, String description,
                                    String mfgDate, String expiryDate, int userId) {
        // Delegates with warehouse 1 and no batch number.
        recordManualStockIn(productId, qty, unitPrice, mrp, wholesalePrice, invoiceNumber,
                description, mfgDate, expiryDate, userId, 1, null);
    }

    public void recordManualStockIn(int productId, double qty, double unitPrice,
                                    Double mrp, Double wholesalePrice,
                                    String invoiceNumber, String description,
                                    String mfgDate, String expiryDate, int userId,
                                    int warehouseId) {
        // Delegates with no batch number.
        recordManualStockIn(productId, qty, unitPrice, mrp, wholesalePrice, invoiceNumber,
                description, mfgDate, expiryDate, userId, warehouseId, null);
    }

    /**
     * Records a manual (non-PO-workflow) stock addition.
     * Creates a PO with status RECEIVED directly (no separate approval needed).
     * The given batchNumber is stored on the PO item as is.
     */
    public void recordManualStockIn(int productId, double qty, double unitPrice,
                                    Double mrp, Double wholesalePrice,
                                    String invoiceNumber, String description,
                                    String mfgDate, String expiryDate, int userId,
                                    int warehouseId, String batchNumber) {
        // Writes a RECEIVED order with a MAN- number and one line, an IN movement, stock
        // adjustments and product price updates, all in one transaction. No conversion factor is
        // applied, so qty goes straight into stock. No ledger entry is recorded, and errors are
        // only logged.
        Connection txConn = conn();
        try {
            txConn.setAutoCommit(false);

            // Create PO record with RECEIVED status immediately
            String poNum = generateManualPoNumber();
            // The stored total is qty times unitPrice without rounding; for example 3 at 12.5
            // gives 37.5.
            double total = qty * unitPrice;
            int poId;
            try (PreparedStatement ps = txConn.prepareStatement(
                    "INSERT INTO purchase_orders(po_number,order_date,status,total_amount,invoice_number,notes,created_by) " +
                    "VALUES(?,date('now','localtime'),'RECEIVED',?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, poNum);
                ps.setDouble(2, total);
                ps.setString(3, invoiceNumber);
                ps.setString(4, description);
                ps.setInt(5, userId);
                ps.executeUpdate();
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    // If no key comes back, -1 is used as the order id for the item and movement
                    // rows below.
                    poId = keys.next() ? keys.getInt(1) : -1;
                }
            }

            // Create PO item with all the details including batch_number
            try (PreparedStatement ps = txConn.prepareStatement(
                    "INSERT INTO purchase_order_items(po_id,product_id,qty_ordered,qty_received,unit_price,expiry_date,mrp,wholesale_price,mfg_date,batch_number) VALUES(?,?,?,?,?,?,?,?,?,?)")) {
                ps.setInt(1, poId);
                ps.setInt(2, productId);
                ps.setDouble(3, qty);
                // Ordered and received quantities are the same, because the order is created
                // already received.
                ps.setDouble(4, qty);
                ps.setDouble(5, unitPrice);
                ps.setString(6, expiryDate);
                if (mrp != null) ps.setDouble(7, mrp); else ps.setNull(7, java.sql.Types.REAL);
                if (wholesalePrice != null) ps.setDouble(8, wholesalePrice); else ps.setNull(8, java.sql.Types.REAL);
                ps.setString(9, mfgDate);
                ps.setString(10, batchNumber);
                ps.executeUpdate();
            }

            // Record stock movement
            try (PreparedStatement ps = txConn.prepareStatement(
                    "INSERT INTO stock_movements(product_id,movement_type,quantity,reference_id,reference_type,performed_by,warehouse_id) VALUES(?,?,?,?,?,?,?)")) {
                ps.setInt(1, productId);
                ps.setString(2, "IN");
                ps.setDouble(3, qty);
                ps.setInt(4, poId);
                ps.setString(5, "PURCHASE_ORDER");
                ps.setInt(6, userId);
                ps.setInt(7, warehouseId);
                ps.executeUpdate();
            }

            // Adjust global stock
            new ProductDao().adjustStock(productId, qty);

            // Update per-warehouse stock
            new WarehouseDao().adjustWarehouseStock(productId, warehouseId, qty);

            // Update product prices, invoice number and dates
            try (PreparedStatement ps = txConn.prepareStatement(
                    "UPDATE products SET " +
                    "purchase_price = CASE WHEN stock_qty > 0 " +
                    "  THEN ((stock_qty - ?) * purchase_price + ? * ?) / stock_qty " +
                    "  ELSE ? END, " +
                    "mrp=COALESCE(?,mrp), " +
                    "wholesale_price=COALESCE(?,wholesale_price), " +
                    "invoice_number=COALESCE(?,invoice_number), " +
                    "mfg_date=COALESCE(?,mfg_date), " +
                    "expiry_date=COALESCE(?,expiry_date), " +
                    "updated_at=datetime('now','localtime') WHERE id=?")) {
                ps.setDouble(1, qty);           // stock qty before = stock_qty - qty
                ps.setDouble(2, qty);           // received qty
                ps.setDouble(3, unitPrice);     // new price
                ps.setDouble(4, unitPrice);     // fallback when stock_qty=0
                if (mrp != null) ps.setDouble(5, mrp); else ps.setNull(5, java.sql.Types.REAL);
                if (wholesalePrice != null) ps.setDouble(6, wholesalePrice); else ps.setNull(6, java.sql.Types.REAL);
                // Unlike receiveOrder, the invoice number is not trimmed or blank-checked here;
                // only a null keeps the product's current value, so an empty string replaces it.
                ps.setString(7, invoiceNumber);
                ps.setString(8, mfgDate);
                ps.setString(9, expiryDate);
                ps.setInt(10, productId);
                ps.executeUpdate();
            }

            txConn.commit();
        } catch (Exception e) {
            try { txConn.rollback(); } catch (Exception ex) { /* ignore */ }
            LOG.log(Level.SEVERE, "Failed to record manual stock in for product id=" + productId, e);
        } finally {
            try { txConn.setAutoCommit(true); } catch (Exception e) { /* ignore */ }
        }
    }

    /** Find PO items for a list of PO IDs in a single query (avoids N+1). */
    public Map<Integer, List<PurchaseOrderItem>> findItemsForPOs(List<Integer> poIds) {
        // Orders with no lines get no key in the map, so callers should expect a missing entry
        // rather than an empty list.
        Map<Integer, List<PurchaseOrderItem>> result = new HashMap<>();
        if (poIds == null || poIds.isEmpty()) return result;
        // One placeholder per id; for example three ids build "?,?,?". A duplicate id only repeats
        // a value in the IN list and does not duplicate rows.
        String placeholders = poIds.stream().map(i -> "?").collect(Collectors.joining(","));
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT poi.*, p.name_en FROM purchase_order_items poi " +
                "LEFT JOIN products p ON poi.product_id=p.id WHERE poi.po_id IN (" + placeholders + ")")) {
            // Parameters are 1-based, so list index i binds to position i + 1.
            for (int i = 0; i < poIds.size(); i++) ps.setInt(i + 1, poIds.get(i));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // The order id is read from each row because rows from several orders arrive
                    // mixed in one result set.
                    int poId = rs.getInt("po_id");
                    PurchaseOrderItem item = new PurchaseOrderItem();
                    item.setId(rs.getInt("id"));
                    item.setPoId(poId);
                    item.setProductId(rs.getInt("product_id"));
                    item.setProductName(rs.getString("name_en"));
                    item.setQtyOrdered(rs.getDouble("qty_ordered"));
                    item.setQtyReceived(rs.getDouble("qty_received"));
                    item.setUnitPrice(rs.getDouble("unit_price"));
                    item.setBatchNumber(rs.getString("batch_number"));
                    item.setExpiryDate(rs.getString("expiry_date"));
                    try { double m = rs.getDouble("mrp"); item.setMrp(rs.wasNull() ? null : m); } catch (SQLException ignored) {}
                    try { double w = rs.getDouble("wholesale_price"); item.setWholesalePrice(rs.wasNull() ? null : w); } catch (SQLException ignored) {}
                    try { item.setMfgDate(rs.getString("mfg_date")); } catch (SQLException ignored) {}
                    try { item.setDiscountPct(rs.getDouble("discount_pct")); } catch (SQLException ignored) {}
                    try { item.setDescription(rs.getString("description")); } catch (SQLException ignored) {}
                    try { int uid = rs.getInt("unit_id"); item.setUnitId(rs.wasNull() ? null : uid); } catch (SQLException ignored) {}
                    try { double cf = rs.getDouble("conversion_factor"); item.setConversionFactor(cf > 0 ? cf : 1.0); } catch (SQLException ignored) {}
                    // Lines are grouped per order in the order the database returns them.
                    result.computeIfAbsent(poId, k -> new ArrayList<>()).add(item);
                }
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to find items for multiple POs", e);
        }
        return result;
    }

    /**
     * Updates a single purchase_order_items row with the latest prices.
     * If an invoice number is given, it is saved on the parent PO (blank clears it).
     */
    public void updatePurchaseOrderItem(int poiId, double unitPrice, Double mrp, Double wholesalePrice,
                                        String invoiceNumber, String mfgDate, String expiryDate,
                                        int updatedByUserId) {
        // Delegates with a null batch number, which the update below writes as NULL, clearing any
        // batch stored on the line.
        updatePurchaseOrderItem(poiId, unitPrice, mrp, wholesalePrice, invoiceNumber,
                                mfgDate, expiryDate, null, updatedByUserId);
    }

    /**
     * Overwrites the line's prices, dates and batch with the given values; a null MRP or wholesale
     * price is written as NULL rather than kept, and quantities and stock are not touched.
     */
    public void updatePurchaseOrderItem(int poiId, double unitPrice, Double mrp, Double wholesalePrice,
                                        String invoiceNumber, String mfgDate, String expiryDate,
                                        String batchNumber, int updatedByUserId) {
        Connection txConn = conn();
        try {
            txConn.setAutoCommit(false);
            // Update the PO item price
            try (PreparedStatement ps = txConn.prepareStatement(
                    "UPDATE purchase_order_items SET unit_price=?, mrp=?, wholesale_price=?, " +
                    "mfg_date=?, expiry_date=?, batch_number=?, updated_at=datetime('now','localtime'), updated_by=? WHERE id=?")) {
                ps.setDouble(1, unitPrice);
                if (mrp != null) ps.setDouble(2, mrp); else ps.setNull(2, java.sql.Types.REAL);
                if (wholesalePrice != null) ps.setDouble(3, wholesalePrice); else ps.setNull(3, java.sql.Types.REAL);
                ps.setString(4, mfgDate);
                ps.setString(5, expiryDate);
                ps.setString(6, batchNumber);
                ps.setInt(7, updatedByUserId);
                ps.setInt(8, poiId);
                ps.executeUpdate();
            }
            // Save invoice number to the parent PO if provided
            if (invoiceNumber != null) {
                // The parent order is found through a subquery on the line id, so an unknown line
                // id updates no order.
                try (PreparedStatement ps = txConn.prepareStatement(
                        "UPDATE purchase_orders SET invoice_number=? WHERE id = " +
                        "(SELECT po_id FROM purchase_order_items WHERE id=?)")) {
                    ps.setString(1, invoiceNumber.isBlank() ? null : invoiceNumber.trim());
                    ps.setInt(2, poiId);
                    ps.executeUpdate();
                }
            }
            txConn.commit();
        } catch (Exception e) {
            try { txConn.rollback(); } catch (Exception ex) { /* ignore */ }
            LOG.log(Level.SEVERE, "Failed to update purchase order item id=" + poiId, e);
        } finally {
            try { txConn.setAutoCommit(true); } catch (Exception e) { /* ignore */ }
        }
    }

    /** Update PO item prices without receiving (no stock movement). */
    public void updateItemPrices(int poId, List<PurchaseOrderItem> items) {
        // Saves edited line values and a recomputed order total while the order stays unreceived;
        // stock, product prices and ledgers are left unchanged.
        Connection txConn = conn();
        try {
            txConn.setAutoCommit(false);

            // Build set of product IDs being received
            Set<Integer> receivedProductIds = new HashSet<>();
            // Products in this list keep the quantities given; every other line of the order is
            // reset to 0 further down.
            for (PurchaseOrderItem item : items) {
                receivedProductIds.add(item.getProductId());
            }

            double total = 0;
            for (PurchaseOrderItem item : items) {
                // Rows are matched on order and product, so all lines of the same product on this
                // order receive the same values.
                try (PreparedStatement ps = txConn.prepareStatement(
                        "UPDATE purchase_order_items SET unit_price=?, mrp=?, wholesale_price=?, qty_received=?, " +
                        "discount_pct=?, batch_number=?, mfg_date=?, expiry_date=?, description=? WHERE po_id=? AND product_id=?")) {
                    ps.setDouble(1, item.getUnitPrice());
                    if (item.getMrp() != null) ps.setDouble(2, item.getMrp()); else ps.setNull(2, java.sql.Types.REAL);
                    if (item.getWholesalePrice() != null) ps.setDouble(3, item.getWholesalePrice()); else ps.setNull(3, java.sql.Types.REAL);
                    ps.setDouble(4, item.getQtyReceived());
                    ps.setDouble(5, item.getDiscountPct());
                    ps.setString(6, item.getBatchNumber());
                    ps.setString(7, item.getMfgDate());
                    ps.setString(8, item.getExpiryDate());
                    ps.setString(9, item.getDescription());
                    ps.setInt(10, poId);
                    ps.setInt(11, item.getProductId());
                    ps.executeUpdate();
                }
                // The total is received quantity times unit price, ignoring discount_pct; for
                // example 4 at 2.5 plus 1 at 10 gives 20.0.
                total += item.getQtyReceived() * item.getUnitPrice();
            }

            // Set qty_received=0 for all PO items NOT in this receive list
            List<PurchaseOrderItem> allItems = findItems(poId);
            for (PurchaseOrderItem item : allItems) {
                if (!receivedProductIds.contains(item.getProductId())) {
                    try (PreparedStatement ps = txConn.prepareStatement(
                            "UPDATE purchase_order_items SET qty_received=0 WHERE po_id=? AND product_id=?")) {
                        ps.setInt(1, poId);
                        ps.setInt(2, item.getProductId());
                        ps.executeUpdate();
                    }
                }
            }

            // Round total to 2 decimal places
            total = Math.round(total * 100.0) / 100.0;

            // The order's total_amount is replaced by the rounded sum of the given lines; zeroed
            // lines contribute nothing.
            try (PreparedStatement ps = txConn.prepareStatement(
                    "UPDATE purchase_orders SET total_amount=?, updated_at=datetime('now','localtime') WHERE id=?")) {
                ps.setDouble(1, total);
                ps.setInt(2, poId);
                ps.executeUpdate();
            }
            txConn.commit();
        } catch (Exception e) {
            try { txConn.rollback(); } catch (Exception ex) { /* ignore */ }
            LOG.log(Level.SEVERE, "Failed to update item prices for PO id=" + poId, e);
        } finally {
            try { txConn.setAutoCommit(true); } catch (Exception e) { /* ignore */ }
        }
    }

    /**
     * Changes only the status and audit columns; stock, item rows and ledgers are not reversed,
     * and failures are only logged.
     */
    public void cancel(int poId, int userId) {
        try (PreparedStatement ps = conn().prepareStatement(
                "UPDATE purchase_orders SET status='CANCELLED', updated_at=datetime('now','localtime'), updated_by=? WHERE id=?")) {
            ps.setInt(1, userId);
            ps.setInt(2, poId);
            ps.executeUpdate();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to cancel purchase order id=" + poId, e);
        }
    }

    /**
     * Builds the next number for today in the form PO-yyyyMMdd-NNNN. The highest numeric suffix
     * among today's numbers is incremented, for example a highest suffix of 7 gives 0008. When no
     * number exists yet, MAX is NULL, getInt reads it as 0 and the sequence starts at 0001.
     */
    private String generatePoNumber() {
        String date = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        String prefix = "PO-" + date + "-";
        // Find last PO number for today and increment
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT MAX(CAST(SUBSTR(po_number, LENGTH(?)+1) AS INTEGER)) FROM purchase_orders WHERE po_number LIKE ? || '%'")) {
            ps.setString(1, prefix); ps.setString(2, prefix);
            try (ResultSet rs = ps.executeQuery()) {
                int n = rs.next() ? rs.getInt(1) + 1 : 1;
                // %04d pads to at least four digits; values above 9999 simply grow longer.
                return String.format("%s%04d", prefix, n);
            }
        } catch (Exception e) {
            // If the query fails, the current time in milliseconds is used instead, which does not
            // follow the dated pattern.
            return "PO-" + System.currentTimeMillis();
        }
    }

    /**
     * Same numbering scheme as generatePoNumber with the MAN- prefix, so manual stock-ins keep a
     * separate daily sequence that the list queries can filter out.
     */
    private String generateManualPoNumber() {
        String date = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        String prefix = "MAN-" + date + "-";
        // Find last MAN number for today and increment
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT MAX(CAST(SUBSTR(po_number, LENGTH(?)+1) AS INTEGER)) FROM purchase_orders WHERE po_number LIKE ? || '%'")) {
            ps.setString(1, prefix); ps.setString(2, prefix);
            try (ResultSet rs = ps.executeQuery()) {
                int n = rs.next() ? rs.getInt(1) + 1 : 1;
                return String.format("%s%04d", prefix, n);
            }
        } catch (Exception e) {
            return "MAN-" + System.currentTimeMillis();
        }
    }

    /**
     * Maps one PO_SELECT row to a model without items. The supplier name falls back to the
     * customer name, so customer-sourced orders still show a party name. A NULL updated_by is read
     * as 0 by getInt, and total_returned is only set when the result set has that column.
     */
    private PurchaseOrder mapPo(ResultSet rs) throws SQLException {
        PurchaseOrder po = new PurchaseOrder();
        po.setId(rs.getInt("id"));
        po.setPoNumber(rs.getString("po_number"));
        int suppId = rs.getInt("supplier_id"); po.setSupplierId(rs.wasNull() ? null : suppId);
        String suppName = rs.getString("supp_name");
        int custId = rs.getInt("customer_id"); po.setCustomerId(rs.wasNull() ? null : custId);
        String custName = rs.getString("cust_name");
        po.setSupplierName(suppName != null ? suppName : custName);
        po.setCustomerName(custName);
        po.setOrderDate(rs.getString("order_date"));
        po.setExpectedDate(rs.getString("expected_date"));
        po.setReceivedDate(rs.getString("received_date"));
        po.setStatus(rs.getString("status"));
        po.setTotalAmount(rs.getDouble("total_amount"));
        po.setInvoiceNumber(rs.getString("invoice_number"));
        po.setNotes(rs.getString("notes"));
        po.setCreatedBy(rs.getInt("created_by"));
        po.setCreatedAt(rs.getString("created_at"));
        po.setUpdatedAt(rs.getString("updated_at"));
        po.setUpdatedBy(rs.getInt("updated_by"));
        po.setCreatedByName(rs.getString("created_by_name"));
        po.setUpdatedByName(rs.getString("updated_by_name"));
        try { po.setTotalReturned(rs.getDouble("total_returned")); } catch (SQLException ignored) {}
        return po;
    }
}
