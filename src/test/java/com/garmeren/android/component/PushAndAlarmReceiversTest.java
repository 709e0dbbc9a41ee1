package com.garmeren.android.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.plugin.getui.GetuiIntentService;
import com.igexin.sdk.message.GTTransmitMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** The quiz alarm and a push payload reach their receivers through the manifest and notify. */
@RunWith(RobolectricTestRunner.class)
public class PushAndAlarmReceiversTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void forgetSignIn() {
        AppConfiguration.get().GID = null;
    }

    @Test
    public void quizReminderAlarmNotifiesAndOpensMainOnTheQuiz() throws Exception {
        // "Remind me" on a quiz: tick one time and confirm
        Activity quiz = Robolectric.buildActivity(Activity.class).setup().get();
        ContainerActivity.goSetAlamrFragment(quiz, ContainerActivity.FRAGMENT_SET_ALAMR, 77L, 0L, new String[]{"09:30", "10:30"});
        ActivityController<ContainerActivity> controller = Robolectric.buildActivity(ContainerActivity.class, shadowOf(quiz).getNextStartedActivity()).setup();
        ContainerActivity remind = controller.get();
        RecyclerView times = remind.findViewById(R.id.alamr_listView);
        times.measure(0, 0);
        times.layout(0, 0, 480, 800);
        times.getChildAt(0).performClick();
        shadowOf(remind).clickMenuItem(R.id.action_done);
        controller.pause().stop().destroy();

        // the alarm goes off
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Notification shown = shadowOf(notifications).getNotification(1024);
        assertNotNull("no quiz notification", shown);
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(77L, opens.getLongExtra("channelId", 0));
    }

    @Test
    public void pushPayloadFromTheServiceNotifiesWithItsMessage() {
        AppConfiguration.get().GID = 1;
        GTTransmitMessage message = new GTTransmitMessage();
        message.setPayload("{\"ity\":1,\"eid\":5,\"iid\":9,\"aps\":{\"alert\":\"New post in Picnic\",\"sound\":\"default\"}}".getBytes());
        Robolectric.buildService(GetuiIntentService.class).create().get().onReceiveMessageData(app, message);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, shadowOf(notifications).size());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("New post in Picnic", shadowOf(shown).getContentText().toString());
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(9L, opens.getLongExtra("itemId", 0));
    }
}
