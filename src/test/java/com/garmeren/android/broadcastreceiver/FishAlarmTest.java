/*
 * Checks the fishing section's fish feature from the launched main screen. A pond event is stocked
 * with fish posts, and a section event points at it through its transfer info. Opening the section
 * must schedule a repeating alarm. Firing that alarm's pending intent by hand must show a popup
 * window with fish images, and tapping the only fish of a pond must close the popup. Frame drawing
 * is paused before the alarm fires so the endless swim animation stops producing frames while the
 * test idles.
 */
package com.garmeren.android.broadcastreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.PopupWindow;

import com.garmeren.android.R;
import com.garmeren.android.LaunchedScreenTestBase;
import com.garmeren.android.activities.ContentListActivity;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.ServerTestBase;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A fishing section: opening it sets the repeating fish alarm, and each alarm lets fish of its pond swim over the screen. */
public class FishAlarmTest extends LaunchedScreenTestBase {

    @Test
    public void theSectionsAlarmLetsItsFishSwim() throws Exception {
        Event pond = ServerTestBase.addEvent("Pond");
        // Three fish are posted, one more than the ircMAx value of 2 in the section's transfer
        // info.
        for (int i = 0; i < 3; i++)
            fish(pond.ID, "Fish " + i);
        // The transfer info names the pond by id through #irc and carries ircInterval, ircMAx and
        // ircFloat, each as a #key=value pair.
        Event section = ServerTestBase.addEvent("Fishing", // a fishing section (81)
                new NameValue(EventProxy.TRANSFERINFO, "#irc=" + pond.ID + "#ircInterval=60#ircMAx=2#ircFloat=1"), new NameValue(EventProxy.STARTUP, 81));

        // goActivity is handed main as its starting context; the intent it starts is taken from
        // main's shadow and built into a real ContentListActivity run through setup.
        ContentListActivity.goActivity(main, "Fishing", section.ID, null, null);
        ContentListActivity list = Robolectric.buildActivity(ContentListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AlarmManager alarms = (AlarmManager) list.getSystemService(Context.ALARM_SERVICE);
        // The alarm is scheduled asynchronously once the section loads, so the test idles until
        // the shadow alarm manager reports one.
        idleUntil("fish alarm set", () -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // ircInterval=60 must give an interval of 60 × 1001 = 60060 ms, not a plain 60000.
        assertEquals(60 * 1001, alarm.getIntervalMs());

        // the fish swim without end: no frames are drawn from here on
        ShadowChoreographer.setPaused(true);
        // Sending the pending intent fires the alarm at once instead of waiting out the interval.
        alarm.operation.send();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The popup must both exist and be showing; the latest popup stays null until the fish
        // appear.
        idleUntil("fish swimming", () -> app.getLatestPopupWindow() != null && app.getLatestPopupWindow().isShowing());
        PopupWindow fishes = app.getLatestPopupWindow();
        assertTrue(fishes.getContentView().findViewById(R.id.fish_pop_image1).isShown());
    }

    @Test
    public void theOneFishOfAPondIsCaughtWithATap() throws Exception {
        Event pond = ServerTestBase.addEvent("Pond");
        fish(pond.ID, "Fish 0");
        Event section = ServerTestBase.addEvent("Fishing",
                new NameValue(EventProxy.TRANSFERINFO, "#irc=" + pond.ID + "#ircInterval=60#ircMAx=2#ircFloat=1"), new NameValue(EventProxy.STARTUP, 81));

        ContentListActivity.goActivity(main, "Fishing", section.ID, null, null);
        ContentListActivity list = Robolectric.buildActivity(ContentListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AlarmManager alarms = (AlarmManager) list.getSystemService(Context.ALARM_SERVICE);
        idleUntil("fish alarm set", () -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        // Drawing is paused before firing, as in the first test, so the swimming fish do not keep
        // frames coming while idleUntil runs.
        ShadowChoreographer.setPaused(true);
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        idleUntil("the one fish swimming", () -> app.getLatestPopupWindow() != null && app.getLatestPopupWindow().isShowing());
        PopupWindow fishes = app.getLatestPopupWindow();
        fishes.getContentView().findViewById(R.id.fish_pop_image1).performClick();
        assertFalse(fishes.isShowing());
    }

    /**
     * Posts one fish as a chat in the pond, with a title and an image URL on the local server. It
     * blocks until the server's callback arrives and fails the test if that takes more than 10
     * seconds.
     */
    private void fish(Long pond, String title) throws InterruptedException {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue(ChatProxy.TITLE, title));
        params.add(new NameValue(ChatProxy.FILEURL, "http://localhost:8089/fish.png"));
        CountDownLatch done = new CountDownLatch(1);
        ChatProxy.getInstance().chatApi(pond, null, params, new ChatCallback() {
            @Override
            public void callback(Chat chat) {
                // The returned chat is ignored; the callback only releases the latch.
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }
}
