/*
 * Opens a room's favorites list through ContentListActivity and checks its rows, using posts made
 * by the base class. For one tap only, the test class subscribes itself to the event bus and
 * collects SelectItemEvent items into picked, so the tapped post can be compared with the saved
 * one. The second test drives the list adapter directly, binding one holder to two different posts
 * in turn.
 */
package com.garmeren.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garmeren.android.EventBus;
import com.garmeren.android.PostsTestBase;
import com.garmeren.android.R;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.model.Chat;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class ContentListTest extends PostsTestBase {
    /**
     * Filled by whenPicked only while this test is registered on the bus; read after the tap.
     */
    private final List<Chat> picked = new ArrayList<>();

    @Subscribe
    public void whenPicked(SelectItemEvent event) {
        picked.add(event.item);
    }

    @Test
    public void favoritesListShowsTheSavedPostsAndHandsBackTheTappedOne() throws Exception {
        // a post saved to the favorites, as a post's page saves it
        Chat saved = post(138529L, "title", "Sunset", "type", "11", "referenceid", "5");
        Activity room = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // the room's favorites button
        ContentListActivity.goActivity(room, null, 138529L, null, ":@", true);
        FragmentActivity favorites = open(next(room));
        RecyclerView list = favorites.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView().findViewById(R.id.list_view);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        assertTrue(texts(item(list, 0)).contains("Sunset"));

        // Registered only around the tap and unregistered in finally, so the bus keeps no
        // reference to this test afterwards.
        EventBus.getBus().register(this);
        try {
            item(list, 0).performClick();
        } finally {
            EventBus.getBus().unregister(this);
        }
        assertEquals(saved.ID, picked.get(0).ID);
        // Picking a row hands back its post and closes the favorites screen.
        assertTrue(favorites.isFinishing());
    }

    @Test
    public void aRowReboundFromAFilePostShowsItsActionsAgain() throws Exception {
        // a file post and a plain post in the favorites
        post(138529L, "title", "Notes", "extrainfo", "#file=notes.pdf");
        post(138529L, "title", "Sunset");
        Activity room = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ContentListActivity.goActivity(room, null, 138529L, null, ":@", true);
        FragmentActivity favorites = open(next(room));
        RecyclerView list = favorites.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView().findViewById(R.id.list_view);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        RecyclerView.Adapter<RecyclerView.ViewHolder> rows = list.getAdapter();
        // The two posts may be listed in either order. file is the index of the Notes row and 1 -
        // file is the other row, for example 0 and 1.
        int file = texts(item(list, 0)).contains("Notes") ? 0 : 1;
        // one row's holder bound to the file post, then reused for the plain post as the list scrolls
        RecyclerView.ViewHolder row = rows.createViewHolder(list, rows.getItemViewType(file));
        rows.bindViewHolder(row, file);
        // The row bound to the file post hides its action layout.
        assertEquals(View.GONE, row.itemView.findViewById(R.id.action_layout).getVisibility());
        rows.bindViewHolder(row, 1 - file);
        assertTrue(texts(row.itemView).contains("Sunset"));
        // Rebinding the same holder to the plain post must show the action layout again, not keep
        // the GONE left by the file post.
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.action_layout).getVisibility());
    }
}
