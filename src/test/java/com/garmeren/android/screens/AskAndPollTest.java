/*
 * Drives the screens through which a user asks an expert a question or publishes a text quiz, a
 * one-option yes/no poll or a photo poll, then checks what reached the server. Each test signs up
 * and opens the screen with the same static starter the app uses. It then fills and taps the
 * screen's views and polls with waitFor until the asynchronous work lands. lastChat reads back an
 * event's newest chat through EventProxy, so the stored fields can be compared with what was
 * typed.
 */
package com.garmeren.android.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.PollSubmitActivity;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.module.ama.AmaActivity;
import com.garmeren.module.ama.SubmitQuestionEvent;
import com.garmeren.module.zorro.fragment.PhotoPollPerviewFragment;
import com.garmeren.module.zorro.fragment.TextPollPreviewFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/** What a user sends to an expert or a channel: a question, a quiz. */
public class AskAndPollTest extends ScreenTestBase {

    @Test
    public void questionToAnExpertArrivesWithItsText() throws Exception {
        long expert = signUp("expert@example.com", "secret12").ID;
        signUp("asker@example.com", "secret12");
        AmaActivity screen = opened(caller -> AmaActivity.goActivity(caller, 16L, expert)); // as the app's links open it
        RecyclerView page = screen.findViewById(R.id.list_view);
        // The adapter is set and filled only after the page's load finishes, hence the wait before
        // the question is posted.
        waitFor("the expert's page", () -> page.getAdapter() != null && page.getAdapter().getItemCount() > 0);

        // what the ask tile's send button posts
        EventBus.getBus().post(new SubmitQuestionEvent("Where do I start?"));
        // The question is read back from event 16, the same id the page was opened with.
        waitFor("the question on the server", () -> lastChat(16L) != null);
        assertEquals("Where do I start?", lastChat(16L).Message);
        // the page reloads with the question under the expert's tiles, as asked of the expert
        waitFor("the question on the expert's page", () -> page.getAdapter().getItemCount() == 3);
        // The row is built and bound by hand through the adapter, so its texts can be read without
        // the RecyclerView having laid it out.
        RecyclerView.ViewHolder question = page.getAdapter().createViewHolder(page, page.getAdapter().getItemViewType(2));
        page.getAdapter().bindViewHolder(question, 2);
        assertEquals("Where do I start?", ((TextView) question.itemView.findViewById(R.id.question_content_view)).getText().toString());
        // The target line is a leading space, the lower_ask string, a space and the expert's name.
        assertEquals(" " + screen.getString(R.string.lower_ask) + " Ann Lee", ((TextView) question.itemView.findViewById(R.id.target_name_view)).getText().toString());
    }

    @Test
    public void quizKeepsTheTickedAnswerWhateverItsCase() throws Exception {
        signUp("quiz@example.com", "secret12");
        Event channel = addEvent("Quizzes");
        // as an event's addQuiz command opens it: a quiz (2, an answer required) with two options
        PollSubmitActivity screen = opened(caller -> PollSubmitActivity.doMarchForm(caller, PollSubmitActivity.TYPE_TEXT, channel.ID, 2, 2, 0));
        ((EditText) screen.findViewById(R.id.question_text_pull_et)).setText("Capital of France?");
        ((EditText) screen.findViewById(R.id.option1_text_pull_et)).setText("Lyon");
        ((EditText) screen.findViewById(R.id.option2_text_pull_et)).setText("Paris");
        // With no answer ticked, a quiz that requires one stays on the form and shows the
        // vote_info1 toast.
        screen.findViewById(R.id.next_btn).performClick();
        assertEquals(screen.getString(R.string.vote_info1), ShadowToast.getTextOfLatestToast());

        // Ticks the second option; its number, 2, is what lands in the chat's PhotoID below.
        screen.findViewById(R.id.select_image2).performClick();
        screen.findViewById(R.id.next_btn).performClick();
        waitFor("the preview", () -> screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof TextPollPreviewFragment);
        screen.findViewById(R.id.publish_btn).performClick();
        waitFor("the quiz on the server", () -> lastChat(channel.ID) != null);
        assertEquals("Capital of France?", lastChat(channel.ID).Title);
        assertEquals(2, (long) lastChat(channel.ID).PhotoID);
    }

    @Test
    public void pollOfOneOptionKeepsItsYesAndNoTexts() throws Exception {
        signUp("yesno@example.com", "secret12");
        Event channel = addEvent("Polls");
        // a poll (no answer asked) with one option, answered yes or no
        PollSubmitActivity screen = opened(caller -> PollSubmitActivity.doMarchForm(caller, PollSubmitActivity.TYPE_TEXT, channel.ID, 0, 1, 0));
        ((EditText) screen.findViewById(R.id.question_text_pull_et)).setText("Tea at five?");
        ((EditText) screen.findViewById(R.id.option1_text_pull_et)).setText("Tea");
        // A poll asks for no answer, so Next goes straight to the preview, where the yes and no
        // texts are edited.
        screen.findViewById(R.id.next_btn).performClick();
        waitFor("the preview", () -> screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof TextPollPreviewFragment);
        ((EditText) screen.findViewById(R.id.yes_edit)).setText("Gladly");
        ((EditText) screen.findViewById(R.id.no_edit)).setText("Never");
        screen.findViewById(R.id.publish_btn).performClick();
        waitFor("the poll on the server", () -> lastChat(channel.ID) != null);
        // The yes text is kept under extra-info key "2" and the no text under "3".
        assertEquals("Gladly", lastChat(channel.ID).getExtraInfo("2"));
        assertEquals("Never", lastChat(channel.ID).getExtraInfo("3"));
    }

    @Test
    public void photoPollOfTwoPicturesGoesOnToItsPreview() throws Exception {
        signUp("photos@example.com", "secret12");
        Event channel = addEvent("Photos");
        // as an event's addQuiz command opens it: a photo poll (no answer asked) of two pictures
        PollSubmitActivity screen = opened(caller -> PollSubmitActivity.doMarchForm(caller, PollSubmitActivity.TYPE_PHOTO, channel.ID, 0, 2, 0));
        ((EditText) screen.findViewById(R.id.question_poll_photo_et)).setText("Which one?");
        for (int slot : new int[]{R.id.picture1_poll, R.id.picture2_poll}) {
            screen.findViewById(slot).performClick();
            // Each tap starts a picker for a result. Its intent is answered with RESULT_OK and a
            // photos extra: a one-path String array built from the slot's view id, such as
            // /sdcard/DCIM/<id>.jpg.
            Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
            shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("photos", new String[]{"/sdcard/DCIM/" + slot + ".jpg"}));
        }
        // Once both slots hold a picture, Next reaches the photo preview.
        screen.findViewById(R.id.next_photo_poll).performClick();
        waitFor("the preview", () -> screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof PhotoPollPerviewFragment);
    }

    /** The newest chat posted in the event, as the server lists it. */
    private static Chat lastChat(Long eventId) {
        AtomicReference<Chat> last = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        // The answer to the ":" command fills the callback's chats field. The first entry is taken
        // as the newest, and a null or empty list leaves the result null, which waitFor keeps
        // polling past.
        EventProxy.getInstance().command(eventId, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                if (chats != null && !chats.isEmpty())
                    last.set(chats.get(0));
                done.countDown();
            }
        });
        try {
            // An interrupt becomes an AssertionError, so lastChat throws no checked exception and
            // can sit inside waitFor's conditions.
            await(done);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return last.get();
    }
}
