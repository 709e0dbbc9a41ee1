/*
 * Picks one settings fragment from the intent's type extra and places it in the container, while
 * the static helpers build the matching intents. Live settings can be opened plainly or for a
 * result. The two ways differ only in the live flag and the request code.
 */
package com.garmeren.module.eos.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.module.eos.fragment.EditBotRoomFragment;
import com.garmeren.module.eos.fragment.GroupItemProfileFragment;
import com.garmeren.module.eos.fragment.LiveSettingFragment;

/**
 * Settings of a chain room by the "type" extra: 0 a bot room, 1 a group room, 2 its live setting.
 */
public class RoomEditActivity extends DefaultActivity {
    /**
     * Type values shared by onCreate and the helpers. A missing or unknown type falls back to
     * TYPE_BOT.
     */
    private static final int TYPE_BOT = 0;
    private static final int TYPE_GROUP = 1;
    private static final int TYPE_LIVE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        Intent intent = getIntent();
        // Only the bot helper puts a title, so the group and live screens get a null title.
        setActionBarTitle(intent.getStringExtra("title"));
        Fragment fragment;
        switch (intent.getIntExtra("type", TYPE_BOT)) {
            case TYPE_GROUP:
                fragment = GroupItemProfileFragment.newInstance(intent.getStringExtra("onChain"), intent.getStringExtra("id"));
                break;
            case TYPE_LIVE:
                // Missing numeric extras read as 0.
                fragment = LiveSettingFragment.newInstance(intent.getStringExtra("id"), intent.getLongExtra("eventId", 0),
                        intent.getIntExtra("action", 0), intent.getIntExtra("mode", 0), intent.getIntExtra("live", 0));
                break;
            default:
                fragment = EditBotRoomFragment.newInstance(intent.getStringExtra("onChain"), intent.getStringExtra("id"),
                        intent.getStringExtra("title"), intent.getStringExtra("hostId"));
                break;
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    public static void goBotEditChatRoom(Activity activity, String onChain, String botId, String hostId, String title) {
        activity.startActivity(new Intent(activity, RoomEditActivity.class).putExtra("type", TYPE_BOT)
                .putExtra("onChain", onChain).putExtra("id", botId).putExtra("hostId", hostId).putExtra("title", title));
    }

    /**
     * Puts the group key under id, the extra the group branch reads.
     */
    public static void goGroupEditChatRoom(Activity activity, String onChain, String gk, boolean isPrivate) {
        activity.startActivity(new Intent(activity, RoomEditActivity.class).putExtra("type", TYPE_GROUP)
                .putExtra("onChain", onChain).putExtra("id", gk));
    }

    public static void goLiveSetting(Activity activity, Long eventId, String id, int action, int mode) {
        // The live flag is fixed at 0 here.
        activity.startActivity(liveSetting(activity, eventId, id, action, mode, 0));
    }

    public static void goLiveSetting1(Activity activity, Long eventId, String id, int action, int mode, int requestCode, int live) {
        // Started for a result, so the caller's onActivityResult gets requestCode back.
        activity.startActivityForResult(liveSetting(activity, eventId, id, action, mode, live), requestCode);
    }

    /**
     * eventId is a boxed Long, so it is stored as a Serializable. getLongExtra still reads it, and
     * a null eventId reads back as 0.
     */
    private static Intent liveSetting(Activity activity, Long eventId, String id, int action, int mode, int live) {
        return new Intent(activity, RoomEditActivity.class).putExtra("type", TYPE_LIVE).putExtra("eventId", eventId)
                .putExtra("id", id).putExtra("action", action).putExtra("mode", mode).putExtra("live", live);
    }
}
