/*
 * A connect from fromId, carrying the sender's money as an int.
 */
package com.garmeren.android.poker.core.command;

public class ConnectCommand extends BaseCommand {
    public int money;

    public ConnectCommand(String fromId, int money) {
        super(fromId, CONNECT);
        this.money = money;
    }
}
