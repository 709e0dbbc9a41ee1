/*
 * Result of a coordinate-to-address search: a success flag and one location.
 */
package com.garmeren.android.common.location;

public interface SearchAddressCallback {
	void callback(boolean success, GpsLocation location);
}
