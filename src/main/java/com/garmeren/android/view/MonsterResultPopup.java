/*
 * Shows a centred full-screen popup with one tile per Chat, split into caught and missed items,
 * and an ad in the top area. config() builds every tile and must run before show(). Caught tiles
 * show cash points and a diamond and open PageUrl in BrowserActivity when it is set. Missed tiles
 * hide the points and grey out the icon. Closing the window releases the ad and hands the full
 * Chat list to ResultCallback.
 */
package com.garmeren.android.view;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.Util;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 宠物掉落结果提示窗体
 */
public class MonsterResultPopup {
    private Activity mActivity;
    private List<Chat> mMonsters;
    /**
     * A tile counts as caught when List.contains finds m.ID here, so it depends on equals between
     * the stored Long and m.ID.
     */
    private List<Long> mCatchedIds;
    private ResultCallback mCallback;
    private PopupWindow popupWindow;
    private LinearLayout resultListLayout;
    private View contentView;
    private View backBtn;
    private LinearLayout topLayout;
    private AdsProxy adsProxy;

    /**
     * The caught-ID list comes before the Chat list in the parameters.
     */
    public MonsterResultPopup(Activity activity, List<Long> checkMonster, List<Chat> chats, ResultCallback resultCallback) {
        mActivity = activity;
        mMonsters = chats;
        mCallback = resultCallback;
        mCatchedIds = checkMonster;
    }

    public MonsterResultPopup config() {
        contentView = LayoutInflater.from(mActivity).inflate(R.layout.monster_result_popup, null, false);
        topLayout = (LinearLayout) contentView.findViewById(R.id.top_layout);
        resultListLayout = (LinearLayout) contentView.findViewById(R.id.result_list_layout);
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        backBtn = contentView.findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
        resultListLayout.setGravity(Gravity.CENTER);
        for (final Chat m : mMonsters) {
            // Each tile is inflated without a parent; its layout params are supplied to addView
            // below.
            View resultView = LayoutInflater.from(mActivity).inflate(R.layout.gift_catch_tile, null, false);
            ImageView iconView = (ImageView) resultView.findViewById(R.id.icon_view);
            TextView pointView = (TextView) resultView.findViewById(R.id.point_view);
            ImageView currencyView = (ImageView) resultView.findViewById(R.id.currency_view);
            // Each tile is 40 dp wide with 8 dp margins on each side, so it takes 56 dp of row
            // width; its height wraps its content.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Util.dip2px(mActivity, 40f), ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = Util.dip2px(mActivity, 8f);
            layoutParams.rightMargin = Util.dip2px(mActivity, 8f);
            layoutParams.topMargin = Util.dip2px(mActivity, 8f);
            layoutParams.bottomMargin = Util.dip2px(mActivity, 8f);
            resultListLayout.addView(resultView, layoutParams);
            // Caught tiles show points and currency; the else branch hides those views but keeps
            // their space, using INVISIBLE rather than GONE.
            if (mCatchedIds.contains(m.ID)) {
                pointView.setText("" + m.CashPoints);
                currencyView.setImageResource(R.mipmap.diamond);
                // The click handler is attached only when PageUrl is non-empty; m is final, so
                // each handler opens its own tile's page.
                if (!TextUtils.isEmpty(m.PageUrl)) {
                    resultView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            BrowserActivity.goActivity(mActivity, null, m.PageUrl);
                        }
                    });
                }
            } else {
                pointView.setVisibility(View.INVISIBLE);
                currencyView.setVisibility(View.INVISIBLE);
                // The grey filter stays on the ImageView, so it still tints the icon that Picasso
                // loads afterwards.
                iconView.setColorFilter(mActivity.getResources().getColor(R.color.grey));
            }
            Picasso.with(mActivity).load(m.FileUrl).into(iconView);
        }


        return this;
    }

    /**
     * Must follow config(); unlike config() it returns nothing, so it ends a call chain.
     */
    public void show() {
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // adsProxy is assigned only after the window is shown, so the null check covers a
                // window with no proxy yet.
                if (adsProxy != null) {
                    adsProxy.destroy();
                }
                // The callback gets the full list given to the constructor, caught and missed
                // alike.
                mCallback.callback(mMonsters);
            }
        });
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        // The ad is requested only after showAtLocation, placed into topLayout of the window that
        // is already showing.
        adsProxy = new AdsProxy();
        adsProxy.insertAds(mActivity, topLayout, 1);
    }

    public interface ResultCallback {
        void callback(List<Chat> chats);
    }
}
