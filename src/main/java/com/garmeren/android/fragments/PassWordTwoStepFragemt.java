/*
 * Unlocks a stored key with a PIN of 4, 5 or 6 digits and then either passes it on to a question
 * step or logs in with the private key it contains. newInstance hands over the KeyBean, onCreate
 * restores it if needed, initView shows the field that matches the PIN length, and a caller then
 * invokes nextAction. The PIN decrypts the bean's info. Text that holds question entries is posted
 * back on the event bus. Text that holds only an encrypted private key is decrypted again, its
 * public key is derived, a dialog shows the private key, and a signature drives the LoginEvent.
 * Failed attempts can log the user out and strip the account's key from the persistent "eos_keys_"
 * storage.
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
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.Sign;
import com.garmeren.android.eos.callback.PublicKeyCallback;
import com.garmeren.android.eos.callback.SignChainCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.LoginEvent;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.model.KeyBean;
import com.garmeren.android.utils.CodeUtil;
import com.garmeren.android.utils.CryptLib;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.PwdEditText;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class PassWordTwoStepFragemt extends Fragment{
    private Activity mActivity;
    private View contentView;
    /**
     * edt_answer always points at the one visible field that matches the bean's PIN length, so
     * nextAction never has to know which field is on screen.
     */
    private PwdEditText edt_answer, edt_answer4,edt_answer5, edt_answer6;
    private Button btn_next;
    private KeyBean bean;
    /**
     * Counts only decryption attempts that throw; needReset clears it again on the third one.
     */
    private int errorCount;
    /**
     * Plaintext from the first decryption, with its first 16 characters dropped; it is copied into
     * the bean when a question step follows.
     */
    String keyString2;
    /**
     * Shared by goQrCodeLogin, which creates it, and goCreate, which dismisses it and shows it
     * again around signing, so goCreate must not run before goQrCodeLogin.
     */
    private ProgressDialog progress;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragemt_passwordtwostep, container,false);
        initView(contentView);
        return contentView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        // When newInstance set the field directly it is kept; after the fragment is recreated the
        // field is null, and the bean is rebuilt from the Gson JSON stored in the arguments.
        if (bean == null)
            bean = new Gson().fromJson(getArguments().getString("bean"), KeyBean.class);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof Activity){
            mActivity = (Activity) context;
        }
    }

    private void initView(View contentView) {
        edt_answer4 = contentView.findViewById(R.id.edt_answer4);
        edt_answer5 = contentView.findViewById(R.id.edt_answer5);
        edt_answer6 = contentView.findViewById(R.id.edt_answer6);
        // Defaults to the 4-digit field, so edt_answer is never null when the PIN length is empty
        // or not 4, 5 or 6.
        edt_answer = edt_answer4;
        btn_next = contentView.findViewById(R.id.btn_next);
        // Requires bean to be set, which onCreate guarantees because it runs before onCreateView.
        if (!TextUtils.isEmpty(bean.getPinDigit())) {
            if (bean.getPinDigit().equals("4")) {
                edt_answer = edt_answer4;
                edt_answer5.setVisibility(View.GONE);
                edt_answer6.setVisibility(View.GONE);
                edt_answer4.setVisibility(View.VISIBLE);
            } else if (bean.getPinDigit().equals("5")) {
                edt_answer = edt_answer5;
                edt_answer4.setVisibility(View.GONE);
                edt_answer6.setVisibility(View.GONE);
                edt_answer5.setVisibility(View.VISIBLE);
            } else if (bean.getPinDigit().equals("6")) {
                edt_answer = edt_answer6;
                edt_answer4.setVisibility(View.GONE);
                edt_answer5.setVisibility(View.GONE);
                edt_answer6.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Called from outside the fragment; the trimmed PIN must be non-empty, otherwise only a toast
     * is shown and no attempt is counted.
     */
    public void nextAction(){
            if(!TextUtils.isEmpty(edt_answer.getText().toString().trim())){
                decodeKey(bean,edt_answer.getText().toString().trim());
            }else{
                Toast.makeText(mActivity,mActivity.getString(R.string.please_enter_your_password),Toast.LENGTH_SHORT).show();
            }
    }

    private void decodeKey(KeyBean bean, String answer) {
        try{
            CryptLib cryptLib = new CryptLib();
            keyString2 = cryptLib.decryptSimple(bean.getInfo(), answer, CryptLib.generateRandomIV(16));
            // A plaintext shorter than 16 characters makes substring throw, and the outer catch
            // treats that as a wrong PIN.
            keyString2 = keyString2.substring(16,keyString2.length());
            // The marker plus any of Question_0, Question_1 or Question_2 means more questions
            // follow, so the decrypted text travels in the bean to whoever subscribes on the bus.
            if (keyString2.contains("EncryptedPrivateKey") && (keyString2.contains("Question_0") || keyString2.contains("Question_1") || keyString2.contains("Question_2"))) {
                bean.setKeyString2(keyString2);
                EventBus.getBus().post(bean);
            }else{
                // The marker with no question entries means the JSON already carries the private
                // key directly.
                if (!TextUtils.isEmpty(keyString2) && keyString2.contains("EncryptedPrivateKey")) {
                    JSONObject jsonObject = new JSONObject(keyString2);
                    String result = jsonObject.optString("EncryptedPrivateKey");
                    try {
                        String keyString = cryptLib.decryptSimple(result, "", CryptLib.generateRandomIV(16));
                        keyString = keyString.substring(16, keyString.length());
                        // Keeps only what follows the first '-'; for "ab-xyz" that is "xyz", and
                        // with no '-' indexOf gives -1, so the whole string is kept.
                        keyString = keyString.substring(keyString.indexOf("-") + 1, keyString.length());
                        if(!TextUtils.isEmpty(keyString)){
                            goQrCodeLogin(keyString,bean.getAccountName());
                        }else{
                            Toast.makeText(mActivity,mActivity.getString(R.string.error_qrcode_private_incomplete),Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else{
                    // Plaintext without the marker logs out at once, without going through the
                    // three-attempt count.
                    Toast.makeText(mActivity,mActivity.getString(R.string.error_incorrect_password),Toast.LENGTH_SHORT).show();
                    logoutAndClearEOSAccount();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(mActivity,mActivity.getString(R.string.error_incorrect_password),Toast.LENGTH_SHORT).show();
            // Only every third exception in a row leads to logout; the first two just show the
            // toast.
            if(needReset()){
                logoutAndClearEOSAccount();
            }
        }

    }

    /**
     * Increments the counter and reports true on the third call, resetting it to 0, so the calls
     * give false, false, true, false, false, true and so on.
     */
    private boolean needReset() {
        errorCount++;
        if(errorCount>=3){
            errorCount=0;
            return true;
        }
        return false;
    }

    /**
     * Logs out remotely and, in the callback, on the UI thread, removes the current account's
     * encrypted key from local storage before the local logout and closing the activity.
     */
    private void logoutAndClearEOSAccount() {
        UserProxy.getInstance().logout(2, new BaseCallback() {
            @Override
            public void callback() {
                mActivity.runOnUiThread(() -> {
                    if (!TextUtils.isEmpty(AppConfiguration.get().cybchainapiDomain)) {
                        // Both storage handles open the same store, named by the MD5 of
                        // "eos_keys_" plus the app id, the same store goCreate writes to.
                        PersistStorage basicStorage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
                        String keys = basicStorage.getString("keys", "");
                        String[] keyArray = keys.split(",");
                        if (keyArray.length > 0) {
                            String user_key = "";
                            PersistStorage basicStorage2 = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
                            // Looks up the encrypted key recorded for this account id, then drops
                            // both its storage entry (the account name goCreate saved under it)
                            // and its place in the list.
                            String name = basicStorage2.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                            basicStorage.remove(name);
                            List<String> list = new ArrayList<>(Arrays.asList((keyArray)));
                            list.remove(name);
                            // Rebuilds the comma-joined list without the removed key; for example,
                            // "a,b,c" with "b" removed becomes "a,c".
                            for (int i = 0; i < list.size(); i++) {
                                if (TextUtils.isEmpty(user_key)) {
                                    user_key = list.get(i);
                                } else {
                                    user_key = user_key + "," + list.get(i);
                                }
                            }
                            basicStorage.putString("keys", user_key);
                            basicStorage.commit();

                            basicStorage2.remove("_user_pvk" + AppConfiguration.get().ACCOUNT_ID);
                            basicStorage2.commit();
                        }
                    }
                    // Runs whether or not the chain domain is configured, so local logout always
                    // follows the remote one.
                    ActivityHelper.logoutLocal(mActivity);
                    mActivity.finish();
                });
            }
        });
    }

    /**
     * Derives the public key from the decrypted private key; only a successful result with a
     * non-empty key moves on to goCreate.
     */
    private void goQrCodeLogin(String pvk, String accountName) {
        ChainUtil.getPublicKey(pvk, new PublicKeyCallback() {
            @Override
            public void callback(boolean b, String publicKey) {
                if(b&&!TextUtils.isEmpty(publicKey)){
                    final PersistStorage basicStorage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
                    String encrypt_PrivateKey = CodeUtil.encrypt(pvk);
                    // Avoids stacking a second progress dialog when one is already showing.
                    if (progress == null || !progress.isShowing()) {
                        progress = ProgressDialog.show(mActivity, null, getString(R.string.checking), false, false);
                    }
                    goCreate(accountName, encrypt_PrivateKey, pvk, publicKey);
                }else{
                    Toast.makeText(mActivity,mActivity.getString(R.string.answer_wrong),Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Shows a dialog that cannot be cancelled, with the private key, a copy button and a save
     * checkbox. Its next-step button optionally saves the key, signs for the account and posts the
     * login.
     */
    private void goCreate(final String accountName, final String encrypt, final String PrivateKey, final String PublicKey) {
        progress.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity,R.style.GarmerenDialog);
        View view = LayoutInflater.from(mActivity).inflate(R.layout.tip_key_save_view,null);
        TextView tv_content = view.findViewById(R.id.tv_private_key);
        tv_content.setText(PrivateKey);
        View tv_next_step = view.findViewById(R.id.tv_next_step);
        CheckBox checkbox_save = view.findViewById(R.id.check_save);
        TextView tv_copy = view.findViewById(R.id.tv_copy);
        builder.setView(view);
        builder.setCancelable(false);
        builder.create();
        AlertDialog dialog = builder.show();
        tv_next_step.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // In storage, "keys" holds the comma-joined encrypted keys, and each encrypted key
                // is itself an entry whose value is the account name.
                if (checkbox_save.isChecked()) {
                    final PersistStorage basicStorage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
                    String encrypt_keys = basicStorage.getString("keys", "");
                    if (TextUtils.isEmpty(encrypt_keys)) {
                        basicStorage.putString("keys", encrypt);
                        basicStorage.putString(encrypt, accountName);
                        basicStorage.commit();
                    } else {
                        boolean bExist = false;
                        // A key already stored is detected by decrypting each stored entry and
                        // comparing it to the plain private key, so the same key is never appended
                        // twice.
                        if (encrypt_keys.contains(",")) {
                            String[] keys = encrypt_keys.split(",");
                            for (String key : keys) {
                                if (CodeUtil.decrypt(key).equals(PrivateKey)) {
                                    bExist = true;
                                }
                            }
                        } else {
                            if (CodeUtil.decrypt(encrypt_keys).equals(PrivateKey)) {
                                bExist = true;
                            }
                        }
                        if (!bExist) {
                            basicStorage.putString("keys", encrypt_keys + "," + encrypt);
                            basicStorage.putString(encrypt, accountName);
                            basicStorage.commit();
                        }
                    }
                }
                // Reuses the dialog object created in goQrCodeLogin, which goCreate dismissed on
                // entry.
                progress.show();
                ChainUtil.sign(accountName, PrivateKey, new SignChainCallback() {
                    @Override
                    public void callback(boolean b, Sign sign) {
                        progress.dismiss();
                        if (b && sign != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The event carries the public key with an "@cybchain" suffix,
                                    // the signature and the account name; the plain private key is
                                    // also kept in AppConfiguration.pvk before the activity
                                    // closes.
                                    LoginEvent loginEvent = new LoginEvent(PublicKey + "@cybchain", sign.getSignature(), null, accountName, "12", accountName);
                                    AppConfiguration.get().pvk = PrivateKey;
                                    EventBus.getBus().post(loginEvent);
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
                ClipboardManager copy = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                // Places the plain private key on the system clipboard.
                copy.setText(PrivateKey);
                Toast.makeText(mActivity, "copy successful.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sets the bean directly for the normal path and also stores it as Gson JSON in the arguments
     * so onCreate can rebuild it after recreation.
     */
    public static PassWordTwoStepFragemt newInstance(KeyBean bean){
        PassWordTwoStepFragemt fragment = new PassWordTwoStepFragemt();
        fragment.bean = bean;
        Bundle args = new Bundle();
        args.putString("bean", new Gson().toJson(bean));
        fragment.setArguments(args);
        return fragment;
    }
}
