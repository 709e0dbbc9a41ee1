/*
 * Asks for a left or right drawer to open, tagged with an int key and optional extra data.
 */
package com.garmeren.android.events;

public class OpenDrawEvent {
    /**
     * direction is expected to hold LEFT_DRAW (0) or RIGHT_DRAW (1). It is a plain int, so other
     * values are not rejected.
     */
    public final static int LEFT_DRAW = 0;
    public final static int RIGHT_DRAW = 1;
    public int direction;
    /**
     * Receivers can compare hashkey with their own key through isSame.
     */
    public int hashkey;
    public String extraText;
    public Long extraLong;

    public OpenDrawEvent(int direction, int hashkey) {
        this.direction = direction;
        this.hashkey = hashkey;
    }

    /**
     * The Long and String overloads differ only in the third parameter, so passing a bare null
     * literal there will not compile, because both overloads match.
     */
    public OpenDrawEvent(int direction, int hashkey, Long extraLong) {
        this.direction = direction;
        this.hashkey = hashkey;
        this.extraLong = extraLong;
    }

    public OpenDrawEvent(int direction, int hashkey, String extraText) {
        this.direction = direction;
        this.hashkey = hashkey;
        this.extraText = extraText;
    }

    /**
     * Uses plain int equality. For example, an event built with hashkey 42 returns true for
     * isSame(42) and false for isSame(43).
     */
    public boolean isSame(int hashkey) {
        return hashkey == this.hashkey;
    }
}
