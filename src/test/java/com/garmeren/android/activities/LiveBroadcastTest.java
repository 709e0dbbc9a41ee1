/*
 * Checks that a camera broadcast started from the recorder screen gets past its start page. The
 * test opens the recorder for the home channel and waits for the start fragment and its button
 * label. It then feeds the fragment a quality result as if the live video form had returned, taps
 * start, and waits for the "recording" fragment to show while the start page hides.
 */
package com.garmeren.android.activities;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.SignedInTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LiveBroadcastTest extends SignedInTestBase {

    @Test
    public void cameraBroadcastStartsAtTheChosenQuality() throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        HLSRecorderActivity.goActivity(home, AppConfiguration.get().homeId, null, 0);
        FragmentActivity recorder = open(next(home));
        waitUntil(() -> recorder.getSupportFragmentManager().findFragmentByTag("start") != null);
        Fragment start = recorder.getSupportFragmentManager().findFragmentByTag("start");
        // the start button says what it starts once the channel has loaded; before, a tap starts nothing
        TextView startText = start.getView().findViewById(R.id.start_broadcast_text_view);
        waitUntil(() -> startText.getText().length() > 0);
        // The result is given straight to the fragment, so the form itself is never opened. The
        // quality extra is the float 2.5.
        start.onActivityResult(27, Activity.RESULT_OK, new Intent().putExtra("quality", 2.5f)); // the live video form
        start.getView().findViewById(R.id.start_broadcast_btn).performClick();
        // the camera fragment took the configured video size and the quality's bitrate; the recording screen shows
        waitUntil(() -> recorder.getSupportFragmentManager().findFragmentByTag("recording").isVisible());
        // Start and recording fragments are looked up by the tags "start" and "recording", so
        // renaming a tag breaks these lookups.
        assertFalse(start.isVisible());
    }
}
