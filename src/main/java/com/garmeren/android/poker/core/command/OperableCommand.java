/*
 * Its one field, enable, is fixed at construction together with the sender id.
 */
package com.garmeren.android.poker.core.command;

/**
 * Local only: tells the UI whether the own player may act now.
 */
public class OperableCommand extends BaseCommand {
    public boolean enable;

    public OperableCommand(String fromId, boolean enable) {
        super(fromId, OPERABLE);
        this.enable = enable;
    }
}
