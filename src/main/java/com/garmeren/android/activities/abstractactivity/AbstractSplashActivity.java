/*
 * Shows a splash screen, prepares the app's configuration on a background thread, then sends the
 * user on to login or the main screen. It loads config JSON from a bundled asset (only after an
 * install or upgrade, or when no API domain is stored) and then from a server hotfix URL. The JSON
 * is parsed into AppConfiguration and TransferConfig, the API domains are pinged to pick a domain
 * switch, and the result is saved. goNext moves on only when both splashFinished and initFinished
 * are true. It then runs on the UI thread and shows an error dialog when no API domain could be
 * set.
 */
package com.garmeren.android.activities.abstractactivity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.FullScreenActivity;
import com.garmeren.android.activities.LoginActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.push.PushProxy;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.model.User;
import com.garmeren.android.service.LocationService;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.SystemUtil;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class AbstractSplashActivity extends FullScreenActivity {
    public static final String TAG = "SplashActivity";

    /**
     * Deep-link value copied from the launching intent's actionUrl extra. It is forwarded to
     * MainActivity only when a host user with a name is routed there.
     */
    protected String actionUrl;
    private String appname;
    /**
     * One of two gates for goNext, together with initFinished, which init sets when loading ends.
     * This class only reads splashFinished; it is protected so other code can set it and then call
     * goNext.
     */
    protected boolean splashFinished = false;
    protected boolean initFinished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new PushProxy().register(this);
        SystemUtil.hideSystemStatusBar(this);
        SystemUtil.hideSystemNavBar(this);

        if (getIntent().hasExtra("actionUrl"))
            actionUrl = getIntent().getStringExtra("actionUrl");

        appname = SystemUtil.getApplicationMetaData(this, "appname");
        // The location service is started only when a host user is already present at launch.
        if (UserProxy.getInstance().getHostUser() != null)
            startService(new Intent(this, LocationService.class));
        init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void init() {
        // Config loading makes network calls (the hotfix download and the server pings), so it
        // runs on a plain background thread. UI work is pushed back to the main thread inside
        // goNext.
        new Thread(() -> {
            AppConfiguration.get().setDebugApi(null);

            String configData = null;
            // A null configData here means the asset could not be read, and loadAssetJson has
            // already reported it, so only a parse failure of readable text gets its own message.
            if (needRefreshAppJson()) {
                configData = loadAssetJson();
                if (configData != null && !parseConfig(configData)) {
                    showPopMsg("Config parse error");
                }
            }
            // The server hotfix is fetched on every launch and replaces the asset text. Its base
            // comes from hotfixPath when set, which may have just come from the asset, and
            // otherwise from the HOTFIX_URL manifest meta-data. A parse failure of this text is
            // not reported.
            if (TextUtils.isEmpty(AppConfiguration.get().hotfixPath))
                configData = loadServerJson(SystemUtil.getApplicationMetaData(AbstractSplashActivity.this, "HOTFIX_URL"));
            else configData = loadServerJson(AppConfiguration.get().hotfixPath);
            if (!TextUtils.isEmpty(configData)) {
                parseConfig(configData);
            }

            // Runs after both parses so the pings use the newest domains; initFinished is set only
            // afterwards.
            validateApiDomain();
            initFinished = true;
            goNext();
        }).start();
    }

    private String loadAssetJson() {
        try {
            InputStream is = getAssets().open(appname + ".json");
            return FileUtil.convertStreamToString(is);
        } catch (IOException e) {
            e.printStackTrace();
            showPopMsg("No config json file");
        }
        return null;
    }

    private String loadServerJson(String hotfixUrl) {
        CommonProxy proxy = CommonProxy.getInstance();
        // Base and file name are joined with no separator, so the base has to end with one: a base
        // ending in /hotfix/ with appname demo requests /hotfix/demo.json.
        return proxy.callSync(hotfixUrl + appname + ".json");
    }

    /**
     * Returns false only when the text is not valid JSON; a valid file with an older timestamp
     * still returns true.
     */
    private boolean parseConfig(String configData) {
        try {
            JSONObject jsonObject = new JSONObject(configData);
            String oldDomain = AppConfiguration.get().getApiDomain();
            // With a timestamp, the data applies only when newer than the stored value: stored 100
            // and incoming 120 is applied, while incoming 100 or 90 is skipped. Text without a
            // timestamp is always applied.
            if(jsonObject.has("timestamp")) {
                if(Long.valueOf(jsonObject.getLong("timestamp")) > AppConfiguration.get().timestamp) {
                    AppConfiguration.get().parseInitData(configData);
                    TransferConfig.get().parseInitData(configData);
                    CLog.i(TAG, "There is a new hotfix file");
                }
            } else {
                AppConfiguration.get().parseInitData(configData);
                TransferConfig.get().parseInitData(configData);
            }

            // The login is dropped only when a domain existed before and the new config matches
            // neither the main nor the CN domain. A first config with no old domain keeps the
            // login.
            if(oldDomain != null
                    && !oldDomain.equals(AppConfiguration.get().apiDomain)
                    && !oldDomain.equals(AppConfiguration.get().apiDomainCN)) {
                // API domain changed: drop the cached login
                ActivityHelper.logoutCache(this);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * The switch is set to false only when the main domain fails its ping and the CN domain
     * answers; otherwise it is true, even when both fail. With no main domain configured, the save
     * and the push token step are skipped too.
     */
    private void validateApiDomain() {
        if (AppConfiguration.get().apiDomain != null) {
            if (!CommonProxy.getInstance().pingServer(AppConfiguration.get().apiDomain)) {
                if (AppConfiguration.get().apiDomainCN != null
                        && CommonProxy.getInstance().pingServer(AppConfiguration.get().apiDomainCN)) {
                    AppConfiguration.get().setApiDomainSwitch(false);
                } else {
                    AppConfiguration.get().setApiDomainSwitch(true);
                }
            } else {
                AppConfiguration.get().setApiDomainSwitch(true);
            }
            AppConfiguration.save();
            // The push token is sent only when a positive GID is stored.
            if (AppConfiguration.get().GID != null &&
                    AppConfiguration.get().GID > 0) {
                String pushId = new PushProxy().getPushId(this);
                CommonProxy.getInstance().setToken(pushId, new BaseCallback());
            }
        }
    }

    /**
     * Does nothing until both flags are true. The body is posted to the UI thread because init
     * calls it from the background thread, and it returns early if the activity is already
     * finishing.
     */
    protected void goNext() {
        if (splashFinished && initFinished) {
            runOnUiThread(() -> {
                if (isFinishing())
                    return;
                // An empty API domain means initialisation failed. The dialog cannot be cancelled,
                // so confirming, which closes the splash, is the only way out.
                if (TextUtils.isEmpty(AppConfiguration.get().getApiDomain())) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.GarmerenDialog);
                    alertDialog.setTitle(R.string.error);
                    alertDialog.setMessage(R.string.initial_failed);
                    alertDialog.setCancelable(false);
                    alertDialog.setPositiveButton(R.string.confirm, (dialog, i) -> {
                            dialog.cancel();
                            finish();
                    });
                    alertDialog.show();
                } else {
                    SystemUtil.setLanguage(AbstractSplashActivity.this);
                    // Routing: no GID or no host user goes to login with -1, and a user with both
                    // names empty goes to login with -2. Everyone else goes to MainActivity, and
                    // the splash is finished in every one of these branches.
                    if (AppConfiguration.get().GID != null) {
                        User user = UserProxy.getInstance().getHostUser();
                        if (user != null) {
                            if (TextUtils.isEmpty(user.FirstName) && TextUtils.isEmpty(user.LastName)) {
                                LoginActivity.goActivity(AbstractSplashActivity.this, -2);
                            } else {
                                Intent intent = new Intent(AbstractSplashActivity.this, MainActivity.class);
                                if (!TextUtils.isEmpty(actionUrl))
                                    intent.putExtra("actionUrl", actionUrl);
                                startActivity(intent);
                            }
                        } else {
                            LoginActivity.goActivity(AbstractSplashActivity.this, -1);
                        }
                    } else {
                        LoginActivity.goActivity(AbstractSplashActivity.this, -1);
                    }
                    finish();
                }
            });
        }
    }

    /**
     * Returns false only when a domain is stored and the saved version code equals the installed
     * one. Otherwise it stores the installed version and returns true, so an upgrade from 12 to 13
     * reloads the asset once and the next launch at 13 skips it.
     */
    private boolean needRefreshAppJson() {
        int newVersionCode = SystemUtil.getAppVersion(this);
        if(!TextUtils.isEmpty(AppConfiguration.get().getApiDomain())
                && AppConfiguration.get().VERSIONCODE == newVersionCode)
            return false;
        AppConfiguration.get().VERSIONCODE = newVersionCode;
        AppConfiguration.save();
        return true;
    }
}
