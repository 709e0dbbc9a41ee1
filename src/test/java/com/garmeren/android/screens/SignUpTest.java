package com.garmeren.android.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.LoginActivity;
import com.garmeren.android.events.RegisterEvent;
import com.garmeren.android.fragments.CreateProfileFragment;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.model.Event;
import com.garmeren.android.plugin.glocation.GeocoderSDKCore;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;


/** A new account from the welcome screen: the sign-up form, the profile form, the backup of its chain key, then the main screen. */
public class SignUpTest extends AccountTestBase {

    @Test
    public void signUpFormThenProfileFormThenBackUpLeadToTheMainScreen() throws Exception {
        LoginActivity login = welcome();
        // the welcome bar's sign-up button (welbuttons "1,0": type 0)
        ((LinearLayout) login.findViewById(R.id.buttonBar)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup form = (ViewGroup) login.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        EditText email = (EditText) form.getChildAt(0), password = (EditText) form.getChildAt(1);
        View signUp = form.getChildAt(4);
        signUp.performClick();
        assertEquals(login.getString(R.string.error_invalid_email), String.valueOf(email.getError()));
        email.setText("new@example.com");
        password.setText("abc");
        signUp.performClick();
        assertEquals(login.getString(R.string.error_invalid_password), String.valueOf(password.getError()));
        // what the form posts once both are right, handed to this screen alone (the bus may still hold screens of other tests)
        login.whenRegister(new RegisterEvent("new@example.com", "secret12", "", "", null, AppConfiguration.get().APP, null, null, null, null, null, null, null));

        // the profile form names the account's new chain account as its last name; with no name at all it asks for one
        waitFor("the profile form", () -> login.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CreateProfileFragment);
        EditText lastName = login.findViewById(R.id.lastname_edit_box);
        String chainAccount = lastName.getText().toString();
        assertEquals(AppConfiguration.get().EOS_ACCOUNT_NAME, chainAccount);
        lastName.setText("");
        login.findViewById(R.id.done_btn).performClick();
        assertEquals(login.getString(R.string.choose_name), ShadowToast.getTextOfLatestToast());
        lastName.setText(chainAccount);

        fillTheProfileAndBackUp(login);
        assertTrue(login.isFinishing());
        assertEquals("Nia", UserProxy.getInstance().getHostUser().FirstName);
        Event profile = profile();
        assertTrue(profile.hasTransferInfo("AccountSecurityBarcode"));
        assertEquals(chainAccount, profile.LastName);
    }

    @Test
    public void addressPinnedWhereNoAddressIsFoundLeavesTheProfileFormOpen() throws Exception {
        // the yuutool app in home style 101: its profile form asks for an address picked on the map
        AppConfiguration.get().APP = "yuutool";
        AppConfiguration.get().homeStyle = 101;
        LoginActivity login = welcome();
        login.whenRegister(new RegisterEvent("new@example.com", "secret12", "", "", null, AppConfiguration.get().APP, null, null, null, null, null, null, null));
        waitFor("the profile form", () -> login.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CreateProfileFragment);
        TextView address = login.findViewById(R.id.address_edit_box);
        address.performClick();
        ShadowActivity.IntentForResult map = shadowOf(login).getNextStartedActivityForResult();
        shadowOf(login).receiveResult(map.intent, Activity.RESULT_OK, new Intent().putExtra("lat", 48.85).putExtra("lng", 2.35));
        // the geocoder here finds no address for the point: its answer leaves the box empty
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getClass().getName().startsWith(GeocoderSDKCore.class.getName() + "$"))
                t.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", address.getText().toString());
    }
}
