/*
 * Checks the background message pull and the push bind against subscriptions on the server that
 * sns sets up. The first test subscribes the user to a group and pushes a group message through
 * SNS.Account. It then empties the running processes so the app looks away, builds AliveService,
 * then builds MessagePullService from the intent AliveService started, and waits for a
 * notification keyed by the sender's account ID. The second test leaves an old subscription on a
 * saved endpoint, creates groups and a bot, runs a bind, and expects only the user's own keywords
 * to remain. The After method clears the saved endpoint.
 */
package com.garmeren.android.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.SignedInTestBase;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.module.baidu.BaiduPushMessageReceiver;
import com.garmeren.module.sns.SNS;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;

/** While the app is away, the keep-alive service pulls what was pushed to the user and shows it. */
public class MessagePullServiceTest extends SignedInTestBase {

    @After
    public void noPushEndpoint() {
        AppConfiguration.get().endpoint = null;
    }

    @Test
    public void aGroupMessageShowsAsANotificationWhileTheAppIsAway() throws Exception {
        // the user is a member of group room 77, subscribed as a new group's members are
        sns("add", String.valueOf(AppConfiguration.get().ACCOUNT_ID), "group-77,voip-77");
        // Bob writes in the group: his app pushes the message to the group
        EosHotNewsBean message = new EosHotNewsBean();
        message.setType(1);
        // This account ID is also the ID that the notification is looked up by at the end.
        message.setAccount_id(4242);
        message.setTitle("Climbers");
        message.setDescription("See you at 6");
        message.setCreate_time(System.currentTimeMillis());
        new SNS.Account("4242", AppConfiguration.get().endpoint, AppConfiguration.get().awstopic, "4242", null)
                .pushToChatRoom(new Gson().toJson(message), "Bob: See you at 6", "77", true);
        awaitCalls(); // the push is on the server before the service's first pull

        // the app goes to the background; the keep-alive service that the sign-in screen starts runs the pull
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());
        // AliveService's start command starts MessagePullService, and the started helper finds
        // that intent in the application's queue.
        Robolectric.buildService(AliveService.class).create().startCommand(0, 1);
        ServiceController<MessagePullService> service = Robolectric.buildService(MessagePullService.class, started(MessagePullService.class)).create();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            waitUntil(() -> shadowOf(notifications).size() > 0);
        } finally {
            // The service is destroyed in finally, so it doesn't stay running into later tests
            // even when no notification appears.
            service.destroy();
        }
        Notification notification = shadowOf(notifications).getNotification(4242);
        // The notification's title and text come from the pushed message's title and description,
        // not from the push's alert text.
        assertEquals("Climbers", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("See you at 6", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aBindSubscribesTheDeviceToJustTheUsersKeywords() throws Exception {
        // the device's endpoint, saved at an earlier bind, is still subscribed to a group the user has left
        AppConfiguration.get().endpoint = "bound-device-" + AppConfiguration.get().ACCOUNT_ID;
        // The group-left keyword must be gone after the bind, which shows that the bind replaces
        // the device's subscriptions instead of adding to them.
        sns("add", AppConfiguration.get().endpoint, "group-left");
        // Bob's group and bot, which the user is not in, and Bob's group with the user as a member
        String me = String.valueOf(AppConfiguration.get().ACCOUNT_ID);
        // The first group and the bot don't name the user as a member, so their keywords must not
        // be subscribed.
        id(cb -> ChainUtil.createGroup("chat", "Climbers", "4242", null, true, "", 0, 0, false, 0, 0, "", "", cb));
        id(cb -> ChainUtil.createBot("bot", "4242", null, "Helper", 0, 0, "", "", 0, 0, cb));
        // Only this group lists the user as a member; its returned ID makes up the expected group
        // keyword.
        String friends = id(cb -> ChainUtil.createGroup("chat", "Friends", "4242", null, false, me, 0, 0, false, 0, 0, "", "", cb));
        // the push service binds the device
        new BaiduPushMessageReceiver().onBind(RuntimeEnvironment.getApplication(), 0, "app", "user-1", "channel-1", "request-1");
        // The bind works asynchronously; its log line under the BAIDU tag marks the registration
        // as done, and awaitCalls then lets its server calls finish.
        waitUntil(() -> ShadowLog.getLogsForTag("BAIDU").stream().anyMatch(log -> log.msg.equals("SNS Register done")));
        awaitCalls();
        // Exactly two subscriptions remain, in this order: the receiver keyword for the user's ID
        // and the group the user belongs to.
        assertEquals(List.of("receiver-" + me, "group-" + friends), subscriptions(AppConfiguration.get().endpoint));
    }

    private static Intent started(Class<?> service) {
        // Takes started-service intents from the queue until one names the given service; the
        // intents before it are used up, and if none matches, the test fails.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (intent.getComponent().getClassName().equals(service.getName()))
                return intent;
        throw new AssertionError(service.getSimpleName() + " was not started");
    }
}
