// Stand-in for Google Maps' Marker: a pin on the map, drawn by the MapView.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final String mId;
    private final GoogleMap mMap;
    private final LatLng mPosition;
    private final BitmapDescriptor mIcon;
    private float mAlpha = 1f;
    /**
     * The title starts null because these MarkerOptions carry no title, unlike Google Maps'
     * options, whose title a new marker takes.
     */
    private String mTitle;

    public Marker(String id, MarkerOptions options, GoogleMap map) {
        mId = id;
        mMap = map;
        mPosition = options.getPosition();
        mIcon = options.getIcon();
    }

    public String getId() {
        return mId;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public float getAlpha() {
        return mAlpha;
    }

    public void setAlpha(float alpha) {
        mAlpha = alpha;
        mMap.redraw();
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void showInfoWindow() {
        mMap.showInfoWindow(this);
    }
}
