/*
 * Opens the main screen as the launcher does for a signed-in user and checks its tab pages. The
 * tests cover switching tabs and reloading home on a second tap, the radio panel appearing only on
 * the live screen, the middle button starting autoplay of the home posts, a home menu that lists
 * no channels, and a quiz page whose view is rebuilt after the pager drops it. openMain waits for
 * five tab views and a built home page. tabPages and home read the pages from the main fragment's
 * child manager, where page 0 is the home TabFragment.
 */
package com.garmeren.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.PostsTestBase;
import com.garmeren.android.R;
import com.garmeren.android.events.FmUpEvent;
import com.garmeren.android.fragments.TabFragment;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.widget.maintab.MainTabLayout;
import com.garmeren.module.zorro.fragment.QuizContainerFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

/** The main screen as the launcher opens it for a signed-in user: its channel tabs and the middle button. */
public class MainScreenTest extends PostsTestBase {

    private MainActivity openMain() throws Exception {
        MainActivity main = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        MainTabLayout tabs = main.findViewById(R.id.main_tab_layout);
        // Five tab children and a home view with content are the ready state that every test here
        // builds on.
        waitUntil(() -> tabs.getChildCount() == 5 && home(main).getView() != null);
        return main;
    }

    private static List<Fragment> tabPages(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getChildFragmentManager().getFragments();
    }

    private static TabFragment home(MainActivity main) {
        // The cast assumes page 0 is a TabFragment.
        return (TabFragment) tabPages(main).get(0);
    }

    @Test
    public void tabsSwitchPagesAndReselectingHomeLoadsItsNewPosts() throws Exception {
        MainActivity main = openMain();
        MainTabLayout tabs = main.findViewById(R.id.main_tab_layout);
        RecyclerView homeList = home(main).getView().findViewById(R.id.list_view);
        waitUntil(() -> homeList.getAdapter() != null && homeList.getAdapter().getItemCount() > 0);
        int shown = homeList.getAdapter().getItemCount();

        tabs.getChildAt(1).performClick();
        waitUntil(() -> !tabPages(main).get(1).isHidden());
        assertTrue(home(main).isHidden());
        assertEquals(AppConfiguration.get().discoverId, ((TabFragment) tabPages(main).get(1)).getTabEvent().ID);

        // someone posts at home; back on home a second tap on its tab scrolls up and reloads
        post(AppConfiguration.get().homeId, "title", "Sunset");
        tabs.getChildAt(0).performClick();
        waitUntil(() -> !home(main).isHidden());
        // The first tap back on home only shows the page, so the count stays unchanged. The second
        // tap reloads, and the count grows by one.
        assertEquals(shown, homeList.getAdapter().getItemCount());
        tabs.getChildAt(0).performClick();
        waitUntil(() -> homeList.getAdapter().getItemCount() == shown + 1);
        // The new post must be the first row.
        assertEquals("Sunset", ((TextView) row(homeList, 0).findViewById(R.id.text_title_view)).getText().toString());
    }

    @Test
    public void onlyTheOpenMainScreenShowsTheRadioPanel() throws Exception {
        // A second main screen is built and fully destroyed first, and its panel view is kept to
        // check after the event.
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
        View closedPanel = closed.get().findViewById(R.id.linear_videoplay);
        waitUntil(() -> !tabPages(closed.get()).isEmpty() && home(closed.get()).getView() != null);
        closed.pause().stop().destroy();
        MainActivity main = openMain();
        Chat station = post(AppConfiguration.get().homeId, "title", "Jazz", "pageurl", "http://localhost/jazz.mp3");

        // a radio station's row puts it up in the main screen's panel
        EventBus.getBus().post(new FmUpEvent(false, station, List.of(station), 0));
        assertEquals(View.VISIBLE, main.findViewById(R.id.linear_videoplay).getVisibility());
        // The destroyed screen's panel must stay GONE, so only the open screen reacts to the
        // event.
        assertEquals(View.GONE, closedPanel.getVisibility());
    }

    @Test
    public void middleButtonOfANewAccountPlaysTheHomePosts() throws Exception {
        Chat first = post(AppConfiguration.get().homeId, "title", "Sunrise");
        Chat second = post(AppConfiguration.get().homeId, "title", "Sunset");
        MainActivity main = openMain();
        RecyclerView homeList = home(main).getView().findViewById(R.id.list_view);
        // With two posts the home list shows three items.
        waitUntil(() -> homeList.getAdapter() != null && homeList.getAdapter().getItemCount() == 3);

        MainTabLayout tabs = main.findViewById(R.id.main_tab_layout);
        tabs.getChildAt(2).performClick();
        Intent play = next(main);
        assertEquals(AutoPlayActivity.class.getName(), play.getComponent().getClassName());
        // both posts (the home list keeps them in its cache query's order, which is not fixed)
        long[] ids = play.getLongArrayExtra("ids");
        Arrays.sort(ids);
        // Sorted, the ids are expected in post order, which assumes the earlier post got the
        // smaller id.
        assertArrayEquals(new long[]{first.ID, second.ID}, ids);
    }

    @Test
    public void homeWhoseMenuListsNothingShowsItsOwnPosts() throws Exception {
        // home names a menu (jMenu) that lists no channels
        Event menu = addEvent("Menu", new NameValue("fromid", AppConfiguration.get().homeId.toString()));
        eventApi(AppConfiguration.get().homeId, new NameValue("transferinfo", "#jMenu=" + menu.ID));
        post(AppConfiguration.get().homeId, "title", "Sunrise");
        MainActivity main = openMain();
        waitUntil(() -> {
            RecyclerView homeList = home(main).getView().findViewById(R.id.list_view);
            return homeList != null && homeList.getAdapter() != null && homeList.getAdapter().getItemCount() > 0;
        });
        // With an empty menu, home must still show its own channel.
        assertEquals(AppConfiguration.get().homeId, home(main).getCurrentEvent().ID);
    }

    @Test
    public void aQuizTabSwipedFarAwayShowsAgainWhenSwipedBack() throws Exception {
        // home's menu lists a quiz channel among eleven others; the pager keeps only five pages beside the shown one
        Event menu = addEvent("Menu", new NameValue("fromid", AppConfiguration.get().homeId.toString()));
        eventApi(AppConfiguration.get().homeId, new NameValue("transferinfo", "#jMenu=" + menu.ID));
        addEvent("Quiz", new NameValue("fromid", menu.ID.toString()), new NameValue("startup", 50), new NameValue("transferinfo", "#timelineStyle=1 #show=30"));
        for (int i = 1; i <= 11; i++)
            addEvent("Channel " + i, new NameValue("fromid", menu.ID.toString()));
        MainActivity main = openMain();
        ViewPager pages = home(main).getView().findViewById(R.id.container);
        // Twelve pages are expected: the quiz and the eleven channels.
        waitUntil(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 12);
        int quiz = 0;
        while (!"Quiz".contentEquals(pages.getAdapter().getPageTitle(quiz)))
            quiz++;
        pages.setCurrentItem(quiz, false);
        int shownQuiz = quiz;
        waitUntil(() -> quizPage(home(main)) != null && quizPage(home(main)).getView() != null);
        QuizContainerFragment page = quizPage(home(main));

        // away to a page six further on, which drops the quiz page's view (the page itself is kept), and back
        pages.setCurrentItem(quiz >= 6 ? quiz - 6 : quiz + 6, false);
        // laidOut is called inside the condition so every poll measures the screen again, which
        // lets the pager drop the far page's view.
        waitUntil(() -> laidOut(main) && page.getView() == null);
        pages.setCurrentItem(shownQuiz, false);
        waitUntil(() -> laidOut(main) && page.getView() != null);
    }

    /** The screen laid out on a phone-sized window, as the pager needs to drop or build its pages. */
    private static boolean laidOut(MainActivity main) {
        View root = main.getWindow().getDecorView();
        // Both measure specs are EXACTLY, fixing the window at 1080 by 1920 pixels. The method
        // always returns true so it can lead an && in a wait condition.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return true;
    }

    private static QuizContainerFragment quizPage(TabFragment tab) {
        // Returns the first quiz page among the tab's child fragments, or null while there is
        // none.
        for (Fragment page : tab.getChildFragmentManager().getFragments())
            if (page instanceof QuizContainerFragment)
                return (QuizContainerFragment) page;
        return null;
    }
}
