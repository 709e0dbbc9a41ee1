/*
 * Events a map plugin reports to its host: taps on single or grouped markers, camera stops, the
 * markers in view, and the end of initialization.
 */
package com.garmeren.android.common.map;

import java.util.List;

public interface MapEventCallback {

    /**
     * A single marker, or its popup, was tapped.
     */
    void callback(MapPoint point);

    /**
     * A group marker was tapped.
     */
    void callback(List<MapPoint> points);

    /**
     * The camera stopped: its center, the visible radius and the zoom.
     */
    void onLocationChanged(double lat, double lng, double radius, float zoom);

    /**
     * The markers now on screen.
     */
    void onLocationChanged(List<MapPoint> points);

    void onInitComplete();
}
