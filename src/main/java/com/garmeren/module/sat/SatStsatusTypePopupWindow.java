/*
 * Popup offering five question-type options (all, math with and without calculator, reading,
 * writing and language) plus cancel, built from popup_window_sat_status_type. A tap on any option
 * forwards that view's tag as the chosen type to the OnItemClickListener and does not close the
 * popup itself. Cancel dismisses it and resets the host window's alpha to 1 through
 * backgroundAlpha.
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

public class SatStsatusTypePopupWindow extends PopupWindow implements View.OnClickListener {
    private OnItemClickListener mListener;

    private View mPopView;

    private FontTextView mAll;

    private FontTextView mMathWith;

    private FontTextView mMathWithOut;

    private FontTextView mReading;

    private FontTextView mWriting;

    private FontTextView btnCancel;

    public interface OnItemClickListener {
        void setOnItemClick(String satType);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    /**
     * Views must be looked up by init before setPopupWindow installs mPopView and before any click
     * listener is attached. Cancel casts the context to Activity, so only an Activity may be
     * passed in.
     */
    public SatStsatusTypePopupWindow(Context context) {
        super(context);
        init(context);
        setPopupWindow();
        mAll.setOnClickListener(this);
        mMathWith.setOnClickListener(this);
        mMathWithOut.setOnClickListener(this);
        mReading.setOnClickListener(this);
        mWriting.setOnClickListener(this);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SatStsatusTypePopupWindow.this.dismiss();
                backgroundAlpha((Activity) context, 1);
            }
        });
    }

    private void init(Context context) {
        // Inflated with no parent because the view becomes the popup's content rather than part of
        // an existing hierarchy.
        mPopView = LayoutInflater.from(context).inflate(R.layout.popup_window_sat_status_type, null);
        mAll = (FontTextView) mPopView.findViewById(R.id.tv_all);
        mMathWith = (FontTextView) mPopView.findViewById(R.id.tv_math_with_calculator);
        mMathWithOut = (FontTextView) mPopView.findViewById(R.id.tv_math_without_calculator);
        mReading = (FontTextView) mPopView.findViewById(R.id.tv_reading);
        mWriting = (FontTextView) mPopView.findViewById(R.id.tv_writing_and_language);
        btnCancel = (FontTextView) mPopView.findViewById(R.id.id_btn_cancelo);
    }

    @SuppressLint("InlinedApi")
    private void setPopupWindow() {
        this.setContentView(mPopView);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Being focusable and outside-touchable lets the back key or an outside tap dismiss the
        // popup.
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.setAnimationStyle(R.style.sat_status_popwindow_anim_style);
        this.setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    /**
     * The five option views share this handler; the tag on each view tells them apart, so each one
     * must have a tag. Nothing happens when no listener is registered.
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
