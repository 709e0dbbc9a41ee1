// Stand-in for ExoPlayer's DefaultBandwidthMeter: no transfers are measured here, so it reports no estimate.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter implements BandwidthMeter {
    public static final long NO_ESTIMATE = -1;

    @Override
    public long getBitrateEstimate() {
        // Always NO_ESTIMATE here, while ExoPlayer's meter measures transfers.
        return NO_ESTIMATE;
    }
}
