/*
 * Drives the job mini-app through its own screens to check posting a job and making offers on it.
 * The helper fillJob opens the job form from a bare host activity and fills both steps, and
 * pinAndPost returns a map location before pressing done. Each test then signs in as a second
 * account, opens the job's item page and makes an offer through its dialog. The first test
 * switches back to the poster to read that offer in the offer list. The second checks how a price
 * with cents is stored and that an offer with no number is refused.
 */
package com.garmeren.module.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.module.MiniAppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


public class JobPostAndOfferTest extends MiniAppTestBase {

    @Test
    public void aPostedJobTakesAnOfferThatItsPosterSees() throws Exception {
        Event board = addEvent("Jobs", "startup", 28);
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        JobFormActivity form = fillJob(home, board, "Fix my bike", "Front wheel", "25.5");
        shadowOf(form).clickMenuItem(R.id.action_done); // no place yet: refused
        // A refused post leaves the form open, so "not finishing" is the proof that done was
        // rejected.
        assertFalse(form.isFinishing());
        pinAndPost(form);
        Chat job = chatList(board.ID, null).get(0);
        assertEquals("Fix my bike", job.Title);
        // The typed "25.5" is stored as whole cents: 25.5 × 100 = 2550.
        assertEquals(2550, job.CashPoints.intValue());

        // The poster is saved before signUp makes Bob the signed-in user, so the test can sign
        // back in as the poster later.
        User poster = UserProxy.getInstance().getHostUser();
        signUp("bob@example.com", "secret");
        ItemActivity.goActivity(home, board.ID, job.ID);
        ItemActivity item = open(next(home));
        item.findViewById(R.id.offer_button).performClick();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) offer.findViewById(R.id.set_price)).setText("20");
        ((EditText) offer.findViewById(R.id.set_remarks)).setText("Tomorrow");
        offer.findViewById(R.id.offer_job).performClick();
        // The offer is sent asynchronously; the success toast is the only sign of it that this
        // test waits for.
        waitUntil(() -> item.getString(R.string.success_offered).equals(ShadowToast.getTextOfLatestToast()));

        signIn(poster.UserID, "secret");
        ItemActivity.goActivity(home, board.ID, job.ID);
        ItemActivity mine = open(next(home));
        waitUntil(() -> { // until the offers have loaded; the place picker the form started is still on record
            mine.findViewById(R.id.offer_button).performClick();
            // peekNextStartedActivity leaves the intent queued, so next(mine) can still take the
            // offer list's intent below.
            Intent next = shadowOf(mine).peekNextStartedActivity();
            return next != null && JobOfferListActivity.class.getName().equals(next.getComponent().getClassName());
        });
        JobOfferListActivity offers = open(next(mine));
        RecyclerView list = offers.findViewById(R.id.list_view);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Tomorrow", ((TextView) row(list, 0).findViewById(R.id.tv_user_description)).getText().toString());
        // An offer typed as "20" is shown formatted as a decimal amount, "$20.0".
        assertEquals("$20.0", ((TextView) row(list, 0).findViewById(R.id.tv_offer_price)).getText().toString());
    }

    @Test
    public void aPriceInCentsKeepsItsCentAndAnOfferOfNoNumberIsRefused() throws Exception {
        Event board = addEvent("Jobs", "startup", 28);
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        pinAndPost(fillJob(home, board, "Post a letter", "Stamp included", "2.10"));
        Chat job = chatList(board.ID, null).get(0);
        // "2.10" must keep its trailing cent: 2.10 × 100 = 210, not 21.
        assertEquals(210, job.CashPoints.intValue());

        signUp("carol@example.com", "secret");
        ItemActivity.goActivity(home, board.ID, job.ID);
        ItemActivity item = open(next(home));
        item.findViewById(R.id.offer_button).performClick();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) offer.findViewById(R.id.set_price)).setText(".");
        offer.findViewById(R.id.offer_job).performClick();
        // A price of "." parses to no number, so the offer is refused and the dialog stays open.
        assertTrue(offer.isShowing());
    }

    /**
     * Opens the job form for the board, types the title and content, then moves to the step that
     * holds the price box. The form is left there without being posted.
     */
    private JobFormActivity fillJob(FragmentActivity home, Event board, String title, String content, String price) throws Exception {
        ActivityHelper.goPost(home, board);
        JobFormActivity form = open(next(home));
        ((EditText) form.findViewById(R.id.title_edit_box)).setText(title);
        ((EditText) form.findViewById(R.id.content_edit_box)).setText(content);
        shadowOf(form).clickMenuItem(R.id.action_next);
        // The price box exists only after the second step's view is built, so typing must wait for
        // it.
        waitUntil(() -> form.findViewById(R.id.price_edit_box) != null);
        ((EditText) form.findViewById(R.id.price_edit_box)).setText(price);
        return form;
    }

    /**
     * Gives the form a location and posts it, then waits until the post goes through.
     */
    private void pinAndPost(JobFormActivity form) throws Exception {
        form.findViewById(R.id.location_setting).performClick();
        Intent pin = shadowOf(form).getNextStartedActivityForResult().intent;
        // Hands back lat/lng as the place picker's result; without a location, done is refused, as
        // the first test shows.
        shadowOf(form).receiveResult(pin, Activity.RESULT_OK, new Intent().putExtra("lat", 31.2).putExtra("lng", 121.5));
        shadowOf(form).clickMenuItem(R.id.action_done);
        // The form finishes only after the post succeeds, so this wait ends once the job exists on
        // the server.
        waitUntil(form::isFinishing);
    }
}
