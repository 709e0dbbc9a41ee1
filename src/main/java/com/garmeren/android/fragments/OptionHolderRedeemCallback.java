/*
 * Handles a chat result for an OptionHolder. After the base callback has run, a successful
 * non-null result opens a dialog on the UI thread, with a message formatted from chat.Message.
 * Confirming dismisses the dialog and sends a comment under the configured free-claim id, and the
 * reply goes to an OptionHolderCommentCallback. The other button only dismisses the dialog.
 */
package com.garmeren.android.fragments;

import android.support.v7.app.AlertDialog;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;

import java.util.List;

/**
 * Shows the rate returned in chat.Message and, if the user confirms, sends the redeem comment.
 */
class OptionHolderRedeemCallback extends ChatCallback {
    final UserInfoFragment.OptionHolder holder;

    OptionHolderRedeemCallback(UserInfoFragment.OptionHolder h) {
        holder = h;
    }

    @Override
    public void callback(Chat chat) {
        super.callback(chat);
        // ret is filled by super.callback; a failed or empty result shows no dialog.
        if (ret == 1 && chat != null) {
            // The holder's fragment activity supplies both the UI thread and the dialog context.
            holder.fragment.mActivity.runOnUiThread(() -> new AlertDialog.Builder(holder.fragment.mActivity).setMessage(holder.fragment.mActivity.getString(R.string.duihaunbili, chat.Message)).setPositiveButton(R.string.all_redem, (dialog, which) -> {
                if (dialog != null) {
                    dialog.dismiss();
                }
                // The request carries an empty value list; only the fixed type codes 127 and 81
                // are sent.
                List<NameValue> values = NameValue.list();

                // Inside the lambda, this still refers to the enclosing
                // OptionHolderRedeemCallback, because lambdas do not rebind it.
                CommentProxy.getInstance().sendComment(AppConfiguration.get().freeClaimId, null, 127, 81, values, new OptionHolderCommentCallback(this));
            }).setNegativeButton(R.string.shaohou_redem, (dialog, which) -> {
                if (dialog != null) {
                    dialog.dismiss();
                }
                dialog.dismiss();
            }).show());
        }
    }
}
