package com.bralaria.pos.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Code 128 barcode encoder.
 *
 * <p>Product codes are free text (barcode, SKU or product code, e.g. {@code "TEST-12345"}), so
 * the full-ASCII Code 128 symbology is used: code set B for text and code set C (two digits per
 * symbol) for runs of digits, which keeps numeric codes short on small labels.
 *
 * <p>The symbol is described as element widths in modules, alternating bar and space and
 * starting with a bar: start symbol, data symbols, the modulo-103 check symbol and the stop
 * symbol. {@link #generate} rasterises it, {@link #toDataUrl} wraps the PNG for HTML labels, and
 * {@code LabelSheetPrinter} draws the same widths as vector bars.
 */
public final class BarcodeGenerator {

    /** Longest code accepted; longer codes do not fit a label at a scannable module width. */
    private static final int MAX_LENGTH = 48;

    /** Quiet zone on each side, in modules (Code 128 requires at least 10). */
    private static final int QUIET_MODULES = 10;

    /**
     * Symbol values with a control role: START_B and START_C pick the first code set, CODE_B and
     * CODE_C switch sets mid-symbol, and STOP ends the symbol.
     */
    private static final int START_B = 104;
    private static final int START_C = 105;
    private static final int CODE_B  = 100;
    private static final int CODE_C  = 99;
    private static final int STOP    = 106;

    /**
     * Element widths of every Code 128 symbol value 0–106 (bar, space, bar, …). Values 0–105 have
     * six elements of eleven modules; the stop symbol (106) has seven elements of thirteen.
     */
    private static final String[] PATTERNS = {
        "212222", "222122", "222221", "121223", "121322", "131222", "122213", "122312", "132212", "221213",
        "221312", "231212", "112232", "122132", "122231", "113222", "123122", "123221", "223211", "221132",
        "221231", "213212", "223112", "312131", "311222", "321122", "321221", "312212", "322112", "322211",
        "212123", "212321", "232121", "111323", "131123", "131321", "112313", "132113", "132311", "211313",
        "231113", "231311", "112133", "112331", "132131", "113123", "113321", "133121", "313121", "211331",
        "231131", "213113", "213311", "213131", "311123", "311321", "331121", "312113", "312311", "332111",
        "314111", "221411", "431111", "111224", "111422", "121124", "121421", "141122", "141221", "112214",
        "112412", "122114", "122411", "142112", "142211", "241211", "221114", "413111", "241112", "134111",
        "111242", "121142", "121241", "114212", "124112", "124211", "411212", "421112", "421211", "212141",
        "214121", "412121", "111143", "111341", "131141", "114113", "114311", "411113", "411311", "113141",
        "114131", "311141", "411131", "211412", "211214", "211232", "2331112"
    };

    private BarcodeGenerator() {}

    /**
     * Whether {@code code} can be encoded: 1 to 48 printable ASCII characters (space to '~').
     * Null, empty, too long, control and non-ASCII characters are refused.
     */
    public static boolean isValid(String code) {
        if (code == null || code.isEmpty() || code.length() > MAX_LENGTH) return false;
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            if (c < 32 || c > 126) return false;
        }
        return true;
    }

    /** Quiet zone width on each side of the bars, in modules. */
    public static int quietModules() {
        return QUIET_MODULES;
    }

    /**
     * Element widths in modules of the whole symbol, without quiet zones, alternating bar and
     * space and starting with a bar.
     *
     * @throws IllegalArgumentException if {@link #isValid} refuses the code
     */
    public static int[] elementWidths(String code) {
        // encode() does the validation, so an invalid code throws here before any widths are
        // built.
        List<Integer> values = encode(code);
        int count = 0;
        // Values 0–105 add six widths each and STOP adds seven. For "AB" (start, A, B, check,
        // stop) that is 4 × 6 + 7 = 31 elements.
        for (int v : values) count += PATTERNS[v].length();
        int[] out = new int[count];
        int k = 0;
        for (int v : values) {
            String p = PATTERNS[v];
            // Each pattern digit is one element width, from 1 to 4 modules.
            for (int i = 0; i < p.length(); i++) out[k++] = p.charAt(i) - '0';
        }
        return out;
    }

    /**
     * Renders the barcode as an image: white background, quiet zones on both sides, and the
     * human-readable code centred under the bars when {@code showText} is set.
     *
     * @param moduleWidth width of one module in pixels (at least 1)
     * @param barHeight   height of the bars in pixels; the text line is added below them
     * @throws IllegalArgumentException if {@link #isValid} refuses the code
     */
    public static BufferedImage generate(String code, int moduleWidth, int barHeight, boolean showText) {
        int[] elements = elementWidths(code);
        // Sizes of zero or below are raised to 1, so the image never gets a zero or negative
        // dimension.
        int mw = Math.max(1, moduleWidth);
        int bh = Math.max(1, barHeight);
        // Each six-element symbol spans 11 modules and STOP spans 13. "AB" is 4 × 11 + 13 + 20
        // quiet = 77 modules, or 154 px at moduleWidth 2.
        int modules = 2 * QUIET_MODULES;
        for (int e : elements) modules += e;
        int width = modules * mw;

        // The font grows with the module width but is never below 10 pt. At moduleWidth 2 it is 12
        // pt.
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(10, mw * 6));
        int textHeight = 0;
        if (showText) {
            // A scratch image is needed only to measure the font.
            Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
            // The extra 2 px are a one-pixel gap under the bars plus one pixel below the text.
            textHeight = probe.getFontMetrics(font).getHeight() + 2;
            probe.dispose();
        }

        BufferedImage img = new BufferedImage(width, bh + textHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        try {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            g.setColor(Color.BLACK);
            // Drawing starts after the left quiet zone. The right quiet zone is whatever width is
            // left after the last element.
            int x = QUIET_MODULES * mw;
            boolean bar = true;
            for (int e : elements) {
                if (bar) g.fillRect(x, 0, e * mw, bh);
                x += e * mw;
                bar = !bar;
            }
            if (showText) {
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g.setFont(font);
                FontMetrics fm = g.getFontMetrics();
                // When the text is wider than the image it starts at x = 0 rather than at a
                // negative x.
                int tx = Math.max(0, (width - fm.stringWidth(code)) / 2);
                // The baseline sits one ascent below the top of the text line, which starts 1 px
                // under the bars.
                g.drawString(code, tx, bh + 1 + fm.getAscent());
            }
        } finally {
            g.dispose();
        }
        return img;
    }

    /**
     * The barcode as a {@code data:image/png;base64,…} URL for an HTML {@code <img>}.
     *
     * @throws IllegalArgumentException if {@link #isValid} refuses the code
     */
    public static String toDataUrl(String code, int moduleWidth, int barHeight, boolean showText) {
        BufferedImage img = generate(code, moduleWidth, barHeight, showText);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", png);
        } catch (IOException e) {
            // ImageIO.write declares IOException; it is rethrown unchecked so callers need no
            // catch.
            throw new UncheckedIOException(e);
        }
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
    }

    /**
     * Symbol values of the whole barcode: start, data (code sets B and C), check and stop.
     * Code set C is used for a run of at least four digits at the start or end of the code, or
     * six in the middle, where it is shorter than code set B.
     */
    private static List<Integer> encode(String code) {
        // Checking here means every public entry point rejects a bad code with the same
        // IllegalArgumentException.
        if (!isValid(code)) {
            throw new IllegalArgumentException("Cannot encode as Code 128: " + code);
        }
        List<Integer> values = new ArrayList<>();
        int n = code.length();
        int lead = digitRun(code, 0);
        // An all-digit code starts in set C if it has an even length of 2 or more, or any length
        // of 4 or more: "12" and "1234" use C, "1" and "123" use B. Any other code starts in C
        // only if it opens with at least four digits.
        boolean setC = lead == n ? n >= 2 && n % 2 == 0 || n >= 4 : lead >= 4;
        values.add(setC ? START_C : START_B);

        int i = 0;
        while (i < n) {
            if (setC) {
                // Set C needs two digits per symbol. Otherwise this step only switches back to set
                // B and consumes no character.
                if (digitRun(code, i) >= 2) {
                    // The two digits form one value from 0 to 99, e.g. "42" becomes 42.
                    values.add((code.charAt(i) - '0') * 10 + (code.charAt(i + 1) - '0'));
                    i += 2;
                } else {
                    values.add(CODE_B);
                    setC = false;
                }
            } else {
                int run = digitRun(code, i);
                boolean toEnd = i + run == n;
                // A switch costs a CODE_C symbol, and a later CODE_B as well when text follows. A
                // middle run of 6 digits takes 3 pairs plus 2 switches, which is 5 symbols instead
                // of 6.
                if (run >= 6 || (toEnd && run >= 4)) {
                    // An odd run leaves its first digit in code set B, so set C gets pairs only.
                    if (run % 2 == 1) {
                        // A set-B value is the ASCII code minus 32: space is 0 and 'A' (65) is 33.
                        values.add(code.charAt(i) - 32);
                        i++;
                    }
                    values.add(CODE_C);
                    setC = true;
                } else {
                    values.add(code.charAt(i) - 32);
                    i++;
                }
            }
        }

        // The start value has weight 1 and each later value is weighted by its position. For "12":
        // 105 + 12 × 1 = 117, and 117 % 103 = 14. The sum must be taken before the check and STOP
        // are appended.
        int sum = values.get(0);
        for (int k = 1; k < values.size(); k++) sum += values.get(k) * k;
        values.add(sum % 103);
        values.add(STOP);
        return values;
    }

    /** Number of consecutive ASCII digits starting at {@code from}. */
    private static int digitRun(String s, int from) {
        int i = from;
        while (i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9') i++;
        return i - from;
    }
}
