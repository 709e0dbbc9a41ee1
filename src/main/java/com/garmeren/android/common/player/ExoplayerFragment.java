/*
 * Plays a Chat through a PlayerManager bound to a SimpleExoPlayerView, choosing the source in
 * setEntry. A PageUrl containing ".mpd" is passed straight to the player; any other URL is treated
 * as a page whose HTML holds the video link, fetched on a background thread and handed back to the
 * UI thread. onPause and pause reset the player, and most PlayerFragment controls here are empty.
 * setEntry must follow onCreateView, since it uses player and mVideoView.
 */
package com.garmeren.android.common.player;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.events.PlayerSeekToEvent;
import com.garmeren.android.events.autoplay.FullScreenEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.plugin.facebook.broadcaster.HtmlParseUtils;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

import java.net.URLDecoder;

public class ExoplayerFragment extends PlayerFragment {

    private static final String TAG = "ExoplayerFragment";
    private SimpleExoPlayerView mVideoView;
    private PlayerManager player;
    private Chat mChat;
    private WebView mWebView;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_exoplayer, container, false);
        // Created with the view, so player is null until onCreateView runs.
        player = new PlayerManager(getActivity());
        mVideoView = (SimpleExoPlayerView) v.findViewById(R.id.video_view);
        if (getActivity() instanceof AutoPlayActivity) {
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getBus().post(new FullScreenEvent());
                }
            };
            // Only children present now get the listener.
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
    }

    @Override
    public void onPause() {
        super.onPause();
        // mVideoView is set in the same onCreateView as player, so a non-null view means player
        // exists too.
        if (mVideoView != null) {
            player.reset();
        }
    }

    @Override
    public void onDestroy() {
        // currentPosition is never assigned in this class, so the posted value is whatever the
        // base class holds.
        if (mChat != null && mVideoView != null)
            EventBus.getBus().post(new PlayerSeekToEvent(mChat.ID, currentPosition));
        super.onDestroy();
    }

    public void pause() {
        if (mVideoView != null) {
            player.reset();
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

    public void setEntry(Entry entry) {
        super.setEntry(entry);
        mChat = (Chat) entry;
        // Entries must be Chat instances with a non-null PageUrl; ".mpd" is the DASH manifest
        // extension and takes the live path.
        if (mChat.PageUrl.contains(".mpd")) {
            enterLive();
        } else {
            initUrl();
        }
    }

    private void enterLive() {
        player.init(getActivity(), mVideoView, mChat.PageUrl);
    }

    // extracts the replay video url from the page html and plays it
    private void initUrl() {
        new Thread() {
            public void run() {
                try {
                    String html = HtmlParseUtils.getHtml(mChat.PageUrl);
                    int beginIndex = html.indexOf("/video_redirect");
                    // Adding 5, the length of "=FH-R", keeps the marker in the cut.
                    int endIndex = html.indexOf("=FH-R") + 5;
                    html = html.substring(beginIndex, endIndex);
                    beginIndex = html.indexOf("https");
                    endIndex = html.length();
                    String url = html.substring(beginIndex, endIndex);
                    url = URLDecoder.decode(url, "UTF-8");
                    final String replayUrl = url;
                    // player.init is moved back to the UI thread; if the fragment is detached by
                    // now, getActivity() is null and the exception is caught below, so nothing
                    // plays.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            player.init(getActivity(), mVideoView, replayUrl);
                        }
                    });
                } catch (Exception e) {
                    // Any failure, such as a marker missing from the HTML making substring throw,
                    // ends the attempt with only a stack trace.
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    public void stopPlayback() {

    }

    @Override
    public void setTitle(String title) {

    }

    @Override
    public void start() {

    }

    @Override
    public void enableController() {

    }

    @Override
    public void disableController() {

    }

    @Override
    public void release(boolean isCleanUp) {

    }

    @Override
    public void setVideoPath(String path) {
        // Writes into the stored Chat, so setEntry must have been called first.
        mChat.PageUrl = path;
    }

    @Override
    public int getCurrentPosition() {
        // The player's long position is narrowed to int.
        if (player != null)
            return (int) player.currentPosition();
        return 0;
    }

    @Override
    public void resume() {

    }

    public static PlayerFragment newInstance() {
        PlayerFragment frag = new ExoplayerFragment();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }
}
