/*
 * Binds a Chat into a row with a cover image, head icon, account name, title and viewer count,
 * using views found once in the constructor. Unlike a stream row it shows no live or replay badge
 * and leaves PageUrl untouched. bindData picks a signed cover image or a generated face and sets
 * each optional view's visibility both ways, so recycled rows reset. setTileWidth stores the width
 * that image requests use and sizes the cover as a 12:5 strip.
 */
package com.garmeren.android.view.timeline;

import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class ChatYkItem4Holder extends BaseViewHolder<Chat> {
    public TextView nameView;
    public ImageView headIconView, themeView;
    public TextView descriptionView, viewerView;
    public View actionLayout;
    public ImageView viewerIcon;
    public Chat chat;
    /**
     * Zero until setTileWidth runs; bindData then requests covers at the theme view's layout size.
     */
    private int tileWidth;
    private static final String TAG = "ChatFullHolder";

    public ChatYkItem4Holder(View itemView) {
        super(itemView);
        actionLayout = itemView.findViewById(R.id.action_layout);
        headIconView = (ImageView) itemView.findViewById(R.id.head_icon_view);
        nameView = (TextView) itemView.findViewById(R.id.user_name_view);
        themeView = (ImageView) itemView.findViewById(R.id.theme_image_view);
        descriptionView = (TextView) itemView.findViewById(R.id.description_view);
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        viewerView =  (TextView) itemView.findViewById(R.id.viewer_count_view);
        viewerIcon =  (ImageView) itemView.findViewById(R.id.viewer_count_icon);
    }

    @Override
    public void bindData(Chat chat) {
        this.chat = chat;
        String name = Util.getShortName(this.chat.m_FirstName, this.chat.m_LastName);
        // Only a non-empty FileUrl containing "sc" and this chat's ID, such as "sc15" for ID 15,
        // is loaded as a cover; otherwise the theme view gets the account's generated face.
        if (this.chat.FileUrl != null && this.chat.FileUrl.length() > 0 && this.chat.FileUrl.contains("sc" + this.chat.ID)) {
            String fileURL = TransferMgr.signUrl(this.chat.FileUrl);
            // With a positive tile width the request is tileWidth square and centerCrop trims it
            // to the view.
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
            FaceLoader.load(themeView.getContext(), Math.abs(this.chat.AccountID), name, Util.getBackgroundColor(Math.abs(this.chat.AccountID)), themeView.getLayoutParams().width, themeView);
        }
        if (headIconView != null) {
            // The head icon shows the same generated face, keyed by the absolute AccountID; a
            // layout without it skips this step.
            FaceLoader.load(headIconView.getContext(), Math.abs(this.chat.AccountID), name, Util.getBackgroundColor(Math.abs(this.chat.AccountID)), headIconView.getLayoutParams().width, headIconView);
        }
        nameView.setText(this.chat.getAccountName());

        Util.setRichText(descriptionView, this.chat.Title);

        // Null or zero viewers hide both text and icon.
        if(this.chat.ViewerCount != null && this.chat.ViewerCount > 0) {
            viewerView.setText(this.chat.ViewerCount + "");
            viewerView.setVisibility(View.VISIBLE);
            viewerIcon.setVisibility(View.VISIBLE);
        } else {
            viewerView.setVisibility(View.GONE);
            viewerIcon.setVisibility(View.GONE);
        }

        // Select mode posts the chat as a SelectItemEvent and finishes mActivity; otherwise taps
        // use the inherited multi-click handling.
        if (isSelectFunction()) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getBus().post(new SelectItemEvent(ChatYkItem4Holder.this.chat));
                    mActivity.finish();
                }
            });
        } else {
            setOnMultiClick(itemView);
        }

        if (headIconView !=null) {
            headIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A profile opens only when the chat's absolute AccountID differs from
                    // AppConfiguration's ACCOUNT_ID, and the chat is read at tap time.
                    if (Math.abs(ChatYkItem4Holder.this.chat.AccountID) != AppConfiguration.get().ACCOUNT_ID) {
                        ActivityHelper.goProfile(view.getContext(),Math.abs(ChatYkItem4Holder.this.chat.AccountID));
                    }
                }
            });
        }

        // actionLayout is hidden for chats with a file extra and shown otherwise, so recycled binds stay correct.
        if (this.chat.hasExtraInfo("file"))
            actionLayout.setVisibility(View.GONE);
        else
            actionLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void setTileWidth(int tileWidth) {
        this.tileWidth = tileWidth;
        // Cover height is tileWidth*5/12, so 1080 gives 450.
        themeView.getLayoutParams().width = this.tileWidth;
        themeView.getLayoutParams().height = this.tileWidth * 5 / 12;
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
