/*
 * A single open, non-modal calculator window that stays pinned near the top-right corner of an
 * owner stage. Button clicks and key presses both go through onButton, which dispatches to small
 * methods. Those methods change shared state: the display text, the pending operator, the stored
 * left operand, the entry flags and the expression line. Most of them finish by pushing the two
 * strings to the labels. Operations chain left to right, so choosing a new operator while a right
 * operand is being typed first evaluates the pending one. Numbers are shown with US thousands
 * separators, which parseDisplay strips again before parsing.
 */
package com.bralaria.pos.util;

import javafx.animation.PauseTransition;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import java.util.Locale;

public class CalculatorDialog {

    /**
     * Text shown in the main label: the number being typed, a formatted result (possibly with
     * commas) or "Error".
     */
    private String display     = "0";
    /**
     * Empty means no pending operation; otherwise holds one of the Unicode symbols used as button
     * labels.
     */
    private String operator    = "";
    /**
     * Left-hand value of the pending operation; calculate also stores its running result here.
     */
    private double operand     = 0;
    /**
     * True after an operator, equals, clear or error, so the next digit or point replaces the
     * display instead of appending to it.
     */
    private boolean startNewNumber = true;
    /**
     * Stops a second decimal point from being appended to the current entry.
     */
    private boolean hasDecimal = false;
    private String expression  = "";

    private Label lblExpression;
    private Label lblDisplay;

    private Stage stage;

    /**
     * Static so that show can find and reuse a window opened by an earlier instance; it is reset
     * to null when that window is hidden.
     */
    private static Stage activeStage;

    /**
     * Brings the existing window forward instead of opening a second calculator.
     */
    public static void show(Stage owner) {
        if (activeStage != null && activeStage.isShowing()) {
            activeStage.toFront();
            activeStage.requestFocus();
            return;
        }
        new CalculatorDialog().open(owner);
    }

    /**
     * The hidden handler both detaches the owner listeners and clears activeStage, so show will
     * open a new window after this one closes.
     */
    private void open(Stage owner) {
        stage = new Stage();
        stage.initStyle(StageStyle.UTILITY);
        stage.initModality(Modality.NONE);
        if (owner != null) stage.initOwner(owner);
        stage.setTitle("Calculator");
        stage.setResizable(false);
        stage.setAlwaysOnTop(true);

        VBox root = buildUI();
        Scene scene = new Scene(root);
        scene.getStylesheets().add(getClass().getResource("/css/main.css").toExternalForm());
        // A filter on the scene sees key presses before any node does; buttons are not focus
        // traversable, so keys are never consumed by a focused button first.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, this::handleKey);
        stage.setScene(scene);

        Runnable cleanup = setupOwnerSnap(owner);
        stage.setOnHidden(e -> {
            if (cleanup != null) cleanup.run();
            activeStage = null;
        });

        activeStage = stage;
        stage.show();
        stage.requestFocus();
    }

    /**
     * Returns null without an owner, otherwise a Runnable that removes the listeners added here.
     * Example: owner x 100, width 1200, own width 290 gives x = 100 + 1200 - 290 - 16 = 994, and y
     * is owner y + 80.
     */
    private Runnable setupOwnerSnap(Stage owner) {
        if (owner == null) return null;
        final double RIGHT_INSET  = 16;
        final double TOP_INSET    = 80;
        Runnable snap = () -> {
            double width = stage.getWidth();
            // Before the first layout the width can be NaN or zero, so 290 is assumed.
            if (Double.isNaN(width) || width <= 0) width = 290;
            stage.setX(owner.getX() + owner.getWidth() - width - RIGHT_INSET);
            stage.setY(owner.getY() + TOP_INSET);
        };
        // Only x, y and width are watched, because the position is anchored to the owner's
        // top-right corner and never depends on its height.
        ChangeListener<Number> repos = (obs, oldV, newV) -> snap.run();
        owner.xProperty().addListener(repos);
        owner.yProperty().addListener(repos);
        owner.widthProperty().addListener(repos);
        stage.setOnShown(e -> snap.run());
        return () -> {
            owner.xProperty().removeListener(repos);
            owner.yProperty().removeListener(repos);
            owner.widthProperty().removeListener(repos);
        };
    }

    // ── Build the UI ──────────────────────────────────────────────────────

    private VBox buildUI() {
        // expression + display strip (above buttons)
        lblExpression = new Label("");
        lblExpression.setStyle("-fx-text-fill:#95a5a6;-fx-font-size:13px;");
        lblExpression.setMaxWidth(Double.MAX_VALUE);
        lblExpression.setAlignment(Pos.CENTER_RIGHT);
        lblExpression.setPadding(new Insets(0, 12, 0, 12));
        lblExpression.setMinHeight(20);

        lblDisplay = new Label("0");
        lblDisplay.setStyle("-fx-text-fill:#ecf0f1;-fx-font-size:32px;-fx-font-weight:bold;");
        lblDisplay.setMaxWidth(Double.MAX_VALUE);
        lblDisplay.setAlignment(Pos.CENTER_RIGHT);
        lblDisplay.setPadding(new Insets(0, 12, 8, 12));
        lblDisplay.setMinHeight(48);

        lblDisplay.setCursor(javafx.scene.Cursor.HAND);
        lblDisplay.setTooltip(new Tooltip("Click to copy result"));
        lblDisplay.setOnMouseClicked(e -> copyResult());

        VBox displayBox = new VBox(lblExpression, lblDisplay);
        displayBox.setStyle("-fx-background-color:#1B4332;-fx-background-radius:12 12 0 0;");
        displayBox.setPadding(new Insets(16, 4, 8, 4));

        // buttons grid
        GridPane grid = new GridPane();
        grid.setHgap(6);
        grid.setVgap(6);
        grid.setPadding(new Insets(10, 10, 10, 10));
        grid.setStyle("-fx-background-color:#2D3E50;-fx-background-radius:0 0 12 12;");

        for (int i = 0; i < 4; i++) {
            ColumnConstraints cc = new ColumnConstraints();
            cc.setPercentWidth(25);
            cc.setHgrow(Priority.ALWAYS);
            grid.getColumnConstraints().add(cc);
        }

        // Each label is also the command passed to onButton, so the minus, times and divide
        // symbols here must match the switch cases exactly.
        String[][] layout = {
            {"C",  "⌫",  "%",  "÷"},
            {"7",  "8",  "9",  "×"},
            {"4",  "5",  "6",  "−"},
            {"1",  "2",  "3",  "+"},
            {"00", "0",  ".",  "="}
        };

        for (int row = 0; row < layout.length; row++) {
            RowConstraints rc = new RowConstraints();
            rc.setPrefHeight(52);
            grid.getRowConstraints().add(rc);
            for (int col = 0; col < layout[row].length; col++) {
                String text = layout[row][col];
                Button btn = createButton(text);
                // Each lambda captures its own button text, so every button sends its own label.
                btn.setOnAction(e -> onButton(text));
                grid.add(btn, col, row);
            }
        }

        VBox root = new VBox(displayBox, grid);
        root.setStyle("-fx-background-color:#2D3E50;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.4),20,0,0,5);");
        root.setPrefWidth(280);
        return root;
    }

    private Button createButton(String text) {
        Button btn = new Button(text);
        btn.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        btn.setFont(javafx.scene.text.Font.font("Inter", 18));
        btn.setFocusTraversable(false);

        String style;
        if ("=".equals(text)) {
            style = "-fx-background-color:#27AE60;-fx-text-fill:white;-fx-font-weight:bold;-fx-background-radius:10;-fx-cursor:hand;-fx-font-size:20px;";
        } else if ("C".equals(text) || "⌫".equals(text)) {
            style = "-fx-background-color:#E74C3C;-fx-text-fill:white;-fx-font-weight:bold;-fx-background-radius:10;-fx-cursor:hand;";
        } else if ("+\u2212\u00D7\u00F7%".contains(text)) {
            style = "-fx-background-color:#1B4332;-fx-text-fill:#27AE60;-fx-font-weight:bold;-fx-background-radius:10;-fx-cursor:hand;-fx-font-size:20px;";
        } else {
            style = "-fx-background-color:#3B4F63;-fx-text-fill:#ecf0f1;-fx-background-radius:10;-fx-cursor:hand;";
        }
        btn.setStyle(style);

        // Only the replace that matches the chosen background has any effect, giving a lighter
        // shade of the same colour for hover.
        String hoverStyle = style
                .replace("-fx-background-color:#3B4F63", "-fx-background-color:#4A6078")
                .replace("-fx-background-color:#1B4332", "-fx-background-color:#2D5A45")
                .replace("-fx-background-color:#27AE60", "-fx-background-color:#2ECC71")
                .replace("-fx-background-color:#E74C3C", "-fx-background-color:#FF6B6B");

        btn.setOnMouseEntered(e -> btn.setStyle(hoverStyle));
        btn.setOnMouseExited(e -> btn.setStyle(style));

        GridPane.setFillWidth(btn, true);
        GridPane.setFillHeight(btn, true);
        return btn;
    }

    // ── Keyboard handling ─────────────────────────────────────────────────

    private void handleKey(KeyEvent e) {
        // Keys that match no branch are left unconsumed and pass on normally.
        KeyCode code = e.getCode();
        String ch = e.getText();

        if (code == KeyCode.ESCAPE) {
            stage.close();
            e.consume();
        } else if (code == KeyCode.ENTER || (code == KeyCode.EQUALS && !"+".equals(ch))) {
            onButton("=");
            e.consume();
        } else if (code == KeyCode.BACK_SPACE) {
            onButton("⌫");
            e.consume();
        } else if (code == KeyCode.DELETE) {
            onButton("C");
            e.consume();
        } else if (code == KeyCode.ADD || "+".equals(ch)) {
            onButton("+");
            e.consume();
        } else if (code == KeyCode.SUBTRACT || "-".equals(ch)) {
            onButton("−");
            e.consume();
        } else if (code == KeyCode.MULTIPLY || "*".equals(ch)) {
            onButton("×");
            e.consume();
        } else if (code == KeyCode.DIVIDE || "/".equals(ch)) {
            onButton("÷");
            e.consume();
        } else if ("%".equals(ch)) {
            onButton("%");
            e.consume();
        } else if (".".equals(ch)) {
            onButton(".");
            e.consume();
        } else if (ch != null && ch.length() == 1 && ch.charAt(0) >= '0' && ch.charAt(0) <= '9') {
            onButton(ch);
            e.consume();
        }
    }

    private void onButton(String text) {
        switch (text) {
            case "C"  -> clear();
            case "⌫"  -> backspace();
            case "="  -> equals();
            case "+", "−", "×", "÷" -> setOperator(text);
            case "%"  -> percent();
            case "."  -> decimal();
            // Anything not listed, including "00", is treated as digits to enter.
            default   -> digit(text);
        }
    }

    // ── Math logic ───────────────────────────────────────────────────────

    private void digit(String d) {
        // A new entry replaces the display outright, so "00" at that point shows as "00".
        if (startNewNumber) {
            display = d;
            startNewNumber = false;
            hasDecimal = false;
        } else {
            if ("0".equals(display) && "0".equals(d)) return;
            // A lone "0" is replaced by the next single digit, so typing 0 then 5 shows "5", not
            // "05".
            if ("0".equals(display) && !"00".equals(d)) {
                display = d;
            } else {
                display = display + d;
            }
        }
        updateDisplay();
    }

    private void decimal() {
        // Starting a number with the point gives "0." rather than a bare ".".
        if (startNewNumber) {
            display = "0.";
            startNewNumber = false;
            hasDecimal = true;
        } else if (!hasDecimal) {
            display = display + ".";
            hasDecimal = true;
        }
        updateDisplay();
    }

    private void setOperator(String op) {
        // Evaluates the pending operation only when a right operand was typed. Example: 2 + 3 ×
        // sets operand to 5 and shows "5 ×". Pressing two operators in a row just swaps the
        // operator.
        if (!operator.isEmpty() && !startNewNumber) {
            calculate();
        }
        // After an error the display is "Error", which parseDisplay reads as 0.
        operand = parseDisplay();
        operator = op;
        expression = formatNumber(operand) + " " + op;
        startNewNumber = true;
        hasDecimal = false;
        updateDisplay();
    }

    private void percent() {
        double val = parseDisplay();
        // With a pending operator the entry becomes a percentage of the left operand and the
        // operator stays pending. Example: 200 + 15 % shows 30, then = gives 230. Without one, 15
        // becomes 0.15.
        if (!operator.isEmpty()) {
            // percentage of the first operand
            val = operand * val / 100.0;
            display = formatNumber(val);
            expression = formatNumber(operand) + " " + operator + " " + formatNumber(val);
        } else {
            val = val / 100.0;
            display = formatNumber(val);
            expression = "";
        }
        updateDisplay();
    }

    private void equals() {
        // Without a pending operator, equals has no effect, so pressing it again after a result
        // does nothing.
        if (operator.isEmpty()) return;
        double right = parseDisplay();
        // Built before calculate, because calculate overwrites display with the result.
        expression = formatNumber(operand) + " " + operator + " " + formatNumber(right) + " =";
        calculate();
        operator = "";
        startNewNumber = true;
        // Keeps the flag in line with the shown result; since startNewNumber is true, the next
        // digit or point starts a fresh entry anyway.
        hasDecimal = display.contains(".");
        updateDisplay();
    }

    private void calculate() {
        double right = parseDisplay();
        double result = switch (operator) {
            case "+" -> operand + right;
            case "−" -> operand - right;
            case "×" -> operand * right;
            // Division by zero is mapped to NaN so that it takes the same error path as an
            // overflow to infinity.
            case "÷" -> (right != 0) ? operand / right : Double.NaN;
            default  -> right;
        };
        // On error the operand keeps its previous value and the pending operator is dropped.
        if (Double.isNaN(result) || Double.isInfinite(result)) {
            display = "Error";
            operator = "";
            startNewNumber = true;
        } else {
            operand = result;
            display = formatNumber(result);
        }
    }

    private void clear() {
        display = "0";
        operator = "";
        operand = 0;
        expression = "";
        startNewNumber = true;
        hasDecimal = false;
        updateDisplay();
    }

    private void backspace() {
        // Once an entry is finished (after an operator, equals or error), backspace acts as a full
        // clear, pending operator included.
        if (startNewNumber || "Error".equals(display)) {
            clear();
            return;
        }
        if (display.length() > 1) {
            char removed = display.charAt(display.length() - 1);
            display = display.substring(0, display.length() - 1);
            if (removed == '.') hasDecimal = false;
        } else {
            display = "0";
            startNewNumber = true;
        }
        updateDisplay();
    }

    private double parseDisplay() {
        try {
            // Commas come from formatNumber and must be removed before parsing; any text that
            // still fails to parse, such as "Error", counts as 0.
            return Double.parseDouble(display.replace(",", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String formatNumber(double val) {
        // Whole numbers below 1e15 in magnitude are grouped with no decimals, e.g. 1234567 gives
        // "1,234,567".
        if (val == Math.floor(val) && !Double.isInfinite(val)
                && Math.abs(val) < 1e15) {
            return String.format(Locale.US, "%,.0f", val);
        }
        // Other values get ten decimals, then trailing zeros and a dangling point are trimmed. For
        // example, 0.15 becomes "0.1500000000" and then "0.15", and 1/3 shows "0.3333333333".
        String s = String.format(Locale.US, "%,.10f", val);
        s = s.contains(".") ? s.replaceAll("0+$", "").replaceAll("\\.$", "") : s;
        return s;
    }

    private void updateDisplay() {
        lblDisplay.setText(display);
        lblExpression.setText(expression);
    }

    private void copyResult() {
        // Copies the plain number without grouping commas, so it can be pasted into numeric
        // fields.
        String text = display.replace(",", "");
        ClipboardContent content = new ClipboardContent();
        content.putString(text);
        Clipboard.getSystemClipboard().setContent(content);
        String original = lblDisplay.getStyle();
        // The appended declaration comes later in the inline style, so it overrides the white text
        // colour for a 300 ms green flash before the saved style is restored.
        lblDisplay.setStyle(original + "-fx-text-fill:#27AE60;");
        PauseTransition pause = new PauseTransition(Duration.millis(300));
        pause.setOnFinished(e -> lblDisplay.setStyle(original));
        pause.play();
    }
}
