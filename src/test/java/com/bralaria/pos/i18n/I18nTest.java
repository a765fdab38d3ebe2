/*
 * Checks the I18n singleton's bundle loading. Urdu and Sindhi must give Arabic-script labels that
 * differ between the two, and English must come from the base bundle even when the JVM default
 * locale is Urdu. Each test reloads English in finally, so later tests see English labels.
 */
package com.bralaria.pos.i18n;

import org.junit.jupiter.api.Test;

import java.util.Locale;
import java.util.ResourceBundle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class I18nTest {

    /** Urdu and Sindhi give the login button and a sidebar entry in Arabic script, each its own. */
    @Test
    void urduAndSindhiTranslateLoginAndSidebar() {
        I18n i18n = I18n.getInstance();
        String[] dashboard = new String[2];
        String[] langs = {"ur", "sd"};
        try {
            for (int i = 0; i < 2; i++) {
                i18n.load(langs[i]);
                String signIn = i18n.get("login.signin", "Sign In");
                dashboard[i] = i18n.get("nav.dashboard", "Dashboard");
                // U+0600 to U+06FF is the Arabic block. Any one such character passes, so a
                // fallback to the English default fails.
                assertTrue(signIn.matches(".*[\\u0600-\\u06FF].*"), langs[i] + ": " + signIn);
                assertTrue(dashboard[i].matches(".*[\\u0600-\\u06FF].*"), langs[i] + ": " + dashboard[i]);
            }
            // Different dashboard labels show that each language loaded its own bundle.
            assertNotEquals(dashboard[0], dashboard[1]);
        } finally {
            i18n.load("en");
        }
    }

    /** English keeps its base bundle on a machine whose own language is Urdu. */
    @Test
    void englishIsNotTakenFromTheMachinesLanguage() {
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("ur"));
            // The cache is cleared so the load resolves again under the new default locale instead
            // of reusing a cached bundle.
            ResourceBundle.clearCache(I18n.class.getClassLoader());
            I18n.getInstance().load("en");
            assertEquals("Close", I18n.getInstance().get("scanner.calibrate.close"));
        } finally {
            Locale.setDefault(before);
            ResourceBundle.clearCache(I18n.class.getClassLoader());
            I18n.getInstance().load("en");
        }
    }
}
