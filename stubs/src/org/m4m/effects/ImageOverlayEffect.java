// Stand-in for the media library's ImageOverlayEffect: draws a bitmap over every frame of the target video.
package org.m4m.effects;

import android.graphics.Bitmap;

import org.m4m.IVideoEffect;
import org.m4m.domain.IEglUtil;

public class ImageOverlayEffect implements IVideoEffect {
    private final int angle;
    private final Bitmap bitmap;

    public ImageOverlayEffect(int angle, Bitmap bitmap, IEglUtil eglUtil) {
        this.angle = angle;
        this.bitmap = bitmap;
    }

    @Override
    public int getAngle() {
        return angle;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
