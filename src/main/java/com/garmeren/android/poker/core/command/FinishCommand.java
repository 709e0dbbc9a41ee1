/*
 * A finish message; the constructor does not set winnerId, so it starts as null.
 */
package com.garmeren.android.poker.core.command;

public class FinishCommand extends BaseCommand {
    public String winnerId;

    public FinishCommand(String fromId) {
        super(fromId, FINISH);
    }
}
