/*
 * Runs a WeChat app payment in two legs. First a worker thread posts a signed unified order; then
 * a signed pay request goes to the WeChat app. The IWXAPI instance and the pending result callback
 * are statics on BaseWXPayEntryActivity, so the activity that receives WeChat's reply can reach
 * them. pay installs the callback before it sends the request, and destroy clears it. Every result
 * reaches the caller through answer on the UI thread; a failure comes with status 0 and a message.
 */
package com.garmeren.android.plugin.wechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.common.pay.PayCallback;
import com.garmeren.android.common.pay.PayCore;
import com.garmeren.android.common.pay.PayEntry;
import com.garmeren.android.utils.CodeUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * WeChat Pay: places a unified order with WeChat's merchant API, then hands its prepay id to the
 * WeChat app, whose answer arrives through BaseWXPayEntryActivity. The order comes back under
 * "out_trade_id" and "prepay_id"; without the WeChat app, or on any refusal, the message says why.
 */
public class PaySDKCore implements PayCore {

    private static final String UNIFIED_ORDER_URL = "https://api.mch.weixin.qq.com/pay/unifiedorder";

    /**
     * Builds the shared IWXAPI on first use and registers the app id from the manifest meta-data.
     * Later calls, from any instance, reuse it.
     */
    private IWXAPI api(Activity activity) {
        if (BaseWXPayEntryActivity.wxapi == null) {
            String appid = SystemUtil.getApplicationMetaData(activity, "WECHAT_APP_ID");
            BaseWXPayEntryActivity.wxapi = WXAPIFactory.createWXAPI(activity, appid, true);
            BaseWXPayEntryActivity.wxapi.registerApp(appid);
        }
        return BaseWXPayEntryActivity.wxapi;
    }

    @Override
    public boolean beInstalled(Activity context) {
        return api(context).isWXAppInstalled();
    }

    @Override
    public void pay(final Activity activity, final PayEntry entry, final PayCallback callback) {
        // Checked first so that no order is placed when the WeChat app is not there to take the
        // pay request.
        if (!beInstalled(activity)) {
            callback.payCallback(0, activity.getString(R.string.wechat_is_not_installed), null);
            return;
        }
        final String appId = SystemUtil.getApplicationMetaData(activity, "WECHAT_APP_ID");
        final String mchId = SystemUtil.getApplicationMetaData(activity, "WECHAT_MCH_ID");
        // Read on the calling thread and captured for both signatures below. The same merchant key
        // signs the order and the pay request.
        final String key = CodeUtil.decodeSecret("BARNES" + activity.getPackageName() + "NOBLE", AppConfiguration.get().wxMchKey);
        // The HTTP call blocks, so the whole order leg runs off the UI thread, and every reply
        // goes back through answer.
        new Thread() {
            @Override
            public void run() {
                // A TreeMap keeps the keys in name order, and sign depends on that order.
                SortedMap<String, String> order = new TreeMap<>();
                order.put("appid", appId);
                order.put("mch_id", mchId);
                order.put("nonce_str", Util.getUnique());
                order.put("body", entry.description);
                order.put("out_trade_no", entry.orderID);
                // WeChat takes the amount in fen, e.g. 6 becomes 600.
                order.put("total_fee", String.valueOf(Math.round(entry.amount * 100)));
                order.put("spbill_create_ip", AppConfiguration.get().st_ip);
                // WeChat posts the payment notification to this path on the app's api domain.
                order.put("notify_url", AppConfiguration.get().protocol + AppConfiguration.get().apiDomain + "/prg/webservice");
                order.put("trade_type", "APP");
                // Signed only after every other field is set, since the digest covers all
                // non-empty fields.
                order.put("sign", sign(order, key));
                Map<String, String> result;
                try {
                    // Connect and read are each limited to five seconds. A timeout ends in the
                    // catch below as "Network error".
                    OkHttpClient client = new OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build();
                    Request request = new Request.Builder().url(UNIFIED_ORDER_URL)
                            .post(RequestBody.create(MediaType.parse("text/xml;charset=UTF-8"), toXml(order))).build();
                    Response response = client.newCall(request).execute();
                    // A body that is not the expected XML gives a map with few or no entries; it
                    // then fails the result_code check below instead of throwing.
                    result = fromXml(response.body().string());
                } catch (Exception e) {
                    answer(activity, callback, 0, "Network error", null);
                    return;
                }
                // Both transport and business failures end here. err_code_des is preferred and
                // return_msg is the fallback; when neither is present the message is null.
                if (!"SUCCESS".equals(result.get("result_code"))) {
                    String error = result.containsKey("err_code_des") ? result.get("err_code_des") : result.get("return_msg");
                    answer(activity, callback, 0, error, null);
                    return;
                }
                final Bundle data = new Bundle();
                data.putString("out_trade_id", entry.orderID);
                data.putString("prepay_id", result.get("prepay_id"));
                // Installed before sendReq so a handler is in place when the reply arrives. It
                // replaces any callback left by an earlier payment.
                BaseWXPayEntryActivity.callback = new BaseWXPayEntryActivity.WechatPayCallback() {
                    @Override
                    public void callback(int status, String errorInfo) {
                        // Cleared on the first reply, so the static no longer holds this payment's
                        // caller and activity.
                        BaseWXPayEntryActivity.callback = null;
                        // A non-success status with no text is reported as "Not paid", for example
                        // status 0 with a null message. Status 1 passes its text through, which
                        // may be null. The order bundle is returned in every case.
                        answer(activity, callback, status, TextUtils.isEmpty(errorInfo) && status != 1 ? "Not paid" : errorInfo, data);
                    }
                };

                PayReq req = new PayReq();
                req.appId = appId;
                req.partnerId = mchId;
                // The pay request carries the prepay id from the order reply, with the same appId
                // and mchId.
                req.prepayId = result.get("prepay_id");
                req.packageValue = "Sign=WXPay";
                // A fresh nonce, separate from the one used for the order.
                req.nonceStr = Util.getUnique();
                // Seconds since the epoch, not milliseconds.
                req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
                // This signature uses WeChat's lower-case field names, not PayReq's field names,
                // and the sorted map puts them in name order for sign.
                SortedMap<String, String> signed = new TreeMap<>();
                signed.put("appid", req.appId);
                signed.put("partnerid", req.partnerId);
                signed.put("prepayid", req.prepayId);
                signed.put("package", req.packageValue);
                signed.put("noncestr", req.nonceStr);
                signed.put("timestamp", req.timeStamp);
                req.sign = sign(signed, key);
                // Sent from the worker thread. The outcome comes back later through
                // BaseWXPayEntryActivity and the callback installed above.
                api(activity).sendReq(req);
            }
        }.start();
    }

    /**
     * Posts to the UI thread, because the order leg reports its results from the worker thread.
     */
    private static void answer(Activity activity, final PayCallback callback, final int status, final String message, final Bundle data) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.payCallback(status, message, data);
            }
        });
    }

    /** WeChat's MD5 sign: the non-empty pairs sorted by name, then the merchant key, upper-cased. */
    private static String sign(SortedMap<String, String> params, String key) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Empty values and any existing sign field are skipped, so signing a map that already
            // holds sign gives the same digest.
            if (!TextUtils.isEmpty(entry.getValue()) && !"sign".equals(entry.getKey())) {
                sb.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
            }
        }
        // For example, {appid=wx1, body=x} with key K is hashed as appid=wx1&body=x&key=K.
        sb.append("key=").append(key);
        return CodeUtil.getEncodedMD5(sb.toString()).toUpperCase();
    }

    private static String toXml(Map<String, String> params) {
        StringBuilder xml = new StringBuilder("<xml>");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Each value goes in a CDATA section, so characters such as < or & in the body text
            // need no escaping.
            xml.append('<').append(entry.getKey()).append("><![CDATA[").append(entry.getValue()).append("]]></").append(entry.getKey()).append('>');
        }
        return xml.append("</xml>").toString();
    }

    private static Map<String, String> fromXml(String xml) {
        Map<String, String> map = new HashMap<>();
        // Matches flat <name>value</name> pairs, with or without CDATA, and the back-reference
        // requires the closing tag to match. The outer <xml> element contains other tags, so [^<]*
        // fails on it and only the leaf fields are kept.
        Matcher m = Pattern.compile("<(\\w+)>(?:<!\\[CDATA\\[(.*?)]]>|([^<]*))</\\1>", Pattern.DOTALL).matcher(xml);
        while (m.find()) {
            // Group 2 is the CDATA text and group 3 the plain text. If a name repeats, its last
            // value wins.
            map.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        }
        return map;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void destroy() {
        // Drops the pending callback so that a later WeChat reply finds none. The shared IWXAPI is
        // kept.
        BaseWXPayEntryActivity.callback = null;
    }
}
