package com.bralaria.pos.util;

import com.bralaria.pos.app.SessionManager;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.i18n.I18n;
import com.bralaria.pos.model.User;
import com.bralaria.pos.print.PrintEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.util.Optional;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

/**
 * Shared helpers for the Customer Ledger and Supplier Ledger controllers:
 * <ul>
 *   <li>Add-transaction dialog (party locked, amount + notes + date/time)</li>
 *   <li>Edit-transaction dialog (signed amount + direction + description)</li>
 *   <li>A4 HTML → printer (via WebView.print)</li>
 *   <li>A4 HTML → PDF file (via PrintEngine.renderHtmlToPdf)</li>
 *   <li>Common A4 HTML template builder</li>
 *   <li>Table colour-row cell factory</li>
 * </ul>
 */
public final class LedgerHelper {

    private static final Logger LOG = Logger.getLogger(LedgerHelper.class.getName());

    private LedgerHelper() {}

    // ─────────────────────────────────────────────────
    //  Dialog result record
    // ─────────────────────────────────────────────────

    /**
     * Result from the Add / Edit Transaction dialogs.
     * {@code datetime} is the picked date/time, or null when not collected.
     */
    public record TxnInput(double amount, String notes, String datetime) {
        /** Two-argument form; leaves {@code datetime} null. */
        public TxnInput(double amount, String notes) {
            this(amount, notes, null);
        }
    }

    // ─────────────────────────────────────────────────
    //  Add Transaction Dialog
    // ─────────────────────────────────────────────────

    /**
     * Shows a compact Add-Transaction modal with amount, notes and date/time.
     * The caller determines DR/CR from its tab.
     *
     * @param title         dialog title (e.g. "Add Debit Entry")
     * @param partyName     customer/supplier name shown as locked label
     * @param defaultAmt    initial value for the amount field (e.g. "0")
     * @param notesPrompt   placeholder text for the notes field
     */
    public static Optional<TxnInput> showAmountDialog(String title, String partyName,
                                                       String defaultAmt, String notesPrompt) {
        Dialog<TxnInput> dlg = new Dialog<>();
        dlg.setTitle(title);
        dlg.setHeaderText(null);

        ButtonType okBtn = new ButtonType("Save", ButtonBar.ButtonData.OK_DONE);
        dlg.getDialogPane().getButtonTypes().addAll(okBtn, ButtonType.CANCEL);

        // ── Clean white section card with soft shadow ──
        String secStyle = "-fx-background-color:white;-fx-background-radius:10;" +
                "-fx-border-color:#E8ECF0;-fx-border-radius:10;-fx-border-width:1;" +
                "-fx-padding:14 16;" +
                "-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";
        String lblStyle = "-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:#4A5568;";

        AmountField amountField = new AmountField(defaultAmt);
        amountField.setPromptText("0");
        amountField.setPrefWidth(220);

        TextField notesField = new TextField();
        notesField.setPromptText(notesPrompt);
        notesField.setPrefWidth(220);

        // Date/Time picker for past/present date support
        HBox dtPicker = DateTimePickerHelper.createDateTimePicker();
        DateTimePickerHelper.setEditable(dtPicker, SessionManager.getInstance().canEditLedgerDate());

        // ── Party label with bold name ──
        Label partyLabel = new Label(partyName);
        partyLabel.setStyle("-fx-font-weight:bold;-fx-font-size:14px;-fx-text-fill:#1A202C;");
        partyLabel.setMaxWidth(Double.MAX_VALUE);

        // ── Two-column form ──
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        Label lbl1 = new Label("Amount:"); lbl1.setStyle(lblStyle);
        Label lbl2 = new Label("Notes:");  lbl2.setStyle(lblStyle);
        Label lbl3 = new Label("Date/Time:");      lbl3.setStyle(lblStyle);
        grid.add(lbl1, 0, 0); grid.add(amountField, 1, 0);
        grid.add(lbl2, 0, 1); grid.add(notesField, 1, 1);
        grid.add(lbl3, 0, 2); grid.add(dtPicker, 1, 2);

        // ── Section header ──
        Label header = new Label("Transaction Details");
        header.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#1A202C;" +
                "-fx-border-color:transparent transparent #E2E8F0 transparent;" +
                "-fx-border-width:0 0 1 0;-fx-padding:0 0 4 0;");
        header.setMaxWidth(Double.MAX_VALUE);

        VBox section = new VBox(8, header, grid);
        section.setStyle(secStyle);

        // ── Content ──
        VBox content = new VBox(12, partyLabel, section);
        content.setPadding(new Insets(12));
        content.setStyle("-fx-background-color:#F0F4F8;");

        // ── Scroll wrapper ──
        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background-color:#F0F4F8;-fx-border-color:transparent;");
        dlg.getDialogPane().setContent(scroll);
        dlg.getDialogPane().setStyle("-fx-background-color:#F0F4F8;");

        // ── Green Save button ──
        Button saveBtnNode = (Button) dlg.getDialogPane().lookupButton(okBtn);
        saveBtnNode.setStyle("-fx-background-color:linear-gradient(to bottom,#2ECC71,#27AE60);" +
                "-fx-text-fill:white;-fx-font-weight:bold;-fx-font-size:13px;" +
                "-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");

        // Focus is requested before the dialog is shown, so it may not stick until the pane is
        // attached; the select-all is deferred with runLater so it runs after the first layout and
        // the default amount is replaced on the first keystroke.
        amountField.getTextField().requestFocus();
        Platform.runLater(() -> amountField.getTextField().selectAll());

        // Returning null from the converter makes showAndWait yield an empty Optional, so Cancel
        // and an unparseable amount look the same to the caller; the error alert is the only
        // signal that input was rejected.
        dlg.setResultConverter(btn -> {
            if (btn != okBtn) return null;
            try {
                // Unlike the edit dialog, zero and negative amounts are passed through here; the
                // caller decides what to do with them.
                double amt = amountField.getValue();
                String dt = DateTimePickerHelper.getDateTime(dtPicker);
                // Notes are trimmed, so input made only of spaces arrives as an empty string,
                // never null.
                return new TxnInput(amt, notesField.getText().trim(), dt);
            } catch (Exception e) {
                showError("Invalid amount. Please enter a number.");
                return null;
            }
        });

        return dlg.showAndWait();
    }


    // ─────────────────────────────────────────────────
    //  Edit Transaction Dialog
    // ─────────────────────────────────────────────────

    /**
     * Shows the edit dialog for an existing ledger row.
     * Shows: amount magnitude, DR/CR direction combo, description text field.
     *
     * @param partyName             party displayed in the header
     * @param date                  the transaction date — shown read-only
     * @param currentSignedAmount   current signed amount (negative = option2)
     * @param currentDesc           current notes / description
     * @param option1               DR combo label (e.g. "DR — Debit")
     * @param option2               CR combo label (e.g. "CR — Credit")
     */
    public static Optional<TxnInput> showEditDialog(String partyName, String date,
            double currentSignedAmount, String currentDesc,
            String option1, String option2) {

        Dialog<TxnInput> dlg = new Dialog<>();
        dlg.setTitle("Edit Entry");
        dlg.setHeaderText(null);

        ButtonType saveBtn = new ButtonType("Update", ButtonBar.ButtonData.OK_DONE);
        dlg.getDialogPane().getButtonTypes().addAll(saveBtn, ButtonType.CANCEL);

        // ── Clean white section card with soft shadow ──
        String secStyle = "-fx-background-color:white;-fx-background-radius:10;" +
                "-fx-border-color:#E8ECF0;-fx-border-radius:10;-fx-border-width:1;" +
                "-fx-padding:14 16;" +
                "-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";
        String lblStyle = "-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:#4A5568;";

        // Prefilled with the full magnitude, e.g. -1250.6 shows as "1250.60";
        // saving without touching the field stores the original value.
        AmountField amtField = new AmountField(CurrencyUtil.formatInput(Math.abs(currentSignedAmount)));
        amtField.setPromptText("0");
        amtField.setPrefWidth(210);

        ComboBox<String> dirBox = new ComboBox<>();
        dirBox.getItems().addAll(option1, option2);
        // Zero counts as option1, so an entry of 0 opens with the DR label selected.
        dirBox.setValue(currentSignedAmount >= 0 ? option1 : option2);
        dirBox.setPrefWidth(210);

        TextField descField = new TextField(currentDesc != null ? currentDesc : "");
        descField.setPromptText("Description / Reason for edit");
        descField.setPrefWidth(210);

        // ── Party label with bold name and date ──
        Label partyLabel = new Label(partyName + "   |   " + date);
        partyLabel.setStyle("-fx-font-weight:bold;-fx-font-size:14px;-fx-text-fill:#1A202C;");
        partyLabel.setMaxWidth(Double.MAX_VALUE);

        // ── Two-column form ──
        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        Label lbl1 = new Label("Amount:");     lbl1.setStyle(lblStyle);
        Label lbl2 = new Label("Direction:");  lbl2.setStyle(lblStyle);
        Label lbl3 = new Label("Description:"); lbl3.setStyle(lblStyle);
        grid.add(lbl1, 0, 0); grid.add(amtField, 1, 0);
        grid.add(lbl2, 0, 1); grid.add(dirBox, 1, 1);
        grid.add(lbl3, 0, 2); grid.add(descField, 1, 2);

        // Direction combo colour cue
        AppConfig cfg = AppConfig.getInstance();
        String opt1Color = cfg.ledgerColor("dr", "#E74C3C");
        String opt2Color = cfg.ledgerColor("cr", "#27AE60");
        // The border colour tracks the selected direction; any value other than option1, including
        // null, gets the option2 colour.
        dirBox.valueProperty().addListener((obs, o, n) -> {
            if (n != null && n.equals(option1)) {
                dirBox.setStyle("-fx-border-color:" + opt1Color + ";-fx-border-radius:4;");
            } else {
                dirBox.setStyle("-fx-border-color:" + opt2Color + ";-fx-border-radius:4;");
            }
        });
        // Setting the same value fires no change event, so this line does not colour the initial
        // selection; the border appears only after the user changes the direction.
        dirBox.setValue(dirBox.getValue());

        // ── Section header ──
        Label header = new Label("Edit Entry Details");
        header.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#1A202C;" +
                "-fx-border-color:transparent transparent #E2E8F0 transparent;" +
                "-fx-border-width:0 0 1 0;-fx-padding:0 0 4 0;");
        header.setMaxWidth(Double.MAX_VALUE);

        VBox section = new VBox(8, header, grid);
        section.setStyle(secStyle);

        // ── Content ──
        VBox content = new VBox(12, partyLabel, section);
        content.setPadding(new Insets(12));
        content.setStyle("-fx-background-color:#F0F4F8;");

        // ── Scroll wrapper ──
        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background-color:#F0F4F8;-fx-border-color:transparent;");
        dlg.getDialogPane().setContent(scroll);
        dlg.getDialogPane().setStyle("-fx-background-color:#F0F4F8;");

        // ── Green Update button ──
        Button updateBtnNode = (Button) dlg.getDialogPane().lookupButton(saveBtn);
        updateBtnNode.setStyle("-fx-background-color:linear-gradient(to bottom,#2ECC71,#27AE60);" +
                "-fx-text-fill:white;-fx-font-weight:bold;-fx-font-size:13px;" +
                "-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");

        amtField.getTextField().requestFocus();
        // Runs before the dialog is shown, unlike the add dialog which defers the select-all with
        // runLater.
        amtField.getTextField().selectAll();

        dlg.setResultConverter(btn -> {
            if (btn != saveBtn) return null;
            try {
                double amt = amtField.getValue();
                // Only a positive magnitude is accepted; the sign comes solely from the direction
                // combo, e.g. 500 with option2 gives -500.
                if (amt <= 0) { showError("Amount must be greater than 0."); return null; }
                // If the combo value were null this would throw and fall into the catch below,
                // which reports it as an invalid amount.
                boolean isOption1 = dirBox.getValue().equals(option1);
                double signed = isOption1 ? amt : -amt;
                // The two-argument form leaves datetime null, because the date is shown read-only
                // and is not edited here.
                return new TxnInput(signed, descField.getText().trim());
            } catch (Exception e) {
                showError("Invalid amount. Please enter a number.");
                return null;
            }
        });
        return dlg.showAndWait();
    }

    // ─────────────────────────────────────────────────
    //  A4 HTML → system printer (WebView.print)
    // ─────────────────────────────────────────────────

    /**
     * Renders the HTML in an offscreen WebView, then shows the system print
     * dialog with an A4 portrait page layout.
     *
     * The WebView is attached to an invisible offscreen Stage
     * (UTILITY, opacity 0, moved far off-screen) before loadContent() is
     * called so that the engine renders.
     */
    public static void printA4Html(String html) {
        // All work is queued on the FX thread, so this method may be called from any thread and
        // returns before anything prints.
        Platform.runLater(() -> {
            // Fresh WebView per print
            WebView wv = new WebView();
            // A4 viewport at 96 DPI: width 794, height 1123
            wv.setPrefSize(794, 1123);

            // Attach WebView to an invisible stage so the engine renders.
            javafx.scene.layout.StackPane sp = new javafx.scene.layout.StackPane(wv);
            Stage stage = new Stage(StageStyle.UTILITY);
            stage.setOpacity(0);
            // The scene is slightly larger than the WebView so the A4 viewport is not clipped.
            stage.setScene(new javafx.scene.Scene(sp, 800, 1130));
            stage.setX(-20000);
            stage.setY(-20000);
            // The stage must be shown before loadContent; a WebView outside a showing window may
            // not render, and the print would come out blank.
            stage.show();

            WebEngine we = wv.getEngine();
            we.loadContent(html, "text/html");

            // One-shot guard — prevent double-print / NPE after engine dispose
            final boolean[] done = {false};
            we.getLoadWorker().stateProperty().addListener((obs, old, state) -> {
                if (done[0]) return;
                if (state == Worker.State.FAILED) {
                    done[0] = true;
                    we.load(null);
                    stage.close();
                    LOG.warning("WebView load failed for print");
                    return;
                }
                if (state == Worker.State.SUCCEEDED) {
                    done[0] = true;
                    // Print on the next pulse, after the loaded page has been laid out
                    Platform.runLater(() -> {
                        try {
                            javafx.print.PrinterJob job =
                                    javafx.print.PrinterJob.createPrinterJob();
                            // createPrinterJob returns null when no printer is available; the
                            // finally block still closes the hidden stage.
                            if (job == null) {
                                showError("No printer found.");
                                return;
                            }
                            javafx.print.Printer printer = job.getPrinter();
                            javafx.print.PageLayout layout =
                                    printer.createPageLayout(javafx.print.Paper.A4,
                                            javafx.print.PageOrientation.PORTRAIT,
                                            javafx.print.Printer.MarginType.DEFAULT);
                            job.getJobSettings().setPageLayout(layout);
                            // The hidden stage owns the print dialog. If the user cancels, nothing
                            // is printed and the job is not ended.
                            if (job.showPrintDialog(stage)) {
                                we.print(job);
                                job.endJob();
                            }
                        } finally {
                            // Runs on every path, including cancel and exceptions, so each print
                            // leaves no hidden stage or loaded engine behind.
                            we.load(null);   // stop engine, release resources
                            stage.close();
                        }
                    });
                }
            });
        });
    }

    // ─────────────────────────────────────────────────
    //  A4 HTML → PDF file
    // ─────────────────────────────────────────────────

    /**
     * Renders the HTML to the given PDF file via PrintEngine.renderHtmlToPdf
     * and reports success or failure in an alert.
     */
    public static void exportHtmlAsPdf(String html, File file) {
        // The render runs on the FX thread, so the UI waits until the PDF is written; the alerts
        // also need that thread.
        Platform.runLater(() -> {
            boolean ok = false; String msg;
            // The file is opened and truncated before rendering, so a failed render can leave an
            // empty or partial PDF at that path.
            try (OutputStream os = new FileOutputStream(file)) {
                PrintEngine.renderHtmlToPdf(html, os);
                ok = true; msg = "PDF saved: " + file.getName();
            } catch (Exception e) {
                LOG.warning("PDF export error: " + e.getMessage());
                msg = "PDF export failed: " + e.getMessage();
            }
            // Only the message differs between outcomes; the error text includes the exception
            // message, which may be null.
            if (ok) showInfo(msg); else showError(msg);
        });
    }

    // ─────────────────────────────────────────────────
    //  HTML template builder
    // ─────────────────────────────────────────────────

    /**
     * Builds a single A4 portrait HTML document for either ledger.
     *
     * @param reportTitle   report title shown in the header
     * @param partyName     party name for the meta table
     * @param partyPhone    phone for the meta table
     * @param from          from-date string
     * @param to            to-date string
     * @param entryCount    number of transactions
     * @param headerRow     pre-built <thead> row HTML
     * @param bodyRows      pre-built <tbody> rows HTML
     * @param totalDr       sum of all DEBIT entries
     * @param totalCr       sum of all CREDIT entries
     * @param balanceText   formatted balance string for the summary row
     */
    public static String ledgerHtmlTemplate(AppConfig cfg, String reportTitle,
            String partyName, String partyPhone,
            String from, String to, int entryCount,
            String headerRow, String bodyRows,
            double totalDr, double totalCr, String balanceText) {

        // The "Printed" stamp uses today's date on this machine, not the report period.
        String today = DateFormatUtil.getInstance().formatDate(LocalDate.now());
        // Percent signs in the CSS are written %% because the text goes through formatted(); a
        // single % would break formatting. The placeholders must stay in the same order as the
        // argument list below.
        return """
<!DOCTYPE html>
<html><head><meta charset="UTF-8"/>
<style>
  @page { size: A4; margin: 15mm 12mm; }
  * { box-sizing: border-box; margin: 0; padding: 0; }
  body { font-family: Arial, Helvetica, sans-serif; font-size: 11px; color: #000; }
  .header { border-bottom: 3px solid #000; padding-bottom: 10px; margin-bottom: 12px; display:flex; align-items:flex-start; justify-content:space-between; }
  .shop-name { font-size: 20px; font-weight: bold; color: #000; }
  .shop-info { font-size: 10px; color: #333; margin-top: 3px; }
  .report-title { font-size: 13px; font-weight: bold; color: #fff; background: #000; padding: 4px 10px; border-radius: 4px; margin-bottom: 10px; }
  .meta-table { width: 100%%; border-collapse: collapse; margin-bottom: 10px; }
  .meta-table td { padding: 3px 6px; font-size: 11px; color: #000; }
  .meta-table .label { font-weight: bold; color: #000; width: 120px; }
  table.ledger { width: 100%%; border-collapse: collapse; font-size: 10.5px; }
  table.ledger th { background: #000; color: #fff; padding: 6px 7px; text-align: left; font-size: 11px; border: 1px solid #000; }
  table.ledger td { padding: 5px 7px; border: 1px solid #999; vertical-align: middle; color: #000; }
  table.ledger tr:nth-child(even) td { background: #e8e8e8; }
  table.ledger tr:nth-child(odd) td { background: #fff; }
  .summary { margin-top: 14px; border-top: 2px solid #000; padding-top: 10px; display: flex; justify-content: flex-end; }
  .summary-box { min-width: 260px; }
  .summary-row { display: flex; justify-content: space-between; padding: 3px 0; font-size: 11px; color: #000; }
  .summary-row.total { font-weight: bold; font-size: 13px; border-top: 2px solid #000; padding-top: 6px; margin-top: 4px; }
  .footer { margin-top: 20px; border-top: 2px solid #000; padding-top: 8px; text-align: center; }
  .footer-brand { font-size: 11px; font-weight: bold; color: #000; letter-spacing: 0.3px; }
  .footer-info { font-size: 9px; color: #333; margin-top: 2px; }
</style></head>
<body>
  <div class="header">
    <div>
      <div class="shop-name">%s</div>
      <div class="shop-info">%s</div>
      <div class="shop-info">%s | %s</div>
    </div>
    <div style="text-align:right;">
      <div class="report-title">%s</div>
      <div style="font-size:10px;color:#333;">Printed: %s</div>
    </div>
  </div>
  <table class="meta-table">
    <tr><td class="label">Party:</td><td><strong>%s</strong></td>
        <td class="label">Phone:</td><td>%s</td></tr>
    <tr><td class="label">Period:</td><td><strong>%s</strong> to <strong>%s</strong></td>
        <td class="label">Entries:</td><td>%s transactions</td></tr>
  </table>
  <table class="ledger">
    <thead>%s</thead>
    <tbody>%s</tbody>
  </table>
  <div class="summary">
    <div class="summary-box">
      <div class="summary-row"><span><strong>DR:</strong> Total Debit</span><span style="font-weight:bold;">%s</span></div>
      <div class="summary-row"><span><strong>CR:</strong> Total Credit</span><span style="font-weight:bold;">%s</span></div>
      <div class="summary-row total"><span>Closing Balance:</span><span>%s</span></div>
    </div>
  </div>
  <div class="footer">
    <div class="footer-brand">SampleBooks By Example Soft</div>
    <div class="footer-info">WA: +1 555 0100 &nbsp;|&nbsp; %s &nbsp;|&nbsp; %s</div>
  </div>
</body></html>
""".formatted(
                esc(cfg.getShopName()), esc(cfg.getShopAddress()),
                esc(cfg.getShopPhone()), esc(cfg.getShopEmail()),
                reportTitle, today,
                esc(partyName), esc(partyPhone),
                from, to, String.valueOf(entryCount),
                headerRow, bodyRows,
                fmt(totalDr), fmt(totalCr), balanceText,
                esc(cfg.getShopName()), esc(cfg.getShopPhone())
        );
    }

    // ─────────────────────────────────────────────────
    //  Table colour-row cell factory
    // ─────────────────────────────────────────────────

    /**
     * Returns a TableCell that colours its text with the given hex colour.
     * Use as: col.setCellFactory(c -> colorCell("#E74C3C"));
     */
    public static <T> TableCell<T, String> colorCell(String color) {
        return new TableCell<>() {
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused by the table, so empty and blank rows must clear both text and
                // style, or an old colour shows on another row.
                if (empty || item == null || item.isEmpty()) {
                    setText(null); setStyle("");
                } else {
                    setText(item);
                    setStyle("-fx-text-fill:" + color + ";-fx-font-weight:bold;");
                }
            }
        };
    }

    // ─────────────────────────────────────────────────
    //  Tooltip helper
    // ─────────────────────────────────────────────────

    /**
     * Returns a Tooltip with a standard 300 ms show delay and the given text.
     * The text is looked up from I18n with the given fallback.
     */
    public static Tooltip tip(String key, String fallback) {
        Tooltip t = new Tooltip(I18n.getInstance().get(key, fallback));
        t.setShowDelay(Duration.millis(300));
        return t;
    }

    // ─────────────────────────────────────────────────
    //  Utility
    // ─────────────────────────────────────────────────

    public static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static String fmt(double amount) {
        return CurrencyUtil.format(amount);
    }

    /**
     * Blocks until the user dismisses it; must run on the FX thread.
     */
    public static void showError(String msg) {
        new Alert(Alert.AlertType.ERROR, msg, ButtonType.OK).showAndWait();
    }

    public static void showInfo(String msg) {
        new Alert(Alert.AlertType.INFORMATION, msg, ButtonType.OK).showAndWait();
    }

    /**
     * Current logged-in user id for audit fields.
     * @return user id, or 0 when no user is logged in
     */
    public static int userId() {
        User u = SessionManager.getInstance().getCurrentUser();
        return u != null ? u.getId() : 0;
    }

    /**
     * Formats user-attributed timestamp for table cells, e.g.
     * {@code "admin · 31/12/2024 14:35"}. Returns "—" when user is unknown.
     */
    public static String formatAuditCell(String userName, String isoTimestamp) {
        // A null or blank user gives a dash even when a timestamp exists; a timestamp that formats
        // to empty leaves just the user name.
        if (userName == null || userName.isBlank()) return "—";
        String formatted = DateFormatUtil.getInstance().formatDateTime(isoTimestamp);
        return formatted.isEmpty() ? userName : userName + " · " + formatted;
    }
}
