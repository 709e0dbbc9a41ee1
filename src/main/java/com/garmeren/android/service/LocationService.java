/*
 * Keeps the stored position up to date. On creation it registers a listener with the shared
 * LocationProxy and starts it, and onDestroy stops it. Each fix is saved to AppConfiguration, then
 * reverse-geocoded to an address, and the city of that address is geocoded forward to give
 * offsetGeo. When a lookup fails, offsetGeo falls back to the fix passed through
 * Util.formatDouble. The first valid fix also announces itself with a LocationInitialEvent on the
 * main thread.
 */
package com.garmeren.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.common.location.GeocoderProxy;
import com.garmeren.android.common.location.GpsLocation;
import com.garmeren.android.common.location.LocationProxy;
import com.garmeren.android.common.location.OnLocationChangedListener;
import com.garmeren.android.common.location.SearchAddressCallback;
import com.garmeren.android.common.location.SearchGeoCallback;
import com.garmeren.android.events.LocationInitialEvent;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.Util;

import java.util.List;

public class LocationService extends Service {

    private static final String TAG = "LocationService";
    /**
     * Created with the service on the main thread, so runnables posted here run there, whatever
     * thread delivers location updates.
     */
    private Handler mainHandler = new Handler();

    public LocationService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LocationProxy.getProxy()
                .init(this, new OnLocationChangedListener() {
                    @Override
                    public void onLocationChanged(final GpsLocation location) {
                        // Checked before the new coordinates are stored, so the event fires only
                        // while no valid position has been saved yet, normally for the first fix.
                        if (!Util.validateLocation(AppConfiguration.get().lat, AppConfiguration.get().lng)) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    EventBus.getBus().post(new LocationInitialEvent());
                                }
                            });
                        }
                        // Saved before geocoding, so the fallbacks below use these new
                        // coordinates.
                        AppConfiguration.get().lat = location.lat;
                        AppConfiguration.get().lng = location.lng;
                        AppConfiguration.save();
                        CLog.i(TAG, "Receive a location : " + AppConfiguration.get().lat + " , " + AppConfiguration.get().lng);

                        // A new proxy is made per fix; the city lookup below reuses the same
                        // instance.
                        final GeocoderProxy geocoderProxy = new GeocoderProxy(getApplicationContext());
                        geocoderProxy.searchAddressByGeo(location.lat, location.lng, new SearchAddressCallback() {
                            @Override
                            public void callback(boolean success, GpsLocation result) {
                                if (success) {
                                    // The address is saved on every successful reverse lookup,
                                    // even when no city comes back.
                                    AppConfiguration.get().address = result.address;
                                    AppConfiguration.save();
                                    CLog.i(TAG, "The address is : " + result.address + "   City : " + result.city);
                                    // Without a city, offsetGeo keeps its previous value.
                                    if (!TextUtils.isEmpty(result.city)) {
                                        geocoderProxy.searchGeoByAddress(result.city, new SearchGeoCallback() {
                                            @Override
                                            public void callback(boolean success, List<GpsLocation> result) {
                                                if (success && result.size() > 0) {
                                                    // The first geocoded match for the city becomes
                                                    // offsetGeo, written as lat,lng.
                                                    AppConfiguration.get().offsetGeo = result.get(0).lat + "," + result
                                                            .get(0).lng;
                                                } else {
                                                    // Fallback: the stored fix is passed through
                                                    // Util.formatDouble with the pattern 0.## and joined
                                                    // as lat,lng.
                                                    double lat = Util.formatDouble(AppConfiguration.get().lat, "0.##");
                                                    double lng = Util.formatDouble(AppConfiguration.get().lng, "0.##");
                                                    AppConfiguration.get().offsetGeo = lat + "," + lng;
                                                }
                                                AppConfiguration.save();
                                            }
                                        });
                                    }
                                } else {
                                    // A failed reverse lookup gets the same fallback, so offsetGeo
                                    // is set even without an address.
                                    double lat = Util.formatDouble(AppConfiguration.get().lat, "0.##");
                                    double lng = Util.formatDouble(AppConfiguration.get().lng, "0.##");
                                    AppConfiguration.get().offsetGeo = lat + "," + lng;
                                    AppConfiguration.save();
                                }
                            }
                        });
                    }
                });
        // begin runs after init, so the listener is in place before updates start.
        CLog.i(TAG, "Start fecth location geocode");
        LocationProxy.getProxy()
                .begin();
    }

    @Override
    public void onDestroy() {
        // Stops location updates when the service goes away.
        LocationProxy.getProxy().stop();
        super.onDestroy();
    }
}
