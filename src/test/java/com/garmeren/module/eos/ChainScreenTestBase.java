/*
 * Signs up two users before each chain-screen test, with the second logged in and its chain key
 * saved to the key storage, set on AppConfiguration and linked to its server profile. It then
 * offers helpers that open screens with Robolectric, wait on the main looper, read the visible
 * texts and tap views. Every controller opened through open() and every object passed to forget()
 * is listed, so the @After method can destroy and unregister them. The texts(screen) helper lays
 * the window out at a fixed size, while tap and onScreen lay it out again at its own size first.
 * sendTenOnScreen joins these helpers into one check of a room's chat bar.
 */
package com.garmeren.module.eos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.ServerTestBase;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.android.utils.Util;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * A user signed up on the stand-in (after a peer to write to) with a chain key kept as LoginActivity.loginChainKey keeps it (the key under
 * "_user_pvk&lt;id&gt;", its public key and account name in Email2), and the chain screens opened as the app opens them.
 */
public abstract class ChainScreenTestBase extends ServerTestBase {
    /**
     * The private key saved under the user's storage entry and set on AppConfiguration; PUB is
     * written into the profile's email2 field ahead of the account name.
     */
    protected static final String PVK = "5KQwrPbwdL6PhXujxW37FSSQZ1JiwsST4cqQzDeyXtP79zkvFD3";
    protected static final String PUB = "EOS6MRyAjQq8ud7hVNYcfnVPJqcVpscN5So8BhtHuGYqET5GDW5CV";
    /**
     * Appended to "#onChain=" in the transferinfo of every channel made by chainChannel.
     */
    protected static final String CONTRACT = "chainroom";
    /**
     * Set anew before each test; peer exists only on the server, because the local User table is
     * cleared right after its sign-up.
     */
    protected User user, peer;
    /**
     * Every controller built by open(), so closeScreens can pause, stop and destroy those still
     * alive.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Objects handed to forget(), unregistered from the EventBus after each test.
     */
    private final List<Object> subscribers = new ArrayList<>();

    @Before
    public void signUpWithChainKey() throws Exception {
        peer = signUp("peer@example.com", "secret12"); // someone to write to, kept on the server only
        // Clearing between the two sign-ups leaves only the second user in the local User table.
        new Delete().from(User.class).execute();
        user = signUp("chain@example.com", "secret12");
        // The storage is named by the md5 of "eos_keys_" plus the app's APP value, and the entry
        // by "_user_pvk" plus the user's ID, so a user with ID 7 gets "_user_pvk7"; commit runs
        // before any screen opens.
        PersistStorage keys = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
        keys.putString("_user_pvk" + user.ID, PVK);
        keys.commit();
        // The same key and an account name are also put on the AppConfiguration instance that the
        // screens share.
        AppConfiguration.get().pvk = PVK;
        AppConfiguration.get().EOS_ACCOUNT_NAME = "chainann";
        // email2 carries the public key and account name joined by "@", and lastname repeats the
        // account name.
        List<NameValue> link = NameValue.list();
        link.add(new NameValue("email2", PUB + "@chainann"));
        link.add(new NameValue("lastname", "chainann"));
        // await blocks on the latch until the callback made by counting(done) releases it, so no
        // test starts before the profile update has answered.
        CountDownLatch done = new CountDownLatch(1);
        UserProxy.getInstance().updateProfile(link, counting(done));
        await(done);
    }

    @After
    public void closeScreens() {
        // Screens are torn down in the order they were opened, skipping any that the test
        // destroyed itself.
        for (ActivityController<?> controller : opened)
            if (!controller.get().isDestroyed())
                controller.pause().stop().destroy();
        // Each subscriber is unregistered on its own, so one that is already gone does not stop
        // the others.
        for (Object subscriber : subscribers)
            try {
                EventBus.getBus().unregister(subscriber);
            } catch (IllegalArgumentException alreadyGone) {
                // unregistered by the screen itself
            }
    }

    /** A channel of the chain rooms on the stand-in, as the section screens hand it to the chain screens. */
    protected Event chainChannel(int radius) throws InterruptedException {
        // For a radius of 5 this yields an event with radius 5 and transferinfo
        // "#onChain=chainroom".
        return addEvent("Rooms", new NameValue("radius", radius), new NameValue("transferinfo", "#onChain=" + CONTRACT));
    }

    /** Opens the screen of that class that the app started last, as the system would. */
    protected <T extends Activity> T openStarted(Class<T> screen) {
        // Each getNextStartedActivity call uses up one recorded intent, so intents with no
        // component or for other classes are dropped for good. The assertion fails the test once
        // none are left before a match.
        Intent next;
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertTrue("no " + screen.getSimpleName() + " started", next != null);
        } while (next.getComponent() == null || !next.getComponent().getClassName().equals(screen.getName()));
        return open(screen, next);
    }

    protected <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() runs create, start, post-create, resume and visible, so the returned screen is
        // already resumed. Idling the main looper then runs the work that start-up posted before
        // the test looks at the screen.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** An activity the screens can be started from. */
    protected FragmentActivity host() {
        // A bare FragmentActivity with no intent, opened through open() so that it is also
        // destroyed after the test.
        return open(FragmentActivity.class, null);
    }

    /** Subscribers that the screens register and never unregister, dropped after the test. */
    protected void forget(Object subscriber) {
        subscribers.add(subscriber);
    }

    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 10 s of real time. Each round advances the main looper's clock by 50 ms,
        // running whatever falls due, then sleeps 20 ms so background threads can progress. The
        // assertion checks once more, so a condition that turns true in the last round still
        // passes.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue("not within 10 s: " + what, condition.getAsBoolean());
    }

    /** The texts the screen shows, in view order. */
    protected static List<String> texts(View view) {
        // Walks the tree depth first, parents before children. A view that is not VISIBLE is
        // skipped together with its whole subtree, and empty text views add nothing. EditTexts and
        // buttons count too, since they are TextViews.
        List<String> found = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0)
                found.add(((TextView) view).getText().toString());
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                    found.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    /** The texts the screen shows once laid out on a phone-sized window. */
    protected static List<String> texts(Activity screen) {
        // Idles first so pending posts have run, then measures the decor view at exactly 1080 by
        // 1920 px and lays it out at that size. This gives views that create children only during
        // layout, such as RecyclerView rows, their children before the tree is read.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = screen.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        return texts(decor);
    }

    /** Picks the line of the open option list that reads so. */
    protected static void pick(String line) {
        // Uses the latest dialog as an AlertDialog with a list. Items are compared with equals, so
        // only string items can match, and the first match is clicked. Idling after the click lets
        // its effects land before the method returns.
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < options.getAdapter().getCount(); i++)
            if (line.equals(options.getAdapter().getItem(i))) {
                shadowOf(options).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError("no option " + line);
    }

    /** The view with that id inside the group: a chat bar's own views, not those of the list's rows. */
    protected static View child(Activity screen, int groupId, int id) {
        // Searching inside the group first avoids a view with the same id in one of the list's
        // rows.
        View found = screen.findViewById(groupId).findViewById(id);
        if (found == null)
            throw new AssertionError("no such child");
        return found;
    }

    /** The screen's window, laid out again at its own size (texts(screen) lays it out at another). */
    private static View window(Activity screen) {
        // requestLayout marks the decor view for a new pass, and idling 50 ms lets it be laid out
        // at the window's own size, replacing any fixed 1080 by 1920 layout left by texts(screen).
        View window = screen.getWindow().getDecorView();
        window.requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return window;
    }

    /** A finger's tap on the middle of the view, wholly inside the window laid out again at its own size. */
    public static void tap(Activity screen, View view) {
        // The layout pass comes first because the base tap depends on the view's position in the
        // window, which a stale fixed-size layout would misstate.
        window(screen);
        ServerTestBase.tap(screen, view);
    }

    /** Shown with a size and wholly inside the window laid out again at its own size. */
    public static boolean onScreen(Activity screen, View view) {
        window(screen);
        return ServerTestBase.onScreen(screen, view);
    }

    /**
     * A tap on send with the box empty sends nothing; ten messages typed and sent with taps are listed, and the box and
     * send are still on screen and Subscribe is not; the more button opens the action grid on screen.
     */
    protected static void sendTenOnScreen(Activity room) throws InterruptedException {
        // The more-actions pager getting an adapter is the sign that the bar is built, so no view
        // of the bar is touched before then.
        waitFor("the bar's actions", () -> ((ViewPager) room.findViewById(R.id.more_action_layout)).getAdapter() != null);
        RecyclerView list = room.findViewById(R.id.list_view);
        EditText box = (EditText) child(room, R.id.action_bottom_bar, R.id.message_edit_box);
        View send = child(room, R.id.action_bottom_bar, R.id.send_btn);
        // The baseline count: after message i the list must hold exactly before + i items, so 3
        // rows before means 13 after the tenth send.
        int before = list.getAdapter().getItemCount();
        tap(room, send);
        // The count is compared straight after the tap, with no waiting, so an unchanged count
        // shows the empty box sent nothing.
        assertEquals("the empty box sent", before, list.getAdapter().getItemCount()); // a sent one is listed at once
        for (int i = 1; i <= 10; i++) {
            // The box is tapped before typing, as a user would focus it, and each send is awaited
            // before the next so the counts stay in step.
            tap(room, box);
            box.setText("message " + i);
            tap(room, send);
            int listed = before + i;
            waitFor("message " + i + " listed", () -> list.getAdapter().getItemCount() == listed);
        }
        box.setText("x"); // send shows again
        // The bar must be in its writing state: box and send wholly on screen, the subscribe
        // button not.
        assertTrue(onScreen(room, box) && onScreen(room, send) && !onScreen(room, child(room, R.id.action_bottom_bar, R.id.btn_subscribe)));
        box.setText("");
        tap(room, child(room, R.id.action_bottom_bar, R.id.more_btn));
        // After the more tap, the action grid must lie wholly on screen.
        assertTrue(onScreen(room, room.findViewById(R.id.more_action_layout)));
    }
}
