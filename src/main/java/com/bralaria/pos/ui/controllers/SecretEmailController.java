/*
 * Drives a hidden settings dialog that edits locally stored SMTP host, port, username and
 * password, plus Sent-folder retention settings, and offers a test send and a manual cleanup.
 * initialize binds the two password fields and then calls loadConfig, which fills the form
 * preferring portal_* keys over local keys and adjusts the banner and cleanup checkbox when
 * EmailService reports portal management. saveConfig writes only the local keys back through the
 * AppConfig singleton. The test and cleanup actions run EmailService work on daemon threads, hand
 * results back to the JavaFX thread with Platform.runLater, and disable their button meanwhile.
 * All user feedback goes through setStatus and appendLog.
 */
package com.bralaria.pos.ui.controllers;

import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.email.EmailService;
import com.bralaria.pos.util.IconHelper;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.stage.Stage;

/**
 * Hidden SMTP configuration tool.
 *
 * <p>Lets the owner:
 * <ul>
 *   <li>enter / update SMTP host, port, username and app password</li>
 *   <li>save SMTP credentials — password encrypted via {@code AppConfig.setEncrypted}</li>
 *   <li>send a test email through the configured SMTP</li>
 *   <li>enable or disable automatic Sent-folder cleanup</li>
 *   <li>manually purge old sent emails from the Sent folder now</li>
 * </ul>
 *
 * <p><b>Security notes:</b>
 * <ul>
 *   <li>The saved password is never shown in the password fields.</li>
 *   <li>After save, the password field is cleared immediately.</li>
 * </ul>
 */
public class SecretEmailController {

    private static final Logger LOG = Logger.getLogger(SecretEmailController.class.getName());
    /**
     * Only the time of day is stamped on each log line, so entries from different days cannot be
     * told apart.
     */
    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("HH:mm:ss");

    // ── SMTP Config fields ────────────────────────────────────────────
    @FXML private TextField     txtSmtpHost;
    @FXML private TextField     txtSmtpPort;
    @FXML private TextField     txtUsername;
    @FXML private PasswordField txtPassword;
    /**
     * Plain-text twin of txtPassword; initialize binds their text both ways, so togglePassword
     * only swaps which one is shown and never copies text.
     */
    @FXML private TextField     txtPasswordVisible;     // toggled show/hide
    @FXML private Button        togglePasswordBtn;

    // ── Cleanup fields ───────────────────────────────────────────────
    @FXML private TextField     txtRetentionDays;
    /**
     * False means the masked txtPassword is the one meant to be shown; togglePassword flips it on
     * each click.
     */
    private boolean pwVisible = false;
    @FXML private CheckBox      chkAutoCleanup;

    // ── Status + Log ──────────────────────────────────────────────────
    @FXML private Label         lblStatus;
    @FXML private Label         lblSmtpStatus;
    /**
     * applyPortalBanner sets both visible and managed on this label, so when hidden it also takes
     * no layout space.
     */
    @FXML private Label         lblPortalBanner;
    @FXML private TextArea      logArea;

    // ── Buttons ───────────────────────────────────────────────────────
    @FXML private Button        btnSave;
    @FXML private Button        btnTestEmail;
    @FXML private Button        btnCleanNow;
    @FXML private Button        btnClose;

    // ═════════════════════════════════════════════════════════════════
    // Initialisation
    // ═════════════════════════════════════════════════════════════════

    @FXML
    public void initialize() {
        // Eye-slash icon for password toggle
        togglePasswordBtn.setGraphic(IconHelper.icon("M12 7c2.8 0 5 2.2 5 5 0 .6-.1 1.3-.4 1.8l2.9 2.9c1.5-1.3 2.7-3 3.4-4.7-1.7-4.4-6-7.5-11-7.5-1.4 0-2.7.3-4 .7l2.2 2.2c.5-.3 1.2-.4 1.9-.4zM2 4.3l2.3 2.3.4.4C3.2 8.3 2 10 1 12c1.7 4.4 6 7.5 11 7.5 1.6 0 3-.3 4.4-.8l.4.4 2.9 2.9 1.3-1.3L3.3 3 2 4.3zm5.5 5.5l1.6 1.6c0 .2-.1.4-.1.6 0 1.7 1.3 3 3 3 .2 0 .4 0 .6-.1l1.6 1.6c-.7.3-1.4.5-2.2.5-2.8 0-5-2.2-5-5 0-.8.2-1.5.5-2.2zm4.3-.8l3.1 3.1V12c0-1.7-1.3-3-3-3h-.1z", 14, "#95a5a6"));

        // Sync hidden visible field bidirectionally
        txtPasswordVisible.textProperty().bindBidirectional(txtPassword.textProperty());

        // Runs after the bind, so the clear() inside loadConfig empties both password fields.
        loadConfig();
    }

    // ═════════════════════════════════════════════════════════════════
    // Load config into fields — prefer portal-saved values when present.
    // ═════════════════════════════════════════════════════════════════

    private void loadConfig() {
        AppConfig cfg = AppConfig.getInstance();
        // Portal keys take priority; fall back to the local keys.
        String portalHost = cfg.get("portal_email_smtp_host", null);
        String portalPort = cfg.get("portal_email_smtp_port", null);
        String portalUser = cfg.get("portal_email_smtp_username", null);

        // A portal value wins whenever cfg.get returns non-null for it; otherwise the local key is
        // used, with the port defaulting to "587" when neither key exists.
        String host = (portalHost != null) ? portalHost : cfg.get("email_smtp_host", "");
        String port = (portalPort != null) ? portalPort : cfg.get("email_smtp_port", "587");
        String user = (portalUser != null) ? portalUser : cfg.get("email_username", "");

        txtSmtpHost.setText(host);
        txtSmtpPort.setText(port);
        txtUsername.setText(user);
        // Through the binding this also empties txtPasswordVisible.
        txtPassword.clear();   // NEVER show saved password in any visible field
        String portalPassword = cfg.get("portal_email_smtp_password", null);
        // The saved password, portal first and then the decrypted local one, is read only to
        // choose the prompt text and is never placed in a field.
        String savedPass = (portalPassword != null)
                ? portalPassword
                : cfg.getDecrypted("email_password", "");
        if (!savedPass.isBlank()) {
            // Matches saveConfig, where a blank password field leaves the stored password as it
            // is.
            txtPassword.setPromptText("(saved — leave blank to keep)");
        } else {
            txtPassword.setPromptText("Enter app password");
        }

        txtRetentionDays.setText(cfg.get("email_retention_days", "30"));
        // Only the exact string "true" checks the box; any other value, such as "TRUE", leaves it
        // unchecked.
        chkAutoCleanup.setSelected("true".equals(cfg.get("email_retention_auto", "false")));

        // Portal banner + disable cleanup toggle under portal management
        applyPortalBanner();
        // Uses the effective host and user, which may be portal values, so the label can read
        // Configured while the local keys are empty.
        updateSmtpStatusLabel(host, user);
        appendLog("Config loaded. " + (isConfigured(host, user) ? "Local SMTP is configured." : "Local SMTP not configured yet."));
        if (EmailService.getInstance().isPortalManaged()) {
            appendLog("Portal-managed SMTP is ACTIVE — local fields are kept as fallback only.");
        }
    }

    /**
     * Shows the portal banner and locks the auto-cleanup checkbox only when
     * EmailService.isPortalManaged is true; loadConfig calls it once per load.
     */
    private void applyPortalBanner() {
        boolean managed = EmailService.getInstance().isPortalManaged();
        if (managed) {
            lblPortalBanner.setText(
                    "✓ SMTP is managed by the BillKaro web portal. "
                  + "Sent-folder cleanup runs centrally on the server. "
                  + "Local fields below are used only as a fallback.");
        }
        lblPortalBanner.setVisible(managed);
        lblPortalBanner.setManaged(managed);

        // Cleanup checkbox is disabled under portal management.
        if (managed) {
            // The checkbox keeps its loaded value while disabled, and saveConfig still writes that
            // value to email_retention_auto.
            chkAutoCleanup.setDisable(true);
            chkAutoCleanup.setTooltip(new Tooltip(
                    "Disabled — sent-folder cleanup is handled by the web portal."));
        } else {
            // Both branches reset the disable flag and tooltip, so a second call after the managed
            // state changes leaves nothing stale behind.
            chkAutoCleanup.setDisable(false);
            chkAutoCleanup.setTooltip(null);
        }
    }

    // ═════════════════════════════════════════════════════════════════
    // Save SMTP config (password encrypted via AppConfig)
    // ═════════════════════════════════════════════════════════════════

    @FXML
    private void saveConfig() {
        // Writes only the local email_* keys; portal keys are left untouched, so under portal
        // management a reload still shows the portal values.
        AppConfig cfg = AppConfig.getInstance();
        String host = txtSmtpHost.getText().trim();
        String port = txtSmtpPort.getText().trim();
        String user = txtUsername.getText().trim();
        // Not trimmed: spaces are stored as typed, but a value made only of spaces counts as blank
        // and keeps the old password.
        String pass = txtPassword.getText();

        // Example: a port of "  " trims to "" and is saved as "587"; a non-numeric port is saved
        // exactly as typed.
        if (port.isBlank()) port = "587";

        cfg.set("email_smtp_host", host);
        cfg.set("email_smtp_port", port);
        cfg.set("email_username",  user);

        // Blank means keep, so the stored email_password is never overwritten with an empty value.
        if (!pass.isBlank()) {
            // Encrypt before storing
            cfg.setEncrypted("email_password", pass);
            txtPassword.clear();              // clear immediately after store
            appendLog("Password updated and saved (AES-encrypted).");
        } else {
            appendLog("Password unchanged (kept existing).");
        }

        // Saved as typed without a numeric check; cleanSentNow parses and validates the field on
        // its own.
        cfg.set("email_retention_days", txtRetentionDays.getText().trim());
        cfg.set("email_retention_auto", chkAutoCleanup.isSelected() ? "true" : "false");
        cfg.save();

        // Uses the host and user just saved, unlike loadConfig, which prefers portal keys.
        updateSmtpStatusLabel(host, user);
        setStatus("SMTP config saved successfully.", "#27ae60");
        appendLog("Config saved — Host: " + host + "  Port: " + port + "  User: " + user);
        // The password is left out of this log line.
        LOG.info("SecretEmail: SMTP config saved by admin. Host=" + host + " Port=" + port + " User=" + user);
    }

    // ═════════════════════════════════════════════════════════════════
    // Send test email
    // ═════════════════════════════════════════════════════════════════

    @FXML
    private void sendTestEmail() {
        // The host and user read here only gate the send; sendTestDirect is called with no
        // arguments, and the password is not checked before it.
        AppConfig cfg = AppConfig.getInstance();
        // Portal keys take priority.
        String portalHost = cfg.get("portal_email_smtp_host",     null);
        String portalUser = cfg.get("portal_email_smtp_username", null);
        String host = (portalHost != null) ? portalHost : cfg.get("email_smtp_host", "");
        String user = (portalUser != null) ? portalUser : cfg.get("email_username", "");
        String recipient = cfg.get("email_recipient", "");

        if (!isConfigured(host, user)) {
            setStatus("SMTP not configured. Save host, username and password first.", "#e74c3c");
            appendLog("Test email aborted — SMTP not configured.");
            return;
        }
        if (recipient.isBlank()) {
            setStatus("Recipient email not set. Configure it in Admin Panel → Email Reports.", "#e74c3c");
            appendLog("Test email aborted — no recipient configured.");
            return;
        }

        setStatus("Sending test email to " + recipient + "…", "#2980b9");
        appendLog("Sending test email to: " + recipient);
        // Stays disabled until the worker reports back on either path, so repeated clicks cannot
        // start a second send.
        btnTestEmail.setDisable(true);

        // The send runs off the JavaFX thread to keep the dialog responsive; every UI change it
        // makes goes through Platform.runLater.
        Thread t = new Thread(() -> {
            try {
                EmailService.getInstance().sendTestDirect();
                Platform.runLater(() -> {
                    setStatus("Test email sent! Check inbox (and Spam/Promotions tab).", "#27ae60");
                    appendLog("Test email sent successfully to: " + recipient);
                    btnTestEmail.setDisable(false);
                });
            } catch (Exception e) {
                // Admin sees a friendly message; the raw message goes to the log.
                String msg = friendlyError(e.getMessage());
                Platform.runLater(() -> {
                    setStatus(msg, "#e74c3c");
                    // The on-screen log shows the raw message, while the status line shows the
                    // friendly one.
                    appendLog("Test email FAILED: " + e.getMessage());
                    btnTestEmail.setDisable(false);
                });
                LOG.warning("SecretEmail: Test email failed: " + e.getMessage());
            }
        }, "secret-email-test");
        // Daemon, so a send still in progress does not keep the JVM alive on exit.
        t.setDaemon(true);
        t.start();
    }

    // ═════════════════════════════════════════════════════════════════
    // Manual cleanup: delete old/sent messages now
    // ═════════════════════════════════════════════════════════════════

    /**
     * Deletes sent messages older than the entered retention days from the
     * Sent folder, and removes old rows from the local email queue.
     */
    @FXML
    private void cleanSentNow() {
        // Reads only the local keys, unlike sendTestEmail; with portal keys set and local ones
        // empty, cleanup aborts as not configured.
        AppConfig cfg = AppConfig.getInstance();
        String host = cfg.get("email_smtp_host", "");
        String user = cfg.get("email_username",  "");

        if (!isConfigured(host, user)) {
            setStatus("SMTP not configured. Save host, username and password first.", "#e74c3c");
            appendLog("Cleanup aborted — SMTP not configured.");
            return;
        }

        int days;
        try {
            // Uses the field's current text, not the saved email_retention_days, so an unsaved
            // value applies. Example: " 45 " parses to 45, while "4.5" or "" throws and aborts.
            days = Integer.parseInt(txtRetentionDays.getText().trim());
        } catch (NumberFormatException e) {
            setStatus("Invalid retention days — enter a number.", "#e74c3c");
            appendLog("Cleanup aborted — invalid retention days value.");
            return;
        }
        // Zero or negative values are rejected before any deletion starts.
        if (days <= 0) {
            setStatus("Retention days must be greater than 0.", "#e74c3c");
            appendLog("Cleanup aborted — retention days must be > 0.");
            return;
        }

        setStatus("Cleaning sent folder (older than " + days + " days)…", "#2980b9");
        appendLog("Starting sent folder cleanup (retention=" + days + " days)…");
        btnCleanNow.setDisable(true);

        // Both cleanups run in sequence on one worker; if the Sent-folder step throws, the local
        // queue step is skipped and the catch reports the failure.
        Thread t = new Thread(() -> {
            try {
                int deleted = EmailService.getInstance().cleanupSentFolder(days);
                int localDeleted = EmailService.getInstance().cleanupLocalQueue(days);
                Platform.runLater(() -> {
                    setStatus("Cleanup complete — " + deleted + " sent email(s) deleted.", "#27ae60");
                    appendLog("Sent folder cleanup: " + deleted + " message(s) permanently deleted.");
                    // The local count is logged only when rows were removed, and the status line
                    // reports only the Sent-folder count.
                    if (localDeleted > 0) {
                        appendLog("Local queue cleanup: " + localDeleted + " old row(s) removed.");
                    }
                    btnCleanNow.setDisable(false);
                });
            } catch (Exception e) {
                String msg = friendlyError(e.getMessage());
                Platform.runLater(() -> {
                    setStatus("Cleanup failed: " + msg, "#e74c3c");
                    appendLog("Cleanup FAILED: " + e.getMessage());
                    btnCleanNow.setDisable(false);
                });
                LOG.warning("Sent folder cleanup failed: " + e.getMessage());
            }
        }, "sent-cleanup");
        t.setDaemon(true);
        t.start();
    }

    // ═════════════════════════════════════════════════════════════════
    // Password show/hide toggle
    // ═════════════════════════════════════════════════════════════════

    @FXML
    private void togglePassword() {
        pwVisible = !pwVisible;
        if (pwVisible) {
            // setManaged mirrors setVisible so the hidden field drops out of layout and the shown
            // one takes its place.
            txtPasswordVisible.setVisible(true);
            txtPasswordVisible.setManaged(true);
            txtPassword.setVisible(false);
            txtPassword.setManaged(false);
            // Change icon to eye-open (highlighted)
            togglePasswordBtn.setGraphic(IconHelper.icon("M12 4.5C7 4.5 2.7 7.6 1 12c1.7 4.4 6 7.5 11 7.5s9.3-3.1 11-7.5c-1.7-4.4-6-7.5-11-7.5zM12 17c-2.8 0-5-2.2-5-5s2.2-5 5-5 5 2.2 5 5-2.2 5-5 5zm0-8c-1.7 0-3 1.3-3 3s1.3 3 3 3 3-1.3 3-3-1.3-3-3-3z", 14, "#3498db"));
        } else {
            txtPassword.setVisible(true);
            txtPassword.setManaged(true);
            txtPasswordVisible.setVisible(false);
            txtPasswordVisible.setManaged(false);
            // Change icon back to eye-closed
            togglePasswordBtn.setGraphic(IconHelper.icon("M12 7c2.8 0 5 2.2 5 5 0 .6-.1 1.3-.4 1.8l2.9 2.9c1.5-1.3 2.7-3 3.4-4.7-1.7-4.4-6-7.5-11-7.5-1.4 0-2.7.3-4 .7l2.2 2.2c.5-.3 1.2-.4 1.9-.4zM2 4.3l2.3 2.3.4.4C3.2 8.3 2 10 1 12c1.7 4.4 6 7.5 11 7.5 1.6 0 3-.3 4.4-.8l.4.4 2.9 2.9 1.3-1.3L3.3 3 2 4.3zm5.5 5.5l1.6 1.6c0 .2-.1.4-.1.6 0 1.7 1.3 3 3 3 .2 0 .4 0 .6-.1l1.6 1.6c-.7.3-1.4.5-2.2.5-2.8 0-5-2.2-5-5 0-.8.2-1.5.5-2.2zm4.3-.8l3.1 3.1V12c0-1.7-1.3-3-3-3h-.1z", 14, "#95a5a6"));
        }
    }

    // ═════════════════════════════════════════════════════════════════
    // Close
    // ═════════════════════════════════════════════════════════════════

    @FXML
    private void close() {
        // Closes whichever window holds the dialog, which requires btnClose to be in a scene that
        // is showing.
        Stage stage = (Stage) btnClose.getScene().getWindow();
        stage.close();
    }

    // ═════════════════════════════════════════════════════════════════
    // Helpers
    // ═════════════════════════════════════════════════════════════════

    private boolean isConfigured(String host, String user) {
        // Strings of only whitespace count as missing, so host "  " gives false; the password is
        // not part of this check.
        return host != null && !host.isBlank() && user != null && !user.isBlank();
    }

    private void updateSmtpStatusLabel(String host, String user) {
        if (isConfigured(host, user)) {
            lblSmtpStatus.setText("Configured (" + user + ")");
            lblSmtpStatus.setStyle(
                    "-fx-font-size:11px;-fx-text-fill:#27ae60;-fx-font-weight:bold;");
        } else {
            lblSmtpStatus.setText("Not configured");
            lblSmtpStatus.setStyle(
                    "-fx-font-size:11px;-fx-text-fill:#e74c3c;-fx-font-weight:bold;");
        }
    }

    /**
     * The color is pasted straight into inline CSS, so it must be a valid -fx-text-fill value such
     * as "#27ae60".
     */
    private void setStatus(String msg, String color) {
        lblStatus.setText(msg);
        lblStatus.setStyle("-fx-font-size:12px;-fx-text-fill:" + color + ";");
    }

    private void appendLog(String msg) {
        // The timestamp is taken at call time, before the deferred append, so it records when the
        // event happened.
        String line = "[" + LocalDateTime.now().format(TS) + "] " + msg;
        // Always deferred with runLater, even on the FX thread, so workers can call it; runLater
        // runs tasks in the order posted, so lines keep their call order.
        Platform.runLater(() -> {
            logArea.appendText(line + "\n");
            // Scrolling to Double.MAX_VALUE keeps the newest line in view.
            logArea.setScrollTop(Double.MAX_VALUE);  // auto-scroll to bottom
        });
    }

    /** Convert raw exception messages to admin-friendly text. */
    private String friendlyError(String raw) {
        // Checks run in order and the first match wins; a message containing both "535" and
        // "recipient" is reported as an authentication failure. Unmatched text is returned
        // unchanged.
        if (raw == null) return "Unknown error.";
        // 535 is the SMTP reply code for rejected authentication.
        if (raw.contains("535") || raw.contains("Authentication")) {
            return "Authentication failed. Use a Gmail App Password — not your login password.";
        }
        if (raw.contains("Connection refused") || raw.contains("ConnectException")) {
            return "Cannot connect to SMTP server. Check host/port and internet connection.";
        }
        if (raw.contains("Recipient") || raw.contains("recipient")) {
            return "Invalid recipient email address.";
        }
        return raw;
    }
}
