package com.garmeren.android.activities;

import android.content.Context;
import android.content.Intent;

/**
 * Plays a live RTMP stream item, with the same screen as HLSPlayerActivity.
 */
public class RtmpPlayerActivity extends HLSPlayerActivity {

    public static void play(Context context, Long eventId, Long chatId, Long fromId, Integer seekTo, Long linkId) {
        Intent intent = new Intent(context, RtmpPlayerActivity.class);
        intent.putExtra("eventId", eventId);
        intent.putExtra("chatId", chatId);
        intent.putExtra("fromId", fromId);
        intent.putExtra("seekTo", seekTo);
        intent.putExtra("linkId", linkId);
        context.startActivity(intent);
    }
}
