/*
 * Plain bus message whose public fields are all set in one constructor call; coins is an int
 * count.
 */
package com.garmeren.module.zorro.event;

import com.garmeren.android.model.Chat;

/**
 * Moves a quiz to its end page with the given flag, chat and obtained coins.
 */
public class QuizContinueEvent {
    public int flag;
    public Chat chat;
    public int coins;

    public QuizContinueEvent(int flag, Chat chat, int coins) {
        this.flag = flag;
        this.chat = chat;
        this.coins = coins;
    }
}
