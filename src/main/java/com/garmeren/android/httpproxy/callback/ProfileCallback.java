/*
 * Subclasses override callback(Profile); ret and error come from BaseCallback.
 */
package com.garmeren.android.httpproxy.callback;

import com.garmeren.android.model.Profile;

/**
 * Delivers the profile with its wallet.
 */
public class ProfileCallback extends BaseCallback {
    public ProfileCallback() {}
    public void callback(Profile profile) {}
}
