/*
 * Business-logic failure that carries a technical message and a separate user-facing message, with
 * an optional cause.
 */
package com.bralaria.pos.exception;

/** Signals a business logic failure. */
public class ServiceException extends AppException {
    public ServiceException(String message, String userMessage) {
        super(message, userMessage);
    }
    public ServiceException(String message, String userMessage, Throwable cause) {
        super(message, userMessage, cause);
    }
}
