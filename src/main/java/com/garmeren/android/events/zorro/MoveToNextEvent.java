/*
 * Immutable answer result holding a chat id, a selected location index, a correctness flag and the
 * answer text, all set once by the constructor.
 */
package com.garmeren.android.events.zorro;

public class MoveToNextEvent {
    public final long chatId;
    public final int selectLocation;
    public final boolean correctAnswer;
    public final String strAnswer;

    public MoveToNextEvent(long chatId, int selectLocation, final boolean correctAnswer, String strAnswer) {
        this.chatId = chatId;
        this.selectLocation = selectLocation;
        this.correctAnswer = correctAnswer;
        this.strAnswer = strAnswer;
    }
}
