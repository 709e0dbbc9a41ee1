/*
 * Drives the colour-theme page through ContainerActivity under Robolectric. One test opens the
 * page, checks its list rows, clicks one and checks the stored theme and the restart. The other
 * recreates the hosting activity and counts the theme page fragments. Both tests start with
 * ContainerActivity.go from a plain setup activity and open the intent it produces as the real
 * screen.
 */
package com.garmeren.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.SignedInTestBase;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.utils.PreferencesUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ColorThemesFragmentTest extends SignedInTestBase {

    @Test
    public void listsTheConfiguredThemesAndRestartsInThePickedOne() throws Exception {
        // A plain Activity serves as the caller, and the launch intent it produces is read back
        // with next and opened.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ContainerActivity.go(home, ContainerActivity.FRAGMENT_COLOR_THEMES);
        Activity themes = open(next(home));
        RecyclerView list = themes.findViewById(R.id.recycle_color_theme);
        // Three rows are expected from the configured themes, and row 1, the second of them, is
        // the one labelled Dark.
        assertEquals(3, list.getAdapter().getItemCount());
        TextView dark = row(list, 1).findViewById(R.id.tv_color_theme);
        assertEquals("Dark", dark.getText().toString());
        // The cast needs the row's background to be a ColorDrawable, and its colour is compared as
        // the int that parseColor gives.
        assertEquals(Color.parseColor("#FFC107"), ((ColorDrawable) dark.getBackground()).getColor());

        row(list, 1).performClick();
        // R.style.AppTheme is only the default passed to get, so the assertion fails if the click
        // stored nothing under apptheme and the default came back.
        assertEquals(R.style.AppThemeDark, PreferencesUtil.get(themes, "apptheme", R.style.AppTheme));
        // The restart shows up as a further intent aimed at the app's own package.
        assertEquals(themes.getPackageName(), next(themes).getPackage());
    }

    @Test
    public void thePageIsShownOnceWhenTheScreenIsRecreated() throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ContainerActivity.go(home, ContainerActivity.FRAGMENT_COLOR_THEMES);
        // The controller is kept, unlike in the first test, so that the activity can be recreated
        // and later torn down.
        ActivityController<ContainerActivity> themes = Robolectric.buildActivity(ContainerActivity.class, next(home)).setup();
        try {
            // the system rebuilds the screen, e.g. when the phone turns
            themes.recreate();
            // Idling the main looper lets pending fragment transactions run before the fragments
            // are counted.
            shadowOf(Looper.getMainLooper()).idle();
            int pages = 0;
            for (Fragment shown : themes.get().getSupportFragmentManager().getFragments())
                if (shown instanceof ColorThemesFragment)
                    pages++;
            // A count of two would mean the page was added again on recreation, on top of the copy
            // restored from saved state.
            assertEquals(1, pages);
        } finally {
            // This runs in finally, so the activity is torn down even when an assertion fails.
            themes.pause().stop().destroy();
        }
    }
}
