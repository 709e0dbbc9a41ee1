/*
 * A WebView that installs its own WebViewClient, WebChromeClient and DownloadListener once, in
 * init. These forward their events both to a Listener and to any client the caller sets.
 * setWebViewClient and setWebChromeClient only store the caller's client, so the forwarding
 * wrappers are never replaced. Headers added with addHttpHeader are sent on every loadUrl. For
 * file inputs, the page's callback is kept in mFileUploadCallback while a system picker runs, and
 * the host must pass its onActivityResult here so the chosen files reach the page.
 */
package com.garmeren.android.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.URLUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Web view that reports page events to a {@link Listener}, sends extra headers with every URL it
 * loads and lets pages pick files through the host activity or fragment.
 */
public class AdvancedWebView extends WebView {

    public interface Listener {
        void onPageStarted(String url, Bitmap favicon);

        void onPageFinished(String url);

        void onPageError(int errorCode, String description, String failingUrl);

        void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent);

        void onExternalPageRequest(String url);
    }

    /**
     * Matched in onActivityResult to tell this view's picker result apart from the host's other
     * results.
     */
    private static final int REQUEST_CODE_FILE_PICKER = 51426;

    private Activity mActivity;
    private Fragment mFragment;
    private Listener mListener;
    private WebViewClient mCustomWebViewClient;
    private WebChromeClient mCustomWebChromeClient;
    /**
     * The page's pending file request. At most one is kept, and a request that is replaced or
     * completed is answered and cleared.
     */
    private ValueCallback<Uri[]> mFileUploadCallback;
    private final Map<String, String> mHttpHeaders = new HashMap<>();

    public AdvancedWebView(Context context) {
        super(context);
        init();
    }

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AdvancedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Clears any fragment, so the picker is started through the activity.
     */
    public void setListener(Activity activity, Listener listener) {
        mActivity = activity;
        mFragment = null;
        mListener = listener;
    }

    public void setListener(Fragment fragment, Listener listener) {
        mFragment = fragment;
        // The activity is read from the fragment at this moment. The picker itself is started
        // through the fragment, which then receives the result.
        mActivity = fragment.getActivity();
        mListener = listener;
    }

    public void setGeolocationEnabled(boolean enabled) {
        getSettings().setGeolocationEnabled(enabled);
    }

    public void setMixedContentAllowed(boolean allowed) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Below Lollipop this does nothing, because the mixed-content mode setting does not
            // exist there.
            getSettings().setMixedContentMode(allowed ? WebSettings.MIXED_CONTENT_ALWAYS_ALLOW : WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
    }

    public void setCookiesEnabled(boolean enabled) {
        // CookieManager is app-wide, so this affects every web view in the process, not only this
        // one.
        CookieManager.getInstance().setAcceptCookie(enabled);
    }

    public void setThirdPartyCookiesEnabled(boolean enabled) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, enabled);
        }
    }

    public void addHttpHeader(String name, String value) {
        // A later call with the same name replaces the earlier value.
        mHttpHeaders.put(name, value);
    }

    public void loadHtml(String html) {
        // Loads the string as a UTF-8 HTML page with no base URL, so relative links in it have
        // nothing to resolve against.
        loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    @Override
    public void loadUrl(String url) {
        if (mHttpHeaders.size() > 0) {
            // Calls the parent's two-argument loadUrl directly, so the merging override below is
            // not involved.
            super.loadUrl(url, mHttpHeaders);
        } else {
            super.loadUrl(url);
        }
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        // Stored headers go in first and the call's headers second, so a name in both takes the
        // call's value. For example, stored {A:1} with {A:2, B:3} sends A=2 and B=3.
        Map<String, String> headers = new HashMap<>(mHttpHeaders);
        if (additionalHttpHeaders != null) {
            headers.putAll(additionalHttpHeaders);
        }
        super.loadUrl(url, headers);
    }

    public void onDestroy() {
        // Detaching first keeps the parent from holding a destroyed view. After destroy, this view
        // must not be used again.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        removeAllViews();
        destroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results with other request codes, or with no pending page request, are left to the host.
        if (requestCode != REQUEST_CODE_FILE_PICKER || mFileUploadCallback == null) {
            return;
        }
        Uri[] result = null;
        // A cancelled or empty pick leaves result null, which tells the page that no file was
        // chosen.
        if (resultCode == Activity.RESULT_OK && intent != null) {
            // Several picked files arrive as ClipData, which takes precedence over the single data
            // URI.
            if (intent.getClipData() != null) {
                result = new Uri[intent.getClipData().getItemCount()];
                for (int i = 0; i < result.length; i++) {
                    result[i] = intent.getClipData().getItemAt(i).getUri();
                }
            } else if (intent.getData() != null) {
                result = new Uri[]{intent.getData()};
            }
        }
        mFileUploadCallback.onReceiveValue(result);
        // Cleared so a repeated result cannot answer the page twice.
        mFileUploadCallback = null;
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        // Stored, not installed; the wrapper from init calls it after notifying the Listener.
        mCustomWebViewClient = client;
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        mCustomWebChromeClient = client;
    }

    private void init() {
        // JavaScript and DOM storage are on for every instance from the start.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);

        super.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each page event goes to the Listener first and then to the caller's client, so
                // both see it in that order.
                if (mListener != null) {
                    mListener.onPageStarted(url, favicon);
                }
                if (mCustomWebViewClient != null) {
                    mCustomWebViewClient.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (mListener != null) {
                    mListener.onPageFinished(url);
                }
                if (mCustomWebViewClient != null) {
                    mCustomWebViewClient.onPageFinished(view, url);
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                if (mCustomWebViewClient != null) {
                    mCustomWebViewClient.onLoadResource(view, url);
                }
            }

            // Forwards the older error callback, which takes an error code, a description and the
            // failing URL.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (mListener != null) {
                    mListener.onPageError(errorCode, description, failingUrl);
                }
                if (mCustomWebViewClient != null) {
                    mCustomWebViewClient.onReceivedError(view, errorCode, description, failingUrl);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // With no caller client, returning false lets the WebView load the link itself.
                if (mCustomWebViewClient != null) {
                    return mCustomWebViewClient.shouldOverrideUrlLoading(view, url);
                }
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Reduces the request-based form to its URL, so caller clients only need the
                // string version.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }
        });

        super.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (mCustomWebChromeClient != null) {
                    mCustomWebChromeClient.onReceivedTitle(view, title);
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (mCustomWebChromeClient != null) {
                    mCustomWebChromeClient.onProgressChanged(view, newProgress);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // The caller's chrome client gets the first chance; returning true from it means
                // it handles the request itself.
                if (mCustomWebChromeClient != null && mCustomWebChromeClient.onShowFileChooser(webView, filePathCallback, fileChooserParams)) {
                    return true;
                }
                // With no host to start a picker from, returning false tells the WebView the
                // chooser was not shown.
                if (mActivity == null && mFragment == null) {
                    return false;
                }
                if (mFileUploadCallback != null) {
                    // An earlier request still waiting is answered with null, so it is settled
                    // before the new one takes its place.
                    mFileUploadCallback.onReceiveValue(null);
                }
                mFileUploadCallback = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // Accepts any openable content of any type; a null chooser title leaves the
                // system's default.
                intent.setType("*/*");
                Intent chooser = Intent.createChooser(intent, null);
                // The fragment is preferred when set, so the result comes to its onActivityResult.
                if (mFragment != null) {
                    mFragment.startActivityForResult(chooser, REQUEST_CODE_FILE_PICKER);
                } else {
                    mActivity.startActivityForResult(chooser, REQUEST_CODE_FILE_PICKER);
                }
                return true;
            }
        });

        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                if (mListener != null) {
                    // The file name is derived from the URL, the Content-Disposition and the MIME
                    // type. Without a Listener, downloads are ignored.
                    mListener.onDownloadRequested(url, URLUtil.guessFileName(url, contentDisposition, mimeType), mimeType, contentLength, contentDisposition, userAgent);
                }
            }
        });
    }
}
