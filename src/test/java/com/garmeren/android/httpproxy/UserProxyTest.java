/*
 * Checks, without a server, how UserProxy.getHostUser picks the current user from the
 * ActiveAndroid User table. Each test gets a newly initialised database in setUp that is disposed
 * in tearDown, and the login helper applies a login's table changes, so the test can check which
 * row is the host after several logins.
 */
package com.garmeren.android.httpproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserProxyTest {
    @Before
    public void setUp() {
        ActiveAndroid.initialize(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        ActiveAndroid.dispose();
    }

    /** What the login screen does with the user that UserProxy.login hands it. */
    private static void login(long id, String firstName) {
        User user = new User();
        user.ID = id;
        user.FirstName = firstName;
        user.isSelf = 1;
        user.isCurrent = 1;
        // The delete, update and save form one transaction: if any of them throws, endTransaction
        // without setTransactionSuccessful rolls all three back.
        ActiveAndroid.beginTransaction();
        try {
            // Rows with isself 0 are deleted, then every row is unmarked as current, so the user
            // saved next is the only current one.
            new Delete().from(User.class).where("isself=?", 0).execute();
            new Update(User.class).set("iscurrent=?", 0).execute();
            DaoCore.save(user);
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    @Test
    public void hostUserIsTheOneLoggedInLastAndReloginUpdatesItsRow() {
        assertNull(UserProxy.getInstance().getHostUser());
        login(1, "Ann");
        User other = new User();
        other.ID = 3L;
        // This row is saved without isSelf set to 1, and the next login must remove it, as the
        // count of 0 for id 3 checks.
        other.save();
        login(2, "Bob");
        assertEquals(Long.valueOf(2), UserProxy.getInstance().getHostUser().ID);
        assertEquals(0, new Select().from(User.class).where("id=?", 3).count());

        // Logging in again as id 1 must update its row rather than add one, so the count stays 1,
        // while Bob's row, kept because its isSelf is 1, is no longer current.
        login(1, "Anna");
        User host = UserProxy.getInstance().getHostUser();
        assertEquals("Anna", host.FirstName);
        assertEquals(1, new Select().from(User.class).where("id=?", 1).count());
        assertEquals(Integer.valueOf(0), ((User) new Select().from(User.class).where("id=?", 2).executeSingle()).isCurrent);
    }
}
