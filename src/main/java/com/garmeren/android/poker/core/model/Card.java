/*
 * A playing card stored as two small ints. NUMBERS maps num to its face label: for example, num 9
 * gives "J".
 */
package com.garmeren.android.poker.core.model;

/**
 * num 0 to 12 runs from 2 up to the ace; suit 0 spade, 1 heart, 2 club, 3 diamond.
 */
public class Card {
    public static final String[] NUMBERS = new String[]{"2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "A"};

    public int num;
    public int suit;

    public Card(int num, int suit) {
        this.num = num;
        this.suit = suit;
    }
}
