/*
 * An event carrying a message together with its round number and a win flag, all set at
 * construction.
 */
package com.garmeren.android.poker.core.event;

public class BackupMessageEvent {
    public boolean isWinFlag;
    public int round;
    public String message;

    public BackupMessageEvent(boolean isWinFlag, int round, String message) {
        this.isWinFlag = isWinFlag;
        this.round = round;
        this.message = message;
    }
}
