package com.garmeren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.activeandroid.ActiveAndroid;
import com.garmeren.android.activities.LoginActivity;
import com.garmeren.android.activities.NFCReadActivity;
import com.garmeren.android.activities.NFCWriteTextActivity;
import com.garmeren.android.activities.SplashActivity;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.LoginCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.android.service.LocationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** What the start does with the device: the signed-in user's location, and an NFC tag read for the account to import. */
@RunWith(RobolectricTestRunner.class)
public class LauncherDeviceTest {
    private StartHost.StandIns standIns;

    @Before
    public void startStandIns() throws Exception {
        ActiveAndroid.dispose(); // from an empty database, as StartTest starts
        ActiveAndroid.initialize(RuntimeEnvironment.getApplication());
        standIns = new StartHost.StandIns();
    }

    @After
    public void stopStandIns() throws Exception {
        standIns.close();
        ActiveAndroid.dispose();
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue("not done within 10 s", done.getAsBoolean());
    }

    @Test
    public void signedInStartLocatesTheUser() throws Exception {
        StartHost.launch(); // the login screen; the user signs up there
        CountDownLatch signedUp = new CountDownLatch(1);
        UserProxy.getInstance().regitster("where@example.com", "secret", "Ann", "Lee", "ann", "en", "", "", "", "0", new LoginCallback() {
            @Override
            public void callback(Event profile, User user, String fname, String lname, String iconurl, String pwd) {
                DaoCore.save(user);
                AppConfiguration.get().ACCOUNT_ID = user.ID;
                AppConfiguration.get().PROFILE_ID = profile.ID;
                AppConfiguration.save();
                signedUp.countDown();
            }
        });
        assertTrue(signedUp.await(10, TimeUnit.SECONDS));
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // the next start, signed in, starts the location service
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).create();
        Intent started;
        do
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!LocationService.class.getName().equals(started.getComponent().getClassName()));
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, started).create();
        try {
            LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            waitUntil(() -> !shadowOf(locations).getRequestLocationUpdateListeners().isEmpty());
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(22.28);
            fix.setLongitude(114.16);
            shadowOf(locations).simulateLocation(fix);

            // the fix is kept for the screens that use it (nearby friends, posts with a location)
            waitUntil(() -> AppConfiguration.get().lat == 22.28);
            assertEquals(114.16, AppConfiguration.get().lng, 0);
        } finally {
            service.destroy();
            splash.destroy();
        }
    }

    @Test
    public void nfcTagFillsTheKeyToImport() throws Exception {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        LoginActivity login = (LoginActivity) StartHost.launch();
        login.findViewById(R.id.quickButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(options).performItemClick(2); // input an account
        shadowOf(Looper.getMainLooper()).idle();
        EditText key = login.findViewById(R.id.private_key_input);
        login.findViewById(R.id.import_private_key).performClick(); // nothing typed: read a tag

        NFCReadActivity reader = (NFCReadActivity) StartHost.next(login);
        // a tag written by the app's NFC writer for account "annchain"
        NdefRecord text = NFCWriteTextActivity.createTextRecord("(#ID=annchain #Password=5KkeyFromTag)");
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, new NdefMessage(new NdefRecord[]{text}));
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 512);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_ONLY);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ReflectionHelpers.ClassParameter.from(byte[].class, new byte[]{1, 2, 3, 4}),
                ReflectionHelpers.ClassParameter.from(int[].class, new int[]{TagTechnology.NDEF}),
                ReflectionHelpers.ClassParameter.from(Bundle[].class, new Bundle[]{ndef}),
                ReflectionHelpers.ClassParameter.from(long.class, 0L));
        reader.onNewIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(new NdefRecord[]{text})}));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(reader.isFinishing());
        assertEquals("5KkeyFromTag", key.getText().toString());
        assertEquals("annchain", key.getTag());
    }
}
