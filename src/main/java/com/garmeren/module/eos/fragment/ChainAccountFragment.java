/*
 * Lets the user enter a 12-character account name in twelve one-character boxes, then either logs
 * in to that chain account or creates it. Typing goes through an EditText whose text watcher moves
 * each character into a shared buffer and empties the field, while the delete key trims the
 * buffer. The build button joins the boxes and looks for a private key saved on the device for
 * that name. If none is saved, it queries the chain profile to choose between offering creation
 * and logging in. Both paths sign with ChainUtil and post a LoginEvent on the event bus, and a
 * single progress dialog field is shown and dismissed across these asynchronous callbacks.
 */
package com.garmeren.module.eos.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.Key;
import com.garmeren.android.eos.bean.Sign;
import com.garmeren.android.eos.callback.KeyAccountCallback;
import com.garmeren.android.eos.callback.KeyChainCallback;
import com.garmeren.android.eos.callback.ProfileChainCallback;
import com.garmeren.android.eos.callback.PublicKeyCallback;
import com.garmeren.android.eos.callback.SignChainCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.LoginEvent;
import com.garmeren.android.utils.CodeUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.FontTextView;

import java.util.List;

public class ChainAccountFragment extends Fragment {
    private static final String TAG = "ChainAccountFragment";
    private View contentView;
    private Activity activity;
    private FontTextView buildButton;
    /**
     * The twelve boxes, filled in order from index 0; the build button reads them back to form the
     * account name.
     */
    private TextView[] TextViews;
    private EditText editAccountName;
    /**
     * Shared by the button handler, goLogin and goCreate: it is created on the first check and
     * later reshown with show(), so each callback that ends a flow dismisses this same instance.
     */
    private ProgressDialog progress;
    /**
     * Characters typed so far; it can hold up to 13, though only the first 12 reach the boxes.
     */
    private StringBuffer stringBuffer = new StringBuffer();
    /**
     * Buffer length after the latest append, used by onKeyDelete as the end index to remove; it
     * starts at 12 and is set back to 12 when a delete finds it at 0.
     */
    private int count = 12;
    /**
     * Copy of the buffer's contents, refreshed after every append and delete.
     */
    private String inputContent;


    public static ChainAccountFragment newInstance() {
        ChainAccountFragment fragment = new ChainAccountFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is kept here; onCreateView also reassigns activity from
        // getActivity(), and toasts and dialogs use whichever value was set last.
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_chain_account, container, false);
        activity = getActivity();
        init();
        return this.contentView;
    }

    private void init() {
        initView();
        initListener();
    }

    private void initView() {
        editAccountName = contentView.findViewById(R.id.edit_account_name);
        buildButton = contentView.findViewById(R.id.build_button);
        // The array size and the twelve ids match the exact 12-character length the build button
        // requires.
        TextViews = new TextView[12];
        TextViews[0] = contentView.findViewById(R.id.tv_1);
        TextViews[1] = contentView.findViewById(R.id.tv_2);
        TextViews[2] = contentView.findViewById(R.id.tv_3);
        TextViews[3] = contentView.findViewById(R.id.tv_4);
        TextViews[4] = contentView.findViewById(R.id.tv_5);
        TextViews[5] = contentView.findViewById(R.id.tv_6);
        TextViews[6] = contentView.findViewById(R.id.tv_7);
        TextViews[7] = contentView.findViewById(R.id.tv_8);
        TextViews[8] = contentView.findViewById(R.id.tv_9);
        TextViews[9] = contentView.findViewById(R.id.tv_10);
        TextViews[10] = contentView.findViewById(R.id.tv_11);
        TextViews[11] = contentView.findViewById(R.id.tv_12);
        // The field is emptied after every keystroke, so it never shows text and its cursor is
        // hidden.
        editAccountName.setCursorVisible(false);
    }


    private void initListener() {
        editAccountName.addTextChangedListener(textWatcher);
        editAccountName.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Delete on key-down is always consumed by returning true, so the EditText never
                // handles it and only the buffer changes; the result of onKeyDelete does not alter
                // this.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (onKeyDelete()) {

                    }
                    return true;
                }
                return false;
            }
        });
        buildButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringBuilder sb = new StringBuilder();
                for (TextView textView : TextViews) {
                    String s = textView.getText().toString();
                    sb.append(s);
                }
                // Boxes never filled add empty text, so a name shorter than 12 fails the length
                // check; trim removes spaces at either end before counting.
                final String accountName = sb.toString().trim();
                if (TextUtils.isEmpty(accountName) || !(accountName.length() == 12)) {
                    Toast.makeText(activity, R.string.tip_az, Toast.LENGTH_SHORT).show();
                    return;
                }
                // check if have account at device
                PersistStorage persistStorage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
                String keys = persistStorage.getString("keys", "");
                String pvk = "";
                // Lookup proceeds only when at most two keys are stored: no comma means zero or
                // one, and a comma with fewer than three parts means two. For example "a,b" splits
                // into 2 parts and continues, while "a,b,c" gives 3 and shows the maximum-reached
                // toast.
                if (!keys.contains(",") || keys.split(",").length < 3) {
                    if (progress == null || !progress.isShowing()) {
                        progress = ProgressDialog.show(activity, null, getString(R.string.checking), false, false);
                    }
                    // With an empty store, split yields one empty string, whose lookup returns ""
                    // and leaves pvk empty.
                    String[] pks = keys.split(",");
                    for (String key : pks) {
                        String userName = persistStorage.getString(key, "");
                        // The first stored key mapped to exactly this name is decrypted and used
                        // to log in, skipping the chain profile query.
                        if (!TextUtils.isEmpty(userName) && userName.equals(accountName)) {
                            pvk = CodeUtil.decrypt(key);
                            break;
                        }
                    }
                    if (TextUtils.isEmpty(pvk)) {
                        // With no saved key, a failed profile query is treated as the name being
                        // free, so creation is offered; a successful query means the name is
                        // taken.
                        ChainUtil.getProfile(accountName, new ProfileChainCallback() {
                            @Override
                            public void callback(boolean success, final String profile) {
                                if (!success) {
                                    progress.dismiss();
                                    AlertDialog.Builder buildNotice = new AlertDialog.Builder(activity, R.style.GarmerenDialog);
                                    buildNotice.setTitle(R.string.tips);
                                    buildNotice.setMessage(R.string.tip_create_info);
                                    buildNotice.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Progress was dismissed before the notice appeared,
                                            // so it is reshown while goCreate fetches a new key
                                            // pair.
                                            progress.show();
                                            goCreate(accountName);

                                        }
                                    });
                                    buildNotice.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    buildNotice.setCancelable(false);
                                    buildNotice.show();
                                } else {
                                    // A taken name can still be logged into when AppConfiguration
                                    // already holds a private key from an earlier login in this
                                    // process; otherwise the name is reported as existing.
                                    if (!TextUtils.isEmpty(AppConfiguration.get().pvk)) {
                                        goLogin(accountName, AppConfiguration.get().pvk);
                                    } else {
                                        progress.dismiss();
                                        Toast.makeText(activity, R.string.user_exist, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });
                    } else {
                        //login
                        goLogin(accountName, pvk);
                    }
                } else {
                    Toast.makeText(activity, R.string.tip_than_max, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        });

    }

    private void goLogin(final String accountName, final String pvk) {
        // Three asynchronous steps come before signing: derive the public key from pvk, list the
        // accounts for that public key, and require the first listed account to equal accountName.
        // Each failure branch dismisses progress and shows user_exist.
        ChainUtil.getPublicKey(pvk, new PublicKeyCallback() {
            @Override
            public void callback(boolean success, final String puk) {
                if (success) {
                    ChainUtil.getKeyAccounts(puk, new KeyAccountCallback() {
                        @Override
                        public void callback(final boolean success, List<String> accounts) {
                            if (success && accounts.size() > 0) {
                                // Only the first account is compared, so a key controlling several
                                // accounts logs in only when the requested name is listed first.
                                if (accountName.equals(accounts.get(0))) {
                                    ChainUtil.sign(accountName, pvk, new SignChainCallback() {
                                        @Override
                                        public void callback(boolean success, Sign sign) {
                                            progress.dismiss();
                                            if (success && sign != null) {
                                                // The public key gets the "@cybchain" suffix, and
                                                // goCreate builds the same event shape. On success
                                                // the private key is kept in AppConfiguration, where
                                                // the button handler reuses it for names that
                                                // already exist.
                                                LoginEvent loginEvent = new LoginEvent(puk + "@cybchain", sign.getSignature(), null, accountName, "12", accountName);
                                                AppConfiguration.get().pvk = pvk;
                                                EventBus.getBus().post(loginEvent);
                                            } else {
                                                Toast.makeText(activity, "failed,please try again.", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                } else {
                                    progress.dismiss();
                                    Toast.makeText(activity, R.string.user_exist, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                progress.dismiss();
                                Toast.makeText(activity, R.string.user_exist, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    progress.dismiss();
                    Toast.makeText(activity, R.string.user_exist, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void goCreate(final String accountName) {
        // Once a key pair is generated, progress is dismissed at once so it does not cover the key
        // dialog.
        ChainUtil.getKey(false, new KeyChainCallback() {
            @Override
            public void callback(boolean success, final Key key) {
                progress.dismiss();
                if (success) {
                    AlertDialog.Builder saveKeyDialog = new AlertDialog.Builder(activity, R.style.GarmerenDialog);
                    View view = LayoutInflater.from(activity).inflate(R.layout.tip_key_save_view, null);
                    TextView tvPrivateKey = view.findViewById(R.id.tv_private_key);
                    // The private key is shown in plain text so the user can record it; the dialog
                    // cannot be cancelled, so the next-step view is the only way out.
                    tvPrivateKey.setText(key.getPrivateKey());
                    final TextView nextStep = view.findViewById(R.id.tv_next_step);
                    final CheckBox checkBox = view.findViewById(R.id.check_save);
                    TextView copy = view.findViewById(R.id.tv_copy);
                    saveKeyDialog.setView(view);
                    saveKeyDialog.setCancelable(false);
                    saveKeyDialog.create();
                    final AlertDialog dialog = saveKeyDialog.show();
                    nextStep.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // The key is stored only when the box is checked. It is encrypted,
                            // appended to the "keys" list with a comma unless the list is empty,
                            // and mapped to the account name, which is the format the button
                            // handler reads back.
                            if (checkBox.isChecked()) {
                                PersistStorage persistStorage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
                                String encrypt = CodeUtil.encrypt(key.getPrivateKey());
                                String keys = persistStorage.getString("keys", "");
                                if (TextUtils.isEmpty(keys)) {
                                    persistStorage.putString("keys", encrypt);
                                } else {
                                    persistStorage.putString("keys", keys + "," + encrypt);
                                }
                                persistStorage.putString(encrypt, accountName);
                                persistStorage.commit();
                            }
                            // Login continues whether or not the key was saved, and signing uses
                            // the new private key directly.
                            progress.show();
                            ChainUtil.sign(accountName, key.getPrivateKey(), new SignChainCallback() {
                                @Override
                                public void callback(boolean success, Sign sign) {
                                    progress.dismiss();
                                    if (success && sign != null) {
                                        LoginEvent loginEvent = new LoginEvent(key.getPublicKey() + "@cybchain", sign.getSignature(), null, accountName, "12", accountName);
                                        AppConfiguration.get().pvk = key.getPrivateKey();
                                        EventBus.getBus().post(loginEvent);
                                    } else {
                                        Toast.makeText(activity, R.string.tip_failed, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    });
                    copy.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Puts the private key on the system clipboard so the user can store
                            // it elsewhere.
                            ClipboardManager systemService = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                            systemService.setText(key.getPrivateKey());
                            Toast.makeText(activity, R.string.tip_copy_success, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The setText("") calls below re-enter this callback with empty text, which this
            // branch ignores.
            if (s.toString().equals("")) {

            } else {
                // Once 13 characters are buffered, further input is dropped by emptying the field.
                if (stringBuffer.length() > 12) {
                    editAccountName.setText("");
                    return;
                }
                // Appends all text typed since the last clear, usually one character; pasted text
                // adds several at once, cut so the buffer never exceeds 13.
                stringBuffer.append(s, 0, Math.min(s.length(), 13 - stringBuffer.length()));
                editAccountName.setText("");
                // Example: after typing "abc" the buffer is "abc", count becomes 3 and boxes 0 to
                // 2 show a, b and c. A 13th character stays in the buffer, but the i < 12 check
                // keeps it out of the boxes.
                count = stringBuffer.length();
                inputContent = stringBuffer.toString();
                for (int i = 0; i < stringBuffer.length(); i++) {
                    if (i < 12) {
                        TextViews[i].setText(String.valueOf(inputContent.charAt(i)));
                    }
                }
            }
        }
    };

    /**
     * Removes the last entered character and clears its box.
     *
     * @return true when nothing was left to delete
     */
    public boolean onKeyDelete() {
        // Returns true only when count has reached 0, resetting count to 12 without touching the
        // buffer.
        if (count == 0) {
            count = 12;
            return true;
        }
        if (stringBuffer.length() > 0) {
            // Removes the character at count - 1, which is the buffer's end because count is kept
            // equal to its length. Example: buffer "abcd" with count 4 deletes index 3, leaves
            // count 3 and clears TextViews[3].
            stringBuffer.delete(count - 1, count);
            count--;
            inputContent = stringBuffer.toString();
            // Going from 13 characters to 12 leaves length 12, and index 12 has no box, so the
            // last box, index 11, is cleared instead.
            if (stringBuffer.length() == 12) {
                TextViews[stringBuffer.length() - 1].setText("");
            } else {
                TextViews[stringBuffer.length()].setText("");
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
