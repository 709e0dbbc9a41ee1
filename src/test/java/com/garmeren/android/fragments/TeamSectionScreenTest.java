/*
 * Opens team events from the main screen and checks what EventTimelineActivity shows. A team added
 * on the server must show an IndexSliderBar. A team made with CreateTeamTask must list its
 * channels and filter them through its SearchView. Views are found by walking the window's decor
 * view: find returns the first view of a type in depth-first order, and texts collects every
 * TextView's text below a view the same way.
 */
package com.garmeren.android.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeren.android.LaunchedScreenTestBase;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Event;
import com.garmeren.android.httpproxy.ServerTestBase;
import com.garmeren.android.view.IndexSliderBar;
import com.garmeren.module.team.CreateTeamTask;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class TeamSectionScreenTest extends LaunchedScreenTestBase {

    @Test
    public void aTeamOpensAsASectionWithItsIndexBar() throws Exception {
        // The event is given startup 35 and isTeam is checked before the screen opens, so a
        // failure here points to the data rather than the screen.
        Event team = ServerTestBase.addEvent("Lakers", new NameValue("startup", 35));
        assertTrue(team.isTeam());

        ActivityHelper.goEvent(main, team);
        EventTimelineActivity screen = follow(main, EventTimelineActivity.class);
        // The test idles until an IndexSliderBar appears anywhere in the window's view tree.
        idleUntil("team section", () -> find(screen.getWindow().getDecorView(), IndexSliderBar.class) != null);
    }

    @Test
    public void aMadeTeamOpensAndItsSearchBoxFiltersItsChannels() throws Exception {
        AtomicReference<Event> team = new AtomicReference<>();
        new CreateTeamTask(main, "Rowers", team::set).start(); // as the team form makes it: "#itext=Search #itextLocalOnly"
        // The task hands the made team to team::set, and the rest of the test waits on that
        // reference being filled.
        idleUntil("the team", () -> team.get() != null);
        ServerTestBase.awaitCalls(); // its channels linked to it
        ActivityHelper.goEvent(main, team.get());
        EventTimelineActivity screen = follow(main, EventTimelineActivity.class);
        View root = screen.getWindow().getDecorView();
        // The list is searched again on each poll because it may not exist yet, and Groups must be
        // present before filtering so that its later absence comes from the search.
        idleUntil("the team's channels", () -> find(root, RecyclerView.class) != null && texts(laidOut(find(root, RecyclerView.class))).contains("Groups"));
        RecyclerView list = find(root, RecyclerView.class);
        // The SearchView sits inside the list, and submitting bots must leave Bots while dropping
        // Groups.
        find(list, SearchView.class).setQuery("bots", true);
        assertTrue(texts(laidOut(list)).contains("Bots"));
        assertFalse(texts(list).contains("Groups"));
    }

    /**
     * A view's own text comes before its children's texts, and for a view that is not a ViewGroup
     * the loop ends at once.
     */
    private static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        if (view instanceof TextView)
            found.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            found.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return found;
    }

    /**
     * A view that matches is returned itself, so a search started from a list of the wanted type
     * returns that list; null comes back when no view below matches.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
