package com.bralaria.pos.ui.controllers;

import com.bralaria.pos.model.Permission;
import com.bralaria.pos.model.Role;
import com.bralaria.pos.service.LookupService;
import com.bralaria.pos.service.UserService;
import java.util.List;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class AdminController {

    // ═══════════════════════════════════════════════════════════════════════
    // Products Tab — Brands & Units
    // ═══════════════════════════════════════════════════════════════════════

    @FXML private TableView<String>        brandsTable;

    @FXML private TableView<String>        unitsTable;

    @FXML private Label                    productConfigSaved;

    // ── Brands ────────────────────────────────────────────────────────────
    private void editBrand(String old) {
        TextInputDialog d = new TextInputDialog(old);
        d.setTitle("Edit Brand");
        d.setHeaderText("Update brand or company name:");
        d.setContentText("Name:");
        d.showAndWait().ifPresent(name -> {
            String n = name.trim();
            // The name is trimmed before comparing, so an unchanged or blank entry is a no-op. The
            // comparison is case-sensitive, so changing only the case still counts as an edit.
            if (n.isEmpty() || n.equals(old)) return;
            // The brand is found by value. If the list no longer contains the old name, nothing is
            // changed or saved.
            int idx = brandsTable.getItems().indexOf(old);
            if (idx >= 0) {
                brandsTable.getItems().set(idx, n);
                saveBrandsConfig();
                productConfigSaved.setText("Brand updated.");
                productConfigSaved.setStyle("-fx-text-fill:#27ae60;");
            }
        });
    }

    private void deleteBrand(String brand) {
        Alert a = new Alert(Alert.AlertType.CONFIRMATION,
                "Remove brand: " + brand + "?");
        a.showAndWait().ifPresent(btn -> {
            if (btn == ButtonType.OK) {
                // Only the first entry equal to the brand is removed. Settings are saved even if
                // nothing matched.
                brandsTable.getItems().remove(brand);
                saveBrandsConfig();
                productConfigSaved.setText("Brand removed.");
                productConfigSaved.setStyle("-fx-text-fill:#27ae60;");
            }
        });
    }

    // ── Units ─────────────────────────────────────────────────────────────

    @FXML
    private void addUnit() {
        TextInputDialog d = new TextInputDialog();
        d.setTitle("Add Unit");
        d.setHeaderText("Enter measurement unit:");
        d.setContentText("Unit:");
        d.showAndWait().ifPresent(name -> {
            String n = name.trim();
            if (n.isEmpty()) return;
            // Duplicates are checked ignoring case, so "KG" is rejected when "kg" already exists.
            if (unitsTable.getItems().stream().anyMatch(u -> u.equalsIgnoreCase(n))) {
                productConfigSaved.setText("Unit already exists.");
                productConfigSaved.setStyle("-fx-text-fill:#e74c3c;");
                return;
            }
            unitsTable.getItems().add(n);
            saveUnitsConfig();
            productConfigSaved.setText("Unit added: " + n);
            productConfigSaved.setStyle("-fx-text-fill:#27ae60;");
        });
    }

    private void editUnit(String old) {
        TextInputDialog d = new TextInputDialog(old);
        d.setTitle("Edit Unit");
        d.setHeaderText("Update measurement unit:");
        d.setContentText("Unit:");
        d.showAndWait().ifPresent(name -> {
            String n = name.trim();
            if (n.isEmpty() || n.equals(old)) return;
            // The unit is found by value. If the old name is gone, the edit is dropped without
            // saving.
            int idx = unitsTable.getItems().indexOf(old);
            if (idx >= 0) {
                unitsTable.getItems().set(idx, n);
                saveUnitsConfig();
                productConfigSaved.setText("Unit updated.");
                productConfigSaved.setStyle("-fx-text-fill:#27ae60;");
            }
        });
    }

    private void deleteUnit(String unit) {
        Alert a = new Alert(Alert.AlertType.CONFIRMATION,
                "Remove unit: " + unit + "?");
        a.showAndWait().ifPresent(btn -> {
            if (btn == ButtonType.OK) {
                // Only the first entry equal to the unit is removed, and the unit list is saved
                // afterwards.
                unitsTable.getItems().remove(unit);
                saveUnitsConfig();
                productConfigSaved.setText("Unit removed.");
                productConfigSaved.setStyle("-fx-text-fill:#27ae60;");
            }
        });
    }

    @FXML
    private void resetUnitsToDefaults() {
        Alert a = new Alert(Alert.AlertType.CONFIRMATION,
                "Reset units to default list? Custom units will be removed.");
        a.showAndWait().ifPresent(btn -> {
            if (btn == ButtonType.OK) {
                // This resets only the stored unit list, but both brands and units are then
                // reloaded from storage.
                LookupService.getInstance().resetToDefaults("lookup.product_units");
                loadBrandsAndUnits();
                productConfigSaved.setText("Units reset to defaults.");
                productConfigSaved.setStyle("-fx-text-fill:#27ae60;");
            }
        });
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Security Tab — Role & Permission Editor
    // ═══════════════════════════════════════════════════════════════════════

    @FXML private TableView<Role>         rolesTable;
    @FXML private TableColumn<Role,String> roleColName;
    @FXML private TableColumn<Role,String> roleColDesc;
    @FXML private TableColumn<Role,String> roleColActions;
    @FXML private Label                   permTitle;
    @FXML private Label                   permSaveStatus;
    @FXML private VBox                    permGrid;
    @FXML private HBox                    permButtonBar;

    private Role    selectedRole;
    private final java.util.Map<String, CheckBox> permCheckBoxes = new java.util.LinkedHashMap<>();
    private final UserService userService = new UserService();

    private Color hexToColor(String hex) {
        // Any hex value that Color.web cannot parse falls back to a fixed dark green instead of
        // throwing.
        try { return Color.web(hex); } catch (Exception e) { return Color.web("#1B4332"); }
    }
    private String colorToHex(Color color) {
        // Each channel in the range 0..1 is scaled to 0..255 and rounded. For example, 0.5 × 255 =
        // 127.5 rounds to 128, which prints as "80". Opacity is dropped.
        return String.format("#%02X%02X%02X",
                (int)Math.round(color.getRed()   * 255),
                (int)Math.round(color.getGreen() * 255),
                (int)Math.round(color.getBlue()  * 255));
    }

    private void setupRolesTab() {
        // This returns early when the view has no roles table, so the security tab is not set up.
        if (rolesTable == null) return;
        roleColName.setCellValueFactory(new javafx.scene.control.cell.PropertyValueFactory<>("name"));
        roleColDesc.setCellValueFactory(new javafx.scene.control.cell.PropertyValueFactory<>("description"));

        roleColActions.setCellFactory(col -> new TableCell<>() {
            private final Button editBtn = new Button("Edit");
            private final Button delBtn  = new Button("Delete");
            private final HBox   box     = new HBox(4, editBtn, delBtn);
            {
                editBtn.setStyle("-fx-font-size:11px;-fx-padding:3 8;-fx-cursor:hand;");
                delBtn.setStyle("-fx-font-size:11px;-fx-padding:3 8;-fx-text-fill:#e74c3c;-fx-cursor:hand;");
                // The role is looked up by index when clicked, not stored in the cell, because a
                // recycled cell will point at a different row by then.
                editBtn.setOnAction(e -> AdminController.this.editRole(
                        getTableView().getItems().get(getIndex())));
                delBtn.setOnAction(e -> AdminController.this.deleteRole(
                        getTableView().getItems().get(getIndex())));
            }
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused while scrolling, so an index past the end of the list can still
                // arrive here with empty false; such cells show no buttons.
                if (empty || getIndex() >= getTableView().getItems().size()) { setGraphic(null); return; }
                Role r = getTableView().getItems().get(getIndex());
                // Built-in roles get no Delete button. Turning off "managed" as well as "visible"
                // keeps the hidden button from leaving a gap beside Edit.
                delBtn.setVisible(!r.isSystem());
                delBtn.setManaged(!r.isSystem());
                setGraphic(box);
            }
        });

        // Selection is cleared when the table refreshes, and sel is null then, so the grid keeps
        // its last content.
        rolesTable.getSelectionModel().selectedItemProperty().addListener((obs, old, sel) -> {
            if (sel != null) showPermissionGrid(sel);
        });
        refreshRoles();
    }

    private void refreshRoles() {
        if (rolesTable == null) return;
        List<Role> roles = userService.findAllRoles();
        rolesTable.getItems().setAll(roles);
    }

    @FXML
    private void addRole() {
        String arSecStyle = "-fx-background-color:white;-fx-background-radius:10;-fx-border-color:#E8ECF0;"
                + "-fx-border-radius:10;-fx-border-width:1;-fx-padding:14 16;"
                + "-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";
        String arLblStyle = "-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:#4A5568;";

        Dialog<Role> dialog = new Dialog<>();
        dialog.setTitle("Add Role");
        dialog.setHeaderText(null);

        GridPane grid = new GridPane();
        grid.setHgap(10); grid.setVgap(10);
        TextField nameField = new TextField(); nameField.setPromptText("e.g. Accountant, Cashier");
        TextField descField = new TextField(); descField.setPromptText("Optional description");
        Label ar1 = new Label("Role Name*:"); ar1.setStyle(arLblStyle);
        Label ar2 = new Label("Description:"); ar2.setStyle(arLblStyle);
        grid.add(ar1, 0, 0); grid.add(nameField, 1, 0);
        grid.add(ar2, 0, 1); grid.add(descField, 1, 1);

        Label arHeader = new Label("Role Details");
        arHeader.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#1A202C;"
                + "-fx-border-color:transparent transparent #E2E8F0 transparent;"
                + "-fx-border-width:0 0 1 0;-fx-padding:0 0 4 0;");
        arHeader.setMaxWidth(Double.MAX_VALUE);
        VBox arSection = new VBox(8, arHeader, grid);
        arSection.setStyle(arSecStyle);

        VBox arContent = new VBox(12, arSection);
        arContent.setPadding(new javafx.geometry.Insets(12));
        arContent.setStyle("-fx-background-color:#F0F4F8;");
        dialog.getDialogPane().setContent(arContent);
        dialog.getDialogPane().setStyle("-fx-background-color:#F0F4F8;");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).setStyle(
                "-fx-background-color:linear-gradient(to bottom,#2ECC71,#27AE60);-fx-text-fill:white;"
                + "-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");
        // A blank name gives null, so nothing is saved and the ifPresent block below does not run.
        dialog.setResultConverter(btn -> {
            if (btn == ButtonType.OK && !nameField.getText().isBlank()) {
                Role r = new Role();
                // Names are stored uppercase with spaces changed to underscores, e.g. " store
                // manager " becomes "STORE_MANAGER". Only spaces are replaced; other characters
                // are kept.
                r.setName(nameField.getText().trim().toUpperCase().replace(" ", "_"));
                r.setDescription(descField.getText().trim());
                r.setSystem(false);
                r.setActive(true);
                return r;
            }
            return null;
        });
        dialog.showAndWait().ifPresent(role -> {
            // The role must be saved first, because the permission rows below need role.getId().
            userService.saveRole(role);
            java.util.Map<String, Boolean> defaultPerms = new java.util.LinkedHashMap<>();
            // A new role starts with every known permission key set to false, so it has no access
            // until it is edited.
            for (String key : Permission.ALL_KEYS) defaultPerms.put(key, false);
            userService.savePermissions(role.getId(), defaultPerms);
            refreshRoles();
            // Selecting the role fires the selection listener, which opens its permission grid
            // straight away.
            rolesTable.getSelectionModel().select(role);
        });
    }

    private void editRole(Role role) {
        String erSecStyle = "-fx-background-color:white;-fx-background-radius:10;-fx-border-color:#E8ECF0;"
                + "-fx-border-radius:10;-fx-border-width:1;-fx-padding:14 16;"
                + "-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";
        String erLblStyle = "-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:#4A5568;";

        Dialog<Role> dialog = new Dialog<>();
        dialog.setTitle("Edit Role: " + role.getName());
        dialog.setHeaderText(null);

        GridPane grid = new GridPane();
        grid.setHgap(10); grid.setVgap(10);
        TextField nameField = new TextField(role.getName()); nameField.setDisable(role.isSystem());
        TextField descField = new TextField(role.getDescription() != null ? role.getDescription() : "");
        Label er1 = new Label("Role Name:"); er1.setStyle(erLblStyle);
        Label er2 = new Label("Description:"); er2.setStyle(erLblStyle);
        grid.add(er1, 0, 0); grid.add(nameField, 1, 0);
        grid.add(er2, 0, 1); grid.add(descField, 1, 1);
        if (role.isSystem()) {
            Label sysNote = new Label("(Built-in role — name cannot be changed)");
            sysNote.setStyle("-fx-text-fill:#7f8c8d;-fx-font-size:11px;");
            grid.add(sysNote, 0, 2, 2, 1);
        }

        Label erHeader = new Label("Role Details");
        erHeader.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#1A202C;"
                + "-fx-border-color:transparent transparent #E2E8F0 transparent;"
                + "-fx-border-width:0 0 1 0;-fx-padding:0 0 4 0;");
        erHeader.setMaxWidth(Double.MAX_VALUE);
        VBox erSection = new VBox(8, erHeader, grid);
        erSection.setStyle(erSecStyle);

        VBox erContent = new VBox(12, erSection);
        erContent.setPadding(new javafx.geometry.Insets(12));
        erContent.setStyle("-fx-background-color:#F0F4F8;");
        dialog.getDialogPane().setContent(erContent);
        dialog.getDialogPane().setStyle("-fx-background-color:#F0F4F8;");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).setStyle(
                "-fx-background-color:linear-gradient(to bottom,#2ECC71,#27AE60);-fx-text-fill:white;"
                + "-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");
        dialog.setResultConverter(btn -> {
            if (btn != ButtonType.OK) return null;
            // A system role's name is never changed here; only its description is updated. The
            // same Role object is changed in place before it is saved.
            if (!role.isSystem()) role.setName(nameField.getText().trim().toUpperCase().replace(" ", "_"));
            role.setDescription(descField.getText().trim());
            return role;
        });
        dialog.showAndWait().ifPresent(r -> { userService.saveRole(r); refreshRoles(); });
    }

    private void deleteRole(Role role) {
        // System roles are never deleted, even if this method is reached without the Delete button
        // being visible.
        if (role.isSystem()) return;
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "Delete role \"" + role.getName() + "\"?\nUsers with this role will need to be reassigned.",
                ButtonType.YES, ButtonType.NO);
        confirm.setTitle("Delete Role");
        confirm.showAndWait().ifPresent(btn -> {
            if (btn == ButtonType.YES) {
                userService.deleteRole(role.getId());
                refreshRoles();
                // The deleted role may be the one whose permissions are shown, so the editor is
                // reset to its empty state.
                permGrid.getChildren().clear();
                permButtonBar.setVisible(false); permButtonBar.setManaged(false);
                permTitle.setText("Select a role to edit permissions");
                selectedRole = null;
            }
        });
    }

    private void showPermissionGrid(Role role) {
        // The role is reloaded by id so the checkboxes show the stored permissions rather than the
        // table row's copy. If the role is no longer found, the grid keeps whatever it showed
        // before.
        selectedRole = userService.findRoleById(role.getId());
        if (selectedRole == null) return;
        permTitle.setText("Permissions: " + selectedRole.getName());
        permGrid.getChildren().clear();
        // The map must be cleared because buildPermItem adds an entry for every key it renders.
        // Without this, checkboxes from the previously shown role would remain in the map.
        permCheckBoxes.clear();

        // This is an exact, case-sensitive match on the stored name. Because new names are
        // uppercased, a custom role entered as "admin" also becomes "ADMIN".
        boolean isAdmin = "ADMIN".equals(selectedRole.getName());

        // For ADMIN, every checkbox is ticked and disabled whatever permissions are stored.
        if (isAdmin) {
            Label info = new Label("✅  Full access — all permissions always granted for ADMIN role");
            info.setStyle("-fx-text-fill:#27ae60;-fx-font-size:12px;-fx-font-weight:bold;-fx-padding:4 0 8 0;");
            permGrid.getChildren().add(info);
        }

        // ══ 1. Screen Access ════════════════════════════════════════════════
        permGrid.getChildren().add(buildPermCard(
                "📱  Screen Access",
                "Which screens can this role see and navigate to?",
                "#1a73e8", "#e8f0fe", "#c6dafc",
                Permission.SCREEN_KEYS, isAdmin, 2));

        // ══ 2. Sales / POS Operations ═══════════════════════════════════════
        permGrid.getChildren().add(buildPermCard(
                "🛒  Sales Actions",
                "Controls what this role can do on the Sales / POS screen.",
                "#d32f2f", "#fde8e8", "#f5b7b7",
                java.util.List.of(
                        "feature.void_sale",
                        "feature.return_sale",
                        "feature.exchange_sale",
                        "feature.fulfill_advance"
                ), isAdmin, 2));

        // ══ 3. Khata / Ledger Management ════════════════════════════════════
        permGrid.getChildren().add(buildPermCard(
                "📖  Khata / Ledger",
                "Controls editing, deleting, and closing khata entries.",
                "#7b1fa2", "#f3e5f5", "#ce93d8",
                java.util.List.of(
                        "feature.edit_khata_entry",
                        "feature.delete_khata_entry",
                        "feature.view_ledger_audit",
                        "feature.close_customer_khata",
                        "feature.close_supplier_khata"
                ), isAdmin, 2));

        // ══ 4. Data & Visibility ════════════════════════════════════════════
        permGrid.getChildren().add(buildPermCard(
                "🗂  Data & Visibility",
                "Controls data access, revenue visibility, and transaction scope.",
                "#e65100", "#fff3e0", "#ffcc80",
                java.util.List.of(
                        "feature.view_revenue",
                        "feature.view_all_transactions",
                        "feature.delete_customer",
                        "feature.delete_supplier"
                ), isAdmin, 2));

        // ══ 5. Backdate Permissions ═════════════════════════════════════════
        permGrid.getChildren().add(buildPermCard(
                "📅  Backdate Permissions",
                "Allow changing dates on sales, POs, and ledger entries. When OFF, dates default to today.",
                "#8a6d00", "#fffdf5", "#f0c040",
                Permission.DATE_KEYS, isAdmin, 1));

        // ══ 6. Configuration ════════════════════════════════════════════════
        permGrid.getChildren().add(buildPermCard(
                "⚙️  Configuration",
                "Admin-only configuration toggles that affect POS behavior.",
                "#455a64", "#eceff1", "#b0bec5",
                java.util.List.of(
                        "feature.manage_taxes"
                ), isAdmin, 1));

        // ══ 7. Export Permissions ════════════════════════════════════════════
        permGrid.getChildren().add(buildPermCard(
                "📤  Export Permissions",
                "Controls which screens allow PDF / Excel / CSV export.",
                "#00695c", "#e0f2f1", "#80cbc4",
                java.util.List.of(
                        "feature.export_sales",
                        "feature.export_purchase_orders",
                        "feature.export_customers",
                        "feature.export_suppliers",
                        "feature.export_khata",
                        "feature.export_credit",
                        "feature.export_reports",
                        "feature.export_expenses"
                ), isAdmin, 2));

        // The save and reset buttons are hidden for ADMIN because its checkboxes cannot be
        // changed. Managed is turned off so the bar takes no space.
        permButtonBar.setVisible(!isAdmin);
        permButtonBar.setManaged(!isAdmin);
        // Any status left from the previously shown role is cleared.
        permSaveStatus.setText("");
    }

    /**
     * Builds a styled permission card with a colored header and optional 2-column layout.
     *
     * @param columns 1 = single column, 2 = two columns
     */
    private VBox buildPermCard(String title, String subtitle,
                                String titleColor, String bgColor, String borderColor,
                                java.util.List<String> keys, boolean isAdmin, int columns) {
        VBox card = new VBox(8);
        card.setStyle("-fx-background-color:" + bgColor + ";-fx-border-color:" + borderColor + ";" +
                      "-fx-border-width:1;-fx-border-radius:10;-fx-background-radius:10;-fx-padding:14 16;");

        Label header = new Label(title);
        header.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:" + titleColor + ";");
        Label desc = new Label(subtitle);
        desc.setStyle("-fx-text-fill:#666;-fx-font-size:11px;");
        desc.setWrapText(true);
        Separator sep = new Separator();
        sep.setStyle("-fx-padding:2 0;");
        card.getChildren().addAll(header, desc, sep);

        // A value of 1, or anything below it, gives a plain vertical list instead of a grid.
        if (columns >= 2) {
            GridPane grid = new GridPane();
            grid.setHgap(16);
            grid.setVgap(6);
            // Items fill left to right, then wrap to the next row. For example, 5 keys in 2
            // columns give 3 rows, with the last row holding one item.
            int col = 0, row = 0;
            for (String key : keys) {
                VBox item = buildPermItem(key, isAdmin);
                grid.add(item, col, row);
                col++;
                if (col >= columns) { col = 0; row++; }
            }
            for (int i = 0; i < columns; i++) {
                ColumnConstraints cc = new ColumnConstraints();
                // Each column gets an equal share of the width, e.g. 50% each for 2 columns.
                cc.setPercentWidth(100.0 / columns);
                cc.setHgrow(Priority.ALWAYS);
                grid.getColumnConstraints().add(cc);
            }
            card.getChildren().add(grid);
        } else {
            VBox list = new VBox(6);
            for (String key : keys) {
                list.getChildren().add(buildPermItem(key, isAdmin));
            }
            card.getChildren().add(list);
        }

        return card;
    }

    /** Builds a single permission checkbox + description. */
    private VBox buildPermItem(String key, boolean isAdmin) {
        CheckBox cb = new CheckBox(Permission.label(key));
        cb.setStyle("-fx-font-size:12px;-fx-font-weight:bold;");
        // This reads selectedRole, so it must only be called after showPermissionGrid has set it.
        cb.setSelected(isAdmin || selectedRole.hasPermission(key));
        if (isAdmin) cb.setDisable(true);
        // If a key appears in more than one card, the later checkbox replaces the earlier one in
        // the map.
        permCheckBoxes.put(key, cb);

        String desc = Permission.description(key);
        // The tooltip is added only when there is a description. The label below is added either
        // way, even when empty.
        if (!desc.isEmpty()) {
            cb.setTooltip(new Tooltip(desc));
        }

        Label descLabel = new Label(desc);
        descLabel.setStyle("-fx-text-fill:#888;-fx-font-size:10px;-fx-padding:0 0 2 20;");
        descLabel.setWrapText(true);

        VBox item = new VBox(1, cb, descLabel);
        return item;
    }
}
