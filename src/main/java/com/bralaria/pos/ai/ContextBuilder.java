/*
 * Builds the system prompt text for the AI assistant from role instructions plus a snapshot of
 * current shop figures pulled from the DAOs. The one-argument build appends a header with shop
 * name and date, then data sections gated by the role's data scope: sales and inventory for every
 * scope, khata and purchase orders for FULL and BUSINESS, expenses only for FULL. Each section
 * loads inside its own try block, so one failing DAO drops only that section's remaining lines
 * while the rest of the prompt is still built. The three-argument build wraps it with personality
 * and crop-analysis text, and every call queries the DAOs afresh with nothing cached.
 */
package com.bralaria.pos.ai;

import com.bralaria.pos.ai.language.LanguageConfig;
import com.bralaria.pos.ai.language.LanguageMode;
import com.bralaria.pos.ai.language.LanguagePersonalityBuilder;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.dao.CreditDao;
import com.bralaria.pos.dao.ExpenseDao;
import com.bralaria.pos.dao.ProductDao;
import com.bralaria.pos.dao.PurchaseOrderDao;
import com.bralaria.pos.dao.SaleDao;
import com.bralaria.pos.util.CurrencyUtil;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.logging.Logger;

/**
 * Builds role-appropriate system prompts including live shop data snapshots
 * for the AI assistant. The context adapts based on the current user's role,
 * limiting data exposure by the role's data scope.
 */
public class ContextBuilder {

    private static final Logger LOG = Logger.getLogger(ContextBuilder.class.getName());
    /**
     * Formats the month-start and today strings passed to the date-range DAO queries, in
     * year-month-day order.
     */
    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * Only static methods are offered, so no instances are created.
     */
    private ContextBuilder() { }

    /**
     * Builds the full system prompt with live shop data, including personality
     * instructions for the selected language mode.
     *
     * @param role       current user's role string
     * @param mode       active language mode
     * @param config     loaded language configuration
     * @return system instruction text for the Claude API
     */
    public static String build(String role, LanguageMode mode, LanguageConfig config) {
        // The role-only prompt comes first, so the personality and crop text always follow the
        // data snapshot.
        String base = build(role);

        // If either mode or config is null, the result is exactly the role-only prompt, with no
        // personality and no crop section.
        if (mode != null && config != null) {
            String personality = LanguagePersonalityBuilder.buildPersonalityPrompt(mode, config);
            base = base + personality;

            // Add crop suggestion instructions for crop analysis
            base = base + buildCropSuggestionSection(mode);
        }

        return base;
    }

    private static String buildCropSuggestionSection(LanguageMode mode) {
        StringBuilder sb = new StringBuilder();
        sb.append("\n--- CROP IMAGE ANALYSIS ---\n");
        sb.append("When the user sends an image of a damaged/diseased crop:\n");
        sb.append("1. Identify the crop type and the disease/pest/issue visible.\n");
        sb.append("2. Suggest products from the shop inventory that can help treat the issue.\n");
        sb.append("3. Provide dosage/application instructions if relevant.\n");
        sb.append("4. If you cannot identify the issue, say so and recommend consulting a domain expert.\n");
        // Urdu and Sindhi modes add a line about local crop names; any other mode gets only the
        // four generic steps.
        if (mode == LanguageMode.ROMAN_URDU || mode == LanguageMode.URDU_SCRIPT) {
            sb.append("Use local crop names familiar to Pakistani farmers.\n");
        } else if (mode == LanguageMode.SINDHI || mode == LanguageMode.ROMAN_SINDHI) {
            sb.append("Use local crop names familiar to Sindhi farmers.\n");
        }
        return sb.toString();
    }

    /**
     * Builds the full system prompt with live shop data.
     *
     * @param role current user's role string
     * @return system instruction text for the Claude API
     */
    public static String build(String role) {
        StringBuilder sb = new StringBuilder();

        // Base role instructions
        sb.append(RolePermissions.systemInstructionsForRole(role));

        // Live data snapshot
        sb.append("\n\n--- CURRENT SHOP DATA SNAPSHOT ---\n");
        sb.append("Shop: ").append(AppConfig.getInstance().getShopName()).append("\n");
        // Uses the system default time zone, printed in ISO form.
        sb.append("Date: ").append(LocalDate.now()).append("\n\n");

        // The scope chosen here decides which of the following sections are appended; SALES_ONLY
        // gets sales and inventory only.
        RolePermissions.DataScope scope = RolePermissions.scopeForRole(role);

        // Sales data (available to all scopes)
        try {
            // Failures are logged only at FINE, so at default log levels a missing section leaves
            // no visible trace, and the header already appended stays in the prompt.
            appendSalesContext(sb, scope);
        } catch (Exception e) {
            LOG.fine("Could not load sales context: " + e.getMessage());
        }

        // Inventory data (available to all scopes)
        try {
            appendInventoryContext(sb, scope);
        } catch (Exception e) {
            LOG.fine("Could not load inventory context: " + e.getMessage());
        }

        // Khata data (FULL and BUSINESS scopes only)
        if (scope == RolePermissions.DataScope.FULL
                || scope == RolePermissions.DataScope.BUSINESS) {
            try {
                appendKhataContext(sb);
            } catch (Exception e) {
                LOG.fine("Could not load khata context: " + e.getMessage());
            }
        }

        // Purchase data (FULL and BUSINESS scopes only)
        if (scope == RolePermissions.DataScope.FULL
                || scope == RolePermissions.DataScope.BUSINESS) {
            try {
                appendPurchaseContext(sb);
            } catch (Exception e) {
                LOG.fine("Could not load purchase context: " + e.getMessage());
            }
        }

        // Expense data (FULL scope only)
        if (scope == RolePermissions.DataScope.FULL) {
            try {
                appendExpenseContext(sb);
            } catch (Exception e) {
                LOG.fine("Could not load expense context: " + e.getMessage());
            }
        }

        return sb.toString();
    }

    private static void appendSalesContext(StringBuilder sb,
                                           RolePermissions.DataScope scope) {
        SaleDao saleDao = new SaleDao();
        sb.append("[SALES]\n");
        sb.append("Today's transactions: ").append(saleDao.getTodayTransactionCount()).append("\n");

        // SALES_ONLY roles see just the transaction count; revenue and top products are withheld.
        if (scope != RolePermissions.DataScope.SALES_ONLY) {
            sb.append("Today's revenue: PKR ").append(
                    CurrencyUtil.format(saleDao.getTodayRevenue())).append("\n");
            sb.append("Monthly revenue: PKR ").append(
                    CurrencyUtil.format(saleDao.getMonthRevenue())).append("\n");
            // Top products this month
            String monthStart = LocalDate.now().withDayOfMonth(1).format(DATE_FMT);
            String today = LocalDate.now().format(DATE_FMT);
            // Asks for at most five rows covering the first day of the current month through
            // today.
            List<Object[]> topProducts = saleDao.getTopProducts(monthStart, today, 5);
            if (!topProducts.isEmpty()) {
                sb.append("Top products this month: ");
                for (Object[] p : topProducts) {
                    // Each row is read positionally: element 0 as the product label and element 1
                    // as its unit count.
                    sb.append(p[0]).append(" (").append(p[1]).append(" units), ");
                }
                // The non-empty check guarantees the loop ran at least once, so the last two
                // characters are always the ", " separator; for rows A/3 and B/1 this leaves "A (3
                // units), B (1 units)".
                sb.setLength(sb.length() - 2);
                sb.append("\n");
            }
        }
        sb.append("\n");
    }

    private static void appendInventoryContext(StringBuilder sb,
                                                RolePermissions.DataScope scope) {
        ProductDao productDao = new ProductDao();
        sb.append("[INVENTORY]\n");
        int lowStock = productDao.countLowStock();
        int nearExpiry = productDao.countNearExpiry();
        sb.append("Low stock alerts: ").append(lowStock).append("\n");
        sb.append("Near expiry alerts: ").append(nearExpiry).append("\n");
        // Loads the whole active product list only to take its size, so the cost grows with the
        // catalogue.
        sb.append("Total active products: ").append(
                productDao.findActive().size()).append("\n");
        sb.append("\n");
    }

    private static void appendKhataContext(StringBuilder sb) {
        CreditDao creditDao = new CreditDao();
        sb.append("[KHATA / CREDIT]\n");
        // Outstanding dues and advances are reported as separate totals rather than netted.
        sb.append("Total outstanding (Bakki): PKR ").append(
                CurrencyUtil.format(creditDao.getTotalOutstanding())).append("\n");
        sb.append("Total advance (Jama): PKR ").append(
                CurrencyUtil.format(creditDao.getTotalJama())).append("\n");
        sb.append("Customers with balance: ").append(
                creditDao.getCustomerCountWithBalance()).append("\n");
        sb.append("\n");
    }

    private static void appendPurchaseContext(StringBuilder sb) {
        PurchaseOrderDao poDao = new PurchaseOrderDao();
        sb.append("[PURCHASE ORDERS]\n");
        sb.append("Pending POs: ").append(poDao.countPending()).append("\n");
        sb.append("\n");
    }

    private static void appendExpenseContext(StringBuilder sb) {
        ExpenseDao expenseDao = new ExpenseDao();
        String monthStart = LocalDate.now().withDayOfMonth(1).format(DATE_FMT);
        String today = LocalDate.now().format(DATE_FMT);
        // Only expenses with status PAID between month start and today are summed; expenses with
        // any other status are left out of the figure.
        double paidExpenses = expenseDao.sumByStatus(monthStart, today, "PAID");
        sb.append("[EXPENSES]\n");
        sb.append("Monthly expenses (paid): PKR ").append(
                CurrencyUtil.format(paidExpenses)).append("\n");
        sb.append("\n");
    }
}
