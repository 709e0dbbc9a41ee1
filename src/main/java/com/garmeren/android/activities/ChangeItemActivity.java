package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;

import java.util.List;

/**
 * Edits the text of one profile item ("id" in event "followingId"); "photoId" tells which part of
 * the profile the item is and is sent back with it.
 */
public class ChangeItemActivity extends DefaultActivity {
    private EditText messageBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messageBox = new EditText(this);
        setContentView(messageBox);
        ChatProxy.getInstance().getChat(getIntent().getLongExtra("id", 0), new ChatCallback() {
            @Override
            public void callback(final Chat chat) {
                if (ret != 1 || chat == null)
                    return;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setActionBarTitle(chat.Title);
                        messageBox.setText(chat.Message);
                    }
                });
            }
        });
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
        List<NameValue> params = NameValue.list();
        params.add(new NameValue(ChatProxy.MESSAGE, messageBox.getText().toString().trim()));
        params.add(new NameValue(ChatProxy.PHOTOID, getIntent().getIntExtra("photoId", 0)));
        ChatProxy.getInstance().chatApi(getIntent().getLongExtra("followingId", 0), getIntent().getLongExtra("id", 0), params, new ChatCallback() {
            @Override
            public void callback(Chat newChat) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1)
                            finish();
                        else
                            Toast.makeText(ChangeItemActivity.this, error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        return true;
    }

    public static void newInstance(Activity activity, Long followingId, Long id, int photoId) {
        Intent intent = new Intent(activity, ChangeItemActivity.class);
        intent.putExtra("followingId", followingId);
        intent.putExtra("id", id);
        intent.putExtra("photoId", photoId);
        activity.startActivity(intent);
    }
}
