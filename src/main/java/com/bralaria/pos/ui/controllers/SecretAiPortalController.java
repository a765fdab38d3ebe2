/*
 * Backs a JavaFX dialog that edits the AI portal URL and POS token held in AppConfig. It also runs
 * slow jobs off the FX thread: a GET probe of the portal's pos-config endpoint for the shop code,
 * an AI config sync, and import or re-download of the local whisper voice model. Each job disables
 * its buttons, runs on a named daemon thread and hands results back through Platform.runLater, so
 * controls change only on the FX thread. Status text goes to lblStatus, a timestamped history goes
 * to logArea, and the header pill and voice-model label are recomputed after loads, saves and
 * model changes.
 */
package com.bralaria.pos.ui.controllers;

import com.bralaria.pos.ai.AiConfigSyncService;
import com.bralaria.pos.ai.voice.WhisperModelStore;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.util.IconHelper;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * SecretAI — Portal URL/Token configuration dialog.
 *
 * Lets the owner set the AI portal URL and POS token, test the connection,
 * trigger an AI config sync and manage the local voice model. The token is
 * never written to the log.
 *
 * Shop code is read from AppConfig.getMysqlShopCode().
 */
public class SecretAiPortalController {

    private static final Logger LOG = Logger.getLogger(SecretAiPortalController.class.getName());
    /**
     * Time-of-day only, so a message appended at 14:05:09 becomes "[14:05:09] msg", and lines from
     * different days carry no date to tell them apart.
     */
    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("HH:mm:ss");

    @FXML private TextField txtPortalUrl;
    @FXML private PasswordField txtToken;
    @FXML private TextField txtTokenVisible;   // shown when eye is toggled
    @FXML private Button toggleTokenBtn;
    /**
     * False means the masked txtToken is the field shown; toggleToken flips this flag and then
     * swaps the visible and managed flags of the two token fields.
     */
    private boolean tokenVisible = false;

    @FXML private Label lblStatus;
    @FXML private Label lblPortalStatus;       // header pill: configured / not configured
    @FXML private TextArea logArea;

    @FXML private Button btnSave;
    @FXML private Button btnTest;
    @FXML private Button btnSyncNow;
    @FXML private Button btnClose;

    @FXML private Label  lblVoiceModelStatus;
    @FXML private Button btnImportVoiceModel;
    @FXML private Button btnReDownloadVoiceModel;

    // ═════════════════════════════════════════════════════════════════════════
    // Init
    // ═════════════════════════════════════════════════════════════════════════

    @FXML
    public void initialize() {
        // Token starts masked, so the toggle shows the eye-with-slash icon
        toggleTokenBtn.setGraphic(IconHelper.icon(
            "M12 7c2.8 0 5 2.2 5 5 0 .6-.1 1.3-.4 1.8l2.9 2.9c1.5-1.3 2.7-3 3.4-4.7-1.7-4.4-6-7.5-11-7.5-1.4 0-2.7.3-4 .7l2.2 2.2c.5-.3 1.2-.4 1.9-.4zM2 4.3l2.3 2.3.4.4C3.2 8.3 2 10 1 12c1.7 4.4 6 7.5 11 7.5 1.6 0 3-.3 4.4-.8l.4.4 2.9 2.9 1.3-1.3L3.3 3 2 4.3zm5.5 5.5l1.6 1.6c0 .2-.1.4-.1.6 0 1.7 1.3 3 3 3 .2 0 .4 0 .6-.1l1.6 1.6c-.7.3-1.4.5-2.2.5-2.8 0-5-2.2-5-5 0-.8.2-1.5.5-2.2zm4.3-.8l3.1 3.1V12c0-1.7-1.3-3-3-3h-.1z",
            14, "#95a5a6"));
        // Keep the text of the masked and the visible token fields in sync
        txtTokenVisible.textProperty().bindBidirectional(txtToken.textProperty());
        // Runs after the binding is set up, so the token that loadConfig puts into txtToken also
        // appears in txtTokenVisible.
        loadConfig();
        refreshVoiceModelStatus();
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Config loading
    // ═════════════════════════════════════════════════════════════════════════

    private void loadConfig() {
        AppConfig cfg = AppConfig.getInstance();

        String url   = cfg.getAiPortalUrl();
        String token = cfg.getAiPortalToken();

        txtPortalUrl.setText(url);
        txtToken.setText(token);
        txtToken.setPromptText("Enter POS token");

        // The pill has three states: URL and token both non-blank, URL only, or no URL; a token
        // without a URL still counts as not configured.
        updatePortalStatusLabel(url, token);

        // The log line reports only the URL state, never the token.
        appendLog(isConfigured(url)
            ? "Config loaded. Portal URL is configured."
            : "Config loaded. Portal URL not configured yet.");
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Actions
    // ═════════════════════════════════════════════════════════════════════════

    @FXML
    private void saveConfig() {
        AppConfig cfg = AppConfig.getInstance();

        String url   = txtPortalUrl.getText().trim();
        String token = txtToken.getText(); // not trimmed — saved exactly as entered

        if (url.endsWith("/")) url = url.substring(0, url.length() - 1);

        cfg.saveAiPortalUrl(url);
        cfg.saveAiPortalToken(token);

        // The label uses the values just saved rather than re-reading AppConfig.
        updatePortalStatusLabel(url, token);

        setStatus("Portal config saved successfully.", "#27ae60");
        // The log area learns only whether the token is blank, so a token of only spaces is
        // reported as cleared even though it is saved exactly as typed.
        appendLog("Config saved — URL: " + url + (token.isBlank() ? " (token cleared)" : " (token updated, AES-encrypted)"));
        LOG.info("SecretAiPortal: config saved. URL=" + url);
    }

    @FXML
    private void testConnection() {
        AppConfig cfg = AppConfig.getInstance();

        // Reads the saved config, not the text fields, so edits that have not been saved are not
        // tested.
        String url   = cfg.getAiPortalUrl();
        String token = cfg.getAiPortalToken();
        String shop  = cfg.getMysqlShopCode();

        if (!isConfigured(url)) {
            setStatus("Portal URL not configured. Save it first.", "#e74c3c");
            appendLog("Test aborted — portal URL not configured.");
            return;
        }
        // The shop code is part of the request path, so without one there is nothing to query.
        if (shop.isBlank()) {
            setStatus("Shop code not configured. Set it in Remote MySQL Backup screen.", "#e74c3c");
            appendLog("Test aborted — shop code not set.");
            return;
        }

        String endpoint = url + "/admin/ai/api/pos-config/" + shop;
        setStatus("Testing connection to " + endpoint + "…", "#2980b9");
        appendLog("Testing: GET " + endpoint);

        // Disabled before the thread starts so a second click cannot launch a parallel probe;
        // every completion branch below re-enables it on the FX thread.
        btnTest.setDisable(true);
        Thread testThread = new Thread(() -> {
            try {
                // The connect timeout covers only opening the connection; the 15-second request
                // timeout set below bounds the wait for the response.
                HttpClient http = HttpClient.newBuilder()
                        .connectTimeout(Duration.ofSeconds(10))
                        .build();

                HttpRequest.Builder rb = HttpRequest.newBuilder()
                        .uri(URI.create(endpoint))
                        .header("Accept", "application/json")
                        .timeout(Duration.ofSeconds(15));

                // The check is isEmpty, not isBlank, so a token made only of spaces is still sent
                // in the header.
                if (!token.isEmpty()) {
                    rb.header("X-POS-Token", token);
                }

                HttpResponse<String> resp = http.send(rb.GET().build(),
                        HttpResponse.BodyHandlers.ofString());
                int code = resp.statusCode();

                // The status code and body were read on the worker thread; only the label and log
                // updates are moved to the FX thread.
                Platform.runLater(() -> {
                    if (code == 200) {
                        setStatus("Connection successful! HTTP 200 — portal is reachable.", "#27ae60");
                        appendLog("HTTP 200 OK — response length: " + resp.body().length() + " bytes");
                    } else if (code == 401) {
                        setStatus("HTTP 401 — Invalid POS token. Check your token.", "#e74c3c");
                        appendLog("HTTP 401 Unauthorized — token rejected by portal.");
                    } else {
                        setStatus("HTTP " + code + " — unexpected response.", "#e67e22");
                        // Logs at most the first 200 characters, so a 950-character error page is
                        // cut to characters 0 to 199 and a shorter body is logged whole.
                        appendLog("HTTP " + code + ": " + resp.body().substring(0, Math.min(200, resp.body().length())));
                    }
                    btnTest.setDisable(false);
                });

            } catch (Exception e) {
                // Covers timeouts, unreachable hosts and an invalid URI from URI.create, which
                // fails before any request is sent.
                Platform.runLater(() -> {
                    setStatus("Connection failed: " + e.getMessage(), "#e74c3c");
                    appendLog("Connection FAILED: " + e.getMessage());
                    btnTest.setDisable(false);
                });
                LOG.warning("SecretAiPortal: test connection failed: " + e.getMessage());
            }
        }, "ai-portal-test");
        // A daemon thread does not keep the JVM alive if the application exits while the request
        // is still pending.
        testThread.setDaemon(true);
        testThread.start();
    }

    @FXML
    private void syncNow() {
        AppConfig cfg = AppConfig.getInstance();
        String url = cfg.getAiPortalUrl();

        if (!isConfigured(url)) {
            setStatus("Portal URL not configured. Save it first.", "#e74c3c");
            appendLog("Sync aborted — portal URL not configured.");
            return;
        }

        setStatus("Syncing AI config from portal…", "#2980b9");
        appendLog("Starting AI config sync…");
        btnSyncNow.setDisable(true);

        Thread syncThread = new Thread(() -> {
            try {
                // doSync blocks on this worker thread; a false result is shown in orange, while an
                // exception is shown in red with its message.
                boolean ok = AiConfigSyncService.getInstance().doSync();
                Platform.runLater(() -> {
                    if (ok) {
                        setStatus("AI config synced successfully from portal!", "#27ae60");
                        appendLog("Sync complete — AI config updated in local database.");
                    } else {
                        setStatus("Sync returned false — check log for details.", "#e67e22");
                        appendLog("Sync returned false. Possible causes: portal URL wrong, token invalid, shop code not set.");
                    }
                    btnSyncNow.setDisable(false);
                });
            } catch (Exception e) {
                Platform.runLater(() -> {
                    setStatus("Sync failed: " + e.getMessage(), "#e74c3c");
                    appendLog("Sync FAILED: " + e.getMessage());
                    btnSyncNow.setDisable(false);
                });
            }
        }, "ai-portal-sync-ui");
        syncThread.setDaemon(true);
        syncThread.start();
    }

    /**
     * Toggles the token field between PasswordField (masked) and TextField (visible).
     * The eye icon is redrawn to reflect the current state.
     */
    @FXML
    private void toggleToken() {
        // The flag is flipped first, so the branch below applies the new state.
        tokenVisible = !tokenVisible;
        if (tokenVisible) {
            // Show plain text
            txtTokenVisible.setVisible(true);  txtTokenVisible.setManaged(true);
            txtToken.setVisible(false);        txtToken.setManaged(false);
            // Plain eye icon
            toggleTokenBtn.setGraphic(IconHelper.icon(
                "M12 4.5C7 4.5 2.7 7.6 1 12c1.7 4.4 6 7.5 11 7.5s9.3-3.1 11-7.5c-1.7-4.4-6-7.5-11-7.5zM12 17c-2.8 0-5-2.2-5-5s2.2-5 5-5 5 2.2 5 5-2.2 5-5 5zm0-8c-1.7 0-3 1.3-3 3s1.3 3 3 3 3-1.3 3-3-1.3-3-3-3z",
                14, "#3498db"));
        } else {
            // Show masked
            txtToken.setVisible(true);         txtToken.setManaged(true);
            txtTokenVisible.setVisible(false); txtTokenVisible.setManaged(false);
            // Back to eye-with-slash icon
            toggleTokenBtn.setGraphic(IconHelper.icon(
                "M12 7c2.8 0 5 2.2 5 5 0 .6-.1 1.3-.4 1.8l2.9 2.9c1.5-1.3 2.7-3 3.4-4.7-1.7-4.4-6-7.5-11-7.5-1.4 0-2.7.3-4 .7l2.2 2.2c.5-.3 1.2-.4 1.9-.4zM2 4.3l2.3 2.3.4.4C3.2 8.3 2 10 1 12c1.7 4.4 6 7.5 11 7.5 1.6 0 3-.3 4.4-.8l.4.4 2.9 2.9 1.3-1.3L3.3 3 2 4.3zm5.5 5.5l1.6 1.6c0 .2-.1.4-.1.6 0 1.7 1.3 3 3 3 .2 0 .4 0 .6-.1l1.6 1.6c-.7.3-1.4.5-2.2.5-2.8 0-5-2.2-5-5 0-.8.2-1.5.5-2.2zm4.3-.8l3.1 3.1V12c0-1.7-1.3-3-3-3h-.1z",
                14, "#95a5a6"));
        }
    }

    /**
     * Closes only the Stage that holds this dialog.
     */
    @FXML
    private void close() {
        ((Stage) btnClose.getScene().getWindow()).close();
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Voice model import / re-download
    // ═════════════════════════════════════════════════════════════════════════

    /**
     * Opens a FileChooser for the owner to pick a manually downloaded
     * whisper .bin model file. On selection, imports it via
     * WhisperModelStore.importFromFile; a checksum mismatch is reported separately.
     */
    @FXML
    private void importVoiceModel() {
        FileChooser fc = new FileChooser();
        fc.setTitle("Select whisper model file (.bin)");
        fc.getExtensionFilters().add(
            new FileChooser.ExtensionFilter("Whisper model", "*.bin"));
        fc.getExtensionFilters().add(
            new FileChooser.ExtensionFilter("All files", "*.*"));

        // Blocks until the chooser is dismissed, with this dialog's window as owner; a null result
        // means the owner cancelled.
        File file = fc.showOpenDialog(btnImportVoiceModel.getScene().getWindow());
        if (file == null) return; // owner cancelled

        setStatus("Importing voice model from " + file.getName() + "…", "#2980b9");
        // Integer division rounds down: 147,000,000 bytes is logged as 140 MB, and any file under
        // 1 MiB as 0 MB.
        appendLog("Importing voice model: " + file.getAbsolutePath()
                + " (" + file.length() / 1024 / 1024 + " MB)");
        // Both model buttons are disabled together so an import and a re-download cannot overlap;
        // every outcome re-enables both.
        btnImportVoiceModel.setDisable(true);
        btnReDownloadVoiceModel.setDisable(true);

        Thread t = new Thread(() -> {
            try {
                // importFromFile returns the stored copy's path, and the size shown is read from
                // that copy.
                Path dest = WhisperModelStore.getInstance().importFromFile(file.toPath());
                long sizeMb = Files.size(dest) / 1024 / 1024;
                Platform.runLater(() -> {
                    setStatus("Voice model imported successfully (" + sizeMb + " MB).", "#27ae60");
                    appendLog("Import OK → " + dest);
                    btnImportVoiceModel.setDisable(false);
                    btnReDownloadVoiceModel.setDisable(false);
                    // The model label is refreshed only on success; after a failed import it keeps
                    // its previous text.
                    refreshVoiceModelStatus();
                });
            } catch (WhisperModelStore.ChecksumMismatchException e) {
                Platform.runLater(() -> {
                    setStatus("Import failed — SHA mismatch. File does not match the portal's expected hash.", "#e74c3c");
                    appendLog("Import FAILED — " + e.getMessage());
                    btnImportVoiceModel.setDisable(false);
                    btnReDownloadVoiceModel.setDisable(false);
                });
            } catch (Exception e) {
                Platform.runLater(() -> {
                    setStatus("Import failed: " + e.getMessage(), "#e74c3c");
                    appendLog("Import FAILED — " + e.getMessage());
                    btnImportVoiceModel.setDisable(false);
                    btnReDownloadVoiceModel.setDisable(false);
                });
                LOG.warning("Voice model import failed: " + e.getMessage());
            }
        }, "voice-model-import");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Deletes the cached model file and calls ensureModel() to download it
     * again, showing the download progress in the status label.
     */
    @FXML
    private void redownloadVoiceModel() {
        appendLog("Deleting cached voice model and triggering re-download…");
        // The cached file is deleted on the FX thread before the download starts, and the refresh
        // then shows the label without it.
        WhisperModelStore.getInstance().deleteCached();
        refreshVoiceModelStatus();

        setStatus("Re-downloading voice model…", "#2980b9");
        btnImportVoiceModel.setDisable(true);
        btnReDownloadVoiceModel.setDisable(true);

        Thread t = new Thread(() -> {
            // A new flag is made for each download and is never set here, so the download runs
            // until it finishes or fails.
            AtomicBoolean cancel = new AtomicBoolean(false);
            try {
                // The callback runs on the download thread, so each progress update is posted to
                // the FX thread.
                Path p = WhisperModelStore.getInstance().ensureModel(progress -> {
                    Platform.runLater(() -> {
                        long mbDone  = progress.downloadedBytes() / 1024 / 1024;
                        // A total of zero or less counts as unknown: 52,428,800 bytes of an
                        // unknown total shows "Downloading… 50 / ?", and of 157,286,400 bytes
                        // shows "50 / 150 MB". A known total under 1 MiB rounds to 0 and also
                        // shows "?".
                        long mbTotal = progress.totalBytes() > 0
                            ? progress.totalBytes() / 1024 / 1024 : -1;
                        setStatus("Downloading… " + mbDone + " / "
                            + (mbTotal > 0 ? mbTotal + " MB" : "?"), "#2980b9");
                    });
                }, cancel);
                // Platform.runLater runs tasks in the order they were posted, so this final
                // message replaces the last progress text instead of being overwritten by it.
                Platform.runLater(() -> {
                    setStatus("Voice model downloaded successfully.", "#27ae60");
                    appendLog("Re-download OK → " + p);
                    btnImportVoiceModel.setDisable(false);
                    btnReDownloadVoiceModel.setDisable(false);
                    refreshVoiceModelStatus();
                });
            } catch (Exception e) {
                // On failure the model label is not refreshed and keeps the state shown after the
                // deletion.
                Platform.runLater(() -> {
                    setStatus("Re-download failed: " + e.getMessage(), "#e74c3c");
                    appendLog("Re-download FAILED — " + e.getMessage());
                    btnImportVoiceModel.setDisable(false);
                    btnReDownloadVoiceModel.setDisable(false);
                });
            }
        }, "voice-model-redownload");
        t.setDaemon(true);
        t.start();
    }

    private void refreshVoiceModelStatus() {
        Optional<Path> ready = WhisperModelStore.getInstance().findReadyModel();
        if (ready.isPresent()) {
            try {
                // Files.size throws IOException if the file cannot be read, and the catch below
                // then makes a found model show as not installed.
                long mb = Files.size(ready.get()) / 1024 / 1024;
                lblVoiceModelStatus.setText("Ready — " + ready.get().getFileName() + " (" + mb + " MB)");
                lblVoiceModelStatus.setStyle("-fx-font-size:12px;-fx-text-fill:#27ae60;");
                return;
            } catch (Exception e) {
                // size unreadable: fall through and report as not installed
            }
        }
        lblVoiceModelStatus.setText("Not installed");
        lblVoiceModelStatus.setStyle("-fx-font-size:12px;-fx-text-fill:#e67e22;");
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Helpers
    // ═════════════════════════════════════════════════════════════════════════

    private boolean isConfigured(String url) {
        // Null, empty and whitespace-only URLs all count as not configured.
        return url != null && !url.isBlank();
    }

    private void updatePortalStatusLabel(String url, String token) {
        if (isConfigured(url) && !token.isBlank()) {
            lblPortalStatus.setText("Configured (" + url + ")");
            lblPortalStatus.setStyle("-fx-font-size:11px;-fx-text-fill:#27ae60;-fx-font-weight:bold;");
        } else if (isConfigured(url)) {
            lblPortalStatus.setText("URL set, token missing");
            lblPortalStatus.setStyle("-fx-font-size:11px;-fx-text-fill:#e67e22;-fx-font-weight:bold;");
        } else {
            lblPortalStatus.setText("Not configured");
            lblPortalStatus.setStyle("-fx-font-size:11px;-fx-text-fill:#e74c3c;-fx-font-weight:bold;");
        }
    }

    /**
     * The color is added to an inline style that replaces the label's whole style on every call.
     */
    private void setStatus(String msg, String color) {
        lblStatus.setText(msg);
        lblStatus.setStyle("-fx-font-size:12px;-fx-text-fill:" + color + ";");
    }

    private void appendLog(String msg) {
        // The timestamp is taken at the call, not when the FX thread later appends the line.
        String line = "[" + LocalDateTime.now().format(TS) + "] " + msg;
        // Posting through runLater lets worker threads call this method too; lines appear in the
        // order they were posted.
        Platform.runLater(() -> {
            logArea.appendText(line + "\n");
            // Scrolling to Double.MAX_VALUE keeps the newest line in view.
            logArea.setScrollTop(Double.MAX_VALUE);
        });
    }
}
