/*
 * Robolectric tests of the college card screen opened through EventTimelineActivity. Each test
 * adds events with addEvent and builds a bare FragmentActivity to launch from. It takes the intent
 * that activity started with next(home), then drives the screen that intent opens. The checks
 * cover the card's name row, the like button's pressed drawable together with the favourite kept
 * in CacheMap, a card that survives a recreate, and a pager page whose view is dropped and rebuilt
 * without repeating rows. The helpers walk from the activity to its TabFragment, to the
 * HomeCollegeFragment, to the list's adapter.
 */
package com.garmeren.module.cupid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Event;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.fragments.TabFragment;
import com.garmeren.module.MiniAppTestBase;
import com.garmeren.module.cupid.fragment.HomeCollegeFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class CollegeCardTest extends MiniAppTestBase {

    @Test
    public void aCollegeShowsItsCardAndIsLiked() throws Exception {
        // The event's fields follow its title as name/value pairs; it is the only event here, so
        // row 0 of the card list must be this college.
        Event college = addEvent("Hill College", "startup", 23, "address", "Boston");
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // goActivity only starts an intent on home; next(home) picks that intent up so the test
        // opens the screen itself.
        EventTimelineActivity.goActivity(home, college.ID);
        EventTimelineActivity page = open(next(home));
        // right_btn is waited for as the sign that the screen's content is inflated; the list
        // lookup below would find nothing before that.
        waitUntil(() -> page.findViewById(R.id.right_btn) != null);
        RecyclerView cards = page.findViewById(R.id.list_view);
        assertEquals("Hill College", ((TextView) row(cards, 0).findViewById(R.id.tv_name)).getText().toString());

        ImageView like = page.findViewById(R.id.right_btn);
        like.performClick();
        // getCreatedFromResId is recorded by Robolectric's drawable shadow, so this polls until
        // the like button shows like_college_pressed.
        waitUntil(() -> like.getDrawable() != null && shadowOf(like.getDrawable()).getCreatedFromResId() == R.mipmap.like_college_pressed);
        // The favourite is checked in the cache as well as on screen, so the tap has to reach
        // both.
        assertTrue(CacheMap.hasFavItemId(page, college.ID));
    }

    @Test
    public void aCollegeCardOutlivesATurnOfThePhone() throws Exception {
        Event college = addEvent("Hill College", "startup", 23, "address", "Boston");
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        EventTimelineActivity.goActivity(home, college.ID);
        // Built with a controller instead of open so the test can call recreate and tear the
        // activity down itself.
        ActivityController<EventTimelineActivity> page = Robolectric.buildActivity(EventTimelineActivity.class, next(home)).setup();
        try {
            waitUntil(() -> page.get().findViewById(R.id.right_btn) != null);
            // the system rebuilds the screen, e.g. when the phone turns
            page.recreate();
            // After recreate, page.get() is the rebuilt activity; views found before recreate
            // belong to the destroyed one.
            RecyclerView cards = page.get().findViewById(R.id.list_view);
            assertEquals("Hill College", ((TextView) row(cards, 0).findViewById(R.id.tv_name)).getText().toString());
        } finally {
            // Runs in finally so a failed assertion still destroys the activity.
            page.pause().stop().destroy();
        }
    }

    @Test
    public void aCollegeTabSwipedFarAwayAndBackListsEachCollegeOnce() throws Exception {
        // a channel whose menu (jMenu) lists the college cards among six other pages; the pager keeps five beside the shown one
        Event menu = addEvent("Menu", "fromid", AppConfiguration.get().homeId);
        // The channel reaches the menu through its transferinfo value; the menu gets seven
        // children, the Colleges page and six channels.
        Event channel = addEvent("Schools", "transferinfo", "#jMenu=" + menu.ID);
        Event colleges = addEvent("Colleges", "fromid", menu.ID, "startup", 23, "transferinfo", "#Style=70");
        addEvent("Hill College", "fromid", colleges.ID);
        for (int i = 1; i <= 6; i++)
            addEvent("Channel " + i, "fromid", menu.ID);
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ActivityHelper.goEvent(home, channel);
        EventTimelineActivity screen = open(next(home));
        waitUntil(() -> tab(screen) != null && tab(screen).getView() != null);
        ViewPager pages = tab(screen).getView().findViewById(R.id.container);
        // 7 pages: Colleges plus "Channel 1" to "Channel 6".
        waitUntil(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 7);
        int shown = 0;
        // The page order is the adapter's, so the index of "Colleges" is looked up by title rather
        // than assumed.
        while (!"Colleges".contentEquals(pages.getAdapter().getPageTitle(shown)))
            shown++;
        pages.setCurrentItem(shown, false);
        // The college page is looked up only once the screen is laid out and the page has a view,
        // since collegePage returns null before the pager adds it.
        waitUntil(() -> laidOut(screen) != null && collegePage(screen) != null && collegePage(screen).getView() != null);
        HomeCollegeFragment page = collegePage(screen);
        waitUntil(() -> cardCount(page) == 1);
        // Added only after the page showed one card, so the second card can appear only through a
        // rebuild of the page's list.
        addEvent("Lake College", "fromid", colleges.ID);

        // away to a page six further on, which drops the college page's view (the page itself is kept), and back
        pages.setCurrentItem(shown >= 6 ? shown - 6 : shown + 6, false);
        // With seven pages the jump goes to the far end, e.g. shown 0 goes to 6 and shown 6 goes
        // to 0. page is the same fragment held from before, so its null view proves its view was
        // destroyed while the fragment was kept.
        waitUntil(() -> laidOut(screen) != null && page.getView() == null);
        pages.setCurrentItem(shown, false);
        // Waits for at least two rows, so a list that lists a college twice still reaches the
        // exact check below.
        waitUntil(() -> laidOut(screen) != null && page.getView() != null && cardCount(page) >= 2);
        assertEquals(2, cardCount(page));
    }

    /**
     * Returns the first TabFragment attached directly to the activity, or null while none is added
     * yet.
     */
    private static TabFragment tab(FragmentActivity screen) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments())
            if (fragment instanceof TabFragment)
                return (TabFragment) fragment;
        return null;
    }

    /**
     * Searches the tab's child fragments, where the pager's pages live. It dereferences
     * tab(screen), so callers check the tab first.
     */
    private static HomeCollegeFragment collegePage(FragmentActivity screen) {
        for (Fragment page : tab(screen).getChildFragmentManager().getFragments())
            if (page instanceof HomeCollegeFragment)
                return (HomeCollegeFragment) page;
        return null;
    }

    /**
     * Counts adapter items rather than laid-out children, so off-screen rows count too; it needs
     * the page's view to be present.
     */
    private static int cardCount(HomeCollegeFragment page) {
        return ((RecyclerView) page.getView().findViewById(R.id.list_view)).getAdapter().getItemCount();
    }
}
