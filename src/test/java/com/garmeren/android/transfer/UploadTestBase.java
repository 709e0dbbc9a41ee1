/*
 * A base for transfer tests. Before each test it fetches the server's config JSON over HTTP and
 * applies it to TransferConfig. It also gives helpers that wait while pumping the Robolectric main
 * looper, replay a picker screen's result back to its caller, and read a URL's bytes. server comes
 * from ServerTestBase.
 */
package com.garmeren.android.transfer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.httpproxy.ServerTestBase;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Runs the app against the server stand-in with the whole config json applied as the splash screen applies it, the
 * transfer settings too: uploads go to the stand-in's S3.
 */
public abstract class UploadTestBase extends ServerTestBase {

    @Before
    public void applyTransferConfig() throws Exception {
        // Runs before every test and fetches synchronously, so TransferConfig matches this
        // server's port before the test body begins.
        TransferConfig.get().parseInitData(CommonProxy.getInstance().callSync("http://localhost:" + server.getPort() + "/hotfix/garmeren.json"));
    }

    /** Lets the main looper, where the SDK and the screens report, run until the condition holds (20 s at most). */
    protected static void until(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked first, so one that already holds returns at once. Each round
        // advances the main looper 50 ms and then sleeps 20 ms of real time so background threads
        // can progress. The deadline is 20000 ms of wall clock from entry.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop, so one that turned true on the last
        // round still passes.
        assertTrue("not done within 20 s", condition.getAsBoolean());
    }

    /**
     * Runs the picker that the screen has just started, answers its system picker with the file, and hands the
     * picker's result back to the screen.
     */
    protected static void pick(Activity screen, File file) throws Exception {
        // The request the screen most recently made with startActivityForResult. Its intent names
        // the picker class to build.
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        // setup runs the picker through create, start and resume, so it sends its own
        // start-for-result request to the system picker.
        Activity picker = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class), started.intent).setup().get();
        Intent system = shadowOf(picker).getNextStartedActivityForResult().intent;
        // Answers the picker's system request with RESULT_OK and a file Uri, as a user choosing
        // the file would.
        shadowOf(picker).receiveResult(system, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Hands back whatever code and data the picker set as its result, matched to the screen's
        // original request intent.
        shadowOf(screen).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /**
     * Reads the whole response body. Try-with-resources closes the stream even when the read
     * fails.
     */
    protected static byte[] open(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
