/*
 * Drives one step of a three-step security-question backup. The user taps the question text to
 * pick a question from a scrolling picker in a bottom dialog, then types the answer twice. On
 * next, the question and answer go into the shared Question at the slot its index names, and the
 * index advances. The picker position is copied to BackUpAccountFragment.question_position and the
 * same Question object is posted on the event bus. newInstance must supply the Question and list
 * before the view is built, since both are read while the view is created.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.model.Question;
import com.garmeren.module.xingzuo.listener.LoopScrollListener;
import com.garmeren.module.xingzuo.view.LoopView;

import java.util.List;

public class BackUpQuestionStepFragment extends Fragment {

    /**
     * Shared, mutable progress object; each step writes its own slot and advances the index before
     * posting it.
     */
    private Question mQuestion;
    private EditText edtAnswer, edtConfirmAnswer;
    private TextView tvQuestion, text_question_position;
    private Button btnNext;
    private View contentView;
    List<String> questionList;
    private Activity activity;
    /**
     * Index into questionList of the chosen question; written by the picker and read by the next
     * button.
     */
    private int mPosition = 0;

    /**
     * Stores the arguments in fields rather than in an argument bundle.
     */
    public static BackUpQuestionStepFragment newInstance(Question question, List<String> list) {
        BackUpQuestionStepFragment fragment = new BackUpQuestionStepFragment();
        fragment.mQuestion = question;
        fragment.questionList = list;
        return fragment;
    }

    public BackUpQuestionStepFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_back_up_question, container, false);
        activity = getActivity();
        init();
        return contentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    private void init() {
        initView();
        initListener(questionList);
    }

    private void initView() {
        tvQuestion = (TextView) contentView.findViewById(R.id.tv_question);
        edtAnswer = (EditText) contentView.findViewById(R.id.edt_answer);
        edtConfirmAnswer = (EditText) contentView.findViewById(R.id.edt_confirm_answer);
        text_question_position = (TextView) contentView.findViewById(R.id.text_question_position);
        // Shows the step counter from the zero-based index, e.g. index 0 displays "1/3" and index
        // 2 displays "3/3".
        text_question_position.setText((mQuestion.getIndex()+1)+"/3");
        btnNext = (Button) contentView.findViewById(R.id.btn_next);
    }

    private void initListener(List<String> questionList) {
        // With an empty list the question text stays blank, so the next button rejects the step
        // with the tip toast.
        if(questionList.size()>0) {
            this.tvQuestion.setText(questionList.get(0));
        }
        tvQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap inflates a new dialog layout.
                View contentView = LayoutInflater.from(activity).inflate(R.layout.question_list_dialog,null);
                LoopView mLoopView = (LoopView)contentView.findViewById(R.id.loop_view);
                mLoopView.setDataList(questionList);
                // Starts the picker at the last selection so reopening shows the current choice.
                mLoopView.setInitPosition(BackUpQuestionStepFragment.this.mPosition);
                mLoopView.setLoopListener(new LoopScrollListener() {
                    @Override
                    public void onItemSelect(int item) {
                        // Records the selection so that the next button can publish it.
                        mPosition = item;
                        tvQuestion.setText(questionList.get(item));
                    }
                });
                final Dialog dialog = new Dialog(activity, R.style.dialog_background);
                dialog.setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                Window window = dialog.getWindow();
                if (window != null){
                    window.setWindowAnimations(R.style.dialog_anim_style);
                    WindowManager.LayoutParams layoutParams = window.getAttributes();
                    layoutParams.x = 0;
                    // Sets the vertical offset to the full display height, pushing the dialog
                    // downward; the width spans the screen and the height wraps the picker.
                    layoutParams.y = activity.getWindowManager().getDefaultDisplay().getHeight();
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    // Pushes the edited attributes onto the dialog's window.
                    dialog.onWindowAttributesChanged(layoutParams);
                }
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: any empty field first, then an answer mismatch; each
                // failure shows a toast and stops.
                if (TextUtils.isEmpty(tvQuestion.getText()) || TextUtils.isEmpty(edtAnswer.getText()) || TextUtils.isEmpty(edtConfirmAnswer.getText())) {
                    Toast.makeText(activity, R.string.tip_answer_question, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Compared before trimming but stored trimmed, so "abc " against "abc" is rejected
                // even though both would be saved as "abc".
                if (!edtAnswer.getText().toString().equals(edtConfirmAnswer.getText().toString())) {
                    Toast.makeText(activity, R.string.answer_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Each branch fills the slot for the current index and bumps the index, e.g. index
                // 2 saves Q2/A2 and sets 3; any other index makes the click do nothing.
                if(mQuestion.getIndex()==0){
                    mQuestion.setQ0(tvQuestion.getText().toString().trim());
                    mQuestion.setA0(edtAnswer.getText().toString().trim());
                    mQuestion.setIndex(1);
                    BackUpAccountFragment.question_position = BackUpQuestionStepFragment.this.mPosition;
                    EventBus.getBus().post(mQuestion);
                }else if(mQuestion.getIndex()==1){
                    mQuestion.setQ1(tvQuestion.getText().toString().trim());
                    mQuestion.setA1(edtAnswer.getText().toString().trim());
                    mQuestion.setIndex(2);
                    BackUpAccountFragment.question_position = BackUpQuestionStepFragment.this.mPosition;
                    EventBus.getBus().post(mQuestion);
                }else if(mQuestion.getIndex()==2){
                    mQuestion.setQ2(tvQuestion.getText().toString().trim());
                    mQuestion.setA2(edtAnswer.getText().toString().trim());
                    mQuestion.setIndex(3);
                    BackUpAccountFragment.question_position = BackUpQuestionStepFragment.this.mPosition;
                    EventBus.getBus().post(mQuestion);
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
