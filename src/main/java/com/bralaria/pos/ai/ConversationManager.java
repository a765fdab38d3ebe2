package com.bralaria.pos.ai;

import com.bralaria.pos.ai.language.LanguageMode;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.model.ChatMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Singleton that manages per-user AI conversation history.
 *
 * <p><strong>Ring buffer:</strong> keeps the last {@value MAX_MESSAGES} messages per
 * session. When the buffer is full, the oldest message is evicted.</p>
 *
 * <p><strong>Persistence:</strong> conversations are saved to a JSON file in the
 * app-data directory. They survive app restarts and re-logins.</p>
 *
 * <p><strong>Session key:</strong> {@code shopId_userId} so each user in each shop
 * has their own conversation.</p>
 */
public class ConversationManager {

    private static final Logger LOG = Logger.getLogger(ConversationManager.class.getName());
    /**
     * Cap per session; both addMessage and loadFromDisk trim to it, dropping from the front, so
     * the newest 20 messages are kept.
     */
    private static final int MAX_MESSAGES = 20;
    private static final String HISTORY_FILE = "ai_chat_history.json";

    /**
     * Guarded only by the synchronized getInstance; the constructor reads the history file, so the
     * first call pays for the disk load.
     */
    private static ConversationManager instance;

    // session key → message list
    private final ConcurrentHashMap<String, List<ChatMessage>> sessions = new ConcurrentHashMap<>();

    // session key → last detected language
    private final ConcurrentHashMap<String, LanguageMode> lastDetectedLanguage = new ConcurrentHashMap<>();

    // Set when the in-memory history has changed and still needs to be
    // written to disk by a background save thread.
    private volatile boolean dirty = false;

    /**
     * LocalDateTime is stored as its ISO-8601 toString form and parsed back with
     * LocalDateTime.parse, so the two adapters must stay symmetric.
     */
    private static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(LocalDateTime.class,
            (JsonSerializer<LocalDateTime>) (src, t, ctx) -> new JsonPrimitive(src.toString()))
        .registerTypeAdapter(LocalDateTime.class,
            (JsonDeserializer<LocalDateTime>) (json, t, ctx) -> LocalDateTime.parse(json.getAsString()))
        .create();

    private ConversationManager() {
        loadFromDisk();
    }

    public static synchronized ConversationManager getInstance() {
        if (instance == null) {
            instance = new ConversationManager();
        }
        return instance;
    }

    // ──────────────────────────────────────────────────────────────────────────
    //  Session key helper
    // ──────────────────────────────────────────────────────────────────────────

    public static String sessionKey(String shopId, int userId) {
        // A null shopId maps to "LOCAL", so shop null with user 7 gives "LOCAL_7" and shares a
        // session with a shop literally named "LOCAL".
        return (shopId != null ? shopId : "LOCAL") + "_" + userId;
    }

    // ──────────────────────────────────────────────────────────────────────────
    //  Message management
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * Add a message to the conversation history for a session.
     * Automatically evicts the oldest message if the buffer is full.
     */
    public void addMessage(String sessionKey, ChatMessage message) {
        // compute runs atomically per key in ConcurrentHashMap, so two adds for the same new
        // session cannot each create a separate list.
        sessions.compute(sessionKey, (key, messages) -> {
            if (messages == null) {
                messages = new ArrayList<>();
            }
            // The lock on the list pairs with the one in saveToDisk, so a snapshot never sees an
            // add half-applied or the list mid-eviction.
            synchronized (messages) {
                messages.add(message);
                // Ring buffer eviction — also clean up thumbnail files of evicted
                // messages so the per-session cap doesn't bleed disk.
                while (messages.size() > MAX_MESSAGES) {
                    // With 20 stored, adding a 21st removes index 0 and deletes its thumbnail file
                    // before the list is saved.
                    ChatMessage evicted = messages.removeFirst();
                    deleteThumbnail(evicted);
                }
            }
            return messages;
        });
        // Every add starts a new save thread; the dirty flag lets later threads skip if an earlier
        // one already cleared it.
        saveToDiskAsync();
    }

    /**
     * Get the full conversation history for a session (newest last).
     */
    public List<ChatMessage> getHistory(String sessionKey) {
        List<ChatMessage> messages = sessions.get(sessionKey);
        // Returns a copy, so callers can iterate while other threads keep adding; an unknown key
        // yields an empty immutable list, never null.
        return messages != null
            ? Collections.unmodifiableList(new ArrayList<>(messages))
            : List.of();
    }

    /**
     * Returns the conversation history filtered to the messages that are
     * sent to the API ({@link ChatMessage#isApiMessage()}).
     */
    public List<ChatMessage> getApiHistory(String sessionKey) {
        return getHistory(sessionKey).stream()
            .filter(ChatMessage::isApiMessage)
            .toList();
    }

    /**
     * Stores the last detected language mode for a session.
     */
    public void setLastDetectedLanguage(String sessionKey, LanguageMode mode) {
        lastDetectedLanguage.put(sessionKey, mode);
    }

    /**
     * Returns the last detected language mode for a session (null if none detected yet).
     */
    public LanguageMode getLastDetectedLanguage(String sessionKey) {
        return lastDetectedLanguage.get(sessionKey);
    }

    /**
     * Clear conversation history for a session.
     */
    public void clearSession(String sessionKey) {
        // Removing from the map first means a concurrent add for this key starts a fresh list
        // instead of reviving the cleared one.
        List<ChatMessage> removed = sessions.remove(sessionKey);
        if (removed != null) {
            // Reclaim thumbnail files for any messages that included images —
            // otherwise the thumbs directory grows unbounded across long-running
            // sessions and disk fills silently.
            for (ChatMessage m : removed) deleteThumbnail(m);
        }
        // The detected language is dropped too, so a cleared session starts with no language until
        // a new one is detected.
        lastDetectedLanguage.remove(sessionKey);
        saveToDiskAsync();
    }

    /**
     * Clear all sessions.
     *
     * <p>Deletes the per-message thumbnail files of every session before
     * dropping them so the thumbnails directory doesn't grow.</p>
     */
    public void clearAll() {
        // Thumbnails are deleted before the map is cleared; lastDetectedLanguage is left as is
        // here, unlike clearSession.
        sessions.values().forEach(list ->
                list.forEach(this::deleteThumbnail));
        sessions.clear();
        saveToDiskAsync();
    }

    /**
     * Returns the number of messages in a session.
     */
    public int sessionSize(String sessionKey) {
        List<ChatMessage> messages = sessions.get(sessionKey);
        return messages != null ? messages.size() : 0;
    }

    // ──────────────────────────────────────────────────────────────────────────
    //  Persistence (JSON file)
    // ──────────────────────────────────────────────────────────────────────────

    private Path getHistoryPath() {
        try {
            // Any failure resolving the app-data path is turned into null, which makes load and
            // save silently do nothing.
            return AppConfig.getInstance().getAppDataPath().resolve(HISTORY_FILE);
        } catch (Exception e) {
            return null;
        }
    }

    private void loadFromDisk() {
        Path path = getHistoryPath();
        if (path == null || !Files.exists(path)) return;
        try {
            String json = Files.readString(path);
            Type type = new TypeToken<Map<String, List<ChatMessageDto>>>() {}.getType();
            // The file holds session key to list of DTOs; a malformed file lands in the catch
            // below and starts with empty history.
            Map<String, List<ChatMessageDto>> data = GSON.fromJson(json, type);
            if (data != null) {
                data.forEach((key, dtos) -> {
                    List<ChatMessage> msgs = new ArrayList<>();
                    for (ChatMessageDto dto : dtos) {
                        // The timestamp in the DTO is not passed back, so a reloaded message
                        // carries whatever time its constructor assigns.
                        msgs.add(dto.toMessage());
                    }
                    // Trim to max size
                    while (msgs.size() > MAX_MESSAGES) {
                        msgs.removeFirst();
                    }
                    sessions.put(key, msgs);
                });
                // Counts all sessions in the map after loading, not only the ones read from this
                // file.
                LOG.info("Loaded " + sessions.size() + " chat sessions from disk");
            }
        } catch (Exception e) {
            LOG.warning("Failed to load chat history: " + e.getMessage());
        }
    }

    /**
     * Mark the in-memory state dirty and save it on a background daemon
     * thread, so the caller doesn't block on JSON serialisation and the
     * file write.
     */
    private void saveToDiskAsync() {
        dirty = true;
        Thread flusher = new Thread(() -> {
            // A thread that starts after another already flushed sees dirty false and exits
            // without writing.
            if (!dirty) return;
            // Clear BEFORE flushing so any addMessage during the write re-dirties
            // and triggers the next flush.
            dirty = false;
            saveToDisk();
        }, "ai-history-save");
        flusher.setDaemon(true);
        flusher.start();
    }

    /**
     * Synchronous flush — writes the current state to disk on the calling
     * thread.
     */
    public void flush() {
        // Writes even when not dirty as long as any session exists; with no sessions and nothing
        // pending it skips, leaving the old file.
        if (dirty || !sessions.isEmpty()) {
            saveToDisk();
        }
    }

    private synchronized void saveToDisk() {
        Path path = getHistoryPath();
        if (path == null) return;
        try {
            Map<String, List<ChatMessageDto>> data = new LinkedHashMap<>();
            sessions.forEach((key, msgs) -> {
                List<ChatMessage> snapshot;
                synchronized (msgs) {
                    snapshot = new ArrayList<>(msgs);
                }
                List<ChatMessageDto> dtos = new ArrayList<>();
                for (ChatMessage msg : snapshot) {
                    dtos.add(ChatMessageDto.from(msg));
                }
                data.put(key, dtos);
            });
            // Overwrites the whole file in one call; saves run one at a time, each taking its
            // snapshot under the lock, so the last write holds the newest state.
            Files.writeString(path, GSON.toJson(data));
        } catch (IOException e) {
            LOG.warning("Failed to save chat history: " + e.getMessage());
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    //  DTO for JSON serialization
    // ──────────────────────────────────────────────────────────────────────────

    private static class ChatMessageDto {
        String role;
        String content;
        String timestamp;
        String imagePath;

        static ChatMessageDto from(ChatMessage msg) {
            ChatMessageDto dto = new ChatMessageDto();
            dto.role = msg.getRole().name();
            dto.content = msg.getContent();
            dto.timestamp = msg.getTimestamp().toString();
            dto.imagePath = msg.getImagePath();
            return dto;
        }

        ChatMessage toMessage() {
            ChatMessage.Role r;
            try {
                r = ChatMessage.Role.valueOf(role);
            } catch (Exception e) {
                // An unknown or null role name in the file becomes ASSISTANT instead of failing
                // the whole load.
                r = ChatMessage.Role.ASSISTANT;
            }
            return new ChatMessage(r, content, imagePath);
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    //  Thumbnail cleanup
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * Resolves the on-disk thumbnail directory used by the AI Assistant for
     * persisting chat images. Lives under the app-data directory so it survives
     * the chat panel being closed/reopened.
     */
    public Path getThumbnailDir() {
        return AppConfig.getInstance().getAppDataPath().resolve("ai").resolve("thumbs");
    }

    /**
     * Deletes the on-disk thumbnail referenced by a ChatMessage, if any.
     * Called from the ring-buffer eviction and the clear paths so we don't
     * leak storage as old conversations roll off.
     */
    private void deleteThumbnail(ChatMessage msg) {
        if (msg == null || !msg.hasImage()) return;
        try {
            // Relies on the stored path being absolute or relative to the working directory;
            // failures are logged at fine level only.
            Path p = Path.of(msg.getImagePath());
            Files.deleteIfExists(p);
        } catch (Exception e) {
            // Best-effort — never block a clear operation on I/O failure.
            LOG.fine("Could not delete thumbnail " + msg.getImagePath() + ": " + e.getMessage());
        }
    }
}
