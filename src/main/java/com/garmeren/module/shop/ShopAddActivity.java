/*
 * Adds nothing to the fund form. createShop only forwards to createFund with the same activity,
 * event and startup values.
 */
package com.garmeren.module.shop;

import android.app.Activity;

import com.garmeren.module.fund.activity.CreateFundActivity;

/**
 * A shop is added with the fund form in its startup-63 mode.
 */
public class ShopAddActivity extends CreateFundActivity {

    public static void createShop(Activity activity, Long eventId, Integer startup) {
        CreateFundActivity.createFund(activity, eventId, startup);
    }
}
