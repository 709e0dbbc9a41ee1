/*
 * Drives the bottom action bar of an event's timeline screen: up to four buttons and an overview
 * button, all configured from the event's transfer info. The screen switches between an optional
 * web view and an optional list. A click dispatches on the action string stored as the button's
 * tag: a CCDN action binds CCDNService and opens or closes it behind a progress dialog, an http
 * action loads the page into the web view, and other actions go to ActivityHelper. setEvent must
 * run before any button click, since onClick reads mEvent. The hosting screen forwards its
 * lifecycle and activity results through the matching methods. The CCDN on/off state lives in
 * AppConfiguration.ccdnStat.
 */
package com.garmeren.android.fragments.helper;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.ccdn.CCDNService;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.AdvancedWebView;

import java.util.ArrayList;
import java.util.List;

public class TimelineBottomBarHelper implements View.OnClickListener {

    private final static String TAG = "TimelineBottomBar";

    /**
     * Every method has an empty default body, so an implementation overrides only the callbacks it
     * needs.
     */
    public interface OnBottomClickListener {
        default void onLike(boolean isLike) {}
        default void onVerify() {}
        default void onClaim() {}
        default void onClaimed() {}
        default void onPlay() {}
        default void onSold() {}
        default void onBottons(Event event) {}
    }

    public FragmentActivity mActivity;

    private Event mEvent;

    private View contentView;

    private RecyclerView listView;

    private AdvancedWebView webView;

    private OnBottomClickListener mListener;

    private TextView button1, button2, button3, button4;
    private TextView overviewBtn, ccdnBtn;
    private CardView cardView;

    private CCDNService.CCDNBinder mCCDNBinder;
    private ServiceConnection mCCDNConn;
    private ProgressDialog progressDialog;

    /**
     * webView and listView may be null and every use checks them; the views looked up from
     * contentView are used without a null check.
     */
    public TimelineBottomBarHelper(FragmentActivity mActivity, View contentView, RecyclerView listView, AdvancedWebView webView, OnBottomClickListener listener) {
        this.mActivity = mActivity;
        this.contentView = contentView;
        this.listView = listView;
        this.webView = webView;
        this.mListener = listener;
        button1 = contentView.findViewById(R.id.bottom_btn_1);
        button2 = contentView.findViewById(R.id.bottom_btn_2);
        button3 = contentView.findViewById(R.id.bottom_btn_3);
        button4 = contentView.findViewById(R.id.bottom_btn_4);
        overviewBtn = contentView.findViewById(R.id.overview_btn);
        cardView = contentView.findViewById(R.id.card);
        // homeStyle 302 gives the card 20dp rounded corners; any other style paints the whole bar
        // with the accent color instead.
        if (AppConfiguration.get().homeStyle == 302) {
            cardView.setRadius(Util.dip2px(mActivity, 20));
        } else {
            contentView.setBackgroundResource(R.color.colorAccent);
        }
        // Only the overview button gets its listener here; the numbered buttons get theirs in
        // setButton when an event supplies an action.
        overviewBtn.setOnClickListener(this);

        if (webView != null) {
            webView.setListener(mActivity, mWebListener);
            webView.setGeolocationEnabled(false);
            webView.setMixedContentAllowed(true);
            webView.setCookiesEnabled(true);
            webView.setThirdPartyCookiesEnabled(true);

            webView.addHttpHeader("X-Requested-With", "");

            //处理页面链接跳转
            webView.setWebViewClient(new WebViewClient() {

                // Loads every link in the same web view and returns true, so the link is not
                // handed to another app.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);       //传入页面
                    return true;
                }
            });

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                }
            });
        }
    }

    /**
     * Every callback is empty, so page events cause no action in this helper.
     */
    private AdvancedWebView.Listener mWebListener = new AdvancedWebView.Listener() {
        @Override
        public void onPageStarted(String url, Bitmap favicon) {
        }

        @Override
        public void onPageFinished(String url) {
        }

        @Override
        public void onPageError(int errorCode, String description, String failingUrl) {
        }

        @Override
        public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {
        }

        @Override
        public void onExternalPageRequest(String url) {
        }
    };

    public void setEvent(Event event) {
        mEvent = event;
        // A "web" entry shows that URL in place of the list and also stores it on the overview
        // button for later clicks.
        if (mEvent.hasTransferInfo("web")) {
            if (webView != null) {
                webView.setVisibility(View.VISIBLE);
                webView.loadUrl(mEvent.getTransferInfo("web"));
            }
            if (listView != null) {
                listView.setVisibility(View.GONE);
            }
            overviewBtn.setTag(mEvent.getTransferInfo("web"));
        } else {
            if (webView != null) {
                webView.setVisibility(View.GONE);
            }
            if (listView != null) {
                listView.setVisibility(View.VISIBLE);
            }
        }
        // Hidden first and shown again only when some button action contains an http or https
        // scheme.
        overviewBtn.setVisibility(View.GONE);
        String btStr = "";
        btStr += setButton(button1, 1);
        btStr += setButton(button2, 2);
        btStr += setButton(button3, 3);
        btStr += setButton(button4, 4);
        // The whole bar is hidden when none of the four buttons is visible.
        if (button1.getVisibility() != View.VISIBLE && button2.getVisibility() != View.VISIBLE && button3.getVisibility() != View.VISIBLE && button4.getVisibility() != View.VISIBLE) {
            contentView.setVisibility(View.GONE);
        } else {
            contentView.setVisibility(View.VISIBLE);
        }
        if (btStr.contains("http://") || btStr.contains("https://")) {
            overviewBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads "btAct" plus the index; buttons without that key are hidden and contribute nothing to
     * the collected string.
     */
    private String setButton(TextView button, int index) {
        if (mEvent.hasTransferInfo("btAct" + index)) {
            String str = mEvent.getTransferInfo("btAct" + index);
            // Matched exactly here, while onClick only tests the prefix.
            if (str.equals("setCCDN://")) {
                // Kept so the CCDN service listener can relabel this button after the service
                // opens or closes.
                ccdnBtn = button;
                // The label names the action a click will take: ccdnStat 0 shows "On", any other
                // value shows "Off".
                if (AppConfiguration.get().ccdnStat == 0) {
                    button.setText("On");
                } else {
                    button.setText("Off");
                }
            } else if (str.equals("setPRE://")) {
                if (AppConfiguration.get().preStat == 0) {
                    button.setText("On");
                } else {
                    button.setText("Off");
                }
            } else {
                button.setText(mEvent.getTransferInfo("btText" + index));
            }
            // The tag is the action string that onClick dispatches on.
            button.setTag(mEvent.getTransferInfo("btAct" + index));
            button.setOnClickListener(this);
            return mEvent.getTransferInfo("btAct" + index) + "|";
        } else {
            button.setVisibility(View.GONE);
            return "";
        }
    }

    public void onResume() {
        if (webView != null) {
            webView.onResume();
        }
    }

    public void onPause() {
        if (webView != null) {
            webView.onPause();
        }
    }

    public void onDestroy() {
        if (webView != null) {
            webView.onDestroy();
        }
        // Set only after a CCDN click has bound the service, so a screen without such a click has
        // nothing to unbind.
        if (mCCDNConn != null) {
            mActivity.unbindService(mCCDNConn);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (webView != null) {
            webView.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onClick(View v) {
        // The overview tag holds the event's web URL; without one the click brings the list back.
        if (v.getId() == R.id.overview_btn) {
            if (v.getTag() != null) {
                if (webView != null) {
                    webView.setVisibility(View.VISIBLE);
                    webView.loadUrl(v.getTag().toString());
                }
                if (listView != null) {
                    listView.setVisibility(View.GONE);
                }
            } else {
                if (webView != null) {
                    webView.setVisibility(View.GONE);
                }
                if (listView != null) {
                    listView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            String str = v.getTag().toString();
            if (str.startsWith("setCCDN://")) {
                // The first CCDN click binds the service, and open or close happens later in
                // onServiceConnected, chosen by ccdnStat at that moment; later clicks reuse the
                // bound binder directly.
                if (mCCDNBinder == null) {
                    if (AppConfiguration.get().ccdnStat == 0) {
                        showProgress("Starting CCDN Service");
                    } else {
                        showProgress("Stopping CCDN Service");
                    }
                    mCCDNConn = new ServiceConnection() {
                        @Override
                        public void onServiceConnected(ComponentName name, IBinder service) {
                            mCCDNBinder = (CCDNService.CCDNBinder) service;
                            // The listener is attached before open or close so their completion
                            // reaches ccdnServiceListener.
                            mCCDNBinder.setListener(ccdnServiceListener);
                            if (AppConfiguration.get().ccdnStat == 0) {
                                mCCDNBinder.open();
                            } else {
                                mCCDNBinder.close();
                            }
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName name) {
                            CLog.i("CCDNService", "onServiceDisconnected");
                        }
                    };
                    Intent intent = new Intent(mActivity, CCDNService.class);
                    mActivity.bindService(intent, mCCDNConn, Context.BIND_AUTO_CREATE);
                } else {
                    mCCDNBinder.setListener(ccdnServiceListener);
                    if (AppConfiguration.get().ccdnStat == 0) {
                        showProgress("Starting CCDN Service");
                        mCCDNBinder.open();
                    } else {
                        showProgress("Stopping CCDN Service");
                        mCCDNBinder.close();
                    }
                }
            } else if (str.startsWith("http")) {
                if (webView != null) {
                    webView.setVisibility(View.VISIBLE);
                    webView.loadUrl(str);
                }
                if (listView != null) {
                    listView.setVisibility(View.GONE);
                }
            } else {
                // For StartUp 83 this redirect prefix opens the RTC room; every other action
                // string, the second prefix included, goes to executeActionCommand.
                if (mEvent.StartUp == 83 && str.startsWith("redirect://2064974")) {
                    ActivityHelper.goRTCRoom(mActivity, mEvent);
                } else if (mEvent.StartUp == 83 && str.startsWith("redirect://2092619")) {
                    ActivityHelper.executeActionCommand(mActivity, mEvent, str);
                } else {
                    ActivityHelper.executeActionCommand(mActivity, mEvent, str);
                }

            }
        }
    }

    /**
     * Receives the service's results: it hides the progress dialog, persists the new ccdnStat and
     * relabels the remembered CCDN button.
     */
    private CCDNService.ServiceListener ccdnServiceListener = new CCDNService.ServiceListener() {
        @Override
        public void onOpened() {
            hideProgress();
            CLog.i("CCDN", "CCDN start to download video items.");
            Toast.makeText(mActivity, "CCDN start to download video items.", Toast.LENGTH_SHORT).show();
            // Stored as 1 so the next click and the next setButton both treat CCDN as running.
            AppConfiguration.get().ccdnStat = 1;
            AppConfiguration.save();
            ccdnBtn.setText("Off");
            // Downloads start only when the list shows a MainListAdapter; otherwise the service
            // stays open with nothing started.
            if (listView != null && listView.getAdapter() instanceof MainListAdapter) {
                MainListAdapter adapter = (MainListAdapter) listView.getAdapter();
                List<Chat> list = new ArrayList<>();
                // Only Chat entries are passed on, so a list of two Chat entries and one other
                // Entry starts two items.
                for (Entry entry : adapter.shows) {
                    if (entry instanceof Chat) {
                        list.add((Chat) entry);
                    }
                }
                mCCDNBinder.start(mEvent, list);
            }
        }

        @Override
        public void onClosed() {
            CLog.i("CCDN", "CCDN Service closed");
            Toast.makeText(mActivity, "CCDN Service closed", Toast.LENGTH_SHORT).show();
            hideProgress();
            // Stored as 0 so the next click opens the service again and the button reads "On".
            AppConfiguration.get().ccdnStat = 0;
            AppConfiguration.save();
            ccdnBtn.setText("On");
        }

        @Override
        public void onError(String message) {
            // ccdnStat and the button label stay as they were, so the next click repeats the same
            // open or close.
            hideProgress();
            CLog.e("CCDN", "error : " + message);
            Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
        }
    };

    private void showProgress(String msg) {
        // While a dialog is showing, a new message is ignored rather than replacing the current
        // one.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setMessage(msg);
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            // Cleared so the next showProgress builds a fresh dialog.
            progressDialog = null;
        }
    }
}
