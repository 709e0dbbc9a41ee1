/*
 * Renders one scheduled Twilio chat room in a timeline list and routes taps either into the room
 * or to a choice dialog. bindData stores the Chat, loads a cover image, and sets a status line
 * from two times: the start (TakenTime, in milliseconds) and an end derived from PhotoID, read as
 * seconds. The click handlers recompute those times on every tap to choose between entering the
 * room, a countdown dialog, an "ended" dialog, or a bottom-sheet menu. The menu's items vary with
 * ownership, audio-only mode, passcode and start time. Entry into a room always first checks that
 * ScreenRecordService is not running in this process, and asks for the passcode when the chat has
 * one.
 */
package com.garmeren.android.view.timeline;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ValidatePinActivity;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.service.ScreenRecordService;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.utils.glide.BlurTransformation;
import com.garmeren.android.view.timeline.animation.ImageScaleAnimation;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.multirtc.activity.ScheduleSettingActivity;
import com.garmeren.module.multirtc.activity.TwilioRoomActivity;
import com.garmeren.module.multirtc.util.TimeDownListener;
import com.garmeren.module.multirtc.util.TimeDownUtils;
import com.garmeren.module.multirtc.util.VerifiersDialog;
import com.garmeren.module.multirtc.util.VerifiersResultListener;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * List row for a Chat; mActivity and channel are used from BaseViewHolder, and the chat field must
 * be bound before either click listener can run.
 */
public class ChatTwilioHolder extends BaseViewHolder<Chat> {

    private final static String TAG = "ChatTwilioHolder";

    private TextView nameView;

    private TextView timeView;

    private final TextView tvState;

    private ImageView coverView;

    private final ImageView ivStateIcon;

    private TextView titleView;

    /**
     * Set by bindData and read by every click handler and dialog, so taps act on whichever chat
     * was bound last.
     */
    private Chat chat;

    /**
     * Zero until setTileWidth is called; bindData then falls back to the cover view's layout size.
     */
    private int tileWidth;
    /**
     * Countdown for the status line, created lazily and reused across binds; onRecycled cancels
     * it.
     */
    private TimeDownUtils timeDownUtils;

    private final ImageView lockIcon;

    /**
     * Only looks up views and attaches listeners; nothing is shown until bindData runs.
     */
    public ChatTwilioHolder(View itemView) {
        super(itemView);
        nameView = (TextView) itemView.findViewById(R.id.user_name_view);
        timeView = (TextView) itemView.findViewById(R.id.time_view);
        tvState = (TextView) itemView.findViewById(R.id.tv_state);
        coverView = (ImageView) itemView.findViewById(R.id.cover_image_view);
        ivStateIcon = (ImageView) itemView.findViewById(R.id.iv_state_icon);
        titleView = (TextView) itemView.findViewById(R.id.tv_title);
        ImageView moreView = (ImageView) itemView.findViewById(R.id.more_view);
        lockIcon = (ImageView) itemView.findViewById(R.id.lock_icon);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A chat with a "passcode" extra must pass VerifiersDialog before goRoom runs; a
                // wrong entry only toasts and leaves the dialog open for another try.
                if(chat.hasExtraInfo("passcode")){
                    final VerifiersDialog verifiersDialog = new VerifiersDialog(mActivity);
                    verifiersDialog.init(chat.getExtraInfo("passcode"));
                    verifiersDialog.show(new VerifiersResultListener() {
                        @Override
                        public void error() {
                            Toast.makeText(mActivity, "Sorry, incorrect password, please try again", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void success() {
                            verifiersDialog.dismiss();
                            goRoom();
                        }
                    });
                }else{
                    goRoom();
                }
            }
        });

        // The "more" button works out the menu flags from audio-only mode, "scheduleOff", the end
        // time and ownership, then opens roleChooseDialogShow or a simpler dialog.
        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Audio-only applies when either the channel's transfer info or the chat's extra
                // info has the "audioOnly" key.
                if (channel.hasTransferInfo("audioOnly")||chat.hasExtraInfo("audioOnly")) {

                    // With "scheduleOff" the end time is ignored and the menu opens in audio mode
                    // as not ended.
                    if (chat.hasExtraInfo("scheduleOff")) {

                        roleChooseDialogShow(true,false);

                    } else {

                        // Room has ended once the time since start exceeds PhotoID seconds: start
                        // at 10:00 with PhotoID 3600 means any tap after 11:00 lands here.
                        if((System.currentTimeMillis() - chat.TakenTime)> chat.PhotoID*1000){


                            // room time is over: only the owner gets the menu
                            if(Math.abs(chat.getAccountId()) == AppConfiguration.get().ACCOUNT_ID){

                                roleChooseDialogShow(true,true);

                            }else{

                                chatRoomIsEndDialog();

                            }

                        }else {


                            // Ownership is matched on the absolute account ID, so a negative
                            // stored ID still counts as the current user.
                            if (Math.abs(chat.getAccountId()) == AppConfiguration.get().ACCOUNT_ID) {

                                roleChooseDialogShow(true, false);

                            } else {

                                // A non-owner in audio mode skips the menu and joins directly with
                                // tag 1 once the start time has passed; before that, the countdown
                                // dialog appears.
                                if ((System.currentTimeMillis() - chat.TakenTime) > 0) {

                                    TwilioRoomActivity.goActivity(mActivity, channel, chat, 1);

                                } else {

                                    timeDialogShow();

                                }
                            }
                        }
                    }

                } else {

                    // Non-audio path: same decision tree as above, but the menu opens with isAudio
                    // false, so video and audio choices can be shown.
                    if (chat.hasExtraInfo("scheduleOff")) {

                        roleChooseDialogShow(false,false);

                    } else {

                        // Same end-time test as the audio branch: more than PhotoID seconds since
                        // TakenTime.
                        if((System.currentTimeMillis() - chat.TakenTime)> chat.PhotoID*1000){


                            // room time is over: only the owner gets the menu
                            if(Math.abs(chat.getAccountId()) == AppConfiguration.get().ACCOUNT_ID){

                                roleChooseDialogShow(false,true);

                            }else{

                                chatRoomIsEndDialog();

                            }

                        }else {

                            if (Math.abs(chat.getAccountId()) == AppConfiguration.get().ACCOUNT_ID) {

                                roleChooseDialogShow(false, false);

                            } else {

                                // Unlike the audio branch, a started room for a non-owner opens
                                // the menu so the user can pick a mode.
                                if ((System.currentTimeMillis() - chat.TakenTime) > 0) {

                                    roleChooseDialogShow(false, false);

                                } else {

                                    timeDialogShow();

                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Entry used by the row tap: it blocks while the screen recorder runs, then joins with tag 1
     * for audio-only rooms and tag 2 otherwise, once the start time has passed and the room has
     * not ended.
     */
    private void goRoom() {
        // Checked first so no room opens while ScreenRecordService holds the media devices; the
        // user only gets an informational alert.
        if (isServiceExisted(ScreenRecordService.class.getName())) {
            new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                    .setTitle(R.string.tips)
                    .setMessage("媒体设备已被占用,暂无法进入聊天室..")
                    .setPositiveButton(R.string.know, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();

        } else if (channel != null && (channel.hasTransferInfo("audioOnly")||chat.hasExtraInfo("audioOnly"))) {


            // Start reached when elapsed time is positive; exactly at TakenTime it still counts as
            // not started and shows the countdown.
            if ((System.currentTimeMillis() - chat.TakenTime) > 0) {


                // "scheduleOff" rooms never end on time, so they are joined without the duration
                // check.
                if (chat.hasExtraInfo("scheduleOff")) {

                    TwilioRoomActivity.goActivity(mActivity, channel, chat, 1);

                } else {

                    // Duration check: TakenTime plus PhotoID seconds; PhotoID 0 makes any started
                    // room count as ended.
                    if((System.currentTimeMillis() - chat.TakenTime)> chat.PhotoID*1000){
                        chatRoomIsEndDialog();
                    }else{
                        TwilioRoomActivity.goActivity(mActivity, channel, chat, 1);
                    }
                }
            } else {

                timeDialogShow();
            }

        } else {

            // Non-audio rooms repeat the same timing rules but enter with tag 2.
            if ((System.currentTimeMillis() - chat.TakenTime) > 0) {

                if (chat.hasExtraInfo("scheduleOff")) {

                    TwilioRoomActivity.goActivity(mActivity, channel, chat, 2);

                } else {
                    if((System.currentTimeMillis() - chat.TakenTime)> chat.PhotoID*1000){
                        chatRoomIsEndDialog();
                    }else{
                        TwilioRoomActivity.goActivity(mActivity, channel, chat, 2);
                    }


                }

            } else {

                timeDialogShow();

            }
        }
    }

    /**
     * Plain informational alert for a room whose duration has run out; it has no action besides
     * dismissing.
     */
    private void chatRoomIsEndDialog(){
        new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                .setTitle(R.string.tips)
                .setMessage(R.string.tip_room_time_out)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();

    }

    /**
     * Builds a bottom-sheet menu whose items depend on isAudio, isEnd, ownership and the current
     * time; each item dismisses the sheet before it acts.
     */
    private void roleChooseDialogShow(boolean isAudio,boolean isEnd) {



        View view = LayoutInflater.from(mActivity).inflate(R.layout.role_choose_dialog, null);
        final Dialog dialog=new Dialog(mActivity,R.style.dialog_background);

        final TextView videoMode    = (TextView) view.findViewById(R.id.video_mode);
        final TextView audioMode    = (TextView) view.findViewById(R.id.audio_mode);
        final TextView viewerMode   = (TextView) view.findViewById(R.id.viewer_mode);
        final TextView del_item     = (TextView) view.findViewById(R.id.del_item);
        final TextView edit_item    = (TextView) view.findViewById(R.id.edit_item);
        final TextView set_password_item    = (TextView) view.findViewById(R.id.set_password_item);
        final TextView cancel       = (TextView) view.findViewById(R.id.cancel);
        final View view_line        = view.findViewById(R.id.view_line);
        final View view_line_0      =  view.findViewById(R.id.view_line_0);
        final View view_line_1      =  view.findViewById(R.id.view_line_1);
        final View view_line_2      =  view.findViewById(R.id.view_line_2);
        final View view_line_3      =  view.findViewById(R.id.view_line_3);
        final View view_line_5      =  view.findViewById(R.id.view_line_5);

        // Delete and set-password, and their divider lines, are owner-only.
        if(Math.abs(chat.getAccountId()) == AppConfiguration.get().ACCOUNT_ID){

            view_line.setVisibility(View.VISIBLE);
            del_item.setVisibility(View.VISIBLE);
            set_password_item.setVisibility(View.VISIBLE);
            view_line_5.setVisibility(View.VISIBLE);

        }else{
            view_line.setVisibility(View.GONE);
            del_item.setVisibility(View.GONE);
            set_password_item.setVisibility(View.GONE);
            view_line_5.setVisibility(View.GONE);

        }


        // Video and audio choices are hidden for an owner of an ended room, for audio-only rooms,
        // and before the start time; otherwise both show.
        if ((isEnd&&Math.abs(chat.getAccountId()) == AppConfiguration.get().ACCOUNT_ID)||isAudio||(System.currentTimeMillis() - chat.TakenTime) < 0) {


            videoMode.setVisibility(View.GONE);
            view_line_1.setVisibility(View.GONE);
            audioMode.setVisibility(View.GONE);
            view_line_2.setVisibility(View.GONE);
        }else{

            videoMode.setVisibility(View.VISIBLE);
            view_line_1.setVisibility(View.VISIBLE);
            audioMode.setVisibility(View.VISIBLE);
            view_line_2.setVisibility(View.VISIBLE);

        }


        // Edit shows only to the owner, before or exactly at the start time, and only when the
        // room is not ended.
        if(!isEnd&&Math.abs(chat.getAccountId()) == AppConfiguration.get().ACCOUNT_ID&&(System.currentTimeMillis() - chat.TakenTime) <= 0){

            edit_item.setVisibility(View.VISIBLE);
            view_line_0.setVisibility(View.VISIBLE);

        }else{

            edit_item.setVisibility(View.GONE);
            view_line_0.setVisibility(View.GONE);

        }


        // Viewer mode needs the room started (elapsed zero or more), not ended, and a positive
        // numeric "liveTo" value in the channel's transfer info.
        if(!isEnd&&(System.currentTimeMillis() - chat.TakenTime) >= 0){

            if(channel.hasTransferInfo("liveTo") && Long.valueOf(channel.getTransferInfo("liveTo"))>0){
                viewerMode.setVisibility(View.VISIBLE);
                view_line_3.setVisibility(View.VISIBLE);
            }else{
                viewerMode.setVisibility(View.GONE);
                view_line_3.setVisibility(View.GONE);
            }


        }else{

            viewerMode.setVisibility(View.GONE);
            view_line_3.setVisibility(View.GONE);


        }



        // Full width and content height so the sheet spans the screen horizontally.
        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setWindowAnimations(R.style.dialog_anim_style);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.x = 0;
        // Pushes the window down by the display height so it sits at the bottom edge, where the
        // slide animation style applies.
        lp.y = mActivity.getWindowManager().getDefaultDisplay().getHeight();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);
        // Tapping outside dismisses the sheet like the cancel item does.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        //取消逻辑
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });

        //视频逻辑
        videoMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The sheet is dismissed before the service check, so a blocked entry leaves the
                // user at the list with only the alert.
                dialog.dismiss();

                if (isServiceExisted(ScreenRecordService.class.getName())) {
                    new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                            .setTitle(R.string.tips)
                            .setMessage("媒体设备已被占用,暂无法进入聊天室..")
                            .setPositiveButton(R.string.know, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }else{
                    // Tag 2 is the value this code uses for the video choice; the audio item
                    // passes 1 and the viewer item 3.
                    goRoleRoom(2);
                }


            }
        });
        //音频逻辑
        audioMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

                if (isServiceExisted(ScreenRecordService.class.getName())) {
                    new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                            .setTitle(R.string.tips)
                            .setMessage("媒体设备已被占用,暂无法进入聊天室..")
                            .setPositiveButton(R.string.know, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }else{
                    goRoleRoom(1);
                }


            }
        });

        //观众
        viewerMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

                if (isServiceExisted(ScreenRecordService.class.getName())) {
                    new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                            .setTitle(R.string.tips)
                            .setMessage("媒体设备已被占用,暂无法进入聊天室..")
                            .setPositiveButton(R.string.know, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }else{
                    goRoleRoom(3);
                }


            }
        });

        //删除
        del_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    // Server-side delete of the chat by ID with type code 6; the sheet stays open
                    // until the callback runs.
                    EventProxy.getInstance().deleteItem(chat.getId(),6,new BaseCallback(){
                        @Override
                        public void callback() {
                            // The callback may arrive off the main thread, so local removal, the
                            // bus event and the toast are posted to the UI thread.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Drops the local copy, then posts ChatChangedEvent with code
                                    // 2 so list subscribers can remove the row.
                                    ChatProxy.getInstance().removeLocalChat(chat.ID);
                                    EventBus.getBus().post(new ChatChangedEvent(2, chat));
                                    Toast.makeText(mActivity, "deleted successful", Toast.LENGTH_SHORT).show();
                                    dialog.dismiss();
                                }
                            });
                        }
                    });
            }
        });

        //编辑
        edit_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

                // Duration is passed as minutes text: PhotoID 3600 gives "60", PhotoID 90 gives
                // "1" by integer division, and PhotoID 0 falls back to "60".
                ScheduleSettingActivity.editSchedule(mActivity,
                        chat.ID,
                        chat.FileUrl,
                        chat.Title,
                        chat.TakenTime,
                        chat.PhotoID == 0 ? "60" : String.valueOf((chat.PhotoID / 60)),
                        chat.ExtraInfo,chat.hasExtraInfo("audioOnly"));
            }
        });

        //密码设置
        set_password_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

                // Opens the PIN screen for this chat ID with the passcode labels; the trailing
                // true is passed as given.
                ValidatePinActivity.startValidate(
                        mActivity,
                        chat.getId(),
                        null,
                        mActivity.getString(R.string.passcode),
                        mActivity.getString(R.string.set_password),
                        true);
            }
        });



    }


    /**
     * Returns true only when a running service in this app's own UID has exactly the given class
     * name; no ActivityManager or an empty list gives false.
     */
    private boolean isServiceExisted(String className) {
        ActivityManager activityManager = (ActivityManager) mActivity
                .getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager
                .getRunningServices(Integer.MAX_VALUE);
        // The UID filter keeps a same-named service from another app from blocking entry.
        int myUid = android.os.Process.myUid();

        if (!(serviceList.size() > 0)) {
            return false;
        }
        for (int i = 0; i < serviceList.size(); i++) {
            ActivityManager.RunningServiceInfo serviceInfo = serviceList.get(i);
            ComponentName serviceName = serviceInfo.service;
            if (serviceInfo.uid == myUid && serviceName.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Joins with the chosen tag, first requiring the passcode when the chat has one; a wrong entry
     * only toasts and leaves the dialog open.
     */
    private void goRoleRoom(int rollTag) {
        if(chat.hasExtraInfo("passcode")){
            final VerifiersDialog verifiersDialog = new VerifiersDialog(mActivity);
            verifiersDialog.init(chat.getExtraInfo("passcode"));
            verifiersDialog.show(new VerifiersResultListener() {
                @Override
                public void error() {
                    Toast.makeText(mActivity, "password error", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void success() {
                    verifiersDialog.dismiss();
                    TwilioRoomActivity.goActivity(mActivity, channel, chat, rollTag);
                }
            });
        }else{
            TwilioRoomActivity.goActivity(mActivity, channel, chat, rollTag);
        }
    }
    /**
     * Bottom-sheet countdown shown when a room is opened before its start time; it closes itself
     * when the count reaches zero.
     */
    private void timeDialogShow() {

        View view = LayoutInflater.from(mActivity).inflate(R.layout.time_down_dialog, null);
        final Dialog dialog=new Dialog(mActivity,R.style.dialog_background);
        final TextView timeDown = (TextView) view.findViewById(R.id.time_down);
        final TextView cancel = (TextView) view.findViewById(R.id.cancel);
        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setWindowAnimations(R.style.dialog_anim_style);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.x = 0;
        lp.y = mActivity.getWindowManager().getDefaultDisplay().getHeight();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();


        // A fresh counter per dialog, separate from the row's timeDownUtils, so the row countdown
        // keeps running.
        final TimeDownUtils timeutil = new TimeDownUtils(mActivity);
        // Remaining whole seconds: a start 90.5 s away gives 90, since the division truncates.
        timeutil.setTimeInfo((chat.TakenTime - System.currentTimeMillis()) / 1000, timeDown);

        // When the count ends, the counter is cancelled and the sheet closes; the user must tap
        // again to join.
        timeutil.setTimeDownListener(new TimeDownListener() {
            @Override
            public void timeDownEnd() {

                timeutil.cancel();
                dialog.dismiss();

            }
        });
        // The listener and time info are set before init and startCount.
        timeutil.init();
        timeutil.startCount();
        //取消逻辑
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancelling the counter before dismissing stops it from firing timeDownEnd after
                // the sheet is gone.
                timeutil.cancel();
                dialog.dismiss();
            }
        });
    }


    /**
     * Binds a chat to the row: cover image, name, relative creation time, title, status line and
     * lock icon; the holder is reused, so every view is set on each call.
     */
    @Override
    public void bindData(Chat chat) {

        this.chat = chat;

        Util.getShortName(this.chat.m_FirstName, this.chat.m_LastName);

        // A set tileWidth is used for both sides, giving a square tile; otherwise the cover's own
        // layout width and height are used.
        int tileWidth = this.tileWidth > 0 ? this.tileWidth : coverView.getLayoutParams().width;
        int tileHeight = this.tileWidth > 0 ? this.tileWidth : coverView.getLayoutParams().height;
        int size[] = Util.resize(tileWidth, tileHeight);
        // Null or empty FileUrl falls through to the owner's profile picture.
        if (this.chat.FileUrl != null && this.chat.FileUrl.length() > 0) {
            String url = TransferMgr.signUrl(this.chat.FileUrl);
            // Passcode-protected covers are blurred and center-cropped with Glide instead of being
            // shown plainly.
            if(chat.hasExtraInfo("passcode")){
                Glide.with(mActivity)
                        .load(url)
                        .bitmapTransform(
                                new BlurTransformation(mActivity),
                                new CenterCrop(mActivity)
                        )
                        .into(coverView);
            }else{
                // Plain covers are resized to Util.resize's output, fade in through
                // ImageScaleAnimation, and fall back to the shadow image on error.
                Picasso.with(coverView.getContext()).load(url).resize(size[0], size[1]).centerCrop().into(coverView, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        new ImageScaleAnimation(coverView).start();
                    }

                    @Override
                    public void onError() {
                        coverView.setImageResource(R.mipmap.shadow);
                    }
                });
            }
        } else {
            // The profile is fetched with the sign of AccountID dropped; the result is applied on
            // the UI thread.
            UserProxy.getInstance().getProfile(Math.abs(this.chat.AccountID), true, new EventCallback() {
                @Override
                public void callback(final Event event) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Nothing is drawn unless ret is 1 and an event came back, so on
                            // failure the cover keeps whatever it showed before.
                            if (ret == 1 && event != null) {
                                // Reads the chat field when the response arrives, so the passcode
                                // check uses the chat bound at that moment.
                                if (ChatTwilioHolder.this.chat.hasExtraInfo("passcode") && !TextUtils.isEmpty(event.HostPhotoUrl)) {
                                    Glide.with(mActivity)
                                                .load(event.HostPhotoUrl)
                                                .bitmapTransform(
                                                        new BlurTransformation(mActivity),
                                                        new CenterCrop(mActivity)
                                                )
                                                .into(coverView);
                                } else {
                                    // Without a passcode, or when there is no host photo,
                                    // FaceLoader draws the face with a short name and a color
                                    // derived from the account ID.
                                    FaceLoader.load(
                                            mActivity,
                                            event.AccountID,
                                            Util.getShortName(event.FirstName, event.LastName),
                                            Util.getBackgroundColor(event.AccountID),
                                            coverView.getLayoutParams().width,
                                            coverView
                                    );
                                }
                            }
                        }
                    });
                }
            });
        }
        nameView.setText(this.chat.getAccountName());
        // Relative creation time followed by the localized "ago" suffix.
        timeView.setText(DateUtil.getDateTimeAgo(timeView.getContext(), this.chat.CreateTime) + timeView.getContext().getResources().getString(R.string.ago));
        titleView.setText(this.chat.Title);

        //开始时间
        if ((System.currentTimeMillis() - this.chat.TakenTime) > 0) {

            //开播ing
            ivStateIcon.setImageResource(R.mipmap.on_air);

            if(this.chat.hasExtraInfo("scheduleOff")){

                // "scheduleOff" rooms show a plain on-air label with no end time.
                tvState.setText(mActivity.getString(R.string.air));

            }else{
                // Time left until the end, TakenTime plus PhotoID seconds; a positive value still
                // counts as on air.
                if((this.chat.TakenTime+this.chat.PhotoID * 1000-System.currentTimeMillis())>0){


                    // On air is shown with the end time formatted as year, month, day, hour and
                    // minute.
                    String time = mActivity.getString(R.string.on_air) + DateUtil.formatTime(this.chat.TakenTime+this.chat.PhotoID * 1000, "yyyy年MM月dd日 HH:mm");
                    tvState.setText(time);
                }else{
                    ivStateIcon.setImageResource(R.mipmap.on_over);

                    tvState.setText(R.string.on_finished);
                }

            }

        } else {

            // Before the start the schedule icon shows and the status text becomes a live
            // countdown.
            ivStateIcon.setImageResource(R.mipmap.on_schedule);
            // countdown until the start time
            if(timeDownUtils == null){
                // Reused across binds; setTimeInfo and setTimeDownListener replace the previous
                // chat's values.
                timeDownUtils = new TimeDownUtils(mActivity);
            }

            // Seconds left until the start, truncated, written into tvState as it counts.
            timeDownUtils.setTimeInfo((this.chat.TakenTime - System.currentTimeMillis()) / 1000, this.tvState);

            // At zero the row switches to on-air and shows the end time without a rebind; the
            // listener reads the chat field when it fires.
            timeDownUtils.setTimeDownListener(new TimeDownListener() {
                @Override
                public void timeDownEnd() {

                    timeDownUtils.cancel();
                    ivStateIcon.setImageResource(R.mipmap.on_air);
                    String time = mActivity.getString(R.string.on_air) + DateUtil.formatTime(ChatTwilioHolder.this.chat.TakenTime+ChatTwilioHolder.this.chat.PhotoID * 1000, "yyyy年MM月dd日 HH:mm");
                    tvState.setText(time);
                }
            });
            // init runs after the time and listener are set, then counting starts.
            timeDownUtils.init();
            timeDownUtils.startCount();

        }

        // The lock icon mirrors the same "passcode" key that triggers verification on tap.
        if(this.chat.hasExtraInfo("passcode")){
            lockIcon.setVisibility(View.VISIBLE);
        }else{
            lockIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Affects only the next bindData; an already loaded cover is not resized.
     */
    @Override
    public void setTileWidth(int tileWidth) {
        this.tileWidth = tileWidth;
    }

    /**
     * Stops the row countdown when the holder is recycled so it does not keep updating tvState.
     */
    @Override
    public void onRecycled() {
        if(timeDownUtils != null)
            timeDownUtils.cancel();
    }
}
