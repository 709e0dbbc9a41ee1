/*
 * Drives the AMA screen against the server that ServerTestBase provides. First the expert sets a
 * cash price: AmaSetPointActivity is opened from the own page, the result is handed back, and the
 * test polls the stored profile until the server holds the new price. Then a second signed-up user
 * submits a question on the expert's page, and the test reads the toast shown when that payment
 * path cannot go on. open builds AmaActivity from the intent goActivity starts and waits for it to
 * load its profile. profile reads the stored profile by blocking on a latch until the proxy's
 * callback fires.
 */
package com.garmeren.module.ama;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.ServerTestBase;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class AmaActivityPayTest extends ServerTestBase {

    @Test
    public void aQuestionAtTheExpertsPriceShowsWhyNothingWasPaid() throws Exception {
        User expert = signUp("expert@example.com", "secret");
        // The expert asks 10 CNY or 1.50 USD a question, set on the own AMA page.
        ActivityController<AmaActivity> own = open(expert.ID);
        // Posting this on the shared bus makes the open own page start the price screen for a
        // result; the next line takes that pending request from the shadow.
        EventBus.getBus().post(new GoSetPointEvent(GoSetPointEvent.TYPE_CASH));
        ShadowActivity.IntentForResult setPrice = shadowOf(own.get()).getNextStartedActivityForResult();
        AmaSetPointActivity prices = Robolectric.buildActivity(AmaSetPointActivity.class, setPrice.intent).setup().get();
        ((EditText) prices.findViewById(R.id.cny_edit_box)).setText("10");
        ((EditText) prices.findViewById(R.id.usd_edit_box)).setText("1.5");
        prices.onOptionsItemSelected(new RoboMenuItem(R.id.action_finish));
        // Robolectric does not deliver a result between separately built activities, so the price
        // screen's result intent is handed back to the own page by hand.
        shadowOf(own.get()).receiveResult(setPrice.intent, Activity.RESULT_OK, shadowOf(prices).getResultIntent());
        own.destroy();
        // Polls up to 200 × 50 ms, about 10 s, and then falls through; the 1.5 typed in the USD
        // box is expected back as 150, and the 10 typed in the CNY box as 1000 in the assertion
        // below.
        for (int i = 0; i < 200 && profile(expert.ID).m_CashPointsAMA != 150; i++)
            Thread.sleep(50);
        assertEquals(1000, (int) profile(expert.ID).m_PointsAMA);

        // An asker on the expert's page pays by PayPal without WeChat; PayPal is not here.
        signUp("asker@example.com", "secret");
        ActivityController<AmaActivity> ask = open(expert.ID);
        try {
            EventBus.getBus().post(new SubmitQuestionEvent("How do I start?"));
            // Runs the work queued on the main thread so the toast exists before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("PayPal is not available on this device", ShadowToast.getTextOfLatestToast());
        } finally {
            // Destroyed in finally so a failed assertion does not leave this activity alive for
            // later tests.
            ask.destroy();
        }
    }

    /** The expert's AMA page as the app's links open it: channel 16, with the expert's profile loaded. */
    private static ActivityController<AmaActivity> open(Long expert) throws Exception {
        // A throwaway host activity whose only job is to record the intent that goActivity starts.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AmaActivity.goActivity(host, 16L, expert);
        ActivityController<AmaActivity> controller = Robolectric.buildActivity(AmaActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        // profile is private, so reflection is the only way to see when the screen has loaded the
        // expert; the loop sleeps and idles the main looper up to 200 times, and it returns the
        // controller even if the field is still null.
        Field profile = AmaActivity.class.getDeclaredField("profile");
        profile.setAccessible(true);
        for (int i = 0; i < 200 && profile.get(controller.get()) == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controller;
    }

    private static Event profile(Long accountId) throws InterruptedException {
        AtomicReference<Event> got = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        // The callback may run off the test thread, so the result goes through an AtomicReference
        // and the latch, and await blocks until countDown.
        UserProxy.getInstance().getProfile(accountId, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                got.set(event);
                done.countDown();
            }
        });
        await(done);
        return got.get();
    }
}
