/*
 * Shows one Chat as a square grid tile. The tile has a theme image, the owner's name, the distance
 * from the device's stored location, the viewer count, and a live or replay badge chosen from the
 * PageUrl suffix. bindData sizes the image from width, which only setTileWidth sets. In select
 * mode a tap on the image posts a SelectItemEvent and closes the activity. Otherwise a single tap
 * calls forChat and a double tap calls forChatList.
 */
package com.garmeren.android.view.timeline;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.ApplicationContext;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.animation.ImageScaleAnimation;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

public class ChatBriefHolder extends BaseViewHolder<Chat> {
    public View maskView;
    public ImageView themeView;
    public TextView nameView;
    public TextView actionView;
    public TextView distanceView;
    public TextView viewerView;
    public ImageView distanceIcon;
    public ImageView viewerIcon;
    private int width;
    public Chat chat;
    public View actionLayout;

    public ChatBriefHolder(View itemView) {
        super(itemView);
        maskView = itemView.findViewById(R.id.mask_view);
        nameView = itemView.findViewById(R.id.user_name_view);
        actionView = itemView.findViewById(R.id.action_view);
        distanceView = itemView.findViewById(R.id.location_distance_view);
        viewerView = itemView.findViewById(R.id.viewer_count_view);
        themeView = itemView.findViewById(R.id.theme_view);
        distanceIcon = itemView.findViewById(R.id.location_distance_icon);
        viewerIcon = itemView.findViewById(R.id.viewer_count_icon);
        actionLayout = itemView.findViewById(R.id.action_layout);
    }

    @Override
    public void bindData(Chat model) {
        chat = model;
        // Rewrites the bound chat's own PageUrl in place. For example, "x-.m3u8" with a ModifyTime
        // older than Constant.FIVE_MINUTES becomes "x-event.m3u8", which the badge step below then
        // shows as replay.
        if (!TextUtils.isEmpty(chat.PageUrl) && chat.PageUrl.endsWith("-.m3u8") && System.currentTimeMillis() - chat.ModifyTime > Constant.FIVE_MINUTES) {
            chat.PageUrl = chat.PageUrl.replaceAll("-.m3u8", "-event.m3u8");
        }
        if (chat.FileUrl != null && chat.FileUrl.length() > 0) {
            int[] size = Util.resize(width, width);
            // The file URL is signed by TransferMgr before loading. The scale animation runs only
            // after a successful load.
            Picasso.with(themeView.getContext()).load(TransferMgr.signUrl(chat.FileUrl)).resize(size[0], size[1]).centerCrop().into(themeView, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    new ImageScaleAnimation(themeView).start();
                }

                @Override
                public void onError() {

                }
            });
        } else {
            // Cancels any request still pending for this view, so an earlier chat's image cannot
            // land over the white placeholder.
            Picasso.with(themeView.getContext()).cancelRequest(themeView);
            themeView.setImageDrawable(new ColorDrawable(Color.WHITE));
        }
        nameView.setText(chat.getAccountName());
        if (Util.validateLocation(chat.Lat, chat.Log)) {
            // Distance is measured from the location stored in AppConfiguration. An invalid chat
            // location hides both the distance text and its icon.
            Double distance = Util.distance(AppConfiguration.get().lat, AppConfiguration.get().lng, chat.Lat, chat.Log);
            distanceView.setText(Util.convertDistance(distanceView.getContext(), distance));
            distanceView.setVisibility(View.VISIBLE);
            distanceIcon.setVisibility(View.VISIBLE);
        } else {
            distanceView.setText(R.string.unknow_planet);
            distanceView.setVisibility(View.GONE);
            distanceIcon.setVisibility(View.GONE);
        }
        // ViewerCount is a boxed value. Null and zero both hide the count and its icon.
        if (chat.ViewerCount != null && chat.ViewerCount > 0) {
            viewerView.setText(chat.ViewerCount + "");
            viewerView.setVisibility(View.VISIBLE);
            viewerIcon.setVisibility(View.VISIBLE);
        } else {
            viewerView.setVisibility(View.GONE);
            viewerIcon.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(chat.PageUrl)) {
            // A URL ending in "-vod.m3u8" or "-event.m3u8" gets the replay badge on dark blue. Any
            // other non-empty URL gets the live badge on dark red.
            if (chat.PageUrl.endsWith("-vod.m3u8") || chat.PageUrl.endsWith("-event.m3u8")) {
                actionView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_replay));
                actionView.setBackgroundResource(R.drawable.rounder_dark_blue_8);
            } else {
                actionView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_living));
                actionView.setBackgroundResource(R.drawable.rounder_dark_red_8);
            }
            actionView.setVisibility(View.VISIBLE);
        } else {
            actionView.setVisibility(View.GONE);
        }
        // The image's click behaviour is set again on every bind, so a recycled holder picks up
        // the current mode.
        if (isSelectFunction()) {
            themeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getBus().post(new SelectItemEvent(chat));
                    mActivity.finish();
                }
            });
        } else {
            setOnMultiClick(themeView);
        }
        // actionLayout is hidden for chats with file extra info and shown again for other chats,
        // so a recycled holder does not keep it hidden.
        if (chat.hasExtraInfo("file")) {
            actionLayout.setVisibility(View.GONE);
        } else {
            actionLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setTileWidth(int width) {
        // Makes the tile, and the image inside it, width by width pixels. The mask covers half the
        // height, so a width of 300 gives a mask of 150.
        this.width = width;
        itemView.getLayoutParams().width = width;
        itemView.getLayoutParams().height = width;
        themeView.getLayoutParams().width = width;
        themeView.getLayoutParams().height = width;
        maskView.getLayoutParams().height = width / 2;
    }

    @Override
    public void onSingleClicked() {
        forChat(chat);
    }

    @Override
    public void onDoubleClicked() {
        forChatList();
    }
}
