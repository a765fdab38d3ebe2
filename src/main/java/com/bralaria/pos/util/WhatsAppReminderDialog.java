package com.bralaria.pos.util;

import com.bralaria.pos.i18n.I18n;

import java.awt.Desktop;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.PauseTransition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * Shared WhatsApp click-to-send reminder dialog.
 *
 * <p>Provides a single editable preview text area with three actions:</p>
 * <ul>
 *   <li><b>Copy to Clipboard</b> — always works, even without a phone on file</li>
 *   <li><b>Open in WhatsApp</b> — opens the desktop app (or the web version)
 *       pre-filled with the message; without a phone on file the message is
 *       copied and WhatsApp is opened without a recipient</li>
 *   <li><b>Close</b></li>
 * </ul>
 */
public final class WhatsAppReminderDialog {

    private static final Logger LOG = Logger.getLogger(WhatsAppReminderDialog.class.getName());

    /**
     * Only static helpers are provided; the private constructor stops instances from being made.
     */
    private WhatsAppReminderDialog() { /* no instances */ }

    /**
     * Show the modal dialog.
     *
     * @param title   dialog window title; {@code null} or blank uses a default
     * @param header  one-line summary shown above the message (e.g. amount due)
     * @param message message body that will be pre-filled into WhatsApp / clipboard;
     *                may be {@code null} (treated as empty)
     * @param phone   customer phone number — any common Pakistan format accepted
     *                (03xx, +92, 0092). With {@code null} or blank, "Open in WhatsApp"
     *                copies the message and opens WhatsApp without a recipient.
     * @param owner   window to attach the modal to; may be {@code null}
     */
    public static void show(String title, String header, String message, String phone, Window owner) {
        I18n i18n = I18n.getInstance();
        Dialog<Void> dlg = new Dialog<>();
        dlg.setTitle(title == null || title.isBlank()
                ? i18n.get("reminder.title", "Send Reminder") : title);
        // The header text is cleared so the caller's header appears only in the wrapped label
        // inside the content.
        dlg.setHeaderText(null);
        dlg.setResizable(true);

        ButtonType closeBtn = new ButtonType(i18n.get("common.close", "Close"),
                ButtonBar.ButtonData.CANCEL_CLOSE);
        // Close is the only dialog-pane button; copying and opening WhatsApp sit in the content
        // area so they do not dismiss the dialog.
        dlg.getDialogPane().getButtonTypes().setAll(closeBtn);

        // ── Header strip ───────────────────────────────────────────────────
        Label hdrLbl = new Label(header == null ? "" : header);
        hdrLbl.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#1A202C;");
        hdrLbl.setWrapText(true);

        // ── Editable message area ──────────────────────────────────────────
        TextArea messageArea = new TextArea(message == null ? "" : message);
        messageArea.setWrapText(true);
        messageArea.setPrefRowCount(12);
        messageArea.setPrefColumnCount(46);
        messageArea.setStyle("-fx-font-family:'Menlo','Consolas',monospace;-fx-font-size:12px;");

        Label tip = new Label(i18n.get("reminder.tip",
                "Edit the message if needed, then copy it or open WhatsApp directly."));
        tip.setStyle("-fx-font-size:11px;-fx-text-fill:#7f8c8d;");
        tip.setWrapText(true);

        // ── Action buttons ─────────────────────────────────────────────────
        Button copyBtn = new Button(i18n.get("reminder.copy", "Copy to Clipboard"));
        copyBtn.setStyle("-fx-background-color:#1B4332;-fx-text-fill:white;-fx-font-weight:bold;"
                + "-fx-padding:8 16;-fx-background-radius:6;-fx-cursor:hand;");
        copyBtn.setOnAction(e -> {
            ClipboardContent cc = new ClipboardContent();
            cc.putString(messageArea.getText() == null ? "" : messageArea.getText());
            Clipboard.getSystemClipboard().setContent(cc);
            // Each click restarts a fresh 1.5-second timer; rapid clicks leave several timers
            // running, and the first to finish restores the label.
            copyBtn.setText(i18n.get("reminder.copied", "✓ Copied!"));
            PauseTransition pt = new PauseTransition(Duration.seconds(1.5));
            pt.setOnFinished(ev -> copyBtn.setText(
                    i18n.get("reminder.copy", "Copy to Clipboard")));
            pt.play();
        });

        Button waBtn = new Button(i18n.get("reminder.openWhatsApp", "Open in WhatsApp"));
        waBtn.setStyle("-fx-background-color:#25D366;-fx-text-fill:white;-fx-font-weight:bold;"
                + "-fx-padding:8 16;-fx-background-radius:6;-fx-cursor:hand;");
        // The WhatsApp button is always enabled:
        //   • When the phone is known: open WhatsApp with pre-filled text.
        //   • When the phone is unknown: copy the message to the clipboard and
        //     open WhatsApp without a recipient, so the operator can pick the
        //     contact and paste.
        String waNumber = normalizeWhatsAppPhone(phone);
        // A null result covers null, blank and too-short numbers; all of them take the
        // copy-and-open-without-recipient path.
        if (waNumber == null) {
            waBtn.setTooltip(new Tooltip(i18n.get("reminder.noPhoneOpen",
                    "Customer has no phone on file. Message will be copied; pick the contact in WhatsApp and paste.")));
            // The handler reads messageArea at click time, so edits made in the dialog are what
            // get copied.
            waBtn.setOnAction(e -> {
                // Copy first so paste-into-contact always works
                ClipboardContent cc = new ClipboardContent();
                cc.putString(messageArea.getText() == null ? "" : messageArea.getText());
                Clipboard.getSystemClipboard().setContent(cc);
                openWhatsAppNoPhone(i18n);
            });
        } else {
            // The text is read when clicked, not when the dialog is built, so the operator's edits
            // are sent.
            waBtn.setOnAction(e -> openWhatsApp(waNumber, messageArea.getText(), i18n));
        }

        HBox actions = new HBox(8, copyBtn, waBtn);
        actions.setAlignment(Pos.CENTER_LEFT);

        VBox content = new VBox(10, hdrLbl, messageArea, tip, actions);
        content.setPadding(new Insets(14));
        content.setPrefWidth(540);
        dlg.getDialogPane().setContent(content);

        // initOwner must run before showAndWait; calling it after the dialog is shown throws.
        if (owner != null) dlg.initOwner(owner);
        // Blocks until Close or the window is dismissed; the action buttons do not close the
        // dialog.
        dlg.showAndWait();
    }

    /**
     * Normalize a customer phone to WhatsApp's required E.164-style digits-only
     * format. Returns null if the input is blank or has fewer than 8 digits.
     *
     * <p>Pakistan formats accepted:</p>
     * <ul>
     *   <li>{@code 03001234567}  → {@code 923001234567}</li>
     *   <li>{@code +92 300 1234567} → {@code 923001234567}</li>
     *   <li>{@code 0092300123...} → {@code 92300123...}</li>
     *   <li>Already in international digits-only form → returned as-is</li>
     * </ul>
     */
    public static String normalizeWhatsAppPhone(String phone) {
        if (phone == null) return null;
        // Every non-digit is dropped, so "+92 300-1234567" becomes "923001234567"; input with no
        // digits at all yields null.
        String digits = phone.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) return null;
        // An international "00" prefix is removed before the local check, so "00923001234567"
        // becomes "923001234567" rather than being treated as local.
        if (digits.startsWith("00")) digits = digits.substring(2);
        // Pakistan local format: leading 0 → swap to 92
        if (digits.startsWith("0") && digits.length() == 11) {
            digits = "92" + digits.substring(1);
        }
        // Require at least 8 digits (country + subscriber)
        return digits.length() >= 8 ? digits : null;
    }

    /** Try the WhatsApp desktop URL; fall back to wa.me web link. */
    private static void openWhatsApp(String phoneDigits, String text, I18n i18n) {
        // The text goes into a query string, so it is form-encoded as UTF-8; spaces become "+" and
        // line breaks become "%0A".
        String encoded = URLEncoder.encode(text == null ? "" : text, StandardCharsets.UTF_8);
        // phoneDigits needs no encoding because normalizeWhatsAppPhone returns digits only.
        URI nativeUri = URI.create("whatsapp://send?phone=" + phoneDigits + "&text=" + encoded);
        URI webUri    = URI.create("https://wa.me/" + phoneDigits + "?text=" + encoded);
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            try {
                // A successful browse returns at once, so the web link opens only when the native
                // scheme throws, not when it opens nothing.
                Desktop.getDesktop().browse(nativeUri);
                return;
            } catch (Exception nativeEx) {
                LOG.log(Level.FINE, "Native whatsapp:// failed; trying wa.me", nativeEx);
                try {
                    Desktop.getDesktop().browse(webUri);
                } catch (Exception webEx) {
                    LOG.log(Level.WARNING, "openWhatsApp failed (both native + web)", webEx);
                    new Alert(Alert.AlertType.ERROR,
                            i18n.get("reminder.openFailed",
                                    "Could not open WhatsApp. Copy the message and open WhatsApp manually.")).showAndWait();
                }
            }
        } else {
            // Without BROWSE support neither link is tried; the user is pointed to the copy button
            // instead.
            new Alert(Alert.AlertType.INFORMATION,
                    i18n.get("reminder.browserUnavailable",
                            "Cannot open browser on this system. Use Copy to Clipboard instead.")).showAndWait();
        }
    }

    /**
     * Open WhatsApp WITHOUT a recipient when no phone is on file. Tries the
     * native desktop URL (<code>whatsapp://</code>) then falls back to
     * <code>https://web.whatsapp.com</code> in the browser. The message has
     * already been copied to the clipboard before this is called, so the
     * operator can pick the correct contact and paste.
     */
    private static void openWhatsAppNoPhone(I18n i18n) {
        // Without a recipient only the bare scheme is opened; the message is not passed, because
        // it is already on the clipboard.
        URI nativeUri = URI.create("whatsapp://");
        URI webUri    = URI.create("https://web.whatsapp.com/");
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            try {
                Desktop.getDesktop().browse(nativeUri);
                return;
            } catch (Exception nativeEx) {
                LOG.log(Level.FINE, "Native whatsapp:// (no phone) failed; trying web", nativeEx);
                try {
                    Desktop.getDesktop().browse(webUri);
                } catch (Exception webEx) {
                    LOG.log(Level.WARNING, "openWhatsAppNoPhone failed (both native + web)", webEx);
                    // When both attempts fail, an information alert is shown rather than an error,
                    // since the message is still on the clipboard.
                    new Alert(Alert.AlertType.INFORMATION,
                            i18n.get("reminder.copiedNoPhone",
                                    "Message copied to clipboard. Open WhatsApp manually and paste.")).showAndWait();
                }
            }
        } else {
            // On this path the clipboard already holds the message, so the alert only tells the
            // operator to paste it by hand.
            new Alert(Alert.AlertType.INFORMATION,
                    i18n.get("reminder.copiedNoPhone",
                            "Message copied to clipboard. Open WhatsApp manually and paste.")).showAndWait();
        }
    }
}
