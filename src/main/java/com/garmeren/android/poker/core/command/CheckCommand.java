/*
 * A check from fromId, carrying nothing beyond the sender and the action.
 */
package com.garmeren.android.poker.core.command;

public class CheckCommand extends BaseCommand {
    public CheckCommand(String fromId) {
        super(fromId, CHECK);
    }
}
