/*
 * Returns the step fragments that edit the extra profile. Each method only forwards to the
 * matching newInstance of a wepro fragment class and passes the extra string through unchanged.
 */
package com.garmeren.android.utils;

import android.support.v4.app.Fragment;

import com.garmeren.module.wepro.fragment.WeproBioStepFragment;
import com.garmeren.module.wepro.fragment.WeproStepFragment;

/**
 * The login steps that edit the extra profile: the bio, and the interests.
 */
public class CustomerEditExtraFactory {

    /**
     * The bio step, filled from the linked profile.
     */
    public static Fragment getInstance(String extra) {
        return WeproBioStepFragment.newInstance(extra);
    }

    /**
     * The interest step, filled from the linked profile.
     */
    public static Fragment newInstance(String extra) {
        return WeproStepFragment.newInstance(extra);
    }

    /**
     * The no-argument creator of the same interest step, with no extra to fill it from.
     */
    public static Fragment newInstance() {
        return WeproStepFragment.newInstance();
    }
}
