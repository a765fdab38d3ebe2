/*
 * Adds an expense through the Expenses screen's dialog, first with the amount left blank, which
 * must show "Amount must be greater than 0.", keep the dialog open and save nothing. Then an
 * amount is filled in the same dialog, so the title and category typed before the refusal are
 * still in place. After that the expense must appear in the table, be stored with today's date,
 * and be shown or hidden by the category filter.
 */
package com.bralaria.pos.ui.suppliers;

import com.bralaria.pos.Screens;
import com.bralaria.pos.model.Expense;
import com.bralaria.pos.service.ExpenseService;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

import java.time.LocalDate;

import static org.junit.jupiter.api.Assertions.*;

/** Expenses screen: adding an expense through its dialog and finding it by category. */
@ExtendWith(ApplicationExtension.class)
class ExpensesScreenTest {

    private Stage stage;

    @BeforeAll
    static void db() {
        Screens.startFx();
        Screens.signInAdmin();
    }

    @Start
    void start(Stage stage) {
        this.stage = stage;
    }

    /**
     * True when the expenses table currently lists a row with exactly this title; the title is
     * unique, so one match is enough.
     */
    private static boolean listed(Object ctrl, String title) {
        TableView<Expense> table = Ui.field(ctrl, "expensesTable");
        return Screens.onFx(() -> table.getItems().stream().anyMatch(e -> title.equals(e.getTitle())));
    }

    /**
     * Sets the category combo and then runs applyFilter, so the table is filtered by the chosen
     * category before it is read.
     */
    private static void filterCategory(Object ctrl, String category) {
        ComboBox<String> filter = Ui.field(ctrl, "categoryFilter");
        Screens.onFx(() -> { filter.setValue(category); return null; });
        Ui.call(ctrl, "applyFilter");
    }

    @Test
    void anExpenseWithABlankAmountIsRefusedAndAValidOneShowsInItsCategory(FxRobot robot) {
        Object ctrl = Screens.show(stage, "Expenses.fxml");
        String title = Data.unique("Shop rent");

        var failure = Ui.start(ctrl, "addExpense");
        DialogPane d = Ui.dialog("Add Expense");
        TextField titleField = Ui.find(d, ".text-field");
        ComboBox<String> category = Ui.find(d, ".combo-box");
        Screens.onFx(() -> { titleField.setText(title); category.setValue("RENT"); return null; });
        Ui.press(robot, d, "Add Expense");
        Ui.press(robot, Ui.dialog("Amount must be greater than 0."), "OK");
        // After the refusal, the dialog is still showing and no expense with this title has been
        // stored.
        assertTrue(Ui.showing("Add Expense"));
        assertTrue(new ExpenseService().findAll(null, null, "ALL", "ALL").stream()
                .noneMatch(e -> title.equals(e.getTitle())));

        TextField amount = Ui.find(d, ".amount-field-text");
        Screens.onFx(() -> { amount.setText("2500"); return null; });
        Ui.press(robot, d, "Add Expense");
        // Waits until the new row shows in the table before reading the stored expense.
        Ui.waitUntil(() -> listed(ctrl, title));
        Ui.rethrow(failure);

        Expense saved = new ExpenseService().findAll(null, null, "RENT", "ALL").stream()
                .filter(e -> title.equals(e.getTitle())).findFirst().orElseThrow();
        assertEquals(2500, saved.getAmount(), 0.001);
        // The expense date is today, stored as ISO text as LocalDate.toString gives it.
        assertEquals(LocalDate.now().toString(), saved.getExpenseDate());
        filterCategory(ctrl, "RENT");
        assertTrue(listed(ctrl, title));
        // WATER is a different category, so the RENT expense must drop out of the table.
        filterCategory(ctrl, "WATER");
        assertFalse(listed(ctrl, title));
    }
}
