/*
 * Backs a JavaFX dialog that edits the MySQL backup settings held in the AppConfig singleton,
 * tests a connection, starts a manual sync, and replaces local data from MySQL, from a chosen .db
 * file or from another shop's .db file. Button handlers read the form or the saved config, run
 * slow work on a named daemon thread through a Task, and return results to the FX thread, where
 * setBusy, showStatus and log update the view. When a license is active, the shop code must pass
 * LicenseManager.verifyShopCode before it is saved, and after that the field is locked. Sync
 * progress comes from a 400 ms Timeline that polls MySqlSyncService.getProgress until the service
 * reports it has stopped running; close stops that timer.
 */
package com.bralaria.pos.ui.controllers;

import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.dao.DatabaseManager;
import com.bralaria.pos.licensing.LicenseManager;
import com.bralaria.pos.util.IconHelper;

import java.time.format.DateTimeFormatter;
import java.util.logging.Logger;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * MySQL Backup + Import panel for BillKaro.
 *
 * Lets the owner:
 *  1. Configure live MySQL sync (host / port / credentials / shop code)
 *  2. Trigger a manual sync right now
 *  3. Import database from an external .db file or from the MySQL backup
 *
 * Shop-code cross-check:
 *  If a license is active, the entered shop code MUST hash to the
 *  same value as the license's registered shop_hash. This stops one
 *  customer's machine from writing into another customer's cloud
 *  schema.
 */
public class SecretBackupController {

    private static final Logger          LOG = Logger.getLogger(SecretBackupController.class.getName());
    /**
     * Shared formatter for the full date-and-time stamps written to the log when the panel opens
     * and to the last-sync label after a manual sync.
     */
    private static final DateTimeFormatter DT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @FXML private TextField     txtHost;
    @FXML private TextField     txtPort;
    @FXML private TextField     txtUsername;
    @FXML private TextField     txtShopCode;
    /**
     * Masked password input. initialize binds its text both ways to txtPasswordVisible, so
     * whichever field is shown holds the value that testConnection and saveConfig read.
     */
    @FXML private PasswordField txtPassword;
    /**
     * Plain-text twin of txtPassword that togglePassword swaps in. Only one of the two is visible
     * and managed at a time.
     */
    @FXML private TextField     txtPasswordVisible;
    @FXML private Button        togglePasswordBtn;
    @FXML private CheckBox      chkEnabled;
    /**
     * Records which password field is shown. togglePassword flips it, and it starts false to match
     * the slashed-eye icon set in initialize.
     */
    private boolean pwVisible = false;

    @FXML private Label         lblStatus;
    @FXML private Label         lblLastSync;
    @FXML private Label         lblSchema;
    /**
     * Append-only activity log, written only through log(), which adds an HH:mm:ss prefix to each
     * line.
     */
    @FXML private TextArea      logArea;

    @FXML private Button        btnTestConn;
    @FXML private Button        btnSave;
    @FXML private Button        btnSyncNow;
    @FXML private Button        btnImportOnline;
    @FXML private Button        btnImportDb;
    @FXML private Button        btnClose;
    // Only visible when portal credentials are active AND a local override is set.
    @FXML private Button        btnResetToPortal;

    /** Manual "Pull from Portal" button. */
    @FXML private Button        btnPullFromPortal;

    /** Migrate a foreign shop's .db file into this install. */
    @FXML private Button        btnImportForeign;

    /**
     * Spinner that setBusy shows while any handler's background work is running.
     */
    @FXML private ProgressIndicator syncProgress;
    /**
     * Holds the progress bar and the two progress labels. Each poll tick shows it, and
     * stopProgressPolling hides it.
     */
    @FXML private HBox              syncProgressBox;
    @FXML private ProgressBar       syncProgressBar;
    @FXML private Label             lblSyncTable;
    @FXML private Label             lblSyncCount;

    /**
     * The current progress poll, or null when there is none. startProgressPolling checks its
     * RUNNING status so it never starts a second timer.
     */
    private Timeline pollTimeline;

    @FXML
    public void initialize() {
        AppConfig           cfg = AppConfig.getInstance();
        LicenseManager      lm  = LicenseManager.getInstance();

        // Populate fields from the EFFECTIVE config (local or portal-cached).
        populateFormFromEffective();
        // Never prefill the password into the visible/secret input.
        txtPassword.setText("");

        // Set up the visible password TextField.
        // It's bidirectionally linked to txtPassword so there's one source of truth.
        txtPasswordVisible.textProperty().bindBidirectional(txtPassword.textProperty());

        // Eye toggle button — starts in the hidden state (eye with slash).
        togglePasswordBtn.setGraphic(IconHelper.icon(
                "M12 7c2.8 0 5 2.2 5 5 0 .6-.1 1.3-.4 1.8l2.9 2.9c1.5-1.3 2.7-3 3.4-4.7-1.7-4.4-6-7.5-11-7.5-1.4 0-2.7.3-4 .7l2.2 2.2c.5-.3 1.2-.4 1.9-.4zM2 4.3l2.3 2.3.4.4C3.2 8.3 2 10 1 12c1.7 4.4 6 7.5 11 7.5 1.6 0 3-.3 4.4-.8l.4.4 2.9 2.9 1.3-1.3L3.3 3 2 4.3zm5.5 5.5l1.6 1.6c0 .2-.1.4-.1.6 0 1.7 1.3 3 3 3 .2 0 .4 0 .6-.1l1.6 1.6c-.7.3-1.4.5-2.2.5-2.8 0-5-2.2-5-5 0-.8.2-1.5.5-2.2zm4.3-.8l3.1 3.1V12c0-1.7-1.3-3-3-3h-.1z",
                14.0, "#95a5a6"));

        // Auto-verify shop code when an active license already matches.
        if (lm.isLicensed()
                && !cfg.isMysqlShopCodeVerified()
                && lm.verifyShopCode(cfg.getMysqlShopCode())) {
            // This runs only when a license exists, the stored code is not yet flagged verified,
            // and the stored code hashes to the license's value. The code is then re-saved through
            // the verified setter, so the lock below takes effect on this same opening.
            cfg.setMysqlShopCodeVerified(cfg.getMysqlShopCode());
            log("Shop code auto-verified against active license: " + cfg.getMysqlShopCode());
        }

        // Verified shop codes are immutable from the UI — once a license is
        // bound to a schema, letting the user overwrite the field would defeat
        // the binding.
        if (cfg.isMysqlShopCodeVerified()) {
            txtShopCode.setEditable(false);
            txtShopCode.setStyle("-fx-opacity: 0.85;");
        }

        // The listener is attached after the form is filled, so only later typing triggers it.
        // populateFormFromEffective refreshes the schema label on its own.
        txtShopCode.textProperty().addListener((o, ov, nv) -> updateSchemaLabel());

        // No sync result is available when the panel opens, so the label shows the service's own
        // summary.
        lblLastSync.setText("Last sync: " + com.bralaria.pos.backup.MySqlSyncService
            .getInstance().getLastSyncSummary());

        log("SecretBackup panel opened at " + java.time.LocalDateTime.now().format(DT));
        if (lm.isLicensed() && !cfg.isMysqlShopCodeVerified()) {
            log("⚠ Shop code is unverified — Save Config will verify it against your active license.");
        }

        // Surface the precedence state so the user knows whether Save Config
        // will create a local override.
        refreshPortalStateUi();

        // If a sync started elsewhere is still running, the panel opens in busy mode and attaches
        // to its live progress instead of allowing a second sync.
        if (com.bralaria.pos.backup.MySqlSyncService.getInstance().isSyncing()) {
            setBusy(true);
            showStatus("Sync in progress...", "#f39c12");
            startProgressPolling();
        }
    }

    // ── Test connection ───────────────────────────────────────────────────────

    @FXML
    private void testConnection() {
        // Reads the form rather than the saved config, so unsaved edits can be tested. The
        // password is taken exactly as typed, spaces included.
        String host   = txtHost.getText().trim();
        String port   = txtPort.getText().trim();
        String user   = txtUsername.getText().trim();
        String pass   = txtPassword.getText();

        // The port is not checked here; parsePort later turns a blank or non-numeric port into
        // 3306.
        if (host.isEmpty() || user.isEmpty()) {
            showStatus("Enter host and username.", "#e67e22");
            return;
        }

        // When the field is blank and no local override is set, authenticate
        // with the portal-cached password if one is available.
        final String effectivePass;
        // Example: with a blank field, no local override and a cached password present, the cached
        // value is used and the log line notes it. With an override set, the blank field is sent
        // as typed.
        boolean usedCachedPass = false;
        {
            AppConfig cfg = AppConfig.getInstance();
            if (pass.isEmpty() && !cfg.isLocalMysqlOverride()) {
                String cached = cfg.getMysqlPassword();
                if (cached != null && !cached.isEmpty()) {
                    effectivePass = cached;
                    usedCachedPass = true;
                } else {
                    effectivePass = pass;       // truly empty — let it fail naturally
                }
            } else {
                effectivePass = pass;
            }
        }

        setBusy(true);
        log("Testing connection to " + host + ":" + port
                + (usedCachedPass ? " (using portal-cached password)" : "") + " ...");

        // Opens a connection through the sync service and runs SELECT 1. try-with-resources closes
        // it, and any exception thrown here marks the task failed, so onFailed reports its
        // message.
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                try (var c = com.bralaria.pos.backup.MySqlSyncService.getInstance()
                        .openMysql(host, parsePort(port), user, effectivePass)) {
                    c.createStatement().executeQuery("SELECT 1");
                }
                return null;
            }
        };
        task.setOnSucceeded(e -> Platform.runLater(() -> {
            setBusy(false);
            log("Connection successful!");
            showStatus("Connected to " + host + ":" + port, "#2ecc71");
        }));
        task.setOnFailed(e -> Platform.runLater(() -> {
            setBusy(false);
            // Falls back to "Unknown error" when the task holds no exception.
            String msg = task.getException() != null ? task.getException().getMessage() : "Unknown error";
            log("Connection failed: " + msg);
            showStatus("Connection failed", "#e74c3c");
        }));

        // A daemon thread, so a connection attempt that hangs does not keep the JVM alive at exit.
        Thread t = new Thread(task, "mysql-test");
        t.setDaemon(true);
        t.start();
    }

    // ── Save config ───────────────────────────────────────────────────────────

    @FXML
    private void saveConfig() {
        String host = txtHost.getText().trim();
        String port = txtPort.getText().trim();
        String user = txtUsername.getText().trim();
        String pass = txtPassword.getText();
        // The shop code is trimmed and upper-cased before the check, so " ab12 " is verified and
        // saved as "AB12".
        String shop = txtShopCode.getText().trim().toUpperCase();
        AppConfig       cfg = AppConfig.getInstance();
        LicenseManager  lm  = LicenseManager.getInstance();

        // An empty host is accepted as long as backup is left disabled.
        if (host.isEmpty() && chkEnabled.isSelected()) {
            showStatus("Enter MySQL host before enabling.", "#e67e22");
            return;
        }

        // Shop-code cross-check requires an active license.
        if (lm.isLicensed()) {
            if (shop.isEmpty()) {
                showStatus("Shop code is required when a license is active.", "#e67e22");
                return;
            }
            // verifyShopCode compares the code against the license's shop hash. A mismatch returns
            // before anything is written to the config.
            if (!lm.verifyShopCode(shop)) {
                showStatus("Shop code does not match your active license.", "#e74c3c");
                log("Save refused: '" + shop + "' does not hash to the license's shop_hash.");
                return;
            }
            // Once verified against THIS license, save it via the verified setter
            // and lock the field so it can't be overwritten through the UI.
            cfg.setMysqlShopCodeVerified(shop);
            txtShopCode.setEditable(false);
            txtShopCode.setStyle("-fx-opacity: 0.85;");
        }

        // Reached with or without a license; without one, the shop code is stored without
        // verification. The password is passed exactly as typed, even when blank.
        cfg.saveMysqlConfig(host, parsePort(port), user, pass, shop, chkEnabled.isSelected());
        // The schema name is read back after saving, so it reflects the new shop code.
        log("Config saved. Schema will be: " + cfg.getMysqlSchemaName());

        // Saving over an active portal config turns it into a local override.
        if (cfg.isPortalMysqlActive()) {
            log("Local override is now active — these values will be used "
                    + "instead of portal credentials.");
        }

        showStatus("Configuration saved.", "#2ecc71");
        lblLastSync.setText("Last sync: " + com.bralaria.pos.backup.MySqlSyncService
            .getInstance().getLastSyncSummary());
        // Re-evaluated after saving, because saving over an active portal config switches
        // precedence to a local override.
        refreshPortalStateUi();
    }

    // ── Sync now ──────────────────────────────────────────────────────────────

    @FXML
    private void syncNow() {
        // A sync that is already running is not started again; the panel only attaches to its
        // progress.
        if (com.bralaria.pos.backup.MySqlSyncService.getInstance().isSyncing()) {
            showStatus("Sync already in progress...", "#f39c12");
            startProgressPolling();
            return;
        }
        setBusy(true);
        showStatus("Syncing...", "#3498db");
        log("Manual sync started at " + java.time.LocalDateTime.now().format(DT));

        // The callback fires when the sync ends. It stops polling and clears busy mode itself, so
        // both this callback and the poll tick can end busy mode. Example: 1500 rows with 2 table
        // errors shows "Synced 1500 rows (2 table errors)" in orange; with no errors the status is
        // green.
        com.bralaria.pos.backup.MySqlSyncService.getInstance()
                .triggerBackgroundSync(result -> Platform.runLater(() -> {
                    stopProgressPolling();
                    setBusy(false);
                    if (result.success()) {
                        String status = "Synced " + result.recordsSynced() + " rows"
                                + (result.hasTableErrors()
                                ? " (" + result.errors().size() + " table errors)" : "");
                        showStatus(status, result.hasTableErrors() ? "#f39c12" : "#2ecc71");
                        // Uses the result's own sync time rather than the service summary read
                        // elsewhere in this class.
                        lblLastSync.setText("Last sync: " + result.syncTime().format(DT));
                    } else {
                        showStatus("Sync failed: " + result.errorMessage(), "#e74c3c");
                    }
                }));
        // Polling starts right after the trigger so the bar follows the sync's table-by-table
        // progress.
        startProgressPolling();
    }

    // ── Import from MySQL on demand ───────────────────────────────────────────

    @FXML
    private void importOnline() {
        // Works from the saved config, not the form, so unsaved edits are ignored until Save
        // Config is pressed.
        AppConfig cfg = AppConfig.getInstance();

        // Host + username must be configured before importing.
        if (cfg.getMysqlHost().isEmpty() || cfg.getMysqlUsername().isEmpty()) {
            showStatus("Enter host and username, then save config first.", "#e67e22");
            return;
        }

        // Refuse while a sync is running and tell the user right away.
        if (com.bralaria.pos.backup.MySqlSyncService.getInstance().isSyncing()) {
            showStatus("Auto-sync in progress — please wait a moment.", "#f39c12");
            return;
        }

        // The confirmation names the configured schema. Only an explicit YES continues; NO or
        // closing the dialog leaves everything untouched.
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
            "This will REPLACE all current local data by restoring\n"
            + "directly from MySQL schema: " + cfg.getMysqlSchemaName()
            + "\n\nThis action cannot be undone. Continue?",
            ButtonType.YES, ButtonType.NO);
        confirm.setTitle("Confirm Online Import");
        confirm.setHeaderText("Replace Database from Remote MySQL Backup?");
        // showAndWait blocks until the dialog closes, and busy mode and the task start only after
        // YES.
        confirm.showAndWait()
            .filter(b -> b == ButtonType.YES)
            .ifPresent(b -> {
                setBusy(true);
                showStatus("Importing from MySQL...", "#3498db");
                log("Online import started from schema: " + cfg.getMysqlSchemaName());

                Task<Void> task = new Task<>() {
                    @Override protected Void call() throws Exception {
                        // Progress messages from the restore are forwarded to the log on the FX
                        // thread as they arrive.
                        com.bralaria.pos.backup.MySqlSyncService.getInstance()
                                .restoreFromMysql(msg -> Platform.runLater(() -> log(msg)));
                        return null;
                    }
                };
                task.setOnSucceeded(e -> Platform.runLater(() -> {
                    setBusy(false);
                    showStatus("Online import complete — please log in again.", "#2ecc71");
                    new Alert(Alert.AlertType.INFORMATION,
                        "Database restored from remote MySQL backup.\n"
                        + "Please log out and log in again to refresh all data.",
                        ButtonType.OK).showAndWait();
                }));
                task.setOnFailed(e -> Platform.runLater(() -> {
                    setBusy(false);
                    String msg = task.getException() != null ? task.getException().getMessage() : "Unknown error";
                    log("Online import failed: " + msg);
                    showStatus("Import failed: " + msg, "#e74c3c");
                }));

                Thread t = new Thread(task, "db-import-online");
                t.setDaemon(true);
                t.start();
            });
    }

    // ── Import database from file ─────────────────────────────────────────────

    @FXML
    private void importDatabase() {
        FileChooser fc = new FileChooser();
        fc.setTitle("Select BillKaro Backup (.db)");
        fc.getExtensionFilters().add(
            new FileChooser.ExtensionFilter("SQLite DB", "*.db"));

        // A cancelled chooser returns null, and the handler ends with no change.
        java.io.File chosen = fc.showOpenDialog(getStage());
        if (chosen == null) return;

        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
            "This will REPLACE all current data with the selected backup.\n\n"
            + "File: " + chosen.getName() + "\n\n"
            + "This action cannot be undone. Continue?",
            ButtonType.YES, ButtonType.NO);
        confirm.setTitle("Confirm Import");
        confirm.setHeaderText("Replace Database from Backup?");
        confirm.showAndWait()
            .filter(b -> b == ButtonType.YES)
            .ifPresent(b -> {
                setBusy(true);
                log("Importing database from: " + chosen.getAbsolutePath());

                Task<Void> task = new Task<>() {
                    @Override protected Void call() throws Exception {
                        // loadFromFile runs off the FX thread. Any exception it throws ends in
                        // onFailed, which shows the message in both the log and the status.
                        DatabaseManager.getInstance().loadFromFile(chosen.toPath());
                        return null;
                    }
                };
                task.setOnSucceeded(e -> Platform.runLater(() -> {
                    setBusy(false);
                    log("Database imported successfully! Please log in again.");
                    showStatus("Import complete — please restart.", "#2ecc71");
                    new Alert(Alert.AlertType.INFORMATION,
                        "Database imported successfully.\nPlease log out and log in again to refresh all data.",
                        ButtonType.OK).showAndWait();
                }));
                task.setOnFailed(e -> Platform.runLater(() -> {
                    setBusy(false);
                    String msg = task.getException() != null ? task.getException().getMessage() : "Unknown error";
                    log("Import failed: " + msg);
                    showStatus("Import failed: " + msg, "#e74c3c");
                }));

                Thread t = new Thread(task, "db-import");
                t.setDaemon(true);
                t.start();
            });
    }

    /**
     * Import a .db file from a *different* BillKaro install, rebind it to the
     * CURRENT license, and replace this install's local data wholesale.
     *
     * The user picks a foreign-shop .db, confirms, and the work is done by
     * {@code MySqlSyncService.importForeignShopDb}. Requires an active license.
     */
    @FXML
    private void importForeignDatabase() {
        LicenseManager lm = LicenseManager.getInstance();
        AppConfig      cfg = AppConfig.getInstance();
        // The license's shop id is required. A null or blank id stops the migration before any
        // file is chosen.
        String currentShopId = lm.getShopId();
        if (currentShopId == null || currentShopId.isBlank()) {
            showStatus("No active license — activate one before migrating foreign data.", "#e74c3c");
            return;
        }
        // Refuse while sync is in-flight.
        if (com.bralaria.pos.backup.MySqlSyncService.getInstance().isSyncing()) {
            showStatus("Sync in progress — wait, then retry.", "#f39c12");
            return;
        }

        javafx.stage.FileChooser fc = new javafx.stage.FileChooser();
        fc.setTitle("Select Foreign Shop's BillKaro DB (.db)");
        fc.getExtensionFilters().add(
            new javafx.stage.FileChooser.ExtensionFilter("SQLite DB", "*.db"));
        java.io.File chosen = fc.showOpenDialog(getStage());
        if (chosen == null) return;

        // The shop id and schema name are captured before the dialog, so the confirmation and the
        // success message show the same values.
        String currentShopFmt = formatShopForUi(currentShopId);
        String schemaName = cfg.getMysqlSchemaName();

        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
            "Migrate the selected database into this install?\n\n"
            + "  Source file:  " + chosen.getName() + "\n"
            + "  New owner:    license " + currentShopFmt + "\n"
            + "  Cloud schema: " + schemaName + " (next sync)\n\n"
            + "This REPLACES all current local data with the imported data and\n"
            + "rebinds it to the active license. Email/SMTP settings on this\n"
            + "machine are preserved. The current DB is auto-backed-up before\n"
            + "the swap so you can roll back manually if needed.\n\n"
            + "This action cannot be undone from inside the app. Continue?",
            ButtonType.YES, ButtonType.NO);
        confirm.setTitle("Confirm Foreign-Shop Migration");
        confirm.setHeaderText("Replace + Rebind Database?");
        confirm.showAndWait()
            .filter(b -> b == ButtonType.YES)
            .ifPresent(b -> {
                setBusy(true);
                log("Foreign-shop import started from: " + chosen.getAbsolutePath());

                Task<Void> task = new Task<>() {
                    @Override protected Void call() throws Exception {
                        // importForeignShopDb receives the chosen path and a logging callback, and
                        // its messages reach the log on the FX thread.
                        com.bralaria.pos.backup.MySqlSyncService.getInstance()
                                .importForeignShopDb(chosen.toPath(),
                                    msg -> Platform.runLater(() -> log(msg)));
                        return null;
                    }
                };
                task.setOnSucceeded(e -> Platform.runLater(() -> {
                    setBusy(false);
                    log("Foreign-shop import complete! Please log in again.");
                    showStatus("Migration complete — please log in again.", "#2ecc71");
                    new Alert(Alert.AlertType.INFORMATION,
                        "Foreign shop data was imported and rebound to your current license.\n"
                        + "Please log out and log in again to refresh all data.\n\n"
                        + "Next sync will upload everything to schema:\n  " + schemaName,
                        ButtonType.OK).showAndWait();
                }));
                task.setOnFailed(e -> Platform.runLater(() -> {
                    setBusy(false);
                    String msg = task.getException() != null ? task.getException().getMessage() : "Unknown error";
                    log("Foreign-shop import failed: " + msg);
                    showStatus("Migration failed: " + msg, "#e74c3c");
                    // Unlike the other imports, a failed migration also raises a blocking error
                    // dialog in addition to the status and log lines.
                    new Alert(Alert.AlertType.ERROR,
                        "Foreign-shop import failed:\n" + msg
                            + "\n\nIf the rollback succeeded, your previous data is intact. If not,\n"
                            + "the pre-import backup is in the app data directory as\n"
                            + "billkaro.db.before-foreign-import-<timestamp>.",
                        ButtonType.OK).showAndWait();
                }));

                Thread t = new Thread(task, "db-import-foreign");
                t.setDaemon(true);
                t.start();
            });
    }

    /** Pretty-print a 16-hex shop hash as `XXXX-XXXX-XXXX-XXXX` for confirm dialogs. */
    private static String formatShopForUi(String hex) {
        // Only 16-character input is grouped. Null becomes "?", and any other length is returned
        // unchanged. Example: "0123456789abcdef" becomes "0123-4567-89ab-cdef".
        if (hex == null || hex.length() != 16) return hex == null ? "?" : hex;
        return hex.substring(0, 4) + "-" + hex.substring(4, 8) + "-"
                + hex.substring(8, 12) + "-" + hex.substring(12, 16);
    }

    // ── Toggle password visibility ────────────────────────────────────────────

    @FXML
    private void togglePassword() {
        // Flips the flag, then swaps which field is visible and managed. Setting managed to false
        // removes the hidden field from layout, so the two never take space together. The text
        // carries over through the binding set in initialize.
        pwVisible = !pwVisible;
        if (pwVisible) {
            txtPasswordVisible.setVisible(true);
            txtPasswordVisible.setManaged(true);
            txtPassword.setVisible(false);
            txtPassword.setManaged(false);
            // Shown state: open eye, highlighted
            togglePasswordBtn.setGraphic(IconHelper.icon("M12 4.5C7 4.5 2.7 7.6 1 12c1.7 4.4 6 7.5 11 7.5s9.3-3.1 11-7.5c-1.7-4.4-6-7.5-11-7.5zM12 17c-2.8 0-5-2.2-5-5s2.2-5 5-5 5 2.2 5 5-2.2 5-5 5zm0-8c-1.7 0-3 1.3-3 3s1.3 3 3 3 3-1.3 3-3-1.3-3-3-3z",
                    14.0, "#3498db"));
        } else {
            txtPassword.setVisible(true);
            txtPassword.setManaged(true);
            txtPasswordVisible.setVisible(false);
            txtPasswordVisible.setManaged(false);
            // Hidden state: eye with slash, neutral tone
            togglePasswordBtn.setGraphic(IconHelper.icon("M12 7c2.8 0 5 2.2 5 5 0 .6-.1 1.3-.4 1.8l2.9 2.9c1.5-1.3 2.7-3 3.4-4.7-1.7-4.4-6-7.5-11-7.5-1.4 0-2.7.3-4 .7l2.2 2.2c.5-.3 1.2-.4 1.9-.4zM2 4.3l2.3 2.3.4.4C3.2 8.3 2 10 1 12c1.7 4.4 6 7.5 11 7.5 1.6 0 3-.3 4.4-.8l.4.4 2.9 2.9 1.3-1.3L3.3 3 2 4.3zm5.5 5.5l1.6 1.6c0 .2-.1.4-.1.6 0 1.7 1.3 3 3 3 .2 0 .4 0 .6-.1l1.6 1.6c-.7.3-1.4.5-2.2.5-2.8 0-5-2.2-5-5 0-.8.2-1.5.5-2.2zm4.3-.8l3.1 3.1V12c0-1.7-1.3-3-3-3h-.1z",
                    14.0, "#95a5a6"));
        }
    }

    @FXML
    private void close() {
        // Stops the poll first, so the indefinite Timeline does not keep updating nodes of the
        // closed window.
        stopProgressPolling();
        getStage().close();
    }

    // ── Pull MySQL credentials from portal ───────────────────────────────────

    @FXML
    private void pullFromPortal() {
        AppConfig cfg = AppConfig.getInstance();
        // Requires a portal URL and a saved shop code from the config; the form's shop field is
        // not read here.
        String portalUrl = cfg.getAiPortalUrl().trim();
        if (portalUrl.isEmpty()) {
            showStatus("Portal URL not configured — cannot pull.", "#e67e22");
            return;
        }
        String shopCode = cfg.getMysqlShopCode();
        if (shopCode == null || shopCode.isEmpty()) {
            showStatus("Shop code not set — cannot pull from portal.", "#e67e22");
            return;
        }

        setBusy(true);
        showStatus("Pulling MySQL credentials from portal...", "#3498db");
        log("Manual portal pull requested for shop " + shopCode + " ...");

        // doSync's Boolean result separates "no data" (false) from a thrown failure, which goes to
        // onFailed.
        Task<Boolean> task = new Task<>() {
            @Override protected Boolean call() {
                return com.bralaria.pos.backup.DbSyncConfigSyncService.getInstance().doSync();
            }
        };
        task.setOnSucceeded(e -> Platform.runLater(() -> {
            setBusy(false);
            // Boolean.TRUE.equals treats a null task value as false.
            boolean ok = Boolean.TRUE.equals(task.getValue());
            if (ok) {
                // Re-populate the form from the (possibly updated) effective values
                // and clear the password field.
                populateFormFromEffective();
                txtPassword.setText("");
                refreshPortalStateUi();
                showStatus("Portal credentials refreshed.", "#2ecc71");
                log("Portal pull succeeded. Form re-populated with effective values.");
            } else {
                showStatus("Portal pull returned no data — check logs.", "#e67e22");
                log("Portal pull returned false — see warnings above. Cached values unchanged.");
            }
        }));
        task.setOnFailed(e -> Platform.runLater(() -> {
            setBusy(false);
            String msg = task.getException() != null ? task.getException().getMessage() : "Unknown error";
            showStatus("Portal pull failed: " + msg, "#e74c3c");
            log("Portal pull failed: " + msg);
        }));
        Thread t = new Thread(task, "secret-portal-pull");
        t.setDaemon(true);
        t.start();
    }

    // ── Reset to portal-managed config ───────────────────────────────────────

    @FXML
    private void resetToPortal() {
        AppConfig cfg = AppConfig.getInstance();
        // There is nothing to reset to unless the config reports portal MySQL values as active.
        if (!cfg.isPortalMysqlActive()) {
            showStatus("Portal config not active — nothing to reset to.", "#e67e22");
            return;
        }

        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
            "Discard local credential override and use BillKaro Admin portal\n"
            + "values for MySQL host / user / password?\n\n"
            + "Local values are preserved as a fallback for when the portal is\n"
            + "unreachable.",
            ButtonType.YES, ButtonType.NO);
        confirm.setTitle("Reset to Portal Config");
        confirm.setHeaderText("Use portal-managed credentials?");
        confirm.showAndWait()
            .filter(b -> b == ButtonType.YES)
            .ifPresent(b -> {
                // The override is cleared first, so populateFormFromEffective then reads the
                // portal values as the effective ones.
                cfg.clearLocalMysqlOverride();
                populateFormFromEffective();
                // Always start the password field empty after a reset.
                txtPassword.setText("");
                refreshPortalStateUi();
                log("Local override cleared. Sync will use portal credentials.");
                showStatus("Switched to portal-managed credentials.", "#2ecc71");
                lblLastSync.setText("Last sync: " + com.bralaria.pos.backup.MySqlSyncService
                        .getInstance().getLastSyncSummary());
            });
    }

    /**
     * Populate host/port/username/shopCode/enabled from the EFFECTIVE config.
     * Also locks shop code if already verified.
     */
    private void populateFormFromEffective() {
        AppConfig cfg = AppConfig.getInstance();
        // The password is not among the fields filled here; each caller clears the password field
        // itself.
        txtHost.setText(cfg.getMysqlHost());
        // The port is shown as decimal text, for example 3306 becomes "3306", and parsePort turns
        // it back into a number.
        txtPort.setText(String.valueOf(cfg.getMysqlPort()));
        txtUsername.setText(cfg.getMysqlUsername());
        txtShopCode.setText(cfg.getMysqlShopCode());
        chkEnabled.setSelected(cfg.isMysqlBackupEnabled());

        // This only locks and never unlocks: once a verified code locks the field, it stays
        // read-only for the rest of the panel's life.
        if (cfg.isMysqlShopCodeVerified()) {
            txtShopCode.setEditable(false);
            txtShopCode.setStyle("-fx-opacity: 0.85;");
        }
        // Called directly because the text listener is not yet attached on the first call from
        // initialize.
        updateSchemaLabel();
    }

    /** Updates the status message + Reset-to-Portal button visibility + log lines. */
    private void refreshPortalStateUi() {
        AppConfig cfg = AppConfig.getInstance();
        boolean portalActive = cfg.isPortalMysqlActive();
        boolean override     = cfg.isLocalMysqlOverride();

        // Three cases: portal active without an override, portal active with an override, and
        // portal inactive, where the status and log are left unchanged.
        if (portalActive && !override) {
            showStatus("Credentials are managed by BillKaro Admin portal.", "#3498db");
            log("ℹ Portal-managed MySQL credentials are active (host: "
                    + safeHost(cfg.getMysqlHost()) + "). "
                    + "Save Config will create a local override; "
                    + "Reset to Portal restores portal-managed values.");
        } else if (portalActive && override) {
            showStatus("Local override active — Save Config values are in use.", "#e67e22");
            log("⚠ Local override is set — sync uses the locally-saved credentials, "
                    + "NOT the portal values. Click 'Reset to Portal' to switch back.");
        }
        // Reset button visible ONLY when both portal-active AND override set.
        if (btnResetToPortal != null) {
            // Example: with the portal active and an override set, the button is shown. If either
            // flag is false, the button is hidden and, through managed=false, its layout space is
            // freed. The null check covers a layout without that fx:id.
            boolean show = portalActive && override;
            btnResetToPortal.setVisible(show);
            btnResetToPortal.setManaged(show);
        }
    }

    // ── Live progress polling ─────────────────────────────────────────────────

    /**
     * Starts a 400 ms poll that calls {@link com.bralaria.pos.backup.MySqlSyncService#getProgress()}
     * and updates the progress bar + labels on the JavaFX thread. Safe to call
     * multiple times — subsequent calls are no-ops while the timer is running.
     */
    private void startProgressPolling() {
        // A timer that is still RUNNING is kept as is; a stopped or missing one is replaced by a
        // new Timeline.
        if (pollTimeline != null && pollTimeline.getStatus() == Animation.Status.RUNNING) return;
        pollTimeline = new Timeline(new KeyFrame(Duration.millis(400), e -> {
            com.bralaria.pos.backup.MySqlSyncService.SyncProgress p =
                    com.bralaria.pos.backup.MySqlSyncService.getInstance().getProgress();
            int total = p.totalTables();
            int done  = p.tablesCompleted();
            // The fraction of tables done; for example, 3 of 12 gives 0.25. A zero total gives 0.0
            // instead of dividing by zero.
            double progress = total > 0 ? (double) done / total : 0.0;
            syncProgressBar.setProgress(progress);

            String tableLabel;
            // With no current table, equal counts read "Done" (including 0 of 0); otherwise the
            // label reads "Preparing...".
            if (p.currentTable().isEmpty()) {
                tableLabel = done == total ? "Done" : "Preparing...";
            } else {
                // The row count appears only once it is positive, formatted with the default
                // locale's grouping; for example, 12345 becomes " (12,345 rows)" in an English
                // locale.
                String rows = p.currentTableRowsDone() > 0
                        ? String.format(" (%,d rows)", p.currentTableRowsDone()) : "";
                tableLabel = "Table: " + p.currentTable() + rows;
            }
            lblSyncTable.setText(tableLabel);
            lblSyncCount.setText(done + " / " + total
                    + "  |  " + String.format("%,d", p.rowsSynced()) + " total rows");

            // Each tick shows the box again, since stopProgressPolling hides it.
            syncProgressBox.setVisible(true);
            syncProgressBox.setManaged(true);

            // Once the sync finishes, stop polling (this also hides the progress box)
            if (!p.running()) {
                stopProgressPolling();
                // The tick ends busy mode itself, so a sync that was only observed here, not
                // started here, still re-enables the buttons.
                setBusy(false);
                showStatus("Sync finished.", "#3498db");
                lblLastSync.setText("Last sync: " + com.bralaria.pos.backup.MySqlSyncService
                        .getInstance().getLastSyncSummary());
            }
        }));
        // Repeats until stopProgressPolling is called, either from the not-running check above or
        // from close or the sync callback.
        pollTimeline.setCycleCount(Animation.INDEFINITE);
        pollTimeline.play();
    }

    /** Stops the progress poll timer and hides the progress box. */
    private void stopProgressPolling() {
        if (pollTimeline != null) {
            // Setting the field to null lets startProgressPolling build a fresh timer next time.
            pollTimeline.stop();
            pollTimeline = null;
        }
        // The null check allows this call even when the progress box was not injected.
        if (syncProgressBox != null) {
            syncProgressBox.setVisible(false);
            syncProgressBox.setManaged(false);
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private void updateSchemaLabel() {
        // Uses the live field text, upper-cased, so the label follows typing before anything is
        // saved.
        String code = txtShopCode.getText().trim().toUpperCase();
        if (code.isEmpty()) { lblSchema.setText("→ Schema: (enter shop code)"); return; }
        // Shows verified only when the config flag is set and the typed code equals the stored
        // one. Example: with "AB12" stored and verified, typing "AB12" shows verified, while
        // "AB13" shows unverified.
        boolean verified = AppConfig.getInstance().isMysqlShopCodeVerified()
                && code.equals(AppConfig.getInstance().getMysqlShopCode());
        lblSchema.setText("→ Schema: billkaro_" + code + (verified ? "  ✓ verified" : "  (unverified)"));
    }

    private void showStatus(String msg, String color) {
        // The colour is applied as an inline text-fill style, which replaces any earlier inline
        // style on the label.
        lblStatus.setText(msg);
        lblStatus.setStyle("-fx-text-fill:" + color + ";");
    }

    private void log(String msg) {
        // Appends through Platform.runLater, so worker threads can call it. Calls made from the FX
        // thread are appended on a later pulse, still in call order.
        Platform.runLater(() -> logArea.appendText(
            "[" + java.time.LocalTime.now()
                    .format(DateTimeFormatter.ofPattern("HH:mm:ss")) + "] " + msg + "\n"));
    }

    private void setBusy(boolean busy) {
        // Only the spinner is toggled here; the polling methods handle the progress box. Close and
        // Reset to Portal stay enabled.
        syncProgress.setVisible(busy);
        btnTestConn.setDisable(busy);
        btnSyncNow.setDisable(busy);
        btnSave.setDisable(busy);
        btnImportOnline.setDisable(busy);
        btnImportDb.setDisable(busy);
        // These two buttons are null-checked because FXML leaves a field null when no element has
        // a matching fx:id.
        if (btnImportForeign != null) btnImportForeign.setDisable(busy);
        if (btnPullFromPortal != null) btnPullFromPortal.setDisable(busy);
    }

    /**
     * Gets the window through btnClose's scene, so it needs the view to be attached to a Stage.
     */
    private Stage   getStage() { return (Stage) btnClose.getScene().getWindow(); }
    private int     parsePort(String s) {
        // Any parse error, including a blank string or a number too large for an int, yields 3306.
        // Surrounding spaces are trimmed, so " 3307 " gives 3307.
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 3306; }
    }
    private String  safeHost(String host) {
        // A null or blank host is logged as "(none)"; any other host is logged trimmed.
        if (host == null) return "(none)";
        String h = host.trim();
        return h.isEmpty() ? "(none)" : h;
    }
}
