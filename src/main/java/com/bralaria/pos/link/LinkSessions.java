package com.bralaria.pos.link;

import com.bralaria.pos.app.PermissionManager;
import com.bralaria.pos.dao.RoleDao;
import com.bralaria.pos.model.User;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Who is signed in on each paired phone, and what they may do there.
 *
 * <p>Kept in memory only: a till restart signs every phone out. Permissions are
 * judged for the phone's own user, never the user signed in at the till, with the
 * same rules as {@link com.bralaria.pos.app.PermissionManager}.
 */
final class LinkSessions {

    private static final Logger LOG = Logger.getLogger(LinkSessions.class.getName());

    /** A phone's signed-in user and, for role-based users, the role's permissions. */
    private record Session(User user, Map<String, Boolean> permissions) { }

    /**
     * One session per device id. ConcurrentHashMap takes no null key, so a null deviceId throws
     * NullPointerException here and in the lookups below.
     */
    private final Map<String, Session> byDevice = new ConcurrentHashMap<>();

    /** Signs {@code user} in on the phone, replacing whoever was signed in there. */
    void signIn(String deviceId, User user) {
        // Permissions are fixed at this point, so a change to the role reaches this phone only at
        // its next sign-in.
        byDevice.put(deviceId, new Session(user, loadPermissions(user)));
        LOG.info("Phone " + deviceId + " signed in as " + user.getUsername());
    }

    /** The user signed in on the phone, if any. */
    Optional<User> user(String deviceId) {
        Session session = byDevice.get(deviceId);
        return session == null ? Optional.empty() : Optional.of(session.user());
    }

    /** True if the phone's signed-in user holds {@code permissionKey}. False with nobody signed in. */
    boolean allows(String deviceId, String permissionKey) {
        Session session = byDevice.get(deviceId);
        if (session == null) {
            return false;
        }
        User user = session.user();
        // Checked first, so a super admin is allowed even when the role map is empty or failed to
        // load.
        if ("SUPER_ADMIN".equals(user.getRole())) {
            return true;
        }
        // A role id above 0 selects the role map; 0 or less falls back to the check by role name.
        if (user.getRoleId() > 0) {
            // A key missing from the role's map counts as denied.
            return Boolean.TRUE.equals(session.permissions().get(permissionKey));
        }
        return PermissionManager.legacyCheck(user.getRole(), permissionKey);
    }

    /** The role's permissions, read once at sign-in; empty (deny all) if they cannot be read. */
    private static Map<String, Boolean> loadPermissions(User user) {
        if (user.getRoleId() <= 0) {
            return Map.of();
        }
        try {
            Map<String, Boolean> permissions = new RoleDao().loadPermissions(user.getRoleId());
            return permissions == null ? Map.of() : permissions;
        } catch (Exception e) {
            LOG.warning("Failed to load permissions for role " + user.getRoleId() + ": " + e.getMessage());
            return Map.of();
        }
    }
}
