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
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        PersonalTweetsLiveActivity.goActivity(home, 2); // AddContentDialog's slideshow
        Activity form = open(next(home));
        form.findViewById(R.id.picture_select_btn).performClick();
        File cover = new File(form.getCacheDir(), System.currentTimeMillis() + ".img");
        Files.write(cover.toPath(), new byte[]{1, 2, 3});
        shadowOf(form).receiveResult(next(form), Activity.RESULT_OK, new Intent().putExtra("photos", new String[]{cover.getPath()}));
        ((EditText) form.findViewById(R.id.title_et_ptlactivity)).setText("Summer");
        ((EditText) form.findViewById(R.id.link_et_ptlactivity)).setText("http://localhost/summer");
        shadowOf(form).clickMenuItem(R.id.action_done);

        List<Chat> slides = new ArrayList<>();
        waitUntil(() -> !chats(AppConfiguration.get().bannerId, slides).isEmpty());
        assertEquals("Summer", slides.get(0).Title);
        assertEquals("http://localhost/summer", slides.get(0).PageUrl);
    }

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
