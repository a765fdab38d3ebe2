package com.bralaria.pos.ui.controllers;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.consent.ConsentManager;
import com.bralaria.pos.i18n.I18n;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class AdminController {

    // ── Privacy & Cloud Data ──────────────────────────────────────────────────
    @FXML private Label    privacyStatusValue;
    @FXML private Label    privacyVersionValue;
    @FXML private Label    privacyAcceptedValue;
    @FXML private CheckBox consentSyncMysql;
    @FXML private CheckBox consentEmailReports;
    @FXML private CheckBox consentCrashLogs;
    @FXML private Button   btnSavePrivacy;
    @FXML private Label    privacySaveStatus;

    @FXML private Label    backupStatus;

    // ── MySQL Sync ────────────────────────────────────────────────────────────
    /** Container for the sync controls. */
    @FXML private VBox   syncSection;

    @FXML private Spinner<Integer> syncIntervalSpinner;
    @FXML private Label            lastSyncLabel;
    @FXML private Label            syncStatus;

    // ── Print Settings ────────────────────────────────────────────────────────
    @FXML private ComboBox<String> printerCombo;
    @FXML private ComboBox<String> paperWidthCombo;
    @FXML private CheckBox         autoPrintAfterSale;
    @FXML private Spinner<Integer> printCopiesSpinner;

    // ── Walkin label / Receipt footer ────────────────────────────────────────
    @FXML private TextField walkinLabelField;
    @FXML private TextArea  receiptFooterArea;
    // ── Cloud backup sync ─────────────────────────────────────────────────────

    private void setupSyncSection() {
        if (syncSection == null) return;

        AppConfig cfg = AppConfig.getInstance();

        // Sync interval spinner
        int interval;
        // A missing or non-numeric value falls back to 60 minutes; any parsed value is then
        // clamped to the spinner's 5..1440 range, e.g. 2 becomes 5 and 3000 becomes 1440.
        try { interval = Integer.parseInt(cfg.get("backup.sync.interval", "60")); }
        catch (Exception e) { interval = 60; }
        interval = Math.max(5, Math.min(1440, interval));
        // The step is 5, but a saved value off the step, such as 62, is kept as is until the user
        // moves the spinner.
        syncIntervalSpinner.setValueFactory(
            new SpinnerValueFactory.IntegerSpinnerValueFactory(5, 1440, interval, 5));

        refreshLastSyncLabel();

        // Disable sync controls if MySQL is not configured
        boolean configured = cfg.isMysqlBackupEnabled() && !cfg.getMysqlHost().isEmpty();
        if (!configured) {
            syncStatus.setText(I18n.getInstance().get("admin.sync.notConfigured",
                "MySQL backup not configured. Use the secret backup screen to set up."));
            syncStatus.setStyle("-fx-text-fill:#e67e22;-fx-font-size:11px;");
            // Only nodes with the btn-primary style class are disabled; other controls in the
            // section stay usable.
            syncSection.lookupAll(".btn-primary").forEach(n -> n.setDisable(true));
        } else if (com.bralaria.pos.backup.MySqlSyncService.getInstance().isSyncPaused()) {
            // Sync was paused after a local DB reset — offer recovery options
            if (syncSection instanceof javafx.scene.layout.VBox vbox) {
                Button btnRestore = new Button("Restore from Cloud");
                btnRestore.setStyle(
                    "-fx-background-color:#2980B9;-fx-text-fill:white;"
                  + "-fx-font-size:11px;-fx-background-radius:6;-fx-cursor:hand;"
                  + "-fx-padding:5 12;");
                btnRestore.setOnAction(e -> showPostResetCloudChoice());
                HBox btnRow = new HBox(10);
                btnRow.setAlignment(Pos.CENTER_LEFT);
                btnRow.getChildren().add(btnRestore);
                vbox.getChildren().add(btnRow);
            }
            syncStatus.setText("SYNC PAUSED — local database was reset. "
                + "Choose: Restore from Cloud or Start Fresh.");
            syncStatus.setStyle("-fx-text-fill:#E74C3C;-fx-font-weight:bold;-fx-font-size:12px;");
        }
    }

    private void refreshLastSyncLabel() {
        String summary = com.bralaria.pos.backup.MySqlSyncService
            .getInstance().getLastSyncSummary();
        lastSyncLabel.setText(summary != null && !summary.isBlank() ? summary : "Never");
    }

    @FXML private void saveSyncInterval() {
        AppConfig cfg = AppConfig.getInstance();
        cfg.set("backup.sync.interval", String.valueOf(syncIntervalSpinner.getValue()));
        cfg.save();
        syncStatus.setText(I18n.getInstance().get("admin.sync.saved", "Sync interval saved."));
        syncStatus.setStyle("-fx-text-fill:#27ae60;-fx-font-size:12px;");
    }

    // ── Post-reset recovery choice ─────────────────────────────────────────────

    /**
     * Shows a dialog offering the user a choice after a local DB reset
     * while cloud backup exists:
     *   1. Restore from Cloud — pull cloud data back into local DB
     *   2. Fresh Start — keep local DB empty, resume cloud sync
     */
    private void showPostResetCloudChoice() {
        Alert choice = new Alert(Alert.AlertType.CONFIRMATION);
        choice.setTitle("Cloud Sync — Action Required");
        choice.setHeaderText("Local database has been reset.\n"
            + "Cloud backup still has your data.");
        choice.setContentText(
            "Cloud sync is PAUSED to protect your cloud data.\n\n"
          + "Choose an action:\n\n"
          + "  RESTORE — Download data from cloud backup\n"
          + "  (Recommended: restores all your sales, inventory, customers)\n\n"
          + "  FRESH START — Keep local empty and resume sync\n"
          + "  (Warning: cloud data will be overwritten with empty database on next sync)\n\n"
          + "  CANCEL — Keep sync paused, decide later");

        ButtonType btnRestore = new ButtonType("Restore from Cloud");
        ButtonType btnFresh   = new ButtonType("Fresh Start");
        choice.getButtonTypes().setAll(btnRestore, btnFresh, ButtonType.CANCEL);

        choice.showAndWait().ifPresent(btn -> {
            if (btn == btnRestore) {
                // Restore from cloud
                backupStatus.setStyle("-fx-text-fill:#2980b9;");
                backupStatus.setText("Restoring from cloud backup...");
                // Restore runs off the FX thread because it talks to the MySQL server; every label
                // update goes back through Platform.runLater, since touching backupStatus from
                // this thread is not allowed in JavaFX.
                Thread t = new Thread(() -> {
                    try {
                        com.bralaria.pos.backup.MySqlSyncService.getInstance()
                            .restoreFromMysql(null);
                        // Sync resumes only after restoreFromMysql returns without throwing; if it
                        // throws, the catch leaves sync paused, so a failed restore can never let
                        // the empty local database overwrite the cloud copy.
                        com.bralaria.pos.backup.MySqlSyncService.getInstance().resumeSync();
                        Platform.runLater(() -> {
                            backupStatus.setStyle("-fx-text-fill:#27ae60;");
                            backupStatus.setText("Restored from cloud! Please restart the app.");
                        });
                    } catch (Exception ex) {
                        Platform.runLater(() -> {
                            backupStatus.setStyle("-fx-text-fill:#e74c3c;");
                            backupStatus.setText("Restore failed: " + ex.getMessage()
                                + ". Sync still paused.");
                        });
                    }
                }, "cloud-restore");
                // Daemon threads do not keep the JVM alive, so closing the app mid-restore ends
                // the restore without waiting for it.
                t.setDaemon(true);
                t.start();

            } else if (btn == btnFresh) {
                // Fresh start — just resume sync, cloud data will be replaced
                Alert confirm2 = new Alert(Alert.AlertType.WARNING,
                    "This will erase your cloud backup on next sync.\n\n"
                  + "Are you absolutely sure?",
                    ButtonType.YES, ButtonType.NO);
                confirm2.setTitle("Confirm Fresh Start");
                confirm2.showAndWait().ifPresent(b2 -> {
                    if (b2 == ButtonType.YES) {
                        // Fresh Start needs two confirmations: resumeSync runs only on YES in this
                        // second dialog, because the next sync replaces the cloud data with the
                        // empty local database.
                        com.bralaria.pos.backup.MySqlSyncService.getInstance().resumeSync();
                        backupStatus.setStyle("-fx-text-fill:#27ae60;");
                        backupStatus.setText("Fresh start confirmed. Cloud will sync on next cycle. Please restart.");
                    } else {
                        // User changed mind — stay paused
                        backupStatus.setStyle("-fx-text-fill:#e67e22;");
                        backupStatus.setText("Sync still paused. Go to Backup tab to choose action.");
                    }
                });
            } else {
                // Cancel — sync remains paused
                backupStatus.setStyle("-fx-text-fill:#e67e22;");
                backupStatus.setText("Sync paused. Go to Backup tab to restore from cloud or start fresh.");
            }
        });
    }

    /**
     * Deletes all cloud data (drops the MySQL schema).
     * Requires the user to type the shop code to confirm.
     * Does NOT touch local data.
     */
    @FXML private void deleteCloudData() {
        if (!com.bralaria.pos.config.AppConfig.getInstance().isMysqlBackupEnabled()
                || com.bralaria.pos.config.AppConfig.getInstance().getMysqlHost().isEmpty()) {
            syncStatus.setText("MySQL backup is not configured.");
            syncStatus.setStyle("-fx-text-fill:#e74c3c;");
            return;
        }

        String schema = com.bralaria.pos.config.AppConfig.getInstance()
            .getMysqlSchemaName();

        Alert warn = new Alert(Alert.AlertType.WARNING);
        warn.setTitle("Delete Cloud Data");
        warn.setHeaderText("Permanently delete ALL cloud data?");
        warn.setContentText(
            "This will DROP the entire MySQL database:\n" + schema + "\n\n"
          + "All cloud-backed data will be permanently lost.\n"
          + "Local data is NOT affected.\n\n"
          + "This CANNOT be undone.");
        warn.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        ((Button) warn.getDialogPane().lookupButton(ButtonType.OK)).setText("Delete Cloud Data");

        // Deletion needs two steps: OK on the warning, then the shop code typed back. Closing
        // either dialog or picking Cancel ends the flow with nothing deleted.
        warn.showAndWait().filter(b -> b == ButtonType.OK).ifPresent(b -> {
            // Require shop code confirmation
            TextInputDialog td = new TextInputDialog();
            td.setTitle("Confirm Cloud Deletion");
            td.setHeaderText("Type the shop code to confirm: "
                + com.bralaria.pos.config.AppConfig.getInstance()
                    .get("backup.mysql.shop.code", "SHOP0001"));
            td.setContentText("Shop Code:");

            // An empty Optional, from Cancel or closing the dialog, skips the whole block, so no
            // status message is shown in that case.
            td.showAndWait().ifPresent(code -> {
                String expected = com.bralaria.pos.config.AppConfig.getInstance()
                    .get("backup.mysql.shop.code", "SHOP0001");
                // The match ignores case and surrounding spaces, so " shop0001 " matches
                // "SHOP0001". The expected code is read again here rather than reused from the
                // header text, so both read the same config key.
                if (!expected.equalsIgnoreCase(code.trim())) {
                    syncStatus.setStyle("-fx-text-fill:#e74c3c;");
                    syncStatus.setText("Deletion cancelled — shop code did not match.");
                    return;
                }

                syncStatus.setStyle("-fx-text-fill:#2980b9;");
                syncStatus.setText("Deleting cloud data...");
                Thread t = new Thread(() -> {
                    com.bralaria.pos.backup.MySqlSyncService.SyncResult result =
                        com.bralaria.pos.backup.MySqlSyncService.getInstance()
                            .deleteCloudData(null);
                    Platform.runLater(() -> {
                        if (result.success()) {
                            syncStatus.setStyle("-fx-text-fill:#27ae60;");
                            // schema was captured before the dialogs, so the message names the
                            // schema shown in the warning even if the config changes meanwhile.
                            syncStatus.setText("Cloud data deleted: " + schema);
                        } else {
                            syncStatus.setStyle("-fx-text-fill:#e74c3c;");
                            syncStatus.setText("Deletion failed: " + result.errorMessage());
                        }
                    });
                }, "cloud-delete");
                t.setDaemon(true);
                t.start();
            });
        });
    }

    @FXML private void syncNow() {
        com.bralaria.pos.backup.MySqlSyncService svc =
            com.bralaria.pos.backup.MySqlSyncService.getInstance();

        // This check only keeps the button from starting a second sync while one is running; the
        // check is not atomic with syncAll, so two quick clicks can both pass.
        if (svc.isSyncing()) {
            syncStatus.setText(I18n.getInstance().get("admin.sync.inProgress",
                "Sync already in progress..."));
            syncStatus.setStyle("-fx-text-fill:#e67e22;-fx-font-size:12px;");
            return;
        }

        // Consent gate: cloud sync transmits business data to the configured
        // MySQL server, so explicit consent is required before syncing.
        if (!com.bralaria.pos.consent.ConsentManager.getInstance().canSyncMysql()) {
            if (!promptForSyncConsent()) {
                syncStatus.setText(I18n.getInstance().get("admin.sync.consentDeclined",
                    "Sync cancelled — consent was declined."));
                syncStatus.setStyle("-fx-text-fill:#e67e22;-fx-font-size:12px;");
                return;
            }
            // Consent from the prompt is saved right away, so later Sync Now clicks skip the
            // prompt until consent is revoked in the Privacy tab.
            com.bralaria.pos.consent.ConsentManager.getInstance()
                .setSyncMysqlConsent(true);
        }

        syncStatus.setText(I18n.getInstance().get("admin.sync.starting", "Syncing..."));
        syncStatus.setStyle("-fx-text-fill:#2980b9;-fx-font-size:12px;");

        Thread t = new Thread(() -> {
            com.bralaria.pos.backup.MySqlSyncService.SyncResult result =
                com.bralaria.pos.backup.MySqlSyncService.getInstance().syncAll(null);
            Platform.runLater(() -> {
                // The last-sync label is refreshed on both success and failure, since the service
                // may record a summary either way.
                refreshLastSyncLabel();
                if (result.success()) {
                    syncStatus.setText(I18n.getInstance().get("admin.sync.done",
                        "Sync completed successfully.")
                        + " (" + result.recordsSynced() + " rows)");
                    syncStatus.setStyle("-fx-text-fill:#27ae60;-fx-font-size:12px;");
                } else {
                    syncStatus.setText(I18n.getInstance().get("admin.sync.failed",
                        "Sync failed.") + " " + result.errorMessage());
                    syncStatus.setStyle("-fx-text-fill:#e74c3c;-fx-font-size:12px;");
                }
            });
        }, "mysql-sync-admin");
        t.setDaemon(true);
        t.start();
    }

    // ── Privacy & Cloud Data ─────────────────────────────────────────────────

    private void setupPrivacyTab() {
        // Only consentSyncMysql is checked; the other privacy fields are assumed to be wired
        // whenever it is.
        if (consentSyncMysql == null) return; // FXML field not wired
        refreshPrivacyTab();
    }

    private void refreshPrivacyTab() {
        ConsentManager cm = ConsentManager.getInstance();
        I18n i18n = I18n.getInstance();

        boolean accepted = cm.isAccepted();
        if (accepted) {
            privacyStatusValue.setText(i18n.get("admin.privacy.statusAccepted", "Accepted"));
            privacyStatusValue.setStyle("-fx-font-weight:bold;-fx-text-fill:#27ae60;");
        } else {
            privacyStatusValue.setText(i18n.get("admin.privacy.statusNotAccepted", "Not accepted"));
            privacyStatusValue.setStyle("-fx-font-weight:bold;-fx-text-fill:#e74c3c;");
        }
        // The "current: 1.0" text is fixed here and is not compared with the accepted version.
        privacyVersionValue.setText(cm.acceptedVersion().isEmpty() ? "—"
            : cm.acceptedVersion() + "  (current: 1.0)");
        privacyAcceptedValue.setText(cm.acceptedAt().isEmpty() ? "—" : cm.acceptedAt());

        // Optional-consent checkboxes: enabled only when EULA has been accepted.
        // (You can't grant a cloud-sync consent before agreeing to the EULA.)
        AppConfig cfg = AppConfig.getInstance();
        // Only the exact string "true" counts as consent; a missing key or any other value leaves
        // the box unchecked.
        consentSyncMysql.setSelected("true".equals(cfg.get("consent.sync.mysql")));
        consentEmailReports.setSelected("true".equals(cfg.get("consent.email.reports")));
        consentCrashLogs.setSelected("true".equals(cfg.get("consent.crash.logs")));

        // Unchecking consents is also blocked until the EULA is accepted, so after a revoke the
        // saved consents stay as they are until acceptance.
        boolean enabled = accepted;
        consentSyncMysql.setDisable(!enabled);
        consentEmailReports.setDisable(!enabled);
        consentCrashLogs.setDisable(!enabled);
        btnSavePrivacy.setDisable(!enabled);
        privacySaveStatus.setText("");
    }

    @FXML private void viewEula() {
        I18n i18n = I18n.getInstance();
        String text = ConsentManager.getInstance().loadLicenseText();
        // An empty license text still opens the dialog, with a notice in place of the agreement.
        if (text.isEmpty()) {
            text = "(EULA text resource is missing — please reinstall.)";
        }
        TextArea area = new TextArea(text);
        area.setEditable(false);
        area.setWrapText(true);
        area.setStyle("-fx-font-family:'Monospaced','Courier New';-fx-font-size:11px;");
        area.setPrefSize(680, 520);

        Alert dlg = new Alert(Alert.AlertType.INFORMATION);
        dlg.setTitle(i18n.get("admin.privacy.eulaDialogTitle", "End-User License Agreement"));
        dlg.setHeaderText(i18n.get("admin.privacy.eulaDialogHeader",
            "BillKaro Retail Shop Management System"));
        dlg.getDialogPane().setContent(area);
        dlg.getDialogPane().setPrefSize(720, 600);
        dlg.setResizable(true);
        dlg.showAndWait();
    }

    @FXML private void savePrivacySettings() {
        ConsentManager cm = ConsentManager.getInstance();
        // All three consents are written from the checkboxes at once, so saving also records any
        // box the user left untouched.
        cm.setSyncMysqlConsent(consentSyncMysql.isSelected());
        cm.setEmailReportsConsent(consentEmailReports.isSelected());
        cm.setCrashLogsConsent(consentCrashLogs.isSelected());
        privacySaveStatus.setText(I18n.getInstance().get("admin.privacy.saved",
            "Privacy settings saved."));
        privacySaveStatus.setStyle("-fx-text-fill:#27ae60;-fx-font-size:12px;");
    }

    @FXML private void revokeEulaAcceptance() {
        I18n i18n = I18n.getInstance();
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
            i18n.get("admin.privacy.revokeConfirm",
                "Revoke EULA acceptance? You will be re-prompted to accept the terms on the next launch. "
              + "Until then, all data-egress features will remain disabled."),
            ButtonType.YES, ButtonType.NO);
        confirm.setTitle(i18n.get("admin.privacy.revokeTitle", "Revoke EULA Acceptance"));
        confirm.setHeaderText(null);
        confirm.showAndWait().ifPresent(btn -> {
            if (btn == ButtonType.YES) {
                // refreshPrivacyTab runs after the revoke so the checkboxes and Save button turn
                // disabled at once; it clears privacySaveStatus, so the revoke message must be set
                // after it.
                ConsentManager.getInstance().revokeEulaAcceptance();
                refreshPrivacyTab();
                privacySaveStatus.setText(i18n.get("admin.privacy.revoked",
                    "EULA acceptance revoked. You will be prompted on next launch."));
                privacySaveStatus.setStyle("-fx-text-fill:#e67e22;-fx-font-size:12px;");
            }
        });
    }

    /** Show the sync-consent confirm dialog. Returns true only if the user clicks Yes. */
    private boolean promptForSyncConsent() {
        I18n i18n = I18n.getInstance();
        Alert a = new Alert(Alert.AlertType.CONFIRMATION,
            i18n.get("admin.consent.sync.message",
                "Enabling cloud sync will transmit your business data — including sales, customers, "
              + "suppliers, and ledger records — to the configured MySQL server. "
              + "By continuing, you consent to this data transmission. "
              + "You can revoke consent at any time in Admin → Privacy."),
            ButtonType.YES, ButtonType.NO);
        a.setTitle(i18n.get("admin.consent.title", "Consent Required"));
        a.setHeaderText(i18n.get("admin.consent.sync.header",
            "Do you consent to cloud data transmission?"));
        // Closing the dialog counts as No, because the empty Optional fails isPresent.
        return a.showAndWait().filter(b -> b == ButtonType.YES).isPresent();
    }

    /** Show the email-consent confirm dialog. Returns true only if the user clicks Yes. */
    private boolean promptForEmailConsent() {
        I18n i18n = I18n.getInstance();
        Alert a = new Alert(Alert.AlertType.CONFIRMATION,
            i18n.get("admin.consent.email.message",
                "Enabling email reports will allow BillKaro to send daily / monthly summaries "
              + "of your business activity to the configured recipient address. "
              + "By continuing, you consent to this email transmission. "
              + "You can revoke consent at any time in Admin → Privacy."),
            ButtonType.YES, ButtonType.NO);
        a.setTitle(i18n.get("admin.consent.title", "Consent Required"));
        a.setHeaderText(i18n.get("admin.consent.email.header",
            "Do you consent to email transmission?"));
        return a.showAndWait().filter(b -> b == ButtonType.YES).isPresent();
    }

    // ── Print Settings ────────────────────────────────────────────────────────

    private void setupPrintSettingsTab() {
        if (printerCombo == null) return; // FXML not wired

        AppConfig cfg = AppConfig.getInstance();

        // Load available printers
        refreshPrinters();

        // Restore saved printer
        String saved = cfg.get("printer.default.name", "");
        // A saved printer name is set even if refreshPrinters did not list it, so a printer that
        // is offline still shows as chosen.
        if (!saved.isEmpty()) printerCombo.setValue(saved);

        // Paper width options
        paperWidthCombo.getItems().addAll("80mm (Standard)", "58mm (Compact)");
        // Any stored width other than "58" shows as 80mm, including unknown values.
        String width = cfg.get("printer.paper.width", "80");
        paperWidthCombo.setValue("58".equals(width) ? "58mm (Compact)" : "80mm (Standard)");

        // Auto-print toggle
        autoPrintAfterSale.setSelected("true".equals(cfg.get("printer.auto.after.sale", "false")));

        // Copies spinner
        int copies;
        try { copies = Integer.parseInt(cfg.get("printer.copies", "1")); }
        catch (Exception e) { copies = 1; }
        // Copies are clamped to 1..5 to match the spinner; a non-numeric value becomes 1.
        copies = Math.max(1, Math.min(5, copies));
        printCopiesSpinner.setValueFactory(
            new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 5, copies));

        // Walkin label
        if (walkinLabelField != null) walkinLabelField.setText(cfg.get("pos.walkin.label", "Walk-in"));

        // Receipt footer
        receiptFooterArea.setText(cfg.get("printer.receipt.footer", ""));

        // ── Label Printer card ─────────────────────────────────────────────────
        setupLabelPrinterCard();

        // ── Printer calibration panel ──────────────────────────────────────────
        setupCalibrationPanel();
    }

    // ── Printer Calibration ───────────────────────────────────────────────────

    private static final java.util.Map<String, double[]> CALIBRATION_PRESETS =
            new java.util.LinkedHashMap<>();
    private static final String PRESET_ASYMMETRIC =
            "80mm Asymmetric (72mm, left-aligned)";
    /**
     * Set to true while code changes calibration controls, so their listeners can tell program
     * changes from user edits.
     */
    private boolean calibrationSuppressListeners = false;
    static {
        CALIBRATION_PRESETS.put("80mm Conservative (64mm, centered)", new double[]{64, 0});
        CALIBRATION_PRESETS.put("80mm Standard (72mm, centered)",      new double[]{72, 0});
        CALIBRATION_PRESETS.put("80mm Wide (76mm, centered)",          new double[]{76, 0});
        // This preset has the same numbers as the 72mm centered one; only its name tells them
        // apart.
        CALIBRATION_PRESETS.put(PRESET_ASYMMETRIC,                     new double[]{72, 0});
        CALIBRATION_PRESETS.put("58mm Conservative (46mm, centered)",  new double[]{46, 0});
        CALIBRATION_PRESETS.put("58mm Standard (50mm, centered)",      new double[]{50, 0});
        // Custom uses -1 in both slots to mark that there are no preset values to apply.
        CALIBRATION_PRESETS.put("Custom",                              new double[]{-1, -1});
    }

    private static final String[] LANGS       = {"en", "sd", "ur"};
    /**
     * LANG_HEADERS is index-aligned with LANGS, so both arrays must keep the same order and
     * length.
     */
    private static final String[] LANG_HEADERS = {"English", "سنڌي", "اردو"};
}
