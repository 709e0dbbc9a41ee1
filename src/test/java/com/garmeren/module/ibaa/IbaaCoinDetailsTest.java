/*
 * Drives the coin details page through ContainerActivity against a coin event whose channel holds
 * two chats: a day price series (subtype 1) and a figures chat (subtype 0) with volume and market
 * cap. Each test adds the event and its chats through the base class's helpers and starts the page
 * from a plain activity. It then polls with waitUntil until the chart and texts show what the
 * chats hold. The tests cover replacing both chats and tapping the update text, a coin with no
 * figures chat, and leaving the page before the coin's answer is handled.
 */
package com.garmeren.module.ibaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Item;
import com.garmeren.module.MiniAppTestBase;
import com.tophold.trade.view.kview.KView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** A coin's page: its price chart and figures, as the coin's channel holds them. */
public class IbaaCoinDetailsTest extends MiniAppTestBase {

    @Test
    public void theUpdateShowsTheNewDaySeriesOnly() throws Exception {
        Event coin = addEvent("IBAA", "cashpoints", 12345);
        // The chart reads this subtype 1 chat, whose pairs carry the price as their second value,
        // here 100 then 110.
        Chat day = chatApi(coin.ID, null, new NameValue("subtype", 1), new NameValue("message", "{\"price_usd\":[[1,100],[2,110]]}"));
        Chat figures = chatApi(coin.ID, null, new NameValue("subtype", 0), new NameValue("message", "{\"volume_24h\":2500000000,\"market_cap\":9000000000}"));
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ContainerActivity.go(home, ContainerActivity.FRAGMENT_IBAACN_COIN_DETAILS, coin.ID);
        Activity page = open(next(home));
        KView chart = page.findViewById(R.id.akv_kv_kview);
        TextView volume = page.findViewById(R.id.text_volume_value);
        // The wait also requires the update text to have a click listener, so the later
        // performClick has something to call; the volume 2500000000 must read 2.5B.
        waitUntil(() -> chart.getQuotesList().size() == 2 && "2.5B".equals(volume.getText().toString()) && page.findViewById(R.id.text_updata).hasOnClickListeners());

        // the next day's prices come in, and the user taps the update text
        chatApi(null, day.ID, new NameValue("message", "{\"price_usd\":[[2,110],[3,121]]}"));
        // Passing the existing chat's ID with no event is how the test sends newer messages for
        // the two chats posted above.
        chatApi(null, figures.ID, new NameValue("message", "{\"volume_24h\":3000000000,\"market_cap\":9000000000}"));
        page.findViewById(R.id.text_updata).performClick();
        waitUntil(() -> "3.0B".equals(volume.getText().toString()));
        // Two quotes, not four: the new series [[2,110],[3,121]] takes the old one's place instead
        // of being appended, although point 2 is in both.
        assertEquals(2, chart.getQuotesList().size());
        // The wave matches the last price minus the first: 121 − 110 gives 11.0 here and 110 − 100
        // gives 10.0 in the next test, where a percentage would give 10.0 both times.
        assertEquals("11.0", ((TextView) page.findViewById(R.id.text_wave)).getText().toString());
    }

    @Test
    public void aCoinWithOnlyItsDaySeriesShowsItsChart() throws Exception {
        Event coin = addEvent("IBAA", "cashpoints", 12345);
        chatApi(coin.ID, null, new NameValue("subtype", 1), new NameValue("message", "{\"price_usd\":[[1,100],[2,110]]}"));
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ContainerActivity.go(home, ContainerActivity.FRAGMENT_IBAACN_COIN_DETAILS, coin.ID);
        Activity page = open(next(home));
        KView chart = page.findViewById(R.id.akv_kv_kview);
        waitUntil(() -> chart.getQuotesList().size() == 2); // the reply has no chat of volume and market cap
        assertEquals("10.0", ((TextView) page.findViewById(R.id.text_wave)).getText().toString());
    }

    @Test
    public void aCoinPageLeftBeforeItsCoinArrivesClosesCleanly() throws Exception {
        Event coin = addEvent("IBAA", "cashpoints", 12345);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ContainerActivity.go(home, ContainerActivity.FRAGMENT_IBAACN_COIN_DETAILS, coin.ID);
        Intent details = next(home);
        new Delete().from(Item.class).execute(); // the coin comes from the server, not the cache
        ActivityController<ContainerActivity> page;
        // Holding server's monitor keeps anything else that synchronizes on server waiting until
        // the page has been built, finished and destroyed.
        synchronized (server) { // the user goes back before the stand-in answers the coin
            page = Robolectric.buildActivity(ContainerActivity.class, details).setup();
            page.get().finish();
            page.pause().stop().destroy();
        }
        // The pending calls finish first, so the next line finds their main-thread work queued.
        awaitCalls();
        shadowOf(Looper.getMainLooper()).idle(); // what the answers left for the main thread runs on the page that is gone
        // The test passes if draining the looper throws nothing and the page is still destroyed.
        assertTrue(page.get().isDestroyed());
    }
}
