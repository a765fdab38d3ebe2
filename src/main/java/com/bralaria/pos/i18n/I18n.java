package com.bralaria.pos.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/**
 * Lightweight i18n manager. Loads .properties bundles by language code:
 *   en → messages.properties         (English)
 *   sd → messages_sd.properties      (Sindhi, RTL)
 *   ur → messages_ur.properties      (Urdu, RTL)
 *
 * Usage in controllers:
 *   label.setText(I18n.getInstance().get("login.button"));
 *
 * Language switch at runtime:
 *   I18n.getInstance().load("sd");
 *   // registered change listeners are called to refresh scene text
 */
public class I18n {

    private static final Logger LOG = Logger.getLogger(I18n.class.getName());

    private static I18n instance;

    private ResourceBundle bundle;
    private String currentLang = "en";
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    /** Separate cache for one-off per-language lookups. */
    private final Map<String, ResourceBundle> langBundleCache = new ConcurrentHashMap<>();

    private I18n() {}

    public static synchronized I18n getInstance() {
        if (instance == null) instance = new I18n();
        return instance;
    }

    /** Load (or reload) bundle for given language code. */
    public void load(String lang) {
        if (lang == null || lang.isBlank()) lang = "en";
        // Cleared first because a cached bundle may be for the language that becomes current and
        // is then served through the main bundle instead.
        langBundleCache.clear();   // invalidate one-off cache on main language switch
        currentLang = lang;
        try {
            // Any code other than sd and ur, including unknown ones, loads English while
            // currentLang still keeps the given code.
            Locale locale = switch (lang) {
                case "sd" -> new Locale("sd");
                case "ur" -> new Locale("ur");
                default   -> Locale.ENGLISH;
            };
            bundle = ResourceBundle.getBundle(
                    "i18n.messages", locale,
                    I18n.class.getClassLoader(),
                    new UTF8Control());
            LOG.info("Loaded language bundle: " + lang);
        } catch (Exception e) {
            LOG.warning("Could not load bundle for lang=" + lang + ": " + e.getMessage());
            // Falls back to English; if this also fails the exception propagates and listeners are
            // not run.
            bundle = ResourceBundle.getBundle(
                    "i18n.messages", Locale.ENGLISH,
                    I18n.class.getClassLoader(),
                    new UTF8Control());
        }
        // Listeners run on the calling thread after the new bundle is in place; one failing
        // listener does not stop the others.
        for (Runnable r : listeners) {
            try { r.run(); } catch (Exception e) { LOG.fine("Listener error: " + e.getMessage()); }
        }
    }

    /** Get translated string for key; returns key itself if missing. */
    public String get(String key) {
        // Before the first load every lookup returns the key unchanged.
        if (bundle == null) return key;
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return key; // graceful fallback: show the key itself
        }
    }

    /** Get translated string with a custom fallback. */
    public String get(String key, String fallback) {
        if (bundle == null) return fallback;
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return fallback;
        }
    }

    /**
     * Get a translated string in a specific language without switching the main bundle.
     * Bundles are cached per language until the next {@link #load}.
     * Returns {@code fallback} if the key or bundle is not found.
     */
    public String getForLang(String key, String fallback, String lang) {
        // The current language goes through the main bundle so it is not cached twice.
        if (lang == null || lang.equals(currentLang)) return get(key, fallback);
        // A null from loadBundle is not stored by computeIfAbsent, so a failing language is
        // retried on every call.
        ResourceBundle b = langBundleCache.computeIfAbsent(lang, this::loadBundle);
        if (b == null) return fallback;
        try { return b.getString(key); } catch (MissingResourceException e) { return fallback; }
    }

    private ResourceBundle loadBundle(String lang) {
        try {
            Locale locale = switch (lang) {
                case "sd" -> new Locale("sd");
                case "ur" -> new Locale("ur");
                default   -> Locale.ENGLISH;
            };
            return ResourceBundle.getBundle("i18n.messages", locale,
                    I18n.class.getClassLoader(), new UTF8Control());
        } catch (Exception e) { return null; }
    }

    public String getCurrentLang() { return currentLang; }

    public boolean isRTL() {
        // Based on the requested code, so it stays true even if loading that bundle fell back to
        // English.
        return "sd".equals(currentLang) || "ur".equals(currentLang);
    }

    public void addChangeListener(Runnable r) { listeners.add(r); }
    public void removeChangeListener(Runnable r) { listeners.remove(r); }
    public void clearListeners() { listeners.clear(); }

    // ── UTF-8 Control — reads .properties files as UTF-8 ────────────────────

    public static class UTF8Control extends ResourceBundle.Control {
        // No fallback to the machine's default locale either: the search ends at the base bundle,
        // so English stays English on a machine set to Urdu or Sindhi.
        @Override
        public Locale getFallbackLocale(String baseName, Locale locale) { return null; }

        @Override
        public ResourceBundle newBundle(String baseName, Locale locale, String fmt,
                                        ClassLoader loader, boolean reload) throws IOException {
            String bundleName = toBundleName(baseName, locale);
            String resourceName = toResourceName(bundleName, "properties");
            // Returning null lets ResourceBundle try the parent locale, ending at the base
            // messages.properties.
            try (InputStream in = loader.getResourceAsStream(resourceName)) {
                if (in == null) return null;
                // Read as UTF-8 so Sindhi and Urdu text is not mangled by the default ISO-8859-1
                // properties decoding.
                return new PropertyResourceBundle(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        }
    }
}
