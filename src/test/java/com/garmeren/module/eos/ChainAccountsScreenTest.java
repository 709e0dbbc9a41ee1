/*
 * Opens EosActivity through ActivityHelper.goEvent with a locally built event, and checks two
 * outcomes. The screen lists the chain account tied to the key stored for the current account, or
 * it finishes at once when that account has no key. host, openStarted, waitFor, texts and user
 * come from ChainScreenTestBase.
 */
package com.garmeren.module.eos;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Event;
import com.garmeren.module.eos.activity.EosActivity;

import org.junit.Test;

/** The chain accounts screen, opened from the app's own account item (a virtual event of rank 102). */
public class ChainAccountsScreenTest extends ChainScreenTestBase {

    private EosActivity openAccounts() {
        // Built fresh on every call and never stored on the server; goEvent routes it by these
        // fields alone.
        Event accounts = new Event();
        accounts.ID = 102L;
        accounts.StartUp = 9;
        accounts.Rank = 102;
        ActivityHelper.goEvent(host(), accounts);
        return openStarted(EosActivity.class);
    }

    @Test
    public void listsTheAccountsOfTheStoredKey() throws Exception {
        EosActivity screen = openAccounts();
        waitFor("the account of the key", () -> texts(screen).contains("chainann"));
        // Finding the account must not also close the screen.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void withoutAStoredKeyTheScreenCloses() throws Exception {
        AppConfiguration.get().ACCOUNT_ID = user.ID + 1; // an account with no key on this device
        // Checked straight after opening, with no wait, so the screen has to finish during its own
        // startup.
        assertTrue(openAccounts().isFinishing());
    }
}
