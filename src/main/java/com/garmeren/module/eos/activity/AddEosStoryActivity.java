/*
 * Hosts one story-composing fragment in a full-window container and picks between a plain story
 * screen and a share screen from the intent's "type" extra. The static show and share helpers
 * build the intent with eventId and onChain, plus link, title, message, image and video extras for
 * sharing, and onCreate and showUI read them back. currFragment keeps the fragment on screen so
 * that activity results and back presses can be routed through it.
 */
package com.garmeren.module.eos.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.model.Event;
import com.garmeren.module.eos.fragment.MainStoryUiFragment;
import com.garmeren.module.eos.fragment.ShareStoryUiFragment;

/**
 * 支持基于EOS窗口事件，分享事件
 */
public class AddEosStoryActivity extends DefaultActivity {
    private static final String TAG = "AddEosStoryActivity";

    /**
     * Values of the "type" extra; onCreate reads it with a default of 0, so an intent without it
     * gets the normal story screen.
     */
    public static final int RECEIVE_TYPE_NORMAL = 0;
    public static final int RECEIVE_TYPE_SHARE = 1;

    private static final int MAIN_STORY_UI = 1;

    private Fragment currFragment;//present Fragment
    private String onChain;
    private long eventId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resizing the window when the soft keyboard opens keeps the fragment's input fields
        // visible above it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_container);
        onChain = getIntent().getStringExtra("onChain");
        // eventId falls back to 0 when the extra is absent; onChain is null when show() found no
        // "onChain" transfer info on the event.
        eventId = getIntent().getLongExtra("eventId", 0);
        showUI(MAIN_STORY_UI, getIntent().getIntExtra("type",0));
    }

    private void showUI(int type, int receiveType) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (type == MAIN_STORY_UI) {
            // Any receiveType other than share falls back to the main story fragment, so a type of
            // 5 behaves like 0.
            if(receiveType==RECEIVE_TYPE_NORMAL){
                currFragment = MainStoryUiFragment.newInstance(onChain, eventId);
            }else if(receiveType==RECEIVE_TYPE_SHARE){
                Intent intent = getIntent();
                String description = intent.getStringExtra("message");
                String linkUrl = intent.getStringExtra("linkUrl");
                String videoUrl = intent.getStringExtra("videoUrl");
                String logoUrl = intent.getStringExtra("imageUrl");
                String title = intent.getStringExtra("title");
                currFragment = ShareStoryUiFragment.newInstance(onChain, eventId, linkUrl, title, description, logoUrl, videoUrl);
            }else {
                currFragment = MainStoryUiFragment.newInstance(onChain, eventId);
            }
        }
        ft.replace(R.id.fragment_container, currFragment);
        // Because the first fragment goes on the back stack, a plain back press would pop it and
        // leave the container empty, which is why onBackPressed finishes instead.
        ft.addToBackStack(null);
        // Allowing state loss lets the commit go through even after the activity's state was
        // saved, at the cost of dropping the transaction if the activity is later restored.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding lets the hosted fragment handle results of activities started from this
        // screen; currFragment was set in onCreate before any result can arrive.
        currFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (currFragment instanceof MainStoryUiFragment || currFragment instanceof ShareStoryUiFragment) {
            finish();
        }else{
            super.onBackPressed();
        }
    }

    public static void show(Activity activity, Event event) {
        Intent intent = new Intent(activity, AddEosStoryActivity.class);
        intent.putExtra("eventId", event.getId());
        // The onChain extra is only added when the event carries that transfer info.
        if(event.hasTransferInfo("onChain")) {
            intent.putExtra("onChain", event.getTransferInfo(("onChain")));
        }
        intent.putExtra("type",RECEIVE_TYPE_NORMAL);
        activity.startActivity(intent);
    }

    /**
     * Each argument goes under a fixed extra key that showUI reads back; the logo goes under
     * "imageUrl" and the description under "message".
     */
    public static void share(Activity activity, long eventId, String onChain, String linkUrl, String title, String description,String logoUrl,String videoUrl) {
        Intent intent = new Intent(activity, AddEosStoryActivity.class);
        intent.putExtra("eventId", eventId);
        intent.putExtra("type",RECEIVE_TYPE_SHARE);
        intent.putExtra("onChain", onChain);
        intent.putExtra("linkUrl", linkUrl);
        intent.putExtra("videoUrl", videoUrl);
        intent.putExtra("imageUrl", logoUrl);
        intent.putExtra("message", description);
        intent.putExtra("title", title);
        activity.startActivity(intent);
    }
}
