package com.garmeren.module.linglongcat.events;

/**
 * click the bottom nav item，then send ClickBottomBtnEvent
 */
public class ClickBottomBtnEvent {
    /**
     * Carries only the item index, so subscribers decide for themselves what that position means.
     */
    public int sequence;

    /**
     *
     * @param sequence menu list item number
     */
    public ClickBottomBtnEvent(int sequence) {
        this.sequence = sequence;
    }
}
