/*
 * Renders a shared-document card for a Chat. bindData sets a file-type label, loads a thumbnail
 * from the signed FileUrl, and fills in the name, time and title. It then asks UserProxy for the
 * poster's profile to set the avatar. Tapping the avatar opens the poster's profile. Tapping the
 * thumbnail opens the signed PageUrl in BrowserActivity, wrapped in a hosted viewer for PDF and
 * Office extensions. The click listeners and the async profile reply all read the current chat
 * field, so they act on the last bound item.
 */
package com.garmeren.android.view.item;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.animation.ImageScaleAnimation;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

public class ItemFilePdfViewHolder extends BaseViewHolder<Chat> {

    private final ImageView themeImageView;
    private final ImageView headIconView;
    private final TextView userName;
    private final TextView postTime;
    private final TextView contentView;
    private final TextView actionTextView;
    /**
     * This is the label's text as inflated from the layout, captured once. After a recycled row
     * has shown "TXT", rebinding a non-text item can restore it.
     */
    private final CharSequence defaultActionText;

    public Chat chat;

    public ItemFilePdfViewHolder(View itemView) {
        super(itemView);

        themeImageView = (ImageView) itemView.findViewById(R.id.theme_image_view);
        headIconView = (ImageView) itemView.findViewById(R.id.head_icon_view);
        userName = (TextView) itemView.findViewById(R.id.user_name_view);
        postTime = (TextView) itemView.findViewById(R.id.time_view);
        contentView = (TextView) itemView.findViewById(R.id.content_view);
        actionTextView = (TextView) itemView.findViewById(R.id.action_text_view);
        defaultActionText = actionTextView.getText();

        headIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The profile screen receives the absolute account ID. chat must already be bound
                // when the avatar is tapped.
                ActivityHelper.goProfile(v.getContext(), Math.abs(chat.getAccountId()));
            }
        });

        themeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Matching checks only the last characters of the URL. For example, "report.pdf"
                // takes this branch, while "report.pdf?v=1" falls through to the plain-browser
                // branch.
                if (chat.PageUrl != null && chat.PageUrl.endsWith("pdf")) {
                    // The signed URL is encoded as the viewer's file parameter.
                    BrowserActivity.goActivity(mActivity, mActivity.getString(R.string.document), "https://mozilla.github.io/pdf.js/web/viewer.html?file=" + Uri.encode(TransferMgr.signUrl(chat.PageUrl)));
                } else if (chat.PageUrl != null && (chat.PageUrl.endsWith("doc") || chat.PageUrl.endsWith("docx")
                        || chat.PageUrl.endsWith("xlsx") || chat.PageUrl.endsWith("xls") || chat.PageUrl.endsWith("ppt")
                        || chat.PageUrl.endsWith("pptx") )) {
                    // Office formats go to a hosted viewer, with the signed URL encoded as its src
                    // parameter, in the same way as the PDF branch.
                    BrowserActivity.goActivity(mActivity, mActivity.getString(R.string.document),
                            "https://view.officeapps.live.com/op/view.aspx?src=" + Uri.encode(TransferMgr.signUrl(chat.PageUrl)));
                } else {
                    // Any other URL, including a null PageUrl, is opened directly, with the back
                    // string as the title instead of the document string.
                    BrowserActivity.goActivity(mActivity, mActivity.getString(R.string.back), TransferMgr.signUrl(chat.PageUrl));
                }
            }
        });

    }

    @Override
    public void setTileWidth(int tileWidth) {

    }

    @Override
    public void bindData(Chat item) {

        chat = item;

        Util.getShortName(chat.m_FirstName, chat.m_LastName);

        // "TXT" is set only when PageUrl contains ".txt"; otherwise the label gets back the
        // text it had in the layout.
        if (!TextUtils.isEmpty(this.chat.PageUrl) && this.chat.PageUrl.contains(".txt")) {
            actionTextView.setText("TXT");
        } else {
            actionTextView.setText(defaultActionText);
        }

        // When the Picasso load succeeds, the thumbnail plays a scale animation. A failed load or
        // an empty FileUrl shows the shadow drawable instead.
        if (this.chat.FileUrl != null && this.chat.FileUrl.length() > 0) {
            String url = TransferMgr.signUrl(this.chat.FileUrl);
            Picasso.with(mActivity).load(url).into(themeImageView, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    new ImageScaleAnimation(themeImageView).start();
                }

                @Override
                public void onError() {
                    themeImageView.setImageResource(R.mipmap.shadow);
                }
            });
        } else {
            themeImageView.setImageResource(R.mipmap.shadow);
        }
        userName.setText(chat.getAccountName());
        // The time is built as "(" + relative ModifyTime + localized "ago" + ")". For example, if
        // the helper returns "5 min", the view shows "(5 min ago)".
        postTime.setText("("+DateUtil.getDateTimeAgo(postTime.getContext(), chat.ModifyTime)+postTime.getContext().getResources().getString(R.string.ago)+")");
        contentView.setText(chat.Title);

        // boundChat captures the item this bind started with. The profile reply arrives later, and
        // by then a recycled row may have been rebound to another chat.
        final Chat boundChat = chat;
        UserProxy.getInstance().getProfile(chat.getAccountId(), new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (ret == 1) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // If chat has changed, the reply is dropped, so a late response cannot
                            // paint the previous poster's avatar over the current one.
                            if (chat != boundChat) {
                                return;
                            }
                            // When a host photo URL exists, it is loaded at the head view's layout
                            // size and center-cropped. Otherwise FaceLoader draws an initials
                            // avatar, as in the other branch.
                            if (!TextUtils.isEmpty(event.HostPhotoUrl)) {
                                Picasso.with(mActivity).load(event.HostPhotoUrl).resize(headIconView.getLayoutParams().width, headIconView.getLayoutParams().height).
                                        centerCrop().into(headIconView);
                            } else {
                                FaceLoader.load(headIconView.getContext(), Math.abs(chat.AccountID),
                                        Util.getShortName(chat.m_FirstName, chat.m_LastName),
                                        Util.getBackgroundColor(chat.AccountID),
                                        headIconView.getLayoutParams().width, headIconView);
                            }
                        }
                    });
                } else {
                    // Any other result also falls back to the FaceLoader initials avatar, run on
                    // the UI thread with the same check against a stale bind.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (chat != boundChat) {
                                return;
                            }
                            FaceLoader.load(headIconView.getContext(), Math.abs(chat.AccountID),
                                    Util.getShortName(chat.m_FirstName, chat.m_LastName),
                                    Util.getBackgroundColor(chat.AccountID),
                                    headIconView.getLayoutParams().width, headIconView);
                        }
                    });
                }
            }
        });
    }
}
