/*
 * Holds one in-memory super admin session for the whole process. login marks it authenticated and
 * stamps the time, touch moves the stamp forward, and isValid ends the session once more than
 * fifteen minutes pass with no activity. isAuthenticated does not check the timeout, so privileged
 * work should go through isValid.
 */
package com.bralaria.pos.ai.admin;

import java.time.Instant;
import java.util.logging.Logger;

public class AdminSession {

    private static final Logger LOG = Logger.getLogger(AdminSession.class.getName());
    private static final long TIMEOUT_MILLIS = 15 * 60 * 1000; // 15 minutes

    private static AdminSession instance;

    private boolean authenticated = false;
    private String adminUsername;
    private Instant lastActivity;

    private AdminSession() {}

    /**
     * Synchronized so that two threads calling at the same moment cannot each create an instance.
     */
    public static synchronized AdminSession getInstance() {
        if (instance == null) {
            instance = new AdminSession();
        }
        return instance;
    }

    public void login(String username) {
        this.authenticated = true;
        this.adminUsername = username;
        this.lastActivity = Instant.now();
        LOG.info("Super admin session started for: " + username);
    }

    public void logout() {
        LOG.info("Super admin session ended for: " + adminUsername);
        this.authenticated = false;
        this.adminUsername = null;
        this.lastActivity = null;
    }

    /**
     * Has a side effect: an expired session is logged out here, which clears the name and the
     * timestamp.
     */
    public boolean isValid() {
        if (!authenticated) return false;
        if (lastActivity == null) return false;
        long elapsed = Instant.now().toEpochMilli() - lastActivity.toEpochMilli();
        if (elapsed > TIMEOUT_MILLIS) {
            LOG.info("Super admin session timed out.");
            logout();
            return false;
        }
        return true;
    }

    /** Refreshes the last-activity time while the session is authenticated. */
    public void touch() {
        if (authenticated) {
            this.lastActivity = Instant.now();
        }
    }

    public boolean isAuthenticated() { return authenticated; }
    public String getAdminUsername() { return adminUsername; }

    /**
     * Rounds down to whole minutes; for example, 14.5 minutes elapsed leaves 30,000 ms, which
     * gives 0. After logout, lastActivity is null, so the result is 0.
     */
    public long getMinutesRemaining() {
        if (lastActivity == null) return 0;
        long elapsed = Instant.now().toEpochMilli() - lastActivity.toEpochMilli();
        long remaining = TIMEOUT_MILLIS - elapsed;
        return Math.max(0, remaining / 60000);
    }
}
