/*
 * Covers the SAT module's expert channel and practice screen. The expert tests either set a rate
 * and briefing through the form that the channel's action command opens, or post the rate chat
 * directly. They then open the channel and wait for its price text. The practice tests serve one
 * question as JSON from the test server, point a chat at it, and open PracticeActivity on that
 * chat. They then check the prompt after recreation or the grade of a typed answer, and
 * openPractice does this setup for each of them.
 */
package com.garmeren.module.sat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.module.MiniAppTestBase;
import com.garmeren.module.sat.test.PracticeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class SatExpertTest extends MiniAppTestBase {

    @Test
    public void anExpertsRateAndBriefingArePostedInTheChannel() throws Exception {
        // The event's transferinfo carries the rtAct value that the next line reads and hands to
        // executeActionCommand, which opens the rate form.
        Event experts = addEvent("SAT experts", "transferinfo", "#rtAct=setAMA://");
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ActivityHelper.executeActionCommand(home, experts, experts.getTransferInfo("rtAct"));
        SatAmaSetPointActivity form = open(next(home));
        ((EditText) form.findViewById(R.id.edit_briefing)).setText("Algebra and geometry");
        ((EditText) form.findViewById(R.id.edit_rate)).setText("ten");
        // A rate that is not an integer is refused with the integer tip as a toast, and the form
        // stays open.
        shadowOf(form).clickMenuItem(R.id.action_done);
        assertEquals(form.getString(R.string.tip_point_should_be_integer), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        ((EditText) form.findViewById(R.id.edit_rate)).setText("30");
        shadowOf(form).clickMenuItem(R.id.action_done);
        // With a numeric rate the form finishes, but not at once, hence the wait.
        waitUntil(form::isFinishing);

        EventTimelineActivity.goActivity(home, experts.ID);
        EventTimelineActivity channel = open(next(home));
        TextView[] price = new TextView[1];
        // The array keeps the view the lambda finds; the wait ends when the price view exists and
        // has text. The expected text uses a full-width colon.
        waitUntil(() -> (price[0] = laidOut(channel).findViewById(R.id.tv_expert_price)) != null && price[0].length() > 0);
        assertEquals("Price：30", price[0].getText().toString());
        assertEquals("Algebra and geometry", ((TextView) channel.findViewById(R.id.tv_expert_question_type)).getText().toString());
    }

    @Test
    public void anExpertsRateShowsToAViewerOutsideTheModeratorsGroup() throws Exception {
        Event moderators = addEvent("SAT moderators");
        // The experts event names the moderators event as its group in transferinfo.
        Event experts = addEvent("SAT experts", "transferinfo", "#JFY#iGroup=" + moderators.ID);
        // The rate chat is posted before Bob signs up, so it comes from the account signed in
        // first.
        chatApi(experts.ID, null, new NameValue("message", "Algebra and geometry"), new NameValue("cashpoints", 30), new NameValue("type", 96));
        // Bob is the viewer, and the test expects him to see the price although he is outside the
        // moderators group.
        signUp("bob@example.com", "secret");

        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        EventTimelineActivity.goActivity(home, experts.ID);
        EventTimelineActivity channel = open(next(home));
        TextView[] price = new TextView[1];
        waitUntil(() -> (price[0] = laidOut(channel).findViewById(R.id.tv_expert_price)) != null && price[0].length() > 0);
        assertEquals("Price：30", price[0].getText().toString());
    }

    @Test
    public void aNumericPracticeQuestionKeepsItsPromptWhenTheScreenIsRecreated() throws Exception {
        // A numeric-input question with one accepted value, 0.5.
        ActivityController<PracticeActivity> screen = openPractice("question1", "{\"section\":\"Reading\",\"prompt\":\"What is half of one?\",\"body\":\"Give a decimal.\","
                + "\"answer\":{\"stype\":\"Numeric Input\",\"values\":[{\"value\":0.5,\"rationale\":\"One split in two.\"}]}}");
        try {
            // Recreating only after the prompt view exists makes the test check what survives the
            // rebuild, not the first load.
            waitUntil(() -> screen.get().findViewById(R.id.prompt_web_view) != null);
            // the system rebuilds the screen, e.g. when the phone turns
            screen.recreate();
            WebView prompt = screen.get().findViewById(R.id.prompt_web_view);
            // The shadow records the data last passed to loadDataWithBaseURL; after the rebuild it
            // must be the prompt text.
            assertEquals("What is half of one?", shadowOf(prompt).getLastLoadDataWithBaseURL().data);
        } finally {
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void aMultipleChoicePracticeQuestionKeepsItsPromptWhenTheScreenIsRecreated() throws Exception {
        ActivityController<PracticeActivity> screen = openPractice("question2", "{\"section\":\"Reading\",\"prompt\":\"Which word means glad?\",\"body\":\"Pick one.\","
                + "\"answer\":{\"stype\":\"Multiple Choice\",\"correct_choice\":\"A\",\"choices\":{\"a\":{\"body\":\"Happy\",\"rationale\":\"Same sense.\"},"
                + "\"b\":{\"body\":\"Sad\",\"rationale\":\"Opposite.\"},\"c\":{\"body\":\"Tall\",\"rationale\":\"Size.\"},\"d\":{\"body\":\"Slow\",\"rationale\":\"Speed.\"}}}}");
        try {
            waitUntil(() -> screen.get().findViewById(R.id.prompt_web_view) != null);
            // the system rebuilds the screen, e.g. when the phone turns
            screen.recreate();
            WebView prompt = screen.get().findViewById(R.id.prompt_web_view);
            assertEquals("Which word means glad?", shadowOf(prompt).getLastLoadDataWithBaseURL().data);
        } finally {
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void aTypedAnswerThatIsNotANumberIsGradedIncorrect() throws Exception {
        // This question has no prompt field, only a body, and accepts 0.75.
        ActivityController<PracticeActivity> screen = openPractice("question3", "{\"section\":\"Math\",\"body\":\"What is three quarters as a decimal?\","
                + "\"answer\":{\"stype\":\"Numeric Input\",\"values\":[{\"value\":0.75,\"rationale\":\"Three split in four.\"}]}}");
        try {
            waitUntil(() -> screen.get().findViewById(R.id.edit_answer) != null);
            ((EditText) screen.get().findViewById(R.id.edit_answer)).setText("3/4");
            screen.get().findViewById(R.id.fottv_button).performClick();
            // The grade is read right after the click with no wait, so grading must happen on the
            // click itself; 3/4 is expected to count as not a number and be marked Incorrect.
            assertEquals("Incorrect", ((TextView) screen.get().findViewById(R.id.tv_rightorwrong)).getText().toString());
        } finally {
            screen.pause().stop().destroy();
        }
    }

    /** Opens the practice screen on a chat whose page link serves the question, as a one-element JSON array. */
    private ActivityController<PracticeActivity> openPractice(String name, String question) throws Exception {
        // Each question name gets its own path on the test server.
        String page = "http://localhost:" + server.getPort() + "/sat/" + name + ".json";
        // A PUT stores the question, wrapped in brackets as a one-element array, at that path; the
        // response is closed at once so its connection is released.
        new OkHttpClient().newCall(new Request.Builder().url(page).put(RequestBody.create(MediaType.parse("application/json"), "[" + question + "]")).build()).execute().close();
        Event practice = addEvent("SAT practice");
        // The chat's pageurl is the link the practice screen loads its question from.
        Chat chat = chatApi(practice.ID, null, new NameValue("title", name), new NameValue("pageurl", page));
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PracticeActivity.go(home, 0, practice.ID, chat.ID, name);
        return Robolectric.buildActivity(PracticeActivity.class, next(home)).setup();
    }
}
