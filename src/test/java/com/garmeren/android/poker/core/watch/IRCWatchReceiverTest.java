package com.garmeren.android.poker.core.watch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garmeren.android.EventBus;
import com.garmeren.android.events.IMMessageEvent;
import com.garmeren.android.httpproxy.ServerTestBase;
import com.garmeren.android.model.Like;
import com.garmeren.android.poker.core.command.BaseCommand;
import com.garmeren.android.poker.core.command.CallCommand;
import com.garmeren.android.poker.core.command.CheckCommand;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** A watcher of a live table, as GamePlayerFragment makes it for a room below SubType 99, against the server stand-in. */
public class IRCWatchReceiverTest extends ServerTestBase {

    @Test
    public void liveCommandsComingWhileTheHistoryLoadsAreShownOnceInOrder() throws Exception {
        Like room = new Like();
        room.ID = 7L;
        List<String> shown = new ArrayList<>();
        IRCWatchReceiver receiver = new IRCWatchReceiver(RuntimeEnvironment.getApplication(), room);
        receiver.setCallback(new WatchReceiver.DataCallback() {
            public void onLoad(BaseCommand command) {
                shown.add(command.toString());
            }

            public void onReceive(BaseCommand command) {
                shown.add(command.toString());
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        String check = new CheckCommand("bob").toString(), call = new CallCommand("ann", 10).toString();
        receiver.load(0);
        EventBus.getBus().post(new IMMessageEvent(check)); // as IMService posts it on the main thread
        awaitCalls(); // the stored history (none) is read: the replay waits on the main thread, and the next command comes before it
        EventBus.getBus().post(new IMMessageEvent(call));
        shadowOf(Looper.getMainLooper()).idle();
        receiver.destroy();
        assertEquals(List.of(check, call), shown);
    }
}
