/*
 * Claims a zodiac sign through the claim screen as a signed-in user, then reads back the profile
 * and the claim event's comments. The test picks the fifth of twelve signs, taps claim, and waits
 * for the screen to finish with RESULT_OK. It then fetches the profile and the comment list in
 * parallel, waiting on one latch that both callbacks count down.
 */
package com.garmeren.module.zodiac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.SignedInTestBase;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class ClaimZodiacFragmentTest extends SignedInTestBase {

    @Test
    public void aNewUserClaimsAZodiacAndGetsAWallet() throws Exception {
        Activity section = Robolectric.buildActivity(Activity.class).setup().get();
        ContainerActivity.goClaimZodiac(section);
        Activity claim = open(next(section));
        RecyclerView signs = claim.findViewById(R.id.list_view);
        assertEquals(12, signs.getAdapter().getItemCount());
        // Row 4 is zero-based, so this is the fifth sign; it comes back later as PhotoID 5.
        row(signs, 4).performClick();
        claim.findViewById(R.id.claim_button).performClick();
        waitUntil(claim::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(claim).getResultCode());

        AtomicReference<Event> profile = new AtomicReference<>();
        AtomicReference<List<Comment>> claims = new AtomicReference<>();
        // Both reads run at once; the count of 2 makes await return only after each callback has
        // run.
        CountDownLatch read = new CountDownLatch(2);
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                profile.set(event);
                read.countDown();
            }
        });
        CommentProxy.getInstance().getList(AppConfiguration.get().freeClaimId, null, 100, 81, null, true, 20, null, new CommentListCallback() {
            @Override
            public void callback(List<Comment> comments) {
                claims.set(comments);
                read.countDown();
            }
        });
        await(read);
        // The claim leaves a czAddress entry on the profile but no czKey.
        assertTrue(profile.get().hasTransferInfo("czAddress"));
        assertFalse(profile.get().hasTransferInfo("czKey"));
        // The first comment under the free claim event is the claim itself, with PhotoID 5 from
        // the row at index 4.
        assertEquals(AppConfiguration.get().freeClaimId, claims.get().get(0).FollowingID);
        assertEquals(5, (long) claims.get().get(0).PhotoID);
    }
}
