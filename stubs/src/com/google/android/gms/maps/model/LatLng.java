// Stand-in for Google Maps' LatLng: a point in degrees, latitude clamped and longitude wrapped.
package com.google.android.gms.maps.model;

/**
 * Unlike Google Maps' LatLng, this stub has no equals or hashCode, so two points with the same
 * coordinates compare unequal.
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
        if (longitude >= -180.0 && longitude < 180.0) {
            this.longitude = longitude;
        } else {
            this.longitude = ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        }
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
