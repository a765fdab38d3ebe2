package com.bralaria.pos.ui.controllers;
import com.bralaria.pos.app.PermissionManager;
import com.bralaria.pos.app.SessionManager;
import com.bralaria.pos.model.Role;
import com.bralaria.pos.model.Tax;
import com.bralaria.pos.service.TaxService;
import com.bralaria.pos.service.UserService;
import java.util.LinkedHashMap;
import java.util.Map;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;

public class AdminController {

    // ── Taxes tab ─────────────────────────────────────────────────────────────

    @FXML private CheckBox taxMasterToggle;

    @FXML private Label taxesSaved;

    @FXML private Button btnAddTax;

    @FXML private TableView<Tax>                taxesTable;

    @FXML private TableColumn<Tax, Integer>     taxColOrder;

    @FXML private TableColumn<Tax, String>      taxColName;

    @FXML private TableColumn<Tax, String>      taxColType;

    @FXML private TableColumn<Tax, String>      taxColRate;

    @FXML private TableColumn<Tax, String>      taxColActions;

    @FXML private TableColumn<Tax, Boolean>     taxColActive;

    private final TaxService taxService = new TaxService();

    private void setupTaxesTab() {
        boolean canManage = PermissionManager.getInstance().hasPermission("feature.manage_taxes");
        btnAddTax.setDisable(!canManage);
        taxMasterToggle.setDisable(!canManage);

        taxMasterToggle.setSelected(taxService.isEnabled());
        // The initial selection is set before the listener is added, so loading the stored value
        // does not write it back or show a status message.
        taxMasterToggle.selectedProperty().addListener((obs, oldVal, newVal) -> {
            taxService.setEnabled(newVal);
            taxesSaved.setText(newVal ? "Taxes enabled." : "Taxes disabled.");
            taxesSaved.setStyle("-fx-text-fill:#27ae60;");
        });

        taxColOrder.setCellValueFactory(new PropertyValueFactory<>("displayOrder"));
        taxColName.setCellValueFactory(new PropertyValueFactory<>("name"));
        taxColType.setCellValueFactory(data -> new SimpleStringProperty(
            "PERCENT".equals(data.getValue().getRateType()) ? "Percent" : "Flat"));
        taxColRate.setCellValueFactory(data -> {
            Tax t = data.getValue();
            // Whole rates print without decimals and others with two places: 17.0 shows as "17%"
            // when percent, 2.5 as "2.50" when flat. Values like 12.345 are rounded for display
            // only.
            String fmt = t.getRateValue() == Math.floor(t.getRateValue())
                ? String.format("%.0f", t.getRateValue())
                : String.format("%.2f", t.getRateValue());
            return new SimpleStringProperty(
                t.isPercent() ? fmt + "%" : fmt);
        });
        taxColActive.setCellValueFactory(new PropertyValueFactory<>("active"));
        taxColActive.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(Boolean v, boolean empty) {
                super.updateItem(v, empty);
                // Empty rows and null values clear both the text and the style, because reused
                // cells would otherwise keep an old row's colour.
                if (empty || v == null) { setText(null); setStyle(""); return; }
                setText(v ? "Yes" : "No");
                setStyle(v ? "-fx-text-fill:#27ae60;-fx-font-weight:bold;"
                           : "-fx-text-fill:#95a5a6;");
            }
        });
        taxColActions.setCellFactory(col -> new TableCell<>() {
            private final Button up   = new Button("▲");
            private final Button down = new Button("▼");
            private final Button edit = new Button("Edit");
            private final Button del  = new Button("Delete");
            {
                up.setStyle("-fx-font-size:10px;");
                down.setStyle("-fx-font-size:10px;");
                edit.setStyle("-fx-font-size:11px;");
                del.setStyle("-fx-font-size:11px;-fx-text-fill:#e74c3c;");
                // getIndex() is read when the button is clicked, not when the cell is built,
                // because cells are reused for different rows.
                up.setOnAction(e -> moveTax(getIndex(), -1));
                down.setOnAction(e -> moveTax(getIndex(), 1));
                edit.setOnAction(e -> editTax(getTableView().getItems().get(getIndex())));
                del.setOnAction(e -> deleteTax(getTableView().getItems().get(getIndex())));
            }
            @Override protected void updateItem(String s, boolean empty) {
                super.updateItem(s, empty);
                // Empty rows show no buttons; the same four buttons are put into a new HBox every
                // time the cell is filled.
                if (empty) { setGraphic(null); return; }
                // Permission is checked on each updateItem, so a reused cell always reflects the
                // current permission state; action handlers check again before acting.
                boolean canEdit = PermissionManager.getInstance().hasPermission("feature.manage_taxes");
                // The first row cannot move up and the last cannot move down; moveTax also rejects
                // any out-of-range target.
                up.setDisable(!canEdit || getIndex() == 0);
                down.setDisable(!canEdit || getIndex() == getTableView().getItems().size() - 1);
                edit.setDisable(!canEdit);
                del.setDisable(!canEdit);
                setGraphic(new HBox(4, up, down, edit, del));
            }
        });
        refreshTaxes();
    }

    private void refreshTaxes() {
        taxesTable.getItems().setAll(taxService.findAll());
    }

    @FXML private void addTax() {
        // Each action checks permission again even though its button may already be disabled, so
        // the handler cannot run without it.
        if (!PermissionManager.getInstance().hasPermission("feature.manage_taxes")) return;
        showTaxDialog(null);
    }

    private void editTax(Tax t) {
        if (!PermissionManager.getInstance().hasPermission("feature.manage_taxes")) return;
        showTaxDialog(t);
    }

    private void deleteTax(Tax t) {
        if (!PermissionManager.getInstance().hasPermission("feature.manage_taxes")) return;
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
            "Delete tax \"" + t.getName() + "\"?\n\nHistorical receipts keep their snapshot of this tax.");
        confirm.setHeaderText("Delete Tax");
        // Only OK deletes; Cancel or closing the alert does nothing.
        confirm.showAndWait().ifPresent(btn -> {
            if (btn == ButtonType.OK) {
                taxService.delete(t.getId());
                refreshTaxes();
                taxesSaved.setText("Deleted.");
                taxesSaved.setStyle("-fx-text-fill:#27ae60;");
            }
        });
    }

    private void moveTax(int index, int delta) {
        if (!PermissionManager.getInstance().hasPermission("feature.manage_taxes")) return;
        ObservableList<Tax> items = taxesTable.getItems();
        int target = index + delta;
        if (target < 0 || target >= items.size()) return;
        // The service swaps the displayOrder values of the two rows; the table is then reloaded
        // from findAll, so it shows whatever order the service returns. The moved row stays
        // selected at its new index.
        taxService.swapOrder(items.get(index).getId(), items.get(target).getId());
        refreshTaxes();
        taxesTable.getSelectionModel().select(target);
    }

    private void showTaxDialog(Tax existing) {
        Dialog<Tax> dlg = new Dialog<>();
        dlg.setTitle(existing == null ? "Add Tax" : "Edit Tax");
        dlg.setHeaderText(existing == null
            ? "Define a new tax line. POS applies all active rows in order."
            : "Edit \"" + existing.getName() + "\". Existing receipts keep their snapshot.");
        ButtonType saveBtn = new ButtonType("Save", ButtonBar.ButtonData.OK_DONE);
        dlg.getDialogPane().getButtonTypes().addAll(saveBtn, ButtonType.CANCEL);

        TextField nameField = new TextField(existing == null ? "" : existing.getName());
        nameField.setPromptText("GST 17%");

        ToggleGroup typeGroup = new ToggleGroup();
        RadioButton rbPercent = new RadioButton("Percent (%)");
        RadioButton rbFlat    = new RadioButton("Flat amount");
        rbPercent.setToggleGroup(typeGroup);
        rbFlat.setToggleGroup(typeGroup);
        if (existing == null || existing.isPercent()) rbPercent.setSelected(true);
        else                                          rbFlat.setSelected(true);

        TextField rateField = new TextField(existing == null ? "" :
            existing.getRateValue() == Math.floor(existing.getRateValue())
                ? String.format("%.0f", existing.getRateValue())
                : String.format("%.2f", existing.getRateValue()));
        rateField.setPromptText("17");

        CheckBox activeBox = new CheckBox("Active");
        activeBox.setSelected(existing == null || existing.isActive());

        Label errorLabel = new Label();
        errorLabel.setStyle("-fx-text-fill:#e74c3c;-fx-font-size:11px;");

        GridPane grid = new GridPane();
        grid.setHgap(10); grid.setVgap(10); grid.setStyle("-fx-padding:14;");
        grid.add(new Label("Name:"), 0, 0); grid.add(nameField, 1, 0);
        grid.add(new Label("Type:"), 0, 1);
        HBox typeBox = new HBox(12, rbPercent, rbFlat);
        grid.add(typeBox, 1, 1);
        grid.add(new Label("Rate:"), 0, 2); grid.add(rateField, 1, 2);
        grid.add(new Label(""),      0, 3); grid.add(activeBox, 1, 3);
        grid.add(errorLabel,         0, 4, 2, 1);
        dlg.getDialogPane().setContent(grid);

        // Disable save until inputs are valid.
        Node saveNode = dlg.getDialogPane().lookupButton(saveBtn);
        Runnable validate = () -> {
            String err = validateDialogInputs(nameField.getText(), rateField.getText(), rbPercent.isSelected());
            errorLabel.setText(err == null ? "" : err);
            saveNode.setDisable(err != null);
        };
        nameField.textProperty().addListener((o, a, b) -> validate.run());
        rateField.textProperty().addListener((o, a, b) -> validate.run());
        // Switching between percent and flat revalidates because the 100 limit applies only to
        // percent rates.
        typeGroup.selectedToggleProperty().addListener((o, a, b) -> validate.run());
        // The first run sets the initial state, so a new tax opens with Save disabled and "Name is
        // required." shown until inputs become valid.
        validate.run();

        // Only the Save button produces a Tax; Cancel or closing the window yields null, so
        // showAndWait returns an empty Optional and nothing is saved. The existing Tax is edited
        // in place, so its fields change before taxService.save runs.
        dlg.setResultConverter(btn -> {
            if (btn != saveBtn) return null;
            Tax t = existing != null ? existing : new Tax();
            t.setName(nameField.getText().trim());
            t.setRateType(rbPercent.isSelected() ? "PERCENT" : "FLAT");
            // The parse fallback to 0 is not normally reached, because validate keeps Save
            // disabled until the rate parses as a number greater than 0.
            try { t.setRateValue(Double.parseDouble(rateField.getText().trim())); }
            catch (NumberFormatException ex) { t.setRateValue(0); }
            t.setActive(activeBox.isSelected());
            return t;
        });

        dlg.showAndWait().ifPresent(t -> {
            try {
                // taxService.save takes the current user's id; an IllegalArgumentException from it
                // is shown as an error alert and the table is left unchanged.
                int currentUserId = SessionManager.getInstance().getCurrentUser().getId();
                taxService.save(t, currentUserId);
                refreshTaxes();
                taxesSaved.setText(existing == null ? "Tax added." : "Saved.");
                taxesSaved.setStyle("-fx-text-fill:#27ae60;");
            } catch (IllegalArgumentException ex) {
                new Alert(Alert.AlertType.ERROR, ex.getMessage()).showAndWait();
            }
        });
    }

    /**
     * Validates the tax dialog inputs.
     * Returns an error message string, or null if valid.
     */
    private static String validateDialogInputs(String name, String rateStr, boolean isPercent) {
        if (name == null || name.trim().isEmpty()) return "Name is required.";
        double v;
        try { v = Double.parseDouble(rateStr.trim()); }
        catch (NumberFormatException ex) { return "Rate must be a number."; }
        // Zero and negative rates are rejected for both types; only percent rates are capped, at
        // 100 inclusive.
        if (v <= 0) return "Rate must be greater than 0.";
        if (isPercent && v > 100) return "Percent cannot exceed 100.";
        return null;
    }

    // ── Role Permissions tab ──────────────────────────────────────────────────

    private Role selectedRole;

    private final Map<String, CheckBox> permCheckBoxes = new LinkedHashMap<>();

    private final UserService userService = new UserService();

    @FXML private Label permSaveStatus;

    @FXML
    private void saveRolePermissions() {
        // Nothing is saved until a role has been selected.
        if (selectedRole == null) return;
        // Every known permission key is written with an explicit true or false, in checkbox order,
        // not only the ones that changed.
        Map<String, Boolean> perms = new LinkedHashMap<>();
        for (Map.Entry<String, CheckBox> entry : permCheckBoxes.entrySet()) {
            perms.put(entry.getKey(), entry.getValue().isSelected());
        }
        userService.savePermissions(selectedRole.getId(), perms);
        // The permission cache is cleared after saving so later hasPermission checks read the new
        // values.
        PermissionManager.getInstance().clearCache();
        permSaveStatus.setText("Permissions saved.");
    }
}
