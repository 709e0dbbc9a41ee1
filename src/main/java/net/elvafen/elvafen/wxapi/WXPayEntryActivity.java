/*
 * Declares no members; all behaviour comes from BaseWXPayEntryActivity, placed under wxapi.
 */
package net.elvafen.elvafen.wxapi;

import com.garmeren.android.plugin.wechat.BaseWXPayEntryActivity;

public class WXPayEntryActivity extends BaseWXPayEntryActivity {
}
