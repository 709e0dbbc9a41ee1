/*
 * Drives the button bar over a live broadcast screen, and it behaves one way when the host
 * activity is an HLSRecorderActivity and another for any other activity. Taps are dispatched by
 * view id: some post events on the app EventBus, some call ChatProxy to share, report or switch
 * comments, and the mute button opens a background-music picker backed by a bound
 * LocalMusicPlayService. The picker shows up to five cached tracks as radio slots, with a paged
 * list of local audio files for adding new ones, and they share musicList, currentPosition, num
 * and mMisPlayService. The expected order is: construct (which starts the service bind), then
 * initView, then setParams and bindData, and finally stopAudio when leaving.
 */
package com.garmeren.android.fragments.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.IdRes;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.activities.MapShowActivity;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.SwitchGPSEvent;
import com.garmeren.android.events.broadcast.ChangeCameraLensEvent;
import com.garmeren.android.events.broadcast.ChangeFilterEvent;
import com.garmeren.android.events.broadcast.LikeBroadcastEvent;
import com.garmeren.android.events.broadcast.OpenFullScreenEvent;
import com.garmeren.android.events.broadcast.SwitchMuteEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.view.RangeSeekBar;
import com.garmeren.android.view.audio.entry.AudioEntry;
import com.garmeren.android.view.audio.service.LocalMusicPlayService;
import com.garmeren.android.view.audio.service.MusicPlayInterface;
import com.garmeren.android.view.audio.util.CacheUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Click handler for every bar button; it keeps the bound chat and the music state between taps.
 */
public class BroadcastButtonBarHelper implements View.OnClickListener{
    private ImageView fullscreenBtn;

    private ImageView gpsBtn;
    private ImageView shareBtn;
    private ImageView moreBtn;
    private ImageView likeBtn;
    private ImageView muteBtn;
    private ImageView cameraBtn;

    private View mContentView;
    private Activity mActivity;
    private Chat mChat;

    /**
     * Stays null until onServiceConnected runs, and becomes null again after
     * onServiceDisconnected.
     */
    private MusicPlayInterface mMisPlayService;
    /**
     * Tracks shown in the five-slot music dialog, where index i feeds slot i+1. It is filled from
     * the profile's cache file in initView and from CacheUtils.getMusicData on each mute-button
     * tap.
     */
    private LinkedList<AudioEntry> musicList = new LinkedList<>();
    /**
     * The five radio slots of the dialog open at the moment, rebuilt on every open so that index i
     * matches musicList index i.
     */
    private List<RadioButton> radioButtons;
    private AlertDialog musicChoosedialog;
    /**
     * The five-slot dialog currently shown; its radio and "add new" listeners dismiss it.
     */
    private AlertDialog show;

    /**
     * Set by setParams; bindData shows the camera-switch button only when this is 0.
     */
    private int recordMode;
    /**
     * Background music volume from the range seek bar. It starts at 1.0 and is applied on service
     * connect and on each bar change.
     */
    private float num = 1.0f;
    /**
     * Drives the label of the comment option and flips each time that option is picked.
     */
    private boolean canComment;
    /**
     * Flipped by the voice option, and its new value is posted in a SwitchMuteEvent.
     */
    private boolean isVoiceOff = false;

    private static final int PAGE_SIZE = 20;
    /**
     * This page index is 1-based. showLocalMusicList resets it to 1, and each load at the end of
     * the list raises it while mHasMore is true.
     */
    private int mPage = 1;
    /**
     * Becomes false once a page load returns null or an empty list, which stops further loads
     * until showLocalMusicList resets it.
     */
    private boolean mHasMore = true;
    /**
     * True while a GetAudiosTask is in flight, so the scroll listener starts at most one load at a
     * time.
     */
    private boolean mLoading = false;
    private RecyclerView mRvAudio;
    /**
     * Index of the current music slot. The start value 5 lies outside slots 0 to 4, so no slot is
     * marked current at first and the first pick counts as a different track.
     */
    private int currentPosition = 5;

    private static final String[] SUPPORT_DECODE_AUDIOFORMAT = new String[]{
            "audio/mpeg", "audio/x-ms-wma", "audio/mp4a-latm","audio/x-wav"};
    /**
     * Chosen camera filter index, taken from setParams or from a pick in showFilterList.
     */
    private int filter;

    /**
     * BIND_AUTO_CREATE starts the service if needed, but mMisPlayService stays null until the
     * connection callback arrives. stopAudio(true) is what releases this binding.
     */
    public BroadcastButtonBarHelper(Activity activity, View contentView){
        mActivity = activity;
        mContentView = contentView;
        mActivity.bindService(new Intent(mActivity, LocalMusicPlayService.class),
                mMisSerciveConn, Context.BIND_AUTO_CREATE );
    }

    /**
     * The full-screen, share and more buttons are required views, while the like, gps, mute and
     * camera buttons may be absent and are null-checked. This must run before bindData, setParams
     * or updateLikeState, which all use these fields.
     */
    public void initView(){
        fullscreenBtn = mContentView.findViewById(R.id.full_screen_on_view);
        fullscreenBtn.setOnClickListener(this);

        shareBtn = mContentView.findViewById(R.id.share_view);
        shareBtn.setOnClickListener(this);

        moreBtn =  mContentView.findViewById(R.id.more_view);
        moreBtn.setOnClickListener(this);

        likeBtn =  mContentView.findViewById(R.id.like_view);
        if(likeBtn != null){
            likeBtn.setOnClickListener(this);
        }

        gpsBtn =  mContentView.findViewById(R.id.gps_view);
        if(gpsBtn != null){
            gpsBtn.setOnClickListener(this);
        }
        // On the recorder screen the gps button becomes a location on/off switch whose selected
        // state is its value.
        if(mActivity !=null && mActivity instanceof HLSRecorderActivity){
            gpsBtn.setImageResource(R.drawable.location_switch);
        }

        muteBtn =  mContentView.findViewById(R.id.switch_mute_btn);
        if(muteBtn != null){
            muteBtn.setOnClickListener(this);
            muteBtn.setColorFilter(Color.WHITE);
        }
        cameraBtn =  mContentView.findViewById(R.id.switch_camera_btn);
        if(cameraBtn != null){
            cameraBtn.setOnClickListener(this);
        }
        // The cached music list is keyed by the current profile id. Only a non-empty list replaces
        // musicList and is also pushed into CacheUtils' in-memory store.
        List<AudioEntry> list = CacheUtils.getMusicDataToFile(mActivity,AppConfiguration.get().PROFILE_ID+"");
        if (list != null){
            if(list.size()>0){
                musicList.clear();
                musicList.addAll(list);
                CacheUtils.setAll(list);
            }
        }
    }

    /**
     * A null chat is ignored and leaves the earlier chat in place.
     */
    public void bindData(Chat chat){
        if(chat == null) return;

        // Recorder layout: gps reflects whether the chat's location is valid, mute is shown, and
        // share and like are hidden.
        if(mActivity instanceof HLSRecorderActivity){
            gpsBtn.setVisibility(View.VISIBLE);
            gpsBtn.setSelected(Util.validateLocation(chat.getLat(),chat.getLng()));
            if(mActivity instanceof HLSRecorderActivity){
                muteBtn.setVisibility(View.VISIBLE);
            }else{
                muteBtn.setVisibility(View.GONE);
            }
            // The camera button needs two or more cameras and recordMode 0. For example, two
            // cameras with recordMode 1 hide it, so setParams must run first for its mode to count
            // here.
            if (Camera.getNumberOfCameras()>1 && recordMode == 0){
                cameraBtn.setVisibility(View.VISIBLE);
            }else {
                cameraBtn.setVisibility(View.GONE);
            }
            shareBtn.setVisibility(View.GONE);
            if(likeBtn != null){
                likeBtn.setVisibility(View.GONE);
            }
        }else{
            // Player layout: gps appears only for a valid location and when the APP setting is not
            // "poollive", and the same setting also hides like.
            if(Util.validateLocation(chat.getLat(),chat.getLng())){
                if("poollive".equals(AppConfiguration.get().APP)){
                    gpsBtn.setVisibility(View.GONE);
                }else{
                    gpsBtn.setVisibility(View.VISIBLE);
                }
            }else{
                gpsBtn.setVisibility(View.GONE);
            }
            if(muteBtn != null){
                muteBtn.setVisibility(View.GONE);
            }
            if(cameraBtn != null){
                cameraBtn.setVisibility(View.GONE);
            }

            shareBtn.setVisibility(View.VISIBLE);
            if("poollive".equals(AppConfiguration.get().APP)){
                likeBtn.setVisibility(View.GONE);
            }else{
                likeBtn.setVisibility(View.VISIBLE);
            }
            // The like state is taken from m_Like only on the first bind, when no chat is stored
            // yet. After that, updateLikeState alone drives it.
            if(mChat == null){
                updateLikeState(chat.m_Like == 1);
            }

        }
        // Storing the chat is what enables onClick, which ignores every tap until a non-null chat
        // has been bound.
        mChat = chat;
    }


    @Override
    public void onClick(View v) {
        // Taps that arrive before the first bindData are dropped.
        if(mChat == null){
            return;
        }
        if(v.getId() == R.id.full_screen_on_view){
            EventBus.getBus().post(new OpenFullScreenEvent(true));
        }else if(v.getId() == R.id.share_view){
            // The share entry is built on the callback's thread and only when ret is 1 and a chat
            // came back. It is then handed to ShareHelper on the UI thread. The title falls back
            // to Message when Title is empty, and FileUrl is signed only when present, otherwise
            // null is passed.
            ChatProxy.getInstance().newShareItem(1470426L, mChat.ID, mChat.Title, mChat.Message,6, new ChatCallback() {
                @Override
                public void callback(Chat chat, List<Comment> comments) {
                    if(ret == 1 && chat != null){
                        final ShareEntry entry = new ShareEntry(5, "From " + chat.getAccountName() + " (" + shareBtn.getContext().getResources().getString(R.string.app_name) + ")", !TextUtils.isEmpty(mChat.Title) ? mChat.Title : mChat.Message,
                                chat.getShareUrl(), !TextUtils.isEmpty(mChat.FileUrl) ? TransferMgr.signUrl(mChat.FileUrl) : null, chat.getAccountName(), "", mChat);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ShareHelper.sendShare(mActivity,entry);
                            }
                        });
                    }
                }
            });
        }else if(v.getId() == R.id.more_view){
            // The player menu offers report and block, while the recorder menu offers voice, the
            // comment switch and the magic filter. The numbers given to each NameValue are the
            // same numbers as the case labels in the switch below.
            List<NameValue> extravalues = NameValue.list();
            if (mActivity instanceof HLSPlayerActivity) {
                extravalues.add(new NameValue(mActivity.getResources().getString(R.string.report_inappropriate_content), 0));
                extravalues.add(new NameValue(mActivity.getResources().getString(R.string.block_user), 2));
            }else{
                extravalues.add(new NameValue(mActivity.getResources().getString(R.string.voice), 3));

                // The label names the action the tap will take: switch off while comments are on,
                // switch on while they are off.
                if (canComment) {
                    extravalues.add(new NameValue(mActivity.getResources().getString(R.string.switch_off_comment), 4));
                } else {
                    extravalues.add(new NameValue(mActivity.getResources().getString(R.string.switch_on_comment), 4));
                }
                extravalues.add(new NameValue(mActivity.getResources().getString(R.string.select_magic_filter), 5));
            }
            // The cast requires the host activity to be a FragmentActivity, otherwise it throws
            // ClassCastException.
            OptionListDialog.show((FragmentActivity)mActivity, extravalues, new OptionListDialog.OnOptionActionListener() {
                @Override
                public void onOptionSelected(int index) {
                    switch(index) {
                        case 2:
                            // Blocking asks for confirmation first. It stores the chat's account
                            // under the current ACCOUNT_ID, using the absolute value of AccountID,
                            // and confirms with a snackbar anchored on the more button.
                            new AlertDialog.Builder(mActivity,R.style.GarmerenDialog).setMessage(R.string.block_users)
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            CacheMap.blockUser(mActivity, AppConfiguration.get().ACCOUNT_ID, Math.abs( mChat.AccountID), mChat.getAccountName());
                                            Snackbar.make(moreBtn, R.string.tip_block_user, Snackbar.LENGTH_SHORT).show();
                                            dialog.dismiss();
                                        }
                                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                            break;
                        case 0:
                            // The report is sent with the configured reportEventId and text built
                            // from the item ID, title and account name. The dialog closes at once,
                            // and the snackbar appears only if the callback later reports ret 1.
                            new AlertDialog.Builder(mActivity,R.style.GarmerenDialog).setMessage(R.string.tip_report_this_item)
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ChatProxy.getInstance().newShareItem(AppConfiguration.get().reportEventId, mChat.ID, "Report item ID:(" + mChat.ID + ")", "Title:(" + mChat.getTitle()  + ") from user : " + mChat.getAccountName(), 6, new ChatCallback() {
                                                @Override
                                                public void callback(Chat chat, List<Comment> comments) {
                                                    if (ret == 1) {
                                                        Snackbar.make(moreBtn, R.string.tip_reported, Snackbar.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                            dialog.dismiss();
                                        }
                                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                            break;
                        case 1:
                            // This matches the share button's request, but here the entry, worded
                            // as "is live on" the app name, is built inside the UI-thread
                            // runnable.
                            ChatProxy.getInstance().newShareItem(1470426L, mChat.ID, mChat.Title, mChat.Message,6, new ChatCallback() {
                                @Override
                                public void callback(final Chat chat, List<Comment> comments) {
                                    if(ret == 1 && chat != null){
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                final ShareEntry entry = new ShareEntry(5, chat.getAccountName()+ " is live on " + mActivity.getResources().getString(R.string.app_name), !TextUtils.isEmpty(mChat.Title) ? mChat.Title : mChat.Message,
                                                        chat.getShareUrl(), !TextUtils.isEmpty(mChat.FileUrl) ? TransferMgr.signUrl(mChat.FileUrl) : null, chat.getAccountName(), "", mChat);
                                                ShareHelper.sendShare(mActivity,entry);
                                            }
                                        });
                                    }
                                }
                            });
                            break;
                        case 3:
                            // The first pick turns the voice off and posts true, and a second pick
                            // posts false.
                            isVoiceOff = !isVoiceOff;
                            EventBus.getBus().post(new SwitchMuteEvent(isVoiceOff));
                            break;
                        case 4:
                            // The flag flips before the request is sent, so subtype carries the
                            // new state. For example, with comments on, canComment becomes false
                            // and subtype "1" is sent. When ret is 1 and a chat is returned, it
                            // replaces mChat.
                            canComment = !canComment;
                            List<NameValue> params = NameValue.list();
                            if (canComment) {
                                params.add(new NameValue("subtype", "0"));
                            } else {
                                params.add(new NameValue("subtype", "1"));
                            }
                            ChatProxy.getInstance().chatApi(mChat.FollowingID,mChat.ID, params, new ChatCallback() {
                                @Override
                                public void callback(Chat chat, List<Comment> comments) {
                                    if(ret == 1 && chat != null){
                                        mChat = chat;
                                    }
                                }
                            });
                            break;
                        case  5:
                            showFilterList();
                            break;
                    }
                }
            });
        }else if (v.getId() == R.id.like_view ){
            // Posts the opposite of the current like state; the button's look only changes when
            // updateLikeState is called.
            EventBus.getBus().post(new LikeBroadcastEvent(!likeBtn.isSelected()));
        }else if (v.getId() == R.id.gps_view ){
            // On the recorder, gps toggles its own selection and posts it. On the player it opens
            // a map at the chat's Lat and Log.
            if(mActivity instanceof HLSRecorderActivity){
                gpsBtn.setSelected(!gpsBtn.isSelected());
                EventBus.getBus().post(new SwitchGPSEvent(gpsBtn.isSelected()));
            }else{
                MapShowActivity.goActivity(mActivity, mChat.Lat, mChat.Log);
            }
        }else if(v.getId() == R.id.switch_mute_btn){
            // musicList is refreshed from the in-memory cache before the dialog opens, so the
            // slots match CacheUtils' current data.
            LinkedList<AudioEntry> cachedAudios = CacheUtils.getMusicData();
            musicList.clear();
            musicList.addAll(cachedAudios);

            // The chat is fetched again and the picker opens on the UI thread only when ret is 1.
            // The flag passed in is true only when the extra "allowcallin" equals "1".
            ChatProxy.getInstance().getChat(mChat.getId(), true, new ChatCallback() {
                @Override
                public void callback(final Chat chat, List<Comment> comments) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ret == 1 ) {
                                if (chat.hasExtraInfo( "allowcallin")){
                                    addNewBackgroundMusic(chat.getExtraInfo("allowcallin").equals("1"));
                                }else{
                                    addNewBackgroundMusic(false);
                                }
                            }
                        }
                    });
                }
            });
        }else if(v.getId() == R.id.switch_camera_btn){
            EventBus.getBus().post(new ChangeCameraLensEvent());
        }
    }

    /**
     * A fresh dialog view is inflated on every call, so the listeners and radioButtons are rebuilt
     * to point at this view.
     */
    private void addNewBackgroundMusic(boolean selected) {
        LayoutInflater layoutInflater = LayoutInflater.from(mActivity);
        View view = layoutInflater.inflate(R.layout.dialog_music_list, null);
        RadioGroup rgMusicChoose = (RadioGroup) view.findViewById(R.id.rg_music_choose);
        RadioButton rbMusicChooseBtn1 = (RadioButton) view.findViewById(R.id.rb_music_choose_btn_1);
        RadioButton rbMusicChooseBtn2 = (RadioButton) view.findViewById(R.id.rb_music_choose_btn_2);
        RadioButton rbMusicChooseBtn3 = (RadioButton) view.findViewById(R.id.rb_music_choose_btn_3);
        RadioButton rbMusicChooseBtn4 = (RadioButton) view.findViewById(R.id.rb_music_choose_btn_4);
        RadioButton rbMusicChooseBtn5 = (RadioButton) view.findViewById(R.id.rb_music_choose_btn_5);

        TextView tvAddNew = (TextView) view.findViewById(R.id.tv_add_new);
        ImageView ivVoiceIcon = (ImageView) view.findViewById(R.id.iv_voice_icon);
        ivVoiceIcon.setColorFilter(Color.BLACK);


        RangeSeekBar mRangeSeekBar = (RangeSeekBar) view.findViewById(R.id.music_select_bar);
        // The bar starts at the last chosen volume, and each move stores leftValue and applies it
        // at once if the service is bound.
        mRangeSeekBar.setValue(num);
        mRangeSeekBar.setOnRangeChangedListener(new RangeSeekBar.OnRangeChangedListener() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                num = leftValue;
                if (mMisPlayService != null) {
                    mMisPlayService.setVolume(num);
                }
            }
        });


        // The list is cleared rather than kept, because the buttons of a previous dialog belong to
        // a view that has been discarded.
        if (radioButtons == null) {
            radioButtons = new ArrayList<>();
        } else {
            radioButtons.clear();
        }
        radioButtons.add(rbMusicChooseBtn1);
        radioButtons.add(rbMusicChooseBtn2);
        radioButtons.add(rbMusicChooseBtn3);
        radioButtons.add(rbMusicChooseBtn4);
        radioButtons.add(rbMusicChooseBtn5);
        // Must follow the five adds, since it indexes radioButtons by track position.
        changeMusicListState();

        rgMusicChoose.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Each slot plays the track at the same index, with a same-track flag taken from
                // the previous currentPosition. For example, with currentPosition 5, picking slot
                // 2 plays musicList.get(1) with false and sets currentPosition to 1. Picking slot
                // 2 in the next dialog then passes true.
                if (checkedId == R.id.rb_music_choose_btn_1) {
                    playBackgroundMusic(musicList.get(0), currentPosition == 0);
                    currentPosition = 0;
                } else if (checkedId == R.id.rb_music_choose_btn_2) {
                    playBackgroundMusic(musicList.get(1), currentPosition == 1);
                    currentPosition = 1;
                } else if (checkedId == R.id.rb_music_choose_btn_3) {
                    playBackgroundMusic(musicList.get(2), currentPosition == 2);
                    currentPosition = 2;
                } else if (checkedId == R.id.rb_music_choose_btn_4) {
                    playBackgroundMusic(musicList.get(3), currentPosition == 3);
                    currentPosition = 3;
                } else if (checkedId == R.id.rb_music_choose_btn_5) {
                    playBackgroundMusic(musicList.get(4), currentPosition == 4);
                    currentPosition = 4;
                }

                // Any slot change closes the dialog, so the next open redraws the slot states.
                show.dismiss();
            }
        });
        tvAddNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the slot dialog before opening the local file list, so only one of the
                // two is shown.
                show.dismiss();
                showLocalMusicList();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity,R.style.GarmerenDialog);
        builder.setView(view);
        builder.create();
        // The dialog returned by show() is the one kept in show, and the listeners above dismiss
        // it.
        show = builder.show();
        show.setCanceledOnTouchOutside(true);
    }

    /**
     * Marks at most musicList.size() slots, so it requires no more tracks than radioButtons holds
     * (five). The current slot is red and shows the zorro_pose icon with " < playing...>" while
     * the service plays, or zorro_play with " < pause...>" otherwise. For example, currentPosition
     * 1 while playing marks slot 2 with " < playing...>" and leaves the others black with plain
     * names.
     */
    private void changeMusicListState() {
        for (int i = 0; i < musicList.size(); i++) {
            radioButtons.get(i).setVisibility(View.VISIBLE);
            if (currentPosition == i) {
                //true is playing
                if (mMisPlayService.isPlaying()) {
                    radioButtons.get(i).setButtonDrawable(R.mipmap.zorro_pose);
                    radioButtons.get(i).setText(musicList.get(i).fileName + " < playing...>");
                } else {
                    radioButtons.get(i).setButtonDrawable(R.mipmap.zorro_play);
                    radioButtons.get(i).setText(musicList.get(i).fileName + " < pause...>");
                }
                radioButtons.get(i).setTextColor(mActivity.getResources().getColor(R.color.cupid_red));
            } else {
                radioButtons.get(i).setButtonDrawable(R.mipmap.zorro_play);
                radioButtons.get(i).setText(musicList.get(i).fileName);
                radioButtons.get(i).setTextColor(mActivity.getResources().getColor(R.color.text_content_black));
            }
        }
    }

    /**
     * Each open starts paging again from page 1. mLoading is set before the first task so the
     * scroll listener cannot start a second load during it.
     */
    private void showLocalMusicList() {
        LayoutInflater layoutInflater = LayoutInflater.from(mActivity);
        View view = layoutInflater.inflate(R.layout.dialog_list, null);
        mRvAudio = (RecyclerView) view.findViewById(R.id.list_view);
        mRvAudio.setLayoutManager(new LinearLayoutManager(mActivity));
        mRvAudio.addOnScrollListener(mRvScrollListener);
        mPage = 1;
        mHasMore = true;
        mLoading = true;
        new GetAudiosTask(mActivity).execute();

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog);
        builder.setView(view);
        builder.create();
        // Kept so that a tap on a list item can close this dialog.
        musicChoosedialog = builder.show();
        musicChoosedialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Flips the entry's own playing flag and hands the URI plus the same-track flag to the
     * service's changePlayState.
     */
    private void playBackgroundMusic(AudioEntry audioEntry, boolean isSameMusic) {
        audioEntry.isPlaying = !audioEntry.isPlaying;
        mMisPlayService.changePlayState(Uri.parse(audioEntry.fileUrl), isSameMusic);
    }

    /******************music play operation**********************/

    private class GetAudiosTask extends AsyncTask<Void, Void, List<AudioEntry>> {
        /**
         * Used for the background query and for the adapter built on the UI thread.
         */
        Context context;

        GetAudiosTask(Context context) {
            this.context = context;
        }

        /**
         * Reads mPage when the task runs, so the scroll listener raises it before starting the
         * task. Each page holds PAGE_SIZE (20) entries.
         */
        @Override
        protected List<AudioEntry> doInBackground(Void... voids) {
            return com.garmeren.android.utils.GetAudiosTask.getLocalAudioes(
                    context, mPage, PAGE_SIZE);
        }

        /**
         * Runs on the UI thread and always clears mLoading. A non-empty page replaces the adapter,
         * so the list shows one page at a time. For example, if page 3 comes back empty, mHasMore
         * turns false and page 2 stays on screen while mPage stays at 3.
         */
        @Override
        protected void onPostExecute(List<AudioEntry> audioEntries) {
            super.onPostExecute(audioEntries);
            mLoading = false;
            if (audioEntries == null || audioEntries.isEmpty()) {
                mHasMore = false;
                return;
            }
            mRvAudio.setAdapter(new AudioInfoAdapter(context, audioEntries)) ;
        }
    }

    private RecyclerView.OnScrollListener mRvScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // The next page loads when the list comes to rest at its end, one request at a time.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && !recyclerView.canScrollVertically(1)) {
                // Raising mPage before execute makes the new task fetch the next page. After page
                // 1 loads, reaching the bottom requests page 2.
                if (mHasMore && !mLoading) {
                    mLoading = true;
                    mPage++;
                    new GetAudiosTask(mActivity).execute();
                }
            }
        }
    };

    /**
     * Shows the artist and file name of one page of local audio, and each row can start or pause
     * that track.
     */
    class AudioInfoAdapter extends RecyclerView.Adapter<AudioInfoAdapter.AudioInfoViewHolder> {
        List<AudioEntry> audioList;
        LayoutInflater layoutInflater;

        AudioInfoAdapter(Context context, List<AudioEntry> audioList) {
            this.audioList = audioList;
            layoutInflater = LayoutInflater.from(context);
        }


        @Override
        public int getItemCount() {
            // A null list is treated as empty.
            return audioList == null ? 0 : audioList.size();
        }

        @Override
        public void onBindViewHolder(AudioInfoViewHolder holder, int position) {
            AudioEntry audio = audioList.get(position);
            holder.tvArtist.setText(audio.artist);
            holder.tvFileName.setText(audio.fileName);
            // Holders are recycled, so each bind points the row's single listener at the entry now
            // shown.
            holder.itemClickListener.setItemHolder(audio);
        }

        @Override
        public AudioInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AudioInfoViewHolder(layoutInflater.inflate(R.layout.listitem_audio_info, parent, false));
        }

        class AudioInfoViewHolder extends RecyclerView.ViewHolder {
           TextView tvFileName, tvArtist;
           ImageView ivPlay;
           OnItemClickListener itemClickListener;

           AudioInfoViewHolder(View itemView) {
                super(itemView);
                tvFileName = (TextView) itemView.findViewById(R.id.tv_file_name);
                tvArtist = (TextView) itemView.findViewById(R.id.tv_artist);
                ivPlay = (ImageView) itemView.findViewById(R.id.iv_play);
                // The per-row play icon is always hidden in this list.
                ivPlay.setVisibility(View.GONE);
                itemClickListener = new OnItemClickListener();
               itemView.setOnClickListener(itemClickListener);
            }

             /**
              * Toggles playback of its row's entry using the entry's own isPlaying flag. It then
              * stores the entry in CacheUtils and takes currentPosition from the cache's position
              * for that entry, so the slot dialog can mark it. Finally it closes the list dialog.
              */
             class OnItemClickListener implements View.OnClickListener {

                AudioEntry audioEntry;

                void setItemHolder(AudioEntry audioEntry) {
                    this.audioEntry = audioEntry;
                }

                @Override
                public void onClick(View view) {
                    if (audioEntry.isPlaying) {
                        mMisPlayService.pause();
                        audioEntry.isPlaying = false;
                    } else {
                        audioEntry.isPlaying = true;
                        mMisPlayService.play(Uri.parse(audioEntry.fileUrl));
                    }
                    CacheUtils.setMusicData(audioEntry);
                    currentPosition = CacheUtils.getMusicCurrentPosition(audioEntry);
                    musicChoosedialog.dismiss();
                }
            }
        }
    }

    /******************music play operation**********************/

    private ServiceConnection mMisSerciveConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mMisPlayService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The stored volume is applied on connect, so a level set before binding still takes
            // effect.
            mMisPlayService = ((LocalMusicPlayService.LocalMusicPlayBinder) service).getService();
            mMisPlayService.setVolume(num);
        }
    };

    /**
     * Requires a like button in the layout. The selected state carries the value, with a red tint
     * for liked and white otherwise.
     */
    public void updateLikeState(boolean like) {
        likeBtn.setSelected(like);
        likeBtn.setColorFilter(like ? Color.RED : Color.WHITE);
    }

    /**
     * Requires the gps button to exist, so it must run after initView. It should also run before
     * bindData, which reads recordMode for the camera button.
     */
    public void setParams(boolean hasGPS, boolean comment, int filter, int mode) {
        gpsBtn.setSelected(hasGPS);
        canComment = comment;
        this.filter = filter;
        recordMode = mode;
    }

    /**
     * Shows or hides the whole bar view at once.
     */
    public void setVisible(int visibility) {
        mContentView.setVisibility(visibility);
    }

    /**
     * Each filter name is given its position in the camera_filter_names array, starting at 0. The
     * chosen index is stored and posted in a ChangeFilterEvent.
     */
    private void showFilterList() {
        List<NameValue> extravalues = NameValue.list();
        String[] filterStrings = mActivity.getResources().getStringArray(R.array.camera_filter_names);
        int i = 0;
        for (String item : filterStrings) {
            extravalues.add(new NameValue(item, i));
            i++;
        }

        OptionListDialog.show((FragmentActivity) mActivity, extravalues, new OptionListDialog.OnOptionActionListener() {
            @Override
            public void onOptionSelected(int index) {
                filter = index;
                EventBus.getBus().post(new ChangeFilterEvent(filter));
            }
        });
    }

    /**
     * The music list is written to file before the in-memory cache is cleared, so the next
     * initView can load it. It requires a bound service. Unbinding a connection that is no longer
     * bound throws IllegalArgumentException, so true should be passed only once.
     */
    public void stopAudio(boolean releaseService) {
        CacheUtils.setMusicDataToFile(mActivity);
        mMisPlayService.pause();
        if (releaseService) {
            mActivity.unbindService(mMisSerciveConn);
        }
        CacheUtils.clearCache();
    }
}
