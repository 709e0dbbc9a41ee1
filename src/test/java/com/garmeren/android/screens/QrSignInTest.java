/*
 * Walks QR sign-in from both ends. A fresh LoginActivity shows a code, which the test decodes with
 * ZXing from the dialog's bitmap. The signed-in screen checks the code with the server, opens
 * AddWebLoginDialog and taps its allow button until the success toast shows. The new screen is
 * then expected to open MainActivity under a new session id but the same account. Two further
 * tests rebuild the scanning screen, or stop it after saving its state, while the allow is
 * pending; allowDialog registers a random code through LoginProxy, so those tests need no new
 * screen.
 */
package com.garmeren.android.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.LoginActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.common.login.LoginProxy;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.view.AddWebLoginDialog;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/** A new screen signs in by QR code: a signed-in account allows it with its chain key, and the new screen opens the main screen as that account. */
public class QrSignInTest extends AccountTestBase {

    @Test
    public void allowingTheScannedCodeSignsTheNewScreenInAsTheSameAccount() throws Exception {
        FragmentActivity signedIn = (FragmentActivity) signedUp("qr@example.com");
        // The account and session ids are noted before the new screen signs in; afterwards the
        // session id must differ while the account stays the same.
        long account = AppConfiguration.get().ACCOUNT_ID;
        int session = AppConfiguration.get().GID;

        // the new screen's quick button: "Sync account" shows the code
        LoginActivity newScreen = welcome();
        newScreen.findViewById(R.id.quickButton).performClick();
        // Shows the dialog posted by the click before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The quick button offers a list of ways; the first must be the sync-account entry, which
        // brings up the QR dialog.
        ListView ways = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(newScreen.getString(R.string.synchronous_account), ways.getAdapter().getItem(0));
        shadowOf(ways).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog qrDialog = ShadowDialog.getLatestDialog();
        ImageView qrImage = qrDialog.findViewById(R.id.iv_qr_code);
        // The code image is filled in asynchronously, so the wait holds until the ImageView has a
        // drawable.
        waitFor("the QR code", () -> qrImage.getDrawable() != null);
        String code = scan(((BitmapDrawable) qrImage.getDrawable()).getBitmap());
        // The allow is offered only for a code the server knows, so this repeats the scanning
        // screen's own check until it passes.
        waitFor("the code known to the server", () -> scanned(signedIn, code));

        // the signed-in screen confirms the web sign-in
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AddWebLoginDialog.show(signedIn, code);
        waitFor("the allow dialog", () -> signedIn.getSupportFragmentManager().findFragmentByTag("addchataction") != null);
        View allow = signedIn.getSupportFragmentManager().findFragmentByTag("addchataction").getView();
        allow.findViewById(R.id.tv_login).performClick();
        // A tap before the consent box is ticked only shows the tip_allow toast.
        assertEquals(signedIn.getString(R.string.tip_allow), ShadowToast.getTextOfLatestToast());
        ((CheckBox) allow.findViewById(R.id.cb_allow_login)).setChecked(true);
        // the account's profile loads first
        String allowed = signedIn.getString(R.string.tip_allow_success);
        // Taps are repeated while neither the progress dialog nor the success toast shows, since
        // the profile loads before the allow can go out. Once the progress dialog shows, the allow
        // is in flight and no second tap is made.
        waitFor("the sign-in allowed", () -> {
            // once a tap has sent the allow (its progress shows), no second one sends it again
            if (!(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && !allowed.equals(ShadowToast.getTextOfLatestToast()))
                allow.findViewById(R.id.tv_login).performClick();
            return allowed.equals(ShadowToast.getTextOfLatestToast());
        });

        // the new screen's poll (every 6 s) takes the key, signs in with it and opens the main screen
        waitFor("the QR code closed", () -> !qrDialog.isShowing());
        // The new screen must have started MainActivity and finished itself, taken a new GID, and
        // signed in as the scanning account's user.
        startedOf(MainActivity.class);
        assertTrue(newScreen.isFinishing());
        assertNotEquals(session, (int) AppConfiguration.get().GID);
        assertEquals(account, (long) UserProxy.getInstance().getHostUser().ID);
    }

    @Test
    public void theAllowDialogTurnedWithThePhoneStillAllowsTheCode() throws Exception {
        signedUp("turn@example.com");
        ActivityController<FragmentActivity> scanner = Robolectric.buildActivity(FragmentActivity.class).setup();
        try {
            allowDialog(scanner.get());
            // the system rebuilds the screen, e.g. when the phone turns
            scanner.recreate();
            View allow = scanner.get().getSupportFragmentManager().findFragmentByTag("addchataction").getView();
            ((CheckBox) allow.findViewById(R.id.cb_allow_login)).setChecked(true);
            String allowed = scanner.get().getString(R.string.tip_allow_success);
            waitFor("the sign-in allowed", () -> {
                if (!(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && !allowed.equals(ShadowToast.getTextOfLatestToast()))
                    allow.findViewById(R.id.tv_login).performClick();
                return allowed.equals(ShadowToast.getTextOfLatestToast());
            });
        } finally {
            scanner.pause().stop().destroy();
        }
    }

    @Test
    public void anAllowAnsweredWhileTheAppIsInTheBackgroundStillClosesTheDialog() throws Exception {
        signedUp("away@example.com");
        ActivityController<FragmentActivity> scanner = Robolectric.buildActivity(FragmentActivity.class).setup();
        try {
            View allow = allowDialog(scanner.get()).getView();
            ((CheckBox) allow.findViewById(R.id.cb_allow_login)).setChecked(true);
            // This loop stops as soon as the progress dialog shows, so the allow is in flight
            // before the screen goes to the background.
            waitFor("the allow sent", () -> {
                if (!(ShadowDialog.getLatestDialog() instanceof ProgressDialog))
                    allow.findViewById(R.id.tv_login).performClick();
                return ShadowDialog.getLatestDialog() instanceof ProgressDialog;
            });
            // the user leaves the app before the answer is shown
            scanner.pause().saveInstanceState(new Bundle()).stop();
            String allowed = scanner.get().getString(R.string.tip_allow_success);
            waitFor("the sign-in allowed", () -> allowed.equals(ShadowToast.getTextOfLatestToast()));
            // Null here means the allow dialog was removed even though the answer arrived while
            // the screen was stopped.
            assertNull(scanner.get().getSupportFragmentManager().findFragmentByTag("addchataction"));
        } finally {
            scanner.destroy();
        }
    }

    /** The allow dialog on the scanning screen, for a code that a new screen shows. */
    private static AddWebLoginDialog allowDialog(FragmentActivity scanner) throws Exception {
        // A random UUID gives each test a code that no earlier test used.
        String code = UUID.randomUUID().toString();
        CountDownLatch shown = new CountDownLatch(1);
        // Registers the code with the server as a new screen would; the callback's values are
        // ignored and only its arrival is awaited.
        new LoginProxy().qrLoginToken(code, (ok, token) -> shown.countDown());
        await(shown);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AddWebLoginDialog.show(scanner, code);
        waitFor("the allow dialog", () -> scanner.getSupportFragmentManager().findFragmentByTag("addchataction") != null);
        return (AddWebLoginDialog) scanner.getSupportFragmentManager().findFragmentByTag("addchataction");
    }

    private static String scan(Bitmap image) throws Exception {
        // Copies the ARGB pixels row by row with a stride equal to the width; a 100 by 100 code,
        // for example, fills 10,000 ints.
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        // PURE_BARCODE tells the reader the image holds only the code, with no background to
        // search, which fits the dialog's generated bitmap.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    /** What the scanning screen asks before it offers the allow dialog. */
    private static boolean scanned(Activity activity, String code) {
        AtomicBoolean known = new AtomicBoolean();
        CountDownLatch answered = new CountDownLatch(1);
        // Uses the signed-in account id; success means the server accepts the code for scanning.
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
            // An interrupt is reported as an unknown code rather than thrown.
            return false;
        }
        return known.get();
    }
}
