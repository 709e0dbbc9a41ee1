/*
 * Base for Robolectric tests that begin on whatever screen the launcher opens for a freshly
 * signed-up user. launchSignedIn runs before each test: it snapshots the bus's handler sets,
 * resets ActiveAndroid, applies the served config, registers through UserProxy and waits on a
 * latch, saves the account and profile ids in AppConfiguration, optionally writes a merged config
 * asset, and only then launches. Subclasses steer that path by overriding firstName and shipped,
 * and move on with follow, which records each controller. closeAll tears those down newest first
 * and then trims the bus back to its snapshot.
 */
package com.garmeren.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.activeandroid.ActiveAndroid;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.LoginCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.otto.Bus;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Screens as a user reaches them: a user signed up on the stand-ins (StartHost.StandIns), the launcher run to the
 * screen it opens for him (the main screen; the profile form if he gave no name), and each further screen built from
 * the intent the one before it started. What a test opens is closed again after it, the IM channel that the main
 * screen started with it, and what registered on the event bus, which outlives the test, leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LaunchedScreenTestBase {
    /**
     * Whatever the launcher opened; main is the same object when it is a MainActivity and null
     * otherwise, as when an empty firstName sends the user to the profile form.
     */
    protected Activity screen;
    protected MainActivity main;
    private StartHost.StandIns standIns;
    /**
     * Controllers built by follow, in the order they were opened; closeAll walks the list
     * backwards so a later screen is destroyed before the one that started it.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Copy of the bus's handler sets taken before the test, keyed by event type; closeAll cuts the
     * live sets back to it, so handlers registered during this test cannot receive events in later
     * tests.
     */
    private final Map<Class<?>, Set<Object>> subscribed = new HashMap<>();

    @Before
    public void launchSignedIn() throws Exception {
        // Each set is copied, so registrations made during the test do not also change the
        // snapshot.
        handlers().forEach((type, set) -> subscribed.put(type, new HashSet<>(set)));
        // Disposing before initialize binds ActiveAndroid to this test's application rather than
        // one left over from an earlier test.
        ActiveAndroid.dispose();
        ActiveAndroid.initialize(RuntimeEnvironment.getApplication());
        standIns = new StartHost.StandIns();
        // the stand-in's config, as the splash applies it, so that the sign-up reaches the stand-in
        AppConfiguration.get().parseInitData(CommonProxy.getInstance().callSync("http://localhost:8089/hotfix/garmeren.json"));
        // One-element arrays let the callback hand its results back; the latch's countDown before
        // await makes those writes visible to this thread.
        final User[] user = new User[1];
        final Event[] profile = new Event[1];
        CountDownLatch done = new CountDownLatch(1);
        // The last name is empty exactly when the first name is, so an override that returns ""
        // signs up a user with no name at all.
        UserProxy.getInstance().regitster("ann@example.com", "secret12", firstName(), firstName().isEmpty() ? "" : "Lee", "ann", "en", "", "", "", "0", new LoginCallback() {
            @Override
            public void callback(Event node, User u, String fname, String lname, String iconurl, String pwd) {
                user[0] = u;
                profile[0] = node;
                done.countDown();
            }
        });
        // Fails the setup when no answer came within 10 s, before user[0] and profile[0] are read.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        DaoCore.save(user[0]);
        AppConfiguration.get().ACCOUNT_ID = user[0].ID;
        AppConfiguration.get().PROFILE_ID = profile[0].ID;
        // The ids from the registration reply are saved before StartHost.launch, so the launch
        // starts from a signed-in account.
        AppConfiguration.save();
        String shipped = shipped();
        if (shipped != null) { // the stand-in serves the config of that build: the asset's settings with the build's own
            // The merge copies every key of the shipped json over the asset's: an asset {a:1,b:2}
            // with shipped {b:3} gives {a:1,b:3}, written to target/build-assets.
            JsonObject config = new JsonParser().parse(new String(Files.readAllBytes(Paths.get("src/main/assets/garmeren.json")), StandardCharsets.UTF_8)).getAsJsonObject();
            new JsonParser().parse(shipped).getAsJsonObject().entrySet().forEach(setting -> config.add(setting.getKey(), setting.getValue()));
            Files.write(Files.createDirectories(Paths.get("target/build-assets")).resolve("garmeren.json"), config.toString().getBytes(StandardCharsets.UTF_8));
            // closeAll clears this property, so the merged directory does not carry over into the
            // next test.
            System.setProperty("stub.assets", "target/build-assets");
        }
        screen = StartHost.launch();
        main = screen instanceof MainActivity ? (MainActivity) screen : null;
    }

    /** The first name the user signs up with; with none, the launcher opens the profile form. */
    protected String firstName() {
        return "Ann";
    }

    /**
     * The settings that the build under test ships besides the asset's (as json; null, none). It is asked once the user
     * has signed up, before the launcher runs, so it may also ready that build's channels on the stand-in.
     */
    protected String shipped() throws Exception {
        return null;
    }

    @After
    public void closeAll() throws Exception {
        try {
            for (int i = opened.size() - 1; i >= 0; i--)
                opened.get(i).pause().stop().destroy();
        } finally {
            // Runs in finally, so the StandIns, the property, the database and the bus are reset
            // even when closing a screen throws.
            standIns.close();
            System.clearProperty("stub.assets");
            ActiveAndroid.dispose();
            // retainAll drops every handler added since the snapshot; a type first registered
            // during this test is left with an empty set.
            handlers().forEach((type, set) -> set.retainAll(subscribed.getOrDefault(type, Collections.emptySet())));
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<Class<?>, Set<Object>> handlers() throws Exception {
        // The map comes out of the bus by reflection; field.get returns the bus's own sets, so
        // changing them changes what the bus delivers.
        Field field = Bus.class.getDeclaredField("handlersByType");
        field.setAccessible(true);
        return (Map<Class<?>, Set<Object>>) field.get(EventBus.getBus());
    }

    /** The screen that {@code from} started last, opened as Android would open it. */
    protected <T extends Activity> T follow(Activity from, Class<T> type) {
        // Fails unless the last started intent targets type; that same intent then builds the
        // screen, so its extras reach it.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("started " + next, next != null && type.getName().equals(next.getComponent().getClassName()));
        // setup drives the screen to resumed; the controller is kept so closeAll can pause, stop
        // and destroy it.
        ActivityController<T> controller = Robolectric.buildActivity(type, next).setup();
        opened.add(controller);
        // Idling runs the work the new screen posted while starting, before the test looks at it.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Lays the screen out at a phone's size, so that lists have made their rows. */
    protected static View laidOut(View root) {
        // Both specs are EXACTLY, so the root takes exactly 1080 by 1920 pixels and lays its rows
        // out within that.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return root;
    }

    protected static void await(CountDownLatch latch) throws InterruptedException {
        assertTrue("no answer within 10 s", latch.await(10, TimeUnit.SECONDS));
        // After the answer, idling lets the main-thread work it posted run before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 10 s of answers from the stand-in. */
    protected static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // Each round advances the looper's clock by 100 ms and sleeps 50 ms of real time, so
        // delayed posts fire too; the 10 s deadline is wall-clock time.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("no " + what + " within 10 s", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
