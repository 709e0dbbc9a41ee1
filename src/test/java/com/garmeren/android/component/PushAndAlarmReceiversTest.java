/*
 * Exercises two ways a notification is raised. The quiz reminder is set up by clicking through a
 * quiz countdown and the reminder screen, so a real alarm is scheduled and then fired. Push
 * payloads are handed straight to the push intent service. Each test reads the posted
 * notifications from the shadow notification manager and checks the intent each one opens. The
 * push tests set the shared GID, and it is reset after every test so it does not leak into the
 * next one.
 */
package com.garmeren.android.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.model.Event;
import com.garmeren.android.plugin.getui.GetuiIntentService;
import com.garmeren.module.zorro.fragment.CountdownFragment;
import com.igexin.sdk.message.GTTransmitMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

/** The quiz alarm and a push payload reach their receivers through the manifest and notify. */
@RunWith(RobolectricTestRunner.class)
public class PushAndAlarmReceiversTest {
    /**
     * JUnit makes a new instance for each test, so these fields give each test the application and
     * notification manager of its own Robolectric environment.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void forgetSignIn() {
        // The configuration object is shared across tests, and the push tests set GID to 1, so it
        // is cleared after each test.
        AppConfiguration.get().GID = null;
    }

    @Test
    public void quizReminderAlarmNotifiesAndOpensMainOnTheQuiz() throws Exception {
        // "Remind me" on a quiz's countdown, as QuizContainerFragment shows it (a quiz each hour at :30): tick 00:30 and confirm
        Event quizEvent = new Event();
        // Id 77 comes back at the end as the channelId extra of the notification's intent.
        quizEvent.ID = 77L;
        quizEvent.TransferInfo = "#show=30";
        FragmentActivity quiz = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so its view can be read on the next line.
        quiz.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, CountdownFragment.newInstance(quiz, quizEvent, 0, null)).commitNow();
        ViewGroup countdown = (ViewGroup) quiz.getSupportFragmentManager().getFragments().get(0).getView();
        // The countdown's last child is clicked; the activity it starts is taken from the quiz's
        // shadow and built as a ContainerActivity.
        countdown.getChildAt(countdown.getChildCount() - 1).performClick();
        ActivityController<ContainerActivity> controller = Robolectric.buildActivity(ContainerActivity.class, shadowOf(quiz).getNextStartedActivity()).setup();
        ContainerActivity remind = controller.get();
        RecyclerView times = remind.findViewById(R.id.alamr_listView);
        // Nothing draws the list in a test, so it is measured and laid out by hand at 480×800;
        // without a layout it has no child to click.
        times.measure(0, 0);
        times.layout(0, 0, 480, 800);
        // The first time in the list is picked and Done confirms it. Pausing, stopping and
        // destroying the activity then runs its lifecycle to the end before the alarm is read.
        times.getChildAt(0).performClick();
        shadowOf(remind).clickMenuItem(R.id.action_done);
        controller.pause().stop().destroy();

        // the alarm is set a minute before the next 00:30, and goes off
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Calendar quizTime = Calendar.getInstance();
        quizTime.set(Calendar.HOUR_OF_DAY, 0);
        quizTime.set(Calendar.MINUTE, 29);
        quizTime.set(Calendar.SECOND, 0);
        quizTime.set(Calendar.MILLISECOND, 0);
        // Expected trigger is 00:29:00.000 local time today, or tomorrow if that moment has
        // already passed. For example, at 14:00 the alarm must be set for tomorrow at 00:29.
        if (quizTime.getTimeInMillis() <= System.currentTimeMillis())
            quizTime.add(Calendar.DAY_OF_MONTH, 1);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(quizTime.getTimeInMillis(), alarm.triggerAtTime);
        // Firing the pending intent delivers it to the receiver registered in the manifest, and
        // idling runs the work it posts so the notification exists before it is read.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        // The quiz notification is looked up by id 1024 and must open MainActivity with the quiz
        // id as channelId.
        Notification shown = shadowOf(notifications).getNotification(1024);
        assertNotNull("no quiz notification", shown);
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(77L, opens.getLongExtra("channelId", 0));
    }

    @Test
    public void pushPayloadFromTheServiceNotifiesWithItsMessage() {
        // GID is set here, the sign-in state that forgetSignIn clears after the test.
        AppConfiguration.get().GID = 1;
        GTTransmitMessage message = new GTTransmitMessage();
        // The payload is JSON with ity, eid, iid and an aps block; the assertions expect the alert
        // as the notification text and iid 9 as the itemId extra.
        message.setPayload("{\"ity\":1,\"eid\":5,\"iid\":9,\"aps\":{\"alert\":\"New post in Picnic\",\"sound\":\"default\"}}".getBytes());
        // The service is created through Robolectric and its message callback is called directly,
        // with no push delivery involved.
        Robolectric.buildService(GetuiIntentService.class).create().get().onReceiveMessageData(app, message);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, shadowOf(notifications).size());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("New post in Picnic", shadowOf(shown).getContentText().toString());
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(9L, opens.getLongExtra("itemId", 0));
    }

    @Test
    public void twoPushesStayAsTwoNotificationsEachOpeningItsOwnItem() {
        AppConfiguration.get().GID = 1;
        GetuiIntentService service = Robolectric.buildService(GetuiIntentService.class).create().get();
        // Two payloads that differ in iid and alert, each delivered and idled in turn.
        for (String push : new String[]{"{\"ity\":1,\"eid\":5,\"iid\":9,\"aps\":{\"alert\":\"New post in Picnic\"}}",
                "{\"ity\":1,\"eid\":5,\"iid\":10,\"aps\":{\"alert\":\"New post in Hiking\"}}"}) {
            GTTransmitMessage message = new GTTransmitMessage();
            message.setPayload(push.getBytes());
            service.onReceiveMessageData(app, message);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Both notifications must remain, so the second push did not replace the first.
        assertEquals(2, shadowOf(notifications).size());
        for (Notification shown : shadowOf(notifications).getAllNotifications()) {
            // Each notification is matched to its item by its text: one ending in Picnic must open
            // item 9, any other must open item 10.
            long item = shadowOf(shown).getContentText().toString().endsWith("Picnic") ? 9L : 10L;
            assertEquals(item, shadowOf(shown.contentIntent).getSavedIntent().getLongExtra("itemId", 0));
        }
    }
}
