package com.garmeren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.activeandroid.ActiveAndroid;
import com.garmeren.android.activities.LoginActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.LoginCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private StartHost.StandIns standIns;

    @Before
    public void startServer() throws Exception {
        // The database stays open across tests of one run: this test starts from an empty one, with no stored user.
        ActiveAndroid.dispose();
        // The database is opened again on the current test's application.
        ActiveAndroid.initialize(RuntimeEnvironment.getApplication());
        standIns = new StartHost.StandIns();
    }

    /** The screens opened go, with the IM channel they started, then the stand-ins. */
    @After
    public void stopServer() throws Exception {
        // Screens are torn down while the database is still open, then it is disposed.
        standIns.close();
        ActiveAndroid.dispose();
    }

    @Test
    public void startOpensLoginThenMainOnceSignedIn() throws Exception {
        // The first launch runs with the database still empty.
        assertEquals(LoginActivity.class, StartHost.launch().getClass());

        // Sign up on the stand-in and store the user the way LoginActivity does after it.
        final User[] signedUp = new User[1];
        final Event[] profile = new Event[1];
        // The one-element arrays carry the callback's values out of the anonymous class, and the
        // latch holds the test until it has run.
        final CountDownLatch done = new CountDownLatch(1);
        UserProxy.getInstance().regitster("start@example.com", "secret", "Ann", "Lee", "ann", "en", "", "", "", "0", new LoginCallback() {
            @Override
            public void callback(Event node, User user, String fname, String lname, String iconurl, String pwd) {
                signedUp[0] = user;
                profile[0] = node;
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        DaoCore.save(signedUp[0]);
        AppConfiguration.get().ACCOUNT_ID = signedUp[0].ID;
        AppConfiguration.get().PROFILE_ID = profile[0].ID;
        AppConfiguration.save();

        assertEquals(MainActivity.class, StartHost.launch().getClass());
    }
}
