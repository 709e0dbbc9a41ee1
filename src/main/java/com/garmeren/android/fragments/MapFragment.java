/*
 * Opens the channel map at the latitude and longitude held in AppConfiguration when the call is
 * made, and leaves every other map option null or zero.
 */
package com.garmeren.android.fragments;

import com.garmeren.android.AppConfiguration;

/**
 * The map of a channel around the user's last known place.
 */
public class MapFragment extends MapChannelFragment {

    public static MapChannelFragment newInstance(Long channelId) {
        return MapChannelFragment.newInstance(channelId, AppConfiguration.get().lat, AppConfiguration.get().lng, null, 0, null, null);
    }
}
