/*
 * Renders one forum comment in a list: the sender's avatar, name and time, the comment text with
 * an optional quoted part, a taken time, and a media thumbnail that opens a viewer. The
 * constructor looks up the views once and wires click handlers that all read the comment field,
 * which bindData sets, so a bind must happen before any click. bindData also asks EventProxy for
 * the event behind the entry and, on the UI thread, shows the delete control only to the comment
 * author, the entry owner or the event owner. Deletions and quote taps are reported through the
 * app's EventBus rather than by changing the list directly.
 */
package com.garmeren.android.view.item;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.ReplyChatActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.CommentDataRefreshEvent;
import com.garmeren.android.events.ScrollToItemEvent;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

/**
 * Holder tied to one Entry for its whole life: the entry supplies the following ID and entry ID
 * used for the event lookup and for replies, while each bound Comment supplies the row content.
 */
public class ItemPhotoForumViewHolder extends BaseViewHolder<Comment> {
    /**
     * Set by bindData and read by every click handler; it is null until the first bind.
     */
    public Comment comment;
    private final Entry mItem;
    public ImageView senderHeadView;
    public TextView senderNameView;
    public TextView sendTimeView;
    public ImageView imageView;
    private final TextView commentMsg;
    private final LinearLayout llQuoteLayout;
    private final TextView quoteContext;
    private final LinearLayout quoteItemIcon;
    private final TextView postTime;
    private final TextView delComment;
    public static final int FRAGMENT_IMAGE = 1;
    public static final int FRAGMENT_VIDEO = 2;

    public int flag;

    /**
     * The views are found once here, so bindData only updates their content.
     */
    public ItemPhotoForumViewHolder(View itemView, Entry entry) {
        super(itemView);
        mItem = entry;
        senderHeadView = (ImageView) itemView.findViewById(R.id.sender_head_view);
        senderNameView = (TextView) itemView.findViewById(R.id.sender_name_view);
        sendTimeView = (TextView) itemView.findViewById(R.id.send_time_view);
        imageView = (ImageView) itemView.findViewById(R.id.image_content_view);
        commentMsg = (TextView) itemView.findViewById(R.id.comment_msg);
        llQuoteLayout = (LinearLayout) itemView.findViewById(R.id.ll_quote_layout);
        quoteContext = (TextView) itemView.findViewById(R.id.quote_context);
        quoteItemIcon = (LinearLayout) itemView.findViewById(R.id.quote_item_icon);
        postTime = (TextView) itemView.findViewById(R.id.post_time);
        delComment = (TextView) itemView.findViewById(R.id.del_comment);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            synchronized public void onClick(View v) {
                // A media link that signs to an empty string counts as no media, the same test
                // bindData uses to hide the image, so a tap then does nothing.
                if (TextUtils.isEmpty(TransferMgr.signUrl(comment.PageUrl))) {
                    return;
                }
                // The suffix picks the viewer: .mp4 and .vod open mode 12 with the raw URL, a URL
                // ending in m3u8 opens mode 4 with the signed URL, and anything else opens mode 4
                // with the raw URL; for example "a/b.m3u8" goes to mode 4 signed.
                if (comment.PageUrl.endsWith(".mp4") || comment.PageUrl.endsWith(".vod")) {
                    ContainerActivity.go(imageView.getContext(), 12, comment.PageUrl);
                }else if(comment.PageUrl.endsWith("m3u8")){
                    ContainerActivity.go(imageView.getContext(), 4, TransferMgr.signUrl(comment.PageUrl));
                }
                else {
                    ContainerActivity.go(imageView.getContext(), 4, comment.PageUrl);
                }
            }
        });

        senderHeadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Account IDs are passed and compared as absolute values throughout, so a negative
                // stored ID opens the same profile as its positive form.
                ActivityHelper.goProfile(view.getContext(), Math.abs(comment.AccountID));
            }
        });

        quoteItemIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the reply screen with the comment's text, author name and ID, plus the
                // entry's following ID and entry ID.
                ReplyChatActivity.goChat(mActivity, comment.getContent(), comment.getAccountName(), comment.getId(), mItem.getFollowingId(),mItem.getId());

            }
        });

        delComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Deletion is confirmed in a dialog first; only the positive button calls the
                // server.
                new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                        .setTitle(R.string.delete)
                        .setMessage(R.string.delete_this_comment)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                CommentProxy.getInstance().deleteComment(comment.getFollowingId(), comment.getId(), new BaseCallback() {
                                    @Override
                                    public void callback() {
                                        // The result is handled on the UI thread because it
                                        // touches the dialog and shows a Snackbar.
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // A ret of 1 is the only success value: the list is
                                                // told to refresh through a CommentDataRefreshEvent
                                                // with false as its second argument and the dialog
                                                // closes; any other value shows a failure Snackbar
                                                // anchored on the delete control.
                                                if (ret == 1) {
                                                    EventBus.getBus().post(new CommentDataRefreshEvent(comment, false));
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
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
        llQuoteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A ReferenceID of 0 means there is no quoted comment to jump to, so the tap is
                // ignored; otherwise the list is asked to scroll to that ID.
                if (comment.ReferenceID != 0) {
                    EventBus.getBus().post(new ScrollToItemEvent(comment.ReferenceID));
                }
            }
        });
    }

    @Override
    public void bindData(Comment data) {
        comment = data;
        // One of the three owners is known only after this asynchronous event fetch; if the fetch
        // fails or returns null, the delete control keeps whatever visibility it had before this
        // bind.
        EventProxy.getInstance().getEvent(mItem.getFollowingId(), new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (ret == 1 && event != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The signed-in ACCOUNT_ID may delete when it matches the comment
                            // author, the entry owner or the event owner, each compared by
                            // absolute value.
                            if (Math.abs(data.getAccountId()) == AppConfiguration.get().ACCOUNT_ID
                                    || Math.abs(mItem.getAccountId()) == AppConfiguration.get().ACCOUNT_ID
                                    || Math.abs(event.getAccountId()) == AppConfiguration.get().ACCOUNT_ID) {
                                delComment.setVisibility(View.VISIBLE);
                            } else {
                                delComment.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        });
        llQuoteLayout.setVisibility(View.GONE);
        String name = Util.getShortName(data.m_FirstName, data.m_LastName);
        // The avatar loader gets the absolute account ID, the short name built from first and last
        // name, a background color derived from the same ID, and the avatar view's layout width as
        // its size.
        FaceLoader.load(senderHeadView.getContext(), Math.abs(data.AccountID), name, Util.getBackgroundColor(Math.abs(data.AccountID)), senderHeadView.getLayoutParams().width, senderHeadView);
        sendTimeView.setText(DateUtil.getDateTimeAgo24(sendTimeView.getContext(),data.CreateTime));
        senderNameView.setText(data.getAccountName());

        String quoteText = "";
        String msg = "";
        // quoted text sits between the first and last "***", the reply follows the last one
        if (comment.getContent().contains("***")
                && comment.getContent().lastIndexOf("***") >= comment.getContent().indexOf("***") + 3) {
            // Worked example: for "***hello***thanks" the first marker is at 0 and the last at 8,
            // and 8 >= 0 + 3 holds, so the quote is characters 3 to 7, "hello", and the message
            // starts at 11, "thanks". A lone "***" or "****" fails the check because the last
            // marker does not start at least three characters after the first, so the whole text
            // is shown as is.
            quoteText = comment.getContent().substring(comment.getContent().indexOf("***") + 3, comment.getContent().lastIndexOf("***"));
            llQuoteLayout.setVisibility(View.VISIBLE);
            // The quote is wrapped in curly double quotes.
            quoteContext.setText("\u201c"+quoteText+"\u201d");
            msg = comment.getContent().substring(comment.getContent().lastIndexOf("***") + 3, comment.getContent().length());
            commentMsg.setText(msg);
        } else {
            llQuoteLayout.setVisibility(View.GONE);
            commentMsg.setText(TextUtils.isEmpty(comment.getContent()) ? "" : comment.getContent());
        }

        // The taken time is formatted relative to now, while sendTimeView above shows CreateTime.
        postTime.setText(TextUtils.isEmpty(comment.getTakenTime().toString()) ? "" : DateUtil.getDateTimeAgo24(mActivity,comment.getTakenTime()));


        // INVISIBLE rather than GONE, so the image keeps its space in the layout when there is no
        // media.
        if (TextUtils.isEmpty(TransferMgr.signUrl(comment.PageUrl))) {
            imageView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * This holder does not use the tile width.
     */
    @Override
    public void setTileWidth(int width) {
    }


}
