/*
 * Exercises the video room flow started from a channel's host screen. fillForResult opens the
 * settings or schedule screen that a button starts for a result, lets a lambda fill it, and feeds
 * that screen's result back to the host. The rooms helper lists the channel's chats as the stored
 * rooms. The tests check that a scheduled room keeps its title, bit rate, duration in seconds and
 * a start about a day ahead, and that an edited schedule saves its new values. Other tests check
 * that two seats and fifteen chat messages still fit the fixed-size window.
 */
package com.garmeren.module.multirtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.ChatListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.module.eos.ChainScreenTestBase;
import com.garmeren.module.multirtc.activity.ScheduleSettingActivity;
import com.garmeren.module.multirtc.activity.TwilioNormalSettingActivity;
import com.garmeren.module.multirtc.activity.TwilioRoomActivity;
import com.garmeren.module.multirtc.adapter.RoomUsersAdapter;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** A video room built from a channel (TwilioRoomActivity's host screen), with its settings and a schedule. */
public class VideoRoomSettingsScreenTest extends ChainScreenTestBase {

    /** Opens the screen that the button starts for a result, lets fill it, and hands its result back. */
    private <T extends Activity> void fillForResult(Activity screen, int button, Class<T> type, Fill<T> fill) throws Exception {
        // The click must come first: it queues the intent for a result that the next line takes.
        screen.findViewById(button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        T form = open(type, started.intent);
        fill.in(form);
        // The filled screen must have finished itself; otherwise it set no final result to hand
        // back.
        assertTrue(form.isFinishing());
        // The form's result code and intent are replayed to the host under the intent that started
        // it, as the system would after the form closes.
        shadowOf(screen).receiveResult(started.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }

    /**
     * Lets the fill lambdas call views that throw checked exceptions.
     */
    private interface Fill<T> {
        void in(T form) throws Exception;
    }

    /**
     * Depth-first search for the first EditText whose hint is the given text, or null when none
     * has it. String.valueOf turns a missing hint into "null", so such a box only matches the hint
     * "null".
     */
    private static EditText box(View view, String hint) {
        if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint())))
            return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = box(((ViewGroup) view).getChildAt(i), hint);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * The callback may run on another thread. The method waits until at least one room has
     * arrived, so it cannot return an empty list.
     */
    private List<Chat> rooms(Event event) throws InterruptedException {
        List<Chat> rooms = new ArrayList<>();
        ChatProxy.getInstance().getList(event.ID, null, null, false, new ChatListCallback() {
            @Override
            public void callback(List<Chat> chats) {
                rooms.addAll(chats);
            }
        });
        waitFor("the channel's rooms", () -> !rooms.isEmpty());
        return rooms;
    }

    /** A channel's video room started now, from its host screen. */
    private TwilioRoomActivity roomNow() throws InterruptedException {
        // Starting the room right away, with no schedule set, makes the host screen show the
        // room's seat list.
        TwilioRoomActivity.goActivity(host(), chainChannel(26));
        TwilioRoomActivity room = openStarted(TwilioRoomActivity.class);
        room.findViewById(R.id.btn_start_rtc).performClick();
        waitFor("the room", () -> room.findViewById(R.id.rcy_user_view_list) != null);
        return room;
    }

    @Test
    public void roomIsScheduledWithItsSettings() throws Exception {
        Event channel = chainChannel(26);
        TwilioRoomActivity.goActivity(host(), channel);
        TwilioRoomActivity build = openStarted(TwilioRoomActivity.class);

        fillForResult(build, R.id.setting_btn, TwilioNormalSettingActivity.class, settings -> {
            // The bit rate box is found by its hint within the whole window, since the test
            // reaches it by hint rather than by id.
            box(settings.getWindow().getDecorView(), "Bit rate").setText("800");
            shadowOf(settings).clickMenuItem(R.id.action_done);
        });
        // The profile fills the title's hint asynchronously. Waiting for it keeps it from landing
        // after the schedule's title is copied back.
        waitFor("the title's hint from the profile", () -> ((EditText) build.findViewById(R.id.edt_title)).getHint() != null);
        fillForResult(build, R.id.schedule_btn, ScheduleSettingActivity.class, schedule -> {
            ((EditText) schedule.findViewById(R.id.edt_title)).setText("Chess lesson");
            ((EditText) schedule.findViewById(R.id.edt_duration_time)).setText("90");
            schedule.findViewById(R.id.tv_start_date).performClick(); // tomorrow
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // The date picker is the first child of the dialog's custom frame.
            DatePicker picker = (DatePicker) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DAY_OF_MONTH, 1);
            // Only the date changes, so the start keeps roughly the current time of day, one day
            // later.
            picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            schedule.findViewById(R.id.btn_save_setting).performClick();
        });
        assertEquals("Chess lesson", ((EditText) build.findViewById(R.id.edt_title)).getText().toString());

        build.findViewById(R.id.btn_start_rtc).performClick();
        waitFor("the screen closed for a later room", build::isFinishing);
        Chat room = rooms(channel).get(0);
        assertEquals("Chess lesson", room.Title);
        // The typed bit rate "800" is stored in the room's Points.
        assertEquals(800L, (long) room.Points);
        // The duration of 90 minutes is stored as seconds in PhotoID: 90 × 60 = 5400.
        assertEquals(90 * 60L, (long) room.PhotoID);
        // Milliseconds to whole hours, truncated. A start just under 24 h away gives 23, which is
        // why 23 is accepted.
        long hours = (room.TakenTime - System.currentTimeMillis()) / 3600000;
        assertTrue("starts in " + hours + " h", hours >= 23 && hours <= 24);
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void twoSeatsFitTheRoomsList() throws Exception {
        TwilioRoomActivity room = roomNow();
        RecyclerView seats = room.findViewById(R.id.rcy_user_view_list);
        RoomUsersAdapter adapter = (RoomUsersAdapter) seats.getAdapter();
        // no media server here: the host's seat and a joiner's, as the room's connect listener adds them
        adapter.notifyUserSetChanged(String.valueOf(user.ID), String.valueOf(user.ID), 0, size -> adapter.notifyDataSetChanged());
        adapter.notifyUsersSetChanged(String.valueOf(peer.ID), 0, true);
        ShadowLooper.idleMainLooper();
        Rect list = new Rect();
        // The seat list's visible bottom must lie within the window's decor view.
        assertTrue(seats.getGlobalVisibleRect(list) && list.bottom <= room.getWindow().getDecorView().getHeight());
        assertEquals(2, seats.getChildCount());
        // Each seat has a height and sits fully inside the list, so neither is cut off.
        for (int i = 0; i < 2; i++)
            assertTrue(seats.getChildAt(i).getHeight() > 0 && seats.getChildAt(i).getBottom() <= seats.getHeight());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void boxStaysUnderFifteenMessages() throws Exception {
        TwilioRoomActivity room = roomNow();
        EditText box = room.findViewById(R.id.edit_message);
        View send = room.findViewById(R.id.btn_send);
        for (int i = 1; i <= 15; i++) {
            box.setText("move " + i);
            // The looper is idled after each send so each message is added before the box is
            // refilled.
            send.performClick();
            ShadowLooper.idleMainLooper();
        }
        assertEquals(15, ((RecyclerView) room.findViewById(R.id.comment_list)).getAdapter().getItemCount());
        // After fifteen messages the input box and send button must still be visible.
        assertTrue(onScreen(room, box) && onScreen(room, send));
    }

    @Test
    public void editedScheduleIsSaved() throws Exception {
        Event channel = chainChannel(26);
        // The fields match what the host screen would send: 5400 s of duration, starting in
        // 86400000 ms = 24 h.
        List<NameValue> made = NameValue.list(); // a room scheduled for tomorrow, as the host screen makes it
        made.add(new NameValue("title", "Chess lesson"));
        made.add(new NameValue("type", 26));
        made.add(new NameValue("photoid", 5400));
        made.add(new NameValue("takentime", System.currentTimeMillis() + 86400000L));
        CountDownLatch done = new CountDownLatch(1);
        ChatProxy.getInstance().chatApi(channel.ID, null, made, new ChatCallback() {
            @Override
            public void callback(Chat chat) {
                done.countDown();
            }
        });
        await(done);
        Chat room = rooms(channel).get(0);

        // the room row's edit item (ChatTwilioHolder)
        ScheduleSettingActivity.editSchedule(host(), room.ID, room.FileUrl, room.Title, room.TakenTime,
                String.valueOf(room.PhotoID / 60), room.ExtraInfo, room.hasExtraInfo("audioOnly"));
        // The screen shows the duration in minutes: 5400 / 60 = "90".
        ScheduleSettingActivity edit = openStarted(ScheduleSettingActivity.class);
        assertEquals("90", ((EditText) edit.findViewById(R.id.edt_duration_time)).getText().toString());
        ((EditText) edit.findViewById(R.id.edt_title)).setText("Endgames");
        ((EditText) edit.findViewById(R.id.edt_duration_time)).setText("45");
        ((CheckBox) edit.findViewById(R.id.check_audio_only)).setChecked(true);
        edit.findViewById(R.id.btn_save_setting).performClick();
        waitFor("saved", edit::isFinishing);

        Chat saved = rooms(channel).get(0);
        assertEquals("Endgames", saved.Title);
        // The new duration of 45 minutes is stored as 45 × 60 = 2700 seconds.
        assertEquals(45 * 60L, (long) saved.PhotoID);
        // The start time was not edited, so it must come back unchanged.
        assertEquals(room.TakenTime, saved.TakenTime);
        assertTrue(saved.hasExtraInfo("audioOnly"));
    }
}
