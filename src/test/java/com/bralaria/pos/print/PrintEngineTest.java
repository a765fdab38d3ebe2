/*
 * Checks receipt output of the print engine in three forms. The first is the HTML string built for
 * preview. The second is the PDF rendered from that HTML, read back as text with PDFBox. The third
 * is the layout a JavaFX WebView computes for the HTML. All three share the sale() fixture with
 * known totals. The shop name is set in the shared AppConfig before all tests and restored after,
 * because each receipt is expected to show it.
 */
package com.bralaria.pos.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralaria.pos.Screens;

import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.model.Sale;
import com.bralaria.pos.model.SaleItem;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.concurrent.Worker;
import javafx.scene.web.WebView;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PrintEngineTest {

    /**
     * Holds the value found before the tests ran, or empty when none was set, so that restoreShop
     * can put it back.
     */
    private static String savedShopName;

    @BeforeAll
    static void shop() {
        savedShopName = AppConfig.getInstance().get("shop.name", "");
        AppConfig.getInstance().set("shop.name", "Green Valley Agro");
    }

    @AfterAll
    static void restoreShop() {
        AppConfig.getInstance().set("shop.name", savedShopName);
    }

    /** Two items (one with a 10% line discount) and a flat sale discount of 125. */
    private static Sale sale() {
        SaleItem urea = new SaleItem();
        urea.setProductName("Urea Fertilizer");
        urea.setUnit("bag");
        urea.setQty(2);
        urea.setUnitPrice(3500);
        urea.setSubtotal(7000);
        SaleItem spray = new SaleItem();
        spray.setProductName("Seeds & Spray");
        spray.setQty(1);
        spray.setUnitPrice(1250);
        spray.setDiscountPct(10);
        spray.setSubtotal(1125);

        Sale s = new Sale();
        s.setSaleNumber("S-000123");
        s.setSaleDate("2024-05-01 10:30:00");
        s.setPaymentMethod("CASH");
        s.setStatus("COMPLETED");
        // The second line is 1250 less 10%, which is 1125. Added to the 7000 of the first line,
        // the sale subtotal is 8125, and the flat discount of 125 brings the grand total to 8000.
        s.setSubtotal(8125);
        s.setDiscountFlat(125);
        s.setGrandTotal(8000);
        s.setAmountPaid(8000);
        s.setItems(List.of(urea, spray));
        return s;
    }

    @Test
    void receiptHtmlHoldsShopItemsAndTotals() {
        String html = PrintEngine.buildReceiptHtmlForPreview(sale());
        assertTrue(html.contains("Green Valley Agro"), "shop name");
        assertTrue(html.contains("Urea Fertilizer"), "first item");
        // The ampersand in the item name must appear as an HTML entity; a bare one would break the
        // markup.
        assertTrue(html.contains("Seeds &amp; Spray"), "second item, escaped");
        // Amounts are expected with thousands separators, so 7000 shows as "7,000".
        assertTrue(html.contains("7,000") && html.contains("1,125"), "line totals");
        assertTrue(html.contains("8,125"), "subtotal");
        assertTrue(html.contains("-125"), "sale discount");
        assertTrue(html.contains("Grand Total") && html.contains("8,000"), "grand total");
        assertTrue(html.contains("S-000123"), "sale number");
    }

    @Test
    void receiptPdfHoldsGrandTotal() throws Exception {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        PrintEngine.renderHtmlToPdf(PrintEngine.buildReceiptHtmlForPreview(sale()), pdf);
        try (PDDocument doc = Loader.loadPDF(pdf.toByteArray())) {
            // Extracting the text shows the totals were drawn as text in the PDF, not just present
            // in the HTML source.
            String text = new PDFTextStripper().getText(doc);
            assertTrue(text.contains("Grand Total"), text);
            assertTrue(text.contains("8,000"), text);
            assertTrue(text.contains("Green Valley Agro"), text);
        }
    }

    @Test
    void loosePageHtmlStillRendersToPdf() throws Exception {
        // Open <meta>, &nbsp; and a bare ampersand, as in the report pages handed to renderHtmlToPdf.
        String html = "<!DOCTYPE html><html><head><meta charset='UTF-8'></head>"
                + "<body><p>Total&nbsp;due: 4,321 for A & B<br></p></body></html>";
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        // The renderer has to accept this non-XHTML markup. The test passes only if no exception
        // is thrown and the plain text comes through. The assertion avoids the part joined by
        // &nbsp;.
        PrintEngine.renderHtmlToPdf(html, pdf);
        try (PDDocument doc = Loader.loadPDF(pdf.toByteArray())) {
            assertTrue(new PDFTextStripper().getText(doc).contains("4,321 for A & B"));
        }
    }

    @Test
    void longMetaValuesWrapInsideTheReceiptAndCellsKeepItsTextSize() throws Exception {
        Sale s = sale();
        s.setCustomerName("Chaudhry Muhammad Aslam Traders and Sons Wholesale");
        s.setPaymentChannel("Bank Transfer");
        s.setPaymentChannelDetail("Meezan Bank IBAN PK36MEZN0001234567890123");
        // The same checks run on both variants of the HTML, with forPrint false and then true.
        for (boolean forPrint : new boolean[] {false, true}) {
            String html = PrintEngine.buildReceiptHtml(s, false, forPrint, 80);
            CompletableFuture<String> measured = new CompletableFuture<>();
            // The WebView must be created and loaded on the FX thread. The page load finishes
            // later, so a listener on the load state completes the future once the page has
            // succeeded.
            Screens.onFx(() -> {
                WebView wv = new WebView();
                wv.getEngine().getLoadWorker().stateProperty().addListener((o, old, st) -> {
                    // The script returns three values separated by spaces. The first is how far
                    // the rightmost table cell reaches past the receipt's right edge, in pixels;
                    // it stays 0 when none does, because over starts at 0. The second is the first
                    // cell's computed font size, and the third is the body's.
                    if (st == Worker.State.SUCCEEDED) measured.complete((String) wv.getEngine().executeScript(
                            "var r = document.querySelector('.receipt').getBoundingClientRect().right, over = 0;"
                            + "document.querySelectorAll('.receipt td').forEach(function (td) {"
                            + "  over = Math.max(over, td.getBoundingClientRect().right - r); });"
                            + "over + ' ' + getComputedStyle(document.querySelector('td')).fontSize"
                            + " + ' ' + getComputedStyle(document.body).fontSize"));
                });
                wv.getEngine().loadContent(html);
                return null;
            });
            // Blocks the test thread, never the FX thread, for up to 30 seconds while the page
            // loads. If the load never succeeds, the wait fails with a timeout.
            String[] m = measured.get(30, TimeUnit.SECONDS).split(" ");
            // Half a pixel of tolerance covers subpixel rounding of box edges.
            assertTrue(Double.parseDouble(m[0]) <= 0.5, "cells past the receipt's right edge by " + m[0] + " px");
            // The cell font must equal the body font, so table text is neither shrunk nor
            // enlarged.
            assertEquals(m[2], m[1], "table cell text size");
        }
    }
}
