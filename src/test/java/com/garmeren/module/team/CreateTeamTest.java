/*
 * Creates a team through CreateTeamActivity and follows the result over the app's Otto bus and the
 * server. An empty name must be refused with a toast. A named team must finish the form, and the
 * team event posted on the bus must point, through transfer info, at three channel events named
 * Groups, Streams and Bots. event turns EventProxy's callback into a blocking read.
 */
package com.garmeren.module.team;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.module.MiniAppTestBase;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class CreateTeamTest extends MiniAppTestBase {
    /**
     * Written by whenTeamCreated when the bus delivers a CreateTeamEvent, and read after the form
     * finishes.
     */
    private Event created;

    /**
     * Otto calls this only while this instance is registered, which is just the window around the
     * second done click.
     */
    @Subscribe
    public void whenTeamCreated(CreateTeamEvent event) {
        created = event.team;
    }

    @Test
    public void aNamedTeamGetsItsChannels() throws Exception {
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CreateTeamActivity.createTeam(home);
        CreateTeamActivity form = open(next(home));
        shadowOf(form).clickMenuItem(R.id.action_done);
        assertEquals("Please enter team name.", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        ((EditText) form.findViewById(R.id.team_name_text_box)).setText("Rowers");
        // Registered only around the successful submit and unregistered in finally, so a failed
        // wait does not leave this instance subscribed.
        EventBus.getBus().register(this);
        try {
            shadowOf(form).clickMenuItem(R.id.action_done);
            waitUntil(form::isFinishing);
        } finally {
            EventBus.getBus().unregister(this);
        }
        // created is still null if no CreateTeamEvent arrived before the form finished, and this
        // line then throws a NullPointerException.
        Event team = event(created.ID);
        assertEquals("Rowers", team.DeviceName);
        // The channel IDs are kept as strings in transfer info, so each one is parsed to a Long
        // before it is read.
        assertEquals("Groups", event(Long.valueOf(team.getTransferInfo("TeamChatId"))).DeviceName);
        assertEquals("Streams", event(Long.valueOf(team.getTransferInfo("TeamStreamId"))).DeviceName);
        assertEquals("Bots", event(Long.valueOf(team.getTransferInfo("TeamBotId"))).DeviceName);
    }

    /**
     * getEvent answers through a callback, so the latch holds the test thread until it runs and
     * the reference carries the event out.
     */
    private static Event event(Long id) throws InterruptedException {
        AtomicReference<Event> got = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        EventProxy.getInstance().getEvent(id, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                got.set(event);
                done.countDown();
            }
        });
        await(done);
        return got.get();
    }
}
