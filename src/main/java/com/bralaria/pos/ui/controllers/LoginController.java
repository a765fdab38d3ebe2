/*
 * Drives the login screen of a JavaFX point-of-sale app. `initialize` fills the labels from config
 * and translations, sets up the show/hide password toggle and shows a license warning when needed.
 * `login` checks credentials through `UserService`, stores the user in `SessionManager` and
 * switches to the main layout. `forgotPassword` asks for an email, looks up the account and checks
 * SMTP on the FX thread, then resets and mails a new password on a background thread. Results come
 * back to the UI through `Platform.runLater`.
 */
package com.bralaria.pos.ui.controllers;

import com.bralaria.pos.app.MainApp;
import com.bralaria.pos.app.SessionManager;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.email.EmailService;
import com.bralaria.pos.i18n.I18n;
import com.bralaria.pos.licensing.LicenseManager;
import com.bralaria.pos.model.User;
import com.bralaria.pos.service.UserService;
import com.bralaria.pos.util.IconHelper;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class LoginController {
    private static final Logger LOG = Logger.getLogger(LoginController.class.getName());

    @FXML private ImageView logoImage;
    @FXML private Label appNameLabel;
    @FXML private Label shopNameLabel;
    @FXML private Label errorLabel;
    @FXML private Label footerLabel;
    @FXML private Label licenseWarning;
    @FXML private Label lblUsername;
    @FXML private Label lblPassword;
    @FXML private TextField usernameField;
    @FXML private PasswordField passwordField;
    @FXML private Button btnLogin;
    @FXML private Hyperlink forgotPasswordLink;
    /**
     * Plain-text twin of `passwordField`; `togglePasswordVisibility` swaps which of the two is
     * visible and managed.
     */
    @FXML private TextField passwordVisibleField;
    @FXML private Button togglePasswordBtn;

    /**
     * Tracks which password field is shown; false matches the masked field being the one visible
     * at start.
     */
    private boolean passwordVisible = false;

    /**
     * One `UserService` per controller, used for authentication and for every step of the reset
     * flow.
     */
    private final UserService userService = new UserService();

    @FXML
    public void initialize() {
        AppConfig cfg = AppConfig.getInstance();
        appNameLabel.setText(cfg.getAppName());
        loadBrand(cfg);
        applyI18n();
        // Registering `applyI18n` as a listener relabels the controls whenever the language
        // changes, not only at startup.
        I18n.getInstance().addChangeListener(this::applyI18n);
        // The starting icon is the same path and colour the hidden branch of
        // `togglePasswordVisibility` sets, so the two must change together.
        togglePasswordBtn.setGraphic(IconHelper.icon(
            "M12 7c2.8 0 5 2.2 5 5 0 .6-.1 1.3-.4 1.8l2.9 2.9c1.5-1.3 2.7-3 3.4-4.7-1.7-4.4-6-7.5-11-7.5-1.4 0-2.7.3-4 .7l2.2 2.2c.5-.3 1.2-.4 1.9-.4zM2 4.3l2.3 2.3.4.4C3.2 8.3 2 10 1 12c1.7 4.4 6 7.5 11 7.5 1.6 0 3-.3 4.4-.8l.4.4 2.9 2.9 1.3-1.3L3.3 3 2 4.3zm5.5 5.5l1.6 1.6c0 .2-.1.4-.1.6 0 1.7 1.3 3 3 3 .2 0 .4 0 .6-.1l1.6 1.6c-.7.3-1.4.5-2.2.5-2.8 0-5-2.2-5-5 0-.8.2-1.5.5-2.2zm4.3-.8l3.1 3.1V12c0-1.7-1.3-3-3-3h-.1z", 14, "#95a5a6"));
        // The bidirectional binding keeps both fields holding the same text, so `login` can read
        // only `passwordField` even when the user typed into the visible field.
        passwordVisibleField.textProperty().bindBidirectional(passwordField.textProperty());

        // Show license expiry warning
        LicenseManager lm = LicenseManager.getInstance();
        if (lm.isExpiringSoon() || lm.isInGracePeriod()) {
            long days = lm.daysUntilExpiry();
            // The grace-period text wins even when the license is also expiring soon. Example: not
            // in grace and `daysUntilExpiry` of 3 gives "License expires in 3 day(s). Contact
            // vendor to renew."
            String msg = lm.isInGracePeriod()
                ? "License EXPIRED — grace period: contact vendor immediately."
                : "License expires in " + days + " day(s). Contact vendor to renew.";
            licenseWarning.setText(msg);
            licenseWarning.setVisible(true);
            // Setting managed as well as visible makes the label take layout space instead of only
            // being drawn.
            licenseWarning.setManaged(true);
        }
    }

    /**
     * Each lookup passes an English text beside the key; this runs once from `initialize` and
     * again on every language change.
     */
    private void applyI18n() {
        I18n i18n = I18n.getInstance();
        lblUsername.setText(i18n.get("login.username", "Username"));
        lblPassword.setText(i18n.get("login.password", "Password"));
        btnLogin.setText(i18n.get("login.signin", "Sign In"));
        forgotPasswordLink.setText(i18n.get("login.forgot", "Forgot Password?"));
    }

    @FXML
    private void login() {
        // The username is trimmed but the password is not, so leading or trailing spaces in a
        // password count.
        String username = usernameField.getText().trim();
        String password = passwordField.getText();

        // Because the check uses the trimmed name, a username of only spaces is rejected here
        // before any lookup.
        if (username.isEmpty() || password.isEmpty()) {
            errorLabel.setText(I18n.getInstance().get("login.empty", "Please enter username and password."));
            return;
        }

        User user = userService.authenticate(username, password);
        // A null from `authenticate` is the only failure signal handled; the user stays on this
        // screen.
        if (user == null) {
            errorLabel.setText(I18n.getInstance().get("login.invalid", "Invalid username or password."));
            // Clearing `passwordField` also empties the visible field through the binding.
            passwordField.clear();
            LOG.warning("LOGIN FAILED — invalid credentials for username: '" + username + "'");
            return;
        }

        // The session user is set before navigation so the main layout can read it when it loads.
        SessionManager.getInstance().setCurrentUser(user);
        LOG.info("LOGIN SUCCESS — user: '" + username + "'  role: " + user.getRole() + "  name: " + user.getFullName());
        MainApp.navigateTo("MainLayout.fxml");
    }

    @FXML
    private void togglePasswordVisibility() {
        passwordVisible = !passwordVisible;
        if (passwordVisible) {
            passwordVisibleField.setVisible(true);
            passwordVisibleField.setManaged(true);
            passwordField.setVisible(false);
            passwordField.setManaged(false);
            togglePasswordBtn.setGraphic(IconHelper.icon(
                "M12 4.5C7 4.5 2.7 7.6 1 12c1.7 4.4 6 7.5 11 7.5s9.3-3.1 11-7.5c-1.7-4.4-6-7.5-11-7.5zM12 17c-2.8 0-5-2.2-5-5s2.2-5 5-5 5 2.2 5 5-2.2 5-5 5zm0-8c-1.7 0-3 1.3-3 3s1.3 3 3 3 3-1.3 3-3-1.3-3-3-3z", 14, "#3498db"));
            // Focus moves to the field now shown so the user can keep typing without clicking.
            passwordVisibleField.requestFocus();
        } else {
            passwordField.setVisible(true);
            passwordField.setManaged(true);
            passwordVisibleField.setVisible(false);
            passwordVisibleField.setManaged(false);
            togglePasswordBtn.setGraphic(IconHelper.icon(
                "M12 7c2.8 0 5 2.2 5 5 0 .6-.1 1.3-.4 1.8l2.9 2.9c1.5-1.3 2.7-3 3.4-4.7-1.7-4.4-6-7.5-11-7.5-1.4 0-2.7.3-4 .7l2.2 2.2c.5-.3 1.2-.4 1.9-.4zM2 4.3l2.3 2.3.4.4C3.2 8.3 2 10 1 12c1.7 4.4 6 7.5 11 7.5 1.6 0 3-.3 4.4-.8l.4.4 2.9 2.9 1.3-1.3L3.3 3 2 4.3zm5.5 5.5l1.6 1.6c0 .2-.1.4-.1.6 0 1.7 1.3 3 3 3 .2 0 .4 0 .6-.1l1.6 1.6c-.7.3-1.4.5-2.2.5-2.8 0-5-2.2-5-5 0-.8.2-1.5.5-2.2zm4.3-.8l3.1 3.1V12c0-1.7-1.3-3-3-3h-.1z", 14, "#95a5a6"));
            passwordField.requestFocus();
        }
    }

    @FXML
    private void forgotPassword() {
        I18n i18n = I18n.getInstance();

        // Step 1: Ask for email
        TextInputDialog emailDialog = new TextInputDialog();
        emailDialog.setTitle(i18n.get("login.forgot.title", "Forgot Password"));
        emailDialog.setHeaderText(null);
        emailDialog.setContentText(i18n.get("login.forgot.email", "Enter your registered email address:"));

        Optional<String> result = emailDialog.showAndWait();
        // Cancelling gives an empty `Optional`, and blank input is treated the same way: the
        // method returns with no message.
        if (result.isEmpty() || result.get().isBlank()) return;

        String email = result.get().trim();

        // Step 2: Check if email exists
        User user = userService.findByEmail(email);
        if (user == null) {
            LOG.warning("Forgot password — no user found for email: " + email);
            new Alert(Alert.AlertType.ERROR,
                i18n.get("login.forgot.noEmail", "No account found with this email address.")).showAndWait();
            return;
        }

        // Step 3: Check SMTP
        if (!EmailService.getInstance().isSmtpConfigured()) {
            new Alert(Alert.AlertType.ERROR,
                i18n.get("login.forgot.smtpError",
                    "SMTP email server is not configured on this machine.\n\n" +
                    "To enable password reset:\n" +
                    "1. Login as Admin\n" +
                    "2. Press Cmd+Shift+Option+E (Mac) or Ctrl+Shift+Alt+E (Windows)\n" +
                    "3. Configure Gmail SMTP settings\n\n" +
                    "Or contact your administrator to reset your password manually.")).showAndWait();
            return;
        }

        // Step 4: Generate new password and send
        forgotPasswordLink.setDisable(true);
        errorLabel.setText(i18n.get("login.forgot.sending", "Sending password reset email..."));

        // Database and mail work run off the FX thread so the window stays responsive. Every
        // control update is wrapped in `Platform.runLater` because JavaFX controls may only be
        // touched on that thread.
        Thread thread = new Thread(() -> {
            // The old password is put back when the new one cannot be sent, so the user keeps access.
            String oldHash = userService.findPasswordHash(user.getId());
            try {
                String newPassword = userService.resetPassword(email);
                // A null new password is shown to the user as a missing account.
                if (newPassword == null) {
                    Platform.runLater(() -> {
                        errorLabel.setText("");
                        forgotPasswordLink.setDisable(false);
                        new Alert(Alert.AlertType.ERROR,
                            i18n.get("login.forgot.noEmail", "No account found with this email address.")).showAndWait();
                    });
                    return;
                }

                String shopName = AppConfig.getInstance().getShopName();
                // Example: shop name "Corner Mart" gives "Corner Mart — Password Reset"; a null or
                // blank name gives just "Password Reset".
                String subject = (shopName != null && !shopName.isBlank() ? shopName + " — " : "") + "Password Reset";
                String html = "<div style='font-family:Arial,sans-serif;padding:20px;'>" +
                    "<h2>Password Reset</h2>" +
                    "<p>Your new password is: <b style='font-size:16px;'>" + newPassword + "</b></p>" +
                    "<p>Please change your password after logging in.</p>" +
                    "<p style='color:#888;font-size:12px;'>— " + AppConfig.getInstance().getAppName() + "</p>" +
                    "</div>";

                // If this call throws, control jumps to the catch block and the success alert is
                // never shown.
                EmailService.getInstance().sendDirectEmail(email, subject, html);

                Platform.runLater(() -> {
                    errorLabel.setText("");
                    forgotPasswordLink.setDisable(false);
                    new Alert(Alert.AlertType.INFORMATION,
                        i18n.get("login.forgot.success", "A new password has been sent to your email.")).showAndWait();
                });
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Failed to send password reset email", e);
                // The old hash is restored only when one was read earlier; this call runs on the
                // background thread.
                if (oldHash != null) userService.restorePasswordHash(user.getId(), oldHash);
                Platform.runLater(() -> {
                    errorLabel.setText("");
                    forgotPasswordLink.setDisable(false);
                    new Alert(Alert.AlertType.ERROR,
                        "Failed to send email: " + e.getMessage()).showAndWait();
                });
            }
        }, "password-reset");
        // Daemon status keeps a pending reset from holding the JVM open when the app closes.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Prefers `logo.png` in the app data `assets` folder. Otherwise it shows the shop name, if
     * set, plus the bundled login image. Any exception is logged at FINE and the screen keeps its
     * FXML defaults.
     */
    private void loadBrand(AppConfig cfg) {
        try {
            Path logoPath = cfg.getAppDataPath().resolve("assets").resolve("logo.png");
            if (Files.exists(logoPath)) {
                Image img = new Image(logoPath.toUri().toString());
                // `isError` is true when the file cannot be decoded; that case falls through to
                // the default branding.
                if (img != null && !img.isError()) {
                    logoImage.setImage(img);
                    logoImage.setSmooth(true);
                    logoImage.setCache(true);
                    logoImage.setVisible(true);
                    logoImage.setManaged(true);
                    // Detect logo orientation: compare width vs height
                    double w = img.getWidth(), h = img.getHeight();
                    // `Math.max` keeps a zero height from dividing by zero. Example: 800×400 gives
                    // 2.0 (wide, fit 380×180), 300×300 gives 1.0 (medium, 300×180), and 200×400
                    // gives 0.5 (tall, 240×180).
                    double ratio = w / Math.max(h, 1.0);
                    if (ratio < 1.0) {
                        // Tall logo (ratio < 1:1) — show large
                        logoImage.setFitHeight(180);
                        logoImage.setFitWidth(240);
                    } else if (ratio < 1.5) {
                        // Medium/square logo — show large
                        logoImage.setFitHeight(180);
                        logoImage.setFitWidth(300);
                    } else {
                        // Wide logo — fill width
                        logoImage.setFitWidth(380);
                        logoImage.setFitHeight(180);
                    }
                    // Returning here skips the fallback, so the shop name label stays hidden
                    // whenever a custom logo is shown.
                    return;
                }
            }
            // No custom logo — show shop name if configured, plus the default branding image
            String shopName = cfg.getShopName();
            // The shop name label is shown only for a non-blank name; the bundled image below is
            // tried either way.
            if (shopName != null && !shopName.isBlank()) {
                shopNameLabel.setText(shopName);
                shopNameLabel.setVisible(true);
                shopNameLabel.setManaged(true);
            }
            // Show the bundled BillKaro logo on the login screen
            try (InputStream is = getClass().getResourceAsStream("/images/billkaro_login.png")) {
                if (is != null) {
                    Image icon = new Image(is);
                    if (!icon.isError()) {
                        logoImage.setImage(icon);
                        logoImage.setSmooth(true);
                        logoImage.setCache(true);
                        logoImage.setVisible(true);
                        logoImage.setManaged(true);
                        logoImage.setFitWidth(300);
                        logoImage.setFitHeight(240);
                    }
                }
            }
        } catch (Exception e) {
            // Logo problems are logged quietly at FINE because the login form works without any
            // image.
            LOG.fine("Logo load skipped: " + e.getMessage());
        }
    }
}
