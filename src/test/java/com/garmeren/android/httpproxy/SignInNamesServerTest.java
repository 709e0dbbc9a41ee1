package com.garmeren.android.httpproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garmeren.android.httpproxy.callback.LoginCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class SignInNamesServerTest extends ServerTestBase {

    @Test
    public void accountIdNameSignsInWithItsPassword() throws Exception {
        long ann = signUp("ann@example.com", "secret").ID;
        // LoginFragment turns a numeric entry into "id<N>"
        assertEquals(ann, (long) login("id" + ann, "secret").ID);
        assertNull(login("id" + ann, "wrong"));
        // the QR sign-in sends the allowed account as "id<N>" with the password LoginActivity kept from its sign-in
        login("ann@example.com", "secret");
        assertEquals(ann, (long) login("id" + ann, kept.get()).ID);
    }

    private final AtomicReference<String> kept = new AtomicReference<>();

    private User login(String name, String password) throws InterruptedException {
        AtomicReference<User> got = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        UserProxy.getInstance().login(name, password, null, null, null, null, null, null, new LoginCallback() {
            @Override
            public void callback(Event profile, User user, String fname, String lname, String iconurl, String pwd) {
                got.set(user);
                kept.set(pwd);
                done.countDown();
            }
        });
        await(done);
        return got.get();
    }
}
