// Stand-in for Google Maps' UiSettings: which controls and gestures the map allows.
package com.google.android.gms.maps;

/**
 * The flags are only stored and nothing reads them, whereas in Google Maps these setters turn the
 * map's controls and gestures on or off.
 */
public final class UiSettings {
    private boolean mZoomControlsEnabled = true;
    private boolean mZoomGesturesEnabled = true;
    private boolean mScrollGesturesEnabled = true;

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        mZoomGesturesEnabled = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        mScrollGesturesEnabled = enabled;
    }
}
