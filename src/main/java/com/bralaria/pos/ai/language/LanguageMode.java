/*
 * Lists the reply languages, plus AUTO, which means detect the language from the message, each
 * with a label for display.
 */
package com.bralaria.pos.ai.language;

/**
 * Supported language modes for AI responses.
 */
public enum LanguageMode {
    ROMAN_URDU("Roman Urdu"),
    URDU_SCRIPT("Urdu Script"),
    SINDHI("Sindhi"),
    ROMAN_SINDHI("Roman Sindhi"),
    ENGLISH("English"),
    AUTO("Auto-Detect");

    private final String displayName;

    LanguageMode(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
