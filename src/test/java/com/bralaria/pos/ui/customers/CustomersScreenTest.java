/*
 * Drives the customers screen through its controller and checks both what it shows and what
 * CustomerService and CreditService read back afterwards. Before each test an admin is signed in
 * and Customers.fxml is loaded into a new stage; tests then open the screen's dialogs, search,
 * delete from the row menu and switch to the ledger view. Rows are written through the real
 * services, so every name and phone carries tag, which keeps each search down to this test's own
 * rows.
 */
package com.bralaria.pos.ui.customers;

import static com.bralaria.pos.ui.customers.ScreenDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import com.bralaria.pos.Screens;
import com.bralaria.pos.exception.ValidationException;
import com.bralaria.pos.model.Customer;
import com.bralaria.pos.service.CreditService;
import com.bralaria.pos.service.CustomerService;
import com.bralaria.pos.ui.controllers.CustomersController;

import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

/** Customers screen: add, search, refuse a blank name, edit, delete, open the khata. */
@ExtendWith(ApplicationExtension.class)
class CustomersScreenTest {

    private final CustomerService customers = new CustomerService();
    private CustomersController ctrl;
    /**
     * The first seven digits of nanoTime are dropped, keeping the fast-changing tail; a reading of
     * 123456789012345 gives "89012345".
     */
    private final String tag = String.valueOf(System.nanoTime()).substring(7);

    /**
     * The stage handed in here goes unused; open builds a fresh stage for every test instead.
     */
    @Start
    void start(Stage stage) { }

    @BeforeEach
    void open(FxRobot robot) {
        // Sign-in happens before the FXML is loaded, so the controller starts under an admin
        // session.
        Screens.signInAdmin();
        Stage stage = Screens.onFx(Stage::new);
        ctrl = Screens.show(stage, "Customers.fxml");
    }

    /** Fills the Add Customer dialog opened by the screen's "+ Add Customer" button. */
    private Window addCustomerDialog(String name, String phone) {
        // The handler is started without waiting for it to return, and window then finds the
        // dialog it opened by its title.
        launch(ctrl, "addCustomer");
        Window dlg = window("Add Customer");
        // The dialog's text fields are taken in order: the first holds the name and the second the
        // phone.
        List<TextField> fields = nodes(dlg, TextField.class);
        Screens.onFx(() -> { fields.get(0).setText(name); fields.get(1).setText(phone); return null; });
        return dlg;
    }

    private TableView<Customer> activeTable() { return field(ctrl, "activeTable"); }

    @Test
    void customerAddedWithPhoneIsFoundBySearch(FxRobot robot) {
        // The phone is unique to this run, so the phone search below can only return one row.
        String name = "Bilal " + tag, phone = "0300" + tag;
        Window dlg = addCustomerDialog(name, phone);
        click(robot, dlg, "Add Customer");
        gone("Add Customer");

        // Typing in the search field (onKeyReleased → searchActive) filters the active table.
        TextField search = field(ctrl, "activeSearchField");
        // Typing through the robot raises the key-release events that run the search, and the
        // results arrive on the FX thread afterwards, so the size is polled rather than read once.
        robot.clickOn(search).write(phone);
        waitFor(() -> Screens.onFx(() -> activeTable().getItems().size() == 1));
        Customer found = activeTable().getItems().get(0);
        assertEquals(name, found.getName());
        assertEquals(phone, found.getPhone());
        assertTrue(found.isActive());
        // The count label keeps the plural form even when there is only one customer.
        assertEquals("1 customers", Screens.onFx(() -> ((Label) field(ctrl, "activeCountLabel")).getText()));

        // Search by part of the name, in another case, finds the same customer.
        Screens.onFx(() -> { search.setText("BILAL " + tag); return null; });
        // setText raises no key event, so the search handler is called directly after the text
        // changes.
        call(ctrl, "searchActive");
        assertEquals(List.of(found.getId()), activeTable().getItems().stream().map(Customer::getId).toList());
    }

    @Test
    void blankNameIsRefused(FxRobot robot) {
        String phone = "0311" + tag;
        // The name is only spaces, so this checks that a whitespace-only name counts as blank.
        Window dlg = addCustomerDialog("   ", phone);
        click(robot, dlg, "Add Customer");
        Window alert = window("Error");
        assertTrue(texts(alert).contains("Name is required."));
        click(robot, alert, "OK");
        // After the error is dismissed, the add dialog must still be showing, ready for the user
        // to correct the name.
        assertTrue(showing("Add Customer").isPresent(), "dialog stays open after the refusal");
        click(robot, dlg, "Cancel");
        gone("Add Customer");
        assertTrue(customers.search(phone).isEmpty(), "nothing saved");

        // The service refuses a blank name too, before anything is written.
        Customer c = new Customer();
        c.setName(" ");
        c.setPhone(phone);
        c.setActive(true);
        // The save must throw before any write, which the empty search on the next line confirms.
        assertThrows(ValidationException.class, () -> customers.save(c));
        assertTrue(customers.search(phone).isEmpty());
    }

    @Test
    void editFromRowSavesNameAndRefusesBlank(FxRobot robot) {
        Customer c = saved("Edit " + tag, "0322" + tag);
        // The customer was saved outside the screen, so the table has to be reloaded before the
        // row can be used.
        call(ctrl, "refreshList");

        // The customer is passed to the handler as its argument, the same way a row action would
        // pass it.
        launch(ctrl, "editCustomerNamePhone", c);
        Window dlg = window("Edit Customer");
        List<TextField> f = nodes(dlg, TextField.class);
        Screens.onFx(() -> { f.get(0).setText(""); return null; });
        click(robot, dlg, "OK");
        Window alert = window("Error");
        assertTrue(texts(alert).contains("Name is required."));
        click(robot, alert, "OK");
        // The refusal must leave the stored name unchanged.
        assertEquals("Edit " + tag, customers.findById(c.getId()).getName());

        // A fresh copy is loaded so the second edit starts from what is actually stored.
        launch(ctrl, "editCustomerNamePhone", customers.findById(c.getId()));
        dlg = window("Edit Customer");
        List<TextField> f2 = nodes(dlg, TextField.class);
        Screens.onFx(() -> { f2.get(0).setText("Edited " + tag); f2.get(1).setText("0333" + tag); return null; });
        click(robot, dlg, "OK");
        gone("Edit Customer");
        Customer after = customers.findById(c.getId());
        assertEquals("Edited " + tag, after.getName());
        assertEquals("0333" + tag, after.getPhone());
        assertTrue(Screens.onFx(() -> activeTable().getItems().stream()
                .anyMatch(x -> x.getId() == c.getId() && x.getName().equals("Edited " + tag))));
    }

    @Test
    void deleteRemovesCustomerWithoutLedgerAndKeepsOneWithLedger(FxRobot robot) {
        Customer plain = saved("Del " + tag, "0344" + tag);
        Customer owing = saved("Owes " + tag, "0355" + tag);
        // A manual debit of 100 gives this customer a ledger entry, which the delete further down
        // must refuse.
        new CreditService().recordManualDebit(owing.getId(), 100, "test", null, 1);
        call(ctrl, "refreshList");

        deleteFromContextMenu(plain);
        Window confirm = window("Confirmation");
        click(robot, confirm, "Yes");
        // Once the confirmation has closed, the row must be gone from both the service and the
        // table.
        gone("Confirmation");
        assertNull(customers.findById(plain.getId()));
        assertFalse(Screens.onFx(() -> activeTable().getItems().stream().anyMatch(x -> x.getId() == plain.getId())));

        deleteFromContextMenu(owing);
        Window error = window("Error");
        assertTrue(texts(error).contains("Cannot delete"));
        click(robot, error, "OK");
        assertNotNull(customers.findById(owing.getId()));
    }

    @Test
    void khataButtonOpensTheCustomersLedger(FxRobot robot) {
        Customer c = saved("Ledger " + tag, "0366" + tag);
        new CreditService().recordManualDebit(c.getId(), 250, "goods", null, 1);
        call(ctrl, "refreshList");
        Screens.onFx(() -> { ((TextField) field(ctrl, "activeSearchField")).setText(c.getPhone()); return null; });
        call(ctrl, "searchActive");
        waitFor(() -> Screens.onFx(() -> activeTable().getItems().size() == 1));

        // The table was filtered to one customer, so this lookup should find a single Khata
        // button, the one in that row.
        robot.clickOn(robot.lookup(".button").match((javafx.scene.control.Button b) -> "Khata".equals(b.getText()))
                .queryButton());
        VBox ledger = field(ctrl, "ledgerView");
        assertTrue(ledger.isVisible());
        assertFalse(((VBox) field(ctrl, "listView")).isVisible());
        assertEquals("Ledger " + tag + " - Khata", ((Label) field(ctrl, "custInfoName")).getText());
        TableView<?> rows = field(ctrl, "custLedgerTable");
        assertEquals(1, rows.getItems().size());
        // The balance shown equals the 250 debited above.
        assertEquals("250", ((Label) field(ctrl, "custBigBalance")).getText());

        click(robot, ledger.getScene().getWindow(), "← Back");
        assertTrue(((VBox) field(ctrl, "listView")).isVisible());
    }

    @Test
    void khataPendingFromASaleOpensThatLedgerForAllTime() {
        Customer c = saved("Pending " + tag, "0377" + tag);
        // The entry is dated in 2021, so it shows in the ledger only if the screen opens with the
        // all-time range.
        new CreditService().recordManualDebit(c.getId(), 75, "old goods", null, 1, "2021-05-04 10:00:00");
        // The pending customer is set before the screen loads, and the controller reads it while
        // loading.
        com.bralaria.pos.app.SessionManager.getInstance().setPendingCustomerForLedger(c.getId());

        CustomersController opened = Screens.show(Screens.onFx(Stage::new), "Customers.fxml");
        assertTrue(((VBox) field(opened, "ledgerView")).isVisible());
        assertEquals("Pending " + tag + " - Khata", ((Label) field(opened, "custInfoName")).getText());
        TableView<?> rows = field(opened, "custLedgerTable");
        assertEquals(1, rows.getItems().size(), "entry from 2021 shown under the all-time range");
        // Opening the ledger clears the pending id back to 0, so a later visit to the screen
        // starts on the list.
        assertEquals(0, com.bralaria.pos.app.SessionManager.getInstance().getPendingCustomerForLedger());
    }

    private void deleteFromContextMenu(Customer c) {
        // The row is selected on the FX thread, because the delete item acts on whichever row is
        // selected.
        Screens.onFx(() -> {
            TableView<Customer> t = activeTable();
            t.getItems().stream().filter(x -> x.getId() == c.getId()).findFirst()
                    .ifPresent(x -> t.getSelectionModel().select(x));
            return null;
        });
        MenuItem delete = activeTable().getContextMenu().getItems().get(0);
        // The first menu item is fired later on the FX thread, because it opens a blocking
        // confirmation or error dialog that the caller then waits for with window.
        javafx.application.Platform.runLater(delete::fire);
    }

    /**
     * Tests read getId from this same object after saving, so they rely on save filling in the id.
     */
    private Customer saved(String name, String phone) {
        Customer c = new Customer();
        c.setName(name);
        c.setPhone(phone);
        c.setActive(true);
        customers.save(c);
        return c;
    }
}
