/*
 * Base for RecyclerView item holders, giving subclasses shared state and helpers. The owner sets
 * the activity, channel and adapter through setters before binding, and the helpers read those
 * fields. So forChat and forChatList need setActivity first, and forChatList also needs a
 * MainListAdapter set through setAdapter. Most lifecycle and click hooks are empty so subclasses
 * override only what they need. setOnMultiClick routes taps on a view to onSingleClicked or
 * onDoubleClicked.
 */
package com.garmeren.android.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.EventBus;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.activities.ContentListActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.fragments.helper.MainListAdapter;
import com.garmeren.android.fragments.split.SetFloatListVisibleEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;

import java.util.List;

public abstract class BaseViewHolder<O extends Entry> extends RecyclerView.ViewHolder {
    /**
     * Window in milliseconds for pairing two taps into a double click, and also the delay before a
     * lone tap's single-click callback.
     */
    private static final long CLICK_INTERVAL = 500L;


    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void setTileWidth(int tileW);

    public Activity mActivity;

    public void setActivity(Activity activity){
        mActivity = activity;
    }

    public abstract void bindData(O entry);

    public Event getChannel() {
        return channel;
    }

    public Event channel;

    protected RecyclerView.Adapter adapter;

    public void setAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
    }

    public void bindDates(List<Entry> datas){

    }

    public void onDestroy() {

    }


    public void unregister() {
    }

    /**
     * True only when the host is a ContentListActivity whose forSelect flag is set; a null
     * activity also gives false.
     */
    protected boolean isSelectFunction() {
        if (mActivity instanceof ContentListActivity) {
            return ((ContentListActivity) mActivity).forSelect;
        }
        return false;
    }

    /**
     * Time of the last tap still waiting for a single-click decision, reset to 0 after a double
     * click. preCallbackTime records the tap that last fired a callback.
     */
    protected long preClickTime = 0;
    protected long preCallbackTime = 0;

    // Two clicks within CLICK_INTERVAL count as a double click; otherwise a single click fires after the delay
    public void setOnMultiClick(View view){
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long thisTime = System.currentTimeMillis();
                // Example with taps at 1000 and 1300 ms: the first tap takes the else branch. The
                // second sees 300 < 500 and a callback gap above 500, so it fires the double click
                // and clears preClickTime. The gap test also means taps within 500 ms of the tap
                // that last fired a callback trigger nothing.
                if ((thisTime - preClickTime) < CLICK_INTERVAL && (thisTime-preCallbackTime) > CLICK_INTERVAL) {
                    onDoubleClicked();
                    preClickTime = 0;
                    preCallbackTime = thisTime;
                } else {
                    preClickTime = thisTime;
                    // The Handler is created inside onClick, so it runs on the UI thread's looper.
                    // Its message rechecks the state after 500 ms: if no double click has cleared
                    // preClickTime, the tap counts as a single click. For example, a lone tap at
                    // 1000 fires onSingleClicked at about 1500 and sets preCallbackTime to 1000.
                    new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            if (preClickTime > 0 && (thisTime-preCallbackTime) > CLICK_INTERVAL) {
                                onSingleClicked();
                                preCallbackTime = thisTime;
                            }
                        }
                    }.sendEmptyMessageDelayed(0,CLICK_INTERVAL);
                }
            }
        });
    }

    public void setChannel(Event channel) {
        this.channel = channel;
    }

    public void switchSelectStyle() {

    }

    public void onSingleClicked() {

    }

    public void onDoubleClicked() {

    }

    protected void forChat(Chat chat) {
        ActivityHelper.goItem(mActivity, channel, chat);
    }

    protected void forChatList() {
        // Only a MainListAdapter can supply the ids, so any other adapter, or none, makes this a
        // no-op; a null or empty id array also starts nothing.
        if (adapter == null || !(adapter instanceof MainListAdapter)) {
            return;
        }


        long[] ids = ((MainListAdapter) adapter).getDataIds();
        if (ids != null && ids.length > 0) {
            AutoPlayActivity.goPlay(mActivity, ids);
        }
    }

    /**
     * The base version always throws IllegalStateException. Static methods are hidden rather than
     * overridden, so a working creator must be declared on a subclass and called through it.
     */
    public static BaseViewHolder creator(Context context, ViewGroup parent) {
        throw new IllegalStateException("No implement");
    }

    public void onRecycled() {

    }

    private void downAction(Chat chat) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("geocode", chat.Lat.doubleValue() + "," + chat.Log.doubleValue()));

        ChatProxy.getInstance().chatApi(chat.FollowingID, chat.ID, params, new ChatCallback() {
            @Override
            public void callback(Chat newChat, List<Comment> list) {
                if (ret == 1 && newChat != null) {
                    if (newChat.Type.intValue() == 79) {
                        List<NameValue> value = NameValue.list();
                        value.add(new NameValue("photoid", "2"));
                        CommentProxy.getInstance().sendComment(newChat.FollowingID, newChat.ID, 6, newChat.Type, value, new CommentCallback() {
                            @Override
                            public void callback(Comment comment) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        EventBus.getBus().post(new SetFloatListVisibleEvent(false));
                                    }
                                });
                            }
                        });
                    } else {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                EventBus.getBus().post(new SetFloatListVisibleEvent(false));
                            }
                        });
                    }

                }
            }
        });
    }

    public boolean shouldFullSpan = false;

    public void onScroll() {

    }
}
