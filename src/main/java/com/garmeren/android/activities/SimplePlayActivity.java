/*
 * Hosts SimplePlayFragment full screen with the action bar hidden, passing it the url and video
 * flag that play puts in the intent.
 */
package com.garmeren.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garmeren.android.R;
import com.garmeren.android.fragments.autoplay.SimplePlayFragment;

/**
 * Plays one video or shows one picture, full screen.
 */
public class SimplePlayActivity extends DefaultActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        // Adds the fragment only when the container is empty, so a recreated activity keeps its
        // restored fragment instead of stacking a second one.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null)
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, SimplePlayFragment.newInstance(getIntent().getStringExtra("url"), getIntent().getBooleanExtra("isVideo", false)))
                    .commitAllowingStateLoss();
    }

    /**
     * An isVideo of false, which is also the default when the extra is missing, gives the fragment
     * a picture rather than a video.
     */
    public static void play(Context context, String url, boolean isVideo) {
        Intent intent = new Intent(context, SimplePlayActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("isVideo", isVideo);
        context.startActivity(intent);
    }
}
