/*
 * Forwards push calls to the object returned by PluginManager.pluginPush, looking it up again on
 * every call. When that object is null, register and unregister do nothing and getPushId returns
 * null.
 */
package com.garmeren.android.common.push;

import android.app.Activity;

import com.garmeren.android.common.PluginManager;

public class PushProxy {
    private PushCore pushCore;

    public void register(Activity activity) {
        Object core = PluginManager.pluginPush();
        if (core != null) {
            // The cast throws ClassCastException if the plugin object is not a PushCore.
            pushCore = (PushCore) core;
            pushCore.register(activity);
        }
    }

    public void unregister(Activity activity) {
        Object core = PluginManager.pluginPush();
        if (core != null) {
            pushCore = (PushCore) core;
            pushCore.unregister(activity);
        }
    }

    public String getPushId(Activity activity) {
        Object core = PluginManager.pluginPush();
        if (core != null) {
            pushCore = (PushCore) core;
            return pushCore.getPushId(activity);
        }
        return null;

    }
}
