/*
 * Screen with a form of title, page url and description that creates or updates a chat item
 * through ChatProxy.chatApi. The "eventId" extra names the target channel and "chatId" selects
 * edit mode. In edit mode the existing item is fetched first, and its values replace both the form
 * text and the target channel. Saving sends the form, plus a type when the intent carries one, and
 * closes the screen only when the server reports success.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;

import java.util.List;

/**
 * Adds an app (title, page url and description, of the given "type" if any) to an all-apps
 * channel, or edits one ("chatId"). AddRadioChannelActivity adds radio streams the same way.
 */
public class AllAppsActivity extends DefaultActivity {
    private EditText titleBox;
    private EditText urlBox;
    private EditText messageBox;
    private Long eventId;
    private Long chatId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        titleBox = new EditText(this);
        titleBox.setHint("Title");
        form.addView(titleBox);
        urlBox = new EditText(this);
        urlBox.setHint("http://");
        form.addView(urlBox);
        messageBox = new EditText(this);
        form.addView(messageBox);
        setContentView(form);
        setActionBarTitle(getIntent().getStringExtra("title"));

        // Defaults to 0 when the extra is missing. Edit mode overwrites it once the item has
        // loaded.
        eventId = getIntent().getLongExtra("eventId", 0);
        // Without "chatId", chatId stays null, and chatApi then receives null, which is the create
        // case.
        if (getIntent().hasExtra("chatId")) {
            chatId = getIntent().getLongExtra("chatId", 0);
            ChatProxy.getInstance().getChat(chatId, new ChatCallback() {
                @Override
                public void callback(final Chat chat) {
                    // ret is the callback's own status, where 1 means success. On failure or a
                    // null chat the form stays empty and eventId keeps its intent value.
                    if (ret != 1 || chat == null)
                        return;
                    // The ChatProxy callback runs off the UI thread, so the form views are filled
                    // on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An edit is sent to the channel that holds the item, as read from
                            // FollowingID, not to the eventId from the intent.
                            eventId = chat.FollowingID;
                            titleBox.setText(chat.Title);
                            urlBox.setText(chat.PageUrl);
                            messageBox.setText(chat.Message);
                        }
                    });
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_action_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_done)
            return super.onOptionsItemSelected(item);
        // A blank title or url, after trimming, makes Done do nothing: the press is consumed
        // without a message.
        if (TextUtils.isEmpty(titleBox.getText().toString().trim()) || TextUtils.isEmpty(urlBox.getText().toString().trim()))
            return true;
        List<NameValue> params = NameValue.list();
        params.add(new NameValue(ChatProxy.TITLE, titleBox.getText().toString().trim()));
        params.add(new NameValue(ChatProxy.PAGEURL, urlBox.getText().toString().trim()));
        params.add(new NameValue(ChatProxy.MESSAGE, messageBox.getText().toString().trim()));
        // The type extra is sent only when the caller set one, as AddRadioChannelActivity does
        // with 14.
        if (getIntent().hasExtra("type"))
            params.add(new NameValue(ChatProxy.TYPE, getIntent().getIntExtra("type", 0)));
        ChatProxy.getInstance().chatApi(eventId, chatId, params, new ChatCallback() {
            @Override
            public void callback(Chat newChat) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Closes the screen only when ret is 1; otherwise the server's error text
                        // is shown and the form stays open for another try.
                        if (ret == 1)
                            finish();
                        else
                            Toast.makeText(AllAppsActivity.this, error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        return true;
    }

    /**
     * Targets the given event's channel and uses its DeviceName as the screen title.
     */
    public static void creatApp(Activity activity, Event event) {
        Intent intent = new Intent(activity, AllAppsActivity.class);
        intent.putExtra("eventId", event.ID);
        intent.putExtra("title", event.DeviceName);
        activity.startActivity(intent);
    }

    /**
     * Edits the app item chatId; mode 1 is the editor.
     */
    public static void goActivity(Context context, Long chatId, int mode) {
        // No title or eventId is passed, so eventId is 0 until the item loads and onCreate takes
        // the channel from it.
        Intent intent = new Intent(context, AllAppsActivity.class);
        intent.putExtra("chatId", chatId);
        intent.putExtra("mode", mode);
        context.startActivity(intent);
    }
}
