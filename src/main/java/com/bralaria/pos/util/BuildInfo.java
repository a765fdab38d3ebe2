package com.bralaria.pos.util;

import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Exposes the build version and build timestamp read from
 * {@code /build-info.properties}.
 *
 * <p>Values are read once on class load and cached. If the properties file is missing
 * or cannot be read, the version defaults to {@code "dev"} and the build time to an
 * empty string.
 */
public final class BuildInfo {

    private static final Logger LOG = Logger.getLogger(BuildInfo.class.getName());

    public static final String VERSION;
    public static final String BUILD_TIME;

    static {
        String version = "dev";
        String buildTime = "";
        // getResourceAsStream returns null when the resource is absent, so the defaults stay in
        // place.
        try (InputStream is = BuildInfo.class.getResourceAsStream("/build-info.properties")) {
            if (is != null) {
                Properties props = new Properties();
                props.load(is);
                // A placeholder such as "${project.version}" left unfiltered by the build falls
                // back to "dev".
                version = sanitise(props.getProperty("version", "dev"), "dev");
                buildTime = sanitise(props.getProperty("build.time", ""), "");
            }
        } catch (Exception e) {
            // Any read failure only logs a warning, so class initialisation never fails and
            // VERSION always ends up non-null.
            LOG.warning("Failed to read build-info.properties: " + e.getMessage());
        }
        VERSION = version;
        BUILD_TIME = buildTime;
    }

    /**
     * Returns a full label of the form {@code "v<version> · built <build time>"}.
     * Returns just {@code "v<version>"} when the build timestamp is unknown.
     */
    public static String fullLabel() {
        // BUILD_TIME is never null, because sanitise and the default both yield strings.
        if (BUILD_TIME.isEmpty()) return "v" + VERSION;
        return "v" + VERSION + " · built " + BUILD_TIME;
    }

    /** Short label — version only. */
    public static String shortLabel() {
        return "v" + VERSION;
    }

    /**
     * Treats blank values and uninterpolated placeholders (starting with
     * {@code ${}) as "not set" and returns the fallback for them.
     */
    private static String sanitise(String value, String fallback) {
        if (value == null) return fallback;
        String trimmed = value.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("${")) return fallback;
        return trimmed;
    }

    private BuildInfo() {}
}
