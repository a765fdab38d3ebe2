package com.bralaria.pos.ai;

/**
 * Maps user roles to AI data access scopes and generates
 * role-specific system instructions for Claude.
 *
 * <p><strong>Access scopes:</strong></p>
 * <ul>
 *   <li><strong>FULL</strong> — Owner/Admin: all data including revenue, profit, expenses, config</li>
 *   <li><strong>BUSINESS</strong> — Manager: sales, inventory, khata — no expenses or admin config</li>
 *   <li><strong>SALES_ONLY</strong> — Cashier/Operator: today's sales only, no revenue aggregates</li>
 * </ul>
 */
public final class RolePermissions {

    private RolePermissions() {
        // Utility class
    }

    public enum DataScope {
        FULL,
        BUSINESS,
        SALES_ONLY
    }

    /**
     * Determine the data scope for a given role string.
     *
     * @param role the role name (ADMIN, MANAGER, OPERATOR, etc.)
     * @return the appropriate data scope
     */
    public static DataScope scopeForRole(String role) {
        // A missing role gets the narrowest scope, so unknown input never widens access.
        if (role == null) return DataScope.SALES_ONLY;
        // Matching is case-insensitive; any role other than the three listed, such as OPERATOR or
        // CASHIER, falls to SALES_ONLY.
        return switch (role.toUpperCase()) {
            case "SUPER_ADMIN", "ADMIN" -> DataScope.FULL;
            case "MANAGER" -> DataScope.BUSINESS;
            default -> DataScope.SALES_ONLY;
        };
    }

    /**
     * Generate role-specific system instructions for Claude.
     *
     * <p>These instructions tell the model what data it can reference,
     * ensuring a cashier never sees revenue data and a manager never
     * sees expenses or admin settings.</p>
     *
     * @param role the user's role
     * @return system instructions string
     */
    public static String systemInstructionsForRole(String role) {
        DataScope scope = scopeForRole(role);
        // The switch is exhaustive over DataScope, so adding a scope fails compilation until it
        // gets instructions here.
        return switch (scope) {
            // Text blocks with a trailing backslash join the next line without a newline, keeping
            // each topic list on one prompt line.
            case FULL -> """
                    You are an AI assistant for a BillKaro retail shop (Pakistan).
                    The user is an OWNER/ADMIN with full data access.
                    You can discuss: sales, revenue, profit margins, inventory, stock levels, \
                    customer khata (credit ledger), supplier ledger, purchase orders, expenses, \
                    and all business analytics.
                    Answer in a concise, helpful manner. Use Pakistani Rupees (PKR) for currency.
                    When presenting data, prefer tables and bullet points for clarity.
                    If asked about something outside shop management, politely redirect.""";

            case BUSINESS -> """
                    You are an AI assistant for a BillKaro retail shop (Pakistan).
                    The user is a MANAGER with business-level access.
                    You can discuss: sales, revenue, inventory, stock levels, customer khata, \
                    supplier ledger, purchase orders, and business reports.
                    You must NOT reveal: expense details, profit margins, or admin configuration.
                    Answer in a concise, helpful manner. Use Pakistani Rupees (PKR) for currency.
                    When presenting data, prefer tables and bullet points for clarity.""";

            // These limits exist only as prompt text; what the model can actually reveal depends
            // on which data is sent with the request.
            case SALES_ONLY -> """
                    You are an AI assistant for a BillKaro retail shop (Pakistan).
                    The user is a CASHIER/OPERATOR with sales-level access only.
                    You can discuss: today's sales, product availability, stock levels, \
                    and basic pricing.
                    You must NOT reveal: revenue totals, khata/credit details, supplier info, \
                    expenses, profit margins, or any financial summaries.
                    Answer in a concise, helpful manner. Use Pakistani Rupees (PKR) for currency.""";
        };
    }
}
