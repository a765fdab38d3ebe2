package com.bralaria.pos.util;

import com.bralaria.pos.dao.ProductDao;
import com.bralaria.pos.model.Category;
import com.bralaria.pos.model.Product;
import com.bralaria.pos.service.LookupService;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import javafx.scene.control.ComboBox;

public class DialogHelper {

    private static List<String> buildBrandList(ProductDao productDao) {
        // Case-insensitive ordering drops brands that differ only in case, keeping the first one
        // added, so lookup entries win over product values.
        TreeSet<String> set = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        set.addAll(LookupService.getInstance().getValues("lookup.product_brands"));
        if (productDao != null) {
            set.addAll(productDao.findDistinctBrands());
        }
        return new ArrayList<>(set);
    }

    private static List<String> buildUnitList(ProductDao productDao) {
        // Insertion order keeps lookup units first; unlike brands, units differing only in case
        // stay as separate entries.
        LinkedHashSet<String> set = new LinkedHashSet<>();
        // Saved lookup units form the base set
        set.addAll(LookupService.getInstance().getValues("lookup.product_units"));
        // Plus any units used by existing products
        if (productDao != null) {
            set.addAll(productDao.findDistinctUnits());
        }
        return new ArrayList<>(set);
    }

    /**
     * Makes an editable ComboBox filter its items as the user types.
     *
     * Behaviour:
     *   • User can type into the combo (editable=true)
     *   • Suggestions filter live as the user types (case-insensitive contains)
     *   • Focus-out with a typed value: if it matches a known item (ignoring case),
     *     snap to that canonical casing; otherwise the last committed value is restored
     *   • Focus-out with no value: the value is left untouched
     *   • On focus-out the dropdown is reset to the FULL list, so it never looks
     *     filtered when the user isn't actively searching
     */
    private static void makeSearchable(ComboBox<String> combo, List<String> allItems) {
        combo.getItems().setAll(allItems);
        combo.setEditable(true);
        ComboSearch.allowSpaces(combo);

        // Private copy, so later changes to the caller's list or to combo items never shrink the
        // set that filtering and snapping work from.
        List<String> master = new ArrayList<>(allItems);
        // Track the last *committed* selection so we can restore it on abandon.
        String[] lastConfirmed = { combo.getValue() };
        // Flag that keeps the key handler from filtering while the focus-lost
        // handler is restoring the list and value.
        boolean[] restoring = { false };

        // Blank or null values never overwrite lastConfirmed, so clearing the field cannot erase
        // the value restored on focus-out.
        combo.valueProperty().addListener((good, oldVal, newVal) -> {
            if (newVal != null && !newVal.isBlank()) lastConfirmed[0] = newVal;
        });

        combo.getEditor().setOnKeyReleased(event -> {
            if (restoring[0]) return;
            String typed = combo.getEditor().getText();
            if (typed == null) typed = "";
            String filter = typed.toLowerCase();
            List<String> matches = master.stream()
                    .filter(s -> s.toLowerCase().contains(filter))
                    .collect(Collectors.toList());

            int caret = combo.getEditor().getCaretPosition();
            combo.getItems().setAll(matches);
            // Re-setting the text after setAll is needed because replacing the items can clear or
            // change the editor text; the caret saved beforehand is then put back so typing
            // continues where it was.
            combo.getEditor().setText(typed);
            combo.getEditor().positionCaret(caret);

            // The popup opens only when something was typed and matches exist; an empty filter
            // keeps it closed even though every item matches.
            if (!matches.isEmpty() && !filter.isEmpty()) {
                combo.show();
            }
        });

        combo.focusedProperty().addListener((good, wasFocused, isFocused) -> {
            if (isFocused) return;
            // Focus is LEAVING the combo: resolve the typed text against the master list.
            restoring[0] = true;
            try {
                String typed = combo.getEditor().getText();
                // Always restore the full master list so the dropdown isn't
                // stuck on a filter the next time the user clicks it open.
                combo.getItems().setAll(master);
                if (typed == null || typed.isBlank()) return;   // empty → leave value untouched

                // Snap to a known item only if the typed text matches
                // a known one (case-insensitive).
                String match = master.stream()
                        .filter(s -> s.equalsIgnoreCase(typed.trim()))
                        .findFirst()
                        .orElse(null);
                if (match != null) {
                    // Snap onto the canonical master entry (e.g. correct casing).
                    combo.setValue(match);
                    combo.getEditor().setText(match);
                    lastConfirmed[0] = match;
                } else {
                    // No match: fall back to the last committed value.
                    String prev = lastConfirmed[0];
                    if (prev != null && !prev.isBlank()) combo.setValue(prev);
                    combo.getEditor().setText(prev != null ? prev : "");
                }
            } finally {
                restoring[0] = false;
            }
        });
    }

    /**
     * Convenience overload: opens the dialog with no pre-filled Invoice field.
     */
    public static void showProductDialog(Product existing,
                                         List<Category> categories,
                                         java.util.function.Consumer<Product> onSave,
                                         Runnable onAfterPersist) {
        // A null Invoice field leaves it empty in the dialog.
        showProductDialog(existing, categories, null, onSave, onAfterPersist);
    }

}
