package com.bralaria.pos.ui.controllers;
import com.bralaria.pos.app.SessionManager;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.i18n.I18n;
import com.bralaria.pos.model.Category;
import com.bralaria.pos.model.User;
import com.bralaria.pos.model.Warehouse;
import com.bralaria.pos.service.ProductService;
import com.bralaria.pos.service.UserService;
import com.bralaria.pos.service.WarehouseService;
import com.bralaria.pos.theme.ThemeManager;
import com.bralaria.pos.util.DialogHelper;
import java.util.Map;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class AdminController {
    @FXML private TableView<Category>        categoriesTable;
    @FXML private TableColumn<Category,Integer> catColId;
    @FXML private TableColumn<Category,String>  catColEn;
    @FXML private TableColumn<Category,String>  catColSd;
    @FXML private TableColumn<Category,String>  catColUr;
    @FXML private TableColumn<Category,String>  catColColor;
    @FXML private TableColumn<Category,String>  catColActions;
    @FXML private TableColumn<Category,Boolean> catColActive;

    @FXML private TableView<User>        usersTable;
    @FXML private TableColumn<User,Integer> userColId;
    @FXML private TableColumn<User,String>  userColName;
    @FXML private TableColumn<User,String>  userColFull;
    @FXML private TableColumn<User,String>  userColEmail;
    @FXML private TableColumn<User,String>  userColRole;
    @FXML private TableColumn<User,String>  userColActions;

    // ── Settings ───────────────────────────────────────────────

    @FXML private ComboBox<String> languageCombo;
    @FXML private TextField brandShopName, brandShopAddress, brandShopPhone, brandShopEmail;
    @FXML private ColorPicker brandPrimaryColor, brandAccentColor, brandTableSelectionColor;
    @FXML private Label brandingSaved;

    // ── Warehouses ───────────────────────────────────────────────

    @FXML private TableView<Warehouse>        warehousesTable;
    @FXML private TableColumn<Warehouse,Integer> whColId;
    @FXML private TableColumn<Warehouse,String>  whColName;
    @FXML private TableColumn<Warehouse,String>  whColActions;
    @FXML private TableColumn<Warehouse,Boolean> whColActive;
    @FXML private Label warehouseSaveStatus;

    private final UserService userService = new UserService();
    private final ProductService productService = new ProductService();
    private final WarehouseService warehouseService = new WarehouseService();

    // ── Warehouses Tab ──────────────────────────────────────────

    private void setupWarehousesTab() {
        // Returns early when the layout defines no warehouses table, so a view without that tab
        // still loads.
        if (warehousesTable == null) return;
        whColId.setCellValueFactory(new PropertyValueFactory<>("id"));
        whColName.setCellValueFactory(new PropertyValueFactory<>("name"));
        whColActive.setCellValueFactory(new PropertyValueFactory<>("active"));
        whColActions.setCellFactory(col -> new TableCell<>() {
            private final Button edit = new Button("Edit");
            private final Button del  = new Button("Delete");
            {
                edit.setStyle("-fx-font-size:11px;");
                del.setStyle("-fx-font-size:11px;-fx-text-fill:#e74c3c;");
                // The row is looked up at click time from the cell's current index, because the
                // same cell can show a different warehouse after scrolling.
                edit.setOnAction(e -> editWarehouse(getTableView().getItems().get(getIndex())));
                del.setOnAction(e -> deleteWarehouse(getTableView().getItems().get(getIndex())));
            }
            @Override protected void updateItem(String s, boolean empty) {
                super.updateItem(s, empty);
                if (empty) { setGraphic(null); return; }
                // Buttons are created once per cell and reused as cells scroll, so the row is read
                // from the current index on each update rather than kept in the cell.
                Warehouse w = getTableView().getItems().get(getIndex());
                // Prevent deleting Shop (id=1)
                del.setDisable(w.getId() == 1);
                setGraphic(new HBox(4, edit, del));
            }
        });
        refreshWarehouses();
    }

    /**
     * Returns early for the same reason as setupWarehousesTab; setAll replaces the whole list so
     * deleted rows disappear.
     */
    private void refreshWarehouses() {
        if (warehousesTable == null) return;
        warehousesTable.getItems().setAll(warehouseService.findAll());
    }

    @FXML private void addWarehouse() { showWarehouseDialog(null); }

    private void editWarehouse(Warehouse w) { showWarehouseDialog(w); }

    private void showWarehouseDialog(Warehouse existing) {
        I18n i18n = I18n.getInstance();

        String whDlgSecStyle = "-fx-background-color:white;-fx-background-radius:10;-fx-border-color:#E8ECF0;-fx-border-radius:10;-fx-border-width:1;-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";
        String whDlgLblStyle = "-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:#4A5568;";

        Dialog<Warehouse> dialog = new Dialog<>();
        dialog.setTitle(existing != null
                ? i18n.get("warehouse.edit","Edit Warehouse")
                : i18n.get("warehouse.add","Add Warehouse"));
        dialog.setHeaderText(null);

        GridPane grid = new GridPane();
        grid.setHgap(10); grid.setVgap(10);

        TextField nameField = new TextField(existing != null ? existing.getName() : "");
        nameField.setPromptText(i18n.get("warehouse.name","Name"));
        nameField.setPrefWidth(250);
        CheckBox activeCheck = new CheckBox(
                i18n.get("warehouse.active","Active"));
        activeCheck.setSelected(existing == null || existing.isActive());
        Label wl1 = new Label(i18n.get("warehouse.name","Name") + ":");
        wl1.setStyle(whDlgLblStyle);
        grid.add(wl1, 0, 0); grid.add(nameField, 1, 0);
        grid.add(activeCheck, 1, 1);

        Label whDlgHeader = new Label("Warehouse Details");
        whDlgHeader.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#1A202C;-fx-border-color:transparent transparent #E2E8F0 transparent;-fx-border-width:0 0 1 0;-fx-padding:0 0 4 0;");
        whDlgHeader.setMaxWidth(Double.MAX_VALUE);
        VBox whDlgSection = new VBox(8, whDlgHeader, grid);
        whDlgSection.setStyle(whDlgSecStyle);
        VBox whDlgContent = new VBox(12, whDlgSection);
        whDlgContent.setPadding(new Insets(12));
        whDlgContent.setStyle("-fx-background-color:#F0F4F8;");
        ScrollPane whDlgScroll = new ScrollPane(whDlgContent);
        whDlgScroll.setFitToWidth(true);
        whDlgScroll.setStyle("-fx-background-color:#F0F4F8;-fx-border-color:transparent;");
        dialog.getDialogPane().setContent(whDlgScroll);
        dialog.getDialogPane().setStyle("-fx-background-color:#F0F4F8;");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ((javafx.scene.control.Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).setStyle("-fx-background-color:linear-gradient(to bottom,#2ECC71,#27AE60);-fx-text-fill:white;-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");

        dialog.setResultConverter(btn -> {
            if (btn == ButtonType.OK) {
                // When editing, the existing object is changed in place, so the table row shows
                // the new values even if the save fails or the name check rejects it.
                Warehouse w = existing != null ? existing : new Warehouse();
                w.setName(nameField.getText().trim());
                w.setActive(activeCheck.isSelected());
                return w;
            }
            return null;
        });

        dialog.showAndWait().ifPresent(w -> {
            // The empty-name check runs after the dialog closes, so an empty name closes the
            // dialog, shows an error and throws away what was typed instead of keeping the dialog
            // open.
            if (w.getName().isBlank()) {
                new Alert(Alert.AlertType.ERROR,
                        i18n.get("warehouse.name","Name") + " is required.",
                        ButtonType.OK).showAndWait();
                return;
            }
            warehouseService.save(w);
            refreshWarehouses();
            if (warehouseSaveStatus != null) {
                warehouseSaveStatus.setText(i18n.get("warehouse.saved","Warehouse saved."));
                warehouseSaveStatus.setStyle("-fx-text-fill:#27ae60;-fx-font-size:12px;");
            }
        });
    }

    private void deleteWarehouse(Warehouse w) {
        I18n i18n = I18n.getInstance();
        // Same id-1 rule as the disabled button; the default Shop warehouse must stay.
        if (w.getId() == 1) {
            new Alert(Alert.AlertType.ERROR,
                    i18n.get("warehouse.delete.default",
                            "Cannot delete the default Shop warehouse."),
                    ButtonType.OK).showAndWait();
            return;
        }
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                i18n.get("warehouse.delete.confirm",
                        "Are you sure you want to delete this warehouse?"),
                ButtonType.YES, ButtonType.NO);
        // Only an explicit YES deletes; NO or closing the dialog leaves the warehouse untouched.
        confirm.showAndWait().ifPresent(btn -> {
            if (btn == ButtonType.YES) {
                warehouseService.delete(w.getId());
                refreshWarehouses();
            }
        });
    }

    // ── Categories Tab ────────────────────────────────────────

    private void setupCategoriesTab() {
        catColId.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(Integer item, boolean empty) {
                super.updateItem(item, empty);
                // Shows the row position starting at 1, not the category id, so the numbers stay
                // 1..n with no gaps after deletes or filtering.
                setText(empty ? null : String.valueOf(getIndex() + 1));
            }
        });
        catColEn.setCellValueFactory(new PropertyValueFactory<>("nameEn"));
        catColSd.setCellValueFactory(new PropertyValueFactory<>("nameSd"));
        catColUr.setCellValueFactory(new PropertyValueFactory<>("nameUr"));
        catColColor.setCellValueFactory(new PropertyValueFactory<>("colorHex"));
        catColActive.setCellValueFactory(new PropertyValueFactory<>("active"));
        catColActions.setCellFactory(col -> new TableCell<>() {
            private final Button edit = new Button("Edit");
            private final Button del  = new Button("Delete");
            { edit.setStyle("-fx-font-size:11px;"); del.setStyle("-fx-font-size:11px;-fx-text-fill:#e74c3c;");
              edit.setOnAction(e -> editCategory(getTableView().getItems().get(getIndex())));
              del.setOnAction(e -> deleteCategory(getTableView().getItems().get(getIndex())));
            }
            @Override protected void updateItem(String s, boolean empty) {
                super.updateItem(s, empty);
                setGraphic(empty ? null : new HBox(4, edit, del));
            }
        });
        refreshCategories();
    }

    private void refreshCategories() {
        categoriesTable.getItems().setAll(productService.findAllCategories());
    }

    @FXML private void addCategory() {
        DialogHelper.showCategoryDialog(null, c -> { productService.saveCategory(c); refreshCategories(); });
    }

    private void editCategory(Category c) {
        DialogHelper.showCategoryDialog(c, updated -> { productService.saveCategory(updated); refreshCategories(); });
    }

    private void deleteCategory(Category c) {
        Alert a = new Alert(Alert.AlertType.CONFIRMATION, "Delete category: " + c.getNameEn() + "?");
        // A CONFIRMATION alert with no buttons given gets OK and Cancel, so OK is the button to
        // test here, unlike the YES/NO warehouse dialog.
        a.showAndWait().ifPresent(btn -> { if (btn == ButtonType.OK) { productService.deleteCategory(c.getId()); refreshCategories(); } });
    }

    // ── Users Tab ─────────────────────────────────────────────

    private void setupUsersTab() {
        userColId.setCellValueFactory(new PropertyValueFactory<>("id"));
        userColName.setCellValueFactory(new PropertyValueFactory<>("username"));
        userColFull.setCellValueFactory(new PropertyValueFactory<>("fullName"));
        userColEmail.setCellValueFactory(new PropertyValueFactory<>("email"));
        userColRole.setCellValueFactory(new PropertyValueFactory<>("role"));
        userColActions.setCellFactory(col -> new TableCell<>() {
            private final Button edit = new Button("Edit");
            private final Button del  = new Button("Delete");
            { edit.setStyle("-fx-font-size:11px;"); del.setStyle("-fx-font-size:11px;-fx-text-fill:#e74c3c;");
              edit.setOnAction(e -> editUser(getTableView().getItems().get(getIndex())));
              del.setOnAction(e -> deleteUser(getTableView().getItems().get(getIndex())));
            }
            @Override protected void updateItem(String s, boolean empty) {
                super.updateItem(s, empty);
                setGraphic(empty ? null : new HBox(4, edit, del));
            }
        });
        refreshUsers();
    }

    private void refreshUsers() {
        usersTable.getItems().setAll(userService.findAllUsers());
    }

    @FXML private void addUser() {
        DialogHelper.showUserDialog(null, u -> {
            // The table is refreshed only after a save that succeeds; on failure the error is
            // shown and the list stays as it was.
            try { userService.saveUser(u); refreshUsers(); }
            catch (com.bralaria.pos.exception.AppException ex) {
                // AppException carries a message meant for the user; any other exception falls
                // through to the generic message below.
                new Alert(Alert.AlertType.ERROR, ex.getUserMessage()).showAndWait();
            } catch (Exception ex) {
                new Alert(Alert.AlertType.ERROR, "Failed to save user: " + ex.getMessage()).showAndWait();
            }
        });
    }

    private void editUser(User u) {
        DialogHelper.showUserDialog(u, updated -> {
            try { userService.saveUser(updated); refreshUsers(); }
            catch (com.bralaria.pos.exception.AppException ex) {
                new Alert(Alert.AlertType.ERROR, ex.getUserMessage()).showAndWait();
            } catch (Exception ex) {
                new Alert(Alert.AlertType.ERROR, "Failed to save user: " + ex.getMessage()).showAndWait();
            }
        });
    }

    private void deleteUser(User u) {
        // The signed-in user cannot delete their own account. This compares ids and needs a
        // current user to be set in the session.
        if (u.getId() == SessionManager.getInstance().getCurrentUser().getId()) {
            new Alert(Alert.AlertType.WARNING, "Cannot delete current user.").showAndWait(); return;
        }
        Alert a = new Alert(Alert.AlertType.CONFIRMATION, "Delete user: " + u.getUsername() + "?");
        a.showAndWait().ifPresent(btn -> { if (btn == ButtonType.OK) { userService.deleteUser(u.getId()); refreshUsers(); } });
    }

    // ── Settings Tab ──────────────────────────────────────────

    private void setupLanguageCombo() {
        languageCombo.getItems().setAll("English (en)", "Sindhi (sd)", "Urdu (ur)");
        String lang = AppConfig.getInstance().getLanguage();
        // Any code other than "sd" or "ur", including an unknown one, shows as English.
        languageCombo.setValue(switch(lang) { case "sd" -> "Sindhi (sd)"; case "ur" -> "Urdu (ur)"; default -> "English (en)"; });
    }

    @FXML private void applyLanguage() {
        String sel = languageCombo.getValue();
        // The code is taken from the text in parentheses, so a null selection gives "en", "Sindhi
        // (sd)" gives "sd" and "Urdu (ur)" gives "ur".
        String lang = sel != null && sel.contains("sd") ? "sd" : sel != null && sel.contains("ur") ? "ur" : "en";
        AppConfig.getInstance().setLanguage(lang);
        // Saves the choice first, then loads the strings; screens already open may keep their old
        // text until rebuilt.
        I18n.getInstance().load(lang);
    }

    private void setupBrandingTab() {
        AppConfig cfg = AppConfig.getInstance();
        brandShopName.setText(cfg.getShopName());
        brandShopAddress.setText(cfg.getShopAddress());
        brandShopPhone.setText(cfg.getShopPhone());
        brandShopEmail.setText(cfg.getShopEmail());
        brandPrimaryColor.setValue(hexToColor(cfg.getPrimaryColor()));
        brandAccentColor.setValue(hexToColor(cfg.getAccentColor()));
        brandTableSelectionColor.setValue(hexToColor(cfg.getTableSelectionColor()));
        loadBrandLogoPreview();
        // Runs after the fields are filled; it finds where to insert the presets through
        // brandShopName's parent grid.
        setupCssThemePresets();
    }

    private void setupCssThemePresets() {
        ThemeManager tm = ThemeManager.getInstance();
        String activeId = tm.getActiveThemeId();

        HBox presetsRow = new HBox(10);
        presetsRow.setPadding(new Insets(4, 0, 4, 0));

        for (Map.Entry<String, String> entry : tm.getAvailableThemes().entrySet()) {
            String id = entry.getKey();
            String name = entry.getValue();
            String[] colors = tm.getThemePreviewColors(id);

            VBox card = new VBox(6);
            card.setPadding(new Insets(8, 12, 8, 12));
            card.setAlignment(Pos.CENTER);
            card.setCursor(Cursor.HAND);

            boolean isActive = id.equals(activeId);
            // The active theme gets its first preview color as the border; others get a neutral
            // gray. This assumes the preview colors array has at least one entry for every theme.
            card.setStyle("-fx-background-color:white;-fx-background-radius:8;-fx-border-radius:8;-fx-border-width:2;-fx-border-color:"
                    + (isActive ? colors[0] : "#E2E8F0")
                    + ";-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.06),6,0,0,2);");

            // Color swatches row
            HBox swatches = new HBox(3);
            swatches.setAlignment(Pos.CENTER);
            // At most four swatches are drawn, so a theme with six preview colors shows only the
            // first four.
            for (int i = 0; i < Math.min(colors.length, 4); i++) {
                Region swatch = new Region();
                swatch.setPrefSize(16, 16);
                swatch.setMinSize(16, 16);
                swatch.setMaxSize(16, 16);
                swatch.setStyle("-fx-background-color:" + colors[i] + ";-fx-background-radius:3;");
                swatches.getChildren().add(swatch);
            }

            Label nameLabel = new Label(name);
            nameLabel.setStyle("-fx-font-size:10px;-fx-font-weight:bold;-fx-text-fill:#4A5568;");

            if (isActive) {
                Label check = new Label("Active");
                check.setStyle("-fx-font-size:9px;-fx-text-fill:" + colors[0] + ";-fx-font-weight:bold;");
                card.getChildren().addAll(swatches, nameLabel, check);
            } else {
                card.getChildren().addAll(swatches, nameLabel);
            }

            card.setOnMouseClicked(e -> {
                tm.setTheme(id);
                // Rebuilding the whole presets row moves the colored border and the "Active" label
                // to the newly chosen card; the old section is removed by its id before the new
                // one is inserted.
                setupCssThemePresets();
                brandingSaved.setText("Theme '" + name + "' applied!");
                brandingSaved.setStyle("-fx-text-fill:#27ae60;");
            });

            // Hover effect
            card.setOnMouseEntered(e -> card.setStyle(card.getStyle()
                    .replace("-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.06),6,0,0,2);",
                             "-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.15),10,0,0,4);")));
            // Hover works by swapping the exact shadow text inside the inline style, so both
            // strings here must stay identical to the one in the card style; if they differ, the
            // replace matches nothing and the effect sticks or never shows.
            card.setOnMouseExited(e -> card.setStyle(card.getStyle()
                    .replace("-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.15),10,0,0,4);",
                             "-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.06),6,0,0,2);")));

            presetsRow.getChildren().add(card);
        }

        // Find the brandingVBox and insert the presets section
        if (brandShopName.getParent() instanceof GridPane grid
                && grid.getParent() instanceof VBox brandingVBox) {
            // Remove existing presets section if present
            brandingVBox.getChildren().removeIf(n ->
                    "cssThemePresets".equals(n.getId()));

            VBox presetsSection = new VBox(6);
            // This id is the key the rebuild uses to find and remove the previous presets section,
            // so it must match the string in the removeIf above.
            presetsSection.setId("cssThemePresets");
            Label presetsLabel = new Label("App Theme");
            presetsLabel.setStyle("-fx-font-size:13px;-fx-font-weight:bold;-fx-text-fill:#2c3e50;");
            ScrollPane sp = new ScrollPane(presetsRow);
            sp.setFitToHeight(true);
            sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
            sp.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            sp.setStyle("-fx-background-color:transparent;-fx-border-width:0;-fx-padding:0;");
            sp.setPrefHeight(90);
            presetsSection.getChildren().addAll(presetsLabel, sp);

            // Insert right before the grid, or at index 2 if the grid is not found
            int gridIdx = brandingVBox.getChildren().indexOf(grid);
            if (gridIdx >= 0)
                brandingVBox.getChildren().add(gridIdx, presetsSection);
            else
                brandingVBox.getChildren().add(2, presetsSection);
        }
    }

}
