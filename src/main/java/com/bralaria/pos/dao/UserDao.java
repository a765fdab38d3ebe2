package com.bralaria.pos.dao;

import com.bralaria.pos.exception.PersistenceException;
import com.bralaria.pos.exception.ValidationException;
import com.bralaria.pos.model.User;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Data access for the users table, including login.
 *
 * <p>Passwords are stored as {@code pbkdf2_sha256$<iterations>$<base64 salt>$<base64 key>}:
 * PBKDF2WithHmacSHA256 with a random 16-byte salt per password and a 256-bit key. The default
 * admin row seeded by init.sql uses the same format.
 *
 * <p>The stored hash is never loaded into a {@link User}: {@code passwordHash} on a user handed to
 * {@link #save(User)} carries a newly typed plain password (hashed here) or null to keep the
 * current one.
 */
public class UserDao {

    private static final Logger LOG = Logger.getLogger(UserDao.class.getName());

    private static final String HASH_PREFIX = "pbkdf2_sha256";
    private static final int    ITERATIONS  = 100_000;
    private static final int    KEY_BITS    = 256;
    private static final int    SALT_BYTES  = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private Connection conn() { return DatabaseManager.getInstance().getConnection(); }

    /**
     * The role name comes from the linked roles row when there is one, so a renamed role shows
     * its current name; users without a role row keep the name stored on the user.
     */
    private static final String USER_SELECT =
            "SELECT u.id, u.username, u.full_name, u.email, u.role_id, u.is_active, " +
            "COALESCE(r.name, u.role) AS role_name " +
            "FROM users u LEFT JOIN roles r ON u.role_id = r.id";

    /**
     * Returns the active user whose username and password match, or null. A wrong password, an
     * unknown or inactive user and a failed query all give null.
     */
    public User authenticate(String username, String password) {
        if (username == null || password == null) return null;
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT u.password_hash, u.id FROM users u WHERE u.username=? AND u.is_active=1")) {
            ps.setString(1, username.trim());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                if (!verifyPassword(password, rs.getString("password_hash"))) return null;
                return findById(rs.getInt("id"));
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to authenticate user: " + username, e);
        }
        return null;
    }

    /** Every user, inactive ones included, by username. */
    public List<User> findAll() {
        List<User> list = new ArrayList<>();
        try (Statement st = conn().createStatement();
             ResultSet rs = st.executeQuery(USER_SELECT + " ORDER BY u.username")) {
            while (rs.next()) list.add(map(rs));
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to find all users", e); }
        return list;
    }

    /** Returns null both when no row has this id and when the query fails. */
    public User findById(int id) {
        try (PreparedStatement ps = conn().prepareStatement(USER_SELECT + " WHERE u.id=?")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return map(rs);
            }
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to find user: " + id, e); }
        return null;
    }

    /** Case-insensitive lookup by email; null when no user has it. */
    public User findByEmail(String email) {
        if (email == null || email.isBlank()) return null;
        try (PreparedStatement ps = conn().prepareStatement(
                USER_SELECT + " WHERE LOWER(u.email)=LOWER(?) ORDER BY u.id LIMIT 1")) {
            ps.setString(1, email.trim());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return map(rs);
            }
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to find user by email", e); }
        return null;
    }

    /**
     * Inserts a new user (id 0, password required) or updates an existing one. The password is
     * hashed and replaced only when {@code passwordHash} holds a non-blank plain password. A new
     * user's id is written back into the object.
     *
     * @throws ValidationException  when a new user has no password
     * @throws PersistenceException when the row cannot be written, e.g. a duplicate username
     */
    public void save(User u) {
        String plain = u.getPasswordHash();
        boolean newPassword = plain != null && !plain.isBlank();
        if (u.getId() == 0 && !newPassword) {
            throw new ValidationException("Password missing for new user " + u.getUsername(),
                    "Password is required for a new user.");
        }
        try {
            if (u.getId() == 0) {
                try (PreparedStatement ps = conn().prepareStatement(
                        "INSERT INTO users(username,password_hash,full_name,email,role,role_id,is_active) " +
                        "VALUES(?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
                    ps.setString(1, u.getUsername());
                    ps.setString(2, hashPassword(plain));
                    ps.setString(3, u.getFullName());
                    ps.setString(4, u.getEmail());
                    ps.setString(5, u.getRole() != null ? u.getRole() : "OPERATOR");
                    if (u.getRoleId() > 0) ps.setInt(6, u.getRoleId()); else ps.setNull(6, Types.INTEGER);
                    ps.setInt(7, u.isActive() ? 1 : 0);
                    ps.executeUpdate();
                    try (ResultSet keys = ps.getGeneratedKeys()) {
                        if (keys.next()) u.setId(keys.getInt(1));
                    }
                }
            } else {
                try (PreparedStatement ps = conn().prepareStatement(
                        "UPDATE users SET username=?,full_name=?,email=?,role=?,role_id=?,is_active=?," +
                        "updated_at=datetime('now','localtime') WHERE id=?")) {
                    ps.setString(1, u.getUsername());
                    ps.setString(2, u.getFullName());
                    ps.setString(3, u.getEmail());
                    ps.setString(4, u.getRole() != null ? u.getRole() : "OPERATOR");
                    if (u.getRoleId() > 0) ps.setInt(5, u.getRoleId()); else ps.setNull(5, Types.INTEGER);
                    ps.setInt(6, u.isActive() ? 1 : 0);
                    ps.setInt(7, u.getId());
                    ps.executeUpdate();
                }
                if (newPassword) writePassword(u.getId(), plain);
            }
        } catch (SQLException e) {
            LOG.log(Level.SEVERE, "Failed to save user: " + u.getUsername(), e);
            String msg = e.getMessage() != null && e.getMessage().contains("UNIQUE")
                    ? "Username \"" + u.getUsername() + "\" already exists."
                    : "Failed to save user: " + e.getMessage();
            throw new PersistenceException("Failed to save user " + u.getUsername() + ": " + e.getMessage(), msg, e);
        } finally {
            // The plain password is not kept on the object once it has been stored.
            if (newPassword) u.setPasswordHash(null);
        }
    }

    public void delete(int id) {
        try (PreparedStatement ps = conn().prepareStatement("DELETE FROM users WHERE id=?")) {
            ps.setInt(1, id);
            ps.executeUpdate();
        } catch (Exception e) { LOG.log(Level.SEVERE, "Failed to delete user: " + id, e); }
    }

    /** Hashes and stores a new plain-text password for the user. */
    public void changePassword(int userId, String newPassword) {
        if (newPassword == null || newPassword.isEmpty()) {
            throw new ValidationException("Empty password for user " + userId, "Password cannot be empty.");
        }
        try {
            writePassword(userId, newPassword);
        } catch (SQLException e) {
            LOG.log(Level.SEVERE, "Failed to change password for user: " + userId, e);
            throw new PersistenceException("Failed to change password for user " + userId + ": " + e.getMessage(),
                    "Failed to change password.", e);
        }
    }

    /** The stored password hash, or null; read to put it back when a reset password is not delivered. */
    public String findPasswordHash(int userId) {
        try (PreparedStatement ps = conn().prepareStatement("SELECT password_hash FROM users WHERE id=?")) {
            ps.setInt(1, userId);
            try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getString(1) : null; }
        } catch (SQLException e) { LOG.log(Level.SEVERE, "Failed to read password of user: " + userId, e); }
        return null;
    }

    /** Puts back a hash read by {@link #findPasswordHash(int)}. */
    public void restorePasswordHash(int userId, String hash) {
        try {
            writeHash(userId, hash);
        } catch (SQLException e) { LOG.log(Level.SEVERE, "Failed to restore password of user: " + userId, e); }
    }

    // ── Password hashing ──────────────────────────────────────────────────────

    private void writePassword(int userId, String plain) throws SQLException {
        writeHash(userId, hashPassword(plain));
    }

    private void writeHash(int userId, String hash) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement(
                "UPDATE users SET password_hash=?,updated_at=datetime('now','localtime') WHERE id=?")) {
            ps.setString(1, hash);
            ps.setInt(2, userId);
            ps.executeUpdate();
        }
    }

    /** Hashes a plain password with a fresh random salt into the stored format. */
    static String hashPassword(String plain) {
        byte[] salt = new byte[SALT_BYTES];
        RANDOM.nextBytes(salt);
        byte[] key = pbkdf2(plain, salt, ITERATIONS);
        Base64.Encoder b64 = Base64.getEncoder();
        return HASH_PREFIX + "$" + ITERATIONS + "$" + b64.encodeToString(salt) + "$" + b64.encodeToString(key);
    }

    /**
     * Checks a plain password against a stored hash. Anything not in the stored format, including
     * null, never matches.
     */
    static boolean verifyPassword(String plain, String stored) {
        if (plain == null || stored == null) return false;
        String[] parts = stored.split("\\$");
        if (parts.length != 4 || !HASH_PREFIX.equals(parts[0])) return false;
        try {
            int iterations = Integer.parseInt(parts[1]);
            byte[] salt = Base64.getDecoder().decode(parts[2]);
            byte[] expected = Base64.getDecoder().decode(parts[3]);
            // Constant-time comparison, so the check takes as long for a near miss as for a wrong
            // first byte.
            return MessageDigest.isEqual(expected, pbkdf2(plain, salt, iterations));
        } catch (IllegalArgumentException e) {
            LOG.warning("Unreadable password hash: " + e.getMessage());
            return false;
        }
    }

    private static byte[] pbkdf2(String plain, byte[] salt, int iterations) {
        try {
            PBEKeySpec spec = new PBEKeySpec(plain.toCharArray(), salt, iterations, KEY_BITS);
            try {
                return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            } finally {
                spec.clearPassword();
            }
        } catch (Exception e) {
            throw new IllegalStateException("PBKDF2WithHmacSHA256 unavailable", e);
        }
    }

    private User map(ResultSet rs) throws SQLException {
        User u = new User();
        u.setId(rs.getInt("id"));
        u.setUsername(rs.getString("username"));
        u.setFullName(rs.getString("full_name"));
        u.setEmail(rs.getString("email"));
        u.setRole(rs.getString("role_name"));
        u.setRoleId(rs.getInt("role_id"));
        u.setActive(rs.getInt("is_active") == 1);
        return u;
    }
}
