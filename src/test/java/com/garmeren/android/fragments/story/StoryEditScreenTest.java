/*
 * Checks that the story edit screen's drawing area keeps its height when the window shrinks above
 * the keyboard. A small JPEG in the app's files directory gives StoryEditFragment a real picture
 * path. The fragment is added to a bare FragmentActivity and the main looper is drained. The draw
 * container's height is then recorded, the decor view is measured and laid out again at two thirds
 * of its height, and the two heights are compared.
 */
package com.garmeren.android.fragments.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.garmeren.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

/** The story edit screen, as the camera's shot opens it. */
@RunWith(RobolectricTestRunner.class)
public class StoryEditScreenTest {

    @Test
    public void theDrawingAreaKeepsItsSizeWhenTheKeyboardOpens() throws Exception {
        File shot = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shot.jpg");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            // A blank 48 by 64 bitmap saved as JPEG at quality 90 is enough to give the path a
            // real, decodable file.
            Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        try {
            host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, StoryEditFragment.newInstance(shot.getAbsolutePath())).commitNow();
            // Runs the work the fragment left on the main thread, so the draw container has been
            // laid out before its height is read.
            shadowOf(Looper.getMainLooper()).idle();
            View window = host.get().getWindow().getDecorView();
            View drawing = host.get().findViewById(R.id.draw_container);
            int height = drawing.getHeight();
            assertTrue(height > 0);
            // the keyboard opens over the lower third, and the window shrinks above it
            int shrunk = window.getHeight() * 2 / 3;
            // Exact specs force the smaller size: for example, a 1920-pixel window becomes 1280 by
            // integer math.
            window.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(shrunk, View.MeasureSpec.EXACTLY));
            window.layout(0, 0, window.getWidth(), shrunk);
            assertEquals(height, drawing.getHeight());
        } finally {
            host.pause().stop().destroy();
        }
    }
}
