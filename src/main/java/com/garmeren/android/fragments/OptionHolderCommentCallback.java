/*
 * Shows the result of a comment request as a short Snackbar anchored to the icon view of the
 * holder reached through the enclosing redeem callback.
 */
package com.garmeren.android.fragments;

import android.support.design.widget.Snackbar;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.model.Comment;

class OptionHolderCommentCallback extends CommentCallback {
    final OptionHolderRedeemCallback outer;

    OptionHolderCommentCallback(OptionHolderRedeemCallback p) {
        outer = p;
    }

    @Override
    public void callback(Comment comment) {
        // The inherited ret equals 1 on success; any other value shows the failure tip.
        if (ret == 1) {
            Snackbar.make(outer.holder.iconView, R.string.tip_operation_success, Snackbar.LENGTH_SHORT).show();
        } else {
            Snackbar.make(outer.holder.iconView, R.string.tip_operation_failed, Snackbar.LENGTH_SHORT).show();
        }
    }
}
