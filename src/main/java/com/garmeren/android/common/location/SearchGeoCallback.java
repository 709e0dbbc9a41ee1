/*
 * Result of an address or keyword search: a success flag and the matching locations.
 */
package com.garmeren.android.common.location;

import java.util.List;

public interface SearchGeoCallback {
	void callback(boolean success, List<GpsLocation> locations);
}
