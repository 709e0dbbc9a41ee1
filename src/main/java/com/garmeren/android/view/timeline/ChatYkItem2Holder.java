/*
 * Fills one timeline row from a Chat, using views the constructor looks up once. bindData writes
 * the account name, title, a live or replay badge, the distance and any nonzero counters, and
 * loads either a signed cover image or a generated face into the theme view. setTileWidth sizes
 * the cover band, mask and more view as a 12:5 strip and places the head icon and name against its
 * bottom. Because bindData reads tileWidth, calling setTileWidth first makes cover requests use
 * the tile size. Click listeners are reattached on every bind and read the chat field when tapped,
 * so they follow whichever Chat was bound last.
 */
package com.garmeren.android.view.timeline;

import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.ApplicationContext;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class ChatYkItem2Holder extends BaseViewHolder<Chat> {
    public TextView nameView, actionTextView;
    public ImageView headIconView, themeView, actionImageView;
    public TextView descriptionView, commentView, distanceView, viewerView, shareView, favView;
    public View actionLayout;
    private View moreView;
    private View moreInfoLayout;
    public View maskView;
    public ImageView commentIcon,distanceIcon,viewerIcon,shareIcon,favIcon;
    /**
     * Last Chat passed to bindData; the click listeners and onSingleClicked read this field at tap
     * time rather than a captured copy.
     */
    public Chat chat;
    /**
     * Zero until setTileWidth runs; bindData treats zero or less as unset and falls back to the
     * theme view's layout size.
     */
    private int tileWidth;
    private static final String TAG = "ChatFullHolder";

    public ChatYkItem2Holder(View itemView) {
        super(itemView);
        actionLayout = itemView.findViewById(R.id.action_layout);
        moreView = itemView.findViewById(R.id.more_view);
        moreInfoLayout = itemView.findViewById(R.id.more_info_container);
        headIconView = (ImageView) itemView.findViewById(R.id.head_icon_view);
        nameView = (TextView) itemView.findViewById(R.id.user_name_view);
        maskView= itemView.findViewById(R.id.mask_view);
        actionTextView = (TextView) itemView.findViewById(R.id.action_text_view);
        actionImageView = (ImageView) itemView.findViewById(R.id.action_image_view);
        themeView = (ImageView) itemView.findViewById(R.id.theme_image_view);
        descriptionView = (TextView) itemView.findViewById(R.id.description_view);
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        commentView = (TextView) itemView.findViewById(R.id.chat_count_view);
        distanceView = (TextView) itemView.findViewById(R.id.location_distance_view);
        viewerView =  (TextView) itemView.findViewById(R.id.viewer_count_view);
        shareView =  (TextView) itemView.findViewById(R.id.share_count_view);
        favView =  (TextView) itemView.findViewById(R.id.fav_count_view);

        commentIcon =  (ImageView) itemView.findViewById(R.id.chat_count_icon);
        distanceIcon =  (ImageView) itemView.findViewById(R.id.location_distance_icon);
        viewerIcon =  (ImageView) itemView.findViewById(R.id.viewer_count_icon);
        shareIcon =  (ImageView) itemView.findViewById(R.id.share_count_icon);
        favIcon =  (ImageView) itemView.findViewById(R.id.fav_count_icon);
    }

    @Override
    public void bindData(Chat chat) {
        this.chat = chat;
        // A URL ending "-.m3u8" whose chat was modified more than FIVE_MINUTES ago is rewritten to
        // "-event.m3u8", so the replay branch below picks it up. The rewrite is stored on the
        // shared Chat object, so it persists after this bind.
        if (this.chat.PageUrl != null && this.chat.PageUrl.endsWith("-.m3u8")) {
            if ((System.currentTimeMillis() - this.chat.ModifyTime) > Constant.FIVE_MINUTES) {
                this.chat.PageUrl = this.chat.PageUrl.replaceAll("-.m3u8", "-event.m3u8");
            }
        }

        String name = Util.getShortName(this.chat.m_FirstName, this.chat.m_LastName);
        // A cover image is used only when FileUrl is non-empty and contains "sc" followed by this
        // chat's ID, so ID 42 needs "sc42" in the URL; otherwise the theme view gets the same
        // generated face as the head icon.
        if (this.chat.FileUrl != null && this.chat.FileUrl.length() > 0 && this.chat.FileUrl.contains("sc" + this.chat.ID)) {
            String fileURL = TransferMgr.signUrl(this.chat.FileUrl);
            // With a tile width both sides become tileWidth, so the request is square and
            // centerCrop trims it to fit the shorter band; without one, the view's own layout
            // width and height go to Util.resize.
            int width = tileWidth > 0 ? tileWidth : themeView.getLayoutParams().width;
            int height = tileWidth > 0 ? tileWidth : themeView.getLayoutParams().height;
            int[] size = Util.resize(width, height);
            Picasso.with(themeView.getContext()).load(fileURL).resize(size[0], size[1]).centerCrop().into(themeView, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                }
            });
        } else {
            // Math.abs makes a negative AccountID pick the same face and background color as its
            // positive value.
            FaceLoader.load(themeView.getContext(), Math.abs(this.chat.AccountID), name, Util.getBackgroundColor(Math.abs(this.chat.AccountID)), themeView.getLayoutParams().width, themeView);
        }
        if (headIconView != null) {
            FaceLoader.load(headIconView.getContext(), Math.abs(this.chat.AccountID), name, Util.getBackgroundColor(Math.abs(this.chat.AccountID)), headIconView.getLayoutParams().width, headIconView);
        }
        nameView.setText(this.chat.getAccountName());

        if (!TextUtils.isEmpty(this.chat.PageUrl)) {
            if (actionTextView != null) {
                // Only the URL suffix picks the badge: -vod.m3u8 or -event.m3u8 shows replay, and
                // any other non-empty PageUrl shows live. Passing null to setOnClickListener drops
                // any listener left on the text from an earlier bind.
                if (this.chat.PageUrl.endsWith("-vod.m3u8")||this.chat.PageUrl.endsWith("-event.m3u8")) {
                    actionTextView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_replay));
                    actionImageView.setImageResource(R.mipmap.replay);
                    actionTextView.setOnClickListener(null);
                } else {
                    actionTextView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_living));
                    actionImageView.setImageResource(R.mipmap.live);
                    actionTextView.setOnClickListener(null);
                }
                actionTextView.setVisibility(View.VISIBLE);
                actionImageView.setVisibility(View.VISIBLE);
            }
        } else {
            // A null or empty PageUrl hides both badge views, so a recycled row loses the previous
            // chat's badge.
            if (actionTextView != null) {
                actionTextView.setVisibility(View.GONE);
                actionImageView.setVisibility(View.GONE);
            }
        }
        Util.setRichText(descriptionView, this.chat.Title);
        // Each counter shows only when it is non-null and above zero; the else branch hides both
        // text and icon so a recycled row does not keep the last chat's number.
        if(this.chat.CommentCount != null && this.chat.CommentCount > 0) {
            commentView.setText(this.chat.CommentCount + "");
            commentView.setVisibility(View.VISIBLE);
            commentIcon.setVisibility(View.VISIBLE);
        } else {
            commentView.setVisibility(View.GONE);
            commentIcon.setVisibility(View.GONE);
        }
        // Distance runs from the location stored in AppConfiguration to the chat's Lat and Log. An
        // invalid chat location still shows the text view, with the unknow_planet string, but
        // hides the icon.
        if(Util.validateLocation(this.chat.Lat,this.chat.Log)){
            Double distance = Util.distance(AppConfiguration.get().lat,
                    AppConfiguration.get().lng, this.chat.Lat,
                    this.chat.Log);
            distanceView.setText(Util.convertDistance(distanceView.getContext(), distance));
            distanceView.setVisibility(View.VISIBLE);
            distanceIcon.setVisibility(View.VISIBLE);
        } else {
            distanceView.setText(R.string.unknow_planet);
            distanceView.setVisibility(View.VISIBLE);
            distanceIcon.setVisibility(View.GONE);
        }
        if(this.chat.ViewerCount != null && this.chat.ViewerCount > 0) {
            viewerView.setText(this.chat.ViewerCount + "");
            viewerView.setVisibility(View.VISIBLE);
            viewerIcon.setVisibility(View.VISIBLE);
        } else {
            viewerView.setVisibility(View.GONE);
            viewerIcon.setVisibility(View.GONE);
        }
        if(this.chat.ShareCount != null && this.chat.ShareCount > 0) {
            shareView.setText(this.chat.ShareCount + "");
            shareView.setVisibility(View.VISIBLE);
            shareIcon.setVisibility(View.VISIBLE);
        } else {
            shareView.setVisibility(View.GONE);
            shareIcon.setVisibility(View.GONE);
        }
        if (this.chat.VoteNumber != null && this.chat.VoteNumber > 0) {
            favView.setText(this.chat.VoteNumber + "");
            favView.setVisibility(View.VISIBLE);
            favIcon.setVisibility(View.VISIBLE);
        } else {
            favView.setVisibility(View.GONE);
            favIcon.setVisibility(View.GONE);
        }

        // In select mode a tap posts this chat as a SelectItemEvent and finishes mActivity;
        // otherwise the tap goes to the inherited multi-click handling set up by setOnMultiClick.
        if (isSelectFunction()) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getBus().post(new SelectItemEvent(ChatYkItem2Holder.this.chat));
                    mActivity.finish();
                }
            });
        } else {
            setOnMultiClick(itemView);
        }

        if (this.headIconView != null) {
            this.headIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chat's account, taken by absolute value, is compared with
                    // AppConfiguration's ACCOUNT_ID; a profile opens only when they differ, and a
                    // match does nothing.
                    if (Math.abs(ChatYkItem2Holder.this.chat.AccountID) != AppConfiguration.get().ACCOUNT_ID) {
                        ActivityHelper.goProfile(v.getContext(), Math.abs(ChatYkItem2Holder.this.chat.AccountID));
                    }
                }
            });
        }

        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens ItemActivity with the inherited channel's ID and the ID of the chat bound
                // at tap time.
                ItemActivity.goActivity(moreView.getContext(), channel.ID, ChatYkItem2Holder.this.chat.ID);
            }
        });

        // actionLayout is hidden for a chat with the "file" extra and shown otherwise, so a
        // recycled row is reset on every bind.
        if (this.chat.hasExtraInfo("file")) {
            actionLayout.setVisibility(View.GONE);
        } else {
            actionLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setTileWidth(int tileWidth) {
        this.tileWidth = tileWidth;
        themeView.getLayoutParams().width = this.tileWidth;
        themeView.getLayoutParams().height = this.tileWidth * 5 / 12;

        maskView.getLayoutParams().width = this.tileWidth;
        maskView.getLayoutParams().height = this.tileWidth * 5 / 12;

        moreView.getLayoutParams().height=this.tileWidth*5/12;
        ((RelativeLayout.LayoutParams)headIconView.getLayoutParams()).topMargin = tileWidth*5/12 - Util.dip2px(headIconView.getContext(),80);
        ((RelativeLayout.LayoutParams)nameView.getLayoutParams()).topMargin = tileWidth*5/12 - Util.dip2px(headIconView.getContext(),60);
    }

    @Override
    public void onSingleClicked() {
        // A single tap opens this row's chat through the inherited forChat.
        forChat(chat);
    }

    @Override
    public void onDoubleClicked() {
        // A double tap calls the inherited forChatList instead of opening the single chat.
        forChatList();
    }
}
