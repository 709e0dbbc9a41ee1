/*
 * Shows one detail fragment (story, bot or group) chosen by the "type" extra, with a swipe from
 * the left edge to go back. onCreate copies every extra into fields whatever the type, and
 * loadFragment hands each factory the subset it needs. The three static launchers differ in which
 * Chat fields they map to those extras. On recreation, the fragment already in the container is
 * reused and no new one is added; activity results are forwarded to it.
 */
package com.garmeren.module.eos.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.module.eos.fragment.EosBotItemDetailFragment;
import com.garmeren.module.eos.fragment.EosGroupItemDetailFragment;
import com.garmeren.module.eos.fragment.EosStoryItemDetailFragment;

import java.math.BigInteger;

import me.imid.swipebacklayout.lib.SwipeBackLayout;

public class EosStoryItemActivity extends DefaultActivity{
    private static final String TAG = "EosActivity";

    private long accountId;
    private String title;
    private String lastName;
    private String url;
    private String cid;
    private double radius;
    private String message;
    private String onchain;
    private String fid;

    private static final int ACTION_STORY_FRAGMENT = 1;
    private static final int ACTION_BOT_FRAGMENT = 2;
    private static final int ACTION_GROUP_FRAGMENT = 3;

    private int mType;
    private Fragment mFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);

        SwipeBackLayout mSwipeBackLayout = getSwipeBackLayout();
        // Turns on the left-edge swipe gesture of the swipe-back layout supplied by the base
        // activity.
        mSwipeBackLayout.setEnableGesture(true);
        mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);

        Intent intent = getIntent();
        // Missing extras fall back to the story type, account 0 and radius 10.0.
        mType = intent.getIntExtra("type",ACTION_STORY_FRAGMENT);
        accountId = intent.getLongExtra("accountId", 0l);
        title = intent.getStringExtra("title");
        lastName = intent.getStringExtra("lastName");
        url = intent.getStringExtra("url");
        cid = intent.getStringExtra("cid");
        radius = intent.getDoubleExtra("radius",10.0);
        message = intent.getStringExtra("message");
        // Read from the "onChain" key, which is the key the launchers write.
        onchain = intent.getStringExtra("onChain");
        fid = intent.getStringExtra("fid");

        loadFragment();
    }

    private void loadFragment(){
        setActionBarTitle(title);
        // After recreation the restored fragment is kept and only the reference is refreshed, so
        // onActivityResult still reaches the fragment on screen.
        Fragment existing = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (existing != null) {
            mFragment = existing;
            return;
        }
        switch (mType){
            case ACTION_STORY_FRAGMENT:{
                mFragment = EosStoryItemDetailFragment.newInstance(onchain,accountId,title,lastName,cid,radius,url,message);
                break;
            }
            case ACTION_BOT_FRAGMENT:{
                mFragment = EosBotItemDetailFragment.newInstance(onchain,accountId,fid,cid,message);
                break;
            }
            case ACTION_GROUP_FRAGMENT:{
                mFragment = EosGroupItemDetailFragment.newInstance(onchain,accountId,fid,cid,message);
                break;
            }
            // Any unknown type shows the story detail.
            default:{
                mFragment = EosStoryItemDetailFragment.newInstance(onchain,accountId,title,lastName,cid,radius,url,message);
                break;
            }

        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_container, mFragment);
        // This single back-stack entry is never popped, because onBackPressed finishes the
        // activity.
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    public static void go(Activity context, Chat chat) {
        Intent intent = new Intent(context, EosStoryItemActivity.class);
        // accountId is written only when it is positive; otherwise the receiver gets its 0
        // default.
        if (chat.getAccountId() > 0) {
            intent.putExtra("accountId", chat.getAccountId());
        }
        intent.putExtra("type",ACTION_STORY_FRAGMENT);
        intent.putExtra("title", chat.m_FirstName);
        intent.putExtra("lastName",chat.m_LastName);
        intent.putExtra("message", chat.Message);
        intent.putExtra("radius",chat.Radius);
        intent.putExtra("onChain", chat.getExtraInfo("onchain"));
        // Without a chat title, cid is 2^64 plus the chat id, written in decimal. For example, id
        // 7 gives "18446744073709551623".
        if (TextUtils.isEmpty(chat.getTitle())){
            intent.putExtra("cid", String.valueOf(new BigInteger("2").pow(64).add(BigInteger.valueOf(chat.getId()))));
        }else {
            intent.putExtra("cid", chat.getTitle());
        }
        // The URL is chosen in this order: tag_Action if set, else FileUrl if set, else PageUrl.
        if (TextUtils.isEmpty(chat.tag_Action)){
            intent.putExtra("url", TextUtils.isEmpty(chat.FileUrl) ? chat.PageUrl : chat.FileUrl);
        } else {
            intent.putExtra("url", chat.tag_Action);
        }
        context.startActivity(intent);
    }

    public static void goBot(Activity context, Chat chat, String title) {
        Intent intent = new Intent(context, EosStoryItemActivity.class);
        intent.putExtra("type",ACTION_BOT_FRAGMENT);
        intent.putExtra("title", title);
        intent.putExtra("message", chat.Message);
        intent.putExtra("cid", chat.getTitle());
        // The bot and group screens take tag_Action as fid and the chat title as cid as it stands,
        // with no fallback like the one in go.
        intent.putExtra("fid", chat.tag_Action);
        if (chat.hasExtraInfo("onChain")) {
            intent.putExtra("onChain", chat.getExtraInfo("onchain"));
        }
        if (chat.getAccountId() > 0) {
            intent.putExtra("accountId", chat.getAccountId());
        }
        context.startActivity(intent);
    }

    public static void goGroup(Activity context, Chat chat, String title) {
        Intent intent = new Intent(context, EosStoryItemActivity.class);
        intent.putExtra("type",ACTION_GROUP_FRAGMENT);
        intent.putExtra("title", title);
        intent.putExtra("message", chat.Message);
        intent.putExtra("cid", chat.getTitle());
        intent.putExtra("fid", chat.tag_Action);
        if (chat.hasExtraInfo("onChain")) {
            intent.putExtra("onChain", chat.getExtraInfo("onchain"));
        }
        if (chat.getAccountId() > 0) {
            intent.putExtra("accountId", chat.getAccountId());
        }
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every path through loadFragment assigns mFragment, so results always have a target.
        mFragment.onActivityResult(requestCode, resultCode, data);
    }
}
