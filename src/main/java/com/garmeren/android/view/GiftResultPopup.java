/*
 * Shows a full-screen result for a sent gift: config() inflates the layout and fills the image and
 * price, and show() must be called after it because it uses the window config() created. While
 * shown, an ad is placed in adsLayout and a diamond particle burst plays over topLayout.
 * Dismissing through the back button, an outside touch or the back key destroys the ad, cancels
 * the particles and passes the gift to ResultCallback, which is called without a null check.
 */
package com.garmeren.android.view;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.plattysoft.leonids.ParticleSystem;
import com.squareup.picasso.Picasso;

public class GiftResultPopup {
    private Activity mActivity;
    private PopupWindow popupWindow;
    private LinearLayout adsLayout;
    private View contentView;
    private View backBtn;
    private ImageView currencyView;
    private TextView pointView;
    private ImageView giftView;
    private ParticleSystem ps;
    private FrameLayout topLayout;
    private AdsProxy adsProxy;
    private ResultCallback mCallback;
    private Chat mGift;

    public GiftResultPopup(final Activity activity, final Chat gift, ResultCallback callback) {
        mActivity = activity;
        mGift = gift;
        mCallback = callback;
    }

    public GiftResultPopup config() {
        contentView = LayoutInflater.from(mActivity).inflate(R.layout.gift_result_popup, null, false);
        topLayout = (FrameLayout) contentView.findViewById(R.id.top_layout);
        adsLayout = (LinearLayout) contentView.findViewById(R.id.ads_layout);
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        backBtn = contentView.findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        currencyView = (ImageView) contentView.findViewById(R.id.currency_view);
        pointView = (TextView) contentView.findViewById(R.id.point_view);
        giftView = (ImageView) contentView.findViewById(R.id.gift_view);
        // Empty FileUrl values are skipped, as in the picker.
        if (!TextUtils.isEmpty(mGift.FileUrl)) {
            Picasso.with(mActivity).load(mGift.FileUrl).into(giftView);
        }
        pointView.setText("" + mGift.CashPoints);
        currencyView.setImageResource(R.mipmap.diamond);
        return this;
    }

    public void show() {
        // The listener is set before the window is shown so that every dismissal releases the ad
        // and particles and reports the gift.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (adsProxy != null) {
                    adsProxy.destroy();
                }
                if (ps != null) {
                    ps.cancel();
                }
                mCallback.callback(mGift);
            }
        });
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(mActivity.getWindow().getDecorView(),
                Gravity.CENTER, 0, 0);
        adsProxy = new AdsProxy();
        adsProxy.insertAds(mActivity, adsLayout, 0);
        Util.dip2px(mActivity, 15);
        Drawable drawable = mActivity.getResources().getDrawable(R.mipmap.diamond);
        // The system holds up to 20 diamond particles, each living 1000 ms, drawn inside
        // topLayout.
        ps = new ParticleSystem(mActivity, 20, drawable, 1000, topLayout);
        ps.setScaleRange(0.3f, 1.1f);
        // With the y axis pointing down, angles 220 to 320 degrees spread the particles upward,
        // and the acceleration at 90 degrees then pulls them back down.
        ps.setSpeedModuleAndAngleRange(0.07f, 0.16f, 220, 320);
        ps.setRotationSpeedRange(90, 180);
        ps.setAcceleration(0.00008f, 90);
        ps.setFadeOut(300, new AccelerateInterpolator());
        // Emits from the horizontal center of the screen, 170 dp from the top of topLayout, at 100
        // particles per second until cancel() runs on dismissal.
        ps.emit(SystemUtil.getScreenWidth(mActivity) / 2, Util.dip2px(mActivity, 170), 100);
    }


    public interface ResultCallback {
        void callback(Chat gift);
    }
}
