/*
 * Contract for a location module, set up once with a listener, then started and stopped for each
 * attempt; begin's flag asks for accurate positioning.
 */
package com.garmeren.android.common.location;

import android.content.Context;

public interface LocationCore {

	String TAG = "LocationSDKCore";

	long HEART_BREAK = 1000;
	int BUSY_TIMEOUT = 15;//s
	int[] freeTimes = new int[]{10,15,20};//s

	void init(Context context, OnLocationChangedListener listener);
	void begin(boolean accurate);
	void stop();
	void destroy();
}
