/*
 * Binds a Chat into a compact row showing a cover image, the account name, the title, a live or
 * replay badge and a viewer count. The constructor looks up the views once. bindData rewrites
 * stale stream URLs, picks a signed cover image or a generated face, and sets the visibility of
 * every optional view both ways on each bind. setTileWidth sizes only the cover, as a 12:5 strip,
 * and stores the width that bindData later uses for image requests. Taps go to select-mode
 * handling or to the inherited single and double click actions.
 */
package com.garmeren.android.view.timeline;

import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.ApplicationContext;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class ChatYkItem3Holder extends BaseViewHolder<Chat> {
    public TextView nameView, actionTextView;
    public ImageView themeView, actionImageView;
    public TextView descriptionView, viewerView;
    public View actionLayout;
    /**
     * Last bound Chat; the select listener and onSingleClicked read it when tapped, not when
     * bound.
     */
    public Chat chat;
    /**
     * Zero until setTileWidth is called; bindData then uses the theme view's layout size instead.
     */
    private int tileWidth;
    public ImageView viewerIcon;
    private static final String TAG = "ChatFullHolder";

    public ChatYkItem3Holder(View itemView) {
        super(itemView);
        actionLayout = itemView.findViewById(R.id.action_layout);
        nameView = (TextView) itemView.findViewById(R.id.user_name_view);
        actionTextView = (TextView) itemView.findViewById(R.id.action_text_view);
        actionImageView = (ImageView) itemView.findViewById(R.id.action_image_view);
        themeView = (ImageView) itemView.findViewById(R.id.theme_image_view);
        descriptionView = (TextView) itemView.findViewById(R.id.description_view);
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        viewerView =  (TextView) itemView.findViewById(R.id.viewer_count_view);
        viewerIcon =  (ImageView) itemView.findViewById(R.id.viewer_count_icon);
    }

    @Override
    public void bindData(Chat chat) {
        this.chat = chat;
        // A URL ending "-.m3u8" whose chat was modified more than FIVE_MINUTES ago becomes
        // "-event.m3u8", which shows it as replay. The change is written back into the Chat.
        if (this.chat.PageUrl != null && this.chat.PageUrl.endsWith("-.m3u8")) {
            if ((System.currentTimeMillis() - this.chat.ModifyTime) > Constant.FIVE_MINUTES) {
                this.chat.PageUrl = this.chat.PageUrl.replaceAll("-.m3u8", "-event.m3u8");
            }
        }

        String name = Util.getShortName(this.chat.m_FirstName, this.chat.m_LastName);
        // A cover loads only if FileUrl is non-empty and contains "sc" plus the chat ID, e.g.
        // "sc7" for ID 7; any other chat gets a generated face.
        if (this.chat.FileUrl != null && this.chat.FileUrl.length() > 0 && this.chat.FileUrl.contains("sc" + this.chat.ID)) {
            String fileURL = TransferMgr.signUrl(this.chat.FileUrl);
            // A positive tile width makes the request square, tileWidth by tileWidth, and
            // centerCrop cuts it to the view's shape.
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
            // Math.abs maps a negative AccountID to the same face and color as its positive value.
            FaceLoader.load(themeView.getContext(), Math.abs(this.chat.AccountID), name, Util.getBackgroundColor(Math.abs(this.chat.AccountID)), themeView.getLayoutParams().width, themeView);
        }
        nameView.setText(this.chat.getAccountName());

        if (!TextUtils.isEmpty(this.chat.PageUrl)) {
            if (actionTextView != null) {
                // -vod.m3u8 and -event.m3u8 show replay; any other non-empty PageUrl shows live,
                // and the text's click listener is cleared in both cases.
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
            // A null or empty PageUrl hides the badge text and image.
            if (actionTextView != null) {
                actionTextView.setVisibility(View.GONE);
                actionImageView.setVisibility(View.GONE);
            }
        }
        Util.setRichText(descriptionView, this.chat.Title);

        // A null or zero viewer count hides both text and icon, so a recycled row never shows the
        // previous chat's count.
        if(this.chat.ViewerCount != null && this.chat.ViewerCount > 0) {
            viewerView.setText(this.chat.ViewerCount + "");
            viewerView.setVisibility(View.VISIBLE);
            viewerIcon.setVisibility(View.VISIBLE);
        } else {
            viewerView.setVisibility(View.GONE);
            viewerIcon.setVisibility(View.GONE);
        }

        // Select mode posts this chat as a SelectItemEvent and finishes mActivity; otherwise the
        // inherited multi-click setup handles taps.
        if (isSelectFunction()) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getBus().post(new SelectItemEvent(ChatYkItem3Holder.this.chat));
                    mActivity.finish();
                }
            });
        } else {
            setOnMultiClick(itemView);
        }

        // actionLayout is hidden for file chats and shown otherwise, so recycled rows are
        // reset.
        if (this.chat.hasExtraInfo("file")) {
            actionLayout.setVisibility(View.GONE);
        } else {
            actionLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setTileWidth(int tileWidth) {
        this.tileWidth = tileWidth;
        // Only the theme image is resized here: width tileWidth, height tileWidth*5/12, so 720
        // gives 300.
        themeView.getLayoutParams().width = this.tileWidth;
        themeView.getLayoutParams().height = this.tileWidth * 5 / 12;
    }

    @Override
    public void onSingleClicked() {
        // A single tap opens the bound chat through the inherited forChat; a double tap calls
        // forChatList.
        forChat(chat);
    }

    @Override
    public void onDoubleClicked() {
        forChatList();
    }
}
