/*
 * Runs the sign-in, sign-up and first-profile screens by swapping fragments into one container,
 * with Otto bus events choosing which screen or login to run. A third-party login goes through a
 * LoginProxy that reports back to onSuccess or onError. Each finished login, registration or
 * QR-code scan becomes a LoginEvent for whenLogined, and the shared signCallback saves the
 * returned user. getHostProfile and hostProfile then store the profile, may create chain keys, and
 * call executeSt, which either shows the profile-creation screen or opens the container activity.
 * The progress dialog, loginProxy, mProfile, mTimer and the ui code are shared state that these
 * asynchronous steps read and reset.
 */
package com.garmeren.android.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Update;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.common.login.LoginCallback;
import com.garmeren.android.common.login.LoginProxy;
import com.garmeren.android.common.push.PushProxy;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.Key;
import com.garmeren.android.eos.bean.QRcodeLoginBean;
import com.garmeren.android.eos.bean.Sign;
import com.garmeren.android.eos.callback.KeyAccountCallback;
import com.garmeren.android.eos.callback.KeyChainCallback;
import com.garmeren.android.eos.callback.ProfileChainCallback;
import com.garmeren.android.eos.callback.PublicKeyCallback;
import com.garmeren.android.eos.callback.SignChainCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.GoHomeEvent;
import com.garmeren.android.events.LoginEvent;
import com.garmeren.android.events.LoginSwitchEvent;
import com.garmeren.android.events.LoginWithSynchroEvent;
import com.garmeren.android.events.LogoutEvent;
import com.garmeren.android.events.RegisterEvent;
import com.garmeren.android.fragments.AnonymousFragment;
import com.garmeren.android.fragments.CreateProfileFragment;
import com.garmeren.android.fragments.LoginFragment;
import com.garmeren.android.fragments.PrivacyFragment;
import com.garmeren.android.fragments.RegisterFragment;
import com.garmeren.android.fragments.WelcomeFragment;
import com.garmeren.android.fragments.WelcomeVideoFragment;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Temp;
import com.garmeren.android.model.User;
import com.garmeren.android.service.AliveService;
import com.garmeren.android.service.IMService;
import com.garmeren.android.service.LocationService;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.CodeUtil;
import com.garmeren.android.utils.CryptLib;
import com.garmeren.android.utils.CustomerEditExtraFactory;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.PreferencesUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.module.cupid.fragment.CreateCupidProfileStepOneFragment;
import com.garmeren.module.cupid.fragment.CreateCupidProfileStepThreeFragment;
import com.garmeren.module.cupid.fragment.CreateCupidProfileStepTwoFragment;
import com.garmeren.module.eos.fragment.ChainAccountFragment;
import com.garmeren.module.eos.fragment.ExistAccountFragment;
import com.garmeren.module.garrifm.AutoCreateAccountFragment;
import com.garmeren.module.wepro.fragment.WeproBioStepFragment;
import com.garmeren.module.wepro.fragment.WeproStepFragment;
import com.garmeren.module.zodiac.ClaimZodiacFragment;
import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.PreLoginResultListener;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.InitResult;
import com.squareup.otto.Subscribe;
import com.xdandroid.hellodaemon.DaemonEnv;
import com.xdandroid.hellodaemon.IntentWrapper;
import com.xys.libzxing.zxing.encoding.EncodingUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

/**
 * Implements LoginCallback so that a LoginProxy started here reports third-party results to
 * onSuccess and onError. Bus subscriptions live from onCreate to onDestroy.
 */
public class LoginActivity extends DefaultActivity implements LoginCallback {
    private final String TAG = "LoginActivity";
    /**
     * Code of the screen now shown, using the same values as LoginSwitchEvent.which; -1 means the
     * welcome screen. beBack reads it to decide whether to finish and sets it again after popping
     * a fragment.
     */
    private int ui;
    /**
     * Fragment last placed by showUI. showDebugBtn and onActivityResult check its type, and showUI
     * case -2 reuses it when it is an AutoCreateAccountFragment.
     */
    private Fragment currFragment;
    /**
     * Assigned in onCreate after the first showUI call, and used as the anchor view for every
     * Snackbar in this activity.
     */
    private View frameLayout;
    private View debugBtn;
    private ActionBar actionBar;
    /**
     * Type number of the last third-party success, set in onSuccess; when it is 5, signCallback
     * stores unionid.
     */
    private int currentLoginType;
    /**
     * Guard for showUI case 5: the first event starts that login and clears the flag, later ones
     * are ignored until onResume sets it back to true.
     */
    private boolean isoncl = true;
    /**
     * Proxy of the third-party login in progress. It is replaced for each new login and cleared in
     * onSuccess and onError, which stops later permission and activity results from reaching it
     * where a null check exists.
     */
    private LoginProxy loginProxy;
    /**
     * Pending server request from login or registration, cancelled in onDestroy so its callback is
     * not run for a destroyed activity.
     */
    private Call loginCall;
    /**
     * One progress dialog shared by whenLogined, whenRegister and goQrCodeLogin; signCallback
     * dismisses it and sets it to null so the next step creates a fresh one.
     */
    private ProgressDialog progress;
    /**
     * Last registration request, kept so that a PIN returned with request code 0 in
     * onActivityResult can resend the same registration with the PIN filled in.
     */
    private RegisterEvent registerEvent;
    /**
     * Profile of the logged-in user, set by hostProfile and whenGoHome; the GO_VALIDATE branches
     * of delayHandler act only when it is non-null.
     */
    Event mProfile;
    /**
     * Extra data from a type 10 third-party login; showUI cases 39 and 48 pass it to
     * CustomerEditExtraFactory.
     */
    private String linkedInfo;
    /**
     * Extra value of the last third-party success; signCallback writes it to the unionid storage
     * when currentLoginType is 5, and whenLogined sends the stored copy to the server.
     */
    private String unionid = "";
    /**
     * Preferences file holding the "loginType" int: reset to 1 in onCreate and overwritten with
     * the real type in onSuccess.
     */
    private SharedPreferences mySharedPreferences;
    private SharedPreferences.Editor editor;
    /**
     * Dialog showing the sign-in QR code; mTimerHandler closes it once a scan result with a
     * private key arrives.
     */
    private AlertDialog qrCodeShow;
    /**
     * Timer that polls the QR login token every 6 seconds; it is cancelled by the close button, by
     * a successful scan result and in onDestroy.
     */
    private Timer mTimer;

    /**
     * Result of the phone-number auth environment check, filled either at once or after
     * READ_PHONE_STATE is granted.
     */
    private InitResult mAutCheckResult;

    /**
     * Phone-number auth helper; stays null unless initPhoneLogin ran in onCreate, and showUI case
     * 6 falls back to LoginProxy type 6 when it is null.
     */
    PhoneNumberAuthHelper mAlicomAuthHelper = null;

    /**
     * Last token from the phone-number auth helper, used to build the account string for
     * whenLogined.
     */
    private String mToken;

    private AlertDialog mDialog;

    /**
     * Callbacks of requestPermission, stored under the request code passed to requestPermissions;
     * the map is created lazily on the first request.
     */
    private SparseArray<PermissionCallback> mPerMissionCallbackCache;

    /**
     * Request code for the next requestPermission call, starting at 0 and increased after each
     * request so that each pending request gets its own key.
     */
    private int mCurrentPermissionRequestCode = 0x00;

    /**
     * Result of requestPermission; the shown calls always pass false for realTime, both when every
     * permission is already granted and below API 23.
     */
    public interface PermissionCallback {
        void onPermissionGranted(boolean realTime);
        void onPermissionDenied(boolean realTime);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The activity_login layout must be set before the findViewById calls below and before
        // showUI puts a fragment into R.id.container.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Applies the accent theme to the account screens and persists the configuration at once
        // so the value is kept after a restart.
        AppConfiguration.get().accountThemeResId = R.style.AppAccentTheme;
        AppConfiguration.save();
        // Registers the @Subscribe methods (showUI, showQrCodeUI, whenLogined, whenRegister,
        // whenGoHome) on the shared bus; onDestroy unregisters them.
        EventBus.getBus().register(this);
        actionBar = getSupportActionBar();
        mySharedPreferences = getSharedPreferences("loginType", Context.MODE_PRIVATE);
        editor = mySharedPreferences.edit();
        // Each start resets the stored login type to 1; onSuccess replaces it with the type of the
        // third-party login that succeeded.
        editor.putInt("loginType", 1);
        editor.commit();
        // Button that lets a developer enter another debug API host; showDebugBtn shows it only in
        // debuggable builds on the welcome and login screens.
        debugBtn = findViewById(R.id.debug_btn);
        debugBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hides the status bar before the dialog opens; showUI shows it again on any
                // screen other than the welcome screen.
                SystemUtil.hideSystemStatusBar(LoginActivity.this);
                final EditText textBox = new EditText(LoginActivity.this);
                // Pre-filled host shown in the text box; the user can edit it before confirming.
                textBox.setText("api.service.example");
                AlertDialog.Builder debugApi = new AlertDialog.Builder(LoginActivity.this, R.style.GarmerenDialog)
                        .setTitle("Update Debug API")
                        .setView(textBox)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String api = textBox.getText().toString();
                                // Stores whatever text the box holds, including an empty string,
                                // as the debug API host.
                                AppConfiguration.get().setDebugApi(api);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                debugApi.show();

            }
        });

        // Screen code chosen by the caller of goActivity; without the extra the default -1 opens
        // the welcome screen.
        final int loginType = getIntent().getIntExtra("login_flag", -1);
        // Called directly instead of through the bus, so the first screen is set up before
        // onCreate returns.
        showUI(new LoginSwitchEvent(loginType));

        frameLayout = findViewById(R.id.container);

        // Runtime permissions exist from API 23 on, so the start-up permission request is made
        // only there; onRequestPermissionsResult asks again for code 12.
        int currentApiLevel = Build.VERSION.SDK_INT;
        if (currentApiLevel >= Build.VERSION_CODES.M) {
            SystemUtil.requestInitPermission(this);
        }
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String operator = manager.getSimOperator();
        // getSimOperator can return an empty string without a SIM, which fails the prefix test, so
        // phone-number login is set up only for matching operators and mAlicomAuthHelper stays
        // null otherwise.
        if (operator != null) {
            if (operator.startsWith("460")) { // SIM 卡是中国的
                initPhoneLogin();
            }
        }
        // Clears the stop flag before the keep-alive service is started or bound, then asks for
        // the battery and whitelist settings for this app name.
        AliveService.sShouldStopService = false;
        DaemonEnv.startServiceMayBind(AliveService.class);
        IntentWrapper.whiteListMatters(this, AppConfiguration.get().APP);
    }

    private void showDebugBtn() {
        // Release builds always hide the button; debuggable builds show it only on the welcome and
        // login screens, checked again after each screen switch.
        if (!SystemUtil.isDebuggable(this)) {
            debugBtn.setVisibility(View.GONE);
        } else {
            if (currFragment instanceof WelcomeFragment || currFragment instanceof LoginFragment)
                debugBtn.setVisibility(View.VISIBLE);
            else
                debugBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables the type 5 login guard each time the activity returns to the foreground.
        isoncl = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar Up arrow follows the same path as the Back key through beBack.
        if (item.getItemId() == android.R.id.home) {
            beBack();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back is routed through beBack so that the ui code and action bar title follow the fragment
     * that becomes visible.
     */
    public void onBackPressed() {
        beBack();
    }

    /**
     * Finishes on the welcome screen or when only one back-stack entry is left; otherwise pops one
     * entry, then sets ui and the title from the top fragment. Types not listed, such as the
     * profile screens, set ui to -1 and hide the action bar, so the next Back on them finishes the
     * activity.
     */
    private void beBack() {
        if (ui == -1) {
            finish();
            return;
        }
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
            return;
        }
        super.onBackPressed();
        Fragment fragment = getLastFragment();
        if (fragment instanceof LoginFragment) {
            ui = 1;
            actionBar.show();
            setActionBarTitle(getString(R.string.signin));
        } else if (fragment instanceof RegisterFragment) {
            ui = 0;
            actionBar.show();
            setActionBarTitle(getString(R.string.signup));
        } else if (fragment instanceof WeproBioStepFragment) {
            ui = 39;
            actionBar.show();
            setActionBarTitle("Bio");
        } else if (fragment instanceof WeproStepFragment) {
            ui = 48;
            actionBar.show();
            setActionBarTitle("Interest");
        } else {
            ui = -1;
            actionBar.hide();
        }
    }

    /**
     * Walks the fragment list from the end and returns the first non-null entry; for example [A,
     * B, null] gives B. An empty or null list gives null, which beBack treats like an unlisted
     * type.
     */
    private Fragment getLastFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null && fragments.size() > 0) {
            if (fragments != null && fragments.size() > 0) {
                for (int i = 1; i <= fragments.size(); ++i) {
                    Fragment fragment = fragments.get(fragments.size() - i);
                    if (fragment != null) {
                        return fragment;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void onDestroy() {
        // Unregisters from the bus first so that no event reaches the activity while it is being
        // torn down.
        EventBus.getBus().unregister(this);
        if (loginCall != null) {
            loginCall.cancel();
        }
        // Stops QR polling so the timer thread does not keep posting to mTimerHandler after
        // destruction.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mAlicomAuthHelper != null) { // 销毁
            mAlicomAuthHelper.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 12 repeats the start-up permission request; 32 and 33 retry third-party login types
        // 6 and 7 once the user has answered; any other code, including codes from
        // requestPermission, starts LocationService.
        if (requestCode == 12) {
            SystemUtil.requestInitPermission(this);
        } else if (requestCode == 32) {
            if (loginProxy != null)
                loginProxy.login(6, this, this);
        } else if (requestCode == 33) {
            loginProxy.login(7, this, this);
        } else {
            Intent locationIntent = new Intent(this, LocationService.class);
            startService(locationIntent);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results without data are ignored entirely, including a cancelled PIN screen.
        if (data != null) {
            switch (requestCode) {
                // These request codes belong to the third-party login flows and are handed to the
                // active loginProxy, which finishes the login and calls onSuccess or onError.
                case 32973:
                case 64206:
                case 9001:
                case 24287:
                case 31257:
                case 2345:
                case 3672:
                case 140:
                case 4001:
                    if (loginProxy != null)
                        loginProxy.onActivityResult(requestCode, resultCode, data);
                    break;
                // Code 0 carries the PIN entered on the validation screen; the saved registerEvent
                // is resent with it, so whenRegister must have run first.
                case 0:
                    registerEvent.pin = data.getStringExtra("pin");
                    whenRegister(registerEvent);
                    break;
            }
            // The anonymous screen handles its own results as well, whatever the request code.
            if (null != currFragment && currFragment instanceof AnonymousFragment) {
                currFragment.onActivityResult(requestCode, resultCode, data);
            }

        }
    }

    @Subscribe
    public void showUI(LoginSwitchEvent event) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (event.which == 6) {
            // Uses one-tap phone-number auth with a 5000 ms token timeout when the helper exists
            // and the network allows it; otherwise Firebase is initialised, ignoring any error,
            // and LoginProxy type 6 runs.
            if (mAlicomAuthHelper != null && mAlicomAuthHelper.checkAuthEnvEnable().isCan4GAuth()){
                mAlicomAuthHelper.getLoginToken(5000);
            }else {
                try {
                    FirebaseApp.initializeApp(this);
                } catch (Exception e) {
                }
                loginProxy = new LoginProxy();
                loginProxy.login(6, this, this);
            }
            return;
        } else if (event.which == 7) {
            loginProxy = new LoginProxy();
            loginProxy.login(7, this, this);
            return;
        }
        else if (event.which == 5) {
            // The isoncl guard stops repeated events from starting several type 0 logins before
            // onResume.
            if (isoncl) {
                loginProxy = new LoginProxy();
                loginProxy.login(0, this, this);
                isoncl = false;
            }
            return;
        }else if (event.which == 4) {
            loginProxy = new LoginProxy();
            loginProxy.login(1, this, this);
            return;
        } else if (event.which == 2) {
            loginProxy = new LoginProxy();
            loginProxy.login(2, this, this);
            return;
        } else if (event.which == 3) {
            loginProxy = new LoginProxy();
            loginProxy.login(3, this, this);
            return;
        }  else if (event.which == 8) {
            loginProxy = new LoginProxy();
            loginProxy.login(8, this, this);
            return;
        } else if (event.which == 9) {
            loginProxy = new LoginProxy();
            loginProxy.login(9, this, this);
            return;
        } else if (event.which == 10) {
            loginProxy = new LoginProxy();
            loginProxy.login(10, this, this);
            return;
        } else if (event.which == 11) {
            loginProxy = new LoginProxy();
            loginProxy.login(11, this, this);
            return;
        }else if (event.which == 13) {
            loginProxy = new LoginProxy();
            loginProxy.login(13, this, this);
            return;
        }else if (event.which == -1) {
            ui = event.which;
            // The welcome_images manifest meta-data decides the screen: any value containing
            // ".mp4" gives the video welcome, anything else the image welcome.
            String welcome_images = SystemUtil.getActivityMetaData(this, "welcome_images");
            if (welcome_images.contains(".mp4"))
                currFragment = WelcomeVideoFragment.newInstance();
            else
                currFragment = WelcomeFragment.newInstance();
            actionBar.hide();
        } else if (event.which == -2) {
            // When the auto-create screen is showing, it is only re-enabled and ui becomes 25; the
            // same fragment object is then passed to replace below.
            if (currFragment instanceof AutoCreateAccountFragment) {
                ((AutoCreateAccountFragment) currFragment).setEnable();
                ui = 25;
            } else {
                currFragment = CreateProfileFragment.newInstance(event.firstName, event.lastName, event.iconUrl, "");
                ui = event.which;
                actionBar.show();
                actionBar.setTitle(R.string.change_userinfo);
            }
        } else if (event.which == -3) {
            // The three cupid steps differ only in fragment class, each passing the name and icon
            // from the event with the same fixed code string.
            currFragment = CreateCupidProfileStepOneFragment.newInstance(event.firstName, event.lastName, event.iconUrl, "1800352");
            ui = event.which;
            actionBar.show();
            actionBar.setTitle("LiveCupid");
        } else if (event.which == -4) {
            currFragment = CreateCupidProfileStepTwoFragment.newInstance(event.firstName, event.lastName, event.iconUrl, "1800352");
            ui = event.which;
            actionBar.show();
            actionBar.setTitle("LiveCupid");
        } else if (event.which == -5) {
            currFragment = CreateCupidProfileStepThreeFragment.newInstance(event.firstName, event.lastName, event.iconUrl, "1800352");
            ui = event.which;
            actionBar.show();
            actionBar.setTitle("LiveCupid");
        } else if (event.which == 1) {
            currFragment = LoginFragment.newInstance();
            ui = event.which;
            actionBar.show();
            // A stored GID means an account already exists on the device, so the screen is titled
            // as switching user instead of signing in.
            if (AppConfiguration.get().GID != null) {
                setActionBarTitle(getString(R.string.switch_user));
            } else {
                setActionBarTitle(getString(R.string.signin));
            }
        } else if (event.which == 20) {
            currFragment = AnonymousFragment.newInstance();
            ui = event.which;
            actionBar.hide();
        } else if (event.which == 0) {
            ui = event.which;
            currFragment = RegisterFragment.newInstance();
            actionBar.show();
            setActionBarTitle(getString(R.string.signup));
        } else if (event.which == 39) {
            ui = event.which;
            currFragment = CustomerEditExtraFactory.getInstance(linkedInfo);
            actionBar.show();
            setActionBarTitle("Bio");
        } else if (event.which == 48) {
            ui = event.which;
            // The linked data is passed to the interest screen only when it is non-empty and the
            // app name is "wepro"; every other case gets the empty editor.
            if (!TextUtils.isEmpty(linkedInfo) && "wepro".equals(AppConfiguration.get().APP)) {
                currFragment = CustomerEditExtraFactory.newInstance(linkedInfo);
            } else {
                currFragment = CustomerEditExtraFactory.newInstance();
            }
            actionBar.show();
            setActionBarTitle("Interest");
        } else if (event.which == 23) {
            ui = event.which;
            currFragment = ClaimZodiacFragment.newInstance();
            setActionBarTitle("Free claim");
            actionBar.hide();
        } else if (event.which == 12) {
            currFragment = ChainAccountFragment.newInstance();
            ui = event.which;
            actionBar.show();
            setActionBarTitle(getString(R.string.login));
        }else if (event.which == 25) {
            currFragment = AutoCreateAccountFragment.newInstance();
            ui = event.which;
            actionBar.show();
            setActionBarTitle(getString(R.string.signup));
        }else if (event.which == 19) {
            currFragment = ExistAccountFragment.newInstance();
            ui = event.which;
            actionBar.show();
            setActionBarTitle(getString(R.string.input));
        }else if (event.which == 24) {
            // Guest login skips the fragment change and goes straight to the server with "id" plus
            // the stored guest id and the stored guest password.
            whenLogined(new LoginEvent("id" + AppConfiguration.get().guestId, AppConfiguration.get().guestPassword, "guest", null, null, null));
            return;
        }else if (event.which == 21
                || event.which == 22) {
            // 21 opens the privacy policy and 22 the terms, each through goPolicy or goTerms,
            // which pick a viewer from the file extension.
            ui = event.which;
            actionBar.show();
            if (event.which == 21) {
                setActionBarTitle(getString(R.string.privacy_policy));
                currFragment = goPolicy();
            } else {
                setActionBarTitle(getString(R.string.terms_service));
                currFragment = goTerms();
            }
        }
        // A code that no branch matches leaves currFragment as it was, so the previous fragment is
        // placed again.
        transaction.replace(R.id.container, currFragment);
        transaction.addToBackStack(null);
        // Committing with state loss allowed lets this run even after the activity state has been
        // saved, for example when a network callback triggers it late; such a change can be lost
        // on restore.
        transaction.commitAllowingStateLoss();
        // Only the welcome screen keeps the status bar hidden.
        if (event.which != -1) {
            SystemUtil.showSystemStatusBar(this);
        }
        showDebugBtn();
    }

    private void initPhoneLogin() {
        // The token listener runs on the auth library's thread, so both outcomes hop to the UI
        // thread before touching views or starting a login.
        mAlicomAuthHelper = PhoneNumberAuthHelper.getInstance(this, new TokenResultListener() {
            @Override
            public void onTokenSuccess(final String s) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mToken = s;
                        mAlicomAuthHelper.quitAuthActivity();
                        // A token that parses as JSON is not used for login; any other token gets
                        // a fixed suffix and goes to whenLogined as login type "6".
                        if (!ChainUtil.isJson(mToken)) {
                            LoginEvent loginEvent = new LoginEvent(mToken + "@aliyun", null, null, null, "6", null);
                            whenLogined(loginEvent);
                        }
                    }
                });

            }

            @Override
            public void onTokenFailed(String s) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LoginActivity.this, "请开启移动网络后重试.", Toast.LENGTH_LONG).show();
                        mAlicomAuthHelper.quitAuthActivity();
                    }
                });
            }
        });
        mAlicomAuthHelper.setDebugMode(false);
        // When READ_PHONE_STATE is missing, the environment check waits until the user grants it;
        // a denial leaves mAutCheckResult null.
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            requestPermission(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionCallback() {
                @Override
                public void onPermissionGranted(boolean realTime) {
                    mAutCheckResult = mAlicomAuthHelper.checkAuthEnvEnable();
                }

                @Override
                public void onPermissionDenied(boolean realTime) {
                }
            });
        } else {
            mAutCheckResult = mAlicomAuthHelper.checkAuthEnvEnable();
        }
        if (mAutCheckResult != null) {
            mAutCheckResult.isCan4GAuth();
        }
        // The auth screen shows one custom agreement link and the app logo, with the agreement
        // pre-accepted and its checkbox hidden.
        AuthUIConfig authUIConfig = new AuthUIConfig.Builder().setAppPrivacyOne("自定义协议", "https://www.aliyun.com/product/dypns").setLogoImgPath("ic_launcher").setPrivacyState(true).setCheckboxHidden(true)
                .create();
        mAlicomAuthHelper.setAuthUIConfig(authUIConfig);
        // Pre-fetches a number so that getLoginToken in showUI answers faster; 5 is the timeout in
        // the unit the auth library defines, and both results are only logged.
        mAlicomAuthHelper.preLogin(5, new PreLoginResultListener() {
            @Override
            public void onTokenSuccess(String s) {
                CLog.i(TAG, s);
            }

            @Override
            public void onTokenFailed(String s, String s1) {
                CLog.i(TAG, s);
            }
        });
    }

    /**
     * Counts missing permissions as a negative number, so 0 means all are granted and the callback
     * runs at once with false. For example, two missing permissions give -2, and on API 23 or
     * later the callback is stored under the current code, say 0, before the request and the next
     * call uses 1. Below API 23 the callback reports denial. A null callback with everything
     * granted still goes on to the request.
     */
    protected void requestPermission(String[] permissions, PermissionCallback callback) {
        int permissionGrantedCount = 0;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionGrantedCount--;
            }
        }

        if (permissionGrantedCount == 0 && callback != null) {
            callback.onPermissionGranted(false);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mPerMissionCallbackCache == null) {
                mPerMissionCallbackCache = new SparseArray<PermissionCallback>();
            }

            mPerMissionCallbackCache.put(mCurrentPermissionRequestCode, callback);
            requestPermissions(permissions, mCurrentPermissionRequestCode++);
        } else {
            if (callback != null)
                callback.onPermissionDenied(false);
        }
    }


    @Subscribe
    public void showQrCodeUI(LoginWithSynchroEvent event) {
        String s = CryptLib.generateRandomIV(32);
        String qrcodeResult = "login-" + AppConfiguration.get().APP + "-" + s;
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this, R.style.GarmerenDialog);
        View view = LayoutInflater.from(LoginActivity.this).inflate(R.layout.qr_code_key_view, null);
        ImageView iv_close = (ImageView) view.findViewById(R.id.iv_close);
        ImageView iv_qr_code = (ImageView) view.findViewById(R.id.iv_qr_code);
        generateQRCodeImage(qrcodeResult, iv_qr_code);

        builder.setView(view);
        builder.setCancelable(false);
        builder.create();
        qrCodeShow = builder.show();
        qrCodeShow.setCanceledOnTouchOutside(false);
        // Closing stops the polling timer as well, so no login can start after the dialog is gone.
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
                qrCodeShow.dismiss();
            }
        });
    }

    /**
     * Encodes the QR bitmap, 200 dp square, on a background thread, then on the UI thread sets the
     * image and only then starts polling. An empty string or a missing or recycled bitmap leaves
     * the image blank and polling never starts.
     */
    private void generateQRCodeImage(String qrcodeResult, ImageView iv_qr_code) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(qrcodeResult)) {
                    final Bitmap qrCodeBitmap = EncodingUtils.createQRCode(qrcodeResult, Util.dip2px(LoginActivity.this, 200), Util.dip2px(LoginActivity.this, 200), null);
                    if (qrCodeBitmap != null && !qrCodeBitmap.isRecycled() && iv_qr_code != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                iv_qr_code.setImageBitmap(qrCodeBitmap);
                                listenerQrcodeResultBack(qrcodeResult);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    private void goQrCodeLogin(final String pvk, final String accountName) {
        if (progress == null || !progress.isShowing()) {
            progress = ProgressDialog.show(LoginActivity.this, null, getString(R.string.checking), false, false);
        }
        if (!TextUtils.isEmpty(accountName)) {
            ChainUtil.getPublicKey(pvk, new PublicKeyCallback() {
                @Override
                public void callback(boolean ret, String publicKey) {
                    if (ret && !TextUtils.isEmpty(publicKey)) {
                        ChainUtil.sign(accountName, pvk, new SignChainCallback() {
                            @Override
                            public void callback(boolean ret, Sign sign) {
                                progress.dismiss();
                                if (ret && sign != null) {
                                    LoginEvent loginEvent = new LoginEvent(publicKey + "@cybchain", sign.getSignature(), null, pvk, "12", accountName);
                                    whenLogined(loginEvent);
                                } else {
                                    Toast.makeText(LoginActivity.this, "Login failed.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        progress.dismiss();
                        Toast.makeText(LoginActivity.this, "Login failed.", Toast.LENGTH_SHORT).show();
                    }
                }
            });

        } else {
            ChainUtil.getPublicKey(pvk, new PublicKeyCallback() {
                @Override
                public void callback(boolean ret, String publicKey) {
                    if (ret && !TextUtils.isEmpty(publicKey)) {
                        ChainUtil.getKeyAccounts(publicKey, new KeyAccountCallback() {
                            @Override
                            public void callback(boolean ret, List<String> accounts) {
                                // Takes the first account found for the key when several are
                                // linked to it.
                                if (ret && accounts.size() > 0) {
                                    ChainUtil.sign(accounts.get(0), pvk, new SignChainCallback() {
                                        @Override
                                        public void callback(boolean ret, Sign sign) {
                                            progress.dismiss();
                                            if (ret && sign != null) {
                                                LoginEvent loginEvent = new LoginEvent(publicKey + "@cybchain", sign.getSignature(), null, pvk, "12", accounts.get(0));
                                                whenLogined(loginEvent);
                                            } else {
                                                Toast.makeText(LoginActivity.this, "Login failed.", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                } else {
                                    progress.dismiss();
                                    Toast.makeText(LoginActivity.this, "Login failed.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        progress.dismiss();
                        Toast.makeText(LoginActivity.this, "Login failed.", Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }
    }

    /**
     * Registers the QR string with the server; once a non-empty token comes back, a timer fires at
     * once and every 6000 ms afterwards, passing the token and the QR string to mTimerHandler. The
     * Handler moves each poll from the timer thread to the main thread.
     */
    private void listenerQrcodeResultBack(final String qrcodeResult) {
        LoginProxy loginProxy = new LoginProxy();
        loginProxy.qrLoginToken(qrcodeResult, new ProfileChainCallback() {
            @Override
            public void callback(boolean ret, final String token) {
                if (ret && !TextUtils.isEmpty(token)) {
                    mTimer = new Timer();
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Message msg = new Message();
                            Bundle data = new Bundle();
                            data.putString("token", token);
                            data.putString("key", qrcodeResult);
                            msg.what = 0;
                            msg.setData(data);
                            mTimerHandler.sendMessage(msg);
                        }
                    }, 0, 6 * 1000);
                }
            }
        });
    }

    /**
     * Chooses how the terms file is shown by its ending: "pdf" opens the signed URL, encoded,
     * inside a hosted PDF viewer page; doc, docx, xls, xlsx, ppt and pptx use an online document
     * viewer; anything else, including a null value, passes the signed URL straight on. For
     * example "terms.docx" takes the second branch.
     */
    private Fragment goTerms() {
        if (AppConfiguration.get().terms != null && AppConfiguration.get().terms.endsWith("pdf")) {
            return PrivacyFragment.newInstance("https://mozilla.github.io/pdf.js/web/viewer.html?file=" + Uri.encode(TransferMgr.signUrl(AppConfiguration.get().terms)), "terms");
        } else if (AppConfiguration.get().terms != null && (AppConfiguration.get().terms.endsWith("doc") || AppConfiguration.get().terms.endsWith("docx") || AppConfiguration.get().terms.endsWith("xlsx") || AppConfiguration.get().terms.endsWith("xls") || AppConfiguration.get().terms.endsWith("ppt") || AppConfiguration.get().terms.endsWith("pptx"))) {
            return PrivacyFragment.newInstance("https://view.officeapps.live.com/op/view.aspx?src=" + Uri.encode(TransferMgr.signUrl(AppConfiguration.get().terms)), "terms");
        } else {
            return PrivacyFragment.newInstance(TransferMgr.signUrl(AppConfiguration.get().terms), "terms");
        }
    }

    /**
     * Same viewer choice as goTerms, applied to the privacy file and tagged "policy".
     */
    private Fragment goPolicy() {
        if (AppConfiguration.get().privacy != null && AppConfiguration.get().privacy.endsWith("pdf")) {
            return PrivacyFragment.newInstance("https://mozilla.github.io/pdf.js/web/viewer.html?file=" + Uri.encode(TransferMgr.signUrl(AppConfiguration.get().privacy)), "policy");
        } else if (AppConfiguration.get().privacy != null && (AppConfiguration.get().privacy.endsWith("doc") || AppConfiguration.get().privacy.endsWith("docx") || AppConfiguration.get().privacy.endsWith("xlsx") || AppConfiguration.get().privacy.endsWith("xls") || AppConfiguration.get().privacy.endsWith("ppt") || AppConfiguration.get().privacy.endsWith("pptx"))) {
            return PrivacyFragment.newInstance("https://view.officeapps.live.com/op/view.aspx?src=" + Uri.encode(TransferMgr.signUrl(AppConfiguration.get().privacy)), "policy");
        } else {
            return PrivacyFragment.newInstance(TransferMgr.signUrl(AppConfiguration.get().privacy), "policy");
        }
    }

    @Subscribe
    public void whenLogined(LoginEvent event) {
        progress = ProgressDialog.show(this, null, getString(R.string.please_wait), false, false);
        checkUDID();
        String unionidStoreage = PersistStorage.getStorage(Util.md5("unionid_storeage" + AppConfiguration.get().APP)).getString("unionid_storeage","");
        if (!TextUtils.isEmpty(event.fbid)) {
            AppConfiguration.get().loginType = event.fbid;
        } else {
            AppConfiguration.get().loginType = "1";
        }
        // Keeping the call lets onDestroy cancel it.
        loginCall = UserProxy.getInstance().login(event.email, event.password, event.firstname, event.lastname, event.fbid, event.hosturl, event.extra,unionidStoreage,signCallback);
    }

    /**
     * Shared result handler for login and registration. It reads the ret, error and pin fields the
     * request fills in, and whenRegister sets ret and error itself before calling it directly.
     */
    private com.garmeren.android.httpproxy.callback.LoginCallback signCallback = new com.garmeren.android.httpproxy.callback.LoginCallback() {
        @Override
        public void callback(final Event profile, final User user, final String fname, final String lname, final String iconurl, final String pwd) {
            // The dialog is dismissed and dropped before anything else, whatever the outcome.
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
                progress = null;
            }
            if (user != null) {
                if (pwd != null)
                    PreferencesUtil.put(LoginActivity.this, "password", pwd);
                PersistStorage result = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
                // With ret 1, the unionid and the chain private key are stored on the UI thread,
                // while the user rows are replaced right here. Rows with isself 0 are deleted,
                // every row loses iscurrent, and the new user is saved; endTransaction in finally
                // rolls back unless all three steps succeeded.
                if (ret == 1) {
                    runOnUiThread(() -> {
                        if (LoginActivity.this.currentLoginType == 5) {
                            PersistStorage unionidStoreage = PersistStorage.getStorage(Util.md5("unionid_storeage" + AppConfiguration.get().APP));
                            unionidStoreage.putString("unionid_storeage", LoginActivity.this.unionid);
                            unionidStoreage.putString("appname", AppConfiguration.get().APP);
                            unionidStoreage.commit();
                        }
                        if (!TextUtils.isEmpty(AppConfiguration.get().pvk)) {
                            // The key is stored per user under "_user_pvk" plus the user ID in the
                            // same storage that loginChainKey writes.
                            result.putString("_user_pvk" + user.ID, AppConfiguration.get().pvk);
                            result.commit();
                        }
                    });
                    ActiveAndroid.beginTransaction();
                    try {
                        new Delete().from(User.class).where("isself=?", 0).execute();
                        new Update(User.class).set("iscurrent=?", 0).execute();
                        DaoCore.save(user);
                        ActiveAndroid.setTransactionSuccessful();
                    } finally {
                        ActiveAndroid.endTransaction();
                    }
                }
                LoginActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Resets the previous team id to 0 before the account result is handled,
                        // so the new session starts without a team chosen.
                        CacheMap.setPreTeamId(LoginActivity.this, 0L);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // ret 1 saves the account ID and continues to the profile; 10 asks
                                // for a PIN via ValidatePinActivity; any other code shows the
                                // server's error text.
                                if (ret == 1) {
                                    AppConfiguration.get().ACCOUNT_ID = user.ID;
                                    AppConfiguration.save();
                                    CLog.i(TAG, "Save account ID " + user.ID);
                                    getHostProfile(profile, user, fname, lname, iconurl);
                                } else if (ret == 10) {
                                    ValidatePinActivity.startValidate(LoginActivity.this, pin, null, getString(R.string.pin_tip), false);
                                } else {
                                    Snackbar.make(frameLayout, error, Snackbar.LENGTH_LONG).show();
                                }
                            }
                        });

                    }
                });
            } else {

                LoginActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Snackbar.make(frameLayout, R.string.tip_login_error, Snackbar.LENGTH_LONG).show();
                    }
                });
            }
        }
    };

    @Subscribe
    public void whenRegister(RegisterEvent event) {
        if (progress == null || !progress.isShowing())
            progress = ProgressDialog.show(this, null, getString(R.string.please_wait), false, false);
        registerEvent = event;
        checkUDID();
        loginCall = UserProxy.getInstance().regitster(event.email, event.password, event.firstname, event.lastname, event.nickname, event.sex, event.pin, event.channel, event.email2, event.fbid, new com.garmeren.android.httpproxy.callback.LoginCallback() {

            @Override
            public void callback(final Event profile, final User user, final String fname, final String lname, final String iconurl, final String pwd) {
                if (ret == 1 && !TextUtils.isEmpty(event.hosturl)) {
                    TransferMgr mgr = new TransferMgr(LoginActivity.this);
                    mgr.upload("profile/" + user.ID, event.hosturl, new TransferUploadListener() {
                        @Override
                        public void onSuccess(Long id, String path, String url) {
                            File file = new File(path);
                            // The uploaded local copy is deleted only after success; a failed
                            // upload keeps the file.
                            if (file.exists())
                                file.delete();

                            CommonProxy.getInstance().analyzeProfileLegal();
                            // signCallback's own fields are overwritten with this request's result
                            // because it is called here without a login request of its own.
                            signCallback.ret = ret;
                            signCallback.error = error;
                            signCallback.callback(profile, user, fname, lname, iconurl, pwd);
                        }

                        @Override
                        public void onFailure(Long transferId) {
                            signCallback.ret = ret;
                            signCallback.error = error;
                            signCallback.callback(profile, user, fname, lname, iconurl, pwd);
                        }
                    });

                } else {
                    signCallback.ret = ret;
                    signCallback.error = error;
                    signCallback.callback(profile, user, fname, lname, iconurl, pwd);
                }

            }
        });
    }

    /**
     * Uses the profile at once when the server returned one; otherwise the user is stored as JSON
     * and delayTimeHandler fetches the profile after 2000 ms, making a single retry.
     */
    private void getHostProfile(Event profile, User user, String fname, String lname, String iconurl) {
        if (profile != null) {
            hostProfile(profile, user, fname, lname, iconurl);
        } else {
            Message msg = new Message();
            msg.what = 1; //标志消息的标志
            Bundle data = new Bundle();
            data.putString("user", new Gson().toJson(user));
            data.putString("fname", fname);
            data.putString("lname", lname);
            data.putString("iconurl", iconurl);
            msg.setData(data);
            delayTimeHandler.sendMessageDelayed(msg, 2 * 1000);
        }
    }

    /**
     * Replaces the session: clears cached data, posts LogoutEvent, then saves the profile and
     * account IDs, the chain account name taken from the profile's last name, and the expiry time
     * before reconnecting IM. Afterwards it decides whether the user still needs the
     * profile-creation screen and, in chain mode, whether chain keys must be created or found.
     */
    private void hostProfile(Event profile, User user, String fname, String lname, String iconurl) {
        mProfile = profile;
        DaoCore.clearCache();
        EventBus.getBus().post(new LogoutEvent());
        AppConfiguration.get().PROFILE_ID = profile.ID;
        AppConfiguration.get().ACCOUNT_ID = user.ID;
        AppConfiguration.get().EOS_ACCOUNT_NAME = mProfile.LastName;
        Log.i("EOS_ACCOUNT_NAME","--LastName-->"+AppConfiguration.get().EOS_ACCOUNT_NAME);
        AppConfiguration.get().EXPIRED_TIME = DateUtil.getTimeZoneMillis(profile.ExpireDate);
        AppConfiguration.save();
        IMService.reconnect(LoginActivity.this);

        User hostUser = UserProxy.getInstance().getHostUser();
        // Without a stored host user, the user row is saved with the profile's names and photo,
        // using the same delete-update-save transaction as signCallback.
        if (hostUser == null) {
            user.LastName = profile.LastName;
            user.FirstName = profile.FirstName;
            user.HostPhotoUrl = profile.HostPhotoUrl;
            ActiveAndroid.beginTransaction();
            try {
                new Delete().from(User.class).where("isself=?", 0).execute();
                new Update(User.class).set("iscurrent=?", 0).execute();
                DaoCore.save(user);
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
        boolean newUser = true;
        // Automatic chain accounts apply only with a chain domain, the auto flag equal to 1 and a
        // login type other than "12", which is the QR chain login.
        if (!TextUtils.isEmpty(AppConfiguration.get().chainDomain) && AppConfiguration.get().chainAccountAutoEnabled == 1 && !user.FBID.equals("12")) {
            // An empty Email2 means no chain account is linked yet: the stored init keys are used
            // when all three values exist, otherwise a new key pair and a random 12-character
            // account name are made.
            if (TextUtils.isEmpty(user.Email2)) {
                PersistStorage result = PersistStorage.getStorage(Util.md5("init_keys_" + AppConfiguration.get().APP));
                String pvk = result.getString("pvk", "");
                String puk = result.getString("puk", "");
                String accountName = result.getString("accountName", "");
                if (TextUtils.isEmpty(pvk) || TextUtils.isEmpty(puk) || TextUtils.isEmpty(accountName)) {
                    ChainUtil.getKey(false, new KeyChainCallback() {
                        @Override
                        public void callback(boolean ret, Key key) {
                            if (ret) {
                                String randomAccountName = getRandomAccountName(12);
                                loginChainKey(profile, user, fname, lname, iconurl, randomAccountName, key.getPrivateKey(), key.getPublicKey());
                            }
                        }
                    });

                } else {
                    loginChainKey(profile, user, fname, lname, iconurl, accountName, pvk, puk);
                }
            } else {
                // Looks for a key this device holds for the linked account: each encrypted key in
                // "keys" maps to an account name, and it is compared with the part of Email2 after
                // the first '@'. For example Email2 "PUB@abc123" matches a key stored with
                // "abc123".
                PersistStorage result = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
                boolean hasKey = false;
                String keys = result.getString("keys", "");
                if (!TextUtils.isEmpty(keys.trim()) && keys.split(",").length > 0) {
                    List<String> keyList = Arrays.asList(keys.split(","));
                    keyList.remove("");
                    for (String key : keyList) {
                        String pvk = result.getString(key, "");
                        if (pvk.equals(user.Email2.substring(user.Email2.indexOf("@") + 1))) {
                            hasKey = true;
                            break;
                        }
                    }
                }
                if (!hasKey) {
                    // With no local key, an existing user (Sex not 0) whose profile has an
                    // AccountSecurityBarcode goes to the get-account screen with code 67; everyone
                    // else continues as a new user.
                    if (user.Sex != 0 && profile.hasTransferInfo("AccountSecurityBarcode")) {
                        if (mProfile.hasTransferInfo("AccountSecurityBarcode")) {
                            ContainerActivity.goGetAccount(LoginActivity.this, 67, mProfile.getTransferInfo("AccountSecurityBarcode"));
                        }
                    } else {
                        executeSt(newUser, fname, lname, iconurl);
                    }
                } else {
                    // A user counts as new unless Sex is non-zero and the profile holds an
                    // AccountSecurityBarcode.
                    newUser = (user.Sex != 0 && profile.hasTransferInfo("AccountSecurityBarcode")) ? false : true;
                    executeSt(newUser, fname, lname, iconurl);
                }
            }

        } else if (!TextUtils.isEmpty(AppConfiguration.get().chainDomain)) {
            newUser = (user.Sex != 0 && profile.hasTransferInfo("AccountSecurityBarcode")) ? false : true;
            executeSt(newUser, fname, lname, iconurl);
        } else {
            // Without a chain domain only Sex decides: 0 means the profile still has to be filled
            // in.
            executeSt(user.Sex != 0 ? false : true, fname, lname, iconurl);
        }
    }

    /**
     * Saves a new chain key locally and links it to the profile. The encrypted private key is
     * appended to the comma-separated "keys" list ("" becomes "E1", then "E1,E2"), the plain key
     * is stored under "_user_pvk" plus the user ID, and the account name under the encrypted key.
     * The profile update sets email2 to publicKey@account and the last name to the account; only
     * ret 1 continues to executeSt, with the account name as lname.
     */
    private void loginChainKey(Event profile, User user, String fname, String lname, String iconurl, String randomAccountName, String privateKey, String publicKey) {
        PersistStorage result = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
        String pvk = CodeUtil.encrypt(privateKey);
        String keys = result.getString("keys", "");
        if (TextUtils.isEmpty(keys)) {
            result.putString("keys", pvk);
        } else {
            result.putString("keys", keys + "," + pvk);
        }
        result.putString("_user_pvk" + user.ID, privateKey);
        result.putString(pvk, randomAccountName);
        result.commit();
        AppConfiguration.get().pvk = privateKey;
        List<NameValue> list = NameValue.list();
        list.add(new NameValue("email2", publicKey + "@" + randomAccountName));
        list.add(new NameValue("lastname", randomAccountName));
        list.add(new NameValue("app", AppConfiguration.get().APP));
        UserProxy.getInstance().updateProfile(list, new BaseCallback() {
            @Override
            public void callback() {
                if (ret == 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            executeSt(user.Sex != 0 && profile.hasTransferInfo("AccountSecurityBarcode") ? false : true, fname, randomAccountName, iconurl);
                        }
                    });
                }
            }
        });
    }

    /**
     * Adopts lname as the chain account name for a new user when a chain domain exists and no name
     * is set yet. It then sends the push id to the server before stCallback, or registers for push
     * and continues at once when there is no id yet; the server reply is not checked.
     */
    private void executeSt(boolean newUser, String fname, String lname, String iconurl) {
        PushProxy pushProxy = new PushProxy();
        String push_id = pushProxy.getPushId(this);
        if (newUser && !TextUtils.isEmpty(AppConfiguration.get().chainDomain) && TextUtils.isEmpty(AppConfiguration.get().EOS_ACCOUNT_NAME)
                && !TextUtils.isEmpty(lname)) {
            AppConfiguration.get().EOS_ACCOUNT_NAME = lname;
            Log.i("有木有走","-=-=>"+lname);
            AppConfiguration.save();
        }
        Log.i("EOS_ACCOUNT_NAME","--lname-->"+AppConfiguration.get().EOS_ACCOUNT_NAME);
        if (TextUtils.isEmpty(push_id)) {
            pushProxy.register(LoginActivity.this);
            stCallback(newUser, fname, lname, iconurl);
        } else
            CommonProxy.getInstance().setToken(push_id, new BaseCallback() {
                @Override
                public void callback() {
                    stCallback(newUser, fname, lname, iconurl);
                }
            });
    }

    /**
     * Saves the UDID and then routes: a new user, except in the "livezorro" app, gets the
     * profile-creation screen (code -2) pre-filled with the names and icon; everyone else reaches
     * the container activity through delayHandler message 1 after 500 ms.
     */
    private void stCallback(boolean newUser, String fname, String lname, String iconurl) {
        SystemUtil.saveUDID(LoginActivity.this, AppConfiguration.get().UDID);
        new Temp().save();
        if (newUser && !"livezorro".equals(AppConfiguration.get().APP))
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoginSwitchEvent event = new LoginSwitchEvent(-2);
                    event.firstName = fname;
                    event.lastName = lname;
                    event.iconUrl = iconurl;
                    showUI(event);
                }
            });
        else
            delayHandler.sendEmptyMessageDelayed(1, 500);

    }

    /**
     * Created on the main thread with the activity, so the delayed retry from getHostProfile runs
     * there. It rebuilds the user from JSON, fetches the profile again and calls hostProfile on
     * the UI thread; a second miss is only logged and the flow stops.
     */
    public Handler delayTimeHandler = new Handler() {
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message message) {
            if (message.what == 1) {
                final Bundle b = message.getData();
                final User user = User.parseObject(b.getString("user"));
                final String fname = b.getString("fname");
                final String lname = b.getString("lname");
                final String iconurl = b.getString("iconurl");
                UserProxy.getInstance().getProfile(user.ID, true, new EventCallback() {
                    @Override
                    public void callback(Event profile) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (profile != null) {
                                    hostProfile(profile, user, fname, lname, iconurl);
                                } else {
                                    CLog.i(TAG, "No profile found for user " + user.ID);
                                }
                            }
                        });
                    }
                });
            }
        }
    };

    @SuppressLint("HandlerLeak")
    public Handler delayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Constants.GO_CONTAINER:
                    final String tabs = msg.getData().getString("tabs");
                    ContainerActivity.goContainer(LoginActivity.this, tabs);
                    break;
                case Constants.GO_VALIDATE:
                    boolean proxy = AppConfiguration.get().Proxy.URLPATH.contains("proxy");
                    if (proxy) {
                        new AlertDialog.Builder(LoginActivity.this)
                                .setTitle("Tips")
                                .setMessage("First enter the Account Name then you will be able to enable Authenticator ")
                                .setCancelable(false)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (mProfile != null) {
                                            final Bundle b = msg.getData();
                                            final String pin = b.getString("pin");
                                            final String credential = b.getString("credential");
                                            ValidatePinActivity.startValidate(LoginActivity.this, pin, credential, getString(R.string.pin_tip), false);
                                        }
                                    }
                                })
                                .setNegativeButton("linkedin", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (mProfile != null) {
                                            ContainerActivity.goContainer(LoginActivity.this, Constants.TabType.LINKEDIN);
                                        }
                                    }
                                })
                                .show();
                    } else {
                        if (mProfile != null) {
                            final Bundle b = msg.getData();
                            final String pin = b.getString("pin");
                            final String credential = b.getString("credential");
                            ValidatePinActivity.startValidate(LoginActivity.this, pin, credential, getString(R.string.pin_tip), false);
                        }
                    }
                    break;
                case 1:
                    ContainerActivity.goContainer(LoginActivity.this, null);
                    break;
            }
        }
    };

    @Subscribe
    public void whenGoHome(final GoHomeEvent ev) {

        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
            @Override
            public void callback(Event profile) {
                if (ret == 1 && profile != null) {
                    mProfile = profile;
                    delayHandler.sendEmptyMessageDelayed(ev.checkFlag, 100);
                }
            }
        });

    }

    /**
     * The tag becomes the first showUI code in onCreate, for example 1 for the sign-in screen or
     * -1 for the welcome screen.
     */
    public static void goActivity(Context context, int tag) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("login_flag", tag);
        context.startActivity(intent);
    }

    /**
     * Takes over the stored UDID when it differs from the configured one.
     */
    public void checkUDID() {
        String loadUdid = SystemUtil.loadUDID(this);
        String udid = AppConfiguration.get().UDID;
        // An empty stored UDID keeps the configured one; a different non-empty one replaces it and
        // is persisted.
        if (!TextUtils.isEmpty(loadUdid) && !udid.equals(loadUdid)) {
            AppConfiguration.get().UDID = loadUdid;
            AppConfiguration.save();
        }
    }

    @Override
    public void onSuccess(final int loginType, final String openid, final String nickname, final String headicon, final String extra) {
        // Dropping the proxy first keeps later permission or activity results from being forwarded
        // to a finished login where a null check exists.
        loginProxy = null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LoginActivity.this, R.string.tip_login_success, Toast.LENGTH_SHORT).show();
                if (loginType == 10) {
                    linkedInfo = extra;
                }
                currentLoginType = loginType;
                unionid = extra;
                // The type is passed as a string so that whenLogined stores it as the login type,
                // for example "10" for the type that sets linkedInfo.
                whenLogined(new LoginEvent(openid, nickname, loginType + "", headicon, extra));
                // Stored after the login request starts, so the preference records the type tried
                // even if the server login fails.
                editor.putInt("loginType", loginType);
                editor.commit();
            }
        });
    }

    /**
     * Picks each character uniformly from 31 symbols, a to z and 1 to 5, so 12 characters give
     * 31^12 possible names; digits 0 and 6 to 9 never appear.
     */
    public static String getRandomAccountName(int length) {
        String tableName = "abcdefghijklmnopqrstuvwxyz12345";
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int index = random.nextInt(tableName.length());
            char c = tableName.charAt(index);
            sb.append(c);
        }
        return sb.toString();
    }

    @Override
    public void onError(String error) {
        loginProxy = null;
        Snackbar.make(frameLayout, error, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Handles each QR poll on the main thread: asks the server whether the token has a scan result
     * and decrypts any reply with the QR string as key and a freshly generated 16-character IV. A
     * reply longer than 16 characters is cut from its last '{' to the end and must parse as JSON
     * with a private key; a reply without '{' throws and is caught, so polling continues.
     */
    private Handler mTimerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Bundle b = msg.getData();
                String token = b.getString("token");
                String key = b.getString("key");
                LoginProxy loginProxy = new LoginProxy();
                loginProxy.checkToken(token, new ProfileChainCallback() {
                    @Override
                    public void callback(boolean ret, String json) {
                        if (ret && !TextUtils.isEmpty(json)) {
                            try {
                                CryptLib cryptLib = new CryptLib();
                                String jsonResult = cryptLib.decryptSimple(json, key, CryptLib.generateRandomIV(16));
                                String result = null;
                                if (jsonResult.length() > 16) {
                                    result = jsonResult.substring(jsonResult.lastIndexOf("{"), jsonResult.length());
                                }

                                if (!TextUtils.isEmpty(result) && ChainUtil.isJson(result)) {
                                    final QRcodeLoginBean qrcodeLoginBean = new Gson().fromJson(result, QRcodeLoginBean.class);
                                    if (!TextUtils.isEmpty(qrcodeLoginBean.getChainScanLoginPrivateKey())) {
                                        // The timer is stopped as soon as a usable key arrives so
                                        // that no second login starts from a later poll.
                                        if (mTimer != null) {
                                            mTimer.cancel();
                                        }
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (qrCodeShow != null && qrCodeShow.isShowing()) {
                                                    qrCodeShow.dismiss();
                                                }
                                                // Without chain domains the scanned account and key
                                                // go straight to the server as "id" plus account
                                                // name and password; with one configured,
                                                // goQrCodeLogin signs a chain login first.
                                                if (TextUtils.isEmpty(AppConfiguration.get().chainDomain) && TextUtils.isEmpty(AppConfiguration.get().cybchainapiDomain)) {
                                                    LoginEvent loginEvent = new LoginEvent("id" + qrcodeLoginBean.getChainScanLoginAccountName(), qrcodeLoginBean.getChainScanLoginPrivateKey(), null, null, null, null, null, null, null, null, null, null);
                                                    whenLogined(loginEvent);
                                                } else {
                                                    goQrCodeLogin(qrcodeLoginBean.getChainScanLoginPrivateKey(), qrcodeLoginBean.getChainScanLoginAccountName());
                                                }
                                            }
                                        });
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                });
            }
        }
    };
}
