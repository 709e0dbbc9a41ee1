/*
 * Plays a single URL passed in by the caller. onCreateView wraps the URL in a new Chat, filing it
 * as a picture in FileUrl or as a video in PageUrl, and bindData wires the close button and hands
 * off to configPlayer. configPlayer picks a picture, ExoPlayer-based or ijk-based child player,
 * adds it under R.id.fragment_player and sets a blurred backdrop. Player status events drive the
 * host callback and mTimer, and the host's start, pause and dispose calls reach the child player.
 */
package com.garmeren.android.fragments.autoplay;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garmeren.android.R;
import com.garmeren.android.common.player.DefaultExoplayerFragment;
import com.garmeren.android.common.player.IjkPlayerFragment;
import com.garmeren.android.common.player.PlayerFragment;
import com.garmeren.android.fragments.PicturePlayerFragment;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 播放视频或者展示图片
 */
public class SimplePlayFragment extends AbstractAutoplayFragment {
    /**
     * playUrl and isVideo live in fields and are also kept in the arguments. onCreateView
     * dereferences playUrl, so a null URL throws.
     */
    public static Fragment newInstance(String playUrl, boolean isVideo) {
        SimplePlayFragment fragment = new SimplePlayFragment();
        fragment.playUrl = playUrl;
        fragment.isVideo = isVideo;
        Bundle args = new Bundle();
        args.putString("playUrl", playUrl);
        args.putBoolean("isVideo", isVideo);
        fragment.setArguments(args);
        return fragment;
    }

    private View contentView;
    private ImageView ivClose;

    /**
     * mChat is built locally in onCreateView and never fetched, so only FileUrl or PageUrl is
     * filled in by this class.
     */
    private Chat mChat;

    private String playUrl;
    private boolean isVideo;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // newInstance always stores playUrl in the arguments, so after a system recreation this is
        // the only source of playUrl and isVideo.
        if (getArguments() != null && getArguments().containsKey("playUrl")) {
            playUrl = getArguments().getString("playUrl");
            isVideo = getArguments().getBoolean("isVideo");
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        contentView = inflater.inflate(R.layout.fragment_simpler_player, container, false);
        ivClose = (ImageView) contentView.findViewById(R.id.iv_close);
        mChat = new Chat();
        if (playUrl.endsWith("jpg") || playUrl.endsWith("png")
                || playUrl.endsWith("img") || playUrl.contains(".png")
                || playUrl.contains(".jpg") || !isVideo) {
            mChat.FileUrl = playUrl;
        } else {
            mChat.PageUrl = playUrl;
        }
        bindData();
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (playerFragment instanceof PicturePlayerFragment) {
            isReady = true;
        }
    }

    private void bindData() {
        // A PageUrl ending in "-.m3u8" with ModifyTime more than five minutes behind
        // currentTimeMillis becomes "-event.m3u8", for example ".../abc-.m3u8" to
        // ".../abc-event.m3u8".
        if (mChat != null && !TextUtils.isEmpty(mChat.PageUrl) && mChat.PageUrl.endsWith("-.m3u8") && System.currentTimeMillis() - mChat.ModifyTime > Constant.FIVE_MINUTES) {
            mChat.PageUrl = mChat.PageUrl.replaceAll("-.m3u8", "-event.m3u8");
        }

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing finishes the whole host activity, not only this fragment.
                getActivity().finish();
            }
        });
        configPlayer();
    }

    private PlayerFragment playerFragment;

    /**
     * Chooses the player from PageUrl. An empty PageUrl means a picture from FileUrl, a YouTube
     * link uses DefaultExoplayerFragment, and anything else uses IjkPlayerFragment.
     */
    private void configPlayer() {
        String url = mChat.PageUrl;
        if (TextUtils.isEmpty(url)) {
            playerFragment = PicturePlayerFragment.newInstance();
            url = mChat.FileUrl;
            playerFragment.setVideoPath(url);
        } else if (url.contains("://youtu.be/") || url.contains("youtube.com/watch?v=")) {
            url = mChat.PageUrl;
            // This player receives the URL at construction. The ijk player gets it only through
            // mChat in start().
            playerFragment = DefaultExoplayerFragment.newInstance(mChat.PageUrl);
        } else {
            if (SystemUtil.checkCpuArchInfo()) {
                IjkMediaPlayer.loadLibrariesOnce(null);
                IjkMediaPlayer.native_profileBegin("libijkplayer.so");
            }
            playerFragment = IjkPlayerFragment.newInstance();
            if (mChat.PageUrl.endsWith("-.m3u8") && System.currentTimeMillis() - mChat.ModifyTime > Constant.FIVE_MINUTES) {
                url = mChat.PageUrl.replaceAll("-.m3u8", "-event.m3u8");
            }
            // A timestamp query makes each play request a distinct URL, for example
            // ".../vod.m3u8?photoid=1234567".
            if (url.endsWith("vod.m3u8")) {
                url += "?photoid=" + System.currentTimeMillis();
            }
        }
        // The final URL is stored on mChat, which start() passes to setEntry.
        mChat.PageUrl = url;
        playerFragment.setOnStatusListener(new PlayerFragment.OnStatusListener() {
            @Override
            public void onViewed() {
            }

            @Override
            public void onCompletion() {
                if (mCallback != null) {
                    mCallback.onFinished();
                }
            }

            @Override
            public void onInitial() {
                if (mCallback != null) {
                    // isReady and the timer start only when a host callback is attached, which is
                    // what pause() checks.
                    isReady = true;
                    mCallback.onStarted();
                    mTimer.start();
                }
            }
        });
        // A plain commit works here because this runs synchronously from onCreateView, before the
        // fragment's state can be saved.
        getChildFragmentManager().beginTransaction().add(R.id.fragment_player, playerFragment).show(playerFragment).commit();

        // A FileUrl containing "sc" plus the chat ID is fetched signed at 300x300 and blurred.
        // Otherwise the blurred face image for AccountID, at 200dp, becomes the backdrop.
        if (!TextUtils.isEmpty(mChat.FileUrl) && mChat.FileUrl.contains("sc" + mChat.ID)) {
            Picasso.with(getActivity()).load(TransferMgr.signUrl(mChat.FileUrl)).resize(300, 300).into(new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    Bitmap mydrawable = ImageUtil.blurImage(bitmap, 70, false);
                    if (getActivity() != null) {
                        contentView.setBackground(new BitmapDrawable(getActivity().getResources(), mydrawable));
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    // When the image fails to load, the backdrop becomes opaque red.
                    contentView.setBackgroundColor(0xffff0000);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    if (placeHolderDrawable != null) {
                        contentView.setBackground(placeHolderDrawable);
                    }
                }
            });
        } else {
            FaceLoader.load(getContext(), Math.abs(mChat.AccountID), Util.getShortName(mChat.m_FirstName, mChat.m_LastName), Util.getBackgroundColor(Math.abs(mChat.AccountID)), Util.dip2px(getContext(), 200), new FaceLoader.FaceHandler() {
                @Override
                public void handleBitmap(Bitmap bitmap) {
                    Bitmap mydrawable = ImageUtil.blurImage(bitmap, 70, false);
                    if (getActivity() != null) {
                        contentView.setBackground(new BitmapDrawable(getActivity().getResources(), mydrawable));
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Playback is stopped before the player is released.
        playerFragment.stopPlayback();
        playerFragment.release(true);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void dispose() {
        playerFragment.stopPlayback();
        playerFragment.release(true);
    }

    @Override
    public void pause() {
        playerFragment.pause();
        // The timer is paused only once isReady is true, because it is started in onInitial.
        if (isReady) {
            mTimer.pause();
        }
    }

    @Override
    public void start() {
        // setEntry hands over mChat carrying the URL chosen in configPlayer, before playback
        // starts.
        playerFragment.setEntry(mChat);
        playerFragment.start();
    }
}
