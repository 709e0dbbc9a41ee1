/*
 * Shows a preview of a text poll built from a question, an optional description and up to four
 * option strings, then publishes it. onCreate reloads the values from the argument Bundle.
 * onCreateView binds the views in initView, then initDate fills them, collects the non-empty
 * options in order, marks any option matching the answer string, and wires the selectors and the
 * publish button. Publishing builds a NameValue list (title, optional message, type, subtype,
 * extrainfo, photoid, geocode) and sends it through ChatProxy.chatApi for eventId. When the
 * callback's ret is 1, the host activity is finished.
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

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.widget.FontEditText;
import com.garmeren.android.widget.FontTextView;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class TextPollPreviewFragment extends Fragment {
    private static final String TAG = "TextPollPreviewFragment";

    /**
     * When 0, the first four option selectors are hidden; any other value shows all six.
     * Publishing is blocked without a yes/no pick only when this is 2.
     */
    private int fragmentFlag = 0;
    /**
     * A 1-based index into options for the matched answer, or 0 when nothing matched. The yes/no
     * selectors overwrite it with 2 or 3, and it is sent as photoid.
     */
    private int answerLocation = 0;
    private String questionText;
    private String descriptionText;
    private String option1Text;
    private String option2Text;
    private String option3Text;
    private String option4Text;
    private long eventId;
    private String answer;

    private Activity activity;

    private RelativeLayout rl1;
    private RelativeLayout rl2;
    private RelativeLayout rl3;
    private RelativeLayout rl4;
    private RelativeLayout llYesOrNo;
    private RoundedImageView selectImage1;
    private RoundedImageView selectImage2;
    private RoundedImageView selectImage3;
    private RoundedImageView selectImage4;
    private RoundedImageView selectImage5;
    private RoundedImageView selectImage6;
    private FontTextView userNameTv;
    private FontTextView questionTv;
    private FontTextView descriptionTv;
    private FontTextView option1Tv;
    private FontTextView option2Tv;
    private FontTextView option3Tv;
    private FontTextView option4Tv;
    private FontTextView publishBtn;

    private FontEditText yesEdit;
    private FontEditText noEdit;
    /**
     * Holds the non-empty option texts in slot order, so gaps collapse. With only option1 and
     * option3 set, option3 sits at index 1 and matches answerLocation 2.
     */
    private List<String> options = new ArrayList<>();
    /**
     * Set when exactly one option is filled. It shows the yes/no inputs and forces subtype 1 on
     * publish.
     */
    private boolean optionstyle = false;

    /**
     * Values are stored in fields and also in the Bundle, so they are restored if the system
     * recreates the fragment.
     */
    public static TextPollPreviewFragment newInstance(int fragmentFlag, String questionText, String description, String option1Text, String option2Text, String option3Text, String option4Text, long eventId, String answer) {
        Bundle bundle = new Bundle();
        bundle.putInt("fragmentFlag", fragmentFlag);
        bundle.putString("questionText", questionText);
        bundle.putString("descriptionText", description);
        bundle.putString("option1Text", option1Text);
        bundle.putString("option2Text", option2Text);
        bundle.putString("option3Text", option3Text);
        bundle.putString("option4Text", option4Text);
        bundle.putLong("eventId", eventId);
        bundle.putString("answer", answer);
        TextPollPreviewFragment fragment = new TextPollPreviewFragment();
        fragment.setArguments(bundle);
        fragment.fragmentFlag = fragmentFlag;
        fragment.questionText = questionText;
        fragment.descriptionText = description;
        fragment.option1Text = option1Text;
        fragment.option2Text = option2Text;
        fragment.option3Text = option3Text;
        fragment.option4Text = option4Text;
        fragment.eventId = eventId;
        fragment.answer = answer;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments, the fields keep whatever newInstance assigned or their defaults.
        if (args != null) {
            fragmentFlag = args.getInt("fragmentFlag");
            questionText = args.getString("questionText");
            descriptionText = args.getString("descriptionText");
            option1Text = args.getString("option1Text");
            option2Text = args.getString("option2Text");
            option3Text = args.getString("option3Text");
            option4Text = args.getString("option4Text");
            eventId = args.getLong("eventId");
            answer = args.getString("answer");
        }
        // onAttach runs before onCreate and already stores the context's activity, so this
        // normally assigns the same instance again.
        activity = getActivity();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof Activity){
            activity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_text_poll_preview, container, false);
        // This registration is paired with the unregister in onDestroy.
        EventBus.getBus().register(this);

        // initView must run first, because initDate dereferences every view field it assigns.
        initView(v);
        initDate();
        return v;
    }

    private void initDate() {
        // Cleared first so that building the view again does not append the options a second time.
        options.clear();
        // The profile arrives through a callback, so the text update is posted with runOnUiThread.
        // The label shown is the event's DeviceName.
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        userNameTv.setText(event.DeviceName);
                    }
                });
            }
        });
        questionTv.setText(questionText);
        // Flag 0 hides only selectors 1 to 4, leaving 5 and 6 as the layout defines them.
        if(fragmentFlag == 0){
            selectImage1.setVisibility(View.GONE);
            selectImage2.setVisibility(View.GONE);
            selectImage3.setVisibility(View.GONE);
            selectImage4.setVisibility(View.GONE);
        } else{
            selectImage1.setVisibility(View.VISIBLE);
            selectImage2.setVisibility(View.VISIBLE);
            selectImage3.setVisibility(View.VISIBLE);
            selectImage4.setVisibility(View.VISIBLE);
            selectImage5.setVisibility(View.VISIBLE);
            selectImage6.setVisibility(View.VISIBLE);
        }
        // The description row appears only for non-empty text; otherwise it keeps its layout
        // visibility.
        if(!TextUtils.isEmpty(descriptionText)){
            descriptionTv.setVisibility(View.VISIBLE);
            descriptionTv.setText(descriptionText);
        }
        // Each option row and its text are shown only when that option is non-empty, and only
        // those options enter options.
        if(!TextUtils.isEmpty(option1Text)){
            rl1.setVisibility(View.VISIBLE);
            option1Tv.setVisibility(View.VISIBLE);
            option1Tv.setText(option1Text);
            options.add(option1Text);
        }
        if(!TextUtils.isEmpty(option2Text)){
            rl2.setVisibility(View.VISIBLE);
            option2Tv.setVisibility(View.VISIBLE);
            option2Tv.setText(option2Text);
            options.add(option2Text);
        }
        if(!TextUtils.isEmpty(option3Text)){
            rl3.setVisibility(View.VISIBLE);
            option3Tv.setVisibility(View.VISIBLE);
            option3Tv.setText(option3Text);
            options.add(option3Text);
        }
        if(!TextUtils.isEmpty(option4Text)){
            rl4.setVisibility(View.VISIBLE);
            option4Tv.setVisibility(View.VISIBLE);
            option4Tv.setText(option4Text);
            options.add(option4Text);
        }
        // exactly one option filled in: show the yes/no inputs
        if((!TextUtils.isEmpty(option1Text) && TextUtils.isEmpty(option2Text) && TextUtils.isEmpty(option3Text) && TextUtils.isEmpty(option4Text))
                || (TextUtils.isEmpty(option1Text) && !TextUtils.isEmpty(option2Text) && TextUtils.isEmpty(option3Text) && TextUtils.isEmpty(option4Text))
                || (TextUtils.isEmpty(option1Text) && TextUtils.isEmpty(option2Text) && !TextUtils.isEmpty(option3Text) && TextUtils.isEmpty(option4Text))
                || (TextUtils.isEmpty(option1Text) && TextUtils.isEmpty(option2Text) && TextUtils.isEmpty(option3Text) && !TextUtils.isEmpty(option4Text))){
            llYesOrNo.setVisibility(View.VISIBLE);
            optionstyle = true;
        }
        // The answer is compared case-insensitively against each trimmed option, and the loop does
        // not stop at a match, so the last match wins. With options ["Red", "blue "] and answer
        // "BLUE", answerLocation becomes 2.
        if(!TextUtils.isEmpty(answer) && options != null && options.size() >0){
            for(int i = 0;i < options.size();i++){
                if(answer.equalsIgnoreCase(options.get(i).trim())){
                    answerLocation = i+1;
                }
            }
        }
        // Only the matched selector among the first four gets the radiobutton1 image; with 0, none
        // changes.
        if(answerLocation == 1){
            selectImage1.setImageResource(R.mipmap.radiobutton1);
        } else if(answerLocation == 2){
            selectImage2.setImageResource(R.mipmap.radiobutton1);
        } else if(answerLocation == 3){
            selectImage3.setImageResource(R.mipmap.radiobutton1);
        } else if(answerLocation == 4){
            selectImage4.setImageResource(R.mipmap.radiobutton1);
        }
        // The yes and no selectors act as a pair: each sets itself to radiobutton1 and the other
        // to radiobutton2. Yes stores 2 and no stores 3, replacing any answerLocation found by
        // matching.
        selectImage5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectImage5.setImageResource(R.mipmap.radiobutton1);
                selectImage6.setImageResource(R.mipmap.radiobutton2);
                answerLocation = 2;

            }
        });
        selectImage6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectImage5.setImageResource(R.mipmap.radiobutton2);
                selectImage6.setImageResource(R.mipmap.radiobutton1);
                answerLocation = 3;
            }
        });
        publishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toast asks for an answer and stops publishing only when there is one option,
                // nothing is chosen and fragmentFlag is 2. In every other case the poll is sent.
                if(optionstyle && answerLocation == 0 && fragmentFlag == 2){
                    Toast.makeText(activity, "请选择一个答案", Toast.LENGTH_LONG).show();
                } else{
                    final List<NameValue> optionList = NameValue.list();
                    optionList.add(new NameValue("title", questionText));
                    String extrainfoString = "";
                    // With one option, extrainfo is "#1=<option> #2=<yes input> #3=<no input>".
                    // The option is escaped with formatString, as the readers decode it; both
                    // inputs are sent as typed, as the readers show them undecoded.
                    if(options.size() == 1){
                        extrainfoString = "#1="+formatString(options.get(0))+" #2="+yesEdit.getText().toString().trim()+" #3="+noEdit.getText().toString().trim();
                    } else{
                        // Each entry is "#n=<escaped option>" followed by a space, so the string
                        // ends with a space. Options "A b" and "C" give "#1=A%20b #2=C ".
                        for(int i = 0;i < options.size();i++){
                            extrainfoString += "#"+(i+1)+"="+formatString(options.get(i))+" ";
                        }
                    }
                    // Subtype is 1 for a single option and otherwise the option count. Three
                    // options give 3, and no options give 0.
                    int subtype = 1;
                    if(optionstyle){
                        subtype = 1;
                    } else{
                        subtype = options.size();
                    }
                    // The message pair is added only when the description is non-empty.
                    if(!TextUtils.isEmpty(descriptionText)){
                        optionList.add(new NameValue("message", descriptionText));
                    }
                    optionList.add(new NameValue("type", 50));
                    optionList.add(new NameValue("subtype", subtype));
                    optionList.add(new NameValue("extrainfo", extrainfoString));
                    // photoid carries answerLocation, so 0 means no answer was chosen.
                    optionList.add(new NameValue("photoid", answerLocation));
                    optionList.add(new NameValue("geocode", "0,0,0"));

                    ChatProxy.getInstance().chatApi(eventId, null, optionList, new ChatCallback() {
                        @Override
                        public void callback(Chat chat, List<Comment> comments) {
                            if(ret == 1){
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The toast uses the finishing activity as its context,
                                        // after finish has been requested.
                                        activity.finish();
                                        Toast.makeText(activity, "上传成功", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    private void initView(View v) {
        rl1 = (RelativeLayout) v.findViewById(R.id.rl1);
        rl2 = (RelativeLayout) v.findViewById(R.id.rl2);
        rl3 = (RelativeLayout) v.findViewById(R.id.rl3);
        rl4 = (RelativeLayout) v.findViewById(R.id.rl4);
        selectImage1 = (RoundedImageView) v.findViewById(R.id.quiz_select1);
        selectImage2 = (RoundedImageView) v.findViewById(R.id.quiz_select2);
        selectImage3 = (RoundedImageView) v.findViewById(R.id.quiz_select3);
        selectImage4 = (RoundedImageView) v.findViewById(R.id.quiz_select4);
        selectImage5 = (RoundedImageView) v.findViewById(R.id.quiz_select5);
        selectImage6 = (RoundedImageView) v.findViewById(R.id.quiz_select6);
        userNameTv = (FontTextView) v.findViewById(R.id.username_text);
        questionTv = (FontTextView) v.findViewById(R.id.question_text);
        descriptionTv = (FontTextView) v.findViewById(R.id.description_text);
        option1Tv = (FontTextView) v.findViewById(R.id.option1_text);
        option2Tv = (FontTextView) v.findViewById(R.id.option2_text);
        option3Tv = (FontTextView) v.findViewById(R.id.option3_text);
        option4Tv = (FontTextView) v.findViewById(R.id.option4_text);
        llYesOrNo = (RelativeLayout) v.findViewById(R.id.ll_yes_or_no);
        // Extrainfo slot #2 reads yesEdit and #3 noEdit, as the poll cards show them in yes_edit
        // and no_edit.
        noEdit = (FontEditText) v.findViewById(R.id.no_edit);
        yesEdit = (FontEditText) v.findViewById(R.id.yes_edit);
        publishBtn = (FontTextView) v.findViewById(R.id.publish_btn);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
    }

    /**
     * This only delegates to the superclass; the fragment does no result handling of its own.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Replaces spaces, '#' and '=' with %20, %23 and %3D, so an option cannot be confused with the
     * "#n=" markers or the spaces between entries. "a=b #c" becomes "a%3Db%20%23c". Null and empty
     * input are returned unchanged.
     */
    private String formatString(String str){
        if(str != null && str.length() > 0){
            String newStr = str;
            if(str.contains(" ")){
                newStr = str.replaceAll(" ", "%20");
            }
            if(newStr.contains("#")){
                newStr = newStr.replaceAll("#", "%23");
            }
            if(newStr.contains("=")){
                newStr = newStr.replaceAll("=", "%3D");
            }
            return newStr;
        }
        return str;
    }
}
