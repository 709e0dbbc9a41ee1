/*
 * Opens MainActivity with a live entry posted on the profile and waits for all five tabs. It
 * checks the last tab's label, clicks that tab, and checks that the profile page it shows has the
 * verify row just before its final row.
 */
package com.garmeren.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.PostsTestBase;
import com.garmeren.android.R;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.widget.maintab.MainTabLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The main screen's last tab: the signed-in user's own profile page, labelled "me". */
public class MeTabTest extends PostsTestBase {

    @Test
    public void lastTabIsTheUsersOwnProfile() throws Exception {
        post(AppConfiguration.get().PROFILE_ID, "title", "My live"); // as the middle button's live and recording post
        MainActivity main = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        MainTabLayout tabs = main.findViewById(R.id.main_tab_layout);
        // The tabs appear only after loading, so the test waits for all five before it indexes
        // child 4.
        waitUntil(() -> tabs.getChildCount() == 5);
        // Each tab is a ViewGroup whose second child is the label TextView, so these casts break
        // if the tab layout changes.
        assertEquals(main.getString(R.string.me), ((TextView) ((ViewGroup) tabs.getChildAt(4)).getChildAt(1)).getText().toString()); // its label

        tabs.getChildAt(4).performClick();
        // The tab pages are child fragments of the fragment in fragment_container, and the last
        // one in the list is taken to be the profile page.
        List<Fragment> pages = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getChildFragmentManager().getFragments();
        UserInfoFragment me = (UserInfoFragment) pages.get(pages.size() - 1);
        RecyclerView rows = me.getView().findViewById(R.id.list_view);
        // The page counts as ready only when it is visible and its adapter holds more than one
        // item, because the verify row is read two places from the end.
        waitUntil(() -> !me.isHidden() && rows.getAdapter() != null && rows.getAdapter().getItemCount() > 1);
        // With n items, index n - 2 is the second-to-last row; for example, 5 items gives row 3.
        assertTrue(texts(item(rows, rows.getAdapter().getItemCount() - 2)).contains(main.getString(R.string.verify)));
    }
}
