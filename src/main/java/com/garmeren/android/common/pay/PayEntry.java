/*
 * Plain payment request record with public fields; PayProxy.pay overwrites plugin with its own
 * argument before passing the entry to the chosen PayCore.
 */
package com.garmeren.android.common.pay;

import android.os.Bundle;

public class PayEntry {
    public static final String CURRENCY_CNY = "CNY";
    public static final String CURRENCY_USD = "USD";
    public int plugin;
    public String productID;
    public String description;
    public float amount;
    public String currency;
    public String orderID;
    public Bundle extra;
}
