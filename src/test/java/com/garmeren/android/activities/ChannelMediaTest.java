/*
 * Exercises a broadcast channel's posting and playback screens under Robolectric against a local
 * server. Channels and their chats are made through the API helpers. The tests then drive the link
 * form, the add dialog, the timeline's play button and AutoPlayActivity, with ShadowMediaPlayer
 * durations so that videos end on simulated time. Several tests attach a single
 * AutoplayMediaFragment or MomentsPlayMediaFragment to a bare activity. They then close, remove,
 * pause or recreate it at a chosen moment around the video fetch, and check that the page either
 * shows its player or shuts down without throwing. prerollPolls and cover read the pages' state
 * from live threads and child fragments.
 */
package com.garmeren.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.SignedInTestBase;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.player.IjkPlayerFragment;
import com.garmeren.android.fragments.ChatIdsFragment;
import com.garmeren.android.fragments.autoplay.AbstractAutoplayFragment;
import com.garmeren.android.fragments.autoplay.AutoplayMediaFragment;
import com.garmeren.android.fragments.autoplay.MomentsPlayMediaFragment;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.view.AddContentDialog;
import com.garmeren.android.view.ItemVideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** A broadcast channel: a link posted to it, and its videos played one after another. */
public class ChannelMediaTest extends SignedInTestBase {

    private Event channel() throws InterruptedException {
        // Each call adds a new event, so no two tests share a channel.
        return addEvent("Trail videos", new NameValue("startup", 14));
    }

    /** A forward, posted to a new channel, of a video posted there. */
    private Chat forwardOf(String video) throws InterruptedException {
        Event channel = channel();
        // The original is a type 14 chat carrying the URL; the forward is a type 11 chat whose
        // referenceid is the original's ID.
        Chat added = chatApi(channel.ID, null, new NameValue("type", 14), new NameValue("pageurl", video));
        return chatApi(channel.ID, null, new NameValue("type", 11), new NameValue("referenceid", added.ID));
    }

    private static int listed(EventTimelineActivity timeline) {
        // Counts the IDs of the first ChatIdsFragment that has them, or returns 0 while none is
        // attached yet, so the wait below can poll it.
        for (Fragment shown : timeline.getSupportFragmentManager().getFragments())
            if (shown instanceof ChatIdsFragment && ((ChatIdsFragment) shown).getChatDataIds() != null)
                return ((ChatIdsFragment) shown).getChatDataIds().length;
        return 0;
    }

    @Test
    public void linkIsPostedToTheChannel() throws Exception {
        Event channel = channel();
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // the channel's post command, asking for the link form
        ActivityHelper.executeActionCommand(home, channel, "post://" + channel.ID + "?actionid=5");
        // The form is the activity started next from home.
        ChatFormActivity form = open(next(home));

        // Pressing done with an empty link is refused with a toast before anything is posted.
        shadowOf(form).clickMenuItem(R.id.action_done);
        assertEquals("Please enter Link...", ShadowToast.getTextOfLatestToast());
        // The link points at a file path on the local test server.
        String link = "http://localhost:" + server.getPort() + "/file/ridge.mp4";
        ((EditText) form.findViewById(R.id.link_edit_box)).setText(link);
        ((EditText) form.findViewById(R.id.title_edit_box)).setText("Ridge walk");
        shadowOf(form).clickMenuItem(R.id.action_done);

        // The channel list is read only after the form has finished.
        waitUntil(form::isFinishing);
        // The channel holds just this one chat, so index 0 is the post.
        Chat posted = chatList(channel.ID, null).get(0);
        assertEquals(link, posted.PageUrl);
        assertEquals("Ridge walk", posted.Title);
        assertEquals(14, posted.Type.intValue());
    }

    @Test
    public void poolliveAppsDoneItemPostsTheLink() throws Exception {
        AppConfiguration.get().APP = "poollive"; // as the poollive app's config names it
        try {
            Event channel = channel();
            FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            ActivityHelper.executeActionCommand(home, channel, "post://" + channel.ID + "?actionid=5");
            ChatFormActivity form = open(next(home));
            String link = "http://localhost:" + server.getPort() + "/file/ridge.mp4";
            ((EditText) form.findViewById(R.id.link_edit_box)).setText(link);
            // Calls onMenuItemSelected with the real options-menu item instead of clickMenuItem,
            // with no title filled in.
            form.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(form).getOptionsMenu().findItem(R.id.action_done));
            waitUntil(form::isFinishing);
            assertEquals(link, chatList(channel.ID, null).get(0).PageUrl);
        } finally {
            // Restored even when an assertion fails, so the app name does not carry over into
            // later tests.
            AppConfiguration.get().APP = "garmeren";
        }
    }

    @Test
    public void addMenuKeepsItsChoicesWhenThePhoneTurns() throws Exception {
        Event channel = channel();
        // Camera, audio and storage permissions are granted before the dialog opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        try {
            AddContentDialog.show(host.get(), channel); // what to post to the channel
            // Lets the dialog's pending main-thread work run before its list is counted.
            shadowOf(Looper.getMainLooper()).idle();
            int offered = addChoices(host.get()).getAdapter().getItemCount();
            host.recreate(); // the system rebuilds the screen, e.g. when the phone turns
            shadowOf(Looper.getMainLooper()).idle();
            // The count must be positive, so the equality below cannot pass on two empty lists.
            assertTrue(offered > 0);
            assertEquals(offered, addChoices(host.get()).getAdapter().getItemCount());
        } finally {
            // Tears the host down even when an assertion fails.
            host.pause().stop().destroy();
        }
    }

    private static RecyclerView addChoices(FragmentActivity screen) {
        // Finds the dialog by its tag "addchataction" and reads the list from the dialog's own
        // view.
        return ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("addchataction")).getView().findViewById(R.id.add_action_list_view);
    }

    @Test
    public void channelVideosPlayOneAfterAnother() throws Exception {
        Event channel = channel();
        for (String name : new String[]{"first", "second"}) {
            String video = "http://localhost:" + server.getPort() + "/file/" + name + ".mp4";
            // Each URL gets a 1000 ms duration and no preparation delay, so it ends after one
            // simulated second.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(1000, 0));
            chatApi(channel.ID, null, new NameValue("type", 14), new NameValue("title", name), new NameValue("pageurl", video));
        }
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        EventTimelineActivity.goActivity(home, channel.ID);
        EventTimelineActivity timeline = open(next(home));
        View play = timeline.findViewById(R.id.add_content_float_btn);
        // the channel lists its two videos, and offers to play them
        waitUntil(() -> play.getVisibility() == View.VISIBLE && listed(timeline) == 2);
        play.performClick();

        AutoPlayActivity player = open(next(timeline));
        ViewPager pages = player.findViewById(R.id.pager_view);
        waitUntil(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 2);
        // Playback begins at the first page.
        assertEquals(0, pages.getCurrentItem());
        // each video plays to its end, then the next one; the last closes the player
        waitUntil(() -> {
            // Each poll advances the main looper by 200 ms, moving playback on until the pager
            // turns to the second video.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return pages.getCurrentItem() == 1;
        });
        waitUntil(() -> {
            // Keeps advancing until the second video's end finishes the player.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return player.isFinishing();
        });
        assertTrue(player.isFinishing());
    }

    @Test
    public void aVideoKeepsItsPageWhenThePlayerIsRecreated() throws Exception {
        Event channel = channel();
        String video = "http://localhost:" + server.getPort() + "/file/first.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Chat added = chatApi(channel.ID, null, new NameValue("type", 14), new NameValue("title", "first"), new NameValue("pageurl", video));
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        AutoPlayActivity.goPlay(home, new long[]{added.ID});
        // The player is built from the intent goPlay started, so the test holds its controller for
        // recreate.
        ActivityController<AutoPlayActivity> player = Robolectric.buildActivity(AutoPlayActivity.class, next(home)).setup();
        try {
            ViewPager pages = player.get().findViewById(R.id.pager_view);
            waitUntil(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 1);
            // the system rebuilds the screen, e.g. when the phone turns
            player.recreate();
            shadowOf(Looper.getMainLooper()).idle();
            // Counts only AutoplayMediaFragment pages, and each one must still show the title
            // "first" after recreation.
            int pagesShown = 0;
            for (Fragment shown : player.get().getSupportFragmentManager().getFragments())
                if (shown instanceof AutoplayMediaFragment) {
                    assertEquals("first", ((TextView) shown.getView().findViewById(R.id.title_view)).getText().toString());
                    pagesShown++;
                }
            assertTrue(pagesShown > 0);
        } finally {
            player.pause().stop().destroy();
        }
    }

    @Test
    public void aMomentKeepsItsPageWhenThePlayerIsRecreated() throws Exception {
        Event channel = channel();
        String video = "http://localhost:" + server.getPort() + "/file/first.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // a moment, which the player shows on its own kind of page
        Chat added = chatApi(channel.ID, null, new NameValue("type", 51), new NameValue("title", "first"), new NameValue("pageurl", video));
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        AutoPlayActivity.goPlay(home, new long[]{added.ID});
        ActivityController<AutoPlayActivity> player = Robolectric.buildActivity(AutoPlayActivity.class, next(home)).setup();
        try {
            ViewPager pages = player.get().findViewById(R.id.pager_view);
            waitUntil(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 1);
            // the system rebuilds the screen, e.g. when the phone turns
            player.recreate();
            shadowOf(Looper.getMainLooper()).idle();
            int pagesShown = 0;
            for (Fragment shown : player.get().getSupportFragmentManager().getFragments())
                if (shown instanceof MomentsPlayMediaFragment) {
                    assertEquals("first", ((TextView) shown.getView().findViewById(R.id.tv_message)).getText().toString());
                    pagesShown++;
                }
            assertTrue(pagesShown > 0);
        } finally {
            player.pause().stop().destroy();
        }
    }

    @Test
    public void aForwardPlaysTheVideoItPointsAt() throws Exception {
        String video = "http://localhost:" + server.getPort() + "/file/first.mp4";
        // Media info is registered for the original's URL; the forward chat itself carries no URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Chat forward = forwardOf(video);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        AutoPlayActivity.goPlay(home, new long[]{forward.ID});
        AutoPlayActivity player = open(next(home));
        // the forwarded video plays to its end, which closes the player
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return player.isFinishing();
        });
    }

    @Test
    public void aForwardStartedRightAfterItsVideoIsFetchedPlaysIt() throws Exception {
        Chat forward = forwardOf("http://localhost:" + server.getPort() + "/file/first.mp4");
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        // The page is built from the forward chat, with 0L as its first argument.
        AutoplayMediaFragment page = AutoplayMediaFragment.newInstance(0L, forward);
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // the pager starts the page just after the forwarded video's answer comes, as on a busy phone
        Thread.sleep(500);
        // Posted rather than called, so start runs on a later pass of the main looper.
        new Handler(Looper.getMainLooper()).post(page::start);
        // Passes once the page's first child fragment has a view.
        waitUntil(() -> !page.getChildFragmentManager().getFragments().isEmpty() && page.getChildFragmentManager().getFragments().get(0).getView() != null);
        // No assertion follows: the test passes when the wait succeeds and teardown throws
        // nothing.
        host.pause().stop().destroy();
    }

    @Test
    public void anAudioPagesPrerollPollEndsWithThePage() throws Exception {
        String audio = "http://localhost:" + server.getPort() + "/file/talk.m4a";
        // A 600000 ms duration keeps the audio playing well past the 60000 ms preroll position.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(600000, 0));
        // an audio post whose cover shows only after its first minute
        Chat talk = chatApi(channel().ID, null, new NameValue("type", 14), new NameValue("pageurl", audio), new NameValue("extrainfo", "#prerollpos=60000"));
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        AutoplayMediaFragment page = AutoplayMediaFragment.newInstance(0L, talk);
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // Starting the page begins the poll threads that prerollPolls counts.
        page.start();
        waitUntil(() -> prerollPolls() > 0);
        // closed before then: the poll for the cover's time stops
        host.pause().stop().destroy();
        // The count drops back to 0 only when those threads have ended.
        waitUntil(() -> prerollPolls() == 0);
    }

    @Test
    public void videoAndMomentsPagesShowTheirPostersFaceBehindTheVideo() throws Exception {
        String video = "http://localhost:" + server.getPort() + "/file/first.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(600000, 0));
        Chat clip = chatApi(channel().ID, null, new NameValue("type", 14), new NameValue("pageurl", video));
        // FaceLoader keeps the profile URL of the config it first saw; this stand-in runs on a port of its own.
        FaceLoader.bucket = "http://" + TransferConfig.get().profileDomain + "/profile/";
        // both players put the poster's blurred face behind the video once it is loaded
        assertPageShowsItsCover(AutoplayMediaFragment.newInstance(0L, clip));
        // The same chat is shown by both page kinds, each on a host of its own.
        assertPageShowsItsCover(MomentsPlayMediaFragment.newInstance(0L, clip));
    }

    private void assertPageShowsItsCover(AbstractAutoplayFragment page) throws Exception {
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        try {
            host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
            page.start();
            waitUntil(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                // Idles in 200 ms steps until the cover view gets a drawable.
                return cover(page).getDrawable() != null;
            });
        } finally {
            host.pause().stop().destroy();
        }
    }

    private static ImageView cover(Fragment page) {
        // The page's first child fragment holds the ItemVideoView whose cover image is checked.
        return ((ItemVideoView) page.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.video_view)).getCoverView();
    }

    private static long prerollPolls() {
        // Counts live threads whose class is nested in IjkPlayerFragment, such as an anonymous
        // Thread made inside it; threads that have ended are not in getAllStackTraces.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getEnclosingClass() == IjkPlayerFragment.class).count();
    }

    @Test
    public void aForwardClosedBeforeItsVideoIsFetchedClosesCleanly() throws Exception {
        Chat forward = forwardOf("http://localhost:" + server.getPort() + "/file/first.mp4");
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, AutoplayMediaFragment.newInstance(0L, forward)).commitNow();
        // closed at once: the forwarded video's answer is not shown yet
        host.pause().stop().destroy();
        // Passes when tearing down with the fetch still pending throws nothing.
        assertTrue(host.get().isDestroyed());
    }

    @Test
    public void aForwardLeftJustBeforeItsVideoIsShownClosesCleanly() throws Exception {
        Chat forward = forwardOf("http://localhost:" + server.getPort() + "/file/first.mp4");
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        AutoplayMediaFragment page = AutoplayMediaFragment.newInstance(0L, forward);
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        awaitCalls(); // the forwarded video's answer has come, and waits for the main thread
        // the user leaves the page before the main thread shows it
        host.get().getSupportFragmentManager().beginTransaction().remove(page).commitNow();
        // Runs the waiting main-thread work after the page has already been removed.
        shadowOf(Looper.getMainLooper()).idle();
        host.pause().stop().destroy();
    }

    @Test
    public void aForwardWhoseVideoComesWhileTheScreenIsAwayShowsItOnReturn() throws Exception {
        Chat forward = forwardOf("http://localhost:" + server.getPort() + "/file/first.mp4");
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        AutoplayMediaFragment page = AutoplayMediaFragment.newInstance(0L, forward);
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // the user switches to another app before the forwarded video's answer comes
        host.pause().saveInstanceState(new Bundle()).stop();
        // The answer arrives while the activity is stopped and its state is saved.
        awaitCalls();
        // The main-thread work it queued runs before the screen returns.
        shadowOf(Looper.getMainLooper()).idle();
        host.start().resume(); // and comes back: the video's player is there
        // Once the screen is back, the page's first child fragment must exist and have a view.
        waitUntil(() -> !page.getChildFragmentManager().getFragments().isEmpty() && page.getChildFragmentManager().getFragments().get(0).getView() != null);
        host.pause().stop().destroy();
    }
}
