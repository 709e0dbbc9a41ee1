/*
 * Robolectric tests drive the chain message form, the story form and the contact chooser through
 * their user paths. Each test starts a screen with its static launcher on host(), opens the
 * started activity with openStarted, and works it through its views and menu. Results are checked
 * through the latest toast and whether the screen is finishing. waitFor polls a condition under a
 * label, so the checks hold even though sends and list reads report back through callbacks.
 */
package com.garmeren.module.eos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.model.Chat;
import com.garmeren.module.eos.activity.AddEosStoryActivity;
import com.garmeren.module.eos.activity.EosMessageActivity;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** A chain message written on its form (a message's reply) and a story posted on the story form of a chain channel. */
public class ChainMessageAndStoryScreenTest extends ChainScreenTestBase {

    @Test
    public void messageToAPeerIsSent() throws Exception {
        // The "Re: " prefix becomes the title with the peer's name after it, which is checked
        // below as "Re: Ann".
        EosMessageActivity.go(host(), CONTRACT, String.valueOf(peer.ID), "Re: ");
        EosMessageActivity form = openStarted(EosMessageActivity.class);
        EditText title = form.findViewById(R.id.edt_title);
        // Polled rather than asserted once, because the recipient row and the title are read
        // against the peer after the form starts.
        waitFor("the peer as recipient", () -> texts(form).contains("Ann") && "Re: Ann".equals(title.getText().toString()));

        // A send with the message empty must be refused with a toast, not posted.
        shadowOf(form).clickMenuItem(R.id.action_send); // no message yet
        assertEquals("The content of the title and message can not be empty.", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.tv_message)).setText("See you at noon");
        shadowOf(form).clickMenuItem(R.id.action_send);
        // A good send ends with both the "successful" toast and the form finishing, and the test
        // waits for both.
        waitFor("sent", () -> "successful".equals(ShadowToast.getTextOfLatestToast()) && form.isFinishing());
    }

    @Test
    public void postedStoryIsListed() throws Exception {
        AddEosStoryActivity.show(host(), chainChannel(7));
        AddEosStoryActivity form = openStarted(AddEosStoryActivity.class);
        forget(form.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        form.findViewById(R.id.tv_post).performClick(); // nothing written yet
        // A post with nothing written shows this toast, and the next line shows that the form
        // stays open.
        assertEquals("message is null", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());

        ((EditText) form.findViewById(R.id.edt_message)).setText("A walk by the sea");
        form.findViewById(R.id.tv_post).performClick();
        waitFor("posted", () -> "Sent".equals(ShadowToast.getTextOfLatestToast()) && form.isFinishing());

        // the channel's story list, read as the section reads it
        List<Chat> stories = new ArrayList<>();
        long me = AppConfiguration.get().ACCOUNT_ID;
        // The account id is passed twice, and the callback appends every chat it gets, so repeated
        // callbacks would grow the list.
        ChainUtil.getList(me, me, false, "chainann", null, null, null, PVK, CONTRACT, 0, 0, 0, null, true, "60", null, 20,
                (ok, chats) -> stories.addAll(chats));
        waitFor("the story list", () -> stories.size() > 0);
        // Running the pending main-looper tasks lets any late callback land before the exact count
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one story means the post was stored once and read once.
        assertEquals(1, stories.size());
        // A story's Message is JSON for an EosHotNewsBean, and its description holds the posted
        // text.
        assertEquals("A walk by the sea", new Gson().fromJson(stories.get(0).Message, EosHotNewsBean.class).getDescription());
    }

    @Test
    public void videoPickedWhileTheFormIsRebuiltIsNoCrash() throws Exception {
        EosMessageActivity.go(host(), CONTRACT, String.valueOf(peer.ID), "Re: ");
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The activity is built through a controller rather than openStarted so that the test can
        // recreate it and tear it down.
        ActivityController<EosMessageActivity> form = Robolectric.buildActivity(EosMessageActivity.class, next).setup();
        try {
            shadowOf(Looper.getMainLooper()).idle();
            form.get().findViewById(R.id.iv_img_choose).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            pick("Video");
            form.recreate(); // the system rebuilds the form while the video picker is open
            shadowOf(Looper.getMainLooper()).idle();
            Intent videos = new Intent().putExtra("videos", new String[]{"/sdcard/clip.mp4"});
            // The result is delivered by reflection with request code 10 and a "videos"
            // string-array extra, to the instance made by recreate(), which never started the
            // picker.
            ReflectionHelpers.callInstanceMethod(form.get(), "onActivityResult", ClassParameter.from(int.class, 10),
                    ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, videos));
            assertFalse(form.get().isFinishing());
        } finally {
            // Runs even when an assertion fails, so the recreated activity is always destroyed.
            form.pause().stop().destroy();
        }
    }

    @Test
    public void contactWhoseProfileIsNotReadIsTappedWithNoCrash() throws Exception {
        AtomicBoolean stored = new AtomicBoolean();
        // The story comes from account "424242" with content "{}", and the callback's flag lets
        // the test wait until it is stored.
        ChainUtil.sendStory(CONTRACT, "424242", "{}", "", PVK, stored::set); // by an account with no profile to read
        waitFor("the story", stored::get);
        EosMessageActivity.go(host(), chainChannel(7));
        openStarted(EosMessageActivity.class).findViewById(R.id.add_btn).performClick();
        ContainerActivity chooser = openStarted(ContainerActivity.class);
        RecyclerView list = chooser.findViewById(R.id.list_view);
        waitFor("the contact row", () -> texts(chooser) != null && list.getChildCount() > 0);
        // Tapping the first contact row must not crash or close the chooser.
        list.getChildAt(0).performClick();
        assertFalse(chooser.isFinishing());
    }
}
