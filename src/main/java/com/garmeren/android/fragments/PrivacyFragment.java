/*
 * Shows a terms or policy page in an AdvancedWebView and records whether the user agreed. The tag
 * picks which AppConfiguration flag the agree and disagree buttons set, and both buttons then go
 * back. That button bar appears only when agreeEnabled is 1. Special URLs or a page error also
 * close the screen, and downloads are handed to another app.
 */
package com.garmeren.android.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.widget.AdvancedWebView;

public class PrivacyFragment extends Fragment implements AdvancedWebView.Listener {
    public static final String TAG = "PrivacyFragment";
    private AdvancedWebView mWebView;
    /**
     * Set only by newInstance and never stored in the arguments, so after recreation it is null
     * and nothing is loaded.
     */
    private String url;
    private FragmentActivity activity;
    private String tag;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pricacy, container, false);
        activity = getActivity();
        // Restores the tag from the arguments when the fragment was recreated without the field.
        if (tag == null && getArguments() != null) tag = getArguments().getString("tag");
        mWebView = (AdvancedWebView) view.findViewById(R.id.webContainer);
        RelativeLayout rl_bottom_button = view.findViewById(R.id.rl_bottom_button);
        if (AppConfiguration.get().agreeEnabled == 1) {
            rl_bottom_button.setVisibility(View.VISIBLE);
        } else {
            rl_bottom_button.setVisibility(View.GONE);
        }
        TextView tv_disagree = view.findViewById(R.id.tv_disagree);
        TextView tv_agree = view.findViewById(R.id.tv_agree);
        tv_disagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tag other than "terms" or "policy" sets no flag and only goes back.
                if (tag.equals("terms")) {
                    AppConfiguration.get().termsFlag = false;
                } else if (tag.equals("policy")) {
                    AppConfiguration.get().policyFlag = false;
                }
                activity.onBackPressed();
            }
        });
        tv_agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tag.equals("terms")) {
                    AppConfiguration.get().termsFlag = true;
                } else if (tag.equals("policy")) {
                    AppConfiguration.get().policyFlag = true;
                }
                activity.onBackPressed();
            }
        });
        mWebView.setListener(this, this);
        mWebView.setGeolocationEnabled(false);
        mWebView.setMixedContentAllowed(true);
        mWebView.setCookiesEnabled(true);
        mWebView.setThirdPartyCookiesEnabled(true);
        mWebView.addHttpHeader("X-Requested-With", "");
        if (url != null && !url.startsWith("http"))
            url = "http://" + url;
        loadUrl(url);

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebView.onPause();
    }

    @Override
    public void onDestroy() {
        mWebView.onDestroy();
        super.onDestroy();
    }

    /**
     * Installs the page clients before loading, so the URL rules below already apply to the first
     * page.
     */
    private void loadUrl(String url) {
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                CLog.i(TAG, "Open : " + url);
                //special URLs from the page close this screen
                if (url.contains("app://www.vendor.example")) {
                    activity.onBackPressed();
                } else if (url.contains("retcybeye=1")) {
                    activity.onBackPressed();
                    return true;
                }
                view.loadUrl(url);
                return true;
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String docTitle) {
                super.onReceivedTitle(view, docTitle);
            }
        });

        mWebView.loadUrl(url);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Forwards activity results to the web view, which must see them to finish requests it
        // started.
        mWebView.onActivityResult(requestCode, resultCode, intent);
    }


    /**
     * The tag is kept both in a field and in the arguments, but the URL only in a field.
     */
    public static PrivacyFragment newInstance(String url, String tag) {
        PrivacyFragment webViewFragment = new PrivacyFragment();
        Bundle args = new Bundle();
        args.putString("tag", tag);
        webViewFragment.setArguments(args);
        webViewFragment.url = url;
        webViewFragment.tag = tag;
        return webViewFragment;
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {

    }

    @Override
    public void onPageFinished(String url) {

    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
        // Any page error closes the screen instead of showing an error page.
        activity.onBackPressed();
    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition,
                                    String userAgent) {
        // Opens the download URL with an ACTION_VIEW intent so another app handles the file.
        Uri uri = Uri.parse(url);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }


    @Override
    public void onExternalPageRequest(String url) {

    }
}
