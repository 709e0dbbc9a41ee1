/*
 * Runs a capture flow that starts with one of three capture fragments, chosen by the intent's
 * "tag" extra, and then reacts to bus events. A camera result either shows a review fragment right
 * away or, when it also carries a local clip, first goes through save(). save() burns a snapshot
 * of the on-screen layout into the recorded video on a worker thread, splices the local clip with
 * that output, and then shows the review. Message and edit submit events end the activity with
 * RESULT_OK and their paths in the extras. originalPath holds the file under review, and it is
 * deleted when a newer camera result replaces it. The bus registration made in onCreate is undone
 * in onDestroy.
 */
package com.garmeren.module.eos.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.eos.util.TimeHelper;
import com.garmeren.android.events.MessageSubmitEvent;
import com.garmeren.android.events.ShortVideoResultEvent;
import com.garmeren.android.events.ShortVideoSubmitEvent;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.module.eos.fragment.ShortAudioFragment;
import com.garmeren.module.eos.fragment.ShortVideoFragment;
import com.garmeren.module.eos.fragment.ShortVideoReviewFragment;
import com.garmeren.module.eos.fragment.ShortVoiceFragment;
import com.garmeren.module.eos.utils.Mp4ParseUtil;
import com.squareup.otto.Subscribe;

import java.io.File;

import org.m4m.ComposeWrapper;

public class ShortVideoAndVoiceActivity extends DefaultActivity {
    private static final String TAG = "ShortVideoAndVoiceActivity";
    private Fragment cameraFragment;
    private Fragment currentFragment;
    private String originalPath;
    private RelativeLayout rlViewLayout;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemUtil.hideSystemStatusBar(this);
        setContentView(R.layout.activity_container);
        rlViewLayout = findViewById(R.id.rl_view_layout);

        // A missing "tag" extra counts as 1, so the voice fragment opens, with eventId 0 if that
        // extra is also absent; 3 opens the audio fragment, and every other value opens the video
        // fragment.
        int tag = getIntent().getIntExtra("tag", 1);
        if (tag == 1) {
            cameraFragment = ShortVoiceFragment.newInstance(getIntent().getLongExtra("eventId", 0));
        } else if (tag == 3) {
            cameraFragment = ShortAudioFragment.newInstance();
        } else {
            cameraFragment = ShortVideoFragment.newInstance();
        }
        // The first fragment is also put on the back stack, so a back stack count of 1 means that
        // only the capture screen remains.
        setFragment(cameraFragment);
        EventBus.getBus().register(this);
    }

    /**
     * Each fragment is added on top and pushed to the back stack, so Back returns to the screen
     * beneath it. The compose in save() may end after the activity has saved its state or has been
     * destroyed, so the commit allows state loss; a destroyed activity drops it.
     */
    private void setFragment(Fragment fragment) {
        currentFragment = fragment;
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(R.id.fragment_container, currentFragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // With only the capture fragment left, popping it would show an empty container, so the
        // activity finishes instead.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Stops the shared timer and leaves the bus before teardown, so no late events reach a
        // destroyed activity. The dialog of a compose still running goes with the window, so its
        // later dismiss does nothing.
        TimeHelper.cancel();
        EventBus.getBus().unregister(this);
        if (progressDialog != null)
            progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go to the first capture fragment even after a review fragment has been added on
        // top of it.
        cameraFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Subscribe
    public void whenCameraResult(ShortVideoResultEvent event) {
        // The file from an earlier result is deleted before the path is replaced, so recording
        // again discards the previous take.
        if (originalPath != null) {
            File file = new File(originalPath);
            if (file.exists()) {
                file.delete();
            }
        }
        originalPath = event.path;
        // A null or empty localPath skips composing and opens the review on the recorded file.
        if (!TextUtils.isEmpty(event.localPath)){
            save(event.path,event.localPath);
        }else {
            setFragment(ShortVideoReviewFragment.newInstance(originalPath));
        }
    }

    @Subscribe
    public void whenMessageResult(MessageSubmitEvent event) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("message", event.message);
        bundle.putString("voice", event.path);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Subscribe
    public void whenEditResult(ShortVideoSubmitEvent event) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("videoOrImage", event.path);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The request code follows the same 1 / 3 / other split as onCreate, so the caller can tell
     * which flow returned a result.
     */
    public static void go(Activity activity, long eventId, int tag) {
        Intent intent = new Intent(activity, ShortVideoAndVoiceActivity.class);
        intent.putExtra("eventId", eventId);
        intent.putExtra("tag", tag);
        if (tag == 1) {
            activity.startActivityForResult(intent, 54);
        } else if (tag == 3) {
            activity.startActivityForResult(intent, 55);
        } else {
            activity.startActivityForResult(intent, 53);
        }

    }


    public void save(final String path,final String localPath) {
        progressDialog = new ProgressDialog(this);
        progressDialog.show();
        // The drawing cache must be enabled for getDrawingCache to return a rendering of the
        // layout.
        rlViewLayout.setDrawingCacheEnabled(true);
        // A copy of the drawing cache is taken here on the UI thread, which draws the layout, so
        // later redraws of the layout cannot alter the overlay.
        final Bitmap overlayBitmap = Bitmap.createBitmap(rlViewLayout.getDrawingCache());
        // Burns the overlay layout into the video, then splices the result with the local clip
        new Thread() {
            @Override
            public void run() {
                File inputFile = new File(path);
                // The output sits next to the input with a prefixed name, e.g. /dir/clip.mp4
                // becomes /dir/result-clip.mp4.
                File resultFile = new File(path.replaceAll(inputFile.getName(),
                    "result-" + inputFile.getName()));
                ComposeWrapper.onProgressListener progressListener = new ComposeWrapper.onProgressListener() {
                    @Override
                    public void onCompleted(boolean completed, int error) {
                        // The composed file is opened and then released in finally; a read failure
                        // is only printed, and the steps below run either way.
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            retriever.setDataSource(resultFile.getAbsolutePath());
                        } catch (IllegalArgumentException ex) {
                            ex.printStackTrace();
                        } catch (RuntimeException ex) {
                            ex.printStackTrace();
                        } finally {
                            try {
                                retriever.release();
                            } catch (Exception ex) {
                            }
                        }

                        // The final file name uses the current time, so each splice writes a new
                        // file in the video directory.
                        File lastFile = new File(FileUtil.getDirectory("video"),System.currentTimeMillis() + "-result.mp4");
                        String voiceVideoName = System.currentTimeMillis() + ".mp4";
                        // The composed video is copied into the system photo directory and spliced
                        // from there; the copy is deleted straight after the splice, whatever its
                        // outcome.
                        File audioFile = new File(FileUtil.getSystemPhotoDir(), voiceVideoName);
                        FileUtil.copy(new File(resultFile.getAbsolutePath()), audioFile);
                        // The splice order puts the local clip first and the composed video
                        // second.
                        String[] inPaths = {localPath,
                            audioFile.getAbsolutePath()};
                        Mp4ParseUtil mp4ParseUtil = new Mp4ParseUtil(ShortVideoAndVoiceActivity.this,inPaths, lastFile.getAbsolutePath());
                        boolean result = mp4ParseUtil.videoSplice();
                        if (audioFile.exists()) {
                            audioFile.delete();
                        }
                        // The copy and the splice stay on the compose's thread; the fragment
                        // change runs on the UI thread. setFragment touches the FragmentManager,
                        // and the dialog was created there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                // On success, the composed intermediate and the local clip are
                                // removed, and the spliced file becomes the one under review. On
                                // failure, the partial spliced file is removed, and the review
                                // falls back to originalPath, the recorded video.
                                if (result) {
                                    if (resultFile.exists()){
                                        resultFile.delete();
                                    }

                                    File file = new File(localPath);
                                    if (file.exists()){
                                        file.delete();
                                    }
                                    originalPath = lastFile.getAbsolutePath();
                                    setFragment(ShortVideoReviewFragment.newInstance(originalPath));
                                } else {
                                    if (lastFile.exists()){
                                        lastFile.delete();
                                    }
                                    setFragment(ShortVideoReviewFragment.newInstance(originalPath));
                                }
                            }
                        });
                    }

                    @Override
                    public void onProgress(int value) {

                    }
                };
                ComposeWrapper cmpst = new ComposeWrapper(ShortVideoAndVoiceActivity.this);
                cmpst.setOnProgressListener(progressListener);
                cmpst.setBitrate(-1);
                cmpst.setPath(inputFile.getAbsolutePath(), resultFile.getAbsolutePath());
                // The overlay is scaled to the compositor's output width and height, which are
                // read after setPath.
                cmpst.setBitmap(ImageUtil.scaleImage(overlayBitmap, cmpst.getOutWidth(), cmpst.getOutHeight()));
                // onCompleted runs the same copy-and-splice steps whatever its completed and error
                // arguments are.
                cmpst.startCompress();
            }
        }.start();
    }
}
