package com.bralaria.pos.theme;

/**
 * Persisted theme settings, stored by {@link ThemeManager} as {@code <appdata>/theme.json}
 * through Gson, for example:
 *
 * <pre>{@code
 * { "themeId": "billkaro-dark" }
 * }</pre>
 *
 * <p>Gson fills the field by name; a file without {@code themeId} leaves it null, which
 * ThemeManager treats as "no saved theme".
 */
public class ThemeConfig {

    /** Canonical theme id, e.g. {@code "billkaro-default"}. */
    private String themeId;

    /** Used by Gson. */
    public ThemeConfig() {}

    /**
     * Stores the id as given, without checking that it names a known theme. ThemeManager reads
     * null as no saved theme.
     */
    public ThemeConfig(String themeId) {
        this.themeId = themeId;
    }

    public String getThemeId() { return themeId; }

    public void setThemeId(String themeId) { this.themeId = themeId; }
}
