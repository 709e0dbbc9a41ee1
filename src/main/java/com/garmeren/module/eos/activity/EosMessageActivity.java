/*
 * Hosts one message screen per launch. initData copies only the extras that belong to the chosen
 * type into fields. initView then passes those fields to the matching fragment factory and puts
 * the fragment in the container. The static launchers write the extras each type expects, and the
 * share launchers fall back to the detail launcher when not sharing. Activity results go to the
 * hosted fragment, and back finishes the activity outright.
 */
package com.garmeren.module.eos.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.module.eos.fragment.DetailMessageFragment;
import com.garmeren.module.eos.fragment.EditMessageFragment;
import com.garmeren.module.eos.fragment.ShareChatMemberFragment;

/**
 * Routes the "type" extra to the edit, detail or share screen: 0 edit, 1 detail, 2 message share,
 * 3 chat share.
 */
public class EosMessageActivity extends DefaultActivity {

    private static final String TAG = "EosMessageActivity";
    private static final int TYPE_EDIT_MESSAGE = 0;
    private static final int TYPE_DETAIL_MESSAGE = 1;
    private static final int TYPE_EDIT_MESSAGE_SHARE = 2;
    private static final int TYPE_EDIT_CHAT_SHARE = 3;

    private String title;
    private String message;
    private String accountIds;
    private long eventId;
    private String onChain;
    private String to;
    private String mid;
    private double radius;
    /**
     * Hosted fragment, assigned once in initView and the target of onActivityResult.
     */
    private Fragment mFragment;

    private String shareTitle;
    private String shareLink;
    private String shareImg;
    /**
     * The same "shateMessage" key string is used by the launchers and by initData, so both sides
     * must change together.
     */
    private String shateMessage;
    private int fileType;
    private String shareVideo;

    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        setActionBarTitle(getString(R.string.send_message));

        init();
    }

    /**
     * initData must run first because initView reads the type and the fields it fills.
     */
    private void init() {
        initData();
        initView();
    }

    private void initView() {
        // Every branch replaces the container with a new fragment and adds that to the back stack.
        // The final branch handles an unknown type like the edit case, except that title was never
        // read, so it is null.
        if (type == TYPE_EDIT_MESSAGE) {
            mFragment = EditMessageFragment.newInstance(onChain, eventId, to, title);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.addToBackStack(null);
            // A plain commit is used because this runs inside onCreate, before any instance state
            // has been saved.
            transaction.replace(R.id.fragment_container, mFragment)
                    .show(mFragment).commit();
        } else if (type == TYPE_DETAIL_MESSAGE) {
            mFragment = DetailMessageFragment.newInstance(onChain, mid, accountIds, radius, message);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.addToBackStack(null);
            transaction.replace(R.id.fragment_container, mFragment)
                    .show(mFragment).commit();
        } else if (type == TYPE_EDIT_MESSAGE_SHARE) {
            // This share form of the edit fragment gets the shared content plus a true flag
            // instead of a recipient and title.
            mFragment = EditMessageFragment.newInstance(onChain, eventId, shareTitle, shateMessage, shareLink, shareImg, shareVideo, fileType, true);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.addToBackStack(null);
            transaction.replace(R.id.fragment_container, mFragment)
                    .show(mFragment).commit();
        } else if (type == TYPE_EDIT_CHAT_SHARE) {
            // initData does not read onChain for this type, so it reaches the fragment as null.
            mFragment = ShareChatMemberFragment.newInstance(onChain, eventId, shareTitle, shateMessage, shareLink, shareImg, shareVideo, fileType, true);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.addToBackStack(null);
            transaction.replace(R.id.fragment_container, mFragment)
                    .show(mFragment).commit();
        } else {
            mFragment = EditMessageFragment.newInstance(onChain, eventId, to, title);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.addToBackStack(null);
            transaction.replace(R.id.fragment_container, mFragment)
                    .show(mFragment).commit();
        }


    }

    private void initData() {
        Intent intent = getIntent();
        // A missing type defaults to the edit screen.
        type = intent.getIntExtra("type", TYPE_EDIT_MESSAGE);
        if (type == TYPE_EDIT_MESSAGE) {
            onChain = intent.getStringExtra("onChain");
            eventId = intent.getLongExtra("eventId", 0);
            to = intent.getStringExtra("to");
            title = intent.getStringExtra("title");
        } else if (type == TYPE_DETAIL_MESSAGE) {
            onChain = intent.getStringExtra("onChain");
            mid = intent.getStringExtra("mid");
            accountIds = intent.getStringExtra("accountIds");
            radius = intent.getDoubleExtra("radius", 0);
            message = intent.getStringExtra("message");
            // A radius of 5 shows the inbox title; any other value, including the 0 default, shows
            // the outbox title. Because initData runs after onCreate sets the send-message title,
            // this call overrides that title.
            if (radius == 5) {
                this.setActionBarTitle(getString(R.string.inbox));
            } else {
                this.setActionBarTitle(getString(R.string.outbox));
            }
        } else if (type == TYPE_EDIT_MESSAGE_SHARE) {
            onChain = intent.getStringExtra("onChain");
            shareTitle = intent.getStringExtra("shareTitle");
            shateMessage = intent.getStringExtra("shateMessage");
            shareImg = intent.getStringExtra("shareImg");
            shareVideo = intent.getStringExtra("shareVideo");
            fileType = intent.getIntExtra("fileType", 0);
            shareLink = intent.getStringExtra("shareLink");
            eventId = intent.getLongExtra("eventId", 0);
        } else if (type == TYPE_EDIT_CHAT_SHARE) {
            // Reads the same extras as the message share except onChain.
            shareTitle = intent.getStringExtra("shareTitle");
            shateMessage = intent.getStringExtra("shateMessage");
            shareImg = intent.getStringExtra("shareImg");
            shareVideo = intent.getStringExtra("shareVideo");
            fileType = intent.getIntExtra("fileType", 0);
            shareLink = intent.getStringExtra("shareLink");
            eventId = intent.getLongExtra("eventId", 0);
        } else {
            // An unknown type reads the edit extras but not title.
            onChain = intent.getStringExtra("onChain");
            eventId = intent.getLongExtra("eventId", 0);
            to = intent.getStringExtra("to");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // mFragment is assigned on every path through initView during onCreate, so it is set by
        // the time results arrive.
        mFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back closes the activity instead of popping its single back-stack entry, which would
        // leave the container empty.
        finish();
    }

    public static void go(Context context, Event event) {
        Intent intent = new Intent(context, EosMessageActivity.class);
        intent.putExtra("onChain", event.getTransferInfo("onChain"));
        intent.putExtra("type", TYPE_EDIT_MESSAGE);
        // No "to" or "title" extras are written here, so the edit fragment receives them as null.
        intent.putExtra("eventId", event.getId());
        context.startActivity(intent);
    }

    public static void go(Activity context, String onChain, String to, String title) {
        Intent intent = new Intent(context, EosMessageActivity.class);
        intent.putExtra("onChain", onChain);
        intent.putExtra("type", TYPE_EDIT_MESSAGE);
        intent.putExtra("to", to);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    public static void go(Activity context, Chat chat) {
        Intent intent = new Intent(context, EosMessageActivity.class);
        intent.putExtra("type", TYPE_DETAIL_MESSAGE);
        intent.putExtra("onChain", chat.getExtraInfo("onChain"));
        intent.putExtra("mid", chat.getExtraInfo("id"));
        // This matches the radius test in initData. At radius 5, accountIds is the chat's account
        // id as text; otherwise the chat's m_LastName is sent as accountIds.
        if (chat.Radius == 5) {
            intent.putExtra("accountIds", String.valueOf(chat.getAccountId()));
        } else {
            intent.putExtra("accountIds", chat.m_LastName);
        }
        intent.putExtra("radius", chat.Radius);
        intent.putExtra("message", chat.Message);
        context.startActivity(intent);
    }

    public static void go(Activity context, Chat chat, boolean isShare) {
        if (isShare) {
            Intent intent = new Intent(context, EosMessageActivity.class);
            intent.putExtra("onChain", chat.getExtraInfo("onChain"));
            intent.putExtra("type", TYPE_EDIT_MESSAGE_SHARE);
            intent.putExtra("shareTitle", chat.Title);
            intent.putExtra("shateMessage", chat.Message);
            intent.putExtra("shareImg", chat.FileUrl);
            intent.putExtra("shareVideo", chat.PageUrl);
            intent.putExtra("shareLink", chat.Address);
            // The chat's ID travels in the eventId extra.
            intent.putExtra("eventId", chat.ID);
            intent.putExtra("fileType", chat.Type);
            context.startActivity(intent);
        } else {
            go(context, chat);
        }
    }

    /**
     * Unlike the share branch of go(Activity, Chat, boolean), this launcher writes no onChain
     * extra.
     */
    public static void goShareChatRoom(Activity context, Chat chat, boolean isShare) {
        if (isShare) {
            Intent intent = new Intent(context, EosMessageActivity.class);
            intent.putExtra("type", TYPE_EDIT_CHAT_SHARE);
            intent.putExtra("shareTitle", chat.Title);
            intent.putExtra("shateMessage", chat.Message);
            intent.putExtra("shareImg", chat.FileUrl);
            intent.putExtra("shareVideo", chat.PageUrl);
            intent.putExtra("shareLink", chat.Address);
            intent.putExtra("eventId", chat.ID);
            intent.putExtra("fileType", chat.Type);
            context.startActivity(intent);
        } else {
            // When not sharing, this opens the detail screen.
            go(context, chat);
        }
    }
}
