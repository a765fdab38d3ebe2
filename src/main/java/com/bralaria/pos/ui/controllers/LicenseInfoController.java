/*
 * Shows the current license's status, grouped shop id, expiry and machine id hash, colouring the
 * status label by severity. activate accepts a replacement key through the one-argument
 * activateKey, which takes no shop code. On success it reruns initialize so every label and the
 * status colour reflect the new license. On failure it shows the lockout message first, then the
 * shop-mismatch message, then a generic one.
 */
package com.bralaria.pos.ui.controllers;

import com.bralaria.pos.licensing.LicenseManager;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;

public class LicenseInfoController {

    @FXML private Label     lblStatus;
    @FXML private Label     lblShopId;
    @FXML private Label     lblExpiry;
    @FXML private Label     lblMachineId;
    @FXML private Label     activateStatus;
    @FXML private TextArea  newKeyField;

    @FXML
    public void initialize() {
        LicenseManager lm = LicenseManager.getInstance();
        lblStatus.setText(lm.getStatus().toString());
        lblShopId.setText(formatShopCode(lm.getShopId()));
        // A permanent license shows "Permanent" whatever the expiry date holds. Otherwise a
        // missing date shows "N/A".
        lblExpiry.setText(lm.isPermanent() ? "Permanent"
                : (lm.getExpiryDate() != null ? lm.getExpiryDate().toString() : "N/A"));
        lblMachineId.setText(lm.getMachineIdHash());

        // Color-code status
        String style = switch (lm.getStatus()) {
            // Green for VALID, orange for EXPIRING_SOON, red for grace period, expired and shop
            // mismatch, and plain grey for any other status.
            case VALID          -> "-fx-text-fill: #27AE60; -fx-font-weight: bold;";
            case EXPIRING_SOON  -> "-fx-text-fill: #E67E22; -fx-font-weight: bold;";
            case GRACE_PERIOD,
                 EXPIRED,
                 SHOP_MISMATCH  -> "-fx-text-fill: #e74c3c; -fx-font-weight: bold;";
            default             -> "-fx-text-fill: #7f8c8d;";
        };
        lblStatus.setStyle(style);
    }

    /**
     * Groups a 16-character id in fours, for example 0123456789ABCDEF becomes 0123-4567-89AB-CDEF.
     * Any other length is shown as it is, and null is shown as N/A.
     */
    private static String formatShopCode(String hex) {
        if (hex == null || hex.length() != 16) return hex == null ? "N/A" : hex;
        return hex.substring(0, 4)  + "-" +
               hex.substring(4, 8)  + "-" +
               hex.substring(8, 12) + "-" +
               hex.substring(12, 16);
    }

    @FXML
    private void activate() {
        // The key is trimmed, so whitespace-only input is rejected with the prompt below.
        String key = newKeyField.getText().trim();
        if (key.isEmpty()) {
            activateStatus.setText("Please enter a license key.");
            return;
        }
        LicenseManager lm = LicenseManager.getInstance();
        // Unlike the activation screen, no shop code is passed here.
        if (lm.activateKey(key)) {
            activateStatus.setStyle("-fx-text-fill:#27AE60;");
            activateStatus.setText("License activated successfully!");
            // Rereads everything from LicenseManager, including the status colour. The success
            // message set above stays in place.
            initialize(); // refresh display
        } else {
            activateStatus.setStyle("-fx-text-fill:#e74c3c;");
            // The label turns red before the failure message is chosen, so every failure message
            // shows in red.
            String lockMsg = lm.getLockoutMessage();
            if (lockMsg != null) {
                activateStatus.setText(lockMsg);
            } else if (lm.getStatus() == LicenseManager.LicenseStatus.SHOP_MISMATCH) {
                activateStatus.setText(lm.getShopMismatchMessage());
            } else {
                activateStatus.setText("Invalid license key. Please check and try again.");
            }
        }
    }
}
