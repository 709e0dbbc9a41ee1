package com.garmeren.module.multirtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.garmeren.android.LaunchedScreenTestBase;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.ServerTestBase;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.LoginCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/** The members to call in a video room channel (StartUp 83): those who wrote in it, listed under their first letters. */
public class VroomContactScreenTest extends LaunchedScreenTestBase {

    private static LoginCallback done(CountDownLatch latch) {
        return new LoginCallback() {
            @Override
            public void callback(Event node, User user, String account, String email, String password, String token) {
                latch.countDown();
            }
        };
    }

    @Test
    public void writersInTheChannelAreListedUnderTheirFirstLetters() throws Exception {
        // the main screen has its channels (and has read its signed-in host) before others sign up on this device
        idleUntil("the main screen's channels", () -> !main.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().isEmpty());
        // The channel is made only after the main screen has settled, so it does not alter what
        // the wait above observed.
        Event channel = ServerTestBase.addEvent("Calls", new NameValue("startup", 83));
        for (String name : new String[]{"Cora", "Bob"}) { // each signs up and writes in it
            CountDownLatch signedUp = new CountDownLatch(1), posted = new CountDownLatch(1);
            // The last four strings are passed as given; "0" and the empty values take no part in
            // what this test checks.
            UserProxy.getInstance().regitster(name + "@example.com", "secret", name, "Lee", name, "en", "", "", "", "0", done(signedUp));
            await(signedUp);
            List<NameValue> chat = NameValue.list();
            chat.add(new NameValue("message", "hi from " + name));
            ChatProxy.getInstance().chatApi(channel.ID, null, chat, new ChatCallback() {
                @Override
                public void callback(Chat chat) {
                    posted.countDown();
                }
            });
            // Each message must be stored before the next account signs up, so each is written by
            // the account that just signed up.
            await(posted);
        }
        CountDownLatch back = new CountDownLatch(1);
        UserProxy.getInstance().login("ann@example.com", "secret12", null, null, null, null, null, null, done(back));
        await(back);

        ActivityHelper.goRTCRoom(main, channel);
        ContainerActivity picker = follow(main, ContainerActivity.class);
        RecyclerView list = picker.findViewById(R.id.list_view);
        // Two rows means Cora and Bob, and no row for the signed-in viewer.
        idleUntil("both writers", () -> list.getAdapter().getItemCount() == 2);
        laidOut(list);
        StickyRecyclerHeadersDecoration headers = (StickyRecyclerHeadersDecoration) list.getItemDecorationAt(0);
        // Bob is listed first although Cora signed up first: rows follow their letters, "B" at row
        // 0 and "C" at row 1.
        assertEquals("B", ((TextView) headers.getHeaderView(list, 0)).getText().toString());
        assertEquals("C", ((TextView) headers.getHeaderView(list, 1)).getText().toString());
    }

    @Test
    public void chainContactIsPickedWhenItsAccountLookupFindsNone() throws Exception {
        Event channel = ServerTestBase.addEvent("Chain calls", new NameValue("startup", 83), new NameValue("transferinfo", "#onChain=calls"));
        AtomicBoolean stored = new AtomicBoolean();
        ChainUtil.sendStory("calls", "bobchain", "hi", "", null, stored::set); // a contact the chain lists, whose account id it can't tell
        idleUntil("the contact", stored::get);

        ActivityHelper.goRTCRoom(main, channel);
        ContainerActivity picker = follow(main, ContainerActivity.class);
        RecyclerView list = picker.findViewById(R.id.list_view);
        idleUntil("the contact's row", () -> list.getAdapter().getItemCount() == 1);
        laidOut(list);
        list.getChildAt(0).performClick();
        // The check image shows only once the row is picked, even though the contact has no
        // account id.
        assertTrue(list.getChildAt(0).findViewById(R.id.img_check_view).isShown());
    }
}
