/*
 * Stores and reads point-of-sale sales, their line items and the related stock, ledger and tax
 * rows in SQLite. saveSale and voidSale each run one manual transaction on the connection from
 * DatabaseManager. Within it they write sale rows and item rows, adjust stock through ProductDao
 * and recordMovement, and post customer credit entries. The list finders add WHERE, JOIN and
 * paging clauses to SALE_SELECT and turn rows into Sale objects with mapSale, while the count and
 * aggregate methods repeat the same filters so their totals line up with the pages. The finders
 * pick their date column through saleDateExpr; the report queries write the sell-date fallback
 * inline. Read methods log failures and return an empty list, zero, null or a zeroed result
 * instead of throwing.
 */
package com.bralaria.pos.dao;

import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.exception.PersistenceException;
import com.bralaria.pos.exception.ValidationException;
import com.bralaria.pos.model.Sale;
import com.bralaria.pos.model.SaleItem;
import com.bralaria.pos.util.CurrencyUtil;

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

/**
 * Keeps no per-sale state between calls; the only instance field is a ProductDao used for stock
 * changes, and each public method fetches the connection anew through conn().
 */
public class SaleDao {

    /**
     * SEVERE entries carry the exception for each failure the public methods swallow, and FINE
     * entries trace the ledger amounts written by saveSale and voidSale.
     */
    private static final Logger LOG = Logger.getLogger(SaleDao.class.getName());

    /**
     * Asks the DatabaseManager singleton for its connection on every call. saveSale and voidSale
     * keep the returned reference so that commit, rollback and the auto-commit reset act on it.
     * Helpers such as recordMovement and generateSaleNumber call conn() again, so they share the
     * open transaction only when the manager hands back that same connection.
     */
    private Connection conn() {
        return DatabaseManager.getInstance().getConnection();
    }

    // ProductDao instance for stock adjustments
    private final ProductDao productDao = new ProductDao();

    // Column list shared between all sale-select queries
    private static final String SALE_SELECT = "SELECT s.*, " +
        "COALESCE(c.name, s.customer_name) AS cust_name, " +
        "u.username AS served_name, " +
        // Rolled-up summary columns for list pages
        "COALESCE((SELECT SUM(si2.qty) FROM sale_items si2 WHERE si2.sale_id=s.id),0) AS total_qty, " +
        "COALESCE((SELECT GROUP_CONCAT(DISTINCT si2.unit) FROM sale_items si2 " +
        "WHERE si2.sale_id=s.id),'') AS units_summary, " +
        "COALESCE((SELECT GROUP_CONCAT(CAST(CAST(si2.unit_price AS INTEGER) AS TEXT)) FROM sale_items si2 " +
        "WHERE si2.sale_id=s.id),'') AS price_summary, " +
        // Pending advance items count
        "COALESCE((SELECT COUNT(*) FROM sale_items si3 " +
        "WHERE si3.sale_id=s.id AND si3.is_advance=1 AND si3.fulfillment_status='PENDING'),0) AS pending_advance_count " +
        "FROM sales s LEFT JOIN customers c ON s.customer_id=c.id " +
        "LEFT JOIN users u ON s.served_by=u.id ";

    /**
     * Saves the sale header, its items, stock changes, tax lines and, for a linked customer, the
     * ledger entries in one transaction on the shared connection. Returns the new sale id, or -1
     * after a rollback if any step throws. The sale number and id are written back into the
     * passed Sale, and status is always stored as COMPLETED.
     */
    public int saveSale(Sale sale) {
        // This one reference is used for commit on success, rollback in the catch and the
        // auto-commit reset in finally, so all three act on the connection the transaction began
        // on.
        Connection conn = conn();
        try {
            // With auto-commit off, the statements below stay pending until commit or rollback.
            // The finally block switches auto-commit back on even after a failure, so later
            // callers of the shared connection are not left inside an open transaction.
            conn.setAutoCommit(false);
            // The number is generated before the insert and written into the Sale at once, so the
            // ledger descriptions below and the caller see the same value. If the save fails
            // afterwards, the Sale still holds this number although no row carries it.
            String saleNum = generateSaleNumber();
            sale.setSaleNumber(saleNum);
            // RETURN_GENERATED_KEYS is needed because the item rows, flag updates, movements,
            // ledger entries and tax lines all refer to the new id read back from the key set.
            try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO sales(sale_number,customer_id,subtotal,discount_pct,discount_flat," +
                "tax_pct,tax_amount,grand_total,amount_paid,change_returned,payment_method," +
                "status,served_by,notes,sell_date,payment_channel,payment_channel_detail,customer_name) " +
                "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", // 18 params
                Statement.RETURN_GENERATED_KEYS)) {
                // Placeholders are bound by position, so each index must match the column order in
                // the INSERT list above; for example, index 12 is status and 13 is served_by.
                ps.setString(1, saleNum);
                // customer_id is NULL for walk-in sales. The CUSTOMER and NON_CUSTOMER filters and
                // the ledger branch further down test for that NULL.
                if (sale.getCustomerId() != null) ps.setInt(2, sale.getCustomerId());
                else ps.setNull(2, Types.INTEGER);
                // Money values are stored as the doubles the caller computed; this method does not
                // recompute subtotal, tax or grand total from the items.
                ps.setDouble(3, sale.getSubtotal());
                ps.setDouble(4, sale.getDiscountPct());
                ps.setDouble(5, sale.getDiscountFlat());
                ps.setDouble(6, sale.getTaxPct());
                ps.setDouble(7, sale.getTaxAmount());
                ps.setDouble(8, sale.getGrandTotal());
                ps.setDouble(9, sale.getAmountPaid());
                ps.setDouble(10, sale.getChangeReturned());
                ps.setString(11, sale.getPaymentMethod());
                ps.setString(12, "COMPLETED");  // always COMPLETED
                // A served-by value of 0 or less is stored as NULL, so the users join yields no
                // served_name; mapSale later reads that NULL back as 0.
                if (sale.getServedBy() > 0) ps.setInt(13, sale.getServedBy());
                else ps.setNull(13, Types.INTEGER);
                ps.setString(14, sale.getNotes());
                // sell_date is the date printed on the bill and may differ from the system
                // sale_date. The finders fall back to sale_date only when this value is NULL.
                ps.setString(15, sale.getSellDate());
                ps.setString(16, sale.getPaymentChannel());
                ps.setString(17, sale.getPaymentChannelDetail());
                ps.setString(18, sale.getCustomerName()); // persist customer name snapshot
                // The insert runs before the key is read; if it throws, control goes straight to
                // the catch and nothing that follows is attempted.
                ps.executeUpdate();
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    // If no key comes back, the id keeps whatever value the Sale already had, and
                    // the item inserts below use that value.
                    if (keys.next()) sale.setId(keys.getInt(1));
                }
            }
            // Items are handled in list order, and each one inserts its row, adjusts stock and
            // records a movement before the next begins. An exception on any item therefore rolls
            // back the items already written as well. An empty item list still saves the header
            // and the ledger entries.
            for (SaleItem item : sale.getItems()) {
                // Determine purchase_price: use item's value if set, else fall back to product's current price
                double purchasePrice = item.getPurchasePrice();
                // Only a zero or negative price triggers the lookup. If the product row is
                // missing, the item's own value is kept. Example: an item with purchase price 0
                // for a product costing 45 stores 45 on the line.
                if (purchasePrice <= 0) {
                    try (PreparedStatement pp = conn.prepareStatement(
                            "SELECT purchase_price FROM products WHERE id=?")) {
                        pp.setInt(1, item.getProductId());
                        try (ResultSet prs = pp.executeQuery()) {
                            // A product id with no row leaves purchasePrice unchanged rather than
                            // failing the sale.
                            if (prs.next()) purchasePrice = prs.getDouble(1);
                        }
                    }
                }

                // The fifteen placeholders match the column list in order; a line stored with
                // purchase price 0 can later be backfilled by fulfillAdvanceItem.
                try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO sale_items(sale_id,product_id,product_name,unit,qty,unit_price," +
                    "discount_pct,discount_flat,mrp_at_sale,subtotal,purchase_price,is_advance,fulfillment_status," +
                    "unit_id,conversion_factor) " +
                    "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
                    // The id read from the generated keys links each line to its header.
                    ps.setInt(1, sale.getId());
                    ps.setInt(2, item.getProductId());
                    ps.setString(3, item.getProductName());
                    ps.setString(4, item.getUnit());
                    // qty is stored in the unit the line was sold in. The stock change below uses
                    // getBaseQty instead, and the stored conversion_factor lets reports turn qty
                    // back into base units.
                    ps.setDouble(5, item.getQty());
                    ps.setDouble(6, item.getUnitPrice());
                    ps.setDouble(7, item.getDiscountPct());
                    ps.setDouble(8, item.getDiscountFlat());
                    // A missing MRP is stored as 0.0, and findItems turns any stored value of 0 or
                    // less back into null.
                    ps.setDouble(9, item.getMrpAtSale() != null ? item.getMrpAtSale() : 0.0);
                    ps.setDouble(10, item.getSubtotal());
                    ps.setDouble(11, purchasePrice);
                    // is_advance and fulfillment_status are set together. Advance lines start as
                    // PENDING, which SALE_SELECT's pending_advance_count and
                    // countPendingAdvanceSales look for, and every other line gets NA.
                    ps.setInt(12, item.isAdvance() ? 1 : 0);
                    ps.setString(13, item.isAdvance() ? "PENDING" : "NA");
                    if (item.getUnitId() != null) ps.setInt(14, item.getUnitId());
                    else ps.setNull(14, Types.INTEGER);
                    // A factor of 0 or less is stored as 1.0, the same default findItems applies
                    // when reading, so one sold unit counts as one base unit when the line has no
                    // conversion.
                    ps.setDouble(15, item.getConversionFactor() > 0 ? item.getConversionFactor() : 1.0);
                    ps.executeUpdate();
                }

                // Stock adjustment in base units; advance and below-stock items allow negative stock
                double baseQty = item.getBaseQty();
                // Only advance lines and below-stock lines use the variant that lets stock go
                // negative. Ordinary lines call adjustStock, and any exception it throws reaches
                // the catch below and rolls the whole sale back.
                if (item.isAdvance() || item.isSoldBelowStock()) {
                    // Advance sale OR below-stock override: allow negative — item will be fulfilled / stock corrected later
                    productDao.adjustStockAllowNegative(item.getProductId(), -baseQty);
                } else {
                    productDao.adjustStock(item.getProductId(), -baseQty);
                }
                // The movement is written with type OUT and the positive base quantity;
                // recordMovement negates the quantity only for the warehouse stock update.
                recordMovement(item.getProductId(), "OUT", baseQty, sale.getId(), "SALE");
            }

            // Update has_advance_items flag if any items are advance
            boolean hasAdvance = sale.getItems().stream().anyMatch(SaleItem::isAdvance);
            // The flag update runs after the items so that the sale id exists. The Sale object is
            // marked only when the update runs, so a sale with no advance lines keeps the column's
            // stored default.
            if (hasAdvance) {
                try (PreparedStatement ps = conn.prepareStatement(
                        "UPDATE sales SET has_advance_items=1 WHERE id=?")) {
                    ps.setInt(1, sale.getId());
                    ps.executeUpdate();
                }
                // Keeps the returned Sale in step with the stored flag, so the caller needs no
                // reload.
                sale.setHasAdvanceItems(true);
            }

            // Flag sale if any non-advance item was sold below stock level
            boolean soldBelowStock = sale.getItems().stream().anyMatch(it -> it.isSoldBelowStock() && !it.isAdvance());
            // Advance lines are left out of this check even when they are marked below stock.
            // Example: an advance line plus an ordinary line sold below stock sets both flags,
            // while a lone advance line marked below stock sets only has_advance_items.
            if (soldBelowStock) {
                try (PreparedStatement ps = conn.prepareStatement(
                        "UPDATE sales SET sold_below_stock=1 WHERE id=?")) {
                    ps.setInt(1, sale.getId());
                    ps.executeUpdate();
                }
                // Mirrors the stored sold_below_stock flag into the Sale object so the caller does
                // not have to reload it.
                sale.setSoldBelowStock(true);
            }

            // Create credit ledger entries using the recordCreditSale/recordPayment methods.
            // The full grand total is debited; the money actually received
            // (amount_paid - change_returned) is then credited back.
            if (sale.getCustomerId() != null) {
                // A new CreditDao is created for each save. It receives the served-by user, the
                // sale number and the sell date so that each ledger row can be traced back to this
                // bill.
                CreditDao creditDao = new CreditDao();
                int userId = sale.getServedBy();
                double total = sale.getGrandTotal();
                // Actual cash received from customer (amount_paid minus any change returned)
                double cashRecv = sale.getAmountPaid() - sale.getChangeReturned();
                String method = sale.getPaymentMethod();

                // The message is built inside a supplier lambda, so the string is only assembled
                // when FINE logging is enabled.
                LOG.fine(() -> "[SaleDao] Ledger entries for sale " + saleNum
                        + ": method=" + method
                        + " total=" + total
                        + " cashRecv=" + cashRecv
                        + " saleId=" + sale.getId()
                        + " custId=" + sale.getCustomerId());

                // Always record the full sale amount as a DEBIT (Dr) on the customer
                String drDesc = "DR - Sale " + saleNum + " (" + method + ")";
                creditDao.recordCreditSale(sale.getCustomerId(), sale.getId(), total, drDesc, saleNum, userId, sale.getSellDate());

                // If cash was received (non-zero), immediately credit (CR) the customer.
                // No cash received → skipped, full balance stays as debit.
                if (cashRecv > 0.005) { // use small threshold to handle floating point
                    String crDesc;
                    // A cash sale gets the short description. Every other method also shows the
                    // formatted amount received, which for a partial payment is less than the
                    // grand total.
                    if ("CASH".equals(method)) {
                        crDesc = "CR - Cash Sale " + saleNum;
                    } else {
                        crDesc = "CR - Cash Received " + saleNum
                                + " (" + CurrencyUtil.format(cashRecv) + " paid)";
                    }
                    // The payment is dated with the sell date, matching the debit posted just
                    // above, so both ledger rows fall on the same bill date.
                    creditDao.recordPayment(sale.getCustomerId(), cashRecv, crDesc, saleNum, userId, sale.getSellDate());
                }
            }

            // The tax lines come from the Sale as the caller built it and are stored against the
            // new id. getTaxBreakdown later sums these rows per tax name.
            new SaleTaxDao().insertAll(sale.getId(), sale.getTaxLines());
            // The commit happens only after the ledger entries and tax lines, so a failure in
            // either also undoes the stock changes and item rows.
            conn.commit();
            // Callers tell success from failure by comparing this generated id with the -1
            // returned from the catch.
            return sale.getId();
        } catch (Exception e) {
            // Rollback errors are ignored so that the original exception is the one logged. The
            // caller only receives -1 and never sees the cause.
            try { conn.rollback(); } catch (Exception e1) { /* ignore */ }
            LOG.log(Level.SEVERE, "Failed to save sale", e);
            return -1;
        } finally {
            try { conn.setAutoCommit(true); } catch (Exception e) { /* ignore */ }
        }
    }

    /**
     * Returns the newest sales first by id, using SALE_SELECT with no WHERE. Each row carries the
     * rolled-up quantity, unit, price summaries and pending advance count, but no line items. A
     * limit of 5 returns at most the five highest ids.
     */
    public List<Sale> findRecent(int limit) {
        List<Sale> list = new ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement(
                SALE_SELECT + "ORDER BY s.id DESC LIMIT ?")) {
            // The limit is bound as a parameter and passed to SQLite unchanged.
            ps.setInt(1, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) list.add(mapSale(rs));
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to find recent sales", e);
        }
        return list;
    }

    /**
     * Works like findRecent but keeps only sales whose served_by equals userId. Sales stored with
     * a NULL served_by never match.
     */
    public List<Sale> findRecentByUser(int userId, int limit) {
        List<Sale> list = new ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement(
                SALE_SELECT + "WHERE s.served_by=? ORDER BY s.id DESC LIMIT ?")) {
            ps.setInt(1, userId);
            ps.setInt(2, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) list.add(mapSale(rs));
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to find recent sales for user: " + userId, e);
        }
        return list;
    }

    /** Filters by sell_date (bill-book date), falling back to sale_date (system entry date). */
    public List<Sale> findByDateRange(String from, String to) {
        // Delegates with the SELL basis, so a sale matches on its sell date when set and on its
        // system date otherwise.
        return findByDateRange(from, to, "SELL");
    }

    /** Date-basis-aware overload: dateColumn "SELL" (default) or "CREATED". */
    public List<Sale> findByDateRange(String from, String to, String dateColumn) {
        // saleDateExpr returns one of two fixed expressions, so no caller text is concatenated
        // into the SQL; the range bounds themselves are bound as parameters.
        String col = saleDateExpr(dateColumn);
        List<Sale> list = new ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement(
                // date() strips the time portion so both datetime and
                // date-only stored values are compared correctly.
                // NULL sell_date falls back to sale_date via COALESCE.
                SALE_SELECT + "WHERE date(" + col + ") >= ? AND date(" + col + ") <= ? ORDER BY s.id DESC")) {
            // The bounds are compared as text against date(), so they must use the yyyy-MM-dd
            // form. Both ends are inclusive: passing the same day for from and to returns that
            // day's sales.
            ps.setString(1, from);
            ps.setString(2, to);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) list.add(mapSale(rs));
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to find sales by date range", e);
        }
        return list;
    }

    /** Paginated variant — filters by sell_date (bill-book date). */
    public List<Sale> findByDateRange(String from, String to, int offset, int limit) {
        // Uses the same SELL default as the non-paginated overload.
        return findByDateRange(from, to, offset, limit, "SELL");
    }

    /** Date-basis-aware paginated overload. */
    public List<Sale> findByDateRange(String from, String to, int offset, int limit, String dateColumn) {
        String col = saleDateExpr(dateColumn);
        List<Sale> list = new ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement(
                SALE_SELECT + "WHERE date(" + col + ") >= ? AND date(" + col + ") <= ? " +
                "ORDER BY s.id DESC LIMIT ? OFFSET ?")) {
            ps.setString(1, from);
            ps.setString(2, to);
            // LIMIT is bound before OFFSET because that is their order in the SQL. An offset of 40
            // with a limit of 20 returns the third page of twenty sales.
            ps.setInt(3, limit);
            ps.setInt(4, offset);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) list.add(mapSale(rs));
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to find sales by date range (paginated)", e);
        }
        return list;
    }

    /** Returns sales that include a specific product, filtered by sell_date + product. Paginated. */
    public List<Sale> findByProduct(int productId, String from, String to, int offset, int limit) {
        return findByProduct(productId, from, to, offset, limit, "SELL");
    }

    /** Date-basis-aware overload. */
    public List<Sale> findByProduct(int productId, String from, String to, int offset, int limit, String dateColumn) {
        String col = saleDateExpr(dateColumn);
        List<Sale> list = new ArrayList<>();
        // The sale_items join only filters by product. The rest of each row still comes from
        // SALE_SELECT, whose summary subqueries cover every line of the sale, not only the lines
        // holding the product.
        try (PreparedStatement ps = conn().prepareStatement(
                SALE_SELECT +
                "INNER JOIN sale_items si ON si.sale_id=s.id " +
                "WHERE si.product_id=? AND date(" + col + ") >= ? AND date(" + col + ") <= ? " +
                "ORDER BY s.id DESC LIMIT ? OFFSET ?")) {
            // Parameters follow the SQL order: product, the two date bounds, then limit and
            // offset.
            ps.setInt(1, productId);
            ps.setString(2, from);
            ps.setString(3, to);
            ps.setInt(4, limit);
            ps.setInt(5, offset);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) list.add(mapSale(rs));
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to find sales by product", e);
        }
        return list;
    }

    /** Count of sales (by sell_date) that include a specific product. */
    public int countByProduct(int productId, String from, String to) {
        return countByProduct(productId, from, to, "SELL");
    }

    /** Date-basis-aware overload. */
    public int countByProduct(int productId, String from, String to, String dateColumn) {
        String col = saleDateExpr(dateColumn);
        // COUNT(DISTINCT s.id) counts a sale once even when several of its lines hold the product.
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT COUNT(DISTINCT s.id) FROM sales s " +
                "INNER JOIN sale_items si ON si.sale_id=s.id " +
                "WHERE si.product_id=? AND date(" + col + ") >= ? AND date(" + col + ") <= ?")) {
            ps.setInt(1, productId);
            ps.setString(2, from);
            ps.setString(3, to);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getInt(1);
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to count sales by product", e);
        }
        return 0;
    }

    public int countByDateRange(String from, String to) {
        return countByDateRange(from, to, "SELL");
    }

    /**
     * Date-basis-aware count. {@code dateColumn} = "SELL" (default) or "CREATED".
     * Uses date() wrapper so stored timestamps compare correctly against date-only bounds.
     */
    public int countByDateRange(String from, String to, String dateColumn) {
        // No-join query — strip the "s." alias prefix from the column expression
        String col = saleDateExpr(dateColumn).replace("s.", "");
        // The alias prefix is removed because this query reads sales without the s alias. Example:
        // COALESCE(s.sell_date, s.sale_date) becomes COALESCE(sell_date, sale_date), and
        // s.sale_date becomes sale_date.
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT COUNT(*) FROM sales WHERE date(" + col + ") >= ? AND date(" + col + ") <= ?")) {
            ps.setString(1, from);
            ps.setString(2, to);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getInt(1);
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to count sales by date range", e);
        }
        return 0;
    }

    /**
     * Filtered paginated fetch: INNER JOINs sale_items and products only when needed.
     * custType: "CUSTOMER" (linked only), "NON_CUSTOMER" (walk-in only), anything else = no filter.
     */
    public List<Sale> findFiltered(String from, String to, int categoryId, int productId,
                                   String custType, int offset, int limit, String dateColumn,
                                   int servedBy) {
        // A product, category or servedBy value of 0 or less adds no clause, and neither does any
        // custType other than the two keys. With every filter off, only the date range applies.
        String col = saleDateExpr(dateColumn);
        StringBuilder sql = new StringBuilder(SALE_SELECT);
        // Filtering by category also needs sale_items, because products are reached through each
        // line's product_id.
        boolean needSi = productId > 0 || categoryId > 0;
        if (needSi) sql.append("INNER JOIN sale_items si ON si.sale_id=s.id ");
        // The products join is added only for a category filter, so a product-only filter stays on
        // sale_items.
        if (categoryId > 0) sql.append("INNER JOIN products p ON si.product_id=p.id ");
        sql.append("WHERE date(").append(col).append(") >= ? AND date(").append(col).append(") <= ? ");
        if (productId > 0) sql.append("AND si.product_id=? ");
        if (categoryId > 0) sql.append("AND p.category_id=? ");
        // custType only adds a NULL test with no placeholder, so it has no effect on the parameter
        // order bound below.
        if ("CUSTOMER".equals(custType))
            sql.append("AND s.customer_id IS NOT NULL ");
        else if ("NON_CUSTOMER".equals(custType))
            sql.append("AND s.customer_id IS NULL ");
        if (servedBy > 0) sql.append("AND s.served_by=? ");
        // GROUP BY s.id folds the extra rows from the sale_items join back into one row per sale
        // before paging, so LIMIT and OFFSET count sales rather than lines.
        if (needSi) sql.append("GROUP BY s.id ");
        sql.append("ORDER BY s.id DESC LIMIT ? OFFSET ?");

        List<Sale> list = new ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement(sql.toString())) {
            // Values are bound in the same order the clauses were appended: dates, product,
            // category, served-by, then limit and offset. Adding a filter means adding its bind at
            // the matching point, or every later placeholder shifts.
            int idx = 1;
            ps.setString(idx++, from);
            ps.setString(idx++, to);
            if (productId > 0) ps.setInt(idx++, productId);
            if (categoryId > 0) ps.setInt(idx++, categoryId);
            if (servedBy > 0) ps.setInt(idx++, servedBy);
            ps.setInt(idx++, limit);
            // The final placeholder is OFFSET, so idx is not incremented after it.
            ps.setInt(idx, offset);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) list.add(mapSale(rs));
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed findFiltered", e);
        }
        return list;
    }

    /** Count variant of {@link #findFiltered}. Same filter logic, no row limit. */
    public int countFiltered(String from, String to, int categoryId, int productId,
                              String custType, String dateColumn, int servedBy) {
        String col = saleDateExpr(dateColumn);
        // COUNT(DISTINCT s.id) does the job of the GROUP BY used in findFiltered, so the count
        // matches the number of rows that findFiltered pages over.
        StringBuilder sql = new StringBuilder("SELECT COUNT(DISTINCT s.id) FROM sales s ");
        boolean needSi = productId > 0 || categoryId > 0;
        if (needSi) sql.append("INNER JOIN sale_items si ON si.sale_id=s.id ");
        if (categoryId > 0) sql.append("INNER JOIN products p ON si.product_id=p.id ");
        sql.append("WHERE date(").append(col).append(") >= ? AND date(").append(col).append(") <= ? ");
        if (productId > 0) sql.append("AND si.product_id=? ");
        if (categoryId > 0) sql.append("AND p.category_id=? ");
        if ("CUSTOMER".equals(custType))
            sql.append("AND s.customer_id IS NOT NULL ");
        else if ("NON_CUSTOMER".equals(custType))
            sql.append("AND s.customer_id IS NULL ");
        if (servedBy > 0) sql.append("AND s.served_by=? ");
        // Binding follows the same order as in findFiltered, minus limit and offset.
        try (PreparedStatement ps = conn().prepareStatement(sql.toString())) {
            int idx = 1;
            ps.setString(idx++, from);
            ps.setString(idx++, to);
            if (productId > 0)  ps.setInt(idx++, productId);
            if (categoryId > 0) ps.setInt(idx++, categoryId);
            if (servedBy > 0) ps.setInt(idx++, servedBy);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getInt(1);
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed countFiltered", e);
        }
        return 0;
    }

    /** Returns ALL matching sales (no row limit). */
    public List<Sale> findFilteredAll(String from, String to, int categoryId, int productId,
                                      String custType, String dateColumn, int servedBy) {
        String col = saleDateExpr(dateColumn);
        // Builds the same SQL as findFiltered without LIMIT and OFFSET, so the whole filtered set
        // is loaded into memory; countFiltered gives its size without fetching the rows.
        StringBuilder sql = new StringBuilder(SALE_SELECT);
        boolean needSi = productId > 0 || categoryId > 0;
        if (needSi) sql.append("INNER JOIN sale_items si ON si.sale_id=s.id ");
        if (categoryId > 0) sql.append("INNER JOIN products p ON si.product_id=p.id ");
        sql.append("WHERE date(").append(col).append(") >= ? AND date(").append(col).append(") <= ? ");
        if (productId > 0) sql.append("AND si.product_id=? ");
        if (categoryId > 0) sql.append("AND p.category_id=? ");
        if ("CUSTOMER".equals(custType))
            sql.append("AND s.customer_id IS NOT NULL ");
        else if ("NON_CUSTOMER".equals(custType))
            sql.append("AND s.customer_id IS NULL ");
        if (servedBy > 0) sql.append("AND s.served_by=? ");
        if (needSi) sql.append("GROUP BY s.id ");
        sql.append("ORDER BY s.id DESC");

        List<Sale> list = new ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement(sql.toString())) {
            int idx = 1;
            ps.setString(idx++, from);
            ps.setString(idx++, to);
            if (productId > 0) ps.setInt(idx++, productId);
            if (categoryId > 0) ps.setInt(idx++, categoryId);
            // No paging values follow, so served-by is the last placeholder bound.
            if (servedBy > 0) ps.setInt(idx++, servedBy);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) list.add(mapSale(rs));
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed findFilteredAll", e);
        }
        return list;
    }

    /**
     * Aggregate stats for the sales list summary panel — runs the SUM/COUNT
     * in SQL over the same filter set used by the table query, so totals
     * cover the whole range without fetching rows. Returns a single
     * SaleStats object (count, totalSales, cash, credit-outstanding, partial,
     * returned, net, below-stock count).
     */
    public SaleStats aggregateFiltered(String from, String to,
                                       int categoryId, int productId,
                                       String custType,
                                       String paymentMethod,
                                       String channel,
                                       String statusKey,
                                       String saleNumLike,
                                       String custLike,
                                       int servedBy,
                                       String dateColumn) {
        // Accepts every filter that findFiltered takes, plus payment method, channel, sale-number
        // text, customer text and a status chip. The extra filters are applied only here.
        String col = saleDateExpr(dateColumn);
        // The outer SELECT is written first, then the inner subquery's FROM and WHERE, and the
        // closing ") s" last. The outer alias s lets the CASE expressions use the same column
        // names as the inner rows.
        StringBuilder sql = new StringBuilder();
        // Inner: collect filtered distinct sale rows (joins only when needed for product/category).
        // Outer: aggregate over those rows using CASE/SUM.
        sql.append("SELECT ")
           // COUNT(DISTINCT s.id) guards against duplicate rows per sale.
           .append("COUNT(DISTINCT s.id) AS cnt, ")
           // Sum only COMPLETED rows for money fields.
           .append("COALESCE(SUM(CASE WHEN s.status='COMPLETED' THEN s.grand_total ELSE 0 END), 0) AS total_sales, ")
           // Money received on COMPLETED cash sales
           .append("COALESCE(SUM(CASE WHEN s.status='COMPLETED' AND s.payment_method='CASH' THEN (s.amount_paid - s.change_returned) ELSE 0 END), 0) AS cash_collected, ")
           // Total uncollected for CREDIT sales
           .append("COALESCE(SUM(CASE WHEN s.status='COMPLETED' AND s.payment_method='CREDIT' THEN (s.grand_total - s.amount_paid) ELSE 0 END), 0) AS credit_outstanding, ")
           // Money received on PARTIAL sales
           .append("COALESCE(SUM(CASE WHEN s.status='COMPLETED' AND s.payment_method='PARTIAL' THEN s.amount_paid ELSE 0 END), 0) AS partial_paid, ")
           // Outstanding on PARTIAL sales
           .append("COALESCE(SUM(CASE WHEN s.status='COMPLETED' AND s.payment_method='PARTIAL' THEN (s.grand_total - s.amount_paid) ELSE 0 END), 0) AS partial_due, ")
           // Partial returns on completed sales
           .append("COALESCE(SUM(CASE WHEN s.status='COMPLETED' THEN s.total_returned ELSE 0 END), 0) AS total_returned, ")
           // Count of below-stock sales in the filtered set
           .append("COALESCE(SUM(CASE WHEN s.status='COMPLETED' AND s.sold_below_stock=1 THEN 1 ELSE 0 END), 0) AS below_stock_count ")
           .append("FROM (SELECT DISTINCT s.* FROM sales s ");
        // The inner SELECT DISTINCT s.* keeps one row per sale even when the sale_items join
        // yields several, so the outer sums add each sale's money once. Example: a 300 sale with
        // two lines in the filtered category adds 300, not 600.
        boolean needSi = productId > 0 || categoryId > 0;
        if (needSi) sql.append("INNER JOIN sale_items si ON si.sale_id=s.id ");
        if (categoryId > 0) sql.append("INNER JOIN products p ON si.product_id=p.id ");
        sql.append("WHERE date(").append(col).append(") >= ? AND date(").append(col).append(") <= ? ");
        if (productId > 0) sql.append("AND si.product_id=? ");
        if (categoryId > 0) sql.append("AND p.category_id=? ");
        if ("CUSTOMER".equals(custType)) sql.append("AND s.customer_id IS NOT NULL ");
        else if ("NON_CUSTOMER".equals(custType)) sql.append("AND s.customer_id IS NULL ");
        if (servedBy > 0) sql.append("AND s.served_by=? ");

        // Payment method filter.
        // null / blank / "All" = no filter; otherwise exact match on s.payment_method.
        boolean hasPay = paymentMethod != null && !paymentMethod.isBlank()
                       && !"All".equalsIgnoreCase(paymentMethod);
        // The method must match the stored value exactly, including case; only the "All" check
        // ignores case.
        if (hasPay) sql.append("AND s.payment_method=? ");

        // Channel filter — only applied for CASH; null or blank channel counts as 'Cash'.
        boolean hasChannel = hasPay
                && "CASH".equalsIgnoreCase(paymentMethod)
                && channel != null && !channel.isBlank()
                && !"All".equalsIgnoreCase(channel);
        // NULLIF turns an empty channel into NULL, so both empty and NULL channels compare equal
        // to 'Cash'. The channel is ignored unless the payment filter is CASH: with method CREDIT
        // and any channel, no channel clause is added.
        if (hasChannel) sql.append("AND (COALESCE(NULLIF(s.payment_channel,''),'Cash')=?) ");

        // Sale-number substring (case-insensitive, ASCII case folding).
        boolean hasSaleNum = saleNumLike != null && !saleNumLike.isBlank();
        // When bound, the needle is wrapped in % on both sides, so any part of the sale number
        // matches.
        if (hasSaleNum) sql.append("AND LOWER(s.sale_number) LIKE ? ");

        // Customer-name substring — linked customer name, else the snapshot name, else 'walk-in'.
        boolean hasCust = custLike != null && !custLike.isBlank();
        // A linked customer's current name takes precedence over the snapshot stored with the
        // sale. An unlinked sale with no snapshot name is matched as 'walk-in', so searching for
        // "walk" finds it.
        if (hasCust) sql.append("AND (LOWER(COALESCE((SELECT name FROM customers c WHERE c.id=s.customer_id), s.customer_name, 'walk-in')) LIKE ?) ");

        // Status filter by chip key; "All" or an unknown key means no filter.
        boolean hasStatus = statusKey != null && !statusKey.isBlank() && !"All".equalsIgnoreCase(statusKey);
        if (hasStatus) {
            // The switch compares case-sensitively, unlike the "All" check above, so a key in
            // another case falls through to default and applies no filter. The COMPLETED chip
            // excludes sales whose returns exceed 0.005; Partial Return selects exactly those.
            switch (statusKey) {
                case "COMPLETED":     sql.append("AND s.status='COMPLETED' AND s.total_returned < 0.005 "); break;
                case "Partial Return":sql.append("AND s.status='COMPLETED' AND s.total_returned > 0.005 "); break;
                case "Returned":      sql.append("AND s.status='RETURNED' "); break;
                case "Advance Sale":  sql.append("AND s.status='COMPLETED' AND EXISTS (SELECT 1 FROM sale_items sia WHERE sia.sale_id=s.id AND sia.is_advance=1) "); break;
                case "Below Stock":   sql.append("AND s.status='COMPLETED' AND s.sold_below_stock=1 "); break;
                case "Voided":        sql.append("AND s.status='VOIDED' "); break;
                default: /* unknown — treat as no filter */ break;
            }
        }

        // The closing parenthesis and alias end the inner subquery, so every inner clause must be
        // appended before this point.
        sql.append(") s");

        // SaleStats starts zeroed, so a failed query or an empty result returns zeros rather than
        // null.
        SaleStats out = new SaleStats();
        try (PreparedStatement ps = conn().prepareStatement(sql.toString())) {
            // Binding follows the append order: dates, product, category, served-by, payment
            // method, channel, sale-number needle, customer needle. The status chip adds only
            // literals, so it binds nothing.
            int idx = 1;
            ps.setString(idx++, from);
            ps.setString(idx++, to);
            if (productId > 0) ps.setInt(idx++, productId);
            if (categoryId > 0) ps.setInt(idx++, categoryId);
            if (servedBy > 0) ps.setInt(idx++, servedBy);
            if (hasPay) ps.setString(idx++, paymentMethod);
            if (hasChannel) ps.setString(idx++, channel);
            // Needle is lower-cased in Java; SQLite LOWER() only folds ASCII A-Z,
            // so non-ASCII characters compare as stored.
            if (hasSaleNum) ps.setString(idx++, "%" + saleNumLike.toLowerCase() + "%");
            if (hasCust)    ps.setString(idx++, "%" + custLike.toLowerCase() + "%");
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // cnt counts every filtered sale whatever its status, while the money columns
                    // add only COMPLETED ones. With one voided sale in range, the count is one
                    // higher than the number of sales behind the totals.
                    out.count                = rs.getInt("cnt");
                    out.totalSales           = rs.getDouble("total_sales");
                    out.cashCollected        = rs.getDouble("cash_collected");
                    out.creditOutstanding    = rs.getDouble("credit_outstanding");
                    out.partialPaid          = rs.getDouble("partial_paid");
                    out.partialDue           = rs.getDouble("partial_due");
                    out.totalReturned        = rs.getDouble("total_returned");
                    // Example: 5000 in completed sales with 400 returned gives 4600. Fully
                    // RETURNED sales are outside both totalSales and totalReturned.
                    out.netSales             = out.totalSales - out.totalReturned;          // completed minus partial returns only
                    out.belowStockCount      = rs.getInt("below_stock_count");
                }
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed aggregateFiltered", e);
        }
        return out;
    }

    /**
     * Uses its own SELECT without SALE_SELECT's summary subqueries, so mapSale's reads of those
     * columns fail quietly and leave the fields unset; the line items are loaded by a second query
     * instead. Returns null when the id is unknown or a query fails.
     */
    public Sale findById(int id) {
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT s.*, COALESCE(c.name, s.customer_name) AS cust_name, u.username AS served_name" +
                // LEFT JOIN customers so cust_name shows registered name OR walk-in snapshot
                " FROM sales s LEFT JOIN customers c ON s.customer_id=c.id" +
                " LEFT JOIN users u ON s.served_by=u.id WHERE s.id=?")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    Sale sale = mapSale(rs);
                    // findItems runs a separate statement. A failure there is logged inside
                    // findItems and produces a sale with an empty item list, not null.
                    sale.setItems(findItems(id));
                    return sale;
                }
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to find sale by id: " + id, e);
        }
        return null;
    }

    /**
     * The query has no ORDER BY, so lines come back in the order SQLite returns them. Each
     * optional column is read in its own try block, so a missing column skips only that field.
     */
    public List<SaleItem> findItems(int saleId) {
        List<SaleItem> list = new ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT * FROM sale_items WHERE sale_id=?")) {
            ps.setInt(1, saleId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    SaleItem si = new SaleItem();
                    si.setId(rs.getInt("id"));
                    // The sale id is taken from the argument rather than the row; the WHERE makes
                    // the two equal.
                    si.setSaleId(saleId);
                    si.setProductId(rs.getInt("product_id"));
                    si.setProductName(rs.getString("product_name"));
                    si.setUnit(rs.getString("unit"));
                    si.setQty(rs.getDouble("qty"));
                    si.setUnitPrice(rs.getDouble("unit_price"));
                    si.setDiscountPct(rs.getDouble("discount_pct"));
                    try { si.setDiscountFlat(rs.getDouble("discount_flat")); } catch (Exception ignored) {}
                    try {
                        double mrp = rs.getDouble("mrp_at_sale");
                        // A value of 0 or less is mapped to null, which undoes the 0.0 that
                        // saveSale stores when no MRP was known.
                        si.setMrpAtSale(rs.wasNull() || mrp <= 0 ? null : mrp);
                    } catch (Exception ignored) {}
                    si.setSubtotal(rs.getDouble("subtotal"));
                    try { si.setPurchasePrice(rs.getDouble("purchase_price")); } catch (Exception ignored) {}
                    try { si.setAdvance(rs.getInt("is_advance") == 1); } catch (Exception ignored) {}
                    try { si.setFulfillmentStatus(rs.getString("fulfillment_status")); } catch (Exception ignored) {}
                    // fulfilled_qty is written only by fulfillAdvanceItem; saveSale never sets it.
                    try { si.setFulfilledQty(rs.getDouble("fulfilled_qty")); } catch (Exception ignored) {}
                    try {
                        int uid = rs.getInt("unit_id");
                        // wasNull tells a stored NULL apart from 0, since getInt returns 0 for
                        // both.
                        si.setUnitId(rs.wasNull() ? null : uid);
                    } catch (Exception ignored) {}
                    try {
                        double cf = rs.getDouble("conversion_factor");
                        // Applies the same 1.0 default as saveSale, so a line read back matches
                        // the factor that was used when it was stored.
                        si.setConversionFactor(cf > 0 ? cf : 1.0);
                    } catch (Exception ignored) {}
                    list.add(si);
                }
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to find sale items for saleId: " + saleId, e);
        }
        return list;
    }

    /**
     * Unlike saveSale, this method reports failure to the caller. Validation and persistence
     * exceptions are rethrown after the rollback, and any other exception is wrapped in a
     * PersistenceException with a message for the user.
     */
    public void voidSale(int saleId, String reason, int userId) {
        Connection conn = conn();
        try {
            // The existence and status checks run after auto-commit is turned off, so their
            // ValidationException also passes through the rollback and through the finally that
            // restores auto-commit.
            conn.setAutoCommit(false);
            Sale sale = findById(saleId);
            if (sale == null) {
                throw new ValidationException(
                    "Sale not found: " + saleId,
                    "Sale not found. It may have been deleted.");
            }
            // Only VOIDED is rejected here; a sale with any other status goes on to be voided.
            if ("VOIDED".equals(sale.getStatus())) {
                throw new ValidationException(
                    "Sale already voided: " + saleId,
                    "This sale has already been voided.");
            }

            // Mark sale as VOIDED
            try (PreparedStatement ps = conn.prepareStatement(
                    "UPDATE sales SET status='VOIDED', void_reason=?, updated_at=datetime('now','localtime') WHERE id=?")) {
                // The reason is stored as given, and updated_at is set from SQLite's local clock.
                ps.setString(1, reason);
                ps.setInt(2, saleId);
                ps.executeUpdate();
            }

            // Restore stock for all line items
            List<SaleItem> items = findItems(saleId);
            for (SaleItem item : items) {
                double baseQty = item.getBaseQty();
                // Stock goes back in base units through the plain adjustStock. The IN movement
                // references the sale id with reference type RETURN, which the warehouse filter in
                // getProductProfitSummary does not match, since it looks only for SALE.
                productDao.adjustStock(item.getProductId(), baseQty);
                recordMovement(item.getProductId(), "IN", baseQty, saleId, "RETURN");
            }

            // Clean up credit ledger on void.
            // Reverse the DR (Dr - Sale) with a CR, and if cash was paid,
            // also reverse that cash CR with a DR.
            // Uses direct INSERTs into credit_transactions: (customer_id, type, amount, balance_after, ...)
            int custId = (sale != null && sale.getCustomerId() != null) ? sale.getCustomerId() : 0;
            if (custId > 0) {
                double grandTotal = sale.getGrandTotal();
                // Uses the same received-amount formula as saveSale, so the reversal mirrors the
                // credit that was posted when the sale was made.
                double cashReceived = sale.getAmountPaid() - sale.getChangeReturned();
                String saleNum = sale.getSaleNumber();

                // Get current balance
                double curBal = 0;
                // The balance is read inside the transaction and the new values are computed in
                // Java, so the balance_after on each row and the final UPDATE agree with one
                // another.
                try (PreparedStatement balPs = conn.prepareStatement(
                        "SELECT credit_balance FROM customers WHERE id=?")) {
                    balPs.setInt(1, custId);
                    try (ResultSet balRs = balPs.executeQuery()) {
                        if (balRs.next()) curBal = balRs.getDouble(1);
                    }
                }

                // 1. Reverse the original sale DR: record a CR for the full grand total
                double balAfterCr = curBal - grandTotal;
                try (PreparedStatement crPs = conn.prepareStatement(
                        "INSERT INTO credit_transactions(customer_id, type, amount, balance_after, description, notes, invoice_number, created_by) " +
                        "VALUES(?, 'PAYMENT', ?, ?, ?, ?, ?, ?)")) {
                    crPs.setInt(1, custId);
                    crPs.setDouble(2, -grandTotal);   // negative amount = CR in this schema
                    crPs.setDouble(3, balAfterCr);
                    crPs.setString(4, "CR - Void Sale " + saleNum);
                    crPs.setString(5, "CR - Void Sale " + saleNum);
                    // The invoice number ties the reversal to the bill; the optional DR row below
                    // stores no notes or invoice number.
                    crPs.setString(6, saleNum);
                    crPs.setInt(7, userId);
                    crPs.executeUpdate();
                }

                // 2. If cash was paid, reverse that cash CR with a DR so it nets to zero
                double finalBal = balAfterCr;
                // The same 0.005 threshold as in saveSale decides whether a cash CR was posted at
                // sale time, so the void adds a reversing DR only in that case.
                if (cashReceived > 0.005) {
                    finalBal = balAfterCr + cashReceived; // restore the amount that was paid
                    try (PreparedStatement drPs = conn.prepareStatement(
                            "INSERT INTO credit_transactions(customer_id, type, amount, balance_after, description, created_by) " +
                            "VALUES(?, 'SALE', ?, ?, ?, ?)")) {
                        drPs.setInt(1, custId);
                        drPs.setDouble(2, cashReceived);   // positive amount = DR in this schema
                        drPs.setDouble(3, finalBal);
                        drPs.setString(4, "DR - Void Refund " + saleNum);
                        drPs.setInt(5, userId);
                        drPs.executeUpdate();
                    }
                }

                // 3. Update customers.credit_balance to final value
                try (PreparedStatement updPs = conn.prepareStatement(
                        "UPDATE customers SET credit_balance=? WHERE id=?")) {
                    // The balance is set directly rather than incremented, so it equals the
                    // balance_after of the last row written.
                    updPs.setDouble(1, finalBal);
                    updPs.setInt(2, custId);
                    updPs.executeUpdate();
                }

                // finalBal is reassigned above, and a lambda may only capture effectively final
                // locals, so the value is copied first.
                double logBal = finalBal;
                LOG.fine(() -> "[SaleDao] Void ledger entries created: custId=" + custId
                        + " CR=-" + grandTotal + " DR=" + cashReceived + " finalBal=" + logBal);
            }

            // Commit comes after the status, stock and ledger changes. A failure in any of them
            // leaves the sale as it was, with stock unchanged.
            conn.commit();
        } catch (Exception e) {
            try { conn.rollback(); } catch (Exception e1) { /* ignore */ }
            LOG.log(Level.SEVERE, "Failed to void sale: " + saleId, e);
            // The two known exception types are rethrown unchanged, so callers keep their messages
            // for the user.
            if (e instanceof PersistenceException pe) throw pe;
            if (e instanceof ValidationException ve) throw ve;
            throw new PersistenceException(
                "Failed to void sale: " + saleId,
                "Could not void sale. Please try again.", e);
        } finally {
            try { conn.setAutoCommit(true); } catch (Exception e) { /* ignore */ }
        }
    }

    /**
     * Returns today's net revenue. Each COMPLETED or RETURNED sale dated today by sell date, or
     * else by system date in local time, adds its grand total minus total_returned; voided sales
     * are left out. Example: a 1000 sale with 250 returned adds 750.
     */
    public double getTodayRevenue() {
        try (Statement st = conn().createStatement();
             ResultSet rs = st.executeQuery(
                 "SELECT COALESCE(SUM(grand_total - total_returned),0) FROM sales " +
                 // filter on sell_date, falling back to sale_date
                 "WHERE date(COALESCE(sell_date, sale_date))=date('now','localtime') AND status IN ('COMPLETED','RETURNED')")) {
            // An empty result is already 0 through COALESCE; the fallback covers a missing row.
            return rs.next() ? rs.getDouble(1) : 0;
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to get today's revenue", e);
            return 0;
        }
    }

    /**
     * Matches on the year-month text from strftime, so a sale counts when its sell date, or else
     * its system date, falls in the current local month.
     */
    public double getMonthRevenue() {
        try (Statement st = conn().createStatement();
             ResultSet rs = st.executeQuery(
                 "SELECT COALESCE(SUM(grand_total - total_returned),0) FROM sales " +
                 // filter on sell_date
                 "WHERE strftime('%Y-%m',COALESCE(sell_date, sale_date))=strftime('%Y-%m','now','localtime') AND status IN ('COMPLETED','RETURNED')")) {
            return rs.next() ? rs.getDouble(1) : 0;
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to get month revenue", e);
            return 0;
        }
    }

    /**
     * Counts RETURNED sales along with COMPLETED ones, matching the revenue figures above.
     */
    public int getTodayTransactionCount() {
        try (Statement st = conn().createStatement();
             ResultSet rs = st.executeQuery(
                 // filter on sell_date
                 "SELECT COUNT(*) FROM sales WHERE date(COALESCE(sell_date, sale_date))=date('now','localtime') AND status IN ('COMPLETED','RETURNED')")) {
            return rs.next() ? rs.getInt(1) : 0;
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to get today's transaction count", e);
            return 0;
        }
    }

    /** Daily net revenue, filtered by sell_date; includes RETURNED sales. */
    public List<Object[]> getDailySales(String from, String to) {
        // Each element is {date text, net total} in ascending date order. Days without sales are
        // absent, so a chart has to fill the gaps itself. BETWEEN includes both bounds.
        List<Object[]> r = new ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement(
                // group and filter by sell_date
                // Net revenue = grand_total minus any partial-return amount.
                "SELECT date(COALESCE(sell_date, sale_date)) AS d, SUM(grand_total - total_returned) AS total FROM sales " +
                "WHERE status IN ('COMPLETED','RETURNED') AND date(COALESCE(sell_date, sale_date)) BETWEEN ? AND ? GROUP BY d ORDER BY d")) {
            ps.setString(1, from); ps.setString(2, to);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) r.add(new Object[]{rs.getString("d"), rs.getDouble("total")});
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to get daily sales", e);
        }
        return r;
    }

    /**
     * Groups by the product name stored on each line, so a product renamed between sales shows up
     * as two rows. Revenue sums the line subtotals, and quantity is converted to base units with
     * conversion_factor, taking NULL as 1. Example: three lines of 2 boxes at factor 12 give 72.
     */
    public List<Object[]> getTopProducts(String from, String to, int limit) {
        List<Object[]> r = new ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT si.product_name, SUM(si.subtotal) AS rev, " +
                "       SUM(si.qty * COALESCE(si.conversion_factor, 1)) AS qty " +
                "FROM sale_items si JOIN sales s ON si.sale_id=s.id " +
                // filter on sell_date
                "WHERE s.status IN ('COMPLETED','RETURNED') AND date(COALESCE(s.sell_date, s.sale_date)) BETWEEN ? AND ? " +
                "GROUP BY si.product_name ORDER BY rev DESC LIMIT ?")) {
            // Each element is {name, revenue, base quantity}, highest revenue first, up to limit
            // rows.
            ps.setString(1, from); ps.setString(2, to); ps.setInt(3, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) r.add(new Object[]{rs.getString("product_name"), rs.getDouble("rev"), rs.getDouble("qty")});
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to get top products", e);
        }
        return r;
    }

    public List<Object[]> getTopCustomers(String from, String to, int limit) {
        // The walk-in label comes from AppConfig with a default value and is bound first, because
        // the COALESCE that uses it comes first in the SQL.
        String walkinLabel = AppConfig.getInstance().get("pos.walkin.label", "Walk-in");
        List<Object[]> r = new ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement(
                // Net revenue = grand_total minus any partial-return amount.
                "SELECT COALESCE(c.name, s.customer_name, ?) AS cname, " +
                "SUM(s.grand_total - s.total_returned) AS total " +
                "FROM sales s LEFT JOIN customers c ON s.customer_id=c.id " +
                // filter on sell_date; include RETURNED
                "WHERE s.status IN ('COMPLETED','RETURNED') AND date(COALESCE(s.sell_date, s.sale_date)) BETWEEN ? AND ? " +
                "GROUP BY s.customer_id, CASE WHEN s.customer_id IS NULL THEN s.customer_name END ORDER BY total DESC LIMIT ?")) {
            // Grouping is by customer_id plus the snapshot name for unlinked sales only. Linked
            // sales group per customer, unlinked sales group per name, and unlinked sales without
            // a name form one group shown under the label.
            ps.setString(1, walkinLabel);
            ps.setString(2, from); ps.setString(3, to); ps.setInt(4, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) r.add(new Object[]{rs.getString("cname"), rs.getDouble("total")});
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to get top customers", e);
        }
        return r;
    }

    /**
     * Amount comes from the per-tax line in sale_taxes, not a derivative of the
     * product rate.
     */
    public List<Object[]> getTaxBreakdown(String from, String to) {
        // Returns {tax name, number of distinct sales, summed amount}, largest first. A sale with
        // several rows under the same tax name counts once in sale_count.
        List<Object[]> r = new ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT st.tax_name AS name, " +
                "       COUNT(DISTINCT st.sale_id) AS sale_count, " +
                "       SUM(st.amount) AS total " +
                "FROM sale_taxes st " +
                "JOIN sales s ON s.id = st.sale_id " +
                "WHERE s.status IN ('COMPLETED','RETURNED') " +
                "  AND date(COALESCE(s.sell_date, s.sale_date)) BETWEEN ? AND ? " +
                "GROUP BY st.tax_name " +
                "ORDER BY total DESC")) {
            ps.setString(1, from); ps.setString(2, to);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    r.add(new Object[]{rs.getString("name"),
                                       rs.getInt("sale_count"),
                                       rs.getDouble("total")});
                }
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to get tax breakdown", e);
        }
        return r;
    }

    /**
     * Each element is {payment method as stored, net total}, largest first, using the same net
     * formula as the daily figures.
     */
    public List<Object[]> getPaymentMethodBreakdown(String from, String to) {
        List<Object[]> r = new ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement(
                // filter on sell_date, include RETURNED
                // Net = grand_total minus partial returns. Consistent with getDailySales / getTopCustomers.
                "SELECT payment_method, SUM(grand_total - total_returned) AS total FROM sales " +
                "WHERE status IN ('COMPLETED','RETURNED') AND date(COALESCE(sell_date, sale_date)) BETWEEN ? AND ? GROUP BY payment_method ORDER BY total DESC")) {
            ps.setString(1, from); ps.setString(2, to);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) r.add(new Object[]{rs.getString("payment_method"), rs.getDouble("total")});
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to get payment method breakdown", e);
        }
        return r;
    }

    /**
     * Only a NULL channel is reported as 'Cash'; an empty string forms its own group, whereas the
     * channel filter in aggregateFiltered treats both as 'Cash'.
     */
    public List<Object[]> getPaymentChannelBreakdown(String from, String to) {
        List<Object[]> r = new ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT COALESCE(payment_channel,'Cash') AS ch, SUM(grand_total - total_returned) AS total FROM sales " +
                "WHERE status IN ('COMPLETED','RETURNED') AND date(COALESCE(sell_date, sale_date)) BETWEEN ? AND ? GROUP BY ch ORDER BY total DESC")) {
            ps.setString(1, from); ps.setString(2, to);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) r.add(new Object[]{rs.getString("ch"), rs.getDouble("total")});
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to get payment channel breakdown", e);
        }
        return r;
    }

    /**
     * months is an int concatenated into the date modifier, so only a number reaches the SQL.
     * Example: 6 gives date('now','localtime','-6 months'), which starts the window on the same
     * day six months back, so the first month listed covers only part of that month.
     */
    public List<Object[]> getMonthlySales(int months) {
        List<Object[]> r = new ArrayList<>();
        // group by sell_date month, include RETURNED
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT strftime('%Y-%m', COALESCE(sell_date, sale_date)) AS m, SUM(grand_total - total_returned) AS total FROM sales " +
                "WHERE status IN ('COMPLETED','RETURNED') " +
                "AND date(COALESCE(sell_date, sale_date)) >= date('now','localtime','-" + months + " months') " +
                "GROUP BY m ORDER BY m");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) r.add(new Object[]{rs.getString("m"), rs.getDouble("total")});
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to get monthly sales", e);
        }
        return r;
    }

    /**
     * Product-tab profit rollup for the reports page: returns one row per
     * day of COMPLETED|RETURNED sales in the window with [date, productCount, totalSell,
     * totalCost, profit].
     */
    public List<Object[]> getDailyProductProfit(String from, String to) {
        // Uses unit_price times qty rather than the line subtotal and does not subtract returns.
        // Each element is {date, distinct products, revenue, cost, profit}. Example: a line of 4
        // at 50 with a cost of 30 adds 200 revenue, 120 cost and 80 profit.
        List<Object[]> r = new ArrayList<>();
        String sql =
            "SELECT date(COALESCE(s.sell_date, s.sale_date)) AS d, " +
            "       COUNT(DISTINCT si.product_id) AS products, " +
            "       COALESCE(SUM(si.unit_price * si.qty), 0) AS revenue, " +
            "       COALESCE(SUM(si.purchase_price * si.qty), 0) AS cogs, " +
            "       COALESCE(SUM((si.unit_price - si.purchase_price) * si.qty), 0) AS profit " +
            "FROM sale_items si JOIN sales s ON s.id = si.sale_id " +
            "WHERE s.status IN ('COMPLETED','RETURNED') " +
            "  AND date(COALESCE(s.sell_date, s.sale_date)) BETWEEN ? AND ? " +
            "GROUP BY d ORDER BY d";
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            ps.setString(1, from); ps.setString(2, to);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    r.add(new Object[]{
                        rs.getString("d"),
                        rs.getInt("products"),
                        rs.getDouble("revenue"),
                        rs.getDouble("cogs"),
                        rs.getDouble("profit")
                    });
                }
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to get daily product profit", e);
        }
        return r;
    }

    /** Per-product profit rollup for the reports page — top {@code limit} rows by |profit|. */
    public List<Object[]> getProductWiseProfit(String from, String to, int limit) {
        // Groups by product id but shows the name currently on the products row, so lines whose
        // product row is gone drop out of the inner join. Sorting by ABS(profit) ranks a loss of
        // 500 above a profit of 300. qty is the quantity as sold, without conversion_factor.
        List<Object[]> r = new ArrayList<>();
        String sql =
            "SELECT p.name_en AS pname, " +
            "       SUM(si.qty) AS qty, " +
            "       SUM(si.unit_price * si.qty) AS revenue, " +
            "       SUM(si.purchase_price * si.qty) AS cogs, " +
            "       SUM((si.unit_price - si.purchase_price) * si.qty) AS profit " +
            "FROM sale_items si JOIN sales s ON s.id = si.sale_id JOIN products p ON p.id = si.product_id " +
            "WHERE s.status IN ('COMPLETED','RETURNED') " +
            "  AND date(COALESCE(s.sell_date, s.sale_date)) BETWEEN ? AND ? " +
            "GROUP BY si.product_id ORDER BY ABS(profit) DESC LIMIT ?";
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            ps.setString(1, from); ps.setString(2, to); ps.setInt(3, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    r.add(new Object[]{
                        rs.getString("pname"),
                        rs.getDouble("qty"),
                        rs.getDouble("revenue"),
                        rs.getDouble("cogs"),
                        rs.getDouble("profit")
                    });
                }
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to get product-wise profit", e);
        }
        return r;
    }

    /**
     * Returns {products, revenue, cogs, profit} for the reports tab summary cards,
     * net of returns:
     *   revenue = SUM(unit_price × qty) across sale_items in COMPLETED|RETURNED sales, minus returned revenue
     *   cogs    = SUM(purchase_price × qty), minus returned cost
     *   profit  = revenue − cogs
     *
     * Does NOT include other income / other expenses.
     */
    public double[] getProductProfitSummary(String from, String to) {
        // Passing null omits the warehouse condition from every subquery.
        return getProductProfitSummary(from, to, null);
    }

    /**
     * Warehouse-aware variant. Returns net figures for the reports-page
     * PROFIT, REVENUE, and COGS cards. When {@code warehouseId} is given,
     * only sale items whose product has a SALE stock movement in that
     * warehouse are counted (matched via stock_movements).
     *
     * <p>When {@code warehouseId == null} the warehouse clause is omitted.
     */
    public double[] getProductProfitSummary(String from, String to, Integer warehouseId) {
        String whClause = (warehouseId == null) ? "" :
            " AND EXISTS (SELECT 1 FROM stock_movements sm " +
            "  WHERE sm.reference_id = s.id AND sm.reference_type = 'SALE' " +
            "    AND sm.product_id = ";
        // Each EXISTS clause adds one warehouse placeholder, so with a warehouse each subquery
        // takes three parameters instead of two.
        String existsSale = (warehouseId == null) ? "" :
            " AND EXISTS (SELECT 1 FROM stock_movements sm " +
            "  WHERE sm.reference_id = s.id AND sm.reference_type = 'SALE' " +
            "    AND sm.product_id = si.product_id AND sm.warehouse_id = ?)";
        String existsReturn = (warehouseId == null) ? "" :
            " AND EXISTS (SELECT 1 FROM stock_movements sm " +
            "  WHERE sm.reference_id = s.id AND sm.reference_type = 'SALE' " +
            "    AND sm.product_id = sri.product_id AND sm.warehouse_id = ?)";

        // Returns are filtered by the date and status of the original sale, not by the date of the
        // return, so a return made later lowers the figures for the sale's own period.
        String dateClauseSale = " WHERE s.status IN ('COMPLETED','RETURNED') " +
                                "  AND date(COALESCE(s.sell_date, s.sale_date)) BETWEEN ? AND ?" + existsSale;
        String dateClauseReturn = " WHERE s.status IN ('COMPLETED','RETURNED') " +
                                  "  AND date(COALESCE(s.sell_date, s.sale_date)) BETWEEN ? AND ?" + existsReturn;
        // Net-of-returns: subtract refunded revenue/cost from the same date window.
        // Uses sale_return_items + sale_returns so partial returns (where sales.status
        // stays COMPLETED) are still reflected. qty_returned × prices gives the refund
        // amount; the date and warehouse filters apply via the original sale.
        String sql =
            "SELECT products, sale_rev - ret_rev AS revenue, sale_cogs - ret_cogs AS cogs, " +
            "       (sale_rev - ret_rev) - (sale_cogs - ret_cogs) AS profit FROM ( " +
            "  SELECT " +
            "    (SELECT COUNT(DISTINCT si.product_id) " +
            "       FROM sale_items si JOIN sales s ON s.id = si.sale_id" + dateClauseSale + ") AS products, " +
            "    COALESCE((SELECT SUM(si.unit_price * si.qty) " +
            "       FROM sale_items si JOIN sales s ON s.id = si.sale_id" + dateClauseSale + "), 0) AS sale_rev, " +
            "    COALESCE((SELECT SUM(si.purchase_price * si.qty) " +
            "       FROM sale_items si JOIN sales s ON s.id = si.sale_id" + dateClauseSale + "), 0) AS sale_cogs, " +
            "    COALESCE((SELECT SUM(sri.unit_price * sri.qty_returned) " +
            "       FROM sale_return_items sri " +
            "       JOIN sale_returns sr ON sr.id = sri.return_id " +
            "       JOIN sales s ON s.id = sr.original_sale_id" + dateClauseReturn + "), 0) AS ret_rev, " +
            "    COALESCE((SELECT SUM(sri.purchase_price * sri.qty_returned) " +
            "       FROM sale_return_items sri " +
            "       JOIN sale_returns sr ON sr.id = sri.return_id " +
            "       JOIN sales s ON s.id = sr.original_sale_id" + dateClauseReturn + "), 0) AS ret_cogs)";
        // Five subqueries each bind from, to and, when given, the warehouse, in the order they
        // appear in the SQL: ten parameters without a warehouse and fifteen with one.
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            int idx = 1;
            // products
            ps.setString(idx++, from); ps.setString(idx++, to);
            if (warehouseId != null) ps.setInt(idx++, warehouseId);
            // sale_rev
            ps.setString(idx++, from); ps.setString(idx++, to);
            if (warehouseId != null) ps.setInt(idx++, warehouseId);
            // sale_cogs
            ps.setString(idx++, from); ps.setString(idx++, to);
            if (warehouseId != null) ps.setInt(idx++, warehouseId);
            // ret_rev
            ps.setString(idx++, from); ps.setString(idx++, to);
            if (warehouseId != null) ps.setInt(idx++, warehouseId);
            // ret_cogs
            ps.setString(idx++, from); ps.setString(idx++, to);
            if (warehouseId != null) ps.setInt(idx++, warehouseId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // Example: sales revenue 1000 and cost 700, with returns of 200 revenue and
                    // 140 cost, give {n, 800, 560, 240}. The product count is not reduced by
                    // returns and is returned as a double.
                    return new double[]{
                        rs.getDouble("products"),
                        rs.getDouble("revenue"),
                        rs.getDouble("cogs"),
                        rs.getDouble("profit")
                    };
                }
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to get product profit summary", e);
        }
        // On failure, or when no row comes back, the caller gets four zeros rather than null.
        return new double[]{0, 0, 0, 0};
    }

    // Records the movement against warehouse 1.
    private void recordMovement(int productId, String type, double qty, int refId, String refType) {
        // A failed movement insert is logged and swallowed, so the sale or void goes on without
        // that row. The warehouse stock update after the try is not guarded, so its exception
        // reaches the caller, whose catch then rolls back.
        try (PreparedStatement ps = conn().prepareStatement(
                "INSERT INTO stock_movements(product_id,movement_type,quantity,reference_id,reference_type,warehouse_id) VALUES(?,?,?,?,?,1)")) {
            ps.setInt(1, productId);
            ps.setString(2, type);
            ps.setDouble(3, qty);
            ps.setInt(4, refId);
            ps.setString(5, refType);
            ps.executeUpdate();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to record stock movement", e);
        }
        // Also update warehouse_stock so per-warehouse availability stays in sync.
        // Pass the signed qty: negative for OUT (sale), positive for IN (return).
        new WarehouseDao().adjustWarehouseStock(productId, 1, "OUT".equals(type) ? -qty : qty);
    }

    /**
     * Numbers today's sales by counting rows whose sale_date falls on the current local day and
     * adding one, padded to four digits. Example: with three sales already today, the result is
     * SL-<yyyyMMdd>-0004. If the count query fails, a millisecond timestamp form is used instead.
     */
    private String generateSaleNumber() {
        String date = LocalDate.now()
                .format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT COUNT(*)+1 FROM sales WHERE date(sale_date)=date('now','localtime')");
             ResultSet rs = ps.executeQuery()) {
            int n = rs.next() ? rs.getInt(1) : 1;
            // %04d pads to four digits; a count above 9999 prints in full rather than being cut
            // off.
            return String.format("SL-%s-%04d", date, n);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to generate sale number", e);
            return "SL-" + System.currentTimeMillis();
        }
    }

    /** Returns the total net product profit for a date range (uses sale_items.purchase_price). */
    public double getProductNetProfit(String from, String to) {
        // Sums (unit price − purchase price) × qty over the lines of COMPLETED or RETURNED sales,
        // dated by sell date, without subtracting returns. Returns 0 when nothing matches or on
        // failure.
        String sql =
            "SELECT COALESCE(SUM((si.unit_price - si.purchase_price) * si.qty), 0) " +
            "FROM sale_items si " +
            "JOIN sales s ON s.id = si.sale_id " +
            "WHERE s.status IN ('COMPLETED','RETURNED') " +
            "AND date(COALESCE(s.sell_date, s.sale_date)) >= ? AND date(COALESCE(s.sell_date, s.sale_date)) <= ?";
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            ps.setString(1, from);
            ps.setString(2, to);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getDouble(1) : 0;
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to get product net profit", e);
            return 0;
        }
    }

    /** Returns net product profit for a specific customer's sales within a date range (by sale_date). */
    public double getProductNetProfitByCustomer(int customerId, String from, String to) {
        // Filters on the system sale_date rather than the sell date, and on a single customer id,
        // so walk-in sales never match.
        String sql =
            "SELECT COALESCE(SUM((si.unit_price - si.purchase_price) * si.qty), 0) " +
            "FROM sale_items si " +
            "JOIN sales s ON s.id = si.sale_id " +
            "WHERE s.status IN ('COMPLETED','RETURNED') " +
            "AND s.customer_id = ? " +
            "AND date(s.sale_date) >= ? AND date(s.sale_date) <= ?";
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            ps.setInt(1, customerId);
            ps.setString(2, from);
            ps.setString(3, to);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getDouble(1) : 0;
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to get product net profit by customer: " + customerId, e);
            return 0;
        }
    }

    // ── Advance Sale Support ─────────────────────────────────────────────────

    /**
     * Mark an advance item as fulfilled (full or partial).
     * Sets fulfilled_qty on the item and updates fulfillment_status.
     */
    public void fulfillAdvanceItem(int saleItemId, double fulfilledQty) {
        // fulfilledQty replaces the stored value instead of being added to it, so callers pass the
        // running total. Example: with qty 10, passing 4 leaves the line PENDING, and passing 10
        // later sets it FULFILLED. Stock and movements are not touched, and failures are only
        // logged.
        try {
            try (PreparedStatement ps = conn().prepareStatement(
                "UPDATE sale_items SET fulfilled_qty=?, " +
                "fulfillment_status=CASE WHEN ?>=qty THEN 'FULFILLED' ELSE 'PENDING' END " +
                "WHERE id=?")) {
                ps.setDouble(1, fulfilledQty);
                // The value is bound twice because the CASE compares it with the row's qty.
                ps.setDouble(2, fulfilledQty);
                ps.setInt(3, saleItemId);
                ps.executeUpdate();
            }
            // Ensure purchase_price is never 0.00 on fulfilled advance items:
            // if create-time lookup failed, fall back to products.purchase_price now.
            try (PreparedStatement ps = conn().prepareStatement(
                "UPDATE sale_items SET purchase_price = (SELECT p.purchase_price FROM products p WHERE p.id = sale_items.product_id) " +
                "WHERE id = ? AND purchase_price < 0.005")) {
                // The backfill runs only when the stored price is below 0.005. If the product is
                // missing from products, the subquery yields NULL.
                ps.setInt(1, saleItemId);
                ps.executeUpdate();
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to fulfill advance item: " + saleItemId, e);
        }
    }

    /** Returns count of sales that have at least one PENDING advance item. */
    public int countPendingAdvanceSales() {
        // A sale counts only when it carries the flag set by saveSale and has a PENDING advance
        // line with COMPLETED status, so voided sales are excluded. DISTINCT counts a sale with
        // several pending lines once.
        try (Statement st = conn().createStatement();
             ResultSet rs = st.executeQuery(
                 "SELECT COUNT(DISTINCT s.id) FROM sales s " +
                 "JOIN sale_items si ON si.sale_id=s.id " +
                 "WHERE s.has_advance_items=1 AND si.is_advance=1 " +
                 "AND si.fulfillment_status='PENDING' AND s.status='COMPLETED'")) {
            return rs.next() ? rs.getInt(1) : 0;
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to count pending advance sales", e);
            return 0;
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    /**
     * Returns the SQL expression to use as the date column based on {@code dateBasis}.
     * <ul>
     *   <li>{@code "CREATED"} → {@code s.sale_date} (entry/creation timestamp)</li>
     *   <li>{@code "SELL"} (default) → {@code COALESCE(s.sell_date, s.sale_date)}</li>
     * </ul>
     */
    private String saleDateExpr(String dateBasis) {
        // Any value other than CREATED, including null, selects the sell-date expression.
        return "CREATED".equals(dateBasis) ? "s.sale_date" : "COALESCE(s.sell_date, s.sale_date)";
    }

    /**
     * Reads the columns that every sale query returns directly and throws SQLException if one is
     * missing. The remaining columns are read in separate try blocks, so queries that lack them,
     * such as findById without the summary columns, still map.
     */
    private Sale mapSale(ResultSet rs) throws SQLException {
        Sale s = new Sale();
        s.setId(rs.getInt("id"));
        s.setSaleNumber(rs.getString("sale_number"));
        int custId = rs.getInt("customer_id");
        // wasNull separates a walk-in NULL from a real id; served_by below has no such check and
        // reads NULL as 0.
        s.setCustomerId(rs.wasNull() ? null : custId);
        // populate customerName from the joined COALESCE(c.name, s.customer_name)
        s.setCustomerName(rs.getString("cust_name"));
        s.setSaleDate(rs.getString("sale_date"));
        s.setSubtotal(rs.getDouble("subtotal"));
        s.setDiscountPct(rs.getDouble("discount_pct"));
        s.setDiscountFlat(rs.getDouble("discount_flat"));
        s.setTaxPct(rs.getDouble("tax_pct"));
        s.setTaxAmount(rs.getDouble("tax_amount"));
        s.setGrandTotal(rs.getDouble("grand_total"));
        s.setAmountPaid(rs.getDouble("amount_paid"));
        s.setChangeReturned(rs.getDouble("change_returned"));
        s.setPaymentMethod(rs.getString("payment_method"));
        s.setStatus(rs.getString("status"));
        s.setVoidReason(rs.getString("void_reason"));
        s.setServedBy(rs.getInt("served_by"));
        s.setServedByName(rs.getString("served_name"));
        s.setNotes(rs.getString("notes"));
        // Defensive reads — columns may not exist in older DBs before schema migration
        try { s.setSellDate(rs.getString("sell_date")); } catch (Exception ignored) {}
        try { s.setTotalReturned(rs.getDouble("total_returned")); } catch (Exception ignored) {}
        try { s.setTotalExchanged(rs.getDouble("total_exchanged")); } catch (Exception ignored) {}
        try { s.setHasAdvanceItems(rs.getInt("has_advance_items") == 1); } catch (Exception ignored) {}
        // pending_advance_count exists only in SALE_SELECT's subquery, which counts the PENDING
        // advance lines of the sale.
        try { s.setPendingAdvanceCount(rs.getInt("pending_advance_count")); } catch (Exception ignored) {}
        try { s.setSoldBelowStock(rs.getInt("sold_below_stock") == 1); } catch (Exception ignored) {}

        // Map rolled-up summary columns (not present in every query — defensive reads)
        try { s.setTotalQty(rs.getDouble("total_qty")); } catch (Exception ignored) {}
        // units_summary and price_summary are comma-separated GROUP_CONCAT strings, and prices are
        // truncated to whole numbers in SQL, so 12.75 shows as 12.
        try { s.setUnitsSummary(rs.getString("units_summary")); } catch (Exception ignored) {}
        try { s.setPriceSummary(rs.getString("price_summary")); } catch (Exception ignored) {}
        // Channel snapshot — defensive reads.
        try { s.setPaymentChannel(rs.getString("payment_channel")); } catch (Exception ignored) {}
        // A channel missing from the row leaves the Sale's field unset rather than failing the
        // mapping.
        try { s.setPaymentChannelDetail(rs.getString("payment_channel_detail")); } catch (Exception ignored) {}

        return s;
    }
}
