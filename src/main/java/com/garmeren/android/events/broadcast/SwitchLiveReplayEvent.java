/*
 * Carries a mode, MODE_LIVE (0) or MODE_REPLAY (1); the constructor does not check it.
 */
package com.garmeren.android.events.broadcast;

/**
 * 开播和重播 播放控制器
 */
public class SwitchLiveReplayEvent {
    public int mode;
    public static final int MODE_LIVE = 0;
    public static final int MODE_REPLAY = 1;

    public SwitchLiveReplayEvent(int mode) {
        this.mode = mode;
    }
}
