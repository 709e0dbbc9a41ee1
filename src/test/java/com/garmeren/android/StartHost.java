package com.garmeren.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.TimeUnit;

import stub.WebServiceStub;

/**
 * The host's part of the start: with the server stand-in on port 8089, opens the manifest's launcher activity, lets it
 * move on, and prints the screen it opens. Run it with -Dtest=StartHost.
 */
@RunWith(RobolectricTestRunner.class)
public class StartHost {
    @Test
    public void start() throws Exception {
        WebServiceStub server = WebServiceStub.start(8089);
        try {
            Activity screen = launch();
            System.out.println("Screen: " + screen.getClass().getName());
            for (Fragment fragment : ((FragmentActivity) screen).getSupportFragmentManager().getFragments())
                System.out.println("  fragment " + fragment.getClass().getName());
            printTexts(screen.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    /** Starts the launcher activity, waits (at most 30 s) until it starts the next one, and returns that one, set up. */
    static Activity launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ShadowActivity splash = shadowOf(Robolectric.buildActivity(activityClass(launcher), launcher).setup().get());
        Intent next = null;
        // Started intents without a component (an earlier screen's permission request) are no screen of the app.
        for (long end = System.currentTimeMillis() + 30000; (next == null || next.getComponent() == null) && System.currentTimeMillis() < end; ) {
            next = splash.getNextStartedActivity();
            if (next == null) {
                shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
            }
        }
        if (next == null || next.getComponent() == null)
            throw new AssertionError("the launcher activity started no other activity");
        Activity screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }

    private static void printTexts(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
