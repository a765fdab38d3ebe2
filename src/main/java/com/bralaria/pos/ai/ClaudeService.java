package com.bralaria.pos.ai;

import com.bralaria.pos.ai.language.LanguageConfig;
import com.bralaria.pos.dao.DatabaseManager;
import com.bralaria.pos.model.ChatMessage;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

/**
 * HTTP client for the Anthropic Claude API using Java's built-in HttpClient.
 * Defaults to the claude-haiku-4-5-20251001 model with the /v1/messages endpoint.
 *
 * <p>The API key is read from the {@code BILLKARO_API_KEY} environment variable or
 * from the {@code ai_product_config} table in the database.
 * Values are read from the DB on every call so that config changes
 * take effect immediately without a restart.</p>
 *
 * <p>Implemented as a thread-safe singleton. The request methods run on background
 * threads via {@link CompletableFuture}.</p>
 */
public class ClaudeService {

    private static final Logger LOG = Logger.getLogger(ClaudeService.class.getName());

    private static final String DEFAULT_API_URL    = "https://api.anthropic.com/v1/messages";
    private static final String DEFAULT_MODEL      = "claude-haiku-4-5-20251001";
    private static final int    DEFAULT_MAX_TOKENS = 1024;
    private static final String DEFAULT_API_VERSION = "2023-06-01";

    /**
     * These constants are never read; requests resolve URL, model and max tokens from the database
     * on each call and fall back to the DEFAULT_ values.
     */
    private static final String API_URL     = DEFAULT_API_URL;
    private static final String MODEL       = DEFAULT_MODEL;
    private static final int    MAX_TOKENS  = DEFAULT_MAX_TOKENS;
    private static final String API_VERSION = DEFAULT_API_VERSION;

    private static ClaudeService instance;

    private final HttpClient httpClient;

    /** Cached language config — invalidated via {@link #invalidateLanguageConfig()}. */
    private volatile LanguageConfig cachedLanguageConfig;

    private ClaudeService() {
        // The connect timeout covers only connection setup; each request sets its own overall
        // timeout in buildHttpRequest.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .executor(Executors.newVirtualThreadPerTaskExecutor())
                .build();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance and therefore only one
     * HttpClient.
     */
    public static synchronized ClaudeService getInstance() {
        if (instance == null) {
            instance = new ClaudeService();
        }
        return instance;
    }

    /**
     * Sends a message to Claude asynchronously and returns the response text.
     *
     * @param systemPrompt the system instruction for Claude
     * @param history      previous conversation messages (API-visible only)
     * @param userMessage  the new user message to send
     * @return a future that completes with Claude's response text, or an error message
     */
    public CompletableFuture<String> sendMessage(String systemPrompt,
                                                  List<ChatMessage> history,
                                                  String userMessage) {
        // Runs on the common ForkJoinPool, so a slow database lookup or HTTP call holds a pool
        // thread until the request timeout ends.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The key is resolved again on every call, so a key added to the database takes
                // effect on the next message without a restart.
                String apiKey = resolveApiKey();
                // A missing key produces a bracketed message instead of a failed future; callers
                // always get a string to show.
                if (apiKey == null || apiKey.isBlank()) {
                    return "[AI service not configured. "
                            + "Please contact Northwind Software support to enable AI features.]";
                }

                String requestBody = buildRequestBody(systemPrompt, history, userMessage);
                // URL, key and max tokens are resolved per request from the current DB values.

                // 30-second timeout for a cloud LLM call.
                HttpRequest request = buildHttpRequest(resolveApiUrl(), apiKey, requestBody, 30);

                HttpResponse<String> response = httpClient.send(request,
                        HttpResponse.BodyHandlers.ofString());

                return parseResponse(response.statusCode(), response.body());

            } catch (Exception e) {
                LOG.warning("Claude API error: " + e.getMessage());
                // Any exception, including a timeout or an interrupt, becomes a user-facing
                // string, so the future never completes exceptionally.
                return categorizeError(e);
            }
        });
    }

    /**
     * Tests the API connection with a minimal ping.
     *
     * @return CompletableFuture that completes with true if API is reachable
     */
    public CompletableFuture<Boolean> testConnection() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String apiKey = resolveApiKey();
                if (apiKey == null || apiKey.isBlank()) return false;

                JsonObject root = new JsonObject();
                root.addProperty("model", resolveModel());
                // One output token keeps the ping as cheap as possible; only the status code
                // matters, not the reply text.
                root.addProperty("max_tokens", 1);
                JsonArray msgs = new JsonArray();
                JsonObject msg = new JsonObject();
                msg.addProperty("role", "user");
                msg.addProperty("content", "Hi");
                msgs.add(msg);
                root.add("messages", msgs);

                String body = new com.google.gson.Gson().toJson(root);
                HttpRequest request = buildHttpRequest(resolveApiUrl(), apiKey, body, 10);

                HttpResponse<String> response = httpClient.send(request,
                        HttpResponse.BodyHandlers.ofString());
                LOG.info("API test response: HTTP " + response.statusCode());
                if (response.statusCode() != 200) {
                    LOG.warning("API test failed body: " + response.body());
                }
                // Only HTTP 200 counts as reachable; a 401 from a bad key or a 429 from rate
                // limiting also returns false.
                return response.statusCode() == 200;

            } catch (Exception e) {
                LOG.warning("API connection test failed: " + e.getMessage());
                return false;
            }
        });
    }

    /**
     * Sends an image message (crop photo) to Claude for vision analysis.
     * Reads the image file, resizes if needed, base64 encodes, and builds
     * a multipart content array for the Claude Vision API.
     *
     * @param systemPrompt  the system instruction
     * @param history       previous conversation messages (API-visible only)
     * @param userMessage   user's text message (may be empty)
     * @param imageFile     the crop image file
     * @return CompletableFuture with Claude's text response
     */
    public CompletableFuture<String> sendMessageWithImage(String systemPrompt,
                                                           List<ChatMessage> history,
                                                           String userMessage,
                                                           File imageFile) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String apiKey = resolveApiKey();
                if (apiKey == null || apiKey.isBlank()) {
                    return "[AI service not configured. "
                            + "Please contact Northwind Software support to enable AI features.]";
                }

                // Resize if needed and encode
                File processed = CropImageService.resizeIfNeeded(imageFile);
                String base64 = CropImageService.encodeImageToBase64(processed);
                String mediaType = CropImageService.detectMediaType(imageFile);

                String requestBody = buildImageRequestBody(systemPrompt, history,
                        userMessage, base64, mediaType);
                // Allows 60 seconds instead of 30 because the request carries a base64 image and
                // vision replies are slower.
                HttpRequest request = buildHttpRequest(resolveApiUrl(), apiKey, requestBody, 60);

                HttpResponse<String> response = httpClient.send(request,
                        HttpResponse.BodyHandlers.ofString());

                return parseResponse(response.statusCode(), response.body());

            } catch (Exception e) {
                LOG.warning("Claude API image error: " + e.getMessage());
                return categorizeError(e);
            }
        });
    }

    /**
     * Builds an {@link HttpRequest} with the auth header determined by DB config.
     *
     * <p>The auth header name is read from {@code portal_auth_header} and defaults
     * to {@code x-api-key}; the API key is sent as that header's value.</p>
     */
    private HttpRequest buildHttpRequest(String url, String apiKey, String body, int timeoutSec) {
        // Each call runs three database lookups for header config, on top of those for URL, model
        // and max tokens.
        String authHeader    = resolveConfigValue("portal_auth_header",    "x-api-key");
        String versionHeader = resolveConfigValue("portal_version_header", "");
        String versionValue  = resolveConfigValue("portal_version_value",  "");

        HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Content-Type", "application/json")
                .header(authHeader, apiKey)
                .timeout(Duration.ofSeconds(timeoutSec))
                .POST(HttpRequest.BodyPublishers.ofString(body));

        // Only add anthropic-version when the config doesn't supply its own version header.
        if (!versionHeader.isBlank() && !versionValue.isBlank()) {
            builder.header(versionHeader, versionValue);
        } else {
            builder.header("anthropic-version", DEFAULT_API_VERSION);
        }

        return builder.build();
    }

    /**
     * Returns the cached language configuration, loading from DB on first call.
     */
    public LanguageConfig getLanguageConfig() {
        // The volatile field is read once into a local so the null check and the return see the
        // same value.
        LanguageConfig config = cachedLanguageConfig;
        if (config == null) {
            // No lock is taken, so concurrent first calls may each load from the database; the
            // last write wins, which is harmless.
            config = LanguageConfig.loadFromDb();
            cachedLanguageConfig = config;
        }
        return config;
    }

    /** Invalidates the cached language config so the next call reloads it from the DB. */
    public void invalidateLanguageConfig() {
        cachedLanguageConfig = null;
    }

    // ── Private helpers ──────────────────────────────────────────────────────

    private String buildImageRequestBody(String systemPrompt,
                                          List<ChatMessage> history,
                                          String userMessage,
                                          String base64,
                                          String mediaType) {
        JsonObject root = new JsonObject();
        root.addProperty("model", resolveModel());
        root.addProperty("max_tokens", resolveMaxTokens());
        root.addProperty("system", systemPrompt);

        JsonArray messages = new JsonArray();

        // Conversation history
        for (ChatMessage msg : history) {
            if (msg.isApiMessage()) {
                JsonObject m = new JsonObject();
                m.addProperty("role", msg.apiRole());
                m.addProperty("content", msg.getContent());
                messages.add(m);
            }
        }

        // Current user message with image + text
        JsonObject userMsg = new JsonObject();
        userMsg.addProperty("role", "user");

        // The image block is placed before the text block inside the single user turn.
        JsonArray content = new JsonArray();
        content.add(CropImageService.buildImageContentBlock(base64, mediaType));

        JsonObject textBlock = new JsonObject();
        textBlock.addProperty("type", "text");
        // If userMessage is empty, an empty text block is still sent.
        textBlock.addProperty("text", userMessage);
        content.add(textBlock);

        userMsg.add("content", content);
        messages.add(userMsg);

        root.add("messages", messages);
        return new com.google.gson.Gson().toJson(root);
    }

    private String buildRequestBody(String systemPrompt,
                                     List<ChatMessage> history,
                                     String userMessage) {
        JsonObject root = new JsonObject();
        root.addProperty("model", resolveModel());
        root.addProperty("max_tokens", resolveMaxTokens());
        root.addProperty("system", systemPrompt);

        JsonArray messages = new JsonArray();

        // Conversation history
        for (ChatMessage msg : history) {
            if (msg.isApiMessage()) {
                JsonObject m = new JsonObject();
                m.addProperty("role", msg.apiRole());
                m.addProperty("content", msg.getContent());
                messages.add(m);
            }
        }

        // Current user message
        JsonObject userMsg = new JsonObject();
        userMsg.addProperty("role", "user");
        userMsg.addProperty("content", userMessage);
        messages.add(userMsg);

        root.add("messages", messages);
        return new com.google.gson.Gson().toJson(root);
    }

    private String parseResponse(int statusCode, String body) {
        if (statusCode == 200) {
            try {
                JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                JsonArray content = json.getAsJsonArray("content");
                if (content != null && !content.isEmpty()) {
                    // Only the first content block's text is returned; further blocks are dropped.
                    // A first block with no "text" field throws here and is reported as a parse
                    // error.
                    return content.get(0).getAsJsonObject().get("text").getAsString();
                }
                return "[Empty response from AI]";
            } catch (Exception e) {
                LOG.warning("Failed to parse Claude response: " + e.getMessage());
                return "[Error parsing AI response. Please try again.]";
            }
        }

        // The full error body is logged, which may contain the provider's error details.
        LOG.warning("Claude API error HTTP " + statusCode + ": " + body);

        String apiError = extractApiError(body);
        return switch (statusCode) {
            // A 400 is mapped from the API's own error text, because one status code covers image,
            // size and context-length failures.
            case 400 -> friendlyBadRequest(apiError);
            case 401 -> "[Authentication error — invalid API key. Please contact support.]";
            case 413 -> "[The image is too large. Please use an image under 5 MB.]";
            case 415 -> "[This image format isn't supported. Please use a JPG, PNG, GIF, or WEBP file.]";
            case 429 -> "[Rate limit exceeded. Please wait a moment and try again.]";
            case 500, 502, 503 -> "[Claude AI service is temporarily unavailable. Please try again later.]";
            default -> "[Couldn't reach the AI service right now. Please try again in a moment.]";
        };
    }

    /**
     * Maps an API 400 to a helpful cashier-facing message based on the
     * API's error text.
     */
    private String friendlyBadRequest(String apiError) {
        // A null value means the body was not JSON or had no error.message field.
        if (apiError == null) return "[The AI service couldn't process this request. Please try again.]";
        String lower = apiError.toLowerCase();
        // The checks run in order and the first match wins. Media-type mismatch comes before the
        // generic image checks, because its text may also mention "image" with "size".
        if (lower.contains("media_type") || lower.contains("media type")
                || (lower.contains("image") && lower.contains("appears to be"))) {
            return "[We couldn't read this image — the file type doesn't match its contents. "
                 + "Please re-save the image as JPG or PNG and try again.]";
        }
        if (lower.contains("could not process image") || lower.contains("invalid image")
                || lower.contains("corrupt") || lower.contains("decode")) {
            return "[This image couldn't be processed. Please try a different image, "
                 + "or re-save it as JPG or PNG.]";
        }
        if (lower.contains("image") && (lower.contains("too large") || lower.contains("size"))) {
            return "[The image is too large. Please use an image under 5 MB.]";
        }
        if (lower.contains("image") && (lower.contains("dimension") || lower.contains("pixel"))) {
            return "[The image dimensions are too large. Please use an image up to 8000×8000 pixels.]";
        }
        if (lower.contains("unsupported") && lower.contains("image")) {
            return "[This image format isn't supported. Please use a JPG, PNG, GIF, or WEBP file.]";
        }
        // Any 400 that mentions tokens or context is treated as an over-long conversation and the
        // user is told to start a new chat.
        if (lower.contains("token") || lower.contains("context")) {
            return "[The conversation has grown too long. Please start a new chat.]";
        }
        return "[The AI service couldn't process this request. Please try again.]";
    }

    private String extractApiError(String body) {
        try {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            JsonObject error = json.getAsJsonObject("error");
            if (error != null && error.has("message")) {
                return error.get("message").getAsString();
            }
        } catch (Exception ignored) { }
        return null;
    }

    private String categorizeError(Exception e) {
        // Matching is done on the lower-cased exception message, so the result depends on wording
        // from the JDK and from ImageIO. The class name is matched too: HttpClient's
        // ConnectException for a refused connection carries no message.
        String msg = (e.getClass().getSimpleName() + " "
                + (e.getMessage() != null ? e.getMessage() : "")).toLowerCase();
        // Network causes are checked first, because an unresolved-host message could also contain
        // "not found".
        if (msg.contains("connect") || msg.contains("unresolvedaddress") || msg.contains("timeout")) {
            return "[Network error — please check your internet connection and try again.]";
        }
        if (msg.contains("nosuchfile") || msg.contains("no such file") || msg.contains("not found")) {
            return "[The image file couldn't be found. Please pick the image again.]";
        }
        if (msg.contains("permission denied") || msg.contains("accessdenied") || msg.contains("access denied")) {
            return "[Couldn't open the image — permission was denied. Try copying the image to your Desktop and selecting it from there.]";
        }
        if (msg.contains("could not read image") || msg.contains("imageio")
                || msg.contains("unable to read") || msg.contains("decode")) {
            return "[We couldn't read this image. Please try a different image, or re-save it as JPG or PNG.]";
        }
        // The fallback mentions images even when the failure came from a text-only sendMessage
        // call.
        return "[Something went wrong while sending the image. Please try again, or try a different image saved as JPG or PNG.]";
    }

    /**
     * Resolves the API key using the following priority order:
     * <ol>
     *   <li>{@code BILLKARO_API_KEY} environment variable</li>
     *   <li>{@code portal_api_key} in {@code ai_product_config} DB table</li>
     *   <li>{@code api_key} in {@code ai_product_config} DB table</li>
     * </ol>
     *
     * <p>Called on every request so changes to the DB take effect without restart.</p>
     */
    String resolveApiKey() {
        String envKey = System.getenv("BILLKARO_API_KEY");
        // The environment variable takes priority over the database, so a key set in the
        // environment cannot be replaced from the config table.
        if (envKey != null && !envKey.isBlank()) return envKey;
        String portalKey = resolveConfigValue("portal_api_key", "");
        if (!portalKey.isBlank()) return portalKey;
        // Returns null when no source has a key; callers check for both null and blank.
        return resolveConfigValue("api_key", null);
    }

    private String resolveApiUrl() {
        String url = resolveConfigValue("portal_model_url", "");
        return url.isBlank() ? DEFAULT_API_URL : url;
    }

    /**
     * Returns true when a non-blank API key is available from any of the
     * supported sources (env var, portal key, or direct api_key).
     * Does not make a network call.
     */
    public boolean isConfigured() {
        String key = resolveApiKey();
        return key != null && !key.isBlank();
    }

    /**
     * Resolves the model ID, preferring the portal-supplied model if available.
     * Reads both values independently so a blank/missing portal_model_id never
     * overrides the configured model.
     */
    private String resolveModel() {
        String portalModel = resolveConfigValue("portal_model_id", "");
        if (!portalModel.isBlank()) return portalModel;
        // A database "model" row is used only when portal_model_id is blank or missing; otherwise
        // DEFAULT_MODEL is used.
        return resolveConfigValue("model", DEFAULT_MODEL);
    }

    /**
     * Resolves the max-tokens ceiling, preferring the portal-supplied value if available.
     * Reads both values independently so a blank/missing portal_max_tokens never
     * overrides the configured max_tokens.
     */
    private int resolveMaxTokens() {
        try {
            String portalVal = resolveConfigValue("portal_max_tokens", "");
            // A non-numeric value falls back to DEFAULT_MAX_TOKENS, and so does a non-numeric
            // portal value, even when a valid max_tokens row exists. Zero or negative values are
            // passed through unchanged.
            if (!portalVal.isBlank()) return Integer.parseInt(portalVal);
            return Integer.parseInt(resolveConfigValue("max_tokens", String.valueOf(DEFAULT_MAX_TOKENS)));
        } catch (NumberFormatException ignored) {
            return DEFAULT_MAX_TOKENS;
        }
    }

    /**
     * Reads a single value from the {@code ai_product_config} table.
     * Returns {@code defaultValue} if no row is found or the DB is unavailable.
     */
    private String resolveConfigValue(String key, String defaultValue) {
        try {
            // The connection is not closed here; it is obtained from DatabaseManager and only the
            // statement is scoped to this method.
            Connection conn = DatabaseManager.getInstance().getConnection();
            if (conn == null) return defaultValue;
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT config_value FROM ai_product_config WHERE config_key=?")) {
                ps.setString(1, key);
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    String val = rs.getString("config_value");
                    // A blank stored value counts as absent, so clearing a row in the table
                    // restores the default.
                    if (val != null && !val.isBlank()) return val;
                }
            }
        } catch (Exception e) {
            // Logged at FINE because a missing table or database is an expected way to fall back
            // to defaults.
            LOG.fine("Could not read config " + key + ": " + e.getMessage());
        }
        return defaultValue;
    }
}
