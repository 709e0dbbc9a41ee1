/*
 * Shows a Chat as an app tile: an image from the signed file URL, the title, the content and an
 * "appType" extra. Tapping the tile opens ItemActivity for the chat. Views are looked up once in
 * the constructor and reused on every bind.
 */
package com.garmeren.android.view.timeline;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

public class APPSHolder extends BaseViewHolder<Chat> {
    private ImageView appImageview;
    private TextView appTitleTextView;
    private TextView appInfoTextView;
    private Chat chat;
    private TextView appType;

    public APPSHolder(View itemView) {
        super(itemView);
        appImageview = (ImageView) itemView.findViewById(R.id.imageview_chat_apps);
        appTitleTextView = (TextView) itemView.findViewById(R.id.text_apps_title);
        appInfoTextView = (TextView) itemView.findViewById(R.id.text_apps_info);
        appType = (TextView) itemView.findViewById(R.id.text_apps_type);
    }

    @Override
    public void bindData(Chat data) {
        chat = data;
        // With null data, every view keeps what it showed before.
        if (chat != null) {
            // The image is loaded only for a non-empty FileUrl. Otherwise the ImageView keeps
            // whatever image a previous bind left in it.
            if (chat.FileUrl != null && chat.FileUrl.length() > 0) {
                Picasso.with(appImageview.getContext()).load(TransferMgr.signUrl(chat.FileUrl))
                        .into(appImageview);
            }
            appTitleTextView.setText(chat.getTitle());
            appInfoTextView.setText(chat.getContent());
            // A missing extra becomes an empty string, so a reused view does not keep an old type.
            appType.setText(chat.getExtraInfo("appType") == null ? "" : chat.getExtraInfo("appType"));

            // The listener reads the chat field when clicked, so it uses the most recently bound
            // chat's following id and ID.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ItemActivity.goActivity(mActivity, chat.getFollowingId(), chat.ID);
                }
            });
        }
    }

    @Override
    public void setTileWidth(int width) {

    }
}
