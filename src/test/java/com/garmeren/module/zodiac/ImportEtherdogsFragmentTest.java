/*
 * Drives the import page that ContainerActivity opens for the More menu's entry, where the user
 * types an account ID and taps Next to list that account's items. importPage builds the page and
 * lookUp types and submits an ID. One test leaves the page while a lookup is pending. The other
 * switches accounts midway and checks that only the second account's items stay listed.
 */
package com.garmeren.module.zodiac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.SignedInTestBase;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public class ImportEtherdogsFragmentTest extends SignedInTestBase {

    /** The import page, as the More menu's entry starts it. */
    private ActivityController<ContainerActivity> importPage() throws Exception {
        Activity more = Robolectric.buildActivity(Activity.class).setup().get();
        ContainerActivity.goImportZodiac(more);
        return Robolectric.buildActivity(ContainerActivity.class, next(more)).setup();
    }

    /** The user types an account id and taps Next. */
    private static void lookUp(Activity page, long account) {
        ((EditText) page.findViewById(R.id.id_edit_box)).setText(String.valueOf(account));
        // Next sends the lookup, and its answer is handled later; both tests depend on that gap.
        shadowOf(page).clickMenuItem(R.id.action_next);
    }

    @Test
    public void anImportLeftBeforeItsAccountAnswerCameClosesCleanly() throws Exception {
        ActivityController<ContainerActivity> page = importPage();
        lookUp(page.get(), AppConfiguration.get().ACCOUNT_ID);
        // the user leaves before the main thread has run the account's answer
        page.pause().stop().destroy();
        // The pending calls finish, then idling runs their main-thread work on the destroyed page,
        // which must not throw.
        awaitCalls();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.get().isDestroyed());
    }

    @Test
    public void anAccountLookedUpAfterGoingBackListsOnlyItsOwnItems() throws Exception {
        // Ann has a zodiac in the claim event, Bob has none
        long ann = AppConfiguration.get().ACCOUNT_ID;
        // A chat titled Ox with subtype 2, posted in the free claim event while Ann is signed in,
        // is the one item Ann has.
        List<NameValue> zodiac = NameValue.list();
        zodiac.add(new NameValue("title", "Ox"));
        zodiac.add(new NameValue("subtype", 2));
        CountDownLatch posted = new CountDownLatch(1);
        ChatProxy.getInstance().chatApi(AppConfiguration.get().freeClaimId, null, zodiac, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                posted.countDown();
            }
        });
        // The post must be done before signUp switches the account, or it could be made as Bob.
        await(posted);
        signUp("bob@example.com", "secret");
        long bob = AppConfiguration.get().ACCOUNT_ID;

        ActivityController<ContainerActivity> controller = importPage();
        try {
            ContainerActivity page = controller.get();
            View list = page.findViewById(R.id.second_step_layout);
            lookUp(page, ann);
            waitUntil(() -> list.getVisibility() == View.VISIBLE);
            // back to step 1 while Ann's items are still on their way, then Bob's account
            shadowOf(page).clickMenuItem(android.R.id.home);
            lookUp(page, bob);
            waitUntil(() -> list.getVisibility() == View.VISIBLE);
            // Waiting for all calls and draining the looper lets any late answer for Ann run too;
            // the list must still be empty, which is Bob's result and not Ann's Ox.
            awaitCalls();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, ((RecyclerView) page.findViewById(R.id.list_view)).getAdapter().getItemCount());
        } finally {
            controller.pause().stop().destroy();
        }
    }
}
