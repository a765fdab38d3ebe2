/*
 * Handles user and role management by delegating to UserDao and RoleDao, covering login, user
 * saves and deletes, password changes, role lookups and permission maps. resetPassword is the one
 * method with logic of its own. It finds the user by email, generates a random password, stores it
 * through changePassword and returns the plaintext to the caller.
 */
package com.bralaria.pos.service;

import com.bralaria.pos.dao.RoleDao;
import com.bralaria.pos.dao.UserDao;
import com.bralaria.pos.model.Role;
import com.bralaria.pos.model.User;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class UserService {

    private static final Logger LOG = Logger.getLogger(UserService.class.getName());

    private final UserDao userDao;
    private final RoleDao roleDao;

    public UserService() {
        this(new UserDao(), new RoleDao());
    }

    public UserService(UserDao userDao, RoleDao roleDao) {
        this.userDao = userDao;
        this.roleDao = roleDao;
    }

    // ─── User operations ───

    public User authenticate(String username, String password) {
        return userDao.authenticate(username, password);
    }

    public List<User> findAllUsers() {
        return userDao.findAll();
    }

    public void saveUser(User user) {
        LOG.fine(() -> "Saving user: " + user.getUsername() + " (id=" + user.getId() + ")");
        userDao.save(user);
    }

    public void deleteUser(int id) {
        userDao.delete(id);
    }

    public void changePassword(int userId, String newPassword) {
        userDao.changePassword(userId, newPassword);
    }

    /**
     * This method and restorePasswordHash let a caller read a stored hash and later write that
     * exact value back.
     */
    public String findPasswordHash(int userId) {
        return userDao.findPasswordHash(userId);
    }

    public void restorePasswordHash(int userId, String hash) {
        userDao.restorePasswordHash(userId, hash);
    }

    /** Find a user by email address. */
    public User findByEmail(String email) {
        return userDao.findByEmail(email);
    }

    /**
     * Reset password for a user identified by email.
     * Generates a random 8-char alphanumeric password, saves it, and returns
     * the plaintext password.
     * Returns null if no user with the given email exists.
     */
    public String resetPassword(String email) {
        User user = userDao.findByEmail(email);
        // If no user has the email, null is returned and no password is changed.
        if (user == null) return null;
        String newPassword = generateRandomPassword(8);
        // The new password is stored before it is logged and returned, so if changePassword
        // throws, no password is handed back.
        userDao.changePassword(user.getId(), newPassword);
        LOG.info("Password reset for user: " + user.getUsername() + " (email: " + email + ")");
        return newPassword;
    }

    private String generateRandomPassword(int length) {
        // The set has 55 characters in all: 24 upper-case letters, 23 lower-case letters and the
        // digits 2 to 9.
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz23456789"; // No confusing chars
        // A new SecureRandom is made on each call, and nothing is shared between calls.
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // nextInt(55) yields an index from 0 to 54, so each position is picked uniformly from
            // the whole set.
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    // ─── Role operations ───

    public List<Role> findAllRoles() {
        return roleDao.findAll();
    }

    public List<Role> findActiveRoles() {
        return roleDao.findActive();
    }

    public Role findRoleById(int id) {
        return roleDao.findById(id);
    }

    public Role findRoleByName(String name) {
        return roleDao.findByName(name);
    }

    /**
     * Returns a role's permission map as RoleDao builds it. savePermissions below writes such a
     * map back.
     */
    public Map<String, Boolean> loadPermissions(int roleId) {
        return roleDao.loadPermissions(roleId);
    }

    public void saveRole(Role role) {
        LOG.fine(() -> "Saving role: " + role.getName() + " (id=" + role.getId() + ")");
        roleDao.save(role);
    }

    public void savePermissions(int roleId, Map<String, Boolean> permissions) {
        roleDao.savePermissions(roleId, permissions);
    }

    public void deleteRole(int roleId) {
        roleDao.delete(roleId);
    }

    public void migrateExistingUsers() {
        roleDao.migrateExistingUsers();
    }
}
