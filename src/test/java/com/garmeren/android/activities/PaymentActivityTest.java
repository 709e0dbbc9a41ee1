/*
 * Drives the payment screen against the test server from ServerTestBase and checks that each
 * payment channel tells the user why nothing was bought. The test signs up, opens PaymentActivity,
 * loads the Google merchandise, picks a tier and then presses pay once for each channel. It drains
 * the main looper after every press, so the toasts and dialogs posted there can be read.
 */
package com.garmeren.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.ServerTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PaymentActivityTest extends ServerTestBase {

    @Test
    public void eachChannelShowsWhyNothingWasBought() throws Exception {
        signUp("buyer@example.com", "secret");
        PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        RadioButton tier = activity.findViewById(R.id.pay_btn_1);
        // The tier's label is read before the merchandise loads, so the assertion that follows
        // shows the load leaves the label unchanged.
        CharSequence label = tier.getText();
        activity.loadGoogleMerchades();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(label, tier.getText());
        tier.performClick();

        // PayPal is the channel chosen at the start.
        activity.findViewById(R.id.pay_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("PayPal is not available on this device", ShadowToast.getTextOfLatestToast());

        // Selecting a channel button before pressing pay makes the press use that channel. Only
        // the latest toast can be read, so each check comes right after its own idle.
        activity.findViewById(R.id.google_pay_btn).performClick();
        activity.findViewById(R.id.pay_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Google Play billing is unavailable (3)", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.wechat_pay_btn).performClick();
        activity.findViewById(R.id.pay_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.wechat_is_not_installed), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // A missing WeChat app is reported by a dialog, and the screen stays open.
        assertFalse(activity.isFinishing());
    }
}
