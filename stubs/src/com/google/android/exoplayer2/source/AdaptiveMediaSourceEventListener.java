// Stand-in for ExoPlayer's AdaptiveMediaSourceEventListener: told of an adaptive source's loading events.
package com.google.android.exoplayer2.source;

public interface AdaptiveMediaSourceEventListener {
}
