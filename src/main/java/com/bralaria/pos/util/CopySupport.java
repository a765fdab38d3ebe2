package com.bralaria.pos.util;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;

/**
 * Provides Ctrl+C and right-click-to-copy support throughout the POS.
 * Install once per scene via {@link #install(Scene)}.
 *
 * Behaviour:
 *   - Ctrl+C : copies the text of the selected TableView row (tab-separated columns).
 *              Focused text fields keep their default copy handling.
 *   - Right-click: shows a mini context menu with a single "Copy" item
 *                  that copies the clicked label/text/field text.
 */
public final class CopySupport {

    private CopySupport() {}

    /**
     * SHORTCUT_DOWN matches Ctrl on most platforms and Meta on macOS, so one combination covers
     * both.
     */
    private static final KeyCodeCombination COPY_KEY =
            new KeyCodeCombination(KeyCode.C, KeyCombination.SHORTCUT_DOWN);

    /** Install copy support on the given scene (call once). */
    public static void install(Scene scene) {

        // ── Ctrl+C on focused node ────────────────────────────────────────────
        scene.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (!COPY_KEY.match(e)) return;
            Node focused = scene.getFocusOwner();
            // Text fields copy their own selection; consuming here would take that away.
            if (focused instanceof TextInputControl) return; // let default handle it

            // If focus is inside a TableView, copy the selected row
            TableView<?> table = findParentTableView(focused);
            // The event is consumed only when a table was found, so other focused nodes keep their
            // normal Ctrl+C handling.
            if (table != null) {
                copySelectedFromTable(table);
                e.consume();
            }
        });

        // ── Right-click copy ──────────────────────────────────────────────────
        scene.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            // Filters run before handlers, so consuming a secondary press here stops the target's
            // own context menu for nodes with copyable text.
            if (!e.isSecondaryButtonDown()) return;
            Node target = e.getPickResult().getIntersectedNode();
            String text = extractText(target);
            if (text != null && !text.isBlank()) {
                showCopyMenu(target, text, e.getScreenX(), e.getScreenY());
                e.consume();
            }
        });
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    private static void copySelectedFromTable(TableView<?> table) {
        int rowIdx = table.getSelectionModel().getSelectedIndex();
        if (rowIdx < 0) return;
        // The returned item is discarded; an index beyond the item list throws here before
        // anything is copied.
        table.getItems().get(rowIdx);

        StringBuilder sb = new StringBuilder();
        boolean first = true;
        boolean anyValue = false;
        for (TableColumn<?, ?> col : table.getColumns()) {
            // Hidden columns are skipped; null-valued cells are written as empty fields,
            // e.g. "A\t\tC" when column B is null.
            if (!col.isVisible()) continue;
            Object val = col.getCellData(rowIdx);
            if (!first) sb.append('\t');
            first = false;
            if (val == null) continue;
            anyValue = true;
            sb.append(val.toString());
        }
        // Nothing is written when every visible cell was null, so the clipboard keeps its previous
        // content.
        if (anyValue) copyToClipboard(sb.toString());
    }

    private static TableView<?> findParentTableView(Node node) {
        while (node != null) {
            // Returns the nearest enclosing TableView, so a table nested in another resolves to
            // the inner one.
            if (node instanceof TableView<?> tv) return tv;
            node = node.getParent();
        }
        return null;
    }

    private static String extractText(Node node) {
        if (node == null) return null;
        // Walk up max 3 levels to find readable text
        for (int i = 0; i < 3 && node != null; i++, node = node.getParent()) {
            if (node instanceof Labeled labeled
                    && labeled.getText() != null
                    && !labeled.getText().isBlank()) {
                return labeled.getText();
            }
            if (node instanceof Text text
                    && text.getText() != null
                    && !text.getText().isBlank()) {
                return text.getText();
            }
            if (node instanceof TextInputControl tic
                    && tic.getText() != null
                    && !tic.getText().isBlank()) {
                return tic.getText();
            }
        }
        return null;
    }

    private static void showCopyMenu(Node anchor, String text, double screenX, double screenY) {
        ContextMenu menu = new ContextMenu();
        MenuItem copy = new MenuItem("Copy");
        copy.setOnAction(e -> copyToClipboard(text));
        menu.getItems().add(copy);
        menu.setAutoHide(true);
        // A new menu is built per click; auto-hide lets it close when focus moves away.
        menu.show(anchor, screenX, screenY);
    }

    private static void copyToClipboard(String text) {
        ClipboardContent cc = new ClipboardContent();
        cc.putString(text);
        Clipboard.getSystemClipboard().setContent(cc);
    }
}
