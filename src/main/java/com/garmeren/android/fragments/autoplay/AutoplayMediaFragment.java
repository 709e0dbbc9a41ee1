/*
 * Plays one autoplay entry. A type-11 entry first has its referenced chat fetched, and the entry
 * itself is the fallback; then the author, title, viewer count and a live or replay badge are
 * bound. The player is chosen by URL: a picture player when there is no PageUrl, the default
 * player for YouTube links and the Ijk player for anything else. The player is added as a child
 * fragment, and its status listener reports start and finish through mCallback and starts mTimer.
 * A blurred cover image or the author's face becomes the background. mItem is the entry as given
 * and mChat is what is shown and played.
 */
package com.garmeren.android.fragments.autoplay;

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
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.player.DefaultPlayerFragment;
import com.garmeren.android.common.player.IjkPlayerFragment;
import com.garmeren.android.common.player.PlayerFragment;
import com.garmeren.android.fragments.PicturePlayerFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.nag.NagDao;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.List;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class AutoplayMediaFragment extends AbstractAutoplayFragment {

    /**
     * Entry as passed to newInstance, restored from JSON arguments after recreation.
     */
    private Chat mItem;
    /**
     * Chat actually shown and played: the fetched referenced chat for type 11 when the fetch
     * succeeds, otherwise mItem.
     */
    private Chat mChat;
    private View contentView;
    private TextView actionTextView;
    private TextView viewerCountView;
    private TextView titleView;
    private TextView usernameView;
    private TextView timeView;
    private ImageView userHeadView;
    private ImageView viewerCountIcon;
    private View actionBtn;
    private View enterBtn;
    /**
     * Null until configPlayer runs; start and onDestroy check it.
     */
    private PlayerFragment playerFragment;
    private Long mNagId;
    /**
     * Set when start comes before a type-11 entry is bound, so that binding starts it.
     */
    private boolean startWhenBound;

    public AutoplayMediaFragment() {
    }

    /**
     * Fields are set and also put in arguments (mItem as JSON), so a system-recreated fragment
     * gets mItem and mNagId back.
     */
    public static AutoplayMediaFragment newInstance(Long nagId, Chat entry) {
        AutoplayMediaFragment playerFragment = new AutoplayMediaFragment();
        playerFragment.mItem = entry;
        playerFragment.mNagId = nagId;
        Bundle args = new Bundle();
        args.putSerializable("mNagId", nagId);
        args.putString("mItem", new Gson().toJson(entry));
        playerFragment.setArguments(args);
        return playerFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // As in newInstance, mItem is parsed only when it is null, which is the recreated
            // case.
            mNagId = (Long) args.getSerializable("mNagId");
            if (mItem == null)
                mItem = new Gson().fromJson(args.getString("mItem"), Chat.class);
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_autoplay_media, container, false);
        actionTextView = (TextView) contentView.findViewById(R.id.action_text_view);
        viewerCountView = (TextView) contentView.findViewById(R.id.viewer_count_view);
        titleView = (TextView) contentView.findViewById(R.id.title_view);
        usernameView = (TextView) contentView.findViewById(R.id.username_view);
        timeView = (TextView) contentView.findViewById(R.id.time_view);
        userHeadView = (ImageView) contentView.findViewById(R.id.head_icon_view);
        viewerCountIcon = (ImageView) contentView.findViewById(R.id.viewer_count_icon);
        actionBtn = contentView.findViewById(R.id.action_layout);
        enterBtn = contentView.findViewById(R.id.enter_btn);
        // Type-11 entries point to another chat by ReferenceID, which is fetched asynchronously.
        // Binding waits for the response.
        if (mItem != null && mItem.Type == 11) {
            ChatProxy.getInstance().getChat(mItem.ReferenceID, new ChatCallback() {
                @Override
                public void callback(Chat chat, List<Comment> list) {
                    // Only ret equal to 1 with a non-null chat counts as success. Any other result
                    // falls back to mItem, so bindData still gets a chat.
                    if (ret == 1 && chat != null) {
                        mChat = chat;
                    } else {
                        mChat = mItem;
                    }
                    // The response can arrive after the fragment has left its activity. In that
                    // case nothing is bound and no player is created.
                    if (null != getActivity())
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Guards against the fragment being detached between posting and
                                // running the Runnable.
                                if (!isAdded()) return;
                                bindData();
                                // Replays a start call that came in while the fetch was pending.
                                if (startWhenBound)
                                    start();
                            }
                        });
                }
            });
        } else {
            // Entries that are not type 11 are bound synchronously, so the player exists before
            // onViewCreated.
            mChat = mItem;
            bindData();
        }
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only a synchronously bound picture entry is marked ready here; other players become
        // ready through onInitial.
        if (playerFragment instanceof PicturePlayerFragment) {
            isReady = true;
        }
    }

    private void bindData() {
        if(null != mChat) {
            // a live playlist older than five minutes is played from its event playlist
            if (!TextUtils.isEmpty(mChat.PageUrl) && mChat.PageUrl.endsWith("-.m3u8") && System.currentTimeMillis() - mChat.ModifyTime > Constant.FIVE_MINUTES) {
                // For example, "abc-.m3u8" last modified six minutes ago becomes "abc-event.m3u8".
                mChat.PageUrl = mChat.PageUrl.replaceAll("-.m3u8", "-event.m3u8");
            }
        }
        // No PageUrl means a picture entry, which gets the blue replay badge.
        if (mChat != null && TextUtils.isEmpty(mChat.PageUrl)) {
            viewerCountView.setTextColor(getResources().getColor(R.color.pink_2_blue));
            viewerCountIcon.setColorFilter(getResources().getColor(R.color.pink_2_blue));
            actionBtn.setBackgroundResource(R.drawable.rounder_dark_pink);
            actionTextView.setText(R.string.broadcast_state_replay);
        } else if (mChat != null && (mChat.PageUrl.endsWith("-.m3u8") || mChat.PageUrl.startsWith("rtsp://") || mChat.PageUrl.startsWith("rtmp://"))) {
            viewerCountView.setTextColor(getResources().getColor(R.color.pink_2_red));
            viewerCountIcon.setColorFilter(getResources().getColor(R.color.pink_2_red));
            actionBtn.setBackgroundResource(R.drawable.rounder_dark_red);
            actionTextView.setText(R.string.broadcast_state_living);
        } else {
            viewerCountView.setTextColor(getResources().getColor(R.color.pink_2_blue));
            viewerCountIcon.setColorFilter(getResources().getColor(R.color.pink_2_blue));
            actionBtn.setBackgroundResource(R.drawable.rounder_dark_pink);
            actionTextView.setText(R.string.broadcast_state_replay);
        }

        // From here on mChat is dereferenced without a null check.
        viewerCountView.setText(mChat.ViewerCount + "");
        usernameView.setText(mChat.getAccountName());
        titleView.setText(mChat.Title);
        // Renders as "(" plus the relative time plus the "ago" string plus ")".
        timeView.setText("(" + DateUtil.getDateTimeAgo(getContext(), mChat.ModifyTime) + getResources().getString(R.string.ago) + ")");
        // The avatar is keyed by the absolute AccountID, with initials and a background colour
        // derived from the names and that ID, and sized to the view's width.
        FaceLoader.load(userHeadView.getContext(), Long.valueOf(Math.abs(mChat.AccountID)), Util.getShortName(mChat.m_FirstName, mChat.m_LastName), Util.getBackgroundColor(Math.abs(mChat.AccountID)), userHeadView.getLayoutParams().width, userHeadView);
        userHeadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityHelper.goProfile(getContext(), mChat.AccountID);
            }
        });
        enterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the referenced channel when ReferenceID is non-zero, taking its absolute
                // value; for example, -42 opens channel 42. Otherwise it opens the chat's own ID.
                Long channelID = mChat.ReferenceID != 0 ? Math.abs(mChat.ReferenceID) : mChat.ID;
                HLSPlayerActivity.play(getContext(), null, channelID, null, null, null);
            }
        });
        configPlayer();
    }

    private void configPlayer() {
        String pageUrl = mChat.PageUrl;
        // With no stream URL, the picture player is given FileUrl as its source.
        if (TextUtils.isEmpty(pageUrl)) {
            playerFragment = PicturePlayerFragment.newInstance();
            pageUrl = mChat.FileUrl;
        } else {
            if (pageUrl.contains("://youtu.be/") || pageUrl.contains("youtube.com/watch?v=")) {
                playerFragment = DefaultPlayerFragment.newInstance();
            } else {
                // The native Ijk libraries are loaded only when the CPU architecture check passes;
                // the Ijk fragment is created either way.
                if (SystemUtil.checkCpuArchInfo()) {
                    IjkMediaPlayer.loadLibrariesOnce(null);
                    IjkMediaPlayer.native_profileBegin("libijkplayer.so");
                }
                playerFragment = IjkPlayerFragment.newInstance();
                if (mChat.PageUrl.endsWith("-.m3u8") && System.currentTimeMillis() - mChat.ModifyTime > Constant.FIVE_MINUTES) {
                    pageUrl = mChat.PageUrl.replaceAll("-.m3u8", "-event.m3u8");
                }
                if (pageUrl.endsWith("vod.m3u8")) {
                    // Appends the current time in milliseconds as a query parameter, so each vod
                    // playlist request has a distinct URL.
                    pageUrl = pageUrl + "?photoid=" + System.currentTimeMillis();
                }
            }
        }
        // The resolved source is written back because start hands mChat to the player through
        // setEntry.
        mChat.PageUrl = pageUrl;
        playerFragment.setOnStatusListener(new PlayerFragment.OnStatusListener() {
            @Override
            public void onInitial() {
                // Without a host callback, onInitial neither marks the fragment ready nor starts
                // the timer.
                if (mCallback != null) {
                    isReady = true;
                    mCallback.onStarted();
                    mTimer.start();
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
        // commitAllowingStateLoss lets the add go through even when bindData runs from the async
        // fetch after state has been saved, where commit would throw.
        getChildFragmentManager().beginTransaction().add(R.id.fragment_player, playerFragment).show(playerFragment).commitAllowingStateLoss();
        // The blurred background comes from FileUrl only when that URL contains "sc" followed by
        // the chat ID; for example, ID 57 needs "sc57". Otherwise it is made from the author's
        // face.
        if (TextUtils.isEmpty(mChat.FileUrl) || !mChat.FileUrl.contains("sc" + mChat.ID)) {
            FaceLoader.load(getContext(), Long.valueOf(Math.abs(mChat.AccountID)), Util.getShortName(mChat.m_FirstName, mChat.m_LastName), Util.getBackgroundColor(Math.abs(mChat.AccountID)), Util.dip2px(getContext(), 200), new FaceLoader.FaceHandler() {
                @Override
                public void handleBitmap(Bitmap faceBitmap) {
                    Bitmap blurBitmap = ImageUtil.blurImage(faceBitmap, 70, false);
                    // The bitmap arrives later, so a fragment that has left its activity gets no
                    // background.
                    if (getActivity() != null)
                        contentView.setBackground(new BitmapDrawable(getActivity().getResources(), blurBitmap));
                }
            });
        } else {
            // The signed FileUrl is loaded at 300 by 300 pixels before it is blurred.
            Picasso.with(getActivity()).load(TransferMgr.signUrl(mChat.FileUrl)).resize(300, 300).into(new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    Bitmap blurBitmap = ImageUtil.blurImage(bitmap, 70, false);
                    if (getActivity() != null)
                        contentView.setBackground(new BitmapDrawable(getActivity().getResources(), blurBitmap));
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    // A failed cover load leaves a plain red background.
                    contentView.setBackgroundColor(Color.RED);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    if (placeHolderDrawable != null) {
                        contentView.setBackground(placeHolderDrawable);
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

    /**
     * playerFragment is assigned only in configPlayer. If that never ran, as when a type-11 fetch
     * has not returned, there is nothing to release.
     */
    @Override
    public void onDestroy() {
        if (playerFragment != null) {
            playerFragment.stopPlayback();
            playerFragment.release(true);
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before bindData has run, playerFragment and mChat are null, so the start waits for it.
     */
    @Override
    public void start() {
        if (playerFragment == null) {
            startWhenBound = true;
            return;
        }
        // the player's view must exist before it is given the entry
        getChildFragmentManager().executePendingTransactions();
        playerFragment.setEntry(mChat);
        playerFragment.start();
        // Only positive nag ids remove the cached item, keyed by the original entry's ID rather
        // than the fetched chat's.
        if (mNagId > 0) {
            NagDao.removeCacheItem(getContext(), mNagId, mItem.ID);
        }
    }

    @Override
    public void pause() {
        // Clears any deferred start, so a fetch that returns after a pause does not begin
        // playback.
        startWhenBound = false;
        if (playerFragment != null)
            playerFragment.pause();
        // The timer is paused only once ready, since it is started together with isReady in
        // onInitial.
        if (isReady) {
            mTimer.pause();
        }
    }

    @Override
    public void dispose() {
        // Releases the player with the same steps as onDestroy while leaving the fragment
        // attached.
        if (playerFragment != null) {
            playerFragment.stopPlayback();
            playerFragment.release(true);
        }
    }
}
