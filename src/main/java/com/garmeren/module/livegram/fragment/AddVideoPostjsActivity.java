/*
 * Shows one multi-line text box and, on the done action, runs two asynchronous steps. TransferMgr
 * first uploads the file at the "media" path under a new key. Its success callback then calls
 * post(), which sends the message, file url, geocode and optional contract to chatApi for the
 * section. The done item stays disabled for the whole run. failed() re-enables it and shows a
 * snackbar after either step fails, while success posts a ChatChangedEvent with the new chat and
 * finishes. With no media, done just closes the screen.
 */
package com.garmeren.module.livegram.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;

import java.util.List;

/**
 * Posts the picked video or image with a text to a section at the given location: the file is
 * uploaded first, then the post is made with its url. The contract goes into the extra info as
 * "onChain".
 */
public class AddVideoPostjsActivity extends DefaultActivity {
    private EditText messageBox;

    /**
     * Every value travels as an intent extra; when missing, sectionId is read back as 0, and lat
     * and lng as 0.
     */
    public static void goAddVideoForJsActivity(Activity activity, Long sectionId, String title, String contractName, double lat, double lng, String media) {
        Intent intent = new Intent(activity, AddVideoPostjsActivity.class);
        intent.putExtra("sectionId", sectionId);
        intent.putExtra("title", title);
        intent.putExtra("contractName", contractName);
        intent.putExtra("lat", lat);
        intent.putExtra("lng", lng);
        intent.putExtra("media", media);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getIntent().getStringExtra("title"));
        messageBox = new EditText(this);
        messageBox.setMinLines(3);
        setContentView(messageBox);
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
        final String media = getIntent().getStringExtra("media");
        if (TextUtils.isEmpty(media)) {
            finish();
            return true;
        }
        // Disabled so the same post cannot be sent twice while the upload and the request are
        // running.
        item.setEnabled(false);
        // Keeps the local file's extension with its dot, so "/sdcard/clip.mp4" gives ".mp4" and a
        // path with no dot gives "".
        String suffix = media.contains(".") ? media.substring(media.lastIndexOf(".")) : "";
        // The key is unique per account and per millisecond, for example flash/<account
        // id>/post-<millis>.mp4.
        final String key = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/post-" + System.currentTimeMillis() + suffix;
        final TransferMgr transferMgr = new TransferMgr(this);
        transferMgr.upload(key, media, new TransferUploadListener() {
            @Override
            public void onSuccess(Long id, String path, String uploadedKey) {
                // The url is built from the key that the upload reports back.
                post(transferMgr.getDownloadUrl(uploadedKey), item);
            }

            @Override
            public void onFailure(Long id) {
                failed(item);
            }
        });
        return true;
    }

    private void post(String url, final MenuItem item) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("message", messageBox.getText().toString().trim()));
        params.add(new NameValue("fileurl", url));
        // The geocode is "lat,lng" as Java prints doubles, so 51.5 and -0.12 give "51.5,-0.12".
        params.add(new NameValue(ChatProxy.GEOCODE, getIntent().getDoubleExtra("lat", 0) + "," + getIntent().getDoubleExtra("lng", 0)));
        String contract = getIntent().getStringExtra("contractName");
        if (!TextUtils.isEmpty(contract)) {
            params.add(new NameValue("extrainfo", "#onChain=" + contract));
        }
        ChatProxy.getInstance().chatApi(getIntent().getLongExtra("sectionId", 0), null, params, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> comments) {
                if (ret == 1) {
                    // The bus post and finish() are moved to the main thread, and failed() does
                    // the same for its own work.
                    runOnUiThread(() -> {
                        EventBus.getBus().post(new ChatChangedEvent(2, chat));
                        finish();
                    });
                } else {
                    failed(item);
                }
            }
        });
    }

    private void failed(final MenuItem item) {
        runOnUiThread(() -> {
            item.setEnabled(true);
            Snackbar.make(messageBox, R.string.tip_update_failed, Snackbar.LENGTH_SHORT).show();
        });
    }
}
