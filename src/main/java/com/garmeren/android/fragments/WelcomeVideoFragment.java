/*
 * Shows the welcome screen with a bundled raw video playing behind the default welcome controls.
 * The video restarts when it completes and on onResume, pauses in onPause if it is playing, and is
 * stopped and released in onDestroy. DefaultWelcomeHelper builds the controls inside
 * welcome_control_layout.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.fragments.helper.BaseWelcomeHelper;
import com.garmeren.android.fragments.helper.DefaultWelcomeHelper;
import com.garmeren.android.utils.SystemUtil;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

public class WelcomeVideoFragment extends Fragment {
    private Activity mActivity;
    private BaseWelcomeHelper mHelper;
    private IjkVideoView mVideoView;

    public static WelcomeVideoFragment newInstance() {
        WelcomeVideoFragment fragment = new WelcomeVideoFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mActivity = this.getActivity();

        // 隐藏系统状态栏
        SystemUtil.hideSystemStatusBar(mActivity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            // onAttach runs before onCreate, so mActivity is available from the context this
            // early; onCreate then sets it again from getActivity.
            this.mActivity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_customize_welcome_fragment1, container, false);

        mVideoView = mView.findViewById(R.id.video_view);
        mVideoView.setAndroidPlayer();
        // Starting again on completion makes the video loop.
        mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer player) {
                mVideoView.start();
            }
        });

        mHelper = new DefaultWelcomeHelper((FragmentActivity) mActivity, mView.findViewById(R.id.welcome_control_layout));
        mHelper.initView();

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The android.resource URI names raw resource welcome0 in this app's package by type and
        // name; it is set here because mVideoView is only found in onCreateView.
        mVideoView.setVideoURI(Uri.parse("android.resource://" + getContext().getPackageName() + "/raw/welcome0"));
        mVideoView.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes playback that onPause paused when the fragment returns to the foreground.
        if (null != mVideoView) {
            mVideoView.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (null != mVideoView && mVideoView.isPlaying()) {
            mVideoView.pause();
        }
    }

    @Override
    public void onDestroy() {
        // Release happens whether the video is playing or was paused in onPause.
        if (null != mVideoView) {
            mVideoView.stopPlayback();
            mVideoView.release(true);
        }
        super.onDestroy();
    }
}
