package com.bralaria.pos.util;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Skin;
import javafx.scene.control.TextField;
import javafx.scene.control.skin.ComboBoxListViewSkin;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * Makes dropdown product/bank search behave like one search box:
 *
 * <ul>
 *   <li>The SPACE key (and typed space) inserts a literal space into the
 *       editable field instead of closing/selecting the dropdown — so names
 *       like "Eng Brake Pad" can be typed and searched exactly.</li>
 * </ul>
 *
 * <p>Call {@link #allowSpaces} once per dropdown, after the controller has set
 * {@code setEditable(true)}. It is idempotent — safe to call repeatedly;
 * re-runs are no-ops.
 */
public final class ComboSearch {

    private ComboSearch() {}

    private static final String GUARD_MARKER = "billkaro.spaceGuard";

    /**
     * The combo and its popup list both carry a guard, so one key press can
     * reach two filters. A space pressed within this window of the previous
     * one is swallowed instead of being inserted a second time.
     * Chords (ctrl/alt/meta) are never blocked so shortcuts keep working.
     */
    private static final long DUPLICATE_WINDOW_NANOS = 5_000_000L; // 5ms

    /**
     * Idempotent: flags the combo (property + guard) and guards its popup
     * content whenever the popup is shown.
     */
    public static void allowSpaces(ComboBox<?>... combos) {
        if (combos == null) return;
        for (ComboBox<?> cb : combos) {
            // A non-editable combo has no text to type into, so it is skipped and left unmarked;
            // calling again after setEditable(true) still installs the guard.
            if (cb == null || !cb.isEditable()) continue;
            TextField editor = cb.getEditor();
            if (editor == null) continue;
            // putIfAbsent returns the previous value — one atomic test-and-set.
            if (cb.getProperties().putIfAbsent(GUARD_MARKER, Boolean.TRUE) != null) continue;

            // Reached at most once per combo, because the marker was set just above; calling this
            // twice would add a second pair of filters.
            allowSpacesIn(cb);
        }
    }

    private static void allowSpacesIn(ComboBox<?> cb) {
        TextField editor = cb.getEditor();
        // A one-element array lets both guards (combo and popup list) share and update the same
        // last-space timestamp from inside their lambdas.
        final long[] lastSpaceAt = {0L};

        // Filters on the COMBO catch the event in capture phase, before the
        // combo's own handlers see it.
        addGuard(cb, editor, lastSpaceAt);

        // Guard the popup ListView too, while keeping the ListView's default
        // hover/click behaviour so the user can still pick by mouse.
        cb.showingProperty().addListener((obs, wasShowing, showing) -> {
            if (!showing) return;
            Skin<?> skin = cb.getSkin();
            // The popup list is only reachable through the list-view skin; any other skin leaves
            // the popup unguarded.
            if (!(skin instanceof ComboBoxListViewSkin<?> listSkin)) return;
            Node popupList = listSkin.getPopupContent();
            if (popupList == null) return;
            // Guard each popup list only once.
            if (popupList.getProperties().putIfAbsent(GUARD_MARKER, Boolean.TRUE) != null) return;

            addGuard(popupList, editor, lastSpaceAt);
        });
    }

    private static void addGuard(Node node, TextField editor, long[] lastSpaceAt) {
        // KEY_PRESSED: consume the raw key so spaces never trigger selection.
        node.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() != KeyCode.SPACE) return;
            // Pass real shortcuts (Ctrl+Space, Alt+Space, Meta+Space) untouched so
            // the OS / app keybindings still work.
            if (e.isControlDown() || e.isAltDown() || e.isMetaDown()) return;
            // Consumed before the duplicate check, so even a swallowed duplicate never reaches the
            // combo's selection handling.
            e.consume();
            long now = System.nanoTime();
            // Both the combo filter and the popup list filter can see the same press; the second
            // within 5ms is already consumed above, so it is dropped without inserting a second
            // space.
            if (now - lastSpaceAt[0] < DUPLICATE_WINDOW_NANOS) return; // duplicate press
            lastSpaceAt[0] = now;
            editor.replaceSelection(" ");
        });
        // KEY_TYPED: also consume the resulting space char so nothing else types it.
        node.addEventFilter(KeyEvent.KEY_TYPED, e -> {
            // The space was already inserted on KEY_PRESSED; letting the typed character through
            // would add it twice.
            if (" ".equals(e.getCharacter())) e.consume();
        });
    }
}
