/*
 * Hosts a camera preview where a tap on the hold button takes a still photo and a press-and-hold
 * records a short clip, and it reports each result on the event bus. A hold start builds a new
 * muxer with a video encoder and an audio encoder and starts it. The shared encoder listener gives
 * the video encoder to the GL preview when that encoder is prepared and removes it when the
 * encoder stops, so the preview holds an encoder only between those two callbacks. A hold end
 * stops the muxer and, one second later, posts the recorded file path together with localPath.
 * save separately composites a snapshot of the overlay layout onto a video on a worker thread and
 * copies the result into the system photo directory.
 */
package com.garmeren.module.eos.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.eos.util.TimeHelper;
import com.garmeren.android.eos.util.TimeStateListener;
import com.garmeren.android.events.ShortVideoResultEvent;
import com.garmeren.android.events.ShortVideoSubmitEvent;
import com.garmeren.android.media.record.CameraFrameLayout;
import com.garmeren.android.media.record.CameraGLView;
import com.garmeren.android.media.record.MediaAudioEncoder;
import com.garmeren.android.media.record.MediaEncoder;
import com.garmeren.android.media.record.MediaMuxerWrapper;
import com.garmeren.android.media.record.MediaVideoEncoder;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.widget.HoldTextButton;
import com.garmeren.android.widget.OnHoldListener;
import com.garmeren.module.eos.view.WaterRippleView;

import java.io.File;
import java.io.IOException;

import org.m4m.ComposeWrapper;

public class ShortVideoFragment extends Fragment {

    private Activity activity;
    private View backBtn;
    private View switchCameraBtn;
    private ImageView submitVideo;
    private RelativeLayout rlViewLayout;
    private CameraFrameLayout cameraLayout;
    private CameraGLView cameraGLView;
    private HoldTextButton holdVideo;
    /**
     * Non-null only from startRecording until stopRecording. stopRecording checks it for null, so
     * that method does nothing when no recording was started.
     */
    private MediaMuxerWrapper mMuxer;
    private WaterRippleView mWaveView;
    private ProgressBar progressBarView;
    /**
     * Set to the new clip's file at each recording start and reset to null when muxer setup throws
     * IOException. A null value stops the delayed result post in onHoldEnd.
     */
    private File videoFile;
    /**
     * Filled only by save's completion with the path of the copied file. It stays null until then
     * and is sent as the second value of every ShortVideoResultEvent posted from onHoldEnd.
     */
    private String localPath;
    /**
     * Built at field initialisation, so it posts to the looper of the thread that constructs the
     * fragment. onHoldEnd uses it for the one-second delayed result.
     */
    private Handler uiHandler = new Handler();

    public static ShortVideoFragment newInstance() {
        return new ShortVideoFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            this.activity =(Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_short_camera,container,false);
        // Replaces the reference taken in onAttach. The back button, the photo callback and save
        // all use this field.
        activity = getActivity();

        submitVideo = (ImageView) view.findViewById(R.id.submit_video);
        cameraLayout = (CameraFrameLayout) view.findViewById(R.id.camera_layout);
        cameraGLView = (CameraGLView) view.findViewById(R.id.camera_view);
        rlViewLayout = (RelativeLayout) view.findViewById(R.id.rl_view_layout);

        mWaveView = (WaterRippleView) view.findViewById(R.id.water_rippleview);
        mWaveView.setDuration(5000);
        mWaveView.setStyle(Paint.Style.FILL);
        mWaveView.setColor(Color.parseColor("#1AA1F3"));
        mWaveView.setInterpolator(new LinearOutSlowInInterpolator());
        progressBarView = (ProgressBar) view.findViewById(R.id.progress_view_state);

        // The preview size of 360x640 matches the width and height passed to the video encoder in
        // startRecording.
        this.cameraGLView.setCameraSize(360,640);
        this.cameraLayout.setCameraView(cameraGLView);

        backBtn = view.findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });

        holdVideo = (HoldTextButton) view.findViewById(R.id.hold_video);
        // The button's hold limit is 15 * 1000 ms = 15000 ms.
        holdVideo.setTimeout(15 * 1000L);
        holdVideo.setOnHoldListener(new OnHoldListener() {
            @Override
            public void onClick(View v) {
                // A click, as opposed to a hold, captures a still into the picture directory, with
                // a name taken from the current time in milliseconds.
                final File photoFile = new File(FileUtil.getDirectory("picture"),System.currentTimeMillis()+".img");

                cameraGLView.takePhoto(photoFile.getAbsolutePath(), new CameraGLView.TakePhotoCallback() {
                    @Override
                    public void photoCallback() {
                        // The submit event is posted on the UI thread whatever thread calls
                        // photoCallback.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                EventBus.getBus().post(new ShortVideoSubmitEvent(photoFile.getAbsolutePath()));
                            }
                        });

                    }
                });
            }

            @Override
            public void onHoldStart(View v) {
                // The selected flag stops a second start while a recording is running. onHoldEnd
                // clears it.
                if (!holdVideo.isSelected()) {
                    startRecording();
                    holdVideo.setSelected(true);
                    mWaveView.start();
                    TimeHelper.setTimer(new TimeStateListener() {
                        @Override
                        public void TimeStateCallBack(int state) {
                            // Progress is clamped at 150. For example, a state of 162 sets 150 and
                            // a state of 90 sets 90.
                            if (state > 150) {
                                progressBarView.setProgress(150);
                            } else {
                                progressBarView.setProgress(state);
                            }
                        }
                    });
                }
            }

            @Override
            public void onHoldMove(View view, float pos) {
            }

            @Override
            public void onHoldEnd(View v) {
                // Stops the timer, the recording and the ripple, then clears the selected flag so
                // that the next hold can start a new recording.
                TimeHelper.cancel();
                stopRecording();
                mWaveView.stop();
                holdVideo.setSelected(false);

                // After 1000 ms the progress is reset and the result is posted. videoFile and
                // localPath are read at that moment, not when the hold ended.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressBarView.setProgress(0);
                        // Null only when no recording was ever started or the last start failed
                        // with IOException.
                        if (videoFile != null) {
                            EventBus.getBus().post(new ShortVideoResultEvent(videoFile.getAbsolutePath(), localPath));
                        }
                    }
                }, 1000);
            }
        });

        switchCameraBtn = view.findViewById(R.id.switch_camera_btn);
        switchCameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraGLView.switchCamera();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwards the pause to the GL preview so it follows the fragment's lifecycle; onResume
        // does the reverse.
        cameraGLView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.cameraGLView.onResume();
    }

    /**
     * Creates a muxer for a .vod file in the video directory, with a name taken from the current
     * time in milliseconds. It attaches a 360x640 video encoder and an audio encoder by passing
     * the muxer to their constructors, so the encoder objects are not kept here. It then prepares
     * and starts the muxer. On IOException, videoFile becomes null so that no result is posted.
     */
    private void startRecording(){
        try {
            videoFile = new File(FileUtil.getDirectory("video"), System.currentTimeMillis() + ".vod");
            mMuxer = new MediaMuxerWrapper(videoFile.getAbsolutePath());
            new MediaVideoEncoder(mMuxer, mMediaEncoderListener, 0, 360, 640);
            new MediaAudioEncoder(mMuxer, mMediaEncoderListener);
            mMuxer.prepare();
            mMuxer.startRecording();
        } catch (final IOException e) {
            videoFile = null;
        }
    }

    /**
     * Does nothing when no muxer exists. Clearing the field makes a repeated call a no-op.
     */
    private void stopRecording() {
        if (mMuxer != null) {
            mMuxer.stopRecording();
            mMuxer = null;
        }
    }

    /**
     * Shared by both encoders. Only the video encoder is passed to the GL view: it is attached
     * when prepared and removed when stopped. The audio encoder's callbacks change nothing.
     */
    private final MediaEncoder.MediaEncoderListener mMediaEncoderListener = new MediaEncoder.MediaEncoderListener() {
        @Override
        public void onPrepared(final MediaEncoder encoder) {
            if (encoder instanceof MediaVideoEncoder)
                cameraGLView.setVideoEncoder((MediaVideoEncoder)encoder);
        }

        @Override
        public void onStopped(final MediaEncoder encoder) {
            if (encoder instanceof MediaVideoEncoder)
                cameraGLView.setVideoEncoder(null);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK) {

            if (requestCode == 10) {
                String[] videos = data.getStringArrayExtra("videos");
                if (videos.length > 0) {
                    EventBus.getBus().post(new ShortVideoResultEvent(videos[0], ""));
                }
            } else if (requestCode == 2) {
                String[] photos = data.getStringArrayExtra("photos");
                if (photos.length > 0) {
                    String path = photos[0];
                    EventBus.getBus().post(new ShortVideoSubmitEvent(path));
                }
            }
        }

    }

    /**
     * Shows a progress dialog on the calling thread. A new thread then snapshots rlViewLayout into
     * a bitmap, and ComposeWrapper writes the input video to "result-" plus the file name in the
     * same directory. For example, /x/abc.vod gives /x/result-abc.vod.
     */
    public void save(final String path) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.show();
        new Thread() {
            public void run() {
                File file = new File(path);
                final File resultFile = new File(path.replace(file.getName(), "result-" + file.getName()));

                rlViewLayout.setDrawingCacheEnabled(true);
                Bitmap bmp = Bitmap.createBitmap(rlViewLayout.getDrawingCache());

                ComposeWrapper.onProgressListener listener = new ComposeWrapper.onProgressListener() {
                    @Override
                    public void onProgress(int progress) {

                    }

                    @Override
                    public void onCompleted(boolean success, int length) {
                        // This runs whatever value success has. Retriever errors are printed and
                        // released in finally, and they do not stop the copy step below.
                        MediaMetadataRetriever retr = new MediaMetadataRetriever();
                        try {
                            retr.setDataSource(resultFile.getAbsolutePath());
                        } catch (IllegalArgumentException ex) {
                            ex.printStackTrace();
                        } catch (RuntimeException ex) {
                            ex.printStackTrace();
                        } finally {
                            try {
                                retr.release();
                            } catch (Exception ex) {

                            }
                        }

                        // The dismiss, copy and toast run on the UI thread. When the system photo
                        // directory exists, the result is copied there as a .mp4 named from the
                        // current time in milliseconds, and its path is stored in localPath for
                        // the next delayed result event.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                File dir = FileUtil.getSystemPhotoDir();
                                if (dir != null && dir.exists()) {
                                    String filename = System.currentTimeMillis() + ".mp4";
                                    File mediaFile = new File(FileUtil.getSystemPhotoDir(), filename);
                                    FileUtil.copy(new File(resultFile.getAbsolutePath()), mediaFile);
                                    localPath = mediaFile.getAbsolutePath();
                                    Toast.makeText(activity, "choose success", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(activity, "choose failed", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                };
                ComposeWrapper m4mComporseWrapper = new ComposeWrapper(activity);
                m4mComporseWrapper.setOnProgressListener(listener);
                m4mComporseWrapper.setBitrate(-1);
                m4mComporseWrapper.setPath(file.getAbsolutePath(), resultFile.getAbsolutePath());
                // The overlay bitmap is scaled to the composer's output width and height, which
                // are read here after the paths are set.
                m4mComporseWrapper.setBitmap(ImageUtil.scaleImage(bmp, m4mComporseWrapper.getOutWidth(), m4mComporseWrapper.getOutHeight()));
                m4mComporseWrapper.startCompress();
            }

        }.start();

    }

}
