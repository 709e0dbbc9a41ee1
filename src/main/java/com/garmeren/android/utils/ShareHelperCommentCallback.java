/*
 * Handles the finished comment request of a points claim by posting a ShareHelperPointsRunnable to
 * the activity's UI thread, keeping the activity and chat that the runnable reads for its message.
 */
package com.garmeren.android.utils;

import android.app.Activity;

import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;

class ShareHelperCommentCallback extends CommentCallback {
    final ShareHelper.PointsClaimCallback owner;
    final Activity activity;
    final Chat chat;

    ShareHelperCommentCallback(ShareHelper.PointsClaimCallback owner, Activity activity, Chat chat) {
        this.owner = owner;
        this.activity = activity;
        this.chat = chat;
    }

    @Override
    public void callback(Comment comment) {
        // runOnUiThread puts the toast on the main thread whichever thread delivers this callback.
        activity.runOnUiThread(new ShareHelperPointsRunnable(this));
    }
}
