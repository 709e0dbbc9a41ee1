/*
 * Carries a url with two ints, index and duration, all final.
 */
package com.garmeren.android.events;

public class RefreshVoiceProgressEvent {
    public final String url;
    public final int index;
    public final int duration;

    public RefreshVoiceProgressEvent(String url,int index,int duration){
        // The fields are assigned in a different order from the parameters. This has no effect,
        // because each assignment is independent.
        this.index = index;
        this.url = url;
        this.duration = duration;
    }
}
