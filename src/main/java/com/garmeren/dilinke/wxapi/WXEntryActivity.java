package com.garmeren.dilinke.wxapi;

import com.garmeren.android.plugin.wechat.BaseWXEntryActivity;

/**
 * Empty subclass; all behaviour comes from BaseWXEntryActivity, only the package differs.
 */
public class WXEntryActivity extends BaseWXEntryActivity {
}
