/*
 * Reads the room kind and its ids from the launching intent and places the matching room fragment
 * in the container. A reference to the fragment is kept so activity results reach it. The static
 * go helpers build those intents. Each helper sets only the extras its room kinds read, so the
 * caller must pass a type that fits the helper.
 */
package com.garmeren.module.eos.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.module.eos.fragment.ChainBotChatRoomFragment;
import com.garmeren.module.eos.fragment.ChainBotStoryRoomFragment;
import com.garmeren.module.eos.fragment.ChainChatRoomFragment;
import com.garmeren.module.eos.fragment.ChainGroupChatRoomFragment;
import com.garmeren.module.eos.fragment.ChainGroupStoryRoomFragment;

/**
 * Hosts one chain room by the "type" extra: 1 a chat with one user, 2 a group chat, 3 a bot story
 * room, 4 a bot chat room, 5 a group story room.
 */
public class ChainChatRoomActivity extends DefaultActivity {
    /**
     * The fragment built in onCreate. onActivityResult forwards to it, so it must be set before
     * any result arrives.
     */
    private Fragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        Intent intent = getIntent();
        String onChain = intent.getStringExtra("onChain");
        String title = intent.getStringExtra("title");
        // goChatRoom puts no title, so the bar title is null for one-user chats.
        setActionBarTitle(title);
        // A missing type reads as 1, and any value outside 2 to 5 also ends in the default
        // one-user chat.
        switch (intent.getIntExtra("type", 1)) {
            case 2:
                // isLiveAudio is read only in this branch; a type 5 room ignores it.
                mFragment = ChainGroupChatRoomFragment.newInstance(onChain, intent.getStringExtra("gk"), title, intent.getBooleanExtra("isLiveAudio", false));
                break;
            case 3:
                mFragment = ChainBotStoryRoomFragment.newInstance(onChain, intent.getStringExtra("botId"), intent.getStringExtra("hostAccountId"), title);
                break;
            case 4:
                mFragment = ChainBotChatRoomFragment.newInstance(onChain, intent.getStringExtra("botId"), intent.getStringExtra("hostAccountId"), title);
                break;
            case 5:
                mFragment = ChainGroupStoryRoomFragment.newInstance(onChain, intent.getStringExtra("gk"), title);
                break;
            default:
                mFragment = ChainChatRoomFragment.newInstance(onChain, intent.getStringExtra("targetId"));
                break;
        }
        // replace swaps out whatever the container holds, so each onCreate shows the fragment it
        // just built.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mFragment).commit();
    }

    /**
     * The rooms start other screens through this activity, so their results are handed on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mFragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets only type, onChain and targetId, the extras the default branch reads.
     */
    public static void goChatRoom(Activity activity, int type, String onChain, String targetId) {
        activity.startActivity(new Intent(activity, ChainChatRoomActivity.class)
                .putExtra("type", type).putExtra("onChain", onChain).putExtra("targetId", targetId));
    }

    /**
     * Meant for types 2 and 5, which read gk; only type 2 uses isLiveAudio.
     */
    public static void goGroupChatRoom(Activity activity, int type, String onChain, String title, String gk, boolean isLiveAudio) {
        activity.startActivity(new Intent(activity, ChainChatRoomActivity.class)
                .putExtra("type", type).putExtra("onChain", onChain).putExtra("title", title)
                .putExtra("gk", gk).putExtra("isLiveAudio", isLiveAudio));
    }

    /**
     * Meant for types 3 and 4, which read botId and hostAccountId.
     */
    public static void goBotChatRoom(Activity activity, int type, String onChain, String botId, String hostAccountId, String title) {
        activity.startActivity(new Intent(activity, ChainChatRoomActivity.class)
                .putExtra("type", type).putExtra("onChain", onChain).putExtra("botId", botId)
                .putExtra("hostAccountId", hostAccountId).putExtra("title", title));
    }
}
