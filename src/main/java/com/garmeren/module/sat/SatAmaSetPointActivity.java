/*
 * Lets the user offer themselves as an expert for a channel by entering a point price and a
 * briefing. When the done action is tapped, the price is checked. A valid price is sent with the
 * trimmed briefing to ChatProxy as a chat item. On success, the screen posts a
 * RefreshChatItemListEvent and closes. On failure, it stays open with the input kept.
 */
package com.garmeren.module.sat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.events.RefreshChatItemListEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.Util;

import java.util.List;

public class SatAmaSetPointActivity extends DefaultActivity {

    private EditText editRate;
    private EditText editBriefing;
    /**
     * Channel id taken from the "event" extra that setCash writes. It is 0 when the extra is
     * missing.
     */
    private Long mChannel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sat_ama_set_point);
        mChannel = getIntent().getLongExtra("event", 0);
        editBriefing = (EditText) findViewById(R.id.edit_briefing);
        editRate = (EditText) findViewById(R.id.edit_rate);
        setActionBarTitle("Become an expert");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Adds the done action on each menu preparation.
        getMenuInflater().inflate(R.menu.menu_action_done, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Read before the item id is checked, but used only by the done action.
        String rateString = editRate.getText().toString();
        if (itemId == R.id.action_done) {
            // A blank field is treated as "0", so submitting without a price offers zero points.
            if (TextUtils.isEmpty(rateString)) {
                rateString = "0";
            }
            // Rejected input shows a toast and sends nothing. The method still returns the
            // superclass result.
            boolean correct = Util.validateFloat(rateString);
            if (!correct) {
                Toast.makeText(SatAmaSetPointActivity.this, R.string.tip_point_should_be_integer, Toast.LENGTH_SHORT).show();
                return super.onOptionsItemSelected(item);
            }
            // Counts characters, not value. For example, "1234567" passes and "12345678" is
            // rejected, and "1.5" counts as three characters.
            if (rateString.length() > 7) {
                Toast.makeText(SatAmaSetPointActivity.this, R.string.tip_number_is_too_big_to_save, Toast.LENGTH_SHORT).show();
                return super.onOptionsItemSelected(item);
            }
            addChat(mChannel, rateString);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts this screen for the given event id. The "usd" extra is stored alongside it.
     */
    public static void setCash(Activity activity, Long event, int usd) {
        Intent intent = new Intent(activity, SatAmaSetPointActivity.class);
        intent.putExtra("event", event);
        intent.putExtra("usd", usd);
        activity.startActivity(intent);
    }

    /**
     * Builds the request from the briefing, the price string and type 96, and posts it to the
     * channel.
     */
    private void addChat(Long channel, String cashpoints) {
        String message = editBriefing.getText().toString().trim();
        List<NameValue> nameValues = NameValue.list();
        nameValues.add(new NameValue("message", message));
        nameValues.add(new NameValue("cashpoints", cashpoints));
        nameValues.add(new NameValue("type", Integer.valueOf(96)));

        ChatProxy.getInstance().chatApi(channel, null, nameValues, new ChatCallback() {
            @Override
            public void callback(Chat chat) {
                // Only ret 1 refreshes the chat list and closes the screen. Any other result
                // leaves the form as it is.
                if (ret == 1) {
                    if (SatAmaSetPointActivity.this != null) {
                        SatAmaSetPointActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                EventBus.getBus().post(new RefreshChatItemListEvent());
                                finish();
                            }
                        });
                    }
                }
            }
        });
    }
}
