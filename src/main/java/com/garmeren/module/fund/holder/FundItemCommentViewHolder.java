/*
 * Shows one Comment as a row with the author's avatar and name, a relative time, a dollar figure,
 * the message, and a share button. Sharing goes through ChatProxy with the comment's ID, its
 * Message and type 7. The shared title and image come from channel rather than from the comment.
 */
package com.garmeren.module.fund.holder;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

import java.util.List;

public class FundItemCommentViewHolder extends BaseViewHolder<Comment> {
    private ImageView hostIconView;
    private TextView hostNameView;
    private TextView timeView;
    private TextView donateCashView;
    private TextView messageView;
    private Comment comment;
    private View shareBtn;

    public FundItemCommentViewHolder(View itemView) {
        super(itemView);
        hostIconView = (ImageView) itemView.findViewById(R.id.host_icon_view);
        hostNameView = (TextView) itemView.findViewById(R.id.host_name_view);
        timeView = (TextView) itemView.findViewById(R.id.time_view);
        donateCashView = (TextView) itemView.findViewById(R.id.donate_cash_view);
        messageView = (TextView) itemView.findViewById(R.id.message_view);
        shareBtn = itemView.findViewById(R.id.share_btn);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A share follows only when ret is 1 and the Chat is non-null. The text uses
                // channel's DeviceName, falling back to the comment's Message. The image is
                // channel's signed cover URL, or null when channel has no cover.
                ChatProxy.getInstance().newShareItem(1470426L, comment.ID, channel.DeviceName, comment.Message, 7, new ChatCallback() {
                    @Override
                    public void callback(final Chat chat, List<Comment> list) {
                        if (ret == 1 && chat != null) {
                            final ShareEntry entry = new ShareEntry(5, "From " + chat.getAccountName() + " (" + mActivity.getResources().getString(R.string.app_name) + ")", !TextUtils.isEmpty(channel.DeviceName) ? channel.DeviceName
                                    : comment.Message, chat.getShareUrl(), !TextUtils.isEmpty(channel.CoverUrl) ? TransferMgr.signUrl(channel.CoverUrl) : null, chat.getAccountName(), "", null);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ShareHelper.sendShare(mActivity, entry);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    @Override
    public void bindData(Comment dataItem) {
        this.comment = dataItem;
        // The avatar lookup uses the absolute AccountID while the background color uses the raw
        // value. So a negative ID such as -42 loads face 42 but takes its color from -42.
        FaceLoader.load(mActivity, Math.abs(this.comment.AccountID), Util.getShortName(this.comment.m_FirstName, this.comment.m_LastName), Util.getBackgroundColor(this.comment.AccountID), hostIconView.getLayoutParams().width, hostIconView);
        hostNameView.setText(this.comment.getAccountName());
        // The time is shown relative to now rather than as a fixed date.
        timeView.setText(DateUtil.getDateTimeAgo(mActivity, this.comment.CreateTime));
        // The dollar figure is the comment's PhotoID with a "$" prefix and no grouping pattern.
        donateCashView.setText("$" + this.comment.PhotoID);
        messageView.setText(this.comment.Message);
    }

    /**
     * Needs no size work, so the row keeps the sizes from its layout.
     */
    @Override
    public void setTileWidth(int width) {

    }
}
