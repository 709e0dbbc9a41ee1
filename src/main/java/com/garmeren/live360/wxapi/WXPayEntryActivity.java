/*
 * Declares an empty activity that inherits all its behavior from BaseWXPayEntryActivity.
 */
package com.garmeren.live360.wxapi;

import com.garmeren.android.plugin.wechat.BaseWXPayEntryActivity;

public class WXPayEntryActivity extends BaseWXPayEntryActivity {
}
