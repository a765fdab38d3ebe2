package com.bralaria.pos.util;
import com.bralaria.pos.dao.ProductDao;
import com.bralaria.pos.dao.RoleDao;
import com.bralaria.pos.model.Category;
import com.bralaria.pos.model.Customer;
import com.bralaria.pos.model.Product;
import com.bralaria.pos.model.PurchaseOrder;
import com.bralaria.pos.model.Role;
import com.bralaria.pos.model.Supplier;
import com.bralaria.pos.model.User;
import java.util.List;
import java.util.function.Consumer;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class DialogHelper {

    // ── Customer Dialog ───────────────────────────────────────────────

    public static void showCustomerDialog(Customer existing, Consumer<Customer> onSave) {
        Dialog<Customer> dialog = new Dialog<>();
        dialog.setTitle(existing == null ? "Add Customer" : "Edit Customer");

        TextField     name    = new TextField(existing != null ? existing.getName() : "");
        name.setMinWidth(280);
        TextField     phone   = new TextField(existing != null ? safeStr(existing.getPhone())    : "");
        TextField     address = new TextField(existing != null ? safeStr(existing.getAddress())  : "");
        AmountField limit =
                new AmountField(existing != null
                        ? CurrencyUtil.formatInput(existing.getCreditLimit()) : "0");
        TextField     notes   = new TextField(existing != null ? safeStr(existing.getNotes())    : "");

        String lblStyle = "-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:-bk-text-secondary;";

        GridPane grid = new GridPane();
        grid.setHgap(10); grid.setVgap(8);
        grid.getColumnConstraints().addAll(
                new ColumnConstraints(110),
                new ColumnConstraints(280) {{ setHgrow(Priority.ALWAYS); }}
        );

        int r = 0;
        grid.add(styledLabel("Name *",        lblStyle), 0, r); grid.add(name,    1, r++);
        grid.add(styledLabel("Phone",         lblStyle), 0, r); grid.add(phone,   1, r++);
        grid.add(styledLabel("Address",       lblStyle), 0, r); grid.add(address, 1, r++);
        grid.add(styledLabel("Credit Limit",  lblStyle), 0, r); grid.add(limit,   1, r++);
        grid.add(styledLabel("Notes",         lblStyle), 0, r); grid.add(notes,   1, r);

        VBox section = new VBox(8);
        section.setStyle("-fx-background-color:-bk-surface;-fx-background-radius:10;-fx-border-color:-bk-border;-fx-border-radius:10;-fx-border-width:1;-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);-fx-border-color:-bk-primary -bk-border -bk-border -bk-border;-fx-border-width:1 1 1 3;");
        section.getChildren().addAll(createSectionHeader("Customer Details"), grid);

        VBox content = new VBox(12);
        content.setPadding(new Insets(12));
        content.setStyle("-fx-background-color:-bk-bg;");
        content.getChildren().add(section);

        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background-color:-bk-bg;-fx-border-color:transparent;");
        dialog.getDialogPane().setContent(scroll);
        dialog.getDialogPane().setStyle("-fx-background-color:-bk-bg;");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        Button okBtn = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        okBtn.setText(existing == null ? "Add Customer" : "Save Changes");
        okBtn.setStyle("-fx-background-color:linear-gradient(to bottom,-bk-primary-solid,-bk-primary-solid);-fx-text-fill:-bk-on-primary;-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");
        configureDialogForScreen(dialog, scroll);

        okBtn.addEventFilter(ActionEvent.ACTION, e -> {
            if (name.getText().isBlank()) { showError("Name is required."); e.consume(); }
        });

        dialog.setResultConverter(btn -> {
            if (btn != ButtonType.OK) return null;
            Customer c = existing != null ? existing : new Customer();
            c.setName(name.getText().trim());
            c.setPhone(phone.getText().trim());
            c.setAddress(address.getText().trim());
            c.setCreditLimit(limit.getValue());
            c.setNotes(notes.getText().trim());
            c.setActive(true);
            return c;
        });

        dialog.showAndWait().ifPresent(c -> { if (c != null) onSave.accept(c); });
    }

    // ── Supplier Dialog ───────────────────────────────────────────────

    public static void showSupplierDialog(Supplier existing, Consumer<Supplier> onSave) {
        showSupplierDialog(existing, null, onSave);
    }

    public static void showSupplierDialog(Supplier existing, String prefilledName,
                                          Consumer<Supplier> onSave) {
        Dialog<Supplier> dialog = new Dialog<>();
        dialog.setTitle(existing == null ? "Add Supplier" : "Edit Supplier");

        String initialName = existing != null ? existing.getName()
                : prefilledName != null ? prefilledName : "";

        TextField name    = new TextField(initialName);
        name.setMinWidth(280);
        TextField phone   = new TextField(existing != null ? safeStr(existing.getPhone())    : "");
        TextField email   = new TextField(existing != null ? safeStr(existing.getEmail())    : "");
        TextField address = new TextField(existing != null ? safeStr(existing.getAddress())  : "");
        TextField contact = new TextField(existing != null ? safeStr(existing.getContactPerson()) : "");
        TextField notes   = new TextField(existing != null ? safeStr(existing.getNotes())    : "");

        String lblStyle = "-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:-bk-text-secondary;";

        GridPane grid = new GridPane();
        grid.setHgap(10); grid.setVgap(8);
        grid.getColumnConstraints().addAll(
                new ColumnConstraints(120),
                new ColumnConstraints(280) {{ setHgrow(Priority.ALWAYS); }}
        );

        int r = 0;
        grid.add(styledLabel("Name *",          lblStyle), 0, r); grid.add(name,    1, r++);
        grid.add(styledLabel("Phone",           lblStyle), 0, r); grid.add(phone,   1, r++);
        grid.add(styledLabel("Email",           lblStyle), 0, r); grid.add(email,   1, r++);
        grid.add(styledLabel("Address",         lblStyle), 0, r); grid.add(address, 1, r++);
        grid.add(styledLabel("Contact Person",  lblStyle), 0, r); grid.add(contact, 1, r++);
        grid.add(styledLabel("Notes",           lblStyle), 0, r); grid.add(notes,   1, r);

        VBox section = new VBox(8);
        section.setStyle("-fx-background-color:-bk-surface;-fx-background-radius:10;-fx-border-color:-bk-border;-fx-border-radius:10;-fx-border-width:1;-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);");
        section.getChildren().addAll(createSectionHeader("Supplier Details"), grid);

        VBox content = new VBox(12);
        content.setPadding(new Insets(12));
        content.setStyle("-fx-background-color:-bk-bg;");
        content.getChildren().add(section);

        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background-color:-bk-bg;-fx-border-color:transparent;");
        dialog.getDialogPane().setContent(scroll);
        dialog.getDialogPane().setStyle("-fx-background-color:-bk-bg;");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        Button okBtn = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        okBtn.setText(existing == null ? "Add Supplier" : "Save Changes");
        okBtn.setStyle("-fx-background-color:linear-gradient(to bottom,-bk-primary-solid,-bk-primary-solid);-fx-text-fill:-bk-on-primary;-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");
        configureDialogForScreen(dialog, scroll);

        okBtn.addEventFilter(ActionEvent.ACTION, e -> {
            if (name.getText().isBlank()) { showError("Name is required."); e.consume(); }
        });

        dialog.setResultConverter(btn -> {
            if (btn != ButtonType.OK) return null;
            Supplier s = existing != null ? existing : new Supplier();
            s.setName(name.getText().trim());
            s.setPhone(phone.getText().trim());
            s.setEmail(email.getText().trim());
            s.setAddress(address.getText().trim());
            s.setContactPerson(contact.getText().trim());
            s.setNotes(notes.getText().trim());
            s.setActive(true);
            return s;
        });

        dialog.showAndWait().ifPresent(s -> { if (s != null) onSave.accept(s); });
    }

    // ── User Dialog ───────────────────────────────────────────────────

    public static void showUserDialog(User existing, Consumer<User> onSave) {
        Dialog<User> dialog = new Dialog<>();
        dialog.setTitle(existing == null ? "Add User" : "Edit User");

        TextField username  = new TextField(existing != null ? existing.getUsername() : "");
        username.setMinWidth(280);
        TextField fullName  = new TextField(existing != null ? safeStr(existing.getFullName()) : "");
        TextField emailField = new TextField(existing != null ? safeStr(existing.getEmail()) : "");
        emailField.setPromptText("user@example.com");
        PasswordToggle passwordToggle = new PasswordToggle(existing != null ? "(leave blank to keep)" : "Password");

        RoleDao roleDao = new RoleDao();
        List<Role> roles = roleDao.findActive();
        ComboBox<Role> roleCombo = new ComboBox<>();
        roleCombo.getItems().setAll(roles);
        roleCombo.setMaxWidth(Double.MAX_VALUE);

        // Pre-select current role (by id when set, otherwise by name; falls back to the last role)
        if (existing != null) {
            Role match = roles.stream()
                    .filter(r -> existing.getRoleId() > 0
                            ? r.getId() == existing.getRoleId()
                            : r.getName().equals(existing.getRole()))
                    .findFirst()
                    .orElse(roles.isEmpty() ? null : roles.get(roles.size() - 1));
            roleCombo.setValue(match);
        } else {
            // Default to OPERATOR
            roles.stream()
                    .filter(r -> "OPERATOR".equals(r.getName()))
                    .findFirst()
                    .ifPresent(roleCombo::setValue);
        }

        String lblStyle = "-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:-bk-text-secondary;";

        // Account section
        GridPane accountGrid = new GridPane();
        accountGrid.setHgap(10); accountGrid.setVgap(8);
        accountGrid.getColumnConstraints().addAll(
                new ColumnConstraints(110),
                new ColumnConstraints(280) {{ setHgrow(Priority.ALWAYS); }}
        );
        int r = 0;
        accountGrid.add(styledLabel("Username *", lblStyle), 0, r); accountGrid.add(username, 1, r++);
        accountGrid.add(styledLabel("Password",   lblStyle), 0, r); accountGrid.add(passwordToggle.getContainer(), 1, r++);
        accountGrid.add(styledLabel("Full Name",  lblStyle), 0, r); accountGrid.add(fullName, 1, r++);
        accountGrid.add(styledLabel("Email",      lblStyle), 0, r); accountGrid.add(emailField, 1, r);

        // Role section
        GridPane roleGrid = new GridPane();
        roleGrid.setHgap(10); roleGrid.setVgap(8);
        roleGrid.getColumnConstraints().addAll(
                new ColumnConstraints(110),
                new ColumnConstraints(280) {{ setHgrow(Priority.ALWAYS); }}
        );
        roleGrid.add(styledLabel("Role", lblStyle), 0, 0);
        roleGrid.add(roleCombo, 1, 0);

        VBox accountSection = new VBox(8);
        accountSection.setStyle("-fx-background-color:-bk-surface;-fx-background-radius:10;-fx-border-color:-bk-border;-fx-border-radius:10;-fx-border-width:1;-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);");
        accountSection.getChildren().addAll(createSectionHeader("User Account"), accountGrid);

        VBox roleSection = new VBox(8);
        roleSection.setStyle("-fx-background-color:-bk-surface;-fx-background-radius:10;-fx-border-color:-bk-border;-fx-border-radius:10;-fx-border-width:1;-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);");
        roleSection.getChildren().addAll(createSectionHeader("Role & Access"), roleGrid);

        VBox content = new VBox(12);
        content.setPadding(new Insets(12));
        content.setStyle("-fx-background-color:-bk-bg;");
        content.getChildren().addAll(accountSection, roleSection);

        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background-color:-bk-bg;-fx-border-color:transparent;");
        dialog.getDialogPane().setContent(scroll);
        dialog.getDialogPane().setStyle("-fx-background-color:-bk-bg;");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        Button okBtn = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        okBtn.setText(existing == null ? "Add User" : "Save Changes");
        okBtn.setStyle("-fx-background-color:linear-gradient(to bottom,-bk-primary-solid,-bk-primary-solid);-fx-text-fill:-bk-on-primary;-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");
        configureDialogForScreen(dialog, scroll);

        okBtn.addEventFilter(ActionEvent.ACTION, e -> {
            if (username.getText().isBlank()) { showError("Username is required."); e.consume(); return; }
            String em = emailField.getText().trim();
            if (!em.isEmpty())
                try { InputValidator.validateEmail(em, "Email"); }
                catch (Exception ex) { showError(ex.getMessage()); e.consume(); }
        });

        dialog.setResultConverter(btn -> {
            if (btn != ButtonType.OK) return null;
            String email = emailField.getText().trim();
            User u = existing != null ? existing : new User();
            u.setUsername(username.getText().trim());
            u.setFullName(fullName.getText().trim());
            u.setEmail(email.isEmpty() ? null : email);
            if (!passwordToggle.getText().isBlank())
                u.setPasswordHash(passwordToggle.getText());
            Role selectedRole = roleCombo.getValue();
            if (selectedRole != null) {
                u.setRole(selectedRole.getName());
                u.setRoleId(selectedRole.getId());
            }
            u.setActive(true);
            return u;
        });

        dialog.showAndWait().ifPresent(u -> { if (u != null) onSave.accept(u); });
    }

    // ── Category Dialog ───────────────────────────────────────────────

    public static void showCategoryDialog(Category existing, Consumer<Category> onSave) {
        Dialog<Category> dialog = new Dialog<>();
        dialog.setTitle(existing == null ? "Add Category" : "Edit Category");

        TextField nameEn = new TextField(existing != null ? existing.getNameEn() : "");
        nameEn.setMinWidth(280);
        TextField nameSd = new TextField(existing != null ? safeStr(existing.getNameSd()) : "");
        TextField nameUr = new TextField(existing != null ? safeStr(existing.getNameUr()) : "");

        String existingHex = existing != null ? safeStr(existing.getColorHex()) : "#27AE60";
        ColorPicker colorPicker = new ColorPicker(parseHexColor(existingHex));
        colorPicker.setMaxWidth(Double.MAX_VALUE);

        TextField sortOrd = new TextField(existing != null ? String.valueOf(existing.getSortOrder()) : "0");
        sortOrd.setTextFormatter(InputValidator.integerFormatter());

        String lblStyle = "-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:-bk-text-secondary;";

        GridPane grid = new GridPane();
        grid.setHgap(10); grid.setVgap(8);
        grid.getColumnConstraints().addAll(
                new ColumnConstraints(120),
                new ColumnConstraints(280) {{ setHgrow(Priority.ALWAYS); }}
        );

        int r = 0;
        grid.add(styledLabel("English Name *",  lblStyle), 0, r); grid.add(nameEn,      1, r++);
        grid.add(styledLabel("Sindhi Name",     lblStyle), 0, r); grid.add(nameSd,      1, r++);
        grid.add(styledLabel("Urdu Name",       lblStyle), 0, r); grid.add(nameUr,      1, r++);
        grid.add(styledLabel("Color",           lblStyle), 0, r); grid.add(colorPicker, 1, r++);
        grid.add(styledLabel("Sort Order",      lblStyle), 0, r); grid.add(sortOrd,     1, r);

        VBox section = new VBox(8);
        section.setStyle("-fx-background-color:-bk-surface;-fx-background-radius:10;-fx-border-color:-bk-border;-fx-border-radius:10;-fx-border-width:1;-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);");
        section.getChildren().addAll(createSectionHeader("Category Details"), grid);

        VBox content = new VBox(12);
        content.setPadding(new Insets(12));
        content.setStyle("-fx-background-color:-bk-bg;");
        content.getChildren().add(section);

        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background-color:-bk-bg;-fx-border-color:transparent;");
        dialog.getDialogPane().setContent(scroll);
        dialog.getDialogPane().setStyle("-fx-background-color:-bk-bg;");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        Button okBtn = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        okBtn.setText(existing == null ? "Add Category" : "Save Changes");
        okBtn.setStyle("-fx-background-color:linear-gradient(to bottom,-bk-primary-solid,-bk-primary-solid);-fx-text-fill:-bk-on-primary;-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");
        configureDialogForScreen(dialog, scroll);

        okBtn.addEventFilter(ActionEvent.ACTION, e -> {
            if (nameEn.getText().isBlank()) { showError("English name is required."); e.consume(); }
        });

        dialog.setResultConverter(btn -> {
            if (btn != ButtonType.OK) return null;
            Category c = existing != null ? existing : new Category();
            c.setNameEn(nameEn.getText().trim());
            c.setNameSd(nameSd.getText().trim());
            c.setNameUr(nameUr.getText().trim());
            c.setColorHex(toHexString(colorPicker.getValue()));
            c.setSortOrder(parseInt(sortOrd.getText()));
            c.setActive(true);
            return c;
        });

        dialog.showAndWait().ifPresent(c -> { if (c != null) onSave.accept(c); });
    }

    // ── Purchase Order Dialog ─────────────────────────────────────────

    /**
     * Purchase order with a pre-selected supplier already set.
     */
    public static void showPurchaseOrderDialogWithSupplier(
            List<Supplier> suppliers, List<Product> allProducts,
            ProductDao productDao, Supplier preSelected,
            Consumer<PurchaseOrder> onSave) {
        showPurchaseOrderDialogInternal(suppliers, allProducts, productDao, preSelected, null, onSave);
    }

    /**
     * Standard purchase order — full supplier list, nothing pre-selected.
     */
    public static void showPurchaseOrderDialog(List<Supplier> suppliers,
                                               List<Product> allProducts,
                                               ProductDao productDao,
                                               Consumer<PurchaseOrder> onSave) {
        showPurchaseOrderDialogInternal(suppliers, allProducts, productDao, null, null, onSave);
    }

    /**
     * Purchase order bought from the given customer, with no supplier list.
     */
    public static void showCustomerPurchaseDialog(Customer customer,
                                                  List<Product> allProducts,
                                                  ProductDao productDao,
                                                  Consumer<PurchaseOrder> onSave) {
        showPurchaseOrderDialogInternal(List.of(), allProducts, productDao,
                null, customer, onSave);
    }

}
