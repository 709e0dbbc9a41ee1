package com.garmeren.android.activities;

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
import com.garmeren.android.events.CommentDataRefreshEvent;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.model.Comment;

import java.util.List;

/**
 * Writes a reply to an item, optionally quoting one of its comments; once the comment is sent
 * it is handed to the open comment list (CommentDataRefreshEvent) and the screen closes.
 * ReplyEventActivity replies to an event the same way.
 */
public class ReplyChatActivity extends DefaultActivity {
    private EditText messageBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messageBox = new EditText(this);
        setContentView(messageBox);
        setActionBarTitle(getString(R.string.reply));
        String quote = getIntent().getStringExtra("quote");
        if (!TextUtils.isEmpty(quote))
            messageBox.setHint(getIntent().getStringExtra("quoteName") + ": " + quote);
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
        String message = messageBox.getText().toString().trim();
        if (TextUtils.isEmpty(message))
            return true;
        List<NameValue> values = NameValue.list();
        // a quoted comment goes first between "***" marks, as the comment rows read it
        String quote = getIntent().getStringExtra("quote");
        values.add(new NameValue("message", TextUtils.isEmpty(quote) ? message : "***" + quote + "***" + message));
        if (getIntent().hasExtra("commentId"))
            values.add(new NameValue("referenceid", getIntent().getLongExtra("commentId", 0)));
        CommentProxy.getInstance().sendComment(getIntent().getLongExtra("id", 0), getIntent().getLongExtra("tid", 0),
                getIntent().getIntExtra("type", 6), 1, values, new CommentCallback() {
                    @Override
                    public void callback(final Comment comment) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ret == 1) {
                                    EventBus.getBus().post(new CommentDataRefreshEvent(comment, true));
                                    finish();
                                } else {
                                    Toast.makeText(ReplyChatActivity.this, error, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
        return true;
    }

    static void reply(Activity activity, Class<?> screen, String quote, String quoteName, Long commentId, Long id, Long tid, int type) {
        Intent intent = new Intent(activity, screen);
        intent.putExtra("quote", quote);
        intent.putExtra("quoteName", quoteName);
        if (commentId != null)
            intent.putExtra("commentId", commentId);
        intent.putExtra("id", id);
        intent.putExtra("tid", tid);
        intent.putExtra("type", type);
        activity.startActivity(intent);
    }

    public static void goChat(Activity activity, String quote, String quoteName, Long commentId, Long followingId, Long chatId) {
        reply(activity, ReplyChatActivity.class, quote, quoteName, commentId, followingId, chatId, 6);
    }
}
