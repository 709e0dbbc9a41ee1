/*
 * goAddAdsForJsActivity packs the channel id, title, onChain and coordinates into the Intent;
 * onCreate builds four text boxes in code, and the done menu item submits them. Submitting needs a
 * non-empty title. Phone, address and onChain are folded into one extra-info string and sent with
 * the title, the message and "lat,lng" through ChatProxy.chatApi. The done item stays disabled
 * until the answer arrives. The answer is handled on the UI thread: on success a ChatChangedEvent
 * is posted and the screen closes; otherwise the item is enabled again and a failure note is
 * shown.
 */
package com.garmeren.module.adrolling;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;

import java.util.List;

/**
 * Form for a new ad in a channel, placed at the given map point. Phone and address go into the
 * extra info ("phone", "addr") that AdsForJsItemActivity shows, with the channel's "onChain".
 */
public class AddAdsForJsActivity extends DefaultActivity {
    private EditText titleBox, messageBox, phoneBox, addressBox;

    /**
     * eventId is a boxed Long; a null is stored as a null extra, which getLongExtra later reads as
     * the default 0.
     */
    public static void goAddAdsForJsActivity(Activity activity, Long eventId, String title, String onChain, double lat, double lng) {
        Intent intent = new Intent(activity, AddAdsForJsActivity.class);
        intent.putExtra("eventId", eventId);
        intent.putExtra("title", title);
        intent.putExtra("onChain", onChain);
        intent.putExtra("lat", lat);
        intent.putExtra("lng", lng);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getIntent().getStringExtra("title"));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        titleBox = addBox(layout, R.string.enter_title);
        // Boxes are added in the order title, message, phone, address; passing 0 skips the
        // resource hint, and these three get text hints just below.
        messageBox = addBox(layout, 0);
        phoneBox = addBox(layout, 0);
        addressBox = addBox(layout, 0);
        messageBox.setHint("Description");
        phoneBox.setHint("Phone");
        addressBox.setHint("Address");
        setContentView(layout);
    }

    private EditText addBox(LinearLayout layout, int hint) {
        EditText box = new EditText(this);
        // A hint of 0 is skipped because 0 is not a valid resource id.
        if (hint != 0) {
            box.setHint(hint);
        }
        layout.addView(box);
        return box;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_action_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_done) {
            return super.onOptionsItemSelected(item);
        }
        String title = titleBox.getText().toString().trim();
        // A title that is empty or only spaces stops submission, with a note anchored to the title
        // box.
        if (TextUtils.isEmpty(title)) {
            Snackbar.make(titleBox, R.string.enter_title, Snackbar.LENGTH_SHORT).show();
            return true;
        }
        // Example: phone 123, an empty address and onChain x give "#phone=123 #onChain=x ", and
        // the trim below removes the trailing space.
        StringBuilder extra = new StringBuilder();
        appendInfo(extra, "phone", phoneBox.getText().toString().trim());
        appendInfo(extra, "addr", addressBox.getText().toString().trim());
        appendInfo(extra, "onChain", getIntent().getStringExtra("onChain"));
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", title));
        params.add(new NameValue("message", messageBox.getText().toString().trim()));
        // Coordinates are joined with a comma, so 1.5 and 2.0 give "1.5,2.0"; a missing extra is
        // sent as 0.0.
        params.add(new NameValue(ChatProxy.GEOCODE, getIntent().getDoubleExtra("lat", 0) + "," + getIntent().getDoubleExtra("lng", 0)));
        params.add(new NameValue("extrainfo", extra.toString().trim()));
        // Disabling the item keeps a second tap from sending the same ad again while the call is
        // pending.
        item.setEnabled(false);
        ChatProxy.getInstance().chatApi(getIntent().getLongExtra("eventId", 0), null, params, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> comments) {
                // The callback may arrive off the UI thread, so the view and activity work is
                // moved onto it.
                runOnUiThread(() -> {
                    if (ret == 1) {
                        // Posts the new chat on the bus so that subscribers can refresh, then
                        // closes this screen.
                        EventBus.getBus().post(new ChatChangedEvent(2, chat));
                        finish();
                    } else {
                        // Re-enabling the item lets the user try again after a failure.
                        item.setEnabled(true);
                        Snackbar.make(titleBox, R.string.tip_update_failed, Snackbar.LENGTH_SHORT).show();
                    }
                });
            }
        });
        return true;
    }

    private void appendInfo(StringBuilder extra, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            // Each entry has the form "#key=value " with a trailing space; empty or null values
            // are left out.
            extra.append("#").append(key).append("=").append(value).append(" ");
        }
    }
}
