package com.bralaria.pos.ui.controllers;

import com.bralaria.pos.app.MainApp;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.dao.DatabaseManager;
import com.bralaria.pos.email.EmailService;
import com.bralaria.pos.i18n.I18n;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;

/**
 * Admin screen controller: branding, email report settings,
 * reminder templates and backup handling.
 */
public class AdminController {

    // ── Branding tab ─────────────────────────────────────────────────────────
    @FXML private TextField   brandShopName, brandShopAddress, brandShopPhone, brandShopEmail;
    @FXML private ColorPicker brandPrimaryColor, brandAccentColor, brandTableSelectionColor;
    @FXML private Label       brandingSaved;
    // Logo upload
    @FXML private ImageView   brandLogoPreview;
    @FXML private Label       brandLogoHint;
    @FXML private Button      btnRemoveLogo;

    // ── Email Reports tab ────────────────────────────────────────────────────
    @FXML private CheckBox   emailEnabled, dailyEnabled, monthlyEnabled;
    @FXML private TextField  emailRecipient, emailCc;
    @FXML private Label      emailSaveStatus;
    @FXML private ComboBox<String> emailReportLang;
    // Own hour/minute/AM-PM time picker
    @FXML private ComboBox<String> cboDailyHour, cboDailyMinute, cboDailyMeridiem;
    // Stock Alert Email
    @FXML private TextField  stockAlertTo, stockAlertCc;

    // ── Reminder Templates tab ───────────────────────────────────────────────
    @FXML private TextArea reminderTemplate;
    @FXML private TextArea instRemOverdueTemplate;
    @FXML private TextArea instRemUpcomingTemplate;
    @FXML private Label    instReminderSaveStatus;
    @FXML private Label    reminderSaveStatus;

    // ── Backup tab ───────────────────────────────────────────────────────────
    @FXML private Label backupStatus;

    // ═════════════════════════════════════════════════════════════════════════
    // SHOP IDENTITY TAB — helpers
    // ═════════════════════════════════════════════════════════════════════════

    private void loadBrandLogoPreview() {
        java.nio.file.Path logoPath = com.bralaria.pos.config.AppConfig
                .getInstance().getAppDataPath().resolve("assets").resolve("logo.png");
        if (java.nio.file.Files.exists(logoPath)) {
            try {
                brandLogoPreview.setImage(new javafx.scene.image.Image(logoPath.toUri().toString()));
                brandLogoHint.setText("Logo loaded — " + logoPath.getFileName());
                btnRemoveLogo.setDisable(false);
            } catch (Exception e) {
                brandLogoPreview.setImage(null);
                brandLogoHint.setText("JPG, PNG, GIF, BMP — shown above shop name in sidebar");
                btnRemoveLogo.setDisable(true);
            }
        } else {
            brandLogoPreview.setImage(null);
            brandLogoHint.setText("JPG, PNG, GIF, BMP — shown above shop name in sidebar");
            btnRemoveLogo.setDisable(true);
        }
    }

    @FXML private void browseLogo() {
        javafx.stage.FileChooser fc = new javafx.stage.FileChooser();
        fc.setTitle("Select Shop Logo");
        fc.getExtensionFilters().add(
            new javafx.stage.FileChooser.ExtensionFilter("Image Files",
                "*.png", "*.jpg", "*.jpeg", "*.gif", "*.bmp", "*.webp"));
        java.io.File chosen = fc.showOpenDialog(brandLogoPreview.getScene().getWindow());
        if (chosen == null) return;
        // The size check runs before anything is copied, so an oversized file leaves the existing
        // logo untouched. The limit is 5 × 1024 × 1024 = 5,242,880 bytes.
        if (chosen.length() > 5 * 1024 * 1024) {
            brandingSaved.setText("File too large (max 5 MB).");
            brandingSaved.setStyle("-fx-text-fill:#e74c3c;");
            return;
        }
        try {
            java.nio.file.Path assetsDir = com.bralaria.pos.config.AppConfig
                    .getInstance().getAppDataPath().resolve("assets");
            java.nio.file.Files.createDirectories(assetsDir);
            // Every chosen image is stored under the fixed name logo.png whatever its real format,
            // because that is the only path the preview and removal code look at.
            java.nio.file.Path dest = assetsDir.resolve("logo.png");
            // REPLACE_EXISTING lets a new upload overwrite the previous logo; without it, the copy
            // fails once a logo exists.
            java.nio.file.Files.copy(chosen.toPath(), dest,
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            brandLogoPreview.setImage(new javafx.scene.image.Image(dest.toUri().toString()));
            brandLogoHint.setText("Logo saved — " + chosen.getName());
            btnRemoveLogo.setDisable(false);
            brandingSaved.setText("Logo uploaded! Sidebar updated.");
            brandingSaved.setStyle("-fx-text-fill:#27ae60;");
            // The sidebar lives in another controller, so it has to be told to reload the file it
            // has just had replaced.
            refreshSidebarLogo();
        } catch (Exception e) {
            brandingSaved.setText("Logo upload failed: " + e.getMessage());
            brandingSaved.setStyle("-fx-text-fill:#e74c3c;");
        }
    }

    @FXML private void removeLogo() {
        java.nio.file.Path logoPath = com.bralaria.pos.config.AppConfig
                .getInstance().getAppDataPath().resolve("assets").resolve("logo.png");
        try {
            java.nio.file.Files.deleteIfExists(logoPath);
            brandLogoPreview.setImage(null);
            brandLogoHint.setText("JPG, PNG, GIF, BMP — shown above shop name in sidebar");
            btnRemoveLogo.setDisable(true);
            brandingSaved.setText("Logo removed.");
            brandingSaved.setStyle("-fx-text-fill:#27ae60;");
            refreshSidebarLogo();
        } catch (Exception e) {
            brandingSaved.setText("Could not remove logo: " + e.getMessage());
            brandingSaved.setStyle("-fx-text-fill:#e74c3c;");
        }
    }

    private void refreshSidebarLogo() {
        // The session stores the main layout as a plain Object. When it is absent or of another
        // type, the sidebar refresh is skipped without error.
        Object mlcObj = com.bralaria.pos.app.SessionManager.getInstance().getMainLayoutController();
        if (mlcObj instanceof MainLayoutController mlc) mlc.refreshLogo();
    }

    @FXML private void saveBranding() {
        AppConfig cfg = AppConfig.getInstance();
        cfg.set("shop.name",                  brandShopName.getText().trim());
        cfg.set("shop.address",               brandShopAddress.getText().trim());
        cfg.set("shop.phone",                 brandShopPhone.getText().trim());
        cfg.set("shop.email",                 brandShopEmail.getText().trim());
        cfg.set("app.primary.color",          colorToHex(brandPrimaryColor.getValue()));
        cfg.set("app.accent.color",           colorToHex(brandAccentColor.getValue()));
        cfg.set("app.table.selection.color",  colorToHex(brandTableSelectionColor.getValue()));
        // The config is saved before the styles are reloaded, so the reload and the sidebar both
        // pick up the new colours.
        cfg.save();
        MainApp.reloadDynamicStyles();
        Object mlcObj = com.bralaria.pos.app.SessionManager.getInstance().getMainLayoutController();
        if (mlcObj instanceof MainLayoutController mlc) mlc.refreshSidebarColor();
        brandingSaved.setText("Theme applied!");
        brandingSaved.setStyle("-fx-text-fill:#27ae60;");
    }

    @FXML private void resetBrandingColors() {
        // These defaults must match the ones used by the individual reset handlers below. Primary
        // and table selection share the same colour.
        brandPrimaryColor.setValue(hexToColor("#1B4332"));
        brandAccentColor.setValue(hexToColor("#27AE60"));
        brandTableSelectionColor.setValue(hexToColor("#1B4332"));
    }

    @FXML private void resetPrimaryColor() {
        brandPrimaryColor.setValue(hexToColor("#1B4332"));
    }

    @FXML private void resetAccentColor() {
        brandAccentColor.setValue(hexToColor("#27AE60"));
    }

    @FXML private void resetTableSelectionColor() {
        brandTableSelectionColor.setValue(hexToColor("#1B4332"));
    }

    // ── Email Reports ────────────────────────────────────────────────────────

    private void setupEmailTab() {
        AppConfig cfg = AppConfig.getInstance();
        DatabaseManager db = DatabaseManager.getInstance();

        // Only the exact string "true" counts as enabled. A missing or differently cased value
        // reads as off.
        emailEnabled.setSelected("true".equals(cfg.get("email_enabled")));
        emailRecipient.setText(cfg.get("email_recipient"));
        String cc = db.getSetting("email_cc");
        emailCc.setText(cc != null ? cc : "");
        dailyEnabled.setSelected("true".equals(cfg.get("email_daily_enabled")));
        monthlyEnabled.setSelected("true".equals(cfg.get("email_monthly_enabled")));

        // Stock alert email fields
        String saTo = db.getSetting("stock_alert_to");
        String saCc = db.getSetting("stock_alert_cc");
        stockAlertTo.setText(saTo != null ? saTo : "");
        stockAlertCc.setText(saCc != null ? saCc : "");

        // Report language picker
        emailReportLang.getItems().setAll("English", "سنڌي (Sindhi)", "اردو (Urdu)");
        String lang = cfg.get("email.report.language", "en");
        emailReportLang.setValue(switch (lang) {
            case "sd" -> "سنڌي (Sindhi)";
            case "ur" -> "اردو (Urdu)";
            default   -> "English";
        });

        // Hour (1–12), Minute (00/15/30/45), AM-PM — read back from stored 24h value
        cboDailyHour.getItems().setAll("1","2","3","4","5","6","7","8","9","10","11","12");
        cboDailyMinute.getItems().setAll("00","15","30","45");
        cboDailyMeridiem.getItems().setAll("AM","PM");

        // The daily time is stored in 24-hour form and only converted to 12-hour parts for
        // display.
        int[] parts = fromStored24h(cfg.get("email_daily_time", "18:00"));
        cboDailyHour.setValue(String.valueOf(parts[0]));
        cboDailyMinute.setValue(String.format("%02d", parts[1]));
        cboDailyMeridiem.setValue(parts[2] == 1 ? "PM" : "AM");
    }

    /** Converts stored 24h "HH:MM" into {12h hour, 15-step minute, 0/1 meridiem}. */
    static int[] fromStored24h(String hhmm) {
        // Any malformed input lands in the catch and yields 6:00 PM, which matches the "18:00"
        // default used by the callers. This covers null, a missing colon, non-numeric parts and
        // out-of-range values.
        try {
            String[] p = hhmm.split(":");
            int h24 = Integer.parseInt(p[0].trim());
            int min = Integer.parseInt(p[1].trim());
            // Out-of-range hours or minutes are thrown here so they fall through to the same
            // default, rather than producing a picker value that does not exist.
            if (h24 < 0 || h24 > 23 || min < 0 || min > 59) throw new IllegalArgumentException();
            int meridiem = h24 >= 12 ? 1 : 0;          // 1 = PM
            // Hours 0 and 12 both map to 12 on the 12-hour clock. For example, "00:30" gives 12 AM
            // and "12:30" gives 12 PM.
            int h12 = h24 % 12; if (h12 == 0) h12 = 12;
            // The minute picker only offers 00/15/30/45, so stored minutes are rounded to the
            // nearest quarter. For example, 52 / 15 = 3.47, which rounds to 3 and gives 45.
            int snapped = Math.round(min / 15f) * 15;  // snap to nearest 15
            // Minutes from 53 to 59 round up to 60, which has no picker entry. These are clamped
            // to 45 so the hour never rolls over; for example, "23:53" becomes 11:45 PM, not
            // midnight.
            if (snapped >= 60) snapped = 45;
            return new int[]{h12, snapped, meridiem};
        } catch (Exception ignored) { return new int[]{6, 0, 1}; } // default 6:00 PM
    }

    /** Converts {12h hour, minute, "AM"/"PM"} → stored 24h "HH:MM". */
    static String toStored24h(int hour12, int minute, String meridiem) {
        // Hour and minute are clamped rather than rejected, so this always returns a valid "HH:MM"
        // string.
        int h12 = Math.max(1, Math.min(12, hour12));
        int min = Math.max(0, Math.min(59, minute));
        // Any meridiem other than "PM" (case-insensitive), including null, is treated as AM.
        boolean pm = "PM".equalsIgnoreCase(meridiem);
        // The % 12 step maps 12 AM to 00 and 12 PM to 12. For example, 12 AM gives "00:00", 12 PM
        // gives "12:00", and 7 PM gives "19:00".
        int h24 = (h12 % 12) + (pm ? 12 : 0);
        return String.format("%02d:%02d", h24, min);
    }

    @FXML private void saveEmailSettings() {
        // Consent is only asked for when at least one report type would actually be sent. Enabling
        // the master switch alone does not trigger the prompt.
        boolean wantsEmail = emailEnabled.isSelected()
                          && (dailyEnabled.isSelected() || monthlyEnabled.isSelected());

        // Enabling email reports must be backed by an explicit consent
        if (wantsEmail && !com.bralaria.pos.consent.ConsentManager
                    .getInstance().canSendEmailReports()) {
            // A declined prompt clears all three checkboxes before returning, so nothing is saved
            // and the UI does not show reports as on.
            if (!promptForEmailConsent()) {
                // Admin declined — leave email reports disabled and reflect that in the UI
                emailEnabled.setSelected(false);
                dailyEnabled.setSelected(false);
                monthlyEnabled.setSelected(false);
                emailSaveStatus.setText(I18n.getInstance()
                        .get("admin.email.consentDeclined",
                             "Email reports remain disabled — consent was declined."));
                emailSaveStatus.setStyle("-fx-text-fill:#e67e22;");
                return;
            }
            // Consent is recorded only after the admin accepts, and before the settings are
            // written.
            com.bralaria.pos.consent.ConsentManager
                    .getInstance().setEmailReportsConsent(true);
        }

        AppConfig cfg = AppConfig.getInstance();
        // Email settings are split between two stores. The flags, recipient, language and time go
        // to AppConfig, while CC goes through DatabaseManager. The setup method reads each value
        // from the same store it is saved to.
        cfg.set("email_enabled",         emailEnabled.isSelected() ? "true" : "false");
        cfg.set("email_recipient",       emailRecipient.getText().trim());
        cfg.set("email_daily_enabled",   dailyEnabled.isSelected() ? "true" : "false");
        cfg.set("email_monthly_enabled", monthlyEnabled.isSelected() ? "true" : "false");
        DatabaseManager db = DatabaseManager.getInstance();
        db.setSetting("email_cc", emailCc.getText().trim());

        // Save report language
        String sel = emailReportLang.getValue();
        // The language code is matched on the English word inside the label, so the native-script
        // part of the label can change without affecting the match. Anything unrecognised,
        // including no selection, is stored as "en".
        String langCode = sel != null && sel.contains("Sindhi") ? "sd"
                        : sel != null && sel.contains("Urdu")   ? "ur" : "en";
        cfg.set("email.report.language", langCode);

        // Build time string from own hour/minute/AM-PM pickers
        try {
            // An empty picker makes parseInt throw. That falls back to the 18:00 default rather
            // than leaving the previous time in place.
            int hour12   = Integer.parseInt(cboDailyHour.getValue());
            int minute   = Integer.parseInt(cboDailyMinute.getValue());
            String merid = cboDailyMeridiem.getValue();
            cfg.set("email_daily_time", toStored24h(hour12, minute, merid));
        } catch (Exception ignored) {
            cfg.set("email_daily_time", "18:00");
        }
        cfg.save();
        emailSaveStatus.setText("Email settings saved.");
        emailSaveStatus.setStyle("-fx-text-fill:#27ae60;");
    }

    @FXML private void sendTestEmail() {
        // Saving first ensures the test uses what is currently on screen. This save can show the
        // consent prompt, and if consent is declined, the test still goes ahead.
        saveEmailSettings(); // save first

        AppConfig cfg = AppConfig.getInstance();
        String smtpHost = cfg.get("email_smtp_host", "");
        String smtpUser = cfg.get("email_username", "");
        // The SMTP host and username are only checked for being non-blank here. Any other delivery
        // problem surfaces as an exception on the worker thread.
        if (smtpHost.isBlank() || smtpUser.isBlank()) {
            emailSaveStatus.setText("SMTP not configured. Use Ctrl+Shift+Alt+E (Win) / Cmd+Shift+Option+E (Mac) to set up SMTP credentials.");
            emailSaveStatus.setStyle("-fx-text-fill:#e74c3c;");
            return;
        }

        emailSaveStatus.setText("Sending test email...");
        emailSaveStatus.setStyle("-fx-text-fill:#2980b9;");

        // Sending runs off the FX thread so the window stays responsive during the SMTP exchange.
        // Every label update from inside it goes through Platform.runLater.
        Thread emailThread = new Thread(() -> {
            try {
                EmailService.getInstance().sendTestDirect();
                Platform.runLater(() -> {
                    emailSaveStatus.setText("Test email sent successfully! Check your inbox (and Spam/Promotions tab).");
                    emailSaveStatus.setStyle("-fx-text-fill:#27ae60;");
                });
            } catch (Exception e) {
                // Some exceptions carry no message, so the class name is used instead. This keeps
                // the contains() checks below from hitting null.
                String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                // Error text is matched against substrings of the mail library's message, for
                // example SMTP code 535 for an auth failure. Anything unmatched is shown raw.
                if (msg.contains("535") || msg.contains("Authentication")) {
                    msg = "Authentication failed. For Gmail: use an App Password " +
                          "(myaccount.google.com → Security → App passwords).";
                } else if (msg.contains("Connection refused") || msg.contains("ConnectException")) {
                    msg = "Cannot connect to SMTP server. Check host/port and internet connection.";
                } else if (msg.contains("Recipient") || msg.contains("recipient")) {
                    msg = "Invalid recipient email address.";
                }
                String finalMsg = msg;
                Platform.runLater(() -> {
                    emailSaveStatus.setText(finalMsg);
                    emailSaveStatus.setStyle("-fx-text-fill:#e74c3c;");
                });
            }
        });
        // As a daemon thread, it does not keep the JVM alive if the app is closed while a send is
        // still in progress.
        emailThread.setDaemon(true);
        emailThread.start();
    }

    // ── Reminder Templates ───────────────────────────────────────────────────

    private void setupReminderTab() {
        // This tab's controls may be absent from the loaded layout, in which case there is nothing
        // to fill.
        if (reminderTemplate == null) return;
        String template = AppConfig.getInstance().get("khata.reminder.template",
            "Assalam o Alaikum {customer_name},\n\n" +
            "This is a friendly reminder from {shop_name}.\n\n" +
            "Your outstanding balance is Rs. {amount}.\n\n" +
            "Please arrange payment at your earliest convenience.\n\n" +
            "Thank you.\n{shop_name}\n{shop_phone}");
        reminderTemplate.setText(template);
    }

    @FXML private void saveReminderTemplate() {
        AppConfig cfg = AppConfig.getInstance();
        cfg.set("khata.reminder.template", reminderTemplate.getText());
        try {
            cfg.save();
            reminderSaveStatus.setText("Template saved successfully!");
        } catch (Exception e) {
            reminderSaveStatus.setText("Save failed: " + e.getMessage());
            reminderSaveStatus.setStyle("-fx-text-fill: red;");
        }
    }

    @FXML private void resetReminderTemplate() {
        reminderTemplate.setText(
            "Assalam o Alaikum {customer_name},\n\n" +
            "This is a friendly reminder from {shop_name}.\n\n" +
            "Your outstanding balance is Rs. {amount}.\n\n" +
            "Please arrange payment at your earliest convenience.\n\n" +
            "Thank you.\n{shop_name}\n{shop_phone}");
        // The default text is written to the config immediately, not just placed in the editor.
        // The status line then overwrites the save message.
        saveReminderTemplate();
        reminderSaveStatus.setText("Template reset to default!");
    }

    // ── Installment Reminder Templates ───────────────────────────────────────

    private void setupInstallmentReminderTab() {
        // The overdue editor stands in for both editors; the upcoming one is assumed to be present
        // whenever it is.
        if (instRemOverdueTemplate == null) return;
        AppConfig cfg = AppConfig.getInstance();
        instRemOverdueTemplate.setText(cfg.get("installments.reminder.overdueTemplate",
            "Assalam-o-Alaikum {customer_name},\n\n" +
            "This is a friendly reminder that *Rs {overdue_amount}* is overdue on your installment plan *{plan_number}*.\n\n" +
            "Next due date: *{next_due_date}*  (Installment #{next_seq}, Rs {next_due_amount})\n\n" +
            "Plan total: Rs {total}  ·  Paid: Rs {paid}  ·  Remaining: *Rs {remaining}*\n\n" +
            "Please clear it at your earliest convenience. Thank you!\n\n" +
            "{shop_name}\n{shop_phone}"));
        instRemUpcomingTemplate.setText(cfg.get("installments.reminder.upcomingTemplate",
            "Assalam-o-Alaikum {customer_name},\n\n" +
            "This is a friendly reminder that your next installment on plan *{plan_number}* is due on *{next_due_date}*.\n\n" +
            "Amount: *Rs {next_due_amount}*  (Installment #{next_seq} of {num_installments})\n\n" +
            "Plan total: Rs {total}  ·  Paid: Rs {paid}  ·  Remaining: *Rs {remaining}*\n\n" +
            "Please clear it at your earliest convenience. Thank you!\n\n" +
            "{shop_name}\n{shop_phone}"));
    }

    @FXML private void saveInstallmentReminderTemplate() {
        if (instRemOverdueTemplate == null) return;
        AppConfig cfg = AppConfig.getInstance();
        cfg.set("installments.reminder.overdueTemplate",  instRemOverdueTemplate.getText());
        cfg.set("installments.reminder.upcomingTemplate", instRemUpcomingTemplate.getText());
        try {
            cfg.save();
            if (instReminderSaveStatus != null) {
                instReminderSaveStatus.setText("Templates saved successfully!");
                instReminderSaveStatus.setStyle("-fx-text-fill:#27ae60;-fx-font-size:12px;");
            }
        } catch (Exception e) {
            if (instReminderSaveStatus != null) {
                instReminderSaveStatus.setText("Save failed: " + e.getMessage());
                instReminderSaveStatus.setStyle("-fx-text-fill:red;-fx-font-size:12px;");
            }
        }
    }

    @FXML private void resetInstallmentReminderTemplate() {
        if (instRemOverdueTemplate == null) return;
        instRemOverdueTemplate.setText(
            "Assalam-o-Alaikum {customer_name},\n\n" +
            "This is a friendly reminder that *Rs {overdue_amount}* is overdue on your installment plan *{plan_number}*.\n\n" +
            "Next due date: *{next_due_date}*  (Installment #{next_seq}, Rs {next_due_amount})\n\n" +
            "Plan total: Rs {total}  ·  Paid: Rs {paid}  ·  Remaining: *Rs {remaining}*\n\n" +
            "Please clear it at your earliest convenience. Thank you!\n\n" +
            "{shop_name}\n{shop_phone}");
        instRemUpcomingTemplate.setText(
            "Assalam-o-Alaikum {customer_name},\n\n" +
            "This is a friendly reminder that your next installment on plan *{plan_number}* is due on *{next_due_date}*.\n\n" +
            "Amount: *Rs {next_due_amount}*  (Installment #{next_seq} of {num_installments})\n\n" +
            "Plan total: Rs {total}  ·  Paid: Rs {paid}  ·  Remaining: *Rs {remaining}*\n\n" +
            "Please clear it at your earliest convenience. Thank you!\n\n" +
            "{shop_name}\n{shop_phone}");
        // Resetting also saves, so the defaults replace any stored custom templates straight away.
        saveInstallmentReminderTemplate();
        if (instReminderSaveStatus != null) instReminderSaveStatus.setText("Templates reset to default!");
    }

    // ── Backup ───────────────────────────────────────────────────────────────

    @FXML private void exportBackup() {
        javafx.stage.FileChooser fc = new javafx.stage.FileChooser();
        fc.setTitle("Save Backup");
        fc.getExtensionFilters().add(
            new javafx.stage.FileChooser.ExtensionFilter("SQLite DB", "*.db"));
        // Every non-alphanumeric character becomes "_" so that the shop name is usable as a file
        // name. For example, "Ali's Shop" becomes "Ali_s_Shop".
        String shopName = AppConfig.getInstance().getShopName()
            .replaceAll("[^a-zA-Z0-9]", "_");
        // An empty shop name falls back to a fixed base name for the suggested file.
        if (shopName.isBlank()) shopName = "billkaro";
        fc.setInitialFileName(shopName + "_backup");
        java.io.File dest = fc.showSaveDialog(null);
        if (dest != null) {
            try {
                // The live database file is copied byte for byte. Writes made during the copy can
                // end up in the backup.
                java.nio.file.Path src = AppConfig.getInstance().getAppDataPath()
                    .resolve("billkaro.db");
                java.nio.file.Files.copy(src, dest.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                backupStatus.setText("Backup saved to: " + dest.getName());
            } catch (Exception e) {
                backupStatus.setText("Backup failed: " + e.getMessage());
            }
        }
    }
}
