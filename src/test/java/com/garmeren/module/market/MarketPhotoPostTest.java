/*
 * Drives the market's posting form and the pages that show market posts, with uploads handled
 * through UploadTestBase. The first test fills the form's steps in order: title and text, then
 * price, then photo and location. It waits for the form to finish, lists the goods channel to
 * check the stored post, and then opens the post's item page to check its layout and a like row.
 * The second test binds two grid tiles to one photo URL and rebinds one of them. The third listens
 * on the event bus for the price the second step sends.
 */
package com.garmeren.module.market;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.EventBus;
import com.garmeren.android.events.FormStepTwoEvent;
import com.garmeren.android.events.ToLikeChatItemEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.callback.ChatListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.UploadTestBase;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class MarketPhotoPostTest extends UploadTestBase {

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void postWithAPickedPhotoCarriesTheTypedPriceAndTheUploadedPhotosUrl() throws Exception {
        // Posting needs a signed-in account; a known position is set before the form opens.
        signUp("ann@example.com", "secret");
        AppConfiguration.get().lat = 48.85;
        AppConfiguration.get().lng = 2.35;
        // The account's profile ID serves as the goods type: the channel the post goes to and is
        // later listed from.
        Long goodsType = AppConfiguration.get().PROFILE_ID;
        Activity market = Robolectric.buildActivity(Activity.class).setup().get();
        MarketFormActivity.doMarketPostForm(market, goodsType, "Market", false);
        // doMarketPostForm only starts an intent, so the form is built from that intent, which
        // lets the controller drive and later end its lifecycle.
        ActivityController<MarketFormActivity> controller = Robolectric.buildActivity(MarketFormActivity.class, shadowOf(market).getNextStartedActivity()).setup();
        MarketFormActivity screen = controller.get();
        ((EditText) screen.findViewById(R.id.title_edit_box)).setText("Bike");
        ((EditText) screen.findViewById(R.id.content_edit_box)).setText("Red, 3 gears");
        // Next moves to the price step; idling the main looper runs what the click posted before
        // the price box is touched.
        shadowOf(screen).clickMenuItem(R.id.action_next);
        shadowOf(Looper.getMainLooper()).idle();
        // typed on the soft keyboard: the price box takes no letter
        EditText price = screen.findViewById(R.id.price_edit_box);
        // The text is committed as the soft keyboard would send it, so the box's own input
        // handling sees it; the letter is dropped and 12.50 remains.
        price.onCreateInputConnection(new EditorInfo()).commitText("12a.50", 1);
        assertEquals("12.50", price.getText().toString());
        shadowOf(screen).clickMenuItem(R.id.action_next);
        shadowOf(Looper.getMainLooper()).idle();

        screen.findViewById(R.id.picture_video_select_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The photo button opens a dialog and its first list item is clicked; pick then answers
        // with the file written below.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bike.png");
        // The file holds a short known text instead of image data, so the stored bytes can be
        // compared exactly at the end.
        Files.write(photo.toPath(), "bike photo".getBytes("UTF-8"));
        pick(screen, photo);
        shadowOf(Looper.getMainLooper()).idle();
        ((CheckBox) screen.findViewById(R.id.location_check_box)).setChecked(true);
        shadowOf(screen).clickMenuItem(R.id.action_done);

        // The form finishing marks the end of posting; it is torn down before the channel is read.
        until(screen::isFinishing);
        controller.pause().stop().destroy();
        AtomicReference<List<Chat>> posts = new AtomicReference<>();
        CountDownLatch listed = new CountDownLatch(1);
        // The list arrives on a callback, so the latch lets the test thread wait for it and the
        // atomic reference carries the list across threads.
        ChatProxy.getInstance().getList(goodsType, null, null, true, new ChatListCallback() {
            @Override
            public void callback(List<Chat> chatList) {
                posts.set(chatList);
                listed.countDown();
            }
        });
        await(listed);
        assertEquals(1, posts.get().size());
        assertEquals("Bike", posts.get().get(0).Title);
        // The typed 12.50 is stored as 1250, the price times 100.
        assertEquals(1250, posts.get().get(0).CashPoints.intValue());
        String url = posts.get().get(0).FileUrl;
        // The URL ends in .jpg although the file was bike.png, yet the bytes read from it must
        // equal those written.
        assertTrue("photo url " + url, url != null && url.endsWith(".jpg"));
        assertArrayEquals("bike photo".getBytes("UTF-8"), open(url));

        // its page in the window: the whole header on screen, its map and its photo each as wide as the page
        ItemActivity.goActivity(market, posts.get().get(0).ID);
        // As with the form, goActivity only starts an intent and the item page is built from it.
        ActivityController<ItemActivity> shown = Robolectric.buildActivity(ItemActivity.class, shadowOf(market).getNextStartedActivity()).setup();
        try {
            RecyclerView list = shown.get().findViewById(R.id.list_view);
            until(() -> list.getChildCount() > 0);
            View head = list.getChildAt(0);
            Rect all = new Rect(), map = new Rect(), pager = new Rect();
            // A global visible rect as tall as the view means no part of the header is cut off in
            // the 411 by 891 dp window set by this test's qualifiers.
            assertTrue(head.getGlobalVisibleRect(all) && all.height() == head.getHeight());
            // The map container's first child and the photo pager must each span the list's full
            // width and have some height.
            assertTrue(((ViewGroup) head.findViewById(R.id.item_map_container)).getChildAt(0).getGlobalVisibleRect(map) && map.width() == list.getWidth() && map.height() > 0);
            assertTrue(head.findViewById(R.id.top_view_pager).getGlobalVisibleRect(pager) && pager.width() == list.getWidth() && pager.height() > 0);
            // a like, as an item's action bar posts it, shows as a row under the header
            EventBus.getBus().post(new ToLikeChatItemEvent(true));
            until(() -> list.getChildCount() > 1);
            assertEquals("Like it.", ((TextView) list.getChildAt(1).findViewById(R.id.sender_comment_context)).getText().toString());
            // Adding the like row rebinds the header; one child in the image container means the
            // rebinding did not add a second pager.
            assertEquals(1, ((ViewGroup) list.getChildAt(0).findViewById(R.id.image_container_view)).getChildCount()); // the rebound header's one pager
        } finally {
            shown.pause().stop().destroy(); // the page leaves the event bus
        }
    }

    @Test
    public void aTileReboundFromAPhotoToAChatWithoutOneKeepsItsPlaceholder() throws Exception {
        Activity market = Robolectric.buildActivity(Activity.class).setup().get();
        Chat photo = new Chat();
        photo.FileUrl = "http://localhost:" + server.getPort() + "/gift0.png?market-tile";
        // Both tiles get the same photo URL, so the second tile, never rebound, shows when that
        // image has arrived.
        MarketPlaceHolder tile = tile(market, photo), other = tile(market, photo);
        // the first tile is reused for a chat with no photo while its photo still loads
        tile.bindData(new Chat());
        ImageView shown = tile.itemView.findViewById(R.id.theme_view), loaded = other.itemView.findViewById(R.id.theme_view);
        until(() -> loaded.getDrawable() instanceof BitmapDrawable);
        // The rebound tile must still show its placeholder color: the image loaded for its old
        // chat is not drawn on it.
        assertTrue(shown.getDrawable() instanceof ColorDrawable);
    }

    /** A market grid tile, as the channel's list makes it, bound to the chat. */
    private static MarketPlaceHolder tile(Activity market, Chat chat) {
        // Inflated with a throwaway FrameLayout as the parent for layout params but not attached
        // to it, as a RecyclerView adapter inflates rows.
        MarketPlaceHolder tile = new MarketPlaceHolder(LayoutInflater.from(market).inflate(R.layout.chat_market_place, new FrameLayout(market), false));
        tile.setActivity(market);
        tile.bindData(chat);
        return tile;
    }

    @Test
    public void aTypedPriceOf4_99GoesOnAs499Cents() throws Exception {
        Activity market = Robolectric.buildActivity(Activity.class).setup().get();
        MarketFormActivity.doMarketPostForm(market, AppConfiguration.get().PROFILE_ID, "Market", false);
        ActivityController<MarketFormActivity> controller = Robolectric.buildActivity(MarketFormActivity.class, shadowOf(market).getNextStartedActivity()).setup();
        MarketFormActivity screen = controller.get();
        ((EditText) screen.findViewById(R.id.title_edit_box)).setText("Pen");
        ((EditText) screen.findViewById(R.id.content_edit_box)).setText("Blue ink");
        shadowOf(screen).clickMenuItem(R.id.action_next);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> prices = new ArrayList<>();
        // An anonymous object with an otto @Subscribe method receives the event. It is registered
        // before Next and unregistered in finally, so it hears nothing from later tests.
        Object stepTwo = new Object() {
            @Subscribe
            public void priced(FormStepTwoEvent event) {
                prices.add(event.price);
            }
        };
        EventBus.getBus().register(stepTwo);
        try {
            ((EditText) screen.findViewById(R.id.price_edit_box)).setText("4.99");
            shadowOf(screen).clickMenuItem(R.id.action_next);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            EventBus.getBus().unregister(stepTwo);
            controller.pause().stop().destroy();
        }
        // Exactly one step-two event is expected, its price text 499: the typed 4.99 in cents.
        assertEquals(Arrays.asList("499"), prices);
    }
}
