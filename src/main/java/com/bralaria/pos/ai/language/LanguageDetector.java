package com.bralaria.pos.ai.language;

import java.util.regex.Pattern;

/**
 * Detects language from Unicode ranges and known vocabulary patterns.
 * Priority: Sindhi script > Urdu script > Roman Sindhi > Roman Urdu > English > Roman Urdu fallback.
 */
public final class LanguageDetector {

    private LanguageDetector() {}

    // Sindhi-specific Unicode characters not used in standard Urdu
    private static final Pattern SINDHI_SCRIPT =
            Pattern.compile("[\u067a\u067d\u067f\u0680\u0683\u0684\u0687\u068c\u068d\u068f\u0699\u06aa\u06b3\u06b1\u06bb]");

    // Broad Arabic/Urdu/Sindhi script range
    private static final Pattern URDU_SCRIPT =
            Pattern.compile("[\\u0600-\\u06FF\\u0750-\\u077F\\uFB50-\\uFDFF\\uFE70-\\uFEFF]");

    // Roman Sindhi common words
    private static final Pattern ROMAN_SINDHI = Pattern.compile(
            "\\b(mhunji|ahyan|tokhe|tokhan|muhinje|sindhi|saan|kare|kayo|kayam|" +
            "halat|madat|mehrbani|maan|hik|byo|budho|chhodo|aahey|aahiyan|" +
            "karey|theendo|kiyan|kayani|dukandaar|dukan|ghot|ghar|" +
            "wadho|wadhik|chha|chavanu)\\b",
            Pattern.CASE_INSENSITIVE
    );

    // Roman Urdu common words (shopkeeper vocabulary)
    private static final Pattern ROMAN_URDU = Pattern.compile(
            "\\b(mujhe|kya|hai|hain|mein|yeh|woh|kaise|kahan|kitna|kitne|" +
            "batao|batayen|dedo|dijiye|chahiye|tera|mera|hamara|tumhara|" +
            "acha|theek|shukriya|dukandar|dukan|ghar|zaroorat|" +
            "fasal|kisan|khata|udhar|jama|bakaya|paisay|paisa|rupay|" +
            "abhi|aaj|kal|parso|nahi|haan|ji|lekin|aur|bhai|yaar|" +
            "sahab|janab|ap|tum|hamein|unko|isko|usko)\\b",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * Checks run in a fixed order and the first match wins. Script beats vocabulary, so one
     * Sindhi-only character anywhere makes the whole text Sindhi.
     */
    public static LanguageMode detect(String text) {
        // Null or blank input counts as Roman Urdu.
        if (text == null || text.isBlank()) return LanguageMode.ROMAN_URDU;

        String trimmed = text.trim();

        // The Sindhi test must run first because its characters also fall inside the broader
        // Arabic range tested next.
        if (SINDHI_SCRIPT.matcher(trimmed).find()) return LanguageMode.SINDHI;
        if (URDU_SCRIPT.matcher(trimmed).find())   return LanguageMode.URDU_SCRIPT;
        // Roman Sindhi runs before Roman Urdu, so words in both lists, such as "dukan" and "ghar",
        // count as Sindhi.
        if (ROMAN_SINDHI.matcher(trimmed).find())  return LanguageMode.ROMAN_SINDHI;
        if (ROMAN_URDU.matcher(trimmed).find())    return LanguageMode.ROMAN_URDU;

        // If mostly ASCII English characters, assume English
        long asciiLetters = trimmed.chars()
                .filter(c -> (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))
                .count();
        // English needs Latin letters to make up more than half of the trimmed length, spaces and
        // digits included. For example, "ok 123" has 2 letters out of 6, so it falls back to Roman
        // Urdu.
        if (asciiLetters > trimmed.length() * 0.5) return LanguageMode.ENGLISH;

        // Fallback to Roman Urdu
        return LanguageMode.ROMAN_URDU;
    }
}
