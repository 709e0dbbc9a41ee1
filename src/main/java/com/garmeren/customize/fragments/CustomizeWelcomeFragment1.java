/*
 * A welcome screen that loops a bundled video behind a control layout run by DefaultWelcomeHelper.
 * onCreateView builds the view, the video widget and the helper. onViewCreated then gives the
 * widget its source and starts it, so it depends on the field set just before. The resume, pause
 * and destroy callbacks keep playback in step with the fragment's lifecycle.
 */
package com.garmeren.customize.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.fragments.helper.BaseWelcomeHelper;
import com.garmeren.android.fragments.helper.DefaultWelcomeHelper;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

public class CustomizeWelcomeFragment1 extends Fragment {

    private IjkVideoView mVideoView;
    private BaseWelcomeHelper mHelper;

    public static CustomizeWelcomeFragment1 newInstance() {
        CustomizeWelcomeFragment1 fragment = new CustomizeWelcomeFragment1();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customize_welcome_fragment1, container, false);

        mVideoView = view.findViewById(R.id.video_view);
        // This is set before onViewCreated assigns any video URI.
        mVideoView.setAndroidPlayer();

        mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                // Restarting on each completion makes the video loop until the fragment pauses or
                // is destroyed.
                mVideoView.start();
            }
        });

        // The helper gets the hosting activity and only the control sub-layout, and initView runs
        // once per created view.
        mHelper = new DefaultWelcomeHelper(getActivity(), view.findViewById(R.id.welcome_control_layout));
        mHelper.initView();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Uri uri = Uri.parse("android.resource://" + getContext().getPackageName() + "/raw/welcome");
        mVideoView.setVideoURI(uri);
        mVideoView.start();
    }

    @Override
    public void onResume() {
        super.onResume();

        // mVideoView is assigned only in onCreateView, so the null checks here and below skip the
        // player calls when that has not happened.
        if (mVideoView != null) {
            mVideoView.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // pause is issued only while the video is actually playing.
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.pause();
        }
    }

    @Override
    public void onDestroy() {

        // Playback is stopped and released whether the video is playing or paused.
        if (mVideoView != null) {
            mVideoView.stopPlayback();
            mVideoView.release(true);
        }

        super.onDestroy();
    }

}
