package com.bralaria.pos.sync.v2;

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
 * Stock reconciliation engine.
 *
 * <h3>The invariant</h3>
 * {@code current_stock = opening_stock + SUM(signed stock_movements.quantity)}
 * for every product. This engine pulls {@code products.stock_qty} (and
 * {@code warehouse_stock.quantity}) back to that ground truth and logs
 * "oversold" signals into {@code _stock_reconciliation_queue}.
 *
 * <h3>Overdraft semantics</h3>
 * If {@code expected_qty < 0} after the fix, a sale went through as if the
 * shop had invisible stock. The engine records these in
 * {@code _stock_reconciliation_queue} (product_id, expected, actual, delta).
 */
public final class StockReconciliationService {

    private static final Logger LOG = Logger.getLogger(StockReconciliationService.class.getName());

    private final Connection sqlite;

    public StockReconciliationService(Connection sqlite) {
        this.sqlite = SyncConnections.requireSyncConnection(sqlite);
    }

    /**
     * Full reconcile pass. Returns a summary of the run. Wraps everything in a
     * single transaction so partial state never lands.
     */
    public ReconcileResult reconcileAll() {
        long start = System.currentTimeMillis();
        boolean wasAutoCommit;
        try {
            wasAutoCommit = sqlite.getAutoCommit();
        } catch (SQLException e) {
            return ReconcileResult.failure(e.getMessage());
        }
        try {
            sqlite.setAutoCommit(false);
            // Detection runs before the updates so each overdraft keeps the stored stock_qty as its
            // actual figure, all inside one transaction.
            List<Overdraft> overdrafts = detectOverdrafts();
            int adjusted = applyReconcile() + applyWarehouseReconcile();
            recordOverdrafts(overdrafts);
            sqlite.commit();
            long elapsed = System.currentTimeMillis() - start;
            if (adjusted > 0 || !overdrafts.isEmpty()) {
                LOG.info("Stock reconcile: " + adjusted + " product(s) corrected, "
                        + overdrafts.size() + " overdraft(s), " + elapsed + "ms");
            } else {
                LOG.fine("Stock reconcile: no changes needed (" + elapsed + "ms)");
            }
            return ReconcileResult.success(adjusted, overdrafts.size());
        } catch (Exception e) {
            // Rollback undoes both corrections and any queue rows, so a failed pass leaves stock
            // unchanged.
            try { sqlite.rollback(); } catch (Exception ignored) { /* best effort */ }
            LOG.log(Level.WARNING, "Stock reconcile failed: " + e.getMessage(), e);
            return ReconcileResult.failure(e.getMessage());
        } finally {
            // Restores the caller's mode, including when the transaction failed.
            try { sqlite.setAutoCommit(wasAutoCommit); } catch (Exception ignored) {}
        }
    }

    /**
     * Recompute {@code products.stock_qty} from
     * {@code products.opening_stock + SUM(signed stock_movements.quantity)}.
     * Returns the number of rows updated.
     */
    private static final String EXPECTED =
            "(products.opening_stock + COALESCE("
            + "(SELECT m.signed_sum FROM (" + signedSumByProductSelect() + ") m "
            + "WHERE m.product_id = products.id), 0))";

    int applyReconcile() throws SQLException {
        try (Statement st = sqlite.createStatement()) {
            return st.executeUpdate(
                    "UPDATE products SET stock_qty = " + EXPECTED + " "
                  + "WHERE opening_stock IS NOT NULL "
                  + "  AND ABS(COALESCE(stock_qty, 0) - " + EXPECTED + ") > 1e-9");
        }
    }

    /**
     * Per-warehouse counterpart. Recomputes
     *   {@code warehouse_stock.quantity} =
     *   {@code warehouse_stock.opening_qty} +
     *   {@code SUM(signed stock_movements.quantity WHERE warehouse_id = X)}
     * for every (product, warehouse) row that has non-NULL {@code opening_qty}.
     * Rows with NULL {@code opening_qty} are left alone (no ground truth to
     * anchor to).
     *
     * <p>Has no overdraft detection — this is just a drift correction.
     */
    private static final String EXPECTED_AT_WAREHOUSE =
            "(warehouse_stock.opening_qty + COALESCE("
            + "(SELECT m.signed_sum FROM (" + signedSumByWarehouseSelect() + ") m "
            + "WHERE m.product_id = warehouse_stock.product_id "
            + "AND m.warehouse_id = warehouse_stock.warehouse_id), 0))";

    int applyWarehouseReconcile() throws SQLException {
        try (Statement st = sqlite.createStatement()) {
            return st.executeUpdate(
                    "UPDATE warehouse_stock SET quantity = " + EXPECTED_AT_WAREHOUSE + " "
                  + "WHERE opening_qty IS NOT NULL "
                  + "  AND ABS(COALESCE(quantity, 0) - " + EXPECTED_AT_WAREHOUSE + ") > 1e-9");
        }
    }

    /**
     * Detect products whose RECOMPUTED stock is negative — i.e. a sale
     * walked out with stock the ledger never received.
     */
    List<Overdraft> detectOverdrafts() throws SQLException {
        List<Overdraft> out = new ArrayList<>();
        try (Statement st = sqlite.createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT id, stock_qty, " + EXPECTED + " AS expected "
                   + "FROM products "
                   + "WHERE opening_stock IS NOT NULL AND " + EXPECTED + " < 0")) {
            while (rs.next()) {
                out.add(new Overdraft(rs.getInt("id"),
                        rs.getDouble("expected"), rs.getDouble("stock_qty")));
            }
        }
        return out;
    }

    /**
     * Record each overdraft once per product. A new row is inserted only when
     * the product has no unresolved (resolved=0) row yet, so an open drift
     * doesn't flood the queue on every run.
     */
    void recordOverdrafts(List<Overdraft> overdrafts) throws SQLException {
        if (overdrafts.isEmpty()) return;
        try (PreparedStatement existing = sqlite.prepareStatement(
                     "SELECT 1 FROM _stock_reconciliation_queue "
                   + "WHERE product_id = ? AND resolved = 0 LIMIT 1");
             PreparedStatement ins = sqlite.prepareStatement(
                     "INSERT INTO _stock_reconciliation_queue "
                   + "(product_id, expected_qty, actual_qty, delta) "
                   + "VALUES(?,?,?,?)")) {
            for (Overdraft o : overdrafts) {
                existing.setInt(1, o.productId);
                try (ResultSet rs = existing.executeQuery()) {
                    // An open row stays as first recorded; later runs neither add a row nor
                    // refresh its figures until it is marked resolved.
                    if (rs.next()) continue; // already an open row → don't duplicate
                }
                ins.setInt(1, o.productId);
                ins.setDouble(2, o.expected);
                ins.setDouble(3, o.actual);
                ins.setDouble(4, o.expected - o.actual);
                ins.executeUpdate();
            }
        }
    }

    /**
     * Sign-aware movement sum grouped by product AND warehouse. Used by
     * {@link #applyWarehouseReconcile()} which anchors each warehouse's stock
     * to (opening_qty + its own movements).
     */
    static String signedSumByWarehouseSelect() {
        // Derived by text replacement, so any change to the grouping or SELECT wording in
        // signedSumByProductSelect must keep these exact substrings or the warehouse query
        // silently stays per-product.
        return signedSumByProductSelect()
                .replace("SELECT product_id, SUM(",
                         "SELECT product_id, warehouse_id, SUM(")
                .replace("GROUP BY product_id",
                         "GROUP BY product_id, warehouse_id");
    }

    /**
     * Sign-aware sum of every stock movement for a product, by type.
     * Added: IN, RETURN, TRANSFER_IN, ADJUSTMENT (taken as stored, so its sign
     * comes from the stored quantity).
     * Subtracted: OUT, TRANSFER_OUT. Other types count as 0.
     */
    static String signedSumByProductSelect() {
        return "SELECT product_id, SUM( "
             + "  CASE movement_type "
             + "    WHEN 'IN'             THEN  quantity "
             + "    WHEN 'RETURN'         THEN  quantity "
             + "    WHEN 'TRANSFER_IN'    THEN  quantity "
             + "    WHEN 'OUT'            THEN -quantity "
             + "    WHEN 'TRANSFER_OUT'   THEN -quantity "
             + "    WHEN 'ADJUSTMENT'     THEN  quantity "   // sign carried by the stored quantity
             + "    ELSE 0 END "
             + ") AS signed_sum "
             + "FROM stock_movements "
             + "GROUP BY product_id";
    }

    // ── Value types ──────────────────────────────────────────────────────

    public record ReconcileResult(boolean success, int productsAdjusted,
                                  int overdraftsDetected, String errorMessage) {
        public static ReconcileResult success(int adjusted, int overdrafts) {
            return new ReconcileResult(true, adjusted, overdrafts, null);
        }
        public static ReconcileResult failure(String msg) {
            return new ReconcileResult(false, 0, 0, msg);
        }
    }

    record Overdraft(int productId, double expected, double actual) {}
}
