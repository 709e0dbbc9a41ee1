// Stand-in for the AMap location SDK's AMapLocationClient: position fixes from Android's LocationManager (GPS and/or network, as the option asks).
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

public class AMapLocationClient {
    private final LocationManager locationManager;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private boolean started;

    private final LocationListener platformListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (listener != null) {
                // The error code is always LOCATION_SUCCESS here, as only platform fixes are
                // passed on.
                listener.onLocationChanged(new AMapLocation(location));
            }
            if (option.isOnceLocation()) {
                stopLocation();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public AMapLocationClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    /** Starts fixes; without location permission or providers nothing arrives. */
    public void startLocation() {
        if (started || locationManager == null) {
            return;
        }
        started = true;
        AMapLocationClientOption.AMapLocationMode mode = option.getLocationMode();
        try {
            if (mode != AMapLocationClientOption.AMapLocationMode.Battery_Saving
                    && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.getInterval(), 0, platformListener, Looper.getMainLooper());
            }
            if (mode != AMapLocationClientOption.AMapLocationMode.Device_Sensors
                    && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, option.getInterval(), 0, platformListener, Looper.getMainLooper());
            }
        } catch (SecurityException | IllegalArgumentException e) {
            // Without permission this stub just stays stopped and calls nothing, where the AMap
            // SDK reports the failure to the listener with a non-zero error code.
            started = false;
        }
    }

    public void stopLocation() {
        if (started && locationManager != null) {
            locationManager.removeUpdates(platformListener);
        }
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }
}
