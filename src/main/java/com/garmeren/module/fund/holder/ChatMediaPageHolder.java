/*
 * Shows one Chat as a page card, either a playable video with a blurred backdrop when PageUrl is
 * set, or a plain image from FileUrl otherwise. The constructor inflates the card and wires every
 * button once, and each listener reads the current mChat. bind fills the views for a chat and
 * registers the holder on the event bus. start and pause toggle playback together with the overlay
 * (play button and avatar), and release unregisters and frees the player. A PlayerSeekToEvent
 * whose item ID matches this chat sets the position the video starts from.
 */
package com.garmeren.module.fund.holder;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.events.PlayerSeekToEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.ItemVideoView;
import com.garmeren.android.widget.BasePageHolder;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class ChatMediaPageHolder extends BasePageHolder<Chat> {
    /**
     * Assigned in bind; every click handler dereferences it, so bind must run before any button is
     * used.
     */
    private Chat mChat;

    //views
    private CardView cardView;
    private View playBtn;
    private ItemVideoView videoView;
    private ImageView imageView;
    private RoundedImageView userHeadView;
    private TextView titleView;
    private TextView nameView;
    private TextView indexView;

    /**
     * mActivity, mContainer and mChannelId are inherited from BasePageHolder; the layout is
     * inflated unattached and handed to the container through getView.
     */
    public ChatMediaPageHolder(Activity activity, ViewGroup container, Long channelId) {
        mActivity = activity;
        mContainer = container;

        mChannelId = channelId;

        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.chat_media_page_item_view, container, false);

        cardView = (CardView) view.findViewById(R.id.fund_card_view);
        // The tag lets code that only holds the card view get back to this holder.
        cardView.setTag(this);

        playBtn = view.findViewById(R.id.play_button);
        videoView = (ItemVideoView) view.findViewById(R.id.video_view);
        userHeadView = (RoundedImageView) view.findViewById(R.id.head_icon_view);
        imageView = (ImageView) view.findViewById(R.id.image_view);
        titleView = (TextView) view.findViewById(R.id.title_view);
        nameView = (TextView) view.findViewById(R.id.name_view);
        indexView = (TextView) view.findViewById(R.id.index_text_view);

        // Tapping the playing video is the inverse of the play button: it pauses and brings back
        // the play button and avatar.
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoView.pause();
                playBtn.setVisibility(View.VISIBLE);
                userHeadView.setVisibility(View.VISIBLE);
            }
        });

        View addFavBtn = view.findViewById(R.id.like_icon_btn);
        addFavBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the chat's title, file URL and page URL with a fixed message, then reports
                // the outcome in a toast.
                List<NameValue> params = NameValue.list();
                params.add(new NameValue("message", "From Youtube"));
                params.add(new NameValue("title",mChat.Title));
                params.add(new NameValue("fileurl",mChat.FileUrl));
                params.add(new NameValue("pageurl",mChat.PageUrl));

                ChatProxy.getInstance().chatApi(138529L, null, params, new ChatCallback() {
                    @Override
                    public void callback(Chat item, List<Comment> comments) {
                        // The callback may arrive off the main thread, and a Toast has to be shown
                        // from the UI thread.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mActivity, ret == 1 ? "Add to favorite success" : "Operation failed", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        });

        View shareBtn = view.findViewById(R.id.share_icon_btn);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read before the request because the account name goes into the share title.
                final Event profile = UserProxy.getInstance().getLocalProfile(AppConfiguration.get().PROFILE_ID);
                List<NameValue> params = NameValue.list();
                params.add(new NameValue("tmp", System.currentTimeMillis()));
                params.add(new NameValue("title", mChat.Title));
                params.add(new NameValue("message", mChat.Message));
                params.add(new NameValue("fileurl", mChat.FileUrl));
                params.add(new NameValue("pageurl", mChat.PageUrl));
                params.add(new NameValue("type", 11));
                // The reference depends on the sign of t_RoomId. Positive sends subtype 3 with the
                // room ID, negative sends subtype 1 with its absolute value, and null or zero
                // sends subtype 6 with the chat ID. For example, t_RoomId -42 sends subtype 1 and
                // referenceid 42.
                if (mChat.t_RoomId != null && mChat.t_RoomId > 0) {
                    params.add(new NameValue("subtype", 3));
                    params.add(new NameValue("referenceid", mChat.t_RoomId));
                } else if (mChat.t_RoomId != null && mChat.t_RoomId < 0) {
                    params.add(new NameValue("subtype", 1));
                    params.add(new NameValue("referenceid", -mChat.t_RoomId));
                } else {
                    params.add(new NameValue("subtype", 6));
                    params.add(new NameValue("referenceid", mChat.ID));
                }

                ChatProxy.getInstance().chatApi(1470426L, null, params, new ChatCallback() {
                    @Override
                    public void callback(Chat item) {
                        // The share sheet opens only on a successful result with an item;
                        // otherwise the tap has no visible effect.
                        if (ret == 1 && item != null) {
                            // The title reads "From <account> (<app name>)", the text is the
                            // returned Title or Message when Title is empty, and the image is the
                            // signed FileUrl or null.
                            final ShareEntry entry = new ShareEntry(5, "From " + profile.getAccountName() + " (" +
                                    mActivity.getResources().getString(R.string.app_name) + ")",
                                    (TextUtils.isEmpty(item.Title) ? item.Message : item.Title),
                                    item.getShareUrl(), (TextUtils.isEmpty(item.FileUrl) ? null : TransferMgr.signUrl(item.FileUrl)),
                                    profile.getAccountName(), "", mChat);

                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run(){
                                    ShareHelper.sendShare(mActivity, entry);
                                }
                            });
                        }
                    }
                });
            }
        });

        final View moreBtn = view.findViewById(R.id.more_icon_btn);
        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A positive room ID opens that room; null, zero or negative IDs open the item
                // screen.
                if (mChat.t_RoomId != null && mChat.t_RoomId > 0) {
                    RoomActivity.goActivity(mActivity, mChat.t_RoomId);
                } else {
                    ActivityHelper.goItem(mActivity, null, mChat);
                }
            }
        });

        final View fullScreenBtn = view.findViewById(R.id.full_screen_icon_btn);
        fullScreenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current playback position so the full-screen player can resume there;
                // the room ID is passed only when positive.
                HLSPlayerActivity.goPlayWithEmpty(mActivity, mChannelId, mChat.ID, (mChat.t_RoomId != null && mChat.t_RoomId > 0) ? mChat.t_RoomId : null,
                        videoView.getCurrentPosition(), null);
            }
        });

        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoView.startPlay();
                playBtn.setVisibility(View.GONE);
                userHeadView.setVisibility(View.GONE);
            }
        });

        userHeadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.goProfile(mActivity, mChat.AccountID);
            }
        });
    }

    @Override
    public void bind(Chat chat, int position, int count) {
        // Every bind registers on the bus, so each bind must be paired with release, which
        // unregisters.
        EventBus.getBus().register(this);

        mChat = chat;

        // The absolute AccountID drives both the avatar and its background color, so IDs differing
        // only in sign get the same face.
        FaceLoader.load(userHeadView.getContext(), Math.abs(mChat.AccountID), Util.getShortName(mChat.m_FirstName, mChat.m_LastName),
                Util.getBackgroundColor(Math.abs(mChat.AccountID)), userHeadView.getLayoutParams().width, userHeadView);

        titleView.setText(mChat.Title);
        // Position is printed as given, e.g. position 3 of count 10 shows "3 of 10".
        indexView.setText(position + " of " + count);

        // A non-empty PageUrl selects video mode; otherwise the card is treated as an image.
        if (!TextUtils.isEmpty(mChat.PageUrl)) {
            videoView.setVisibility(View.VISIBLE);
            videoView.setAndroidPlayer();
            // Restarting on completion makes the video loop while the page is shown.
            videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(IMediaPlayer mp) {
                    videoView.startPlay();
                    playBtn.setVisibility(View.GONE);
                }
            });

            videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer mp) {

                }
            });
            videoView.setItem(mChat);

            // The backdrop is the FileUrl thumbnail resized to 640x360 and blurred, or, without a
            // FileUrl, the author's blurred face at size 360.
            if (!TextUtils.isEmpty(mChat.FileUrl)) {
                String fileUrl = TransferMgr.signUrl(mChat.FileUrl);
                Picasso.with(mActivity).load(fileUrl)
                        .resize(640, 360).into(new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        Bitmap blurBitmap = ImageUtil.blurImage(bitmap, 30, false);
                        imageView.setImageBitmap(blurBitmap);
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                });
            } else {
                FaceLoader.load(mActivity, chat.AccountID, Util.getShortName(chat.m_FirstName, chat.m_LastName),
                        Util.getBackgroundColor(chat.AccountID), 360, new FaceLoader.FaceHandler() {
                            @Override
                            public void handleBitmap(Bitmap bm) {
                                Bitmap blurBitmap = ImageUtil.blurImage(bm, 30, false);
                                imageView.setImageBitmap(blurBitmap);
                            }
                        });
            }
        } else {
            if (!TextUtils.isEmpty(mChat.FileUrl)) {
                // Image mode hides the player and loads the signed FileUrl unblurred into the
                // image view.
                videoView.setVisibility(View.GONE);

                Picasso.with(mActivity).load(TransferMgr.signUrl(mChat.FileUrl)).into(imageView);
            }
        }
    }

    @Override
    public boolean start() {
        // The video view's visibility, set in bind, acts as the mode flag, so image pages ignore
        // start.
        if (videoView.getVisibility() == View.VISIBLE) {
            videoView.startPlay();
            playBtn.setVisibility(View.GONE);
            userHeadView.setVisibility(View.GONE);
        }

        // Returns true in both modes.
        return true;
    }

    @Override
    public void pause() {
        // Like start, this acts only in video mode, and it shows the overlay again so the user can
        // resume.
        if (videoView.getVisibility() == View.VISIBLE) {
            videoView.pausePlay();

            playBtn.setVisibility(View.VISIBLE);
            userHeadView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void release() {
        // Unregistering first stops seek events from reaching a player that is about to be
        // released.
        EventBus.getBus().unregister(this);

        if (videoView.getVisibility() == View.VISIBLE) {
            videoView.release(true);
        }
    }

    @Override
    public CardView getView() {
        return cardView;
    }

    /**
     * Otto delivers this to every registered holder; only the holder whose chat ID matches keeps
     * the position, and playback later starts from it.
     */
    @Subscribe
    public void whenPlayerSeekTo(PlayerSeekToEvent event) {
        //播放器播放到某处
        if (event.itemId == mChat.ID) {
            videoView.setStartPosition(event.position);
        }
    }
}
