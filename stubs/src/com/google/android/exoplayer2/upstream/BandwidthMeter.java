// Stand-in for ExoPlayer's BandwidthMeter: estimates the network bandwidth.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
    long getBitrateEstimate();
}
