/*
 * Tests the welcome screen opened with goActivity(caller, -1): the sign-up gate behind the terms
 * and the privacy policy, the place and words of its controls on a small screen and a tall one,
 * the language switch, the QR icon and the key import form. Controls are clicked and the main
 * looper is idled so that fragment transactions and dialogs are done before shown reads the
 * container. The language and QR tests follow restarts through startedOf and started. The After
 * method puts the language setting back and saves it, because the switch changes the saved
 * configuration.
 */
package com.garmeren.android.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.LoginActivity;
import com.garmeren.android.fragments.PrivacyFragment;
import com.garmeren.android.fragments.RegisterFragment;
import com.garmeren.android.fragments.WelcomeFragment;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.module.eos.fragment.ExistAccountFragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The welcome screen before an account: the terms and privacy policy to agree to, and its language switch. */
public class WelcomeScreenTest extends ScreenTestBase {

    @Test
    public void signUpOpensOnlyOnceTheTermsAndThePrivacyPolicyAreAgreedTo() throws Exception {
        // With nothing agreed to yet, the sign-up tap only shows the agree_info dialog and the
        // welcome fragment stays.
        LoginActivity login = opened(caller -> LoginActivity.goActivity(caller, -1));
        signUp(login);
        assertEquals(login.getString(R.string.agree_info),
                ((TextView) ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.message)).getText().toString());
        assertTrue(shown(login) instanceof WelcomeFragment);

        // Agreeing to only one of the documents still keeps sign-up closed; it opens only after
        // both.
        agree(login, R.id.terms_service_btn);
        signUp(login);
        assertTrue(shown(login) instanceof WelcomeFragment);
        agree(login, R.id.privacy_policy_btn);
        signUp(login);
        assertTrue(shown(login) instanceof RegisterFragment);
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void termsPrivacySignUpAndQuickButtonsAreOnAPhoneScreenWithTheirWordsAndOpenTheirPages() throws Exception {
        AppConfiguration.get().termsFlag = AppConfiguration.get().policyFlag = true; // agreed to on an earlier visit
        LoginActivity login = opened(caller -> LoginActivity.goActivity(caller, -1));
        // each control: its words (none for the sign-up icon, first in the bar for welbuttons "1,0"), the page it opens and that page's title
        Object[][] controls = {{R.id.terms_service_btn, R.string.terms_service, PrivacyFragment.class, R.string.terms_service},
                {R.id.privacy_policy_btn, R.string.privacy_policy, PrivacyFragment.class, R.string.privacy_policy},
                {R.id.buttonBar, null, RegisterFragment.class, R.string.signup}, {R.id.quickButton, R.string.signin, ExistAccountFragment.class, R.string.input}};
        // Each row gives the view ID, the words resource or null, the page's fragment class and
        // the title resource. The back press after each row returns to the welcome screen, so the
        // next control can be found.
        for (Object[] c : controls) {
            View control = login.findViewById((int) c[0]);
            // For the button bar, the control tested is its first child.
            if (control instanceof LinearLayout)
                control = ((LinearLayout) control).getChildAt(0);
            assertTrue(onScreen(login, control));
            if (c[1] != null)
                assertEquals(login.getString((int) c[1]), ((TextView) control).getText().toString());
            control.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            if (c[0].equals(R.id.quickButton)) { // its ways in, Input the third: the form for an existing account
                ListView ways = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
                assertEquals(login.getString(R.string.input), ways.getAdapter().getItem(2));
                shadowOf(ways).performItemClick(2);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(((Class<?>) c[2]).isInstance(shown(login)));
            // The page's title is read from the second child of the action bar's custom view.
            assertEquals(login.getString((int) c[3]), ((TextView) ((ViewGroup) login.getSupportActionBar().getCustomView()).getChildAt(1)).getText());
            login.onBackPressed();
            // 100 ms of looper time lets the back press pop the page before the next row looks for
            // its control.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void eachTapOnTheLanguageIconBringsTheWelcomeBackInTheOtherLanguage() throws Exception {
        Activity login = opened(caller -> LoginActivity.goActivity(caller, -1));
        // from the system's language (English here) to Chinese, then back to English
        for (String words : new String[] {"[登录, 我同意服务条款和隐私政策, 服务条款, 隐私政策]", "[Sign in, I agree to the terms of service and the privacy policy, Terms of service, Privacy policy]"}) {
            login.findViewById(R.id.image_lanagetransform).performClick();
            // The switch restarts the app: the launcher activity's intent is opened, and that
            // activity starts LoginActivity again, which becomes the screen read next; started
            // also destroys the old finishing screens.
            started(startedOf(Class.forName(launcher()).asSubclass(Activity.class)));
            login = started(startedOf(LoginActivity.class));
            // Only the first four texts are compared: the sign-in button, the agree line and the
            // two document buttons.
            assertEquals(words, texts(login.findViewById(R.id.welcome_control_layout)).subList(0, 4).toString());
        }
    }

    @After
    public void systemLanguage() {
        // Reset and saved so that every test starts from the same language setting.
        AppConfiguration.get().language = 0;
        AppConfiguration.save();
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void qrAndLanguageIconsAreOnScreenAndOpenTheQrSignInAndStartTheAppAnew() throws Exception {
        LoginActivity login = opened(caller -> LoginActivity.goActivity(caller, -1));
        View qr = login.findViewById(R.id.image_qrcode), language = login.findViewById(R.id.image_lanagetransform);
        for (View icon : new View[] {qr, language})
            assertTrue(onScreen(login, icon));
        qr.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog code = ShadowDialog.getLatestDialog();
        // The dialog must be showing and its image drawn before the test closes it.
        waitFor("its code", () -> code.isShowing() && ((ImageView) code.findViewById(R.id.iv_qr_code)).getDrawable() != null);
        code.findViewById(R.id.iv_close).performClick(); // stops its poll
        language.performClick();
        Intent restart = startedOf(Class.forName(launcher()).asSubclass(Activity.class));
        // FLAG_ACTIVITY_CLEAR_TASK shows that the switch starts the app in a fresh task instead of
        // stacking the launcher on the welcome screen.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void keyFormShowsItsWordedImportButtonAndFullWidthBoxAndAWrongKeyGetsItsMessage() throws Exception {
        AppConfiguration.get().termsFlag = AppConfiguration.get().policyFlag = true;
        LoginActivity login = opened(caller -> LoginActivity.goActivity(caller, -1));
        login.findViewById(R.id.quickButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(2); // Input
        shadowOf(Looper.getMainLooper()).idle();
        TextView importKey = login.findViewById(R.id.import_private_key);
        EditText key = login.findViewById(R.id.private_key_input);
        assertTrue(onScreen(login, importKey) && onScreen(login, key));
        assertEquals(login.getString(R.string.import_account), importKey.getText().toString());
        assertEquals(login.getString(R.string.private_key_hint), key.getHint().toString());
        // Full width means the box is exactly as wide as its parent.
        assertEquals(((View) key.getParent()).getWidth(), key.getWidth());
        key.setText("not a key");
        importKey.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The toast text is compared as a literal string, not through a string resource.
        assertEquals("private key is error.", ShadowToast.getTextOfLatestToast());
    }

    /** The manifest's launcher activity. */
    private static String launcher() {
        // The class name read here is the one the language switch must start.
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())
                .getComponent().getClassName();
    }

    private static Fragment shown(LoginActivity login) {
        return login.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The welcome bar's sign-up button. */
    private static void signUp(LoginActivity login) {
        ((LinearLayout) login.findViewById(R.id.buttonBar)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the document from the welcome screen, its page a text, and agrees to it, which goes back to the welcome screen. */
    private static void agree(LoginActivity login, int document) {
        login.findViewById(document).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(login) instanceof PrivacyFragment);
        // The URL that the WebView loaded last is fetched in line through CommonProxy, so the test
        // knows the page has content.
        String page = CommonProxy.getInstance().callSync(shadowOf((WebView) login.findViewById(R.id.webContainer)).getLastLoadedUrl());
        assertTrue(page != null && !page.isEmpty());
        // Disagree and Agree in the shown bar below the page, with their words, laid out on the screen
        TextView disagree = login.findViewById(R.id.tv_disagree), agree = login.findViewById(R.id.tv_agree);
        // A button counts as laid out when its direct parent is rl_bottom_button, it is shown, it
        // has a width, and part of it is visible on screen.
        for (TextView button : new TextView[] {disagree, agree})
            assertTrue(button.getParent() == login.findViewById(R.id.rl_bottom_button) && button.isShown() && button.getWidth() > 0
                    && button.getGlobalVisibleRect(new Rect()));
        assertEquals(login.getString(R.string.Disagree) + " " + login.getString(R.string.Agree), disagree.getText() + " " + agree.getText());
        agree.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
