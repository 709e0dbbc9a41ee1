/*
 * Specializes the image chat bubble for files. The parent's layout hooks are overridden to use
 * file_layout and to show the title as text. On tap it plays, opens or downloads the file.
 */
package com.garmeren.module.eos.holder;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.service.VoicePlayService;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.module.eos.control.OnItemClickListener;

/**
 * Chat bubble with a file, shown by its title. A tap plays an audio file, opens a file already
 * downloaded (by this account and title) or downloads it.
 */
public class ChainFileChatViewHolder extends ChainImageChatViewHolder {

    public ChainFileChatViewHolder(View itemView, OnItemClickListener onItemClickListener) {
        super(itemView, onItemClickListener);
    }

    @Override
    protected View contentView() {
        return itemView.findViewById(R.id.file_layout);
    }

    @Override
    protected void bindContent(EosHotNewsBean bean) {
        // Made visible here because file bubbles show their title as text.
        textContentView.setVisibility(View.VISIBLE);
        textContentView.setText(bean.getTitle());
    }

    @Override
    protected void openContent() {
        String url = eosHotNewsBean.getFileUrl();
        // A bubble without a URL does nothing on tap.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String account = String.valueOf(AppConfiguration.get().ACCOUNT_ID);
        // The suffix check is case-sensitive and has no dot, so x.MP3 is not played while any URL
        // ending in wav is.
        if (url.endsWith("mp3") || url.endsWith("m4a") || url.endsWith("wav")) {
            Intent intent = new Intent(itemView.getContext(), VoicePlayService.class);
            intent.putExtra("url", url);
            intent.putExtra("action", VoicePlayService.ACTION_PLAY);
            // Audio is played by the service from the URL, skipping the local file checks.
            itemView.getContext().startService(intent);
        } else if (SystemUtil.fileIsExists(account, eosHotNewsBean.getTitle())) {
            FileUtil.openFile(mActivity, account, eosHotNewsBean.getTitle());
        } else {
            SystemUtil.downloadFile(mActivity, account, eosHotNewsBean.getTitle(), url);
        }
    }
}
