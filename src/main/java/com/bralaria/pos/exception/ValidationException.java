/*
 * Validation failure for supplied data, carrying a technical message and a separate user-facing
 * message, with an optional cause.
 */
package com.bralaria.pos.exception;

/** Thrown when supplied data fails validation. */
public class ValidationException extends AppException {
    public ValidationException(String message, String userMessage) {
        super(message, userMessage);
    }
    public ValidationException(String message, String userMessage, Throwable cause) {
        super(message, userMessage, cause);
    }
}
