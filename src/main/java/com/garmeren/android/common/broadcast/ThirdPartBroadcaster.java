/*
 * Contract for an external broadcaster, set up with a progress callback, driven by a room key,
 * then completed, with a replay URL.
 */
package com.garmeren.android.common.broadcast;

import android.app.Activity;

import com.garmeren.android.common.login.LoginProxy;

public interface ThirdPartBroadcaster {
    LoginProxy init(Activity context, BroadcasterProcessCallback callback);

    void work(String roomKey);

    void complete();

    String getReplayUrl();
}
