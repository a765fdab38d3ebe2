/*
 * Reads and writes product rows, and derives stock, expiry, profit and movement-history figures,
 * over the shared JDBC connection from DatabaseManager, using SQLite date functions. Most product
 * lookups add WHERE and ORDER clauses to PRODUCT_SELECT, map each row through mapProduct, and then
 * attach units loaded from ProductUnitDao. save inserts when the product id is 0 and updates
 * otherwise; it generates a product code, resolves the SKU, and then creates or syncs the base
 * unit. Errors are logged and never rethrown, so failures come back as empty lists, null lookups,
 * zero counts, zero ids or zero-filled arrays. The stock-history query is built piece by piece
 * alongside a parameter list that is bound in the same order.
 */
package com.bralaria.pos.dao;

import com.bralaria.pos.app.SessionManager;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.model.Product;
import com.bralaria.pos.model.StockMovementHistory;
import com.bralaria.pos.model.User;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProductDao {

    /**
     * A single logger shared by every method; each catch block logs at SEVERE level and then
     * returns the method's fallback value.
     */
    private static final Logger LOG = Logger.getLogger(ProductDao.class.getName());

    /**
     * The connection is fetched from the singleton on each call. Only statements and result sets
     * are closed by try-with-resources, so the connection itself stays open across calls.
     */
    private Connection conn() {
        return DatabaseManager.getInstance().getConnection();
    }

    /**
     * Loads the units attached to every mapped product, and creates or syncs the base unit row
     * after a product is inserted or updated.
     */
    private final ProductUnitDao unitDao = new ProductUnitDao();

    /**
     * The LEFT JOINs keep products that have no category, creator or updater, with null names in
     * those columns. Callers append their own WHERE and ORDER BY clauses, so this string must not
     * end with either.
     */
    private static final String PRODUCT_SELECT =
        "SELECT p.*, c.name_en AS cat_name, " +
        "uc.full_name AS created_by_name, uu.full_name AS updated_by_name " +
        "FROM products p LEFT JOIN categories c ON p.category_id=c.id " +
        "LEFT JOIN users uc ON p.created_by=uc.id " +
        "LEFT JOIN users uu ON p.updated_by=uu.id";

    /**
     * Returns inactive products as well, because no is_active filter is appended.
     */
    public List<Product> findAll() {
        return query(PRODUCT_SELECT + " ORDER BY p.name_en");
    }

    public List<Product> findActive() {
        return query(PRODUCT_SELECT + " WHERE p.is_active=1 ORDER BY p.name_en");
    }

    /**
     * A product whose stock equals its reorder level counts as low: stock 5 with reorder level 5
     * is included. The lowest stock comes first.
     */
    public List<Product> findLowStock() {
        return query(PRODUCT_SELECT +
            " WHERE p.is_active=1 AND p.stock_qty <= p.reorder_level ORDER BY p.stock_qty ASC");
    }

    /**
     * Wrapping the term in percent signs makes every column a substring match, so "ab" matches
     * both "Cab" and "ABC-1".
     */
    public List<Product> search(String term) {
        String like = "%" + term + "%";
        try (PreparedStatement ps = conn().prepareStatement(
                PRODUCT_SELECT +
                " WHERE p.is_active=1 AND (p.name_en LIKE ? OR p.sku LIKE ? " +
                "OR p.barcode LIKE ? OR p.vendor_sku LIKE ? OR p.product_code LIKE ? " +
                "OR p.brand LIKE ? OR p.batch_number LIKE ?) " +
                "ORDER BY p.name_en")) {
            // The same pattern is bound to all seven placeholders, one for each OR'd column. If a
            // column is added to the WHERE clause, this count must change with it.
            for (int i = 1; i <= 7; i++) ps.setString(i, like);
            return mapList(ps.executeQuery());
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to search products", e);
            return List.of();
        }
    }

    /**
     * Exact-match lookup.
     * Matches barcode OR vendor_sku OR sku OR product_code (generated PRD-xxxxx).
     * Priority: barcode > vendor_sku > sku > product_code.
     */
    public Product findByBarcode(String code) {
        // A null or blank code returns null without querying. Otherwise the trimmed code is used
        // for every comparison.
        if (code == null || code.isBlank()) return null;
        String trimmed = code.trim();
        try (PreparedStatement ps = conn().prepareStatement(
                PRODUCT_SELECT +
                " WHERE p.is_active=1 AND (p.barcode = ? OR p.vendor_sku = ? OR p.sku = ? OR p.product_code = ?) " +
                "ORDER BY CASE WHEN p.barcode = ? THEN 0 WHEN p.vendor_sku = ? THEN 1 WHEN p.sku = ? THEN 2 ELSE 3 END " +
                "LIMIT 1")) {
            // Placeholders 1–4 feed the WHERE match and 5–7 feed the ORDER BY CASE. product_code
            // needs no CASE binding because it falls into ELSE 3. If one product's sku equals the
            // code and another product's barcode equals it, the barcode product ranks 0 and is
            // returned.
            ps.setString(1, trimmed);
            ps.setString(2, trimmed);
            ps.setString(3, trimmed);
            ps.setString(4, trimmed);
            ps.setString(5, trimmed);
            ps.setString(6, trimmed);
            ps.setString(7, trimmed);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                Product p = mapProduct(rs);
                // Units are loaded only for the single row returned.
                p.setUnits(unitDao.findByProductId(p.getId()));
                return p;
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to lookup product by barcode: " + code, e);
            return null;
        }
    }

    /**
     * Only active products in the category are returned. A category id that matches nothing gives
     * an empty list, the same result as a failed query.
     */
    public List<Product> findByCategory(int catId) {
        try (PreparedStatement ps = conn().prepareStatement(
                PRODUCT_SELECT +
                " WHERE p.is_active=1 AND p.category_id=? ORDER BY p.name_en")) {
            ps.setInt(1, catId);
            return mapList(ps.executeQuery());
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to find products by category: " + catId, e);
            return List.of();
        }
    }

    public Product findById(int id) {
        // Unlike findByBarcode, this lookup has no is_active filter, so inactive products are
        // found by id.
        try (PreparedStatement ps = conn().prepareStatement(
                PRODUCT_SELECT + " WHERE p.id=?")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                Product p = mapProduct(rs);
                p.setUnits(unitDao.findByProductId(p.getId()));
                return p;
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to find product by id: " + id, e);
            return null;
        }
    }

    /**
     * Returns the product id, or 0 when the save fails or an insert yields no key. Failures are
     * logged and not thrown, so callers must check for 0.
     */
    public int save(Product p) {
        // The current user is resolved on a best-effort basis. Any exception, or no logged-in
        // user, leaves userId null, which is then written as SQL NULL for created_by or
        // updated_by.
        Integer userId = null;
        try {
            User u = SessionManager.getInstance().getCurrentUser();
            if (u != null) userId = u.getId();
        } catch (Exception ignored) {}
        try {
            // An id of 0 marks a product that is not yet stored, and it takes the INSERT path.
            if (p.getId() == 0) {
                // The code is generated before the insert so that resolveSku can fall back to it
                // as the SKU.
                String code = generateCode(p.getCategoryId());
                // SKU fallback: if SKU was left blank and the feature flag is on,
                // the auto-generated product_code (PRD-xxxxx) becomes the SKU.
                String skuToWrite = resolveSku(p.getSku(), code);
                // RETURN_GENERATED_KEYS lets the new row id be read back after executeUpdate. The
                // twenty-five placeholders are bound in column-list order below.
                try (PreparedStatement ps = conn().prepareStatement(
                        "INSERT INTO products(product_code,sku,barcode,vendor_sku,name_en,name_sd,name_ur," +
                        "category_id,brand,unit,purchase_price,selling_price,wholesale_price,stock_qty,reorder_level,description,invoice_number,batch_number,is_active,mrp,mfg_date,expiry_date,expiry_alert_months,allow_advance_sale,created_by) " +
                        "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                        java.sql.Statement.RETURN_GENERATED_KEYS)) {
                    ps.setString(1, code);
                    // A blank barcode or vendor SKU is stored as NULL instead of an empty string,
                    // and a non-blank one is trimmed. findByBarcode compares against these trimmed
                    // values.
                    if (skuToWrite == null) ps.setNull(2, Types.VARCHAR); else ps.setString(2, skuToWrite);
                    if (p.getBarcode() == null || p.getBarcode().isBlank()) ps.setNull(3, Types.VARCHAR);
                    else ps.setString(3, p.getBarcode().trim());
                    if (p.getVendorSku() == null || p.getVendorSku().isBlank()) ps.setNull(4, Types.VARCHAR);
                    else ps.setString(4, p.getVendorSku().trim());
                    ps.setString(5, p.getNameEn());
                    ps.setString(6, p.getNameSd());
                    ps.setString(7, p.getNameUr());
                    // A category id of 0 or below is stored as NULL. mapProduct reads a NULL
                    // category back as 0, so the value round-trips.
                    if (p.getCategoryId() > 0) ps.setInt(8, p.getCategoryId());
                    else ps.setNull(8, Types.INTEGER);
                    ps.setString(9, p.getBrand());
                    ps.setString(10, p.getUnit());
                    ps.setDouble(11, p.getPurchasePrice());
                    ps.setDouble(12, p.getSellingPrice());
                    // A null wholesale price or MRP is written as a typed NULL, so it reads back
                    // as null instead of 0.
                    if (p.getWholesalePrice() != null) ps.setDouble(13, p.getWholesalePrice());
                    else ps.setNull(13, Types.REAL);
                    ps.setDouble(14, p.getStockQty());
                    ps.setDouble(15, p.getReorderLevel());
                    ps.setString(16, p.getDescription());
                    ps.setString(17, p.getInvoiceNumber());
                    ps.setString(18, p.getBatchNumber());
                    // Boolean flags are stored as 1 or 0. mapProduct treats only 1 as true.
                    ps.setInt(19, p.isActive() ? 1 : 0);
                    if (p.getMrp() != null) ps.setDouble(20, p.getMrp());
                    else ps.setNull(20, Types.REAL);
                    ps.setString(21, p.getMfgDate());
                    ps.setString(22, p.getExpiryDate());
                    ps.setInt(23, p.getExpiryAlertMonths());
                    ps.setInt(24, p.isAllowAdvanceSale() ? 1 : 0);
                    if (userId != null) ps.setInt(25, userId);
                    else ps.setNull(25, Types.INTEGER);
                    ps.executeUpdate();
                    // When the driver returns no key, the method falls through to the final
                    // return, where p's id is still 0.
                    try (ResultSet keys = ps.getGeneratedKeys()) {
                        if (keys.next()) {
                            int id = keys.getInt(1);
                            p.setId(id);
                            // Auto-create base unit entry with selling/wholesale prices
                            unitDao.ensureBaseUnit(id, p.getUnit(), p.getSellingPrice(), p.getWholesalePrice());
                            return id;
                        }
                    }
                }
            } else {
                // UPDATE path — same SKU fallback, using the existing product_code.
                String skuToWrite = resolveSku(p.getSku(), p.getProductCode());
                // product_code, created_by and created_at are absent from the SET list, so updates
                // leave them unchanged. updated_at is stamped by SQLite in local time.
                try (PreparedStatement ps = conn().prepareStatement(
                        "UPDATE products SET sku=?,barcode=?,vendor_sku=?,name_en=?,name_sd=?,name_ur=?," +
                        "category_id=?,brand=?,unit=?,purchase_price=?,selling_price=?,wholesale_price=?," +
                        "stock_qty=?,reorder_level=?,description=?,invoice_number=?,batch_number=?,is_active=?," +
                        "mrp=?,mfg_date=?,expiry_date=?,expiry_alert_months=?,allow_advance_sale=?,updated_at=datetime('now','localtime'),updated_by=? WHERE id=?")) {
                    if (skuToWrite == null) ps.setNull(1, Types.VARCHAR); else ps.setString(1, skuToWrite);
                    if (p.getBarcode() == null || p.getBarcode().isBlank()) ps.setNull(2, Types.VARCHAR);
                    else ps.setString(2, p.getBarcode().trim());
                    if (p.getVendorSku() == null || p.getVendorSku().isBlank()) ps.setNull(3, Types.VARCHAR);
                    else ps.setString(3, p.getVendorSku().trim());
                    ps.setString(4, p.getNameEn());
                    ps.setString(5, p.getNameSd());
                    ps.setString(6, p.getNameUr());
                    if (p.getCategoryId() > 0) ps.setInt(7, p.getCategoryId());
                    else ps.setNull(7, Types.INTEGER);
                    ps.setString(8, p.getBrand());
                    ps.setString(9, p.getUnit());
                    ps.setDouble(10, p.getPurchasePrice());
                    ps.setDouble(11, p.getSellingPrice());
                    if (p.getWholesalePrice() != null) ps.setDouble(12, p.getWholesalePrice());
                    else ps.setNull(12, Types.REAL);
                    ps.setDouble(13, p.getStockQty());
                    ps.setDouble(14, p.getReorderLevel());
                    ps.setString(15, p.getDescription());
                    ps.setString(16, p.getInvoiceNumber());
                    ps.setString(17, p.getBatchNumber());
                    ps.setInt(18, p.isActive() ? 1 : 0);
                    if (p.getMrp() != null) ps.setDouble(19, p.getMrp());
                    else ps.setNull(19, Types.REAL);
                    ps.setString(20, p.getMfgDate());
                    ps.setString(21, p.getExpiryDate());
                    ps.setInt(22, p.getExpiryAlertMonths());
                    ps.setInt(23, p.isAllowAdvanceSale() ? 1 : 0);
                    if (userId != null) ps.setInt(24, userId);
                    else ps.setNull(24, Types.INTEGER);
                    // The product id is the last placeholder because it feeds the WHERE clause.
                    ps.setInt(25, p.getId());
                    ps.executeUpdate();
                    // Sync base unit name + prices
                    unitDao.syncBaseUnit(p.getId(), p.getUnit(), p.getSellingPrice(),
                            p.getWholesalePrice());
                }
            }
        } catch (Exception e) {
            // An exception on either path, including one from the unit DAO calls, is logged here
            // and turns the result into 0.
            LOG.log(Level.SEVERE, "Failed to save product", e);
            return 0;
        }
        // Reached after a successful update, which returns the id that was passed in.
        return p.getId();
    }

    /**
     * Sets an absolute quantity with no clamping, so a negative value is stored as given. An id
     * with no matching row changes nothing and logs nothing.
     */
    public void updateStock(int productId, double newQty) {
        try (PreparedStatement ps = conn().prepareStatement(
                "UPDATE products SET stock_qty=?,updated_at=datetime('now','localtime') WHERE id=?")) {
            ps.setDouble(1, newQty);
            ps.setInt(2, productId);
            ps.executeUpdate();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to update stock for product: " + productId, e);
        }
    }

    /**
     * SQLite's two-argument MAX floors the result at zero: stock 3 with delta -5 becomes 0, while
     * delta +5 gives 8.
     */
    public void adjustStock(int productId, double delta) {
        try (PreparedStatement ps = conn().prepareStatement(
                "UPDATE products SET stock_qty=MAX(0, stock_qty+?),updated_at=datetime('now','localtime') WHERE id=?")) {
            ps.setDouble(1, delta);
            ps.setInt(2, productId);
            ps.executeUpdate();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to adjust stock for product: " + productId, e);
        }
    }

    /**
     * Adjusts stock allowing negative balance.
     * The normal adjustStock clamps to 0; this version allows going below zero.
     */
    public void adjustStockAllowNegative(int productId, double delta) {
        // There is no floor here: stock 3 with delta -5 becomes -2. countNegativeStock and
        // findNegativeStock then report the product.
        try (PreparedStatement ps = conn().prepareStatement(
                "UPDATE products SET stock_qty=stock_qty+?,updated_at=datetime('now','localtime') WHERE id=?")) {
            ps.setDouble(1, delta);
            ps.setInt(2, productId);
            ps.executeUpdate();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to adjust stock (advance) for product: " + productId, e);
        }
    }

    /**
     * Count active products with negative stock.
     */
    public int countNegativeStock() {
        // Only active products are counted. An empty result or a failed query both give 0.
        try (Statement st = conn().createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM products WHERE is_active=1 AND stock_qty < 0")) {
            return rs.next() ? rs.getInt(1) : 0;
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to count negative stock products", e);
            return 0;
        }
    }

    /**
     * The most negative stock comes first.
     */
    public List<Product> findNegativeStock() {
        return query(PRODUCT_SELECT +
            " WHERE p.is_active=1 AND p.stock_qty < 0 ORDER BY p.stock_qty ASC");
    }

    /**
     * Uses the same stock_qty <= reorder_level test as findLowStock, so the count matches that
     * list's size.
     */
    public int countLowStock() {
        try (Statement st = conn().createStatement();
             ResultSet rs = st.executeQuery(
                "SELECT COUNT(*) FROM products WHERE is_active=1 AND stock_qty <= reorder_level")) {
            return rs.next() ? rs.getInt(1) : 0;
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to count low stock products", e);
            return 0;
        }
    }

    /**
     * SKU resolution. Priority order:
     *  1. Manually-typed SKU (trimmed). Always wins.
     *  2. When feature flag {@code feature.product.sku.autofill=true} (default),
     *     fall back to the auto-generated {@code product_code} (e.g. "PRD-00001").
     *  3. Otherwise return null → the column is written as SQL NULL.
     */
    private String resolveSku(String userInput, String productCode) {
        // A typed SKU is trimmed: "  AB1 " becomes "AB1".
        if (userInput != null && !userInput.isBlank()) {
            return userInput.trim();
        }
        // The flag is read on every call and only the exact string "true" enables it, so "TRUE" or
        // "yes" turn the fallback off. A missing key defaults to "true".
        boolean autofill = "true".equals(
                AppConfig.getInstance().get("feature.product.sku.autofill", "true"));
        // With the flag on and a blank SKU, code "PRD-00042" becomes the SKU. With the flag off,
        // the method returns null.
        if (autofill && productCode != null && !productCode.isBlank()) {
            return productCode;
        }
        return null;
    }

    private String generateCode(int catId) {
        // The number is the count of all rows, inactive ones included, plus one, zero-padded to
        // five digits: 41 existing rows give "PRD-00042". From 100000 upward the number simply
        // grows wider.
        try (Statement st = conn().createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*)+1 FROM products")) {
            int n = rs.next() ? rs.getInt(1) : 1;
            return String.format("PRD-%05d", n);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to generate product code", e);
            // On failure the code falls back to the current epoch milliseconds after the prefix.
            return "PRD-" + System.currentTimeMillis();
        }
    }

    /**
     * Used for fixed SQL strings that need no bound parameters.
     */
    private List<Product> query(String sql) {
        try (Statement st = conn().createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            return mapList(rs);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to query products", e);
            return List.of();
        }
    }

    /**
     * All rows are read first; units are loaded afterwards, with one ProductUnitDao call per
     * product.
     */
    private List<Product> mapList(ResultSet rs) throws SQLException {
        List<Product> list = new ArrayList<>();
        while (rs.next()) list.add(mapProduct(rs));
        // Load units for each product
        for (Product p : list) p.setUnits(unitDao.findByProductId(p.getId()));
        return list;
    }

    /**
     * Columns that a select does not return are wrapped in try blocks, so a row missing them still
     * maps. findNearExpiry, for example, has no user joins, so created_by_name and updated_by_name
     * are skipped.
     */
    private Product mapProduct(ResultSet rs) throws SQLException {
        Product p = new Product();
        p.setId(rs.getInt("id"));
        p.setProductCode(rs.getString("product_code"));
        p.setSku(rs.getString("sku"));
        try { p.setBarcode(rs.getString("barcode")); } catch (SQLException ignored) {}
        try { p.setVendorSku(rs.getString("vendor_sku")); } catch (SQLException ignored) {}
        p.setNameEn(rs.getString("name_en"));
        p.setNameSd(rs.getString("name_sd"));
        p.setNameUr(rs.getString("name_ur"));
        // getInt returns 0 for a NULL category_id, which matches the rule that 0 means no
        // category.
        p.setCategoryId(rs.getInt("category_id"));
        p.setCategoryName(rs.getString("cat_name"));
        p.setBrand(rs.getString("brand"));
        p.setUnit(rs.getString("unit"));
        p.setPurchasePrice(rs.getDouble("purchase_price"));
        p.setSellingPrice(rs.getDouble("selling_price"));
        // wasNull must be checked right after getDouble, because getDouble returns 0 for NULL.
        // Reading another column first would lose that check.
        double wp = rs.getDouble("wholesale_price");
        p.setWholesalePrice(rs.wasNull() ? null : wp);
        p.setStockQty(rs.getDouble("stock_qty"));
        p.setReorderLevel(rs.getDouble("reorder_level"));
        p.setDescription(rs.getString("description"));
        p.setInvoiceNumber(rs.getString("invoice_number"));
        try { p.setBatchNumber(rs.getString("batch_number")); } catch (SQLException ignored) {}
        // Only the value 1 counts as active; any other value, including NULL read as 0, maps to
        // false.
        p.setActive(rs.getInt("is_active") == 1);
        try { p.setAllowAdvanceSale(rs.getInt("allow_advance_sale") == 1); } catch (SQLException ignored) {}
        try {
            double mrp = rs.getDouble("mrp");
            p.setMrp(rs.wasNull() ? null : mrp);
        } catch (SQLException ignored) {}
        try { p.setMfgDate(rs.getString("mfg_date")); } catch (SQLException ignored) {}
        try { p.setExpiryDate(rs.getString("expiry_date")); } catch (SQLException ignored) {}
        try { p.setExpiryAlertMonths(rs.getInt("expiry_alert_months")); } catch (SQLException ignored) {}
        try { p.setCreatedAt(rs.getString("created_at")); } catch (SQLException ignored) {}
        try { p.setUpdatedAt(rs.getString("updated_at")); } catch (SQLException ignored) {}
        try { p.setCreatedByName(rs.getString("created_by_name")); } catch (SQLException ignored) {}
        try { p.setUpdatedByName(rs.getString("updated_by_name")); } catch (SQLException ignored) {}
        return p;
    }

    // ── Expiry helpers ───────────────────────────────────────────────────────

    /** Returns active products whose expiry_date is within expiry_alert_months of today or already past. */
    public List<Product> findNearExpiry() {
        // The modifier is built by string concatenation. With alert months 3, the product appears
        // from three months before its expiry date onward and keeps appearing after it expires. A
        // NULL expiry_alert_months makes the modifier NULL, so date() yields NULL and the row is
        // excluded.
        return query(
            "SELECT p.*, c.name_en AS cat_name FROM products p " +
            "LEFT JOIN categories c ON p.category_id=c.id " +
            "WHERE p.is_active=1 AND p.expiry_date IS NOT NULL " +
            "AND date('now','localtime') >= date(p.expiry_date, '-' || p.expiry_alert_months || ' months') " +
            "ORDER BY p.expiry_date ASC");
    }

    /**
     * Uses the same condition as findNearExpiry, so this count matches that list's size.
     */
    public int countNearExpiry() {
        try (Statement st = conn().createStatement();
             ResultSet rs = st.executeQuery(
                 "SELECT COUNT(*) FROM products WHERE is_active=1 AND expiry_date IS NOT NULL " +
                 "AND date('now','localtime') >= date(expiry_date, '-' || expiry_alert_months || ' months')")) {
            return rs.next() ? rs.getInt(1) : 0;
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to count near-expiry products", e);
            return 0;
        }
    }

    // ── Profit info ──────────────────────────────────────────────────────────

    /**
     * Returns a double[6]:
     * [0] netQty, [1] netRevenue, [2] avgPurchPrice, [3] netCogs,
     * [4] netProfit, [5] profitPct — net of all returns.
     */
    public double[] getProductProfitInfo(int productId) {
        // Passing null for the dates and the warehouse gives all-time figures across every
        // warehouse.
        return getProductProfitInfo(productId, null, null, null);
    }

    /**
     * Period-aware profit info. Pass null/blank {@code fromDate}/{@code toDate}
     * to get all-time numbers; pass a {@code warehouseId} to scope to a
     * single warehouse (uses {@code stock_movements.warehouse_id} for the
     * SALE reference).
     */
    public double[] getProductProfitInfo(int productId,
            String fromDate, String toDate, Integer warehouseId) {
        // Slots 2, 4 and 5 are derived after the query. They are still computed when the query
        // fails, so a failure returns all zeros.
        double[] r = new double[6];
        // The date filter applies only when both bounds are present; a single bound on its own is
        // ignored.
        boolean hasDate = fromDate != null && !fromDate.isBlank()
                       && toDate   != null && !toDate.isBlank();
        boolean hasWh = warehouseId != null;

        // Filters on sell_date when it is set, and on sale_date otherwise. BETWEEN includes both
        // end dates.
        String dateClause = hasDate
            ? " AND date(COALESCE(s.sell_date, s.sale_date)) BETWEEN ? AND ?"
            : "";
        // Warehouse filter — keep only sales that have a SALE stock movement
        // for this product in that warehouse.
        String whClauseSale = hasWh
            ? " AND EXISTS (SELECT 1 FROM stock_movements sm WHERE sm.reference_id = s.id " +
              "  AND sm.reference_type = 'SALE' AND sm.product_id = si.product_id AND sm.warehouse_id = ?)"
            : "";
        // The same test as for sales, keyed on the return item's product. It still checks the
        // original sale's movements, not any movement made by the return.
        String whClauseRet = hasWh
            ? " AND EXISTS (SELECT 1 FROM stock_movements sm WHERE sm.reference_id = s.id " +
              "  AND sm.reference_type = 'SALE' AND sm.product_id = sri.product_id AND sm.warehouse_id = ?)"
            : "";

        String saleWhere =
            "WHERE si.product_id = ? AND s.status IN ('COMPLETED','RETURNED')" +
            dateClause + whClauseSale;
        // Returns are filtered by the original sale's status and date, not by the return's own
        // date, so a return falls in the same period as the sale it reverses.
        String retWhere =
            "WHERE sri.product_id = ? AND s.status IN ('COMPLETED','RETURNED')" +
            dateClause + whClauseRet;

        // Six scalar subqueries are each wrapped in COALESCE so that an empty set counts as 0. The
        // outer select subtracts returns from sales for quantity, revenue and cost of goods.
        String sql =
            "SELECT sale_qty - ret_qty AS qty, " +
            "       sale_rev - ret_rev AS revenue, " +
            "       sale_cogs - ret_cogs AS cogs " +
            "FROM (" +
            "  SELECT " +
            "    COALESCE((SELECT SUM(si.qty)                  FROM sale_items si JOIN sales s ON s.id=si.sale_id " + saleWhere + "), 0) AS sale_qty," +
            "    COALESCE((SELECT SUM(si.unit_price * si.qty)  FROM sale_items si JOIN sales s ON s.id=si.sale_id " + saleWhere + "), 0) AS sale_rev," +
            "    COALESCE((SELECT SUM(si.purchase_price * si.qty) FROM sale_items si JOIN sales s ON s.id=si.sale_id " + saleWhere + "), 0) AS sale_cogs," +
            "    COALESCE((SELECT SUM(sri.qty_returned)        FROM sale_return_items sri " +
            "       JOIN sale_returns sr ON sr.id = sri.return_id " +
            "       JOIN sales s ON s.id = sr.original_sale_id " + retWhere + "), 0) AS ret_qty," +
            "    COALESCE((SELECT SUM(sri.unit_price * sri.qty_returned)        FROM sale_return_items sri " +
            "       JOIN sale_returns sr ON sr.id = sri.return_id " +
            "       JOIN sales s ON s.id = sr.original_sale_id " + retWhere + "), 0) AS ret_rev," +
            "    COALESCE((SELECT SUM(sri.purchase_price * sri.qty_returned)        FROM sale_return_items sri " +
            "       JOIN sale_returns sr ON sr.id = sri.return_id " +
            "       JOIN sales s ON s.id = sr.original_sale_id " + retWhere + "), 0) AS ret_cogs" +
            ")";
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            // Bind params in the same order the placeholders appear above:
            //   sale_qty (sub-query), sale_rev, sale_cogs → 3 × saleWhere params
            //   then ret_qty, ret_rev, ret_cogs            → 3 × retWhere  params
            int idx = 1;
            // Each of the six subqueries takes the product id, then from and to if dates are set,
            // then the warehouse id if one is given. With both filters set that is 4 parameters
            // each, 24 in total; this order must match saleWhere and retWhere.
            for (int i = 0; i < 3; i++) {
                ps.setInt(idx++, productId);
                if (hasDate) { ps.setString(idx++, fromDate); ps.setString(idx++, toDate); }
                if (hasWh)   { ps.setInt(idx++, warehouseId); }
            }
            for (int i = 0; i < 3; i++) {
                ps.setInt(idx++, productId);
                if (hasDate) { ps.setString(idx++, fromDate); ps.setString(idx++, toDate); }
                if (hasWh)   { ps.setInt(idx++, warehouseId); }
            }
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    r[0] = rs.getDouble("qty");
                    r[1] = rs.getDouble("revenue");
                    r[3] = rs.getDouble("cogs");
                }
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to get product profit info for product: " + productId, e);
        }
        // Net figures: quantity 10, revenue 1500 and cost 1000 give an average purchase price of
        // 100, a profit of 500 and a profit percentage of 33.33. A quantity or revenue of zero or
        // below sets the dependent value to 0 rather than dividing.
        r[2] = r[0] > 0 ? r[3] / r[0] : 0;   // avg purchase price (net)
        r[4] = r[1] - r[3];                    // gross profit (net)
        r[5] = r[1] > 0 ? (r[4] / r[1]) * 100 : 0; // profit %
        return r;
    }

    /**
     * For a given product, returns {expired_qty, near_expiry_qty} based on
     * stock_movements IN records and each product's expiry_alert_months setting.
     * Expiry date is taken from purchase_order_items.expiry_date when available,
     * falling back to products.expiry_date.
     * index 0 = already expired  |  index 1 = within alert window, not yet expired
     */
    public double[] getExpiryStockBreakdown(int productId) {
        // Both slots stay 0 when the query fails or no movement matches.
        double[] result = {0, 0};
        // The expiry date comes from the purchase-order line when the IN movement references a
        // purchase order, and from the product otherwise. A NULL alert-months value defaults to 3
        // here. A date before today counts as expired, so a product expiring today counts as near
        // expiry.
        String sql =
            "SELECT " +
            // expired stock
            "COALESCE(SUM(CASE WHEN date(COALESCE(poi.expiry_date, p.expiry_date)) < date('now','localtime') " +
            "  THEN sm.quantity ELSE 0 END), 0), " +
            // near-expiry: expiry_date within alert_months from today, but not yet expired
            "COALESCE(SUM(CASE WHEN date(COALESCE(poi.expiry_date, p.expiry_date)) >= date('now','localtime') " +
            "  AND date(COALESCE(poi.expiry_date, p.expiry_date)) <= date('now','localtime', " +
            "'+' || COALESCE(p.expiry_alert_months, 3) || ' months') " +
            "  THEN sm.quantity ELSE 0 END), 0) " +
            "FROM stock_movements sm " +
            "LEFT JOIN products p ON sm.product_id = p.id " +
            "LEFT JOIN purchase_orders po ON sm.reference_type = 'PURCHASE_ORDER' AND sm.reference_id = po.id " +
            "LEFT JOIN purchase_order_items poi ON poi.po_id = po.id AND poi.product_id = sm.product_id " +
            "WHERE sm.product_id = ? AND sm.movement_type = 'IN' " +
            "AND COALESCE(poi.expiry_date, p.expiry_date) IS NOT NULL";
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            ps.setInt(1, productId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) { result[0] = rs.getDouble(1); result[1] = rs.getDouble(2); }
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to get expiry stock breakdown for product: " + productId, e);
        }
        return result;
    }

    // ── Stock History ─────────────────────────────────────────────────────────

    public List<StockMovementHistory> findStockHistory(int productId, String fromDate, String toDate,
            String invoiceFilter, String expiryFilter, String dateColumn) {
        // Delegates with both the warehouse and the batch filter set to null.
        return findStockHistory(productId, fromDate, toDate, invoiceFilter,
                                expiryFilter, dateColumn, null, null);
    }

    /**
     * Overload without a batch filter. Use
     * {@link #findStockHistory(int, String, String, String, String, String, Integer, String)}
     * to also filter by batch number.
     */
    public List<StockMovementHistory> findStockHistory(int productId, String fromDate, String toDate,
            String invoiceFilter, String expiryFilter, String dateColumn, Integer warehouseId) {
        // Delegates with the batch filter set to null.
        return findStockHistory(productId, fromDate, toDate, invoiceFilter,
                                expiryFilter, dateColumn, warehouseId, null);
    }

    /**
     * History with full filter set including a batch-number LIKE filter
     * against {@code poi.batch_number}; a full or partial batch code matches.
     */
    public List<StockMovementHistory> findStockHistory(int productId, String fromDate, String toDate,
            String invoiceFilter, String expiryFilter, String dateColumn, Integer warehouseId,
            String batchFilter) {
        // Stays empty if the query fails, with the failure only logged.
        List<StockMovementHistory> list = new ArrayList<>();
        // Correlated subqueries fetch the sale number, sell price, sale date, unit and conversion
        // factor for each row. LIMIT 1 picks a single line when a sale holds the product more than
        // once. The purchase-order joins only match when the reference type is PURCHASE_ORDER.
        StringBuilder sb = new StringBuilder(
            "SELECT sm.id, sm.created_at, sm.movement_type, sm.quantity, " +
            "sm.reference_type, sm.reference_id, sm.reason, u.username AS performed_by_name, " +
            "po.invoice_number AS inv_number, po.po_number AS po_num, " +
            // Sale number for SALE references
            "CASE WHEN sm.reference_type = 'SALE' " +
            "THEN (SELECT s.sale_number FROM sales s WHERE s.id = sm.reference_id LIMIT 1) " +
            "ELSE NULL END AS sale_num, " +
            "COALESCE(poi.unit_price, p.purchase_price) AS unit_price, " +
            // Sell rate: from the sale item if this movement is a sale
            "CASE WHEN sm.reference_type = 'SALE' " +
            "THEN (SELECT si.unit_price FROM sale_items si " +
            "WHERE si.sale_id = sm.reference_id AND si.product_id = sm.product_id LIMIT 1) " +
            "ELSE NULL END AS sell_unit_price, " +
            // Per-PO-line metadata captured at purchase time, not from the current product
            "poi.mrp AS item_mrp, poi.wholesale_price AS item_wholesale, " +
            "poi.mfg_date AS item_mfg, poi.expiry_date AS item_expiry, " +
            "poi.batch_number AS item_batch, " +
            "poi.id AS poi_id, poi.updated_at AS poi_updated_at, " +
            "uu.username AS updated_by_name, " +
            // Order date for PO movements
            "po.order_date AS po_order_date, " +
            "CASE WHEN sm.reference_type = 'SALE' " +
            "THEN (SELECT COALESCE(s2.sell_date, s2.sale_date) FROM sales s2 WHERE s2.id = sm.reference_id LIMIT 1) " +
            "ELSE NULL END AS sale_sell_date, " +
            // Warehouse context
            "sm.warehouse_id, wh.name AS warehouse_name, " +
            // Transfer reference
            "stx.transfer_number AS transfer_num, " +
            // Unit used on the sale / purchase line
            "CASE WHEN sm.reference_type='SALE' " +
            "  THEN (SELECT pu.unit_name FROM sale_items si " +
            "        LEFT JOIN product_units pu ON pu.id = si.unit_id " +
            "        WHERE si.sale_id = sm.reference_id AND si.product_id = sm.product_id LIMIT 1) " +
            "  WHEN sm.reference_type='PURCHASE_ORDER' " +
            "  THEN (SELECT pu2.unit_name FROM product_units pu2 WHERE pu2.id = poi.unit_id) " +
            "  ELSE NULL END AS unit_name, " +
            "CASE WHEN sm.reference_type='SALE' " +
            "  THEN (SELECT COALESCE(si.conversion_factor, 1) FROM sale_items si " +
            "        WHERE si.sale_id = sm.reference_id AND si.product_id = sm.product_id LIMIT 1) " +
            "  WHEN sm.reference_type='PURCHASE_ORDER' " +
            "  THEN COALESCE(poi.conversion_factor, 1) " +
            "  ELSE 1 END AS conv_factor " +
            "FROM stock_movements sm " +
            "LEFT JOIN users u ON sm.performed_by = u.id " +
            "LEFT JOIN products p ON sm.product_id = p.id " +
            "LEFT JOIN purchase_orders po ON sm.reference_type='PURCHASE_ORDER' AND sm.reference_id = po.id " +
            "LEFT JOIN purchase_order_items poi ON poi.po_id = po.id AND poi.product_id = sm.product_id " +
            "LEFT JOIN users uu ON poi.updated_by = uu.id " +
            "LEFT JOIN warehouses wh ON sm.warehouse_id = wh.id " +
            "LEFT JOIN stock_transfers stx ON sm.reference_type='TRANSFER' AND sm.reference_id = stx.id " +
            "WHERE sm.product_id = ?"
        );

        // Holds only Integer and String values, in the same order the placeholders are appended to
        // the SQL. The product id is always first.
        List<Object> params = new ArrayList<>();
        params.add(productId);

        // Date range filter — which date column to filter on
        String dateCol;
        // A null dateColumn maps to MOVEMENT, which, like CREATED and any unknown value, filters
        // on the movement time. ORDER uses the purchase-order date, then the sale date, then the
        // movement time.
        switch (dateColumn != null ? dateColumn : "MOVEMENT") {
            case "ORDER": dateCol = "COALESCE(po.order_date, CASE WHEN sm.reference_type = 'SALE' THEN (SELECT COALESCE(s2.sell_date, s2.sale_date) FROM sales s2 WHERE s2.id = sm.reference_id LIMIT 1) ELSE NULL END, sm.created_at)"; break;
            // The MFG and EXPIRY columns exist only on purchase-order lines. When a bound is set,
            // other movements have NULL there and drop out of the filter.
            case "MFG":   dateCol = "poi.mfg_date"; break;
            case "EXPIRY":dateCol = "poi.expiry_date"; break;
            case "CREATED":dateCol = "sm.created_at"; break;
            default:      dateCol = "sm.created_at"; break;
        }
        // Each bound applies on its own, so a from date without a to date is allowed.
        if (fromDate != null && !fromDate.isBlank()) {
            sb.append(" AND date(").append(dateCol).append(") >= ?");
            params.add(fromDate);
        }
        if (toDate != null && !toDate.isBlank()) {
            sb.append(" AND date(").append(dateCol).append(") <= ?");
            params.add(toDate);
        }
        // Matches only po.invoice_number, so any movement without a purchase order is excluded
        // once this filter is set.
        if (invoiceFilter != null && !invoiceFilter.isBlank()) {
            sb.append(" AND po.invoice_number LIKE ?");
            params.add("%" + invoiceFilter + "%");
        }
        if (batchFilter != null && !batchFilter.isBlank()) {
            // Per-batch search: substring match against the batch_number column
            sb.append(" AND poi.batch_number LIKE ?");
            params.add("%" + batchFilter + "%");
        }
        // LocalDate.toString gives an ISO yyyy-MM-dd string, which compares correctly against the
        // output of SQLite's date() function.
        String today = LocalDate.now().toString();
        // "Near" = within next 3 months from today
        String threeMonths = LocalDate.now().plusMonths(3).toString();
        // EXPIRED means strictly before today. NEAR_EXPIRY runs from today to three months ahead,
        // inclusive. VALID means no expiry or later than three months ahead, so a date exactly
        // three months ahead counts as near, not valid. Any other value, null included, applies no
        // expiry filter.
        if ("EXPIRED".equals(expiryFilter)) {
            sb.append(" AND poi.expiry_date IS NOT NULL AND date(poi.expiry_date) < ?");
            params.add(today);
        } else if ("NEAR_EXPIRY".equals(expiryFilter)) {
            sb.append(" AND poi.expiry_date IS NOT NULL AND date(poi.expiry_date) >= ? AND date(poi.expiry_date) <= ?");
            params.add(today);
            params.add(threeMonths);
        } else if ("VALID".equals(expiryFilter)) {
            sb.append(" AND (poi.expiry_date IS NULL OR date(poi.expiry_date) > ?)");
            params.add(threeMonths);
        }
        if (warehouseId != null) {
            sb.append(" AND sm.warehouse_id = ?");
            params.add(warehouseId);
        }
        // The newest movements come first.
        sb.append(" ORDER BY sm.created_at DESC");

        try (PreparedStatement ps = conn().prepareStatement(sb.toString())) {
            for (int i = 0; i < params.size(); i++) {
                Object val = params.get(i);
                // An Integer is bound with setInt and every other value with setString on its
                // text.
                if (val instanceof Integer iv) ps.setInt(i + 1, iv);
                else ps.setString(i + 1, val.toString());
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    StockMovementHistory h = new StockMovementHistory();
                    h.setId(rs.getInt("id"));
                    h.setDate(rs.getString("created_at"));
                    h.setMovementType(rs.getString("movement_type"));
                    h.setQuantity(rs.getDouble("quantity"));
                    h.setInvoiceNumber(rs.getString("inv_number"));
                    double up = rs.getDouble("unit_price");
                    h.setUnitPrice(rs.wasNull() ? null : up);
                    double sup = rs.getDouble("sell_unit_price");
                    h.setSellUnitPrice(rs.wasNull() ? null : sup);
                    h.setReferenceType(rs.getString("reference_type"));
                    // getInt returns 0 for NULL, so wasNull is what separates a missing reference
                    // from an id of 0.
                    int refId = rs.getInt("reference_id");
                    h.setReferenceId(rs.wasNull() ? null : refId);
                    // Best human-readable reference
                    String saleNum = rs.getString("sale_num");
                    String poNum   = rs.getString("po_num");
                    String transferNum = rs.getString("transfer_num");
                    // The SALE, PURCHASE_ORDER and TRANSFER types use their own document number
                    // when it resolves. Otherwise the reference is the type plus " #" and the id:
                    // a TRANSFER with id 7 and no transfer row gives "TRANSFER #7", and a null
                    // type gives null.
                    if ("SALE".equals(h.getReferenceType()) && saleNum != null)
                        h.setReference(saleNum);
                    else if ("PURCHASE_ORDER".equals(h.getReferenceType()) && poNum != null)
                        h.setReference(poNum);
                    else if ("TRANSFER".equals(h.getReferenceType()) && transferNum != null)
                        h.setReference(transferNum);
                    else
                        h.setReference(h.getReferenceType() != null
                            ? h.getReferenceType() + (h.getReferenceId() != null ? " #" + h.getReferenceId() : "")
                            : null);
                    h.setPerformedBy(rs.getString("performed_by_name"));
                    h.setReason(rs.getString("reason"));
                    // Per-PO metadata captured at purchase time; NULL when the PO line has none.
                    double mrpVal = rs.getDouble("item_mrp");
                    h.setMrp(rs.wasNull() ? null : mrpVal);
                    double wsVal = rs.getDouble("item_wholesale");
                    h.setWholesalePrice(rs.wasNull() ? null : wsVal);
                    h.setMfgDate(rs.getString("item_mfg"));
                    h.setExpiryDate(rs.getString("item_expiry"));
                    h.setBatchNumber(rs.getString("item_batch"));
                    int poiIdVal = rs.getInt("poi_id");
                    h.setPoiId(rs.wasNull() ? null : poiIdVal);
                    h.setCreatedAt(rs.getString("created_at"));
                    // The creator name reuses the movement's performer column, so it always equals
                    // performedBy.
                    h.setCreatedByName(rs.getString("performed_by_name"));
                    h.setUpdatedAt(rs.getString("poi_updated_at"));
                    h.setUpdatedByName(rs.getString("updated_by_name"));
                    // Warehouse context
                    int whId = rs.getInt("warehouse_id");
                    h.setWarehouseId(rs.wasNull() ? null : whId);
                    h.setWarehouseName(rs.getString("warehouse_name"));
                    // Unit info (for UOM transactions)
                    try { h.setUnitName(rs.getString("unit_name")); } catch (Exception ignored) {}
                    try {
                        double cf = rs.getDouble("conv_factor");
                        h.setConversionFactor(cf > 0 ? cf : 1.0);
                    } catch (Exception ignored) {}
                    // Order date: PO order date → sale date → movement date
                    String orderDate = null;
                    try { orderDate = rs.getString("po_order_date"); } catch (Exception ignored) {}
                    if (orderDate == null) { try { orderDate = rs.getString("sale_sell_date"); } catch (Exception ignored) {} }
                    if (orderDate == null) orderDate = rs.getString("created_at");
                    h.setOrderDate(orderDate);
                    // Row totals
                    boolean isSale = "SALE".equals(h.getReferenceType());
                    h.setInvoiceTotal(!isSale && h.getUnitPrice() != null
                        ? h.getQuantity() * h.getUnitPrice() : null);
                    h.setMrpTotal(h.getMrp() != null ? h.getQuantity() * h.getMrp() : null);
                    h.setSellTotal(isSale && h.getSellUnitPrice() != null
                        ? h.getQuantity() * h.getSellUnitPrice() : null);
                    list.add(h);
                }
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to find stock history", e);
        }
        return list;
    }

    /**
     * Lists each brand of an active product once, skipping null and empty values, in sorted order.
     */
    public List<String> findDistinctBrands() {
        List<String> list = new ArrayList<>();
        String sql = "SELECT DISTINCT brand FROM products WHERE brand IS NOT NULL AND brand != '' AND is_active=1 ORDER BY brand";
        try (Statement stmt = conn().createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) list.add(rs.getString("brand"));
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to find distinct brands", e); }
        return list;
    }

    /**
     * Lists each unit of an active product once, skipping null and empty values, in sorted order.
     */
    public List<String> findDistinctUnits() {
        List<String> list = new ArrayList<>();
        String sql = "SELECT DISTINCT unit FROM products WHERE unit IS NOT NULL AND unit != '' AND is_active=1 ORDER BY unit";
        try (Statement stmt = conn().createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) list.add(rs.getString("unit"));
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to find distinct units", e); }
        return list;
    }
}
