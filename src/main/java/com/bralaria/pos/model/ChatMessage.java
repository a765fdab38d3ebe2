package com.bralaria.pos.model;

import java.time.LocalDateTime;

/**
 * One message of an AI chat conversation. Only USER and ASSISTANT messages are sent to the API;
 * ERROR messages are shown in the chat but never leave the app.
 */
public class ChatMessage {

    /**
     * apiRole maps every role but USER to "assistant", ERROR included, so filter with isApiMessage
     * before building the API history.
     */
    public enum Role { USER, ASSISTANT, ERROR }

    private final Role          role;
    private final String        content;
    /**
     * Set from the clock when the message is created, so a message rebuilt from saved history gets
     * the time it was rebuilt, not the time it was first sent.
     */
    private final LocalDateTime timestamp;
    /** Path of the thumbnail of an attached image, or null when the message has no image. */
    private final String        imagePath;

    /**
     * A message with no attached image.
     */
    public ChatMessage(Role role, String content) {
        this(role, content, null);
    }

    public ChatMessage(Role role, String content, String imagePath) {
        this.role = role;
        this.content = content;
        // hasImage treats a blank path the same as null: no image.
        this.imagePath = imagePath;
        this.timestamp = LocalDateTime.now();
    }

    public Role          getRole()      { return role; }
    public String        getContent()   { return content; }
    public LocalDateTime getTimestamp() { return timestamp; }
    public String        getImagePath() { return imagePath; }

    /** True if a thumbnail path is set. */
    public boolean hasImage() { return imagePath != null && !imagePath.isBlank(); }

    /** True for the roles that belong in the API conversation history (user and assistant). */
    public boolean isApiMessage() { return role == Role.USER || role == Role.ASSISTANT; }

    /** The role name the API expects: "user" or "assistant". */
    public String apiRole() { return role == Role.USER ? "user" : "assistant"; }
}
