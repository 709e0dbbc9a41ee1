/*
 * Shows one multiple-choice practice question, grades the user's pick and posts the result as a
 * comment. The newInstance overload that takes the question puts the ids, the title and the
 * question (as Gson JSON) both in the arguments and in the fields. onCreate rebuilds them from the
 * arguments when mSubject is unset, and onCreateView builds the views before setData fills the
 * prompt, the four choices and their rationale rows. onItemClick records the tapped letter.
 * setButtonSubmit, which the host calls, either reports CODE_NULL or shows the graded panel and
 * sends the comment, calling back CODE_OK on the UI thread. FullyLinearLayoutManager sizes both
 * lists to their content, and the lifecycle overrides forward to the prompt web view.
 */
package com.garmeren.module.sat.test;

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
import com.garmeren.android.widget.AdvancedWebView;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.sat.QuestionAnalysisAdapter;
import com.garmeren.module.sat.SatAnalysisBean;
import com.garmeren.module.sat.SatChoiceItem;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class PracticeQuestionAnsewrsFragment extends Fragment implements BaseRcvAdapter.OnItemClickListener {
    private RecyclerView recyclerView;
    private RecyclerView recycleAnalysis;
    /**
     * Shared with QuestionChoiceAdapter by reference and filled by setData in the order a, b, c,
     * d, which onItemClick relies on when it maps a position to a letter.
     */
    private List<SatChoiceItem> answerList = new ArrayList<>();
    /**
     * Gets one rationale row per entry of answerList, built in the same order, and analysisAdapter
     * reads it by reference.
     */
    private List<SatAnalysisBean> analysisBeanList = new ArrayList<>();
    private QuestionChoiceAdapter adapter;
    private QuestionAnalysisAdapter analysisAdapter;
    private Button buttonSubmit;
    private FontTextView rightORwrong;
    private FontTextView answerCorrectValue;
    private FontTextView personAnswer;
    private FontTextView answerAnalysis;
    /**
     * Holds the lowercase letter "a" to "d" of the current pick. It stays null until the first
     * tap, and setButtonSubmit treats null as nothing selected.
     */
    private String answerPerson;
    private LinearLayout questionOption;
    private RelativeLayout questionOk;
    private String one;
    private Long mEventID;
    private Long mChatID;
    private PracticeTest mSubject;
    private Chat chat;

    private AdvancedWebView promptWebView;

    /**
     * All section and sub_section constants are compared with equalsIgnoreCase, so "MATH" and
     * "math" both match.
     */
    private static final String SECTION_MATH = "Math";

    private static final String Math_with_Calculator = "Math with Calculator";

    private static final String Math_without_Calculator = "Math without Calculator";


    private static final String SECTION_READING = "Reading";

    private static final String SECTION_WRITING_AND_LANGUAGE = "Writing and Language";

    private String mTitle;

    private static final String TAG = PracticeQuestionAnsewrsFragment.class.getSimpleName();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Reads the arguments only when mSubject is still null, so fields already set by the
        // four-argument newInstance are kept, and a recreated fragment gets them back from the
        // bundle.
        if (args != null && mSubject == null) {
            mEventID = (Long) args.getSerializable("mEventID");
            mChatID = (Long) args.getSerializable("mChatID");
            mTitle = args.getString("mTitle");
            // The question is stored as a JSON string and is parsed back into a fresh PracticeTest
            // here.
            mSubject = new Gson().fromJson(args.getString("mSubject"), PracticeTest.class);
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_question_answer, container, false);

        initView(view);
        // setData has to run after initView, because it uses promptWebView, both adapters and both
        // lists that initView sets up.
        setData(mSubject);
        return view;
    }

    private void initView(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recy_answers);
        // With nested scrolling turned off and a layout manager that measures every row, the list
        // takes its full content height instead of scrolling on its own.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setFocusable(false);
        recyclerView.setLayoutManager(new FullyLinearLayoutManager(getActivity()));

        recycleAnalysis = (RecyclerView) view.findViewById(R.id.recycle_analysis);
        recycleAnalysis.setNestedScrollingEnabled(false);
        recycleAnalysis.setFocusable(false);
        recycleAnalysis.setLayoutManager(new FullyLinearLayoutManager(getActivity()));

        adapter = new QuestionChoiceAdapter(getActivity(), answerList);
        analysisAdapter = new QuestionAnalysisAdapter(getActivity(), analysisBeanList);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        recycleAnalysis.setAdapter(analysisAdapter);

        buttonSubmit = (Button) view.findViewById(R.id.button_submit);
        // The in-layout submit button stays hidden, and grading starts only when the host calls
        // setButtonSubmit.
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


    }

    private void setImgviewtoText(TextView textView, int id) {
        Drawable drawable = getActivity().getResources().getDrawable(id);
        // setCompoundDrawables draws using the bounds the drawable already has, so without this
        // line the icon would have zero size and not show.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        textView.setCompoundDrawables(drawable, null, null, null);
    }

    private onSubmitClick submitClick;

    /**
     * These are the values passed to onSubmitClick: 0 for no pick, 1 for a sent comment, 2 for a
     * send error.
     */
    public static final int CODE_NULL = 0;
    public static final int CODE_OK = 1;
    public static final int CODE_COMMENT_ERROR = 2;

    public interface onSubmitClick {
        void onSubmitClick(int flag);
    }

    /**
     * Every call made after a pick grades again and sends another comment, so how often it runs
     * depends on the caller. With no pick it only reports CODE_NULL and changes no view.
     */
    public void setButtonSubmit(final onSubmitClick submit) {
        submitClick = submit;
        if (answerPerson == null) {
            submit.onSubmitClick(CODE_NULL);
        } else if (answerPerson != null) {
            // This swaps the choice list for the result panel, so after submitting the user sees
            // the grade instead of the options.
            questionOk.setVisibility(View.VISIBLE);
            questionOption.setVisibility(View.GONE);


            answerCorrectValue.setText(mSubject.answer.correct_choice);
            personAnswer.setText(answerPerson);
            analysisAdapter.setUserChoice(answerPerson);
            analysisAdapter.setCorrectChoice(mSubject.answer.correct_choice);
            analysisAdapter.notifyDataSetChanged();

            int result = 0;
            // The comparison ignores case because answerPerson is always lowercase: a pick of "b"
            // counts as correct when correct_choice is "B".
            if (answerPerson.equalsIgnoreCase(mSubject.answer.correct_choice)) {
                result = 1;
                personAnswer.setTextColor(getResources().getColor(R.color.view_question_answer_right_value));
                rightORwrong.setText("Correct");
                rightORwrong.setTextColor(getResources().getColor(R.color.view_question_answer_right_value));

                setImgviewtoText(rightORwrong, R.mipmap.question_right);

            } else {
                personAnswer.setTextColor(getResources().getColor(R.color.view_question_answer_wrong_value));
                result = 0;
                rightORwrong.setText("Incorrect");
                rightORwrong.setTextColor(getResources().getColor(R.color.view_question_answer_wrong_value));
                setImgviewtoText(rightORwrong, R.mipmap.question_wrong);


            }
            // Gives the section a code: Writing and Language is 0, Reading 1, Math with Calculator
            // 2, and any other Math sub_section 3. An unrecognised section keeps 0, the same as
            // Writing and Language. For example, Math with a sub_section of "Math without
            // Calculator" gives 3.
            int oneornot = 0;

            if (SECTION_WRITING_AND_LANGUAGE.equalsIgnoreCase(mSubject.section)) {
                oneornot = 0;
            } else if (SECTION_READING.equalsIgnoreCase(mSubject.section)) {
                oneornot = 1;
            } else if (SECTION_MATH.equalsIgnoreCase(mSubject.section)) {
                if (Math_with_Calculator.equalsIgnoreCase(mSubject.sub_section)) {
                    oneornot = 2;
                } else {
                    oneornot = 3;
                }
            }

            // The fields carry the grade (1 right, 0 wrong) in referenceid, the section code in
            // photoid, the title in message and the picked letter in pageurl.
            List<NameValue> extendList = NameValue.list();
            extendList.add(new NameValue("referenceid", result));
            extendList.add(new NameValue("photoid", oneornot));

            extendList.add(new NameValue("message", mTitle));
            extendList.add(new NameValue("pageurl", answerPerson));
            // The numbers 6 and 76 are passed as they are. The reply is moved onto the UI thread
            // before the host is told, and nothing is reported if the fragment is no longer
            // attached to an activity.
            CommentProxy.getInstance().sendComment(mEventID, mChatID, 6, 76, extendList, new CommentCallback() {
                @Override
                public void callback(Comment comment) {
                    if (ret == 1 && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("Tag", "CHAT_OK");
                                submit.onSubmitClick(CODE_OK);
                            }
                        });
                    }
                }
            });
        }
    }


    /**
     * Sets only chat and an empty argument bundle, so onCreate finds no question, ids or title in
     * the bundle to restore.
     */
    public static PracticeQuestionAnsewrsFragment newInstance(Chat chat) {
        PracticeQuestionAnsewrsFragment fragment = new PracticeQuestionAnsewrsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.chat = chat;
        return fragment;
    }

    /**
     * Sets the fields directly as well as the bundle, so the data is ready before onCreate runs
     * and can still be rebuilt after recreation.
     */
    public static PracticeQuestionAnsewrsFragment newInstance(Long eventId, Long mChatID, PracticeTest subject, String title) {
        PracticeQuestionAnsewrsFragment fragment = new PracticeQuestionAnsewrsFragment();
        Bundle args = new Bundle();
        args.putSerializable("mEventID", eventId);
        args.putSerializable("mChatID", mChatID);
        args.putString("mTitle", title);
        args.putString("mSubject", new Gson().toJson(subject));
        fragment.setArguments(args);
        fragment.mEventID = eventId;
        fragment.mTitle = title;
        if (mChatID != null) {
            fragment.mChatID = mChatID;
        }
        fragment.mSubject = subject;
        return fragment;
    }

    public void setData(PracticeTest data) {
        // A Math question always hides the prompt. Any other section shows it only when prompt is
        // non-null and loads it as HTML.
        if (SECTION_MATH.equalsIgnoreCase(data.section)) {
            promptWebView.setVisibility(View.GONE);
        } else {
            if (data.prompt != null) {
                promptWebView.setVisibility(View.VISIBLE);
                promptWebView.loadHtml(data.prompt);
            } else {
                promptWebView.setVisibility(View.GONE);
            }
        }
        // When choices is null both lists stay empty, no pick can be made, and a submit always
        // reports CODE_NULL.
        if (mSubject.answer.choices != null) {
            //add answers A B C D
            answerList.add(mSubject.answer.choices.a);
            answerList.add(mSubject.answer.choices.b);
            answerList.add(mSubject.answer.choices.c);
            answerList.add(mSubject.answer.choices.d);

            // Index 0 to 3 becomes the uppercase letter A to D, and a row is marked correct by a
            // case-insensitive match. For example, a correct_choice of "c" marks only the third
            // row.
            for (int i = 0; i < answerList.size(); i++) {
                SatAnalysisBean bean = new SatAnalysisBean();
                bean.setAnalysis(answerList.get(i).rationale);
                if (i == 0) {
                    bean.setChoice("A");
                } else if (i == 1) {
                    bean.setChoice("B");
                } else if (i == 2) {
                    bean.setChoice("C");
                } else if (i == 3) {
                    bean.setChoice("D");
                }

                if (bean.getChoice().equalsIgnoreCase(mSubject.answer.correct_choice)) {
                    bean.setCorrect(true);
                } else {
                    bean.setCorrect(false);
                }
                analysisBeanList.add(bean);

            }
            analysisAdapter.notifyDataSetChanged();
            String text = mSubject.answer.choices.a.rationale + mSubject.answer.choices.b.rationale + mSubject.answer.choices.c.rationale + mSubject.answer.choices.d.rationale;

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    @Override
    public void onItemClick(View view, int position) {
        // Clears every flag before setting one, so only one choice is ever selected. Tapping
        // position 2 selects the third item and stores "c".
        for (SatChoiceItem item : answerList) {
            item.setIsselected(false);
        }
        answerList.get(position).setIsselected(true);
        if (position == 0) {
            answerPerson = "a";
        } else if (position == 1) {
            answerPerson = "b";
        } else if (position == 2) {
            answerPerson = "c";
        } else if (position == 3) {
            answerPerson = "d";
        }
        adapter.notifyDataSetChanged();
    }

    // Layout manager that measures its children so the list wraps its full content height/width.
    public class FullyLinearLayoutManager extends LinearLayoutManager {
        private final String TAG = FullyLinearLayoutManager.class.getSimpleName();

        public FullyLinearLayoutManager(Context context) {
            super(context);
        }

        public FullyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }


        /**
         * A scratch array reused for each row: measureScrapChild writes the width into index 0 and
         * the height into index 1, and onMeasure reads them right after.
         */
        private int[] mMeasuredDimension = new int[2];

        @Override
        public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
            final int widthMode = View.MeasureSpec.getMode(widthSpec);
            final int heightMode = View.MeasureSpec.getMode(heightSpec);
            final int widthSize = View.MeasureSpec.getSize(widthSpec);
            final int heightSize = View.MeasureSpec.getSize(heightSpec);

            Log.i(TAG, "onMeasure called. " +
                    "\nwidthMode " + widthMode +
                    " \nheightMode " + heightMode +
                    " \nwidthSize " + widthSize +
                    " \nheightSize " + heightSize +
                    " \ngetItemCount() " + getItemCount());

            int width = 0;
            int height = 0;
            // In a vertical list the heights are summed and the width comes from the first row; a
            // horizontal list does the reverse. For example, three rows each measured at 120 px
            // tall give a height of 360.
            for (int i = 0; i < getItemCount(); i++) {


                measureScrapChild(recycler, i, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), mMeasuredDimension);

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
            // With EXACTLY the given size replaces the computed one, then falls through to empty
            // cases. AT_MOST and UNSPECIFIED keep the summed size, even when it is larger than
            // widthSize.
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


        private void measureScrapChild(RecyclerView.Recycler recycler,
                                       int position,
                                       int widthSpec,
                                       int heightSpec,
                                       int[] measuredDimension) {
            try {
                // The view comes from the recycler and goes back through recycleView once
                // measured. If an exception is caught here, measuredDimension keeps its earlier
                // values (zeros before the first success), and onMeasure adds those.
                View view = recycler.getViewForPosition(0);

                if (null != view) {
                    RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();
                    int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                            getPaddingLeft() + getPaddingRight(),
                            p.width);
                    int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                            getPaddingTop() + getPaddingBottom(),
                            p.height);
                    view.measure(childWidthSpec, childHeightSpec);
                    // Margins are added to the measured size so that the sum in onMeasure includes
                    // the space between rows.
                    measuredDimension[0] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
                    measuredDimension[1] = view.getMeasuredHeight() + p.bottomMargin + p.topMargin;
                    recycler.recycleView(view);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The prompt web view is paused and resumed together with the fragment.
        promptWebView.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
        promptWebView.onPause();
    }

    @Override
    public void onDestroy() {
        // The web view is destroyed before super.onDestroy, while the fragment is still alive.
        promptWebView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Passes activity results on to the web view along with the fragment's own handling.
        promptWebView.onActivityResult(requestCode, resultCode, intent);
    }

}
