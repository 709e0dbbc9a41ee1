/*
 * Checks how CommandCallback sorts entries into its per-type lists and in what order getAll hands
 * them back. filled() makes one instance of each class in Item.ITEM_CLASS and adds it to the list
 * that getList returns for that index, so every list ends up with one entry. The tests then check
 * the class found in each list and the order of getAll.
 */
package com.garmeren.android.httpproxy.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Geo;
import com.garmeren.android.model.Item;
import com.garmeren.android.model.Like;
import com.garmeren.android.model.Photo;
import com.garmeren.android.model.Quiz;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommandCallbackListsTest {

    /** Fills every list the way EventProxy.command does: the item type picks both class and list. */
    private static CommandCallback filled() throws Exception {
        CommandCallback callback = new CommandCallback();
        for (int type = 0; type < Item.ITEM_CLASS.length; type++)
            callback.getList(type).add((Entry) Item.ITEM_CLASS[type].newInstance());
        return callback;
    }

    @Test
    public void eachItemTypeLandsInItsOwnList() throws Exception {
        CommandCallback callback = filled();
        assertTrue(callback.events.get(0) instanceof Event);
        assertTrue(callback.photos.get(0) instanceof Photo);
        assertTrue(callback.chats.get(0) instanceof Chat);
        assertTrue(callback.geos.get(0) instanceof Geo);
        assertTrue(callback.quizs.get(0) instanceof Quiz);
        assertTrue(callback.likes.get(0) instanceof Like);
        assertTrue(callback.comments.get(0) instanceof Comment);
    }

    @Test
    public void getAllPutsLikesBeforeQuizzes() throws Exception {
        List<Class<?>> order = new ArrayList<>();
        for (Entry entry : filled().getAll())
            order.add(entry.getClass());
        // The whole order is compared, so moving any one list in getAll fails the test, not only
        // swapping likes and quizzes.
        assertEquals(Arrays.asList(Event.class, Photo.class, Chat.class, Geo.class, Like.class, Quiz.class, Comment.class), order);
    }
}
