package com.bralaria.pos.exception;

/**
 * Base of the application's unchecked failures. The message is for logs; userMessage is the text
 * meant for display.
 */
public class AppException extends RuntimeException {
    private final String userMessage;

    public AppException(String message, String userMessage) {
        super(message);
        this.userMessage = userMessage;
    }
    /**
     * Keeps the underlying failure as the cause, so logged stack traces reach the original error.
     */
    public AppException(String message, String userMessage, Throwable cause) {
        super(message, cause);
        this.userMessage = userMessage;
    }

    public String getUserMessage() { return userMessage; }
}
