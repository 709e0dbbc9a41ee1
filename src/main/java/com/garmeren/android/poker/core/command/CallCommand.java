/*
 * A call from fromId; bet is the amount sent with the call.
 */
package com.garmeren.android.poker.core.command;

public class CallCommand extends BaseCommand {
    public int bet;

    public CallCommand(String fromId, int bet) {
        super(fromId, CALL);
        this.bet = bet;
    }
}
