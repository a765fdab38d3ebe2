package com.bralaria.pos.app;

import com.bralaria.pos.dao.RoleDao;
import com.bralaria.pos.model.User;

import java.util.Map;
import java.util.logging.Logger;

/**
 * Caches the current user's permissions in memory and provides fast lookups.
 * Loaded through {@link RoleDao} on the first check for a role.
 * Cleared on logout along with the {@link SessionManager}.
 *
 * <p>Supports both role-based permissions and the legacy hardcoded
 * role-permission matrix as a fallback when {@code role_id} is not set.
 */
public class PermissionManager {

    private static final Logger LOG = Logger.getLogger(PermissionManager.class.getName());

    private static PermissionManager instance;

    /**
     * Holds permissions for one role only; cachedRoleId -1 together with a null map means nothing
     * is loaded.
     */
    private Map<String, Boolean> cachedPermissions;
    private int cachedRoleId = -1;

    private PermissionManager() {}

    public static synchronized PermissionManager getInstance() {
        if (instance == null) {
            instance = new PermissionManager();
        }
        return instance;
    }

    /**
     * Check if the current user has a specific permission.
     * SUPER_ADMIN users always return true.
     * Uses the role system if {@code role_id} is set, otherwise falls back
     * to the legacy role-name-based check.
     */
    public boolean hasPermission(String permissionKey) {
        User user = SessionManager.getInstance().getCurrentUser();
        if (user == null) return false;

        // SUPER_ADMIN bypasses everything
        if ("SUPER_ADMIN".equals(user.getRole())) return true;

        // Role system: role_id based
        if (user.getRoleId() > 0) {
            ensureCacheLoaded(user.getRoleId());
            Boolean granted = cachedPermissions.get(permissionKey);
            // A key that is missing from the role's map counts as denied, the same as an explicit
            // false.
            return granted != null && granted;
        }

        // Legacy fallback: role-name based
        return legacyCheck(user.getRole(), permissionKey);
    }

    /**
     * Check if the current user can edit sale dates.
     */
    public boolean canEditSaleDate() {
        return hasPermission("feature.date_edit_sale");
    }

    /**
     * Check if the current user can edit PO dates.
     */
    public boolean canEditPODate() {
        return hasPermission("feature.date_edit_po");
    }

    /**
     * Check if the current user can edit ledger dates.
     */
    public boolean canEditLedgerDate() {
        return hasPermission("feature.date_edit_ledger");
    }

    /**
     * Force reload of permissions on the next check.
     */
    public void clearCache() {
        cachedPermissions = null;
        cachedRoleId = -1;
    }

    private void ensureCacheLoaded(int roleId) {
        // Reloads only when the role changes, so permission edits for the same role are not seen
        // until clearCache is called.
        if (cachedPermissions != null && cachedRoleId == roleId) return;
        try {
            RoleDao roleDao = new RoleDao();
            cachedPermissions = roleDao.loadPermissions(roleId);
            cachedRoleId = roleId;
        } catch (Exception e) {
            LOG.warning("Failed to load permissions for role " + roleId + ": " + e.getMessage());
            // On a load failure an empty map is cached under this role id, so every check denies
            // and no reload is tried until clearCache.
            cachedPermissions = Map.of();
            cachedRoleId = roleId;
        }
    }

    /**
     * Legacy permission check using hardcoded role-permission matrix.
     * Used when role_id is not assigned.
     */
    public static boolean legacyCheck(String role, String permissionKey) {
        if ("ADMIN".equals(role)) return true;

        if ("MANAGER".equals(role)) {
            // MANAGER is allowed every key except this list, including keys added later; OPERATOR
            // below is allowed only the two keys named.
            return !"screen.admin".equals(permissionKey)
                && !"screen.license".equals(permissionKey)
                && !"feature.date_edit_sale".equals(permissionKey)
                && !"feature.date_edit_po".equals(permissionKey)
                && !"feature.date_edit_ledger".equals(permissionKey)
                && !"feature.delete_customer".equals(permissionKey)
                && !"feature.delete_supplier".equals(permissionKey)
                && !"feature.close_customer_khata".equals(permissionKey)
                && !"feature.close_supplier_khata".equals(permissionKey)
                && !"feature.edit_khata_entry".equals(permissionKey)
                && !"feature.delete_khata_entry".equals(permissionKey);
        }

        if ("OPERATOR".equals(role)) {
            return "screen.dashboard".equals(permissionKey)
                || "screen.sales".equals(permissionKey);
        }

        // Unknown or null role names get no permissions.
        return false;
    }
}
