package com.bralaria.pos.dao;

import com.bralaria.pos.model.ProductUnit;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Data access for product_units: the selling units of a product. Every product has one base unit
 * (is_base = 1, conversion 1.0) that mirrors the product's own unit and prices; packs hold
 * conversion_to_base base units each. Removed packs are deactivated, not deleted, because sale and
 * purchase lines keep pointing at them. Errors are logged and swallowed.
 */
public class ProductUnitDao {

    private static final Logger LOG = Logger.getLogger(ProductUnitDao.class.getName());
    private static final SecureRandom RANDOM = new SecureRandom();

    private Connection conn() { return DatabaseManager.getInstance().getConnection(); }

    /** Active units of a product: the base unit first, then packs in sort order. */
    public List<ProductUnit> findByProductId(int productId) {
        List<ProductUnit> list = new ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT * FROM product_units WHERE product_id=? AND is_active=1 " +
                "ORDER BY is_base DESC, sort_order, id")) {
            ps.setInt(1, productId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) list.add(map(rs));
            }
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to find units for product: " + productId, e); }
        return list;
    }

    /** The active unit of an active product carrying this unit-level barcode, if any. */
    public Optional<ProductUnit> findByBarcode(String code) {
        if (code == null || code.isBlank()) return Optional.empty();
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT pu.* FROM product_units pu JOIN products p ON p.id = pu.product_id " +
                "WHERE pu.barcode=? AND pu.is_active=1 AND p.is_active=1 ORDER BY pu.id LIMIT 1")) {
            // The code is trimmed to match bindUnit, which stores barcodes trimmed.
            ps.setString(1, code.trim());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return Optional.of(map(rs));
            }
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to find unit by barcode: " + code, e); }
        return Optional.empty();
    }

    /**
     * Creates the base unit of a product unless it already has one. A blank unit name becomes
     * "pcs".
     */
    public void ensureBaseUnit(int productId, String unitName, double sellingPrice, Double wholesalePrice) {
        // findBaseUnitId also counts an inactive base unit, so that one is neither recreated nor
        // reactivated here. syncBaseUnit reactivates it.
        if (findBaseUnitId(productId) > 0) return;
        ProductUnit u = new ProductUnit();
        u.setProductId(productId);
        u.setUnitName(unitName == null || unitName.isBlank() ? "pcs" : unitName.trim());
        u.setConversionToBase(1.0);
        u.setSellingPrice(sellingPrice);
        u.setWholesalePrice(wholesalePrice);
        u.setBase(true);
        u.setSortOrder(0);
        u.setActive(true);
        insert(u);
    }

    /**
     * Copies the product's unit name and prices onto its base unit, creating the base unit when
     * the product has none yet.
     */
    public void syncBaseUnit(int productId, String unitName, double sellingPrice, Double wholesalePrice) {
        int baseId = findBaseUnitId(productId);
        if (baseId <= 0) {
            ensureBaseUnit(productId, unitName, sellingPrice, wholesalePrice);
            return;
        }
        try (PreparedStatement ps = conn().prepareStatement(
                "UPDATE product_units SET unit_name=?, selling_price=?, wholesale_price=?, conversion_to_base=1, " +
                "is_active=1, updated_at=datetime('now','localtime') WHERE id=?")) {
            ps.setString(1, unitName == null || unitName.isBlank() ? "pcs" : unitName.trim());
            ps.setDouble(2, sellingPrice);
            if (wholesalePrice != null) ps.setDouble(3, wholesalePrice); else ps.setNull(3, Types.REAL);
            ps.setInt(4, baseId);
            ps.executeUpdate();
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to sync base unit for product: " + productId, e); }
    }

    /** Inserts a unit and writes the new id back into it (left at 0 on failure). */
    public void insert(ProductUnit u) {
        try (PreparedStatement ps = conn().prepareStatement(
                "INSERT INTO product_units(product_id,unit_name,conversion_to_base,selling_price,wholesale_price," +
                "barcode,is_base,sort_order,is_active) VALUES(?,?,?,?,?,?,?,?,?)",
                Statement.RETURN_GENERATED_KEYS)) {
            bindUnit(ps, u);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) u.setId(keys.getInt(1));
            }
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to insert unit for product: " + u.getProductId(), e); }
    }

    /**
     * All nine bound columns are overwritten, so the object must carry every field, not just the
     * changed ones.
     */
    public void update(ProductUnit u) {
        try (PreparedStatement ps = conn().prepareStatement(
                "UPDATE product_units SET product_id=?,unit_name=?,conversion_to_base=?,selling_price=?,wholesale_price=?," +
                "barcode=?,is_base=?,sort_order=?,is_active=?,updated_at=datetime('now','localtime') WHERE id=?")) {
            bindUnit(ps, u);
            // The id is the tenth placeholder, after the nine bound by bindUnit.
            ps.setInt(10, u.getId());
            ps.executeUpdate();
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to update unit: " + u.getId(), e); }
    }

    /** Soft-deletes a pack; the row stays for the sale and purchase lines that reference it. */
    public void deactivate(int unitId) {
        try (PreparedStatement ps = conn().prepareStatement(
                "UPDATE product_units SET is_active=0, updated_at=datetime('now','localtime') WHERE id=? AND is_base=0")) {
            ps.setInt(1, unitId);
            ps.executeUpdate();
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to deactivate unit: " + unitId, e); }
    }

    /**
     * A random 13-digit EAN-13 code in the in-store range (leading 2) that no product or unit
     * uses yet. Falls back to a time-based code if no free one is found.
     */
    public String generateUniquePackBarcode() {
        // "2" plus 11 random digits gives the 12 digits the check digit needs; that makes 13 in
        // total.
        for (int attempt = 0; attempt < 20; attempt++) {
            StringBuilder sb = new StringBuilder("2");
            for (int i = 0; i < 11; i++) sb.append(RANDOM.nextInt(10));
            sb.append(ean13CheckDigit(sb));
            String code = sb.toString();
            if (!barcodeInUse(code)) return code;
        }
        StringBuilder sb = new StringBuilder("2")
                .append(String.format("%011d", System.currentTimeMillis() % 100_000_000_000L));
        return sb.append(ean13CheckDigit(sb)).toString();
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /** Id of the product's base unit (active or not), or 0 when it has none. */
    private int findBaseUnitId(int productId) {
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT id FROM product_units WHERE product_id=? AND is_base=1 ORDER BY is_active DESC, id LIMIT 1")) {
            ps.setInt(1, productId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getInt(1);
            }
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to find base unit for product: " + productId, e); }
        return 0;
    }

    /** True when a unit or a product already carries the code; a failed check counts as in use. */
    private boolean barcodeInUse(String code) {
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT (SELECT COUNT(*) FROM product_units WHERE barcode=?) " +
                "     + (SELECT COUNT(*) FROM products WHERE barcode=? OR vendor_sku=? OR sku=?)")) {
            for (int i = 1; i <= 4; i++) ps.setString(i, code);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Barcode uniqueness check failed", e);
            // Reporting "in use" on failure makes the caller try again rather than hand out an
            // unchecked code.
            return true;
        }
    }

    /** EAN-13 check digit of the first 12 digits: weights 1,3,1,3… from the left. */
    private static int ean13CheckDigit(CharSequence first12) {
        int sum = 0;
        for (int i = 0; i < 12; i++) {
            // This assumes the first 12 characters are ASCII digits.
            int d = first12.charAt(i) - '0';
            sum += (i % 2 == 0) ? d : d * 3;
        }
        // Example: "200000000000" sums to 2, so (10 - 2) % 10 gives 8. The outer % 10 turns a sum
        // that is a multiple of 10 into 0, not 10.
        return (10 - sum % 10) % 10;
    }

    /** Binds the nine columns shared by insert and update, in that order. */
    private static void bindUnit(PreparedStatement ps, ProductUnit u) throws SQLException {
        ps.setInt(1, u.getProductId());
        ps.setString(2, u.getUnitName());
        // A conversion of 0 or less is stored as 1.0. map applies the same rule on read.
        ps.setDouble(3, u.getConversionToBase() > 0 ? u.getConversionToBase() : 1.0);
        ps.setDouble(4, u.getSellingPrice());
        if (u.getWholesalePrice() != null) ps.setDouble(5, u.getWholesalePrice()); else ps.setNull(5, Types.REAL);
        // A blank barcode is stored as NULL so an empty scan never matches it.
        if (u.getBarcode() == null || u.getBarcode().isBlank()) ps.setNull(6, Types.VARCHAR);
        else ps.setString(6, u.getBarcode().trim());
        ps.setInt(7, u.isBase() ? 1 : 0);
        ps.setInt(8, u.getSortOrder());
        ps.setInt(9, u.isActive() ? 1 : 0);
    }

    private ProductUnit map(ResultSet rs) throws SQLException {
        ProductUnit u = new ProductUnit();
        u.setId(rs.getInt("id"));
        u.setProductId(rs.getInt("product_id"));
        u.setUnitName(rs.getString("unit_name"));
        double conv = rs.getDouble("conversion_to_base");
        u.setConversionToBase(conv > 0 ? conv : 1.0);
        u.setSellingPrice(rs.getDouble("selling_price"));
        double wp = rs.getDouble("wholesale_price");
        // getDouble returns 0 for NULL, so wasNull is what tells "no wholesale price" apart from a
        // price of 0.
        u.setWholesalePrice(rs.wasNull() ? null : wp);
        u.setBarcode(rs.getString("barcode"));
        u.setBase(rs.getInt("is_base") == 1);
        u.setSortOrder(rs.getInt("sort_order"));
        u.setActive(rs.getInt("is_active") == 1);
        return u;
    }
}
