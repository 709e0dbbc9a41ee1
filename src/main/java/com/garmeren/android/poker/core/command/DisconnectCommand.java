/*
 * A disconnect from fromId, carrying nothing beyond the sender and the action.
 */
package com.garmeren.android.poker.core.command;

public class DisconnectCommand extends BaseCommand {
    public DisconnectCommand(String fromId) {
        super(fromId, DISCONNECT);
    }
}
