/*
 * Claims 12 points, then opens a wallet event twice. The first opening must show the points after
 * the zodiac_points label and an address of 0x followed by 40 lowercase hex digits. The second
 * opening must show that same address. Views are read by child position: child 1 holds the points
 * text and child 2 the address.
 */
package com.garmeren.module.zodiac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Event;
import com.garmeren.module.MiniAppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WalletBalanceTest extends MiniAppTestBase {

    @Test
    public void theWalletShowsThePointsAndKeepsItsAddress() throws Exception {
        claim(12);
        Event wallet = addEvent("Wallet", "startup", 9, "rank", 100);
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ActivityHelper.goEvent(home, wallet);
        ViewGroup first = (ViewGroup) ((FragmentActivity) open(next(home))).getSupportFragmentManager().getFragments().get(0).getView();
        // The points text is filled in after the view exists, so the test waits until it is
        // non-empty.
        waitUntil(() -> ((TextView) first.getChildAt(1)).length() > 0);
        assertEquals(first.getContext().getString(R.string.zodiac_points) + 12, ((TextView) first.getChildAt(1)).getText().toString());
        String address = ((TextView) first.getChildAt(2)).getText().toString();
        // The address is passed as the failure message, so a mismatch prints what was shown.
        assertTrue(address, address.matches("0x[0-9a-f]{40}"));

        ActivityHelper.goEvent(home, wallet);
        ViewGroup second = (ViewGroup) ((FragmentActivity) open(next(home))).getSupportFragmentManager().getFragments().get(0).getView();
        // The second screen is built separately, so equal text means the address is kept between
        // openings, not made anew for each screen.
        waitUntil(() -> ((TextView) second.getChildAt(2)).length() > 0);
        assertEquals(address, ((TextView) second.getChildAt(2)).getText().toString());
    }
}
