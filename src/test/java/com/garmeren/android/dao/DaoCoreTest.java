/*
 * Tests DaoCore's cache of item lists on a fresh ActiveAndroid database per test. A list of
 * relations is saved under a key and read back whole or by section. A later save under the same
 * key replaces the list. A save that throws part-way leaves neither a cache row nor item rows.
 */
package com.garmeren.android.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.garmeren.android.model.Cache;
import com.garmeren.android.model.Item;
import com.garmeren.android.model.Relation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DaoCoreTest {
    @Before
    public void setUp() {
        // Initializing before and disposing after every test gives each test a database of its
        // own.
        ActiveAndroid.initialize(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        ActiveAndroid.dispose();
    }

    private static Relation relation(long id, String section) {
        // Parses a relation from JSON that holds only its ID, then sets the section that
        // getCacheItem filters on.
        Relation r = DaoCore.parseRelation(0, "{\"ID\":" + id + "}", 60000L);
        r.section = section;
        return r;
    }

    private static List<Long> ids(List<Item> items) {
        List<Long> ids = new ArrayList<>();
        for (Item item : items) {
            ids.add(item.id);
        }
        return ids;
    }

    @Test
    public void cachedListIsReadBackBySectionAndReplacedOnTheNextSave() {
        DaoCore.saveCacheItem("feed", null, Arrays.asList(relation(7, "a"), relation(8, "b")), 60000L);
        // A null section reads the whole list in saved order, and section b returns only item 8.
        assertEquals(Arrays.asList(7L, 8L), ids(DaoCore.getCacheItem("feed", null)));
        assertEquals(Arrays.asList(8L), ids(DaoCore.getCacheItem("feed", "b")));

        Cache cache = new Select().from(Cache.class).where("key=?", "feed").executeSingle();
        // The second save passes the existing Cache row. Afterwards the list holds only 8, there
        // are still two item rows (7 and 8), and there is one Cache row for the key.
        DaoCore.saveCacheItem("feed", cache, Arrays.asList(relation(8, "a")), 60000L);
        assertEquals(Arrays.asList(8L), ids(DaoCore.getCacheItem("feed", null)));
        assertEquals(2, new Select().from(Item.class).count());
        assertEquals(1, new Select().from(Cache.class).count());
    }

    @Test
    public void failedCacheSaveLeavesNothingBehind() {
        // An unparsed Relation placed after item 7 makes the save throw NullPointerException; the
        // checks afterwards show that neither the cache row nor the row for 7 survived.
        Relation broken = new Relation();
        assertEquals(0, new Select().from(Item.class).count());
        assertNull(new Select().from(Cache.class).where("key=?", "feed").executeSingle());
        try {
            DaoCore.saveCacheItem("feed", null, Arrays.asList(relation(7, "a"), broken), 60000L);
            fail();
        } catch (NullPointerException expected) {
        }
        assertNull(new Select().from(Cache.class).where("key=?", "feed").executeSingle());
        assertEquals(0, new Select().from(Item.class).count());
    }
}
