/*
 * Routes JavaFX key presses either to registered global actions or to the handler methods of a
 * single current ShortcutAware controller. createEventFilter tries the global table first and then
 * a fixed set of context keys that go to currentController, while createGlobalOnlyEventFilter
 * tries only the global table. installOnAllStages watches the window list and adds the global-only
 * filter once to the scene of each window other than the given primary one. Every action runs
 * through safeRun, which keeps one timestamp for all of them, so of two actions fired less than
 * 250 ms apart only the first runs.
 */
package com.bralaria.pos.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Logger;

import javafx.collections.ListChangeListener;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Singleton manager for keyboard shortcuts with scene/controller scoping and event throttling.
 * Registered global shortcuts are always active.
 * Context shortcuts (Cmd/Ctrl+N/E/F/P/R, Delete, F2-F4, Cmd/Ctrl+Shift+X) are dispatched
 * to the current controller only.
 */
public class KeyboardShortcutManager {

    private static final Logger LOG = Logger.getLogger(KeyboardShortcutManager.class.getName());
    private static final KeyboardShortcutManager INSTANCE = new KeyboardShortcutManager();

    /**
     * Insertion-ordered, so matchGlobal tests combos in registration order and the first match
     * wins.
     */
    private final Map<KeyCodeCombination, ShortcutEntry> globalShortcuts = new LinkedHashMap<>();
    /**
     * When this is null, only global shortcuts fire; the filter reads it on each event, so
     * swapping controllers takes effect on the next key press.
     */
    private ShortcutAware currentController;
    private static final long THROTTLE_MS = 250;
    /**
     * Time of the last action accepted by safeRun, shared by global and context shortcuts alike.
     */
    private volatile long lastFireTime = 0;

    private KeyboardShortcutManager() {
    }

    public static KeyboardShortcutManager getInstance() {
        return INSTANCE;
    }

    public void registerGlobal(KeyCodeCombination combo, String description, Runnable action) {
        // Registering a combo that is already present replaces its entry but keeps its original
        // position in the map's iteration order.
        globalShortcuts.put(combo, new ShortcutEntry(combo, description, action));
    }

    public void setCurrentController(ShortcutAware controller) {
        this.currentController = controller;
    }

    public ShortcutAware getCurrentController() {
        return currentController;
    }

    /**
     * Create an event filter that handles global shortcuts first and then dispatches
     * context shortcuts to the current controller. Handled events are consumed.
     */
    public EventHandler<KeyEvent> createEventFilter() {
        return event -> {
            try {
                // Global shortcuts — always fire
                if (matchGlobal(event)) return;

                if (currentController == null) return;

                // Meta and Control both count as the modifier, so Cmd+N and Ctrl+N take the same
                // path.
                boolean modifier = event.isMetaDown() || event.isControlDown();
                boolean inTextInput = event.getTarget() instanceof TextInputControl;
                boolean shift = event.isShiftDown();

                // Context operations
                if (modifier && event.getCode() == KeyCode.N && !shift && !event.isAltDown()) {
                    event.consume();
                    safeRun(currentController::onShortcutNew);
                    return;
                }
                if (modifier && event.getCode() == KeyCode.E && !shift && !event.isAltDown()) {
                    event.consume();
                    safeRun(currentController::onShortcutEdit);
                    return;
                }
                if (modifier && event.getCode() == KeyCode.F && !shift && !event.isAltDown()) {
                    // Inside a text control the event is neither consumed nor checked further, so
                    // the control itself still receives Ctrl/Cmd+F.
                    if (!inTextInput) {
                        event.consume();
                        safeRun(currentController::onShortcutSearch);
                    }
                    return;
                }
                if (modifier && event.getCode() == KeyCode.P && !shift && !event.isAltDown()) {
                    event.consume();
                    safeRun(currentController::onShortcutPrint);
                    return;
                }
                if (modifier && event.getCode() == KeyCode.R && !shift && !event.isAltDown()) {
                    event.consume();
                    safeRun(currentController::onShortcutRefresh);
                    return;
                }
                // Delete is left to text controls for editing; Shift is not checked here, so
                // Shift+Delete also reaches onShortcutDelete.
                if (event.getCode() == KeyCode.DELETE && !modifier && !inTextInput) {
                    event.consume();
                    safeRun(currentController::onShortcutDelete);
                    return;
                }

                // Context navigation
                if (event.getCode() == KeyCode.F2 && !modifier && !shift && !event.isAltDown()) {
                    event.consume();
                    safeRun(currentController::onShortcutFocusCustomer);
                    return;
                }
                if (event.getCode() == KeyCode.F3 && !modifier && !shift && !event.isAltDown()) {
                    event.consume();
                    safeRun(currentController::onShortcutFocusProduct);
                    return;
                }
                if (event.getCode() == KeyCode.F4 && !modifier && !shift && !event.isAltDown()) {
                    event.consume();
                    safeRun(currentController::onShortcutFocusQty);
                    return;
                }
                // Unlike the letter checks above, this one requires Shift, so Ctrl/Cmd+Shift+X is
                // not claimed by an earlier branch.
                if (modifier && shift && event.getCode() == KeyCode.X && !event.isAltDown()) {
                    event.consume();
                    safeRun(currentController::onShortcutClearCart);
                    return;
                }

            } catch (Exception e) {
                // Action failures are already caught in safeRun, so this catches errors raised
                // while matching or dispatching.
                LOG.warning("Shortcut error: " + e.getMessage());
            }
        };
    }

    /**
     * Event filter for non-primary stages.
     * Only consumes events that match registered global shortcuts; all other events pass through.
     */
    public EventHandler<KeyEvent> createGlobalOnlyEventFilter() {
        return event -> {
            try {
                // The result is ignored; an unmatched event is left unconsumed and continues to
                // its target.
                matchGlobal(event);
            } catch (Exception e) {
                LOG.warning("Shortcut error: " + e.getMessage());
            }
        };
    }

    private boolean matchGlobal(KeyEvent event) {
        for (Map.Entry<KeyCodeCombination, ShortcutEntry> entry : globalShortcuts.entrySet()) {
            if (entry.getKey().match(event)) {
                // The event is consumed before safeRun's throttle check, so a repeat inside the
                // throttle window is swallowed without its action running.
                event.consume();
                safeRun(entry.getValue().action());
                return true;
            }
        }
        return false;
    }

    // Attach global shortcut filters to every non-primary stage/scene in the app.
    // Uses Window.getWindows() snapshot + ListChangeListener to catch new windows.
    private final Set<Scene> attachedScenes = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Makes installOnAllStages one-shot, so a later call with a different primary stage is
     * ignored.
     */
    private boolean autoAttachInstalled = false;

    /**
     * Install automatic global shortcut attachment for all scenes except the primary stage's.
     * Only the first call has an effect; new stages are detected via a single ListChangeListener.
     */
    public void installOnAllStages(Stage primary) {
        if (autoAttachInstalled) return;
        autoAttachInstalled = true;

        // This listener covers windows opened later, and the loop below covers the windows already
        // open.
        Window.getWindows().addListener((ListChangeListener<Object>) c -> {
            while (c.next()) {
                if (!c.wasAdded()) continue;
                for (Object obj : c.getAddedSubList()) {
                    if (obj instanceof Window) {
                        Window w = (Window) obj;
                        // The primary window is skipped, so this method adds no global-only filter
                        // to it.
                        if (w == primary) continue;
                        attachWhenSceneReady(w);
                    }
                }
            }
        });

        for (Window w : Window.getWindows()) {
            if (w == primary) continue;
            attachWhenSceneReady(w);
        }
    }

    private void attachWhenSceneReady(Window w) {
        Scene s = w.getScene();
        if (s != null) {
            attachGlobalFilter(s);
        } else {
            // For a window without a scene yet, attachment waits for the first non-null scene; the
            // listener stays registered, so later scene replacements are attached too.
            w.sceneProperty().addListener((obs, oldS, newS) -> {
                if (newS != null) attachGlobalFilter(newS);
            });
        }
    }

    private void attachGlobalFilter(Scene scene) {
        // The set makes attachment idempotent, so a scene reached through both the list listener
        // and the initial loop gets one filter; weak keys let discarded scenes be collected.
        if (!attachedScenes.add(scene)) return;
        scene.addEventFilter(KeyEvent.KEY_PRESSED, createGlobalOnlyEventFilter());
    }

    private void safeRun(Runnable action) {
        long now = System.currentTimeMillis();
        // Example: an action accepted at t=1000 sets lastFireTime to 1000; a press at 1200 gives
        // 200 < 250 and is dropped without moving the timestamp, while a press at 1260 runs.
        if (now - lastFireTime < THROTTLE_MS) return;
        // The timestamp is updated before the action runs, so an action that throws still starts a
        // new throttle window.
        lastFireTime = now;
        try {
            action.run();
        } catch (Exception e) {
            LOG.warning("Shortcut action failed: " + e.getMessage());
        }
    }

    /** Returns the registered global shortcuts that have a description, for display. */
    public List<ShortcutEntry> getVisibleShortcuts() {
        List<ShortcutEntry> visible = new ArrayList<>();
        for (ShortcutEntry e : globalShortcuts.values()) {
            // Entries registered with a null description are hidden from this list but stay
            // active.
            if (e.description() != null) visible.add(e);
        }
        return visible;
    }

    /** Returns modifier key label for display: Ctrl or Cmd based on OS. */
    public static String getModifierLabel() {
        // Any os.name containing "mac" in any letter case gives Cmd; when the property is missing
        // the empty default gives Ctrl.
        return System.getProperty("os.name", "").toLowerCase().contains("mac") ? "Cmd" : "Ctrl";
    }

    /** Immutable shortcut entry record */
    public record ShortcutEntry(KeyCodeCombination combo, String description, Runnable action) {}
}
