/*
 * Holds string constants written as Unicode escapes, one per receipt field named by each constant,
 * plus a lookup that turns a payment-method code into the matching constant. Callers read the
 * constants directly, and paymentMethod is the only logic in the class.
 */
package com.bralaria.pos.util;

/**
 * Final with a private constructor, so it is used only through its static members.
 */
public final class SindhiReceiptLabels {

    private SindhiReceiptLabels() {}

    /**
     * Each label is a fixed escaped string; several contain spaces or punctuation and are used as
     * written.
     */
    public static final String RECEIPT = "\u0631\u0633\u064a\u062f";
    public static final String DATE = "\u062a\u0627\u0631\u064a\u062e";
    public static final String CUSTOMER = "\u06af\u0631\u0627\u0647\u06aa";
    public static final String PAYMENT = "\u0627\u062f\u0627\u0626\u06af\u064a";
    public static final String CASH = "\u0646\u0642\u062f";
    public static final String CREDIT = "\u0627\u064f\u062f\u0647\u0627\u0631";
    public static final String PARTIAL = "\u062c\u0632\u0648\u064a";
    public static final String ITEM = "\u0634\u064e\u064a\u0621\u0650";
    public static final String QUANTITY = "\u0645\u0642\u062f\u0627\u0631";
    public static final String SALE_PRICE = "\u0648\u06aa\u0631\u064a \u0642\u064a\u0645\u062a";
    public static final String PRICE = "\u0642\u064a\u0645\u062a";
    public static final String TOTAL = "\u06aa\u064f\u0644";
    public static final String SUBTOTAL = "\u0630\u064a\u0644\u064a \u06aa\u064f\u0644";
    public static final String DISCOUNT = "\u0631\u0639\u0627\u064a\u062a";
    public static final String TAX = "\u067d\u064a\u06aa\u0633";
    public static final String GRAND_TOTAL = "\u06aa\u064f\u0644 \u0631\u0642\u0645";
    public static final String AMOUNT_PAID = "\u0627\u062f\u0627 \u067f\u064a\u0644 \u0631\u0642\u0645";
    public static final String CHANGE = "\u0648\u0627\u067e\u0633\u064a";
    public static final String PHONE = "\u0641\u0648\u0646";
    public static final String WALK_IN = "\u0648\u0627\u06aa \u0627\u0650\u0646";
    public static final String THANK_YOU = "\u062a\u0648\u0647\u0627\u0646 \u062c\u064a \u06aa\u0627\u0631\u0648\u0628\u0627\u0631 \u062c\u064a \u0645\u0647\u0631\u0628\u0627\u0646\u064a!";
    public static final String FOOTER_BRAND = "\u0628\u0650\u0644 \u06aa\u0631\u0648 - \u0646\u0645\u0648\u0646\u0648 \u0633\u0627\u0641\u067d";
    public static final String REMAINING = "\u0628\u0627\u0642\u064a \u0631\u0642\u0645 (\u0627\u064f\u062f\u0647\u0627\u0631)";
    public static final String ADVANCE_SALE = "\u2605 \u0627\u06b3\u0648\u0627\u067d \u0628\u064f\u06aa\u0646\u06af \u2605";
    public static final String ADVANCE_NOTE = "\u0634\u064a\u0648\u0646 \u062d\u0648\u0627\u0644\u064a \u067f\u064a\u06bb \u0628\u0627\u0642\u064a \u0622\u0647\u0646";

    /**
     * A null method yields an empty string instead of failing.
     */
    public static String paymentMethod(String method) {
        if (method == null) return "";
        // Matching ignores case, so "cash" returns CASH; an unknown code such as "CARD" comes back
        // unchanged, in its original case.
        return switch (method.toUpperCase()) {
            case "CASH" -> CASH;
            case "CREDIT" -> CREDIT;
            case "PARTIAL" -> PARTIAL;
            default -> method;
        };
    }
}
