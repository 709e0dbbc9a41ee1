/*
 * Keeps an activity and an Event for a radio options view. loadView finds the program, live and
 * interview layouts inside the given content view.
 */
package com.garmeren.android.fragments.helper;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.garmeren.android.R;
import com.garmeren.android.model.Event;

public class RadioOptionsActionHelper {

    private FragmentActivity mActivity;
    private View mContentView;
    private Event event;
    private LinearLayout audioInterview;
    private LinearLayout audioProgram;
    private LinearLayout audioLive;

    public RadioOptionsActionHelper(FragmentActivity activity, Event event) {
        this.mActivity = activity;
        this.event = event;
    }

    public void loadView(View contentView){
        this.mContentView = contentView;
        // The content view is stored before this check, so it is kept even with no activity, but
        // the three lookups are skipped.
        if(mActivity == null) return;

        audioProgram = (LinearLayout) this.mContentView.findViewById(R.id.le_program);
        audioLive = (LinearLayout) this.mContentView.findViewById(R.id.le_live);
        audioInterview = (LinearLayout) this.mContentView.findViewById(R.id.le_interview);

    }
}
