package com.garmeren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.activeandroid.ActiveAndroid;
import com.garmeren.android.activities.LoginActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.LoginCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;

import com.squareup.otto.Bus;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stub.WebServiceStub;

/**
 * A new user as the app meets one: the launcher opens the login screen on the server stand-in, the user signs up
 * (kept as LoginActivity keeps it), and the launcher then opens the main screen (the profile form if the user gave no name).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LauncherMainTestBase {
    protected WebServiceStub server;
    protected Activity screen;
    protected MainActivity main;
    private User user;

    private final Map<Class<?>, Set<Object>> subscribed = new HashMap<>();

    @Before
    public void signUpAndOpenMain() throws Exception {
        handlers().forEach((type, set) -> subscribed.put(type, new HashSet<>(set)));
        ActiveAndroid.dispose();
        ActiveAndroid.initialize(RuntimeEnvironment.getApplication());
        server = WebServiceStub.start(8089);
        assertEquals(LoginActivity.class, StartHost.launch().getClass());
        final Event[] profile = new Event[1];
        CountDownLatch done = new CountDownLatch(1);
        UserProxy.getInstance().regitster("ann@example.com", "secret12", firstName(), firstName().isEmpty() ? "" : "Lee", "ann", "en", "", "", "", "0", new LoginCallback() {
            @Override
            public void callback(Event node, User signedUp, String fname, String lname, String iconurl, String pwd) {
                user = signedUp;
                profile[0] = node;
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        DaoCore.save(user);
        AppConfiguration.get().ACCOUNT_ID = user.ID;
        AppConfiguration.get().PROFILE_ID = profile[0].ID;
        AppConfiguration.save();
        screen = StartHost.launch();
        main = screen instanceof MainActivity ? (MainActivity) screen : null;
    }

    protected String firstName() {
        return "Ann";
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        ActiveAndroid.dispose();
        // the screens of this test leave the bus, which outlives it
        handlers().forEach((type, set) -> set.retainAll(subscribed.getOrDefault(type, Collections.emptySet())));
    }

    @SuppressWarnings("unchecked")
    private static Map<Class<?>, Set<Object>> handlers() throws Exception {
        Field field = Bus.class.getDeclaredField("handlersByType");
        field.setAccessible(true);
        return (Map<Class<?>, Set<Object>>) field.get(EventBus.getBus());
    }

    /** Runs the main looper until the condition holds, at most 10 s. */
    protected static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return condition.getAsBoolean();
    }
}
