/*
 * Hosts one SAT practice question: it gets the question's page URL from the chat, fetches and
 * renders the question HTML, and attaches the matching answer fragment as a child. onCreateView
 * sets up the content web view and opens a child transaction. onViewCreated asks ChatProxy for the
 * chat, and when PageUrl is non-empty, updata downloads the question JSON and passes it to
 * showSubject on the UI thread. showSubject loads the joined question parts, adds either the
 * numeric-input or the choice fragment to frame_layout, commits the earlier transaction and calls
 * setVisiable on the hosting PracticeActivity.
 */
package com.garmeren.module.sat.test;

import android.os.Bundle;
import android.support.annotation.Nullable;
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

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.widget.AdvancedWebView;
import com.garmeren.android.widget.FontTextView;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;

public class PracticeSubjectFragment extends Fragment {

    private static final String SECTION_WRITING_AND_LANGUAGE = "Writing and Language";
    private static final String SECTION_READING = "Reading";
    private static final String SECTION_MATH = "Math";

    private static final String TAG = "PracticeSubjectFragment";

    private Long mChannelId;
    private Long mChatId;
    private String mTitle;
    private Fragment currectFragment;
    private FontTextView questionTitle;
    private AdvancedWebView contentWebView;
    private FragmentManager fm;
    /**
     * Opened in initFragment and committed in showSubject, so only one child can be added per
     * created view; committing the same transaction a second time throws IllegalStateException.
     */
    FragmentTransaction ft;
    private PracticeQuestionInputAnswerFragment practiceQuestionInputAnswerFragment;
    private PracticeQuestionAnsewrsFragment questionAnsewrsFragment;

    /**
     * Compared with answer.stype ignoring case to pick the numeric-input child; any other stype
     * gets the choice fragment.
     */
    public static final String INPUT_STYPE = "Numeric Input";

    Gson mGson;
    View rootView;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_item_question2, container, false);
        contentWebView = (AdvancedWebView)rootView.findViewById(R.id.content_web_view);
        contentWebView.setGeolocationEnabled(false);
        contentWebView.setMixedContentAllowed(true);
        contentWebView.setCookiesEnabled(true);
        contentWebView.setThirdPartyCookiesEnabled(true);
        contentWebView.addHttpHeader("X-Requested-With", "");

        // Every resource the page loads is logged under TAG.
        contentWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onLoadResource(WebView view, String url) {
                CLog.e(TAG,url);
            }
        });

        contentWebView.setWebChromeClient(new WebChromeClient(){
        });

        mGson = new Gson();

        initFragment();

        return rootView;
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Runs after onCreateView, so the web view and transaction exist before the chat arrives.
        // A detached fragment or an empty PageUrl leaves the question blank.
        ChatProxy.getInstance().getChat(mChatId, true, new ChatCallback() {
            @Override
            public void callback(Chat bean) {
                if(ret==1&&getActivity()!=null) {
                    if(!TextUtils.isEmpty(bean.PageUrl)){
                        updata(bean.PageUrl);
                    }
                }
            }
        });
    }

    private void initFragment() {
        fm = getChildFragmentManager();
        ft = fm.beginTransaction();
    }

    /**
     * channelId later becomes the child fragment's event id in showSubject.
     */
    public static PracticeSubjectFragment newInstance(Long channelId, Long chatID, String title, int index) {

        PracticeSubjectFragment fragment = new PracticeSubjectFragment();
        fragment.mChannelId = channelId;
        fragment.mTitle = title;
        if (chatID != null) {
            fragment.mChatId = chatID;
        }
        Bundle args = new Bundle();
        args.putSerializable("mChannelId", channelId);
        args.putString("mTitle", title);
        args.putSerializable("mChatId", chatID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mChannelId = (Long) args.getSerializable("mChannelId");
            mChatId = (Long) args.getSerializable("mChatId");
            mTitle = args.getString("mTitle");
        }
    }

    /**
     * The response must be a JSON array whose first element is the question; getString(0) yields
     * that element as text for Gson to parse. A JSONException is only printed, and nothing is
     * shown. showSubject is posted with runOnUiThread because it touches views and the fragment
     * transaction.
     */
    void updata(String url){
        CommonProxy.getInstance().call(url, new CommonProxy.OKCallback() {

            PracticeTest practiceTest;

            @Override
            public void callback(int ret, String msg) {
                if(ret==1&&getActivity()!=null) {
                    try {
                        JSONArray jsonArray = new JSONArray(msg);
                        String jsonObject = jsonArray.getString(0);
                        practiceTest = mGson.fromJson(jsonObject, PracticeTest.class);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                 showSubject(practiceTest);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Builds one HTML string in a fixed order, skipping null or empty parts: the prompt (Math
     * only), the body, the passage attribution, then the passage body. Example: a Reading item
     * with body B and a passage with attribution A and body P loads B+A+P, and a Math item with
     * prompt Q and body B loads Q+B.
     */
    private void showSubject(PracticeTest practiceTest) {
        String title = "";
        if(SECTION_MATH.equalsIgnoreCase(practiceTest.section)){
            if(practiceTest.prompt==null||TextUtils.isEmpty(practiceTest.prompt)){
            } else {
                title +=practiceTest.prompt;
            }
        }

        if(practiceTest.body==null||TextUtils.isEmpty(practiceTest.body)){
        } else {
            title +=practiceTest.body;
        }

        if(practiceTest.passage!=null&&practiceTest.passage.attribution!=null&&!TextUtils.isEmpty(practiceTest.passage.attribution)){
           title +=practiceTest.passage.attribution;
        }

        if(practiceTest.passage!=null&&practiceTest.passage.body!=null&&!TextUtils.isEmpty(practiceTest.passage.body)){
           title +=practiceTest.passage.body;
        }
        contentWebView.loadHtml(title);
        // answer must be non-null here. mChannelId is passed on as the child's event id, together
        // with the chat id and title.
        if(INPUT_STYPE.equalsIgnoreCase(practiceTest.answer.stype)) {
            practiceQuestionInputAnswerFragment = practiceQuestionInputAnswerFragment.newInstance(mChannelId, mChatId, practiceTest, mTitle);
            ft.add(R.id.frame_layout, practiceQuestionInputAnswerFragment);
        } else {
            questionAnsewrsFragment = PracticeQuestionAnsewrsFragment.newInstance(mChannelId, mChatId, practiceTest, mTitle);
            ft.add(R.id.frame_layout, questionAnsewrsFragment);
        }
        // After the commit the host is cast to PracticeActivity, so this fragment must be hosted
        // by that activity.
        ft.commit();
        ((PracticeActivity)getActivity()).setVisiable();
    }

    /**
     * Returns null until showSubject has created a choice child.
     */
    public PracticeQuestionAnsewrsFragment getFragment1(){
        return questionAnsewrsFragment;
    }
    /**
     * Returns null until showSubject has created a numeric-input child.
     */
    public PracticeQuestionInputAnswerFragment getFragment2(){
        return practiceQuestionInputAnswerFragment;
    }
    /**
     * GONE hides the question HTML and also removes its space from the layout.
     */
    public void setVisiableWebView(boolean visiable) {
        if(visiable){
            contentWebView.setVisibility(View.VISIBLE);
        } else {
            contentWebView.setVisibility(View.GONE);
        }
    }
}
