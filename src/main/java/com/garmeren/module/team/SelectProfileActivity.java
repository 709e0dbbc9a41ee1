/*
 * A single-choice profile picker started for a result. Pressing search sends the typed text to
 * UserProxy.searchProfiles. The reply replaces both profiles and the adapter's names in the same
 * order, so a tapped row's position indexes the matching Event. Tapping a row returns that profile
 * as array extras and closes the screen.
 */
package com.garmeren.module.team;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches profiles by the typed text and returns the tapped one as one-element
 * "profileIds", "accountIds" and "accountNames" arrays.
 */
public class SelectProfileActivity extends DefaultActivity {
    private final List<Event> profiles = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    /**
     * Callers read the picked profile in onActivityResult under this requestCode.
     */
    public static void search(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, SelectProfileActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText searchBox = new EditText(this);
        searchBox.setSingleLine(true);
        searchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        layout.addView(searchBox);
        layout.addView(listView);
        setContentView(layout);
        searchBox.setOnEditorActionListener((v, actionId, event) -> {
            // Handles both the keyboard's search action and a hardware Enter key. event may be
            // null, so it is checked before its key code is read.
            if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                search(searchBox.getText().toString().trim());
                return true;
            }
            return false;
        });
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // profiles and the adapter are filled in the same order, so position points at the
            // Event shown in the tapped row.
            Event profile = profiles.get(position);
            Intent result = new Intent();
            // The extras are arrays even for a single profile, so readers take element 0.
            result.putExtra("profileIds", new long[]{profile.getId()});
            result.putExtra("accountIds", new long[]{profile.getAccountId()});
            result.putExtra("accountNames", new String[]{profile.getAccountName()});
            setResult(RESULT_OK, result);
            finish();
        });
    }

    private void search(String key) {
        // A blank search sends no request and keeps the current list.
        if (key.isEmpty()) {
            return;
        }
        UserProxy.getInstance().searchProfiles(key, true, new EventCallback() {
            @Override
            public void callback(List<Event> data) {
                // On failure, the previous results stay on screen.
                if (ret != 1 || data == null) {
                    return;
                }
                runOnUiThread(() -> {
                    profiles.clear();
                    profiles.addAll(data);
                    // The adapter is cleared and refilled in the same UI-thread task as profiles,
                    // so the two agree whenever a row is tapped.
                    adapter.clear();
                    for (Event profile : data) {
                        adapter.add(profile.getAccountName());
                    }
                });
            }
        });
    }
}
