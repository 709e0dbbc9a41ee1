/*
 * Runs the inherited Stripe payment flow for buying from one event passed in as JSON. onCreate
 * rebuilds the event from the "eventJson" extra and sets the fields the parent uses before the
 * parent's own creation runs. When a ConfirmStripeEvent arrives, the event and then its owner's
 * profile are fetched again, and payment proceeds only if the owner has a stripeAccountId. After
 * payment, recordPayInformation posts the token and amount as a comment and returns that comment
 * to the caller as JSON.
 */
package com.garmeren.module.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garmeren.android.activities.abstractactivity.StripePayActivity;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.module.fund.event.ConfirmStripeEvent;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.util.List;

public class CreateOrderActivity extends StripePayActivity {


    public static final String TAG = "CreateDonateActivity";
    public Long fundId;
    Event mEvent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The labels and the host event are assigned before super.onCreate, so they are already
        // set when the inherited creation code runs.
        amountTagText = "Check  price";
        confirmTagText = "Confirm your order";
        if (getIntent() != null) {
            String eventJson = getIntent().getStringExtra("eventJson");
            mEvent = new Gson().fromJson(eventJson, Event.class);
        }
        // The event's ID also serves as fundId, the target of both the payment comment and the
        // later event fetch.
        fundId = mEvent.ID;
        host = mEvent;
        EVENT_STARTUP = host.StartUp;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void recordPayInformation(int amount, String token) {
        // The Stripe token travels as the "message" value and the amount as "photoid"; the comment
        // is sent with fundId in both ID positions and the fixed arguments 1 and 63.
        final List<NameValue> dataMap = NameValue.list();
        dataMap.add(new NameValue("message", token));
        dataMap.add(new NameValue("photoid", amount));
        CommentProxy.getInstance().sendComment(fundId, fundId, 1, 63, dataMap, new CommentCallback() {
            @Override
            public void callback(final Comment comment) {
                dismissProgress();
                // Only a successful call with a non-null comment finishes the screen, with
                // RESULT_OK and the comment under COMMENT_JSON. On failure the progress is
                // dismissed and the user stays on this screen.
                if (this.ret == 1 && comment != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent data = new Intent();
                            data.putExtra("COMMENT_JSON", new Gson().toJson(comment));
                            setResult(Activity.RESULT_OK, data);
                            finish();
                        }
                    });
                }
            }
        });
    }

    @Subscribe
    public void whenDonationConfirmed(ConfirmStripeEvent event) {
        showProgress();
        EventProxy.getInstance().getEvent(fundId, new EventCallback() {
            @Override
            public void callback(Event fundEvent) {
                if (this.ret == 1 && fundEvent != null) {
                    UserProxy.getInstance().getProfile(fundEvent.AccountID, new EventCallback() {
                        @Override
                        public void callback(Event event) {
                            // If either lookup fails, submission is skipped and the progress dismissed.
                            if (this.ret == 1 && event != null) {
                                host = event;
                                // host now holds the owner's profile rather than the item event.
                                // The donation is submitted only when that profile has a
                                // stripeAccountId transfer entry.
                                if (host.hasTransferInfo("stripeAccountId")) {
                                    submitDonate();
                                } else {
                                    dismissProgress();
                                }
                            } else {
                                dismissProgress();
                            }
                        }
                    });
                } else {
                    dismissProgress();
                }
            }
        });
    }

    /**
     * Entry point for this screen: the caller passes the event serialised as JSON and receives the
     * result under request code 37.
     */
    public static void createDonate(Activity activity, String eventJson) {
        Intent intent = new Intent(activity, CreateOrderActivity.class);
        intent.putExtra("eventJson", eventJson);
        activity.startActivityForResult(intent, 37);
    }

}
