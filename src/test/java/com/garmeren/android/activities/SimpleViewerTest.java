/*
 * Opens media from a chain message in the full-screen viewer, once with a photo and once with a
 * video that cannot be resolved. Each test builds the inbox chat by hand and opens the message
 * detail screen from a plain host activity. Tapping the detail's image then starts the viewer. The
 * photo must show in the viewer's picture fragment and the close button must finish the screen.
 * The unresolvable video must end in a toast and a finished viewer.
 */
package com.garmeren.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.SignedInTestBase;
import com.garmeren.android.fragments.PicturePlayerFragment;
import com.garmeren.android.model.Chat;
import com.garmeren.module.eos.activity.EosMessageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SimpleViewerTest extends SignedInTestBase {

    @Test
    public void messagePhotoOpensFullScreenAndCloses() throws Exception {
        // a chain message with a photo in the inbox, as its row (ChainMessageViewHolder) opens it
        String photo = "http://localhost:" + server.getPort() + "/file/sunset.jpg";
        Chat inbox = new Chat();
        // Radius, the account and the ExtraInfo tags are the fields the detail screen reads for a
        // chain message; the JSON in Message holds the content shown.
        inbox.Radius = 5d;
        inbox.AccountID = AppConfiguration.get().ACCOUNT_ID;
        inbox.ExtraInfo = "#onChain=chainroom #id=7";
        // The image URL points at the test server, so the viewer loads from a path the tests
        // control.
        inbox.Message = "{\"title\":\"Sunset\",\"description\":\"From the pier\",\"image_url\":\"" + photo + "\",\"create_time\":1700000000}";
        Activity inboxList = Robolectric.buildActivity(Activity.class).setup().get();
        EosMessageActivity.go(inboxList, inbox);
        EosMessageActivity detail = open(next(inboxList));
        detail.findViewById(R.id.round_img_simple).performClick();

        SimplePlayActivity viewer = open(next(detail));
        PicturePlayerFragment picture = null;
        // The picture fragment is nested under the viewer's first fragment; the loop keeps the
        // last child it finds there.
        for (android.support.v4.app.Fragment shown : viewer.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments())
            picture = (PicturePlayerFragment) shown;
        assertEquals(View.VISIBLE, picture.getView().findViewById(R.id.picture_image_view).getVisibility());
        // Closing comes through the on-screen button, not through finish, so the button's handler
        // is what gets tested.
        viewer.findViewById(R.id.iv_close).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void messageYoutubeVideoThatCannotBeResolvedTellsAndCloses() throws Exception {
        // a chain message with a YouTube video whose stream cannot be extracted
        Chat inbox = new Chat();
        inbox.Radius = 5d;
        inbox.AccountID = AppConfiguration.get().ACCOUNT_ID;
        inbox.ExtraInfo = "#onChain=chainroom #id=8";
        // Same message shape as the photo test, but with video_url in place of image_url, so the
        // viewer takes the video path.
        inbox.Message = "{\"title\":\"Surf\",\"description\":\"At the reef\",\"video_url\":\"https://youtu.be/surf\",\"create_time\":1700000000}";
        Activity inboxList = Robolectric.buildActivity(Activity.class).setup().get();
        EosMessageActivity.go(inboxList, inbox);
        EosMessageActivity detail = open(next(inboxList));
        detail.findViewById(R.id.round_img_simple).performClick();

        SimplePlayActivity viewer = open(next(detail));
        // The viewer finishes by itself once stream extraction fails, so the test waits for that.
        waitUntil(viewer::isFinishing);
        // The toast text is compared exactly as the app spells it.
        assertEquals("unknow error", ShadowToast.getTextOfLatestToast());
    }
}
