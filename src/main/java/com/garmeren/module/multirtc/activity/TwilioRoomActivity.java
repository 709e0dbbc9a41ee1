/*
 * Hosts a video-room screen and fills it with one fragment chosen from the launching Intent's
 * extras. Static launchers pack event and chat settings into the Intent; initData reads them back
 * into fields, and loadRoomFragment uses those fields to show either a host build fragment or a
 * room start fragment. A TwilioRoomBuild event from the bus later swaps in a start fragment for
 * the room that was built. The activity is registered on the shared event bus from onCreate to
 * onDestroy. It forwards activity results and permission results to the current fragment, and
 * turns the back key into a FinishTwilioVideoRoomEvent unless a screen recording is running.
 */
package com.garmeren.module.multirtc.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.events.ChangeSystemBarColorEvent;
import com.garmeren.android.events.FinishTwilioVideoRoomEvent;
import com.garmeren.android.events.RtcServicePopWindowStateEvent;
import com.garmeren.android.events.TwilioRoomBuild;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.service.ScreenRecordService;
import com.garmeren.module.multirtc.fragment.RecordInterviewTwilioRoomStartFragment;
import com.garmeren.module.multirtc.fragment.TwilioRoomBuildFragment;
import com.garmeren.module.multirtc.fragment.TwilioRoomStartFragment;
import com.squareup.otto.Subscribe;

public class TwilioRoomActivity extends DefaultActivity {

    /**
     * Flags copied from Intent extras in initData; the event-level ones and shareOff are passed
     * unchanged to the room fragments.
     */
    private boolean eventAudioOnly, shareOff = false, eventVideoOnly, allowScreenShare, userScreenShare;
    /**
     * Set only on the host path in initData, so it stays 0 for any non-host launch and the build
     * fragment is never chosen then.
     */
    private long eventid;
    private boolean isHost;
    /**
     * The fragment now in view_control; result and permission callbacks are forwarded to it, so it
     * must be set before either arrives.
     */
    private Fragment roomFragment;
    private String roomid;
    private long cId;
    private boolean audioOnly;
    /**
     * Defaults to 2. The value 3 is mapped to -2 when the start fragment is created, and 2 marks a
     * video role.
     */
    private int roleTag;
    private boolean isVideoRole;
    private long accountid;
    private long bitRate;
    private ActionBar actionBar;
    private FrameLayout viewControl;
    private String liveToChannelID;
    private boolean isPrivate;
    private boolean scheduleOff;
    /**
     * From the "from" extra, host launches only (default 0). The value 1 makes a built room use
     * the chat's "trID" extra as its room id.
     */
    private int from;
    private boolean isInterView=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_twilio_room);
        EventBus.getBus().register(this);
        // Fetched before init because initData and loadRoomFragment both read actionBar.
        actionBar = getSupportActionBar();
        actionBackBtn.setImageResource(R.mipmap.close_white);
        // The order is fixed: views first, then extras into fields, then the fragment that is
        // built from those fields.
        init();
    }

    private void init() {
        initView();
        initData();
        loadRoomFragment();
    }

    private void loadRoomFragment() {
        // Hidden while the host build fragment shows. The other branch shows it again unless this
        // is an interview.
        actionBar.hide();
        // Host mode needs a positive event id. A host launch without an "eventid" extra leaves
        // eventid at 0 and falls through to the room branch.
        if (isHost && eventid > 0) {
            roomFragment = TwilioRoomBuildFragment.newInstance(eventid, isPrivate, eventAudioOnly, allowScreenShare, scheduleOff,from, isInterView);
            getSupportFragmentManager().beginTransaction()
                    .addToBackStack(null)
                    .replace(R.id.view_control, roomFragment, "start")
                    .show(roomFragment)
                    .commit();
        } else {
            actionBar.show();
            if (isInterView) {
                actionBar.hide();
                // The mode argument is -2 for roleTag 3, otherwise -1 for audio-only and 0 for
                // full video; for example, roleTag 2 with audioOnly true gives -1.
                roomFragment = RecordInterviewTwilioRoomStartFragment.newInstance(roomid, cId, accountid, liveToChannelID, shareOff, roleTag == 3 ? -2 :(audioOnly ? -1 : 0), bitRate, userScreenShare, eventVideoOnly, isVideoRole,actionBar);
            } else {
                roomFragment = TwilioRoomStartFragment.newInstance(roomid, cId, accountid, liveToChannelID, shareOff, roleTag == 3 ? -2 :(audioOnly ? -1 : 0), bitRate, userScreenShare, eventVideoOnly, isVideoRole,actionBar);
            }
            getSupportFragmentManager().beginTransaction()
                    .addToBackStack(null)
                    .replace(R.id.view_control, roomFragment, "room")
                    .show(roomFragment)
                    .commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so the fragment can handle results it requested.
        roomFragment.onActivityResult(requestCode, resultCode, data);
    }

    private void initData() {
        Intent intent = getIntent();
        // Missing extras fall back to host mode, and the defaults below apply to any key a
        // launcher did not set.
        isHost = intent.getBooleanExtra("isHost", true);
        isInterView = intent.getBooleanExtra("interview", false);
        allowScreenShare = intent.getBooleanExtra("allowScreenShare", true);
        eventVideoOnly = intent.getBooleanExtra("eventVideoOnly", false);
        roleTag = intent.getIntExtra("roleTag", 2);
        liveToChannelID = intent.getStringExtra("liveToChannel");
        // Derived after roleTag is read, so only roleTag 2 counts as a video role.
        isVideoRole = roleTag == 2;
        bitRate = intent.getLongExtra("bitRate", 0);
        shareOff = intent.getBooleanExtra("shareOff", false);
        isPrivate = intent.getBooleanExtra("isPrivate", false);
        userScreenShare = intent.getBooleanExtra("userScreenShare", false);
        scheduleOff = intent.getBooleanExtra("scheduleOff", false);
        // Host launches read event settings. All others read room settings, so the eventid a
        // non-host launcher puts in the Intent is never used.
        if (isHost && intent.hasExtra("eventid")) {
            from = intent.getIntExtra("from", 0);
            eventid = intent.getLongExtra("eventid", -1);
            eventAudioOnly = intent.getBooleanExtra("eventAudioOnly", false);
        } else {
            roomid = intent.getStringExtra("roomid");
            cId = intent.getLongExtra("cId", -1);
            accountid = intent.getLongExtra("accountid", -1);
            // Defaults to true, unlike the launchers, which put false or the chat's "audioOnly"
            // flag.
            audioOnly = intent.getBooleanExtra("audioOnly", true);
        }

        // Role 3 keeps the toolbar's long-press behaviour. This assumes the action bar has a
        // custom view whose parent is a Toolbar.
        if (roleTag != 3) {
            if (actionBar != null)
                //禁用长按 toolbar
                ((Toolbar) actionBar.getCustomView().getParent()).setOnLongClickListener(null);
        }
    }

    private void initView() {
        viewControl = (FrameLayout) findViewById(R.id.view_control);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results go only to the fragment; the activity's own handler is not called.
        roomFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Subscribe
    public void twilioChatRoomBuild(TwilioRoomBuild build) {
        userScreenShare = !build.chat.hasExtraInfo("screenShareOff");
        // Launches made with from 1 use the chat's "trID" extra as the room id; all others use the
        // chat id as a string, such as 42 becoming "42".
        if (from == 1){
            startTwilioRoom(build.chat.getExtraInfo("trID"), build.chat.getId(),
                    Math.abs(build.chat.getAccountId()), build.chat.Type, build.chat.Points);
        }else {
            startTwilioRoom(String.valueOf(build.chat.getId()), build.chat.getId(),
                    Math.abs(build.chat.getAccountId()), build.chat.Type, build.chat.Points);
        }

    }

    /**
     * The roleTag parameter shadows the field. The chat Type given here goes to the fragment
     * as-is, without the -2/-1/0 mapping used in loadRoomFragment, and isVideoRole keeps its
     * launch-time value.
     */
    private void startTwilioRoom(String roomid, Long id, Long accountId, Integer roleTag, Long bitRate) {
        actionBar.show();

        if (isInterView){
            actionBar.hide();
            roomFragment = RecordInterviewTwilioRoomStartFragment.newInstance(roomid, id, accountId, liveToChannelID, shareOff, roleTag , bitRate, userScreenShare, eventVideoOnly, isVideoRole,actionBar);
        }else {
            roomFragment = TwilioRoomStartFragment.newInstance(roomid, id, accountId, liveToChannelID, shareOff, roleTag , bitRate, userScreenShare, eventVideoOnly, isVideoRole,actionBar);
        }

        // Replaces the build fragment tagged "start" with one tagged "room" and adds the step to
        // the back stack.
        getSupportFragmentManager().beginTransaction()
                .addToBackStack(null)
                .replace(R.id.view_control, roomFragment, "room")
                .show(roomFragment)
                .commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register in onCreate so bus events stop reaching a destroyed activity.
        EventBus.getBus().unregister(this);
    }

    @Override
    public void onBackPressed() {
        // While the screen-record service runs, leaving is blocked and only a dismissible notice
        // shows. Otherwise a finish event is posted, and leaving is left to whatever handles that
        // event.
        if (isServiceExisted(ScreenRecordService.class.getName())) {
            new AlertDialog.Builder(this, R.style.GarmerenDialog)
                    .setTitle(R.string.tips)
                    .setMessage(R.string.tip_screen_record)
                    .setPositiveButton(R.string.know, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else {
            EventBus.getBus().post(new FinishTwilioVideoRoomEvent());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here with the same record check as onBackPressed, and super.onKeyDown is
        // not called for this key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isServiceExisted(ScreenRecordService.class.getName())) {
                new AlertDialog.Builder(this, R.style.GarmerenDialog)
                        .setTitle(R.string.tips)
                        .setMessage(R.string.tip_screen_record)
                        .setPositiveButton(R.string.know, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            } else {
                EventBus.getBus().post(new FinishTwilioVideoRoomEvent());
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // Posted every time the activity returns from stopped, telling bus listeners to update
        // their popup window state.
        EventBus.getBus().post(new RtcServicePopWindowStateEvent());
    }

    @Subscribe
    public void whenSetStatusBar(ChangeSystemBarColorEvent event) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // tint the status bar area with a view added on top of the decor view
            ViewGroup decorView = (ViewGroup) window.getDecorView();
            // A new tint view is made and added on top of the decor view on every event, so later
            // views cover earlier ones.
            View statusBarTintView = new View(window.getContext());
            int statusBarHeight = getStatusBarHeight(window.getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight);
            params. gravity = Gravity.TOP;
            statusBarTintView.setLayoutParams(params);
            if (event.startRecording) {
                statusBarTintView.setBackgroundResource(R.color.live_red);
            } else {
                statusBarTintView.setBackgroundResource(R.color.barTint);
            }
            decorView.addView(statusBarTintView);
        }
    }

    /**
     * Reads the platform "status_bar_height" dimension in pixels. It returns 0 when the resource
     * is not found, which gives the tint view zero height.
     */
    private static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Joins a chat's room as a guest. The room id is the chat id as text, and the account id is
     * made positive with Math.abs.
     */
    public static void goActivity(Activity activity, Event event, Chat chat, int roleTag) {
        Intent intent = new Intent(activity, TwilioRoomActivity.class);
        intent.putExtra("eventid", event.getId());
        intent.putExtra("roomid", "" + chat.getId());
        intent.putExtra("cId", chat.getId());
        intent.putExtra("accountid", Math.abs(chat.getAccountId()));
        intent.putExtra("roleTag", roleTag);

        intent.putExtra("bitRate", chat.Points);

        intent.putExtra("allowScreenShare", !event.hasTransferInfo("screenShareOff"));
        intent.putExtra("userScreenShare", !chat.hasExtraInfo("screenShareOff"));
        intent.putExtra("audioOnly", chat.hasExtraInfo("audioOnly"));
        intent.putExtra("eventVideoOnly", event.hasTransferInfo("videoOnly"));
        intent.putExtra("scheduleOff", event.hasTransferInfo("scheduleOff"));
        intent.putExtra("isPrivate", event.hasTransferInfo("privateOn"));
        intent.putExtra("liveToChannel", event.getTransferInfo("liveTo"));

        intent.putExtra("isHost", false);
        activity.startActivity(intent);
    }

    public static void go(Activity activity, Event event, Chat chat, int roleTag) {
        Intent intent = new Intent(activity, TwilioRoomActivity.class);
        intent.putExtra("eventid", event.getId());
        // The smaller of the two ids goes first, so both sides build the same room id; for
        // example, accountId 57 and OriginalID 12 give "1257" either way round.
        if (chat.getAccountId() > chat.OriginalID) {
            intent.putExtra("roomid", "" + chat.OriginalID + chat.getAccountId());
        } else {
            intent.putExtra("roomid", "" + chat.getAccountId() + chat.OriginalID);
        }
        intent.putExtra("cId", chat.getId());
        // Unlike the other chat launchers, the account id here is not passed through Math.abs.
        intent.putExtra("accountid", chat.getAccountId());
        intent.putExtra("roleTag", roleTag);

        intent.putExtra("bitRate", chat.Points);

        intent.putExtra("allowScreenShare", !event.hasTransferInfo("screenShareOff"));
        intent.putExtra("userScreenShare", !chat.hasExtraInfo("screenShareOff"));
        intent.putExtra("audioOnly", chat.hasExtraInfo("audioOnly"));
        intent.putExtra("eventVideoOnly", event.hasTransferInfo("videoOnly"));
        intent.putExtra("scheduleOff", event.hasTransferInfo("scheduleOff"));
        intent.putExtra("isPrivate", event.hasTransferInfo("privateOn"));
        intent.putExtra("liveToChannel", event.getTransferInfo("liveTo"));
        // The only launcher that sets shareOff; every other launch reads it as false.
        intent.putExtra("shareOff", true);

        intent.putExtra("isHost", false);
        activity.startActivity(intent);
    }

    /**
     * Joins a given room as the current user with video role 2, a bit rate of 0 and screen share
     * allowed. cId carries the event id.
     */
    public static void go(Activity activity, Event event, String roomid) {
        Intent intent = new Intent(activity, TwilioRoomActivity.class);
        intent.putExtra("eventid", event.getId());
        intent.putExtra("roomid", roomid);
        intent.putExtra("cId", event.getId());
        intent.putExtra("accountid", AppConfiguration.get().ACCOUNT_ID);
        intent.putExtra("roleTag", 2);

        intent.putExtra("bitRate", 0L);

        intent.putExtra("allowScreenShare", !event.hasTransferInfo("screenShareOff"));
        intent.putExtra("userScreenShare", true);
        intent.putExtra("audioOnly", false);
        intent.putExtra("eventVideoOnly", event.hasTransferInfo("videoOnly"));
        intent.putExtra("scheduleOff", event.hasTransferInfo("scheduleOff"));
        intent.putExtra("isPrivate", event.hasTransferInfo("privateOn"));
        intent.putExtra("liveToChannel", event.getTransferInfo("liveTo"));

        intent.putExtra("isHost", false);
        activity.startActivity(intent);
    }

    public static void goVRoom(Activity activity, Event event) {
        Intent intent = new Intent(activity, TwilioRoomActivity.class);
        intent.putExtra("eventid", event.getId());
        // The room id is built as "eventId-accountId", for example event 7 with account 3 gives
        // "7-3".
        intent.putExtra("roomid", event.getId() + "-" + event.getAccountId());
        // cId is fixed at -2, and no liveToChannel extra is set, so that field reads as null.
        intent.putExtra("cId", -2);
        intent.putExtra("accountid", Math.abs(event.getAccountId()));

        // Role 1 makes isVideoRole false.
        intent.putExtra("roleTag", 1);

        intent.putExtra("bitRate", 0L);

        intent.putExtra("allowScreenShare", !event.hasTransferInfo("screenShareOff"));
        intent.putExtra("userScreenShare", true);
        intent.putExtra("audioOnly", false);
        intent.putExtra("eventVideoOnly", event.hasTransferInfo("videoOnly"));
        intent.putExtra("scheduleOff", event.hasTransferInfo("scheduleOff"));
        intent.putExtra("isPrivate", event.hasTransferInfo("privateOn"));

        intent.putExtra("isHost", false);
        activity.startActivity(intent);
    }

    /**
     * Starts host mode for an event, with the build fragment. No "from" extra is set, so it reads
     * as 0 and a built room uses the chat id.
     */
    public static void goActivity(Activity activity, Event event) {
        Intent intent = new Intent(activity, TwilioRoomActivity.class);
        intent.putExtra("eventid", event.getId());
        intent.putExtra("allowScreenShare", !event.hasTransferInfo("screenShareOff"));
        intent.putExtra("eventAudioOnly", event.hasTransferInfo("audioOnly"));
        intent.putExtra("eventVideoOnly", event.hasTransferInfo("videoOnly"));
        intent.putExtra("isPrivate", event.hasTransferInfo("privateOn"));
        intent.putExtra("liveToChannel", event.getTransferInfo("liveTo"));
        intent.putExtra("bitRate", 0L);
        intent.putExtra("scheduleOff", event.hasTransferInfo("scheduleOff"));

        intent.putExtra("isHost", true);
        activity.startActivity(intent);

    }

    /**
     * The same as the plain host launcher, but it also sets the interview flag, which picks the
     * recording interview fragment once the room is built.
     */
    public static void goActivity(Activity activity, Event event, boolean interview) {
        Intent intent = new Intent(activity, TwilioRoomActivity.class);
        intent.putExtra("eventid", event.getId());
        intent.putExtra("allowScreenShare", !event.hasTransferInfo("screenShareOff"));
        intent.putExtra("eventAudioOnly", event.hasTransferInfo("audioOnly"));
        intent.putExtra("eventVideoOnly", event.hasTransferInfo("videoOnly"));
        intent.putExtra("isPrivate", event.hasTransferInfo("privateOn"));
        intent.putExtra("liveToChannel", event.getTransferInfo("liveTo"));
        intent.putExtra("bitRate", 0L);
        intent.putExtra("scheduleOff", event.hasTransferInfo("scheduleOff"));

        intent.putExtra("isHost", true);
        intent.putExtra("interview",interview);
        activity.startActivity(intent);
    }

    public static void goActivity(Activity activity, Event event,String liveTo,boolean interview) {
        Intent intent = new Intent(activity, TwilioRoomActivity.class);
        intent.putExtra("eventid", event.getId());
        intent.putExtra("allowScreenShare", !event.hasTransferInfo("screenShareOff"));
        // This host variant forces audio-only, whatever the event says, and takes the live-to
        // channel from the caller, not from the event.
        intent.putExtra("eventAudioOnly", true);
        intent.putExtra("eventVideoOnly", event.hasTransferInfo("videoOnly"));
        intent.putExtra("isPrivate", event.hasTransferInfo("privateOn"));
        intent.putExtra("liveToChannel", liveTo);
        intent.putExtra("bitRate", 0L);
        intent.putExtra("scheduleOff", event.hasTransferInfo("scheduleOff"));

        intent.putExtra("isHost", true);
        intent.putExtra("interview",interview);
        activity.startActivity(intent);
    }

    public static void goActivity(Activity activity, Event event,int from) {
        Intent intent = new Intent(activity, TwilioRoomActivity.class);
        intent.putExtra("eventid", event.getId());
        intent.putExtra("allowScreenShare", !event.hasTransferInfo("screenShareOff"));
        intent.putExtra("eventAudioOnly", event.hasTransferInfo("audioOnly"));
        intent.putExtra("eventVideoOnly", event.hasTransferInfo("videoOnly"));
        intent.putExtra("isPrivate", event.hasTransferInfo("privateOn"));
        intent.putExtra("liveToChannel", event.getTransferInfo("liveTo"));
        intent.putExtra("bitRate", 0L);
        // Schedule is always off here, and from is stored so that from 1 later takes the room id
        // from "trID".
        intent.putExtra("scheduleOff", true);

        intent.putExtra("isHost", true);
        intent.putExtra("from", from);
        activity.startActivity(intent);
    }

    /**
     * Chat-only room with no event. The event id comes from the chat's following id but is unused
     * on this non-host path, and every event-level flag is fixed.
     */
    public static void go(Activity activity, Chat chat, String roomid) {
        Intent intent = new Intent(activity, TwilioRoomActivity.class);
        intent.putExtra("eventid", chat.getFollowingId());
        intent.putExtra("roomid", roomid);
        intent.putExtra("cId", chat.getId());
        intent.putExtra("accountid", Math.abs(chat.getAccountId()));
        intent.putExtra("roleTag", 2);

        intent.putExtra("bitRate", chat.Points);

        intent.putExtra("allowScreenShare", true);
        intent.putExtra("userScreenShare", true);
        intent.putExtra("audioOnly", chat.hasExtraInfo("audioOnly"));
        intent.putExtra("eventVideoOnly", false);
        intent.putExtra("scheduleOff", false);
        intent.putExtra("isPrivate", false);
        intent.putExtra("isHost", false);
        activity.startActivity(intent);
    }
}
