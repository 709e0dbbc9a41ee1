/*
 * Carries a stream URL and live_type, for which the class defines 1 as playing and 2 as finished.
 */
package com.garmeren.android.events;

public class LiveUrlEvent {
    public static final int TYPE_PLAYING = 1;
    public static final int TYPE_FINISH = 2;

    public String liveUrl;
    public int live_type;

    public LiveUrlEvent(String liveUrl, int live_type) {
        this.liveUrl = liveUrl;
        this.live_type = live_type;
    }
}
