/*
 * Records returns of goods to suppliers and reads them back for screens and reports. Both write
 * methods follow the same order on one connection with auto-commit off: number the return, price
 * each item and derive total, deduction and net refund, insert the header and then the items, take
 * each item's base quantity out of product stock and warehouse 1 and log an OUT movement,
 * optionally credit the purchase order, post a negative supplier-ledger adjustment, then commit.
 * The read methods join headers to users, purchase orders and suppliers or customers and build
 * objects through mapReturn and mapReturnItem. The reporting methods sum or count headers over an
 * inclusive yyyy-MM-dd date range.
 */
package com.bralaria.pos.dao;

import com.bralaria.pos.model.PurchaseOrder;
import com.bralaria.pos.model.SupplierReturn;
import com.bralaria.pos.model.SupplierReturnItem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Supplier Returns DAO.
 *
 * On processReturn():
 *  1. Insert into supplier_returns + supplier_return_items
 *  2. Deduct stock via ProductDao and record an OUT movement (ref_type = "SUPPLIER_RETURN")
 *  3. Update purchase_orders.total_returned
 *  4. Record adjustment in supplier_ledger
 */
public class SupplierReturnDao {

    private static final Logger LOG = Logger.getLogger(SupplierReturnDao.class.getName());
    /**
     * Fetched from the DatabaseManager singleton on every call; the write methods keep the result
     * in txConn so their own statements all run under the same auto-commit setting and commit.
     */
    private Connection conn() { return com.bralaria.pos.dao.DatabaseManager.getInstance().getConnection(); }

    /**
     * One ProductDao is reused across calls, while WarehouseDao and SupplierLedgerDao are created
     * fresh where they are needed.
     */
    private final ProductDao productDao = new ProductDao();

    public SupplierReturnDao() {
    }

    // ── Create Purchase Return ──────────────────────────────────────────────

    public int processReturn(SupplierReturn ret, PurchaseOrder originalPo, int userId) {
        // Returns the generated id of the new return, or -1 after a rollback. It also fills ret in
        // place with its number, item subtotals, totals and id, and those values stay on ret even
        // when the method fails later.
        Connection txConn = conn();
        try {
            // With auto-commit off, the header, items, movements and purchase order update become
            // permanent only at commit, and any exception undoes them together.
            txConn.setAutoCommit(false);

            // Runs before the header insert, so today's count does not include this return. If two
            // returns already exist today, this one becomes number 0003.
            String returnNum = generateReturnNumber();
            ret.setReturnNumber(returnNum);

            double totalValue = 0;
            for (SupplierReturnItem item : ret.getItems()) {
                // Subtotals use the quantity and price in the entered unit and stay unrounded;
                // only the total is rounded to cents. For example, 2 × 10.005 plus 1 × 3.333 gives
                // 23.343, which is stored as 23.34.
                double sub = item.getQtyReturned() * item.getUnitPrice();
                item.setSubtotal(sub);
                totalValue += sub;
            }
            totalValue = Math.round(totalValue * 100.0) / 100.0;
            ret.setTotalValue(totalValue);

            // Deduction / net refund
            double deductionPct    = Math.max(0, Math.min(100, ret.getDeductionPct()));
            // The percentage is clamped to the range 0..100 and written back, so an entered 150 is
            // stored as 100 and -5 as 0.
            ret.setDeductionPct(deductionPct);
            // The deduction is rounded to cents first, and net is then taken from the rounded
            // deduction, so the two always add back to the total. For example, a total of 250.00
            // at 12.5% gives a deduction of 31.25 and a net of 218.75.
            double deductionAmount = Math.round(totalValue * deductionPct / 100.0 * 100.0) / 100.0;
            double netRefund       = Math.round((totalValue - deductionAmount) * 100.0) / 100.0;
            ret.setDeductionAmount(deductionAmount);
            ret.setNetRefund(netRefund);

            // Insert return header
            try (PreparedStatement ps = txConn.prepareStatement(
                    "INSERT INTO supplier_returns(original_po_id, return_number, return_date, " +
                    "reason, notes, total_value, deduction_pct, deduction_amount, net_refund, processed_by) " +
                    "VALUES(?,?,datetime('now','localtime'),?,?,?,?,?,?,?)",
                    PreparedStatement.RETURN_GENERATED_KEYS)) {
                ps.setInt(1, originalPo.getId());
                ps.setString(2, returnNum);
                ps.setString(3, ret.getReason());
                ps.setString(4, ret.getNotes());
                ps.setDouble(5, totalValue);
                ps.setDouble(6, deductionPct);
                ps.setDouble(7, deductionAmount);
                ps.setDouble(8, netRefund);
                ps.setInt(9, userId);
                ps.executeUpdate();
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    // The generated key becomes ret's id, which is needed below as return_id for
                    // every item row and as reference_id for every stock movement.
                    if (keys.next()) ret.setId(keys.getInt(1));
                }
            }

            // Insert items + deduct stock
            for (SupplierReturnItem item : ret.getItems()) {
                try (PreparedStatement ps = txConn.prepareStatement(
                        "INSERT INTO supplier_return_items(return_id, po_item_id, product_id, product_name, unit, qty_returned, unit_price, subtotal, unit_id, conversion_factor) VALUES(?,?,?,?,?,?,?,?,?,?)")) {
                    ps.setInt(1, ret.getId());
                    ps.setInt(2, item.getPoItemId());
                    ps.setInt(3, item.getProductId());
                    ps.setString(4, item.getProductName());
                    ps.setString(5, item.getUnit());
                    ps.setDouble(6, item.getQtyReturned());
                    ps.setDouble(7, item.getUnitPrice());
                    ps.setDouble(8, item.getSubtotal());
                    // A missing unit id is stored as SQL NULL rather than 0, so mapReturnItem can
                    // later read it back as null.
                    if (item.getUnitId() != null) ps.setInt(9, item.getUnitId());
                    else ps.setNull(9, java.sql.Types.INTEGER);
                    // A conversion factor of zero or below is stored as 1.0, which is the same
                    // rule mapReturnItem applies on read.
                    ps.setDouble(10, item.getConversionFactor() > 0 ? item.getConversionFactor() : 1.0);
                    ps.executeUpdate();
                }

                // Deduct from stock
                double baseReturned = item.getBaseQty();
                // Stock is reduced by the item's base quantity, while qty_returned above stays in
                // the entered unit. The movement row stores the quantity as a positive number and
                // lets the type OUT give the direction, and both the movement and the warehouse
                // adjustment use warehouse 1.
                productDao.adjustStock(item.getProductId(), -baseReturned);
                try (PreparedStatement ps = txConn.prepareStatement(
                        "INSERT INTO stock_movements(product_id, movement_type, quantity, reference_id, reference_type, performed_by, warehouse_id) VALUES(?,?,?,?,?,?,1)")) {
                    ps.setInt(1, item.getProductId());
                    ps.setString(2, "OUT");
                    ps.setDouble(3, baseReturned);
                    ps.setInt(4, ret.getId());
                    ps.setString(5, "SUPPLIER_RETURN");
                    ps.setInt(6, userId);
                    ps.executeUpdate();
                }
                new WarehouseDao().adjustWarehouseStock(item.getProductId(), 1, -baseReturned);
            }

            // Update PO total_returned
            try (PreparedStatement ps = txConn.prepareStatement(
                    "UPDATE purchase_orders SET total_returned = total_returned + ? WHERE id = ?")) {
                ps.setDouble(1, netRefund);   // credit the net (post-deduction) amount
                // Because total_returned grows by the net amount, a 250.00 return with a 12.5%
                // deduction adds 218.75 to it, not 250.00.
                ps.setInt(2, originalPo.getId());
                ps.executeUpdate();
            }

            // Reduce supplier balance by the net refund
            Integer suppId = originalPo.getSupplierId();
            // The ledger entry is skipped when the purchase order has no positive supplier id or
            // when the net is 0.005 or less, so a 100% deduction posts nothing. The amount is
            // negated so that it lowers the balance owed to the supplier.
            if (suppId != null && suppId > 0 && netRefund > 0.005) {
                SupplierLedgerDao ledgerDao = new SupplierLedgerDao();
                ledgerDao.recordAdjustment(suppId, -netRefund,
                        "Return to Supplier — " + returnNum + " (PO: " + originalPo.getPoNumber() + ")", userId);
            }

            // The commit runs only after every step above has succeeded.
            txConn.commit();
            return ret.getId();

        } catch (Exception e) {
            // Any exception, including one thrown by the helper DAOs, leads here. A failed
            // rollback is ignored, and the caller sees only -1.
            try { txConn.rollback(); } catch (Exception ignored) {}
            LOG.log(Level.SEVERE, "Failed to process supplier return", e);
            return -1;
        } finally {
            // Auto-commit is switched back on whether the method committed or rolled back.
            try { txConn.setAutoCommit(true); } catch (Exception ignored) {}
        }
    }

    // ── Standalone Inventory Return (without PO linkage) ────────────
    /**
     * Processes a supplier return directly from inventory, without going through
     * a PO. Uses the return's supplier id directly.
     */
    public int processInventoryReturn(SupplierReturn ret, int userId) {
        // Follows the same steps and return contract as processReturn, with these differences: the
        // return type is INVENTORY on both the object and the row, supplier_id comes from ret,
        // original_po_id and po_item_id are NULL, and no purchase order is updated.
        Connection txConn = conn();
        try {
            txConn.setAutoCommit(false);

            String returnNum = generateReturnNumber();
            ret.setReturnNumber(returnNum);
            ret.setReturnType("INVENTORY");

            double totalValue = 0;
            for (SupplierReturnItem item : ret.getItems()) {
                double sub = item.getQtyReturned() * item.getUnitPrice();
                item.setSubtotal(sub);
                totalValue += sub;
            }
            totalValue = Math.round(totalValue * 100.0) / 100.0;
            ret.setTotalValue(totalValue);

            // Deduction / net refund
            double deductionPct    = Math.max(0, Math.min(100, ret.getDeductionPct()));
            ret.setDeductionPct(deductionPct);
            double deductionAmount = Math.round(totalValue * deductionPct / 100.0 * 100.0) / 100.0;
            double netRefund       = Math.round((totalValue - deductionAmount) * 100.0) / 100.0;
            ret.setDeductionAmount(deductionAmount);
            ret.setNetRefund(netRefund);

            // original_po_id inserted as NULL explicitly — no placeholder needed
            try (PreparedStatement ps = txConn.prepareStatement(
                    "INSERT INTO supplier_returns(original_po_id, supplier_id, return_type, return_number, " +
                    "return_date, reason, notes, total_value, deduction_pct, deduction_amount, net_refund, processed_by) " +
                    "VALUES(NULL,?,?,?,datetime('now','localtime'),?,?,?,?,?,?,?)",
                    PreparedStatement.RETURN_GENERATED_KEYS)) {
                // Parameter positions shift because original_po_id is a literal NULL and
                // supplier_id and return_type come first.
                ps.setInt(1, ret.getSupplierId());
                ps.setString(2, "INVENTORY");
                ps.setString(3, returnNum);
                ps.setString(4, ret.getReason());
                ps.setString(5, ret.getNotes());
                ps.setDouble(6, totalValue);
                ps.setDouble(7, deductionPct);
                ps.setDouble(8, deductionAmount);
                ps.setDouble(9, netRefund);
                ps.setInt(10, userId);
                ps.executeUpdate();
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    if (keys.next()) ret.setId(keys.getInt(1));
                }
            }

            // Insert items + deduct stock
            for (SupplierReturnItem item : ret.getItems()) {
                try (PreparedStatement ps = txConn.prepareStatement(
                        "INSERT INTO supplier_return_items(return_id, po_item_id, product_id, product_name, unit, qty_returned, unit_price, subtotal, unit_id, conversion_factor) VALUES(?,NULL,?,?,?,?,?,?,?,?)")) {
                    ps.setInt(1, ret.getId());
                    ps.setInt(2, item.getProductId());
                    ps.setString(3, item.getProductName());
                    ps.setString(4, item.getUnit());
                    ps.setDouble(5, item.getQtyReturned());
                    ps.setDouble(6, item.getUnitPrice());
                    ps.setDouble(7, item.getSubtotal());
                    if (item.getUnitId() != null) ps.setInt(8, item.getUnitId());
                    else ps.setNull(8, java.sql.Types.INTEGER);
                    ps.setDouble(9, item.getConversionFactor() > 0 ? item.getConversionFactor() : 1.0);
                    ps.executeUpdate();
                }

                // Stock is deducted exactly as in the PO-linked path: by base quantity, with an
                // OUT movement and the warehouse 1 adjustment.
                double baseReturned = item.getBaseQty();
                productDao.adjustStock(item.getProductId(), -baseReturned);
                try (PreparedStatement ps = txConn.prepareStatement(
                        "INSERT INTO stock_movements(product_id, movement_type, quantity, reference_id, reference_type, performed_by, warehouse_id) VALUES(?,?,?,?,?,?,1)")) {
                    ps.setInt(1, item.getProductId());
                    ps.setString(2, "OUT");
                    ps.setDouble(3, baseReturned);
                    ps.setInt(4, ret.getId());
                    ps.setString(5, "SUPPLIER_RETURN");
                    ps.setInt(6, userId);
                    ps.executeUpdate();
                }
                new WarehouseDao().adjustWarehouseStock(item.getProductId(), 1, -baseReturned);
            }

            // Reduce supplier balance by net refund
            if (ret.getSupplierId() != null && ret.getSupplierId() > 0 && netRefund > 0.005) {
                SupplierLedgerDao ledgerDao = new SupplierLedgerDao();
                ledgerDao.recordAdjustment(ret.getSupplierId(), -netRefund,
                        "Return to Supplier — " + returnNum,
                        userId);
            }

            txConn.commit();
            return ret.getId();

        } catch (Exception e) {
            try { txConn.rollback(); } catch (Exception ignored) {}
            LOG.log(Level.SEVERE, "Failed to process inventory supplier return", e);
            return -1;
        } finally {
            try { txConn.setAutoCommit(true); } catch (Exception ignored) {}
        }
    }

    // ── Find Returns by PO ─────────────────────────────────────────────────

    public List<SupplierReturn> findByPoId(int poId) {
        // Returns come newest first by id, and each return's items are loaded with a separate
        // query. The supplier name is the PO supplier's name, or the PO customer's name when there
        // is no supplier. On an error, the rows collected so far are still returned.
        List<SupplierReturn> list = new ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT sr.*, u.full_name AS processed_name, " +
                "po.po_number, " +
                "COALESCE(s.name, c.name) AS supplier_name " +
                "FROM supplier_returns sr " +
                "LEFT JOIN users u ON sr.processed_by = u.id " +
                "LEFT JOIN purchase_orders po ON sr.original_po_id = po.id " +
                "LEFT JOIN suppliers s ON po.supplier_id = s.id " +
                "LEFT JOIN customers c ON po.customer_id = c.id " +
                "WHERE sr.original_po_id = ? ORDER BY sr.id DESC")) {
            ps.setInt(1, poId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    SupplierReturn r = mapReturn(rs);
                    r.setItems(findReturnItems(r.getId()));
                    list.add(r);
                }
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to find supplier returns for PO id=" + poId, e);
        }
        return list;
    }

    // ── Returned qty per PO item ───────────────────────────────────────────

    public Map<Integer, Double> getReturnedQtyByPoItem(int poId) {
        // Maps each PO item id to the total quantity returned in the entered unit, not the base
        // unit. Inventory returns have no original_po_id and so never match. The map is empty when
        // there are no returns or when the query fails.
        Map<Integer, Double> map = new HashMap<>();
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT sri.po_item_id, SUM(sri.qty_returned) AS total_returned " +
                "FROM supplier_return_items sri " +
                "JOIN supplier_returns sr ON sri.return_id = sr.id " +
                "WHERE sr.original_po_id = ? GROUP BY sri.po_item_id")) {
            ps.setInt(1, poId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    map.put(rs.getInt("po_item_id"), rs.getDouble("total_returned"));
                }
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to get returned qty by PO item for PO id=" + poId, e);
        }
        return map;
    }

    /**
     * Returns true when every item on the PO has returned at least its received quantity, within a
     * 0.001 tolerance. With 10 received, a return of 9.9995 counts as full but 9.99 does not. A PO
     * with no items also yields true, and an error yields false. poId is bound twice: once to
     * limit joined return items to this PO's returns, and once to select the PO's items.
     */
    public boolean isFullyReturned(int poId) {
        try {
            try (PreparedStatement ps = conn().prepareStatement(
                    "SELECT poi.id, poi.qty_received, " +
                    "COALESCE(SUM(sri.qty_returned), 0) AS returned " +
                    "FROM purchase_order_items poi " +
                    "LEFT JOIN supplier_return_items sri ON sri.po_item_id = poi.id " +
                    "  AND sri.return_id IN (SELECT id FROM supplier_returns WHERE original_po_id = ?) " +
                    "WHERE poi.po_id = ? GROUP BY poi.id")) {
                ps.setInt(1, poId);
                ps.setInt(2, poId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        double received = rs.getDouble("qty_received");
                        double returned = rs.getDouble("returned");
                        if (returned < received - 0.001) return false;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to check if PO id=" + poId + " is fully returned", e);
            return false;
        }
    }

    // ── Reporting ──────────────────────────────────────────────────────────

    /**
     * Sums net_refund (after deduction); rows without a net refund or deduction
     * fall back to total_value.
     */
    public double getTotalReturnValue(String from, String to) {
        // Rows with a positive net or any deduction contribute net_refund; all other rows
        // contribute total_value. A 100% deduction row therefore adds 0, while a row with net 0
        // and no deduction adds its full total. Both dates are inclusive, and the result is 0 on
        // an error.
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT COALESCE(SUM(CASE " +
                "  WHEN net_refund > 0 OR deduction_pct > 0 THEN net_refund " +
                "  ELSE total_value END), 0) " +
                "FROM supplier_returns WHERE date(return_date) BETWEEN ? AND ?")) {
            ps.setString(1, from);
            ps.setString(2, to);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getDouble(1) : 0;
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to get total return value", e);
            return 0;
        }
    }

    /**
     * Counts headers whose date falls in the same inclusive range that getTotalReturnValue uses,
     * and returns 0 on an error.
     */
    public int getReturnCount(String from, String to) {
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT COUNT(*) FROM supplier_returns WHERE date(return_date) BETWEEN ? AND ?")) {
            ps.setString(1, from);
            ps.setString(2, to);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to get supplier return count", e);
            return 0;
        }
    }

    public double getTodayReturnValue() {
        // LocalDate.toString produces yyyy-MM-dd, the same form that SQLite's date() compares
        // against.
        String today = LocalDate.now().toString();
        return getTotalReturnValue(today, today);
    }

    public double getMonthReturnValue() {
        // The range runs from the first of the current month to today, both inclusive.
        String from = LocalDate.now().withDayOfMonth(1).toString();
        String to   = LocalDate.now().toString();
        return getTotalReturnValue(from, to);
    }

    // ── Private helpers ────────────────────────────────────────────────────

    private List<SupplierReturnItem> findReturnItems(int returnId) {
        // The query has no ORDER BY, so items come back in whatever order the database returns. On
        // an error, the items read so far are returned.
        List<SupplierReturnItem> list = new ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT * FROM supplier_return_items WHERE return_id = ?")) {
            ps.setInt(1, returnId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) list.add(mapReturnItem(rs));
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to find return items for return id=" + returnId, e);
        }
        return list;
    }

    private String generateReturnNumber() {
        // The date part comes from the Java clock, while the count compares against SQLite local
        // time. The %04d format pads the sequence to four digits and widens past 9999. If the
        // query fails, the number falls back to SR- followed by the current epoch milliseconds.
        String date = LocalDate.now()
                .format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT COUNT(*)+1 FROM supplier_returns WHERE date(return_date) = date('now','localtime')");
             ResultSet rs = ps.executeQuery()) {
            int n = rs.next() ? rs.getInt(1) : 1;
            return String.format("SR-%s-%04d", date, n);
        } catch (Exception e) {
            return "SR-" + System.currentTimeMillis();
        }
    }

    /**
     * Columns that may be missing are each wrapped in their own try, so an absent column leaves
     * that field unset instead of failing the whole row. A NULL original_po_id is read as 0.
     */
    private SupplierReturn mapReturn(ResultSet rs) throws SQLException {
        SupplierReturn r = new SupplierReturn();
        r.setId(rs.getInt("id"));
        r.setOriginalPoId(rs.getInt("original_po_id"));
        try { r.setReturnNumber(rs.getString("return_number")); } catch (Exception ignored) {}
        r.setReturnDate(rs.getString("return_date"));
        r.setReason(rs.getString("reason"));
        try { r.setNotes(rs.getString("notes")); } catch (Exception ignored) {}
        r.setTotalValue(rs.getDouble("total_value"));
        try { r.setDeductionPct(rs.getDouble("deduction_pct")); } catch (Exception ignored) {}
        try { r.setDeductionAmount(rs.getDouble("deduction_amount")); } catch (Exception ignored) {}
        // net_refund fallback: a (near-)zero net_refund with no deduction percentage
        // is treated as a full refund of total_value.
        try {
            double net = rs.getDouble("net_refund");
            // This check depends on deduction_pct having been read above. For example, a row with
            // net 0, deduction 0 and total 80 maps to a net of 80, while a row with net 0 and
            // deduction 100 keeps a net of 0.
            if (net <= 0.005 && r.getDeductionPct() <= 0.0) {
                // No deduction configured — fall back to total_value.
                net = r.getTotalValue();
            }
            r.setNetRefund(net);
        } catch (Exception ignored) { r.setNetRefund(r.getTotalValue()); }
        r.setProcessedBy(rs.getInt("processed_by"));
        try { r.setProcessedByName(rs.getString("processed_name")); } catch (Exception ignored) {}
        try { r.setPoNumber(rs.getString("po_number")); }       catch (Exception ignored) {}
        try { r.setSupplierName(rs.getString("supplier_name")); } catch (Exception ignored) {}
        return r;
    }

    /**
     * A NULL po_item_id is read as 0. unit_id is checked with wasNull so that NULL stays null
     * rather than becoming 0. A conversion factor that is NULL (read as 0) or not positive becomes
     * 1.0, matching the rule used on insert.
     */
    private SupplierReturnItem mapReturnItem(ResultSet rs) throws SQLException {
        SupplierReturnItem i = new SupplierReturnItem();
        i.setId(rs.getInt("id"));
        i.setReturnId(rs.getInt("return_id"));
        try { i.setPoItemId(rs.getInt("po_item_id")); } catch (Exception ignored) {}
        i.setProductId(rs.getInt("product_id"));
        try { i.setProductName(rs.getString("product_name")); } catch (Exception ignored) {}
        try { i.setUnit(rs.getString("unit")); }               catch (Exception ignored) {}
        i.setQtyReturned(rs.getDouble("qty_returned"));
        i.setUnitPrice(rs.getDouble("unit_price"));
        i.setSubtotal(rs.getDouble("subtotal"));
        try {
            int uid = rs.getInt("unit_id");
            i.setUnitId(rs.wasNull() ? null : uid);
        } catch (Exception ignored) {}
        try {
            double cf = rs.getDouble("conversion_factor");
            i.setConversionFactor(cf > 0 ? cf : 1.0);
        } catch (Exception ignored) {}
        return i;
    }
}
