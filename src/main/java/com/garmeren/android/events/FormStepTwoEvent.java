/*
 * Carries price as an unparsed String in a public field the constructor sets.
 */
package com.garmeren.android.events;

public class FormStepTwoEvent {
    public String price;

    public FormStepTwoEvent(String price) {
        this.price = price;
    }
}
