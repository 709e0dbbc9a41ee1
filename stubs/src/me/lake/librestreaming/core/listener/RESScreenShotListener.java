// Stand-in for librestreaming's RESScreenShotListener: receives a still of the stream.
package me.lake.librestreaming.core.listener;

import android.graphics.Bitmap;

public interface RESScreenShotListener {
    void onScreenShotResult(Bitmap bitmap);
}
