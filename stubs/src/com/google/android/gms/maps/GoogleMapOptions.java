// Stand-in for Google Maps' GoogleMapOptions: settings for a new MapView.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
    private boolean mLiteMode;

    public GoogleMapOptions liteMode(boolean enabled) {
        // Stored only; lite mode changes nothing in this stub.
        mLiteMode = enabled;
        return this;
    }
}
