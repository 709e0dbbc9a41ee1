/*
 * Runs chats through ChatProxy and related proxies against the test server: posting, updating by
 * chat id, voice and location messages, deletion, and the types of the returned fields. Most calls
 * go through chat, which sends a parameter list with an event id for a new chat or a chat id for
 * an update. It then blocks on a latch until ChatCallback fires and asserts that a chat came back,
 * while read fetches a chat by id and may return null. Each test signs a user up first, and temp
 * builds the message fields that the tests fill before sending them with getHttpParams.
 */
package com.garmeren.android.httpproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.ChatListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Temp;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/** Chats as the stand-in keeps and answers them, through ChatProxy as the screens call it. */
public class ChatAnswersServerTest extends ServerTestBase {

    @Test
    public void updateByChatIdAppliesTheFieldsAndHandsTheChatOver() throws Exception {
        // Bob's id is kept for the transfer below, and Ann signs up after him, just before the
        // chats are posted.
        long bob = signUp("bob@example.com", "secret").ID;
        signUp("ann@example.com", "secret");
        // This creates a new chat, since the event id is given and the chat id is null.
        Chat posted = chat(AppConfiguration.get().PROFILE_ID, null, params("title", "Old"));

        // EditChatActivity.editChat and the job state changes send only the chat id and the fields
        Chat edited = chat(null, posted.ID, params("title", "New", "subtype", 3, "tmp", 1));
        assertEquals("New", edited.Title);
        // SubType comes back boxed and is unboxed here for the comparison.
        assertEquals(3, (int) edited.SubType);
        // TransferZodiacFragment
        Chat moved = chat(null, posted.ID, params("accountid", bob));
        // The update carries only accountid, yet Title still reads New, so fields left out of an
        // update keep their stored values.
        assertEquals(bob, (long) moved.AccountID);
        assertEquals("New", moved.Title);
    }

    @Test
    public void voiceMessageStaysInItsRoom() throws Exception {
        signUp("ann@example.com", "secret");
        // Room 77 is the same id later passed to getChatsFromServer, so the listing covers exactly
        // this room.
        Temp voice = temp(77L);
        voice.points = 12L; // the duration, sent as photoid
        voice.fileurl = "voice/1.aac";
        chat(voice.eventid, null, voice.getHttpParams());

        AtomicReference<List<Chat>> listed = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        // The listing goes through LikeProxy rather than ChatProxy and asks for the room the voice
        // message was sent in.
        LikeProxy.getInstance().getChatsFromServer(voice.eventid, 77L, null, new ChatListCallback() {
            @Override
            public void callback(List<Chat> chats) {
                listed.set(chats);
                done.countDown();
            }
        });
        await(done);
        assertEquals(1, listed.get().size());
        // Reading 12 back from PhotoID shows that the duration survives the round trip in that
        // field.
        assertEquals(12L, (long) listed.get().get(0).PhotoID);
    }

    @Test
    public void locationMessageKeepsItsPlaceAndRadius() throws Exception {
        signUp("ann@example.com", "secret");
        Temp here = temp(77L);
        here.lat = 1.5;
        here.log = 2.5;
        here.radius = 100.0;
        Chat chat = chat(here.eventid, null, here.getHttpParams());
        // A delta of 0 asks for exact equality, which holds because 1.5, 2.5 and 100.0 are exact
        // in binary.
        assertEquals(1.5, chat.Lat, 0);
        assertEquals(2.5, chat.Log, 0);
        assertEquals(100.0, chat.Radius, 0);
    }

    @Test
    public void deleteItemSixDeletesTheChat() throws Exception {
        signUp("ann@example.com", "secret");
        Chat chat = chat(AppConfiguration.get().PROFILE_ID, null, params("message", "bye"));
        CountDownLatch deleted = new CountDownLatch(1);
        int[] answer = new int[1];
        // This asks EventProxy to delete item kind 6 with the chat's id, and the callback's ret is
        // copied into an array because the anonymous class cannot assign a local variable.
        EventProxy.getInstance().deleteItem(chat.ID, 6, new BaseCallback() {
            @Override
            public void callback() {
                answer[0] = ret;
                deleted.countDown();
            }
        });
        await(deleted);
        assertEquals(1, answer[0]);
        // Once the chat is deleted, read returns null for its id.
        assertNull(read(chat.ID));
    }

    @Test
    public void timesAreMilliseconds() throws Exception {
        // The window runs from before sign-up to one second after the chat returns, so a time in
        // seconds (around a thousandth of before) would fail both checks.
        long before = System.currentTimeMillis();
        signUp("ann@example.com", "secret");
        Chat chat = chat(AppConfiguration.get().PROFILE_ID, null, params("message", "now"));
        long after = System.currentTimeMillis();
        assertTrue(chat.CreateTime >= before && chat.CreateTime <= after + 1000);
        assertTrue(chat.ModifyTime >= before && chat.ModifyTime <= after + 1000);
    }

    @Test
    public void unsetTextIsEmptyAndNumbersKeepTheModelsType() throws Exception {
        signUp("ann@example.com", "secret");
        // ChatFormActivity sends what the cash box holds
        Chat chat = chat(AppConfiguration.get().PROFILE_ID, null, params("message", "gift", "cashpoints", "20.5"));
        // A page URL that was never set comes back as an empty string, so it cannot carry the
        // -.m3u8 suffix.
        assertEquals("", chat.PageUrl);
        assertFalse(chat.PageUrl.endsWith("-.m3u8"));
        // cashpoints is sent as the string 20.5 and read back as 21, so it is rounded up into the
        // model's integer type.
        assertEquals(21, (int) chat.CashPoints);
    }

    /**
     * Fills the fields every message needs: the profile as the event, the given room, type 1,
     * subtype 0 and the current time in milliseconds.
     */
    private static Temp temp(Long room) {
        Temp temp = new Temp();
        temp.eventid = AppConfiguration.get().PROFILE_ID;
        temp.roomid = room;
        temp.type = 1;
        temp.subtype = 0;
        temp.takentime = System.currentTimeMillis();
        return temp;
    }

    /**
     * Pairs up alternating keys and values; with an odd count the trailing key is dropped because
     * i + 1 must be in range (5 arguments give 2 pairs), and a non-String key throws
     * ClassCastException.
     */
    static List<NameValue> params(Object... kv) {
        List<NameValue> list = NameValue.list();
        for (int i = 0; i + 1 < kv.length; i += 2)
            list.add(new NameValue((String) kv[i], kv[i + 1]));
        return list;
    }

    private Chat chat(Long id, Long cid, List<NameValue> params) throws InterruptedException {
        AtomicReference<Chat> got = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        ChatProxy.getInstance().chatApi(id, cid, params, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                got.set(chat);
                done.countDown();
            }
        });
        await(done);
        // The test fails with the empty result in its message when the callback gave no chat.
        assertTrue("no chat: " + got, got.get() != null);
        return got.get();
    }

    /**
     * Unlike chat, this returns a null result as it is, which the deletion test depends on.
     */
    private Chat read(Long id) throws InterruptedException {
        AtomicReference<Chat> got = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        ChatProxy.getInstance().getChat(id, true, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                got.set(chat);
                done.countDown();
            }
        });
        await(done);
        return got.get();
    }
}
