/*
 * Robolectric tests of the main screen in three setups, chosen per test by the prefix of the
 * running test's name: the drawer of teams (ltMenu 6), the livecupid app and the livegram app.
 * shipped() builds the server fixtures that the chosen setup needs and returns the configuration
 * string. The tests then drive the screen through helpers that read its state from the fragment
 * tree. openDrawer() and pick() depend on firstTab() and rows(), and each waits through idleUntil
 * until the asynchronous loads have shown on screen. The livegram fields are set in shipped() and
 * are read only by the livegram tests.
 */
package com.garmeren.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.LaunchedScreenTestBase;
import com.garmeren.android.R;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.DrawerMenuItemSelectedEvent;
import com.garmeren.android.fragments.TabFragment;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.ServerTestBase;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.LoginCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Item;
import com.garmeren.android.model.User;
import com.garmeren.module.livegram.fragment.AutoPlayForLivegramFragment;
import com.garmeren.module.livegram.fragment.LiveFragment;
import com.garmeren.module.team.CreateTeamActivity;
import com.garmeren.module.team.SelectProfileActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/** The main screen of a build with the team drawer (ltMenu 6), and the main screens of the livegram and livecupid builds. */
public class MainDrawerTest extends LaunchedScreenTestBase {
    /**
     * shipped() reads the running method's name from this rule to pick the fixtures and
     * configuration, so the names of the test methods decide each test's setup.
     */
    @Rule
    public final TestName test = new TestName();
    /**
     * Assigned only when a livegram test runs, and null otherwise. The livegram tests compare
     * these events' IDs with the sectionId of the pages the main screen shows.
     */
    private Event video;
    private Event live;

    /**
     * Checks the prefixes in order: "livecupid", then "livegram", then the team drawer as the
     * default. Any test whose name has neither prefix gets the users and teams below and ltMenu 6.
     */
    @Override
    protected String shipped() throws Exception {
        if (test.getMethodName().startsWith("livecupid")) {
            if (test.getMethodName().contains("LastTeamIsGone")) // the team she picked last, since deleted from the server
                CacheMap.setPreTeamId(RuntimeEnvironment.getApplication(), 987654321L);
            return "{\"APP\":\"livecupid\"}";
        }
        if (test.getMethodName().startsWith("livegram")) {
            // livegram's home names its menu (jMenu), a briefcase listing the video channel that its main screen plays
            // and the live channel of its live tab (made last, so the menu lists it first)
            Event menu = ServerTestBase.addEvent("Menu", new NameValue("fromid", AppConfiguration.get().homeId.toString()));
            // The "onChain=videos" in transferinfo names the same chain "videos" that sendStory
            // posts to below, so this channel has the one post the playback test counts.
            video = ServerTestBase.addEvent("Videos", new NameValue("fromid", menu.ID.toString()), new NameValue("transferinfo", "#videogramStyle=1#onChain=videos"));
            live = ServerTestBase.addEvent("Lives", new NameValue("fromid", menu.ID.toString()), new NameValue("transferinfo", "#iradius=15000"));
            // Points the home event's jMenu at the briefcase's ID, which links both channels to
            // the home screen.
            ServerTestBase.eventApi(AppConfiguration.get().homeId, new NameValue("transferinfo", "#jMenu=" + menu.ID));
            // a post on the video channel's chain, near the user
            AtomicBoolean posted = new AtomicBoolean();
            // sendStory reports through its callback, which sets the flag. idleUntil then runs
            // until the flag is true, so the post exists before shipped() returns.
            ChainUtil.sendStory("videos", "ann", "A walk by the river", "http://localhost:8089/file/walk.mp4", null, posted::set);
            idleUntil("the post", posted::get);
            return "{\"APP\":\"livegram\"}";
        }
        // the user's teams: Bob's Oars, of which she is a member, and her own Crew; Cat, in none
        sign(true, "bob@example.com", "Bob");
        // Each join directly follows the addEvent that made its team, so the profile is added to
        // that team and no other.
        join(ServerTestBase.addEvent("Oars", new NameValue("startup", "35"), new NameValue("transferinfo", "#rtAct=addMember://")).ID);
        sign(true, "cat@example.com", "Cat");
        sign(false, "ann@example.com", null);
        join(ServerTestBase.addEvent("Crew", new NameValue("startup", "35"), new NameValue("transferinfo", "#rtAct=addMember://")).ID);
        return "{\"ltMenu\":6}";
    }

    /** Signs up (the name given) or in, as the app's session; a sign-in is the app's user again. */
    private static void sign(boolean up, String email, String name) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        LoginCallback callback = new LoginCallback() {
            @Override
            public void callback(Event node, User user, String fname, String lname, String iconurl, String pwd) {
                if (!up)
                    DaoCore.save(user);
                done.countDown();
            }
        };
        if (up)
            UserProxy.getInstance().regitster(email, "secret12", name, "Lee", name.toLowerCase(), "en", "", "", "", "0", callback);
        else
            UserProxy.getInstance().login(email, "secret12", null, null, null, null, null, null, callback);
        await(done);
    }

    /** The user's profile joins the team (iCMD ":+", as CreateTeamTask adds its maker). */
    private static void join(Long team) throws InterruptedException {
        ServerTestBase.command(team, ":+" + AppConfiguration.get().PROFILE_ID);
    }

    private Fragment mainFragment() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The channel of the main screen's first tab, once it shows. */
    private String firstTab() {
        List<Fragment> pages = mainFragment().getChildFragmentManager().getFragments();
        return pages.isEmpty() || pages.get(0).getView() == null ? null : ((TabFragment) pages.get(0)).getTabEvent().DeviceName;
    }

    /** The names of the drawer's rows. */
    private static List<String> rows(RecyclerView teams) {
        laidOut(teams);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < teams.getChildCount(); i++)
            names.add(((TextView) teams.getChildAt(i).findViewById(R.id.text_view)).getText().toString());
        return names;
    }

    /** The team picked in the opened drawer, once the main screen shows its channels; its page's right button. */
    private View pick(String team) throws Exception {
        RecyclerView teams = openDrawer().findViewById(R.id.list_view);
        idleUntil(team + " in the drawer", () -> rows(teams).contains(team));
        // Uses the row's index among the attached children as its adapter position. That holds
        // only while the list is unscrolled and its first child is position 0.
        teams.findViewHolderForAdapterPosition(rows(teams).indexOf(team)).itemView.performClick();
        idleUntil(team + "'s tabs", () -> team.equals(firstTab()));
        return mainFragment().getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.top_right_btn);
    }

    /** The drawer, opened with the main screen's left button. */
    private View openDrawer() throws Exception {
        // The left button lives in the first page's view, so the tabs must exist before it can be
        // looked up.
        idleUntil("tabs", () -> firstTab() != null);
        View left = mainFragment().getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.top_left_btn);
        idleUntil("drawer button", () -> "menu://drawer".equals(left.getTag()));
        left.performClick();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Each poll lays the drawer out and advances its slide by one frame, until the start
        // drawer reports itself open.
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
        // The create button is clicked only after the drawer's list has loaded rows.
        idleUntil("teams", () -> teams.getAdapter().getItemCount() > 0);
        drawer.findViewById(R.id.add_team_btn).performClick();
        CreateTeamActivity form = follow(main, CreateTeamActivity.class);
        ((EditText) form.findViewById(R.id.team_name_text_box)).setText("Rowers");
        // Submitting the form through its done item makes the team. The main screen then switches
        // to the new team's tabs, so the first tab reads "Rowers".
        shadowOf(form).clickMenuItem(R.id.action_done);
        idleUntil("team tabs", () -> "Rowers".equals(firstTab()));

        laidOut(teams);
        // Adapter position 0 is the home row, which rows() lists first.
        teams.findViewHolderForAdapterPosition(0).itemView.performClick(); // Home
        idleUntil("home tabs", () -> "home".equals(firstTab()));
    }

    @Test
    public void theDrawerListsTheUsersTeamsAndAPickedOneSwitchesTheTabsToItsChannels() throws Exception {
        RecyclerView teams = openDrawer().findViewById(R.id.list_view);
        // Expects home first, then Crew before Oars, as the drawer orders them.
        idleUntil("teams", () -> rows(teams).equals(Arrays.asList("home", "Crew", "Oars")));
        pick("Oars");
    }

    @Test
    public void membersAddedWithTheTeamsAddButtonAreListedOnItsFirstPageAndItsPagesStillOpen() throws Exception {
        View add = pick("Crew");
        // The picked team's own event, read from the first tab, is the parent that the channels
        // below point at through originalid.
        Long team = ((TabFragment) mainFragment().getChildFragmentManager().getFragments().get(0)).getTabEvent().ID;
        for (String channel : new String[]{"Groups", "Streams", "Bots"}) // the channels a made team has (CreateTeamTask)
            ServerTestBase.addEvent(channel, new NameValue("originalid", team.toString()));
        RecyclerView members = mainFragment().getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.list_view);
        idleUntil("add button", () -> "addMember://".equals(add.getTag()));
        for (String name : new String[]{"Bob", "Cat"}) {
            add.performClick();
            // peekNextStartedActivity waits for the start without consuming it.
            // getNextStartedActivityForResult then consumes it and keeps the request, so the
            // result can be routed back.
            idleUntil("profile search for " + name, () -> shadowOf(main).peekNextStartedActivity() != null);
            ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
            SelectProfileActivity search = follow(main, SelectProfileActivity.class);
            // Relies on the search screen's layout: a group whose child 0 is the query box and
            // child 1 is the result list.
            ViewGroup form = (ViewGroup) ((ViewGroup) search.findViewById(android.R.id.content)).getChildAt(0);
            ((EditText) form.getChildAt(0)).setText(name);
            ((EditText) form.getChildAt(0)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            ListView found = (ListView) form.getChildAt(1);
            idleUntil(name, () -> found.getAdapter().getCount() > 0);
            found.performItemClick(null, 0, 0);
            // Robolectric does not pass results between activities by itself, so the search
            // screen's result code and intent are handed to the main screen against the original
            // request intent.
            shadowOf(main).receiveResult(asked.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
            idleUntil(name + " on the team's page", () -> names(members).contains(name + " Lee"));
        }
        // Three members, in order: the signed-in user, who joined at setup, then the two added
        // ones.
        assertEquals(Arrays.asList("Ann Lee", "Bob Lee", "Cat Lee"), names(members));
        ViewGroup tabs = mainFragment().getView().findViewById(R.id.main_tab_layout);
        tabs.getChildAt(tabs.getChildCount() - 1).performClick(); // the team's last tab, its "me" page
        List<Fragment> pages = mainFragment().getChildFragmentManager().getFragments();
        // Waits until the last page is shown and the first is hidden, then checks that the tabs
        // still belong to Crew.
        idleUntil("the team's last page", () -> pages.get(pages.size() - 1).isVisible() && !pages.get(0).isVisible());
        assertEquals("Crew", firstTab());
    }

    /** The names of a team page's member rows, each scrolled to. */
    private static List<String> names(RecyclerView members) {
        List<String> names = new ArrayList<>();
        for (int i = 0; members.getAdapter() != null && i < members.getAdapter().getItemCount(); i++) {
            members.scrollToPosition(i);
            RecyclerView.ViewHolder row = ((RecyclerView) laidOut(members)).findViewHolderForAdapterPosition(i);
            if (row != null && row.itemView.findViewById(R.id.name_view) != null)
                names.add(((TextView) row.itemView.findViewById(R.id.name_view)).getText().toString());
        }
        return names;
    }

    @Test
    public void leavingTheTeamReturnsTheMainScreenHome() throws Exception {
        View leave = pick("Oars");
        idleUntil("leave button", () -> "removeMember://".equals(leave.getTag()));
        leave.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("home tabs", () -> "home".equals(firstTab()));
        RecyclerView teams = main.findViewById(R.id.left_drawer).findViewById(R.id.list_view);
        // Oars has left the drawer, and home and Crew remain.
        idleUntil("team left", () -> rows(teams).equals(Arrays.asList("home", "Crew")));
    }

    @Test
    public void livecupidOpensWithItsChannels() throws Exception {
        ViewPager pages = main.findViewById(R.id.fragment_timeline_container);
        idleUntil("channels", () -> pages.getAdapter() != null);
        // livecupid's main screen shows three pages, in the order home, action, discover.
        assertEquals(3, pages.getAdapter().getCount());
        assertEquals("home", pages.getAdapter().getPageTitle(0));
        assertEquals("action", pages.getAdapter().getPageTitle(1));
        assertEquals("discover", pages.getAdapter().getPageTitle(2));
    }

    @Test
    public void livecupidShowsTheLastTeamPickedWhileAnEarlierOnesChannelsAreStillLoading() throws Exception {
        ViewPager pages = main.findViewById(R.id.fragment_timeline_container);
        idleUntil("channels", () -> pages.getAdapter() != null);
        // Four plain channels. Three names channels 0 to 2 as its chat, bot and stream. One names
        // only channel 3, which is why its single tab reads "Channel 3".
        Long[] ids = new Long[4];
        for (int i = 0; i < ids.length; i++)
            ids[i] = ServerTestBase.addEvent("Channel " + i).ID;
        Event three = ServerTestBase.addEvent("Three", new NameValue("transferinfo", "#TeamChatId=" + ids[0] + "#TeamBotId=" + ids[1] + "#TeamStreamId=" + ids[2]));
        Event one = ServerTestBase.addEvent("One", new NameValue("transferinfo", "#scrollStyle=1#TeamChatId=" + ids[3]));
        // Deleting every cached Item forces both picks to fetch their channels from the server.
        new Delete().from(Item.class).execute(); // the channels come from the server, not the cache
        // the second pick comes before any channel of the first has arrived
        EventBus.getBus().post(new DrawerMenuItemSelectedEvent(DrawerMenuItemSelectedEvent.From.MTMENU, three));
        EventBus.getBus().post(new DrawerMenuItemSelectedEvent(DrawerMenuItemSelectedEvent.From.MTMENU, one));
        // The later pick wins: a single tab for One's chat channel.
        idleUntil("the last team's tab", () -> pages.getAdapter().getCount() == 1 && "Channel 3".equals(pages.getAdapter().getPageTitle(0)));
        ServerTestBase.awaitCalls(); // the first team's channels have come too
        shadowOf(Looper.getMainLooper()).idle();
        // Even after every outstanding answer has come and the looper has idled, the late answers
        // for Three have not replaced One's tab.
        assertEquals(1, pages.getAdapter().getCount());
        assertEquals("Channel 3", pages.getAdapter().getPageTitle(0));
    }

    @Test
    public void livecupidChannelHandedToTheMainScreenShowsItsPage() throws Exception {
        ViewPager pages = main.findViewById(R.id.fragment_timeline_container);
        idleUntil("channels", () -> pages.getAdapter() != null);
        // as a notification hands the second tab's channel back to the running main screen
        main.onNewIntent(new Intent(main, MainActivity.class).putExtra("channelId", AppConfiguration.get().actionId));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pages.getCurrentItem());
        assertNull("no separate channel screen", shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void livecupidChannelHandedToTheMainScreenWhenTheLastTeamIsGoneOpensTheChannel() throws Exception {
        ServerTestBase.awaitCalls(); // the last team's answer: it names no event, so the main screen shows no tabs
        shadowOf(Looper.getMainLooper()).idle();
        // A null adapter means the screen shows no tabs to move to.
        assertNull(((ViewPager) main.findViewById(R.id.fragment_timeline_container)).getAdapter());
        // as a notification hands a channel back to the running main screen
        main.onNewIntent(new Intent(main, MainActivity.class).putExtra("channelId", AppConfiguration.get().actionId));
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(EventTimelineActivity.class.getName(), opened.getComponent().getClassName());
        // With no page to show, the channel opens in EventTimelineActivity, whose "id" extra
        // carries actionId.
        assertEquals(AppConfiguration.get().actionId.longValue(), opened.getLongExtra("id", 0));
    }

    @Test
    public void livecupidPageRestoredWithTheScreenTakesItsResult() throws Exception {
        ViewPager first = main.findViewById(R.id.fragment_timeline_container);
        idleUntil("channels", () -> first.getAdapter() != null);
        main.recreate(); // the system rebuilds the screen, e.g. when the phone turns, and its pager restores the pages
        shadowOf(Looper.getMainLooper()).idle();
        // After recreate() the field main still points at the old instance, so the new one is
        // taken from the shadow's controller.
        MainActivity rebuilt = ((ActivityController<MainActivity>) ReflectionHelpers.getField(shadowOf(main), "controller")).get(); // the screen made in its place
        ViewPager pages = rebuilt.findViewById(R.id.fragment_timeline_container);
        idleUntil("channels again", () -> pages.getAdapter() != null);
        RecyclerView posts = rebuilt.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.list_view);
        idleUntil("posts", () -> posts.getAdapter() != null);
        // Waits for outstanding calls and idles so that before counts a settled list.
        ServerTestBase.awaitCalls();
        shadowOf(Looper.getMainLooper()).idle();
        int before = posts.getAdapter().getItemCount();
        ServerTestBase.chatApi(AppConfiguration.get().homeId, null, new NameValue("message", "A walk by the river"));
        // as a post made from the shown page comes back (50: its section reloads)
        rebuilt.onActivityResult(50, Activity.RESULT_OK, new Intent());
        idleUntil("the new post", () -> posts.getAdapter().getItemCount() > before);
    }

    @Test
    public void livegramOpensWithItsVideoChannel() throws Exception {
        // Passes once any child page is an AutoPlayForLivegramFragment whose sectionId is the
        // video channel's ID.
        idleUntil("video channel", () -> mainFragment().getChildFragmentManager().getFragments().stream()
                .anyMatch(page -> page instanceof AutoPlayForLivegramFragment && video.ID.equals(((AutoPlayForLivegramFragment) page).sectionId)));
    }

    @Test
    public void livegramPlaysThePostsOfItsVideoChannel() throws Exception {
        // A pager count of 1 is the single story posted to the "videos" chain in shipped().
        idleUntil("the channel's post", () -> mainFragment().getChildFragmentManager().getFragments().stream()
                .anyMatch(page -> page instanceof AutoPlayForLivegramFragment && page.getView() != null
                        && ((ViewPager) page.getView().findViewById(R.id.pager_view)).getAdapter().getCount() == 1));
    }

    @Test
    public void livegramLiveTabOpensItsLiveChannel() throws Exception {
        // Waits for the menu channels to load before tapping the live button, so the live tab has
        // its channel to open.
        idleUntil("menu channels", () -> mainFragment().getChildFragmentManager().getFragments().stream()
                .anyMatch(page -> page instanceof AutoPlayForLivegramFragment));
        ((RadioButton) main.findViewById(R.id.radioButton_live)).performClick();
        idleUntil("live channel", () -> mainFragment().getChildFragmentManager().getFragments().stream()
                .anyMatch(page -> page instanceof LiveFragment && live.ID.equals(((LiveFragment) page).sectionId)));
    }
}
