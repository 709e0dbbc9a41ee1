/*
 * Plays one chat entry inside a fragment: it chooses the player UI from the configured app value
 * and the playback engine from the stream URL. onCreateView inflates the layout and builds the
 * controller and UI. It also routes the error, completion and prepared callbacks to the inherited
 * status listener and registers the fragment with the event bus. onDestroy unregisters it and
 * posts the last saved position. Call setEntry after onCreateView, because it writes to the video
 * view, and before start, which reads the entry's page URL. For audio entries, a background thread
 * can reveal the cover once a preroll position has passed.
 */
package com.garmeren.android.common.player;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.events.PlayerSeekToEvent;
import com.garmeren.android.events.autoplay.FullScreenEvent;
import com.garmeren.android.events.broadcast.HostPhotoCommentEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.SystemBarTintManager;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.ItemVideoView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.AndroidMediaController;

public class IjkPlayerFragment extends PlayerFragment {
    private final static String TAG = IjkPlayerFragment.class.getSimpleName();
    private ItemVideoView mVideoView;
    private boolean isAuto;
    private AndroidMediaController mMediaController;
    private SystemBarTintManager mTintManager;
    private PlayerUI mPlayerUI;
    private String title = "Test";
    /**
     * Current entry, or null until setEntry runs; onResume and resume do nothing while it is null.
     */
    private Chat mChat;

    /**
     * Set to true only in the prepared callback, and only when a status listener exists; onResume
     * restarts playback only after this is true.
     */
    boolean isPrepared = false;

    @Override
    public void setTitle(String title) {
    }

    /**
     * The arguments are empty, so onCreate keeps the default title, and isAuto reads as false
     * because getBoolean returns false for a missing key.
     */
    public static PlayerFragment newInstance() {
        Bundle args = new Bundle();
        IjkPlayerFragment fragment = new IjkPlayerFragment();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * This factory and the next one set fields and also put the values in the arguments, so they
     * are restored if the system recreates the fragment.
     */
    public static PlayerFragment newInstance(String title) {
        IjkPlayerFragment fragment = new IjkPlayerFragment();
        fragment.title = title;
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    public static PlayerFragment newInstance(boolean isAuto) {
        IjkPlayerFragment fragment = new IjkPlayerFragment();
        fragment.isAuto = isAuto;
        Bundle args = new Bundle();
        args.putBoolean("isAuto", isAuto);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is overwritten only when its key is present, so the field default survives the
        // factories that do not store one.
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("title")) {
                title = args.getString("title");
            }
            isAuto = args.getBoolean("isAuto");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ijk_player, container, false);
        mMediaController = new AndroidMediaController(getActivity(), getActivity());
        // The same three-way choice on the configured app value is repeated in
        // onConfigurationChanged, so the two places must change together.
        if ("poollive".equals(AppConfiguration.get().APP)) {
            mPlayerUI = new OrientPlayerUI(getContext());

        } else if ("livegram".equals(AppConfiguration.get().APP) || "twichatvideos".equals(AppConfiguration.get().APP)) {
            mPlayerUI = new SimplePlayerUI(getContext());
        } else {
            mPlayerUI = new DefaultPlayerUI(getContext());
        }


        // The UI is given its title before the controller receives it.
        mPlayerUI.init(title);

        // Auto mode hides the controller so the user gets no playback controls.
        if (isAuto) {
            mMediaController.setVisibility(View.GONE);
        }

        mMediaController.setPlayerUI(mPlayerUI);
        mVideoView = (ItemVideoView) view.findViewById(R.id.video_view);
        // Playback begins on the Android engine; start may switch to the ijk engine depending on
        // the URL.
        mVideoView.setAndroidPlayer();
        mVideoView.setMediaController(mMediaController);

        // An error code of 200 gets a fixed message. Any other code uses the string resource when
        // attached, or the fixed fallback when not. The snackbar is shown and the host activity is
        // finished. Returning true reports the error to the player as handled.
        mVideoView.setOnErrorListener((IMediaPlayer mp, int what, int extra) -> {
            String errorStr = "Live is over";
            if (what == 200) {
                errorStr = "Invalid progressive playback";
            } else if (getActivity() != null) {
                errorStr = getActivity().getString(R.string.tip_live_end);
            }
            try {
                Snackbar.make(mVideoView, errorStr, Snackbar.LENGTH_LONG).show();
                if (getActivity() != null) {
                    getActivity().finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        });

        mVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mVideoView.pausePlay();
            }
        });

        mVideoView.setOnCompletionListener((IMediaPlayer iMediaPlayer) -> {
            if (statusListener != null) {
                statusListener.onCompletion();
            }
        });
        // Prepared marks the fragment as resumable; completion only forwards to the listener.
        mVideoView.setOnPreparedListener((IMediaPlayer iMediaPlayer) -> {
            if (statusListener != null) {
                statusListener.onInitial();
                isPrepared = true;
            }
        });

        // Under AutoPlayActivity, each direct child of the video view takes its own clicks and
        // posts a full-screen request on the bus.
        if (getActivity() instanceof AutoPlayActivity) {
            View.OnClickListener listener = v -> {
                FullScreenEvent fullScreenEvent = new FullScreenEvent();
                EventBus.getBus().post(fullScreenEvent);
            };
            for (int i = 0; i < mVideoView.getChildCount(); i++) {
                mVideoView.getChildAt(i).setOnClickListener(listener);
            }
        }

        // The inherited flag keeps a single registration across repeated view creation; onDestroy
        // clears it.
        if (!hasRegisterBus) {
            EventBus.getBus().register(this);
        }
        hasRegisterBus = true;
        configOrient(mVideoView, getActivity().getResources().getConfiguration(), "poollive");
        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation rebuilds the UI as a fresh instance. In the OrientPlayerUI branch, portrait
        // adds a 24 dp top margin. The seek bar is hidden again for SubType 21, as in setEntry.
        // The controller is reattached with the new UI at the end.
        configOrient(mVideoView, newConfig, "poollive");


        if ("poollive".equals(AppConfiguration.get().APP)) {
            if (!SystemUtil.isLandscape(getContext())) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mVideoView.getLayoutParams();
                lp.topMargin = Util.dip2px(getContext(), 24);
            }
            mVideoView.setMediaController(null);
            mPlayerUI = new OrientPlayerUI(getContext());
            if (mChat != null && mChat.SubType == 21) {
                mPlayerUI.hideSeekBar();
            }
        } else if ("livegram".equals(AppConfiguration.get().APP) || "twichatvideos".equals(AppConfiguration.get().APP)) {
            mPlayerUI = new SimplePlayerUI(getContext());
        } else {
            mPlayerUI = new DefaultPlayerUI(getContext());
        }
        mPlayerUI.init(title);
        mMediaController.setPlayerUI(mPlayerUI);
        mVideoView.setMediaController(mMediaController);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Tells the status listener the view now exists, after onCreateView has returned.
        if (statusListener != null) {
            statusListener.onViewed();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback restarts only when both the entry is set and the player has been prepared once.
        if (mVideoView != null && mChat != null && isPrepared) {
            mVideoView.startPlay();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.pausePlay();
        }
    }

    @Override
    public void onDestroy() {
        if (hasRegisterBus) {
            EventBus.getBus().unregister(this);
        }
        hasRegisterBus = false;
        // The posted position is the one saved by stopPlayback; if that never ran, the inherited
        // value is sent unchanged.
        if (mChat != null && mVideoView != null) {
            EventBus.getBus().post(new PlayerSeekToEvent(mChat.ID, currentPosition));
        }

        super.onDestroy();
    }

    @Override
    public void resume() {
        // Unlike onResume, this does not wait for the prepared flag.
        if (mVideoView != null && mChat != null) {
            mVideoView.startPlay();
        }

    }

    @Override
    public void pause() {
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.pausePlay();
        }

    }

    @Subscribe
    public void whenHostPhotoComment(HostPhotoCommentEvent event) {
        // A null or empty URL is ignored; otherwise the image is scaled to fit within the screen
        // width and height.
        if (!TextUtils.isEmpty(event.coverUrl)) {
            Picasso.with(getContext()).load(event.coverUrl).centerInside().resize(SystemUtil.getScreenWidth(getActivity()), SystemUtil.getScreenHeight(getActivity())).into(mVideoView.getCoverView());
        }
    }

    @Override
    public void setEntry(Entry entry) {
        super.setEntry(entry);
        // This local shadows the field, so the lambda below reads the entry passed in. A non-Chat
        // entry throws ClassCastException here.
        Chat mChat = (Chat) entry;
        this.mChat = mChat;
        mVideoView.setItem(mChat);

        // Only the OrientPlayerUI configuration takes its title from the entry.
        if ("poollive".equals(AppConfiguration.get().APP) && mChat != null) {
            title = mChat.Title;
            if (mPlayerUI != null) {
                mPlayerUI.setTitle(title);
                if (mChat.SubType == 21) {
                    mPlayerUI.hideSeekBar();
                }
            }
        }
        if (getActivity() != null) {
            // Cover setup runs on the UI thread and is skipped when the fragment is detached.
            getActivity().runOnUiThread(() -> {
                // An entry counts as audio when it has the audio extra or its page URL contains
                // ".m4a". The cover shows the file image, or a generated face from the absolute
                // account ID, short name and colour at size 512.
                if (mChat != null && (mChat.hasExtraInfo("audio") || mChat.PageUrl.contains(".m4a"))) {
                    mVideoView.getCoverView().setScaleType(ImageView.ScaleType.FIT_CENTER);
                    if (!TextUtils.isEmpty(mChat.FileUrl)) {
                        Picasso.with(getContext()).load(mChat.FileUrl).centerInside().resize(SystemUtil.getScreenWidth(getActivity()), SystemUtil.getScreenHeight(getActivity())).into(mVideoView.getCoverView());
                    } else {
                        FaceLoader.load(getContext(), Math.abs(mChat.AccountID), Util.getShortName(mChat.m_FirstName, mChat.m_LastName), Util.getBackgroundColor(mChat.AccountID), 512, mVideoView.getCoverView());
                    }

                    // An integer preroll position leaves the cover's visibility unchanged here so
                    // the polling thread can reveal it later. For example, "3000" shows it once
                    // playback passes 2950 ms. A non-integer value, or no value at all, shows it
                    // at once.
                    if (mChat.hasExtraInfo("prerollpos")) {
                        String prerollpos = mChat.getExtraInfo("prerollpos");
                        if (Util.isInteger(prerollpos)) {
                            loopPreRollTime(Integer.parseInt(prerollpos));
                        } else {
                            mVideoView.getCoverView().setVisibility(View.VISIBLE);
                        }
                    } else {
                        mVideoView.getCoverView().setVisibility(View.VISIBLE);
                    }


                } else if (mChat != null) {
                    // Non-audio entries show a center-cropped face image at size 640, blurred with
                    // radius 30, behind the video.
                    mVideoView.getCoverView().setScaleType(ImageView.ScaleType.CENTER_CROP);
                    mVideoView.setCoverForBackground();
                    mVideoView.getCoverView().setVisibility(View.VISIBLE);


                    FaceLoader.load(getActivity(), mChat.AccountID, Util.getShortName(mChat.m_FirstName, mChat.m_LastName), Util.getBackgroundColor(mChat.AccountID), 640, (bitmap) -> {
                        mVideoView.getCoverView().setImageBitmap(ImageUtil.blurImage(bitmap, 30, false));
                    });
                }
            });
        }
    }

    private void loopPreRollTime(final int time) {

        // An exception in one poll is printed and polling continues.
        Thread thread = new Thread() {

            @Override
            public void run() {
                // Polls every 50 ms until the cover is shown or the fragment is no longer added,
                // so the thread ends with the fragment.
                while (isAdded()) {
                    try {
                        Thread.sleep(50);
                        // Fires one poll interval early. For example, with time = 5000 the cover
                        // shows once the position passes 4950 ms, and the polling stops.
                        if (mVideoView.getCurrentPosition() > time - 50) {
                            showCover();
                            break;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        thread.start();

    }

    private void showCover() {
        // Called from the polling thread, so the visibility change is posted to the view's UI
        // thread.
        mVideoView.post(() -> mVideoView.getCoverView().setVisibility(View.VISIBLE));

    }

    @Override
    public void enableController() {
        // Controller attach and detach are skipped in the OrientPlayerUI configuration, where
        // onConfigurationChanged manages the controller.
        if (!"poollive".equals(AppConfiguration.get().APP)) {
            mVideoView.setMediaController(mMediaController);
        }
    }

    @Override
    public void disableController() {
        if (!"poollive".equals(AppConfiguration.get().APP)) {
            mVideoView.setMediaController(null);
        }
    }

    @Override
    public void start() {
        if ((mChat.PageUrl.startsWith("rtsp") || mChat.PageUrl.startsWith("rtmp")) && SystemUtil.checkCpuArchInfo()) {
            mVideoView.setIjkPlayer();
        } else {
            mVideoView.setAndroidPlayer();
        }
        mVideoView.setStartPosition(startPosition);
        mVideoView.startPlay();
    }

    @Override
    public void stopPlayback() {
        // The position is saved before stopping so that onDestroy can post it with the entry ID.
        currentPosition = mVideoView.getCurrentPosition();

        mVideoView.stopPlayback();
    }

    @Override
    public void release(boolean cleartargetstate) {
        mVideoView.release(cleartargetstate);
    }

    @Override
    public int getCurrentPosition() {
        // Returns 0 before the view exists.
        if (mVideoView != null) {
            return mVideoView.getCurrentPosition();
        } else {
            return 0;
        }
    }
}
