/*
 * Hosts a BrowserFragment that loads the "url" extra under the "title" extra. The "fullScreen"
 * extra hides the action bar. Back steps back through the page history first, and closes the
 * screen only when the fragment cannot go back.
 */
package com.garmeren.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garmeren.android.R;
import com.garmeren.android.fragments.BrowserFragment;

/**
 * Shows a web page under the given title.
 */
public class BrowserActivity extends DefaultActivity {
    private BrowserFragment browserFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        setActionBarTitle(getIntent().getStringExtra("title"));
        // Only the action bar is hidden; the fragment fills the same container either way.
        if (getIntent().getBooleanExtra("fullScreen", false) && getSupportActionBar() != null)
            getSupportActionBar().hide();
        // Reuses the fragment the system restored after recreation, and creates a new one only on
        // first launch.
        browserFragment = (BrowserFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (browserFragment == null) {
            browserFragment = BrowserFragment.newInstance(getIntent().getStringExtra("url"));
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, browserFragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void onBackPressed() {
        // goBack() returning true consumes the press as a page-history step; false lets the
        // activity close as usual.
        if (!browserFragment.goBack())
            super.onBackPressed();
    }

    public static void goActivity(Context context, String title, String url) {
        // Leaves "fullScreen" unset, so the action bar stays visible.
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    /**
     * Opens the page of an item: id and type name the item (1 event, 6 chat), with its cover.
     */
    public static void open(Context context, String title, String url, Long id, int type, String coverUrl, boolean fullScreen) {
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        intent.putExtra("id", id);
        intent.putExtra("type", type);
        intent.putExtra("coverUrl", coverUrl);
        intent.putExtra("fullScreen", fullScreen);
        context.startActivity(intent);
    }
}
