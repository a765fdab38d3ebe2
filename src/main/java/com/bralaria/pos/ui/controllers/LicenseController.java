/*
 * Backs the activation screen. On load it shows the machine id hash, pre-fills a shop code already
 * verified on this machine and loads a logo. activate requires both a shop code and a key, then
 * calls LicenseManager.activateKey(key, shopCode). On success it navigates to the login screen; on
 * failure it shows the most specific message available, checking a lockout first, then the two
 * mismatch statuses, then a generic one.
 */
package com.bralaria.pos.ui.controllers;

import com.bralaria.pos.app.MainApp;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.licensing.LicenseManager;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class LicenseController {

    @FXML private Label   activationRequiredLabel;
    @FXML private Label   lblEnterKey;
    @FXML private Label   lblShopCode;
    @FXML private Label   lblMachineId;
    @FXML private Label   lblContactVendor;
    @FXML private Label   errorLabel;
    @FXML private TextField shopCodeField;
    @FXML private TextArea  licenseKeyField;
    @FXML private Button    btnActivate;
    @FXML private ImageView appLogo;

    @FXML
    public void initialize() {
        LicenseManager lm = LicenseManager.getInstance();
        // The hash is shown so the user can quote it when requesting a key.
        lblMachineId.setText("Your Machine ID: " + lm.getMachineIdHash());
        // Pre-fill shop code if already verified on this machine
        String existingCode = AppConfig.getInstance().getMysqlShopCode();
        // isBlank is called on the stored code, so this expects getMysqlShopCode to return a
        // non-null string. Only a verified, non-blank code is pre-filled.
        if (AppConfig.getInstance().isMysqlShopCodeVerified() && !existingCode.isBlank()) {
            shopCodeField.setText(existingCode);
        }
        loadLogo();
    }

    /**
     * A logo.png under the app data assets folder takes precedence over the bundled default. Any
     * exception leaves the image view as it was.
     */
    private void loadLogo() {
        try {
            Path userLogo = AppConfig.getInstance().getAppDataPath()
                    .resolve("assets").resolve("logo.png");
            if (Files.exists(userLogo)) {
                appLogo.setImage(new Image(userLogo.toUri().toString()));
                return;
            }
            InputStream is = getClass().getResourceAsStream("/images/logo_default.png");
            if (is != null) appLogo.setImage(new Image(is));
        } catch (Exception ignored) {}
    }

    @FXML
    private void activate() {
        // Both inputs are trimmed, so a field holding only spaces counts as empty. The shop code
        // is checked before the key.
        String shopCode = shopCodeField.getText().trim();
        String key      = licenseKeyField.getText().trim();

        if (shopCode.isEmpty()) {
            errorLabel.setText("Please enter your Shop Code (e.g. LRK00001).");
            return;
        }
        if (key.isEmpty()) {
            errorLabel.setText("Please enter a license key.");
            return;
        }

        LicenseManager lm = LicenseManager.getInstance();
        // navigateTo replaces the current screen, so nothing else runs here after a successful
        // activation.
        if (lm.activateKey(key, shopCode)) {
            MainApp.navigateTo("Login.fxml");
        } else {
            // A lockout message, when present, overrides whatever status the failed attempt left
            // behind.
            String lockMsg = lm.getLockoutMessage();
            var st = lm.getStatus();
            if (lockMsg != null) {
                errorLabel.setText(lockMsg);
            } else if (st == LicenseManager.LicenseStatus.SHOP_CODE_MISMATCH) {
                // A shop-code mismatch and a shop mismatch are separate statuses, each with its
                // own message from LicenseManager.
                errorLabel.setText(lm.getShopCodeMismatchMessage());
            } else if (st == LicenseManager.LicenseStatus.SHOP_MISMATCH) {
                errorLabel.setText(lm.getShopMismatchMessage());
            } else {
                errorLabel.setText("Invalid license key. Please check the key and try again.");
            }
        }
    }
}
