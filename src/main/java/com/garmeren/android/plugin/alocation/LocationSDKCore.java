/*
 * Feeds location fixes from the AMap location client to a LocationCore listener. init builds the
 * client for continuous, high-accuracy, GPS-first updates every 1000 ms and registers this object
 * as the client's listener. begin and stop then start and stop updates, and each good fix is
 * converted into a GpsLocation and passed on. mContext acts as the "initialised" flag that begin
 * and stop check, and destroy clears it.
 */
package com.garmeren.android.plugin.alocation;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.garmeren.android.common.location.GpsLocation;
import com.garmeren.android.common.location.LocationCore;
import com.garmeren.android.common.location.OnLocationChangedListener;
import com.garmeren.android.utils.CLog;

public class LocationSDKCore implements LocationCore, AMapLocationListener {
    private Context mContext;
    static final String TAG = "AmapLocationSDKCore";
    private AMapLocationClient locationClient;
    private OnLocationChangedListener mLocationListener;
    private AMapLocationClientOption locationOption;

    @Override
    public void onLocationChanged(AMapLocation location) {
        // Fixes that are null or carry a non-zero error code are dropped without notice.
        if (location != null && location.getErrorCode() == 0) {
            // The timestamp is the device clock at delivery, not the time the fix was taken.
            GpsLocation gpsLocation = new GpsLocation(location.getLatitude(), location.getLongitude(), null, location.getSpeed(), location.getAccuracy(), System.currentTimeMillis());
            mLocationListener.onLocationChanged(gpsLocation);
            CLog.i(TAG, "Receive a location : " + location.getLatitude() + " , " + location.getLongitude());
        }
    }

    @Override
    public void begin(boolean isfrst) {
        // A null mContext means init has not run or destroy has already run, so the call is
        // ignored.
        if (mContext != null) {
            CLog.i(TAG, "Amap start location");
            locationClient.startLocation();
        }
    }

    @Override
    public void stop() {
        if (mContext != null) {
            locationClient.stopLocation();
        }
    }

    @Override
    public void destroy() {
        // destroy requires init to have run, because it calls the client directly.
        locationClient.onDestroy();
        locationClient = null;
        locationOption = null;
        mContext = null;
    }

    @Override
    public void init(Context ctx, OnLocationChangedListener listener) {
        mContext = ctx;
        mLocationListener = listener;
        // The application context is used so that the client does not hold the caller's context.
        locationClient = new AMapLocationClient(mContext.getApplicationContext());
        locationOption = new AMapLocationClientOption();
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        locationClient.setLocationListener(this);
        locationOption.setOnceLocation(false);
        locationOption.setNeedAddress(false);
        locationOption.setGpsFirst(true);
        // 1000 ms between updates; with setOnceLocation(false) the updates keep coming until stop.
        locationOption.setInterval(1000);
        // The options are applied only after every option has been set.
        locationClient.setLocationOption(locationOption);
    }
}
