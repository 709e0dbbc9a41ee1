/*
 * Bus message carrying one of three bot actions: recall, reject or close.
 */
package com.garmeren.module.ama;

public class AmaBotActionEvent {
    public static final int ACTION_RECALL = 0;
    public static final int ACTION_REJECT = 1;
    public static final int ACTION_CLOSE = 2;

    public int action;

    public AmaBotActionEvent(int action) {
        this.action = action;
    }
}
