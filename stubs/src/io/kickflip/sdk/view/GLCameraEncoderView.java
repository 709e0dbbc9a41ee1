// Stand-in for Kickflip's GLCameraEncoderView: the surface the broadcaster's camera preview is shown on.
package io.kickflip.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * A plain SurfaceView in this stub, while Kickflip's view is a GLSurfaceView subclass with its own
 * renderer.
 */
public class GLCameraEncoderView extends SurfaceView {
    public GLCameraEncoderView(Context context) {
        super(context);
    }

    public GLCameraEncoderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
