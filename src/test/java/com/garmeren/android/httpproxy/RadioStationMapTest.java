/*
 * Checks that the proxy's command call, sent on the home id with an extra type field, answers with
 * three stations from the WebServiceStub server, and that the first one carries its title, type,
 * position and address. The answer comes back asynchronously, so a latch holds the test until the
 * callback has copied the chats into a list.
 */
package com.garmeren.android.httpproxy;

import static org.junit.Assert.assertEquals;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class RadioStationMapTest extends ServerTestBase {

    @Test
    public void theStationMapListsTheBundledStationsAtTheirPlaces() throws Exception {
        List<Chat> stations = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        List<NameValue> addition = NameValue.list();
        addition.add(new NameValue("type", "1"));
        // as MapChannelforStationFragment asks for the stations around the camera
        EventProxy.getInstance().command(AppConfiguration.get().homeId, "localERA_MATH", "31.23,121.47,1500", null, null, null, true, addition, new CommandCallback() {
            @Override
            public void callback() {
                stations.addAll(chats);
                done.countDown();
            }
        });
        await(done);
        assertEquals(3, stations.size());
        Chat first = stations.get(0);
        assertEquals("Garmeren FM", first.Title);
        assertEquals(14, (int) first.Type);
        // Lat and Log are compared with a tolerance of 0.1, so any latitude from 31.1 to 31.3
        // passes here, and any longitude from 121.4 to 121.6 on the next line.
        assertEquals(31.2, first.Lat, 0.1);
        assertEquals(121.5, first.Log, 0.1);
        assertEquals("FM 101.7 Shanghai", first.Address);
    }
}
