/*
 * Tests the fund donation screens from a main screen that is already launched. It walks the
 * donation form to its confirm step and builds a fund's comment bar on its own. It also checks the
 * same bar inside a live player once a comment is sent. The private next() advances each form step
 * by clicking the next menu item and idling the main looper, so the step has changed before the
 * test reads the screen.
 */
package com.garmeren.module.fund.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.LaunchedScreenTestBase;
import com.garmeren.android.R;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.fragments.MainBroadcastUIFragment;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.ServerTestBase;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.view.CommentActionBar;
import com.stripe.android.view.CardInputWidget;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class DonateConfirmScreenTest extends LaunchedScreenTestBase {

    @Test
    public void theDonationIsConfirmedWithLabelledDetails() throws Exception {
        // The donation is made for the profile's own ID, and follow picks up the screen that this
        // call started.
        CreateDonateActivity.createDonate(main, AppConfiguration.get().PROFILE_ID);
        CreateDonateActivity screen = follow(main, CreateDonateActivity.class);
        ((EditText) screen.findViewById(R.id.amount_box)).setText("25");
        // Two steps pass after the amount before the name and card fields are filled.
        next(screen);
        next(screen);
        ((EditText) screen.findViewById(R.id.name_edit_box)).setText("Ann Lee");
        CardInputWidget card = screen.findViewById(R.id.card_input_widget);
        // Number, future expiry and CVC complete the card widget before the last next reaches the
        // confirm step.
        card.setCardNumber("4242424242424242");
        card.setExpiryDate(12, 2040);
        card.setCvcCode("123");
        next(screen);

        // The confirm step repeats the amount and name entered, each behind its label.
        assertEquals("Amount: 25", ((TextView) screen.findViewById(R.id.amount_info_view)).getText().toString());
        assertEquals("Name: Ann Lee", ((TextView) screen.findViewById(R.id.name_info_view)).getText().toString());
        assertEquals("Confirm your donation", ((TextView) screen.findViewById(R.id.stripe_confirm_tag)).getText().toString());
    }

    /** A viewer's comment bar on a live of a fund (StartUp 33): its worded buttons show, comment opens the text box, donate the donation form. */
    @Test
    public void aFundLivesCommentBarOffersCommentAndDonate() throws Exception {
        // A local Event that is never saved, with the profile's ID and StartUp 33, is all the
        // factory is given to build a fund's bar.
        Event fund = new Event();
        fund.ID = AppConfiguration.get().PROFILE_ID;
        fund.StartUp = 33;
        View bar = CommentActionBar.factory(main, fund, null, null).getView();
        // Measuring unbounded lets each button take its natural size, so a measured height of 0
        // would mean the button is hidden or empty.
        bar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        TextView comment = bar.findViewById(R.id.text_comment_btn), donate = bar.findViewById(R.id.donate_btn);
        assertEquals("Comment Donate", comment.getText() + " " + donate.getText());
        assertTrue(comment.getMeasuredHeight() > 0 && donate.getMeasuredHeight() > 0);
        // Donate must start the donation form, which follow then looks for.
        donate.performClick();
        follow(main, CreateDonateActivity.class);
        comment.performClick();
        // Comment must reveal the bar's text box.
        assertEquals(View.VISIBLE, bar.findViewById(R.id.text_comment_box).getVisibility());
    }

    /** On a fund's live Ann taps Comment and sends what she typed: the bar shows Comment and Donate again, its box hidden. */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void aFundLivesCommentAndDonateComeBackOnceACommentIsSent() throws Exception {
        // A fund is created on the server with a live chat on it, so the player has a real fund
        // and live to load.
        Event fund = ServerTestBase.addEvent("Fund", new NameValue("startup", 33));
        Chat live = ServerTestBase.chatApi(fund.ID, null, new NameValue("message", "Fund live"), new NameValue("pageurl", ""));
        HLSPlayerActivity.play(main, fund.ID, live.ID, null, 0, null);
        HLSPlayerActivity player = follow(main, HLSPlayerActivity.class);
        try {
            // The bar is built only after the player loads, so the test idles until the donate
            // button exists.
            idleUntil("the comment bar", () -> player.findViewById(R.id.donate_btn) != null);
            View comment = player.findViewById(R.id.text_comment_btn), donate = player.findViewById(R.id.donate_btn);
            EditText box = player.findViewById(R.id.text_comment_box);
            comment.performClick();
            box.setText("for the fund");
            box.onEditorAction(EditorInfo.IME_ACTION_SEND); // the keyboard's send key
            // Joining the three visibilities into one string means a failure shows all of them at
            // once, for example "0 0 8" when the box is still shown.
            assertEquals(View.VISIBLE + " " + View.VISIBLE + " " + View.GONE, comment.getVisibility() + " " + donate.getVisibility() + " " + box.getVisibility());
            MainBroadcastUIFragment ui = (MainBroadcastUIFragment) player.getSupportFragmentManager().findFragmentByTag("uiFragment");
            // The sent text must then turn up among the comments that the broadcast fragment,
            // found by its "uiFragment" tag, is showing.
            idleUntil("the comment", () -> ui.getShownCommentList().stream().anyMatch(shown -> "for the fund".equals(shown.Message)));
        } finally {
            player.finish(); // ends the player's status thread
        }
    }

    /**
     * A step change is a menu click, and idling afterwards runs what the click posted.
     */
    private static void next(CreateDonateActivity screen) {
        shadowOf(screen).clickMenuItem(R.id.action_next);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
