/*
 * Builds the intent that opens a two-user call on the group call screen and starts it.
 */
package com.garmeren.module.eos.activity;

import android.content.Context;
import android.content.Intent;

import com.garmeren.android.AppConfiguration;

/**
 * A call between two users on the group call screen. The one member besides the host is this
 * account when it receives the call, else the called user.
 */
public class InviteCallRtcActivity extends RtcGroupRoomActivity {

    public static void start(Context context, String roomId, boolean isReceiver, int subtype, long hostId, int type, String targetName) {
        Intent intent = new Intent(context, InviteCallRtcActivity.class);
        intent.putExtra("isReceiver", isReceiver);
        intent.putExtra("type", type);
        intent.putExtra("rtcRoomId", roomId);
        intent.putExtra("subtype", subtype);
        intent.putExtra("targetName", targetName);
        // The member list holds one entry: this account's id as a string when receiving, else
        // targetName.
        intent.putExtra("roomMembers", isReceiver ? String.valueOf(AppConfiguration.get().ACCOUNT_ID) : targetName);
        intent.putExtra("hostId", hostId);
        // Needed because context may not be an Activity, and starting an activity from another
        // kind of context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
