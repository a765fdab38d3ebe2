package com.bralaria.pos.util;

import com.bralaria.pos.dao.ProductDao;
import com.bralaria.pos.model.Category;
import com.bralaria.pos.model.Product;
import java.util.List;
import java.util.function.Consumer;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * Shared builders for the POS dialogs; this part holds the quick-add product form used while a
 * purchase order is being entered.
 */
public class DialogHelper {

    // ── Quick Add Product ─────────────────────────────────────────────────────
    private static void showQuickAddProductDialog(String prefilledName, ProductDao productDao,
                                                   List<Category> categories, Consumer<Product> onCreated) {
        Dialog<Product> dialog = new Dialog<>();
        dialog.setTitle("Add New Product");
        dialog.setHeaderText(null);
        final String qaSecStyle = "-fx-background-color:-bk-surface;-fx-background-radius:10;"
            + "-fx-border-color:-bk-border;-fx-border-radius:10;-fx-border-width:1;"
            + "-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";
        final String qaLblStyle = "-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:-bk-text-secondary;";
        GridPane grid = new GridPane();
        grid.setHgap(12); grid.setVgap(10);
        ColumnConstraints qaCol0 = new ColumnConstraints(130);
        ColumnConstraints qaCol1 = new ColumnConstraints();
        qaCol1.setMinWidth(160); qaCol1.setPrefWidth(320);
        qaCol1.setHgrow(Priority.ALWAYS); qaCol1.setFillWidth(true);
        grid.getColumnConstraints().addAll(qaCol0, qaCol1);

        TextField     nameField  = new TextField(prefilledName); nameField.setPromptText("e.g. Product Name 50kg"); nameField.setMaxWidth(Double.MAX_VALUE);
        TextField     nameSdField = new TextField();  nameSdField.setPromptText("Optional"); nameSdField.setMaxWidth(Double.MAX_VALUE);
        TextField     nameUrField = new TextField();  nameUrField.setPromptText("Optional"); nameUrField.setMaxWidth(Double.MAX_VALUE);

        ComboBox<Category> catCombo = new ComboBox<>();
        // A null list leaves the combo empty, and the product is then saved with no category id
        // set.
        if (categories != null) catCombo.getItems().setAll(categories);
        catCombo.setConverter(new StringConverter<>() {
            @Override public String toString(Category c) { return c == null ? "" : c.getNameEn(); }
            // The category combo is not editable, so converting text back to a Category is never
            // needed.
            @Override public Category fromString(String s) { return null; }
        });
        catCombo.setPromptText("Select category"); catCombo.setMaxWidth(Double.MAX_VALUE);

        ComboBox<String> unitCombo = new ComboBox<>();
        makeSearchable(unitCombo, buildUnitList(productDao));
        unitCombo.setValue("kg"); unitCombo.setMaxWidth(Double.MAX_VALUE);

        ComboBox<String> brandField = new ComboBox<>();
        makeSearchable(brandField, buildBrandList(productDao));
        brandField.setMaxWidth(Double.MAX_VALUE); brandField.setPromptText("Optional");

        AmountField buyPrice = new AmountField(); buyPrice.setPromptText("Optional — add on receive"); buyPrice.setMaxWidth(Double.MAX_VALUE);
        AmountField sellPrice = new AmountField(); sellPrice.setPromptText("Optional"); sellPrice.setMaxWidth(Double.MAX_VALUE);

        Label note = new Label("ℹ  Stock will be 0 until this PO is received.\n"
                + "   You can add invoice price and other details when receiving the PO.");
        note.setStyle("-fx-text-fill:-bk-text-secondary;-fx-font-size:11px;");
        note.setWrapText(true);

        int row = 0;
        grid.add(styledLabel("Product Name (EN)*", qaLblStyle),0,row); grid.add(nameField, 1, row++);
        grid.add(styledLabel("Sindhi Name", qaLblStyle),  0, row);   grid.add(nameSdField, 1, row++);
        grid.add(styledLabel("Urdu Name", qaLblStyle),    0, row);   grid.add(nameUrField, 1, row++);
        grid.add(styledLabel("Category", qaLblStyle),     0, row);   grid.add(catCombo,   1, row++);
        grid.add(styledLabel("Unit", qaLblStyle),         0, row);   grid.add(unitCombo,  1, row++);
        grid.add(styledLabel("Brand", qaLblStyle),        0, row);   grid.add(brandField, 1, row++);
        grid.add(styledLabel("Invoice/Buy Price", qaLblStyle), 0, row); grid.add(buyPrice, 1, row++);
        grid.add(styledLabel("Sell Price", qaLblStyle),   0, row);   grid.add(sellPrice,  1, row++);
        grid.add(note, 0, row, 2, 1);

        VBox qaSection = new VBox(8, createSectionHeader("Product Details"), grid);
        qaSection.setStyle(qaSecStyle);
        VBox qaContent = new VBox(12, qaSection);
        qaContent.setPadding(new Insets(12));
        qaContent.setStyle("-fx-background-color:-bk-bg;");
        ScrollPane qaScroll = new ScrollPane(qaContent);
        qaScroll.setFitToWidth(true);
        qaScroll.setStyle("-fx-background-color:-bk-bg;-fx-border-color:transparent;");
        dialog.getDialogPane().setContent(qaScroll);
        dialog.getDialogPane().setStyle("-fx-background-color:-bk-bg;");
        dialog.getDialogPane().setPrefWidth(500);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        configureDialogForScreen(dialog, qaScroll);
        Button qaOkBtn = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        qaOkBtn.setStyle("-fx-background-color:linear-gradient(to bottom,-bk-primary-solid,-bk-primary-solid);-fx-text-fill:-bk-on-primary;-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");

        ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).addEventFilter(ActionEvent.ACTION, event -> {
            if (nameField.getText().isBlank()) { showError("Product name is required."); event.consume(); }
        });

        dialog.setResultConverter(btn -> {
            if (btn != ButtonType.OK) return null;
            Product p = new Product();
            p.setNameEn(nameField.getText().trim());
            p.setNameSd(nameSdField.getText().trim());
            p.setNameUr(nameUrField.getText().trim());
            if (catCombo.getValue() != null) p.setCategoryId(catCombo.getValue().getId());
            // The editor text is read instead of getValue so that a unit typed into the searchable
            // combo counts even if no list entry was picked. The "kg" fallback applies only when
            // the editor text is null; an empty editor gives an empty unit.
            p.setUnit(unitCombo.getEditor().getText() != null ? unitCombo.getEditor().getText().trim() : "kg");
            p.setBrand(brandField.getEditor().getText() != null ? brandField.getEditor().getText().trim() : "");
            // A blank amount field becomes 0, so a price of 0 cannot be told apart from one left
            // empty.
            p.setPurchasePrice(buyPrice.isBlank()  ? 0 : buyPrice.getValue());
            p.setSellingPrice(sellPrice.isBlank()  ? 0 : sellPrice.getValue());
            // New products start with no stock, which matches the note shown in the form; stock
            // arrives when the purchase order is received.
            p.setStockQty(0);
            p.setReorderLevel(5);
            p.setActive(true);
            // The save happens in the converter, so every path that ends in OK writes to the
            // database once. The returned id is not set on p here.
            int id = productDao.save(p);
            // Returning null makes showAndWait yield an empty result, and the dialog has already
            // closed, so the typed values are lost on a failed save.
            if (id <= 0) { showError("Failed to save product. Please try again."); return null; }
            return p;
        });

        // The null check is redundant because ifPresent skips an empty result, but it does no
        // harm.
        dialog.showAndWait().ifPresent(p -> { if (p != null) onCreated.accept(p); });
    }

}
