/*
 * Sizes a CameraGLView child so it spans this layout's full width at the aspect of the camera size
 * set on that view. The fit is redone when the view is attached and whenever the layout's own size
 * changes.
 */
package com.garmeren.android.media.record;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Gives its camera view its full width, at the camera size's aspect ratio.
 */
public class CameraFrameLayout extends FrameLayout {
    private CameraGLView mCameraView;

    public CameraFrameLayout(Context context) {
        super(context);
    }

    public CameraFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraView(CameraGLView cameraView) {
        mCameraView = cameraView;
        // Before the first layout the width is 0, so the fit waits for onSizeChanged instead.
        if (getWidth() > 0)
            fitCameraView(getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitCameraView(w);
    }

    private void fitCameraView(final int width) {
        // A zero camera width would divide by zero below, so the fit is skipped until a size is
        // set.
        if (mCameraView == null || mCameraView.mWidth <= 0)
            return;
        final ViewGroup.LayoutParams lp = mCameraView.getLayoutParams();
        if (lp == null)
            return;
        lp.width = width;
        // Example: width 1080 with a 360x640 camera size gives 1080 * 640 / 360 = 1920 pixels
        // high.
        lp.height = width * mCameraView.mHeight / mCameraView.mWidth;
        // Layout params may not change while a layout pass runs.
        post(new Runnable() {
            @Override
            public void run() {
                mCameraView.setLayoutParams(lp);
            }
        });
    }
}
