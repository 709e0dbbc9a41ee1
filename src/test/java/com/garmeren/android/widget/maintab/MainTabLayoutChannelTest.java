/*
 * Builds MainTabLayout from fragment_main_config with four tab entities, the third being the add
 * button. It checks that the add button only fires the tap listener, and that channel tabs report
 * positions that skip the add button and pass their Event along.
 */
package com.garmeren.android.widget.maintab;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.garmeren.android.R;
import com.garmeren.android.model.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainTabLayoutChannelTest {

    @Test
    public void tabPositionsCountOnlyChannelTabs() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View root = LayoutInflater.from(activity).inflate(R.layout.fragment_main_config, null, false);
        MainTabLayout tabs = (MainTabLayout) root.findViewById(R.id.main_tab_layout);
        Event home = new Event(), discover = new Event(), activityEvent = new Event();
        // as BaseMainFragment: home, discover, the add button, activity
        TabEntity add = new TabEntity(true, "", R.mipmap.home_broadcast, null);
        tabs.setTabData(add, Arrays.<CustomTabEntity>asList(new TabEntity(false, "Home", R.mipmap.home_home, home),
                new TabEntity(false, "Discover", R.mipmap.home_chat, discover), add,
                new TabEntity(false, "Activity", R.mipmap.home_activity, activityEvent)));
        List<Object> told = new ArrayList<>();
        tabs.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position, Object obj) {
                told.add("select " + position);
                told.add(obj);
            }

            @Override
            public void onTabReselect(int position, Object obj) {
                told.add("reselect " + position);
            }
        });
        tabs.setOnTapListener(() -> told.add("tap"));

        // Child 3 is the Activity tab. It reports position 2 because the add button is not
        // counted, and hands over activityEvent.
        tabs.getChildAt(3).performClick();
        // The add button only triggers tap; neither select nor reselect fires, and the current tab
        // stays put.
        tabs.getChildAt(2).performClick();
        // Clicking the already selected Activity tab reports a reselect at position 2.
        tabs.getChildAt(3).performClick();
        assertEquals(Arrays.asList("select 2", activityEvent, "tap", "reselect 2"), told);
        // The current tab is also counted in channel positions.
        assertEquals(2, tabs.getCurrentTab());
    }
}
