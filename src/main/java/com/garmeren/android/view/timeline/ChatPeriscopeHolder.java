/*
 * Binds a Chat as a media tile showing the cover, author, age, live or replay status, counters,
 * distance, a lock for private items and, for audio or memo items, a play button. bindData
 * rewrites every view on each bind, and with it the click handling: selection mode returns the
 * chat, while normal mode uses the base class's multi-click handling. The per-holder play state
 * isPlay is reset when a different chat object is bound, flipped by the play button, posted as a
 * ZorroEvent, and updated by a broadcast receiver. That receiver is registered the first time a
 * playable chat is bound. unregister must be called to release it.
 */
package com.garmeren.android.view.timeline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.ApplicationContext;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.animation.ImageScaleAnimation;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.zorro.event.ZorroEvent;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class ChatPeriscopeHolder extends BaseViewHolder<Chat> {
    public Chat chat;
    /**
     * When this is zero or negative, bindData sizes the cover from its layout params; when
     * positive, the cover is a square of this width.
     */
    private int tileWidth;
    public ImageView coverView;
    public TextView messageView;
    public TextView nameView;
    public TextView timeView;
    public TextView titleView;
    public TextView commentView;
    public TextView distanceView;
    public TextView viewerView;
    public TextView shareView;
    public TextView favView;
    public TextView durationView;
    public TextView statusView;
    public View maskView;
    public ImageView moreView;
    private static final String TAG = "ChatPeriscopeHolder";
    /**
     * Each holder keeps its own receiver, registers it once and releases it in unregister.
     */
    private BroadcastReceiver mBroadcastReceiver;
    private ImageView playBtn;
    /**
     * Whether this holder's chat is shown as playing; it drives the play or pause icon on the play
     * button.
     */
    private boolean isPlay = false;
    public ImageView lockIcon;
    public ImageView commentIcon;
    public ImageView distanceIcon;
    public ImageView viewerIcon;
    public ImageView shareIcon;
    public ImageView favIcon;
    public Event event;

    public ChatPeriscopeHolder(View view) {
        super(view);
        playBtn = (RoundedImageView) view.findViewById(R.id.play_btn);
        maskView = view.findViewById(R.id.mask_view);
        nameView = view.findViewById(R.id.user_name_view);
        timeView = view.findViewById(R.id.time_view);
        messageView = view.findViewById(R.id.message_view);
        durationView = view.findViewById(R.id.duration_view);
        statusView = view.findViewById(R.id.status_view);
        coverView = view.findViewById(R.id.cover_image_view);
        titleView = view.findViewById(R.id.title_view);
        commentView = view.findViewById(R.id.chat_count_view);
        distanceView = view.findViewById(R.id.location_distance_view);
        viewerView = view.findViewById(R.id.viewer_count_view);
        shareView = view.findViewById(R.id.share_count_view);
        favView = view.findViewById(R.id.fav_count_view);
        lockIcon = view.findViewById(R.id.image_lock_private);
        commentIcon = view.findViewById(R.id.chat_count_icon);
        distanceIcon = view.findViewById(R.id.location_distance_icon);
        viewerIcon = view.findViewById(R.id.viewer_count_icon);
        shareIcon = view.findViewById(R.id.share_count_icon);
        favIcon = view.findViewById(R.id.fav_count_icon);
        moreView = view.findViewById(R.id.more_view);

        // When the configured home style is 302, the item layout gets wrap_content params with 20
        // px left and right margins. Any other style keeps the layout's own params.
        if (AppConfiguration.get().homeStyle == 302) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(20, 0, 20, 0);
            View itemView = view.findViewById(R.id.item_layout);
            itemView.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void bindData(Chat chat) {
        // This compares references, so rebinding the same Chat object keeps the play state and the
        // icon stays in step with ongoing playback.
        if (this.chat != chat) {
            isPlay = false;
        }
        this.chat = chat;
        // live playlists older than five minutes are switched to the event playlist
        if (this.chat.PageUrl != null && this.chat.PageUrl.endsWith("-.m3u8")) {
            // The rewrite changes the model itself, so a URL like "abc-.m3u8" becomes
            // "abc-event.m3u8". It no longer ends with "-.m3u8", so the switch happens only once.
            if (System.currentTimeMillis() - this.chat.ModifyTime > Constant.FIVE_MINUTES) {
                this.chat.PageUrl = this.chat.PageUrl.replaceAll("-.m3u8", "-event.m3u8");
            }
        }
        String name = Util.getShortName(this.chat.m_FirstName, this.chat.m_LastName);
        // For example, with tileWidth 300 both sides are 300 before Util.resize. With tileWidth 0
        // the cover's own width and height are used.
        int w = tileWidth <= 0 ? coverView.getLayoutParams().width : tileWidth;
        int h = tileWidth <= 0 ? coverView.getLayoutParams().height : tileWidth;
        int size[] = Util.resize(w, h);

        if (this.chat.FileUrl != null && this.chat.FileUrl.length() > 0) {
            String url = TransferMgr.signUrl(this.chat.FileUrl);
            // The cover is fetched at the resized dimensions and centre-cropped. Success starts
            // the scale animation, and failure shows the shadow drawable.
            Picasso.with(coverView.getContext()).load(url).resize(size[0], size[1]).centerCrop().into(coverView, new Callback() {
                @Override
                public void onSuccess() {
                    new ImageScaleAnimation(coverView).start();
                }

                @Override
                public void onError() {
                    coverView.setImageResource(R.mipmap.shadow);
                }
            });
        } else {
            // With no file attached, the cover shows the author's generated avatar at the resized
            // width.
            FaceLoader.load(mActivity, this.chat.AccountID, name, Util.getBackgroundColor(this.chat.AccountID), size[0], coverView);
        }
        nameView.setText(this.chat.getAccountName());
        // The message appears only for Type 30 chats. Otherwise it is cleared so text from a
        // recycled chat does not stay visible.
        if (!TextUtils.isEmpty(this.chat.Message) && this.chat.Type == 30) {
            messageView.setText(this.chat.Message);
        } else {
            messageView.setText("");
        }
        timeView.setText("(" + DateUtil.getDateTimeAgo(timeView.getContext(), this.chat.ModifyTime) + timeView.getContext().getResources().getString(R.string.ago) + ")");
        if (!TextUtils.isEmpty(this.chat.PageUrl)) {
            // Duration and status appear only for chats that have a PageUrl.
            durationView.setText(DateUtil.getDurationTime(this.chat.PhotoID * 10));
            // VOD or event playlists and youtu.be links count as replays, and anything else counts
            // as live. Because of the rewrite above, a live playlist older than five minutes is
            // shown as a replay.
            if (this.chat.PageUrl != null && (this.chat.PageUrl.endsWith("-vod.m3u8") || this.chat.PageUrl.endsWith("-event.m3u8") || this.chat.PageUrl.contains("//youtu.be"))) {
                statusView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_replay));
            } else {
                statusView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_living));
            }
            statusView.setVisibility(View.VISIBLE);
            durationView.setVisibility(View.VISIBLE);
        } else {
            durationView.setVisibility(View.GONE);
            statusView.setVisibility(View.GONE);
        }
        titleView.setText(this.chat.Title);
        // A negative AccountID marks a private item. The lock is hidden for other items.
        if (this.chat.AccountID < 0) {
            lockIcon.setVisibility(View.VISIBLE);
        } else {
            lockIcon.setVisibility(View.GONE);
        }
        // Each counter follows the same rule: null or zero hides both the text and its icon, and a
        // positive value is formatted with Util.floatString.
        if (this.chat.CommentCount != null && this.chat.CommentCount > 0) {
            commentView.setText(Util.floatString(this.chat.CommentCount));
            commentView.setVisibility(View.VISIBLE);
            commentIcon.setVisibility(View.VISIBLE);
        } else {
            commentView.setVisibility(View.GONE);
            commentIcon.setVisibility(View.GONE);
        }
        if (Util.validateLocation(this.chat.Lat, this.chat.Log)) {
            // The distance runs from the location stored in AppConfiguration to the chat's Lat and
            // Log.
            Double dis = Util.distance(AppConfiguration.get().lat, AppConfiguration.get().lng, this.chat.Lat, this.chat.Log);
            distanceView.setText(Util.convertDistance(distanceView.getContext(), dis));
            distanceView.setVisibility(View.VISIBLE);
            distanceIcon.setVisibility(View.VISIBLE);
        } else {
            distanceView.setText(R.string.unknow_planet);
            distanceView.setVisibility(View.GONE);
            distanceIcon.setVisibility(View.GONE);
        }
        if (this.chat.ViewerCount != null && this.chat.ViewerCount > 0) {
            viewerView.setText(Util.floatString(this.chat.ViewerCount));
            viewerView.setVisibility(View.VISIBLE);
            viewerIcon.setVisibility(View.VISIBLE);
        } else {
            viewerView.setVisibility(View.GONE);
            viewerIcon.setVisibility(View.GONE);
        }
        if (this.chat.ShareCount != null && this.chat.ShareCount > 0) {
            shareView.setText(Util.floatString(this.chat.ShareCount));
            shareView.setVisibility(View.VISIBLE);
            shareIcon.setVisibility(View.VISIBLE);
        } else {
            shareView.setVisibility(View.GONE);
            shareIcon.setVisibility(View.GONE);
        }
        if (this.chat.VoteNumber != null && this.chat.VoteNumber > 0) {
            favView.setText(Util.floatString(this.chat.VoteNumber));
            favView.setVisibility(View.VISIBLE);
            favIcon.setVisibility(View.VISIBLE);
        } else {
            favView.setVisibility(View.GONE);
            favIcon.setVisibility(View.GONE);
        }
        // The row's click handling is replaced on every bind, because the holder can switch
        // between selection mode and normal mode across binds.
        if (isSelectFunction()) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventBus.getBus().post(new SelectItemEvent(chat));
                    mActivity.finish();
                }
            });
        } else {
            setOnMultiClick(itemView);
        }
        // Type 75 chats get a disabled more button; all other types re-enable it, which undoes the
        // state left by a recycled holder.
        if (this.chat.Type == 75)
            moreView.setEnabled(false);
        else
            moreView.setEnabled(true);

        if (moreView != null) {
            moreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (chat != null) {
                        // Opens ItemActivity for the chat bound at click time, using its following
                        // id and its own id.
                        ItemActivity.goActivity(moreView.getContext(), chat.getFollowingId(), chat.ID);
                    }
                }
            });
        }
        // The play button shows for memo items always, and for audio items only when a zorro
        // domain is configured.
        if ((!TextUtils.isEmpty(AppConfiguration.get().zorroDomain) && chat.hasExtraInfo("audio")) || chat.hasExtraInfo("memo")) {
            playBtn.setVisibility(View.VISIBLE);
            if (isPlay) {
                playBtn.setImageResource(R.mipmap.zorro_pose);
            } else {
                playBtn.setImageResource(R.mipmap.zorro_play);
            }
            // Every bind posts the current play state for this chat, not only clicks on the play
            // button.
            EventBus.getBus().post(new ZorroEvent(this.chat.ID, isPlay, this.chat.PageUrl, 1, this.chat.FollowingID));
            playBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap flips the state, announces it with a ZorroEvent and swaps the icon
                    // between pause and play.
                    isPlay = !isPlay;
                    EventBus.getBus().post(new ZorroEvent(chat.ID, isPlay, chat.PageUrl, 1, chat.FollowingID));
                    if (isPlay) {
                        playBtn.setImageResource(R.mipmap.zorro_pose);
                    } else {
                        playBtn.setImageResource(R.mipmap.zorro_play);
                    }
                }
            });
            // A receiver is registered once per holder. unregister removes this holder's receiver.
            if (mBroadcastReceiver == null) {
                // The receiver is registered on the activity and listens for "sendBroad" until
                // unregister. The null check stops a second registration when the holder is
                // rebound.
                mBroadcastReceiver = new MyBroadCastReceiver();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("sendBroad");
                mActivity.registerReceiver(mBroadcastReceiver, intentFilter);
            }
        } else {
            // Hiding the button does not unregister a receiver that an earlier playable chat
            // registered.
            playBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTileWidth(int tileWidth) {
        this.tileWidth = tileWidth;
    }

    @Override
    public void onSingleClicked() {
        // A single tap opens the chat. For audio items with a zorro domain, it also posts a
        // stopped state and shows the play icon.
        forChat(chat);
        if (!TextUtils.isEmpty(AppConfiguration.get().zorroDomain) && chat.hasExtraInfo("audio")) {
            EventBus.getBus().post(new ZorroEvent(chat.ID, false, chat.PageUrl, 1, chat.FollowingID));
            playBtn.setImageResource(R.mipmap.zorro_play);
        }
    }

    @Override
    public void onDoubleClicked() {
        forChatList();
    }

    @Override
    public void unregister() {
        // After the base cleanup, the receiver is unregistered and cleared, so a later playable
        // bind registers a fresh one. A second call does nothing.
        super.unregister();
        if (mBroadcastReceiver != null) {
            mActivity.unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
    }

    /**
     * This is a non-static inner class, so it reads the holder's current chat and play button
     * whenever a broadcast arrives.
     */
    public class MyBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // A "name" extra equal to the chat's PageUrl marks it as playing. Any other
                // non-empty value marks it as stopped. A missing or empty extra leaves the state
                // unchanged.
                String receiverevent = intent.getStringExtra("name");
                if (!TextUtils.isEmpty(receiverevent)) {
                    // A null PageUrl never matches the received name.
                    if (receiverevent.equals(chat.PageUrl)) {
                        playBtn.setImageResource(R.mipmap.zorro_pose);
                        isPlay = true;
                    } else if ("name".equals(receiverevent)) {
                        playBtn.setImageResource(R.mipmap.zorro_play);
                        isPlay = false;
                    } else {
                        playBtn.setImageResource(R.mipmap.zorro_play);
                        isPlay = false;
                    }
                }
            }
        }
    }
}
