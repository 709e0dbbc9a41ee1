// Stand-in for librestreaming's RESClient: shows the camera preview (android.hardware.Camera) and stills from it; no RTMP sender is built in, so opening the stream reports failure.
package me.lake.librestreaming.client;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

import me.lake.librestreaming.core.listener.RESConnectionListener;
import me.lake.librestreaming.core.listener.RESScreenShotListener;
import me.lake.librestreaming.core.listener.RESVideoChangeListener;
import me.lake.librestreaming.model.RESConfig;
import me.lake.librestreaming.model.Size;

public class RESClient {
    /** Result given to onOpenConnectionResult when the connection cannot be opened. */
    public static final int RESULT_FAILED = 1;

    private RESConfig config;
    private Camera camera;
    private int cameraId;
    private SurfaceTexture previewTexture;
    private RESConnectionListener connectionListener;
    private RESVideoChangeListener videoChangeListener;
    private boolean streaming;
    private String rtmpAddress;

    public boolean prepare(RESConfig config) {
        if (config == null || config.getTargetVideoSize() == null) {
            return false;
        }
        this.config = config;
        this.cameraId = config.getDefaultCamera();
        this.rtmpAddress = config.getRtmpAddr();
        return true;
    }

    public Size getVideoSize() {
        return config != null ? config.getTargetVideoSize() : new Size(0, 0);
    }

    public void setRtmpAddress(String rtmpAddress) {
        this.rtmpAddress = rtmpAddress;
    }

    public String getServerIpAddr() {
        return null;
    }

    public void setConnectionListener(RESConnectionListener listener) {
        connectionListener = listener;
    }

    public void setVideoChangeListener(RESVideoChangeListener listener) {
        videoChangeListener = listener;
    }

    public void startPreview(SurfaceTexture surface, int width, int height) {
        previewTexture = surface;
        openCamera();
    }

    /**
     * Does nothing in this stub, while librestreaming's RESClient passes the new visible size on
     * to its video client.
     */
    public void updatePreview(int width, int height) {
    }

    public void stopPreview(boolean releaseTexture) {
        closeCamera();
        if (releaseTexture && previewTexture != null) {
            previewTexture.release();
        }
        previewTexture = null;
    }

    public void swapCamera() {
        cameraId = cameraId == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        if (camera != null) {
            closeCamera();
            openCamera();
        }
    }

    public void startStreaming() {
        streaming = false;
        if (connectionListener != null) {
            connectionListener.onOpenConnectionResult(RESULT_FAILED);
        }
    }

    public void stopStreaming() {
        if (streaming) {
            streaming = false;
            if (connectionListener != null) {
                connectionListener.onCloseConnectionResult(0);
            }
        }
    }

    public void reSetVideoBitrate(int bitrate) {
        if (config != null) {
            config.setBitRate(bitrate);
        }
    }

    /** Hands the next preview frame to the listener as a bitmap; nothing comes while the camera is not previewing. */
    public void takeScreenShot(final RESScreenShotListener listener) {
        if (camera == null) {
            return;
        }
        camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera cam) {
                Camera.Size size = cam.getParameters().getPreviewSize();
                YuvImage image = new YuvImage(data, ImageFormat.NV21, size.width, size.height, null);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                image.compressToJpeg(new Rect(0, 0, size.width, size.height), 90, out);
                byte[] jpeg = out.toByteArray();
                Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                listener.onScreenShotResult(bitmap);
            }
        });
    }

    public void destroy() {
        stopStreaming();
        closeCamera();
    }

    private void openCamera() {
        if (previewTexture == null || camera != null) {
            return;
        }
        try {
            camera = Camera.open(cameraId);
            camera.setPreviewTexture(previewTexture);
            camera.startPreview();
            if (videoChangeListener != null && config != null) {
                videoChangeListener.onVideoSizeChanged(config.getTargetVideoSize().getWidth(), config.getTargetVideoSize().getHeight());
            }
        } catch (Exception e) {
            closeCamera();
        }
    }

    private void closeCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
