// Stand-in for LargeImageView: shows a large image, decoded at a sample size that fits the view's width.
package com.shizhefei.view.largeimage;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.shizhefei.view.largeimage.factory.BitmapDecoderFactory;

public class LargeImageView extends ImageView {
    private BitmapDecoderFactory mFactory;

    public LargeImageView(Context context) {
        this(context, null);
    }

    public LargeImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LargeImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void setImage(BitmapDecoderFactory factory) {
        mFactory = factory;
        decode();
    }

    public boolean hasLoad() {
        return getDrawable() != null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw && mFactory != null) {
            decode();
        }
    }

    private void decode() {
        BitmapRegionDecoder decoder = null;
        // Decodes the whole image once, doubling the sample size while half the width still
        // reaches the target: 4000 px into 1080 gives 2. The library loads visible tiles and zooms
        // instead.
        try {
            decoder = mFactory.made();
            int width = decoder.getWidth();
            int target = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (width / (options.inSampleSize * 2) >= target) {
                options.inSampleSize *= 2;
            }
            setImageBitmap(decoder.decodeRegion(new Rect(0, 0, width, decoder.getHeight()), options));
        } catch (Exception e) {
            setImageBitmap(null);
        } finally {
            if (decoder != null) {
                decoder.recycle();
            }
        }
    }
}
