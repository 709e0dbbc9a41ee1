/*
 * Exercises the buttons of ItemActionBarViewHolder for a text post of the signed-in user made on
 * the server. It covers copy url from the forward list, the share popup, "More" share of a post
 * without a file, fix with no cached broadcast, and the favorite state across a rebind. Each test
 * builds a fresh FragmentActivity and bar. bar sets the activity both as a field and through
 * setActivity, then binds a post that already exists on the server.
 */
package com.garmeren.android.view.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.SignedInTestBase;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class ItemActionBarShareTest extends SignedInTestBase {

    /** A text post of the user. */
    private static Chat post(String title) throws Exception {
        // The created chat is passed out through an AtomicReference, and the latch lets post block
        // until the server replies.
        AtomicReference<Chat> post = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        List<NameValue> fields = NameValue.list();
        fields.add(new NameValue("title", title));
        // Only the callback form taking a chat and its comments is overridden, so the test relies
        // on chatApi answering through that form.
        ChatProxy.getInstance().chatApi(AppConfiguration.get().homeId, null, fields, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                post.set(chat);
                done.countDown();
            }
        });
        await(done);
        return post.get();
    }

    /** The bar under a text post of the user, as ChatItemFragment makes it. */
    private static ItemActionBarViewHolder bar(FragmentActivity activity) throws Exception {
        ItemActionBarViewHolder bar = new ItemActionBarViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_action_bar, null, false));
        bar.activity = activity;
        bar.setActivity(activity);
        bar.bindData(post("Sunset"));
        return bar;
    }

    @Test
    public void copyUrlGivesThePostsPageOnTheWebDomainAndShareOpensTheShareSheet() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ItemActionBarViewHolder bar = bar(activity);
        bar.forwardBtn.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Position 4 of the forward list is copy url, the same position EventMenuPopupTest uses.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(4); // copy url
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        waitUntil(clipboard::hasPrimaryClip);
        String url = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The same share-link form as the event menu: any digits for i, the account for u, and a
        // fixed a.
        assertTrue(url, url.matches("http://localhost:" + server.getPort() + "/share\\?i=\\d+&u=" + AppConfiguration.get().ACCOUNT_ID + "&a=garmeren"));

        bar.shareBtn.performClick();
        // The share button has to show a popup window; only its appearance is checked.
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
    }

    @Test
    public void moreShareOfAPostWithoutAFileSendsNothing() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        bar(activity).shareBtn.performClick();
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        // Finds the option by view tag 5 inside the popup content and clicks it.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewWithTag(5).performClick(); // More
        // What More does depends on the post's channel fetched from the server, so pending calls
        // must finish before the check.
        awaitCalls(); // the post's channel, which decides the share
        shadowOf(Looper.getMainLooper()).idle();
        // No started activity means no share intent was sent for a post without a file.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void fixOfAPostWithNoCachedBroadcastSaysItFailed() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        bar(activity).fixBtn.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With nothing cached for the post, fix reports the fixed_failed toast.
        assertEquals(activity.getString(R.string.fixed_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBarRecycledAfterAFavCanFavTheNextPost() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ItemActionBarViewHolder bar = bar(activity);
        bar.favBtn.performClick();
        // Selection changes on the click itself, without waiting for the server.
        assertTrue(bar.favBtn.isSelected());
        // Rebinding the same holder to another post, as a recycled row would be, must clear the
        // favorite selection.
        bar.bindData(post("Moonrise"));
        assertFalse(bar.favBtn.isSelected());
    }
}
