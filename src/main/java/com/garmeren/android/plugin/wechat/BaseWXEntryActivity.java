/*
 * Receives WeChat's reply intents after an authorization request, reduces them to a status and
 * optional code for the static WechatLoginCallback, and then closes. The shared static IWXAPI is
 * created lazily from the WECHAT_APP_ID manifest metadata if LoginSDKCore has not already set it.
 * Because the callback is static, it must be assigned before WeChat replies, or the result is only
 * logged.
 */
package com.garmeren.android.plugin.wechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class BaseWXEntryActivity extends Activity  implements IWXAPIEventHandler{
	
	public static final String TAG = "BaseWXEntryActivity";
	/**
	 * Process-wide; LoginSDKCore reuses or fills this field so login and reply handling share one
	 * registered API instance.
	 */
	public static IWXAPI wxapi;

	public static interface WechatLoginCallback {
		public void callback(int status, String errorInfo);
	}
	public static WechatLoginCallback callback;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (wxapi == null) {
			String appid = SystemUtil.getApplicationMetaData(this, "WECHAT_APP_ID");
			wxapi = WXAPIFactory.createWXAPI(this, appid, true);
			wxapi.registerApp(appid);
		}
		
		// handleIntent reads the reply from the intent extras and dispatches it to onReq or onResp
		// on this activity.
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

        wxapi.handleIntent(intent, this);
    }
	
	@Override
	public void onReq(BaseReq req) {
		CLog.i(TAG, req.toString());
		Toast.makeText(this, "Req", Toast.LENGTH_SHORT);
	}

	@Override
	public void onResp(BaseResp resp) {
		CLog.i(TAG, resp.toString());
		// Cancel and denial both map to status 0 with no info. Success with a SendAuth response
		// gives status 1 and the authorization code. Unsupported and other codes report nothing.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_USER_CANCEL:
        case BaseResp.ErrCode.ERR_AUTH_DENIED:
			if( callback != null ){
				callback.callback(0,null);
			}
			break;
		case BaseResp.ErrCode.ERR_OK:
			if (resp instanceof com.tencent.mm.opensdk.modelmsg.SendAuth.Resp) {
				String code = ((SendAuth.Resp)resp).code;
				if (callback != null) {
					callback.callback(1, code);
				}
			}
			break;
        case BaseResp.ErrCode.ERR_UNSUPPORT:
		default:
			break;
		}
		// The activity always finishes after one response, so it lives for a single round trip.
		finish();
	}
}
