package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.garmeren.android.R;

/**
 * Asks for the url of a live stream to relay; it comes back in the "url" extra.
 */
public class RelayActivity extends DefaultActivity {
    private EditText urlBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        urlBox = new EditText(this);
        urlBox.setSingleLine();
        urlBox.setHint("rtmp://");
        setContentView(urlBox);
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
        String url = urlBox.getText().toString().trim();
        if (!TextUtils.isEmpty(url)) {
            setResult(RESULT_OK, new Intent().putExtra("url", url));
            finish();
        }
        return true;
    }

    public static void goRelayUrl(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, RelayActivity.class), requestCode);
    }
}
