// Stand-in for librestreaming's AspectTextureView: a TextureView that keeps a given aspect ratio, fitting inside or cropping outside its bounds.
package me.lake.librestreaming.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class AspectTextureView extends TextureView {
    public static final int MODE_FITXY = 0;
    public static final int MODE_INSIDE = 1;
    public static final int MODE_OUTSIDE = 2;

    private double targetAspect = -1;
    private int aspectMode = MODE_OUTSIDE;

    public AspectTextureView(Context context) {
        super(context);
    }

    public AspectTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(int mode, double aspectRatio) {
        if (aspectRatio < 0) {
            throw new IllegalArgumentException("aspect ratio must be positive");
        }
        aspectMode = mode;
        if (targetAspect != aspectRatio) {
            targetAspect = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (targetAspect <= 0 || aspectMode == MODE_FITXY || width == 0 || height == 0) {
            return;
        }
        double viewAspect = (double) width / height;
        boolean widthLimited = viewAspect > targetAspect;
        if (aspectMode == MODE_INSIDE ? widthLimited : !widthLimited) {
            width = (int) (height * targetAspect);
        } else {
            height = (int) (width / targetAspect);
        }
        setMeasuredDimension(width, height);
    }
}
