/*
 * Builds a header row whose cover image, detail text and share target come from constructor
 * arguments rather than from the bound item. Tapping the cover opens mode 4 with the signed URL.
 * The share button fetches the event by id, asks ChatProxy for a share item for it, and hands a
 * ShareEntry to ShareHelper on the UI thread. bindData only stores the item and renders the fixed
 * detail text and cover, so binding any item gives the same output.
 */
package com.garmeren.android.view.item;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.StreamEntry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.List;

/**
 * 专用顶部 重点是分享会事件
 */
public class ItemSpecialTopHolder extends BaseViewHolder<Comment> {
    private ImageView shareView;
    private ImageView coverView;

    private final TextView detailMessage;
    /**
     * Kept from the constructor so every bind draws the same cover and detail text.
     */
    private final String mUrl;
    private final String mDetail;
    private Entry entry;


    /**
     * url and content set the cover and the rich text, id is the event to share, and activity is
     * the one ShareHelper sends from.
     */
    public ItemSpecialTopHolder(View itemView, String url, String content, final long id, final Activity activity) {
        super(itemView);
        mUrl = url;
        mDetail = content;
        coverView = (ImageView) itemView.findViewById(R.id.match_cover);
        shareView = (ImageView) itemView.findViewById(R.id.match_share);
        detailMessage = (TextView) itemView.findViewById(R.id.tv_detail_message);

        coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContainerActivity.go(mActivity, 4, TransferMgr.signUrl(url));
            }
        });
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing chains two network calls: the event is fetched first because its ID and
                // title feed the share-item request.
                EventProxy.getInstance().getEvent(id, new EventCallback() {
                    @Override
                    public void callback(final Event data) {
                        // The first argument is a fixed ID; the event ID, the title and a type of
                        // 1 describe what is shared.
                        ChatProxy.getInstance().newShareItem(1470426L, data.ID, data.getTitle(), null, 1, new ChatCallback() {
                            @Override
                            public void callback(final Chat message, List<Comment> comments) {
                                // Only a ret of 1 together with a returned message leads to
                                // sharing; otherwise the tap ends silently.
                                if (ret == 1 && message != null) {
                                    // The text names the sharer and the app, an empty title falls
                                    // back to "", the server's share URL is the link, and the
                                    // cover URL is passed along, or null when it is empty.
                                    final ShareEntry entry = new ShareEntry(5,
                                            "From " + message.getAccountName() + " (" + mActivity.getResources().getString(R.string.app_name) + ")",
                                            TextUtils.isEmpty(data.getTitle()) ? "" : data.getTitle(),
                                            message.getShareUrl(),
                                            TextUtils.isEmpty(url) ? null : url,
                                            message.getAccountName(),
                                            "",
                                            null);
                                    // Sending is moved onto the UI thread because it starts from
                                    // the activity passed in.
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ShareHelper.sendShare(activity, entry);
                                        }
                                    });

                                }
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public void bindData(Comment entry) {
        // The bound item is only stored; nothing below reads it.
        this.entry = entry;
        Util.setRichText(detailMessage, mDetail);
        if (!TextUtils.isEmpty(mUrl)) {
            Picasso picasso = Picasso.with(coverView.getContext());
            RequestCreator requestCreator;
            // The same three-way source choice as the comment cover: a signed remote URL, a
            // StreamEntry record looked up by numeric ID, or a local file path.
            if (mUrl.startsWith("http://")||mUrl.startsWith("https://")) {
                requestCreator = picasso.load(TransferMgr.signUrl(mUrl));
            } else if (Util.validateNumber(mUrl)) {
                StreamEntry streamEntry = StreamEntry.load(StreamEntry.class, Long.parseLong(mUrl));
                requestCreator = picasso.load(new File(streamEntry.path));
            } else {
                requestCreator = picasso.load(new File(mUrl));
            }
            requestCreator.error(R.mipmap.photolib_white).into(coverView);
        }
    }

    @Override
    public void setTileWidth(int width) {
    }
}
