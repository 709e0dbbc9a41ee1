/*
 * Lets the user pick college filters, a SAT range, a college type and, when saving, a maximum
 * distance, starting from values stored in AppConfiguration. newInstance puts the isSave flag in
 * the arguments; onCreateView reads it, initView seeds the widgets and fields from the
 * configuration, and initListener keeps the fields in step with the bars and radio group. On the
 * done action the fields are posted on the event bus as a FilterCollegeRefresh, written back to
 * AppConfiguration only when isSave is true, and the activity is finished.
 */
package com.garmeren.module.cupid.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.FilterCollegeRefresh;
import com.garmeren.android.view.RangeSeekBar;

/**
 * A simple {@link Fragment} subclass.
 */
public class CollegeDataFilterFragment extends Fragment {

    /**
     * Set in onAttach and again in onCreate from getActivity; used for the toast and to finish the
     * screen.
     */
    private Activity mActivity;

    private View contentView;

    private RangeSeekBar satChooseBar;
    private RangeSeekBar distanceBar;
    private RadioGroup typeChooseBar;
    private TextView distanceTextChoose;
    private TextView scoreTextChoose;

    /**
     * These hold the pending choice; they reach AppConfiguration only on done, and only when
     * isSave.
     */
    private int minSat;
    private int maxSat;
    private int distance;
    private int collegeType;
    private boolean isSave;

    public CollegeDataFilterFragment() {
        // Required empty public constructor
    }

    public static CollegeDataFilterFragment newInstance(boolean isSave) {
        CollegeDataFilterFragment fragment = new CollegeDataFilterFragment();
        Bundle args = new Bundle();
        // Passing the flag through arguments lets it survive the framework recreating the
        // fragment.
        args.putBoolean("isSave", isSave);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            this.mActivity = (Activity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        EventBus.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        contentView = inflater.inflate(R.layout.fragment_college_data_filter, container, false);
        // Read before init, because initView uses isSave to decide whether the distance controls
        // are shown.
        isSave = getArguments().getBoolean("isSave");
        // Required for onCreateOptionsMenu to be called, which adds the done action.
        setHasOptionsMenu(true);
        init();
        return contentView;
    }

    private void init(){
        // initView must run first, since it finds the views the listeners are attached to.
        initView();
        initListener();
    }

    private void initListener(){
        satChooseBar.setOnRangeChangedListener(
                new RangeSeekBar.OnRangeChangedListener() {
                    @Override
                    public void onRangeChanged(RangeSeekBar view, float min, float max, boolean isFromUser) {
                        // The float ends are truncated, e.g. a range of 1200.7 to 1450.2 becomes
                        // 1200 and 1450.
                        minSat = (int) min;
                        maxSat = (int) max;
                        scoreTextChoose.setText(getString(R.string.sat_between)
                                + "\b" + minSat + "\b" + getString(R.string.age_and) + "\b" + maxSat);
                    }
                });

        distanceBar.setOnRangeChangedListener(new RangeSeekBar.OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float min, float max, boolean isFromUser) {
                // Only the low end of the distance bar is used as the distance.
                distance = (int) min;
                distanceTextChoose.setText(getString(R.string.up_to) + distance + getString(R.string.miles));
            }
        });

        typeChooseBar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                if (checkedId == R.id.rbtn_public){                     // 公立大学
                    collegeType = 1;
                } else if (checkedId == R.id.rbtn_private_nonprofit){   // 非营利的私立大学及学院
                    collegeType = 2;
                } else if (checkedId == R.id.rbtn_private){             // 营利的私立大学及学院
                    collegeType = 3;
                } else {
                    // Any other checked id, including the both button, maps to 0.
                    collegeType = 0;
                }
            }
        });
    }

    private void initView(){
        satChooseBar = (RangeSeekBar) contentView.findViewById(R.id.sat_choose_bar);
        distanceBar = (RangeSeekBar) contentView.findViewById(R.id.distance_choose_bar);
        typeChooseBar = (RadioGroup) contentView.findViewById(R.id.type_choose_bar);
        distanceTextChoose = (TextView) contentView.findViewById(R.id.distance_text_choose);
        scoreTextChoose = (TextView) contentView.findViewById(R.id.score_text_choose);
        TextView distanceTitle = (TextView) contentView.findViewById(R.id.tv_distance_title);

        RadioButton rbtn_both = (RadioButton) contentView.findViewById(R.id.rbtn_both);              // both
        RadioButton rbtn_public = (RadioButton) contentView.findViewById(R.id.rbtn_public);              // public
        RadioButton rbtn_private = (RadioButton) contentView.findViewById(R.id.rbtn_private);            // private for profit
        RadioButton rbtn_private_nonprofit = (RadioButton) contentView.findViewById(R.id.rbtn_private_nonprofit);  // private nonprofit

        // These setValue and setChecked calls run before initListener attaches the listeners,
        // which is why the fields are filled directly from the configuration below.
        distanceBar.setValue(AppConfiguration.get().cupid_college_distance);
        distanceTextChoose.setText(getString(R.string.up_to) +AppConfiguration.get().cupid_college_distance + getString(R.string.miles));
        scoreTextChoose.setText(getString(R.string.sat_between) + "\b" + AppConfiguration.get().cupid_minSat + "\b" + getString(R.string.age_and) + "\b" + AppConfiguration.get().cupid_maxSat) ;

        collegeType = AppConfiguration.get().cupid_college_type;
        minSat = AppConfiguration.get().cupid_minSat;
        maxSat = AppConfiguration.get().cupid_maxSat;

        satChooseBar.setValue(minSat, maxSat);
        // Without saving, distance is forced to 0 and the distance bar, its text and its title are
        // hidden, so the posted event always carries 0.
        if (isSave){
            distance = AppConfiguration.get().cupid_college_distance;
        } else {
            distance = 0;
            distanceBar.setVisibility(View.GONE);
            distanceTextChoose.setVisibility(View.GONE);
            distanceTitle.setVisibility(View.GONE);
        }

        // Reverses the listener mapping: 0 checks both, 1 public, 2 private nonprofit, any other
        // value private for profit.
        if (AppConfiguration.get().cupid_college_type == 0) {
            rbtn_both.setChecked(true);
        } else if (AppConfiguration.get().cupid_college_type == 1){
            rbtn_public.setChecked(true);
        } else if (AppConfiguration.get().cupid_college_type == 2){
            rbtn_private_nonprofit.setChecked(true);
        } else {
            rbtn_private.setChecked(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_done, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            // A 0 to 0 SAT range counts as no choice: a toast is shown and nothing is posted,
            // saved or closed.
            if (minSat == 0 && maxSat == 0){
                Toast.makeText(mActivity, "please choose type...", Toast.LENGTH_SHORT).show();
            } else {
                // The event is posted before the configuration is written, so receivers get the
                // new values from the event itself.
                EventBus.getBus().post(new FilterCollegeRefresh(collegeType, minSat, maxSat, distance, isSave));
                if (isSave) {        // 进行数据保存
                    AppConfiguration.get().cupid_college_type = collegeType;
                    AppConfiguration.get().cupid_minSat = minSat;
                    AppConfiguration.get().cupid_maxSat = maxSat;
                    AppConfiguration.get().cupid_college_distance = distance;
                }
                // Finishes the host activity after any valid done, whether or not values were
                // saved.
                mActivity.finish();
            }
        }
        // Every item, done included, is also passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
