/*
 * Fills the keyboard shortcuts dialog once at load by appending nodes to contentBox in a fixed
 * order: a section title followed by key and description rows for three sections, then a closing
 * tip. Each key combines the modifier label from KeyboardShortcutManager with a key name, and each
 * text comes from I18n with the second argument as English default. The rows only display text; no
 * key handling happens in this class.
 */
package com.bralaria.pos.ui.controllers;

import com.bralaria.pos.i18n.I18n;
import com.bralaria.pos.util.KeyboardShortcutManager;

import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Controller for the Keyboard Shortcuts Guide dialog.
 *
 * <p>Populates shortcut entries with the platform's modifier key label
 * and the current locale's {@code I18n} strings. Opened via {@code F1}.</p>
 */
public class ShortcutsGuideController {

    @FXML private Label guideTitle;
    @FXML private VBox contentBox;

    @FXML
    public void initialize() {
        I18n i18n = I18n.getInstance();
        // Taken once so every row shows the same modifier; if it were "Ctrl", the first row would
        // read "Ctrl+1".
        String mod = KeyboardShortcutManager.getModifierLabel();

        guideTitle.setText(i18n.get("shortcut.guide.title", "Keyboard Shortcuts"));

        // ── Navigation ──
        addSection(i18n.get("shortcut.section.navigation", "Navigation"));
        // Rows appear in the order they are added, and the 0 key is listed last as the tenth
        // screen.
        addShortcut(mod + "+1", i18n.get("nav.dashboard", "Dashboard"));
        addShortcut(mod + "+2", i18n.get("nav.inventory", "Inventory"));
        addShortcut(mod + "+3", i18n.get("nav.sales", "Point of Sale"));
        addShortcut(mod + "+4", i18n.get("nav.saleHistory", "Sale History"));
        addShortcut(mod + "+5", i18n.get("nav.khata", "Khata"));
        addShortcut(mod + "+6", i18n.get("nav.customers", "Customers"));
        addShortcut(mod + "+7", i18n.get("nav.suppliers", "Suppliers"));
        addShortcut(mod + "+8", i18n.get("nav.purchase", "Purchase Orders"));
        addShortcut(mod + "+9", i18n.get("nav.reports", "Reports"));
        addShortcut(mod + "+0", i18n.get("nav.expenses", "Expenses"));
        addShortcut("F1", i18n.get("shortcut.guide.open", "Open Shortcuts Guide"));
        addShortcut(mod + "+K", i18n.get("nav.calculator", "Calculator"));

        // ── Common Actions ──
        addSection(i18n.get("shortcut.section.common", "Common Actions"));
        addShortcut(mod + "+N", i18n.get("shortcut.action.new", "Add New"));
        addShortcut(mod + "+E", i18n.get("shortcut.action.edit", "Edit Selected"));
        addShortcut(mod + "+F", i18n.get("shortcut.action.search", "Focus Search"));
        addShortcut(mod + "+P", i18n.get("shortcut.action.print", "Print"));
        addShortcut(mod + "+R", i18n.get("shortcut.action.refresh", "Refresh / Reminder"));
        addShortcut("Delete", i18n.get("shortcut.action.delete", "Delete Selected"));

        // ── POS Fast Sale ──
        addSection(i18n.get("shortcut.section.sales", "POS (Fast Sale)"));
        addShortcut("F2", i18n.get("shortcut.action.focusCustomer", "Focus Customer"));
        addShortcut("F3", i18n.get("shortcut.action.focusProduct", "Focus Product Search"));
        addShortcut("F4", i18n.get("shortcut.action.focusQty", "Focus Quantity"));
        addShortcut("Enter", i18n.get("shortcut.action.addToCart", "Add to Cart (in Qty field)"));
        addShortcut("↓ Arrow", i18n.get("shortcut.action.openDropdown", "Open Dropdown (on combos)"));
        addShortcut(mod + "+Shift+X", i18n.get("shortcut.action.clearCart", "Clear Cart"));

        // ── Note ──
        Label tip = new Label(i18n.get("shortcut.guide.tip",
                "Tip: Shortcuts are disabled when typing in text fields."));
        // Top padding separates the tip from the last row, and wrapping lets long translations fit
        // the dialog width.
        tip.setStyle("-fx-font-size:11px;-fx-text-fill:#7f8c8d;-fx-padding:12 0 0 0;");
        tip.setWrapText(true);
        contentBox.getChildren().add(tip);
    }

    /**
     * MAX_VALUE lets a section title stretch across the full VBox width, unlike the rows below it.
     */
    private void addSection(String title) {
        Label label = new Label(title);
        label.getStyleClass().add("shortcut-section-title");
        label.setMaxWidth(Double.MAX_VALUE);
        contentBox.getChildren().add(label);
    }

    private void addShortcut(String key, String description) {
        Label keyLabel = new Label(key);
        keyLabel.getStyleClass().add("shortcut-key");
        // A fixed minimum width keeps the descriptions lined up in one column, even after short
        // keys such as "F1".
        keyLabel.setMinWidth(130);

        Label descLabel = new Label(description);
        descLabel.getStyleClass().add("shortcut-desc");

        // 12 is the pixel gap between the key label and its description.
        HBox row = new HBox(12, keyLabel, descLabel);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setStyle("-fx-padding:3 0;");
        contentBox.getChildren().add(row);
    }

    @FXML
    private void close() {
        // The window is found through contentBox, so this requires the content to be in a scene
        // that is showing.
        Stage stage = (Stage) contentBox.getScene().getWindow();
        stage.close();
    }
}
