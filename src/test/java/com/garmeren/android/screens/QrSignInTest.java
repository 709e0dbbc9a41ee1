package com.garmeren.android.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.LoginActivity;
import com.garmeren.android.common.login.LoginProxy;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.events.LoginWithSynchroEvent;
import com.garmeren.android.utils.PreferencesUtil;
import com.garmeren.android.view.AddWebLoginDialog;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/** A new screen signs in by QR code: an e-mail account, signed in elsewhere, allows it. */
public class QrSignInTest extends ScreenTestBase {

    @Test
    public void allowingTheScannedCodeHandsTheNewScreenItsSignIn() throws Exception {
        signUp("qr@example.com", "secret12");
        // what LoginActivity keeps after an e-mail sign-in
        AppConfiguration.get().loginType = "1";
        PreferencesUtil.put(RuntimeEnvironment.getApplication(), "password", "secret12");

        LoginActivity newScreen = opened(caller -> LoginActivity.goActivity(caller, -1));
        // what the welcome screen's QR button posts
        newScreen.showQrCodeUI(new LoginWithSynchroEvent());
        Dialog qrDialog = ShadowDialog.getLatestDialog();
        ImageView qrImage = qrDialog.findViewById(R.id.iv_qr_code);
        waitFor("the QR code", () -> qrImage.getDrawable() != null);
        String code = scan(((BitmapDrawable) qrImage.getDrawable()).getBitmap());
        waitFor("the code known to the server", () -> scanned(newScreen, code));

        FragmentActivity signedIn = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AddWebLoginDialog.show(signedIn, code);
        waitFor("the allow dialog", () -> signedIn.getSupportFragmentManager().findFragmentByTag("addchataction") != null);
        View allow = signedIn.getSupportFragmentManager().findFragmentByTag("addchataction").getView();
        allow.findViewById(R.id.tv_login).performClick();
        assertEquals(signedIn.getString(R.string.tip_allow), ShadowToast.getTextOfLatestToast());
        ((CheckBox) allow.findViewById(R.id.cb_allow_login)).setChecked(true);
        // the account's profile loads first
        String allowed = signedIn.getString(R.string.tip_allow_success);
        waitFor("the sign-in allowed", () -> {
            if (!allowed.equals(ShadowToast.getTextOfLatestToast()))
                allow.findViewById(R.id.tv_login).performClick();
            return allowed.equals(ShadowToast.getTextOfLatestToast());
        });
        // the new screen's poll (every 6 s) closes the code once an account and its key arrive
        waitFor("the QR code closed", () -> !qrDialog.isShowing());
    }

    private static String scan(Bitmap image) throws Exception {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
    }

    /** What the scanning screen asks before it offers the allow dialog. */
    private static boolean scanned(Activity activity, String code) {
        AtomicBoolean known = new AtomicBoolean();
        CountDownLatch answered = new CountDownLatch(1);
        new LoginProxy().scanLoginToWeb(activity, AppConfiguration.get().ACCOUNT_ID, code, new StateCallback() {
            @Override
            public void callback(boolean success) {
                known.set(success);
                answered.countDown();
            }
        });
        try {
            await(answered);
        } catch (InterruptedException e) {
            return false;
        }
        return known.get();
    }
}
