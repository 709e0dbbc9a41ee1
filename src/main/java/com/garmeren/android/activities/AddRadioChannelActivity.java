/*
 * Opens the app-item editor set up to add a radio stream to the signed-in user's profile menu.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;

/**
 * Adds a radio stream (an item of type 14: name, stream url, description) to the user's profile
 * menu.
 */
public class AddRadioChannelActivity extends AllAppsActivity {

    /**
     * Sends the profile menu as the target channel with type 14. With no chatId extra,
     * AllAppsActivity creates a new item, and because "type" is present it sends the TYPE field.
     */
    public static void goAdd(Activity activity) {
        Intent intent = new Intent(activity, AddRadioChannelActivity.class);
        intent.putExtra("eventId", AppConfiguration.get().profileMenuId);
        intent.putExtra("title", activity.getString(R.string.all_apps_add));
        intent.putExtra("type", 14);
        activity.startActivity(intent);
    }
}
