/*
 * One seat's data for a game: chips, current bet, state code, seat number, dealer flag and hole
 * cards.
 */
package com.garmeren.android.poker.core.model;

import java.util.ArrayList;
import java.util.List;

public class Player {
    /**
     * Indexed by state: 0 out, 1 in play, 2 call, 3 check, 4 raise, 5 fold, 6 win, 7 lose.
     */
    public static final String[] STATES = new String[]{"Waiting", "Ready", "Call", "Check", "Raise", "Fold", "Win", "Lose"};

    public String id;
    public int money;
    public int bet;
    public int state;
    public int position;
    public boolean isDealer;
    public List<Card> hands = new ArrayList<>();

    public Player(String id, int money) {
        this.id = id;
        this.money = money;
    }

    /**
     * Empties the seat completely, money included, unlike Table.reset, which keeps money and only
     * deducts the blinds.
     */
    public void reset() {
        money = bet = state = 0;
        isDealer = false;
        hands.clear();
    }
}
