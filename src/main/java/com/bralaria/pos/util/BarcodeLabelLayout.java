package com.bralaria.pos.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pure, JavaFX-free builder for barcode print-label HTML.
 *
 * <p>Converts physical label dimensions to a complete HTML page.
 *
 * <h3>Two printing modes</h3>
 * <ul>
 *   <li><b>A4 sheet</b> ({@code continuousRoll == false}) — labels are laid
 *       out in a flexbox grid on an A4 page.</li>
 *   <li><b>Continuous thermal roll</b> ({@code continuousRoll == true}) — the
 *       {@code @page} size is set to the label size so each label gets its
 *       own page.  No extra margin.</li>
 * </ul>
 */
public final class BarcodeLabelLayout {

    /**
     * This id must match the first entry of PRESETS, because findById falls back to
     * PRESETS.get(0).
     */
    public static final String DEFAULT_ID = "A4_50x30";

    private BarcodeLabelLayout() {}

    // -------------------------------------------------------------------------
    // LabelPreset record
    // -------------------------------------------------------------------------

    /**
     * @param id             stable persistence key
     * @param displayName    human-readable preset name
     * @param labelWidthMm   physical label width in millimetres
     * @param labelHeightMm  physical label height in millimetres
     * @param continuousRoll {@code true} → thermal roll; {@code false} → A4 sheet
     */
    public record LabelPreset(
            String id,
            String displayName,
            double labelWidthMm,
            double labelHeightMm,
            boolean continuousRoll) {}

    // -------------------------------------------------------------------------
    // Preset catalogue
    // -------------------------------------------------------------------------

    public static final List<LabelPreset> PRESETS = List.of(
            new LabelPreset("A4_50x30",   "A4 sheet — 50×30mm labels (24/page)", 50, 30, false),
            new LabelPreset("A4_38x21",   "A4 sheet — 38×21mm small labels (65/page)", 38, 21, false),
            new LabelPreset("ROLL_50x30", "Thermal roll — 50×30mm", 50, 30, true),
            new LabelPreset("ROLL_40x25", "Thermal roll — 40×25mm", 40, 25, true),
            new LabelPreset("ROLL_32x25", "Thermal roll — 32×25mm", 32, 25, true));

    /**
     * Find a preset by its persistence key.
     *
     * @param id the key to look up; may be {@code null} or blank
     * @return the matching preset, or {@link #DEFAULT_ID}'s preset if not found
     */
    public static LabelPreset findById(String id) {
        for (LabelPreset p : PRESETS) {
            // Calling equals on the preset id means a null argument returns false instead of
            // throwing, so null falls through to the default.
            if (p.id().equals(id)) return p;
        }
        // Unknown, blank or null ids fall back to this entry, so reordering PRESETS changes the
        // default.
        return PRESETS.get(0); // A4_50x30 is always first
    }

    // -------------------------------------------------------------------------
    // Core builder
    // -------------------------------------------------------------------------

    /**
     * Build a complete HTML page for printing.
     *
     * <p>For roll presets the returned HTML contains a {@code @page} CSS rule whose
     * {@code size} matches the physical label dimensions; sheet presets use an A4 page.
     *
     * @param preset    label geometry; must not be {@code null}
     * @param labelsHtml the sequence of {@code .label} divs to embed; must not be
     *                  {@code null} (pass an empty string for a blank page)
     * @return complete HTML string
     */
    public static String buildPage(LabelPreset preset, String labelsHtml) {
        String css = buildCss(preset);
        if (preset.continuousRoll()) {
            // Roll labels are direct children of body so that .label:last-child matches the final
            // label.
            return "<html><head><meta charset=\"UTF-8\"><style>" + css + "</style></head>"
                    + "<body>" + labelsHtml + "</body></html>";
        }
        return "<html><head><meta charset=\"UTF-8\"><style>" + css + "</style></head>"
                + "<body><div class=\"sheet\">" + labelsHtml + "</div></body></html>";
    }

    /**
     * Scale barcode bar height proportionally to label height.
     * Clamped between 6mm and 15mm.
     *
     * @param preset the preset whose height drives the calculation
     * @return scaled bar height in millimetres
     */
    public static double barHeightMm(LabelPreset preset) {
        // Worked values: 30mm gives 12mm, 25mm gives 10mm, 21mm gives 8.4mm, and the clamp applies
        // only outside 15mm to 37.5mm.
        double h = preset.labelHeightMm() * 0.40;
        return Math.max(6, Math.min(15, h));
    }

    // -------------------------------------------------------------------------
    // Vector label sheets (LabelSheetPrinter)
    // -------------------------------------------------------------------------

    /** Space between neighbouring labels on a sheet, in mm — the same gap as the HTML sheet. */
    private static final double SHEET_GAP_MM = 2.0;

    /**
     * The text and code of one label.
     *
     * @param shop shop name above the product name; may be {@code null} or blank for none
     * @param name product name
     * @param unit unit name under the bars; may be {@code null} or blank for none
     * @param code the value encoded in the bars and printed under them
     */
    public record LabelData(String shop, String name, String unit, String code) {}

    /**
     * Where labels go on one page: {@code cols × rows} cells of the preset's label size,
     * {@code gapMm} apart, from the top-left corner of the printable area.
     */
    public record SheetGrid(int cols, int rows, double labelWidthMm, double labelHeightMm, double gapMm) {

        /** Labels per page. */
        public int perPage() {
            return cols * rows;
        }

        /** Left edge of the {@code index}-th label of a page (row by row), in mm. */
        public double cellX(int index) {
            return (index % cols) * (labelWidthMm + gapMm);
        }

        /** Top edge of the {@code index}-th label of a page (row by row), in mm. */
        public double cellY(int index) {
            return (index / cols) * (labelHeightMm + gapMm);
        }
    }

    /**
     * The grid of {@code preset}'s labels that fits a printable area of the given size in mm.
     * At least one column and one row is always returned, so a label larger than the area
     * still prints (clipped) instead of producing empty pages.
     */
    public static SheetGrid sheetGrid(LabelPreset preset, double printableWmm, double printableHmm) {
        double w = preset.labelWidthMm();
        double h = preset.labelHeightMm();
        // n labels need n × size + (n − 1) × gap, so n = floor((area + gap) / (size + gap)).
        int cols = (int) Math.floor((printableWmm + SHEET_GAP_MM) / (w + SHEET_GAP_MM));
        int rows = (int) Math.floor((printableHmm + SHEET_GAP_MM) / (h + SHEET_GAP_MM));
        return new SheetGrid(Math.max(1, cols), Math.max(1, rows), w, h, SHEET_GAP_MM);
    }

    /**
     * Splits {@code items} into consecutive pages of at most {@code perPage} entries; an empty
     * list gives no pages.
     */
    public static <T> List<List<T>> pages(List<T> items, int perPage) {
        int size = Math.max(1, perPage);
        List<List<T>> out = new ArrayList<>();
        for (int from = 0; from < items.size(); from += size) {
            out.add(items.subList(from, Math.min(items.size(), from + size)));
        }
        return out;
    }

    // -------------------------------------------------------------------------
    // CSS builder (internal)
    // -------------------------------------------------------------------------

    private static String buildCss(LabelPreset p) {
        double w = p.labelWidthMm();
        double h = p.labelHeightMm();

        // Padding: small enough to leave room for content
        double padding = Math.max(0.8, w * 0.04);

        // Bar height: proportional, but capped
        double barHeight = barHeightMm(p);

        // Font sizes scale with label height using a relative factor, clamped to a range
        double shopPt = clamp(h * 0.22, 5, 8);
        double namePt = clamp(h * 0.28, 6, 10);
        double metaPt = clamp(h * 0.22, 5, 8);

        StringBuilder css = new StringBuilder(512);

        if (p.continuousRoll()) {
            // Roll: @page size = label size, zero margins
            css.append(fmt("@page{size:%.1fmm %.1fmm;margin:0;}", w, h));
            css.append("body{margin:0;padding:0;font-family:Arial,sans-serif;}");
            css.append(fmt(
                    ".label{box-sizing:border-box;width:%.1fmm;height:%.1fmm;"
                    + "padding:%.1fmm;page-break-after:always;"
                    + "text-align:center;display:flex;flex-direction:column;justify-content:space-between;}",
                    w, h, padding));
            // Suppress trailing page break on last label
            css.append(".label:last-child{page-break-after:auto;}");
        } else {
            // Sheet: A4 page, labels in flexbox grid
            css.append("@page{size:A4;margin:5mm;}");
            css.append("body{font-family:Arial,sans-serif;margin:0;padding:0;}");
            css.append(".sheet{display:flex;flex-wrap:wrap;gap:2mm;}");
            css.append(fmt(
                    ".label{box-sizing:border-box;width:%.1fmm;height:%.1fmm;"
                    + "padding:%.1fmm;border:0.2mm dashed #aaa;"
                    + "page-break-inside:avoid;"
                    + "text-align:center;display:flex;flex-direction:column;justify-content:space-between;}",
                    w, h, padding));
        }

        // Text & barcode rules (same for both modes)
        css.append(fmt(".shop{font-size:%.1fpt;color:#555;}", shopPt));
        css.append(fmt(".name{font-size:%.1fpt;font-weight:bold;overflow:hidden;text-overflow:ellipsis;white-space:nowrap;}", namePt));
        css.append(fmt(".meta{font-size:%.1fpt;text-align:center;letter-spacing:0.3pt;}", metaPt));
        // Percent is doubled because this string goes through String.format.
        css.append(fmt("img{max-width:100%%;height:%.1fmm;}", barHeight));

        return css.toString();
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /** Locale-safe format — always uses {@link Locale#US} so decimal separator is '.' */
    private static String fmt(String format, Object... args) {
        // Without a fixed locale, a comma decimal separator could produce invalid CSS such as
        // "50,0mm".
        return String.format(Locale.US, format, args);
    }
}
