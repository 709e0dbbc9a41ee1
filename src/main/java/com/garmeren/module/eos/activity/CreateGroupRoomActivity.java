/*
 * Runs a room-creation flow in one container, swapping fragments according to the "type" extra.
 * The standard-room and bot forms report their values through an EditStateCallBackListener. The
 * activity copies those values into its fields and then shows the member-selection fragment, which
 * receives every stored value at once. Each swap is pushed onto the back stack, so back walks the
 * steps in reverse and the entry step closes the activity. The static launchers write the extras
 * that onCreate and showUI read.
 */
package com.garmeren.module.eos.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.PreferencesUtil;
import com.garmeren.android.utils.SystemBarTintManager;
import com.garmeren.module.eos.control.EditStateCallBackListener;
import com.garmeren.module.eos.fragment.CreateBotFragment;
import com.garmeren.module.eos.fragment.CreatePremiumRoomFragment;
import com.garmeren.module.eos.fragment.CreateStandardRoomFragment;
import com.garmeren.module.eos.fragment.SelectMembersFragment;

public class CreateGroupRoomActivity extends DefaultActivity {

    private static final String TAG = "CreateGroupRoomActivity";
    private long eventId;
    private String onChain;
    /**
     * Fragment most recently placed by showUI; onActivityResult forwards results to it, so it must
     * already be set when a result arrives.
     */
    private Fragment currFragment;

    private String roomName;
    private boolean roomSecret;
    private int roomType;
    /**
     * Set true only by the bot callback and false by both standard-room callbacks; handed to the
     * member step so it can tell the two flows apart.
     */
    private boolean isBot = false;
    private String mCoverUrl;
    private String mDescription;
    private int mStyle;
    private double mLat;
    private double mLng;

    /**
     * Values of the "type" extra that showUI switches on. Only the bot value is public, so callers
     * of createBot can pass it.
     */
    private static final int FRAGMENT_STANDARD_GROUP_ROOM = 1;
    private static final int FRAGMENT_PREMIUM_GROUP_ROOM = 2;
    private static final int FRAGMENT_SELECT_GROUP_MEMBERS = 3;
    public static final int FRAGMENT_CREATE_BOT = 4;

    private ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is read from stored preferences, falling back to the app default, and is
        // applied before setContentView so that the inflated layout uses it.
        setTheme((Integer) PreferencesUtil.get(getApplication(), "apptheme", R.style.AppTheme));
        setContentView(R.layout.activity_container);
        actionBar = getSupportActionBar();
        EventBus.getBus().register(this);

        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);

        onChain = getIntent().getStringExtra("onChain");
        // A missing extra gives 0, which matches none of the four step constants tested in showUI.
        int type = getIntent().getIntExtra("type", 0);
        showUI(type);
    }

    // show fragment
    private void showUI(int type) {
        // One method serves both the entry step from onCreate and the later steps triggered by
        // fragment callbacks: it builds the requested fragment, then replaces whatever the
        // container holds.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (type == FRAGMENT_STANDARD_GROUP_ROOM) {
            actionBar.show();
            setActionBarTitle(getString(R.string.create_group));
            // The standard form may report through either callback shape: a short one with name,
            // type and secrecy, or a full one that also carries style, location, cover and
            // description.
            currFragment = CreateStandardRoomFragment.newInstance(getIntent().getStringExtra("onChain"),
                    new EditStateCallBackListener() {
                        @Override
                        public void callback(String roomName, int roomType, boolean roomSecret) {
                            // Style, location, cover and description are not touched on this path
                            // and keep whatever values they already held, which are the field
                            // defaults on a fresh activity.
                            CreateGroupRoomActivity.this.isBot = false;
                            CreateGroupRoomActivity.this.roomName = roomName;
                            CreateGroupRoomActivity.this.roomType = roomType;
                            CreateGroupRoomActivity.this.roomSecret = roomSecret;
                            showUI(FRAGMENT_SELECT_GROUP_MEMBERS);
                        }

                        @Override
                        public void callback(String roomName, int roomType, int style, boolean roomSecret, double mLat, double mLng, String mCoverUrl, String mDescription) {
                            CreateGroupRoomActivity.this.isBot = false;
                            CreateGroupRoomActivity.this.roomName = roomName;
                            CreateGroupRoomActivity.this.roomType = roomType;
                            CreateGroupRoomActivity.this.roomSecret = roomSecret;
                            CreateGroupRoomActivity.this.mStyle = style;
                            CreateGroupRoomActivity.this.mLat = mLat;
                            CreateGroupRoomActivity.this.mLng = mLng;
                            CreateGroupRoomActivity.this.mCoverUrl = mCoverUrl;
                            CreateGroupRoomActivity.this.mDescription = mDescription;
                            showUI(FRAGMENT_SELECT_GROUP_MEMBERS);
                        }
                    });
        } else if (type == FRAGMENT_PREMIUM_GROUP_ROOM) {
            actionBar.show();
            setActionBarTitle(getString(R.string.create_group));
            // No callback is passed here, so this fragment has no way to advance this activity to
            // member selection.
            currFragment = CreatePremiumRoomFragment.newInstance(getIntent().getStringExtra("onChain"));
        } else if (type == FRAGMENT_SELECT_GROUP_MEMBERS) {
            actionBar.show();
            setActionBarTitle(getString(R.string.select_group_member));
            // Every collected field is read at the moment this step is shown, so each callback
            // stores its values before calling showUI. For example, a bot flow reaches this point
            // with isBot true and roomSecret still at its earlier value.
            currFragment = SelectMembersFragment.newInstance(getIntent().getStringExtra("onChain"), isBot, roomName, mDescription, mCoverUrl, roomType, mStyle, roomSecret, mLat, mLng);
        } else if (type == FRAGMENT_CREATE_BOT) {
            actionBar.show();
            setActionBarTitle(getString(R.string.create_bot));
            // The bot id comes from the "id" extra and is 0 when the activity was started by a
            // launcher other than createBot.
            currFragment = CreateBotFragment.newInstance(getIntent().getStringExtra("onChain"), getIntent().getLongExtra("id", 0),
                    new EditStateCallBackListener() {

                        @Override
                        public void callback(String roomName, String mCoverUrl, String mDescription, int mStyle, int roomType,
                                             double mLat, double mLng) {
                            // roomSecret is not set on the bot path, so it keeps its previous
                            // value.
                            CreateGroupRoomActivity.this.isBot = true;
                            CreateGroupRoomActivity.this.roomName = roomName;
                            CreateGroupRoomActivity.this.roomType = roomType;
                            CreateGroupRoomActivity.this.mCoverUrl = mCoverUrl;
                            CreateGroupRoomActivity.this.mDescription = mDescription;
                            CreateGroupRoomActivity.this.mStyle = mStyle;
                            CreateGroupRoomActivity.this.mLat = mLat;
                            CreateGroupRoomActivity.this.mLng = mLng;

                            showUI(FRAGMENT_SELECT_GROUP_MEMBERS);
                        }
                    });
        }
        transaction.replace(R.id.fragment_container, currFragment);
        // Each step becomes its own back-stack entry, and onBackPressed counts these entries to
        // decide whether to pop a step or close the activity.
        transaction.addToBackStack(null);
        // Allowing state loss lets swaps driven by callbacks go ahead even after the activity
        // state has been saved, though such a transaction may then be missing on restore.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        currFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // With only the entry step on the stack, popping would leave the container empty, so the
        // activity finishes instead. For example, the standard step followed by members gives a
        // count of 2, so back returns to the standard step.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else {
            // The title is reset to the create-group string whichever step the pop reveals.
            setActionBarTitle(getString(R.string.create_group));
            super.onBackPressed();
        }
    }

    public static void createGroupRoom(FragmentActivity context, Event event) {
        Intent intent = new Intent(context, CreateGroupRoomActivity.class);
        intent.putExtra("type", FRAGMENT_STANDARD_GROUP_ROOM);
        // The onChain value comes from the event's transfer info and is handed on to every step's
        // fragment.
        intent.putExtra("onChain", event.getTransferInfo("onChain"));
        context.startActivity(intent);
    }

    public static void createPremiumGroupRoom(FragmentActivity context, Event event) {
        Intent intent = new Intent(context, CreateGroupRoomActivity.class);
        intent.putExtra("type", FRAGMENT_PREMIUM_GROUP_ROOM);
        intent.putExtra("onChain", event.getTransferInfo("onChain"));
        context.startActivity(intent);
    }

    /**
     * The caller picks the starting step through type; passing FRAGMENT_CREATE_BOT opens the bot
     * form, which reads botId from the "id" extra.
     */
    public static void createBot(Activity context, Long botId, String onChain, int type) {
        Intent intent = new Intent(context, CreateGroupRoomActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("onChain", onChain);
        intent.putExtra("id", botId);
        context.startActivity(intent);
    }
}
