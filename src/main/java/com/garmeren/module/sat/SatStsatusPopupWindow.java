/*
 * Popup with three option labels and a cancel label, built from popup_window_sat_status_days.
 * Tapping an option passes that view's tag to the registered OnItemClickListener and leaves the
 * popup open, so closing it is up to the listener. Cancel dismisses the popup and calls
 * backgroundAlpha with 1 to restore the host window's opacity.
 */
package com.garmeren.module.sat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.garmeren.android.R;
import com.garmeren.android.widget.FontTextView;

public class SatStsatusPopupWindow extends PopupWindow implements View.OnClickListener {
    private OnItemClickListener mListener;

    private View mPopView;

    private FontTextView tv7days;

    private FontTextView tv30days;

    private FontTextView tv90days;

    private FontTextView btnCancel;

    public interface OnItemClickListener {
        void setOnItemClick(String days);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    /**
     * init must run before setPopupWindow, which installs the view that init inflated, and before
     * listeners are attached to the views init finds. The context must be an Activity, because
     * cancel casts it to one.
     */
    public SatStsatusPopupWindow(Context context) {
        super(context);
        init(context);
        setPopupWindow();
        tv7days.setOnClickListener(this);
        tv30days.setOnClickListener(this);
        tv90days.setOnClickListener(this);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SatStsatusPopupWindow.this.dismiss();
                backgroundAlpha((Activity) context, 1);
            }
        });
    }

    private void init(Context context) {
        mPopView = LayoutInflater.from(context).inflate(R.layout.popup_window_sat_status_days, null);
        tv7days= (FontTextView) mPopView.findViewById(R.id.tv_last_7);
        tv30days = (FontTextView) mPopView.findViewById(R.id.tv_last_30);
        tv90days= (FontTextView) mPopView.findViewById(R.id.tv_last_90);
        btnCancel = (FontTextView) mPopView.findViewById(R.id.id_btn_cancelo);
    }

    @SuppressLint("InlinedApi")
    private void setPopupWindow() {
        this.setContentView(mPopView);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable together with outside-touchable lets the back key or a tap outside close the
        // popup.
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.setAnimationStyle(R.style.sat_status_popwindow_anim_style);
        this.setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    /**
     * The string sent to the listener is the tag set on the option view, so each option view needs
     * a tag. When no listener is set, the tap is ignored.
     */
    @Override
    public void onClick(View v) {
        if (mListener != null) {
            mListener.setOnItemClick(v.getTag().toString());
        }
    }

    /**
     * 设置背景灰色
     */
    public void backgroundAlpha(Activity context, float bgAlpha) {
        WindowManager.LayoutParams lp = context.getWindow().getAttributes();
        lp.alpha = bgAlpha;
        context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        context.getWindow().setAttributes(lp);
    }
}
