/*
 * Shows one moments post inside an autoplay sequence. It picks a player child fragment from the
 * post's URLs, fills in the author, address, text and like and share counts, and sets a blurred
 * image as the backdrop. For type 11 items it first fetches the referenced chat asynchronously and
 * falls back to the item itself, binding only after the reply arrives; other types bind during
 * onCreateView. Player status events drive the host callback and mTimer: onInitial marks the
 * fragment ready and starts the timer, and onCompletion reports the finish. The host then drives
 * start, pause and dispose, and start hands mChat to the player and drops the item from the nag
 * cache.
 */
package com.garmeren.android.fragments.autoplay;

import android.content.Intent;
import android.graphics.Bitmap;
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
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.common.player.DefaultPlayerFragment;
import com.garmeren.android.common.player.PlayerFragment;
import com.garmeren.android.fragments.PicturePlayerFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.nag.NagDao;
import com.garmeren.module.livegram.fragment.LiveGramIjkPlayerFragment;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.List;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 朋友圈播放视频或者展示图片
 */
public class MomentsPlayMediaFragment extends AbstractAutoplayFragment {
    /**
     * The nag id and item are stored on fields and also put in arguments (the item as JSON), so a
     * system-recreated fragment gets them back. start() unboxes mNagId, so a null id throws there.
     */
    public static MomentsPlayMediaFragment newInstance(Long nagId, Chat item) {
        MomentsPlayMediaFragment fragment = new MomentsPlayMediaFragment();
        fragment.mItem = item;
        fragment.mNagId = nagId;
        Bundle args = new Bundle();
        args.putSerializable("mNagId", nagId);
        args.putString("mItem", new Gson().toJson(item));
        fragment.setArguments(args);
        return fragment;
    }

    private View contentView;
    private ImageView headIconView;
    private TextView title;
    private TextView userName;
    private TextView message;
    private ImageView image_like;
    private TextView tv_like_num;
    private ImageView image_comments;
    private TextView tv_comments_num;
    private ImageView image_share;
    private TextView tv_share_num;
    private TextView originalResources;

    /**
     * mItem is the item as passed in. mChat is what the screen shows and plays: for type 11 it is
     * the chat named by mItem.ReferenceID when that fetch succeeds, otherwise mItem itself.
     */
    private Chat mItem;
    private Chat mChat;
    private Long mNagId;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle args = getArguments();
        if (args != null) {
            // mNagId is always read back from the arguments. mItem is parsed from JSON only when
            // the field is null, as it is after the system recreates the fragment, because the
            // field assignments in newInstance do not survive that.
            mNagId = (Long) args.getSerializable("mNagId");
            if (mItem == null)
                mItem = new Gson().fromJson(args.getString("mItem"), Chat.class);
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        contentView = inflater.inflate(R.layout.fragment_automomentsplay_media, container, false);
        headIconView = (ImageView) contentView.findViewById(R.id.head_icon_view);
        title = (TextView) contentView.findViewById(R.id.title_view);
        userName = (TextView) contentView.findViewById(R.id.user_name);
        message = (TextView) contentView.findViewById(R.id.tv_message);
        image_like = (ImageView) contentView.findViewById(R.id.image_like);
        tv_like_num = (TextView) contentView.findViewById(R.id.tv_like_num);
        image_comments = (ImageView) contentView.findViewById(R.id.image_comments);
        tv_comments_num = (TextView) contentView.findViewById(R.id.tv_comments_num);
        image_share = (ImageView) contentView.findViewById(R.id.image_share);
        tv_share_num = (TextView) contentView.findViewById(R.id.tv_share_num);
        originalResources = (TextView) contentView.findViewById(R.id.tv_original_resources);

        headIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mChat is set only by bindData's caller, so a tap on the head icon before an
                // async reference load returns is ignored.
                if (mChat != null) {
                    ActivityHelper.goProfile(getActivity(), mChat.getAccountId());
                }
            }
        });

        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mChat != null) {
                    BrowserActivity.goActivity(getActivity(), "", mChat.Address);
                }
            }
        });

        image_like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        image_comments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        image_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // Type 11 items point at another chat through ReferenceID. Binding waits for that fetch,
        // so until the reply arrives mChat and playerFragment stay null.
        if (mItem != null && mItem.Type == 11) {
            ChatProxy.getInstance().getChat(mItem.ReferenceID, new ChatCallback() {
                @Override
                public void callback(Chat chat, List<Comment> comments) {
                    // The fetched chat is used only when ret is 1 and a chat came back. Any other
                    // reply falls back to mItem, so the screen still binds.
                    if (ret == 1 && chat != null) {
                        mChat = chat;
                    } else {
                        mChat = mItem;
                    }
                    // bindData touches views, so it is posted to the UI thread. With no activity
                    // attached, the reply is dropped.
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // getView() is non-null only after onCreateView has returned and
                                // until the view is destroyed, so a reply that arrives after the
                                // view is gone binds nothing.
                                if (getView() != null) {
                                    bindData();
                                }
                            }
                        });
                }
            });
        } else {
            // Non-reference items bind at once, inside onCreateView, before the view is returned.
            mChat = mItem;
            bindData();
        }
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On the type 11 path playerFragment is still null here, so isReady waits for onInitial. A
        // picture player is marked ready immediately.
        if (playerFragment instanceof PicturePlayerFragment) {
            isReady = true;
        }
    }

    private void bindData() {
        // The rewrite applies when the URL ends in "-.m3u8" and ModifyTime, compared with
        // currentTimeMillis as epoch milliseconds, is more than five minutes old. For example,
        // ".../abc-.m3u8" becomes ".../abc-event.m3u8". The result is stored on mChat, so
        // configPlayer reads the rewritten URL.
        if (mChat != null && !TextUtils.isEmpty(mChat.PageUrl) && mChat.PageUrl.endsWith("-.m3u8") && System.currentTimeMillis() - mChat.ModifyTime > Constant.FIVE_MINUTES) {
            mChat.PageUrl = mChat.PageUrl.replaceAll("-.m3u8", "-event.m3u8");
        }
        title.setText(mChat.Address);
        userName.setText("@" + mChat.getAccountName());
        message.setText(mChat.Title);
        tv_like_num.setText(String.valueOf(mChat.VoteNumber));
        tv_share_num.setText(String.valueOf(mChat.ShareCount));
        FaceLoader.load(headIconView.getContext(), mChat.AccountID, Util.getShortName(mChat.m_FirstName, mChat.m_LastName), Util.getBackgroundColor(mChat.AccountID), headIconView.getLayoutParams().width, headIconView);
        // configPlayer reads mChat.PageUrl, so it has to run after the rewrite above.
        configPlayer();
    }

    private MapPoint getMapPoint(Chat chat) {
        MapPoint point = new MapPoint();
        point.id = chat.ID;
        point.lat = chat.getLat();
        point.lng = chat.getLng();
        point.radius = 0D;
        point.title = chat.Title;
        point.descripteion = chat.getContent();
        point.type = chat.getItemType();
        return point;
    }

    private PlayerFragment playerFragment;

    /**
     * Chooses one of three players from PageUrl. An empty PageUrl means a still picture taken from
     * FileUrl, a YouTube link gets DefaultPlayerFragment, and anything else gets the ijk-based
     * player. The chosen player is then added under R.id.fragment_player and a blurred backdrop is
     * set.
     */
    private void configPlayer() {
        String url = mChat.PageUrl;
        if (TextUtils.isEmpty(url)) {
            playerFragment = PicturePlayerFragment.newInstance();
            url = mChat.FileUrl;
            playerFragment.setVideoPath(url);
        } else if (url.contains("://youtu.be/") || url.contains("youtube.com/watch?v=")) {
            playerFragment = DefaultPlayerFragment.newInstance();
        } else {
            // The native ijk libraries are loaded only when SystemUtil.checkCpuArchInfo returns
            // true.
            if (SystemUtil.checkCpuArchInfo()) {
                IjkMediaPlayer.loadLibrariesOnce(null);
                IjkMediaPlayer.native_profileBegin("libijkplayer.so");
            }
            playerFragment = LiveGramIjkPlayerFragment.newInstance();
            if (mChat.PageUrl.endsWith("-.m3u8") && System.currentTimeMillis() - mChat.ModifyTime > Constant.FIVE_MINUTES) {
                url = mChat.PageUrl.replaceAll("-.m3u8", "-event.m3u8");
            }
            // A timestamp query makes each play request a distinct URL, for example ".../vod.m3u8"
            // becomes ".../vod.m3u8?photoid=1234567".
            if (url.endsWith("vod.m3u8")) {
                url += "?photoid=" + System.currentTimeMillis();
            }
        }
        // Only the picture branch gives the player a path directly. For the other branches the
        // final URL is written back to mChat, the object start() later passes to setEntry.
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
                // isReady is set and the timer started only when a host callback is attached.
                // pause() relies on isReady before pausing mTimer.
                if (mCallback != null) {
                    isReady = true;
                    mCallback.onStarted();
                    mTimer.start();
                }
            }
        });
        // commitAllowingStateLoss lets this add run from the async fetch reply even after the
        // activity has saved its state, where commit would throw IllegalStateException.
        getChildFragmentManager().beginTransaction().add(R.id.fragment_player, playerFragment).show(playerFragment).commitAllowingStateLoss();

        // A FileUrl containing "sc" followed by the post ID is loaded through TransferMgr.signUrl,
        // resized to 300x300 and blurred for the backdrop. Other posts blur the author's face
        // image, loaded at 200dp.
        if (!TextUtils.isEmpty(mChat.FileUrl) && mChat.FileUrl.contains("sc" + mChat.ID)) {
            Picasso.with(getActivity()).load(TransferMgr.signUrl(mChat.FileUrl)).resize(300, 300).into(new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    Bitmap mydrawable = ImageUtil.blurImage(bitmap, 70, false);
                    // The backdrop is skipped when the fragment has detached before the image
                    // arrives.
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
            // Math.abs maps a negative AccountID to the same face and colour as its positive
            // value.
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
        // playerFragment is assigned only in configPlayer. If that never ran, as when a type 11
        // fetch has not returned, there is nothing to release.
        if (playerFragment != null) {
            playerFragment.stopPlayback();
            playerFragment.release(true);
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void dispose() {
        // Stops playback, then releases the player, in the same order as onDestroy.
        playerFragment.stopPlayback();
        playerFragment.release(true);
    }

    @Override
    public void pause() {
        playerFragment.pause();
        // mTimer is started only in onInitial, so isReady guards the pause.
        if (isReady) {
            mTimer.pause();
        }
    }

    @Override
    public void start() {
        // The entry is set before start, so the player gets mChat with the URL configPlayer
        // settled on.
        playerFragment.setEntry(mChat);
        playerFragment.start();
        // Only a positive nag id removes an entry from the NagDao cache. The key is mItem.ID, even
        // when a referenced chat is on screen.
        if (mNagId > 0) {
            NagDao.removeCacheItem(getContext(), mNagId, mItem.ID);
        }
    }
}
