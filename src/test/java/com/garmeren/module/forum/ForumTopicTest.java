/*
 * Drives a forum post from the form to the topic page on a 411 by 891 dp screen. The form keeps
 * its first step until a title is given, then posts the topic. The test then adds a photo and
 * three replies through the server API and opens the topic's page. It checks the photo's width,
 * the reply row under it, the title in the first row, and that Reply leads to the reply screen.
 */
package com.garmeren.module.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.ReplyChatActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.module.MiniAppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;


public class ForumTopicTest extends MiniAppTestBase {

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void aNewTopicIsPostedInTheForumAndOpens() throws Exception {
        Event forum = addEvent("Cycling", "startup", 29);
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ActivityHelper.goPost(home, forum);
        // next(home) takes the intent that goPost started, and open builds the form from it.
        ForumFormActivity form = open(next(home));
        ((EditText) form.findViewById(R.id.content_edit_box)).setText("Which chain oil?");
        shadowOf(form).clickMenuItem(R.id.action_next); // no title: the step stays
        // The link box exists only on the following step, so its absence shows the form stayed on
        // the first.
        assertTrue(form.findViewById(R.id.link_edit_box) == null);
        ((EditText) form.findViewById(R.id.title_edit_box)).setText("Chain oil");
        shadowOf(form).clickMenuItem(R.id.action_next);
        // The step change is awaited rather than checked at once.
        waitUntil(() -> form.findViewById(R.id.link_edit_box) != null);
        shadowOf(form).clickMenuItem(R.id.action_done);
        waitUntil(form::isFinishing);
        // The forum's first listed chat is taken as the new topic; its Type must match the
        // channel's startup value of 29.
        Chat topic = chatList(forum.ID, null).get(0);
        assertEquals(29, topic.Type.intValue());
        // a photo attached to it, as the form's photo step attaches the uploaded one
        chatApi(null, topic.ID, new NameValue("fileurl", "http://localhost/oil.jpg"));
        for (String reply : new String[] {"Wax", "Dry lube", "Olive oil"}) // and three replies to it
            comment(topic.FollowingID, topic.ID, 6, reply);

        ItemActivity.goActivity(home, forum.ID, topic.ID);
        ItemActivity page = open(next(home));
        RecyclerView list = page.findViewById(R.id.list_view);
        // More than two items means the topic's row and at least two replies have loaded.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 2);
        // in the window its photo is as wide as the page, and the reply's row is on screen under it
        Rect photo = new Rect(), reply = new Rect();
        // getGlobalVisibleRect returns false for a view not visible in the window, so both calls
        // must succeed before their rects are compared.
        assertTrue(list.getLayoutManager().findViewByPosition(0).findViewById(R.id.top_view_pager).getGlobalVisibleRect(photo) && list.getLayoutManager().findViewByPosition(1).getGlobalVisibleRect(reply));
        // The photo pager must span the list's full width and have some height, and the first
        // reply must start at or below the photo's bottom but above the window's bottom edge.
        assertTrue(photo.width() == list.getWidth() && photo.height() > 0 && reply.top >= photo.bottom && reply.top < page.getWindow().getDecorView().getHeight());
        // its Reply, in the window under the replies, opens the reply screen
        tap(page, page.findViewById(R.id.reply_button));
        assertEquals(ReplyChatActivity.class.getName(), next(page).getComponent().getClassName());
        // Row 0's title view shows the title typed in the form.
        assertEquals("Chain oil", ((TextView) row(list, 0).findViewById(R.id.msg_title_view)).getText().toString());
    }
}
