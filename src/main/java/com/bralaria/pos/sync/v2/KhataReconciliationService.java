package com.bralaria.pos.sync.v2;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Khata reconciliation.
 *
 * <p>Walks {@code credit_transactions} (customer khata) and
 * {@code supplier_ledger} (supplier khata) per parent and
 * re-computes {@code balance_after} chains via window function. Also
 * re-derives {@code customers.credit_balance} and
 * {@code suppliers.ledger_balance} from the ledger sum when the
 * cached column has drifted.
 *
 * <p><b>Idempotent.</b> Re-runs produce zero changes when the chain
 * is already consistent.
 *
 * <p><b>Window-function compatibility:</b> requires SQLite 3.25+ for
 * {@code SUM(...) OVER (...)}.
 */
public final class KhataReconciliationService {

    private static final Logger LOG = Logger.getLogger(KhataReconciliationService.class.getName());

    private final Connection sqlite;

    public KhataReconciliationService(Connection sqlite) {
        // Accepts only a connection that SyncConnections allows for sync work.
        this.sqlite = SyncConnections.requireSyncConnection(sqlite);
    }

    /**
     * Run a full reconciliation pass in a single transaction; rolls back
     * on failure and restores the previous auto-commit mode.
     */
    public ReconcileResult reconcileAll() {
        long start = System.currentTimeMillis();
        int custRowsFixed = 0, supRowsFixed = 0;
        int custBalancesSet = 0, supBalancesSet = 0;
        boolean wasAutoCommit;
        try {
            wasAutoCommit = sqlite.getAutoCommit();
        } catch (SQLException e) {
            // Failing to read the auto-commit mode aborts before any change.
            return ReconcileResult.failure(e.getMessage());
        }
        try {
            sqlite.setAutoCommit(false);
            // Ledger chains are fixed before parent balances; the parent balances depend only on
            // amounts, so the order affects logging, not results.
            custRowsFixed = recomputeChain("credit_transactions", "customer_id");
            custBalancesSet = recomputeParentBalance("customers", "credit_balance",
                    "credit_transactions", "customer_id");
            supRowsFixed = recomputeChain("supplier_ledger", "supplier_id");
            supBalancesSet = recomputeParentBalance("suppliers", "ledger_balance",
                    "supplier_ledger", "supplier_id");
            sqlite.commit();
            long elapsed = System.currentTimeMillis() - start;
            int rows = custRowsFixed + supRowsFixed;
            int balances = custBalancesSet + supBalancesSet;
            if (rows > 0 || balances > 0) {
                LOG.info("Khata reconcile: " + rows + " ledger row(s) corrected, "
                        + balances + " parent balance(s) updated, " + elapsed + "ms");
            } else {
                LOG.fine("Khata reconcile: no changes needed (" + elapsed + "ms)");
            }
            return ReconcileResult.success(custRowsFixed, supRowsFixed,
                    custBalancesSet, supBalancesSet);
        } catch (Exception e) {
            try { sqlite.rollback(); } catch (Exception ignored) {}
            LOG.log(Level.WARNING, "Khata reconcile failed: " + e.getMessage(), e);
            return ReconcileResult.failure(e.getMessage());
        } finally {
            // Restores the caller's mode whether the pass committed or rolled back.
            try { sqlite.setAutoCommit(wasAutoCommit); } catch (Exception ignored) {}
        }
    }

    /**
     * Walks one ledger table and recomputes balance_after values for any
     * row whose cached value doesn't match the expected running sum.
     * Returns the number of rows that were UPDATEd.
     */
    /* ── Pass 1 ─────────────────────────────────────────────── */

    int recomputeChain(String ledgerTable, String parentFkCol) throws SQLException {
        // Window function:
        //   SUM(amount) OVER (PARTITION BY parent_fk ORDER BY transaction_date ASC, id ASC)
        // computes the running sum within each parent's chain in
        // chronological order, with id as tie-breaker. We then UPDATE rows
        // whose cached balance_after differs from the computed value,
        // using a correlated subquery.
        String sql =
                "WITH chain AS ( "
                        + "  SELECT id, "
                        + "    SUM(amount) OVER ( "
                        + "      PARTITION BY " + parentFkCol + " "
                        + "      ORDER BY transaction_date ASC, id ASC "
                        + "    ) AS expected "
                        + "  FROM " + ledgerTable + " "
                        + ") "
                        + "UPDATE " + ledgerTable + " "
                        + "SET balance_after = (SELECT expected FROM chain WHERE chain.id = " + ledgerTable + ".id) "
                        + "WHERE COALESCE(balance_after, 0) != ( "
                        + "  SELECT expected FROM chain WHERE chain.id = " + ledgerTable + ".id "
                        + ")";
        try (Statement st = sqlite.createStatement()) {
            return st.executeUpdate(sql);
        }
    }

    /* ── Pass 2 ─────────────────────────────────────────────── */

    int recomputeParentBalance(String parentTable, String balanceCol,
                                       String ledgerTable, String parentFkCol) throws SQLException {
        // Equivalent to: UPDATE parent SET balance = (SELECT SUM(amount) FROM ledger WHERE fk = parent.id)
        // for parents whose cached balance differs from the live sum.
        String sql =
                "UPDATE " + parentTable + " "
                        + "SET " + balanceCol + " = ( "
                        + "  SELECT COALESCE(SUM(amount), 0) FROM " + ledgerTable
                        + " WHERE " + parentFkCol + " = " + parentTable + ".id "
                        + ") "
                        + "WHERE COALESCE(" + balanceCol + ", 0) != ( "
                        + "  SELECT COALESCE(SUM(amount), 0) FROM " + ledgerTable
                        + " WHERE " + parentFkCol + " = " + parentTable + ".id "
                        + ")";
        try (Statement st = sqlite.createStatement()) {
            return st.executeUpdate(sql);
        }
    }

    /* ── R-E-S-U-L-T ─────────────────────────────────────────── */

    public record ReconcileResult(
            boolean success,
            int customerRowsFixed,
            int supplierRowsFixed,
            int customerBalancesUpdated,
            int supplierBalancesUpdated,
            String errorMessage) {

        public static ReconcileResult success(int custRows, int suppRows,
                                              int custBal, int suppBal) {
            return new ReconcileResult(true, custRows, suppRows, custBal, suppBal, null);
        }
        public static ReconcileResult failure(String msg) {
            // On failure all counts are 0 even if some passes ran, since the work was rolled back.
            return new ReconcileResult(false, 0, 0, 0, 0, msg);
        }

        public int totalRowsFixed() { return customerRowsFixed + supplierRowsFixed; }
        public int totalBalancesUpdated() { return customerBalancesUpdated + supplierBalancesUpdated; }
    }
}
