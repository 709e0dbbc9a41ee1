/*
 * Shows the hint of an SAT question as HTML in a web view. Each time the host shows the fragment
 * again, upData searches by mTitle, parses the JSON array reply into SatSubject objects, takes the
 * first one as mSubject and loads its hint on the UI thread. Only the title-and-chat factory puts
 * its values in the arguments, and onCreate reads them back, so those values survive the system
 * recreating the fragment. delComment sends a delete request for the comment held in mComment.
 */
package com.garmeren.module.sat;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.widget.AdvancedWebView;
import com.garmeren.android.widget.FontTextView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class QuestionHintFragment extends Fragment {

    private Chat chat;

    private FontTextView textView;
    /**
     * Created in onCreateView, so setData may only run after the view exists.
     */
    private AdvancedWebView WebhintValue;
    private String mTitle;
    private Long mChannelId;
    private Long mChatId;
    private SatSubject mSubject;
    /**
     * Search results are appended and never removed, so get(0) is always the first subject of the
     * first search that returned any.
     */
    private List<SatSubject> satSubjectList = new ArrayList<>();
    private boolean isshow;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_question_hint, container, false);
        initView(rootView);
        return rootView;
    }

    private void initView(View view) {

        textView = (FontTextView) view.findViewById(R.id.fottv_person_chioce);
        WebhintValue = (AdvancedWebView) view.findViewById(R.id.fottv_hint_value);

        WebhintValue.setGeolocationEnabled(false);
        WebhintValue.setMixedContentAllowed(true);
        WebhintValue.setCookiesEnabled(true);
        WebhintValue.setThirdPartyCookiesEnabled(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    /**
     * The cast throws ClassCastException for an Entry that is not a Chat. The bundle is empty, so
     * chat is kept only in the field.
     */
    public static QuestionHintFragment newInstance(Entry chat) {
        QuestionHintFragment fragment = new QuestionHintFragment();

        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        fragment.chat = (Chat) chat;
        return fragment;
    }

    /**
     * The subject is stored but not shown. The hint appears only once setData runs.
     */
    public static QuestionHintFragment newInstance(SatSubject subject){
        QuestionHintFragment fragment = new QuestionHintFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        fragment.mSubject = subject;
        return fragment;
    }

    public static QuestionHintFragment newInstance() {
        QuestionHintFragment fragment = new QuestionHintFragment();

        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * This is the only factory that sets mTitle, which upData needs for its search. The values are
     * also put in an arguments bundle (the chat as JSON), so they are restored if the system
     * recreates the fragment.
     */
    public static QuestionHintFragment newInstance(String title, Chat chat) {
        QuestionHintFragment fragment = new QuestionHintFragment();
        fragment.mTitle = title;
        fragment.chat = chat;
        fragment.mChannelId = chat.FollowingID;
        fragment.mChatId = chat.ID;
        Bundle args = new Bundle();
        args.putString("mTitle", title);
        args.putString("chat", new Gson().toJson(chat));
        args.putSerializable("mChannelId", chat.FollowingID);
        args.putSerializable("mChatId", chat.ID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mTitle = args.getString("mTitle");
            if (chat == null)
                chat = new Gson().fromJson(args.getString("chat"), Chat.class);
            mChannelId = (Long) args.getSerializable("mChannelId");
            mChatId = (Long) args.getSerializable("mChatId");
        }
    }

    /**
     * Loads the hint of mSubject, not that of the argument. upData passes mSubject, so the two
     * match there.
     */
    public void setData(SatSubject subject) {
        WebhintValue.loadHtml(mSubject.answer.hint);

    }

    @Override
    public void onResume() {
        super.onResume();
        WebhintValue.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        WebhintValue.onPause();
    }

    @Override
    public void onDestroy() {
        WebhintValue.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        WebhintValue.onActivityResult(requestCode, resultCode, intent);
    }


    /**
     * A fragment manager calls this on show and hide, not on the first add. The hint is therefore
     * searched again every time the fragment is shown again.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if(!hidden){
            upData();
        }
    }


    private void upData(){
        // A ret of 1 is treated as success, with data holding a JSON array of subjects. Parsing
        // runs on the callback's thread, and only setData is moved to the UI thread, because it
        // touches the web view.
        CommonProxy.getInstance().searchSat(mTitle, new CommonProxy.OKCallback() {
            @Override
            public void callback(int ret, String data) {
                if (ret == 1 && getActivity() != null) {
                    try {
                        JSONArray satJSONArray = new JSONArray(data);
                        Gson chatGson = new Gson();
                        for (int i = 0; i < satJSONArray.length(); ++i) {

                            SatSubject satSubject = chatGson.fromJson(satJSONArray.getString(i), SatSubject.class);
                            satSubjectList.add(satSubject);

                        }
                        // If no search has ever returned a subject, nothing is loaded and the web
                        // view keeps its content.
                        if (satSubjectList.size() > 0) {
                                mSubject = satSubjectList.get(0);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setData(mSubject);

                                }
                            });

                        }
                    } catch (JSONException e) {

                        // On malformed JSON the error is only printed. Subjects parsed before the
                        // bad element stay in satSubjectList.
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    /**
     * delComment reads FollowingID and ID from this field, so it must be set before delComment is
     * called.
     */
    Comment mComment;
    public void delComment() {
        CommentProxy.getInstance().deleteComment(mComment.FollowingID, mComment.ID, new BaseCallback() {
            @Override
            public void callback() {
                // Success is only logged, and a failed delete produces no output.
                if (ret == 1 && getActivity() != null) {
                    Log.d("del", "-=-ok=-");


                }
            }
        });
    }
}
