/*
 * Builds the screen in code. A picture loaded from the url extra sits above the description text
 * in a vertical column, and the column is wrapped in a scroll view so long text can scroll.
 * Tapping the picture opens the profile of the host extra.
 */
package com.garmeren.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garmeren.android.activities.helper.ActivityHelper;
import com.squareup.picasso.Picasso;

/**
 * Shows the host picture ("url") and the description ("detail") of a special event; the picture
 * opens the host's profile ("host").
 */
public class SpecialDetailActivity extends DefaultActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        ImageView hostView = new ImageView(this);
        // Lets the view fit its bounds to the picture's aspect ratio instead of leaving empty
        // space around it.
        hostView.setAdjustViewBounds(true);
        Picasso.with(this).load(getIntent().getStringExtra("url")).into(hostView);
        hostView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing host extra reads as 0, and that 0 is passed to goProfile unchanged.
                ActivityHelper.goProfile(SpecialDetailActivity.this, getIntent().getLongExtra("host", 0));
            }
        });
        content.addView(hostView);
        TextView detailView = new TextView(this);
        detailView.setText(getIntent().getStringExtra("detail"));
        content.addView(detailView);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(content);
        setContentView(scrollView);
    }
}
