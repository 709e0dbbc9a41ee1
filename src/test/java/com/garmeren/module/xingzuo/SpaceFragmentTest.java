/*
 * Checks the restart of a Space screen. The space's transfer info names a shower event (irc), an
 * interval and a maximum. The test posts one chat to the shower, opens the space through
 * ContainerActivity, and waits for the fragment's interval field before it presses restart. It
 * then accepts the confirm dialog and expects that chat at the head of chatList.
 */
package com.garmeren.module.xingzuo;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.module.MiniAppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class SpaceFragmentTest extends MiniAppTestBase {

    @Test
    public void theOneMeteorOfAShowerFallsWhenStarted() throws Exception {
        Event shower = addEvent("Shower");
        Chat meteor = chatApi(shower.ID, null, new NameValue("title", "Meteor"));
        Event space = addEvent("Space", "transferinfo", "#irc=" + shower.ID + "#ircInterval=60#ircMax=3");
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ContainerActivity.goSpace(home, space.ID, "Space", 1);
        ContainerActivity screen = open(next(home));
        SpaceFragment fragment = (SpaceFragment) screen.getSupportFragmentManager().getFragments().get(0);
        // restart does nothing until initData's answer has set the shower's interval
        waitUntil(() -> ReflectionHelpers.getField(fragment, "ircInterval") != null);
        screen.findViewById(R.id.restart).performClick();
        // The dialog appears after the click has been handled, so the wait requires one that
        // exists and is showing.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // chatList is read directly; the wait ends at the first entry, and only that entry's ID is
        // compared.
        waitUntil(() -> !fragment.chatList.isEmpty());
        assertEquals(meteor.ID, fragment.chatList.get(0).ID);
    }
}
