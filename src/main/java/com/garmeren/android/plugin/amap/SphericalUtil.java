/*
 * Computes a destination point on a sphere of the Earth's mean radius, for the AMap LatLng type.
 */
package com.garmeren.android.plugin.amap;

import com.amap.api.maps.model.LatLng;

/**
 * Great-circle geometry on the Earth's sphere, for the map's LatLng.
 */
class SphericalUtil {
    private static final double EARTH_RADIUS = 6371009;

    /**
     * The point distance meters away from from, along the given heading in degrees clockwise from
     * north.
     */
    static LatLng computeOffset(LatLng from, double distance, double heading) {
        // This is the angular distance in radians. Because the radius is in meters, distance must
        // be meters: 111,195 m gives about 0.01745 rad, one degree, so heading 0 from (0, 0)
        // returns about (1, 0).
        double d = distance / EARTH_RADIUS;
        double h = Math.toRadians(heading);
        double lat = Math.toRadians(from.latitude);
        double lng = Math.toRadians(from.longitude);
        double sinLat = Math.sin(lat) * Math.cos(d) + Math.cos(lat) * Math.sin(d) * Math.cos(h);
        double dLng = Math.atan2(Math.sin(h) * Math.sin(d) * Math.cos(lat), Math.cos(d) - Math.sin(lat) * sinLat);
        // The longitude is lng plus dLng and is not wrapped into a range here.
        return new LatLng(Math.toDegrees(Math.asin(sinLat)), Math.toDegrees(lng + dLng));
    }
}
