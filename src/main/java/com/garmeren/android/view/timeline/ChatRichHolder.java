/*
 * Binds a Chat to a large timeline tile showing a theme image, the author's avatar and name, a
 * live or replay badge, a linked description, and counters for comments, distance, viewers, shares
 * and votes. setTileWidth sizes the square image and mask and places the avatar, name and info row
 * relative to the tile's bottom edge. bindData reuses that width for the image request, and it
 * rewrites a stale live URL on the Chat before choosing the badge. Each part is explicitly shown
 * or hidden, so a recycled view never keeps the previous chat's state. Clicks either return the
 * chat as a selection or go to the single and double click handlers.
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
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;

public class ChatRichHolder extends BaseViewHolder<Chat> {
    private final static String TAG = "ChatFullHolder";

    public ImageView headIconView;
    public TextView nameView;
    public View maskView;
    public View actionLayout;
    public TextView actionTextView;
    public ImageView actionImageView;
    public TextView descriptionView;
    public TextView distanceView;
    public TextView commentView;
    public TextView viewerView;
    public ImageView themeView;
    public TextView favView;

    public TextView shareView;
    private View moreInfoLayout;

    public ImageView commentIcon;
    public ImageView distanceIcon;
    public ImageView viewerIcon;
    public ImageView shareIcon;
    public ImageView favIcon;

    public Chat chat;
    /**
     * Square tile size in pixels, set by setTileWidth; it stays 0 until then, and while it is 0 or
     * less bindData falls back to the theme view's layout size.
     */
    private int tileWidth;

    public ChatRichHolder(View v) {
        super(v);

        actionLayout = v.findViewById(R.id.action_layout);
        moreInfoLayout = v.findViewById(R.id.more_info_container);
        headIconView = (ImageView) v.findViewById(R.id.head_icon_view);
        nameView = (TextView) v.findViewById(R.id.user_name_view);
        maskView = v.findViewById(R.id.mask_view);
        actionTextView = (TextView) v.findViewById(R.id.action_text_view);
        actionImageView = (ImageView) v.findViewById(R.id.action_image_view);
        themeView = (ImageView) v.findViewById(R.id.theme_image_view);
        descriptionView = (TextView) v.findViewById(R.id.description_view);
        // Lets links inside the rich description set in bindData respond to taps.
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        commentView = (TextView) v.findViewById(R.id.chat_count_view);
        distanceView = (TextView) v.findViewById(R.id.location_distance_view);
        viewerView = (TextView) v.findViewById(R.id.viewer_count_view);
        shareView = (TextView) v.findViewById(R.id.share_count_view);
        favView = (TextView) v.findViewById(R.id.fav_count_view);

        commentIcon = (ImageView) v.findViewById(R.id.chat_count_icon);
        distanceIcon = (ImageView) v.findViewById(R.id.location_distance_icon);
        viewerIcon = (ImageView) v.findViewById(R.id.viewer_count_icon);
        shareIcon = (ImageView) v.findViewById(R.id.share_count_icon);
        favIcon = (ImageView) v.findViewById(R.id.fav_count_icon);
    }

    @Override
    public void bindData(Chat data) {
        // Stored so the click listeners and the single and double click handlers read the
        // currently bound chat when they run.
        this.chat = data;

        // a live stream not modified for five minutes is shown as a replay
        if (chat.PageUrl != null && chat.PageUrl.endsWith("-.m3u8") &&
                System.currentTimeMillis() - chat.ModifyTime > Constant.FIVE_MINUTES) {
            // The new URL is written back into the Chat itself, so the badge check below and any
            // later bind see the replay form; for example, a URL ending in abc-.m3u8 becomes
            // abc-event.m3u8.
            chat.PageUrl = chat.PageUrl.replaceAll("-.m3u8", "-event.m3u8");
        }
        String name = Util.getShortName(chat.m_FirstName, chat.m_LastName);
        if (this.chat.FileUrl != null && this.chat.FileUrl.length() > 0) {
            String url = TransferMgr.signUrl(this.chat
                    .FileUrl);
            // Before setTileWidth runs, the image is sized from the layout params; afterwards both
            // sides use tileWidth, which keeps the request square.
            int width = tileWidth <= 0 ? themeView.getLayoutParams().width :
                    tileWidth;
            int height = tileWidth <= 0 ? themeView.getLayoutParams().height :
                    tileWidth;
            int[] size = Util.resize(width, height);
            // Center-cropping to the computed size fills the tile without stretching the image.
            Picasso.with(themeView.getContext()).load(url).resize(size[0], size[1]).centerCrop().into(themeView, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {

                }
            });
        } else {
            // With no file, a generated face built from the account id, the short name and a
            // colour derived from that id fills the theme image. Math.abs makes a negative id give
            // the same face as its positive form.
            FaceLoader.load(themeView.getContext(), Math.abs(this.chat.AccountID), name, Util
                    .getBackgroundColor(Math.abs(this.chat.AccountID)), themeView.getLayoutParams().width, themeView);
        }

        // The head icon may be absent from the layout, so it is loaded only when present.
        if (headIconView != null) {
            FaceLoader.load(headIconView.getContext(), Math.abs(this.chat.AccountID), name,
                    Util.getBackgroundColor(Math.abs(this.chat.AccountID)),
                    headIconView.getLayoutParams().width, headIconView);
        }
        nameView.setText(this.chat.getAccountName());

        if (!TextUtils.isEmpty(this.chat.PageUrl)) {
            if (actionTextView != null) {
                // This check runs after the rewrite above, so a stale live URL already ends in
                // -event.m3u8 and gets the replay badge; any other non-empty URL counts as live.
                if (chat.PageUrl.endsWith("-vod.m3u8") || chat.PageUrl.endsWith("-event.m3u8")) {
                    actionTextView.setText(ApplicationContext.getApplication()
                            .getString(R.string.broadcast_state_replay));
                    // Setting null drops any listener left on a recycled view.
                    actionTextView.setOnClickListener(null);
                    actionImageView.setImageResource(R.mipmap.replay);
                } else {
                    File dir = FileUtil.getDirectory("cache");
                    File file = new File(dir, this.chat.getId().toString());
                    actionTextView.setText(ApplicationContext.getApplication()
                            .getString(R.string.broadcast_state_living));
                    actionTextView.setOnClickListener(null);
                    actionImageView.setImageResource(R.mipmap.live);
                }
                // Both action views are shown again in case an earlier chat with no page URL hid
                // them.
                actionTextView.setVisibility(View.VISIBLE);
                actionImageView.setVisibility(View.VISIBLE);
            }
        } else {
            if (actionTextView != null) {
                actionTextView.setVisibility(View.GONE);
                actionImageView.setVisibility(View.GONE);
            }
        }

        Util.setRichText(descriptionView, chat.Title);
        // CommentCount is nullable; null or zero hides both the number and its icon, and every
        // counter below follows the same rule.
        if (chat.CommentCount != null &&
                chat.CommentCount > 0) {
            commentView.setText("" + chat.CommentCount);
            commentView.setVisibility(View.VISIBLE);
            commentIcon.setVisibility(View.VISIBLE);
        } else {
            commentView.setVisibility(View.GONE);
            commentIcon.setVisibility(View.GONE);
        }
        // The distance runs from the configured current position to the chat's coordinates.
        if (Util.validateLocation(chat.Lat, chat.Log)) {
            Double distance = Util.distance(AppConfiguration.get().lat, AppConfiguration.get().lng, chat.Lat,
                    chat.Log);
            distanceView.setText(Util.convertDistance(distanceView.getContext(), distance));
            distanceView.setVisibility(View.VISIBLE);
            distanceIcon.setVisibility(View.VISIBLE);
        } else {
            // With no valid location, the text stays visible and shows the unknown-place string;
            // only the icon is hidden.
            distanceView.setVisibility(View.VISIBLE);
            distanceView.setText(R.string.unknow_planet);
            distanceIcon.setVisibility(View.GONE);
        }
        if (chat.ViewerCount != null &&
                chat.ViewerCount > 0) {
            viewerView.setText("" + chat.ViewerCount);
            viewerView.setVisibility(View.VISIBLE);
            viewerIcon.setVisibility(View.VISIBLE);
        } else {
            viewerView.setVisibility(View.GONE);
            viewerIcon.setVisibility(View.GONE);
        }
        if (chat.ShareCount != null &&
                chat.ShareCount > 0) {
            shareView.setText("" + chat.ShareCount);
            shareView.setVisibility(View.VISIBLE);
            shareIcon.setVisibility(View.VISIBLE);
        } else {
            shareView.setVisibility(View.GONE);
            shareIcon.setVisibility(View.GONE);
        }
        if (chat.VoteNumber != null &&
                chat.VoteNumber > 0) {
            favView.setText("" + chat.VoteNumber);
            favView.setVisibility(View.VISIBLE);
            favIcon.setVisibility(View.VISIBLE);
        } else {
            favView.setVisibility(View.GONE);
            favIcon.setVisibility(View.GONE);
        }
        // In selection mode a tap posts this chat on the event bus and closes the activity;
        // otherwise setOnMultiClick takes over the item view's clicks.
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
        if (headIconView != null) {
            headIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the avatar opens a profile only when it belongs to an account other
                    // than the signed-in one.
                    if (Math.abs(chat.AccountID) != AppConfiguration.get().ACCOUNT_ID) {
                        ActivityHelper.goProfile(view.getContext(), Math.abs(chat.AccountID));
                    }
                }
            });
        }
        // A "file" chat hides actionLayout; any other chat shows it again on a recycled view.
        if (chat.hasExtraInfo("file")) {
            actionLayout.setVisibility(View.GONE);
        } else {
            actionLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Makes the theme image and mask a tileWidth square and places the avatar, name and info row
     * at fixed dp distances above the tile's bottom edge. For example, with tileWidth 600 and 100
     * dp converting to 300 px, the avatar's top margin is 300. This assumes headIconView, nameView
     * and moreInfoLayout exist with RelativeLayout params. When it runs before bindData, the image
     * request also uses tileWidth.
     */
    @Override
    public void setTileWidth(int width) {
        this.tileWidth = width;
        themeView.getLayoutParams().width = tileWidth;
        themeView.getLayoutParams().height = tileWidth;

        maskView.getLayoutParams().width = tileWidth;
        maskView.getLayoutParams().height = tileWidth;

        ((RelativeLayout.LayoutParams) headIconView.getLayoutParams()).topMargin =
                tileWidth - Util.dip2px(headIconView.getContext(), 100);
        ((RelativeLayout.LayoutParams) nameView.getLayoutParams()).topMargin =
                tileWidth - Util.dip2px(headIconView.getContext(), 90);
        ((RelativeLayout.LayoutParams) moreInfoLayout.getLayoutParams()).topMargin =
                tileWidth - Util.dip2px(headIconView.getContext(), 30);
    }

    /**
     * A single click passes the bound chat to forChat; a double click calls forChatList without
     * it.
     */
    @Override
    public void onSingleClicked() {
        forChat(chat);
    }

    @Override
    public void onDoubleClicked() {
        forChatList();
    }

}
