package com.garmeren.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.RadioButton;

import com.activeandroid.ActiveAndroid;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.BaseProxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {
    @Before
    public void setUp() {
        ActiveAndroid.initialize(RuntimeEnvironment.getApplication());
        BaseProxy.init(RuntimeEnvironment.getApplication());
        AppConfiguration.get().APP = "garmeren";
        AppConfiguration.get().ACCOUNT_ID = 42L;
    }

    @After
    public void tearDown() {
        ActiveAndroid.dispose();
    }

    @Test
    public void nothingIsBoughtWhileTheStoreAnswersUnpaid() {
        PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        RadioButton tier = activity.findViewById(R.id.pay_btn_1);
        CharSequence label = tier.getText();
        activity.loadGoogleMerchades();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(label, tier.getText());

        activity.findViewById(R.id.google_pay_btn).performClick();
        tier.performClick();
        activity.findViewById(R.id.pay_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
