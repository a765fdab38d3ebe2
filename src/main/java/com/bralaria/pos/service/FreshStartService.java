package com.bralaria.pos.service;

import com.bralaria.pos.ai.admin.AdminAuditService;
import com.bralaria.pos.dao.DatabaseManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wipes transactional data so the shopkeeper can start from a clean
 * slate.
 *
 * <h3>Always cleared</h3>
 * <ul>
 *   <li>Every table in {@code TRANSACTION_TABLES} (sales, returns,
 *       exchanges, orders, purchases, ledgers, credit transactions,
 *       installments, expenses, stock movements / transfers, stock
 *       alerts).</li>
 *   <li>{@code customers.credit_balance} and
 *       {@code suppliers.ledger_balance} are zeroed.</li>
 * </ul>
 *
 * <h3>Opening stock is always rebased</h3>
 * After the wipe, {@code products.opening_stock = stock_qty} and
 * {@code warehouse_stock.opening_qty = quantity} for every row where the
 * opening value is set, so the current stock becomes the new 0-point.
 *
 * <h3>Only when {@code resetStock=true}</h3>
 * <ul>
 *   <li>{@code DELETE FROM product_batches}</li>
 *   <li>{@code UPDATE products SET stock_qty=0}</li>
 *   <li>{@code DELETE FROM warehouse_stock}</li>
 * </ul>
 *
 * <h3>Only when {@code deleteParties=true}</h3>
 * <ul>
 *   <li>{@code DELETE FROM customers} — every row.</li>
 *   <li>{@code DELETE FROM suppliers} — every row. When stock is kept,
 *       {@code product_batches.supplier_id} is set to NULL first.</li>
 * </ul>
 *
 * <p>The whole wipe runs inside a single transaction.</p>
 */
public class FreshStartService {

    private static final Logger LOG = Logger.getLogger(FreshStartService.class.getName());

    /**
     * Order matters — children before parents. Each entry is a single,
     * simple DELETE.
     */
    private static final String[] TRANSACTION_TABLES = {
        "installment_payments",
        "installment_schedule",
        "installment_plans",
        "credit_transactions",
        "supplier_ledger",
        "sale_exchange_items",
        "sale_exchanges",
        "sale_return_items",
        "sale_returns",
        "sale_taxes",
        "sale_items",
        "sale_order_items",
        "sale_orders",
        "sales",
        "supplier_return_items",
        "supplier_returns",
        "purchase_order_items",
        "purchase_orders",
        "expenses",
        "stock_movements",
        "stock_transfers",
        "product_stock_alerts",
    };

    private Connection conn() {
        return DatabaseManager.getInstance().getConnection();
    }

    /** Non-zero row counts per transactional table, in table order. */
    public Map<String, Integer> preview() {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (String t : TRANSACTION_TABLES) {
            try (Statement st = conn().createStatement();
                 ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + t)) {
                // Tables that fail to count, such as ones not present in this database, are logged
                // and skipped, so preview may list fewer tables than exist.
                int n = rs.next() ? rs.getInt(1) : 0;
                if (n > 0) out.put(t, n);
            } catch (Exception e) {
                LOG.fine("preview: " + t + " — " + e.getMessage());
            }
        }
        return out;
    }

    /**
     * Writes a date-stamped VACUUM INTO backup file into {@code destDir}
     * and returns its path.
     *
     * <p>{@code destDir} is used as given; callers must make sure it
     * points where a backup may be written.</p>
     */
    public Path createSafetyBackup(Path destDir) throws Exception {
        Files.createDirectories(destDir);
        String stamp = LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
        Path dest = destDir.resolve("pre_fresh_start_" + stamp + ".db");
        // VACUUM INTO does not accept bound params; escape single quotes.
        String literal = dest.toAbsolutePath().toString().replace("'", "''");
        try (Statement st = conn().createStatement()) {
            st.execute("VACUUM INTO '" + literal + "'");
        }
        return dest;
    }

    /**
     * Summary of what the wipe did.
     *
     * @param rowsDeleted       total rows removed
     * @param stockReset        true iff product_batches were also cleared
     * @param partiesDeleted    true iff customers / suppliers were wiped
     */
    public record Result(int rowsDeleted, boolean stockReset, boolean partiesDeleted) {}

    /**
     * Delete every transactional table, zero balances, and optionally
     * wipe stock + parties. Always runs inside a single transaction so
     * a partial failure rolls back cleanly.
     *
     * @param resetStock    when true, also DELETE FROM product_batches,
     *                      zero products.stock_qty and DELETE FROM warehouse_stock
     * @param deleteParties when true, also DELETE FROM customers and
     *                      DELETE FROM suppliers
     * @param adminUser     who triggered the wipe (for the audit log)
     */
    public Result clearTransactions(boolean resetStock, boolean deleteParties, String adminUser) throws Exception {
        // Autocommit is turned off on the shared connection, so other users of it see the
        // transaction until commit or rollback.
        Connection tx = conn();
        int deleted = 0;
        try {
            tx.setAutoCommit(false);
            try (Statement st = tx.createStatement()) {
                // 1) Delete transactional child rows in dependency order.
                for (String t : TRANSACTION_TABLES) {
                    // Only DELETE results add to the count; the UPDATE steps change rows without
                    // counting them.
                    deleted += st.executeUpdate("DELETE FROM " + t);
                }

                // 2) Zero balance columns on the parties.
                st.executeUpdate("UPDATE customers SET credit_balance=0");
                st.executeUpdate("UPDATE suppliers SET ledger_balance=0");

                // 3) Stock reset (optional).
                if (resetStock) {
                    deleted += st.executeUpdate("DELETE FROM product_batches");
                    st.executeUpdate("UPDATE products SET stock_qty=0");
                    // Stock reset runs before the rebase below, so with resetStock the new opening
                    // stock becomes 0 and warehouse_stock is empty.
                    st.executeUpdate("DELETE FROM warehouse_stock");
                }

                // 3b) Always rebase opening stock to the current stock, so
                // the current quantities become the new starting point.
                st.executeUpdate("UPDATE products SET opening_stock = stock_qty WHERE opening_stock IS NOT NULL");
                // Rows whose opening value is NULL stay NULL; only rows that already have an
                // opening value are rebased.
                st.executeUpdate("UPDATE warehouse_stock SET opening_qty = quantity WHERE opening_qty IS NOT NULL");

                // 4) Optional party wipe.
                if (deleteParties) {
                    // 4a) Wipe customers themselves. Transactional refs
                    //     were removed in step 1.
                    deleted += st.executeUpdate("DELETE FROM customers");

                    // 4b) Wipe suppliers. product_batches isn't in
                    //     TRANSACTION_TABLES, so when stock isn't being
                    //     reset its supplier refs are nulled first.
                    if (!resetStock) {
                        // Without this, deleting suppliers could fail on batches that still point
                        // to them and roll back everything.
                        st.executeUpdate("UPDATE product_batches SET supplier_id=NULL");
                    }
                    deleted += st.executeUpdate("DELETE FROM suppliers");
                }
            }
            tx.commit();
        } catch (Exception e) {
            // Rollback errors are swallowed so the original exception is the one rethrown.
            try { tx.rollback(); } catch (Exception ignore) {}
            LOG.log(Level.SEVERE, "Fresh start failed — rolled back", e);
            throw e;
        } finally {
            // Autocommit is restored on both success and failure, so later users of the shared
            // connection are back in autocommit mode.
            try { tx.setAutoCommit(true); } catch (Exception ignore) {}
        }

        // Audit after commit so the entry records what actually happened.
        AdminAuditService.logAction(adminUser, "FRESH_START",
            "Cleared " + deleted + " transactional rows (resetStock=" + resetStock
            + ", deleteParties=" + deleteParties + ")");
        // The audit entry and log line appear only after a successful commit; a failed wipe
        // rethrows before reaching them.
        LOG.info("Fresh start by '" + adminUser + "': " + deleted + " rows cleared.");
        return new Result(deleted, resetStock, deleteParties);
    }
}
