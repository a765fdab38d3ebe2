/*
 * Checks the super-admin login when the tests' home directory holds no admin config file. The
 * bootstrap credentials succeed, each failed attempt counts down the attempts left, and after the
 * lockout even the correct credentials are refused.
 */
package com.bralaria.pos.ai.admin;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class SuperAdminAuthTest {

    @Test
    void bootstrapCredentialsOpenAndThreeWrongAttemptsLockOut() {
        // No admin config file under the tests' home, so the bootstrap credentials apply.
        assertFalse(Files.exists(Path.of(System.getProperty("user.home"), ".bytelync", "bytelync_admin.cfg")));

        assertTrue(SuperAdminAuth.authenticate("bootstrap_admin", "CHANGE_ME_BOOTSTRAP_PASSWORD", ""));
        // A successful login leaves all three attempts available.
        assertEquals(3, SuperAdminAuth.getRemainingAttempts());

        assertFalse(SuperAdminAuth.authenticate("bootstrap_admin", "wrong", ""));
        assertFalse(SuperAdminAuth.authenticate("admin", "CHANGE_ME_BOOTSTRAP_PASSWORD", ""));
        // Two failures, a wrong password and then a wrong user, leave one attempt.
        assertEquals(1, SuperAdminAuth.getRemainingAttempts());
        assertFalse(SuperAdminAuth.isLockedOut());
        // The third failure, with every field empty, triggers the lockout.
        assertFalse(SuperAdminAuth.authenticate("", "", ""));

        assertTrue(SuperAdminAuth.isLockedOut());
        assertEquals(0, SuperAdminAuth.getRemainingAttempts());
        // Locked out: even the right credentials are refused now.
        assertFalse(SuperAdminAuth.authenticate("bootstrap_admin", "CHANGE_ME_BOOTSTRAP_PASSWORD", ""));
    }
}
