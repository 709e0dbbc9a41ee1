/*
 * Bitmap helpers for scaling, reducing JPEG size, box blurring, rendering views to bitmaps and
 * composing zodiac images from asset layers. scaleImage is the shared scaler that clamps sizes to
 * at least one pixel, and saveScaleImage and compressBitmap use it. blurImage downsamples and then
 * runs boxBlur twice, once along rows and once along columns. composeZodiac stacks a background
 * color, asset layers picked by gene digit and a generation badge on one 300-pixel canvas, and
 * draws circles instead when no layer exists.
 */
package com.garmeren.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers: scaling, compressing, blurring, drawing views, and the zodiac images composed
 * from their genes.
 */
@SuppressWarnings("HardCodedStringLiteral")
public class ImageUtil {

    /**
     * Side in pixels of every composed zodiac bitmap; each layer is scaled to fill it.
     */
    private static final int ZODIAC_SIZE = 300;

    /**
     * Sixteen background colors, chosen by getZodiacBgColor with a modulo over the array length,
     * so entries can be added without other changes.
     */
    private static final int[] ZODIAC_COLORS = new int[]{0xFFFFEBEE, 0xFFFCE4EC, 0xFFF3E5F5, 0xFFEDE7F6,
            0xFFE8EAF6, 0xFFE3F2FD, 0xFFE1F5FE, 0xFFE0F7FA, 0xFFE0F2F1, 0xFFE8F5E9, 0xFFF1F8E9, 0xFFF9FBE7,
            0xFFFFFDE7, 0xFFFFF8E1, 0xFFFFF3E0, 0xFFFBE9E7};

    public static Bitmap scaleImage(Bitmap bitmap, int width, int height) {
        // Sizes are clamped to 1 because createScaledBitmap rejects zero or negative sizes.
        // Filtering is on for smoother results.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, width), Math.max(1, height), true);
    }

    /**
     * Writes the bitmap scaled to the size as a jpeg.
     */
    public static void saveScaleImage(Bitmap bitmap, int width, int height, File file) throws IOException {
        Bitmap scaled = scaleImage(bitmap, width, height);
        // The stream is closed in finally, so a failing compress does not leave the file open.
        FileOutputStream out = new FileOutputStream(file);
        try {
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
    }

    /**
     * The bitmap as a jpeg of at most maxBytes, lowering the quality and then the size.
     */
    public static Bitmap compressBitmap(Bitmap bitmap, int maxBytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap current = bitmap;
        int quality = 100;
        current.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // Quality drops by 10 from 100 down to 10. Only after that does each further round shrink
        // the image to three quarters at quality 10; for example, 1000x800 becomes 750x600 and
        // then 562x450.
        while (out.size() > maxBytes) {
            if (quality > 10) {
                quality -= 10;
            } else {
                current = scaleImage(current, current.getWidth() * 3 / 4, current.getHeight() * 3 / 4);
                // The break comes before the re-encode, so at a one-pixel side the last encoding
                // is returned, even though it is still too large.
                if (current.getWidth() <= 1 || current.getHeight() <= 1) {
                    break;
                }
            }
            out.reset();
            current.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        byte[] bytes = out.toByteArray();
        // The result is decoded from the JPEG bytes, so it is a new bitmap that carries the
        // compression loss, not the input.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * A blurred copy; the image is shrunk first, so large radii stay cheap.
     */
    public static Bitmap blurImage(Bitmap bitmap, int radius, boolean recycle) {
        // Radii above 25 work on an eighth-size image with an eighth of the radius, capped at 25
        // and at least 1. For example, radius 40 gives scale 8 and r 5, radius 10 gives scale 1
        // and r 10, and radius 0 gives r 1. With scale 8, the returned bitmap is also an eighth of
        // the input's size.
        int scale = radius > 25 ? 8 : 1;
        int r = Math.max(1, Math.min(radius / scale, 25));
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / scale),
                Math.max(1, bitmap.getHeight() / scale), true);
        // A mutable ARGB_8888 copy is needed for setPixels and fixes the pixel format that the
        // Color channel reads assume.
        Bitmap result = small.copy(Bitmap.Config.ARGB_8888, true);
        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        result.getPixels(pixels, 0, w, 0, 0, w, h);
        // The row pass followed by the column pass together average a square window of side 2r+1,
        // using two one-dimensional passes.
        boxBlur(pixels, w, h, r, true);
        boxBlur(pixels, w, h, r, false);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        // The check keeps the returned bitmap from being recycled.
        if (recycle && bitmap != result) {
            bitmap.recycle();
        }
        return result;
    }

    /**
     * Blurs in place, one row or column at a time, replacing each pixel with the mean of the
     * pixels within r of it along that line.
     */
    private static void boxBlur(int[] pixels, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        int[] line = new int[length];
        for (int l = 0; l < lines; l++) {
            for (int i = 0; i < length; i++) {
                // The line is copied out first because results are written back into pixels;
                // reading neighbours that are already blurred would distort the window.
                line[i] = pixels[horizontal ? l * w + i : i * w + l];
            }
            for (int i = 0; i < length; i++) {
                int a = 0, red = 0, g = 0, b = 0, count = 0;
                // The window is clipped at the edges, so edge pixels average fewer values; with r
                // 2, for example, the first pixel averages 3 values and the middle ones 5.
                for (int k = Math.max(0, i - r); k <= Math.min(length - 1, i + r); k++) {
                    int c = line[k];
                    a += Color.alpha(c);
                    red += Color.red(c);
                    g += Color.green(c);
                    b += Color.blue(c);
                    count++;
                }
                // Each channel is averaged separately with integer division, so fractions are
                // truncated.
                pixels[horizontal ? l * w + i : i * w + l] = Color.argb(a / count, red / count, g / count, b / count);
            }
        }
    }

    /**
     * Measures and lays out a view that is not attached, at the given size.
     */
    public static void layoutView(View view, int width, int height) {
        view.layout(0, 0, width, height);
        // EXACTLY specs force the given size, whatever the view's own layout params ask for.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        view.measure(widthSpec, heightSpec);
        // The final layout uses the measured size, which children need in order to be placed; call
        // this before loadBitmapFromView on a detached view.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    public static Bitmap loadBitmapFromView(View view) {
        // A view that was never laid out has width and height 0, which createBitmap rejects, hence
        // the clamp to 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // White is painted first so that transparent parts of the view come out white.
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Saves the bitmap as a png in the picture directory.
     */
    public static File bitMap2File(Bitmap bitmap) {
        File file = FileUtil.getFile("picture", System.currentTimeMillis() + ".png");
        FileUtil.saveBitmap(bitmap, file);
        return file;
    }

    /**
     * A bitmap of the assets, or null when there is none.
     */
    public static Bitmap loadAssetsImage(Context context, String name) {
        InputStream is = null;
        try {
            is = context.getAssets().open(name);
            // A missing asset throws IOException and gives null, and an asset that is not a
            // decodable image also yields null from decodeStream.
            return BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }

    /**
     * The background color of a zodiac from one gene digit.
     */
    public static int getZodiacBgColor(int subType, int value) {
        // Math.abs keeps the index non-negative for a negative sum; for example, subType 2 and
        // value 5 pick entry 7 of 16.
        return ZODIAC_COLORS[Math.abs(value + subType) % ZODIAC_COLORS.length];
    }

    /**
     * Draws a zodiac from its genes: each gene digit picks the layer image
     * "zodiac/SUBTYPE/POSITION_DIGIT.png" of the assets, drawn in order. The xgene digits add
     * their layers after them. Without background the image stays transparent.
     */
    public static Bitmap composeZodiac(Context context, int subType, boolean firstGeneration, String gene, String xgene, boolean background) {
        Bitmap result = Bitmap.createBitmap(ZODIAC_SIZE, ZODIAC_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // Null genes count as empty. The xgene digits continue the positions after gene's, so
        // their layers are numbered on from gene's length.
        String genes = (gene == null ? "" : gene) + (xgene == null ? "" : xgene);
        if (background) {
            // The fourth gene character, read as a hex digit, picks the background. A missing or
            // non-hex character gives 0, because Character.digit returns -1 and Math.max lifts it
            // to 0.
            int value = genes.length() > 3 ? Character.digit(genes.charAt(3), 16) : 0;
            canvas.drawColor(getZodiacBgColor(subType, Math.max(0, value)));
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Rect target = new Rect(0, 0, ZODIAC_SIZE, ZODIAC_SIZE);
        boolean drawn = false;
        for (int i = 0; i < genes.length(); i++) {
            // Layer names combine subType, the position and the raw character; for example,
            // subType 1 with genes "a3" looks up zodiac/1/0_a.png and then zodiac/1/1_3.png.
            // Missing files are skipped.
            Bitmap layer = loadAssetsImage(context, "zodiac/" + subType + "/" + i + "_" + genes.charAt(i) + ".png");
            if (layer != null) {
                canvas.drawBitmap(layer, null, target, paint);
                drawn = true;
            }
        }
        // The circles are drawn only when no layer file was found at all, so a single existing
        // layer prevents them.
        if (!drawn) {
            // no layer images: a round body in the colors of the genes
            int body = genes.length() > 1 ? Character.digit(genes.charAt(1), 16) : 0;
            paint.setColor(Util.colors[Math.abs(body + subType) % Util.colors.length]);
            canvas.drawCircle(ZODIAC_SIZE / 2f, ZODIAC_SIZE / 2f, ZODIAC_SIZE * 0.35f, paint);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(ZODIAC_SIZE * 0.38f, ZODIAC_SIZE * 0.42f, ZODIAC_SIZE * 0.06f, paint);
            canvas.drawCircle(ZODIAC_SIZE * 0.62f, ZODIAC_SIZE * 0.42f, ZODIAC_SIZE * 0.06f, paint);
        }
        // The badge is drawn last, on top of the layers or the drawn body.
        if (firstGeneration) {
            paint.setColor(0xFFFFC107);
            canvas.drawCircle(ZODIAC_SIZE * 0.88f, ZODIAC_SIZE * 0.12f, ZODIAC_SIZE * 0.06f, paint);
        }
        return result;
    }
}
