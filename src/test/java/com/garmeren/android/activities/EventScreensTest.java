/*
 * Exercises an event's timeline screen, with events and posts made by the base class. It covers
 * what the timeline lists, its right button, a channel's special row, and the option menu's edit,
 * delete, forward and briefcase entries. Every test opens the timeline through openTimeline, which
 * waits until the screen can be used. Menu entries are chosen by position with pick, and target
 * events by title with pickEvent. Outcomes are checked on the server through readEvent and
 * chatsIn, not only on screen.
 */
package com.garmeren.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.PostsTestBase;
import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** An event's timeline, a special in a channel's list, and what the event's option menu does: edit, delete, forward. */
public class EventScreensTest extends PostsTestBase {

    /**
     * Hosts the timeline in a bare FragmentActivity and returns it only once the option menu
     * button exists and the list has an adapter.
     */
    private Activity openTimeline(Event event) throws Exception {
        Activity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        EventTimelineActivity.goActivity(host, event.ID);
        Activity timeline = open(next(host));
        // the list gets its adapter once the event has loaded, which the option menu needs
        waitUntil(() -> timeline.findViewById(R.id.option_menu_btn) != null && timeline.findViewById(R.id.list_view) != null
                && ((RecyclerView) timeline.findViewById(R.id.list_view)).getAdapter() != null);
        return timeline;
    }

    @Test
    public void timelineShowsTheEventAndItsPosts() throws Exception {
        Event picnic = event("title", "Picnic");
        post(picnic.ID, "title", "Sandwiches");
        post(picnic.ID, "title", "Lemonade");
        Activity timeline = openTimeline(picnic);
        RecyclerView list = timeline.findViewById(R.id.list_view);
        // Three rows for two posts; the newer post, Lemonade, comes first.
        waitUntil(() -> list.getAdapter().getItemCount() == 3);
        assertTrue(texts(timeline.findViewById(R.id.appbar)).contains("Picnic"));
        assertTrue(texts(item(list, 0)).contains("Lemonade"));
        assertTrue(texts(item(list, 1)).contains("Sandwiches"));
    }

    @Test
    public void rightButtonGivenUnderRtActionShowsItsAction() throws Exception {
        Activity timeline = openTimeline(event("title", "Front desk", "transferinfo", "#rtAction=qrScan://"));
        View right = timeline.findViewById(R.id.top_right_btn);
        // Waiting until the button is selected gives the event time to load before the button's
        // visibility and tag are read.
        waitUntil(right::isSelected);
        assertEquals(View.VISIBLE, right.getVisibility());
        // The action string after #rtAction= is kept as the button's tag.
        assertEquals("qrScan://", right.getTag());
    }

    @Test
    public void specialOfAChannelOpensItsDetailAndItsHostsProfile() throws Exception {
        Event channel = event("title", "Specials", "transferinfo", "#Style=33");
        // Signing up switches the current account, so host holds the new user's account id, which
        // the profile screen is expected to receive.
        signUp("bob@example.com", "secret");
        Long host = AppConfiguration.get().ACCOUNT_ID;
        // originalid ties this event to the channel so it appears as a row in the channel's list;
        // #HostID names the current profile.
        event("title", "Lake tour", "originalid", String.valueOf(channel.ID), "description", "Two hours on the water",
                "hostphotourl", "http://localhost/host.png", "transferinfo", "#t_lmenu #HostID=" + AppConfiguration.get().PROFILE_ID);
        Activity timeline = openTimeline(channel);
        RecyclerView list = timeline.findViewById(R.id.list_view);
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        View special = item(list, 0);
        assertTrue(texts(special).contains("Lake tour"));

        special.performClick();
        Activity detail = open(next(timeline));
        assertEquals(SpecialDetailActivity.class, detail.getClass());
        assertTrue(texts(detail.getWindow().getDecorView()).contains("Two hours on the water"));
        // The host's picture is the first child two layout levels below the detail's content root.
        ViewGroup content = (ViewGroup) ((ViewGroup) ((ViewGroup) detail.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        content.getChildAt(0).performClick(); // the host's picture
        Intent profile = next(detail);
        assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(host.longValue(), profile.getLongExtra("accountId", 0));
    }

    @Test
    public void editedEventKeepsItsNewTitleAndADeletedOneClosesItsTimeline() throws Exception {
        Event picnic = event("title", "Picnic");
        Activity timeline = openTimeline(picnic);
        timeline.findViewById(R.id.option_menu_btn).performClick();
        // Option menu entries are picked by position: 2 is forward, 3 is add into briefcase, 4 is
        // edit and 5 is delete.
        pick(4); // edit
        EditEventActivity edit = open(next(timeline));
        EditText title = edit.findViewById(R.id.title_edit_box);
        // The edit form loads the event asynchronously, so the test waits for the old title before
        // replacing it.
        waitUntil(() -> "Picnic".equals(title.getText().toString()));
        title.setText("Picnic at noon");
        done(edit);
        waitUntil(edit::isFinishing);
        // The saved title is read back from the event's DeviceName field.
        assertEquals("Picnic at noon", readEvent(picnic.ID).DeviceName);

        timeline.findViewById(R.id.option_menu_btn).performClick();
        pick(5); // delete
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(timeline::isFinishing);
        assertNull(readEvent(picnic.ID));
    }

    @Test
    public void forwardedEventIsPostedInThePickedChannel() throws Exception {
        Event picnic = event("title", "Picnic", "description", "By the lake");
        Event target = event("title", "Outings");
        Activity timeline = openTimeline(picnic);
        timeline.findViewById(R.id.option_menu_btn).performClick();
        pick(2); // forward
        pick(0); // to a channel
        pickEvent(timeline, next(timeline), "Outings");

        // The forward is posted in the background, so the target's chats are polled until it
        // appears.
        eventually(() -> !chatsIn(target.ID).isEmpty());
        Chat forwarded = chatsIn(target.ID).get(0);
        assertEquals("Picnic", forwarded.Title);
        assertEquals(picnic.ID, forwarded.ReferenceID);
    }

    @Test
    public void eventAddedToABriefcaseIsListedInIt() throws Exception {
        Event picnic = event("title", "Picnic");
        Event briefcase = event("title", "Outings");
        Activity timeline = openTimeline(picnic);
        timeline.findViewById(R.id.option_menu_btn).performClick();
        pick(3); // add into briefcase
        pickEvent(timeline, next(timeline), "Outings");
        // Lets the pending server calls finish before the briefcase is opened.
        awaitCalls();

        Activity opened = openTimeline(briefcase);
        RecyclerView list = opened.findViewById(R.id.list_view);
        waitUntil(() -> list.getAdapter().getItemCount() > 1);
        assertTrue(texts(item(list, 0)).contains("Picnic"));
    }
}
