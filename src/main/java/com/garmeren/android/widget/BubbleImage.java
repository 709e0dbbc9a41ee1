/*
 * Shows a bitmap cropped to the outline of a nine-patch mask image. setMaskRes stores the mask's
 * resource id and must be called before setImageBitmapMask, which decodes that mask, builds a
 * scaled copy of the bitmap clipped to it, and displays the result.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BubbleImage extends ImageView{
    private Context context;
    private int res;

    public BubbleImage(Context context) {
        super(context);
        this.context = context;
    }

    public BubbleImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public BubbleImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public void setMaskRes(int res){
        this.res = res;
    }

    public void setImageBitmapMask(Bitmap bitmap){
        Bitmap mask = BitmapFactory.decodeResource(getResources(), res);
        Bitmap resource = getRoundCornerImage(mask, bitmap);
        setImageBitmap(resource);
    }

    // Scales the image to the view's height and clips it to the shape of the nine-patch frame.
    private Bitmap getRoundCornerImage(Bitmap frame, Bitmap image) {
        // Height comes from the layout params, so they must be set with a positive pixel height;
        // width keeps the aspect ratio, e.g. a 400x200 image at height 100 gives w = 400*100/200 =
        // 200.
        int h = getLayoutParams().height;
        int w = image.getWidth() * h / image.getHeight();
        try {
            Bitmap roundConcernedImage = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(roundConcernedImage);
            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, w, h);
            Rect rect2 = new Rect(0, 0, image.getWidth(), image.getHeight());
            paint.setAntiAlias(true);
            // The frame must be a compiled nine-patch, since its chunk drives the stretching.
            NinePatch ninePatch = new NinePatch(frame, frame.getNinePatchChunk(), null);
            ninePatch.draw(canvas, rect);
            // SRC_IN keeps the image only where the frame has been drawn
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // The whole source image is stretched into the w by h target.
            canvas.drawBitmap(image, rect2, rect, paint);
            return roundConcernedImage;
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        }
        // On OutOfMemoryError the original, unscaled and unclipped image is returned.
        return image;
    }
}
