/*
 * Binds one Chat into a card that shows a thumbnail, the poster's name, a relative post time, the
 * title and an avatar. bindData stores the chat in the shared field, fills the views and starts a
 * profile lookup whose result sets the avatar on the UI thread. The two click listeners set in the
 * constructor read that same field when tapped, so they act on whatever chat was bound last.
 * Tapping the avatar opens the poster's profile. Tapping the thumbnail opens a browser or the HLS
 * player, depending on the chat's extra info and PageUrl.
 */
package com.garmeren.android.view.item;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.animation.ImageScaleAnimation;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

public class ItemYoutubeViewHolder extends BaseViewHolder<Chat> {

    private final ImageView themeImageView;
    private final TextView userName;
    private final TextView postTime;
    private final TextView contentView;
    private final TextView actionTextView;
    private final ImageView headIconView;
    /**
     * Set by bindData and read by both click listeners, so a tap is only meaningful after the
     * first bind. The profile callbacks also compare it with the chat they were started for.
     */
    public Chat chat;

    @Override
    public void setTileWidth(int width) {

    }

    public ItemYoutubeViewHolder(final View itemView) {
        super(itemView);
        themeImageView = (ImageView) itemView.findViewById(R.id.theme_image_view);
        headIconView = (ImageView) itemView.findViewById(R.id.head_icon_view);
        userName = itemView.findViewById(R.id.user_name_view);
        postTime = itemView.findViewById(R.id.time_view);
        contentView = itemView.findViewById(R.id.content_view);
        actionTextView = itemView.findViewById(R.id.action_text_view);

        headIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The absolute value is passed, so account ids -42 and 42 open the same profile.
                ActivityHelper.goProfile(v.getContext(), Math.abs(chat.getAccountId()));
            }
        });
        themeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The branches are checked in order: web items go to the browser first. File items
                // use the browser only when PageUrl ends in "txt", e.g. "notes.txt". A file such
                // as "clip.mp4", and every other case, falls through to the player.
                if (chat.hasExtraInfo("web") && !TextUtils.isEmpty(chat.PageUrl)) {
                    BrowserActivity.goActivity(mActivity, chat.getTitle(), TransferMgr.signUrl(chat.PageUrl));
                } else if (chat.hasExtraInfo("file") && !TextUtils.isEmpty(chat.PageUrl) && chat.PageUrl.endsWith("txt")) {
                    BrowserActivity.goActivity(mActivity, chat.getTitle(), TransferMgr.signUrl(chat.PageUrl));
                } else {
                    // A non-zero ReferenceID takes priority and is made positive, e.g. -7 plays
                    // item 7. Only when it is 0 is the chat's own ID used. A null channel sends a
                    // null channel id.
                    HLSPlayerActivity.play(itemView.getContext(), channel != null ? channel.ID : null, chat.ReferenceID != 0 ? Math.abs(chat.ReferenceID) : chat.ID, null, null, null);
                }
            }
        });
    }

    @Override
    public void bindData(Chat chat) {
        this.chat = chat;
        actionTextView.setText(mActivity.getString(R.string.broadcast_state_replay));
        String shortName = Util.getShortName(this.chat.m_FirstName, this.chat.m_LastName);
        // A null or empty FileUrl skips the network load and shows the shadow placeholder
        // directly.
        if (this.chat.FileUrl != null && this.chat.FileUrl.length() > 0) {
            String url = TransferMgr.signUrl(this.chat.FileUrl);
            // The URL is signed before loading. On success the image gets a scale animation, and
            // on failure it is replaced by the same shadow placeholder used when there is no URL.
            Picasso.with(mActivity)
                    .load(url)
                    .into(themeImageView, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            ImageScaleAnimation animation = new ImageScaleAnimation(themeImageView);
                            animation.start();
                        }

                        @Override
                        public void onError() {
                            themeImageView.setImageResource(R.mipmap.shadow);
                        }
                    });
        } else {
            themeImageView.setImageResource(R.mipmap.shadow);
        }

        userName.setText(this.chat.getAccountName());
        // The relative time and the localized "ago" string are joined and wrapped in parentheses.
        postTime.setText("(" + DateUtil.getDateTimeAgo(postTime.getContext(), this.chat.ModifyTime) + postTime.getContext().getResources().getString(R.string.ago) + ")");
        contentView.setText(this.chat.Title);
        // The profile lookup may finish after the holder has been rebound, so the callbacks skip
        // the update when the holder now shows a different chat than the one that started it.
        final Chat requestChat = this.chat;
        UserProxy.getInstance().getProfile(this.chat.getAccountId(), new EventCallback() {
            @Override
            public void callback(final Event event) {
                // Only ret == 1 counts as success. Any other result falls back to the generated
                // face below.
                if (this.ret == 1) {

                    // The callback may not run on the UI thread, so the view update is posted
                    // through the activity.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ItemYoutubeViewHolder.this.chat != requestChat) return;
                            if (!TextUtils.isEmpty(event.HostPhotoUrl)) {
                                // Picasso resizes the photo to the avatar's layout width and
                                // height before center-cropping, since centerCrop needs a target
                                // size.
                                Picasso.with(mActivity).load(event.HostPhotoUrl).resize(headIconView.getLayoutParams().width, headIconView.getLayoutParams().height).centerCrop().into(headIconView);
                            } else {
                                // With no host photo, a face is generated from the account id's
                                // absolute value, the initials of the first and last name, and a
                                // colour derived from the account id, sized to the avatar width.
                                FaceLoader.load(headIconView.getContext(), Math.abs(ItemYoutubeViewHolder.this.chat.AccountID), Util.getShortName(ItemYoutubeViewHolder.this.chat.m_FirstName, ItemYoutubeViewHolder.this.chat.m_LastName), Util.getBackgroundColor(ItemYoutubeViewHolder.this.chat.AccountID), headIconView.getLayoutParams().width, headIconView);
                            }
                        }
                    });
                } else {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ItemYoutubeViewHolder.this.chat != requestChat) return;
                            FaceLoader.load(headIconView.getContext(), Math.abs(ItemYoutubeViewHolder.this.chat.AccountID), Util.getShortName(ItemYoutubeViewHolder.this.chat.m_FirstName, ItemYoutubeViewHolder.this.chat.m_LastName), Util.getBackgroundColor(ItemYoutubeViewHolder.this.chat.AccountID), headIconView.getLayoutParams().width, headIconView);
                        }
                    });
                }
            }
        });
    }
}
