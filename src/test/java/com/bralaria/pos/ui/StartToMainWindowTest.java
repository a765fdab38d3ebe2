/*
 * Drives the licence screen, the login, the password reset dialogs and the main layout with
 * TestFX, all on one shared stage. Screens.show loads an FXML file into the stage and returns its
 * controller, and the private fields and methods used are reached by reflection. Screens.onFx runs
 * a block on the FX thread and returns what the block gives. After a successful login the main
 * layout controller is read from SessionManager, and each test stops that layout's connectivity
 * checker before it ends.
 */
package com.bralaria.pos.ui;

import com.bralaria.pos.Screens;
import com.bralaria.pos.TestDb;
import com.bralaria.pos.app.MainApp;
import com.bralaria.pos.app.SessionManager;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.model.Role;
import com.bralaria.pos.model.User;
import com.bralaria.pos.service.CategorySeederService;
import com.bralaria.pos.service.UserService;
import com.bralaria.pos.ui.controllers.MainLayoutController;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Map;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.*;

/** Licence screen, login and the main layout, through their controllers as the program joins them. */
@ExtendWith(ApplicationExtension.class)
class StartToMainWindowTest {

    private Stage stage;

    @BeforeAll
    static void db() {
        Screens.startFx();
        // The test database exists before any test logs in; admin with admin123 comes from its
        // seeded data.
        TestDb.init();
        // The first-run business-type picker is not part of these jobs.
        new CategorySeederService().markSeededWithoutSeeding();
    }

    @Start
    void start(Stage stage) {
        this.stage = stage;
        // MainApp is handed the test's stage, the same one the screens here are shown on.
        MainApp.setPrimaryStageForTesting(stage);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object target, String name) throws Exception {
        // Only fields declared on the runtime class itself are found, not inherited ones.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(target);
    }

    static void call(Object target, String method) throws Exception {
        // Only no-argument methods can be called this way.
        Method m = target.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(target);
    }

    private String login(String user, String password) {
        // A fresh login screen is loaded on every call, so earlier text or error state does not
        // carry over.
        Object ctrl = Screens.show(stage, "Login.fxml");
        return Screens.onFx(() -> {
            ((TextField) field(ctrl, "usernameField")).setText(user);
            ((PasswordField) field(ctrl, "passwordField")).setText(password);
            call(ctrl, "login");
            return ((Label) field(ctrl, "errorLabel")).getText();
        });
    }

    @Test
    void licenceScreenShowsTheMachineIdAndRefusesAKey() {
        Object ctrl = Screens.show(stage, "LicenseScreen.fxml");
        String error = Screens.onFx(() -> {
            assertTrue(((Label) field(ctrl, "lblMachineId")).getText().startsWith("Your Machine ID: "));
            ((TextField) field(ctrl, "shopCodeField")).setText("LRK00001");
            ((TextArea) field(ctrl, "licenseKeyField")).setText("BLT3-AAAAA-BBBBB-CCCCC");
            call(ctrl, "activate");
            return ((Label) field(ctrl, "errorLabel")).getText();
        });
        assertEquals("Invalid license key. Please check the key and try again.", error);
    }

    @Test
    void loginChecksItsFieldsThenOpensTheMainLayoutWithTheDashboard() throws Exception {
        // An empty password is stopped by the field check before any lookup, while a wrong one
        // gives the generic message.
        assertEquals("Please enter username and password.", login("admin", ""));
        assertEquals("Invalid username or password.", login("admin", "nope"));
        login("admin", "admin123");
        MainLayoutController main = (MainLayoutController) SessionManager.getInstance().getMainLayoutController();
        assertNotNull(main, "main layout registered itself after login");
        StackPane content = field(main, "contentPane");
        assertSame(main, Screens.onFx(() -> SessionManager.getInstance().getMainLayoutController()));
        // One child, and not a Label, which is what the layout shows when a screen fails to load.
        assertEquals(1, content.getChildren().size());
        assertFalse(content.getChildren().get(0) instanceof Label, "dashboard, not the load-error label");
        main.shutdownConnectivityChecker();
    }

    @Test
    void aResetPasswordThatCannotBeMailedLeavesTheOldOneWorking() throws Exception {
        UserService users = new UserService();
        User keeper = new User();
        keeper.setUsername("keeper");
        keeper.setFullName("Keeper");
        keeper.setEmail("keeper@localhost");
        keeper.setRole("OPERATOR");
        keeper.setActive(true);
        // passwordHash carries the plain password to be hashed on save, as the DAO expects.
        keeper.setPasswordHash("keep-me-1");
        users.saveUser(keeper);
        // SMTP is set up, but nothing listens on its port.
        AppConfig cfg = AppConfig.getInstance();
        // Port 0 takes a free port; the socket closes when the try ends, so nothing listens when
        // the mail is sent.
        try (ServerSocket closed = new ServerSocket(0)) {
            cfg.set("email_smtp_port", String.valueOf(closed.getLocalPort()));
        }
        cfg.set("email_smtp_host", "127.0.0.1");
        cfg.set("email_username", "shop@localhost");
        cfg.setEncrypted("email_password", "secret");
        try {
            Object ctrl = Screens.show(stage, "Login.fxml");
            Hyperlink forgot = field(ctrl, "forgotPasswordLink");
            // Fired with runLater and not waited on; the test then finds each dialog by polling.
            Platform.runLater(forgot::fire);
            DialogPane ask = dialog(d -> "Enter your registered email address:".equals(d.getContentText()));
            Screens.onFx(() -> {
                ((TextField) ask.lookup(".text-field")).setText("keeper@localhost");
                ((Button) ask.lookupButton(ButtonType.OK)).fire();
                return null;
            });
            DialogPane failed = dialog(d -> d.getContentText() != null && d.getContentText().startsWith("Failed to send email"));
            Screens.onFx(() -> { ((Button) failed.lookupButton(ButtonType.OK)).fire(); return null; });
            // The old password still works after the failed send.
            assertNotNull(users.authenticate("keeper", "keep-me-1"));
        } finally {
            // Host, username and password are blanked again; the port is left as set.
            cfg.set("email_smtp_host", "");
            cfg.set("email_username", "");
            cfg.set("email_password", "");
        }
    }

    /** The showing dialog that matches, waiting for it to open. */
    private static DialogPane dialog(Predicate<DialogPane> match) throws InterruptedException {
        // 400 tries of 50 ms each, about 20 seconds, before the test fails.
        for (int i = 0; i < 400; i++) {
            DialogPane found = Screens.onFx(() -> Window.getWindows().stream()
                    .filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane d && match.test(d))
                    .map(w -> (DialogPane) w.getScene().getRoot()).findFirst().orElse(null));
            if (found != null) return found;
            Thread.sleep(50);
        }
        // fail never returns normally; its generic return type only lets the call stand in a
        // return.
        return fail("no such dialog");
    }

    @Test
    void theSidebarHidesEntriesTheRoleLacksAndEachEntryLoadsItsScreen() throws Exception {
        UserService users = new UserService();
        Role role = new Role();
        role.setName("NO_REPORTS");
        role.setActive(true);
        users.saveRole(role);
        int roleId = users.findRoleByName("NO_REPORTS").getId();
        // Reports are denied, while the dashboard and sales are allowed.
        users.savePermissions(roleId, Map.of("screen.dashboard", true, "screen.sales", true,
                "screen.reports", false));
        User clerk = new User();
        clerk.setUsername("clerk");
        clerk.setFullName("Clerk");
        clerk.setPasswordHash("clerk123");
        clerk.setRole("NO_REPORTS");
        // Both the role name and the role id are set, and the id links the user to this role's
        // row.
        clerk.setRoleId(roleId);
        clerk.setActive(true);
        users.saveUser(clerk);

        login("clerk", "clerk123");
        MainLayoutController main = (MainLayoutController) SessionManager.getInstance().getMainLayoutController();
        Button reports = field(main, "btnReports");
        Button sales = field(main, "btnSales");
        // The sidebar hides the button for the denied screen and keeps the allowed ones.
        assertFalse(reports.isVisible());
        assertTrue(sales.isVisible());
        main.shutdownConnectivityChecker();

        login("admin", "admin123");
        MainLayoutController adminMain = (MainLayoutController) SessionManager.getInstance().getMainLayoutController();
        StackPane content = field(adminMain, "contentPane");
        for (String fxml : new String[] {"Dashboard.fxml", "Inventory.fxml", "Sales.fxml", "SaleOrders.fxml",
                "Khata.fxml", "Installments.fxml", "Customers.fxml", "Suppliers.fxml", "PurchaseOrders.fxml",
                "Reports.fxml", "Expenses.fxml", "AiChat.fxml", "AdminPanel.fxml", "LicenseInfo.fxml"}) {
            // Runs on the FX thread; a screen that fails to load leaves a Label as the only child,
            // which the assertion rules out.
            Node shown = Screens.onFx(() -> { adminMain.navigateTo(fxml); return content.getChildren().get(0); });
            assertFalse(shown instanceof Label, fxml + " loaded");
        }
        adminMain.shutdownConnectivityChecker();
    }
}
