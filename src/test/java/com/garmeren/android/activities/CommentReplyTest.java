/*
 * Posts a forum topic and one comment on it through the proxies, then opens the topic's item
 * screen. It quotes the comment through the quote icon on its row and sends a reply from the reply
 * screen. The reply is then looked for in the same list, which is expected to refresh in place,
 * and its row must show the quoted text. Rows are found by their message text.
 */
package com.garmeren.android.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.SignedInTestBase;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class CommentReplyTest extends SignedInTestBase {

    /** The comment row of the forum list showing the given text, or null. */
    private static View commentRow(RecyclerView list, String text) {
        // Scrolls to each position in turn so its row gets laid out. row may return null for a
        // position without a view; that position is skipped, as is a row that has no message view.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i); // as the user scrolls down to it
            View row = row(list, i);
            TextView message = row == null ? null : row.findViewById(R.id.comment_msg);
            if (message != null && text.contentEquals(message.getText()))
                return row;
        }
        return null;
    }

    @Test
    public void replyQuotesTheCommentAndShowsInTheTopic() throws Exception {
        List<NameValue> topic = NameValue.list();
        topic.add(new NameValue("type", 29));
        topic.add(new NameValue("title", "Weekend trails"));
        topic.add(new NameValue("message", "Which one is the best?"));
        AtomicReference<Chat> posted = new AtomicReference<>();
        // Counted down twice: once when the topic's callback has sent the comment request, and
        // once when the comment's callback arrives. So await returns only after both the topic and
        // its comment exist.
        CountDownLatch done = new CountDownLatch(2);
        ChatProxy.getInstance().chatApi(AppConfiguration.get().homeId, null, topic, new ChatCallback() {
            @Override
            public void callback(Chat chat) {
                posted.set(chat);
                List<NameValue> comment = NameValue.list();
                comment.add(new NameValue("message", "The ridge path"));
                // The comment is sent inside the topic's callback because it needs the new chat's
                // FollowingID and ID.
                CommentProxy.getInstance().sendComment(chat.FollowingID, chat.ID, 6, 1, comment, new CommentCallback() {
                    @Override
                    public void callback(Comment comment) {
                        done.countDown();
                    }
                });
                done.countDown();
            }
        });
        await(done);

        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ItemActivity.goActivity(home, posted.get().ID);
        ItemActivity item = open(next(home));
        RecyclerView list = item.findViewById(R.id.list_view);
        // The list loads asynchronously, so the test polls for the comment's row before tapping
        // its quote icon.
        waitUntil(() -> commentRow(list, "The ridge path") != null);
        commentRow(list, "The ridge path").findViewById(R.id.quote_item_icon).performClick();

        ReplyChatActivity reply = open(next(item));
        ((EditText) ((ViewGroup) reply.findViewById(android.R.id.content)).getChildAt(0)).setText("Agreed, go early");
        shadowOf(reply).clickMenuItem(R.id.action_done);
        waitUntil(reply::isFinishing);

        // the reply is listed under the topic with the comment it quotes
        waitUntil(() -> commentRow(list, "Agreed, go early") != null);
        View row = commentRow(list, "Agreed, go early");
        assertEquals(View.VISIBLE, row.findViewById(R.id.ll_quote_layout).getVisibility());
        // The quoted comment is shown wrapped in typographic double quotes.
        assertEquals("\u201cThe ridge path\u201d", ((TextView) row.findViewById(R.id.quote_context)).getText().toString());
    }
}
