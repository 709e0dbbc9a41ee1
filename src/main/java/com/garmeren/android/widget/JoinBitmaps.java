/*
 * Composites up to JoinLayout.max() bitmaps onto one canvas, each drawn as a circle with a notch.
 * The list-only join overloads take the count and the per-count size factors from JoinLayout, with
 * a default cut factor of 0.15. createBitmap allocates an ARGB bitmap and delegates to join. For
 * each image, join scales it to the canvas size and then by sizes[0], moves the canvas to
 * JoinLayout's offset for its slot, and draws the output of createMaskBitmap rotated by that
 * slot's angle.
 */
package com.garmeren.android.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.util.List;

public class JoinBitmaps {

	public static final void join(Canvas canvas, int canvasSize, List<Bitmap> bitmapList) {
		if (bitmapList == null)
			return;
		int count = Math.min(bitmapList.size(), JoinLayout.max());
		join(canvas, canvasSize, bitmapList, count, JoinLayout.size(count));
	}

	public static final void join(Canvas canvas, int canvasSize, List<Bitmap> bitmapList, int count, float[] sizes) {
		join(canvas, canvasSize, bitmapList, count, sizes, 0.15f);
	}

	public static final void join(Canvas canvas, int canvasSize, List<Bitmap> bitmapList, float angle) {
		if (bitmapList == null)
			return;
		int count = Math.min(bitmapList.size(), JoinLayout.max());
		join(canvas, canvasSize, bitmapList, count, JoinLayout.size(count), angle);
	}

	public static final void join(Canvas canvas, int canvasSize, List<Bitmap> bitmapList, int count, float[] sizes, float angle) {
		if (bitmapList == null)
			return;
		float[] angles = JoinLayout.rotation(count);

		Paint paint = new Paint();
		paint.setAntiAlias(true);

		Matrix matrix = new Matrix();
		matrix.postScale(sizes[0], sizes[0]);
		canvas.save();
		for (int i = 0; i < Math.min(count, bitmapList.size()); ++i) {
			Bitmap x = bitmapList.get(i);
			Matrix bitmapMatrix = new Matrix();
			// Stretches each source to a canvasSize square whatever its aspect: 200x100 drawn into
			// 60 scales by 0.3 and 0.6, and a sizes[0] of 0.5 then makes it 30x30.
			bitmapMatrix.postScale((float) canvasSize / (float) x.getWidth(), (float) canvasSize / (float) x.getHeight());
			// Saved per image so each translate starts from the outer state instead of adding to
			// the previous image's offset.
			canvas.save();
			bitmapMatrix.postConcat(matrix);
			float[] offset = JoinLayout.offset(count, i, canvasSize, sizes);
			canvas.translate(offset[0], offset[1]);

			x = Bitmap.createBitmap(x, 0, 0, x.getWidth(), x.getHeight(), bitmapMatrix, true);
			Bitmap maskedBitmap = createMaskBitmap(x, x.getWidth(), x.getHeight(), (int) angles[i], angle);
			canvas.drawBitmap(maskedBitmap, 0, 0, paint);
			canvas.restore();
		}
		canvas.restore();
	}

    public final static Bitmap createMaskBitmap(final Bitmap bitmap, final int width, final int height, final int angle, float angle1) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        final float rate = (float) width / 2f;
        final int r = Math.round(rate);
        // The circle of radius width/2 is drawn first; SRC_IN then keeps bitmap pixels only where
        // the circle is, so the result is round.
        canvas.drawCircle(r, r, r, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(bitmap, 0, 0, paint);

        // An angle of exactly 360 skips the cut and leaves a full circle.
        if (angle != 360) {
            Matrix matrixAngle = new Matrix();
            matrixAngle.setRotate(angle, width / 2, height / 2);
            canvas.setMatrix(matrixAngle);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            // Clears a circle of the same size shifted right: width 100 and angle1 0.15 put its
            // centre at x 135, erasing the band from x 85 to 100. The rotation turns that notch
            // toward the slot's angle.
            canvas.drawCircle(width * (1.5f - angle1), r, r, paint);
        }
        return output;
    }
	
	public static final Bitmap createBitmap(int canvasSize, int bitmapSize, List<Bitmap> bitmapList) {
		int count = Math.min(bitmapList.size(), JoinLayout.max());
		return createBitmap(canvasSize, bitmapSize, bitmapList, count, JoinLayout.size(count), 0.15f);
	}

	public static final Bitmap createBitmap(int canvasSize, int bitmapSize, List<Bitmap> bitmapList, int count, float[] sizes) {
		return createBitmap(canvasSize, bitmapSize, bitmapList, count, sizes, 0.15f);
	}

	public static final Bitmap createBitmap(int canvasSize, int bitmapSize, List<Bitmap> bitmapList, int count, float[] sizes, float angle) {
		Bitmap bmp = Bitmap.createBitmap(canvasSize, bitmapSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		// The target bitmap may be rectangular, but the images are laid out in a square of the
		// shorter side.
		canvasSize = Math.min(canvasSize, bitmapSize);
		join(canvas, canvasSize, bitmapList, count, sizes, angle);
		return bmp;
	}
}
