/*
 * Binds a Chat to a timeline row for a match reservation, choosing the button's label from who
 * owns the chat, its start time and its stream URL. For another account's chat, a started rtmp
 * stream shows a live label and an .m3u8 URL a finished label. Otherwise two chained comment
 * lookups choose between an ordered and an order label. The owner's chat hides the button when its
 * URL is rtmp and otherwise shows a playback label. Async results are applied on the UI thread and
 * dropped if the holder has since been bound to a different chat.
 */
package com.garmeren.android.view.timeline;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.events.RefreshChatItemListEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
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

    public class MatchReserveHolder extends BaseViewHolder<Chat> {

    //赛事预约的视图
    private final TextView titleView;
    private final TextView timeView;
    private final TextView matchReserve;
    private final ImageView matchIcon;
    /**
     * Current-state area of the row; its click opens the item screen.
     */
    private final LinearLayout llCurrentState;
    /**
     * These flags are cleared each time the holder is bound, so their state does not carry over
     * to the next chat.
     */
    private boolean hasOffer = false;
    private boolean hasYearOffer = false;
    /**
     * Latest chat passed to bindData; compared by reference in callbacks to detect rebinding.
     */
    private Chat chat;

    public MatchReserveHolder(View itemView) {
        super(itemView);

        titleView = (TextView) itemView.findViewById(R.id.match_title);
        timeView = (TextView) itemView.findViewById(R.id.match_time);
        matchReserve = (TextView) itemView.findViewById(R.id.match_reserve);
        llCurrentState = (LinearLayout) itemView.findViewById(R.id.ll_current_state);
        matchIcon = (ImageView) itemView.findViewById(R.id.match_icon);

        // Reads the chat field at click time; the owner, matched by absolute account id, gets a
        // confirmation dialog, while anyone else goes to the item screen.
        matchReserve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Math.abs(chat.getAccountId()) == AppConfiguration.get().ACCOUNT_ID) {
                    new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setMessage(R.string.info_sure_reserve).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            // Confirming sends subtype 22 through the chat API for the bound
                            // chat's following id and chat id.
                            List<NameValue> list = NameValue.list();
                            list.add(new NameValue("subtype", 22));
                            ChatProxy.getInstance().chatApi(chat.getFollowingId(), chat.getId(), list, new ChatCallback() {
                                @Override
                                public void callback(final Chat chat2, List<Comment> comments) {
                                    // Only on ret 1 does it post a RefreshChatItemListEvent to the
                                    // app EventBus, on the UI thread, and dismiss the dialog.
                                    if (ret == 1) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                EventBus.getBus().post(new RefreshChatItemListEvent());
                                                dialog.dismiss();
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel sends nothing.
                            dialog.dismiss();
                        }
                    }).show();
                } else {
                    ItemActivity.goActivity(mActivity, channel.ID, chat.ID);
                }
            }
        });

        llCurrentState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemActivity.goActivity(mActivity, channel.ID, chat.ID);
            }
        });
    }

    @Override
    public void setTileWidth(int tileWidth) {
        //重写父类的方法
    }

    @Override
    public void bindData(Chat chat) {
        this.chat = chat;
        // Final snapshot captured by the callbacks; if the holder is rebound before a response
        // arrives, e.g. bound to A, then rebound to B, A's response sees this.chat as B and
        // returns without touching the button.
        final Chat boundChat = chat;
        hasOffer = false;
        hasYearOffer = false;
        // Restored on every bind because the owner-with-rtmp branch hides it, and a recycled
        // holder would otherwise keep it hidden.
        matchReserve.setVisibility(View.VISIBLE);
        // Ownership compares the absolute account id, so -42 and 42 both count as ACCOUNT_ID 42.
        if (Math.abs(this.chat.getAccountId()) != AppConfiguration.get().ACCOUNT_ID) {
            // Live needs all three: a non-empty time, the current clock in milliseconds at or past
            // the parsed time, and an rtmp PageUrl; the time is parsed only when the string is
            // non-empty.
            if (!TextUtils.isEmpty(this.chat.getExtraInfo("time")) && (System.currentTimeMillis() >= Long.parseLong(this.chat.getExtraInfo("time"))) && this.chat.PageUrl.startsWith("rtmp://")) {
                matchReserve.setText(R.string.lives);
                matchReserve.setTextColor(Color.WHITE);
                matchReserve.setBackgroundResource(R.drawable.rounder_light_red_1);
            } else if (this.chat.PageUrl.endsWith(".m3u8")) {
                matchReserve.setText(R.string.poollive_finished);
                matchReserve.setTextColor(Color.WHITE);
                matchReserve.setBackgroundResource(R.drawable.rounder_light_grey);

            } else {
                // First lookup passes the following id as both ids with type 1 and looks for a
                // type-34 comment by the current account.
                CommentProxy.getInstance().getList(this.chat.getFollowingId(), this.chat.getFollowingId(), 1, null, true, null, null, new CommentListCallback() {
                    @Override
                    public void callback(final List<Comment> comments) {
                        if (ret == 1) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Drops the result when the holder now shows another chat, so
                                    // labels never cross between recycled rows.
                                    if (MatchReserveHolder.this.chat != boundChat) {
                                        return;
                                    }
                                    for (int i = 0; i < comments.size(); i++) {
                                        if (comments.get(i).CommentType == 34 && (Math.abs(comments.get(i).getAccountId())) == AppConfiguration.get().ACCOUNT_ID) {
                                            hasYearOffer = true;
                                            break;
                                        }
                                    }
                                    // A match in the first lookup shows ordered and skips the
                                    // second request.
                                    if (hasYearOffer) {
                                        matchReserve.setText(R.string.ordered);
                                        matchReserve.setTextColor(Color.WHITE);
                                        matchReserve.setBackgroundResource(R.drawable.rounder_light_grey);
                                    } else {
                                        // Second lookup is keyed by the chat id with type 6;
                                        // this.chat equals boundChat here because of the check
                                        // above.
                                        CommentProxy.getInstance().getList(MatchReserveHolder.this.chat.getFollowingId(), MatchReserveHolder.this.chat.getId(), 6, null, true, null, null, new CommentListCallback() {
                                            @Override
                                            public void callback(List<Comment> comments) {
                                                if (ret == 1) {
                                                    mActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Checked again because the holder can be rebound
                                                            // between the two requests.
                                                            if (MatchReserveHolder.this.chat != boundChat) {
                                                                return;
                                                            }
                                                            for (int i = 0; i < comments.size(); i++) {
                                                                if (comments.get(i).CommentType == 34 && (Math.abs(comments.get(i).getAccountId())) == AppConfiguration.get().ACCOUNT_ID) {
                                                                    hasOffer = true;
                                                                    break;
                                                                }
                                                            }
                                                            // A match shows the grey ordered label; none shows
                                                            // the red order label.
                                                            if (hasOffer) {
                                                                matchReserve.setText(R.string.ordered);
                                                                matchReserve.setTextColor(Color.WHITE);
                                                                matchReserve.setBackgroundResource(R.drawable.rounder_light_grey);
                                                            } else {
                                                                matchReserve.setText(R.string.order);
                                                                matchReserve.setTextColor(Color.RED);
                                                                matchReserve.setBackgroundResource(R.drawable.rounder_light_red);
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
            }
        } else {
            //用户本身
            if (Math.abs(this.chat.getAccountId()) == AppConfiguration.get().ACCOUNT_ID && this.chat.PageUrl.startsWith("rtmp://")) {
                // 用户本身并且有推送流
                matchReserve.setVisibility(View.GONE);
            } else {
                // The owner's chat with a non-rtmp PageUrl gets the red playback label.
                matchReserve.setText(R.string.to_the_playback);
                matchReserve.setTextColor(Color.RED);
                matchReserve.setBackgroundResource(R.drawable.rounder_light_red);
            }
        }
        // Title and time are set synchronously, before any lookup answers.
        titleView.setText(this.chat.getTitle());
        // An empty "time" extra shows nothing; otherwise it is parsed as a long and formatted to
        // minutes.
        timeView.setText(TextUtils.isEmpty(this.chat.getExtraInfo("time")) ? "" : DateUtil.formatTime(Long.parseLong(this.chat.getExtraInfo("time")), "yyyy-MM-dd HH:mm"));
        // Icon source order: an http or https URL is signed, a string accepted by
        // Util.validateNumber is a StreamEntry id whose file path is used, with the placeholder if
        // no entry exists, and anything else is a local file path.
        if (!TextUtils.isEmpty(this.chat.FileUrl)) {
            Picasso picasso = Picasso.with(matchIcon.getContext());
            RequestCreator requestCreator = null;
            if (this.chat.FileUrl.startsWith("http://") || this.chat.FileUrl.startsWith("https://")) {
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
            requestCreator.into(matchIcon);
            matchIcon.setVisibility(View.VISIBLE);
        } else {
            // Cancels any pending load so a late image from an earlier binding cannot land, then
            // clears and hides the icon.
            Picasso.with(matchIcon.getContext()).cancelRequest(matchIcon);
            matchIcon.setImageDrawable(null);
            matchIcon.setVisibility(View.GONE);
        }
        // Replaced on every bind; opens the item screen for the bound chat.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ItemActivity.goActivity(mActivity, channel.ID, chat.ID);
            }
        });
    }
}
