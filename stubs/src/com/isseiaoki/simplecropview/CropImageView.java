// Stand-in for SimpleCropView's CropImageView: shows an image with a square crop frame, rotates it, crops and saves it.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;

import java.io.OutputStream;

public class CropImageView extends ImageView {
    public enum RotateDegrees {
        ROTATE_90D(90), ROTATE_180D(180), ROTATE_270D(270), ROTATE_M90D(-90), ROTATE_M180D(-180), ROTATE_M270D(-270);

        private final int value;

        RotateDegrees(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mMaskPaint = new Paint();
    private float mAngle;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.FIT_CENTER);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        mMaskPaint.setColor(0xBB000000);
    }

    public void rotateImage(RotateDegrees degrees) {
        // This turns the whole view, frame included, with setRotation, whereas SimpleCropView
        // turns only the image inside a fixed frame.
        mAngle = (mAngle + degrees.getValue()) % 360;
        setRotation(mAngle);
    }

    /** Crops the centred square of the shown image, rotated as shown, and writes it as JPEG to saveUri. */
    public void startCrop(Uri saveUri, CropCallback cropCallback, SaveCallback saveCallback) {
        // Cropping and saving run on the calling thread, whereas SimpleCropView does them on a
        // background thread and reports back on the main thread.
        Bitmap cropped = getCroppedBitmap();
        if (cropped == null) {
            cropCallback.onError();
            saveCallback.onError();
            return;
        }
        cropCallback.onSuccess(cropped);
        try (OutputStream out = getContext().getContentResolver().openOutputStream(saveUri)) {
            // The format is always JPEG at quality 100, whereas SimpleCropView defaults to PNG and
            // lets the format and quality be changed.
            if (out == null || !cropped.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                saveCallback.onError();
                return;
            }
        } catch (Exception e) {
            saveCallback.onError();
            return;
        }
        saveCallback.onSuccess(saveUri);
    }

    public Bitmap getCroppedBitmap() {
        Drawable drawable = getDrawable();
        if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null) {
            return null;
        }
        Bitmap source = ((BitmapDrawable) drawable).getBitmap();
        Matrix matrix = new Matrix();
        matrix.postRotate(mAngle);
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        int size = Math.min(rotated.getWidth(), rotated.getHeight());
        // This cuts the centred square of the whole rotated image, not the area inside the drawn
        // frame, whereas SimpleCropView crops to its frame. For example, a 400x300 image turned 90
        // becomes 300x400, which gives a 300x300 square taken at (0, 50).
        return Bitmap.createBitmap(rotated, (rotated.getWidth() - size) / 2, (rotated.getHeight() - size) / 2, size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getDrawable() == null) {
            return;
        }
        // The frame is fixed at 90% of the shorter side and centred, and it cannot be dragged or
        // resized as it can in SimpleCropView.
        float size = Math.min(getWidth(), getHeight()) * 0.9f;
        float left = (getWidth() - size) / 2;
        float top = (getHeight() - size) / 2;
        canvas.drawRect(0, 0, getWidth(), top, mMaskPaint);
        canvas.drawRect(0, top + size, getWidth(), getHeight(), mMaskPaint);
        canvas.drawRect(0, top, left, top + size, mMaskPaint);
        canvas.drawRect(left + size, top, getWidth(), top + size, mMaskPaint);
        canvas.drawRect(left, top, left + size, top + size, mFramePaint);
    }
}
