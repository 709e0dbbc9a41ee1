/*
 * Checks that a group message written by another member reaches the signed-in device as a
 * notification. It runs once through the default socket and once through the one chosen by region.
 * Both tests share one flow: launch, sign up the sender, sign in the receiver, set the profile
 * region and relaunch. Then they wait until the push server sees the device, create a chain group
 * with both accounts, send a text into it, and wait for the notification keyed by the sender's id.
 */
package com.garmeren.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.module.aws.AwsWebsocket;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The push websocket started once signed in: a message another member sends in a chain group reaches this user's device. */
@RunWith(RobolectricTestRunner.class)
public class PushWebsocketTest {
    private StartHost.StandIns standIns;

    @Before
    public void setUp() throws Exception {
        ActiveAndroid.dispose();
        ActiveAndroid.initialize(RuntimeEnvironment.getApplication());
        standIns = new StartHost.StandIns();
        // AwsWebsocket lives once per process; a test run holds many app starts in one process
        Field instance = AwsWebsocket.class.getDeclaredField("awsWebsocket");
        // setAccessible lets the private field be cleared, and set with a null target writes the
        // static field, so the next app start builds a new socket.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        standIns.close();
        ActiveAndroid.dispose();
    }

    @Test
    public void groupMessageIsPushedThroughAwsWebsocket() throws Exception {
        // Region 0 lies outside 21 to 39.
        groupMessageIsPushedToTheOtherMember(0);
    }

    /** Regions 21 to 39 take the Aliyun socket, which registers the device with a request frame. */
    @Test
    public void groupMessageIsPushedThroughAliyunWebsocket() throws Exception {
        groupMessageIsPushedToTheOtherMember(30);
    }

    private void groupMessageIsPushedToTheOtherMember(int region) throws Exception {
        StartHost.launch(); // the login screen, the config loaded
        OtherUser sender = OtherUser.signUp("Bob");
        long me = OtherUser.signIn("Ann").user.ID;
        // Set before the relaunch, so the socket is chosen with this region.
        AppConfiguration.get().profileRegion = region;
        StartHost.launch();
        // until the device's socket is open: a plain-text frame, which the app drops
        String udid = AppConfiguration.get().UDID;
        // push returns how many devices matched; 0 means the device with this UDID is not
        // connected yet, so it is retried every 100 ms for up to 10 s.
        for (long end = System.currentTimeMillis() + 10000; standIns.push.push(device -> udid.equals(device.get("udid")), "hello") == 0
                && System.currentTimeMillis() < end; )
            StartHost.idle(100);

        final String[] gk = new String[1];
        // The members are the two account ids joined by a comma, for example "12,34"; the id the
        // callback returns is the group key needed to write in the group.
        ChainUtil.createGroup("chat", "Friends", String.valueOf(me), null, false, me + "," + sender.user.ID, 0, 0, false, 0, 0, "", "",
                new IDCallback() {
                    @Override
                    public void callback(boolean success, String id, String info) {
                        gk[0] = id;
                    }
                });
        // gk[0] stays null until the callback runs.
        for (long end = System.currentTimeMillis() + 10000; gk[0] == null && System.currentTimeMillis() < end; )
            StartHost.idle(100);
        // Bob's device writes in the group, as ChainGroupChatRoomFragment sends a text
        EosHotNewsBean text = new EosHotNewsBean();
        text.setAccount_id(sender.user.ID);
        // The time is in seconds, not milliseconds: 12345 ms gives 12.
        text.setCreate_time(System.currentTimeMillis() / 1000);
        text.setDescription("see you at eight");
        // The outcome is not awaited here; the notification check below is what shows delivery.
        ChainUtil.sendGroupChatComment("chat", String.valueOf(sender.user.ID), gk[0], -1, new Gson().toJson(text), null, new IDCallback());

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's id is the sender's account id as an int, so the test waits for that
        // id.
        for (long end = System.currentTimeMillis() + 10000; shadowOf(notifications).getNotification(sender.user.ID.intValue()) == null
                && System.currentTimeMillis() < end; )
            StartHost.idle(100);
        Notification pushed = shadowOf(notifications).getNotification(sender.user.ID.intValue());
        assertNotNull("the pushed message's notification", pushed);
        // String.valueOf turns a missing EXTRA_TEXT into "null", which fails the check.
        assertTrue(String.valueOf(pushed.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("see you at eight"));
    }
}
