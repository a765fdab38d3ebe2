package com.bralaria.pos.util;

import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.i18n.I18n;
import com.bralaria.pos.print.PrintEngine;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Modal dialog showing the payment receipt for a credit_transactions row
 * inside a WebView with Print / Done buttons, plus a Thermal Print button
 * when a default printer is configured.
 *
 * <p>The preview HTML comes from
 * {@link PrintEngine#buildPaymentReceiptHtmlForPreview(int)}; the Print button
 * hands off to {@link PrintEngine#printPaymentReceipt(int, Stage)}.</p>
 */
public final class PaymentReceiptDialog {

    private PaymentReceiptDialog() {}

    /**
     * Shows the dialog modally.
     *
     * <p>No-op when installments are disabled or the id is not positive.</p>
     *
     * @param creditTxId local credit_transactions.id of the just-saved payment
     * @param owner      JavaFX owner window (may be null)
     */
    public static void show(int creditTxId, Window owner) {
        // Both checks come before any UI is built, so an unsaved payment (id 0 or less) never
        // opens an empty receipt window.
        if (!AppConfig.getInstance().isInstallmentsEnabled()) return;
        if (creditTxId <= 0) return;

        I18n i18n = I18n.getInstance();
        AppConfig cfg = AppConfig.getInstance();

        Stage dialog = new Stage();
        // Only a Stage owner is used; any other Window type, or null, leaves the dialog unowned.
        if (owner instanceof Stage s) dialog.initOwner(s);
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setTitle(i18n.get("installments.paymentReceipt.title", "Payment Receipt"));
        dialog.setResizable(true);
        // Smaller window — keeps the receipt compact.
        dialog.setWidth(460);
        dialog.setHeight(640);

        // Narrower WebView so the receipt doesn't fill the whole window.
        WebView webView = new WebView();
        webView.setPrefSize(420, 500);
        webView.setMaxWidth(480);
        // The preview HTML is built once when the dialog opens; later changes to the payment do
        // not refresh it.
        webView.getEngine().loadContent(
                PrintEngine.buildPaymentReceiptHtmlForPreview(creditTxId));

        Button btnPrint = new Button(i18n.get("sales.print", "Print"));
        IconHelper.setButtonIconWhite(btnPrint,
                "M19 8H5c-1.7 0-3 1.3-3 3v6h4v4h12v-4h4v-6c0-1.7-1.3-3-3-3zm-3 11H8v-5h8v5zm3-7c-.6 0-1-.4-1-1s.4-1 1-1 1 .4 1 1-.4 1-1 1zm-1-9H6v4h12V3z");
        btnPrint.setStyle("-fx-background-color:#1B4332;-fx-text-fill:white;"
                + "-fx-font-size:13px;-fx-padding:10 18;-fx-background-radius:6;-fx-cursor:hand;");
        // The dialog is passed as the owner so the print dialog opens over it rather than behind
        // this modal window.
        btnPrint.setOnAction(e -> PrintEngine.printPaymentReceipt(creditTxId, dialog));

        Button btnDone = new Button(i18n.get("common.done", "Done"));
        IconHelper.setButtonIcon(btnDone,
                "M9 16.2L4.8 12l-1.4 1.4L9 19 21 7l-1.4-1.4L9 16.2z");
        btnDone.setStyle("-fx-background-color:#ecf0f1;-fx-text-fill:#2c3e50;"
                + "-fx-font-size:13px;-fx-padding:10 18;-fx-background-radius:6;-fx-cursor:hand;");
        btnDone.setOnAction(e -> dialog.close());

        // "Thermal Print" button — only visible when a default printer name is saved.
        HBox buttons = new HBox(10);
        // An empty or blank name hides the thermal button.
        String savedPrinter = cfg.get("printer.default.name", "");
        if (!savedPrinter.isBlank()) {
            Button btnThermal = new Button(i18n.get("sales.thermalPrint", "Thermal Print"));
            IconHelper.setButtonIconWhite(btnThermal,
                    "M19 8H5c-1.7 0-3 1.3-3 3v6h4v4h12v-4h4v-6c0-1.7-1.3-3-3-3zm-3 11H8v-5h8v5zm3-7c-.6 0-1-.4-1-1s.4-1 1-1 1 .4 1 1-.4 1-1 1zm-1-9H6v4h12V3z");
            btnThermal.setStyle("-fx-background-color:#27ae60;-fx-text-fill:white;"
                    + "-fx-font-size:13px;-fx-padding:10 18;-fx-background-radius:6;-fx-cursor:hand;");
            btnThermal.setOnAction(e -> {
                // A copies value that is not a number falls back to 1, and zero or negative counts
                // are raised to 1.
                int copies;
                try { copies = Integer.parseInt(cfg.get("printer.copies", "1")); }
                catch (Exception ex) { copies = 1; }
                copies = Math.max(1, copies);
                // Only the exact value "58" selects 58 mm paper; any other value, including a
                // missing one, prints at 80 mm.
                double widthMM = "58".equals(cfg.get("printer.paper.width", "80")) ? 58 : 80;
                PrintEngine.silentPrintPaymentReceipt(creditTxId, savedPrinter, copies, widthMM);
            });
            // Added first so the thermal button sits to the left of Print and Done.
            buttons.getChildren().add(btnThermal);
        }
        buttons.getChildren().addAll(btnPrint, btnDone);
        buttons.setStyle("-fx-padding:10;-fx-alignment:CENTER;");

        VBox root = new VBox(8, webView, buttons);
        root.setStyle("-fx-padding:10;-fx-background-color:white;");
        // The WebView takes the extra height when the window is resized, so the buttons stay at
        // the bottom.
        VBox.setVgrow(webView, Priority.ALWAYS);

        dialog.setScene(new Scene(root));
        dialog.show();
    }
}
