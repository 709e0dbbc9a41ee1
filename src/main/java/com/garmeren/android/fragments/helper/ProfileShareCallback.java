/*
 * Receives the chat fetched for the viewed profile and combines it with helper.mUser's fields into
 * a ShareEntry that ShareHelper sends. The chat supplies the title, share URL and account name;
 * the text and cover image come from the user.
 */
package com.garmeren.android.fragments.helper;

import android.text.TextUtils;

import com.garmeren.android.R;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.ShareHelper;

import java.util.List;

/**
 * Builds a share entry for the viewed user's profile from the fetched chat and opens the share
 * sheet.
 */
class ProfileShareCallback extends ChatCallback {
    /**
     * Source of the activity and the viewed user used to build the entry.
     */
    final UserInfoHeadHelper helper;

    ProfileShareCallback(UserInfoHeadHelper helper){
        this.helper = helper;
    }
    @Override
    public void callback(Chat chat, List<Comment> comments) {
        // Nothing is shared unless the request succeeded and returned a chat.
        if(ret != 1 || chat == null)
            return ;

        // The description prefers DeviceName over Description. The cover URL is signed only when
        // present; otherwise it is passed as null.
        final ShareEntry entry = new ShareEntry(5,
                "From " + chat.getAccountName() + " (" + helper.mActivity.getResources().getString(R.string.app_name) + ")",
                !TextUtils.isEmpty(helper.mUser.DeviceName) ? helper.mUser.DeviceName : helper.mUser.Description,
                chat.getShareUrl(),
                !TextUtils.isEmpty(helper.mUser.CoverUrl) ? TransferMgr.signUrl(helper.mUser.CoverUrl) : null,
                chat.getAccountName(),
                "", null);
        // Sharing opens UI, so it is posted to the UI thread from the callback.
        helper.mActivity.runOnUiThread(() -> ShareHelper.sendShare(helper.mActivity, entry));
    }
}
