// Stand-in for Google Maps' Projection: Web Mercator between the map and the view's pixels, for one camera.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private static final double MAX_LATITUDE = 85.05112878;
    private final int mWidth;
    private final int mHeight;
    private final double mWorldSize;
    private final double mCenterX;
    private final double mCenterY;

    Projection(CameraPosition camera, int width, int height, float density) {
        mWidth = width;
        mHeight = height;
        // Only target and zoom are used; tilt and bearing neither turn nor skew the projection
        // here, unlike Google Maps.
        mWorldSize = worldSize(camera.zoom, density);
        mCenterX = x(camera.target.longitude) * mWorldSize;
        mCenterY = y(camera.target.latitude) * mWorldSize;
    }

    /** Width of the whole world in pixels at a zoom level. */
    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2, zoom);
    }

    /** Longitude as a fraction of the world's width, 0 at 180 W. */
    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude as a fraction of the world's height, 0 at the north edge. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    static double longitude(double x) {
        return x * 360.0 - 180.0;
    }

    public Point toScreenLocation(LatLng location) {
        double px = x(location.longitude) * mWorldSize - mCenterX + mWidth / 2.0;
        double py = y(location.latitude) * mWorldSize - mCenterY + mHeight / 2.0;
        return new Point((int) Math.round(px), (int) Math.round(py));
    }

    public LatLng fromScreenLocation(Point point) {
        double wx = (point.x - mWidth / 2.0 + mCenterX) / mWorldSize;
        double wy = (point.y - mHeight / 2.0 + mCenterY) / mWorldSize;
        return new LatLng(latitude(wy), longitude(wx));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng southwest = fromScreenLocation(new Point(0, mHeight));
        LatLng northeast = fromScreenLocation(new Point(mWidth, 0));
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }
}
