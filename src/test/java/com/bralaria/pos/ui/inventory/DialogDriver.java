package com.bralaria.pos.ui.inventory;

import com.bralaria.pos.Screens;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.testfx.util.WaitForAsyncUtils;

/**
 * Drives the modal dialogs that the Inventory screen opens with showAndWait: the handler is
 * started on the FX thread without waiting, the dialog is found among the open windows, and its
 * fields are reached through the form label next to them.
 */
final class DialogDriver {

    private DialogDriver() { }

    /** Runs a screen handler that opens a blocking dialog; returns at once. */
    static void startAsync(Runnable handler) {
        // The handler's showAndWait blocks this FX event, so the caller returns and can go looking
        // for the dialog.
        Platform.runLater(handler);
    }

    /** Waits for an open dialog whose window title starts with {@code titlePrefix}. */
    static DialogPane awaitDialog(String titlePrefix) {
        // This is a one-element holder, because the polling lambda cannot assign a local variable.
        DialogPane[] found = new DialogPane[1];
        try {
            WaitForAsyncUtils.waitFor(15, TimeUnit.SECONDS, () -> {
                // Each poll reads the window list on the FX thread.
                found[0] = Screens.onFx(() -> findDialog(titlePrefix).orElse(null));
                return found[0] != null;
            });
        } catch (Exception e) {
            throw new AssertionError("No dialog titled '" + titlePrefix + "…' opened", e);
        }
        return found[0];
    }

    /** The open dialog titled {@code titlePrefix…}, if there is one (call on the FX thread). */
    static Optional<DialogPane> findDialog(String titlePrefix) {
        // A copy is iterated, since windows opening or closing would change the live list.
        for (Window w : new ArrayList<>(Window.getWindows())) {
            // A prefix match lets titles that end in a product name be found; windows with a null
            // title are skipped.
            if (w instanceof Stage s && w.isShowing() && s.getTitle() != null
                    && s.getTitle().startsWith(titlePrefix)
                    && s.getScene() != null && s.getScene().getRoot() instanceof DialogPane dp) {
                return Optional.of(dp);
            }
        }
        return Optional.empty();
    }

    /** Waits for an alert whose text contains {@code text}, presses its button, returns its text. */
    static String awaitAlertAndClose(String text) {
        String[] msg = new String[1];
        try {
            // This matches on any showing dialog's content text, whatever its title is.
            WaitForAsyncUtils.waitFor(15, TimeUnit.SECONDS, () -> Screens.onFx(() -> {
                for (Window w : new ArrayList<>(Window.getWindows())) {
                    if (w.isShowing() && w.getScene() != null
                            && w.getScene().getRoot() instanceof DialogPane dp
                            && dp.getContentText() != null && dp.getContentText().contains(text)) {
                        msg[0] = dp.getContentText();
                        ((Button) dp.lookupButton(dp.getButtonTypes().get(0))).fire();
                        return true;
                    }
                }
                return false;
            }));
        } catch (Exception e) {
            throw new AssertionError("No alert saying '" + text + "' appeared", e);
        }
        return msg[0];
    }

    /** The node placed right of the form label {@code labelText} in a GridPane of {@code root}. */
    @SuppressWarnings("unchecked")
    static <T extends Node> T fieldOf(Node root, String labelText) {
        for (GridPane grid : grids(root, new ArrayList<>())) {
            for (Node n : grid.getChildren()) {
                if (n instanceof Label l && labelText.equals(l.getText())) {
                    // Unset grid indexes count as 0 (see rowOf and colOf), so a label with no
                    // index is treated as row 0, column 0.
                    int row = rowOf(n), col = colOf(n);
                    for (Node f : grid.getChildren()) {
                        // The first child in the same row and the next column is returned; spans
                        // are not considered.
                        if (rowOf(f) == row && colOf(f) == col + 1) return (T) f;
                    }
                }
            }
        }
        throw new AssertionError("No field labelled '" + labelText + "'");
    }

    /** Fires the dialog button showing {@code text} (call on the FX thread). */
    static void press(DialogPane pane, String text) {
        for (var type : pane.getButtonTypes()) {
            Node b = pane.lookupButton(type);
            if (b instanceof Button btn && text.equals(btn.getText())) {
                btn.fire();
                return;
            }
        }
        throw new AssertionError("No button '" + text + "' in the dialog");
    }

    /** Fires a button of {@code root} (a cell's action button, for instance) by its text. */
    static void pressInside(Node root, String text) {
        // lookupAll by the .button style class also reaches buttons inside table cells, but only
        // cells that have already been created.
        for (Node n : root.lookupAll(".button")) {
            if (n instanceof ButtonBase b && text.equals(b.getText())) {
                b.fire();
                return;
            }
        }
        throw new AssertionError("No button '" + text + "'");
    }

    private static List<GridPane> grids(Node n, List<GridPane> out) {
        if (n instanceof GridPane g) out.add(g);
        // ScrollPane and DialogPane content is followed explicitly, since it need not be among the
        // children yet. A grid found twice is harmless, because fieldOf returns on the first
        // match.
        if (n instanceof ScrollPane sp && sp.getContent() != null) grids(sp.getContent(), out);
        if (n instanceof DialogPane dp && dp.getContent() != null) grids(dp.getContent(), out);
        if (n instanceof Parent p) {
            for (Node c : p.getChildrenUnmodifiable()) grids(c, out);
        }
        return out;
    }

    private static int rowOf(Node n) {
        Integer r = GridPane.getRowIndex(n);
        return r == null ? 0 : r;
    }

    private static int colOf(Node n) {
        Integer c = GridPane.getColumnIndex(n);
        return c == null ? 0 : c;
    }
}
