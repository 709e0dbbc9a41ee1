/*
 * Entry points of a login plugin. LoginProxy loads a plugin by code, calls login or authorize, and
 * later forwards onActivityResult to that same plugin.
 */
package com.garmeren.android.common.login;

import android.app.Activity;
import android.content.Intent;

/**
 * Contract each login plugin returned by PluginManager.pluginLogin must implement.
 */
public interface LoginCore {

    public void login(Activity activity, LoginCallback callback);

    public void authorize(Activity activity, LoginCallback callback);

    /**
     * Forwarded from the host activity so a plugin that launched another activity can read its
     * result.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data);

    public void logout(Activity activity);
}
