/*
 * Plays a Chat's stream in an ItemVideoView and reports player state through the inherited
 * statusListener. setEntry must run after onCreateView, because it needs mVideoView; it stores the
 * Chat, shows a blurred avatar as cover, and until it runs onResume and resume start nothing.
 * stopPlayback saves the position into the inherited currentPosition, and onDestroy posts it with
 * the chat ID as a PlayerSeekToEvent. In an AutoPlayActivity, taps on the player post a
 * FullScreenEvent.
 */
package com.garmeren.android.common.player;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.events.PlayerSeekToEvent;
import com.garmeren.android.events.autoplay.FullScreenEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.ItemVideoView;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.AndroidMediaController;

public class DefaultPlayerFragment extends PlayerFragment {

    private static final String TAG = "DefaultPlayerFragment";
    private ItemVideoView mVideoView;
    /**
     * Set only by setEntry; playback start is gated on it being non-null.
     */
    private Chat mChat;
    private AndroidMediaController mMediaController;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_default_player, container, false);
        // Built once per view and attached or detached by enableController and disableController.
        mMediaController = new AndroidMediaController(getActivity(), getActivity());
        mVideoView = (ItemVideoView) v.findViewById(R.id.video_view);
        mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                String str = "Unknown";
                // 200: not valid for progressive playback
                if (what == 200)
                    str = "Invalid progressive playback";
                try{
                    // Snackbar.make throws when it finds no suitable parent view, so the failure
                    // is caught here instead of escaping the error callback.
                    Snackbar.make(mVideoView, str, Snackbar.LENGTH_LONG).show();
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Returning true marks the error as handled by this listener.
                return true;
            }
        });
        mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(IMediaPlayer mp) {
                // Prepared and completion events reach the owner only if a statusListener is set.
                if (statusListener != null) {
                    statusListener.onCompletion();
                }
            }
        });
        mVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                if (statusListener != null) {
                    statusListener.onInitial();
                }
            }
        });
        if (getActivity() instanceof AutoPlayActivity) {
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getBus().post(new FullScreenEvent());
                }
            };
            // Only the children present now get the listener; child views added later get none.
            for (int i = 0; i < mVideoView.getChildCount(); i++) {
                mVideoView.getChildAt(i).setOnClickListener(onClickListener);
            }
        }

        configOrient(mVideoView, getActivity().getResources().getConfiguration(), "poollive");
        return v;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        configOrient(mVideoView, newConfig, "poollive");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a Chat there is nothing to play yet.
        if (mVideoView != null && mChat != null) {
            mVideoView.startPlay();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing only while playing avoids pausing a player that is stopped or not yet started.
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.pausePlay();
        }
    }

    @Override
    public void onDestroy() {
        // currentPosition is assigned in this class only by stopPlayback, so the posted value is
        // the one saved at the last stop.
        if (mChat != null && mVideoView != null)
            EventBus.getBus().post(new PlayerSeekToEvent(mChat.ID, currentPosition));
        super.onDestroy();
    }

    public void resume() {
        // Same gate as onResume, for callers that resume without a lifecycle event.
        if (mVideoView != null && mChat != null)
            mVideoView.startPlay();
    }

    @Override
    public void pause() {
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.pausePlay();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (statusListener != null) {
            statusListener.onInitial();
            statusListener.onViewed();
        }
    }

    @Override
    public void enableController() {
        mVideoView.setMediaController(mMediaController);
    }

    @Override
    public void disableController() {
        mVideoView.setMediaController(null);
    }

    @Override
    public void start() {
        // startPosition is inherited and applied before the play call so playback begins there.
        mVideoView.setStartPosition(startPosition);
        mVideoView.startPlay();
        // 0x00000000 is fully transparent ARGB, clearing the background behind the video.
        mVideoView.setBackgroundColor(0x00000000);
    }

    @Override
    public void stopPlayback() {
        // Read before stopPlayback so the position is kept for onDestroy's seek event.
        currentPosition = mVideoView.getCurrentPosition();
        mVideoView.stopPlayback();
    }

    @Override
    public void release(boolean isCleanUp) {
    }

    public void setEntry(Entry entry) {
        super.setEntry(entry);
        // Entries must be Chat instances; any other Entry fails this cast.
        mChat = (Chat) entry;
        mVideoView.setItem(mChat);
        // The cover work is posted to the UI thread, and skipped when the fragment is not
        // attached.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mVideoView.getCoverView().setScaleType(ImageView.ScaleType.CENTER_CROP);
                    mVideoView.setCoverForBackground();
                    mVideoView.getCoverView().setVisibility(View.VISIBLE);
                    FaceLoader.load(getActivity(), mChat.AccountID, Util.getShortName(mChat.m_FirstName, mChat.m_LastName), Util.getBackgroundColor(mChat.AccountID), 640, new FaceLoader.FaceHandler() {
                        @Override
                        public void handleBitmap(Bitmap bm) {
                            Bitmap blurredBitmap = ImageUtil.blurImage(bm, 30, false);
                            mVideoView.getCoverView().setImageBitmap(blurredBitmap);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void setVideoPath(String path) {
        // Writes into the stored Chat, so setEntry must have been called first.
        mChat.PageUrl = path;
    }

    @Override
    public int getCurrentPosition() {
        // Returns 0 until onCreateView has created the view.
        if (mVideoView != null)
            return mVideoView.getCurrentPosition();
        return 0;
    }

    @Override
    public void setTitle(String title) {

    }

    public static PlayerFragment newInstance() {
        PlayerFragment frag = new DefaultPlayerFragment();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }
}
