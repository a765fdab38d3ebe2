package com.bralaria.pos.util;

import com.bralaria.pos.exception.ValidationException;

import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import javafx.scene.control.TextFormatter;

/**
 * Input checks shared by forms and services.
 *
 * <p>The {@code require…}/{@code validate…} methods throw {@link ValidationException} with the
 * same readable text as both log and user message, e.g. "Customer name is required.", so a
 * caller can show {@code getMessage()} or {@code getUserMessage()} as it is. The formatters
 * restrict what can be typed into a {@link javafx.scene.control.TextField}.
 */
public final class InputValidator {

    /** Digits with at most one decimal point; an empty text is allowed while typing. */
    private static final Pattern DECIMAL = Pattern.compile("\\d*(\\.\\d*)?");
    /** Digits only. */
    private static final Pattern INTEGER = Pattern.compile("\\d*");
    /** name@domain.tld, deliberately loose: one @, no spaces, a dot in the domain. */
    private static final Pattern EMAIL =
            Pattern.compile("^[A-Za-z0-9._%+'-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    private InputValidator() {}

    /**
     * Formatter that accepts only non-negative decimal numbers such as {@code 12}, {@code 12.5}
     * or {@code .5}. An edit that would make the text anything else is rejected, and the field
     * keeps its previous text.
     */
    public static TextFormatter<String> numericFormatter() {
        // A new formatter is made on each call because one TextFormatter serves a single control.
        // An empty text and a lone "." pass the filter, so code that parses the field must allow
        // for both.
        return new TextFormatter<>(filterFor(DECIMAL));
    }

    /** Formatter that accepts only digits (a non-negative whole number). */
    public static TextFormatter<String> integerFormatter() {
        return new TextFormatter<>(filterFor(INTEGER));
    }

    /**
     * Returning null from a TextFormatter filter rejects the change.
     */
    private static UnaryOperator<TextFormatter.Change> filterFor(Pattern allowed) {
        // The whole resulting text is checked, not just the inserted part, so pasting "1.2.3" or
        // typing a second point is refused.
        return change -> allowed.matcher(change.getControlNewText()).matches() ? change : null;
    }

    /**
     * Throws if {@code value} is null, empty or only whitespace.
     *
     * @param fieldName name shown in the message, e.g. "Supplier name"
     */
    public static void requireNotBlank(String value, String fieldName) {
        if (value == null || value.isBlank()) {
            String msg = fieldName + " is required.";
            // The same text serves as both the log message and the user message.
            throw new ValidationException(msg, msg);
        }
    }

    /** Throws if {@code value} is below zero (or not a number). */
    public static void requireNonNegative(double value, String fieldName) {
        // Written as !(>= 0) so NaN is rejected as well.
        if (!(value >= 0)) {
            String msg = fieldName + " cannot be negative.";
            throw new ValidationException(msg, msg);
        }
    }

    /** Throws if {@code email} is blank or not of the form name@domain.tld. */
    public static void validateEmail(String email, String fieldName) {
        // A blank email is reported as "is required", not as invalid.
        requireNotBlank(email, fieldName);
        // Only the checked copy is trimmed, so surrounding spaces pass without changing the
        // caller's value.
        if (!EMAIL.matcher(email.trim()).matches()) {
            String msg = fieldName + " is not a valid email address.";
            throw new ValidationException(msg, msg);
        }
    }
}
