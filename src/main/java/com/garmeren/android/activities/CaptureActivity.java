/*
 * Shows the camera preview on a SurfaceView and tries to decode a code from each preview frame
 * with zxing. The first success returns its text as "result" with RESULT_OK and closes the screen.
 * A failure to open the camera returns RESULT_CANCELED. The camera exists only between
 * surfaceCreated and surfaceDestroyed, which release it.
 */
package com.garmeren.android.activities;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * Scans a QR code with the back camera; the decoded text comes back in the "result" extra.
 */
public class CaptureActivity extends DefaultActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private Camera camera;
    /**
     * One reader is shared by all frames and reset after every attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView preview = new SurfaceView(this);
        setContentView(preview);
        preview.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open() with no index opens the first back-facing camera.
            camera = Camera.open();
            // Rotates the preview by 90 degrees for portrait display; the frames passed to
            // onPreviewFrame are not rotated.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            // The frame callback is removed before stopping and releasing, so no frame arrives for
            // a released camera. Clearing the field makes a repeated call do nothing.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Uses the whole frame with no crop, at the preview size. The source reads only the
        // luminance plane at the start of the frame data.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        try {
            // decodeWithState throws when the frame holds no readable code; the catch then drops
            // that frame and waits for the next one.
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            // Removing the callback first stops later frames from setting the result and calling
            // finish() a second time.
            camera.setPreviewCallback(null);
            Intent intent = new Intent();
            intent.putExtra("result", result.getText());
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            // no code in this frame
        } finally {
            // Clears the reader's state after every attempt, successful or not, before the next
            // frame.
            reader.reset();
        }
    }
}
