package com.bralaria.pos.util;

import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.layout.Region;

/**
 * Builds small vector icons from SVG path data (24×24 viewBox, Material style).
 *
 * <p>Each icon is a {@link Region} whose {@code -fx-shape} is the path and whose background
 * colour fills it, scaled to the requested square size. No image files are needed, so icons
 * stay sharp at every size and take any colour.
 *
 * <pre>{@code
 * IconHelper.setButtonIcon(btnPrint, "M19 8H5c-1.7 0-3 1.3-3 3v6h4v4h12v-4h4v-6c0-1.7-1.3-3-3-3z...");
 * btn.setGraphic(IconHelper.icon(path, 16, "#3498db"));
 * }</pre>
 */
public final class IconHelper {

    /** Size in pixels used by the set…Icon helpers. */
    private static final double DEFAULT_SIZE = 14;
    /** Fill used by the set…Icon helpers that take no colour. */
    private static final String DEFAULT_COLOR = "#34495e";
    private static final String WHITE = "#ffffff";

    /**
     * Drawn instead when the path is null or blank: a filled circle, so a missing icon shows as
     * a neutral dot rather than as a full square.
     */
    private static final String FALLBACK_PATH = "M12 4a8 8 0 1 0 0 16a8 8 0 1 0 0-16z";

    /**
     * Bright tones for sidebar icons. {@link #colorFor(String)} picks one per path, so each nav
     * button keeps the same colour from run to run.
     */
    private static final String[] NAV_PALETTE = {
        "#3498db", "#2ecc71", "#e67e22", "#9b59b6", "#1abc9c",
        "#f1c40f", "#e74c3c", "#00bcd4", "#8bc34a", "#ff7043"
    };

    private IconHelper() {}

    /**
     * Returns an icon of the given path, square size and fill colour (any CSS paint, e.g.
     * {@code "#e74c3c"} or {@code "white"}). A null or blank colour uses the default dark grey.
     */
    public static Region icon(String svgPath, double size, String color) {
        // A null or blank path draws the fallback dot. The path is trimmed because it is written
        // inside the quoted -fx-shape value.
        String path = (svgPath == null || svgPath.isBlank()) ? FALLBACK_PATH : svgPath.trim();
        String fill = (color == null || color.isBlank()) ? DEFAULT_COLOR : color.trim();
        Region r = new Region();
        // -fx-scale-shape stretches the 24×24 path to the region's size; min, pref and max are
        // all fixed so layouts never stretch the icon out of square.
        r.setStyle("-fx-shape: \"" + path + "\";"
                + "-fx-scale-shape: true;"
                + "-fx-position-shape: true;"
                + "-fx-background-color: " + fill + ";");
        r.setMinSize(size, size);
        r.setPrefSize(size, size);
        r.setMaxSize(size, size);
        // The icon is decoration only; clicks go to the button or label that holds it.
        r.setMouseTransparent(true);
        // The style class lets stylesheets select these icon regions.
        r.getStyleClass().add("svg-icon");
        return r;
    }

    /** Same as {@link #icon(String, double, String)}; reads better where a tint is the point. */
    public static Region colored(String svgPath, double size, String color) {
        return icon(svgPath, size, color);
    }

    /** A white icon, for buttons with a dark or coloured background. */
    public static Region white(String svgPath, double size) {
        return icon(svgPath, size, WHITE);
    }

    /** Puts a default-coloured icon on a button (or any labeled control) beside its text. */
    public static void setButtonIcon(Labeled button, String svgPath) {
        setGraphic(button, icon(svgPath, DEFAULT_SIZE, DEFAULT_COLOR));
    }

    /** Puts a white icon on a button, for buttons with a dark or coloured background. */
    public static void setButtonIconWhite(Labeled button, String svgPath) {
        setGraphic(button, icon(svgPath, DEFAULT_SIZE, WHITE));
    }

    /** Puts an icon of the given colour on a button. */
    public static void setButtonIconColored(Labeled button, String svgPath, String color) {
        setGraphic(button, icon(svgPath, DEFAULT_SIZE, color));
    }

    /** Puts a default-coloured icon in front of a label's text. */
    public static void setLabelIcon(Labeled label, String svgPath) {
        setGraphic(label, icon(svgPath, DEFAULT_SIZE, DEFAULT_COLOR));
    }

    /** Puts an icon of the given colour in front of a label's text. */
    public static void setLabelIconColored(Labeled label, String svgPath, String color) {
        setGraphic(label, icon(svgPath, DEFAULT_SIZE, color));
    }

    /** Sets a default-coloured icon as a tab's graphic. */
    public static void setTabIcon(Tab tab, String svgPath) {
        // A null tab is ignored, in the same way as null controls in setGraphic.
        if (tab == null) return;
        tab.setGraphic(icon(svgPath, DEFAULT_SIZE, DEFAULT_COLOR));
    }

    /** Sets a default-coloured icon as a menu item's graphic. */
    public static void setMenuItemIcon(MenuItem item, String svgPath) {
        if (item == null) return;
        item.setGraphic(icon(svgPath, DEFAULT_SIZE, DEFAULT_COLOR));
    }

    /**
     * Colour for a sidebar icon, chosen from a fixed palette by the path itself, so the same
     * path always gets the same colour. A null path gets the first palette entry.
     */
    public static String colorFor(String svgPath) {
        if (svgPath == null) return NAV_PALETTE[0];
        // floorMod keeps the index non-negative even when hashCode is negative, where % would give
        // a negative index. String.hashCode is defined by its content, so the same path maps to
        // the same colour in every run.
        return NAV_PALETTE[Math.floorMod(svgPath.hashCode(), NAV_PALETTE.length)];
    }

    /**
     * Replaces any graphic the control already had.
     */
    private static void setGraphic(Labeled control, Region graphic) {
        // Null controls are ignored: several callers pass optional FXML fields.
        if (control == null) return;
        control.setGraphic(graphic);
        // 6 px between the icon and the control's text.
        control.setGraphicTextGap(6);
    }
}
