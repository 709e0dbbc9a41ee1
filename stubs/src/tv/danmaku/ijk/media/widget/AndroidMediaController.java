// Stand-in for ijkplayer's AndroidMediaController (with this app's PlayerUI skin): shows the skin over the video, keeps its progress, times and pause button in step with the player.
package tv.danmaku.ijk.media.widget;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garmeren.android.common.player.PlayerUI;

import java.util.Locale;

/**
 * setEnabled is not overridden, so it changes no PlayerUI button or progress bar, unlike Android's
 * MediaController, which enables or disables its controls with it.
 */
public class AndroidMediaController extends FrameLayout implements IMediaController {
    private static final int DEFAULT_TIMEOUT = 3000;

    private MediaController.MediaPlayerControl mPlayer;
    private PlayerUI mPlayerUI;
    private boolean mShowing;
    private boolean mDragging;

    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private final Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (mShowing && !mDragging) {
                postDelayed(this, 1000);
            }
        }
    };

    public AndroidMediaController(Context context, Activity activity) {
        super(context);
    }

    public void setPlayerUI(PlayerUI playerUI) {
        if (mPlayerUI != null && mPlayerUI.getContentView() != null) {
            removeView(mPlayerUI.getContentView());
        }
        mPlayerUI = playerUI;
        View content = playerUI.getContentView();
        if (content == null) {
            return;
        }
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM));
        content.setVisibility(mShowing ? VISIBLE : GONE);
        ImageView pause = playerUI.getPauseButton();
        if (pause != null) {
            pause.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mPlayer == null) {
                        return;
                    }
                    if (mPlayer.isPlaying()) {
                        mPlayer.pause();
                    } else {
                        mPlayer.start();
                    }
                    updatePausePlay();
                    show(DEFAULT_TIMEOUT);
                }
            });
        }
        ProgressBar progress = playerUI.getProgressBar();
        if (progress != null) {
            progress.setMax(1000);
        }
        if (progress instanceof SeekBar) {
            ((SeekBar) progress).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                    if (fromUser && mPlayer != null) {
                        long position = (long) mPlayer.getDuration() * value / 1000L;
                        mPlayer.seekTo((int) position);
                        setTime(mPlayerUI.getCurrentTimeView(), (int) position);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    mDragging = true;
                    removeCallbacks(mHideRunnable);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    mDragging = false;
                    show(DEFAULT_TIMEOUT);
                }
            });
        }
    }

    @Override
    public void setMediaPlayer(MediaController.MediaPlayerControl player) {
        mPlayer = player;
        updatePausePlay();
    }

    /**
     * Puts this view into the anchor as a full-size child, unlike Android's MediaController, which
     * shows its controls in a separate window.
     */
    @Override
    public void setAnchorView(View view) {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    @Override
    public void show(int timeout) {
        mShowing = true;
        if (mPlayerUI != null && mPlayerUI.getContentView() != null) {
            mPlayerUI.getContentView().setVisibility(VISIBLE);
        }
        updatePausePlay();
        removeCallbacks(mProgressRunnable);
        post(mProgressRunnable);
        removeCallbacks(mHideRunnable);
        if (timeout > 0) {
            postDelayed(mHideRunnable, timeout);
        }
    }

    @Override
    public void hide() {
        mShowing = false;
        if (mPlayerUI != null && mPlayerUI.getContentView() != null) {
            mPlayerUI.getContentView().setVisibility(GONE);
        }
        removeCallbacks(mProgressRunnable);
        removeCallbacks(mHideRunnable);
    }

    @Override
    public boolean isShowing() {
        return mShowing;
    }

    private void updatePausePlay() {
        if (mPlayerUI == null || mPlayerUI.getPauseButton() == null || mPlayer == null) {
            return;
        }
        mPlayerUI.getPauseButton().setImageResource(mPlayer.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    private void updateProgress() {
        if (mPlayer == null || mPlayerUI == null || mDragging) {
            return;
        }
        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        ProgressBar progress = mPlayerUI.getProgressBar();
        if (progress != null) {
            if (duration > 0) {
                progress.setProgress((int) (1000L * position / duration));
            }
            progress.setSecondaryProgress(mPlayer.getBufferPercentage() * 10);
        }
        setTime(mPlayerUI.getTotalTimeView(), duration);
        setTime(mPlayerUI.getCurrentTimeView(), position);
        updatePausePlay();
    }

    private static void setTime(TextView view, int millis) {
        if (view == null) {
            return;
        }
        int seconds = Math.max(0, millis / 1000);
        int hours = seconds / 3600;
        view.setText(hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
    }
}
