/*
 * A result message; the constructor does not set winnerId, so it starts as null.
 */
package com.garmeren.android.poker.core.command;

public class ResultCommand extends BaseCommand {
    public String winnerId;

    public ResultCommand(String fromId) {
        super(fromId, RESULT);
    }
}
