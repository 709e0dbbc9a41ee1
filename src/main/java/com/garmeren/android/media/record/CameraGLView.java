/*
 * Shows the camera preview on a SurfaceView and passes each preview frame to a MediaVideoEncoder
 * while one is set. surfaceCreated, onResume, setCameraSize and switchCamera all lead to
 * startCamera, which opens a camera only once the surface exists, the view is resumed and no
 * camera is already open. surfaceDestroyed and onPause lead to stopCamera. startCamera picks the
 * preview size, focus mode and orientation, and records the rotation and mirroring that
 * onPreviewFrame hands to the encoder and takePhoto applies to the JPEG.
 */
package com.garmeren.android.media.record;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The camera preview. While a MediaVideoEncoder is set, every preview frame also goes to it. The
 * camera opens once the surface exists and the view is not paused.
 */
public class CameraGLView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Defaults of 360x640; a view copies these into mWidth and mHeight when it is built, and
     * startCamera matches supported sizes against them with the longer side as width.
     */
    private static int sVideoWidth = 360;
    private static int sVideoHeight = 640;
    private static int sFilter;

    public interface TakePhotoCallback {
        void photoCallback();
    }

    /**
     * Package-visible because CameraFrameLayout reads them directly to compute its aspect ratio.
     */
    int mWidth = sVideoWidth;
    int mHeight = sVideoHeight;
    private int mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private Camera mCamera;
    /**
     * Both flags must allow it before startCamera opens the camera; each lifecycle callback
     * changes one of them and then retries.
     */
    private boolean mHasSurface;
    private boolean mPaused;
    /**
     * Size actually chosen from the camera's supported list; onPreviewFrame passes it along with
     * each frame.
     */
    private int mPreviewWidth;
    private int mPreviewHeight;
    /**
     * Clockwise degrees that turn a preview frame upright for the current display rotation, set in
     * startCamera.
     */
    private int mRotation;
    private boolean mMirror;
    private MediaVideoEncoder mVideoEncoder;

    public CameraGLView(Context context) {
        this(context, null);
    }

    public CameraGLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    /**
     * The preview size views created afterwards ask for.
     */
    public static void setVideoSize(int width, int height) {
        sVideoWidth = width;
        sVideoHeight = height;
    }

    /**
     * The filter of later previews; 0, the only one drawn, shows the camera as it is.
     */
    public static void setFilter(int filter) {
        sFilter = filter;
    }

    public void setCameraSize(int width, int height) {
        mWidth = width;
        mHeight = height;
        // Only an open camera is reopened; otherwise the new size takes effect at the next
        // startCamera.
        if (mCamera != null) {
            stopCamera();
            startCamera();
        }
    }

    public void onResume() {
        mPaused = false;
        startCamera();
    }

    public void onPause() {
        mPaused = true;
        stopCamera();
    }

    public void switchCamera() {
        mFacing = mFacing == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        if (mCamera != null) {
            stopCamera();
            startCamera();
        }
    }

    /**
     * Synchronized with onPreviewFrame, which may read the field on another thread; null stops the
     * hand-off of frames.
     */
    public synchronized void setVideoEncoder(MediaVideoEncoder encoder) {
        mVideoEncoder = encoder;
    }

    /**
     * Writes an upright JPEG to path; the callback comes on a worker thread. Without an open
     * camera nothing is taken.
     */
    public void takePhoto(final String path, final TakePhotoCallback callback) {
        if (mCamera == null)
            return;
        Camera.Parameters params = mCamera.getParameters();
        // Applies the preview's rotation to the picture, so the saved image is upright like the
        // frames sent to the encoder.
        params.setRotation(mRotation);
        mCamera.setParameters(params);
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(final byte[] data, Camera camera) {
                // The preview stops once a picture is taken, so it is restarted before the file is
                // written.
                camera.startPreview();
                new Thread() {
                    @Override
                    public void run() {
                        // The write runs off the camera callback; the callback runs even after an
                        // IOException.
                        try (FileOutputStream out = new FileOutputStream(path)) {
                            out.write(data);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (callback != null)
                            callback.photoCallback();
                    }
                }.start();
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHasSurface = true;
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
        stopCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        MediaVideoEncoder encoder;
        // The encoder is read under the lock but used outside it, so setVideoEncoder never waits
        // while a frame converts.
        synchronized (this) {
            encoder = mVideoEncoder;
        }
        if (encoder != null)
            encoder.frameAvailable(data, mPreviewWidth, mPreviewHeight, mRotation, mMirror);
    }

    private void startCamera() {
        // The guard makes repeated calls harmless: onResume before the surface exists does
        // nothing, and surfaceCreated opens the camera later.
        if (mPaused || !mHasSurface || mCamera != null)
            return;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The first camera facing mFacing is used; if none matches, nothing opens and mCamera
        // stays null.
        int id = -1;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == mFacing) {
                id = i;
                break;
            }
        }
        if (id < 0)
            return;
        try {
            mCamera = Camera.open(id);
            Camera.Parameters params = mCamera.getParameters();
            // Sizes are compared with the longer side as width: a 360x640 request looks for
            // 640x360.
            Camera.Size size = closestSize(params.getSupportedPreviewSizes(), Math.max(mWidth, mHeight), Math.min(mWidth, mHeight));
            params.setPreviewSize(size.width, size.height);
            List<String> focusModes = params.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            params.setRecordingHint(true);
            mCamera.setParameters(params);
            mPreviewWidth = size.width;
            mPreviewHeight = size.height;

            int degrees = displayDegrees();
            // Front-camera frames are mirrored, so the display rotation is added and the display
            // orientation is the complement; e.g. a sensor at 270 with display rotation 0 gives
            // mRotation 270 and display orientation 90.
            mMirror = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            if (mMirror) {
                mRotation = (info.orientation + degrees) % 360;
                mCamera.setDisplayOrientation((360 - mRotation) % 360);
            } else {
                // Back camera, e.g. a sensor at 90 with the display rotated 90 gives (90 - 90 +
                // 360) % 360 = 0.
                mRotation = (info.orientation - degrees + 360) % 360;
                mCamera.setDisplayOrientation(mRotation);
            }
            mCamera.setPreviewDisplay(getHolder());
            // Every preview frame now reaches onPreviewFrame.
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            stopCamera();
        }
    }

    private void stopCamera() {
        if (mCamera != null) {
            // The callback is cleared first, so no frame arrives for a camera that is being
            // released.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private int displayDegrees() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    private static Camera.Size closestSize(List<Camera.Size> sizes, int width, int height) {
        // Scores by the sum of absolute width and height differences, and the first of equal
        // scores wins; for target 640x360, 640x480 scores 120 and 720x480 scores 200. An empty
        // list throws at get(0), and startCamera's catch handles it.
        Camera.Size best = sizes.get(0);
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int diff = Math.abs(size.width - width) + Math.abs(size.height - height);
            if (diff < bestDiff) {
                bestDiff = diff;
                best = size;
            }
        }
        return best;
    }
}
