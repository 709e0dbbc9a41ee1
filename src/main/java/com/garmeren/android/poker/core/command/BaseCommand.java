/*
 * Sending and receiving go through toString and parseCommand, and the two must stay in step.
 * toString writes the fields of the concrete subclass, and parseCommand reads action first to pick
 * the class that receives them.
 */
package com.garmeren.android.poker.core.command;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * A game message, sent as JSON text whose "action" field tells the command kind.
 */
public class BaseCommand {
    public static final int CONNECT = 0;
    public static final int DEAL = 1;
    public static final int CALL = 2;
    public static final int CHECK = 3;
    public static final int RAISE = 4;
    public static final int FOLD = 5;
    public static final int OUT = 6;
    public static final int RESULT = 7;
    public static final int DISCONNECT = 8;
    public static final int FINISH = 9;
    public static final int OPERABLE = 10;

    /**
     * Indexed by action, so this order must match the constants above: for example, action 4
     * selects RaiseCommand. A new command needs both a constant and an entry at that index.
     */
    private static final Class[] TYPES = new Class[]{ConnectCommand.class, DealCommand.class, CallCommand.class,
            CheckCommand.class, RaiseCommand.class, FoldCommand.class, OutCommand.class, ResultCommand.class,
            DisconnectCommand.class, FinishCommand.class, OperableCommand.class};

    public int action;
    public String fromId;

    public BaseCommand(String fromId, int action) {
        this.fromId = fromId;
        this.action = action;
    }

    public static BaseCommand parseCommand(String text) {
        JsonObject json = new JsonParser().parse(text).getAsJsonObject();
        // An action outside 0 to 10 throws ArrayIndexOutOfBoundsException, and a missing action
        // throws NullPointerException. Text that is not a JSON object throws from Gson.
        return (BaseCommand) new Gson().fromJson(json, TYPES[json.get("action").getAsInt()]);
    }

    @Override
    public String toString() {
        // Gson writes the runtime class's fields, so a RaiseCommand's text carries bet along with
        // action and fromId.
        return new Gson().toJson(this);
    }
}
