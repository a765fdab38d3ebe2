package com.bralaria.pos.dao;

import com.bralaria.pos.exception.PersistenceException;
import com.bralaria.pos.model.Permission;
import com.bralaria.pos.model.Role;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Data access for roles and their permission grants (role_permissions: one row per role and
 * permission key with a granted flag). The built-in roles ADMIN, MANAGER and OPERATOR are seeded
 * by init.sql as system roles, which cannot be deleted or renamed.
 */
public class RoleDao {

    private static final Logger LOG = Logger.getLogger(RoleDao.class.getName());

    /** The role that always holds every permission, whatever is stored for it. */
    private static final String ADMIN_ROLE = "ADMIN";

    private Connection conn() { return DatabaseManager.getInstance().getConnection(); }

    /** Every role, built-in ones first, in creation order. Permissions are not loaded. */
    public List<Role> findAll() {
        // is_system DESC lists system roles (1) before custom ones.
        return query("SELECT * FROM roles ORDER BY is_system DESC, id");
    }

    /** Active roles, built-in ones first, in creation order. Permissions are not loaded. */
    public List<Role> findActive() {
        return query("SELECT * FROM roles WHERE is_active=1 ORDER BY is_system DESC, id");
    }

    /** The role with its permissions loaded, or null when not found. */
    public Role findById(int id) {
        Role r = null;
        try (PreparedStatement ps = conn().prepareStatement("SELECT * FROM roles WHERE id=?")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) r = map(rs);
            }
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to find role: " + id, e); }
        // Permissions are loaded with a separate query once the role statement is closed. A failed
        // lookup leaves r null and skips this.
        if (r != null) r.setPermissions(loadPermissions(r.getId()));
        return r;
    }

    /** The role with this exact name and its permissions, or null when not found. */
    public Role findByName(String name) {
        Role r = null;
        try (PreparedStatement ps = conn().prepareStatement("SELECT * FROM roles WHERE name=?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) r = map(rs);
            }
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to find role by name: " + name, e); }
        if (r != null) r.setPermissions(loadPermissions(r.getId()));
        return r;
    }

    /**
     * Permission key → granted flag for a role. A key with no row is absent from the map, which
     * callers read as not granted. The ADMIN role gets every known key granted. An unknown role or
     * a failed query gives an empty map.
     */
    public Map<String, Boolean> loadPermissions(int roleId) {
        Map<String, Boolean> perms = new HashMap<>();
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT permission_key, granted FROM role_permissions WHERE role_id=?")) {
            ps.setInt(1, roleId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) perms.put(rs.getString("permission_key"), rs.getInt("granted") == 1);
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to load permissions for role: " + roleId, e);
            // Returning here also skips the ADMIN override below, so a failed query gives even
            // ADMIN an empty map.
            return perms;
        }
        // ADMIN is recognised by name. An unknown id yields a null name, and equals then returns
        // false.
        if (ADMIN_ROLE.equals(roleName(roleId))) {
            // Stored false values for known keys are overridden. Stored keys that are not in
            // ALL_KEYS keep their stored flag.
            for (String key : Permission.ALL_KEYS) perms.put(key, true);
        }
        return perms;
    }

    /**
     * Inserts a new role (id 0; the new id is written back into the object) or updates an existing
     * one. A system role keeps its stored name. Renaming a role also renames it on its users.
     */
    public void save(Role role) {
        try {
            if (role.getId() == 0) {
                try (PreparedStatement ps = conn().prepareStatement(
                        "INSERT INTO roles(name,description,is_system,is_active) VALUES(?,?,?,?)",
                        Statement.RETURN_GENERATED_KEYS)) {
                    ps.setString(1, role.getName());
                    ps.setString(2, role.getDescription());
                    ps.setInt(3, role.isSystem() ? 1 : 0);
                    ps.setInt(4, role.isActive() ? 1 : 0);
                    ps.executeUpdate();
                    try (ResultSet keys = ps.getGeneratedKeys()) {
                        if (keys.next()) role.setId(keys.getInt(1));
                    }
                }
            } else {
                // The name of a system role is never overwritten, whatever the object carries.
                try (PreparedStatement ps = conn().prepareStatement(
                        "UPDATE roles SET name=CASE WHEN is_system=1 THEN name ELSE ? END, description=?, " +
                        "is_active=?, updated_at=datetime('now','localtime') WHERE id=?")) {
                    ps.setString(1, role.getName());
                    ps.setString(2, role.getDescription());
                    ps.setInt(3, role.isActive() ? 1 : 0);
                    ps.setInt(4, role.getId());
                    ps.executeUpdate();
                }
                // Users store the role name too (used by the name-based checks), so it follows a
                // rename.
                try (PreparedStatement ps = conn().prepareStatement(
                        "UPDATE users SET role=(SELECT name FROM roles WHERE id=?) " +
                        "WHERE role_id=? AND role IS NOT (SELECT name FROM roles WHERE id=?)")) {
                    ps.setInt(1, role.getId());
                    ps.setInt(2, role.getId());
                    ps.setInt(3, role.getId());
                    ps.executeUpdate();
                }
            }
        } catch (SQLException e) {
            LOG.log(Level.SEVERE, "Failed to save role: " + role.getName(), e);
            // Only a driver message containing "UNIQUE" is reported as a duplicate name; any other
            // failure passes its message through.
            String msg = e.getMessage() != null && e.getMessage().contains("UNIQUE")
                    ? "A role named \"" + role.getName() + "\" already exists."
                    : "Failed to save role: " + e.getMessage();
            throw new PersistenceException("Failed to save role " + role.getName() + ": " + e.getMessage(), msg, e);
        }
    }

    /**
     * Stores the granted flag of every key in the map for the role, inserting or updating one row
     * per key in a single transaction. Keys not in the map are left as they are.
     */
    public void savePermissions(int roleId, Map<String, Boolean> permissions) {
        // Returns before touching auto-commit, so an empty map changes nothing.
        if (permissions == null || permissions.isEmpty()) return;
        Connection c = conn();
        try {
            // One transaction: either every key in the map is stored or none is.
            c.setAutoCommit(false);
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO role_permissions(role_id, permission_key, granted) VALUES(?,?,?) " +
                    "ON CONFLICT(role_id, permission_key) DO UPDATE SET granted=excluded.granted, " +
                    "updated_at=datetime('now','localtime') WHERE granted IS NOT excluded.granted")) {
                for (Map.Entry<String, Boolean> e : permissions.entrySet()) {
                    ps.setInt(1, roleId);
                    ps.setString(2, e.getKey());
                    // A null value is stored as not granted.
                    ps.setInt(3, Boolean.TRUE.equals(e.getValue()) ? 1 : 0);
                    ps.executeUpdate();
                }
            }
            c.commit();
        } catch (Exception e) {
            // Rollback errors are ignored so the original failure is the one logged and rethrown.
            try { c.rollback(); } catch (Exception ex) {}
            LOG.log(Level.SEVERE, "Failed to save permissions for role: " + roleId, e);
            throw new PersistenceException("Failed to save permissions for role " + roleId + ": " + e.getMessage(),
                    "Failed to save permissions: " + e.getMessage(), e);
        } finally {
            // Auto-commit is restored even after a failure, because the other methods here rely on
            // it to commit their own statements.
            try { c.setAutoCommit(true); } catch (Exception ex) {}
        }
    }

    /**
     * Deletes a custom role and its permission rows. System roles are never deleted. Users that
     * had the role lose the link (role_id NULL) and keep only the stored role name, which grants
     * nothing for a custom role until they are reassigned.
     */
    public void delete(int roleId) {
        Connection c = conn();
        try {
            c.setAutoCommit(false);
            try (PreparedStatement chk = c.prepareStatement("SELECT is_system FROM roles WHERE id=?")) {
                chk.setInt(1, roleId);
                try (ResultSet rs = chk.executeQuery()) {
                    // A missing or system role ends the call silently, with no exception for the
                    // caller.
                    if (!rs.next() || rs.getInt(1) == 1) { c.rollback(); return; }
                }
            }
            // Users are unlinked first, so none is left pointing at the deleted id. The
            // is_system=0 on the final delete repeats the earlier guard.
            executeForId(c, "UPDATE users SET role_id=NULL WHERE role_id=?", roleId);
            executeForId(c, "DELETE FROM role_permissions WHERE role_id=?", roleId);
            executeForId(c, "DELETE FROM roles WHERE id=? AND is_system=0", roleId);
            c.commit();
        } catch (Exception e) {
            try { c.rollback(); } catch (Exception ex) {}
            LOG.log(Level.SEVERE, "Failed to delete role: " + roleId, e);
            throw new PersistenceException("Failed to delete role " + roleId + ": " + e.getMessage(),
                    "Failed to delete role: " + e.getMessage(), e);
        } finally {
            try { c.setAutoCommit(true); } catch (Exception ex) {}
        }
    }

    /**
     * Links users that have only a role name (role_id unset) to the role row of the same name,
     * so they move from the legacy name check to role permissions. Names with no role row stay
     * unlinked.
     */
    public void migrateExistingUsers() {
        try (Statement st = conn().createStatement()) {
            // The EXISTS test keeps the subquery from writing NULL for names with no role row. A
            // role_id of 0 counts as unset.
            int n = st.executeUpdate(
                    "UPDATE users SET role_id=(SELECT r.id FROM roles r WHERE r.name=users.role) " +
                    "WHERE (role_id IS NULL OR role_id=0) " +
                    "AND EXISTS (SELECT 1 FROM roles r WHERE r.name=users.role)");
            if (n > 0) LOG.info("Linked " + n + " user(s) to their role rows.");
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to migrate existing users to roles", e); }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private String roleName(int roleId) {
        try (PreparedStatement ps = conn().prepareStatement("SELECT name FROM roles WHERE id=?")) {
            ps.setInt(1, roleId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getString(1);
            }
        } catch (Exception e) { LOG.log(Level.WARNING, "Failed to read role name: " + roleId, e); }
        return null;
    }

    /**
     * This runs on the caller's connection, so it joins that caller's transaction.
     */
    private static void executeForId(Connection c, String sql, int id) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setInt(1, id);
            ps.executeUpdate();
        }
    }

    private List<Role> query(String sql) {
        List<Role> list = new ArrayList<>();
        try (Statement st = conn().createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) list.add(map(rs));
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to query roles", e); }
        return list;
    }

    /**
     * Permissions are not read here; findById and findByName load them separately.
     */
    private Role map(ResultSet rs) throws SQLException {
        Role r = new Role();
        r.setId(rs.getInt("id"));
        r.setName(rs.getString("name"));
        r.setDescription(rs.getString("description"));
        r.setSystem(rs.getInt("is_system") == 1);
        r.setActive(rs.getInt("is_active") == 1);
        return r;
    }
}
