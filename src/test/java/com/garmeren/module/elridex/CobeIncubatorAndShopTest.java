/*
 * Tests of the cobe incubator, the cobe shop and the gift picker, run against the base class's
 * test server. post creates a chat under an event through ChatProxy.chatApi, turning its
 * alternating name/value arguments into NameValue pairs. It then blocks on a latch until the
 * callback hands back the chat. In the incubator a posted cobe is picked from a popup and started,
 * and a reopened incubator must announce it. In the shop the first confirm is refused with a
 * toast, and after claim(10) the confirm and the bought dialogs lead to the shop closing. In the
 * gift picker a closed dialog's chosen row must keep its look when a second dialog's row is
 * chosen.
 */
package com.garmeren.module.elridex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerImmerseActivity;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.CobeGiveGiftsHelper;
import com.garmeren.module.MiniAppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class CobeIncubatorAndShopTest extends MiniAppTestBase {

    @Test
    public void aCobeSetToIncubateIsAnnouncedInTheIncubator() throws Exception {
        Chat kitty = post(AppConfiguration.get().freeClaimId, "title", "Kitty");
        // claim(10) comes before the steps that are expected to succeed.
        claim(10);
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ContainerImmerseActivity.goCobeIncubator(home, 1);
        ContainerImmerseActivity incubator = open(next(home));
        View[] add = new View[1];
        // The one-element array lets the lambda keep the view it found. The click listener is also
        // waited for, since the view can exist before it is wired.
        waitUntil(() -> (add[0] = laidOut(incubator).findViewById(R.id.cobe_image_view)) != null && add[0].hasOnClickListeners());
        add[0].performClick();
        // popup() reads the latest popup window from the application shadow and stays null until
        // one has been shown.
        waitUntil(() -> popup() != null);
        View selector = popup().getContentView();
        // Row 0 is the only cobe posted in this test, "Kitty".
        row(selector.findViewById(R.id.list_view), 0).performClick();
        selector.findViewById(R.id.active_btn).performClick();
        // The popup closing is taken as the sign that the activation has finished.
        waitUntil(() -> !popup().isShowing());

        ContainerImmerseActivity.goCobeIncubator(home, 1);
        // A second incubator is opened, so the announcement must come from stored data rather than
        // from the first screen's state.
        ContainerImmerseActivity again = open(next(home));
        // The expected text is the user label, then the account ID, then the start text, then the
        // cobe's title; startsWith allows text after it.
        String started = incubator.getString(R.string.user) + AppConfiguration.get().ACCOUNT_ID + incubator.getString(R.string.start_incubatot_cobe) + kitty.Title;
        waitUntil(() -> ((TextView) again.findViewById(R.id.message_view)).getText().toString().startsWith(started));
    }

    @Test
    public void aShopItemIsBoughtForACobeOnceThePointsCoverIt() throws Exception {
        post(AppConfiguration.get().freeClaimId, "title", "Kitty");
        // points 5 is the price the shop is expected to show as "5".
        Chat crown = post(AppConfiguration.get().postId, "title", "Crown", "points", 5, "extrainfo", "#xgene=0A00000000");
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ContainerImmerseActivity.goCobeShop(home, crown.ID);
        ContainerImmerseActivity shop = open(next(home));
        waitUntil(() -> "5".equals(((TextView) shop.findViewById(R.id.diamond_num)).getText().toString()));
        shop.findViewById(R.id.sure_btn).performClick();
        // Before any claim the confirm is refused with the info5 toast.
        waitUntil(() -> shop.getString(R.string.shop_linglongcat_info5).equals(ShadowToast.getTextOfLatestToast()));

        claim(10);
        // After claim the same button opens the confirm dialog instead of the toast.
        shop.findViewById(R.id.sure_btn).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The first positive button confirms the purchase; the next dialog's message is info4
        // followed by the item's title.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String bought = shop.getString(R.string.shop_linglongcat_info4) + "Crown";
        waitUntil(() -> bought.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button of the bought dialog closes the shop.
        waitUntil(shop::isFinishing);
    }

    @Test
    public void aClosedGiftListNoLongerTakesTheNextListsChoice() throws Exception {
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // config opens the gift dialog on home for the given account.
        new CobeGiveGiftsHelper().config(home, AppConfiguration.get().ACCOUNT_ID);
        Dialog first = ShadowDialog.getLatestDialog();
        View one = row(first.findViewById(R.id.gift_list), 0);
        one.performClick();
        first.cancel();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog's dismiss listener runs
        new CobeGiveGiftsHelper().config(home, AppConfiguration.get().ACCOUNT_ID);
        Dialog second = ShadowDialog.getLatestDialog();
        RecyclerView next = second.findViewById(R.id.gift_list);
        // Scrolled so that row 1 is laid out before row() reads it.
        next.scrollToPosition(1);
        row(next, 1).performClick(); // 3 chosen in the next list
        second.cancel();
        // The first list's row still shows the selected background from its own tap, so the choice
        // in the second list did not reach it.
        assertEquals(R.drawable.gift_is_select, shadowOf(one.findViewById(R.id.image_layout).getBackground()).getCreatedFromResId());
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * fields alternate name and value. An odd count throws ArrayIndexOutOfBoundsException at
     * fields[i + 1], and a name that is not a String throws ClassCastException.
     */
    private static Chat post(Long eventId, Object... fields) throws InterruptedException {
        List<NameValue> values = NameValue.list();
        for (int i = 0; i < fields.length; i += 2)
            values.add(new NameValue((String) fields[i], fields[i + 1]));
        AtomicReference<Chat> made = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        ChatProxy.getInstance().chatApi(eventId, null, values, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                made.set(chat);
                done.countDown();
            }
        });
        // Returns only after the callback counted the latch down, so made holds the chat the
        // server returned.
        await(done);
        return made.get();
    }
}
