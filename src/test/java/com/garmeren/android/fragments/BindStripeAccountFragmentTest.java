/*
 * Opens the Stripe account binding screen through ContainerActivity, enters an email and presses
 * done, then checks the bind request text logged under the BindRequest tag.
 */
package com.garmeren.android.fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.garmeren.android.R;
import com.garmeren.android.SignedInTestBase;
import com.garmeren.android.activities.ContainerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class BindStripeAccountFragmentTest extends SignedInTestBase {

    @Test
    public void aReleaseBuildAsksForTheLiveAccount() throws Exception {
        Activity more = Robolectric.buildActivity(Activity.class).setup().get();
        ContainerActivity.go(more, ContainerActivity.FRAGMENT_BIND_STRIPE_ACCOUNT);
        Activity bind = open(next(more));
        ((EditText) bind.findViewById(R.id.text_box)).setText("ann@example.com");
        // Done sends the bind request whose text is logged under BindRequest; only the first
        // logged entry is checked.
        shadowOf(bind).clickMenuItem(R.id.action_done);
        // the app here is built without android:debuggable, as a release build is
        assertTrue(ShadowLog.getLogsForTag("BindRequest").get(0).msg.contains("&test=false&"));
    }
}
