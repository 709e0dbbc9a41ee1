package com.garmeren.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.httpproxy.ServerTestBase;
import com.garmeren.android.transfer.TransferConfig;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A user signed up on the server stand-in, with the shipped config asset applied; screens are
 * opened from the intents that the app's start methods send, and closed after the test.
 */
public abstract class SignedInTestBase extends ServerTestBase {
    /**
     * Holds every controller made by open, so closeScreens can tear them down in opening order.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void signIn() throws Exception {
        // the splash screen's part: the hotfix config also sets the file transfers up
        TransferConfig.get().parseInitData(CommonProxy.getInstance().callSync("http://localhost:" + server.getPort() + "/hotfix/garmeren.json"));
        signUp("ann@example.com", "secret");
        AppConfiguration.save();
    }

    @After
    public void closeScreens() {
        // Each screen goes through pause, stop and destroy, so what it registered is released
        // before the next test.
        for (ActivityController<?> controller : opened)
            controller.pause().stop().destroy();
    }

    /** Opens the activity that the intent names, as the app's start method sends it. */
    protected <T extends Activity> T open(Intent intent) throws Exception {
        // The intent must name a component; an implicit intent makes getComponent return null and
        // this line throw.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start, resume and visible, as Robolectric
        // defines it.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        // Runs what the new screen posted during its start, so the caller sees it settled.
        shadowOf(Looper.getMainLooper()).idle();
        // The cast is unchecked; a wrong T fails with ClassCastException where the caller assigns
        // the result.
        return (T) controller.get();
    }

    /** The next screen that the given one starts (waiting at most 10 s for the stand-in's answers). */
    protected static Intent next(ContextWrapper from) throws InterruptedException {
        ShadowContextWrapper shadow = Shadow.extract(from);
        Intent[] started = new Intent[1];
        // One-element array because the lambda cannot assign a local; getNextStartedActivity
        // consumes the intent it returns.
        waitUntil(() -> (started[0] = shadow.getNextStartedActivity()) != null);
        return started[0];
    }

    /** The row at position of a list, laid out on a phone-sized screen. */
    protected static View row(RecyclerView list, int position) {
        // Exact 1080 x 1920 px specs, then a layout over the same area, let the layout manager
        // create rows; a row beyond that area gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** Lets the stand-in's answers arrive and the main thread run them, until done (at most 10 s). */
    protected static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Idles first, then tests, then sleeps 20 ms, so the condition is tried at least once;
        // after 10 s of wall time it fails.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
        }
        throw new AssertionError("not done within 10 s");
    }
}
