/*
 * Drives the assistant chat pane: it checks the license and service configuration, restores the
 * conversation for this shop and user, and renders each message as a styled bubble in chatBox.
 * handleSend takes typed text and an optional validated image, charges quota, and builds a system
 * prompt for the resolved language. It then sends the request asynchronously and, when the reply
 * arrives, shows it, logs it and can pass it on for report generation. A separate voice state
 * machine (IDLE, DOWNLOADING, RECORDING, TRANSCRIBING) fills the input field from speech, sharing
 * the sending flag and the same buttons' disabled states with the send flow. Every UI change made
 * from a background completion goes back through Platform.runLater.
 */
package com.bralaria.pos.ui.controllers;

import com.bralaria.pos.ai.AiConfigSyncService;
import com.bralaria.pos.ai.AiReportGenerator;
import com.bralaria.pos.ai.ClaudeService;
import com.bralaria.pos.ai.ContextBuilder;
import com.bralaria.pos.ai.ConversationManager;
import com.bralaria.pos.ai.CropImageService;
import com.bralaria.pos.ai.language.LanguageConfig;
import com.bralaria.pos.ai.language.LanguageMode;
import com.bralaria.pos.ai.voice.TranscriptionResult;
import com.bralaria.pos.ai.voice.VoiceInputService;
import com.bralaria.pos.ai.voice.VoiceRuntime;
import com.bralaria.pos.ai.voice.WhisperModelStore;
import com.bralaria.pos.app.SessionManager;
import com.bralaria.pos.dao.AiSubscriptionDao;
import com.bralaria.pos.i18n.I18n;
import com.bralaria.pos.licensing.LicenseManager;
import com.bralaria.pos.model.AiAccessResult;
import com.bralaria.pos.model.AiSubscription;
import com.bralaria.pos.model.ChatMessage;
import com.bralaria.pos.util.ShortcutAware;

import java.io.File;
import java.util.List;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

public class AiChatController implements ShortcutAware {

    private static final Logger LOG = Logger.getLogger(AiChatController.class.getName());

    @FXML private Label titleLabel;
    @FXML private Label quotaLabel;
    @FXML private Label lockedMessage;
    @FXML private Label languageIndicator;
    @FXML private Label imageNameLabel;
    @FXML private Label imageCostLabel;
    @FXML private VBox chatBox;
    @FXML private VBox lockedOverlay;
    @FXML private HBox imagePreviewBox;
    @FXML private ScrollPane chatScrollPane;
    @FXML private TextField inputField;
    @FXML private ComboBox<String> formatCombo;
    @FXML private ComboBox<String> languageOverrideCombo;
    @FXML private Button sendBtn;
    @FXML private Button clearBtn;
    @FXML private Button imageBtn;
    @FXML private Button removeImageBtn;
    @FXML private ImageView imagePreview;
    @FXML private Button micBtn;
    @FXML private Button voiceCancelBtn;
    @FXML private HBox voiceStatusBox;
    @FXML private Label voiceStatusLabel;
    @FXML private ProgressBar voiceProgressBar;

    /**
     * Key for this shop and user's conversation in ConversationManager; it stays null when
     * initialize returns early in the locked state, which is why updateLanguageIndicator and
     * handleClearChat check it.
     */
    private String sessionKey;
    /**
     * True from the moment a request is dispatched until its reply or error has been rendered;
     * handleSend and handleMic return early while it is set, and the IDLE voice state uses it to
     * decide whether the mic stays disabled.
     */
    private boolean sending = false;
    /**
     * Image chosen by handleImageUpload that passed the format and size checks; it goes out with
     * the next message and is cleared by handleImageRemove, including right after handleSend
     * captures it.
     */
    private File pendingImageFile;

    /**
     * Voice flow phases: IDLE goes to RECORDING when the model is ready, or through DOWNLOADING
     * first; RECORDING goes to TRANSCRIBING and then back to IDLE, and cancel returns DOWNLOADING
     * or RECORDING to IDLE.
     */
    private enum VoiceState { IDLE, DOWNLOADING, RECORDING, TRANSCRIBING }
    private VoiceState voiceState = VoiceState.IDLE;
    /**
     * Created fresh for each model download and passed to ensureModel; handleVoiceCancel sets it
     * to ask for a stop, and the download's completion handler nulls it.
     */
    private java.util.concurrent.atomic.AtomicBoolean voiceCancelToken;

    /**
     * Runs once after FXML injection. Labels and combos are filled before the access checks, so a
     * locked pane still shows its text; when access is denied or the service is unconfigured it
     * returns before the session key is built, leaving history, quota and voice setup untouched.
     */
    @FXML
    public void initialize() {
        I18n i18n = I18n.getInstance();
        titleLabel.setText(i18n.get("ai.title", "AI Assistant"));
        clearBtn.setText(i18n.get("ai.clearChat", "Clear Chat"));
        inputField.setPromptText(i18n.get("ai.placeholder", "Ask about your shop data..."));
        sendBtn.setText(i18n.get("ai.send", "Send"));
        formatCombo.setItems(FXCollections.observableArrayList("Chat", "PDF", "Excel"));
        formatCombo.setValue("Chat");

        // Language override combo
        setupLanguageCombo();

        AiAccessResult access = LicenseManager.getInstance().checkAiAccess();

        if (!access.isGranted()) {
            showLockedState(access.getMessage());
            return;
        }

        if (!ClaudeService.getInstance().isConfigured()) {
            showLockedState(AiAccessResult.NOT_CONFIGURED.getMessage());
            return;
        }

        // Feature-gate the image upload button per subscription tier
        boolean imageEnabled = LicenseManager.getInstance().isImageAnalysisEnabled();
        // Pairing setManaged with setVisible takes the hidden button out of layout, so the toolbar
        // leaves no gap.
        imageBtn.setVisible(imageEnabled);
        imageBtn.setManaged(imageEnabled);

        // Mic button — visible only if the subscription allows it and the voice runtime is available.
        boolean voiceEnabled = LicenseManager.getInstance().isVoiceInputEnabled()
                && VoiceRuntime.getInstance().isAvailable();
        // The icon and tooltip are only set when the mic will be shown, which needs both the
        // subscription flag and an available voice runtime.
        if (voiceEnabled) {
            com.bralaria.pos.util.IconHelper.setButtonIcon(micBtn,
                "M12 14c1.7 0 3-1.3 3-3V5c0-1.7-1.3-3-3-3S9 3.3 9 5v6c0 1.7 1.3 3 3 3zm5.3-3c0 3-2.5 5.1-5.3 5.1S6.7 14 6.7 11H5c0 3.4 2.7 6.2 6 6.7V21h2v-3.3c3.3-.5 6-3.3 6-6.7h-1.7z");
            micBtn.setTooltip(new javafx.scene.control.Tooltip(
                com.bralaria.pos.i18n.I18n.getInstance().get(
                    "ai.voice.tooltip", "Speak your question")));
        }
        micBtn.setVisible(voiceEnabled);
        micBtn.setManaged(voiceEnabled);

        // Restore or create conversation session
        SessionManager sm = SessionManager.getInstance();
        String shopId = LicenseManager.getInstance().getShopId();
        // With no logged-in user the id falls back to 0, so such sessions share a single key per
        // shop.
        int userId = sm.getCurrentUser() != null ? sm.getCurrentUser().getId() : 0;
        sessionKey = ConversationManager.sessionKey(shopId, userId);

        // Load existing conversation
        List<ChatMessage> history = ConversationManager.getInstance().getHistory(sessionKey);
        // Replayed messages use the same bubble renderer; image messages reload their persisted
        // thumbnail from disk only if that file still exists.
        for (ChatMessage msg : history) {
            addMessageBubble(msg);
        }

        updateQuotaLabel();
        updateLanguageIndicator();

        // Show language-aware greeting if no history
        if (history.isEmpty()) {
            // The greeting is an info bubble and is not stored in the conversation, so it is shown
            // again whenever the stored history is empty.
            addLanguageAwareGreeting();
        }

        // Deferred to a later FX event-queue turn, after initialize has returned.
        Platform.runLater(() -> inputField.requestFocus());
    }

    /**
     * Builds the override list from only the languages enabled in LanguageConfig, with the "Auto"
     * sentinel first. resolveLanguageMode maps any other entry back to a LanguageMode by display
     * name, so entries must be exact display names; with only Roman Urdu and English enabled the
     * list has three items.
     */
    private void setupLanguageCombo() {
        LanguageConfig config = ClaudeService.getInstance().getLanguageConfig();
        List<String> items = new java.util.ArrayList<>();
        items.add("Auto");
        if (config.isRomanUrduEnabled()) items.add(LanguageMode.ROMAN_URDU.getDisplayName());
        if (config.isUrduScriptEnabled()) items.add(LanguageMode.URDU_SCRIPT.getDisplayName());
        if (config.isSindhiEnabled()) items.add(LanguageMode.SINDHI.getDisplayName());
        if (config.isRomanSindhiEnabled()) items.add(LanguageMode.ROMAN_SINDHI.getDisplayName());
        if (config.isEnglishEnabled()) items.add(LanguageMode.ENGLISH.getDisplayName());
        languageOverrideCombo.setItems(FXCollections.observableArrayList(items));
        languageOverrideCombo.setValue("Auto");
    }

    /**
     * Picks the greeting from the configured default mode, treating AUTO as ROMAN_URDU. ENGLISH
     * reuses the Roman Urdu assistant name, and any mode without its own case, such as
     * ROMAN_SINDHI, falls to the localized generic welcome.
     */
    private void addLanguageAwareGreeting() {
        LanguageConfig config = ClaudeService.getInstance().getLanguageConfig();
        LanguageMode mode = config.getDefaultMode();
        if (mode == LanguageMode.AUTO) mode = LanguageMode.ROMAN_URDU;

        String greeting;
        switch (mode) {
            case ROMAN_URDU:
                greeting = "Assalam o Alaikum! Main " + config.getAiNameRomanUrdu()
                    + " hoon. Apni dukan ke baare mein kuch bhi poochein \u2014 sales, inventory, khata, sab kuch.";
                break;
            case URDU_SCRIPT:
                greeting = "\u0627\u0644\u0633\u0644\u0627\u0645 \u0639\u0644\u06cc\u06a9\u0645! " + config.getAiNameUrdu()
                    + " \u06cc\u06c1\u0627\u06ba\u06d4 \u0627\u067e\u0646\u06cc \u062f\u06a9\u0627\u0646 \u06a9\u06d2 \u0628\u0627\u0631\u06d2 \u0645\u06cc\u06ba \u06a9\u0686\u06be \u0628\u06be\u06cc \u067e\u0648\u0686\u06be\u06cc\u06ba\u06d4";
                break;
            case SINDHI:
                greeting = "\u0627\u0633\u0644\u0627\u0645 \u0639\u0644\u064a\u06aa\u0645! " + config.getAiNameSindhi()
                    + " \u0647\u064a \u0622\u0647\u064a\u0627\u0646\u06d4 \u067e\u0646\u0647\u0646\u062c\u064a \u062f\u06aa\u0627\u0646 \u0628\u0627\u0631\u064a \u06aa\u0670\u0647\u0670 \u0628\u0670 \u067e\u0686\u0648\u06d4";
                break;
            case ENGLISH:
                greeting = "Welcome! I'm " + config.getAiNameRomanUrdu()
                    + ". Ask me anything about your shop \u2014 sales, inventory, khata, and more.";
                break;
            default:
                greeting = I18n.getInstance().get("ai.welcome",
                    "Welcome! Ask me anything about your shop \u2014 sales, inventory, khata, and more.");
                break;
        }
        addInfoBubble(greeting);
    }

    /**
     * Shows the overlay with the given reason and disables every input so nothing can be sent;
     * only initialize calls it, and it returns right after, so no session is created.
     */
    private void showLockedState(String message) {
        lockedOverlay.setVisible(true);
        lockedOverlay.setManaged(true);
        lockedMessage.setText(message);
        inputField.setDisable(true);
        sendBtn.setDisable(true);
        formatCombo.setDisable(true);
        clearBtn.setDisable(true);
        imageBtn.setDisable(true);
        if (micBtn != null) micBtn.setDisable(true);
        languageOverrideCombo.setDisable(true);
    }

    /**
     * Validates the chosen file in two steps, first the format through CropImageService and then
     * the size against 5 × 1024 × 1024 = 5,242,880 bytes. Only a file that passes both becomes
     * pendingImageFile; cancelling the dialog leaves any earlier selection in place.
     */
    @FXML
    private void handleImageUpload() {
        FileChooser fc = new FileChooser();
        fc.setTitle("Select Crop Image");
        fc.getExtensionFilters().add(
            new FileChooser.ExtensionFilter("Images",
                "*.jpg", "*.jpeg", "*.png", "*.webp", "*.gif", "*.bmp", "*.tif", "*.tiff"));
        File file = fc.showOpenDialog(imageBtn.getScene().getWindow());
        // A null file means the dialog was closed without a choice.
        if (file == null) return;

        if (!CropImageService.isSupportedImage(file)) {
            showImageWarning("Unsupported image format",
                "This image format isn't supported.\n\n"
                + "Please use a JPG, PNG, GIF, WEBP, BMP, or TIFF file.");
            return;
        }
        long sizeBytes = file.length();
        if (sizeBytes > 5L * 1024 * 1024) {
            // The reported size is floored by integer division, so 8,400,000 bytes is shown as 8
            // MB.
            showImageWarning("Image too large",
                "This image is " + (sizeBytes / (1024 * 1024)) + " MB, which exceeds the 5 MB limit.\n\n"
                + "Please choose a smaller image, or compress it before uploading.");
            return;
        }
        pendingImageFile = file;
        showImagePreview(file);
    }

    /**
     * Modal, because showAndWait blocks the upload handler until the alert is dismissed.
     */
    private void showImageWarning(String header, String content) {
        javafx.scene.control.Alert alert = new javafx.scene.control.Alert(
            javafx.scene.control.Alert.AlertType.WARNING);
        alert.setTitle("Image Upload");
        alert.setHeaderText(header);
        alert.setContentText(content);
        alert.showAndWait();
    }

    /**
     * handleSend calls this after capturing the file, so the preview row disappears as soon as the
     * message goes out.
     */
    @FXML
    private void handleImageRemove() {
        pendingImageFile = null;
        imagePreviewBox.setVisible(false);
        imagePreviewBox.setManaged(false);
    }

    /**
     * Decodes a 60×60 ratio-preserving preview and shows the per-image query cost. If anything
     * throws, only a warning is logged and the preview stays hidden, while pendingImageFile
     * remains set and is still sent.
     */
    private void showImagePreview(File file) {
        try {
            Image img = new Image(file.toURI().toString(), 60, 60, true, true);
            imagePreview.setImage(img);
            imageNameLabel.setText(file.getName());
            int cost = LicenseManager.getInstance().getImageQueryCost();
            imageCostLabel.setText("Cost: " + cost + " queries");
            imagePreviewBox.setVisible(true);
            imagePreviewBox.setManaged(true);
        } catch (Exception e) {
            LOG.warning("Could not preview image: " + e.getMessage());
        }
    }

    /**
     * Sends one turn, and the order matters. The access check runs before any UI change, and
     * controls are locked and sending is set before any async work. The API history is read before
     * the new user message is stored, so it leaves the current text out and that text goes
     * separately. queryCost is 1 for text and getImageQueryCost for an image.
     */
    @FXML
    private void handleSend() {
        if (sending) return;
        String text = inputField.getText();
        // Nothing is sent when the text is blank and no image is attached; an image alone is
        // enough, and then a default analysis prompt stands in for the text.
        if ((text == null || text.isBlank()) && pendingImageFile == null) return;
        if (text == null) text = "";

        // Validate subscription
        AiAccessResult access = LicenseManager.getInstance().checkAiAccess();
        if (!access.isGranted()) {
            addErrorBubble(access.getMessage());
            return;
        }

        boolean hasImage = pendingImageFile != null;
        int queryCost = hasImage ? LicenseManager.getInstance().getImageQueryCost() : 1;

        sending = true;
        sendBtn.setDisable(true);
        inputField.setDisable(true);
        imageBtn.setDisable(true);
        if (micBtn != null) micBtn.setDisable(true);  // prevent voice input mid-flight

        // Build displayed text
        String userText = text.isBlank() && hasImage
            ? "Please analyze this crop image and suggest products from our shop inventory."
            : text;

        // Persist a storable JPEG so the bubble renders the image instead of just
        // the prompt text. The thumbnail is downscaled off the FX thread so the
        // chat bubble doesn't block while it's added.
        String thumbPath = null;
        // The thumbnail path gets a random UUID name up front so the message can reference it at
        // once while persistThumbnailAsync writes the file; the first render uses the original
        // file through imagePreviewSource because the thumbnail may not exist yet.
        File imagePreviewSource = null;
        if (hasImage) {
            java.nio.file.Path target = ConversationManager.getInstance()
                .getThumbnailDir().resolve(java.util.UUID.randomUUID() + ".jpg");
            thumbPath = target.toString();
            imagePreviewSource = pendingImageFile;
            persistThumbnailAsync(pendingImageFile, target);
        }

        ChatMessage userMsg = new ChatMessage(ChatMessage.Role.USER, userText, thumbPath);
        addMessageBubble(userMsg, imagePreviewSource);
        inputField.clear();

        // Build API history
        List<ChatMessage> apiHistory = ConversationManager.getInstance().getApiHistory(sessionKey);
        // Stored only after getApiHistory, so the current message isn't duplicated in the history
        // sent along with finalText.
        ConversationManager.getInstance().addMessage(sessionKey, userMsg);

        // Captured before handleImageRemove nulls the field; the request uses this local copy.
        File imageFile = pendingImageFile;
        handleImageRemove();

        // Show typing indicator
        Label typingLabel = new Label(I18n.getInstance().get("ai.thinking", "Thinking..."));
        // This placeholder is removed in both the success and the error callback.
        typingLabel.getStyleClass().add("ai-msg-assistant");
        typingLabel.setStyle("-fx-font-style:italic;-fx-text-fill:#999;-fx-padding:8 12;");
        chatBox.getChildren().add(typingLabel);
        scrollToBottom();

        // Consume quota
        String shopId = LicenseManager.getInstance().getShopId();
        AiSubscriptionDao aiDao = new AiSubscriptionDao();
        // Charged with queryCost as soon as the request is prepared, before any response arrives.
        aiDao.consumeQuery(shopId, queryCost);

        // Detect language and build system prompt
        LanguageConfig langConfig = ClaudeService.getInstance().getLanguageConfig();
        // An explicit combo selection wins over detection from userText; the report instructions
        // are appended later, so detection sees only the user's words.
        LanguageMode resolvedMode = resolveLanguageMode(userText, langConfig);

        String role = SessionManager.getInstance().getRole();
        String systemPrompt = ContextBuilder.build(role, resolvedMode, langConfig);

        // Get format selection and append report instructions if needed
        String format = formatCombo.getValue();
        String finalText = userText;
        // For PDF or Excel the JSON-structure instruction is appended only to the text sent to the
        // service; the displayed bubble and the logged queryText keep the user's own words.
        if ("PDF".equals(format) || "Excel".equals(format)) {
            finalText += "\n\n[IMPORTANT: Return your response as JSON with this structure: "
                + "{\"title\":\"Report Title\", \"columns\":[\"Col1\",\"Col2\"], "
                + "\"rows\":[[\"val1\",\"val2\"]], \"summary\":\"Brief summary\"}]";
        }
        final String queryText = userText;

        // Send — with or without image
        java.util.concurrent.CompletableFuture<String> future = hasImage
            ? ClaudeService.getInstance().sendMessageWithImage(systemPrompt, apiHistory, finalText, imageFile)
            : ClaudeService.getInstance().sendMessage(systemPrompt, apiHistory, finalText);

        // Store resolved mode for language indicator
        final LanguageMode detectedMode = resolvedMode;

        // The callback moves to the FX thread, then removes the typing label, stores and renders
        // the reply, records the detected language, logs the query with its format, reports
        // queryCost to the usage sync, refreshes the quota and unlocks the controls.
        future.thenAccept(response -> Platform.runLater(() -> {
            chatBox.getChildren().remove(typingLabel);

            ChatMessage assistantMsg = new ChatMessage(ChatMessage.Role.ASSISTANT, response);
            ConversationManager.getInstance().addMessage(sessionKey, assistantMsg);
            addMessageBubble(assistantMsg);

            // Update language indicator with detected mode
            ConversationManager.getInstance().setLastDetectedLanguage(sessionKey, detectedMode);
            updateLanguageIndicator();

            // Log query with language mode
            int userId = SessionManager.getInstance().getCurrentUser() != null
                ? SessionManager.getInstance().getCurrentUser().getId() : 0;
            aiDao.logQuery(shopId, userId, role, queryText, response, 0, format);

            // Fire-and-forget usage sync
            AiConfigSyncService.getInstance().incrementUsageAsync(queryCost);

            // Generate report file if a report format was selected and the response isn't bracketed
            if (("PDF".equals(format) || "Excel".equals(format)) && !response.startsWith("[")) {
                // Runs only when a report format was chosen and the reply doesn't start with "[";
                // the export itself happens on its own thread.
                generateReport(format, response);
            }

            updateQuotaLabel();
            resetSendState();
        })).exceptionally(ex -> {
            // Runs when the request future fails: the typing label is removed, an error bubble is
            // stored and shown, and controls are released so the user can retry.
            Platform.runLater(() -> {
                chatBox.getChildren().remove(typingLabel);
                addErrorBubble("Error: " + ex.getMessage());
                resetSendState();
            });
            // The null only completes the recovered future; nothing reads it.
            return null;
        });
    }

    /**
     * Matches the override by display name across all LanguageMode values; if the selection is
     * null, "Auto", or matches no value, config.resolveLanguage detects the mode from the text.
     */
    private LanguageMode resolveLanguageMode(String text, LanguageConfig config) {
        // Check if user has manually overridden language
        String selected = languageOverrideCombo.getValue();
        if (selected != null && !"Auto".equals(selected)) {
            for (LanguageMode m : LanguageMode.values()) {
                if (m.getDisplayName().equals(selected)) return m;
            }
        }
        // Auto-detect
        return config.resolveLanguage(text);
    }

    /**
     * Undoes the locks set by handleSend. The mic is re-enabled only when it is visible, so an
     * install without voice keeps it disabled as well as hidden.
     */
    private void resetSendState() {
        sending = false;
        sendBtn.setDisable(false);
        inputField.setDisable(false);
        imageBtn.setDisable(false);
        // Only re-enable the mic if it is shown for this install.
        if (micBtn != null && micBtn.isVisible()) micBtn.setDisable(false);
        inputField.requestFocus();
    }

    /**
     * Shows the last language recorded for this session; a null mode leaves the old text, so
     * handleClearChat blanks the label itself.
     */
    private void updateLanguageIndicator() {
        if (sessionKey == null) return;
        LanguageMode mode = ConversationManager.getInstance().getLastDetectedLanguage(sessionKey);
        if (mode != null) {
            languageIndicator.setText(mode.getDisplayName());
        }
    }

    /**
     * Clears the stored session, the rendered bubbles and the indicator, then adds the greeting
     * again; the quota display and any pending image are left as they are.
     */
    @FXML
    private void handleClearChat() {
        if (sessionKey != null) {
            ConversationManager.getInstance().clearSession(sessionKey);
        }
        chatBox.getChildren().clear();
        languageIndicator.setText("");
        addLanguageAwareGreeting();
    }

    /**
     * Runs the generator on a named daemon thread so a slow export doesn't block the FX thread or
     * keep the JVM alive on exit; a failure comes back to the chat as an error bubble through
     * Platform.runLater.
     */
    private void generateReport(String format, String jsonResponse) {
        Thread t = new Thread(() -> {
            try {
                AiReportGenerator.generateFromJson(format, jsonResponse);
            } catch (Exception e) {
                Platform.runLater(() ->
                    addErrorBubble("Report generation failed: " + e.getMessage()));
            }
        }, "ai-report-gen");
        t.setDaemon(true);
        t.start();
    }

    private void addMessageBubble(ChatMessage msg) {
        addMessageBubble(msg, null);
    }

    /**
     * Render a message bubble. If the message carries an image, an in-bubble
     * thumbnail is added above any text. {@code previewSourceOverride} is used
     * during the immediate "just sent" render when the file still lives on
     * disk under a different name than the persisted thumbnail.
     */
    private void addMessageBubble(ChatMessage msg, File previewSourceOverride) {
        // Phase 1: text bubble (always built — gives the user something to read
        // even if the image fails to decode).
        Label label = new Label(msg.getContent());
        label.setWrapText(true);
        label.setMaxWidth(500);
        label.getStyleClass().add(styleForRole(msg.getRole()));

        ContextMenu menu = new ContextMenu();
        MenuItem copyItem = new MenuItem("Copy Message");
        // Copies the label's current text, which is the message content.
        copyItem.setOnAction(e -> {
            javafx.scene.input.ClipboardContent cc = new javafx.scene.input.ClipboardContent();
            cc.putString(label.getText());
            javafx.scene.input.Clipboard.getSystemClipboard().setContent(cc);
        });
        menu.getItems().add(copyItem);
        label.setContextMenu(menu);

        // Phase 2: build the inner content. If the message has an image, wrap
        // image + text in a VBox (image first, caption below). Text-only
        // messages keep the original HBox-with-Label layout.
        Node bubble = label;
        // If no thumbnail can be built, because there is no source, the file is missing or the
        // decode fails, the plain label is used and the message still appears.
        if (msg.hasImage()) {
            ImageView iv = buildBubbleThumbnail(msg, previewSourceOverride);
            if (iv != null) {
                VBox box = new VBox(6);
                box.getStyleClass().add(styleForRole(msg.getRole()));
                box.getChildren().add(iv);
                if (msg.getContent() != null && !msg.getContent().isBlank()) {
                    // Strip background/padding from the inner label so the
                    // VBox's own bubble styling doesn't get doubled up.
                    label.getStyleClass().remove(styleForRole(msg.getRole()));
                    label.setStyle("-fx-padding:0;-fx-background-color:transparent;");
                    box.getChildren().add(label);
                }
                bubble = box;
            }
        }

        // User bubbles sit on the right; assistant and error bubbles sit on the left.
        HBox wrapper = new HBox(bubble);
        wrapper.setPadding(new Insets(2, 0, 2, 0));
        wrapper.setAlignment(msg.getRole() == ChatMessage.Role.USER
            ? Pos.CENTER_RIGHT : Pos.CENTER_LEFT);

        chatBox.getChildren().add(wrapper);
        scrollToBottom();
    }

    /**
     * USER and ERROR get their own style classes; ASSISTANT and any other role fall to the
     * assistant style.
     */
    private static String styleForRole(ChatMessage.Role role) {
        return switch (role) {
            case USER -> "ai-msg-user";
            case ERROR -> "ai-msg-error";
            default -> "ai-msg-assistant";
        };
    }

    /**
     * Prefers the override file from a fresh send and otherwise uses the persisted path, but only
     * if that file exists; returns null when neither is available.
     */
    private ImageView buildBubbleThumbnail(ChatMessage msg, File previewSourceOverride) {
        File src = previewSourceOverride;
        if (src == null && msg.hasImage()) {
            File f = new File(msg.getImagePath());
            if (f.exists()) src = f;
        }
        if (src == null) return null;
        try {
            // requestedWidth/Height downscale during decode — keeps RAM low.
            Image img = new Image(src.toURI().toString(), 160, 160,
                true /* preserveRatio */, true /* smooth */, true /* backgroundLoading */);
            ImageView iv = new ImageView(img);
            iv.setPreserveRatio(true);
            iv.setFitWidth(160);
            iv.setFitHeight(160);
            iv.setSmooth(true);
            iv.setCache(true);
            iv.getStyleClass().add("ai-msg-image");
            // Rounded corners via clip.
            javafx.scene.shape.Rectangle clip = new javafx.scene.shape.Rectangle();
            clip.setArcWidth(12); clip.setArcHeight(12);
            // The clip doesn't resize on its own, so this listener keeps the rounded rectangle
            // matching the view's bounds as the image loads and scales.
            iv.layoutBoundsProperty().addListener((obs, oldB, newB) -> {
                clip.setWidth(newB.getWidth()); clip.setHeight(newB.getHeight());
            });
            iv.setClip(clip);
            return iv;
        } catch (Exception e) {
            LOG.fine("Could not build bubble thumbnail: " + e.getMessage());
            return null;
        }
    }

    /**
     * Downscale the supplied source image to a small JPEG and persist it to
     * {@code dest} on a background thread.
     */
    private void persistThumbnailAsync(File source, java.nio.file.Path dest) {
        // Runs on the common fork-join pool. A failure is only logged at FINE and the message
        // keeps its thumbnail path, so buildBubbleThumbnail later finds no file and shows text
        // only.
        java.util.concurrent.CompletableFuture.runAsync(() -> {
            try {
                java.nio.file.Files.createDirectories(dest.getParent());
                // Use ImageIO directly so we get a BufferedImage we can
                // downscale without going through FX (the FX Image lives on the
                // FX thread and shouldn't be touched off-thread).
                java.awt.image.BufferedImage img = null;
                try {
                    // ImageIO.read returns null when no installed reader handles the format and
                    // throws on some bad input; both cases end in the verbatim-copy fallback.
                    img = javax.imageio.ImageIO.read(source);
                } catch (Exception e) {
                    // unsupported decode — fall back to a verbatim copy
                }
                if (img == null) {
                    // The copy keeps the original bytes under the .jpg name.
                    java.nio.file.Files.copy(source.toPath(), dest,
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    return;
                }
                int w = img.getWidth(), h = img.getHeight();
                final int target = 240;
                // Scales the longer side down to 240 px and never enlarges. For example, 1200×800
                // gives scale 0.2 and a 240×160 thumbnail, while 100×50 gives scale 1.0 and keeps
                // its size.
                double scale = Math.min(1.0, (double) target / Math.max(w, h));
                // Math.max(1, ...) stops a very thin image from rounding to zero; 4800×4 at scale
                // 0.05 would otherwise give a height of 0.
                int nw = Math.max(1, (int) Math.round(w * scale));
                int nh = Math.max(1, (int) Math.round(h * scale));
                // TYPE_INT_RGB has no alpha channel, which suits the JPEG writer; transparent
                // areas of the source lose their transparency when drawn onto it.
                java.awt.image.BufferedImage thumb =
                    new java.awt.image.BufferedImage(nw, nh,
                        java.awt.image.BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics2D g = thumb.createGraphics();
                g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,
                    java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(img, 0, 0, nw, nh, null);
                g.dispose();
                // Writes to a ".part" sibling and then moves it over dest atomically, so anything
                // reading dest never sees a half-written JPEG; if the file system can't move
                // atomically, the exception is caught and logged.
                java.nio.file.Path tmp = dest.resolveSibling(dest.getFileName() + ".part");
                javax.imageio.ImageIO.write(thumb, "jpg", tmp.toFile());
                java.nio.file.Files.move(tmp, dest,
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception e) {
                LOG.fine("Thumbnail persist failed for " + source.getName() + ": " + e.getMessage());
            }
        });
    }

    /**
     * Unlike info bubbles, errors are stored in the session history, so they are shown again when
     * the history is reloaded.
     */
    private void addErrorBubble(String text) {
        ChatMessage errorMsg = new ChatMessage(ChatMessage.Role.ERROR, text);
        ConversationManager.getInstance().addMessage(sessionKey, errorMsg);
        addMessageBubble(errorMsg);
    }

    /**
     * Info bubbles are neither stored in the conversation nor scrolled into view; they carry
     * greetings and voice errors.
     */
    private void addInfoBubble(String text) {
        Label label = new Label(text);
        label.setWrapText(true);
        label.setMaxWidth(500);
        label.getStyleClass().add("ai-msg-assistant");
        label.setStyle(label.getStyle() + "-fx-font-style:italic;");
        HBox wrapper = new HBox(label);
        wrapper.setAlignment(Pos.CENTER_LEFT);
        wrapper.setPadding(new Insets(2, 0, 2, 0));
        chatBox.getChildren().add(wrapper);
    }

    /**
     * Reads the subscription fresh from the DAO and returns silently when there is no shop id or
     * no subscription. The colour follows the usage percent: 80 or more is bold red, 50 up to 80
     * is amber, below 50 is green, so 65 shows amber.
     */
    private void updateQuotaLabel() {
        String shopId = LicenseManager.getInstance().getShopId();
        if (shopId == null) return;
        AiSubscriptionDao aiDao = new AiSubscriptionDao();
        AiSubscription sub = aiDao.findByShopId(shopId);
        if (sub == null) return;

        int remaining = sub.getRemainingQuota();
        int total = sub.getMonthlyQuota();
        double pct = sub.getUsagePercent();
        quotaLabel.setText(remaining + "/" + total + " queries remaining");

        if (pct >= 80) {
            quotaLabel.setStyle("-fx-font-size:12px;-fx-text-fill:#E74C3C;-fx-font-weight:bold;");
        } else if (pct >= 50) {
            quotaLabel.setStyle("-fx-font-size:12px;-fx-text-fill:#F39C12;");
        } else {
            quotaLabel.setStyle("-fx-font-size:12px;-fx-text-fill:#27AE60;");
        }
    }

    /**
     * The two nested runLater calls put setVvalue two event-queue turns later, giving the newly
     * added node time to be laid out before the pane scrolls to 1.0, the bottom.
     */
    private void scrollToBottom() {
        Platform.runLater(() -> Platform.runLater(() ->
            chatScrollPane.setVvalue(1.0)));
    }

    // ── Voice input ────────────────────────────────────────────────────────────

    @FXML
    private void handleMic() {
        // Ignored while a message is in flight. IDLE starts the flow and RECORDING stops it for
        // transcription; the other states do nothing.
        if (sending) return;
        switch (voiceState) {
            case IDLE -> beginVoiceFlow();
            case RECORDING -> finishRecording();
            // DOWNLOADING / TRANSCRIBING — button is disabled, ignore
            default -> { /* no-op */ }
        }
    }

    @FXML
    private void handleVoiceCancel() {
        // During a download this only raises the token, and the state changes when ensureModel
        // completes with a cancellation. During recording the service drops the recording and the
        // state returns to IDLE at once.
        switch (voiceState) {
            case DOWNLOADING -> {
                if (voiceCancelToken != null) voiceCancelToken.set(true);
            }
            case RECORDING -> {
                VoiceInputService.getInstance().cancelRecording();
                setVoiceState(VoiceState.IDLE);
            }
            // Cancel button is only visible during DOWNLOADING or RECORDING.
            default -> { /* no-op */ }
        }
    }

    /**
     * The download step is skipped when the model is already present.
     */
    private void beginVoiceFlow() {
        VoiceInputService svc = VoiceInputService.getInstance();
        if (svc.isModelReady()) {
            startRecording();
        } else {
            downloadModelThenRecord();
        }
    }

    private void downloadModelThenRecord() {
        setVoiceState(VoiceState.DOWNLOADING);
        voiceCancelToken = new java.util.concurrent.atomic.AtomicBoolean(false);
        voiceProgressBar.setProgress(0.0);
        // A total of -1 makes the label show "?" until the first progress report arrives.
        updateDownloadLabel(0, -1);

        // Progress callbacks arrive off the FX thread and are re-posted; any that land after the
        // state has left DOWNLOADING are dropped.
        VoiceInputService.getInstance().ensureModel(p ->
            Platform.runLater(() -> {
                if (voiceState != VoiceState.DOWNLOADING) return;  // ignore late progress updates
                voiceProgressBar.setProgress(p.fraction());
                updateDownloadLabel(p.downloadedBytes(), p.totalBytes());
            }),
            voiceCancelToken
        ).whenComplete((path, err) -> Platform.runLater(() -> {
            // Every outcome ends this download, so its token is dropped first.
            voiceCancelToken = null;
            if (err != null) {
                Throwable cause = unwrap(err);
                // A cancellation returns to IDLE quietly; other errors are logged and shown in the
                // chat. Success goes straight on to recording.
                if (cause instanceof WhisperModelStore.CancelledException) {
                    setVoiceState(VoiceState.IDLE);
                } else {
                    LOG.warning("Voice model download failed: " + cause.getMessage());
                    showVoiceError(I18n.getInstance().get("ai.voice.downloadFailed",
                        "Voice model download failed. Try again."));
                    setVoiceState(VoiceState.IDLE);
                }
                return;
            }
            startRecording();
        }));
    }

    /**
     * The state switches to RECORDING only after the service's startRecording returns; each caught
     * exception maps to a chat message and a return to IDLE.
     */
    private void startRecording() {
        try {
            VoiceInputService.getInstance().startRecording(elapsed ->
                Platform.runLater(() -> {
                    // Ticks that arrive after recording has ended are ignored, so they don't
                    // overwrite later status text.
                    if (voiceState == VoiceState.RECORDING) {
                        voiceStatusLabel.setText(I18n.getInstance().get("ai.voice.recording",
                            "Recording…") + " " + elapsed + "s");
                    }
                }));
            setVoiceState(VoiceState.RECORDING);
        } catch (VoiceInputService.NoMicException e) {
            showVoiceError(I18n.getInstance().get("ai.voice.error.noMic",
                "Microphone not available"));
            setVoiceState(VoiceState.IDLE);
        } catch (VoiceInputService.RuntimeUnavailableException e) {
            showVoiceError(I18n.getInstance().get("ai.voice.error.noRuntime",
                "Voice not supported on this device"));
            setVoiceState(VoiceState.IDLE);
        } catch (VoiceInputService.VoiceException e) {
            LOG.warning("startRecording failed: " + e.getMessage());
            showVoiceError(I18n.getInstance().get("ai.voice.error.noMic",
                "Microphone not available"));
            setVoiceState(VoiceState.IDLE);
        }
    }

    /**
     * Enters TRANSCRIBING first, which disables the mic and inputs until the result arrives.
     * Errors are unwrapped and matched: empty audio and a timeout get their own messages, and
     * anything else is logged and shown generically. A result that isEmpty is treated like empty
     * audio.
     */
    private void finishRecording() {
        setVoiceState(VoiceState.TRANSCRIBING);
        VoiceInputService.getInstance().stopRecording()
            .whenComplete((result, err) -> Platform.runLater(() -> {
                if (err != null) {
                    Throwable cause = unwrap(err);
                    String msg;
                    if (cause instanceof VoiceInputService.EmptyAudioException) {
                        msg = I18n.getInstance().get("ai.voice.error.empty",
                            "Didn't hear anything");
                    } else if (cause instanceof VoiceInputService.TranscriptionTimeoutException) {
                        msg = I18n.getInstance().get("ai.voice.error.timeout",
                            "Transcription took too long. Try a shorter clip.");
                    } else {
                        LOG.warning("Transcription failed: " + cause.getMessage());
                        msg = I18n.getInstance().get("ai.voice.error.api",
                            "Couldn't understand. Please try again.");
                    }
                    showVoiceError(msg);
                    setVoiceState(VoiceState.IDLE);
                    return;
                }
                if (result.isEmpty()) {
                    showVoiceError(I18n.getInstance().get("ai.voice.error.empty",
                        "Didn't hear anything"));
                    setVoiceState(VoiceState.IDLE);
                    return;
                }
                // The transcript is applied before the state returns to IDLE, which re-enables the
                // input field.
                applyTranscript(result);
                setVoiceState(VoiceState.IDLE);
            }));
    }

    /**
     * Replaces any existing input rather than appending to it; the field's direction follows the
     * transcript, and the caret goes to the end so the user can keep typing.
     */
    private void applyTranscript(TranscriptionResult result) {
        inputField.setText(result.text());
        inputField.setNodeOrientation(result.isRightToLeft()
            ? NodeOrientation.RIGHT_TO_LEFT : NodeOrientation.LEFT_TO_RIGHT);
        inputField.positionCaret(result.text().length());
        inputField.requestFocus();
    }

    /**
     * Maps each state to the mic icon, the status row, progress bar and cancel button, and the
     * disabled state of send, image and input; every state change in this controller goes through
     * here so those controls stay in step with voiceState.
     */
    private void setVoiceState(VoiceState next) {
        voiceState = next;
        I18n i18n = I18n.getInstance();
        switch (next) {
            case IDLE -> {
                com.bralaria.pos.util.IconHelper.setButtonIcon(micBtn,
                    "M12 14c1.7 0 3-1.3 3-3V5c0-1.7-1.3-3-3-3S9 3.3 9 5v6c0 1.7 1.3 3 3 3zm5.3-3c0 3-2.5 5.1-5.3 5.1S6.7 14 6.7 11H5c0 3.4 2.7 6.2 6 6.7V21h2v-3.3c3.3-.5 6-3.3 6-6.7h-1.7z");
                // In IDLE the mic stays disabled while a message is still being sent.
                micBtn.setDisable(sending);
                voiceStatusBox.setVisible(false); voiceStatusBox.setManaged(false);
                voiceProgressBar.setVisible(false); voiceProgressBar.setManaged(false);
                voiceCancelBtn.setVisible(false); voiceCancelBtn.setManaged(false);
                voiceStatusLabel.setText("");
                // Re-enable send/image (in case we got here from a transcribing path)
                sendBtn.setDisable(false);
                imageBtn.setDisable(false);
                inputField.setDisable(false);
            }
            case DOWNLOADING -> {
                micBtn.setDisable(true);
                voiceStatusBox.setVisible(true); voiceStatusBox.setManaged(true);
                voiceProgressBar.setVisible(true); voiceProgressBar.setManaged(true);
                voiceCancelBtn.setVisible(true); voiceCancelBtn.setManaged(true);
                voiceCancelBtn.setText(i18n.get("ai.voice.cancel", "Cancel"));
                sendBtn.setDisable(true);
                imageBtn.setDisable(true);
                // Leave the input field as-is (admin may have queued text)
            }
            case RECORDING -> {
                com.bralaria.pos.util.IconHelper.setButtonIcon(micBtn,
                    "M6 6h12v12H6z");  // stop square
                micBtn.setDisable(false);
                voiceStatusBox.setVisible(true); voiceStatusBox.setManaged(true);
                voiceProgressBar.setVisible(false); voiceProgressBar.setManaged(false);
                voiceCancelBtn.setVisible(true); voiceCancelBtn.setManaged(true);
                voiceCancelBtn.setText(i18n.get("ai.voice.cancel", "Cancel"));
                voiceStatusLabel.setText(i18n.get("ai.voice.recording", "Recording…") + " 0s");
                sendBtn.setDisable(true);
                imageBtn.setDisable(true);
                inputField.setDisable(true);
            }
            case TRANSCRIBING -> {
                com.bralaria.pos.util.IconHelper.setButtonIcon(micBtn,
                    "M12 14c1.7 0 3-1.3 3-3V5c0-1.7-1.3-3-3-3S9 3.3 9 5v6c0 1.7 1.3 3 3 3zm5.3-3c0 3-2.5 5.1-5.3 5.1S6.7 14 6.7 11H5c0 3.4 2.7 6.2 6 6.7V21h2v-3.3c3.3-.5 6-3.3 6-6.7h-1.7z");
                micBtn.setDisable(true);
                voiceStatusBox.setVisible(true); voiceStatusBox.setManaged(true);
                voiceProgressBar.setVisible(false); voiceProgressBar.setManaged(false);
                voiceCancelBtn.setVisible(false); voiceCancelBtn.setManaged(false);
                voiceStatusLabel.setText(i18n.get("ai.voice.transcribing", "Transcribing…"));
                sendBtn.setDisable(true);
                imageBtn.setDisable(true);
                inputField.setDisable(true);
            }
        }
    }

    /**
     * Byte counts are floored to whole MB, so 52,428,800 of 157,286,400 shows "50 / 150 MB", and a
     * total of zero or less shows as "?". Placeholders are replaced by plain string substitution,
     * so the localized text must contain {0} and {1}.
     */
    private void updateDownloadLabel(long downloaded, long total) {
        long mbDone = downloaded / (1024 * 1024);
        if (total > 0) {
            long mbTotal = total / (1024 * 1024);
            voiceStatusLabel.setText(I18n.getInstance()
                .get("ai.voice.downloading", "Downloading voice model… {0} / {1} MB")
                .replace("{0}", String.valueOf(mbDone))
                .replace("{1}", String.valueOf(mbTotal)));
        } else {
            voiceStatusLabel.setText(I18n.getInstance()
                .get("ai.voice.downloading", "Downloading voice model… {0} / {1} MB")
                .replace("{0}", String.valueOf(mbDone))
                .replace("{1}", "?"));
        }
    }

    private void showVoiceError(String message) {
        // Reuse the existing info-bubble pattern so the admin sees the error inline
        // in the chat (consistent with other AI flows).
        addInfoBubble(message);
    }

    /** Unwrap CompletionException wrappers so the caller can match on the typed cause. */
    private static Throwable unwrap(Throwable t) {
        Throwable cur = t;
        // Loops through nested wrappers and stops at one with no cause, so a non-null input never
        // yields null.
        while (cur instanceof java.util.concurrent.CompletionException && cur.getCause() != null) {
            cur = cur.getCause();
        }
        return cur;
    }
}
