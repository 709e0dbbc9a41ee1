/*
 * Holds one boolean, fixed at construction, telling whether to go full screen.
 */
package com.garmeren.android.common.player;

public class FullScreenEventFromPlayerUI {
    public boolean toFullFlag;

    public FullScreenEventFromPlayerUI(boolean toFull) {
        this.toFullFlag = toFull;
    }
}
