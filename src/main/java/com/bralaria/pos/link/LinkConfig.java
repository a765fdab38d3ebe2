package com.bralaria.pos.link;

import com.bralaria.pos.config.AppConfig;

/**
 * Reads Link settings from the shared config. Off by default.
 */
public final class LinkConfig {

    public static final String KEY_ENABLED = "link.enabled";
    public static final String KEY_PORT = "link.port";
    public static final String KEY_BIND = "link.bind";
    public static final String KEY_DEVICES = "link.devices";
    public static final String KEY_AUTOSTART = "link.auto_start";

    public static final int DEFAULT_PORT = 8733;

    private LinkConfig() { }

    /** Whether Link is turned on. Defaults to OFF. */
    public static boolean isEnabled() {
        // Only the exact lowercase string "true" enables; "TRUE" or "yes" read as off.
        return "true".equals(AppConfig.getInstance().get(KEY_ENABLED, "false"));
    }

    public static void setEnabled(boolean enabled) {
        AppConfig cfg = AppConfig.getInstance();
        cfg.set(KEY_ENABLED, enabled ? "true" : "false");
        cfg.save();
    }

    public static int port() {
        try {
            int p = Integer.parseInt(AppConfig.getInstance().get(KEY_PORT, String.valueOf(DEFAULT_PORT)));
            // Ports below 1024 or above 65535 fall back to 8733, as does any non-numeric value.
            return (p < 1024 || p > 65535) ? DEFAULT_PORT : p;
        } catch (NumberFormatException e) {
            return DEFAULT_PORT;
        }
    }

    /**
     * Stores the value unchecked; port() later substitutes the default for out-of-range values.
     */
    public static void setPort(int port) {
        AppConfig cfg = AppConfig.getInstance();
        cfg.set(KEY_PORT, String.valueOf(port));
        cfg.save();
    }

    /** true = expose on the local network (the normal case). */
    public static boolean bindLan() {
        // Only "localhost" (any case) restricts to loopback; any other value, including typos,
        // exposes on the LAN.
        return !"localhost".equalsIgnoreCase(AppConfig.getInstance().get(KEY_BIND, "lan"));
    }

    /** Whether Link should start automatically with the Till. */
    public static boolean autoStart() {
        // Only an exact "false" disables auto-start; a missing key or any other value means on.
        return !"false".equals(AppConfig.getInstance().get(KEY_AUTOSTART, "true"));
    }
}
