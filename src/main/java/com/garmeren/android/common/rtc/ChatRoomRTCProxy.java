/*
 * Picks the group or the single plugin class name from isGroup and resolves it through
 * RTCProxy.load, so callers get EmptyRTCCore rather than null when that plugin is absent.
 */
package com.garmeren.android.common.rtc;

import android.content.Context;

/**
 * The RTC plugin of the chat rooms' calls: the group room one, or the one-to-one one.
 */
public class ChatRoomRTCProxy {
    public static final String PLUGIN_RTC_GROUP = "com.garmeren.android.plugin.rtc.GroupRoomRTCSDKCore";
    public static final String PLUGIN_RTC_SINGLE = "com.garmeren.android.plugin.rtc.ChatRoomRTCSDKCore";

    public static RTCCore newInstance(Context context, boolean isGroup) {
        return RTCProxy.load(isGroup ? PLUGIN_RTC_GROUP : PLUGIN_RTC_SINGLE);
    }
}
