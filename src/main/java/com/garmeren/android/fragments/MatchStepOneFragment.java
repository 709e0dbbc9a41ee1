/*
 * Builds the first match-form page in code: a title box, a player box with no hint, and a 16:9
 * cover image that opens the photo picker when tapped. The Next action checks the trimmed title
 * first and the chosen cover second. Only when both are present does it post a
 * MatchFormStepOneEvent on the shared EventBus with the title, the players and the cover's file
 * path. Only onActivityResult sets the cover path, so Next keeps showing the icon prompt until a
 * picker result has been accepted.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.events.MatchFormStepOneEvent;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * First step of the match form: title, players and a cover photo. Next posts them as a
 * MatchFormStepOneEvent. The host hands the photo picker result (code 2) on to this fragment.
 */
public class MatchStepOneFragment extends Fragment {
    private EditText titleBox;
    private EditText playerBox;
    private ImageView coverView;
    /**
     * File path of the picked cover. It is null until a picker result arrives, and Next will not
     * post while it is empty.
     */
    private String coverPath;

    public static MatchStepOneFragment newInstance() {
        return new MatchStepOneFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set here so that the fragment's Next item is added to the host's options menu.
        setHasOptionsMenu(true);
        LinearLayout form = new LinearLayout(getActivity());
        form.setOrientation(LinearLayout.VERTICAL);
        titleBox = new EditText(getActivity());
        titleBox.setHint("Title");
        form.addView(titleBox);
        playerBox = new EditText(getActivity());
        form.addView(playerBox);
        coverView = new ImageView(getActivity());
        coverView.setImageResource(R.mipmap.ic_launcher);
        coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickPhotoActivity.pickPhoto(getActivity(), 1);
            }
        });
        // The height is 9/16 of the screen width in pixels, using integer division: a 1080 px wide
        // screen gives 9720 / 16 = 607 px.
        form.addView(coverView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDisplayMetrics().widthPixels * 9 / 16));
        return form;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The poollive app build inflates its own Next menu. The check in onOptionsItemSelected
        // reacts only to action_next, so either menu needs that id.
        if ("poollive".equals(AppConfiguration.get().APP))
            inflater.inflate(R.menu.menu_action_next_poollive, menu);
        else
            inflater.inflate(R.menu.menu_action_next, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_next) {
            if (TextUtils.isEmpty(titleBox.getText().toString().trim()))
                Snackbar.make(titleBox, R.string.choose_name, Snackbar.LENGTH_SHORT).show();
            else if (TextUtils.isEmpty(coverPath))
                Snackbar.make(titleBox, R.string.choose_icon, Snackbar.LENGTH_SHORT).show();
            else
                EventBus.getBus().post(new MatchFormStepOneEvent(titleBox.getText().toString().trim(), playerBox.getText().toString().trim(), coverPath));
        }
        // Returns the default result even after handling Next, so the item is not reported as
        // consumed here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with request code 2 is used. A cancelled pick leaves the earlier cover
        // and path in place.
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            String[] photos = data.getStringArrayExtra("photos");
            if (photos != null && photos.length > 0) {
                // Only the first returned path is kept. The image is fitted and center-cropped
                // into the 16:9 view.
                coverPath = photos[0];
                Picasso.with(getActivity()).load(new File(coverPath)).fit().centerCrop().into(coverView);
            }
        }
    }
}
