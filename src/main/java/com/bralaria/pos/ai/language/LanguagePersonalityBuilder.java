/*
 * Turns a LanguageMode and a LanguageConfig into a plain-text instruction block for the AI system
 * prompt. The block contains a header, the assistant's name and personality level, language rules
 * for the mode, one tone line, and one emoji rule. It reads the config only through its getters,
 * builds a new string on each call, and ends every line with a newline.
 */
package com.bralaria.pos.ai.language;

/**
 * Builds the personality and language instruction block for injection
 * into the AI system prompt.
 */
public final class LanguagePersonalityBuilder {

    private LanguagePersonalityBuilder() {}

    /**
     * Build a personality instruction block based on the resolved language mode.
     */
    public static String buildPersonalityPrompt(LanguageMode mode, LanguageConfig config) {
        StringBuilder sb = new StringBuilder();

        // Because the name comes from getAiName, ENGLISH and ROMAN_SINDHI replies carry the Roman
        // Urdu name.
        String aiName = config.getAiName(mode);
        String personality = config.getPersonalityLevel();

        sb.append("\n--- LANGUAGE & PERSONALITY ---\n");
        sb.append("Your name is: ").append(aiName).append("\n");
        sb.append("Personality level: ").append(personality).append("\n");

        switch (mode) {
            case ROMAN_URDU -> {
                sb.append("RESPOND ENTIRELY IN ROMAN URDU (Urdu words written in English/Latin script).\n");
                sb.append("Use common Pakistani greetings like 'Assalam o Alaikum', 'Ji', 'Bhai sahab'.\n");
                sb.append("Use terms like: udhar, jama, bakaya, paisay, fasal, kisan, dukan.\n");
                sb.append("Keep the tone warm and approachable, like talking to a local shopkeeper.\n");
            }
            case URDU_SCRIPT -> {
                sb.append("RESPOND ENTIRELY IN URDU SCRIPT (\u0627\u0631\u062f\u0648).\n");
                sb.append("Use proper Urdu script for all text. Use Pakistani greetings.\n");
                sb.append("Keep the tone respectful and professional with local warmth.\n");
            }
            case SINDHI -> {
                sb.append("RESPOND ENTIRELY IN SINDHI SCRIPT (\u0633\u0646\u068c\u064a).\n");
                sb.append("Use proper Sindhi script for all text. Use Sindhi greetings.\n");
                sb.append("Keep the tone warm and respectful, familiar to Sindh region farmers.\n");
            }
            case ROMAN_SINDHI -> {
                sb.append("RESPOND ENTIRELY IN ROMAN SINDHI (Sindhi words written in English/Latin script).\n");
                sb.append("Use common Sindhi greetings and agricultural terms in Roman script.\n");
                sb.append("Keep the tone warm and approachable for Sindhi-speaking shopkeepers.\n");
            }
            case ENGLISH -> {
                sb.append("RESPOND IN ENGLISH.\n");
                sb.append("Use clear, simple English suitable for Pakistani retail business context.\n");
                sb.append("You may use common local terms (khata, jama, bakki) when relevant.\n");
            }
            // Every other mode has its own case, so this branch handles only AUTO; resolveLanguage
            // never returns AUTO, so this is reached only when a caller passes AUTO directly.
            default -> {
                sb.append("RESPOND IN THE SAME LANGUAGE AS THE USER'S MESSAGE.\n");
            }
        }

        // Personality level
        switch (personality.toUpperCase()) {
            // The level is upper-cased before matching, so "formal" selects this line; any unknown
            // level gets the generic friendly line.
            case "FORMAL" -> sb.append("Maintain a formal, professional tone throughout.\n");
            case "FRIENDLY" -> sb.append("Be friendly and conversational, like a helpful neighbor.\n");
            case "CASUAL" -> sb.append("Be casual and relaxed, like chatting with a friend.\n");
            default -> sb.append("Be friendly and conversational.\n");
        }

        // Emoji configuration
        if (config.isEmojiEnabled()) {
            // The configured count is printed as it is, so a value of 0 produces "up to 0 emojis"
            // rather than the no-emoji rule.
            sb.append("You may use up to ").append(config.getEmojiMaxPerResponse())
              .append(" emojis per response to make it more engaging.\n");
        } else {
            sb.append("Do NOT use any emojis in your response.\n");
        }

        return sb.toString();
    }
}
