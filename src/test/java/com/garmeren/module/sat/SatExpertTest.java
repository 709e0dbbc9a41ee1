/*
 * Drives the SAT expert mini-app end to end against the test server. In the first test, an event
 * whose transfer info holds an rtAct command opens the rate form; the form validates the rate
 * before it posts, and the channel timeline must then show the rate and the briefing. The second
 * test posts the same kind of record directly through chatApi, then checks that a second signed-up
 * account sees the rate. That account is not added to the moderators event that iGroup references.
 */
package com.garmeren.module.sat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Event;
import com.garmeren.module.MiniAppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SatExpertTest extends MiniAppTestBase {

    @Test
    public void anExpertsRateAndBriefingArePostedInTheChannel() throws Exception {
        Event experts = addEvent("SAT experts", "transferinfo", "#rtAct=setAMA://");
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // executeActionCommand gets the value stored under rtAct, the #rtAct= entry written when
        // the event was added.
        ActivityHelper.executeActionCommand(home, experts, experts.getTransferInfo("rtAct"));
        SatAmaSetPointActivity form = open(next(home));
        ((EditText) form.findViewById(R.id.edit_briefing)).setText("Algebra and geometry");
        ((EditText) form.findViewById(R.id.edit_rate)).setText("ten");
        // A non-numeric rate must be refused with a toast and must leave the form open; done is
        // clicked again below with a valid integer.
        shadowOf(form).clickMenuItem(R.id.action_done);
        assertEquals(form.getString(R.string.tip_point_should_be_integer), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        ((EditText) form.findViewById(R.id.edit_rate)).setText("30");
        shadowOf(form).clickMenuItem(R.id.action_done);
        // The form finishing marks a successful post; waitUntil polls because the post completes
        // later.
        waitUntil(form::isFinishing);

        EventTimelineActivity.goActivity(home, experts.ID);
        EventTimelineActivity channel = open(next(home));
        // A one-element array lets the lambda hand back the view it found, since a lambda can only
        // capture effectively final locals.
        TextView[] price = new TextView[1];
        // The price view is searched again on every poll, after laidOut, because the row appears
        // only once its data has arrived.
        waitUntil(() -> (price[0] = laidOut(channel).findViewById(R.id.tv_expert_price)) != null && price[0].length() > 0);
        // The expected text uses a full-width colon, and it must match character for character.
        assertEquals("Price：30", price[0].getText().toString());
        assertEquals("Algebra and geometry", ((TextView) channel.findViewById(R.id.tv_expert_question_type)).getText().toString());
    }

    @Test
    public void anExpertsRateShowsToAViewerOutsideTheModeratorsGroup() throws Exception {
        Event moderators = addEvent("SAT moderators");
        // iGroup carries the moderators event's ID, which links the experts channel to that event.
        Event experts = addEvent("SAT experts", "transferinfo", "#JFY#iGroup=" + moderators.ID);
        chatApi(experts.ID, null, new NameValue("message", "Algebra and geometry"), new NameValue("cashpoints", 30), new NameValue("type", 96));
        // The channel below is opened after this second sign-up, not by the account that posted
        // the rate.
        signUp("bob@example.com", "secret");

        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        EventTimelineActivity.goActivity(home, experts.ID);
        EventTimelineActivity channel = open(next(home));
        TextView[] price = new TextView[1];
        waitUntil(() -> (price[0] = laidOut(channel).findViewById(R.id.tv_expert_price)) != null && price[0].length() > 0);
        assertEquals("Price：30", price[0].getText().toString());
    }
}
