/*
 * Persistence failure that carries a technical message and a separate user-facing message, with an
 * optional cause.
 */
package com.bralaria.pos.exception;

/** Signals a persistence failure. */
public class PersistenceException extends AppException {
    public PersistenceException(String message, String userMessage) {
        super(message, userMessage);
    }
    public PersistenceException(String message, String userMessage, Throwable cause) {
        super(message, userMessage, cause);
    }
}
