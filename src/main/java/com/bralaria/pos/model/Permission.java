/*
 * Defines a fixed set of permission keys as string constants, some named for screens and the rest
 * for features, including three date-edit keys. The constants are grouped into three ordered,
 * unmodifiable lists, and a static block joins them into ALL_KEYS: screens first, then the date
 * keys, then the action keys. Two private maps give each key a short label and a longer
 * description. label and description are the only lookups, and both fall back to a default instead
 * of throwing when a key is missing. Everything is static and built once when the class
 * initialises.
 */
package com.bralaria.pos.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Central registry of all granular permissions in the POS.
 *
 * Screen keys  → which menu items / screens are visible
 * Feature keys → which actions / buttons are enabled on screens
 */
public final class Permission {

    /**
     * Private, so the class works only as a holder of static constants and lookups and cannot be
     * created from outside.
     */
    private Permission() {}

    // ─── Screen keys ─────────────────────────────────────────────────────────
    public static final String SCREEN_DASHBOARD       = "screen.dashboard";
    /**
     * Each value is a compile-time constant, so code compiled against it holds its own copy of the
     * string. Changing a value changes the key every caller compares against, and any text saved
     * under the old value would no longer match.
     */
    public static final String SCREEN_SALES           = "screen.sales";
    public static final String SCREEN_INVENTORY       = "screen.inventory";
    public static final String SCREEN_PURCHASE_ORDERS = "screen.purchase_orders";
    public static final String SCREEN_CUSTOMERS       = "screen.customers";
    public static final String SCREEN_SUPPLIERS       = "screen.suppliers";
    public static final String SCREEN_KHATA           = "screen.khata";
    public static final String SCREEN_CREDIT          = "screen.credit";
    public static final String SCREEN_EXPENSES        = "screen.expenses";
    public static final String SCREEN_REPORTS         = "screen.reports";
    public static final String SCREEN_ADMIN           = "screen.admin";
    public static final String SCREEN_SALE_ORDERS     = "screen.sale_orders";
    public static final String SCREEN_AI              = "screen.ai";
    public static final String SCREEN_LICENSE         = "screen.license";
    /**
     * SCREEN_INSTALLMENTS is declared last here but sits right after SCREEN_CREDIT in SCREEN_KEYS.
     * The order of that list, not the declaration order, is the one meant for display.
     */
    public static final String SCREEN_INSTALLMENTS    = "screen.installments";

    // ─── Date field keys ──────────────────────────────────────────────────────
    public static final String FEATURE_DATE_EDIT_SALE      = "feature.date_edit_sale";
    /**
     * The three date keys share the feature. prefix but are collected in DATE_KEYS, kept apart
     * from FEATURE_KEYS, and are placed between screens and features in ALL_KEYS.
     */
    public static final String FEATURE_DATE_EDIT_PO        = "feature.date_edit_po";
    public static final String FEATURE_DATE_EDIT_LEDGER    = "feature.date_edit_ledger";

    /**
     * These action keys have no section heading but belong to FEATURE_KEYS like the groups below.
     * A new feature key needs an entry in FEATURE_KEYS, LABELS and DESCRIPTIONS. Without them it
     * is absent from ALL_KEYS, label returns its raw text, and description returns an empty
     * string.
     */
    public static final String FEATURE_VOID_SALE           = "feature.void_sale";
    public static final String FEATURE_RETURN_SALE         = "feature.return_sale";
    public static final String FEATURE_EXCHANGE_SALE       = "feature.exchange_sale";
    public static final String FEATURE_FULFILL_ADVANCE     = "feature.fulfill_advance";
    public static final String FEATURE_VIEW_REVENUE        = "feature.view_revenue";
    /**
     * The constant name is shortened, but the key text spells out view_all_transactions in full.
     */
    public static final String FEATURE_VIEW_ALL_TX         = "feature.view_all_transactions";
    public static final String FEATURE_DELETE_CUSTOMER     = "feature.delete_customer";
    public static final String FEATURE_DELETE_SUPPLIER     = "feature.delete_supplier";
    public static final String FEATURE_CLOSE_CUSTOMER_KHATA = "feature.close_customer_khata";
    public static final String FEATURE_CLOSE_SUPPLIER_KHATA = "feature.close_supplier_khata";

    // ─── Khata / Ledger feature keys ──────────────────────────────────────────
    public static final String FEATURE_EDIT_KHATA_ENTRY    = "feature.edit_khata_entry";
    public static final String FEATURE_DELETE_KHATA_ENTRY  = "feature.delete_khata_entry";
    public static final String FEATURE_VIEW_LEDGER_AUDIT   = "feature.view_ledger_audit";

    // ─── Export / Report sharing feature keys ─────────────────────────────────
    public static final String FEATURE_EXPORT_KHATA          = "feature.export_khata";
    public static final String FEATURE_EXPORT_CUSTOMERS      = "feature.export_customers";
    public static final String FEATURE_EXPORT_SUPPLIERS      = "feature.export_suppliers";
    public static final String FEATURE_EXPORT_SALES          = "feature.export_sales";
    public static final String FEATURE_EXPORT_PURCHASE_ORDERS = "feature.export_purchase_orders";
    public static final String FEATURE_EXPORT_REPORTS        = "feature.export_reports";
    public static final String FEATURE_EXPORT_EXPENSES       = "feature.export_expenses";
    public static final String FEATURE_EXPORT_CREDIT         = "feature.export_credit";

    // ─── Installment feature keys ────────────────────────────────────────────
    public static final String FEATURE_MANAGE_INSTALLMENTS  = "feature.manage_installments";
    /**
     * Managing and exporting installments are two separate keys, and both are distinct from the
     * SCREEN_INSTALLMENTS screen key.
     */
    public static final String FEATURE_EXPORT_INSTALLMENTS  = "feature.export_installments";

    // ─── Tax feature keys ───────────────────────────────────────────────────
    public static final String FEATURE_MANAGE_TAXES          = "feature.manage_taxes";

    // ─── All screen keys (ordered for display) ────────────────────────────────
    public static final List<String> SCREEN_KEYS = List.of(
        SCREEN_DASHBOARD, SCREEN_SALES, SCREEN_INVENTORY, SCREEN_PURCHASE_ORDERS,
        SCREEN_CUSTOMERS, SCREEN_SUPPLIERS, SCREEN_KHATA, SCREEN_CREDIT,
        SCREEN_INSTALLMENTS, SCREEN_EXPENSES, SCREEN_REPORTS, SCREEN_SALE_ORDERS,
        SCREEN_ADMIN, SCREEN_AI, SCREEN_LICENSE
    );

    // ─── Date field keys ─────────────────────────────────────────────────────
    public static final List<String> DATE_KEYS = List.of(
        FEATURE_DATE_EDIT_SALE, FEATURE_DATE_EDIT_PO, FEATURE_DATE_EDIT_LEDGER
    );

    // ─── All feature keys ────────────────────────────────────────────────────
    public static final List<String> FEATURE_KEYS = List.of(
        FEATURE_VOID_SALE, FEATURE_RETURN_SALE, FEATURE_EXCHANGE_SALE,
        FEATURE_FULFILL_ADVANCE, FEATURE_VIEW_REVENUE, FEATURE_VIEW_ALL_TX,
        FEATURE_DELETE_CUSTOMER, FEATURE_DELETE_SUPPLIER,
        FEATURE_CLOSE_CUSTOMER_KHATA, FEATURE_CLOSE_SUPPLIER_KHATA,
        FEATURE_EDIT_KHATA_ENTRY, FEATURE_DELETE_KHATA_ENTRY, FEATURE_VIEW_LEDGER_AUDIT,
        FEATURE_MANAGE_INSTALLMENTS, FEATURE_MANAGE_TAXES,
        FEATURE_EXPORT_KHATA, FEATURE_EXPORT_CUSTOMERS, FEATURE_EXPORT_SUPPLIERS,
        FEATURE_EXPORT_SALES, FEATURE_EXPORT_PURCHASE_ORDERS, FEATURE_EXPORT_REPORTS,
        FEATURE_EXPORT_EXPENSES, FEATURE_EXPORT_CREDIT, FEATURE_EXPORT_INSTALLMENTS
    );

    // ─── All keys combined ───────────────────────────────────────────────────
    public static final List<String> ALL_KEYS;
    static {
        // Static initialisers run in textual order, so this block must come after SCREEN_KEYS,
        // DATE_KEYS and FEATURE_KEYS are assigned. Moved above them, it would pass null to the
        // ArrayList constructor and class initialisation would fail.
        var all = new ArrayList<>(SCREEN_KEYS);
        // Appending date keys before feature keys fixes the combined order. Adding a key to any of
        // the three lists shifts the positions of every later key in ALL_KEYS.
        all.addAll(DATE_KEYS);
        all.addAll(FEATURE_KEYS);
        // List.copyOf gives an unmodifiable list and throws on a null element. ALL_KEYS therefore
        // holds 15 screen keys, 3 date keys and 24 feature keys, 42 in total, in that order.
        // Duplicates would not be removed.
        ALL_KEYS = List.copyOf(all);
    }

    // ─── UI labels ───────────────────────────────────────────────────────────
    private static final Map<String, String> LABELS;
    static {
        // LinkedHashMap keeps insertion order, but this private map is only read by key inside
        // label. Its order therefore need not match SCREEN_KEYS. Each of the 42 keys in ALL_KEYS
        // has exactly one entry here.
        LABELS = new LinkedHashMap<>();
        LABELS.put(SCREEN_DASHBOARD,       "Dashboard");
        LABELS.put(SCREEN_SALES,           "Sales / POS");
        LABELS.put(SCREEN_INVENTORY,       "Inventory");
        LABELS.put(SCREEN_PURCHASE_ORDERS, "Purchase Orders");
        LABELS.put(SCREEN_CUSTOMERS,       "Customers");
        LABELS.put(SCREEN_SUPPLIERS,       "Suppliers");
        LABELS.put(SCREEN_KHATA,           "Khata");
        LABELS.put(SCREEN_CREDIT,          "Credit Ledger");
        LABELS.put(SCREEN_EXPENSES,        "Expenses");
        LABELS.put(SCREEN_REPORTS,         "Reports");
        LABELS.put(SCREEN_ADMIN,           "Admin Panel");
        LABELS.put(SCREEN_SALE_ORDERS,     "Sale Orders");
        LABELS.put(SCREEN_AI,              "AI Assistant");
        LABELS.put(SCREEN_LICENSE,         "License");
        // Installments is inserted after License, unlike its place in SCREEN_KEYS. Since the map
        // is only looked up by key, the position has no effect.
        LABELS.put(SCREEN_INSTALLMENTS,    "Installments");
        LABELS.put(FEATURE_DATE_EDIT_SALE,      "Edit Sale Date");
        LABELS.put(FEATURE_DATE_EDIT_PO,        "Edit PO Date");
        LABELS.put(FEATURE_DATE_EDIT_LEDGER,    "Edit Ledger Date");
        LABELS.put(FEATURE_DELETE_CUSTOMER,     "Delete Customer");
        LABELS.put(FEATURE_DELETE_SUPPLIER,     "Delete Supplier");
        LABELS.put(FEATURE_CLOSE_CUSTOMER_KHATA, "Close Customer Khata");
        LABELS.put(FEATURE_CLOSE_SUPPLIER_KHATA, "Close Supplier Khata");
        LABELS.put(FEATURE_VOID_SALE,           "Void Sale");
        LABELS.put(FEATURE_RETURN_SALE,         "Return Sale");
        LABELS.put(FEATURE_EXCHANGE_SALE,       "Exchange Sale");
        LABELS.put(FEATURE_FULFILL_ADVANCE,     "Fulfill Advance Sale");
        LABELS.put(FEATURE_VIEW_REVENUE,        "View Revenue Cards");
        LABELS.put(FEATURE_VIEW_ALL_TX,         "View All Users' Transactions");
        LABELS.put(FEATURE_EDIT_KHATA_ENTRY,   "Edit Khata Entry");
        LABELS.put(FEATURE_DELETE_KHATA_ENTRY, "Delete Khata Entry");
        LABELS.put(FEATURE_VIEW_LEDGER_AUDIT,  "View Ledger Audit Info");
        LABELS.put(FEATURE_EXPORT_KHATA,           "Export Khata");
        LABELS.put(FEATURE_EXPORT_CUSTOMERS,       "Export Customers");
        LABELS.put(FEATURE_EXPORT_SUPPLIERS,       "Export Suppliers");
        LABELS.put(FEATURE_EXPORT_SALES,           "Export Sales");
        LABELS.put(FEATURE_EXPORT_PURCHASE_ORDERS, "Export Purchase Orders");
        LABELS.put(FEATURE_EXPORT_REPORTS,         "Export Reports");
        LABELS.put(FEATURE_EXPORT_EXPENSES,        "Export Expenses");
        LABELS.put(FEATURE_EXPORT_CREDIT,          "Export Credit Ledger");
        LABELS.put(FEATURE_MANAGE_INSTALLMENTS,    "Manage Installment Plans");
        LABELS.put(FEATURE_EXPORT_INSTALLMENTS,    "Export Installments");
        LABELS.put(FEATURE_MANAGE_TAXES,           "Manage Taxes");
    }

    /**
     * Returns the label for a key, or the key itself when it has none. For example, label of
     * feature.unknown returns feature.unknown, and a null key returns null because the default is
     * the key.
     */
    public static String label(String key) {
        return LABELS.getOrDefault(key, key);
    }

    // ─── Descriptions ─────────────────────────────────────────────────────────
    private static final Map<String, String> DESCRIPTIONS;
    static {
        // Holds the same 42 keys as LABELS. Like LABELS, it is read only by key, here inside
        // description.
        DESCRIPTIONS = new LinkedHashMap<>();
        DESCRIPTIONS.put(SCREEN_DASHBOARD,       "View stats cards, low stock alerts, and expiry warnings");
        DESCRIPTIONS.put(SCREEN_SALES,           "Create new sales, view sale history, and print receipts");
        DESCRIPTIONS.put(SCREEN_INVENTORY,       "Manage products, stock adjustments, batch and expiry tracking");
        DESCRIPTIONS.put(SCREEN_PURCHASE_ORDERS, "Create, receive, and manage purchase orders from suppliers");
        DESCRIPTIONS.put(SCREEN_CUSTOMERS,       "Add/edit customers, view balances, and manage customer ledger");
        DESCRIPTIONS.put(SCREEN_SUPPLIERS,       "Add/edit suppliers, view balances, and manage supplier ledger");
        DESCRIPTIONS.put(SCREEN_KHATA,           "View combined Customer Khata and Supplier Khata with summaries");
        DESCRIPTIONS.put(SCREEN_CREDIT,          "View detailed customer credit ledger and transactions");
        DESCRIPTIONS.put(SCREEN_EXPENSES,        "Record and manage shop expenses with category tracking");
        DESCRIPTIONS.put(SCREEN_REPORTS,         "View date-range analytics, charts, and export CSV reports");
        DESCRIPTIONS.put(SCREEN_ADMIN,           "Access admin panel for categories, users, branding, and settings");
        DESCRIPTIONS.put(SCREEN_SALE_ORDERS,     "Create and manage advance sale orders before selling");
        DESCRIPTIONS.put(SCREEN_AI,              "Access AI assistant to ask questions about shop data");
        DESCRIPTIONS.put(SCREEN_LICENSE,         "View license information and renewal details");
        // The text says the screen shows only when installments are enabled. This class stores the
        // sentence but does not check that condition.
        DESCRIPTIONS.put(SCREEN_INSTALLMENTS,    "View installment plans, schedules, and overdue tracking (only when feature is enabled)");
        DESCRIPTIONS.put(FEATURE_DATE_EDIT_SALE,      "Allow changing the sale date when creating a new sale in POS");
        DESCRIPTIONS.put(FEATURE_DATE_EDIT_PO,        "Allow changing the order date when creating a purchase order");
        DESCRIPTIONS.put(FEATURE_DATE_EDIT_LEDGER,    "Allow changing the date on Khata/Credit DR and CR entries");
        DESCRIPTIONS.put(FEATURE_VOID_SALE,           "Void completed sales (mark as cancelled)");
        DESCRIPTIONS.put(FEATURE_RETURN_SALE,         "Process full or partial returns on completed sales");
        DESCRIPTIONS.put(FEATURE_EXCHANGE_SALE,       "Exchange products on completed sales (return + new items)");
        DESCRIPTIONS.put(FEATURE_FULFILL_ADVANCE,     "Mark advance sale items as fulfilled when stock arrives");
        DESCRIPTIONS.put(FEATURE_VIEW_REVENUE,        "Show revenue and profit figures on the dashboard cards");
        // The OFF behaviour is stated in text only. Nothing in this class filters transactions by
        // user.
        DESCRIPTIONS.put(FEATURE_VIEW_ALL_TX,         "View transactions by all users on dashboard. When OFF, only shows current user's transactions");
        DESCRIPTIONS.put(FEATURE_DELETE_CUSTOMER,     "Permanently remove a customer and their transaction history");
        DESCRIPTIONS.put(FEATURE_DELETE_SUPPLIER,     "Permanently remove a supplier and their ledger history");
        DESCRIPTIONS.put(FEATURE_CLOSE_CUSTOMER_KHATA, "Close or reopen a customer khata account");
        DESCRIPTIONS.put(FEATURE_CLOSE_SUPPLIER_KHATA, "Close or reopen a supplier khata account");
        DESCRIPTIONS.put(FEATURE_EDIT_KHATA_ENTRY,   "Edit manual khata/ledger entries (DR/CR adjustments)");
        DESCRIPTIONS.put(FEATURE_DELETE_KHATA_ENTRY, "Delete manual khata/ledger entries");
        DESCRIPTIONS.put(FEATURE_VIEW_LEDGER_AUDIT,  "Show 'Created by' and 'Updated by' columns on Customer/Supplier ledgers");
        DESCRIPTIONS.put(FEATURE_EXPORT_KHATA,           "Export khata ledger as PDF or Excel from the Khata screen");
        DESCRIPTIONS.put(FEATURE_EXPORT_CUSTOMERS,       "Export customer ledger as PDF or Excel");
        DESCRIPTIONS.put(FEATURE_EXPORT_SUPPLIERS,       "Export supplier ledger as PDF or Excel");
        DESCRIPTIONS.put(FEATURE_EXPORT_SALES,           "Export sales history as PDF or Excel");
        DESCRIPTIONS.put(FEATURE_EXPORT_PURCHASE_ORDERS, "Export purchase orders as PDF or Excel");
        DESCRIPTIONS.put(FEATURE_EXPORT_REPORTS,         "Export reports as PDF or Excel");
        DESCRIPTIONS.put(FEATURE_EXPORT_EXPENSES,        "Export expenses as PDF or Excel");
        DESCRIPTIONS.put(FEATURE_EXPORT_CREDIT,          "Export credit payment history as PDF or Excel");
        DESCRIPTIONS.put(FEATURE_MANAGE_INSTALLMENTS,    "Create, cancel, and allocate payments to installment plans");
        DESCRIPTIONS.put(FEATURE_EXPORT_INSTALLMENTS,    "Export installment plans and schedules as PDF or Excel");
        DESCRIPTIONS.put(FEATURE_MANAGE_TAXES,           "Configure tax rates (GST, sales tax, etc.) and toggle the master tax switch in Admin Panel");
    }

    /**
     * Returns an empty string rather than null for an unknown key, and also for a null key, since
     * the map is only asked with a default.
     */
    public static String description(String key) {
        return DESCRIPTIONS.getOrDefault(key, "");
    }
}
