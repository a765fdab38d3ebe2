package com.bralaria.pos.ui.controllers;

import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.dao.DatabaseManager;
import com.bralaria.pos.dao.StockAlertDao;
import com.bralaria.pos.i18n.I18n;
import com.bralaria.pos.model.Category;
import com.bralaria.pos.model.Product;
import com.bralaria.pos.model.ProductStockAlert;
import com.bralaria.pos.model.User;
import com.bralaria.pos.service.ProductService;
import com.bralaria.pos.util.DialogHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javafx.fxml.FXML;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

public class AdminController {

    /* ── Fields ── */
    @FXML private TableView<Category>  categoriesTable;
    @FXML private TableView<User>      usersTable;

    @FXML private TextField            stockAlertTo;
    @FXML private TextField            stockAlertCc;
    @FXML private Label                stockAlertEmailStatus;

    @FXML private TableView<ProductStockAlert>            stockAlertsTable;
    @FXML private TableColumn<ProductStockAlert, String>  saColProduct;
    @FXML private TableColumn<ProductStockAlert, String>  saColUnit;
    @FXML private TableColumn<ProductStockAlert, String>  saColEmail;
    @FXML private TableColumn<ProductStockAlert, String>  saColLastSent;
    @FXML private TableColumn<ProductStockAlert, String>  saColActions;
    @FXML private TableColumn<ProductStockAlert, Double>  saColStock;
    @FXML private TableColumn<ProductStockAlert, Double>  saColThreshold;
    @FXML private TableColumn<ProductStockAlert, Boolean> saColActive;
    @FXML private Label                                   alertStatus;

    @FXML private VBox         ledgerFieldsContainer;
    @FXML private ColorPicker  ledgerColorDr, ledgerColorCr,
                               ledgerColorSuppCr, ledgerColorSuppDr, ledgerColorBal;
    @FXML private Label        ledgerSaved;

    private final Map<String, TextField> ledgerFields = new java.util.LinkedHashMap<>();

    @FXML private Label backupStatus;

    private final ProductService productService = new ProductService();
    private final StockAlertDao  alertDao       = new StockAlertDao();

    /* ════════════════════════════════════════════════════════
       DATA RESET
    ════════════════════════════════════════════════════════ */
    @FXML private void resetDatabase() {
        // Step 1 — standard warning
        Alert warning = new Alert(Alert.AlertType.WARNING);
        warning.setTitle("Reset Database");
        warning.setHeaderText("You are about to erase ALL data");
        warning.setContentText(
            "This will permanently delete:\n\n" +
            "  • All sales and sale history\n" +
            "  • All inventory and products\n" +
            "  • All customers and suppliers\n" +
            "  • All purchase orders\n" +
            "  • All categories and users\n\n" +
            "The database will be reset to its initial state with only the " +
            "default admin account (admin / admin123).\n\n" +
            "License key, email settings, and remote backup credentials will be preserved.\n\n" +
            "This action CANNOT be undone.");
        warning.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        ((Button) warning.getDialogPane().lookupButton(ButtonType.OK))
               .setText("Continue to Confirm");

        // Only an explicit OK moves on to the typed confirmation. Cancel or closing the dialog
        // yields no OK, so nothing happens and no status text is set.
        warning.showAndWait().filter(b -> b == ButtonType.OK).ifPresent(b -> {
            // Step 2 — require typing RESET to confirm
            TextInputDialog confirm = new TextInputDialog();
            confirm.setTitle("Final Confirmation");
            confirm.setHeaderText("Type  RESET  to confirm");
            confirm.setContentText("Confirmation:");
            confirm.showAndWait().ifPresent(input -> {
                // The input is trimmed, so spaces around the word are accepted, but the match is
                // case-sensitive: "reset" is rejected.
                if (!"RESET".equals(input.trim())) {
                    backupStatus.setStyle("-fx-text-fill:#e74c3c;");
                    backupStatus.setText("Reset cancelled — confirmation text did not match.");
                    return;
                }
                try {
                    // Once the reset succeeds, the tables below still hold rows loaded before it,
                    // so they are cleared by hand rather than reloaded from the now-empty
                    // database.
                    DatabaseManager.getInstance().resetDatabase();
                    // Clear the tables that are now empty
                    categoriesTable.getItems().clear();
                    usersTable.getItems().clear();
                    // This table is checked for null while the other two are not, so this reset
                    // path does not depend on the stock alerts tab being wired.
                    if (stockAlertsTable != null) {
                        stockAlertsTable.getItems().clear();
                    }
                    // Offer a cloud choice if remote MySQL backup is configured
                    if (AppConfig.getInstance().isMysqlBackupEnabled()
                            && !AppConfig.getInstance().getMysqlHost().isEmpty()) {
                        showPostResetCloudChoice();
                    } else {
                        backupStatus.setStyle("-fx-text-fill:#27ae60;");
                        backupStatus.setText("Database reset successfully. Please restart the app.");
                    }
                } catch (Exception e) {
                    backupStatus.setStyle("-fx-text-fill:#e74c3c;");
                    backupStatus.setText("Reset failed: " + e.getMessage());
                }
            });
        });
    }

    @FXML private void importBackup() {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
            "WARNING: This will REPLACE all current data with the backup. This cannot be undone.");
        confirm.showAndWait().ifPresent(btn -> {
            if (btn == ButtonType.OK) {
                FileChooser fc = new FileChooser();
                fc.setTitle("Select Backup File");
                fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("SQLite DB", "*.db"));
                File src = fc.showOpenDialog(null);
                if (src != null) {
                    try {
                        // The connection is closed before the file is overwritten, so the copy
                        // does not replace a database that is open. initialize() then reopens it
                        // on the copied file.
                        DatabaseManager.getInstance().close();
                        // The backup always lands under this fixed file name in the app data
                        // folder, whatever the chosen file was called. REPLACE_EXISTING lets it
                        // overwrite the current database.
                        Path dest = AppConfig.getInstance().getAppDataPath().resolve("billkaro.db");
                        Files.copy(src.toPath(), dest, StandardCopyOption.REPLACE_EXISTING);
                        DatabaseManager.getInstance().initialize();
                        backupStatus.setText("Import successful. Please restart for full effect.");
                    } catch (Exception e) {
                        backupStatus.setText("Import failed: " + e.getMessage());
                    }
                }
            }
        });
    }

    @FXML private void openLogsFolder() {
        try {
            java.nio.file.Path logDir = AppConfig.getInstance()
                    .getAppDataPath().resolve("logs");
            // createDirectories does nothing if the folder already exists, so the open call always
            // has a folder to show, even before any log has been written.
            java.nio.file.Files.createDirectories(logDir);
            java.awt.Desktop.getDesktop().open(logDir.toFile());
        } catch (Exception e) {
            backupStatus.setStyle("-fx-text-fill:#e74c3c;");
            backupStatus.setText("Could not open logs folder: " + e.getMessage());
        }
    }

    /* ════════════════════════════════════════════════════════
       Stock Alert Email (global recipients)
    ════════════════════════════════════════════════════════ */
    @FXML private void saveStockAlertEmail() {
        var db = DatabaseManager.getInstance();
        // Recipients are stored trimmed. An empty field is saved as an empty string rather than
        // skipped.
        db.setSetting("stock_alert_to", stockAlertTo.getText().trim());
        db.setSetting("stock_alert_cc", stockAlertCc.getText().trim());
        stockAlertEmailStatus.setText("Stock alert email saved.");
        stockAlertEmailStatus.setStyle("-fx-text-fill:#27ae60;");
    }

    /* ════════════════════════════════════════════════════════
       Stock Alerts Tab
    ════════════════════════════════════════════════════════ */
    private void setupStockAlertsTab() {
        saColProduct.setCellValueFactory(new PropertyValueFactory<>("productName"));
        saColUnit.setCellValueFactory(new PropertyValueFactory<>("productUnit"));

        saColStock.setCellValueFactory(new PropertyValueFactory<>("currentStock"));
        // The colour comes from the row's triggered flag, not from the cell value. So the row item
        // is fetched by index, and the value alone could not decide it.
        saColStock.setCellFactory(col -> new javafx.scene.control.TableCell<ProductStockAlert, Double>() {
            @Override protected void updateItem(Double v, boolean empty) {
                super.updateItem(v, empty);
                // Reused cells must have both text and style reset, or an empty row would keep the
                // last row's red or green.
                if (empty || v == null) { setText(null); setStyle(""); return; }
                ProductStockAlert a = getTableView().getItems().get(getIndex());
                setText(String.format("%.2f", v));
                setStyle(a.isTriggered()
                    ? "-fx-text-fill:#e74c3c;-fx-font-weight:bold;"
                    : "-fx-text-fill:#27ae60;");
            }
        });

        saColThreshold.setCellValueFactory(new PropertyValueFactory<>("threshold"));
        saColThreshold.setCellFactory(col -> new javafx.scene.control.TableCell<ProductStockAlert, Double>() {
            @Override protected void updateItem(Double v, boolean empty) {
                super.updateItem(v, empty);
                setText(empty || v == null ? null : String.format("%.2f", v));
            }
        });

        // Show per-alert email, falling back to global recipient
        saColEmail.setCellValueFactory(data -> {
            String e = data.getValue().getAlertEmail();
            String global = com.bralaria.pos.config.AppConfig.getInstance().get("email_recipient", "");
            return new javafx.beans.property.SimpleStringProperty(
                e != null && !e.isBlank() ? e : "(global) " + global);
        });
        saColActive.setCellValueFactory(new PropertyValueFactory<>("active"));
        saColActive.setCellFactory(col -> new javafx.scene.control.TableCell<ProductStockAlert, Boolean>() {
            @Override protected void updateItem(Boolean v, boolean empty) {
                super.updateItem(v, empty);
                // Empty cells return before setStyle, so the colour set for an earlier row is not
                // cleared here.
                if (empty || v == null) { setText(null); return; }
                setText(v ? "Yes" : "No");
                setStyle(v ? "-fx-text-fill:#27ae60;" : "-fx-text-fill:#e74c3c;");
            }
        });

        // Last notification time column
        saColLastSent.setCellValueFactory(data -> {
            String ts = data.getValue().getLastNotifiedAt();
            return new javafx.beans.property.SimpleStringProperty(ts != null ? ts : "Never");
        });

        saColActions.setCellFactory(col -> new javafx.scene.control.TableCell<ProductStockAlert, String>() {
            private final javafx.scene.control.Button edit = new javafx.scene.control.Button("Edit");
            private final javafx.scene.control.Button del  = new javafx.scene.control.Button("Delete");
            { edit.setStyle("-fx-font-size:11px;");
              del.setStyle("-fx-font-size:11px;-fx-text-fill:#e74c3c;");
              // The row is looked up by getIndex() when the button is clicked, not when the cell
              // is built. Cells are reused while scrolling, so the buttons always act on the row
              // the cell currently shows.
              edit.setOnAction(e -> editStockAlert(getTableView().getItems().get(getIndex())));
              del.setOnAction(e  -> deleteStockAlert(getTableView().getItems().get(getIndex()))); }
            @Override protected void updateItem(String s, boolean empty) {
                super.updateItem(s, empty);
                // A fresh HBox is built on each update. The same two buttons are moved into it,
                // since a node can only have one parent.
                setGraphic(empty ? null : new javafx.scene.layout.HBox(4, edit, del));
            }
        });

        refreshAlerts();
    }

    private void refreshAlerts() {
        // The list is replaced wholesale from the DAO, so the table and the triggered count always
        // reflect stored state after any save or delete.
        stockAlertsTable.getItems().setAll(alertDao.findAll());
        long triggered = stockAlertsTable.getItems().stream()
                .filter(ProductStockAlert::isTriggered).count();
        // Any triggered product takes priority in the message. "No alerts configured yet" only
        // shows when the list is empty, and "All products above threshold" otherwise.
        alertStatus.setText(triggered > 0
            ? triggered + " product(s) currently below threshold."
            : stockAlertsTable.getItems().isEmpty() ? "No alerts configured yet." : "All products above threshold.");
        alertStatus.setStyle(triggered > 0 ? "-fx-text-fill:#e74c3c;" : "-fx-text-fill:#27ae60;");
    }

    @FXML private void addStockAlert() {
        java.util.List<Product> products = productService.findActiveProducts();
        DialogHelper.showStockAlertDialog(null, products, alert -> {
            // The same save call serves both add (null alert passed in) and edit. Which one
            // happens depends on the alert the dialog hands back.
            alertDao.save(alert);
            refreshAlerts();
        });
    }

    private void editStockAlert(ProductStockAlert a) {
        java.util.List<Product> products = productService.findActiveProducts();
        DialogHelper.showStockAlertDialog(a, products, updated -> {
            alertDao.save(updated);
            refreshAlerts();
        });
    }

    @FXML private void checkStockAlertsNow() {
        alertStatus.setText("Checking stock alerts...");
        alertStatus.setStyle("-fx-text-fill:#2980b9;");
        // The check may talk to a mail server, so it runs off the FX thread. All label and table
        // updates are marshalled back through runLater.
        Thread alertThread = new Thread(() -> {
            // The return value is read as: -1 means SMTP is not set up, a positive number is how
            // many products were emailed, and 0 means nothing was sent.
            int sent = com.bralaria.pos.email.EmailService.getInstance()
                    .checkStockAlertsForce();
            javafx.application.Platform.runLater(() -> {
                refreshAlerts();
                if (sent == -1) {
                    alertStatus.setText("SMTP not configured. Use Ctrl+Shift+Alt+E (Win) / Cmd+Shift+Option+E (Mac) to set up email credentials.");
                    alertStatus.setStyle("-fx-text-fill:#e67e22;");
                } else if (sent > 0) {
                    alertStatus.setText("Alert email sent for " + sent + " product(s). Check inbox (and Spam folder).");
                    alertStatus.setStyle("-fx-text-fill:#27ae60;");
                } else {
                    // When nothing was sent, the freshly refreshed table decides the message.
                    // Triggered rows with zero sent are reported as a send failure, and no
                    // triggered rows as all clear.
                    long triggered = stockAlertsTable.getItems().stream()
                            .filter(ProductStockAlert::isTriggered).count();
                    if (triggered > 0) {
                        alertStatus.setText(triggered + " product(s) below threshold but email send failed. "
                                + "Check SMTP settings (Ctrl+Shift+Alt+E).");
                        alertStatus.setStyle("-fx-text-fill:#e67e22;");
                    } else {
                        alertStatus.setText("No alerts triggered — all products are above their threshold.");
                        alertStatus.setStyle("-fx-text-fill:#27ae60;");
                    }
                }
            });
        });
        // As a daemon, the thread cannot keep the JVM alive if the app is closed while a check is
        // still running.
        alertThread.setDaemon(true);
        alertThread.start();
    }

    private void deleteStockAlert(ProductStockAlert a) {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
            "Remove stock alert for: " + a.getProductName() + "?");
        confirm.showAndWait().ifPresent(btn -> {
            if (btn == ButtonType.OK) {
                // Deletion is by id only, after an explicit OK. Closing the dialog leaves the
                // alert in place.
                alertDao.delete(a.getId());
                refreshAlerts();
            }
        });
    }

    /* ════════════════════════════════════════════════════════
       LEDGER LABEL SETTINGS
    ════════════════════════════════════════════════════════ */
    private static final String[] LANGS;
    private static final String[] LANG_HEADERS;

    /** Defines every row in the ledger label grid. */
    private record LedgerRow(String configPrefix, String labelKey, String labelFallback) {}

    private void setupLedgerLabelsTab() {
        buildLedgerGrids();
        loadLedgerLabels();
        // Load saved ledger text colours
        AppConfig cfg = AppConfig.getInstance();
        // Each colour has a hard-coded default, used when no value is stored under that key.
        ledgerColorDr.setValue(hexToColor(cfg.ledgerColor("dr",      "#E74C3C")));
        ledgerColorCr.setValue(hexToColor(cfg.ledgerColor("cr",      "#27AE60")));
        ledgerColorSuppCr.setValue(hexToColor(cfg.ledgerColor("supp.cr", "#E67E22")));
        ledgerColorSuppDr.setValue(hexToColor(cfg.ledgerColor("supp.dr", "#27AE60")));
        ledgerColorBal.setValue(hexToColor(cfg.ledgerColor("bal",     "#2980B9")));
    }

    /** Build one GridPane per section: customer, supplier, short-term. */
    private void buildLedgerGrids() {
        // Both the container and the map are cleared first, so calling this again rebuilds the
        // grids without leaving stale fields behind.
        ledgerFieldsContainer.getChildren().clear();
        ledgerFields.clear();
        I18n i18n = I18n.getInstance();

        // Section definitions: [sectionTitleKey, sectionTitleFallback, rows]
        Object[][] sections = {
            {"admin.ledger.section.customer", "Customer Khata",
             new LedgerRow[]{
                 new LedgerRow("cust.dr",  "admin.ledger.custDr",  "Debit (DR)"),
                 new LedgerRow("cust.cr",  "admin.ledger.custCr",  "Credit (CR)")}},
            {"admin.ledger.section.supplier", "Supplier Khata",
             new LedgerRow[]{
                 new LedgerRow("supp.cr",  "admin.ledger.suppCr",  "Credit (CR)"),
                 new LedgerRow("supp.dr",  "admin.ledger.suppDr",  "Debit (DR)")}},
            {"admin.ledger.section.terms", "Short Terms",
             new LedgerRow[]{
                 new LedgerRow("term.dr",  "admin.ledger.termDr",  "DR Term"),
                 new LedgerRow("term.cr",  "admin.ledger.termCr",  "CR Term"),
                 new LedgerRow("term.bal", "admin.ledger.termBal", "Balance")}},
        };

        // Each section entry holds a title key, a fallback title and a LedgerRow array, in that
        // order. The casts below rely on that layout.
        for (Object[] sec : sections) {
            String title = i18n.get((String) sec[0], (String) sec[1]);
            LedgerRow[] rows = (LedgerRow[]) sec[2];

            Label header = new Label(title);
            header.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#2c3e50;");
            header.setPadding(new Insets(6, 0, 0, 0));

            GridPane grid = new GridPane();
            grid.setHgap(10);
            grid.setVgap(8);

            // Column 0 — row label (minimum width, right-aligned)
            ColumnConstraints labelCol = new ColumnConstraints();
            labelCol.setMinWidth(100); labelCol.setHalignment(HPos.RIGHT);
            grid.getColumnConstraints().add(labelCol);
            // Columns 1-3 — one per language (equal-width, fill available space)
            for (int c = 0; c < 3; c++) {
                ColumnConstraints cc = new ColumnConstraints();
                cc.setHgrow(Priority.ALWAYS); cc.setPrefWidth(180);
                grid.getColumnConstraints().add(cc);
            }

            // Header row — language names above each column
            for (int c = 0; c < 3; c++) {
                Label lh = new Label(LANG_HEADERS[c]);
                lh.setStyle("-fx-font-weight:bold;-fx-font-size:12px;-fx-text-fill:#555;");
                // The language headers sit in row 0 starting at column 1, leaving column 0 for the
                // row labels.
                GridPane.setColumnIndex(lh, c + 1); GridPane.setRowIndex(lh, 0);
                GridPane.setHalignment(lh, HPos.CENTER);
                grid.getChildren().add(lh);
            }

            // Data rows
            for (int r = 0; r < rows.length; r++) {
                LedgerRow row = rows[r];
                // Data rows start at 1 because row 0 holds the language headers. For example, the
                // third short-term row, r = 2, goes in grid row 3.
                int gridRow = r + 1;

                Label rowLabel = new Label(i18n.get(row.labelKey(), row.labelFallback()) + ":");
                rowLabel.getStyleClass().add("form-label");
                GridPane.setColumnIndex(rowLabel, 0); GridPane.setRowIndex(rowLabel, gridRow);
                grid.getChildren().add(rowLabel);

                for (int c = 0; c < 3; c++) {
                    TextField tf = new TextField();
                    tf.getStyleClass().add("form-field");
                    tf.setPrefWidth(160);
                    GridPane.setColumnIndex(tf, c + 1); GridPane.setRowIndex(tf, gridRow);
                    grid.getChildren().add(tf);
                    // Config key: prefix.lang
                    String configKey = row.configPrefix() + "." + LANGS[c];
                    ledgerFields.put(configKey, tf);
                }
            }

            ledgerFieldsContainer.getChildren().addAll(header, grid);
        }
    }

    private void loadLedgerLabels() {
        AppConfig cfg = AppConfig.getInstance();
        for (java.util.Map.Entry<String, TextField> e : ledgerFields.entrySet()) {
            String configKey = e.getKey();
            // Short-term keys stored as ledger.term.dr etc.; others as ledger.cust.dr etc.
            String propKey = configKey.startsWith("term.") ? "ledger." + configKey
                                                           : "ledger." + configKey;
            // A missing setting leaves the field empty rather than showing a default label.
            e.getValue().setText(cfg.get(propKey, ""));
        }
    }

    @FXML private void saveLedgerLabels() {
        AppConfig cfg = AppConfig.getInstance();
        for (java.util.Map.Entry<String, TextField> e : ledgerFields.entrySet()) {
            // Every field is written with the "ledger." prefix, matching the keys read in
            // loadLedgerLabels. Trimmed empty text is stored as an empty string.
            cfg.set("ledger." + e.getKey(), e.getValue().getText().trim());
        }
        // Save ledger text colours
        cfg.set("ledger.color.dr",      colorToHex(ledgerColorDr.getValue()));
        cfg.set("ledger.color.cr",      colorToHex(ledgerColorCr.getValue()));
        cfg.set("ledger.color.supp.cr", colorToHex(ledgerColorSuppCr.getValue()));
        cfg.set("ledger.color.supp.dr", colorToHex(ledgerColorSuppDr.getValue()));
        cfg.set("ledger.color.bal",     colorToHex(ledgerColorBal.getValue()));
        // Nothing is persisted until save() runs. The set calls above only stage the values.
        cfg.save();
        // Other screens read these values when they load, so already-open views keep the old
        // labels and colours.
        ledgerSaved.setText("Ledger labels saved. Changes will apply on next screen load.");
        ledgerSaved.setStyle("-fx-text-fill:#27ae60;");
    }

}
