/*
 * Binds a Chat to a timeline row for a match replay: a title, a formatted start time, an icon and
 * a button whose label shows whether the current account has already bought the replay. The label
 * comes from two chained comment-list requests. The first is keyed by the following id with type
 * 1. Only when it finds no type-34 comment by the current account is the second sent, keyed by the
 * chat id with type 6. Each result reaches the views through mActivity.runOnUiThread, and the
 * click listeners read the chat field when clicked, so they act on the most recent binding.
 */
package com.garmeren.android.view.timeline;

import android.app.Dialog;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.StreamEntry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.List;

public class MatchReplayHolder extends BaseViewHolder<Chat> {
    private final TextView titleView;
    private final TextView timeView;
    private final TextView matchReplay;
    private final ImageView matchIcon;
    /**
     * Only ever assigned true in this class; once either lookup sets it, it stays true for later
     * binds of this holder.
     */
    private boolean hasOfferYear = false;
    private boolean hasOfferOne = false;
    /**
     * Latest chat passed to bindData; listeners and callbacks read this field rather than a
     * captured copy, so they follow the holder's current binding.
     */
    private Chat chat;

    public MatchReplayHolder(View itemView) {
        super(itemView);

        titleView = (TextView) itemView.findViewById(R.id.match_title);
        timeView = (TextView) itemView.findViewById(R.id.match_time);
        matchReplay = (TextView) itemView.findViewById(R.id.match_reserve);
        matchIcon = (ImageView) itemView.findViewById(R.id.match_icon);

        // Registered once per holder; opens the item screen for the inherited channel's ID and
        // whichever chat is bound at click time.
        matchReplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ItemActivity.goActivity(mActivity, channel.ID, chat.ID);
            }
        });
    }

    /**
     * Builds a full-width purchase dialog showing the price, with a close icon and a confirm
     * action that posts a type-34 comment to the chat.
     */
    private void showPayDialog() {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.pay_dialog_view, null);
        final Dialog dialog = new Dialog(mActivity, R.style.dialog_background);
        ImageView closeView = (ImageView) view.findViewById(R.id.iv_close);
        TextView payMuchView = (TextView) view.findViewById(R.id.match_pay_much);
        TextView dialogTitleView = (TextView) view.findViewById(R.id.tv_match_title);
        TextView tvEnterPay = (TextView) view.findViewById(R.id.tv_enter_pay);
        dialogTitleView.setText(R.string.buy);
        // Price is CashPoints divided by 100 with integer division, e.g. 250 shows "2" and any
        // value from 0 to 99 gives 0 and shows the fixed label instead of a number.
        payMuchView.setText(chat.CashPoints.intValue() / 100 == 0 ? "免費" : Long.toString(chat.CashPoints.intValue() / 100));
        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.dialog_anim_style);
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = 0;
        // Offsets the window vertically by the full display height, paired with the window
        // animation style set above.
        params.y = mActivity.getWindowManager().getDefaultDisplay().getHeight();
        params.width = ViewGroup.LayoutParams.FILL_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // The attributes were edited in place on the object returned by getAttributes; this passes
        // them back to the dialog.
        dialog.onWindowAttributesChanged(params);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        tvEnterPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request body: a fixed message and photoid 0, sent as comment type 34 with type 6
                // to the bound chat's following id and chat id.
                List<NameValue> list = NameValue.list();
                list.add(new NameValue("message", "offer it."));
                list.add(new NameValue("photoid", 0));
                CommentProxy.getInstance().sendComment(chat.getFollowingId(), chat.getId(), 6, 34, list, new CommentCallback() {
                    @Override
                    public void callback(Comment comment) {
                        // On ret 1, dismissal and setting hasOfferOne are posted to the UI thread;
                        // the button label is not changed in this callback.
                        if (ret == 1) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                    hasOfferOne = true;
                                }
                            });
                        } else {
                            // Any other ret shows a short Snackbar anchored to the confirm text.
                            Snackbar.make(tvEnterPay, R.string.purchase_failed, Snackbar.LENGTH_SHORT)
                                    .show();
                        }
                    }
                });
                // Runs right after sendComment returns, so the dialog closes without waiting for
                // the response.
                dialog.dismiss();
            }
        });
    }

    /**
     * Left empty so the tile width given by the list has no effect on this row's size.
     */
    @Override
    public void setTileWidth(int tileWidth) {
        //重写父类的方法
    }

    @Override
    public void bindData(Chat chat) {
        // Stored first because the request callbacks and click listeners below read this field.
        this.chat = chat;
        // First lookup passes the following id as both ids with type 1; a match is a type-34
        // comment whose absolute account id equals ACCOUNT_ID, so an account id of -42 matches
        // ACCOUNT_ID 42. The scan runs on the callback's thread and stops at the first match.
        CommentProxy.getInstance().getList(this.chat.getFollowingId(), this.chat.getFollowingId(), 1, null, true, null, null, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> comments) {
                if (ret == 1) {
                    for (int i = 0; i < comments.size(); i++) {
                        if (comments.get(i).CommentType == 34 && (Math.abs(comments.get(i).getAccountId())) == AppConfiguration.get().ACCOUNT_ID) {
                            hasOfferYear = true;
                            break;
                        }
                    }

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A match in the first lookup marks the row bought immediately and
                            // skips the second request.
                            if (hasOfferYear) {
                                matchReplay.setText(R.string.buyed);
                                matchReplay.setTextColor(Color.WHITE);
                                matchReplay.setBackgroundResource(R.drawable.rounder_light_grey);
                            } else {
                                // Reads MatchReplayHolder.this.chat when the runnable runs, so if
                                // the holder was rebound meanwhile this queries the newer chat.
                                CommentProxy.getInstance().getList(MatchReplayHolder.this.chat.getFollowingId(), MatchReplayHolder.this.chat.getId(), 6, null, true, null, null, new CommentListCallback() {
                                    @Override
                                    public void callback(List<Comment> comments) {
                                        if (ret == 1) {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // This second scan runs on the UI thread, unlike the
                                                    // first, before choosing the label.
                                                    for (int i = 0; i < comments.size(); i++) {
                                                        if (comments.get(i).CommentType == 34 && (Math.abs(comments.get(i).getAccountId())) == AppConfiguration.get().ACCOUNT_ID) {
                                                            hasOfferOne = true;
                                                            break;
                                                        }
                                                    }
                                                    // Bought rows get the white-on-grey label; otherwise
                                                    // the red buy label.
                                                    if (hasOfferOne) {
                                                        matchReplay.setText(R.string.buyed);
                                                        matchReplay.setTextColor(Color.WHITE);
                                                        matchReplay.setBackgroundResource(R.drawable.rounder_light_grey);
                                                    } else {
                                                        matchReplay.setText(R.string.poollive_buy);
                                                        matchReplay.setTextColor(Color.RED);
                                                        matchReplay.setBackgroundResource(R.drawable.rounder_light_red);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            }

                        }
                    });
                }
            }
        });
        // Title and time are set synchronously, so they appear before either lookup answers.
        titleView.setText(this.chat.getTitle());
        // The "time" extra is parsed with Long.parseLong, so an empty value shows an empty string
        // and a non-numeric one throws NumberFormatException.
        timeView.setText(TextUtils.isEmpty(this.chat.getExtraInfo("time")) ? "" : DateUtil.formatTime(Long.parseLong(this.chat.getExtraInfo("time")), "yyyy-MM-dd HH:mm"));
        // Icon source order: an http or https URL is signed through TransferMgr; a string accepted
        // by Util.validateNumber is a StreamEntry id, e.g. "12345" loads entry 12345 and uses its
        // file path, or the placeholder if no entry exists; anything else is a local file path.
        if (!TextUtils.isEmpty(this.chat.FileUrl)) {
            Picasso picasso = Picasso.with(matchIcon.getContext());
            RequestCreator requestCreator = null;
            if (this.chat.FileUrl.startsWith("http://") || this.chat.FileUrl.startsWith("https://")) {
                //远程地址
                requestCreator = picasso.load(TransferMgr.signUrl(this.chat.FileUrl));
            } else {
                if (Util.validateNumber(this.chat.FileUrl)) {
                    StreamEntry entry = StreamEntry
                            .load(StreamEntry.class, Long.parseLong(this.chat.FileUrl));
                    requestCreator = entry == null ? picasso.load(R.mipmap.photolib_white) : picasso.load(new File(entry.path));
                } else {
                    requestCreator = picasso.load(new File(this.chat.FileUrl));
                }
            }
            //加载失败显示的图片
            requestCreator.error(R.mipmap.photolib_white);
            // The error image set above is shown if Picasso fails to load the chosen source.
            requestCreator.into(matchIcon);
            matchIcon.setVisibility(View.VISIBLE);
        } else {
            // Without a URL, any pending Picasso request is cancelled so a late image from an
            // earlier binding of this recycled view cannot land, then the icon is cleared and
            // hidden.
            Picasso.with(matchIcon.getContext()).cancelRequest(matchIcon);
            matchIcon.setImageDrawable(null);
            matchIcon.setVisibility(View.GONE);
        }
        // Replaced on every bind; leads to the same item screen as the button.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ItemActivity.goActivity(mActivity, channel.ID, chat.ID);
            }
        });
    }
}
