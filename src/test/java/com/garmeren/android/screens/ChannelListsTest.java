package com.garmeren.android.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.garmeren.android.R;
import com.garmeren.android.activities.SearchActivity;
import com.garmeren.android.fragments.SplitChannelFragment;
import com.garmeren.android.fragments.helper.PageItemFragmentHelper;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Item;
import com.garmeren.android.model.User;
import com.garmeren.android.utils.CustomizeFactory;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.adrolling.AdsForJsItemActivity;
import com.garmeren.module.adrolling.MapChannelForAdsFragment;
import com.garmeren.module.adrolling.SplitChannelForAdsFragment;
import com.garmeren.module.ibaa.StationMapChannelFragment;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Lists that a channel or a search fills: their rows and panes show. */
public class ChannelListsTest extends ScreenTestBase {

    @Test
    public void profileSearchListsTheFoundProfiles() throws Exception {
        signUp("ann@example.com", "secret12");
        // as the new-friends screen opens it: no entries of its own, so a keyword searches profiles
        SearchActivity search = opened(caller -> SearchActivity.search(caller, "Search", "ID / Keyword", 1037556L, new ArrayList<Entry>(), false));
        SearchView box = search.findViewById(R.id.search_box);
        RecyclerView list = search.findViewById(R.id.list_view);
        box.setQuery("Ann", true);
        waitFor("a profile found", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        waitFor("the found row on the list", () -> list.getChildCount() > 0);
        assertTrue(texts(list.getChildAt(0)).toString(), texts(list.getChildAt(0)).toString().contains("Ann"));
        box.setQuery("nobody", true);
        waitFor("no rows", () -> list.getAdapter().getItemCount() == 0);
    }

    @Test
    public void profileWithoutNamesIsListed() throws Exception {
        User bea = signUp("bea@example.com", "secret12");
        List<NameValue> names = NameValue.list(); // both names left empty
        names.add(new NameValue("firstname", ""));
        names.add(new NameValue("lastname", ""));
        CountDownLatch done = new CountDownLatch(1);
        UserProxy.getInstance().updateProfile(names, counting(done));
        await(done);
        SearchActivity search = opened(caller -> SearchActivity.search(caller, "Search", "ID / Keyword", 1037556L, new ArrayList<Entry>(), false));
        RecyclerView list = search.findViewById(R.id.list_view);
        ((SearchView) search.findViewById(R.id.search_box)).setQuery(String.valueOf(bea.ID), true);
        waitFor("the profile found", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        RecyclerView.Adapter<RecyclerView.ViewHolder> rows = list.getAdapter();
        RecyclerView.ViewHolder row = rows.createViewHolder(list, rows.getItemViewType(0));
        rows.bindViewHolder(row, 0); // EventViewHolder takes the face's letter from the names
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.icon).getVisibility());
    }

    @Test
    public void customizePackagesTileIsBuiltByItsCreator() throws Exception {
        // one level below the list: a section's Style 101 types its rows as the list's own view type 101 (group invites),
        // so MainListAdapter reaches the factory only for a style above its view types; it builds the tile so
        FragmentActivity screen = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        String tiles = SystemUtil.getApplicationMetaData(screen, "customize_package") + ".tile.CustomizeTile" + 101;
        BaseViewHolder tile = CustomizeFactory.createViewHolder(screen, tiles, new FrameLayout(screen));
        Chat chat = new Chat();
        chat.Title = "First tile";
        tile.bindData(chat);
        assertEquals("First tile", ((TextView) tile.itemView.findViewById(R.id.text_view)).getText().toString());
    }

    @Test
    public void adChannelWithARadiusShowsItsListAndMap() throws Exception {
        signUp("abe@example.com", "secret12");
        Event channel = addEvent("Ads near", new NameValue("transferinfo", "#Style=6 #iRadius=5 #onChain=ads"), new NameValue("startup", 55), new NameValue("radius", 101));
        FragmentActivity tabs = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment page = new PageItemFragmentHelper(tabs, channel, 0, "", channel, null, 0L).getPagerItemFragmentHelper();
        assertEquals(SplitChannelForAdsFragment.class, page.getClass());
        tabs.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        waitFor("the map pane", () -> page.getChildFragmentManager().findFragmentByTag("down") instanceof MapChannelForAdsFragment);
        assertTrue(page.getChildFragmentManager().findFragmentByTag("up") != null);
    }

    @Test
    public void adWhosePictureListHasAnEmptyEntryIsTappedWithoutACrash() throws Exception {
        signUp("abe@example.com", "secret12");
        Event channel = addEvent("Ads near", new NameValue("transferinfo", "#Style=6 #iRadius=5 #onChain=ads"), new NameValue("startup", 55), new NameValue("radius", 101));
        // its pictures "" and one photo: the pager's first page has no path
        Chat ad = post(channel.ID, new NameValue("title", "Bike shop"), new NameValue("extrainfo", "#extraImages=,http://localhost/bike.jpg"));
        AdsForJsItemActivity page = opened(caller -> AdsForJsItemActivity.go(caller, new Gson().toJson(ad)));
        ViewPager pictures = page.findViewById(R.id.image_container_view).findViewById(R.id.top_view_pager);
        waitFor("the pictures' pages", () -> pictures.getChildCount() > 0);
        // the map above leaves the pictures no room in this layout's window, so the page is clicked as a tap would
        pictures.getChildAt(0).performClick();
        assertTrue(shadowOf(page).getNextStartedActivity() == null); // a page without a picture opens nothing
    }

    @Test
    public void stationPageLeftBeforeItsChannelArrivesClosesCleanly() throws Exception {
        signUp("abe@example.com", "secret12");
        Event stations = addEvent("Stations", new NameValue("rank", 55), new NameValue("startup", 9));
        leftBeforeItsChannelArrives(stations, StationMapChannelFragment.class);
    }

    @Test
    public void splitPageLeftBeforeItsChannelArrivesClosesCleanly() throws Exception {
        signUp("abe@example.com", "secret12");
        Event near = addEvent("Near", new NameValue("transferinfo", "#iRadius=5"));
        leftBeforeItsChannelArrives(near, SplitChannelFragment.class);
    }

    @Test
    public void splitPageResizedBeforeItsChannelArrivesShowsItsPanes() throws Exception {
        signUp("abe@example.com", "secret12");
        Event near = addEvent("Near", new NameValue("transferinfo", "#iRadius=5"));
        ActivityController<FragmentActivity> tabs = Robolectric.buildActivity(FragmentActivity.class).setup();
        Fragment page = new PageItemFragmentHelper(tabs.get(), near, 0, "", near, null, 0L).getPagerItemFragmentHelper();
        new Delete().from(Item.class).execute(); // the channel comes from the server, not the cache
        // the window is resized, as in split screen, which Android passes to the screen without rebuilding it
        Configuration resized = new Configuration(tabs.get().getResources().getConfiguration());
        resized.windowConfiguration.setBounds(new Rect(0, 0, 540, 1920));
        try {
            synchronized (server) { // before the stand-in answers the channel
                tabs.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
                tabs.configurationChange(resized);
            }
            waitFor("the map pane", () -> page.getChildFragmentManager().findFragmentByTag("down") != null);
        } finally {
            tabs.pause().stop().destroy();
        }
    }

    @Test
    public void adPageLeftBeforeItsChannelArrivesClosesCleanly() throws Exception {
        signUp("abe@example.com", "secret12");
        Event channel = addEvent("Ads near", new NameValue("transferinfo", "#Style=6 #iRadius=5 #onChain=ads"), new NameValue("startup", 55), new NameValue("radius", 101));
        leftBeforeItsChannelArrives(channel, SplitChannelForAdsFragment.class);
    }

    /** A section's page whose screen the user closes before the stand-in answers its channel. */
    private void leftBeforeItsChannelArrives(Event section, Class<? extends Fragment> pageType) throws Exception {
        ActivityController<FragmentActivity> tabs = Robolectric.buildActivity(FragmentActivity.class).setup();
        Fragment page = new PageItemFragmentHelper(tabs.get(), section, 0, "", section, null, 0L).getPagerItemFragmentHelper();
        assertEquals(pageType, page.getClass());
        new Delete().from(Item.class).execute(); // the channel comes from the server, not the cache
        synchronized (server) { // the user leaves before the stand-in answers the channel
            tabs.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
            tabs.get().finish();
            tabs.pause().stop().destroy();
        }
        awaitCalls();
        shadowOf(Looper.getMainLooper()).idle(); // what the answer left for the main thread runs on the page that is gone
        assertTrue(tabs.get().isDestroyed());
    }
}
