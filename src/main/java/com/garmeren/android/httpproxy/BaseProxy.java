/*
 * Builds the OkHttp requests that the app's proxy subclasses send to its web service, and owns the
 * client, cookies, Gson and Context that all of them share. init must run first; after that,
 * subclasses call getNormalRequest, getCDNRequest or getUrlRequest to get a Request, then run it
 * on the shared client. Each request carries the device identifiers and language and goes through
 * CodeUtil.getSigatureUrl. A network interceptor decompresses gzip bodies, and getCacheKey turns
 * the same parameter list into the key that subclasses use for their local cache.
 */
package com.garmeren.android.httpproxy;

import android.content.Context;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.CodeUtil;
import com.garmeren.android.utils.SystemUtil;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class BaseProxy {
	private static final String TAG = "HttpProxy";
	protected static final String SERVICE_API = "/prg/webservice";

    protected static final int API_NORMAL = 0;
    protected static final int API_CDN = 1;
    protected static final int API_SERVICE = 0;
    protected static final int METHOD_GET = 0;
    protected static final int METHOD_POST = 1;
    
    /**
     * Static and shared by every proxy instance. The cookie jar sends this one list with every
     * request, whatever the host or path.
     */
    protected static List<Cookie> cookies;
    /**
     * client, gson and mContext stay null until init runs, so init must come before any request is
     * built or sent.
     */
    protected static OkHttpClient client;
    protected static Gson gson;
    protected static Context mContext;

    public static void init(Context context) {
    	mContext = context;
    	gson = new Gson();
    	// Registers a process-wide default CookieManager that accepts all cookies. This is
    	// separate from the OkHttp cookie jar below, which keeps its own list in the cookies
    	// field.
    	CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);
        
        // Connect, read and write each time out after 25 seconds.
        client = new OkHttpClient.Builder()
                .connectTimeout(25000, TimeUnit.MILLISECONDS)
                .readTimeout(25000, TimeUnit.MILLISECONDS)
                .writeTimeout(25000, TimeUnit.MILLISECONDS)
                .addNetworkInterceptor(new GzipInterceptor())
                .cookieJar(new CookieJar() {
                    @Override
                    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                        // Only the first non-null list that arrives is kept. Later responses do
                        // not replace it until clearCookie sets the field back to null.
                        if (BaseProxy.cookies == null)
                            BaseProxy.cookies = cookies;
                    }
                    @Override
                    public List<Cookie> loadForRequest(HttpUrl url) {
                        // Before any cookie is saved, an empty list goes out, so requests carry no
                        // Cookie header.
                        if (BaseProxy.cookies == null)
                            return new ArrayList<>();
                        return BaseProxy.cookies;
                    }
                })
                .build();
    }
    
    public void clearCookie() {
        // Clearing the field lets the next response's cookies become the stored list.
        cookies = null;
    }
    
    /**
     * Because the request builders set accept-encoding themselves, OkHttp does not unzip the body
     * on its own. This network interceptor does that step instead.
     */
    static class GzipInterceptor implements Interceptor {
		@Override
		public Response intercept(Chain chain) throws IOException {
			Response originalResponse = chain.proceed(chain.request());
			String contentEncode = originalResponse.header("content-encoding");
			// Only non-301 responses marked gzip are rewritten. Their body is replaced by the
			// decoded text, labelled as UTF-8 JSON whatever the original type was.
			if (originalResponse.code() != 301
					&& contentEncode != null
					&& contentEncode.equalsIgnoreCase("gzip")) {
		        String content = byteStream2UTF8String(originalResponse.body().byteStream());
		        MediaType contentType = MediaType.parse("application/json; charset=utf-8");
		        okhttp3.ResponseBody responseBody = okhttp3.ResponseBody.create(contentType, content);
		        // The original body is already fully read at this point, so closing it frees the
		        // connection before the new response is returned.
		        originalResponse.body().close();
			    return originalResponse.newBuilder().body(responseBody).build();
			} else {
				return originalResponse;
			}
		}
		/**
		 * Returns null for a null stream. If an IOException occurs partway, it returns the text
		 * decoded up to that point instead of failing.
		 */
		private static String byteStream2UTF8String(InputStream inputStream) {
			if (inputStream == null) {
				return null;
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				GZIPInputStream gis = new GZIPInputStream(inputStream);
				byte[] b = new byte[256];
				int n;
				// read returns -1 at end of stream, which ends the loop. Each chunk holds at most
				// 256 bytes.
				while ((n = gis.read(b)) >= 0) {
					bos.write(b, 0, n);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			String content = new String(bos.toByteArray(), Charset.forName("UTF-8"));
			CLog.i(TAG, "response: " + content);
			return content;
		}
	}
    
    /**
     * params must already be a query string such as "action=x". gid, udid and lg are appended
     * after it with "&", and the result is passed to CodeUtil.getSigatureUrl together with the
     * protocol, host and service path.
     */
    protected Request getUrlRequest(String params) {
    	String domain = AppConfiguration.get().getProtocol() + getServerSite()
                + SERVICE_API;
    	Request.Builder builder = new Request.Builder()
				.addHeader("User-Agent", "Mozilla/5.0(Linux;U;Android 2.2.1;en-us;Nexus One Build.FRG83) AppleWebKit/553.1(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1")
				.addHeader("accept-language", SystemUtil.getLanguage(mContext))
				.addHeader("accept-encoding", "gzip");
    	StringBuilder sb = new StringBuilder(params);
    	sb.append("&gid=").append(AppConfiguration.get().GID);
    	sb.append("&udid=").append(AppConfiguration.get().UDID);
    	sb.append("&lg=").append(SystemUtil.getLanguage(mContext));
    	String url = CodeUtil.getSigatureUrl(domain, sb.toString());
    	CLog.i(TAG, "request: " + url);
        builder.url(url);
        return builder.build();
    }
    
    /**
     * The overloads differ only in host (the API domain or the CDN domain), in which identifier
     * pair parseUrl uses, and in whether a no-cache header is added.
     */
    protected Request getNormalRequest(int method, List<NameValue> parameters) {
    	return getRequest(getServerSite(), method, API_NORMAL, parameters);
    }
    
    protected Request getCDNRequest(int method, List<NameValue> parameters) {
    	return getRequest(getCDNServer(), method, API_CDN, parameters);
    }
    
    protected Request getNormalRequest(int method, boolean noCache, List<NameValue> parameters) {
    	return getRequest(getServerSite(), method, API_NORMAL, noCache, parameters);
    }
    
    protected Request getCDNRequest(int method, boolean noCache, List<NameValue> parameters) {
    	return getRequest(getCDNServer(), method, API_CDN, noCache, parameters);
    }
    
    protected Request getRequest(String server, int method, int api, List<NameValue> parameters) {
    	return getRequest(server, method, api, false, parameters);
    }
    
    protected Request getRequest(String server, int method, int api, boolean noCache, List<NameValue> parameters) {
    	String domain = AppConfiguration.get().getProtocol() + server + SERVICE_API;
    	String url;
    	Request.Builder builder = new Request.Builder()
				.addHeader("User-Agent", "Mozilla/5.0(Linux;U;Android 2.2.1;en-us;Nexus One Build.FRG83) AppleWebKit/553.1(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1")
				.addHeader("accept-language", SystemUtil.getLanguage(mContext))
				.addHeader("accept-encoding", "gzip");
    	// Asks caches along the way to revalidate instead of serving a stored copy.
    	if (noCache)
            builder.addHeader("Cache-Control", "no-cache,max-age=0");
    	// For GET, all parameters go into the signed query string.
    	if (method == METHOD_GET) {
            url = parseUrl(api, domain, parameters);
            CLog.i(TAG, "request: " + url);
        } else {
        	// For POST, only udid, gid and lg go into the signed URL, and the parameters go into
        	// the form body. parameters must be non-null here because the loop walks it.
        	url = parseUrl(api, domain, null);
        	CLog.i(TAG, "request: " + url);
        	CLog.i(TAG, "parameters: " + gson.toJson(parameters));
        	// The form always starts with the fixed pair added here, followed by every parameter
        	// whose value is non-null, converted with toString.
        	FormBody.Builder pb = new FormBody.Builder().add("name", "value");
    		for (NameValue param : parameters) {
    			if (param.value != null)
    				pb.add(param.name, param.value.toString());
    		}
        	builder.post(pb.build());
        }
        builder.url(url);
        return builder.build();
    }
    
    /**
     * Protected so that subclasses can point requests at another host.
     */
    protected String getServerSite(){
    	return AppConfiguration.get().getApiDomain();
    }
    
	protected String getCDNServer(){
		return AppConfiguration.get().getApiDomainCDN();
	}

	/**
	 * 对请求进行签名
	 */
	private String parseUrl(int api, String baseUrl, List<NameValue> parameters) {
		// Builds "udid=…&gid=…&lg=…" and then appends each parameter. When api is not API_NORMAL,
		// the CDN udid and gid are used. The gid pair is added only when the normal GID is
		// non-null, even on the CDN path.
		StringBuilder condition = new StringBuilder();
		condition.append("udid=").append(api == API_NORMAL ? AppConfiguration.get().UDID : AppConfiguration.get().getCdnUdid());
		if (AppConfiguration.get().GID != null)
			condition.append("&gid=").append(api == API_NORMAL ? AppConfiguration.get().GID : AppConfiguration.get().getCdnGid());
		condition.append("&lg=").append(SystemUtil.getLanguage(mContext));

		// Example: [(action,"getChatList"),(id,5),(room,null)] adds "&action=getChatList&id=5".
		// Null values are dropped and the rest are URL-encoded as UTF-8, so "a b" becomes "a+b".
		if (parameters != null && parameters.size() > 0) {
			try {
				for (NameValue param : parameters) {
					if (param.value == null)
						continue;
					condition.append("&").append(param.name).append("=")
							.append(URLEncoder.encode(param.value.toString(), "UTF-8"));
				}
			} catch (Exception e) {
				// If encoding throws, null is returned, and the caller then uses that null as the
				// request URL.
				return null;
			}
		}
		return CodeUtil.getSigatureUrl(baseUrl, condition.toString());
	}

	/**
	 * The key is built only from the caller's parameters, so udid, gid and language do not affect
	 * it. Two calls with the same non-null name/value pairs in the same order map to the same
	 * cache entry.
	 */
	public String getCacheKey(List<NameValue> parameters) {
		StringBuffer key = new StringBuffer();

		if (parameters != null && parameters.size() > 0) {
			try {
				for (NameValue param : parameters) {
					if (param.value == null)
						continue;
					key.append("&").append(param.name).append("=")
							.append(URLEncoder.encode(param.value.toString(), "UTF-8"));
				}
				// Example: [(action,"iCMD"),(id,7),(geocode,null)] gives "&action=iCMD&id=7". The
				// key starts with "&", and null values leave no trace.
				return key.toString();
			} catch (Exception e) {
				return null;
			}
		} else {
			// A null or empty list gives the empty key, which all such calls share.
			return "";
		}
	}
}
