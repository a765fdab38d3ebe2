package com.bralaria.pos.util;

import com.bralaria.pos.config.AppConfig;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.logging.Logger;

import javafx.scene.control.DatePicker;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;
import javafx.util.StringConverter;

/**
 * DateFormatUtil — single source of truth for all date / time display formats.
 *
 * Reads two properties from AppConfig:
 *
 *   app.date.format     = dd MMM yyyy
 *   app.datetime.format = dd MMM yyyy HH:mm:ss
 *
 * Call reload() after the configured format changes:
 *   DateFormatUtil.getInstance().reload();
 *
 * ── Call-site patterns ────────────────────────────────────────────────────────
 *
 *  // Format a LocalDate for display:
 *  DateFormatUtil.getInstance().formatDate(date)
 *
 *  // Format a LocalDateTime for display:
 *  DateFormatUtil.getInstance().formatDateTime(dateTime)
 *
 *  // Format a value stored as "yyyy-MM-dd":
 *  DateFormatUtil.getInstance().formatDate(storedDate)
 *
 *  // Format a value stored as "yyyy-MM-dd HH:mm:ss":
 *  DateFormatUtil.getInstance().formatDateTime(storedDateTime)
 *
 *  // Apply to a TableColumn:
 *  colDate.setCellFactory(DateFormatUtil.dateCellFactory());
 *  colDateTime.setCellFactory(DateFormatUtil.dateTimeCellFactory());
 *
 *  // Apply to a DatePicker:
 *  DateFormatUtil.applyToDatePicker(datePicker);
 *
 * Patterns follow {@link DateTimeFormatter#ofPattern(String)}; an invalid
 * pattern falls back to the default.
 */
public final class DateFormatUtil {

    private static final Logger LOG = Logger.getLogger(DateFormatUtil.class.getName());

    /** Default pattern used when the config property is absent. */
    public static final String DEFAULT_DATE_PATTERN     = "dd MMM yyyy";

    /** Default pattern used when the config property is absent. */
    public static final String DEFAULT_DATETIME_PATTERN = "dd MMM yyyy HH:mm:ss";

    /** The storage format for dates — does NOT change. */
    public static final String STORAGE_DATE             = "yyyy-MM-dd";

    /** The storage format for datetimes — does NOT change. */
    public static final String STORAGE_DATETIME         = "yyyy-MM-dd HH:mm:ss";

    // ── Internal storage formatters (never change — used for parsing stored values) ─
    private static final DateTimeFormatter STORAGE_DATE_FMT =
            DateTimeFormatter.ofPattern(STORAGE_DATE);
    private static final DateTimeFormatter STORAGE_DATETIME_FMT =
            DateTimeFormatter.ofPattern(STORAGE_DATETIME);

    // ── Singleton ─────────────────────────────────────────────────────────────
    private static final DateFormatUtil INSTANCE = new DateFormatUtil();
    /**
     * The instance is built eagerly, so AppConfig is read the first time this class is loaded.
     */
    public  static DateFormatUtil getInstance() { return INSTANCE; }

    // ── Live formatters (rebuilt on reload()) ─────────────────────────────────
    private volatile DateTimeFormatter dateFmt;
    /**
     * Fields are volatile so a reload on one thread is seen by readers on others.
     */
    private volatile DateTimeFormatter dateTimeFmt;
    private volatile String            datePattern;
    private volatile String            dateTimePattern;

    // ── Constructor ───────────────────────────────────────────────────────────
    private DateFormatUtil() {
        reload();
    }

    // ── reload() — call after the configured format changes ───────────────────
    public void reload() {
        AppConfig cfg = AppConfig.getInstance();

        String rawDate     = cfg.get("app.date.format",     DEFAULT_DATE_PATTERN);
        String rawDateTime = cfg.get("app.datetime.format", DEFAULT_DATETIME_PATTERN);

        // Validate: try to compile each pattern — fall back to default if it throws
        datePattern     = compile(rawDate,     DEFAULT_DATE_PATTERN).pattern;
        dateFmt         = compile(rawDate,     DEFAULT_DATE_PATTERN).fmt;
        dateTimePattern = compile(rawDateTime, DEFAULT_DATETIME_PATTERN).pattern;
        dateTimeFmt     = compile(rawDateTime, DEFAULT_DATETIME_PATTERN).fmt;
    }

    /** Carries the resolved pattern + formatter. */
    private record Compiled(String pattern, DateTimeFormatter fmt) {}

    private Compiled compile(String pattern, String fallback) {
        // Null or blank config falls back silently, without the warning logged for invalid
        // patterns.
        if (pattern == null || pattern.isBlank()) {
            return new Compiled(fallback, DateTimeFormatter.ofPattern(fallback));
        }
        try {
            return new Compiled(pattern, DateTimeFormatter.ofPattern(pattern));
        } catch (IllegalArgumentException ex) {
            // Only pattern syntax errors are caught; a valid pattern that cannot format a
            // LocalDate, such as one with hour fields, fails later at format time.
            LOG.warning("Invalid date pattern '" + pattern + "', falling back to '"
                    + fallback + "': " + ex.getMessage());
            return new Compiled(fallback, DateTimeFormatter.ofPattern(fallback));
        }
    }

    // ── Public pattern accessors (used by DatePicker converter) ───────────────
    public String getDatePattern()     { return datePattern; }
    public String getDateTimePattern() { return dateTimePattern; }

    // ── Format a LocalDate → display string ───────────────────────────────────
    public String formatDate(LocalDate d) {
        // Null renders as an empty string so table cells and labels never show "null".
        return d == null ? "" : dateFmt.format(d);
    }

    // ── Format a LocalDateTime → display string ───────────────────────────────
    public String formatDateTime(LocalDateTime dt) {
        return dt == null ? "" : dateTimeFmt.format(dt);
    }

    // ── Format a stored string value → display string ─────────────────────────
    /**
     * Parses a date string stored in "yyyy-MM-dd" format (only the first 10
     * characters are used) and reformats it using the configured display pattern.
     * Returns the trimmed string unchanged if it does not match.
     */
    public String formatDate(String stored) {
        if (stored == null || stored.isBlank()) return "";
        String s = stored.trim();
        try {
            // The '-' at index 4 screens out non-ISO text; "2024-05-01 10:00:00" is cut to its
            // first 10 characters and shown as a date only.
            if (s.length() >= 10 && s.charAt(4) == '-')
                return dateFmt.format(LocalDate.parse(s.substring(0, 10), STORAGE_DATE_FMT));
            return s;
        } catch (DateTimeParseException e) {
            return s; // return as-is — no crash on unexpected format
        }
    }

    /**
     * Parses a datetime string stored as "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"
     * and reformats using the configured display pattern.
     * Returns the trimmed string unchanged if it does not match.
     */
    public String formatDateTime(String stored) {
        if (stored == null || stored.isBlank()) return "";
        String s = stored.trim();
        try {
            // At 19 characters or more the whole string is parsed, so trailing fractions such as
            // ".0" fail the parse and the input is returned unchanged.
            if (s.length() >= 19)
                return dateTimeFmt.format(
                        LocalDateTime.parse(s, STORAGE_DATETIME_FMT));
            // Lengths 11 to 18 match neither branch and are returned unchanged.
            if (s.length() == 10)
                return dateFmt.format(LocalDate.parse(s, STORAGE_DATE_FMT));
            return s;
        } catch (DateTimeParseException e) {
            return s;
        }
    }

    /**
     * USAGE: colDate.setCellFactory(DateFormatUtil.dateCellFactory());
     */
    public static <S> Callback<TableColumn<S, String>, TableCell<S, String>> dateCellFactory() {
        return col -> new TableCell<S, String>() {
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // super.updateItem must run first so the cell's empty and item state are set
                // before the text.
                setText(empty || item == null ? ""
                        : getInstance().formatDate(item));
            }
        };
    }

    // ── TableCell factory for datetime strings ("yyyy-MM-dd HH:mm:ss") ────────
    /**
     * USAGE: colDateTime.setCellFactory(DateFormatUtil.dateTimeCellFactory());
     */
    public static <S> Callback<TableColumn<S, String>, TableCell<S, String>> dateTimeCellFactory() {
        return col -> new TableCell<S, String>() {
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? ""
                        : getInstance().formatDateTime(item));
            }
        };
    }

    // ── DatePicker helper ──────────────────────────────────────────────────────
    /**
     * Applies a StringConverter to a DatePicker so its text field displays
     * dates using the configured pattern. Also makes the editor text parsable
     * so the user can type a date manually.
     *
     * USAGE: DateFormatUtil.applyToDatePicker(dpFrom);
     */
    public static void applyToDatePicker(DatePicker picker) {
        if (picker == null) return;

        picker.setConverter(new StringConverter<LocalDate>() {
            @Override public String toString(LocalDate d) {
                return d == null ? "" : getInstance().formatDate(d);
            }
            @Override public LocalDate fromString(String s) {
                if (s == null || s.isBlank()) return null;
                String trimmed = s.trim();
                // Try the configured display pattern first
                try {
                    // The formatter is rebuilt from the current pattern on each call, so typed
                    // dates follow a reload without reapplying the converter.
                    return LocalDate.parse(trimmed,
                            DateTimeFormatter.ofPattern(getInstance().getDatePattern()));
                } catch (DateTimeParseException ignored) {}
                // Fallback: try storage format (yyyy-MM-dd)
                try {
                    return LocalDate.parse(trimmed, STORAGE_DATE_FMT);
                } catch (DateTimeParseException ignored) {}
                // Returning null clears the picker value rather than keeping the previous date.
                return null; // cannot parse — leave picker empty
            }
        });
    }

    /**
     * Applies formatting to multiple DatePickers at once.
     *
     * USAGE: DateFormatUtil.applyToDatePickers(dpFrom, dpTo, dpAsOf);
     */
    public static void applyToDatePickers(DatePicker... pickers) {
        if (pickers == null) return;
        for (DatePicker p : pickers) applyToDatePicker(p);
    }
}
