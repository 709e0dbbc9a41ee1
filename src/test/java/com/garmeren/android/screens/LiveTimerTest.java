/*
 * Checks that a live broadcast's running time appears as hh:mm:ss on both the player and the
 * recorder, and that no thread of the app dies soon after. Before each test a default
 * uncaught-exception handler is installed that collects every throwable into crashes. After each
 * test the previous handler is restored. A crash on a background timer thread therefore fails the
 * test through assertTimerRuns instead of passing unseen.
 */
package com.garmeren.android.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.fragments.MainBroadcastUIFragment;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.Vector;

/** A live broadcast's running time, which the player's and the recorder's timer threads keep up to date. */
public class LiveTimerTest extends ScreenTestBase {
    /**
     * A Vector is used because the handler may add from several threads while the test thread
     * reads its size and contents.
     */
    private final List<Throwable> crashes = new Vector<>();
    private Thread.UncaughtExceptionHandler before;

    @Before
    public void catchCrashes() {
        before = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler catches throwables from threads that have no handler of their own;
        // the old handler is kept in before so it can be restored.
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
    }

    @After
    public void restoreCrashes() {
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    @Test
    public void playersRunningTimeShowsAndItsTimerLives() throws Exception {
        signUp("liv@example.com", "secret12");
        Event event = addEvent("Live");
        String stream = "http://localhost:" + server.getPort() + "/live/1.m3u8";
        // a stream of ten minutes, as Robolectric's media player plays it
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(600000, 0));
        // The posted pageurl must equal the URL registered with the shadow media player just
        // above, or the player has no media info for the stream.
        Chat live = post(event.ID, new NameValue("message", "On air"), new NameValue("pageurl", stream));
        HLSPlayerActivity player = opened(caller -> HLSPlayerActivity.play(caller, event.ID, live.ID, null, null, null));
        waitFor("the broadcast's screen", () -> player.getSupportFragmentManager().findFragmentByTag("uiFragment") instanceof MainBroadcastUIFragment);
        assertTimerRuns((MainBroadcastUIFragment) player.getSupportFragmentManager().findFragmentByTag("uiFragment"));
        player.finish(); // the viewer leaves, which ends the player's status thread (a closed screen alone leaves it polling)
    }

    @Test
    public void recordersRunningTimeShowsAndItsTimerLives() throws Exception {
        signUp("rec@example.com", "secret12");
        Event event = addEvent("Live");
        // the camera size the recorder opens with (the config asset's own is 640 by 480)
        AppConfiguration.get().videoSize = new int[]{640, 360};
        HLSRecorderActivity recorder = opened(caller -> HLSRecorderActivity.goActivity(caller, event.ID, null, 0));
        waitFor("the loaded channel", () -> ((TextView) recorder.findViewById(R.id.start_broadcast_text_view)).getText().length() > 0);
        recorder.findViewById(R.id.start_broadcast_btn).performClick();
        // The "recording" fragment is looked up right after the click, so the click itself must
        // add it; a null here would fail inside assertTimerRuns.
        assertTimerRuns((MainBroadcastUIFragment) recorder.getSupportFragmentManager().findFragmentByTag("recording"));
    }

    /** The time shows, and a second later no thread of the app has died. */
    private void assertTimerRuns(MainBroadcastUIFragment ui) throws InterruptedException {
        waitFor("the running time", () -> texts(ui.getView()).stream().anyMatch(text -> text.matches("\\d\\d:\\d\\d:\\d\\d")));
        // The sleep gives the timer threads time to tick past the first shown time, and the idle
        // then runs any work they posted to the main looper, so a crash in either place is
        // recorded before the count is checked.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("crashed: " + crashes, 0, crashes.size());
    }
}
