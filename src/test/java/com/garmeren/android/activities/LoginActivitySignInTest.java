package com.garmeren.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.activeandroid.query.Delete;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.EventBus;
import com.garmeren.android.events.LoginEvent;
import com.garmeren.android.fragments.CreateProfileFragment;
import com.garmeren.android.fragments.LoginFragment;
import com.garmeren.android.fragments.WelcomeFragment;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.ServerTestBase;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.model.User;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class LoginActivitySignInTest extends ServerTestBase {
    private ActivityController<LoginActivity> login;

    /** The screen goes, and with it its sign-in handlers on the event bus. */
    @After
    public void closeLogin() {
        if (login != null)
            login.destroy();
    }

    @Test
    public void signInFromTheWelcomeScreenStoresTheHostUserAndOpensMain() throws Exception {
        long accountId = account("ann@example.com", "secret12");
        // an app with no chain and only the sign-in button on its welcome bar
        AppConfiguration.get().chainDomain = null;
        AppConfiguration.get().welbuttons = "1";
        Application app = RuntimeEnvironment.getApplication();
        Activity splash = Robolectric.buildActivity(Activity.class).setup().get();
        LoginActivity.goActivity(splash, -1);
        Intent intent = shadowOf(splash).getNextStartedActivity();
        LoginActivity activity = (login = Robolectric.buildActivity(LoginActivity.class, intent).setup()).get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof WelcomeFragment);

        // the welcome bar's last button lists the other ways in; "login with ID" is the last line
        LinearLayout bar = (LinearLayout) activity.findViewById(R.id.buttonBar);
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(options).performItemClick(options.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);

        ((EditText) activity.findViewById(R.id.email)).setText("ann@example.com");
        ((EditText) activity.findViewById(R.id.password)).setText("secret12");
        activity.findViewById(R.id.email_sign_in_button).performClick();

        List<String> started = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 10000; !started.contains(MainActivity.class.getName())
                && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
                started.add(next.getComponent() != null ? next.getComponent().getClassName() : String.valueOf(next));
        }
        assertTrue("started " + started, started.contains(MainActivity.class.getName()));
        User host = UserProxy.getInstance().getHostUser();
        assertEquals(accountId, (long) host.ID);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPasswordStoresNothingAndANewUserGetsTheProfileForm() throws Exception {
        signUp("bob@example.com", "secret12");
        new Delete().from(User.class).execute();
        AppConfiguration.get().chainDomain = null;
        AppConfiguration.get().welbuttons = "1";
        LoginActivity activity = (login = Robolectric.buildActivity(LoginActivity.class).setup()).get();

        // what the sign-in button posts
        EventBus.getBus().post(new LoginEvent("bob@example.com", "wrong12", null, null, null, null, null, null, null, null, null, null));
        for (long end = System.currentTimeMillis() + 10000; ShadowDialog.getLatestDialog().isShowing() && System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
        assertFalse("no answer within 10 s", ShadowDialog.getLatestDialog().isShowing());
        assertNull(UserProxy.getInstance().getHostUser());
        assertFalse(activity.isFinishing());

        // no sex on the account yet: a new user, sent to the profile form instead of the main screen
        EventBus.getBus().post(new LoginEvent("bob@example.com", "secret12", null, null, null, null, null, null, null, null, null, null));
        for (long end = System.currentTimeMillis() + 10000; !(activity.getSupportFragmentManager().findFragmentById(R.id.container)
                instanceof CreateProfileFragment) && System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CreateProfileFragment);
        assertEquals("bob@example.com", UserProxy.getInstance().getHostUser().UserID);
        assertFalse(activity.isFinishing());
    }

    /** An account on the server whose profile is filled in (sex set), nothing of it kept here. */
    private long account(String email, String password) throws InterruptedException {
        long id = signUp(email, password).ID;
        List<NameValue> sex = NameValue.list();
        sex.add(new NameValue("sex", 1));
        CountDownLatch updated = new CountDownLatch(1);
        UserProxy.getInstance().updateProfile(sex, counting(updated));
        await(updated);
        new Delete().from(User.class).execute();
        assertNull(UserProxy.getInstance().getHostUser());
        return id;
    }
}
