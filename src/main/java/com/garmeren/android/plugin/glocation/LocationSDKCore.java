/*
 * Feeds platform location updates to one OnLocationChangedListener as GpsLocation values. Calls go
 * init first, then begin and stop as needed, then destroy. Every LocationManager request is posted
 * to a Handler created in the constructor, which binds it to the Looper of the constructing
 * thread; that thread must have a Looper. Updates are then delivered on that thread.
 */
package com.garmeren.android.plugin.glocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.garmeren.android.common.location.GpsLocation;
import com.garmeren.android.common.location.LocationCore;
import com.garmeren.android.common.location.OnLocationChangedListener;
import com.garmeren.android.utils.CLog;

public class LocationSDKCore implements LocationCore, LocationListener {
	static final String TAG = "GoogleLocationSDKCore";

	private Context mContext;
	private OnLocationChangedListener mLocationListener;
	private LocationManager mLocationManager;
	private Handler mainHandler;
	
	public LocationSDKCore(){
		mainHandler = new Handler();
	}
	
	@Override
	public void init(Context context, OnLocationChangedListener listener) {
		this.mContext = context;
		this.mLocationListener = listener;
		
		mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		
	}

	@Override
	public void begin(final boolean highAccuracy) {
	    // Returns quietly before init or after destroy, since destroy clears mContext.
	    if(mContext == null){
	        return;
	    }
		CLog.i(TAG, "Google start location");
		
		mainHandler.post(new Runnable(){

			@Override
			public void run() {
				// highAccuracy picks the GPS provider, otherwise the network provider, with a
				// minimum interval of 5000 ms and a minimum distance of 10 m between updates.
				mLocationManager.requestLocationUpdates(
						highAccuracy?LocationManager.GPS_PROVIDER:LocationManager.NETWORK_PROVIDER, 
						5000,  
						10, 
						LocationSDKCore.this);
			}
		});
	}

	@Override
	public void stop() {
		mainHandler.post(new Runnable(){

			@Override
			public void run() {
				mLocationManager.removeUpdates(LocationSDKCore.this);
			}
		});
	}

	@Override
	public void destroy() {
		mainHandler.post(new Runnable(){

			@Override
			public void run() {
				mLocationManager.removeUpdates(LocationSDKCore.this);
			}
		});
		// Cleared right away, while the removal runs later on the handler thread. mLocationManager
		// stays set so that the posted removal can still run.
		mContext = null;
	}

	@Override
	public void onLocationChanged(Location location) {
		if(location != null){
			// The timestamp is the time of receipt from the system clock, not the time of the fix,
			// and the name is left null.
			GpsLocation myLocation = new GpsLocation(location.getLatitude(), location.getLongitude(), null, location.getSpeed(), location.getAccuracy(), System.currentTimeMillis());
			mLocationListener.onLocationChanged(myLocation);
			CLog.i(TAG, "Receive a location : " + location.getLatitude() + " , " +location.getLongitude());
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

}
