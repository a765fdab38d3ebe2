package com.bralaria.pos.ui.suppliers;

import com.bralaria.pos.Screens;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/** Reaches the screens' private members and drives their blocking dialogs in tests. */
final class Ui {

    private Ui() { }

    @SuppressWarnings("unchecked")
    static <T> T field(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls the named method (an @FXML handler or what a row button calls) on the FX thread and waits. */
    static void call(Object target, String name, Object... args) {
        Screens.onFx(() -> { invoke(target, name, args); return null; });
    }

    /**
     * Starts the named method on the FX thread without waiting, for handlers that open a dialog
     * with showAndWait; a failure is kept and thrown by {@link #rethrow}.
     */
    static AtomicReference<Throwable> start(Object target, String name, Object... args) {
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Platform.runLater(() -> {
            try { invoke(target, name, args); } catch (Throwable t) { failure.set(t); }
        });
        return failure;
    }

    static void rethrow(AtomicReference<Throwable> failure) {
        if (failure.get() != null) throw new AssertionError("handler failed", failure.get());
    }

    private static void invoke(Object target, String name, Object... args) {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    m.invoke(target, args);
                    return;
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw new IllegalStateException(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("no method " + name);
    }

    /** Waits for a showing dialog whose window title or text contains {@code text}; returns its pane. */
    static DialogPane dialog(String text) {
        AtomicReference<DialogPane> found = new AtomicReference<>();
        waitUntil(() -> {
            found.set(Screens.onFx(() -> {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane p) {
                        String title = w instanceof Stage s && s.getTitle() != null ? s.getTitle() : "";
                        String content = p.getContentText() != null ? p.getContentText() : "";
                        if (title.contains(text) || content.contains(text)) return p;
                    }
                }
                return null;
            }));
            return found.get() != null;
        });
        return found.get();
    }

    /** True while a dialog matching {@code text} is showing. */
    static boolean showing(String text) {
        return Screens.onFx(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane p) {
                    String title = w instanceof Stage s && s.getTitle() != null ? s.getTitle() : "";
                    String content = p.getContentText() != null ? p.getContentText() : "";
                    if (title.contains(text) || content.contains(text)) return true;
                }
            }
            return false;
        });
    }

    /** Clicks the dialog's button labelled {@code label}. */
    static void press(FxRobot robot, DialogPane pane, String label) {
        Button b = Screens.onFx(() -> pane.getButtonTypes().stream()
                .map(t -> (Button) pane.lookupButton(t))
                .filter(x -> label.equals(x.getText()))
                .findFirst().orElseThrow(() -> new AssertionError("no button " + label)));
        robot.clickOn(b);
    }

    /** The first node under {@code root} matching the CSS selector, cast to the given type. */
    @SuppressWarnings("unchecked")
    static <T extends Node> T find(Node root, String selector) {
        return Screens.onFx(() -> (T) root.lookup(selector));
    }

    static void waitUntil(Supplier<Boolean> condition) {
        try {
            WaitForAsyncUtils.waitFor(15, TimeUnit.SECONDS, condition::get);
        } catch (java.util.concurrent.TimeoutException e) {
            throw new AssertionError("condition not met in time", e);
        }
    }
}
