/*
 * Shows a bottom gift picker whose content exists only after the gift list arrives: show() builds
 * the object and starts loadData(), which on success prepends a cash "admire" tile and calls
 * configView() to inflate, wire and display the popup. The account profile is fetched after that,
 * so the balance text and buy button are updated only once both the views and the balance exist.
 * Tiles come from mTileFactory over the shared gifts list, and selection is kept across all cached
 * holders of the adapter. Picks and dismissals are reported through Callback.
 */
package com.garmeren.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.PaymentActivity;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.widget.GridPagerView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class GiftPopupWindow {
    private Activity mActivity;

    private Callback mCallback;
    private View contentView;
    private PopupWindow popupWindow;

    private int column = 0;
    private GridPagerView gridPagerView;
    private List<Chat> gifts = new ArrayList<>();
    private GridPagerView.GridPagerAdapter adapter;
    private TextView diamondCountView;
    private Event profile;
    private View buyBtn;

    public GiftPopupWindow(final Activity activity, Callback callback) {
        mActivity = activity;
        mCallback = callback;
        // Portrait screens get 5 columns and any screen at least as wide as tall gets 7; the value
        // is fixed here and used only when the adapter is built.
        if (SystemUtil.getScreenWidth(activity) < SystemUtil.getScreenHeight(activity)) {
            column = 5;
        } else {
            column = 7;
        }
    }

    private void loadData() {
        // Results come back through the callback, which may not run on the UI thread, so all view
        // work below is posted with runOnUiThread; if ret is not 1 or the list is empty, no popup
        // is ever built or shown.
        EventProxy.getInstance().command(AppConfiguration.get().giftId, ":", null, null, new CommandCallback() {
            @Override
            public void callback() {
                if (ret == 1) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (chats != null && chats.size() > 0) {
                                // The first fetched gift gets m_PinTotal 0 and every other one 1;
                                // this runs before the placeholder is inserted, so the placeholder
                                // keeps its default value.
                                for (int i = 0; i < chats.size(); i ++) {
                                    Chat chat = chats.get(i);
                                    chat.m_PinTotal = 1;
                                    if (i == 0) {
                                        chat.m_PinTotal = 0;
                                    }
                                }

                                // Leading placeholder tile for the cash "admire" option
                                Chat chat = new Chat();
                                // A non-positive id marks this tile for GiftHolder, which draws it
                                // with the admire icon and the cash label and sends it straight to
                                // the callback instead of selecting it.
                                chat.ID = -1L;
                                chats.add(0, chat);
                                configView(chats);
                                // The profile is requested only after configView(), because its
                                // callback writes to buyBtn and diamondCountView, which are
                                // created there; profile also stays null until this succeeds.
                                UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                                    @Override
                                    public void callback(final Event event) {
                                        if (ret == 1 && event != null) {
                                            profile = event;
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The buy button becomes visible only once a balance
                                                    // is known, so the first balance shown is the server
                                                    // value.
                                                    buyBtn.setVisibility(View.VISIBLE);
                                                    diamondCountView.setText("" + event.CashPoints);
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

    public void configView(List<Chat> gifts) {
        // The list is appended, not replaced, and mTileFactory reads this field, so tile positions
        // match the order of the list passed in, placeholder first.
        this.gifts.addAll(gifts);
        contentView = LayoutInflater.from(mActivity).inflate(R.layout.gift_popup_layout, null, false);
        gridPagerView = (GridPagerView) contentView.findViewById(R.id.grid_pager_view);
        adapter = new GridPagerView.GridPagerAdapter(mActivity, gifts.size(), column, 2, mTileFactory);
        gridPagerView.setAdapter(adapter);
        diamondCountView = (TextView) contentView.findViewById(R.id.diamond_count_view);
        popupWindow = new PopupWindow(contentView, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        buyBtn = contentView.findViewById(R.id.buy_diamond_btn);
        buyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PaymentActivity.goPay(mActivity);
                popupWindow.dismiss();
            }
        });
        contentView.findViewById(R.id.send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    // Only holders in the adapter's holder cache are checked, so a selection is
                    // found only on a tile the grid has already created.
                    Collection<List<GridPagerView.TileHolder>> collection = adapter.getHolderCache().values();
                    Iterator<List<GridPagerView.TileHolder>> ite = collection.iterator();
                    while (ite.hasNext()) {
                        List<GridPagerView.TileHolder> holders = ite.next();
                        for (GridPagerView.TileHolder holder : holders) {
                            if (holder instanceof GiftHolder) {
                                GiftHolder giftHolder = (GiftHolder) holder;
                                if (giftHolder.isSelected) {
                                    // The price must be strictly below the balance: with a balance
                                    // of 50, a gift costing 49 is sent, while one costing 50 opens
                                    // the top-up dialog.
                                    if (giftHolder.gift.CashPoints.intValue() < profile.CashPoints.intValue()) {
                                        mCallback.onSeleted(giftHolder.gift);
                                    } else {
                                        new AlertDialog.Builder(buyBtn.getContext(), R.style.GarmerenDialog)
                                                .setMessage(R.string.tip_no_enough_cashpoint)
                                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                        // The dialog's own context starts the payment
                                                        // screen, and the picker is closed as well so it
                                                        // does not stay open on return.
                                                        PaymentActivity.goPay(buyBtn.getContext());
                                                        popupWindow.dismiss();
                                                    }
                                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // A background drawable is set so that, together with focusable and outside-touchable,
        // touches outside and the back key dismiss the popup.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(mActivity.getWindow().getDecorView(),
                Gravity.BOTTOM, 0, 0);
        // Every dismissal path, including the buy button and the payment dialog, reaches this
        // listener, so onDismiss fires once per close.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (mCallback != null) {
                    mCallback.onDismiss();
                }
            }
        });
    }

    /**
     * Applies a signed change to the cached balance, e.g. 50 with diff -10 shows 40; it does
     * nothing until both the views and the profile have loaded.
     */
    public void updateCashPoint(int diff) {
        if (diamondCountView != null && profile != null) {
            profile.CashPoints += diff;
            diamondCountView.setText(profile.CashPoints+"");
        }
    }

    /**
     * Positions at or past the end of gifts yield blank tiles that fill out the grid; with 8
     * entries, positions 0 to 7 are gift tiles and 8 onward are empty.
     */
    private GridPagerView.TileFactory mTileFactory = new GridPagerView.TileFactory() {
        @Override
        public GridPagerView.TileHolder createTile(int position) {
            if (position < gifts.size()) {
                Chat gift = gifts.get(position);
                return new GiftHolder(gift);
            }
            return new BlankHolder();
        }
    };

    private class BlankHolder extends GridPagerView.TileHolder {

        @Override
        public View getView() {
            return new TextView(mActivity);
        }
    }

    private class GiftHolder extends GridPagerView.TileHolder implements View.OnClickListener {
        private Chat gift;
        private ImageView selectView;
        private ImageView iconView;
        private TextView textView;
        private ImageView currencyView;
        private TextView priceView;

        GiftHolder(final Chat _gift) {
            gift = _gift;
            tileView = LayoutInflater.from(mActivity).inflate(R.layout.gift_tile, null, false);
            selectView = (ImageView) tileView.findViewById(R.id.select);
            iconView = (ImageView) tileView.findViewById(R.id.icon);
            currencyView = (ImageView) tileView.findViewById(R.id.currency);
            textView = (TextView) tileView.findViewById(R.id.text);
            priceView = (TextView) tileView.findViewById(R.id.price);
            // The state comes from the inherited isSelected flag, so a recreated tile shows its
            // current selection.
            selectView.setVisibility(isSelected?View.VISIBLE:View.GONE);
            // A positive id is a priced gift with its image resized to the icon's layout size;
            // anything else is drawn as the cash admire tile without a price icon or selection
            // mark.
            if (gift.getId() > 0) {
                if (!TextUtils.isEmpty(gift.FileUrl)) {
                    Picasso.with(mActivity).load(gift.FileUrl).resize(iconView.getLayoutParams().width,
                            iconView.getLayoutParams().height).into(iconView);
                }
                textView.setText(gift.Title);
                currencyView.setVisibility(View.VISIBLE);
                priceView.setText("" + gift.CashPoints);
                currencyView.setImageResource(R.mipmap.diamond);
            } else {
                iconView.setImageResource(R.mipmap.admire);
                priceView.setText(R.string.cash);
                textView.setText(R.string.admire);
                currencyView.setVisibility(View.GONE);
                selectView.setVisibility(View.GONE);
            }
            tileView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A negative id skips selection and is reported at once, then the picker closes; the
            // dismissal is guarded because the window may already be gone.
            if (gift.getId() < 0) {
                if (mCallback != null) {
                    mCallback.onSeleted(gift);
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                }
            } else {
                // Clearing the flag and the mark on every cached gift tile before setting this one
                // keeps at most one gift selected across all pages.
                Collection<List<GridPagerView.TileHolder>> collection = adapter.getHolderCache().values();
                Iterator<List<GridPagerView.TileHolder>> ite = collection.iterator();
                while (ite.hasNext()) {
                    List<GridPagerView.TileHolder> holders = ite.next();
                    for (GridPagerView.TileHolder holder : holders) {
                        if (holder instanceof GiftHolder) {
                            GiftHolder giftHolder = (GiftHolder) holder;
                            giftHolder.isSelected = false;
                            giftHolder.selectView.setVisibility(View.GONE);
                        }
                    }
                }
                isSelected = true;
                selectView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public View getView() {
            return tileView;
        }
    }

    public interface Callback {
        void onSeleted(Chat chat);
        void onDismiss();
    }

    /**
     * The returned object has no popup yet; dismiss() only acts after the data load has built the
     * window.
     */
    public static GiftPopupWindow show(Activity activity, Callback callback) {
        GiftPopupWindow window = new GiftPopupWindow(activity, callback);
        window.loadData();
        return window;
    }

    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }
}
