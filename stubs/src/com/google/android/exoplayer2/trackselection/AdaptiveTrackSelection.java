// Stand-in for ExoPlayer's AdaptiveTrackSelection: track choice that follows the bandwidth; the platform player adapts by itself.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

public final class AdaptiveTrackSelection implements TrackSelection {
    private AdaptiveTrackSelection() {
    }

    public static final class Factory implements TrackSelection.Factory {
        private final BandwidthMeter bandwidthMeter;

        public Factory(BandwidthMeter bandwidthMeter) {
            // The meter is only kept in this stub; ExoPlayer's factory reads it to switch tracks.
            this.bandwidthMeter = bandwidthMeter;
        }
    }
}
