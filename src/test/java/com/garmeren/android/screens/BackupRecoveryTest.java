/*
 * Drives a whole sign-out and key-recovery run through the real screens under Robolectric. The
 * test reads the signed-up account's stored private key, signs out from the last row of Settings,
 * wipes both the stored keys and the in-memory pvk, and replays a sign-in event on the login
 * screen. The recovery screen then takes the backup PIN and its key dialog is confirmed. The end
 * checks are that the same account ID is signed in and that the key stored under it equals the one
 * read at the start.
 */
package com.garmeren.android.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.LoginActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.events.LoginEvent;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.utils.Util;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * A user who backed up signs out from Settings, signs in again on a device without the chain key, recovers it
 * from the backup code (ContainerActivity.goGetAccount, the PIN step) and is signed in with it as the same user.
 */
public class BackupRecoveryTest extends AccountTestBase {

    @Test
    public void signedOutUserRecoversTheKeyFromTheBackupCodeAndOpensMainAsTheSameUser() throws Exception {
        Activity main = signedUp("ann@example.com");
        long ann = AppConfiguration.get().ACCOUNT_ID;
        // The key is stored per account under "_user_pvk" plus the account ID, and the empty
        // default turns a missing key into a failed assertion rather than a thrown exception.
        String privateKey = keys().getString("_user_pvk" + ann, "");
        assertFalse(privateKey.isEmpty());

        // Settings' last line signs out
        ContainerActivity.go(main, ContainerActivity.FRAGMENT_SETTING);
        Activity settings = started(shadowOf(main).getNextStartedActivity());
        ListView lines = (ListView) ((ViewGroup) settings.findViewById(R.id.fragment_container)).getChildAt(0);
        // The click goes to whatever row is last, so a row added at the end of Settings changes
        // what this click does.
        shadowOf(lines).performItemClick(lines.getCount() - 1);
        LoginActivity login = (LoginActivity) started(startedOf(LoginActivity.class));
        assertNull(UserProxy.getInstance().getHostUser());
        assertTrue(settings.isFinishing() && main.isFinishing());

        // back on a device that does not hold the key, signed in with e-mail as the sign-in form posts it
        keys().edit().clear().commit();
        AppConfiguration.get().pvk = null;
        login.whenLogined(new LoginEvent("ann@example.com", "secret12", null, null, null, null));

        // the recovery: the backup code's PIN, then the key shown is kept and signed in with
        ContainerActivity recovery = (ContainerActivity) started(startedOf(ContainerActivity.class));
        ((EditText) recovery.findViewById(R.id.edt_answer4)).setText(PIN);
        shadowOf(recovery).clickMenuItem(R.id.action_next);
        shadowOf(Looper.getMainLooper()).idle();
        // The looper idle just before this line lets the dialog posted by the next step be shown,
        // so the latest dialog is the key dialog.
        Dialog keyShown = ShadowDialog.getLatestDialog();
        ((CheckBox) keyShown.findViewById(R.id.check_save)).setChecked(true);
        keyShown.findViewById(R.id.tv_next_step).performClick();

        startedOf(MainActivity.class);
        assertEquals(ann, (long) AppConfiguration.get().ACCOUNT_ID);
        assertEquals(ann, (long) UserProxy.getInstance().getHostUser().ID);
        // Comparing with the key read before sign-out proves the recovered key is the original
        // one, not a newly made key.
        assertEquals(privateKey, keys().getString("_user_pvk" + ann, ""));
        assertTrue(login.isFinishing());
    }

    /**
     * The storage name is built the same way from the app's APP value on every call, so the store
     * read before and after the clear is one and the same.
     */
    private static PersistStorage keys() {
        return PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
    }
}
