/*
 * Turns English receipt and product text into Sindhi script. transliterate first tries the whole
 * trimmed input against the phrase table through transliterateNaturalPhrase. Only when that
 * returns null does it cut the text at whitespace and pass each non-blank token to
 * transliterateWord, copying whitespace tokens unchanged. transliterateWord may recurse once on a
 * token's letter core, spells capital runs through transliterateAcronym, and falls back to a
 * grapheme scan over MULTI_MAP and SINGLE_MAP. The tables are static, filled at class load and
 * only read afterwards, so calls share no changing state.
 */
package com.bralaria.pos.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * English-to-Sindhi transliterator for agrochemical shop text.
 *
 * Strategy:
 *  1. Check NATURAL_PHRASES first (multi-word phrases → canonical Sindhi text).
 *  2. Split remaining text into words/whitespace preserving spacing.
 *  3. For each word run through:
 *       a. Pure numeric detection  → keep as-is
 *       b. Mixed alnum (4A5)       → keep as-is
 *       c. Outer punctuation       → stripped, core transliterated, punctuation re-attached
 *       d. ALL-CAPS acronyms       → letter-by-letter Sindhi names
 *       e. NATURAL_WORDS lookup    → exact word mapping
 *       f. Multi-grapheme phonetic → algorithmic fallback
 */
public class SindhiTransliterator {

    /**
     * Matches a whole token holding at least one digit and at least one letter, in either order,
     * such as "4A5" or "6R"; such tokens bypass every mapping and are returned as trimmed.
     */
    private static final Pattern MIXED_ALNUM =
            Pattern.compile(".*\\d.*[A-Za-z].*|.*[A-Za-z].*\\d.*");
    /**
     * Digits, dots and commas only, so "1,250.00" passes, and so does a lone "." or ","; these are
     * checked before any punctuation stripping.
     */
    private static final Pattern PURE_NUMBER  =
            Pattern.compile("[\\d.,]+");
    /**
     * Exactly two to six capitals and nothing else; a single capital, or a run of seven or more,
     * falls through to the dictionary and phonetic steps instead.
     */
    private static final Pattern ACRONYM =
            Pattern.compile("[A-Z]{2,6}");
    /**
     * Both edge patterns treat every non-letter as punctuation, apostrophes and hyphens included,
     * so "'rate" yields leading "'" and core "rate", while inner apostrophes stay in the core.
     */
    private static final Pattern LEADING_PUNCT  = Pattern.compile("^[^A-Za-z]+");
    private static final Pattern TRAILING_PUNCT = Pattern.compile("[^A-Za-z]+$");
    /**
     * Matches any text without a line break, because every group may be empty; the reluctant
     * middle group leaves all trailing non-letters to group 3. Since "." does not cross a line
     * terminator, letters on both sides of a newline make the match fail.
     */
    private static final Pattern PHRASE_BOUNDARY_PUNCT =
            Pattern.compile("^([^A-Za-z]*)(.*?)([^A-Za-z]*)$");

    /**
     * Keyed by single uppercase letters and read only by transliterateAcronym.
     */
    private static final Map<String, String> LETTER_NAMES = Map.ofEntries(
            Map.entry("A","\u0627\u064a"),  Map.entry("B","\u0628\u064a"),  Map.entry("C","\u0633\u064a"),
            Map.entry("D","\u068a\u064a"), Map.entry("E","\u0627\u064a"),  Map.entry("F","\u0627\u064a\u0641"),
            Map.entry("G","\u062c\u064a"),  Map.entry("H","\u0627\u064a\u0687"), Map.entry("I","\u0622\u0621\u0650"),
            Map.entry("J","\u062c\u064a"),  Map.entry("K","\u06aa\u064a"), Map.entry("L","\u0627\u064a\u0644"),
            Map.entry("M","\u0627\u064a\u0645"), Map.entry("N","\u0627\u064a\u0646"), Map.entry("O","\u0627\u0648"),
            Map.entry("P","\u067e\u064a"), Map.entry("Q","\u06aa\u064a\u0648"), Map.entry("R","\u0622\u0631"),
            Map.entry("S","\u0627\u064a\u0633"), Map.entry("T","\u067d\u064a"),  Map.entry("U","\u064a\u0648"),
            Map.entry("V","\u0648\u064a"), Map.entry("W","\u068a\u0628\u0644\u064a\u0648"), Map.entry("X","\u0627\u064a\u06aa\u0633"),
            Map.entry("Y","\u0648\u0627\u0621\u0650"), Map.entry("Z","\u0632\u064a"));

    /**
     * Natural Sindhi translations for common 2+ word phrases.
     * Evaluated before word-by-word splitting.
     * Keys are all-lowercase, single-spaced.
     */
    private static final Map<String, String> NATURAL_PHRASES = Map.ofEntries(
        Map.entry("amount paid",               "\u0627\u0645\u0627\u0626\u0648\u0646\u067d \u067e\u064a\u068a"),
        Map.entry("billkaro by bytelync technologies", "\u068a\u064a\u0645\u0648 \u0628\u0627\u0621\u0650 \u0627\u064a\u06aa\u0645\u064a \u0633\u0627\u0641\u067d"),
        Map.entry("credit to customer",        "\u06aa\u0631\u064a\u068a\u067d \u067d\u0648 \u06aa\u0633\u067d\u0645\u0631"),
        Map.entry("customer pays extra",       "\u06aa\u0633\u067d\u0645\u0631 \u067e\u064a\u0632 \u0627\u064a\u06aa\u0633\u067d\u0631\u0627"),
        Map.entry("even exchange",             "\u0627\u064a\u0648\u0646 \u0627\u064a\u06aa\u0633\u0686\u064a\u0646\u062c"),
        Map.entry("exchange #",               "\u0627\u064a\u06aa\u0633\u0686\u064a\u0646\u062c #"),
        Map.entry("items pending delivery",    "\u0622\u0626\u067d\u0645\u0632 \u067e\u064a\u0646\u068a\u0646\u06af \u068a\u0644\u064a\u0648\u0631\u064a"),
        Map.entry("new items",                 "\u0646\u064a\u0648 \u0622\u0626\u067d\u0645\u0632"),
        Map.entry("new items value",           "\u0646\u064a\u0648 \u0622\u0626\u067d\u0645\u0632 \u0648\u064a\u0644\u064a\u0648"),
        Map.entry("product exchange",          "\u067e\u0631\u0627\u068a\u06aa\u067d \u0627\u064a\u06aa\u0633\u0686\u064a\u0646\u062c"),
        Map.entry("remaining credit",          "\u0631\u064a\u0645\u064a\u0646\u0646\u06af \u06aa\u0631\u064a\u068a\u067d"),
        Map.entry("returned items",            "\u0631\u067d\u0631\u0646\u068a \u0622\u0626\u067d\u0645\u0632"),
        Map.entry("returned value",                        "\u0631\u067d\u0631\u0646\u068a \u0648\u064a\u0644\u064a\u0648"),
        Map.entry("thank you for your business",           "\u067f\u064a\u0646\u06aa \u064a\u0648 \u0641\u0627\u0631 \u064a\u0648\u0631 \u0628\u0632\u0646\u0633")
    );

    // ── Word-level dictionary ─────────────────────────────────────────────────
    private static final Map<String, String> NATURAL_WORDS = Map.ofEntries(
        Map.entry("advance",        "\u0627\u064a\u068a\u0648\u0627\u0646\u0633"),
        Map.entry("agri",           "\u0627\u064a\u06af\u0631\u064a"),
        Map.entry("aliette",        "\u0627\u0644\u064a\u067d"),
        Map.entry("acid",           "\u0627\u064a\u0633\u068a"),
        Map.entry("amount",         "\u0627\u0645\u0627\u0626\u0648\u0646\u067d"),
        Map.entry("ammonium",       "\u0627\u0645\u0648\u0646\u064a\u0645"),
        Map.entry("booking",        "\u0628\u06aa\u0646\u06af"),
        Map.entry("boron",          "\u0628\u0648\u0631\u0627\u0646"),
        Map.entry("business",       "\u0628\u0632\u0646\u0633"),
        Map.entry("billkaro",       "\u068a\u064a\u0645\u0648"),
        Map.entry("bytelync",       "\u0627\u064a\u06aa\u0645\u064a"),
        Map.entry("by",             "\u0628\u0627\u0621\u0650"),
        Map.entry("bralaria", "\u0627\u064a\u06aa\u0645\u064a \u0633\u0627\u0641\u067d"),
        Map.entry("cash",           "\u06aa\u064a\u0634"),
        Map.entry("change",         "\u0686\u064a\u0646\u062c"),
        Map.entry("chloride",       "\u06aa\u0644\u0648\u0631\u0627\u0626\u064a\u068a"),
        Map.entry("compound",       "\u06aa\u0645\u067e\u0627\u0626\u0648\u0646\u068a"),
        Map.entry("credit",         "\u06aa\u0631\u064a\u068a\u067d"),
        Map.entry("customer",       "\u06aa\u0633\u067d\u0645\u0631"),
        Map.entry("date",           "\u068a\u064a\u067d"),
        Map.entry("dap",            "\u068a\u064a \u0627\u064a \u067e\u064a"),
        Map.entry("delivery",       "\u068a\u0644\u064a\u0648\u0631\u064a"),
        Map.entry("diamond",        "\u068a\u0627\u0626\u0645\u0646\u068a"),
        Map.entry("discount",       "\u068a\u0633\u06aa\u0627\u0626\u0648\u0646\u067d"),
        Map.entry("engro",          "\u0627\u064a\u0646\u06af\u0631\u0648"),
        Map.entry("exchange",       "\u0627\u064a\u06aa\u0633\u0686\u064a\u0646\u062c"),
        Map.entry("extra",          "\u0627\u064a\u06aa\u0633\u067d\u0631\u0627"),
        Map.entry("fertilizer",     "\u0641\u0631\u067d\u064a\u0644\u0627\u0626\u0632\u0631"),
        Map.entry("fungicide",      "\u0641\u0646\u062c\u064a\u0633\u0627\u0626\u064a\u068a"),
        Map.entry("granule",        "\u06af\u0631\u064a\u0646\u0648\u0644"),
        Map.entry("granules",       "\u06af\u0631\u064a\u0646\u0648\u0644\u0632"),
        Map.entry("herbicide",      "\u0647\u0631\u0628\u064a\u0633\u0627\u0626\u064a\u068a"),
        Map.entry("humic",          "\u0647\u064a\u0648\u0645\u06aa"),
        Map.entry("insecticide",    "\u0627\u0646\u0633\u06aa\u067d\u064a\u0633\u0627\u0626\u064a\u068a"),
        Map.entry("item",           "\u0622\u0626\u067d\u0645"),
        Map.entry("items",          "\u0622\u0626\u067d\u0645\u0632"),
        Map.entry("karo",           "\u06aa\u0627\u0631\u0648"),
        Map.entry("micronutrient",  "\u0645\u0627\u0626\u06aa\u0631\u0648 \u0646\u064a\u0648\u067d\u0631\u064a\u0646\u067d"),
        Map.entry("micronutrients", "\u0645\u0627\u0626\u06aa\u0631\u0648 \u0646\u064a\u0648\u067d\u0631\u064a\u0646\u067d\u0633"),
        Map.entry("new",            "\u0646\u064a\u0648"),
        Map.entry("npk",            "\u0627\u064a\u0646 \u067e\u064a \u06aa\u064a"),
        Map.entry("paid",           "\u067e\u064a\u068a"),
        Map.entry("partial",        "\u067e\u0627\u0631\u0634\u0644"),
        Map.entry("payment",        "\u067e\u064a\u0645\u0646\u067d"),
        Map.entry("pending",        "\u067e\u064a\u0646\u068a\u0646\u06af"),
        Map.entry("pesticide",      "\u067e\u064a\u0633\u067d\u064a\u0633\u0627\u0626\u064a\u068a"),
        Map.entry("phosphate",      "\u0641\u0627\u0633\u0641\u064a\u067d"),
        Map.entry("potash",         "\u067e\u0648\u067d\u0627\u0634"),
        Map.entry("potassium",      "\u067e\u0648\u067d\u0627\u0634\u064a\u0645"),
        Map.entry("product",        "\u067e\u0631\u0627\u068a\u06aa\u067d"),
        Map.entry("qty",            "\u06aa\u0648\u0627\u0646\u067d\u064a\u067d\u064a"),
        Map.entry("rate",           "\u0631\u064a\u067d"),
        Map.entry("receipt",        "\u0631\u0633\u064a\u067d"),
        Map.entry("remaining",      "\u0631\u064a\u0645\u064a\u0646\u0646\u06af"),
        Map.entry("returned",       "\u0631\u067d\u0631\u0646\u068a"),
        Map.entry("sarsabz",        "\u0633\u0631\u0633\u0628\u0632"),
        Map.entry("seed",           "\u0633\u064a\u068a"),
        Map.entry("seeds",          "\u0633\u064a\u068a\u0632"),
        Map.entry("sop",            "\u0627\u064a\u0633 \u0627\u0648 \u067e\u064a"),
        Map.entry("ssp",            "\u0627\u064a\u0633 \u0627\u064a\u0633 \u067e\u064a"),
        Map.entry("sulphate",       "\u0633\u0644\u0641\u064a\u067d"),
        Map.entry("sulfate",        "\u0633\u0644\u0641\u064a\u067d"),
        Map.entry("subtotal",       "\u0633\u0628 \u067d\u0648\u067d\u0644"),
        Map.entry("tax",            "\u067d\u064a\u06aa\u0633"),
        Map.entry("technologies",   "\u067d\u064a\u06aa\u0646\u0627\u0644\u0627\u062c\u064a\u0632"),
        Map.entry("tel",            "\u067d\u064a\u0644"),
        Map.entry("thank",          "\u067f\u064a\u0646\u06aa"),
        Map.entry("to",             "\u067d\u0648"),
        Map.entry("total",          "\u067d\u0648\u067d\u0644"),
        Map.entry("urea",           "\u064a\u0648\u0631\u064a\u0627"),
        Map.entry("value",          "\u0648\u064a\u0644\u064a\u0648"),
        Map.entry("walk-in",        "\u0648\u0627\u06aa \u0627\u0650\u0646"),
        Map.entry("walkin",         "\u0648\u0627\u06aa \u0627\u0650\u0646"),
        Map.entry("zinc",           "\u0632\u0646\u06aa"),
        Map.entry("you",            "\u064a\u0648"),
        Map.entry("your",           "\u064a\u0648\u0631")
    );

    // ── Multi-grapheme English → Sindhi map (longest key wins) ───────────────
    private static final LinkedHashMap<String, String> MULTI_MAP = new LinkedHashMap<>();
    static {
        // 4-char patterns
        MULTI_MAP.put("tion","\u0634\u0646"); MULTI_MAP.put("sion","\u0634\u0646");
        // 3-char patterns
        MULTI_MAP.put("thr","\u067f\u0631"); MULTI_MAP.put("ght","\u067d");  MULTI_MAP.put("sch","\u0633\u06aa");
        MULTI_MAP.put("dge","\u062c");   MULTI_MAP.put("nce","\u0646\u0633"); MULTI_MAP.put("nse","\u0646\u0633");
        MULTI_MAP.put("que","\u06aa");   MULTI_MAP.put("ous","\u0633");
        // ble/ple/tle final syllables
        MULTI_MAP.put("ble","\u0628\u0644");  MULTI_MAP.put("ple","\u067e\u0644"); MULTI_MAP.put("tle","\u067d\u0644");
        MULTI_MAP.put("ing","\u0646\u06af");  MULTI_MAP.put("igh","\u0627\u0621\u0650");
        MULTI_MAP.put("ure","\u064a\u0648\u0631"); MULTI_MAP.put("ize","\u0627\u0626\u064a\u0632"); MULTI_MAP.put("ise","\u0627\u0626\u064a\u0632");
        MULTI_MAP.put("ful","\u0641\u064f\u0644"); MULTI_MAP.put("ess","\u064a\u0633"); MULTI_MAP.put("age","\u0627\u064a\u062c");
        MULTI_MAP.put("ate","\u0627\u064a\u067d"); MULTI_MAP.put("ite","\u0627\u0626\u064a\u067d"); MULTI_MAP.put("ine","\u0627\u0626\u064a\u0646");
        MULTI_MAP.put("ore","\u0627\u0648\u0631"); MULTI_MAP.put("ose","\u0627\u0648\u0632");
        // Long-U final syllables
        MULTI_MAP.put("ude","\u064a\u0648\u068a"); MULTI_MAP.put("ute","\u064a\u0648\u067d");
        MULTI_MAP.put("ane","\u0627\u064a\u0646"); MULTI_MAP.put("one","\u0648\u0646"); MULTI_MAP.put("ene","\u064a\u0646");
        MULTI_MAP.put("ide","\u0627\u0626\u064a\u068a"); MULTI_MAP.put("ile","\u0627\u0626\u064a\u0644");
        // Magic-e endings
        MULTI_MAP.put("ake","\u0627\u064a\u06aa"); MULTI_MAP.put("ike","\u0627\u0626\u064a\u06aa"); MULTI_MAP.put("ace","\u0627\u064a\u0633");
        MULTI_MAP.put("ice","\u0627\u0626\u064a\u0633"); MULTI_MAP.put("ase","\u0627\u064a\u0633");
        MULTI_MAP.put("use","\u064a\u0648\u0632");
        // 2-char digraphs
        MULTI_MAP.put("sh","\u0634"); MULTI_MAP.put("ch","\u0686"); MULTI_MAP.put("th","\u067f");
        // Two-character keys are consulted only after no four- or three-character key matched at
        // the same position, so in "thresh" the key "thr" wins over "th". Lookups are by exact
        // substring, so insertion order plays no part in which key wins, and a repeated put of a
        // key would overwrite the earlier value.
        MULTI_MAP.put("ph","\u0641"); MULTI_MAP.put("wh","\u0648"); MULTI_MAP.put("kh","\u062e");
        MULTI_MAP.put("gh","\u063a"); MULTI_MAP.put("ng","\u0646\u06af"); MULTI_MAP.put("ck","\u06aa");
        MULTI_MAP.put("qu","\u06aa\u0648");
        // Because "ee" and "oo" are keys, doubled vowels like these are taken here; the
        // doubled-letter branch in transliterateWord only handles pairs with no key, such as "ll"
        // or "ss".
        MULTI_MAP.put("ee","\u0627\u064a"); MULTI_MAP.put("ea","\u0627\u064a");
        MULTI_MAP.put("oo","\u0627\u0648"); MULTI_MAP.put("ou","\u0627\u0648");
        MULTI_MAP.put("ai","\u0627\u064e\u064a"); MULTI_MAP.put("ay","\u0627\u064a"); MULTI_MAP.put("ei","\u0627\u064a"); MULTI_MAP.put("ey","\u0627\u064a");
        MULTI_MAP.put("oi","\u0627\u0648\u0621\u0650"); MULTI_MAP.put("oy","\u0627\u0648\u0621\u0650");
        MULTI_MAP.put("ow","\u0627\u0648"); MULTI_MAP.put("aw","\u0622"); MULTI_MAP.put("au","\u0622");
        MULTI_MAP.put("ar","\u0627\u0631"); MULTI_MAP.put("er","\u0631"); MULTI_MAP.put("ir","\u0631");
        MULTI_MAP.put("or","\u0648\u0631"); MULTI_MAP.put("ur","\u0631");
        MULTI_MAP.put("al","\u0627\u0644");
        // Vowel + e endings
        MULTI_MAP.put("le","\u0644");   MULTI_MAP.put("ie","\u064a"); MULTI_MAP.put("ue","\u064a\u0648");
        // Remaining consonant clusters
        MULTI_MAP.put("xe","\u06aa\u0633");
    }

    /**
     * Last-resort mapping for one character; anything absent from it, such as an apostrophe, a
     * hyphen or a non-ASCII letter, is copied through as itself by the getOrDefault calls.
     */
    private static final Map<Character, String> SINGLE_MAP = Map.ofEntries(
        Map.entry('a',"\u0627"), Map.entry('b',"\u0628"), Map.entry('c',"\u06aa"),
        Map.entry('d',"\u068a"), Map.entry('e',"\u064a"), Map.entry('f',"\u0641"),
        Map.entry('g',"\u06af"), Map.entry('h',"\u0647"), Map.entry('i',"\u064a"),
        Map.entry('j',"\u062c"), Map.entry('k',"\u06aa"), Map.entry('l',"\u0644"),
        Map.entry('m',"\u0645"), Map.entry('n',"\u0646"), Map.entry('o',"\u0648"),
        Map.entry('p',"\u067e"), Map.entry('q',"\u0642"), Map.entry('r',"\u0631"),
        Map.entry('s',"\u0633"), Map.entry('t',"\u067d"), Map.entry('u',"\u064a\u0648"),
        Map.entry('v',"\u0648"), Map.entry('w',"\u0648"), Map.entry('x',"\u0627\u064a\u06aa\u0633"),
        Map.entry('y',"\u064a"), Map.entry('z',"\u0632"));

    // ── Public API ─────────────────────────────────────────────────────────

    public static String transliterate(String englishText) {
        // Null, empty or whitespace-only input is handed back as given, so a null argument yields
        // null rather than an empty string.
        if (englishText == null || englishText.isBlank()) return englishText;

        // 1. Exact-match full phrase (handles multi-word known names)
        String phraseResult = transliterateNaturalPhrase(englishText);
        // A phrase hit replaces the entire input; whitespace trimmed away around it in the phrase
        // step is not restored.
        if (phraseResult != null) return phraseResult;

        // 2. Word-by-word
        StringBuilder result = new StringBuilder();
        // The lookbehind/lookahead split cuts on both sides of every whitespace character without
        // consuming it, so "Urea  50kg" becomes "Urea", " ", " ", "50kg", and rejoining keeps the
        // original spacing.
        for (String token : englishText.split("(?<=\\s)|(?=\\s)")) {
            // Whitespace tokens, and any empty token, are appended verbatim so the output lines up
            // with the input.
            if (token.isBlank()) { result.append(token); continue; }
            result.append(transliterateWord(token));
        }
        return result.toString();
    }

    /**
     * If the whole input (after stripping outer punctuation) matches a known
     * phrase in NATURAL_PHRASES, return the canonical Sindhi translation.
     */
    private static String transliterateNaturalPhrase(String text) {
        // The input is trimmed first, so surrounding spaces never land in the leading or trailing
        // groups.
        Matcher boundary = PHRASE_BOUNDARY_PUNCT.matcher(text.trim());
        // Fails only when letters lie on both sides of a line break; null then sends the text to
        // the word-by-word path.
        if (!boundary.matches()) return null;
        String leading  = boundary.group(1);
        String core     = boundary.group(2);
        String trailing = boundary.group(3);

        // Lower-casing and collapsing whitespace runs let "THANK  YOU for your business!" reach
        // the key "thank you for your business", with "!" captured as trailing; a single-word
        // input finds no key here and returns null.
        String key = core.toLowerCase().replaceAll("\\s+", " ").trim();
        String mapped = NATURAL_PHRASES.get(key);
        // The captured outer punctuation is put back around the mapped text; null tells the caller
        // no phrase applied.
        return mapped == null ? null : leading + mapped + trailing;
    }

    /**
     * Steps run in a fixed order and the first that applies returns, so a token that passes a
     * numeric test is never looked up in any word table.
     */
    public static String transliterateWord(String word) {
        if (word == null || word.isEmpty()) return word;

        // Tokens from transliterate already hold no \s characters; trimming matters for direct
        // callers of this public method.
        String trimmed = word.trim();

        // 1. Pure number / decimal
        if (PURE_NUMBER.matcher(trimmed).matches()) return trimmed;

        // 2. Mixed alphanumeric (4A5, F1, 6R)
        if (MIXED_ALNUM.matcher(trimmed).matches()) return trimmed;

        // 3. Strip leading/trailing punctuation
        if (!trimmed.matches("[A-Za-z'\\-]+")) {
            // Reached when the token holds anything other than letters, apostrophes and hyphens;
            // "(Urea)," gives leading "(", trailing ")," and core "Urea", which is mapped through
            // the recursive call.
            String leading  = ""; String trailing = "";
            Matcher lm = LEADING_PUNCT.matcher(trimmed);
            if (lm.find()) leading = lm.group();
            Matcher tm = TRAILING_PUNCT.matcher(trimmed);
            if (tm.find()) trailing = tm.group();
            // For a token made only of non-letters, such as "#", both matchers take the whole
            // string, so start 1 is not below end 0 and the token is returned unchanged.
            int start = leading.length(), end = trimmed.length() - trailing.length();
            if (start < end) {
                String core = trimmed.substring(start, end);
                // The core starts and ends with a letter, so the recursive call passes this step's
                // character test and recursion goes only one level deep; a core with inner
                // punctuation, such as "a.b", fails here and the whole token is kept as is.
                if (core.matches("[A-Za-z'\\-]+"))
                    return leading + transliterateWord(core) + trailing;
            }
            return trimmed;
        }

        // 4. ALL-CAPS → letter-by-letter Sindhi names
        if (ACRONYM.matcher(trimmed).matches())
            return transliterateAcronym(trimmed);

        // 5. Natural word dictionary
        String lower = trimmed.toLowerCase();
        // The lookup uses the lower-cased form, so "Urea" and "urea" share one entry, and
        // "WALK-IN" reaches "walk-in" because its hyphen kept it from the acronym step;
        // all-capital "NPK" or "DAP" were already spelled by letter names and never get here.
        String natural = NATURAL_WORDS.get(lower);
        if (natural != null) return natural;

        // 6. Phonetic algorithm: silent-e → multi → doubles → single
        StringBuilder sb = new StringBuilder();
        // i walks the lower-cased word and every branch below advances it by at least one, so the
        // loop always ends.
        int i = 0, len = lower.length();
        // A final "e" is skipped only when the word has more than two letters and no earlier key
        // already consumed it: "grape" scans g, r, a, p and drops the e, "make" ends on the key
        // "ake" which covers the e, and "be" keeps its e as a single letter.
        while (i < len) {
            // Trailing 'e' → silent
            if (lower.charAt(i) == 'e' && i == len - 1 && len > 2) { i++; continue; }

            // Longest multi-grapheme match (4-char first, then 3, 2)
            boolean matched = false;
            // Tries lengths 4, then 3, then 2 at the current position and stops at the first hit;
            // for "thresh" this yields "thr", then a lone "e" because neither "esh" nor "es" is a
            // key, then "sh".
            for (int mLen = 4; mLen >= 2 && !matched; mLen--) {
                // Near the end of the word only lengths that still fit are tried, so substring
                // never runs past the word.
                if (i + mLen <= len) {
                    String sub = lower.substring(i, i + mLen);
                    String mapped = MULTI_MAP.get(sub);
                    if (mapped != null) { sb.append(mapped); i += mLen; matched = true; }
                }
            }
            if (matched) continue;

            // Doubled letter (aa, mm, nn …) — one pronunciation only
            if (i + 1 < len
                    && lower.charAt(i) == lower.charAt(i + 1)
                    && Character.isLetter(lower.charAt(i))) {
                // A repeated letter with no key of its own is written once and both characters are
                // consumed, so "mm" gives one m; repeated non-letters such as "--" skip this
                // branch and are copied one at a time.
                String mapped = SINGLE_MAP.getOrDefault(lower.charAt(i), String.valueOf(lower.charAt(i)));
                sb.append(mapped); i += 2; continue;
            }

            // Single character
            String mapped = SINGLE_MAP.getOrDefault(lower.charAt(i), String.valueOf(lower.charAt(i)));
            sb.append(mapped); i++;
        }
        return sb.toString();
    }

    /**
     * Writes each character's LETTER_NAMES entry, separated by single spaces, so "NPK" becomes
     * three names with two spaces between them; a character with no entry is written as itself.
     */
    private static String transliterateAcronym(String acronym) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < acronym.length(); i++) {
            if (i > 0) sb.append(" ");
            sb.append(LETTER_NAMES.getOrDefault(
                    String.valueOf(acronym.charAt(i)), String.valueOf(acronym.charAt(i))));
        }
        return sb.toString();
    }
}
