/*
 * A scale animation that grows a view from one tenth of its size to full size. The view-taking
 * constructor pivots on the centre given by the view's layout params and remembers the view.
 * start() then runs the animation on that view for 300 ms.
 */
package com.garmeren.android.view.timeline.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.ScaleAnimation;

public class ImageScaleAnimation extends ScaleAnimation {

    private View mView;


    public ImageScaleAnimation(View view) {
        // The pivot is half the layout-param size in pixels, e.g. 200 by 100 pivots at (100, 50);
        // the view must already have layout params.
        super(0.1f, 1.0f,0.1f, 1f,view.getLayoutParams().width/2,view.getLayoutParams().height/2);
        this.mView = view;
    }
    public ImageScaleAnimation(Context context, AttributeSet attributeSet){
        super(context,attributeSet);
    }

    public ImageScaleAnimation(float fromX, float toX, float fromY, float toY) {
        super(fromX, toX, fromY, toY);
    }

    public ImageScaleAnimation(float fromX, float toX, float fromY, float toY, float pivotX, float pivotY) {
        super(fromX, toX, fromY, toY, pivotX, pivotY);
    }

    public ImageScaleAnimation(float fromX, float toX, float fromY, float toY, int pivotXType, float pivotXValue, int pivotYType, float pivotYValue) {
        super(fromX, toX, fromY, toY, pivotXType, pivotXValue, pivotYType, pivotYValue);
    }

    @Override
    public void start() {
        this.setDuration(300);
        mView.startAnimation(this);
    }
}
