/*
 * Receives WeChat payment results, maps them to a status for the static WechatPayCallback, and
 * then finishes. Setup mirrors the login entry activity, but this class keeps its own static
 * IWXAPI, built lazily from the WECHAT_APP_ID metadata.
 */
package com.garmeren.android.plugin.wechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class BaseWXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	public static final String TAG = "BaseWXPayEntryActivity";

	public static IWXAPI wxapi;

	public static interface WechatPayCallback {
		public void callback(int status, String errorInfo);
	}
	/**
	 * Static, so it must be assigned before the payment reply arrives; while it is null, results
	 * are only logged.
	 */
	public static WechatPayCallback callback;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (wxapi == null) {
			String appid = SystemUtil.getApplicationMetaData(this, "WECHAT_APP_ID");
			wxapi = WXAPIFactory.createWXAPI(this, appid, true);
			wxapi.registerApp(appid);
		}

		wxapi.handleIntent(this.getIntent(), this);
	}


    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

		if (wxapi == null) {
			String appid = SystemUtil.getApplicationMetaData(this, "WECHAT_APP_ID");
			wxapi = WXAPIFactory.createWXAPI(this, appid, true);
			wxapi.registerApp(appid);
		}

        // setIntent makes later getIntent calls return this intent instead of the one that first
        // launched the activity.
        setIntent(intent);
        wxapi.handleIntent(intent, this);
    }

	@Override
	public void onReq(BaseReq req) {
		CLog.i(TAG, req.toString());
	}

	@Override
	public void onResp(BaseResp resp) {
		CLog.i(TAG,  "Response: " + resp.errCode + "  /  " + resp.errStr + "  /  " + resp.transaction);
		// Only pay responses are reported. errCode 0 gives status 1, while -1 and -2 give status
		// 0, each passing errStr along. Any other code or response type produces no callback
		// before the activity finishes.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			if( resp.errCode == 0 ){
				if( callback != null ){
					callback.callback(1,resp.errStr);
				}
			}else if( resp.errCode == -1 ){
				if( callback != null ){
					callback.callback(0,resp.errStr);
				}
			}else if( resp.errCode == -2 ){
				if( callback != null ){
					callback.callback(0,resp.errStr);
				}
			}
		}
		finish();
	}
}
