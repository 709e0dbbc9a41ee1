/*
 * Drives a playback panel for a list of Chat items in either video or radio mode. setDataList
 * copies the list and mode, and setData then shows the item at currentPosition, hands it to
 * ItemVideoView through configPlayer and start, and records it in local history. Previous, next
 * and playback completion move currentPosition and call setData again, so the list, the index and
 * mChat are the shared state every control reads. A music-stream volume bar is kept in step in
 * both directions, through the AudioManager and a broadcast receiver the host registers. Bottom
 * dialogs let the user share the item, post it to favorites, recommendations or a chosen playlist,
 * or show it as a QR code; setDataList must run first, because these read mActivity and mChat.
 */
package com.garmeren.android.widget;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.baseadapter.BaseRcvAdapter;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.fragments.helper.EventTitleSimpleAdapter;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.ChatHistroyDBUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.ThemeUtils;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.AdsBanner;
import com.garmeren.android.view.DividerDecoration;
import com.garmeren.android.view.ItemVideoView;
import com.garmeren.module.xingzuo.listener.LoopScrollListener;
import com.garmeren.module.xingzuo.view.LoopView;
import com.google.gson.Gson;
import com.xys.libzxing.zxing.encoding.EncodingUtils;

import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * The host must set two callbacks before their buttons are tapped: setmStateCallback for the up
 * arrow and collapse image, and setPlayStateCallback for the close button. Neither is checked for
 * null where it is used.
 */
public class VideoPanelViewS extends BasePanelView implements View.OnClickListener {
    /**
     * Values passed to StateCallBack.state: 1 comes from the up arrow and 2 from the collapse
     * image.
     */
    public static final int ACTION_UP = 1;
    public static final int ACTION_DOWN = 2;
    /**
     * The panel's own copy of the list given to setDataList. currentPosition indexes into it and
     * stays within 0..size-1, because previous, next and completion check the bounds before
     * moving.
     */
    List<Chat> mChatList = new ArrayList<>();
    List<Chat> mChatHistory = new ArrayList<>();
    private int currentPosition;
    private FragmentActivity mActivity;
    /**
     * The item currently shown and playing. setData and configPlayer set it, and every dialog,
     * share and QR action reads it.
     */
    private Chat mChat;
    protected PlayStateCallback mCallback;
    protected StateCallBack mStateCallback;
    private AlertDialog qrCodeShow;
    private int play_type=0;
    /**
     * Chooses the video or radio layout in setDataList. It also picks the history key in
     * setHistory and the favorites target in saveOptionPop.
     */
    boolean isVideo = true;
    /**
     * Stays true until the first start call that has a URL. That call asks the player for its
     * first-pause behaviour, so this happens once per panel instance.
     */
    boolean isFirst = true;
    private RelativeLayout mCollapseLayout;
    private View mContentLayout;
    private ImageView mimageUp;
    private View mExpendLayout;
    private LinearLayout mMenuLayout;
    private TextView mTitle;
    private TextView mContent;

    private TextView text_ex_title;
    private TextView text_ex_content;


    /**
     * Stores the listener that receives ACTION_UP and ACTION_DOWN. It must be set before the up
     * arrow or collapse image is tapped.
     */
    public void setmStateCallback(StateCallBack mStateCallback) {
        this.mStateCallback = mStateCallback;
    }

    private ImageView mClosedImg;
    private ImageView mPause;
    private ImageView mCollapseImg;
    private ImageView image_gfmshuffle;
    private ImageView image_gfmrepeat;
    private ImageView image_before;
    private ImageView image_ex_pauseorstart;
    private ImageView image_next;
    private LinearLayout panel_tv_linear;
    private ImageView mYoutubeImg;
    private ImageView mShareImg;
    private ImageView mCollectImg;
    private ImageView mQRcodeImg;
    private ImageView mSettingsImg;
    private SeekBar seekBar;

    public VideoPanelViewS(Context context) {
        this(context, null);
    }

    public VideoPanelViewS(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The last music-stream volume read from AudioManager, mirrored by the seekBar's progress.
     */
    int currentVolume;

    public VideoPanelViewS(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.content_video_panel_view, this, true);

        mContentLayout = findViewById(R.id.panel_content_layout);
        mMenuLayout = (LinearLayout) findViewById(R.id.panel_menu_layout);
        mExpendLayout = findViewById(R.id.panel_expend_layout);
        mimageUp = (ImageView) findViewById(R.id.image_up);
        mimageUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mStateCallback.state(ACTION_UP);
            }
        });
        mTitle = (TextView) findViewById(R.id.tv_title);
        mContent = (TextView) findViewById(R.id.tv_content);

        text_ex_title = (TextView) findViewById(R.id.text_ex_title);
        text_ex_content = (TextView) findViewById(R.id.text_ex_content);

        mClosedImg = (ImageView) findViewById(R.id.image_colsed);
        mClosedImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The player is released first, and then the host is told through mCallback that
                // playback has finished.
                mVideoView.release(true);
                mCallback.onFinished();
            }
        });
        mPause = (ImageView) findViewById(R.id.image_pauseorstart);
        mPause.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both play/pause icons are updated together, so the collapsed and expanded
                // controls always match. Each icon shows the action a tap will take: the play
                // glyph while paused, the pause glyph while playing.
                if (mVideoView.isPlaying()) {
                    pause();
                    mPause.setImageResource(R.mipmap.lgplay);
                    image_ex_pauseorstart.setImageResource(R.mipmap.lgplay);

                } else {
                    resume();
                    mPause.setImageResource(R.mipmap.lgpause);
                    image_ex_pauseorstart.setImageResource(R.mipmap.lgpause);
                }
            }
        });
        mCollapseImg = (ImageView) findViewById(R.id.panel_collapse_img);
        image_gfmshuffle = (ImageView) findViewById(R.id.image_gfmshuffle);
        image_gfmrepeat = (ImageView) findViewById(R.id.image_gfmrepeat);
        image_gfmshuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tinting only happens on Lollipop or later; on older versions the tap changes
                // nothing. The tapped button gets the theme's tab colour and the other turns
                // white, so at most one looks selected; setDataList resets both to white.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    image_gfmshuffle.setColorFilter(mActivity.getResources().getColor(ThemeUtils.getColortabForeID(mActivity, R.attr.custom_attr_app_tab_fore)));
                    image_gfmrepeat.setColorFilter(mActivity.getResources().getColor(R.color.white_color));
                }
            }


        });
        image_gfmrepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    image_gfmrepeat.setColorFilter(mActivity.getResources().getColor(ThemeUtils.getColortabForeID(mActivity, R.attr.custom_attr_app_tab_fore)));
                    image_gfmshuffle.setColorFilter(mActivity.getResources().getColor(R.color.white_color));
                }
            }


        });

        image_before = (ImageView) findViewById(R.id.image_before);
        image_before.setOnClickListener(new OnClickListener() {


            @Override
            public void onClick(View v) {
                // Example: at currentPosition 0, only the "is First" toast appears and nothing
                // reloads. At 2, the index moves to 1 and setData restarts playback for that item.
                if (currentPosition > 0) {
                    currentPosition--;
                    setData(mChatList.get(currentPosition));
                } else {
                    Toast.makeText(mActivity, "is First", Toast.LENGTH_SHORT).show();
                }


            }
        });
        image_ex_pauseorstart = (ImageView) findViewById(R.id.image_ex_pauseorstart);
        // Same toggle as mPause, for the button in the expanded layout; it keeps both icons in
        // sync in the same way.
        image_ex_pauseorstart.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mVideoView.isPlaying()) {
                    pause();
                    mPause.setImageResource(R.mipmap.lgplay);
                    image_ex_pauseorstart.setImageResource(R.mipmap.lgplay);

                } else {
                    resume();
                    mPause.setImageResource(R.mipmap.lgpause);
                    image_ex_pauseorstart.setImageResource(R.mipmap.lgpause);
                }
            }
        });
        image_next = (ImageView) findViewById(R.id.image_next);
        image_next.setOnClickListener(new OnClickListener() {


            @Override
            public void onClick(View v) {

                // Example: in a list of 3 at index 2, the test 2 < 2 fails, so only the toast
                // shows. At index 1, index 2 is loaded.
                if (currentPosition < mChatList.size() - 1) {

                    currentPosition++;
                    setData(mChatList.get(currentPosition));
                } else {
                    Toast.makeText(mActivity, "is Last", Toast.LENGTH_SHORT).show();
                }

            }
        });


        panel_tv_linear = (LinearLayout) findViewById(R.id.panel_tv_linear);
        mYoutubeImg = (ImageView) findViewById(R.id.panel_tv_img);
        mYoutubeImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // setData hides the row holding this image unless the item has a non-empty
                // youtubeChannelId extra, which is the value passed on here.
                ContainerActivity.go(mActivity, 56, mChat.getExtraInfo("youtubeChannelId"), 0L, true);
            }
        });
        mShareImg = (ImageView) findViewById(R.id.panel_share_img);
        mShareImg.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                share();
            }
        });
        mCollectImg = (ImageView) findViewById(R.id.panel_collect_img);
        mCollectImg.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the bottom menu for adding the item to a playlist, to favorites or to
                // recommendations.
                saveOptionPop();
            }
        });
        mQRcodeImg = (ImageView) findViewById(R.id.panel_qrcode_img);
        mQRcodeImg.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                qrCode();
            }
        });
        mSettingsImg = (ImageView) findViewById(R.id.panel_settings_img);


        mCollapseLayout = (RelativeLayout) findViewById(R.id.panel_collapse_layout);
        seekBar = (SeekBar) findViewById(R.id.seekBar_voice);
        mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // The bar uses the music stream's own 0..max scale, so a progress value can be passed
        // straight to setStreamVolume.
        seekBar.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        seekBar.setProgress(currentVolume);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only user drags change the volume. The receiver's setProgress calls also land
                // here, but with fromUser false, so they do not set the volume again.
                if (fromUser) {
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                    // The volume is read back and shown, so the bar reflects the value the system
                    // accepted rather than the raw drag position.
                    currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    seekBar.setProgress(currentVolume);
                }

            }
        });

        mVideoView = (ItemVideoView) findViewById(R.id.video_view);
        mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                String errorText;

                // Code 200 is reported as the progressive-playback error; every other code is
                // reported as Unknown.
                switch (what) {
                    case 200:
                        errorText = "Invalid progressive playback";
                        break;
                    default:
                        errorText = "Unknown";
                        break;
                }
                try {
                    // The Snackbar call sits in a try/catch, so a failure to show it cannot escape
                    // the error callback.
                    Snackbar.make(mVideoView, errorText, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning true tells the player that the error was handled here.
                return true;
            }
        });
        // Advance to the next item when playback finishes
        mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                // At the last item, playback stops with a toast; the list does not wrap round to
                // the start.
                if (currentPosition < mChatList.size() - 1) {

                    currentPosition++;
                    setData(mChatList.get(currentPosition));
                } else {
                    Toast.makeText(mActivity, "is Last", Toast.LENGTH_SHORT).show();
                }
            }
        });
        mVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(IMediaPlayer mp) {
            }
        });

        radio_photo = (ImageView) findViewById(R.id.radio_photo);
        adsBanner = (AdsBanner) findViewById(R.id.ads_banner);
        // Ads are requested once, when the panel is built.
        adsBanner.loadAds();


        mCollapseImg.setOnClickListener(this);
        mSettingsImg.setOnClickListener(this);
        // The receiver and its filter are only created here. They have no effect until the host
        // calls registerReceiver.
        receiver = new VolumeReceiver();
        filter = new IntentFilter();
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
    }

    private AudioManager mAudioManager;
    ItemVideoView mVideoView;
    ImageView radio_photo;
    private AdsBanner adsBanner;
    private VolumeReceiver receiver;
    IntentFilter filter;

    /**
     * Must be paired with registerReceiver; Android throws IllegalArgumentException when asked to
     * unregister a receiver that is not registered.
     */
    public void unregisterReceiver(FragmentActivity activity) {
        activity.unregisterReceiver(receiver);
    }
    public void registerReceiver(FragmentActivity activity) {
        activity.registerReceiver(receiver, filter);
    }

    /**
     * Entry point for a new list. It stores the activity later used for dialogs, toasts and
     * UI-thread posts, and switches the layout between video (shuffle, repeat, channel row) and
     * radio (avatar image). It then copies the list and loads the item at position; an empty list
     * or an out-of-range position throws from get.
     */
    public void setDataList(boolean isVideo, List<Chat> list_chat, int position, FragmentActivity activity) {
        mActivity = activity;
        this.isVideo = isVideo;
        if (isVideo) {
            radio_photo.setVisibility(GONE);
            image_gfmshuffle.setVisibility(VISIBLE);
            image_gfmrepeat.setVisibility(VISIBLE);
            panel_tv_linear.setVisibility(VISIBLE);
        } else {
            radio_photo.setVisibility(VISIBLE);
            panel_tv_linear.setVisibility(GONE);
            image_gfmshuffle.setVisibility(GONE);
            image_gfmrepeat.setVisibility(GONE);
        }
        // Shuffle and repeat are reset to white for each new list, which clears the selection
        // their click handlers set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            image_gfmshuffle.setColorFilter(getResources().getColor(R.color.white_color));
            image_gfmrepeat.setColorFilter(getResources().getColor(R.color.white_color));
        }


        currentPosition = position;
        // The list is cleared and refilled rather than replaced, so the panel does not keep the
        // caller's list object.
        mChatList.clear();
        mChatList.addAll(list_chat);
        setData(mChatList.get(position));
    }

    /**
     * Shows one item. It normalises FollowingID, loads the radio avatar when needed, shows or
     * hides the channel row, fills both title/message pairs and resets both icons to pause, then
     * starts playback and writes history. Navigation and completion both come through here, so
     * every item change runs these steps in this order.
     */
    public void setData(Chat chat) {
        mChat = chat;
        // A null FollowingID is replaced with -1, so later readers always get a number.
        if (mChat.FollowingID == null) {
            mChat.FollowingID = -1L;
        }
        if (!isVideo) {
            // The avatar size comes from Util.resize, using the screen width and the image view's
            // layout height. The first value returned is the size passed to FaceLoader.
            int screenWidth = SystemUtil.getScreenWidth(mActivity);
            int w = radio_photo.getLayoutParams().height;
            int size[] = Util.resize(screenWidth, w);

            String username = mChat.Title;
            // Titles containing a space go through Util.getShortName. Otherwise, titles of 4 or
            // more characters are cut to their first 4, so "Melodies" becomes "Melo"; shorter
            // titles are left as they are.
            if (username.contains(" ")) {
                String first = username;
                String last = username.substring(username.indexOf("") + 1);
                username = Util.getShortName(first, last);
            } else if (username.length() >= 4) {
                username = username.substring(0, 4);
            }
            // The avatar's background colour is derived from the title's length.
            FaceLoader.load(mActivity, mChat.AccountID, username, Util.getBackgroundColor(mChat.Title.length()), size[0], radio_photo);
        }
        // The channel row is decided per item, which overrides the mode-level visibility set in
        // setDataList.
        if (mChat.hasExtraInfo("youtubeChannelId") && !TextUtils.isEmpty(mChat.getExtraInfo("youtubeChannelId"))) {
            panel_tv_linear.setVisibility(VISIBLE);
        } else {
            panel_tv_linear.setVisibility(GONE);
        }

        mTitle.setText(mChat.Title);
        mContent.setText(mChat.Message);

        text_ex_title.setText(mChat.Title);
        text_ex_content.setText(mChat.Message);

        // Both icons show the pause glyph because configPlayer starts the new item next.
        mPause.setImageResource(R.mipmap.lgpause);
        image_ex_pauseorstart.setImageResource(R.mipmap.lgpause);
        configPlayer(mChat);
        setHistory(mChat);
    }

    Gson gson;

    /**
     * Writes the item just set by setData to local history, keeping video and radio items under
     * separate keys.
     */
    private void setHistory(Chat chat){
        if (gson == null)
            gson = new Gson();
        ChatHistroyDBUtil chatHistroyDBUtil = new ChatHistroyDBUtil();
        if (isVideo)
            chatHistroyDBUtil.addData("localvideotype",mChat);
        else
            chatHistroyDBUtil.addData("localradiotype",mChat);
    }

    /**
     * A negative direction shows the menu and expanded layouts and hides the collapsed bar. Zero
     * or a positive direction does the reverse.
     */
    public void onSliding(int position, int direction) {
        if (direction < 0) {
            mCollapseLayout.setVisibility(GONE);
            mMenuLayout.setVisibility(VISIBLE);
            mExpendLayout.setVisibility(VISIBLE);

        } else {

            mCollapseLayout.setVisibility(VISIBLE);
            mMenuLayout.setVisibility(GONE);
            mExpendLayout.setVisibility(GONE);
        }
    }

    /**
     * Keeps the volume bar in step with volume changes made outside the panel, such as the
     * hardware keys, while the receiver is registered.
     */
    private class VolumeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter built in the constructor only admits this action, so this check mirrors
            // it.
            if (action.equals("android.media.VOLUME_CHANGED_ACTION")) {
                int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // This setProgress reaches onProgressChanged with fromUser false, so it does not
                // set the volume again.
                seekBar.setProgress(volume);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The collapse image and the settings icon share this listener; any other view is ignored.
        if (v.getId() == R.id.panel_collapse_img) {
            mStateCallback.state(ACTION_DOWN);
        }else if (v.getId() == R.id.panel_settings_img){
            settingPop();
        }
    }

    /**
     * Hands the item to the video view and starts it. Then, on the UI thread, it shows a cover
     * over the player built from the item's avatar; the cover is skipped when mActivity is null.
     */
    private void configPlayer(Chat item) {
        mChat = item;
        mVideoView.setItem(mChat);
        start();
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mVideoView.getCoverView().setScaleType(ImageView.ScaleType.CENTER_CROP);
                    mVideoView.setCoverForBackground();
                    mVideoView.getCoverView().setVisibility(VISIBLE);
                    // The avatar is fetched at 640 pixels and blurred with radius 30 before it
                    // becomes the cover. Its background colour comes from the account ID, and
                    // longValue is called on AccountID, so the ID must be non-null.
                    FaceLoader.load(mActivity, mChat.AccountID, Util.getShortName(mChat.m_FirstName, mChat.m_LastName), Util.getBackgroundColor(mChat.AccountID.longValue()), 640, new FaceLoader.FaceHandler() {
                        @Override
                        public void handleBitmap(Bitmap bm) {
                            Bitmap blur = ImageUtil.blurImage(bm, 30, false);
                            mVideoView.getCoverView().setImageBitmap(blur);
                        }
                    });
                }
            });
        }
    }

    public void setStateCallback(){
    }

    /**
     * Plays mChat from the beginning. An item with an empty PageUrl leaves the player untouched.
     */
    public void start() {
        if (TextUtils.isEmpty(mChat.PageUrl))
            return;

        // Every start resets the position to 0, so returning to an earlier item replays it from
        // the start.
        mVideoView.setStartPosition(0);
        if (isFirst) {
            mVideoView.setFirstPause();
            isFirst = false;
        }
        // Short youtu.be links and youtube.com/watch?v= links go through the player's YouTube
        // path; any other URL uses playNoEndpoint.
        if (mChat.PageUrl.contains("://youtu.be/") || mChat.PageUrl.contains("youtube.com/watch?v=")) {
            mVideoView.playYoutube();
        } else {
            mVideoView.playNoEndpoint();
        }
        // Makes the view's background fully transparent (alpha 0).
        mVideoView.setBackgroundColor(0x00000000);
    }

    /**
     * Needs an item loaded by setData first; before that, a tap does nothing.
     */
    public void resume() {
        if (mVideoView != null && mChat != null) {
            mVideoView.startPlay();
        }
    }

    /**
     * pausePlay is only called while the player reports that it is playing.
     */
    public void pause() {
        if (mVideoView != null) {
            if (mVideoView.isPlaying()) {
                mVideoView.pausePlay();
            }
        }
    }

    /**
     * Registers a share for the current item. On success it builds a ShareEntry from the returned
     * chat's share URL and account name, plus mChat's title and message. The file URL is signed
     * through TransferMgr when present and is null otherwise. Nothing is shown unless ret is 1 and
     * a chat comes back.
     */
    private void share(){
        ChatProxy.getInstance().newShareItem(1470426L,mChat.ID,mChat.Title,mChat.Message, 6, new ChatCallback() {
            @Override
            public void callback(Chat c, List<Comment> comments) {
                if (ret == 1&&c!=null){
                    // Sharing opens UI, so the callback posts that work to the UI thread.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ShareEntry shareEntry = new ShareEntry(5, mChat.Title, TextUtils.isEmpty(mChat.Message) ? "" : mChat.Message, c.getShareUrl(), TextUtils.isEmpty(mChat.FileUrl) ? null : TransferMgr.signUrl(mChat.FileUrl), c.getAccountName(), "",mChat);
                            ShareHelper.sendShare(mActivity, shareEntry);
                        }
                    });
                }
            }
        });
    }
    /**
     * Implemented by the host to react to ACTION_UP and ACTION_DOWN.
     */
    public interface StateCallBack {
        void state(int state);
    }

    /**
     * Host listener for playback state; in this class only onFinished is called, from the close
     * button.
     */
    public interface PlayStateCallback {
        void onFinished();

        void onStarted();

        void onProgress(int progress);
    }

    /**
     * Shows a dialog holding a QR code of the current item. The payload is the text favoriteItem-
     * followed by Bean in JSON form. Back and outside taps do not dismiss it; only the close icon
     * does. The image appears later, once the background thread has drawn the code.
     */
    private void qrCode() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog);
        View inflate = LayoutInflater.from(mActivity).inflate(R.layout.qr_code_key_view,null);
        ImageView iv_close = (ImageView) inflate.findViewById(R.id.iv_close);
        ImageView iv_qr_code = (ImageView) inflate.findViewById(R.id.iv_qr_code);
        Bean bean = new Bean(mChat.PageUrl,mChat.FileUrl,mChat.ExtraInfo,mChat.Address,mChat.Type,mChat.Title,mChat.Message);
        generateQRCodeImage("favoriteItem-"+new Gson().toJson(bean), iv_qr_code);
        builder.setView(inflate);
        builder.setCancelable(false);
        builder.create();
        qrCodeShow = builder.show();
        qrCodeShow.setCanceledOnTouchOutside(false);

        iv_close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                qrCodeShow.dismiss();
            }
        });

    }
    /**
     * Holds the item fields that go into the QR payload. Gson names the JSON keys after these
     * private fields by default, so renaming a field changes the payload that readers must parse.
     */
    public class Bean{
        public Bean(String pageUrl, String fileUrl, String extraInfo, String address, int type, String title, String message) {
            PageUrl = pageUrl;
            FileUrl = fileUrl;
            ExtraInfo = extraInfo;
            this.Address = address;
            this.Type  = type;
            this.Title = title;
            this.Message = message;
        }
        public String getPageUrl() {
            return PageUrl;
        }

        public void setPageUrl(String pageUrl) {
            PageUrl = pageUrl;
        }

        public String getFileUrl() {
            return FileUrl;
        }

        public void setFileUrl(String fileUrl) {
            FileUrl = fileUrl;
        }

        public String getExtraInfo() {
            return ExtraInfo;
        }

        public void setExtraInfo(String extraInfo) {
            ExtraInfo = extraInfo;
        }

        public String getAddress() {
            return Address;
        }

        public void setAddress(String address) {
            Address = address;
        }

        public int getType() {
            return Type;
        }

        public void setType(int type) {
            Type = type;
        }

        public String getTitle() {
            return Title;
        }

        public void setTitle(String title) {
            Title = title;
        }

        public String getMessage() {
            return Message;
        }

        public void setMessage(String message) {
            Message = message;
        }

        private String PageUrl;
        private String FileUrl;
        private String ExtraInfo;
        private String Address;
        private int Type;
        private String Title;
        private String Message;
    }
    /**
     * Shows a wheel of sleep-timer choices, from off to 150 minutes in 30-minute steps, starting
     * at off. It appears in a full-width dialog that closes on an outside tap.
     */
    private void timing() {
        List<String> list = new ArrayList<>();
        list.add("off");
        list.add("30 min");
        list.add("60 min");
        list.add("90 min");
        list.add("120 min");
        list.add("150 min");

        View view = LayoutInflater.from(mActivity).inflate(R.layout.question_list_dialog, null);
        LoopView loopView = (LoopView) view.findViewById(R.id.loop_view);
        loopView.setDataList(list);
        loopView.setInitPosition(0);
        loopView.setLoopListener(new LoopScrollListener() {
            @Override
            public void onItemSelect(int item) {

            }
        });


        final Dialog dialog = new Dialog(mActivity, R.style.dialog_background);
        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = dialog.getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.dialog_anim_style);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.x = 0;
            // y is offset by the full display height, which pushes the window toward the bottom of
            // the screen.
            lp.y = mActivity.getWindowManager().getDefaultDisplay().getHeight();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.onWindowAttributesChanged(lp);
        }
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

    }

    /**
     * Bottom settings sheet. The timer entry closes it and opens timing; cancel just closes it.
     */
    private void settingPop() {
        final Dialog dialog = new Dialog(mActivity, R.style.dialog_background);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View dialogFileView = LayoutInflater.from(mActivity).inflate(R.layout.dialog_youtube_setting, null);
        TextView tv_timer = (TextView) dialogFileView.findViewById(R.id.tv_timer);


        tv_timer.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The settings dialog is dismissed before the timer dialog opens, so only one is
                // on screen at a time.
                dialog.dismiss();
                timing();
            }
        });
        TextView tv_cancel = (TextView) dialogFileView.findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(dialogFileView);
        WindowManager.LayoutParams dialogLayoutParams = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        // The window's current attributes are copied first, so only width and height change. They
        // are applied after show, so the full-width size takes effect on the shown window.
        dialogLayoutParams.copyFrom(window.getAttributes());
        dialogLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialogLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        window.setAttributes(dialogLayoutParams);
    }

    /**
     * Bottom sheet with three targets for the current item: a playlist chosen in
     * selectPlayEventPop, the user's favorites, or recommendations. Every post sends type 14 and
     * replaces a null ExtraInfo or Message with an empty string.
     */
    private void saveOptionPop() {
        final Dialog dialog = new Dialog(mActivity, R.style.dialog_background);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View dialogFileView = LayoutInflater.from(mActivity).inflate(R.layout.dialog_youtube_saveoption, null);
        TextView tv_add = (TextView) dialogFileView.findViewById(R.id.tv_add);
        tv_add.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                selectPlayEventPop();
            }
        });
        TextView tv_favorite = (TextView) dialogFileView.findViewById(R.id.tv_favorite);
        tv_favorite.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Video items go to favoriteId and radio items to favoriteLiveId, both taken from
                // AppConfiguration.
                Long id = AppConfiguration.get().favoriteId;
                List<NameValue> nvs = NameValue.list();
                if (isVideo) {
                    nvs.add(new NameValue("type", 14));
                } else {
                    nvs.add(new NameValue("type", 14));
                    id = AppConfiguration.get().favoriteLiveId;
                }
                nvs.add(new NameValue("followingid", id));
                nvs.add(new NameValue("extrainfo", mChat.ExtraInfo != null ? mChat.ExtraInfo : ""));
                nvs.add(new NameValue("title", mChat.Title));
                nvs.add(new NameValue("message", mChat.Message != null ? mChat.Message : ""));
                nvs.add(new NameValue("address", mChat.Address));
                nvs.add(new NameValue("fileurl", mChat.FileUrl));
                nvs.add(new NameValue("pageurl", mChat.PageUrl));
                // The favorites request is only sent when the item has a PageUrl. Otherwise the
                // tap just closes the menu.
                if (!TextUtils.isEmpty(mChat.PageUrl)) {
                    nvs.add(new NameValue("pageurl", mChat.PageUrl));

                    ChatProxy.getInstance().chatApi(id, null, nvs, new ChatCallback() {
                        @Override
                        public void callback(Chat c) {
                            // Success needs ret equal to 1 and a returned chat; on failure nothing
                            // is shown.
                            if (ret == 1 && c != null) {
                                if (mActivity != null) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(mActivity, mActivity.getString(R.string.success_save), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            }
        });
        TextView tv_recommends = (TextView) dialogFileView.findViewById(R.id.tv_recommends);
        tv_recommends.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                List<NameValue> nvs = NameValue.list();
                nvs.add(new NameValue("type", 14));
                nvs.add(new NameValue("extrainfo", mChat.ExtraInfo != null ? mChat.ExtraInfo : ""));
                nvs.add(new NameValue("title", mChat.Title));
                nvs.add(new NameValue("message", mChat.Message != null ? mChat.Message : ""));
                // Unlike the favorites path, a null Address or FileUrl is sent here as an empty
                // string.
                nvs.add(new NameValue("address", mChat.Address != null ? mChat.Address : ""));
                nvs.add(new NameValue("fileurl", mChat.FileUrl != null ? mChat.FileUrl : ""));
                nvs.add(new NameValue("pageurl", mChat.PageUrl));
                // Posts to the recommendation target taken from AppConfiguration.
                ChatProxy.getInstance().chatApi(AppConfiguration.get().recommendId, null, nvs, new ChatCallback() {
                    @Override
                    public void callback(Chat c, List<Comment> comments) {
                        if (ret == 1 && c != null) {
                            if (mActivity != null) {
                                mActivity.runOnUiThread(() -> Toast.makeText(mActivity, R.string.tip_operation_success, Toast.LENGTH_SHORT).show());
                            }
                        }
                    }
                });
            }
        });

        TextView tv_cancel = (TextView) dialogFileView.findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(dialogFileView);
        WindowManager.LayoutParams dialogLayoutParams = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        dialogLayoutParams.copyFrom(window.getAttributes());
        dialogLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialogLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        window.setAttributes(dialogLayoutParams);
    }

    /**
     * Playlists shown by selectPlayEventPop. The adapter holds this same list, so it is cleared
     * and refilled in place. It also persists between dialogs, so a new dialog shows the previous
     * fetch until fresh results arrive.
     */
    List<Event> eventList = new ArrayList<>();

    /**
     * Lists playlists in a bottom dialog and posts the current item to the one tapped. The list
     * comes from two calls: getEvent on playlistId reads its iCMD transfer info, then command with
     * that value fetches the events.
     */
    private void selectPlayEventPop() {
        final Dialog dialog = new Dialog(mActivity, R.style.dialog_background);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View dialogFileView = LayoutInflater.from(mActivity).inflate(R.layout.dialog_youtube_selectevent, null);
        RecyclerView recycle_events = (RecyclerView) dialogFileView.findViewById(R.id.recycle_events);
        LinearLayoutManager layoutmanager = new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false);
        EventTitleSimpleAdapter listAdapter = new EventTitleSimpleAdapter(mActivity, eventList);
        recycle_events.setLayoutManager(layoutmanager);
        recycle_events.addItemDecoration(new DividerDecoration(mActivity));
        recycle_events.setAdapter(listAdapter);
        EventProxy.getInstance().getEvent(AppConfiguration.get().playlistId, true, new EventCallback() {
            @Override
            public void callback(Event e) {
                // ":" is the command used when the event has no iCMD entry.
                String iCMD = ":";
                if (e.hasTransferInfo("iCMD")) {
                    iCMD = e.getTransferInfo("iCMD");
                }
                EventProxy.getInstance().command(AppConfiguration.get().playlistId, iCMD, null, null, new CommandCallback() {
                    @Override
                    public void callback() {
                        if (ret == 1 && events != null) {
                            eventList.clear();
                            // keep only top-level playlists
                            for (int i = 0; i < events.size(); i++) {
                                if (events.get(i).OriginalID == 0) {
                                    eventList.add(events.get(i));
                                }
                            }
                            // The adapter is refreshed on the UI thread once the list has been
                            // rebuilt.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                });
            }
        });
        listAdapter.setOnItemClickListener(new BaseRcvAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                List<NameValue> nvs = NameValue.list();
                nvs.add(new NameValue("type", 14));
                nvs.add(new NameValue("extrainfo", mChat.ExtraInfo != null ? mChat.ExtraInfo : ""));
                nvs.add(new NameValue("title", mChat.Title));
                nvs.add(new NameValue("message", mChat.Message != null ? mChat.Message : ""));
                nvs.add(new NameValue("address", mChat.Address != null ? mChat.Address : ""));
                nvs.add(new NameValue("fileurl", mChat.FileUrl != null ? mChat.FileUrl : ""));
                nvs.add(new NameValue("pageurl", mChat.PageUrl));
                // position indexes eventList, the list the adapter is showing, so it maps to the
                // tapped playlist.
                ChatProxy.getInstance().chatApi(eventList.get(position).ID, null, nvs, new ChatCallback() {
                    @Override
                    public void callback(Chat c, List<Comment> comments) {
                        if (ret == 1 && c != null) {
                            if (mActivity != null) {
                                // The dialog closes only after a successful post; on failure it
                                // stays open.
                                dialog.dismiss();
                                mActivity.runOnUiThread(() -> Toast.makeText(mActivity, R.string.tip_operation_success, Toast.LENGTH_SHORT).show());
                            }
                        }
                    }
                });
            }
        });
        TextView tv_cancel = (TextView) dialogFileView.findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(dialogFileView);
        WindowManager.LayoutParams dialogLayoutParams = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        dialogLayoutParams.copyFrom(window.getAttributes());
        dialogLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialogLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        window.setAttributes(dialogLayoutParams);
    }

    /**
     * Draws the QR code off the main thread and posts the bitmap to the UI thread. The code is 200
     * dp square, converted to pixels. Empty content, or a null or recycled bitmap, leaves the
     * image blank.
     */
    private void generateQRCodeImage(String content ,ImageView image) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(content)) {

                    Bitmap mBitmap = EncodingUtils.createQRCode(content, Util.dip2px(mActivity, 200), Util.dip2px(mActivity, 200), null);
                    if (mBitmap != null && !mBitmap.isRecycled() && image != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                image.setImageBitmap(mBitmap);
                            }
                        });
                    }
                }
            }
        };
        new Thread(runnable).start();
    }
    /**
     * Stores the listener that the close button notifies through onFinished.
     */
    public void setPlayStateCallback(PlayStateCallback callback){
        mCallback = callback;
    }
}
