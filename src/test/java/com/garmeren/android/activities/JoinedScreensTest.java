/*
 * Checks screens that reach into the app's own views rather than standalone forms, each against a
 * signed-up user on the test server. The flows covered are a map pin opening the geo channel and
 * its drop-gift form, a notification intent handed back to a running main screen, and the settings
 * menu opening the Stripe linking screen. Where a test sets a field on the shared AppConfiguration
 * singleton, it clears that field in a finally block so later tests do not see it. idleUntil is
 * the one wait used here, and each built activity controller is torn down at the end.
 */
package com.garmeren.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.fragments.BindStripeAccountFragment;
import com.garmeren.android.httpproxy.ServerTestBase;
import com.garmeren.android.model.Event;
import com.garmeren.android.widget.maintab.MainTabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Screens whose start methods join the app's own views. */
public class JoinedScreensTest extends ServerTestBase {

    /**
     * Waits up to 10 seconds of wall time for done. Each round advances the main looper's clock by
     * 50 ms and then sleeps 20 ms so background threads can post their results. The condition is
     * checked before the first round, so a condition that is already true costs no idling.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // The condition is checked once more after the loop, so a timeout fails with a message
        // instead of returning quietly.
        assertTrue("not within 10 s", done.getAsBoolean());
    }

    @Test
    public void giftIsDroppedWhereTheGeoChannelWasOpened() throws Exception {
        signUp("ann@example.com", "secret12");
        Event geo = addEvent("Gifts nearby");
        // The channel is marked as the geo channel for this test only; the finally block clears
        // it.
        AppConfiguration.get().geoId = geo.ID;
        try {
            // a map pin's "drop gift" opens the geo channel at the pin
            Activity map = Robolectric.buildActivity(Activity.class).setup().get();
            // The coordinates 31.25 and 121.5 must show up later in the gift form as
            // "31.25,121.5".
            EventTimelineActivity.goActivity(map, geo.ID, 31.25, 121.5);
            ActivityController<EventTimelineActivity> controller = Robolectric.buildActivity(EventTimelineActivity.class, shadowOf(map).getNextStartedActivity()).setup();
            EventTimelineActivity channel = controller.get();
            View add = channel.findViewById(R.id.add_content_float_btn);
            idleUntil(() -> add.getVisibility() == View.VISIBLE);
            // the channel's pages load behind it and keep the button
            for (int i = 0; i < 20; i++, Thread.sleep(20))
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            assertEquals(View.VISIBLE, add.getVisibility());
            add.performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            Intent gift = shadowOf(channel).getNextStartedActivity();
            assertEquals(DropGiftActivity.class.getName(), gift.getComponent().getClassName());
            DropGiftActivity form = Robolectric.buildActivity(DropGiftActivity.class, gift).setup().get();
            assertEquals("31.25,121.5", ((TextView) form.findViewById(R.id.location_edit_view)).getText().toString());
            controller.pause().stop().destroy();
        } finally {
            AppConfiguration.get().geoId = null;
        }
    }

    @Test
    public void channelHandedToTheMainScreenShowsItsTab() throws Exception {
        signUp("bob@example.com", "secret12");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        MainTabLayout tabs = main.findViewById(R.id.main_tab_layout);
        idleUntil(() -> tabs.getChildCount() > 0);

        // as a notification hands a channel back to the running main screen
        controller.newIntent(new Intent(main, MainActivity.class).putExtra("channelId", AppConfiguration.get().activityId)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        shadowOf(Looper.getMainLooper()).idle();

        // home, discover, activity: the add button between them is no channel tab
        assertEquals(2, tabs.getCurrentTab());
        // The main screen must handle the channel itself rather than start another activity for
        // it.
        assertNull("no separate channel screen", shadowOf(main).getNextStartedActivity());
        controller.pause().stop().destroy();
    }

    @Test
    public void moreMenuLinksAStripeAccount() throws Exception {
        signUp("cy@example.com", "secret12");
        // A placeholder publish key is set for this test and cleared in finally.
        AppConfiguration.get().stripePublishKey = "pk_test_local";
        try {
            Activity profile = Robolectric.buildActivity(Activity.class).setup().get();
            // the profile's settings button
            ContainerActivity.go(profile, ContainerActivity.FRAGMENT_MORE);
            ActivityController<ContainerActivity> moreController = Robolectric.buildActivity(ContainerActivity.class, shadowOf(profile).getNextStartedActivity()).setup();
            ContainerActivity more = moreController.get();
            RecyclerView menu = more.findViewById(R.id.menu_view);
            idleUntil(() -> menu.getAdapter() != null);
            menu.measure(0, 0);
            // Without measure and layout a RecyclerView creates no child rows, so the search below
            // would find nothing. 480 by 4000 pixels is tall enough for the rows to be created.
            menu.layout(0, 0, 480, 4000);
            String link = more.getString(R.string.bind_stripe_account);
            View row = null;
            for (int i = 0; i < menu.getChildCount() && row == null; i++) {
                TextView text = menu.getChildAt(i).findViewById(R.id.text_view);
                if (text != null && link.contentEquals(text.getText()))
                    row = menu.getChildAt(i);
            }
            // If no row shows the bind text, row is still null here and the click throws.
            row.performClick();

            ActivityController<ContainerActivity> stripe = Robolectric.buildActivity(ContainerActivity.class, shadowOf(more).getNextStartedActivity()).setup();
            // The started intent must build a ContainerActivity whose fragment container holds the
            // Stripe binding fragment.
            assertTrue(stripe.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof BindStripeAccountFragment);
            stripe.pause().stop().destroy();
            moreController.pause().stop().destroy();
        } finally {
            AppConfiguration.get().stripePublishKey = null;
        }
    }
}
