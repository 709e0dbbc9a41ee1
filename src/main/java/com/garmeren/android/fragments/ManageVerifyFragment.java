/*
 * Opens a SectionFragment on the configured verify id, with the other three arguments fixed at
 * null, an empty string and zero.
 */
package com.garmeren.android.fragments;

import android.support.v4.app.Fragment;

import com.garmeren.android.AppConfiguration;

/**
 * For verify managers: every verification request under the verify event.
 */
public class ManageVerifyFragment {

    public static Fragment newInstance() {
        return SectionFragment.getInstance(AppConfiguration.get().verifyId, null, "", 0L);
    }
}
