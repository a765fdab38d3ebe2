package com.bralaria.pos.util;

/**
 * Implemented by any view or dialog controller that handles keyboard shortcuts.
 *
 * <p>All methods are {@code default} and do nothing — implement only the
 * callbacks that are meaningful for your screen.
 *
 * <pre>
 *   // Example — inside a controller
 *   {@literal @}Override public void onShortcutNew()    { handleAdd(); }
 *   {@literal @}Override public void onShortcutSearch() { searchField.requestFocus(); }
 * </pre>
 */
public interface ShortcutAware {

    /** Create a new record (invoice, customer, product, etc.) */
    default void onShortcutNew() {}

    /** Edit the selected record */
    default void onShortcutEdit() {}

    /** Focus the search / filter field */
    default void onShortcutSearch() {}

    /** Print the selected record or current view */
    default void onShortcutPrint() {}

    /** Delete the selected record */
    default void onShortcutDelete() {}

    /** Reload / refresh the data table */
    default void onShortcutRefresh() {}

    /** Clear the current cart / in-progress transaction */
    default void onShortcutClearCart() {}

    /** Focus the customer search field */
    default void onShortcutFocusCustomer() {}

    /** Focus the product search / barcode field */
    default void onShortcutFocusProduct() {}

    /** Focus the quantity field */
    default void onShortcutFocusQty() {}

    /** Show reminder / follow-up panel */
    default void onShortcutReminder() {}
}
