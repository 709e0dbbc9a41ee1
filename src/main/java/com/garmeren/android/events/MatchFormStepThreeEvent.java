/*
 * Carries two strings, eggs and path, plus an rtmp flag. All three are set together by one
 * constructor and remain publicly mutable afterwards.
 */
package com.garmeren.android.events;

public class MatchFormStepThreeEvent {
    public String eggs;
    public String path;
    public boolean rtmp;

    public MatchFormStepThreeEvent(String eggs, String path, boolean rtmp) {
        this.eggs = eggs;
        this.path = path;
        this.rtmp = rtmp;
    }
}
