/*
 * Drives new accounts through the app's real screens for the tests that extend this class. welcome
 * opens the login screen with the terms already accepted. signedUp registers an account, and
 * fillTheProfileAndBackUp completes the profile form and then the backup flow: a PIN step, then a
 * QR code step saved to the album. It returns the MainActivity that comes last. The MediaStore
 * shadow lets that album save decode the QR image file, and each step waits for its fragment
 * before typing into it.
 */
package com.garmeren.android.screens;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.BackUpAccountActivity;
import com.garmeren.android.activities.LoginActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.events.RegisterEvent;
import com.garmeren.android.fragments.BackUpPassWordStepFragment;
import com.garmeren.android.fragments.BackUpQRcodeFragment;
import com.garmeren.android.fragments.CreateProfileFragment;

import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Accounts as the shipped config makes them: each gets a chain key at its first sign-in, and backs it up with a PIN. */
@Config(shadows = AccountTestBase.FileDecodingMedia.class)
abstract class AccountTestBase extends ScreenTestBase {
    /**
     * The backup PIN that fillTheProfileAndBackUp types into the PIN step.
     */
    static final String PIN = "1234";

    /** Robolectric's ImageDecoder (legacy graphics, SDK 35) opens no file: the gallery copy decodes it as BitmapFactory does. */
    @Implements(MediaStore.Images.Media.class)
    public static class FileDecodingMedia {
        @Implementation
        protected static String insertImage(ContentResolver resolver, String path, String name, String description) {
            // The file is decoded to a bitmap, and the bitmap overload of insertImage stores it.
            return MediaStore.Images.Media.insertImage(resolver, BitmapFactory.decodeFile(path), name, description);
        }
    }

    /** The welcome screen as the splash opens it, its terms and privacy policy agreed to on an earlier visit. */
    static LoginActivity welcome() throws Exception {
        // Both flags are set before the screen opens, so the terms and privacy dialogs are not
        // shown.
        AppConfiguration.get().termsFlag = AppConfiguration.get().policyFlag = true;
        return opened(caller -> LoginActivity.goActivity(caller, -1));
    }

    /** A new account, signed up (password secret12) as the sign-up form posts it, its profile filled in and backed up: the main screen it reaches. */
    static Activity signedUp(String email) throws Exception {
        LoginActivity login = welcome();
        // The event is handed to whenRegister directly, skipping the form's fields; only the
        // email, the password and the app value are filled in.
        login.whenRegister(new RegisterEvent(email, "secret12", "", "", null, AppConfiguration.get().APP, null, null, null, null, null, null, null));
        return fillTheProfileAndBackUp(login);
    }

    /** Fills the profile form that follows the first sign-in (Nia, female), then backs the account's chain key up with the PIN. */
    static Activity fillTheProfileAndBackUp(LoginActivity login) throws Exception {
        waitFor("the profile form", () -> login.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CreateProfileFragment);
        ((EditText) login.findViewById(R.id.firstname_edit_box)).setText("Nia");
        ((RadioButton) login.findViewById(R.id.female_radio)).setChecked(true);
        login.findViewById(R.id.done_btn).performClick();
        // The profile's done button starts BackUpAccountActivity, which is taken from the started
        // intents and run.
        BackUpAccountActivity backUp = (BackUpAccountActivity) started(startedOf(BackUpAccountActivity.class));
        waitFor("the PIN step", () -> backUp.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof BackUpPassWordStepFragment);
        ((EditText) backUp.findViewById(R.id.edt_confirm_answer4)).setText(PIN);
        // The menu item is fetched from the shadow's options menu and fed to onMenuItemSelected,
        // the way a tap on the action bar would reach it.
        backUp.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(backUp).getOptionsMenu().findItem(R.id.action_next));
        waitFor("the QR code step", () -> backUp.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof BackUpQRcodeFragment);
        ((CheckBox) backUp.findViewById(R.id.check_album)).setChecked(true);
        backUp.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(backUp).getOptionsMenu().findItem(R.id.action_done));
        // Finishing the backup starts the main screen, which is returned running.
        return started(startedOf(MainActivity.class));
    }
}
