/*
 * Opens a restaurant event through EventTimelineActivity and checks the page it shows. One test,
 * in a fixed window size, checks that the header's map and photo fill the list's width with a
 * comment row beneath them. The other rebuilds the activity and checks that the restored fragment
 * still holds the same event.
 */
package com.garmeren.module.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garmeren.android.R;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.model.Event;
import com.garmeren.module.MiniAppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;


public class RestaurantPageTest extends MiniAppTestBase {

    /** Ann's restaurant with its photo and place, opened by Bob after he commented on it, as the comment button sends it. */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void mapAndPhotoAreAsWideAsThePageWithTheCommentUnderThem() throws Exception {
        // The event's coordinates and cover URL are what the header's map and photo are built
        // from.
        Event restaurant = addEvent("Chez Ann", "rank", 1039, "type", 1, "originalid", 1, "lat", 48.85, "log", 2.35, "coverurl", "http://localhost/room.jpg");
        signUp("bob@example.com", "secret");
        // The comment is posted as Bob, so the list has a second row after the header.
        comment(restaurant.ID, restaurant.ID, 2, "Great soup");

        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        EventTimelineActivity.goActivity(home, restaurant.ID);
        EventTimelineActivity page = open(next(home));
        RecyclerView[] list = new RecyclerView[1];
        // A one-element array lets the lambda keep the list it finds; the wait ends when the list
        // exists and has the header plus at least one more row.
        waitUntil(() -> (list[0] = page.findViewById(R.id.list_view)) != null && list[0].getChildCount() > 1);
        View head = list[0].getLayoutManager().findViewByPosition(0);
        Rect map = new Rect(), photo = new Rect(), comment = new Rect();
        // Position 0 is the header; its map container and photo pager must each have a visible
        // part.
        assertTrue(head.findViewById(R.id.item_map_container).getGlobalVisibleRect(map) && head.findViewById(R.id.top_view_pager).getGlobalVisibleRect(photo));
        assertTrue(list[0].getLayoutManager().findViewByPosition(1).getGlobalVisibleRect(comment));
        // The comment row's top at or below the photo's bottom places the comment under them.
        assertTrue(map.width() == list[0].getWidth() && map.height() > 0 && photo.width() == list[0].getWidth() && photo.height() > 0 && comment.top >= photo.bottom);
    }

    @Test
    public void thePageOutlivesATurnOfThePhone() throws Exception {
        Event restaurant = addEvent("Chez Ann", "rank", 1039, "type", 1, "originalid", 1);
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        EventTimelineActivity.goActivity(home, restaurant.ID);
        ActivityController<EventTimelineActivity> page = Robolectric.buildActivity(EventTimelineActivity.class, next(home)).setup();
        try {
            // The test waits until the activity has put a RestaurantPlaceItemFragment in its
            // timeline container, so that the rebuild happens after the page exists.
            waitUntil(() -> page.get().getSupportFragmentManager().findFragmentById(R.id.event_timeline_view) instanceof RestaurantPlaceItemFragment);
            // the system rebuilds the screen, e.g. when the phone turns
            page.recreate();
            Fragment restored = page.get().getSupportFragmentManager().findFragmentById(R.id.event_timeline_view);
            // The fragment found after recreate must still be a RestaurantPlaceItemFragment
            // holding the same event's ID; a failed cast or a different ID fails the test.
            assertEquals(restaurant.ID, ((RestaurantPlaceItemFragment) restored).mEvent.ID);
        } finally {
            page.pause().stop().destroy();
        }
    }
}
