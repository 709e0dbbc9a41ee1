/*
 * Carries one visibility flag; the constructor always overwrites the false default.
 */
package com.garmeren.android.fragments.split;

public class SetFloatListVisibleEvent {

    public boolean isVisible = false;

    public SetFloatListVisibleEvent(boolean isVisible) {
        this.isVisible = isVisible;
    }
}
