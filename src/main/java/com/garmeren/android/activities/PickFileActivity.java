package com.garmeren.android.activities;

import android.app.Activity;

/**
 * Lets the user pick a file of any type; its local path comes back in the "path" extra.
 */
public class PickFileActivity extends PickPhotoActivity {

    /**
     * The file keeps its own name, which a chat room shows, in a folder of its own.
     */
    @Override
    protected String copyName(long ms, String name) {
        return ms + "/" + name;
    }

    public static void pickFile(Activity activity, int maxCount) {
        pick(activity, PickFileActivity.class, "*/*", "path", 1, maxCount, 31);
    }
}
