/*
 * Turns the event given at construction into a slideshow. The event id is taken from its address,
 * the event is fetched, and then a ":" command on the same id returns entries. These entries are
 * shown in a TopViewPager on the UI thread. `setTileWidth` must run before that asynchronous chain
 * finishes, because `slideshow` sizes the pager from `width`; a zero width gives a zero-sized
 * pager. A missing event or empty address leaves the layout unchanged.
 */
package com.garmeren.module.elridex;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.TopViewPager;
import com.garmeren.android.widget.BaseViewHolder;

import java.util.List;

public class ChatCoverUrlHolder extends BaseViewHolder<Chat> {
    public Chat chat;
    private TopViewPager topViewPager;
    private LinearLayout topLayout;
    private int width;
    public Event mEvent;

    public ChatCoverUrlHolder(View view, Event mEvent_page) {
        super(view);
        this.mEvent = mEvent_page;
        topLayout = (LinearLayout) view.findViewById(R.id.topLayout);
    }

    @Override
    public void bindData(Chat chat) {
        this.chat = chat;
        if (mEvent == null) {
            return;
        }

        final String address = mEvent.Address;
        if (TextUtils.isEmpty(address)) {
            return;
        }

        // The event id is the last path segment of the address
        final String num = address.substring(address.lastIndexOf("/") + 1);
        EventProxy.getInstance().getEvent(Long.parseLong(num), true,  new EventCallback() {
            @Override
            public void callback(final Event event) {
                super.callback(event);
                // `ret` is a value on the callback object; only 1 continues to the command
                // request.
                if (ret != 1 || event == null) {
                    return;
                }

                EventProxy.getInstance().command(Long.parseLong(num), ":", null, null, true, new CommandCallback() {
                    @Override
                    public void callback() {
                        super.callback();
                        if (ret == 1) {
                            // `getAll` supplies the entries gathered by this command callback;
                            // they are captured before hopping threads.
                            final List<Entry> entries = getAll();
                            // `slideshow` adds and removes views, so it is posted to the
                            // activity's UI thread.
                            mActivity.runOnUiThread(() -> {
                                slideshow(entries, event);
                            });
                        }
                    }
                });
            }
        });
    }

    private void slideshow(List<Entry> entries, Event event) {
        // The first bind has no pager yet, so there is nothing to remove.
        if (topViewPager != null) {
            topLayout.removeView(topViewPager.getContentView());
        }
        // Pager width is capped at the screen width, but its height stays at `width`. For example,
        // with a tile width of 1200 on a 1080 screen, the pager is 1080 wide and 1200 high.
        topViewPager = new TopViewPager(mActivity, Math.min(SystemUtil.getScreenWidth(mActivity), width));
        topViewPager.setHeight(width);
        // Each successful bind replaces the previous pager in topLayout with a new one.
        topLayout.addView(topViewPager.getContentView());
        topViewPager.setData(entries);

        // The fetched event's "autoPlay" takes precedence over the construction-time event's. A
        // non-numeric value makes `Integer.parseInt` throw, and an absent or empty one leaves
        // auto-rotation unset.
        String stringAuto = null;
        if (event.hasTransferInfo("autoPlay")) {
            stringAuto = event.getTransferInfo("autoPlay");
        } else if (mEvent.hasTransferInfo("autoPlay")) {
            stringAuto = mEvent.getTransferInfo("autoPlay");
        }
        if (!TextUtils.isEmpty(stringAuto)) {
            topViewPager.setAutoRotation(Integer.parseInt(stringAuto));
        }
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
    }

    @Override
    public void setTileWidth(int width) {
        this.width = width;
        // topLayout is made square, with its height equal to the tile width.
        this.topLayout.getLayoutParams().height = width;
    }

    @Override
    public void onSingleClicked() {
        forChat(chat);
    }

    @Override
    public void onDoubleClicked() {
        forChatList();
    }
}
