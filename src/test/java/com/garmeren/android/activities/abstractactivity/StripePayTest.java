/*
 * Drives the card-payment screens end to end against the test server. Each test signs up the
 * accounts it needs, opens a donation or direct-pay activity, fills in amount, name and card, and
 * confirms. confirmTwentyFiveByCard only walks the screens. payTwentyFiveByCard also waits for the
 * outcome and checks that a toast appeared, the progress dialog closed and the activity stayed
 * open. The host-without-Stripe test reuses only the walking helper, because no toast is expected
 * there and it waits on the dialog instead.
 */
package com.garmeren.android.activities.abstractactivity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.CreateDirectPayActivity;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.ServerTestBase;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.module.fund.activity.CreateDonateActivity;
import com.stripe.android.view.CardInputWidget;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** Donations and paying a person: the card goes to Stripe, whose refusal is shown and ends the spinner. */
public class StripePayTest extends ServerTestBase {

    /** Signs up a payee whose profile holds a linked Stripe account, as binding one leaves it. */
    private User payee() throws InterruptedException {
        User payee = signUp("payee@example.com", "secret");
        // Stores the Stripe account marker on the profile named by AppConfiguration's PROFILE_ID;
        // the host-without-Stripe test leaves out exactly this step.
        eventApi(AppConfiguration.get().PROFILE_ID, new NameValue("transferinfo", "#stripeAccountId=acct_payee"));
        return payee;
    }

    /**
     * Builds the activity through setup and runs the flow, destroying it in finally so a failing
     * assertion does not leave the activity alive for the next test.
     */
    private void payTwentyFiveByCard(ActivityController<? extends StripePayActivity> controller) throws InterruptedException {
        try {
            payTwentyFiveByCard(controller.setup().get());
        } finally {
            controller.destroy();
        }
    }

    private void payTwentyFiveByCard(StripePayActivity activity) throws InterruptedException {
        confirmTwentyFiveByCard(activity);
        // Polls up to 200 rounds of 50 ms, about 10 seconds. Each round sleeps so the server
        // thread can answer, then idles the main looper so posted callbacks run. It stops as soon
        // as any toast exists.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(ShadowToast.getTextOfLatestToast());
        // The latest dialog is the spinner and must be closed, and the activity must not be
        // finishing, so an answer from Stripe keeps the user on the screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
    }

    /**
     * Walks the screens for an amount of 25 and returns right after the confirm click, without
     * waiting or checking, leaving both to the caller.
     */
    private void confirmTwentyFiveByCard(StripePayActivity activity) {
        ((EditText) activity.findViewById(R.id.amount_box)).setText("25");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_next));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_next));
        // Next is pressed twice before the looper is idled, and the idle runs the posted work so
        // the name box and card widget looked up below exist.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.name_edit_box)).setText("Bo Chen");
        CardInputWidget card = activity.findViewById(R.id.card_input_widget);
        // A complete test card is filled in before the third Next.
        card.setCardNumber("4242424242424242");
        card.setExpiryDate(12, 2030);
        card.setCvcCode("123");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_next));
        shadowOf(Looper.getMainLooper()).idle();
        // The charge answers asynchronously, which is why callers poll after this click.
        activity.findViewById(R.id.confirm_btn).performClick();
    }

    @Test
    public void aDonationShowsStripesAnswer() throws Exception {
        payee();
        Event fund = addEvent("Clean the lake");
        signUp("donor@example.com", "secret");
        Intent intent = new Intent().putExtra("EVENT_ID", fund.ID);
        // The fund is named by the EVENT_ID extra the donate activity is built with.
        payTwentyFiveByCard(Robolectric.buildActivity(CreateDonateActivity.class, intent));
    }

    /** The fund's host has linked no Stripe account: nothing is charged and the spinner ends. */
    @Test
    public void aDonationToAHostWithoutStripeEndsTheSpinner() throws Exception {
        signUp("host@example.com", "secret");
        Event fund = addEvent("Clean the lake");
        signUp("donor@example.com", "secret");
        ActivityController<CreateDonateActivity> controller = Robolectric.buildActivity(CreateDonateActivity.class, new Intent().putExtra("EVENT_ID", fund.ID));
        try {
            confirmTwentyFiveByCard(controller.setup().get());
            // Polls at most 100 rounds of 50 ms, about 5 seconds, and ends early once the spinner
            // is no longer showing; the assertion after the loop fails if it never closes.
            for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().isShowing(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            controller.destroy();
        }
    }

    @Test
    public void payingAPersonShowsStripesAnswer() throws Exception {
        User payee = payee();
        signUp("payer@example.com", "secret");
        // A direct payment names its payee by ACCOUNT_ID instead of an event id.
        Intent intent = new Intent().putExtra("ACCOUNT_ID", payee.ID);
        payTwentyFiveByCard(Robolectric.buildActivity(CreateDirectPayActivity.class, intent));
    }
}
