/*
 * Shows one Chat item in an autoplay feed: a title, an avatar that opens the poster's profile, a
 * blurred background and a child PlayerFragment chosen from the item's URLs. The factories keep
 * the item as JSON in the arguments so onCreate can rebuild it with Gson after recreation.
 * onCreateView binds the item, which picks the player and adds it as a child fragment; start,
 * pause and dispose from the autoplay host are then passed on to that player. Player status
 * callbacks set isReady and report start and finish through mCallback.
 */
package com.garmeren.module.livegram.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.player.DefaultPlayerFragment;
import com.garmeren.android.common.player.PlayerFragment;
import com.garmeren.android.fragments.PicturePlayerFragment;
import com.garmeren.android.fragments.autoplay.AbstractAutoplayFragment;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class MediaLiveGramFragment extends AbstractAutoplayFragment {

    private Chat mChat;
    private Chat mItem;
    private TextView titleView;
    private TextView usernameView;
    private ImageView userHeadView;
    private TextView likeNum;
    private ImageView imageLike;
    private View contentView;
    private PlayerFragment playerFragment;


    /**
     * Sets the item directly so onCreate skips parsing, and also stores it as JSON so a recreated
     * fragment can rebuild it.
     */
    public static MediaLiveGramFragment newInstance(Long channelAID, Chat item) {
        MediaLiveGramFragment fragment = new MediaLiveGramFragment();
        fragment.mItem = item;
        Bundle args = new Bundle();
        args.putString("mItem", new Gson().toJson(item));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Parses the JSON once here and keeps the same string in the arguments for recreation.
     */
    public static MediaLiveGramFragment newInstance(String itemStr) {
        MediaLiveGramFragment fragment = new MediaLiveGramFragment();
        fragment.mItem = new Gson().fromJson(itemStr, Chat.class);
        Bundle args = new Bundle();
        args.putString("mItem", itemStr);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Parses only when no factory set the item, which is the case after the system
            // recreates the fragment.
            if (mItem == null)
                mItem = new Gson().fromJson(args.getString("mItem"), Chat.class);
        }
        setHasOptionsMenu(false);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_livegram_media, container, false);
        titleView = (TextView) contentView.findViewById(R.id.title_view);
        usernameView = (TextView) contentView.findViewById(R.id.username_view);
        userHeadView = (ImageView) contentView.findViewById(R.id.head_icon_view);
        imageLike = (ImageView)contentView.findViewById(R.id.image_like);
        likeNum = (TextView)contentView.findViewById(R.id.tv_like_num);
        // Items of Type 11 are never bound, so playerFragment stays null for them.
        if(mItem== null || mItem.Type != 11){
            mChat = mItem;
            bindData();
        }

        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A picture player counts as ready as soon as the view exists, without waiting for
        // onInitial.
        if(playerFragment instanceof PicturePlayerFragment){
            isReady = true;
        }
    }

    private void bindData() {
        // Stale live streams switch to their event playlist: "abc-.m3u8" becomes "abc-event.m3u8"
        // when ModifyTime is older than FIVE_MINUTES.
        if (mChat != null && !TextUtils.isEmpty(mChat.PageUrl) && mChat.PageUrl.endsWith("-.m3u8") && System.currentTimeMillis() - mChat.ModifyTime > Constant.FIVE_MINUTES) {
            mChat.PageUrl = mChat.PageUrl.replaceAll("-.m3u8", "-event.m3u8");
        }


        if (mChat != null && TextUtils.isEmpty(mChat.PageUrl) || (mChat != null && (!mChat.PageUrl.endsWith("-.m3u8") && !mChat.PageUrl.startsWith("rtsp://") && !mChat.PageUrl.startsWith("rtmp://")))) {
        }
        titleView.setText(mChat.Title);
        // The avatar is sized to the head view's layout width and keyed by the absolute AccountID.
        FaceLoader.load(userHeadView.getContext(), Math.abs(mChat.AccountID), Util.getShortName(mChat.m_FirstName, mChat.m_LastName), Util.getBackgroundColor(Math.abs(mChat.AccountID)), userHeadView.getLayoutParams().width, userHeadView);
        userHeadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.goProfile(getContext(),mChat.AccountID);
            }
        });
        configPlayer();
    }

    private void configPlayer() {
        // An empty PageUrl selects the picture player and shows FileUrl; YouTube links select the
        // default player; anything else selects the IJK fragment.
        String playUrl = mChat.PageUrl;
        if (TextUtils.isEmpty(mChat.PageUrl)) {
            playerFragment = PicturePlayerFragment.newInstance();
            playUrl = mChat.FileUrl;
        } else if (mChat.PageUrl.contains("://youtu.be/") || mChat.PageUrl.contains("youtube.com/watch?v=")) {
            playerFragment = DefaultPlayerFragment.newInstance();
        } else {
            // The native IJK libraries are loaded only when the CPU check passes, matching the
            // check LiveGramIjkPlayerFragment.start uses to pick its backend.
            if (SystemUtil.checkCpuArchInfo()) {
                IjkMediaPlayer.loadLibrariesOnce(null);
                IjkMediaPlayer.native_profileBegin("libijkplayer.so");
            }
            playerFragment = LiveGramIjkPlayerFragment.newInstance();
            // Repeats bindData's rewrite; after bindData has run, the URL no longer ends with
            // "-.m3u8", so this leaves it unchanged.
            if (mChat != null && mChat.PageUrl.endsWith("-.m3u8") && System.currentTimeMillis() - mChat.ModifyTime > Constant.FIVE_MINUTES) {
                playUrl = mChat.PageUrl.replaceAll("-.m3u8", "-event.m3u8");
            }
            // Adds the current time as a query so a VOD playlist is fetched again: ".../vod.m3u8"
            // becomes ".../vod.m3u8?photoid=" plus the timestamp.
            if (playUrl.endsWith("vod.m3u8")) {
                playUrl += "?photoid=" + System.currentTimeMillis();
            }
        }
        // Writes the chosen URL back into the chat, because the player reads it from the entry
        // passed in start; for pictures PageUrl becomes the FileUrl.
        mChat.PageUrl = playUrl;
        playerFragment.setOnStatusListener(new PlayerFragment.OnStatusListener() {
            @Override
            public void onInitial() {
                // isReady is set only when a callback is attached, so without mCallback the item
                // never reports ready.
                if (mCallback != null) {
                    isReady = true;
                    mCallback.onStarted();
                }
            }

            @Override
            public void onViewed() {

            }

            @Override
            public void onCompletion() {
                if (mCallback != null) {
                    mCallback.onFinished();
                }
            }
        });
        // The commit runs later, so the child player has its view only after this transaction
        // executes; start, which calls setEntry, must come after that.
        getChildFragmentManager().beginTransaction().add(R.id.fragment_player, playerFragment).show(playerFragment).commit();
        // A FileUrl containing "sc" plus the chat ID, such as "sc42" for ID 42, is loaded as a
        // signed 300 × 300 image and blurred with radius 70; otherwise the poster's face is
        // blurred instead.
        if (!TextUtils.isEmpty(mChat.FileUrl) && mChat.FileUrl.contains("sc" + mChat.ID)) {
            Picasso.with(getActivity()).load(TransferMgr.signUrl(mChat.FileUrl)).resize(300, 300).into(new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    Bitmap newBitmap = ImageUtil.blurImage(bitmap, 70, false);
                    // The image may arrive after the fragment is detached, so the background is
                    // set only while an activity is attached.
                    if (getActivity() != null) {
                        contentView.setBackground(new BitmapDrawable(getActivity().getResources(), newBitmap));
                    }
                }
                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    contentView.setBackgroundColor(Color.RED);
                }
                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    if(placeHolderDrawable!=null)
                        contentView.setBackground(placeHolderDrawable);
                }
            });
        } else {
            FaceLoader.load(getContext(), Math.abs(mChat.AccountID), Util.getShortName(mChat.m_FirstName, mChat.m_LastName), Util.getBackgroundColor(Math.abs(mChat.AccountID)), Util.dip2px(getContext(), 200), new FaceLoader.FaceHandler() {
                @Override
                public void handleBitmap(Bitmap originBitmap) {
                    Bitmap newBitmap = ImageUtil.blurImage(originBitmap, 70, false);
                    if (getActivity() != null) {
                        contentView.setBackground(new BitmapDrawable(getActivity().getResources(), newBitmap));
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
        // playerFragment is null for unbound items, such as Type 11.
        if (playerFragment != null) {
            // Playback is stopped before release so the IJK player records its position first.
            playerFragment.stopPlayback();
            playerFragment.release(true);
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void pause() {
        if (playerFragment == null) {
            return;
        }
        playerFragment.pause();
    }

    @Override
    public void start() {
        if (playerFragment == null) {
            return;
        }
        // Binds the entry on every start so the player picks its backend from the current PageUrl.
        playerFragment.setEntry(mChat);
        playerFragment.start();
    }

    @Override
    public void dispose() {
        if (playerFragment == null) {
            return;
        }
        // Same stop-and-release pair as onDestroy, for the host to free the player early.
        playerFragment.stopPlayback();
        playerFragment.release(true);
    }
}
