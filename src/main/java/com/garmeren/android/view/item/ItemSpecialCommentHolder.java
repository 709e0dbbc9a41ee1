/*
 * Shows a comment's media as a cover image and lets its author delete the comment by long-pressing
 * the cover. bindData stores the comment and resolves PageUrl to one of three Picasso sources; the
 * long-press handler reads that stored comment, so a bind must come first. A confirmed delete
 * calls CommentProxy and, on success, posts a CommentDataRefreshEvent for the list to react to.
 */
package com.garmeren.android.view.item;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.CommentDataRefreshEvent;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.StreamEntry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

public class ItemSpecialCommentHolder extends BaseViewHolder<Comment>{
    private ImageView coverView;
    private Comment comment;

    public ItemSpecialCommentHolder(View itemView) {
        super(itemView);
        coverView = (ImageView) itemView.findViewById(R.id.iv_event_cover);
        coverView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Only the author, matched by absolute account ID against ACCOUNT_ID, gets the
                // dialog, and returning true consumes the press; for anyone else false is returned
                // so the long press is left to other handlers.
                if (Math.abs(comment.getAccountId()) == AppConfiguration.get().ACCOUNT_ID) {
                    new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                            .setTitle(R.string.delete)
                            .setMessage(R.string.delete_this_comment)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, int which) {
                                    CommentProxy.getInstance().deleteComment(comment.getFollowingId(), comment.getId(), new BaseCallback() {
                                        @Override
                                        public void callback() {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // A ret of 1 refreshes the list and dismisses the
                                                    // dialog; any other value shows a failure Snackbar
                                                    // on the cover.
                                                    if (ret == 1) {
                                                        EventBus.getBus().post(new CommentDataRefreshEvent(comment, false));
                                                        dialog.dismiss();
                                                    } else {
                                                        Snackbar.make(coverView, R.string.tip_del_failed, Snackbar.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void bindData(Comment data) {
        comment = data;
        String url = data.PageUrl;

        // With an empty URL nothing is loaded, so a recycled view keeps its previous image.
        if (!TextUtils.isEmpty(url)) {
            Picasso picasso = Picasso.with(coverView.getContext());
            RequestCreator requestCreator;
            // Source choice: an http or https URL is signed and fetched remotely. A string that
            // validateNumber accepts, such as "42", is a StreamEntry record ID whose file path is
            // loaded, or the placeholder if no such record exists. Anything else is taken as a
            // local file path.
            if (url.startsWith("http://")||url.startsWith("https://")) {
                requestCreator = picasso.load(TransferMgr.signUrl(url));
            } else if (Util.validateNumber(url)) {
                StreamEntry entry = StreamEntry.load(StreamEntry.class, Long.parseLong(url));
                requestCreator = entry == null ? picasso.load(R.mipmap.photolib_white) : picasso.load(new File(entry.path));
            } else {
                requestCreator = picasso.load(new File(url));
            }
            // The same placeholder also stands in when the chosen source fails to load.
            requestCreator.error(R.mipmap.photolib_white).into(coverView);
        }
    }

    @Override
    public void setTileWidth(int width) {

    }
}
