/*
 * Event object carrying one public boolean, which is set at construction.
 */
package com.garmeren.android.common.player;

public class SwitchCommentEventFromPlayerUI {
    public boolean switchFlag = false;

    public SwitchCommentEventFromPlayerUI(boolean switchFlag){
        this.switchFlag = switchFlag;
    }
}
