/*
 * Helpers for mini-app tests on top of SignedInTestBase. They create events with extra fields, add
 * points to the balance, lay out a screen so its lists build rows, and sign in again as another
 * user. Each server helper blocks on a latch that the proxy callback releases, so a test continues
 * only after the reply has been applied.
 */
package com.garmeren.module;

import android.app.Activity;
import android.view.View;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.SignedInTestBase;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.httpproxy.AccountProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.ServerTestBase;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.AccountCallback;
import com.garmeren.android.httpproxy.callback.LoginCallback;
import com.garmeren.android.model.Account;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;

import java.util.concurrent.CountDownLatch;

/** A mini-app's channel made on the stand-in through the app's proxies, and what was posted in it. */
public abstract class MiniAppTestBase extends SignedInTestBase {

    /** An event of the signed-in user with the given fields (title first, then name and value pairs). */
    protected static Event addEvent(String title, Object... fields) throws InterruptedException {
        // Reads the fields as name and value pairs. For example, ("originalid", 5) becomes one
        // NameValue named originalid with value 5.
        NameValue[] values = new NameValue[fields.length / 2];
        for (int i = 0; i < fields.length; i += 2)
            values[i / 2] = new NameValue((String) fields[i], fields[i + 1]);
        // Calls ServerTestBase by name, because this method hides the inherited addEvent of the
        // same name.
        return ServerTestBase.addEvent(title, values);
    }

    /** Points to the signed-in user's balance, as a claim gives them. */
    protected static void claim(int points) throws InterruptedException {
        CountDownLatch claimed = new CountDownLatch(1);
        // Claims under freeClaimId for the current account. The callback ignores the returned
        // account and only releases the latch.
        AccountProxy.getInstance().claimPoint(AppConfiguration.get().ACCOUNT_ID, AppConfiguration.get().freeClaimId, points, new AccountCallback() {
            @Override
            public void callback(Account account) {
                claimed.countDown();
            }
        });
        await(claimed);
    }

    /** The screen laid out on a phone-sized window, so that its lists and pagers have made their rows. */
    protected static View laidOut(Activity screen) {
        View root = screen.getWindow().getDecorView();
        // Exact 1080×1920 specs, followed by layout at the same size, so lists and pagers create
        // their child rows.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return root;
    }

    /** Signs in again as an earlier user, kept as LoginActivity keeps it. */
    protected static void signIn(String email, String password) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        UserProxy.getInstance().login(email, password, null, null, null, null, null, null, new LoginCallback() {
            @Override
            public void callback(Event profile, User user, String account, String mail, String pwd, String token) {
                // The user is saved and the account and profile ids are replaced before the latch
                // is released, so later proxy calls after await act as this user.
                DaoCore.save(user);
                AppConfiguration.get().ACCOUNT_ID = user.ID;
                AppConfiguration.get().PROFILE_ID = profile.ID;
                done.countDown();
            }
        });
        await(done);
    }
}
