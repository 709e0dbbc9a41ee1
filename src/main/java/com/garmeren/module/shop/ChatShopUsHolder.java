/*
 * Binds one Chat into a shop list row: a cover picture, title, relative time, a price with a
 * struck-through original price and a quantity. bindData stores the chat in the public chat field,
 * and the click and long-click listeners set up once in the constructor read that field when they
 * fire, so they act on the chat most recently bound. A tap either returns the chat to a selecting
 * caller, opens the referenced event, or opens the item screen. A long press confirms and deletes
 * the chat on the server, then drops it locally and announces the change on the event bus.
 */
package com.garmeren.module.shop;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

public class ChatShopUsHolder extends BaseViewHolder<Chat> {
    public Chat chat;
    public TextView titleView;
    public ImageView imageView;
    private ImageView coverImageView;
    private TextView addPriceView, outPriceView,qualityProduct;
    private TextView timeView;
    public TextView messageView;

    public ChatShopUsHolder(View view) {
        super(view);
        coverImageView = (ImageView) itemView.findViewById(R.id.cover_image_view);
        addPriceView = (TextView) itemView.findViewById(R.id.add_price_view);
        outPriceView = (TextView) itemView.findViewById(R.id.out_price_view);
        // The original price is drawn struck through; setting the flag once here is enough because
        // bindData only changes the text of this view.
        outPriceView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG); //添加删除线
        titleView = (TextView) itemView.findViewById(R.id.title_view);
        timeView = (TextView) itemView.findViewById(R.id.time_view);
        qualityProduct = (TextView) itemView.findViewById(R.id.quality_product);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In selection mode the bound chat is handed to whoever subscribes to
                // SelectItemEvent and the host activity closes, skipping all navigation.
                if (isSelectFunction()) {
                    EventBus.getBus().post(new SelectItemEvent(chat));
                    mActivity.finish();
                    return;
                }
                // A positive ReferenceID means the chat points at an event: the event is fetched
                // first and opened only when the fetch returns ret 1, otherwise the tap does
                // nothing. A null or non-positive ReferenceID opens the item screen for this chat
                // in the holder's channel instead.
                if (chat.ReferenceID != null && chat.ReferenceID > 0) {
                    EventProxy.getInstance().getEvent(Math.abs(chat.ReferenceID), new EventCallback() {
                        public void callback(final Event event ) {
                            if (this.ret == 1) {
                                // Navigation starts an activity from inside a network callback, so
                                // it is posted to the UI thread.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    	
                                        ActivityHelper.goEvent(mActivity, event);
                                    }
                                });
                            }
                        }
                    });
                } else {
                    ItemActivity.goActivity(itemView.getContext(), channel.ID, chat.ID);
                }
            }
        });
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Deletion needs confirmation; the dialog uses the app's own style and dismisses
                // itself before the request goes out.
                new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setMessage(R.string.delete_this_item).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The server delete uses the chat's getId() with the fixed argument 6. The
                        // local cache and the ChatChangedEvent with code 1 are updated only after
                        // a ret of 1, and on the UI thread, so a failed request leaves the list as
                        // it was.
                        EventProxy.getInstance().deleteItem(chat.getId(), 6, new BaseCallback() {
                            @Override
                            public void callback() {
                                if (this.ret == 1) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ChatProxy.getInstance().removeLocalChat(chat.ID);
                                            EventBus.getBus().post(new ChatChangedEvent(1, chat));
                                        }
                                    });
                                }
                            }
                        });
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        dlg.dismiss();
                    }
                }).show();
                // Returning true consumes the long press, so the normal click listener does not
                // also fire.
                return true;
            }
        });
    }

    @Override
    public void bindData(Chat item) {
        this.chat = item;
        // Covers are chosen in order: first the chat's own FileUrl, signed through TransferMgr;
        // else the referenced event's CoverUrl, fetched asynchronously; else an empty image.
        if (chat.FileUrl != null && chat.FileUrl.length() > 0) {
            Picasso.with(coverImageView.getContext()).load(TransferMgr.signUrl(chat.FileUrl)).into(coverImageView);
        } else if (chat.ReferenceID != null && chat.ReferenceID > 0) {
            // Any pending Picasso load and the old bitmap are cleared first, so a recycled row
            // does not keep showing the previous chat's cover while the event is being fetched.
            Picasso.with(coverImageView.getContext()).cancelRequest(coverImageView);
            coverImageView.setImageDrawable(null);
            // Captured so the callback can compare it with whatever chat the holder is bound to
            // when the result arrives.
            final Chat boundChat = item;
            EventProxy.getInstance().getEvent(chat.ReferenceID, true, new EventCallback() {
                @Override
                public void callback(final Event event ) {
                    // The cover is loaded only for a successful, non-null event and only while the
                    // holder is still bound to the same chat.
                    if (this.ret == 1 && event != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (chat != boundChat) {
                                    return;
                                }
                                Picasso.with(coverImageView.getContext()).load(TransferMgr.signUrl(event.CoverUrl)).into(coverImageView);
                            }
                        });
                    }
                }
            });
        } else {
            Picasso.with(coverImageView.getContext()).cancelRequest(coverImageView);
            coverImageView.setImageDrawable(null);
        }
        timeView.setText(DateUtil.getDateTimeAgo24(mActivity, chat.CreateTime));
        titleView.setText(chat.getTitle());
        if (!TextUtils.isEmpty(chat.getTitle())) {
            titleView.setText(chat.getTitle());
        }
        // Both prices are plain concatenations with a dollar sign: CashPoints 20 shows "$20", and
        // Points 30 shows the outPrice label followed by "$30".
        addPriceView.setText("$" + chat.CashPoints);
        outPriceView.setText(mActivity.getString(R.string.outPrice) + "$" + chat.Points);
        // The quantity never shows below one: a TimeCount of 0 or a negative value displays "x1",
        // while 3 displays "x3".
        if(chat.TimeCount<1) {
            qualityProduct.setText("x"+1);
        }
        else{
            qualityProduct.setText("x"+chat.TimeCount);
        }
    }

    /**
     * This holder does not react to the tile width.
     */
    @Override
    public void setTileWidth(int width) {
    }
}
