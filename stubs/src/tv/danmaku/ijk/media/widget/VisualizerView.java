// Stand-in for the player's VisualizerView: draws the waveform of a playing audio session (android.media.audiofx.Visualizer).
package tv.danmaku.ijk.media.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.View;

public class VisualizerView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Visualizer mVisualizer;
    private byte[] mBytes;

    public VisualizerView(Context context) {
        this(context, null);
    }

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setVisualizeColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    /** Starts capturing the waveform of the given audio session; a session that cannot be captured draws nothing. */
    public void config(int audioSessionId) {
        release();
        try {
            mVisualizer = new Visualizer(audioSessionId);
            mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
                    mBytes = waveform;
                    invalidate();
                }

                @Override
                public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
                }
            }, Visualizer.getMaxCaptureRate() / 2, true, false);
            mVisualizer.setEnabled(true);
        } catch (RuntimeException e) {
            mVisualizer = null;
        }
    }

    public void release() {
        if (mVisualizer != null) {
            mVisualizer.setEnabled(false);
            mVisualizer.release();
            mVisualizer = null;
        }
        mBytes = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        byte[] bytes = mBytes;
        if (bytes == null || bytes.length < 2) {
            return;
        }
        float w = getWidth();
        float h = getHeight();
        for (int i = 0; i < bytes.length - 1; i++) {
            float x1 = w * i / (bytes.length - 1);
            float x2 = w * (i + 1) / (bytes.length - 1);
            float y1 = h / 2 + ((byte) (bytes[i] + 128)) * (h / 2) / 128;
            float y2 = h / 2 + ((byte) (bytes[i + 1] + 128)) * (h / 2) / 128;
            canvas.drawLine(x1, y1, x2, y2, mPaint);
        }
    }
}
