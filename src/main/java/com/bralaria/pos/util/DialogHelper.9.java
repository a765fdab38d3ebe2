package com.bralaria.pos.util;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.model.Expense;
import com.bralaria.pos.model.Product;
import com.bralaria.pos.model.ProductStockAlert;
import com.bralaria.pos.service.LookupService;

import java.time.LocalDate;
import java.util.List;
import java.util.function.Consumer;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.util.StringConverter;

public class DialogHelper {

    // ─── Stock Alert Dialog ──────────────────────────────────────────────────

    public static void showStockAlertDialog(ProductStockAlert existing,
            List<Product> products, Consumer<ProductStockAlert> onSave) {
        Dialog<ProductStockAlert> d = new Dialog<>();
        d.setTitle(existing == null ? "Add Stock Alert" : "Edit Stock Alert");

        // Product picker (only for new)
        ComboBox<Product> prodCombo = new ComboBox<>();
        prodCombo.getItems().setAll(products);
        // The combo is not editable, so fromString is never used to turn typed text back into a
        // Product and can return null.
        prodCombo.setConverter(new StringConverter<>() {
            @Override
            public String toString(Product p) {
                return p == null ? "" : p.getNameEn() + " [" + p.getUnit() + "]";
            }

            @Override
            public Product fromString(String s) {
                return null;
            }
        });
        prodCombo.setPrefWidth(280); prodCombo.setMaxWidth(Double.MAX_VALUE);
        if (existing != null) {
            // Matching by id selects the alert's product in the combo; if no product in the list
            // has that id, the combo stays empty, but it is disabled and not shown when editing,
            // so this does not block saving.
            products.stream().filter(p -> p.getId() == existing.getProductId()).findFirst()
                    .ifPresent(prodCombo::setValue);
            prodCombo.setDisable(true);
        }

        // A new alert starts with a threshold of 5; the numeric formatter limits what can be
        // typed.
        TextField threshold = new TextField(existing != null ? String.valueOf(existing.getThreshold()) : "5");
        threshold.setTextFormatter(InputValidator.numericFormatter());
        // The global recipient is read once when the dialog opens and is used only in the prompt
        // hint.
        String globalEmail = AppConfig.getInstance().get("email_recipient", "");
        TextField alertEmail = new TextField(
                existing != null && existing.getAlertEmail() != null ? existing.getAlertEmail() : "");
        alertEmail.setPromptText("Leave blank to use global: " + globalEmail);
        CheckBox active = new CheckBox("Enabled");
        // New alerts default to enabled; edited ones keep their stored state.
        active.setSelected(existing == null || existing.isActive());
        active.setStyle("-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:-bk-text-secondary;");

        String sectionStyle = "-fx-background-color:-bk-surface;-fx-background-radius:10;-fx-border-color:-bk-border;-fx-border-radius:10;-fx-border-width:1;-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";
        String lblStyle = "-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:-bk-text-secondary;";

        VBox content = new VBox(12);
        content.setPadding(new Insets(12));
        content.setStyle("-fx-background-color:-bk-bg;");

        GridPane grid = new GridPane();
        grid.setHgap(10); grid.setVgap(8);
        // The first column is a fixed 120 px for labels; the 280 px field column grows to take
        // extra width.
        grid.getColumnConstraints().addAll(new ColumnConstraints(120), new ColumnConstraints(280) {{ setHgrow(Priority.ALWAYS); }});

        int r = 0;
        // When editing, the product and current stock are shown as read-only labels instead of the
        // disabled combo, so the grid has one more row than when adding.
        if (existing != null) {
            grid.add(styledLabel("Product", lblStyle), 0, r);
            Label pLbl = new Label(existing.getProductName() + " [" + existing.getProductUnit() + "]");
            pLbl.setStyle("-fx-font-size:12px;-fx-font-weight:bold;-fx-text-fill:-bk-text;");
            grid.add(pLbl, 1, r); r++;
            // Read-only current stock
            grid.add(styledLabel("Current Stock", lblStyle), 0, r);
            Label stockLbl = new Label(String.format("%.2f %s", existing.getCurrentStock(), existing.getProductUnit()));
            stockLbl.setStyle("-fx-font-size:12px;-fx-text-fill:-bk-text;");
            grid.add(stockLbl, 1, r); r++;
        } else {
            grid.add(styledLabel("Product *", lblStyle), 0, r); grid.add(prodCombo, 1, r); r++;
        }
        grid.add(styledLabel("Alert Below *", lblStyle), 0, r); grid.add(threshold, 1, r); r++;
        grid.add(styledLabel("Alert Email", lblStyle), 0, r); grid.add(alertEmail, 1, r); r++;
        grid.add(styledLabel("Status", lblStyle), 0, r); grid.add(active, 1, r); r++;

        Label note = new Label("Email sent when stock \u2264 threshold (max once per 24 hours).");
        note.setStyle("-fx-text-fill:-bk-text-secondary;-fx-font-size:11px;-fx-padding:4 0 0 0;"); note.setWrapText(true); note.setMaxWidth(Double.MAX_VALUE);
        // The note spans both columns (colspan 2) so it can wrap across the full width of the
        // grid.
        grid.add(note, 0, r, 2, 1);

        VBox sec = new VBox(8, createSectionHeader("Stock Alert Rule"), grid);
        sec.setStyle(sectionStyle);
        content.getChildren().add(sec);

        ScrollPane saScroll = new ScrollPane(content);
        saScroll.setFitToWidth(true);
        saScroll.setStyle("-fx-background-color:-bk-bg;-fx-border-color:transparent;");
        d.getDialogPane().setContent(saScroll);
        d.getDialogPane().setStyle("-fx-background-color:-bk-bg;");
        d.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        d.getDialogPane().setPrefWidth(480);
        Button okBtn = (Button) d.getDialogPane().lookupButton(ButtonType.OK);
        okBtn.setText("Save Alert");
        okBtn.setStyle("-fx-background-color:linear-gradient(to bottom,-bk-primary-solid,-bk-primary-solid);-fx-text-fill:-bk-on-primary;-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");

        // Called after the content and buttons are set, so the height caps apply to the final
        // dialog pane and scroll pane.
        configureDialogForScreen(d, saScroll);

        // Validation runs as an event filter on the OK button so that consuming the event keeps
        // the dialog open; the result converter below only runs once every check has passed.
        okBtn.addEventFilter(ActionEvent.ACTION, e -> {
            // The product is required only when adding; when editing, the combo is disabled and
            // the product comes from the existing alert.
            if (existing == null && prodCombo.getValue() == null) {
                showError("Please select a product.");
                e.consume();
                return;
            }
            // Blank or unparseable text parses as 0, which passes this check, so an empty
            // threshold field saves a threshold of 0.
            double th = parseDbl(threshold.getText());
            if (th < 0) {
                showError("Threshold must be 0 or greater.");
                e.consume();
            }
        });

        d.setResultConverter(btn -> {
            if (btn != ButtonType.OK) return null;
            Product selectedProd = prodCombo.getValue();
            // When editing, the same ProductStockAlert instance passed in is mutated and returned,
            // so the caller's object changes even before onSave runs.
            ProductStockAlert o = existing != null ? existing : new ProductStockAlert();
            // Product identity is copied only for a new alert; an existing alert keeps its product
            // id, name and unit.
            if (existing == null) {
                o.setProductId(selectedProd.getId());
                o.setProductName(selectedProd.getNameEn());
                o.setProductUnit(selectedProd.getUnit());
            }
            o.setThreshold(parseDbl(threshold.getText()));
            String email = alertEmail.getText().trim();
            // A blank email is stored as null rather than "", which the prompt text shows means
            // "use the global recipient".
            o.setAlertEmail(email.isEmpty() ? null : email);
            o.setActive(active.isSelected());
            return o;
        });

        // The result converter returns null for Cancel, so showAndWait yields an empty Optional;
        // the null check is a second guard, and onSave runs only on a confirmed save.
        d.showAndWait().ifPresent(o -> {
            if (o != null) onSave.accept(o);
        });
    }

    // ─── Dialog screen-height safety ──────────────────────────────────────

    /**
     * Caps the ScrollPane height to 75% and the dialog pane height to 85%
     * of the primary screen's visual bounds, and makes the dialog resizable.
     */
    private static void configureDialogForScreen(Dialog<?> dialog, ScrollPane scrollPane) {
        Screen primary = Screen.getPrimary();
        // Visual bounds leave out taskbars and docks, so the caps are based on the height that is
        // actually usable.
        double screenHeight = primary.getVisualBounds().getHeight();

        if (scrollPane != null) {
            // The scroll pane is capped lower than the dialog pane (75% vs 85%) to leave room for
            // the header and button bar; on an 800 px visual height that is 600 px vs 680 px.
            scrollPane.setMaxHeight(screenHeight * 0.75);
            scrollPane.setFitToWidth(true);
            scrollPane.setFocusTraversable(false);
        }

        dialog.setResizable(true);
        dialog.getDialogPane().setMaxHeight(screenHeight * 0.85);
    }

    // ─── Helpers ─────────────────────────────────────────────────────────────

    private static Label createSectionHeader(String text) {
        Label l = new Label(text);
        l.setStyle("-fx-font-weight:bold;-fx-text-fill:-bk-text;-fx-font-size:13px;-fx-padding:0 0 4 0;-fx-border-color:transparent transparent -bk-border transparent;-fx-border-width:0 0 1 0;");
        l.setMaxWidth(Double.MAX_VALUE);
        return l;
    }

    private static Label styledLabel(String text, String style) {
        Label l = new Label(text);
        l.setStyle(style);
        return l;
    }

    private static Label formLabel(String text) {
        Label l = new Label(text);
        l.setMinWidth(Region.USE_PREF_SIZE);
        l.setWrapText(false);
        return l;
    }

    private static String safeStr(String s) {
        return s != null ? s : "";
    }

    /**
     * Null, blank or malformed input returns 0 instead of throwing, because any Exception is
     * caught, including a NullPointerException from trim.
     */
    private static double parseDbl(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same fallback as parseDbl: any failure returns 0.
     */
    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static void showError(String msg) {
        // Blocks until the user dismisses it, so a validation error is always acknowledged before
        // the filter returns.
        new Alert(Alert.AlertType.ERROR, msg, ButtonType.OK).showAndWait();
    }

    // ─── Expense Dialog ──────────────────────────────────────────────────────

    public static void showExpenseDialog(Expense existing, Consumer<Expense> onSave) {
        Dialog<Expense> d = new Dialog<>();
        d.setTitle(existing == null ? "Add Expense" : "Edit Expense");

        TextField title = new TextField(existing != null ? existing.getTitle() : "");
        title.setPromptText("e.g. Shop Rent, Tea for customers...");
        title.setMinWidth(280);

        ComboBox<String> catCombo = new ComboBox<>();
        catCombo.getItems().setAll(LookupService.getInstance().getValues("lookup.expense_categories"));
        // New expenses default to "OTHER" and "CASH" below; if those values are missing from the
        // lookup lists, the combo still shows them as its value.
        catCombo.setValue(existing != null ? existing.getCategory() : "OTHER");
        catCombo.setMaxWidth(Double.MAX_VALUE);

        AmountField amount = new AmountField(
                existing != null ? com.bralaria.pos.util.CurrencyUtil.formatInput(existing.getAmount()) : "");
        amount.setPromptText("0");

        DatePicker datePicker = new DatePicker(existing != null && existing.getExpenseDate() != null
                ? LocalDate.parse(existing.getExpenseDate()) : LocalDate.now());
        DateFormatUtil.applyToDatePicker(datePicker);

        ComboBox<String> statusCombo = new ComboBox<>();
        statusCombo.getItems().setAll("PENDING", "PAID", "CANCELLED");
        statusCombo.setValue(existing != null ? existing.getStatus() : "PENDING");
        statusCombo.setMaxWidth(Double.MAX_VALUE);

        ComboBox<String> payCombo = new ComboBox<>();
        payCombo.getItems().setAll(LookupService.getInstance().getValues("lookup.expense_payment_methods"));
        payCombo.setValue(existing != null ? existing.getPaymentMethod() : "CASH");
        payCombo.setMaxWidth(Double.MAX_VALUE);

        TextArea notes = new TextArea(existing != null ? safeStr(existing.getNotes()) : "");
        notes.setPromptText("Optional notes...");
        notes.setPrefRowCount(2);
        notes.setWrapText(true);

        String sectionStyle = "-fx-background-color:-bk-surface;-fx-background-radius:10;-fx-border-color:-bk-border;-fx-border-radius:10;-fx-border-width:1;-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";
        String lblStyle = "-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:-bk-text-secondary;";

        VBox content = new VBox(12);
        content.setPadding(new Insets(12));
        content.setStyle("-fx-background-color:-bk-bg;");

        // ── Details Section ──
        GridPane detailGrid = new GridPane();
        detailGrid.setHgap(10);
        detailGrid.setVgap(8);
        detailGrid.getColumnConstraints().addAll(new ColumnConstraints(120), new ColumnConstraints(280) {
            {
                setHgrow(Priority.ALWAYS);
            }
        });
        int row = 0;
        detailGrid.add(styledLabel("Title *", lblStyle), 0, row);
        detailGrid.add(title, 1, row);
        row++;
        detailGrid.add(styledLabel("Category", lblStyle), 0, row);
        detailGrid.add(catCombo, 1, row);
        row++;
        detailGrid.add(styledLabel("Amount *", lblStyle), 0, row);
        detailGrid.add(amount, 1, row);
        row++;
        detailGrid.add(styledLabel("Date", lblStyle), 0, row);
        detailGrid.add(datePicker, 1, row);

        VBox detailSection = new VBox(8, createSectionHeader("Expense Details"), detailGrid);
        detailSection.setStyle(sectionStyle);

        // ── Payment Section ──
        GridPane payGrid = new GridPane();
        payGrid.setHgap(10);
        payGrid.setVgap(8);
        payGrid.getColumnConstraints().addAll(new ColumnConstraints(120), new ColumnConstraints(280) {
            {
                setHgrow(Priority.ALWAYS);
            }
        });
        row = 0;
        payGrid.add(styledLabel("Payment Method", lblStyle), 0, row);
        payGrid.add(payCombo, 1, row);
        row++;
        payGrid.add(styledLabel("Status", lblStyle), 0, row);
        payGrid.add(statusCombo, 1, row);
        row++;
        payGrid.add(styledLabel("Notes", lblStyle), 0, row);
        payGrid.add(notes, 1, row);

        VBox paySection = new VBox(8, createSectionHeader("Payment"), payGrid);
        paySection.setStyle(sectionStyle);

        content.getChildren().addAll(detailSection, paySection);

        ScrollPane expScroll = new ScrollPane(content);
        expScroll.setFitToWidth(true);
        expScroll.setStyle("-fx-background-color:-bk-bg;-fx-border-color:transparent;");
        d.getDialogPane().setContent(expScroll);
        d.getDialogPane().setStyle("-fx-background-color:-bk-bg;");
        d.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        Button okBtn = (Button) d.getDialogPane().lookupButton(ButtonType.OK);
        okBtn.setText(existing == null ? "Add Expense" : "Save Changes");
        okBtn.setStyle(
                "-fx-background-color:linear-gradient(to bottom,-bk-primary-solid,-bk-primary-solid);-fx-text-fill:-bk-on-primary;-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");

        configureDialogForScreen(d, expScroll);

        okBtn.addEventFilter(ActionEvent.ACTION, e -> {
            if (title.getText().isBlank()) {
                showError("Title is required.");
                e.consume();
                return;
            }
            // AmountField.getValue() is checked against 0, so an empty or zero amount keeps the
            // dialog open.
            if (amount.getValue() <= 0) {
                showError("Amount must be greater than 0.");
                e.consume();
            }
        });
        d.setResultConverter(btn -> {
            if (btn != ButtonType.OK)
                return null;
            // As with stock alerts, editing mutates and returns the Expense instance that was
            // passed in.
            Expense e = existing != null ? existing : new Expense();
            e.setTitle(title.getText().trim());
            e.setCategory(catCombo.getValue());
            e.setAmount(amount.getValue());
            e.setStatus(statusCombo.getValue());
            e.setPaymentMethod(payCombo.getValue());
            // If the picker is cleared, the expense is saved with today's date rather than no
            // date.
            e.setExpenseDate(datePicker.getValue() != null
                    ? datePicker.getValue().toString()
                    : LocalDate.now().toString());
            // Notes are always stored trimmed and never null, even when an existing expense had
            // null notes.
            e.setNotes(notes.getText().trim());
            return e;
        });
        d.showAndWait().ifPresent(e -> {
            if (e != null)
                onSave.accept(e);
        });
    }

}
