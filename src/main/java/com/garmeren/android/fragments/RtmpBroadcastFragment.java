/*
 * Runs a live camera broadcast over RTMP through a RESClient that onCreate builds once in
 * setupBroadcaster, sized from a per-process video size and pointed at rtmpDomain plus an optional
 * vhost. onCreateView wires the TextureView's surface callbacks to the client's preview;
 * startBroadcasting then starts streaming, sets started, reports the domain, and on a background
 * thread grabs one frame, saves it as a PNG and uploads it as the thumbnail. The started flag is
 * the shared state that isRecording, releaseBroadcaster, stopBroadcasting and the thumbnail thread
 * all read. onDestroy stops any stream and destroys the client.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.SystemUtil;

import io.kickflip.sdk.event.FinishBroadcastEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import me.lake.librestreaming.client.RESClient;
import me.lake.librestreaming.core.listener.RESConnectionListener;
import me.lake.librestreaming.core.listener.RESScreenShotListener;
import me.lake.librestreaming.core.listener.RESVideoChangeListener;
import me.lake.librestreaming.model.RESConfig;
import me.lake.librestreaming.model.Size;
import me.lake.librestreaming.view.AspectTextureView;

public class RtmpBroadcastFragment extends BroadcastFragment {

    private static final String TAG = "RtmpBroadcastFragment";

    private Activity mActivity;

    private RESConfig resConfig;
    private RESClient resClient;

    protected TransferMgr mTransferMgr;

    /**
     * Chosen video size in portrait order, filled once on the first setupBroadcaster call; being
     * static, it is shared by every instance for the life of the process.
     */
    private static int[] PERFECT_SIZE;

    /**
     * Sets only the fields given; onCreate later replaces mTransferMgr with a new TransferMgr, so
     * the overload taking one does not keep the caller's manager past onCreate.
     */
    public static RtmpBroadcastFragment getInstance(int filter, int recordMode, boolean attachLocalFile, OnBroadcastListener onBroadcastListener) {
        RtmpBroadcastFragment fragment = new RtmpBroadcastFragment();
        fragment.filter = filter;
        fragment.recordMode = recordMode;
        fragment.attachLocalFile = attachLocalFile;
        fragment.onBroadcastListener = onBroadcastListener;
        return fragment;
    }

    public static RtmpBroadcastFragment getInstance(int filter, int recordMode, boolean attachLocalFile, OnBroadcastListener onBroadcastListener, TransferMgr mTransferMgr) {
        RtmpBroadcastFragment fragment = new RtmpBroadcastFragment();
        fragment.filter = filter;
        fragment.recordMode = recordMode;
        fragment.attachLocalFile = attachLocalFile;
        fragment.onBroadcastListener = onBroadcastListener;
        fragment.mTransferMgr = mTransferMgr;
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so that setupBroadcaster, called at the end, can read screen
        // sizes from the activity. The requested orientation is locked to whatever the device is
        // in now.
        mActivity = getActivity();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        File cacheDir = FileUtil.getDirectory("cache");
        cacheDir.mkdirs();
        started = false;

        // This also replaces any TransferMgr handed to the factory overload.
        mTransferMgr = new TransferMgr(getContext());
        setupBroadcaster();
    }

    private AspectTextureView mCameraView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // resClient is null when prepare failed in setupBroadcaster; in that case a blank View is
        // returned, since the activity is already finishing.
        if (resClient != null) {
            View rootView = inflater.inflate(R.layout.fragment_broadcast_rtmp, container, false);

            mCameraView = (AspectTextureView) rootView.findViewById(R.id.cameraPreview);
            final Size s = resClient.getVideoSize();
            // The view is fitted inside its bounds at the client's video aspect; for a 360x640
            // video the ratio is 0.5625.
            mCameraView.setAspectRatio(AspectTextureView.MODE_INSIDE, s.getWidth() / ((double) s.getHeight()));
            mCameraView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    if (resClient != null) {
                        resClient.startPreview(surface, width, height);
                    }
                    // The surface and its size are kept in fields for subclasses; they are not
                    // read anywhere here.
                    texture = surface;
                    sw = width;
                    sh = height;
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                    if (resClient != null) {
                        resClient.updatePreview(width, height);
                    }
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    if (resClient != null) {
                        resClient.stopPreview(true);
                    }
                    // Returning false tells the TextureView not to release the SurfaceTexture
                    // itself, so the texture field stays usable.
                    return false;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                }
            });
            return rootView;
        }
        return new View(container.getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        releaseBroadcaster();
        super.onDestroy();
    }

    @Override
    public void setRtmpVhost(String rtmpVhost) {
        super.setRtmpVhost(rtmpVhost);
        if (resClient != null) {
            // As in setupBroadcaster, "/" is inserted between domain and vhost here.
            resClient.setRtmpAddress(TextUtils.isEmpty(rtmpVhost) ? rtmpDomain : rtmpDomain + "/" + rtmpVhost);
        }
    }

    @Override
    public boolean isReady() {
        return resClient != null;
    }

    @Override
    public void releaseBroadcaster() {
        // The stream is stopped only when started, and before destroy.
        if (started) {
            resClient.stopStreaming();
            started = false;
        }
        if (resClient != null)
            resClient.destroy();
    }

    protected int filter;

    @Override
    public void setupBroadcaster() {
        int screenWidth;
        int screenHeight;

        // In portrait the screen getters are used as-is; otherwise they are swapped, so the two
        // values are compared in portrait terms below.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            screenWidth = SystemUtil.getScreenWidth(mActivity);
            screenHeight = SystemUtil.getScreenHeight(mActivity);
        } else {
            screenWidth = SystemUtil.getScreenHeight(mActivity);
            screenHeight = SystemUtil.getScreenWidth(mActivity);
        }

        // The camera size is read and reduced to a streaming size only once per process; later
        // instances reuse the cached array.
        if (PERFECT_SIZE == null || PERFECT_SIZE.length == 0) {
            PERFECT_SIZE = SystemUtil.getLiveVideoCameraSize();
            PERFECT_SIZE = reconfigVideoSize(PERFECT_SIZE[0], PERFECT_SIZE[1]);
        }

        final int videoWidth;
        final int videoHeight;

        // PERFECT_SIZE holds the short side first for landscape cameras and the long side second
        // for portrait ones; this check decides which element becomes the height.
        if (screenHeight < screenWidth) {
            videoHeight = PERFECT_SIZE[0];
            videoWidth = PERFECT_SIZE[1];
        } else {
            videoWidth = PERFECT_SIZE[0];
            videoHeight = PERFECT_SIZE[1];
        }

        resClient = new RESClient();
        //config resolution
        resConfig = RESConfig.obtain();
        resConfig.setFilterMode(RESConfig.FilterMode.HARD);
        resConfig.setTargetVideoSize(new Size(videoWidth, videoHeight));
        // Bit rate is 3.5 per pixel plus 56000; for 640x360 that is 230400 * 3.5 = 806400, plus
        // 56000 = 862400.
        resConfig.setBitRate(new Float(videoWidth * videoHeight * 3.5).intValue() + 56 * 1000);
        resConfig.setVideoFPS(30);
        resConfig.setRenderingMode(RESConfig.RenderingMode.OpenGLES);

        resConfig.setDefaultCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        // Each orientation is read from the first camera with the matching facing.
        int frontCameraDirection = getCameraOrientation(Camera.CameraInfo.CAMERA_FACING_FRONT);
        int backCameraDirection = getCameraOrientation(Camera.CameraInfo.CAMERA_FACING_BACK);

        // direction flags: 16/32/64/128 pick the rotation, 1 flips the front camera horizontally
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            int frontFlag = 32;
            // A camera whose sensor is mounted at 90 degrees gets the opposite rotation flag of
            // the default; any other reading, including 0 when no camera of that facing exists,
            // keeps the default.
            if (frontCameraDirection == 90)
                frontFlag = 128;
            resConfig.setFrontCameraDirectionMode(frontFlag | 1);

            int backFlag = 128;
            if (backCameraDirection == 90)
                backFlag = 32;
            resConfig.setBackCameraDirectionMode(backFlag);
        } else {
            int backFlag = 64;
            if (backCameraDirection == 90)
                backFlag = 16;
            resConfig.setBackCameraDirectionMode(backFlag);

            int frontFlag = 16;
            if (frontCameraDirection == 90)
                frontFlag = 64;
            resConfig.setFrontCameraDirectionMode(frontFlag | 1);
        }
        // The vhost, when present, is appended after a "/"; an empty or null vhost leaves the
        // address as the bare domain.
        if (!TextUtils.isEmpty(rtmpVhost)) {
            resConfig.setRtmpAddr(rtmpDomain + "/" + rtmpVhost);
        } else {
            resConfig.setRtmpAddr(rtmpDomain);
        }
        //create RESClient and prepare
        if (!resClient.prepare(resConfig)) {
            // On failure the client is dropped so isReady returns false and onCreateView shows an
            // empty view; the hosting activity is closed.
            resClient = null;
            Log.e(TAG, "prepare,failed!!");
            Toast.makeText(getContext(), "RESClient prepare failed", Toast.LENGTH_LONG).show();
            mActivity.finish();
            return;
        }

        resClient.setConnectionListener(new RESConnectionListener() {
            @Override
            public void onOpenConnectionResult(int result) {
                if (result == 0) {
                    CLog.i(TAG, "server IP = " + resClient.getServerIpAddr());
                } else {
                    CLog.e(TAG, "startfailed");
                }
            }

            @Override
            public void onWriteError(int error) {
                // Only write error 9 is handled, by stopping and restarting the stream on the same
                // client; other errors are ignored.
                if (error == 9) {
                    resClient.stopStreaming();
                    resClient.startStreaming();
                    CLog.e(TAG, "errno==9,restarting");
                }
            }

            @Override
            public void onCloseConnectionResult(int result) {
                CLog.e(TAG, "close=" + result);
            }
        });
        resClient.setVideoChangeListener(new RESVideoChangeListener() {
            @Override
            public void onVideoSizeChanged(int width, int height) {
                // Keeps the preview's aspect in step when the library changes the video size, e.g.
                // after swapping cameras.
                mCameraView.setAspectRatio(AspectTextureView.MODE_INSIDE, width / ((double) height));
            }
        });
    }

    /**
     * Returns the mount orientation of the first camera with the given facing, or 0 when none
     * matches.
     */
    private static int getCameraOrientation(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) return info.orientation;
        }
        return 0;
    }

    /**
     * Maps a camera size to a fixed streaming size by its aspect ratio, using integer division.
     * 1920x1080 gives 192000/1080 = 177, so 640x360; 1600x1200 gives 133, so 640x480. For portrait
     * input, 1080x1920 gives 108000/1920 = 56, so 360x640; any other ratio gives 480x640.
     */
    public int[] reconfigVideoSize(int width, int height) {
        int result[] = new int[2];
        if (width > height) {
            if (width * 100 / height == 177) {
                result[0] = 640;
                result[1] = 360;
            } else {
                result[0] = 640;
                result[1] = 480;
            }
        } else {
            if (width * 100 / height == 56) {
                result[1] = 640;
                result[0] = 360;
            } else {
                result[1] = 640;
                result[0] = 480;
            }
        }
        return result;
    }

    protected SurfaceTexture texture;
    protected int sw, sh;

    @Override
    public void startBroadcasting(Long itemId, String title, String description) {
        this.itemId = itemId;
        // Assumes a prepared client; isReady reports whether one exists.
        resClient.startStreaming();
        started = true;
        if (onBroadcastListener != null)
            onBroadcastListener.onManifest(rtmpDomain);

        new Thread() {
            @Override
            public void run() {
                // One screenshot is taken per broadcast, then the thread idles in one-second
                // sleeps until streaming stops or the activity reference is cleared.
                if (started) {
                    resClient.takeScreenShot(new RESScreenShotListener() {
                        @Override
                        public void onScreenShotResult(Bitmap bitmap) {
                            File cacheDir = FileUtil.getDirectory("cache");
                            // The cache file name is a fixed literal, so each capture overwrites
                            // the same file; it is deleted after the upload succeeds or fails.
                            final File coverFile = new File(cacheDir, "itemId_cover.png");
                            try {
                                if (!coverFile.exists()) {
                                    coverFile.createNewFile();
                                }
                                OutputStream fileOutputStream = new FileOutputStream(coverFile);
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                                fileOutputStream.close();

                                // Remote key is flash/<account id>/<item id>-<current millis>.png,
                                // so repeated broadcasts of one item get distinct keys.
                                mTransferMgr.upload("flash/" + AppConfiguration.get().ACCOUNT_ID + "/" + String.valueOf(itemId) + "-" + System.currentTimeMillis() + ".png", coverFile.getAbsolutePath(), new TransferUploadListener() {
                                    @Override
                                    public void onSuccess(Long transId, String qiniuHash, String imageKey) {
                                        if (onBroadcastListener != null)
                                            onBroadcastListener.onThumbnail(mTransferMgr.getDownloadUrl(imageKey));
                                        if (coverFile.exists()) coverFile.delete();
                                    }

                                    @Override
                                    public void onFailure(Long transId) {
                                        if (coverFile.exists()) coverFile.delete();
                                    }
                                });
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    do {

                        try {
                            sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } while (started && mActivity != null);
                }
            }
        }.start();
    }

    @Override
    public void applyFilter(int i) {

    }

    @Override
    public void resetBitrate(float weight) {
        int videoWidth, videoHeight;

        // Unlike setupBroadcaster, the size and weight come from AppConfiguration, and the smaller
        // element is taken as width when the screen is taller than wide; the passed weight is not
        // used.
        if (SystemUtil.getScreenWidth(mActivity) < SystemUtil.getScreenHeight(mActivity)) {
            videoWidth = AppConfiguration.get().videoSize[1];
            videoHeight = AppConfiguration.get().videoSize[0];
        } else {
            videoWidth = AppConfiguration.get().videoSize[0];
            videoHeight = AppConfiguration.get().videoSize[1];
        }

        resClient.reSetVideoBitrate(new Float(videoWidth * videoHeight * AppConfiguration.get().bitrateWeight).intValue() + 56 * 1000);

    }

    @Override
    public void changeCameraLens() {
        resClient.swapCamera();
    }

    @Override
    public void setNeedContinue() {

    }

    @Override
    public void setNextStep() {

    }

    @Override
    public void stopBroadcasting() {
        // When streaming, the stream is stopped and the finish event is posted; otherwise the
        // activity is simply closed.
        if (isRecording()) {
            resClient.stopStreaming();
            started = false;
            uploadComplete();
        } else {
            mActivity.finish();
        }
    }

    private Long itemId;

    @Override
    public void uploadComplete() {
        // The event is posted on the UI thread, and only while an activity is attached; with no
        // activity nothing is posted.
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EventBus.getBus().post(new FinishBroadcastEvent());
                }
            });
        }
    }

    protected boolean attachLocalFile = false;

    @Override
    public int getFilter() {
        return filter;
    }

    @Override
    public int getMediaSource() {
        return 0;
    }

    @Override
    public TransferMgr getTransferMgr() {
        return null;
    }

    @Override
    public boolean canDownload() {
        // Reports the attachLocalFile value set by the factory, false by default.
        return attachLocalFile;
    }

    protected boolean started;

    @Override
    public boolean isRecording() {
        return started;
    }

    @Override
    public void setMute(boolean mute) {

    }

    @Override
    public void setMediaType(int mediaSource, int streamType, boolean autoMute) {

    }
}
