/*
 * Holds three strings, title, player and cover. The fields are final, so they cannot change after
 * construction.
 */
package com.garmeren.android.events;

public class MatchFormStepOneEvent {
    public final String title;
    public final String player;
    public final String cover;

    public MatchFormStepOneEvent(String title, String player, String cover) {
        this.title = title;
        this.player = player;
        this.cover = cover;
    }
}
