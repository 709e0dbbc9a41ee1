/*
 * Declares no members; all behaviour comes from BaseWXEntryActivity, placed under wxapi.
 */
package net.elvafen.elvafen.wxapi;

import com.garmeren.android.plugin.wechat.BaseWXEntryActivity;

public class WXEntryActivity extends BaseWXEntryActivity {
}
