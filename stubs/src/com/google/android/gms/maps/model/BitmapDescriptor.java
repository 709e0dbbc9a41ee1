// Stand-in for Google Maps' BitmapDescriptor: a marker image, from a bitmap or a drawable resource.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {
    private final int mResourceId;
    private Bitmap mBitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        mResourceId = resourceId;
        mBitmap = bitmap;
    }

    /**
     * The image to draw; a resource is decoded on first use, null when it cannot be.
     */
    public Bitmap getBitmap(Resources resources) {
        // Google Maps' BitmapDescriptor has no public getter for its image; this stub adds one and
        // decodes the resource lazily.
        if (mBitmap == null && mResourceId != 0) {
            mBitmap = BitmapFactory.decodeResource(resources, mResourceId);
        }
        return mBitmap;
    }
}
