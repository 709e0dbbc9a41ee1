package com.garmeren.module.ama;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.ServerTestBase;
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
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class AmaActivityPayTest extends ServerTestBase {

    @Test
    public void aQuestionWithAPriceShowsWhyNothingWasPaid() throws Exception {
        User expert = signUp("expert@example.com", "secret");
        // The expert's question channel.
        AtomicReference<Event> channel = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", "Ask me"));
        params.add(new NameValue("transferinfo", "#iCMD=:"));
        EventProxy.getInstance().eventApi(null, params, new EventCallback() {
            @Override
            public void callback(Event event) {
                channel.set(event);
                done.countDown();
            }
        });
        await(done);

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AmaActivity.goActivity(host, channel.get().ID, expert.ID);
        Intent started = shadowOf(host).getNextStartedActivity();
        ActivityController<AmaActivity> controller = Robolectric.buildActivity(AmaActivity.class, started).setup();
        AmaActivity ama = controller.get();
        try {
            Field profile = AmaActivity.class.getDeclaredField("profile");
            profile.setAccessible(true);
            for (int i = 0; i < 200 && profile.get(ama) == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }

            // The expert asks 10 CNY or 1.50 USD a question; without WeChat the asker pays by PayPal.
            EventBus.getBus().post(new GoSetPointEvent(GoSetPointEvent.TYPE_CASH));
            ShadowActivity.IntentForResult setPrice = shadowOf(ama).getNextStartedActivityForResult();
            AmaSetPointActivity prices = Robolectric.buildActivity(AmaSetPointActivity.class, setPrice.intent).setup().get();
            ((EditText) prices.findViewById(R.id.cny_edit_box)).setText("10");
            ((EditText) prices.findViewById(R.id.usd_edit_box)).setText("1.5");
            prices.onOptionsItemSelected(new RoboMenuItem(R.id.action_finish));
            shadowOf(ama).receiveResult(setPrice.intent, Activity.RESULT_OK, shadowOf(prices).getResultIntent());

            EventBus.getBus().post(new SubmitQuestionEvent("How do I start?"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("PayPal is not available on this device", ShadowToast.getTextOfLatestToast());
        } finally {
            controller.destroy();
        }
    }
}
