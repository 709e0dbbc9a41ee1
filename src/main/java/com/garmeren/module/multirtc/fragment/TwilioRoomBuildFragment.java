/*
 * Runs the setup screen shown before a room is started. It shows either a camera preview or the
 * user's profile picture, and it collects the room's options. Option fields such as title, path,
 * time, durationTime, password, bitRate, cashPoints and isPrivate are filled in by
 * onActivityResult from the settings, schedule and passcode screens, and the button listeners also
 * change some of them. When the user presses start, the fragment reads those fields and sends them
 * in one ChatProxy.chatApi request. If a cover image is set, it instead creates the chat first,
 * then uploads the image and sends a second request carrying the file's URL. Once the server
 * answers, a chat whose taken time is in the future finishes the activity; any other chat is
 * announced on EventBus with a ChatChangedEvent and a TwilioRoomBuild.
 */
package com.garmeren.module.multirtc.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ValidatePinActivity;
import com.garmeren.android.common.rtc.RTCCore;
import com.garmeren.android.common.rtc.RTCProxy;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.TwilioRoomBuild;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.service.ScreenRecordService;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.module.multirtc.activity.ScheduleSettingActivity;
import com.garmeren.module.multirtc.activity.TwilioNormalSettingActivity;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

/**
 * Holds no state in its arguments Bundle: every launch option lives in plain fields set by
 * newInstance, and the rest are set by results from other screens.
 */
public class TwilioRoomBuildFragment extends Fragment {

    /**
     * The host activity, set in both onAttach and onCreateView. Every dialog, toast, runOnUiThread
     * call and finish call goes through it.
     */
    private Activity mContext;
    private View contentView;
    private ImageView closeBtn;
    private Button btnStartRtc;
    private ImageView voiceOnlyBtn;
    private ImageView scheduleBtn;
    private SurfaceView videoViewLoad;
    private EditText edtTitle;
    private ImageView ivUserIcon;
    private ImageView settingBtn;
    private ImageView lockBtn;
    private LinearLayout llPrivateControl;
    private LinearLayout llScheduleControl;

    /**
     * Stays null until camera and microphone tracks are created, which never happens in audio-only
     * events, so every use of it is null-checked.
     */
    private RTCCore rtcCore;
    /**
     * Starts as privatepOn and may later be replaced by the settings result. The request is marked
     * private when either this or privatepOn is true.
     */
    private boolean isPrivate;
    /**
     * The value 1 switches the request to use AppConfiguration's vchatid as the chat id, adds a
     * trID tag and suppresses the scheduleOff tag.
     */
    private int fromWhere;
    private int bitRate;
    private String cashPoints;
    private boolean privatepOn;
    private boolean scheduleOff;
    /**
     * Holds -1 until a schedule result arrives. Any value of zero or less makes the request use
     * the current time as takentime instead.
     */
    private long time = -1;
    /**
     * Local path of the cover image picked on the schedule screen. When it is non-empty, starting
     * goes through the two-step upload path.
     */
    private String path;
    private String title;
    private long eventId;
    /**
     * Empty or null means no passcode. It is set from the pin result and cleared by a second click
     * on the lock button.
     */
    private String password;
    private String durationTime;
    private boolean eventAudioOnly;
    private boolean interview;
    private boolean isAllowScreenShare;
    /**
     * Decides whether the video or audio room name is used, whether the audioOnly tag is added and
     * which Type the posted Chat carries (-1 for voice only, 0 otherwise).
     */
    private boolean isOnlyVoice = false;


    /**
     * Copies the launch options straight into fields rather than into the arguments Bundle. The
     * Bundle it attaches is empty.
     */
    public static Fragment newInstance(long eventId, boolean privatepOn, boolean eventAudioOnly, boolean isAllowScreenShare,
                                       boolean scheduleOff, int fromWhere, boolean interview) {
        TwilioRoomBuildFragment fragment = new TwilioRoomBuildFragment();
        fragment.eventId = eventId;
        fragment.fromWhere = fromWhere;
        fragment.eventAudioOnly = eventAudioOnly;
        fragment.privatepOn = privatepOn;
        fragment.scheduleOff = scheduleOff;
        fragment.isAllowScreenShare = isAllowScreenShare;
        fragment.interview = interview;
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            this.mContext = (Activity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.twilio_build_fragment, container, false);
        // Reassigns mContext from getActivity(), so the context is set even if onAttach received a
        // non-Activity context.
        mContext = getActivity();
        isPrivate = privatepOn;
        // initView must run first, because loadLocalView and initListener both dereference the
        // views it looks up.
        initView();
        loadLocalView();
        initListener();
        return contentView;
    }

    /**
     * Always loads the profile picture and hint. A camera preview is started only for events that
     * are not audio-only, and only if both permissions are already granted; otherwise it asks for
     * them and leaves the preview to onRequestPermissionsResult.
     */
    private void loadLocalView(){
        loadUserIconBg();
        if (!eventAudioOnly){
            if (!checkPermissionForCameraAndMicrophone()) {
                requestPermissionForCameraAndMicrophone();
            } else {
                createAudioAndVideoTracks();
            }
        }
    }

    /**
     * Fetches the current account's profile asynchronously and then switches to the UI thread,
     * because the callback touches views. Nothing changes unless ret is 1.
     */
    private void loadUserIconBg(){
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
            @Override
            public void callback(final Event event) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1) {
                            FaceLoader.load(ivUserIcon.getContext(), event.AccountID, Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.AccountID), SystemUtil.getScreenWidth(mContext), ivUserIcon);
                            if (interview) {
                                edtTitle.setHint(event.getAccountName() + "'s " + getString(R.string.interview_room));
                            } else {
                                // The hint reads the current isOnlyVoice value, which is why the
                                // voice toggle calls this method again after every switch.
                                edtTitle.setHint(event.getAccountName() + "'s " + (isOnlyVoice ? getString(R.string.audio_room) : getString(R.string.video_room)));
                            }
                        }
                    }
                });

            }
        });
    }

    private void initListener() {
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing calls simpleReview with false on the preview surface, the opposite of
                // the true call made when the tracks are created, and then finishes the host
                // activity.
                if (rtcCore != null) {
                    rtcCore.simpleReview(mContext, videoViewLoad, false);
                }
                mContext.finish();
            }
        });

        btnStartRtc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While ScreenRecordService is running, the only result of pressing start is an
                // information dialog. No room request is sent.
                if (isServiceExisted(ScreenRecordService.class.getName())) {
                    new AlertDialog.Builder(mContext, R.style.GarmerenDialog)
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
                    // The profile is fetched again here so that a default title can be built when
                    // none was set. A failed lookup only shows a toast on the UI thread.
                    UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                        @Override
                        public void callback(Event event) {
                            if (ret == 1) {
                                List<NameValue> list = NameValue.list();
                                // With no title from a schedule result, the title is built in the
                                // same account-name pattern as the hint, using the audio or video
                                // room name.
                                if (TextUtils.isEmpty(title)) {
                                    String title = event.getAccountName() + "'s " + (isOnlyVoice ? getString(R.string.audio_room) : getString(R.string.video_room));
                                    list.add(new NameValue("title", title));
                                } else {
                                    list.add(new NameValue("title", title));
                                }
                                list.add(new NameValue("type", 26));
                                // Builds the extrainfo tags. For example, passcode "abc", voice
                                // only and screen share off with fromWhere 0 give "#passcode=abc
                                // #audioOnly #screenShareOff". With fromWhere 1, eventId 7 and
                                // account 42, and nothing else set, it gives "#trID=7-42".
                                String extraInfo = "";
                                if (!TextUtils.isEmpty(password)){
                                    extraInfo = extraInfo + "#passcode=" + password;
                                }

                                if (isOnlyVoice){
                                    extraInfo = extraInfo + " #audioOnly";
                                }

                                if (!isAllowScreenShare) {
                                    extraInfo = extraInfo + " #screenShareOff";
                                }

                                if (fromWhere != 1 && scheduleOff){
                                    extraInfo = extraInfo + " #scheduleOff";
                                }

                                if (fromWhere == 1) {
                                    extraInfo = extraInfo + "#trID=" + eventId + "-" + AppConfiguration.get().ACCOUNT_ID;
                                }

                                // The extrainfo parameter is sent only when at least one tag was
                                // added.
                                if (!TextUtils.isEmpty(extraInfo)) {
                                    list.add(new NameValue("extrainfo", extraInfo));
                                }

                                // Sends photoid 0 when scheduling is off. Otherwise it sends 60
                                // times durationTime, so "45" gives 2700, and an unset duration
                                // falls back to 3600, the same result as the "60" default offered
                                // by the schedule button.
                                if (scheduleOff) {
                                    list.add(new NameValue("photoid", 0));
                                } else {
                                    if (durationTime == null || TextUtils.isEmpty(durationTime)) {
                                        list.add(new NameValue("photoid", 3600));
                                    } else {
                                        // Long.valueOf throws NumberFormatException unless
                                        // durationTime is a whole number.
                                        list.add(new NameValue("photoid", 60 * Long.valueOf(durationTime)));
                                    }
                                }

                                if (time > 0) {
                                    list.add(new NameValue("takentime", time));
                                } else {
                                    list.add(new NameValue("takentime", System.currentTimeMillis()));
                                }

                                list.add(new NameValue("points", bitRate));

                                // Either the launch flag or the flag from the settings result is
                                // enough to add pf 11.
                                if (privatepOn || isPrivate) {
                                    list.add(new NameValue("pf", 11));
                                }

                                list.add(new NameValue("cashpoints", cashPoints));

                                // A cover image needs a chat id for its upload key, so
                                // postImageResource creates the chat first. Without an image, one
                                // request is enough.
                                if (!TextUtils.isEmpty(path)){
                                    postImageResource(list);
                                } else {
                                    list.add(new NameValue("tmp", System.currentTimeMillis()));
                                    // The chat id passed here depends on fromWhere: 1 uses
                                    // AppConfiguration's vchatid, and any other value uses
                                    // eventId.
                                    ChatProxy.getInstance().chatApi(fromWhere == 1 ? AppConfiguration.get().vchatid : eventId, null, list, new ChatCallback() {
                                        @Override
                                        public void callback(final Chat serverChat) {
                                            mContext.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (ret == 1) {
                                                        if (serverChat != null) {
                                                            // A positive gap means the server's taken time is
                                                            // still in the future, so the room was only
                                                            // scheduled. The activity finishes without posting
                                                            // any event.
                                                            if (serverChat.TakenTime - System.currentTimeMillis() > 0){
                                                                if (rtcCore != null) {
                                                                    rtcCore.simpleReview(mContext, videoViewLoad, false);
                                                                }
                                                                mContext.finish();
                                                            } else {
                                                                // The TwilioRoomBuild event carries a reduced copy
                                                                // of the server chat: only ID, AccountID, Points and
                                                                // ExtraInfo, plus a Type that follows the voice-only
                                                                // mode. ChatChangedEvent gets the full server
                                                                // object.
                                                                Chat chat = new Chat();
                                                                chat.ID = serverChat.ID;
                                                                chat.AccountID = serverChat.AccountID;
                                                                chat.Points = serverChat.Points;
                                                                chat.ExtraInfo = serverChat.ExtraInfo;
                                                                chat.Type = isOnlyVoice ? -1 : 0;

                                                                EventBus.getBus().post(new ChatChangedEvent(2, serverChat));
                                                                EventBus.getBus().post(new TwilioRoomBuild(chat));
                                                                if (rtcCore != null) {
                                                                    rtcCore.simpleReview(mContext, videoViewLoad, false);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }

                            } else {
                                mContext.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(mContext, "failed,please try again!", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    });
                }

            }
        });

        // Does nothing for audio-only events. Otherwise it flips between the camera preview and
        // the profile picture, tinting the button red while voice only is on.
        voiceOnlyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!eventAudioOnly) {
                    isOnlyVoice = !isOnlyVoice;
                    if (!isOnlyVoice){
                        voiceOnlyBtn.setBackgroundResource(R.drawable.oval_black_50);
                        ivUserIcon.setVisibility(View.GONE);
                        videoViewLoad.setVisibility(View.VISIBLE);
                        // Reloaded so that the hint changes between the video and audio room name.
                        loadUserIconBg();
                        if (!checkPermissionForCameraAndMicrophone()) {
                            requestPermissionForCameraAndMicrophone();
                        } else {
                            createAudioAndVideoTracks();
                        }
                    } else {
                        ivUserIcon.setVisibility(View.VISIBLE);
                        videoViewLoad.setVisibility(View.GONE);
                        // Leaving video mode calls simpleReview with false on the preview surface.
                        // Switching back creates a new RTCCore through createAudioAndVideoTracks.
                        if (rtcCore != null) {
                            rtcCore.simpleReview(mContext, videoViewLoad, false);
                        }
                        voiceOnlyBtn.setBackgroundResource(R.drawable.oval_red);
                        loadUserIconBg();
                    }
                }
            }
        });


        scheduleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!scheduleOff) {
                    // The schedule screen gets the typed title or, failing that, the hint, along
                    // with the current time and the duration, which defaults to "60". Its result
                    // comes back through onActivityResult.
                    ScheduleSettingActivity.doSchedule(mContext, path, TextUtils.isEmpty(edtTitle.getText().toString()) ? edtTitle.getHint().toString() : edtTitle.getText().toString(), time, TextUtils.isEmpty(durationTime) ? "60" : durationTime);
                }
            }
        });

        settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the current privacy, price and bit-rate values so that the settings
                // screen can show them. Its result replaces bitRate, isPrivate and cashPoints.
                TwilioNormalSettingActivity.daSetting(mContext, isPrivate, privatepOn, cashPoints, bitRate);
            }
        });


        lockBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's tag records whether a passcode is set. A null tag opens the pin
                // screen, and any other tag clears the passcode and resets the button.
                if (lockBtn.getTag() == null) {
                    ValidatePinActivity.startValidate(mContext, null, getString(R.string.passcode), getString(R.string.set_password), true);
                } else {
                    password = "";
                    lockBtn.setBackgroundResource(R.drawable.oval_black_50);
                    lockBtn.setTag(null);
                }
            }
        });
    }

    /**
     * Reports whether a service with the given class name is running under this app's own uid.
     * Services of other apps with the same class name are ignored because of the uid check. If no
     * ActivityManager is available, the answer is false.
     */
    private boolean isServiceExisted(String className) {
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
            int myUid = Process.myUid();
            for (int i = 0; i < serviceList.size(); i++) {
                ActivityManager.RunningServiceInfo serviceInfo = serviceList.get(i);
                if (serviceInfo.uid == myUid) {
                    if (serviceInfo.service.getClassName().equals(className)) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Runs in two steps. First, submit creates the chat from the option list. Then nextStep
     * uploads the image under a key that includes the new chat's ID and sends the download URL to
     * that chat in a second chatApi call.
     */
    private void postImageResource(final List<NameValue> list) {
        submit(list, new NextStepTask() {
            @Override
            void nextStep() {
                // The key follows the pattern flash/<account>/sc<chatId>-<millis>.jpg, so chat 9
                // for account 42 gives flash/42/sc9-<current millis>.jpg.
                String fileName = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + nChat.ID + "-" + System.currentTimeMillis() + ".jpg";
                final TransferMgr transferMgr = new TransferMgr(mContext);
                transferMgr.upload(fileName, path, new TransferUploadListener() {
                    @Override
                    public void onSuccess(Long id, String localFile, String remoteKey) {
                        // Once the upload succeeds, the local file it reports is deleted.
                        File file = new File(localFile);
                        if (file.exists()) {
                            file.delete();
                        }
                        String fileUrl = transferMgr.getDownloadUrl(remoteKey);
                        List<NameValue> nameValues = NameValue.list();
                        nameValues.add(new NameValue("fileurl", fileUrl));
                        nameValues.add(new NameValue("tmp", System.currentTimeMillis()));
                        // The second call passes no event id and only the chat's own id, with
                        // fileurl and tmp as its only parameters.
                        ChatProxy.getInstance().chatApi(null, nChat.getId(), nameValues, new ChatCallback() {
                            @Override
                            public void callback(final Chat serverChat, final List<Comment> comments) {
                                mContext.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (ret == 1 && serverChat != null) {
                                            // Here serverChat is checked for null, as on the
                                            // direct path.
                                            if (serverChat.TakenTime - System.currentTimeMillis() > 0){
                                                if (rtcCore != null) {
                                                    rtcCore.simpleReview(mContext, videoViewLoad, false);
                                                }
                                                mContext.finish();
                                            } else {
                                                Chat chat = new Chat();
                                                chat.ID = serverChat.ID;
                                                chat.AccountID = serverChat.AccountID;
                                                chat.Points = serverChat.Points;
                                                chat.ExtraInfo = serverChat.ExtraInfo;
                                                chat.Type = isOnlyVoice ? -1 : 0;
                                                EventBus.getBus().post(new ChatChangedEvent(2, serverChat));
                                                EventBus.getBus().post(new TwilioRoomBuild(chat));
                                                if (rtcCore != null) {
                                                    rtcCore.simpleReview(mContext, videoViewLoad, false);
                                                }
                                            }
                                        } else {
                                            Snackbar.make(edtTitle, R.string.add_failed, Snackbar.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onFailure(Long id) {
                        // An upload failure leaves the chat already created by submit in place and
                        // only shows a snackbar.
                        Snackbar.make(edtTitle, R.string.add_failed, Snackbar.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Sends the list with a fresh tmp value to the chat for eventId. Without a nextTask it posts
     * the same events as the single-request path. A ret other than 1 or a null chat does nothing
     * at all.
     */
    private void submit(final List<NameValue> list, final NextStepTask nextTask) {
        list.add(new NameValue("tmp", System.currentTimeMillis()));
        ChatProxy.getInstance().chatApi(eventId, null, list, new ChatCallback() {
            @Override
            public void callback(final Chat serverChat, final List<Comment> comments) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1) {
                            if (serverChat != null) {
                                if (nextTask != null) {
                                    // nChat must be assigned before nextStep runs, because the
                                    // upload key and the follow-up request both read it.
                                    nextTask.nChat = serverChat;
                                    nextTask.nextStep();
                                } else {
                                    Chat chat = new Chat();
                                    chat.ID = serverChat.ID;
                                    chat.AccountID = serverChat.AccountID;
                                    chat.Points = serverChat.Points;
                                    chat.ExtraInfo = serverChat.ExtraInfo;
                                    chat.Type = isOnlyVoice ? -1 : 0;
                                    EventBus.getBus().post(new ChatChangedEvent(2, serverChat));
                                    EventBus.getBus().post(new TwilioRoomBuild(chat));
                                    if (rtcCore != null) {
                                        rtcCore.simpleReview(mContext, videoViewLoad, false);
                                    }
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Carries the created chat from submit into the follow-up step. nChat is null until submit
     * assigns it.
     */
    private abstract class NextStepTask{
        Chat nChat;
        abstract void nextStep();
    }

    private void initView() {
        btnStartRtc =  contentView.findViewById(R.id.btn_start_rtc);
        closeBtn = contentView.findViewById(R.id.close_btn);
        videoViewLoad = contentView.findViewById(R.id.video_view_load);
        voiceOnlyBtn = contentView.findViewById(R.id.voice_only_btn);
        scheduleBtn = contentView.findViewById(R.id.schedule_btn);
        ivUserIcon = contentView.findViewById(R.id.iv_user_icon);
        edtTitle = contentView.findViewById(R.id.edt_title);
        // The title field is disabled, so a title can be set only from a schedule result;
        // otherwise the hint is used.
        edtTitle.setEnabled(false);
        settingBtn = contentView.findViewById(R.id.setting_btn);
        lockBtn = contentView.findViewById(R.id.lock_btn);
        llPrivateControl = contentView.findViewById(R.id.ll_private_control);
        llScheduleControl = contentView.findViewById(R.id.ll_schedule_control);
        lockBtn = contentView.findViewById(R.id.lock_btn);

        // Audio-only events start in voice mode with the picture shown and the preview hidden. The
        // voice toggle is then ignored.
        if (eventAudioOnly) {
            isOnlyVoice = true;
            voiceOnlyBtn.setBackgroundResource(R.drawable.oval_red);
            ivUserIcon.setVisibility(View.VISIBLE);
            videoViewLoad.setVisibility(View.GONE);
        }
    }

    /**
     * Ignores every result except RESULT_OK. The request code chooses which group of fields the
     * Intent extras fill in.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Code 51 brings the schedule values: duration, title, image path and time. When the
            // time extra is missing, the current time is used.
            if (requestCode == 51) {
                String time = data.getStringExtra("durationTime");
                durationTime = time;
                title = data.getStringExtra("title");
                path = data.getStringExtra("path");
                this.time = data.getLongExtra("time",System.currentTimeMillis());
                // A red schedule button marks a set duration. An empty or null duration leaves it
                // in the default style.
                if (durationTime == null || TextUtils.isEmpty(durationTime)) {
                    scheduleBtn.setBackgroundResource(R.drawable.oval_black_50);
                } else {
                    scheduleBtn.setBackgroundResource(R.drawable.oval_red);
                }
                if (!TextUtils.isEmpty(path)) {
                    // Shows the picked image, scaled and center-cropped to the screen size, in
                    // place of the profile picture.
                    Picasso.with(mContext).load(new File(path)).resize(SystemUtil.getScreenWidth(mContext), SystemUtil.getScreenHeight(mContext)).centerCrop().into(ivUserIcon);
                }
                if (!TextUtils.isEmpty(title)) {
                    edtTitle.setText(title);
                }
            } else if (requestCode == 52) {
                // Code 52 brings bit rate, privacy and price. Missing extras become 0, false and
                // null respectively.
                bitRate = data.getIntExtra("bitRate", 0);
                isPrivate = data.getBooleanExtra("isPrivate", false);
                cashPoints = data.getStringExtra("cashPoints");
            } else if (requestCode == 0) {
                // Code 0 brings the pin. The button turns red only for a non-empty pin, and the
                // tag stores the pin so that the next click clears it.
                password = data.getStringExtra("pin");
                lockBtn.setBackgroundResource(TextUtils.isEmpty(password) ? R.drawable.oval_black_50 : R.drawable.oval_red);
                lockBtn.setTag(password);
            }
        }
    }

    private static final int CAMERA_MIC_PERMISSION_REQUEST_CODE = 1;
    /**
     * Returns true only when both CAMERA and RECORD_AUDIO are granted.
     */
    private  boolean checkPermissionForCameraAndMicrophone() {
        int resultCamera = ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.CAMERA);
        int resultMic = ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.RECORD_AUDIO);
        return resultCamera == PackageManager.PERMISSION_GRANTED &&
                resultMic == PackageManager.PERMISSION_GRANTED;
    }

    private void  requestPermissionForCameraAndMicrophone() {
        // Once the user has denied a permission before, a message is shown before the request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(mContext,
                Manifest.permission.CAMERA) ||
                ActivityCompat.shouldShowRequestPermissionRationale(mContext,
                        Manifest.permission.RECORD_AUDIO)) {
            Toast.makeText(getContext(),
                    "permissions_needed",
                    Toast.LENGTH_LONG).show();
        }
        // The request always asks for both permissions, whether or not the rationale toast was
        // shown.
        ActivityCompat.requestPermissions(mContext,
                new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO},
                CAMERA_MIC_PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == CAMERA_MIC_PERMISSION_REQUEST_CODE){
            boolean cameraAndMicPermissionGranted = true;

            // Requires every returned result to be a grant. A single denial makes the method show
            // a toast and create no tracks.
            for (int grantResult : grantResults){
                cameraAndMicPermissionGranted &= grantResult == PackageManager.PERMISSION_GRANTED;
            }
            if (cameraAndMicPermissionGranted) {
                createAudioAndVideoTracks();
            } else {
                Toast.makeText(mContext, "permissions_needed",Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Replaces rtcCore with a new instance from RTCProxy and calls simpleReview with true on the
     * preview surface. Every later simpleReview call with false goes to this newest instance.
     */
    private void createAudioAndVideoTracks() {
        rtcCore = RTCProxy.newInstance(mContext);
        rtcCore.simpleReview(mContext, videoViewLoad, true);
    }

}
