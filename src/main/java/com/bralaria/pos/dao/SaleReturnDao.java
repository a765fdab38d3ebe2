/*
 * Records customer returns, either against an original sale or as standalone inventory returns,
 * and reads them back for history and reporting. processReturn and processInventoryReturn both
 * follow the same order. They number the return, compute line subtotals and the refund, and insert
 * the header to get its generated id. Then, for each item, they insert the line, add stock back,
 * log an IN movement and add warehouse stock, and finally write a negative ledger entry for a
 * known customer. Any exception rolls back the statements run on the held connection and yields
 * -1. The query methods log failures and return empty results, zero or false instead of throwing.
 */
package com.bralaria.pos.dao;

import com.bralaria.pos.model.Sale;
import com.bralaria.pos.model.SaleReturn;
import com.bralaria.pos.model.SaleReturnItem;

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
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SaleReturnDao {

    private static final Logger LOG = Logger.getLogger(SaleReturnDao.class.getName());

    /**
     * Asks the DatabaseManager singleton for a connection on every call; the transactional methods
     * keep the one they got in txConn so that commit, rollback and the auto-commit reset all act
     * on that same object.
     */
    private Connection conn() { return DatabaseManager.getInstance().getConnection(); }
    private final ProductDao productDao = new ProductDao();

    // ── Process a return (full or partial) ───────────────────
    public int processReturn(SaleReturn ret, Sale originalSale, int userId) {
        Connection txConn = conn();
        try {
            // With auto-commit off, the header, item, movement, sale and ledger statements
            // prepared on txConn below commit or roll back together.
            txConn.setAutoCommit(false);

            // Generated before anything is inserted, so the count it reads covers only returns
            // already stored. For example, with two returns dated today the number becomes
            // RT-<yyyyMMdd>-0003.
            String returnNum = generateReturnNumber();
            ret.setReturnNumber(returnNum);

            // Scale the refund by the sale's grand-total-to-subtotal ratio
            // unless the rates were entered manually.
            double ratio;
            // Manually entered rates use a ratio of 1, so the refund equals the plain sum of the
            // discounted line subtotals.
            if (ret.isManualRates()) {
                ratio = 1.0;
            } else {
                double saleSubtotal   = originalSale.getSubtotal();
                double saleGrandTotal = originalSale.getGrandTotal();
                // Spreads the sale's adjustments over the returned lines. A sale with subtotal 200
                // and grand total 220 gives a ratio of 1.1. A zero or negative subtotal falls back
                // to 1 to avoid dividing by zero.
                ratio = (saleSubtotal > 0) ? (saleGrandTotal / saleSubtotal) : 1.0;
            }

            // Calculate actual refund from items
            double itemSubtotalSum = 0;
            for (SaleReturnItem item : ret.getItems()) {
                // Line subtotal after the percentage discount. For example, 2 returned at 50 with
                // 10% off gives 2 × 50 × 0.9 = 90, and this value is stored on the item and
                // written to its row below.
                double sub = item.getQtyReturned() * item.getUnitPrice()
                        * (1 - item.getDiscountPct() / 100.0);
                item.setSubtotal(sub);
                itemSubtotalSum += sub;
            }
            // With the 90 line above and a ratio of 1.1, the refund is 99. This one figure is
            // reused for the header, the sale's total_returned and the customer ledger.
            double refundAmount = itemSubtotalSum * ratio;
            ret.setTotalRefund(refundAmount);

            // Insert return header
            try (PreparedStatement ps = txConn.prepareStatement(
                    "INSERT INTO sale_returns(original_sale_id, return_number, return_date, reason, " +
                    "notes, total_refund, processed_by) VALUES(?,?,datetime('now','localtime'),?,?,?,?)",
                    Statement.RETURN_GENERATED_KEYS)) {
                // return_date is filled by the database's own local-time clock rather than from
                // Java, and the date-range queries below filter on it.
                ps.setInt(1, originalSale.getId());
                ps.setString(2, returnNum);
                ps.setString(3, ret.getReason());
                ps.setString(4, ret.getNotes());
                ps.setDouble(5, refundAmount);
                ps.setInt(6, userId);
                ps.executeUpdate();
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    // The generated key becomes the return's id; every item row and stock movement
                    // below references it, so the header must be inserted first.
                    if (keys.next()) ret.setId(keys.getInt(1));
                }
            }

            // Insert return items + restore stock
            for (SaleReturnItem item : ret.getItems()) {
                try (PreparedStatement ps = txConn.prepareStatement(
                        "INSERT INTO sale_return_items(return_id, sale_item_id, product_id, " +
                        "product_name, unit, qty_returned, unit_price, discount_pct, " +
                        "purchase_price, subtotal, unit_id, conversion_factor) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)")) {
                    ps.setInt(1, ret.getId());
                    ps.setInt(2, item.getSaleItemId());
                    ps.setInt(3, item.getProductId());
                    ps.setString(4, item.getProductName());
                    ps.setString(5, item.getUnit());
                    ps.setDouble(6, item.getQtyReturned());
                    ps.setDouble(7, item.getUnitPrice());
                    ps.setDouble(8, item.getDiscountPct());
                    ps.setDouble(9, item.getPurchasePrice());
                    ps.setDouble(10, item.getSubtotal());
                    // A missing unit id is stored as SQL NULL, which mapReturnItem turns back into
                    // null through wasNull.
                    if (item.getUnitId() != null) ps.setInt(11, item.getUnitId());
                    else ps.setNull(11, Types.INTEGER);
                    // A zero or negative conversion factor is stored as 1.0, so every stored row
                    // has a usable factor.
                    ps.setDouble(12, item.getConversionFactor() > 0 ? item.getConversionFactor() : 1.0);
                    ps.executeUpdate();
                }

                // Restore stock in base units
                double baseReturned = item.getBaseQty();
                // The same base quantity goes to product stock, the movement log and warehouse
                // stock, keeping the three figures consistent for each item.
                productDao.adjustStock(item.getProductId(), baseReturned);

                // Log stock movement
                try (PreparedStatement ps = txConn.prepareStatement(
                        "INSERT INTO stock_movements(product_id, movement_type, quantity, " +
                        "reference_id, reference_type, performed_by, warehouse_id) " +
                        "VALUES(?,?,?,?,?,?,1)")) {
                    // Logs an IN movement tagged RETURN with this return's id as reference,
                    // hard-wired to warehouse 1 to match the warehouse adjustment that follows.
                    ps.setInt(1, item.getProductId());
                    ps.setString(2, "IN");
                    ps.setDouble(3, baseReturned);
                    ps.setInt(4, ret.getId());
                    ps.setString(5, "RETURN");
                    ps.setInt(6, userId);
                    ps.executeUpdate();
                }

                // Restore warehouse stock (warehouse 1)
                WarehouseDao wdao = new WarehouseDao();
                // Adds the returned base quantity to warehouse 1's stock for the product.
                wdao.adjustWarehouseStock(item.getProductId(), 1, baseReturned);
            }

            // Update original sale
            try (PreparedStatement ps = txConn.prepareStatement(
                    "UPDATE sales SET total_returned = total_returned + ? WHERE id = ?")) {
                // Adds this refund (after the ratio) to the running total, so several partial
                // returns on one sale accumulate.
                ps.setDouble(1, refundAmount);
                ps.setInt(2, originalSale.getId());
                ps.executeUpdate();
            }

            // Check if sale is now fully returned
            if (isFullyReturned(originalSale.getId())) {
                try (PreparedStatement ps = txConn.prepareStatement(
                        "UPDATE sales SET status = 'RETURNED' WHERE id = ?")) {
                    ps.setInt(1, originalSale.getId());
                    ps.executeUpdate();
                }
            }

            // Refund → customer ledger: a negative PAYMENT entry that lowers the balance
            int custId = originalSale.getCustomerId() != null ? originalSale.getCustomerId() : 0;
            // Refunds of half a cent or less are treated as zero and write no ledger entry.
            if (custId > 0 && refundAmount > 0.005) {
                String desc = "CR - Return " + returnNum + " (Sale " + originalSale.getSaleNumber() + ")";
                // Compute new balance from current live balance
                double currentBalance = 0;
                try (PreparedStatement balPs = txConn.prepareStatement(
                        "SELECT credit_balance FROM customers WHERE id=?")) {
                    balPs.setInt(1, custId);
                    try (ResultSet balRs = balPs.executeQuery()) {
                        // If the customer row is missing, the balance starts at 0.
                        if (balRs.next()) currentBalance = balRs.getDouble(1);
                    }
                }
                // For a current balance of 500 and a refund of 99, the new balance is 401; that
                // value is written both to the ledger row's balance_after and to the customer.
                double newBalance = currentBalance - refundAmount;

                try (PreparedStatement crPs = txConn.prepareStatement(
                        "INSERT INTO credit_transactions(customer_id, type, amount, balance_after, " +
                        "description, notes, invoice_number, created_by) " +
                        "VALUES(?, 'PAYMENT', ?, ?, ?, ?, ?, ?)")) {
                    crPs.setInt(1, custId);
                    // Stored as a PAYMENT with a negative amount (-99 in the example), and the
                    // sale number goes into invoice_number so the entry links back to the sale.
                    crPs.setDouble(2, -refundAmount);
                    crPs.setDouble(3, newBalance);
                    crPs.setString(4, desc);
                    crPs.setString(5, desc);
                    crPs.setString(6, originalSale.getSaleNumber());
                    crPs.setInt(7, userId);
                    crPs.executeUpdate();
                }
                try (PreparedStatement updPs = txConn.prepareStatement(
                        "UPDATE customers SET credit_balance=? WHERE id=?")) {
                    // Written after the ledger row inside the same transaction, so the stored
                    // balance and the entry's balance_after agree.
                    updPs.setDouble(1, newBalance);
                    updPs.setInt(2, custId);
                    updPs.executeUpdate();
                }
                LOG.fine(() -> "[SaleReturnDao] Ledger CR entry created: custId=" + custId
                        + " refund=-" + refundAmount + " newBalance=" + newBalance);
            } else {
                LOG.fine(() -> "[SaleReturnDao] Skipping ledger: custId=" + custId
                        + " refund=" + refundAmount + " (walk-in or zero refund)");
            }

            // Commits every statement run on txConn and returns the generated return id; callers
            // treat -1 as failure.
            txConn.commit();
            return ret.getId();
        } catch (Exception e) {
            // Any exception, including SQL errors from any step, undoes the uncommitted writes on
            // txConn; a failure of the rollback itself is swallowed so that -1 is still returned.
            try { txConn.rollback(); } catch (Exception ex) { /* ignored */ }
            LOG.log(Level.SEVERE, "Failed to process sale return", e);
            return -1;
        } finally {
            // Runs on both success and failure so the connection goes back to auto-commit for
            // later callers.
            try { txConn.setAutoCommit(true); } catch (Exception ex) { /* ignored */ }
        }
    }

    // ── Process inventory-only customer return (no original sale) ─────
    public int processInventoryReturn(SaleReturn ret, int userId) {
        Connection txConn = conn();
        try {
            txConn.setAutoCommit(false);

            String returnNum = generateReturnNumber();
            ret.setReturnNumber(returnNum);
            // Marks the return as INVENTORY both on the model and in the header's return_type
            // column.
            ret.setReturnType("INVENTORY");

            // Calculate total refund from items
            double totalRefund = 0;
            for (SaleReturnItem item : ret.getItems()) {
                // No discount or grand-total ratio applies here; for example, 3 returned at 12.5
                // gives a subtotal of 37.5, and the refund is the plain sum.
                double sub = item.getQtyReturned() * item.getUnitPrice();
                item.setSubtotal(sub);
                totalRefund += sub;
            }
            ret.setTotalRefund(totalRefund);

            // Insert return header — original_sale_id = 0 for inventory-only returns
            try (PreparedStatement ps = txConn.prepareStatement(
                    "INSERT INTO sale_returns(original_sale_id, customer_id, return_type, return_number, " +
                    "return_date, reason, notes, total_refund, processed_by) " +
                    "VALUES(0,?,?,?,datetime('now','localtime'),?,?,?,?)",
                    Statement.RETURN_GENERATED_KEYS)) {
                // A null or non-positive customer id is stored as NULL, since such a return has no
                // customer.
                if (ret.getCustomerId() != null && ret.getCustomerId() > 0)
                    ps.setInt(1, ret.getCustomerId());
                else
                    ps.setNull(1, Types.INTEGER);
                ps.setString(2, "INVENTORY");
                ps.setString(3, returnNum);
                ps.setString(4, ret.getReason());
                ps.setString(5, ret.getNotes());
                ps.setDouble(6, totalRefund);
                ps.setInt(7, userId);
                ps.executeUpdate();
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    if (keys.next()) ret.setId(keys.getInt(1));
                }
            }

            // Insert return items + restore stock
            for (SaleReturnItem item : ret.getItems()) {
                try (PreparedStatement ps = txConn.prepareStatement(
                        "INSERT INTO sale_return_items(return_id, sale_item_id, product_id, " +
                        "product_name, unit, qty_returned, unit_price, discount_pct, " +
                        "purchase_price, subtotal, unit_id, conversion_factor) VALUES(?,0,?,?,?,?,?,0,0,?,?,?)")) {
                    // sale_item_id, discount_pct and purchase_price are written as literal 0 in
                    // the SQL, so only nine parameters are bound.
                    ps.setInt(1, ret.getId());
                    ps.setInt(2, item.getProductId());
                    ps.setString(3, item.getProductName());
                    ps.setString(4, item.getUnit());
                    ps.setDouble(5, item.getQtyReturned());
                    ps.setDouble(6, item.getUnitPrice());
                    ps.setDouble(7, item.getSubtotal());
                    if (item.getUnitId() != null) ps.setInt(8, item.getUnitId());
                    else ps.setNull(8, Types.INTEGER);
                    ps.setDouble(9, item.getConversionFactor() > 0 ? item.getConversionFactor() : 1.0);
                    ps.executeUpdate();
                }

                // Restore stock
                double baseReturned = item.getBaseQty();
                // Stock, movement and warehouse updates follow the same base-quantity steps as
                // processReturn.
                productDao.adjustStock(item.getProductId(), baseReturned);

                // Log stock movement
                try (PreparedStatement ps = txConn.prepareStatement(
                        "INSERT INTO stock_movements(product_id, movement_type, quantity, " +
                        "reference_id, reference_type, performed_by, warehouse_id) VALUES(?,?,?,?,?,?,1)")) {
                    ps.setInt(1, item.getProductId());
                    ps.setString(2, "IN");
                    ps.setDouble(3, baseReturned);
                    ps.setInt(4, ret.getId());
                    ps.setString(5, "RETURN");
                    ps.setInt(6, userId);
                    ps.executeUpdate();
                }

                // Restore warehouse stock
                WarehouseDao wdao = new WarehouseDao();
                wdao.adjustWarehouseStock(item.getProductId(), 1, baseReturned);
            }

            // Credit customer ledger if applicable
            int custId = ret.getCustomerId() != null ? ret.getCustomerId() : 0;
            if (custId > 0 && totalRefund > 0.005) {
                String desc = "CR - Inventory Return " + returnNum;
                // Compute new balance from current live balance
                double currentBalance = 0;
                try (PreparedStatement balPs = txConn.prepareStatement(
                        "SELECT credit_balance FROM customers WHERE id=?")) {
                    balPs.setInt(1, custId);
                    try (ResultSet balRs = balPs.executeQuery()) {
                        if (balRs.next()) currentBalance = balRs.getDouble(1);
                    }
                }
                // With a balance of 120 and a refund of 37.5, the new balance is 82.5.
                double newBalance = currentBalance - totalRefund;
                try (PreparedStatement crPs = txConn.prepareStatement(
                        "INSERT INTO credit_transactions(customer_id, type, amount, balance_after, " +
                        "description, notes, created_by) VALUES(?, 'PAYMENT', ?, ?, ?, ?, ?)")) {
                    // The ledger row has no invoice_number here, because there is no original sale
                    // to reference.
                    crPs.setInt(1, custId);
                    crPs.setDouble(2, -totalRefund);
                    crPs.setDouble(3, newBalance);
                    crPs.setString(4, desc);
                    crPs.setString(5, desc);
                    crPs.setInt(6, userId);
                    crPs.executeUpdate();
                }
                try (PreparedStatement updPs = txConn.prepareStatement(
                        "UPDATE customers SET credit_balance=? WHERE id=?")) {
                    updPs.setDouble(1, newBalance);
                    updPs.setInt(2, custId);
                    updPs.executeUpdate();
                }
            }

            // Commits all writes on txConn and returns the new id, or -1 from the catch below.
            txConn.commit();
            return ret.getId();
        } catch (Exception e) {
            try { txConn.rollback(); } catch (Exception ex) { /* ignored */ }
            LOG.log(Level.SEVERE, "Failed to process inventory customer return", e);
            return -1;
        } finally {
            try { txConn.setAutoCommit(true); } catch (Exception ex) { /* ignored */ }
        }
    }

    // ── Find returns for a sale ───────────────────────────────
    public List<SaleReturn> findBySaleId(int saleId) {
        List<SaleReturn> list = new ArrayList<>();
        // Newest first by id; the joined user name comes through as processed_name, which
        // mapReturn reads.
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT sr.*, u.full_name AS processed_name FROM sale_returns sr " +
                "LEFT JOIN users u ON sr.processed_by = u.id " +
                "WHERE sr.original_sale_id = ? ORDER BY sr.id DESC")) {
            ps.setInt(1, saleId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    SaleReturn r = mapReturn(rs);
                    // Runs a separate item query for each header row; if an item query fails, that
                    // return just gets an empty item list.
                    r.setItems(findReturnItems(r.getId()));
                    list.add(r);
                }
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to find returns for sale: " + saleId, e);
        }
        return list;
    }

    // ── Get returned quantities for a sale's items ──
    public Map<Integer, Double> getReturnedQtyBySaleItem(int saleId) {
        Map<Integer, Double> map = new HashMap<>();
        // Sums returned quantities across all returns of the sale, keyed by sale item id. Items
        // never returned are absent from the map rather than mapped to 0.
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT sri.sale_item_id, SUM(sri.qty_returned) AS total_returned " +
                "FROM sale_return_items sri " +
                "JOIN sale_returns sr ON sri.return_id = sr.id " +
                "WHERE sr.original_sale_id = ? " +
                "GROUP BY sri.sale_item_id")) {
            ps.setInt(1, saleId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // On a query failure the map may be empty or partial, since the error is only
                    // logged.
                    map.put(rs.getInt("sale_item_id"), rs.getDouble("total_returned"));
                }
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to get returned qty by sale item for sale: " + saleId, e);
        }
        return map;
    }

    // ── Check if sale is fully returned ──────────────────────
    public boolean isFullyReturned(int saleId) {
        // The LEFT JOIN keeps sale items that were never returned, and COALESCE turns their
        // missing sum into 0. The subquery limits the counted return lines to returns of this
        // sale.
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT si.id, si.qty, COALESCE(SUM(sri.qty_returned), 0) AS returned " +
                "FROM sale_items si " +
                "LEFT JOIN sale_return_items sri ON sri.sale_item_id = si.id " +
                "  AND sri.return_id IN (SELECT id FROM sale_returns WHERE original_sale_id = ?) " +
                "WHERE si.sale_id = ? " +
                "GROUP BY si.id")) {
            ps.setInt(1, saleId);
            ps.setInt(2, saleId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    double qty = rs.getDouble("qty");
                    double returned = rs.getDouble("returned");
                    // The 0.001 tolerance absorbs floating-point drift; for example, qty 5 with
                    // 4.9995 returned counts as fully returned, while 4.99 does not.
                    if (returned < qty - 0.001) return false;
                }
                // Reached when no line falls short, which includes a sale with no items at all.
                return true;
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to check if sale is fully returned: " + saleId, e);
            // Errors report the sale as not fully returned, so processReturn then leaves its
            // status unchanged.
            return false;
        }
    }

    // ── Return stats ─────────────────────────────────────────
    public double getTotalRefunds(String from, String to) {
        // BETWEEN is inclusive on both ends and compares against date(return_date), so from and to
        // must be yyyy-MM-dd strings such as those from LocalDate.toString.
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT COALESCE(SUM(total_refund), 0) FROM sale_returns " +
                "WHERE date(return_date) BETWEEN ? AND ?")) {
            ps.setString(1, from);
            ps.setString(2, to);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getDouble(1) : 0;
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to get total refunds", e);
            return 0;
        }
    }

    public int getReturnCount(String from, String to) {
        // Same inclusive date filter as getTotalRefunds; it counts both sale and inventory
        // returns.
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT COUNT(*) FROM sale_returns " +
                "WHERE date(return_date) BETWEEN ? AND ?")) {
            ps.setString(1, from);
            ps.setString(2, to);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to get return count", e);
            return 0;
        }
    }

    public double getTodayRefunds() {
        // Passing the same day as both bounds covers just today's returns.
        String today = LocalDate.now().toString();
        return getTotalRefunds(today, today);
    }

    public double getMonthRefunds() {
        // Runs from the first of the current month through today, both inclusive.
        String from = LocalDate.now().withDayOfMonth(1).toString();
        String to   = LocalDate.now().toString();
        return getTotalRefunds(from, to);
    }

    // ── Private helpers ───────────────────────────────────────
    private List<SaleReturnItem> findReturnItems(int returnId) {
        List<SaleReturnItem> list = new ArrayList<>();
        // Items come back in the database's default order, since the query has no ORDER BY.
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT * FROM sale_return_items WHERE return_id = ?")) {
            ps.setInt(1, returnId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) list.add(mapReturnItem(rs));
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to find return items for return: " + returnId, e);
        }
        return list;
    }

    private String generateReturnNumber() {
        String datePart = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        // COUNT(*)+1 over returns dated today by the database clock, while the prefix uses the
        // JVM's date; both come from local time.
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT COUNT(*)+1 FROM sale_returns WHERE date(return_date) = date('now','localtime')");
             ResultSet rs = ps.executeQuery()) {
            int n = rs.next() ? rs.getInt(1) : 1;
            // The counter is zero-padded to four digits; past 9999, String.format simply prints
            // more digits.
            return String.format("RT-%s-%04d", datePart, n);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to generate return number", e);
            // If the query fails, a millisecond timestamp is used instead, so a number is still
            // produced.
            return "RT-" + System.currentTimeMillis();
        }
    }

    private SaleReturn mapReturn(ResultSet rs) throws SQLException {
        SaleReturn r = new SaleReturn();
        r.setId(rs.getInt("id"));
        r.setOriginalSaleId(rs.getInt("original_sale_id"));
        // Optional columns are each read in their own try block, so a missing column leaves that
        // field unset instead of aborting the mapping.
        try { r.setReturnNumber(rs.getString("return_number")); }  catch (Exception ignored) {}
        r.setReturnDate(rs.getString("return_date"));
        r.setReason(rs.getString("reason"));
        try { r.setNotes(rs.getString("notes")); }                 catch (Exception ignored) {}
        r.setTotalRefund(rs.getDouble("total_refund"));
        r.setProcessedBy(rs.getInt("processed_by"));
        // processed_name exists only in findBySaleId's joined query; elsewhere this read fails and
        // is ignored.
        try { r.setProcessedByName(rs.getString("processed_name")); } catch (Exception ignored) {}
        return r;
    }

    private SaleReturnItem mapReturnItem(ResultSet rs) throws SQLException {
        SaleReturnItem i = new SaleReturnItem();
        i.setId(rs.getInt("id"));
        i.setReturnId(rs.getInt("return_id"));
        // Same pattern as mapReturn: columns that may be absent are read one by one, with failures
        // ignored.
        try { i.setSaleItemId(rs.getInt("sale_item_id")); }          catch (Exception ignored) {}
        i.setProductId(rs.getInt("product_id"));
        try { i.setProductName(rs.getString("product_name")); }       catch (Exception ignored) {}
        try { i.setUnit(rs.getString("unit")); }                     catch (Exception ignored) {}
        i.setQtyReturned(rs.getDouble("qty_returned"));
        i.setUnitPrice(rs.getDouble("unit_price"));
        try { i.setDiscountPct(rs.getDouble("discount_pct")); }      catch (Exception ignored) {}
        try { i.setPurchasePrice(rs.getDouble("purchase_price")); }  catch (Exception ignored) {}
        i.setSubtotal(rs.getDouble("subtotal"));
        // Multi-unit columns — optional
        try {
            int uid = rs.getInt("unit_id");
            // getInt returns 0 for SQL NULL, so wasNull is checked to restore null.
            i.setUnitId(rs.wasNull() ? null : uid);
        } catch (Exception ignored) {}
        try {
            double cf = rs.getDouble("conversion_factor");
            // Mirrors the insert rule: a factor of 0 or below reads back as 1.0.
            i.setConversionFactor(cf > 0 ? cf : 1.0);
        } catch (Exception ignored) {}
        return i;
    }
}
