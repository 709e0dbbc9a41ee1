/*
 * A deal message whose constructor takes no cards, so the cards are added to the initially empty
 * list after construction, before the command is sent.
 */
package com.garmeren.android.poker.core.command;

import com.garmeren.android.poker.core.model.Card;

import java.util.ArrayList;
import java.util.List;

/**
 * tableState 0 deals the hole cards of belongId, 1 the flop, 2 the turn and 3 the river.
 */
public class DealCommand extends BaseCommand {
    public String belongId;
    public int tableState;
    public List<Card> cards = new ArrayList<>();

    public DealCommand(String fromId, String belongId, int tableState) {
        super(fromId, DEAL);
        this.belongId = belongId;
        this.tableState = tableState;
    }
}
