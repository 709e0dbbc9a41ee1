/*
 * Asks the host user to allow a web login and shows their avatar from a profile fetched in the
 * background. On confirmation it calls LoginProxy.allowLoginToWeb with a credential chosen by
 * configuration and reports the result in a toast. The static show entry point checks record
 * permission on M and later, and executeShow saves the payload in the arguments before committing
 * through an overridden show that allows state loss. The login button only works after the profile
 * has loaded and the checkbox is ticked.
 */
package com.garmeren.android.view;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.common.login.LoginProxy;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.android.utils.CryptLib;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.PreferencesUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;

import java.security.NoSuchAlgorithmException;

public class AddWebLoginDialog extends DialogFragment {

    private static final String TAG = "AddWebLoginDialog";

    private View contentView;
    private FragmentActivity mActivity;
    private ImageView ivUserIcon;
    private CheckBox cbAllowLogin;
    private TextView tvCancel;
    private TextView tvLogin;
    /**
     * Payload passed to show, which allowLoginToWeb forwards. It is also kept under "mData" in the
     * arguments so that a recreated instance can recover it.
     */
    private String mData;
    /**
     * Set only when the profile callback succeeds; until then the login button shows the tip
     * instead.
     */
    private Event mEvent;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // Only a system-recreated instance reaches this with mActivity null, and it restores both
        // fields from the host and the arguments.
        if (mActivity == null && getArguments() != null) {
            mActivity = getActivity();
            mData = getArguments().getString("mData");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.dialog_add_web_loginn, container, false);
        // Must run after contentView is assigned, because initView looks up every view inside it.
        init();
        return contentView;
    }


    public static void show(FragmentActivity activity, String data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (SystemUtil.requestRecordPermission(activity)) {
                executeShow(activity, data);
            }
        } else {
            executeShow(activity, data);
        }
    }

    /**
     * init stores the activity and payload and sets the arguments before the fragment is added,
     * since arguments cannot be changed once it is attached.
     */
    private static void executeShow(FragmentActivity activity, String data) {
        AddWebLoginDialog dialog = new AddWebLoginDialog();
        dialog.init(activity, data);
        dialog.showView();
    }

    private void init(FragmentActivity act,String data) {
        mActivity = act;
        mData = data;
        Bundle args = new Bundle();
        args.putString("mData", data);
        setArguments(args);
    }
    private void init() {
        initView();
        initListener();
    }

    private void initListener() {
        tvLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three conditions must hold: the checkbox is ticked, a payload is present and
                // the profile has loaded.
                if(cbAllowLogin.isChecked()&&mData!=null&&mEvent!=null) {
                    // Not cancelable, so it stays up until the login callback dismisses it.
                    final ProgressDialog progress = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.please_wait), false, false);
                    LoginProxy loginProxy = new LoginProxy();
                    String password = "";
                    boolean isEos=false;
                    Log.i("user.loginType", AppConfiguration.get().loginType);
                    // Starts from the stored "password" preference. This value is kept if
                    // encryption throws.
                    password = (String) PreferencesUtil.get(mActivity, "password", "");
                    // When both chain domains are empty and loginType is not "1", the password
                    // becomes the host UserID encrypted with itself under a random IV. Otherwise
                    // isEos is set and the value is read from storage named by the MD5 of
                    // "eos_keys_" plus APP, defaulting to empty.
                    if (TextUtils.isEmpty(AppConfiguration.get().chainDomain)&&TextUtils.isEmpty(AppConfiguration.get().cybchainapiDomain)) {
                        if (!AppConfiguration.get().loginType.equals("1")) {
                            try {
                                CryptLib cryptLib = new CryptLib();
                                User user = UserProxy.getInstance().getHostUser();
                                password = cryptLib.encryptPlainTextWithRandomIV(user.UserID, user.UserID);
                            } catch (NoSuchAlgorithmException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }else {
                        isEos=true;
                        PersistStorage persistStorage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
                        password = persistStorage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                    }

                    loginProxy.allowLoginToWeb(mActivity,password,AppConfiguration.get().ACCOUNT_ID,isEos, mData, new StateCallback() {
                        @Override
                        public void callback(final boolean ret) {

                            // The callback may arrive off the main thread, so dismissal and toasts
                            // are posted to the UI thread. dismissAllowingStateLoss avoids an
                            // exception if state has already been saved.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progress.dismiss();
                                    dismissAllowingStateLoss();
                                    if (ret) {
                                        Toast.makeText(mActivity, R.string.tip_allow_success, Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(mActivity, R.string.tip_qrcode_error, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    });
                }else {
                    Toast.makeText(mActivity, getString(R.string.tip_allow), Toast.LENGTH_SHORT).show();
                }
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void initView() {
        ivUserIcon = (ImageView) contentView.findViewById(R.id.iv_user_icon);
        cbAllowLogin = (CheckBox) contentView.findViewById(R.id.cb_allow_login);
        tvCancel = (TextView) contentView.findViewById(R.id.tv_cancel);
        tvLogin = (TextView) contentView.findViewById(R.id.tv_login);
        // The profile for ACCOUNT_ID loads asynchronously, and the result is handled on the UI
        // thread only while mActivity is set.
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ret == 1 && event != null) {
                                mEvent = event;
                                // The avatar uses initials and a background color derived from the
                                // account, sized to the icon's layout width.
                                FaceLoader.load(mActivity, event.getAccountId(), Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.getAccountId()), ivUserIcon.getLayoutParams().width, ivUserIcon);
                            }
                        }
                    });
                }
            }
        });
    }
    private void showView() {
        final FragmentManager fm = mActivity.getSupportFragmentManager();
        this.show(fm, "addchataction");
    }

    /**
     * Commits with commitAllowingStateLoss, so showing after the activity has saved its state does
     * not throw, but the fragment may be lost on restore.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }
}
