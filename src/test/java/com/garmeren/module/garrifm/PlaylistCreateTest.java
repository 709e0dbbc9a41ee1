/*
 * Creates two playlists through action commands on one channel: a custom one named on a single
 * screen, and a YouTube one whose channel URL is checked before a naming screen. Both must then be
 * listed under AppConfiguration's playlistId. The list is read back through a command call whose
 * callback stores the events in an AtomicReference and releases a latch that the test awaits.
 */
package com.garmeren.module.garrifm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Event;
import com.garmeren.module.MiniAppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class PlaylistCreateTest extends MiniAppTestBase {

    @Test
    public void customAndYouTubePlaylistsJoinThePlaylists() throws Exception {
        Event channel = addEvent("Playlists", "transferinfo", "#rtAct=addPlaylist://");
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ActivityHelper.executeActionCommand(home, channel, "addPlaylist://");
        ContainerActivity custom = open(next(home));
        ((EditText) custom.getSupportFragmentManager().getFragments().get(0).getView()).setText("Road trip");
        shadowOf(custom).clickMenuItem(R.id.action_next);
        waitUntil(custom::isFinishing);
        // Success is reported with a toast.
        assertEquals(custom.getString(R.string.add_success), ShadowToast.getTextOfLatestToast());

        ActivityHelper.executeActionCommand(home, channel, "addPlaylistYoutube://");
        ContainerActivity url = open(next(home));
        ((EditText) url.findViewById(R.id.edt_youtube)).setText("https://youtube.example/watch");
        shadowOf(url).clickMenuItem(R.id.action_next);
        assertEquals(url.getString(R.string.please_enter_youtube_url), ShadowToast.getTextOfLatestToast());
        ((EditText) url.findViewById(R.id.edt_youtube)).setText("https://www.youtube.com/channel/UC123");
        shadowOf(url).clickMenuItem(R.id.action_next);
        // A valid channel URL opens the naming screen, started from the URL screen rather than
        // from home.
        ContainerActivity named = open(next(url));
        ((EditText) named.getSupportFragmentManager().getFragments().get(0).getView()).setText("Lectures");
        shadowOf(named).clickMenuItem(R.id.action_next);
        waitUntil(named::isFinishing);

        AtomicReference<List<Event>> lists = new AtomicReference<>();
        CountDownLatch listed = new CountDownLatch(1);
        // events is a field of CommandCallback that the callback reads; the latch holds the test
        // until that callback runs.
        EventProxy.getInstance().command(AppConfiguration.get().playlistId, ":", null, null, new CommandCallback() {
            @Override
            public void callback() {
                lists.set(events);
                listed.countDown();
            }
        });
        await(listed);
        // Exactly two playlists shows that neither creation was lost or doubled.
        assertEquals(2, lists.get().size());
        // No order is assumed: the playlist with OriginalID 1 is taken as the YouTube one. It must
        // carry the name typed and the channel id taken from the URL, "UC123".
        Event youtube = lists.get().get(0).OriginalID == 1 ? lists.get().get(0) : lists.get().get(1);
        assertEquals("Lectures", youtube.DeviceName);
        assertEquals("UC123", youtube.getTransferInfo("youtubeChannelId"));
    }
}
