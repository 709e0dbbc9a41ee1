/*
 * Publishes content through PersonalTweetsLiveActivity's form and reads it back from the server to
 * check which channel it lands in and which fields it keeps. publish opens the screen from a bare
 * host activity with a flag and hands the form a made-up photo result as its cover. It then types
 * a title and a link and taps done. Last, it polls the target channel through chats until a post
 * shows up.
 */
package com.garmeren.android.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.SignedInTestBase;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class PersonalTweetsLiveActivityTest extends SignedInTestBase {

    @Test
    public void aSlideshowPostGoesToTheBannerChannel() throws Exception {
        Chat slide = publish(2, AppConfiguration.get().bannerId); // AddContentDialog's slideshow
        assertEquals("Summer", slide.Title);
        assertEquals("http://localhost/summer", slide.PageUrl);
    }

    @Test
    public void anAdvertGoesToTheAdChannelWithoutATitle() throws Exception {
        Chat advert = publish(1, AppConfiguration.get().adid); // AddContentDialog's advert
        // The link is kept, but the title comes back empty even though the form was given one.
        assertEquals("", advert.Title);
        assertEquals("http://localhost/summer", advert.PageUrl);
    }

    /** Fills the form that AddContentDialog opens with flag (a cover, the title if shown, a link) and taps done. */
    private Chat publish(int flag, Long channelId) throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        PersonalTweetsLiveActivity.goActivity(home, flag);
        Activity form = open(next(home));
        form.findViewById(R.id.picture_select_btn).performClick();
        // The name comes from the current time so it stays apart from earlier files in the cache;
        // the three bytes are arbitrary, because only the file's path is passed on.
        File cover = new File(form.getCacheDir(), System.currentTimeMillis() + ".img");
        Files.write(cover.toPath(), new byte[]{1, 2, 3});
        // The picker is never shown: the result it would give, an array of paths under "photos",
        // is delivered to the form for the request it started.
        shadowOf(form).receiveResult(next(form), Activity.RESULT_OK, new Intent().putExtra("photos", new String[]{cover.getPath()}));
        ((EditText) form.findViewById(R.id.title_et_ptlactivity)).setText("Summer");
        ((EditText) form.findViewById(R.id.link_et_ptlactivity)).setText("http://localhost/summer");
        shadowOf(form).clickMenuItem(R.id.action_done);

        List<Chat> posts = new ArrayList<>();
        // posts is shared across polls: chats appends each listing to it, so an empty listing adds
        // nothing and the poll retries, and the first non-empty listing supplies the post at index
        // 0.
        waitUntil(() -> !chats(channelId, posts).isEmpty());
        return posts.get(0);
    }

    /**
     * Lists the channel's chats with the ":" command and blocks on a latch until the callback
     * copies them into into, then returns that same list. The wait has no timeout, so a callback
     * that never runs stalls the test. An interrupt becomes an assertion failure.
     */
    private static List<Chat> chats(Long channelId, List<Chat> into) {
        CountDownLatch listed = new CountDownLatch(1);
        EventProxy.getInstance().command(channelId, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                into.addAll(chats);
                listed.countDown();
            }
        });
        try {
            listed.await();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return into;
    }
}
