package com.garmeren.android.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import com.garmeren.android.events.ChangedHeadIconEvent;
import com.garmeren.android.events.RegisterEvent;
import com.garmeren.android.fragments.BackUpPassWordStepFragment;
import com.garmeren.android.fragments.BackUpQRcodeFragment;
import com.garmeren.android.fragments.CreateProfileFragment;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/** A new account from the login screen: the profile form, then (for an app with a chain) the backup, then the main screen. */
@Config(shadows = SignUpTest.FileDecodingMedia.class)
public class SignUpTest extends ScreenTestBase {

    /** Robolectric's ImageDecoder (legacy graphics, SDK 35) opens no file: the gallery copy decodes it as BitmapFactory does. */
    @Implements(MediaStore.Images.Media.class)
    public static class FileDecodingMedia {
        @Implementation
        protected static String insertImage(ContentResolver resolver, String path, String name, String description) {
            return MediaStore.Images.Media.insertImage(resolver, BitmapFactory.decodeFile(path), name, description);
        }
    }

    @Test
    public void profileFormOfANewAccountLeadsToTheMainScreen() throws Exception {
        signUpAndFillTheProfile("new@example.com");
        startedOf(MainActivity.class);
        assertEquals("Nia", UserProxy.getInstance().getHostUser().FirstName);
    }

    @Test
    public void chainAppBacksUpTheNewAccountThenOpensTheMainScreen() throws Exception {
        AppConfiguration.get().chainDomain = "localhost:" + server.getPort();
        signUpAndFillTheProfile("chain@example.com");
        BackUpAccountActivity backUp = (BackUpAccountActivity) started(startedOf(BackUpAccountActivity.class));
        waitFor("the PIN step", () -> backUp.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof BackUpPassWordStepFragment);
        ((EditText) backUp.findViewById(R.id.edt_confirm_answer4)).setText("1234");
        backUp.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(backUp).getOptionsMenu().findItem(R.id.action_next));
        waitFor("the QR code step", () -> backUp.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof BackUpQRcodeFragment);

        ((CheckBox) backUp.findViewById(R.id.check_album)).setChecked(true);
        backUp.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(backUp).getOptionsMenu().findItem(R.id.action_done));
        startedOf(MainActivity.class);
        assertTrue(backUp.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(backUp.getString(R.string.save_to)));
        AtomicReference<Event> profile = new AtomicReference<>();
        CountDownLatch read = new CountDownLatch(1);
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                profile.set(event);
                read.countDown();
            }
        });
        await(read);
        assertTrue(profile.get().hasTransferInfo("AccountSecurityBarcode"));
    }

    /** Signs up as the sign-up form does, then fills the profile form that follows: a name is missing first. */
    private void signUpAndFillTheProfile(String email) throws Exception {
        LoginActivity login = opened(caller -> LoginActivity.goActivity(caller, -1));
        // what the sign-up form posts, handed to this screen alone (the bus may still hold screens of other tests)
        login.whenRegister(new RegisterEvent(email, "secret12", "", "", null, AppConfiguration.get().APP, null, null, null, null, null, null, null));
        waitFor("the profile form", () -> login.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CreateProfileFragment);
        // what the icon crop screen posts once the picked icon is uploaded
        ((CreateProfileFragment) login.getSupportFragmentManager().findFragmentById(R.id.container)).whenUserHeadChanged(new ChangedHeadIconEvent());
        login.findViewById(R.id.done_btn).performClick();
        assertEquals(login.getString(R.string.choose_name), ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.firstname_edit_box)).setText("Nia");
        ((RadioButton) login.findViewById(R.id.female_radio)).setChecked(true);
        login.findViewById(R.id.done_btn).performClick();
    }
}
