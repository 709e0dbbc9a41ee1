// Stand-in for the YouTube extractor's YoutubeUtil: would turn a YouTube page link into a stream URL; no extractor is built in, so it reports failure (ret 0) on a worker thread.
package at.huber.youtubeExtractor;

import android.content.Context;

import com.garmeren.android.httpproxy.callback.BaseCallback;

public final class YoutubeUtil {
    private YoutubeUtil() {
    }

    public static void extractUrl(Context context, final String youtubeLink, final BaseCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.ret = 0;
                callback.result = null;
                callback.error = "Cannot extract a stream from " + youtubeLink;
                callback.callback();
            }
        }).start();
    }
}
