package com.bralaria.pos.theme;

import com.bralaria.pos.config.AppConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import javafx.scene.Scene;

/**
 * Centralized singleton that owns the application's 6 visual themes.
 *
 * <h3>Design goals</h3>
 * <ul>
 *   <li><strong>Single source of truth.</strong> Consumers call
 *       {@code applyTo(scene)} instead of injecting stylesheets
 *       themselves.</li>
 *   <li><strong>Default theme.</strong> The {@code "billkaro-default"}
 *       theme id maps to {@code /css/themes/billkaro-default.css}.</li>
 *   <li><strong>Hot-switching.</strong> {@link #setTheme(String)} swaps the
 *       stylesheet on every tracked {@link Scene} at runtime, with no
 *       restart. Listeners registered via
 *       {@link #addChangeListener(ThemeChangeListener)} are notified after
 *       the CSS swap completes.</li>
 *   <li><strong>Persisted choice.</strong> Active theme id is stored in
 *       {@code <appdata>/theme.json}. Reset writes a fresh file
 *       with {@code "billkaro-default"}.</li>
 * </ul>
 *
 * <h3>Integration pattern</h3>
 * <pre>{@code
 * ThemeManager.getInstance().applyTo(scene);
 *
 * ThemeManager.getInstance().setTheme("billkaro-dark");
 * }</pre>
 *
 * <h3>Thread safety</h3>
 * Scene-manipulation methods are expected to be called from the JavaFX
 * Application Thread. Callers from background threads should dispatch via
 * {@link javafx.application.Platform#runLater}.
 */
public class ThemeManager {

    private static final Logger LOG = Logger.getLogger(ThemeManager.class.getName());

    /** JSON file name inside {@code <appdata>/}. */
    private static final String CONFIG_FILE = "theme.json";

    /** Canonical default theme id. */
    private static final String DEFAULT_THEME = "billkaro-default";

    /**
     * Registry of available themes: theme-id → display-name.
     *
     * <p>A {@link LinkedHashMap} keeps insertion order. Keep the first
     * entry as the default.
     */
    private static final Map<String, String> AVAILABLE_THEMES;
    static {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("billkaro-default",  "BillKaro Default");
        m.put("billkaro-dark",     "BillKaro Dark");
        m.put("ocean-breeze",      "Ocean Breeze");
        m.put("sunset-warm",       "Sunset Warm");
        m.put("minimal-gray",      "Minimal Gray");
        m.put("high-contrast",     "High Contrast");
        AVAILABLE_THEMES = m;
    }

    /**
     * Canonical hex colors per theme.
     *
     * <p>Each entry is a String[5]:
     * <ol>
     *   <li>primary      — hero accents, active nav, headers</li>
     *   <li>success      — Add / Save / confirm buttons</li>
     *   <li>destructive  — Delete / Cancel technical buttons</li>
     *   <li>panel        — card / panel surface (card interior bg)</li>
     *   <li>background   — app shell / window body</li>
     * </ol>
     *
     * <p>Swatch consumers read this registry via
     * {@link #getThemePreviewColors(String)}, so a preview always shows the
     * theme's own palette regardless of which theme is currently active.
     */
    private static final Map<String, String[]> THEME_COLORS;
    static {
        Map<String, String[]> c = new LinkedHashMap<>();
        // id → { primary, success, destructive, panel, background }
        c.put("billkaro-default",  new String[]{ "#0D6EFD", "#00C896", "#FF6B35", "#F8FAFC", "#0A1628" });
        c.put("billkaro-dark",     new String[]{ "#3B82F6", "#10B981", "#F97316", "#0F172A", "#0F172A" });
        c.put("ocean-breeze",      new String[]{ "#0891B2", "#06B6D4", "#F59E0B", "#F0FDFA", "#0C3547" });
        c.put("sunset-warm",       new String[]{ "#EA580C", "#F97316", "#EAB308", "#FFF7ED", "#431407" });
        c.put("minimal-gray",      new String[]{ "#475569", "#64748B", "#0EA5E9", "#F8FAFC", "#1E293B" });
        c.put("high-contrast",     new String[]{ "#2563EB", "#16A34A", "#DC2626", "#FFFFFF", "#1E3A5F" });
        THEME_COLORS = c;
    }

    // ── Singleton
    private static ThemeManager instance;

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized ThemeManager getInstance() {
        if (instance == null) instance = new ThemeManager();
        return instance;
    }

    // ── State
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    private ThemeConfig config;
    /** All Scenes the manager has applied on (weakly held), so hot-switch reaches them all. */
    private final Set<Scene> managedScenes = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Copy-on-write lets a listener add or remove listeners during notification without a
     * ConcurrentModificationException.
     */
    private final List<ThemeChangeListener> listeners = new CopyOnWriteArrayList<>();
    /** Stylesheet URI most recently injected, removed again on the next swap. */
    private String activeThemeCssUri;

    private ThemeManager() {
        this.config = loadConfig();
    }

    // ════════════════════════════════════════════════════════════════
    // Public API
    // ════════════════════════════════════════════════════════════════

    /**
     * Apply the currently active theme stylesheet to the given Scene and
     * track it for future hot-swaps. Safe to call multiple times on the
     * same Scene — duplicates are filtered.
     *
     * @param scene target scene (typically {@code stage.getScene()})
     */
    public void applyTo(Scene scene) {
        if (scene == null) return;
        // The scene is tracked even when the CSS resource is missing, so a later setTheme with a
        // valid file still reaches it.
        managedScenes.add(scene);
        String uri = resolveThemeCssUri(config.getThemeId());
        if (uri != null) {
            // Removes whichever theme sheet this manager injected last, so a scene first themed
            // under an older theme does not keep two theme sheets.
            scene.getStylesheets().remove(activeThemeCssUri);
            if (!scene.getStylesheets().contains(uri)) {
                scene.getStylesheets().add(uri);
            }
        }
        // Set even when uri is null, so after a missing CSS file the next swap has nothing to
        // remove.
        activeThemeCssUri = uri;
    }

    /**
     * Switch to a new theme. Persists the choice, swaps stylesheets on
     * every tracked Scene, and notifies listeners.
     *
     * <p>Unknown theme ids are coerced to {@link #DEFAULT_THEME} with a
     * WARNING log.
     *
     * @param themeId canonical theme id
     */
    public void setTheme(String themeId) {
        // Null or blank ids become the default instead of failing.
        if (themeId == null || themeId.isBlank()) themeId = DEFAULT_THEME;
        if (!AVAILABLE_THEMES.containsKey(themeId)) {
            LOG.warning("Unknown theme: " + themeId + " — falling back to default");
            themeId = DEFAULT_THEME;
        }

        // The choice is persisted before any scene is touched; a failed save is only logged and
        // the swap still happens.
        config.setThemeId(themeId);
        saveConfig();

        // Hot-swap CSS on every tracked scene
        final String newThemeId = themeId;
        String newUri = resolveThemeCssUri(themeId);
        // The set holds scenes weakly, so scenes that have been garbage collected drop out without
        // being removed here.
        for (Scene scene : managedScenes) {
            if (scene == null) continue;
            // Remove the previously injected theme CSS before injecting the new one.
            if (activeThemeCssUri != null) {
                // Only the one sheet this manager injected is removed; other stylesheets on the
                // scene stay in place.
                scene.getStylesheets().remove(activeThemeCssUri);
            }
            if (newUri != null && !scene.getStylesheets().contains(newUri)) {
                scene.getStylesheets().add(newUri);
            }
        }
        // Recorded once after the loop so every scene removes the same old URI during the swap.
        activeThemeCssUri = newUri;

        // Notify listeners after CSS is applied
        listeners.forEach(l -> {
            // One failing listener is logged and skipped so the remaining listeners still get
            // notified.
            try { l.onThemeChanged(newThemeId); }
            catch (Exception e) { LOG.warning("Listener error: " + e.getMessage()); }
        });
    }

    /**
     * Reset to the default theme: writes a fresh config, then
     * {@code setTheme(DEFAULT_THEME)}.
     */
    public void resetToDefault() {
        // Replaces the whole config object, dropping any fields a loaded or imported file carried
        // besides the theme id.
        config = new ThemeConfig(DEFAULT_THEME);
        saveConfig();
        // setTheme saves again, so the file is written twice during a reset.
        setTheme(DEFAULT_THEME);
    }

    /** Currently active theme id. */
    public String getActiveThemeId() { return config.getThemeId(); }

    /** Current ThemeConfig. */
    public ThemeConfig getConfig() { return config; }

    public void addChangeListener(ThemeChangeListener listener) {
        if (listener != null) listeners.add(listener);
    }

    public void removeChangeListener(ThemeChangeListener listener) {
        listeners.remove(listener);
    }

    /** Drop all listeners. */
    public void clearListeners() { listeners.clear(); }

    /** Read-only view of the registry, preserving insertion order. */
    public Map<String, String> getAvailableThemes() {
        return Collections.unmodifiableMap(AVAILABLE_THEMES);
    }

    /** Return a 5-color swatch array for preview UIs: {primary, success, destructive, panel, background}. */
    public String[] getThemePreviewColors(String themeId) {
        // Unknown or null ids get the default palette instead of null, so swatch code need not
        // guard.
        return THEME_COLORS.getOrDefault(themeId, THEME_COLORS.get(DEFAULT_THEME));
    }

    // ════════════════════════════════════════════════════════════════
    // Private
    // ════════════════════════════════════════════════════════════════

    private ThemeConfig loadConfig() {
        Path path = configPath();
        if (Files.exists(path)) {
            try {
                String json = Files.readString(path);
                ThemeConfig cfg = gson.fromJson(json, ThemeConfig.class);
                // A file that parses but has no theme id counts as absent and yields the default.
                if (cfg != null && cfg.getThemeId() != null) {
                    LOG.info("Theme config loaded: " + cfg.getThemeId());
                    return cfg;
                }
            } catch (Exception e) {
                LOG.warning("Failed to load theme config: " + e.getMessage());
            }
        }
        return new ThemeConfig(DEFAULT_THEME);
    }

    private void saveConfig() {
        try {
            Path path = configPath();
            // Creates the app-data folder on first save so the write does not fail on a fresh
            // install.
            Files.createDirectories(path.getParent());
            Files.writeString(path, gson.toJson(config));
            LOG.fine("Theme config saved: " + config.getThemeId());
        } catch (IOException e) {
            LOG.warning("Failed to save theme config: " + e.getMessage());
        }
    }

    private Path configPath() {
        return AppConfig.getInstance().getAppDataPath().resolve(CONFIG_FILE);
    }

    /**
     * Resolve the classpath URL for the theme's CSS file. Returns null if
     * the resource is missing — callers should guard for that so a missing
     * theme file doesn't crash the UI.
     */
    private String resolveThemeCssUri(String themeId) {
        // A null id resolves to the default file, e.g. null maps to
        // /css/themes/billkaro-default.css.
        String file = themeId != null ? themeId : DEFAULT_THEME;
        String resource = "/css/themes/" + file + ".css";
        URL url = getClass().getResource(resource);
        if (url != null) return url.toExternalForm();
        LOG.warning("Theme CSS not found: " + resource);
        return null;
    }

    // ════════════════════════════════════════════════════════════════
    // Backup / Restore helpers
    // ════════════════════════════════════════════════════════════════

    /** Export the current theme config as a JSON string. */
    public String exportThemeJson() {
        return gson.toJson(config);
    }

    /**
     * Import a theme config from a JSON string. Returns {@code false} if the
     * JSON is malformed or has no theme id; an unknown theme id falls back
     * to the default via {@link #setTheme(String)}.
     */
    public boolean importThemeJson(String json) {
        try {
            ThemeConfig imported = gson.fromJson(json, ThemeConfig.class);
            // Incomplete JSON is rejected without touching the current config.
            if (imported == null || imported.getThemeId() == null) return false;
            // The imported id is not checked here; setTheme then replaces an unknown id with the
            // default and saves again.
            this.config = imported;
            saveConfig();
            setTheme(config.getThemeId());
            return true;
        } catch (Exception e) {
            LOG.warning("Import failed: " + e.getMessage());
            return false;
        }
    }
}
