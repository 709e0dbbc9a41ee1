/*
 * Resolves an RTCCore by plugin class name through PluginManager.getPlugin; the default core and
 * ChatRoomRTCProxy's two variants all pass through load.
 */
package com.garmeren.android.common.rtc;

import android.content.Context;

import com.garmeren.android.common.PluginManager;

/**
 * Loads the RTC plugin by class name, as PluginManager does for the other plugins. A build without
 * it gets EmptyRTCCore, so callers never see null.
 */
public class RTCProxy {
    public static final String PLUGIN_RTC = "com.garmeren.android.plugin.rtc.RTCSDKCore";

    public static RTCCore newInstance(Context context) {
        return load(PLUGIN_RTC);
    }

    static RTCCore load(String className) {
        Object plugin = PluginManager.getPlugin(className);
        // instanceof is also false for null, so a missing plugin and a plugin of another type both
        // yield EmptyRTCCore.
        if (plugin instanceof RTCCore) {
            return (RTCCore) plugin;
        }
        return new EmptyRTCCore();
    }
}
