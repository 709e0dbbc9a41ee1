package com.garmeren.module.linglongcat;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.fragments.TabFragment;
import com.garmeren.android.model.Event;
import com.garmeren.module.MiniAppTestBase;
import com.garmeren.module.linglongcat.fragments.MainLingLongCatFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The cat app's main page: its five tabs, built from the configured channels. */
public class MainLingLongCatFragmentTest extends MiniAppTestBase {

    @Test
    public void channelsWithoutHostPhotosFillTheTabs() throws Exception {
        // an action channel above 10, which the page takes as it is (the shipped 4 is fetched again)
        AppConfiguration.get().actionId = addEvent("Tips").ID;
        MainLingLongCatFragment cat = openPage();

        cat.getView().findViewById(R.id.tab_chat_button).performClick();
        Fragment chat = cat.getChildFragmentManager().findFragmentByTag("chat");
        waitUntil(() -> !chat.isHidden());
        assertEquals(AppConfiguration.get().discoverId, ((TabFragment) chat).getTabEvent().ID);
    }

    @Test
    public void aMoreChannelIsShownOnTheFifthTab() throws Exception {
        Event more = addEvent("More");
        AppConfiguration.get().moreId = more.ID;
        MainLingLongCatFragment cat = openPage();

        cat.getView().findViewById(R.id.tab_myself_button).performClick();
        Fragment fifth = cat.getChildFragmentManager().findFragmentByTag("profile");
        waitUntil(() -> !fifth.isHidden() && ((TabFragment) fifth).getTabEvent() != null);
        assertEquals(more.ID, ((TabFragment) fifth).getTabEvent().ID);
    }

    /** Shows the page as its host does, and waits until it has built its tabs. */
    private static MainLingLongCatFragment openPage() throws InterruptedException {
        FragmentActivity main = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MainLingLongCatFragment cat = MainLingLongCatFragment.newInstance();
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, cat).commitNow();
        waitUntil(() -> cat.getChildFragmentManager().findFragmentByTag("profile") != null);
        return cat;
    }
}
