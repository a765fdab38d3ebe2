/*
 * Builds an HBox with a DatePicker and two editable integer spinners for hour and minute, and
 * reads or writes its value as a "yyyy-MM-dd HH:mm:ss" string. The readers and setters find the
 * parts by position: the DatePicker must be child 0, and the first Spinner found is the hour and
 * the second the minute. Both builders keep that order, so a new layout must keep it too. Typed
 * text counts only after it is committed, which getDateTime and getDate do before reading.
 */
package com.bralaria.pos.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.DateCell;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.layout.HBox;
import javafx.util.StringConverter;

/**
 * Provides date-time picker controls whose hours and minutes are spinner
 * fields (▲▼), giving single-click increase/decrease.
 *
 * Layout:  [DatePicker]  HH  :  MM
 */
public final class DateTimePickerHelper {

    private DateTimePickerHelper() {}

    /**
     * Fixed storage pattern used to read and write the picker's string value, separate from the
     * configured display pattern applied to the DatePicker.
     */
    private static final DateTimeFormatter DT_FMT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** Disables all future dates in the given DatePicker. */
    private static void disableFutureDates(DatePicker dp) {
        // Replaces any existing day cell factory. LocalDate.now() is read on each cell update, so
        // the cut-off moves with the clock while the popup stays open.
        dp.setDayCellFactory(picker -> new DateCell() {
            @Override
            public void updateItem(LocalDate date, boolean empty) {
                super.updateItem(date, empty);
                if (date.isAfter(LocalDate.now())) {
                    setDisable(true);
                    setStyle("-fx-background-color:#eeeeee;-fx-text-fill:#bbbbbb;");
                }
            }
        });
    }

    // ── Converter: 5 → "05",  56 → "56",  0 → "00" ──────────────────────
    private static StringConverter<Integer> twoDigitConverter() {
        return new StringConverter<Integer>() {
            @Override
            public String toString(Integer v) {
                // A null value shows as "00" rather than blank, so the spinner never shows an
                // empty field.
                return v == null ? "00" : String.format("%02d", v);
            }
            @Override
            public Integer fromString(String s) {
                // Text that is not an integer, such as "ab", becomes 0 instead of throwing. Typing
                // "7" commits 7, which then shows as "07".
                try { return Integer.parseInt(s.trim()); }
                catch (Exception e) { return 0; }
            }
        };
    }

    // ── Full date + time picker ────────────────────────────────────────────
    public static HBox createDateTimePicker(LocalDateTime defaultValue) {
        // A null default means the current moment, so callers can pass a missing stored value.
        if (defaultValue == null) defaultValue = LocalDateTime.now();

        DatePicker datePicker = new DatePicker(defaultValue.toLocalDate());
        datePicker.setPrefWidth(130);
        disableFutureDates(datePicker);
        // Called after the day cell factory is set, so the editor text follows the configured
        // display pattern and typed text can be parsed back.
        DateFormatUtil.applyToDatePicker(datePicker);

        // HH spinner  0..23
        SpinnerValueFactory.IntegerSpinnerValueFactory hourFactory =
                new SpinnerValueFactory.IntegerSpinnerValueFactory(
                        0, 23, defaultValue.getHour());
        hourFactory.setConverter(twoDigitConverter());
        Spinner<Integer> hourSpinner = new Spinner<>(hourFactory);
        hourSpinner.setPrefWidth(65);
        hourSpinner.setEditable(true);

        // MM spinner  0..59
        SpinnerValueFactory.IntegerSpinnerValueFactory minuteFactory =
                new SpinnerValueFactory.IntegerSpinnerValueFactory(
                        0, 59, defaultValue.getMinute());
        minuteFactory.setConverter(twoDigitConverter());
        Spinner<Integer> minuteSpinner = new Spinner<>(minuteFactory);
        minuteSpinner.setPrefWidth(65);
        minuteSpinner.setEditable(true);

        // The blank Label is not a Spinner, so findSpinners skips it and the hour and minute stay
        // first and second.
        HBox box = new HBox(6,
                datePicker,
                new Label(" "),
                hourSpinner,
                new Label(":"),
                minuteSpinner);
        box.setAlignment(Pos.CENTER_LEFT);
        return box;
    }

    public static HBox createDateTimePicker() {
        return createDateTimePicker(LocalDateTime.now());
    }

    /**
     * Same parts and order as createDateTimePicker, with smaller widths and fonts and no spacer
     * label, so every reader and setter works on either layout.
     */
    public static HBox createCompactDateTimePicker(LocalDateTime defaultValue) {
        if (defaultValue == null) defaultValue = LocalDateTime.now();

        DatePicker datePicker = new DatePicker(defaultValue.toLocalDate());
        datePicker.setPrefWidth(115);
        datePicker.setStyle("-fx-font-size:11px;");
        disableFutureDates(datePicker);
        DateFormatUtil.applyToDatePicker(datePicker);

        SpinnerValueFactory.IntegerSpinnerValueFactory hourFactory =
                new SpinnerValueFactory.IntegerSpinnerValueFactory(
                        0, 23, defaultValue.getHour());
        hourFactory.setConverter(twoDigitConverter());
        Spinner<Integer> hourSpinner = new Spinner<>(hourFactory);
        hourSpinner.setPrefWidth(55);
        hourSpinner.setEditable(true);
        hourSpinner.setStyle("-fx-font-size:11px;");

        SpinnerValueFactory.IntegerSpinnerValueFactory minuteFactory =
                new SpinnerValueFactory.IntegerSpinnerValueFactory(
                        0, 59, defaultValue.getMinute());
        minuteFactory.setConverter(twoDigitConverter());
        Spinner<Integer> minuteSpinner = new Spinner<>(minuteFactory);
        minuteSpinner.setPrefWidth(55);
        minuteSpinner.setEditable(true);
        minuteSpinner.setStyle("-fx-font-size:11px;");

        Label colonLabel = new Label(":");
        colonLabel.setStyle("-fx-font-size:12px;-fx-font-weight:bold;");

        HBox box = new HBox(4, datePicker, hourSpinner, colonLabel, minuteSpinner);
        box.setAlignment(Pos.CENTER_LEFT);
        return box;
    }

    public static HBox createCompactDateTimePicker() {
        return createCompactDateTimePicker(LocalDateTime.now());
    }

    // ── Reader: DatePicker + HH Spinner + MM Spinner ──────────────────────

    @SuppressWarnings("unchecked")
    private static Spinner<Integer>[] findSpinners(HBox picker) {
        List<Spinner<Integer>> spinners = new ArrayList<>();
        // Collects spinners in child order, which is what gives index 0 the hour and index 1 the
        // minute.
        for (Node n : picker.getChildren()) {
            if (n instanceof Spinner)
                spinners.add((Spinner<Integer>) n);
        }
        return spinners.toArray(new Spinner[0]);
    }

    public static String getDateTime(HBox picker) {
        // Throws ClassCastException if child 0 is not a DatePicker, for example on an HBox not
        // built here.
        DatePicker dp = (DatePicker) picker.getChildren().get(0);
        Spinner<Integer>[] spinners = findSpinners(picker);
        // Commits before reading. Otherwise text the user typed but never confirmed with Enter
        // would be ignored and the old value returned.
        commitDatePicker(dp);
        for (Spinner<Integer> sp : spinners) {
            try { sp.commitValue(); } catch (Exception ignored) {}
        }
        // An empty picker falls back to today, and a missing spinner value falls back to 0.
        // Seconds are always written as 0, so with hour 9 and minute 7 the result ends in
        // "09:07:00".
        LocalDate date = dp.getValue() != null ? dp.getValue() : LocalDate.now();
        int h = spinners.length > 0 && spinners[0].getValue() != null ? spinners[0].getValue() : 0;
        int m = spinners.length > 1 && spinners[1].getValue() != null ? spinners[1].getValue() : 0;
        return LocalDateTime.of(date, LocalTime.of(h, m, 0)).format(DT_FMT);
    }

    public static LocalDate getDate(DatePicker dp) {
        commitDatePicker(dp);
        return dp.getValue();
    }

    /**
     * Forces the DatePicker's converter to parse whatever text the user has
     * typed in the editor and applies it as the value.
     * Call this before reading the value in any handler.
     */
    public static void commitDatePicker(DatePicker dp) {
        try {
            // Parses with the picker's own converter. Text that parses to null, or that throws,
            // leaves the current value unchanged.
            String text = dp.getEditor().getText();
            if (text != null && !text.isBlank() && dp.getConverter() != null) {
                LocalDate parsed = dp.getConverter().fromString(text);
                if (parsed != null) dp.setValue(parsed);
            }
        } catch (Exception ignored) {}
    }

    // ── Setter ────────────────────────────────────────────────────────────

    public static void setDateTime(HBox picker, String datetimeStr) {
        if (datetimeStr == null || datetimeStr.isBlank()) return;
        DatePicker dp = (DatePicker) picker.getChildren().get(0);
        Spinner<Integer>[] spinners = findSpinners(picker);
        try {
            // Strings longer than 10 characters must match the full storage pattern. Shorter ones
            // are read as an ISO date, and the time is reset to 00:00.
            if (datetimeStr.length() > 10) {
                LocalDateTime dt = LocalDateTime.parse(datetimeStr, DT_FMT);
                dp.setValue(dt.toLocalDate());
                if (spinners.length > 0) spinners[0].getValueFactory().setValue(dt.getHour());
                if (spinners.length > 1) spinners[1].getValueFactory().setValue(dt.getMinute());
            } else {
                dp.setValue(LocalDate.parse(datetimeStr));
                if (spinners.length > 0) spinners[0].getValueFactory().setValue(0);
                if (spinners.length > 1) spinners[1].getValueFactory().setValue(0);
            }
        } catch (Exception e) {
            // On a parse failure the first 10 characters are tried as a date and the spinners keep
            // their values. A string shorter than 10 characters throws here and is ignored, so
            // nothing changes.
            try { dp.setValue(LocalDate.parse(datetimeStr.substring(0, 10))); }
            catch (Exception ignored) {}
        }
    }

    public static void setNow(HBox picker) {
        // Passes the current seconds, but only the hour and minute reach the spinners, so a later
        // getDateTime returns seconds as 0.
        setDateTime(picker, LocalDateTime.now().format(DT_FMT));
    }

    /**
     * Disables rather than hides. Labels are left untouched, and every DatePicker and Spinner
     * child is switched.
     */
    public static void setEditable(HBox picker, boolean editable) {
        for (Node n : picker.getChildren()) {
            if (n instanceof DatePicker dp)        dp.setDisable(!editable);
            else if (n instanceof Spinner<?> sp)   sp.setDisable(!editable);
        }
    }
}
