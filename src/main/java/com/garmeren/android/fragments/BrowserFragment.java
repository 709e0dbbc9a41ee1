/*
 * Fragment that shows one page in a WebView it builds itself. newInstance stores the URL in the
 * arguments, onCreateView creates and loads a new WebView each time, and onDestroyView destroys
 * it.
 */
package com.garmeren.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows one web page; links open inside the same view.
 */
public class BrowserFragment extends Fragment {
    private WebView webView;

    public static BrowserFragment newInstance(String url) {
        BrowserFragment fragment = new BrowserFragment();
        Bundle args = new Bundle();
        // Kept in the arguments, which the framework restores when it re-creates the fragment,
        // unlike a constructor field.
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(getActivity());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A plain WebViewClient makes links load in this WebView instead of being handed off to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        // The arguments are read unchecked, so the fragment must be made through newInstance.
        webView.loadUrl(getArguments().getString("url"));
        return webView;
    }

    /**
     * Goes one page back in the view's history; false when there is none.
     */
    public boolean goBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyView() {
        if (webView != null)
            webView.destroy();
        super.onDestroyView();
    }
}
