/*
 * Turns sales, recorded customer payments and purchase orders into self-contained HTML strings and
 * sends them to a printer, a PDF file or a PNG file. Every print loads the HTML into a hidden
 * WebView on an off-screen stage and waits for the load to succeed. It then creates a PrinterJob,
 * lets a JobSetup set the layout or show the dialog, and calls WebEngine.print once per copy. Sale
 * receipts get print-sized pixels from Units, while other pages pass through zoomForPrint instead.
 * PDF export uses flying-saucer on HTML tidied by toXhtml, or a PDFBox page holding a snapshot
 * when the page contains Arabic script.
 */
package com.bralaria.pos.print;

import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.dao.CreditDao;
import com.bralaria.pos.dao.SaleTaxDao;
import com.bralaria.pos.model.CreditTransaction;
import com.bralaria.pos.model.PurchaseOrder;
import com.bralaria.pos.model.PurchaseOrderItem;
import com.bralaria.pos.model.Sale;
import com.bralaria.pos.model.SaleItem;
import com.bralaria.pos.model.SaleTaxLine;
import com.bralaria.pos.service.InstallmentService;
import com.bralaria.pos.util.BarcodeLabelLayout;
import com.bralaria.pos.util.CurrencyUtil;
import com.bralaria.pos.util.DateFormatUtil;
import com.bralaria.pos.util.QtyUtil;
import com.bralaria.pos.util.SindhiReceiptLabels;
import com.bralaria.pos.util.SindhiTransliterator;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.embed.swing.SwingFXUtils;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.Paper;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.StackPane;
import javafx.scene.transform.Transform;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.xhtmlrenderer.pdf.ITextRenderer;

/**
 * Receipts, payment receipts, purchase orders and barcode labels: HTML building, printing
 * through JavaFX ({@link PrinterJob} + an off-screen {@link WebView}), and PDF / PNG export.
 *
 * <h3>Units</h3>
 * A page printed with {@link WebEngine#print} prints a CSS pixel as 0.8 printer point, not
 * 72 / 96 = 0.75 (measured on CUPS-PDF: 100 CSS mm zoomed by 0.75 printed as 80 mm, on A4 and on
 * an 80 mm roll alike). Receipt HTML built for printing
 * therefore states its sizes in pixels of 0.8 pt, while the preview HTML (WebView on screen and
 * flying-saucer PDF, both 96 px per inch) uses real millimetres. Other HTML printed here (labels,
 * purchase orders, payment receipts) is scaled by {@link #PRINT_ZOOM} for the same reason.
 *
 * <h3>Settings read from {@link AppConfig}</h3>
 * shop.*, printer.paper.width, printer.body.width.mm, printer.body.align,
 * printer.body.padding.left.mm / .right.mm, printer.receipt.footer, pos.walkin.label,
 * feature.barcode.label.size.
 */
public final class PrintEngine {

    /**
     * Records load, print and export failures; the user sees these separately through alert.
     */
    private static final Logger LOG = Logger.getLogger(PrintEngine.class.getName());

    /** Printer points per CSS pixel of a page printed by {@link WebEngine#print} (see class notes). */
    private static final double PRINT_PT_PER_PX = 0.8;
    /** Points per CSS pixel at 96 px per inch: 72 / 96. */
    private static final double PT_PER_PX = 72.0 / 96.0;
    /**
     * 0.75 / 0.8 = 0.9375. A page zoomed by this prints 100 CSS px as 93.75 px × 0.8 = 75 pt, the
     * same size as at 96 px per inch.
     */
    private static final double PRINT_ZOOM = PT_PER_PX / PRINT_PT_PER_PX;
    /**
     * About 2.835 pt per mm, so 80 mm is about 226.8 pt. Units uses it to turn millimetres into
     * print pixels, and paperLayout uses it to turn paper sizes back into millimetres.
     */
    private static final double PT_PER_MM = 72.0 / 25.4;
    /**
     * Turns a page height measured in CSS pixels into millimetres for the exported PDF page, for
     * example 378 px is about 100 mm.
     */
    private static final double PX_PER_MM = 96.0 / 25.4;

    /** Any Arabic-script letter; flying-saucer cannot shape these, so such pages export as images. */
    private static final Pattern ARABIC_SCRIPT = Pattern.compile("[\\u0600-\\u06FF\\u0750-\\u077F\\uFB50-\\uFDFF\\uFE70-\\uFEFF]");

    /**
     * Holds only static helpers and is never instantiated.
     */
    private PrintEngine() {}

    // ══════════════════════════════════════════════════════════════════════
    //  Sale receipts — HTML
    // ══════════════════════════════════════════════════════════════════════

    /** English receipt HTML for on-screen preview and PDF, sized for the configured paper. */
    public static String buildReceiptHtmlForPreview(Sale sale) {
        // With forPrint false, every size comes out in real mm and pt, with the grey screen
        // background and the 8px padding around the body.
        return buildReceiptHtml(sale, false, false, configuredPaperWidth());
    }

    /** Sindhi (right-to-left) receipt HTML for on-screen preview. */
    public static String buildSindhiReceiptHtmlForPreview(Sale sale) {
        return buildReceiptHtml(sale, true, false, configuredPaperWidth());
    }

    /**
     * The receipt page.
     *
     * @param sindhi        Sindhi labels, transliterated names and right-to-left layout
     * @param forPrint      sizes in pixels of 0.8 pt for {@link WebEngine#print}, no screen frame
     * @param paperWidthMm  58 or 80; picks the default body width when none is calibrated
     */
    static String buildReceiptHtml(Sale sale, boolean sindhi, boolean forPrint, double paperWidthMm) {
        // The settings are read on every call, so a changed width, padding or alignment applies to
        // the next receipt without a restart.
        AppConfig cfg = AppConfig.getInstance();
        // Every size in the stylesheet below goes through Units. forPrint changes only units,
        // background and body padding, so the preview and the printed page share one layout.
        Units u = new Units(forPrint);

        // A calibrated printer.body.width.mm wins. Blank, unparsable or negative text falls back
        // to 46 mm on paper of 58 mm or less and 64 mm otherwise. Example: blank on 80 mm paper
        // gives 64 mm, which for print becomes 64 × 2.835 / 0.8, about 226.8px.
        double bodyW = parseMm(cfg.get("printer.body.width.mm", ""), paperWidthMm <= 58 ? 46 : 64);
        double padL  = parseMm(cfg.get("printer.body.padding.left.mm", "0"), 0);
        double padR  = parseMm(cfg.get("printer.body.padding.right.mm", "0"), 0);
        String align = cfg.get("printer.body.align", "center").trim().toLowerCase(Locale.ROOT);
        // Only left and right move the receipt box to one side. Any other value, including a
        // misspelling, keeps it centred.
        String margin = switch (align) {
            case "left"  -> "0 auto 0 0";
            case "right" -> "0 0 0 auto";
            default      -> "0 auto";
        };

        StringBuilder css = new StringBuilder(1024);
        css.append("body{margin:0;padding:").append(forPrint ? "0" : "8px 0").append(";background:")
           .append(forPrint ? "#fff" : "#f4f4f4").append(";color:#000;font-family:")
           .append(sindhi ? "'MB Lateefi','Noto Naskh Arabic',Tahoma,Arial,sans-serif" : "Arial,Helvetica,sans-serif")
           .append(";font-size:").append(u.pt(8.5)).append(";}");
        // border-box keeps the padding inside bodyW, so the box never grows past the calibrated
        // width. CSS padding order is top, right, bottom, left, so padR goes second and padL last.
        css.append(".receipt{box-sizing:border-box;background:#fff;width:").append(u.mm(bodyW))
           .append(";margin:").append(margin).append(";padding:").append(u.mm(1.5)).append(' ')
           .append(u.mm(padR)).append(' ').append(u.mm(1.5)).append(' ').append(u.mm(padL)).append(";}");
        css.append(".c{text-align:center;}");
        css.append(".shop{font-size:").append(u.pt(12)).append(";font-weight:bold;text-align:center;}");
        css.append(".info{font-size:").append(u.pt(7.5)).append(";text-align:center;}");
        css.append(".title{font-size:").append(u.pt(9.5)).append(";font-weight:bold;text-align:center;margin-top:")
           .append(u.mm(1)).append(";}");
        css.append(".sep{border-top:1px dashed #000;margin:").append(u.mm(1.2)).append(" 0;height:0;}");
        css.append("table{width:100%;border-collapse:collapse;}");
        css.append("td,th{padding:").append(u.mm(0.3)).append(" 0;vertical-align:top;}");
        // Headings follow the reading direction, right-aligned on the Sindhi page and left-aligned
        // on the English one.
        css.append("th{font-size:").append(u.pt(7.5)).append(";border-bottom:1px solid #000;text-align:")
           .append(sindhi ? "right" : "left").append(";}");
        // On the right-to-left Sindhi page the amount columns sit at the left edge, so .r aligns
        // to the left there. nowrap keeps an amount on one line.
        css.append(".r{text-align:").append(sindhi ? "left" : "right").append(";white-space:nowrap;}");
        // Meta values (receipt #, date, customer, payment) wrap inside the receipt beside their
        // whole labels; money keeps .r's nowrap.
        css.append(".k{white-space:nowrap;}.m{white-space:normal;}");
        // Embeds a left-to-right run, so digits, separators and percent signs keep their order
        // inside right-to-left text. numSpan and money wrap values in this class.
        css.append(".n{direction:ltr;unicode-bidi:embed;}");
        css.append(".iname{font-weight:bold;}");
        css.append(".small{font-size:").append(u.pt(7)).append(";}");
        css.append(".grand td{font-size:").append(u.pt(11)).append(";font-weight:bold;border-top:1px solid #000;border-bottom:1px solid #000;}");
        css.append(".banner{text-align:center;font-weight:bold;border:1px solid #000;margin:")
           .append(u.mm(1)).append(" 0;padding:").append(u.mm(0.5)).append(";}");
        css.append(".foot{text-align:center;font-size:").append(u.pt(7.5)).append(";margin-top:")
           .append(u.mm(1)).append(";}");

        StringBuilder h = new StringBuilder(4096);
        // The page title is the escaped sale number; a null number gives an empty title.
        h.append("<!DOCTYPE html><html").append(sindhi ? " dir=\"rtl\" lang=\"sd\"" : " lang=\"en\"").append("><head>")
         .append("<meta charset=\"UTF-8\"/><title>").append(esc(sale.getSaleNumber())).append("</title>")
         .append("<style>").append(css).append("</style></head><body><div class=\"receipt\">");

        // The shop header is shared with the payment receipt and labels the phone row in the
        // page's language.
        appendShopHeader(h, cfg, sindhi);
        h.append("<div class=\"title\">").append(sindhi ? SindhiReceiptLabels.RECEIPT : "SALE RECEIPT").append("</div>");
        h.append("<div class=\"sep\"></div>");

        // ── Sale details ──
        String date = firstNonBlank(sale.getSellDate(), sale.getSaleDate());
        String customer = sale.getCustomerName();
        // A blank customer is shown as the walk-in label, which is configurable only on the
        // English page. A named customer is transliterated for the Sindhi page.
        if (customer == null || customer.isBlank()) {
            customer = sindhi ? SindhiReceiptLabels.WALK_IN : cfg.get("pos.walkin.label", "Walk-in");
        } else if (sindhi) {
            customer = SindhiTransliterator.transliterate(customer);
        }
        h.append("<table>");
        // metaRow writes labels raw and values as given, so every value here is escaped by the
        // caller and labels must already be HTML-safe.
        metaRow(h, sindhi ? SindhiReceiptLabels.RECEIPT + " #" : "Receipt #", numSpan(esc(sale.getSaleNumber())));
        metaRow(h, sindhi ? SindhiReceiptLabels.DATE : "Date",
                numSpan(esc(DateFormatUtil.getInstance().formatDateTime(date))));
        metaRow(h, sindhi ? SindhiReceiptLabels.CUSTOMER : "Customer", esc(customer));
        // Served by appears only on English receipts and only when a name is set.
        if (!sindhi && sale.getServedByName() != null && !sale.getServedByName().isBlank()) {
            metaRow(h, "Served by", esc(sale.getServedByName()));
        }
        // The Sindhi page maps the method through SindhiReceiptLabels, while the English page
        // shows the stored text; a null method becomes empty.
        String method = sindhi ? SindhiReceiptLabels.paymentMethod(sale.getPaymentMethod())
                               : nz(sale.getPaymentMethod());
        String channel = channelText(sale);
        // The channel goes in brackets after the method, for example method Card with channel
        // Wallet and detail A-17 reads Card (Wallet A-17).
        metaRow(h, sindhi ? SindhiReceiptLabels.PAYMENT : "Payment",
                esc(method) + (channel.isEmpty() ? "" : " (" + esc(channel) + ")"));
        h.append("</table>");

        // The status is matched ignoring case, and the banner reads VOIDED on both pages.
        if ("VOIDED".equalsIgnoreCase(sale.getStatus())) {
            h.append("<div class=\"banner\">VOIDED</div>");
        }
        if (sale.isHasAdvanceItems()) {
            h.append("<div class=\"banner\">")
             .append(sindhi ? SindhiReceiptLabels.ADVANCE_SALE : "&#9733; ADVANCE BOOKING &#9733;")
             .append("</div>");
        }

        // ── Items ──
        h.append("<div class=\"sep\"></div><table><tr>")
         .append("<th>").append(sindhi ? SindhiReceiptLabels.ITEM : "Item").append("</th>")
         .append("<th class=\"r\">").append(sindhi ? SindhiReceiptLabels.QUANTITY : "Qty").append("</th>")
         .append("<th class=\"r\">").append(sindhi ? SindhiReceiptLabels.SALE_PRICE : "Price").append("</th>")
         .append("<th class=\"r\">").append(sindhi ? SindhiReceiptLabels.TOTAL : "Total").append("</th></tr>");
        // A null item list prints an empty item table instead of failing.
        List<SaleItem> items = sale.getItems() != null ? sale.getItems() : Collections.emptyList();
        double itemsTotal = 0;
        for (SaleItem it : items) {
            String name = nz(it.getProductName());
            if (sindhi) name = SindhiTransliterator.transliterate(name);
            // The unit name follows the formatted quantity only when it is set, for example 2.5
            // kg; otherwise only the number is shown.
            String qty = QtyUtil.format(it.getQty())
                    + (it.getUnit() != null && !it.getUnit().isBlank() ? " " + it.getUnit() : "");
            // Each item takes two rows: the bold name across all four columns, then quantity,
            // price and subtotal beneath it.
            h.append("<tr><td colspan=\"4\" class=\"iname\">").append(esc(name))
             .append(it.isAdvance() ? (sindhi ? " &#9733;" : " (advance)") : "").append("</td></tr>");
            h.append("<tr><td></td><td class=\"r\">").append(numSpan(esc(qty))).append("</td>")
             .append("<td class=\"r\">").append(money(it.getUnitPrice())).append("</td>")
             .append("<td class=\"r\">").append(money(it.getSubtotal())).append("</td></tr>");
            // The line discount is rebuilt from the percent and flat parts, not from the stored
            // subtotal. Example: 2 × 500 at 10% plus 20 flat gives 100 + 20 = 120, printed as
            // -120. Anything below half a paisa prints no row.
            double lineDisc = it.getQty() * it.getUnitPrice() * it.getDiscountPct() / 100.0 + it.getDiscountFlat();
            if (lineDisc > 0.005) {
                h.append("<tr class=\"small\"><td colspan=\"3\">")
                 .append(sindhi ? SindhiReceiptLabels.DISCOUNT : "Discount")
                 .append(it.getDiscountPct() > 0 ? " " + numSpan(QtyUtil.format(it.getDiscountPct()) + "%") : "")
                 .append("</td><td class=\"r\">").append(money(-lineDisc)).append("</td></tr>");
            }
            // This sum of stored line subtotals is used only when the sale itself carries no
            // positive subtotal.
            itemsTotal += it.getSubtotal();
        }
        h.append("</table><div class=\"sep\"></div>");

        // ── Totals ──
        double subtotal = sale.getSubtotal() > 0 ? sale.getSubtotal() : itemsTotal;
        // The percent applies to the subtotal and the flat amount is added after it. Example: 1000
        // at 5% plus 30 gives a discount of 80.
        double discount = subtotal * sale.getDiscountPct() / 100.0 + sale.getDiscountFlat();
        h.append("<table>");
        totalRow(h, "", sindhi ? SindhiReceiptLabels.SUBTOTAL : "Subtotal", money(subtotal));
        if (discount > 0.005) {
            String label = (sindhi ? SindhiReceiptLabels.DISCOUNT : "Discount")
                    + (sale.getDiscountPct() > 0 ? " " + numSpan(QtyUtil.format(sale.getDiscountPct()) + "%") : "");
            totalRow(h, "", label, money(-discount));
        }
        // Stored per-tax lines take priority. The sale's single tax amount and rate are printed
        // only when no lines come back, so tax never appears in both forms.
        List<SaleTaxLine> taxLines = taxLines(sale);
        if (!taxLines.isEmpty()) {
            for (SaleTaxLine ln : taxLines) {
                // Tax names are printed as stored on both pages. Only a PERCENT line, matched
                // ignoring case, shows its rate after the name.
                String label = esc(nz(ln.getTaxName()));
                if ("PERCENT".equalsIgnoreCase(ln.getRateType())) {
                    label += " " + numSpan(QtyUtil.format(ln.getRateValue()) + "%");
                }
                totalRow(h, "", label, money(ln.getAmount()));
            }
        } else if (sale.getTaxAmount() > 0.005) {
            String label = (sindhi ? SindhiReceiptLabels.TAX : "Tax")
                    + (sale.getTaxPct() > 0 ? " " + numSpan(QtyUtil.format(sale.getTaxPct()) + "%") : "");
            totalRow(h, "", label, money(sale.getTaxAmount()));
        }
        // The grand total and amount paid are printed from the sale as stored; they are not
        // recomputed from the rows above.
        totalRow(h, "grand", sindhi ? SindhiReceiptLabels.GRAND_TOTAL : "Grand Total", money(sale.getGrandTotal()));
        totalRow(h, "", sindhi ? SindhiReceiptLabels.AMOUNT_PAID : "Amount Paid", money(sale.getAmountPaid()));
        if (sale.getChangeReturned() > 0.005) {
            totalRow(h, "", sindhi ? SindhiReceiptLabels.CHANGE : "Change", money(sale.getChangeReturned()));
        }
        // What the customer still owes is the grand total minus the cash kept, which is paid minus
        // change. Example: total 1500, paid 2000, change 500 gives 0; total 1500 with 1000 paid
        // gives 500 shown as credit.
        double due = sale.getGrandTotal() - (sale.getAmountPaid() - sale.getChangeReturned());
        if (due > 0.005) {
            totalRow(h, "", sindhi ? SindhiReceiptLabels.REMAINING : "Balance Due (Credit)", money(due));
        }
        // The Returned row keeps its English label on the Sindhi page as well.
        if (sale.getTotalReturned() > 0.005) {
            totalRow(h, "", "Returned", money(-sale.getTotalReturned()));
        }
        h.append("</table>");

        if (sale.isHasAdvanceItems()) {
            h.append("<div class=\"foot\">")
             .append(sindhi ? SindhiReceiptLabels.ADVANCE_NOTE : "Some items are pending delivery.")
             .append("</div>");
        }
        // Notes print only on English receipts, with their line breaks kept through multiline.
        if (!sindhi && sale.getNotes() != null && !sale.getNotes().isBlank()) {
            h.append("<div class=\"small\">Note: ").append(multiline(sale.getNotes())).append("</div>");
        }

        // ── Footer ──
        h.append("<div class=\"sep\"></div>");
        // A configured footer replaces the thank-you line; it is trimmed and its newlines become
        // line breaks.
        String footer = cfg.get("printer.receipt.footer", "");
        h.append("<div class=\"foot\">")
         .append(footer != null && !footer.isBlank() ? multiline(footer.trim())
                 : (sindhi ? SindhiReceiptLabels.THANK_YOU : "Thank you for your business!"))
         .append("</div>");
        // The last line shows the configured application name in English and a fixed label on the
        // Sindhi page.
        h.append("<div class=\"foot small\">")
         .append(sindhi ? SindhiReceiptLabels.FOOTER_BRAND : esc(cfg.getAppName()))
         .append("</div>");
        h.append("</div></body></html>");
        return h.toString();
    }

    /** Stored tax lines of a saved sale; an unsaved sale (id 0) has none. */
    private static List<SaleTaxLine> taxLines(Sale sale) {
        // A sale that has not been saved has no stored rows, so no database query is made for it.
        if (sale.getId() <= 0) return Collections.emptyList();
        try {
            // Any load failure is logged and treated as no lines, so the receipt falls back to the
            // sale's own tax fields instead of failing to print.
            List<SaleTaxLine> lines = new SaleTaxDao().listBySale(sale.getId());
            return lines != null ? lines : Collections.emptyList();
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Could not load tax lines of sale " + sale.getId(), e);
            return Collections.emptyList();
        }
    }

    /**
     * Returns empty when there is no channel. Otherwise it returns the trimmed channel, followed
     * by the trimmed detail after a space when a detail is set.
     */
    private static String channelText(Sale sale) {
        String ch = sale.getPaymentChannel();
        if (ch == null || ch.isBlank()) return "";
        String detail = sale.getPaymentChannelDetail();
        return detail != null && !detail.isBlank() ? ch.trim() + " " + detail.trim() : ch.trim();
    }

    /**
     * The shop name row is always written. The address and phone rows are left out when blank.
     */
    private static void appendShopHeader(StringBuilder h, AppConfig cfg, boolean sindhi) {
        h.append("<div class=\"shop\">").append(esc(cfg.getShopName())).append("</div>");
        if (!cfg.getShopAddress().isBlank()) {
            h.append("<div class=\"info\">").append(esc(cfg.getShopAddress())).append("</div>");
        }
        if (!cfg.getShopPhone().isBlank()) {
            h.append("<div class=\"info\">").append(sindhi ? SindhiReceiptLabels.PHONE : "Phone")
             .append(": ").append(numSpan(esc(cfg.getShopPhone()))).append("</div>");
        }
    }

    /**
     * The label cell never wraps (.k). The value cell is aligned like amounts but may wrap,
     * because .m comes after .r in the stylesheet and so overrides its nowrap.
     */
    private static void metaRow(StringBuilder h, String label, String valueHtml) {
        h.append("<tr><td class=\"k\">").append(label).append("</td><td class=\"r m\">").append(valueHtml).append("</td></tr>");
    }

    /**
     * An empty cls writes a bare table row. The value "grand" or "big" picks the bold, ruled total
     * style of the matching stylesheet.
     */
    private static void totalRow(StringBuilder h, String cls, String labelHtml, String valueHtml) {
        h.append("<tr").append(cls.isEmpty() ? "" : " class=\"" + cls + "\"").append("><td>")
         .append(labelHtml).append("</td><td class=\"r\">").append(valueHtml).append("</td></tr>");
    }

    // ══════════════════════════════════════════════════════════════════════
    //  Sale receipts — printing
    // ══════════════════════════════════════════════════════════════════════

    /** Prints the English receipt through the system print dialog. */
    public static void printReceipt(Sale sale, Stage owner) {
        // A null sale prints nothing and shows no message.
        if (sale == null) return;
        // forPrint is true, so the sizes are already in print pixels and must not go through
        // zoomForPrint as well. A null layout leaves the paper choice to the dialog.
        printWithDialog(buildReceiptHtml(sale, false, true, configuredPaperWidth()), owner, null);
    }

    /** Prints the Sindhi receipt through the system print dialog. */
    public static void printSindhiReceipt(Sale sale, Stage owner) {
        if (sale == null) return;
        printWithDialog(buildReceiptHtml(sale, true, true, configuredPaperWidth()), owner, null);
    }

    /**
     * Prints the English receipt straight to the named printer, without a dialog.
     *
     * @param widthMM physical paper width, 58 or 80
     */
    public static void silentPrintReceipt(Sale sale, String printerName, int copies, double widthMM) {
        if (sale == null) return;
        // widthMM picks both the default body width and, through rollLayout, the printer paper
        // closest to that roll.
        printSilently(buildReceiptHtml(sale, false, true, widthMM), printerName, copies,
                p -> rollLayout(p, widthMM), null);
    }

    /** Prints the Sindhi receipt straight to the named printer, without a dialog. */
    public static void silentPrintSindhiReceipt(Sale sale, String printerName, int copies, double widthMM) {
        if (sale == null) return;
        printSilently(buildReceiptHtml(sale, true, true, widthMM), printerName, copies,
                p -> rollLayout(p, widthMM), null);
    }

    // ══════════════════════════════════════════════════════════════════════
    //  Payment receipts (credit_transactions row)
    // ══════════════════════════════════════════════════════════════════════

    /** Receipt HTML for a recorded customer payment. */
    public static String buildPaymentReceiptHtmlForPreview(int creditTxId) {
        return buildPaymentReceiptHtml(creditTxId, configuredPaperWidth());
    }

    /** Prints the payment receipt through the system print dialog. */
    public static void printPaymentReceipt(int creditTxId, Stage owner) {
        // The payment receipt's CSS uses real mm and pt, so unlike a sale receipt it is zoomed
        // before printing.
        printWithDialog(zoomForPrint(buildPaymentReceiptHtml(creditTxId, configuredPaperWidth())), owner, null);
    }

    /** Prints the payment receipt straight to the named printer, without a dialog. */
    public static void silentPrintPaymentReceipt(int creditTxId, String printerName, int copies, double widthMM) {
        printSilently(zoomForPrint(buildPaymentReceiptHtml(creditTxId, widthMM)), printerName, copies,
                p -> rollLayout(p, widthMM), null);
    }

    /**
     * Always returns a full page. A failed lookup leaves tx null and turns into a not-found
     * message inside the receipt instead of an exception.
     */
    private static String buildPaymentReceiptHtml(int creditTxId, double paperWidthMm) {
        AppConfig cfg = AppConfig.getInstance();
        CreditTransaction tx = null;
        try {
            tx = new CreditDao().findById(creditTxId);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Could not load payment " + creditTxId, e);
        }
        // The width uses the same calibration and fallback as sale receipts. Padding and alignment
        // settings are not applied to this page.
        double bodyW = parseMm(cfg.get("printer.body.width.mm", ""), paperWidthMm <= 58 ? 46 : 64);
        StringBuilder h = new StringBuilder(2048);
        h.append("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"/><title>Payment Receipt</title><style>")
         .append("body{margin:0;padding:8px 0;color:#000;font-family:Arial,Helvetica,sans-serif;font-size:8.5pt;}")
         .append(".receipt{box-sizing:border-box;width:").append(fmt1(bodyW)).append("mm;margin:0 auto;padding:1.5mm;}")
         .append(".shop{font-size:12pt;font-weight:bold;text-align:center;}")
         .append(".info{font-size:7.5pt;text-align:center;}")
         .append(".title{font-size:9.5pt;font-weight:bold;text-align:center;margin-top:1mm;}")
         .append(".sep{border-top:1px dashed #000;margin:1.2mm 0;height:0;}")
         .append("table{width:100%;border-collapse:collapse;}td{padding:0.3mm 0;vertical-align:top;}")
         .append(".r{text-align:right;}.k{white-space:nowrap;}")
         .append(".big td{font-size:11pt;font-weight:bold;border-top:1px solid #000;border-bottom:1px solid #000;}")
         .append(".foot{text-align:center;font-size:7.5pt;margin-top:1mm;}")
         .append("</style></head><body><div class=\"receipt\">");
        appendShopHeader(h, cfg, false);
        h.append("<div class=\"title\">PAYMENT RECEIPT</div><div class=\"sep\"></div>");
        if (tx == null) {
            h.append("<p>Payment record #").append(creditTxId).append(" was not found.</p>");
        } else {
            // The sign of the stored amount is dropped, so the receipt shows the sum received
            // whichever sign the ledger uses.
            double paid = Math.abs(tx.getAmount());
            double after = tx.getBalanceAfter();
            h.append("<table>");
            // A stored invoice number wins; otherwise the receipt number comes from
            // InstallmentService for this transaction id.
            metaRow(h, "Receipt #", esc(firstNonBlank(tx.getInvoiceNumber(),
                    InstallmentService.paymentReceiptNumber(tx.getId()))));
            metaRow(h, "Date", esc(DateFormatUtil.getInstance().formatDateTime(
                    firstNonBlank(tx.getTransactionDate(), tx.getCreatedAt()))));
            metaRow(h, "Customer", esc(tx.getCustomerName()));
            // Plan numbers linked to this payment are joined with commas, and the row is left out
            // when there are none.
            List<String> plans = linkedPlans(creditTxId);
            if (!plans.isEmpty()) metaRow(h, "Installment plan", esc(String.join(", ", plans)));
            if (tx.getCreatedByName() != null && !tx.getCreatedByName().isBlank()) {
                metaRow(h, "Received by", esc(tx.getCreatedByName()));
            }
            h.append("</table><div class=\"sep\"></div><table>");
            // The previous balance is rebuilt as after + paid: receiving 300 with 700 left shows
            // 1000. It relies on the payment having lowered the balance by its full amount.
            totalRow(h, "", "Previous balance", money(after + paid));
            totalRow(h, "big", "Amount Received", money(paid));
            // A balance below minus half a paisa means the customer has paid ahead. Its size is
            // shown under the other label, so -50 reads Advance balance 50.
            totalRow(h, "", after < -0.005 ? "Advance balance" : "Remaining balance", money(Math.abs(after)));
            h.append("</table>");
            // The notes take priority over the description, and nothing is printed when both are
            // blank.
            String note = firstNonBlank(tx.getNotes(), tx.getDescription());
            if (!note.isBlank()) h.append("<div class=\"info\">").append(multiline(note)).append("</div>");
        }
        h.append("<div class=\"sep\"></div><div class=\"foot\">Thank you!</div>")
         .append("<div class=\"foot\">").append(esc(cfg.getAppName())).append("</div>")
         .append("</div></body></html>");
        return h.toString();
    }

    /**
     * Any failure is logged at FINE and only drops the plan row from the receipt.
     */
    private static List<String> linkedPlans(int creditTxId) {
        try {
            List<String> plans = new InstallmentService().findLinkedPlanNumbers(creditTxId);
            return plans != null ? plans : Collections.emptyList();
        } catch (Exception e) {
            LOG.log(Level.FINE, "No installment plans for payment " + creditTxId, e);
            return Collections.emptyList();
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    //  Purchase orders
    // ══════════════════════════════════════════════════════════════════════

    /** Prints the purchase order on A4 through the system print dialog. */
    public static void printPurchaseOrder(PurchaseOrder po, Stage owner) {
        if (po == null) return;
        // The A4 layout is applied before the dialog opens, so the dialog starts on A4 portrait
        // with the printer's default margins.
        printWithDialog(zoomForPrint(buildPurchaseOrderHtml(po)), owner, PrintEngine::a4Layout);
    }

    /** Asks for a file and saves the purchase order there as an A4 PDF. */
    public static void exportPurchaseOrderAsPdf(PurchaseOrder po, Stage owner) {
        if (po == null) return;
        FileChooser fc = new FileChooser();
        fc.setTitle("Save Purchase Order as PDF");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF Files", "*.pdf"));
        fc.setInitialFileName("PO_" + safeFileName(po.getPoNumber()) + ".pdf");
        // A cancelled save dialog returns null and ends the export without a message.
        File file = fc.showSaveDialog(owner);
        if (file == null) return;
        try (OutputStream os = new FileOutputStream(file)) {
            // The HTML is not zoomed here because flying-saucer reads real CSS units; its @page
            // rule sets A4 and the margins of the PDF.
            renderHtmlToPdf(buildPurchaseOrderHtml(po), os);
            info(owner, "PDF saved: " + file.getName());
        } catch (Exception e) {
            LOG.log(Level.WARNING, "PO PDF export failed", e);
            error(owner, "PDF export failed", "PDF export failed: " + e.getMessage());
        }
    }

    private static String buildPurchaseOrderHtml(PurchaseOrder po) {
        AppConfig cfg = AppConfig.getInstance();
        DateFormatUtil df = DateFormatUtil.getInstance();
        StringBuilder h = new StringBuilder(4096);
        h.append("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"/><title>").append(esc(po.getPoNumber()))
         .append("</title><style>")
         .append("@page{size:A4;margin:15mm 12mm;}")
         .append("body{font-family:Arial,Helvetica,sans-serif;font-size:11px;color:#000;margin:0;}")
         .append(".shop{font-size:20px;font-weight:bold;}.info{font-size:10px;color:#333;}")
         .append(".title{font-size:14px;font-weight:bold;color:#fff;background:#000;padding:4px 10px;margin:10px 0;}")
         .append("table{width:100%;border-collapse:collapse;}")
         .append("table.meta td{padding:3px 6px;}table.meta .l{font-weight:bold;width:110px;}")
         .append("table.items th{background:#000;color:#fff;padding:6px;text-align:left;border:1px solid #000;}")
         .append("table.items td{padding:5px 6px;border:1px solid #999;}")
         .append(".r{text-align:right;}")
         .append(".total td{font-weight:bold;font-size:13px;border-top:2px solid #000;}")
         .append("</style></head><body>");
        // Unlike the receipts, the address, phone and email rows are always written, even when
        // blank.
        h.append("<div class=\"shop\">").append(esc(cfg.getShopName())).append("</div>")
         .append("<div class=\"info\">").append(esc(cfg.getShopAddress())).append("</div>")
         .append("<div class=\"info\">").append(esc(cfg.getShopPhone())).append(" | ")
         .append(esc(cfg.getShopEmail())).append("</div>");
        h.append("<div class=\"title\">PURCHASE ORDER ").append(esc(po.getPoNumber())).append("</div>");
        h.append("<table class=\"meta\"><tr><td class=\"l\">Supplier:</td><td>").append(esc(po.getSupplierName()))
         .append("</td><td class=\"l\">Order date:</td><td>").append(esc(df.formatDate(po.getOrderDate())))
         .append("</td></tr><tr><td class=\"l\">Status:</td><td>").append(esc(po.getStatus()))
         .append("</td><td class=\"l\">Expected:</td><td>").append(esc(df.formatDate(po.getExpectedDate())))
         .append("</td></tr>");
        // The invoice and received-date row appears only once an invoice number is set.
        if (po.getInvoiceNumber() != null && !po.getInvoiceNumber().isBlank()) {
            h.append("<tr><td class=\"l\">Invoice #:</td><td>").append(esc(po.getInvoiceNumber()))
             .append("</td><td class=\"l\">Received:</td><td>").append(esc(df.formatDate(po.getReceivedDate())))
             .append("</td></tr>");
        }
        h.append("</table><br/>");
        h.append("<table class=\"items\"><tr><th>#</th><th>Product</th><th class=\"r\">Qty</th>")
         .append("<th class=\"r\">Received</th><th class=\"r\">Unit Price</th><th class=\"r\">Disc %</th>")
         .append("<th class=\"r\">Subtotal</th></tr>");
        // Row numbers start at 1 and count only printed items.
        int n = 1;
        List<PurchaseOrderItem> items = po.getItems() != null ? po.getItems() : Collections.emptyList();
        for (PurchaseOrderItem it : items) {
            String name = nz(it.getProductName());
            // A non-blank description is added to the name after a dash, and the whole text is
            // escaped together below.
            if (it.getDescription() != null && !it.getDescription().isBlank()) {
                name += " — " + it.getDescription();
            }
            h.append("<tr><td>").append(n++).append("</td><td>").append(esc(name));
            // The batch line appears only with a batch number; an expiry date without a batch is
            // not shown.
            if (it.getBatchNumber() != null && !it.getBatchNumber().isBlank()) {
                h.append("<br/><small>Batch ").append(esc(it.getBatchNumber()));
                if (it.getExpiryDate() != null && !it.getExpiryDate().isBlank()) {
                    h.append(", exp. ").append(esc(df.formatDate(it.getExpiryDate())));
                }
                h.append("</small>");
            }
            h.append("</td><td class=\"r\">").append(QtyUtil.format(it.getQtyOrdered()))
             .append("</td><td class=\"r\">").append(QtyUtil.format(it.getQtyReceived()))
             .append("</td><td class=\"r\">").append(money(it.getUnitPrice()))
             .append("</td><td class=\"r\">").append(it.getDiscountPct() > 0 ? QtyUtil.format(it.getDiscountPct()) : "")
             .append("</td><td class=\"r\">").append(money(it.getSubtotal())).append("</td></tr>");
        }
        // The total spans the first six columns and shows the order's stored total, not a sum of
        // the printed subtotals.
        h.append("<tr class=\"total\"><td colspan=\"6\" class=\"r\">Total</td><td class=\"r\">")
         .append(money(po.getTotalAmount())).append("</td></tr></table>");
        if (po.getNotes() != null && !po.getNotes().isBlank()) {
            h.append("<p><b>Notes:</b> ").append(multiline(po.getNotes())).append("</p>");
        }
        // The printed date is the local date at the moment the HTML is built.
        h.append("<p class=\"info\">Printed: ").append(esc(df.formatDate(LocalDate.now()))).append("</p>");
        h.append("</body></html>");
        return h.toString();
    }

    // ══════════════════════════════════════════════════════════════════════
    //  Generic HTML and barcode labels
    // ══════════════════════════════════════════════════════════════════════

    /** Prints any HTML page (e.g. a barcode label sheet) through the system print dialog. */
    public static void printHtml(String html, Stage owner) {
        // The page is expected to use real CSS units and is zoomed. Receipt HTML built for
        // printing already has print sizes and would shrink twice here.
        printWithDialog(zoomForPrint(html), owner, null);
    }

    /**
     * Prints barcode label HTML straight to the named label printer. A printer that is not
     * installed is reported through {@link #showLabelPrintError}; nothing is printed then.
     */
    public static void silentPrintBarcodeLabels(String html, String printerName, Stage owner) {
        // The label size comes from feature.barcode.label.size, falling back to the layout's
        // default preset id.
        BarcodeLabelLayout.LabelPreset preset = BarcodeLabelLayout.findById(
                AppConfig.getInstance().get("feature.barcode.label.size", BarcodeLabelLayout.DEFAULT_ID));
        // A continuous roll gets the paper closest to one label's width and height; sheet presets
        // print on A4.
        Function<Printer, PageLayout> layout = preset.continuousRoll()
                ? p -> paperLayout(p, preset.labelWidthMm(), preset.labelHeightMm())
                : PrintEngine::a4Layout;
        // Always one copy, and owner is passed so that a missing printer is reported over that
        // window.
        printSilently(zoomForPrint(html), printerName, 1, layout, owner);
    }

    /**
     * The installed printer with this name (exact match first, then ignoring case and
     * surrounding spaces), or {@code null}.
     */
    public static Printer findPrinter(String name) {
        // Null or blank names match nothing.
        if (name == null || name.isBlank()) return null;
        Printer loose = null;
        for (Printer p : Printer.getAllPrinters()) {
            // An exact name returns at once. The first match ignoring case and surrounding spaces
            // is only kept as a fallback, so an exact name later in the list still wins.
            if (p.getName().equals(name)) return p;
            if (loose == null && p.getName().trim().equalsIgnoreCase(name.trim())) loose = p;
        }
        return loose;
    }

    /** Error alert for label printing; may be called from any thread. */
    public static void showLabelPrintError(Stage owner, String title, String message) {
        // error itself moves to the FX thread when called from another thread.
        error(owner, title, message);
    }

    // ══════════════════════════════════════════════════════════════════════
    //  PDF and image export
    // ══════════════════════════════════════════════════════════════════════

    /**
     * Renders HTML to PDF with flying-saucer. HTML that is not well-formed XML (void tags such
     * as {@code <meta>} left open, {@code &nbsp;}, a bare {@code &}) is tidied first. The page
     * size comes from the document's {@code @page} rule (flying-saucer's default otherwise).
     *
     * @throws IOException when the page cannot be parsed or rendered, or writing fails
     */
    public static void renderHtmlToPdf(String html, OutputStream os) throws IOException {
        try {
            // A new renderer is made on each call, and flying-saucer parses XML, so the HTML goes
            // through toXhtml first.
            ITextRenderer renderer = new ITextRenderer();
            renderer.setDocumentFromString(toXhtml(html));
            renderer.layout();
            renderer.createPDF(os);
            // The stream is flushed but not closed; the caller that opened it closes it.
            os.flush();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
        }
    }

    /**
     * Saves the page shown in {@code webView} (a receipt) as a PDF on the paper width. Text
     * pages go through {@link #renderHtmlToPdf}; pages in Arabic script (Sindhi), which
     * flying-saucer cannot shape, are saved as an image of the rendered page.
     */
    public static void exportAsPdf(WebView webView, String saleNumber, Stage owner) {
        // A cancelled dialog returns null and nothing further happens.
        File file = chooseFile(owner, "Save Receipt as PDF", "PDF Files", "*.pdf",
                "Receipt_" + safeFileName(saleNumber) + ".pdf");
        if (file == null) return;
        String html;
        double heightPx;
        try {
            // Both the markup and the content height are read from the live page. A script failure
            // on a page that has not loaded stops the export before the file is created.
            html = (String) webView.getEngine().executeScript("document.documentElement.outerHTML");
            heightPx = ((Number) webView.getEngine().executeScript(
                    "Math.max(document.body.scrollHeight, document.documentElement.scrollHeight)")).doubleValue();
        } catch (Exception e) {
            error(owner, "PDF export failed", "The receipt is not loaded yet.");
            return;
        }
        // Pages without any Arabic-script letter go through flying-saucer and keep selectable
        // text.
        if (!ARABIC_SCRIPT.matcher(html).find()) {
            double paperW = configuredPaperWidth();
            // The page height follows the content plus 10 mm, but is never below 60 mm. Example:
            // about 1134 px is 300 mm, which gives a 310 mm page.
            double pageH = Math.max(60, heightPx / PX_PER_MM + 10);
            // Inserted at the end of head, after the page's own style block. The @page size fixes
            // the paper, and the !important rules remove the preview's grey background and
            // padding.
            String page = "<style>@page{size:" + fmt1(paperW) + "mm " + fmt1(pageH) + "mm;margin:3mm 0;}"
                    + "body{background:#fff !important;padding:0 !important;}</style>";
            try (OutputStream os = new FileOutputStream(file)) {
                renderHtmlToPdf(insertIntoHead(html, page), os);
                info(owner, "PDF saved: " + file.getName());
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Receipt PDF export failed", e);
                error(owner, "PDF export failed", "PDF export failed: " + e.getMessage());
            }
            return;
        }
        // Arabic-script pages become a single image page, so the PDF matches what WebKit drew.
        snapshotPage(webView, img -> {
            try (PDDocument doc = new PDDocument()) {
                // 2× snapshot: 2 image pixels per CSS pixel, 0.75 pt per CSS pixel.
                float w = (float) (img.getWidth() / 2.0 * PT_PER_PX);
                float h = (float) (img.getHeight() / 2.0 * PT_PER_PX);
                // Example: a 600 × 1200 px snapshot becomes a 225 × 450 pt page, so the page is
                // exactly the size of the image.
                PDPage page = new PDPage(new PDRectangle(w, h));
                doc.addPage(page);
                // LosslessFactory keeps the image exact, without JPEG artefacts around thin
                // receipt text.
                PDImageXObject x = LosslessFactory.createFromImage(doc, img);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.drawImage(x, 0, 0, w, h);
                }
                // The document is closed by try-with-resources after saving or failing.
                doc.save(file);
                info(owner, "PDF saved: " + file.getName());
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Receipt PDF export failed", e);
                error(owner, "PDF export failed", "PDF export failed: " + e.getMessage());
            }
        }, owner);
    }

    /** Saves the whole page shown in {@code webView} (a receipt) as a PNG image. */
    public static void exportAsImage(WebView webView, String saleNumber, Stage owner) {
        File file = chooseFile(owner, "Save Receipt as Image", "PNG Images", "*.png",
                "Receipt_" + safeFileName(saleNumber) + ".png");
        if (file == null) return;
        snapshotPage(webView, img -> {
            try {
                // The whole 2× snapshot is written, so the PNG has twice the on-screen pixel size.
                ImageIO.write(img, "png", file);
                info(owner, "Image saved: " + file.getName());
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Receipt image export failed", e);
                error(owner, "Image export failed", "Image export failed: " + e.getMessage());
            }
        }, owner);
    }

    /**
     * Renders the page of {@code source} again in an off-screen WebView tall enough for all of
     * it, and hands a 2× snapshot to {@code done} on the FX thread.
     */
    private static void snapshotPage(WebView source, Consumer<BufferedImage> done, Stage owner) {
        String html;
        double w;
        double h;
        try {
            html = (String) source.getEngine().executeScript("document.documentElement.outerHTML");
            // The copy is laid out at the width of the source view, at least 200 px, so its text
            // breaks the same way.
            w = Math.max(200, source.getWidth());
            h = ((Number) source.getEngine().executeScript(
                    "Math.max(document.body.scrollHeight, document.documentElement.scrollHeight)")).doubleValue();
        } catch (Exception e) {
            error(owner, "Export failed", "The receipt is not loaded yet.");
            return;
        }
        // The height gets 20 px of slack and is limited to between 100 and 8000 px; a 9000 px page
        // is cut off at 8000.
        double height = Math.max(100, Math.min(h + 20, 8000));
        WebView wv = new WebView();
        // The view and its hidden stage are sized to the whole page, so the snapshot holds all of
        // it instead of a scrolled part.
        wv.setPrefSize(w, height);
        Stage stage = offscreenStage(wv, w, height);
        WebEngine we = wv.getEngine();
        // A one-element array acts as a flag the lambda can change, so only the first FAILED or
        // SUCCEEDED state is handled.
        final boolean[] finished = {false};
        we.getLoadWorker().stateProperty().addListener((obs, old, state) -> {
            if (finished[0]) return;
            if (state == Worker.State.FAILED) {
                finished[0] = true;
                stage.close();
                error(owner, "Export failed", "The receipt could not be rendered.");
            } else if (state == Worker.State.SUCCEEDED) {
                finished[0] = true;
                // A short pause lets WebKit paint the loaded page before the snapshot.
                PauseTransition pause = new PauseTransition(Duration.millis(250));
                pause.setOnFinished(ev -> {
                    try {
                        SnapshotParameters sp = new SnapshotParameters();
                        // Scaling by 2 in both directions gives two image pixels per CSS pixel for
                        // sharper output.
                        sp.setTransform(Transform.scale(2, 2));
                        WritableImage fx = wv.snapshot(sp, null);
                        // The FX image is turned into an AWT image for ImageIO and PDFBox; done
                        // runs on the FX thread.
                        done.accept(SwingFXUtils.fromFXImage(fx, null));
                    } finally {
                        // Loading null releases the page, and closing removes the hidden stage,
                        // even when done throws.
                        we.load(null);
                        stage.close();
                    }
                });
                pause.play();
            }
        });
        // outerHTML drops the doctype; without it the page would be laid out in quirks mode.
        we.loadContent("<!DOCTYPE html>" + html);
    }

    // ══════════════════════════════════════════════════════════════════════
    //  Printing machinery
    // ══════════════════════════════════════════════════════════════════════

    /**
     * Loads {@code html} off-screen, shows the print dialog and prints.
     *
     * @param layout page layout for the job's printer, or null to keep the printer's own
     */
    private static void printWithDialog(String html, Stage owner, Function<Printer, PageLayout> layout) {
        // The dialog is owned by the caller's window, or by the hidden stage when there is none. A
        // cancelled dialog returns false, and printOffscreen then cancels the job.
        printOffscreen(html, owner, (job, stage) -> {
            if (layout != null) applyLayout(job, layout);
            return job.showPrintDialog(owner != null ? owner : stage);
        }, null, 1);
    }

    /**
     * Loads {@code html} off-screen and prints it to the named printer without a dialog. A
     * printer that is not installed is reported in an error alert.
     */
    private static void printSilently(String html, String printerName, int copies,
                                      Function<Printer, PageLayout> layout, Stage owner) {
        // The printer lookup and everything after it run on the FX thread, so silent printing may
        // be started from any thread.
        Platform.runLater(() -> {
            Printer printer = findPrinter(printerName);
            if (printer == null) {
                error(owner, "Printer not found", "The printer \"" + printerName + "\" is not available.\n\n"
                        + "Turn it on and connect it, or choose another printer in Admin Panel → Print Settings.");
                return;
            }
            // No dialog is shown: the layout is applied and printing always goes ahead. A copy
            // count below 1 is raised to 1.
            printOffscreen(html, owner, (job, stage) -> {
                applyLayout(job, layout);
                return true;
            }, printer, Math.max(1, copies));
        });
    }

    /** Decides, once the job exists, whether to print; may set up the job first. */
    @FunctionalInterface
    private interface JobSetup {
        /**
         * Returning false cancels the job. hiddenStage can own a dialog when the caller passes no
         * window.
         */
        boolean prepare(PrinterJob job, Stage hiddenStage);
    }

    /**
     * A null printer means the system default, as used by dialog printing. copies sets how many
     * print passes are made on the one job.
     */
    private static void printOffscreen(String html, Stage owner, JobSetup setup, Printer printer, int copies) {
        Platform.runLater(() -> {
            WebView wv = new WebView();
            wv.setPrefSize(800, 1000);
            Stage stage = offscreenStage(wv, 800, 1000);
            WebEngine we = wv.getEngine();
            final boolean[] finished = {false};
            // Only the first FAILED or SUCCEEDED state is acted on. The finished flag ignores
            // later changes, including those caused by loading null during cleanup.
            we.getLoadWorker().stateProperty().addListener((obs, old, state) -> {
                if (finished[0]) return;
                if (state == Worker.State.FAILED) {
                    finished[0] = true;
                    we.load(null);
                    stage.close();
                    LOG.warning("WebView load failed for print");
                    error(owner, "Printing failed", "The page could not be prepared for printing.");
                    return;
                }
                // Intermediate states such as SCHEDULED and RUNNING only wait.
                if (state != Worker.State.SUCCEEDED) return;
                finished[0] = true;
                // Print on the next pulse, after the loaded page has been laid out.
                Platform.runLater(() -> {
                    try {
                        // A named printer gets its own job; otherwise the default printer is used,
                        // and null means there is no printer at all.
                        PrinterJob job = printer != null
                                ? PrinterJob.createPrinterJob(printer)
                                : PrinterJob.createPrinterJob();
                        if (job == null) {
                            error(owner, "Printing failed", "No printer is available on this computer.");
                            return;
                        }
                        // Setup runs before any page is sent, so the layout or the dialog choices
                        // apply to every copy.
                        if (!setup.prepare(job, stage)) {
                            job.cancelJob();
                            return;
                        }
                        // WebEngine.print leaves the job open, so each copy is one more pass.
                        for (int i = 0; i < copies; i++) we.print(job);
                        // A false result is only logged and the user sees no alert for it.
                        if (!job.endJob()) {
                            LOG.warning("Print job did not finish: " + job.getJobStatus());
                        }
                    } catch (Exception e) {
                        LOG.log(Level.WARNING, "Printing failed", e);
                        error(owner, "Printing failed", e.getMessage() != null ? e.getMessage() : e.toString());
                    } finally {
                        // Cleanup runs on every path, including no printer, a cancelled dialog and
                        // print errors.
                        we.load(null);
                        stage.close();
                    }
                });
            });
            // Loading starts only after the listener is attached, so the SUCCEEDED state cannot be
            // missed.
            we.loadContent(html, "text/html");
        });
    }

    /** An invisible utility stage far off-screen; a WebView renders only inside a showing window. */
    private static Stage offscreenStage(WebView wv, double w, double h) {
        Stage stage = new Stage(StageStyle.UTILITY);
        // Zero opacity and coordinates far off-screen keep the window unseen while it still counts
        // as showing.
        stage.setOpacity(0);
        stage.setScene(new Scene(new StackPane(wv), w, h));
        stage.setX(-20000);
        stage.setY(-20000);
        // The stage is shown before content loads; each caller closes it when done.
        stage.show();
        return stage;
    }

    private static void applyLayout(PrinterJob job, Function<Printer, PageLayout> layout) {
        try {
            // The layout is chosen for the job's current printer. A null result keeps that
            // printer's own layout.
            PageLayout pl = layout.apply(job.getPrinter());
            if (pl != null) job.getJobSettings().setPageLayout(pl);
        } catch (Exception e) {
            // Some drivers refuse a paper; the printer's current layout is used then.
            LOG.info("Printer refused the page layout; using its default: " + e.getMessage());
        }
    }

    private static PageLayout a4Layout(Printer p) {
        // A4 portrait with the driver's default margins.
        return p.createPageLayout(Paper.A4, PageOrientation.PORTRAIT, Printer.MarginType.DEFAULT);
    }

    /** The printer's paper closest to a receipt roll of this width, or null to keep its default. */
    private static PageLayout rollLayout(Printer p, double widthMm) {
        // -1 tells paperLayout to ignore height, so only the width decides.
        return paperLayout(p, widthMm, -1);
    }

    /**
     * Layout on the supported paper closest in size to {@code widthMm × heightMm} (height
     * ignored when negative), with the smallest margins; null when no paper is within 15 mm of
     * the width.
     */
    private static PageLayout paperLayout(Printer p, double widthMm, double heightMm) {
        Paper best = null;
        double bestScore = Double.MAX_VALUE;
        for (Paper paper : p.getPrinterAttributes().getSupportedPapers()) {
            // The paper size is in points, so it is turned into mm to compare with widthMm.
            double pw = paper.getWidth() / PT_PER_MM;
            double ph = paper.getHeight() / PT_PER_MM;
            double dw = Math.abs(pw - widthMm);
            // Papers more than 15 mm off in width are never chosen.
            if (dw > 15) continue;
            // Width counts ten times as much as height. For 50 × 30 mm labels, a 50 × 40 paper
            // scores 10 and a 52 × 30 paper scores 20, so the exact width wins.
            double score = dw * 10 + (heightMm > 0 ? Math.abs(ph - heightMm) : 0);
            if (score < bestScore) {
                bestScore = score;
                best = paper;
            }
        }
        if (best == null) return null;
        // Hardware-minimum margins keep a narrow roll from losing its printable width to default
        // margins.
        return p.createPageLayout(best, PageOrientation.PORTRAIT, Printer.MarginType.HARDWARE_MINIMUM);
    }

    // ══════════════════════════════════════════════════════════════════════
    //  HTML helpers
    // ══════════════════════════════════════════════════════════════════════

    private static final Pattern VOID_TAG = Pattern.compile(
            "(?i)<(area|base|br|col|embed|hr|img|input|link|meta|param|source|track|wbr)(\\s[^>]*?)?\\s*/?>");
    /**
     * Group 1 holds a complete numeric or named reference with its semicolon. When group 1 is
     * absent, the ampersand is bare text.
     */
    private static final Pattern AMPERSAND = Pattern.compile(
            "&(#[0-9]+;|#[xX][0-9a-fA-F]+;|[A-Za-z][A-Za-z0-9]*;)?");
    /**
     * Named entities that an XML parser does not know, each mapped to its code point; names not
     * listed are escaped as literal text.
     */
    private static final Map<String, Integer> HTML_ENTITIES = Map.ofEntries(
            Map.entry("nbsp", 160), Map.entry("middot", 183), Map.entry("bull", 8226),
            Map.entry("mdash", 8212), Map.entry("ndash", 8211), Map.entry("hellip", 8230),
            Map.entry("copy", 169), Map.entry("reg", 174), Map.entry("trade", 8482),
            Map.entry("times", 215), Map.entry("divide", 247), Map.entry("deg", 176),
            Map.entry("plusmn", 177), Map.entry("rarr", 8594), Map.entry("larr", 8592),
            Map.entry("laquo", 171), Map.entry("raquo", 187), Map.entry("lsquo", 8216),
            Map.entry("rsquo", 8217), Map.entry("ldquo", 8220), Map.entry("rdquo", 8221),
            Map.entry("euro", 8364), Map.entry("pound", 163), Map.entry("cent", 162),
            Map.entry("yen", 165), Map.entry("sect", 167), Map.entry("para", 182),
            Map.entry("check", 10003), Map.entry("star", 9734), Map.entry("starf", 9733));

    /**
     * Makes typical generated HTML well-formed XML for flying-saucer: drops the doctype, closes
     * void elements, turns HTML named entities into character references and escapes bare
     * ampersands.
     */
    static String toXhtml(String html) {
        // A null input gives an empty result.
        String s = html == null ? "" : html;
        // The doctype and any XML declaration are removed, so the parser does not read the HTML
        // doctype.
        s = s.replaceAll("(?is)<!DOCTYPE[^>]*>", "").replaceAll("(?is)<\\?xml[^>]*\\?>", "");
        // Void tags are self-closed with their attributes kept, for example <br> and <br /> both
        // become <br/>. quoteReplacement keeps any $ or \ inside attributes literal.
        s = VOID_TAG.matcher(s).replaceAll(m -> Matcher.quoteReplacement(
                "<" + m.group(1) + (m.group(2) != null ? m.group(2) : "") + "/>"));
        // Example: &nbsp; becomes &#160;, &copy; becomes &#169;, &#38; stays as it is, a lone &
        // becomes &amp;, and an unknown &foo; becomes &amp;foo;.
        s = AMPERSAND.matcher(s).replaceAll(m -> {
            String ent = m.group(1);
            if (ent == null) return "&amp;";
            if (ent.startsWith("#")) return Matcher.quoteReplacement("&" + ent);
            String name = ent.substring(0, ent.length() - 1);
            switch (name) {
                // The five entities that XML predefines are kept as written.
                case "amp", "lt", "gt", "quot", "apos":
                    return "&" + ent;
                default:
                    Integer cp = HTML_ENTITIES.get(name);
                    return cp != null ? "&#" + cp + ";" : "&amp;" + ent;
            }
        });
        // The result is trimmed, so the root element starts the text once the doctype is gone.
        return s.trim();
    }

    /** Zooms a page by {@link #PRINT_ZOOM} so that CSS sizes print at their real size (see class notes). */
    private static String zoomForPrint(String html) {
        // The zoom is set on html, so every CSS length, mm and pt included, shrinks by 0.9375.
        return insertIntoHead(html, "<style>html{zoom:" + PRINT_ZOOM + ";}</style>");
    }

    private static String insertIntoHead(String html, String fragment) {
        // The closing head tag is found ignoring case. Without one, the fragment is put in front
        // of the whole page.
        int i = html.toLowerCase(Locale.ROOT).indexOf("</head>");
        if (i >= 0) return html.substring(0, i) + fragment + html.substring(i);
        return fragment + html;
    }

    private static String esc(String s) {
        if (s == null) return "";
        // & is replaced first so the entities added after it are not escaped again. Double quotes
        // are escaped so values can sit inside double-quoted attributes.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String multiline(String s) {
        // Escaping runs before the breaks are added, so the <br/> tags stay markup; Windows line
        // ends become a single break.
        return esc(s).replace("\r\n", "\n").replace("\n", "<br/>");
    }

    /** An amount, kept left-to-right inside right-to-left receipts. */
    private static String money(double v) {
        return numSpan(CurrencyUtil.formatMoney(v));
    }

    private static String numSpan(String s) {
        return "<span class=\"n\">" + s + "</span>";
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String firstNonBlank(String a, String b) {
        if (a != null && !a.isBlank()) return a;
        // The second value is returned even if blank, and only null becomes empty.
        return b == null ? "" : b;
    }

    private static double configuredPaperWidth() {
        // Only the exact text 58 selects 58 mm paper; anything else, including a blank or 58mm,
        // means 80.
        return "58".equals(AppConfig.getInstance().get("printer.paper.width", "80")) ? 58 : 80;
    }

    private static double parseMm(String s, double def) {
        if (s == null || s.isBlank()) return def;
        try {
            double v = Double.parseDouble(s.trim());
            // Zero is accepted, while a negative number or text that cannot be parsed gives the
            // default.
            return v >= 0 ? v : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static String fmt1(double v) {
        // Locale.US keeps a dot as the decimal mark in CSS even where the default locale uses a
        // comma.
        return String.format(Locale.US, "%.1f", v);
    }

    private static String safeFileName(String s) {
        if (s == null || s.isBlank()) return "document";
        // Each run of other characters becomes one underscore, so PO #15/A becomes PO_15_A; a
        // blank input becomes document.
        return s.replaceAll("[^A-Za-z0-9._-]+", "_");
    }

    /** CSS lengths for the receipt: real mm/pt on screen and PDF, pixels of 0.8 pt for printing. */
    private record Units(boolean print) {
        String mm(double v) {
            // Example: 1.5 mm prints as 1.5 × 2.835 / 0.8, about 5.3px, and pt(8.5) prints as 8.5
            // / 0.8, shown as 10.6px.
            return print ? fmt1(v * PT_PER_MM / PRINT_PT_PER_PX) + "px" : fmt1(v) + "mm";
        }

        String pt(double v) {
            return print ? fmt1(v / PRINT_PT_PER_PX) + "px" : fmt1(v) + "pt";
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    //  Dialogs
    // ══════════════════════════════════════════════════════════════════════

    private static File chooseFile(Stage owner, String title, String filterName, String pattern, String initial) {
        // A single extension filter and a suggested name; a cancelled dialog returns null.
        FileChooser fc = new FileChooser();
        fc.setTitle(title);
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter(filterName, pattern));
        fc.setInitialFileName(initial);
        return fc.showSaveDialog(owner);
    }

    private static void info(Stage owner, String msg) {
        // Info alerts have no title, so the header area is hidden.
        alert(Alert.AlertType.INFORMATION, owner, null, msg);
    }

    private static void error(Stage owner, String title, String msg) {
        alert(Alert.AlertType.ERROR, owner, title, msg);
    }

    private static void alert(Alert.AlertType type, Stage owner, String title, String msg) {
        Runnable show = () -> {
            Alert a = new Alert(type, msg, ButtonType.OK);
            if (title != null) {
                a.setTitle(title);
                a.setHeaderText(title);
            } else {
                a.setHeaderText(null);
            }
            // The alert is attached only to a showing owner; with none it opens without an owner.
            if (owner != null && owner.isShowing()) a.initOwner(owner);
            // show is used rather than showAndWait, which JavaFX does not allow during animation
            // or layout processing such as the pause callback in snapshotPage.
            a.show();
        };
        // Runs at once on the FX thread and is queued onto it from any other thread.
        if (Platform.isFxApplicationThread()) show.run();
        else Platform.runLater(show);
    }
}
