/*
 * Fills the picker in SelectEventActivity from a server command and opens it in one of three ways:
 * unlimited, capped at a maximum, or skipping ids already chosen. The pickRoom variants differ
 * only in the max and exist values passed on.
 */
package com.garmeren.android.activities;

import android.app.Activity;

import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Entry;

import java.util.ArrayList;

/**
 * Picks rooms or contacts of the user (all of them unless a maximum is given), leaving out those
 * already present.
 */
public class SelectRoomActivity extends SelectEventActivity {

    @Override
    protected void load() {
        // Asks the server for the entries tied to the user. A ret of 1 shows a copy of the
        // returned likes, and any other ret shows nothing.
        EventProxy.getInstance().command(1037556L, Entry.COMMAND_BELONG_2_SOMEONE, null, null, new CommandCallback() {
            @Override
            public void callback() {
                if (ret == 1)
                    show(new ArrayList<Entry>(likes));
            }
        });
    }

    public static void pickRoom(Activity activity, int requestCode) {
        pick(activity, SelectRoomActivity.class, requestCode, null, 0, null);
    }

    public static void pickRoom(Activity activity, int requestCode, int max) {
        pick(activity, SelectRoomActivity.class, requestCode, null, max, null);
    }

    public static void pickRoom(Activity activity, int requestCode, long[] exist) {
        pick(activity, SelectRoomActivity.class, requestCode, null, 0, exist);
    }
}
