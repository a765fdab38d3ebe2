package com.bralaria.pos.util;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * Password input with an eye button that shows or hides the typed text.
 *
 * <p>A masked {@link PasswordField} and a plain {@link TextField} share the same text (bound
 * both ways); the button only swaps which one is shown. Add {@link #getContainer()} to a layout
 * and read the value with {@link #getText()}.
 */
public class PasswordToggle {

    private static final String EYE_PATH =
        "M12 4.5C7 4.5 2.7 7.6 1 12c1.7 4.4 6 7.5 11 7.5s9.3-3.1 11-7.5c-1.7-4.4-6-7.5-11-7.5zM12 17c-2.8 0-5-2.2-5-5s2.2-5 5-5 5 2.2 5 5-2.2 5-5 5zm0-8c-1.7 0-3 1.3-3 3s1.3 3 3 3 3-1.3 3-3-1.3-3-3-3z";
    private static final String EYE_OFF_PATH =
        "M12 7c2.8 0 5 2.2 5 5 0 .6-.1 1.3-.4 1.8l2.9 2.9c1.5-1.3 2.7-3 3.4-4.7-1.7-4.4-6-7.5-11-7.5-1.4 0-2.7.3-4 .7l2.2 2.2c.5-.3 1.2-.4 1.9-.4zM2 4.3l2.3 2.3.4.4C3.2 8.3 2 10 1 12c1.7 4.4 6 7.5 11 7.5 1.6 0 3-.3 4.4-.8l.4.4 2.9 2.9 1.3-1.3L3.3 3 2 4.3zm5.5 5.5l1.6 1.6c0 .2-.1.4-.1.6 0 1.7 1.3 3 3 3 .2 0 .4 0 .6-.1l1.6 1.6c-.7.3-1.4.5-2.2.5-2.8 0-5-2.2-5-5 0-.8.2-1.5.5-2.2zm4.3-.8l3.1 3.1V12c0-1.7-1.3-3-3-3h-.1z";

    private final PasswordField passwordField = new PasswordField();
    private final TextField     visibleField  = new TextField();
    private final Button        toggleButton  = new Button();
    private final HBox          container;

    private boolean shown = false;

    /** @param promptText prompt shown in the empty field, e.g. "Password" */
    public PasswordToggle(String promptText) {
        passwordField.setPromptText(promptText);
        visibleField.setPromptText(promptText);
        // The bidirectional binding keeps both fields on the same text, so getText() can always
        // read passwordField whichever field is shown.
        visibleField.textProperty().bindBidirectional(passwordField.textProperty());
        visibleField.setVisible(false);
        // An unmanaged field takes no space in the HBox while hidden.
        visibleField.setManaged(false);
        HBox.setHgrow(passwordField, Priority.ALWAYS);
        HBox.setHgrow(visibleField, Priority.ALWAYS);
        // A TextField's max width defaults to its preferred width, so without this line the HGROW
        // settings could not widen the fields.
        passwordField.setMaxWidth(Double.MAX_VALUE);
        visibleField.setMaxWidth(Double.MAX_VALUE);

        // The eye-off icon matches the starting state, where the text is masked.
        toggleButton.setGraphic(IconHelper.icon(EYE_OFF_PATH, 14, "#95a5a6"));
        toggleButton.setTooltip(new Tooltip("Show / hide password"));
        // Keeping the button out of focus traversal lets Tab move from the field straight to the
        // next control.
        toggleButton.setFocusTraversable(false);
        toggleButton.setStyle("-fx-background-color:transparent;-fx-cursor:hand;-fx-padding:4 6;");
        toggleButton.setOnAction(e -> toggle());

        container = new HBox(4, passwordField, visibleField, toggleButton);
        container.setAlignment(Pos.CENTER_LEFT);
    }

    private void toggle() {
        // Visible and managed flip together on both fields, so exactly one field is shown and
        // takes space.
        shown = !shown;
        visibleField.setVisible(shown);
        visibleField.setManaged(shown);
        passwordField.setVisible(!shown);
        passwordField.setManaged(!shown);
        toggleButton.setGraphic(shown
                ? IconHelper.icon(EYE_PATH, 14, "#3498db")
                : IconHelper.icon(EYE_OFF_PATH, 14, "#95a5a6"));
        // Focus follows to the field just shown, so typing continues without a click.
        requestFocus();
    }

    /** The node to place in a layout: both fields and the eye button. */
    public HBox getContainer() { return container; }

    /** The entered password (never null). */
    public String getText() {
        String t = passwordField.getText();
        return t != null ? t : "";
    }

    /** Preferred width of the whole control, button included. */
    public void setPrefWidth(double width) { container.setPrefWidth(width); }

    /** Focuses whichever field is currently shown and puts the caret at the end. */
    public void requestFocus() {
        TextField active = shown ? visibleField : passwordField;
        active.requestFocus();
        active.end();
    }
}
