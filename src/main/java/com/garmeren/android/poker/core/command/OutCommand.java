/*
 * An out message from fromId, with no fields of its own.
 */
package com.garmeren.android.poker.core.command;

public class OutCommand extends BaseCommand {
    public OutCommand(String fromId) {
        super(fromId, OUT);
    }
}
