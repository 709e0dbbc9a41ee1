package com.garmeren.module.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.module.MiniAppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ForumTopicTest extends MiniAppTestBase {

    @Test
    public void aNewTopicIsPostedInTheForumAndOpens() throws Exception {
        Event forum = addEvent("Cycling", "startup", 29);
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ActivityHelper.goPost(home, forum);
        ForumFormActivity form = open(next(home));
        ((EditText) form.findViewById(R.id.content_edit_box)).setText("Which chain oil?");
        shadowOf(form).clickMenuItem(R.id.action_next); // no title: the step stays
        assertTrue(form.findViewById(R.id.link_edit_box) == null);
        ((EditText) form.findViewById(R.id.title_edit_box)).setText("Chain oil");
        shadowOf(form).clickMenuItem(R.id.action_next);
        waitUntil(() -> form.findViewById(R.id.link_edit_box) != null);
        shadowOf(form).clickMenuItem(R.id.action_done);
        waitUntil(form::isFinishing);
        Chat topic = chatList(forum.ID, null).get(0);
        assertEquals(29, topic.Type.intValue());
        // a photo attached to it, as the form's photo step attaches the uploaded one
        chatApi(null, topic.ID, new NameValue("fileurl", "http://localhost/oil.jpg"));

        ItemActivity.goActivity(home, forum.ID, topic.ID);
        ItemActivity page = open(next(home));
        RecyclerView list = page.findViewById(R.id.list_view);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        assertEquals("Chain oil", ((TextView) row(list, 0).findViewById(R.id.msg_title_view)).getText().toString());
        assertTrue(row(list, 0).findViewById(R.id.top_view_pager).getHeight() > 0); // its photo shows
    }
}
