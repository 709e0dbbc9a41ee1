/*
 * Carries a single boolean that is fixed once in the constructor and then read directly.
 */
package com.garmeren.module.gram;

public class Gram2Event {
    public final boolean value;

    public Gram2Event(boolean value) {
        this.value = value;
    }
}
