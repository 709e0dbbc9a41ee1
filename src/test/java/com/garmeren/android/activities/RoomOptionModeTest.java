/*
 * Drives two room screens against the test server to check their action-bar menus. A signed-up
 * user first creates a room through the like API, and its ID opens either the room screen or its
 * member list. In the room, the option item turns on multi-select: the bottom bar appears and the
 * item leaves the menu. On the member list, the add item starts the member picker for a result.
 * Each test launches its screen from a plain host activity and builds the real activity from the
 * intent that host started, so the extras are the ones the launcher puts in.
 */
package com.garmeren.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.ServerTestBase;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Like;
import com.garmeren.android.transfer.TransferConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class RoomOptionModeTest extends ServerTestBase {

    /** A room that the signed-in user made. */
    private static Like room() throws InterruptedException {
        // Creates a room titled from the params under the signed-in profile and returns the Like
        // the server sends back.
        List<NameValue> params = NameValue.list();
        params.add(new NameValue(LikeProxy.TITLE, "Hikers"));
        // The reference and the one-count latch carry the callback's Like back to the caller;
        // await blocks until callback counts down.
        AtomicReference<Like> room = new AtomicReference<>();
        CountDownLatch added = new CountDownLatch(1);
        LikeProxy.getInstance().likeApi(AppConfiguration.get().PROFILE_ID, null, params, new LikeCallback() {
            @Override
            public void callback(Like like) {
                room.set(like);
                added.countDown();
            }
        });
        await(added);
        return room.get();
    }

    @Test
    public void roomOptionItemTurnsOnMessageSelection() throws Exception {
        signUp("ann@example.com", "secret12");
        // the storage settings the splash screen applies with the rest of the config
        TransferConfig.get().parseInitData(CommonProxy.getInstance().callSync("http://localhost:" + server.getPort() + "/hotfix/garmeren.json"));
        // A bare host activity only gives goActivity something to start from; the started intent
        // is read back on the next line.
        Activity rooms = Robolectric.buildActivity(Activity.class).setup().get();
        RoomActivity.goActivity(rooms, room().ID);
        ActivityController<RoomActivity> controller = Robolectric.buildActivity(RoomActivity.class, shadowOf(rooms).getNextStartedActivity()).setup();
        RoomActivity activity = controller.get();
        // Runs the work the room screen posted to the main looper, so the views and menu below are
        // in their settled state.
        shadowOf(Looper.getMainLooper()).idle();
        View multiBar = activity.findViewById(R.id.multi_bottom_bar);
        assertEquals(View.GONE, multiBar.getVisibility());
        // The item must be in the menu before the click, or the later assertNull would pass for
        // the wrong reason.
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.action_option));

        shadowOf(activity).clickMenuItem(R.id.action_option);

        // the forward / favorite / delete bar shows, and the menu leaves the option item out
        assertEquals(View.VISIBLE, multiBar.getVisibility());
        // The menu is read again here because entering selection mode rebuilds it.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.action_option));
        // Tears the activity down so its lifecycle does not run on into the next test.
        controller.pause().stop().destroy();
    }

    @Test
    public void membersAddItemOpensTheMemberPicker() throws Exception {
        signUp("ann@example.com", "secret12");
        Activity room = Robolectric.buildActivity(Activity.class).setup().get();
        MemberActivity.listMember(room, room().ID, Comment.TYPE_MEMBER);
        ActivityController<MemberActivity> controller = Robolectric.buildActivity(MemberActivity.class, shadowOf(room).getNextStartedActivity()).setup();
        MemberActivity members = controller.get();
        Menu menu = new RoboMenu(members); // as the action bar makes it
        // Fills the menu and selects the add item by hand through the panel callbacks, instead of
        // through the shadow's options menu.
        members.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        members.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.action_add));
        // The picker is expected as an activity started for a result, so the member list can take
        // the chosen members back.
        assertEquals(SelectRoomActivity.class.getName(), shadowOf(members).getNextStartedActivityForResult().intent.getComponent().getClassName());
        controller.pause().stop().destroy();
    }
}
