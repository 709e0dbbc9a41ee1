/*
 * Shows one SAT question: its prompt as HTML (hidden for Math), its four choices as a selectable
 * list, and the rationale for every choice. A factory stores the subject in a field, and
 * onCreateView builds the views and then calls setData, which fills the choice list and the
 * analysis list from choices a to d. Tapping a choice records its lowercase letter in
 * answerPerson. When the host calls setButtonSubmit, the options are swapped for a result panel,
 * the pick is compared with correct_choice, and the outcome plus a section code are sent through
 * CommentProxy. The host is told the result through onSubmitClick.
 */
package com.garmeren.module.sat;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.baseadapter.BaseRcvAdapter;
import com.garmeren.android.fragments.helper.QuestionChoiceAdapter;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.widget.AdvancedWebView;
import com.garmeren.android.widget.FontTextView;

import java.util.ArrayList;
import java.util.List;

public class QuestionAnsewrsFragment2 extends Fragment implements BaseRcvAdapter.OnItemClickListener {
    private static final String TAG = "QuestionAnsewrsFragment2";
    /**
     * Result codes passed to onSubmitClick.onSubmitClick. CODE_NULL means no choice was picked
     * when submit was asked for, and CODE_OK means the comment request succeeded.
     */
    public static final int CODE_NULL = 0;
    public static final int CODE_OK = 1;
    public static final int CODE_COMMENT_ERROR = 2;

    /**
     * These are compared case-insensitively with SatSubject.section, both to decide whether the
     * prompt is shown and to pick the point position sent on submit.
     */
    private static final String SECTION_READING = "Reading";
    private static final String SECTION_WRITING_AND_LANGUAGE = "Writing and Language";
    private static final String SECTION_MATH = "Math";

    /**
     * Only the with-calculator value is tested. Any other sub_section under Math counts as without
     * calculator.
     */
    private static final String Math_with_Calculator = "Math with Calculator";
    private static final String Math_without_Calculator = "Math without Calculator";

    private Chat chat;
    private RecyclerView recyclerView;
    private RecyclerView recycleAnalysis;
    private Button buttonSubmit;
    private FontTextView rightORwrong;
    private FontTextView personAnswer;
    private FontTextView answerCorrectValue;
    private FontTextView answerAnalysis;
    private RelativeLayout questionOk;
    private AdvancedWebView promptWebView;
    private AdvancedWebView advancedWebView;
    /**
     * Each list is shared with the adapter built on it in initView. setData appends to the lists
     * in place and then calls notifyDataSetChanged rather than replacing the lists.
     */
    private List<SatChoiceItem> answerList = new ArrayList<>();
    private List<SatAnalysisBean> analysisBeanList = new ArrayList<>();
    private QuestionChoiceAdapter adapter;
    private QuestionAnalysisAdapter analysisAdapter;
    /**
     * Lowercase letter "a" to "d" of the last tapped choice. It stays null until the first tap,
     * and setButtonSubmit treats null as "nothing chosen".
     */
    private String answerPerson;
    private LinearLayout questionOption;
    private SatSubject mSubject;
    private onSubmitClick todayCallback;
    /**
     * Set only by the four-argument newInstance and passed as the first two arguments of
     * sendComment.
     */
    private Long mEventID;
    private Long mChatID;
    private  String mTitle;
    private String one;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_question_answer, container, false);
        // initView must run first, because setData writes into the web views and adapters it
        // creates. mSubject lives only in a field, so a fragment recreated by the system has it
        // null and setData returns at once.
        initView(rootView);

        setData(mSubject);
        return rootView;
    }

    private void initView(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recy_answers);
        // With nested scrolling off and focus disabled, the list does not scroll itself or grab
        // focus. FullyLinearLayoutManager gives it a height computed from its items.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setFocusable(false);
        recyclerView.setLayoutManager(new FullyLinearLayoutManager(getActivity()));

        recycleAnalysis = (RecyclerView)view.findViewById(R.id.recycle_analysis);
        recycleAnalysis.setNestedScrollingEnabled(false);
        recycleAnalysis.setFocusable(false);
        recycleAnalysis.setLayoutManager(new FullyLinearLayoutManager(getActivity()));

        adapter = new QuestionChoiceAdapter(getActivity(), answerList);
        analysisAdapter = new QuestionAnalysisAdapter(getActivity(), analysisBeanList);

        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        recycleAnalysis.setAdapter(analysisAdapter);

        buttonSubmit = (Button) view.findViewById(R.id.button_submit);
        // Hidden because submitting is driven by the host through setButtonSubmit, not by a button
        // in this layout.
        buttonSubmit.setVisibility(View.GONE);

        rightORwrong = (FontTextView) view.findViewById(R.id.tv_rightorwrong);
        personAnswer = (FontTextView) view.findViewById(R.id.tv_answer_value);
        answerCorrectValue = (FontTextView) view.findViewById(R.id.tv_correct_value);
        answerAnalysis = (FontTextView) view.findViewById(R.id.tv_answer_analysis);
        questionOption = (LinearLayout) view.findViewById(R.id.linear_option);
        questionOk = (RelativeLayout) view.findViewById(R.id.question_ok);
        promptWebView = (AdvancedWebView) view.findViewById(R.id.prompt_web_view);

        promptWebView.setGeolocationEnabled(false);
        promptWebView.setMixedContentAllowed(true);
        promptWebView.setCookiesEnabled(true);
        promptWebView.setThirdPartyCookiesEnabled(true);

        promptWebView.addHttpHeader("X-Requested-With", "");

        advancedWebView = (AdvancedWebView)view.findViewById(R.id.webview_analysis_rationale);
        advancedWebView.setGeolocationEnabled(false);
        advancedWebView.setMixedContentAllowed(true);
        advancedWebView.setCookiesEnabled(true);
        advancedWebView.setThirdPartyCookiesEnabled(true);
        advancedWebView.addHttpHeader("X-Requested-With", "");
        // This client only logs the URL of each resource the rationale page loads.
        advancedWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                CLog.e(TAG, url);
            }
        });

        advancedWebView.setWebChromeClient(new WebChromeClient(){
        });
    }

    // 给TextView前面添加一个图标
    private void setImgviewtoText(TextView tv, int image) {
        // setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are set
        // to its minimum size first. Any earlier left drawable is replaced, and the other three
        // sides are cleared.
        Drawable drawable = getActivity().getResources().getDrawable(image);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                drawable.getMinimumHeight());
        tv.setCompoundDrawables(drawable, null, null, null);

    }

    /**
     * Called by the host on submit, after the view is created and with mSubject set, since it
     * reads mSubject.answer and the result views. With no pick, it reports CODE_NULL and changes
     * no view. Otherwise it shows the result panel, colors the texts and sends the outcome.
     * CODE_OK is reported only from the request callback.
     */
    public void setButtonSubmit(onSubmitClick click){

        this.todayCallback = click;

        if(answerPerson == null){
            click.onSubmitClick(CODE_NULL);
            return;
        }

        questionOk.setVisibility(View.VISIBLE);
        questionOption.setVisibility(View.GONE);

        answerCorrectValue.setText(mSubject.answer.correct_choice);
        personAnswer.setText(answerPerson);

        // Both choices go to the analysis adapter before the refresh, so every row is rebound with
        // the user's wrong pick, if any, highlighted.
        analysisAdapter.setUserChoice(answerPerson);
        analysisAdapter.setCorrectChoice(mSubject.answer.correct_choice);
        analysisAdapter.notifyDataSetChanged();

        int isRight = 0;//0代表错，1代表right

        int pointPosition = 0;
        // Case-insensitive, so a pick of "c" against a correct_choice of "C" gives isRight 1.
        if(answerPerson.equalsIgnoreCase(mSubject.answer.correct_choice)) {
            isRight = 1;
            personAnswer.setTextColor(getResources().getColor(R.color.view_question_answer_right_value));
            rightORwrong.setText("Correct");
            rightORwrong.setTextColor(getResources().getColor(R.color.view_question_answer_right_value));
            setImgviewtoText(rightORwrong, R.mipmap.question_right);

        }else {
            isRight = 0;
            personAnswer.setTextColor(getResources().getColor(R.color.view_question_answer_wrong_value));
            rightORwrong.setText("Incorrect");
            rightORwrong.setTextColor(getResources().getColor(R.color.view_question_answer_wrong_value));
            setImgviewtoText(rightORwrong, R.mipmap.question_wrong);
        }

        // Writing and Language gives 0, Reading gives 1, Math with Calculator gives 2 and any
        // other Math gives 3. A section matching none of these keeps 0, the same code as Writing
        // and Language.
        if (SECTION_WRITING_AND_LANGUAGE.equalsIgnoreCase(mSubject.section)){

            pointPosition =0;

        }else if (SECTION_READING.equalsIgnoreCase(mSubject.section)){

            pointPosition =1;

        }else if (SECTION_MATH.equalsIgnoreCase(mSubject.section)){

            if (Math_with_Calculator.equalsIgnoreCase(mSubject.sub_section)) {
                // 带计算器
                pointPosition = 2;

            }else {
                // 木有计算器
                pointPosition = 3;
            }

        }

    // The outcome travels in these fields. For example, a Math with Calculator question answered
    // "c" when the correct choice is "C" sends referenceid 1, photoid 2, the title as message and
    // "c" as pageurl.
    List<NameValue> values = NameValue.list();
    values.add(new NameValue("referenceid", isRight));
    values.add(new NameValue("photoid", pointPosition));
    values.add(new NameValue("message", mTitle));
    values.add(new NameValue("pageurl", answerPerson));



        // The callback may run off the main thread, so the host is notified through runOnUiThread.
        // The callback is skipped if the fragment is no longer attached, and on any result other
        // than CODE_OK the host hears nothing.
        CommentProxy.getInstance().sendComment(mEventID, mChatID, 6, 75, values, new CommentCallback() {
            @Override
            public void callback(Comment comment) {
                if (ret == CODE_OK && getActivity() != null) {

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Log.d("Tag", "CHAT_OK");

                    click.onSubmitClick(CODE_OK);

                        }
                    });
                }
            }
        });
        }

    /**
     * Only chat is set here, so mSubject stays null and setData returns without filling any list.
     */
    public static QuestionAnsewrsFragment2 newInstance(Chat chat) {
        QuestionAnsewrsFragment2 fragment = new QuestionAnsewrsFragment2();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        fragment.chat = chat;
        return fragment;
    }

    /**
     * The bundle is left empty, so these values live only in fields and are not restored if the
     * system recreates the fragment. mChatID stays null when chatID is null.
     */
    public static QuestionAnsewrsFragment2 newInstance(Long channelID, Long chatID, SatSubject satSubject, String title) {
        QuestionAnsewrsFragment2 fragment = new QuestionAnsewrsFragment2();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        fragment.mEventID = channelID;
        fragment.mTitle = title;
        if(chatID !=null){
            fragment.mChatID = chatID;
        }


        fragment.mSubject = satSubject;
        return fragment;
    }

    /**
     * Section and prompt are read from the argument, but the choices come from mSubject.
     * onCreateView passes mSubject, so there both refer to the same subject.
     */
    public void setData(SatSubject satSubject) {

        if (satSubject == null) {
            return;
        }

        // Reading Writing and Language 时候   显示promptWebView  h和 解析 页面
        // Math 时候  隐藏promptWebView  只显示order 和 解析页面

        if(SECTION_MATH.equalsIgnoreCase(satSubject.section)){

            promptWebView.setVisibility(View.GONE);

        }else{
            if (satSubject.prompt != null){
                promptWebView.setVisibility(View.VISIBLE);
                promptWebView.loadHtml(satSubject.prompt);

            }else{
                promptWebView.setVisibility(View.GONE);
            }
        }

        // Choices are appended in the order a, b, c, d, so a list position maps to a letter:
        // position 0 is A, and onItemClick relies on the same order.
        if(mSubject.answer.choices != null){

            answerList.add(mSubject.answer.choices.a);
            answerList.add(mSubject.answer.choices.b);
            answerList.add(mSubject.answer.choices.c);
            answerList.add(mSubject.answer.choices.d);

            for(int i = 0; i < answerList.size(); i++){

                SatAnalysisBean bean = new SatAnalysisBean();
                bean.setAnalysis(answerList.get(i).rationale);

                // Letters here are uppercase while answerPerson is lowercase, which is why every
                // comparison between them ignores case.
                if(i == 0){
                    bean.setChoice("A");
                }else if(i==1){
                    bean.setChoice("B");
                }else if(i==2){
                    bean.setChoice("C");
                }else if(i==3){
                    bean.setChoice("D");
                }

                // For example, a correct_choice of "b" marks only the bean with letter "B" as
                // correct, and the adapter colors that row as right.
                if(bean.getChoice().equalsIgnoreCase(mSubject.answer.correct_choice)) {
                    bean.setCorrect(true);
                }else{
                    bean.setCorrect(false);
                }
                analysisBeanList.add(bean);

            }

            analysisAdapter.notifyDataSetChanged();

            // The four rationales are joined in A to D order and shown together in the second web
            // view, alongside the per-choice rows.
            String allRationale = mSubject.answer.choices.a.rationale + mSubject.answer.choices.b.rationale+ mSubject.answer.choices.c.rationale+ mSubject.answer.choices.d.rationale;

            advancedWebView.loadHtml(allRationale);

            if (adapter != null) {
            adapter.notifyDataSetChanged();
            }

        }

    }


    @Override
    public void onItemClick(View view, int position) {

        // Every item is cleared before the tapped one is marked, so at most one choice is selected
        // at a time. The position maps to a lowercase letter in the same order that setData filled
        // the list.
        for(SatChoiceItem item:answerList){
            item.setIsselected(false);
        }
        answerList.get(position).setIsselected(true);
        if(position==0){
            answerPerson = "a";
        }else if(position==1){
            answerPerson = "b";
        }else if(position==2){
            answerPerson = "c";
        }else if(position==3){
            answerPerson = "d";
        }
        adapter.notifyDataSetChanged();
    }
    /**
     * Receives CODE_NULL or CODE_OK from setButtonSubmit.
     */
    public interface onSubmitClick {

        void onSubmitClick(int ret);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The rationale web view is paused and resumed with the fragment so its page follows the
        // fragment's lifecycle.
        advancedWebView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        advancedWebView.onPause();
    }

    @Override
    public void onDestroy() {
        // The web view is destroyed before super.onDestroy, while the fragment's state is still
        // intact.
        advancedWebView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        advancedWebView.onActivityResult(requestCode, resultCode, intent);
    }


    /**
     * Sizes the RecyclerView from its items instead of the space offered, so a list inside a
     * scrolling parent takes the full height of its content. It is an inner class, so each
     * instance holds a reference to the fragment.
     */
    public class FullyLinearLayoutManager extends LinearLayoutManager {
        private final String TAG = FullyLinearLayoutManager.class.getSimpleName();

        public FullyLinearLayoutManager(Context context) {
            super(context);
        }

        public FullyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }


        /**
         * Output buffer filled by measureScrapChild: index 0 is width and index 1 is height, both
         * including margins. It keeps its last values if a measure throws.
         */
        private int[] mMeasuredDimension = new int[2];

        @Override
        public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
            final int widthMode = View.MeasureSpec.getMode(widthSpec);
            final int heightMode = View.MeasureSpec.getMode(heightSpec);
            final int widthSize = View.MeasureSpec.getSize(widthSpec);
            final int heightSize = View.MeasureSpec.getSize(heightSpec);
            int width = 0;
            int height = 0;
            Log.i(TAG, "onMeasure called. \n" +
                    "widthMode " + widthMode + " \n" +
                    "heightMode " + heightSpec + " \n" +
                    "widthSize " + widthSize + " \n" +
                    "heightSize " + heightSize + " \n" +
                    "getItemCount() " + getItemCount());
            // Since every position is measured from the first child, a vertical list gets a height
            // of count times that child's height, and a width equal to that child's width. For
            // example, 4 choices at 120 px each, margins included, give a height of 480.
            for (int i = 0; i < getItemCount(); i++) {
                measureScrapChild(recycler, i,
                        View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED),
                        mMeasuredDimension);
                if (getOrientation() == HORIZONTAL) {
                    width = width + mMeasuredDimension[0];
                    if (i == 0) {
                        height = mMeasuredDimension[1];
                    }
                } else {
                    height = height + mMeasuredDimension[1];
                    if (i == 0) {
                        width = mMeasuredDimension[0];
                    }
                }
            }

            // EXACTLY replaces the computed size with the parent's size. AT_MOST and UNSPECIFIED
            // keep the summed size, even when it is larger than an AT_MOST limit. The fall-through
            // reaches only empty cases, so it changes nothing.
            switch (widthMode) {
                case View.MeasureSpec.EXACTLY:
                    width = widthSize;
                case View.MeasureSpec.AT_MOST:
                case View.MeasureSpec.UNSPECIFIED:
            }

            switch (heightMode) {
                case View.MeasureSpec.EXACTLY:
                    height = heightSize;
                case View.MeasureSpec.AT_MOST:
                case View.MeasureSpec.UNSPECIFIED:
            }
            setMeasuredDimension(width, height);

        }

        /**
         * Borrows a view from the recycler, measures it, and writes its size plus margins into
         * measuredDimension. It then returns the view to the recycler. Exceptions are printed and
         * leave the buffer unchanged.
         */
        private void measureScrapChild(RecyclerView.Recycler recycler, int position, int widthSpec,
                                       int heightSpec, int[] measuredDimension) {
            try {
                // Always measures the first child as the template for every position
                View view = recycler.getViewForPosition(0);

                if (view != null) {
                    RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();
                    // With the UNSPECIFIED parent specs passed in, a fixed layout width or height
                    // is measured exactly, while match_parent and wrap_content are measured
                    // without a limit.
                    int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                            getPaddingLeft() + getPaddingRight(), p.width);
                    int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                            getPaddingTop() + getPaddingBottom(), p.height);
                    view.measure(childWidthSpec, childHeightSpec);
                    measuredDimension[0] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
                    measuredDimension[1] = view.getMeasuredHeight() + p.bottomMargin + p.topMargin;
                    // The view goes back to the recycler so that the real layout pass can reuse
                    // it.
                    recycler.recycleView(view);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


    }
}
