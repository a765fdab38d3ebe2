package com.bralaria.pos.ui.customers;

import com.bralaria.pos.Screens;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

/** Drives the screens' handlers and the dialogs they open, the way a user does. */
final class ScreenDriver {

    private ScreenDriver() { }

    /** Calls a (private) handler of a controller on the FX thread and waits for it. */
    static Object call(Object target, String method, Object... args) {
        // The method is matched by name and argument count only, so with two overloads of the same
        // arity the first one declared is used.
        return Screens.onFx(() -> find(target, method, args.length).invoke(target, args));
    }

    /** Starts a handler that opens a blocking dialog; returns at once. */
    static void launch(Object target, String method, Object... args) {
        // The lookup is done before runLater so that a wrong method name fails on the test thread
        // rather than inside an FX event.
        Method m = find(target, method, args.length);
        // The handler's showAndWait blocks this FX event, not the test thread, which then finds
        // the dialog with window().
        Platform.runLater(() -> {
            // This rethrows on the FX thread, so the caller never sees it; the test only notices
            // that the expected window does not appear.
            try { m.invoke(target, args); } catch (Exception e) { throw new IllegalStateException(e); }
        });
    }

    /** Reads a private field of a controller. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object target, String name) {
        try {
            var f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only methods declared on the target's own class are searched, not inherited ones, and
     * parameter types are not compared.
     */
    private static Method find(Object target, String name, int arity) {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == arity) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new IllegalArgumentException("No method " + name + "/" + arity);
    }

    /** Waits until a window with this title is showing and returns it. */
    static Window window(String title) {
        waitFor(() -> showing(title).isPresent());
        // waitFor only reports true or false, so the window is looked up again to return it.
        return showing(title).orElseThrow();
    }

    static Optional<Window> showing(String title) {
        // Only a showing Stage whose title is exactly equal counts; untitled windows and non-Stage
        // windows never match.
        return Screens.onFx(() -> Window.getWindows().stream()
                .filter(w -> w.isShowing() && w instanceof Stage s && title.equals(s.getTitle()))
                .findFirst());
    }

    /** Waits until a window with this title is gone. */
    static void gone(String title) {
        waitFor(() -> showing(title).isEmpty());
    }

    static void waitFor(BooleanSupplier condition) {
        try {
            // The limit is 15 seconds; a timeout becomes an AssertionError so the test fails
            // rather than errors.
            WaitForAsyncUtils.waitFor(15, TimeUnit.SECONDS, () -> condition.getAsBoolean());
        } catch (Exception e) {
            throw new AssertionError("Condition not met in time", e);
        }
        // Once the condition holds, queued FX events are drained so the UI has settled before the
        // next step.
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** Every node of the given type in the window, in scene-graph order. */
    static <T extends Node> List<T> nodes(Window w, Class<T> type) {
        return Screens.onFx(() -> {
            List<T> out = new ArrayList<>();
            collect(w.getScene().getRoot(), type, out);
            return out;
        });
    }

    private static <T extends Node> void collect(Node n, Class<T> type, List<T> out) {
        if (type.isInstance(n)) out.add(type.cast(n));
        // Parents are added before their children, which gives the scene-graph order that click()
        // relies on for "first".
        if (n instanceof Parent p) for (Node c : p.getChildrenUnmodifiable()) collect(c, type, out);
    }

    /** Clicks the button with this text in the window. */
    static void click(FxRobot robot, Window w, String text) {
        // Hidden buttons with the same text are skipped; among visible ones the first in scene
        // order is clicked.
        Button b = nodes(w, Button.class).stream()
                .filter(x -> text.equals(x.getText()) && x.isVisible())
                .findFirst().orElseThrow(() -> new AssertionError("No button '" + text + "'"));
        robot.clickOn(b);
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** A completed credit sale of {@code total} for the customer, as the POS leaves it; returns its id. */
    static int creditSale(com.bralaria.pos.model.Customer c, double total) throws Exception {
        // The row is written straight to the table, bypassing the sale services; amount_paid is 0,
        // so the whole total is left owing.
        try (var ps = com.bralaria.pos.dao.DatabaseManager.getInstance().getConnection().prepareStatement(
                "INSERT INTO sales(sale_number, customer_id, customer_name, grand_total, subtotal, amount_paid, "
                + "payment_method, status) VALUES(?,?,?,?,?,0,'CREDIT','COMPLETED')",
                java.sql.Statement.RETURN_GENERATED_KEYS)) {
            // nanoTime keeps sale_number distinct between calls.
            ps.setString(1, "INV-T" + System.nanoTime());
            ps.setInt(2, c.getId());
            ps.setString(3, c.getName());
            ps.setDouble(4, total);
            ps.setDouble(5, total);
            ps.executeUpdate();
            try (var k = ps.getGeneratedKeys()) { k.next(); return k.getInt(1); }
        }
    }

    /** Text of every labeled node in the window (to read alerts). */
    static String texts(Window w) {
        StringBuilder sb = new StringBuilder();
        // Each text ends with a newline; a null text is appended as the word "null".
        for (Labeled l : nodes(w, Labeled.class)) sb.append(l.getText()).append('\n');
        return sb.toString();
    }
}
