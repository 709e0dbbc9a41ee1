package com.garmeren.android.fragments;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.LaunchedScreenTestBase;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.ServerTestBase;
import com.garmeren.android.model.Event;
import com.garmeren.android.view.IndexSliderBar;

import org.junit.Test;


public class TeamSectionScreenTest extends LaunchedScreenTestBase {

    @Test
    public void aTeamOpensAsASectionWithItsIndexBar() throws Exception {
        Event team = ServerTestBase.addEvent("Lakers", new NameValue("startup", 35));
        assertTrue(team.isTeam());

        ActivityHelper.goEvent(main, team);
        EventTimelineActivity screen = follow(main, EventTimelineActivity.class);
        idleUntil("team section", () -> find(screen.getWindow().getDecorView(), IndexSliderBar.class) != null);
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
