/*
 * Posts a message into room 7 of the signed-up user's profile event with ChatProxy.chatApi. It
 * then lists that room with getList and checks that the single listed chat is the one posted. Each
 * callback fills an AtomicReference and counts down a latch that await blocks on, so the two steps
 * run strictly in order.
 */
package com.garmeren.android.httpproxy;

import static org.junit.Assert.assertEquals;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.ChatListCallback;
import com.garmeren.android.model.Chat;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class ChatProxyServerTest extends ServerTestBase {

    @Test
    public void chatPostedInRoomIsInTheRoomsList() throws Exception {
        signUp("ann@example.com", "secret");
        Long eventId = AppConfiguration.get().PROFILE_ID;
        List<NameValue> params = NameValue.list();
        params.add(new NameValue(ChatProxy.MESSAGE, "hello"));
        // The room is sent as the int 7 but listed as 7L, and both must name the same room for the
        // list to contain the chat.
        params.add(new NameValue(ChatProxy.ROOM, 7));
        AtomicReference<Chat> posted = new AtomicReference<>();
        CountDownLatch sent = new CountDownLatch(1);
        ChatProxy.getInstance().chatApi(eventId, null, params, new ChatCallback() {
            @Override
            public void callback(Chat chat) {
                posted.set(chat);
                sent.countDown();
            }
        });
        await(sent);
        assertEquals("hello", posted.get().Message);

        AtomicReference<List<Chat>> chats = new AtomicReference<>();
        CountDownLatch listed = new CountDownLatch(1);
        // Exactly one chat is expected, because the user has just signed up and posted only this
        // message.
        ChatProxy.getInstance().getList(eventId, 7L, null, true, new ChatListCallback() {
            @Override
            public void callback(List<Chat> chatList) {
                chats.set(chatList);
                listed.countDown();
            }
        });
        await(listed);
        assertEquals(1, chats.get().size());
        assertEquals(posted.get().ID, chats.get().get(0).ID);
    }
}
