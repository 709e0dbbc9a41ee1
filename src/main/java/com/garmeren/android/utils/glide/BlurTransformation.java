package com.garmeren.android.utils.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.annotation.RequiresApi;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * 描述：高斯模糊
 */
public class BlurTransformation extends BitmapTransformation {

    /**
     * One RenderScript context per transformation instance, created in the constructor and reused
     * for every bitmap.
     */
    private RenderScript rs;

    public BlurTransformation(Context context) {
        super(context);
        rs = RenderScript.create(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override protected Bitmap transform(BitmapPool pool,Bitmap toTransform,int outWidth,int outHeight) {
        // Works on a mutable ARGB_8888 copy because ScriptIntrinsicBlur with U8_4 needs four 8-bit
        // channels and the result is written back into it.
        Bitmap blurredBitmap = toTransform.copy(Bitmap.Config.ARGB_8888, true);

        // Allocate memory for Renderscript to work with
        Allocation input = Allocation.createFromBitmap(
                rs,
                blurredBitmap,
                Allocation.MipmapControl.MIPMAP_FULL,
                Allocation.USAGE_SHARED
        );
        // Output has the same type and size as the input so the blurred pixels copy straight back.
        Allocation output = Allocation.createTyped(rs, input.getType());

        // Load up an instance of the specific script that we want to use.
        ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        scriptIntrinsicBlur.setInput(input);

        // Set the blur radius
        scriptIntrinsicBlur.setRadius(10);

        // Start the ScriptIntrinisicBlur
        scriptIntrinsicBlur.forEach(output);

        // Copy the output to the blurred bitmap
        output.copyTo(blurredBitmap);
        // The source bitmap is left as it is: Glide still owns it and returns it to its pool once a
        // different bitmap comes back.
        return blurredBitmap;
    }

    @Override public String getId() {
        // Glide uses this id as part of the cache key, so every instance shares blurred cache
        // entries.
        return "blur";
    }
}
