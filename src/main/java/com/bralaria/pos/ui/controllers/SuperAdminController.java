/*
 * Runs an admin window that edits the AI settings stored as key/value rows in ai_product_config,
 * manages per-shop AI subscriptions, and shows recent query usage and audit entries. initialize
 * first requires a valid AdminSession, then fills the choice lists, loads the stored settings,
 * binds the three tables and loads their rows. The config and add-subscription handlers check the
 * session and touch it before acting, write their changes, and record an AdminAuditService entry.
 * A daemon timer re-checks the session every 30 seconds on the FX thread and closes the window
 * once it lapses. The apiKeyShown flag decides which of the two key fields holds the live text,
 * and sessionTimer is cancelled by logout and by each expiry path.
 */
package com.bralaria.pos.ui.controllers;

import com.bralaria.pos.ai.ClaudeService;
import com.bralaria.pos.ai.admin.AdminAuditService;
import com.bralaria.pos.ai.admin.AdminSession;
import com.bralaria.pos.dao.AiSubscriptionDao;
import com.bralaria.pos.dao.DatabaseManager;
import com.bralaria.pos.model.AiSubscription;
import com.bralaria.pos.util.InputValidator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

public class SuperAdminController {

    private static final Logger LOG = Logger.getLogger(SuperAdminController.class.getName());

    // ── Header ──
    @FXML private Label sessionLabel;
    /**
     * Shared status line for saving and testing; each outcome replaces both its text and its
     * style.
     */
    @FXML private Label configStatusLabel;

    // ── Stats ──
    @FXML private Label totalQueriesLabel;
    /**
     * This label and the two around it are filled only by refreshUsage, from COUNT queries.
     */
    @FXML private Label activeShopsLabel;
    @FXML private Label monthQueriesLabel;

    // ── API Config ──
    @FXML private PasswordField apiKeyField;
    /**
     * Plain-text twin of apiKeyField; only one of the two is visible at a time, and apiKeyShown
     * says which one getApiKeyText reads.
     */
    @FXML private TextField apiKeyVisible;
    @FXML private TextField maxTokensField;
    @FXML private ComboBox<String> modelCombo;
    @FXML private CheckBox aiEnabledCheck;
    @FXML private Button toggleKeyBtn;
    @FXML private Button logoutBtn;
    @FXML private TabPane tabPane;

    // ── Language & Multimodal Config ──
    @FXML private CheckBox imageAnalysisCheck;
    @FXML private Spinner<Integer> imageQueryCostSpinner;
    @FXML private ComboBox<String> defaultLanguageCombo;
    @FXML private ComboBox<String> personalityCombo;
    @FXML private CheckBox romanUrduCheck;
    @FXML private CheckBox urduScriptCheck;
    @FXML private CheckBox sindhiCheck;
    @FXML private CheckBox romanSindhiCheck;
    @FXML private CheckBox englishCheck;
    @FXML private TextField aiNameRomanField;
    @FXML private TextField aiNameUrduField;
    @FXML private TextField aiNameSindhiField;
    @FXML private CheckBox emojiEnabledCheck;
    @FXML private Spinner<Integer> emojiMaxSpinner;

    // ── Subscriptions ──
    @FXML private TableView<AiSubscription> subTable;
    @FXML private TableColumn<AiSubscription, String> colShopId;
    @FXML private TableColumn<AiSubscription, String> colTier;
    @FXML private TableColumn<AiSubscription, String> colQuota;
    @FXML private TableColumn<AiSubscription, String> colUsed;
    @FXML private TableColumn<AiSubscription, String> colExpiry;
    @FXML private TableColumn<AiSubscription, String> colActive;
    @FXML private TableColumn<AiSubscription, String> colActions;

    // ── Usage ──
    @FXML private TableView<String[]> usageTable;
    @FXML private TableColumn<String[], String> colUsageShop;
    @FXML private TableColumn<String[], String> colUsageUser;
    @FXML private TableColumn<String[], String> colUsageQuery;
    @FXML private TableColumn<String[], String> colUsageFormat;
    @FXML private TableColumn<String[], String> colUsageDate;

    // ── Audit ──
    @FXML private TableView<String[]> auditTable;
    @FXML private TableColumn<String[], String> colAuditDate;
    @FXML private TableColumn<String[], String> colAuditUser;
    @FXML private TableColumn<String[], String> colAuditAction;
    @FXML private TableColumn<String[], String> colAuditDetails;

    /**
     * False while the masked field is shown; flipped only by toggleApiKeyVisibility.
     */
    private boolean apiKeyShown = false;
    /**
     * Null until startSessionTimer runs and set back to null by stopSessionTimer, so stopping
     * twice is harmless.
     */
    private Timer sessionTimer;

    @FXML
    public void initialize() {
        // During FXML loading the root is normally not yet in a scene, so the alert and the window
        // close are deferred with runLater instead of using sessionLabel's window right away.
        if (!AdminSession.getInstance().isValid()) {
            Platform.runLater(() -> {
                new Alert(Alert.AlertType.WARNING, "Session expired. Please re-authenticate.", ButtonType.OK).showAndWait();
                ((Stage) sessionLabel.getScene().getWindow()).close();
            });
            // Returning here leaves the tables unbound and no timer started, since the window is
            // about to close.
            return;
        }

        updateSessionLabel();
        // Started only after the session check passes, so an expired session never gets a timer.
        startSessionTimer();

        // Setup combos
        modelCombo.setItems(FXCollections.observableArrayList(
                "claude-haiku-4-5-20251001", "claude-sonnet-4-6", "claude-opus-4-6"));

        // Setup spinners
        imageQueryCostSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 10, 2));
        defaultLanguageCombo.setItems(FXCollections.observableArrayList(
                "AUTO", "ROMAN_URDU", "URDU_SCRIPT", "SINDHI", "ROMAN_SINDHI", "ENGLISH"));
        personalityCombo.setItems(FXCollections.observableArrayList("FORMAL", "FRIENDLY", "CASUAL"));
        // Emoji limit runs from 0 to 10 and starts at 3 until a stored value replaces it.
        emojiMaxSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 10, 3));

        // Must follow the combo and spinner setup above: loadConfig sets spinner values through
        // their value factories, and any exception there would end the whole load in its catch.
        loadConfig();
        // Columns are bound first; the refresh calls below only swap in row lists.
        setupSubscriptionTable();
        setupUsageTable();
        setupAuditTable();

        refreshSubscriptions();
        refreshUsage();
        refreshAudit();
    }

    // ==================== CONFIG ====================

    private void loadConfig() {
        try {
            // Only the statement is closed by try-with-resources; the connection obtained here is
            // left open.
            Connection conn = DatabaseManager.getInstance().getConnection();
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT config_key,config_value FROM ai_product_config")) {
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    String key = rs.getString("config_key");
                    String val = rs.getString("config_value");
                    // Mapping null to an empty string lets the equality checks and setText calls
                    // below run without null handling.
                    if (val == null) val = "";
                    // Keys not listed here match no case and are ignored.
                    switch (key) {
                        // The stored key is never put back into the field; a non-blank stored key
                        // only changes the prompt, which pairs with handleSaveConfig skipping a
                        // blank key.
                        case "api_key":                     if (!val.isBlank()) apiKeyField.setPromptText("(saved — leave blank to keep)"); break;
                        case "model":                       modelCombo.setValue(val); break;
                        case "max_tokens":                  maxTokensField.setText(val); break;
                        // Unlike the other flags, this one is stored as "true"/"false" because
                        // handleSaveConfig writes String.valueOf(boolean); "1" here would read as
                        // off.
                        case "ai_enabled":                  aiEnabledCheck.setSelected("true".equals(val)); break;
                        case "image_analysis_enabled":      imageAnalysisCheck.setSelected("1".equals(val)); break;
                        // A non-numeric stored value is ignored and the spinner keeps its default
                        // of 2.
                        case "image_query_cost":            try { imageQueryCostSpinner.getValueFactory().setValue(Integer.parseInt(val)); } catch (NumberFormatException ignored) {} break;
                        case "default_language_mode":       defaultLanguageCombo.setValue(val); break;
                        case "roman_urdu_enabled":          romanUrduCheck.setSelected("1".equals(val)); break;
                        case "urdu_script_enabled":         urduScriptCheck.setSelected("1".equals(val)); break;
                        case "sindhi_enabled":              sindhiCheck.setSelected("1".equals(val)); break;
                        case "roman_sindhi_enabled":        romanSindhiCheck.setSelected("1".equals(val)); break;
                        case "english_enabled":             englishCheck.setSelected("1".equals(val)); break;
                        case "ai_name_roman_urdu":          aiNameRomanField.setText(val); break;
                        case "ai_name_urdu":                aiNameUrduField.setText(val); break;
                        case "ai_name_sindhi":              aiNameSindhiField.setText(val); break;
                        case "ai_personality_level":        personalityCombo.setValue(val); break;
                        case "emoji_enabled":               emojiEnabledCheck.setSelected("1".equals(val)); break;
                        case "emoji_max_per_response":      try { emojiMaxSpinner.getValueFactory().setValue(Integer.parseInt(val)); } catch (NumberFormatException ignored) {} break;
                    }
                }
            }
        } catch (Exception e) {
            // Failures are logged only at fine level; settings read before the failure stay
            // applied and the defaults below cover the combos.
            LOG.fine("Config load: " + e.getMessage());
        }
        // Defaults apply only when the value is still null, i.e. the key was absent or loading
        // failed; a stored empty string sets "" and skips the default.
        if (modelCombo.getValue() == null) modelCombo.setValue("claude-haiku-4-5-20251001");
        if (defaultLanguageCombo.getValue() == null) defaultLanguageCombo.setValue("AUTO");
        if (personalityCombo.getValue() == null) personalityCombo.setValue("FRIENDLY");
    }

    /**
     * Works because toggleApiKeyVisibility copies the text into the field being shown at every
     * switch.
     */
    private String getApiKeyText() {
        return apiKeyShown ? apiKeyVisible.getText() : apiKeyField.getText();
    }

    @FXML
    private void handleSaveConfig() {
        // On an expired session checkSession has already closed the window, so nothing below runs;
        // touch is called only after the check passes.
        if (!checkSession()) return;
        AdminSession.getInstance().touch();

        String apiKey = getApiKeyText();
        String model = modelCombo.getValue();
        String maxTokens = maxTokensField.getText();
        boolean enabled = aiEnabledCheck.isSelected();

        // API key
        if (!apiKey.isBlank()) {
            // A blank field keeps the previously stored key, matching the "leave blank to keep"
            // prompt set by loadConfig.
            saveConfigValue("api_key", apiKey);
        }
        saveConfigValue("model", model);
        // Stored as typed; loadConfig puts the same text back into the field.
        saveConfigValue("max_tokens", maxTokens);
        saveConfigValue("ai_enabled", String.valueOf(enabled));

        // Multimodal & Language config
        saveConfigValue("image_analysis_enabled", imageAnalysisCheck.isSelected() ? "1" : "0");
        // Spinner values are stored as decimal text, which loadConfig parses back with
        // Integer.parseInt.
        saveConfigValue("image_query_cost", String.valueOf(imageQueryCostSpinner.getValue()));
        saveConfigValue("default_language_mode", defaultLanguageCombo.getValue());
        saveConfigValue("roman_urdu_enabled", romanUrduCheck.isSelected() ? "1" : "0");
        saveConfigValue("urdu_script_enabled", urduScriptCheck.isSelected() ? "1" : "0");
        saveConfigValue("sindhi_enabled", sindhiCheck.isSelected() ? "1" : "0");
        saveConfigValue("roman_sindhi_enabled", romanSindhiCheck.isSelected() ? "1" : "0");
        saveConfigValue("english_enabled", englishCheck.isSelected() ? "1" : "0");
        saveConfigValue("ai_name_roman_urdu", aiNameRomanField.getText());
        saveConfigValue("ai_name_urdu", aiNameUrduField.getText());
        saveConfigValue("ai_name_sindhi", aiNameSindhiField.getText());
        saveConfigValue("ai_personality_level", personalityCombo.getValue());
        saveConfigValue("emoji_enabled", emojiEnabledCheck.isSelected() ? "1" : "0");
        saveConfigValue("emoji_max_per_response", String.valueOf(emojiMaxSpinner.getValue()));

        // Invalidate cached language config in ClaudeService
        ClaudeService.getInstance().invalidateLanguageConfig();

        // saveConfigValue logs its own failures instead of throwing, so this entry and the status
        // text follow whatever the individual writes did.
        AdminAuditService.logAction(AdminSession.getInstance().getAdminUsername(),
                "SAVE_CONFIG", "model=" + model + ", enabled=" + enabled + ", lang=" + defaultLanguageCombo.getValue());

        configStatusLabel.setText("Config saved!");
        configStatusLabel.setStyle("-fx-font-size:11px;-fx-text-fill:#27AE60;");
    }

    @FXML
    private void handleTestApi() {
        if (!checkSession()) return;
        AdminSession.getInstance().touch();

        String apiKey = getApiKeyText();
        // Unlike save, testing needs a key from the field; a blank one stops here with an error
        // message and nothing is written.
        if (apiKey == null || apiKey.isBlank()) {
            configStatusLabel.setText("Enter an API key first.");
            configStatusLabel.setStyle("-fx-font-size:11px;-fx-text-fill:#E74C3C;");
            return;
        }

        // Save the key first
        saveConfigValue("api_key", apiKey);

        // The key has just been written, and the status is set before the asynchronous test starts
        // so the user sees progress.
        configStatusLabel.setText("Testing...");
        configStatusLabel.setStyle("-fx-font-size:11px;-fx-text-fill:#666;");

        // thenAccept can run on whichever thread completes the future, so the label update is
        // posted to the FX thread; if the future completes exceptionally thenAccept is skipped and
        // the label keeps "Testing...".
        ClaudeService.getInstance().testConnection().thenAccept(success -> {
            Platform.runLater(() -> {
                if (success) {
                    configStatusLabel.setText("API connection successful!");
                    configStatusLabel.setStyle("-fx-font-size:11px;-fx-text-fill:#27AE60;");
                } else {
                    configStatusLabel.setText("API connection failed. Check key and logs.");
                    configStatusLabel.setStyle("-fx-font-size:11px;-fx-text-fill:#E74C3C;");
                }
            });
        });
    }

    @FXML
    private void toggleApiKeyVisibility() {
        // The flag flips first, so the branch below handles the state being switched to.
        apiKeyShown = !apiKeyShown;
        if (apiKeyShown) {
            // The current text is copied into the field about to be shown; setManaged(false) also
            // drops the hidden field from layout so the two don't take two slots.
            apiKeyVisible.setText(apiKeyField.getText());
            apiKeyField.setVisible(false); apiKeyField.setManaged(false);
            apiKeyVisible.setVisible(true); apiKeyVisible.setManaged(true);
            toggleKeyBtn.setText("Hide");
        } else {
            apiKeyField.setText(apiKeyVisible.getText());
            apiKeyVisible.setVisible(false); apiKeyVisible.setManaged(false);
            apiKeyField.setVisible(true); apiKeyField.setManaged(true);
            toggleKeyBtn.setText("Show");
        }
    }

    // ==================== SUBSCRIPTIONS ====================

    private void setupSubscriptionTable() {
        // Each column turns one AiSubscription property into display text; these values are
        // computed once per cell update and are not bound to later changes.
        colShopId.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getShopId()));
        colTier.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getAiTier().name()));
        colQuota.setCellValueFactory(c -> new SimpleStringProperty(String.valueOf(c.getValue().getMonthlyQuota())));
        colUsed.setCellValueFactory(c -> new SimpleStringProperty(String.valueOf(c.getValue().getQueriesUsed())));
        colExpiry.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getExpiresAt() != null ? c.getValue().getExpiresAt() : "No expiry"));
        // Shown as Yes/No; the stored form is the 1/0 integer read in refreshSubscriptions.
        colActive.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().isActive() ? "Yes" : "No"));

        // Actions
        colActions.setCellFactory(col -> new TableCell<>() {
            // One pair of buttons per cell, reused as the cell is recycled across rows; the
            // handlers look up the row through getIndex at click time, so they act on the row the
            // cell shows then.
            private final Button activateBtn = new Button("Toggle");
            private final Button resetBtn = new Button("Reset Quota");
            {
                activateBtn.setStyle("-fx-font-size:10px;");
                resetBtn.setStyle("-fx-font-size:10px;");
                activateBtn.setOnAction(e -> {
                    // Flips the object held in the list, saves it, then reloads every row from the
                    // database, so the table reflects what was stored.
                    AiSubscription sub = getTableView().getItems().get(getIndex());
                    sub.setActive(!sub.isActive());
                    new AiSubscriptionDao().save(sub);
                    AdminAuditService.logAction(AdminSession.getInstance().getAdminUsername(),
                            "TOGGLE_SUBSCRIPTION", "shop=" + sub.getShopId() + " active=" + sub.isActive());
                    refreshSubscriptions();
                });
                resetBtn.setOnAction(e -> {
                    AiSubscription sub = getTableView().getItems().get(getIndex());
                    // Clears only the used count; the quota reset date and the quota itself stay
                    // as they were.
                    sub.setQueriesUsed(0);
                    new AiSubscriptionDao().save(sub);
                    AdminAuditService.logAction(AdminSession.getInstance().getAdminUsername(),
                            "RESET_QUOTA", "shop=" + sub.getShopId());
                    refreshSubscriptions();
                });
            }
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // colActions has no value factory, so item is always null and only empty decides
                // whether the buttons appear.
                setGraphic(empty ? null : new HBox(4, activateBtn, resetBtn));
            }
        });
    }

    /**
     * Builds a new list, newest id first, and swaps it in only after all rows are read, so on an
     * error the table keeps its previous rows.
     */
    private void refreshSubscriptions() {
        try {
            ObservableList<AiSubscription> subs = FXCollections.observableArrayList();
            Connection conn = DatabaseManager.getInstance().getConnection();
            try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM ai_subscriptions ORDER BY id DESC")) {
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    AiSubscription sub = new AiSubscription();
                    sub.setId(rs.getInt("id"));
                    sub.setShopId(rs.getString("shop_id"));
                    // An unknown or null tier name makes valueOf throw, and the row is shown as
                    // NONE instead of being dropped.
                    try { sub.setAiTier(AiSubscription.AiTier.valueOf(rs.getString("ai_tier"))); } catch (Exception e) { sub.setAiTier(AiSubscription.AiTier.NONE); }
                    sub.setMonthlyQuota(rs.getInt("monthly_quota"));
                    sub.setQueriesUsed(rs.getInt("queries_used"));
                    sub.setQuotaResetDate(rs.getString("quota_reset_date"));
                    sub.setExpiresAt(rs.getString("expires_at"));
                    // Only the value 1 counts as active; any other number reads as inactive.
                    sub.setActive(rs.getInt("is_active") == 1);
                    subs.add(sub);
                }
            }
            subTable.setItems(subs);
        } catch (Exception e) {
            LOG.warning("Refresh subs error: " + e.getMessage());
        }
    }

    @FXML
    private void handleAddSubscription() {
        if (!checkSession()) return;
        AdminSession.getInstance().touch();

        // Builds the input form by hand; the dialog yields an AiSubscription only when OK is
        // pressed.
        Dialog<AiSubscription> dialog = new Dialog<>();
        dialog.setTitle("Add AI Subscription");
        dialog.setHeaderText("Configure AI subscription for a shop");

        GridPane grid = new GridPane();
        grid.setHgap(10); grid.setVgap(10);
        grid.setPadding(new Insets(16));

        TextField shopField = new TextField(); shopField.setPromptText("e.g., SHOP0001");
        ComboBox<String> tierCombo = new ComboBox<>(FXCollections.observableArrayList("BASIC", "PRO", "ENTERPRISE"));
        tierCombo.setValue("BASIC");
        TextField quotaField = new TextField("100");
        // Quota text goes through InputValidator's integer formatter, and the converter below
        // parses it with Integer.parseInt.
        quotaField.setTextFormatter(InputValidator.integerFormatter());
        // Default expiry is one month from today in ISO form, e.g. the 15th of one month gives the
        // 15th of the next.
        TextField expiryField = new TextField(LocalDate.now().plusMonths(1).toString());

        grid.add(new Label("Shop ID:"), 0, 0); grid.add(shopField, 1, 0);
        grid.add(new Label("Tier:"), 0, 1); grid.add(tierCombo, 1, 1);
        grid.add(new Label("Monthly Quota:"), 0, 2); grid.add(quotaField, 1, 2);
        grid.add(new Label("Expires:"), 0, 3); grid.add(expiryField, 1, 3);

        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // Cancel or closing the dialog returns null, which showAndWait turns into an empty
        // Optional, so nothing is saved.
        dialog.setResultConverter(btn -> {
            if (btn == ButtonType.OK) {
                AiSubscription sub = new AiSubscription();
                // Trimmed and upper-cased, so " shop0001 " is stored as "SHOP0001".
                sub.setShopId(shopField.getText().trim().toUpperCase());
                sub.setAiTier(AiSubscription.AiTier.valueOf(tierCombo.getValue()));
                sub.setMonthlyQuota(Integer.parseInt(quotaField.getText().trim()));
                sub.setExpiresAt(expiryField.getText().trim());
                sub.setActive(true);
                // Reset falls on the first day of next month: any day of this month maps to day 1
                // of the following month.
                sub.setQuotaResetDate(LocalDate.now().plusMonths(1).withDayOfMonth(1).toString());
                return sub;
            }
            return null;
        });

        // Runs only for a built subscription: save, record the audit entry, then reload the table.
        dialog.showAndWait().ifPresent(sub -> {
            new AiSubscriptionDao().save(sub);
            AdminAuditService.logAction(AdminSession.getInstance().getAdminUsername(),
                    "ADD_SUBSCRIPTION", "shop=" + sub.getShopId() + " tier=" + sub.getAiTier());
            refreshSubscriptions();
        });
    }

    // ==================== USAGE ====================

    private void setupUsageTable() {
        // Array positions 0 to 4 follow the column order of refreshUsage's SELECT.
        colUsageShop.setCellValueFactory(c -> new SimpleStringProperty(c.getValue()[0]));
        colUsageUser.setCellValueFactory(c -> new SimpleStringProperty(c.getValue()[1]));
        colUsageQuery.setCellValueFactory(c -> new SimpleStringProperty(c.getValue()[2]));
        colUsageFormat.setCellValueFactory(c -> new SimpleStringProperty(c.getValue()[3]));
        colUsageDate.setCellValueFactory(c -> new SimpleStringProperty(c.getValue()[4]));
    }

    /**
     * One connection serves the recent-rows query and the three counts below.
     */
    private void refreshUsage() {
        try {
            ObservableList<String[]> entries = FXCollections.observableArrayList();
            Connection conn = DatabaseManager.getInstance().getConnection();
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT shop_id,user_role,query_text,format,created_at FROM ai_query_log ORDER BY id DESC LIMIT 100")) {
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    // Query text is cut to 80 characters for display; other columns are shown as
                    // read, nulls included.
                    entries.add(new String[]{
                            rs.getString("shop_id"), rs.getString("user_role"),
                            truncate(rs.getString("query_text"), 80),
                            rs.getString("format"), rs.getString("created_at")
                    });
                }
            }
            // The rows are set before the counts run, so a failing count still leaves the list
            // shown.
            usageTable.setItems(entries);

            // Stats
            try (PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM ai_query_log")) {
                ResultSet rs = ps.executeQuery();
                // With no result row the label shows "0".
                totalQueriesLabel.setText(rs.next() ? String.valueOf(rs.getInt(1)) : "0");
            }
            try (PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM ai_subscriptions WHERE is_active=1")) {
                ResultSet rs = ps.executeQuery();
                activeShopsLabel.setText(rs.next() ? String.valueOf(rs.getInt(1)) : "0");
            }
            // The month start is an ISO date string compared as text against created_at, so a
            // timestamp on the 5th sorts after the first-of-month string and is counted.
            String monthStart = LocalDate.now().withDayOfMonth(1).toString();
            try (PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM ai_query_log WHERE created_at>=?")) {
                ps.setString(1, monthStart);
                ResultSet rs = ps.executeQuery();
                monthQueriesLabel.setText(rs.next() ? String.valueOf(rs.getInt(1)) : "0");
            }
        } catch (Exception e) {
            // One catch covers the list and all counts; anything after a failure keeps its
            // previous text.
            LOG.warning("Refresh usage error: " + e.getMessage());
        }
    }

    // ==================== AUDIT ====================

    private void setupAuditTable() {
        // Positions 0 to 3 are read as date, user, action and details from each array
        // AdminAuditService returns.
        colAuditDate.setCellValueFactory(c -> new SimpleStringProperty(c.getValue()[0]));
        colAuditUser.setCellValueFactory(c -> new SimpleStringProperty(c.getValue()[1]));
        colAuditAction.setCellValueFactory(c -> new SimpleStringProperty(c.getValue()[2]));
        colAuditDetails.setCellValueFactory(c -> new SimpleStringProperty(c.getValue()[3]));
    }

    @FXML
    private void handleRefreshAudit() { refreshAudit(); }

    private void refreshAudit() {
        // 200 is the count passed to AdminAuditService; the result list replaces the table's rows.
        List<String[]> entries = AdminAuditService.getRecentAuditLog(200);
        auditTable.setItems(FXCollections.observableArrayList(entries));
    }

    // ==================== SHARED ====================

    @FXML
    private void handleLogout() {
        // The timer is stopped before closing so no tick runs against a closed window; the audit
        // entry is written while the session still supplies the username.
        stopSessionTimer();
        AdminAuditService.logAction(AdminSession.getInstance().getAdminUsername(), "LOGOUT", "Manual logout");
        AdminSession.getInstance().logout();
        Stage stage = (Stage) logoutBtn.getScene().getWindow();
        stage.close();
    }

    /**
     * Stops the timer, shows a modal warning, closes the window through logoutBtn's scene, and
     * returns false so the calling handler stops.
     */
    private boolean checkSession() {
        if (!AdminSession.getInstance().isValid()) {
            stopSessionTimer();
            new Alert(Alert.AlertType.WARNING, "Session expired. Please re-authenticate.", ButtonType.OK).showAndWait();
            ((Stage) logoutBtn.getScene().getWindow()).close();
            return false;
        }
        return true;
    }

    /**
     * Two minutes or less switches to the warning style, e.g. 2 shows bold and 3 shows normal
     * text.
     */
    private void updateSessionLabel() {
        long mins = AdminSession.getInstance().getMinutesRemaining();
        sessionLabel.setText("Session: " + AdminSession.getInstance().getAdminUsername() + " (" + mins + "m remaining)");
        if (mins <= 2) {
            sessionLabel.setStyle("-fx-font-size:11px;-fx-text-fill:#E74C3C;-fx-font-weight:bold;");
        } else {
            sessionLabel.setStyle("-fx-font-size:11px;");
        }
    }

    private void startSessionTimer() {
        // A daemon thread, so the timer does not keep the JVM running after the window goes away.
        sessionTimer = new Timer("admin-session-timer", true);
        // First run after 30 seconds, then every 30; the work is posted to the FX thread because
        // Timer runs on its own thread.
        sessionTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Platform.runLater(() -> {
                    if (!AdminSession.getInstance().isValid()) {
                        // Stopped before the modal alert so later ticks don't queue more alerts
                        // while it waits.
                        stopSessionTimer();
                        new Alert(Alert.AlertType.WARNING, "Session expired. Please re-authenticate.", ButtonType.OK).showAndWait();
                        ((Stage) logoutBtn.getScene().getWindow()).close();
                    } else {
                        updateSessionLabel();
                    }
                });
            }
        }, 30000, 30000);
    }

    private void stopSessionTimer() {
        // cancel stops future runs; nulling the field makes later calls no-ops.
        if (sessionTimer != null) { sessionTimer.cancel(); sessionTimer = null; }
    }

    /**
     * Writes one setting with SQLite's INSERT OR REPLACE, replacing any row that clashes on a
     * unique constraint and stamping updated_at in local time; errors are logged, not thrown, so
     * callers carry on.
     */
    private void saveConfigValue(String key, String value) {
        try (PreparedStatement ps = DatabaseManager.getInstance().getConnection()
                .prepareStatement("INSERT OR REPLACE INTO ai_product_config(config_key,config_value,updated_at) VALUES(?,?,datetime('now','localtime'))")) {
            ps.setString(1, key);
            ps.setString(2, value);
            ps.executeUpdate();
        } catch (Exception e) {
            LOG.warning("Save config error: " + e.getMessage());
        }
    }

    /**
     * Null becomes an empty string; a longer text is cut and "..." added, so a 100-character query
     * with maxLen 80 comes back as 83 characters.
     */
    private static String truncate(String s, int maxLen) {
        if (s == null) return "";
        return s.length() > maxLen ? s.substring(0, maxLen) + "..." : s;
    }
}
