// Stand-in for ExoPlayer's DefaultTrackSelector: the track selector built from a track selection factory.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector extends TrackSelector {
    private final TrackSelection.Factory adaptiveTrackSelectionFactory;

    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
        // The factory is only stored here; no tracks are ever selected.
        this.adaptiveTrackSelectionFactory = adaptiveTrackSelectionFactory;
    }
}
