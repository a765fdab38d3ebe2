package com.bralaria.pos.app;

import com.bralaria.pos.ai.ConversationManager;
import com.bralaria.pos.model.Customer;
import com.bralaria.pos.model.SaleItem;
import com.bralaria.pos.model.Supplier;
import com.bralaria.pos.model.User;

import java.util.List;

/**
 * Holds the logged-in user for the current session.
 * Provides static-style access from any controller.
 * Supports both legacy role-name checks and the role/permission system.
 */
public class SessionManager {

    private static SessionManager instance;

    private User     currentUser;
    private Customer pendingCustomer;            // Customer handed over to another screen
    private Supplier pendingSupplierForPO;       // For pre-selecting supplier in a new PO
    /**
     * 0 means nothing is pending for this and the other int hand-over fields; the clear methods
     * reset them to 0.
     */
    private int      pendingCustomerForLedger;   // For expanding a customer in the ledger
    private int      pendingProductForHistory;   // For loading a product's history
    private boolean  pendingLowStockFilter;      // For filtering inventory to low-stock items
    private boolean  pendingSaleHistoryTab;      // For opening sale history on the Sale History tab
    private int      pendingSaleOrderId;         // For selecting a specific order in Sale History tab
    private List<SaleItem> pendingCartItems;     // Cart items to load into sale screen
    private Object   mainLayoutController;       // Reference to the main layout controller

    private SessionManager() {}

    // ── Singleton ─────────────────────────────────────────────────────────────

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    // ── User ──────────────────────────────────────────────────────────────────

    public void setCurrentUser(User user) {
        this.currentUser = user;
    }

    public User getCurrentUser() {
        return currentUser;
    }

    /**
     * Resets every pending hand-over field except pendingLowStockFilter and mainLayoutController,
     * which keep their values after logout.
     */
    public void logout() {
        this.currentUser = null;
        this.pendingCustomer = null;
        this.pendingSupplierForPO = null;
        this.pendingCustomerForLedger = 0;
        this.pendingProductForHistory = 0;
        this.pendingSaleHistoryTab = false;
        this.pendingSaleOrderId = 0;
        this.pendingCartItems = null;
        this.pendingInstallmentFilter = null;
        // Permissions are cleared together with the user so the next login cannot read the
        // previous role's cached map.
        PermissionManager.getInstance().clearCache();
        ConversationManager.getInstance().flush();
    }

    // ── Cross-screen navigation ───────────────────────────────────────────────

    public void setPendingCustomer(Customer customer) {
        this.pendingCustomer = customer;
    }

    public Customer getPendingCustomer() {
        return pendingCustomer;
    }

    public void clearPendingCustomer() {
        this.pendingCustomer = null;
    }

    public void setPendingCustomerForLedger(int customerId) {
        this.pendingCustomerForLedger = customerId;
    }

    public int getPendingCustomerForLedger() {
        return pendingCustomerForLedger;
    }

    public void clearPendingCustomerForLedger() {
        this.pendingCustomerForLedger = 0;
    }

    public void setPendingProductForHistory(int productId) {
        this.pendingProductForHistory = productId;
    }

    public int getPendingProductForHistory() {
        return pendingProductForHistory;
    }

    public void clearPendingProductForHistory() {
        this.pendingProductForHistory = 0;
    }

    /**
     * Declared among the methods but reset in logout like the other pending fields.
     */
    private String pendingInstallmentFilter;

    public void setPendingLowStockFilter(boolean v) { this.pendingLowStockFilter = v; }
    public boolean isPendingLowStockFilter() { return pendingLowStockFilter; }
    public void setPendingInstallmentFilter(String v) { this.pendingInstallmentFilter = v; }
    public String getPendingInstallmentFilter() { return pendingInstallmentFilter; }
    public void clearPendingInstallmentFilter() { this.pendingInstallmentFilter = null; }
    public void clearPendingLowStockFilter() { this.pendingLowStockFilter = false; }

    public void setPendingSaleHistoryTab(boolean v) { this.pendingSaleHistoryTab = v; }
    public boolean isPendingSaleHistoryTab() { return pendingSaleHistoryTab; }
    public void clearPendingSaleHistoryTab() { this.pendingSaleHistoryTab = false; }

    public void setPendingSupplierForPO(Supplier supplier) {
        this.pendingSupplierForPO = supplier;
    }

    public Supplier getPendingSupplierForPO() {
        return pendingSupplierForPO;
    }

    public void clearPendingSupplierForPO() {
        this.pendingSupplierForPO = null;
    }

    // ── Sale order and cart hand-over ─────────────────────────────────────
    public void setPendingSaleOrderId(int id) {
        this.pendingSaleOrderId = id;
    }

    public int getPendingSaleOrderId() {
        return pendingSaleOrderId;
    }

    public void clearPendingSaleOrderId() {
        this.pendingSaleOrderId = 0;
    }

    public void setPendingCartItems(List<SaleItem> items) {
        this.pendingCartItems = items;
    }

    public List<SaleItem> getPendingCartItems() {
        return pendingCartItems;
    }

    public void clearPendingCartItems() {
        this.pendingCartItems = null;
    }

    public void setMainLayoutController(Object controller) {
        this.mainLayoutController = controller;
    }

    public Object getMainLayoutController() {
        return mainLayoutController;
    }

    // ── Convenience helpers ───────────────────────────────────────────────────

    public boolean isLoggedIn() {
        return currentUser != null;
    }

    /**
     * SUPER_ADMIN also counts as admin, and isManager builds on this, so the checks nest:
     * SUPER_ADMIN, then ADMIN, then MANAGER.
     */
    public boolean isAdmin() {
        return currentUser != null &&
               ("ADMIN".equals(currentUser.getRole()) || isSuperAdmin());
    }

    public boolean isManager() {
        return currentUser != null &&
               ("MANAGER".equals(currentUser.getRole()) || isAdmin());
    }

    public boolean isSuperAdmin() {
        return currentUser != null &&
               "SUPER_ADMIN".equals(currentUser.getRole());
    }

    public boolean isOperator() {
        return currentUser != null && "OPERATOR".equals(currentUser.getRole());
    }

    public String getRole() {
        // Returns "" when nobody is logged in, so callers can compare strings without a null
        // check.
        return currentUser != null ? currentUser.getRole() : "";
    }

    // ── Permission-based checks ───────────────────────────────────────────────

    /**
     * Check if the current user has a specific permission.
     * SUPER_ADMIN always returns true.
     */
    public boolean hasPermission(String permissionKey) {
        return PermissionManager.getInstance().hasPermission(permissionKey);
    }

    /** Check if the current user can edit sale dates. */
    public boolean canEditSaleDate() {
        return PermissionManager.getInstance().canEditSaleDate();
    }

    /** Check if the current user can edit PO dates. */
    public boolean canEditPODate() {
        return PermissionManager.getInstance().canEditPODate();
    }

    /** Check if the current user can edit ledger dates. */
    public boolean canEditLedgerDate() {
        return PermissionManager.getInstance().canEditLedgerDate();
    }
}
