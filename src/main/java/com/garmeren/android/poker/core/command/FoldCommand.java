/*
 * A fold from fromId, carrying nothing beyond the sender and the action.
 */
package com.garmeren.android.poker.core.command;

public class FoldCommand extends BaseCommand {
    public FoldCommand(String fromId) {
        super(fromId, FOLD);
    }
}
