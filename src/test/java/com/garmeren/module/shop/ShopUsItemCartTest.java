package com.garmeren.module.shop;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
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
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class ShopUsItemCartTest extends SignedInTestBase {

    @Test
    public void addsTheItemToTheCartAndOpensTheCart() throws Exception {
        signUp("shop@example.com", "secret");
        Event item = addEvent("Tea cup", new NameValue("startup", 63), new NameValue("cashpoints", 12));
        signUp("buyer@example.com", "secret");

        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        EventTimelineActivity.goActivity(home, item.ID);
        FragmentActivity page = open(next(home));
        waitUntil(() -> !page.getSupportFragmentManager().getFragments().isEmpty());
        View shop = page.getSupportFragmentManager().getFragments().get(0).getView();
        shop.findViewById(R.id.add_cart_button).performClick();
        waitUntil(() -> page.getString(R.string.add_success).equals(ShadowToast.getTextOfLatestToast()));
        AtomicReference<List<Chat>> cart = new AtomicReference<>();
        CountDownLatch listed = new CountDownLatch(1);
        EventProxy.getInstance().command(AppConfiguration.get().cartId, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                cart.set(chats);
                listed.countDown();
            }
        });
        await(listed);
        assertEquals(item.ID, cart.get().get(0).ReferenceID);

        shop.findViewById(R.id.add_content_float_btn).performClick();
        assertEquals((long) AppConfiguration.get().cartId, next(page).getLongExtra("id", 0));
    }
}
