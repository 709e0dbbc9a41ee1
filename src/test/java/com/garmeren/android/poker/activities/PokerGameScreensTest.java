/*
 * Opens the poker game screen for rooms created on the server and checks which fragment fills its
 * container. A live room gets GameUIFragment with two child parts, a finished one gets
 * GameWatchFragment showing GameRecordFragment, and a quit event posted before play must not close
 * the screen. Each test runs against an IMService created before it and destroyed after it. room
 * builds the Like that PokerGameActivity.play receives, putting the host's IM id and the
 * opponent's account into its extra info.
 */
package com.garmeren.android.poker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.LaunchedScreenTestBase;
import com.garmeren.android.events.IMQuitEvent;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Like;
import com.garmeren.android.poker.R;
import com.garmeren.android.service.IMService;
import com.garmeren.android.poker.fragments.GameControlFragment;
import com.garmeren.android.poker.fragments.GameRecordFragment;
import com.garmeren.android.poker.fragments.GameUIFragment;
import com.garmeren.android.poker.fragments.GameWatchFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class PokerGameScreensTest extends LaunchedScreenTestBase {
    /**
     * Created before and destroyed after each test, so every test gets a fresh service.
     */
    private ServiceController<IMService> im;

    /** The players meet over the app's IM service, which the app keeps running. */
    @Before
    public void startIM() {
        // create() is enough for the screens to find the service; it is not bound or started here.
        im = Robolectric.buildService(IMService.class).create();
    }

    @After
    public void stopIM() {
        im.destroy();
    }

    @Test
    public void aGameRoomOpensTheTableWithItsVideoAndControls() throws Exception {
        // The room values 69 and 0 lead to the live table, while 70 and 99 in the next test lead
        // to the watch screen.
        PokerGameActivity.play(main, room(69, 0).ID);
        PokerGameActivity screen = follow(main, PokerGameActivity.class);
        idleUntil("game screen", () -> screen.getSupportFragmentManager().findFragmentById(R.id.container_layout) instanceof GameUIFragment);
        GameUIFragment game = (GameUIFragment) screen.getSupportFragmentManager().findFragmentById(R.id.container_layout);
        // The table is only checked once both child fragments, the video and the controls, are
        // attached.
        idleUntil("video and controls", () -> game.getChildFragmentManager().getFragments().size() == 2);
        // Each child's view must hang directly inside the container view whose id is the
        // fragment's own id, so no part sits in another's slot.
        for (Fragment part : game.getChildFragmentManager().getFragments())
            assertTrue(part.getView().getParent() == game.getView().findViewById(part.getId()));
        // the host's own profile starts the game: wait for it, so that its late start does not reach a closed IM service
        GameControlFragment control = (GameControlFragment) game.getChildFragmentManager().findFragmentById(R.id.control_layout);
        idleUntil("game started", () -> ReflectionHelpers.getField(control, "mGameProxy") != null);
    }

    @Test
    public void aFinishedGameOpensItsRoundsToWatch() throws Exception {
        PokerGameActivity.play(main, room(70, 99).ID);
        PokerGameActivity screen = follow(main, PokerGameActivity.class);
        idleUntil("watch screen", () -> screen.getSupportFragmentManager().findFragmentById(R.id.container_layout) instanceof GameWatchFragment);
        GameWatchFragment watch = (GameWatchFragment) screen.getSupportFragmentManager().findFragmentById(R.id.container_layout);
        // The last child fragment that is not hidden is taken as the one shown.
        Fragment shown = null;
        for (Fragment part : watch.getChildFragmentManager().getFragments())
            if (!part.isHidden())
                shown = part;
        assertTrue(shown instanceof GameRecordFragment);
        assertEquals(View.VISIBLE, shown.getView().getVisibility());
    }

    @Test
    public void someoneQuittingBeforeTheGameStartsLeavesTheTableOpen() throws Exception {
        // a table this user made from another device: here the user joins it as a guest
        PokerGameActivity.play(main, room(69, 0, "A99t").ID);
        PokerGameActivity screen = follow(main, PokerGameActivity.class);
        idleUntil("game screen", () -> screen.getSupportFragmentManager().findFragmentById(R.id.container_layout) instanceof GameUIFragment);
        GameUIFragment game = (GameUIFragment) screen.getSupportFragmentManager().findFragmentById(R.id.container_layout);
        idleUntil("video and controls", () -> game.getChildFragmentManager().getFragments().size() == 2);
        // The account id 7 matches the opponentAccountId in the room's extra info, so this quit is
        // from the table's own opponent.
        EventBus.getBus().post(new IMQuitEvent("A7t", 7L)); // as IMService posts a quit from the chat server
        // This is checked right after the post. The screen is meant to stay open because the game
        // has not started yet.
        assertFalse(screen.isFinishing());
    }

    private static Like room(int type, int subtype) throws InterruptedException {
        // Using this device's own IM id as pokerIrcHostId makes the current user the table's host.
        return room(type, subtype, IMService.getIMID());
    }

    private static Like room(int type, int subtype, String host) throws InterruptedException {
        List<NameValue> values = NameValue.list();
        values.add(new NameValue("title", "Table"));
        values.add(new NameValue("type", type));
        values.add(new NameValue("subtype", subtype));
        values.add(new NameValue("points", 0));
        // The extra info carries the host id, the opponent's account id 7 and the name Bob as
        // space-separated #key=value fields.
        values.add(new NameValue("extrainfo", "#pokerIrcHostId=" + host + " #opponentAccountId=7 #opponentUserName=Bob"));
        AtomicReference<Like> got = new AtomicReference<>();
        // The latch turns likeApi's callback into a blocking call: the test thread waits until the
        // callback has stored the Like.
        CountDownLatch done = new CountDownLatch(1);
        LikeProxy.getInstance().likeApi(AppConfiguration.get().PROFILE_ID, null, values, new LikeCallback() {
            @Override
            public void callback(Like like) {
                got.set(like);
                done.countDown();
            }
        });
        await(done);
        // This is whatever the callback passed, so it is null if the server returned no Like.
        return got.get();
    }
}
