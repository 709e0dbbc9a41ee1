/*
 * Opens the signed-in user's profile from the main screen of LaunchedScreenTestBase under
 * different profile styles and checks what the profile head shows. Each test sets
 * AppConfiguration.profileStyle before starting UserInfoActivity, follows the started intent and
 * idles until its condition holds. closeAll always sets the style back to 0 afterwards. Tests
 * whose names begin with wepro get a shipped configuration that names that app.
 */
package com.garmeren.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.LaunchedScreenTestBase;
import com.garmeren.android.R;
import com.garmeren.android.fragments.ProFIleStyleFragment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

public class ProfileHeadScreenTest extends LaunchedScreenTestBase {
    /**
     * Gives the running test's method name, which shipped reads to choose the configuration.
     */
    @Rule
    public final TestName test = new TestName();

    @Override
    protected String shipped() {
        return test.getMethodName().startsWith("wepro") ? "{\"APP\":\"wepro\"}" : null;
    }

    @After
    @Override
    public void closeAll() throws Exception {
        try {
            super.closeAll(); // the profile's last answers run here, still under the test's style
        } finally {
            // Reset in finally, so the next test starts with style 0 even if closing throws.
            AppConfiguration.get().profileStyle = 0;
        }
    }

    @Test
    public void withTheBusinessCardStyleAProfileShowsItsCard() throws Exception {
        // The test name calls style 99 the business card style.
        AppConfiguration.get().profileStyle = 99;
        UserInfoActivity.goActivity(main, AppConfiguration.get().ACCOUNT_ID, true);
        UserInfoActivity screen = follow(main, UserInfoActivity.class);
        idleUntil("business card", () -> {
            TextView name = laidOut(screen.getWindow().getDecorView()).findViewById(R.id.tv_name_business_card);
            // laidOut is run again on every poll, and contentEquals compares the shown
            // CharSequence without turning it into a String.
            return name != null && "Ann".contentEquals(name.getText());
        });
    }

    @Test
    public void withAProfileStyleTheProfileHeadShowsTheUser() throws Exception {
        AppConfiguration.get().profileStyle = 1;
        UserInfoActivity.goActivity(main, AppConfiguration.get().ACCOUNT_ID, true);
        UserInfoActivity screen = follow(main, UserInfoActivity.class);
        // The name view is looked up inside head_view, so a view with the same id elsewhere on the
        // screen is not picked.
        TextView name = screen.findViewById(R.id.head_view).findViewById(R.id.user_name_view);
        idleUntil("profile head", () -> name.getText().length() > 0);
        assertEquals(View.VISIBLE, name.getVisibility());
    }

    @Test
    public void ownProfileShowsItsMenuOnce() throws Exception {
        AppConfiguration.get().profileStyle = 1;
        UserInfoActivity.goActivity(main, AppConfiguration.get().ACCOUNT_ID, true);
        UserInfoActivity screen = follow(main, UserInfoActivity.class);
        Fragment profile = screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // both option lists (menu and me) have answered by the time a menu has loaded its pages
        idleUntil("menu pages", () -> profile.getChildFragmentManager().getFragments().stream().anyMatch(f -> f.getView() != null
                && ((ViewPager) f.getView().findViewById(R.id.container)).getAdapter() != null));
        // Exactly one ProFIleStyleFragment is among the profile's children, even though both
        // option lists answered.
        assertEquals(1, profile.getChildFragmentManager().getFragments().stream().filter(f -> f instanceof ProFIleStyleFragment).count());
    }

    @Test
    public void weproOwnProfileShowsItsRows() throws Exception {
        UserInfoActivity.goActivity(main, AppConfiguration.get().ACCOUNT_ID, true);
        UserInfoActivity screen = follow(main, UserInfoActivity.class);
        RecyclerView list = screen.findViewById(R.id.list_view);
        // head, separator, the verify row (the asset names a verifyId) and its separator
        idleUntil("profile rows", () -> list.getAdapter().getItemCount() == 4);
        // Scrolling to the last row and laying out again attaches the rows near it, so a holder
        // exists for position 2.
        list.scrollToPosition(3);
        laidOut(screen.getWindow().getDecorView());
        assertNotNull(list.findViewHolderForAdapterPosition(2));
    }
}
