package com.bralaria.pos.print;

import com.bralaria.pos.util.BarcodeGenerator;
import com.bralaria.pos.util.BarcodeLabelLayout;

import java.util.List;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.Paper;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;

/**
 * Prints barcode labels as A4 sheets on a normal printer.
 */
public final class LabelSheetPrinter {

    /** PostScript points per millimetre. */
    private static final double PT_PER_MM = 72.0 / 25.4;
    private static final Logger LOG = Logger.getLogger(LabelSheetPrinter.class.getName());

    private LabelSheetPrinter() {}

    /**
     * The first page of {@code labels} for a printable area of the given size in mm.
     */
    public static Group previewPage(BarcodeLabelLayout.LabelPreset preset,
                                    List<BarcodeLabelLayout.LabelData> labels,
                                    double printableWmm, double printableHmm) {
        BarcodeLabelLayout.SheetGrid grid = BarcodeLabelLayout.sheetGrid(preset, printableWmm, printableHmm);
        // Only the first page is built; subList would throw if perPage() were negative.
        return buildPage(preset, grid, labels.subList(0, Math.min(labels.size(), grid.perPage())),
                pt(printableWmm), pt(printableHmm));
    }

    /**
     * Print {@code labels} on {@code preset}'s sheet.
     *
     * @param printerName the configured label printer, or null/blank to choose
     *                    one in the dialog
     * @param owner       for dialogs; may be null
     */
    public static void print(BarcodeLabelLayout.LabelPreset preset,
                             List<BarcodeLabelLayout.LabelData> labels,
                             String printerName, Stage owner) {
        if (labels == null || labels.isEmpty()) return;
        // Printer jobs and scene nodes are created on the JavaFX thread; print() itself returns at
        // once.
        Platform.runLater(() -> {
            try {
                PrinterJob job;
                if (printerName != null && !printerName.isBlank()) {
                    Printer printer = PrintEngine.findPrinter(printerName);
                    if (printer == null) {
                        PrintEngine.showLabelPrintError(owner, "Label printer not found",
                                "The configured label printer \"" + printerName
                                + "\" is not available.\n\nTurn it on and connect it, or open "
                                + "Admin Panel → Print Settings → Label Printer and click Clear to "
                                + "use the print dialog instead.");
                        return;
                    }
                    job = PrinterJob.createPrinterJob(printer);
                    if (job == null) {
                        failed(owner, "DTijarat could not start a print job on \"" + printerName + "\".");
                        return;
                    }
                } else {
                    job = PrinterJob.createPrinterJob();
                    if (job == null) {
                        failed(owner, "No printer is available on this computer.");
                        return;
                    }
                    // Only the dialog path lets the user cancel; a configured printer prints
                    // without asking.
                    if (!job.showPrintDialog(owner)) return; // cancelled
                }

                PageLayout layout = a4Layout(job);
                // The printable area is converted back to mm because the grid is computed in mm,
                // while the nodes are laid out in points.
                double printableWmm = layout.getPrintableWidth() / PT_PER_MM;
                double printableHmm = layout.getPrintableHeight() / PT_PER_MM;
                BarcodeLabelLayout.SheetGrid grid =
                        BarcodeLabelLayout.sheetGrid(preset, printableWmm, printableHmm);

                LOG.info(String.format(
                        "Label sheet: %s, printable %.0fx%.0fmm, %dx%d = %d per page, %d labels",
                        preset.id(), printableWmm, printableHmm, grid.cols(), grid.rows(),
                        grid.perPage(), labels.size()));

                for (List<BarcodeLabelLayout.LabelData> page :
                        BarcodeLabelLayout.pages(labels, grid.perPage())) {
                    Group node = buildPage(preset, grid, page,
                            layout.getPrintableWidth(), layout.getPrintableHeight());
                    // A refused page cancels the whole job, so no partial sheet set is sent after
                    // a failure.
                    if (!job.printPage(layout, node)) {
                        job.cancelJob();
                        failed(owner, "The printer did not accept the page.");
                        return;
                    }
                }
                job.endJob();
            } catch (Exception ex) {
                LOG.warning("Label sheet print failed: " + ex);
                failed(owner, ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName());
            }
        });
    }

    /** A4, portrait, hardware margins — all printable area we can have. */
    private static PageLayout a4Layout(PrinterJob job) {
        try {
            PageLayout a4 = job.getPrinter().createPageLayout(
                    Paper.A4, PageOrientation.PORTRAIT, Printer.MarginType.HARDWARE_MINIMUM);
            // Setting the layout on the job settings makes the value read back below the A4 one
            // when the driver accepts it.
            job.getJobSettings().setPageLayout(a4);
        } catch (Exception ex) {
            // Some drivers refuse A4; fall back to whatever paper is loaded.
            LOG.info("Printer refused A4; using its current paper: " + ex.getMessage());
        }
        // If A4 was refused, this is the printer's current layout, and the grid adapts to its
        // size.
        return job.getJobSettings().getPageLayout();
    }

    /**
     * One page as an off-screen node, sized to the printable area. Used both for
     * printing and by {@link #previewPage}.
     */
    static Group buildPage(BarcodeLabelLayout.LabelPreset preset,
                           BarcodeLabelLayout.SheetGrid grid,
                           List<BarcodeLabelLayout.LabelData> labels,
                           double areaWpt, double areaHpt) {
        Group page = new Group();
        // Transparent rectangle the size of the printable area, so the page's
        // bounds match it without printing anything.
        Rectangle area = new Rectangle(areaWpt, areaHpt, Color.TRANSPARENT);
        page.getChildren().add(area);
        // Origin = the printable area, so margins are simply absent.
        for (int i = 0; i < labels.size(); i++) {
            Group label = buildLabel(preset, labels.get(i));
            label.setLayoutX(pt(grid.cellX(i)));
            label.setLayoutY(pt(grid.cellY(i)));
            page.getChildren().add(label);
        }
        // Attach to a scene so CSS and layout can be applied off-screen.
        new Scene(page);
        page.applyCss();
        page.layout();
        return page;
    }

    /** One label: a dashed cut outline, shop and name above the bars, unit and
     *  product code below them. */
    static Group buildLabel(BarcodeLabelLayout.LabelPreset preset, BarcodeLabelLayout.LabelData d) {
        double w = pt(preset.labelWidthMm());
        double h = pt(preset.labelHeightMm());
        // Padding is 5% of the label width but never less than 1.5 mm; for example a 50 mm label
        // gets 2.5 mm.
        double pad = pt(Math.max(1.5, preset.labelWidthMm() * 0.05));
        // Font sizes follow the label height, within fixed limits.
        double shopPt = clamp(preset.labelHeightMm() * 0.22, 5, 8);
        double namePt = clamp(preset.labelHeightMm() * 0.28, 6, 10);
        double metaPt = clamp(preset.labelHeightMm() * 0.22, 5, 8);
        double innerW = w - 2 * pad;

        Group g = new Group();

        // The cut line: a thin grey dashed border.
        Rectangle cut = new Rectangle(w, h, Color.WHITE);
        cut.setStroke(Color.gray(0.65));
        cut.setStrokeWidth(0.5);
        cut.getStrokeDashArray().setAll(2.0, 2.0);
        g.getChildren().add(cut);

        double y = pad;
        if (d.shop() != null && !d.shop().isBlank()) {
            y += addLine(g, d.shop(), Font.font("Arial", shopPt), Color.gray(0.35), w, innerW, y);
        }
        y += addLine(g, d.name(), Font.font("Arial", FontWeight.BOLD, namePt), Color.BLACK, w, innerW, y);

        // Below the bars: the unit (when there is one) and the product code.
        Font metaFont = Font.font("Arial", metaPt);
        double metaLine = metaPt * 1.2;
        int metaLines = (d.unit() != null && !d.unit().isBlank()) ? 2 : 1;

        // Bars take exactly what is left, between the text and the bottom reserve.
        double barsTop = y + pt(0.8);
        // Space is reserved for one or two meta lines at 1.2× the meta font size, plus 0.6 mm of
        // spacing.
        double barsBottom = h - pad - metaLines * metaLine - pt(0.6);
        double barH = Math.min(pt(BarcodeLabelLayout.barHeightMm(preset)), barsBottom - barsTop);
        // Bars shorter than 4 mm are left out, so a crowded label shows the text and code without
        // bars.
        if (barH > pt(4)) {
            // The bars are centred vertically in the gap between the text and the reserve when the
            // gap is taller than the bars.
            addBars(g, d.code(), pad, barsTop + (barsBottom - barsTop - barH) / 2, innerW, barH);
        }

        double my = h - pad - metaLines * metaLine;
        if (metaLines == 2) {
            my += addLine(g, d.unit(), metaFont, Color.gray(0.25), w, innerW, my);
        }
        addLine(g, d.code(), metaFont, Color.BLACK, w, innerW, my);
        return g;
    }

    /** Vector bars: one black rectangle per bar element, after a quiet zone. */
    private static void addBars(Group g, String code, double x, double y, double width, double height) {
        int[] elements = BarcodeGenerator.elementWidths(code);
        // Quiet zones on both sides count toward the total, so module width = innerW / (bar
        // modules + 2 × quiet).
        int modules = 2 * BarcodeGenerator.quietModules();
        for (int e : elements) modules += e;
        double module = width / modules;

        double cx = x + BarcodeGenerator.quietModules() * module;
        // Element widths alternate between bar and space, starting with a bar; only bars are
        // drawn.
        boolean bar = true;
        for (int e : elements) {
            if (bar) {
                Rectangle r = new Rectangle(cx, y, e * module, height);
                r.setFill(Color.BLACK);
                g.getChildren().add(r);
            }
            cx += e * module;
            bar = !bar;
        }
    }

    /**
     * Centred text, shortened to fit the given width. No wrapping.
     *
     * @return the line height, for the caller to step down
     */
    private static double addLine(Group g, String s, Font font, Color color,
                                  double labelW, double maxW, double top) {
        if (s == null) return 0;
        Text t = new Text(fit(s, font, maxW));
        t.setFont(font);
        t.setFill(color);
        t.setTextAlignment(TextAlignment.CENTER);
        // Centre by measuring: subtracting minX cancels the left side bearing,
        // so the glyphs, not the pen origin, land on the centre line.
        double w = t.getLayoutBounds().getWidth();
        t.setLayoutX((labelW - w) / 2 - t.getLayoutBounds().getMinX());
        // Subtracting minY puts the top of the text at "top" instead of its baseline.
        t.setLayoutY(top - t.getLayoutBounds().getMinY());
        g.getChildren().add(t);
        // The step is always 1.2× the font size, whether or not the text was shortened.
        return font.getSize() * 1.2;
    }

    /** Truncate with an ellipsis until the string fits. */
    static String fit(String s, Font font, double maxW) {
        Text probe = new Text(s);
        probe.setFont(font);
        if (probe.getLayoutBounds().getWidth() <= maxW) return s;
        String cut = s;
        // Trailing whitespace is stripped before the ellipsis; if not even one character fits,
        // only "…" is returned.
        while (cut.length() > 1) {
            cut = cut.substring(0, cut.length() - 1);
            probe.setText(cut.strip() + "…");
            if (probe.getLayoutBounds().getWidth() <= maxW) return cut.strip() + "…";
        }
        return "…";
    }

    private static void failed(Stage owner, String reason) {
        PrintEngine.showLabelPrintError(owner, "Label printing failed",
                "DTijarat could not print the labels.\n\nReason: " + reason
                + "\n\nMake sure the printer is on and has A4 paper or label sheets loaded, then try again.");
    }

    private static double pt(double mm) { return mm * PT_PER_MM; }

    private static double clamp(double v, double lo, double hi) { return Math.max(lo, Math.min(hi, v)); }
}
