package com.bralaria.pos.util;

import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * HBox with a text field and a multiplier selector for amount entry.
 *
 * <p>Choosing a multiplier other than {@code ×1} multiplies the value currently
 * in the text field by that factor and resets the selector back to {@code ×1}:
 * <ul>
 *   <li>{@code ×1} — no change (default)</li>
 *   <li>{@code 000} — × 1,000</li>
 *   <li>{@code 0000} — × 10,000</li>
 *   <li>{@code Lakh} — × 1,00,000</li>
 *   <li>{@code M} — × 1,000,000</li>
 * </ul>
 * {@link #getValue()} returns the value currently shown in the text field.
 */
public class AmountField extends HBox {

    public enum Multiplier {
        X1("×1", 1L), THOUSAND("000", 1_000L), TEN_THOUSAND("0000", 10_000L),
        /**
         * MILLION's factor is written in lakh grouping but equals 1,000,000; LAKH is 100,000.
         */
        LAKH("Lakh", 1_00_000L), MILLION("M", 10_00_000L);
        private final String label;
        private final long factor;
        Multiplier(String label, long factor) { this.label = label; this.factor = factor; }
        public long getFactor() { return factor; }
        /**
         * The combo renders items through toString, so the label here is what the user sees in the
         * dropdown.
         */
        @Override public String toString() { return label; }
    }

    private final TextField    textField;
    private final ComboBox<Multiplier> multiplierCombo;

    /** Empty amount field. */
    public AmountField() { this(""); }

    /** Amount field pre-filled with {@code initialValue}. */
    public AmountField(String initialValue) {
        super(0);
        setAlignment(Pos.CENTER_LEFT);

        textField = new TextField(initialValue);
        textField.setPromptText("0");
        textField.setTextFormatter(InputValidator.numericFormatter());
        textField.getStyleClass().addAll("form-field", "amount-field-text");
        HBox.setHgrow(textField, Priority.ALWAYS);

        multiplierCombo = new ComboBox<>();
        multiplierCombo.getItems().setAll(Multiplier.values());
        multiplierCombo.setValue(Multiplier.X1);
        multiplierCombo.getStyleClass().add("multiplier-combo");
        multiplierCombo.setPrefWidth(80);
        multiplierCombo.setMinWidth(80);
        multiplierCombo.setMaxWidth(80);
        // setOnAction also fires when the value is set programmatically, so resetting to X1
        // re-enters applyMultiplier, which returns early on X1.
        multiplierCombo.setOnAction(e -> applyMultiplier());

        getChildren().addAll(textField, multiplierCombo);
    }

    /** Multiply current text value by selected factor, then reset to ×1. */
    private void applyMultiplier() {
        Multiplier m = multiplierCombo.getValue();
        // Null or X1 leaves the text untouched; this early return also stops the reset inside this
        // method from recursing.
        if (m == null || m == Multiplier.X1) return;
        try {
            String text = textField.getText();
            if (text == null || text.isBlank()) { multiplierCombo.setValue(Multiplier.X1); return; }
            // Commas are stripped so grouped input such as "1,500" parses as 1500 before scaling.
            double raw = Double.parseDouble(text.trim().replace(",", ""));
            // Zero stays zero under any factor, so the text is left as is and the selector is
            // reset.
            if (raw == 0.0) { multiplierCombo.setValue(Multiplier.X1); return; }
            double result = raw * m.getFactor();
            // Always shown as a whole number
            textField.setText(String.format("%.0f", result));
            // If parsing fails the exception skips this reset, so the bad text and the chosen
            // multiplier both stay.
            multiplierCombo.setValue(Multiplier.X1);
        } catch (NumberFormatException ignored) {}
    }

    /** Returns the parsed value of the text field, or 0.0 if blank/invalid. */
    public double getValue() {
        try {
            String text = textField.getText();
            if (text == null || text.isBlank()) return 0.0;
            // This returns the displayed number only; a multiplier still selected without a text
            // value is not applied here.
            return Double.parseDouble(text.trim().replace(",", ""));
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    /** Sets the displayed value (multiplier reset to ×1). */
    public void setValue(double value) {
        // Non-zero values are rounded to whole numbers, e.g. 12.6 shows as "13".
        textField.setText(value == 0.0 ? "0" : String.format("%.0f", value));
        multiplierCombo.setValue(Multiplier.X1);
    }

    /** Sets the displayed text directly, reset to ×1 multiplier. */
    public void setValue(String text) {
        textField.setText(text);
        multiplierCombo.setValue(Multiplier.X1);
    }

    public TextField            getTextField()       { return textField; }
    public ComboBox<Multiplier> getMultiplierCombo() { return multiplierCombo; }
    public void setPromptText(String text)           { textField.setPromptText(text); }
    public String getText()                          { return textField.getText(); }
    public boolean isBlank() {
        return textField.getText() == null || textField.getText().isBlank();
    }
}
