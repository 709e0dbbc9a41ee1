package com.garmeren.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garmeren.android.R;
import com.garmeren.android.fragments.SectionFragment;
import com.garmeren.android.model.Event;

/**
 * Lists what a command gives in a section; in select mode a tapped entry is handed back and the
 * screen closes. Without a title, the section's name is shown once it has loaded.
 */
public class ContentListActivity extends DefaultActivity {
    public boolean forSelect = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        forSelect = getIntent().getBooleanExtra("forSelect", false);
        setActionBarTitle(getIntent().getStringExtra("title"));
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null)
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, SectionFragment.getInstance(getIntent().getLongExtra("id", 0), getIntent().getStringExtra("geocode"), getIntent().getStringExtra("command"), 0L))
                    .commitAllowingStateLoss();
    }

    public void eventLoaded(final Event event) {
        if (!TextUtils.isEmpty(getIntent().getStringExtra("title")))
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setActionBarTitle(event.DeviceName);
            }
        });
    }

    public static void goActivity(Context context, String title, Long sectionId, String geocode, String command) {
        goActivity(context, title, sectionId, geocode, command, false);
    }

    public static void goActivity(Context context, String title, Long sectionId, String geocode, String command, boolean forSelect) {
        Intent intent = new Intent(context, ContentListActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("id", sectionId);
        intent.putExtra("geocode", geocode);
        intent.putExtra("command", command);
        intent.putExtra("forSelect", forSelect);
        context.startActivity(intent);
    }
}
