/*
 * Static helpers for the sales screen tests. They use reflection to read a controller's private
 * fields and call its private methods on the FX thread. call waits for the method to finish;
 * callLater does not, for methods that open a blocking dialog. Polling helpers find showing
 * dialogs and windows among Window.getWindows() and press their buttons. Data helpers save
 * products and customers through the services and read rows back with plain SQL. waitUntil
 * underlies dialog and window: it polls every 50 ms for up to 20 s, then fails the test.
 */
package com.bralaria.pos.ui.sales;

import com.bralaria.pos.Screens;
import com.bralaria.pos.dao.DatabaseManager;
import com.bralaria.pos.dao.ProductDao;
import com.bralaria.pos.model.Customer;
import com.bralaria.pos.model.Product;
import com.bralaria.pos.service.CustomerService;
import com.bralaria.pos.service.ProductService;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.fail;

/** Drives the sales screens through their controllers, dialogs and the database. */
final class Fx {

    /**
     * Atomic, so concurrent calls to unique still get distinct numbers.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    private Fx() { }

    /** A name no other test uses. */
    static String unique(String base) {
        // % binds tighter than +, so only the last six digits of nanoTime are used; SEQ separates
        // calls that land on the same digits, e.g. "Tea-123456-7".
        return base + "-" + System.nanoTime() % 1_000_000 + "-" + SEQ.incrementAndGet();
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the first declared method with this name and parameter count; overloads with the
     * same count are not told apart, and inherited methods are not searched.
     */
    private static Method method(Object target, String name, int args) {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new IllegalArgumentException("No method " + name);
    }

    /** Calls a controller method on the FX thread and waits for it. */
    static void call(Object target, String name, Object... args) {
        // Screens.onFx runs the call on the FX thread and blocks the test until it returns.
        Screens.onFx(() -> method(target, name, args.length).invoke(target, args));
    }

    /** Calls a controller method on the FX thread without waiting (it opens a blocking dialog). */
    static void callLater(Object target, String name, Object... args) {
        // The method is resolved on the calling thread, so a wrong name fails in the test rather
        // than inside the FX runnable.
        Method m = method(target, name, args.length);
        Platform.runLater(() -> {
            try {
                m.invoke(target, args);
            } catch (ReflectiveOperationException e) {
                // Thrown on the FX thread, so it does not reach the test thread.
                throw new IllegalStateException(e);
            }
        });
    }

    static void waitUntil(String what, BooleanSupplier cond) {
        // The deadline is 20 s from now, and the condition is checked before the first sleep.
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            if (cond.getAsBoolean()) return;
            // The interrupt flag is restored and polling continues until the deadline.
            try { Thread.sleep(50); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        fail("Timed out waiting for " + what);
    }

    /** The showing dialog (Alert or Dialog) that matches, waiting for it to open. */
    static DialogPane dialog(String what, Predicate<DialogPane> match) {
        // A one-element array carries the match out of the lambda.
        DialogPane[] found = new DialogPane[1];
        waitUntil(what, () -> Screens.onFx(() -> {
            // The loop runs over a copy of the window list taken at this moment.
            for (Window w : new ArrayList<>(Window.getWindows())) {
                if (w.isShowing() && w.getScene() != null
                        && w.getScene().getRoot() instanceof DialogPane dp && match.test(dp)) {
                    found[0] = dp;
                    return true;
                }
            }
            return false;
        }));
        return found[0];
    }

    static String title(DialogPane dp) {
        // Assumes the dialog is hosted in a Stage.
        return ((Stage) dp.getScene().getWindow()).getTitle();
    }

    static String text(DialogPane dp) {
        // Header and content are joined with a newline, and a null part adds nothing; e.g. a
        // header "Saved" with no content gives "Saved\n".
        return (dp.getHeaderText() == null ? "" : dp.getHeaderText() + "\n")
                + (dp.getContentText() == null ? "" : dp.getContentText());
    }

    /** Presses the dialog button of that type. */
    static void press(DialogPane dp, ButtonType type) {
        Screens.onFx(() -> { ((Button) dp.lookupButton(type)).fire(); return null; });
    }

    /** Presses the dialog button whose text is {@code label}. */
    static void press(DialogPane dp, String label) {
        Screens.onFx(() -> {
            for (ButtonType bt : dp.getButtonTypes()) {
                // The button text must match the label exactly.
                if (bt.getText().equals(label)) { ((Button) dp.lookupButton(bt)).fire(); return null; }
            }
            throw new IllegalArgumentException("No button " + label + " in " + dp.getButtonTypes());
        });
    }

    /** The showing window (not the screen's own stage) whose title starts with {@code prefix}. */
    static Stage window(String prefix) {
        Stage[] found = new Stage[1];
        waitUntil("window " + prefix, () -> Screens.onFx(() -> {
            for (Window w : new ArrayList<>(Window.getWindows())) {
                // Returns the first showing stage in window-list order whose title starts with the
                // prefix.
                if (w.isShowing() && w instanceof Stage s && s.getTitle() != null && s.getTitle().startsWith(prefix)) {
                    found[0] = s;
                    return true;
                }
            }
            return false;
        }));
        return found[0];
    }

    /** Button with that text anywhere under {@code root}. */
    static Button button(Node root, String label) {
        // Only nodes with the "button" style class are searched, and the first text match wins.
        for (Node n : root.lookupAll(".button")) {
            if (n instanceof Button b && label.equals(b.getText())) return b;
        }
        throw new IllegalArgumentException("No button " + label);
    }

    // ── Data ─────────────────────────────────────────────────────────────

    static Product product(String name, double price, double stock) {
        Product p = new Product();
        p.setNameEn(name);
        p.setUnit("pcs");
        p.setSellingPrice(price);
        // The purchase price is half the selling price, e.g. 100 → 50.
        p.setPurchasePrice(price / 2);
        p.setStockQty(stock);
        p.setActive(true);
        int id = new ProductService().saveProduct(p);
        // The product is reloaded by id, so callers get it as it was stored.
        return new ProductDao().findById(id);
    }

    static double stock(Product p) {
        // Reads the quantity from the database on every call, not from the passed object.
        return new ProductDao().findById(p.getId()).getStockQty();
    }

    static Customer customer(String name) {
        Customer c = new Customer();
        c.setName(name);
        c.setActive(true);
        // save returns the new id, and the customer is re-read with it.
        int id = new CustomerService().save(c);
        return new CustomerService().findById(id);
    }

    /** Rows of {@code sql} (one parameter per ?), each as an array of column values. */
    static List<Object[]> rows(String sql, Object... params) {
        List<Object[]> out = new ArrayList<>();
        try (PreparedStatement ps = DatabaseManager.getInstance().getConnection().prepareStatement(sql)) {
            // JDBC parameters are 1-based, so params[0] binds to the first ?.
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Object[] r = new Object[n];
                    for (int i = 0; i < n; i++) r[i] = rs.getObject(i + 1);
                    out.add(r);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    static int count(String sql, Object... params) {
        // Takes column one of row one, so the query must return at least one row, e.g. SELECT
        // COUNT(*).
        return ((Number) rows(sql, params).get(0)[0]).intValue();
    }

    /** Closes every window other than {@code keep}, e.g. a receipt left open. */
    static void closeOthers(Stage keep) {
        // Windows are closed on the FX thread, iterating a copy because closing changes the window
        // list.
        Screens.onFx(() -> {
            for (Window w : new ArrayList<>(Window.getWindows())) {
                if (w != keep && w.isShowing() && w instanceof Stage s) s.close();
            }
            return null;
        });
    }
}
