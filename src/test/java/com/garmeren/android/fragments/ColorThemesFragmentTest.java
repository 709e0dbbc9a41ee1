package com.garmeren.android.fragments;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.SignedInTestBase;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.utils.PreferencesUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ColorThemesFragmentTest extends SignedInTestBase {

    @Test
    public void listsTheConfiguredThemesAndRestartsInThePickedOne() throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ContainerActivity.go(home, ContainerActivity.FRAGMENT_COLOR_THEMES);
        Activity themes = open(next(home));
        RecyclerView list = themes.findViewById(R.id.recycle_color_theme);
        assertEquals(3, list.getAdapter().getItemCount());
        TextView dark = row(list, 1).findViewById(R.id.tv_color_theme);
        assertEquals("Dark", dark.getText().toString());
        assertEquals(Color.parseColor("#FFC107"), ((ColorDrawable) dark.getBackground()).getColor());

        row(list, 1).performClick();
        assertEquals(R.style.AppThemeDark, PreferencesUtil.get(themes, "apptheme", R.style.AppTheme));
        assertEquals(themes.getPackageName(), next(themes).getPackage());
    }
}
