// Stand-in for the Amazon ads SDK's AdTargetingOptions: targeting hints sent with an ad request.
package com.amazon.device.ads;

public class AdTargetingOptions {
    private boolean geoLocation;

    public AdTargetingOptions enableGeoLocation(boolean enable) {
        geoLocation = enable;
        return this;
    }

    public boolean isGeoLocationEnabled() {
        return geoLocation;
    }
}
