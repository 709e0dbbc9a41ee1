/*
 * Checks that sortByAccountName orders events by a spelling it stores in t_Spell, built from first
 * and last names. The names mix Latin and Chinese letters, a leading digit and missing last names,
 * and the joined result pins every spelling and their order at once.
 */
package com.garmeren.android.httpproxy.callback;

import static org.junit.Assert.assertEquals;

import com.garmeren.android.model.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommandCallbackTest {
    private static Event event(String first, String last) {
        Event e = new Event();
        e.FirstName = first;
        e.LastName = last;
        return e;
    }

    @Test
    public void entriesSortByTheFirstLettersOfTheirNames() {
        CommandCallback callback = new CommandCallback();
        callback.events.add(event("zoe", "Ray"));
        callback.events.add(event("晶", "韩"));
        // Null last names are included too, so the spelling must cope with a missing part.
        callback.events.add(event("9lives", null));
        callback.events.add(event("Adam", null));
        callback.events.add(event("劍鋒", null));
        callback.sortByAccountName();
        List<String> spells = new ArrayList<>();
        for (Event e : callback.events) {
            spells.add(e.t_Spell);
        }
        // The string fixes both the spelling and the sort: # comes first, then the letters A to Z,
        // so zoe Ray, spelled ZOERAY, comes last.
        assertEquals("[#, ADAM, HJ, LIVES, ZOERAY]", spells.toString());
    }
}
