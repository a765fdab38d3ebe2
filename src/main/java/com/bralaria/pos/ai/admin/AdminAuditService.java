/*
 * Writes admin actions and admin login attempts into two database tables and reads the newest rows
 * back for display. Each method gets the shared connection from DatabaseManager, runs one prepared
 * statement, and logs any exception as a warning instead of throwing, so an audit failure never
 * reaches the caller. The readers then return whatever rows were collected before the failure,
 * possibly an empty list. Each written row is stamped with a host description from getMachineInfo,
 * while the created_at column is read back but never set here.
 */
package com.bralaria.pos.ai.admin;

import com.bralaria.pos.dao.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class AdminAuditService {

    private static final Logger LOG = Logger.getLogger(AdminAuditService.class.getName());

    private AdminAuditService() {}

    /**
     * All three strings are bound as statement parameters, so details may hold any free text
     * without changing the SQL.
     */
    public static void logAction(String adminUser, String action, String details) {
        try {
            // The connection is outside the try-with-resources, so only the statement is closed
            // and the shared connection stays open for later calls.
            Connection conn = DatabaseManager.getInstance().getConnection();
            try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO admin_audit_log(admin_user,action,details,machine_info) VALUES(?,?,?,?)")) {
                ps.setString(1, adminUser);
                ps.setString(2, action);
                ps.setString(3, details);
                ps.setString(4, getMachineInfo());
                ps.executeUpdate();
            }
        } catch (Exception e) {
            LOG.warning("Audit log error: " + e.getMessage());
        }
    }

    public static void logAccessAttempt(String username, boolean success) {
        try {
            Connection conn = DatabaseManager.getInstance().getConnection();
            try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO admin_access_log(username,success,machine_info) VALUES(?,?,?)")) {
                ps.setString(1, username);
                // The flag is stored as 1 or 0, and getRecentAccessLog turns it back into text.
                ps.setInt(2, success ? 1 : 0);
                ps.setString(3, getMachineInfo());
                ps.executeUpdate();
            }
        } catch (Exception e) {
            LOG.warning("Access log error: " + e.getMessage());
        }
    }

    /**
     * Returns at most limit rows, newest first by id, each as a four-element array in the order
     * created_at, admin_user, action, details.
     */
    public static List<String[]> getRecentAuditLog(int limit) {
        List<String[]> entries = new ArrayList<>();
        try {
            Connection conn = DatabaseManager.getInstance().getConnection();
            try (PreparedStatement ps = conn.prepareStatement(
                "SELECT created_at,admin_user,action,details FROM admin_audit_log ORDER BY id DESC LIMIT ?")) {
                ps.setInt(1, limit);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    entries.add(new String[]{
                        rs.getString("created_at"),
                        rs.getString("admin_user"),
                        rs.getString("action"),
                        rs.getString("details")
                    });
                }
            }
        } catch (Exception e) {
            LOG.warning("Audit log read error: " + e.getMessage());
        }
        return entries;
    }

    /**
     * Same shape as the audit reader, but the third element is SUCCESS when success is 1 and
     * FAILED for any other value.
     */
    public static List<String[]> getRecentAccessLog(int limit) {
        List<String[]> entries = new ArrayList<>();
        try {
            Connection conn = DatabaseManager.getInstance().getConnection();
            try (PreparedStatement ps = conn.prepareStatement(
                "SELECT created_at,username,success,machine_info FROM admin_access_log ORDER BY id DESC LIMIT ?")) {
                ps.setInt(1, limit);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    entries.add(new String[]{
                        rs.getString("created_at"),
                        rs.getString("username"),
                        rs.getInt("success") == 1 ? "SUCCESS" : "FAILED",
                        rs.getString("machine_info")
                    });
                }
            }
        } catch (Exception e) {
            LOG.warning("Access log read error: " + e.getMessage());
        }
        return entries;
    }

    /**
     * Joins OS name, OS user and architecture with " | ", for example "Linux | posuser | amd64"; a
     * missing property would show as the text null.
     */
    private static String getMachineInfo() {
        return System.getProperty("os.name") + " | " +
               System.getProperty("user.name") + " | " +
               System.getProperty("os.arch");
    }
}
