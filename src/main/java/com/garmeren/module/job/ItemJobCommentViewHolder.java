/*
 * Binds one comment of a job entry into a list row, showing the sender's avatar, name, text and
 * relative post time, plus a delete control. bindData stores the comment in a field that the
 * avatar and delete click listeners read, so those listeners rely on a prior bind. Whether the
 * delete control is shown is decided only after EventProxy returns the event for the entry's
 * following id. Confirming a delete calls CommentProxy, and on success posts a
 * JobCommentDataRefreshEvent with the comment on the EventBus. Each network reply is handled on
 * the UI thread through mActivity.runOnUiThread.
 */
package com.garmeren.module.job;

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
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

/**
 * The entry is fixed at construction and is shared by every comment this holder binds, while the
 * comment itself changes on each bind.
 */
public class ItemJobCommentViewHolder extends BaseViewHolder<Comment> {
    /**
     * Set by bindData and read by the avatar and delete listeners when they are clicked.
     */
    public Comment comment;
    public int flag;
    public ImageView imageView;
    private final Entry mItem;
    private ImageView senderHeadView;
    private TextView senderNameView;
    private final TextView commentMsg;
    private final TextView postTime;
    private final TextView delComment;

    public ItemJobCommentViewHolder(final View view, Entry item) {
        super(view);
        this.mItem = item;
        senderHeadView = view.findViewById(R.id.sender_head_view);
        senderNameView = view.findViewById(R.id.sender_name_view);
        commentMsg = view.findViewById(R.id.comment_msg);
        postTime = view.findViewById(R.id.post_time);
        delComment = view.findViewById(R.id.del_comment);

        senderHeadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sign of AccountID is dropped before opening the profile, the same way
                // account ids are compared in bindData.
                ActivityHelper.goProfile(v.getContext(), Long.valueOf(Math.abs(comment.AccountID)));
            }
        });

        delComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                        .setTitle(R.string.delete)
                        .setMessage(R.string.delete_this_item)
                        .setPositiveButton(R.string.confirm,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, int which) {
                                        // The comment is deleted by its following id and its own
                                        // id. The callback switches to the UI thread because it
                                        // touches the dialog and views.
                                        CommentProxy.getInstance().deleteComment(comment.getFollowingId(), comment.getId(), new BaseCallback() {
                                            @Override
                                            public void callback() {
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Only ret == 1 counts as success. For any other
                                                        // value a snackbar anchored to the delete button
                                                        // reports the failure and no refresh event is
                                                        // posted.
                                                        if (ret == 1) {
                                                            EventBus.getBus().post(new JobCommentDataRefreshEvent(comment, false));
                                                            dialog.dismiss();
                                                        } else {
                                                            Snackbar.make(delComment, R.string.tip_del_failed, Snackbar.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    }
                                })
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
            }
        });
    }

    @Override
    public void bindData(final Comment data) {
        this.comment = data;
        // The event is fetched on every bind. If the reply has ret other than 1 or a null event,
        // the delete visibility is not touched and keeps whatever value the holder last had.
        EventProxy.getInstance().getEvent(mItem.getFollowingId(), new EventCallback() {
            @Override
            public void callback(final Event mChannel) {
                if (ret == 1 && mChannel != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Deleting is offered to the commenter, the entry owner and the channel owner
                            if (Math.abs(data.getAccountId()) == AppConfiguration.get().ACCOUNT_ID || Math.abs(mItem.getAccountId()) == AppConfiguration.get().ACCOUNT_ID || Math.abs(mChannel.getAccountId()) == AppConfiguration.get().ACCOUNT_ID) {
                                delComment.setVisibility(View.VISIBLE);
                            } else {
                                delComment.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        });
        // The placeholder avatar uses the sender's initials and a background colour derived from
        // the absolute account id. The avatar view's layout width is passed as the size.
        String shortName = Util.getShortName(data.m_FirstName, data.m_LastName);
        FaceLoader.load(senderHeadView.getContext(), Long.valueOf(Math.abs(data.AccountID)), shortName, Util.getBackgroundColor(Math.abs(data.AccountID)), senderHeadView.getLayoutParams().width, senderHeadView);

        senderNameView.setText(data.getAccountName());
        // A null or empty content is shown as an empty string.
        commentMsg.setText(!TextUtils.isEmpty(comment.getContent()) ? comment.getContent() : "");
        postTime.setText(!TextUtils.isEmpty(comment.getTakenTime().toString()) ? DateUtil.getDateTimeAgo24(mActivity, comment.getTakenTime()) : "");
    }

    /**
     * Tile width has no effect on this row.
     */
    @Override
    public void setTileWidth(int width) {

    }


}
