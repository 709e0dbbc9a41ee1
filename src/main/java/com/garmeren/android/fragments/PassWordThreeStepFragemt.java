/*
 * Asks the recovery questions stored with an account's encrypted key and uses the answers to
 * decrypt and log in with that key. `onCreate` reads the key JSON and account name from the
 * arguments written by `newInstance`. `onCreateView` pulls up to three questions and the encrypted
 * key out of that JSON, and `initView` shows one row per question present. `nextAction` joins the
 * answers into a passphrase and decrypts. `goQrCodeLogin` checks the result by deriving a public
 * key. `goCreate` shows the key, may save it, signs on chain and posts a LoginEvent. The one
 * `progress` dialog is created in `goQrCodeLogin` and shown and dismissed again later in
 * `goCreate`.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.Sign;
import com.garmeren.android.eos.callback.PublicKeyCallback;
import com.garmeren.android.eos.callback.SignChainCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.LoginEvent;
import com.garmeren.android.model.KeyBean;
import com.garmeren.android.utils.CodeUtil;
import com.garmeren.android.utils.CryptLib;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.FontEditText;
import com.garmeren.android.widget.FontTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class PassWordThreeStepFragemt extends Fragment {
    private View contentView;
    private Activity mActivity;
    private Button btn_next;
    private FontTextView text_q1, text_q2, text_q3;
    private FontEditText edt_answerq1, edt_answerq2, edt_answerq3;
    private KeyBean bean;
    /**
     * Raw JSON holding the questions and the encrypted private key, taken from the "keyString2"
     * argument.
     */
    private String mKeyString2;
    private String mAccountName;
    private ProgressDialog progress;
    String Q1, Q2, Q3;
    String mEncryptedPrivateKey;
    /**
     * The joined answers, in question order, used as the decryption passphrase.
     */
    String select = "";//加密的key
    String mprivateKey = "";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        // Both values come from the arguments set in `newInstance`. These survive fragment
        // recreation, unlike the `bean` field.
        mKeyString2 = getArguments().getString("keyString2");
        mAccountName = getArguments().getString("accountName");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragemt_passwordthreestep, container, false);
        try {
            // If the JSON does not parse, Q1–Q3 and the encrypted key stay null. No question rows
            // are then shown, and `nextAction` does nothing.
            JSONObject json = new JSONObject(mKeyString2);

            // `optString` returns "" for a missing key, so an absent question only hides its row.
            Q1 = json.optString("Question_0");
            Q2 = json.optString("Question_1");
            Q3 = json.optString("Question_2");


            mEncryptedPrivateKey = json.optString("EncryptedPrivateKey");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        initView(contentView);
        return contentView;
    }

    private void initView(View view) {
        text_q1 = (FontTextView) view.findViewById(R.id.text_q1);
        text_q2 = (FontTextView) view.findViewById(R.id.text_q2);
        text_q3 = (FontTextView) view.findViewById(R.id.text_q3);
        edt_answerq1 = (FontEditText) view.findViewById(R.id.edt_answerq1);
        edt_answerq2 = (FontEditText) view.findViewById(R.id.edt_answerq2);
        edt_answerq3 = (FontEditText) view.findViewById(R.id.edt_answerq3);
        btn_next = (Button) view.findViewById(R.id.btn_next);

        // Each row is made visible only when its question text is non-empty; otherwise it keeps
        // its layout visibility.
        if (!TextUtils.isEmpty(Q1)) {
            text_q1.setVisibility(View.VISIBLE);
            edt_answerq1.setVisibility(View.VISIBLE);
            text_q1.setText(Q1);
        }
        if (!TextUtils.isEmpty(Q2)) {
            text_q2.setVisibility(View.VISIBLE);
            edt_answerq2.setVisibility(View.VISIBLE);
            text_q2.setText(Q2);
        }
        if (!TextUtils.isEmpty(Q3)) {
            text_q3.setVisibility(View.VISIBLE);
            edt_answerq3.setVisibility(View.VISIBLE);
            text_q3.setText(Q3);
        }

    }

    /**
     * Picks the answer count from which questions exist: three, then two, then one. If Q1 is
     * empty, the button does nothing.
     */
    public void nextAction() {
        if (!TextUtils.isEmpty(Q1) && !TextUtils.isEmpty(Q2) && !TextUtils.isEmpty(Q3)) {
            if (!TextUtils.isEmpty(edt_answerq1.getText().toString().trim())
                    && !TextUtils.isEmpty(edt_answerq2.getText().toString().trim())
                    && !TextUtils.isEmpty(edt_answerq3.getText().toString().trim())) {
                // Trimmed answers are joined with no separator. For example, "a", "b" and "c"
                // become "abc", so their order matters.
                select = edt_answerq1.getText().toString().trim() + edt_answerq2.getText().toString().trim() + edt_answerq3.getText().toString().trim();
                decodeKey(mEncryptedPrivateKey, select, mAccountName);
            } else {
                Toast.makeText(mActivity, mActivity.getString(R.string.please_enter_your_password), Toast.LENGTH_SHORT).show();
            }
        } else if (!TextUtils.isEmpty(Q1) && !TextUtils.isEmpty(Q2)) {
            if (!TextUtils.isEmpty(edt_answerq1.getText().toString().trim())
                    && !TextUtils.isEmpty(edt_answerq2.getText().toString().trim())) {
                select = edt_answerq1.getText().toString().trim() + edt_answerq2.getText().toString().trim();
                decodeKey(mEncryptedPrivateKey, select, mAccountName);
            } else {
                Toast.makeText(mActivity, mActivity.getString(R.string.please_enter_your_password), Toast.LENGTH_SHORT).show();
            }
        } else if (!TextUtils.isEmpty(Q1)) {
            if (!TextUtils.isEmpty(edt_answerq1.getText().toString().trim())) {
                select = edt_answerq1.getText().toString().trim();
                decodeKey(mEncryptedPrivateKey, select, mAccountName);
            } else {
                Toast.makeText(mActivity, mActivity.getString(R.string.please_enter_your_password), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Decrypts with CryptLib using the joined answers as the key and a newly generated
     * 16-character IV. The plaintext then loses its first 16 characters and everything through the
     * first "-". For example, sixteen characters followed by "name-KEY" leaves "KEY". Exceptions
     * are only logged.
     */
    private void decodeKey(String privateKey, String answerCode, String accountName) {
        try {
            CryptLib cryptLib = new CryptLib();
            mprivateKey = cryptLib.decryptSimple(privateKey, answerCode, CryptLib.generateRandomIV(16));
            mprivateKey = mprivateKey.substring(16, mprivateKey.length());
            // If there is no "-", `indexOf` gives -1, so the substring starts at 0 and the text is
            // kept whole.
            mprivateKey = mprivateKey.substring(mprivateKey.indexOf("-") + 1, mprivateKey.length());
            goQrCodeLogin(mprivateKey, accountName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void goQrCodeLogin(final String pvk, final String accountName) {
        // A decrypted key counts as correct only if a public key can be derived from it. Otherwise
        // the "answer wrong" message is shown.
        ChainUtil.getPublicKey(pvk, new PublicKeyCallback() {
            @Override
            public void callback(boolean success, String publickey) {
                if (success && !TextUtils.isEmpty(publickey)) {
                    String userkey = Util.md5("eos_keys_" + AppConfiguration.get().APP);
                    PersistStorage persistStorage = PersistStorage.getStorage(userkey);
                    String encrypt = CodeUtil.encrypt(pvk);
                    //create userInfo
                    if (progress == null || !progress.isShowing()) {
                        progress = ProgressDialog.show(mActivity, null, getString(R.string.checking), false, false);
                    }
                    goCreate(accountName, encrypt, pvk, publickey);
                } else {
                    Toast.makeText(mActivity, mActivity.getString(R.string.answer_wrong), Toast.LENGTH_SHORT).show();
                }
            }
        });


    }

    /**
     * Shows the recovered key in a dialog that cannot be cancelled, so the user must press next
     * step. Copy puts the plain key on the clipboard.
     */
    private void goCreate(String accountName, String encrypt, String PrivateKey, String PublicKey) {
        // The dialog created in `goQrCodeLogin` is hidden while this dialog is up. It is shown
        // again before signing.
        progress.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog);
        View view1 = LayoutInflater.from(mActivity).inflate(R.layout.tip_key_save_view, null);
        TextView tv_private_key = (TextView) view1.findViewById(R.id.tv_private_key);
        TextView tv_next_step = (TextView) view1.findViewById(R.id.tv_next_step);
        CheckBox check_save = (CheckBox) view1.findViewById(R.id.check_save);
        TextView tv_copy = (TextView) view1.findViewById(R.id.tv_copy);
        tv_private_key.setText(PrivateKey);
        builder.setView(view1);
        builder.setCancelable(false);
        builder.create();
        final AlertDialog show = builder.show();
        tv_next_step.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show.dismiss();
                // Only when save is checked, the key is added under storage named by the MD5 of
                // "eos_keys_" plus the app id.
                if (check_save.isChecked()) {
                    String userkey = Util.md5("eos_keys_" + AppConfiguration.get().APP);
                    PersistStorage persistStorage = PersistStorage.getStorage(userkey);
                    String keys = persistStorage.getString("keys", "");
                    if (TextUtils.isEmpty(keys)) {
                        persistStorage.putString("keys", encrypt);
                        persistStorage.putString(encrypt, accountName);
                        persistStorage.commit();
                    } else {
                        boolean contains = keys.contains(",");
                        boolean ishave = false;
                        if (contains) {
                            String[] split = keys.split(",");
                            for (String s : split) {
                                String decrypt = CodeUtil.decrypt(s);
                                if (decrypt.equals(PrivateKey)) {
                                    ishave = true;
                                }
                            }
                        } else {
                            String decrypt = CodeUtil.decrypt(keys);
                            if (decrypt.equals(PrivateKey)) {
                                ishave = true;
                            } else {
                                ishave = false;
                            }
                        }
                        if (!ishave) {
                            // Appending gives, for example, "e1" then "e1,e2". The new entry's
                            // account name is written in the same commit.
                            persistStorage.putString("keys", keys + "," + encrypt);
                            persistStorage.putString(encrypt, accountName);
                            persistStorage.commit();
                        }

                    }
                }
                progress.show();
                // The account is signed with the recovered key. On success, a LoginEvent with the
                // public key plus "@cybchain", the signature and type "12" is posted.
                ChainUtil.sign(accountName, PrivateKey, new SignChainCallback() {
                    @Override
                    public void callback(boolean success, Sign sign) {
                        progress.dismiss();
                        if (success && sign != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The event is built on the UI thread, just before the key is
                                    // stored in `AppConfiguration`, the event is posted and the
                                    // activity is finished.
                                    LoginEvent event = new LoginEvent(PublicKey + "@cybchain", sign.getSignature(), null, accountName, "12", accountName);

                                    AppConfiguration.get().pvk = PrivateKey;
                                    EventBus.getBus().post(event);
                                    mActivity.finish();
                                }
                            });
                        } else {
                            Toast.makeText(mActivity, "failed,please try again.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });


            }
        });
        tv_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setText(PrivateKey);
                Toast.makeText(mActivity, "copy successful.", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * The account name and the key JSON are copied into the arguments, so `onCreate` can read them
     * after the fragment is recreated.
     */
    public static PassWordThreeStepFragemt newInstance(KeyBean bean) {
        PassWordThreeStepFragemt step = new PassWordThreeStepFragemt();
        step.bean = bean;
        Bundle args = new Bundle();
        args.putString("keyString2", bean.getKeyString2());
        args.putString("accountName", bean.getAccountName());
        step.setArguments(args);
        return step;
    }
}
