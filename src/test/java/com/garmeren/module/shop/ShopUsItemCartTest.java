/*
 * Opens a shop item's page as a buyer and checks two purchase paths. Adding the item to the cart
 * is confirmed both by a toast and by reading the cart back through EventProxy; the cart button
 * must then open the cart. Choosing the second option in the buy dialog must end in a payment-key
 * error toast. openItem sets the shared state: it posts the item as one account, signs up a second
 * account, and leaves the event in item and the opened page in page.
 */
package com.garmeren.module.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.SignedInTestBase;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class ShopUsItemCartTest extends SignedInTestBase {

    /**
     * Set by openItem and read by the assertions on the cart's contents.
     */
    private final AtomicReference<Event> item = new AtomicReference<>();
    /**
     * The item page activity; both the fragment wait and next(page) read it.
     */
    private FragmentActivity page;

    /** The item page of a 12 dollar tea cup with its photo that a shop put up, as a buyer opens it. */
    private View openItem() throws Exception {
        // The seller is signed up first so the item is posted under that account; the buyer
        // sign-up that follows is the account that opens the page.
        signUp("shop@example.com", "secret");
        item.set(addEvent("Tea cup", new NameValue("startup", 63), new NameValue("cashpoints", 12), new NameValue("points", 12), new NameValue("coverurl", "http://localhost/cup.jpg")));
        signUp("buyer@example.com", "secret");

        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        EventTimelineActivity.goActivity(home, item.get().ID);
        page = open(next(home));
        // The page's fragments are added after it opens, so the test waits for them and returns
        // the first fragment's view.
        waitUntil(() -> !page.getSupportFragmentManager().getFragments().isEmpty());
        return page.getSupportFragmentManager().getFragments().get(0).getView();
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void addsTheItemToTheCartAndOpensTheCart() throws Exception {
        View shop = openItem();
        // in the window its photo is as wide as the page
        RecyclerView list = shop.findViewById(R.id.list_view);
        waitUntil(() -> list.getChildCount() > 0);
        Rect photo = new Rect();
        // getGlobalVisibleRect returns false for a view that is not on screen, so the check fails
        // if the pager is hidden, narrower than the list, or of zero height.
        assertTrue(list.getChildAt(0).findViewById(R.id.top_view_pager).getGlobalVisibleRect(photo) && photo.width() == list.getWidth() && photo.height() > 0);
        shop.findViewById(R.id.add_cart_button).performClick();
        // The add counts as done only once the latest toast equals the add_success string.
        waitUntil(() -> page.getString(R.string.add_success).equals(ShadowToast.getTextOfLatestToast()));
        AtomicReference<List<Chat>> cart = new AtomicReference<>();
        CountDownLatch listed = new CountDownLatch(1);
        // The cart is read back with a ":" command on the cart ID; the callback copies the
        // inherited chats field out and releases the latch.
        EventProxy.getInstance().command(AppConfiguration.get().cartId, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                cart.set(chats);
                listed.countDown();
            }
        });
        // Blocks until the callback's countDown has run, so cart is set before the assertion reads
        // it.
        await(listed);
        // Only the first cart entry is checked, and it must reference the item that was just
        // added.
        assertEquals(item.get().ID, cart.get().get(0).ReferenceID);

        shop.findViewById(R.id.add_content_float_btn).performClick();
        // The cast makes assertEquals compare two longs; a missing id extra gives the default 0
        // and fails the check.
        assertEquals((long) AppConfiguration.get().cartId, next(page).getLongExtra("id", 0));
    }

    @Test
    public void alipayShowsStripesRefusal() throws Exception {
        openItem().findViewById(R.id.buy_button).performClick();
        // performItemClick(1) picks the second entry of the dialog's list.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        // the shipped config has no publishable key
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Invalid Publishable Key"));
    }
}
