package com.garmeren.android.activities;

import android.app.Activity;

/**
 * Lets the user pick one video; its local path comes back in the "videos" extra.
 */
public class PickVideoActivity extends PickPhotoActivity {

    /**
     * "<ms>.mp4", as the app names the videos it makes.
     */
    @Override
    protected String copyName(long ms, String name) {
        return ms + ".mp4";
    }

    public static void pickVideo(Activity activity) {
        pick(activity, PickVideoActivity.class, "video/*", "videos", 1, 1, 10);
    }

    /**
     * The picked video is posted by the caller's result handler (request code 26).
     */
    public static void pickVideoForContent(Activity activity) {
        pick(activity, PickVideoActivity.class, "video/*", "videos", 1, 1, 26);
    }
}
