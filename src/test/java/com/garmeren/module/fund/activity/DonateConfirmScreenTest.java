package com.garmeren.module.fund.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.LaunchedScreenTestBase;
import com.garmeren.android.R;
import com.stripe.android.view.CardInputWidget;

import org.junit.Test;

public class DonateConfirmScreenTest extends LaunchedScreenTestBase {

    @Test
    public void theDonationIsConfirmedWithLabelledDetails() throws Exception {
        CreateDonateActivity.createDonate(main, AppConfiguration.get().PROFILE_ID);
        CreateDonateActivity screen = follow(main, CreateDonateActivity.class);
        ((EditText) screen.findViewById(R.id.amount_box)).setText("25");
        next(screen);
        next(screen);
        ((EditText) screen.findViewById(R.id.name_edit_box)).setText("Ann Lee");
        CardInputWidget card = screen.findViewById(R.id.card_input_widget);
        card.setCardNumber("4242424242424242");
        card.setExpiryDate(12, 2040);
        card.setCvcCode("123");
        next(screen);

        assertEquals("Amount: 25", ((TextView) screen.findViewById(R.id.amount_info_view)).getText().toString());
        assertEquals("Name: Ann Lee", ((TextView) screen.findViewById(R.id.name_info_view)).getText().toString());
        assertEquals("Confirm your donation", ((TextView) screen.findViewById(R.id.stripe_confirm_tag)).getText().toString());
    }

    private static void next(CreateDonateActivity screen) {
        shadowOf(screen).clickMenuItem(R.id.action_next);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
