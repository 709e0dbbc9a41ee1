/*
 * A raise from fromId; bet is the amount sent with the raise.
 */
package com.garmeren.android.poker.core.command;

public class RaiseCommand extends BaseCommand {
    public int bet;

    public RaiseCommand(String fromId, int bet) {
        super(fromId, RAISE);
        this.bet = bet;
    }
}
