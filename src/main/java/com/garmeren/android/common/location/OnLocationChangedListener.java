/*
 * Receives position fixes; LocationProxy both implements it and forwards each fix to one.
 */
package com.garmeren.android.common.location;

public interface OnLocationChangedListener {
	
	void onLocationChanged(GpsLocation location);
}
