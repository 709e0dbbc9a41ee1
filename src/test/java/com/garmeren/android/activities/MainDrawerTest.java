package com.garmeren.android.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.LaunchedScreenTestBase;
import com.garmeren.android.R;
import com.garmeren.android.fragments.TabFragment;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.module.livegram.fragment.AutoPlayForLivegramFragment;
import com.garmeren.module.team.CreateTeamActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/** The main screen of a build with the team drawer (ltMenu 6), and the main screens of the livegram and livecupid builds. */
public class MainDrawerTest extends LaunchedScreenTestBase {
    @Rule
    public final TestName test = new TestName();
    private Event video;

    @Override
    protected String shipped() throws Exception {
        if (test.getMethodName().startsWith("livecupid"))
            return "{\"APP\":\"livecupid\"}";
        if (!test.getMethodName().startsWith("livegram"))
            return "{\"ltMenu\":6}";
        // livegram's home names its menu (jMenu), a briefcase listing the video channel that its main screen plays
        Event menu = event(null, "title", "Menu", "fromid", AppConfiguration.get().homeId.toString());
        video = event(null, "title", "Videos", "fromid", menu.ID.toString(), "transferinfo", "#videogramStyle=1");
        event(AppConfiguration.get().homeId, "transferinfo", "#jMenu=" + menu.ID);
        return "{\"APP\":\"livegram\"}";
    }

    /** Event id (a new one when null) with the given field pairs (name, value, ...), as the server has it then. */
    private static Event event(Long id, String... fields) throws InterruptedException {
        List<NameValue> values = NameValue.list();
        for (int i = 0; i < fields.length; i += 2)
            values.add(new NameValue(fields[i], fields[i + 1]));
        AtomicReference<Event> got = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        EventProxy.getInstance().eventApi(id, values, new EventCallback() {
            @Override
            public void callback(Event event) {
                got.set(event);
                done.countDown();
            }
        });
        await(done);
        return got.get();
    }

    private Fragment mainFragment() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The channel of the main screen's first tab, once it shows. */
    private String firstTab() {
        List<Fragment> pages = mainFragment().getChildFragmentManager().getFragments();
        return pages.isEmpty() || pages.get(0).getView() == null ? null : ((TabFragment) pages.get(0)).getTabEvent().DeviceName;
    }

    /** The drawer, opened with the main screen's left button. */
    private View openDrawer() throws Exception {
        idleUntil("tabs", () -> firstTab() != null);
        View left = mainFragment().getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.top_left_btn);
        idleUntil("drawer button", () -> "menu://drawer".equals(left.getTag()));
        left.performClick();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        idleUntil("open drawer", () -> {
            laidOut(drawer).computeScroll(); // a frame of its slide
            return drawer.isDrawerOpen(GravityCompat.START);
        });
        return main.findViewById(R.id.left_drawer);
    }

    @Test
    public void theDrawersCreateButtonMakesATeamThatTheMainScreenShowsAndHomeSwitchesBack() throws Exception {
        View drawer = openDrawer();
        RecyclerView teams = drawer.findViewById(R.id.list_view);
        idleUntil("teams", () -> teams.getAdapter().getItemCount() > 0);
        drawer.findViewById(R.id.add_team_btn).performClick();
        CreateTeamActivity form = follow(main, CreateTeamActivity.class);
        ((EditText) form.findViewById(R.id.team_name_text_box)).setText("Rowers");
        shadowOf(form).clickMenuItem(R.id.action_done);
        idleUntil("team tabs", () -> "Rowers".equals(firstTab()));

        laidOut(teams);
        teams.findViewHolderForAdapterPosition(0).itemView.performClick(); // Home
        idleUntil("home tabs", () -> "home".equals(firstTab()));
    }

    @Test
    public void livecupidOpensWithItsChannels() throws Exception {
        ViewPager pages = main.findViewById(R.id.fragment_timeline_container);
        idleUntil("channels", () -> pages.getAdapter() != null);
        assertEquals(3, pages.getAdapter().getCount());
        assertEquals("home", pages.getAdapter().getPageTitle(0));
        assertEquals("action", pages.getAdapter().getPageTitle(1));
        assertEquals("discover", pages.getAdapter().getPageTitle(2));
    }

    @Test
    public void livegramOpensWithItsVideoChannel() throws Exception {
        idleUntil("video channel", () -> mainFragment().getChildFragmentManager().getFragments().stream()
                .anyMatch(page -> page instanceof AutoPlayForLivegramFragment && video.ID.equals(((AutoPlayForLivegramFragment) page).sectionId)));
    }
}
