/*
 * Payment screen built on StripePayActivity for sending money straight to one account given by the
 * ACCOUNT_ID extra. When a ConfirmStripeEvent arrives it reloads that account's profile into host
 * and, if the profile has a stripeAccountId transfer entry, calls the inherited submitDonate.
 * recordPayInformation posts a comment with the memo and photo id on host. On success it returns
 * that comment as JSON in the result and finishes, then sends a chat notice to the receiver
 * through notifyThisGuy.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garmeren.android.activities.abstractactivity.StripePayActivity;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.module.fund.event.ConfirmStripeEvent;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.util.List;

public class CreateDirectPayActivity extends StripePayActivity {

    public static final String TAG = "CreateDonateActivity";
    public Long accountId;

    public void onCreate(Bundle savedInstanceState) {

        // Both labels are assigned before super.onCreate, so they already hold these values while
        // the base class's onCreate runs.
        amountTagText = "Enter your amount";
        confirmTagText = "Confirm your payment";

        super.onCreate(savedInstanceState);
        // Without an account to pay there is nothing to do; the return skips reading the extra.
        if (!getIntent().hasExtra("ACCOUNT_ID")) {
            finish();
            return;
        }
        accountId = getIntent().getLongExtra("ACCOUNT_ID", 0);

    }


    protected void recordPayInformation(int photoId, String memo) {
        List<NameValue> list = NameValue.list();
        list.add(new NameValue("message", memo));
        list.add(new NameValue("photoid", photoId));
        CommentProxy.getInstance().sendComment(host.ID, host.ID, 1, 24, list, new CommentCallback() {
            @Override
            public void callback(final Comment comment) {
                dismissProgress();
                // The progress dialog is dismissed for every response; only ret 1 with a non-null
                // comment returns a result.
                if (ret == 1 && comment != null) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            // The comment is serialized with Gson so the caller, started with
                            // request code 42, can rebuild it from COMMENT_JSON.
                            intent.putExtra("COMMENT_JSON", new Gson().toJson(comment));
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });

                    // Runs right after the finish is queued and does not wait for it or affect the
                    // result.
                    notifyThisGuy();

                }
            }
        });

    }

    // looks up the chat room with the receiver and sends a transfer notice there
    private void notifyThisGuy(){
        Long virtualAccount = 1037556L;
        // The query command is built from the receiver's account id, e.g. account 7 gives ":?@7";
        // the first like in the callback's likes list supplies the room id and the target for the
        // chat message.
        String command = ":?@" + host.AccountID;
        EventProxy.getInstance().command(virtualAccount, command, null, null, new CommandCallback() {
            @Override
            public void callback() {
                if (ret == 1 && likes != null && likes.size() > 0) {
                    Like like = likes.get(0);
                    List<NameValue> list = NameValue.list();
                    list.add(new NameValue("type", 1));
                    list.add(new NameValue("message", "I have transfer money for you."));
                    list.add(new NameValue("room", like.ID));
                    // The chat response is not used.
                    ChatProxy.getInstance().chatApi(like.getFollowingId(), null, list, new ChatCallback() {
                        @Override
                        public void callback(Chat chat, List<Comment> list) {

                        }
                    });
                }
            }
        });
    }

    /**
     * The profile is fetched again so host carries the receiver's current transfer info; if the
     * stripeAccountId entry is missing, nothing is submitted here.
     */
    @Subscribe
    public void whenDonationConfirmed(ConfirmStripeEvent event) {
        showProgress();
        UserProxy.getInstance().getProfile(accountId, new EventCallback() {
            @Override
            public void callback(Event _event) {
                if (ret == 1 && _event != null) {
                    host = _event;
                    if (host.hasTransferInfo("stripeAccountId")) {
                        submitDonate();
                    }
                }
            }
        });

    }

    /**
     * Request code 42 is the one whose result holds COMMENT_JSON.
     */
    public static void createDirectPay(Activity activity, Long accountId) {
        Intent intent = new Intent(activity, CreateDirectPayActivity.class);
        intent.putExtra("ACCOUNT_ID", accountId);
        activity.startActivityForResult(intent, 42);
    }

}
