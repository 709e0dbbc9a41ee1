/*
 * Carries a single int quantity in a public field the constructor sets.
 */
package com.garmeren.android.events;

public class ChangedQuantityEvent {
    public int quantity;

    public ChangedQuantityEvent(int quantity) {
        this.quantity = quantity;
    }
}
