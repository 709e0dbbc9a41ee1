/*
 * Collects a text poll or quiz: a question, an optional description and up to four options, and,
 * unless fragmentFla is 0, lets the user mark one option as the answer by tapping its round image.
 * The chosen option's text is held in answer. The next button checks the inputs and posts a
 * TextPreviewFragmentEvent carrying the mode, the texts and that answer on the app's EventBus. The
 * fragment registers with the bus when its view is created and unregisters in onDestroy. The
 * number of visible option rows comes from selection, and both settings are restored from the
 * arguments in onCreate.
 */
package com.garmeren.module.zorro.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.widget.FontEditText;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.zorro.event.TextPreviewFragmentEvent;
import com.makeramen.roundedimageview.RoundedImageView;

public class TextPollFragment extends Fragment {
    private static final String TAG = "TextPollFragment";
    private static final int POLL_TEXT = 0;
    private static final int QUZI_TEXT = 1;
    private int flag = 1;
    private int fragmentFla = 0;
    /**
     * Count of option rows shown; 1 to 3 hide the rows after it, and any other value shows all
     * four.
     */
    private int selection;
    private FontTextView nextBtn;
    private RoundedImageView selectImage1, selectImage2, selectImage3, selectImage4;
    private FontEditText questionEdit, descriptionEdit, option1Edit, option2Edit, option3Edit, option4Edit;
    private Activity mActivity;
    private String question;
    private String description;
    private String option1;
    private String option2;
    private String option3;
    private String option4;
    private RelativeLayout rl1, rl2, rl3, rl4;
    /**
     * Trimmed text of the last option whose selector was tapped, not its index; it stays null
     * until one is tapped, and later edits to that option do not change it.
     */
    private String answer = null;
    /**
     * The values are also kept in the bundle and read back in onCreate, so they are kept when the
     * system recreates the fragment. fragmentFla 0 hides the answer selectors and 2 requires an
     * answer. selection gives how many option rows are shown.
     */
    public static TextPollFragment newInstance(int fragmentFla,int selection) {
        // The bundle keys must match those read in onCreate.
        Bundle bundle = new Bundle();
        bundle.putInt("fragmentFla", fragmentFla);
        bundle.putInt("selection", selection);
        TextPollFragment fragment = new TextPollFragment();
        fragment.setArguments(bundle);
        fragment.fragmentFla = fragmentFla;
        fragment.selection = selection;
        return fragment;
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        if (getArguments() != null) {
            // The current field values act as defaults, so a missing key keeps what newInstance
            // set.
            fragmentFla = getArguments().getInt("fragmentFla", fragmentFla);
            selection = getArguments().getInt("selection", selection);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreate, so mActivity is set here first and then again from
        // getActivity() in onCreate.
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_text_pull, container, false);
        // Registration is paired with the unregister call in onDestroy.
        EventBus.getBus().register(this);

        initView(v);
        return v;
    }
    /**
     * 初始化控件
     */
    private void initView(View v) {
        // Views are looked up once here; the click listeners below read their text when clicked,
        // not when they are set up.
        rl1 = (RelativeLayout) v.findViewById(R.id.rl1);
        rl2 = (RelativeLayout) v.findViewById(R.id.rl2);
        rl3 = (RelativeLayout) v.findViewById(R.id.rl3);
        rl4 = (RelativeLayout) v.findViewById(R.id.rl4);
        selectImage1 = (RoundedImageView) v.findViewById(R.id.select_image1);
        selectImage2 = (RoundedImageView) v.findViewById(R.id.select_image2);
        selectImage3 = (RoundedImageView) v.findViewById(R.id.select_image3);
        selectImage4 = (RoundedImageView) v.findViewById(R.id.select_image4);
        questionEdit = (FontEditText) v.findViewById(R.id.question_text_pull_et);
        descriptionEdit = (FontEditText) v.findViewById(R.id.description_text_pull_et);
        option1Edit = (FontEditText) v.findViewById(R.id.option1_text_pull_et);
        option2Edit = (FontEditText) v.findViewById(R.id.option2_text_pull_et);
        option3Edit = (FontEditText) v.findViewById(R.id.option3_text_pull_et);
        option4Edit = (FontEditText) v.findViewById(R.id.option4_text_pull_et);

        nextBtn = (FontTextView) v.findViewById(R.id.next_btn);
        // Rows are hidden from the end: selection 2 leaves rl1 and rl2, selection 3 leaves rl1 to
        // rl3.
        if (selection==1){
            rl2.setVisibility(View.GONE);
            rl3.setVisibility(View.GONE);
            rl4.setVisibility(View.GONE);
        } else if (selection==2){
            rl3.setVisibility(View.GONE);
            rl4.setVisibility(View.GONE);
        }else if (selection==3){
            rl4.setVisibility(View.GONE);
        }
        // Mode 0 hides the selectors, so answer cannot be set and is posted as null.
        if (fragmentFla==0){
            selectImage1.setVisibility(View.GONE);
            selectImage2.setVisibility(View.GONE);
            selectImage3.setVisibility(View.GONE);
            selectImage4.setVisibility(View.GONE);
        } else {
            selectImage1.setVisibility(View.VISIBLE);
            selectImage2.setVisibility(View.VISIBLE);
            selectImage3.setVisibility(View.VISIBLE);
            selectImage4.setVisibility(View.VISIBLE);
        }
        selectImage1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    // An option can be marked only when it has non-blank text; otherwise
                    // vote_info1 is shown and the previous answer stays.
                    if (!TextUtils.isEmpty(option1Edit.getText().toString().trim())){
                        answer = option1Edit.getText().toString().trim();
                        // radiobutton1 marks the chosen selector and radiobutton2 the others, so
                        // after a successful tap exactly one looks selected.
                        selectImage1.setImageResource(R.mipmap.radiobutton1);
                        selectImage2.setImageResource(R.mipmap.radiobutton2);
                        selectImage3.setImageResource(R.mipmap.radiobutton2);
                        selectImage4.setImageResource(R.mipmap.radiobutton2);
                    }else {
                        Toast.makeText(mActivity, R.string.vote_info1, Toast.LENGTH_LONG).show();
                    }
            }
        });
        // Same checks and image swap as the first selector, for option 2.
        selectImage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    if (!TextUtils.isEmpty(option2Edit.getText().toString().trim())) {
                        answer = option2Edit.getText().toString().trim();
                        selectImage1.setImageResource(R.mipmap.radiobutton2);
                        selectImage2.setImageResource(R.mipmap.radiobutton1);
                        selectImage3.setImageResource(R.mipmap.radiobutton2);
                        selectImage4.setImageResource(R.mipmap.radiobutton2);
                    } else {
                        Toast.makeText(mActivity, R.string.vote_info1, Toast.LENGTH_LONG).show();
                    }
            }
        });
        // Same checks and image swap as the first selector, for option 3.
        selectImage3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    if (!TextUtils.isEmpty(option3Edit.getText().toString().trim())){
                        answer = option3Edit.getText().toString().trim();
                        selectImage1.setImageResource(R.mipmap.radiobutton2);
                        selectImage2.setImageResource(R.mipmap.radiobutton2);
                        selectImage3.setImageResource(R.mipmap.radiobutton1);
                        selectImage4.setImageResource(R.mipmap.radiobutton2);
                    }else {
                        Toast.makeText(mActivity, R.string.vote_info1, Toast.LENGTH_LONG).show();
                    }
            }
        });
        // Same checks and image swap as the first selector, for option 4.
        selectImage4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    if (!TextUtils.isEmpty(option4Edit.getText().toString().trim())){
                        answer = option4Edit.getText().toString().trim();
                        selectImage1.setImageResource(R.mipmap.radiobutton2);
                        selectImage2.setImageResource(R.mipmap.radiobutton2);
                        selectImage3.setImageResource(R.mipmap.radiobutton2);
                        selectImage4.setImageResource(R.mipmap.radiobutton1);
                    }else {
                        Toast.makeText(mActivity, R.string.vote_info1, Toast.LENGTH_LONG).show();
                    }
            }
        });
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The question is the only field every mode requires; a blank one shows vote_info3
                // and posts nothing.
                if (!TextUtils.isEmpty(questionEdit.getText().toString().trim())){
                    question = questionEdit.getText().toString().trim();
                    // The description may be empty and is sent as it is.
                    description = descriptionEdit.getText().toString().trim();
                    // Options are lowercased but not trimmed, while the answer was trimmed and
                    // kept in its original case; the preview matches them ignoring both.
                    option1 = option1Edit.getText().toString().toLowerCase();
                    option2 = option2Edit.getText().toString().toLowerCase();
                    option3 = option3Edit.getText().toString().toLowerCase();
                    // All four options are read and sent whatever selection is, so hidden rows
                    // pass on whatever text their fields hold.
                    option4 = option4Edit.getText().toString().toLowerCase();

                    // Mode 2 is the only one that demands an answer; without one vote_info1 is
                    // shown and nothing is posted.
                    if (fragmentFla == 2){
                        if (!TextUtils.isEmpty(answer)){
                            EventBus.getBus().post(new TextPreviewFragmentEvent(fragmentFla,question,description,option1,option2,option3,option4,answer));
                        }else {
                            Toast.makeText(mActivity, R.string.vote_info1, Toast.LENGTH_LONG).show();
                        }
                    }else {
                        // Other modes post even when answer is null, e.g. mode 0 always sends
                        // null.
                        EventBus.getBus().post(new TextPreviewFragmentEvent(fragmentFla,question,description,option1,option2,option3,option4,answer));
                    }

                } else {
                    Toast.makeText(mActivity, R.string.vote_info3, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here stops bus deliveries to this fragment after it is destroyed.
        EventBus.getBus().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
