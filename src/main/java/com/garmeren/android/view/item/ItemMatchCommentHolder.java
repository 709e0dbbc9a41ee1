/*
 * Shows one comment on a match entry: an avatar loaded from the comment's PageUrl, and a sender
 * name and text split out of the comment message. Each bind first removes the long-press handler.
 * It then fetches, asynchronously, the event that the entry follows. When the event arrives and
 * the holder still shows the same comment, a delete-on-long-press action is attached if the
 * current account matches the commenter, the entry's author or the event's owner. A confirmed
 * deletion goes through CommentProxy. On success it posts a CommentDataRefreshEvent on the
 * EventBus so listeners can refresh; on failure it shows a snackbar. Network callbacks switch to
 * the UI thread before touching views.
 */
package com.garmeren.android.view.item;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.CommentDataRefreshEvent;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.StreamEntry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

public class ItemMatchCommentHolder extends BaseViewHolder<Comment> {
    private final TextView commentMsg;
    /**
     * Entry that the shown comments belong to, fixed for the holder's life; its following id picks
     * the event fetched on every bind.
     */
    private final Entry mItem;
    public int flag;
    public Comment comment;
    private ImageView senderHeadView;
    private TextView senderNameView;

    public ItemMatchCommentHolder(View itemView, Entry item) {
        super(itemView);
        mItem = item;
        senderHeadView = itemView.findViewById(R.id.user_head_icon);
        senderNameView = itemView.findViewById(R.id.user_name);
        commentMsg = itemView.findViewById(R.id.comment_msg);
    }

    @Override
    public void setTileWidth(int tileWidth) {
    }

    @Override
    public void bindData(final Comment data) {
        comment = data;
        // Without this reset, a recycled row would keep the previous comment's delete action until
        // the async check answers.
        itemView.setOnLongClickListener(null);
        // The answer may come after the holder has been rebound, so the UI-thread step below
        // checks that it is still current.
        EventProxy.getInstance().getEvent(mItem.getFollowingId(), new EventCallback() {
            @Override
            public void callback(final Event event) {
                // Any result other than ret 1 with a non-null event leaves the row with no
                // long-press action.
                if (ret == 1 && event != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Reference check against the bound field: if another comment was
                            // bound while the request was in flight, the stale result attaches
                            // nothing.
                            if (comment != data) return;
                            // Account ids are compared by absolute value, so a negative id on the
                            // comment, entry or event still matches the current ACCOUNT_ID.
                            if (Math.abs(data.getAccountId()) == AppConfiguration.get().ACCOUNT_ID || Math.abs(mItem.getAccountId()) == AppConfiguration.get().ACCOUNT_ID||Math.abs(event.getAccountId()) == AppConfiguration.get().ACCOUNT_ID) {//评论者、条目作者或频道所有者可删除评论
                                // The listener is cleared on every bind and set here only when the
                                // current user may delete.
                                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View v) {// 长按删除信息
                                        new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                                                .setTitle(R.string.delete)
                                                .setMessage(R.string.delete_this_comment)
                                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(final DialogInterface d, int which) {
                                                        // The delete request uses the comment's following id
                                                        // and its own id.
                                                        CommentProxy.getInstance().deleteComment(comment.getFollowingId(), comment.getId(), new BaseCallback() {
                                                            @Override
                                                            public void callback() {
                                                                mActivity.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        // Only a success dismisses the dialog, and the
                                                                        // refresh event carries the comment with false. On
                                                                        // failure the dialog stays open and a short snackbar
                                                                        // anchored to the name view reports the error.
                                                                        if (ret == 1) {
                                                                            EventBus.getBus()
                                                                                    .post(new CommentDataRefreshEvent(comment, false));
                                                                            d.dismiss();
                                                                        } else Snackbar.make(senderNameView, R.string.tip_del_failed, Snackbar.LENGTH_SHORT).show();
                                                                    }
                                                                });
                                                            }
                                                        });
                                                    }
                                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                                        // Returning true consumes the long press so no click is
                                        // delivered after it.
                                        return true;
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
        // With an empty PageUrl no load starts, and the avatar view keeps whatever it last showed.
        String pageUrl = comment.PageUrl;
        if (!TextUtils.isEmpty(pageUrl)) {
            Picasso picasso = Picasso.with(senderHeadView.getContext());
            RequestCreator creator;
            // PageUrl comes in three forms. An http(s) URL is signed by TransferMgr. A value that
            // Util.validateNumber accepts is parsed as a StreamEntry id and loaded from that row's
            // file path, or shows the placeholder if no row exists. Anything else is loaded as a
            // file path. For example, "42" loads the file of StreamEntry 42.
            if (pageUrl.startsWith("http://") || pageUrl.startsWith("https://")) {
                creator = picasso.load(TransferMgr.signUrl(pageUrl));
            } else {
                if (Util.validateNumber(pageUrl)) {
                    StreamEntry entry = StreamEntry.load(StreamEntry.class, Long.parseLong(pageUrl));
                    creator = entry == null ? picasso.load(R.mipmap.photolib_white) : picasso.load(new File(entry.path));
                } else {
                    File file = new File(pageUrl);
                    creator = picasso.load(file);

                }
            }
            // The same placeholder replaces any image that fails to load.
            creator.error(R.mipmap.photolib_white);
            creator.into(senderHeadView);
        }
        // The message packs the name and text around "%|": the name is everything before the first
        // marker and the text everything after the last. For example, "Ann%|Nice run" gives name
        // "Ann" and text "Nice run". A message without the marker updates neither view.
        if (data.Message.contains("%|")) {
            Util.setRichText(commentMsg, data.Message.substring(data.Message.lastIndexOf("%|")+2, data.Message.length()));
            Util.setRichText(senderNameView, data.Message.substring(0, data.Message.indexOf("%|")));
        }
    }

}
