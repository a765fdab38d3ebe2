/*
 * Records product exchanges against an existing sale and reads them back. processExchange runs its
 * SQL on one connection with auto-commit off. It totals the items, inserts the exchange header,
 * books returned items back into stock and new items out of stock, and adjusts the original sale's
 * totals. For a sale with a customer it also appends credit ledger entries and rewrites the
 * balance, then commits or rolls back. findBySaleId and getExchangedQtyBySaleItem read stored
 * rows, with findExchangeItems, mapExchange and mapExchangeItem turning result rows into model
 * objects.
 */
package com.bralaria.pos.dao;

import com.bralaria.pos.model.Sale;
import com.bralaria.pos.model.SaleExchange;
import com.bralaria.pos.model.SaleExchangeItem;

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

public class SaleExchangeDao {

    private static final Logger LOG = Logger.getLogger(SaleExchangeDao.class.getName());

    /**
     * Looked up on each call instead of cached, so every method uses whatever connection the
     * DatabaseManager singleton currently hands out.
     */
    private Connection conn() { return DatabaseManager.getInstance().getConnection(); }

    /**
     * Used by processExchange for the product-level stock changes; warehouse stock goes through a
     * fresh WarehouseDao per item instead.
     */
    private final ProductDao productDao = new ProductDao();

    // ── Process exchange in a single transaction ──────────────────────────────
    public int processExchange(SaleExchange exchange, Sale originalSale, int userId) {
        // Returns the exchange's generated id, or -1 when any step throws; no exception escapes,
        // so callers must check for that sentinel.
        Connection txConn = conn();
        try {
            // Turning auto-commit off groups every statement on txConn into one transaction; the
            // finally block turns it back on whether the method commits or rolls back.
            txConn.setAutoCommit(false);

            // 1. Generate exchange number
            String exNum = generateExchangeNumber();
            // The number is set on the model before any insert so the header row, movement reasons
            // and ledger descriptions below all carry the same value.
            exchange.setExchangeNumber(exNum);

            // 2. Calculate totals
            double returnedTotal = 0, newTotal = 0;
            // Subtotals are recomputed here and overwrite whatever the caller set; an item whose
            // type is neither RETURNED nor NEW gets a subtotal but counts toward neither total and
            // is never inserted below.
            for (SaleExchangeItem item : exchange.getItems()) {
                double sub = item.getQty() * item.getUnitPrice();
                item.setSubtotal(sub);
                if ("RETURNED".equals(item.getItemType())) returnedTotal += sub;
                else if ("NEW".equals(item.getItemType())) newTotal += sub;
            }
            exchange.setReturnedTotal(returnedTotal);
            exchange.setNewTotal(newTotal);
            // Positive means the customer owes more, negative means value goes back to the
            // customer. Example: returning 2 × 50 = 100 and taking 1 × 150 = 150 gives diff = 50.
            double diff = newTotal - returnedTotal;
            exchange.setDifference(diff);

            // 3. Save exchange header
            try (PreparedStatement ps = txConn.prepareStatement(
                "INSERT INTO sale_exchanges(original_sale_id, exchange_number, exchange_date, " +
                "reason, notes, returned_total, new_total, difference, amount_paid, payment_method, " +
                "processed_by) VALUES(?,?,datetime('now','localtime'),?,?,?,?,?,?,?,?)",
                Statement.RETURN_GENERATED_KEYS)) {
                // exchange_date is filled by SQLite's datetime('now','localtime') inside the
                // statement, so only the ten placeholders are bound.
                ps.setInt(1, originalSale.getId());
                ps.setString(2, exNum);
                ps.setString(3, exchange.getReason());
                ps.setString(4, exchange.getNotes());
                ps.setDouble(5, returnedTotal);
                ps.setDouble(6, newTotal);
                ps.setDouble(7, diff);
                ps.setDouble(8, exchange.getAmountPaid());
                ps.setString(9, exchange.getPaymentMethod());
                ps.setInt(10, userId);
                ps.executeUpdate();
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    // The generated key becomes the exchange id that every item row, stock
                    // movement and the return value refer to, which is why the header must be
                    // inserted before any of them.
                    if (keys.next()) exchange.setId(keys.getInt(1));
                }
            }

            // 4. Save returned items + return product to stock + record movement
            for (SaleExchangeItem item : exchange.getItems()) {
                // Returned items get their own pass ahead of the new-item pass, so all stock
                // coming back is booked before any stock goes out.
                if (!"RETURNED".equals(item.getItemType())) continue;
                try (PreparedStatement ps = txConn.prepareStatement(
                    "INSERT INTO sale_exchange_items(exchange_id, item_type, sale_item_id, " +
                    "product_id, product_name, unit, qty, unit_price, purchase_price, subtotal) " +
                    "VALUES(?,?,?,?,?,?,?,?,?,?)")) {
                    ps.setInt(1, exchange.getId());
                    ps.setString(2, "RETURNED");
                    // Returned rows keep their link to the original sale_items row;
                    // getExchangedQtyBySaleItem sums qty by this id to know how much of each line
                    // has already been returned.
                    ps.setInt(3, item.getSaleItemId());
                    ps.setInt(4, item.getProductId());
                    ps.setString(5, item.getProductName());
                    ps.setString(6, item.getUnit());
                    ps.setDouble(7, item.getQty());
                    ps.setDouble(8, item.getUnitPrice());
                    ps.setDouble(9, item.getPurchasePrice());
                    ps.setDouble(10, item.getSubtotal());
                    ps.executeUpdate();
                }
                // Return qty to product stock
                productDao.adjustStock(item.getProductId(), item.getQty());
                // Record IN movement in warehouse 1
                try (PreparedStatement ps = txConn.prepareStatement(
                    "INSERT INTO stock_movements(product_id, movement_type, quantity, reference_id, " +
                    "reference_type, reason, performed_by, warehouse_id) VALUES(?,?,?,?,?,?,?,1)")) {
                    ps.setInt(1, item.getProductId());
                    ps.setString(2, "IN");
                    ps.setDouble(3, item.getQty());
                    ps.setInt(4, exchange.getId());
                    ps.setString(5, "EXCHANGE");
                    ps.setString(6, "Exchange " + exNum + " \u2014 returned");
                    ps.setInt(7, userId);
                    ps.executeUpdate();
                }
                // Warehouse 1 here matches the warehouse_id hard-coded in the movement row just
                // inserted.
                new WarehouseDao().adjustWarehouseStock(
                    item.getProductId(), 1, item.getQty());
            }

            // 5. Save new items + deduct from stock
            for (SaleExchangeItem item : exchange.getItems()) {
                if (!"NEW".equals(item.getItemType())) continue;
                // Save to sale_exchange_items
                try (PreparedStatement ps = txConn.prepareStatement(
                    "INSERT INTO sale_exchange_items(exchange_id, item_type, sale_item_id, " +
                    "product_id, product_name, unit, qty, unit_price, purchase_price, subtotal) " +
                    "VALUES(?,?,?,?,?,?,?,?,?,?)")) {
                    ps.setInt(1, exchange.getId());
                    ps.setString(2, "NEW");
                    // New items have no originating sale line, so sale_item_id is stored as NULL,
                    // which also keeps them out of getExchangedQtyBySaleItem's sums.
                    ps.setNull(3, Types.INTEGER);
                    ps.setInt(4, item.getProductId());
                    ps.setString(5, item.getProductName());
                    ps.setString(6, item.getUnit());
                    ps.setDouble(7, item.getQty());
                    ps.setDouble(8, item.getUnitPrice());
                    ps.setDouble(9, item.getPurchasePrice());
                    ps.setDouble(10, item.getSubtotal());
                    ps.executeUpdate();
                }
                // Also add to sale_items of the original sale
                try (PreparedStatement ps = txConn.prepareStatement(
                    "INSERT INTO sale_items(sale_id, product_id, product_name, unit, qty, " +
                    "unit_price, discount_pct, subtotal, purchase_price) VALUES(?,?,?,?,?,?,0,?,?)")) {
                    // Appending to the original sale's items keeps its line list in step with the
                    // grand_total change in step 7; discount_pct is fixed at 0 in the SQL.
                    ps.setInt(1, originalSale.getId());
                    ps.setInt(2, item.getProductId());
                    ps.setString(3, item.getProductName());
                    ps.setString(4, item.getUnit());
                    ps.setDouble(5, item.getQty());
                    ps.setDouble(6, item.getUnitPrice());
                    ps.setDouble(7, item.getSubtotal());
                    ps.setDouble(8, item.getPurchasePrice());
                    ps.executeUpdate();
                }
                // Deduct from stock (or accept if below-stock allowed)
                if (item.isSoldBelowStock()) {
                    productDao.adjustStockAllowNegative(item.getProductId(), -item.getQty());
                } else {
                    productDao.adjustStock(item.getProductId(), -item.getQty());
                }
                // Record OUT movement in warehouse 1
                try (PreparedStatement ps = txConn.prepareStatement(
                    "INSERT INTO stock_movements(product_id, movement_type, quantity, reference_id, " +
                    "reference_type, reason, performed_by, warehouse_id) VALUES(?,?,?,?,?,?,?,1)")) {
                    ps.setInt(1, item.getProductId());
                    ps.setString(2, "OUT");
                    ps.setDouble(3, item.getQty());
                    ps.setInt(4, exchange.getId());
                    ps.setString(5, "EXCHANGE");
                    ps.setString(6, "Exchange " + exNum + " \u2014 new item");
                    ps.setInt(7, userId);
                    ps.executeUpdate();
                }
                new WarehouseDao().adjustWarehouseStock(
                    item.getProductId(), 1, -item.getQty());
            }

            // 6. Update sales.sold_below_stock if any new items were below stock
            boolean exchangeBelowStock = exchange.getItems().stream()
                    .anyMatch(it -> "NEW".equals(it.getItemType()) && it.isSoldBelowStock());
            if (exchangeBelowStock) {
                try (PreparedStatement ps = txConn.prepareStatement(
                        "UPDATE sales SET sold_below_stock=1 WHERE id=?")) {
                    ps.setInt(1, originalSale.getId());
                    ps.executeUpdate();
                }
            }

            // 7. Update original sale's grand_total and exchange fields
            try (PreparedStatement ps = txConn.prepareStatement(
                "UPDATE sales SET grand_total = grand_total + ?, total_exchanged = total_exchanged + ?, " +
                "subtotal = subtotal + ? WHERE id = ?")) {
                // Example: diff = 50 raises grand_total and subtotal by 50 and total_exchanged by
                // 50; diff = -30 lowers grand_total and subtotal by 30 but still raises
                // total_exchanged by 30.
                ps.setDouble(1, diff);                      // grand_total changes by difference
                ps.setDouble(2, Math.abs(diff));            // total_exchanged grows by the absolute difference
                ps.setDouble(3, newTotal - returnedTotal);  // subtotal adjusts by the net difference
                ps.setInt(4, originalSale.getId());
                ps.executeUpdate();
            }

            // 8. Update amount_paid in sales if payment was received
            if (exchange.getAmountPaid() > 0.005) {
                try (PreparedStatement ps = txConn.prepareStatement(
                    "UPDATE sales SET amount_paid = amount_paid + ? WHERE id = ?")) {
                    ps.setDouble(1, exchange.getAmountPaid());
                    ps.setInt(2, originalSale.getId());
                    ps.executeUpdate();
                }
            }

            // 9. Update customer credit ledger & balance (same transaction = atomic)
            int custId = originalSale.getCustomerId() != null ? originalSale.getCustomerId() : 0;
            if (custId > 0 && Math.abs(diff) > 0.005) {
                // If no customer row matches, the balance starts from 0 and the final UPDATE
                // changes no row, while the ledger inserts still run.
                double currentBalance = 0;
                try (PreparedStatement balPs = txConn.prepareStatement(
                        "SELECT credit_balance FROM customers WHERE id=?")) {
                    balPs.setInt(1, custId);
                    try (ResultSet balRs = balPs.executeQuery()) {
                        if (balRs.next()) currentBalance = balRs.getDouble(1);
                    }
                }
                if (diff > 0) {
                    // Customer owes more (new items cost > returned value) → SALE DR
                    double drBalance = currentBalance + diff;
                    try (PreparedStatement crPs = txConn.prepareStatement(
                            "INSERT INTO credit_transactions(customer_id, type, amount, balance_after, " +
                            "description, notes, invoice_number, created_by) VALUES(?, 'SALE', ?, ?, ?, ?, ?, ?)")) {
                        crPs.setInt(1, custId);
                        crPs.setDouble(2, diff);
                        crPs.setDouble(3, drBalance);
                        String desc = "DR - Exchange " + exNum + " (Sale " + originalSale.getSaleNumber() + ")";
                        crPs.setString(4, desc);
                        crPs.setString(5, desc);
                        crPs.setString(6, originalSale.getSaleNumber());
                        crPs.setInt(7, userId);
                        crPs.executeUpdate();
                    }
                    currentBalance = drBalance;
                    // If amount was paid during exchange, record CR entry
                    if (exchange.getAmountPaid() > 0.005) {
                        // Continuing the example, paying 30 writes a PAYMENT entry of -30 and
                        // leaves the balance at 220. A payment is entered in the ledger only in
                        // this diff > 0 branch.
                        double crBalance = currentBalance - exchange.getAmountPaid();
                        try (PreparedStatement crPs = txConn.prepareStatement(
                                "INSERT INTO credit_transactions(customer_id, type, amount, balance_after, " +
                                "description, notes, invoice_number, created_by) VALUES(?, 'PAYMENT', ?, ?, ?, ?, ?, ?)")) {
                            crPs.setInt(1, custId);
                            crPs.setDouble(2, -exchange.getAmountPaid());
                            crPs.setDouble(3, crBalance);
                            String desc = "CR - Exchange Payment " + exNum;
                            crPs.setString(4, desc);
                            crPs.setString(5, desc);
                            crPs.setString(6, originalSale.getSaleNumber());
                            crPs.setInt(7, userId);
                            crPs.executeUpdate();
                        }
                        currentBalance = crBalance;
                    }
                } else {
                    // diff < 0: customer returned more goods than new ones → CR (credit back)
                    double newBalance = currentBalance + diff; // diff is negative
                    try (PreparedStatement crPs = txConn.prepareStatement(
                            "INSERT INTO credit_transactions(customer_id, type, amount, balance_after, " +
                            "description, notes, invoice_number, created_by) VALUES(?, 'PAYMENT', ?, ?, ?, ?, ?, ?)")) {
                        crPs.setInt(1, custId);
                        crPs.setDouble(2, diff);
                        crPs.setDouble(3, newBalance);
                        String desc = "CR - Exchange " + exNum + " (Sale " + originalSale.getSaleNumber() + ")";
                        crPs.setString(4, desc);
                        crPs.setString(5, desc);
                        crPs.setString(6, originalSale.getSaleNumber());
                        crPs.setInt(7, userId);
                        crPs.executeUpdate();
                    }
                    currentBalance = newBalance;
                }
                // Sync customers.credit_balance with the final calculated balance
                try (PreparedStatement updPs = txConn.prepareStatement(
                        "UPDATE customers SET credit_balance=? WHERE id=?")) {
                    // The balance is written as the value computed in Java rather than incremented
                    // in SQL, so it depends on the SELECT above having read the current value
                    // inside this transaction.
                    updPs.setDouble(1, currentBalance);
                    updPs.setInt(2, custId);
                    updPs.executeUpdate();
                }
                // currentBalance is reassigned, so it is not effectively final and cannot be
                // captured by the lambda; this copy can. The supplier builds the message only when
                // FINE is enabled.
                final double logBalance = currentBalance;
                LOG.fine(() -> "[SaleExchangeDao] Ledger updated: custId=" + custId + " diff=" + diff + " newBalance=" + logBalance);
            }

            txConn.commit();
            return exchange.getId();

        } catch (Exception e) {
            // A failing rollback is swallowed so the original exception is the one that gets
            // logged.
            try { txConn.rollback(); } catch (Exception re) { /* rollback error */ }
            LOG.log(Level.SEVERE, "Failed to process sale exchange", e);
            return -1;
        } finally {
            // Leaving auto-commit off would keep later statements on this same connection inside
            // an open transaction.
            try { txConn.setAutoCommit(true); } catch (Exception e) { /* auto-commit error */ }
        }
    }

    // ── Find exchanges for a sale ─────────────────────────────────────────────
    public List<SaleExchange> findBySaleId(int saleId) {
        // On error the method returns an empty or partly filled list instead of throwing.
        List<SaleExchange> list = new ArrayList<>();
        // The LEFT JOIN keeps exchanges whose processed_by matches no user, giving them a null
        // processed_name; rows come newest id first.
        try (PreparedStatement ps = conn().prepareStatement(
            "SELECT ex.*, u.full_name AS processed_name FROM sale_exchanges ex " +
            "LEFT JOIN users u ON ex.processed_by = u.id " +
            "WHERE ex.original_sale_id = ? ORDER BY ex.id DESC")) {
            ps.setInt(1, saleId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    SaleExchange ex = mapExchange(rs);
                    // Items are loaded with one extra query per exchange.
                    ex.setItems(findExchangeItems(ex.getId()));
                    list.add(ex);
                }
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to find exchanges for sale: " + saleId, e);
        }
        return list;
    }

    // ── Get already-exchanged qty per sale_item_id ────────────────────────────
    public Map<Integer, Double> getExchangedQtyBySaleItem(int saleId) {
        // Sale items with no returned quantity have no key in the map, so callers should treat a
        // missing key as 0.
        Map<Integer, Double> map = new HashMap<>();
        // Only RETURNED rows are summed, across every exchange of the sale. Example: returning 1
        // and then 2 of the same line in two exchanges maps that sale_item_id to 3.
        try (PreparedStatement ps = conn().prepareStatement(
            "SELECT ei.sale_item_id, SUM(ei.qty) AS total_exchanged " +
            "FROM sale_exchange_items ei " +
            "JOIN sale_exchanges ex ON ei.exchange_id = ex.id " +
            "WHERE ex.original_sale_id = ? AND ei.item_type = 'RETURNED' " +
            "GROUP BY ei.sale_item_id")) {
            ps.setInt(1, saleId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    map.put(rs.getInt("sale_item_id"), rs.getDouble("total_exchanged"));
                }
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to get exchanged qty by sale item for sale: " + saleId, e);
        }
        return map;
    }

    // ── Private helpers ───────────────────────────────────────────────────────
    private List<SaleExchangeItem> findExchangeItems(int exchangeId) {
        List<SaleExchangeItem> list = new ArrayList<>();
        // Ordering by item_type puts NEW rows before RETURNED rows alphabetically, then by
        // insertion id.
        try (PreparedStatement ps = conn().prepareStatement(
            "SELECT * FROM sale_exchange_items WHERE exchange_id = ? ORDER BY item_type, id")) {
            ps.setInt(1, exchangeId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) list.add(mapExchangeItem(rs));
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to find exchange items for exchange: " + exchangeId, e);
        }
        return list;
    }

    private String generateExchangeNumber() {
        // The date part comes from the JVM clock, while the count below uses SQLite's local date.
        String date = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        // Counts exchanges already stored for today and adds one; it runs before the header
        // insert, so the new exchange is not yet counted. With three earlier exchanges today the
        // result is EX-<yyyyMMdd>-0004, and %04d simply grows wider past 9999.
        try (PreparedStatement ps = conn().prepareStatement(
            "SELECT COUNT(*)+1 FROM sale_exchanges WHERE date(exchange_date) = date('now','localtime')");
             ResultSet rs = ps.executeQuery()) {
            int n = rs.next() ? rs.getInt(1) : 1;
            return String.format("EX-%s-%04d", date, n);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to generate exchange number", e);
            // The fallback lets processExchange carry on with a timestamp-based number instead of
            // failing the exchange.
            return "EX-" + System.currentTimeMillis();
        }
    }

    /**
     * The single-column try blocks let a missing or unreadable column leave that field at its
     * default instead of failing the whole row; processed_name exists only in findBySaleId's
     * joined query.
     */
    private SaleExchange mapExchange(ResultSet rs) throws SQLException {
        SaleExchange ex = new SaleExchange();
        ex.setId(rs.getInt("id"));
        ex.setOriginalSaleId(rs.getInt("original_sale_id"));
        try { ex.setExchangeNumber(rs.getString("exchange_number")); } catch (Exception e) { }
        ex.setExchangeDate(rs.getString("exchange_date"));
        try { ex.setReason(rs.getString("reason")); } catch (Exception e) { }
        try { ex.setNotes(rs.getString("notes")); } catch (Exception e) { }
        ex.setReturnedTotal(rs.getDouble("returned_total"));
        ex.setNewTotal(rs.getDouble("new_total"));
        ex.setDifference(rs.getDouble("difference"));
        ex.setAmountPaid(rs.getDouble("amount_paid"));
        try { ex.setPaymentMethod(rs.getString("payment_method")); } catch (Exception e) { }
        ex.setProcessedBy(rs.getInt("processed_by"));
        try { ex.setProcessedByName(rs.getString("processed_name")); } catch (Exception e) { }
        return ex;
    }

    private SaleExchangeItem mapExchangeItem(ResultSet rs) throws SQLException {
        SaleExchangeItem i = new SaleExchangeItem();
        i.setId(rs.getInt("id"));
        i.setExchangeId(rs.getInt("exchange_id"));
        i.setItemType(rs.getString("item_type"));
        // getInt returns 0 for SQL NULL, so NEW items, stored with a NULL sale_item_id, come back
        // with 0.
        try { i.setSaleItemId(rs.getInt("sale_item_id")); } catch (Exception e) { }
        i.setProductId(rs.getInt("product_id"));
        i.setProductName(rs.getString("product_name"));
        try { i.setUnit(rs.getString("unit")); } catch (Exception e) { }
        i.setQty(rs.getDouble("qty"));
        i.setUnitPrice(rs.getDouble("unit_price"));
        try { i.setPurchasePrice(rs.getDouble("purchase_price")); } catch (Exception e) { }
        i.setSubtotal(rs.getDouble("subtotal"));
        return i;
    }
}
