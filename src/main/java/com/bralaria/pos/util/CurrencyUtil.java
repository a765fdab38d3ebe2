package com.bralaria.pos.util;

import java.util.Locale;

/**
 * Centralised amount display formatter (US locale, no currency symbol).
 *
 * Examples:
 *   CurrencyUtil.format(1500.0)      →  1,500
 *   CurrencyUtil.formatMoney(0.5)    →  0.50
 *   CurrencyUtil.formatPlain(1500)   →  1500
 */
public final class CurrencyUtil {

    private CurrencyUtil() {}

    /** @return "1,500"  — thousand groups, no decimals. */
    public static String format(double amount) {
        return String.format(Locale.US, "%,.0f", amount);
    }

    /**
     * @return "1,500"  — thousand groups, no decimals.
     */
    public static String formatRaw(double amount) {
        return String.format(Locale.US, "%,.0f", amount);
    }

    /**
     * @return "1,500" for whole amounts, "1,500.50" otherwise.
     */
    public static String formatMoney(double amount) {
        // Round to nearest 0.01 to avoid floating-point issues like 1500.000001
        long cents = Math.round(amount * 100);
        // A fraction under half a cent counts as whole, so the no-decimal branch rounds it off.
        return (cents % 100 == 0)
                ? String.format(Locale.US, "%,.0f", amount)  // whole number — no .00
                : String.format(Locale.US, "%,.2f", amount); // has a fraction — show .XX

    }

    /**
     * @return "1500"  — no thousand separators, no decimals.
     */
    public static String formatPlain(double amount) {
        // Half-way values round as Formatter does, e.g. 2.5 gives "3".
        return String.format(Locale.US, "%.0f", amount);
    }

    /**
     * @return "1500"  — clean string for use in text fields / input boxes.
     *         No thousand separators.
     */
    public static String formatInput(double amount) {
        // Same whole-versus-fraction rule as formatMoney but without grouping, so the text can be
        // parsed back as a number.
        long cents = Math.round(amount * 100);
        // Whole amount  — no decimal point
        // Has a fraction — show 2 decimal places (e.g. 0.50, 49.99)
        return (cents % 100 == 0)
                ? String.format(Locale.US, "%.0f", amount)
                : String.format(Locale.US, "%.2f", amount);
    }
}
