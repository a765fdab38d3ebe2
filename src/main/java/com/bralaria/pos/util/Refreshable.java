/*
 * Declares a one-method contract for objects whose data can be reloaded on request.
 */
package com.bralaria.pos.util;

public interface Refreshable {
    /**
     * Returns nothing and declares no checked exceptions.
     */
    void refreshData();
}
