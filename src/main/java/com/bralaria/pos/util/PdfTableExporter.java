/*
 * Builds a paginated A4 PDF report with PDFBox from data gathered through chained builder calls:
 * an optional shop header, title and subtitle, stat rows, then one or more table sections of text
 * rows. export lays these out top to bottom with a Cursor that holds the open page's content
 * stream and the current baseline y, opening a new page when the next item would cross a bottom
 * limit. The three Helvetica fonts are static and shared, loaded once on a background thread, and
 * export waits for them before drawing. exportAsync runs export on its own daemon thread and hands
 * success or the error message to the JavaFX thread.
 */
package com.bralaria.pos.util;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/**
 * PDF exporter using Apache PDFBox.
 * 
 * <h3>Usage:</h3>
 * <pre>
 * new PdfTableExporter()
 *     .title("Title")
 *     .subtitle("Date: ...")
 *     .shopHeader("Shop", "Address", "Phone")
 *     .addStatRow("KEY1", "val1", "KEY2", "val2")   // side-by-side stat boxes
 *     .beginSection("Section Title", headers, widths)
 *     .addRow(cell1, cell2, ...)
 *     .exportAsync(file, onOk, onError);
 * </pre>
 */
public class PdfTableExporter {

    private static final Logger LOG = Logger.getLogger(PdfTableExporter.class.getName());

    // ── Layout ──
    private static final float PW = 595;
    /**
     * Page size in PDF points; these match the A4 rectangle that Cursor.newPage creates, and y
     * counts upward from the page bottom.
     */
    private static final float PH = 842;
    private static final float ML = 35, MR = 35, MT = 40, MB = 35;
    private static final float UW = PW - ML - MR;                // usable width = 525
    private static final float ROW_H = 13;
    private static final float HDR_H = 15;
    private static final float STAT_H = 14;

    // ── Fonts ──
    private static final float FS_TITLE = 12;
    private static final float FS_SUB   = 7.5f;
    private static final float FS_SHOP  = 9;
    private static final float FS_HDR   = 7.5f;
    private static final float FS_DATA  = 7;
    private static final float FS_FOOT  = 6.5f;
    private static final float FS_STAT_LABEL = 7;
    private static final float FS_STAT_VAL   = 9;
    private static final float FS_SECTION = 9;

    // ── Colors ──
    private static final Color C_HDR_BG    = new Color(27, 67, 50);
    private static final Color C_HDR_TX    = Color.WHITE;
    private static final Color C_ALT        = new Color(247, 250, 252);
    private static final Color C_LINE       = new Color(203, 213, 224);
    private static final Color C_TITLE      = new Color(27, 67, 50);
    private static final Color C_SUB        = new Color(74, 85, 104);
    private static final Color C_FOOT       = new Color(149, 165, 166);
    private static final Color C_STAT_BG    = new Color(240, 244, 248);
    private static final Color C_STAT_LABEL = new Color(100, 116, 139);
    private static final Color C_STAT_VAL   = new Color(27, 67, 50);
    private static final Color C_SECTION_BG = new Color(236, 240, 241);

    // ── Font cache (lazy-loaded, shared across instances) ──
    private static volatile PDFont FB, FR, FI;
    /**
     * Set only after all three fonts were created, so export never sees a partly loaded set.
     */
    private static volatile boolean fontsOk = false;
    private static volatile boolean fontsStarted = false;

    /** Call once at startup to warm up fonts in background. Safe to call multiple times. */
    public static void warmUpFonts() {
        // After the first call this returns at once, even if that attempt failed, so a failed load
        // leaves fontsOk false and export then waits out its timeout.
        if (fontsStarted) return;
        fontsStarted = true;
        Thread t = new Thread(() -> {
            try {
                LOG.info("PDF font warm-up starting...");
                FB = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
                FR = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
                FI = new PDType1Font(Standard14Fonts.FontName.HELVETICA_OBLIQUE);
                fontsOk = true;
                LOG.info("PDF font warm-up complete");
            } catch (Throwable e) {
                LOG.severe("PDF font warm-up failed: " + e.getMessage());
            }
        }, "pdf-font-warmup");
        // Daemon, so a slow warm-up does not keep the JVM running at exit.
        t.setDaemon(true);
        t.start();
    }

    // ── Data ──
    private String titleText = "", subtitleText = "";
    private String shopName = "", shopAddr = "", shopPhone = "";
    private final List<String[]> statRows = new ArrayList<>();
    private final List<Section> sections = new ArrayList<>();

    /** A table section with its own title, headers, column widths and rows. */
    private static class Section {
        String title;
        String[] headers;
        float[] widths;
        List<String[]> rows = new ArrayList<>();
    }

    // ── Builder ──
    public PdfTableExporter title(String t) { this.titleText = t != null ? t : ""; return this; }
    public PdfTableExporter subtitle(String s) { this.subtitleText = s != null ? s : ""; return this; }

    public PdfTableExporter shopHeader(String n, String a, String p) {
        this.shopName = n != null ? n : "";
        this.shopAddr = a != null ? a : "";
        this.shopPhone = p != null ? p : "";
        return this;
    }

    /**
     * Add a stat row. With four values (label, value, label, value) two stat boxes are drawn
     * side by side; otherwise the first value is shown as a plain text line.
     */
    public PdfTableExporter addStatRow(String... labelValues) {
        // The array is kept as passed; export decides its layout from its length, and rows with
        // fewer than two values are drawn as nothing.
        statRows.add(labelValues);
        return this;
    }

    /** Start a new section with headers and widths. */
    public PdfTableExporter beginSection(String title, String[] columns, float[] widths) {
        Section s = new Section();
        s.title = title; s.headers = columns; s.widths = widths;
        sections.add(s);
        return this;
    }

    /** Add a row to the current section. */
    public PdfTableExporter addRow(String... values) {
        // A row added before any section creates an untitled one-column "Data" section spanning
        // the full usable width.
        if (sections.isEmpty()) beginSection("", new String[]{"Data"}, new float[]{UW});
        sections.get(sections.size() - 1).rows.add(values);
        return this;
    }

    // ── Convenience ──
    public PdfTableExporter columns(String... h) { return beginSection("", h, null); }
    public PdfTableExporter columnWidths(float... w) {
        // Applies only to the most recent section; with no section it does nothing.
        if (!sections.isEmpty()) sections.get(sections.size() - 1).widths = w;
        return this;
    }
    public PdfTableExporter summary(String... lines) {
        // Each line becomes a two-value stat row, which export draws as a plain text line; an
        // empty line draws nothing.
        for (String l : lines) addStatRow(l, "");
        return this;
    }

    // ── Export ──
    public void exportAsync(File file, Runnable onSuccess, Consumer<String> onError) {
        // Callbacks go through Platform.runLater so they run on the JavaFX thread; a null
        // exception message falls back to the exception's class name.
        Thread t = new Thread(() -> {
            try {
                export(file);
                if (onSuccess != null) Platform.runLater(onSuccess);
            } catch (Exception e) {
                LOG.log(Level.WARNING, "PDF export error", e);
                String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                if (onError != null) Platform.runLater(() -> onError.accept(msg));
            }
        }, "pdf-export");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Blocks the calling thread, possibly for the font wait of up to 60 sleeps of 500 ms.
     */
    public void export(File file) throws IOException {
        // Wait for fonts if not ready yet (up to 30 seconds)
        if (!fontsOk) {
            warmUpFonts();
            for (int i = 0; i < 60 && !fontsOk; i++) {
                // An interrupt stops the wait early; the check below then throws if fonts are
                // still missing.
                try { Thread.sleep(500); } catch (InterruptedException ignored) { break; }
            }
        }
        if (!fontsOk) throw new IOException("PDF fonts not ready. Try again in a few seconds.");

        // try-with-resources closes the document even when drawing or saving throws.
        try (PDDocument doc = new PDDocument()) {
            Cursor c = new Cursor(doc);
            // Must precede any drawing, since Cursor.cs is null until the first page exists; it
            // sets y to 842 - 40 = 802.
            c.newPage();

            // ── Shop Header ──
            if (!shopName.isEmpty()) {
                c.text(FB, FS_SHOP, C_TITLE, ML, shopName);
                c.y -= 11;
                if (!shopAddr.isEmpty() || !shopPhone.isEmpty()) {
                    // The separator appears only when both parts are present, e.g. "Addr | Phone";
                    // with one part it is shown alone.
                    String d = shopAddr + (!shopAddr.isEmpty() && !shopPhone.isEmpty() ? " | " : "") + shopPhone;
                    c.text(FR, 6.5f, C_SUB, ML, d);
                    c.y -= 9;
                }
                c.line(ML, PW - MR);
                // Leaves room for the capitals of the title drawn next, whose baseline is c.y.
                c.y -= 14;
            }

            // ── Title ──
            if (!titleText.isEmpty()) {
                c.text(FB, FS_TITLE, C_TITLE, ML, titleText);
                c.y -= FS_TITLE + 3;
            }

            // ── Subtitle ──
            if (!subtitleText.isEmpty()) {
                c.text(FR, FS_SUB, C_SUB, ML, subtitleText);
                c.y -= 10;
            }
            c.y -= 4;

            // ── Stat Boxes ──
            for (String[] sr : statRows) {
                // Breaks when y - 28 < 65, i.e. y below 93, so a pair of 32 pt boxes keeps clear
                // of the bottom margin.
                if (c.y - 28 < MB + 30) c.newPage();
                // Boxes need at least four values and a non-empty second value; otherwise a
                // non-empty first value becomes a text line.
                if (sr.length >= 4 && !sr[1].isEmpty()) {
                    // Two stat boxes side by side
                    float boxW = (UW - 8) / 2; // 8pt gap
                    drawStatBox(c.cs, ML, c.y, boxW, sr[0], sr[1]);
                    drawStatBox(c.cs, ML + boxW + 8, c.y, boxW, sr[2], sr[3]);
                    // Moves by exactly the box height (14 + 18 = 32), so the next stat row starts
                    // right under these boxes.
                    c.y -= STAT_H + 18;
                } else if (sr.length >= 2 && !sr[0].isEmpty()) {
                    // Single text summary line
                    c.text(FR, FS_SUB, C_SUB, ML, sr[0]);
                    c.y -= 10;
                }
            }
            c.y -= 4;

            // ── Sections ──
            int totalRows = 0;
            for (Section sec : sections) {
                // Auto-width: equal distribution if not set or mismatched
                if (sec.widths == null || sec.widths.length != sec.headers.length) {
                    sec.widths = new float[sec.headers.length];
                    // E.g. four headers give 525 / 4 = 131.25 pt per column; the section is
                    // changed in place, so a later export reuses these widths.
                    float each = UW / sec.headers.length;
                    for (int i = 0; i < sec.headers.length; i++) sec.widths[i] = each;
                }

                // Section title
                if (sec.title != null && !sec.title.isEmpty()) {
                    // Breaks when y is below 95, keeping the title band and the header below it
                    // off the bottom margin.
                    if (c.y - 30 < MB + 30) c.newPage();
                    c.y -= 6;
                    c.cs.setNonStrokingColor(C_SECTION_BG);
                    // After the 6 pt gap the band spans from y - 16 up to y, filled before the
                    // title text so the text stays on top.
                    c.cs.addRect(ML, c.y - 16, UW, 16);
                    c.cs.fill();
                    // The count in the title is the section's row count, shown before any page
                    // break.
                    // The title's baseline sits inside the 16 pt band just drawn.
                    c.y -= 12;
                    c.text(FB, FS_SECTION, C_TITLE, ML + 4, sec.title + " (" + sec.rows.size() + ")");
                    // Together with the 12 above this puts y 20 below the band's top, leaving a 4
                    // pt gap before the table header.
                    c.y -= 4 + 4;
                }

                // Table header
                drawTblHdr(c, sec);

                // Data rows
                boolean alt = false;
                for (String[] row : sec.rows) {
                    // A row would end below MB + 20 = 55 when y < 68; the header is repeated on
                    // the new page and striping restarts so the first row is unshaded.
                    if (c.y - ROW_H < MB + 20) {
                        c.newPage();
                        drawTblHdr(c, sec);
                        alt = false;
                    }
                    drawTblRow(c, sec, row, alt);
                    alt = !alt;
                    // Counts rows across all sections for the footer and the log line.
                    totalRows++;
                }

                // Closes the table with a rule under its last row.
                c.cs.setStrokingColor(C_LINE);
                c.cs.setLineWidth(0.5f);
                c.cs.moveTo(ML, c.y);
                c.cs.lineTo(PW - MR, c.y);
                c.cs.stroke();
                c.y -= 4;
            }

            // ── Footer ──
            c.text(FI, FS_FOOT, C_FOOT, ML, "Generated by BillKaro | " + totalRows + " total records");

            // The last stream must be closed before save so its content is written to the page.
            c.close();
            doc.save(file);
            // pageNum equals the number of pages created, since newPage increments it once per
            // page.
            LOG.info("PDF exported: " + file.getName() + " (" + c.pageNum + " pages, " + totalRows + " rows)");
        }
    }

    // ══════════════════════════════════════════════════════════
    //  PRIVATE DRAWING
    // ══════════════════════════════════════════════════════════

    private void drawStatBox(PDPageContentStream cs, float x, float y, float w,
                             String label, String value) throws IOException {
        // 32 pt tall; the box hangs downward from y because PDF y grows upward.
        float h = STAT_H + 18;

        // Background
        cs.setNonStrokingColor(C_STAT_BG);
        cs.addRect(x, y - h, w, h);
        cs.fill();

        // Left accent bar
        cs.setNonStrokingColor(C_HDR_BG);
        // A 3 pt accent strip on the left edge, painted over the background.
        cs.addRect(x, y - h, 3, h);
        cs.fill();

        // Border
        cs.setStrokingColor(C_LINE);
        cs.setLineWidth(0.5f);
        cs.addRect(x, y - h, w, h);
        cs.stroke();

        // Label text
        cs.beginText();
        cs.setFont(FB, 7.5f);
        cs.setNonStrokingColor(C_STAT_LABEL);
        cs.newLineAtOffset(x + 10, y - 12);
        // The label is upper-cased first, then sanitised so showText gets only Latin-1 characters.
        cs.showText(safe(label.toUpperCase()));
        cs.endText();

        // Value text
        cs.beginText();
        cs.setFont(FB, 11f);
        cs.setNonStrokingColor(C_STAT_VAL);
        cs.newLineAtOffset(x + 6, y - 24);
        cs.showText(safe(value));
        cs.endText();
    }

    /**
     * Fills a 15 pt band below y, writes each header 4 pt above the band's bottom and moves y to
     * the band's bottom.
     */
    private void drawTblHdr(Cursor c, Section sec) throws IOException {
        c.cs.setNonStrokingColor(C_HDR_BG);
        c.cs.addRect(ML, c.y - HDR_H, UW, HDR_H);
        c.cs.fill();
        float x = ML + 3;
        for (int i = 0; i < sec.headers.length; i++) {
            c.cs.beginText();
            c.cs.setFont(FB, FS_HDR);
            c.cs.setNonStrokingColor(C_HDR_TX);
            c.cs.newLineAtOffset(x, c.y - HDR_H + 4);
            // Text is fitted to the column width minus 6, leaving 3 pt padding on each side.
            c.cs.showText(trunc(sec.headers[i], sec.widths[i] - 6, FB, FS_HDR));
            c.cs.endText();
            x += sec.widths[i];
        }
        c.y -= HDR_H;
    }

    /**
     * Draws one 13 pt row below y; cells beyond the header count are dropped, and short rows leave
     * their last columns blank.
     */
    private void drawTblRow(Cursor c, Section sec, String[] row, boolean alt) throws IOException {
        if (alt) {
            c.cs.setNonStrokingColor(C_ALT);
            c.cs.addRect(ML, c.y - ROW_H, UW, ROW_H);
            c.cs.fill();
        }
        c.cs.setStrokingColor(C_LINE);
        c.cs.setLineWidth(0.2f);
        // Each row gets a thin rule along its bottom edge, so rows stay separated without shading.
        c.cs.moveTo(ML, c.y - ROW_H);
        c.cs.lineTo(PW - MR, c.y - ROW_H);
        c.cs.stroke();

        float x = ML + 3;
        for (int i = 0; i < Math.min(row.length, sec.headers.length); i++) {
            c.cs.beginText();
            c.cs.setFont(FR, FS_DATA);
            c.cs.setNonStrokingColor(Color.BLACK);
            c.cs.newLineAtOffset(x, c.y - ROW_H + 3);
            // A null cell is drawn as empty text.
            c.cs.showText(trunc(row[i] != null ? row[i] : "", sec.widths[i] - 6, FR, FS_DATA));
            c.cs.endText();
            x += sec.widths[i];
        }
        c.y -= ROW_H;
    }

    // ══════════════════════════════════════════════════════════
    //  CURSOR — tracks page position
    // ══════════════════════════════════════════════════════════

    private static class Cursor {
        /**
         * Holds the open page's content stream and the current baseline y; drawing helpers write
         * at y and callers move it down.
         */
        PDDocument doc;
        PDPageContentStream cs;
        float y;
        int pageNum = 0;

        Cursor(PDDocument doc) { this.doc = doc; }

        void newPage() throws IOException {
            // Writes the finishing page's number at x 500, y 27 and closes its stream before the
            // next page opens.
            if (cs != null) {
                // Page number
                cs.beginText();
                cs.setFont(FI, FS_FOOT);
                cs.setNonStrokingColor(C_FOOT);
                cs.newLineAtOffset(PW - MR - 60, MB - 8);
                cs.showText("Page " + pageNum);
                cs.endText();
                cs.close();
            }
            pageNum++;
            PDPage p = new PDPage(PDRectangle.A4);
            doc.addPage(p);
            cs = new PDPageContentStream(doc, p);
            // Every page starts at 842 - 40 = 802.
            y = PH - MT;
        }

        /**
         * Draws at the current y without moving it; the caller adjusts y after.
         */
        void text(PDFont f, float s, Color c, float x, String t) throws IOException {
            cs.beginText();
            cs.setFont(f, s);
            cs.setNonStrokingColor(c);
            cs.newLineAtOffset(x, y);
            cs.showText(safe(t));
            cs.endText();
        }

        void line(float x1, float x2) throws IOException {
            cs.setStrokingColor(C_LINE);
            cs.setLineWidth(0.5f);
            cs.moveTo(x1, y);
            cs.lineTo(x2, y);
            cs.stroke();
        }

        void close() throws IOException {
            if (cs != null) cs.close();
        }
    }

    // ══════════════════════════════════════════════════════════
    //  UTILITIES
    // ══════════════════════════════════════════════════════════

    private static String trunc(String text, float maxW, PDFont font, float size) {
        try {
            String s = safe(text);
            // Font widths are in thousandths of the font size, e.g. 5000 units at 7 pt is 35 pt.
            float w = (font.getStringWidth(s) / 1000f) * size;
            if (w <= maxW) return s;
            // Shortens one character at a time; if even one character plus ".." is too wide, the
            // loop ends and the fallback below applies.
            for (int len = s.length() - 1; len > 0; len--) {
                String t = s.substring(0, len) + "..";
                if ((font.getStringWidth(t) / 1000f) * size <= maxW) return t;
            }
        } catch (Exception ignored) {}
        // This fallback works on the sanitised text. Its first five characters are kept whatever
        // their width.
        String f = safe(text);
        return f.length() > 5 ? f.substring(0, 5) + ".." : f;
    }

    /** Replace non-Latin-1 and control characters with spaces. */
    private static String safe(String text) {
        if (text == null) return "";
        // Each input character yields exactly one output character, so the result keeps the
        // input's length.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch >= 256 || Character.isISOControl(ch)) {
                // Emoji, other non-Latin-1 characters and control characters become a space
                sb.append(' ');
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }
}
