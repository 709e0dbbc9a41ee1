/*
 * Shows one SAT question found by title. Once the view exists, it queries CommonProxy.searchSat
 * with the title, parses the JSON array reply into SatSubject objects and displays the first one.
 * Displaying a question builds an HTML string from its parts and loads it into an AdvancedWebView.
 * It also adds a QuestionAnsewrsFragment2 for that subject as a child fragment in frame_layout,
 * using the transaction begun in onCreateView. Channel id, chat id and title travel in the
 * arguments bundle, so a recreated fragment can run the search again.
 */
package com.garmeren.module.sat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.widget.AdvancedWebView;
import com.garmeren.android.widget.FontTextView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SatSubjectFragment2 extends Fragment {

    private static final String TAG = "SatSubjectFragment2";

    private static final String SECTION_MATH = "Math";
    private static final String SECTION_READING = "Reading";
    private static final String SECTION_WRITING_AND_LANGUAGE = "Writing and Language";

    private Long mChannelId;
    private Long mChatId;

    private AdvancedWebView contentWebView;
    private FontTextView questionTitle;

    private String mTitle;
    private SatSubject mSubject;

    private FragmentManager fm;
    private QuestionAnsewrsFragment2 questionAnsewrsFragment;
    /**
     * Begun in initFragment and committed once in showSubject.
     */
    FragmentTransaction ft;
    /**
     * Collects every subject parsed from the search reply; only the first is displayed.
     */
    private List<SatSubject> satSubjectList = new ArrayList<>();

    private TextView tv_question_Title;

    CommonProxy commonProxy;

    public SatSubjectFragment2() {
    }

    View rootView;

    /**
     * The values are set on the fields directly and also stored in the arguments that onCreate
     * reads back.
     */
    public static SatSubjectFragment2 newInstance(Long channelId, Long chatId, String title, int position) {
        SatSubjectFragment2 satQusetionFragment = new SatSubjectFragment2();
        satQusetionFragment.mChannelId = channelId;
        satQusetionFragment.mTitle = title;
        if(null != chatId){
           satQusetionFragment.mChatId = chatId;
        } 
        Bundle args = new Bundle();
        args.putSerializable("mChannelId", channelId);
        args.putString("mTitle", title);
        args.putSerializable("mChatId", chatId);
        satQusetionFragment.setArguments(args);
        return satQusetionFragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Values from the arguments overwrite those set by newInstance, so both paths give the
            // same state; a null chatId stays null.
            mChannelId = (Long) args.getSerializable("mChannelId");
            mChatId = (Long) args.getSerializable("mChatId");
            mTitle = args.getString("mTitle");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_item_question2, container, false);

        contentWebView = (AdvancedWebView) rootView.findViewById(R.id.content_web_view);
        // The question page may mix HTTP and HTTPS content and use first- and third-party cookies;
        // geolocation is turned off.
        contentWebView.setGeolocationEnabled(false);
        contentWebView.setMixedContentAllowed(true);
        contentWebView.setCookiesEnabled(true);
        contentWebView.setThirdPartyCookiesEnabled(true);
        contentWebView.addHttpHeader("X-Requested-With", "");
        // Logs every resource URL the page loads, at error level under TAG.
        contentWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                CLog.e(TAG, url);
            }
        });
        contentWebView.setWebChromeClient(new WebChromeClient() {
        });
        // The child transaction is begun here but committed only in showSubject, after a question
        // has arrived.
        initFragment();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The reply arrives on a callback thread: parsing happens there, and only showSubject is
        // posted to the UI thread. Nothing is shown when the reply fails, when the array is empty,
        // or when the fragment has left its activity. Malformed JSON has its trace printed and is
        // then dropped.
        CommonProxy.getInstance().searchSat(mTitle,new CommonProxy.OKCallback(){
            @Override
            public void callback(int ret, String response) {
                if (ret == 1) {
                    if (getActivity() == null)
                        return;
                    try {
                        JSONArray jsonArray = new JSONArray(response);
                        com.google.gson.Gson gson = new Gson();
                        // Each array element is taken as a string and parsed separately by Gson,
                        // then appended to satSubjectList.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            SatSubject object = gson.fromJson(jsonArray.getString(i), SatSubject.class);
                            satSubjectList.add(object);
                        }
                        if (satSubjectList.size() > 0) {
                            mSubject = satSubjectList.get(0);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showSubject(mSubject);
                                }
                            });
                        }
                   } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * Concatenates the prompt (only for Math questions), the body, the passage attribution and the
     * passage body, in that order, skipping null or empty parts. For example, a Math subject with
     * prompt "P", body "B" and no passage gives "PB", while a Reading subject with the same fields
     * gives just "B".
     */
    private void showSubject(SatSubject satSubject) {
        String text = "";
        if(SECTION_MATH.equalsIgnoreCase(satSubject.section)) {
            if (null != satSubject.prompt && !TextUtils.isEmpty(satSubject.prompt)) {
                text = text + satSubject.prompt;
            }
        }
        if (null != satSubject.body && !TextUtils.isEmpty(satSubject.body)) {
            text = text + satSubject.body;
        }
        if (null != satSubject.passage
                && null != satSubject.passage.attribution && !TextUtils.isEmpty(satSubject.passage.attribution)) {
            text = text + satSubject.passage.attribution;
        }
        if (null != satSubject.passage
                && null != satSubject.passage.body && !TextUtils.isEmpty(satSubject.passage.body)) {
            text = text + satSubject.passage.body;
        }
        contentWebView.loadHtml(text);
        // The answers fragment receives the same channel id, chat id and title, plus the subject
        // being shown. A FragmentTransaction can be committed only once, so this relies on the one
        // begun in initFragment still being uncommitted.
        questionAnsewrsFragment = QuestionAnsewrsFragment2.newInstance(mChannelId, mChatId,satSubject, mTitle);
        ft.add(R.id.frame_layout, questionAnsewrsFragment);
        // Runs from the search reply, which may arrive after the activity has saved its state.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The web view is paused and resumed together with the fragment.
        contentWebView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        contentWebView.onPause();
    }

    @Override
    public void onDestroy() {
        // The web view is destroyed before super.onDestroy runs.
        contentWebView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so the web view receives the results of activities it started.
        contentWebView.onActivityResult(requestCode, resultCode, data);
    }

    private void initFragment() {
        fm = getChildFragmentManager();
        ft = fm.beginTransaction();
    }

    /**
     * Returns null until showSubject has run.
     */
    public QuestionAnsewrsFragment2 getFragment() {
        return questionAnsewrsFragment;
    }

    /**
     * GONE rather than INVISIBLE, so the hidden web view gives up its layout space.
     */
    public void setVisiableWebView(boolean isShow) {
        if (isShow) {
            contentWebView.setVisibility(View.VISIBLE);
        } else {
            contentWebView.setVisibility(View.GONE);
        }
    }
}
