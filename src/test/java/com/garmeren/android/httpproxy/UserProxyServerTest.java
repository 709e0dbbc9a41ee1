/*
 * Signs users up and in against the WebServiceStub server through UserProxy and checks what ends
 * up in the host user, the profile and the callbacks' ret and error fields. Each test first signs
 * ann up through the base class, which saves the user and sets the account and profile ids; signIn
 * and updateProfile then wrap the proxy's asynchronous calls with a latch and hand back the
 * callback for its ret and error. A ret of 1 is the accepted case, and refusals are checked by the
 * server's exact error text.
 */
package com.garmeren.android.httpproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.LoginCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class UserProxyServerTest extends ServerTestBase {

    /**
     * Saves the user only when the login returns one, and stores null otherwise, so got tells
     * success apart from refusal.
     */
    private LoginCallback signIn(String email, String password, AtomicReference<User> got) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        LoginCallback callback = new LoginCallback() {
            @Override
            public void callback(Event profile, User user, String account, String mail, String pwd, String token) {
                if (user != null)
                    DaoCore.save(user);
                got.set(user);
                done.countDown();
            }
        };
        UserProxy.getInstance().login(email, password, null, null, null, null, null, null, callback);
        await(done);
        return callback;
    }

    /**
     * Always changes the names to Bea Ray; the tests pass null for both passwords to change only
     * the names.
     */
    private BaseCallback updateProfile(String oldPassword, String password) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        BaseCallback update = counting(done);
        UserProxy.getInstance().updateProfile("Bea", "Ray", oldPassword, password, update);
        await(done);
        return update;
    }

    @Test
    public void signUpThenSignInStoresHostUserAndLogoutIsAccepted() throws Exception {
        User registered = signUp("ann@example.com", "secret");
        // GID is cleared after sign-up, so the check below shows that the sign-in itself sets it
        // again.
        AppConfiguration.get().GID = null;
        AtomicReference<User> got = new AtomicReference<>();
        assertEquals(1, signIn("ann@example.com", "secret", got).ret);
        assertNotNull(AppConfiguration.get().GID);
        // The host user must be the one sign-up returned, with the email as UserID and the
        // password as given.
        User host = UserProxy.getInstance().getHostUser();
        assertEquals(registered.ID, host.ID);
        assertEquals("ann@example.com", host.UserID);
        assertEquals("secret", host.Password);

        CountDownLatch done = new CountDownLatch(1);
        BaseCallback logout = counting(done);
        // Logout is checked only through ret; no local state is asserted afterwards.
        UserProxy.getInstance().logout(0, logout);
        await(done);
        assertEquals(1, logout.ret);
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersError() throws Exception {
        signUp("ann@example.com", "secret");
        AtomicReference<User> got = new AtomicReference<>();
        LoginCallback callback = signIn("ann@example.com", "guess", got);
        // A refused login hands back a null user, so nothing is saved.
        assertNull(got.get());
        assertNotEquals(1, callback.ret);
        // The error must equal the server's message exactly.
        assertEquals("wrong email or password", callback.error);
    }

    @Test
    public void takenEmailIsRefusedAndNotTakenForASignUp() throws Exception {
        signUp("ann@example.com", "secret");
        // got starts as a non-null User, so assertNull below proves that the callback set null.
        AtomicReference<User> got = new AtomicReference<>(new User());
        CountDownLatch done = new CountDownLatch(1);
        LoginCallback callback = new LoginCallback() {
            @Override
            public void callback(Event profile, User user, String account, String mail, String pwd, String token) {
                got.set(user);
                done.countDown();
            }
        };
        // Same email with a different password and names, so the taken email alone must cause the
        // refusal.
        UserProxy.getInstance().regitster("ann@example.com", "other", "Bob", "Ray", null, null, null, null, null, null, callback);
        await(done);
        assertNull(got.get());
        assertNotEquals(1, callback.ret);
        assertEquals("account already exists", callback.error);
    }

    @Test
    public void updatedNamesReachHostUserAndProfile() throws Exception {
        User user = signUp("ann@example.com", "secret");
        // Both passwords are null, so only the names change.
        assertEquals(1, updateProfile(null, null).ret);
        assertEquals("Bea", UserProxy.getInstance().getHostUser().FirstName);

        AtomicReference<Event> profile = new AtomicReference<>();
        CountDownLatch loaded = new CountDownLatch(1);
        // The profile loaded for the account must be the one whose ID sign-up stored in
        // PROFILE_ID, now with the new first name.
        UserProxy.getInstance().getProfile(user.ID, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                profile.set(event);
                loaded.countDown();
            }
        });
        await(loaded);
        assertEquals(AppConfiguration.get().PROFILE_ID, profile.get().ID);
        assertEquals("Bea", profile.get().FirstName);
    }

    @Test
    public void wrongOldPasswordLeavesHostUserUnchanged() throws Exception {
        signUp("ann@example.com", "secret");
        BaseCallback update = updateProfile("guess", "new");
        // A ret of 0, not just any value other than 1, is what a wrong old password must give.
        assertEquals(0, update.ret);
        assertEquals("wrong password", update.error);
        // The first name is still Ann from signUp, so the refused update changed no local data
        // either.
        assertEquals("Ann", UserProxy.getInstance().getHostUser().FirstName);
    }
}
