/*
 * Walks one post through the share flow. It opens the post's item screen from a bare host activity
 * and clicks the share button on the post's row. It then picks the Twitter tile in the popup and
 * reads the text the chooser intent hands on. PostsTestBase supplies post, next, open, item and
 * waitUntil, and the steps must run in this order, since each one waits for the view or window the
 * previous click produced.
 */
package com.garmeren.android.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.PostsTestBase;
import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.model.Chat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Sharing a post to Twitter: the share button's picker hands the share's title and link to the tweet composer. */
public class TwitterShareTest extends PostsTestBase {

    @Test
    public void aPostGoesToTheTweetComposerWithItsLink() throws Exception {
        Chat post = post(AppConfiguration.get().PROFILE_ID, "title", "Sunset at the lake");
        // A bare FragmentActivity only serves as the caller that goActivity starts the item screen
        // from.
        Activity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ItemActivity.goActivity(host, post.ID);
        // next takes the intent that goActivity started from host, and open turns it into the
        // running ItemActivity.
        ItemActivity item = open(next(host));
        RecyclerView list = item.findViewById(R.id.list_view);
        // The share button is read from row 1, so the adapter must hold at least two rows before
        // the click.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 2);
        item(list, 1).findViewById(R.id.action_share_btn).performClick();
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup tiles = (ViewGroup) picker.getContentView().findViewById(R.id.mode_container);
        View twitter = null;
        // The Twitter tile is the child whose tag equals the Integer 3. A tag of another type
        // never matches, and if several match, the last one is kept.
        for (int i = 0; i < tiles.getChildCount(); i++)
            if (Integer.valueOf(3).equals(tiles.getChildAt(i).getTag()))
                twitter = tiles.getChildAt(i);
        assertNotNull(twitter);
        twitter.performClick();

        Intent composer = next(item);
        // The composer is wrapped in a chooser, so the tweet text sits on the inner intent under
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, composer.getAction());
        String text = ((Intent) composer.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("From Ann Lee (Garmeren) http://") && text.contains("/share?i=")); // the share's title and link
    }
}
