/*
 * Exercises three ways a call leaves the screen and comes back, all through Robolectric shadows.
 * The invite call's close button must leave a floating window icon, and a tap on it must bring the
 * existing call screen forward. RTCActivity's user-leaving hook must float a window whose tap
 * reopens RTCActivity. ScreenRecordHelper, built on the application context without overlay
 * permission, must open the overlay settings screen. Each test takes the newest view from the
 * window manager's shadow and the next started Intent from the application's shadow, so the
 * assertions depend on the order in which views and intents were recorded.
 */
package com.garmeren.module.multirtc.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.garmeren.android.R;
import com.garmeren.android.activities.RTCActivity;
import com.garmeren.android.activities.helper.ScreenRecordHelper;
import com.garmeren.android.httpproxy.ServerTestBase;
import com.garmeren.android.model.Chat;
import com.garmeren.module.eos.activity.InviteCallRtcActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Starts from a service or the application context: the floating call icon and the recorder's overlay request. */
public class FloatingCallIconTest extends ServerTestBase {
    /**
     * A field rather than a local so endCall can destroy the invite call screen even when an
     * assertion fails midway.
     */
    private ActivityController<InviteCallRtcActivity> call;

    @After
    public void endCall() {
        // JUnit makes a fresh instance for each test, and only the first test assigns call, so
        // destroy would throw a NullPointerException in the others without this check.
        if (call != null)
            call.destroy();
    }

    @Test
    public void tappingTheIconBringsTheRunningTwoUserCallBack() throws Exception {
        long host = signUp("ann@example.com", "secret12").ID;
        // the call screen binds the icon's service as it opens
        Context app = RuntimeEnvironment.getApplication();
        // The service is created here and its binder is registered for its component name, so a
        // bindService from the call screen for that component is answered by this instance.
        GroupRoomPopWindowService service = Robolectric.buildService(GroupRoomPopWindowService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, GroupRoomPopWindowService.class), service.onBind(null));
        // A plain Activity serves as the launching context; its shadow records the Intent that
        // start fires.
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        InviteCallRtcActivity.start(chat, "room-7", true, 2, host, 3, "Bob");
        Intent opened = shadowOf(chat).getNextStartedActivity();
        // The recorded Intent drives setup, so the call screen gets the extras that start put into
        // it.
        call = Robolectric.buildActivity(InviteCallRtcActivity.class, opened).setup();
        // Runs work posted to the main looper during setup, the service connection among it,
        // before the close button is clicked.
        shadowOf(Looper.getMainLooper()).idle();

        // closing the call screen leaves the call running behind a floating icon
        ShadowSettings.setCanDrawOverlays(true);
        // Overlay permission was granted just above, so closing can add a window instead of asking
        // for permission.
        call.get().findViewById(R.id.iv_close).performClick();
        call.pause();
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE));
        // The icon is taken to be the most recently added window view; if closing added none,
        // get(-1) throws and the test fails here.
        ViewGroup icon = (ViewGroup) windows.getViews().get(windows.getViews().size() - 1);
        // The tap goes to the container's first child, so the test relies on the tap handler
        // sitting on that child.
        icon.getChildAt(0).performClick();

        // The start comes from the application, not an activity, and Android requires
        // FLAG_ACTIVITY_NEW_TASK for that, which the next assertion checks.
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(InviteCallRtcActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // REORDER_TO_FRONT moves an existing instance of the activity to the front of its task
        // instead of creating a new one.
        assertTrue("the running screen, not a new one", (back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        // Passes either when no windows remain or when the tapped icon alone was removed; other
        // windows may still be showing.
        assertTrue(windows.getViews().isEmpty() || !windows.getViews().contains(icon));
    }

    @Test
    public void tappingTheCallWindowReopensTheCall() throws Exception {
        long me = signUp("ann@example.com", "secret12").ID;
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        RTCActivity.call(chat, null, 7L, 22, 8L, 9L, me);
        ActivityController<RTCActivity> rtc = Robolectric.buildActivity(RTCActivity.class, shadowOf(chat).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // leaving the call screen floats the call's video
            rtc.userLeaving();
            ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf((WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
            // Here the click goes to the newest window view itself, not to a child as in the first
            // test.
            windows.getViews().get(windows.getViews().size() - 1).performClick();

            Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(RTCActivity.class.getName(), back.getComponent().getClassName());
            assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        } finally {
            // Destroyed in finally because rtc is a local that endCall never sees.
            rtc.destroy();
        }
    }

    @Test
    public void screenRecorderAsksForTheOverlayFromTheApplication() {
        // Overlay permission is withheld, so showFloat must take the path that asks for it.
        ShadowSettings.setCanDrawOverlays(false);
        ScreenRecordHelper helper = ScreenRecordHelper.getHelper(RuntimeEnvironment.getApplication(), new Chat(), true);
        helper.showFloat();
        helper.dismissFloat();

        // The intent is read from the application's shadow because the helper was given the
        // application context, not an activity.
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
    }
}
