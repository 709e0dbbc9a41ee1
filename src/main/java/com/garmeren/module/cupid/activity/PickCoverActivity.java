package com.garmeren.module.cupid.activity;

import com.garmeren.android.activities.PickPhotoActivity;

/**
 * Cover picking is plain photo picking: pickPhoto returns the paths in the "photos" extra.
 */
public class PickCoverActivity extends PickPhotoActivity {
}
