package com.garmeren.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import com.garmeren.android.httpproxy.ServerTestBase;
import com.garmeren.android.irc.IRCConstants;
import com.garmeren.android.service.IMService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stub.IrcStub;
import stub.WebServiceStub;
import stub.WebSocketPushStub;

/**
 * The host's part of the start: with the stand-ins running (the server on port 8089, the chat server on the app's IRC
 * port 8080, the push websocket on 8090), opens the manifest's launcher activity, lets it move on, and prints the screen
 * it opens. Run it with -Dtest=StartHost.
 */
@RunWith(RobolectricTestRunner.class)
public class StartHost {
    @Test
    public void start() throws Exception {
        StandIns server = new StandIns();
        try {
            Activity screen = launch();
            System.out.println("Screen: " + screen.getClass().getName());
            // The launched screen is cast to FragmentActivity; any other activity makes this
            // throw.
            for (Fragment fragment : ((FragmentActivity) screen).getSupportFragmentManager().getFragments())
                System.out.println("  fragment " + fragment.getClass().getName());
            printTexts(screen.getWindow().getDecorView());
        } finally {
            server.close();
        }
    }

    /** Starts the launcher activity, waits (at most 30 s) until it starts the next one, and returns that one, set up. */
    static Activity launch() throws Exception {
        // The launcher intent comes from the package manager, which answers from the app's
        // manifest.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ShadowActivity splash = shadowOf(open(launcher));
        Intent next = null;
        // Started intents without a component (an earlier screen's permission request) are no screen of the app.
        for (long end = System.currentTimeMillis() + 30000; (next == null || next.getComponent() == null) && System.currentTimeMillis() < end; ) {
            next = splash.getNextStartedActivity();
            if (next == null)
                idle(100);
        }
        if (next == null || next.getComponent() == null)
            throw new AssertionError("the launcher activity started no other activity");
        // The new screen is marked top of the task before it is returned.
        return onTop(open(next));
    }

    /** Opens the activity that the given one started last, set up, as Android would; fails if it started none. */
    static Activity next(Activity from) throws Exception {
        // getNextStartedActivity consumes the intent, so a second call for the same start fails.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null)
            throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        return onTop(open(next));
    }

    /**
     * Shared by every test in the run; sameApp clears it when the application changes and close
     * empties it newest first.
     */
    private static final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    private static Activity open(Intent intent) throws ClassNotFoundException {
        // Called first so controllers left from an earlier test's application are dropped before
        // this one is added.
        sameApp();
        opened.add(Robolectric.buildActivity(activityClass(intent), intent).setup());
        return opened.get(opened.size() - 1).get();
    }

    /** As Android would, reports the opened screen as the top of the app's task (ActivityManager.getRunningTasks). */
    private static Activity onTop(Activity screen) throws InterruptedException {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = screen.getComponentName();
        // The task list holds just this one task, so getRunningTasks reports the opened screen as
        // the app's top.
        shadowOf((ActivityManager) screen.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        idle(0);
        return screen;
    }

    /** The stand-ins a start talks to, the push stand-in told of the server's chain messages; close stops the app's IM channel, then them. */
    static class StandIns implements AutoCloseable {
        final WebServiceStub server = WebServiceStub.start(8089);
        IrcStub irc = IrcStub.start(IRCConstants.IRC_PORT);
        final WebSocketPushStub push = WebSocketPushStub.start(8090);

        StandIns() throws IOException {
            server.chainHook = push::chainMessage;
            CacheStub.getInstance().setAppConfiguration(null); // a new start reads the saved config, none left in memory by an earlier test
        }

        @Override
        public void close() throws InterruptedException {
            try {
                sameApp(); // only this test's screens: Robolectric forgets what an earlier test's screens registered
                for (int i = opened.size() - 1; i >= 0; i--) // the screens opened go, and with them what they registered
                    opened.remove(i).pause().stop().destroy();
                // The IM channel is told to stop first, and idle(200) lets what that posted or
                // started reach the service built here.
                IMService.keepAlive(RuntimeEnvironment.getApplication(), false);
                IMService.disconnect(RuntimeEnvironment.getApplication());
                idle(200);
                if (imService != null)
                    imService.destroy();
            } finally {
                imService = null;
                push.stop();
                irc.stop();
                server.stop();
                ServerTestBase.awaitCalls();
            }
        }
    }

    /**
     * Built by idle on the first IMService start; it is null when the app has started none.
     */
    private static ServiceController<IMService> imService;
    /**
     * The application the static state belongs to; a different one means a new test.
     */
    private static Application hostedApp;

    /** Screens and services of an earlier test's app are no longer this host's. */
    private static void sameApp() {
        if (RuntimeEnvironment.getApplication() != hostedApp) {
            hostedApp = RuntimeEnvironment.getApplication();
            imService = null;
            opened.clear();
        }
    }

    /**
     * Runs the main looper's due tasks, then, for about the given time, lets its clock go on in steps of 100 ms (waiting
     * 20 ms a step, so other threads' answers come in). Each start of IMService that the app made goes to the service as
     * Android would hand it: created once, then onStartCommand. Other services the app starts stay recorded only, as
     * Robolectric leaves them.
     */
    static void idle(long millis) throws InterruptedException {
        sameApp();
        Application app = RuntimeEnvironment.getApplication();
        // The loop body always runs once, so idle(0) is a single pass over due tasks and started
        // services.
        for (long end = System.currentTimeMillis() + millis; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            // Every started service is drained; starts of other services are consumed and skipped.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (!IMService.class.getName().equals(intent.getComponent().getClassName()))
                    continue;
                // The first start creates the service and later ones reuse it with the new intent,
                // so onCreate runs only once.
                imService = imService == null ? Robolectric.buildService(IMService.class, intent).create() : imService.withIntent(intent);
                imService.startCommand(0, 0);
            }
            if (System.currentTimeMillis() >= end)
                return;
            // The looper clock moves 100 ms per step while wall time moves about 20 ms, so
            // idle(500) can push the clock ahead by up to about 2.5 s.
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }

    private static void printTexts(View view) {
        // isShown skips hidden views and, with them, everything inside.
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
