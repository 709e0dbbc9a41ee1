/*
 * Creates a menu event with two items linked through originalid, plus a restaurant whose
 * transferinfo names the menu and a category title. It opens the restaurant's
 * EventTimelineActivity, checks the title and the second row's text, and checks that clicking the
 * row starts a screen for that item's id.
 */
package com.garmeren.module;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.model.Event;

import org.junit.Test;
import org.robolectric.Robolectric;

public class KMenuTest extends MiniAppTestBase {

    @Test
    public void aChannelsKMenuListsItsCategoryAndOpensOne() throws Exception {
        Event menu = addEvent("Menu");
        Event pizza = addEvent("Pizza", "originalid", menu.ID);
        addEvent("Pasta", "originalid", menu.ID);
        // #kMenu carries the menu event's id, and #kMenuTitle carries the label expected in
        // category_tag_view.
        Event restaurant = addEvent("Restaurant", "transferinfo", "#kMenu=" + menu.ID + " #kMenuTitle=Dishes");
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        EventTimelineActivity.goActivity(home, restaurant.ID);
        // next(home) is the intent goActivity started, and open builds the timeline screen from
        // it.
        EventTimelineActivity page = open(next(home));
        RecyclerView[] items = new RecyclerView[1];
        // The lambda stores the list as it checks. Rows only appear once laidOut has measured the
        // screen, so the layout is redone on every poll.
        waitUntil(() -> (items[0] = laidOut(page).findViewById(R.id.line_view)) != null && items[0].getChildCount() == 2);
        assertEquals("Dishes", ((TextView) page.findViewById(R.id.category_tag_view)).getText().toString());
        TextView second = items[0].getChildAt(1).findViewById(R.id.text_view);
        assertEquals("Pizza", second.getText().toString());

        second.performClick();
        // The id extra of the next started screen must be Pizza's id. A missing extra reads as 0
        // and fails.
        assertEquals(pizza.ID.longValue(), next(page).getLongExtra("id", 0));
    }
}
