/*
 * Abstract base for embeddable video players. The setters and seekTo only store state in protected
 * fields, which a subclass reads when its start() runs. The abstract methods are the playback
 * controls each player must supply. configOrient is a shared helper that toggles the activity's
 * fullscreen flag with the screen orientation, for one app only. The status listener is stored
 * here, but nothing in this class calls it.
 */
package com.garmeren.android.common.player;

import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.WindowManager;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.model.Entry;

/**
 * Base of the players HLSPlayerActivity and the autoplay screens embed. startPosition is where
 * start() begins; stopPlayback() keeps the reached position in currentPosition.
 */
public abstract class PlayerFragment extends Fragment {

    protected OnStatusListener statusListener;
    protected Entry mEntry;
    protected String videoUrl;
    protected int startPosition;
    protected int currentPosition;
    protected boolean hasRegisterBus;

    public interface OnStatusListener {
        void onViewed();

        void onInitial();

        void onCompletion();
    }

    public void setOnStatusListener(OnStatusListener listener) {
        this.statusListener = listener;
    }

    public void setEntry(Entry entry) {
        this.mEntry = entry;
    }

    public void setVideoPath(String path) {
        this.videoUrl = path;
    }

    /**
     * Takes effect on the next start().
     */
    public void seekTo(int position) {
        this.startPosition = position;
    }

    /**
     * For the named app only: in landscape the status bar hides so the video has the whole
     * screen; in portrait it comes back.
     */
    protected void configOrient(View videoView, Configuration config, String app) {
        // Returns early when there is no view, when the fragment is detached (getActivity null),
        // or when app differs from the configured APP; app itself must be non-null.
        if (videoView == null || getActivity() == null || !app.equals(AppConfiguration.get().APP))
            return;
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Asks for a new layout so the view takes the size the flag change leaves it.
        videoView.requestLayout();
    }

    public abstract void start();

    public abstract void pause();

    public abstract void resume();

    public abstract void stopPlayback();

    public abstract void release(boolean isCleanUp);

    public abstract int getCurrentPosition();

    public abstract void setTitle(String title);

    public abstract void enableController();

    public abstract void disableController();
}
