// Stand-in for ExoPlayer's TrackSelection: a choice among the tracks of a stream, made by its Factory.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {
    interface Factory {
    }
}
