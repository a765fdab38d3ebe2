/*
 * Reads key/value rows from the ai_product_config table into a settings object that picks the
 * reply language and the assistant's name. loadFromDb starts from the field defaults and overrides
 * only the keys it finds, so a null connection or any SQL error leaves the defaults in place.
 * resolveLanguage combines the default mode, LanguageDetector and the enabled flags, and
 * LanguagePersonalityBuilder reads the name, personality and emoji settings through the getters.
 */
package com.bralaria.pos.ai.language;

import com.bralaria.pos.dao.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Loads language and AI personality settings from ai_product_config database table.
 * Provides resolved language mode and AI name for the current session.
 */
public class LanguageConfig {

    private static final Logger LOG = Logger.getLogger(LanguageConfig.class.getName());

    // Loaded from DB
    private LanguageMode defaultMode       = LanguageMode.AUTO;
    private boolean romanUrduEnabled       = true;
    private boolean urduScriptEnabled      = true;
    private boolean sindhiEnabled          = true;
    private boolean romanSindhiEnabled     = true;
    private boolean englishEnabled         = true;
    private String  aiNameRomanUrdu        = "BillKaro Assistant";
    /**
     * These defaults stay in effect whenever the database gives no name or a blank name for a
     * script.
     */
    private String  aiNameUrdu             = "\u06a9\u0633\u0627\u0646 \u067e\u0631\u0648 \u0627\u0633\u0633\u0679\u0646\u0679";
    private String  aiNameSindhi           = "\u06aa\u0633\u0627\u0646 \u067e\u0631\u0648 \u0627\u0633\u0633\u067d\u0646\u067d";
    private String  personalityLevel       = "FRIENDLY";
    private boolean emojiEnabled           = true;
    /**
     * Passed as-is into the prompt text when emojis are enabled.
     */
    private int     emojiMaxPerResponse    = 3;

    /**
     * Load config from database. Returns defaults if DB is unavailable.
     */
    public static LanguageConfig loadFromDb() {
        LanguageConfig config = new LanguageConfig();
        try {
            Connection conn = DatabaseManager.getInstance().getConnection();
            // A null connection returns the defaults without logging.
            if (conn == null) return config;

            // Rows go into a map, so if a key appears twice, the last row read wins.
            Map<String, String> values = new HashMap<>();
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT config_key,config_value FROM ai_product_config")) {
                ResultSet rs = ps.executeQuery();
                while (rs.next()) values.put(rs.getString("config_key"), rs.getString("config_value"));
            }

            config.defaultMode       = parseMode(values.getOrDefault("default_language_mode", "AUTO"));
            // A flag is on only for the exact text "1", so "true" or "yes" turns a language off,
            // while a missing key keeps it on.
            config.romanUrduEnabled  = "1".equals(values.getOrDefault("roman_urdu_enabled", "1"));
            config.urduScriptEnabled = "1".equals(values.getOrDefault("urdu_script_enabled", "1"));
            config.sindhiEnabled     = "1".equals(values.getOrDefault("sindhi_enabled", "1"));
            config.romanSindhiEnabled = "1".equals(values.getOrDefault("roman_sindhi_enabled", "1"));
            config.englishEnabled    = "1".equals(values.getOrDefault("english_enabled", "1"));

            // Names and personality level are replaced only by non-blank values, unlike the flags,
            // where any value other than "1" disables.
            String name = values.get("ai_name_roman_urdu");
            if (name != null && !name.isBlank()) config.aiNameRomanUrdu = name;

            name = values.get("ai_name_urdu");
            if (name != null && !name.isBlank()) config.aiNameUrdu = name;

            name = values.get("ai_name_sindhi");
            if (name != null && !name.isBlank()) config.aiNameSindhi = name;

            String level = values.get("ai_personality_level");
            if (level != null && !level.isBlank()) config.personalityLevel = level;

            config.emojiEnabled = "1".equals(values.getOrDefault("emoji_enabled", "1"));
            try {
                // A non-numeric value keeps the default of 3; negative numbers are accepted as
                // they are.
                config.emojiMaxPerResponse = Integer.parseInt(
                        values.getOrDefault("emoji_max_per_response", "3"));
            } catch (NumberFormatException ignored) {}

        } catch (Exception e) {
            // Logged only at fine level, so a failed load is normally silent and the defaults are
            // used.
            LOG.fine("Could not load language config: " + e.getMessage());
        }
        return config;
    }

    /**
     * Determine the resolved language mode for this request.
     * If AUTO, detects from the user message. Falls back to the first enabled language if the mode is disabled.
     */
    public LanguageMode resolveLanguage(String userMessage) {
        LanguageMode mode = defaultMode;
        if (mode == LanguageMode.AUTO) {
            // detect returns one of the five concrete modes, never AUTO.
            mode = LanguageDetector.detect(userMessage);
        }
        // Check if the detected/selected mode is enabled, otherwise fall back in a fixed order
        if (!isLanguageEnabled(mode)) {
            // Fallback order is Roman Urdu, English, Urdu script, Sindhi, then Roman Sindhi. For
            // example, if Sindhi is detected but disabled and Roman Urdu is also off, English is
            // chosen; with every language off, the result is still ENGLISH.
            return romanUrduEnabled   ? LanguageMode.ROMAN_URDU :
                   englishEnabled     ? LanguageMode.ENGLISH :
                   urduScriptEnabled  ? LanguageMode.URDU_SCRIPT :
                   sindhiEnabled      ? LanguageMode.SINDHI :
                   romanSindhiEnabled ? LanguageMode.ROMAN_SINDHI : LanguageMode.ENGLISH;
        }
        return mode;
    }

    /**
     * Check if a specific language mode is enabled in config.
     */
    public boolean isLanguageEnabled(LanguageMode mode) {
        return switch (mode) {
            case ROMAN_URDU   -> romanUrduEnabled;
            case URDU_SCRIPT  -> urduScriptEnabled;
            case SINDHI       -> sindhiEnabled;
            case ROMAN_SINDHI -> romanSindhiEnabled;
            case ENGLISH      -> englishEnabled;
            // AUTO always counts as enabled, so a caller passing AUTO directly gets it back from
            // resolveLanguage only if the default mode is not AUTO.
            case AUTO         -> true;
        };
    }

    /**
     * Get the AI name for the given language mode.
     */
    public String getAiName(LanguageMode mode) {
        return switch (mode) {
            case URDU_SCRIPT -> aiNameUrdu;
            case SINDHI      -> aiNameSindhi;
            // ENGLISH, ROMAN_SINDHI and AUTO all use the Roman Urdu name.
            default          -> aiNameRomanUrdu;
        };
    }

    private static LanguageMode parseMode(String value) {
        try {
            // valueOf needs an exact, case-sensitive constant name, so "english" or a null value
            // falls back to AUTO.
            return LanguageMode.valueOf(value);
        } catch (Exception e) {
            return LanguageMode.AUTO;
        }
    }

    public LanguageMode getDefaultMode()    { return defaultMode; }
    public boolean isRomanUrduEnabled()     { return romanUrduEnabled; }
    public boolean isUrduScriptEnabled()    { return urduScriptEnabled; }
    public boolean isSindhiEnabled()        { return sindhiEnabled; }
    public boolean isRomanSindhiEnabled()   { return romanSindhiEnabled; }
    public boolean isEnglishEnabled()       { return englishEnabled; }
    public String getAiNameRomanUrdu()      { return aiNameRomanUrdu; }
    public String getAiNameUrdu()           { return aiNameUrdu; }
    public String getAiNameSindhi()         { return aiNameSindhi; }
    public String getPersonalityLevel()     { return personalityLevel; }
    public boolean isEmojiEnabled()         { return emojiEnabled; }
    public int getEmojiMaxPerResponse()     { return emojiMaxPerResponse; }
}
