// Stand-in for Google Maps' MarkerOptions: where a new marker goes and how it looks.
package com.google.android.gms.maps.model;

/**
 * Holds only position and icon, unlike Google Maps' fuller options.
 */
public final class MarkerOptions {
    private LatLng mPosition;
    private BitmapDescriptor mIcon;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }
}
