/*
 * Shows a numeric-input SAT practice question, grades the typed answer and reports the attempt to
 * the server. newInstance stores the event id, chat id, title and question both in fields and as
 * Bundle arguments, and onCreate restores them after recreation. onCreateView binds the views, and
 * setData shows or hides the prompt web view. The host calls setButtonSubmit once the view exists:
 * it reads the edit text, reveals the correct value and rationale, colours the result and posts a
 * comment through CommentProxy, whose callback reports CODE_OK only for a correct answer.
 */
package com.garmeren.module.sat.test;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.widget.AdvancedWebView;
import com.garmeren.android.widget.FontTextView;
import com.google.gson.Gson;

import java.util.List;

public class PracticeQuestionInputAnswerFragment extends Fragment {

    private static final String Math_with_Calculator ="Math with Calculator" ;
    private AdvancedWebView promptWebView;
    private AdvancedWebView analysisRationale;
    private static final String Math_without_Calculator = "Math without Calculator";
    private static final String SECTION_MATH = "Math";
    private static final String SECTION_READING = "Reading";
    private static final String SECTION_WRITING_AND_LANGUAGE = "Writing and Language";
    private FontTextView answerCorrectValue;
    private FontTextView answerAnalysis;
    private FontTextView rightORwrong;
    private FontTextView personAnswer;
    private EditText mEdit;
    private String answerPerson;
    private onSubmitClick submitClick;
    private RelativeLayout questionOk;
    private LinearLayout questionOption;
    private PracticeTest mSubject;
    private Chat chat;
    private Long mEventID;
    private Long mChatID;
    private String mTitle;
    /**
     * Codes handed to onSubmitClick: setButtonSubmit sends CODE_NULL for an empty entry and
     * CODE_OK after the comment for a correct answer returns.
     */
    public static final int CODE_NULL = 0;
    public static final int CODE_OK = 1;
    public static final int CODE_COMMENT_ERROR=2;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // When newInstance has already set mSubject, the parse is skipped and the object passed in
        // is kept rather than replaced by a Gson copy.
        if (args != null && mSubject == null) {
            mEventID = (Long) args.getSerializable("mEventID");
            mChatID = (Long) args.getSerializable("mChatID");
            mTitle = args.getString("mTitle");
            // newInstance stores the subject as JSON text, so it is parsed back into the same
            // class here.
            mSubject = new Gson().fromJson(args.getString("mSubject"), PracticeTest.class);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_question_answer_input, container, false);
        initView(rootView);
        // mSubject comes from newInstance, or from the arguments in onCreate when the system
        // recreated the fragment.
        setData(mSubject);
        return rootView;
    }

    private void initView(View view){
        mEdit  = (EditText) view.findViewById(R.id.edit_answer);
        rightORwrong = (FontTextView) view.findViewById(R.id.tv_rightorwrong);
        personAnswer = (FontTextView) view.findViewById(R.id.tv_answer_value);
        answerCorrectValue = (FontTextView) view.findViewById(R.id.tv_correct_value);
        answerAnalysis = (FontTextView) view.findViewById(R.id.tv_answer_analysis);
        questionOption = (LinearLayout) view.findViewById(R.id.linear_answer);
        questionOk = (RelativeLayout) view.findViewById(R.id.question_ok);
        promptWebView = (AdvancedWebView) view.findViewById(R.id.prompt_web_view);

        // Both web views get the same settings: no geolocation, mixed HTTP/HTTPS content allowed,
        // first- and third-party cookies on, and an empty X-Requested-With header added to their
        // requests.
        promptWebView.setGeolocationEnabled(false);
        promptWebView.setMixedContentAllowed(true);
        promptWebView.setCookiesEnabled(true);
        promptWebView.setThirdPartyCookiesEnabled(true);
        promptWebView.addHttpHeader("X-Requested-With", "");
        analysisRationale = (AdvancedWebView)view.findViewById(R.id.webview_analysis_rationale);
        analysisRationale.setGeolocationEnabled(false);
        analysisRationale.setMixedContentAllowed(true);
        analysisRationale.setCookiesEnabled(true);
        analysisRationale.setThirdPartyCookiesEnabled(true);
        analysisRationale.addHttpHeader("X-Requested-With", "");
    }

    /**
     * A Math prompt is always hidden here because PracticeSubjectFragment.showSubject already puts
     * it into its own content web view. Other sections show the prompt HTML only when it is
     * non-null. For example, a Reading question with a prompt shows it here, and a Math one does
     * not.
     */
    public void setData(PracticeTest practiceTest ){
        if(SECTION_MATH.equalsIgnoreCase(practiceTest.section)){
            promptWebView.setVisibility(View.GONE);
        } else {
            if(practiceTest.prompt != null ) {
                promptWebView.setVisibility(View.VISIBLE);
                promptWebView.loadHtml(practiceTest.prompt);
            } else {
                promptWebView.setVisibility(View.GONE);
            }
        }
    }

    private void setImgviewtoText(TextView view,int n){
        // setCompoundDrawables draws only within bounds already set on the drawable, so the bounds
        // are set to its minimum size first; the icon then sits to the left of the text.
        Drawable drawable = getActivity().getResources().getDrawable(n);
//根据图片的大小显示
        drawable.setBounds(0,0,
                drawable.getMinimumWidth(),
                drawable.getMinimumHeight());
        view.setCompoundDrawables(drawable,null,null,null);
    }

    /**
     * Must run after onCreateView, since it reads mEdit. An empty entry only reports CODE_NULL and
     * leaves the screen unchanged. Otherwise the answer panel replaces the input area, and the
     * first entry of answer.values supplies both the shown correct value and its rationale, so
     * that list must be non-empty.
     */
    public void setButtonSubmit(onSubmitClick click){
        answerPerson = mEdit.getText().toString();
        submitClick = click;
        if(TextUtils.isEmpty(answerPerson)){
            click.onSubmitClick(CODE_NULL);
        } else {
            int ret ;
            questionOk.setVisibility(View.VISIBLE);
            questionOption.setVisibility(View.GONE);
            answerCorrectValue.setVisibility(View.VISIBLE);
            answerCorrectValue.setText(String.valueOf(mSubject.answer.values.get(0).getValue()));
            analysisRationale.setVisibility(View.VISIBLE);
            analysisRationale.loadHtml(mSubject.answer.values.get(0).getRationale());
            personAnswer.setText(answerPerson);

            // Typed text that is not a number, for example "3/4", is graded Incorrect, and the
            // comparison is exact double equality, so "0.50" matches 0.5 but a rounded decimal
            // that differs in the last digit does not.
            double typed;
            try {
                // Double.valueOf trims surrounding whitespace, so " 12 " parses as 12.0 and
                // matches an answer of 12. A failed parse gives NaN, which equals no value and so
                // takes the Incorrect branch.
                typed = Double.valueOf(answerPerson).doubleValue();
            } catch (NumberFormatException e) {
                typed = Double.NaN;
            }
            if(typed==mSubject.answer.values.get(0).getValue()){
                ret = 1;
                personAnswer.setTextColor(getResources().getColor(R.color.view_question_answer_right_value));
                rightORwrong.setText("Correct");
                rightORwrong.setTextColor(getResources().getColor(R.color.view_question_answer_right_value));
                setImgviewtoText(rightORwrong,R.mipmap.question_right);
            } else {
                ret = 0;
                personAnswer.setTextColor(getResources().getColor(R.color.view_question_answer_wrong_value));
                rightORwrong.setText("Incorrect");
                rightORwrong.setTextColor(getResources().getColor(R.color.view_question_answer_wrong_value));
                setImgviewtoText(rightORwrong,R.mipmap.question_wrong);
            }
            // photoid encodes the section: Writing and Language 0, Reading 1, Math with Calculator
            // 2, any other Math sub-section 3, and an unknown section falls back to 0. Example:
            // section "math" with sub_section "Math without Calculator" gives 3, because both
            // tests ignore case.
            int photo;
            if(SECTION_WRITING_AND_LANGUAGE.equalsIgnoreCase(mSubject.section)){
                photo = 0;
            } else if(SECTION_READING.equalsIgnoreCase(mSubject.section)){
                photo = 1;
            } else if(SECTION_MATH.equalsIgnoreCase(mSubject.section)){
                if(Math_with_Calculator.equalsIgnoreCase(mSubject.sub_section)) {
                    photo = 2;
                } else{
                    photo = 3;
                }
            } else {
                photo = 0;
            }
            // The request reuses generic comment fields: referenceid carries the grade (1 or 0),
            // photoid the section code, message the title and pageurl the raw typed text.
            List<NameValue> rq = NameValue.list();
            rq.add(new NameValue("referenceid", ret));
            rq.add(new NameValue("photoid", photo));
            rq.add(new NameValue("message", mTitle));
            rq.add(new NameValue("pageurl", answerPerson));
            CommentProxy.getInstance().sendComment(mEventID, mChatID, 6, 76, rq, new CommentCallback() {
                @Override
                public void callback(Comment bean) {
                    // The returned Comment is not examined. The listener hears back only when the
                    // answer was correct and the fragment is still attached, and the call is
                    // posted to the UI thread whatever thread delivered the callback. An incorrect
                    // answer produces no code at all.
                    if(ret==1&&getActivity()!=null){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("Tag","CHAT_OK");
                                click.onSubmitClick(CODE_OK);
                            }
                        });
                    }
                }
            });
        }
    }


    /**
     * Each lifecycle step is passed to both web views, so they resume, pause and are destroyed
     * together with the fragment.
     */
    @Override
    public void onResume() {
        super.onResume();
        promptWebView.onResume();
        analysisRationale.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        promptWebView.onPause();
        analysisRationale.onPause();
    }

    @Override
    public void onDestroy() {
        promptWebView.onDestroy();
        analysisRationale.onDestroy();
        super.onDestroy();

    }
    /**
     * Every activity result that reaches this fragment is handed to both web views as well.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        promptWebView.onActivityResult(requestCode, resultCode, intent);
        analysisRationale.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Fields are assigned directly and also put in the Bundle (the subject as JSON), so a fragment
     * recreated from saved state gets them back in onCreate.
     */
    public static PracticeQuestionInputAnswerFragment newInstance(Long eventId, Long chatId, PracticeTest practiceTest, String title) {

        Bundle args = new Bundle();  // 在新建一个实例的时候可以在这个Bundle中带一些初始化参数
        args.putSerializable("mEventID", eventId);
        args.putSerializable("mChatID", chatId);
        args.putString("mTitle", title);
        args.putString("mSubject", new Gson().toJson(practiceTest));
        PracticeQuestionInputAnswerFragment fragment = new PracticeQuestionInputAnswerFragment();
        fragment.setArguments(args);
        fragment.mEventID = eventId;
        fragment.mTitle = title;
        // A null chatId leaves mChatID null, the same value onCreate would restore from the
        // Bundle.
        if (chatId != null) {
            fragment.mChatID = chatId;
        }
        fragment.mSubject = practiceTest;
        return fragment;
    }

    /**
     * Listener given to setButtonSubmit. It receives CODE_NULL for an empty entry or CODE_OK after
     * a correct one.
     */
    public interface onSubmitClick{
        void onSubmitClick(int code);
    }

}
