/*
 * Checks that starting a call from a chat room sends an invite that the other party hears on the
 * room's IM channel. The other user joins the channel over its own chat connection, and the app
 * opens the room and joins too. RTCActivity.call then sends the invite, which the callee reads
 * back as a Chat parsed from JSON.
 */
package com.garmeren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.activeandroid.ActiveAndroid;
import com.garmeren.android.activities.RTCActivity;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Like;
import com.garmeren.android.service.IMService;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A call from a chat room: RTCActivity.call's invite goes through the room's IM channel to the callee. */
@RunWith(RobolectricTestRunner.class)
public class RTCCallInviteTest {
    private StartHost.StandIns standIns;
    private OtherUser callee;

    @Before
    public void setUp() throws Exception {
        ActiveAndroid.dispose();
        ActiveAndroid.initialize(RuntimeEnvironment.getApplication());
        standIns = new StartHost.StandIns();
    }

    @After
    public void tearDown() throws Exception {
        if (callee != null)
            callee.irc.dispose();
        standIns.close();
        ActiveAndroid.dispose();
    }

    @Test
    public void inviteReachesCallee() throws Exception {
        StartHost.launch(); // the login screen, the config loaded
        callee = OtherUser.signUp("Bob");
        // The callee signs up before signIn, so the proxy's session stays the caller's.
        callee.connect();
        long me = OtherUser.signIn("Ann").user.ID;
        Activity main = StartHost.launch();
        for (long end = System.currentTimeMillis() + 10000; !IMService.isConnected() && System.currentTimeMillis() < end; )
            StartHost.idle(100);

        // Ann's chat room with Bob, whose IM channel both join
        final Like[] room = new Like[1];
        final CountDownLatch made = new CountDownLatch(1);
        List<NameValue> values = NameValue.list();
        values.add(new NameValue("title", "Bob"));
        values.add(new NameValue("originalid", callee.user.ID));
        // Creates the room under the home id with the callee as originalid; the latch waits up to
        // 10 s for the Like that describes it.
        LikeProxy.getInstance().likeApi(AppConfiguration.get().homeId, null, values, new LikeCallback() {
            @Override
            public void callback(Like like) {
                room[0] = like;
                made.countDown();
            }
        });
        assertTrue(made.await(10, TimeUnit.SECONDS));
        // The lower id comes first, so both parties derive the same name: ids 34 and 12 give
        // "#12v34".
        String channel = "#" + Math.min(me, callee.user.ID) + "v" + Math.max(me, callee.user.ID);
        // Joined before the room opens, so the callee hears the app's join.
        callee.irc.joinChannel(channel);
        RoomActivity.goActivity(main, room[0].ID);
        Activity roomScreen = StartHost.next(main);
        // Waiting for the app's nick to join makes sure its IM side is in the channel before the
        // call.
        callee.hear("join:A" + me + "t");

        RTCActivity.call(roomScreen, null, room[0].FollowingID, 22, room[0].ID, callee.user.ID, me);
        // Moves on to the screen that call started.
        StartHost.next(roomScreen);
        // The first heard line holding "Type":22 is taken as the invite's JSON, matching the 22
        // passed to call.
        Chat invite = new Gson().fromJson(callee.hear("\"Type\":22"), Chat.class);
        assertEquals(1, invite.SubType.intValue());
        // ExtraInfo must name this user as the caller and the callee as the recipient.
        assertTrue(invite.ExtraInfo.contains("#rtcCaller=" + me) && invite.ExtraInfo.contains("#rtcRecipients=" + callee.user.ID));
    }
}
