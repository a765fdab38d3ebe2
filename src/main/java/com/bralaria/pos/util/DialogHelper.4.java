package com.bralaria.pos.util;

import com.bralaria.pos.app.SessionManager;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.dao.CategoryDao;
import com.bralaria.pos.dao.ProductDao;
import com.bralaria.pos.model.Category;
import com.bralaria.pos.model.Customer;
import com.bralaria.pos.model.Product;
import com.bralaria.pos.model.ProductUnit;
import com.bralaria.pos.model.PurchaseOrder;
import com.bralaria.pos.model.PurchaseOrderItem;
import com.bralaria.pos.model.Supplier;
import com.bralaria.pos.service.SupplierService;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

public class DialogHelper {

    // ═══════════════════════════════════════════
    //  PURCHASE ORDER DIALOG
    // ═══════════════════════════════════════════

    private static void showPurchaseOrderDialogInternal(List<Supplier> suppliers,
                                                         List<Product> allProducts, ProductDao productDao,
                                                         Supplier preSelected, Customer buyFromCustomer,
                                                         Consumer<PurchaseOrder> onSave) {
        boolean isCustomerPurchase = buyFromCustomer != null;

        Dialog<PurchaseOrder> dialog = new Dialog<>();
        // A non-null customer switches the whole dialog into buy-from-customer mode, including the
        // header rows, section title and OK label.
        dialog.setTitle(isCustomerPurchase ? "Buy from Customer — " + buyFromCustomer.getName() : "Create Purchase Order");
        String poSectionStyle = "-fx-background-color:-bk-surface;-fx-background-radius:10;-fx-border-color:-bk-border;-fx-border-radius:10;-fx-border-width:1;-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";
        String poLblStyle = "-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:-bk-text-secondary;";

        VBox root = new VBox(12); root.setPadding(new Insets(12)); root.setStyle("-fx-background-color:-bk-bg;");

        // This is a copy so that quick-added products can be appended without changing
        // allProducts. Line 407 relies on allProducts keeping only the original entries so it can
        // flag NEW items.
        List<Product> productList = new ArrayList<>(allProducts);

        // Load categories for quick-add product dialog
        List<Category> categories = new CategoryDao().findActive();

        // HEADER — supplier
        GridPane header = new GridPane(); header.setHgap(10); header.setVgap(8);
        header.getColumnConstraints().addAll(
                new ColumnConstraints(110),
                new ColumnConstraints(280) {{ setHgrow(Priority.ALWAYS); }});

        // Create mutable supplier list that can grow when supplier is added
        List<Supplier> supplierList = new ArrayList<>(suppliers);

        ComboBox<Supplier> supplierCombo = new ComboBox<>();
        supplierCombo.setEditable(true);
        ComboSearch.allowSpaces(supplierCombo);
        // The leading null item gives the dropdown a blank "no supplier" choice. Every place that
        // rebuilds the items puts this null first again.
        supplierCombo.getItems().add(null);
        supplierCombo.getItems().addAll(supplierList);
        supplierCombo.setPromptText("Type to search supplier...");
        supplierCombo.setPrefWidth(250);
        supplierCombo.setConverter(new StringConverter<>() {
            @Override public String toString(Supplier s)       { return s == null ? "" : s.getName(); }
            @Override public Supplier fromString(String str)  {
                // The converter matches names case-insensitively and only within supplierList, so
                // unknown text gives null and not a new Supplier. supplierList grows when a
                // supplier is added, so new suppliers resolve as well.
                return supplierList.stream().filter(s -> s.getName().equalsIgnoreCase(str)).findFirst().orElse(null);
            }
        });

        // Warning + inline Add button for unknown supplier typed in editor
        Label supplierNoMatchLabel = new Label();
        supplierNoMatchLabel.setStyle("-fx-text-fill:-bk-warning;-fx-font-size:11px;");
        supplierNoMatchLabel.setWrapText(true); supplierNoMatchLabel.setMaxWidth(Double.MAX_VALUE);
        supplierNoMatchLabel.setVisible(false); supplierNoMatchLabel.setManaged(false);

        Button addSupplierBtn = new Button("Add Supplier");
        IconHelper.setButtonIconWhite(addSupplierBtn, "M19 13h-6v6h-2v-6H5v-2h6V5h2v6h6v2z");
        addSupplierBtn.setStyle("-fx-background-color:-bk-info-solid;-fx-text-fill:-bk-on-primary;-fx-font-size:11px;-fx-padding:6 12;");
        addSupplierBtn.setMinWidth(Region.USE_PREF_SIZE);
        addSupplierBtn.setVisible(false); addSupplierBtn.setManaged(false);

        Runnable updateSupplierNoMatch = () -> {
            String raw = supplierCombo.getEditor().getText();
            String txt = raw == null ? "" : raw.trim();
            // If value is already matched, nothing to warn
            Supplier val = supplierCombo.getValue();
            // A name counts as matched if it equals the current value or any listed supplier,
            // ignoring case. The warning appears only for non-blank text that matches neither.
            boolean matched = (val != null && val.getName().equalsIgnoreCase(txt))
                    || supplierList.stream().anyMatch(s -> s.getName().equalsIgnoreCase(txt));
            boolean noMatch = !txt.isBlank() && !matched;
            if (noMatch) {
                supplierNoMatchLabel.setText("\"" + txt + "\" is not in the supplier list — click 'Add Supplier' to add it.");
            }
            supplierNoMatchLabel.setVisible(noMatch); supplierNoMatchLabel.setManaged(noMatch);
            addSupplierBtn.setVisible(noMatch); addSupplierBtn.setManaged(noMatch);
        };

        // These are one-element arrays so that the lambdas below can update them.
        // lastConfirmedSupp keeps the most recent non-null choice, so clearing the value while
        // typing does not lose the previous selection.
        Supplier[] lastConfirmedSupp = {null};
        boolean[] restoringSupp = {false};

        supplierCombo.valueProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null) lastConfirmedSupp[0] = newVal;
            updateSupplierNoMatch.run();
        });

        supplierCombo.getEditor().textProperty().addListener((obs, old, text) -> {
            // A focus-loss restore or an add-supplier update rewrites the items and the editor
            // text. This guard stops that write from being taken as user typing, which would
            // narrow the list again and reopen the popup.
            if (restoringSupp[0]) return;
            if (text == null) {
                return;
            }
            Supplier cur = supplierCombo.getValue();
            // When the editor text is exactly the selected supplier's name (for example "Acme"
            // after choosing Acme), the list is not filtered or reopened. Only the warning state
            // is refreshed.
            if (cur != null && cur.getName().equals(text)) {
                updateSupplierNoMatch.run(); return;
            }
            // Filtering is deferred because replacing the combo items while the editor text is
            // still changing would reset the editor text and fire this listener again. The
            // captured text is the value from when the change happened, not the value when the
            // deferred task runs.
            Platform.runLater(() -> {
                if (restoringSupp[0]) return;
                supplierCombo.getItems().setAll(supplierList.stream()
                        .filter(s -> s.getName().toLowerCase().contains(text.toLowerCase())).toList());
                if (!supplierCombo.isShowing() && !text.isBlank()) supplierCombo.show();
            });
            updateSupplierNoMatch.run();
        });

        // On blur, the full list is restored with a leading null entry, which lets the user clear
        // the selection. If a supplier was confirmed earlier, it is selected again and its name is
        // written back, so partly typed text is thrown away.
        supplierCombo.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            if (!isFocused && lastConfirmedSupp[0] != null) {
                restoringSupp[0] = true;
                supplierCombo.getItems().clear();
                supplierCombo.getItems().add(null);
                supplierCombo.getItems().addAll(supplierList);
                supplierCombo.setValue(lastConfirmedSupp[0]);
                supplierCombo.getEditor().setText(supplierCombo.getConverter().toString(lastConfirmedSupp[0]));
                restoringSupp[0] = false;
            } else if (!isFocused) {
                // No confirmed selection — reset editor to full list silently
                restoringSupp[0] = true;
                supplierCombo.getItems().clear();
                supplierCombo.getItems().add(null);
                supplierCombo.getItems().addAll(supplierList);
                restoringSupp[0] = false;
            }
            updateSupplierNoMatch.run();
        });

        // Add Supplier — opens supplier dialog, saves to DB, auto-selects new supplier
        SupplierService supplierServiceForAdd = new SupplierService();
        addSupplierBtn.setOnAction(e -> {
            String typed = supplierCombo.getEditor().getText();
            String prefill = typed == null ? "" : typed.trim();
            showSupplierDialog(null, prefill, newSupp -> {
                // Save the new supplier to DB to get an ID
                int newId = supplierServiceForAdd.save(newSupp);
                newSupp.setId(newId);
                // Add to our local list
                supplierList.add(newSupp);
                // Update the combo items and select the new supplier
                restoringSupp[0] = true;
                supplierCombo.getItems().clear();
                supplierCombo.getItems().add(null);
                supplierCombo.getItems().addAll(supplierList);
                supplierCombo.setValue(newSupp);
                supplierCombo.getEditor().setText(newSupp.getName());
                lastConfirmedSupp[0] = newSupp;
                restoringSupp[0] = false;
                updateSupplierNoMatch.run();
            });
        });

        // Pre-select supplier
        if (preSelected != null) {
            // This runs after the listeners are attached, so it also sets lastConfirmedSupp. A
            // preselected supplier is restored on blur the same way a chosen one is.
            supplierCombo.setValue(preSelected);
        }

        // Order date/time picker
        javafx.scene.layout.HBox orderDatePicker = DateTimePickerHelper.createDateTimePicker();
        // Whether the order date can be edited depends on the current session's permission.
        DateTimePickerHelper.setEditable(orderDatePicker, SessionManager.getInstance().canEditPODate());

        // Expected Date stays as a regular DatePicker
        DatePicker expectedDate = new DatePicker();
        DateFormatUtil.applyToDatePicker(expectedDate);

        TextField notes = new TextField(); notes.setPromptText("Optional notes...");

        // In customer mode there is no supplier selector or expected date. The supplier combo is
        // still built but never placed in the layout.
        if (isCustomerPurchase) {
            // Show customer name instead of supplier selector
            Label custLabel = new Label(buyFromCustomer.getName() + (buyFromCustomer.getPhone() != null ? "  |  " + buyFromCustomer.getPhone() : ""));
            custLabel.setStyle("-fx-font-weight:bold;-fx-font-size:14px;-fx-text-fill:-bk-text;");
            header.add(styledLabel("Customer", poLblStyle),0,0); header.add(custLabel,1,0);
            header.add(styledLabel("Date", poLblStyle),0,1); header.add(orderDatePicker,1,1);
            header.add(styledLabel("Notes", poLblStyle),0,2); header.add(notes,1,2);
        } else {
            // Supplier selector with inline Add Supplier button
            javafx.scene.layout.HBox supplierRow = new javafx.scene.layout.HBox(8, supplierCombo, addSupplierBtn);
            supplierRow.setAlignment(Pos.CENTER_LEFT);
            supplierCombo.setMaxWidth(Double.MAX_VALUE);
            javafx.scene.layout.HBox.setHgrow(supplierCombo, Priority.ALWAYS);
            javafx.scene.layout.VBox supplierBox = new javafx.scene.layout.VBox(4, supplierRow, supplierNoMatchLabel);

            header.add(styledLabel("Supplier", poLblStyle),0,0); header.add(supplierBox,1,0);
            header.add(styledLabel("Order Date", poLblStyle),0,1); header.add(orderDatePicker,1,1);
            header.add(styledLabel("Expected Date", poLblStyle),0,2); header.add(expectedDate,1,2);
            header.add(styledLabel("Notes", poLblStyle),0,3); header.add(notes,1,3);
        }

        // ITEMS TABLE
        TableView<PurchaseOrderItem> itemsTable = new TableView<>();
        itemsTable.setPrefHeight(180);
        itemsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        TableColumn<PurchaseOrderItem,String> colP = new TableColumn<>("Product");
        colP.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().getProductName())); colP.setPrefWidth(200);

        TableColumn<PurchaseOrderItem,String> colQ = new TableColumn<>("Qty");
        colQ.setCellValueFactory(d -> new SimpleStringProperty(String.format("%.2f", d.getValue().getQtyOrdered()))); colQ.setPrefWidth(70);

        TableColumn<PurchaseOrderItem,String> colPr = new TableColumn<>("Unit Price");
        // Only a positive unit price is shown. Zero or less means the price is still to be set.
        colPr.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().getUnitPrice() > 0
                ? CurrencyUtil.formatMoney(d.getValue().getUnitPrice()) : "TBD")); colPr.setPrefWidth(100);

        TableColumn<PurchaseOrderItem,String> colSub = new TableColumn<>("Subtotal");
        colSub.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().getUnitPrice() > 0
                ? CurrencyUtil.formatMoney(d.getValue().getSubtotal()) : "—")); colSub.setPrefWidth(100);

        TableColumn<PurchaseOrderItem,String> colNew = new TableColumn<>("");
        colNew.setPrefWidth(45);
        colNew.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().isNewProduct() ? "NEW" : ""));

        // Delete column — shows a red X button on every row
        TableColumn<PurchaseOrderItem, Void> colDel = new TableColumn<>("");
        colDel.setPrefWidth(45);
        colDel.setCellFactory(col -> new TableCell<>() {
            private final Button btn = new Button();
            {
                IconHelper.setButtonIconColored(btn,
                        "M19 6.4L17.6 5 12 10.6 6.4 5 5 6.4 10.6 12 5 17.6 6.4 19 12 13.4 17.6 19 19 17.6 13.4 12z",
                        "#e74c3c");
                btn.setStyle("-fx-background-color:transparent;-fx-cursor:hand;-fx-padding:4 6;");
                btn.setMinWidth(Region.USE_PREF_SIZE);
                // getIndex() is read when the button is clicked, so the row that is removed is the
                // one the cell currently shows, even after cells are reused.
                btn.setOnAction(e -> itemsTable.getItems().remove(getIndex()));
            }
            @Override protected void updateItem(Void v, boolean empty) {
                super.updateItem(v, empty);
                // Empty rows show no button, so a click can never remove an index that is out of
                // range.
                setGraphic(empty ? null : btn);
            }
        });

        itemsTable.getColumns().addAll(colP, colQ, colPr, colSub, colNew, colDel);

        Label totalLabel = new Label("Total: 0");
        totalLabel.setStyle("-fx-font-weight:bold;-fx-font-size:14px;-fx-text-fill:-bk-success;");
        // The total is recalculated from all rows on every list change, covering both adds and
        // deletes. Items without a price are counted separately and listed as pending.
        itemsTable.getItems().addListener((ListChangeListener<PurchaseOrderItem>) c -> {
            double t = itemsTable.getItems().stream().mapToDouble(PurchaseOrderItem::getSubtotal).sum();
            long pending = itemsTable.getItems().stream().filter(i -> i.getUnitPrice() <= 0).count();
            String suffix = pending > 0 ? "  (" + pending + " item" + (pending > 1 ? "s" : "") + " pending price)" : "";
            totalLabel.setText("Total: " + CurrencyUtil.formatMoney(t) + suffix);
        });

        // ADD ITEM ROW
        ComboBox<Product> productCombo = new ComboBox<>();
        productCombo.setEditable(true);
        ComboSearch.allowSpaces(productCombo);
        productCombo.getItems().setAll(productList);
        productCombo.setPromptText("Type to search product...");
        productCombo.setPrefWidth(230);
        productCombo.setConverter(new StringConverter<>() {
            @Override public String toString(Product p)      { return p == null ? "" : p.getNameEn(); }
            @Override public Product fromString(String str)  {
                return productList.stream().filter(p -> p.getNameEn().equalsIgnoreCase(str)).findFirst().orElse(null);
            }
        });
        AmountField priceField = new AmountField(); priceField.setPromptText("Price"); priceField.setPrefWidth(220);
        TextField qtyField = new TextField("1"); qtyField.setTextFormatter(InputValidator.numericFormatter()); qtyField.setPrefWidth(58);

        // ── Unit picker — shown when product has multiple units (multi-unit mode) ──
        ComboBox<ProductUnit> poUnitCombo = new ComboBox<>();
        poUnitCombo.setPrefWidth(100);
        poUnitCombo.setVisible(false); poUnitCombo.setManaged(false);
        poUnitCombo.setConverter(new StringConverter<>() {
            @Override public String toString(ProductUnit u) { return u == null ? "" : u.getUnitName(); }
            @Override public ProductUnit fromString(String s) { return null; }
        });
        boolean poMultiEnabled = AppConfig.getInstance().isMultiUnitEnabled();

        // Auto-fill unit price when product selected; show unit picker if multi-unit product
        productCombo.valueProperty().addListener((obs, old, p) -> {
            // The price is only prefilled when the product has a positive purchase price.
            // Otherwise the previous field value stays.
            if (p != null && p.getPurchasePrice() > 0) priceField.setValue(p.getPurchasePrice());
            // The unit picker appears only when multi-unit mode is on and the product has several
            // units. It starts on the base unit, which triggers the proportional price listener.
            if (p != null && poMultiEnabled && p.hasMultipleUnits()) {
                poUnitCombo.getItems().setAll(p.getUnits());
                poUnitCombo.setValue(p.getBaseUnit());
                poUnitCombo.setVisible(true); poUnitCombo.setManaged(true);
            } else {
                poUnitCombo.getItems().clear(); poUnitCombo.setValue(null);
                poUnitCombo.setVisible(false); poUnitCombo.setManaged(false);
            }
        });

        // When unit selection changes, adjust price proportionally
        poUnitCombo.valueProperty().addListener((obs, old, u) -> {
            Product cur = productCombo.getValue(); if (cur == null || u == null) return;
            // The price scales from the product's base purchase price, not from the current field.
            // For example, a base price of 2.50 with a unit conversion of 12 gives 30.00.
            // Switching units back and forth therefore does not add up.
            if (cur.getPurchasePrice() > 0)
                priceField.setValue(cur.getPurchasePrice() * u.getConversionToBase());
        });

        // ── Warning label shown when user types a name not in inventory ──
        Label noMatchLabel = new Label();
        noMatchLabel.setStyle("-fx-text-fill:-bk-warning;-fx-font-size:11px;");
        noMatchLabel.setWrapText(true); noMatchLabel.setMaxWidth(Double.MAX_VALUE);
        noMatchLabel.setVisible(false); noMatchLabel.setManaged(false);

        // Restore last valid selection on blur
        Product[] lastConfirmedDlgProd  = {null};
        boolean[] restoringDlgProd      = {false};
        productCombo.valueProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null) lastConfirmedDlgProd[0] = newVal;
        });

        productCombo.getEditor().textProperty().addListener((obs, old, text) -> {
            if (restoringDlgProd[0]) return;
            if (text == null) return;
            Product cur = productCombo.getValue();
            if (cur != null && cur.getNameEn().equals(text)) {
                noMatchLabel.setVisible(false); noMatchLabel.setManaged(false); return;
            }
            // The filter is computed now, but the item swap is deferred. If the combo has lost
            // focus by the time the deferred task runs, it is skipped, so it does not undo the
            // blur restore below.
            List<Product> filtered = productList.stream()
                    .filter(p -> p.getNameEn().toLowerCase().contains(text.toLowerCase())).toList();
            Platform.runLater(() -> {
                // Unlike the supplier combo, the product list is only filtered while the combo
                // still has focus.
                if (restoringDlgProd[0] || !productCombo.isFocused()) return;
                productCombo.getItems().setAll(filtered);
                if (!productCombo.isShowing() && !text.isBlank()) productCombo.show();
            });
            // The warning depends on the substring filter: "mil" shows no warning if any product
            // name contains it. This is looser than the exact-name lookup done on Add.
            boolean noMatch = !text.isBlank() && filtered.isEmpty();
            noMatchLabel.setText(noMatch
                    ? "\"" + text + "\" not in inventory — click New Product to add it"
                    : "");
            noMatchLabel.setVisible(noMatch); noMatchLabel.setManaged(noMatch);
        });

        productCombo.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            if (!isFocused && lastConfirmedDlgProd[0] != null) {
                restoringDlgProd[0] = true;
                productCombo.getItems().setAll(productList);
                productCombo.setValue(lastConfirmedDlgProd[0]);
                productCombo.getEditor().setText(
                        productCombo.getConverter().toString(lastConfirmedDlgProd[0]));
                restoringDlgProd[0] = false;
            } else if (!isFocused) {
                restoringDlgProd[0] = true;
                productCombo.getItems().setAll(productList);
                restoringDlgProd[0] = false;
            }
        });

        // "New Product" button — creates product then auto-selects it
        Button newProdBtn = new Button("New Product");
        IconHelper.setButtonIconWhite(newProdBtn, "M19 13h-6v6h-2v-6H5v-2h6V5h2v6h6v2z");
        newProdBtn.setStyle("-fx-background-color:-bk-info-solid;-fx-text-fill:-bk-on-primary;"
                + "-fx-font-size:11px;-fx-padding:6 12;");
        // Without a ProductDao a quick-added product cannot be saved, so the button is disabled.
        newProdBtn.setDisable(productDao == null);
        newProdBtn.setOnAction(e -> {
            // The typed text is passed in to prefill the quick-add dialog with the name the user
            // was searching for.
            String typed = productCombo.getEditor().getText().trim();
            showQuickAddProductDialog(typed, productDao, categories, newProd -> {
                productList.add(newProd);
                productCombo.getItems().setAll(productList);
                productCombo.setValue(newProd);
                if (newProd.getPurchasePrice() > 0) priceField.setValue(newProd.getPurchasePrice());
                noMatchLabel.setVisible(false); noMatchLabel.setManaged(false);
                qtyField.requestFocus();
            });
        });

        Button addItem = new Button("Add"); IconHelper.setButtonIconWhite(addItem, "M19 13h-6v6h-2v-6H5v-2h6V5h2v6h6v2z");
        addItem.setStyle("-fx-background-color:-bk-primary-solid;-fx-text-fill:-bk-on-primary;-fx-padding:6 14;");
        addItem.setOnAction(e -> {
            Product p = productCombo.getValue();
            // If nothing was selected from the list, exact typed text, ignoring case, is still
            // accepted as a product name.
            if (p == null) {
                String typed = productCombo.getEditor().getText();
                p = productList.stream().filter(x -> x.getNameEn().equalsIgnoreCase(typed)).findFirst().orElse(null);
            }
            if (p == null) { showError("Select a product, or click New Product to add it."); return; }
            double qty   = parseDbl(qtyField.getText());
            double price = priceField.getValue();
            // Quantity must be positive. A price of zero or less is allowed and shows as "TBD" and
            // pending in the total.
            if (qty <= 0) { showError("Quantity must be greater than 0."); return; }

            PurchaseOrderItem item = new PurchaseOrderItem();
            item.setProductId(p.getId()); item.setProductName(p.getNameEn());
            item.setQtyOrdered(qty); item.setUnitPrice(price);
            // Products absent from the original list were quick-added in this dialog, so they are
            // flagged NEW.
            item.setNewProduct(!allProducts.contains(p));

            // ── Attach the selected unit; fall back to product's base unit ──
            ProductUnit chosenUnit = poUnitCombo.getValue() != null
                    ? poUnitCombo.getValue() : p.getBaseUnit();
            // Only set the unit id when a real unit record exists
            if (chosenUnit != null && chosenUnit.getId() > 0)
                item.setUnitId(chosenUnit.getId());
            // Without a unit, the conversion defaults to 1.0, meaning the quantity is already in
            // base units.
            item.setConversionFactor(chosenUnit != null
                    ? chosenUnit.getConversionToBase() : 1.0);

            itemsTable.getItems().add(item);
            // All add-row inputs are reset after each add so the next item starts clean, with the
            // quantity back to 1 and the unit picker hidden.
            productCombo.setValue(null); productCombo.getEditor().clear();
            productCombo.getItems().setAll(productList);
            qtyField.setText("1"); priceField.setValue("");
            // Reset unit picker back to hidden and cleared
            poUnitCombo.getItems().clear(); poUnitCombo.setValue(null);
            poUnitCombo.setVisible(false); poUnitCombo.setManaged(false);
            noMatchLabel.setVisible(false); noMatchLabel.setManaged(false);
        });

        Label addHint = new Label("Search product → set qty & price → Add  |  New product? Click New Product");
        addHint.setStyle("-fx-text-fill:-bk-text-muted;-fx-font-size:10px;-fx-padding:2 0 0 0;");
        addHint.setWrapText(true); addHint.setMaxWidth(Double.MAX_VALUE);

        Label qtyLbl = styledLabel("Qty:", poLblStyle);
        Label priceLbl = styledLabel("Price:", poLblStyle);
        qtyLbl.setMinWidth(Region.USE_PREF_SIZE); priceLbl.setMinWidth(Region.USE_PREF_SIZE);
        qtyField.setMinWidth(Region.USE_PREF_SIZE); priceField.setMinWidth(Region.USE_PREF_SIZE);
        addItem.setMinWidth(Region.USE_PREF_SIZE); newProdBtn.setMinWidth(Region.USE_PREF_SIZE);
        HBox addRow = new HBox(8, productCombo, poUnitCombo, qtyLbl, qtyField, priceLbl, priceField, addItem, newProdBtn);
        addRow.setAlignment(Pos.CENTER_LEFT);
        javafx.scene.layout.HBox.setHgrow(productCombo, Priority.ALWAYS);
        productCombo.setMaxWidth(Double.MAX_VALUE);

        // ASSEMBLE — each section in its own card
        VBox headerSection = new VBox(8, createSectionHeader(isCustomerPurchase ? "Purchase from Customer" : "Order Details"), header);
        headerSection.setStyle(poSectionStyle);
        VBox itemsSection = new VBox(8, createSectionHeader("Order Items"), addRow, noMatchLabel, addHint, itemsTable, totalLabel);
        itemsSection.setStyle(poSectionStyle);
        root.getChildren().addAll(headerSection, itemsSection);

        ScrollPane poScroll = new ScrollPane(root);
        poScroll.setFitToWidth(true);
        poScroll.setStyle("-fx-background-color:-bk-bg;-fx-border-color:transparent;");
        dialog.getDialogPane().setContent(poScroll);
        dialog.getDialogPane().setPrefWidth(840); dialog.getDialogPane().setPrefHeight(600);
        dialog.getDialogPane().setStyle("-fx-background-color:-bk-bg;");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        Button poOkBtn = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        poOkBtn.setText(isCustomerPurchase ? "Create Purchase" : "Create PO");
        poOkBtn.setStyle("-fx-background-color:linear-gradient(to bottom,-bk-primary-solid,-bk-primary-solid);-fx-text-fill:-bk-on-primary;-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");
        // The scroll pane lets the dialog fit smaller screens, since the preferred size is
        // 840×600.
        configureDialogForScreen(dialog, poScroll);

        // Validate: supplier must be selected (only for supplier purchases), and at least one item must exist
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).addEventFilter(ActionEvent.ACTION, event -> {
            if (!isCustomerPurchase) {
                Supplier sel = supplierCombo.getValue();
                if (sel == null) {
                    String txt = supplierCombo.getEditor().getText();
                    String trimmed = txt == null ? "" : txt.trim();
                    sel = supplierList.stream()
                            .filter(s -> s.getName().equalsIgnoreCase(trimmed))
                            .findFirst().orElse(null);
                }
                if (sel == null) {
                    showError("Please select a supplier from the list.\n\n" +
                            "If the supplier is not added yet, click 'Add Supplier' next to the supplier field.");
                    event.consume();
                    return;
                }
            }
            // At least one item is required for both supplier and customer purchases.
            if (itemsTable.getItems().isEmpty()) {
                showError("Add at least one item to the order.");
                event.consume();
            }
        });

        // Returns null unless OK was pressed. The supplier is resolved again in the same way as
        // the validation filter.
        dialog.setResultConverter(btn -> {
            if (btn != ButtonType.OK) return null;
            PurchaseOrder po = new PurchaseOrder();
            if (isCustomerPurchase) {
                po.setCustomerId(buyFromCustomer.getId());
                po.setCustomerName(buyFromCustomer.getName());
            } else {
                Supplier sel = supplierCombo.getValue();
                if (sel == null) {
                    String txt = supplierCombo.getEditor().getText();
                    String trimmed = txt == null ? "" : txt.trim();
                    sel = supplierList.stream().filter(s -> s.getName().equalsIgnoreCase(trimmed)).findFirst().orElse(null);
                }
                if (sel != null) po.setSupplierId(sel.getId());
            }
            po.setOrderDate(DateTimePickerHelper.getDateTime(orderDatePicker));
            // The expected date only applies to supplier orders, because customer purchases never
            // show that field.
            po.setExpectedDate(!isCustomerPurchase && DateTimePickerHelper.getDate(expectedDate) != null
                    ? expectedDate.getValue().toString() : null);
            po.setNotes(notes.getText().trim());
            po.setItems(new ArrayList<>(itemsTable.getItems()));
            // The stored total includes items priced at zero, which contribute 0 until they are
            // given a price.
            double total = itemsTable.getItems().stream().mapToDouble(PurchaseOrderItem::getSubtotal).sum();
            po.setTotalAmount(total);
            return po;
        });
        // onSave is only called for a confirmed, non-null order. Cancelling calls nothing.
        dialog.showAndWait().ifPresent(po -> { if (po != null) onSave.accept(po); });
    }

}
