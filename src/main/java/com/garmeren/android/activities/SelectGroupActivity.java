/*
 * Opens the shared room picker limited to one choice, with a leading row labelled by the none text
 * and no rooms left out.
 */
package com.garmeren.android.activities;

import android.app.Activity;

/**
 * Picks one group room of the user; the first row ("none" text) stands for no group.
 */
public class SelectGroupActivity extends SelectRoomActivity {

    public static void pickGroup(Activity activity, int requestCode, String none) {
        pick(activity, SelectGroupActivity.class, requestCode, none, 1, null);
    }
}
