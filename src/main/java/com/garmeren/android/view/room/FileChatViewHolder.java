/*
 * Shows a file chat as a title, icon and info line and opens the file on click. bindData shows the
 * go button only for state 0 and hides an empty title. executeClick picks a route by how FileUrl
 * ends: PDFs open in a browser page, directly with the signed URL when TransferConfig reports
 * China and otherwise inside an online viewer. Office documents open in an online viewer with the
 * signed URL encoded, and anything else is downloaded.
 */
package com.garmeren.android.view.room;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.SystemUtil;

import java.util.List;

public class FileChatViewHolder extends BaseChatViewHolder {

    public TextView titleView;
    public ImageView imageView;
    public TextView messageView;

    public FileChatViewHolder(View itemView, boolean isRightParent) {
        super(itemView, isRightParent);
        titleView = (TextView) itemView.findViewById(R.id.name_view);
        imageView = (ImageView) itemView.findViewById(R.id.icon_view);
        messageView = (TextView) itemView.findViewById(R.id.info_view);
        // Set visible at creation, but bindData sets it again for each item because holders are
        // reused.
        goItemBtn.setVisibility(View.VISIBLE);
    }

    @Override
    public void bindData(Chat chat) {
        super.bindData(chat);
        if (chat.state == 0) {
            goItemBtn.setVisibility(View.VISIBLE);
        } else {
            goItemBtn.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(chat.Title)) {
            titleView.setText(chat.Title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void configClick() {
        // Plain clicks go to the base class's itemClickListener, and long clicks to this holder's
        // own long-click handling.
        titleView.setOnClickListener(itemClickListener);
        messageView.setOnClickListener(itemClickListener);
        imageView.setOnClickListener(itemClickListener);

        titleView.setOnLongClickListener(this);
        messageView.setOnLongClickListener(this);
        imageView.setOnLongClickListener(this);
    }

    @Override
    protected void executeClick() {
        // The ending checks are case-sensitive and match without a dot, so REPORT.PDF takes the
        // download branch.
        if(chat.FileUrl != null && chat.FileUrl.endsWith("pdf")){
            if(TransferConfig.get().isInChina) {
                BrowserActivity.goActivity(itemView.getContext(), "Document", TransferMgr.signUrl(chat.FileUrl));
            }else{
                BrowserActivity.goActivity(itemView.getContext(), "Document",
                        "https://docs.google.com/gview?embedded=true&url="+TransferMgr.signUrl(chat.FileUrl));
            }
        }else if(chat.FileUrl != null && (chat.FileUrl.endsWith("doc")||chat.FileUrl.endsWith("docx")||
                chat.FileUrl.endsWith("xlsx")||chat.FileUrl.endsWith("xls") || chat.FileUrl.endsWith("ppt")
                || chat.FileUrl.endsWith("pptx"))){
            BrowserActivity.goActivity(itemView.getContext(), "Document",
                    "https://view.officeapps.live.com/op/view.aspx?src="+Uri.encode(TransferMgr.signUrl(chat.FileUrl)));
        }else {
            // The download uses the current account ID and the chat Title as the file name.
            SystemUtil.downloadFile(itemView.getContext(), String.valueOf(AppConfiguration.get().ACCOUNT_ID), chat.Title, chat.FileUrl);
        }

    }

    @Override
    protected List<NameValue> getExtraAction() {
        // Adds nothing to the list from NameValue.list(), so no detail action is offered.
        return NameValue.list();
    }
}
