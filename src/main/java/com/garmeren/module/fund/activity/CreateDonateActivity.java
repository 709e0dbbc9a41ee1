/*
 * Collects a donation for a fund event through the Stripe payment flow inherited from
 * StripePayActivity, then records it as a comment on that event. createDonate launches the
 * activity for a result with the fund id, and onCreate reads that id or finishes. When a
 * ConfirmStripeEvent arrives, the activity loads the event and then the profile of its AccountID,
 * and calls submitDonate only if that host has a stripeAccountId. recordPayInformation posts the
 * comment and returns it as JSON to the caller.
 */
package com.garmeren.module.fund.activity;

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

public class CreateDonateActivity extends StripePayActivity
{
    public static final String TAG = "CreateDonateActivity";

    public Long fundId;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Assigned before super.onCreate, so the labels are already in place when the parent's
        // onCreate runs.
        amountTagText = "Enter your donation";
        confirmTagText = "Confirm your donation";

        super.onCreate(savedInstanceState);

        // Without an id there is nothing to donate to, so the activity closes at once; the return
        // keeps fundId from being read.
        if (!getIntent().hasExtra("EVENT_ID"))
        {
            finish();
            return;
        }

        fundId = getIntent().getLongExtra("EVENT_ID", 0L);
    }

    @Override
    protected void recordPayInformation(int fee, String tag) {
        List<NameValue> nameValues = NameValue.list();
        nameValues.add(new NameValue("message", tag));
        nameValues.add(new NameValue("photoid", fee));
        CommentProxy.getInstance().sendComment(fundId, fundId, 1, 33, nameValues, new CommentCallback() {
            @Override
            public void callback(final Comment comment) {
                dismissProgress();
                // Only a successful result with a comment closes the activity. In every other case
                // the progress indicator is dismissed and the activity stays open.
                if (this.ret == 1 && comment != null) {
                    // Setting the result and finishing are moved onto the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            intent.putExtra("COMMENT_JSON", new Gson().toJson(comment));
                            CreateDonateActivity.this.setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
                }

            }
        });
    }

    /**
     * Each failure branch below, at the event, the profile or the Stripe account check, dismisses
     * the progress indicator shown here.
     */
    @Subscribe
    public void whenDonationConfirmed(ConfirmStripeEvent event)
    {
        showProgress();
        EventProxy.getInstance().getEvent(fundId, new EventCallback()
        {
            @Override
            public void callback(final Event event)
            {
                if (this.ret == 1 && event != null)
                {
                    UserProxy.getInstance().getProfile(event.AccountID, new EventCallback()
                    {
                        @Override
                        public void callback(Event event)
                        {
                            if (this.ret == 1 && event != null)
                            {
                                // The profile comes back as an Event and is kept as host, which
                                // the Stripe check and submitDonate then use.
                                CreateDonateActivity.this.host = event;
                                if (CreateDonateActivity.this.host.hasTransferInfo("stripeAccountId"))
                                {
                                    CreateDonateActivity.this.submitDonate();
                                }
                                else
                                {
                                    dismissProgress();
                                }
                            }
                            else
                            {
                                dismissProgress();
                            }
                        }
                    });
                }
                else
                {
                    dismissProgress();
                }
            }
        });
    }

    public static void createDonate(Activity activity, Long fundId)
    {
        Intent intent = new Intent(activity, CreateDonateActivity.class);
        intent.putExtra("EVENT_ID", fundId);
        // The caller sees request code 37 when the COMMENT_JSON result comes back.
        activity.startActivityForResult(intent, 37);
    }
}
