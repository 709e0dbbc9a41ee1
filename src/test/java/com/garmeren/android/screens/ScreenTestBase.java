/*
 * Helpers for screen tests. They start activities under Robolectric the way the app does, then run
 * the main looper until asynchronous work settles. opened and started record every screen in one
 * static list, which closeScreens tears down after each test; started also destroys screens that
 * are already finishing. waitFor is the shared polling loop, and profile and post wrap proxy calls
 * so a test can read their results in line.
 */
package com.garmeren.android.screens;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.ServerTestBase;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Opens screens the way the app starts them and waits on the stand-in's answers. */
abstract class ScreenTestBase extends ServerTestBase {

    /** The activity that the app's own start method (given the calling screen) opens, set up. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T opened(java.util.function.Consumer<Activity> start) throws Exception {
        // A plain Activity that has been set up acts as the caller, so the start method's
        // startActivity call is recorded on its shadow and that intent is handed to started.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        start.accept(caller);
        // The unchecked cast relies on the caller naming the type the intent opens; a wrong type
        // fails with ClassCastException where the result is assigned.
        return (T) started(shadowOf(caller).getNextStartedActivity());
    }

    /** The screens a test opened: closed after it, so that none stays on the event bus or keeps a thread running. */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void closeScreens() {
        for (ActivityController<?> screen : opened) {
            // finish first marks the screen as finishing, then the controller drives pause, stop
            // and destroy; clearing the list keeps this static from carrying screens into the next
            // test.
            screen.get().finish();
            screen.pause().stop().destroy();
        }
        opened.clear();
    }

    /** Opens the screen that the intent names; screens that finished before it are destroyed, as Android does. */
    static Activity started(Intent intent) throws Exception {
        // The predicate both tests and tears down: destroy returns the controller and never null,
        // so every finishing screen is destroyed and dropped from the list.
        opened.removeIf(screen -> screen.get().isFinishing() && screen.pause().stop().destroy() != null);
        // The intent must carry an explicit component, and its class must be an Activity subclass.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        opened.add(screen);
        Activity activity = screen.get();
        // 100 ms of looper time lets work posted during setup run before the test reads the
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Each pass checks the condition, moves the looper's clock 50 ms ahead and sleeps 20 ms of
        // real time so other threads can answer. The limit is 10 s of wall time, and the final
        // assert fails with the given message if the condition still does not hold.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(what, condition.getAsBoolean());
    }

    /** A chat posted in the event, made through the app's proxy. */
    static Chat post(Long eventId, NameValue... fields) throws InterruptedException {
        return chatApi(eventId, null, fields);
    }

    /** The texts a view shows, in order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that isn't VISIBLE adds nothing, and neither do any of its children.
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /** Waits until a screen of the app starts the given activity, and returns its intent. */
    static Intent startedOf(Class<? extends Activity> type) throws InterruptedException {
        List<String> started = new ArrayList<>();
        Intent[] found = new Intent[1];
        waitFor(type.getSimpleName() + " started, not only " + started, () -> {
            // Each poll takes intents from the application's queue of started activities until one
            // matches the wanted class; every intent read is removed from the queue, and intents
            // after the match stay there for later calls.
            for (Intent next; found[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName()))
                    found[0] = next;
                started.add(String.valueOf(next.getComponent()));
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The signed-in user's profile, as the server stand-in keeps it. */
    protected static Event profile() {
        AtomicReference<Event> read = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        // The callback's event comes back through a latch; an interrupt becomes an AssertionError,
        // so callers don't have to declare it.
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                read.set(event);
                done.countDown();
            }
        });
        try {
            await(done);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return read.get();
    }
}
