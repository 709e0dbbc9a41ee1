package com.garmeren.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.events.LoginEvent;
import com.garmeren.android.fragments.CreateProfileFragment;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.ServerTestBase;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.utils.CryptLib;
import com.garmeren.android.utils.Util;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Issue 28: an account with a chain key and a backup code, signed out and signed in again on a device without the key,
 * is recovered from the code (ContainerActivity.goGetAccount, the PIN step) and signed in with its chain key as the same user.
 */
public class BackupRecoveryTest extends ServerTestBase {
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void closeScreens() {
        for (ActivityController<?> screen : screens)
            screen.destroy();
    }

    @Test
    public void backupCodeRecoversTheAccountAndOpensMainAsTheSameUser() throws Exception {
        AppConfiguration.get().chainAccountAutoEnabled = 1;
        long ann = signUp("ann@example.com", "secret12").ID;
        List<NameValue> sex = NameValue.list();
        sex.add(new NameValue("sex", 1));
        CountDownLatch updated = new CountDownLatch(1);
        UserProxy.getInstance().updateProfile(sex, counting(updated));
        await(updated);

        // the first sign-in gives the account its chain key (LoginActivity.loginChainKey)
        LoginActivity first = open(LoginActivity.class, null);
        EventBus.getBus().post(new LoginEvent("ann@example.com", "secret12", null, null, null, null));
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && !(first.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CreateProfileFragment); Thread.sleep(50))
            shadowOf(Looper.getMainLooper()).idle();
        PersistStorage keys = keys();
        String encrypted = keys.getString("keys", ""), privateKey = keys.getString("_user_pvk" + ann, ""), accountName = keys.getString(encrypted, "");
        assertFalse(privateKey.isEmpty() || accountName.isEmpty());
        backUp(privateKey, accountName, "1234");

        // sign out, and come back on a device that does not hold the key
        ActivityHelper.logoutLocal(first);
        keys.remove("keys").remove(encrypted).remove("_user_pvk" + ann).commit();
        AppConfiguration.get().pvk = null;
        Application app = RuntimeEnvironment.getApplication();
        LoginActivity login = open(LoginActivity.class, next(app, LoginActivity.class));
        screens.remove(0).destroy();
        EventBus.getBus().post(new LoginEvent("ann@example.com", "secret12", null, null, null, null));

        // the recovery: the backup code's PIN, then the key shown is kept and signed in with
        ContainerActivity recovery = open(ContainerActivity.class, next(app, ContainerActivity.class));
        ((EditText) recovery.findViewById(R.id.edt_answer4)).setText("1234");
        shadowOf(recovery).clickMenuItem(R.id.action_next);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog keyShown = ShadowDialog.getLatestDialog();
        ((CheckBox) keyShown.findViewById(R.id.check_save)).setChecked(true);
        keyShown.findViewById(R.id.tv_next_step).performClick();

        assertNotNull(next(app, MainActivity.class));
        assertEquals(ann, (long) AppConfiguration.get().ACCOUNT_ID);
        assertEquals(ann, (long) UserProxy.getInstance().getHostUser().ID);
        assertEquals(privateKey, keys().getString("_user_pvk" + ann, ""));
        assertTrue(login.isFinishing());
    }

    private static PersistStorage keys() {
        return PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
    }

    /** The code BackUpPassWordStepFragment makes (no questions), kept on the profile as BackUpQRcodeFragment.onPost does. */
    private void backUp(String privateKey, String accountName, String pin) throws Exception {
        CryptLib crypt = new CryptLib();
        String key = crypt.encryptSimple(CryptLib.generateRandomIV(16) + "privateKey-" + privateKey, "", CryptLib.generateRandomIV(16));
        String info = crypt.encryptSimple(CryptLib.generateRandomIV(16) + new JSONObject().put("EncryptedPrivateKey", key), pin,
                CryptLib.generateRandomIV(16));
        String code = "AccountSecurityBarcode-" + new JSONObject().put("Info", info).put("PinDigit", String.valueOf(pin.length()))
                .put("AccountName", accountName).put("AccountFirstName", "Ann").put("AppName", AppConfiguration.get().APP);
        List<NameValue> values = NameValue.list();
        values.add(new NameValue("transferinfo", "#AccountSecurityBarcode=" + code));
        CountDownLatch saved = new CountDownLatch(1);
        EventProxy.getInstance().eventApi(AppConfiguration.get().PROFILE_ID, values, new EventCallback() {
            @Override
            public void callback(com.garmeren.android.model.Event event) {
                saved.countDown();
            }
        });
        await(saved);
    }

    private <T extends android.app.Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Waits (10 s at most) for the app to start the given screen, and returns its intent. */
    private static Intent next(Application app, Class<?> screen) throws InterruptedException {
        List<String> started = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName()))
                    return next;
                started.add(String.valueOf(next.getComponent()));
            }
        }
        throw new AssertionError(screen.getSimpleName() + " not started; started " + started);
    }
}
