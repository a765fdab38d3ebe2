package com.bralaria.pos.theme;

/**
 * Listener that is notified when the active theme changes. Register
 * listeners on {@link ThemeManager#addChangeListener(ThemeChangeListener)} if
 * your code needs to do anything other than rely on CSS classes — e.g., to
 * refresh a JavaFX {@code Canvas}, restyle a programmatically-built chart,
 * or update a preview widget in a settings screen.
 */
@FunctionalInterface
public interface ThemeChangeListener {

    /**
     * Called <strong>after</strong> the theme CSS has already been applied
     * to all managed scenes.
     *
     * @param themeId canonical theme id, e.g. {@code "billkaro-dark"}
     */
    void onThemeChanged(String themeId);
}
