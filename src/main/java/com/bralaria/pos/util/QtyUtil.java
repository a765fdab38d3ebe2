package com.bralaria.pos.util;

import java.util.Locale;

/**
 * Formatting helpers for quantities (stock, sales, KPIs).
 *
 * <p>Whole counts show as integers (e.g. 1000 pcs), not
 * {@code 1000.000}. Decimal units (kg, L) keep fractional display.
 */
public final class QtyUtil {

    private QtyUtil() {}

    /** Whole quantities show without decimals; fractional show up to 3 places (trimmed). */
    public static String format(double qty) {
        // Whole finite values print as integers, e.g. 1000.0 → "1000"; infinity goes to the
        // decimal branch.
        if (qty == Math.floor(qty) && !Double.isInfinite(qty)) {
            return Long.toString((long) qty);
        }
        // Locale.US keeps '.' as the separator; 2.5 → "2.500" → trailing zeros and then '.'
        // trimmed → "2.5".
        String s = String.format(Locale.US, "%.3f", qty);
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == '0') end--;
        if (end > 0 && s.charAt(end - 1) == '.') end--;
        return s.substring(0, end);
    }
}
