/*
 * A drawing toolbar that switches touch drawing on a separate DrawableView on and off, offers
 * undo, and lets the user choose the stroke color from a popup of round swatches. Call init first
 * to inflate and wire the buttons, then setDrawableView, which calls disableDrawable and touches
 * those buttons. Whether drawing is on lives only in drawableView's touchable flag, not in a field
 * here. A chosen color goes to the DrawableView and is also redrawn as the picker button's icon.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.garmeren.android.R;
import com.garmeren.android.utils.Util;
import com.makeramen.roundedimageview.RoundedImageView;

public class DrawControlView extends LinearLayout {

    private View contentView;

    private DrawableView drawableView;

    private ImageView drawBtn;

    private ImageView resetBtn;

    private ImageView colorPickerBtn;

    public DrawControlView(Context context) {
        super(context);
    }

    public DrawControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawControlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Call once and before setDrawableView; each call adds another inflated copy and rebinds the
     * button fields to it.
     */
    public void init() {
        contentView = LayoutInflater.from(getContext()).inflate(R.layout.draw_control_layout, null, false);
        addView(contentView);

        drawBtn = (ImageView) contentView.findViewById(R.id.draw_btn);
        drawBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle reads the DrawableView's own flag, so a drawableView that was never
                // set fails on the first tap.
                if (drawableView.canTouchable()) {
                    disableDrawable();
                } else {
                    enableDrawable();
                }
            }
        });

        resetBtn = (ImageView) contentView.findViewById(R.id.reset_btn);
        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawableView.undo();
            }
        });

        colorPickerBtn = (ImageView) contentView.findViewById(R.id.color_pick_btn);

        colorPickerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker();
            }
        });

        // The picker icon starts at the first palette color, matching the stroke color that
        // setDrawableView sets.
        Bitmap colorPicker = Util.drawDefaultFace(null, Util.colors[0], colorPickerBtn.getLayoutParams().width);
        colorPickerBtn.setImageBitmap(colorPicker);
    }

    /**
     * Drawing mode shows the undo and color buttons on a dark rounded background and turns the
     * draw icon into a close icon.
     */
    private void enableDrawable() {
        drawableView.setTouchable(true);
        contentView.setBackgroundResource(R.drawable.rounder_corners_rectangle_black_30);
        drawBtn.setImageResource(R.mipmap.close_white);
        resetBtn.setVisibility(View.VISIBLE);
        colorPickerBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Reverses enableDrawable, hiding the extra buttons so only the draw icon stays visible.
     */
    private void disableDrawable() {
        drawableView.setTouchable(false);
        contentView.setBackgroundColor(Color.TRANSPARENT);
        drawBtn.setImageResource(R.mipmap.draw_line);
        resetBtn.setVisibility(View.GONE);
        colorPickerBtn.setVisibility(View.GONE);
    }

    public void setDrawableView(DrawableView drawableView) {
        this.drawableView = drawableView;
        // Each new DrawableView is reset to the first palette color and starts with drawing off.
        this.drawableView.setStrokeColor(Util.colors[0]);
        disableDrawable();
    }

    public void showColorPicker() {
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);

        final PopupWindow popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Each color swatch carries its color value as its view id
        OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first closes the popup before the stroke color and icon change.
                popupWindow.dismiss();
                drawableView.setStrokeColor(v.getId());
                Bitmap colorPicker = Util.drawDefaultFace(null, v.getId(), colorPickerBtn.getLayoutParams().width);
                colorPickerBtn.setImageBitmap(colorPicker);
            }
        };

        // One 30dp oval swatch per palette color, stacked vertically with an 8dp top margin each.
        for (int color : Util.colors) {
            RoundedImageView imageView = new RoundedImageView(getContext());
            imageView.setOval(true);
            imageView.setId(color);
            imageView.setImageBitmap(Util.drawDefaultFace(null, color, colorPickerBtn.getLayoutParams().width));

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Util.dip2px(getContext(), 30), Util.dip2px(getContext(), 30));
            layoutParams.topMargin = Util.dip2px(getContext(), 8);
            content.addView(imageView, layoutParams);
            imageView.setOnClickListener(onClickListener);
        }
        // Focusable and outside-touchable with a background drawable lets a tap outside the popup
        // dismiss it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Drops the popup just below the picker button, with no horizontal or vertical offset.
        popupWindow.showAsDropDown(colorPickerBtn, 0, Util.dip2px(getContext(), 0));
    }
}
