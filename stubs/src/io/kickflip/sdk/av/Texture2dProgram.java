// Stand-in for the broadcaster's Texture2dProgram: holds the bitmap chosen as the broadcast background.
package io.kickflip.sdk.av;

import android.graphics.Bitmap;

public final class Texture2dProgram {
    public static Bitmap SELECT_BITMAP;

    private Texture2dProgram() {
    }
}
