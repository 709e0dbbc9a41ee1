/*
 * Helpers for signed-in tests that work with posts and events. Each server call goes through the
 * app's own proxies with a callback, and the helper turns it into a plain return value by filling
 * an AtomicReference and waiting on a one-count latch through await. The UI helpers tap list rows,
 * option dialogs and the done menu item, and lay views out at 1080 by 1920 to read the texts they
 * show. Field lists are name-value pairs throughout, which values turns into NameValue lists.
 */
package com.garmeren.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/** Channels and posts made on the server stand-in, and the option lists and done buttons of the screens. */
public abstract class PostsTestBase extends SignedInTestBase {

    /** A new event of the user with the given field pairs ("title", its title, then name, value, ...). */
    protected Event event(String... fields) throws InterruptedException {
        // fields[0] is skipped and fields[1] is the title, so at least two are needed; the rest
        // are pairs. For example, event("title", "Trip", "place", "Park") adds "Trip" with
        // place=Park.
        return addEvent(fields[1], values(Arrays.copyOfRange(fields, 2, fields.length)).toArray(new NameValue[0]));
    }

    /** The event as the server has it now; null if there is none. */
    protected Event readEvent(Long id) throws InterruptedException {
        AtomicReference<Event> got = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        EventProxy.getInstance().getEvent(id, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                // The event is kept only when the callback's ret is 1; any other code reads as no
                // event.
                got.set(ret == 1 ? event : null);
                done.countDown();
            }
        });
        await(done);
        return got.get();
    }

    /** A new post in the channel with the given field pairs. */
    protected Chat post(Long channelId, String... fields) throws InterruptedException {
        AtomicReference<Chat> got = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        // got holds whatever chat the callback brings, which may be null.
        ChatProxy.getInstance().chatApi(channelId, null, values(fields), new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                got.set(chat);
                done.countDown();
            }
        });
        await(done);
        return got.get();
    }

    /** The post as the server has it now. */
    protected Chat read(Long chatId) throws InterruptedException {
        AtomicReference<Chat> got = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        ChatProxy.getInstance().getChat(chatId, true, new ChatCallback() {
            @Override
            public void callback(Chat chat) {
                got.set(chat);
                done.countDown();
            }
        });
        await(done);
        return got.get();
    }

    /** The comments on a post, as its page lists them. */
    protected List<Comment> commentsOn(Long channelId, Long chatId) throws InterruptedException {
        AtomicReference<List<Comment>> got = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        CommentProxy.getInstance().getList(channelId, chatId, 6, null, true, null, null, new CommentListCallback() {
            @Override
            public void callback(List<Comment> comments) {
                got.set(comments);
                done.countDown();
            }
        });
        await(done);
        return got.get();
    }

    /** Asks the server again until the answer holds (at most 10 s). */
    protected static void eventually(Callable<Boolean> holds) throws Exception {
        // The answer is checked first, and the deadline only after a false answer, with 50 ms
        // sleeps in between. A condition that holds at the first call never sleeps, and an
        // exception thrown by holds ends the wait at once.
        for (long end = System.currentTimeMillis() + 10000; !holds.call(); Thread.sleep(50))
            if (System.currentTimeMillis() > end)
                throw new AssertionError("not so within 10 s");
    }

    /** The posts in a channel, as its section lists them. */
    protected List<Chat> chatsIn(Long channelId) throws InterruptedException {
        AtomicReference<List<Chat>> got = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        // Sends the ":" command for the channel; once the callback runs, its chats field holds the
        // listed posts.
        EventProxy.getInstance().command(channelId, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                got.set(chats);
                done.countDown();
            }
        });
        await(done);
        return got.get();
    }

    /**
     * In the event picker that the screen started with pick, ticks the event of that title and taps done; the screen
     * gets the answer.
     */
    protected void pickEvent(Activity screen, Intent pick, String title) throws Exception {
        Activity picker = open(pick);
        // The list fills from the server, so the test waits until the title appears before
        // clicking.
        waitUntil(() -> position(picker, title) >= 0);
        // The picker's list is the first child of its content view.
        ListView events = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(events).performItemClick(position(picker, title));
        done(picker);
        // The result is handed back by hand: the screen receives the picker's result code and
        // intent for the pick intent, then the main looper runs so the screen handles them.
        shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int position(Activity picker, String title) {
        ListView events = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // Items are compared with the title using equals, so they must be the title strings
        // themselves; the result is -1 when the title is absent.
        for (int i = 0; i < events.getAdapter().getCount(); i++)
            if (title.equals(events.getAdapter().getItem(i)))
                return i;
        return -1;
    }

    private static List<NameValue> values(String... fields) {
        List<NameValue> values = NameValue.list();
        // Takes fields two at a time; an odd count makes the last name read past the end of the
        // array and throw.
        for (int i = 0; i < fields.length; i += 2)
            values.add(new NameValue(fields[i], fields[i + 1]));
        return values;
    }

    /** The row at position of a list, scrolled to and laid out on a phone-sized screen. */
    protected static View item(RecyclerView list, int position) {
        // Scrolls first, so the row at position is bound before it is looked up.
        list.scrollToPosition(position);
        return row(list, position);
    }

    /** The texts that the view shows, laid out on a phone-sized screen (a list's row as its list laid it out). */
    protected static List<String> texts(View view) {
        // A row already laid out by its RecyclerView keeps that layout; any other view is first
        // measured and laid out at exactly 1080 by 1920.
        if (!(view.getParent() instanceof RecyclerView)) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 1080, 1920);
        }
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden or gone view drops its whole subtree, so no text under it counts.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Any TextView with non-empty text counts, buttons included, and texts are collected in
        // depth-first order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** Taps the line of the option list that is showing. */
    protected static void pick(int line) {
        // The looper runs before the click, so the latest dialog is the one now showing, and again
        // after it, so the click handler's effects are complete.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(line);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the screen's done button. */
    protected static void done(Activity screen) {
        // Clicks the action_done menu item and runs the main looper, so the screen acts on it
        // before this returns.
        shadowOf(screen).clickMenuItem(R.id.action_done);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
