/*
 * Tests of a cupid profile page as seen by a second account. bobsProfile signs up one account and
 * stores its ACCOUNT_ID in bob and its profile event in profile. It then signs in a second account
 * and returns the intent that ActivityHelper.goEvent started on a bare activity. A test either
 * opens that intent at once or first stops the server. The two fields are set only inside
 * bobsProfile, so a test that reads them must call it or openBobsProfile first. The checks cover
 * the shown name and description, a like stored as a chat, untouched buttons when the send or the
 * load fails, the empty page for a missing profile, a close before the answer, and the pair result
 * screen.
 */
package com.garmeren.module.cupid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.module.MiniAppTestBase;
import com.garmeren.module.cupid.event.ShowPairEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class CupidProfileTest extends MiniAppTestBase {

    private Long bob;
    private Event profile;

    /** Bob signs up with a cupid profile, and Ann signs in and opens it. */
    private ContainerActivity openBobsProfile() throws Exception {
        return open(bobsProfile());
    }

    /** Bob signs up with a cupid profile, and Ann signs in and asks for it: the intent of its page. */
    private Intent bobsProfile() throws Exception {
        signUp("bob@example.com", "secret");
        // Read right after signUp, while the new account is the current one; signIn below changes
        // ACCOUNT_ID.
        bob = AppConfiguration.get().ACCOUNT_ID;
        // Added while the first account is signed in, so that account owns the profile.
        profile = addEvent("Bob", "startup", 70, "description", "Rower, likes jazz");
        signIn("ann@example.com", "secret");

        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ActivityHelper.goEvent(home, profile);
        // Returns the started intent instead of opening it, so callers choose when the page is
        // created.
        return next(home);
    }

    @Test
    public void anOpenedCupidProfileTakesALike() throws Exception {
        ContainerActivity page = openBobsProfile();
        TextView name = page.findViewById(R.id.user_name);
        // Polled because the name arrives with the server's answer after the page has opened.
        waitUntil(() -> "Bob".equals(name.getText().toString()));
        assertEquals("Rower, likes jazz", ((TextView) page.findViewById(R.id.user_description)).getText().toString());

        page.findViewById(R.id.like_btn).performClick();
        // The button text turning gray is what the page shows once a like went through.
        waitUntil(() -> ((TextView) page.findViewById(R.id.like_btn)).getCurrentTextColor() == android.graphics.Color.GRAY);
        // No other like is sent in this test, so the first chat of the configured like event is
        // the one this tap made.
        Chat like = chatList(AppConfiguration.get().likeId, null).get(0);
        assertEquals(71, like.Type.intValue());
        // The message is ":+" followed by the liked account's ID; with bob equal to 42 it reads
        // ":+42".
        assertEquals(":+" + bob, like.Message);
    }

    @Test
    public void aLikeThatIsNotSentLeavesItsButtonAsItWas() throws Exception {
        ContainerActivity page = openBobsProfile();
        TextView name = page.findViewById(R.id.user_name);
        waitUntil(() -> "Bob".equals(name.getText().toString()));
        TextView like = page.findViewById(R.id.like_btn);
        int color = like.getCurrentTextColor();

        // Pending calls are allowed to finish before the server stops, so only the like meets the
        // stopped server.
        awaitCalls();
        server.stop(); // the network is gone
        like.performClick();
        awaitCalls();
        shadowOf(Looper.getMainLooper()).idle();
        // Comparing with the color read before the tap shows that a failed send did not restyle
        // the button.
        assertEquals(color, like.getCurrentTextColor());
    }

    @Test
    public void aProfileThatHasNotLoadedTakesNoTap() throws Exception {
        Intent bobs = bobsProfile();
        awaitCalls();
        // Stopped after the intent exists but before the page is created, so the page's load of
        // the profile fails.
        server.stop(); // the network is gone before Bob's profile comes
        ContainerActivity page = open(bobs);
        awaitCalls();
        shadowOf(Looper.getMainLooper()).idle();
        TextView like = page.findViewById(R.id.like_btn);
        int color = like.getCurrentTextColor();
        // Each control of the page is tapped in turn; none of them may act while no profile is
        // loaded.
        like.performClick();
        page.findViewById(R.id.superlike_btn).performClick();
        page.findViewById(R.id.dislike_btn).performClick();
        page.findViewById(R.id.iv_user_icon).performClick();
        page.findViewById(R.id.share_btn).performClick();
        awaitCalls();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(color, like.getCurrentTextColor());
        // No started activity means none of the taps opened another screen.
        assertNull("no profile opened", shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void aProfileNoLongerOnTheServerShowsItsEmptyPage() throws Exception {
        signUp("bob@example.com", "secret");
        Event gone = addEvent("Bob", "startup", 70);
        gone.ID = 987654321L; // as a list still shows Bob's profile, since deleted from the server
        signIn("ann@example.com", "secret");
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ActivityHelper.goEvent(home, gone);
        ContainerActivity page = open(next(home));
        TextView job = page.findViewById(R.id.user_job);
        // The job line shows the empty-page text once the lookup of the unknown ID has come back.
        waitUntil(() -> "Nothing here yet".equals(job.getText().toString()));
    }

    @Test
    public void aProfileLeftBeforeItsAnswerCameClosesCleanly() throws Exception {
        // opened and left at once, before the main thread has run Bob's profile answer
        ActivityController<ContainerActivity> page = Robolectric.buildActivity(ContainerActivity.class, bobsProfile()).create().start().resume();
        // Torn down before the looper is idled, so the profile answer is still queued. It runs on
        // a destroyed page in the steps below, and the test passes if that throws nothing.
        page.pause().stop().destroy();
        awaitCalls();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.get().isDestroyed());
    }

    @Test
    public void aPairResultWithAWrongAnswerShowsTheSorryScreen() throws Exception {
        ContainerActivity page = openBobsProfile();
        // as the trivia cards post it once the last of five questions is answered, four of them right
        EventBus.getBus().post(new ShowPairEvent(5, 4, AppConfiguration.get().ACCOUNT_ID, bob, profile.ID));
        // ShowPairEvent is posted on the shared bus and not through the cards, so the open profile
        // page has to be subscribed to receive it.
        waitUntil(() -> laidOut(page) != null && page.findViewById(R.id.pair_title_tv) != null);
        assertEquals("Sorry, so close", ((TextView) page.findViewById(R.id.pair_title_tv)).getText().toString());
        // With 5 questions and 4 right, the wrong count shown is 5 - 4 = 1.
        assertEquals("4 question right, 1 wrong", ((TextView) page.findViewById(R.id.pair_num_tv)).getText().toString());
    }
}
