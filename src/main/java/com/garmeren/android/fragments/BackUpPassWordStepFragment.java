/*
 * Lets the user pick a question from a scrolling dialog and type an answer, then builds a layered
 * backup string from the Question passed in. The dialog's selection decides which of three
 * PwdEditText fields is visible and which one edtConfirmAnswer points to, and ItemSelected later
 * reads that field. ItemSelected encrypts the private key with the stored answers, wraps the
 * result with the questions in JSON, encrypts that JSON with the typed answer, wraps it again with
 * account details, and posts the Question on EventBus. It must run only after onCreateView and on
 * an instance built by newInstance.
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
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.model.Question;
import com.garmeren.android.utils.CryptLib;
import com.garmeren.android.view.PwdEditText;
import com.garmeren.module.cupid.util.DataUtils;
import com.garmeren.module.xingzuo.listener.LoopScrollListener;
import com.garmeren.module.xingzuo.view.LoopView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BackUpPassWordStepFragment extends Fragment {

    private View contentView;

    private TextView tvQuestion;
    private PwdEditText edtConfirmAnswer, edtConfirmAnswe4, edtConfirmAnswe5, edtConfirmAnswe6;
    private Activity activity;
    private Activity mActivity;
    private String text0, text1, text2, text3, text4;

    /**
     * Set only by newInstance and not kept in the arguments bundle, so ItemSelected depends on the
     * instance created there.
     */
    private Question mQuestion;
    /**
     * Index of the question last picked in the dialog; each newly opened dialog starts its wheel
     * at this index.
     */
    private int mPosition = 0;

    public static BackUpPassWordStepFragment newInstance(Question question) {
        BackUpPassWordStepFragment fragment = new BackUpPassWordStepFragment();
        fragment.mQuestion = question;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        getActivity().supportInvalidateOptionsMenu();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_back_up_pin, container, false);
        init();
        return contentView;
    }

    private void init() {
        initView();
        initListener();
    }

    private void initView() {

        tvQuestion = (TextView) contentView.findViewById(R.id.tv_question);
        edtConfirmAnswe4 = (PwdEditText) contentView.findViewById(R.id.edt_confirm_answer4);
        edtConfirmAnswe5 = (PwdEditText) contentView.findViewById(R.id.edt_confirm_answer5);
        edtConfirmAnswe6 = (PwdEditText) contentView.findViewById(R.id.edt_confirm_answer6);
        // Field 4 is the default target, matching question 0, which is shown first; the selection
        // listener moves this reference later.
        edtConfirmAnswer = edtConfirmAnswe4;
    }

    private void initListener() {
        // The list is fetched once and shared by the initial label and by every dialog the click
        // listener opens; when it is empty the label keeps the text it was inflated with.
        final List questionList = DataUtils.getPasswordChars(activity,1);
        if (questionList.size() > 0) {
            tvQuestion.setText((CharSequence) questionList.get(0));
        }
        tvQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View questionListView = LayoutInflater.from(activity).inflate(R.layout.question_list_dialog, null);
                final LoopView loopView = (LoopView) questionListView.findViewById(R.id.loop_view);
                loopView.setDataList(questionList);
                loopView.setInitPosition(mPosition);
                loopView.setLoopListener(new LoopScrollListener() {
                    // Every selection clears all three fields, so no answer typed for one question
                    // carries over to another. Example: picking item 1 shows field 5, hides 4 and
                    // 6, and points edtConfirmAnswer at field 5. Items above 2 change only the
                    // label and leave the previous field in use.
                    public void onItemSelect(int item) {
                        mPosition = item;
                        tvQuestion.setText((CharSequence) questionList.get(item));
                        edtConfirmAnswe4.clearText();
                        edtConfirmAnswe5.clearText();
                        edtConfirmAnswe6.clearText();
                        if (item == 0) {
                            edtConfirmAnswer = edtConfirmAnswe4;
                            edtConfirmAnswe5.setVisibility(View.GONE);
                            edtConfirmAnswe6.setVisibility(View.GONE);
                            edtConfirmAnswe4.setVisibility(View.VISIBLE);

                        } else if (item == 1) {
                            edtConfirmAnswer = edtConfirmAnswe5;
                            edtConfirmAnswe4.setVisibility(View.GONE);
                            edtConfirmAnswe6.setVisibility(View.GONE);
                            edtConfirmAnswe5.setVisibility(View.VISIBLE);

                        } else if (item == 2) {
                            edtConfirmAnswer = edtConfirmAnswe6;
                            edtConfirmAnswe4.setVisibility(View.GONE);
                            edtConfirmAnswe5.setVisibility(View.GONE);
                            edtConfirmAnswe6.setVisibility(View.VISIBLE);
                        }

                    }
                });

                // A new dialog and wheel are built on each click, so the wheel's position comes
                // only from mPosition.
                final Dialog dialog = new Dialog(activity, R.style.dialog_background);
                dialog.setContentView(questionListView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                Window dialogWindow = dialog.getWindow();
                if (dialogWindow != null) {
                    dialogWindow.setWindowAnimations(R.style.dialog_anim_style);
                    WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                    lp.x = 0;
                    // x of 0 and y equal to the full display height push the window toward the
                    // bottom edge, and the width makes it span the screen.
                    lp.y = activity.getWindowManager().getDefaultDisplay().getHeight();
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    dialog.onWindowAttributesChanged(lp);
                }
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();

            }
        });

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Does nothing unless both the question label and the active answer field hold text. Any
     * exception, from encryption or from a null Question, is caught and printed, and nothing is
     * posted in that case.
     */
    public void ItemSelected() {
        try {
            CryptLib _crypt = new CryptLib();

            if (!TextUtils.isEmpty(tvQuestion.getText()) && !TextUtils.isEmpty(edtConfirmAnswer.getText())) {
                text0 = "privateKey-" + mQuestion.getPrivateKey();

                // text1: private key encrypted with the concatenated answers
                if (TextUtils.isEmpty(mQuestion.getQ0()) && TextUtils.isEmpty(mQuestion.getQ1()) && TextUtils.isEmpty(mQuestion.getQ2())) {
                    // With none of the three questions set, the stored answers are not used and an
                    // empty string is passed as the key. Each encryptSimple call in this method
                    // prepends a freshly generated random string of length 16 to the plaintext and
                    // passes another fresh one as its third argument.
                    text1 = _crypt.encryptSimple(CryptLib.generateRandomIV(16) + text0, "", CryptLib.generateRandomIV(16));
                } else {
                    // Empty answers are skipped, not turned into text, so answers A0 and A2 alone
                    // give A0 followed directly by A2.
                    text1 = _crypt.encryptSimple(CryptLib.generateRandomIV(16) + text0,
                            (TextUtils.isEmpty(mQuestion.getA0()) ? "" : mQuestion.getA0())
                                    + (TextUtils.isEmpty(mQuestion.getA1()) ? "" : mQuestion.getA1())
                                    + (TextUtils.isEmpty(mQuestion.getA2()) ? "" : mQuestion.getA2()), CryptLib.generateRandomIV(16));
                }

                //text2 完整的 PIN 备份字串
                text2 = toString(text1, mQuestion.getQ0(), mQuestion.getQ1(), mQuestion.getQ2());

                //text3：PIN 密文
                text3 = _crypt.encryptSimple(CryptLib.generateRandomIV(16) + text2, edtConfirmAnswer.getText().toString().trim(), CryptLib.generateRandomIV(16));

                //text4：完整的加密二维码
                text4 = "AccountSecurityBarcode-" + toStrings(text3, String.valueOf(edtConfirmAnswer.getTextLength()), mQuestion.getUserName(), mQuestion.getFirstName(), mQuestion.getAppName());

                // The index 4 and the finished text4 are set on the same Question before it is
                // posted. In text4, PinDigit is the answer field's getTextLength as a string, and
                // the typed answer is trimmed before it is used as the key.
                mQuestion.setIndex(4);
                mQuestion.setText4(text4);
                EventBus.getBus().post(mQuestion);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Not an override of Object.toString, since it takes arguments. Builds JSON with
     * EncryptedPrivateKey always present and each question key only when that question is
     * non-empty; for example, only Question_1 set gives two keys. Returns an empty string if
     * JSONObject throws.
     */
    public String toString(String EncryptedPrivateKey, String Question_0, String Question_1, String Question_2) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("EncryptedPrivateKey", EncryptedPrivateKey);
            if (!TextUtils.isEmpty(Question_0)) {
                jsonObject.put("Question_0", Question_0);
            }
            if (!TextUtils.isEmpty(Question_1)) {
                jsonObject.put("Question_1", Question_1);
            }
            if (!TextUtils.isEmpty(Question_2)) {
                jsonObject.put("Question_2", Question_2);
            }
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Wraps the PIN ciphertext as Info together with PinDigit and the account fields; all five
     * keys are always put, and an empty string is returned on JSONException.
     */
    public String toStrings(String text3, String PinDigit, String UserName, String FirstName, String APPName) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Info", text3);
            jsonObject.put("PinDigit", PinDigit);
            jsonObject.put("AccountName", UserName);
            jsonObject.put("AccountFirstName", FirstName);
            jsonObject.put("AppName", APPName);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
}
