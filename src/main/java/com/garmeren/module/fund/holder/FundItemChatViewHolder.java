/*
 * Shows one Chat as an update row: its modify time, its message when present, and a thumbnail of
 * its file when present. A click on the thumbnail opens the file, or the chat's page if it has
 * one.
 */
package com.garmeren.module.fund.holder;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

public class FundItemChatViewHolder extends BaseViewHolder<Chat> {
    private View lineView;
    private TextView timeView;
    private TextView descView;
    private Chat chat;
    private ImageView imageView;

    public FundItemChatViewHolder(View itemView) {
        super(itemView);
        lineView = itemView.findViewById(R.id.line_view);
        timeView = (TextView) itemView.findViewById(R.id.time_view);
        descView = (TextView) itemView.findViewById(R.id.desc_view);
        imageView = (ImageView) this.itemView.findViewById(R.id.image_view);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only when FileUrl is non-null. A non-empty PageUrl is opened with 12 in
                // preference to the file, and otherwise the file is opened with 4.
                if (chat.FileUrl != null) {
                    if (TextUtils.isEmpty(chat.PageUrl)) {
                        ContainerActivity.go(mActivity, 4, TransferMgr.signUrl(chat.FileUrl));
                    } else {
                        ContainerActivity.go(mActivity, 12, TransferMgr.signUrl(chat.PageUrl));
                    }
                }
            }
        });
    }

    @Override
    public void bindData(Chat dataItem) {
        this.chat = dataItem;
        // "HH" is a 24-hour clock, so 09:00 and 21:00 are shown distinctly.
        timeView.setText(DateUtil.formatTime(this.chat.ModifyTime, "yyyy-MM-dd HH:mm"));
        // An empty message or file hides its view, so a reused row shows nothing stale.
        if (!TextUtils.isEmpty(this.chat.Message)) {
            descView.setText(this.chat.Message);
            descView.setVisibility(View.VISIBLE);
        } else {
            descView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(this.chat.FileUrl)) {
            imageView.setVisibility(View.VISIBLE);
            // Picasso uses the image view's layout width and height as the target size for the
            // center crop.
            Picasso.with(mActivity).load(TransferMgr.signUrl(this.chat.FileUrl)).resize(imageView.getLayoutParams().width, imageView.getLayoutParams().height).centerCrop().into(imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing, so the row keeps the sizes from its layout.
     */
    @Override
    public void setTileWidth(int width) {

    }
}
