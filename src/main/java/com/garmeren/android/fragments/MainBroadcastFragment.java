/*
 * Runs a camera broadcast session. It builds a Broadcaster from a SessionConfig chosen by
 * recordMode, screen orientation and a cached camera size, attaches its preview to the inflated
 * camera layout, and passes upload callbacks on to the OnBroadcastListener. When recording stops,
 * it either shows an upload progress dialog that onUploadProgress updates, or cancels the
 * remaining uploads at once. Both paths end in uploadComplete, which posts FinishBroadcastEvent
 * unless a next step is pending. onCreate must build the Broadcaster before onCreateView runs, and
 * the control methods that call mBroadcaster directly need isReady() to be true.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.broadcast.HostPhotoCommentEvent;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.model.User;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.UploadProgressDialog;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import io.kickflip.sdk.av.BroadcastListener;
import io.kickflip.sdk.av.Broadcaster;
import io.kickflip.sdk.av.SessionConfig;
import io.kickflip.sdk.event.FinishBroadcastEvent;
import io.kickflip.sdk.exception.KickflipException;
import io.kickflip.sdk.view.GLCameraEncoderView;

import java.io.File;
import java.io.IOException;

public class MainBroadcastFragment extends BroadcastFragment {
    private static final String TAG = MainBroadcastFragment.class.getSimpleName();
    /**
     * Static, so all instances share it; it is computed from the camera on the first
     * setupBroadcaster call and then reused.
     */
    private static int[] PERFECT_SIZE;

    protected Broadcaster mBroadcaster;
    protected GLCameraEncoderView mCameraView;
    protected UploadProgressDialog.ProgressChanger progressController;
    private Activity mActivity;
    private ImageView maskView;

    private File outputdir;
    protected String outputLocation;
    protected int filter;
    protected boolean attachLocalFile = false;
    protected TransferMgr mTransferMgr;

    /**
     * Sets the fields directly on the new instance; with no TransferMgr, setupBroadcaster uses the
     * two-argument Broadcaster constructor.
     */
    public static MainBroadcastFragment getInstance(int filter, int recordMode,
                                                    boolean attachLocalFile, OnBroadcastListener onBroadcastListener) {
        MainBroadcastFragment mainBroadcastFragment = new MainBroadcastFragment();
        mainBroadcastFragment.filter = filter;
        mainBroadcastFragment.recordMode = recordMode;
        mainBroadcastFragment.attachLocalFile = attachLocalFile;
        mainBroadcastFragment.onBroadcastListener = onBroadcastListener;
        return mainBroadcastFragment;
    }

    /**
     * The TransferMgr passed here is given to the Broadcaster and is used again to cancel pending
     * uploads when the broadcast stops.
     */
    public static MainBroadcastFragment getInstance(int filter, int recordMode,
                                                    boolean attachLocalFile, OnBroadcastListener onBroadcastListener, TransferMgr transferMgr) {
        MainBroadcastFragment mainBroadcastFragment = new MainBroadcastFragment();
        mainBroadcastFragment.filter = filter;
        mainBroadcastFragment.recordMode = recordMode;
        mainBroadcastFragment.attachLocalFile = attachLocalFile;
        mainBroadcastFragment.onBroadcastListener = onBroadcastListener;
        mainBroadcastFragment.mTransferMgr = transferMgr;
        return mainBroadcastFragment;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Only an Activity context is kept, because later code calls runOnUiThread and finish on
        // it.
        if (activity instanceof Activity) {
            mActivity = (Activity) activity;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the value from onAttach with the hosting activity, which setupBroadcaster needs
        // for the screen size.
        mActivity = getActivity();

        outputdir = FileUtil.getDirectory("cache");
        outputdir.mkdirs();

        // Stream type 2 writes an FLV file; any other type writes an M3U8 playlist. The path
        // becomes the output location of the SessionConfig.
        if (mStreamType == 2)
            outputLocation = new File(outputdir, "index.flv").getAbsolutePath();
        else
            outputLocation = new File(outputdir, "index.m3u8").getAbsolutePath();

        // Runs here so mBroadcaster already exists when onCreateView decides which layout to
        // inflate.
        setupBroadcaster();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view;
        // If setupBroadcaster caught an IOException, mBroadcaster is null and an empty placeholder
        // View is returned.
        if (mBroadcaster != null) {
            view = inflater.inflate(R.layout.fragment_broadcast_camera, container, false);
            maskView = view.findViewById(R.id.mask_view);
            // Record mode 1 covers the preview with the host's generated face image at 512 pixels;
            // other modes hide the mask.
            if (recordMode == 1) {
                maskView.setVisibility(View.VISIBLE);
                User hostUser = UserProxy.getInstance().getHostUser();
                FaceLoader.load(mActivity, AppConfiguration.get().ACCOUNT_ID, Util.getShortName(hostUser.FirstName,hostUser.LastName), Util.getBackgroundColor(AppConfiguration.get().ACCOUNT_ID), 512, maskView);
            } else {
                maskView.setVisibility(View.GONE);
            }
            mCameraView = view.findViewById(R.id.cameraPreview);
            mCameraView.setKeepScreenOn(true);
            // Hands the GL view to the Broadcaster so camera frames render into it.
            mBroadcaster.setPreviewDisplay(mCameraView);
        } else {
            view = new View(container.getContext());
        }
        return view;
    }

    /**
     * Receives events from the Broadcaster's event bus, which setupBroadcaster registers this
     * fragment on. A null or empty cover URL is ignored; otherwise the image is scaled to fit
     * inside the screen on the mask view.
     */
    @Subscribe
    public void whenHostPhotoComment(HostPhotoCommentEvent evnet) {
        if (!TextUtils.isEmpty(evnet.coverUrl)) {
            Picasso.with(getContext()).load(evnet.coverUrl).centerInside()
                    .resize(SystemUtil.getScreenWidth(mActivity), SystemUtil.getScreenHeight(mActivity)).into(maskView);
        }
    }

    /**
     * Only record mode 1 shows the mask, so the cover, a local file path, is center-cropped to
     * 512x512 only in that mode.
     */
    public void setCover(String cover){
        if(recordMode==1){
            Picasso.with(getContext()).load(new File(cover)).centerCrop().resize(512,512).into(maskView);
        }
    }

    @Override
    public void uploadComplete(){
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (progressController != null)
                        progressController.complete();
                    if (mBroadcaster != null && !mBroadcaster.isNeedNextStep()) {
                        EventBus.getBus().post(new FinishBroadcastEvent());
                    }
                }
            });
        }
    }

    @Override
    public void setupBroadcaster() {
        int screenWidth = SystemUtil.getScreenWidth(mActivity);
        int screenHeight = SystemUtil.getScreenHeight(mActivity);
        // The camera size is snapped to a standard size once. For example, 1920x1080 gives a ratio
        // of 177 and becomes 640x360.
        if (PERFECT_SIZE == null || PERFECT_SIZE.length == 0) {
            PERFECT_SIZE = SystemUtil.getLiveVideoCameraSize();
            PERFECT_SIZE = reconfigVideoSize(PERFECT_SIZE[0], PERFECT_SIZE[1]);
        }
        int width;
        int height;
        // In portrait the stored landscape pair is swapped, so 640x360 becomes width 360 and
        // height 640.
        if (screenWidth < screenHeight) {
            width = PERFECT_SIZE[1];
            height = PERFECT_SIZE[0];
        } else {
            width = PERFECT_SIZE[0];
            height = PERFECT_SIZE[1];
        }
        SessionConfig sessionConfig;
        // Record mode 1 streams a still mask over the video, so a fixed low bitrate of 100000 is
        // used.
        if (recordMode == 1) {
            sessionConfig = new SessionConfig.Builder(outputLocation)
                    .withVideoBitrate(100000)
                    .withPrivateVisibility(false)
                    .withLocalFile(attachLocalFile)
                    .withFilter(filter)
                    .withRecordMode(1)
                    .withVerticalVideoCorrection(true)
                    .withVideoResolution(width, height)
                    .withUseAdaptiveBit(true)
                    .withMediaSource(0)
                    .withRtmpDomain(rtmpDomain)
                    .withRtmpVhost(rtmpVhost)
                    .build();
        } else {
            // Bitrate is the screen area times the configured weight plus 56000. For 1080x1920
            // with a weight of 0.5 it is 1036800 + 56000 = 1092800.
            sessionConfig = new SessionConfig.Builder(outputLocation)
                    .withVideoBitrate(new Float(screenWidth * screenHeight * AppConfiguration.get().bitrateWeight).intValue() + 56000)
                    .withPrivateVisibility(false)
                    .withLocalFile(attachLocalFile)
                    .withFilter(filter)
                    .withRecordMode(0)
                    .withVerticalVideoCorrection(true)
                    .withVideoResolution(width, height)
                    .withUseAdaptiveBit(true)
                    .withMediaSource(0)
                    .withRtmpDomain(rtmpDomain)
                    .withRtmpVhost(rtmpVhost)
                    .build();
        }
        // Kept in the inherited field so the base class can read the active config.
        mSessionConfig = sessionConfig;
        try {
            if (mTransferMgr != null) {
                mBroadcaster = new Broadcaster(mActivity, sessionConfig, mTransferMgr);
            } else {
                mBroadcaster = new Broadcaster(mActivity, sessionConfig);
            }
            // This registration is what delivers HostPhotoCommentEvent to whenHostPhotoComment.
            mBroadcaster.getEventBus().register(this);
            mBroadcaster.setBroadcastListener(new BroadcastListener() {
                boolean uploadComplete = false;
                // The last values reported by onUploadProgress, kept so the dialog opened in
                // onBroadcastStop starts at the current percentage.
                int mCount, mTotal;

                @Override
                public void onSegmentUpload() {
                    if (onBroadcastListener != null)
                        onBroadcastListener.onSegment();
                }

                @Override
                public void onM3u8Uploaded(String path) {
                    // For a path containing "vod", the local cache is deleted once the manifest is
                    // uploaded, unless a next step still needs it.
                    if (path.contains("vod")) {
                        if (mBroadcaster != null && !mBroadcaster.isNeedNextStep()) {
                            mBroadcaster.deleteCache();
                        }
                    }
                    onBroadcastListener.onManifest(path);
                }

                @Override
                public void onThumbnailUploaded(String path) {
                    onBroadcastListener.onThumbnail(path);
                }

                @Override
                public void onBroadcastStop() {
                    if (mActivity != null && mBroadcaster != null) {
                        // With no next step pending and an app other than "trendscape", a
                        // cancellable progress dialog is shown. Otherwise pending uploads are
                        // dropped and the session finishes at once.
                        if (! mBroadcaster.isNeedNextStep() && !(AppConfiguration.get().APP.equals("trendscape"))) {
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    // The text is the share still left to upload: for count 3 of
                                    // total 12 it is 100 - 25 = 75%.
                                    progressController = UploadProgressDialog.show((FragmentActivity)mActivity,
                                            Util.parseDouble(100.0 - (double) mCount / mTotal * 100.0, "0.##") + "%", new UploadProgressDialog.OnCancelListener() {
                                                @Override
                                                public void onCancel() {
                                                    // Cancelling ends the upload queue, aborts queued
                                                    // uploads and detaches this listener so no further
                                                    // callbacks arrive, then finishes as if the upload
                                                    // had completed.
                                                    if (mTransferMgr != null) {
                                                        mTransferMgr.finishQueue();
                                                        mTransferMgr.cancelAll(TransferType.UPLOAD);
                                                    }
                                                    mBroadcaster.setBroadcastListener(null);
                                                    uploadComplete();
                                                }
                                            });
                                }
                            });
                        } else {
                            // Takes the same steps as the dialog's cancel button, but without
                            // asking the user.
                            if (mTransferMgr != null) {
                                mTransferMgr.finishQueue();
                                mTransferMgr.cancelAll(TransferType.UPLOAD);
                            }
                            mBroadcaster.setBroadcastListener(null);
                            uploadComplete();
                        }
                    }
                }

                @Override
                public void onBroadcastError(KickflipException t) {
                    t.printStackTrace();
                }

                @Override
                public void onBroadcastComplete() {
                    // Normal end of the upload, which closes the dialog and may post
                    // FinishBroadcastEvent.
                    uploadComplete();
                }

                @Override
                public void onBroadcastStart() {

                }

                @Override
                public void onBroadcastLive(String url) {

                }

                @Override
                public void onBitrate(int bit) {

                }

                @Override
                public void onUploadProgress(int count, int total) {
                    // Ignored while a next step is pending. If no dialog is showing yet or the app
                    // is "trendscape", the else branch cancels the remaining uploads and finishes
                    // instead of reporting progress.
                    if (mBroadcaster != null && !mBroadcaster.isNeedNextStep()) {
                        mCount = count;
                        mTotal = total;
                        if (progressController != null && !(AppConfiguration.get().APP.equals("trendscape"))) {
                            if (mActivity != null) {
                                mActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // The counts are read again on the UI thread, so the text
                                        // shows the latest values when the runnable executes.
                                        progressController.progressChanged(Util.parseDouble(100.0 - (double) mCount / mTotal * 100.0, "0.##") + "%");
                                    }
                                });
                            }
                        } else {
                            if (mTransferMgr != null) {
                                mTransferMgr.finishQueue();
                                mTransferMgr.cancelAll(TransferType.UPLOAD);
                            }
                            mBroadcaster.setBroadcastListener(null);
                            uploadComplete();
                        }
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the aspect ratio times 100, using integer division. Landscape 16:9 (1280*100/720 =
     * 177) maps to 640x360 and any other landscape ratio to 640x480. Portrait 9:16 (720*100/1280 =
     * 56) maps to 360x640 and any other portrait ratio to 480x640. A square size falls in the
     * portrait branch with ratio 100 and gets 480x640.
     */
    public int[] reconfigVideoSize(int width, int height) {
        int[] videoSize = new int[2];

        if (width > height) {
            if ((width * 100 / height) == 177) {
                videoSize[0] = 640;
                videoSize[1] = 360;
            } else {
                videoSize[0] = 640;
                videoSize[1] = 480;
            }
        } else {
            if ((width * 100 / height) == 56) {
                videoSize[0] = 360;
                videoSize[1] = 640;
            } else {
                videoSize[0] = 480;
                videoSize[1] = 640;
            }
        }
        return videoSize;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 30 returns a "photos" array; the first entry becomes the mask cover.
        if (resultCode == Activity.RESULT_OK && requestCode == 30) {
            String[] photos = data.getStringArrayExtra("photos");
            if (photos.length > 0) {
                setCover(photos[0]);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes the lifecycle to the Broadcaster so it can resume the camera and encoder.
        if (mBroadcaster != null) {
            mBroadcaster.onHostActivityResumed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mBroadcaster != null) {
            mBroadcaster.onHostActivityPaused();
        }
    }

    @Override
    public void onDestroy() {
        // Released before the superclass tears down the fragment.
        releaseBroadcaster();
        super.onDestroy();
    }


    @Override
    public void startBroadcasting(Long casestudyid, String streamName, String coverPath) {
        // Requires a live Broadcaster; the cover path is stored on it before recording starts.
        mBroadcaster.coverPath=coverPath;
        mBroadcaster.startRecording(casestudyid, streamName, coverPath);
    }

    @Override
    public void stopBroadcasting() {
        // A running recording is stopped and released, which leads on to the upload callbacks. If
        // nothing is recording, the activity is closed.
        if (mBroadcaster.isRecording()) {
            mBroadcaster.stopRecording();
            mBroadcaster.release();
        } else {
            mActivity.finish();
        }
    }

    @Override
    public void releaseBroadcaster() {
        if (mBroadcaster != null && !mBroadcaster.isRecording()) {
            mBroadcaster.release();
        }
        mBroadcaster = null;
    }

    @Override
    public void resetBitrate(float bitrateWeight) {
        int width;
        int height;
        int screenWidth = SystemUtil.getScreenWidth(mActivity);
        int screenHeight = SystemUtil.getScreenHeight(mActivity);
        if (screenWidth < screenHeight) {
            width = AppConfiguration.get().videoSize[1];
            height = AppConfiguration.get().videoSize[0];
        } else {
            width = AppConfiguration.get().videoSize[0];
            height = AppConfiguration.get().videoSize[1];
        }
        mBroadcaster.adjustVideoBitrate(new Float(width * height * bitrateWeight).intValue() + 56000);
    }

    @Override
    public void setMediaType(int filter, int recordMode, boolean attachLocalFile) {
        this.recordMode = recordMode;
        if (this.recordMode == 0) {
            int width;
            int height;
            int screenWidth = SystemUtil.getScreenWidth(mActivity);
            int screenHeight = SystemUtil.getScreenHeight(mActivity);
            if (screenWidth < screenHeight) {
                width = AppConfiguration.get().videoSize[1];
                height = AppConfiguration.get().videoSize[0];
            } else {
                width = AppConfiguration.get().videoSize[0];
                height = AppConfiguration.get().videoSize[1];
            }
            mBroadcaster.adjustVideoBitrate(new Float(width * height * AppConfiguration.get().bitrateWeight).intValue() + 56000);
        } else {
            mBroadcaster.adjustVideoBitrate(100000);
        }
        mBroadcaster.switchRecordMode(recordMode);
        if (filter >= 0) {
            this.filter = filter;
            mBroadcaster.applyFilter(filter);
        }
        if (attachLocalFile != this.attachLocalFile) {
            this.attachLocalFile = attachLocalFile;
            mBroadcaster.setCanDownload(this.attachLocalFile);
        }
    }

    @Override
    public boolean isReady() {
        return mBroadcaster != null;
    }

    @Override
    public void applyFilter(int filter) {
        this.filter = filter;
        mBroadcaster.applyFilter(filter);
    }

    @Override
    public void setMute(boolean isMute) {
        mBroadcaster.setMute(isMute);
    }

    @Override
    public int getMediaSource() {
        return mBroadcaster.getSessionConfig().getMediaSource();
    }

    @Override
    public void changeCameraLens() {
        mBroadcaster.requestOtherCamera();
    }

    @Override
    public int getFilter() {
        return filter;
    }

    @Override
    public void setNextStep() {
        if (mBroadcaster != null)
            mBroadcaster.setNextStep(true);
    }

    @Override
    public void setNeedContinue() {
        if (mBroadcaster != null)
            mBroadcaster.setNeedContinue(true);
    }

    @Override
    public boolean isRecording() {
        return mBroadcaster != null ? mBroadcaster.isRecording() : false;
    }

    @Override
    public TransferMgr getTransferMgr() {
        return mTransferMgr;
    }

    @Override
    public boolean canDownload() {
        return attachLocalFile;
    }
}
