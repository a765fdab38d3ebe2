package com.bralaria.pos.ui.admin;

import com.bralaria.pos.Screens;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.testfx.util.WaitForAsyncUtils;

/**
 * Reaches into the admin screen the way its FXML does (fields and handlers of the controller) and
 * drives the modal dialogs its handlers open with showAndWait.
 */
final class AdminUi {

    private AdminUi() { }

    /** The controller's {@code @FXML} field (or any other field) by name. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object target, String name) {
        try {
            // getDeclaredField sees only the target's own class, so a field declared in a
            // superclass is not found and fails the test.
            Field f = target.getClass().getDeclaredField(name);
            // @FXML fields are usually private, so access must be opened before reading.
            f.setAccessible(true);
            return (T) f.get(target);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become AssertionError so callers need no checked exceptions and
            // the test fails outright.
            throw new AssertionError(e);
        }
    }

    /** Runs a no-argument handler of the controller; call on the FX thread. */
    static void call(Object target, String method) {
        try {
            // Matches only a no-argument method declared on the class itself; a handler taking an
            // ActionEvent is not found.
            Method m = target.getClass().getDeclaredMethod(method);
            m.setAccessible(true);
            m.invoke(target);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Unwraps the handler's own exception so it shows as the failure's cause instead of
            // the reflection wrapper.
            throw new AssertionError(method + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs a handler that opens a blocking dialog; returns at once. */
    static void startAsync(Object target, String method) {
        // Returns before the handler runs, so the test thread is free to drive the dialog that
        // showAndWait blocks on. A failure here is thrown on the FX thread, not in the test.
        Platform.runLater(() -> call(target, method));
    }

    /** Types the admin password into the gate and presses Verify, as the admin does. */
    static void unlock(Object ctrl, String password) {
        Screens.onFx(() -> {
            AdminUi.<PasswordField>field(ctrl, "adminPasswordField").setText(password);
            call(ctrl, "verifyPassword");
            return null;
        });
    }

    /** Waits for an open dialog whose window title starts with {@code titlePrefix}. */
    static DialogPane awaitDialog(String titlePrefix) {
        // A one-element array lets the polling lambda hand its result out; it holds the last
        // poll's answer.
        DialogPane[] found = new DialogPane[1];
        try {
            WaitForAsyncUtils.waitFor(15, TimeUnit.SECONDS, () -> {
                found[0] = Screens.onFx(() -> {
                    // Copies the window list so windows opening or closing during the scan cannot
                    // disturb the loop.
                    for (Window w : new ArrayList<>(Window.getWindows())) {
                        // The first showing Stage with a matching title prefix wins. A matching
                        // Stage whose root is not a DialogPane is skipped.
                        if (w instanceof Stage s && s.isShowing() && s.getTitle() != null
                                && s.getTitle().startsWith(titlePrefix)
                                && s.getScene().getRoot() instanceof DialogPane dp) {
                            return dp;
                        }
                    }
                    return null;
                });
                return found[0] != null;
            });
        } catch (Exception e) {
            throw new AssertionError("No dialog titled '" + titlePrefix + "' opened", e);
        }
        return found[0];
    }

    /** Waits until no dialog titled {@code titlePrefix} is open any more. */
    static void awaitClosed(String titlePrefix) {
        try {
            WaitForAsyncUtils.waitFor(15, TimeUnit.SECONDS, () -> Screens.onFx(() -> {
                for (Window w : new ArrayList<>(Window.getWindows())) {
                    // A hidden dialog counts as closed even while its Window object is still
                    // listed.
                    if (w instanceof Stage s && s.isShowing() && s.getTitle() != null
                            && s.getTitle().startsWith(titlePrefix)) return false;
                }
                return true;
            }));
        } catch (Exception e) {
            throw new AssertionError("Dialog '" + titlePrefix + "' stayed open", e);
        }
        // Lets the code that runs after showAndWait returns finish before the test checks its
        // effects.
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** Fires the dialog button showing {@code text}; call on the FX thread. */
    static void press(DialogPane pane, String text) {
        for (var type : pane.getButtonTypes()) {
            // Buttons are matched by their shown text. The first button with that text is fired.
            if (pane.lookupButton(type) instanceof Button b && text.equals(b.getText())) {
                b.fire();
                return;
            }
        }
        throw new AssertionError("No button '" + text + "' in dialog " + pane.getHeaderText());
    }

    /** The node right of the label {@code labelText} in a GridPane under {@code root}. */
    @SuppressWarnings("unchecked")
    static <T extends Node> T fieldBeside(Node root, String labelText) {
        for (GridPane grid : grids(root, new ArrayList<>())) {
            for (Node n : grid.getChildren()) {
                if (n instanceof Label l && labelText.equals(l.getText())) {
                    // A child with no row or column index sits at 0, as GridPane places it.
                    int row = GridPane.getRowIndex(n) == null ? 0 : GridPane.getRowIndex(n);
                    int col = GridPane.getColumnIndex(n) == null ? 0 : GridPane.getColumnIndex(n);
                    for (Node f : grid.getChildren()) {
                        Integer r = GridPane.getRowIndex(f), c = GridPane.getColumnIndex(f);
                        // Returns the first child in the same row, one column to the right. The
                        // cast is unchecked, so a wrong type fails later at the caller.
                        if ((r == null ? 0 : r) == row && (c == null ? 0 : c) == col + 1) return (T) f;
                    }
                }
            }
        }
        throw new AssertionError("No field labelled '" + labelText + "'");
    }

    private static List<GridPane> grids(Node n, List<GridPane> out) {
        if (n instanceof GridPane g) out.add(g);
        // ScrollPane keeps its content outside its child list until it has a skin, so content is
        // walked directly. A grid reached both ways is listed twice, which only repeats the
        // search.
        if (n instanceof ScrollPane sp && sp.getContent() != null) grids(sp.getContent(), out);
        if (n instanceof DialogPane dp && dp.getContent() != null) grids(dp.getContent(), out);
        if (n instanceof Parent p) for (Node c : p.getChildrenUnmodifiable()) grids(c, out);
        return out;
    }
}
