/*
 * Shows a full-screen popup that lists Chat items in a horizontal row, lets the user pick one
 * whose TakenTime has passed, and hands that pick to a listener once the account has enough
 * points. show() inflates the layout, fills the duration and fee texts, attaches SelectAdapter and
 * the button handlers, then shows the popup centered over the Activity's window. SelectAdapter
 * holds the chosen index, and ItemHolder draws each item with its confirm mark. active() reads
 * that index, fetches the current profile and, on the UI thread, compares its Points with fee
 * before calling the listener and closing the popup.
 */
package com.garmeren.module.elridex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.ImageUtil;

import java.util.ArrayList;
import java.util.List;

public class CobeIncubatorSelector {
    private Context mContext;

    private RecyclerView listView;
    private TextView durationView;
    private TextView feeView;
    private PopupWindow popupWindow;
    private OnCobeSelectedListener mListener;
    private SelectAdapter itemAdapter;
    /**
     * The constructor replaces this empty list with the caller's list reference, and the adapter
     * reads that list directly for every bind.
     */
    private List<Chat> mItems = new ArrayList<>();

    /**
     * Both values appear in the header texts; fee is also the threshold that active() checks the
     * profile's Points against.
     */
    int duration;
    int fee;

    public interface OnCobeSelectedListener {
        void onCobeSelected(Chat chat);
    }

    public CobeIncubatorSelector(Context context, int duration, int fee, List<Chat> items, OnCobeSelectedListener listener) {
        mContext = context;
        this.duration = duration;
        this.fee = fee;
        mListener = listener;
        mItems = items;
    }

    public void show() {
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.cobe_incubator_selector_layout, null,
                false);
        durationView = (TextView) contentView.findViewById(R.id.active_duration_view);
        // The text is info1, then the number, then info2, joined in that order; for example, a
        // duration of 7 sits between the two strings.
        durationView.setText(mContext.getString(R.string.incubator_selector_info1) + duration + mContext.getString(R.string.incubator_selector_info2));
        feeView = (TextView) contentView.findViewById(R.id.active_fee_view);
        feeView.setText(mContext.getString(R.string.incubator_selector_info3) + fee + mContext.getString(R.string.incubator_selector_info4));

        listView = (RecyclerView) contentView.findViewById(R.id.list_view);
        listView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        itemAdapter = new SelectAdapter();
        listView.setAdapter(itemAdapter);

        // MATCH_PARENT in both directions makes the popup cover the screen, so a tap on the
        // content background counts as a tap outside and dismisses it.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        contentView.findViewById(R.id.cancel_btn).setOnClickListener(v -> dismiss());
        contentView.findViewById(R.id.active_btn).setOnClickListener(v -> active());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // The context is cast to Activity to reach its decor view, so a context that is not an
        // Activity throws ClassCastException here.
        popupWindow.showAtLocation(((Activity) mContext).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        contentView.setOnClickListener(v -> dismiss());
    }

    /**
     * Does nothing while no item is selected (index -1). The profile result is applied on the UI
     * thread and only when ret is 1 and the event is non-null; any other outcome is silent. Points
     * must be strictly greater than fee, so Points 100 against a fee of 100 shows the not-enough
     * snackbar.
     */
    private void active() {
        if (itemAdapter.selected >= 0) {
            UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
                @Override
                public void callback(Event event) {
                    // Posting through the list view moves the work onto the UI thread's queue
                    // before views and the listener are touched.
                    listView.post(() -> {
                        if (ret == 1) {
                            if (event != null) {
                                if (event.Points > fee) {
                                    // The index is read when the reply arrives, so a tap on
                                    // another item during the request changes which Chat is
                                    // reported.
                                    mListener.onCobeSelected(mItems.get(itemAdapter.selected));
                                    dismiss();
                                } else {
                                    Snackbar.make(listView, R.string.incubator_selector_info5, Snackbar.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Builds a selector and shows it in one call, for callers that do not need to keep the
     * instance for a later dismiss().
     */
    public static void show(Context context, int duration, int fee, List<Chat> items, OnCobeSelectedListener listener) {
        new CobeIncubatorSelector(context, duration, fee, items, listener).show();
    }

    private class SelectAdapter extends RecyclerView.Adapter<ItemHolder> {
        /**
         * -1 means nothing is chosen; active() checks for a value of 0 or more.
         */
        private int selected = -1;

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.cobe_select_item, parent, false);
            return new ItemHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            holder.bindData(mItems.get(position));
            holder.setSelected(position == selected);
            // The lambda captures the position from this bind. Taps on items whose TakenTime is
            // still in the future are ignored. notifyDataSetChanged rebinds every row, so the
            // previous row's confirm mark clears and the new one's appears.
            holder.itemView.setOnClickListener(v -> {
                if (mItems.get(position).TakenTime > System.currentTimeMillis()) {
                    return;
                }
                selected = position;
                notifyDataSetChanged();
            });
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }
    }

    private class ItemHolder extends RecyclerView.ViewHolder {
        private ImageView profileView;
        private View confirmView;

        private Chat chat;

        private View itemView;
        private View noSelect;

        public ItemHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            profileView = (ImageView) itemView.findViewById(R.id.item_image_view);
            confirmView = itemView.findViewById(R.id.item_confirm_view);
            noSelect = itemView.findViewById(R.id.no_select_view);
        }

        /**
         * Stores the chat for setSelected, which needs it. The image is composed only when a
         * "gene" extra exists; otherwise it is cleared so a recycled holder drops the earlier
         * picture. An item whose TakenTime is in the future is drawn unselected and covered with
         * default_color, and any other item has that cover removed.
         */
        public void bindData(Chat chat) {
            this.chat = chat;
            if (chat.hasExtraInfo("gene")) {
                Bitmap bitmap = ImageUtil.composeZodiac(mContext, chat.SubType, chat.Radius == 0,
                        chat.getExtraInfo("gene"), chat.getExtraInfo("xgene"), true);
                profileView.setImageBitmap(bitmap);
            } else {
                profileView.setImageDrawable(null);
            }
            if (chat.TakenTime > System.currentTimeMillis()) {
                itemView.setSelected(false);
                noSelect.setBackgroundResource(R.color.default_color);
            } else {
                itemView.setSelected(true);
                noSelect.setBackground(null);
            }
        }

        /**
         * A not-yet-available item never shows the confirm mark, even when its index matches the
         * selection; bindData must run first because chat is read here.
         */
        public void setSelected(boolean selected) {
            if (chat.TakenTime > System.currentTimeMillis()) {
                selected = false;
            }
            confirmView.setVisibility(selected ? View.VISIBLE : View.GONE);
        }
    }
}
