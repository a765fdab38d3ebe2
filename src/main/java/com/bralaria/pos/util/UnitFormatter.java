package com.bralaria.pos.util;

import com.bralaria.pos.model.Product;
import com.bralaria.pos.model.ProductUnit;

/**
 * Consistent formatting of product quantities / stock across all screens.
 *
 * Stock is kept in the product's base unit (Product.unit).
 * For multi-unit products a secondary breakdown shows the stock in the
 * largest pack unit as well.
 */
public final class UnitFormatter {

    /**
     * Static helpers only; no instances.
     */
    private UnitFormatter() {}

    /** "27 Kgs" — stock in base unit only. */
    public static String formatStock(Product p) {
        // A null product yields "" instead of failing.
        if (p == null) return "";
        return QtyUtil.format(p.getStockQty()) + " " + nullToEmpty(p.getUnit());
    }

    /**
     * "123 Kgs (= 20 Bag)" — stock in base unit plus largest pack equivalent.
     * Falls back to plain stock if product has only the base unit.
     */
    public static String formatStockWithBreakdown(Product p) {
        String plain = formatStock(p);
        // Products without several units keep the plain base-unit text.
        if (p == null || !p.hasMultipleUnits()) return plain;

        // Find the "largest" unit. Conversion values are relative to the
        // base unit, so bigger conversion = bigger pack.
        ProductUnit largest = null;
        for (ProductUnit u : p.getUnits()) {
            // The base unit is skipped, so the breakdown is always in a pack unit.
            if (u.isBase()) continue;
            if (largest == null || u.getConversionToBase() > largest.getConversionToBase()) {
                largest = u;
            }
        }
        // A conversion near 1 would repeat the base quantity, and zero or negative values would
        // break the division, so these fall back to plain stock.
        if (largest == null || largest.getConversionToBase() <= 1.0001) return plain;

        // Stock is in base units; 120 Kgs with a 50-Kg bag gives 2.4 bags.
        double inPacks = p.getStockQty() / largest.getConversionToBase();
        return plain + " (= " + QtyUtil.format(inPacks) + " " + largest.getUnitName() + ")";
    }

    /** "2 Bag" — a quantity with its unit name. */
    public static String formatLineQty(double packQty, String unitName) {
        return QtyUtil.format(packQty) + " " + nullToEmpty(unitName);
    }

    private static String nullToEmpty(String s) { return s == null ? "" : s; }
}
