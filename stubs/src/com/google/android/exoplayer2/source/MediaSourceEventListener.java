// Stand-in for ExoPlayer's MediaSourceEventListener: told of a source's loading events.
package com.google.android.exoplayer2.source;

public interface MediaSourceEventListener {
}
