/*
 * Builds a signed XML request for WeChat's merchant-to-user transfer endpoint and posts it
 * asynchronously, only logging the reply. Parameters are kept in a TreeMap, so the signature
 * string and the XML both list them in ascending key order. The signature covers every non-empty
 * field except sign and key; it is then added as the sign field before serialization. The activity
 * supplies the package name used when decoding the merchant key.
 */
package com.garmeren.android.plugin.wechat;

import android.app.Activity;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.CodeUtil;
import com.garmeren.android.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PaySDKCompanyToPersonCore {

	private static final String TAG = "WechatPaySDKCompanyToPersonCore";

	/**
	 * Kept only for its package name, which getSignString needs when decoding the merchant key.
	 */
	private Activity mActivity;
	public PaySDKCompanyToPersonCore(Activity activity) {
		mActivity = activity;
	}

	private static final String URL = "https://api.mch.weixin.qq.com/mmpaymkttransfers/promotion/transfers";

	public Map<String, String> getPrepayOrder(float _price, String description, String extra) {

		String amount = Util.parseDouble(1.0, "0");

		// 创建支付签名对象
		SortedMap<String, Object> packageParams = new TreeMap<String, Object>();
		packageParams.put("mch_appid", "YOUR_WECHAT_APP_ID");
		packageParams.put("mchid", "YOUR_MCH_ID");
		// 随机字符串
		packageParams.put("nonce_str", Util.getUnique());
		// 订单号
		packageParams.put("partner_trade_no", AppConfiguration.get().ACCOUNT_ID + System.currentTimeMillis());
		packageParams.put("input_charset", "UTF-8");
		packageParams.put("openid", "YOUR_OPENID");
		packageParams.put("check_name", "NO_CHECK");
		packageParams.put("amount", amount);
		packageParams.put("desc", description);
		packageParams.put("spbill_create_ip", AppConfiguration.get().st_ip);

		// The signature is computed over the parameters before the sign field is added, then
		// stored as that field so it appears in the XML.
		String sign = getSignString("UTF-8", packageParams);
		packageParams.put("sign", sign);

		String sendXml = getParamXml(packageParams);

		OkHttpClient okHttpClient = new OkHttpClient.Builder()
				.connectTimeout(3000, TimeUnit.MILLISECONDS)
				.readTimeout(3000, TimeUnit.MILLISECONDS)
				.writeTimeout(3000, TimeUnit.MILLISECONDS)
				.build();

		MediaType xml = MediaType.parse("text/xml;charset=UTF-8");
		RequestBody body = RequestBody.create(xml, sendXml);
		Request request = new Request.Builder()
				.url(URL)
				.post(body)
				.build();
		Call call = okHttpClient.newCall(request);
		// enqueue runs the request on OkHttp's worker threads, so this method returns before any
		// reply arrives.
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				e.printStackTrace();
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The reply body is read as text and logged; nothing is parsed or returned to the
				// caller.
				String result = response.body().string();
				CLog.i(TAG, "Result : \n" + result);
			}
		});

		return null;
	}

	/**
	 * 获取参数xml
	 */
	private String getParamXml(SortedMap<String, Object> parameters) {
		// Each entry becomes <key>value</key> inside a root <xml>, in key order; {amount=100,
		// desc=x} gives <xml><amount>100</amount><desc>x</desc></xml>.
		StringBuffer xmlBuffer = new StringBuffer();
		xmlBuffer.append("<xml>");
		Set<Map.Entry<String, Object>> entrySet = parameters.entrySet();
		for (Map.Entry<String, Object> entry : entrySet) {
			String key = entry.getKey();
			Object value = entry.getValue();
			xmlBuffer.append("<" + key + ">" + value + "</" + key + ">");
		}
		xmlBuffer.append("</xml>");
		return xmlBuffer.toString();
	}

	/**
	 * 生成sign
	 */
	private String getSignString(String characterEncoding, SortedMap<String, Object> parameters) {
		// Builds k=v& pairs in sorted key order, skipping null or empty values and any sign or key
		// entry, then appends key=secret. The upper-cased MD5 of that string is the result;
		// {amount=100, desc=x} hashes "amount=100&desc=x&key=secret".
		StringBuffer sb = new StringBuffer();
		Set<Map.Entry<String, Object>> es = parameters.entrySet();
		for (Map.Entry<String, Object> entry : es) {
			String k = entry.getKey();
			Object v = entry.getValue();
			if (null != v && !"".equals(v) && !"sign".equals(k) && !"key".equals(k)) {
				sb.append(k + "=" + v + "&");
			}
		}
		String secret = CodeUtil.decodeSecret("BARNES" + mActivity.getPackageName() + "NOBLE", AppConfiguration.get().wxMchKey);
		sb.append("key=" + secret);
		String sign = CodeUtil.getEncodedMD5(sb.toString()).toUpperCase();
		return sign;
	}

	private Map<String, String> convertXML2Map(String xmlString) throws Exception {

		// CDATA markers are stripped textually, so <![CDATA[SUCCESS]]> loses "<!", then "[", then
		// "CDATA", then "]]>", leaving SUCCESS as plain element text.
		String realXml = xmlString;
		realXml = realXml.replaceAll("<!", "");
		realXml = realXml.replaceAll("\\[", "");
		realXml = realXml.replaceAll("CDATA", "");
		realXml = realXml.replaceAll("]]>", "");
		Map<String, String> map = new HashMap<String, String>();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.parse(new ByteArrayInputStream(realXml.getBytes()));
		Element root = document.getDocumentElement();
		NodeList nodeList = root.getChildNodes();
		for (int index = 0; index < nodeList.getLength(); ++index) {
			Node currentNode = nodeList.item(index);
			// Only element children of the root are kept, which skips whitespace text nodes; a
			// repeated tag name keeps its last value.
			if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
				Element currentElement = (Element) currentNode;
				map.put(currentElement.getNodeName(), currentElement.getTextContent());
				CLog.i(TAG, currentElement.getTagName() + " = " + currentElement.getTextContent());
			}
		}
		return map;
	}
}
