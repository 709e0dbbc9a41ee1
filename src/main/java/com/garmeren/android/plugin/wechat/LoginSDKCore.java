/*
 * Performs WeChat login by checking that the app is installed, installing a one-shot result
 * handler on BaseWXEntryActivity, and sending an authorization request. When the entry activity
 * reports a code, a background thread exchanges it for an access token and open id, then fetches
 * the user profile. The result goes to onSuccess with ids suffixed "@wechat", or to onError with a
 * message. The IWXAPI is shared with the entry activity through its static field.
 */
package com.garmeren.android.plugin.wechat;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.common.login.LoginCallback;
import com.garmeren.android.common.login.LoginCore;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.CodeUtil;
import com.garmeren.android.utils.SystemUtil;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginSDKCore implements LoginCore {

	private IWXAPI wxapi;
	private LoginCallback callback;

	@Override
	public void login(Activity activity, LoginCallback callback) {
		String appid = SystemUtil.getApplicationMetaData(activity, "WECHAT_APP_ID");
		// The app secret comes from configuration and is decoded with a string built around the
		// package name.
		String appsecret = CodeUtil.decodeSecret("BARNES" + activity.getPackageName() + "NOBLE", AppConfiguration.get().wxSecretId);


		//Registry to WXApi
		if( BaseWXEntryActivity.wxapi != null ){
			wxapi = BaseWXEntryActivity.wxapi;
		}else {
			this.wxapi = WXAPIFactory.createWXAPI(activity, appid, true);
			wxapi.registerApp(appid);
			BaseWXEntryActivity.wxapi = wxapi;
		}

		// Without WeChat installed, a toast in Chinese or English is shown and the method returns
		// without calling the callback.
		if (!wxapi.isWXAppInstalled()) {
			if( SystemUtil.isChinese(activity) )
				Toast.makeText(activity, "微信未安装", Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(activity, "Wechat no installed", Toast.LENGTH_SHORT).show();
			return;
		}

		this.callback = callback;
		// Replaces any earlier handler, so only the most recent login call receives the entry
		// activity's result.
		BaseWXEntryActivity.callback = new BaseWXEntryActivity.WechatLoginCallback() {
			@Override
			public void callback(int status, String code) {
				// Status 1 carries the authorization code; any other status is reported as "Login
				// canceled".
				if( status == 1 ) {
					// Both HTTP calls use the blocking execute, so they run on a new thread, and
					// the LoginCallback methods are invoked from that thread.
					new Thread(){
						@Override
						public void run(){
							OkHttpClient okHttpClient = new OkHttpClient.Builder()
									.connectTimeout(3000, TimeUnit.MILLISECONDS)
									.readTimeout(3000, TimeUnit.MILLISECONDS)
									.writeTimeout(3000, TimeUnit.MILLISECONDS)
									.build();
							try {
								String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + appid + "&secret=" + appsecret + "&code=" + code + "&grant_type=authorization_code";
								Request request = new Request.Builder()
										.url(url)
										.build();
								Call call = okHttpClient.newCall(request);
								Response response = call.execute();
								ResponseBody body = response.body();
								String json = body.string();

								JSONObject res = new JSONObject(json);
								// An error reply carries errcode and errmsg instead of tokens;
								// these are reported as "errcode / errmsg" and processing stops.
								if( res.has("errcode") ) {
									callback.onError( res.getString("errcode") + " / " + res.getString("errmsg") );
									return;
								}

								String access_code = res.getString("access_token");
								String open_id = res.getString("openid");

								if( body != null ) {
									body.close();
								}

								// The profile request needs the access token and open id returned
								// by the first request.
								url = "https://api.weixin.qq.com/sns/userinfo?access_token=" + access_code + "&openid=" + open_id;
								request = new Request.Builder().url(url).build();

								call = okHttpClient.newCall(request);
								response = call.execute();
								body = response.body();
								json = body.string();
								if( body != null ) {
									body.close();
								}
								CLog.i("Wechat", json);

								res = new JSONObject(json);
								if( res.has("errcode") ) {
									callback.onError( res.getString("errcode") + " / " + res.getString("errmsg") );
									return;
								}

								String content = res.getString("nickname");
								String image = res.getString("headimgurl");
								String unionid = res.getString("unionid");

								// The open id and union id both get "@wechat" appended, so an open
								// id abc becomes abc@wechat.
								callback.onSuccess(5, open_id + "@wechat", content, image, unionid + "@wechat");
							} catch (IOException e1) {
								e1.printStackTrace();
								callback.onError("Network error");
							} catch (JSONException e) {
								e.printStackTrace();
								callback.onError("Data format error");
							}
						}
					}.start();
				} else {
					callback.onError("Login canceled");
				}
			}
		};

		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo,";
		req.state = "garmeren";
		// sendReq hands control to the WeChat app; the result returns later through
		// BaseWXEntryActivity.onResp into the handler above.
		wxapi.sendReq(req);
	}

	@Override
	public void authorize(Activity activity, LoginCallback callback) {

	}

	@Override
	public void logout(Activity activity) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}
}
