package com.garmeren.android.activities;

import android.app.Activity;

/**
 * Writes a reply to an event, as ReplyChatActivity does for an item.
 */
public class ReplyEventActivity extends ReplyChatActivity {

    public static void goEvent(Activity activity, String quote, String quoteName, Long commentId, Long eventId, int type) {
        reply(activity, ReplyEventActivity.class, quote, quoteName, commentId, eventId, eventId, type);
    }
}
