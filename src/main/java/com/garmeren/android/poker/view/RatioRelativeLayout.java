/*
 * RelativeLayout whose width follows its height: ratio and ratio_max_height come from XML
 * attributes, and onMeasure caps the height, then sets an exact width of ratio times height when
 * the height is exact. Example: ratio 1.5, max 300 and an exact height of 400 give a height of 300
 * and a width of 450.
 */
package com.garmeren.android.poker.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.garmeren.android.poker.R;

public class RatioRelativeLayout extends RelativeLayout {

    private float mRatio;
    private int mMaxHeight;

    /**
     * Skips init, so ratio and max height stay 0 for views built in code.
     */
    public RatioRelativeLayout(Context context) {
        super(context);
    }

    public RatioRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RatioRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RatioRelativeLayout);
        // A ratio of 0, the default, leaves the width spec untouched.
        mRatio = array.getFloat(R.styleable.RatioRelativeLayout_ratio, 0);
        mMaxHeight = array.getDimensionPixelSize(R.styleable.RatioRelativeLayout_ratio_max_height, 0);
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Caps the height, then derives the width from it when the height is exact.
        int height_mode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Capping makes the height spec EXACTLY, and the mode checked below is updated to match.
        if (height > mMaxHeight) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.EXACTLY);
            height_mode = MeasureSpec.EXACTLY;
            height = mMaxHeight;
        }

        if (height_mode == MeasureSpec.EXACTLY && mRatio > 0) {
            // The cast truncates: ratio 1.5 and height 201 give 301.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (mRatio * height), MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
