/*
 * Runs one background polling loop that starts the loaded location module for up to BUSY_TIMEOUT
 * seconds, stops it, then idles for a period taken from freeTimes before the next attempt. Fixes
 * come back through onLocationChanged, which stores them in fields the loop reads, ends the busy
 * wait early and passes the location to the caller's listener. A battery receiver and a
 * fine-location permission check pause attempts while power is low or permission is missing. Calls
 * must go init, begin, then stop: begin needs the Context saved by init, and stop needs the thread
 * and receiver made by begin.
 */
package com.garmeren.android.common.location;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.support.v4.content.ContextCompat;

import com.garmeren.android.common.PluginManager;
import com.garmeren.android.utils.Util;

public class LocationProxy implements OnLocationChangedListener {

	private static final String TAG = "LocationProxy";
	private static LocationProxy instance;
	private Context mContext;
	private OnLocationChangedListener locationChangedListener;
	private LocationCore locationCore;
	private LocationThread mThread;
	/**
	 * Written by BatteryReceiver and read by the loop; starting true lets polling run until a
	 * battery broadcast says otherwise.
	 */
	private Boolean hasBattery = true;

	static final int BUSY_TIMEOUT = 15;//s
	static final long HEART_BREAK = 1000;
	/**
	 * Idle seconds after each attempt, stepped through by freeIndex; the loop uses these, not
	 * LocationCore's values of the same names.
	 */
	static final int[] freeTimes = new int[]{60,120,240};//s
	private BatteryReceiver batteryReceiver;

	/**
	 * last* holds the previous accepted fix and this* the current attempt's result, which the loop
	 * resets to zero before each attempt.
	 */
	private long lastTime;
	private double lastLat = 0;
	private double lastLng = 0;
	private long thisTime;
	private double thisLat = 0;
	private double thisLng = 0;
	/**
	 * Counts attempts in a row without a valid fix; above 5 the module is started without the
	 * accurate flag.
	 */
	private int failCount = 0;
	private int freeIndex = 0;

	private LocationProxy() {
	}

	public static LocationProxy getProxy() {
		if (instance == null) {
			instance = new LocationProxy();
		}
		return instance;
	}

	/**
	 * The proxy registers itself as the module's listener; Context and listener are kept only when
	 * a module loads, so with none, begin and stop do nothing.
	 */
	public void init(Context context, OnLocationChangedListener listener) {
		Object plugin = PluginManager.pluginLocation(context);
		if (plugin != null) {
			locationCore = (LocationCore) plugin;
			locationCore.init(context, this);

			mContext = context;
			locationChangedListener = listener;
		}
	}

	public boolean checkLocationProvider(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// 判断GPS是否正常启动
		return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public void begin() {
		if (locationCore != null) {
			// Each call creates a new thread and receiver and replaces the references to earlier
			// ones.
			mThread = new LocationThread();
			mThread.start();
			batteryReceiver = new BatteryReceiver();
			mContext.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		}
	}

	public void stop() {
		if (locationCore != null) {
			// This only signals the loop, which exits at its next one-second check and stops the
			// module if it is mid-attempt.
			mThread.running = false;
			locationCore.destroy();
			mContext.unregisterReceiver(batteryReceiver);
		}
	}

	private class LocationThread extends Thread {

		public static final int STATE_WAIT = 0;
		public static final int STATE_BUSY = 1;

		public boolean running = true;
		public int state;

		@Override
		public void run() {
			while (running) {
				try {
					// While paused, the conditions are checked again every BUSY_TIMEOUT seconds
					// (15 one-second sleeps), and the loop leaves promptly if stopped.
					if (!hasBattery || !hasLocationPermission()) {
						for (int i = 0; i < BUSY_TIMEOUT; i++) {
							if(!running){
								return;
							}
							Thread.sleep(HEART_BREAK);
						}
						continue;
					}

					Thread.sleep(HEART_BREAK);
					// Cleared so that a fix left from the previous attempt is not taken as a new
					// one.
					thisLat = 0;
					thisLng = 0;
					thisTime = 0l;
					state = STATE_BUSY;
					// Accurate mode is used only when the last fix passes Util.validateLocation
					// and no more than five attempts in a row have failed.
					locationCore.begin(Util.validateLocation(lastLat, lastLng)&&failCount<=5);
					// Waits at most 15 seconds; onLocationChanged setting state to STATE_WAIT ends
					// the wait early.
					for (int i = 0; i < BUSY_TIMEOUT; i++) {
						if (state != STATE_BUSY) {
							break;
						}
						if(!running){
							locationCore.stop();
							return;
						}
						Thread.sleep(HEART_BREAK);
					}
					locationCore.stop();
					state = STATE_WAIT;

					// Idles 60, 120 or 240 seconds, depending on freeIndex.
					for(int i = 0; i< freeTimes[freeIndex]; i++){
						if(!running){
							return;
						}
						Thread.sleep(HEART_BREAK);
					}
					// A valid fix becomes the new reference; an invalid or missing one only raises
					// failCount and keeps the old reference and interval.
					if (Util.validateLocation(thisLat, thisLng)) {
						// The time between the two fixes is in milliseconds, so the sum in seconds
						// is converted to milliseconds before the comparison.
						if((thisTime-lastTime>(freeTimes[freeIndex]+BUSY_TIMEOUT)*1000L)
								||Util.distance(thisLat,thisLng,lastLat,lastLng)<100){
							// The interval advances when the previous fix is older than idle plus
							// busy time, or the new one lies under 100 away by Util.distance. At
							// freeIndex 0 the limit is (60+15)*1000 = 75000 ms, and the first fix
							// always passes because lastTime starts at 0. Index 2 wraps to 0, so
							// idling cycles 60, 120, 240, 60.
							freeIndex++;
							if(freeIndex>=freeTimes.length){
								freeIndex=0;
							}
						}
						lastLat = thisLat;
						lastLng = thisLng;
						lastTime = thisTime;
					} else {
						failCount++;
					}

				} catch (InterruptedException e) {
					// An interrupt does not end the loop; only running does.
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Stores the fix for the loop, ends its busy wait and resets failCount before forwarding it.
	 * lat and lng must be set, since unboxing a null Double throws NullPointerException, and begin
	 * must already have created mThread.
	 */
	@Override
	public void onLocationChanged(GpsLocation location) {
		if (location != null) {
			thisLat = location.lat;
			thisLng = location.lng;
			thisTime = System.currentTimeMillis();
			mThread.state = LocationThread.STATE_WAIT;
			failCount=0;
			locationChangedListener.onLocationChanged(location);
		}
	}

	private boolean hasLocationPermission() {
		return ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	private class BatteryReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Missing extras count as 0 of 100. For example, level 15 of scale 100 gives 15%, so
			// hasBattery turns false unless charging; 21% or more keeps it true.
			int level = intent.getIntExtra("level", 0);
			final int scale = intent.getIntExtra("scale", 100);
			int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
			int percent = level * 100 / scale;
			hasBattery = percent > 20 || status == BatteryManager.BATTERY_STATUS_CHARGING;
		}
	}
}
