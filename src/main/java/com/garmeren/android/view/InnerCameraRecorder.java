/*
 * Hold-to-record short-video screen shown in a dialog. Pressing the record button starts a
 * MediaMuxerWrapper writing a new file in the cache directory, along with a TimeThread and a
 * progress PathView. Releasing stops them, and one second later the UI handler either passes the
 * file path to RecordCallback.onRecord or deletes the file. Whether the clip is kept depends on
 * activeFlag, which finger moves update during the hold. The preview, button and overlay views
 * come from one inflated layout that popup() places in an AlertDialog.
 */
package com.garmeren.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import com.garmeren.android.R;
import com.garmeren.android.media.record.CameraGLView;
import com.garmeren.android.media.record.MediaAudioEncoder;
import com.garmeren.android.media.record.MediaEncoder;
import com.garmeren.android.media.record.MediaMuxerWrapper;
import com.garmeren.android.media.record.MediaVideoEncoder;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.HoldButton;
import com.garmeren.android.widget.OnHoldListener;
import com.garmeren.android.widget.PathView;

import java.io.File;
import java.io.IOException;

public class InnerCameraRecorder {
    private Activity mActivity;
    private RecordCallback mRecordCallback;
    private View contentView;
    private View recordTagView;
    private PathView pathView;
    private View recordTipView;
    private HoldButton recordBtn;
    private View closeBtn;
    private AlertDialog alert;
    private CameraGLView mCameraView;
    /**
     * One limit shared by the button timeout, the progress path duration and TimeThread's 120
     * ticks of 100 ms.
     */
    private long MAX_DURAION = 12 * 1000;
    /**
     * Keep flag read when the hold ends. Only onHoldMove changes it, so a hold without move events
     * reuses the value from the previous hold.
     */
    private boolean activeFlag = true;
    private TimeThread timeThread;
    /**
     * Path of the clip most recently started; it is sent with message 3 after the hold.
     */
    private String videoPath;

    public View getView() {
        return contentView;
    }

    /**
     * Built with the no-argument Handler, so it runs on the looper of the thread that constructs
     * this object, and that thread must have a looper.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {//move the preview up by arg1
                synchronized (mCameraView) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCameraView.getLayoutParams();
                    params.bottomMargin = msg.arg1;
                    mCameraView.requestLayout();
                }
            } else if (msg.what == 1) {//elapsed time from TimeThread, not handled
            } else if (msg.what == 2) {//not handled
            } else if (msg.what == 3) if (mRecordCallback != null) {
                if (msg.arg1 == 1) {
                    mRecordCallback.onRecord((String) msg.obj);
                } else {
                    File file = new File((String) msg.obj);
                    if (file.exists()) {
                        file.delete();
                    }
                }

            }
        }
    };

    public InnerCameraRecorder(Activity activity, RecordCallback callback) {
        this.mActivity = activity;
        this.mRecordCallback = callback;
        initView();
    }

    private void initView() {
        // The preview size is derived from a 360×480 request and set on CameraGLView statically
        // before the layout is inflated.
        int[] videoSize = SystemUtil.getShortVideoCameraSize(360, 480);
        CameraGLView.setVideoSize(videoSize[0], videoSize[1]);

        LayoutInflater inflater = LayoutInflater.from(mActivity);
        contentView = inflater.inflate(R.layout.camera_record_container, null, false);

        CameraGLView.setFilter(0);
        mCameraView = (CameraGLView) contentView.findViewById(R.id.camera_preview);
        closeBtn = contentView.findViewById(R.id.close_button);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        recordTagView = contentView.findViewById(R.id.record_tag_view);
        recordTipView = contentView.findViewById(R.id.record_tip_view);
        recordBtn = (HoldButton) contentView.findViewById(R.id.record_button);
        recordBtn.setTimeout(MAX_DURAION);
        recordBtn.setOnHoldListener(new OnHoldListener() {
            Animation shineAnima;

            // Starts the timer thread and the recording before showing the red tag and blinking
            // tip. The button grows to double size about its centre, and fillAfter keeps it
            // enlarged for the whole hold.
            @Override
            public void onHoldStart(View v) {
                uiHandler.sendEmptyMessage(2);
                timeThread = new TimeThread();
                timeThread.start();
                startRecording();
                recordTagView.setVisibility(View.VISIBLE);
                recordTipView.setVisibility(View.VISIBLE);

                shineAnima = getShineAnimation();
                recordTipView.startAnimation(shineAnima);
                Animation scaleAnima = new ScaleAnimation(
                        1.0f, 2.0f, 1.0f, 2.0f,
                        Animation.ABSOLUTE, recordBtn.getLayoutParams().width / 2,
                        Animation.ABSOLUTE, recordBtn.getLayoutParams().height / 2
                );
                scaleAnima.setDuration(300);
                scaleAnima.setFillAfter(true);
                recordBtn.startAnimation(scaleAnima);
                recordBtn.setBackgroundResource(R.drawable.oval_red_center_white_transparent);
            }

            // Stops the timer thread through its flag, closes the recording and removes the
            // progress path, then shrinks the button back with the white background.
            @Override
            public void onHoldEnd(View v) {
                if (timeThread != null) {
                    timeThread.running = false;
                }
                stopRecording();
                // Delivery is delayed rather than done at once. The clip's path and keep flag
                // travel with the message.
                uiHandler.sendMessageDelayed(uiHandler.obtainMessage(3, activeFlag ? 1 : 0, 0, videoPath), 1000L);
                shineAnima.cancel();

                recordTipView.setVisibility(View.GONE);
                recordTagView.setVisibility(View.GONE);

                Animation scaleAnima = new ScaleAnimation(
                        2.0f, 1.0f, 2.0f, 1.0f,
                        Animation.ABSOLUTE, recordBtn.getLayoutParams().width / 2,
                        Animation.ABSOLUTE, recordBtn.getLayoutParams().height / 2
                );
                scaleAnima.setDuration(300);
                scaleAnima.setFillAfter(true);
                recordBtn.startAnimation(scaleAnima);
                recordBtn.setBackgroundResource(R.drawable.oval_white_center_white_transparent);
            }

            @Override
            public void onHoldMove(View v, float rawY) {
                // HoldButton reports the distance from where the hold began, so the clip is kept
                // only while the finger stays within 80 dp of it. Each move re-evaluates this, and
                // the last position before release wins.
                toggleActive(rawY < Util.dip2px(mActivity, 80));
            }

            // A tap without a hold switches cameras instead of recording.
            @Override
            public void onClick(View v) {
                uiHandler.sendEmptyMessage(2);
                mCameraView.switchCamera();
            }
        });
    }

    /**
     * Only stores the latest value; nothing else reacts to a change.
     */
    private void toggleActive(boolean active) {
        if (activeFlag != active) {
            activeFlag = active;
        }
    }

    private Animation getShineAnimation() {
        Animation animation = new AlphaAnimation(0.9f, 0.3f);
        animation.setDuration(500);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        return animation;
    }

    /**
     * Pauses the preview, tells the callback and dismisses the dialog if it is showing. The
     * dialog's dismiss listener also pauses and calls onClose before it calls close(), so one
     * dismissal can reach onClose more than once.
     */
    public void close() {
        if (mCameraView != null) {
            mCameraView.onPause();
        }
        if (mRecordCallback != null) {
            mRecordCallback.onClose();
        }
        if (alert != null && alert.isShowing()) {
            alert.dismiss();
        }
    }

    private MediaMuxerWrapper mMuxer;

    /**
     * Hands the video encoder to the camera view once it is prepared and takes it back when it
     * stops; events from the audio encoder are ignored.
     */
    private final MediaEncoder.MediaEncoderListener mMediaEncoderListener = new MediaEncoder.MediaEncoderListener() {
        @Override
        public void onPrepared(final MediaEncoder encoder) {
            if (encoder instanceof MediaVideoEncoder)
                mCameraView.setVideoEncoder((MediaVideoEncoder) encoder);
        }

        @Override
        public void onStopped(final MediaEncoder encoder) {
            if (encoder instanceof MediaVideoEncoder)
                mCameraView.setVideoEncoder(null);
        }
    };

    /**
     * Names the file after the current time in ms with a ".vod" suffix, and creates both encoders
     * against the muxer without storing them here. On an IOException nothing is reported and no
     * progress path is added, yet videoPath still names the file that onHoldEnd sends.
     */
    private void startRecording() {
        try {
            File path = FileUtil.getDirectory("cache");
            videoPath = new File(path, System.currentTimeMillis() + ".vod").getAbsolutePath();

            mMuxer = new MediaMuxerWrapper(videoPath);
            new MediaVideoEncoder(mMuxer, mMediaEncoderListener, 0, 360, 480);
            new MediaAudioEncoder(mMuxer, mMediaEncoderListener);

            mMuxer.prepare();
            mMuxer.startRecording();
            addProgress();
        } catch (final IOException e) {
        }
    }

    /**
     * Nulls mMuxer after stopping, so a second call only tries to remove the progress path.
     */
    private void stopRecording() {
        if (mMuxer != null) {
            mMuxer.stopRecording();
            mMuxer = null;
        }
        removeProgress();
    }

    /**
     * Each call creates a new dialog around the same contentView.
     */
    public void popup() {
        alert = new AlertDialog.Builder(mActivity, R.style.dialogstyle)
                .setView(contentView).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mCameraView.onPause();
                        mRecordCallback.onClose();
                        close();
                    }
                }).create();
        alert.show();
    }

    public interface RecordCallback {
        void onClose();

        void onCancel();

        void onRecord(String path);
    }

    /**
     * Ticks every 100 ms up to 120 times (12 s) and posts what 1 with a percentage in arg1; for
     * example, tick 60 gives 60 × 100 / 120 = 50. Clearing running ends the loop at its next
     * check.
     */
    private class TimeThread extends Thread {
        public boolean running = true;

        @Override
        public void run() {
            for (int value = 0; value < 120 && running; value++) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Message msg = uiHandler.obtainMessage(1, value * 100 / 120, 0);
                uiHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Overlays a 160×210 dp PathView on the preview's parent, which must be a RelativeLayout, and
     * runs its path over the same 12 s limit.
     */
    private void addProgress() {
        pathView = new PathView(mActivity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Util.dip2px(mActivity, 160), Util.dip2px(mActivity, 210));
        RelativeLayout layout = (RelativeLayout) mCameraView.getParent();
        layout.addView(pathView, params);
        pathView.setDuration(MAX_DURAION);
        pathView.start(pathView.getLayoutParams().width, pathView.getLayoutParams().height);
    }

    /**
     * pathView is reset to null only when it was attached and has been removed.
     */
    private void removeProgress() {
        if (pathView != null && pathView.getParent() != null) {
            RelativeLayout parent = (RelativeLayout) pathView.getParent();
            if (parent != null) {
                parent.removeView(pathView);
                pathView = null;
            }

        }
    }
}
