/*
 * Makes a thumbnail for a remote video on a background thread and caches it as a file in the
 * "video" directory. load picks the path: a cached file is reported at once through callback(File)
 * without starting the thread, and otherwise path is set and the thread started. run signs the
 * URL, grabs a frame, saves it to path, reports it through callback(Bitmap), then calls finish.
 * triggerStop clears running and releases the retriever to cut the work short.
 */
package com.garmeren.android.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.garmeren.android.transfer.TransferMgr;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class VideoThumbLoader extends Thread{
    public String url;
    public MediaMetadataRetriever retriever;
    /**
     * Cleared by triggerStop and checked only before the bitmap is delivered, so finish is still
     * reported after a stop.
     */
    public boolean running = true;
    public String path;
    public LoadCallback mCallback;
    public interface LoadCallback {
        void initial(VideoThumbLoader task);
        void callback(File file);
        void callback(Bitmap bitmap);
        void finish();
    }
    public VideoThumbLoader(String url, LoadCallback callback) {
        this.url = url;
        mCallback = callback;
    }
    /**
     * Reads path, which only load sets; starting the thread any other way leaves path null. Every
     * callback made here runs on this background thread.
     */
    public void run() {
        retriever = new MediaMetadataRetriever();
        String signedUrl = TransferMgr.signUrl(url);
        Bitmap bitmap = null;
        try {
            retriever.setDataSource(signedUrl, new HashMap<String, String>());
            bitmap = retriever.getFrameAtTime();
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (RuntimeException | IOException ex) {
            }
        }
        // A failed extraction leaves bitmap null, so nothing is saved and only finish is reported.
        if(bitmap != null) {
            FileUtil.saveBitmap(bitmap, new File(path));
            if (running) {
                if (mCallback != null) {
                    mCallback.callback(bitmap);
                }
            }
        }
        if (mCallback != null) {
            mCallback.finish();
        }
    }

    public void triggerStop() {
        running = false;
        if(retriever != null) {
            try {
                retriever.release();
            } catch (IOException ex) {
            }
        }
    }

    public void load() {
        String filename = Util.parseFileName(url);
        File dir = FileUtil.getDirectory("video");
        File file = new File(dir, filename + ".thumb");
        if(!dir.exists()) {
            dir.mkdirs();
        }
        if (file.exists()) {
            if (mCallback != null) {
                mCallback.callback(file);
            }
        }
        else {
            // path is assigned before start() so the new thread sees it.
            path = file.getAbsolutePath();
            start();
            if (mCallback != null) {
                mCallback.initial(this);
            }
        }
    }
}
