/*
 * Plays a recorded clip in a loop and lets the user close, submit or save it. onViewCreated starts
 * playback only for paths ending in vod or mp4, and the completion listener restarts the video
 * each time it ends. onResume, onPause and onDestroy start, pause and release the player. Submit
 * posts the path as a ShortVideoSubmitEvent. save composites a snapshot of the overlay layout onto
 * the video on a worker thread and copies the result into the system photo directory, but the save
 * button is hidden when the view is built.
 */
package com.garmeren.module.eos.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.ShortVideoSubmitEvent;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.ImageUtil;

import java.io.File;

import org.m4m.ComposeWrapper;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

public class ShortVideoReviewFragment extends Fragment {

    private View closeBtn;
    private ImageView ivSave;
    private View submitBtn;
    private IjkVideoView videoView;
    private RelativeLayout rlViewLayout;
    private Activity mActivity;
    private View mContentView;
    /**
     * Null when the fragment was created without newInstance. In that case onViewCreated skips
     * playback and submit posts a null path.
     */
    private String path;

    public static ShortVideoReviewFragment newInstance(String path) {
        ShortVideoReviewFragment fragment = new ShortVideoReviewFragment();
        // The path is also kept in the arguments Bundle, so it is restored if the system
        // recreates the fragment.
        fragment.path = path;
        Bundle args = new Bundle();
        args.putString("path", path);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            path = args.getString("path");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Replaces the reference taken in onAttach. The close button and save use mActivity.
        mActivity = getActivity();
        mContentView = inflater.inflate(R.layout.fragment_short_video_review, container, false);
        videoView = (IjkVideoView) mContentView.findViewById(R.id.video_view);
        rlViewLayout = (RelativeLayout) mContentView.findViewById(R.id.rl_view_layout);
        videoView.setAndroidPlayer(); // Set Android System Player
        closeBtn = mContentView.findViewById(R.id.close_btn);
        ivSave = (ImageView) mContentView.findViewById(R.id.iv_save);
        // A view that is GONE receives no clicks, so the save handler runs only if the button is
        // made visible again.
        ivSave.setVisibility(View.GONE);
        submitBtn = mContentView.findViewById(R.id.submit_btn);
        initListener();
        return mContentView;
    }


    private void initListener() {

        // Restarting on completion makes playback loop until the fragment pauses or is destroyed.
        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                videoView.start();
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.onBackPressed();
            }
        });

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submits the reviewed path as it is, without composing the overlay.
                EventBus.getBus().post(new ShortVideoSubmitEvent(path));
            }
        });
        ivSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save(path);
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The check has no dot, so "clip.vod" and "clip.mp4" both match. Any other path, such as a
        // still image, leaves the player idle.
        if (path != null && (path.endsWith("vod") || path.endsWith("mp4"))) {
            new File(path);
            videoView.setVideoPath(path);
            videoView.start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback restarts each time the fragment returns to the foreground, which pairs with the
        // pause in onPause.
        if (videoView != null) {
            videoView.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses only while the clip is playing, so an idle or already paused player is left
        // alone.
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
    }

    @Override
    public void onDestroy() {
        // The player is stopped and released whether it is playing or paused.
        if (videoView != null) {
            videoView.stopPlayback();
            videoView.release(true);
        }
        super.onDestroy();
    }

    /**
     * Composes the overlay snapshot onto the clip in the same way as ShortVideoFragment.save. For
     * example, /x/abc.mp4 becomes /x/result-abc.mp4. Unlike that method, it stores the copied path
     * nowhere, and only a toast reports the outcome.
     */
    public void save(final String path) {
        final ProgressDialog progressDialog = new ProgressDialog(mActivity);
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
                        // do not prevent the copy.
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

                        // The copy goes to a new .mp4 file named from the current time in
                        // milliseconds, but only when the system photo directory exists. Otherwise
                        // the "cannot save" toast is shown.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                File dir = FileUtil.getSystemPhotoDir();
                                if (dir != null && dir.exists()) {
                                    String filename = System.currentTimeMillis() + ".mp4";
                                    File mediaFile = new File(FileUtil.getSystemPhotoDir(), filename);
                                    FileUtil.copy(new File(resultFile.getAbsolutePath()), mediaFile);
                                    Toast.makeText(mActivity, R.string.tip_save_success, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(mActivity, R.string.tip_can_not_save_file, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                };
                // The composer reads the original file and writes the result file, with the
                // snapshot scaled to its output size.
                ComposeWrapper m4mComporseWrapper = new ComposeWrapper(mActivity);
                m4mComporseWrapper.setOnProgressListener(listener);
                m4mComporseWrapper.setBitrate(-1);
                m4mComporseWrapper.setPath(file.getAbsolutePath(), resultFile.getAbsolutePath());
                m4mComporseWrapper.setBitmap(ImageUtil.scaleImage(bmp, m4mComporseWrapper.getOutWidth(), m4mComporseWrapper.getOutHeight()));
                m4mComporseWrapper.startCompress();

            }

        }.start();

    }
}
