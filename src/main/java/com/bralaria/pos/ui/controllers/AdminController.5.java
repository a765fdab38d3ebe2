package com.bralaria.pos.ui.controllers;

import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.i18n.I18n;
import com.bralaria.pos.model.Sale;
import com.bralaria.pos.model.SaleItem;
import com.bralaria.pos.print.PrintEngine;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

public class AdminController {

    // ── Print Settings ─────────────────────────────────────────────────
    @FXML private ComboBox<String> printerCombo;
    @FXML private ComboBox<String> paperWidthCombo;
    @FXML private CheckBox          autoPrintAfterSale;
    @FXML private Spinner<Integer>  printCopiesSpinner;
    @FXML private Label             printSaveStatus;
    @FXML private TextField         walkinLabelField;
    @FXML private TextArea          receiptFooterArea;

    // ── Print Calibration ──────────────────────────────────────────────
    @FXML private ComboBox<String>          calibrationPresetCombo;
    @FXML private Spinner<Double>           calibrationWidthSpinner;
    @FXML private ComboBox<String>          calibrationAlignCombo;
    @FXML private Spinner<Double>           calibrationLeftPadSpinner;
    @FXML private Spinner<Double>           calibrationRightPadSpinner;
    @FXML private WebView                   calibrationPreviewView;
    @FXML private Label                     calibrationStatus;

    private static final Map<String, double[]> CALIBRATION_PRESETS = new LinkedHashMap<>();

    private boolean calibrationSuppressListeners = false;

    private void setupCalibrationPanel() {
        // Returns early when the view has no calibration section, so the remaining fields are
        // assumed injected whenever the preset combo is.
        if (calibrationPresetCombo == null) return;

        AppConfig cfg = AppConfig.getInstance();

        // An empty or unparsable saved width falls back to the paper-size default, and the spinner
        // range of 20 to 200 mm holds it; values outside it are left to the value factory.
        double savedWidth = parseDoubleSafe(cfg.get("printer.body.width.mm",         ""), defaultBodyWidth());
        calibrationWidthSpinner.setValueFactory(
                new SpinnerValueFactory.DoubleSpinnerValueFactory(20, 200, savedWidth, 1));
        calibrationWidthSpinner.getValueFactory().setConverter(intLikeDoubleConverter());

        double savedPad     = parseDoubleSafe(cfg.get("printer.body.padding.left.mm",  "0"), 0);
        calibrationLeftPadSpinner.setValueFactory(
                new SpinnerValueFactory.DoubleSpinnerValueFactory(0, 30, savedPad,     1));
        calibrationLeftPadSpinner.getValueFactory().setConverter(intLikeDoubleConverter());

        double savedRightPad = parseDoubleSafe(cfg.get("printer.body.padding.right.mm", "0"), 0);
        calibrationRightPadSpinner.setValueFactory(
                new SpinnerValueFactory.DoubleSpinnerValueFactory(0, 30, savedRightPad, 1));
        calibrationRightPadSpinner.getValueFactory().setConverter(intLikeDoubleConverter());

        calibrationAlignCombo.getItems().setAll("Center", "Left", "Right");
        String savedAlign = cfg.get("printer.body.align", "center").trim().toLowerCase();
        calibrationAlignCombo.setValue(switch (savedAlign) {
            case "left"  -> "Left";
            case "right" -> "Right";
            default      -> "Center";
        });

        calibrationPresetCombo.getItems().setAll(CALIBRATION_PRESETS.keySet());
        calibrationPresetCombo.setValue("Custom");

        calibrationPresetCombo.valueProperty().addListener((obs, oldV, newV) -> {
            // Ignores changes made programmatically while the suppress flag is set, and the
            // "Custom" entry, which only marks hand-edited values and carries no numbers of its
            // own.
            if (calibrationSuppressListeners || newV == null || "Custom".equals(newV)) return;
            double[] v = CALIBRATION_PRESETS.get(newV);
            // A preset whose width is negative is treated as having no values to apply, so
            // selecting it leaves the spinners untouched.
            if (v == null || v[0] < 0) return;
            // Setting the spinners fires their listeners, which would flip the preset back to
            // "Custom"; the flag stops that, and finally clears it even if a setter throws. The
            // preview is refreshed once afterwards instead of once per spinner.
            calibrationSuppressListeners = true;
            try {
                calibrationWidthSpinner.getValueFactory() .setValue(v[0]);
                calibrationLeftPadSpinner.getValueFactory().setValue(v[1]);
                // Only this one preset label maps to left alignment; every other preset centres.
                // The right-padding spinner is not touched by presets.
                calibrationAlignCombo.setValue(newV.equals("80mm Asymmetric (72mm, left-aligned)") ? "Left" : "Center");
            } finally {
                calibrationSuppressListeners = false;
            }
            refreshCalibrationPreview();
        });

        // Shared by all four calibration inputs: any manual edit means the values no longer match
        // a preset, so the combo is moved to "Custom" before redrawing.
        Runnable refresh = () -> {
            if (calibrationSuppressListeners) return;
            calibrationPresetCombo.setValue("Custom");
            refreshCalibrationPreview();
        };
        calibrationWidthSpinner.valueProperty().addListener((obs, o, n) -> refresh.run());
        calibrationLeftPadSpinner.valueProperty().addListener((obs, o, n) -> refresh.run());
        calibrationRightPadSpinner.valueProperty().addListener((obs, o, n) -> refresh.run());
        calibrationAlignCombo.valueProperty().addListener((obs, o, n) -> refresh.run());

        // Initial render so the preview matches the loaded settings before any user change.
        refreshCalibrationPreview();
    }

    private static javafx.util.StringConverter<Double> intLikeDoubleConverter() {
        return new javafx.util.StringConverter<>() {
            @Override public String toString(Double v) {
                if (v == null) return "";
                // Whole numbers show without decimals and others with one decimal place, e.g. 64.0
                // shows as "64" and 64.5 as "64.5".
                return (v == Math.floor(v)) ? String.format("%.0f", v) : String.format("%.1f", v);
            }
            @Override public Double fromString(String s) {
                // Blank or unparsable text becomes 0.0 rather than an exception, so a cleared
                // field reads as zero and the value factory range then applies.
                if (s == null || s.isBlank()) return 0.0;
                try { return Double.parseDouble(s.trim()); }
                catch (NumberFormatException e) { return 0.0; }
            }
        };
    }

    /**
     * Catches any exception, not only number format errors, and returns the given default.
     */
    private static double parseDoubleSafe(String s, double def) {
        if (s == null || s.isBlank()) return def;
        try { return Double.parseDouble(s.trim()); }
        catch (Exception e) { return def; }
    }

    private double defaultBodyWidth() {
        String pw = AppConfig.getInstance().get("printer.paper.width", "80");
        // 58 mm paper gets a 46 mm body and anything else, including unknown values, gets 64 mm,
        // matching the 80 mm assumption used elsewhere.
        return "58".equals(pw) ? 46.0 : 64.0;
    }

    private void refreshCalibrationPreview() {
        if (calibrationPreviewView == null) return;
        AppConfig cfg      = AppConfig.getInstance();
        String prevW       = cfg.get("printer.body.width.mm",          "");
        String prevA       = cfg.get("printer.body.align",             "");
        String prevLP      = cfg.get("printer.body.padding.left.mm",   "");
        String prevRP      = cfg.get("printer.body.padding.right.mm",  "");
        // Preview works by writing the unsaved spinner values into the shared config, rendering,
        // then restoring the previous strings in finally, so nothing leaks into persisted settings
        // even if rendering throws. Restored values are the raw strings read here, so a key that
        // was absent comes back as an empty string rather than staying absent.
        try {
            applyCalibrationToConfig(cfg);
            String html = PrintEngine.buildReceiptHtmlForPreview(buildCalibrationStressSale());
            calibrationPreviewView.getEngine().loadContent(html);
        } finally {
            cfg.set("printer.body.width.mm",          prevW);
            cfg.set("printer.body.align",             prevA);
            cfg.set("printer.body.padding.left.mm",   prevLP);
            cfg.set("printer.body.padding.right.mm",  prevRP);
        }
    }

    private void applyCalibrationToConfig(AppConfig cfg) {
        Double w     = calibrationWidthSpinner.getValue();
        Double lp    = calibrationLeftPadSpinner.getValue();
        Double rp    = calibrationRightPadSpinner.getValue();
        String alignLabel = calibrationAlignCombo.getValue();
        // Stored lowercase so it matches the lowercase values read back in setup, e.g. "Left" is
        // stored as "left".
        String align = alignLabel == null ? "center" : alignLabel.toLowerCase();

        // A null width is stored as empty so readers fall back to the paper-size default; null
        // paddings become "0".
        cfg.set("printer.body.width.mm",          w  == null ? "" : String.valueOf(w));
        cfg.set("printer.body.align",             align);
        cfg.set("printer.body.padding.left.mm",   lp == null ? "0" : String.valueOf(lp));
        cfg.set("printer.body.padding.right.mm",  rp == null ? "0" : String.valueOf(rp));
    }

    /**
     * Deliberately oversized values and a long item name so the preview and test print show
     * whether the widest amounts clip at the right edge.
     */
    private Sale buildCalibrationStressSale() {
        Sale s = new Sale();
        s.setSaleNumber("CALIB-9999999");
        s.setSaleDate(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        s.setGrandTotal(9999999.00);
        s.setPaymentMethod("CASH");
        s.setAmountPaid(9999999.00);
        s.setChangeReturned(0.0);
        s.setStatus("COMPLETED");

        SaleItem item = new SaleItem();
        item.setProductName("Calibration Stress Test Item Name");
        item.setUnit("pkt");
        item.setQty(99.0);
        item.setUnitPrice(101010.00);
        item.setSubtotal(9999999.00);
        s.setItems(List.of(item));
        return s;
    }

    @FXML private void calibrationTestPrint() {
        String printerName = printerCombo.getValue();
        if (printerName == null || printerName.isBlank()) {
            calibrationStatus.setText(I18n.getInstance().get("admin.print.selectPrinter", "Please select a printer first."));
            calibrationStatus.setStyle("-fx-text-fill:#e74c3c;-fx-font-size:12px;");
            return;
        }

        AppConfig cfg = AppConfig.getInstance();
        String prevW  = cfg.get("printer.body.width.mm", "");
        String prevA  = cfg.get("printer.body.align", "");
        String prevLP = cfg.get("printer.body.padding.left.mm", "");
        String prevRP = cfg.get("printer.body.padding.right.mm", "");
        // Same write-then-restore pattern as the preview: the print engine reads body width, align
        // and padding from config, so the candidate values must be in config during the call and
        // removed afterwards. Nothing here calls save, so the test print never persists
        // calibration.
        try {
            applyCalibrationToConfig(cfg);
            // Physical paper width for the print call comes from the saved paper setting, not from
            // the calibrated body width.
            double widthMM = "58".equals(cfg.get("printer.paper.width", "80")) ? 58 : 80;
            PrintEngine.silentPrintReceipt(buildCalibrationStressSale(), printerName, 1, widthMM);
            calibrationStatus.setText(I18n.getInstance().get("admin.calibration.testSent", "Calibration test sent — check if values clip on the right edge."));
            calibrationStatus.setStyle("-fx-text-fill:#27ae60;-fx-font-size:12px;");
        } finally {
            cfg.set("printer.body.width.mm",         prevW);
            cfg.set("printer.body.align",            prevA);
            cfg.set("printer.body.padding.left.mm",  prevLP);
            cfg.set("printer.body.padding.right.mm", prevRP);
        }
    }

    @FXML private void calibrationSave() {
        AppConfig cfg = AppConfig.getInstance();
        applyCalibrationToConfig(cfg);
        cfg.save();
        calibrationStatus.setText(I18n.getInstance().get("admin.calibration.saved", "Calibration saved. All thermal prints will use these settings."));
        calibrationStatus.setStyle("-fx-text-fill:#27ae60;-fx-font-size:12px;");
    }

    @FXML private void calibrationReset() {
        // Suppressed so the resets below do not switch the preset combo to "Custom" or redraw
        // several times; the combo is then set directly to the conservative preset label.
        calibrationSuppressListeners = true;
        try {
            calibrationWidthSpinner  .getValueFactory().setValue(defaultBodyWidth());
            calibrationLeftPadSpinner .getValueFactory().setValue(0.0);
            calibrationRightPadSpinner.getValueFactory().setValue(0.0);
            calibrationAlignCombo.setValue("Center");
            calibrationPresetCombo.setValue("80mm Conservative (64mm, centered)");
        } finally {
            calibrationSuppressListeners = false;
        }
        refreshCalibrationPreview();
        calibrationStatus.setText(I18n.getInstance().get("admin.calibration.resetStatus", "Reset to defaults. Click Save & Apply to persist."));
        calibrationStatus.setStyle("-fx-text-fill:#7f8c8d;-fx-font-size:12px;");
    }

    // ── Label Printer (barcode labels) ─────────────────────────────────
    @FXML private javafx.scene.layout.VBox labelPrinterCard;
    @FXML private ComboBox<String>        labelPrinterCombo;
    @FXML private Spinner<Integer>        labelCopiesSpinner;
    @FXML private Label                   labelPrinterSaveStatus;

    private void setupLabelPrinterCard() {
        if (labelPrinterCard == null) return;

        AppConfig cfg = AppConfig.getInstance();
        // Only the exact string "true" enables the card; hidden cards are also unmanaged so they
        // take no layout space.
        boolean barcodeEnabled = "true".equals(cfg.get("feature.barcode.enabled", "false"));
        labelPrinterCard.setVisible(barcodeEnabled);
        labelPrinterCard.setManaged(barcodeEnabled);

        if (!barcodeEnabled) return;

        labelPrinterCombo.getItems().clear();
        for (javafx.print.Printer p : javafx.print.Printer.getAllPrinters()) {
            labelPrinterCombo.getItems().add(p.getName());
        }
        if (labelPrinterCombo.getItems().isEmpty()) {
            labelPrinterCombo.setPromptText("No printers found");
        }

        String saved = cfg.get("printer.label.name", "");
        // A saved name is shown even if that printer is no longer in the list just built.
        if (!saved.isEmpty()) labelPrinterCombo.setValue(saved);

        int copies;
        try { copies = Integer.parseInt(cfg.get("printer.label.copies", "1")); }
        catch (Exception e) { copies = 1; }
        // Clamps the saved copy count to the spinner range of 1 to 10, and an unparsable value
        // becomes 1.
        copies = Math.max(1, Math.min(10, copies));
        labelCopiesSpinner.setValueFactory(
                new javafx.scene.control.SpinnerValueFactory.IntegerSpinnerValueFactory(1, 10, copies));
    }

    @FXML private void saveLabelPrinterSettings() {
        AppConfig cfg = AppConfig.getInstance();
        String name = labelPrinterCombo.getValue();
        // An empty name means no label printer is chosen, which clearing relies on to fall back to
        // the system dialog.
        cfg.set("printer.label.name",   name != null ? name : "");
        cfg.set("printer.label.copies", String.valueOf(labelCopiesSpinner.getValue()));
        cfg.save();
        labelPrinterSaveStatus.setText(I18n.getInstance().get("admin.print.saved", "Print settings saved."));
        labelPrinterSaveStatus.setStyle("-fx-text-fill:#27ae60;-fx-font-size:12px;");
    }

    @FXML private void clearLabelPrinter() {
        labelPrinterCombo.setValue(null);
        AppConfig cfg = AppConfig.getInstance();
        cfg.set("printer.label.name", "");
        cfg.save();
        labelPrinterSaveStatus.setText(I18n.getInstance().get("admin.label.cleared", "Label printer cleared — OS print dialog will be used."));
        labelPrinterSaveStatus.setStyle("-fx-text-fill:#7f8c8d;-fx-font-size:12px;");
    }

    @FXML private void testLabelPrint() {
        String printerName = labelPrinterCombo.getValue();
        if (printerName == null || printerName.isBlank()) {
            labelPrinterSaveStatus.setText(I18n.getInstance().get("admin.print.selectPrinter", "Please select a printer first."));
            labelPrinterSaveStatus.setStyle("-fx-text-fill:#e74c3c;-fx-font-size:12px;");
            return;
        }
        // Print a test barcode label
        String code     = "TEST-12345";
        String dataUrl  = com.bralaria.pos.util.BarcodeGenerator.toDataUrl(code, 2, 60, false);
        AppConfig cfg   = AppConfig.getInstance();
        boolean showShopName = "true".equals(cfg.get("feature.barcode.label.show.shopname", "true"));
        String  labelShopName = cfg.get("feature.barcode.label.shopname", "");
        // A blank label-specific shop name falls back to the general shop name.
        String  shopName = (labelShopName != null && !labelShopName.isBlank())
                ? labelShopName.trim() : cfg.getShopName();
        StringBuilder inner = new StringBuilder();
        inner.append("<div class=\"label\">");
        if (showShopName && shopName != null && !shopName.isBlank()) {
            // The shop name is user-entered and placed into HTML, so it is escaped; the fixed test
            // code needs no escaping.
            inner.append("<div class=\"shop\">").append(escHtmlBasic(shopName)).append("</div>");
        }
        inner.append("<div class=\"name\">Test Product</div>")
             .append("<img src=\"").append(dataUrl).append("\" alt=\"barcode\"/>")
             .append("<div class=\"meta\">").append(code).append("</div></div>");
        String presetId = cfg.get("feature.barcode.label.size", "A4_50x30");
        com.bralaria.pos.util.BarcodeLabelLayout.LabelPreset preset =
                com.bralaria.pos.util.BarcodeLabelLayout.findById(presetId);
        String html = com.bralaria.pos.util.BarcodeLabelLayout.buildPage(preset, inner.toString());
        // The owner window is only available once the combo is attached to a scene; otherwise null
        // is passed.
        Stage owner = labelPrinterCombo.getScene() != null
                ? (Stage) labelPrinterCombo.getScene().getWindow() : null;
        PrintEngine.silentPrintBarcodeLabels(html, printerName, owner);
        labelPrinterSaveStatus.setText(I18n.getInstance().get("admin.print.testSent", "Test print sent to {0}").replace("{0}", printerName));
        labelPrinterSaveStatus.setStyle("-fx-text-fill:#27ae60;-fx-font-size:12px;");
    }
    private static String escHtmlBasic(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ── Print Settings Handlers ────────────────────────────────────────

    @FXML
    private void refreshPrinters() {
        if (printerCombo == null) return;
        printerCombo.getItems().clear();
        for (javafx.print.Printer p : javafx.print.Printer.getAllPrinters()) {
            printerCombo.getItems().add(p.getName());
        }
        if (printerCombo.getItems().isEmpty()) {
            printerCombo.setPromptText("No printers found");
        }
    }

    @FXML
    private void savePrintSettings() {
        AppConfig cfg = AppConfig.getInstance();
        cfg.set("printer.default.name",    printerCombo.getValue() != null ? printerCombo.getValue() : "");
        // Any selection not starting with "58", including none, is stored as 80.
        cfg.set("printer.paper.width",     paperWidthCombo.getValue() != null && paperWidthCombo.getValue().startsWith("58") ? "58" : "80");
        cfg.set("printer.auto.after.sale", autoPrintAfterSale.isSelected() ? "true" : "false");
        cfg.set("printer.copies",          String.valueOf(printCopiesSpinner.getValue()));
        String footer = receiptFooterArea.getText();
        cfg.set("printer.receipt.footer",  footer != null ? footer.trim() : "");
        if (walkinLabelField != null) {
            String wl = walkinLabelField.getText();
            // A blank entry is stored as "Walk-in" rather than empty; the field may be absent from
            // the view, in which case the setting is left unchanged.
            cfg.set("pos.walkin.label", (wl != null && !wl.isBlank()) ? wl.trim() : "Walk-in");
        }
        cfg.save();
        printSaveStatus.setText(I18n.getInstance().get("admin.print.saved", "Print settings saved."));
        printSaveStatus.setStyle("-fx-text-fill:#27ae60;-fx-font-size:12px;");
    }

    @FXML
    private void testPrint() {
        String printerName = printerCombo.getValue();
        if (printerName == null || printerName.isBlank()) {
            printSaveStatus.setText(I18n.getInstance().get("admin.print.selectPrinter", "Please select a printer first."));
            printSaveStatus.setStyle("-fx-text-fill:#e74c3c;-fx-font-size:12px;");
            return;
        }
        // Build a minimal test sale
        Sale testSale = new Sale();
        testSale.setSaleNumber("TEST-001");
        testSale.setSaleDate(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        testSale.setGrandTotal(1250.00);
        testSale.setPaymentMethod("CASH");
        testSale.setAmountPaid(1500.00);
        testSale.setChangeReturned(250.00);
        testSale.setStatus("COMPLETED");
        SaleItem item = new SaleItem();
        item.setProductName("Test Product");
        item.setUnit("Kg");
        item.setQty(2.0);
        item.setUnitPrice(625.00);
        item.setSubtotal(1250.00);
        testSale.setItems(java.util.List.of(item));

        // Uses the saved paper width, not the unsaved combo selection, so a changed width must be
        // saved before it affects this test.
        double widthMM = "58".equals(AppConfig.getInstance().get("printer.paper.width", "80")) ? 58 : 80;
        PrintEngine.silentPrintReceipt(testSale, printerName, 1, widthMM);
        printSaveStatus.setText(I18n.getInstance().get("admin.print.testSent", "Test print sent to {0}").replace("{0}", printerName));
        printSaveStatus.setStyle("-fx-text-fill:#27ae60;-fx-font-size:12px;");
    }

}
