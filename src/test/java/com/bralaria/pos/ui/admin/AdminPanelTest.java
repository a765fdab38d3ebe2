/*
 * Drives the admin panel the way a user would. TestFX supplies a Stage, Screens.show loads FXML
 * screens onto it, and the AdminUi helpers reach private controller fields and methods. Every UI
 * read or write runs on the FX thread through Screens.onFx. A method that opens a dialog is
 * started with startAsync; awaitDialog then finds the dialog by title, it is filled in on the FX
 * thread, and awaitClosed waits for it to go. Results are checked both in the UI and through
 * services and DAOs against the shared database and AppConfig. Tests that change shared state
 * restore it in finally blocks, and names carry the U suffix.
 */
package com.bralaria.pos.ui.admin;

import com.bralaria.pos.Screens;
import com.bralaria.pos.app.MainApp;
import com.bralaria.pos.app.PermissionManager;
import com.bralaria.pos.app.SessionManager;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.dao.DatabaseManager;
import com.bralaria.pos.dao.SaleTaxDao;
import com.bralaria.pos.i18n.I18n;
import com.bralaria.pos.model.Product;
import com.bralaria.pos.model.Role;
import com.bralaria.pos.model.Sale;
import com.bralaria.pos.model.SaleItem;
import com.bralaria.pos.model.SaleTaxLine;
import com.bralaria.pos.model.Tax;
import com.bralaria.pos.model.User;
import com.bralaria.pos.model.Warehouse;
import com.bralaria.pos.service.CategorySeederService;
import com.bralaria.pos.service.LookupService;
import com.bralaria.pos.service.ProductService;
import com.bralaria.pos.service.SaleService;
import com.bralaria.pos.service.TaxService;
import com.bralaria.pos.service.UserService;
import com.bralaria.pos.service.WarehouseService;
import com.bralaria.pos.ui.controllers.MainLayoutController;
import com.bralaria.pos.util.DateFormatUtil;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javafx.geometry.NodeOrientation;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

import static com.bralaria.pos.ui.admin.AdminUi.awaitClosed;
import static com.bralaria.pos.ui.admin.AdminUi.awaitDialog;
import static com.bralaria.pos.ui.admin.AdminUi.call;
import static com.bralaria.pos.ui.admin.AdminUi.field;
import static com.bralaria.pos.ui.admin.AdminUi.fieldBeside;
import static com.bralaria.pos.ui.admin.AdminUi.press;
import static com.bralaria.pos.ui.admin.AdminUi.startAsync;
import static com.bralaria.pos.ui.admin.AdminUi.unlock;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The admin panel through its own controller and dialogs: the password gate and sidebar, users and
 * roles, taxes, warehouses, language, date format, database reset and settings that must outlive a
 * restart.
 */
@ExtendWith(ApplicationExtension.class)
class AdminPanelTest {

    /** Keeps names unique in the database the test classes share. */
    private static final String U = Long.toString(System.nanoTime() % 1_000_000_000L, 36).toUpperCase();

    private Stage stage;

    /**
     * Runs once for the class, before any stage exists, so services have a signed-in admin from
     * the first test on.
     */
    @BeforeAll
    static void db() {
        Screens.signInAdmin();
        // The first-run business-type picker of the main layout is not part of these jobs.
        new CategorySeederService().markSeededWithoutSeeding();
    }

    /**
     * Registered with MainApp so that any code asking it for the primary stage gets the test's
     * stage.
     */
    @Start
    void start(Stage stage) {
        this.stage = stage;
        MainApp.setPrimaryStageForTesting(stage);
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    /** The panel loaded for the signed-in admin, still behind its password gate. */
    private Object openLocked() {
        // Signs in again each time, because some tests log in as other users through the login
        // screen and leave the session holding that user.
        Screens.signInAdmin();
        return Screens.show(stage, "AdminPanel.fxml");
    }

    private Object openAdmin() {
        Object c = openLocked();
        // admin123 is the password the gate accepts in these tests. A wrong one leaves the panel
        // locked, as the first test shows.
        unlock(c, "admin123");
        return c;
    }

    /** Presses the sidebar entry {@code label}. */
    private static void nav(Object c, String label) {
        // Matches the button text exactly, so it only works while the labels are English. Throwing
        // inside onFx fails the test when no entry matches.
        Screens.onFx(() -> {
            for (Node n : AdminUi.<VBox>field(c, "adminNavPane").getChildren()) {
                if (n instanceof Button b && label.equals(b.getText())) {
                    b.fire();
                    return null;
                }
            }
            throw new AssertionError("No sidebar entry " + label);
        });
    }

    /** Adds a role through the Add Role dialog; returns the name it is stored under. */
    private static String addRole(Object c, String typed) {
        // startAsync opens the dialog without waiting for it, so the test can find it by title and
        // fill it in.
        startAsync(c, "addRole");
        DialogPane d = awaitDialog("Add Role");
        Screens.onFx(() -> {
            AdminUi.<TextField>fieldBeside(d, "Role Name*:").setText(typed);
            press(d, "OK");
            return null;
        });
        awaitClosed("Add Role");
        // Predicts the stored name from the typed one: "Cashier ab" becomes "CASHIER_AB". Only
        // spaces are replaced, each one by an underscore.
        return typed.trim().toUpperCase().replace(" ", "_");
    }

    /** Ticks exactly the given permissions of the role shown in the grid and saves them. */
    private static void savePermissions(Object c, Map<String, Boolean> ticks) {
        // Only the listed keys are changed; every other box keeps its state. A key missing from
        // the grid gives a null box and throws.
        Screens.onFx(() -> {
            Map<String, CheckBox> boxes = field(c, "permCheckBoxes");
            ticks.forEach((key, on) -> boxes.get(key).setSelected(on));
            // Calls the controller's save method directly. The status label text is the sign that
            // the save went through.
            call(c, "saveRolePermissions");
            assertEquals("Permissions saved.", AdminUi.<Label>field(c, "permSaveStatus").getText());
            return null;
        });
    }

    /**
     * Fills and confirms the Add Warehouse dialog. The Active box is found by its text among every
     * check box in the dialog; if none matches, the box keeps its default.
     */
    private static void addWarehouse(Object c, String name, boolean active) {
        startAsync(c, "addWarehouse");
        DialogPane d = awaitDialog("Add Warehouse");
        Screens.onFx(() -> {
            AdminUi.<TextField>fieldBeside(d, "Name:").setText(name);
            for (Node n : d.lookupAll(".check-box")) {
                if (n instanceof CheckBox cb && "Active".equals(cb.getText())) cb.setSelected(active);
            }
            press(d, "OK");
            return null;
        });
        awaitClosed("Add Warehouse");
    }

    /** Signs in through the login screen; returns the main layout it opens. */
    private MainLayoutController login(String user, String password) {
        // Loads a fresh login screen. A null or blank error label means the login was accepted,
        // and the session then holds the main layout that the login opened.
        Object ctrl = Screens.show(stage, "Login.fxml");
        String error = Screens.onFx(() -> {
            AdminUi.<TextField>field(ctrl, "usernameField").setText(user);
            AdminUi.<PasswordField>field(ctrl, "passwordField").setText(password);
            call(ctrl, "login");
            return AdminUi.<Label>field(ctrl, "errorLabel").getText();
        });
        assertTrue(error == null || error.isBlank(), "login refused: " + error);
        return (MainLayoutController) SessionManager.getInstance().getMainLayoutController();
    }

    /** Types into an editable combo and leaves it, which commits the text as its value. */
    private static void typeInto(ComboBox<String> combo, String text) {
        // Setting the editor text alone leaves the value unchanged; commitValue copies the editor
        // text into the combo's value.
        combo.getEditor().setText(text);
        combo.commitValue();
    }

    private static boolean shown(Object ctrl, String navButton) {
        // Checks visibility, not presence: an entry the user's role lacks is still a field of the
        // layout, just not visible.
        return Screens.onFx(() -> AdminUi.<Button>field(ctrl, navButton).isVisible());
    }

    // ── gate and sidebar ─────────────────────────────────────────────────────

    @Test
    void theGateOpensOnlyForTheAdminPasswordAndTheSidebarShowsOneSectionAtATime() {
        Object c = openLocked();
        // A wrong password must clear the password field and keep the content hidden behind the
        // prompt.
        unlock(c, "wrong-password");
        Screens.onFx(() -> {
            assertEquals("Incorrect password.", AdminUi.<Label>field(c, "authError").getText());
            assertEquals("", AdminUi.<PasswordField>field(c, "adminPasswordField").getText());
            assertFalse(AdminUi.<VBox>field(c, "adminContent").isVisible());
            assertTrue(AdminUi.<VBox>field(c, "passwordPrompt").isVisible());
            return null;
        });

        unlock(c, "admin123");
        Screens.onFx(() -> {
            assertTrue(AdminUi.<VBox>field(c, "adminContent").isVisible());
            assertFalse(AdminUi.<VBox>field(c, "passwordPrompt").isVisible());
            // Counts only the Button children of the sidebar; any other node in the pane is
            // ignored.
            long entries = AdminUi.<VBox>field(c, "adminNavPane").getChildren().stream()
                    .filter(n -> n instanceof Button).count();
            // 19 is the number of sidebar entries; this has to change whenever a section is added
            // or removed.
            assertEquals(19, entries);
            // Categories is the section that shows when the panel first opens.
            assertTrue(AdminUi.<Node>field(c, "sectionCategories").isVisible());
            return null;
        });

        nav(c, "Taxes");
        Screens.onFx(() -> {
            StackPane stack = field(c, "adminContentStack");
            // After navigation exactly one child of the stack may be visible, and it must be the
            // Taxes section.
            List<Node> visible = stack.getChildren().stream().filter(Node::isVisible).toList();
            assertEquals(List.of(AdminUi.<Node>field(c, "sectionTaxes")), visible);
            return null;
        });
    }

    // ── users and roles ──────────────────────────────────────────────────────

    @Test
    void aUserAddedWithACashierRoleLogsInWithoutTheAdminEntry() {
        Object c = openAdmin();
        nav(c, "Roles");
        // The role name carries U, so every run creates a new role in the shared database.
        String roleName = addRole(c, "Cashier " + U);
        Screens.onFx(() -> {
            assertEquals("Permissions: " + roleName, AdminUi.<Label>field(c, "permTitle").getText());
            Map<String, CheckBox> boxes = field(c, "permCheckBoxes");
            // A new role starts with no permission ticked, so the save below grants only dashboard
            // and sales.
            assertTrue(boxes.values().stream().noneMatch(CheckBox::isSelected), "a new role starts with nothing");
            return null;
        });
        savePermissions(c, Map.of("screen.dashboard", true, "screen.sales", true));

        // The username uses U in lower case; the password keeps it as it is.
        String username = "cashier" + U.toLowerCase();
        String password = "till-" + U;
        nav(c, "Users");
        startAsync(c, "addUser");
        DialogPane d = awaitDialog("Add User");
        Screens.onFx(() -> {
            AdminUi.<TextField>fieldBeside(d, "Username *").setText(username);
            // The Password row is an HBox whose first child is the password field.
            HBox pw = fieldBeside(d, "Password");
            ((PasswordField) pw.getChildren().get(0)).setText(password);
            ComboBox<Role> role = fieldBeside(d, "Role");
            // Picks the new role by its stored name. orElseThrow fails the test if the dialog does
            // not offer that role.
            role.setValue(role.getItems().stream().filter(r -> r.getName().equals(roleName)).findFirst().orElseThrow());
            press(d, "Add User");
            return null;
        });
        awaitClosed("Add User");
        Screens.onFx(() -> {
            TableView<User> users = field(c, "usersTable");
            assertTrue(users.getItems().stream().anyMatch(u -> u.getUsername().equals(username)
                    && roleName.equals(u.getRole())), "new user listed with its role");
            return null;
        });

        MainLayoutController main = login(username, password);
        try {
            // Sales was granted and Inventory was not, so exactly those entries are visible and
            // hidden.
            assertFalse(shown(main, "btnAdmin"), "no Admin entry in the sidebar");
            assertTrue(shown(main, "btnSales"));
            assertFalse(shown(main, "btnInventory"));
            // The permission check uses the role of the user who just logged in, not the admin.
            assertFalse(PermissionManager.getInstance().hasPermission("screen.admin"));
        } finally {
            // Stopped in finally so the checker that belongs to this layout does not keep running
            // into later tests.
            main.shutdownConnectivityChecker();
        }

        // Even with a valid password of its own, the cashier does not get past the admin gate.
        Object gate = Screens.show(stage, "AdminPanel.fxml");
        // The cashier's own valid password is refused here too, so the gate does not accept the
        // signed-in user's password when that user lacks admin.
        unlock(gate, password);
        Screens.onFx(() -> {
            assertEquals("Incorrect password.", AdminUi.<Label>field(gate, "authError").getText());
            assertFalse(AdminUi.<VBox>field(gate, "adminContent").isVisible());
            return null;
        });
    }

    @Test
    void untickingAScreenForARoleHidesThatScreenFromItsUsers() {
        Object c = openAdmin();
        nav(c, "Roles");
        String roleName = addRole(c, "Stock Clerk " + U);
        savePermissions(c, Map.of("screen.dashboard", true, "screen.inventory", true));

        // The user is written through UserService rather than the dialog. setPasswordHash is given
        // the plain text, and the login below uses that same text.
        UserService users = new UserService();
        User clerk = new User();
        clerk.setUsername("clerk" + U.toLowerCase());
        clerk.setPasswordHash("shelf-" + U);
        clerk.setRole(roleName);
        // Both the role name and the role id are set, the id looked up from the role saved above.
        clerk.setRoleId(users.findRoleByName(roleName).getId());
        clerk.setActive(true);
        users.saveUser(clerk);

        MainLayoutController main = login(clerk.getUsername(), "shelf-" + U);
        assertTrue(shown(main, "btnInventory"));
        // Stopped before the next login opens another layout.
        main.shutdownConnectivityChecker();

        Object again = openAdmin();
        nav(again, "Roles");
        Screens.onFx(() -> {
            TableView<Role> roles = field(again, "rolesTable");
            // Selecting the role loads its permission grid. The check confirms that the earlier
            // save was stored and reloaded.
            roles.getSelectionModel().select(roles.getItems().stream()
                    .filter(r -> r.getName().equals(roleName)).findFirst().orElseThrow());
            assertTrue(AdminUi.<Map<String, CheckBox>>field(again, "permCheckBoxes").get("screen.inventory").isSelected());
            return null;
        });
        // Unticks only Inventory, so dashboard stays granted and remains visible after the next
        // login.
        savePermissions(again, Map.of("screen.inventory", false));

        MainLayoutController after = login(clerk.getUsername(), "shelf-" + U);
        try {
            assertFalse(shown(after, "btnInventory"), "Inventory entry hidden");
            assertTrue(shown(after, "btnDashboard"));
            StackPane content = field(after, "contentPane");
            // Navigating to a screen the role lacks must leave the current content node in place.
            // assertSame compares identity, so even a reload of the same screen would fail it.
            Node before = content.getChildren().get(0);
            Screens.onFx(() -> { after.navigateTo("Inventory.fxml"); return null; });
            assertSame(before, content.getChildren().get(0), "navigation to Inventory refused");
        } finally {
            after.shutdownConnectivityChecker();
        }
    }

    // ── taxes ────────────────────────────────────────────────────────────────

    @Test
    void aTaxAddedInAdminAppliesToANewSalesTaxLines() throws Exception {
        TaxService taxes = new TaxService();
        // Remembered so the finally block can put the tax master switch back the way it was.
        boolean wasOn = taxes.isEnabled();
        String name = "VAT " + U;
        try {
            Object c = openAdmin();
            nav(c, "Taxes");
            Screens.onFx(() -> {
                // Turning the toggle off and then on makes it fire a change even if it was already
                // on, so the enabled flag is written.
                AdminUi.<CheckBox>field(c, "taxMasterToggle").setSelected(false);
                AdminUi.<CheckBox>field(c, "taxMasterToggle").setSelected(true);
                return null;
            });
            assertTrue(taxes.isEnabled());

            startAsync(c, "addTax");
            DialogPane d = awaitDialog("Add Tax");
            Screens.onFx(() -> {
                // The first button type of the dialog is its save button, whose disabled state
                // follows validation.
                Node save = d.lookupButton(d.getButtonTypes().get(0));
                AdminUi.<TextField>fieldBeside(d, "Name:").setText(name);
                TextField rate = fieldBeside(d, "Rate:");
                rate.setText("150");
                // 150 as a percent is refused: the save button is disabled and the error label
                // shows.
                assertTrue(save.isDisable(), "a percent over 100 cannot be saved");
                assertTrue(d.lookupAll(".label").stream().anyMatch(n ->
                        "Percent cannot exceed 100.".equals(((Label) n).getText())));
                rate.setText("12.5");
                assertFalse(save.isDisable());
                press(d, "Save");
                return null;
            });
            awaitClosed("Add Tax");
            Screens.onFx(() -> {
                TableView<Tax> table = field(c, "taxesTable");
                assertTrue(table.getItems().stream().anyMatch(t -> t.getName().equals(name)
                        && t.isPercent() && t.getRateValue() == 12.5 && t.isActive()));
                assertEquals("Tax added.", AdminUi.<Label>field(c, "taxesSaved").getText());
                return null;
            });

            // As the sales screen does: tax lines from the discounted subtotal, stored with the sale.
            List<SaleTaxLine> lines = new TaxService().computeTaxes(800.0);
            SaleTaxLine vat = lines.stream().filter(l -> name.equals(l.getTaxName())).findFirst().orElseThrow();
            assertEquals(100.0, vat.getAmount(), 0.001);

            Product p = new Product();
            p.setNameEn("Tax test item " + U);
            p.setSellingPrice(800);
            p.setStockQty(5);
            int productId = new ProductService().saveProduct(p);
            SaleItem item = new SaleItem();
            item.setProductId(productId);
            item.setProductName(p.getNameEn());
            item.setQty(1);
            item.setUnitPrice(800);
            item.setSubtotal(800);
            Sale sale = new Sale();
            sale.setSubtotal(800);
            // The sale totals sum every line, not just the new one, because other enabled taxes
            // may also apply.
            sale.setTaxPct(TaxService.sumPercentRates(lines));
            sale.setTaxAmount(TaxService.sumAmounts(lines));
            sale.setGrandTotal(800 + TaxService.sumAmounts(lines));
            sale.setAmountPaid(sale.getGrandTotal());
            sale.setPaymentMethod("CASH");
            // The sale is recorded as served by the signed-in admin.
            sale.setServedBy(SessionManager.getInstance().getCurrentUser().getId());
            sale.setItems(List.of(item));
            int saleId = new SaleService().saveSale(sale);
            assertTrue(saleId > 0);
            // Tax lines are stored only after the sale has an id, then read back by that id.
            new SaleTaxDao().insertAll(saleId, lines);
            assertTrue(new SaleTaxDao().listBySale(saleId).stream()
                    .anyMatch(l -> name.equals(l.getTaxName()) && Math.abs(l.getAmount() - 100.0) < 0.001));
        } finally {
            // Removes every tax with this run's name and restores the master switch, even when an
            // assertion failed.
            for (Tax t : taxes.findAll()) if (name.equals(t.getName())) taxes.delete(t.getId());
            taxes.setEnabled(wasOn);
        }
    }

    // ── warehouses ───────────────────────────────────────────────────────────

    @Test
    void aWarehouseAddedIsOfferedInInventoryUnlessItIsInactive() {
        Object c = openAdmin();
        nav(c, "Warehouses");
        String godown = "Godown " + U;
        String closed = "Old Store " + U;
        addWarehouse(c, godown, true);
        Screens.onFx(() -> {
            TableView<Warehouse> table = field(c, "warehousesTable");
            assertTrue(table.getItems().stream().anyMatch(w -> godown.equals(w.getName())));
            assertEquals("Warehouse saved.", AdminUi.<Label>field(c, "warehouseSaveStatus").getText());
            return null;
        });
        // The second warehouse is saved inactive.
        addWarehouse(c, closed, false);

        // Inventory's location filter lists WarehouseService.findActive().
        List<String> offered = new WarehouseService().findActive().stream().map(Warehouse::getName).toList();
        assertTrue(offered.contains(godown));
        assertFalse(offered.contains(closed));
        // The inactive warehouse still exists in the database; it is only left out of the active
        // list.
        assertTrue(new WarehouseService().findAll().stream().anyMatch(w -> closed.equals(w.getName())));
    }

    // ── language ─────────────────────────────────────────────────────────────

    @Test
    void switchingTheLanguageToSindhiReloadsTheLayoutRightToLeft() {
        // Uses the real login path, so the session holds the main layout that the language change
        // replaces.
        MainLayoutController main = login("admin", "admin123");
        Scene scene = stage.getScene();
        try {
            Screens.onFx(() -> {
                // The admin panel opens inside the main layout with no controller reference, so
                // its controls are reached by fx:id lookups on the scene.
                main.navigateTo("AdminPanel.fxml");
                ((PasswordField) scene.lookup("#adminPasswordField")).setText("admin123");
                ((Button) scene.lookup("#btnVerify")).fire();
                @SuppressWarnings("unchecked")
                ComboBox<String> lang = (ComboBox<String>) scene.lookup("#languageCombo");
                // The value is the combo's display text. Firing the section's Apply button is what
                // applies it.
                lang.setValue("Sindhi (sd)");
                for (Node n : ((Parent) scene.lookup("#sectionLanguage")).lookupAll(".button")) {
                    if (n instanceof Button b && "Apply".equals(b.getText())) b.fire();
                }
                return null;
            });
            // Waits for the events Apply queued, such as the layout reload, before reading the
            // scene root.
            WaitForAsyncUtils.waitForFxEvents();
            Parent root = Screens.onFx(scene::getRoot);
            assertEquals("sd", AppConfig.getInstance().getLanguage());
            assertTrue(I18n.getInstance().isRTL());
            // A different MainLayoutController in the session shows that the layout was rebuilt.
            assertNotSame(main, SessionManager.getInstance().getMainLayoutController(), "layout reloaded");
            assertEquals(NodeOrientation.RIGHT_TO_LEFT, root.getNodeOrientation());
            // If the new scene has no contentPane, the root's effective orientation is checked
            // instead.
            assertEquals(NodeOrientation.RIGHT_TO_LEFT, Screens.onFx(() -> scene.lookup("#contentPane") != null
                    ? scene.lookup("#contentPane").getEffectiveNodeOrientation() : root.getEffectiveNodeOrientation()));
        } finally {
            ((MainLayoutController) SessionManager.getInstance().getMainLayoutController()).shutdownConnectivityChecker();
            // Switches back to English and waits for the result. The session's layout is stopped
            // again after the wait in case a new one took its place, and the original layout is
            // stopped as well.
            Screens.onFx(() -> {
                AppConfig.getInstance().setLanguage("en");
                I18n.getInstance().load("en");
                return null;
            });
            WaitForAsyncUtils.waitForFxEvents();
            ((MainLayoutController) SessionManager.getInstance().getMainLayoutController()).shutdownConnectivityChecker();
            main.shutdownConnectivityChecker();
        }
        // Checked after the finally block: restoring English must also turn the root back to
        // left-to-right.
        assertEquals(NodeOrientation.LEFT_TO_RIGHT, Screens.onFx(() -> scene.getRoot().getNodeOrientation()));
    }

    // ── date format ──────────────────────────────────────────────────────────

    @Test
    void theDateFormatSettingChangesHowDatesShowAndRefusesABadPattern() {
        Object c = openAdmin();
        nav(c, "Date Format");
        // A fixed day, so the formatted text can be compared exactly.
        LocalDate day = LocalDate.of(2026, 4, 23);
        try {
            Screens.onFx(() -> {
                // Typed into the editable combo so that both the preview and the save see the
                // pattern.
                typeInto(AdminUi.<ComboBox<String>>field(c, "dateFormatCombo"), "yyyy/MM/dd");
                // The preview ends with today's date in the typed pattern.
                assertTrue(AdminUi.<Label>field(c, "dfDatePreview").getText()
                        .endsWith(LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd"))));
                call(c, "saveDateFormat");
                assertTrue(AdminUi.<Label>field(c, "dfSaveStatus").getText().startsWith("Date format saved"));
                return null;
            });
            // Both a LocalDate and an ISO yyyy-MM-dd string come out in the saved pattern.
            assertEquals("2026/04/23", DateFormatUtil.getInstance().formatDate(day));
            assertEquals("2026/04/23", DateFormatUtil.getInstance().formatDate("2026-04-23"));

            Screens.onFx(() -> {
                // DateTimeFormatter reserves braces, so this pattern cannot be built and the save
                // must refuse it.
                typeInto(AdminUi.<ComboBox<String>>field(c, "dateFormatCombo"), "dd {MM}");
                call(c, "saveDateFormat");
                assertTrue(AdminUi.<Label>field(c, "dfSaveStatus").getText().startsWith("Invalid pattern"));
                return null;
            });
            // The refused pattern left the stored setting and the formatter unchanged.
            assertEquals("yyyy/MM/dd", AppConfig.getInstance().get("app.date.format"));
            assertEquals("2026/04/23", DateFormatUtil.getInstance().formatDate(day));
        } finally {
            // Runs even on failure, so other tests get the default format back.
            Screens.onFx(() -> { call(c, "resetDateFormat"); return null; });
        }
        // The default pattern shows a two-digit day, an abbreviated month and a four-digit year.
        assertEquals("23 Apr 2026", DateFormatUtil.getInstance().formatDate(day));
    }

    // ── database reset ───────────────────────────────────────────────────────

    @Test
    void resettingTheDatabaseLeavesOnlyTheDefaultAdminAndKeepsTheEmailSettings(@TempDir Path tmp) throws Exception {
        DatabaseManager db = DatabaseManager.getInstance();
        // The test classes share one database: it is put back as it was afterwards.
        Path before = db.snapshotTo(tmp, "before-reset");
        // The addresses carry U, so values left behind by earlier runs cannot satisfy the
        // assertions.
        String recipient = "owner" + U.toLowerCase() + "@example.com";
        String cc = "accounts" + U.toLowerCase() + "@example.com";
        try {
            User extra = new User();
            extra.setUsername("temp" + U.toLowerCase());
            extra.setPasswordHash("temp-" + U);
            // An extra user that a reset must remove and a cancelled reset must keep.
            extra.setRole("OPERATOR");
            extra.setActive(true);
            new UserService().saveUser(extra);

            Object c = openAdmin();
            nav(c, "Email Reports");
            Screens.onFx(() -> {
                // Saved through the controller, so the reset has real email settings to keep.
                AdminUi.<TextField>field(c, "emailRecipient").setText(recipient);
                AdminUi.<TextField>field(c, "emailCc").setText(cc);
                call(c, "saveEmailSettings");
                return null;
            });
            nav(c, "Stock Alerts");
            Screens.onFx(() -> {
                AdminUi.<TextField>field(c, "stockAlertTo").setText(recipient);
                call(c, "saveStockAlertEmail");
                return null;
            });
            nav(c, "Backup");

            // A confirmation word other than RESET changes nothing.
            startAsync(c, "resetDatabase");
            // Reset asks twice: a warning dialog first, then a dialog where a confirmation word
            // must be typed.
            DialogPane warn = awaitDialog("Reset Database");
            Screens.onFx(() -> { press(warn, "Continue to Confirm"); return null; });
            DialogPane word = awaitDialog("Final Confirmation");
            Screens.onFx(() -> {
                ((TextField) word.lookup(".text-field")).setText("reset");
                // Lower-case "reset" does not match, so the comparison is case-sensitive.
                press(word, "OK");
                return null;
            });
            awaitClosed("Final Confirmation");
            assertEquals("Reset cancelled — confirmation text did not match.",
                    Screens.onFx(() -> AdminUi.<Label>field(c, "backupStatus").getText()));
            // The extra user is still there, so the cancelled reset changed nothing.
            assertTrue(new UserService().findAllUsers().stream().anyMatch(u -> u.getUsername().equals(extra.getUsername())));

            startAsync(c, "resetDatabase");
            DialogPane warn2 = awaitDialog("Reset Database");
            Screens.onFx(() -> { press(warn2, "Continue to Confirm"); return null; });
            DialogPane word2 = awaitDialog("Final Confirmation");
            Screens.onFx(() -> {
                ((TextField) word2.lookup(".text-field")).setText(" RESET ");
                // Surrounding spaces are accepted, so the typed word is trimmed before the
                // comparison.
                press(word2, "OK");
                return null;
            });
            awaitClosed("Final Confirmation");
            assertEquals("Database reset successfully. Please restart the app.",
                    Screens.onFx(() -> AdminUi.<Label>field(c, "backupStatus").getText()));

            List<User> users = new UserService().findAllUsers();
            // Only admin remains, and it still signs in with the default password.
            assertEquals(List.of("admin"), users.stream().map(User::getUsername).toList());
            assertNotNull(new UserService().authenticate("admin", "admin123"));
            // The CC address and the stock-alert address are kept in the database settings, and
            // the recipient is kept in AppConfig.
            assertEquals(cc, db.getSetting("email_cc"));
            assertEquals(recipient, db.getSetting("stock_alert_to"));
            assertEquals(recipient, AppConfig.getInstance().get("email_recipient"));

            // Reopening the panel must show the kept values in its fields.
            Object reopened = openAdmin();
            Screens.onFx(() -> {
                assertEquals(recipient, AdminUi.<TextField>field(reopened, "emailRecipient").getText());
                assertEquals(cc, AdminUi.<TextField>field(reopened, "emailCc").getText());
                assertEquals(recipient, AdminUi.<TextField>field(reopened, "stockAlertTo").getText());
                return null;
            });
        } finally {
            // Loads the snapshot back, then refreshes the lookup and permission caches, which
            // could still hold rows from the reset database.
            db.loadFromFile(before);
            LookupService.getInstance().reloadCache();
            PermissionManager.getInstance().clearCache();
        }
    }

    @Test
    void anExportHoldsEveryCommittedRowAndAFailedImportKeepsTheDatabaseAsItWas(@TempDir Path tmp) throws Exception {
        DatabaseManager db = DatabaseManager.getInstance();
        Object c = openAdmin();
        nav(c, "Backup");
        // The row written before the export must be in the file. The one written after must vanish
        // once that file is imported.
        db.setSetting("backup_test_first", U);
        // Calls the step after the file chooser directly, with a file in the temporary folder.
        backupWith(c, "exportBackupTo", tmp.resolve("b1.db"));
        // The status shows only the file name, not the full path.
        assertEquals("Backup saved to: b1.db", Screens.onFx(() -> AdminUi.<Label>field(c, "backupStatus").getText()));
        db.setSetting("backup_test_second", U);

        backupWith(c, "importBackupFrom", tmp.resolve("b1.db"));
        assertEquals(U, db.getSetting("backup_test_first"));
        // The second setting is gone, so the import replaced the database rather than merging into
        // it.
        assertNull(db.getSetting("backup_test_second"));

        // A text file with a .db name must fail to import. Afterwards the first setting and the
        // admin login must still work as before.
        backupWith(c, "importBackupFrom", java.nio.file.Files.writeString(tmp.resolve("notes.db"), "Shopping list: rice, sugar, tea."));
        assertTrue(Screens.onFx(() -> AdminUi.<Label>field(c, "backupStatus").getText()).startsWith("Import failed: "));
        assertEquals(U, db.getSetting("backup_test_first"));
        assertNotNull(new UserService().authenticate("admin", "admin123"));
    }

    /** Runs the backup step that follows the file chooser, with the file chosen there. */
    private static void backupWith(Object c, String method, Path file) {
        // Reflection reaches the controller's private method that takes a File. Any exception from
        // it propagates through onFx and fails the test.
        Screens.onFx(() -> {
            var m = c.getClass().getDeclaredMethod(method, java.io.File.class);
            m.setAccessible(true);
            m.invoke(c, file.toFile());
            return null;
        });
    }

    // ── settings kept across a restart ───────────────────────────────────────

    @Test
    void settingsChangedInThreeSectionsAreKeptAfterARestart() throws Exception {
        AppConfig cfg = AppConfig.getInstance();
        TaxService taxes = new TaxService();
        boolean taxesWereOn = taxes.isEnabled();
        // The current values, with defaults used when a key is absent, are saved for the finally
        // block to restore.
        String fyEnabled = cfg.get("fy.enabled", "false"), fyMonth = cfg.get("fy.start.month", "7"),
               fyDay = cfg.get("fy.start.day", "1");
        String template = "Dear {customer_name}, Rs. {amount} is due. " + U;
        try {
            Object c = openAdmin();
            nav(c, "Financial Year");
            Screens.onFx(() -> {
                AdminUi.<CheckBox>field(c, "fyEnabledToggle").setSelected(true);
                // The month is chosen by name but stored on disk as its number: April becomes 4.
                AdminUi.<ComboBox<String>>field(c, "fyStartMonthCombo").setValue("April");
                AdminUi.<Spinner<Integer>>field(c, "fyStartDaySpinner").getValueFactory().setValue(15);
                call(c, "saveFinancialYear");
                return null;
            });
            nav(c, "Khata Reminder");
            Screens.onFx(() -> {
                AdminUi.<TextArea>field(c, "reminderTemplate").setText(template);
                call(c, "saveReminderTemplate");
                return null;
            });
            // Last, so no later save in another section writes it for it.
            nav(c, "Taxes");
            // Sets the toggle opposite to its starting state, so a change is written whatever that
            // state was.
            Screens.onFx(() -> { AdminUi.<CheckBox>field(c, "taxMasterToggle").setSelected(!taxesWereOn); return null; });

            // What the program reads when it starts again: the saved config file.
            Properties disk = new Properties();
            // Reads the config file directly, as a fresh start would, rather than the in-memory
            // AppConfig.
            try (InputStream in = Files.newInputStream(cfg.getAppDataPath().resolve("config.properties"))) {
                disk.load(in);
            }
            assertEquals("true", disk.getProperty("fy.enabled"));
            assertEquals("4", disk.getProperty("fy.start.month"));
            assertEquals("15", disk.getProperty("fy.start.day"));
            assertEquals(template, disk.getProperty("khata.reminder.template"));
            assertEquals(String.valueOf(!taxesWereOn), disk.getProperty("taxes.enabled"));

            // A freshly loaded panel must show the saved values in its controls.
            Object again = openAdmin();
            Screens.onFx(() -> {
                assertTrue(AdminUi.<CheckBox>field(again, "fyEnabledToggle").isSelected());
                assertEquals("April", AdminUi.<ComboBox<String>>field(again, "fyStartMonthCombo").getValue());
                assertEquals(15, AdminUi.<Spinner<Integer>>field(again, "fyStartDaySpinner").getValue());
                // Only the prefix is checked, since the rest of the label depends on the current
                // date.
                assertTrue(AdminUi.<Label>field(again, "fyCurrentLabel").getText().startsWith("Current: FY "));
                assertEquals(template, AdminUi.<TextArea>field(again, "reminderTemplate").getText());
                assertEquals(!taxesWereOn, AdminUi.<CheckBox>field(again, "taxMasterToggle").isSelected());
                return null;
            });
        } finally {
            // Restored through AppConfig and then saved, so the file on disk is put back as well
            // as memory.
            cfg.set("fy.enabled", fyEnabled);
            cfg.set("fy.start.month", fyMonth);
            cfg.set("fy.start.day", fyDay);
            cfg.save();
            taxes.setEnabled(taxesWereOn);
        }
    }
}
