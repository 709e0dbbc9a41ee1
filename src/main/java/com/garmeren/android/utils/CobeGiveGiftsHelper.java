/*
 * Shows a full-width dialog for sending a gift to the user with ID toId. It displays the account's
 * points, a horizontal list offering 1, 3, 5 or 10, and a send button. Selection arrives over the
 * Otto bus: a GiftSelectEvent stores the chosen number, which is then rebroadcast as
 * GiftSelectChangeEvent. config must run first; it registers this helper on the bus, and the
 * dialog's dismiss listener unregisters the helper and every row the adapter created. Sending
 * dismisses the dialog and posts a comment carrying the recipient and the chosen number.
 */
package com.garmeren.android.utils;

import android.app.Activity;
import android.app.Dialog;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.elridex.GiftSelectChangeEvent;
import com.garmeren.module.elridex.GiftSelectEvent;
import com.garmeren.module.elridex.MyViewHolder;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class CobeGiveGiftsHelper {
    private Dialog dialog;
    private FontTextView userPoint;
    private Activity mActivity;
    private RecyclerView giftListView;
    private GiftAdapter adapter;
    /**
     * Backing list for GiftAdapter: appendData adds to it, and adapter positions index into it.
     */
    private List<Integer> gifts = new ArrayList<>();
    private FontTextView sendBtn;
    private Long toId;
    /**
     * Set by selectVideo. It stays 0 if nothing is picked, and 0 is then sent as photoid.
     */
    private int giftNumber;

    public void config(Activity activity, Long id) {
        mActivity = activity;
        toId = id;
        // Registration is undone when the dialog is dismissed, for the list's rows too.
        EventBus.getBus().register(this);
        View addMyAccountView = LayoutInflater.from(activity).inflate(R.layout.cobe_gift_layout, null);
        dialog = new Dialog(activity, R.style.dialog_background);
        // Reads adapter.rows, so the adapter must exist before any dismissal; initData creates it
        // a few lines below, before show.
        dialog.setOnDismissListener(d -> {
            EventBus.getBus().unregister(this);
            for (MyViewHolder row : adapter.rows)
                EventBus.getBus().unregister(row);
        });

        userPoint = addMyAccountView.findViewById(R.id.user_points);
        giftListView = addMyAccountView.findViewById(R.id.gift_list);
        sendBtn = addMyAccountView.findViewById(R.id.send_btn);
        sendBtn.setOnClickListener(v -> sendComment());
        // Needs giftListView, so it has to follow the findViewById calls.
        initData(activity);
        // Runs asynchronously. The points label is filled on the UI thread only on success;
        // otherwise it keeps the layout's text.
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
            @Override
            public void callback(Event item) {
                super.callback(item);
                if (ret == 1 && item != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            userPoint.setText(activity.getString(R.string.my_points) + "   " + item.Points + " >");
                        }
                    });
                }
            }
        });

        dialog.setContentView(addMyAccountView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        //获得dialog的window窗口
        Window window = dialog.getWindow();
        //设置window
        window.setWindowAnimations(R.style.dialog_anim_style);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.x = 0;
        lp.y = activity.getWindowManager().getDefaultDisplay().getHeight();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;//宽高可设置具体大小
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The changed attributes are applied before show: full width, content height, and a
        // vertical offset equal to the display height.
        dialog.onWindowAttributesChanged(lp);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void sendComment() {
        // Dismissing first also fires the dismiss listener, so the helper leaves the bus before
        // the request is sent.
        dialog.dismiss();
        List<NameValue> nameValues = NameValue.list();

        // toId and giftNumber are read at click time, so the latest selection is the one sent.
        nameValues.add(new NameValue("to", toId));
        nameValues.add(new NameValue("photoid", giftNumber));

        CommentProxy.getInstance().sendComment(AppConfiguration.get().freeClaimId, null, null, 17, nameValues, new CommentCallback() {
            @Override
            public void callback(Comment comment) {
                if (ret == 1 && mActivity != null) {
                    mActivity.runOnUiThread(() -> {
                        Snackbar.make(sendBtn, R.string.tip_operation_success, Snackbar.LENGTH_SHORT).show();
                    });
                } else {
                    // Shown when ret is not 1 or mActivity is null, anchored to sendBtn like the
                    // success message.
                    Snackbar.make(sendBtn, R.string.tip_operation_failed, Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Subscribe
    public void selectVideo(GiftSelectEvent event) {
        if (event != null) {
            giftNumber = event.giftNum;
            EventBus.getBus().post(new GiftSelectChangeEvent(event.giftNum));
        }
    }

    private void initData(Activity activity) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        giftListView.setLayoutManager(layoutManager);

        adapter = new GiftAdapter();
        giftListView.setAdapter(adapter);
        List<Integer> list = new ArrayList<>();
        list.add(1);
        list.add(3);
        list.add(5);
        list.add(10);
        // Fixed gift amounts, appended to gifts when the dialog is built.
        adapter.appendData(list);
    }


    private class GiftAdapter extends RecyclerView.Adapter<MyViewHolder> {
        /**
         * Last holder created. rows keeps all of them so the dismiss listener can unregister each
         * one.
         */
        MyViewHolder holder = null;
        final List<MyViewHolder> rows = new ArrayList<>();

        public void appendData(List<Integer> items) {
            if (items.size() > 0) {
                // An empty list adds nothing but still notifies the RecyclerView.
                gifts.addAll(items);
            }
            notifyDataSetChanged();
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View layoutView = LayoutInflater.from(mActivity).inflate(R.layout.cobe_gift_item, parent, false);
            rows.add(holder = new MyViewHolder(layoutView));
            return holder;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // Each row shows the gift amount at its position in gifts.
            holder.bindData(gifts.get(position));
        }

        @Override
        public int getItemCount() {
            return gifts.size();
        }
    }
}
